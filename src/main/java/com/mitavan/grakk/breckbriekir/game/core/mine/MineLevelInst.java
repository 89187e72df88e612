/*
 * Runs a mine level, extending LevelInst, in which stripes of bricks scroll down the screen toward
 * a grinder along the bottom edge. preLoad builds the drop tables and the grinder and lava
 * geometry, sorts the level's scenes into first, plain, rail and island stripes with their random
 * generators, then calls generateBricks to fill stripes above the view. Each frame,
 * iterateLevelByDelta moves the level, keeps topChainBricks, bricksBelowTopChain and the
 * brick-area values in step, and drives the grinder-stop sub-states in levelSubState, then removes
 * bricks that reach the grinder and generates new stripes. When the brick area falls to the stop
 * threshold, the level is pushed forward and low bricks are cleared; a swipe spends a stored stop
 * to halt the grinder for a while. The draw hooks render lava, grinder, side columns and HUD, and
 * saveToData and loadFromData must handle the same fields in the same order.
 */
package com.mitavan.grakk.breckbriekir.game.core.mine;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.Paddle;
import com.mitavan.grakk.breckbriekir.game.core.PickableObjectFactory;
import com.mitavan.grakk.breckbriekir.game.core.ball.Ball;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.mitavan.grakk.breckbriekir.game.core.brick.Brick;
import com.mitavan.grakk.breckbriekir.game.core.collectable.Collectable;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.mitavan.grakk.breckbriekir.game.core.ui.CircleActivityIndicatorEmitterUpdater;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.UIGestureRecognizer;
import com.evvitro.games.lib.particles.EmitterBundle;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroupInst;
import com.evvitro.games.lib.texture.TextureImage;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.uiutil.UIContinuousSwipeGestureRecognizer;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.InterpolatedRandomEventGenerator;
import com.evvitro.games.lib.util.Properties;
import com.evvitro.games.lib.util.RandomEventGenerator;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.LightningSizeParameters;
import com.evvitro.games.lib.vertexanim.LightningVertexData;

import java.util.Locale;

public class MineLevelInst extends LevelInst {
    /**
     * Static scratch objects reused by the per-frame position and matrix queries so those loops do
     * not allocate; being static, each holds only the value of the call that last wrote it.
     */
    static FloatPoint calculateBricksBelowTopChain_tmp1FP = new FloatPoint();
    static FloatPoint recalculateBricksBelowTopChain_tmp1FP = new FloatPoint();
    static FloatPoint checkBrickAreaBelowTopChain_tmp1FP = new FloatPoint();
    public static FloatPoint iterateLevelByDelta_tmp1FP = new FloatPoint();
    public static Vector2 iterateLevelByDelta_tmp1Vector2 = new Vector2();
    private static GLKMatrix4 postSceneDrawWithMatrix_tmp1M4 = new GLKMatrix4();
    private static GLKMatrix4 postSceneDrawWithMatrix_tmp2M4 = new GLKMatrix4();

    /**
     * Thin horizontal box on topBody; preSolve and postSolve recognise ball contacts with it by
     * comparing the fixture to this field, so it must stay the fixture created in createWorld.
     */
    public Fixture topChainFixture;
    /**
     * Reactive bricks whose y minus levelOffset lies in [45, 135), the band just under the top
     * chain; each contributes a fraction of a row to targetBrickAreaBelowTopChain.
     */
    public NSMutableArray<Brick> topChainBricks;
    /**
     * Bricks on the top row of the most recently generated stripe, used to link the next stripe's
     * bottom row to them and cleared as they are destroyed.
     */
    public NSMutableArray<SceneObject> topBricks;
    /**
     * Count of reactive bricks lying at least 135 px below levelOffset; each counts as a whole
     * unit of brick area.
     */
    public int bricksBelowTopChain;
    public SoundInst grinderSoundInst;
    public SoundInst grinderBreakingSoundInst;
    /**
     * Seconds until the next permanent speed-up; it is decremented by the movement coefficient, so
     * it only runs down while the level is moving, and 3 is added back after each speed-up.
     */
    public float levelMovementSpeedIncreaseTimeLeft;
    /**
     * Sub-state used while levelState is lsInProgressSub: mlsLevelIsMoving for the forced advance
     * after the area threshold, mlsLevelIsStopped for a swipe-triggered halt, mlsInProgress
     * otherwise.
     */
    public Core.MineLevelState levelSubState = Core.MineLevelState.getItem(0);

    /**
     * Adds the top chain fixture after the base world exists: a 0.06-unit-high box spanning 0 to
     * 5.4 world units in x, centred at y 0.45, with no bounce and full friction.
     */
    @Override
    public void createWorld() {
        super.createWorld();

        PolygonShape shape = new PolygonShape();
        FixtureDef fixtureDef = new FixtureDef();
        Vector2 center = new Vector2(2.7f,0.45f);

        shape.setAsBox(2.7f, 0.03f, center, 0.0f);
        fixtureDef.shape = shape;
        fixtureDef.density = 1.0f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 1.0f;
        // Category bit 1 with mask 8 makes the chain collide only with fixtures whose category
        // includes bit 8.
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 8;
        topChainFixture = topBody.createFixture(fixtureDef);
        topChainFixture.setUserData(this);
        // createFixture copies the shape into the fixture, so the native shape can be released
        // right away.
        shape.dispose();
    }

    /**
     * Recognises vertical swipes and calls handleSwipe, which spends a stored grinder stop.
     */
    public UIContinuousSwipeGestureRecognizer swipeGestureRecognizer;

    /**
     * Index k holds the plain brick template with k+1 hit points; index 0's name also serves as
     * the prefix that marks a brick as plain in the stripe and island grids.
     */
    public SceneObjectTemplate[] baseBrickTemplates = new SceneObjectTemplate[4];
    /**
     * Bottom-row templates of a new stripe that are never linked to the stripe below, and top-row
     * templates that never accept such a link.
     */
    public NSArray<SceneObjectTemplate> nonConnectingBottomBrickTemplates, nonConnectingTopBrickTemplates;
    public FrameGroupInst conveyorFrameGroupInst;
    public VertexArray bottomVertexArray;
    /**
     * Reused texture rect; after preLoad it holds background frame 9's rect, which
     * preObjectsDrawWithMatrix binds for the lava shader.
     */
    public FloatRect tr;
    /**
     * Decorative bricks and rails placed in the side margins when the view is wider than 1080;
     * they scroll with the level and are destroyed once past the side grinders.
     */
    public NSMutableArray<GameObject> sideGameObjects;
    public VertexArray backgroundLavaVertexArray;
    /**
     * Number of vertices in one lava strip variation; variation k starts at vertex k times this
     * value.
     */
    public int backgroundLavaVertexLength;
    /**
     * Ten lava blobs drawn behind the bricks, alternating left and right and spaced a sixth of the
     * view height apart; iterateLevelByDelta shifts them as a ring when the level moves.
     */
    public FloatPoint[] backgroundLavaPositions = new FloatPoint[10];
    public float[] backgroundLavaRotations = new float[10];
    public int[] backgroundLavaVariations = new int[10];

