/*
 * Writes the direction (0, -1), a unit step toward negative y, into the caller's point and returns
 * the result of set.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;

public class CannonUpBrick extends CannonBrick {
    @Override public FloatPoint getDirection(FloatPoint dst) {
        return dst.set(0,-1);
    }
}
