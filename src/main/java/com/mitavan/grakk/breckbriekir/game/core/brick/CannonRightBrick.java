/*
 * Writes the direction (1, 0), a unit step toward positive x, into the caller's point and returns
 * the result of that set call.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;

public class CannonRightBrick extends CannonBrick {
    @Override public FloatPoint getDirection(FloatPoint dst) {
        return dst.set(1,0);
    }
}
