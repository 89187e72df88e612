/*
 * A mutable float width and height pair with a C-style factory and an in-place setter; the
 * no-argument constructor leaves both at 0.
 */
package com.evvitro.games.lib.interop;

public class CGSize {
	public float width;
	public float height;

	public CGSize() {
	}

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public static CGSize CGSizeMake(float width, float height) {
		return new CGSize(width, height);
	}

	public void set(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
