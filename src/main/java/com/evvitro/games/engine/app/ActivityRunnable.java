package com.evvitro.games.engine.app;

/**
 * A Runnable posted through STMainActivity.onUiThread/onGlThread; activity is set to the running
 * activity before it is posted.
 */
public abstract class ActivityRunnable implements Runnable {
	public STMainActivity activity;

	@Override
	public abstract void run();
}
