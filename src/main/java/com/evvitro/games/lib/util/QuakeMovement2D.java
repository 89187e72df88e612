/*
 * Shakes in the plane. On each phase wrap, nextIteration picks a new target roughly opposite the
 * last one, with a random turn and distance. iterateByDelta then eases the offset point from the
 * old target to the new one along a half-sine curve of the phase, writing into the same offset
 * object each frame.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class QuakeMovement2D extends QuakeMovement {

    public float radius = 0.0f;
    /**
     * The direction as a fraction of a full turn; it is multiplied by PI2 only when converted to
     * cosine and sine.
     */
    public float angle = Util.randomFloat();
    public FloatPoint oldOffset = Util.FloatPointZero();
    public FloatPoint newOffset = Util.FloatPointZero();
    public FloatPoint offset = Util.FloatPointZero();

    public QuakeMovement2D(float aMaxRadius, float aQuakeSpeed) {
        super(aMaxRadius, aQuakeSpeed);
    }

    @Override
    public void nextIteration() {
        oldOffset = newOffset;
        // fresh point so the previous offset is kept for interpolation
        newOffset = Util.FloatPointZero();
        radius = (0.75f + Util.randomFloat() * 0.25f) * maxRadius;
        // The step is half a turn plus a jitter of (draw − 0.5) × 0.5 turns, wrapped into [0, 1);
        // with angle 0.1 and a draw of 0.5 this gives 1.6 mod 1 = 0.6, exactly opposite.
        angle = M.fmodf(angle + 0.5f + (Util.randomFloat() - 0.5f) * 0.5f + 1.0f, 1.0f);
        newOffset.x = M.cosf(angle * M.PI2) * radius;
        newOffset.y = M.sinf(angle * M.PI2) * radius;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (super.iterateByDelta(delta)) {
            return true;
        }

        float ratio = Util.halfSineInterval(iteration);
        // offset is changed in place, so a caller holding that point sees each frame's value,
        // until loadFromData replaces the object.
        offset.x = M.lerp(oldOffset.x, newOffset.x, ratio);
        offset.y = M.lerp(oldOffset.y, newOffset.y, ratio);
        return false;
    }

    @Override
    public void loadFromData(NSData data, IntRef inputIndex) {
        super.loadFromData(data, inputIndex);
        radius = data.getFloat(inputIndex);
        angle = data.getFloat(inputIndex);
        oldOffset = FloatPoint.fromData(data, inputIndex);
        newOffset = FloatPoint.fromData(data, inputIndex);
        offset = FloatPoint.fromData(data, inputIndex);
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendFloat(radius);
        data.appendFloat(angle);
        oldOffset.saveToData(data);
        newOffset.saveToData(data);
        offset.saveToData(data);
    }
}
