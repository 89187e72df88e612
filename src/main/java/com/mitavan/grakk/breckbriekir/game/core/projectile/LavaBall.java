/*
 * Animates a lava ball that flies in a straight line from a start point to a target brick without
 * any physics body, then hits the brick with one point of fire damage and bursts. effectIteration
 * runs from 0 to 1 and drives position, rotation and scale, while effectTime, derived from the
 * flight distance, sets how many seconds that takes. A ball is built either by initWithTarget or
 * by initFromData followed by postLoadFromData, which needs sourcePosition already loaded to
 * resolve the target and rebuild effectTime. iterateByDelta returns true once the flight ends, on
 * arrival or on the first update after remove.
 */
package com.mitavan.grakk.breckbriekir.game.core.projectile;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class LavaBall extends PositionedObject implements ProjectileObject
{
	// level
    public LevelInst      levelInst;
	// target
    public BreakableBrick        target;
    /**
     * sourcePosition is the launch point and targetPosition the brick's position read at launch;
     * the flight interpolates between them.
     */
    public FloatPoint     sourcePosition = new FloatPoint(),
                          targetPosition = new FloatPoint();
    // iteration
    public float effectIteration,
                 effectTime;
    // frame
    public Frame frame;
    // emitters
    public EmitterBundle emitterBundle;
    /**
     * Trail emitter linked back to this ball through sourceObject; it is removed and nulled when
     * the ball bursts.
     */
    public EmitterInst   emitterInst;

    // object initialization
    public LavaBall initWithTarget(BreakableBrick aTarget, FloatPoint position, LevelInst aLevelInst)
    {
        // level
        levelInst = aLevelInst;
        // position
        target = aTarget;
        // Frame picked at random from the first frame group, so balls differ in look.
        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(F.arc4random() % 3 + 2);
        // emitter
        emitterBundle   = levelInst.scenes.texture.emitterBundles.get(0);
        emitterInst     = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, Util.FloatPointZero(), false, true);
        emitterInst.sourceObject = this;

        sourcePosition.set(position);
        target.position(targetPosition);
        // Flight time grows with distance: half a second plus half a second per 360 units, so a
        // 720-unit flight gives 720/360*0.5+0.5 = 1.5 seconds and a zero-length one 0.5.
        effectTime = 1.0f * (M.hypotf(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y) / 360.0f * 0.5f + 0.5f);
        return this;
    }

    // object initialization
    @Override
    public LavaBall initFromData(NSData data, final IntRef offset, LevelInst aLevelInst)
    {
        // level
        levelInst = aLevelInst;
        // position
        frame = levelInst.scenes.texture.frameGroups.get(0).frames.get(F.arc4random() % 3 + 2);
        // emitter
        emitterBundle   = levelInst.scenes.texture.emitterBundles.get(0);
        emitterInst     = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, Util.FloatPointZero(), false, true);
        emitterInst.sourceObject = this;

        // target is not set here; postLoadFromData restores it along with the derived
        // targetPosition and effectTime.
        loadFromData(data, offset);
        return this;
    }

    // destructor
    @Override
    public void destroy()
    {
        // remove emitter
        levelInst.particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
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
    public Vector2 worldPosition(Vector2 dst)
    {
        // tmpWorldPosition is one static scratch point shared by every LavaBall, so its value
        // holds only until the next call.
        FloatPoint position = this.position(tmpWorldPosition);
        return dst.set(position.x * Core.worldScale, position.y * Core.worldScale);
    }

    static FloatPoint tmpWorldPosition = new FloatPoint();
    @Override
    public FloatPoint position(FloatPoint dst)
    {
        // return position
        return Util.FloatPointLerp(dst, sourcePosition, targetPosition, effectIteration);
    }

    // saving/loading
    @Override
    public Core.SaveType saveType()
    {
        return Core.SaveType.stDynamic;
    }

    /**
     * No physics body: the ball never collides and moves only by interpolation.
     */
    @Override
    public Body getBody() {
        return null;
    }

    // removing
    @Override
    public void remove()
    {
        // initialize effect
        sourcePosition.set(targetPosition.set(position(targetPosition)));
        // Collapsing source and target onto the current point keeps position() fixed at iteration
        // 2.0, which lies outside 0 to 1 and would otherwise extrapolate past the brick.
        effectIteration = 2.0f;
    }

    // iterating
    @Override
    public boolean iterateByDelta(float delta)
    {
        // update iteration state; a removed ball keeps its value above 1 so it deals no damage
        if (effectIteration <= 1.0f)
            effectIteration = M.MIN(effectIteration + delta / effectTime, 1.0f);
        // is done
        if (effectIteration >= 1.0f)
        {
            // apply damage to target
            if (effectIteration == 1.0f && target.hitPoints > 0)
                target.applyDamage(1, Core.DamageSource.dsBrick, Core.DamageType.dtFire, P.V2.next(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y));
            // remove
            levelInst.particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;

            // add destroy emitters
            FloatPoint p = position(P.FP.next());
            // Burst emitters go at the current point, which is the brick's position on arrival or
            // the frozen point after remove.
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(4), 0, p, true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, p, true, true);
            // play sound
            levelInst.playSound("PaddleProjectile-Destroy");
            // inactive
            return true;
        }
        // active
        return false;
    }

    /**
     * Over one flight the ball turns 1.5π radians, and its scale swells from 1 to 1.5 at the
     * midpoint (sin(π·0.5) = 1) and back to 1 on arrival.
     */
    @Override
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
        // bind 2d matrix
        levelInst.glUtil.bind2DMatrix(
            GLUtil.GLKMatrix4Scale2Self(
                GLKit.GLKMatrix4RotateZSelf(
                    GLUtil.GLKMatrix4Translate2(bindM, matrix, position(P.FP.next())),
                    effectIteration * 1.0f * M.PI * 1.5f
                ),
                M.sinf(effectIteration * M.PI) * 0.5f + 1.0f
            )
        );
        // draw frame
        frame.draw();

    }

    /**
     * Static scratch matrix shared by every LavaBall for building the draw transform.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix)
    {
    }

    /**
     * Reads exactly what saveToData writes and in the same order: the launch point, then the
     * iteration value.
     */
    @Override
    public void loadFromData(NSData data, final IntRef offset)
    {
        // ball state
        data.getBytes(sourcePosition, offset, F.sizeof(sourcePosition));
        effectIteration = data.getBytes(effectIteration, offset, F.sizeof(effectIteration));
    }
    @Override
    public void saveToData(NSMutableData data)
    {
        // ball state
        data.appendBytes(sourcePosition, F.sizeof(sourcePosition));
        data.appendBytes(effectIteration, F.sizeof(effectIteration));
    }

    /**
     * Must run after loadFromData, since effectTime is rebuilt from the loaded sourcePosition and
     * the target's current position.
     */
    public void postLoadFromData(NSData data, final IntRef offset)
    {
        target = (BreakableBrick) levelInst.gameObjects.objectAtIndexFromData(data, offset);
        targetPosition = target.position(targetPosition);
        effectTime = 1.0f * (M.hypotf(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y) / 360.0f * 0.5f + 0.5f);
    }
    @Override
    public void postSaveToData(NSMutableData data)
    {
        // The target is stored as its index among the level's game objects, which postLoadFromData
        // turns back into the brick.
        levelInst.gameObjects.indexOfObjectToData(target, data);
    }
};
