/*
 * Holds one public mutable int, which the only constructor sets.
 */
package com.evvitro.games.engine.core;

public class STInteger {
	public int value = 0;
	public STInteger(int v){
		value = v;
	}
}
