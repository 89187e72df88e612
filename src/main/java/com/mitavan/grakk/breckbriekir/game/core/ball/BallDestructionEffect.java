/*
 * Base for the short-lived effects a ball leaves where it hits: it holds the owning level, the
 * ball and the effect position, and gives empty defaults for drawing, destruction and physics that
 * subclasses override. Subclasses call initAt first and then advance through iterateByDelta.
 * Saving writes the ball as an index into the level's ball list followed by the raw position
 * bytes, and loading reads them back in that same order.
 */
package com.mitavan.grakk.breckbriekir.game.core.ball;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;

public abstract class BallDestructionEffect implements GameObject
{
    public LevelInst levelInst;
    public Ball ball;
    public FloatPoint position = new FloatPoint(0, 0);

    public BallDestructionEffect initAt(FloatPoint pos, Object hitObject, float powerMultiplier, Ball ball)
    {
        // The level is taken from the ball, so ball must not be null; pos is stored by reference,
        // not copied.
        this.levelInst = ball.levelInst;
        this.ball = ball;
        this.position = pos;
        return this;
    }

    @Override
    public BallDestructionEffect initFromData(NSData data, IntRef offset, LevelInst aLevelInst)
    {
        // levelInst must be set before loadFromData runs, because the ball is resolved by index
        // through levelInst.balls.
        this.levelInst = aLevelInst;
        loadFromData(data, offset);
        return this;
    }

    @Override
    public void destroy()
    {

    }

    @Override
    public boolean iterateByDelta(float delta)
    {
        // Subclasses return true once their work is complete; this default returns true
        // unconditionally.
        return true;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 proj)
    {

    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 proj)
    {

    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public boolean isReactive()
    {
        return false;
    }

    // scales the stored position into Box2D world units
    @Override
    public Vector2 worldPosition(Vector2 dst)
    {
        return dst.set(position.x * Core.worldScale, position.y * Core.worldScale);
    }

    @Override
    public void loadFromData(NSData data, IntRef offset)
    {
        ball = levelInst.balls.objectAtIndexFromData(data, offset);
        position = data.getBytes(position, offset, F.sizeof(position));
    }

    @Override
    public void saveToData(NSMutableData data)
    {
        levelInst.balls.indexOfObjectToData(ball, data);
        data.appendBytes(position, F.sizeof(position));
    }

    @Override
    public Core.SaveType saveType()
    {
        return Core.SaveType.stDynamic;
    }
}
