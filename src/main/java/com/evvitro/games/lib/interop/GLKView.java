package com.evvitro.games.lib.interop;

/**
 * The GL view of a GLKViewController; the touches it claims go to the controller.
 */
public class GLKView extends UIView {
	public GLKViewController controller;
	/** Bounds are already in real pixels, so one bounds unit is one pixel. */
	public float contentScaleFactor = 1.0f;

	public GLKView(GLKViewController controller) {
		this.controller = controller;
	}

	@Override
	public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
		controller.touchesBegan(touches, event);
	}

	@Override
	public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
		controller.touchesMoved(touches, event);
	}

	@Override
	public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
		controller.touchesEnded(touches, event);
	}

	@Override
	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
		controller.touchesCancelled(touches, event);
	}
}
