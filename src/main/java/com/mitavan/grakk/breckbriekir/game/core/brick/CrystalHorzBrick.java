package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

/**
 * Points the crystal effect along x, with direction (1, 0) and a beam angle of 0, so the range box
 * is long in x.
 */
public class CrystalHorzBrick extends CrystalBrick {
    @Override public FloatPoint getDirection() {
        return Util.FloatPointMakePool(1,0);
    }
    @Override public float getAngle() {
        return 0;
    }
}
