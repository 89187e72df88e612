/*
 * An integer rectangle that can be read from NSData as four consecutive ints.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

/**
 * Integer rect; stored as four ints in constructor order.
 */
public class FixedRect {
	public int x;
	public int y;
	public int width;
	public int height;

	public FixedRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public static FixedRect fromData(NSData data, IntRef index) {
		// Arguments are evaluated left to right and each getInt advances index, so the ints fill
		// x, y, width and height in that order.
		return new FixedRect(data.getInt(index), data.getInt(index), data.getInt(index), data.getInt(index));
	}
}
