/*
 * A tap recognizer whose touch callbacks do nothing; UIView.onSingleTapUp writes the tap point
 * into tapCoord and then sets the recognizer's state to Ended.
 */
package com.evvitro.games.lib.interop;

public class UITapGestureRecognizer extends UIGestureRecognizer {
	public CGPoint tapCoord = new CGPoint();
	
	@Override
	public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
		
	}

	@Override
	public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {

	}

	@Override
	public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {

	}

	@Override
	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
		
	}

	public CGPoint locationInView(GLKView view) {
		// Returns a new point, so a caller that changes it leaves tapCoord as it was; the view
		// argument is not used.
		return new CGPoint(tapCoord.x, tapCoord.y);
	}

	
}
