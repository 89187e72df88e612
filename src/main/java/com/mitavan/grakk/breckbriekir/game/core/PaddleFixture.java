/*
 * Side value carried by a paddle's fixtures, which paddles recognize by this type.
 */
package com.mitavan.grakk.breckbriekir.game.core;

public class PaddleFixture  {
    int side;

    public PaddleFixture initWithSide(final int aSide) {
        side = aSide;
        return this;
    }

}
