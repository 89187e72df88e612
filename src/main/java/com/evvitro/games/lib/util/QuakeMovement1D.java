/*
 * Shakes along one axis. At each phase wrap, nextIteration picks a new target on the side opposite
 * the last one, at a random fraction of maxRadius. Each frame, iterateByDelta eases offset from
 * the previous target to the new one along a half-sine curve of the phase.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class QuakeMovement1D extends QuakeMovement {

    /**
     * The last chosen distance from zero.
     */
    public float radius = 0.0f;
    /**
     * Sign multiplier, negated on each wrap so that successive targets alternate sides.
     */
    public float angle = Util.randomFloatSign();
    public float oldOffset;
    public float newOffset;
    public float offset = 0.0f;

    public QuakeMovement1D(float aMaxRadius, float aQuakeSpeed) {
        super(aMaxRadius, aQuakeSpeed);
    }

    public static QuakeMovement1D initWithMaxRadius(float aMaxRadius, float aQuakeSpeed) {
        return new QuakeMovement1D(aMaxRadius, aQuakeSpeed);
    }

    @Override
    public void nextIteration() {
        oldOffset = newOffset;
        // The distance is 0.75 plus a quarter of the random draw, times maxRadius; a draw of 0.4
        // gives 0.85 × maxRadius.
        radius = (0.75f + Util.randomFloat() * 0.25f) * maxRadius;
        angle = -angle;
        newOffset = angle * radius;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (super.iterateByDelta(delta)) {
            return true;
        }

        // Both end offsets start at zero, so offset stays at zero until the first wrap.
        offset = M.lerp(oldOffset, newOffset, Util.halfSineInterval(iteration));

        return false;
    }

    @Override
    public void loadFromData(NSData data, IntRef inputIndex) {
        super.loadFromData(data, inputIndex);
        radius = data.getFloat(inputIndex);
        angle = data.getFloat(inputIndex);
        oldOffset = data.getFloat(inputIndex);
        newOffset = data.getFloat(inputIndex);
        offset = data.getFloat(inputIndex);
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendFloat(radius);
        data.appendFloat(angle);
        data.appendFloat(oldOffset);
        data.appendFloat(newOffset);
        data.appendFloat(offset);
    }
}
