/*
 * Holds a shake size (maxRadius) and a cycle speed (quakeSpeed), each set at once or ramped
 * linearly toward a target over a time span. iterateByDelta advances any pending ramps, then moves
 * the phase iteration through [0, 1) at quakeSpeed per time unit, calling nextIteration whenever
 * it wraps. Subclasses override both methods to turn the phase into an offset, and they append
 * their own fields after the seven base fields that saveToData and loadFromData handle in one
 * fixed order.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class QuakeMovement {
    public float maxRadius;
    public float maxRadiusTarget;
    /**
     * Ramp time still to run for maxRadius; zero means no ramp is pending, and the plain setters
     * force it back to zero.
     */
    public float maxRadiusTimeLeft;
    public float quakeSpeed;
    public float quakeSpeedTarget;
    public float quakeSpeedTimeLeft;
    public float iteration;

    public QuakeMovement(float aMaxRadius, float aQuakeSpeed) {
        maxRadius = aMaxRadius;
        quakeSpeed = aQuakeSpeed;
        iteration = 0.0f;
    }

    public void setMaxRadius(float aMaxRadius) {
        maxRadius = aMaxRadius;
        maxRadiusTimeLeft = 0.0f;
    }

    public void setQuakeSpeed(float aQuakeSpeed) {
        quakeSpeed = aQuakeSpeed;
        quakeSpeedTimeLeft = 0.0f;
    }

    public void setMaxRadius(float aMaxRadius, float aQuakeSpeed) {
        maxRadius = aMaxRadius;
        maxRadiusTimeLeft = 0.0f;
        quakeSpeed = aQuakeSpeed;
        quakeSpeedTimeLeft = 0.0f;
    }

    /**
     * A positive time only records the target, and iterateByDelta then walks toward it; a time of
     * zero or less sets the value at once and cancels any pending ramp.
     */
    public void setTargetMaxRadius(float aMaxRadius, float time) {
        if (time > 0.0f) {
            maxRadiusTarget = aMaxRadius;
            maxRadiusTimeLeft = time;
        } else {
            setMaxRadius(aMaxRadius);
        }
    }

    public void setTargetQuakeSpeed(float aQuakeSpeed, float time) {
        if (time > 0.0f) {
            quakeSpeedTarget = aQuakeSpeed;
            quakeSpeedTimeLeft = time;
        } else {
            setQuakeSpeed(aQuakeSpeed);
        }
    }

    public void setTargetMaxRadius(float aMaxRadius, float aQuakeSpeed, float time) {
        if (time > 0.0f) {
            maxRadiusTarget = aMaxRadius;
            maxRadiusTimeLeft = time;
            quakeSpeedTarget = aQuakeSpeed;
            quakeSpeedTimeLeft = time;
        } else {
            setMaxRadius(aMaxRadius, aQuakeSpeed);
        }
    }

    /**
     * Hook run by iterateByDelta each time the phase wraps; it is empty here, and the subclasses
     * use it to pick their next target offset.
     */
    public void nextIteration() {

    }

    public boolean iterateByDelta(float delta) {
        // Returns true without advancing anything when the radius is zero and no ramp is pending,
        // so subclasses leave their offsets at their last values.
        if (maxRadius == 0.0f && maxRadiusTimeLeft == 0.0f && quakeSpeedTimeLeft == 0.0f) {
            return true;
        }

        if (maxRadiusTimeLeft != 0.0f) {
            // Covering delta/timeLeft of the remaining gap gives a linear ramp: going from 10 to 0
            // over 1, a delta of 0.25 gives 7.5, and the next 0.25 covers a third of the rest,
            // giving 5. When delta reaches the time left the factor is 1, so the target is hit
            // exactly.
            maxRadius = M.lerp(maxRadius, maxRadiusTarget, M.MIN(delta, maxRadiusTimeLeft) / maxRadiusTimeLeft);
            maxRadiusTimeLeft = M.MAX(maxRadiusTimeLeft - delta, 0.0f);
        }

        if (quakeSpeedTimeLeft != 0.0f) {
            quakeSpeed = M.lerp(quakeSpeed, quakeSpeedTarget, M.MIN(delta, quakeSpeedTimeLeft) / quakeSpeedTimeLeft);
            quakeSpeedTimeLeft = M.MAX(quakeSpeedTimeLeft - delta, 0.0f);
        }

        iteration += quakeSpeed * delta;
        // At most one wrap per call: a phase of 0.9 plus a step of 1.3 becomes 0.2, with a single
        // nextIteration call.
        if (iteration >= 1.0f) {
            iteration = M.fmodf(iteration, 1.0f);
            nextIteration();
        }

        return false;
    }

    /**
     * Reads the fields in the order saveToData writes them, advancing the shared inputIndex, so
     * both methods must change together.
     */
    public void loadFromData(NSData data, IntRef inputIndex) {
        maxRadius = data.getFloat(inputIndex);
        maxRadiusTarget = data.getFloat(inputIndex);
        maxRadiusTimeLeft = data.getFloat(inputIndex);
        quakeSpeed = data.getFloat(inputIndex);
        quakeSpeedTarget = data.getFloat(inputIndex);
        quakeSpeedTimeLeft = data.getFloat(inputIndex);
        iteration = data.getFloat(inputIndex);
    }

    public void saveToData(NSMutableData data) {
        data.appendFloat(maxRadius);
        data.appendFloat(maxRadiusTarget);
        data.appendFloat(maxRadiusTimeLeft);
        data.appendFloat(quakeSpeed);
        data.appendFloat(quakeSpeedTarget);
        data.appendFloat(quakeSpeedTimeLeft);
        data.appendFloat(iteration);
    }
}
