/*
 * Models the player's paddle as a dynamic Box2D body that can only slide along x, pulled each
 * frame toward a target x by a mouse joint. Input goes through beginTranslation and
 * changeTranslationTo, which only update translatedPosition; iterateByDelta then pushes that value
 * into the joint target. iterateByDelta also counts down the timed effects (cannon, extension,
 * lock, slow, ball magnet) that the apply methods start and removeAllEffects cancels, and applies
 * magnet forces to nearby balls and collectables. drawWithMatrix renders the rope, the paddle and
 * its effect overlays from the same state. saveToData and loadFromData must read and write fields
 * in the same order, and initAt must run before any other call.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import static com.evvitro.games.lib.interop.GLKit.GLKMatrix4RotateZSelf;
import static com.evvitro.games.lib.interop.GLKit.GLKMatrix4ScaleSelf;
import static com.evvitro.games.lib.interop.GLKit.GLKMatrix4Translate;
import static com.evvitro.games.lib.interop.GLKit.GLKMatrix4TranslateSelf;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.mitavan.grakk.breckbriekir.game.core.brick.BrickLink;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.mitavan.grakk.breckbriekir.game.core.projectile.PaddleProjectile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.glutil.VertexAttribute;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class Paddle implements DamagingObject
 {     
    // object properties
    public FrameGroupBundle frameGroupBundle;
    public ParticleSystem particleSystem;
    public EmitterBundle emitterBundle; 
    
    // object state
    public LevelInst levelInst;

    /**
     * Drags the body toward the target x; its target is refreshed only while updateMouseJoint is
     * positive.
     */
    public MouseJoint mouseJoint;
    /**
     * Number of upcoming iterations in which the joint target is resent. Setting it to 2 makes the
     * target go out on this iteration and the next one.
     */
    public int updateMouseJoint;
    public float velocity;
    /**
     * Desired body x in world units, clamped by changeTranslationTo; prevTranslatedPosition is its
     * value when the joint target was last refreshed.
     */
    public float translatedPosition;
    public float prevTranslatedPosition;
    /**
     * Is -1 under the inverse-paddle restriction and 1 otherwise; it flips the sign of every input
     * translation and turns on the mirrored rope drawing.
     */
    public float translationMultiplier;
    /**
     * World x that input translations are measured from. setSlowIntensity also shifts it so that a
     * change in speed doesn't make the paddle jump.
     */
    public float initialPosition;
    
    public int cannonFireTimesLeft;
    /**
     * Cannon phase. Below 0 it is the warm-up or cool-down (-0.5 means fully idle); at 0 or above
     * it is the time inside the current firing interval.
     */
    public float cannonIteration;
    /**
     * Seconds between cannon shots. iterateByDelta wraps cannonIteration with it, so a smaller
     * value fires faster.
     */
    public float cannonProjectileLaunchSpeed;
    
    public float extensionRange;
    /**
     * Discrete extension level, clamped to 0..3 by applyExtension; 1 is the level restored when
     * effects expire.
     */
    public int extension;
    public float extensionSize;
    /**
     * Drawn size and angle move toward these targets a little each frame in iterateByDelta instead
     * of jumping.
     */
    public float targetExtensionSize;
    public float extensionAngle;
    public float targetExtensionAngle;
    public float extensionTimeLeft;
    /**
     * When true, applyExtension is ignored for the whole level.
     */
    public boolean lockedExtension;
    public float lockTimeLeft;
    public float lockAlpha;
    public float slowTimeLeft;
    public EmitterInst slowEmitterInst;
    public float slowIntensity;
    public float speedBase;
    public float speedReduction;
    public SoundInst extensionSoundInst;

    public boolean oneTimeBallMagnet;
    public float ballMagnetTimeLeft;
    public EmitterInst ballMagnetEmitterInsts[] = new EmitterInst[2];
    public float collectableMagnetPower;
    public float goldBonusIndicatorTimeLeft;
    
    public EmitterInst destroyEmitterInst[] = new EmitterInst[2];
    
    public VertexArray ropeFrameVertexArray;
    public boolean destroyed;
    
    public NSArray<PaddleFixture> paddleFixtures;
    public Body body;
    
    // methods
    public int frameGroupAndEmitterBundleOffset()
    {
        return 0;
    }
    
    /**
     * Builds textures, particles, the rope quad, fixtures and physics, then reads upgrades and
     * restrictions. levelInst is assigned first because every later step reads from it.
     */
    public Paddle initAt(FloatPoint position, LevelInst aLevelInst)
    {
        levelInst = aLevelInst;
        frameGroupBundle = levelInst.gameTexture.frameGroupBundles.get(frameGroupAndEmitterBundleOffset() + 13);
        emitterBundle = levelInst.gameTexture.emitterBundles.get(frameGroupAndEmitterBundleOffset() + 10);
        particleSystem = new ParticleSystem().initWithMaxParticleCount(40, 0, 1.0f);
        
        // rope        
        {
        	// Four vertices of four floats each: x, y, u, v.
        	int dataLength = 16;

        	Frame frame = frameGroupBundle.frameGroups.get(0).frames.get(0);
        	FloatRect frameRect = frame.rect;
        	
        	PointeredFloatArray vertexData = new PointeredFloatArray(dataLength);
    		// The rope spans the view width, centred on 1080. Vertices 0 and 2 are the left edge
    		// and vertices 1 and 3 the right edge.
    		vertexData.array[0] = vertexData.array[8] = (1080 - levelInst.viewSize.width) * 0.5f;
    		// The u extent is the number of frame widths that fit across the view, so the rope
    		// texture repeats rather than stretches. The phase offset in drawWithMatrix then
    		// scrolls it.
    		vertexData.array[2] = vertexData.array[10] = (levelInst.viewSize.width / frameRect.size.width);
    		vertexData.array[1] = vertexData.array[5] = frameRect.origin.y;
    		vertexData.array[3] = vertexData.array[7] = 0;
    		vertexData.array[4] = vertexData.array[12] = (1080 + levelInst.viewSize.width) * 0.5f;
    		vertexData.array[6] = vertexData.array[14] = 0;
    		vertexData.array[9] = vertexData.array[13] = frameRect.origin.y + frameRect.size.height;
    	    vertexData.array[11] = vertexData.array[15] = frame.textureRect.size.height;
    	    
    	    VertexAttribute vertexAttributes[] = GLUtil.texture2DVertexAttributes;
        	// The byte length is dataLength * 4 because each float takes four bytes; the 2 matches
        	// the two-float position part of each vertex.
        	ropeFrameVertexArray = new VertexArray().initWithVertexData(vertexData.array, dataLength * 4, 2, vertexAttributes, false);
        }
        
        // The upgrade value is a percentage, so 50 gives a power of 0.5 and 0 disables the
        // collectable magnet in iterateByDelta.
        collectableMagnetPower = (float)levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPaddleCollectableMagnet) * 0.01f;
        
        lockedExtension = (levelInst.levelRestriction == Core.MissionObjectiveType.motFinishLevelWithSmallPaddle) ? true : false;
        
        // init extension
        setExtension(lockedExtension ? 0 : 1);
        extensionSize = targetExtensionSize;
        extensionAngle = targetExtensionAngle;
        extensionRange = 262.2f * M.sinf(extensionAngle);
        
        // init paddleFixtures
        {
        	int fixturesCount = 3;
        	PaddleFixture paddleFixtures[] = new PaddleFixture[fixturesCount];
        	paddleFixtures[0] = new PaddleFixture().initWithSide(-1);
        	paddleFixtures[1] = new PaddleFixture().initWithSide(0);
        	paddleFixtures[2] = new PaddleFixture().initWithSide(1);
        	
        	this.paddleFixtures = new NSArray<PaddleFixture>(paddleFixtures);
        }

        Vector2 worldAnchor = new Vector2(position.x * Core.worldScale, position.y * Core.worldScale);
        Vector2 worldAxis = new Vector2(1.0f, 0.0f);
        
        BodyDef bodyDef = new BodyDef();
        PrismaticJointDef prismaticJointDef = new PrismaticJointDef();
        MouseJointDef mouseJointDef = new MouseJointDef();
        
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(position.x * Core.worldScale, position.y * Core.worldScale);
        
        // The body's user data points back to this paddle so contacts can find it.
        body = levelInst.world.createBody(bodyDef);
        body.setUserData(this);
        
        // The prismatic joint to bottomBody keeps the body on a horizontal axis through the start
        // point, allowing at most 2.475 world units of travel either way.
        prismaticJointDef.initialize(levelInst.bottomBody, body, worldAnchor, worldAxis);
        prismaticJointDef.lowerTranslation = -2.475f;
        prismaticJointDef.upperTranslation = 2.475f;
        prismaticJointDef.enableLimit = true;
        levelInst.world.createJoint(prismaticJointDef);                
        
        mouseJointDef.bodyA = levelInst.bottomBody;
        mouseJointDef.bodyB = body;        
        // set initial target to the initial body position
        mouseJointDef.target.set(worldAnchor);
        mouseJointDef.maxForce = 100000.0f;
        mouseJointDef.dampingRatio = 1.0f;
        mouseJointDef.frequencyHz = 60.0f;
        mouseJoint = (MouseJoint)levelInst.world.createJoint(mouseJointDef);
        
        float fireTime = (float)levelInst.profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralPaddleCannonFireTime) * 0.01f;
        // The fire-time upgrade is a percentage. For example, 140 gives fireTime 1.4, so the
        // coefficient is 1 - 0.5 * 0.4 = 0.8 and the interval is 0.52 s; the tablet multiplies
        // that by 0.9, giving 0.468 s.
        float cannonCoef = 1.0f - 0.5f * (fireTime - 1.0f);
        cannonProjectileLaunchSpeed = 0.65f * cannonCoef;
        if (levelInst.profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedCannonFireRate) == true)
        {
        	cannonProjectileLaunchSpeed *= 0.9f;
        }
        // Starts the cannon in its fully idle state, so no cannon frames are drawn.
        cannonIteration = -0.5f;
                
        // Manual play type: iterateByDelta switches this sound on and off while the extension
        // animates.
        extensionSoundInst = levelInst.soundInstHandler.newInstanceOfSound(levelInst.gameData.sounds.soundForKey("Paddle-Extension-Change"), Sound.SoundPlayType.ptManual, 1.0f, 1.0f);
                        
        postLoad();
        
        // postLoad and updateExtension are empty here; they are called once the extension and
        // emitters are ready.
        updateExtension();
        
        translationMultiplier = (levelInst.levelRestriction == Core.MissionObjectiveType.motFinishLevelWithInversePaddle) ? -1.0f : 1.0f;
        
        // All three positions start at the body x so the first iteration sees no movement.
        prevTranslatedPosition = translatedPosition = initialPosition = body.getPosition().x;
        
        return this;
    }
    public void postLoad()
    {
    }
    
    @Override
    public void destroy()
    {
        // Stops the extension sound, which would otherwise keep its manual play state.
        extensionSoundInst.stopSound();
    }
    public void dealloc() {
        // Releases the rope vertex buffer, so the rope must not be drawn after this call.
        F.free(ropeFrameVertexArray.vertexData);
    }
    
    /**
     * Pauses the level's main iteration while the one-time magnet is on and resumes it when the
     * magnet turns off. The work is done only when the value changes, so pause and resume calls
     * stay paired.
     */
    public void setOneTimeBallMagnet(boolean aOneTimeBallMagnet)
    {
        if (oneTimeBallMagnet != aOneTimeBallMagnet)
        {
            oneTimeBallMagnet = aOneTimeBallMagnet;
            
            if (oneTimeBallMagnet)
                levelInst.pauseIterationMain(false);
            else
                levelInst.resumeIterationMain(false);
        }
    }
    
    @Override
    public boolean isActive() {
        return false;
    }
    @Override
    public boolean isReactive() {
        return true;
    }
    @Override
    public Core.DamageSource damageSource() {
        return Core.DamageSource.dsPaddle;
    }
    @Override
    public Core.DamageType damageType() {
        return Core.DamageType.dtCollision;
    }
    
    static Vector2 tmp1V2_radiusPositionAt = new Vector2();
    /**
     * Returns the point above the paddle centre whose x is aPosition clamped to the paddle span,
     * 1.311 units above the body. The result is a shared static vector, so callers must copy it
     * before calling again.
     */
    public Vector2 radiusPositionAt(float aPosition)
    {
        Vector2 position = tmp1V2_radiusPositionAt.set(body.getPosition());
        
        float halfWidth = extensionSize * 0.5f * Core.worldScale;
        // For example, with extensionSize 200 and body x 3, the span is 3 ± 100 * worldScale.
        position.x = Util.ensureRange(aPosition, position.x - halfWidth, position.x + halfWidth);
        position.y += 1.311f;
        
        return position;
    }

    static Vector2 tmp1V2 = new Vector2();
    /**
     * Classifies a world point as left of the paddle span (-1), right of it (1) or within it (0).
     * It uses a shared temporary vector.
     */
    public int fixtureSideOf(Vector2 aPosition)
    {
        Vector2 delta = tmp1V2.set(aPosition).sub(body.getPosition());        
        return delta.x < -extensionSize * 0.5f * Core.worldScale ? -1 : delta.x > extensionSize * 0.5f * Core.worldScale ? 1 : 0;
    }
    public boolean isBallMagnetOn()
    {
        // The magnet counts as on while either the one-time flag is set or the timed magnet is
        // running.
        return oneTimeBallMagnet || ballMagnetTimeLeft != 0;
    }
    
    @Override
    public Vector2 worldPosition(Vector2 position)
    {
        return position.set(body.getPosition());
    }
    public FloatPoint position(FloatPoint position)
    {
        Vector2 worldPosition = this.body.getPosition();
        // Converts from world units to pixel units by dividing by worldScale.
        return position.set(worldPosition.x / Core.worldScale, worldPosition.y / Core.worldScale);
    }
    @Override
    public Core.SaveType saveType()
    {
        return Core.SaveType.stStatic;
    }
    @Override
    public Body getBody()
    {
        return body;
    }
    /**
     * Alternates offsets for consecutive indicators. The first call returns 0 and opens a 0.5 s
     * window; a second call inside that window returns -40 and closes it. iterateByDelta counts
     * the window down.
     */
    public float getGoldBonusIndicatorOffset()
    {
        if (goldBonusIndicatorTimeLeft != 0)
        {
            goldBonusIndicatorTimeLeft = 0;
            return -40.0f;
        }
        else
        {
            goldBonusIndicatorTimeLeft = 0.5f;
            return 0;
        }
    }
    
    public boolean collision(DamagableObject object)
    {
        return true;
    }
    
    @Override
    public void applyWallCollisionAt(WorldManifold contact)
    {
    }
    @Override
    public int applyDamagableCollision(DamagableObject aDamageable, WorldManifold contact)
    {
        return 0;
    }
    @Override
    public void applyBrickLinkCollision(BrickLink aBlink, WorldManifold contact) { 
    }
    
    public void setSpeedCoefficient(float speedCoefficient)
    {
        // The speed factor is speedBase when not slowed and speedBase - speedReduction when fully
        // slowed. Coefficient 0 gives 1 and 0.5; coefficient 1 gives 1.6 and 1.1. Full slow always
        // halves the factor's reach down to 0.5.
        speedBase = 1.0f + 0.6f * speedCoefficient;
        speedReduction = speedBase - 0.5f;
    }
    
    public void applyCannonForFireTimes(int aFireTimes)
    {
        // Taking the maximum means a smaller grant never shortens a larger pending shot count.
        cannonFireTimesLeft = M.MAX(cannonFireTimesLeft, aFireTimes);
        levelInst.playSound("Paddle-Cannon-Apply");
    }
    /**
     * Does nothing when the extension is locked for the level, during a lock timer, or when
     * extendTime is 0.
     */
    public void applyExtension(int extendValue, float extendTime)
    {
        if (lockedExtension == false && lockTimeLeft == 0 && extendTime != 0)
        {
            int maxExtension = 3;
            // The delta is clamped so the level stays in 0..3. For example, at level 1 a value of
            // 5 becomes +2, reaching level 3, and a value of -4 becomes -1, reaching level 0.
            int delta = Util.ensureRange(extendValue, -extension, maxExtension - extension);
            
            setExtension(extension + delta);
            extensionTimeLeft = M.MAX(extensionTimeLeft, extendTime);
            levelInst.playSound("Paddle-Extension-Apply");
        }
    }

    /**
     * Emitters and sound fire only when a lock starts; repeat calls just extend the timer to the
     * larger remaining time.
     */
    public void applyLockForTime(float aTime)
    {
        if (aTime != 0)
        {
            if (lockTimeLeft == 0)
            {
                // Emitters 2, 3 and 4 appear at the left end, centre and right end of the paddle.
                FloatPoint position = position(P.FP.next());
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(2), 0, Util.FloatPointMakePool(position.x - extensionSize * 0.5f, position.y), true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(3), 0, position, true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(4), 0, Util.FloatPointMakePool(position.x + extensionSize * 0.5f, position.y), true, true);
                levelInst.playSound("Paddle-Lock-Apply");
            }
            // While lockTimeLeft is non-zero, changeTranslationTo ignores input and the extension
            // timer cannot reach zero.
            lockTimeLeft = M.MAX(lockTimeLeft, aTime);
        }
    }
    public void applySlowForTime(float aTime)
    {
        if (aTime != 0)
        {
            if (slowTimeLeft == 0)
            {
                // The slow emitter belongs to the paddle's own particle system at the origin;
                // drawWithMatrix places it at both paddle ends.
                slowEmitterInst = this.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(10), 0, Util.FloatPointZero(), true, true);
                levelInst.playSound("Paddle-Slow-Apply");
            }
            slowTimeLeft = M.MAX(slowTimeLeft, aTime);
        }
    }
    /**
     * Creates the two magnet emitters only when the magnet starts. The first is scaled by the
     * paddle size, the second by the end angle. Later calls only extend the timer.
     */
    public void applyBallMagnetForTime(float aTime)
    {
        if (aTime != 0)
        {
            if (ballMagnetTimeLeft == 0)
            {
                ballMagnetEmitterInsts[0] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(8), 0, Util.FloatPointMakePool(0, 262.2f), true, true);
                // Both emitters are placed 262.2 above the origin; iterateByDelta rescales them
                // whenever size or angle changes.
                ballMagnetEmitterInsts[0].emissionAreaScale = Util.FloatPointMakeNew(extensionSize, 1);
                ballMagnetEmitterInsts[0].emissionIntensity = extensionSize;
                ballMagnetEmitterInsts[1] = particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(9), 0, Util.FloatPointMakePool(0, 262.2f), true, true);
                ballMagnetEmitterInsts[1].emissionAreaScale = Util.FloatPointMakeNew(1, extensionAngle / 0.3926991f);
                ballMagnetEmitterInsts[1].emissionIntensity = extensionAngle / 0.3926991f;
                ballMagnetEmitterInsts[1].angle = -extensionAngle * 0.5f;
                levelInst.playSound("Paddle-Magnet-Apply");
            }
            ballMagnetTimeLeft = M.MAX(ballMagnetTimeLeft, aTime);
        }
    }
    
    /**
     * Emitters are added at the origin because drawWithMatrix draws them under the paddle's own
     * translated matrix.
     */
    public void levelFailureDestroy()
    {
        {
            destroyEmitterInst[0] = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(11), 0, Util.FloatPointZeroPool(), true, true);
            destroyEmitterInst[1] = levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(12), 0, Util.FloatPointZeroPool(), true, true);
        }
        // Blocks further input in changeTranslationTo and switches drawWithMatrix to the destroyed
        // frame.
        destroyed = true;
        levelInst.playSound("Paddle-Destroy");
    }

    /**
     * Cancels every running timed effect, playing the matching end emitters. It is also used by
     * loadFromData to clear state before restoring.
     */
    public void removeAllEffects()
    {
    	FloatPoint position = position(P.FP.next());
    	
    	if (cannonFireTimesLeft != 0)
    	{
    		cannonFireTimesLeft = 0;
    		// A value just below 0 starts the cool-down, so the cannon overlay fades out from full
    		// instead of vanishing.
    		cannonIteration = -0.001f;
    		
    		levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 
                    0, Util.FloatPointMakePool(position.x - 55.0f, position.y), true, true);
            
    		levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 
    			0, Util.FloatPointMakePool(position.x + 55.0f, position.y), true, true);
    	}
        if (extensionTimeLeft != 0)
        {
        	extensionTimeLeft = 0;
        	
        	setExtension(1);
        }
        
        if (lockTimeLeft != 0)
        {
        	lockTimeLeft = 0;
        	
        	levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, Util.FloatPointMakePool(position.x - extensionSize * 0.5f, position.y), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(6), 0, Util.FloatPointMakePool(position.x, position.y), true, true);
            levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(7), 0, Util.FloatPointMakePool(position.x + extensionSize * 0.5f, position.y), true, true);
        }
        
        if (slowTimeLeft != 0)
        {
        	slowTimeLeft = 0;
        	// The intensity is zeroed through setSlowIntensity so initialPosition is rebased
        	// before the speed changes.
        	setSlowIntensity(0);
            particleSystem.removeEmitterInst(slowEmitterInst);
            slowEmitterInst = null;
        }
        
        if (ballMagnetTimeLeft != 0)
        {
        	ballMagnetTimeLeft = 0;
            
            // When a one-time magnet is still set, the balls stay attached.
            if (!oneTimeBallMagnet)
                levelInst.releaseAllBallsFromPaddle();
            
            particleSystem.removeEmitterInst(ballMagnetEmitterInsts[0]);
            ballMagnetEmitterInsts[0] = null;
            particleSystem.removeEmitterInst(ballMagnetEmitterInsts[1]);
            ballMagnetEmitterInsts[1] = null;
        }
    }
    
    public void setExtension(int aExtension)
    {
        extension = aExtension;
    }
    public void updateExtension() {}

    /**
     * Rebases initialPosition so that translatedPosition is unchanged for the same raw input at
     * the new speed. For example, with factors 1 → 0.5, translated 4 and initial 2, the new
     * initial is 4 - 2 * 0.5 / 1 = 3, and the old raw input now gives 3 + 1 = 4. It depends on
     * setSpeedCoefficient having set the factors.
     */
    public void setSlowIntensity(float aSlowIntensity)
    {
        if (slowIntensity != aSlowIntensity)
        {
            initialPosition = translatedPosition - (translatedPosition - initialPosition) * (speedBase - speedReduction * aSlowIntensity) / (speedBase - slowIntensity * speedReduction);
            slowIntensity = aSlowIntensity;
        }
    }
    
    /**
     * Records the current body x as the origin for the following changeTranslationTo calls.
     */
    public void beginTranslation()
    {
        Vector2 position = body.getPosition();
        initialPosition = position.x;
    }
    public void changeTranslationTo(float translation)
    {    	
        // Scales the raw input by the current speed factor, the inverse multiplier and worldScale.
        // The result is clamped to x 0.225..5.175 and ignored while locked or destroyed.
        float newTranslation = (speedBase - slowIntensity * speedReduction) * (translation * translationMultiplier) * Core.worldScale;
        if (lockTimeLeft == 0 && !destroyed)
            translatedPosition = Util.ensureRange(initialPosition + newTranslation, 0.225f, 5.1749997f);
    }
    
    public static Vector2 iterateByDelta_tmp1Vector2 = new Vector2();
    public static Vector2 iterateByDelta_tmp2Vector2 = new Vector2();
    public static Vector2 iterateByDelta_tmp3Vector2 = new Vector2();
    
    /**
     * Runs one frame: the cannon, then timers, the extension animation, magnets, the joint target
     * and the indicator. It always returns false.
     */
    @Override
    public boolean iterateByDelta(float delta){
        
        particleSystem.iterateByDelta(delta);
        
        FloatPoint position = position(P.FP.next());
        
        if (cannonFireTimesLeft != 0)
        {
        	// Warm-up: once the negative phase reaches 0, the phase is set so that the next frame
        	// wraps past the interval and fires. For example, with an interval of 0.65 and a delta
        	// of 0.1, the phase becomes 0.55 and the next step wraps to about 0, which fires.
        	if (cannonIteration < 0)
        	{
        		cannonIteration += delta;
        		
        		if (cannonIteration >= 0)
        		{
        			cannonIteration = cannonProjectileLaunchSpeed - delta;
        		}
        	}
        	else
        	{
        		float prevIteration = cannonIteration;
        		// A wrap-around, where the new phase is smaller than the old one, marks a
        		// completed interval and fires one pair of projectiles 55 units either side of the
        		// centre.
        		cannonIteration = M.fmodf(cannonIteration + delta, cannonProjectileLaunchSpeed);
        		
        		if (cannonIteration < prevIteration)
	    		{
        			cannonFireTimesLeft --;
	        		levelInst.createdGameObjects.addObject(new PaddleProjectile().initAt(Util.FloatPointMakePool(position.x - 55.0f, position.y), levelInst));
	        		levelInst.createdGameObjects.addObject(new PaddleProjectile().initAt(Util.FloatPointMakePool(position.x + 55.0f, position.y), levelInst));
	        		levelInst.playSound("Paddle-Cannon-FireProjectile");
	    		}
        		
        		if (cannonFireTimesLeft == 0)
        		{
        			// After the last shot the cool-down starts just below 0, and end emitters play
        			// at both cannon positions.
        			cannonIteration = -0.001f;
        			levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 
                            0, Util.FloatPointMakePool(position.x - 55.0f, position.y), true, true);
                    levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 
            			0, Util.FloatPointMakePool(position.x + 55.0f, position.y), true, true);
        		}
        	}
        }
        else
        {
        	if (cannonIteration > -0.5f)
        	{
        		// Cool-down drains 0.5 over 0.25 s until it stops at -0.5, fading the overlay
        		// drawn in drawWithMatrix.
        		cannonIteration = M.MAX(cannonIteration - 0.5f * delta / 0.25f, -0.5f);
        	}
        }
        
        if (extensionTimeLeft != 0)
        {
        	// While a lock is running the timer cannot drop below 0.001, so the extension can't
        	// revert until the lock ends.
        	extensionTimeLeft = M.MAX(extensionTimeLeft - delta, lockTimeLeft != 0 ? 0.001f : 0);
	        if (extensionTimeLeft == 0)
	        {
	            setExtension(1);
	        }
        }
        
        if (targetExtensionSize != extensionSize || targetExtensionAngle != extensionAngle)
        {
            if (targetExtensionSize != extensionSize)
            {
                // The size moves at 50 units per 0.35 s; at 60 frames a second that is about 2.38
                // per frame.
                extensionSize = Util.approach(extensionSize, targetExtensionSize, 50.0f * delta / 0.35f);
            }

            if (targetExtensionAngle != extensionAngle)
            {
                extensionAngle = Util.approach(extensionAngle, targetExtensionAngle, 0.10471976f * delta / 0.35f);
                // extensionRange follows the angle so magnet and slow effects reach past the
                // paddle ends.
                extensionRange = 262.2f * M.sinf(extensionAngle);
            }
            
            updateExtension();
            // The change sound keeps playing only while size or angle has not yet reached its
            // target.
            extensionSoundInst.setIsPlaying(targetExtensionSize != extensionSize || targetExtensionAngle != extensionAngle);

            if (ballMagnetTimeLeft != 0)
            {
                ballMagnetEmitterInsts[0].emissionAreaScale.set(extensionSize, 1);
                ballMagnetEmitterInsts[0].emissionIntensity = extensionSize;
                ballMagnetEmitterInsts[1].emissionAreaScale.set(1, extensionAngle / 0.3926991f);
                ballMagnetEmitterInsts[1].emissionIntensity = extensionAngle / 0.3926991f;
                ballMagnetEmitterInsts[1].angle = -extensionAngle * 0.5f;
            }
            
            // A change in shape refreshes the joint target for two iterations.
            updateMouseJoint = 2;
        }
        
        if (lockTimeLeft != 0)
        {
        	lockTimeLeft = M.MAX(lockTimeLeft - delta, 0);
        	// The lock overlay fades in over 0.1 s and fades out at the same rate after the lock
        	// ends.
        	lockAlpha = M.MIN(lockAlpha + delta / 0.1f, 1.0f);
            if (lockTimeLeft == 0)
            {
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(5), 0, Util.FloatPointMakePool(position.x - extensionSize * 0.5f, position.y), true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(6), 0, Util.FloatPointMakePool(position.x, position.y), true, true);
                levelInst.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(7), 0, Util.FloatPointMakePool(position.x + extensionSize * 0.5f, position.y), true, true);
                levelInst.playSound("Paddle-Lock-Remove");
            }
        }
        else if (lockAlpha != 0)
        {
        	lockAlpha = M.MAX(lockAlpha - delta / 0.1f, 0.0f);
        }
        
        if (slowTimeLeft != 0)
        {
        	slowTimeLeft = M.MAX(slowTimeLeft - delta, 0);
        	// The slow effect ramps to full strength over 0.5 s and back over 0.5 s. Its emitter
        	// is removed only when the intensity reaches 0, so it can fade out.
        	setSlowIntensity(M.MIN(slowIntensity + delta / 0.5f, 1.0f));
            if (slowTimeLeft == 0)
            {
            	levelInst.playSound("Paddle-Slow-Remove");
            }
        }
        else if (slowIntensity != 0)
        {
        	setSlowIntensity(M.MAX(slowIntensity - delta / 0.5f, 0.0f));
            if (slowIntensity == 0)
            {
                particleSystem.removeEmitterInst(slowEmitterInst);
                slowEmitterInst = null;
            }
        }

        if (ballMagnetTimeLeft != 0)
        {            
            ballMagnetTimeLeft = M.MAX(ballMagnetTimeLeft - delta, 0);
            if (ballMagnetTimeLeft != 0)
            {
                // Ball-magnet reach in world units.
                float maxRadius = 1.0f;
                
                Vector2 paddlePosition = body.getPosition();
                for (Ball ball : levelInst.balls)
                {
                    
                    // Skips balls already stuck to something and balls whose vertical velocity is
                    // not positive.
                    if (ball.stickedObject != null || !(ball.verticalVelocity() > 0))
                        continue;

                    Vector2 ballPosition = ball.body.getPosition();
                    if (ballPosition.y <= paddlePosition.y - maxRadius)
                        continue;
                    
                    // Finds the closest raised point over the paddle span, clamps the ball's angle
                    // from it to ±extensionAngle, and moves the point 1.311 along that angle. This
                    // gives the attraction point on the curved magnet face.
                    Vector2 positionAtPaddle = iterateByDelta_tmp2Vector2.set(radiusPositionAt(ballPosition.x));
                    Vector2 delta2 = iterateByDelta_tmp3Vector2.set(ballPosition).sub(positionAtPaddle);
                    
                    float ballAngle = Util.ensureRange(M.atan2f(delta2.x, -delta2.y), -extensionAngle, extensionAngle);
                    positionAtPaddle.x += 1.311f * M.sinf(ballAngle);
                    positionAtPaddle.y -= 1.311f * M.cosf(ballAngle);

                    delta2 = iterateByDelta_tmp3Vector2.set(positionAtPaddle).sub(ballPosition);
                    
                    float distance = delta2.len();
                    // Attracts only when the attraction point is above the ball and closer than
                    // maxRadius.
                    if (!(delta2.y > 0 && distance < maxRadius))
                        continue;
                    
                    // The force points at the attraction point with a strength of (1 - d/r)^2. For
                    // example, at half the radius that is 0.25. Because delta2 is not normalised,
                    // it also grows with distance.
                    delta2.scl(Util.sqrf(1.0f - distance / maxRadius) * 1.5e6f * Core.worldScale * Core.worldScale);
                    ball.body.applyForceToCenter(delta2, true);
                    if (ball.isAttractedByPaddle == 0)
                    {
                        levelInst.playSound("Paddle-Magnet-Attract");
                    }
                    // The flag is set to 2 each attracted frame. The attract sound plays only when
                    // the flag was 0 before.
                    ball.isAttractedByPaddle = 2;
                }
            }
            else
            {
                // The timed magnet has just expired: balls are released unless a one-time magnet
                // keeps them.
                if (!oneTimeBallMagnet)
                    levelInst.releaseAllBallsFromPaddle();
                
                particleSystem.removeEmitterInst(ballMagnetEmitterInsts[0]);
                ballMagnetEmitterInsts[0] = null;
                particleSystem.removeEmitterInst(ballMagnetEmitterInsts[1]);
                ballMagnetEmitterInsts[1] = null;
            }
        }
        
        if (collectableMagnetPower != 0)
        {
            Vector2 paddlePosition = body.getPosition();
            // The reach grows with paddle width and end angle. With extensionSize 200,
            // extensionRange 0 and worldScale s, it is 550 * s.
            float maxRadius = (extensionRange + extensionSize * 0.5f + 450.0f) * Core.worldScale;
            
            for (GameObject gameObject : levelInst.gameObjects)
            {
            	if (gameObject instanceof Collectable)
            	{
            		Collectable collectable = (Collectable)gameObject;
            	
	            	Vector2 delta2 = iterateByDelta_tmp1Vector2.set(paddlePosition).sub(collectable.body.getPosition());
	                // A cheap box test runs before the length calculation. A collectable more than
	                // 0.4 above the body is ignored.
	                if (!(M.fabsf(delta2.x) < maxRadius && delta2.y >= -0.39999998f && delta2.y < maxRadius))
	                    continue;
	                
	                float distance = delta2.len();
	                if (!(distance < maxRadius))
	                    continue;
	                
	                // Collectables are pulled toward the body with the same falloff as balls,
	                // scaled by the upgrade power.
	                delta2.scl(Util.sqrf(1.0f - distance / maxRadius) * 300000.0f * Core.worldScale * Core.worldScale * collectableMagnetPower);
	                collectable.body.applyForceToCenter(delta2, true);
            	}
            }
        }
                
        // Any input change, or residual horizontal velocity, refreshes the target again so the
        // joint settles on it.
        if (translatedPosition != prevTranslatedPosition || body.getLinearVelocity().x != 0)
        {
            prevTranslatedPosition = translatedPosition;
            updateMouseJoint = 2;
        }
        
        if (updateMouseJoint > 0)
        {
        	// Only x is driven; y keeps the body's current height.
        	Vector2 target = P.V2.next(translatedPosition, body.getPosition().y);
            mouseJoint.setTarget(target);
            if (isBallMagnetOn())
            {
            	for (Ball ball : levelInst.balls)
                {
                	// Balls stuck to the paddle are notified so they can follow it.
                	if (ball.stickedObject == this)
                	{
                		ball.stickedPaddleDidMove();
                	}
                }
            }
            updateMouseJoint--;
        }
        
        if (goldBonusIndicatorTimeLeft != 0)
        {
            goldBonusIndicatorTimeLeft = M.MAX(goldBonusIndicatorTimeLeft - delta, 0.0f);
        }
        
        return false;
    }
    
    public void drawMiddleWithMatrix(GLKMatrix4 matrix)
    {
        
    }
    
    private static GLKMatrix4 bindM = new GLKMatrix4();
    @Override
    public void drawWithMatrix(GLKMatrix4 matrix)
    {
    	// Draw order: rope, then (if not destroyed) magnet glow, cannon glow, middle, cannon
    	// overlay, ends, lock overlay and slow effect, otherwise the destroyed frame and its
    	// emitters.
    	FrameGroup frameGroup = frameGroupBundle.frameGroups.get(0);
        FloatPoint position = position(P.FP.next());
        
        // rope
        {
            // The rope's texture phase is the paddle x in pixels divided by the frame width, so
            // the texture scrolls one repeat per frame width of travel.
            float phase = body.getPosition().x / Core.worldScale / frameGroup.frames.get(0).rect.size.width;

            levelInst.glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
            ropeFrameVertexArray.bindArray();
            frameGroup.frames.get(0).textureImage.bind();
            
            
            levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, 0, position.y, 0));
            levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(phase, 0), Core.UNIFORM_TEXTUREOFFSET0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Under the inverse restriction, a second rope is drawn 60 units higher with the
            // opposite phase, plus frame 7 at the mirrored x.
            if (translationMultiplier < 0)
            {
                levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, 0, position.y + 60.0f, 0));
                levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(-phase, 0), Core.UNIFORM_TEXTUREOFFSET0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);    
                
                levelInst.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
                levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, levelInst.viewSize.width - position.x, position.y + 60.0f, 0));
                frameGroup.frames.get(7).draw();
            }
            else
            {
                levelInst.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            }
        }

        // From here on, matrix is centred on the paddle.
        matrix = GLUtil.GLKMatrix4Translate2(opM, matrix, position);
        
        if (!destroyed)
        {
            if (ballMagnetTimeLeft != 0)
            {
                // Glows are drawn with additive blending; the blend is restored to one /
                // one-minus-source-alpha afterwards.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                
                // The magnet glow fades out over its last 0.5 s.
                ballMagnetEmitterInsts[0].alpha = ballMagnetEmitterInsts[1].alpha = Util.normalizedInterval(ballMagnetTimeLeft, 0.0f, 0.5f);
                
                if (extensionSize > 0)
                    ballMagnetEmitterInsts[0].drawWithMatrix(matrix, levelInst.globalTint);
                ballMagnetEmitterInsts[1].drawWithMatrix(GLKMatrix4Translate(bindM, matrix, -extensionSize * 0.5f, 0, 0), levelInst.globalTint);
                // The second end emitter is mirrored on x so both ends face outward.
                ballMagnetEmitterInsts[1].drawWithMatrix(GLKMatrix4ScaleSelf(GLKMatrix4Translate(bindM, matrix, extensionSize * 0.5f, 0, 0), -1, 1, 1), levelInst.globalTint);
               
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            if (cannonIteration >= 0)
            {
            	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            	levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, -55.0f, 0, 0));
            	frameGroup.frames.get(6).draw();
            	levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, 55.0f, 0, 0));
            	frameGroup.frames.get(6).draw();
            	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            
            drawMiddleWithMatrix(matrix);

            if (cannonIteration > -0.5f)
            {
            	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                // The overlay alpha is 1 + min(phase, 0) / 0.5. For example, a phase of -0.25
                // gives 0.5, and -0.5 gives 0.
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, (1.0f + M.MIN(cannonIteration, 0.0f) / 0.5f));
                
            	frameGroup.frames.get(4).draw();
            	frameGroup.frames.get(5).draw();
            	
            	levelInst.glUtil.bindFloatColor(levelInst.globalTint);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            
            // Above the angle threshold, each end frame is rotated about a pivot 262.2 above the
            // centre by the excess angle; otherwise it is only shifted to the paddle edge.
            levelInst.glUtil.bind2DMatrix(extensionAngle > 0.3926991f ?
                            GLKMatrix4TranslateSelf(GLKMatrix4RotateZSelf(GLKMatrix4Translate(bindM, matrix, 0, 262.2f, 0), -(extensionAngle - 0.3926991f)), -extensionSize * 0.5f, -262.2f, 0) : 
                        GLKMatrix4Translate(bindM, matrix, -extensionSize * 0.5f, 0, 0));
            frameGroup.frames.get(1).draw();
            levelInst.glUtil.bind2DMatrix(extensionAngle > 0.3926991f ?
                            GLKMatrix4TranslateSelf(GLKMatrix4RotateZSelf(GLKMatrix4Translate(bindM, matrix, 0, 262.2f, 0), extensionAngle - 0.3926991f), extensionSize * 0.5f, -262.2f, 0) : 
                        GLKMatrix4Translate(bindM, matrix, extensionSize * 0.5f, 0, 0));
            frameGroup.frames.get(3).draw();
            
            if (lockAlpha != 0)
            {
            	levelInst.glUtil.bindFloatColor(levelInst.globalTint, lockAlpha);
            	
            	// End lock frames are drawn only when the paddle is at least 50 wide; the centre
            	// frame is always drawn.
            	if (extensionSize >= 50)
            	{
	        		levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, -extensionSize * 0.5f, 0, 0));
	        		frameGroup.frames.get(8).draw();
	        		levelInst.glUtil.bind2DMatrix(GLKMatrix4Translate(bindM, matrix, extensionSize * 0.5f, 0, 0));
	        		frameGroup.frames.get(10).draw();
            	}
        		levelInst.glUtil.bind2DMatrix(matrix);
        		frameGroup.frames.get(9).draw();
        		
        		levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            }
            
            if (slowIntensity != 0)
            {
            	// While the slow timer runs the emitter is fully opaque; after that it fades with
            	// the intensity.
            	slowEmitterInst.alpha = slowTimeLeft != 0 ? 1.0f : slowIntensity;
            	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            	// The slow effect sits 45 units up, just beyond each paddle end by extensionRange,
            	// mirrored on the right.
            	slowEmitterInst.drawWithMatrix(GLKMatrix4Translate(bindM, matrix, -extensionSize * 0.5f - extensionRange, 45.0f, 0), levelInst.globalTint);
            	slowEmitterInst.drawWithMatrix(GLKMatrix4ScaleSelf(GLKMatrix4Translate(bindM, matrix, extensionSize * 0.5f + extensionRange, 45.0f, 0), -1, 1, 1), levelInst.globalTint);
                levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            	
            }
        }
        else
        {
            levelInst.glUtil.bind2DMatrix(matrix);
        	frameGroup.frames.get(11).draw();
            
            destroyEmitterInst[0].drawWithMatrix(matrix);
            destroyEmitterInst[1].drawWithMatrix(matrix);
        }
        
    }
    
    @Override
    public void drawEffectWithMatrix(GLKMatrix4 modelViewMatrix)
    {
    }
    
    
    private static GLKMatrix4 opM = new GLKMatrix4();
    private static GLKMatrix4 tmp1M4 = new GLKMatrix4();
    private static GLKMatrix4 tmp2M4 = new GLKMatrix4();

    
    @Override
    public Object initFromData(NSData data, IntRef index, LevelInst aLevelInst)
    {
        return this;
    }
    
    /**
     * Reads back fields in saveToData's order. Effects are cleared first, then the two timed
     * effects (slow, ball magnet) are restarted through their apply methods so their emitters
     * exist.
     */
    @Override
    public void loadFromData(NSData data, IntRef index)
    {
        // load bodies
        {
            Box2DStreamer.loadBody(body, data, index, true, false);
            // Resets the joint target to the restored position so the joint doesn't pull the body
            // back to its old target.
            mouseJoint.setTarget(body.getPosition());
        }
        
        removeAllEffects();
        
        cannonFireTimesLeft = data.getBytes(cannonFireTimesLeft, index, F.sizeof(cannonFireTimesLeft));
        cannonIteration = data.getBytes(cannonIteration, index, F.sizeof(cannonIteration));
        // Read as an int because saveToData writes it with appendInt.
        setExtension(data.getIntAtIndex(index));
        
        // Size and angle are snapped to the targets so a loaded game doesn't animate the
        // extension.
        extensionSize = targetExtensionSize;
        extensionAngle = targetExtensionAngle;
        extensionRange = 262.2f * M.sinf(extensionAngle);
        
        extensionTimeLeft = data.getBytes(extensionTimeLeft, index, F.sizeof(extensionTimeLeft));
        updateExtension();
        lockTimeLeft = data.getBytes(lockTimeLeft, index, F.sizeof(lockTimeLeft));
        lockAlpha = data.getBytes(lockAlpha, index, F.sizeof(lockAlpha));
        
        // Read into a local and passed to applySlowForTime so the emitter and timer are set up
        // together.
        float slowTimeLeft = data.getFloatAtIndex(index);
        applySlowForTime(slowTimeLeft);
        slowIntensity = data.getBytes(slowIntensity, index, F.sizeof(slowIntensity));
        // A slow that is still fading, with timer 0 but intensity above 0, needs its emitter
        // recreated by hand.
        if (slowIntensity != 0 && slowEmitterInst == null)
            slowEmitterInst = this.particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(10), 0, Util.FloatPointZero(), true, true);

        oneTimeBallMagnet = data.getBytes(oneTimeBallMagnet, index, F.sizeof(oneTimeBallMagnet));
        float ballMagnetTimeLeft = data.getFloatAtIndex(index);
        applyBallMagnetForTime(ballMagnetTimeLeft);
        
        translationMultiplier = data.getBytes(translationMultiplier, index, F.sizeof(translationMultiplier));

        // Positions restart from the restored body x, discarding any input in progress.
        prevTranslatedPosition = translatedPosition = initialPosition = body.getPosition().x;

        updateMouseJoint = data.getBytes(updateMouseJoint, index, F.sizeof(updateMouseJoint));
        velocity = data.getBytes(velocity, index, F.sizeof(velocity));
        goldBonusIndicatorTimeLeft = data.getBytes(goldBonusIndicatorTimeLeft, index, F.sizeof(goldBonusIndicatorTimeLeft));
    }
    
    /**
     * The order here defines the stream format; any field added here must be read at the same
     * point in loadFromData.
     */
    @Override
    public void saveToData(NSMutableData data)
    {
        Box2DStreamer.saveBody(body, data, true, false);
        data.appendBytes(cannonFireTimesLeft, F.sizeof(cannonFireTimesLeft));
        data.appendBytes(cannonIteration, F.sizeof(cannonIteration));
        data.appendInt(extension);
        data.appendBytes(extensionTimeLeft, F.sizeof(extensionTimeLeft));
        data.appendBytes(lockTimeLeft, F.sizeof(lockTimeLeft));
        data.appendBytes(lockAlpha, F.sizeof(lockAlpha));
        data.appendBytes(slowTimeLeft, F.sizeof(slowTimeLeft));
        data.appendBytes(slowIntensity, F.sizeof(slowIntensity));
        data.appendBytes(oneTimeBallMagnet, F.sizeof(oneTimeBallMagnet));
        data.appendBytes(ballMagnetTimeLeft, F.sizeof(ballMagnetTimeLeft));
        data.appendBytes(translationMultiplier, F.sizeof(translationMultiplier));
        data.appendBytes(updateMouseJoint, F.sizeof(updateMouseJoint));
        data.appendBytes(velocity, F.sizeof(velocity));
        data.appendBytes(goldBonusIndicatorTimeLeft, F.sizeof(goldBonusIndicatorTimeLeft));
    }
    
    @Override
    public void postSaveToData(NSMutableData data)
    {
    }
    
}
