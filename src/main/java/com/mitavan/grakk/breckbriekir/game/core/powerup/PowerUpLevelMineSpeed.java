/*
 * A negative power-up for mine levels. On pickup it casts levelInst to MineLevelInst, so any other
 * level type throws a ClassCastException here. It then sets a temporary movement-speed increment
 * of 1.0 and plays the collect sound. The duration is 10 s scaled by the negative-time upgrade
 * percentage, with no tablet or gift factor.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpLevelMineSpeed extends PowerUpNegative {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(8);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp) {
            ((MineLevelInst)levelInst).setTemporaryLevelMovementSpeedCoefficientIncrement(1.0f, 10.0f * levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralNegativePowerUpTime) * 0.01f);
            levelInst.playSound("PowerUp-Collect");
        }

        return super.iterateByDelta(delta);
    }
}
