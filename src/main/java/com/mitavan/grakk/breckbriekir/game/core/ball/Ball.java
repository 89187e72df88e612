/*
 * A ball in a brick-breaking game. It is simulated as a Box2D dynamic circle and drawn as a
 * textured octagon in drawing units that are 200 times the physics coordinates. iterateByDelta
 * runs once per frame. It advances the ball through spawning, in-play, regaining and destroyed
 * states, keeps its speed at 810·velocityMultiplier, steers it away from near-horizontal and
 * near-vertical paths, and counts down the timed destruction, extra-gold and speed effects.
 * Collision hooks record contacts and spawn effects, which iterateByDelta later resolves. Sticking
 * to a paddle or brick replaces the ball's own body with an offset fixture on the host's body.
 * saveToData/loadFromData and postSaveToData/postLoadFromData serialize the same fields in
 * matching order.
 */
package com.mitavan.grakk.breckbriekir.game.core.ball;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.DamagableObject;
import com.mitavan.grakk.breckbriekir.game.core.DamagingObject;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.Upgrades;
import com.mitavan.grakk.breckbriekir.game.core.WorldManifoldExt;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Brick;
import com.mitavan.grakk.breckbriekir.game.core.brick.BrickLink;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUp;
import com.mitavan.grakk.breckbriekir.game.core.projectile.BallOverloadProjectile;
import com.mitavan.grakk.breckbriekir.game.core.ui.BallStreakBonusIndicator;
import com.mitavan.grakk.breckbriekir.game.core.ui.GoldBonusIndicator;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class Ball extends PositionedObject implements DamagingObject
{
    /**
     * Guards the one-time creation of the shared frame-bundle holder returned by
     * sharedFrameGroupBundleRef.
     */
    private static dispatch_once_t onceToken1 = new dispatch_once_t();
    private static ObjectRef<FrameGroupBundle> frameGroupBundleRef = null;
    /**
     * Guards the one-time build of the octagon vertex array in frameVertexArray.
     */
    private static dispatch_once_t onceToken2 = new dispatch_once_t();
    private static VertexArray frameVertexArray = null;

    /**
     * Collision sounds looked up by BallDestructionEffectType value in applyDamagableCollision.
     * That branch only runs for fiery, icy and lightning effects, so only the first three entries
     * are read there.
     */
    private static String[] destructionEffectSoundNames  = {
            "Ball-Collision-Fiery",
            "Ball-Collision-Icy",
            "Ball-Collision-Lightning",
            null,
            null,
    };

    /**
     * Sounds played when a timed destruction effect is applied, indexed by effect value. The array
     * length is deNone's value, and applyDestructionEffect returns before indexing when given
     * deNone.
     */
    final static String[] soundNamesDestructionEffect = U.createArray(Core.BallDestructionEffectType.deNone.getValue(), new String[]{
            "Ball-Effect-Fiery-Apply",
            "Ball-Effect-Icy-Apply",
            "Ball-Effect-Lightning-Apply",
            "Ball-Effect-Massive-Apply",
            "Ball-Effect-Overload-Apply",
    }, false);

    /**
     * Pool for the random bonus effect given after a regain; F.arc4random() % 4 picks one of these
     * four entries, so deMassive is never chosen there.
     */
    public static final Core.BallDestructionEffectType[] effects = {
            Core.BallDestructionEffectType.deFiery,
            Core.BallDestructionEffectType.deIcy,
            Core.BallDestructionEffectType.deLightning,
            Core.BallDestructionEffectType.deOverload,
    };

    /**
     * Creates the single holder lazily and returns the same holder every time. Its value stays
     * null until setFrameGroupBundle runs, and initAt and ballTypeDidUpdate read
     * frameGroups.get(0) from it, so it must be set before any ball is created.
     */
    public static ObjectRef<FrameGroupBundle> sharedFrameGroupBundleRef() {
        F.dispatch_once(onceToken1, new ExtendedRunnable<Object>() {
            public void callback() {
                frameGroupBundleRef = new ObjectRef<FrameGroupBundle>();
                frameGroupBundleRef.value = null;
            }
        });
        return frameGroupBundleRef;
    }

    public static FrameGroupBundle sharedFrameGroupBundle() {
        return sharedFrameGroupBundleRef().value;
    }

    public static void setFrameGroupBundle(FrameGroupBundle aFrameGroupBundle) {
        sharedFrameGroupBundleRef().value = aFrameGroupBundle;
    }

    /**
     * Builds the shared eight-vertex fan used by the GL_TRIANGLE_FAN draws with count 8 below. The
     * radius 1/cos(π/8) puts the octagon's edge midpoints on the unit circle, so a unit-radius
     * disc texture is not clipped.
     */
    public static VertexArray frameVertexArray() {
        F.dispatch_once(onceToken2, new ExtendedRunnable<Object>() {
            public void callback() {
                // At cos(π/8) ≈ 0.924 this gives a vertex radius of about 1.082.
                float radius = 1.0f / M.cosf(0.125f*M.PI);
                float[] vertexData = U.createArray(32, new float[]{
                        -1.0f, -1.0f, 0.0f, 0.0f,
                         1.0f, -1.0f, 1.0f, 0.0f,
                        -1.0f,  1.0f, 0.0f, 1.0f,
                         1.0f,  1.0f, 1.0f, 1.0f,
                });

                // Fills all 32 floats (8 vertices × x, y, u, v) at angles 1.375π + 0.25π·i, i.e.
                // 247.5°, 292.5° and so on, 45° apart and offset 22.5° from the axes. u and v map
                // x and y from [-1, 1] to [0, 1], so the texture keeps its aspect.
                for (int i = 0; i < 8; i++) {
                    vertexData[i*4  ] = radius*M.cosf((1.375f + 0.25f * i)*M.PI);
                    vertexData[i*4+1] = radius*M.sinf((1.375f + 0.25f * i)*M.PI);
                    vertexData[i*4+2] = 0.5f * (vertexData[i*4] + 1.0f);
                    vertexData[i*4+3] = 0.5f * (vertexData[i*4+1] + 1.0f);
                }

                frameVertexArray = new VertexArray().initWithVertexData(vertexData, F.sizeof(vertexData), 2, GLUtil.texture2DVertexAttributes, true);
            }
        });
        return frameVertexArray;
    }

    /**
     * shape, fixtureDef and bodyDef are reused whenever the ball moves between its own body and a
     * host's body, so their settings persist across sticking and release.
     */
    public CircleShape shape = new CircleShape();
    public FixtureDef fixtureDef = new FixtureDef();
    public BodyDef bodyDef = new BodyDef();
    /**
     * Last physics position, cached by destroy so worldPosition and position still answer after
     * body is cleared.
     */
    public Vector2 position = new Vector2();

    public LevelInst levelInst;
    public FrameGroupBundle frameGroupBundle;
    /**
     * Bundle in use before a destruction effect replaced frameGroupBundle; endDestructionEffect
     * restores it.
     */
    public FrameGroupBundle overriddenFrameGroupBundle;
    public FrameGroupInst baseFrameGroupInst;

    /**
     * Either the ball's own dynamic body or, while stuck, the brick or paddle body it is attached
     * to.
     */
    public Body body;
    /**
     * Null while stuck to a brick, because no ball fixture is put on a brick's body.
     */
    public Fixture fixture;

    /**
     * Non-null means the ball is stuck; shape's position then holds the ball's offset from the
     * host body's origin.
     */
    public GameObject stickedObject;

    public Core.BallState ballState = Core.BallState.getItem(0);
    /**
     * Set only when a ball leaves the paddle; the next endContact consumes it so that contact does
     * not trigger resetVelocities.
     */
    public boolean justReleasedFromPaddle;

    /**
     * Effect implied by the level's ball type, derived in ballTypeDidUpdate and initFromData.
     */
    public Core.BallDestructionEffectType ballTypeDestructionEffect = Core.BallDestructionEffectType.getItem(0);
    /**
     * Active timed effect, deNone when none; frameGroupOverrideTimeLeft is its remaining time.
     */
    public Core.BallDestructionEffectType destructionEffect = Core.BallDestructionEffectType.getItem(0);
    public float frameGroupOverrideTimeLeft;
    
    /**
     * Emitter that follows the ball while a destruction effect is active.
     */
    public EmitterInst overriddenEmitterInst;

    /**
     * Effect objects spawned on contact, indexed by effect value; only the fiery, icy and
     * lightning entries are instantiated, matching the branch that uses them.
     */
    private static Class<? extends BallDestructionEffect>[] destructionEffectClasses = (Class<? extends BallDestructionEffect>[])new Class[] {
            BallExplosion.class,
            BallFreeze.class,
            BallLightning.class,
            null,
            null };

    /**
     * Strength passed to spawned effect objects. Each effect hit lowers it by
     * destructionEffectPowerDecrement, and iterateByDelta refills it.
     */
    public float destructionEffectPower;
    public float destructionEffectPowerDecrement;
    public float destructionEffectPowerResetTimeLeft;

    public EmitterInst extraGoldEffectEmitterInst;
    public float extraGoldEffectTimeLeft;

    /**
     * Seconds left of the speed boost; -1 marks a permanent boost, which is never counted down.
     */
    public float velocityIncreaseTimeLeft;
    /**
     * Current speed factor; targetVelocityMultiplier is what it approaches in iterateByDelta.
     */
    public float velocityMultiplier;
    public float targetVelocityMultiplier;

    /**
     * Four-slot ring buffer of drawn positions, animation frame fractions and accumulated times.
     * While a speed boost runs, it is sampled by drawEchoWithMatrix to draw trailing copies.
     * prevPositionIndex is the newest slot.
     */
    public FloatPoint[] prevPositions = U.createFloatPointArray(4, true);
    public float[] prevPositionFrameIndices = new float[4];
    public float[] prevPositionTimes = new float[4];
    public int prevPositionIndex;

    /**
     * Drawn position from the previous frame, used to detect line crossings for regaining and
     * splitting.
     */
    public FloatPoint prevPosition = new FloatPoint();

    /**
     * When nonzero, getNormalizedPolarVelocity uses its direction for the next velocity instead of
     * the current one, then clears it.
     */
    public Vector2 paddleReflectionVector  = new Vector2();

    /**
     * 0 means no paddle contact. A new paddle hit sets 1, and iterateByDelta then steps it to 2, 3
     * and 4 on following frames. endContact with the paddle resets it to 0, or keeps 1 while a
     * stick is pending.
     */
    public int paddleContact;
    /**
     * Counts overlapping contacts with the level's bottom body; loss and regain checks in
     * iterateByDelta depend on whether it is zero.
     */
    public int bottomContact;
    /**
     * Only decremented here, once per frame while positive.
     */
    public int isAttractedByPaddle;

    public float paddleContactTimeLeft;

    public boolean needToStickToPaddle;

    /**
     * Breakable bricks damaged in the current streak; streakIteration is the seconds left before
     * the streak ends without another hit.
     */
    public int streakBrickCount;
    public BallStreakBonusIndicator streakIndicator;
    public float streakIteration;

    /**
     * Spawn and regain progress from 0 to 1, advancing at 2 per second; negative values delay a
     * spawn.
     */
    public float movementIteration;
    /**
     * Animation frames to play during a regain, chosen so the roll ends on a whole animation
     * cycle.
     */
    public float movementFramesLeft;

    /**
     * Requests a steering pass in iterateByDelta after the ball leaves its last damagable contact.
     */
    public boolean resetVelocities;
    /**
     * Frames left before getNormalizedPolarVelocity adds a 1° nudge to an otherwise unchanged
     * direction.
     */
    public int nextRandomVelocityAdjustment;
    /**
     * Tri-state. A damagable hit turns 0 into 1. A paddle hit turns 1 into 0 and anything else
     * into -1. A later damagable hit leaves -1 unchanged.
     */
    public int anyBrickCollisionSinceLastPaddleCollision;

    /**
     * 0 means no detonation pending; otherwise progress toward 1 over 0.75 s, at which point the
     * stored collectable parameters are used.
     */
    public float detonateIteration;
    public Class detonateCollectableClass;
    public SceneObjectTemplate detonateCollectableObjectTemplate;
    public int detonateCollectableCount;

    /**
     * Damagable objects currently touching the ball. An object here is not damaged again until
     * endContact removes it.
     */
    public NSMutableArray damagableObjectContacts;

    /**
     * Overlay fade state: positive values fade in toward 1, negative values fade out toward 0, and
     * 0 means no overlay is drawn.
     */
    public float overlayEffectRotationIteration;
    public float overlayEffectAlphaIteration;
    public Frame overlayEffectFrame;

    /**
     * Creates the ball's own body at aPosition given in drawing units, and sets speed and spawn
     * state. The shared frame bundle must already be set.
     */
    public Ball initAt(FloatPoint aPosition, boolean immediate, LevelInst aLevelInst) {
        this.levelInst = aLevelInst;
        ballTypeDidUpdate();
        frameGroupBundle = sharedFrameGroupBundle();
        baseFrameGroupInst = FrameGroupInst.initFromFrameGroup(frameGroupBundle.frameGroups.get(0));
        bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        // Drawing units are converted to physics units with Core.worldScale, the inverse direction
        // of the scl(200) in position().
        bodyDef.position.set(aPosition.x*Core.worldScale, aPosition.y*Core.worldScale);
        bodyDef.gravityScale = 0;
        body = this.levelInst.world.createBody(bodyDef);
        body.setUserData(this);
        shape = new CircleShape();
        // 0.15 physics units becomes 30 drawing units after the ×200 in position(), the same 30
        // used as the draw scale in drawWithMatrix.
        shape.setRadius(0.14999999f);
        fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        // Restitution 1 and friction 0 make bounces lossless; normalizeVelocity corrects any
        // remaining speed drift.
        fixtureDef.restitution = 1.0f;
        fixtureDef.friction = 0.0f;
        // Category 8 with mask 7 means ball fixtures never collide with each other, because 8 & 7
        // is 0.
        fixtureDef.filter.categoryBits = 8;
        fixtureDef.filter.maskBits = 7;
        fixture = body.createFixture(fixtureDef);
        fixture.setUserData(this);

        // Must exist before any collision hook runs, since applyDamagableCollision and endContact
        // use it without a null check.
        damagableObjectContacts = new NSMutableArray(3);

        destructionEffect = Core.BallDestructionEffectType.deNone;

        // On speed-ball levels the boost is permanent: time -1 sets velocityMultiplier and the
        // target at once, and later boosts are ignored.
        if (this.levelInst.levelRestriction == Core.MissionObjectiveType.motFinishLevelWithSpeedBall) {
            applyVelocityIncreaseForTime(-1.0f);
        } else {
            // Without a boost the factor is 1 plus the level's base increase, e.g. 1.1 for a base
            // of 0.1.
            velocityMultiplier = targetVelocityMultiplier = this.levelInst.ballBaseVelocityIncrease + 1.0f;
        }

        prevPosition.set(aPosition);

        // A non-immediate ball keeps its default state. Starting movementIteration at -0.5 makes
        // the spawn sequence wait 0.25 s at 2 per second before the Ball-Spawn sound and the
        // fly-in start.
        if (immediate)
            ballState = Core.BallState.bsInPlay;
        else
            movementIteration = -0.5f;

        // Twelve unsteered frames pass before the first random 1° direction nudge.
        nextRandomVelocityAdjustment = 12;

        return this;
    }

    /**
     * Creates a new in-play ball at the given ball's drawn position and reapplies its timed
     * effects with their remaining times.
     */
    private Ball initByCopyingBall(Ball ball, LevelInst aLevelInst) {
        initAt(ball.position(P.FP.next()), true, aLevelInst);
        copyEffectsFromBall(ball);
        return this;
    }

    /**
     * Restores a saved ball. The body is built inside loadFromData because body is null here;
     * fields come from data starting at index.
     */
    public Ball initFromData(NSData data, IntRef index, LevelInst aLevelInst) {
        this.levelInst = aLevelInst;
        frameGroupBundle = sharedFrameGroupBundle();
        baseFrameGroupInst = FrameGroupInst.initFromFrameGroup(frameGroupBundle.frameGroups.get(0));
        ballTypeDestructionEffect = (levelInst.ballType == Core.BallType.btFiery) ? Core.BallDestructionEffectType.deFiery :
                (levelInst.ballType == Core.BallType.btIcy) ? Core.BallDestructionEffectType.deIcy :
                        (levelInst.ballType == Core.BallType.btLightning) ? Core.BallDestructionEffectType.deLightning :
                                (levelInst.ballType == Core.BallType.btOverload) ? Core.BallDestructionEffectType.deOverload :
                                        Core.BallDestructionEffectType.deNone;
        destructionEffect = Core.BallDestructionEffectType.deNone;

        loadFromData(data, index);
        return this;
    }

    /**
     * Removes the ball's emitters and effects and caches its position. When the ball is stuck, the
     * body belongs to the host, so only the ball's own fixture is removed; for bricks that fixture
     * is null. body is null afterwards.
     */
    public void destroy() {
        if (overriddenEmitterInst != null) {
            levelInst.particleSystem.removeParticlesOfEmitterInst(overriddenEmitterInst);
        }
        if (extraGoldEffectEmitterInst != null) {
            levelInst.particleSystem.removeParticlesOfEmitterInst(extraGoldEffectEmitterInst);
        }
        removeAllEffects();
        position.set(body.getPosition());
        if (stickedObject == null)
            levelInst.world.destroyBody(body);
        else if (fixture != null)
            body.destroyFixture(fixture);
        body = null;
    }

    /**
     * Refreshes the base frames and recomputes the type effect when the level's ball type changes;
     * other ball types map to deNone.
     */
    public void ballTypeDidUpdate() {
        frameGroupBundle = sharedFrameGroupBundle();
        baseFrameGroupInst = new FrameGroupInst(frameGroupBundle.frameGroups.get(0));
        ballTypeDestructionEffect = (levelInst.ballType == Core.BallType.btFiery) ? Core.BallDestructionEffectType.deFiery :
                (levelInst.ballType == Core.BallType.btIcy) ? Core.BallDestructionEffectType.deIcy :
                        (levelInst.ballType == Core.BallType.btLightning) ? Core.BallDestructionEffectType.deLightning :
                                (levelInst.ballType == Core.BallType.btOverload) ? Core.BallDestructionEffectType.deOverload :
                                        Core.BallDestructionEffectType.deNone;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isReactive() {
        return true;
    }

    /**
     * Counts as an effect hit while a destruction effect is active, otherwise as a plain
     * collision.
     */
    public Core.DamageSource damageSource() {
        return (destructionEffect != Core.BallDestructionEffectType.deNone) ? Core.DamageSource.dsBallEffect : Core.DamageSource.dsBallCollision;
    }

    public Core.DamageType damageType() {
        return Core.DamageType.dtCollision;
    }

    /**
     * Scratch vectors shared by all balls. position() is not reentrant, but it copies the result
     * into dst before returning.
     */
    private static Vector2 position_tmp1Vector2 = new Vector2();
    private static Vector2 position_tmp2Vector2 = new Vector2();

    /**
     * Physics-space position, falling back to the cached position once destroy has cleared body.
     */
    public Vector2 worldPosition(Vector2 dst) {
        return (body!=null)?dst.set(body.getPosition()):dst.set(position);
    }

    /**
     * Returns the drawn position: physics position plus any stuck offset, times 200, then bent by
     * the spawn or regain animation.
     */
    public FloatPoint position(FloatPoint dst) {
        Vector2 result;
        if (body != null)
            result = position_tmp1Vector2.set(body.getPosition());
        else
            result = position_tmp1Vector2.set(position);

        if (stickedObject != null)
            result.add(shape.getPosition());

        result.scl(200f);

        if (ballState == Core.BallState.bsSpawning) {
            // Spawn source x moves right by 50 drawing units per life, e.g. 3 lives gives
            // 0.5·(1080 + 300) = 690. Its y is 40 units off the view's height plus level offset.
            Vector2 sourcePosition = position_tmp2Vector2.set(0.5f * (1080.0f + ((float)levelInst.lives * 100.0f)),
                    levelInst.viewSize.height + levelInst.levelOffset - 30.0f - 10.0f);
            sourcePosition.set(result.x - sourcePosition.x, result.y - sourcePosition.y);
            // The result is real minus (real − source)·factor. At t = 0 this is the source and at
            // t = 1 the real position; x follows (1 − t)^1.25 and y follows Util.bubbleUpInterval.
            sourcePosition.x *= M.powf(1.0f - M.MAX(movementIteration,0.0f), 1.25f);
            sourcePosition.y *= 1.0f - Util.bubbleUpInterval(M.MAX(movementIteration,0.0f));
            result.sub(sourcePosition);
        } else if (ballState == Core.BallState.bsRegaining) {
            // Regain target is the paddle position in drawing units with y lowered by 30. The
            // offset toward it is scaled by t^1.25 on x and by Util.bubbleDownAndUpInterval on y,
            // so at t = 0 the ball is drawn where it really is.
            Vector2 targetPosition = levelInst.paddle.worldPosition(position_tmp2Vector2);
            targetPosition.scl(200.0f);
            targetPosition.y -= 30.0f;

            targetPosition.sub(result);
            targetPosition.x *= M.powf(movementIteration, 1.25f);
            targetPosition.y *= Util.bubbleDownAndUpInterval(movementIteration);
            result.add(targetPosition);
        }
        return dst.set(result.x, result.y);
    }

    public Core.SaveType saveType() {
        return Core.SaveType.stDynamic;
    }

    public Body getBody() {
        return body;
    }

    public float verticalVelocity() {
        return body.getLinearVelocity().y;
    }

    /**
     * Rescales the velocity to 810·velocityMultiplier drawing units per second, converted by
     * worldScale. A zero velocity is left alone to avoid dividing by zero, and differences within
     * 0.1% are skipped.
     */
    public void normalizeVelocity() {
        Vector2 velocity = body.getLinearVelocity();
        if (velocity.x != 0 || velocity.y != 0) {
            float coefficient = (810.0f*velocityMultiplier * Core.worldScale) / velocity.len();
            if (M.fabsf(coefficient-1.0f) > 0.001f) {
                body.setLinearVelocity(P.V2.next(velocity.x * coefficient, velocity.y * coefficient));
            }
        }
    }

    /**
     * Puts the target speed in x and the heading in y, with the angle from atan2(vx, vy) measured
     * off the +y axis. Returns true only when the heading was changed, and only then does
     * iterateByDelta apply it.
     */
    public boolean getNormalizedPolarVelocity(FloatPoint polarVelocity) {
        Vector2 velocity = body.getLinearVelocity();
        polarVelocity.x = (810.0f*velocityMultiplier * Core.worldScale);

        boolean result;
        // A pending paddle reflection wins over all other corrections and is used only once.
        if (paddleReflectionVector.x != 0.0f || paddleReflectionVector.y != 0.0f) {
            polarVelocity.y = M.atan2f(paddleReflectionVector.x, paddleReflectionVector.y);
            paddleReflectionVector = new Vector2(Vector2.Zero);
            result = true;
        } else {
            nextRandomVelocityAdjustment--;
            polarVelocity.y = M.atan2f(velocity.x, velocity.y);
            // angleDistance is how far the heading is from horizontal (±π/2). Its sign tells
            // whether the heading leans toward +y or −y, and the horizontal sign tells left or
            // right.
            float angleDistance = M.fabsf(M.fabsf(polarVelocity.y)-0.5f*M.PI);
            float angleHorizontalSign = Util.signf(polarVelocity.y);
            float angleVerticalSign = Util.signf(M.fabsf(polarVelocity.y)-0.5f*M.PI);
            // Within 30° of horizontal the heading is pushed 12° further from horizontal during
            // paddle contact and 6° otherwise, capped at 30°. Example: 80° is 10° off, the
            // vertical sign is −1, so the new heading is 90° − 16° = 74°.
            if (angleDistance < 0.5235988f) {
                // An exactly horizontal heading has no lean, so it is treated as leaning the −1
                // way.
                angleVerticalSign = (angleVerticalSign != 0)?angleVerticalSign:-1.0f;
                polarVelocity.y = ((0.5f*M.PI) + M.MIN(angleDistance + ((paddleContact != 0)?0.20943952f:0.10471976f), 0.5235988f)*angleVerticalSign)*angleHorizontalSign;
                result = true;
            } else if (angleDistance > 1.4835299f) {
                // A perfectly vertical heading has no sign. Balls at x ≥ 2.7 physics units (540
                // drawn, half of 1080) tilt toward +x, others toward −x.
                angleHorizontalSign = (angleHorizontalSign != 0)?angleHorizontalSign:(2.7f <= body.getPosition().x)?1.0f:-1.0f;
                polarVelocity.y = ((0.5f*M.PI) + M.MAX(angleDistance - 0.017453292f, 1.4835299f) * angleVerticalSign)*angleHorizontalSign;
                result = true;
            } else if (nextRandomVelocityAdjustment <= 0) {
                nextRandomVelocityAdjustment = 12;
                polarVelocity.y += 0.017453292f;
                result = true;
            } else
                result = false;
        }
        return result;
    }

    /**
     * Rolls the ball-type effect. The level's ball type selects the matching upgrade by offset
     * from btFiery/utBallTypeFiery, so callers check ballType before calling. Example: upgrade
     * value 20 with multiplier 0.75 gives a 0.15 chance, 0.165 with the tablet, then scaled by the
     * gift multiplier.
     */
    public boolean shouldApplyBallTypeEffectWithTypeMultiplier(float typeMultiplier) {
        Upgrades upgrades = levelInst.profile.upgrades;
        Core.UpgradeType upgradeType = Core.UpgradeType.getItem((levelInst.ballType.value - Core.BallType.btFiery.value) + Core.UpgradeType.utBallTypeFiery.value);
        float randomFloat = Util.randomFloat();
        float chance = upgrades.currentValueOfUpgrade(upgradeType)*0.01f*typeMultiplier;
        return (randomFloat <= ((upgrades.isTabletAcquired(Core.TabletType.ttIncreasedBallEffectChance))?1.1f:1.0f)*chance*levelInst.profile.giftManager.ballTypeChanceMultiplier);
    }

    /**
     * Extra effect only at the upgrade's maximum level, with chance extraValueAtMaxLevelOfUpgrade
     * percent, raised by 10% with the tablet.
     */
    public boolean shouldApplyBallTypeExtraEffect() {
        Upgrades upgrades = levelInst.profile.upgrades;
        Core.UpgradeType upgradeType = Core.UpgradeType.getItem((levelInst.ballType.value - Core.BallType.btFiery.value) + Core.UpgradeType.utBallTypeFiery.value);
        float chance = 0.01f*upgrades.extraValueAtMaxLevelOfUpgrade(upgradeType)*((upgrades.isTabletAcquired(Core.TabletType.ttIncreasedBallEffectChance))?1.1f:1.0f);
        return (upgrades.currentLevelOfUpgrade(upgradeType) == upgrades.maxLevelOfUpgrade(upgradeType)) &&
               (Util.randomFloat() <= chance);
    }

    /**
     * Walls only play a sound; the bounce itself is handled by Box2D.
     */
    public void applyWallCollisionAt(WorldManifold manifold) {
        levelInst.playSound("Ball-Collision-Soft");
    }

    /**
     * Handles a hit on a damagable object. Returns 0 for an object already in contact and for
     * icy-effect hits, and 1 otherwise. Effect hits spawn an effect object at the contact point
     * with the current power.
     */
    public int applyDamagableCollision(DamagableObject object, WorldManifold manifold) {
        int result;
        if (!damagableObjectContacts.containsObject(object)) {
            if (this.anyBrickCollisionSinceLastPaddleCollision != -1)
                this.anyBrickCollisionSinceLastPaddleCollision = 1;

            damagableObjectContacts.addObject(object);

            Core.BallDestructionEffectType effect = destructionEffect;
            float effectPower = destructionEffectPower;
            // Without an active effect, fiery, icy and lightning balls may trigger their effect
            // for this one hit.
            if (effect == Core.BallDestructionEffectType.deNone &&
               ((levelInst.ballType == Core.BallType.btFiery) ||
                (levelInst.ballType == Core.BallType.btIcy) ||
                (levelInst.ballType == Core.BallType.btLightning)) &&
                shouldApplyBallTypeEffectWithTypeMultiplier(1.0f)) {
                // Maps the ball type to its destruction effect by the same offset between btFiery
                // and deFiery.
                effect = Core.BallDestructionEffectType.getItem(levelInst.ballType.value + (Core.BallDestructionEffectType.deFiery.getValue() - Core.BallType.btFiery.value));
                // A successful extra roll grants the full timed effect; otherwise only this hit
                // uses the effect at power 1, shown by a brief overlay flash.
                if (shouldApplyBallTypeExtraEffect()) {
                    applyDestructionEffect(effect, PowerUp.effectTimeOfBallDestructionEffect(effect));
                } else {
                    effectPower = 1.0f;
                    applyOverlayFrame(levelInst.gameTexture.frameGroupBundles.get(8 + effect.getValue()).frameGroups.get(3).frames.get(0));
                }
            }

            // Fiery and lightning effects spawn on every damagable hit, icy only on bricks; any
            // other effect falls through to the plain collision branch.
            if ((effect == Core.BallDestructionEffectType.deFiery) ||
                (effect == Core.BallDestructionEffectType.deIcy && object instanceof Brick) ||
                (effect == Core.BallDestructionEffectType.deLightning)) {
                try {
                    // The contact point is converted from physics to drawing units before the
                    // effect object is placed.
                    levelInst.createdGameObjects.addObject(destructionEffectClasses[effect.getValue()].newInstance().initAt(Util.FloatPointMake(P.FP.next(),
                        manifold.getPoints()[0].x / Core.worldScale, manifold.getPoints()[0].y / Core.worldScale), object, effectPower, this));
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Power drops by the decrement, and the decrement shrinks by 10% each hit.
                // Example: 1 → 0.5 (decrement now 0.45) → 0.05 (0.405) → 0, clamped.
                this.destructionEffectPower = M.MAX(destructionEffectPower - destructionEffectPowerDecrement, 0.0f);
                destructionEffectPowerDecrement *= 0.9f;
                levelInst.playSound(destructionEffectSoundNames[effect.getValue()]);

                result = (effect == Core.BallDestructionEffectType.deIcy)?0:1;
            } else {
                // While extra gold is active, each plain hit adds a gold sparkle burst at the
                // ball.
                if (extraGoldEffectTimeLeft != 0.0f) {
                    levelInst.particleSystem.addEmitterInstWithEmitter(
                            levelInst.gameTexture.emitterBundles.get(0).emitters.get(1),
                            0,
                            position(P.FP.next()),
                            true,
                            true);
                }
                levelInst.playSound("Ball-Collision-Soft");
                result = 1;
            }
        } else
            result = 0;
        return result;
    }

    final static String[] soundNamesBrickLinkCollision = {
            "Ball-Collision-Chain-01",
            "Ball-Collision-Chain-02",
            "Ball-Collision-Chain-03",
    };

    /**
     * Sparks at the contact point facing the contact normal, with one of three chain sounds chosen
     * at random.
     */
    public void applyBrickLinkCollision(BrickLink brickLink, WorldManifold manifold) {
        EmitterInst emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(
                levelInst.gameTexture.emitters.get(0),
                0,
                Util.FloatPointMake(P.FP.next(),
                        manifold.getPoints()[0].x / Core.worldScale, manifold.getPoints()[0].y / Core.worldScale),
                true,
                true);
        emitterInst.setAngle(M.atan2f(manifold.getNormal().x, -manifold.getNormal().y));
        levelInst.playSound(soundNamesBrickLinkCollision[(F.arc4random() % 3)]);
    }

    /**
     * The same spark effect without damage; also used for the paddle landing splashes in
     * iterateByDelta.
     */
    public void applyNonDamagingCollision(Object object, WorldManifold manifold) {
        EmitterInst emitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(
                levelInst.gameTexture.emitters.get(0),
                0,
                Util.FloatPointMake(P.FP.next(),
                        manifold.getPoints()[0].x / Core.worldScale, manifold.getPoints()[0].y / Core.worldScale),
                true,
                true);
        emitterInst.setAngle(M.atan2f(manifold.getNormal().x, -manifold.getNormal().y));
        levelInst.playSound("Ball-Collision-Soft");
    }

    static Vector2 correctPaddleCollisionNormalAt_tmp1Vector2 = new Vector2();

    /**
     * Treats the paddle surface as an arc around radiusPositionAt(x). When the ball center is at
     * least 1.3185 from that point and within extensionAngle of the −y axis, the contact normal is
     * replaced with the unit radial direction, so the bounce follows the curve.
     */
    public void correctPaddleCollisionNormalAt(Contact contact) {
        Vector2 ballPosition = body.getPosition();
        Vector2 normal = correctPaddleCollisionNormalAt_tmp1Vector2.set(ballPosition).sub(levelInst.paddle.radiusPositionAt(ballPosition.x));
        float distance = normal.len();
        if (distance >= 1.3185f && M.fabsf(M.atan2f(normal.x, -normal.y)) <= levelInst.paddle.extensionAngle) {
            normal.scl(1.0f/distance);
            contact.getManifold().setLocalNormal(normal);
        }
    }

    /**
     * With the magnet on, the ball is flagged and sticks during the next iterateByDelta rather
     * than inside the collision hook.
     */
    public void applyPaddleCollisionAt(WorldManifold manifold) {
        if (levelInst.paddle.isBallMagnetOn()) {
            needToStickToPaddle = true;
            applyNonDamagingCollision(null, manifold);
        } else if (velocityIncreaseTimeLeft != 0.0f) {
            applyNonDamagingCollision(null, manifold);
        }
        // Only the first touch of a contact plays the sound and sets paddleContact; a ball just
        // released from the paddle does not count.
        if (!justReleasedFromPaddle && paddleContact == 0) {
            this.anyBrickCollisionSinceLastPaddleCollision = (this.anyBrickCollisionSinceLastPaddleCollision == 1)?0:-1;
            paddleContact = 1;
            levelInst.playSound("Ball-Collision-Soft");
        }
        // Caps speed at three times the target: a coefficient below 1 means the ball is faster
        // than that and is scaled down.
        if (paddleContact != 0) {
            Vector2 velocity = body.getLinearVelocity();
            if (velocity.x != 0 || velocity.y != 0) {
                float coefficient = ((810.0f * velocityMultiplier * Core.worldScale) * 3.0f) / velocity.len();
                if (coefficient < 1.0f)
                    body.setLinearVelocity(P.V2.next(velocity.x * coefficient, velocity.y * coefficient));
            }
        }
    }

    /**
     * Counts breakable-brick damage toward a streak and refreshes the 0.8 s streak window. The
     * indicator appears on the fourth brick and increments on each one after that.
     */
    public void objectDamaged(DamagableObject object) {
        if (ballState == Core.BallState.bsDestroyed)
            return;
        if (object instanceof BreakableBrick) {
            streakBrickCount++;
            streakIteration = 0.8f;
            if (streakBrickCount >= 4) {
                if (streakIndicator == null)
                    streakIndicator = (BallStreakBonusIndicator) levelInst.createdVirtualGameObjects.addAndReturnObject(new BallStreakBonusIndicator().initAt(position(P.FP.next()), levelInst));
                else
                    streakIndicator.increment();
            }
        }
    }

    /**
     * Pays the indicator's value into gold and the streak bonus, updates the longest streak, shows
     * a gold bonus popup and removes the indicator. It does nothing if no indicator exists.
     */
    public void endStreak() {
        if (streakIndicator != null) {
            levelInst.goldEarned += streakIndicator.value;
            levelInst.streakBonus += streakIndicator.value;
            levelInst.setLongestStreak(M.MAX(levelInst.longestStreak, streakIndicator.value));
            levelInst.createdVirtualGameObjects.addObject(new GoldBonusIndicator().initAt(((BallStreakBonusIndicator)streakIndicator).position, streakIndicator.value, levelInst));
            streakIndicator.finish();
            streakIndicator = null;
        }
    }

    /**
     * Only the level's bottom body is counted; other contacts are handled when they end.
     */
    public void beginContact(Object object, Fixture aFixture) {
        if (object == levelInst && aFixture.getBody() == levelInst.bottomBody) {
            bottomContact++;
        }
    }

    /**
     * Damage is credited when contact ends, after the object leaves damagableObjectContacts.
     */
    public void endContact(Object object, Fixture aFixture) {
        if (object == levelInst && aFixture.getBody() == levelInst.bottomBody) {
            bottomContact--;
        } else if (object == levelInst.paddle) {
            // A pending stick keeps paddleContact at 1 so the contact stays active until
            // iterateByDelta attaches the ball.
            paddleContact = (needToStickToPaddle)?1:0;
            if (needToStickToPaddle || justReleasedFromPaddle) {
                paddleReflectionVector = Vector2.Zero.cpy();
            }
        } else if (object instanceof DamagableObject) {
            damagableObjectContacts.removeObject(object);
            objectDamaged((DamagableObject) object);
        }
        // The first contact end after leaving the paddle only clears the flag. Later ends of
        // non-paddle contacts request a steering pass once no damagable contacts remain.
        if (justReleasedFromPaddle) {
            justReleasedFromPaddle = false;
        } else if (object != levelInst.paddle && damagableObjectContacts.count() == 0) {
            resetVelocities = true;
        }
    }

    /**
     * Splits the ball into count balls fanned 30° apart around the current velocity. For count 2
     * the offsets are ±15°; for 3 they are −30°, 0° and +30°. i = 0 always reuses this ball,
     * because only 0 equals 0/2.
     */
    public void splitIntoBalls(int count) {
        Vector2 velocity = P.V2.next(body.getLinearVelocity());
        for (int i = 0; i < count; i++) {
            Ball ball = (i != (i/2))?(new Ball().initByCopyingBall(this, levelInst)):this;
            float angle = (i -(count-1.0f)*0.5f)*M.PI/6.0f;
            float cos = M.cosf(angle);
            float sin = M.sinf(angle);
            ball.body.setLinearVelocity(P.V2.next(velocity.x*cos - velocity.y*sin, velocity.x*sin + velocity.y*cos));
            // Without an active effect each resulting ball flashes the split overlay from frame
            // group 4.
            if (destructionEffect == Core.BallDestructionEffectType.deNone)
                ball.applyOverlayFrame(frameGroupBundle.frameGroups.get(4).frames.get(0));
            if (i != (i/2))
                levelInst.createdBalls.addObject(ball);
        }
        levelInst.playSound("Ball-Split");
    }

    /**
     * In deferred mode it stores the parameters and starts a 0.75 s glow; iterateByDelta calls
     * back with immediately = true when it completes. In immediate mode it scatters the
     * collectables in a ring and marks the ball destroyed.
     */
    public void detonateToCollectables(Class<? extends Collectable> collectableClass, SceneObjectTemplate collectableObjectTemplate, int collectableCount, boolean immediately) {
        if (!immediately) {
            this.detonateCollectableClass = collectableClass;
            this.detonateCollectableObjectTemplate = collectableObjectTemplate;
            this.detonateCollectableCount = collectableCount;
            this.detonateIteration = 0.001f;
            levelInst.playSound("Ball-DetonationGlow");
        } else {
            Vector2 pos = worldPosition(detonateToCollectables_tmp1Vec);
            Vector2 vel = body.getLinearVelocity();
            // The ring radius is 5/sin(π/n): for 4 collectables 5/0.707 ≈ 7.07 drawing units. A
            // single collectable sits at the center.
            float radius = (collectableCount > 1)?(5.0f/M.sinf(M.PI/collectableCount)):0.0f;
            float angleOffset = Util.randomFloat();
            pos.scl(200.0f);
            for (int i = 0; i < collectableCount; i++) {
                // Each collectable sits at 25–100% of the radius, on evenly spaced angles rotated
                // by a random fraction of a turn. It inherits the ball's velocity plus an outward
                // impulse of 0.1875 scaled the same way.
                float radiusScale = 0.25f + 0.75f*Util.randomFloat();
                float angle = (i/((float)collectableCount) + angleOffset)*2.0f*M.PI;
                float cos = radiusScale*M.cosf(angle);
                float sin = radiusScale*M.sinf(angle);

                try {
                    Collectable collectable = collectableClass.newInstance().initOnTheFlyAt(
                                Util.FloatPointMake(P.FP.next(), pos.x+radius*cos, pos.y+radius*sin),
                                collectableObjectTemplate, levelInst);
                    collectable.body.setLinearVelocity(vel);
                    collectable.body.applyLinearImpulse(new Vector2(0.1875f*cos, 0.1875f*sin),
                            collectable.body.getPosition(), true);

                    levelInst.createdGameObjects.addObject(collectable);
                } catch (Exception e) {
                    D.error(e);
                }
            }

            removeAllEffects();
            // The next iterateByDelta returns true for a destroyed ball so its owner can remove
            // it.
            ballState = Core.BallState.bsDestroyed;
            levelInst.playSound("Ball-DetonateToCollectables");
        }
    }

    /**
     * Replaces the ball's body with the brick's body, keeping the offset in shape. No fixture is
     * added to the brick. It does nothing if the ball is already stuck.
     */
    public void stickToBrick(Brick brick) {
        if (this.stickedObject == null) {
            this.shape.setPosition(P.V2.next(this.body.getPosition()).sub(brick.worldPosition(P.V2.next())));
            this.levelInst.world.destroyBody(this.body);
            this.body = brick.body;
            this.fixture = null;
            this.stickedObject = brick;
        }
    }

    /**
     * Attaches the ball to the paddle as a sensor fixture on the paddle body. It gives up if the
     * ball lies more than extensionAngle from the −y axis around the arc center. afterAnimation
     * only controls the sound.
     */
    public void stickToPaddleAfterAnimation(boolean afterAnimation) {
        if (this.stickedObject == null) {
            Vector2 ballPosition = P.V2.next(body.getPosition());
            Vector2 paddlePosition = this.levelInst.paddle.worldPosition(P.V2.next());
            Vector2 paddleRadiusPosition = this.levelInst.paddle.radiusPositionAt(ballPosition.x);

            ballPosition.sub(paddleRadiusPosition);
            if ((M.PI - M.fabsf(M.atan2f(ballPosition.x, ballPosition.y))) > this.levelInst.paddle.extensionAngle)
                return;

            // Places the ball exactly 1.461 from the arc center along its current direction, then
            // expresses that point relative to the paddle body origin.
            ballPosition.scl(1.4610001f/ballPosition.len());
            ballPosition.add(P.V2.next(paddleRadiusPosition).sub(paddlePosition));

            this.levelInst.world.destroyBody(this.body);
            this.shape.setPosition(ballPosition);
            this.body = this.levelInst.paddle.body;
            // Copies the paddle fixture's filter so the sensor filters like the paddle, and marks
            // it a sensor so it adds no physical response.
            fixtureDef.filter.categoryBits = body.getFixtureList().get(0).getFilterData().categoryBits;
            fixtureDef.filter.maskBits = body.getFixtureList().get(0).getFilterData().maskBits;
            fixtureDef.isSensor = true;
            this.fixture = this.body.createFixture(fixtureDef);
            this.fixture.setUserData(this);
            this.stickedObject = this.levelInst.paddle;
            // A stuck ball must not carry a pending reflection into its release.
            this.paddleReflectionVector.set(Vector2.Zero);
            if (afterAnimation) {
                levelInst.playSound("Ball-StickToPaddle");
            }
        }
    }

    /**
     * Keeps a paddle-stuck ball between x = 0.15 and 5.25 physics units (30 to 1050 drawn, inside
     * the 1080 width by one radius). The fixture is recreated because its offset cannot be moved
     * in place.
     */
    public void stickedPaddleDidMove() {
        Vector2 ballPosition = P.V2.next(this.body.getPosition());
        if (this.stickedObject != null)
            ballPosition = ballPosition.add(this.shape.getPosition());
        if (!Util.inRange(ballPosition.x, 0.14999999f, 5.25f)) {
            this.body.destroyFixture(this.fixture);
            ballPosition.x = Util.ensureRange(ballPosition.x, 0.14999999f, 5.25f);
            float paddleRadiusPosition = this.levelInst.paddle.radiusPositionAt(ballPosition.x).x;
            // y is body y − (√(1.461² − dx²) − 1.311), with dx the distance from the arc center.
            // At dx = 0 both branches give 0.15, since 1.461 − 1.311 = 0.15.
            ballPosition.y = this.body.getPosition().y - ((ballPosition.x != paddleRadiusPosition) ? (M.sqrtf(Util.sqrf(1.4610001f) - Util.sqrf(paddleRadiusPosition - ballPosition.x)) - 1.311f) : 0.14999999f);
            this.shape.setPosition(ballPosition.sub(this.body.getPosition()));
            this.fixture = this.body.createFixture(fixtureDef);
            this.fixture.setUserData(this);
        }
    }

    /**
     * Release direction from the paddle's arc center to the ball, or zero when not stuck to the
     * paddle.
     */
    public Vector2 getStickedPaddleReleaseVector(Vector2 dst) {
        Vector2 vector;
        if (this.stickedObject != this.levelInst.paddle)
            vector = dst.set(Vector2.Zero);
        else {
            Vector2 ballPosition = P.V2.next(this.body.getPosition()).add(this.shape.getPosition());
            Vector2 paddleRadiusPosition = this.levelInst.paddle.radiusPositionAt(ballPosition.x);
            vector = dst.set(ballPosition).sub(paddleRadiusPosition);
        }
        return vector;
    }

    /**
     * Recreates the ball's own body at the stuck position and restores its normal filter. It
     * launches the ball with the vector, or with the stuck offset if the vector is zero, then
     * snaps its speed to the target.
     */
    public void releaseFromStickWithVector(Vector2 vector) {
        if (this.stickedObject != null) {
            if (this.fixture != null) {
                this.body.destroyFixture(this.fixture);
            }
            Vector2 offset = this.shape.getPosition();

            // bodyDef still holds the dynamic type and zero gravity from creation; only its
            // position is updated here.
            P.V2.next(bodyDef.position.set(this.body.getPosition()).add(offset));

            // The offset must be cleared before the fixture is created, because fixtureDef shares
            // this shape.
            this.shape.setPosition(Vector2.Zero);

            this.body = this.levelInst.world.createBody(bodyDef);
            this.body.setUserData(this);

            fixtureDef.filter.categoryBits = 8;
            fixtureDef.filter.maskBits = 7;
            fixtureDef.isSensor = false;
            this.fixture = this.body.createFixture(fixtureDef);
            this.fixture.setUserData(this);
            this.body.applyLinearImpulse((vector.x != 0 || vector.y != 0)?vector:offset, this.body.getPosition(), true);
            normalizeVelocity();
            resetVelocities = false;
            // Only paddle releases set the flag, so the first contact end afterwards does not
            // trigger a steering pass.
            this.justReleasedFromPaddle = (this.stickedObject == this.levelInst.paddle);
            this.stickedObject = null;

            // While boosted, the echo history is reset to the release point so trailing copies do
            // not stretch back to the old position.
            if (this.velocityIncreaseTimeLeft != 0) {
                position(prevPositions[0]);
                for (int i = 1; i < 4; i++) {
                    prevPositions[i].set(prevPositions[0]);
                }
            }
        }
    }

    /**
     * Starts or continues the overlay fade-in. A visible or fading-in overlay keeps its alpha,
     * while a hidden or fading-out one restarts at 0.001.
     */
    public void applyOverlayFrame(Frame frame) {
        overlayEffectFrame = frame;
        overlayEffectAlphaIteration = M.MAX(overlayEffectAlphaIteration, 0.001f);
        overlayEffectRotationIteration = 0.0f;
    }

    /**
     * The apply sound plays even when the effect is refused. Only in-play balls with a nonzero
     * time get the effect.
     */
    public void applyDestructionEffect(Core.BallDestructionEffectType aDestructionEffect, float time) {
        if (aDestructionEffect == Core.BallDestructionEffectType.deNone)
            return;

        levelInst.playSound(soundNamesDestructionEffect[aDestructionEffect.getValue()]);
        if (ballState != Core.BallState.bsInPlay || time == 0.0f)
            return;

        // Reapplying the same effect restores full power and extends the time to the larger of
        // remaining and new.
        if (destructionEffect  == aDestructionEffect) {
            destructionEffectPower = 1.0f;
            destructionEffectPowerDecrement = 0.5f;
            destructionEffectPowerResetTimeLeft = 1.2f;
            frameGroupOverrideTimeLeft = M.MAX(frameGroupOverrideTimeLeft, time);
        } else {
            // A different effect first ends the current one so its bundle and emitter are restored
            // and removed.
            if (destructionEffect != Core.BallDestructionEffectType.deNone)
                endDestructionEffect();

            destructionEffect = aDestructionEffect;
            destructionEffectPower = 1.0f;
            destructionEffectPowerDecrement = 0.5f;
            destructionEffectPowerResetTimeLeft = 1.2f;
            overriddenFrameGroupBundle = frameGroupBundle;
            // Effect art comes from bundle 8 + effect value and the effect emitter from emitter
            // bundle 1 + effect value.
            frameGroupBundle = levelInst.gameTexture.frameGroupBundles.get(8 + aDestructionEffect.getValue());
            baseFrameGroupInst.setFrameGroup(frameGroupBundle.frameGroups.get(0));
            applyOverlayFrame(frameGroupBundle.frameGroups.get(3).frames.get(0));

            overriddenEmitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(
                    levelInst.gameTexture.emitterBundles.get(1 + aDestructionEffect.getValue()).emitters.get(0),
                    0,
                    Util.FloatPointZero(),
                    false,
                    true);
            overriddenEmitterInst.sourceObject = this;
            updateEffectEmitterInst(overriddenEmitterInst);
            
            frameGroupOverrideTimeLeft = time;
        }
    }

    /**
     * Restores the saved bundle and starts the overlay fade-out at -1. Callers invoke it only
     * while an effect is active, since it needs overriddenFrameGroupBundle.
     */
    public void endDestructionEffect() {
        destructionEffect = Core.BallDestructionEffectType.deNone;
        frameGroupBundle = overriddenFrameGroupBundle;
        baseFrameGroupInst.setFrameGroup(frameGroupBundle.frameGroups.get(0));
        overriddenFrameGroupBundle = null;
        overlayEffectAlphaIteration = -1.0f;

        levelInst.particleSystem.removeEmitterInst(overriddenEmitterInst);
        overriddenEmitterInst = null;

        frameGroupOverrideTimeLeft = 0.0f;
    }

    /**
     * Same pattern as applyDestructionEffect: the sound always plays, and an active effect is
     * extended to the larger time instead of gaining a second emitter.
     */
    public void applyExtraGoldEffectForTime(float time) {
        levelInst.playSound("Ball-ExtraGold-Apply");
        if (this.ballState != Core.BallState.bsInPlay || time == 0.0f)
            return;

        if (extraGoldEffectTimeLeft != 0.0f) {
            extraGoldEffectTimeLeft = M.MAX(extraGoldEffectTimeLeft, time);
        } else {
            extraGoldEffectEmitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(
                    levelInst.gameTexture.emitterBundles.get(0).emitters.get(0),
                    0,
                    Util.FloatPointZero(),
                    false,
                    true);
            extraGoldEffectEmitterInst.sourceObject = this;
            updateEffectEmitterInst(extraGoldEffectEmitterInst);
            extraGoldEffectTimeLeft = time;
        }
    }

    /**
     * Starts a speed boost; time -1 makes it permanent and skips the sound. Once permanent, every
     * later call returns early.
     */
    public void applyVelocityIncreaseForTime(float time) {
        if (time != -1.0f)
            levelInst.playSound("Ball-Speed-Apply");
        if ((this.ballState != Core.BallState.bsInPlay && time != -1.0f) || velocityIncreaseTimeLeft == -1.0f || time == 0.0f)
            return;

        Core.BallState prevBallState = ballState;
        // Temporarily in play so position() gives the unanimated position for the echo history.
        ballState = Core.BallState.bsInPlay;
        prevPositions[0] = position(P.FP.next());
        ballState = prevBallState;
        // Frame fraction is iteration / frame count, the same form used when sampling the history
        // in iterateByDelta.
        prevPositionFrameIndices[0] = baseFrameGroupInst.iteration / baseFrameGroupInst.frameGroup.frames.count();
        for (int i = 1; i < 4; i++) {
            prevPositions[i] = prevPositions[0];
            prevPositionFrameIndices[i] = prevPositionFrameIndices[0];
            prevPositionTimes[i] = 0.0f;
        }
        prevPositionIndex = 0;
        // A permanent boost applies at once; a timed one only raises the target, which
        // velocityMultiplier then approaches. Example: base increase 0.1 gives 1.35.
        if (time == -1.0f) {
            velocityMultiplier = targetVelocityMultiplier = levelInst.ballBaseVelocityIncrease + 1.0f + 0.25f;
            velocityIncreaseTimeLeft = -1.0f;
        } else  {
            targetVelocityMultiplier = levelInst.ballBaseVelocityIncrease + 1.0f + 0.25f;
            velocityIncreaseTimeLeft = M.MAX(velocityIncreaseTimeLeft, time);
        }
    }

    /**
     * Reapplies the given ball's effects with their remaining times, so this ball gets its own
     * emitters. The apply methods require this ball to be in play.
     */
    public void copyEffectsFromBall(Ball ball) {
        if (ball.destructionEffect != Core.BallDestructionEffectType.deNone)
            applyDestructionEffect(ball.destructionEffect, ball.frameGroupOverrideTimeLeft);
        if (ball.extraGoldEffectTimeLeft != 0.0f)
            applyExtraGoldEffectForTime(ball.extraGoldEffectTimeLeft);
        if (ball.velocityIncreaseTimeLeft != 0.0f)
            applyVelocityIncreaseForTime(ball.velocityIncreaseTimeLeft);
    }

    /**
     * Emitter velocity is the ball's physics velocity scaled by 50.
     */
    public void updateEffectEmitterInst(EmitterInst emitterInst) {
        Vector2 velocity = P.V2.next(body.getLinearVelocity()); velocity.scl(50.0f);
        emitterInst.velocity = Util.FloatPointMakePool(velocity.x, velocity.y);
    }

    /**
     * Ends the destruction effect and extra gold and pays out any streak; the speed boost is left
     * as it is.
     */
    public void removeAllEffects() {
        if (destructionEffect != Core.BallDestructionEffectType.deNone)
            endDestructionEffect();

        if (extraGoldEffectEmitterInst != null) {
            levelInst.particleSystem.removeEmitterInst(extraGoldEffectEmitterInst);
            extraGoldEffectEmitterInst = null;
            extraGoldEffectTimeLeft = 0.0f;
        }

        endStreak();

    }

    /**
     * Per-frame update. It returns true when the ball should be removed, either lost past the
     * bottom or destroyed, and false otherwise.
     */
    public boolean iterateByDelta(float delta) {
        FloatPoint pos = position(P.FP.next());
        switch (ballState) {
            case bsSpawning: {
                float prevMovementIteration = movementIteration;
                // Spawning advances at 2 per second, so it completes 0.5 s after movementIteration
                // reaches 0.
                movementIteration = M.MIN(movementIteration + delta / 0.5f, 1.0f);
                // If one frame jumps from below 0 straight to 1, the landing runs on the following
                // call.
                if (prevMovementIteration < 0.0f && movementIteration >= 0.0f) {
                    levelInst.playSound("Ball-Spawn");
                } else if (movementIteration == 1.0f) {
                    WorldManifold manifold = new WorldManifoldExt();
                    levelInst.paddle.worldPosition(manifold.getPoints()[0]);
                    manifold.getNormal().set(0.0f, 1.0f);

                    applyNonDamagingCollision(null, manifold);
                    levelInst.playSound("Ball-StickToPaddle");
                    ballState = Core.BallState.bsInPlay;
                }
                break;
            }
            case bsInPlay: {
                float levelOffset = levelInst.levelOffset;
                // Loss requires touching the bottom body and being more than 30 drawing units
                // beyond the view's height line or either side of the view width centered on 1080.
                if (bottomContact != 0 && (pos.y > levelInst.viewSize.height + levelOffset + 30.0f || pos.x < (-levelInst.viewSize.width + 1080.0f) * 0.5f - 30.0f || pos.x > (levelInst.viewSize.width + 1080.0f) * 0.5f + 30.0f)) {
                    removeAllEffects();
                    levelInst.playSound("Ball-Destroy");
                    return true;
                } else if (bottomContact == 0 && (((prevPosition.y <= 1530.0f + levelOffset + 82.0f + 30.0f && pos.y > 1530.0f + levelOffset + 82.0f + 30.0f) || (prevPosition.x > 0.0f && pos.x <= 0.0f) || (prevPosition.x < 1080.0f && pos.x >= 1080.0f)) && levelInst.numberOfBallsInState(Core.BallState.bsInPlay, false, true) == 0 && levelInst.numberOfBallsInState(Core.BallState.bsRegaining, false, false) == 0 && levelInst.ballType == Core.BallType.btPersistent && shouldApplyBallTypeEffectWithTypeMultiplier(1.0f))) {
                    removeAllEffects();
                    body.setLinearDamping(8.0f);
                    this.levelInst.particleSystem.addEmitterInstWithEmitter(
                            levelInst.gameTexture.emitters.get(2),
                            0,
                            Util.FloatPointZero(),
                            false,
                            true).sourceObject = this;
                    ballState = Core.BallState.bsRegaining;
                    movementIteration = 0.0f;
                    // Rounds the roll length down to whole animation cycles. Example: 16 frames,
                    // iteration 5, multiplier 1: 5 + 54 = 59, floor(59/16)·16 = 48, minus 5 gives
                    // 43 frames, so the roll ends on frame 0.
                    movementFramesLeft = M.floorf((baseFrameGroupInst.iteration + (810.0f*velocityMultiplier / 30.0f) * 2.0f) / baseFrameGroupInst.frameGroup.frames.count()) * baseFrameGroupInst.frameGroup.frames.count() - baseFrameGroupInst.iteration;
                    levelInst.ballRegaining(this);

                    levelInst.playSound("Ball-Regain");
                } else {
                    if (needToStickToPaddle) {
                        stickToPaddleAfterAnimation(true);
                        needToStickToPaddle = false;
                    }
                    if (stickedObject == null) {
                        // Steers only after contacts end or while touching the paddle. Other
                        // frames just hold speed constant.
                        if (resetVelocities || paddleContact != 0) {
                            FloatPoint polarVelocity = P.FP.next();
                            if (getNormalizedPolarVelocity(polarVelocity)) {
                                // Converts back from polar form: vx = r·sin(θ) and vy = r·cos(θ),
                                // matching atan2(vx, vy).
                                body.setLinearVelocity(P.V2.next(
                                        polarVelocity.x * M.cosf(0.5f * M.PI - polarVelocity.y),
                                        polarVelocity.x * M.sinf(0.5f * M.PI - polarVelocity.y)));

                                body.setAngularVelocity(0.0f);
                            }
                            resetVelocities = false;
                        } else {
                            normalizeVelocity();
                        }
                        // The rolling animation advances 2·810·multiplier/30 frame units per
                        // second, 54 at multiplier 1.
                        baseFrameGroupInst.iterateByDelta((810.0f * delta * velocityMultiplier / 30.0f) * 2.0f);
                    }
                }
                break;
            }
            case bsRegaining: {
                float prevMovementIteration = this.movementIteration;
                // The regain takes 0.5 s. The animation advances by the same fraction of
                // movementFramesLeft, so it lands exactly on the planned frame.
                this.movementIteration = M.MIN(this.movementIteration + delta / 0.5f, 1.0f);
                baseFrameGroupInst.iterateByDelta((this.movementIteration - prevMovementIteration) * movementFramesLeft);
                if (this.movementIteration == 1.0f) {
                    this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitters.get(1), 0, position(P.FP.next()), true, true);
                    Vector2 paddlePosition = this.levelInst.paddle.worldPosition(P.V2.next());
                    paddlePosition.y -= 0.14999999f;
                    this.ballState = Core.BallState.bsInPlay;
                    // Moves the body under the paddle and sticks it with a one-time magnet, so the
                    // ball lands on the paddle.
                    this.body.setTransform(paddlePosition, 0.0f);

                    levelInst.paddle.setOneTimeBallMagnet(true);
                    stickToPaddleAfterAnimation(true);
                    WorldManifold manifold = new WorldManifoldExt();
                    levelInst.paddle.worldPosition(manifold.getPoints()[0]);
                    manifold.getNormal().set(new Vector2(0.0f, 1.0f));
                    applyNonDamagingCollision(null, manifold);
                    // A successful extra roll grants one random effect from the effects pool after
                    // a regain.
                    if (shouldApplyBallTypeExtraEffect()) {
                        Core.BallDestructionEffectType effect = effects[F.arc4random() % 4];
                        applyDestructionEffect(effect, PowerUp.effectTimeOfBallDestructionEffect(effect));
                    }
                }
                break;
            }
            case bsDestroyed: {
                return true;
            }
        }
        if (paddleContactTimeLeft != 0.0f) {
            paddleContactTimeLeft = M.MAX(paddleContactTimeLeft-delta, 0.0f);
        }
        // On the first frame of a paddle hit an overload may fire four projectiles, with a 0.5 s
        // cooldown. The counter then steps on to 4 and stops.
        if (paddleContact == 1) {
            if (paddleContactTimeLeft == 0.0f && ((destructionEffect == Core.BallDestructionEffectType.deOverload) || (levelInst.ballType == Core.BallType.btOverload && shouldApplyBallTypeEffectWithTypeMultiplier(1.0f)))) {
                if (destructionEffect == Core.BallDestructionEffectType.deNone)
                    if (shouldApplyBallTypeExtraEffect())
                        applyDestructionEffect(Core.BallDestructionEffectType.deOverload, PowerUp.effectTimeOfBallDestructionEffect(Core.BallDestructionEffectType.deOverload));
                    else
                        applyOverlayFrame(levelInst.gameTexture.frameGroupBundles.get(8 + Core.BallDestructionEffectType.deOverload.getValue()).frameGroups.get(3).frames.get(0));

                for (int i = 0; i < 4; i++) {
                    // Each projectile aims at a random x in its quarter of the 1080 width.
                    // Example: i = 0 with random 0.5 targets 135; from x = 540 that is −405,
                    // giving a horizontal speed of −405/1080·918 = −344.25.
                    float distance = ((i + 0.125f + 0.75f * Util.randomFloat()) / 4.0f)*1080.0f - pos.x;
                    levelInst.createdGameObjects.addObject(new BallOverloadProjectile().initAt(
                            position(P.FP.next()), Util.FloatPointMake(P.FP.next(), (distance / 1080.0f)*0.6f*1530.0f, 0.0f), levelInst));
                }
                paddleContactTimeLeft = 0.5f;
                levelInst.playSound("Ball-Collision-Overload");
            }
            paddleContact++;
        } else if (Util.inRange(paddleContact,2,3)) {
            paddleContact++;
        }
        // A split ball splits when it crosses the 1305 + levelOffset line toward smaller y while
        // it is the only ball in play, with a 0.75 chance multiplier, into 3 on an extra roll and
        // 2 otherwise.
        if (levelInst.ballType == Core.BallType.btSplit && prevPosition.y > 1305.0f + levelInst.levelOffset && pos.y <= 1305.0f + levelInst.levelOffset && levelInst.numberOfBallsInState(Core.BallState.bsInPlay, false, true) == 1 &&
                shouldApplyBallTypeEffectWithTypeMultiplier(0.75f)) {
            splitIntoBalls((shouldApplyBallTypeExtraEffect())?3:2);
        }

        // Effect time and power regeneration pause while the ball is stuck.
        if (destructionEffect != Core.BallDestructionEffectType.deNone && stickedObject == null) {
            // After 1.2 s without a full reset power snaps back to 1; before that it regains 1 per
            // second. Full power restores the 0.5 decrement and the 1.2 s timer.
            destructionEffectPowerResetTimeLeft = M.MAX(destructionEffectPowerResetTimeLeft - delta, 0.0f);
            if (destructionEffectPowerResetTimeLeft == 0.0f)
                destructionEffectPower = 1.0f;
            else if (destructionEffectPower < 1.0f)
                destructionEffectPower = M.MIN(destructionEffectPower + 1.0f * delta, 1.0f);

            if (destructionEffectPower == 1.0f) {
                destructionEffectPowerDecrement = 0.5f;
                destructionEffectPowerResetTimeLeft = 1.2f;
            }

            frameGroupOverrideTimeLeft = M.MAX(frameGroupOverrideTimeLeft - delta, 0.0f);
            if (frameGroupOverrideTimeLeft != 0.0f)
                updateEffectEmitterInst(overriddenEmitterInst);
            else
                endDestructionEffect();
        }
        // Fade-in takes 0.175 s. A full overlay with no active effect starts fading out, which
        // takes 0.35 s, after which the frame is dropped.
        if (overlayEffectAlphaIteration > 0.0f && overlayEffectAlphaIteration < 1.0f) {
            overlayEffectAlphaIteration = M.MIN(overlayEffectAlphaIteration + delta / 0.175f, 1.0f);
        } else if (overlayEffectAlphaIteration == 1.0f && destructionEffect == Core.BallDestructionEffectType.deNone) {
            overlayEffectAlphaIteration = -1.0f;
        } else if (overlayEffectAlphaIteration < 0.0f) {
            overlayEffectAlphaIteration = M.MIN(overlayEffectAlphaIteration + delta / 0.35f, 0.0f);
            if (overlayEffectAlphaIteration == 0.0f) {
                overlayEffectFrame = null;
            }
        }
        if (overlayEffectAlphaIteration != 0.0f)
            overlayEffectRotationIteration += delta;
        if (extraGoldEffectTimeLeft != 0.0f) {
            extraGoldEffectTimeLeft = M.MAX(extraGoldEffectTimeLeft - delta, 0.0f);
            if (extraGoldEffectTimeLeft != 0.0f) {
                updateEffectEmitterInst(extraGoldEffectEmitterInst);
            } else {
                this.levelInst.particleSystem.removeEmitterInst(extraGoldEffectEmitterInst);
                extraGoldEffectEmitterInst = null;
                extraGoldEffectTimeLeft = 0.0f;
            }
        }
        // A permanent boost (-1) is never decremented. Each boosted frame pushes the current
        // position into the ring buffer with its accumulated time; on expiry the target drops back
        // to the base factor.
        if (velocityIncreaseTimeLeft != 0.0f && this.stickedObject == null) {
            if (this.velocityIncreaseTimeLeft > 0.0f)
                this.velocityIncreaseTimeLeft = M.MAX(this.velocityIncreaseTimeLeft - delta, 0.0f);
            if (this.velocityIncreaseTimeLeft != 0.0f) {
                float prevPositionTime = this.prevPositionTimes[this.prevPositionIndex];
                this.prevPositionIndex = (this.prevPositionIndex + 1) % 4;
                this.prevPositions[this.prevPositionIndex] = pos;
                this.prevPositionFrameIndices[this.prevPositionIndex] =  baseFrameGroupInst.iteration / baseFrameGroupInst.frameGroup.frames.count();
                this.prevPositionTimes[this.prevPositionIndex] = prevPositionTime + delta;
            } else {
                this.targetVelocityMultiplier = 1.0f + levelInst.ballBaseVelocityIncrease;
            }
        }
        if (this.stickedObject == null && targetVelocityMultiplier != velocityMultiplier) {
            // velocityMultiplier moves toward the target in steps of 400·delta, then the speed is
            // rescaled to match.
            velocityMultiplier = Util.approach(velocityMultiplier, targetVelocityMultiplier, 400.0f * delta);
            normalizeVelocity();
        }
        if (isAttractedByPaddle > 0)
            isAttractedByPaddle--;
        // Runs the deferred detonation once the 0.75 s glow completes.
        if (detonateIteration != 0.0f) {
            this.detonateIteration = M.MIN(this.detonateIteration + delta / 0.75f, 1.0f);
            if (this.detonateIteration == 1.0f)
                this.detonateToCollectables(this.detonateCollectableClass, this.detonateCollectableObjectTemplate, this.detonateCollectableCount, true);
        }
        // When 0.8 s pass without a breakable brick, the streak length is reported and the streak
        // is paid out.
        if (streakIteration != 0.0f) {
            streakIteration = M.MAX(streakIteration - delta, 0.0f);
            if (streakIteration == 0.0f) {
                //update streak profile stat
                levelInst.profile.missionManager.streakLengthAcquired(streakBrickCount);
                streakBrickCount = 0;
                endStreak();
            }
        }
        // Saved after all state changes, so next frame's crossing tests compare against this
        // frame's final drawn position.
        prevPosition.set(position(P.FP.next()));
        return false;
    }

    private GLKMatrix4 drawShadowWithMatrix_tmp1M4 = new GLKMatrix4();

    /**
     * The shadow is hidden while an effect overlay is showing. During spawn and regain it grows by
     * up to 25% at the midpoint (1 + 0.25·sin(πt)).
     */
    public void drawShadowWithMatrix(GLKMatrix4 matrix) {
        if (overlayEffectAlphaIteration <= 0.0f || destructionEffect == Core.BallDestructionEffectType.deNone) {
            GLUtil.GLKMatrix4Translate2(drawShadowWithMatrix_tmp1M4, matrix, position(P.FP.next()));
            if (ballState == Core.BallState.bsSpawning || ballState == Core.BallState.bsRegaining)
                GLUtil.GLKMatrix4Scale2Self(drawShadowWithMatrix_tmp1M4, 1.0f + M.sinf(M.MAX(movementIteration, 0.0f) * M.PI) * (0.25f));
            levelInst.glUtil.bind2DMatrix(drawShadowWithMatrix_tmp1M4);
            frameGroupBundle.frameGroups.get(3).frames.get(0).draw();
        }
    }

    /**
     * Draws up to two fading copies behind a boosted free ball at fixed time steps back along the
     * ring buffer. Each copy's position and animation frame are interpolated between the two
     * samples that bracket that time.
     */
    public void drawEchoWithMatrix(GLKMatrix4 matrix) {
        if (velocityIncreaseTimeLeft != 0.0f && stickedObject == null) {
            Vector2 velocity = body.getLinearVelocity();
            float rotation = M.atan2f(velocity.x, -velocity.y);
            levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(M.cosf(rotation), M.sinf(rotation)), Core.UNIFORM_TEXTUREROTATION0);

            levelInst.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(1).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT1);
            levelInst.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(2).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT2);

            baseFrameGroupInst.currentFrame.textureImage.bind();
            float now = prevPositionTimes[prevPositionIndex];
            float alpha = 1.0f;
            FloatPoint[] positions = new FloatPoint[2];
            float[] frameIndices = new float[2];
            int index = (prevPositionIndex + 4 - 1) % 4;
            int i;
            for (i = 0; i < 2; i++) {
                now -= 0.02962963f / velocityMultiplier;
                // Walks back from the newest sample until it finds one no later than the target
                // time. Reaching the newest slot again means the history is too short, and no
                // further copies are drawn.
                while (index != prevPositionIndex && prevPositionTimes[index] > now)
                    index = (index + 4 - 1) % 4;
                if (index != prevPositionIndex) {
                    positions[i] = Util.FloatPointLerpPool(prevPositions[index], prevPositions[(index + 1) % 4], (now - prevPositionTimes[index]) / (prevPositionTimes[(index + 1) % 4] - prevPositionTimes[index]));
                    frameIndices[i] = Util.lerp(prevPositionFrameIndices[index], prevPositionFrameIndices[(index + 1) % 4], (now - prevPositionTimes[index]) / (prevPositionTimes[(index + 1) % 4] - prevPositionTimes[index]));
                    alpha *= 0.5f;
                } else
                    break;
            }
            // Copies are drawn oldest first. With two copies alpha goes 0.25 then 0.5, so the
            // nearer copy is brighter.
            for (i = i - 1; i >= 0; i--) {
                levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(P.M4.next(), matrix, positions[i]), 30.0f));
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, alpha);
                levelInst.glUtil.bindFloatRect(baseFrameGroupInst.frameGroup.frameAtFloatIndex(frameIndices[i]).textureRect, Core.UNIFORM_TEXTURERECT0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
                alpha *= 2.0f;
            }
        }
    }

    private GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();

    /**
     * Rotation follows the velocity so the texture faces the direction of travel; it is 0 while
     * stuck and eases to 0 during a regain.
     */
    public void drawWithMatrix(GLKMatrix4 matrix) {
        float rotation = 0.0f;
        if (stickedObject == null) {
            Vector2 velocity = body.getLinearVelocity();
            rotation = M.atan2f(velocity.x, -velocity.y);
        }
        if (ballState == Core.BallState.bsRegaining)
            rotation *= 1.0f - movementIteration;

        levelInst.glUtil.bind2DMatrix(matrix);
        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(
                GLUtil.GLKMatrix4Translate2(drawWithMatrix_tmp1M4, matrix, position(P.FP.next())),
                ((ballState == Core.BallState.bsSpawning) || (ballState == Core.BallState.bsRegaining)) ? (M.sinf(M.MAX(movementIteration, 0.0f) * M.PI) * (0.25f) + 1.0f) * 30.0f : 30.0f));
        levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(M.cosf(rotation), M.sinf(rotation)), Core.UNIFORM_TEXTUREROTATION0);
        levelInst.glUtil.bindFloatRect(baseFrameGroupInst.currentFrame.textureRect, Core.UNIFORM_TEXTURERECT0);

        // Frames from groups 1 and 2 of the active bundle are bound as extra texture rects for the
        // draw.
        levelInst.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(1).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT1);
        levelInst.glUtil.bindFloatRect(frameGroupBundle.frameGroups.get(2).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT2);

        baseFrameGroupInst.currentFrame.textureImage.bind();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
    }

    private GLKMatrix4 drawEffectWithMatrix_tmp1M4 = new GLKMatrix4();

    /**
     * Draws the effect overlay at |alpha|, rotating it over time for massive and overload effects.
     * With no overlay, it draws the detonation glow at detonateIteration opacity.
     */
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
        if (overlayEffectAlphaIteration != 0.0f) {
            GLUtil.GLKMatrix4Translate2(drawEffectWithMatrix_tmp1M4, matrix, position(P.FP.next()));
            if (destructionEffect == Core.BallDestructionEffectType.deMassive || destructionEffect == Core.BallDestructionEffectType.deOverload) {
                GLKit.GLKMatrix4RotateZSelf(drawEffectWithMatrix_tmp1M4, overlayEffectRotationIteration*810.0f / 30.0f / baseFrameGroupInst.frameGroup.frames.count() * 1.5f*M.PI*2.0f);
            }
            levelInst.glUtil.bind2DMatrix(drawEffectWithMatrix_tmp1M4);
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, M.fabsf(overlayEffectAlphaIteration));
            overlayEffectFrame.draw();
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        } else if (detonateIteration != 0.0f) {
            // The glow uses additive blending, then sets blending back to ONE,
            // ONE_MINUS_SRC_ALPHA.
            GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE);
            levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(drawEffectWithMatrix_tmp1M4, matrix, position(P.FP.next())));
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, detonateIteration);
            frameGroupBundle.frameGroups.get(5).frames.get(0).draw();
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Reads fields in exactly the order saveToData writes them, so both must change together. The
     * body is loaded into an existing one, or built from the saved definition with the same
     * fixture setup as initAt.
     */
    public void loadFromData(NSData data, IntRef index) {
        if (body != null) {
            Box2DStreamer.loadBody(body, data, index, true, false);
        } else {
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 0;
            Box2DStreamer.loadBodyDef(bodyDef, data, index, true, false);
            body = levelInst.world.createBody(bodyDef);
            body.setUserData(this);
            shape.setRadius(0.14999999f);
            fixtureDef.shape = shape;
            fixtureDef.density = 1.0f;
            fixtureDef.restitution = 1.0f;
            fixtureDef.friction = 0.0f;
            fixtureDef.filter.categoryBits = 8;
            fixtureDef.filter.maskBits = 7;
            fixture = body.createFixture(fixtureDef);
            fixture.setUserData(this);
        }
        // ballState is read before the apply calls, because they only restore effects for in-play
        // balls.
        ballState = Core.BallState.getFromData(data, index);
        justReleasedFromPaddle = data.getBytes(justReleasedFromPaddle, index, F.sizeof(justReleasedFromPaddle));
        Core.BallDestructionEffectType destructionEffectType = Core.BallDestructionEffectType.getFromData(data, index);
        // Effects are restored through the apply methods, which recreate emitters and play their
        // sounds. A saved time of 0, or deNone, leaves the effect off.
        applyDestructionEffect(destructionEffectType, data.getFloatAtIndex(index));
        // Saved power values overwrite the defaults that applyDestructionEffect just set.
        destructionEffectPower = data.getBytes(destructionEffectPower, index, F.sizeof(destructionEffectPower));
        destructionEffectPowerDecrement = data.getBytes(destructionEffectPowerDecrement, index, F.sizeof(destructionEffectPowerDecrement));
        destructionEffectPowerResetTimeLeft = data.getBytes(destructionEffectPowerResetTimeLeft, index, F.sizeof(destructionEffectPowerResetTimeLeft));
        applyExtraGoldEffectForTime(data.getFloatAtIndex(index));
        applyVelocityIncreaseForTime(data.getFloatAtIndex(index));
        // Read after applyVelocityIncreaseForTime, so the saved multipliers replace the ones it
        // set.
        velocityMultiplier = data.getBytes(velocityMultiplier, index, F.sizeof(velocityMultiplier));
        targetVelocityMultiplier = data.getBytes(targetVelocityMultiplier, index, F.sizeof(targetVelocityMultiplier));
        data.getBytes(prevPositions, index);
        data.getBytes(prevPositionFrameIndices, index);
        data.getBytes(prevPositionTimes, index);
        prevPositionIndex = data.getBytes(prevPositionIndex, index, F.sizeof(prevPositionIndex));
        prevPosition = data.getBytes(prevPosition, index, F.sizeof(prevPosition));
        paddleReflectionVector = data.getBytes(paddleReflectionVector, index, F.sizeof(paddleReflectionVector));
        paddleContact = data.getBytes(paddleContact, index, F.sizeof(paddleContact));
        bottomContact = data.getBytes(bottomContact, index, F.sizeof(bottomContact));
        paddleContactTimeLeft = data.getBytes(paddleContactTimeLeft, index, F.sizeof(paddleContactTimeLeft));
        needToStickToPaddle = data.getBytes(needToStickToPaddle, index, F.sizeof(needToStickToPaddle));
        streakBrickCount = data.getBytes(streakBrickCount, index, F.sizeof(streakBrickCount));
        streakIteration = data.getBytes(streakIteration, index, F.sizeof(streakIteration));
        movementIteration = data.getBytes(movementIteration, index, F.sizeof(movementIteration));
        movementFramesLeft = data.getBytes(movementFramesLeft, index, F.sizeof(movementFramesLeft));
        resetVelocities = data.getBytes(resetVelocities, index, F.sizeof(resetVelocities));
        nextRandomVelocityAdjustment = data.getBytes(nextRandomVelocityAdjustment, index, F.sizeof(nextRandomVelocityAdjustment));
        anyBrickCollisionSinceLastPaddleCollision = data.getBytes(anyBrickCollisionSinceLastPaddleCollision, index, F.sizeof(nextRandomVelocityAdjustment));
    }

    /**
     * Writes the body, then each field in the order loadFromData reads them. Object references are
     * written separately in postSaveToData.
     */
    public void saveToData(NSMutableData data) {
        Box2DStreamer.saveBody(body, data, true, false);
        data.appendBytes(ballState.getValue(), F.sizeof(ballState));
        data.appendBytes(justReleasedFromPaddle, F.sizeof(justReleasedFromPaddle));
        data.appendBytes(destructionEffect.getValue(), F.sizeof(destructionEffect));
        data.appendBytes(frameGroupOverrideTimeLeft, F.sizeof(frameGroupOverrideTimeLeft));
        data.appendBytes(destructionEffectPower, F.sizeof(destructionEffectPower));
        data.appendBytes(destructionEffectPowerDecrement, F.sizeof(destructionEffectPowerDecrement));
        data.appendBytes(destructionEffectPowerResetTimeLeft, F.sizeof(destructionEffectPowerResetTimeLeft));
        data.appendBytes(extraGoldEffectTimeLeft, F.sizeof(extraGoldEffectTimeLeft));
        data.appendBytes(velocityIncreaseTimeLeft, F.sizeof(velocityIncreaseTimeLeft));
        data.appendBytes(velocityMultiplier, F.sizeof(velocityMultiplier));
        data.appendBytes(targetVelocityMultiplier, F.sizeof(targetVelocityMultiplier));
        data.appendBytes(prevPositions, F.sizeof(FloatPoint.class)*4);
        // 16 bytes holds the four floats of each history array.
        data.appendBytes(prevPositionFrameIndices, 16);
        data.appendBytes(prevPositionTimes, 16);
        data.appendBytes(prevPositionIndex, F.sizeof(prevPositionIndex));
        data.appendBytes(prevPosition, F.sizeof(prevPosition));
        data.appendBytes(paddleReflectionVector, F.sizeof(paddleReflectionVector));
        data.appendBytes(paddleContact, F.sizeof(paddleContact));
        data.appendBytes(bottomContact, F.sizeof(bottomContact));
        data.appendBytes(paddleContactTimeLeft, F.sizeof(paddleContactTimeLeft));
        data.appendBytes(needToStickToPaddle, F.sizeof(needToStickToPaddle));
        data.appendBytes(streakBrickCount, F.sizeof(streakBrickCount));
        data.appendBytes(streakIteration, F.sizeof(streakIteration));
        data.appendBytes(movementIteration, F.sizeof(movementIteration));
        data.appendBytes(movementFramesLeft, F.sizeof(movementFramesLeft));
        data.appendBytes(resetVelocities, F.sizeof(resetVelocities));
        data.appendBytes(nextRandomVelocityAdjustment, F.sizeof(nextRandomVelocityAdjustment));
        data.appendBytes(anyBrickCollisionSinceLastPaddleCollision, F.sizeof(anyBrickCollisionSinceLastPaddleCollision));
    }

    /**
     * Restores references by index, so gameObjects and virtualGameObjects must already be loaded.
     * -2 means stuck to the paddle and -1 means not stuck; any other value is a brick's index.
     */
    public void postLoadFromData(NSData data, IntRef index) {
        int i = data.getIntAtIndex(index);
        if (i == -2) {
            stickToPaddleAfterAnimation(false);
        } else if (i != -1) {
            stickToBrick((Brick) levelInst.gameObjects.get(i));
        }
        damagableObjectContacts = new NSMutableArray(data, index, levelInst.gameObjects);
        streakIndicator = (BallStreakBonusIndicator) levelInst.virtualGameObjects.objectAtIndexFromData(data, index);
    }

    /**
     * Writes references in the order postLoadFromData reads them: stuck host, damagable contacts,
     * streak indicator.
     */
    public void postSaveToData(NSMutableData data) {
        if (stickedObject == levelInst.paddle)
            data.appendInt(-2);
        else
            levelInst.gameObjects.indexOfObjectToData(stickedObject, data);
        damagableObjectContacts.saveIndicesInArray(levelInst.gameObjects, data);
        levelInst.virtualGameObjects.indexOfObjectToData(streakIndicator, data);
    }

    /**
     * Shared scratch vector for the ball position in detonateToCollectables.
     */
    static Vector2 detonateToCollectables_tmp1Vec = new Vector2();
}
