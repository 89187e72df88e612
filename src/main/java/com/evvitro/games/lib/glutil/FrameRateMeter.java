/*
 * Measures frame timing in ring buffers sized for three seconds of frames. Each frame is expected
 * to call frameBegan, then frameIterationEnded, then frameDrawEnded. These record the iteration
 * time, the draw time, and the total time between consecutive frameDrawEnded calls. The running
 * sums are updated by subtracting the slot being overwritten, so they never need a full pass over
 * the buffers. The average times and the frame rate are recomputed only when refreshRate seconds
 * have passed since the last refresh. The newest constructed meter becomes the static shared
 * reference.
 */
package com.evvitro.games.lib.glutil;

import com.evvitro.games.lib.interop.NSDate;

public class FrameRateMeter {
    public int frameIndex;
    public int frameCount;

    public double[] frameIterationTimes;
    public double[] frameDrawTimes;
    public double[] frameTotalTimes;

    public double sumOfFrameIterationTimes;
    public double sumOfFrameDrawTimes;
    public double sumOfFrameTotalTimes;

    public double lastRefreshTime;
    public double refreshRate;

    public double lastFrameTime;
    public double lastFrameSubTime;

    public double averageIterationTime;
    public double averageDrawTime;
    public double frameRate;

    /**
     * Returns the meter most recently constructed, or null if none was.
     */
    public static FrameRateMeter sharedFrameRateMeterRef() {
        return frameRateMeterRef;
    }

    public FrameRateMeter sharedFrameRateMeter() {
        return sharedFrameRateMeterRef();
    }

    /**
     * framesPerSecond must be positive: with zero the buffers are empty and the modulo in
     * frameDrawEnded divides by zero.
     */
    public FrameRateMeter(int framesPerSecond, double aRefreshRate) {
        frameRateMeterRef = this;
        // The sample buffers span three seconds of frames
        frameCount = framesPerSecond * 3;
        frameIterationTimes = new double[frameCount];
        frameDrawTimes = new double[frameCount];
        frameTotalTimes = new double[frameCount];
        refreshRate = aRefreshRate;
        reset();
    }

    public void dealloc(){}

    /**
     * Seeds each total-time slot with 3/frameCount so their sum is 3 and the rate starts at
     * framesPerSecond; for example 60 fps gives 180 slots of 1/60 s and frameRate 60. frameIndex
     * is left where it was.
     */
    public void reset() {
        for (int i = 0; i < frameCount; ++i) {
            frameIterationTimes[i] = 0;
            frameDrawTimes[i] = 0;
            frameTotalTimes[i] = (3.0 / frameCount);
        }
        sumOfFrameIterationTimes = 0;
        sumOfFrameDrawTimes = 0;
        sumOfFrameTotalTimes = 3;
        lastRefreshTime = NSDate.timeIntervalSinceReferenceDate();
        lastFrameTime = 0.0f;
        lastFrameSubTime = 0.0f;
        averageIterationTime = 0.0f;
        averageDrawTime = 0.0f;
        frameRate = (double) frameCount / 3;
    }

    public void frameBegan() {
        lastFrameSubTime = NSDate.timeIntervalSinceReferenceDate();
    }

    public void frameIterationEnded() {
        // A zero value means frameBegan has not run since the last reset, so nothing is recorded.
        if (lastFrameSubTime != 0) {
            double now = NSDate.timeIntervalSinceReferenceDate();
            lastFrameSubTime = now - lastFrameSubTime;
            // Replaces the old slot's share of the sum; a slot holding 0.010 and overwritten with
            // 0.012 raises the sum by 0.002.
            sumOfFrameIterationTimes += (lastFrameSubTime - frameIterationTimes[frameIndex]);
            frameIterationTimes[frameIndex] = lastFrameSubTime;
            // Draw time is then measured from the end of the iteration.
            lastFrameSubTime = now;
        }
    }

    public void frameDrawEnded() {
        if (lastFrameSubTime != 0) {
            double now = NSDate.timeIntervalSinceReferenceDate();
            lastFrameSubTime = now - lastFrameSubTime;
            sumOfFrameDrawTimes += (lastFrameSubTime - frameDrawTimes[frameIndex]);
            frameDrawTimes[frameIndex] = lastFrameSubTime;
            // The first frame after a reset has no previous end time, so it records no total time.
            if (lastFrameTime != 0) {
                lastFrameTime = now - lastFrameTime;
                sumOfFrameTotalTimes += (lastFrameTime - frameTotalTimes[frameIndex]);
                frameTotalTimes[frameIndex] = lastFrameTime;
            }
            lastFrameTime = now;
            // The index advances only here, so a frame's iteration and draw times share one slot.
            frameIndex = (frameIndex + 1) % frameCount;

            if (now >= lastRefreshTime + refreshRate) {
                averageIterationTime = sumOfFrameIterationTimes / frameCount;
                averageDrawTime = sumOfFrameDrawTimes / frameCount;
                // Average frame time inverted; 180 slots summing 3.6 s give 1/(3.6/180) = 50 fps.
                frameRate = 1.0 / (sumOfFrameTotalTimes / frameCount);
                lastRefreshTime = now;
            }
        }
    }

    public static FrameRateMeter frameRateMeterRef = null;
}
