/*
 * Collects the game's tuning numbers, asset indices, name tables and byte-valued enums as static
 * members of one class. Many arrays are parallel tables whose positions follow the byte values of
 * an enum declared here: levelStateIterations and pausedLevelStates follow LevelState, the gift
 * tables follow GiftType, and the name arrays follow their mission, gift and currency enums.
 * Inserting or reordering a constant on one side therefore shifts the pairing on the other. Every
 * enum stores a byte equal to its ordinal. Its getFromData methods read one byte from NSData at
 * the caller's index and turn it back into a constant through getItem, and UpgradeType also writes
 * that byte through saveToData.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.INSEnum;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSEnum;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;

/**
 * All members are static, and the nested enums are implicitly static as members, so they are
 * reached as Core.LevelState and the like without any Core instance.
 */
public class Core
{
    // G L O B A L   C O N S T A N T S   -------------------------------------------------

    public static final int infiniteDamage = 1000;

    /**
     * Fixed positions later in the class fall inside this 1080 by 1800 extent: paddleYPosition
     * 1530 is 270 short of the height, and ballSplitYPosition 1305 is 225 less than 1530. Changing
     * the height alone leaves those absolute positions where they are.
     */
    public static final float worldWidth = 1080.0f;
    public static final float worldHeight = 1800.0f;
    
    /**
     * Red, green and blue are 1.0, 1.5 and 1.5 with alpha 0.9, so two channels go past 1.0. The
     * field is final, but the object is a single instance shared by every reader of
     * Core.glowColor.
     */
    public static final FloatColor glowColor = new FloatColor(1.0f, 1.5f, 1.5f, 0.9f);

    public static final float paddleCannonChargeTime = 0.5f;            // seconds.
    public static final float paddleCannonExhaustTime = 0.25f;          // seconds.
    public static final float paddleCannonOffset = 55.0f;

    public static final float cannonFireBallSpeed = 350.0f;
    public static final int cannonFireBallCount = 6;
    public static final float cannonFireBallLaunchSpeed = 3.0f;
    public static final float cannonFireBallLifeTime = 3.0f;            // seconds.
    public static final float cannonFireBallDestructionDelay = 0.2f;    // seconds.

    public static final float paddleBaseAngle = 0.3926991f;
    /**
     * The maximum angle and size equal their step values times paddleMaxExtension: 3 × 0.10471976
     * ≈ 0.31415927 and 3 × 50 = 150. The relation holds only through these literal values, so a
     * change to a step, or to the step count of 3, needs the matching maximum edited to keep it.
     */
    public static final float paddleExtensionAngle = 0.10471976f;
    public static final float paddleMaxExtensionAngle = 0.31415927f;
    public static final float paddleExtensionSize = 50.0f;
    public static final float paddleMaxExtensionSize = 150.0f;
    public static final int paddleMaxExtension = 3;
    public static final float paddleRadius = 262.2f;
    public static final float paddleRopeYOffset = 60.0f;
    public static final float paddleHeight = 82.0f;
    public static final float paddleVelocityLimit = 4000.0f;
    public static final float paddleYPosition = 1530.0f;

    public static final float lavaGlowTime = 5.0f;
    public static final float lavaGlowLoopCount = 2.5f;
    public static final float lavaDestructionRange = 360.0f;
    public static final float lavaChargeTime = 0.5f;
    public static final float lavaBallLifeTime = 1.0f;

    public static final float forceEffectRadius = 360.0f;
    public static final float forceEffectMaxValue = 120000.0f;

    public static final float crystalBeamSize = 270.0f;
    public static final float crystalBeamLongRange = 256.0f;
    public static final float crystalBeamShortRange = 31.0f;
    public static final float crystalBeamOffset = 40.0f;
    public static final float crystalBeamEffectTime = 2.0f;

    public static final float worldScale = 0.005f;
    public static final float worldEdgeRadius = 40.0f;
    public static final float worldEdgeMinimumWidth = 20.0f;
    public static final float worldEdgePaddleDistance = 20.0f;

    public static final int maxDailyMissionCount = 2;
    public static final int maxWeeklyMissionCount = 1;

    /**
     * Equals the three entries of campaignDifficultyNames, so a fourth difficulty needs a fourth
     * name there as well.
     */
    public static final int campaignDifficultyCount = 3;

    /**
     * Equals the length of purchasableGoldAmounts and purchasableGoldDiscountVariations and the
     * number of groups in purchasableGoldDiscounts; all four describe the same six positions, so
     * they grow or shrink together.
     */
    public static final int purchasableGoldCount = 6;
    
    public static final float ballRadius = 30.0f;
    public static final float ballSlotDistance = 40.0f;

    public static final float mineGrinderStopBrickArea = 27.0f;
    public static final float mineGrinderStopBrickAreaDelta = 27.0f;
    public static final float mineGrinderStopLevelMovement = 405.0f;
    /**
     * The two bounds span 180 (495 to 675), with Min below Max; mineBrickStartPosition 720 lies 45
     * beyond the upper bound.
     */
    public static final float mineTrainStartPositionMin = 495.0f;
    public static final float mineTrainStartPositionMax = 675.0f;
    public static final float mineBrickStartPosition = 720.0f;

    /**
     * Base and step share the same negative sign, so summing the base with any number of steps
     * only grows its magnitude: -9.0 plus ten steps of -0.015 is -9.15.
     */
    public static final float mineLevelMovementSpeedBase = -9.0f;
    public static final float mineLevelMovementSpeedIncrease = -0.015f;
    public static final float mineLevelMovementSpeedIncreaseTime = 3.0f;
    public static final float mineFinishDepthBase = 100.0f;
    public static final float mineDepthMeasurementUnit = 5.0f;
    public static final float mineDepthMultiplier = 0.033333335f;

    public static final int mineBackgroundLavaCount = 10;
    public static final int mineBackgroundLavaVariations = 20;

    public static final float mineWagonSpeed = 320.0f;
    public static final float mineWagonDistance = 150.0f;
    public static final float mineWagonRadius = 67.0f;

    public static final int mineTrainStripeDistance = 24;

    public static final float mineWagonDestructionDelay = 0.2f;

    public static final int mineReviveCost = 2500;

    public static final int campaignReviveCost = 1000;
    /**
     * Ten strings in TabletType order, from ttIncreasedCannonFireRate (0) to ttDecreasedWagonSpeed
     * (9), so a tablet's value indexes its text directly. ttCount (10) equals the length and has
     * no entry; indexing with it throws ArrayIndexOutOfBoundsException. A new tablet type needs
     * its string at the same position.
     */
    public static final String tabletDescriptions[] = {
            "Increased fire rate of the Paddle Cannon by 10%.",
            "Positive Power-Up effects last 10% longer.",
            "Negative Power-Up drop rates decreased by 10%.",
            "All upgrades cost 10% less.",
            "Gold drop rate increased by 10%.",
            "Key drop rate increased by 10%.",
            "Ball effects occur 10% more often.",
            "The grinder stops for 10% longer time in the mine.",
            "Mine wagons drop 10% more gold and crystal.",
            "Mine trains are 10% slower."       };
    /**
     * Indices 0 and 1 match gmCampaign and gmMine. Index 2, "Global", is where gmCount's value
     * lands, and giftGameModes assigns gmCount to six gift types, so looking up their mode name
     * yields "Global".
     */
    public static final String gameModeNames[] = {"Campaign", "Mine", "Global"};
    /**
     * Three names indexed by difficulty, matching campaignDifficultyCount.
     */
    public static String campaignDifficultyNames[] = {"Normal", "Medium", "Hard"};

    /**
     * Four offsets, each along one axis: three lie 175 from the origin (negative x, negative y,
     * positive x) and the fourth lies 220 along positive y.
     */
    public static FloatPoint campaignChamberCheckpointOffsets[] = {
            new FloatPoint(-175.0f, 0.0f),
            new FloatPoint(0.0f, -175.0f),
            new FloatPoint(175.0f, 0.0f),
            new FloatPoint(0.0f, 220.0f)        };
    /**
     * Seven pairs read by position. The first value rises from 50 to 800; the second is 0 in the
     * first five rows and 1 and 3 in the last two.
     */
    public static final int launchRewardAmounts[][] = {{50, 0}, {100, 0}, {200, 0}, {300, 0}, {400, 0}, {600, 1}, {800, 3}};

