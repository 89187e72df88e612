/*
 * Describes a chain link segment along y: unit segment vector (0, 1) and the same 90 by 6 segment
 * size as the horizontal link, each a pooled point.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class ChainVertLink extends BrickLink {
    @Override
    public FloatPoint getSegmentVector() {
        return Util.FloatPointMakePool(0,1);
    }

    @Override
    public FloatPoint getSegmentSize() {
        return Util.FloatPointMakePool(90,6);
    }
}
