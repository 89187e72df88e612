package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

/**
 * Block stand-in: each user overrides the one callback it needs, the rest do nothing.
 */
public abstract class ExtendedRunnable<V> {
	public Object ref;

	public ExtendedRunnable() {
	}

	public ExtendedRunnable(Object ref) {
		this.ref = ref;
	}

	public void callback() {
	}

	/**
	 * Reads one element from data at index (loaders).
	 */
	public V callback(IntRef index) {
		return null;
	}

	/**
	 * Handles one element (writers, visitors).
	 */
	public void callback(V object) {
	}

	@SuppressWarnings("unchecked")
	public V convert(Object object) {
		return (V)object;
	}
}
