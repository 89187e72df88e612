/*
 * A single-method predicate; evaluate returns the condition's current value.
 */
package com.evvitro.games.engine.user;

public interface STConditonCallback {
	public boolean evaluate();
}
