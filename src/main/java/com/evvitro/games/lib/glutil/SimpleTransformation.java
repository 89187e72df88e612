/*
 * Holds a 2D position, scale and rotation. The argument constructor and cpy take FloatPoint.copy()
 * of each point, while the set methods overwrite values in the points this object already holds.
 */
package com.evvitro.games.lib.glutil;

import com.evvitro.games.lib.util.FloatPoint;

public class SimpleTransformation {
    public FloatPoint position;
    public FloatPoint scale;
    public float rotation;

    public SimpleTransformation(FloatPoint aPosition, FloatPoint aScale, float aRot) {
        position = aPosition.copy();
        scale = aScale.copy();
        rotation = aRot;
    }

    public SimpleTransformation() {
        position = new FloatPoint();
        scale = new FloatPoint();
        rotation = 0.0f;
    }

    public SimpleTransformation cpy() {
        return new SimpleTransformation(position, scale, rotation);
    }

    public void set(float px, float py, float sx, float sy, float rot) {
        position.set(px, py);
        scale.set(sx, sy);
        rotation = rot;
    }

    /**
     * Copies component values, so this object keeps its own FloatPoint instances rather than
     * sharing the source's.
     */
    public void set(SimpleTransformation location) {
        set(location.position.x, location.position.y, location.scale.x, location.scale.y, location.rotation);
    }
}
