/*
 * On pickup, and only if the balls are reactive in that frame, applies the extra-gold effect to
 * the "Common" pickable factory and to every ball. The duration is 5 s scaled by the positive-time
 * upgrade percentage, the tablet and the gift multiplier. If the balls are not reactive, super
 * still retires the item, so no effect is applied.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpBallExtraGold extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(0);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp && levelInst.areBallsReactive()) {
            // Example: upgrade 120 with the tablet and multiplier 1 gives 0.01 × 5 × 120 × 1.1 =
            // 6.6 s.
            final float time = 0.01f * (5.0f * levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPositivePowerUpTime)) * ((levelInst.profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedPositivePowerUpTime)) ? 1.1f : 1.0f) * levelInst.profile.giftManager.positivePowerUpTimeMultiplier;

            levelInst.pickableObjectFactories.objectForKey("Common").applyExtraGoldEffectForTime(time);

            for (Ball ball : levelInst.balls) {
                ball.applyExtraGoldEffectForTime(time);
            }
        }
        return super.iterateByDelta(delta);
    }
}
