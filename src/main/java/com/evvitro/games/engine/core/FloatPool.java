/*
 * Abstract fixed ring of floats filled by init during construction and handed out in a cycle by
 * next.
 */
package com.evvitro.games.engine.core;

public abstract class FloatPool extends STPool {
	public float[] pool;
	public int index;

	public FloatPool(int count, String name) {
		super(name);
		pool = new float[count];
		index = 0;
		for (int i = 0; i < pool.length; i++) {
			pool[i] = init(i);
		}
	}
	
	/**
	 * Advances before reading: with four slots, calls return slots 1, 2, 3, 0.
	 */
	public float next() {
		index = (index + 1) % pool.length;
		return pool[index];
	}
	protected abstract float init(int index);
}
