/*
 * Runs one level of a paddle-and-ball brick game on top of a Box2D world. It builds kinematic
 * walls and a paddle, then each frame steps the world and iterates game objects, balls, virtual
 * objects, particles and lightning, and advances a level-state machine that handles adding,
 * taking, finishing and failing. The listener forwards physics contacts to the one-argument
 * callbacks, which call the three-argument versions once for each fixture order and dispatch on
 * the user data of each body. Objects created or destroyed during an iteration wait in created and
 * destroyed lists, and are merged only after the loops finish. The expected call order is
 * initWithViewController, then postLoad (which runs preLoad), then repeated iterateByDelta and
 * drawWithMatrix; saveToData and loadFromData must write and read fields in exactly the same
 * order.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Collision;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.Distance;
import com.badlogic.gdx.physics.box2d.DistanceInput;
import com.badlogic.gdx.physics.box2d.DistanceOutput;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.mitavan.grakk.breckbriekir.game.core.brick.BallContainerBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.BrickLink;
import com.mitavan.grakk.breckbriekir.game.core.brick.UnbreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.mitavan.grakk.breckbriekir.game.core.collectable.GoldCollectable;
import com.mitavan.grakk.breckbriekir.game.core.powerup.PowerUp;
import com.mitavan.grakk.breckbriekir.game.core.projectile.ProjectileObject;
import com.mitavan.grakk.breckbriekir.game.core.ui.KeyIndicator;
import com.mitavan.grakk.breckbriekir.game.core.ui.TabletIndicator;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.ZRunnable;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.UIView;
import com.evvitro.games.lib.particles.ParticleSystem;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundController;
import com.evvitro.games.lib.sound.SoundInstHandler;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.FrameGroupBundle;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.QuakeMovement1D;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;
import com.evvitro.games.lib.vertexanim.LightningSizeParameters;
import com.evvitro.games.lib.vertexanim.LightningVertexData;

import java.util.Locale;

/**
 * Several methods here return zero or true, or do nothing (getTopBodyOffset, getKeyBrickCount,
 * getTabletBrickCounts, getBallBaseVelocityIncrease, getPowerUpForceEffectCoefficient,
 * canTryToAddNextBall and the three draw hooks), so they act as points a subclass can override to
 * shape a level.
 */
public class LevelInst extends Scene {
    // toggles stepping of the physics world
    public static boolean physicsSteppingEnabled = true;
    /**
     * Set from gameData.inGameTexture during init; the frame groups, emitters and ball bundles
     * used in drawing are all looked up from it.
     */
    public FinalTexture gameTexture;

    /**
     * Bound as the color before every draw pass in drawWithMatrix, so changing it tints
     * background, objects, balls and UI together.
     */
    public FloatColor globalTint = new FloatColor();

    public GameData gameData;
    public UIView view;
    public Profile profile;
    /**
     * uiViewSize holds the raw view size, while viewSize is the same size multiplied by drawScale,
     * in the design units that all layout constants such as 1080, 1530 and 1800 use.
     */
    public CGSize uiViewSize;
    public CGSize viewSize;
    public float drawScale;
    /**
     * touchScale converts touch points from view bounds into design units; touchMoved and
     * handleTap multiply by it.
     */
    public float touchScale;
    /**
     * Recorded in touchBegan only while the ball selector is absent or closed; touchMoved measures
     * both paddle translation and drag distance from it.
     */
    public CGPoint initialTouchPosition;

    public Core.GameMode gameMode = Core.GameMode.getItem(0);
    public int difficulty;
    public int levelIndex;
    public Core.MissionObjectiveType levelRestriction = Core.MissionObjectiveType.getItem(0);

    public float tutorialIteration;


    public Core.PaddleType paddleType = Core.PaddleType.getItem(0);
    public Core.PaddleShape paddleShape = Core.PaddleShape.getItem(0);
    public Core.BallType ballType = Core.BallType.getItem(0);
    /**
     * x is half of the width beyond 1080 design units and y is the height beyond 1800, both
     * rounded to thousandths in createWorld; the side and bottom fixtures and the draw offset use
     * them.
     */
    public FloatPoint extraWorldSize = new FloatPoint();

    public World world;
    public LevelInstContactListener contactListener;
    /**
     * Three kinematic bodies that share one BodyDef and carry this level as user data; contact
     * code tells the bottom apart from the others by comparing the body against bottomBody.
     */
    public Body topBody, sideBody, bottomBody;
    public Paddle paddle;
    /**
     * gameObjects is iterated every frame, so new objects go into createdGameObjects and are
     * merged after the loop; balls and virtual objects follow the same pattern with their own
     * created lists.
     */
    public NSMutableArray<GameObject> gameObjects;
    public NSMutableArray<VirtualGameObject> virtualGameObjects;
    public NSMutableArray<GameObject> createdGameObjects;
    public NSMutableArray<VirtualGameObject> createdVirtualGameObjects;
    public NSMutableArray<Ball> balls;
    public NSMutableArray<Ball> createdBalls;
    public SoundInstHandler soundInstHandler;
    /**
     * The wall and paddle bodies get a y velocity of levelMovementSpeed times
     * levelMovementSpeedCoefficient, and the coefficient moves toward
     * targetLevelMovementSpeedCoefficient each frame.
     */
    public float levelMovementSpeed;
    public float levelMovementSpeedCoefficient;
    public float targetLevelMovementSpeedCoefficient;
    /**
     * Recomputed each frame as the paddle's y minus 1530, so it tracks how far the moving walls
     * and paddle have travelled from their start.
     */
    public float levelOffset;
    public QuakeMovement1D levelQuake;
    /**
     * prevLevelStateOfTakingBall is the state that lsTakingBall returns to once its countdown
     * ends; levelStateIteration is the per-state timer that setLevelState loads from
     * Core.levelStateIterations.
     */
    public Core.LevelState levelState = Core.LevelState.getItem(0);
    public Core.LevelState prevLevelStateOfTakingBall = Core.LevelState.getItem(0);
    public float levelStateIteration;
    /**
     * -1 means not computed yet; postLoad replaces it with a count, and brickDestroyed counts it
     * down to zero.
     */
    public int keyBrickCount;
    /**
     * x and y are two independent counters, one per tablet part; hadTablet treats either being
     * positive as having a tablet.
     */
    public FixedPoint tabletBrickCounts;
    /**
     * A nesting counter rather than a flag: each pauseIterationMain adds one, each
     * resumeIterationMain removes one, and the clock only runs while it is zero.
     */
    public int paused;
    public boolean pausedMain;
    /**
     * elapsedTime subtracts startTime from the current time, or from pauseTime while paused, and
     * resuming shifts startTime forward by the paused interval.
     */
    public double startTime, pauseTime;
    /**
     * iterationScale multiplies each frame's delta for gameplay and moves toward
     * targetIterationScale; iterationScaleResetTimeLeft counts down in unscaled time before the
     * target falls back to 1.
     */
    public float targetIterationScale, iterationScale;
    public float iterationScaleResetTimeLeft, iterationScaleAcceleration;
    public float dt = 0;
    /**
     * lives counts balls still waiting in the tray; takeNextBallWithPrevLevelState takes one from
     * it and addBall adds one.
     */
    public int lives, ballCount, reviveCount;
    public float ballBaseVelocityIncrease, powerUpForceEffectCoefficient;
    public int goldEarned, goldLost, goldPickedUp, chainReactionGold;
    public int crystalsPickedUp;
    public int powerUpsPickedUp;
    public NSMutableArray<Frame> relicsPickedUp;

    public int streakBonus, longestStreak;
    public boolean keyPickedUp, tabletPickedUp;
    public int bricksDestroyed;
    public boolean randomStarted;
    /**
     * False from preLoad until the first iterateLevelByDelta, so sounds triggered while the level
     * is being set up are dropped by playSound.
     */
    public boolean canPlaySounds;

    public Frame backgroundFrame;
    public FrameGroup backgroundFrameGroup;
    public GLKMatrix4 backgroundMatrix;
    public FrameGroup uiElementsFrameGroup;

    public GLKMatrix4 levelMatrix;

    /**
     * Created empty in preLoad; every factory in it is iterated, reset, disabled, saved and loaded
     * as a group through allValues.
     */
    public NSMutableDictionary<String, PickableObjectFactory> pickableObjectFactories;
    /**
     * Built with one event per frame in the Collectable-Relic-Any group; generateRelicFrameIndex
     * changes its probabilities after each pick.
     */
    public RandomEventGenerator relicSuffixGenerator;

    /**
     * False from construction until postLoad ends; drawWithMatrix draws nothing until it is set,
     * and iterateLevelByDelta runs warm-up steps when it finds it unset.
     */
    public boolean physicsPrepared;

    /**
     * Exists only when the profile has at least two ball type upgrades and the level is not
     * special; it is destroyed on the first release tap, or on load when the save recorded it as
     * gone.
     */
    public BallSelector ballSelector;

    public LightningVertexData lightningVertexData;
    public NSMutableArray<Lightning> lightnings;

    public ParticleSystem particleSystem;

    public boolean isSpecial;

    public int tutorialType;

    public int iteration;


    /**
     * Reused every frame as scratch lists: cleared, filled during iteration, then removed from the
     * live arrays.
     */
    NSMutableArray<GameObject> destroyedGameObjects;
    NSMutableArray<Ball> destroyedBalls;
    NSMutableArray<VirtualGameObject> destroyedVirtualGameObjects;
    /**
     * Set when a touch drags at least 5 view points or when the ball selector reports activity;
     * handleTap ignores taps while it is set.
     */
    public boolean touchMoved;

    /**
     * Only allocates the reusable destroyed-object lists; the other arrays are created in preLoad.
     */
    public LevelInst() {
        iteration = 0;
        dt = 0;

        physicsPrepared = false;

        destroyedGameObjects = new NSMutableArray<GameObject>().initWithCapacity(3);
        destroyedBalls = new NSMutableArray<Ball>().initWithCapacity(1);
        destroyedVirtualGameObjects = new NSMutableArray<VirtualGameObject>().initWithCapacity(3);
    }

