/*
 * A collectible that falls through the Box2D world and is retired after it is picked up, reaches
 * the bottom or is removed. initAt builds a dynamic body with zero gravity scale, a constant y
 * velocity and a trailing particle emitter; initFromData rebuilds them from saved bytes instead.
 * paddleCollision, bottomCollision and remove only change state, and iterateByDelta then strips
 * the fixtures and emitter and runs the body out to csDestroyed, returning true when it gets
 * there. Subclasses supply frame() and override iterateByDelta to apply their effect while state
 * is csPickedUp, then call super, which moves the state on in that same call.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;

public class PowerUp extends PositionedObject implements GameObject {
    public LevelInst levelInst;
    public Frame frame;

    public EmitterInst emitterInst;
    public Body body;
    public Core.CollectableState state;
    public float collectIteration;     //From 0.0 to 1.0 while collecting an item

    /**
     * Shared scratch list: fixtures are copied here first and destroyed afterwards, so the body's
     * own fixture list is not changed while it is being walked.
     */
    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();
    /**
     * Shared scratch matrix for drawWithMatrix; the caller's matrix is copied into it, so the
     * caller's matrix is left unchanged.
     */
    public static GLKMatrix4 mtmp = new GLKMatrix4();

    /**
     * Base seconds are 4 for fiery, lightning, icy and overload, and 2.75 for massive. The base is
     * scaled by the upgrade value read as a percentage, by 1.1 if the tablet is acquired, and by
     * the gift multiplier. Example: deFiery with upgrade 100, no tablet and multiplier 1 gives 4 ×
     * 100 × 0.01 = 4.0. Any other effect type matches no case and returns 0.
     */
    public static float effectTimeOfBallDestructionEffect(Core.BallDestructionEffectType destructionEffect)
    {
        float result = 0.0f;
        Profile profile = Profile.sharedProfile();

        switch (destructionEffect)
        {
            case deFiery:
            case deLightning:
            case deIcy:
            case deOverload:
                result = 4.0f * profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPositivePowerUpTime) * 0.01f;
                result *= (profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedPositivePowerUpTime)) ? 1.1f : 1.0f;
                result *= profile.giftManager.positivePowerUpTimeMultiplier;
                break;
            case deMassive:
                result = 2.75f * profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPositivePowerUpTime) * 0.01f;
                result *= (profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedPositivePowerUpTime)) ? 1.1f : 1.0f;
                result *= profile.giftManager.positivePowerUpTimeMultiplier;
                break;
        }

        return result;
    }

    public PowerUp() {
        // Holds index 0 of CollectableState until initAt or loadFromData sets a real state.
        state = Core.CollectableState.getItem(0);
    }

    public PowerUp initAt(FloatPoint position, LevelInst aLevelInst)
    {
        // levelInst must be set before frame() is called, because the subclass frames are looked
        // up through levelInst.gameTexture.
        levelInst = aLevelInst;
        frame = this.frame();

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Converts the screen-space position into Box2D units with Core.worldScale.
        bodyDef.position.set(position.x * Core.worldScale, (position.y) * Core.worldScale);
        // Gravity is zeroed, so the fixed 3.375 y velocity alone moves the item at a constant
        // speed.
        bodyDef.gravityScale = 0.0f;
        bodyDef.linearVelocity.set(new Vector2(0.0f, 3.375f));
        body = levelInst.world.createBody(bodyDef);
        // Lets code that holds only the body get back to this object.
        body.setUserData(this);

        frame.shape.addFixturesForObject(this, Util.FloatPointZero(), Core.worldScale, body, 1.0f, 0.0f, 0.0f, (short) 64, (short) 5, false);

        // The emitter follows this object as its sourceObject and is removed again by
        // iterateByDelta or destroy.
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(0), 0, Util.FloatPointZero(), false, true);
        emitterInst.sourceObject = this;
        emitterInst.velocity.set(0.0f, 84.375f);

        // The state is set last, so isActive turns true only once the body and emitter exist.
        state = Core.CollectableState.csFalling;

        return this;
    }

    @Override
    public PowerUp initFromData(NSData data, IntRef idx, LevelInst aLevelInst)
    {
        levelInst = aLevelInst;
        // Unlike initAt, no body is made here: body is still null, so loadFromData takes its
        // create-from-data branch.
        frame = this.frame();

        // The emitter must exist before loadFromData, because loadFromData writes
        // emitterInst.velocity.
        emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(0), 0, Util.FloatPointZero(), false, true);
        emitterInst.sourceObject = this;
        emitterInst.velocity.set(0.0f, 84.375f);

        loadFromData(data, idx);

        return this;
    }

    @Override
    public void destroy() {
        // Releases both the emitter and the physics body owned by this object.
        levelInst.particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;

        levelInst.world.destroyBody(body);
        body = null;
    }

    @Override
    public boolean isActive() {
        return state == Core.CollectableState.csFalling;
    }

    //MARK: GameObject

    @Override
    public boolean isReactive() {
        return true;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst) {
        return dst.set(body.getPosition());
    }

    @Override
    public FloatPoint position(FloatPoint dst) {
        final Vector2 pos = body.getPosition();
        return dst.set(pos.x / Core.worldScale, pos.y / Core.worldScale);
    }

    @Override
    public Core.SaveType saveType() {
        return Core.SaveType.stDynamic;
    }

    @Override
    public com.badlogic.gdx.physics.box2d.Body getBody() {return null;};

    public Frame frame() {
        return null;
    }

    //MARK: Collisions

    public void paddleCollision() {
        // The falling-state guard means repeated paddle contacts count only one pickup in
        // powerUpsPickedUp.
        if (state == Core.CollectableState.csFalling) {
            state = Core.CollectableState.csPickedUp;
            body.setLinearVelocity(Vector2.Zero);

            levelInst.powerUpsPickedUp++;
        }
    }

    public void bottomCollision() {
        if (state == Core.CollectableState.csFalling) {
            state = Core.CollectableState.csReachedBottom;
        }
    }

    public void remove() {
        // A removal also accepts csFallingOverBottom, so an item that is already past the bottom
        // can still be removed.
        if (state == Core.CollectableState.csFalling || state == Core.CollectableState.csFallingOverBottom) {
            state = Core.CollectableState.csRemoved;
            body.setLinearVelocity(Vector2.Zero);
            // Starting at 0.5 shortens the shrink to half its length. Because the previous value
            // is already at or above 0.25, the collect burst emitter in iterateByDelta is not
            // spawned for removals.
            collectIteration = 0.5f;
        }
    }

    //MARK: Object iteration

    @Override
    public boolean iterateByDelta(float delta) {
        // result is never set to false, so the return value depends only on reaching csDestroyed.
        boolean result = true;

        if (state == Core.CollectableState.csPickedUp || state == Core.CollectableState.csReachedBottom || state == Core.CollectableState.csRemoved) {
            deadFixtures.clear();
            for (Fixture fixture : body.getFixtureList()) {
                deadFixtures.add(fixture);
            }
            for (Fixture fixture: deadFixtures) {
                body.destroyFixture(fixture);
            }
            levelInst.particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;

            // Pickups and removals go to the shrink animation. Bottom hits go to
            // csFallingOverBottom, where the body keeps moving with no fixtures until it leaves
            // the view.
            state = (state == Core.CollectableState.csPickedUp || state == Core.CollectableState.csRemoved) ? Core.CollectableState.csDestroying : Core.CollectableState.csFallingOverBottom;
        }

        // Finishes once the y position in screen units is more than 40 past the view height plus
        // levelOffset.
        if (state == Core.CollectableState.csFallingOverBottom && body.getPosition().y / Core.worldScale >= levelInst.viewSize.height + levelInst.levelOffset + 40.0f) {
            state = Core.CollectableState.csDestroyed;
        }

        if (state == Core.CollectableState.csDestroying) {
            final float prevCollectIteration = collectIteration;
            // Advances by delta/0.25, so going from 0 to 1 takes 0.25 s. At delta 0.016 each frame
            // adds 0.064.
            collectIteration += (delta / 0.250f);
            // Spawns the burst exactly once, in the frame that crosses 0.25, which is about 62 ms
            // after a pickup.
            if (prevCollectIteration < 0.25f && collectIteration >= 0.25f) {
                levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(1), 0, this.position(P.FP.next()), true, true);
            }

            if (collectIteration >= 1.0f) {
                state = Core.CollectableState.csDestroyed;
            }
        }

        return state == Core.CollectableState.csDestroyed && result;
    }

    //MARK: Drawing

    public void applyMatrix(GLKMatrix4 matrixp) {
        // Translates to the body position in screen units, rotates by the body angle, then scales
        // by Util.bubbleDownInterval of collectIteration, so the sprite size follows the collect
        // progress.
        final Vector2 position = body.getPosition();
        final float angle = body.getAngle();
        GLUtil.GLKMatrix4Scale2Self(
                GLKit.GLKMatrix4RotateZSelf(
                     GLKit.GLKMatrix4TranslateSelf(
                               matrixp,
                               position.x / Core.worldScale, (position.y) / Core.worldScale, 0.0f),
                      angle),
                Util.bubbleDownInterval(collectIteration)
        );
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrixp) {
        applyMatrix(mtmp.set(matrixp));
        levelInst.glUtil.bind2DMatrix(mtmp);
        frame.draw();
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrixp) {

    }

    //MARK: Saving

    @Override
    public void loadFromData(NSData data, IntRef idx) {
        // Reads bytes in the same order that saveToData writes them: the body, then the state
        // value, then collectIteration. If a body already exists, its state is overwritten;
        // otherwise a body and its fixtures are created from the stored definition.
        if (body != null) {
            Box2DStreamer.loadBody(body, data, idx, true, false);
        } else {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, data, idx, true, false);

            body = levelInst.world.createBody(bodyDef);
            body.setUserData(this);

            frame.shape.addFixturesForObject(this, Util.FloatPointZero(), Core.worldScale, body, 1.0f, 0.0f, 0.0f, (short) 64, (short) 5, false);
        }

        // The x velocity of the trailing particles follows the restored body's x velocity at one
        // eighth scale.
        emitterInst.velocity = Util.FloatPointMakeNew(body.getLinearVelocity().x * 0.125f, 84.375f);

        state = Core.CollectableState.getFromData(data, idx);
        collectIteration = data.getBytes(collectIteration, idx, F.sizeof(collectIteration));
    }

    @Override
    public void saveToData(NSMutableData data) {
        // The write order here must match the read order in loadFromData.
        Box2DStreamer.saveBody(body, data, true, false);

        data.appendBytes(state.getValue(), F.sizeof(state));
        data.appendBytes(collectIteration, F.sizeof(collectIteration));
    }

    @Override
    public void postSaveToData(NSMutableData data) {

    }
}
