/*
 * A one-method function that maps a V argument to a K result.
 */
package com.evvitro.games.lib.interop;

public abstract class ExtendedRunnable2<K, V> {
	public abstract K callback(V object);
}
