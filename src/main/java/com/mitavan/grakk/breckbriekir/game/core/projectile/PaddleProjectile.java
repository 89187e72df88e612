/*
 * Drives a small projectile fired from the paddle: a gravity-free Box2D circle launched along
 * negative y that deals fire damage to the first damagable object it touches and then bursts.
 * effectTime holds the whole state: negative while flying, counting up from -2 so an untouched
 * projectile bursts by itself after two seconds; exactly 0 when a burst is due; positive while the
 * burst shrinks the sprite, until 0.2 seconds pass and iterateByDelta returns true. Collision
 * callbacks and remove only push a negative value to 0, and the next iterateByDelta carries out
 * the burst. Saving writes the body followed by effectTime, and loading reads them in that order.
 */
package com.mitavan.grakk.breckbriekir.game.core.projectile;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagableObject;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.brick.BrickLink;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatPoint;

import java.util.ArrayList;

public class PaddleProjectile extends PositionedObject implements DamagingObject, ProjectileObject
{
	// level
    public LevelInst        levelInst;
	// physics
    public Body             body;
	// frame
    public FrameGroupInst   frameGroupInst;
    public float            effectTime;

    // object initialization
    public PaddleProjectile initAt(FloatPoint position, LevelInst aLevelInst)
    {
        // level
        levelInst = aLevelInst;
        // create inst
        frameGroupInst = new FrameGroupInst(levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(1));
        // Define the dynamic body. We set its position and call the body factory.
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(position.x * Core.worldScale, position.y * Core.worldScale);
        bodyDef.gravityScale = 0.0f;
        // Velocity is in world units per second: 6 units each second along negative y.
        bodyDef.linearVelocity.set(new Vector2(0.0f, -6.0f));
        body = levelInst.world.createBody(bodyDef);
        // Body and fixture both carry this object, so code holding either one can get back to the
        // projectile.
        body.setUserData(this);

        // Define a circle shape for our dynamic body.
        CircleShape circleShape = new CircleShape();
        FixtureDef fixtureDef = new FixtureDef();
        // Radius in world units, just under 0.05.
        circleShape.setRadius(0.049999997f);
        fixtureDef.shape = circleShape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 0.0f;
        // The fixture sits in category bit 4 and collides only with fixtures in category bits 0
        // and 1.
        fixtureDef.filter.categoryBits = 0b00010000;
        fixtureDef.filter.maskBits = 0b00000011;
        body.createFixture(fixtureDef).setUserData(this);
        // The fixture keeps its own copy of the shape, so the shape's native memory can be freed
        // right away.
        circleShape.dispose();

        // Flight timer: it counts up to 0, ending the flight after 2 seconds if nothing was hit.
        effectTime = -2.0f;

        return this;
    }

    // object initialization
    @Override
    public PaddleProjectile initFromData(NSData data, final IntRef offset, LevelInst aLevelInst)
    {
        // level
        levelInst = aLevelInst;
        // create inst
        frameGroupInst = new FrameGroupInst(levelInst.gameTexture.frameGroupBundles.get(13).frameGroups.get(1));
        // load data
        loadFromData(data, offset);
        return this;
    }

    // destructor
    @Override
    public void destroy()
    {
        // destroy body
        levelInst.world.destroyBody(body);
        body = null;
    }

    // state
    @Override
    public boolean isActive()
    {
        return true;
    }

    // state
    @Override
    public boolean isReactive()
    {
        return true;
    }

    @Override
    public Core.DamageSource damageSource()
    {
        return Core.DamageSource.dsPaddle;
    }

    @Override
    public Core.DamageType damageType()
    {
        return Core.DamageType.dtFire;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst)
    {
        // The Box2D position is already in world units; position() divides by Core.worldScale to
        // get back the units passed to initAt.
        return dst.set(body.getPosition());
    }

    @Override
    public FloatPoint position(FloatPoint dst)
    {
        Vector2 position = body.getPosition();
        return dst.set(position.x / Core.worldScale, position.y / Core.worldScale);
    }

    // saving/loading
    @Override
    public Core.SaveType saveType()
    {
        return Core.SaveType.stDynamic;
    }

    @Override
    public Body getBody() {
        return body;
    }

    /**
     * Reports a collision only while the projectile is still flying.
     */
    public boolean collision(DamagableObject object)
    {
        return effectTime < 0.0f;
    }

    // collision
    @Override
    public void applyWallCollisionAt(WorldManifold manifold)
    {
        // MAX turns a flying value into 0, asking the next iterateByDelta to burst, and leaves a
        // burst already under way alone.
        effectTime = M.MAX(effectTime, 0.0f);
    }
    @Override
    public int applyDamagableCollision(final DamagableObject object, WorldManifold manifold)
    {
        // initialize effect
        if (effectTime < 0.0f)
        {
            effectTime = 0.0f;
            // Only the first contact while flying gets 1; later contacts get 0, so one projectile
            // counts for a single hit.
            return 1;
        }
        return 0;
    }
    @Override
    public void applyBrickLinkCollision(BrickLink brickLink, WorldManifold manifold)
    {
        effectTime = M.MAX(effectTime, 0.0f);
    }

