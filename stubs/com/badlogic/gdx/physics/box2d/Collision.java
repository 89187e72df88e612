// Stand-in for Collision of the extended gdx-box2d build (no registry serves it). The overlap is
// decided by Debian's libbox2d (b2TestOverlap) through stubs/native/box2d_ext.cpp.
package com.badlogic.gdx.physics.box2d;

public class Collision {
	static {
		Distance.loadNatives();
	}

	/**
	 * True when child indexA of shapeA, placed by xfA, and child indexB of shapeB, placed by xfB,
	 * overlap, radii included.
	 */
	public static boolean testOverlap(Shape shapeA, int indexA, Shape shapeB, int indexB, Transform xfA, Transform xfB) {
		int countA = Distance.proxyVertices(shapeA, indexA, Distance.verticesA);
		int countB = Distance.proxyVertices(shapeB, indexB, Distance.verticesB);
		return jniTestOverlap(Distance.verticesA, countA, shapeA.getRadius(), xfA.vals,
				Distance.verticesB, countB, shapeB.getRadius(), xfB.vals);
	}

	private static native boolean jniTestOverlap(float[] verticesA, int countA, float radiusA, float[] transformA,
			float[] verticesB, int countB, float radiusB, float[] transformB);
}
