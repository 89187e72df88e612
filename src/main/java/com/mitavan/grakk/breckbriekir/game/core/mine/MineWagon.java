/*
 * One wagon of a MineTrain, drawn as a scene object and carried by a kinematic Box2D body that
 * holds its real position. The train creates it through initAt, postLoad builds the body, and
 * beginMoving gives it the train's speed. A ball with the massive destruction effect calls
 * applyDamage, which marks this wagon and makes the train schedule every intact wagon behind it
 * with growing delays. iterateByDelta counts the delay down, then inside the field spawns relics,
 * collectables and particles and updates the level, mission and profile counts, and finally tells
 * the train the wagon is gone. A wagon that leaves the far edge is also reported gone, and save
 * and load restore the body and this state in a fixed order.
 */
package com.mitavan.grakk.breckbriekir.game.core.mine;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagableObject;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class MineWagon extends SceneObject implements DamagableObject
{
    public MineTrain train;
    public Body body;
    public boolean hasLights;
    /**
     * destroying is 0 while intact, 1 while waiting out its delay and 2 once finished;
     * destroyDirection is the sign that sends loot up or down.
     */
    public int direction, destroying, destroyDirection;
    /**
     * Seconds left before a pending wagon breaks.
     */
    public float destroyIteration;

    public MineWagon()
    {
    }

    public MineWagon initAt(FloatPoint aPosition, SceneObjectTemplate objectTemplate, MineTrain aTrain, boolean aHasLights)
    {
        super.initWithTemplate(objectTemplate, aTrain.levelInst);
        train = aTrain;
        hasLights = aHasLights;
        // The position must be set before postLoad, which places the body there.
        setOriginalPosition(aPosition);
        postLoad();
        return this;
    }

    @Override
    public MineWagon initFromData(NSData data, IntRef index, LevelInst aLevelInst)
    {
        // The wagon's template is read by index from the data before the base fields.
        super.initFromData(data, index, aLevelInst.scenes.objectTemplatesByIndex.objectAtIndexFromData(data, index), aLevelInst);
        return this;
    }

    @Override
    public void postLoad()
    {
        super.postLoad();

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        // The body lives in world units, layout units times Core.worldScale; position reads below
        // multiply by 200 to return to layout units.
        bodyDef.position.set(position.x*Core.worldScale, position.y*Core.worldScale);
        body = levelInst().world.createBody(bodyDef);
        body.setUserData(this);
        frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZero(), Core.worldScale, body, 1.0f, 0.0f, 1.0f, (short)2, (short)60, false);
    }

    @Override
    public void destroy()
    {
        // The body is removed from the world and dropped, so nothing may read body after this.
        levelInst().world.destroyBody(body);
        body = null;
    }

    public LevelInst levelInst()
    {
        // The scene of a wagon is the level instance itself.
        return (LevelInst)scene;
    }

    // Damagable Object Protocol

    @Override
    public boolean isActive() { return false; }
    @Override
    public boolean isReactive() { return false; }
    /**
     * Returns the body position in world units, not layout units; MineTrain scales it by 200.
     */
    @Override
    public Vector2 worldPosition(Vector2 dst) { return dst.set(body.getPosition()); }
    @Override
    public Core.SaveType saveType() { return Core.SaveType.stDynamic; }
    @Override
    public Body getBody() { return body; }
    public void beginMoving()
    {
        // The direction comes from the side the body is on, mirroring MineTrain.initAt.
        direction = body.getPosition().x < 0.0f ? 1 : -1;
        // The train speed is converted to world units, so in layout units the wagon moves at
        // wagonSpeed, level with MineTrain.position.
        body.setLinearVelocity(new Vector2(direction*train.wagonSpeed*Core.worldScale, 0.0f));
    }
    @Override
    public boolean collision(DamagingObject damagingObject)
    {
        if((damagingObject instanceof Ball) && ((Ball)damagingObject).destructionEffect == Core.BallDestructionEffectType.deMassive)
        {
            // Destroy the wagon on contact with a ball that has the massive destruction effect
            applyDamage(Core.infiniteDamage, damagingObject.damageSource(), damagingObject.damageType(), P.V2.next(body.getPosition()).sub(((Ball)damagingObject).body.getPosition()));
            return false;
        }
        // Returns false only for the massive-effect ball; every other hit returns true.
        return true;
    }
    @Override
    public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 damageImpulse)
    {
        // Destroy this wagon and the wagons behind it
        if(destroying == 0)
        {
            // Delay 0 makes this wagon break on its next iteration; the train then schedules the
            // wagons behind it.
            destroyDirection = Util.signf(damageImpulse.y);
            destroyIteration = 0f;
            destroying = 1;
            train.damageWithImpulse(damageImpulse, this);
        }
        return true;
    }

    public void destroyWithImpulse(Vector2 damageImpulse, float delay)
    {
        // Only an intact wagon is scheduled, so a wagon already pending or finished keeps its own
        // state.
        if(destroying == 0)
        {
            destroyDirection = Util.signf(damageImpulse.y);
            destroyIteration = destroying != 0 ? M.MIN(destroyIteration, delay) : delay;
            destroying = 1;
        }
    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        // A copy is taken so the scaling does not change the body's own vector.
        Vector2 wagonPosition = body.getPosition().cpy();
        wagonPosition.scl(200.0f);

        if(destroying == 1)
        {
            // The countdown is clamped at 0; e.g. a 0.4 second delay at 60 frames per second takes
            // 24 frames.
            destroyIteration = M.MAX(destroyIteration - delta, 0f);
            if(destroyIteration == 0.0f) // Delay elapsed
            {
                // If outside the level bounds, don't count towards mission manager
                if(Util.inRange(wagonPosition.x, 0.0f, 1080.0f))
                {
                    // Relics drop only with the gift flag set and inside the 45 to 1035 margins.
                    if(levelInst().profile.giftManager.levelMineWagonRelics && Util.inRange(wagonPosition.x, 45.0f, 1035.0f))
                    {
                        levelInst().pickableObjectFactories.get("Relic").createRandomPickableObjectsAt(Util.FloatPointMakePool(wagonPosition.x, wagonPosition.y), Util.FloatPointMakePool(body.getLinearVelocity().x/Core.worldScale, destroyDirection*(0.5f + Util.randomFloat()*0.75f)*750.0f), this, (String)train.crystalFragmentSuffixGenerator.randomObject(), false);
                    }

                    // Number of collectable tries: upgrade level plus 5, plus 1 with the tablet;
                    // e.g. level 2 with the tablet gives 8.
                    int i, n = levelInst().profile.upgrades.currentLevelOfUpgrade(Core.UpgradeType.utGeneralCollectableDropChance) + 5 + (levelInst().profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedWagonCollectables)?1:0);
                    for(i=0; i<n; i++)
                    {
                        FloatPoint collectableDirection = new FloatPoint(Util.randomSignedFloat(), 0.5f + Util.randomFloat()*0.75f);
                        // Each try is offset sideways by up to 50, and tries landing outside the
                        // margins are skipped, so fewer than n may appear.
                        if(Util.inRange(wagonPosition.x + collectableDirection.x*50.0f, 45.0f, 1035.0f)) // Only spawn collectables within the play field margins
                        {
                            // Each collectable takes the wagon's horizontal speed in layout units
                            // plus 375 per unit of its offset, and a vertical speed of up to 750
                            // in the destroyDirection sign.
                            levelInst().pickableObjectFactories.get("Wagon").createRandomPickableObjectsAt(Util.FloatPointMakePool(wagonPosition.x + collectableDirection.x*50.0f, wagonPosition.y), Util.FloatPointMakePool(body.getLinearVelocity().x/Core.worldScale + collectableDirection.x*375.0f, destroyDirection*collectableDirection.y*750.0f), this, (String)train.crystalFragmentSuffixGenerator.randomObject(), false);
                        }
                    }
                    // Both emitters are pointed along the travel direction: angle 0 when moving
                    // right, PI when moving left.
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(0), 0, Util.FloatPointMakePool(wagonPosition.x, wagonPosition.y), true, true).setAngle(direction > 0 ? 0.0f : M.PI);
                    levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(1), 0, Util.FloatPointMakePool(wagonPosition.x, wagonPosition.y), true, true).setAngle(direction > 0 ? 0.0f : M.PI);
                    ((MineLevelInst)levelInst()).wagonsDestroyed++;
                    levelInst().profile.missionManager.mineWagonDestroyed();
                    levelInst().profile.mineWagonDestroyed();
                    levelInst().playSound("MineWagon-Destroy");
                    // Setting 2 before calling the train keeps the exit check below from reporting
                    // the same wagon twice.
                    destroying = 2;
                    train.wagonDestroyed();
                }
                else
                {
                    // A wagon still outside the field when its delay ends goes back to intact, so
                    // it yields no loot or counts and can be hit again.
                    destroying = 0;
                }
            }
        }

        // A wagon that has moved 150 beyond the far edge (-150 going left, 1230 going right) is
        // finished without loot.
        if(destroying < 2 && ((direction == -1 && wagonPosition.x <= -150.0f) || (direction == 1 && wagonPosition.x >= 1230.0f)))
        {
            destroying = 2;
            train.wagonDestroyed();
        }
        // Returns true once the wagon is finished.
        return destroying == 2;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        Vector2 wagonPosition = body.getPosition().cpy();
        wagonPosition.scl(200.0f);

        // The wagon sprite is drawn at the body position converted to layout units.
        levelInst().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(tmpBindM4, matrix, Util.FloatPointMakePool(wagonPosition.x, wagonPosition.y)));
        frameGroupInst.currentFrame.draw();

        // Only the lead wagon has lights, and they go out once it starts breaking.
        if(hasLights && destroying == 0)
        {
            float magnitude = 0.0f;
            if(wagonPosition.x < -75.0f || wagonPosition.x > 1155.0f) // Offset the lights while the wagon is beyond the play field edges
            {
                // The input is the wagon's distance past the field edge it is approaching from, as
                // a fraction of the 1080 field width; the result, scaled by half the width, pushes
                // the light further ahead.
                magnitude = Util.tangentSFSInterval((direction == -1 ? wagonPosition.x - 1080.0f - 75.0f : -(wagonPosition.x + 75.0f))/1080.0f)*1080.0f*0.5f;
            }
            // Lights are drawn additively, and the blend is reset right after, otherwise every
            // later draw would stay additive.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            // The light sits 67 plus the offset ahead of the wagon in the travel direction and is
            // scaled by 2 with the sign of direction, so it faces the way the wagon moves.
            levelInst().glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(tmpBindM4, matrix, Util.FloatPointMakePool(wagonPosition.x + direction*(67.0f+magnitude), wagonPosition.y)), direction*2.0f));
            // The second frame of the first frame group is the light sprite.
            objectTemplate.frameGroupBundle.frameGroups.get(0).frames.get(1).draw();
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix)
    {
    }

    // Save / Load

    @Override
    public void loadFromData(NSData data, IntRef index)
    {
        // The train is read as an index into the level's virtual game objects; fields follow in
        // saveToData's order.
        train = (MineTrain)levelInst().virtualGameObjects.objectAtIndexFromData(data, index);
        hasLights = data.getBytes(hasLights, index, F.sizeof(hasLights));
        // An existing body is reloaded in place; otherwise one is built from the saved definition
        // with the same fixtures postLoad adds.
        if(body != null)
        {
            Box2DStreamer.loadBody(body, data, index, true, false);
        }
        else
        {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.KinematicBody;
            Box2DStreamer.loadBodyDef(bodyDef, data, index, true, false);
            body = levelInst().world.createBody(bodyDef);
            body.setUserData(this);
            frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZero(), Core.worldScale, body, 1.0f, 0.0f, 1.0f, (short)2, (short)60, false);
        }
        direction = data.getBytes(direction, index, F.sizeof(direction));
        destroying = data.getBytes(destroying, index, F.sizeof(destroying));
        destroyDirection = data.getBytes(destroyDirection, index, F.sizeof(destroyDirection));
        destroyIteration = data.getBytes(destroyIteration, index, F.sizeof(destroyIteration));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        // The train is written as its index, and the body between hasLights and direction,
        // matching loadFromData.
        levelInst().virtualGameObjects.indexOfObjectToData(train, data);
        data.appendBytes(hasLights, F.sizeof(hasLights));
        Box2DStreamer.saveBody(body, data, true, false);
        data.appendBytes(direction, F.sizeof(direction));
        data.appendBytes(destroying, F.sizeof(destroying));
        data.appendBytes(destroyDirection, F.sizeof(destroyDirection));
        data.appendBytes(destroyIteration, F.sizeof(destroyIteration));
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {
    }

}
