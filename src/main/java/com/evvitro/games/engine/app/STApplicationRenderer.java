/*
 * Drives the game loop on the GL thread. onSurfaceCreated sets GL state and creates or reuses the
 * STApplication singleton. It then either starts a performance analyzer or loads resources and may
 * request sign-in, and finally resets the clocks. Each onDrawFrame first serves the analyzer;
 * otherwise it measures FPS every FPSCheckInterval frames to tune sleepCorrection, advances audio,
 * runs __update and __draw, and with a positive targetFPS sleeps out the rest of the frame. Timing
 * state is static and shared by all renderer instances.
 */
package com.evvitro.games.engine.app;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import com.badlogic.gdx.math.Matrix4;
import com.mitavan.grakk.breckbriekir.PerformanceAnalyzer;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.game.Game;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.STSystem;
import com.evvitro.games.engine.core.ZRunnable;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.sound.AL;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class STApplicationRenderer implements GLSurfaceView.Renderer {
    
	public STApplication application = null;
	PerformanceAnalyzer pa = null;
	
	public long startTime = System.currentTimeMillis();
	public long lastUpdateTime = System.currentTimeMillis() - 1;
	public long lastUpdateTimeReal = SystemClock.elapsedRealtime() - 1;
	
	public static int FPSCheckInterval = 120;
	public static int fpsCheck = FPSCheckInterval;
	public static int delayCorrectionCheck = FPSCheckInterval*2;

	public static float targetFPS = -1;
	public static long targetFrameTime = (long)(1000/targetFPS);
	
	public static long worktime = 0;
	public static long sleepTime = 0;
    public static boolean appReady = false;

    public STApplicationSurface surface = null;

	
	/**
	 * Runs four labelled blocks through D.delta.run inside a ZRunnable executed with 10, then
	 * calls D.off. Three blocks do 5000 matrix copy-and-multiply steps by different routes, and
	 * one binds a matrix 5000 times under the lighting texture program.
	 */
	public static ZRunnable performanceTest = new ZRunnable() {
		@Override
		public void run() {
			new ZRunnable() {
				@Override
				public void run() {
					D.delta.run("GLKMatrix4 Operation GLKit 5000", new Runnable() {
						@Override
						public void run() {
							GLKMatrix4 m = GLKMatrix4.createIdentity();
							GLKMatrix4 m2 = GLKMatrix4.createIdentity();
							for (int i = 0; i < 5000; i++) {
								m.set(m2);
								m = GLKit.GLKMatrix4MultiplySelf(m, m2);
							}
						}
					});
					
					D.delta.run("GLKMatrix4 Operation Direct 5000", new Runnable() {
						@Override
						public void run() {
							GLKMatrix4 m = GLKMatrix4.createIdentity();
							GLKMatrix4 m2 = GLKMatrix4.createIdentity();
							for (int i = 0; i < 5000; i++) {
								m.set(m2);
								m = m.mul(m2);
							}
						}
					});
					
					D.delta.run("Matrix4 Operation 5000", new Runnable() {
						@Override
						public void run() {
							Matrix4 m = new GLKMatrix4().idt();
							Matrix4 m2 = new GLKMatrix4().idt();
							for (int i = 0; i < 5000; i++) {
								m.set(m2);
								m = m.mul(m2);
							}
						}
					});

					D.delta.run("Bind Matrix 5000", new Runnable() {
						@Override
						public void run() {
							GLUtil u = GLUtil.sharedUtil();
							u.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
							GLKMatrix4 m = GLKMatrix4.createIdentity();
							for (int i = 0; i < 5000; i++) {
								u.bind2DMatrix(m);
							}
						}
					});
				}
			}.execute(10);
			D.off();
		}
	};
	
	public static long drawIteration = 0;
	public static long sleepCorrection = 0;
	public static int fpsTargetCheck = 0;

	public static boolean performanceDebugOn = false;

	private static List<Float> fps1 = new NSArray<Float>();
	private static List<Float> fps2 = new NSArray<Float>();

    public abstract void onSurfaceCreatedPost();
    public abstract void onSurfaceCreatedFinal();
    public abstract STApplication CreateApplication();
    public abstract PerformanceAnalyzer getPerformanceAnalyzer();

    public static void setTargetFPS(float fps) {
	    STApplicationRenderer.targetFPS = fps;
	    if (STApplicationRenderer.targetFPS > 0) {
		    // targetFrameTime is in nanoseconds: 60 FPS gives 1e9 / 60 = 16,666,666 ns. A zero or
		    // negative rate leaves it untouched, and onDrawFrame then takes its branch without
		    // sleeping.
		    STApplicationRenderer.targetFrameTime = (long)(1e9 / STApplicationRenderer.targetFPS);
	    }
    }

    public static void setNewScreenSize(int w, int h) {
        G.screenWidth = w;
        G.screenHeight = h;
        G.dwr = Math.min(G.screenWidth / G.designedWidth, G.screenHeight / G.designedHeight);
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        G.init();
        P.initPools();
        D.on();

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glClearColor(0, 0, 0, 0);

        // A new application is created only when no singleton exists; when the surface is
        // recreated, the existing instance is reused and goes through the branch below again.
        if (STApplication.instance == null) {
            STApplication.instance = CreateApplication();
            application = STApplication.instance;
            application.renderer = this;
        }
        application = STApplication.instance;

        onSurfaceCreatedPost();

        // When a performance check is required and no result is stored yet, an analyzer is created
        // and resource loading and sign-in are skipped. onDrawFrame then spends each frame on the
        // analyzer test while its deltaTime is still -1.
        if (STApplication.instance.performanceCheckRequired && STSystem.performanceTestResultClamp == -1 && pa == null) {
            pa = getPerformanceAnalyzer();
        } else {
            try {
                STApplication.instance.__loadResources();
            } catch (Exception e) {
                D.fatal(e);
            }
            // Sign-in is posted to the UI thread because this callback runs on the GL thread.
            if (!STMainActivity.loginFailed && STMainActivity.instance.googlePlayRequired) {
                STMainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        STMainActivity.instance.signIn(false);
                    }
                });
            }
        }
        // The clocks are reset after loading so that the first frame's delta and the first FPS
        // window exclude setup time. From here on the frame loop reads lastUpdateTime and
        // startTime as nanoseconds, not as the millisecond values they start with.
        startTime = SystemClock.elapsedRealtimeNanos();
        lastUpdateTime = SystemClock.elapsedRealtimeNanos();
        lastUpdateTimeReal = SystemClock.elapsedRealtime();
    }

    public int prevWidth = 0;
    public int prevHeight = 0;
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        Log.i("SNT", "Surface Changed");
        GLES20.glViewport(0, 0, w, h);
        setNewScreenSize(w, h);
        // The viewport and screen size are updated on every call, but the application hears of a
        // change only when the size differs from the last one it got.
        if (application != null && (prevWidth != w || prevHeight != h)) {

            prevWidth = w;
            prevHeight = h;

            application.__surfaceChanged(w, h);
        }
    }
    public static long iterations = 0;
	@Override
	public void onDrawFrame(GL10 gl) {
        ++iterations;
        if (pa != null && pa.deltaTime == -1) {
            pa.doTest();
            return;
        }

        if (application == null || !application.initialized) return;

        fpsCheck--;
        // Every FPSCheckInterval frames the rate is measured over that window: 120 frames in 2e9
        // ns gives 120 / 2 = 60 FPS in G.fps.
        if (fpsCheck == 0){
            long curTime = SystemClock.elapsedRealtimeNanos();
            long delTime = curTime - startTime;
            startTime = curTime;
            G.fps = (float) ((double)FPSCheckInterval / (delTime / 1e9));
            if (targetFPS > 0) {
                // Integer division makes this true only when at least FPSCheckInterval ns of sleep
                // built up in the window. The gap between the target and measured frame times,
                // times 0.98, then goes through M.MIN with 3e7 into the correction. With a target
                // of 60 and a measured 50 FPS, 16,666,666 - 20,000,000 = -3,333,334 ns becomes
                // about -3,266,667 ns, so the loop sleeps less.
                if (sleepTime / FPSCheckInterval > 0) {
                    sleepCorrection = (long) (sleepCorrection + M.MIN((long)(1e9f/targetFPS-1e9f/G.fps) * 0.98f, 3e7f));
                } else {
                    sleepCorrection = 0;
                }
            }

            worktime = 0;
            sleepTime = 0;

            fpsCheck = FPSCheckInterval;


            if (performanceDebugOn) {
                D.h();
                D.setReplaceRule("\\.", "\\,");

                D.forceAppend("\t");
                D.e("***************Performance*********************");
                D.e("TargetFPS: %.2f FPS: %.2f C: %.0f", targetFPS, G.fps, sleepCorrection/G.MtoNd);

                D.e("***************Deltas*********************");
                if (Game.game().levelInst != null && !Game.game().levelInst.isFinished()) {
                }
                D.dontForceAppend();
                D.e("");
                D.clearReplaceRules();
            }
        }

		try {
            // AL.update gets the real elapsed milliseconds every frame, apart from the game dt. It
            // runs even when __update returns early for pause.
            long curTimeReal = SystemClock.elapsedRealtime();
            long deltaReal = (curTimeReal - lastUpdateTimeReal);
            lastUpdateTimeReal = curTimeReal;
            AL.update(deltaReal);
			if (targetFPS > 0) {
				long curTime = SystemClock.elapsedRealtimeNanos();
                long delTime = (curTime - lastUpdateTime);
				float dt = (float) M.MIN(delTime / 1e9, 0.05000000074505806);
                // lastUpdateTime is taken before update and draw, so del below measures only this
                // frame's work, while the next frame's dt also covers the sleep.
                lastUpdateTime = curTime;
                application.__update(dt);
                application.__draw();

                curTime = SystemClock.elapsedRealtimeNanos();
                long del = curTime - lastUpdateTime;

                worktime += M.MIN(del, 60000000L);
				// The loop sleeps only when the work finished early. At 60 FPS with 10 ms of work
				// and no correction, the remaining 6,666,666 ns become Thread.sleep(6), because
				// du/1e6 is truncated to whole milliseconds.
				if (del < targetFrameTime) {
					long du = M.MAX(0L, targetFrameTime - del + sleepCorrection);
					sleepTime += du;
					Thread.sleep((long)(du/1e6));
				}
			} else {
				long curTime = SystemClock.elapsedRealtimeNanos();
				long delTime = (curTime - lastUpdateTime);
				// Without a target rate the loop never sleeps; the nanosecond delta goes through
				// M.MIN with 42,000,000 before conversion to seconds.
				float dt = (float) M.MIN(delTime, 42000000L) / 1000000000f;
				lastUpdateTime = curTime;
				application.__update(dt);
				application.__draw();
			}
		} catch (Exception e){
            // The exception is rethrown unchecked, so it leaves onDrawFrame and the render thread.
            D.fatal(e);
			throw new RuntimeException(e);
		}
	}
}
