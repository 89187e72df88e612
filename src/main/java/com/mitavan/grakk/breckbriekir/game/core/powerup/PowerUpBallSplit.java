/*
 * On pickup, and only if the balls are reactive, first releases every ball from the paddle. It
 * then splits into 3 each ball that is in bsInPlay and has no stickedObject.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallSplit extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(7);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp && levelInst.areBallsReactive()) {
            levelInst.releaseAllBallsFromPaddle();

            for (Ball ball : levelInst.balls) {
                if (ball.ballState == Core.BallState.bsInPlay && ball.stickedObject == null) {
                    // A ball that is still stuck or not in play after the release is left unsplit.
                    ball.splitIntoBalls(3);
                }
            }
        }

        return super.iterateByDelta(delta);
    }
}
