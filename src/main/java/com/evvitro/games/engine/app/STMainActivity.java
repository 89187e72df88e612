/*
 * Publishes the running activity to static fields in onCreate, reads display metrics, sets up the
 * analytics tracker and billing, and then creates and shows the GL surface from the subclass hook.
 * Lifecycle events and sign-in results reach the application as runnables queued on the surface's
 * GL thread. The static helpers dereference instance, so they need onCreate to have run first.
 */
package com.evvitro.games.engine.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.evvitro.games.lib.gchandler.GCHandler;
import com.evvitro.games.lib.iap.IabHelper;
import com.evvitro.games.lib.iap.IabResult;
import com.evvitro.games.lib.signin.SignInService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The engine's activity: it builds the GL surface, forwards the lifecycle to the GL thread and
 * holds the links to sign-in, billing, analytics and ads. The game's MainActivity supplies the
 * configuration through the abstract hooks.
 */
public abstract class STMainActivity extends Activity {

	/**
	 * Set by onCreate to the most recently created activity; the static thread, dialog and
	 * leaderboard helpers read it.
	 */
	public static STMainActivity instance;
	/**
	 * Recorded by each signIn attempt: true after a failure, false after a success.
	 */
	public static boolean loginFailed = false;

	public boolean googlePlayRequired = false;
	/**
	 * Stays false until billing setup reports back, then holds whether setup succeeded.
	 */
	public boolean iapIsReady = false;
	// No ad network is linked, so no ad is ever displayed.
	public boolean adBeingDisplayed = false;

	public STDispalyMetrics metrics;
	public STApplicationSurface mGLView;
	public Tracker tracker;
	public IabHelper iapHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance, the application context and metrics are set before the surface is built;
		// GLKViewController's constructor reads STMainActivity.instance.metrics.realSize.
		instance = this;
		STApplication.context = this;
		metrics = new STDispalyMetrics(this);
		googlePlayRequired = getGooglePlayRequired();
		setOrientation();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.setDryRun(getAnalyticsDryMode());
		tracker = analytics.newTracker(getGoogleAnalyticsId());

		iapHelper = new IabHelper(this);
		iapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				iapIsReady = result.isSuccess();
			}
		});

		mGLView = createApplicationSurface();
		setContentView(mGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The application pause is queued before the surface itself is paused, and the null check
		// covers a pause that comes before the application exists.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (STApplication.instance != null) STApplication.instance.__onPause();
			}
		});
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		// At the first resume the application does not exist yet; it resumes itself once loaded.
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (STApplication.instance != null && STApplication.instance.initialized) STApplication.instance.__onResume();
			}
		});
	}

	public void runOnGLThread(Runnable r) {
		mGLView.queueEvent(r);
	}

	/**
	 * activity is filled in just before posting, so the runnable sees the instance current at
	 * posting time, not when it was built.
	 */
	public static void onUiThread(ActivityRunnable r) {
		r.activity = instance;
		instance.runOnUiThread(r);
	}

	public static void onGlThread(ActivityRunnable r) {
		r.activity = instance;
		instance.runOnGLThread(r);
	}

	/**
	 * The message is logged at error level under SNT, then a dialog whose single OK button only
	 * dismisses it is shown on the UI thread.
	 */
	public static void showSimpleDialog(final String message) {
		Log.e("SNT", message);
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(instance).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	// SIGN-IN (through the local sign-in stand-in)
	public void signIn(boolean interactive) {
		// On success the UI hook runs on the calling thread and authenticationChanged is queued
		// for the GL thread; on failure only the flag and the failure hook are involved.
		if (SignInService.signIn(interactive)) {
			loginFailed = false;
			STApplication.gameCenterAvailable = true;
			onSignInSucceededUI();
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GCHandler.sharedHandler().authenticationChanged();
				}
			});
		} else {
			loginFailed = true;
			onSignInFailedUI();
		}
	}

	public boolean isSignedIn() {
		return SignInService.isSignedIn();
	}

	/** leaderboardId is the string resource that holds the leaderboard's id. */
	public static void submitLeaderboard(int leaderboardId, long value) {
		// Nothing is sent unless signed in; an id of 0, which getResourceByName returns for a
		// missing name, is submitted under "unknown".
		if (instance.isSignedIn()) SignInService.submitScore(leaderboardId != 0 ? instance.getString(leaderboardId) : "unknown", value);
	}

	/** The id of the string resource with this name, 0 if there is none. */
	public int getResourceByName(String name) {
		return getResources().getIdentifier(name, "string", getPackageName());
	}

	// ANALYTICS (through the analytics stand-in)
	public void sendTrackerEvent(String category, String action) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	public void sendTrackerEvent(String category, String action, long value) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).build());
	}

	public void sendTrackerException(String description) {
		tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).build());
	}

	public void sendTrackerException(String description, StackTraceElement[] stackTrace) {
		// String.valueOf turns a null description into "null"; each stack frame then follows on
		// its own line.
		StringBuilder sb = new StringBuilder(String.valueOf(description));
		for (StackTraceElement ste : stackTrace) {
			sb.append('\n').append(ste);
		}
		sendTrackerException(sb.toString());
	}

	// MEMORY, in bytes
	public static float getMaxHeapSize() {
		// A float has a 24-bit mantissa, so heap sizes above 16,777,216 bytes may come back
		// rounded.
		return Runtime.getRuntime().maxMemory();
	}

	public static int getUsedMemorySize() {
		Runtime r = Runtime.getRuntime();
		// The int cast wraps once usage passes Integer.MAX_VALUE bytes, about 2 GiB.
		return (int) (r.totalMemory() - r.freeMemory());
	}

	// HOOKS supplied by the game's activity
	public abstract STApplicationSurface createApplicationSurface();
	/**
	 * Called from onCreate before the surface is created.
	 */
	public abstract void setOrientation();
	public abstract void checkAllAchievement(boolean isLoadAchievementCheck);
	public abstract void pushScoreLeaderboard();
	public abstract void onSignInFailedUI();
	/**
	 * signIn calls this or onSignInFailedUI on its own calling thread; neither is posted to the UI
	 * thread.
	 */
	public abstract void onSignInSucceededUI();
	public abstract void onSignOutSucceededUI();
	public abstract String getADUnitID();
	public abstract String getAdColonyAppId();
	public abstract String getAdColonyZoneId();
	public abstract float getAdDelay();
	public abstract void onAdLoadedEvent();
	public abstract void onAdClosedEvent();
	/**
	 * getAnalyticsDryMode, getGoogleAnalyticsId and getGooglePlayRequired are each read once, in
	 * onCreate.
	 */
	public abstract boolean getAnalyticsDryMode();
	public abstract String getGoogleAnalyticsId();
	public abstract boolean getGooglePlayRequired();
	public abstract boolean isFacebookIntegrationOn();
	public abstract String getAppURL();
}
