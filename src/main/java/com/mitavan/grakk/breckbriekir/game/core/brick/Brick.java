/*
 * Base class for static physics bricks. postLoad creates a Box2D static body at the scene position
 * scaled by Core.worldScale, and caches world (wPosition) and scene (sPosition) coordinates that
 * positioning, drawing and particle placement read. destroy removes the body but keeps its last
 * position and angle. saveToData and loadFromData stream either the body or that fallback pose,
 * then the freeze state, in one fixed order. A freeze started by applyFreezeForTime is counted
 * down and faded by iterateByDelta, and drawEffectWithMatrix draws the frozen frame with that
 * fade. collision pushes nearby collectables away, but only when the frame rate is high enough.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.mitavan.grakk.breckbriekir.ApplicationRenderer;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagableObject;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public abstract class Brick
        extends SceneObject
        implements DamagableObject {

    private static GLKMatrix4 bindMatrix = new GLKMatrix4();
    private static GLKMatrix4 opMatrix = new GLKMatrix4();
    /**
     * These static scratch objects are shared by every brick, so a value written into one must be
     * used before another brick method writes to it again.
     */
    static Vector2 positionTmpVector = new Vector2();
    static Vector2 collisionTmp1 = new Vector2();
    static Vector2 collisionTmp2 = new Vector2();
    /**
     * Impulse strength and radius used by collision. A collectable at impulseRadius gets no push,
     * because the falloff reaches zero there.
     */
    static float impulseStrength = 0.17999999f;
    static float impulseRadius = 0.9f; // world units
    static FloatPoint applyMatrixTmp = new FloatPoint();
    public static GLKMatrix4 mtmp = GLKMatrix4.createIdentity();

    /**
     * This pose is kept after destroy removes the body. The field is separate from the inherited
     * position that postLoad reads through super.
     */
    private Vector2 position = new Vector2();
    /**
     * World-unit position, which is the scene position times Core.worldScale. Every place that
     * changes the body or pose refreshes it together with sPosition.
     */
    public Vector2 wPosition = new Vector2();
    public FloatPoint sPosition = new FloatPoint();
    public float angle;

    public Body body;

    /**
     * Seconds of freeze remaining. freezeIteration is the 0..1 fade of the frozen overlay, which
     * iterateByDelta drives toward 1 while frozen and back to 0 afterwards.
     */
    public float freezeTimeLeft;
    public float freezeIteration;
    public Frame frozenFrame;

    public Brick() {
    }

    @Override
    public Brick initFromData (NSData data, IntRef offset, LevelInst levelInst) {
        // The object template is resolved from the stream, which advances offset, before the
        // superclass reads the remaining fields from the same offset.
        super.initFromData(data, offset, levelInst.scenes.objectTemplatesByIndex.objectAtIndexFromData(data, offset), levelInst);
        return this;
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public void postLoad() {
        super.postLoad();

        final float worldScalar = Core.worldScale;
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        // wPosition copies the body definition and sPosition divides it back by worldScale. For
        // example, a scale of 0.01 and a scene position of (300, 200) give a body at (3, 2) and
        // sPosition (300, 200).
        bodyDef.position.set(super.position.x * worldScalar, super.position.y * worldScalar);
        wPosition.set(bodyDef.position);
        sPosition.set(wPosition.x / worldScalar, wPosition.y / worldScalar);

        body = levelInst().world.createBody(bodyDef);
        body.setUserData(this);

        // Fixtures need the body, so this call must come after createBody.
        createFixtures();
    }

    @Override
    public void destroy() {
        if (body != null) {
            // The pose is saved before the body is destroyed, so that worldPosition, position and
            // saveToData still report where the brick was.
            position.set(body.getPosition());
            wPosition.set(position);
            sPosition.set(wPosition.x / Core.worldScale, wPosition.y / Core.worldScale);
            angle = body.getAngle();
            levelInst().world.destroyBody(body);
            body = null;
        }
        // The freeze is cleared outright, so a destroyed brick draws no frozen overlay.
        freezeTimeLeft = freezeIteration = 0.0f;
    }

    public void createFixtures() {
        // Fixtures are built from the current frame's shape, at world scale with zero offset, onto
        // the body created in postLoad or loadFromData.
        frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZero(), Core.worldScale, body, 1.0f, 0.0f, 1.0f, (short) 2, (short) 60, false);
    }

    public LevelInst levelInst() {
        // The owning scene must be a LevelInst; otherwise the cast throws.
        return (LevelInst)scene;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isReactive() {
        return true;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst) {
        return dst.set(wPosition);
    }

    public FloatPoint position(FloatPoint dst) {
        dst.set(sPosition);
        return dst;
    }

    @Override
    public Core.SaveType saveType() {
        // Bricks listed in the scene's object list are saved as static; all others are saved as
        // dynamic.
        return scene.objects.containsObject(this) ? Core.SaveType.stStatic : Core.SaveType.stDynamic;
    }

    /**
     * Subclasses can supply the frozen overlay frame and the freeze emitter; the base returns null
     * for both.
     */
    public Frame getFrozenFrame() {
        return null;
    }

    public Emitter getFreezeEmitter() {
        return null;
    }

    @Override
    public boolean collision(DamagingObject object) {
        // Only push nearby collectables when the frame rate allows it
        if ((G.fps > ApplicationRenderer.targetFPS-5.0f) && (G.fps > 30.0f)) {
            Vector2 bodyPosition = worldPosition(collisionTmp1);
            // Gets every collectable within impulseRadius of the brick, together with its
            // distance.
            for (GameObjectDistanceWrapper ow : levelInst().getGameObjectsOfClass(Collectable.class, bodyPosition, impulseRadius, null)) {
                Collectable collectable = (Collectable)ow.object;
                Vector2 gp = collectable.body.getPosition();
                Vector2 vel = collisionTmp2.set(gp).sub(bodyPosition);
                // Dividing by the distance turns the offset into a unit direction, which is then
                // scaled by strength times a squared falloff. At distance 0.45 the impulse length
                // is 0.18 × (1 − 0.5)² = 0.045; at 0.9 it is 0.
                vel.scl((1.0f / ow.distance) * impulseStrength * Util.sqrf(1.0f - (ow.distance / impulseRadius)));
                collectable.body.applyLinearImpulse(vel, gp, true);
            }
        }
        return true;
    }

    public void applyFreezeForTime(float time) {
        // A shorter freeze never cuts short a longer active one: with 2 s left, a new 1 s freeze
        // keeps 2 s.
        freezeTimeLeft = M.MAX(freezeTimeLeft, time);
        frozenFrame = getFrozenFrame();

        levelInst().particleSystem.addEmitterInstWithEmitter (getFreezeEmitter(), 0, position(P.FP.next()), true, true);
    }

    @Override
    public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 hitVelocity) {
        // Base bricks keep no damage; the result only reports whether the damage was positive.
        return damage > 0;
    }

    @Override
    public boolean iterateByDelta (float delta) {
        // While frozen, the overlay fades in over 0.3 s (delta/0.3 per tick, capped at 1). Once
        // the time runs out, it fades out at 1 per second, so a full fade-out takes 1 s.
        if (freezeTimeLeft != 0.0f) {
            freezeTimeLeft = M.MAX(freezeTimeLeft-delta, 0.0f);
            if (freezeIteration < 1.0f) {
                freezeIteration = M.MIN(freezeIteration+(delta/0.3f), 1.0f);
            }
        } else {
            if (freezeIteration > 0.0f) {
                freezeIteration = M.MAX(freezeIteration-delta, 0.0f);
            }
        }
        return false;
    }

    public void applyMatrix (GLKMatrix4 matrix) {
        // Translates the given matrix in place by the scene-unit position.
        GLUtil.GLKMatrix4Translate2Self(matrix, position(applyMatrixTmp));
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        // The caller's matrix is copied into the shared mtmp before translation, so the caller's
        // matrix itself is not modified.
        levelInst().glUtil.bind2DMatrix(
                GLUtil.GLKMatrix4Translate2Self(mtmp.set(matrix), sPosition)
        );
        frameGroupInst.currentFrame.draw();
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
        if (freezeIteration != 0.0f) {
            final LevelInst levelInst = this.levelInst();
            levelInst.glUtil.bind2DMatrix(
                    GLUtil.GLKMatrix4Translate2Self(mtmp.set(matrix), sPosition)
            );
            // freezeIteration is passed with the global tint, so the overlay's strength follows
            // the fade.
            levelInst.glUtil.bindFloatColor( levelInst.globalTint, freezeIteration);
            frozenFrame.draw();
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);

        // The stream layout must match saveToData: a body flag, then either the Box2D body or the
        // position and angle, then freezeTimeLeft and freezeIteration.
        boolean hasBody = data.getBoolAtIndex(offset);
        if (hasBody) {
            // An existing body is updated in place. Otherwise one is built from the streamed
            // definition, its fixtures are added, and the cached positions are refreshed.
            if (body != null) {
                Box2DStreamer.loadBody(body, data, offset, false, false);
            } else {
                BodyDef bodyDef = new BodyDef();
                bodyDef.type = BodyDef.BodyType.StaticBody;
                Box2DStreamer.loadBodyDef (bodyDef, data, offset, false, false);

                body = levelInst().world.createBody(bodyDef);
                body.setUserData(this);

                createFixtures();
                wPosition.set(body.getPosition());
                sPosition.set(wPosition.x / Core.worldScale, wPosition.y / Core.worldScale);
            }
        } else {
            if (body != null) {
                // A saved state with no body means the brick was destroyed, so any live body is
                // removed before the saved pose is applied.
                destroy();
            }
            position = data.getBytes(position, offset, F.sizeof(position));
            angle = data.getBytes(angle, offset, F.sizeof(angle));
            wPosition.set(position);
            sPosition.set(wPosition.x / Core.worldScale, wPosition.y / Core.worldScale);
        }
        freezeTimeLeft = data.getBytes(freezeTimeLeft, offset, F.sizeof(freezeTimeLeft));
        freezeIteration = data.getBytes(freezeIteration, offset, F.sizeof(freezeIteration));
        // The frozen frame is fetched again only when the overlay is visible, because
        // drawEffectWithMatrix only draws it then.
        if (freezeIteration != 0.0f) {
            frozenFrame = getFrozenFrame();
        }
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);

        // The flag comes first so that loadFromData knows which of the two layouts follows.
        data.appendBool(body != null);
        if (body != null) {
            Box2DStreamer.saveBody(body, data, false, false);
        } else {
            data.appendBytes(position, F.sizeof(position));
            data.appendBytes(angle, F.sizeof(angle));
        }
        data.appendBytes(freezeTimeLeft, F.sizeof(freezeTimeLeft));
        data.appendBytes(freezeIteration, F.sizeof(freezeIteration));
    }

}
