/*
 * A boolean flag object built on BooleanRef, false unless another default is given.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.BooleanRef;

public class dispatch_once_t extends BooleanRef {

	public dispatch_once_t() {
		this(false);
	}
	
	public dispatch_once_t(boolean defaultValue) {
		super(defaultValue);
	}
	

}
