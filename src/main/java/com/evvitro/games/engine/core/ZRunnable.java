/*
 * Runnable base that repeats run n times, or runs it once behind the shared executed flag, which
 * nothing here clears.
 */
package com.evvitro.games.engine.core;

public abstract class ZRunnable implements Runnable {
	protected boolean executed = false;
	public Object param = null;
	public int id = 0;
	
	public ZRunnable() {
	}
	
	public ZRunnable(Object p) {
		param = p;
	}
	
	public void execute(int n) {
		for(int i=0; i<n; i++) {
			run();
		}
	}
	
	public void execute() {
		execute(1);
	}
	
	public void executeOnce(int n) {
		if (!executed) {
			// Set before running, so a nested executeOnce call from run is skipped.
			executed = true;
			execute(n);
		}
	}

    public void executeOnce() {
        if (!executed) {
            executed = true;
            execute(1);
        }
    }

	public ZRunnable setParam(Object p) {
		param = p;
		return this;
	}
}
