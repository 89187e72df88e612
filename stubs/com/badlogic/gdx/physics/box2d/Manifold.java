// Stand-in for Manifold of the extended gdx-box2d build (no registry serves it). It shadows the
// stock gdx-box2d 1.11.0 class (the project's classes come first on the class path) with the
// members that gdx's World and the project use; setLocalNormal is the extension's, its native in
// stubs/native/box2d_ext.cpp.
package com.badlogic.gdx.physics.box2d;

import com.badlogic.gdx.math.Vector2;

public class Manifold {
	long addr;

	protected Manifold(long addr) {
		this.addr = addr;
	}

	/**
	 * Replaces the normal, in the frame of fixture A's body. For FaceA and FaceB manifolds the
	 * solver takes the contact normal from it, so a ball then bounces off along this direction;
	 * Circle manifolds take theirs from the two centres instead.
	 */
	public void setLocalNormal(Vector2 normal) {
		jniSetLocalNormal(addr, normal.x, normal.y);
	}

	private native void jniSetLocalNormal(long addr, float x, float y);
}
