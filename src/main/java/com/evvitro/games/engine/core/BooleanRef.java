package com.evvitro.games.engine.core;

/**
 * Mutable boolean holder so a callee can update a value that the caller passed in.
 */
public class BooleanRef {
	public boolean value;

	public BooleanRef(boolean value) {
		this.value = value;
	}
}
