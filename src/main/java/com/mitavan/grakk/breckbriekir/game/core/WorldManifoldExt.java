/*
 * Box2D world manifold that copies another manifold's normal and both contact points into its own
 * vectors, so the copied values outlive later changes to the source.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.physics.box2d.WorldManifold;

public class WorldManifoldExt extends WorldManifold {
    public WorldManifoldExt(WorldManifold worldManifold) {
        set(worldManifold);
    }

    public WorldManifoldExt() {
    }

    public WorldManifoldExt set(WorldManifold worldManifold) {
        this.normal.set(worldManifold.getNormal());
        this.points[0].set(worldManifold.getPoints()[0]);
        this.points[1].set(worldManifold.getPoints()[1]);
        return this;
    }
}
