/*
 * Holds one particle emitter's settings and fills them from binary data. The constructor gives
 * every point, the tint and each type field a default, so an emitter that is not loaded has no
 * null fields except particleFrameGroup. initFromData then overwrites the fields in a fixed order
 * through a shared offset and looks up the frame group in the given texture.
 * emissionSpreadMaxRadius is the one field computed instead of read.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.Texture;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;

/// Particle Emitter
public class Emitter {
	
    /// Whether the particles belong to this emitter
	public boolean emitterOwnsParticles;
	
    /// Emitter lifetime
	public float emitterLifeTime;               
	
	/// Fade in and fade out times for the emitter
	public float emitterFadeInTime, emitterFadeOutTime;	
	
    /// Whether the emitter generates its particles up front
	public boolean emitterPregeneratesParticles;
	
    /// Whether the particles loop inside the view
	public boolean particlesLoopingInView;

	/// Emission rate and its spread
    public FloatPoint emissionRate;

    public float emissionRateMPM;
    public float particleMultiplierMPM;

	/// Type of emission area
    public Particles.EmissionAreaType emissionAreaType;
    
    /// Size of the particle emission area
    public FloatPoint emissionAreaSize;
	
    /// Vector for the particle emission direction
	public FloatPoint emissionVector;
	public float emissionVectorSize;

    /// Emission area offset from emitter coordinates
    public FloatPoint emissionAreaOffset;
	
    /// Emission spread and the largest of its absolute components (at least 1)
    public FloatPoint emissionSpread;
    public float emissionSpreadMaxRadius;
	
    /// Frame group defining what particle frames to show
	public FrameGroup particleFrameGroup;
	
    /// Layer in which particles should be shown
    public int particleLayer;
	
    /// Particle color tint
    public FloatColor particleTint;
    
	/// Multiplying constant
    public int particleMultiplier;
	
    /// Particle lifetime range
    public FloatPoint particleLifeTime;

	/// Particle in and out transition types
    public Particles.ParticleTransitionType particleInTransitionType;
    public Particles.ParticleTransitionType particleOutTransitionType;

	/// Particle in transition time
	public float particleInTime;
	
	/// Particle out transition time
	public float particleOutTime;

	/// Particle movement
	public Particles.ParticleMovementType particleMovementType;

	/// Bubble swing offset and speed
    public FloatPoint particleBubbleSwingOffset;
    public FloatPoint particleBubbleSwingSpeed;
    
    /// Particle force towards the vector
	public float particleForceVectorSize, particleMovementSpeedMax;
	public boolean particleForceAbsolute;
	
	
	/**
	 * The minimum scale and its spread are read as a pair near the end of the record.
	 */
	public float particleScaleMin, particleScaleSpread;
    
	/// Particle rotation variables
	public Particles.ParticleRotationType particleRotationType;

    /// Particle rotation speed minimum and spread
    public float particleRotationSpeedMin, particleRotationSpeedSpread;

	
	/**
	 * Declared apart from particleForceVectorSize, but read just before it.
	 */
	public FloatPoint particleForceVector;
	
	

	public Emitter() {
		emissionRate = new FloatPoint();
		// Item 0 serves as the default for each type field until data replaces it.
		emissionAreaType = Particles.EmissionAreaType.getItem(0);
		emissionAreaSize = new FloatPoint();
		emissionAreaOffset = new FloatPoint();
		emissionVector = new FloatPoint();
		emissionSpread = new FloatPoint();
		particleTint = new FloatColor();
		particleLifeTime = new FloatPoint();
		particleInTransitionType = Particles.ParticleTransitionType.getItem(0);
		particleOutTransitionType = Particles.ParticleTransitionType.getItem(0);
		particleMovementType = Particles.ParticleMovementType.getItem(0);
		particleBubbleSwingOffset = new FloatPoint();
		particleBubbleSwingSpeed = new FloatPoint();
		particleRotationType = Particles.ParticleRotationType.getItem(0);
		particleForceVector = new FloatPoint();
	}

	/**
	 * Every read passes the same offset, so the order of these lines is the layout of the data:
	 * moving, adding or dropping one shifts every later field. Each getBytes call is given the
	 * current value and its sizeof, and the result replaces the field.
	 */
	public Emitter initFromData(NSData data, IntRef offset, Texture texture) {
		// Three booleans lead the record, ahead of the emitter's times.
		emitterOwnsParticles = data.getBytes(emitterOwnsParticles, offset, F.sizeof(emitterOwnsParticles));
		emitterPregeneratesParticles = data.getBytes(emitterPregeneratesParticles, offset, F.sizeof(emitterPregeneratesParticles));
		particlesLoopingInView = data.getBytes(particlesLoopingInView, offset, F.sizeof(particlesLoopingInView));		
		emitterLifeTime = data.getBytes(emitterLifeTime, offset, F.sizeof(emitterLifeTime));
		emitterFadeInTime = data.getBytes(emitterFadeInTime, offset, F.sizeof(emitterFadeInTime));
		emitterFadeOutTime = data.getBytes(emitterFadeOutTime, offset, F.sizeof(emitterFadeOutTime));
		emissionRate = data.getBytes(emissionRate, offset, F.sizeof(emissionRate));
		emissionRateMPM = data.getBytes(emissionRateMPM, offset, F.sizeof(emissionRateMPM));
		particleMultiplierMPM = data.getBytes(particleMultiplierMPM, offset, F.sizeof(particleMultiplierMPM));
		
		// Type values are read with their own getFromData instead of getBytes, but still through
		// the shared offset.
		emissionAreaType = Particles.EmissionAreaType.getFromData(data, offset);
		emissionAreaSize = data.getBytes(emissionAreaSize, offset, F.sizeof(emissionAreaSize));
		emissionAreaOffset = data.getBytes(emissionAreaOffset, offset, F.sizeof(emissionAreaOffset));
		emissionVector = data.getBytes(emissionVector, offset, F.sizeof(emissionVector));
		emissionVectorSize = data.getBytes(emissionVectorSize, offset, F.sizeof(emissionVectorSize));
		emissionSpread = data.getBytes(emissionSpread, offset, F.sizeof(emissionSpread));
		// Spread (-3, 2) gives max(3, 2) = 3, then max(3, 1) = 3; spread (0.2, 0.5) gives 0.5,
		// raised to 1.
		emissionSpreadMaxRadius = M.MAX(M.MAX(M.fabsf(emissionSpread.x), M.fabsf(emissionSpread.y)),1.0f);
		
		particleLayer = data.getBytes(particleLayer, offset, F.sizeof(particleLayer));
		// The frame group comes from this texture's list, so texture must be non-null and the
		// emitter depends on that texture's frame groups.
		particleFrameGroup = texture.frameGroups.objectAtIndexFromData(data, offset);
		particleTint = data.getBytes(particleTint, offset, F.sizeof(particleTint));		
		particleMultiplier = data.getBytes(particleMultiplier, offset, F.sizeof(particleMultiplier));		
		particleLifeTime = data.getBytes(particleLifeTime, offset, F.sizeof(particleLifeTime));		
		particleInTime = data.getBytes(particleInTime, offset, F.sizeof(particleInTime));
		// In the data each transition time comes before its type, and the in pair comes before the
		// out pair.
		particleInTransitionType = Particles.ParticleTransitionType.getFromData(data, offset);
		particleOutTime = data.getBytes(particleOutTime, offset, F.sizeof(particleOutTime));
		particleOutTransitionType = Particles.ParticleTransitionType.getFromData(data, offset);
		particleMovementType = Particles.ParticleMovementType.getFromData(data, offset);
		particleBubbleSwingOffset = data.getBytes(particleBubbleSwingOffset, offset, F.sizeof(particleBubbleSwingOffset));
		particleBubbleSwingSpeed = data.getBytes(particleBubbleSwingSpeed, offset, F.sizeof(particleBubbleSwingSpeed));
		particleForceVector = data.getBytes(particleForceVector, offset, F.sizeof(particleForceVector));		
		particleForceVectorSize = data.getBytes(particleForceVectorSize, offset, F.sizeof(particleForceVectorSize));
		particleForceAbsolute = data.getBytes(particleForceAbsolute, offset, F.sizeof(particleForceAbsolute));
		particleMovementSpeedMax = data.getBytes(particleMovementSpeedMax, offset, F.sizeof(particleMovementSpeedMax));
		particleScaleMin = data.getBytes(particleScaleMin, offset, F.sizeof(particleScaleMin));
		particleScaleSpread = data.getBytes(particleScaleSpread, offset, F.sizeof(particleScaleSpread));
		particleRotationType = Particles.ParticleRotationType.getFromData(data, offset);
		particleRotationSpeedMin = data.getBytes(particleRotationSpeedMin, offset, F.sizeof(particleRotationSpeedMin));
		particleRotationSpeedSpread = data.getBytes(particleRotationSpeedSpread, offset, F.sizeof(particleRotationSpeedSpread));
		
		return this;
	}
}
