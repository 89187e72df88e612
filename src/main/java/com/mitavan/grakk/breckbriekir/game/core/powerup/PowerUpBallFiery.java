/*
 * On pickup, and only if the balls are reactive in that frame, gives every ball the fiery
 * destruction effect. The duration comes from effectTimeOfBallDestructionEffect, which is 4 s at
 * upgrade 100. After that, super retires the item.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallFiery extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(1);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp && levelInst.areBallsReactive()) {
            // Computed once and shared by all balls, so every ball gets the same duration.
            float time = effectTimeOfBallDestructionEffect(Core.BallDestructionEffectType.deFiery);

            for (Ball ball : levelInst.balls) {
                ball.applyDestructionEffect(Core.BallDestructionEffectType.deFiery, time);
            }
        }
        return super.iterateByDelta(delta);
    }
}
