/*
 * A gold pickup: it plays its own sound and counts gold pickups on the level.
 */
package com.mitavan.grakk.breckbriekir.game.core.collectable;

import com.mitavan.grakk.breckbriekir.game.core.Core;

public class GoldCollectable extends Collectable {

    public String getPickUpSound() {
        return "GoldCollectable-Collect";
    }

    public boolean iterateByDelta(float delta) {
        // Checked before super, which leaves csPickedUp in the same call, so each pickup adds
        // exactly one.
        if (state == Core.CollectableState.csPickedUp)
            ++levelInst().goldPickedUp;

        return super.iterateByDelta(delta);

    }
}