    public static final int purchasableGoldAmounts[] = {10000, 25000, 40000, 100000, 250000, 500000};
    /**
     * Each entry is the last row index of the matching group in purchasableGoldDiscounts: groups 0
     * and 1 have one row (0), group 2 has two rows (1), and groups 3 to 5 have three rows (2).
     */
    public static final int purchasableGoldDiscountVariations[] = {0, 0, 1, 2, 2, 2};
    /**
     * One group of integer triples per gold amount. The first row of every group has -1 in its
     * middle field; the rows after it carry 0 through 6, each exactly once across the table (0 in
     * group 2, 1 and 2 in group 3, 3 and 4 in group 4, 5 and 6 in group 5). Within a group the
     * first field rises row by row, e.g. 30, 40, 50 in group 3.
     */
    public static final int purchasableGoldDiscounts[][][] = {
            {{0, -1, 0}},
            {{20, -1, 0}},
            {{25, -1, 28}, {50, 0, 3}},
            {{30, -1, 19}, {40, 1, 2}, {50, 2, 1}},
            {{36, -1, 13}, {44, 3, 2}, {52, 4, 1}},
            {{40, -1, 10}, {46, 5, 2}, {52, 6, 1}}  };
    /**
     * Two flags indexed by GameMode value: false for gmCampaign (0), true for gmMine (1). gmCount
     * (2) has no entry here, so it is not a valid index.
     */
    public static final boolean gameModeBestTimeUseMax[] = {false, true};

    public static final float paddleProjectileSpeed = 1200.0f;
    public static final float paddleProjectileLaunchSpeed = 0.65f;
    public static final float paddleProjectileDestructionDelay = 0.2f;          // seconds.

    public static final float ballVelocity = 810.0f;
    public static final float ballVelocityIncreaseSpeed = 0.25f;
    public static final float ballVelocityIncreaseCampaignDifficulty = 0.35f;
    /**
     * Each correction is exactly a fifth of its limit: 0.5235988 / 0.10471976 = 5 and 0.08726647 /
     * 0.017453292 = 5. In both pairs the horizontal value is six times the vertical one.
     */
    public static final float ballVelocityHorizontalAngleLimit = 0.5235988f;
    public static final float ballVelocityVerticalAngleLimit = 0.08726647f;
    public static final float ballVelocityHorizontalAngleCorrection = 0.10471976f;
    public static final float ballVelocityVerticalAngleCorrection = 0.017453292f;
    public static final float ballVelocityMultiplierIncrease = 1.25f;
    public static final float ballDestructionEffectPowerCollisionDecrementInitial = 0.5f;
    public static final float ballDestructionEffectPowerCollisionDecrementMultiplier = 0.9f;
    public static final float ballDestructionEffectPowerResetTime = 1.2f;
    public static final float ballDestructionEffectPowerIncrementSpeed = 1.0f;
    public static final float ballSplitYPosition = 1305.0f;
    public static final int ballEchoCount = 2;
    public static final int ballEchoPositionCount = 4;
    /**
     * The base offset is 1.25 times the per-echo offset: 0.023703704 × 1.25 = 0.02962963.
     */
    public static final float ballEchoTimeOffset = 0.023703704f;
    public static final float ballEchoBaseTimeOffset = 0.02962963f;
    public static final float ballBrickDestructionStreakCooldown = 0.8f;
    public static final int ballBrickDestructionStreakMinCount = 4;

    /**
     * The destruction range runs from 40 to 104, both below the force radius of 200.
     */
    public static final float ballExplosionForceRadius = 200.0f;
    public static final float ballExplosionForceMaxValue = 18000.0f;
    public static final float ballExplosionDestructionRangeMin = 40.0f;
    public static final float ballExplosionDestructionRangeMax = 104.0f;
    public static final float ballExplosionDestructionEffectTime = 0.15f;

    public static final float powerUpVelocity = 675.0f;
    public static final float powerUpForceEffectVelocityMaxCoefficient = 0.30f;
    public static final float powerUpForceEffectAccelerationMaxCoefficient = 4.0f;

    /**
     * Each bomb value exceeds its ball-explosion counterpart: force radius 300 against 200,
     * maximum force 24000 against 18000, destruction range 136 against the ball's 104 maximum, and
     * effect time 0.2 against 0.15.
     */
    public static final float bombExplosionForceRadius = 300.0f;
    public static final float bombExplosionForceMaxValue = 24000.0f;
    public static final float bombExplosionDestructionRange = 136.0f;
    public static final float bombExplosionDelayTime = 0.8f;
    public static final float bombExplosionDestructionEffectTime = 0.2f;

    /**
     * Tesla coil and ball lightning share a beam time of 0.5 and a delay of 0.075. The tesla
     * coil's single range of 960 is three times the ball's maximum of 320.
     */
    public static final float teslaCoilTotalRange = 960.0f;
    public static final float teslaCoilBeamTime = 0.5f;
    public static final float teslaCoilDelayTime = 0.075f;
    public static final float teslaCoilChargeTime = 1.0f;
    public static final float teslaCoilEffectTime = 1.0f;
    public static final float ballLightningTotalRangeMin = 140.0f;
    public static final float ballLightningTotalRangeMax = 320.0f;
    public static final float ballLightningBeamTime = 0.5f;
    public static final float ballLightningDelayTime = 0.075f;
    public static final float ballLightningEffectTime = 0.5f;
    public static final int lightningBeamCount = 3;
    public static final int parallelLightningBeamCount = 3;

    public static final float ballOverloadProjectileForce = 12000.0f;
    public static final float ballOverloadProjectileDelay = 0.125f;         // seconds.
    public static final int ballOverloadProjectileCount = 4;

    /**
     * ballFreezeInitialSplit 3 falls inside the brick-count range of 2 to 8.
     */
    public static final float ballFreezeSpreadTime = 0.1f;                      // seconds.
    public static final float ballFreezeFreezingTime = 5.0f;                    // seconds.
    public static final int ballFreezeInitialSplit = 3;
    public static final float ballFreezeExtraSplitChance = 0.125f;
    public static final int ballFreezeBrickCountMin = 2;
    public static final int ballFreezeBrickCountMax = 8;

    public static final float paddleCollectableForceEffectMaxValue = 300000.0f;
    public static final float paddleCollectableForceEffectExtraRadius = 450.0f;
    public static final float paddleBallForceEffectRadius = 200.0f;
    public static final float paddleBallForceEffectMaxValue = 1500000.0f;

    /**
     * Each category is a distinct single bit, 1 through 64, so any set of categories can be OR-ed
     * into one byte mask and tested with AND without overlap.
     */
    public static final byte wallCategoryBit = 1;
    public static final byte brickCategoryBit = 1 << 1;
    public static final byte paddleCategoryBit = 1 << 2;
    public static final byte ballCategoryBit = 1 << 3;
    public static final byte effectCategoryBit = 1 << 4;
    public static final byte collectableCategoryBit = 1 << 5;
    /**
     * 1 << 6 is 64, the highest single bit that fits a positive Java byte. A constant 1 << 7 is
     * 128, outside byte's range of -128 to 127, so it would not compile as a byte without a cast,
     * and with the cast it becomes -128.
     */
    public static final byte powerUpCategoryBit = 1 << 6;

    /**
     * The ball explosion impulse, 7500, is three times the brick one, 2500.
     */
    public static final float collectableBrickExplosionImpulse = 2500.0f;
    public static final float collectableBallExplosionImpulse = 7500.0f;

    /**
     * Multiplied by pickableObjectEventBucketOffset (100), this bucket gives 100, the id of
     * collectableGold1. powerUpEventBucket 2 gives 200 the same way, the id of
     * powerUpBallExtraGold.
     */
    public static final int collectableEventBucket = 1;

    public static final float brickDestructionForceRadius = 180.0f;
    public static final float brickDestructionForceMaxValue = 7200.0f;

    // G L O B A L ------------------------------------------------------------------------

    static final String[] missionTypeNames = {
            "AdHoc",
            "Daily",
            "Weekly"                            };

