/*
 * When the collected item is in the picked-up state, this turns on the paddle's ball magnet with
 * the value 8. The base power-up class then handles the rest of the update.
 */
package com.mitavan.grakk.breckbriekir.game.core.powerup;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.lib.texture.Frame;

public class PowerUpPaddleMagnetic extends PowerUp {
	@Override
	public Frame frame() {
		return levelInst.gameTexture.frameGroups.get(3).frames.get(12);
	}
	
	@Override public boolean iterateByDelta(float delta) {
		if (state == Core.CollectableState.csPickedUp) {
			levelInst.paddle.applyBallMagnetForTime(8);
		}
		return super.iterateByDelta(delta);
	}
}
