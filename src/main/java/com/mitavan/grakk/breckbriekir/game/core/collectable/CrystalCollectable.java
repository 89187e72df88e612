/*
 * A crystal pickup: it plays its own pickup sound and counts picked-up crystals on the level.
 */
package com.mitavan.grakk.breckbriekir.game.core.collectable;

import com.mitavan.grakk.breckbriekir.game.core.Core;

public class CrystalCollectable extends Collectable {

    public String getPickUpSound() {
        return "CrystalCollectable-Collect";
    }
    public boolean iterateByDelta(float delta) {
        // Counted before super runs, because super moves csPickedUp to csDestroying in the same
        // call, so each pickup counts once.
        if (state == Core.CollectableState.csPickedUp)
            ++levelInst().crystalsPickedUp;

        return super.iterateByDelta(delta);

    }
}