    /**
     * Builds everything the mine level needs before play: input, drop factories, grinder, bottom
     * and lava geometry, scene catalogues and generators, speed, the first stripes, grinder-stop
     * state and sounds.
     */
    @Override
    public void preLoad() {
        super.preLoad();

        // The recogniser does not delay or cancel touches, so taps still reach handleTap; the
        // opening angle of 0.5235988 rad is 30 degrees, and swipes slower than 150 are ignored.
        swipeGestureRecognizer = new UIContinuousSwipeGestureRecognizer().initWithTarget(this, new Selector("handleSwipe"));
        swipeGestureRecognizer.direction = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue() | UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue();
        swipeGestureRecognizer.delaysTouchesBegan = false;
        swipeGestureRecognizer.delaysTouchesEnded = false;
        swipeGestureRecognizer.cancelsTouchesInView = false;
        swipeGestureRecognizer.openingAngle = 0.5235988f;
        swipeGestureRecognizer.minimumVelocity = 150.0f;
        view.addGestureRecognizer(swipeGestureRecognizer);

        // Collectable share in percent is 0.15 times the upgrade value, raised by 10% with the
        // gold tablet; for example, a value of 2 gives 0.3, or 0.33 with the tablet.
        float mainGeneralCollectableProbability = 0.01f * (15.0f * profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralCollectableDropChance));
        mainGeneralCollectableProbability *= profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedGoldDropRate)?1.1f:1f;
        // Power-ups get a 12% share unless the level forbids them; the third entry takes the rest,
        // so with the example above the split is 0.33, 12 and 87.67.
        float mainPowerUpProbability = levelRestriction==Core.MissionObjectiveType.motFinishLevelWithoutPowerUps?0f:12;
        float[] commonProbabilities = {mainGeneralCollectableProbability, mainPowerUpProbability, 100f-mainGeneralCollectableProbability-mainPowerUpProbability};
        float[] collectableCommonProbabilities = new float[]{1f, 0.2f, 0.08f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        // Relative weights of the 15 power-up kinds; most are zeroed under the negative-power-ups
        // restriction, one under the speed-ball restriction, two under the small-paddle
        // restriction, and three are cut by 10% with the decreased-negative tablet.
        float[] powerUpCommonProbabilities = new float[]{
                0.33f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.15f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.15f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.15f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.12f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.15f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.45f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithSpeedBall?0f:1f),
                0.15f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                0.6f*(profile.upgrades.isTabletAcquired(Core.TabletType.ttDecreasedNegativePowerUps)?0.9f:1f),
                0.21f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps?0f:1f),
                1.32f*(levelRestriction!=Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps && levelRestriction!=Core.MissionObjectiveType.motFinishLevelWithSmallPaddle?1f:0f),
                0f,
                0.33f,
                0.75f*(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithSmallPaddle?0f:profile.upgrades.isTabletAcquired(Core.TabletType.ttDecreasedNegativePowerUps)?0.9f:1f),
                0.45f*(profile.upgrades.isTabletAcquired(Core.TabletType.ttDecreasedNegativePowerUps)?0.9f:1f)
        };
        // The "Common" factory serves ordinary bricks; the others below are keyed by name and
        // always drop a collectable, since their first main probability is 100.
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(commonProbabilities, collectableCommonProbabilities, 102, powerUpCommonProbabilities), "Common");

        // The drop-chance upgrade level picks which gold collectable is dropped: level 0 uses
        // index 2, level 3 uses index 5, and a level outside 0 to 3 leaves every weight at zero.
        int level = profile.upgrades.currentLevelOfUpgrade(Core.UpgradeType.utGeneralCollectableDropChance);
        float[] goldCollectableProbabilities = new float[]{0f, 0f, level==0?1f:0f, level==1?1f:0f, level==2?1f:0f, level==3?1f:0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        // A main split of 100, 0, 0 makes every drop from this factory a collectable, so its
        // power-up table is left all zero.
        float[] goldProbabilities = new float[]{100f, 0f, 0f};
        float[] goldPowerUpProbabilities = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(goldProbabilities, goldCollectableProbabilities, -1, goldPowerUpProbabilities), "Gold");

        // Veins drop collectable 9 plus the upgrade level, with the next index at quarter weight;
        // for example, level 1 gives index 10 weight 1 and index 11 weight 0.25.
        float[] veinCollectableProbabilities = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, level==0?1f:0f, level==1?1f:level==0?0.25f:0f, level==2?1f:level==1?0.25f:0f, level==3?1f:level==2?0.25f:0f, level==3?0.25f:0f, 0f};
        float[] veinProbabilities = new float[]{100f, 0f, 0f};
        float[] veinPowerUpProbabilities = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(veinProbabilities, veinCollectableProbabilities, -1, veinPowerUpProbabilities), "Vein");

        // Relics always drop collectable 14.
        float[] relicCollectableProbabilities = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f};
        float[] relicProbabilities = new float[]{100f, 0f, 0f};
        float[] relicPowerUpProbabilities = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(relicProbabilities, relicCollectableProbabilities, -1, relicPowerUpProbabilities), "Relic");

        // Wagons drop collectable 0 or 9 in a 1 to 1.5 ratio, that is 40% and 60%.
        float[] wagonCollectableProbabilities = new float[]{1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1.5f, 0f, 0f, 0f, 0f, 0f};
        float[] wagonProbabilities = new float[]{100f, 0f, 0f};
        float[] wagonPowerUpProbabilities = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(wagonProbabilities, wagonCollectableProbabilities, -1, wagonPowerUpProbabilities), "Wagon");

        // The grinder frame supplies three textured strips; u values are divided by the frame
        // width so the shader can scroll them.
        Frame mainFrame = scenes.texture.frameGroupsByName.get("Background-Grinder").frames.get(0);
        FloatRect frameRect = mainFrame.rect;
        tr = mainFrame.textureRect;

        // three strips of 4 vertices (x, y, u, v): left side, right side, bottom grinder
        float[] grinderVertexData = new float[]{
                -24.0f, 1295.0f, 3.0f/frameRect.size.width, 0.0f,
                -114.0f, 1295.0f, 93.0f/frameRect.size.width, 0.0f,
                -24.0f, 1393.0f, 3.0f/frameRect.size.width, tr.size.height*98f/120f,
                -114.0f, 1393.0f, 93.0f/frameRect.size.width, tr.size.height*98f/120f,
                1104.0f, 1295.0f, 3.0f/frameRect.size.width, 0.0f,
                1194.0f, 1295.0f, 93.0f/frameRect.size.width, 0.0f,
                1104.0f, 1393.0f, 3.0f/frameRect.size.width, tr.size.height*98f/120f,
                1194.0f, 1393.0f, 93.0f/frameRect.size.width, tr.size.height*98f/120f,
                -1.0f, viewSize.height-64.0f, 3.0f-541.0f/frameRect.size.width, 0.0f,
                1081.0f, viewSize.height-64.0f, 3.0f+541.0f/frameRect.size.width, 0.0f,
                -1.0f, viewSize.height-21.0f, 3.0f-541.0f/frameRect.size.width, tr.size.height*43f/120f,
                1081.0f, viewSize.height-21.0f, 3.0f+541.0f/frameRect.size.width, tr.size.height*43f/120f};
        // 192 bytes is the 48 floats of grinderVertexData: 12 vertices of x, y, u, v.
        grinderVertexArray = new VertexArray(grinderVertexData, 192, 2, GLUtil.texture2DVertexAttributes, true);
        grinderTextureImage = mainFrame.textureImage;
        // Each animation step shifts v by one frame height; the draw code multiplies this by the
        // truncated grinderIteration, which runs from 0 to 8.
        grinderFrameOffset = tr.size.height;

        // Templates are looked up by name, so a renamed scene template leaves a null here.
        baseBrickTemplates[0] = scenes.objectTemplates.get("Brick-Simple1HP-090x090-Gray");
        baseBrickTemplates[1] = scenes.objectTemplates.get("Brick-Simple2HP-090x090-Gray");
        baseBrickTemplates[2] = scenes.objectTemplates.get("Brick-Simple3HP-090x090-Gray");
        baseBrickTemplates[3] = scenes.objectTemplates.get("Brick-Simple4HP-090x090-Gray");

        // Bottom-row bricks of a stripe that use these templates are never joined to the stripe
        // below.
        nonConnectingBottomBrickTemplates = new NSArray<SceneObjectTemplate>(new SceneObjectTemplate[]{
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H1-C1-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H1-C2-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C1-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C2-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C3-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H4-C3-Gray")
        });

        // Top-row bricks of the previous stripe that use these templates are never joined to the
        // new stripe above.
        nonConnectingTopBrickTemplates = new NSArray<SceneObjectTemplate>(new SceneObjectTemplate[]{
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H1-C3-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H2-C3-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H3-C1-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H3-C2-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H4-C1-Gray"),
            scenes.objectTemplates.get("Brick-Simple1HP-090x090-H4-C2-Gray")
        });

        sideGameObjects = new NSMutableArray<GameObject>().initWithCapacity(50);
        conveyorFrameGroupInst = new FrameGroupInst(scenes.texture.frameGroupsByName.get("Background-Conveyor"));
        // Background frame 4 is the bottom strip: a quad 1080 px wide placed at the frame's offset
        // below the view height, with u spanning 1080 / frame width of the texture rect.
        mainFrame = backgroundFrameGroup.frames.get(4);
        frameRect = mainFrame.rect;
        tr = mainFrame.textureRect;
        float[] bottomVertexData = new float[]{
                0f, viewSize.height+frameRect.origin.y, tr.origin.x, tr.origin.y,
                1080f, viewSize.height+frameRect.origin.y, tr.origin.x+1080.0f/frameRect.size.width*tr.size.width, tr.origin.y,
                0f, viewSize.height+frameRect.origin.y+frameRect.size.height, tr.origin.x, tr.origin.y+tr.size.height,
                1080f, viewSize.height+frameRect.origin.y+frameRect.size.height, tr.origin.x+1080.0f/frameRect.size.width*tr.size.width, tr.origin.y+tr.size.height};
        // 64 bytes is 16 floats: four x, y, u, v vertices.
        bottomVertexArray = new VertexArray(bottomVertexData, 64, 2, GLUtil.texture2DVertexAttributes, true);
        // Builds 20 lightning-shaped strip variations with the lava vertex calculator; each blob
        // later draws one of them.
        LightningSizeParameters lightningParameters = new LightningSizeParameters(12, 810.0f+extraWorldSize.x, 216.0f, 1.0f);
        mainFrame = backgroundFrameGroup.frames.get(9);
        tr = mainFrame.textureRect;
        backgroundLavaVertexArray = LightningVertexData.generateLightningVertexArrayWithSizeParameters(lightningParameters, 20, mainFrame, new MineBackgroundLavaVertexCalculator(), false);
        // 320 bytes is 20 variations times one 16-byte x, y, u, v vertex, so the quotient is the
        // vertex count of a single variation.
        backgroundLavaVertexLength = backgroundLavaVertexArray.vertexDataSize / 320;
        float[] vertexData = backgroundLavaVertexArray.vertexData;
        // convert texture coordinates to be relative to the frame's texture rect
        PointeredFloatArray vertexDataPointer = new PointeredFloatArray(vertexData);
        // Maps each vertex's u and v into 0 to 1 inside frame 9's texture rect; for example, u at
        // origin.x plus half the width becomes 0.5. The shader gets the rect as a uniform to map
        // back, and the buffer is reloaded afterwards so the GPU copy matches.
        for(int i=0;i<backgroundLavaVertexLength*20;i++) {
            vertexDataPointer.setValue(vertexDataPointer.getValue(2)-tr.origin.x, 2);
            vertexDataPointer.setValue(vertexDataPointer.getValue(2)/tr.size.width, 2);
            vertexDataPointer.setValue(vertexDataPointer.getValue(3)-tr.origin.y, 3);
            vertexDataPointer.setValue(vertexDataPointer.getValue(3)/tr.size.height, 3);
            vertexDataPointer.shiftPointer(4);
        }
        backgroundLavaVertexArray.reloadBufferData();

        // Binds the lava program with its texture-rect uniform; preObjectsDrawWithMatrix binds
        // both again before each lava draw.
        glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND_LAVA);
        glUtil.bindFloatRect(tr, Core.UNIFORM_TEXTURERECT0);

        // Even blobs sit left of centre and odd ones right: x = 540 + (±0.26 + jitter up to ±0.24)
        // × 270, so blob 0 without jitter is at 469.8. y goes from the view height for blob 0 up
        // to half a view height above the top for blob 9, with ±67.5 px jitter.
        for(int i=0;i<10;i++) {
            backgroundLavaPositions[i] = Util.FloatPointMakeNew((float) (540.0+((i%2*2-1)*0.26f+Util.randomSignedFloat()*0.24f)*1080f/4), (1.0f-i/6.0f)*viewSize.height+Util.randomSignedFloat()*0.25f*1080f/4);
            // Each blob turns about ±90° toward its side, jittered by up to a
            // quarter of that.
            backgroundLavaRotations[i] = (i%2*2-1+Util.randomSignedFloat()*0.25f) * M.PI05;
            // Picks one of the 20 strip variations for this blob.
            backgroundLavaVariations[i] = F.arc4random() % 20;
        }
        // Frames 5 to 9 of group 6: [0] is the HUD dial base, [1] and [2] texture the brick-area
        // and stop-time progress fans, and [3] and [4] are the overlays drawn in normal and
        // stopped states.
        grinderStopProgressFrames[0] = gameTexture.frameGroups.get(6).frames.get(5);
        grinderStopProgressFrames[1] = gameTexture.frameGroups.get(6).frames.get(6);
        grinderStopProgressFrames[2] = gameTexture.frameGroups.get(6).frames.get(7);
        grinderStopProgressFrames[3] = gameTexture.frameGroups.get(6).frames.get(8);
        grinderStopProgressFrames[4] = gameTexture.frameGroups.get(6).frames.get(9);
        // Room for two triangle fans of 7 vertices each (56 floats): floats 0 to 27 show the
        // brick-area progress and floats 28 to 55 the remaining stop time.
        grinderStopProgressVertexArray = new VertexArray(new float[56], F.sizeof("float") * 56, 2, GLUtil.texture2DVertexAttributes, false);

        // Each fan starts with its centre and the top-centre point (0, -40);
        // updateGrinderStopProgressVertexDataForFrame fills the five vertices after these.
        setVertexAtIndex(0, Util.FloatPointZero(), grinderStopProgressFrames[1]);
        setVertexAtIndex(4, Util.FloatPointMakeNew(0.0f, -40.0f), grinderStopProgressFrames[1]);

        // Same fixed centre and start point for the second fan, textured from the stop-time frame.
        setVertexAtIndex(28, Util.FloatPointZero(), grinderStopProgressFrames[2]);
        setVertexAtIndex(32, Util.FloatPointMakeNew(0.0f, -40.0f), grinderStopProgressFrames[2]);
        // Emitter 0 is drawn below the grinder with alpha×2−1 and emitter 1 above it with plain
        // alpha, both positioned per slot at draw time.
        EmitterBundle emitterBundle = scenes.texture.emitterBundlesByName.get("Background");
        grinderEmitterInsts[0] = (particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(0), 0, Util.FloatPointZero(), true, true));
        grinderEmitterInsts[1] = (particleSystem.addEmitterInstWithEmitter(emitterBundle.emitters.get(1), 0, Util.FloatPointZero(), true, true));
        // Twelve slots, one per 90 px column along the bottom, plus the two side-grinder slots on
        // screens wider than 1080.
        grinderEmitterCount = 12;
        grinderSideEmitterCount = (viewSize.width>1080.0f)?2:0;
        grinderEmitterPositions = new FloatPoint[grinderEmitterCount+grinderSideEmitterCount];
        grinderEmitterDistancesLeft = new float[grinderEmitterCount+grinderSideEmitterCount];
        grinderEmitterAlphas = new float[grinderEmitterCount+grinderSideEmitterCount];
        for(int i=0;i<grinderEmitterCount+grinderSideEmitterCount;i++) {
            grinderEmitterPositions[i] = Util.FloatPointMakeNew(45+90*i,viewSize.height-47);
            grinderEmitterDistancesLeft[i] = 0;
            grinderEmitterAlphas[i] = 0;
        }
        // The side slots sit at x -69 and 1149, the centres of the side grinder strips (-114..-24
        // and 1104..1194).
        if(grinderSideEmitterCount!=0) {
            grinderEmitterPositions[grinderEmitterCount].x = -69;
            grinderEmitterPositions[grinderEmitterCount].y = 1312;
            grinderEmitterPositions[grinderEmitterCount+1].x = 1149;
            grinderEmitterPositions[grinderEmitterCount+1].y = 1312;
        }

        stripeScenes = new NSMutableArray<NSNumber>();
        firstStripeScenes = new NSMutableArray<NSNumber>();
        railStripeScenes = new NSMutableArray<NSNumber>();
        islandScenes = new NSMutableArray<Scene>();
        // Sorts scenes from index 1 upward: flagged first stripes, flagged rail stripes, scenes
        // without island probability as plain stripes, and the rest as islands.
        for(int i=1;i<scenes.sceneCount;i++) {
            Properties p = scenes.sceneMetadataAtIndex(i).properties;
            if(p.intForKey("Level-Special-First")!=0) {
                firstStripeScenes.addObject(NSNumber.numberWithInt(i));
            } else if(p.intForKey("Level-Special-Rail")!=0) {
                railStripeScenes.addObject(NSNumber.numberWithInt(i));
            } else if(p.arrayLengthForKey("Level-IslandProbability")==0) {
                stripeScenes.addObject(NSNumber.numberWithInt(i));
            } else {
                islandScenes.addObject(scenes.rawSceneAtIndex(i));
            }
        }
        // Each plain stripe gets interpolation points from its "Level-StripeProbability" array of
        // (distance, probability) pairs, hence the length halved.
        stripeSceneGenerator = new InterpolatedRandomEventGenerator(stripeScenes.count());
        stripeSceneGenerator.defaultEventProbability = 1;
        for(int i=0;i<stripeScenes.count();i++) {
            Properties p = scenes.sceneMetadataAtIndex(stripeScenes.get(i).intValue()).properties;
            stripeSceneGenerator.setInterpolationPointsAndValues(p.floatArrayForKey("Level-StripeProbability"), p.arrayLengthForKey("Level-StripeProbability")/2, i);
        }
        // Rail stripes are picked with equal weight.
        railStripeSceneGenerator = new RandomEventGenerator(railStripeScenes.count(), 1);
        // Returning ascending when obj1 has more objects sorts the islands from most to fewest
        // bricks.
        islandScenes.sortUsingComparator(new NSComparator<Scene>() {
            @Override
            public F.NSComparisonResult compare(Scene obj1, Scene obj2) {
                return obj1.objects.count()>obj2.objects.count()?F.NSComparisonResult.NSOrderedAscending:obj1.objects.count()<obj2.objects.count()?F.NSComparisonResult.NSOrderedDescending:F.NSComparisonResult.NSOrderedSame;
            }
        });
        // Per-island tables, all indexed in the sorted island order.
        islandCount = islandScenes.count();
        islandGroups = new int[islandCount];
        islandGroupCount = 0;
        islandWallSpacings = U.createFixedPointArray(islandCount, true);
        islandSizes = U.createFixedPointArray(islandCount, true);
        islandBricks = new int[islandCount][][];
        islandCollectableBrickCounts = U.createFixedPointArray(islandCount, true);
        islandSceneGenerator = new InterpolatedRandomEventGenerator(islandCount);
        int[] rawIslandGroups = new int[islandCount];
        // Islands sharing a nonzero "Level-IslandGroup" value get the same group index, found by a
        // linear search of the values seen so far; for example, groups 5, 0, 5 give indices 0, 1,
        // 0.
        for(int i=0;i<islandCount;i++) {
            Scene scene = islandScenes.get(i);
            int group = scene.properties.intForKey("Level-IslandGroup");
            int groupIndex;
            int j;
            // The empty loop only advances groupIndex, stopping at the matching value or at
            // islandGroupCount when the value is new.
            if(group!=0) {
                for(groupIndex=0;groupIndex<islandGroupCount && group!=rawIslandGroups[groupIndex];groupIndex++) {}
            } else {
                // islands without a group each get a group of their own
                group = -i;
                groupIndex = islandGroupCount;
            }
            // A new value is recorded and the group count grows.
            if(groupIndex==islandGroupCount) {
                rawIslandGroups[islandGroupCount++] = group;
            }
            islandGroups[i] = groupIndex;
            if(scene.properties.intPointForKey("Level-IslandWallSpacing")!=null) {
                islandWallSpacings[i] = scene.properties.intPointForKey("Level-IslandWallSpacing");
            }
            // Island size in 90 px cells, which is also the indexing of islandBricks.
            islandSizes[i] = Util.FixedPointMake(scene.size.x/90.0f, scene.size.y/90.0f);
            islandBricks[i] = new int[islandSizes[i].x][];
            for(int ii=0;ii<islandSizes[i].x;ii++) {
                islandBricks[i][ii] = new int[islandSizes[i].y];
                for(int jj=0;jj<islandSizes[i].y;jj++) {
                    islandBricks[i][ii][jj] = 0;
                }
            }
            for(j=0;j<scene.objects.count();j++) {
                SceneObject brick = scene.objects.get(j);
                // Cell value is the object index plus one for plain bricks and minus that for
                // other templates, so zero always means an empty cell.
                islandBricks[i][(int) (brick.originalPosition().x/90)][(int) (brick.originalPosition().y/90)] = brick.objectTemplate.name.startsWith(baseBrickTemplates[0].name)?j+1:-j-1;
            }
            // Expected count of collectable bricks of type 1 (x) and type 2 (y) for this island;
            // it may be null when the property is absent.
            islandCollectableBrickCounts[i] = scene.properties.intPointForKey("Level-IslandCollectableBrickCount");
            // Island probability as a function of generated distance, given as (distance,
            // probability) pairs.
            islandSceneGenerator.setInterpolationPointsAndValues(scene.properties.floatArrayForKey("Level-IslandProbability"), scene.properties.arrayLengthForKey("Level-IslandProbability")/2, i);
        }
        // Percent of a stripe's plain bricks that become 2, 3 or 4 HP bricks, by distance
        // generated; for example, 2 HP rises from 0 at 1080 px to 20 at 4320 px and falls to 10 at
        // 6750 px. The point count is the array's byte size over two floats.
        float[] twoHP = {1080f,0f,4320f,20f,6750f,10f};
        float[] threeHP = {2700f,0f,5940f,20f};
        float[] fourHP = {4320f,0f,9180f,30f};
        multiHPBrickGenerator = new InterpolatedRandomEventGenerator(3);
        multiHPBrickGenerator.setInterpolationPointsAndValues(twoHP, F.sizeof(twoHP)/(F.sizeof("float")*2), 0);
        multiHPBrickGenerator.setInterpolationPointsAndValues(threeHP, F.sizeof(threeHP)/(F.sizeof("float")*2), 1);
        multiHPBrickGenerator.setInterpolationPointsAndValues(fourHP, F.sizeof(fourHP)/(F.sizeof("float")*2), 2);

        // Starts at 100 percent and adds the objective detail of every active faster-grinder
        // mission; for example, a detail of 25 gives 1.25 after scaling and a base speed of
        // -11.25.
        levelMovementSpeedMultiplier = 100;
        if(levelRestriction==Core.MissionObjectiveType.motFinishLevelWithFasterGrinder) {
            for(Mission mission:profile.missionManager.missionsActive) {
                if(mission.objectiveType==Core.MissionObjectiveType.motFinishLevelWithFasterGrinder) {
                    levelMovementSpeedMultiplier+=(float) mission.objectiveDetail;
                }
            }
        }
        // Negative speed moves levelOffset down, which scrolls bricks toward the grinder.
        levelMovementSpeedMultiplier*=0.01f;
        setLevelMovementSpeed(-9*levelMovementSpeedMultiplier);
        // The first permanent speed-up comes after 3 seconds of movement.
        levelMovementSpeedIncreaseTimeLeft = 3;

        topChainBricks = new NSMutableArray<Brick>().initWithCapacity(grinderEmitterCount);
        topBricks = new NSMutableArray<SceneObject>().initWithCapacity(grinderEmitterCount);
        // topBrickPosition equal to 720 is what makes generateBricks pick a first-stripe scene.
        topBrickPosition = 720.0f;
        // First rail stripe after 24 generated rows.
        nextRailStripeDistance = 24;
        // Generates the first stripes, counts bricks below the chain, then copies the target area
        // into the displayed area so the progress dial does not animate up from zero.
        generateBricks();
        recalculateBricksBelowTopChain();
        brickAreaBelowTopChain = targetBrickAreaBelowTopChain;
        levelSubState = Core.MineLevelState.mlsInProgress;

        // Threshold and band width for the grinder stop come from the profile.
        grinderStopBrickArea = profile.giftManager.levelMineGrinderStopBrickArea;
        grinderStopBrickAreaDelta = profile.giftManager.levelMineGrinderStopBrickAreaDelta;
        grinderStopCount = 0;
        grinderStopBricksToDestroy = new NSMutableArray<Brick>().initWithCapacity(10);
        // Drops a stop-indicator emitter left from an earlier run of this level.
        particleSystem.removeEmitterInst(grinderStopEmitterInst);
        grinderStopEmitterInst = null;

        // Sounds are created once and kept, so a second preLoad on the same instance reuses them.
        if(grinderSoundInst==null) {
            grinderSoundInst = soundInstHandler.newInstanceOfSound(gameData.sounds.soundForKey("LevelInst-Mine-Grinder-InProgress"), Sound.SoundPlayType.ptContinuous, 0, 1);
        }
        if(grinderBreakingSoundInst==null) {
            grinderBreakingSoundInst = soundInstHandler.newInstanceOfSound(gameData.sounds.soundForKey("LevelInst-Mine-Grinder-BreakingBrick"), Sound.SoundPlayType.ptContinuous, 0, 1);
        }


        // Depth in metres at which a level mission is met; iterateLevelByDelta sets it to -2 once
        // reached, and isFinished treats -2 as finished.
        this.levelFinishDepth = (int) (100 * profile.missionManager.anyLevelBasedActiveMissionsForSpecialLevel(this.isSpecial));
        // Bricks touched by the paddle; a non-empty list fails the level on the next frame.
        paddleCollisionBricks = new NSMutableArray<BreakableBrick>().init();

        this.wagonsDestroyed = 0;
        grinderStopTimes = 0;
    }

    /**
     * Unregisters the swipe recogniser and releases the vertex buffers and per-island tables built
     * in preLoad, freeing the inner island rows before their outer arrays.
     */
    @Override
    public void dealloc() {
        view.removeGestureRecognizer(swipeGestureRecognizer);
        F.free(grinderVertexArray.vertexData);
        F.free(bottomVertexArray.vertexData);
        F.free(backgroundLavaVertexArray.vertexData);
        F.free(grinderStopProgressVertexArray.vertexData);
        F.free(grinderEmitterPositions);
        F.free(grinderEmitterDistancesLeft);
        F.free(grinderEmitterAlphas);
        F.free(islandGroups);
        F.free(islandWallSpacings);
        for(int i=0;i<islandCount;i++) {
            for(int ii=0;ii<islandSizes[i].x;ii++) {
                F.free(islandBricks[i][ii]);
            }
            F.free(islandBricks[i]);
        }
        F.free(islandBricks);
        F.free(islandSizes);
        F.free(islandCollectableBrickCounts);
    }

    /**
     * 0.033333335 is 1/30, so every 30 px of descent is one metre; for example, a levelOffset of
     * -95 gives 3.
     */
    public int depth() {
        return (int) M.floorf(-levelOffset*0.033333335f);
    }

    /**
     * In the playing states from lsInProgress up to lsFailing, the grinder is started (sound only
     * when it was at rest) unless the paddle holds a one-time magnet ball. Any other state stops
     * it with a short quake and clears a temporary speed boost.
     */
    @Override
    public void setLevelState(Core.LevelState aLevelState) {
        super.setLevelState(aLevelState);
        if(levelState.getValue()>=Core.LevelState.lsInProgress.getValue() && levelState.getValue()<Core.LevelState.lsFailing.getValue()) {
            if(levelState.getValue()>=Core.LevelState.lsInProgress.getValue() && !paddle.oneTimeBallMagnet) {
                // A target of 0 means the grinder is at rest, so the start sound and fade-in play
                // only on a real start.
                if(targetLevelMovementSpeedCoefficient==0) {
                    playSound("LevelInst-Mine-Grinder-Start");
                    grinderSoundInst.fadeInOver(0.25f, 0, false);
                }
                targetLevelMovementSpeedCoefficient = temporaryLevelMovementSpeedCoefficientIncrement+1;
            }
        } else {
            // The quake begins at radius 5 and eases to 0 over 1 second.
            if(targetLevelMovementSpeedCoefficient>0) {
                targetLevelMovementSpeedCoefficient = 0;
                levelQuake.setMaxRadius(5);
                levelQuake.setTargetMaxRadius(0, 1);
                playSound("LevelInst-Mine-Grinder-Stop");
                grinderSoundInst.fadeOutOver(0.25f, 0, false);
            }
            // The temporary boost is cleared so its factor does not survive into the next start.
            if(temporaryLevelMovementSpeedCoefficientTimeLeft!=0) {
                setTemporaryLevelMovementSpeedCoefficientIncrement(0, 0);
            }
        }
    }

    public NSMutableArray<NSNumber> stripeScenes, firstStripeScenes, railStripeScenes;
    public NSMutableArray<Scene> islandScenes;
    public InterpolatedRandomEventGenerator stripeSceneGenerator, islandSceneGenerator, multiHPBrickGenerator;
    public RandomEventGenerator railStripeSceneGenerator;
    public int islandCount, islandGroupCount;
    /**
     * Group index per island; islands of one group block placements for each other within a
     * stripe.
     */
    public int[] islandGroups;
    /**
     * Extra speed factor from a temporary boost and its remaining seconds, which include a 0.75 s
     * tail after the visible effect ends.
     */
    public float temporaryLevelMovementSpeedCoefficientIncrement, temporaryLevelMovementSpeedCoefficientTimeLeft;
    /**
     * Minimum free columns left (x) and right (y) of an island within the 12-column stripe.
     */
    public FixedPoint[] islandWallSpacings;
    public FixedPoint[] islandSizes;
    /**
     * Per island, a [column][row] grid of brick indices: positive for plain bricks, negative for
     * others, zero for empty.
     */
    public int[][][] islandBricks;
    public float levelMovementSpeedMultiplier;
    /**
     * Per island, expected collectable brick counts for type 1 (x) and type 2 (y); null when not
     * set.
     */
    public FixedPoint[] islandCollectableBrickCounts;
    /**
     * Divides out the old boost factor before multiplying in the new one, so boosts never stack. A
     * positive aValue lasts aValue + 0.75 seconds; for example, increment 0.5 with value 5 lifts a
     * target of 1 to 1.5 for 5.75 s. A value of 0 or below clears the boost.
     */
    public void setTemporaryLevelMovementSpeedCoefficientIncrement(float anIncrement, float aValue) {
        // Target is divided by the current 1 + increment before that increment is replaced.
        targetLevelMovementSpeedCoefficient/=1.0f+temporaryLevelMovementSpeedCoefficientIncrement;
        temporaryLevelMovementSpeedCoefficientIncrement = aValue>0.0f?anIncrement:0.0f;
        // The extra 0.75 s is the tail in which iterateLevelByDelta has already turned the emitter
        // off but the speed factor still applies.
        temporaryLevelMovementSpeedCoefficientTimeLeft = (aValue>0.0f?(0.75f+aValue):0.0f);
        targetLevelMovementSpeedCoefficient*=(1+temporaryLevelMovementSpeedCoefficientIncrement);
        refreshTemporaryLevelMovementSpeedCoefficientEmitterInst();
    }

    /**
     * Creates the boost emitter when more than 0.75 s are left and none exists, and removes it
     * only once the time is exactly zero; in the tail between, the existing instance is kept but
     * inactive.
     */
    public void refreshTemporaryLevelMovementSpeedCoefficientEmitterInst() {
        if(temporaryLevelMovementSpeedCoefficientTimeLeft>0.75f && grinderEmitterInsts[2]==null) {
            grinderEmitterInsts[2] = particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(2), 0, Util.FloatPointZeroPool(), true, true);
        } else if(temporaryLevelMovementSpeedCoefficientTimeLeft==0 && grinderEmitterInsts[2]!=null) {
            if(grinderEmitterInsts[2]!=null) particleSystem.removeEmitterInst(grinderEmitterInsts[2]);
            grinderEmitterInsts[2] = null;
        }
    }


    /**
     * A levelFinishDepth of -2 marks the mission depth as reached.
     */
    @Override
    public boolean isFinished() {
        return super.isFinished() || levelFinishDepth==-2;
    }

    /**
     * The top body is placed 2160 px above the origin.
     */
    @Override
    public float getTopBodyOffset() {
        return -2160.0f;
    }

    /**
     * Random key brick count from 200 to 265.
     */
    @Override
    public int getKeyBrickCount() {
        return (F.arc4random() % 66) + 200;
    }

    /**
     * Random tablet brick counts: x from 120 to 159, y from 240 to 319.
     */
    @Override
    public FixedPoint getTabletBrickCounts() {
        return Util.FixedPointMake((F.arc4random() % 40) + 120, (F.arc4random() % 80) + 240);
    }

    /**
     * Balls stay reactive in the sub-state except during the forced advance after the area
     * threshold.
     */
    @Override
    public boolean areBallsReactive() {
        return levelState==Core.LevelState.lsInProgress || (levelState==Core.LevelState.lsInProgressSub && levelSubState!=Core.MineLevelState.mlsLevelIsMoving);
    }

    /**
     * A new ball may be added while the brick area is still above the stop threshold, or during a
     * swipe stop.
     */
    @Override
    public boolean canTryToAddNextBall() {
        return (levelSubState==Core.MineLevelState.mlsInProgress && targetBrickAreaBelowTopChain>grinderStopBrickArea) || levelSubState==Core.MineLevelState.mlsLevelIsStopped;
    }

    /**
     * Emitter slots: the first grinderEmitterCount are bottom columns, and the next
     * grinderSideEmitterCount are the side grinders.
     */
    public int grinderEmitterCount, grinderSideEmitterCount;
    public FloatPoint[] grinderEmitterPositions;
    public float[] grinderEmitterDistancesLeft, grinderEmitterAlphas;

    /**
     * grinderIteration runs from 0 to 8 and its integer part selects the grinder animation frame;
     * grinderFrameOffset is the v distance between frames.
     */
    public float grinderIteration, grinderFrameOffset;
    public TextureImage grinderTextureImage;
    public VertexArray grinderVertexArray;
    /**
     * Writes x, y and the frame's texture coordinate for that point into four consecutive floats
     * of the progress fan buffer, starting at the float index anIndex.
     */
    public void setVertexAtIndex(int anIndex, FloatPoint vertex, Frame frame) {
        FloatPoint texCoord = frame.texCoordOfPosition(P.FP.next(), vertex);
        grinderStopProgressVertexArray.vertexData[anIndex + 0] = vertex.x;
        grinderStopProgressVertexArray.vertexData[anIndex + 1] = vertex.y;
        grinderStopProgressVertexArray.vertexData[anIndex + 2] = texCoord.x;
        grinderStopProgressVertexArray.vertexData[anIndex + 3] = texCoord.y;
    }
    /**
     * aFrame 1 writes the brick-area fan and aFrame 2 the stop-time fan; aProgress is a fraction
     * from 0 to 1.
     */
    public void updateGrinderStopProgressVertexDataForFrame(int aFrame, float aProgress) {

        FloatPoint v = Util.FloatPointMakePool(0f, -40f);
        // Scaling by 8 gives eight 45° steps (π/4) around a square of half-size 40
        // that starts at top centre (0,-40). Each of the five vertices continues from the point v
        // left by the previous one, and tan turns the angle into a position along an edge.
        // Vertices whose turn has not come repeat the last point, which collapses the unused part
        // of the fan. Example: progress 0.5 gives 4, so the vertices go to (40,-40), (40,40),
        // (0,40), (0,40), (0,40) and half the square is filled.
        aProgress *= 8;
        for (int i = 0; i < 5; i++) {
            if (aProgress > M.MAX(i * 2.0f - 1.0f, 0.0f)) {
                if (i % 2 == 0) {
                    v.x = ((i == 2 || i == 3) ? -40.0f : 40.0f) * M.tanf(M.MIN(aProgress - i * 2.0f, 1.0f) * M.M_PI_4);
                } else {
                    v.y = ((i == 2 || i == 3) ? -40.0f : 40.0f) * M.tanf(M.MIN(aProgress - i * 2.0f, 1.0f) * M.M_PI_4);
                }
            }
            // Vertex i of the fan goes to float (aFrame−1)×28 + (i+2)×4, after the fan's centre
            // and start point; for frame 2, i = 0 lands on float 36.
            setVertexAtIndex((aFrame-1) * 28 + (i+2) * 4, v, grinderStopProgressFrames[aFrame]);
        }
        // Uploads the changed floats so the next draw uses them.
        grinderStopProgressVertexArray.reloadBufferData();
    }

    /**
     * Last progress written to the area fan; loadFromData sets it to -1 to force a rebuild.
     */
    public float prevBrickAreaBelowTopChainProgress;
    /**
     * Progress is 1 minus the area's position inside the band above the threshold, clamped to 0 to
     * 1; for example, threshold 10, band 20 and area 25 give 1 − 0.75 = 0.25. The fan is rebuilt
     * only when this value changes.
     */
    public void updateGrinderStopProgressVertexDataForBrickArea() {
        float aProgress = 1.0f - Util.ensureRange((brickAreaBelowTopChain-grinderStopBrickArea)/grinderStopBrickAreaDelta, 0.0f, 1.0f);
        if (aProgress != prevBrickAreaBelowTopChainProgress) {
            updateGrinderStopProgressVertexDataForFrame(1, aProgress);
            prevBrickAreaBelowTopChainProgress = aProgress;
        }
    }

    /**
     * Fills the second fan with the fraction of stop time still left.
     */
    public void updateGrinderStopProgressVertexDataForStopTimeLeft() {
        updateGrinderStopProgressVertexDataForFrame(2, grinderStopTimeLeft / grinderStopTotalTime);
    }

    /**
     * Swaps the brick at aBrickIndex for a new one from aTemplate at the same position and index,
     * so indices stored in the stripe grid stay valid. Neighbour links are moved both ways to the
     * new brick before the old one is destroyed.
     */
    public void replaceBrickAtIndex(int aBrickIndex, SceneObjectTemplate aTemplate) {
        Brick oldBrick = (Brick) gameObjects.get(aBrickIndex);
        Brick newBrick = (Brick) scenes.factory.sceneObjectWithTemplate(aTemplate, this);
        newBrick.setOriginalPosition(oldBrick.position(P.FP.next()));
        newBrick.postLoad();
        // Each neighbour drops the old brick and gains the new one, and the new brick gains the
        // neighbour.
        for(SceneObject neighbour:oldBrick.allObjectNeighbours) {
            neighbour.allObjectNeighbours.removeObject(oldBrick);
            neighbour.allObjectNeighbours.addObject(newBrick);
            newBrick.allObjectNeighbours.addObject(neighbour);
        }
        oldBrick.destroy();
        gameObjects.replaceObjectAtIndex(aBrickIndex, newBrick);
    }

    /**
     * Phase of the pulsing lava glow, and a 0 to 1 ramp that runs during the forced advance.
     */
    public float backgroundLavaGlowIteration, backgroundLavaGlowUpIteration;
    /**
     * Generates stripes upward until the top of the generated area is 135 px above levelOffset.
     * For each stripe it clears collectables in the area, copies the stripe's objects, links them
     * to the stripe below, places random islands over plain bricks, swaps some plain bricks for
     * multi-HP ones, and on rail stripes spawns a train.
     */
    public void generateBricks() {
        NSArray<GameObject> collectables;
        // Loops until enough rows exist above the view; topBrickPosition only decreases.
        while(topBrickPosition>=levelOffset-3*45) {
            Scene stripe, island;
            // The opening stripe comes from the first-stripe scenes.
            if(topBrickPosition==720.0f) {
                stripe = scenes.rawSceneAtIndex(firstStripeScenes.randomObject().intValue());
            } else {
                // Plain stripes are chosen by the distance generated so far (720 −
                // topBrickPosition); after the pick, all probabilities are restored and the chosen
                // stripe's is overridden to zero.
                if(nextRailStripeDistance>0) {
                    stripeSceneGenerator.setGenerationInterpolationValuesAtPoint(720.0f-topBrickPosition);
                    int i = stripeSceneGenerator.randomEvent();
                    stripe = scenes.rawSceneAtIndex(stripeScenes.get(i).intValue());
                    stripeSceneGenerator.restoreAllProbabilities();
                    stripeSceneGenerator.overrideProbability(0, i);
                } else {
                    // When the rail countdown has run out, a rail stripe is chosen instead.
                    int i = railStripeSceneGenerator.randomEvent();
                    stripe = scenes.rawSceneAtIndex(railStripeScenes.get(i).intValue());
                    railStripeSceneGenerator.restoreAllProbabilities();
                    railStripeSceneGenerator.overrideProbability(0, i);
                }
            }
            // remove collectables lying in the area of the new stripe
            PolygonShape shape = new PolygonShape();
            shape.setAsBox(2.7f, stripe.size.y * 0.5f * Core.worldScale);
            // The box covers the new stripe's full width and height, centred half a stripe above
            // topBrickPosition and 5 px higher, since topBrickPosition has not yet been moved up.
            Transform transform = new Transform(new Vector2(2.7f, (topBrickPosition-stripe.size.y*0.5f-5)*Core.worldScale), 0);
            collectables = getGameObjectsOfClass(Collectable.class, shape, transform, null);
            shape.dispose();
            // Collectables found in that area are removed from the object list.
            gameObjects.removeObjectsInArray(collectables);
            int sourceObjectCount = stripe.objects.count();
            // The grid has one row per 90 px but skips the stripe's top row (which becomes
            // topBricks for the next stripe) and ends with the previous stripe's top row. The very
            // first stripe has no previous row, so it is one row shorter.
            int stripeHeight = (int) (stripe.size.y/90.0f - (gameObjects.count() != 0 ? 0 : 1));
            // Grid cells hold a gameObjects index plus one, positive for plain bricks and negative
            // for others; zero means no brick.
            int[][] stripeBricks = new int[12][stripeHeight];
            // Per collectable type: bricks already in the stripe, and expected bricks from the
            // island probabilities; these are later turned into damping factors.
            float[] collectableBrickCount = {0,0};
            float[] collectableBrickCountProbability = {0,0};
            // Summed island probability per collectable suffix, used as the weights of the rail
            // train's random generator.
            NSMutableDictionary<String, NSNumber> crystalFragmentTypeProbabilities = new NSMutableDictionary<String, NSNumber>(3);
            int ii, i;
            SceneObject newObject, object;
            FloatPoint position;
            // Restores the rail generator, which also lifts the zero override set on its last
            // pick.
            railStripeSceneGenerator.restoreAllProbabilities();
            // Moves the top up by the stripe height so the stripe's local y plus topBrickPosition
            // places it right above the previous one.
            topBrickPosition-=stripe.size.y;
            for (i=0;i<12;i++){
                for (ii=0;ii<stripeHeight;ii++){
                    stripeBricks[i][ii]=0;
                }
            }
            // On wide screens, each stripe row gets a plain side brick at x 540 ± 609. On rail
            // stripes only rows 0 and 3 get bricks, with wagon-edge overlays, and row 1 gets rails
            // at x 540 ± 630.
            if(viewSize.width>1080f) {
                for (i=(int) (stripe.size.y/90)-1;i>=0;i--) {
                    // Rows are counted from the top of the stripe at y = topBrickPosition + 45 +
                    // 90 × row.
                    if (nextRailStripeDistance>0 || (i==0 || i==3) ) {
                        for (ii=1;ii>=-1;ii-=2) {
                            BreakableBrick oSO = (BreakableBrick)scenes.factory.sceneObjectWithTemplate(baseBrickTemplates[0],this);
                            if(nextRailStripeDistance<=0) {
                                oSO.overlayFrame = scenes.texture.frameGroupsByName.get((i==0)?"Overlay-Brick-WagonEdge-B":"Overlay-Brick-WagonEdge-T").frames.get(F.arc4random() % 3);
                            }
                            oSO.setOriginalPosition(Util.FloatPointMakePool(540+609.0f*ii,topBrickPosition+45+90.0f*i));
                            oSO.postLoad();
                            sideGameObjects.insertObject(oSO,0);
                        }
                    } else {
                        // Rail pieces are placed once per side, 180 px below the stripe top.
                        if (nextRailStripeDistance<=0 && i==1) {
                            for (ii=1;ii>=-1;ii-=2) {
                                SceneObject oSO = scenes.factory.sceneObjectWithTemplate(scenes.objectTemplates.get("Overlay-Rail"),this);
                                oSO.setOriginalPosition(Util.FloatPointMakePool(540+630.0f*ii,topBrickPosition+180f));
                                oSO.postLoad();
                                sideGameObjects.insertObject((GameObject) oSO, 0);
                            }
                        }
                    }
                }
            }
            // Walking the source objects backward and inserting each at index 0 leaves the copies
            // at gameObjects[0..count−1] in source order; for example, A, B, C become C, then B,
            // C, then A, B, C. Source indices then equal gameObjects indices, which the neighbour
            // copy and the grid rely on.
            for(ii=sourceObjectCount-1;ii>=0;ii--) {
                object = stripe.objects.get(ii);
                newObject = scenes.factory.sceneObjectWithTemplate(object.objectTemplate, this);
                position = object.originalPosition();
                // Bricks below the top row go into grid row (y/90) − 1, storing the copy's index
                // plus one, negated when the template is not plain.
                if(object instanceof Brick && position.y>45) {
                    stripeBricks[((int) (position.x / 90))][(int) (position.y / 90) - 1] = newObject.objectTemplate.name.startsWith(baseBrickTemplates[0].name) ? ii + 1 : -ii - 1;
                }
                // On rail stripes, plain bricks get a random wagon-edge overlay: the "-B" group on
                // row 0 and "-T" on the others.
                if (nextRailStripeDistance<=0 && object.objectTemplate.name.startsWith(baseBrickTemplates[0].name)) {
                    ((BreakableBrick) newObject).overlayFrame = scenes.texture.frameGroupsByName.get(((int) (position.y / 90) == 0) ? "Overlay-Brick-WagonEdge-B" : "Overlay-Brick-WagonEdge-T").frames.get(F.arc4random() % 3);
                }
                // A positive collectable type counts an existing collectable brick of that type.
                if(object.objectTemplate.properties.intForKey("Brick-CollectableType")>0) {
                    collectableBrickCount[object.objectTemplate.properties.intForKey("Brick-CollectableType")-1]++;
                }
                newObject.copyFrom(object);
                // Local y is shifted by topBrickPosition before it becomes the copy's position.
                position.y+=topBrickPosition;
                newObject.setOriginalPosition(position);
                String name = newObject.objectTemplate.name;

                // Names of 34 characters match "Brick-Simple1HP-090x090-H?-C2-Gray"; one in 12
                // such bricks gets the web overlay whose group ends with the H digit at character
                // 25.
                if(name.length() == 34) {
                    if (name.startsWith("Brick-Simple1HP-090x090-H") && name.endsWith("-C2-Gray")) {
                        // arc4random() % 12 == 0 gives the one-in-twelve chance.
                        if (F.arc4random() % 12 == 0) {
                            ((BreakableBrick)newObject).overlayFrame = scenes.texture.frameGroupsByName.get(String.format(Locale.US, "%s%c", "Overlay-Brick-Web-H", name.charAt(25))).frames.get(0);
                        }
                    }
                }
                newObject.postLoad();

                gameObjects.insertObject((GameObject) newObject, 0);
            }
            // Because of the insertion order, the copy of source object ii is gameObjects[ii], so
            // source neighbour indices can be used directly.
            for(ii=0;ii<sourceObjectCount;ii++) {
                object = stripe.objects.get(ii);
                newObject = (SceneObject) gameObjects.get(ii);
                position = newObject.originalPosition();
                // allObjectNeighbourIndices index the source scene's objects, which equal the
                // copies' gameObjects indices.
                for(i=0;i<object.allObjectNeighbours.count();i++) {
                    newObject.allObjectNeighbours.addObject((SceneObject) gameObjects.get(object.allObjectNeighbourIndices[i]));
                }
                // connect the bottom row of the new stripe with the top row of the previous one
                if(newObject instanceof Brick && position.y==topBrickPosition+stripe.size.y-45 && !nonConnectingBottomBrickTemplates.containsObject(newObject.objectTemplate)) {
                    for(SceneObject connectableObject:topBricks) {
                        if(connectableObject.originalPosition().x==position.x && !nonConnectingTopBrickTemplates.containsObject(connectableObject.objectTemplate)) {
                            i = gameObjects.indexOfObject((GameObject) connectableObject);
                            connectableObject.allObjectNeighbours.addObject(newObject);
                            newObject.allObjectNeighbours.addObject(connectableObject);
                            // The grid's last row records the linked brick of the previous stripe,
                            // whose index in gameObjects has already been pushed up by the new
                            // stripe's objects.
                            stripeBricks[(int) (position.x / 90)][stripeHeight-1] = connectableObject.objectTemplate.name.startsWith(baseBrickTemplates[0].name)?i+1:-i-1;
                        }
                    }
                }
            }
            // topBricks is rebuilt from the new stripe's top row, at y = topBrickPosition + 45.
            topBricks.removeAllObjects();
            for(ii=0;ii<sourceObjectCount;ii++) {
                newObject = (SceneObject) gameObjects.get(ii);
                if(newObject.originalPosition().y==topBrickPosition+45) {
                    topBricks.addObject(newObject);
                }
            }
            // Distance range covered by this stripe: x is where its bottom edge lies and y where
            // its top edge lies, both measured as 720 − y; for example, a 360 px first stripe
            // covers 0 to 360.
            FloatPoint islandGenerationPosition = new FloatPoint(720.0f-(topBrickPosition+stripe.size.y), 720.0f-topBrickPosition);
            for(ii=0;ii<islandCount;ii++) {
                // Each island's probability for this range, sampled in 90 px steps; a positive
                // value is added to the island's probability and anything else sets it to zero.
                float islandProbability = islandSceneGenerator.interpolationValueInRange(islandGenerationPosition, 90.0f, ii);
                if(islandProbability>0) {
                    islandSceneGenerator.incrementProbability(islandProbability, ii);
                } else {
                    islandSceneGenerator.setProbability(0, ii);
                }
                // Expected collectable bricks per type: each island's count weighted by its
                // current probability.
                if(islandCollectableBrickCounts[ii]!=null && islandCollectableBrickCounts[ii].x>0) {
                    collectableBrickCountProbability[0]+=islandCollectableBrickCounts[ii].x*islandSceneGenerator.probabilityForEvent(ii);
                } else if(islandCollectableBrickCounts[ii]!=null && islandCollectableBrickCounts[ii].y>0) {
                    collectableBrickCountProbability[1]+=islandCollectableBrickCounts[ii].y*islandSceneGenerator.probabilityForEvent(ii);
                    // Type-2 islands with a suffix add their probability to that suffix's weight,
                    // summing across islands that share it.
                    if(islandProbability!=0) {
                        String itemType = islandScenes.get(ii).properties.stringForKey("Level-IslandCollectableBrickSuffix");
                        if(itemType!=null) {
                            if(crystalFragmentTypeProbabilities.objectForKey(itemType)!=null) {
                                islandProbability+=crystalFragmentTypeProbabilities.objectForKey(itemType).floatValue();
                            }
                            crystalFragmentTypeProbabilities.setObject(NSNumber.numberWithFloat(islandProbability), itemType);
                        }
                    }
                }
            }
            // Each type's factor is 1 minus the share already present, capped at 1; for example, 2
            // present of 4 expected gives 0.5, and as many as expected or more gives 0.
            collectableBrickCount[0] = 1-M.MIN(collectableBrickCount[0]/collectableBrickCountProbability[0], 1.0f);
            collectableBrickCount[1] = 1-M.MIN(collectableBrickCount[1]/collectableBrickCountProbability[1], 1.0f);
            // After restoring, collectable islands are scaled by their type's factor, and islands
            // taller than the grid are excluded.
            islandSceneGenerator.restoreAllProbabilities();
            for(ii=0;ii<islandCount;ii++) {
                if(islandCollectableBrickCounts[ii]!=null && islandCollectableBrickCounts[ii].x>0) {
                    islandSceneGenerator.multiplyProbability(collectableBrickCount[0], ii);
                } else if(islandCollectableBrickCounts[ii]!=null && islandCollectableBrickCounts[ii].y>0) {
                    islandSceneGenerator.multiplyProbability(collectableBrickCount[1], ii);
                }
                if(islandSizes[ii].y>stripeHeight) {
                    islandSceneGenerator.overrideProbability(0, ii);
                }
            }
            // Number of island attempts: the total probability times the stripe's object count
            // over 100; for example, 25 and 40 objects give 10.
            int islandsLeft = (int) M.roundf(islandSceneGenerator.sumProbability*sourceObjectCount/100.0f);
            // Cells still open to each island group; a placement closes a region around it for
            // every island of that group.
            boolean[][][] availablePositionsByGroup = new boolean[islandGroupCount][12][stripeHeight];
            for(ii=0;ii<islandGroupCount;ii++) {
                for(i=0;i<12;i++) {
                    for(int iii=0;iii<stripeHeight;iii++) {
                        availablePositionsByGroup[ii][i][iii] = true;
                    }
                }
            }
            // Top-left cells where each island may start: clear of its wall spacing, fitting in
            // height, and, for islands taller than one row, not on grid row 0.
            boolean[][][] islandAvailablePositions = new boolean[islandCount][12][stripeHeight];
            for(ii=0;ii<islandCount;ii++) {
                int islandWidth = islandSizes[ii].x;
                int islandHeight = islandSizes[ii].y;
                for(i=0;i<12;i++) {
                    for(int iii=0;iii<stripeHeight;iii++) {
                        // For example, width 3 with spacing (1, 2) allows start columns 1 to 7,
                        // since 12 − 2 − 3 = 7.
                        islandAvailablePositions[ii][i][iii] = i>=islandWallSpacings[ii].x && i<=12-islandWallSpacings[ii].y-islandWidth && iii<=stripeHeight-islandHeight && (islandHeight==1 || iii>0);
                    }
                }
            }
            // Each attempt keeps drawing islands until one fits, zeroing islands that have no
            // room, and stops early once the total probability is zero.
            while(islandsLeft--!=0 && islandSceneGenerator.sumProbability!=0) {
                boolean isIslandGenerated = false;
                // A failed island gets probability 0, so the loop always either places one or runs
                // out of candidates.
                do {
                    int islandIndex = islandSceneGenerator.randomEvent();
                    int aPositionCount = 0;
                    // Room for every top-left cell of the island inside the grid.
                    FixedPoint[] availablePositions = new FixedPoint[(12-islandSizes[islandIndex].x+1)*(stripeHeight-islandSizes[islandIndex].y+1)];
                    for(int iii=0;iii<=12-islandSizes[islandIndex].x;iii++) {
                        for(int iiii=0;iiii<=stripeHeight-islandSizes[islandIndex].y;iiii++) {
                            if(availablePositionsByGroup[islandGroups[islandIndex]][iii][iiii] && islandAvailablePositions[islandIndex][iii][iiii]) {
                                // an island fits where each of its bricks lands on a plain brick of the stripe
                                boolean isPositionAvailable = true;
                                for(int ni=0;ni<islandSizes[islandIndex].x && isPositionAvailable;ni++) {
                                    for(int nii=0;nii<islandSizes[islandIndex].y;nii++) {
                                        // A grid cell that is zero (no brick) or negative
                                        // (non-plain, or already covered) blocks the island.
                                        if(islandBricks[islandIndex][ni][nii]!=0 && stripeBricks[iii+ni][iiii+nii]<=0) {
                                            isPositionAvailable = false;
                                            break;
                                        }
                                    }
                                }
                                if(isPositionAvailable) {
                                    aPositionCount++;
                                    availablePositions[aPositionCount-1] = Util.FixedPointMake(iii, iiii);
                                }
                            }
                        }
                    }
                    // With no fitting cell, the island is zeroed for the rest of this stripe.
                    if(aPositionCount!=0) {
                        int iii;
                        island = islandScenes.get(islandIndex);
                        // One fitting cell is chosen at random.
                        FixedPoint position2 = availablePositions[F.arc4random() % aPositionCount];
                        for(ii=0;ii<islandSizes[islandIndex].x;ii++) {
                            for(iii=0;iii<islandSizes[islandIndex].y;iii++) {
                                if(islandBricks[islandIndex][ii][iii]!=0) {
                                    SceneObjectTemplate tmplt = island.objects.get(M.abs(islandBricks[islandIndex][ii][iii])-1).objectTemplate;
                                    // Grid values are indices plus one, hence the minus one; the
                                    // island brick's template replaces the stripe brick in place.
                                    replaceBrickAtIndex(stripeBricks[position2.x+ii][position2.y+iii]-1, tmplt);
                                    // Cells that became non-plain are negated, so later islands
                                    // and the multi-HP shuffle skip them; plain island bricks stay
                                    // open.
                                    if(!tmplt.name.startsWith(baseBrickTemplates[0].name)) {
                                        stripeBricks[position2.x+ii][position2.y+iii] = -stripeBricks[position2.x+ii][position2.y+iii];
                                    }
                                }
                            }
                        }
                        // Closes a region of 1.5 times the island size around the placement for
                        // its group and for itself; for example, a 2×2 island at (4, 3) closes
                        // columns 1 to 7 and rows 0 to 6, clamped to the grid.
                        ii = islandSizes[islandIndex].x*3/2;
                        iii = islandSizes[islandIndex].y*3/2;
                        for(int iiii=M.MAX(position2.x-ii, 0);iiii<=M.MIN(position2.x+ii, 11);iiii++) {
                            for(int grNr=M.MAX(position2.y-iii, 0);grNr<=M.MIN(position2.y+iii, stripeHeight-1);grNr++) {
                                availablePositionsByGroup[islandGroups[islandIndex]][iiii][grNr] = false;
                                islandAvailablePositions[islandIndex][iiii][grNr] = false;
                            }
                        }
                        // Lowers the placed island's probability by 1 for the rest of this stripe.
                        islandSceneGenerator.incrementProbability(-1, islandIndex);
                        isIslandGenerated = true;
                    } else {
                        // No fitting cell: this island is excluded from further attempts.
                        islandSceneGenerator.setProbability(0, islandIndex);
                    }
                } while (!(isIslandGenerated) && islandSceneGenerator.sumProbability!=0);
            }

            // shuffle multi-HP brick types over the remaining plain bricks
            int[] brickTypes = new int[sourceObjectCount];
            int brickCount = 0;
            for(ii=0;ii<3;ii++) {
                // Each multi-HP type gets round(percent × objects / 100) slots, stored as type 1
                // to 3 for the 2 to 4 HP templates; for example, 20% of 40 objects gives 8 bricks
                // of 2 HP.
                for(int ai=(int) M.roundf(multiHPBrickGenerator.interpolationValueInRange(islandGenerationPosition, 90.0f, ii)*sourceObjectCount/100.0f);ai>0;ai--) {
                    brickCount++;
                    brickTypes[brickCount-1] = ii+1;
                }
            }
            // The remaining slots stay 0, which keeps a plain brick.
            for(;brickCount<sourceObjectCount;brickCount++) {
                brickTypes[brickCount] = 0;
            }

            // Each positive grid cell draws a random remaining slot, applies it, and moves the
            // last slot into its place, so every slot is used at most once.
            for(ii=0;ii<12;ii++) {
                for(int aYY=0;aYY<stripeHeight;aYY++) {
                    if(stripeBricks[ii][aYY]>0) {
                        // The index is drawn from the slots not yet used.
                        i = F.arc4random() % brickCount;
                        if(brickTypes[i]>0) {
                            replaceBrickAtIndex(stripeBricks[ii][aYY]-1, baseBrickTemplates[brickTypes[i]]);
                        }
                        // Shrinks the pool and fills the used slot with the last one.
                        brickCount--;
                        brickTypes[i] = brickTypes[brickCount];
                    }
                }
            }
            // A rail stripe spawns a train 180 px below its top, entering from a random side, with
            // 3 wagons plus the extra-wagons upgrade, its items weighted by the crystal suffix
            // weights; the next rail is 24 rows later.
            if(nextRailStripeDistance<=0) {
                createdVirtualGameObjects.addObject(new MineTrain().initAt(Util.FloatPointMakePool(Util.randomFloatSign(), topBrickPosition + 180f), profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralExtraMineWagons) + 3, new RandomEventGenerator(crystalFragmentTypeProbabilities), this));
                nextRailStripeDistance+=24;
            }
            // The countdown is in grid rows, so a rail comes once it reaches zero or below.
            nextRailStripeDistance-=stripeHeight;
        }
    }

    /**
     * Top edge of the generated area in level coordinates; it starts at 720 and only moves up.
     */
    public float topBrickPosition;
    /**
     * Rows left until the next rail stripe; it is zero or below while a rail stripe is being
     * built.
     */
    public int nextRailStripeDistance;
    /**
     * Area is the whole bricks below the chain plus, for each chain brick, how far it has moved
     * into its 90 px band; for example, a brick 90 px below levelOffset adds (90 − 45)/90 = 0.5.
     */
    public void calculateBricksBelowTopChain() {
        targetBrickAreaBelowTopChain = bricksBelowTopChain;
        for(Brick topChainBrick:topChainBricks) {
            // Uses sPosition, which must be current for the fractions to match the bands used
            // elsewhere.
            targetBrickAreaBelowTopChain+=(topChainBrick.sPosition.y-45-levelOffset)/90;
        }
    }

    /**
     * Recounts the bands from scratch: reactive bricks 135 px or more below levelOffset count as
     * below, those from 45 to 135 px join topChainBricks, and higher ones are ignored. The area is
     * then recomputed.
     */
    public void recalculateBricksBelowTopChain() {
        bricksBelowTopChain = 0;
        for(GameObject brick:gameObjects) {
            if(brick instanceof Brick && brick.isReactive()) {
                float y = ((Brick) brick).position(recalculateBricksBelowTopChain_tmp1FP).y;
                // 45 × 3 = 135, the lower edge of the top-chain band.
                if(y-levelOffset>=45*3) {
                    bricksBelowTopChain++;
                } else if(y-levelOffset>=45) {
                    topChainBricks.addObject((Brick) brick);
                }
            }
        }
        // Area is refreshed from the new counts.
        calculateBricksBelowTopChain();
    }

    /**
     * Mission depth in metres, or -2 once it has been reached.
     */
    public int levelFinishDepth;
    /**
     * Reports only the metres past the last multiple of 5, since iterateLevelByDelta already
     * reports each full 5 m step; for example, depth 23 reports 3.
     */
    @Override
    public void finish() {
        int depth = depth()-((int) (M.floorf(-levelOffset*0.033333335f/5.0f)*5.0f));
        if(depth!=0) {
            profile.missionManager.mineDepthAccumulated(depth);
        }
    }

    /**
     * Stops a running grinder when a ball is regained, with the same quake, sound and fade as a
     * state change out of play.
     */
    @Override
    public void ballRegaining(Ball aBall) {
        super.ballRegaining(aBall);
        // Only a running grinder is stopped, so the stop sound does not repeat.
        if(targetLevelMovementSpeedCoefficient>0) {
            targetLevelMovementSpeedCoefficient = 0;
            levelQuake.setMaxRadius(5);
            levelQuake.setTargetMaxRadius(0, 1);
            playSound("LevelInst-Mine-Grinder-Stop");
            grinderSoundInst.fadeOutOver(0.25f, 0, false);
        }
    }

    /**
     * Removes a destroyed brick from the area accounting and from all neighbour links. It is
     * called for bricks destroyed in play and for bricks eaten by the grinder.
     */
    public void processDestroyedBrick(Brick aBrick) {
        FloatPoint pos = aBrick.position(P.FP.next());
        // Mirrors the bands in recalculateBricksBelowTopChain: a brick below takes a whole unit
        // off the target area, and a chain brick takes its fractional share.
        if(pos.y-levelOffset>=135.0f) {
            bricksBelowTopChain--;
            targetBrickAreaBelowTopChain--;
        } else if(pos.y-levelOffset>=45.0f) {
            topChainBricks.removeObject(aBrick);
            targetBrickAreaBelowTopChain-=(pos.y-45.0f-levelOffset)/90;
        }
        // Unlinks both directions so no neighbour keeps a reference to the dead brick.
        topBricks.removeObject(aBrick);
        for(SceneObject brick:aBrick.allObjectNeighbours) {
            brick.allObjectNeighbours.removeObject(aBrick);
        }
        aBrick.allObjectNeighbours.removeAllObjects();
    }

    /**
     * Lets the base class handle the destruction first, then updates this level's accounting.
     */
    @Override
    public void brickDestroyed(BreakableBrick aBrick, Core.DamageType aDamageType) {
        super.brickDestroyed(aBrick, aDamageType);
        processDestroyedBrick(aBrick);
    }

    /**
     * A ball held by the one-time magnet kept the grinder at rest; releasing it by tap starts the
     * grinder, unless a swipe stop is active.
     */
    @Override
    public void releaseAllBallsFromPaddleByTap() {
        // Must run before super, while paddle.oneTimeBallMagnet still reflects the held ball.
        if(!(levelState==Core.LevelState.lsInProgressSub && levelSubState==Core.MineLevelState.mlsLevelIsStopped) && paddle.oneTimeBallMagnet) {
            targetLevelMovementSpeedCoefficient = 1+temporaryLevelMovementSpeedCoefficientIncrement;
            playSound("LevelInst-Mine-Grinder-Start");
            grinderSoundInst.fadeInOver(0.25f, 0, false);
        }
        super.releaseAllBallsFromPaddleByTap();
    }

    /**
     * When effects are removed, a temporary grinder boost is cleared too.
     */
    @Override
    public void removeAllPowerUpsAndEffects(boolean effects) {
        super.removeAllPowerUpsAndEffects(effects);
        if(effects && temporaryLevelMovementSpeedCoefficientTimeLeft!=0) {
            setTemporaryLevelMovementSpeedCoefficientIncrement(0, 0);
        }
    }

    /**
     * Bricks that touched the paddle, recorded once each in postSolve; iterateLevelByDelta fails
     * the level when any exist, and postObjectsDrawWithMatrix highlights them.
     */
    public NSMutableArray<BreakableBrick> paddleCollisionBricks;
    /**
     * Adjusts contacts after the base class: the top chain lets rising balls through, and a
     * paddle-brick contact is dropped when the brick's collision check rejects the paddle.
     */
    @Override
    public void preSolve(Contact contact, Fixture fixtureA, Fixture fixtureB) {
        super.preSolve(contact, fixtureA, fixtureB);
        Object obj1 = fixtureA.getBody().getUserData(), obj2 = fixtureB.getBody().getUserData();
        if (obj1 instanceof Ball && obj2 == this && fixtureB == topChainFixture) {
            Ball ball = (Ball)obj1;
            // balls moving upwards pass through the top chain
            if (ball.verticalVelocity() > 0) {
                contact.setEnabled(false);
            }
        } else if(obj1 instanceof Paddle && obj2 instanceof Brick && !((Brick)obj2).collision((Paddle)obj1)) {
            // Disabled here, the contact produces neither a physics response nor a postSolve
            // record.
            contact.setEnabled(false);
        }
    }

    /**
     * A ball hitting the top chain gets the brick-link collision response with no brick, and a
     * paddle touching a brick records that brick for failure.
     */
    @Override
    public void postSolve(WorldManifold manifold, Fixture fixtureA, Fixture fixtureB, Vector2 impulse) {
        super.postSolve(manifold, fixtureA, fixtureB, impulse);
        Object obj1 = fixtureA.getBody().getUserData(), obj2 = fixtureB.getBody().getUserData();
        if (obj1 instanceof Ball && obj2 == this && fixtureB == topChainFixture) {
            Ball ball = (Ball)obj1;
            // null marks a hit on the chain rather than on a brick link.
            ball.applyBrickLinkCollision(null, manifold);
        } else if(obj1 instanceof Paddle && obj2 instanceof Brick && !paddleCollisionBricks.containsObject(obj2)) {
            // The list check keeps each brick recorded once across repeated contacts.
            paddleCollisionBricks.addObject((BreakableBrick) obj2);
        }
    }

    /**
     * Target brick area and the smoothed value shown by the progress dial and lava effects.
     */
    public float targetBrickAreaBelowTopChain, brickAreaBelowTopChain;

    /**
     * When the target area is at or below the stop threshold, starts the forced advance and
     * returns true. It releases and strips the balls, records whether any were detonated, queues
     * reactive bricks more than 630 px below levelOffset for removal, and disables power-up drops.
     */
    public boolean checkBrickAreaBelowTopChain() {
        // The target rather than the smoothed value is tested, so the advance starts at once.
        if(targetBrickAreaBelowTopChain<=grinderStopBrickArea) {
            paddle.setOneTimeBallMagnet(false);
            releaseAllBallsFromPaddle();
            removeAllPowerUpsAndEffects(true);
            // Detonation turns balls into collectables; when it happened, the advance later ends
            // by adding a new ball.
            grinderStopAllBallsDetonated = detonateAllBallsToCollectablesImmediately(false)>0;
            // Only reactive bricks in the lower part of the screen are queued.
            for(GameObject brick:gameObjects) {
                if(brick instanceof Brick && brick.isReactive() && ((Brick) brick).position(checkBrickAreaBelowTopChain_tmp1FP).y-levelOffset>630.0f) {
                    grinderStopBricksToDestroy.addObject(brick);
                }
            }
            setLevelState(Core.LevelState.lsInProgressSub);
            levelSubState = Core.MineLevelState.mlsLevelIsMoving;
            backgroundLavaGlowUpIteration = 0;
            // Four seconds plus a quarter second per queued brick; for example, 6 bricks give 5.5
            // s.
            grinderStopTimeLeft = 4+grinderStopBricksToDestroy.count()*0.25f;
            // Offset and speed are saved so the advance can steer from a fixed start and restore
            // the speed afterwards.
            grinderStopLevelOffset = levelOffset;
            grinderStopLevelMovementSpeed = levelMovementSpeed;
            // Power-up generation stays off in every factory until the advance ends.
            for(PickableObjectFactory factory:pickableObjectFactories.allValues()) {
                factory.powerUpGenerationDisabled = true;
            }
            return true;
        }
        return false;
    }
    /**
     * Advances the level and its mine state by one frame of aDelta seconds, then updates sound and
     * grinder emitter slots; it returns the absolute value of the base result.
     */
    @Override
    public int iterateLevelByDelta(float aDelta) {
        // Game time scaled by iterationScale; the temporary boost timer uses the unscaled aDelta
        // instead.
        float anIterationDelta = aDelta * iterationScale;
        if(levelState==Core.LevelState.lsInProgressSub && levelSubState==Core.MineLevelState.mlsLevelIsMoving) {
            // Sets the speed so this frame lands on a curve: the saved offset minus
            // halfSineInterval(progress) × 405, where progress stays 0 until the last 2 s and
            // reaches 1 at the end. Before then, the target is the saved offset, so the level
            // holds still.
            setLevelMovementSpeed((grinderStopLevelOffset-Util.halfSineInterval(1-M.MIN(grinderStopTimeLeft/2, 1.0f))*405-levelOffset)/anIterationDelta);
        }
        // Kept to detect crossings of row, lava and depth boundaries after the base update.
        float prevLevelOffset = levelOffset;
        int result = super.iterateLevelByDelta(aDelta);
        // Mine logic runs only from lsAddingBall up to, but not including, lsFinished.
        if(levelState.getValue()>=Core.LevelState.lsAddingBall.getValue() && levelState.getValue()<Core.LevelState.lsFinished.getValue()) {
            if(targetBrickAreaBelowTopChain!=brickAreaBelowTopChain) {
                // The displayed area moves toward the target at half the gap or 8 per second,
                // whichever is larger; for example, a gap of 10 moves at 8 per second.
                brickAreaBelowTopChain = Util.approach(brickAreaBelowTopChain, targetBrickAreaBelowTopChain, M.MAX(M.fabsf(targetBrickAreaBelowTopChain-brickAreaBelowTopChain)*0.5f*anIterationDelta, 8f*anIterationDelta));
                updateGrinderStopProgressVertexDataForBrickArea();
            }
            float absLevelMovementSpeed = levelMovementSpeed*levelMovementSpeedCoefficient;
            float coefficient;
            if(absLevelMovementSpeed!=0) {
                // Speed relative to the base speed of -9 × multiplier, capped at 2 and times the
                // coefficient; for example, -13.5 with multiplier 1 gives 1.5.
                coefficient = M.MIN(levelMovementSpeed/(-9.0f*levelMovementSpeedMultiplier), 2.0f)*levelMovementSpeedCoefficient;
                // The grinder animation steps 80/3 frames per second at base speed and wraps at 8
                // frames.
                grinderIteration = M.fmodf(grinderIteration+80*anIterationDelta/3*coefficient, 8);
                conveyorFrameGroupInst.iterateByDelta(anIterationDelta*coefficient);
            }
            // The boost emitter shows only while the level actually moves.
            if(temporaryLevelMovementSpeedCoefficientTimeLeft>0.75f && grinderEmitterInsts[2]!=null) {
                grinderEmitterInsts[2].setActive(levelMovementSpeed*levelMovementSpeedCoefficient!=0);
            }

            // Eases 0 to 1 over 0.8 s while stopped and back to 0 afterwards; it drives the side
            // wheels' rotation.
            if(levelSubState == Core.MineLevelState.mlsLevelIsStopped && grinderStopMainIteration<1) {
                grinderStopMainIteration = M.MIN(grinderStopMainIteration+anIterationDelta/0.8f, 1.0f);
            } else if(levelSubState != Core.MineLevelState.mlsLevelIsStopped && grinderStopMainIteration>0) {
                grinderStopMainIteration = M.MAX(grinderStopMainIteration-anIterationDelta/0.8f, 0.0f);
            }

            // Cycles from 0 to 1 each second while stopped or easing out; handleSwipe starts it at
            // -0.8, so it first climbs through negative values.
            if(levelSubState==Core.MineLevelState.mlsLevelIsStopped || grinderStopMainIteration>0) {
                grinderStopIteration = M.fmodf(grinderStopIteration+anIterationDelta, 1);
            }

            if(levelState==Core.LevelState.lsInProgress || levelState==Core.LevelState.lsInProgressSub) {
                // Any brick that touched the paddle fails the level: the paddle is destroyed, ball
                // streaks end, the grinder stops and iteration slows.
                if(paddleCollisionBricks.count()!=0) {
                    paddle.levelFailureDestroy();
                    for(Ball ball:balls) {
                         ball.endStreak();
                    }
                    setLevelState(Core.LevelState.lsFailedWaiting);
                    setLevelMovementSpeedCoefficient(0);
                    applyIterationSpeed(0.25f, 4.0f, 0);
                }
                // Band and depth bookkeeping runs only while the level moves.
                if (levelMovementSpeed*levelMovementSpeedCoefficient != 0) {
                    // Each 90 px row crossed (counted from 720) moves the chain bricks into the
                    // below count and rebuilds the chain from bricks now in the 45 to 135 px band;
                    // for example, levelOffset going from -89 to -91 crosses from row 8 to 9.
                    if(M.truncf((720.0f-levelOffset)/90)>M.truncf((720.0f-prevLevelOffset)/90)) {
                        bricksBelowTopChain+=topChainBricks.count();
                        topChainBricks.removeAllObjects();
                        for(GameObject brick:gameObjects) {
                            if(brick instanceof Brick && brick.isReactive() && M.floorf((((Brick) brick).position(iterateLevelByDelta_tmp1FP).y-45-levelOffset)/90)==0) {
                                topChainBricks.addObject((Brick) brick);
                            }
                        }
                    }
                    // Each time the level moves a sixth of the view height, the oldest blob is
                    // dropped, the rest shift down one slot, and a new blob is placed in slot 9.
                    if(M.truncf((720.0f-levelOffset)/(viewSize.height/6))>M.truncf((720.0f-prevLevelOffset)/(viewSize.height/6))) {
                        // Its x is reused as ±1 for the side; since the ring holds ten blobs, the
                        // new one keeps the left/right alternation.
                        FloatPoint oldBG = backgroundLavaPositions[0];
                        oldBG.x = Util.sign((int) (oldBG.x-540));
                        for(int i=0;i<9;i++) {
                            backgroundLavaPositions[i] = backgroundLavaPositions[i+1];
                            backgroundLavaRotations[i] = backgroundLavaRotations[i+1];
                            backgroundLavaVariations[i] = backgroundLavaVariations[i+1];
                        }
                        // Placed ten spacings above the dropped blob, on the same side, with fresh
                        // jitter, rotation and variation.
                        backgroundLavaPositions[9] = new FloatPoint();
                        backgroundLavaPositions[9].x = (float) (540.0+(oldBG.x*0.26f+Util.randomSignedFloat()*0.24f)*1080f/4);
                        // Ten spacings of a sixth of the view height put the new blob one full
                        // ring above the dropped one.
                        backgroundLavaPositions[9].y = oldBG.y-10*viewSize.height/6;
                        backgroundLavaRotations[9] = (oldBG.x+Util.randomSignedFloat()*0.25f) * M.PI05;
                        backgroundLavaVariations[9] = F.arc4random() % 20;
                    }
                    // Runs on each crossing of a 5 m boundary.
                    if(((int) M.floorf(-levelOffset*0.033333335f/5.0f))>(int) (M.floorf(-prevLevelOffset*0.033333335f/5.0f))) {
                        int aDepth = (int) (M.floorf(-levelOffset*0.033333335f));
                        // The mission depth is met when it lies after the previous 5 m mark and at
                        // or before the current one; for example, going from depth 9 to 10 meets a
                        // depth of 10, which is then marked -2.
                        if(((int) (M.floorf(-prevLevelOffset*0.033333335f/5.0f)*5.0f))<levelFinishDepth && levelFinishDepth<=((int) (M.floorf(-levelOffset*0.033333335f/5.0f)*5.0f))) {
                            levelFinishDepth = -2;
                            particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(11), 0, Util.FloatPointMakePool(viewSize.width-267, viewSize.height-48), true, true);
                            playSound("LevelInst-Common-MissionCriteriaMet");
                        }
                        // Reports the exact depth and adds 5 m to the accumulated total; finish
                        // reports the rest.
                        profile.missionManager.mineDepthReached(aDepth);
                        profile.missionManager.mineDepthAccumulated(5);
                        profile.mineDepthReached(aDepth);
                    }
                }
                // The lava glow pulses only when the displayed area is within threshold plus band.
                // The period is 2^(2 × max((area − band)/threshold, 0) − 0.5) seconds; for
                // example, threshold 10, band 20 and area 25 give about 1.41 s, and at most 20
                // about 0.71 s.
                if(levelSubState!=Core.MineLevelState.mlsLevelIsMoving && brickAreaBelowTopChain<grinderStopBrickArea+grinderStopBrickAreaDelta) {
                    backgroundLavaGlowIteration = M.fmodf(backgroundLavaGlowIteration+anIterationDelta/M.powf(2.0f, (M.MAX((brickAreaBelowTopChain-grinderStopBrickAreaDelta)/grinderStopBrickArea, 0.0f)*2)-0.5f), 1);
                } else if(levelSubState==Core.MineLevelState.mlsLevelIsMoving && backgroundLavaGlowIteration<1) {
                    // During the forced advance the glow phase rises to 1 at the fastest rate and
                    // holds.
                    backgroundLavaGlowIteration = M.MIN(backgroundLavaGlowIteration+anIterationDelta/M.powf(2, -0.5f), 1.0f);
                }
                // The target is recomputed every frame because chain bricks' fractions change as
                // the level moves.
                calculateBricksBelowTopChain();
                float prevTimeLeft;
                switch (levelSubState) {
                    case mlsInProgress:
                        // Speed-up timer runs by the movement coefficient, so stops and pauses do
                        // not count.
                        levelMovementSpeedIncreaseTimeLeft-=levelMovementSpeedCoefficient*anIterationDelta;
                        // Every 3 s of movement the speed grows by 0.015 × multiplier per step;
                        // for example, with multiplier 1, 30 s of movement gives -9.15.
                        if(levelMovementSpeedIncreaseTimeLeft<=0) {
                            setLevelMovementSpeed(levelMovementSpeed+-0.015f*levelMovementSpeedMultiplier);
                            levelMovementSpeedIncreaseTimeLeft+=3;
                        }
                        // The boost timer counts real time; crossing 0.75 s turns its emitter off,
                        // and at zero its factor is divided out of the target.
                        if(temporaryLevelMovementSpeedCoefficientTimeLeft!=0) {
                            prevTimeLeft = temporaryLevelMovementSpeedCoefficientTimeLeft;
                            temporaryLevelMovementSpeedCoefficientTimeLeft = M.MAX(temporaryLevelMovementSpeedCoefficientTimeLeft-aDelta, 0.0f);
                            // Only the crossing switches the emitter off, so it is not toggled
                            // every frame.
                            if(prevTimeLeft>0.75f && temporaryLevelMovementSpeedCoefficientTimeLeft<=0.75f) {
                                if(grinderEmitterInsts[2]!=null) {
                                    grinderEmitterInsts[2].setActive(false);
                                }
                            } else if(temporaryLevelMovementSpeedCoefficientTimeLeft==0) {
                                // Removes the boost factor exactly as
                                // setTemporaryLevelMovementSpeedCoefficientIncrement does.
                                targetLevelMovementSpeedCoefficient/=1+temporaryLevelMovementSpeedCoefficientIncrement;
                                temporaryLevelMovementSpeedCoefficientIncrement = 0;
                                refreshTemporaryLevelMovementSpeedCoefficientEmitterInst();
                            }
                        }

                        // Starts the forced advance when the area threshold is reached and plays
                        // the grinder stop sound.
                        if(checkBrickAreaBelowTopChain()) {
                            playSound("LevelInst-Mine-Grinder-Stop");
                        }
                        break;
                    case mlsLevelIsMoving:
                        // The glow-up ramp fills over 2 s of the advance.
                        backgroundLavaGlowUpIteration = M.MIN(backgroundLavaGlowUpIteration+anIterationDelta/2, 1.0f);
                        // At the end of the advance the saved speed returns, movement halts, and
                        // the player gains one stored stop.
                        if(grinderStopTimeLeft==0) {
                            setLevelMovementSpeed(grinderStopLevelMovementSpeed);
                            setLevelMovementSpeedCoefficient(0);
                            levelSubState = Core.MineLevelState.mlsInProgress;
                            // A finished advance grants a stop that handleSwipe can spend.
                            grinderStopCount++;
                            for(PickableObjectFactory factory:pickableObjectFactories.allValues()) {
                                factory.powerUpGenerationDisabled = false;
                            }
                            // The reward emitter is placed next to the stop counter's "x%d" text,
                            // centred on half its width.
                            particleSystem.addEmitterInstWithEmitter(gameData.inGameTexture.emitters.get(5), -1, Util.FloatPointMakePool(344-gameData.baseFont.textExtents(String.format(Locale.US, "x%d", grinderStopCount), 0.8f, 0).x*0.5f, viewSize.height-48), true, true);
                            playSound("LevelInst-Mine-GrinderStop-Acquire");
                            // When the advance detonated the balls a new ball is added; otherwise
                            // play resumes directly.
                            if(grinderStopAllBallsDetonated) {
                                addBall();
                            } else {
                                setLevelState(Core.LevelState.lsInProgress);
                            }
                            // Shows the swipe tutorial once, after a 2.5 s delay, until its flag
                            // is set.
                            if (!Util.isOneTimeFlagEnabled("Tutorial_Mine_GrinderStop", false, false)) {
                                tutorialType = 2;
                                tutorialIteration = -2.5f;
                            }
                            // Both branches break, so this case never falls into the stopped case.
                            break;
                        } else {
                            prevTimeLeft = grinderStopTimeLeft;
                            // Queued bricks are removed 0.25 s apart, with the last one at 3 s
                            // left; for example, 4 bricks with 5 s total go at 3.75, 3.5, 3.25 and
                            // 3.0.
                            float nextBrickDestructionTime = 3+0.25f*(M.MAX(grinderStopBricksToDestroy.count()-1, 0));
                            grinderStopTimeLeft = M.MAX(grinderStopTimeLeft-anIterationDelta, 0.0f);
                            // Only the crossing of the next removal time triggers a removal.
                            if(prevTimeLeft>nextBrickDestructionTime && grinderStopTimeLeft<=nextBrickDestructionTime && grinderStopBricksToDestroy.count()!=0) {
                                int aBrickCount = grinderStopBricksToDestroy.count();
                                // Drops queued bricks already destroyed by other means.
                                grinderStopBricksToDestroy.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter() {
                                    @Override
                                    public boolean check(Object object, Object param) {
                                        return object instanceof BreakableBrick && ((BreakableBrick) object).hitPoints>0;
                                    }
                                }));
                                // Dropped bricks take their 0.25 s slots off the remaining time,
                                // keeping the removal schedule aligned.
                                grinderStopTimeLeft-=(aBrickCount-grinderStopBricksToDestroy.count())*0.25f;
                                if(grinderStopBricksToDestroy.count()!=0) {
                                    // One random queued brick is struck by side lightning, and
                                    // balls are detonated again.
                                    destroyBrickFromSideWithLightning((BreakableBrick) grinderStopBricksToDestroy.extractRandomObject());
                                    detonateAllBallsToCollectablesImmediately(true);
                                }
                            }
                            // At 2 s left the grinder target restarts and the quake grows to
                            // radius 3; at 0.5 s the quake fades.
                            if(prevTimeLeft>=2f && grinderStopTimeLeft<2f) {
                                targetLevelMovementSpeedCoefficient = 1+temporaryLevelMovementSpeedCoefficientIncrement;
                                levelQuake.setTargetMaxRadius(3f, 0.65f);
                                playSound("LevelInst-Mine-Grinder-Start");
                            } else if(prevTimeLeft>=0.5f && grinderStopTimeLeft<0.5f) {
                                // The quake eases back to zero before the advance ends.
                                levelQuake.setTargetMaxRadius(0f, 0.65f);
                            }
                            break;
                        }
                    case mlsLevelIsStopped:
                        // The stop timer runs only while the game is not paused, and the dial is
                        // redrawn each frame.
                        if(paused == 0) {
                            grinderStopTimeLeft = M.MAX(grinderStopTimeLeft-anIterationDelta, 0.0f);
                            updateGrinderStopProgressVertexDataForStopTimeLeft();
                            // When the stop ends, the grinder target is restored and the indicator
                            // emitter removed; if the area threshold has not been reached, play
                            // resumes.
                            if(grinderStopTimeLeft==0) {
                                targetLevelMovementSpeedCoefficient = 1+temporaryLevelMovementSpeedCoefficientIncrement;
                                particleSystem.removeEmitterInst(grinderStopEmitterInst);
                                grinderStopEmitterInst = null;
                                // Zeroing the target first makes setLevelState see a resting
                                // grinder, so it plays the start sound and fade-in; the target is
                                // then restored with any boost.
                                if(!checkBrickAreaBelowTopChain()) {
                                    targetLevelMovementSpeedCoefficient = 0;
                                    setLevelState(Core.LevelState.lsInProgress);
                                    levelSubState = Core.MineLevelState.mlsInProgress;
                                    targetLevelMovementSpeedCoefficient = 1+temporaryLevelMovementSpeedCoefficientIncrement;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Objects are collected and removed after each loop so the lists are not changed
                // while iterated.
                NSMutableArray destroyedSideGameObjects = new NSMutableArray<GameObject>().initWithCapacity(3);
                NSMutableArray destroyedBottomGameObjects = new NSMutableArray<GameObject>().initWithCapacity(2);
                // Thresholds in world units, moved with the level: side bricks light their slot at
                // 1277 px and vanish at 1395; bottom bricks light their column at height − 102 and
                // are destroyed at height + 75.
                float minBrickYPosition = (1277+levelOffset)*Core.worldScale;
                float bottomBrickYPosition = (viewSize.height-102+levelOffset)*Core.worldScale;
                float maxBrickYPosition = (1395+levelOffset)*Core.worldScale;
                float bottomMaxBrickYPosition = (viewSize.height+75+levelOffset)*Core.worldScale;
                // Movement this frame in world units, negative while moving; adding it to y gives
                // where the object was, so a crossing of a threshold this frame is detected.
                float prevYLevelMovementSpeed = levelMovementSpeed*anIterationDelta*Core.worldScale;

                // A side brick crossing its threshold lights the left or right side slot for 102
                // px of movement; side objects past their limit are destroyed.
                for(GameObject object:sideGameObjects) {
                    Vector2 worldPosition = object.worldPosition(iterateLevelByDelta_tmp1Vector2);
                    boolean isBrick = object instanceof Brick;
                    // Only bricks light the side grinders; the side slot is chosen by the sign of
                    // x.
                    if(isBrick && worldPosition.y>=minBrickYPosition && worldPosition.y+prevYLevelMovementSpeed<minBrickYPosition) {
                        grinderEmitterDistancesLeft[worldPosition.x<0?grinderEmitterCount:grinderEmitterCount+1] = 102;
                    } else if((isBrick && worldPosition.y>=maxBrickYPosition) || (!isBrick && worldPosition.y>=bottomMaxBrickYPosition)) {
                        // Side objects are destroyed on the spot and removed after the loop.
                        object.destroy();
                        destroyedSideGameObjects.addObject(object);
                    }
                }
                sideGameObjects.removeObjectsInArray(destroyedSideGameObjects);
                // Bottom bricks light the emitter slot of their column when crossing, and are
                // destroyed and unlinked once past the bottom.
                for(GameObject object:gameObjects) {
                    Vector2 worldPosition = object.worldPosition(iterateLevelByDelta_tmp1Vector2);
                    if(object instanceof Brick) {
                        if (worldPosition.y >= bottomBrickYPosition && worldPosition.y + prevYLevelMovementSpeed < bottomBrickYPosition && object.isReactive()) {
                            // Dividing world x by 0.45 gives the 90 px column, which is also the
                            // emitter slot index.
                            grinderEmitterDistancesLeft[(int) (M.truncf(worldPosition.x / 0.45f))] = 102;
                        } else if (worldPosition.y >= bottomMaxBrickYPosition) {
                            // Only reactive bricks go through the area accounting and destroy;
                            // inactive ones are just dropped from the list.
                            if (object.isReactive()) {
                                processDestroyedBrick((Brick) object);
                                object.destroy();
                            }
                            destroyedBottomGameObjects.addObject(object);
                        }
                    }
                }
                gameObjects.removeObjectsInArray(destroyedBottomGameObjects);

                // Refills stripes above after the level has moved and bricks were removed.
                generateBricks();
            }
        }

        // Grinder pitch follows relative speed to the 0.6 power, scaled by iterationScale and
        // clamped to 0.5 to 2; for example, -13.5 gives about 1.28.
        grinderSoundInst.pitch = Util.ensureRange(M.powf(levelMovementSpeed/-9, 0.6f)*iterationScale, 0.5f, 2.0f);
        float maximumLavaAlpha = 0;
        // A lit slot counts its 102 px down with the movement and fades in over one second at base
        // speed; other slots fade out at the same rate.
        for (int i = 0; i < grinderEmitterCount + grinderSideEmitterCount; i++) {
            // Slots stop counting once the level is failing or not moving.
            if(grinderEmitterDistancesLeft[i]>0 && levelState.getValue() < Core.LevelState.lsFailing.getValue() && levelMovementSpeed*levelMovementSpeedCoefficient!=0) {
                grinderEmitterDistancesLeft[i] = M.MAX(grinderEmitterDistancesLeft[i] + levelMovementSpeed * anIterationDelta, 0.0f);
                if(grinderEmitterAlphas[i]<1) {
                    grinderEmitterAlphas[i] = M.MIN(grinderEmitterAlphas[i] + levelMovementSpeed * anIterationDelta / -9.0f, 1.0f);
                }
            } else if(grinderEmitterAlphas[i]>0) {
                grinderEmitterAlphas[i] = M.MAX(grinderEmitterAlphas[i] - levelMovementSpeed * anIterationDelta / -9.0f, 0.0f);
            }
            maximumLavaAlpha = M.MAX(maximumLavaAlpha, grinderEmitterAlphas[i]);
        }
        // The breaking sound plays while any slot glows, at the brightest slot's level.
        grinderBreakingSoundInst.setIsPlaying(maximumLavaAlpha > 0);
        grinderBreakingSoundInst.volume = maximumLavaAlpha;
        grinderBreakingSoundInst.pitch = M.MAX(iterationScale, 0.5f);
        // The base result is returned as a non-negative value.
        return M.abs(result);
    }

    /**
     * Shared scratch matrices for the draw hooks; each draw step overwrites them.
     */
    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 opM = new GLKMatrix4();



    /**
     * Draws behind the objects: the lava blobs when the area is near the threshold, and on wide
     * screens the side objects, side grinders with their emitters, and the mirrored side
     * conveyors.
     */
    @Override
    public void preObjectsDrawWithMatrix(GLKMatrix4 aParentMatrix) {

        // Lava is shown only while the displayed area is within threshold plus band.
        if(brickAreaBelowTopChain<grinderStopBrickArea+grinderStopBrickAreaDelta) {
            glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND_LAVA);
            glUtil.bindFloatRect(tr, Core.UNIFORM_TEXTURERECT0);
            backgroundLavaVertexArray.bindArray();
            backgroundFrameGroup.frames.get(9).textureImage.bind();
            glUtil.bindFloatColor(globalTint);
            // The lava texture x offset is 1 − max((area − band)/threshold, 0), plus the glow
            // pulse of up to 0.1 and a bump of up to 0.25 during the advance, which is zero at the
            // start and end of the ramp.
            glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 1.0f-M.MAX((brickAreaBelowTopChain-grinderStopBrickAreaDelta)/grinderStopBrickArea, 0.0f)+Util.fullSineInterval(backgroundLavaGlowIteration)*0.1f+M.sinf(M.powf(backgroundLavaGlowUpIteration-1, 4)*M.PI)*0.25f, 0.4f);
            // Blobs are in level coordinates, so the matrix scrolls them by levelOffset.
            GLKMatrix4 m = GLKit.GLKMatrix4Translate(opM, aParentMatrix, 0, -levelOffset, 0);
            // Each blob is translated and rotated, then draws its variation's vertex range from
            // the shared buffer.
            for(int i=0;i<10;i++) {
                glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLUtil.GLKMatrix4Translate2(bindM, m, this.backgroundLavaPositions[i]), this.backgroundLavaRotations[i]));
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, this.backgroundLavaVariations[i]*this.backgroundLavaVertexLength, this.backgroundLavaVertexLength);
            }

            // Restores the default texture program for the draws that follow.
            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        }

        // Side content exists only when the view is wider than 1080.
        if(viewSize.width>1080.0f) {
            // Side objects are in level coordinates and scroll with the level.
            GLKMatrix4 m1 = GLKit.GLKMatrix4Translate(opM, aParentMatrix, 0, -levelOffset, 0);

            for(GameObject object:sideGameObjects) {
                object.drawWithMatrix(m1);
            }
            // Emitter 0 glows behind the side grinders, with alpha×2−1 so it appears only above
            // half strength.
            for(int i=grinderEmitterCount;i<grinderEmitterCount+grinderSideEmitterCount;i++) {
                if(grinderEmitterAlphas[i]!=0) {
                    grinderEmitterInsts[0].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, aParentMatrix, grinderEmitterPositions[i]), Util.FloatColorMakePool(M.MIN(grinderEmitterAlphas[i]*2-1, 1.0f), globalTint.red, globalTint.green, globalTint.blue));
                }
            }
            // The side grinders use vertices 0 to 3 and 4 to 7 of the grinder buffer, offset in v
            // by the current animation frame.
            glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
            grinderVertexArray.bindArray();
            grinderTextureImage.bind();
            glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 0, M.truncf(grinderIteration)*grinderFrameOffset);
            glUtil.bind2DMatrix(aParentMatrix);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Second strip: the right side grinder.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            // Emitter 1 is drawn over the side grinders at full slot alpha.
            for(int i=grinderEmitterCount;i<grinderEmitterCount+grinderSideEmitterCount;i++) {
                if(grinderEmitterAlphas[i]!=0) {
                    grinderEmitterInsts[1].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, aParentMatrix, grinderEmitterPositions[i]), Util.FloatColorMakePool(grinderEmitterAlphas[i], globalTint.red, globalTint.green, globalTint.blue));
                }
            }
            glUtil.bindFloatColor(globalTint);

            // The left conveyor is mirrored in x so it faces the one on the right.
            glUtil.bind2DMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(bindM, aParentMatrix, -78, 1450, 0), -1, 1, 1));
            conveyorFrameGroupInst.currentFrame.draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aParentMatrix, 1080+78, 1450, 0));
            conveyorFrameGroupInst.currentFrame.draw();
        }
    }


    /**
     * Once the level has failed, the bricks that touched the paddle are redrawn additively in the
     * marker colour, pulsing while in lsFailedWaiting.
     */
    @Override
    public void postObjectsDrawWithMatrix(GLKMatrix4 aParentMatrix) {
        // lsFailedWaiting and every later state show the marker.
        if(levelState.getValue() >= Core.LevelState.lsFailedWaiting.getValue()) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            // During the wait the marker colour is scaled by fullSineInterval((1 −
            // levelStateIteration) × 4.5); later states use it unscaled, and both are tinted by
            // globalTint.
            glUtil.bindFloatColor(Util.FloatColorMul(P.FC.next(), levelState==Core.LevelState.lsFailedWaiting?Util.FloatColorMulScalar(P.FC.next(), markerColor, Util.fullSineInterval((1.0f-levelStateIteration)*4.5f), Util.ColorMixType.cmMix):markerColor, globalTint, Util.ColorMixType.cmKeep));
            // Each brick is drawn with its own transform and current frame.
            for(BreakableBrick brick:paddleCollisionBricks) {
                opM.set(aParentMatrix);
                brick.applyMatrix(opM);
                glUtil.bind2DMatrix(opM);
                brick.frameGroupInst.currentFrame.draw();
            }
            glUtil.bindFloatColor(globalTint);
            // Restores the usual premultiplied alpha blending.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Alpha comes first, as in the FloatColorMakePool calls; red 1.5 overdrives the additive
     * marker.
     */
    static FloatColor markerColor = new FloatColor(1f, 1.5f, 0f, 0f);
    /**
     * Stored stops available to spend by swipe; each finished forced advance adds one.
     */
    public int grinderStopCount;
    /**
     * Bricks queued for lightning removal during the forced advance.
     */
    public NSMutableArray grinderStopBricksToDestroy;
    public VertexArray grinderStopProgressVertexArray;
    /**
     * Frames for the HUD stop dial and its two progress fans, filled in preLoad.
     */
    public Frame[] grinderStopProgressFrames = new Frame[5];
    /**
     * [0] and [1] are the grinder sparks below and above, and [2] is the temporary boost emitter,
     * null when inactive.
     */
    public EmitterInst[] grinderEmitterInsts = new EmitterInst[3];
    /**
     * The threshold and band of the area dial, and seconds left in the current forced advance or
     * swipe stop.
     */
    public float grinderStopBrickArea, grinderStopBrickAreaDelta, grinderStopTimeLeft;
    /**
     * Full length of the current swipe stop; the stop dial shows timeLeft over this.
     */
    public float grinderStopTotalTime;
    /**
     * Animation phases for the stop wheels, plus the offset and speed saved when the forced
     * advance began.
     */
    public float grinderStopMainIteration, grinderStopIteration, grinderStopLevelOffset, grinderStopLevelMovementSpeed;
    /**
     * Whether the forced advance detonated balls, which decides whether it ends by adding a ball.
     */
    public boolean grinderStopAllBallsDetonated;
    /**
     * Number of swipe stops used in this level; it is reported to missions and saved.
     */
    public int grinderStopTimes;
    /**
     * Activity ring shown in the HUD during a swipe stop; null otherwise.
     */
    public EmitterInst grinderStopEmitterInst;

    private static GLKMatrix4 tmpM = new GLKMatrix4();
    /**
     * Draws in front of the scene: the top bar, side wheels with stop glows, bottom grinder sparks
     * and strip, boost flames, bottom edge, tutorial, and the HUD with stop counter, progress dial
     * and depth.
     */
    @Override
    public void postSceneDrawWithMatrix(GLKMatrix4 aParentMatrix) {
        // The top bar starts with frame 6 at x 45, then 10 middle tiles of frame 7, 90 px apart,
        // then frame 8: twelve tiles across 1080 px.
        GLKMatrix4 m = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(opM, aParentMatrix, 45f, 90f, 0));
        backgroundFrameGroup.frames.get(6).draw();

        // grinderEmitterCount − 2 counts the middle tiles between the two end pieces.
        for (int i = 0; i < grinderEmitterCount-2; i++) {
            m = glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(m, 90f, 0, 0));
            backgroundFrameGroup.frames.get(7).draw();
        }
        // The end piece is translated from the last middle tile.
        glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, m, 90f, 0, 0));
        backgroundFrameGroup.frames.get(8).draw();

        // Wheels are shown during a stop, and always on wide screens.
        if(levelSubState==Core.MineLevelState.mlsLevelIsStopped || viewSize.width>1080.0f) {
            // The angle goes from π to 0 as the stop eases in, so the left wheel turns from 2π to
            // π and the right one from −π to 0.
            float offsetAngle = (1.0f-grinderStopMainIteration)*M.PI;

            // The left wheel sits at (-70, 46) and the right one at (1150, 46); their matrices are
            // kept for the glows.
            m = glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(postSceneDrawWithMatrix_tmp1M4, aParentMatrix, -70f, 46f, 0), M.PI+offsetAngle));
            backgroundFrameGroup.frames.get(10).draw();
            GLKMatrix4 m2 = glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(postSceneDrawWithMatrix_tmp2M4, aParentMatrix, 1150f, 46f, 0), -offsetAngle));
            backgroundFrameGroup.frames.get(10).draw();
            // During a stop, frame 11 glows spin once a second around each wheel, 120 px inward,
            // drawn additively.
            if(levelSubState==Core.MineLevelState.mlsLevelIsStopped) {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, m, -120f, 0, 0), grinderStopIteration*M.PI2-(M.PI+offsetAngle)));
                backgroundFrameGroup.frames.get(11).draw();
                glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, m2, -120f, 0, 0), -grinderStopIteration*M.PI2+offsetAngle));
                backgroundFrameGroup.frames.get(11).draw();
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }

        // Bottom emitter 0 is drawn behind the grinder for each lit column.
        for (int i=0;i<grinderEmitterCount;i++) {
            if(grinderEmitterAlphas[i]!=0) {
                grinderEmitterInsts[0].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, aParentMatrix, grinderEmitterPositions[i]), Util.FloatColorMakePool(M.MIN(grinderEmitterAlphas[i]*2-1, 1.0f), globalTint.red, globalTint.green, globalTint.blue));
            }
        }
        glUtil.bindFloatColor(globalTint);

        // The bottom grinder is vertices 8 to 11 of the grinder buffer, using the same animation
        // offset as the side grinders.
        glUtil.bindProgram(Core.PROGRAM_TEXTURE_BACKGROUND);
        grinderVertexArray.bindArray();
        grinderTextureImage.bind();
        glUtil.bindUniform2f(Core.UNIFORM_TEXTUREOFFSET0, 0, M.truncf(grinderIteration)*grinderFrameOffset);
        glUtil.bind2DMatrix(aParentMatrix);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
        glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        // The boost flames are drawn additively at both bottom corners, the right one mirrored,
        // while boost time remains.
        if(temporaryLevelMovementSpeedCoefficientTimeLeft!=0) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            if(grinderEmitterInsts[2]!=null) {
                grinderEmitterInsts[2].drawWithMatrix(GLKit.GLKMatrix4Translate(P.M4.next(), aParentMatrix, 0, viewSize.height, 0), globalTint);
                grinderEmitterInsts[2].drawWithMatrix(GLKit.GLKMatrix4ScaleSelf(GLKit.GLKMatrix4Translate(P.M4.next(), aParentMatrix, 1080, viewSize.height, 0), -1, 1, 1), globalTint);
            }
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // The bottom edge quad from preLoad, in view coordinates.
        bottomVertexArray.bindArray();
        backgroundFrameGroup.frames.get(4).textureImage.bind();
        glUtil.bind2DMatrix(aParentMatrix);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Wide screens add corner pieces left and right of the 1080 px area.
        if (viewSize.width>1080.0f) {
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aParentMatrix, 0f, viewSize.height, 0));
            backgroundFrameGroup.frames.get(3).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, aParentMatrix, 1080f, viewSize.height, 0));
            backgroundFrameGroup.frames.get(5).draw();
        }
        // Emitter 1 is drawn over the grinder for each lit column.
        for (int i=0;i<grinderEmitterCount;i++) {
            if (grinderEmitterAlphas[i]!=0) {
                grinderEmitterInsts[1].drawWithMatrix(GLUtil.GLKMatrix4Translate2(bindM, aParentMatrix, grinderEmitterPositions[i]), Util.FloatColorMakePool(grinderEmitterAlphas[i], globalTint.red, globalTint.green, globalTint.blue));
            }
        }
        glUtil.bindFloatColor(globalTint);

        // Tutorial: two arrows bobbing apart and together once a second, with the swipe hint text,
        // drawn once its delay has passed and the game is not paused.
        if(tutorialType==2 && tutorialIteration>=0 && !pausedMain) {

            // Positioned in the view centre at y 1090 and shaken with the level quake.
            m = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(opM, aParentMatrix, viewSize.width*0.5f, 1090f+levelQuake.offset, 0));
            float subOffset = 160f+20*M.sinf(tutorialIteration*M.PI2);
            gameTexture.frameGroups.get(5).frames.get(83).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(bindM, m, 0, -subOffset, 0));
            gameTexture.frameGroups.get(5).frames.get(82).draw();
            glUtil.bind2DMatrix(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, m, 0, 110+subOffset, 0), M.PI));
            gameTexture.frameGroups.get(5).frames.get(82).draw();
            // The hint text is 100 px below the tutorial anchor.
            gameData.baseFont.drawText("Swipe up or down\nto stop the grinder", Util.FloatPointMakePool(0, 100), 1, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0, m);
        }
        // The HUD row sits 48 px above the bottom, shifted left by the extra world width and
        // shaken by the quake.
        GLKMatrix4 matrix4 = GLKit.GLKMatrix4Translate(tmpM, aParentMatrix, -extraWorldSize.x, viewSize.height-48+levelQuake.offset, 0);
        m = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(opM, matrix4, 270f-12f, 0, 0));
        uiElementsFrameGroup.frames.get(1).draw();
        // The stop count is drawn as "x" plus the number, right-aligned beside the dial.
        gameData.baseFont.drawText(String.format(Locale.US, "x%d", grinderStopCount), Util.FloatPointMakePool(86, -2), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0, m);
        glUtil.bind2DMatrix(m);
        grinderStopProgressFrames[0].draw();
        // The progress fan shows during a stop, or while the area is within threshold plus band.
        if(levelSubState==Core.MineLevelState.mlsLevelIsStopped || brickAreaBelowTopChain<grinderStopBrickArea+grinderStopBrickAreaDelta) {
            grinderStopProgressVertexArray.bindArray();
            grinderStopProgressFrames[levelSubState==Core.MineLevelState.mlsLevelIsStopped?2:1].textureImage.bind();
            // Stopped shows the time fan at vertices 7 to 13; otherwise the area fan at vertices 0
            // to 6.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, levelSubState==Core.MineLevelState.mlsLevelIsStopped?7:0, 7);
        }
        // The overlay frame differs between the stopped and normal states.
        grinderStopProgressFrames[levelSubState==Core.MineLevelState.mlsLevelIsStopped?4:3].draw();
        // During a stop, the activity ring is drawn additively over the dial.
        if(levelSubState==Core.MineLevelState.mlsLevelIsStopped) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            if(grinderStopEmitterInst!=null) {
                grinderStopEmitterInst.drawWithMatrix(m, Util.FloatColorMulPool(globalTint, Util.FloatColorMakePool(1, 1.5f, 0.625f, 0.625f), Util.ColorMixType.cmMix));
            }
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            glUtil.bindFloatColor(globalTint);
        }
        // A tutorial arrow tilted by −3π/4 points at the dial and bobs 15 px.
        if(tutorialType==2 && tutorialIteration>=0 && !pausedMain) {
            glUtil.bind2DMatrix(GLKit.GLKMatrix4TranslateSelf(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4RotateZSelf(GLKit.GLKMatrix4Translate(bindM, m, 135.0f, -100.0f, 0), -2.3561945f), 1.0f), 0, -15*M.sinf(tutorialIteration*M.PI2), 0));
            gameTexture.frameGroups.get(5).frames.get(84).draw();
        }
        // A reached mission depth shows a marker frame beside the depth readout.
        if(levelFinishDepth==-2) {
            glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(opM, matrix4, viewSize.width-12-255f, 0, 0));
            uiElementsFrameGroup.frames.get(3).draw();
        }
        // Depth in metres is drawn right-aligned near the right edge.
        m = glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(opM, matrix4, viewSize.width-12-36f, 0, 0));
        uiElementsFrameGroup.frames.get(2).draw();
        gameData.baseFont.drawText(String.format(Locale.US, "%dm", depth()), Util.FloatPointMakePool(-48, -2), 0.8f, Util.HorzAlignment.haRight, Util.VertAlignment.vaCenter, 0, m);
    }

    /**
     * Taps are ignored when the touch moved or while the swipe tutorial is shown.
     */
    @Override
    public void handleTap(CGPoint touchPosition) {
        if(!touchMoved && tutorialType!=2) super.handleTap(touchPosition);
    }

    /**
     * A vertical swipe during normal play spends one stored stop. The grinder is halted for a time
     * based on the current speed, the boost is cleared, the stop effects and activity ring are
     * added, missions are told, and a pending swipe tutorial is marked done.
     */
    public void handleSwipe() {
        // Requires a stored stop, normal play in both state and sub-state, and an unpaused game.
        if(swipeGestureRecognizer.isSwipeRecognized(UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue() | UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue()) && levelState==Core.LevelState.lsInProgress && levelSubState==Core.MineLevelState.mlsInProgress && grinderStopCount!=0 && !pausedMain) {
            // Entering the sub-state before setting mlsLevelIsStopped keeps setLevelState out of
            // its play branch, which would restart the grinder.
            setLevelState(Core.LevelState.lsInProgressSub);
            levelSubState = Core.MineLevelState.mlsLevelIsStopped;
            // The target of 0 lets the grinder ease to rest.
            targetLevelMovementSpeedCoefficient = 0;
            if(temporaryLevelMovementSpeedCoefficientTimeLeft!=0) {
                setTemporaryLevelMovementSpeedCoefficientIncrement(0, 0);
            }
            // Spends the stop before the duration is set.
            grinderStopCount--;
            // Starts the glow spin below zero so it climbs in from a delay.
            grinderStopIteration = -0.8f;
            // The stop lasts 0.75 of the time the level needs to move 405 px at the current speed,
            // rounded to 0.6 s steps and raised 10% by the pause tablet; for example, speed -9
            // gives round(56.25) × 0.6 = 33.6 s.
            grinderStopTotalTime = grinderStopTimeLeft = (profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedPauseTime)?1.1f:1.0f)*(M.roundf(405.0f/-levelMovementSpeed*0.75f/0.6f)*0.6f);
            updateGrinderStopProgressVertexDataForStopTimeLeft();
            if(paused == 0) {
                levelQuake.setMaxRadius(5);
                levelQuake.setTargetMaxRadius(0, 1);
            }
            particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(3), 0, Util.FloatPointZero(), true, true);
            particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(4), 0, Util.FloatPointMakePool(1080.0f, 0), true, true);
            // The activity ring is added inactive and shaped into a 36 px circle by its updater
            // delegate.
            grinderStopEmitterInst = particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(9), 0, Util.FloatPointZero(), false, true);
            grinderStopEmitterInst.delegate = new CircleActivityIndicatorEmitterUpdater().initWithRadius(36.0f, -1);
            grinderStopTimes++;
            profile.missionManager.mineGrinderStopped();
            // Spending a stop completes the swipe tutorial: its flag is set and the overlay
            // hidden.
            if(tutorialType==2) {
                Util.isOneTimeFlagEnabled("Tutorial_Mine_GrinderStop", true, true);
                tutorialType = 0;
            }
            // With a magnet-held ball the grinder was already at rest, so only the activation
            // sound plays then.
            if(!paddle.oneTimeBallMagnet) playSound("LevelInst-Mine-Grinder-Stop");
            playSound("LevelInst-Mine-GrinderStop-Activate");
            grinderSoundInst.fadeOutOver(0.25f, 0, false);
        }
    }

    /**
     * Reads the mine state in exactly the order saveToData writes it, then rebuilds what is not
     * saved: the grinder emitters, the progress fan or stop ring, and the sound settings.
     */
    @Override
    public void loadFromData(NSData data, IntRef index) {
        // The base class restores gameObjects first, since every saved index below refers to it.
        super.loadFromData(data, index);
        // Neighbour lists are read only for reactive bricks, matching the save loop.
        for(GameObject object:gameObjects) {
            if(object instanceof Brick && object.isReactive()) {
                ((Brick) object).allObjectNeighbours.addFromData(data, index, gameObjects, new ExtendedRunnable<SceneObject>() {
                    @Override
                    public SceneObject convert(Object object) {
                        return (SceneObject) object;
                    }
                });
            }
        }
        // Each side object is created from its saved class name and restored by its initFromData;
        // a failure is logged and yields null.
        sideGameObjects = new NSMutableArray<GameObject>(data, index, new ExtendedRunnable<GameObject>(this) {
            @Override
            public GameObject callback(IntRef index) {
                try {
                    return (GameObject) new Selector("initFromData", NSData.class, IntRef.class, LevelInst.class).performOn(Class.forName(data.getStringAtIndex(index)).newInstance(), data, index, (LevelInst) ref);
                } catch (Exception e) {
                    D.error(e);
                    return null;
                }
            }
        });
        // Lava blob positions, rotations and variations, in the same order as the save.
        data.getBytes(backgroundLavaPositions, index);
        data.getBytes(backgroundLavaRotations, index);
        data.getBytes(backgroundLavaVariations, index);

        // Emitter instances are not saved, so the grinder emitters are replaced with fresh ones.
        particleSystem.removeEmitterInst(grinderEmitterInsts[0]);
        particleSystem.removeEmitterInst(grinderEmitterInsts[1]);
        grinderEmitterInsts[0] = particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(0), 0, Util.FloatPointZero(), true, true);
        grinderEmitterInsts[1] = particleSystem.addEmitterInstWithEmitter(scenes.texture.emitterBundlesByName.get("Background").emitters.get(1), 0, Util.FloatPointZero(), true, true);

        // Slot distances and alphas were saved for every bottom and side slot.
        data.getBytes(grinderEmitterDistancesLeft, index);
        data.getBytes(grinderEmitterAlphas, index);
        // Generator states restore the stripe and island selection probabilities.
        stripeSceneGenerator.loadFromData(data, index);
        railStripeSceneGenerator.loadFromData(data, index);
        islandSceneGenerator.loadFromData(data, index);
        // Brick lists are saved as gameObjects indices and resolved against the loaded list.
        topChainBricks = new NSMutableArray<Brick>().initFromData(data, index, gameObjects);
        // Read with the size of brickAreaBelowTopChain, matching the size used when saving this
        // int.
        bricksBelowTopChain = data.getBytes(bricksBelowTopChain, index, F.sizeof(brickAreaBelowTopChain));
        brickAreaBelowTopChain = data.getBytes(brickAreaBelowTopChain, index, F.sizeof(brickAreaBelowTopChain));
        targetBrickAreaBelowTopChain = data.getBytes(targetBrickAreaBelowTopChain, index, F.sizeof(targetBrickAreaBelowTopChain));
        prevBrickAreaBelowTopChainProgress = data.getBytes(prevBrickAreaBelowTopChainProgress, index, F.sizeof(prevBrickAreaBelowTopChainProgress));
        topBricks = new NSMutableArray<SceneObject>().initFromData(data, index, gameObjects);
        topBrickPosition = data.getBytes(topBrickPosition, index, F.sizeof(topBrickPosition));
        nextRailStripeDistance = data.getBytes(nextRailStripeDistance, index, F.sizeof(nextRailStripeDistance));

        levelMovementSpeedMultiplier = data.getBytes(levelMovementSpeedMultiplier, index, F.sizeof(levelMovementSpeedMultiplier));

        levelMovementSpeedIncreaseTimeLeft = data.getBytes(levelMovementSpeedIncreaseTimeLeft, index, F.sizeof(levelMovementSpeedIncreaseTimeLeft));

        temporaryLevelMovementSpeedCoefficientIncrement = data.getBytes(temporaryLevelMovementSpeedCoefficientIncrement, index, F.sizeof(temporaryLevelMovementSpeedCoefficientIncrement));

        temporaryLevelMovementSpeedCoefficientTimeLeft = data.getBytes(temporaryLevelMovementSpeedCoefficientTimeLeft, index, F.sizeof(temporaryLevelMovementSpeedCoefficientTimeLeft));

        // Sub-state is read as its enum value.
        levelSubState = Core.MineLevelState.getFromData(data, index);
        backgroundLavaGlowIteration = data.getBytes(backgroundLavaGlowIteration, index, F.sizeof(backgroundLavaGlowIteration));
        backgroundLavaGlowUpIteration = data.getBytes(backgroundLavaGlowUpIteration, index, F.sizeof(backgroundLavaGlowUpIteration));
        grinderStopBrickArea = data.getBytes(grinderStopBrickArea, index, F.sizeof(grinderStopBrickArea));
        grinderStopBrickAreaDelta = data.getBytes(grinderStopBrickAreaDelta, index, F.sizeof(grinderStopBrickAreaDelta));
        grinderStopCount = data.getBytes(grinderStopCount, index, F.sizeof(grinderStopCount));
        grinderStopAllBallsDetonated = data.getBytes(grinderStopAllBallsDetonated, index, F.sizeof(grinderStopAllBallsDetonated));
        grinderStopTotalTime = data.getBytes(grinderStopTotalTime, index, F.sizeof(grinderStopTotalTime));
        grinderStopTimeLeft = data.getBytes(grinderStopTimeLeft, index, F.sizeof(grinderStopTimeLeft));
        grinderStopMainIteration = data.getBytes(grinderStopMainIteration, index, F.sizeof(grinderStopMainIteration));
        grinderStopIteration = data.getBytes(grinderStopIteration, index, F.sizeof(grinderStopIteration));
        grinderStopLevelOffset = data.getBytes(grinderStopLevelOffset, index, F.sizeof(grinderStopLevelOffset));
        grinderStopLevelMovementSpeed = data.getBytes(grinderStopLevelMovementSpeed, index, F.sizeof(grinderStopLevelMovementSpeed));
        // Queued bricks for the advance are resolved against the loaded object list.
        grinderStopBricksToDestroy = new NSMutableArray<Brick>().initFromData(data, index, gameObjects);
        // Outside a swipe stop, the area fan is rebuilt by forcing a changed progress with -1.
        // During a stop, the time fan and a new activity ring are created.
        if(!(levelState==Core.LevelState.lsInProgressSub && levelSubState==Core.MineLevelState.mlsLevelIsStopped) || grinderStopEmitterInst!=null) {
            prevBrickAreaBelowTopChainProgress = -1;
            updateGrinderStopProgressVertexDataForBrickArea();
        } else {
            // Recreates the stop dial and its ring, which are not saved.
            updateGrinderStopProgressVertexDataForStopTimeLeft();
            grinderStopEmitterInst = particleSystem.addEmitterInstWithEmitter(gameTexture.emitters.get(9), 0, Util.FloatPointZero(), false, true);
            grinderStopEmitterInst.delegate = new CircleActivityIndicatorEmitterUpdater().initWithRadius(36.0f, -1);
        }
        // Grinder animation phase, mission depth and paddle-touched bricks follow the stop state.
        grinderIteration = data.getBytes(grinderIteration, index, F.sizeof(grinderIteration));
        levelFinishDepth = data.getBytes(levelFinishDepth, index, F.sizeof(levelFinishDepth));
        paddleCollisionBricks = new NSMutableArray<BreakableBrick>().initFromData(data, index, gameObjects);
        wagonsDestroyed = data.getBytes(wagonsDestroyed, index, F.sizeof(wagonsDestroyed));
        grinderStopTimes = data.getBytes(grinderStopTimes, index, F.sizeof(grinderStopTimes));
        // Sounds restart silent, playing only if the grinder or a lit slot is active; the pitch
        // formulas match iterateLevelByDelta, which sets the breaking volume again next frame.
        grinderSoundInst.setIsPlaying(targetLevelMovementSpeedCoefficient>0);
        grinderSoundInst.volume = 0;
        grinderSoundInst.pitch = Util.ensureRange(M.powf(levelMovementSpeed/-9, 0.6f)*iterationScale, 0.5f, 2);
        // The breaking sound plays only when some slot still glows.
        float maxLavaAlpha = 0;
        for(int i=0;i<grinderEmitterCount+grinderSideEmitterCount;i++) {
            maxLavaAlpha = M.MAX(maxLavaAlpha, grinderEmitterAlphas[i]);
        }
        grinderBreakingSoundInst.setIsPlaying(maxLavaAlpha>0);
        grinderBreakingSoundInst.volume = 0;
        grinderBreakingSoundInst.pitch = M.MAX(iterationScale, 0.5f);
    }

    /**
     * Writes the mine state after the base data; loadFromData reads every item in this order, so
     * both methods must change together.
     */
    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        // Saves neighbour lists only for reactive bricks, as gameObjects indices.
        for(GameObject object:gameObjects) {
            if(object instanceof Brick && object.isReactive()) {
                ((Brick)object).allObjectNeighbours.saveIndicesInArray(gameObjects, data);
            }
        }
        // Each side object writes its class name, its template index and its own data, which
        // loadFromData reads through the class name.
        sideGameObjects.saveToData(data, new ExtendedRunnable<GameObject>(){
            @Override
            public void callback(GameObject object) {
                data.appendString(object.getClass().getCanonicalName());
                MineLevelInst.this.scenes.objectTemplatesByIndex.indexOfObjectToData(((SceneObject) object).objectTemplate, data);
                new Selector("saveToData", NSMutableData.class).performOn(object, data);
            }
        });
        // Fixed-size arrays of ten lava blobs; the byte counts must match what loadFromData reads.
        data.appendBytes(backgroundLavaPositions, F.sizeof("FloatPoint")*10);
        data.appendBytes(backgroundLavaRotations, F.sizeof("float")*10);
        data.appendBytes(backgroundLavaVariations, F.sizeof("int")*10);
        // Slot arrays are written for all bottom and side slots.
        data.appendBytes(grinderEmitterDistancesLeft, (grinderEmitterCount+grinderSideEmitterCount)*F.sizeof("float"));
        data.appendBytes(grinderEmitterAlphas, (grinderEmitterCount+grinderSideEmitterCount)*F.sizeof("float"));
        stripeSceneGenerator.saveToData(data);
        railStripeSceneGenerator.saveToData(data);
        islandSceneGenerator.saveToData(data);
        // Object lists are written as indices into gameObjects.
        topChainBricks.saveIndicesInArray(gameObjects, data);
        // The int is written with the size of brickAreaBelowTopChain, matching the read in
        // loadFromData.
        data.appendBytes(bricksBelowTopChain, F.sizeof(brickAreaBelowTopChain));
        data.appendBytes(brickAreaBelowTopChain, F.sizeof(brickAreaBelowTopChain));
        data.appendBytes(targetBrickAreaBelowTopChain, F.sizeof(targetBrickAreaBelowTopChain));
        data.appendBytes(prevBrickAreaBelowTopChainProgress, F.sizeof(prevBrickAreaBelowTopChainProgress));
        topBricks.saveIndicesInArray(gameObjects, data);
        data.appendBytes(topBrickPosition, F.sizeof(topBrickPosition));
        data.appendBytes(nextRailStripeDistance, F.sizeof(nextRailStripeDistance));
        data.appendBytes(levelMovementSpeedMultiplier, F.sizeof(levelMovementSpeedMultiplier));

        data.appendBytes(levelMovementSpeedIncreaseTimeLeft, F.sizeof(levelMovementSpeedIncreaseTimeLeft));

        data.appendBytes(temporaryLevelMovementSpeedCoefficientIncrement, F.sizeof(temporaryLevelMovementSpeedCoefficientIncrement));

        data.appendBytes(temporaryLevelMovementSpeedCoefficientTimeLeft, F.sizeof(temporaryLevelMovementSpeedCoefficientTimeLeft));
        // Refreshes the boost emitter to match the saved time; it does not write any data.
        refreshTemporaryLevelMovementSpeedCoefficientEmitterInst();
        // The sub-state is stored as its enum value.
        data.appendBytes(levelSubState.getValue(), F.sizeof(levelSubState.getValue()));

        data.appendBytes(backgroundLavaGlowIteration, F.sizeof(backgroundLavaGlowIteration));

        data.appendBytes(backgroundLavaGlowUpIteration, F.sizeof(backgroundLavaGlowUpIteration));

        data.appendBytes(grinderStopBrickArea, F.sizeof(grinderStopBrickArea));

        data.appendBytes(grinderStopBrickAreaDelta, F.sizeof(grinderStopBrickAreaDelta));

        data.appendBytes(grinderStopCount, F.sizeof(grinderStopCount));

        data.appendBytes(grinderStopAllBallsDetonated, F.sizeof(grinderStopAllBallsDetonated));

        data.appendBytes(grinderStopTotalTime, F.sizeof(grinderStopTotalTime));

        data.appendBytes(grinderStopTimeLeft, F.sizeof(grinderStopTimeLeft));

        data.appendBytes(grinderStopMainIteration, F.sizeof(grinderStopMainIteration));

        data.appendBytes(grinderStopIteration, F.sizeof(grinderStopIteration));

        data.appendBytes(grinderStopLevelOffset, F.sizeof(grinderStopLevelOffset));

        data.appendBytes(grinderStopLevelMovementSpeed, F.sizeof(grinderStopLevelMovementSpeed));
        // Queued bricks for the advance are written as indices.
        grinderStopBricksToDestroy.saveIndicesInArray(gameObjects, data);

        data.appendBytes(grinderIteration, F.sizeof(grinderIteration));

        data.appendBytes(levelFinishDepth, F.sizeof(levelFinishDepth));

        paddleCollisionBricks.saveIndicesInArray(gameObjects, data);

        data.appendBytes(wagonsDestroyed, F.sizeof(wagonsDestroyed));

        data.appendBytes(grinderStopTimes, F.sizeof(grinderStopTimes));
    }

    /**
     * Wagons destroyed in this level; reset in preLoad and saved.
     */
    public int wagonsDestroyed;
}
