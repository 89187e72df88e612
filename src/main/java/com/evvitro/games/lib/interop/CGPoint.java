/*
 * A mutable 2D float point with C-style factories, a copy and in-place setters. setLocal returns
 * this for chaining, equals compares both coordinates exactly, and toString prints {x, y}.
 */
package com.evvitro.games.lib.interop;

public class CGPoint {
	public static final CGPoint CGPointZero = new CGPoint(0, 0);

	public float x;
	public float y;
	/**
	 * Scratch array refilled by asArray; every call returns the same instance.
	 */
	private final float[] val = new float[2];

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The double arguments are narrowed to float.
	 */
	public static CGPoint CGPointMake(double x, double y) {
		return new CGPoint((float)x, (float)y);
	}

	public CGPoint copy() {
		return new CGPoint(x, y);
	}

	public void set(CGPoint p) {
		x = p.x;
		y = p.y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public CGPoint setLocal(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public float[] asArray() {
		val[0] = x;
		val[1] = y;
		return val;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CGPoint)) return false;
		CGPoint p = (CGPoint)o;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		return "{" + x + ", " + y + "}";
	}
}
