/*
 * Reuses a fixed ring of FloatPoint objects, resetting the next one's coordinates instead of
 * allocating.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.util.FloatPoint;

public class FloatPointPool extends ObjectPool<FloatPoint> {

	public FloatPointPool(FloatPoint[] points, String name) {
		super(points, name);
	}
	
	/**
	 * A returned point is overwritten once the cursor comes back round, after pool.length further
	 * calls.
	 */
	public FloatPoint next(float x, float y) {
		used++;
		index = (index + 1) % pool.length;
		return pool[index].set(x, y);
	}
}
