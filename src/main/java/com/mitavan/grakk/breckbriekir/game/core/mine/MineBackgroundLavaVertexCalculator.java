/*
 * Overrides the lightning width callback to multiply each width in place by its relative length,
 * so a relative length of zero gives zero width.
 */
package com.mitavan.grakk.breckbriekir.game.core.mine;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.lib.vertexanim.LightningVertexDataDelegate;

public class MineBackgroundLavaVertexCalculator extends LightningVertexDataDelegate
{
    @Override
    public void calculateRelativeWidth(FloatRef relativeWidth, float relativeLength)
    {
        relativeWidth.value *= relativeLength;
    }

}
