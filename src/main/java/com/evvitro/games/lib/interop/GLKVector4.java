/*
 * A four-float vector that GLKit multiplies by a column-major GLKMatrix4.
 */
package com.evvitro.games.lib.interop;

public class GLKVector4 {
	public float x;
	public float y;
	public float z;
	public float w;

	public GLKVector4(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
