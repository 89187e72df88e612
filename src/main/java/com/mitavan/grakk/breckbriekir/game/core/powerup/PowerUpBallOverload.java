/*
 * On pickup, and only if the balls are reactive in that frame, gives every ball the overload
 * destruction effect. The duration comes from effectTimeOfBallDestructionEffect, which is 4 s at
 * upgrade 100. After that, super retires the item.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallOverload extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(5);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp && levelInst.areBallsReactive()) {
            // Computed once and shared by all balls, so every ball gets the same duration.
            float time = effectTimeOfBallDestructionEffect(Core.BallDestructionEffectType.deOverload);

            for (Ball ball : levelInst.balls) {
                ball.applyDestructionEffect(Core.BallDestructionEffectType.deOverload, time);
            }
        }

        return super.iterateByDelta(delta);
    }
}
