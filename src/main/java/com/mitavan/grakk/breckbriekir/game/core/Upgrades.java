/*
 * Tracks the player's upgrade levels and acquired tablets. init must run first: it allocates the
 * per-type arrays and expands the flat static tables into per-type value and cost rows, which the
 * query methods index by current level. Costs shrink by 10% once the ttDecreasedUpgradeCost tablet
 * is held. calculateSummariesAndResetNew rebuilds the purchase totals and the affordability flags
 * from those rows and the shared profile's gold. incrementLevelOfUpgrade, reset, the key-value
 * merge, loading and acquiring that tablet all call it afterwards. loadFromData and saveToData
 * share one format of counted records, each tagged with a saved id and size-prefixed.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.RandomEventGenerator;

public class Upgrades {
    /**
     * Highest level of each upgrade type, indexed by type; a type has maxLevel + 1 levels counting
     * level 0, so type 0 (max 2) uses three value/cost pairs.
     */
    static final int[] maxLevelList = new int[]{2, 3, 2, 3, 3, 2, 3, 3, 4, 4, 4, 4, 4, 4};
    /**
     * Value/cost pairs, level by level and type by type: type 0 takes the first six numbers,
     * giving values {0, 1, 2} and costs {5000, 25000, 0}. A cost is the price of the step from
     * that level to the next, and every type's last cost is 0, which is how a maxed type reports
     * no next cost. The length must equal the sum of 2 × (maxLevel + 1), which is 118 here.
     */
    static final int[] upgradeValueList = new int[]{0, 5000, 1, 25000, 2, 0, 0, 1000, 20, 10000, 50, 30000, 100, 0, 100, 2500, 150, 15000, 200, 0, 100, 3000, 133, 12000, 166, 30000, 200, 0, 100, 2500, 83, 10000, 66, 25000, 50, 0, 100, 4000, 130, 20000, 160, 0, 1, 2000, 2, 8000, 3, 20000, 5, 0, 100, 2000, 150, 10000, 200, 30000, 250, 0, 0, 2000, 2, 8000, 3, 20000, 4, 40000, 4, 0, 0, 3000, 3, 12000, 4, 30000, 5, 60000, 5, 0, 0, 4000, 2, 16000, 3, 40000, 4, 80000, 4, 0, 0, 3000, 3, 12000, 4, 30000, 5, 60000, 5, 0, 0, 4000, 2, 16000, 3, 40000, 4, 80000, 4, 0, 0, 5000, 33, 20000, 50, 50000, 66, 100000, 66, 0};
    /**
     * Read back through extraValueAtMaxLevelOfUpgrade; only the last six types have nonzero
     * entries.
     */
    public static final int[] upgradeExtraValueList = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 25, 25, 25, 25, 33, 33};
    /**
     * Maps type ids found in saved data to in-memory types. It must stay the inverse of
     * savedIdByUpgradeType: type 6 is saved as 13, and upgradeTypeBySavedId[13] is 6.
     */
    static final int[] upgradeTypeBySavedId = new int[]{0, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 7, 6};
    /**
     * Tablet saved ids currently equal in-memory ids, but this table and savedIdByTabletType must
     * still stay inverses, like the upgrade pair.
     */
    static final int[] tabletTypeBySavedId = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Used when writing; changing this table without upgradeTypeBySavedId makes saved levels land
     * on the wrong type after a reload.
     */
    static final int[] savedIdByUpgradeType = new int[]{0, 1, 2, 3, 4, 5, 13, 12, 6, 7, 8, 9, 10, 11};
    static final int[] savedIdByTabletType = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public int acquiredTabletCount;
    public int availableUpgradeCount;
    public int[] currentUpgradeLevels;
    /**
     * Per type, the highest level at which the next step was seen as affordable or was just
     * bought; a current level above it marks the upgrade as newly available.
     */
    public int[] highestAvailableUpgradeLevels;
    public int[] maxUpgradeLevels;
    public boolean newAvailableUpgrades;
    public int purchasedUpgradeCost;
    /**
     * Sum of the base costs of every level bought, without the tablet discount.
     */
    public int purchasedUpgradeCount;
    public boolean[] tablets;
    public int[][] upgradeCosts;
    public int[] upgradeExtraValuesAtMaxLevel;
    public int[][] upgradeValues;

    public Upgrades init() {
        // Read position in upgradeValueList; it keeps advancing across types, so each type's row
        // starts right after the previous type's last pair.
        int integerObjectIndex = 0;
        this.currentUpgradeLevels = new int[Core.UpgradeType.utCount.value];
        this.maxUpgradeLevels = new int[Core.UpgradeType.utCount.value];
        this.upgradeValues = new int[Core.UpgradeType.utCount.value][];
        this.upgradeExtraValuesAtMaxLevel = new int[Core.UpgradeType.utCount.value];
        this.upgradeCosts = new int[Core.UpgradeType.utCount.value][];
        this.highestAvailableUpgradeLevels = new int[Core.UpgradeType.utCount.value];
        this.tablets = new boolean[Core.TabletType.ttCount.value];
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            this.maxUpgradeLevels[i] = maxLevelList[i];
            this.upgradeValues[i] = new int[(this.maxUpgradeLevels[i] + 1)];
            this.upgradeExtraValuesAtMaxLevel[i] = upgradeExtraValueList[i];
            this.upgradeCosts[i] = new int[(this.maxUpgradeLevels[i] + 1)];
            // upgradeValueList holds value/cost pairs for each level in sequence
            for (int j = 0; j <= this.maxUpgradeLevels[i]; j++) {
                int[] values = this.upgradeValues[i];
                int[] valueList = upgradeValueList;
                values[j] = valueList[integerObjectIndex];
                integerObjectIndex++;
                int[] costs = this.upgradeCosts[i];
                int[] costList = upgradeValueList;
                costs[j] = costList[integerObjectIndex];
                integerObjectIndex++;
            }
        }
        return this;
    }

    public void dealloc() {
        F.free(this.currentUpgradeLevels);
        F.free(this.maxUpgradeLevels);
        // Each inner row of upgradeValues and upgradeCosts is passed to F.free before its outer
        // array.
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            F.free(this.upgradeValues[i]);
            F.free(this.upgradeCosts[i]);
        }
        F.free(this.upgradeValues);
        F.free(this.upgradeCosts);
        F.free(this.highestAvailableUpgradeLevels);
        F.free(this.tablets);
    }

    /**
     * Only types below their max get a weight, equal to the undiscounted cost of their next step;
     * the generator inverts the weights before drawing a type index.
     */
    public Core.UpgradeType randomLowestLevelUpgradeType() {
        RandomEventGenerator randomEventGenerator = new RandomEventGenerator(Core.UpgradeType.utCount.value);
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            if (this.currentUpgradeLevels[i] < this.maxUpgradeLevels[i]) {
                randomEventGenerator.setProbability(this.upgradeCosts[i][this.currentUpgradeLevels[i]], i);
            }
        }
        randomEventGenerator.invertProbabilities();
        return Core.UpgradeType.getItem(randomEventGenerator.randomEvent());
    }

    public int ballTypeUpgradeCount() {
        int i = 0;
        // Counts the types from utBallTypeFiery to the last type that have at least one level
        // bought, so ball-type upgrades must stay together at the end of UpgradeType.
        for (int ut = Core.UpgradeType.utBallTypeFiery.value; ut < Core.UpgradeType.utCount.value; ut++) {
            if (this.currentUpgradeLevels[ut] > 0) {
                i++;
            }
        }
        return i;
    }

    public void calculateSummariesAndResetNew(boolean resetNew) {
        int currentAmount = Profile.sharedProfile().currentGoldAmount();
        int currentLevel;
        this.purchasedUpgradeCount = 0;
        this.purchasedUpgradeCost = 0;
        this.availableUpgradeCount = 0;
        this.newAvailableUpgrades = false;
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            currentLevel = currentLevelOfUpgrade(Core.UpgradeType.getItem(i));
            int nextCostOfUpgrade = nextCostOfUpgrade(Core.UpgradeType.getItem(i));
            this.purchasedUpgradeCount += currentLevel;
            // Adds the costs of levels 0 to currentLevel - 1: type 0 at level 2 adds 5000 + 25000
            // = 30000.
            for (int level = 0; level < currentLevel; level++) {
                this.purchasedUpgradeCost += this.upgradeCosts[i][level];
            }
            // A next cost of 0 means the type is maxed, so it is never counted, however much gold
            // there is.
            if (nextCostOfUpgrade != 0 && currentAmount >= nextCostOfUpgrade) {
                this.availableUpgradeCount++;
                // Moving the mark up makes each level raise the flag only once across later calls.
                if (currentLevel > this.highestAvailableUpgradeLevels[i]) {
                    this.newAvailableUpgrades = true;
                    this.highestAvailableUpgradeLevels[i] = currentLevel;
                }
            }
        }
        // Only the flag is cleared; the marks above stay raised, so the levels affordable now will
        // not flag later either.
        if (resetNew) {
            this.newAvailableUpgrades = false;
        }
    }

    public int maxLevelOfUpgrade(Core.UpgradeType upgradeType) {
        return this.maxUpgradeLevels[upgradeType.value];
    }

    public int currentLevelOfUpgrade(Core.UpgradeType upgradeType) {
        return this.currentUpgradeLevels[upgradeType.value];
    }

    public int valueOfUpgrade(Core.UpgradeType upgradeType, int atLevel) {
        // Levels above the max give 0 instead of indexing past the row.
        if (atLevel <= this.maxUpgradeLevels[upgradeType.value]) {
            return this.upgradeValues[upgradeType.value][atLevel];
        }
        return 0;
    }

    public int extraValueAtMaxLevelOfUpgrade(Core.UpgradeType upgradeType) {
        return this.upgradeExtraValuesAtMaxLevel[upgradeType.value];
    }

    public int currentValueOfUpgrade(Core.UpgradeType upgradeType) {
        return this.upgradeValues[upgradeType.value][this.currentUpgradeLevels[upgradeType.value]];
    }

    public int nextValueOfUpgrade(Core.UpgradeType upgradeType) {
        // Returns 0 once the type is maxed, since no next level exists.
        if (this.currentUpgradeLevels[upgradeType.value] < this.maxUpgradeLevels[upgradeType.value]) {
            return this.upgradeValues[upgradeType.value][this.currentUpgradeLevels[upgradeType.value] + 1];
        }
        return 0;
    }

    /**
     * Price paid for the most recent level, at the current discount; level 0 gives 0. Type 0 at
     * level 2 with the tablet gives 25000 × 0.9 = 22500.
     */
    public int currentCostOfUpgrade(Core.UpgradeType upgradeType) {
        int i = 0;
        if (this.currentUpgradeLevels[upgradeType.value] > 0) {
            i = (int) (((float) this.upgradeCosts[upgradeType.value][this.currentUpgradeLevels[upgradeType.value] - 1]) * (this.tablets[Core.TabletType.ttDecreasedUpgradeCost.value] ? 0.9f : 1.0f));
        }
        return i;
    }

    /**
     * Price of the step from the current level, cast from float so fractions are dropped: 5000 ×
     * 0.9 = 4500. At max level the row's final 0 gives 0.
     */
    public int nextCostOfUpgrade(Core.UpgradeType upgradeType) {
        return (int) (((float) this.upgradeCosts[upgradeType.value][this.currentUpgradeLevels[upgradeType.value]]) * (this.tablets[Core.TabletType.ttDecreasedUpgradeCost.value] ? 0.9f : 1.0f));
    }

    /**
     * Does nothing at max level. Raising the mark along with the level keeps the bought level from
     * counting as newly available, and the recount clears the flag. The achievement is reported
     * only when the loop finds every type at its max; the first type still below max returns
     * early.
     */
    public void incrementLevelOfUpgrade(Core.UpgradeType upgradeType) {
        if (this.currentUpgradeLevels[upgradeType.value] < this.maxUpgradeLevels[upgradeType.value]) {
            this.currentUpgradeLevels[upgradeType.value]++;
            this.highestAvailableUpgradeLevels[upgradeType.value] = this.currentUpgradeLevels[upgradeType.value];
            calculateSummariesAndResetNew(true);
            for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
                if (this.currentUpgradeLevels[i] < this.maxUpgradeLevels[i]) {
                    return;
                }
            }
            Profile.sharedProfile().reportAchievement("AncientBricks_PurchaseAllUpgrades_1", 1.0f);
        }
    }

    public boolean isTabletAcquired(Core.TabletType tabletType) {
        return this.tablets[tabletType.value];
    }

    public Core.TabletType acquireRandomTablet() {
        int j;
        int notAcquiredTabletCount = 0;
        for (int i = 0; i < Core.TabletType.ttCount.value; i++) {
            if (!this.tablets[i]) {
                notAcquiredTabletCount++;
            }
        }
        // When no tablet is held yet, the first one is always ttIncreasedPositivePowerUpTime, not
        // a random pick.
        if (notAcquiredTabletCount == Core.TabletType.ttCount.value) {
            j = Core.TabletType.ttIncreasedPositivePowerUpTime.value;
        } else {
            // With one tablet left, this call takes the last one, so the achievement is reported
            // here.
            if (notAcquiredTabletCount == 1) {
                Profile.sharedProfile().reportAchievement("AncientBricks_FindAllTablets_1", 1.0f);
            }
            // Draws k below the number of missing tablets. j then walks past held tablets until k
            // missing ones are passed and it stands on a missing one. With {held, missing, held,
            // missing} and k = 1, j skips 0, passes 1 (k becomes 0), skips 2 and stops at 3.
            notAcquiredTabletCount = F.arc4random() % notAcquiredTabletCount;
            j = 0;
            while (notAcquiredTabletCount > 0 || this.tablets[j]) {
                if (!this.tablets[j]) {
                    notAcquiredTabletCount--;
                }
                j++;
            }
        }
        this.tablets[j] = true;
        this.acquiredTabletCount++;
        // This tablet changes every next cost, so the summaries are rebuilt; resetNew is false so
        // that levels it makes affordable can raise the new flag.
        if (j == Core.TabletType.ttDecreasedUpgradeCost.value) {
            calculateSummariesAndResetNew(false);
        }
        return Core.TabletType.getItem(j);
    }

    /**
     * Keeps the higher level for each type, and tablets are compared the same way and copied when
     * the other side ranks higher. Bit 1 of the result means this copy took something from the
     * other; bit 2 means this copy is ahead somewhere; 3 means both. highestAvailableUpgradeLevels
     * is not merged, and the summaries are rebuilt at the end.
     */
    public int updateWithKVStoreUpgrades(Upgrades kvStoreUpgrades) {
        int result = 0;
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            if (kvStoreUpgrades.currentLevelOfUpgrade(Core.UpgradeType.getItem(i)) > this.currentUpgradeLevels[i]) {
                this.currentUpgradeLevels[i] = kvStoreUpgrades.currentLevelOfUpgrade(Core.UpgradeType.getItem(i));
                result |= 1;
            } else if (kvStoreUpgrades.currentLevelOfUpgrade(Core.UpgradeType.getItem(i)) < this.currentUpgradeLevels[i]) {
                result |= 2;
            }
        }
        for (int tt = 0; tt < Core.TabletType.ttCount.value; tt++) {
            if (A.BtoI(kvStoreUpgrades.isTabletAcquired(Core.TabletType.getItem(tt))) > A.BtoI(this.tablets[tt])) {
                this.tablets[tt] = kvStoreUpgrades.isTabletAcquired(Core.TabletType.getItem(tt));
                // Counts each tablet copied in, keeping the tally in step with the flags.
                this.acquiredTabletCount++;
                result |= 1;
            } else if (A.BtoI(kvStoreUpgrades.isTabletAcquired(Core.TabletType.getItem(tt))) < A.BtoI(this.tablets[tt])) {
                result |= 2;
            }
        }
        calculateSummariesAndResetNew(true);
        return result;
    }

    /**
     * Setting the marks to -1 puts every level 0 above its mark, so the recount records affordable
     * first steps as seen while resetNew keeps the flag cleared.
     */
    public void reset() {
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            this.currentUpgradeLevels[i] = 0;
            this.highestAvailableUpgradeLevels[i] = -1;
        }
        for (int tt = 0; tt < Core.TabletType.ttCount.value; tt++) {
            this.tablets[tt] = false;
        }
        this.acquiredTabletCount = 0;
        calculateSummariesAndResetNew(true);
    }

    /**
     * Reads a record count, then for each record a saved id translated through
     * upgradeTypeBySavedId, a block size, and the current level and highest mark read with that
     * size. Types with no record keep their previous values. Tablets follow in the same shape with
     * one int per record, where only 1 means acquired, and acquiredTabletCount is rebuilt from the
     * loaded flags alone.
     */
    public void loadFromData(final NSData data, IntRef offset) {
        D.h("upgrades");
        int i = data.getIntAtIndex(offset);
        while (true) {
            // Counts records down; a stored count of 0 reads no records.
            int remaining = i - 1;
            if (i == 0) {
                break;
            }
            D.h("upgradeTypeBySavedId");
            final int upgradeType = upgradeTypeBySavedId[data.getIntAtIndex(offset)];
            D.indentRight();
            D.h("dataSize");
            IntRef extractIntRefForBlockWithOffset = new IntRef(data.getIntAtIndex(offset));
            D.h("currentUpgradeLevels[%d]", new Object[]{Integer.valueOf(upgradeType)});
            this.currentUpgradeLevels[upgradeType] = data.getIntAtIndex(offset, extractIntRefForBlockWithOffset);
            D.h("highestAvailableUpgradeLevels[%d]", new Object[]{Integer.valueOf(upgradeType)});
            this.highestAvailableUpgradeLevels[upgradeType] = data.getIntAtIndex(offset, extractIntRefForBlockWithOffset);
            D.indentLeft();
            i = remaining;
        }
        this.acquiredTabletCount = 0;
        D.h("tablest");
        int tabletCount = data.getIntAtIndex(offset);
        while (true) {
            int j = tabletCount - 1;
            if (tabletCount == 0) {
                break;
            }
            D.h("tabletTypeBySavedId");
            int tabletType = tabletTypeBySavedId[data.getIntAtIndex(offset)];
            D.indentRight();
            D.h("tabletTypeBySavedId");
            IntRef extractIntRefForBlockWithOffset2 = new IntRef(data.getIntAtIndex(offset));
            D.h("tablets [%d]", new Object[]{Integer.valueOf(tabletType)});
            this.tablets[tabletType] = data.getIntAtIndex(offset, extractIntRefForBlockWithOffset2) == 1;
            D.h("acquiredTabletCount [%d]", new Object[]{Integer.valueOf(tabletType)});
            this.acquiredTabletCount += this.tablets[tabletType] ? 1 : 0;
            D.indentLeft();
            tabletCount = j;
        }
        // Summaries depend on the loaded levels and tablets, so they are rebuilt last.
        calculateSummariesAndResetNew(true);
    }

    /**
     * Writes every type and tablet as its saved id followed by a size-prefixed block filled by the
     * callback. The order inside the block (level, then highest mark) must match what loadFromData
     * reads.
     */
    public void saveToData(final NSMutableData data) {
        D.h("upgrades");
        data.appendInt(Core.UpgradeType.utCount.value);
        for (int i = 0; i < Core.UpgradeType.utCount.value; i++) {
            D.h("savedIdByUpgradeType [%d]", new Object[]{Integer.valueOf(i)});
            data.appendInt(savedIdByUpgradeType[i]);
            // Copied to a final local so the anonymous callback captures this iteration's index.
            final int upgradeType = i;
            data.appendBytesWithSizePrefix(new Callback() {
                @Override
                public void run() {
                    D.h("currentUpgradeLevels");
                    data.appendInt(Upgrades.this.currentUpgradeLevels[Core.UpgradeType.getItem(upgradeType).value]);
                    D.h("upgrades highestAvailableUpgradeLevels");
                    data.appendInt(Upgrades.this.highestAvailableUpgradeLevels[Core.UpgradeType.getItem(upgradeType).value]);
                }
            });
        }
        D.h("Core.TabletType.ttCount ");
        data.appendInt(Core.TabletType.ttCount.value);
        for (int tt = 0; tt < Core.TabletType.ttCount.value; tt++) {
            D.h("savedIdByTabletType [%d]", new Object[]{Integer.valueOf(tt)});
            data.appendInt(savedIdByTabletType[tt]);
            final int tabletType = tt;
            data.appendBytesWithSizePrefix(new Callback() {
                @Override
                public void run() {
                    D.h("currentUpgradeLevels ");
                    data.appendInt(Upgrades.this.tablets[Core.TabletType.getItem(tabletType).value] ? 1 : 0);
                }
            });
        }
    }
}
