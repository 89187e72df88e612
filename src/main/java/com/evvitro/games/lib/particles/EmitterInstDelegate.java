/*
 * Callback EmitterInst invokes after advancing its emission timers each step.
 */
package com.evvitro.games.lib.particles;

public abstract class EmitterInstDelegate {
    public EmitterInstDelegate() {
    }

    public abstract void updateEmitterInst(EmitterInst emitterInst);
}
