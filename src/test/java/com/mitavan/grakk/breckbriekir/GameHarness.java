package com.mitavan.grakk.breckbriekir;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.app.STApplicationSurface;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.STPool;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.util.FloatPoint;
import com.mitavan.grakk.breckbriekir.game.core.Profile;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.mitavan.grakk.breckbriekir.interop.GameAppDelegate;
import com.mitavan.grakk.breckbriekir.interop.GameViewController;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for tests and the Play runner: launches MainActivity and stands in for the
 * GL thread. Under Robolectric a GLSurfaceView's GL thread never gets a surface, yet it runs queued
 * events at once on its own thread; so the harness stops that thread and runs the queue itself,
 * before every frame, as the GL thread does. Each frame advances the clock by 1/60 s.
 * robolectric.properties gives the 1080x1920 screen and GLES20BufferShadow.
 */
public class GameHarness {
	/** The screen robolectric.properties sets; a test's Config may name it again. */
	public static final String SCREEN = "w360dp-h640dp-xxhdpi";
	public static final int WIDTH = 1080, HEIGHT = 1920;

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final STApplicationSurface surface;
	public final STApplicationRenderer renderer;
	public long frames = 0;
	public boolean paused = false;
	final List<Runnable> glEvents;
	final Object glLock;
	long clockMillis = 0;

	/** Launches MainActivity and brings the surface up: onSurfaceCreated, onSurfaceChanged, one frame. */
	public static GameHarness launch() {
		return launch(1);
	}

	/** As launch(), with the given number of frames drawn (0: none yet). */
	public static GameHarness launch(int frames) {
		// Statics outlive a test in the same JVM; start from a fresh application.
		STApplication.instance = null;
		STMainActivity.instance = null;
		GameViewController.instance = null;
		GameAppDelegate.instance = null;
		Profile.sharedProfileRef().value = null;
		startClockAtNow();
		seedRandom();
		// Robolectric's MediaPlayer plays only data sources it is told about: music files last a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return new GameHarness().frames(frames);
	}

	/**
	 * The game's random generators start from one seed, and the random pools are drawn again from it
	 * and read from their start, so a test plays the same way every run, whatever ran before it.
	 */
	static void seedRandom() {
		P.initPools();
		M.rnd.setSeed(1);
		ReflectionHelpers.<Random>getStaticField(F.class, "random").setSeed(1);
		for (STPool pool : new STPool[] {P.RndInt, P.RndAbsInt, P.RndFloat, P.RndAbsFloat, P.RndDouble, P.RndAbsDouble}) {
			try {
				Method init = pool.getClass().getDeclaredMethod("init", int.class);
				init.setAccessible(true);
				Object values = ReflectionHelpers.getField(pool, "pool");
				for (int i = 0; i < Array.getLength(values); i++) Array.set(values, i, init.invoke(pool, i));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			ReflectionHelpers.setField(pool, "index", 0);
		}
	}

	/** The game's dates follow the simulated clock (robolectric.properties), started at today's date. */
	public static void startClockAtNow() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
	}

