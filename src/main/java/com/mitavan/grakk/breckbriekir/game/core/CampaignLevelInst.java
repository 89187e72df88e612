/*
 * Campaign-mode level instance that extends the base level with drop tables, a brick-count check
 * and a timed lightning strike. During preLoad it builds two pickable-object factories, "Common"
 * and "Crate", from upgrades, tablets, difficulty, mission restriction and per-level exclusion
 * properties, and copies objects and object links into gameObjects. After each brick is destroyed
 * it counts the reactive breakable bricks: with none left it finishes the level, and with only a
 * few left it may arm a lightning countdown. iterateLevelByDelta runs that countdown, and the two
 * countdown fields are saved after the base state and loaded back in the same order.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.math.Vector2;
import com.mitavan.grakk.breckbriekir.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.Util;

public class CampaignLevelInst extends LevelInst {

    /**
     * Value reloaded into nextBrickLightningIteration whenever the countdown is armed or reset; it
     * starts at 30 in preLoad and halves after every strike, giving 30, 15, 7.5 and so on.
     */
    public float nextBrickLightningInterval;
    /**
     * Time left before the next lightning strike. Zero means disarmed, because brickDamaged and
     * iterateLevelByDelta only act on it while it is positive.
     */
    public float nextBrickLightningIteration;
    @Override
    public void preLoad() {
        super.preLoad();
        // prepare common factory
        float collectableProbability = 0.01f * (15.0f * profile.upgrades.currentValueOfUpgrade(Core.UpgradeType.utGeneralCollectableDropChance)) * (profile.upgrades.isTabletAcquired(Core.TabletType.ttIncreasedGoldDropRate) ? 1.1f : 1.0f);
        float powerUpProbability;
        if (levelRestriction == Core.MissionObjectiveType.motFinishLevelWithoutPowerUps) {
            powerUpProbability = 0.0f;
        } else {
            // Difficulty adds one point per level, so difficulty 2 gives 14.
            powerUpProbability = 12.0f + difficulty * 1.0f;
        }
        float positivePowerUpProbabilityMultiplier;
        if (levelRestriction == Core.MissionObjectiveType.motFinishLevelWithNegativePowerUps) {
            positivePowerUpProbabilityMultiplier = 0.0f;
        } else {
            positivePowerUpProbabilityMultiplier = 1.0f;
        }
        // Scales only the negative power-ups, so a difficulty of 2 with the tablet gives 0.9 * 1.5
        // = 1.35.
        float negativePowerUpProbabilityMultiplier = (profile.upgrades.isTabletAcquired(Core.TabletType.ttDecreasedNegativePowerUps) ? 0.9f : 1.0f) *
                (1.0f + difficulty * 0.25f);
        // Weights for collectable, power-up and nothing; the third slot takes the remainder so the
        // three sum to 100.
        float[] mainProbabilities = new float[]{collectableProbability, powerUpProbability, 100.0f - collectableProbability - powerUpProbability};
        float[] collectableProbabilities = new float[]{1.0f, 0.4f, 0.16f, 0.0f, 0.0f, 0.0f, 0.0625f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // A nonzero Level-PowerUpExclusion property zeroes its power-up's weight. Speed and
        // Magnetic ignore the positive multiplier, and the ninth slot is always zero. The
        // speed-ball restriction removes Speed, while the small-paddle restriction removes both
        // Expand and Shrink.
        float[] powerUpProbabilities = new float[]{
                (properties.intForKey("Level-PowerUpExclusion-Ball-ExtraGold") != 0 ? 0.0f : 0.54f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Fiery") != 0 ? 0.0f : 0.15f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Icy") != 0 ? 0.0f : 0.15f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Lightning") != 0 ? 0.0f : 0.15f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Massive") != 0 ? 0.0f : 0.12f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Overload") != 0 ? 0.0f : 0.15f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Speed") != 0 ? 0.0f : (levelRestriction == Core.MissionObjectiveType.motFinishLevelWithSpeedBall ? 0.0f : 1.0f) * 0.45f),
                (properties.intForKey("Level-PowerUpExclusion-Ball-Split") != 0 ? 0.0f : 0.24f * positivePowerUpProbabilityMultiplier),
                0.0f,
                (properties.intForKey("Level-PowerUpExclusion-Paddle-Cannon") != 0 ? 0.0f : 0.24f * positivePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Paddle-Expand") != 0 ? 0.0f : (levelRestriction == Core.MissionObjectiveType.motFinishLevelWithSmallPaddle ? 0.0f : 1.0f) * (1.32f * positivePowerUpProbabilityMultiplier)),
                (properties.intForKey("Level-PowerUpExclusion-Paddle-Lock") != 0 ? 0.0f : 0.33f * negativePowerUpProbabilityMultiplier),
                (properties.intForKey("Level-PowerUpExclusion-Paddle-Magnetic") != 0 ? 0.0f : 0.36f),
                (properties.intForKey("Level-PowerUpExclusion-Paddle-Shrink") != 0 ? 0.0f : (levelRestriction == Core.MissionObjectiveType.motFinishLevelWithSmallPaddle ? 0.0f : 1.0f) * (0.99f * negativePowerUpProbabilityMultiplier)),
                (properties.intForKey("Level-PowerUpExclusion-Paddle-Slow") != 0 ? 0.0f : 0.66f * negativePowerUpProbabilityMultiplier),
        };
        // create factory
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(mainProbabilities,
                collectableProbabilities,
                102,
                powerUpProbabilities), "Common");

        int collectableDropChance = profile.upgrades.currentLevelOfUpgrade(Core.UpgradeType.utGeneralCollectableDropChance);
        // Relic chance is (upgrade level + 2) times 0.05, doubled on special levels; level 1 on a
        // special level gives 3 * 0.1 = 0.3.
        float relicProbability = (float) (collectableDropChance + 2) * ((isSpecial) ? (0.1f) : (0.05f));
        // Crates always take the collectable branch, since the power-up and nothing weights are
        // zero.
        mainProbabilities = new float[]{100, 0, 0};
        // The upgrade level picks one of slots 5 to 8 to take 1 minus the relic chance, and the
        // last slot takes the relic chance. A level outside 0 to 3 leaves only the relic slot
        // weighted.
        collectableProbabilities = new float[]{
                0,
                0,
                0,
                0,
                0,
                ((collectableDropChance == 0) ? (1 - relicProbability) : 0),
                ((collectableDropChance == 1) ? (1 - relicProbability) : 0),
                ((collectableDropChance == 2) ? (1 - relicProbability) : 0),
                ((collectableDropChance == 3) ? (1 - relicProbability) : 0),
                0,
                0,
                0,
                0,
                0,
                relicProbability,
        };
        // create factory
        pickableObjectFactories.setObject(new PickableObjectFactory().initWithMainProbabilities(mainProbabilities,
                collectableProbabilities,
                -1,
                new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f}),
                "Crate");

        // collect objects
        gameObjects.addObjectsFromArray(objects, new ExtendedRunnable<GameObject>() {
            @Override
            public GameObject convert(Object o) {
                return (GameObject) o;
            }
        });
        // Links are added too, so later scans of gameObjects also see them.
        gameObjects.addObjectsFromArray(objectLinks, new ExtendedRunnable<GameObject>() {
            @Override
            public GameObject convert(Object o) {
                return (GameObject) o;
            }
        });
        // setup vars
        nextBrickLightningInterval = 30.0f;
    }


    @Override
    public void setLevelState(Core.LevelState aLevelState) {
        super.setLevelState(aLevelState);
        // On the first campaign level, if this difficulty has never been played, entering the
        // failing state restarts levelStateIteration at 0 after the base class has set the state.
        if (aLevelState == Core.LevelState.lsFailing && levelIndex == 0 && profile.levelStatisticsOfGameMode(Core.GameMode.gmCampaign, difficulty, levelIndex).timesPlayed == 0) {
            levelStateIteration = 0;
        }
    }
    public float getBallBaseVelocityIncrease() {
        // Difficulty 2 gives 0.35 and difficulty 0 gives no increase.
        return 0.35f * difficulty / 2.0f;
    }
    public float getPowerUpForceEffectCoefficient() {
        return difficulty / 2.0f;
    }
    public int getKeyBrickCount() {
        final int brickCount = gameObjects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter() {
            @Override
            public boolean check(Object o, Object param) {
                return o instanceof BreakableBrick;
            }
        })).count();
        // Only levels with at least 60 breakable bricks get key bricks, between 75% and 100% of
        // the count after rounding; 80 bricks give 60 to 80.
        if (brickCount >= 60) {
            return (int) M.roundf(brickCount * (0.75f + Util.randomFloat() * 0.25f));
        }
        return 0;
    }
    public FixedPoint getTabletBrickCounts() {
        final int brickCount = gameObjects.filteredArrayUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter() {
            @Override
            public boolean check(Object o, Object param) {
                return o instanceof BreakableBrick;
            }
        })).count();
        if (brickCount >= 60) {
            // A random branch chooses which component holds the full brick count and which holds
            // 30 to 50% of it. For 100 bricks this gives (30..50, 100) or (100, 30..50), with
            // rounding in the first branch and truncation in the second.
            if (F.arc4random() % 2 == 0) {
                return Util.FixedPointMake((int) M.roundf(brickCount * (0.3f + Util.randomFloat() * 0.2f)), brickCount);
            } else {
                return Util.FixedPointMake(brickCount, (int) (brickCount * (0.3f + Util.randomFloat() * 0.2f)));
            }
        }
        return Util.FixedPointMake(0, 0);
    }
    public void brickDamaged(BreakableBrick brick) {
        // Damage to any brick restarts an armed countdown, which delays the strike; a disarmed
        // countdown stays at zero.
        if (nextBrickLightningIteration > 0) {
            nextBrickLightningIteration = nextBrickLightningInterval;
        }
    }
    public void brickDestroyed(BreakableBrick brick, Core.DamageType damageType) {
        super.brickDestroyed(brick, damageType);
        // The loop breaks once the count reaches 3, so count ends as the number of reactive bricks
        // capped at 3.
        int count = 0;
        for (GameObject object : gameObjects) {
            if (object instanceof BreakableBrick && object.isReactive() && (++count)>2) {
                break;
            }
        }
        if (count == 0) {
            // Reports the achievement only on the first level with a plain ball, when lives plus
            // balls equal 3 and the first ball's field is not -1.
            if (levelIndex == 0 && ballType == Core.BallType.btPlain && lives + balls.count() == 3 && balls.get(0).anyBrickCollisionSinceLastPaddleCollision != -1) {
                profile.reportAchievement("AncientBricks_CompleteCampaignLevelWithoutAnyMiss_1", 1.0f);
            }
            setLevelState(Core.LevelState.lsFinishingBricks);
        } else {
            // With one or two reactive bricks left and difficulty below 2, the countdown is armed
            // or reset to the current interval.
            if (count <= 2 && difficulty < 2) {
                nextBrickLightningIteration = nextBrickLightningInterval;
            }
        }
    }
    public int iterateLevelByDelta(float delta) {
        // The base class receives the raw delta, while the countdown uses the delta scaled by
        // iterationScale.
        float actualDelta = delta * iterationScale;
        int status = super.iterateLevelByDelta(delta);
        // The countdown only runs while the level is in progress, the countdown is armed and at
        // least one ball is in play. Clamping at zero guarantees that the equality check below
        // triggers.
        if (levelState == Core.LevelState.lsInProgress && nextBrickLightningIteration > 0 && numberOfBallsInState(Core.BallState.bsInPlay, true, false) > 0) {
            nextBrickLightningIteration = M.MAX(nextBrickLightningIteration - actualDelta, 0.0f);
            if (nextBrickLightningIteration == 0) {
                // Destroys a random breakable brick within 10.8 of the origin, then halves the
                // interval so later countdowns are shorter.
                destroyBrickFromSideWithLightning((BreakableBrick)getGameObjectsOfClass(BreakableBrick.class, Vector2.Zero, 10.8f, null).randomObject().object);
                nextBrickLightningInterval *= 0.5f;
            }
        }
        return status;
    }
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);

        // Reads in the same order saveToData writes, directly after the base class data, with the
        // offset advanced past each value.
        nextBrickLightningInterval = data.getBytes(nextBrickLightningInterval, offset, F.sizeof(nextBrickLightningInterval));
        nextBrickLightningIteration = data.getBytes(nextBrickLightningIteration, offset, F.sizeof(nextBrickLightningIteration));
    }
    public void saveToData(NSMutableData data) {
        super.saveToData(data);

        data.appendBytes(nextBrickLightningInterval, F.sizeof(nextBrickLightningInterval));
        data.appendBytes(nextBrickLightningIteration, F.sizeof(nextBrickLightningIteration));
    }
}
