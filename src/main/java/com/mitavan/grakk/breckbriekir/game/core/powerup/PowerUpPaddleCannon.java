/*
 * On pickup, arms the paddle cannon. The number of shots is round(4 × ((upgrade × 0.01 − 1) × 1.5
 * + 1)) + 1. Example: upgrade 100 gives 5 shots, and upgrade 120 gives round(5.2) + 1 = 6. The
 * balls do not need to be reactive.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleCannon extends PowerUp {
    @Override
    public Frame frame() {
        return levelInst.gameTexture.frameGroups.get(3).frames.get(9);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (state == Core.CollectableState.csPickedUp) {
            levelInst.paddle.applyCannonForFireTimes((int) (M.roundf(4.0f * ((levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPaddleCannonFireTime) * 0.01f - 1.0f) * 1.5f + 1.0f)) + 1.0f));
        }

        return super.iterateByDelta(delta);
    }
}