	GameHarness() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		surface = activity.mGLView;
		renderer = surface.renderer;
		// As in a new process, user defaults and the key-value store are read from this test's app.
		STUserDataManager.sharedPref = activity.getSharedPreferences(STUserDataManager.StandardUserDefaults, Context.MODE_PRIVATE);
		STUserDataManager.editor = STUserDataManager.sharedPref.edit();
		ReflectionHelpers.setStaticField(NSUbiquitousKeyValueStore.class, "defaultStore", null);
		Object glThread = ReflectionHelpers.getField(surface, "mGLThread");
		ReflectionHelpers.callInstanceMethod(glThread, "requestExitAndWait");
		glEvents = ReflectionHelpers.getField(glThread, "mEventQueue");
		glLock = ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager");
		createSurface();
	}

	void createSurface() {
		runGLEvents();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	/** Runs the events queued for the GL thread, in order, including those they queue. */
	public GameHarness runGLEvents() {
		while (true) {
			Runnable r;
			synchronized (glLock) {
				if (glEvents.isEmpty()) break;
				r = glEvents.remove(0);
			}
			r.run();
		}
		return this;
	}

	/** One frame: queued GL events, onDrawFrame (unless paused), then 1/60 s passes on the UI thread's clock. */
	public GameHarness frame() {
		runGLEvents();
		if (!paused) {
			renderer.onDrawFrame(null);
			frames++;
		}
		advanceClock();
		return this;
	}

	public GameHarness frames(int n) {
		for (int i = 0; i < n; i++) frame();
		return this;
	}

	/** Lets the given seconds pass, one frame per 1/60 s; while paused the app draws nothing and the time passes at once. */
	public GameHarness waitSeconds(double seconds) {
		if (paused) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
			return this;
		}
		return frames((int) Math.round(seconds * 60));
	}

	void advanceClock() {
		// Clock steps in whole milliseconds that add up to 1/60 s per frame.
		clockMillis++;
		long step = Math.round(clockMillis * 1000.0 / 60) - Math.round((clockMillis - 1) * 1000.0 / 60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
	}

	long lastUp = -1000;

	/** Frames pass until 0.3 s after the last finger lifted, so two taps never read as a double tap. */
	long fingerDown(float x, float y) {
		while (SystemClock.uptimeMillis() - lastUp < ViewConfiguration.getDoubleTapTimeout()) frame();
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		return down;
	}

	void fingerUp(long down, float x, float y) {
		touch(MotionEvent.ACTION_UP, down, x, y);
		lastUp = SystemClock.uptimeMillis();
	}

	/** A finger held low on the screen keeps the paddle under the ball, as a player would, while the level runs; a ball waiting on the paddle is released with a tap. */
	public GameHarness follow(double seconds) {
		Game g = game();
		long down = SystemClock.uptimeMillis();
		float x = WIDTH / 2f;
		touch(MotionEvent.ACTION_DOWN, down, x, 1700);
		for (int f = 0; f < seconds * 60 && g.levelInst != null && g.state.subState == Game.GameSubState.gssNone; f++) {
			if (g.levelInst.balls.count() > 0 && g.levelInst.balls.get(0).stickedObject == g.levelInst.paddle) {
				// A new ball waits on the paddle: the finger lifts and taps to release it.
				touch(MotionEvent.ACTION_UP, down, x, 1700);
				tap(x, 1700);
				down = SystemClock.uptimeMillis();
				touch(MotionEvent.ACTION_DOWN, down, x, 1700);
			} else if (g.levelInst.balls.count() > 0) {
				x += (g.levelInst.balls.get(0).position(new FloatPoint()).x - g.levelInst.paddle.position(new FloatPoint()).x) * 0.4f;
				touch(MotionEvent.ACTION_MOVE, down, x, 1700);
			}
			frame();
		}
		touch(MotionEvent.ACTION_UP, down, x, 1700);
		return this;
	}

	void touch(int action, long downTime, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		surface.onTouchEvent(e);
	}

	/** A finger down and up at (x, y), three frames apart, then a frame to see the result. */
	public GameHarness tap(float x, float y) {
		long down = fingerDown(x, y);
		frames(3);
		fingerUp(down, x, y);
		return frame();
	}

	/** A finger down at (x1, y1), moved to (x2, y2) over 0.3 s, then lifted. */
	public GameHarness drag(float x1, float y1, float x2, float y2) {
		long down = fingerDown(x1, y1);
		frame();
		int steps = 18;
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			frame();
		}
		fingerUp(down, x2, y2);
		return frame();
	}

	public GameHarness back() {
		activity.onBackPressed();
		return frame();
	}

	/** The activity pauses; as on a device, the surface draws no frames until resume. */
	public GameHarness pause() {
		controller.pause();
		paused = true;
		return frame();
	}

	/** The activity resumes; the GL context was lost, so the surface is created again. */
	public GameHarness resume() {
		controller.resume();
		paused = false;
		createSurface();
		return frame();
	}

	public Game game() {
		return Game.game();
	}
}
