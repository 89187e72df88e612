/*
 * Represents one mission: its game mode, type, objective, progress counters, timing and reward. It
 * is set up either from explicit values (initWithGameMode) or from serialized bytes
 * (initFromData), and both paths end by building the cached objective text and the expiration
 * time. Progress calls update the done counter and call the text generator with progressOnly true,
 * so the objective text and expiration are not rebuilt. saveToData writes a size-prefixed block of
 * the objective fields, then the reward, then the start time, and loadFromData reads them back in
 * that same order.
 */
package com.mitavan.grakk.breckbriekir.game.core.mission;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class Mission {
    public Core.GameMode gameMode;
    public Core.MissionType type;
    public Core.MissionObjectiveType objectiveType;
    public MissionReward reward;
    public int objectiveDetail;
    public int objectiveDifficulty;
    public int objectiveAmount;
    /**
     * Current progress, kept in the range 0 to objectiveAmount by incrementObjectiveAmountDone.
     */
    public int objectiveAmountDone;
    /**
     * Progress at the last objectiveAmountDoneIterated call; it is the start point when the amount
     * text is interpolated.
     */
    public int prevObjectiveAmountDone;
    /**
     * Seconds from NSDate's reference date; expirationTime is derived from it.
     */
    public double startTime;
    /**
     * Set to -1 for types that are neither daily nor weekly, meaning no expiry.
     */
    public double expirationTime;
    public String objectiveText;
    public String objectiveAmountText;
    public Mission()
    {
        gameMode = Core.GameMode.getItem(0);
        type = Core.MissionType.getItem(0);
        objectiveType = Core.MissionObjectiveType.getItem(0);
    }
    /**
     * startTime is stamped before generateTextProgressOnly(false) runs, because that call computes
     * expirationTime from startTime.
     */
    public Mission initWithGameMode(Core.GameMode aGameMode,
                                            Core.MissionType aType,
                                            Core.MissionObjectiveType anObjectiveType,
                                            int anObjectiveDifficulty,
                                            int anObjectiveDetail,
                                            int anObjectiveAmount,
                                            Core.MissionRewardType rewardType,
                                            int rewardAmount,
                                            int rewardDuration)
    {
        gameMode = aGameMode;
        type = aType;
        objectiveType = anObjectiveType;
        objectiveDifficulty = anObjectiveDifficulty;
        objectiveDetail = anObjectiveDetail;
        objectiveAmount = anObjectiveAmount;
        reward = new MissionReward().initWithType(rewardType, rewardAmount, rewardDuration);
        startTime = NSDate.timeIntervalSinceReferenceDate();
        // precalculated text items
        generateTextProgressOnly(false);
        // done
        return this;
    }
    /**
     * The reward object must exist before loadFromData, which calls reward.loadFromData on it.
     */
    public Mission initFromData(NSData data, IntRef index)
    {
        // create default objects
        reward = new MissionReward().init();
        // load values from data
        loadFromData(data, index);
        // done
        return this;
    }
    /**
     * With progressOnly true, only objectiveAmountText is touched; the objective sentence and
     * expirationTime keep their values.
     */
    public void generateTextProgressOnly(boolean progressOnly)
    {
        if (!progressOnly)
        {
            // objective text
            objectiveText = objectiveTexts[objectiveType.getValue()][0];
            // Ad-hoc texts are level-finishing conditions such as "with Speed Ball.", so they are
            // appended to a lead-in sentence. In mine mode the faster-grinder depth is (1 + 0.5 *
            // difficulty) * 100 * (1 + detail / 100); difficulty 2 and detail 50 give 2 * 100 *
            // 1.5 = 300m, and every other objective uses 100m. The inserted "%d%%" is not expanded
            // by %s, so the second format below turns it into "50%".
            if (adHocObjectives[objectiveType.getValue()])
            {
                objectiveText = gameMode == Core.GameMode.gmMine ? String.format(Locale.US, "Reach %.0fm depth %s", (objectiveType == Core.MissionObjectiveType.motFinishLevelWithFasterGrinder) ? (1f + 0.5f * objectiveDifficulty) *
                        100f * (1f + objectiveDetail / 100f) : 100f, objectiveText) : String.format(Locale.US, "Finish the current level %s", objectiveText);
                // ad-hoc texts may still hold a placeholder for the objective detail
                if (objectiveText.indexOf("%") != -1)
                    objectiveText = String.format(Locale.US, objectiveText, objectiveDetail);
            }
            else
                objectiveText = String.format(Locale.US, objectiveText, objectiveAmount, (objectiveAmount != 1) ? objectiveTexts[objectiveType.getValue()][1] : "");
            // expiration date / initial end time
            expirationTime = type == Core.MissionType.mtDaily ? startTime + 86400.0 : (type == Core.MissionType.mtWeekly ? startTime + 604800.0 : -1.0);
        }
        // objective amount text
        objectiveAmountText = objectiveAmountTextWithIterationRatio(1f);
    }

    public float timeElapsed()
    {
        return (float)(NSDate.timeIntervalSinceReferenceDate() - startTime);
    }
    /**
     * A -1 expiration is returned unchanged so callers can tell "no expiry" apart; otherwise the
     * result is clamped at 0 once the time has passed.
     */
    public float timeLeft()
    {
        return (float) (expirationTime < 0.0 ? expirationTime : M.MAX(expirationTime - NSDate.timeIntervalSinceReferenceDate(), 0.0));
    }
    /**
     * The suffix is shown only while the mission is unfinished and not of type mtCount: timed
     * types show the remaining time, others show "(bonus)".
     */
    public String objectiveTextWithTypeSuffix()
    {
        return objectiveAmountDone != objectiveAmount && type != Core.MissionType.mtCount ? ((type == Core.MissionType.mtDaily || type == Core.MissionType.mtWeekly) ? String.format(Locale.US, "%s (%s left)", objectiveText, Util.timeToStrLong((int) M.MAX(expirationTime - NSDate.timeIntervalSinceReferenceDate(), 0.0))) : String.format(Locale.US, "%s (bonus)", objectiveText)) : objectiveText;
    }
    /**
     * At ratio 1, an existing cached text is returned. Otherwise the shown count is interpolated
     * and truncated, e.g. prev 2, done 6, ratio 0.5 gives 4.
     */
    public String objectiveAmountTextWithIterationRatio(float iterationRatio)
    {
        return (iterationRatio == 1f && objectiveAmountText != null) ? objectiveAmountText : String.format(Locale.US, "", (int)(M.truncf(M.lerp(prevObjectiveAmountDone, objectiveAmountDone, iterationRatio))),
                objectiveAmountSuffixes[objectiveType.getValue()], objectiveAmount, objectiveAmountSuffixes[objectiveType.getValue()]);
    }
    public void incrementObjectiveAmountDone(int amountDone) {
        // Overshoot is clamped, e.g. 8 done of 10 plus 5 gives 10.
        objectiveAmountDone = M.MIN(objectiveAmountDone + amountDone, objectiveAmount);
        generateTextProgressOnly(true);
    }
    /**
     * Called once an animation step has shown the current count, so the next interpolation starts
     * from it.
     */
    public void objectiveAmountDoneIterated()
    {
        prevObjectiveAmountDone = objectiveAmountDone;
    }
    /**
     * A size header is read first, and each enum and int field is read bounded by it; the field
     * order must match the block written in saveToData. The reward and startTime lie outside that
     * block. expirationTime is not stored: it is rebuilt from startTime by the final
     * generateTextProgressOnly(false).
     */
    public void loadFromData(NSData data, IntRef index)
    {
        IntRef dataSize = new IntRef();
        dataSize = data.getBytes(dataSize, index, F.sizeof(dataSize.value));
        gameMode = Core.GameMode.getFromData(data, index, dataSize);
        type = Core.MissionType.getFromData(data, index, dataSize);
        objectiveType = Core.MissionObjectiveType.getFromData(data, index, dataSize);
        objectiveDetail = data.getBytes(objectiveDetail, index, F.sizeof(objectiveDetail), dataSize);
        objectiveAmount = data.getBytes(objectiveAmount, index, F.sizeof(objectiveAmount), dataSize);
        objectiveAmountDone = data.getBytes(objectiveAmountDone, index, F.sizeof(objectiveAmountDone), dataSize);
        objectiveDifficulty = data.getBytes(objectiveDifficulty, index, F.sizeof(objectiveDifficulty), dataSize);
        // Syncing the previous count means a freshly loaded mission starts with no pending
        // interpolation.
        prevObjectiveAmountDone = objectiveAmountDone;
        reward.loadFromData(data, index);
        startTime = data.getBytes(startTime, index, F.sizeof(startTime));
        // precalculated text items
        generateTextProgressOnly(false);
    }
    /**
     * The callback's appends are wrapped with a size prefix, which is the header loadFromData
     * reads before its bounded fields.
     */
    public void saveToData(final NSMutableData data)
    {
        data.appendBytesWithSizePrefix(
                new Callback()
                {
                    @Override
                    public void run()
                    {
                        data.appendBytes(gameMode.getValue());
                        data.appendBytes(type.getValue());
                        data.appendBytes(objectiveType.getValue());
                        data.appendBytes(objectiveDetail);
                        data.appendBytes(objectiveAmount);
                        data.appendBytes(objectiveAmountDone);
                        data.appendBytes(objectiveDifficulty, F.sizeof(objectiveDifficulty));
                    }
                }
        );
        reward.saveToData(data);
        data.appendBytes(startTime);
    }

    // Manifest constants
    static final boolean[] adHocObjectives = {false, false, true, true, true, true, true, false, false, false, false, false, false, false, false, true, true, false, false, false, false};

    /**
     * Rows are indexed by the objective type value and must stay aligned with adHocObjectives:
     * column 0 is the format and column 1 is the plural suffix.
     */
    static final String objectiveTexts[][] = {{"Finish %d level%s.", ""}, {"Finish %d secret level%s.", ""}, {"without any Power-Ups.", ""}, {"with all Negative Power-Ups.", ""}, {"with Speed Ball.", ""}, {"with Small Paddle.", ""}, {"with Inverted Paddle.", ""}, {"Reach %dm%s depth in the mine.", ""}, {"Accumulate a total depth of %dm%s in the mine.", ""}, {"Collect %d gold%s.", ""}, {"Collect %d key%s.", ""}, {"Save a total of %d ball%s at the end of levels.", ""}, {"Destroy %d wagon%s in the mine.", ""}, {"Acquire a streak bonus of %d gold.", ""}, {"Stop the grinder %d time%s in the mine.", ""}, {"with a M.single Ball.", ""}, {"with %d%% increased grinder speed.", ""}, {"Destroy %d brick%s with fire.", ""}, {"Destroy %d frozen brick%s.", ""}, {"Destroy %d brick%s with lightning.", ""}, {"Destroy %d brick%s with plasma energy.", ""}};
    /**
     * Indexed by the objective type value, like objectiveTexts.
     */
    static final String objectiveAmountSuffixes[] = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
}
