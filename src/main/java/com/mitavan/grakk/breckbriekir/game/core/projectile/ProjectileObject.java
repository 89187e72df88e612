/*
 * Game object that can be told to end early through remove().
 */
package com.mitavan.grakk.breckbriekir.game.core.projectile;

import com.mitavan.grakk.breckbriekir.game.core.GameObject;

public interface ProjectileObject extends GameObject
{
    public void remove();
};
