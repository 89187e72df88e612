/*
 * Timer that runs an action each time schedule time has accumulated through update, counting loops
 * and pausing itself after the last one. A maxLoop of -1 never stops.
 */
package com.evvitro.games.engine.interval;

public class STInterval {
    public float schedule = 0;
    public float currentTime = 0;
    public int currentLoop = 0;
    public int maxLoop = 0;
    public boolean oneTime = true;
    ISTIntervalAction action;
    public boolean paused = true;

    public STInterval(float timeDelay, int countLoop, boolean once, boolean start, ISTIntervalAction action) {
        this.schedule = timeDelay;
        this.maxLoop = countLoop;
        this.oneTime = once;
        this.action = action;
        if (start) this.paused = false;
    }

    public void update(float partialTime) {
        if (!paused) {
            if (maxLoop!=-1 && currentLoop>maxLoop) return;
            currentTime += partialTime;
            if (currentTime>=schedule) {
                this.action.doAction();
                // Overshoot past schedule is dropped, so with schedule 1.0 and steps of 0.7 it
                // fires on every second step.
                currentTime = 0;
                currentLoop++;
                // With maxLoop 2 the action fires at currentLoop 0, 1 and 2, then currentLoop
                // becomes 3 and the timer pauses, so it runs maxLoop plus one times.
                if (maxLoop!=-1 && currentLoop>maxLoop) paused = true;
            }
        }
    }

    public void reset() {
        currentTime = 0;
        currentLoop = 0;
    }

    public void start(boolean reset) {
        if (reset) reset();
        paused = false;
    }
}