    /**
     * Twenty-one names in MissionObjectiveType order, from motFinishLevels (0) to
     * motDestroyBricksWithEnergy (20). Each string is its constant's name without the mot prefix,
     * and motCount (21) equals the length, so it has no name.
     */
    public static final String[] missionObjectiveTypeNames = {
        "FinishLevels",
        "FinishSpecialLevels",
        "FinishLevelWithoutPowerUps",           // no power ups allowed
        "FinishLevelWithNegativePowerUps",      // power-up must be active
        "FinishLevelWithSpeedBall",             // ball has to be speed
        "FinishLevelWithSmallPaddle",           // paddle has to be small
        "FinishLevelWithInversePaddle",         // paddle has to be inverse
        "ReachMineDepth",
        "AccumulateMineDepth",
        "AccumulateGold",
        "AccumulateKeys",
        "SaveBalls",
        "DestroyMineWagons",
        "StreakLength",
        "StopMineGrinder",
        "FinishLevelWithSingleBall",
        "FinishLevelWithFasterGrinder",
        "DestroyBricksWithFire",
        "DestroyBricksWithIce",
        "DestroyBricksWithLightning",
        "DestroyBricksWithEnergy"               };

    /**
     * Four names in MissionRewardType order, each the constant's name without the mrt prefix;
     * mrtCount (4) equals the length. missionTypeNames above follows the same rule for
     * MissionType, with three entries and mtCount 3.
     */
    static final String[] missionRewardTypeNames = {
            "GoldAmount",
            "GoldMultiplierLevelBased",
            "GoldMultiplierTimeBased",
            "Keys"                              };

    /**
     * Nine names in GiftType order, each the constant's name without the gt prefix; gtCount (9)
     * equals the length and matches the three gift tables further down.
     */
    public static final String[] giftTypeNames = {
            "GoldAmount",
            "UpgradeLevel",
            "PositivePowerUpTimeLevelBased",
            "PositivePowerUpTimeTimeBased",
            "BallTypeChanceLevelBased",
            "BallTypeChanceTimeBased",
            "LevelMineSpeedLevelBased",
            "LevelMineGrinderStopAcquisitionLevelBased",
            "LevelMineWagonRelicsLevelBased"    };

    /**
     * Six names in CurrencySource order, from csLaunchBonus (0) to csPurchase (5); csCount (6)
     * equals the length.
     */
    static final String[] currencySourceNames = {
            "LaunchBonus",
            "MineGold",
            "CampaignLevel",
            "MineLevel",
            "Mission",
            "Purchase"                          };

    /**
     * Three names in CurrencyTarget order; ctCount (3) equals the length.
     */
    static final String[] currencyTargetNames = {
            "Upgrade",
            "CampaignLevel",
            "LevelRevive"                       };

    /**
     * One float per LevelState value from lsAddingBall (0) to lsFailed (10). lsCount (11) equals
     * the length, so it is not a valid index. Five states carry 0.0 (lsInProgress,
     * lsInProgressSub, lsFinishingBalls, lsFinished, lsFailed), and lsFailing has the largest
     * value, 1.5.
     */
    static final float[] levelStateIterations = {
            0.75f,                              // lsAddingBall
            0.75f,                              // lsTakingBall
            0.0f,                               // lsInProgress
            0.0f,                               // lsInProgressSub
            0.625f,                             // lsFinishingBricks
            0.0f,                               // lsFinishingBalls
            0.75f,                              // lsFinishingAddingBall
            1.5f,                               // lsFailing
            0.0f,                               // lsFinished
            1.0f,                               // lsFailedWaiting
            0.0f                                // lsFailed
    };

    /**
     * Like levelStateIterations, 11 flags indexed by LevelState value. True marks lsAddingBall,
     * lsTakingBall, lsFinished, lsFailedWaiting and lsFailed; the six states from lsInProgress
     * through lsFailing are false. A LevelState inserted before lsCount needs an entry at the same
     * position in both tables.
     */
    static final boolean[] pausedLevelStates = {
            true,                               // lsAddingBall
            true,                               // lsTakingBall
            false,                              // lsInProgress
            false,                              // lsInProgressSub
            false,                              // lsFinishingBricks
            false,                              // lsFinishingBalls
            false,                              // lsFinishingAddingBall
            false,                              // lsFailing
            true,                               // lsFinished
            true,                               // lsFailedWaiting
            true                                // lsFailed
    };

    // G L O B A L   A L T E R N A T E S -------------------------------------------------

    static final int profileDataGlobalTime = 0;
    /**
     * Together with profileDataGlobalTime (0) above, the indices run 0 to 8 without gaps: nine
     * slots in declaration order.
     */
    static final int profileDataUpgrades = 1;
    static final int profileDataMissions = 2;
    static final int profileDataLevelStatistics = 3;
    static final int profileDataLevelGroupProgresses = 4;
    static final int profileDataCurrentLevel = 5;
    static final int profileDataGlobalStatistics = 6;
    static final int profileDataLocalStatistics = 7;
    static final int profileDataGifts = 8;

    /**
     * 4.0 × 60.0 × 60.0 is a compile-time constant expression that evaluates to 14400.0.
     */
    public static final double dayResetOffset = 4.0 * 60.0 * 60.0;

    public static final int powerUpEventBucket                       =  2;

    /**
     * Fifteen consecutive ids, 200 to 214, named in alphabetical order. Subtracting 200 gives the
     * matching mainFrameLevelObjectsPowerUps frame, e.g. powerUpPaddleCannon 209 maps to frame 9.
     */
    public static final int powerUpBallExtraGold        = 200;
    public static final int powerUpBallFiery            = 201;
    public static final int powerUpBallIcy              = 202;
    public static final int powerUpBallLightning        = 203;
    public static final int powerUpBallMassive          = 204;
    public static final int powerUpBallOverload         = 205;
    public static final int powerUpBallSpeed            = 206;
    public static final int powerUpBallSplit            = 207;
    public static final int powerUpLevelMineSpeed       = 208;
    public static final int powerUpPaddleCannon         = 209;
    public static final int powerUpPaddleExpand         = 210;
    public static final int powerUpPaddleLock           = 211;
    public static final int powerUpPaddleMagnetic       = 212;
    public static final int powerUpPaddleShrink         = 213;
    public static final int powerUpPaddleSlow           = 214;
    /**
     * Counts the ids above: 214 - 200 + 1 = 15. A new power-up id needs this count and a frame
     * index raised with it.
     */
    public static final int powerUpTypeCount            = 15;

    public static final int fontBase            = 0;
    public static final int fontBonus           = 1;

    /**
     * Seven group indices, 0 to 6, in alphabetical order of their names.
     */
    public static final int mainFrameGroupEffects                               = 0;
    public static final int mainFrameGroupLevelObjectsBallSamples               = 1;
    public static final int mainFrameGroupLevelObjectsKey                       = 2;
    public static final int mainFrameGroupLevelObjectsPowerUps                  = 3;
    public static final int mainFrameGroupLevelObjectsTablet                    = 4;
    public static final int mainFrameGroupMenuElements                          = 5;
    public static final int mainFrameGroupUIElements                            = 6;

    public static final int mainFrameEffectsEnergyBall01                        = 0;

    /**
     * Indices 1 and 2 are not named here, so these UI element values are not a dense sequence and
     * can't be looped over from 0.
     */
    public static final int mainFrameUIElementsCounterPanel                     = 0;
    public static final int mainFrameUIElementsMissionCriteriaPanel             = 3;
    public static final int mainFrameUIElementsMoneyPanel                       = 4;
    public static final int mainFrameUIElementsGrinderStopPanel                 = 5;
    public static final int mainFrameUIElementsGrinderStopProgressInactive      = 6;
    public static final int mainFrameUIElementsGrinderStopProgressActive        = 7;
    public static final int mainFrameUIElementsGrinderStopIconInactive          = 8;
    public static final int mainFrameUIElementsGrinderStopIconActive            = 9;
    public static final int mainFrameUIElementsBallSlot                         = 10;
    public static final int mainFrameUIElementsButtonPause                      = 11;
    public static final int mainFrameUIElementsImageStreak                      = 12;

    /**
     * Frames run in alphabetical order of ball type, which differs from BallType's order, so a
     * BallType value can't be used as this index. btPlain is value 1 but frame 6, and btFiery is
     * value 2 but frame 1; only btAncient coincides, at 0. No base frame is named for a massive
     * ball.
     */
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeAncient     =  0;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeFiery       =  1;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeIcy          =  2;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeLightning   =  3;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeOverload    =  4;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypePersistent   =  5;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypePlain        =  6;
    public static final int mainFrameGroupBundleLevelObjectsBallBaseTypeSplit        =  7;
    /**
     * These five frames follow BallDestructionEffectType's order, so the frame is 8 plus the
     * effect's value: deMassive (3) gives 11. deNone (5) would give 13, which is the paddle frame,
     * not an effect.
     */
    public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectFiery       =  8;
    public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectIcy        =  9;
    public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectLightning   = 10;
    public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectMassive    = 11;
    public static final int mainFrameGroupBundleLevelObjectsBallDestructionEffectOverload   = 12;
    public static final int mainFrameGroupBundleLevelObjectsPaddle                           = 13;

