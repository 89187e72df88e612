package com.evvitro.games.lib.particles;

/**
 * Receiver of ParticleSystem's notices. A subclass may declare either of
 * particlesCreated(int, EmitterInst) and particlesDestroyed(int, EmitterInst); ParticleSystem
 * looks them up by name and calls only those that exist.
 */
public class ParticleSystemDelegate {
}
