/*
 * A mutable width and height pair, zero by default, with setters that return this and a copy that
 * creates a new instance.
 */
package com.evvitro.games.lib.util;

public class FloatSize {

    public FloatSize() {
        this.width = 0;
        this.height = 0;
    }

    public FloatSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public FloatSize set(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public FloatSize copy() {
        return new FloatSize(width, height);
    }

    /**
     * Copies the two values, not the reference, so later changes to aSize do not carry over.
     */
    public FloatSize set(FloatSize aSize) {
        return set(aSize.width, aSize.height);
    }
    public float width;
    public float height;
}
