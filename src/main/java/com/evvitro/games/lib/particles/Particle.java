/*
 * Creates, moves and draws one sprite particle that belongs to an emitter instance.
 * initForEmitterInst picks a spawn point inside the emitter's emission area and sets velocity,
 * force strength, scale and rotation. It can move the particle ahead by the start time, then calls
 * update. Each frame, iterateByDelta advances the particle's time, applies force, the speed cap,
 * rotation, bubble swing and the target-passed check, then calls update. update either wraps
 * looping particles into the view or computes the fade-in and fade-out scale and alpha;
 * drawWithMatrix combines the caller's matrix with getTransformation and binds the tinted alpha.
 */
package com.evvitro.games.lib.particles;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class Particle {
    public Emitter emitter;
    public float lifeTime;
    /**
     * Fraction of the lifetime already used, since iterateByDelta adds delta divided by lifeTime;
     * for non-looping particles it is clamped to 1.0, which marks the particle as finished.
     */
    public float time;
    /**
     * Alpha factor from the in/out transition, set by update and multiplied into the draw alpha.
     */
    public float fade;
    public SimpleTransformation location = new SimpleTransformation();
    public FloatColor tint = new FloatColor();
    public FrameGroupInst frameGroupInst;
    public FloatPoint velocityVector = new FloatPoint();
    public float rotationSpeed;
    /**
     * Full scale picked at spawn; update multiplies it by the transition factor to get the current
     * scale.
     */
    public float maxScale;
    
    public int layer;
    /**
     * Random phase added to time in the bubble swing, so particles with the same swing speed move
     * out of step.
     */
    public float randomValue;
    
    /**
     * Strength of the force added to velocity each step, per second of delta.
     */
    public float forceVectorSize;
    public EmitterInst emitterInst;
    public PositionedObject targetObject;
    
    /**
     * Bubble offset applied in the previous step, kept so it can be subtracted before the new one
     * is added.
     */
    public FloatPoint bubbleOffset = new FloatPoint();
    public float bubbleSwingSpeed;
    public float bubbleSwingOffset;

    /**
     * Gives the particle a new FrameGroupInst with no frame group; initForEmitterInst calls it
     * first and then assigns the real frame group.
     */
    public Particle init() {
        frameGroupInst = new FrameGroupInst(null);
        return this;
    }
    
    static GLKMatrix4 tmp1M4 = new GLKMatrix4();
    /**
     * Scratch points shared by every Particle, so any values read from them must be used before
     * another particle's call writes to the same object.
     */
    static FloatPoint initForEmitterInst_tmp1FP = new FloatPoint();
    static FloatPoint initForEmitterInst_tmp2FP = new FloatPoint();
    static FloatPoint initForEmitterInst_tmp3FP = new FloatPoint();
    static FloatPoint initForEmitterInst_tmp4FP = new FloatPoint();
    static FloatPoint initForEmitterInst_tmp5FP = new FloatPoint();
    public Particle initForEmitterInst(EmitterInst anEmitterInst, float aTime) {
        init();
        emitterInst = anEmitterInst;
        emitter = emitterInst.emitter;
        
        
        targetObject = emitterInst.targetObject;
        
        frameGroupInst.setFrameGroup(emitterInst.particleFrameGroup, aTime);
        tint.set(emitterInst.particleTint);
        
        // Lifetime is drawn between particleLifeTime.x and .y, for example x=1 and y=3 give a
        // value in that two-second span.
        lifeTime = emitter.particleLifeTime.x + Util.randomFloat() * (emitter.particleLifeTime.y - emitter.particleLifeTime.x);
        
        time = aTime + (emitter.particlesLoopingInView ? 2 : 0);//looping particles start with a time above 1
        
        layer = emitterInst.particleLayer;

        FloatPoint emissionAreaSize = initForEmitterInst_tmp1FP.set(emitter.emissionAreaSize.x * emitterInst.emissionAreaScale.x, emitter.emissionAreaSize.y * emitterInst.emissionAreaScale.y);
        // The local variable scales the spread part of the velocity; imploding particles without a
        // target use 1, so they always start with the full spread. The field of the same name is
        // set separately near the end.
        float randomValue = targetObject == null && emitter.particleMovementType == Particles.ParticleMovementType.pmImploding ? 1 : Util.randomFloat();
        
        // Circle arcs spread the angle around a fixed base by the unscaled emissionAreaSize.y,
        // while every other area type uses a full turn.
        float spreadAngle = emitter.emissionAreaType == Particles.EmissionAreaType.atCircleArc ? Util.randomSignedFloat()*emitter.emissionAreaSize.y - M.PI05 
            : Util.randomFloat()*M.PI2;
        float cosAngle = M.cosf(spreadAngle); 
        float sinAngle = M.sinf(spreadAngle); 
        
        
        switch (emitterInst.emitter.emissionAreaType) {
            case atRectangle: 	
                location.position.set(
                    Util.randomSignedFloat()*emissionAreaSize.x,
                    Util.randomSignedFloat()*emissionAreaSize.y
                    );		
                break;
            case atRectangleBorder:	{
                // r walks the rectangle's perimeter in half-size units: bottom edge, right edge,
                // top edge, left edge, with each coordinate moving 2*r. For example, a size of
                // (3,2) and r=4 skips the bottom (r becomes 1) and lands on the right edge at
                // (3,0).
                float r = Util.randomFloat()*(emissionAreaSize.x+emissionAreaSize.y)*2.0f;
                if (r < emissionAreaSize.x) {
                    location.position.set(
                        -emissionAreaSize.x + 2*r, -emissionAreaSize.y 
                        );
                } else {
                    r -= emissionAreaSize.x;
                    if (r < emissionAreaSize.y) {
                        location.position.set(
                            emissionAreaSize.x, -emissionAreaSize.y + 2*r
                            );
                    } else {
                        r -= emissionAreaSize.y;
                        if (r < emissionAreaSize.x) {
                            location.position.set(
                                emissionAreaSize.x -2*r, emissionAreaSize.y
                                );
                        } else {
                            r -= emissionAreaSize.x;
                            location.position.set(
                                -emissionAreaSize.x, emissionAreaSize.y - 2*r
                                );
                        }
                    }
                }
            }	break;
            case atEllipse: {
                float r = Util.randomFloat();
                location.position.set(
                    emissionAreaSize.x * r * cosAngle, 
                    emissionAreaSize.y * r * sinAngle
                    );
            }	break;
            case atEllipseBorder:
                location.position.set(
                    emissionAreaSize.x * cosAngle, 
                    emissionAreaSize.y	* sinAngle
                    );			
                break;
            // The arc uses the scaled x size as the radius on both axes, so the arc is circular
            // even when the y scale differs.
            case atCircleArc:
                location.position.set(
                    emissionAreaSize.x * cosAngle, 
                    emissionAreaSize.x	* sinAngle
                    );			
                break;
        }
        
        FloatPoint targetObjectPosition = null;
        if (targetObject!=null) {
            targetObjectPosition = targetObject.position(initForEmitterInst_tmp2FP);
        }
        
        FloatPoint emitterPosition = emitterInst.position(initForEmitterInst_tmp3FP);
        
        FloatPoint realEmissionVector = null;
        // Without a target, the direction comes from the instance's emission vector; with one, it
        // is the normalized vector from the spawn point to the target. That point is taken in
        // emitter space or world space, depending on relativeParticlePosition.
        if (targetObject == null) {
            realEmissionVector = emitterInst.emissionVector.cpy(initForEmitterInst_tmp4FP);
        } else {
            if (emitterInst.relativeParticlePosition) {
                realEmissionVector = Util.FloatPointMakeNormal(initForEmitterInst_tmp4FP, targetObjectPosition.x - location.position.x, targetObjectPosition.y - location.position.y);
            } else {
                realEmissionVector = Util.FloatPointMakeNormal(initForEmitterInst_tmp4FP, targetObjectPosition.x - (emitterPosition.x + location.position.x), targetObjectPosition.y - (emitterPosition.y + location.position.y));
            }
        }
        
        
        // The base instance velocity plus the emission direction times emissionVectorSize plus the
        // spread part, which is scaled by the emission velocity scale and intensity. For example,
        // direction (0,1), size 10, spread 0, scale 1 and intensity 0.5 add (0,5).
        velocityVector.set(
            emitterInst.velocity.x + (realEmissionVector.x*emitter.emissionVectorSize + emitter.emissionSpread.x*randomValue*cosAngle) * emitterInst.emissionVelocityScale.x * emitterInst.intensity
            ,
            emitterInst.velocity.y + (realEmissionVector.y*emitter.emissionVectorSize + emitter.emissionSpread.y*randomValue*sinAngle) * emitterInst.emissionVelocityScale.y * emitterInst.intensity
            );		
        
        
        // Rotates the spawn point around the point at minus emissionAreaOffset by adding the
        // offset, rotating, then subtracting it; the velocity is rotated without any offset.
        if (emitterInst.angle != 0) {
            location.position.x += emitter.emissionAreaOffset.x;
            location.position.y += emitter.emissionAreaOffset.y;
            location.position.set(
                emitterInst.cosAngle*location.position.x - emitterInst.sinAngle*location.position.y,
                emitterInst.sinAngle*location.position.x + emitterInst.cosAngle*location.position.y
                );										
            location.position.x -= emitter.emissionAreaOffset.x;
            location.position.y -= emitter.emissionAreaOffset.y;
            
            velocityVector.set(
                emitterInst.cosAngle*velocityVector.x - emitterInst.sinAngle*velocityVector.y,
                emitterInst.sinAngle*velocityVector.x + emitterInst.cosAngle*velocityVector.y
                );
        }
        
        if (emitter.particleMovementType == Particles.ParticleMovementType.pmBubble) {
            // Swing amplitude uses the average of the two velocity-scale axes, like the
            // non-imploding force strength below.
            bubbleSwingOffset = (emitter.particleBubbleSwingOffset.x + Util.randomFloat() * emitter.particleBubbleSwingOffset.y)*0.5f*(emitterInst.emissionVelocityScale.x+emitterInst.emissionVelocityScale.y);
            bubbleSwingSpeed  = emitter.particleBubbleSwingSpeed.x  + Util.randomFloat()  * emitter.particleBubbleSwingSpeed.y;
        }
        
        if (targetObject==null && emitter.particleMovementType == Particles.ParticleMovementType.pmImploding) {
            // Imploding pull is scaled by how far the spread reaches in this direction compared
            // with emissionSpreadMaxRadius. For example, spread (4,2) at angle 0 with max radius 4
            // gives the full particleForceVectorSize.
            forceVectorSize = M.hypotf(emitter.emissionSpread.x*cosAngle,  emitter.emissionSpread.y*sinAngle);
            forceVectorSize = forceVectorSize / emitter.emissionSpreadMaxRadius * emitter.particleForceVectorSize;             
        } else {
            forceVectorSize = emitter.particleForceVectorSize*0.5f*(emitterInst.emissionVelocityScale.x + emitterInst.emissionVelocityScale.y);
        }
        
        // A positive start time is a fraction of the lifetime, turned into seconds here so the
        // particle can be moved ahead as if it had already flown that long. This happens before
        // the emitter position is added, so the origin is still the emitter.
        if (aTime > 0) {
            aTime *= lifeTime;
            if (emitter.particleMovementType == Particles.ParticleMovementType.pmImploding) {
                
                FloatPoint forceVector = null;
                // The force points toward the local origin when the unscaled emission area is
                // non-zero; otherwise it points against the initial velocity.
                if (emitter.emissionAreaSize.x>0 || emitter.emissionAreaSize.y>0) {
                    forceVector = Util.FloatPointMakeNormal(initForEmitterInst_tmp5FP, -location.position.x, -location.position.y);
                } else {
                    forceVector = Util.FloatPointMakeNormal(initForEmitterInst_tmp5FP, -velocityVector.x, -velocityVector.y);
                }
                
                forceVector.x *= forceVectorSize;
                forceVector.y *= forceVectorSize;
                // Constant-acceleration step: the position moves by (v + a·t/2)·t, then the
                // velocity gains a·t.
                location.position.x += (velocityVector.x + forceVector.x*aTime*0.5f)*aTime;
                location.position.y += (velocityVector.y + forceVector.y*aTime*0.5f)*aTime;
                velocityVector.x += forceVector.x*aTime;
                velocityVector.y += forceVector.y*aTime;
            } else {     
                // Non-imploding particles move ahead in a straight line; the per-step force is not
                // applied during this catch-up.
                location.position.x += velocityVector.x*aTime;
                location.position.y += velocityVector.y*aTime;
            }
        }
        // Relative particles stay in emitter space, and getTransformation adds the emitter
        // position when drawing.
        if (!emitterInst.relativeParticlePosition) {
            location.position.x += emitterPosition.x;
            location.position.y += emitterPosition.y;
        }

        
        float scale = (emitter.particleScaleMin + Util.randomFloat() * emitter.particleScaleSpread) * emitterInst.particleScale;
        maxScale = scale;	
        
        
        if (emitter.particleRotationType == Particles.ParticleRotationType.prNone) {
            location.rotation = 0;
        } else if (emitter.particleRotationType == Particles.ParticleRotationType.prInDirection) {
            location.rotation = M.atan2f(velocityVector.x, -velocityVector.y);
        } else {
            location.rotation = emitterInst.rotation + Util.randomFloat()*M.PI2*emitterInst.intensity;
        } 
        // Rotation speed gets a random sign and scales with intensity, like the velocity.
        rotationSpeed = (emitter.particleRotationSpeedMin + Util.randomFloat()*emitter.particleRotationSpeedSpread)*Util.randomFloatSign()*emitterInst.intensity;
        this.randomValue = Util.randomFloat();
        
        // update runs before the looping override, because its looping branch only wraps the
        // position and sets neither scale nor fade.
        this.update();
        
        if (emitter.particlesLoopingInView) {			
            location.scale.x = location.scale.y = maxScale;
            fade = 1.0f;
        }
        return this;
    }
    
    public void update() {
        // Only coordinates outside the view rectangle are rewritten. A coordinate below the origin
        // gets an extra width or height added on top of the fmodf term.
        if (emitter.particlesLoopingInView) {
            FloatRect viewRect = emitterInst.viewRect;
            if (location.position.x < viewRect.origin.x) {
                location.position.x = viewRect.origin.x + M.fmodf(location.position.x - viewRect.origin.x, viewRect.size.width) + viewRect.size.width;
            } else if (location.position.x >= viewRect.origin.x + viewRect.size.width) {
                location.position.x = viewRect.origin.x + M.fmodf(location.position.x - viewRect.origin.x, viewRect.size.width);
            }
            if (location.position.y < viewRect.origin.y) {
                location.position.y = viewRect.origin.y + M.fmodf(location.position.y - viewRect.origin.y, viewRect.size.height) + viewRect.size.height;
            } else if (location.position.y >= viewRect.origin.y + viewRect.size.height) {
                location.position.y = viewRect.origin.y + M.fmodf(location.position.y - viewRect.origin.y, viewRect.size.height);
            }
        } else {
            float scale = 1;
            float fade = 1;
            
            // ptFade transitions leave the scale alone; any other type scales.
            boolean shouldApplyFadeInScale = emitter.particleInTransitionType != Particles.ParticleTransitionType.ptFade; 
            boolean shouldApplyFadeOutScale = emitter.particleOutTransitionType != Particles.ParticleTransitionType.ptFade; 
            
            float t = 1.0f - time;
            // Seconds elapsed divided by the transition length. For example, lifeTime 2,
            // particleInTime 0.5 and time 0.1 give 0.2 s and fIn 0.4. A zero transition time makes
            // fIn or fOut infinite or NaN, and neither is below 1, so no transition applies.
            float fIn = time / (emitter.particleInTime / lifeTime);
            float fOut = t / (emitter.particleOutTime / lifeTime);
            // The in-transition takes priority over the out-transition when both are still
            // running.
            if (shouldApplyFadeInScale && fIn < 1.0f) {
                scale = fIn;
            } else if (shouldApplyFadeOutScale && fOut < 1.0f) {
                scale = fOut;
            }
            location.scale.x = location.scale.y = scale * maxScale;				
            
            // Alpha follows the same priority, but it is skipped for ptScale types; a type that is
            // neither ptFade nor ptScale gets both scale and fade.
            if (emitter.particleInTransitionType == Particles.ParticleTransitionType.ptScale || !(fIn<1.0f)) {
                if (emitter.particleOutTransitionType == Particles.ParticleTransitionType.ptScale || !(fOut < 1.0f)) {
                    fade = 1.0f;
                } else {
                    fade = fOut;
                }
            } else {
                fade = fIn;
            }
            
            this.fade = fade;
        }
    }
    
    /**
     * Multiplies velocity and rotation speed only, so calling it with 2 and then 0.5 restores
     * them; the position is not touched.
     */
    public void applyIntensityDelta(float intensityDelta) {
        velocityVector.x *= intensityDelta;
        velocityVector.y *= intensityDelta;
        rotationSpeed *= intensityDelta;
    }
    
    
    static FloatPoint iterateByDelta_tmp0FP = new FloatPoint();
    static FloatPoint iterateByDelta_tmp1FP = new FloatPoint();
    static FloatPoint iterateByDelta_tmp2FP = new FloatPoint();
    public void iterateByDelta(float delta) {
        // Finished non-looping particles skip the whole step. Looping ones start at 2 or more and
        // only grow, so they never hit this check.
        if (time!=1.0f) {
            FloatPoint targetObjectPosition = null;
            if (targetObject!=null) {
                // The target position is read once here and reused for the passed-target check
                // after the move.
                targetObjectPosition = targetObject.position(iterateByDelta_tmp1FP);
            }
            frameGroupInst.iterateByDelta(delta);
            time = emitter.particlesLoopingInView ? time + delta / lifeTime : M.MIN(time + delta / lifeTime, 1.0f);
            if (targetObject!=null) {
                FloatPoint forceVector = Util.FloatPointMakeNormal(iterateByDelta_tmp0FP, targetObjectPosition.x - location.position.x, targetObjectPosition.y - location.position.y);
                
                // reflect the velocity around the direction to the target
                forceVector = Util.FloatPointMakeNormal(forceVector,
                    (forceVector.x*forceVector.x - forceVector.y*forceVector.y) *  velocityVector.x + forceVector.x*2.0f*forceVector.y * velocityVector.y,
                    (forceVector.y*forceVector.y - forceVector.x*forceVector.x) *  velocityVector.y + forceVector.x*2.0f*forceVector.y * velocityVector.x
                    );
                velocityVector.x += forceVector.x*forceVectorSize*delta;
                velocityVector.y += forceVector.y*forceVectorSize*delta;
            } else {
                FloatPoint emitterInstPosition = emitterInst.position(iterateByDelta_tmp2FP);
                FloatPoint forceVector = null;
                if (emitter.particleMovementType == Particles.ParticleMovementType.pmImploding) {
                    forceVector = Util.FloatPointMakeNormal(iterateByDelta_tmp0FP, emitterInstPosition.x - location.position.x, emitterInstPosition.y - location.position.y);
                } else {
                    // Non-imploding particles without a target use the instance's constant force
                    // direction, copied into scratch.
                    forceVector = iterateByDelta_tmp0FP.set(emitterInst.particleForceVector);
                }
                velocityVector.x += forceVector.x*forceVectorSize*delta;
                velocityVector.y += forceVector.y*forceVectorSize*delta;	
            } 
            
            
            // A non-positive particleMovementSpeedMax turns the cap off. Otherwise the speed is
            // scaled down to the cap and the direction is kept, for example (6,8) with a cap of 5
            // becomes (3,4).
            if (emitter.particleMovementSpeedMax>0) {
                float l = M.hypotf(velocityVector.x, velocityVector.y);
                if (l>emitter.particleMovementSpeedMax) {
                    l = emitter.particleMovementSpeedMax / l;
                    velocityVector.x *= l; 
                    velocityVector.y *= l; 			
                }
            }
            
            location.position.x += velocityVector.x*delta;
            location.position.y += velocityVector.y*delta;
            // prInDirection takes its angle from the current velocity each step; other types keep
            // adding rotationSpeed.
            if (emitter.particleRotationType == Particles.ParticleRotationType.prInDirection) {
                location.rotation = M.atan2f(velocityVector.x, -velocityVector.y);
            } else {
                location.rotation += rotationSpeed*delta;
            }
            if (emitter.particleMovementType == Particles.ParticleMovementType.pmBubble) {
                // The last offset is removed first so the swing does not build up over steps.
                location.position.x -= bubbleOffset.x;
                location.position.y -= bubbleOffset.y;
                float l = M.sinf((time + randomValue)*lifeTime*M.PI2*bubbleSwingSpeed);
                // Dividing by the speed makes the offset (vy,-vx)·l perpendicular to the motion,
                // with length bubbleSwingOffset times the sine term.
                l = l*bubbleSwingOffset/M.hypotf(velocityVector.x, velocityVector.y);
                
                bubbleOffset.x = velocityVector.y*l;
                bubbleOffset.y = -velocityVector.x*l;
                
                location.position.x += bubbleOffset.x;
                location.position.y += bubbleOffset.y;					
            }
            
            
            if (targetObject != null) {
                // the particle dies once it has passed the target
                if (velocityVector.x*(targetObjectPosition.x - location.position.x) + velocityVector.y*(targetObjectPosition.y - location.position.y)<=0.0f) {
                    time = 1.0f;
                }
            }
            // update is called after every step, whether or not the particle has just finished.
            this.update();
        }
    }

    private static SimpleTransformation transformation = new SimpleTransformation();
    static FloatPoint getTransformation_tmp1FP = new FloatPoint();
    /**
     * Returns one static object shared by all particles, so the caller must use it before the next
     * call; relative particles get the emitter position added here.
     */
    public SimpleTransformation getTransformation() {
        transformation.set(location);
        if (emitterInst.relativeParticlePosition) {
            transformation.position.add(emitterInst.position(getTransformation_tmp1FP));
        }
        return transformation;
    }
    
    static FloatColor drawWithMatrix_tmp1FC = new FloatColor();
    static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();
    public void drawWithMatrix(GLKMatrix4 mtx) {
        GLUtil glUtil = GLUtil.sharedUtil();
        GLUtil.GLKMatrix4SimpleTransformation(drawWithMatrix_tmp1M4, mtx, getTransformation());
        glUtil.bind2DMatrix(drawWithMatrix_tmp1M4);
        
        // Opacity is the product of the particle's tint alpha, the instance's alpha and fade, and
        // the transition fade.
        float alpha = tint.alpha*emitterInst.alpha*emitterInst.fade*fade;
        glUtil.bindFloatColor(Util.FloatColorFade(drawWithMatrix_tmp1FC, tint, alpha));
        
        frameGroupInst.currentFrame.draw();
    }
    
    /**
     * Same as the other overload, but first multiplies the particle tint by aTint using cmKeep
     * mixing, and includes aTint's alpha in the product.
     */
    public void drawWithMatrix(GLKMatrix4 mtx, FloatColor aTint) {
        GLUtil glUtil = GLUtil.sharedUtil();
        GLUtil.GLKMatrix4SimpleTransformation(drawWithMatrix_tmp1M4, mtx, getTransformation());
        glUtil.bind2DMatrix(drawWithMatrix_tmp1M4);
        
        float alpha = aTint.alpha*tint.alpha*emitterInst.alpha*emitterInst.fade*fade;
        glUtil.bindFloatColor(Util.FloatColorFadeSelf(Util.FloatColorMul(drawWithMatrix_tmp1FC, tint, aTint, Util.ColorMixType.cmKeep), alpha));
        
        frameGroupInst.currentFrame.draw();
    }
}
