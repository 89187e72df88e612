/*
 * Abstract fixed ring of doubles filled by init during construction and handed out in a cycle by
 * next.
 */
package com.evvitro.games.engine.core;

public abstract class DoublePool extends STPool {
	public double[] pool;
	public int index;

	public DoublePool(int count, String name) {
		super(name);
		pool = new double[count];
		index = 0;
		for (int i = 0; i < pool.length; i++) {
			pool[i] = init(i);
		}
	}
	
	/**
	 * Advances before reading, so with three slots the calls return slots 1, 2, 0, 1.
	 */
	public double next() {
		index = (index + 1) % pool.length;
		return pool[index];
	}
	protected abstract double init(int index);
}
