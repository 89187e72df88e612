/*
 * Freeze effect that spreads across neighbouring breakable bricks. The hit brick is frozen for
 * five seconds on creation. Then every 0.1 seconds, each brick frozen in the previous wave freezes
 * a few of its live breakable neighbours. bricksLeft caps how many more bricks can be frozen,
 * frozenBricks keeps any brick from being frozen twice, and lastFrozenBricks holds the current
 * wave; the effect ends when the cap is used up or a wave freezes nothing.
 */
package com.mitavan.grakk.breckbriekir.game.core.ball;

import com.badlogic.gdx.physics.box2d.Body;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Brick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BallFreeze extends BallDestructionEffect
{
    public NSMutableArray<Brick> frozenBricks;
    public NSMutableArray<Brick> lastFrozenBricks;
    public float effectTime;
    public int bricksLeft;

    @Override
    public BallFreeze initAt(FloatPoint pos, Object hitObject, float powerMultiplier, Ball ball)
    {
        super.initAt(pos, hitObject, powerMultiplier, ball);

        ((Brick) hitObject).applyFreezeForTime(5.0f);

        frozenBricks = new NSMutableArray<Brick>(8);
        frozenBricks.addObject((Brick) hitObject);
        lastFrozenBricks = new NSMutableArray<Brick>(8);
        lastFrozenBricks.addObject((Brick) hitObject);
        // The hit brick counts against the total, so multiplier 0 allows 1 more brick and
        // multiplier 1 allows 7 more.
        bricksLeft = Util.lerpi(2, 8, powerMultiplier) - 1;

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
        effectTime += delta;
        if (effectTime >= 0.1f)
        {
            // Subtracting instead of resetting keeps the leftover time, but at most one wave runs
            // per call.
            effectTime -= 0.1f;

            NSMutableArray<Brick> newFrozenBricks = new NSMutableArray<Brick>().initWithCapacity(8);

            // spread the freeze from the last frozen bricks to their unfrozen breakable neighbours
            for (Brick b : lastFrozenBricks)
            {
                NSMutableArray<Brick> available = (NSMutableArray<Brick>) b.allObjectNeighbours.allObjects().mutableCopy();
                // frozenBricks also holds the bricks added earlier in this wave, so no brick is
                // picked twice.
                available.removeObjectsInArray(frozenBricks);
                available.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<Brick>()
                {
                    @Override
                    public boolean check(Brick mp, Object ctx)
                    {
                        return (mp instanceof BreakableBrick) && ((BreakableBrick)mp).hitPoints > 0;
                    }
                }));

                // In the first wave, while only the hit brick is frozen, a brick may take up to 3
                // neighbours; in later waves each brick takes 2 with a 12.5% chance and otherwise
                // 1, never more than bricksLeft or the candidates available.
                int left = M.MIN(available.count(), M.MIN(bricksLeft, frozenBricks.count() == 1 ? 3 : (Util.randomFloat() <= 0.125f ? 2 : 1)));

                for (int i = 0; (i++) < left; )
                {
                    Brick nb = available.extractRandomObject();
                    nb.applyFreezeForTime(5.0f);
                    frozenBricks.addObject(nb);
                    newFrozenBricks.addObject(nb);
                    --bricksLeft;
                }
            }
            lastFrozenBricks = newFrozenBricks;
        }
        // Example: multiplier 0 gives bricksLeft 1, so the first wave freezes one neighbour and
        // this returns true.
        return bricksLeft == 0 || lastFrozenBricks.count() == 0;
    }

    @Override
    public void loadFromData(NSData data, IntRef offset)
    {
        super.loadFromData(data, offset);
        effectTime = data.getBytes(effectTime, offset, F.sizeof(effectTime));
        bricksLeft = data.getBytes(bricksLeft, offset, F.sizeof(bricksLeft));
    }

    public void postLoadFromData(NSData data, IntRef offset)
    {
        // The lists are read in the order postSaveToData writes them, as indices into
        // levelInst.gameObjects.
        frozenBricks = new NSMutableArray<Brick>().initFromData(data, offset, levelInst.gameObjects);
        lastFrozenBricks = new NSMutableArray<Brick>().initFromData(data, offset, levelInst.gameObjects);
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(effectTime, F.sizeof(effectTime));
        data.appendBytes(bricksLeft, F.sizeof(bricksLeft));
    }

    @Override
    public void postSaveToData(final NSMutableData data)
    {
        frozenBricks.saveIndicesInArray(levelInst.gameObjects, data);
        lastFrozenBricks.saveIndicesInArray(levelInst.gameObjects, data);
    }
}
