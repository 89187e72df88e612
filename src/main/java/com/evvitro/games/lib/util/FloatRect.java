/*
 * A float rectangle made of an origin point and a size, decoded from data as x, y, width, height
 * and copied deeply.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public class FloatRect {
    /**
     * Refilled by each asArray call in x, y, width, height order; every caller gets this same
     * array.
     */
    public float[] val = new float[4];

    public FloatRect() {
        this.origin = new FloatPoint(0, 0);
        this.size = new FloatSize(0, 0);
    }

    public FloatRect(float x, float y, float width, float height) {
        this.origin = new FloatPoint(x, y);
        this.size = new FloatSize(width, height);
    }

    public float[] asArray() {
        val[0] = origin.x;
        val[1] = origin.y;
        val[2] = size.width;
        val[3] = size.height;
        return val;
    }

    public static FloatRect fromData(NSData data, IntRef index) {
        return new FloatRect(data.getFloat(index), data.getFloat(index), data.getFloat(index), data.getFloat(index));
    }

    public FloatRect copy() {
        // Builds a new origin and size, so the copy shares no objects with this rectangle.
        return new FloatRect(origin.x, origin.y, size.width, size.height);
    }
    public FloatPoint origin;
    public FloatSize size;
}