    /**
     * Sets up scaling, textures, lightning data, sound handler and contact listener, but builds no
     * world; preLoad, through postLoad, does that.
     */
    public LevelInst initWithViewController(GLKViewController aViewController, CGSize aViewSize,
            Core.GameMode aGameMode, int aDifficulty, int aLevelIndex, int aBallCount, SceneList scenes) {
        super.initWithScenes(scenes);
        glUtil = GLUtil.sharedUtil();
        gameData = GameData.sharedGameData();
        gameTexture = gameData.inGameTexture;
        profile = Profile.sharedProfile();
        view = aViewController.view;
        uiViewSize = aViewSize;

        // update coordinates
        {
            // Picks the design width or height from the aspect ratio; for example a 540x960 view
            // has ratio 0.5625, so drawScale is 1080/540 = 2 and viewSize becomes 1080x1920, while
            // a 1200x1800 view (ratio about 0.667) gets 1800/1800 = 1.
            float aspectRatio = uiViewSize.width / uiViewSize.height;
            if (aspectRatio <= 0.6f) {
                /// scale for 1080
                drawScale = 1080f / uiViewSize.width;
            } else if (aspectRatio <= 0.62222224f) {
                /// scale for 1120
                drawScale = 1120f / uiViewSize.width;
            } else {
                /// scale for 1800
                drawScale = 1800f / uiViewSize.height;
            }

            // Every later layout constant assumes this scaled size, so anything drawn or placed in
            // design units goes through it.
            viewSize = CGSize.CGSizeMake(uiViewSize.width * drawScale, uiViewSize.height * drawScale);
        }

        // Example: a viewSize width of 1080 over view bounds 360 points wide gives touchScale 3,
        // so a 10-point drag moves the paddle 30 design units.
        touchScale = viewSize.width / aViewController.view.bounds.size.width;
        backgroundFrameGroup = scenes.texture.frameGroupsByName.get("Background");
        backgroundFrame = backgroundFrameGroup.frames.get(0);
        uiElementsFrameGroup = gameTexture.frameGroups.get(6);
        // Scales design units back down to view units; drawWithMatrix multiplies it into every
        // level and UI matrix.
        levelMatrix = GLKit.GLKMatrix4MakeScale(1f / drawScale, 1f / drawScale, 1f);
        // Stretches the background frame independently in x and y so it fills the whole view
        // whatever its aspect ratio.
        backgroundMatrix = GLKit.GLKMatrix4MakeScale(uiViewSize.width / backgroundFrame.rect.size.width,
                uiViewSize.height / backgroundFrame.rect.size.height, 1f);
        gameMode = aGameMode;
        difficulty = aDifficulty;
        levelIndex = aLevelIndex;
        // Uses six beam sizes and ten variations per size, matching the six entries of
        // lightningSizeParameters.
        lightningVertexData = LightningVertexData.initWithSizes(lightningBeamSizes, lightningSizeParameters, lightningBeamVariations,
                Profile.sharedProfile().scenes.texture.frameGroups.get(0).frames.get(5));
        lightningVertexData.glowFrame = scenes.texture.frameGroups.get(0).frames.get(6);
        lightningVertexData.glowWidth = lightningGlowWidth;
        lightningVertexData.sparkleFrame = scenes.texture.frameGroups.get(0).frames.get(7);
        soundInstHandler = SoundController.sharedSoundController().newSoundInstHandler();
        contactListener = new LevelInstContactListener(this);
        // The -1 sentinel tells postLoad to choose between key and tablet bricks; preLoad does not
        // reset it.
        keyBrickCount = -1;
        ballCount = aBallCount;
        ballBaseVelocityIncrease = getBallBaseVelocityIncrease();
        powerUpForceEffectCoefficient = getPowerUpForceEffectCoefficient();
        chainReactionGold = profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralChainReactionGold);
        // While the paddle tutorial flag is unset, tutorial 1 starts with a 0.75 second lead-in,
        // because tutorialIteration counts up from -0.75 before the overlay appears.
        if (!Util.isOneTimeFlagEnabled("Tutorial_Paddle_Movement", false, false)) {
            tutorialType = 1;
            tutorialIteration = -0.75f;
        }
        return this;
    }

    /**
     * Builds the world, the three wall bodies and their fixtures, and a new paddle at the current
     * levelOffset; preLoad and loadFromData both call it.
     */
    public void createWorld() {
        // The old world is disposed before it is replaced, so every body and fixture from the
        // previous world, the old paddle's included, is gone after this call.
        if (world != null) {
            world.dispose();
        }
        // Gravity is set to (0, 10), downward on screen, because y grows toward the bottom wall
        // near y 1800.
        world = new World(new Vector2(), true);
        world.setContinuousPhysics(true);
        world.setContactListener(contactListener);
        world.setGravity(new Vector2(0, 10));

        BodyDef bodyDef = new BodyDef();
        PolygonShape shape = new PolygonShape();

        FixtureDef fixtureDef = new FixtureDef();

        // top
        bodyDef.type = BodyDef.BodyType.KinematicBody;
        bodyDef.position.set(0, levelOffset * Core.worldScale);
        topBody = world.createBody(bodyDef);
        topBody.setUserData(this);
        // sides
        sideBody = world.createBody(bodyDef);
        sideBody.setUserData(this);
        // bottom
        bottomBody = world.createBody(bodyDef);
        bottomBody.setUserData(this);

        fixtureDef.shape = shape;
        fixtureDef.density = 1f;
        fixtureDef.restitution = 0f;
        fixtureDef.friction = 1;
        fixtureDef.filter.categoryBits = 1;
        // Box2D only lets these wall fixtures collide with fixtures whose category bits intersect
        // this mask, and only when those fixtures' masks include category 1.
        fixtureDef.filter.maskBits = 120;

        // Example: a viewSize of 1200x1800 gives x = (1200 - 1080) * 0.5 = 60 and y = 0.
        extraWorldSize.set(
                M.roundf((viewSize.width - 1080) * 0.5f * 1000) / 1000,
                M.roundf((viewSize.height - 1800) * 1000) / 1000
        );

        float topBodyOffset = getTopBodyOffset();

        // top
        shape.setAsBox(2.7f, 0.19999999f, new Vector2(2.7f, topBodyOffset - 0.19999999f), 0);
        topBody.createFixture(fixtureDef).setUserData(this);

        // left
        shape.setAsBox(0.19999999f, (1530 - topBodyOffset) * 0.5f * Core.worldScale, new Vector2(-0.19999999f, ((topBodyOffset + 1530) * 0.5f - 20) * Core.worldScale), 0);
        sideBody.createFixture(fixtureDef).setUserData(this);

        // right
        shape.setAsBox(0.19999999f, (1530 - topBodyOffset) * 0.5f * Core.worldScale, new Vector2(5.6f, ((topBodyOffset + 1530) * 0.5f - 20) * Core.worldScale), 0);
        sideBody.createFixture(fixtureDef).setUserData(this);

        // bottom
        shape.setAsBox((540 + extraWorldSize.x + 80) * Core.worldScale, 0.19999999f, new Vector2(2.7f, (1800 + extraWorldSize.y + 40) * Core.worldScale), 0);
        bottomBody.createFixture(fixtureDef).setUserData(this);

        // Only wider views get these two extra ledges, which lie outside the 1080-wide playfield
        // on the left and right.
        if (extraWorldSize.x != 0) {
            // left
            shape.setAsBox((extraWorldSize.x * 0.5f) * Core.worldScale, 0.19999999f, new Vector2(-(extraWorldSize.x * 0.5f + 80) * Core.worldScale, 7.35f), 0);
            bottomBody.createFixture(fixtureDef).setUserData(this);

            // right
            shape.setAsBox((extraWorldSize.x * 0.5f) * Core.worldScale, 0.19999999f, new Vector2((1080 + extraWorldSize.x * 0.5f + 80) * Core.worldScale, 7.35f), 0);
            bottomBody.createFixture(fixtureDef).setUserData(this);
        }

        // These two outer verticals continue the side walls down to the bottom; with
        // extraWorldSize.y 0 the half height is (1800 - 1530 + 20) * 0.5 = 145 and the centre is
        // (3330 - 20) * 0.5 = 1655, so they span y 1510 to 1800, starting where the inner walls
        // end.
        shape.setAsBox(0.19999999f, (1800 + extraWorldSize.y - 1530 + 20) * 0.5f * Core.worldScale, new Vector2(-(extraWorldSize.x + 40) * Core.worldScale, (3330 + extraWorldSize.y - 20) * 0.5f * Core.worldScale), 0);
        bottomBody.createFixture(fixtureDef).setUserData(this);
        shape.setAsBox(0.19999999f, (1800 + extraWorldSize.y - 1530 + 20) * 0.5f * Core.worldScale, new Vector2((1080 + extraWorldSize.x + 40) * Core.worldScale, (3330 + extraWorldSize.y - 20) * 0.5f * Core.worldScale), 0);
        bottomBody.createFixture(fixtureDef).setUserData(this);
        // Box2D copies the shape into each fixture when the fixture is created, so disposing the
        // single shape that was reused for every fixture is done only after the last
        // createFixture.
        shape.dispose();

        // Reflection picks the paddle class by paddleShape value and places it at x 540, y
        // levelOffset + 1530; any failure is logged as fatal and rethrown as
        // IllegalStateException.
        try {
            paddle = paddleClasses[paddleShape.getValue()].newInstance().initAt(Util.FloatPointMakeNew(540, levelOffset + 1530), this);
        } catch (Exception ex) {
            D.fatal(ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Resets all per-run state and collections, rebuilds the world and queues the first ball;
     * restart also runs this through postLoad.
     */
    public void preLoad() {
        canPlaySounds = false;
        // A high definition profile allows 180 particles, otherwise 60, and the third argument
        // changes from 1 to 0.666.
        particleSystem = new ParticleSystem().initWithMaxParticleCount(
                profile.isHighDefinition ? 180 : 60,
                0,
                profile.isHighDefinition ? 1 : 0.666f
        );

        soundInstHandler.stopAllSounds();

        isSpecial = properties.intForKey("Level-IsSpecial") != 0;

        levelRestriction = profile.missionManager.levelRestriction;
        ballType = isSpecial ? Core.BallType.btAncient : profile.ballType;
        // ballFrameGroupBundles turns the ball type value into an index into
        // gameTexture.frameGroupBundles.
        Ball.setFrameGroupBundle(gameTexture.frameGroupBundles.get(ballFrameGroupBundles[ballType.getValue()]));

        pickableObjectFactories = new NSMutableDictionary<String, PickableObjectFactory>(1);
        relicSuffixGenerator = new RandomEventGenerator(profile.scenes.texture.frameGroupsByName.get("Collectable-Relic-Any").frames.count(), 1f);

        levelMovementSpeedCoefficient = 0;
        targetLevelMovementSpeedCoefficient = 0;
        levelOffset = 0;
        levelQuake = QuakeMovement1D.initWithMaxRadius(0f, 8f);
        gameObjects = new NSMutableArray<GameObject>(500);
        createdGameObjects = new NSMutableArray<GameObject>(3);
        balls = new NSMutableArray<Ball>(10);
        createdBalls = new NSMutableArray<Ball>(3);
        virtualGameObjects = new NSMutableArray<VirtualGameObject>(20);
        createdVirtualGameObjects = new NSMutableArray<VirtualGameObject>(3);
        lightnings = new NSMutableArray<Lightning>(30);

        // Posted to the GL thread through STMainActivity, so ball frames are refreshed there;
        // updateBallType repeats the choice of ball type.
        STMainActivity.instance.runOnGLThread(new ZRunnable(this) {
            @Override
            public void run() {
                ((LevelInst) param).updateBallType();
            }
        });

        paddleType = profile.paddleType;
        paddleShape = profile.paddleShape;
        // Must run after paddleType and paddleShape are set, because createWorld picks the paddle
        // class from paddleShape.
        createWorld();

        // The clock starts with a pause count of 2 and pausedMain set, so two resumes are needed
        // before elapsedTime starts advancing.
        startTime = pauseTime = NSDate.timeIntervalSinceReferenceDate();
        targetIterationScale = 1;
        iterationScale = 1;
        iterationScaleResetTimeLeft = 0;
        paused = 2;
        pausedMain = true;
        // lives starts at the full ball count, and takeNextBallWithPrevLevelState below takes the
        // first ball from it.
        lives = ballCount;
        goldEarned = 0;
        goldLost = 0;
        goldPickedUp = 0;
        crystalsPickedUp = 0;
        relicsPickedUp = new NSMutableArray<Frame>();

        streakBonus = 0;
        keyPickedUp = false;
        tabletPickedUp = false;
        // Assigned directly instead of through setLevelState, so the finishing, power-up and pause
        // logic does not run; the setLevelState inside takeNextBallWithPrevLevelState then
        // compares against lsAddingBall.
        levelState = Core.LevelState.lsAddingBall;
        takeNextBallWithPrevLevelState(Core.LevelState.lsInProgress);

        // The ball selector needs at least two ball type upgrades and a non-special level; its
        // sample texture is loaded only when it exists.
        ballSelector = profile.upgrades.ballTypeUpgradeCount() >= 2 && !isSpecial ? new BallSelector().initForLevelInst(this) : null;
        if (ballSelector != null) {
            gameData.loadInGameBallSamplesTexture();
            // The selector tutorial only starts when no other tutorial is pending and its flag is
            // unset.
            if (tutorialType == 0 && !Util.isOneTimeFlagEnabled("Tutorial_BallSelector", false, false)) {
                tutorialType = 3;
                tutorialIteration = -0.75f;
            }
        }
    }

    /**
     * Counts game objects whose body is dynamic, awake and active; objects without a body, or with
     * static or kinematic bodies, are not counted.
     */
    public int getActiveObjects() {
        int count = 0;
        Body b;
        for(GameObject go : gameObjects ) {
            b = go.getBody();
            if(b != null && b.getType() == BodyDef.BodyType.DynamicBody)
                if(b.isAwake() && b.isActive())
                    count++;
        }
        return count;
    }

    /**
     * preLoad runs before the base scene's postLoad, so the arrays and world exist first; the
     * brick counting below reads gameObjects after both.
     */
    @Override
    public void postLoad() {
        preLoad();
        super.postLoad();

        // The count of UnbreakableBrick objects is stored in unbreakableBrickSoundRow for a moment
        // and then turned into a row index.
        unbreakableBrickSoundRow = gameObjects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter() {
            @Override
            public boolean check(Object object, Object param) {
                return object instanceof UnbreakableBrick;
            }
        })).count();

        // map the number of unbreakable bricks to a row of unbreakableBrickSoundTimes
        if (unbreakableBrickSoundRow <= 3) {
            unbreakableBrickSoundRow = 0;
        } else if (unbreakableBrickSoundRow <= 7) {
            unbreakableBrickSoundRow = 1;
        } else if (unbreakableBrickSoundRow <= 12) {
            unbreakableBrickSoundRow = 2;
        } else if (unbreakableBrickSoundRow <= 18) {
            unbreakableBrickSoundRow = 3;
        } else if (unbreakableBrickSoundRow <= 25) {
            unbreakableBrickSoundRow = 4;
        } else {
            unbreakableBrickSoundRow = 5;
        }

        // Only runs while keyBrickCount still holds the -1 sentinel, so a restart keeps whatever
        // counts are current. Tablets win: if the level has tablet bricks and the profile
        // generates a tablet, the key count is cleared; otherwise a key is kept only if it exists
        // and the profile generates one, and failing both, both are cleared.
        if (keyBrickCount == -1) {
            keyBrickCount = getKeyBrickCount();
            tabletBrickCounts = getTabletBrickCounts();
            if (tabletBrickCounts.x != 0 && profile.generateTablet()) {
                keyBrickCount = 0;
            } else if (keyBrickCount != 0 && profile.generateKey()) {
                tabletBrickCounts = Util.FixedPointMake(0, 0);
            } else {
                keyBrickCount = 0;
                tabletBrickCounts = Util.FixedPointMake(0, 0);
            }
        }

        // Setting this here means the 30-step warm-up in iterateLevelByDelta does not run after a
        // normal postLoad.
        physicsPrepared = true;
    }

    /**
     * Recomputes the ball type and frame bundle, then tells every live ball, and every ball held
     * inside a BallContainerBrick, to refresh.
     */
    public void updateBallType() {
        ballType = isSpecial ? Core.BallType.btAncient : profile.ballType;
        Ball.setFrameGroupBundle(gameTexture.frameGroupBundles.get(ballFrameGroupBundles[ballType.value]));
        for (Ball ball : balls) {
            ball.ballTypeDidUpdate();
        }
        for (GameObject gameObject : gameObjects) {
            if (gameObject instanceof BallContainerBrick && ((BallContainerBrick) gameObject).ball != null) {
                ((BallContainerBrick)gameObject).ball.ballTypeDidUpdate();
            }
        }
    }

    public float getTopBodyOffset() {return 0;}

    /**
     * The wall bodies and the paddle all get the same y velocity in world units; the paddle keeps
     * its own x velocity. The pooled vector is handed to the walls before its x is overwritten for
     * the paddle.
     */
    public void setLevelMovementSpeedCoefficient(float aLevelMovementSpeedCoefficient) {
        levelMovementSpeedCoefficient = aLevelMovementSpeedCoefficient;

        Vector2 linearVelocity = P.V2.next(0, levelMovementSpeed * levelMovementSpeedCoefficient * Core.worldScale);
        topBody.setLinearVelocity(linearVelocity);
        sideBody.setLinearVelocity(linearVelocity);
        bottomBody.setLinearVelocity(linearVelocity);
        linearVelocity.x = paddle.body.getLinearVelocity().x;
        paddle.body.setLinearVelocity(linearVelocity);
    }

    /**
     * While a ball is being taken, the new speed is only stored and the bodies keep their current
     * velocity until something calls setLevelMovementSpeedCoefficient.
     */
    public void setLevelMovementSpeed(float aLevelMovementSpeed) {
        levelMovementSpeed = aLevelMovementSpeed;
        if (levelState != Core.LevelState.lsTakingBall) {
            setLevelMovementSpeedCoefficient(levelMovementSpeedCoefficient);
        }
    }

    /**
     * Besides recording the state and loading its timer, this may detonate balls, disable power-up
     * generation and clear power-ups, and it pauses or resumes the clock.
     */
    public void setLevelState(Core.LevelState aLevelState) {
        Core.LevelState prevLevelState = levelState;
        levelState = aLevelState;
        levelStateIteration = Core.levelStateIterations[levelState.getValue()];

        if (levelState == Core.LevelState.lsFinishingBricks) {
            // turn the remaining balls into gold
            detonateAllBallsToCollectablesImmediately(false);
        }

        // Finishing, failing and waiting-failed all stop new power-ups; effects are also cleared
        // only when finishing bricks.
        if (levelState == Core.LevelState.lsFinishingBricks || levelState == Core.LevelState.lsFailing || levelState == Core.LevelState.lsFailedWaiting) {
            for (PickableObjectFactory poc : pickableObjectFactories.allValues()) {
                poc.powerUpGenerationDisabled = true;
            }
            removeAllPowerUpsAndEffects(levelState == Core.LevelState.lsFinishingBricks);
        }

        // Pause and resume happen only when the pause flag differs between the old and new state,
        // which keeps the pause counter balanced across transitions.
        if (Core.pausedLevelStates[prevLevelState.getValue()] != Core.pausedLevelStates[levelState.getValue()]) {
            if (Core.pausedLevelStates[levelState.getValue()]) {
                pauseIterationMain(false);
            } else {
                resumeIterationMain(false);
            }
        }
    }


    public int getKeyBrickCount() {return 0;}
    public FixedPoint getTabletBrickCounts() {
        return Util.FixedPointMake(0, 0);
    }

    /**
     * Example: startTime 100 and now 130 with paused 0 give 30 seconds; while paused, pauseTime
     * stands in for now, so the value stays frozen.
     */
    public float elapsedTime() {
        return (float)((paused > 0 ? pauseTime : NSDate.timeIntervalSinceReferenceDate()) - startTime);
    }

    /**
     * Looks up the current state's value in levelStateResults; isFinished checks it against 1.
     */
    public int levelResult() {
        return levelStateResults[levelState.getValue()];
    }

    /**
     * Only a new maximum is stored; reaching 25 and 50 reports the two streak achievements, and
     * both are reported again on every later new maximum at or above those marks.
     */
    public void setLongestStreak(int aLongestStreak) {
        if (aLongestStreak > longestStreak) {
            longestStreak = aLongestStreak;
            if (longestStreak >= 25)
                profile.reportAchievement("AncientBricks_AcquireSingleStreakBonus_1", 1);
            if (longestStreak >= 50)
                profile.reportAchievement("AncientBricks_AcquireSingleStreakBonus_2", 1);
        }
    }

    public boolean isFinished() {
        return levelResult() == 1;
    }
    public boolean hadKey() {
        return keyBrickCount > 0;
    }
    public boolean hadTablet() {
        return tabletBrickCounts.x > 0 || tabletBrickCounts.y > 0;
    }
    public void setPaddleSpeed(float paddleSpeed) {
        paddle.setSpeedCoefficient(paddleSpeed);
    }

    /**
     * Moving startTime back adds time; example: startTime 100 and delta 5 gives 95, so elapsedTime
     * grows by 5 seconds.
     */
    public void incrementElapsedTimeByDelta(float delta) {
        startTime -= delta;
    }

    public float getBallBaseVelocityIncrease() {return 0;}
    public float getPowerUpForceEffectCoefficient() {return 0;}

    /**
     * Unregisters this level's sound handler from the shared sound controller.
     */
    public void dealloc() {
        SoundController.sharedSoundController().removeSoundInstHandler(soundInstHandler);
    }

    /**
     * Counts balls in the given state that are not detonating; movingOnly drops balls stuck to
     * anything, and abovePaddleOnly drops balls at or below y 1530 + levelOffset, the paddle line.
     */
    public int numberOfBallsInState(Core.BallState aState, boolean movingOnly, boolean abovePaddleOnly)
    {
        int count = 0;
        for (Ball ball : balls) {
            if (ball.ballState == aState && ball.detonateIteration == 0
                    && (!movingOnly || ball.stickedObject == null)
                    && (!abovePaddleOnly || !(ball.position(P.FP.next()).y >= 1530 + levelOffset)))
            {
                count++;
            }
        }
        return count;
    }

    public boolean areBallsReactive() {
        return levelState == Core.LevelState.lsInProgress
                || levelState == Core.LevelState.lsInProgressSub;
    }

    public boolean canTryToAddNextBall() {return true;}

    /**
     * Picks a relic frame, sets its weight to -(count * 3 / 4) with integer division, then raises
     * every weight below 1 by one. Example with 8 frames: the pick gets -6, is raised to -5 in the
     * same call, and climbs by one per later call until it reaches 1, which is the value the
     * generator was built with.
     */
    public int generateRelicFrameIndex() {
        int relicFrameCount = relicSuffixGenerator.eventCount;
        int relic = relicSuffixGenerator.randomEvent();
        relicSuffixGenerator.setProbability(-relicFrameCount * 3 / 4, relic);
        for (int i = 0; i < relicFrameCount; i++) {
            if (relicSuffixGenerator.probabilityForEvent(i) < 1) {
                relicSuffixGenerator.setProbability(relicSuffixGenerator.probabilityForEvent(i) + 1f, i);
            }
        }

        return relic;
    }

    /**
     * A static scratch vector that the position-based query shares for every worldPosition call.
     */
    static Vector2 getGameObjectsOfClass_tmp1Vector2 = new Vector2();

    /**
     * Returns reactive objects of the class, excluding except, whose Box2D distance from the given
     * shape and transform is within radius, sorted nearest first; a negative radius keeps every
     * match.
     */
    public NSMutableArray<GameObjectDistanceWrapper> getGameObjectsOfClass(Class<? extends GameObject> gameObjectClass, Shape shape, Transform transform, float radius, Object except)
    {
        DistanceInput distanceInput = new DistanceInput();
        DistanceOutput distanceOutput = new DistanceOutput();
        distanceInput.proxyShapeA = shape;
        distanceInput.proxyIndexA = 0;
        distanceInput.transformA = transform;
        // With useRadii set, the polygon skin radius counts in the distance, so touching shapes
        // report 0.
        distanceInput.useRadii = true;

        NSMutableArray<GameObjectDistanceWrapper> result = new NSMutableArray<GameObjectDistanceWrapper>(20);
        for (GameObject gameObject : gameObjects) {
            if (gameObject != except && gameObjectClass.isInstance(gameObject) && gameObject.isReactive()) {
                distanceInput.transformB = gameObject.getBody().getTransform();
                // An object with several fixtures is measured by its closest fixture.
                float minDist = F.MAXFLOAT;
                for (Fixture fixture : gameObject.getBody().getFixtureList()) {
                    distanceInput.proxyShapeB = fixture.getShape();
                    distanceInput.proxyIndexB = 0;
                    Distance.distance(distanceOutput, distanceInput);
                    minDist = M.MIN(minDist, distanceOutput.getDistance());
                }
                if (minDist <= radius || radius < 0)
                {
                    // Wrappers come from the P.GODW pool, so callers get pooled instances rather
                    // than fresh ones.
                    result.addObject(P.GODW.next().initWithObject(gameObject, minDist));
                }
            }
        }
        result.sortUsingComparator(new NSComparator<GameObjectDistanceWrapper>() {
            @Override
            public F.NSComparisonResult compare(GameObjectDistanceWrapper obj1, GameObjectDistanceWrapper obj2) {
                if (obj1.distance < obj2.distance) {
                    return F.NSComparisonResult.NSOrderedAscending;
                } else if (obj1.distance > obj2.distance) {
                    return F.NSComparisonResult.NSOrderedDescending;
                }
                return F.NSComparisonResult.NSOrderedSame;
            }
        });
        return result;
    }

    /**
     * Compares squared distances to skip square roots for rejected objects; example: radius 100
     * and an object 60 and 80 away give 10000 <= 10000, so it is kept with distance 100.
     */
    public NSMutableArray<GameObjectDistanceWrapper> getGameObjectsOfClass(Class gameObjectClass, Vector2 position, float radius, Object except)
    {
        NSMutableArray<GameObjectDistanceWrapper> result = new NSMutableArray<GameObjectDistanceWrapper>(20);
        float sqRadius = radius * radius;
        for (GameObject gameObject : gameObjects) {
            if (gameObject != except && gameObjectClass.isInstance(gameObject) && gameObject.isReactive()) {
                float sqDist = position.dst2(gameObject.worldPosition(getGameObjectsOfClass_tmp1Vector2));
                if (sqDist <= sqRadius || radius < 0) {
                    result.addObject(P.GODW.next().initWithObject(gameObject, M.sqrtf(sqDist)));
                }
            }
        }

        result.sortUsingComparator(new NSComparator<GameObjectDistanceWrapper>() {
            @Override
            public F.NSComparisonResult compare(GameObjectDistanceWrapper obj1, GameObjectDistanceWrapper obj2) {
                if (obj1.distance < obj2.distance) {
                    return F.NSComparisonResult.NSOrderedAscending;
                } else if (obj1.distance > obj2.distance) {
                    return F.NSComparisonResult.NSOrderedDescending;
                }
                return F.NSComparisonResult.NSOrderedSame;
            }
        });

        return result;
    }

    /**
     * Returns reactive objects whose fixtures overlap the shape; the break adds each object once,
     * even when several of its fixtures overlap.
     */
    public NSMutableArray<GameObject> getGameObjectsOfClass(Class gameObjectClass, Shape shape, Transform transform, Object except)
    {
        NSMutableArray<GameObject> result = new NSMutableArray<GameObject>(20);
        for (GameObject gameObject : gameObjects) {
            if (gameObject != except && gameObjectClass.isInstance(gameObject) && gameObject.isReactive()) {
                Transform colliderTransform = gameObject.getBody().getTransform();
                for (Fixture fixture : gameObject.getBody().getFixtureList()) {
                    if (Collision.testOverlap(shape, 0, fixture.getShape(), 0, transform, colliderTransform)) {
                        result.addObject(gameObject);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * iterateByDelta steps iterationScale toward the target with acceleration * delta as the step
     * to Util.approach, and after duration unscaled seconds it resets target and acceleration to
     * 1.
     */
    public void applyIterationSpeed(float anIterationSpeed, float acceleration, float duration) {
        targetIterationScale = anIterationSpeed;
        iterationScaleAcceleration = acceleration;
        iterationScaleResetTimeLeft = duration;
    }

    /**
     * Adds a life and plays the add animation; in lsFinishingBalls it switches to
     * lsFinishingAddingBall, which later ends the level.
     */
    public void addBall()
    {
        lives++;
        setLevelState(levelState == Core.LevelState.lsFinishingBalls ? Core.LevelState.lsFinishingAddingBall : Core.LevelState.lsAddingBall);
        playSound("Ball-Add");
    }

    /**
     * Spends a life on a ball 30 units above the paddle that sticks to it after its animation; the
     * one-time magnet holds it there until a tap releases it.
     */
    public void takeNextBallWithPrevLevelState(Core.LevelState prevLevelState)
    {
        lives--;
        FloatPoint ballPosition = paddle.position(P.FP.next());
        ballPosition.y -= 30;
        Ball ball = new Ball().initAt(ballPosition, false, this);
        paddle.setOneTimeBallMagnet(true);
        ball.stickToPaddleAfterAnimation(false);
        balls.addObject(ball);
        prevLevelStateOfTakingBall = prevLevelState;
        setLevelState(Core.LevelState.lsTakingBall);
    }

    /**
     * Reviving only adds a ball through addBall.
     */
    public void revive()
    {
        addBall();
    }

    /**
     * Stops sounds, then repeats postLoad, which reruns preLoad and rebuilds the world; key and
     * tablet counts carry over because their sentinel is no longer -1.
     */
    public void restart()
    {
        exit();
        postLoad();
    }

    public void finish() {}

    public void exit() {
        soundInstHandler.stopAllSounds();
    }


    public void ballRegaining(Ball ball)
    {
        removeAllPowerUpsAndEffects(true);
    }

    public void brickDamaged(BreakableBrick brick)
    {

    }

    /**
     * Every destroyed breakable brick counts toward the key and tablet counters, whatever brick it
     * is. Example: keyBrickCount 3 means the third destruction spawns the key indicator at that
     * brick and triggers slow motion.
     */
    public void brickDestroyed(BreakableBrick brick, Core.DamageType damageType)
    {
        if (keyBrickCount > 0) {
            keyBrickCount--;
            if (keyBrickCount == 0) {
                keyPickedUp = true;
                createdVirtualGameObjects.addObject(new KeyIndicator().initAt(brick.position(P.FP.next()), this));
                applyIterationSpeed(0.25f, 4.0f, 3.0f);
            }
        }

        if (tabletBrickCounts.x > 0) {
            tabletBrickCounts.x--;
            if (tabletBrickCounts.x == 0) {
                // The tablet counts as picked up only once both counters have reached zero; the
                // first part to finish leaves it false.
                tabletPickedUp = tabletBrickCounts.y == 0;
                createdVirtualGameObjects.addObject(new TabletIndicator().initAt(brick.position(P.FP.next()), 0, this));
                applyIterationSpeed(0.25f, 4.0f, 3.0f);
            }
        }

        if (tabletBrickCounts.y > 0) {
            tabletBrickCounts.y--;
            if (tabletBrickCounts.y == 0) {
                tabletPickedUp = tabletBrickCounts.x == 0;
                createdVirtualGameObjects.addObject(new TabletIndicator().initAt(brick.position(P.FP.next()), 1, this));
                applyIterationSpeed(0.25f, 4.0f, 3.0f);
            }
        }

        bricksDestroyed++;
        if (damageType == Core.DamageType.dtFire) {
            profile.missionManager.brickDestroyedWithFire();
        } else if (damageType == Core.DamageType.dtLightning) {
            profile.missionManager.brickDestroyedWithLightning();
        } else if (damageType == Core.DamageType.dtOverloadEnergy || damageType == Core.DamageType.dtCrystalEnergy) {
            profile.missionManager.brickDestroyedWithEnergy();
        }

        // A brick counts as frozen for the mission when its freezeIteration is at least 0.5.
        if (brick.freezeIteration >= 0.5f) {
            profile.missionManager.brickDestroyedWithIce();
        }
    }

    /**
     * Releases every ball stuck to the paddle, spreading balls closer than 0.15 world units apart
     * by nudging their release direction. Each pair adds the shortfall from 0.15, pushing each
     * ball away from the other; equal x positions fall back to index order. Example: two balls at
     * the same x get offsets -0.15 and +0.15, each divided by the ball count and the paddle half
     * width before being added to the release x.
     */
    public void releaseAllBallsFromPaddle() {
        NSMutableArray<Ball> ballsToRelease = new NSMutableArray<Ball>(3);
        for (Ball ball : balls) {
            if (ball.stickedObject == paddle) {
                ballsToRelease.addObject(ball);
            }
        }

        if (ballsToRelease.count() != 0) {
            float[] xOffsets = new float[ballsToRelease.count()];
            float[] offsets = new float[ballsToRelease.count()];

            float optimalDistance = 0.14999999f;
            // Half the paddle's full span, converted from design units to world units, so the
            // nudge is relative to paddle size.
            float paddleWidth = (paddle.extensionRange + paddle.extensionSize) * 0.5f * Core.worldScale;
            for (int i = 0; i < xOffsets.length; i++)
            {
                xOffsets[i] = ballsToRelease.get(i).body.getPosition().x;
                offsets[i] = 0;
            }

            for (int i = 0; i < xOffsets.length; i++) {
                for (int j = 0; j < xOffsets.length; j++) {
                    if (i != j) {
                        offsets[i] += (xOffsets[i] != xOffsets[j] ? Util.signf(xOffsets[i] - xOffsets[j]) : Util.sign(i - j)) * M.MAX(optimalDistance - M.fabsf(xOffsets[i] - xOffsets[j]), 0f);
                    }
                }
            }


            for (int i = 0; i < offsets.length; i++)
            {
                Vector2 releaseVector = ballsToRelease.get(i).getStickedPaddleReleaseVector(P.V2.next());
                releaseVector.x += offsets[i] / offsets.length / paddleWidth;
                ballsToRelease.get(i).releaseFromStickWithVector(releaseVector);
            }
            playSound("Paddle-ReleaseBalls");
        }
    }

    /**
     * The first release tap ends the one-time magnet, destroys the ball selector and force-unloads
     * its sample texture, so ball type choice closes once play starts.
     */
    public void releaseAllBallsFromPaddleByTap() {
        if (paddle.oneTimeBallMagnet) {
            if (ballSelector != null) {
                ballSelector.destroy();
                ballSelector = null;
            }
            gameData.unloadInGameBallSamplesTextureForce(true);

            paddle.setOneTimeBallMagnet(false);
        }

        releaseAllBallsFromPaddle();
    }

    /**
     * Splits round(10 * sqrt(n)) gold collectables among the n moving in-play balls, using integer
     * division before rounding. Example: 3 balls give round(17.32) = 17, shared as 5, 11 - 5 = 6
     * and 17 - 11 = 6. The loop condition matches numberOfBallsInState with movingOnly, so counter
     * reaches n.
     */
    public int detonateAllBallsToCollectablesImmediately(boolean immediately) {
        int ballsInPlayCount = numberOfBallsInState(Core.BallState.bsInPlay, true, false);

        if (ballsInPlayCount != 0) {
            int collectableCount = (int)M.roundf(10 * M.sqrtf(ballsInPlayCount));
            int counter = 0;

            for (Ball ball : balls) {
                if (ball.ballState == Core.BallState.bsInPlay && ball.detonateIteration == 0 && ball.stickedObject == null) {
                    ball.detonateToCollectables(GoldCollectable.class, scenes.objectTemplates.get("Collectable-Gold"), (int) (M.roundf((counter + 1) * collectableCount / ballsInPlayCount) - M.roundf(collectableCount * counter / ballsInPlayCount)), immediately);
                    counter++;
                }
            }
        }

        return ballsInPlayCount;
    }

    /**
     * Filled once from the first caller's viewSize and then shared by every instance, since the
     * array is static.
     */
    static FloatPoint[] sourcePositions = null;
    /**
     * Indexed by column (0 to 3, 270 units wide) and row (0 to 6, 270 units tall); each value
     * indexes sourcePositions.
     */
    static int[][] brickPositionAreas = new int[][] {
            new int[] {2, 0, 4, 2, 6, 4, 4},
            new int[] {1, 0, 2, 4, 4, 6, 6},
            new int[] {0, 1, 3, 5, 5, 7, 7},
            new int[] {3, 1, 5, 3, 7, 5, 5}
    };
    /**
     * Strikes the brick with lightning from the source point chosen for its cell, with infinite
     * damage in the direction from source to target.
     */
    public void destroyBrickFromSideWithLightning(BreakableBrick brick) {
        if (sourcePositions == null) {
            sourcePositions = new FloatPoint[]{
                new FloatPoint(270, -60),
                new FloatPoint(810, -60),
                new FloatPoint((1080 - viewSize.width) * 0.5f - 60, 270*2),
                new FloatPoint((1080 + viewSize.width) * 0.5f + 60, 270*2),
                new FloatPoint((1080 - viewSize.width) * 0.5f - 60, 270*4),
                new FloatPoint((1080 + viewSize.width) * 0.5f + 60, 270*4),
                new FloatPoint((1080 - viewSize.width) * 0.5f - 60, 270*6),
                new FloatPoint((1080 + viewSize.width) * 0.5f + 60, 270*6)
            };
        }
        FloatPoint targetPosition = brick.position(P.FP.next());
        targetPosition.y -= levelOffset;
        // Example: a brick at (300, 700) with levelOffset 0 gives column 1 and row 2, so area 2,
        // the left-side source at ((1080 - width) * 0.5 - 60, 540); rows beyond 6 clamp to 6.
        int coordX = (int) M.truncf(targetPosition.x / 270);
        int coordY = (int) M.MIN(M.truncf(targetPosition.y / 270), 6f);

        int pointIndex = brickPositionAreas[coordX][coordY];
        // In the two top corner cells, the comparison against the diagonal overrides the table and
        // selects source 0 or source 1.
        if (coordX == 0 && coordY == 0 && targetPosition.x < targetPosition.y) {
            pointIndex = 0;
        } else if (coordX == 3 && coordY == 0 && (1080 - targetPosition.x < targetPosition.y)) {
            pointIndex = 1;
        }

        FloatPoint sourcePosition = sourcePositions[pointIndex].cpy(P.FP.next());

        // The cell lookup used level-relative y; both points go back to world y before the
        // lightning and emitter are placed.
        targetPosition.y += levelOffset;
        sourcePosition.y += levelOffset;

        lightnings.addObject(new Lightning(sourcePosition, targetPosition, -1, 3, 0.5f, false, true, lightningVertexData));
        particleSystem.addEmitterInstWithEmitter(gameTexture.emitterBundles.get(3).emitters.get(1), 0, targetPosition, true, true);

        brick.applyDamage(Core.infiniteDamage, Core.DamageSource.dsLevel, Core.DamageType.dtLightning, P.tmp0V2.set(targetPosition.x - sourcePosition.x, targetPosition.y - sourcePosition.y));

        playSound("Ball-Collision-Lightning");
    }

    /**
     * Live power-ups and projectiles are removed through remove(), while ones still waiting in
     * createdGameObjects are destroyed at once and filtered out, since they never reached
     * gameObjects.
     */
    public void removeAllPowerUpsAndEffects(boolean effects) {
        for (GameObject gameObject : gameObjects) {
            if (gameObject instanceof PowerUp) {
                ((PowerUp)gameObject).remove();
            } else if (gameObject instanceof ProjectileObject) {
                ((ProjectileObject)gameObject).remove();
            }
        }

        for (GameObject gameObject : createdGameObjects) {
            if (gameObject instanceof PowerUp) {
                gameObject.destroy();
            } else if (gameObject instanceof ProjectileObject) {
                gameObject.destroy();
            }
        }

        createdGameObjects.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<GameObject>() {
            @Override
            public boolean check(GameObject object, Object param) {
                return !(object instanceof PowerUp || object instanceof ProjectileObject);
            }
        }));

        // With effects set, pickable factories are reset and paddle effects cleared as well, not
        // just the objects.
        if (effects) {
            for (PickableObjectFactory poc : pickableObjectFactories.allValues()) {
                poc.reset();
            }
            paddle.removeAllEffects();
        }
    }

    /**
     * Only a ball reacts to contact start; every other body type ignores it.
     */
    public void beginContact(Contact contact, Fixture selfFixture, Fixture gameObjectFixture) {
        Object selfObject = selfFixture.getBody().getUserData();
        Object gameObject = gameObjectFixture.getBody().getUserData();

        if (selfObject instanceof Ball) {
            ((Ball)selfObject).beginContact(gameObject, gameObjectFixture);
        }
    }

    /**
     * Unlike the other callbacks, this one allows a null fixture on either side.
     */
    public void endContact(Contact contact, Fixture selfFixture, Fixture gameObjectFixture) {
        Object selfObject = selfFixture != null ? selfFixture.getBody().getUserData() : null;
        Object gameObject = gameObjectFixture != null ? gameObjectFixture.getBody().getUserData() : null;

        if (selfObject instanceof Ball) {
            ((Ball)selfObject).endContact(gameObject, gameObjectFixture);
        }
    }

    /**
     * Runs before the solver and may disable the contact: a ball bounces perfectly elastically,
     * asks a damagable object whether to collide, passes through the bottom wall, and hits the
     * paddle only when in play, not just released, paddleContact is not 4 and the paddle fixture's
     * side matches the ball.
     */
    public void preSolve(Contact contact, Fixture selfFixture, Fixture gameObjectFixture) {
        Object selfObject = selfFixture.getBody().getUserData();
        Object gameObject = gameObjectFixture.getBody().getUserData();

        if (selfObject instanceof Ball) {
            Ball ball = (Ball)selfObject;
            contact.setPerfectlyElastic(true);
            if (gameObject instanceof DamagableObject) {
                if (!((DamagableObject)gameObject).collision(ball)) {
                    contact.setEnabled(false);
                }
            } else if (gameObject instanceof Paddle) {
                if (ball.ballState != Core.BallState.bsInPlay || ball.justReleasedFromPaddle || ball.paddleContact == 4 || paddle.fixtureSideOf(ball.body.getPosition()) != ((PaddleFixture)gameObjectFixture.getUserData()).side) {
                    contact.setEnabled(false);
                } else {
                    ball.correctPaddleCollisionNormalAt(contact);
                }
            } else if (gameObject == this && (gameObjectFixture.getBody() == bottomBody)) {
                contact.setEnabled(false);
            }
        } else if (selfObject instanceof DamagingObject) {
            if (gameObject instanceof DamagableObject) {
                // Both objects are asked through the collision selectors, and either one answering
                // false cancels the contact.
                if ((Boolean)selectorCollisionDamagable.performOn(selfObject, gameObject) == false || (Boolean)selectorCollisionDamaging.performOn(gameObject, selfObject)==false) {
                    contact.setEnabled(false);
                }
            }
        } else if (selfObject instanceof Collectable || selfObject instanceof PowerUp) {
            // Collectables and power-ups never bounce off the paddle or bottom; touching either
            // one fires the matching callback and disables the contact.
            if (gameObject instanceof Paddle) {
                selectorPaddleCollision.performOn(selfObject);
                contact.setEnabled(false);
            } else if (gameObject == this && (gameObjectFixture.getBody() == bottomBody)) {
                selectorBottomCollision.performOn(selfObject);
                contact.setEnabled(false);
            }
        }
    }

    /**
     * Runs after solving with the impulse already in the given fixture order, applying damage,
     * link, paddle or wall responses for balls and other damaging objects.
     */
    public void postSolve(WorldManifold worldManifold, Fixture selfFixture, Fixture gameObjectFixture, Vector2 impulse) {
        Object selfObject = selfFixture.getBody().getUserData();
        Object gameObject = gameObjectFixture.getBody().getUserData();

        if (selfObject instanceof Ball) {
            Ball ball = (Ball)selfObject;
            if (gameObject instanceof DamagableObject) {
                // The ball gets the non-damaging response as well only when applyDamage returns
                // true.
                if (((DamagableObject)gameObject).applyDamage(ball.applyDamagableCollision((DamagableObject)gameObject, worldManifold), ball.damageSource(), ball.damageType(), impulse)) {
                    ball.applyNonDamagingCollision(gameObject.getClass(), worldManifold);
                }
            } else if (gameObject instanceof BrickLink) {
                ball.applyBrickLinkCollision((BrickLink)gameObject, worldManifold);
            } else if (gameObject instanceof Paddle) {
                ball.applyPaddleCollisionAt(worldManifold);
            } else if (gameObject == this) {
                ball.applyWallCollisionAt(worldManifold);
            }
        } else if (selfObject instanceof DamagingObject) {
            DamagingObject damagingObject = (DamagingObject)selfObject;
            if (gameObject instanceof DamagableObject) {
                ((DamagableObject)gameObject).applyDamage(damagingObject.applyDamagableCollision((DamagableObject)gameObject, worldManifold), damagingObject.damageSource(), damagingObject.damageType(), impulse);
            } else if (gameObject instanceof BrickLink) {
                damagingObject.applyBrickLinkCollision((BrickLink)gameObject, worldManifold);
            } else if (gameObject == this) {
                damagingObject.applyWallCollisionAt(worldManifold);
            }
        }
    }

    /**
     * Orders higher layers first, so virtual objects on higher layers come earlier in the list and
     * are drawn first.
     */
    static NSComparator<VirtualGameObject> layerComparator = new NSComparator<VirtualGameObject>() {
        @Override
        public F.NSComparisonResult compare(VirtualGameObject obj1, VirtualGameObject obj2) {
            if (obj1.layer > obj2.layer) {
                return F.NSComparisonResult.NSOrderedAscending;
            } else if (obj1.layer < obj2.layer) {
                return F.NSComparisonResult.NSOrderedDescending;
            } else {
                return F.NSComparisonResult.NSOrderedSame;
            }
        }
    };



    /*
     Each callback is dispatched for both fixture orders, the first fixture being the handled one
     */
    public void beginContact(Contact contact) {
        // For ball-against-ball contacts both balls are notified, each seeing the other as
        // gameObject.
        beginContact(contact, contact.getFixtureA(), contact.getFixtureB());
        beginContact(contact, contact.getFixtureB(), contact.getFixtureA());
    }
    public void endContact(Contact contact) {
        endContact(contact, contact.getFixtureA(), contact.getFixtureB());
        endContact(contact, contact.getFixtureB(), contact.getFixtureA());
    }
    /**
     * The old manifold is not used; each fixture order is handled with the current contact only.
     */
    public void preSolve(Contact contact, Manifold oldManifold) {
        preSolve(contact, contact.getFixtureA(), contact.getFixtureB());
        preSolve(contact, contact.getFixtureB(), contact.getFixtureA());
    }

    static WorldManifoldExt tmp1WME = new WorldManifoldExt();
    static Vector2 tmp1V2_postSolve = new Vector2();
    static Vector2 tmp2V2_postSolve = new Vector2();
    static Vector2 tmp3V2_postSolve = new Vector2();
    /**
     * Sums the impulse over the manifold points, combining each point's normal part along the
     * normal and its tangent part along (-n.y, n.x). Example: normal (0, -1) with normal impulse 2
     * and tangent 0 gives (0, -2). Fixture B sees a flipped normal and the same vector negated in
     * place after A's dispatch returns.
     */
    public void postSolve(Contact contact, ContactImpulse impulse) {
        WorldManifold worldManifold = contact.getWorldManifold();
        WorldManifold worldManifoldInv = tmp1WME.set(worldManifold);
        worldManifoldInv.getNormal().scl(-1);
        Vector2 normal = tmp1V2_postSolve.set(worldManifold.getNormal());
        Vector2 normalImpulse = tmp2V2_postSolve.set(Vector2.Zero);

        for(int i = 0; i < impulse.getCount(); ++i) {
            normalImpulse.add(normal.x * impulse.getNormalImpulses()[i] - normal.y * impulse.getTangentImpulses()[i], normal.y * impulse.getNormalImpulses()[i] + normal.x * impulse.getTangentImpulses()[i]);
        }

        postSolve(worldManifold, contact.getFixtureA(), contact.getFixtureB(), normalImpulse);
        postSolve(worldManifoldInv, contact.getFixtureB(), contact.getFixtureA(), normalImpulse.scl(-1));
    }

    static FloatPoint preSolve_tmp1FP = new FloatPoint();
    /**
     * Indexed by ball type value; each entry is an index into gameTexture.frameGroupBundles.
     */
    static final int[] ballFrameGroupBundles = new int[]{
            0, 6, 1, 2, 3, 4, 7, 5
    };
    /**
     * Indexed by level state value; one state maps to 1 and one to -1, and all others map to 0.
     */
    static final int[] levelStateResults = new int[] {
            0,0, 0, 0, 0, 0,0, 0, 1, 0,-1
    };
    /**
     * Indexed by paddle shape value in createWorld.
     */
    static Class<Paddle>[] paddleClasses = new Class[]{
            PaddleHalfArc.class, PaddleFullArc.class
    };
    static LightningSizeParameters[] lightningSizeParameters = new LightningSizeParameters[] {
        new LightningSizeParameters(7, 90, 45, 1),
        new LightningSizeParameters(11, 180, 54, 1),
        new LightningSizeParameters(15, 270, 67.5f, 1),
        new LightningSizeParameters(20, 360, 90, 1),
        new LightningSizeParameters(25, 540, 135, 1),
        new LightningSizeParameters(31, 720, 135, 1)
    };
    static final int lightningBeamSizes = 6;
    static final int lightningBeamVariations = 10;

    static final float lightningGlowWidth = 0.375f;

    /**
     * Named reflective calls: the two collision selectors are resolved by argument type, and the
     * paddle and bottom ones take no argument.
     */
    static Selector selectorCollisionDamagable = new Selector("collision", DamagableObject.class);
    static Selector selectorCollisionDamaging = new Selector("collision", DamagingObject.class);
    static Selector selectorPaddleCollision = new Selector("paddleCollision");
    static Selector selectorBottomCollision = new Selector("bottomCollision");

    /**
     * Each row holds a start offset and an interval in seconds for the unbreakable-brick sounds
     * during lsFinishingBricks; later rows, used by levels with more unbreakable bricks, play them
     * sooner and closer together.
     */
    static final float[][] unbreakableBrickSoundTimes = new float[][] {
        new float[] { 0.20f, 0.4f },
        new float[] { 0.10f, 0.2f },
        new float[] { 0.065f, 0.135f },
        new float[] { 0.05f, 0.1f },
        new float[] { 0.04f, 0.08f },
        new float[] { 0f, 0.08f },
    };
    /**
     * Row index into unbreakableBrickSoundTimes; postLoad computes it, and it also caps how many
     * unbreakable-brick sounds play.
     */
    public int unbreakableBrickSoundRow;

    /**
     * Empty draw hooks: pre-objects and post-scene receive the static level matrix, post-objects
     * the scrolling one.
     */
    public void preObjectsDrawWithMatrix(GLKMatrix4 matrix) {

    }
    public void postObjectsDrawWithMatrix(GLKMatrix4 matrix) {

    }
    public void postSceneDrawWithMatrix(GLKMatrix4 matrix) {
    }

    /**
     * Advances one frame and returns levelResult; gameplay uses scaledDelta, while virtual objects
     * and the ball selector use the raw delta, so slow motion does not slow UI indicators.
     */
    public int iterateLevelByDelta(float delta)
    {
        iteration++;
        dt += delta;

        canPlaySounds = true;
        float scaledDelta = delta * iterationScale;

        // Particles and lightning freeze only while the main pause flag is set in a play state; in
        // every other state they keep running during a pause.
        if (!(pausedMain && (levelState == Core.LevelState.lsInProgress || levelState == Core.LevelState.lsInProgressSub))) {
            particleSystem.iterateByDelta(scaledDelta);

            if (lightnings.count() != 0) {
                for (Lightning lightning : lightnings) {
                    lightning.iterateByDelta(scaledDelta);
                }

                // Lightnings whose timeLeft has reached exactly 0 are dropped after iterating.
                lightnings.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<Lightning>() {
                    @Override
                    public boolean check(Lightning object, Object param) {
                        return object.timeLeft != 0;
                    }
                }));
            }
        }


        // Relies on enum order: physics and objects run only for states from lsAddingBall up to,
        // but not including, lsFinished.
        if (levelState.getValue() >= Core.LevelState.lsAddingBall.getValue() && levelState.getValue() < Core.LevelState.lsFinished.getValue())
        {
            // Selector activity counts as a drag, so the tap that ends it does not also release
            // the ball.
            if (ballSelector != null && ballSelector.iterateByDelta(delta)) {
                touchMoved = true;
            }
            paddle.iterateByDelta(scaledDelta);

            if (physicsSteppingEnabled) {
                // When physics is not yet prepared, 30 steps of 1/30 second simulate one second at
                // once before normal stepping starts.
                if (physicsPrepared) {
                    world.step(scaledDelta, 8, 3);
                } else {
                    for (int i = 0; i < 30; i++) {
                        world.step(1f / 30f, 8, 3);
                    }
                    physicsPrepared = true;
                }
            }

            for (PickableObjectFactory poc : pickableObjectFactories.allValues()) {
                poc.iterateByDelta(scaledDelta);
            }

            // The step is scaledDelta / 0.5 per frame, so the coefficient moves at a rate of 2 per
            // second.
            if (targetLevelMovementSpeedCoefficient != levelMovementSpeedCoefficient) {
                setLevelMovementSpeedCoefficient(Util.approach(
                    levelMovementSpeedCoefficient,
                    targetLevelMovementSpeedCoefficient,
                    scaledDelta / 0.5f
                ));
            }
            // The paddle was created at levelOffset + 1530 and moves with the walls, so this
            // recovers the level's scroll position from it.
            levelOffset = paddle.position(P.FP.next()).y - 1530;

            levelQuake.iterateByDelta(scaledDelta);
            destroyedGameObjects.clear();
            destroyedBalls.clear();

            for (GameObject gameObject : gameObjects) {
                if (gameObject.iterateByDelta(scaledDelta)) {
                    gameObject.destroy();
                    destroyedGameObjects.addObject(gameObject);
                }
            }

            for (Ball ball : balls) {
                if (ball.iterateByDelta(scaledDelta)) {
                    ball.destroy();
                    destroyedBalls.addObject(ball);
                }
            }

            // Removals run before additions; objects created during this frame start iterating
            // next frame.
            gameObjects.removeObjectsInArray(destroyedGameObjects);
            gameObjects.addObjectsFromArray(createdGameObjects);
            createdGameObjects.removeAllObjects();
            balls.removeObjectsInArray(destroyedBalls);
            balls.addObjectsFromArray(createdBalls);
            createdBalls.removeAllObjects();

            // A negative value is the lead-in delay; after it, the value cycles from 0 to 1 every
            // 1.2 seconds of scaled time to drive the tutorial animation.
            if (tutorialType != 0) {
                if (tutorialIteration < 0) {
                    tutorialIteration += scaledDelta;
                } else {
                    tutorialIteration = M.fmodf(tutorialIteration + scaledDelta / 1.2f, 1);
                }
            }
        }

        // Virtual objects run in every state with unscaled delta, so indicators keep animating
        // during finishing and failing.
        destroyedVirtualGameObjects.clear();
        for (VirtualGameObject virtualGameObject : virtualGameObjects) {
            if (virtualGameObject.iterateByDelta(delta)) {
                virtualGameObject.destroy();
                destroyedVirtualGameObjects.addObject(virtualGameObject);
            }
        }

        virtualGameObjects.removeObjectsInArray(destroyedVirtualGameObjects);
        // Sorting only when something was added keeps the layer order without sorting every frame.
        if (createdVirtualGameObjects.count() != 0) {
            virtualGameObjects.addObjectsFromArray(createdVirtualGameObjects);
            createdVirtualGameObjects.removeAllObjects();
            virtualGameObjects.sortUsingComparator(layerComparator);
        }

        switch (levelState) {
            case lsAddingBall:
            case lsFinishingAddingBall: {
                // Counts down to a floor of -1; crossing zero fires the emitter at the centre of
                // the newest life cell. Example: lives 3 and width 1080 give x = (1080 - 200) *
                // 0.5 = 440, y = height - 40.
                float prevLevelStateIteration = levelStateIteration;
                levelStateIteration = M.MAX(levelStateIteration - scaledDelta, -1f);

                if (prevLevelStateIteration > 0 && levelStateIteration <= 0) {
                    particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(1), -1, Util.FloatPointMakePool((viewSize.width - (lives - 1) * 100) * 0.5f, viewSize.height - 30 - 10), true, true);
                    playSound("LevelInst-Common-MissionCriteriaMet");
                } else if (levelStateIteration == -1) {
                    if (levelState == Core.LevelState.lsFinishingAddingBall) {
                        setLevelState(Core.LevelState.lsFinished);
                    } else {
                        if (balls.count() != 0) {
                            setLevelState(Core.LevelState.lsInProgress);
                        } else {
                            takeNextBallWithPrevLevelState(Core.LevelState.lsInProgress);
                        }
                    }
                }
            } break;
            // Once the countdown hits 0 the level returns to the state saved when the ball was
            // taken.
            case lsTakingBall: {
                levelStateIteration = M.MAX(levelStateIteration - scaledDelta, 0f);
                if (levelStateIteration == 0) {
                    setLevelState(prevLevelStateOfTakingBall);

                    playSound("Ball-Collision-Soft");
                }
            } break;
            // With no balls left, power-ups are cleared; with no lives the level fails only once
            // no object reports active, otherwise a ball is taken with the current state as the
            // return state.
            case lsInProgress:
            case lsInProgressSub: {
                if (balls.count() == 0 && canTryToAddNextBall()) {
                    removeAllPowerUpsAndEffects(true);
                    if (lives == 0) {
                        boolean activeObject = false;
                        for (GameObject object : gameObjects) {
                            if (object.isActive()) {
                                activeObject = true;
                                break;
                            }
                        }
                        if (!activeObject) {
                            setLevelState(Core.LevelState.lsFailing);
                        }
                    } else {
                        takeNextBallWithPrevLevelState(levelState);
                    }

                }
            } break;
            // Sound index is floor((0.625 - timer - offset) / interval), and a sound plays each
            // time it steps up. Example for row 0: the timer falling from 0.43 to 0.42 moves the
            // index from -1 to 0, so one sound plays; Util.inRange uses the row number as the
            // upper bound, so higher rows allow more sounds.
            case lsFinishingBricks: {
                float prevLevelStateIteration = levelStateIteration;
                levelStateIteration = M.MAX(levelStateIteration - scaledDelta, 0f);

                int prevUnbreakableBrickSoundIndex = (int)M.floorf((0.625f - prevLevelStateIteration - unbreakableBrickSoundTimes[unbreakableBrickSoundRow][0]) / unbreakableBrickSoundTimes[unbreakableBrickSoundRow][1]);
                int currentUnbreakableBrickSoundIndex = (int)M.floorf((0.625f - levelStateIteration - unbreakableBrickSoundTimes[unbreakableBrickSoundRow][0]) / unbreakableBrickSoundTimes[unbreakableBrickSoundRow][1]);

                if (prevUnbreakableBrickSoundIndex < currentUnbreakableBrickSoundIndex && Util.inRange(currentUnbreakableBrickSoundIndex, 0, unbreakableBrickSoundRow)) {
                    playSound("UnbreakableBrick-Destroy");
                }
                if (levelStateIteration == 0) {
                    setLevelState(Core.LevelState.lsFinishingBalls);
                }
            } break;
            // First waits at 0 until no object reports active, then counts up from 0.001 to 1 and
            // calls addBall, which moves to lsFinishingAddingBall and from there to lsFinished.
            case lsFinishingBalls: {
                if (levelStateIteration == 0) {
                    boolean activeObject = false;
                    for (GameObject object : gameObjects) {
                        if (object.isActive()) {
                            activeObject = true;
                            break;
                        }
                    }
                    if (!activeObject) {
                        levelStateIteration = 0.001f;
                    }
                } else {
                    levelStateIteration += scaledDelta;
                    if (levelStateIteration >= 1f) {
                        addBall();
                    }
                }
            } break;
            // Both fail states count down to zero and then switch to lsFailed.
            case lsFailing:
            case lsFailedWaiting: {
                levelStateIteration = M.MAX(levelStateIteration - scaledDelta, 0f);
                if (levelStateIteration == 0) {
                    setLevelState(Core.LevelState.lsFailed);
                }
            } break;
            default:
                break;
        }

        return levelResult();
    }

    /**
     * The slow-motion timer counts down in unscaled time so it lasts its real duration; when it
     * expires, target and acceleration both return to 1.
     */
    public int iterateByDelta(float delta) {
        if (iterationScaleResetTimeLeft != 0) {
            iterationScaleResetTimeLeft = M.MAX(iterationScaleResetTimeLeft - delta, 0f);
            if (iterationScaleResetTimeLeft == 0) {
                targetIterationScale = 1f;
                iterationScaleAcceleration = 1f;
            }
        }

        if (iterationScale != targetIterationScale) {
            iterationScale = Util.approach(iterationScale, targetIterationScale, iterationScaleAcceleration * delta);
        }

        return iterateLevelByDelta(delta);
    }

    /**
     * pauseTime is captured only on the first nested pause; pausedMain stays set until a resume
     * with main true clears it.
     */
    public void pauseIterationMain(boolean main) {
        if (paused == 0) pauseTime = NSDate.timeIntervalSinceReferenceDate();
        paused++;
        pausedMain |= main;
    }
    /**
     * When the count reaches zero, startTime moves forward by the paused interval. Example: paused
     * at 50 and resumed at 60 adds 10, so elapsedTime leaves out the pause.
     */
    public void resumeIterationMain(boolean main) {
        paused--;
        pausedMain = pausedMain & (!main);
        if (paused == 0) {
            double now = NSDate.timeIntervalSinceReferenceDate();
            startTime += now - pauseTime;
            pauseTime = now;
        }
    }

    /**
     * A non-immediate pause fades the sounds over 0.175 seconds instead of stopping them.
     */
    public void pauseSoundsOfPlayType(Sound.SoundPlayType playType, boolean immediate) {
        if (immediate) {
            soundInstHandler.stopAllSoundsOfPlayType(playType);
        } else {
            soundInstHandler.fadeOutAllSoundsOfPlayType(playType, 0.175f, 0f, true);
        }
    }

    public void resumeSoundsOfPlayType(Sound.SoundPlayType playType) {
        soundInstHandler.fadeInAllSoundsOfPlayType(playType, 0.175f, 0f, true);
    }

    public GLUtil glUtil;
    /**
     * Binds the lighting program, ball vertex array, texture rotation, three texture rects and the
     * ball texture; drawBallWithMatrix relies on this state being bound first.
     */
    public void prepareBallDraw() {
        FrameGroupBundle ballFrameGroupBundle = Ball.sharedFrameGroupBundle();

        glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
        Ball.frameVertexArray().bindArray();
        glUtil.bindFloatPoint(Util.FloatPointMakePool(1f, 0f), Core.UNIFORM_TEXTUREROTATION0);

        glUtil.bindFloatRect(ballFrameGroupBundle.frameGroups.get(0).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT0);
        glUtil.bindFloatRect(ballFrameGroupBundle.frameGroups.get(1).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT1);
        glUtil.bindFloatRect(ballFrameGroupBundle.frameGroups.get(2).frames.get(0).textureRect, Core.UNIFORM_TEXTURERECT2);

        ballFrameGroupBundle.frameGroups.get(0).frames.get(0).textureImage.bind();
    }
    static GLKMatrix4 drawBallWithMatrix_tmp1M4 = new GLKMatrix4();

    /**
     * Scales the matrix by 30 and draws the 8-vertex triangle fan bound by prepareBallDraw.
     */
    public void drawBallWithMatrix(GLKMatrix4 matrix) {
        glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2(drawBallWithMatrix_tmp1M4, matrix, 30f));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
    }
    private static GLKMatrix4 tmp1M4 = new GLKMatrix4();
    private static GLKMatrix4 tmp2M4 = new GLKMatrix4();

    private static GLKMatrix4 tmpBindM4 = new GLKMatrix4();
    private static GLKMatrix4 matrixUI = new GLKMatrix4();
    private static GLKMatrix4 matrixLevelStatic = new GLKMatrix4();
    private static GLKMatrix4 matrixLevelDynamic = new GLKMatrix4();
    static Vector2 drawWithMatrix_tmp1Vector2 = new Vector2();
    /**
     * Draws back to front: scrolling background, non-reactive objects, shadows, side frames,
     * reactive objects, balls, effects, particles, lightning, paddle, tutorial overlay, HUD and
     * virtual objects. Blending switches between additive and premultiplied alpha along the way.
     */
    public void drawWithMatrix(GLKMatrix4 matrix) {
        if (!physicsPrepared) return;

        glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
        glUtil.bind2DMatrix(GLKit.GLKMatrix4Multiply(tmpBindM4, matrix, backgroundMatrix));

        glUtil.bindFloatColor(globalTint);
        // The background scrolls by the fractional part of the offset over the view height;
        // example: levelOffset 2700 with height 1800 gives 1.5, so 0.5.
        glUtil.bindFloatPoint(Util.FloatPointMakePool(0, M.fmodf((levelOffset + levelQuake.offset) / viewSize.height, 1.0f)), Core.UNIFORM_TEXTUREOFFSET0);
        backgroundFrame.draw();

        glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        glUtil.bindFloatColor(globalTint);

        // UI uses the scaled matrix, the static level matrix adds the side margin and quake shake,
        // and the dynamic one also scrolls by levelOffset.
        matrixUI = GLKit.GLKMatrix4Multiply(matrixUI, matrix, levelMatrix);
        matrixLevelStatic = GLKit.GLKMatrix4Translate(matrixLevelStatic, matrixUI, extraWorldSize.x, -levelQuake.offset, 0);
        matrixLevelDynamic = GLKit.GLKMatrix4Translate(matrixLevelDynamic, matrixLevelStatic, 0, -levelOffset, 0);

        // Mode 0 lets the selector draw shadows and hides balls, mode 2 draws balls on top of the
        // HUD while the first ball spawns or regains late, and mode 1 draws them in the normal
        // layer.
        Ball firstBall = balls.count() != 0 ? balls.get(0) : null;
        int ballMode;
        if (ballSelector != null && ballSelector.isDrawing()) {
            ballMode = 0;
        } else if (firstBall != null && (firstBall.ballState == Core.BallState.bsSpawning || (firstBall.ballState == Core.BallState.bsRegaining && firstBall.movementIteration >= 0.1575593f))) {
            ballMode = 2;
        } else {
            ballMode = 1;
        }


        // Objects whose world y is less than (levelOffset - 135) in world units are skipped;
        // nothing is culled on the far side of the view.
        float minShadowViewY = (levelOffset - 135) * Core.worldScale;

        preObjectsDrawWithMatrix(matrixLevelStatic);
        /// draw non-reactive game objects
        for (GameObject gameObject : gameObjects) {
            if (!gameObject.isReactive() && gameObject.worldPosition(drawWithMatrix_tmp1Vector2).y >= minShadowViewY) {
                gameObject.drawWithMatrix(matrixLevelDynamic);
            }
        }

        if (ballMode == 1) {
            /// draw ball shadows
            for (Ball ball : balls) {
                ball.drawShadowWithMatrix(matrixLevelDynamic);
            }
        } else if (ballMode == 0) {
            ballSelector.drawShadowsWithMatrix(matrixLevelDynamic);
        }


        // Views wider than 1080 get the side border frames, drawn with the static matrix so they
        // do not scroll.
        if (viewSize.width > 1080) {
            glUtil.bind2DMatrix(matrixLevelStatic);
            backgroundFrameGroup.frames.get(1).draw();
        }


        // Particle layers are interleaved with the other passes: 1 under reactive objects, 0 after
        // effects, -1 after lightning, -2 and -3 in UI space.
        particleSystem.drawBetweenLayer(1, 1, matrixLevelDynamic, globalTint);


        /// draw reactive game objects
        glUtil.bindFloatColor(globalTint);
        for (GameObject gameObject : gameObjects) {
            if (gameObject.isReactive() && gameObject.worldPosition(drawWithMatrix_tmp1Vector2).y >= minShadowViewY) {
                gameObject.drawWithMatrix(matrixLevelDynamic);
            }
        }

        if (viewSize.width > 1080) {
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixLevelStatic, 1080, 0, 0));
            backgroundFrameGroup.frames.get(2).draw();
        }

        if (ballMode == 1) {
            /// draw balls
            glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
            glUtil.bindFloatColor(globalTint);
            Ball.frameVertexArray().bindArray();
            for (Ball ball : balls) {
                ball.drawEchoWithMatrix(matrixLevelDynamic);
            }

            glUtil.bindFloatColor(globalTint);
            for (Ball ball : balls) {
                ball.drawWithMatrix(matrixLevelDynamic);
            }
            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        }


        postObjectsDrawWithMatrix(matrixLevelDynamic);
        for (GameObject gameObject : gameObjects) {
            gameObject.drawEffectWithMatrix(matrixLevelDynamic);
        }

        glUtil.bindFloatColor(globalTint);

        /// ball effects
        if (ballMode == 1) {
            // Ball effects use additive blending, after which premultiplied-alpha blending is
            // restored.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            for (Ball ball : balls) {
                ball.drawEffectWithMatrix(matrixLevelDynamic);
            }
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        particleSystem.drawBetweenLayer(0, 0, matrixLevelDynamic, globalTint);

        glUtil.bindFloatColor(globalTint);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        // Three passes per lightning set: glow, then beams with the beam vertex array, then
        // sparkles with the game texture's vertex array.
        for (Lightning lightning : lightnings) {
            lightning.drawLightningGlowWithMatrix(matrixLevelDynamic);
        }
        lightningVertexData.bindBeamFrameAndVertexArray();

        for (Lightning lightning : lightnings) {
            lightning.drawLightningBeamsWithMatrix(matrixLevelDynamic);
        }
        gameTexture.texture.bindVertexArray();
        for (Lightning lightning : lightnings) {
            lightning.drawLightningSparklesWithMatrix(matrixLevelDynamic);
        }

        particleSystem.drawBetweenLayer(-1, -1, matrixLevelDynamic, globalTint);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        glUtil.bindFloatColor(globalTint);

        paddle.drawWithMatrix(matrixLevelDynamic);

        postSceneDrawWithMatrix(matrixLevelStatic);

        // The paddle tutorial draws a centred hint between y 1530 and the bottom, with two arrows
        // swinging 180 plus or minus 20 units on a sine of tutorialIteration.
        if (tutorialType == 1 && tutorialIteration >= 0 && !pausedMain) {
            GLKMatrix4 matrixI = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixUI, viewSize.width * 0.5f, (1530 + viewSize.height + 54) * 0.5f, 0));
            matrixI = tmp1M4.set(matrixI);

            float offset = 180 + 20 * M.sinf(tutorialIteration * M.PI2);
            gameTexture.frameGroups.get(5).frames.get(84).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(tmpBindM4, matrixI, -offset, -66, 0), -M.PI05));
            gameTexture.frameGroups.get(5).frames.get(82).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(tmpBindM4, matrixI, offset, -66, 0), M.PI05));
            gameTexture.frameGroups.get(5).frames.get(82).draw();
            gameData.baseFont.drawText("Touch the screen anywhere to move the paddle\n&\nTap to release the ball", Util.FloatPointMakePool(viewSize.width * 0.5f, 1498 - 54 - 10), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaBottom, 0.0f, matrixUI);
        } else if (tutorialType == 3 && tutorialIteration >= 0 && !pausedMain) {
            FloatPoint paddlePosition = paddle.position(P.FP.next());

            glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(tmpBindM4, matrixUI, paddlePosition.x, paddlePosition.y - 30, 0), -2.3561945f), 0, 120 - 20 * M.sinf(tutorialIteration * M.PI2), 0));
            gameTexture.frameGroups.get(5).frames.get(84).draw();
        }

        /// UI

        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixUI, 48, viewSize.height - 48, 0));
        uiElementsFrameGroup.frames.get(0).draw();
        gameData.baseFont.drawText(String.format(Locale.US, "%d", goldEarned), Util.FloatPointMakePool(186, viewSize.height - 50), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0.0f, matrixUI);

        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixUI, 48, viewSize.height - 48, 0));
        uiElementsFrameGroup.frames.get(4).draw();
        gameData.baseFont.drawChar('\u007f', Util.FloatPointMakePool(48, viewSize.height - 46), 1.0f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, matrixUI);

        // The life tray shows while lives remain, or while a ball is being taken and the selector
        // is absent or not fully open.
        if (lives != 0 || (levelState == Core.LevelState.lsTakingBall && (ballSelector == null || ballSelector.stateIteration != 1.0f))) {
            Frame ballShadowFrame = Ball.sharedFrameGroupBundle().frameGroups.get(3).frames.get(0);

            boolean addingBall = levelState == Core.LevelState.lsAddingBall || levelState == Core.LevelState.lsFinishingAddingBall;
            boolean takingBall = levelState == Core.LevelState.lsTakingBall;

            float cellBallProgress;
            if (addingBall) {
                // Adding: the timer clamped to 0 to 0.5 gives 0 at 0.5 and 1 at 0. Taking: cos
                // gives 0 while the timer is at least 0.5 and 1 at 0.
                cellBallProgress = 1 - M.sinf(Util.ensureRange(levelStateIteration, 0f, 0.5f) / 0.5f * M.PI05);
            } else if (takingBall) {
                cellBallProgress = M.cosf(M.MIN(levelStateIteration, 0.5f) / 0.5f * M.PI05);
            } else {
                cellBallProgress = 1;
            }


            float ballAddEmitProgress = (addingBall ? 1 - cellBallProgress : (takingBall ? cellBallProgress : 0));

            // Centres the cells 100 units apart; example: lives 3, progress 1 and width 1080 give
            // x = 440, so cells at 440, 540 and 640 around 540. The tray lifts by up to 120 while
            // the selector is open.
            FloatPoint drawCellBallPoint = P.FP.next(0.5f * (viewSize.width - (lives - cellBallProgress) * 100),
                    viewSize.height - 30 - 10 + (ballSelector != null && ballSelector.isDrawing() ? M.sinf(ballSelector.stateIteration * M.PI05) * 120 : 0));
            GLKMatrix4 matrixI = GLUtil.GLKMatrix4Translate2(tmp1M4, matrixUI, drawCellBallPoint);

            // While adding, the first cell slides in from up to 120 units lower before the regular
            // cells are drawn.
            if (addingBall)
            {
                glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixI, 0, 120 * ballAddEmitProgress, 0));
                uiElementsFrameGroup.frames.get(10).draw();
                ballShadowFrame.draw();
                matrixI = GLKit.GLKMatrix4TranslateSelf(matrixI, 100, 0, 0);
            }
            for (int i = 0; i < lives - (addingBall ? 1 : 0); i++) {
                glUtil.bind2DMatrix(matrixI);
                uiElementsFrameGroup.frames.get(10).draw();
                ballShadowFrame.draw();
                matrixI = GLKit.GLKMatrix4TranslateSelf(matrixI, 100, 0, 0);
            }

            // While taking, one extra empty cell past the remaining lives slides away as the ball
            // leaves.
            if (takingBall) {
                glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixI, 0, 120 * ballAddEmitProgress, 0));
                uiElementsFrameGroup.frames.get(10).draw();
            }


            // The balls in the cells go in a second pass because they need the lighting program
            // that prepareBallDraw binds.
            prepareBallDraw();
            GLKMatrix4 matrixII = GLUtil.GLKMatrix4Translate2(tmp1M4, matrixUI, drawCellBallPoint);
            for (int i = 0; i < lives; i++) {
                drawBallWithMatrix(addingBall && i == 0 ? GLKit.GLKMatrix4Translate(tmp2M4, matrixII, 0, 120 * ballAddEmitProgress, 0) : matrixII);
                matrixII = GLKit.GLKMatrix4TranslateSelf(matrixII, 100, 0, 0);
            }

            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        }


        // In mode 2, the balls and their shadows are drawn after the HUD so they appear above it.
        if (ballMode == 2) {
            for (Ball ball : balls) {
                ball.drawShadowWithMatrix(matrixLevelDynamic);
            }

            glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
            glUtil.bindFloatColor(globalTint);
            Ball.frameVertexArray().bindArray();
            for (Ball ball : balls) {
                ball.drawWithMatrix(matrixLevelDynamic);
            }

            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        }

        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmpBindM4, matrixUI, viewSize.width - 48, viewSize.height - 48, 0));
        uiElementsFrameGroup.frames.get(11).draw();

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        particleSystem.drawBetweenLayer(-2, -2, matrixUI, globalTint);


        // The selector itself is drawn only during lsInProgress, with additive blending.
        if (ballSelector != null && levelState == Core.LevelState.lsInProgress) {
            ballSelector.drawWithMatrix(matrixLevelDynamic);
        }


        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for (VirtualGameObject virtualGameObject : virtualGameObjects) {
            virtualGameObject.drawWithMatrix(matrixLevelDynamic);
        }
        particleSystem.drawBetweenLayer(-3, -3, matrixUI, globalTint);
    }

    /**
     * Paddle dragging starts only while the selector is absent or closed, and the first touch
     * completes the paddle tutorial.
     */
    public void touchBegan(CGPoint pt) {

        if (ballSelector == null || ballSelector.state == Core.BallSelectionState.bssClosed) {
            paddle.beginTranslation();
            initialTouchPosition = pt;
        }

        if (tutorialType == 1) {
            // The same flag that initWithViewController queried is passed again with both
            // arguments true, and the tutorial is switched off.
            Util.isOneTimeFlagEnabled("Tutorial_Paddle_Movement", true, true);
            tutorialType = 0;
        }

        touchMoved = false;
    }
    /**
     * The paddle follows horizontal distance from the touch start in design units; example: start
     * (100, 500) and now (103, 504) give a hypotenuse of 5, which counts as a drag.
     */
    public void touchMoved(CGPoint pt) {
        paddle.changeTranslationTo((pt.x - initialTouchPosition.x) * touchScale);
        touchMoved |= M.hypot(pt.x - initialTouchPosition.x, pt.y - initialTouchPosition.y) >= 5;
    }
    public void touchEnded(CGPoint pt) {
    }
    /**
     * Dragged taps do nothing. The selector consumes taps it handles, and during its tutorial even
     * unhandled taps stop here; otherwise, in play states, the tap releases the balls.
     */
    public void handleTap(CGPoint pt) {
        if (!touchMoved) {
            if (ballSelector != null) {
                if (ballSelector.handleTap(Util.FloatPointMul(P.FP.next(), Util.FloatPointFromCGPoint(P.FP.next(), pt), touchScale))) {
                    if (tutorialType == 3) {
                        Util.isOneTimeFlagEnabled("Tutorial_BallSelector", true, true);
                        tutorialType = 0;
                    }
                    return;
                } else if (tutorialType == 3) {
                    return;
                }
            }
            if (areBallsReactive()) {
                releaseAllBallsFromPaddleByTap();
            }
        }
    }

    /**
     * Marks the named sound for playing in this level's handler, but only after the first
     * iteration has enabled sounds.
     */
    public void playSound(String soundName) {
        if (canPlaySounds) {
            gameData.sounds.soundForKey(soundName).setNeedsPlayingInHandler(soundInstHandler);
        }
    }

    /**
     * Reflective selectors used to save and reload game objects by method name.
     */
    public static Selector loadFromDataSelector = new Selector("loadFromData", NSData.class, IntRef.class);
    public static Selector saveToDataSelector = new Selector("saveToData", NSMutableData.class);
    public static Selector postSaveToDataSelector = new Selector("postSaveToData", NSMutableData.class);
    /**
     * Reads fields in exactly the order saveToData wrote them; any change to one needs the same
     * change in the other.
     */
    public void loadFromData(final NSData data, final IntRef index)
    {
        D.e("LevelInst loadFromData");
        particleSystem.reset();

        // The leading run of stStatic objects is destroyed but kept in the list to be reloaded in
        // place; everything after the first non-static object is dropped and rebuilt from data.
        int i = 0;
        while (i < gameObjects.count()) {
            if (gameObjects.get(i).saveType() == Core.SaveType.stStatic) {
                gameObjects.get(i).destroy();
                i++;
            } else {
                break;
            }
        }

        gameObjects.removeObjectsInRange(F.NSMakeRange(i, gameObjects.count() - i));

        balls = null;

        virtualGameObjects = null;

        D.h("levelRestriction");
        levelRestriction = Core.MissionObjectiveType.getFromData(data, index);


        D.ef(D.NSDATA_TRACE_ENABLED, true, "pickableObjectFactories @%d", index.value);
        for (PickableObjectFactory poc : pickableObjectFactories.allValues()) {
            poc.loadFromData(data, index);
        }

        D.ef(D.NSDATA_TRACE_ENABLED, true, "relicSuffixGenerator @%d", index.value);
        relicSuffixGenerator.loadFromData(data, index);

        D.h("LevelMovementSpeed");
        // The speed goes through its setter, so bodies may get a velocity here before the world is
        // rebuilt below.
        setLevelMovementSpeed(data.getFloatAtIndex(index));
        D.h("levelMovementSpeedCoefficient");
        levelMovementSpeedCoefficient = data.getBytes(levelMovementSpeedCoefficient, index, F.sizeof(levelMovementSpeedCoefficient));
        D.h("targetLevelMovementSpeedCoefficient");
        targetLevelMovementSpeedCoefficient = data.getBytes(targetLevelMovementSpeedCoefficient, index, F.sizeof(targetLevelMovementSpeedCoefficient));
        D.h("levelOffset");
        levelOffset = data.getBytes(levelOffset, index, F.sizeof(levelOffset));
        D.h("");
        levelQuake.loadFromData(data, index);

        // Must follow the read of levelOffset, because the new walls and paddle are placed at that
        // offset; the paddle then restores its own state.
        createWorld();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "paddle @%d", index.value);
        paddle.loadFromData(data, index);

        D.ef(D.NSDATA_TRACE_ENABLED, true, "virtualGameObjects @%d", index.value);
        // Each virtual object is rebuilt from a saved class name; an exception is logged and
        // leaves a null element.
        virtualGameObjects = new NSMutableArray<VirtualGameObject>(data, index, new ExtendedRunnable<VirtualGameObject>(this) {
            @Override
            public VirtualGameObject callback(IntRef index) {
                VirtualGameObject view = null;

                try {
                    Class<?> objectClass = Class.forName(data.getStringAtIndex(index));
                    view = ((VirtualGameObject) objectClass.newInstance()).initFromData(data, index, (LevelInst) ref);
                } catch (Exception ex) {
                    D.error(ex);
                }
                return view;
            }
        });

        D.ef(D.NSDATA_TRACE_ENABLED, true, "balls @%d", index.value);
        balls = new NSMutableArray<Ball>(data, index, new ExtendedRunnable<Ball>(this) {
            @Override
            public Ball callback(IntRef index) {
                return new Ball().initFromData(data, index, (LevelInst) ref);
            }
        });

        D.ef(D.NSDATA_TRACE_ENABLED, true, "gameObjects @%d", index.value);
        // Static objects kept from the start of the list read their data in place, in the same
        // order saveToData wrote them.
        for (GameObject go : gameObjects) {
            loadFromDataSelector.performOn(go, data, index);
        }

        // The dynamic objects follow: a count, then for each a class name and its data.
        i = data.getIntAtIndex(index);
        while (i-- != 0) {
            try {
                Class<?> objectClass = Class.forName(data.getStringAtIndex(index));

                gameObjects.addObject((GameObject) ((GameObject) objectClass.newInstance()).initFromData(data, index, this));
            } catch (Exception ex) {
                D.error(ex);
            }
        }

        // Post-load passes run only after every list is rebuilt, in the same order as the
        // post-save passes.
        D.ef(D.NSDATA_TRACE_ENABLED, true, "PostLoad virtualGameObjects @%d", index.value);
        for (VirtualGameObject virtualGameObject : virtualGameObjects) {
            virtualGameObject.postLoadFromData(data, index);
        }

        D.ef(D.NSDATA_TRACE_ENABLED, true, "PostLoad balls @%d", index.value);
        for (Ball ball : balls) {
            ball.postLoadFromData(data, index);
        }

        D.ef(D.NSDATA_TRACE_ENABLED, true, "PostLoad gameObjects @%d", index.value);
        Selector selector = new Selector("postLoadFromData");
        for (GameObject go : gameObjects) {
            if (selector.respondsOn(go)) {
                selector.performOn(go, data, index);
            }
        }

        D.ef(D.NSDATA_TRACE_ENABLED, true, "lightnings @%d", index.value);
        lightnings = new NSMutableArray<Lightning>(data, index, new ExtendedRunnable<Lightning>() {
            @Override
            public Lightning callback(IntRef index) {
                return new Lightning(data, index, lightningVertexData);
            }
        });

        D.h("levelState");
        levelState = Core.LevelState.getFromData(data, index);
        D.h("prevLevelStateOfTakingBall");
        prevLevelStateOfTakingBall = Core.LevelState.getFromData(data, index);
        D.h("levelStateIteration");
        levelStateIteration = data.getBytes(levelStateIteration, index, F.sizeof(levelStateIteration));

        // true means the selector was gone when saved, so the current one is destroyed too.
        if (data.getBoolAtIndex(index) && ballSelector != null) {
            ballSelector.destroy();
            ballSelector = null;
            gameData.unloadInGameBallSamplesTextureForce(false);
        }
        D.h("keyBrickCount");
        keyBrickCount = data.getBytes(keyBrickCount, index, F.sizeof(keyBrickCount));
        D.h("tabletBrickCounts");
        tabletBrickCounts = data.getBytes(tabletBrickCounts, index, F.sizeof(tabletBrickCounts));
        D.h("paused");
        paused = data.getBytes(paused, index, F.sizeof(paused));

        // Rebuilds startTime so elapsedTime returns the saved seconds; example: saved 42 and now
        // 1000 give startTime 958.
        startTime = (paused > 0 ? pauseTime : NSDate.timeIntervalSinceReferenceDate()) - data.getFloatAtIndex(index);

        D.h("iterationScale");
        iterationScale = data.getBytes(iterationScale, index, F.sizeof(iterationScale));
        D.h("targetIterationScale");
        targetIterationScale = data.getBytes(targetIterationScale, index, F.sizeof(targetIterationScale));
        D.h("lives");
        lives = data.getBytes(lives, index, F.sizeof(lives));
        D.h("reviveCount");
        reviveCount = data.getBytes(reviveCount, index, F.sizeof(reviveCount));

        D.h("goldEarned");
        goldEarned = data.getBytes(goldEarned, index, F.sizeof(goldEarned));
        D.h("goldLost");
        goldLost = data.getBytes(goldLost, index, F.sizeof(goldLost));
        D.h("goldPickedUp");
        goldPickedUp = data.getBytes(goldPickedUp, index, F.sizeof(goldPickedUp));
        D.h("crystalsPickedUp");
        crystalsPickedUp = data.getBytes(crystalsPickedUp, index, F.sizeof(crystalsPickedUp));

        D.ef(D.NSDATA_TRACE_ENABLED, true, "relicsPickedUp @%d", index.value);
        relicsPickedUp = new NSMutableArray<Frame>(data, index, new ExtendedRunnable<Frame>() {
            @Override
            public Frame callback(IntRef index) {
                return scenes.texture.texture.loadFrameFromData(data, index);
            }
        });

        D.h("streakBonus");
        streakBonus = data.getBytes(streakBonus, index, F.sizeof(streakBonus));
        D.h("longestStreak");
        longestStreak = data.getBytes(longestStreak, index, F.sizeof(longestStreak));
        D.h("keyPickedUp");
        keyPickedUp = data.getBytes(keyPickedUp, index, F.sizeof(keyPickedUp));
        D.h("tabletPickedUp");
        tabletPickedUp = data.getBytes(tabletPickedUp, index, F.sizeof(tabletPickedUp));
        D.h("bricksDestroyed");
        bricksDestroyed = data.getBytes(bricksDestroyed, index, F.sizeof(bricksDestroyed));
        D.h("tutorialType");
        tutorialType = data.getBytes(tutorialType, index, F.sizeof(tutorialType));
        D.h("tutorialIteration");
        tutorialIteration = data.getBytes(tutorialIteration, index, F.sizeof(tutorialIteration));

        D.h();
    }
    /**
     * Writes the level in a fixed order, nested objects included, which loadFromData mirrors.
     */
    public void saveToData(final NSMutableData data) {
        D.ef(D.NSDATA_TRACE_ENABLED, true, "LevelInst");
        D.indentRight();

        D.h("levelRestriction");
        data.appendBytes(levelRestriction.getValue(), F.sizeof(levelRestriction));

        D.indentRight();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "pickableObjectFactories");
        for (PickableObjectFactory poc : pickableObjectFactories.allValues()) {
            poc.saveToData(data);
        }
        D.indentLeft();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "relicSuffixGenerator");
        relicSuffixGenerator.saveToData(data);



        D.h("levelMovementSpeed");
        data.appendBytes(levelMovementSpeed, F.sizeof(levelMovementSpeed));
        D.h("levelMovementSpeedCoefficient");
        data.appendBytes(levelMovementSpeedCoefficient, F.sizeof(levelMovementSpeedCoefficient));
        D.h("targetLevelMovementSpeedCoefficient");
        data.appendBytes(targetLevelMovementSpeedCoefficient, F.sizeof(targetLevelMovementSpeedCoefficient));
        D.h("levelOffset");
        data.appendBytes(levelOffset, F.sizeof(levelOffset));

        D.h();

        D.ef(D.NSDATA_TRACE_ENABLED, false, "levelQuake");
        levelQuake.saveToData(data);
        D.ef(D.NSDATA_TRACE_ENABLED, false, "paddle");
        paddle.saveToData(data);

        D.ef(D.NSDATA_TRACE_ENABLED, true, "virtualGameObjects");
        D.indentRight();
        virtualGameObjects.saveToData(data, new ExtendedRunnable<VirtualGameObject>() {
            @Override
            public void callback(VirtualGameObject object) {
                D.h("objectClass");
                data.appendString(object.getClass().getCanonicalName());
                D.h();
                D.ef(D.NSDATA_TRACE_ENABLED, false, "VirtualGameObject");
                object.saveToData(data);
            }
        });
        D.indentLeft();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "balls");
        D.indentRight();
        balls.saveToData(data, new ExtendedRunnable<Ball>() {
            @Override
            public void callback(Ball object) {
                D.ef(D.NSDATA_TRACE_ENABLED, false, "ball");
                object.saveToData(data);
            }
        });
        D.indentLeft();

        int i = 0;
        D.ef(D.NSDATA_TRACE_ENABLED, true, "gameObjects");
        D.indentRight();
        // Static objects at the start of the list are written without a class name, since loading
        // keeps the existing instances.
        while (i < gameObjects.count()) {
            if (gameObjects.get(i).saveType() == Core.SaveType.stStatic) {
                D.ef(D.NSDATA_TRACE_ENABLED, false, "gameObjects");
                saveToDataSelector.performOn(gameObjects.get(i), data);
                i++;
            } else {
                break;
            }
        }
        D.indentLeft();

        D.h("gameObjects.count()");
        // Dynamic objects are written as a count, then a class name, a template index for scene
        // objects and links, and the object's own data.
        data.appendInt(gameObjects.count() - i);
        D.indentRight();
        while (i < gameObjects.count()) {
            D.h("gameObject.getClass()");
            data.appendString(gameObjects.get(i).getClass().getCanonicalName());
            D.h();
            if (gameObjects.get(i) instanceof SceneObject) {
                D.h("objectTemplateIndex");
                scenes.objectTemplatesByIndex.indexOfObjectToData(((SceneObject)gameObjects.get(i)).objectTemplate, data);
            } else if (gameObjects.get(i) instanceof SceneObjectLink) {
                D.h("objectLinkTemplateIndex");
                scenes.objectLinkTemplatesByIndex.indexOfObjectToData(((SceneObjectLink)gameObjects.get(i)).objectLinkTemplate, data);
            }
            D.ef(D.NSDATA_TRACE_ENABLED, false, "gameObjects");
            saveToDataSelector.performOn(gameObjects.get(i), data);
            i++;
        }
        D.indentLeft();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "virtualGameObjects PostSave");
        D.indentRight();
        for (VirtualGameObject virtualGameObject : virtualGameObjects) {
            virtualGameObject.postSaveToData(data);
        }
        D.indentLeft();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "balls PostSave");
        D.indentRight();
        for (Ball ball : balls) {
            ball.postSaveToData(data);
        }
        D.indentLeft();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "gameObjects PostSave");
        D.indentRight();
        for (GameObject go : gameObjects) {
            if (postSaveToDataSelector.respondsOn(go)) {
                postSaveToDataSelector.performOn(go, data);
            }
        }
        D.indentLeft();

        D.ef(D.NSDATA_TRACE_ENABLED, true, "lightnings PostSave");
        D.indentRight();
        lightnings.saveToData(data, new ExtendedRunnable<Lightning>() {
            @Override
            public void callback(Lightning object) {
                object.saveToData(data);
            }
        });
        D.indentLeft();

        D.h("levelState");
        data.appendBytes(levelState.getValue(), F.sizeof(levelState));
        D.h("prevLevelStateOfTakingBall");
        data.appendBytes(prevLevelStateOfTakingBall.getValue(), F.sizeof(prevLevelStateOfTakingBall));
        D.h("levelStateIteration");
        data.appendBytes(levelStateIteration, F.sizeof(levelStateIteration));
        // Written as true when the selector no longer exists, which loadFromData uses to destroy
        // its own.
        data.appendBool(ballSelector == null);

        D.h("keyBrickCount");
        data.appendBytes(keyBrickCount, F.sizeof(keyBrickCount));
        D.h("tabletBrickCounts");
        data.appendBytes(tabletBrickCounts, F.sizeof(tabletBrickCounts));
        D.h("paused");
        data.appendBytes(paused, F.sizeof(paused));
        D.h("elapsedTime");
        // Time is stored as elapsed seconds, not as startTime, and loading rebuilds startTime from
        // the current clock.
        data.appendFloat(elapsedTime());
        D.h("iterationScale");
        data.appendBytes(iterationScale, F.sizeof(iterationScale));
        D.h("targetIterationScale");
        data.appendBytes(targetIterationScale, F.sizeof(targetIterationScale));
        D.h("lives");
        data.appendBytes(lives, F.sizeof(lives));
        D.h("reviveCount");
        data.appendBytes(reviveCount, F.sizeof(reviveCount));

        D.h("goldEarned");
        data.appendBytes(goldEarned, F.sizeof(goldEarned));
        D.h("goldLost");
        data.appendBytes(goldLost, F.sizeof(goldLost));
        D.h("goldPickedUp");
        data.appendBytes(goldPickedUp, F.sizeof(goldPickedUp));
        D.h("crystalsPickedUp");
        data.appendBytes(crystalsPickedUp, F.sizeof(crystalsPickedUp));

        D.ef(D.NSDATA_TRACE_ENABLED, false, "relicsPickedUp PostSave");
        D.indentRight();
        relicsPickedUp.saveToData(data, new ExtendedRunnable<Frame>() {
            @Override
            public void callback(Frame object) {
                scenes.texture.texture.saveFrame(object, data);
            }
        });
        D.indentLeft();

        D.h("streakBonus");
        data.appendBytes(streakBonus, F.sizeof(streakBonus));
        D.h("longestStreak");
        data.appendBytes(longestStreak, F.sizeof(longestStreak));
        D.h("keyPickedUp");
        data.appendBytes(keyPickedUp, F.sizeof(keyPickedUp));
        D.h("tabletPickedUp");
        data.appendBytes(tabletPickedUp, F.sizeof(tabletPickedUp));
        D.h("bricksDestroyed");
        data.appendBytes(bricksDestroyed, F.sizeof(bricksDestroyed));
        D.h("tutorialType");
        data.appendBytes(tutorialType, F.sizeof(tutorialType));
        D.h("tutorialIteration");
        data.appendBytes(tutorialIteration, F.sizeof(tutorialIteration));

        D.h();
        D.indentLeft();
    }
}
