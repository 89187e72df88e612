/*
 * Extends RandomEventGenerator with one piecewise-linear curve per event, each an array of
 * (position, value) points. A value per event is read from its curve at one position or averaged
 * over a stepped range, and the two set methods gather one value per event and pass them all to
 * setAllProbabilities. Events without points fall back to defaultEventProbability.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class InterpolatedRandomEventGenerator extends RandomEventGenerator {

    public InterpolatedRandomEventGenerator(int anEventCount, int[] anEventIDs, float[] aProbabilities, boolean scaleProbabilitiesToOne) {
        super(anEventCount, anEventIDs, aProbabilities, scaleProbabilitiesToOne);
    }

    public InterpolatedRandomEventGenerator(int anEventCount) {
        super(anEventCount);
        // Every event starts with zero points and a null curve, so interpolationValueAt returns
        // defaultEventProbability until points are set.
        this.interpolationPointCounts = new int[eventCount];
        this.interpolationPoints = new FloatPoint[eventCount][];
        for (int i = 0; i < eventCount; i++) {
            this.interpolationPointCounts[i] = 0;
            this.interpolationPoints[i] = null;
        }
    }

    /**
     * pointsAndValues holds x, y pairs: {0, 0.1, 10, 0.5} with pointCount 2 gives points (0, 0.1)
     * and (10, 0.5). The row is reallocated only when the count changes, and points should come in
     * ascending x because lookup scans forward.
     */
    public void setInterpolationPointsAndValues(float[] pointsAndValues, int pointCount, int event) { //two values per point
        if (interpolationPointCounts[event] != pointCount) {
            if (interpolationPointCounts[event] != 0) {
                interpolationPoints[event] = null;
            }
            interpolationPointCounts[event] = pointCount;
            if (interpolationPointCounts[event] != 0) {
                interpolationPoints[event] = new FloatPoint[pointCount];
            }
        }
        for (int i = 0; i < pointCount; i++) {
            interpolationPoints[event][i] = Util.FloatPointMakeNew(pointsAndValues[i * 2], pointsAndValues[i * 2 + 1]);
        }
    }

    /**
     * A single point, or a position before the first point, gives the first point's value; past
     * the last point gives the last value; otherwise the two points around the position are
     * blended.
     */
    public float interpolationValueAt(float position, int event) {
        float result;
        if (interpolationPointCounts[event] == 0) {
            result = this.defaultEventProbability;
        } else if ((interpolationPointCounts[event] == 1) || (position < interpolationPoints[event][0].x)) {
            result = interpolationPoints[event][0].y;
        } else {
            int i = 0;
            // Stops at the first segment whose end x is not below position, so a position equal to
            // a point's x yields that point's value.
            while ((i < interpolationPointCounts[event] - 1) && (interpolationPoints[event][i + 1].x < position)) {
                i++;
            }
            if (i < interpolationPointCounts[event] - 1) {
                // For points (0, 0.1) and (10, 0.5) at position 5, i stays 0 and the blend
                // fraction is (5 - 0) / (10 - 0) = 0.5.
                result = M.lerp(interpolationPoints[event][i].y, interpolationPoints[event][i + 1].y, (position - interpolationPoints[event][i].x) / (interpolationPoints[event][i + 1].x - interpolationPoints[event][i].x));
            } else {
                result = interpolationPoints[event][i].y;
            }
        }
        return result;
    }

    /**
     * Averages samples at range.x, range.x + step and onward while below range.y: range (0, 10)
     * with step 5 samples 0 and 5 and divides by 2. An empty range divides 0 by 0 and gives NaN,
     * and step must be positive for the loop to end.
     */
    public float interpolationValueInRange(FloatPoint range, float step, int event) {
        float result = 0;
        float count = 0;
        for (float i = range.x; i < range.y; i = i + step) {
            result += interpolationValueAt(i, event);
            count++;
        }
        result /= count;
        return result;
    }

    public void setGenerationInterpolationValuesAtPoint(float point) {
        float[] probabilities = new float[eventCount];
        for (int i = 0; i < eventCount; i++) {
            probabilities[i] = interpolationValueAt(point, i);
        }
        setAllProbabilities(probabilities);
    }

    public void setGenerationInterpolationValuesInRange(FloatPoint range, float step) {
        float[] probabilities = new float[eventCount];
        for (int i = 0; i < eventCount; i++) {
            probabilities[i] = interpolationValueInRange(range, step, i);
        }
        setAllProbabilities(probabilities);
    }

    @Override
    public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        if (interpolationPointCounts != null) {
        }
        defaultEventProbability = data.getFloat(index);
        interpolationPointCounts = new int[eventCount];
        data.getBytes(interpolationPointCounts, index);
        interpolationPoints = new FloatPoint[eventCount][];
        for (int i = 0; i < eventCount; i++) {
            if (data.getBoolAtIndex(index)) {
                interpolationPoints[i] = new FloatPoint[interpolationPointCounts[i]];
                data.getBytes(interpolationPoints[i], index);
            } else {
                interpolationPoints[i] = null;
            }
        }
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(defaultEventProbability);
        data.appendBytes(interpolationPointCounts);
        for (int i = 0; i < eventCount; i++) {
            data.appendBool(interpolationPoints[i] != null);
            if (interpolationPoints[i] != null) {
                for (FloatPoint p : interpolationPoints[i]) {
                    p.saveToData(data);
                }
            }
        }

    }
    public int[] interpolationPointCounts;
    public FloatPoint[][] interpolationPoints;
    public float defaultEventProbability;
}
