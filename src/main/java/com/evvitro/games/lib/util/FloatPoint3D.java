/*
 * A mutable 3D float point that can be copied, decoded from data as x, y, z, and exposed as an
 * array.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public class FloatPoint3D {
    /**
     * Shared scratch array refilled by each asArray call.
     */
    float[] val = new float[3];

    public FloatPoint3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float[] asArray() {
        val[0] = x;
        val[1] = y;
        val[2] = z;
        return val;
    }

    public static FloatPoint3D fromData(NSData data, IntRef index) {
        return new FloatPoint3D(data.getFloat(index), data.getFloat(index), data.getFloat(index));
    }

    public FloatPoint3D copy() {
        return new FloatPoint3D(x, y, z);
    }
    public float x;
    public float y;
    public float z;
}
