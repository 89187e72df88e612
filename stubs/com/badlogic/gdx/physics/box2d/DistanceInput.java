// Stand-in for DistanceInput of the extended gdx-box2d build (no registry serves it): the two
// shape proxies and transforms that Distance.distance measures between.
package com.badlogic.gdx.physics.box2d;

public class DistanceInput {
	// DistanceOutput's natives are the extension's too, and LevelInst makes its input first.
	static {
		Distance.loadNatives();
	}

	public Shape proxyShapeA;
	public Shape proxyShapeB;
	/** Child of each shape; only chain shapes have more than one. */
	public int proxyIndexA;
	public int proxyIndexB;
	public Transform transformA;
	public Transform transformB;
	/** With radii the distance is between the rounded surfaces, without between the cores. */
	public boolean useRadii;
}
