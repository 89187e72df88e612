package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.FloatRef;

/**
 * Shapes a beam: given the position along it (0..1), scales the width it receives in place.
 */
public abstract class LightningVertexDataDelegate {
	public abstract void calculateRelativeWidth(FloatRef width, float position);
}
