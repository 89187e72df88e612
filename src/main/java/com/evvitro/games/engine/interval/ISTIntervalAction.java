/*
 * A single-method action interface; doAction takes and returns nothing.
 */
package com.evvitro.games.engine.interval;

public interface ISTIntervalAction {
	public void doAction();
}
