/*
 * A one-hit-point brick that tells each attached link it was hit, through brickWasHit, before the
 * base class applies damage to it.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.lib.scene.SceneObjectLink;

public class ChainBrick extends Simple1HPBrick {
    @Override public boolean applyDamage(int damage, Core.DamageSource damageSource, Core.DamageType damageType, Vector2 impulse) {
        // Links are notified only for a damaging hit on the last hit point, and before super runs,
        // so they see the brick before its state changes.
        if (hitPoints == 1 && damage > 0) {
            for (SceneObjectLink link : objectLinks) {
                // Every link attached to a chain brick must be a BrickLink, or this cast throws
                // ClassCastException.
                BrickLink brickLink = (BrickLink)link;
                brickLink.brickWasHit();
            }
        }
        return super.applyDamage(damage, damageSource, damageType, impulse);
    }
}
