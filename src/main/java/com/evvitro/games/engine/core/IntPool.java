/*
 * Abstract fixed ring of ints that counts each draw in used and can regenerate every slot with
 * reInit.
 */
package com.evvitro.games.engine.core;

public abstract class IntPool extends STPool {
	public int[] pool;

	public IntPool(int count, String name) {
		super(name);
		pool = new int[count];
		index = 0;
		this.name = name;
		// init runs here, before subclass field initializers, so it must not rely on them.
		for (int i = 0; i < pool.length; i++) {
			pool[i] = init(i);
		}
	}
	
	public void reInit() {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = init(i);
		}
	}
	
	public int next() {
		used++;
		index = (index + 1) % pool.length;
		return pool[index];
	}
	
	public String getName() {
		return name;
	}
	
	protected abstract int init(int index);
}
