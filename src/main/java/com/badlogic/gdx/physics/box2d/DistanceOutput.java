/*
 * Wraps a native distance-query result, held by its address, and reads its two points, distance
 * and iteration count through JNI; the no-argument constructor allocates the native object, which
 * dispose must free.
 */
package com.badlogic.gdx.physics.box2d;

import com.badlogic.gdx.math.Vector2;

public class DistanceOutput {	
	/**
	 * Scratch buffer shared by every instance; each point getter has native code fill it, then
	 * copies both floats into the caller's vector.
	 */
	private static float []verts = new float[2];
	
	/**Pointer to the native object*/
	protected long addr;

	public DistanceOutput() {
		addr = newDistanceOutput();
	}

	protected DistanceOutput(long addr) {
		this.addr = addr;
	}

	public void dispose() {
		jniDispose(addr);
	}

	private native long newDistanceOutput();

	private native void jniDispose(long addr);
	
	private native void jniGetPointA(long addr, float []vector);
	
	private native void jniGetPointB(long addr, float []vector);
	
	private native float jniGetDistance(long addr);
	
	private native int jniGetIterations(long addr);
	
	public void getPointA(Vector2 vertex) {
		jniGetPointA(addr, verts);
		vertex.x = verts[0];
		vertex.y = verts[1];
	}
	
	public void getPointB(Vector2 vertex) {
		jniGetPointB(addr, verts);
		vertex.x = verts[0];
		vertex.y = verts[1];
	}
	
	public float getDistance() {
		return jniGetDistance(addr);
	}
	
	public int getIterations() {
		return jniGetIterations(addr);
	}
}
