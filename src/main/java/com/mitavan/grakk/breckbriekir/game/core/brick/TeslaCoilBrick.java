/*
 * Implements a two-hit brick whose first single-point hit starts a lightning effect instead of
 * costing a hit point. applyDamage gathers breakable bricks with their distances and sets
 * performingEffect, which blocks further damage. iterateByDelta waits while effectTime climbs from
 * -1 to 0, then strikes a target every 0.075 s from the nearest five inside a radius that grows
 * with effectTime. The effect ends when targets, time or the range budget run out, and the brick
 * then takes its deferred point of damage. postSaveToData and postLoadFromData persist the target
 * list only while the effect runs.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;

public class TeslaCoilBrick extends Simple2HPBrick {
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    /**
     * A free-running clock, advanced every frame, that drives the rotation of the two coil
     * sprites.
     */
    public float effectIteration;
    /**
     * Starts at -1 in postLoad and advances only while the effect runs. Below 0 it is a wind-up
     * with no strikes; the effect ends at 1. The drawn alpha is effectTime+1.
     */
    public float effectTime;
    public float nextLightningTimeLeft;
    public float lightningMaxRange;
    /**
     * A distance budget starting at 4.8. Each strike subtracts the struck brick's distance, and
     * the effect stops when the budget reaches zero.
     */
    public float lightningRangeLeft;
    public int lightningCount;

    @Override
    public void postLoad()
    {
        super.postLoad();
        this.effectTime = -1.0f;
        this.lightningRangeLeft = 4.7999997f;
    }

    @Override
    public NSArray getBreakSounds()
    {
        return new NSArray(new String[] {"Brick-Damage-Special", ""});
    }

    @Override
    public boolean applyDamage(int howMuch, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 collisionNormal)
    {
        // The effect starts only from full health, on a single point of damage, and only once at a
        // time.
        if (this.hitPoints==2 && howMuch==1 && !this.performingEffect)
        {
            this.performingEffect = true;

            CircleShape circle = new CircleShape();
            // Later code reads lastObject as the farthest brick and stops at the first entry
            // beyond the radius, so it relies on this list being ordered nearest first.
            this.bricksByRange = this.levelInst().getGameObjectsOfClass(BreakableBrick.class, circle, this.body.getTransform(), -1, this);
            circle.dispose();
            if (this.bricksByRange.count()!=0)
            {
                // The maximum range is at least 5.4. A farthest brick at 3 gives 5.4, and one at 8
                // gives 8. An empty list leaves it unchanged, and the effect ends on the first
                // strike-phase frame.
                this.lightningMaxRange = M.MAX(10.8f/2.0f, this.bricksByRange.lastObject().distance);
            }

            FloatPoint p = this.position(P.FP.next());
            // The point 29 units below the brick's position is the coil tip. The same offset is
            // used for the bolt origin and the drawn coil.
            this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(5), 0, Util.FloatPointMakePool(p.x, p.y - 29.0f), true, true);
            this.levelInst().playSound("TeslaCoilBrick-Effect");
        }
        else if (!this.performingEffect)
        {
            return super.applyDamage(howMuch, damageSource, damageType, collisionNormal);
        }
        return (howMuch>0);
    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        this.effectIteration+=delta;
        if (this.performingEffect)
        {
            this.effectTime+=delta;
            // Nothing is struck until the wind-up brings effectTime to 0.
            if (this.effectTime>=0)
            {
                this.bricksByRange.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>() {
                    @Override
                    public boolean check(GameObjectDistanceWrapper object, Object ctx)
                    {
                        return object.object instanceof BreakableBrick && ((BreakableBrick)object.object).hitPoints>0;
                    }
                }));

                this.nextLightningTimeLeft-=delta;
                if (this.bricksByRange.count()==0)
                {
                    this.performingEffect = false;
                    this.bricksByRange = null;
                    // With no live targets left, the effect ends early and the postponed point of
                    // damage uses the stored damage source and type.
                    super.applyDamage(1, this.damageSource, this.damageType, new Vector2(0.0f, 0.0f));
                }
                else if (this.nextLightningTimeLeft<=0.0f)
                {
                    // The radius grows linearly over the strike phase. For example, with maxRange
                    // 6 and effectTime 0.5 the radius is 3.
                    float currentRadius = this.lightningMaxRange*this.effectTime/1.0f;
                    int maxCount = 5;
                    float rangeArray[]=new float[maxCount];
                    int i;
                    // i ends as the number of leading entries within the radius, capped at 5. With
                    // distances 1, 2, 4 and radius 3, the loop breaks at i = 2, so indices 0 and 1
                    // are eligible.
                    for(i=0; i<M.MIN(maxCount,this.bricksByRange.count()); i++)
                    {
                        rangeArray[i]=this.bricksByRange.get(i).distance;
                        if (rangeArray[i]>currentRadius)
                        {
                            break;
                        }
                    }

                    // When even the nearest brick is outside the radius, nothing fires. The timer
                    // stays at or below zero, so the strike is retried next frame.
                    if (i>0)
                    {
                        // index is below i, so rangeArray[index] was filled by the loop above.
                        int index = F.arc4random()%i;
                        BreakableBrick targetBrick = (BreakableBrick)this.bricksByRange.get(index).object;
                        FloatPoint p = this.position(P.FP.next());
                        // lightningCount++ == 0 is true only for the first bolt of the effect.
                        this.levelInst().lightnings.addObject(new Lightning(Util.FloatPointMakePool(p.x, p.y - 29.0f), targetBrick.position(P.FP.next()), -1, 3, 0.5f, this.lightningCount++ == 0, true, this.levelInst().lightningVertexData));
                        this.levelInst().particleSystem.addEmitterInstWithEmitter(this.objectTemplate.emitterBundle.emitters.get(6), 0, targetBrick.position(P.FP.next()), true, true);
                        // The source is dsBrick, so a LavaBrick hit here skips its glow stage and
                        // bursts. The collision normal points from this coil to the target.
                        targetBrick.applyDamage(1, Core.DamageSource.dsBrick, Core.DamageType.dtLightning, targetBrick.worldPosition(P.V2.next()).sub(this.worldPosition(P.V2.next())));
                        // Removing the target prevents striking the same brick twice.
                        this.bricksByRange.removeObjectAtIndex(index);
                        this.lightningRangeLeft-=rangeArray[index];
                        this.nextLightningTimeLeft = 0.075f;
                        this.levelInst().playSound("Ball-Collision-Lightning");
                    }

                    // Ends once the strike phase reaches one second or the budget is spent.
                    // Strikes at distances 2, 2 and 1 take 4.8 down to -0.2 and stop the effect.
                    if (this.effectTime>=1.0f || this.lightningRangeLeft<=0.0f)
                    {
                        this.performingEffect = false;
                        this.bricksByRange = null;
                        super.applyDamage(1, this.damageSource, this.damageType, new Vector2(0.0f, 0.0f));
                    }
                }
            }
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 parentM4)
    {
        // The glow is drawn while the coil is at full health or mid-effect. Additive GL_ONE/GL_ONE
        // blending is switched back to GL_ONE/GL_ONE_MINUS_SRC_ALPHA at the end.
        if (this.hitPoints==2 || this.performingEffect)
        {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLUtil glUtil = levelInst().glUtil;
            mtmp.set(parentM4);
            super.applyMatrix(mtmp);
            mtmp = GLKit.GLKMatrix4TranslateSelf(mtmp,0, -29.0f, 0.0f);
            // Two copies of frame 1 rotate at π/3 and π/5 radians per second of effectIteration.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, mtmp, this.effectIteration/3.0f*M.PI));
            this.frameGroupInst.frameGroup.frames.get(1).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZ(SceneObject.tmpBindM4, mtmp, this.effectIteration/5.0f*M.PI));
            this.frameGroupInst.frameGroup.frames.get(1).draw();
            // effectTime is -1 while idle, so this overlay is drawn with alpha 0 until the effect
            // starts. It then fades in during the wind-up.
            if (this.performingEffect || this.effectTime<0.0f)
            {
                float alpha = this.effectTime/1.0f+1.0f;
                glUtil.bindFloatColor(this.levelInst().globalTint, alpha);
                this.frameGroupInst.frameGroup.frames.get(2).draw();
                glUtil.bindFloatColor(this.levelInst().globalTint);
            }
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        super.drawEffectWithMatrix(parentM4);
    }

    @Override
    public void loadFromData(NSData data, IntRef byteOffset)
    {
        super.loadFromData(data, byteOffset);
        this.effectIteration = data.getBytes(this.effectIteration, byteOffset, F.sizeof(this.effectIteration));
        this.effectTime = data.getBytes(this.effectTime, byteOffset, F.sizeof(this.effectTime));
        this.nextLightningTimeLeft = data.getBytes(this.nextLightningTimeLeft, byteOffset, F.sizeof(this.nextLightningTimeLeft));
        this.lightningMaxRange = data.getBytes(this.lightningMaxRange, byteOffset, F.sizeof(this.lightningMaxRange));
        this.lightningRangeLeft = data.getBytes(this.lightningRangeLeft, byteOffset, F.sizeof(this.lightningRangeLeft));
        // The read order must match saveToData field for field.
        this.lightningCount = data.getBytes(this.lightningCount, byteOffset, F.sizeof(this.lightningCount));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(this.effectIteration, F.sizeof(this.effectIteration));
        data.appendBytes(this.effectTime, F.sizeof(this.effectTime));
        data.appendBytes(this.nextLightningTimeLeft, F.sizeof(this.nextLightningTimeLeft));
        data.appendBytes(this.lightningMaxRange, F.sizeof(this.lightningMaxRange));
        data.appendBytes(this.lightningRangeLeft, F.sizeof(this.lightningRangeLeft));
        data.appendBytes(this.lightningCount, F.sizeof(this.lightningCount));
    }

    public void postLoadFromData(NSData data, IntRef offset)
    {
        if (this.performingEffect)
        {
            // Reads the target list that postSaveToData wrote. Each entry is resolved against
            // levelInst().gameObjects, so that list must already be loaded.
            this.bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(data, offset, new ExtendedRunnable() {
                @Override
                public Object callback(IntRef offset)
                {
                    return new GameObjectDistanceWrapper().initFromData(data, offset, levelInst().gameObjects);
                }
            });
        }
        else
        {
            this.bricksByRange = null;
        }
    }

    @Override
    public void postSaveToData(NSMutableData data)
    {
        // The list is written only while the effect runs, which matches the read condition in
        // postLoadFromData.
        if (this.performingEffect)
        {
            this.bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>() {
                @Override
                public void callback(GameObjectDistanceWrapper object)
                {
                    object.saveToData(data, levelInst().gameObjects);
                }
            });
        }
    }
};
