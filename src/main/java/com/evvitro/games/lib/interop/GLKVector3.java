/*
 * A three-float vector; GLKit's projection returns results as this type.
 */
package com.evvitro.games.lib.interop;

public class GLKVector3 {
	public float x;
	public float y;
	public float z;

	public GLKVector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
