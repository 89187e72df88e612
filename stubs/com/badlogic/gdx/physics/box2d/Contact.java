// Stand-in for Contact of the extended gdx-box2d build (no registry serves it). It shadows the
// stock gdx-box2d 1.11.0 class (the project's classes come first on the class path) and keeps
// the stock members that the project and gdx's World call, on the stock natives; getManifold and
// setPerfectlyElastic are the extension's, getManifold's native in stubs/native/box2d_ext.cpp.
package com.badlogic.gdx.physics.box2d;

import com.badlogic.gdx.math.Vector2;

public class Contact {
	static {
		Distance.loadNatives();
	}

	/** The native b2Contact; World re-points one Contact object at each contact it reports. */
	protected long addr;
	protected World world;
	protected final WorldManifold worldManifold = new WorldManifold();
	/** Re-pointed by getManifold at the current contact's manifold. */
	protected final Manifold manifold = new Manifold(0);

	private final float[] tmp = new float[8];

	protected Contact(World world, long addr) {
		this.addr = addr;
		this.world = world;
	}

	/** The normal and the contact points in world coordinates, in an object reused per contact. */
	public WorldManifold getWorldManifold() {
		int numContactPoints = jniGetWorldManifold(addr, tmp);

		worldManifold.numContactPoints = numContactPoints;
		worldManifold.normal.set(tmp[0], tmp[1]);
		for (int i = 0; i < numContactPoints; i++) {
			Vector2 point = worldManifold.points[i];
			point.x = tmp[2 + i * 2];
			point.y = tmp[2 + i * 2 + 1];
		}
		worldManifold.separations[0] = tmp[6];
		worldManifold.separations[1] = tmp[7];

		return worldManifold;
	}

	private native int jniGetWorldManifold(long addr, float[] tmp);

	/** Turns the contact off for the current step only; meant for preSolve. */
	public void setEnabled(boolean flag) {
		jniSetEnabled(addr, flag);
	}

	private native void jniSetEnabled(long addr, boolean flag);

	public Fixture getFixtureA() {
		return world.fixtures.get(jniGetFixtureA(addr));
	}

	private native long jniGetFixtureA(long addr);

	public Fixture getFixtureB() {
		return world.fixtures.get(jniGetFixtureB(addr));
	}

	private native long jniGetFixtureB(long addr);

	/** Overrides the mixed friction of the two fixtures for this contact until it ends. */
	public void setFriction(float friction) {
		jniSetFriction(addr, friction);
	}

	private native void jniSetFriction(long addr, float friction);

	/** Goes back to the fixtures' mixed friction. */
	public void resetFriction() {
		jniResetFriction(addr);
	}

	private native void jniResetFriction(long addr);

	/** Overrides the mixed restitution of the two fixtures for this contact until it ends. */
	public void setRestitution(float restitution) {
		jniSetRestitution(addr, restitution);
	}

	private native void jniSetRestitution(long addr, float restitution);

	/** Goes back to the fixtures' mixed restitution. */
	public void ResetRestitution() {
		jniResetRestitution(addr);
	}

	private native void jniResetRestitution(long addr);

	/**
	 * The contact's current manifold, the one the solver uses in this step, so changes made to it
	 * in preSolve (Manifold.setLocalNormal) shape the bounce. The object is reused per contact.
	 */
	public Manifold getManifold() {
		manifold.addr = jniGetManifold(addr);
		return manifold;
	}

	private native long jniGetManifold(long addr);

	/**
	 * A perfectly elastic contact bounces back with the whole approach speed and takes none of the
	 * tangential speed: restitution 1, friction 0. It bounces however slowly it approaches, which
	 * Box2D only does with no restitution velocity threshold; gdx's native build keeps that
	 * threshold for all worlds at once, so it is cleared for all. Contacts with no restitution
	 * are not touched by that. false goes back to the fixtures' mixed values.
	 */
	public void setPerfectlyElastic(boolean perfectlyElastic) {
		if (perfectlyElastic) {
			setRestitution(1.0f);
			setFriction(0.0f);
			World.setVelocityThreshold(0.0f);
		} else {
			ResetRestitution();
			resetFriction();
		}
	}
}
