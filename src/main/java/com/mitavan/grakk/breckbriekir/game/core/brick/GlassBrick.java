/*
 * A one-hit-point brick that any damaging object breaks in one contact, whatever that object's own
 * damage is, and that plays "GlassBrick-Destroy" when it breaks.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.evvitro.games.lib.interop.NSArray;

public class GlassBrick extends Simple1HPBrick {

    @Override
    public NSArray getBreakSounds() {
        return NSArray.fromArray(new String[] {
                "GlassBrick-Destroy" });
    }

    @Override
    public boolean collision(DamagingObject damager) {
        // Core.infiniteDamage replaces the damager's own amount, so this brick is destroyed by any
        // contact, with a zero impulse vector.
        applyDamage(Core.infiniteDamage, damager.damageSource(),
                damager.damageType(), Vector2.Zero);
        return false;
    }
}
