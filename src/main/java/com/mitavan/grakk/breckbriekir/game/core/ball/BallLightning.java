/*
 * Lightning effect that picks a chain of breakable bricks within a range set by the power
 * multiplier and strikes them all in a single update. initAt makes the choice by spending a
 * distance budget: each picked brick's distance is subtracted from what remains, and bricks that
 * are now out of reach are dropped. The chosen list is the only state beyond the base fields, and
 * postSaveToData and postLoadFromData save and restore it as indices into the level's game
 * objects.
 */
package com.mitavan.grakk.breckbriekir.game.core.ball;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObjectDistanceWrapper;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;

public class BallLightning extends BallDestructionEffect
{
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;

    @Override
    public BallLightning initAt(FloatPoint pos, Object hitObject, float powerMultiplier, Ball ball)
    {
        super.initAt(pos, hitObject, powerMultiplier, ball);
        // The range runs from 140 to 320 units before scaling, and the same value serves as the
        // distance budget.
        float lightningRange = Util.lerp(140.0f, 320.0f, powerMultiplier) * Core.worldScale;
        CircleShape shape = new CircleShape();
        Transform trans = new Transform(new Vector2(position.x * Core.worldScale, position.y * Core.worldScale), 0.0f);
        NSMutableArray<GameObjectDistanceWrapper> allObjectsByRange = levelInst.getGameObjectsOfClass(BreakableBrick.class, shape, trans, lightningRange, hitObject);
        shape.dispose();
        FloatRef lightningRangeLeft = new FloatRef(lightningRange);
        // The first pick lands between 35% and 65% of the way through the candidate list; with 11
        // candidates, rounding gives an index from 4 to 7.
        int i = (int) M.roundf((0.350f + Util.randomFloat() * 0.30f) * (allObjectsByRange.count() - 1));
        bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>().init();
        // each picked brick uses up its distance from the remaining lightning range
        while (allObjectsByRange.count() != 0 && lightningRangeLeft.value > 0)
        {
            // Example: with a budget of 200, a pick at distance 80 leaves 120, so bricks farther
            // than 120 are filtered out and every later pick fits the budget.
            float dist = allObjectsByRange.get(i).distance;
            if (dist <= lightningRangeLeft.value)
            {
                bricksByRange.addObject(allObjectsByRange.get(i));
            }
            lightningRangeLeft.value -= dist;
            allObjectsByRange.removeObjectAtIndex(i);
            allObjectsByRange.filterUsingPredicate(NSPredicate.<GameObjectDistanceWrapper>predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>()
            {
                @Override
                public boolean check(GameObjectDistanceWrapper mp, Object ctx)
                {
                    return (mp.distance <= lightningRangeLeft.value);
                }
            }));
            // Later picks are random among the bricks still within budget; the loop ends when none
            // remain or the budget reaches zero.
            i = allObjectsByRange.randomIndex();
        }

        return this;
    }

    @Override
    public Body getBody()
    {
        return null;
    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        int i = 0;
        for (GameObjectDistanceWrapper o : bricksByRange)
        {
            BreakableBrick b = (BreakableBrick) o.object;
            if (b.hitPoints > 0)
            {
                // Only the first bolt drawn gets true for this flag; bricks already at zero hit
                // points get no bolt, particles or damage.
                levelInst.lightnings.addObject(new Lightning(position, b.position(P.FP.next()), -1, 3, 0.5f, i++ == 0, true, levelInst.lightningVertexData));
                levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(3).emitters.get(1), 0, b.position(P.FP.next()), true, true);
                // The damage direction points from the effect centre to the brick, in world units.
                b.applyDamage(1, Core.DamageSource.dsBallEffect, Core.DamageType.dtLightning, b.worldPosition(P.V2.next()).sub(P.V2.next(position.x * Core.worldScale, position.y * Core.worldScale)));
                ball.objectDamaged(b);
            }
        }
        // All strikes land in this one call, which reports completion at once.
        return true;
    }

    public void postLoadFromData(NSData data, final IntRef offset)
    {
        // Entries are read back in the order postSaveToData wrote them, and each is resolved
        // through levelInst.gameObjects.
        bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(data, offset, new ExtendedRunnable<GameObjectDistanceWrapper>()
        {
            @Override
            public GameObjectDistanceWrapper callback(IntRef offset)
            {
                return new GameObjectDistanceWrapper().initFromData(data, offset, levelInst.gameObjects);
            }
        });
    }

    @Override
    public void postSaveToData(final NSMutableData data)
    {
        bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>()
        {
            @Override
            public void callback(GameObjectDistanceWrapper object)
            {
                object.saveToData(data, levelInst.gameObjects);
            }
        });
    }
}
