/*
 * This negative power-up calls the paddle's applySlowForTime on pickup, then leaves the rest to
 * the base class update.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleSlow extends PowerUpNegative {
	@Override
	public Frame frame() {
		return levelInst.gameTexture.frameGroups.get(3).frames.get(14);
	}
	
	@Override public boolean iterateByDelta(float delta) {
		if (state == Core.CollectableState.csPickedUp) {
			// The time is 6 scaled by the negative-power-up-time upgrade value read as a percent,
			// so a value of 50 gives 3.0.
			levelInst.paddle.applySlowForTime(6.0f * levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralNegativePowerUpTime) * 0.01f);
		}
		return super.iterateByDelta(delta);
	}
}
