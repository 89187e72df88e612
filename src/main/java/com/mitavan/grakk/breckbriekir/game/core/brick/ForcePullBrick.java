package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.engine.core.P;

/**
 * The force vector runs from the ball to the brick, so ForceBrick's force pulls the ball toward
 * it. Its length is their distance.
 */
public class ForcePullBrick extends ForceBrick {
    @Override public Vector2 getForceVectorForBrick(Ball ball) {
        return worldPosition(P.V2.next()).sub(ball.body.getPosition());
    }
}
