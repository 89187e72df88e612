/*
 * Application singleton that sends Android lifecycle events to the game's app delegate and sends
 * each frame's update and draw to the game view controller. create must run before getInstance,
 * which casts the engine's shared instance to this class.
 */
package com.mitavan.grakk.breckbriekir;

import android.content.Context;
import android.opengl.GLES20;

import com.mitavan.grakk.breckbriekir.interop.GameAppDelegate;
import com.mitavan.grakk.breckbriekir.interop.GameViewController;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.iap.IAPManager;

import java.io.File;
import java.io.FilenameFilter;

public class Application extends STApplication
{
	public static long drawIteration = 0;
	public static float nextRestore = 10;

	public static Application getInstance()
	{
		return (Application)STApplication.instance;
	}

	public static void create(String activityTag, Context context) {
		STApplication.instance = new Application(activityTag, context);
	}
	
	public Application(String activityTag, Context context) {
		super(activityTag, context);
		performanceCheckRequired = false;
	}

	@Override
	public void onPause() {
		GameAppDelegate.getInstance().applicationDidEnterBackground(null);
	}

	@Override
	public void onResume() {
		// Resume reports becoming active before entering the foreground, in that order.
		GameAppDelegate.getInstance().applicationDidBecomeActive(null);
		GameAppDelegate.getInstance().applicationWillEnterForeground(null);
	}

	@Override
	public void reloadResources() {
	}

	@Override
	public void init() {
	}

	public void freeResources() {
	}

	@Override
	public void surfaceChanged(int w, int h) {
		// Sizes the GL viewport to the whole surface, then passes the new screen size to the
		// renderer.
		GLES20.glViewport(0, 0, w, h);
		STApplicationRenderer.setNewScreenSize(w, h);
	}
	
	@Override
	public void update(float dt)
	{
		// Purchase state is updated first, then the game view controller runs its update with the
		// same delta.
		IAPManager.update(dt);
		GameViewController.getGameViewController().__update(dt);
	}
	
	@Override
	public void draw() {
		GameViewController.getGameViewController().__draw();	
	}
	
	public void restoreUbiquitousKeyValueStore()
	{
	}
	
	FilenameFilter restoreFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			if(filename.equals("Restore-NSUbiquitousKeyValueStore")) return true;
			return false;
		}
	};
}
