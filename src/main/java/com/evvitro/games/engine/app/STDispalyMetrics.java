package com.evvitro.games.engine.app;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The display's real metrics, with realSize the full screen in pixels, system bars included.
 */
public class STDispalyMetrics extends DisplayMetrics {
	public Point realSize = new Point();

	public STDispalyMetrics(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getRealMetrics(this);
		display.getRealSize(realSize);
	}
}
