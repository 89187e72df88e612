/*
 * A parameterless callback as an abstract class; subclasses implement run.
 */
package com.evvitro.games.lib.interop;

public abstract class Callback {
	public abstract void run();
}
