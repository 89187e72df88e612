/*
 * A negative power-up that PowerUpNegative steers toward the paddle while it falls. On pickup it
 * locks the paddle for 2 s scaled by the negative-time upgrade percentage. Example: upgrade 150
 * gives a lock of 3 s.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleLock extends PowerUpNegative {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(11);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp) {
            levelInst.paddle.applyLockForTime(2.0f * levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralNegativePowerUpTime) * 0.01f);
        }

        return super.iterateByDelta(delta);
    }
}
