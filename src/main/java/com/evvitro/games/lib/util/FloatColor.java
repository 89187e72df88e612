/*
 * A mutable color of four float components in alpha, red, green, blue order, which can be built
 * directly, copied into a new or pooled instance, or decoded from a data stream.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSData;

public class FloatColor {

    /**
     * Incremented by the four-argument constructor, which the no-argument one chains to, so each
     * direct construction counts once.
     */
    public static long count = 0;
    public float alpha;
    public float red;
    public float green;
    public float blue;

    public FloatColor() {
        this(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public FloatColor cpy() {
        return new FloatColor(alpha, red, green, blue);
    }

    /**
     * Overwrites the object returned by P.FC.next() rather than calling a constructor here, so
     * count is not incremented.
     */
    public FloatColor cpyPool() {
        return P.FC.next().set(alpha, red, green, blue);
    }

    public FloatColor(float alpha, float red, float green, float blue) {
        count++;
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static FloatColor fromData(NSData data, IntRef index) {
        // Java evaluates arguments left to right, so the stream is read as alpha, red, green,
        // blue.
        return new FloatColor(data.getFloat(index), data.getFloat(index), data.getFloat(index), data.getFloat(index));
    }

    public FloatColor set(float alpha, float red, float green, float blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
        return this;
    }

    public FloatColor set(FloatColor tint) {
        return set(tint.alpha, tint.red, tint.green, tint.blue);
    }
}
