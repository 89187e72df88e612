/*
 * A touch that reports its current screen coordinate as a new CGPoint; the view argument is not
 * used.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.ui.STUITouch;

public class UITouch extends STUITouch {

	public UITouch(int p_id, float x, float y) {
		super(p_id, x, y);
	}
	
	public CGPoint locationInView(GLKView view) {
		return new CGPoint(_currentScreenCoord.x, _currentScreenCoord.y);
	}
}