    /**
     * The same fifteen entries in the same order as the power-up ids 200 to 214, shifted down by
     * 200.
     */
    public static final int mainFrameLevelObjectsPowerUpsBallExtraGold          =  0;
    public static final int mainFrameLevelObjectsPowerUpsBallFiery              =  1;
    public static final int mainFrameLevelObjectsPowerUpsBallIcy                =  2;
    public static final int mainFrameLevelObjectsPowerUpsBallLightning          =  3;
    public static final int mainFrameLevelObjectsPowerUpsBallMassive            =  4;
    public static final int mainFrameLevelObjectsPowerUpsBallOverload           =  5;
    public static final int mainFrameLevelObjectsPowerUpsBallSpeed              =  6;
    public static final int mainFrameLevelObjectsPowerUpsBallSplit              =  7;
    public static final int mainFrameLevelObjectsPowerUpsLevelMineSpeed         =  8;
    public static final int mainFrameLevelObjectsPowerUpsPaddleCannon           =  9;
    public static final int mainFrameLevelObjectsPowerUpsPaddleExpand           = 10;
    public static final int mainFrameLevelObjectsPowerUpsPaddleLock             = 11;
    public static final int mainFrameLevelObjectsPowerUpsPaddleMagnetic         = 12;
    public static final int mainFrameLevelObjectsPowerUpsPaddleShrink           = 13;
    public static final int mainFrameLevelObjectsPowerUpsPaddleSlow             = 14;

    /**
     * Bundles 0 to 5 list ExtraGold, Fiery, Icy, Lightning, Massive and Overload, the same order
     * as power-up ids 200 to 205. The later bundles continue the numbering up to the paddle at 10.
     */
    public static final int mainEmitterBundleBallEffectExtraGold                = 0;
    public static final int mainEmitterBundleBallEffectFiery                    = 1;
    public static final int mainEmitterBundleBallEffectIcy                      = 2;
    public static final int mainEmitterBundleBallEffectLightning                = 3;
    public static final int mainEmitterBundleBallEffectMassive                  = 4;
    public static final int mainEmitterBundleBallEffectOverload                 = 5;
    public static final int mainEmitterBundleBallSample                         = 6;
    public static final int mainEmitterBundleCollectableKey                     = 7;
    public static final int mainEmitterBundleCollectablePowerUp                 = 8;
    public static final int mainEmitterBundleCollectableTablet                  = 9;
    public static final int mainEmitterBundlePaddle                             = 10;

    /**
     * The numbering does not restart after the three ball-effect emitters (0 to 2); the remaining
     * emitters continue from 3 to 11, making one sequence of twelve.
     */
    public static final int mainEmitterBallEffectCollision                      = 0;
    public static final int mainEmitterBallEffectRegainArrive                   = 1;
    public static final int mainEmitterBallEffectRegainTrail                    = 2;

    public static final int mainEmitterCollectableKeyAcquire                    = 3;
    public static final int mainEmitterCollectableTabletAcquire                 = 4;
    public static final int mainEmitterGeneralAccomplishmentIndependent         = 5;
    public static final int mainEmitterGoldMultiplierAcquire1                   = 6;
    public static final int mainEmitterGoldMultiplierAcquire2                   = 7;
    public static final int mainEmitterMissionsRewardActivation                 = 8;
    public static final int mainEmitterUIActivityIndicator                      = 9;
    public static final int mainEmitterUILevelGroupFinished                     = 10;
    public static final int mainEmitterUIMissionCriteriaMet                     = 11;

    public static final int menuFrameGroupBackgrounds                           = 0;
    public static final int menuFrameGroupCampaignTunnelTB                      = 1;
    public static final int menuFrameGroupMenuCampaignPageThumbnails            = 2;
    public static final int menuFrameGroupMenuElements                          = 3;
    public static final int menuFrameGroupMenuLaunchBonusVeins                  = 4;

    /**
     * Values 0 to 14 and 16 to 21 appear below, but 15 and 22 have no name, so the icon indices
     * have gaps.
     */
    public static final int menuFrameMenuElementsButtonIconAchievements         =  0;
    public static final int menuFrameMenuElementsButtonIconAd                   =  1;
    public static final int menuFrameMenuElementsButtonIconAdd                  =  2;
    public static final int menuFrameMenuElementsButtonIconBack                 =  3;
    public static final int menuFrameMenuElementsButtonIconCampaign             =  4;
    public static final int menuFrameMenuElementsButtonIconCancel               =  5;
    public static final int menuFrameMenuElementsButtonIconCollection           =  6;
    public static final int menuFrameMenuElementsButtonIconContinue             =  7;
    public static final int menuFrameMenuElementsButtonIconFacebook             =  8;
    public static final int menuFrameMenuElementsButtonIconGift                 =  9;
    public static final int menuFrameMenuElementsButtonIconLeaderboards         = 10;
    public static final int menuFrameMenuElementsButtonIconLocked               = 11;
    public static final int menuFrameMenuElementsButtonIconMine                 = 12;
    public static final int menuFrameMenuElementsButtonIconMissions             = 13;
    public static final int menuFrameMenuElementsButtonIconMusic                = 14;
    /**
     * Skips 15 and follows directly after the music icon at 14.
     */
    public static final int menuFrameMenuElementsButtonIconOk                   = 16;
    public static final int menuFrameMenuElementsButtonIconPaddleSpeed          = 17;
    public static final int menuFrameMenuElementsButtonIconRandom               = 18;
    public static final int menuFrameMenuElementsButtonIconRestart              = 19;
    public static final int menuFrameMenuElementsButtonIconSettings             = 20;
    public static final int menuFrameMenuElementsButtonIconSound                = 21;
    public static final int menuFrameMenuElementsButtonIconUpgrades             = 23;
    public static final int menuFrameMenuElementsButtonIconWeb                  = 24;
    public static final int menuFrameMenuElementsButtonLargeNormalInactive      = 25;
    public static final int menuFrameMenuElementsButtonLargeNormalActive        = 26;
    public static final int menuFrameMenuElementsButtonLargeNormalSelected      = 27;
    public static final int menuFrameMenuElementsButtonLargeNormalComingSoon    = 28;
    public static final int menuFrameMenuElementsButtonLargeWideInactive        = 29;
    public static final int menuFrameMenuElementsButtonLargeWideActive          = 30;
    public static final int menuFrameMenuElementsButtonLargeWideSelected        = 31;
    public static final int menuFrameMenuElementsButtonMediumNormalInactive     = 32;
    public static final int menuFrameMenuElementsButtonMediumNormalActive       = 33;
    public static final int menuFrameMenuElementsButtonMediumNormalSelected     = 34;
    public static final int menuFrameMenuElementsButtonMediumWideActive         = 35;
    public static final int menuFrameMenuElementsButtonSmallNormalInactive      = 36;
    public static final int menuFrameMenuElementsButtonSmallNormalActive        = 37;
    public static final int menuFrameMenuElementsButtonSmallNormalSelected      = 38;
    public static final int menuFrameMenuElementsButtonSmallWideInactive        = 39;
    public static final int menuFrameMenuElementsButtonSmallWideActive          = 40;
    public static final int menuFrameMenuElementsButtonSmallWideSelected        = 41;
    public static final int menuFrameMenuElementsImageAlert                     = 42;
    public static final int menuFrameMenuElementsImageBallIndicator             = 43;
    public static final int menuFrameMenuElementsImageConnection                = 44;
    /**
     * From here on each value is written as a number minus one, so the stored index is one less
     * than the number shown: 53 - 1 is 52. The shown numbers jump, e.g. 58 to 67 and 91 to 93, so
     * neighbouring constants are not one apart.
     */
    public static final int menuFrameMenuElementsImageCounterPanel1             = 53 - 1;
    public static final int menuFrameMenuElementsImageCounterPanel2             = 54 - 1;
    public static final int menuFrameMenuElementsImageCounterPanel3             = 55 - 1;
    public static final int menuFrameMenuElementsImageCounterPanel4             = 56 - 1;
    public static final int menuFrameMenuElementsImageCounterPanel5             = 57 - 1;
    public static final int menuFrameMenuElementsImageGiftReward                = 58 - 1;
    public static final int menuFrameMenuElementsImageLevelGroupProgress        = 67 - 1;
    public static final int menuFrameMenuElementsImageListArrowDown             = 71 - 1;
    public static final int menuFrameMenuElementsImageListArrowUp               = 72 - 1;
    public static final int menuFrameMenuElementsImageMineRail                  = 73 - 1;
    public static final int menuFrameMenuElementsImageMineWagon                 = 74 - 1;
    public static final int menuFrameMenuElementsImageMissionRewardCurrency     = 79 - 1;
    public static final int menuFrameMenuElementsImageMissionRewardLevel        = 80 - 1;
    public static final int menuFrameMenuElementsImageShop                      = 82 - 1;
    public static final int menuFrameMenuElementsImageTutorialArrow             = 83 - 1;
    public static final int menuFrameMenuElementsImageTutorialGrinderStop       = 84 - 1;
    public static final int menuFrameMenuElementsImageTutorialPointer           = 85 - 1;
    public static final int menuFrameMenuElementsImageUnknown                   = 86 - 1;
    public static final int menuFrameMenuElementsImageUpgradeStarInactive       = 87 - 1;
    public static final int menuFrameMenuElementsProgressBarBase                = 89 - 1;
    public static final int menuFrameMenuElementsProgressBarProgress            = 90 - 1;
    public static final int menuFrameMenuElementsProgressBarSlider              = 91 - 1;
    public static final int menuFrameMenuElementsRandomSpecialLevel             = 93 - 1;
    public static final int menuFrameMenuElementsSelectionIndicator             = 95 - 1;
    public static final int menuFrameMenuElementsUpgradeSeparatorHead           = 98 - 1;
    public static final int menuFrameMenuElementsUpgradeSeparatorTail           = 99 - 1;
    public static final int menuFrameMenuElementsPaddleShapeIcon                = 100 - 1;
    public static final int menuFrameMenuElementsPaddleTypeIcon                 = 102 - 1;
    /**
     * Declared before the general upgrade icon but larger: 112 - 1 = 111 against 104 - 1 = 103.
     */
    public static final int menuFrameMenuElementsUpgradeIconBallType            = 112 - 1;
    public static final int menuFrameMenuElementsUpgradeIconGeneral             = 104 - 1;

