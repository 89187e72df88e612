/*
 * A cannon brick whose getDirection returns (0, 1), so its shots spawn and move along positive y.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.evvitro.games.lib.util.FloatPoint;

public class CannonDownBrick extends CannonBrick {

    public CannonDownBrick() {
        super();
    }

    @Override
    public FloatPoint getDirection(FloatPoint dst) {
        return dst.set(0.0f, 1.0f);
    }

}
