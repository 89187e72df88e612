package com.evvitro.games.lib.interop;

import android.content.Context;
import android.os.SystemClock;

import com.evvitro.games.engine.app.STMainActivity;

/**
 * Drives a GLKView from the renderer: __update per frame, then __draw. The view spans the real
 * screen in pixels from the start, so bounds are valid before viewDidLoad.
 */
public abstract class GLKViewController {
	public Context context;
	public GLKView view;
	public float preferredFramesPerSecond = 30;
	/** Real seconds between the last two updates (the update's delta is capped by the renderer). */
	public float timeSinceLastUpdate = 0;
	long lastUpdateNanos = -1;

	public GLKViewController(Context context) {
		this.context = context;
		view = new GLKView(this);
		view.initWithFrame(new CGRect(0, 0, STMainActivity.instance.metrics.realSize.x, STMainActivity.instance.metrics.realSize.y));
		view.context = context;
	}

	public void __update(float delta) {
		long now = SystemClock.elapsedRealtimeNanos();
		timeSinceLastUpdate = lastUpdateNanos < 0 ? delta : (now - lastUpdateNanos) / 1e9f;
		lastUpdateNanos = now;
		update(delta);
		view.update(delta);
	}

	public void __draw() {
		glkView(view, view.bounds);
	}

	public abstract void update(float delta);
	public abstract void glkView(GLKView view, CGRect rect);

	public void touchesBegan(NSSet<UITouch> touches, UIEvent event) {
	}

	public void touchesMoved(NSSet<UITouch> touches, UIEvent event) {
	}

	public void touchesEnded(NSSet<UITouch> touches, UIEvent event) {
	}

	public void touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
	}
}
