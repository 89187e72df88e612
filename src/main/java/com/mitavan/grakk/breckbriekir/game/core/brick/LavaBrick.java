/*
 * Implements a one-hit lava brick that glows on its first qualifying hit and later bursts into
 * lava balls aimed at nearby bricks. applyDamage either starts the glow or fills bricksByRange
 * with breakable bricks within 1.8 of this brick. The next iterateByDelta consumes that list: it
 * fires 2 or 3 LavaBall objects at surviving targets, clears the list and breaks the brick.
 * effectIteration drives the glow. It rises from 0 to 1 over 0.5 s, holds for 5 s with a pulsing
 * alpha, then fades from -1 back to 0.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.mitavan.grakk.breckbriekir.game.core.projectile.LavaBall;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;

public class LavaBrick extends Simple1HPBrick {
    /**
     * The sign gives the glow phase: positive while rising or holding at 1, negative while fading.
     * The magnitude is the glow alpha, which is why drawing and the damage checks use fabsf.
     */
    public float effectIteration;
    public float effectTimeLeft;
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;

    @Override
    public NSArray getBreakSounds()
    {
        return new NSArray(new String[] {"PaddleProjectile-Destroy"});
    }

    @Override
    public boolean applyDamage(int howMuch, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 collisionNormal)
    {
        // Damage counts only for a single point while the brick still has its one hit point.
        // Level-sourced damage counts only while the glow is at least half visible. For example, a
        // fading value of -0.7 has fabsf 0.7, so it qualifies.
        if (hitPoints == 1 && howMuch == 1 && (damageSource!=Core.DamageSource.dsLevel || M.fabsf(this.effectIteration) >= 0.5f))
        {
            // A hit not from another brick, while the glow is under half strength, only lights the
            // glow. Brick-sourced damage goes straight to the burst.
            if (damageSource!=Core.DamageSource.dsBrick && M.fabsf(this.effectIteration) < 0.5f)
            {
                // first hit only starts the glow effect
                this.effectIteration = M.MAX(M.fabsf(this.effectIteration), 0.001f);
            }
            else
            {
                CircleShape circle = new CircleShape();
                // The circle shape is only needed for this query and is disposed right after it.
                this.bricksByRange = this.levelInst().getGameObjectsOfClass(BreakableBrick.class, circle, this.body.getTransform(), 1.8f, this);
                circle.dispose();
                // With no bricks in range, the brick breaks at once. Otherwise the list stays set,
                // and the break is deferred to iterateByDelta, which fires the balls first.
                if (this.bricksByRange.count()==0)
                {
                    this.bricksByRange = null;
                    super.applyDamage( howMuch, damageSource, damageType, collisionNormal);
                }
            }
        }
        else if (howMuch == 1000 || damageSource==Core.DamageSource.dsLevel)
        {
            return super.applyDamage(howMuch, damageSource, damageType, collisionNormal);
        }
        // The result is true only for positive ball-collision damage, whichever branch ran.
        return (howMuch>0 && damageSource==Core.DamageSource.dsBallCollision);
    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        if (this.bricksByRange!=null)
        {
            // Drops bricks destroyed since the query, so balls aim only at bricks that still have
            // hit points.
            this.bricksByRange.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>() {
                @Override
                public boolean check(GameObjectDistanceWrapper object, Object ctx)
                {
                    return object.object instanceof BreakableBrick && ((BreakableBrick)object.object).hitPoints>0;
                }
            }));
            // arc4random()%2+2 gives 2 or 3. The loop caps this at the number of survivors, so one
            // survivor and a roll of 3 yields a single ball.
            int ballCount = F.arc4random()%2+2;
            for (int i=M.MIN(this.bricksByRange.count(), ballCount); i>0; i--)
            {
                BreakableBrick targetBrick = (BreakableBrick)this.bricksByRange.extractRandomObject().object;
                this.levelInst().createdGameObjects.addObject(new LavaBall().initWithTarget(targetBrick, this.position(P.FP.next()), this.levelInst()));
            }
            // Cleared before breaking, so the next frame does not fire another volley.
            this.bricksByRange = null;
            super.applyDamage(1, damageSource, damageType, new Vector2(0.0f, 0.0f));
        }
        else if (this.effectIteration>0.0f && this.effectIteration < 1.0f)
        {
            // Dividing by 0.5 makes the rise take half a second. At a 1/60 s delta it adds about
            // 0.033 per frame, or about 30 frames.
            this.effectIteration = M.MIN(this.effectIteration + delta/0.5f, 1.0f);
            if (this.effectIteration==1.0f)
            {
                // MIN clamps to exactly 1.0, so this equality is reliable and starts the 5 s hold
                // once.
                this.effectTimeLeft = 5.0f;
            }
        }
        else if (this.effectIteration==1.0f)
        {
            this.effectTimeLeft = M.MAX(this.effectTimeLeft-delta, 0.0f);
            if (this.effectTimeLeft==0.0f)
            {
                // Switches to the fade phase. The last branch raises -1 back to 0 over 0.5 s,
                // which ends the effect.
                this.effectIteration = -1.0f;
            }
        }
        else if (this.effectIteration<0.0f)
        {
            this.effectIteration = M.MIN(this.effectIteration + delta/0.5f, 0.0f);
        }
        return super.iterateByDelta(delta);
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 parentM4)
    {
        if (this.hitPoints==1 && this.effectIteration!=0.0f)
        {
            GLUtil glUtil = levelInst().glUtil;
            mtmp.set(parentM4);
            super.applyMatrix(mtmp);
            glUtil.bind2DMatrix(mtmp);
            // The alpha is the glow strength plus, during the hold, a ±0.15 sine wobble. The phase
            // (1 - t/5)·2.5·2π gives 2.5 cycles over 5 s. For example, t = 4 gives phase π, sin 0,
            // and alpha 1.0.
            glUtil.bindFloatColor(this.levelInst().globalTint, M.fabsf(this.effectIteration)+(this.effectIteration==1.0f?M.sinf((1.0f-this.effectTimeLeft/5.0f)*2.5f*M.PI*2.0f)*0.15f:0.0f));
            this.frameGroupInst.frameGroup.frames.get(1).draw();
            // Restores the tint without the alpha override, so later draws are not faded.
            glUtil.bindFloatColor(this.levelInst().globalTint);
        }
        super.drawEffectWithMatrix(parentM4);
    }

    @Override
    public void loadFromData(NSData data, IntRef byteOffset)
    {
        super.loadFromData(data, byteOffset);
        // The read order must match saveToData: superclass data first, then effectIteration, then
        // effectTimeLeft.
        effectIteration = data.getBytes(effectIteration, byteOffset, F.sizeof(effectIteration));
        effectTimeLeft = data.getBytes(effectTimeLeft, byteOffset, F.sizeof(effectTimeLeft));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(effectIteration, F.sizeof(effectIteration));
        data.appendBytes(effectTimeLeft, F.sizeof(effectTimeLeft));
    }
};
