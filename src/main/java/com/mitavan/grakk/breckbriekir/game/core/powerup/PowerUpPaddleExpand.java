/*
 * On pickup, extends the paddle by 1 for a time scaled from a 7.5 s base by the positive-time
 * upgrade percentage, by 1.1 if the tablet is acquired, and by the gift multiplier. The balls do
 * not need to be reactive.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.Paddle;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleExpand extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(10);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp) {
            Paddle paddle = levelInst.paddle;

            // Example: upgrade 100, no tablet and multiplier 1 give 0.01 × 7.5 × 100 = 7.5 s.
            final float time = 0.01f * (7.5f * levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPositivePowerUpTime)) * ((levelInst.profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedPositivePowerUpTime)) ? 1.1f : 1.0f) * levelInst.profile.giftManager.positivePowerUpTimeMultiplier;

            paddle.applyExtension(1, time);
        }

        return super.iterateByDelta(delta);
    }
}
