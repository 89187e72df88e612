/*
 * EmitterInst holds the runtime state of one running copy of an Emitter. initFromEmitter copies
 * rates, layer, tint and vectors from the emitter, and then emitAndIterateByDelta is called each
 * step to use up lifetime and return how many particles to spawn. The owning ParticleSystem
 * stores, counts, pregenerates and draws the particles; this class forwards those calls to it.
 * setActive keeps the system's activeEmitters list in step with the active flag. initFromEmitter
 * must run before the setters, since they read emitter and particleSystem.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class EmitterInst {
    public EmitterInstDelegate             delegate;
    public Emitter                         emitter;
    public ParticleSystem                  particleSystem;
    public FrameGroup                      particleFrameGroup;
    public FloatRect                       viewRect;
    public PositionedObject                sourceObject;
    public int                             newParticlesCount;
    public float                           emissionIntensity;
    /**
     * x is the interval in seconds between emissions (time divided by x gives the emission count);
     * y is the random jitter fraction applied to each interval.
     */
    public FloatPoint                      emissionRate;
    public float                           particleMultiplier;
    public PositionedObject                targetObject;
    public float                           intensity;
    public float                           particleScale;
    public FloatPoint                      emissionAreaScale;
    public FloatPoint                      emissionVelocityScale;
    public FloatPoint                      emissionVector;
    public FloatPoint                      particleForceVector;
    public float                           angle;
    public float                           rotation;
    public float                           cosAngle;
    public float                           sinAngle;
    public FloatColor                      particleTint;
    public float                           fade;
    public float                           alpha;
    public int                             particleLayer;
    public float                           iteration;
    public float                           elapsedTime;
    /**
     * A positive value counts down, zero means the instance never expires, and -1 marks an expired
     * instance.
     */
    public float                           remainingTime;
    public float                           timeSinceLastEmission;
    /**
     * Interval that must pass before the next emission in the jittered mode; it starts at 0, so
     * the first step with y>0 emits at once.
     */
    public float                           emissionTimeLeft;
    public boolean                         active;
    /**
     * Includes emitter.emissionAreaOffset, and is relative to sourceObject when one is set (see
     * position()).
     */
    private FloatPoint                     position;
    public FloatPoint                      velocity;
    public boolean                         relativeParticlePosition;
    public EmitterInst() {
        viewRect                  = new FloatRect();
        emissionRate              = new FloatPoint();
        particleTint              = new FloatColor();
        position                  = new FloatPoint();
        velocity                  = new FloatPoint();
        emissionAreaScale         = new FloatPoint(); 
        emissionVelocityScale     = new FloatPoint(); 
        emissionVector            = new FloatPoint(); 
        particleForceVector       = new FloatPoint();
    }

    public EmitterInst initFromEmitter(Emitter anEmitter, int particleLayerOffset, FloatPoint aPosition, boolean aRelativeParticlePosition, FloatRect aViewRect, ParticleSystem aSystem) {
        if (anEmitter==null) {
            return null;
        }
        particleSystem    = aSystem;
        emitter           = anEmitter;
        // With relative particle positions, the view rect is shifted into emitter-local
        // coordinates by subtracting the emitter position.
        viewRect          = aRelativeParticlePosition ? Util.FloatRectOffset(aViewRect, -aPosition.x, -aPosition.y) : aViewRect;
        // The base interval is scaled by a factor interpolated between emissionRateMPM and 1 using
        // the system-wide multiplier; setEmissionIntensity repeats this formula.
        emissionRate.x    = emitter.emissionRate.x * M.lerp(emitter.emissionRateMPM, 1.0f, particleSystem.globalEmissionRateMultiplier);
        emissionRate.y    = emitter.emissionRate.y;
        particleMultiplier = emitter.particleMultiplier * M.lerp(emitter.particleMultiplierMPM, 1.0f, particleSystem.globalEmissionRateMultiplier);
        particleLayer     = anEmitter.particleLayer+particleLayerOffset;
        particleFrameGroup = anEmitter.particleFrameGroup;
        // This is the emitter's own tint object, not a copy, so changing it also changes the
        // emitter.
        particleTint      = anEmitter.particleTint;
        position.set(aPosition);
        position.x += emitter.emissionAreaOffset.x;
        position.y += emitter.emissionAreaOffset.y;
        // This also rebuilds particleForceVector from the emitter, which at angle 0 equals the
        // emitter's vector unchanged.
        setAngle( 0 );
        // Imploding particles always use absolute positions, even when relative positioning is
        // requested.
        relativeParticlePosition = (aRelativeParticlePosition && (emitter.particleMovementType!=Particles.ParticleMovementType.pmImploding));
        emissionAreaScale = Util.FloatPointMakeNew(1.0f, 1.0f);
        emissionVelocityScale = Util.FloatPointMakeNew(1.0f, 1.0f);
        particleScale     = 1.0f;
        emissionVector.set(anEmitter.emissionVector);
        particleForceVector.set(anEmitter.particleForceVector);
        intensity         = 1.0f;
        emissionIntensity = 1.0f;
        fade              = 1.0f;
        alpha             = 1.0f;
        iteration         = 0.0f;
        elapsedTime       = 0.0f;
        remainingTime     = emitter.emitterLifeTime;
        timeSinceLastEmission = 0.0f;
        emissionTimeLeft  = 0.0f;
        // The active flag is cleared directly, without touching activeEmitters; update() then
        // gives the starting fade, which is 0 when a fade-in time is set.
        active            = false;
        update();
        return this;
    }


    /**
     * A single scratch point shared by all instances, so position() does not allocate on each
     * call.
     */
    static FloatPoint position_tmp1FP = new FloatPoint();
    public FloatPoint position(FloatPoint dst) {
        dst.set(position);
        if (sourceObject!=null) {
            FloatPoint tmp = sourceObject.position(position_tmp1FP);
            dst.x += tmp.x;
            dst.y += tmp.y;
        }
        return dst;
    }

    public void setPosition(float x, float y) {
        // When a sourceObject is attached, the stored position is an offset from it and this call
        // is ignored.
        if (sourceObject==null) {
            position.set(x, y);
            position.x+=emitter.emissionAreaOffset.x;
            position.y+=emitter.emissionAreaOffset.y;
        }
    }
    public void setPosition(FloatPoint fp) {
        setPosition(fp.x, fp.y);
    }

    public void setAngle(float anAngle) {
        angle = anAngle;
        cosAngle = M.cosf(angle);
        sinAngle = M.sinf(angle);
        particleForceVector.set(emitter.particleForceVector);;
        if (!emitter.particleForceAbsolute) {
            // The emitter's force is rotated by -angle unless it is absolute. For example, at
            // angle π/2 the force (1,0) becomes (0,-1).
            particleForceVector.set(cosAngle*particleForceVector.x + sinAngle*particleForceVector.y,
                                     -sinAngle*particleForceVector.x + cosAngle*particleForceVector.y);
            
        }
     }

    /**
     * Non-positive values are ignored. Owned particles get the ratio of the new value to the old,
     * so going from 1 to 2 applies a delta of 2.
     */
    public void setIntensity(float anIntensity) {
        if (anIntensity>0) {
            if (emitter.emitterOwnsParticles) {
                for (Particle p : particleSystem.particlesOfEmitterInst(this)) {
                    p.applyIntensityDelta(anIntensity/intensity);
                }
            }
            intensity = anIntensity;
        }
    }

    public void setEmissionIntensity(float anEmissionIntensity) {
        if (anEmissionIntensity>=0) {
            emissionIntensity = anEmissionIntensity;
            // Higher intensity shortens the interval: a base of 0.1 at intensity 2 gives 0.05.
            // Intensity 0 sets the interval to 0, which stops emission.
            emissionRate.x = (emissionIntensity!=0) ? emitter.emissionRate.x * M.lerp(emitter.emissionRateMPM, 1.0f, particleSystem.globalEmissionRateMultiplier)/emissionIntensity : 0;
        }
    }
    
    /**
     * Reactivating an instance with time left restarts its full lifetime. Deactivating an expired
     * instance (-1) removes it from the system.
     */
    public void setActive(boolean anActive) {
        if (active!=anActive) {
            if (active) {
                particleSystem.activeEmitters.removeObject(this);
            }
            active = anActive;
            if (active) {
                if (remainingTime>0) {
                    remainingTime = emitter.emitterLifeTime;
                }
                particleSystem.activeEmitters.addObject(this);
            } else {
                if (remainingTime==-1) {
                    particleSystem.removeEmitterInst(this);
                }
            }
        }
    }

    public void setEmissionVectorDirectionToTargetObject() {
        if (targetObject!=null) {
            FloatPoint pos = position(new FloatPoint());
            FloatPoint target = targetObject.position(new FloatPoint());
            // Points the emission vector along the normalized direction from this emitter toward
            // the target.
            emissionVector = Util.FloatPointMakeNormal(emissionVector, target.x-pos.x, target.y-pos.y);
        }
    }

    public void setEmissionTime(float emissionTime) {
        remainingTime = emissionTime;
        // elapsedTime is derived from the lifetime so that fade-in and fade-out follow the
        // shortened span.
        elapsedTime   = emitter.emitterLifeTime-remainingTime;;
    }

    public void setTotalParticlesToEmit(int particleCount) {
        // Covers count+0.1 intervals: 10 particles at 0.05 s each give 0.505 s, so the last
        // emission falls before expiry.
        remainingTime = (particleCount+0.1f)*emissionRate.x;
        elapsedTime   = emitter.emitterLifeTime-remainingTime;;
    }

    public int particleCount() {
        return particleSystem.particleCountForEmitterInst(this);
    }

    public void pregenerateParticles() {
        particleSystem.pregenerateParticlesForEmitterInst(this);
    }
    
    public void particlesPregeneratedWithTimeLeft(float timeLeft) {
        // Leftover time from pregeneration carries over, and the next jittered interval resets to
        // the base rate.
        timeSinceLastEmission = timeLeft;
        emissionTimeLeft      = emissionRate.x;
    }
    
    public void update() {
        if (remainingTime>=0) {
            // Fade ramps over the fade-in, then down over the fade-out; for example, a fade-in of
            // 0.5 with 0.25 elapsed gives 0.5. Expired instances keep their last fade.
            fade = (elapsedTime<emitter.emitterFadeInTime) ? elapsedTime/emitter.emitterFadeInTime : (remainingTime<emitter.emitterFadeOutTime) ? remainingTime/emitter.emitterFadeOutTime : 1.0f;
        }
    }
    
    /**
     * Advances timers by delta and returns the number of particles to spawn this step. A zero
     * interval, zero multiplier or looping-in-view emitter returns 0 without advancing time.
     */
    public int emitAndIterateByDelta(float delta) {
        float addedTimeSinceLastEmission;
        float emitTime;

        if (remainingTime>=0) {
            if (emissionRate.x!=0 && particleMultiplier!=0 && !emitter.particlesLoopingInView) {
                iteration += delta;

                if (remainingTime>0.0) {
                    if (remainingTime>delta) {
                        timeSinceLastEmission += delta;
                        elapsedTime += delta;
                        remainingTime -= delta;
                    } else {
                        // The final step counts only the time that was left, then marks the
                        // instance expired with -1.
                        timeSinceLastEmission += remainingTime;
                        elapsedTime   = -1;
                        remainingTime = -1;
                    }

                } else {
                    // A remainingTime of 0 means unlimited, so time simply accumulates.
                    timeSinceLastEmission += delta;
                    elapsedTime += delta;
                }

                addedTimeSinceLastEmission = 0.0f;
                if (emissionRate.y>0) {
                    // Each pass uses up one interval and draws a new jittered one, counting one
                    // emission.
                    while (timeSinceLastEmission>=emissionTimeLeft) {
                        timeSinceLastEmission -= emissionTimeLeft;
                        emissionTimeLeft = emissionRate.x * (emissionRate.y*Util.randomSignedFloat()+1.0f);
                        addedTimeSinceLastEmission += 1.0f;
                    }

                } else {
                    // For example, 0.25 s accumulated at a 0.1 s interval gives 2.5 emissions; 0.2
                    // s is subtracted, leaving 0.05 s, and the fraction is truncated later.
                    addedTimeSinceLastEmission = timeSinceLastEmission/emissionRate.x;
                    timeSinceLastEmission -= M.truncf(addedTimeSinceLastEmission)*emissionRate.x;
                }

                if (remainingTime==-1) {
                    active = false;
                }

                update();
                if (delegate!=null) {
                    delegate.updateEmitterInst(this);
                }

                // For example, a multiplier of 1.5 with 3 emissions gives 4.5, truncated to 4.
                emitTime = M.truncf(particleMultiplier * addedTimeSinceLastEmission);
                return (int)emitTime;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix) {
        particleSystem.drawForEmitterInst(this, modelViewProjectionMatrix);
    }

    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix, FloatColor tint) {
        particleSystem.drawForEmitterInst(this, modelViewProjectionMatrix, tint);
    }
}
