/*
 * Each next call advances index modulo the pool length and overwrites that slot, so a returned
 * vector is overwritten again after pool.length more calls.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;

public class Vec2Pool extends ObjectPool<Vector2> {


    public Vec2Pool(Vector2[] p, String name) {
        super(p, name);
    }

    public Vector2 next(float x, float y) {
        used++;
        index = (index + 1) % pool.length;
        return pool[index].set(x, y);
    }

    public Vector2 next(Vector2 v) {
        used++;
        index = (index + 1) % pool.length;
        return pool[index].set(v);
    }
}
