/*
 * On pickup, and only if the balls are reactive in that frame, gives every ball a velocity
 * increase for a fixed 8 seconds. Unlike the other positive power-ups, this duration ignores
 * upgrades, the tablet and the gift multiplier.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallSpeed extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(6);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp && levelInst.areBallsReactive()) {
            for (Ball ball : levelInst.balls) {
                ball.applyVelocityIncreaseForTime(8.0f);
            }
        }

        return super.iterateByDelta(delta);
    }
}
