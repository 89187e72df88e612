package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.engine.core.P;

/**
 * The force vector runs from the brick to the ball, pushing the ball away. The ball position is
 * copied into a pooled vector first, so sub does not write into the vector returned by
 * getPosition.
 */
public class ForcePushBrick extends ForceBrick {
    @Override public Vector2 getForceVectorForBrick(Ball ball) {
        return P.V2.next(ball.body.getPosition()).sub(worldPosition(P.V2.next()));
    }
}
