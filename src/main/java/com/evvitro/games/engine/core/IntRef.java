/*
 * Mutable int holder whose set and fromData helpers copy or wrap values; toString prints just the
 * number.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.interop.NSData;

public class IntRef {
	public int value;
	
	public IntRef() {
	};
	
	public IntRef(int value) {
		this.value = value;
	}
	
	@Override
	public String toString(){
		return value+"";
	}
	
	/**
	 * Wraps whatever data.getIntAtIndex returns for pos in a new IntRef.
	 */
	public static IntRef fromData(NSData data, IntRef pos) {
		return new IntRef(data.getIntAtIndex(pos));
	}
	
	public static IntRef fromData(NSData data, IntRef pos, IntRef limit) {
		return new IntRef(data.getIntAtIndex(pos, limit));
	}

	public IntRef set(IntRef r) {
		value = r.value;
		return this;
	}
}