    /**
     * Both this bundle index and menuEmitterCampaignActiveCheckpoint are 0. Bundle and emitter
     * indices are separate sequences, and the emitters continue from 0 to 11 without gaps.
     */
    public static final int menuEmitterBundleLaunchBonusVeins                    = 0;
    public static final int menuEmitterCampaignActiveCheckpoint                  = 0;
    public static final int menuEmitterCampaignChamberUnlock1                    = 1;
    public static final int menuEmitterCampaignChamberUnlock2                    = 2;
    public static final int menuEmitterGeneralAccomplishment                     = 3;
    public static final int menuEmitterGeneralAccomplishmentIndependent          = 4;
    public static final int menuEmitterGeneralActivityIndicator                  = 5;
    public static final int menuEmitterMainGiftReady1                            = 6;
    public static final int menuEmitterMainGiftReady2                            = 7;
    public static final int menuEmitterMainGiftRemove                            = 8;
    public static final int menuEmitterMainMineWagon                             = 9;
    public static final int menuEmitterMissionsRewardActivation                  = 10;
    public static final int menuEmitterUpgradesUpgrade                           = 11;

    public static final int shopFrameGroupShopElements                          = 0;

    public static final int shopFrameShopElementsButtonIconBuyGold              = 0;
    /**
     * Shop frames 1 to 5 have no name here; only 0 and 6 do.
     */
    public static final int shopFrameShopElementsImageDiscountOneTime           = 6;

    public static final int tabletFrameGroupTablets                             = 0;

    public static final int sceneFrameGroupEffects                              = 0;
    public static final int sceneEmitterBundleEffects                           = 0;

    /**
     * The lava ball frames start at 2 and span sceneFrameEffectsLavaBall01Count (3) frames, 2 to
     * 4, which is why the lightning frames begin at 2 + 3 = 5.
     */
    public static final int sceneFrameEffectsBeam01                             = 0;
    public static final int sceneFrameEffectsFireBall01                         = 1;
    public static final int sceneFrameEffectsLavaBall01                         = 2;
    public static final int sceneFrameEffectsLavaBall01Count                    = 3;
    public static final int sceneFrameEffectsLightning01Beam                    = 5;
    public static final int sceneFrameEffectsLightning01Glow                    = 6;
    public static final int sceneFrameEffectsLightning01Sparkle                 = 7;

    /**
     * The three texture rectangles are consecutive, 34 to 36, with the offset at 32 and the
     * rotation at 33 just below them.
     */
    public static final int UNIFORM_TEXTURERECT0 = 34;
    public static final int UNIFORM_TEXTURERECT1 = 35;
    public static final int UNIFORM_TEXTURERECT2 = 36;
    public static final int UNIFORM_TEXTUREOFFSET0 = 32;
    public static final int UNIFORM_TEXTUREROTATION0 = 33;

    /**
     * Four consecutive program indices, 16 to 19.
     */
    public static final int PROGRAM_TEXTURE_BACKGROUND = 16;
    public static final int PROGRAM_TEXTURE_BACKGROUND_LAVA = 17;
    public static final int PROGRAM_TEXTURE_GRAYSCALE = 18;
    public static final int PROGRAM_TEXTURE_LIGHTING = 19;

    /**
     * Byte-valued states in declaration order, each value equal to the constant's ordinal, which
     * getItem relies on because it indexes values() directly. lsCount (11) is the number of real
     * states and the length of levelStateIterations and pausedLevelStates, so it is the one value
     * those tables can't be indexed with.
     */
    public static enum LevelState {
        lsAddingBall                ((byte) 0),
        lsTakingBall                ((byte) 1),
        lsInProgress                ((byte) 2),
        lsInProgressSub             ((byte) 3),
        lsFinishingBricks           ((byte) 4),
        lsFinishingBalls            ((byte) 5),
        lsFinishingAddingBall       ((byte) 6),
        lsFailing                   ((byte) 7),
        lsFinished                  ((byte) 8),
        lsFailedWaiting             ((byte) 9),
        lsFailed                    ((byte) 10),
        lsCount                     ((byte) 11);                                         
        
        private LevelState(byte newValue) {
            this.value = newValue;          
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        /**
         * Reads one byte at the caller's IntRef index and maps it through getItem. The first
         * argument is the first constant's value; being a byte, it selects the getBytes overload
         * whose result is a byte.
         */
        public static LevelState getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(LevelState.getItem(0).getValue(), index));
        }

