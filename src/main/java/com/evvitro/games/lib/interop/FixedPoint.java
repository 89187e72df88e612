package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

/**
 * Integer point; stored as two ints, x then y.
 */
public class FixedPoint {
	public int x;
	public int y;

	public FixedPoint() {
	}

	public FixedPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static FixedPoint fromData(NSData data, IntRef index) {
		// x is read before y: Java evaluates arguments left to right, as saveToData writes them.
		return new FixedPoint(data.getInt(index), data.getInt(index));
	}

	public static FixedPoint FixedPointMake(NSData data, IntRef index) {
		return fromData(data, index);
	}

	public FixedPoint set(FixedPoint other) {
		x = other.x;
		y = other.y;
		return this;
	}

	public void saveToData(NSMutableData data) {
		data.appendInt(x);
		data.appendInt(y);
	}
}
