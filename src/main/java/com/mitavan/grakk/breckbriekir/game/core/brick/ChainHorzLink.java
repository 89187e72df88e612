/*
 * Describes a chain link segment along x: unit segment vector (1, 0) and segment size 90 by 6,
 * each a pooled point.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class ChainHorzLink extends BrickLink {
    @Override
    public FloatPoint getSegmentVector() {
        return Util.FloatPointMakePool(1,0);
    }

    @Override
    public FloatPoint getSegmentSize() {
        return Util.FloatPointMakePool(90,6);
    }
}