        /**
         * Same mapping, but also forwards the caller's limit and a size argument to getBytes.
         */
        public static LevelState getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(LevelState.getItem(0).getValue(), index, F.sizeof(LevelState.getItem(0).getValue()), limit));
        }  

        /**
         * Indexes values() by v, so the byte read must equal an ordinal. A value above 11 throws
         * ArrayIndexOutOfBoundsException, and so does a stored byte above 127, because it arrives
         * negative after sign extension. values() returns a fresh copy of the constants array on
         * every call.
         */
        public static LevelState getItem(int v) {        
            return (LevelState.values()[v]);                
        }    
    };

    /**
     * Five states plus bssCount (5), each stored as a byte equal to its ordinal. getItem accepts 0
     * to 5, so bssCount maps back without error even though it is not a state.
     */
    public static enum BallSelectionState {
        bssClosed                ((byte) 0),
        bssMovingToCenter        ((byte) 1),
        bssOpening               ((byte) 2),
        bssOpen                  ((byte) 3),
        bssClosing               ((byte) 4),
        bssCount                 ((byte) 5);

        private BallSelectionState(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static BallSelectionState getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(BallSelectionState.getItem(0).getValue(), index));
        }

        public static BallSelectionState getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(BallSelectionState.getItem(0).getValue(), index, F.sizeof(BallSelectionState.getItem(0).getValue()), limit));
        }

        public static BallSelectionState getItem(int v) {
            return (BallSelectionState.values()[v]);
        }
    };

    /**
     * Unlike most enums here, there is no count constant. The valid byte range for getItem is
     * exactly 0 to 3, and values().length, 4, is the count.
     */
    public static enum BallState
    {
        bsSpawning               ((byte) 0),
        bsInPlay                 ((byte) 1),
        bsRegaining              ((byte) 2),
        bsDestroyed              ((byte) 3);

        private BallState(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static BallState getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(BallState.getItem(0).getValue(), index));
        }

        public static BallState getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(BallState.getItem(0).getValue(), index, F.sizeof(BallState.getItem(0).getValue()), limit));
        }

        public static BallState getItem(int v) {
            return (BallState.values()[v]);
        }
    };

    /**
     * Five damage kinds with no count constant; getItem accepts 0 to 4 and throws for any other
     * byte.
     */
    public static enum DamageType {
        dtCollision                 ((byte) 0),
        dtFire                      ((byte) 1),
        dtLightning                 ((byte) 2),
        dtOverloadEnergy            ((byte) 3),
        dtCrystalEnergy             ((byte) 4);

        private DamageType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static DamageType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(DamageType.getItem(0).getValue(), index));
        }

        public static DamageType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(DamageType.getItem(0).getValue(), index, F.sizeof(DamageType.getItem(0).getValue()), limit));
        }

        public static DamageType getItem(int v) {
            return (DamageType.values()[v]);
        }
    };

    /**
     * Declaration order fixes the stored bytes, 0 to 4, so inserting a source in the middle
     * renumbers every one after it in any data written earlier.
     */
    public static enum DamageSource {
        dsLevel                     ((byte) 0),
        dsPaddle                    ((byte) 1),
        dsBallCollision             ((byte) 2),
        dsBallEffect                ((byte) 3),
        dsBrick                     ((byte) 4);

        private DamageSource(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static DamageSource getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(DamageSource.getItem(0).getValue(), index));
        }

        public static DamageSource getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(DamageSource.getItem(0).getValue(), index, F.sizeof(DamageSource.getItem(0).getValue()), limit));
        }

        public static DamageSource getItem(int v) {
            return (DamageSource.values()[v]);
        }
    }

    /**
     * Two values. Any byte other than 0 or 1 read by getFromData makes getItem throw.
     */
    public static enum SaveType {
        stStatic        ((byte) 0),
        stDynamic       ((byte) 1);

        private SaveType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static SaveType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(SaveType.getItem(0).getValue(), index));
        }

        public static SaveType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(SaveType.getItem(0).getValue(), index, F.sizeof(SaveType.getItem(0).getValue()), limit));
        }

        public static SaveType getItem(int v) {
            return (SaveType.values()[v]);
        }
    };

    /**
     * ctCount (3) equals the length of currencyTargetNames, and the other values index that array
     * in declaration order.
     */
    public static enum CurrencyTarget {
        ctUpgrade           ((byte) 0),
        ctCampaignLevel     ((byte) 1),
        ctLevelRevive       ((byte) 2),
        ctCount             ((byte) 3);

        private CurrencyTarget(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static CurrencyTarget getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(CurrencyTarget.getItem(0).getValue(), index));
        }

        public static CurrencyTarget getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(CurrencyTarget.getItem(0).getValue(), index, F.sizeof(CurrencyTarget.getItem(0).getValue()), limit));
        }

        public static CurrencyTarget getItem(int v) {
            return (CurrencyTarget.values()[v]);
        }
    };

    /**
     * csCount (6) equals the length of currencySourceNames. The names use the same order, from
     * csLaunchBonus (0) to csPurchase (5).
     */
    public static enum CurrencySource {
        csLaunchBonus       ((byte) 0),
        csMineGold          ((byte) 1),
        csCampaignLevel     ((byte) 2),
        csMineLevel         ((byte) 3),
        csMission           ((byte) 4),
        csPurchase          ((byte) 5),
        csCount             ((byte) 6);

        private CurrencySource(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static CurrencySource getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(CurrencySource.getItem(0).getValue(), index));
        }

        public static CurrencySource getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(CurrencySource.getItem(0).getValue(), index, F.sizeof(CurrencySource.getItem(0).getValue()), limit));
        }

        public static CurrencySource getItem(int v) {
            return (CurrencySource.values()[v]);
        }
    }

    /**
     * Two actions and faCount (2); getItem accepts 0 to 2.
     */
    public static enum FirstTimeAction {
        faWeb                 ((byte) 0),
        faShareFacebook       ((byte) 1),
        faCount               ((byte) 2);

        private FirstTimeAction(byte newValue) {
            this.value = newValue;
        }

        public final byte value;
    
        public byte getValue() {
            return value;
        }

        public static FirstTimeAction getFromData(NSData data, IntRef index) {
                return getItem(data.getBytes(FirstTimeAction.getItem(0).getValue(), index));
            }

            public static FirstTimeAction getFromData(NSData data, IntRef index, IntRef limit) {
                return getItem(data.getBytes(FirstTimeAction.getItem(0).getValue(), index, F.sizeof(FirstTimeAction.getItem(0).getValue()), limit));
            }
        
        public static FirstTimeAction getItem(int v) {        
            return (FirstTimeAction.values()[v]);                
        }
    };

    /**
     * gtCount (9) equals the length of giftTypeNames, giftGameModes, levelBasedGiftTypes and
     * timeBasedGiftTypes, all indexed by these values. A new gift type needs an entry at its
     * position in each of the four arrays.
     */
    public static enum GiftType {
        gtGoldAmount                            ((byte) 0),
        gtUpgradeLevel                          ((byte) 1),
        gtPositivePowerUpTimeLevelBased         ((byte) 2),
        gtPositivePowerUpTimeTimeBased          ((byte) 3),
        gtBallTypeChanceLevelBased              ((byte) 4),
        gtBallTypeChanceTimeBased               ((byte) 5),
        gtLevelMineSpeedLevelBased              ((byte) 6),
        gtLevelMineGrinderStopAcquisitionLevelBased   ((byte) 7),
        gtLevelMineWagonRelicsLevelBased        ((byte) 8),
        gtCount                                 ((byte) 9);

        private GiftType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static GiftType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(GiftType.getItem(0).getValue(), index));
        }

        public static GiftType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(GiftType.getItem(0).getValue(), index, F.sizeof(GiftType.getItem(0).getValue()), limit));
        }

        public static GiftType getItem(int v) {
            return (GiftType.values()[v]);
        }
    };

    /**
     * mrtCount (4) equals the length of missionRewardTypeNames.
     */
    public static enum MissionRewardType {
        mrtGoldAmount                   ((byte) 0),
        mrtGoldMultiplierLevelBased     ((byte) 1),
        mrtGoldMultiplierTimeBased      ((byte) 2),
        mrtKeys                         ((byte) 3),
        mrtCount                        ((byte) 4);

        private MissionRewardType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static MissionRewardType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(MissionRewardType.getItem(0).getValue(), index));
        }

        public static MissionRewardType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(MissionRewardType.getItem(0).getValue(), index, F.sizeof(MissionRewardType.getItem(0).getValue()), limit));
        }

        public static MissionRewardType getItem(int v) {
            return (MissionRewardType.values()[v]);
        }
    }

    /**
     * Twenty-one objectives plus motCount (21), the length of missionObjectiveTypeNames. Values
     * are written explicitly, so any insertion has to renumber everything after it by hand to keep
     * value equal to ordinal.
     */
    public static enum MissionObjectiveType {
        motFinishLevels                 ((byte) 0),
        motFinishSpecialLevels          ((byte) 1),
        motFinishLevelWithoutPowerUps   ((byte) 2),
        motFinishLevelWithNegativePowerUps  ((byte) 3),
        motFinishLevelWithSpeedBall     ((byte) 4),
        motFinishLevelWithSmallPaddle   ((byte) 5),
        motFinishLevelWithInversePaddle ((byte) 6),
        motReachMineDepth               ((byte) 7),
        motAccumulateMineDepth          ((byte) 8),
        motAccumulateGold               ((byte) 9),
        motAccumulateKeys               ((byte) 10),
        motSaveBalls                    ((byte) 11),
        motDestroyMineWagons            ((byte) 12),
        motStreakLength                 ((byte) 13),
        motStopMineGrinder              ((byte) 14),
        motFinishLevelWithSingleBall    ((byte) 15),
        motFinishLevelWithFasterGrinder ((byte) 16),
        motDestroyBricksWithFire        ((byte) 17),
        motDestroyBricksWithIce         ((byte) 18),
        motDestroyBricksWithLightning   ((byte) 19),
        motDestroyBricksWithEnergy      ((byte) 20),
        motCount                        ((byte) 21);

        private MissionObjectiveType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static MissionObjectiveType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(MissionObjectiveType.getItem(0).getValue(), index));
        }

        /**
         * Stores the byte in a local first; the result is the same as the one-line form used by
         * the other enums.
         */
        public static MissionObjectiveType getFromData(NSData data, IntRef index, IntRef limit) {
            byte v = data.getBytes((MissionObjectiveType.getItem(0).getValue()), index, F.sizeof(MissionObjectiveType.getItem(0).getValue()), limit);
            return getItem(v);
        }

        public static MissionObjectiveType getItem(int v) {
            return (MissionObjectiveType.values()[v]);
        }
    };

    /**
     * mtCount (3) equals the length of missionTypeNames.
     */
    public static enum MissionType {
        mtAdHoc             ((byte) 0),
        mtDaily             ((byte) 1),
        mtWeekly            ((byte) 2),
        mtCount             ((byte) 3);

        private MissionType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static MissionType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(MissionType.getItem(0).getValue(), index));
        }

        public static MissionType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(MissionType.getItem(0).getValue(), index, F.sizeof(MissionType.getItem(0).getValue()), limit));
        }

        public static MissionType getItem(int v) {
            return (MissionType.values()[v]);
        }
    };

    /**
     * Order matches tabletDescriptions line for line, e.g. ttIncreasedPauseTime (7) pairs with the
     * text about the grinder stopping longer. ttCount (10) equals that array's length.
     */
    public static enum TabletType {
        ttIncreasedCannonFireRate       ((byte) 0),
        ttIncreasedPositivePowerUpTime  ((byte) 1),
        ttDecreasedNegativePowerUps     ((byte) 2),
        ttDecreasedUpgradeCost          ((byte) 3),
        ttIncreasedGoldDropRate         ((byte) 4),
        ttIncreasedKeyDropRate          ((byte) 5),
        ttIncreasedBallEffectChance     ((byte) 6),
        ttIncreasedPauseTime            ((byte) 7),
        ttIncreasedWagonCollectables    ((byte) 8),
        ttDecreasedWagonSpeed           ((byte) 9),
        ttCount                         ((byte) 10);

        private TabletType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static TabletType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(TabletType.getItem(0).getValue(), index));
        }

        public static TabletType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(TabletType.getItem(0).getValue(), index, F.sizeof(TabletType.getItem(0).getValue()), limit));
        }

        public static TabletType getItem(int v) {
            return (TabletType.values()[v]);
        }
    };

    /**
     * Upgrade kinds that take part in INSEnum arithmetic: add and sub work on the byte value and
     * convert back through values(), so a result is valid only while it stays within 0 to 14.
     * Values 0 to 7 are general upgrades and 8 to 13 are ball types.
     */
    public static enum UpgradeType implements INSEnum<UpgradeType> {
        utGeneralExtraMineWagons                ((byte) 0),
        utGeneralPaddleCollectableMagnet        ((byte) 1),
        utGeneralPaddleCannonFireTime           ((byte) 2),
        utGeneralPositivePowerUpTime            ((byte) 3),
        utGeneralNegativePowerUpTime            ((byte) 4),
        utGeneralCollectableDropChance          ((byte) 5),
        utGeneralChainReactionGold              ((byte) 6),
        utGeneralWagonGoldCapacity              ((byte) 7),
        utBallTypeFiery                         ((byte) 8),
        utBallTypeIcy                           ((byte) 9),
        utBallTypeLightning                     ((byte) 10),
        utBallTypeOverload                      ((byte) 11),
        utBallTypeSplit                         ((byte) 12),
        utBallTypePersistent                    ((byte) 13),
        utCount                                 ((byte) 14);

        private UpgradeType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        /**
         * Always the constant with value 0, utGeneralExtraMineWagons, whichever constant it is
         * called on.
         */
        @Override
        public UpgradeType getFirst() {
            return get(0);
        }

        /**
         * Uses the other enum's value field: utBallTypeFiery.add(utGeneralPaddleCollectableMagnet)
         * is get(8 + 1), which is utBallTypeIcy.
         */
        @Override
        public UpgradeType add(NSEnum<UpgradeType> e) {
            return add(e.value);
        }

        /**
         * Subtracting a larger value goes negative and throws; utGeneralExtraMineWagons.sub(1) is
         * get(-1).
         */
        @Override
        public UpgradeType sub(NSEnum<UpgradeType> e) {
            return sub(e.value);
        }

        /**
         * Worked case: utBallTypeFiery (8).add(2) is get(10), utBallTypeLightning; add(6) reaches
         * utCount at 14; add(7) is get(15), which throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public UpgradeType add(int v) {
            return get(value + v);
        }

        @Override
        public UpgradeType sub(int v) {
            return get(value - v);
        }

        /**
         * Ignores the constant it is called on and uses only the argument, so it behaves like the
         * static getItem.
         */
        @Override
        public UpgradeType get(int value) {
            return UpgradeType.values()[value];
        }

        /**
         * Writes the same byte that getFromData maps back through getItem.
         */
        @Override
        public void saveToData(NSMutableData data) {
            data.appendBytes(value);
        }

        public static UpgradeType getItem(int v) {
            return (UpgradeType.values()[v]);
        }

        /**
         * Reads the value field directly because this enum has no getValue method.
         */
        public static UpgradeType getFromData(NSData data, IntRef index) {
                return getItem(data.getBytes(UpgradeType.getItem(0).value, index));
            }

            public static UpgradeType getFromData(NSData data, IntRef index, IntRef limit) {
                return getItem(data.getBytes(UpgradeType.getItem(0).value, index, F.sizeof(UpgradeType.getItem(0).value), limit));
            }
    };

    /**
     * Seven states with no count constant; getItem accepts 0 to 6. The cs prefix is also used by
     * CurrencySource, but the constants sit in different enums and do not clash.
     */
    public static enum CollectableState {
        csFalling                   ((byte) 0),
        csPickedUp                  ((byte) 1),
        csReachedBottom             ((byte) 2),
        csRemoved                   ((byte) 3),
        csFallingOverBottom         ((byte) 4),
        csDestroying                ((byte) 5),
        csDestroyed                 ((byte) 6);

        private CollectableState(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static CollectableState getFromData(NSData data, IntRef index) {
                return getItem(data.getBytes(CollectableState.getItem(0).getValue(), index));
            }

            public static CollectableState getFromData(NSData data, IntRef index, IntRef limit) {
                return getItem(data.getBytes(CollectableState.getItem(0).getValue(), index, F.sizeof(CollectableState.getItem(0).getValue()), limit));
            }
        
        public static CollectableState getItem(int v) {        
            return (CollectableState.values()[v]);                
        }
    };

    /**
     * btCount (8) follows the seven real types. This order is not the frame order used by
     * mainFrameGroupBundleLevelObjectsBallBaseType*, so a value has to be mapped to its frame
     * rather than used as one.
     */
    public static enum BallType {
        btAncient          ((byte) 0),
        btPlain            ((byte) 1),
        btFiery            ((byte) 2),
        btIcy              ((byte) 3),
        btLightning        ((byte) 4),
        btOverload         ((byte) 5),
        btSplit            ((byte) 6),
        btPersistent       ((byte) 7),
        btCount            ((byte) 8);

        private BallType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static BallType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(BallType.getItem(0).getValue(), index));
        }

        public static BallType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(BallType.getItem(0).getValue(), index, F.sizeof(BallType.getItem(0).getValue()), limit));
        }

        public static BallType getItem(int v) {
            return (BallType.values()[v]);
        }
    };

    /**
     * deNone (5) comes last and has no destruction-effect frame; the other five values map to
     * frames 8 to 12 by adding 8.
     */
    public static enum BallDestructionEffectType {
        deFiery       ((byte) 0),
        deIcy         ((byte) 1),
        deLightning   ((byte) 2),
        deMassive     ((byte) 3),
        deOverload    ((byte) 4),
        deNone        ((byte) 5);

        private BallDestructionEffectType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static BallDestructionEffectType getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(BallDestructionEffectType.getItem(0).getValue(), index));
        }

        public static BallDestructionEffectType getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(BallDestructionEffectType.getItem(0).getValue(), index, F.sizeof(BallDestructionEffectType.getItem(0).getValue()), limit));
        }

        public static BallDestructionEffectType getItem(int v) {
            return (BallDestructionEffectType.values()[v]);
        }
    };

    /**
     * The only enum here besides PaddleType whose getItem tolerates out-of-range input.
     */
    public static enum PaddleShape {
        psHalfArc        ((byte) 0),
        psFullArc        ((byte) 1),
        psCount          ((byte) 2);

        private PaddleShape(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static PaddleShape getFromData(NSData data, IntRef index) {
            // Reads with getByte instead of the getBytes form used by the limit overload and by
            // the other enums.
            return getItem(data.getByte(index));
        }

        public static PaddleShape getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(PaddleShape.getItem(0).getValue(), index, F.sizeof(PaddleShape.getItem(0).getValue()), limit));
        }

        /**
         * Unlike the values()-based lookups, an unknown v falls through the switch and returns
         * psHalfArc instead of throwing. For example, v = 5 or v = -1 both give psHalfArc, while 2
         * gives psCount.
         */
        public static PaddleShape getItem(int v) {
            PaddleShape result = psHalfArc;
            switch (v) {
                case 0: result = PaddleShape.psHalfArc; break;
                case 1: result = PaddleShape.psFullArc; break;
                case 2: result = PaddleShape.psCount; break;
            }
            return result;
        }
    };

    /**
     * A single real type plus ptCount; getItem maps 1 to ptCount and any other value, including 0,
     * to ptPlain.
     */
    public static enum PaddleType {
        ptPlain          ((byte) 0),
        ptCount          ((byte) 1);

        private PaddleType(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static PaddleType getFromData(NSData data, IntRef index) {
            return PaddleType.getItem(data.getByte(index));
        }

        public static PaddleType getFromData(NSData data, IntRef index, IntRef limit) {
            return PaddleType.getItem(data.getBytes(PaddleType.getItem(0).getValue(), index, F.sizeof(PaddleType.getItem(0).getValue()), limit));
        }

        /**
         * Starts from ptPlain and replaces it only for 1, so a corrupt byte such as 7 reads back
         * as ptPlain without error.
         */
        public static PaddleType getItem(int v) {
            PaddleType result = ptPlain;
            switch (v) {
                case 0: result = PaddleType.ptPlain; break;
                case 1: result = PaddleType.ptCount; break;
            }
            return result;
        }
    };

    /**
     * gmCount (2) doubles as an index into gameModeNames, where it names "Global", and as the mode
     * giftGameModes gives to gifts not tied to the mine.
     */
    public static enum GameMode {
        gmCampaign ((byte) 0),
        gmMine ((byte) 1),
        gmCount ((byte) 2);
        
        private GameMode(byte newValue) {
            this.value = newValue;
        }
        
        public final byte value;
        
        public byte getValue() {
            return value;
        }
        
        public static GameMode getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(GameMode.getItem(0).getValue(), index));
        }

        public static GameMode getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(GameMode.getItem(0).getValue(), index, F.sizeof(GameMode.getItem(0).getValue()), limit));
        }

        public static GameMode getItem(int v) {
            return (GameMode.values()[v]);            
        }
    }

    /**
     * Three states, 0 to 2, with no count constant.
     */
    public static enum MineLevelState {
        mlsInProgress           ((byte) 0),
        mlsLevelIsMoving        ((byte) 1),
        mlsLevelIsStopped       ((byte) 2);

        private MineLevelState(byte newValue) {
            this.value = newValue;
        }

        public final byte value;

        public byte getValue() {
            return value;
        }

        public static MineLevelState getFromData(NSData data, IntRef index) {
            return getItem(data.getBytes(MineLevelState.getItem(0).getValue(), index));
        }

        public static MineLevelState getFromData(NSData data, IntRef index, IntRef limit) {
            return getItem(data.getBytes(MineLevelState.getItem(0).getValue(), index, F.sizeof(MineLevelState.getItem(0).getValue()), limit));
        }

        public static MineLevelState getItem(int v) {
            return (MineLevelState.values()[v]);
        }
    };

    /**
     * One mode per GiftType value: gmMine for the three LevelMine gift types (6 to 8) and gmCount
     * for the first six.
     */
    public static final GameMode[] giftGameModes = {
            GameMode.gmCount,                                               // gtGoldAmount
            GameMode.gmCount,                                               // gtUpgradeLevel
            GameMode.gmCount,                                               // gtPositivePowerUpTimeLevelBased
            GameMode.gmCount,                                               // gtPositivePowerUpTimeTimeBased
            GameMode.gmCount,                                               // gtBallTypeChanceLevelBased
            GameMode.gmCount,                                               // gtBallTypeChanceTimeBased
            GameMode.gmMine,                                                // gtLevelMineSpeedLevelBased
            GameMode.gmMine,                                                // gtLevelMineGrinderStopAcquisitionLevelBased
            GameMode.gmMine                                                 // gtLevelMineWagonRelicsLevelBased
    };

    /**
     * True exactly for the five types whose names end in LevelBased (2, 4, 6, 7, 8). No index is
     * true here and in timeBasedGiftTypes at once, and gold amount and upgrade level are false in
     * both.
     */
    public static final boolean[] levelBasedGiftTypes = {
            false,                                                          // gtGoldAmount
            false,                                                          // gtUpgradeLevel
            true,                                                           // gtPositivePowerUpTimeLevelBased
            false,                                                          // gtPositivePowerUpTimeTimeBased
            true,                                                           // gtBallTypeChanceLevelBased
            false,                                                          // gtBallTypeChanceTimeBased
            true,                                                           // gtLevelMineSpeedLevelBased
            true,                                                           // gtLevelMineGrinderStopAcquisitionLevelBased
            true                                                            // gtLevelMineWagonRelicsLevelBased
    };

    /**
     * True only for the two TimeBased types, indices 3 and 5.
     */
    public static final boolean[] timeBasedGiftTypes = {
            false,                                                          // gtGoldAmount
            false,                                                          // gtUpgradeLevel
            false,                                                          // gtPositivePowerUpTimeLevelBased
            true,                                                           // gtPositivePowerUpTimeTimeBased
            false,                                                          // gtBallTypeChanceLevelBased
            true,                                                           // gtBallTypeChanceTimeBased
            false,                                                          // gtLevelMineSpeedLevelBased
            false,                                                          // gtLevelMineGrinderStopAcquisitionLevelBased
            false                                                           // gtLevelMineWagonRelicsLevelBased
    };

    /**
     * Fifteen consecutive ids, 100 to 114; collectableTypeCount counts them (114 - 100 + 1 = 15),
     * and 100 is collectableEventBucket times pickableObjectEventBucketOffset.
     */
    public static final int collectableGold1 =  100;
    public static final int collectableGold2 =  101;
    public static final int collectableGold3 =  102;
    public static final int collectableGold4 =  103;
    public static final int collectableGold5 =  104;
    public static final int collectableGold6 =  105;
    public static final int collectableCrystal1 =  106;
    public static final int collectableCrystal1Gold4 =  107;
    public static final int collectableCrystal2 =  108;
    public static final int collectableCrystalFragment1 =  109;
    public static final int collectableCrystalFragment2 =  110;
    public static final int collectableCrystalFragment3 =  111;
    public static final int collectableCrystalFragment4 =  112;
    public static final int collectableCrystalFragment5 =  113;
    public static final int collectableRelic =  114;

    /**
     * Three kinds, 0 to 2, with pickableObjectTypeCount equal to 3.
     */
    public static final int pickableObjectCollectable = 0;
    public static final int pickableObjectPowerUp = 1;
    public static final int pickableObjectNothing = 2;
    public static final int pickableObjectTypeCount = 3;

    /**
     * Matches the fifteen collectable ids above; a new id needs this count raised with it.
     */
    public static final int collectableTypeCount = 15;
    public static final int pickableObjectEventBucket = 0;
    /**
     * Offset 100 times a bucket number gives the first id of that bucket's range: 100 for
     * collectables (bucket 1) and 200 for power-ups (bucket 2).
     */
    public static final int pickableObjectEventBucketOffset = 100;

}
