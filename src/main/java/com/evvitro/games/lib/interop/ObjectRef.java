/*
 * Holder through which a method hands back a value, as in AL.alGetSourcei.
 */
package com.evvitro.games.lib.interop;

public class ObjectRef<T> {
	public T value;
}
