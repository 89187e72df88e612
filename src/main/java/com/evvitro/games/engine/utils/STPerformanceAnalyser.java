/*
 * Benchmarks drawing speed by calling doTest once per frame. The first call runs initTest, then
 * preDraw repeats until it returns true, and only then does each call run drawTest and count down
 * iteration. When the count reaches zero, the elapsed time gives fps, which is scored linearly
 * between minFPS and targetFPS before onFinish runs. Results stay in the public fields for the
 * caller to read.
 */
package com.evvitro.games.engine.utils;

import android.os.SystemClock;

import com.evvitro.games.lib.util.Util;

abstract public class STPerformanceAnalyser {
    public STPerformanceAnalyser(int iteration, float targetFPS, float minFPS) {
        this.targetFPS = targetFPS;
        this.minFPS = minFPS;
        this.iteration = iteration;
        maxIteration = iteration;
    }

    protected long startTime = -1;
    public long deltaTime = -1;
    public float fps;
    public float resultRaw = 0.0f;
    public float resultClamp = 0.0f;

    public boolean preDrawDone = false;
    public boolean initialized = false;
    protected float targetFPS;
    protected float minFPS;
    protected int iteration;
    public int maxIteration;

    public void doTest() {
        if(!initialized) {
            this.initTest();
            initialized = true;
        }
        if(!preDrawDone) {
            preDrawDone = preDraw();
        } else {
            // The clock starts on the first drawTest call, so time spent in initTest and preDraw
            // is not counted.
            if(startTime == -1) {
                startTime = SystemClock.elapsedRealtime();
            }
            iteration--;
            this.drawTest();
            if(iteration == 0) {
                deltaTime = SystemClock.elapsedRealtime() - startTime;
                // Example: maxIteration 60 over a deltaTime of 2000 ms gives 60 / 2.0 = 30 fps.
                fps = maxIteration / (deltaTime  / (float)1000.0);
                // With minFPS 20 and targetFPS 60, 30 fps scores 0.25. A result below minFPS goes
                // negative and one above targetFPS exceeds 1, so resultClamp keeps it within 0 to
                // 1.
                resultRaw = (fps - minFPS) / (targetFPS - minFPS);
                resultClamp = Util.ensureRange(resultRaw, 0.0f, 1.0f);
                this.onFinish();
            }
        }
    }

    abstract public void onFinish();

    abstract public void initTest();

    abstract public void drawTest();

    abstract public boolean preDraw();
}
