/*
 * Rolls random gifts for the player and keeps the gameplay multipliers that the active timed gift
 * grants. generateGift weights an 18-row table of candidate gifts by the player's profile and
 * draws one. Gold and upgrade-level gifts are paid out at once; any other gift becomes the sole
 * active gift. recalculateModifiers rebuilds every multiplier from giftsActive. levelFinished
 * counts active gifts down, and removeExhaustedGifts drops spent ones. Only the gift list is saved
 * and loaded, so code that edits giftsActive directly must call recalculateModifiers afterwards.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.RandomEventGenerator;

public class GiftManager {

    /**
     * Row count of the table built in generateGift and event count of its RandomEventGenerator;
     * the two must change together.
     */
    static final int giftCount = 18;

    /**
     * Gold payouts, one row per progress tier and one column per gold row's rewardAmount 0 to 3.
     * The tier is min(purchasedUpgradeCost / 80000, 3), so 170000 spent selects row 2, and a
     * rewardAmount of 1 then pays 500.
     */
    static final int[][] progressGoldAmounts =
            {
            {150, 200, 250, 300},
            {250, 325, 400, 500},
            {400, 500, 650, 800},
            {600, 800, 1000, 1200}
            };

    /**
     * Weight per gift type, indexed by GiftType.value and multiplied into each table row's own
     * probability.
     */
    static final float[] giftTypeProbabilities =
            {
            5f,
            0.05f,
            0.5f,
            0.5f,
            0.5f,
            0.5f,
            1f,
            1f,
            1f
            };

    public Profile profile;

    public NSMutableArray<Gift> giftsActive;
    public float positivePowerUpTimeMultiplier;
    public float ballTypeChanceMultiplier;
    public float levelMineSpeedMultiplier;
    public float levelMineGrinderStopBrickArea;
    public float levelMineGrinderStopBrickAreaDelta;
    public boolean levelMineWagonRelics;


    /**
     * Must run first: the other methods dereference profile or giftsActive.
     */
    public GiftManager init()
    {
        profile = Profile.sharedProfile();
        giftsActive = new NSMutableArray<Gift>().initWithCapacity(1);
        return this;
    }

    /**
     * Starts from neutral values and re-adds each active gift, so repeated calls never stack.
     * Percent gifts add amount/100, so a single power-up gift of 25 gives 1.25.
     */
    public void recalculateModifiers()
    {
        positivePowerUpTimeMultiplier = 1f;
        ballTypeChanceMultiplier = 1f;
        levelMineSpeedMultiplier = 1f;
        levelMineGrinderStopBrickArea = 27;
        levelMineGrinderStopBrickAreaDelta = 27;
        levelMineWagonRelics = false;

        for (Gift gift : giftsActive) {
            switch(gift.type)
            {
                case gtPositivePowerUpTimeLevelBased:
                case gtPositivePowerUpTimeTimeBased:
                    positivePowerUpTimeMultiplier += gift.amount * 0.01f;
                    break;

                case gtBallTypeChanceLevelBased:
                case gtBallTypeChanceTimeBased:
                    ballTypeChanceMultiplier += gift.amount * 0.01f;
                    break;

                case gtLevelMineSpeedLevelBased:
                    levelMineSpeedMultiplier += gift.amount * 0.01f;
                    break;

                case gtLevelMineGrinderStopAcquisitionLevelBased:
                    // Integer division: an amount of 15 moves 4 (15/5+1) from the delta to the
                    // area, giving 31 and 23, and an amount of 10 gives 30 and 24.
                    levelMineGrinderStopBrickArea += gift.amount / 5 + 1;
                    levelMineGrinderStopBrickAreaDelta -= gift.amount / 5 + 1;
                    break;

                case gtLevelMineWagonRelicsLevelBased:
                    levelMineWagonRelics = true;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Rows that cannot apply right now are never given a probability on the generator. Their
     * weight goes to the gold rows instead, so the total weight drawn from stays the same.
     */
    public Gift generateGift()
    {
        //Calculate gift probabilities based on current situation
        GiftParams[] gifts = {
                //type, starterGift, amount, duration, probability
                new GiftParams(Core.GiftType.gtGoldAmount, false, 0, -1, 35),
                new GiftParams(Core.GiftType.gtGoldAmount, false, 1, -1, 27),
                new GiftParams(Core.GiftType.gtGoldAmount, false, 2, -1, 21),
                new GiftParams(Core.GiftType.gtGoldAmount, false, 3, -1, 17),
                new GiftParams(Core.GiftType.gtUpgradeLevel, false, -1, -1, 100),
                new GiftParams(Core.GiftType.gtPositivePowerUpTimeLevelBased, true, 25, 3, 60),
                new GiftParams(Core.GiftType.gtPositivePowerUpTimeLevelBased, true, 50, 2, 40),
                new GiftParams(Core.GiftType.gtPositivePowerUpTimeTimeBased, true, 25, 720, 60),
                new GiftParams(Core.GiftType.gtPositivePowerUpTimeTimeBased, true, 50, 480, 40),
                new GiftParams(Core.GiftType.gtBallTypeChanceLevelBased, true, 100, 3, 60),
                new GiftParams(Core.GiftType.gtBallTypeChanceLevelBased, true, 200, 2, 40),
                new GiftParams(Core.GiftType.gtBallTypeChanceTimeBased, true, 100, 720, 60),
                new GiftParams(Core.GiftType.gtBallTypeChanceTimeBased, true, 200, 480, 40),
                new GiftParams(Core.GiftType.gtLevelMineSpeedLevelBased, false, 10, 3, 60),
                new GiftParams(Core.GiftType.gtLevelMineSpeedLevelBased, false, 15, 2, 40),
                new GiftParams(Core.GiftType.gtLevelMineGrinderStopAcquisitionLevelBased, false, 10, 3, 60),
                new GiftParams(Core.GiftType.gtLevelMineGrinderStopAcquisitionLevelBased, false, 15, 2, 40),
                new GiftParams(Core.GiftType.gtLevelMineWagonRelicsLevelBased, false, 1, 2, 100)
        };

        final RandomEventGenerator eventGenerator = new RandomEventGenerator(giftCount);
        // A result of utCount excludes the upgrade-level row below; any other type is the one an
        // upgrade gift raises.
        Core.UpgradeType upgradeType = profile.upgrades.randomLowestLevelUpgradeType();
        boolean anyBallTypeUpgrades = (profile.upgrades.ballTypeUpgradeCount() > 0 ? true : false);

        //Calculate event generator probabilities
        float goldAmountProbabilitySum = 0.0f;
        float probabilitySum = 0.0f;
        for (int i = 0; i < giftCount; ++i) {
            float probability = gifts[i].probability * giftTypeProbabilities[gifts[i].type.value];
            // Excluded rows: non-starter gifts before any gift was collected, upgrade gifts when
            // upgradeType is utCount, and ball-type-chance gifts with no ball-type upgrades.
            // Before the first gift the gold rows are non-starter too, so their sum stays 0 and
            // nothing is redistributed.
            if ((!gifts[i].isStarter && profile.giftsCollectedInTotal <= 0) ||
                    (gifts[i].type == Core.GiftType.gtUpgradeLevel && upgradeType == Core.UpgradeType.utCount) ||
                    ((gifts[i].type == Core.GiftType.gtBallTypeChanceLevelBased || gifts[i].type == Core.GiftType.gtBallTypeChanceTimeBased)
                        && !anyBallTypeUpgrades)) {
                probabilitySum += probability;
            } else {
                eventGenerator.setProbability(probability, i);
                if (gifts[i].type == Core.GiftType.gtGoldAmount) {
                    goldAmountProbabilitySum += probability;
                }
            }
        }

        //Redistribute the probability of excluded gifts among gold amount gifts
        if (probabilitySum != 0.0f && goldAmountProbabilitySum != 0.0f)
        {
            // Converts the excluded weight into a ratio of the gold weight. With 10 excluded over
            // 40 of gold the ratio is 0.25, so a gold row of 20 gains 5, and the gold rows gain
            // exactly 10 in total.
            probabilitySum /= goldAmountProbabilitySum;
            for (int i = 0; i < giftCount; i++) {
                if (gifts[i].type == Core.GiftType.gtGoldAmount) {
                    eventGenerator.incrementProbability(
                        eventGenerator.probabilityForEvent(i) * probabilitySum, i
                    );
                }
            }
        }

        int giftIndex = eventGenerator.randomEvent();

        //Apply modifications to gift reward amounts
        int amount = gifts[giftIndex].rewardAmount;
        if (gifts[giftIndex].type == Core.GiftType.gtGoldAmount)
        {
            // For gold rows, rewardAmount is a column index into progressGoldAmounts, not a coin
            // count.
            amount = progressGoldAmounts[M.MIN(profile.upgrades.purchasedUpgradeCost / 80000, 3)][amount];
        }
        else if (gifts[giftIndex].type == Core.GiftType.gtUpgradeLevel)
        {
			// Upgrade rows carry -1, so the amount becomes the chosen upgrade type's value, which
			// getItem turns back into the type when the gift is applied.
			amount = upgradeType.value;
        }

		Gift gift = new Gift().initWithType(gifts[giftIndex].type, amount, gifts[giftIndex].rewardDuration);

        //Acquire gift
        switch (gift.type)
        {
            case gtGoldAmount:
            {
                Profile.sharedProfile().goldEarned(gift.amount, Core.CurrencySource.csMission);
                break;
            }

            case gtUpgradeLevel:
            {
                Profile.sharedProfile().upgrades.incrementLevelOfUpgrade(Core.UpgradeType.getItem(gift.amount));
                break;
            }

            default:
            {
                // A timed gift replaces the whole list, leaving exactly one active gift.
                giftsActive.setArray(new NSArray<Gift>(new Gift[]{gift}));
                recalculateModifiers();
                break;
            }
        }
        return gift;
    }

    /**
     * levelFinished only counts durations down; this is what ends a gift and stops its modifiers.
     */
    public void removeExhaustedGifts()
    {
        giftsActive.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<Gift>() {
            @Override
            public boolean check(Gift value, Object param) {
                return value.durationLeft > 0;
            }
        }));
        recalculateModifiers();
    }

    public void levelFinished(boolean finished)
    {
        LevelInst levelInst = Profile.sharedProfile().levelInst;
        for (Gift gift : giftsActive)
        {
            // A gift mode of gmCount lets the gift tick in any game mode. Gifts that are neither
            // level-based nor time-based never lose duration here.
            if (Core.giftGameModes[gift.type.value] == Core.GameMode.gmCount ||
                Core.giftGameModes[gift.type.value] == levelInst.gameMode)
            {
                if (Core.levelBasedGiftTypes[gift.type.value])
                {
                    gift.decrementDurationLeft(1);
                }
                else if (Core.timeBasedGiftTypes[gift.type.value])
                {
                    // Time-based gifts lose the level's elapsed time, truncated to an int.
                    gift.decrementDurationLeft((int)levelInst.elapsedTime());
                }
            }
        }
    }

    public void reset()
    {
        giftsActive.removeAllObjects();
        recalculateModifiers();
    }

    /**
     * Each element is decoded by Gift.initFromData, which advances index. Modifiers are not
     * stored, so they are rebuilt afterwards.
     */
    public void loadFromData(final NSData data, IntRef index) {
        {
            final GiftManager m = this;
            m.giftsActive = new NSMutableArray<Gift>().initFromData(data, index, new ExtendedRunnable<Gift>() {
                public Gift callback(IntRef index) {
                    return new Gift().initFromData(data, index);
                }
            });
            m.recalculateModifiers();
        }
    }

    /**
     * Writes the layout that loadFromData reads.
     */
    public void saveToData(final NSMutableData data) {
        {
            final GiftManager m = this;
            m.giftsActive.saveToData(data, new ExtendedRunnable<Gift>() {
                public void callback(Gift gift) {
                    gift.saveToData(data);
                }
            });
        }
    }
}
