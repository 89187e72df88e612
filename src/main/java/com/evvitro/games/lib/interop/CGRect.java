package com.evvitro.games.lib.interop;

public class CGRect {
	public CGPoint origin;
	public CGSize size;
	/**
	 * Scratch array refilled by asArray; every call returns the same instance.
	 */
	private final float[] val = new float[4];

	public CGRect() {
		origin = new CGPoint();
		size = new CGSize();
	}

	public CGRect(float x, float y, float width, float height) {
		origin = new CGPoint(x, y);
		size = new CGSize(width, height);
	}

	public static CGRect CGRectMake(float x, float y, float width, float height) {
		return new CGRect(x, y, width, height);
	}

	public static CGRect CGRectOffset(CGRect rect, float dx, float dy) {
		return new CGRect(rect.origin.x + dx, rect.origin.y + dy, rect.size.width, rect.size.height);
	}

	/**
	 * The left and bottom edges are inside, the right and top edges outside; a negative size
	 * counts from the other corner.
	 */
	public static boolean CGRectContainsPoint(CGRect rect, CGPoint point) {
		float minX = Math.min(rect.origin.x, rect.origin.x + rect.size.width);
		float minY = Math.min(rect.origin.y, rect.origin.y + rect.size.height);
		return point.x >= minX && point.x < minX + Math.abs(rect.size.width)
				&& point.y >= minY && point.y < minY + Math.abs(rect.size.height);
	}

	public CGRect copy() {
		return new CGRect(origin.x, origin.y, size.width, size.height);
	}

	public float[] asArray() {
		val[0] = origin.x;
		val[1] = origin.y;
		val[2] = size.width;
		val[3] = size.height;
		return val;
	}

	@Override
	public String toString() {
		return "{" + origin + ", {" + size.width + ", " + size.height + "}}";
	}
}