    // removing
    @Override
    public void remove()
    {
        effectTime = M.MAX(effectTime, 0.0f);
    }

    /**
     * Worked case at 60 updates a second: an untouched projectile flies for 120 updates, bursts on
     * the next one, then returns true once the shrink timer passes 0.2, about 12 updates later.
     */
    @Override
    public boolean iterateByDelta(float delta)
    {
        // update frame
        frameGroupInst.iterateByDelta(delta);


        // is done
        if (effectTime < 0.0f)
        {
            // MIN clamps the timer to exactly 0 so the equality branch below fires even when a
            // step overshoots; for example -0.01 + 0.016 becomes 0, not 0.006.
            effectTime = M.MIN(effectTime + delta, 0.0f);
        }
        else if (effectTime == 0.0f)
        {
            // remove physics
            deadFixtures.clear();
            // Fixtures are copied out first so the body's own fixture list is not changed while it
            // is being iterated; with no fixtures left the body collides with nothing more.
            for (Fixture fixture : body.getFixtureList())
                deadFixtures.add(fixture);
            for (Fixture fixture : deadFixtures)
                body.destroyFixture(fixture);
            // Stopping the body keeps the burst sprite and emitter at the point of impact; the
            // 0.001 set afterwards moves into the shrink phase, so this branch runs only once.
            body.setLinearVelocity(Vector2.Zero);
            // add destroy emitters
            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(10).emitters.get(0), 0, position(P.FP.next()), true, true);
            // play sound
            levelInst.playSound("PaddleProjectile-Destroy");
            // update state
            effectTime = 0.001f;
        }
        else if (effectTime > 0.0f)
        {
            // end time to remove
            if ((effectTime = (effectTime + delta)) >= 0.2f)
                return true;
        }
        // active
        return false;
    }

    /**
     * Static scratch list shared by every PaddleProjectile and cleared before each use.
     */
    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();

    /**
     * GL_ONE, GL_ONE adds the sprite's colour onto what is already drawn; the blend function is
     * global GL state, so it is set back after drawing. Scale stays 1 in flight and falls linearly
     * during the burst, e.g. effectTime 0.1 gives 1 - 0.1/0.2 = 0.5.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        // add blend
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        // bind 2d matrix
        levelInst.glUtil.bind2DMatrix(
            GLUtil.GLKMatrix4Scale2Self(
                GLUtil.GLKMatrix4Translate2(bindM, matrix, position(P.FP.next())),
                1.0f - M.MAX(effectTime, 0.0f) / 0.2f
            )
        );
        // draw frame
        frameGroupInst.currentFrame.draw();
        // restore blend
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Static scratch matrix shared by every PaddleProjectile.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix)
    {
    }

    /**
     * Reads in the order saveToData writes: body state first, then effectTime.
     */
    @Override
    public void loadFromData(NSData data, final IntRef offset)
    {
        // projectile state
        if (body != null)
        {
            // An existing body has the stored state applied in place.
            Box2DStreamer.loadBody(body, data, offset, true, false);
            // effect
            effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
        }
        else
        {
            // Define the dynamic body and call the body factory.
            BodyDef bodyDef = new BodyDef();
            // With no body yet, as after initFromData, the body is rebuilt from the stored
            // definition.
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0.0f;
            Box2DStreamer.loadBodyDef(bodyDef, data, offset, true, false);
            body = levelInst.world.createBody(bodyDef);
            body.setUserData(this);
            // effect
            effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));

            // check if body needs to be initialized from start
            if (effectTime < 0.0f)
            {
                // Define a circle shape for our dynamic body.
                CircleShape circleShape = new CircleShape();
                // The fixture is recreated only for a projectile saved mid-flight, since a burst
                // had already destroyed its fixtures.
                FixtureDef fixtureDef = new FixtureDef();
                circleShape.setRadius(0.049999997f);
                fixtureDef.shape = circleShape;
                fixtureDef.density = 1.0f;
                fixtureDef.restitution = 0.0f;
                fixtureDef.friction = 0.0f;
                fixtureDef.filter.categoryBits = 0b00010000;
                fixtureDef.filter.maskBits = 0b00000011;
                body.createFixture(fixtureDef).setUserData(this);
                circleShape.dispose();
            }
        }
    }
    @Override
    public void saveToData(NSMutableData data)
    {
        // projectile state
        Box2DStreamer.saveBody(body, data, true, false);

        // effect
        data.appendBytes(effectTime, F.sizeof(effectTime));
    }

    /**
     * No references to other objects are saved, so nothing follows the main record.
     */
    @Override
    public void postSaveToData(NSMutableData data) {}
};
