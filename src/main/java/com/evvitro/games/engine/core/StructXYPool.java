/*
 * Hands out pooled points in ring order, overwriting the next slot with the given coordinates
 * instead of allocating.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.util.FloatPoint;

public class StructXYPool<T extends FloatPoint> extends ObjectPool<T> {


    public StructXYPool(T[] p, String name) {
        super(p, name);
    }

    public T next(float x, float y) {
        used++;
        index = (index + 1) % pool.length;
        return (T)pool[index].set(x, y);
    }

}
