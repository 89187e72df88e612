/*
 * Defines the contract for saveable level objects: a save type, a physics body and position, a
 * per-step update, two draw passes and destruction.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.lib.interop.GLKMatrix4;

public interface GameObject extends SavableObject {
    Core.SaveType saveType();
    Body getBody();
    Vector2 worldPosition(Vector2 ret);
    boolean isActive();
    boolean isReactive();
    boolean iterateByDelta(float delta);
    void drawWithMatrix(GLKMatrix4 matrix);
    void drawEffectWithMatrix(GLKMatrix4 matrix);
    void destroy();
}
