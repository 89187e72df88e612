/*
 * Base for the negative power-ups: after normal iteration, a falling item is steered sideways
 * toward the paddle while its y is within the limit. It applies only while the level's force
 * coefficient is positive.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class PowerUpNegative extends PowerUp {
    /**
     * Shared scratch point that receives the paddle position.
     */
    static FloatPoint tmpFP1 = new FloatPoint();

    @Override
    public boolean iterateByDelta(float delta) {
        boolean result = super.iterateByDelta(delta);

        if (state == Core.CollectableState.csFalling && levelInst.powerUpForceEffectCoefficient > 0) {
            final Vector2 position = body.getPosition();
            position.scl(200f);

            // The scaled position is compared against 1530 + levelOffset + 80, so steering applies
            // only while y is below that limit.
            if (position.y < 1530.0f + levelInst.levelOffset + 80.0f) {
                float paddleX = levelInst.paddle.position(tmpFP1).x;
                float powerUpX = position.x;
                float powerUpDX = paddleX - powerUpX;

                float velocityX = body.getLinearVelocity().x / Core.worldScale;
                final float scale = 202.50002f * levelInst.getPowerUpForceEffectCoefficient();
                // The target x speed is 202.5 × coefficient × (dx / extensionRange), with the
                // ratio clamped to -1..1. Example: coefficient 1 and the paddle half an
                // extensionRange away give a target of 101.25.
                float velocityTarget = scale * Util.ensureRange(powerUpDX / levelInst.paddle.extensionRange, -1.0f, 1.0f);
                if (velocityTarget != velocityX) {
                    // The step is 4 × scale × coefficient × delta. At coefficient 1 and delta
                    // 0.02, that is 16.2 per frame. The y velocity is reset to the fall speed of
                    // 3.375, and the particles follow at one eighth of the x speed.
                    velocityX = Util.approach(velocityX, velocityTarget, 4.0f * scale * levelInst.getPowerUpForceEffectCoefficient() * delta);
                    body.setLinearVelocity(P.V2.next(velocityX * Core.worldScale, 3.375f));
                    emitterInst.velocity.set(0.125f * velocityX, 84.375f);
                }
            }

        }

        return result;
    }
}
