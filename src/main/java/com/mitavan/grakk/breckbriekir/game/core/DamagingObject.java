/*
 * A game object that deals damage: it reports its damage source and type and handles collisions
 * with damagable objects, brick links and walls through Box2D world manifolds.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.mitavan.grakk.breckbriekir.game.core.brick.BrickLink;

public interface DamagingObject extends GameObject {
    Core.DamageSource damageSource();
    Core.DamageType damageType();
    int applyDamagableCollision(DamagableObject object, WorldManifold manifold);
    void applyBrickLinkCollision(BrickLink link, WorldManifold manifold);
    void applyWallCollisionAt(WorldManifold worldManifold);
}
