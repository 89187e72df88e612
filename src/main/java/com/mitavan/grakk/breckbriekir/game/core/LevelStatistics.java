/*
 * Holds per-level play statistics, updates them when a level ends, merges them with a copy from a
 * key-value store, and reads and writes them as a size-prefixed binary record. levelFinished takes
 * its results from the profile's current level instance. updateWithKVStoreStatistics adopts the
 * better value of each field and reports which side was ahead. saveToData and loadFromData must
 * handle the fields in the same order. The relic, brick and streak fields exist only when
 * levelIndex is -1, and the mine fields only when the mode is also mine or gmCount.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.mitavan.grakk.breckbriekir.game.core.Core.GameMode;
import com.mitavan.grakk.breckbriekir.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

import static com.mitavan.grakk.breckbriekir.game.core.Core.gameModeBestTimeUseMax;

public class LevelStatistics  {
    /**
     * Every counter starts at zero. A bestTime of 0 means no time has been recorded yet, and both
     * levelFinished and the merge treat it as empty rather than as a best of zero.
     */
    public int levelIndex, levelGroupIndex, timesPlayed, totalGold, totalTime, bestGold, bestTime, relicsCollected,
            bricksDestroyed, bestMineDepth, mineWagonsDestroyed, mineGrinderStopTimes, longestStreak, difficulty;
    /**
     * Never null after construction, because the constructor sets the first GameMode item. gmCount
     * is stored here as a mode too: it skips bestTime in levelFinished and switches on the mine
     * fields.
     */
    public GameMode gameMode;


    /**
     * Sets only the identifying fields and returns this so creation and setup can be chained; the
     * counters stay as they are.
     */
    public LevelStatistics initWithGameMode(final GameMode aGameMode, final int aDifficulty, final int aLevelIndex, final int aLevelGroupIndex) {
        gameMode = aGameMode;
        difficulty = aDifficulty;
        levelIndex = aLevelIndex;
        levelGroupIndex = aLevelGroupIndex;
        return this;
    }

    public LevelStatistics () {
        gameMode = GameMode.getItem(0);
    }

    public LevelStatistics initFromData(final NSData data, final IntRef aPos, final boolean forStore) {
        loadFromData(data, aPos, forStore);
        return this;
    }

    /**
     * multiplier scales only the gold, and the time is the level's elapsed time cut to a whole
     * number. Example: 40 gold with multiplier 2 adds 80 to totalGold, and 80 is what gets
     * compared with bestGold.
     */
    public void levelFinished(final boolean won, final int multiplier) {
        LevelInst level = Profile.sharedProfile().levelInst;

        int earnedGold = level.goldEarned*multiplier;
        int spentTime = (int)level.elapsedTime();
        
        // Only wins count as plays, while the gold and time below are added for losses too.
        if(won) {
            timesPlayed++;
        }
        
        totalGold += earnedGold;
        totalTime += spentTime;

        bestGold = M.MAX(bestGold, earnedGold);
        // A stored bestTime of 0 takes the new time as is. After that, gameModeBestTimeUseMax
        // picks which helper combines the old and new times; the merge uses the same flag to
        // decide whether a greater or a smaller bestTime wins.
        if(gameMode != GameMode.gmCount) {
            if(bestTime > 0) {
                if(gameModeBestTimeUseMax[gameMode.value]) {
                    spentTime = M.MAX(bestTime, spentTime);
                } else {
                    spentTime = M.MIN(bestTime, spentTime);
                }
            }
            bestTime = spentTime;
        }

        // Only records with levelIndex -1 gather relics, bricks and streaks, the same condition
        // under which saveToData writes them.
        if(levelIndex == -1) {
            relicsCollected += level.relicsPickedUp.count();
            bricksDestroyed += level.bricksDestroyed;
            longestStreak = M.MAX(longestStreak, level.longestStreak);

            // The cast to MineLevelInst relies on the running level being in mine mode. The record
            // itself must be a mine or gmCount record, the only modes whose mine fields are saved.
            if(level.gameMode == GameMode.gmMine && (gameMode == GameMode.gmMine || gameMode == GameMode.gmCount)) {
                bestMineDepth = M.MAX(bestMineDepth, ((MineLevelInst) level).depth());
                mineWagonsDestroyed += ((MineLevelInst) level).wagonsDestroyed;
                mineGrinderStopTimes += ((MineLevelInst) level).grinderStopTimes;
            }

        }

    }

    /**
     * Lowers timesPlayed only from 1 to 0; any other count, including 0, is left unchanged.
     */
    public void finishedLevelRestarted() {
        if (timesPlayed == 1) {
            timesPlayed -= 1;
        }

    }

    /**
     * Merges another record field by field. Bit 1 of the result means aStats had a better value,
     * which was copied in; bit 2 means this record had the better value. Example: local
     * timesPlayed 5 against remote 7, and local totalGold 500 against remote 300, sets timesPlayed
     * to 7 and returns 3. Equal records return 0.
     */
    public int updateWithKVStoreStatistics(LevelStatistics aStats) {
        int result = 0;

        if (aStats.timesPlayed > timesPlayed) {
            timesPlayed = aStats.timesPlayed;
            result |= 1;
        } else if (aStats.timesPlayed < timesPlayed) {
            result |= 2;
        }

        if (aStats.totalGold > totalGold) {
            totalGold = aStats.totalGold;
            result |= 1;
        } else if (aStats.totalGold < totalGold) {
            result |= 2;
        }

        if (aStats.totalTime > totalTime) {
            totalTime = aStats.totalTime;
            result |= 1;
        } else if (aStats.totalTime < totalTime) {
            result |= 2;
        }

        if (aStats.bestGold > bestGold) {
            bestGold = aStats.bestGold;
            result |= 1;
        } else if (aStats.bestGold < bestGold) {
            result |= 2;
        }

        // A positive remote time replaces a zero local one, and a positive local time beats a zero
        // remote one. Otherwise the mode's flag decides whether the greater or the smaller time
        // wins, and equal times set no bit.
        if ((aStats.bestTime > 0) &&
                (bestTime == 0 ||
                        (gameModeBestTimeUseMax[gameMode.getValue()] && (aStats.bestTime > bestTime)) ||
                        (!gameModeBestTimeUseMax[gameMode.getValue()] && (aStats.bestTime < bestTime)))) {
            bestTime = aStats.bestTime;
            result |= 1;
        } else if (bestTime > 0 &&
                (aStats.bestTime == 0 ||
                        (gameModeBestTimeUseMax[gameMode.getValue()] && (bestTime > aStats.bestTime)) ||
                        (!gameModeBestTimeUseMax[gameMode.getValue()] && (bestTime < aStats.bestTime)))) {
            result |= 2;
        }

        // Extra fields are compared under the same levelIndex and mode conditions under which they
        // are serialized.
        if (levelIndex == -1) {
            if (aStats.relicsCollected > relicsCollected) {
                relicsCollected = aStats.relicsCollected;
                result |= 1;
            } else if (aStats.relicsCollected < relicsCollected) {
                result |= 2;
            }
            if (aStats.bricksDestroyed > bricksDestroyed) {
                bricksDestroyed = aStats.bricksDestroyed;
                result |= 1;
            } else if (aStats.bricksDestroyed < bricksDestroyed) {
                result |= 2;
            }
            if (aStats.longestStreak > longestStreak) {
                longestStreak = aStats.longestStreak;
                result |= 1;
            } else if (aStats.longestStreak < longestStreak) {
                result |= 2;
            }

            if (gameMode == GameMode.gmMine || gameMode == GameMode.gmCount) {
                if (aStats.bestMineDepth > bestMineDepth) {
                    bestMineDepth = aStats.bestMineDepth;
                    result |= 1;
                } else if (aStats.bestMineDepth < bestMineDepth) {
                    result |= 2;
                }
                if (aStats.mineWagonsDestroyed > mineWagonsDestroyed) {
                    mineWagonsDestroyed = aStats.mineWagonsDestroyed;
                    result |= 1;
                } else if (aStats.mineWagonsDestroyed < mineWagonsDestroyed) {
                    result |= 2;
                }
                if (aStats.mineGrinderStopTimes > mineGrinderStopTimes) {
                    mineGrinderStopTimes = aStats.mineGrinderStopTimes;
                    result |= 1;
                } else if (aStats.mineGrinderStopTimes < mineGrinderStopTimes) {
                    result |= 2;
                }
            }
            
        }
        return result;
    }

    /**
     * The first value read is the record's size limit, which is passed to every later read.
     * gameMode and levelIndex come first because they decide which optional fields follow.
     * forStore does not change which bytes are read.
     */
    public void loadFromData(final NSData aData, final IntRef aPos, final boolean forStore) {
        D.h();
        D.e(D.isFlagOn(D.NSDATA_TRACE_ENABLED), true, "LevelStatistics");
        D.indentRight();
        IntRef limit = new IntRef();
        D.h( "limit");
        limit = aData.getBytes(limit, aPos, F.sizeof(limit));
        
        D.h("gameMode");
        gameMode = GameMode.getFromData(aData, aPos, limit);
        D.h("levelIndex");
        levelIndex = aData.getBytes(levelIndex,aPos,F.sizeof(levelIndex),limit);
        if(!forStore) {D.h("levelGroupIndex");}
        levelGroupIndex = aData.getBytes(levelGroupIndex,aPos,F.sizeof(levelGroupIndex),limit);
        D.h("timesPlayed");
        timesPlayed = aData.getBytes(timesPlayed,aPos,F.sizeof(timesPlayed),limit);
        D.h("totalGold");
        totalGold = aData.getBytes(totalGold,aPos,F.sizeof(totalGold),limit);
        D.h("totalTime");
        totalTime = aData.getBytes(totalTime,aPos,F.sizeof(totalTime),limit);
        D.h("bestGold");
        bestGold = aData.getBytes(bestGold,aPos,F.sizeof(bestGold),limit);
        D.h("bestTime");
        bestTime = aData.getBytes(bestTime,aPos,F.sizeof(bestTime),limit);

        if(levelIndex == -1) {
            D.h("relicsCollected");
            relicsCollected = aData.getBytes(relicsCollected,aPos,F.sizeof(relicsCollected),limit);
            D.h("bricksDestroyed");
            bricksDestroyed = aData.getBytes(bricksDestroyed,aPos,F.sizeof(bricksDestroyed),limit);
            D.h("longestStreak");
            longestStreak = aData.getBytes(longestStreak,aPos,F.sizeof(longestStreak),limit);

            if(gameMode == GameMode.gmMine || gameMode == GameMode.gmCount) {
                D.h("bestMineDepth");
                bestMineDepth = aData.getBytes(bestMineDepth,aPos,F.sizeof(bestMineDepth),limit);
                D.h("mineWagonsDestroyed");
                mineWagonsDestroyed = aData.getBytes(mineWagonsDestroyed,aPos,F.sizeof(mineWagonsDestroyed),limit);
                D.h("mineGrinderStopTimes");
                mineGrinderStopTimes = aData.getBytes(mineGrinderStopTimes,aPos,F.sizeof(mineGrinderStopTimes),limit);
            }
        }
        
        // difficulty is read only when limit.value is still positive after the fields above. A
        // record without it gets 0 for a normal level and -1 for levelIndex -1.
        if(limit.value > 0) {
            difficulty = aData.getBytes(difficulty,aPos,F.sizeof(difficulty),limit);
        } else {
            difficulty = (levelIndex != -1) ? 0 : -1;
        }

        D.indentLeft();
    }

    /**
     * The callback's appends go inside a size prefix, which loadFromData reads back as its limit.
     * A field added here must be read at the same point in loadFromData.
     */
    public void saveToData(final NSMutableData aData, final boolean forStore) {
        D.h("LevelStatistics");
        aData.appendBytesWithSizePrefix(new Callback() { @Override public void run() {

            D.h("gameMode");
            aData.appendBytes(gameMode.getValue(), F.sizeof(gameMode));
            D.h("levelIndex");
            aData.appendBytes(levelIndex, F.sizeof(levelIndex));
            if(!forStore) {D.h("levelGroupIndex");}
            aData.appendBytes(levelGroupIndex, F.sizeof(levelGroupIndex));
            D.h("timesPlayed");
            aData.appendBytes(timesPlayed, F.sizeof(timesPlayed));
            D.h("totalGold");
            aData.appendBytes(totalGold, F.sizeof(totalGold));
            D.h("totalTime");
            aData.appendBytes(totalTime, F.sizeof(totalTime));
            D.h("bestGold");
            aData.appendBytes(bestGold, F.sizeof(bestGold));
            D.h("bestTime");
            aData.appendBytes(bestTime, F.sizeof(bestTime));

            if(levelIndex == -1) {
                D.h("relicsCollected");
                aData.appendBytes(relicsCollected, F.sizeof(relicsCollected));
                D.h("bricksDestroyed");
                aData.appendBytes(bricksDestroyed, F.sizeof(bricksDestroyed));
                D.h("longestStreak");
                aData.appendBytes(longestStreak, F.sizeof(longestStreak));

                if(gameMode == GameMode.gmMine || gameMode == GameMode.gmCount) {
                    D.h("bestMineDepth");
                    aData.appendBytes(bestMineDepth, F.sizeof(bestMineDepth));
                    D.h("mineWagonsDestroyed");
                    aData.appendBytes(mineWagonsDestroyed, F.sizeof(mineWagonsDestroyed));
                    D.h("mineGrinderStopTimes");
                    aData.appendBytes(mineGrinderStopTimes, F.sizeof(mineGrinderStopTimes));
                }
            }
            // Written last and without any condition, which lets loadFromData detect it from the
            // remaining limit.
            aData.appendBytes(difficulty, F.sizeof(difficulty));
        }}
        );
    }





}
