/*
 * Tracks one pointer from its first position. Update records the step since the previous position,
 * the offset from the start and the seconds elapsed between updates. getUICoord maps the current
 * point to center-origin coordinates.
 */
package com.evvitro.games.engine.ui;

import android.os.SystemClock;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.STVector2;

public class STUITouch {
    public static final float SWIPE_ORIENTATION_TOLERANCE = 0.65f;
    public int id;
    public STVector2 _initScreenCoord;
    public STVector2 _currentScreenCoord;
    public STVector2 _currentScreenCoordDelta;
    public STVector2 _initCoordDelta;
    public boolean move = false;
    public int swipeX = 0;
    public int swipeY = 0;
    public float swipeTolerance = 1.0f;
    public long startTime = 0;
    public long lastUpdateTime = 0;
    public float deltaTime = 0;
    public float lifeTime = 0;

    public STUITouch(int id, float x, float y) {
        this.id = id;
        _initScreenCoord = new STVector2(x, y);
        _currentScreenCoord = new STVector2(x, y);
        _currentScreenCoordDelta = new STVector2(0, 0);
        _initCoordDelta = new STVector2(0, 0);
        startTime =  lastUpdateTime = SystemClock.elapsedRealtimeNanos();
    }


    public STVector2 getUICoord() {
        // Subtracts half the screen size: on an 800 by 600 screen the point (500, 100) becomes
        // (100, -200).
        return new STVector2(_currentScreenCoord.x- G.screenWidth/2, _currentScreenCoord.y - G.screenHeight/2);
    }

    public void Update(float x, float y) {
        // Both deltas must be taken before _currentScreenCoord is overwritten below, or the step
        // delta would come out as zero.
        _currentScreenCoordDelta.set(x - _currentScreenCoord.x, y - _currentScreenCoord.y);
        _initCoordDelta.set(x - _initScreenCoord.x, y - _initScreenCoord.y);
        _currentScreenCoord.set(x, y);
        long now = SystemClock.elapsedRealtimeNanos();
        // Converts nanoseconds to seconds, so 16,000,000 ns gives 0.016.
        deltaTime = (float)((double)(now-lastUpdateTime)/1000000000);
        lastUpdateTime = now;
    }

    @Override
    public String toString() {
        return id + ": " + _currentScreenCoord.x + "," + _currentScreenCoord.y;
    }
}
