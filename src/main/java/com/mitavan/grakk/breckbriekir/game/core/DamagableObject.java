/*
 * A game object that collides with damaging objects and takes damage with a given amount, source,
 * type and direction, each reported by a boolean.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.math.Vector2;

public interface DamagableObject extends GameObject {

    boolean collision(DamagingObject object);
    
    boolean applyDamage(int amount, Core.DamageSource source, Core.DamageType type, Vector2 direction);

}
