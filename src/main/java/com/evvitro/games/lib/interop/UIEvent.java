package com.evvitro.games.lib.interop;

/**
 * The touches of one input event. Pooled (P.UIE), so setTouches refills an existing one.
 */
public class UIEvent {
	private NSSet<UITouch> touches;

	public UIEvent(NSSet<UITouch> touches) {
		this.touches = touches;
	}

	public UIEvent setTouches(NSSet<UITouch> touches) {
		this.touches = touches;
		return this;
	}

	/**
	 * There is one view, the GL view, and every touch belongs to it.
	 */
	public NSSet<UITouch> touchesForView(GLKView view) {
		return touches;
	}
}
