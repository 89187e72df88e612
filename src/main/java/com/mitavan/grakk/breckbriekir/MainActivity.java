/*
 * Main activity that supplies the engine with this game's settings, such as ad unit, ad delay,
 * analytics and sign-in flags, orientation and surface, and passes Android events into the game.
 * On create it loads the game view, sets the target frame rate from the controller, signals that
 * launch has finished to the app delegate, then sizes the view to the screen. Back and menu keys
 * are queued onto the GL thread, so navigation runs alongside the game's rendering.
 */
package com.mitavan.grakk.breckbriekir;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.mitavan.grakk.breckbriekir.interop.GameAppDelegate;
import com.mitavan.grakk.breckbriekir.interop.GameViewController;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.app.STApplicationSurface;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.CGRect;

public class MainActivity extends STMainActivity
{
	private static final boolean GOOGLE_PLAY_REQUIRED = true;
	public static final boolean RESET_DATA_ON_START = false;
	
	private static final String AD_UNIT_ID_inter = "ca-app-pub-0000000000000000/0000000000";
	private static final String adColonyAppId = "";
	private static final String adColonyZoneId = "";
	private static final float adDelay = 240.0f;
	
	private static final boolean FACEBOOK_INTEGRATION = true;
	private static final String GoogleAnalyticsId = "";
	private static final boolean ANALYTICS_DRY_RUN = false;

	
	public BackupManager backupManager = new BackupManager(this);

	/**
	 * Casts the engine's shared static activity instance to this class.
	 */
	public static MainActivity getInstance() {
		return (MainActivity) STMainActivity.instance;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getAppURL() {
		return "https://games.example/";
	}
	
	@Override
	public void onBackPressed() {
		// queueEvent runs navigateBack on the GL thread rather than the UI thread that delivers
		// the key.
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Game.game().navigateBack();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					Game.game().navigateBack();
				}
			});
			// Returning true marks the menu key as handled, so the superclass never sees it; all
			// other keys fall through to the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getADUnitID() {
		return AD_UNIT_ID_inter;
	}


	@Override
	public boolean isFacebookIntegrationOn() {
		return FACEBOOK_INTEGRATION;
	}

	@Override
	public boolean getGooglePlayRequired() {
		return GOOGLE_PLAY_REQUIRED;
	}
	
	@Override
	public boolean getAnalyticsDryMode() {
		return ANALYTICS_DRY_RUN;
	}
	@Override
	public String getGoogleAnalyticsId() {
		return GoogleAnalyticsId;
	}

	@Override
	public String getAdColonyAppId() {
		return adColonyAppId;
	}

	@Override
	public String getAdColonyZoneId() {
		return adColonyZoneId;
	}

	@Override
	public void onAdLoadedEvent() {
	}

	@Override
	public void onAdClosedEvent() {
	}
	
	@Override
	public float getAdDelay() {
		return adDelay;
	}
	
	@SuppressLint({ "InlinedApi", "RtlHardcoded" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			GameViewController.getGameViewController().viewDidLoad();
			// Reads the controller's preferred rate only after viewDidLoad has run on it.
			STApplicationRenderer.setTargetFPS(GameViewController.getGameViewController().preferredFramesPerSecond);
			GameAppDelegate.getInstance().applicationDidFinishLaunchingWithOptions(null, null);
			GameViewController.getGameViewController().view.bounds = new CGRect(0, 0, metrics.realSize.x,
					metrics.realSize.y);
		} catch (Exception ex) {
			// Any exception during startup goes to D.fatal and is not propagated.
			D.fatal(ex);
		}
	}

	@Override
	public void pushScoreLeaderboard() {
		if (isSignedIn()) {
		}
	}

	@Override
	public void onSignInFailedUI() {
	}

	@Override
	public void onSignInSucceededUI() {
	}

	@Override
	public void onSignOutSucceededUI() {
	}

	@Override
	public void setOrientation() {
		// Requests portrait, then sensor portrait, which also allows upside-down portrait as the
		// device turns; the second request replaces the first.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

	}

	@Override
	public STApplicationSurface createApplicationSurface() {
		// Builds the surface from the application context rather than from the activity itself.
		return new ApplicationSurface(getApplicationContext());
	}

	@Override
	public void checkAllAchievement(boolean isLoadAchievementCheck) {
		// Delegates to Achievements.checkAll, whose body is empty.
		Achievements.checkAll(isLoadAchievementCheck);
	}
}
