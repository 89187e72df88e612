/*
 * Moves a particle emitter round a circle of fixed radius, setting its angle and position on each
 * update from the emitter's iteration count.
 */
package com.mitavan.grakk.breckbriekir.game.core.ui;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.EmitterInstDelegate;

public class CircleActivityIndicatorEmitterUpdater extends EmitterInstDelegate
{
float radius;
float speed;

public CircleActivityIndicatorEmitterUpdater initWithRadius(float aRadius, float aSpeed)
	{
	radius = aRadius;
	speed = aSpeed;
	return this;
	}
	
	@Override
	public void updateEmitterInst(EmitterInst emitterInst)
	{
	// speed is the period in iterations and its sign sets the direction: speed -4 at iteration 6
	// gives 6/4 = 1.5, mod 1 = 0.5, so a half turn run backwards.
	float turn = M.fmodf(emitterInst.iteration / M.fabsf(speed), 1.0f);
	emitterInst.setAngle(M.signf(speed) * turn * M.PI2);
	// Subtracting a quarter turn puts angle 0 at (0, -radius).
	emitterInst.setPosition(radius * M.cosf(emitterInst.angle - M.PI05), radius * M.sinf(emitterInst.angle - M.PI05));
	}
}
