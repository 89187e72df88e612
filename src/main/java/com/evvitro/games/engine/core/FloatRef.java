/*
 * Holds one public mutable float, set by the only constructor.
 */
package com.evvitro.games.engine.core;

public class FloatRef {
	public float value;
	
	public FloatRef(float value1) {
		value = value1;
	}
}
