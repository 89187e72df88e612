// Stand-in for Manifold of the extended gdx-box2d build (no registry serves it). It shadows the
// stock gdx-box2d 1.11.0 class (the project's classes come first on the class path) and keeps
// all of its members on the stock natives; setLocalNormal is the extension's, its native in
// stubs/native/box2d_ext.cpp.
package com.badlogic.gdx.physics.box2d;

import com.badlogic.gdx.math.Vector2;

public class Manifold {
	long addr;
	final ManifoldPoint[] points = new ManifoldPoint[] {new ManifoldPoint(), new ManifoldPoint()};
	final Vector2 localNormal = new Vector2();
	final Vector2 localPoint = new Vector2();

	final int[] tmpInt = new int[2];
	final float[] tmpFloat = new float[4];

	protected Manifold(long addr) {
		this.addr = addr;
	}

	public ManifoldType getType() {
		int type = jniGetType(addr);
		if (type == 0) return ManifoldType.Circle;
		if (type == 1) return ManifoldType.FaceA;
		if (type == 2) return ManifoldType.FaceB;
		return ManifoldType.Circle;
	}

	private native int jniGetType(long addr);

	public int getPointCount() {
		return jniGetPointCount(addr);
	}

	private native int jniGetPointCount(long addr);

	public Vector2 getLocalNormal() {
		jniGetLocalNormal(addr, tmpFloat);
		localNormal.set(tmpFloat[0], tmpFloat[1]);
		return localNormal;
	}

	private native void jniGetLocalNormal(long addr, float[] values);

	/**
	 * Replaces the normal, in the frame of fixture A's body. For FaceA and FaceB manifolds the
	 * solver takes the contact normal from it, so a ball then bounces off along this direction;
	 * Circle manifolds take theirs from the two centres instead.
	 */
	public void setLocalNormal(Vector2 normal) {
		jniSetLocalNormal(addr, normal.x, normal.y);
	}

	private native void jniSetLocalNormal(long addr, float x, float y);

	public Vector2 getLocalPoint() {
		jniGetLocalPoint(addr, tmpFloat);
		localPoint.set(tmpFloat[0], tmpFloat[1]);
		return localPoint;
	}

	private native void jniGetLocalPoint(long addr, float[] values);

	public ManifoldPoint[] getPoints() {
		int count = jniGetPointCount(addr);

		for (int i = 0; i < count; i++) {
			int contactID = jniGetPoint(addr, tmpFloat, i);
			ManifoldPoint point = points[i];
			point.contactID = contactID;
			point.localPoint.set(tmpFloat[0], tmpFloat[1]);
			point.normalImpulse = tmpFloat[2];
			point.tangentImpulse = tmpFloat[3];
		}

		return points;
	}

	private native int jniGetPoint(long addr, float[] values, int idx);

	public class ManifoldPoint {
		public final Vector2 localPoint = new Vector2();
		public float normalImpulse;
		public float tangentImpulse;
		public int contactID = 0;

		public String toString() {
			return "id: " + contactID + ", " + localPoint + ", " + normalImpulse + ", " + tangentImpulse;
		}
	}

	public enum ManifoldType {
		Circle, FaceA, FaceB
	}
}
