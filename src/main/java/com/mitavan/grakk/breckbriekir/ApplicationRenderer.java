/*
 * Renderer that creates the Application singleton, sets blending and game GL state once the
 * surface exists, forwards size changes and supplies the performance analyzer.
 */
package com.mitavan.grakk.breckbriekir;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.mitavan.grakk.breckbriekir.interop.GameViewController;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

import javax.microedition.khronos.opengles.GL10;

public class ApplicationRenderer extends STApplicationRenderer
{
	@Override
	public STApplication CreateApplication()
	{
		Application.create("BrickBreaker", STMainActivity.instance);
		return Application.instance;
	}
	
	@Override
	public void onSurfaceCreatedFinal() {
	}
	
	@Override
	public void onSurfaceCreatedPost()
	{
		GLES20.glEnable(GLES20.GL_BLEND);
		// GL_ONE on the source side expects colours already premultiplied by alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		try
		{
			GameViewController.getGameViewController().setupGL();
			// Frame timing is reset after GL setup, so setup time is not counted as a frame.
			startTime = lastUpdateTime = SystemClock.elapsedRealtimeNanos();
			sleepCorrection = 0L;
			fpsCheck = FPSCheckInterval;
		}
		catch(Exception ex)
		{
			D.fatal(ex);
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// Skips a size change that arrives before the application exists.
		if(Application.instance != null) Application.getInstance().surfaceChanged(w, h);
	}
	
	@Override
	public PerformanceAnalyzer getPerformanceAnalyzer() {
		// Passes 50 iterations, a 60 fps target and a 28 fps minimum to the analyzer.
		return new PerformanceAnalyzer(50, 60.0f, 28.0f);
	}
}
