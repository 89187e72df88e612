/*
 * This negative power-up calls the paddle's applyExtension with -3 on pickup, then leaves the rest
 * to the base class update.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleShrink extends PowerUpNegative {
	@Override
	public Frame frame() {
		return levelInst.gameTexture.frameGroups.get(3).frames.get(13);
	}
	
	@Override public boolean iterateByDelta(float delta) {
		if (state == Core.CollectableState.csPickedUp) {
			// The second argument is 10 scaled by the negative-power-up-time upgrade value read as
			// a percent, so a value of 80 gives 8.0.
			levelInst.paddle.applyExtension(-3, 10.0f * levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralNegativePowerUpTime) * 0.01f);
		}
		return super.iterateByDelta(delta);
	}
}
