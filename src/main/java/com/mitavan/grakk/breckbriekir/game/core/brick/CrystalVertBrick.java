package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

/**
 * Points the crystal effect along y: direction (0, 1) makes the range box long in y, and the beams
 * are drawn at angle M.PI05.
 */
public class CrystalVertBrick extends CrystalBrick {
    @Override public FloatPoint getDirection() {
        return Util.FloatPointMakePool(0,1);
    }
    @Override public float getAngle() {
        return M.PI05;
    }
}
