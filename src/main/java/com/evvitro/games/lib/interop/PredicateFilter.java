package com.evvitro.games.lib.interop;

public abstract class PredicateFilter<T> {
	/**
	 * True keeps the object.
	 */
	public abstract boolean check(T object, Object parameter);
}
