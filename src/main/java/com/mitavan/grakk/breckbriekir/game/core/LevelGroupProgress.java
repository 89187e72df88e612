/*
 * Tracks one run through a group of levels: the next level, the balls left and how often the run
 * restarted. levelFinished advances or restarts the run. updateWithKVStoreProgress merges in a
 * copy held in a key-value store. loadFromData and saveToData handle a size-prefixed record in two
 * layouts: a full one, and a store one that keeps only a completion flag in place of levelIndex
 * and ballsLeft. Reads must follow the exact order in which the fields are written.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class LevelGroupProgress {

	public int levelCount;
    public int levelIndex;//Equals levelCount if finished, -1 if no information
    public Core.GameMode gameMode = Core.GameMode.getItem(0);
    public int ballsLeft;
    public int ballCount;
    public int rewardGoldAmount;
    public int levelGroupIndex;
    public int firstLevelIndex;
    public int timesReset;
    public int difficulty;

    /**
     * ballsLeft starts full, and levelIndex and timesReset keep their default of 0.
     */
    public LevelGroupProgress initWithGameMode(Core.GameMode aGameMode, int aDifficulty, int aLevelGroupIndex, int aLevelCount, int aBallCount, int aRewardGoldAmount, int aFirstLevelIndex)
    {
		gameMode = aGameMode;
        difficulty = aDifficulty;
        levelGroupIndex = aLevelGroupIndex;
        levelCount = aLevelCount;
        ballsLeft = aBallCount;
        ballCount = aBallCount;
        rewardGoldAmount = aRewardGoldAmount;
        firstLevelIndex = aFirstLevelIndex;
        return this;
    }

    public LevelGroupProgress initFromData(NSData data, IntRef index, boolean forStore)
    {
        loadFromData(data, index, forStore);
        return this;
    }

    /**
     * Does nothing once the group is complete. Success moves on and carries over the current
     * level's lives; failure restarts from level 0 with the full ball count. With levelCount 5,
     * finishing level 4 sets levelIndex to 5, which freezes the progress.
     */
    public void levelFinished(boolean finished)
    {
        if (levelIndex != levelCount)
        {
            if (finished)
            {
                ++levelIndex;
                ballsLeft = Profile.sharedProfile().levelInst.lives;
            }
            else
            {
                levelIndex = 0;
                ballsLeft = ballCount;
                ++timesReset;
            }
        }
    }

    /**
     * Returns a bit mask: 1 when this object took something from the store copy, 2 when it holds
     * something the store copy lacks. Only completion and a higher reset count are adopted, never
     * a partial levelIndex. Both bits can be set: a complete store copy with fewer resets than
     * this object gives 3.
     */
    public int updateWithKVStoreProgress(LevelGroupProgress kvStoreProgress)
    {
        int mergeResult = 0;
        if ((kvStoreProgress.levelIndex == levelCount) && (levelIndex < levelCount))
        {
            levelIndex = levelCount;
            mergeResult |= 1;
        }
        else if ((kvStoreProgress.levelIndex < levelCount) && (levelIndex == levelCount))
        {
            mergeResult |= 2;
        }
        if (kvStoreProgress.timesReset > timesReset)
        {
            timesReset = kvStoreProgress.timesReset;
            mergeResult |= 1;
        }
        else if (kvStoreProgress.timesReset < timesReset)
        {
            mergeResult |= 2;
        }
        return mergeResult;
    }

    public void loadFromData(final NSData data, IntRef index, boolean forStore) {
        final LevelGroupProgress levelGroupProgress = this;
        final boolean _forStore = forStore;
        {
			D.h();
            D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "LevelGroupProgress");
			D.indentRight();
            IntRef limit = new IntRef();
			D.h("limit");
			// The size prefix written by appendBytesWithSizePrefix comes first. Every later read
			// passes limit, so it stays within this record.
			limit = data.getBytes(limit, index, F.sizeof(limit));
            D.h("gameMode");
            levelGroupProgress.gameMode = Core.GameMode.getFromData(data, index, limit);
			D.h("levelGroupIndex");
			levelGroupProgress.levelGroupIndex = data.getBytes(levelGroupProgress.levelGroupIndex, index, F.sizeof(levelGroupProgress.levelGroupIndex), limit);
            D.h("levelCount");
			levelGroupProgress.levelCount = data.getBytes(levelGroupProgress.levelCount, index, F.sizeof(levelGroupProgress.levelCount), limit);
            D.h("ballCount");
			levelGroupProgress.ballCount = data.getBytes(levelGroupProgress.ballCount, index, F.sizeof(levelGroupProgress.ballCount), limit);
			D.h("rewardGoldAmount");
			levelGroupProgress.rewardGoldAmount = data.getBytes(levelGroupProgress.rewardGoldAmount, index, F.sizeof(levelGroupProgress.rewardGoldAmount), limit);
            D.h("firstLevelIndex");
			levelGroupProgress.firstLevelIndex = data.getBytes(levelGroupProgress.firstLevelIndex, index, F.sizeof(levelGroupProgress.firstLevelIndex), limit);
			// The store layout keeps only a completion flag, which maps back to levelCount or 0,
			// so levelCount must already be read. ballsLeft is left unchanged in that case.
			if (!_forStore)
            {
                D.h("levelIndex");
				levelGroupProgress.levelIndex = data.getBytes(levelGroupProgress.levelIndex, index, F.sizeof(levelGroupProgress.levelIndex), limit);
				D.h("ballsLeft");
				levelGroupProgress.ballsLeft = data.getBytes(levelGroupProgress.ballsLeft, index, F.sizeof(levelGroupProgress.ballsLeft), limit);
            }
            else
            {
                D.h("levelIndex");
                levelGroupProgress.levelIndex = data.getBoolAtIndex(index, limit) ? levelGroupProgress.levelCount : 0;
            }
			D.h("timesReset");
			levelGroupProgress.timesReset = data.getBytes(levelGroupProgress.timesReset, index, F.sizeof(levelGroupProgress.timesReset), limit);
            // Difficulty is read only if the record has bytes left. Records without it get -1 when
            // levelIndex is -1 and 0 otherwise.
            if (limit.value > 0)
            {
				levelGroupProgress.difficulty = data.getBytes(levelGroupProgress.difficulty, index, F.sizeof(levelGroupProgress.difficulty), limit);
            }
            else
            {
                levelGroupProgress.difficulty = levelGroupProgress.levelIndex == -1 ? -1 : 0;
            }
			D.indentLeft();
        }
    }

    /**
     * Writes a size-prefixed block in the order loadFromData reads it. forStore must be the same
     * on both sides, or the layouts disagree.
     */
    public void saveToData(final NSMutableData data, boolean forStore) {
        final boolean _forStore = forStore;
        final LevelGroupProgress _levelGroupProgress = this;
        {
			D.h("LevelGroupProgresses");
            data.appendBytesWithSizePrefix(new Callback() {
                public void run() {
                    D.h("gameMode");
                    data.appendBytes(_levelGroupProgress.gameMode.getValue(), F.sizeof(gameMode));
                    D.h("levelGroupIndex");
					data.appendBytes(_levelGroupProgress.levelGroupIndex, F.sizeof(_levelGroupProgress.levelGroupIndex));
                    D.h("levelCount");
					data.appendBytes(_levelGroupProgress.levelCount, F.sizeof(_levelGroupProgress.levelCount));
                    D.h("ballCount");
					data.appendBytes(_levelGroupProgress.ballCount, F.sizeof(_levelGroupProgress.ballCount));
					D.h("rewardGoldAmount");
					data.appendBytes(_levelGroupProgress.rewardGoldAmount, F.sizeof(_levelGroupProgress.rewardGoldAmount));
                    D.h("firstLevelIndex");
					data.appendBytes(_levelGroupProgress.firstLevelIndex, F.sizeof(_levelGroupProgress.firstLevelIndex));
                    if (!_forStore)
                    {
                        D.h("levelIndex");
						data.appendBytes(_levelGroupProgress.levelIndex, F.sizeof(_levelGroupProgress.levelIndex));
						D.h("ballsLeft");
						data.appendBytes(_levelGroupProgress.ballsLeft, F.sizeof(_levelGroupProgress.ballsLeft));
                    }
                    else
                    {
                        D.h("levelIndex");
                        data.appendBool(_levelGroupProgress.levelIndex == _levelGroupProgress.levelCount);
                    }
					D.h("timesReset");
					data.appendBytes(_levelGroupProgress.timesReset, F.sizeof(_levelGroupProgress.timesReset));
					// Last field, so loadFromData can treat it as optional by checking the
					// remaining limit.
					data.appendBytes(_levelGroupProgress.difficulty, F.sizeof(_levelGroupProgress.difficulty));
                }
            });
        }
    }
}
