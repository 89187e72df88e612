/*
 * Represents a mission reward: its type, amount, total duration and remaining duration, plus
 * cached display strings built from per-type tables. initWithType or loadFromData fill the fields
 * and then build all text; decrementDurationLeft counts down and refreshes only rightText.
 * saveToData and loadFromData handle the same four fields in the same order.
 */
package com.mitavan.grakk.breckbriekir.game.core.mission;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class MissionReward {
    public Core.MissionRewardType type;
    public int amount;
    public int duration;
    /**
     * Counts down from duration and never goes below 0.
     */
    public int durationLeft;
    public int prevDurationLeft;
    public String fullText;
    public String leftText;
    public String rightText;
    public char middleChar;
    public MissionReward()
    {
        type = Core.MissionRewardType.getItem(0);
    }
    public MissionReward init() {return this;}
    public MissionReward initWithType(Core.MissionRewardType aType, int anAmount, int aDuration)
    {
        type = aType;
        amount = anAmount;
        // Level-based multipliers are capped at 5 levels, e.g. a requested 8 becomes 5.
        if (type == Core.MissionRewardType.mrtGoldMultiplierLevelBased) aDuration = M.MIN(aDuration, 5);
        // All three counters start equal, so no countdown is pending.
        prevDurationLeft = aDuration;
        durationLeft = aDuration;
        duration = aDuration;
        generateTextProgressOnly(false);
        return this;
    }
    public MissionReward initFromData(NSData data, IntRef index)
    {
        loadFromData(data, index);
        return this;
    }
    public void generateTextProgressOnly(boolean progressOnly)
    {
        if (!progressOnly)
        {
            // The duration is divided per type before display, e.g. a time-based duration of 300
            // is shown as 300 / 60 = 5 minutes.
            fullText = String.format(Locale.US, rewardTexts[type.getValue()], amount, duration / rewardDurationDividers[type.getValue()]);
            // Each rewardTexts entry contains a period, so this cuts the text at the first one and
            // drops it.
            fullText = fullText.substring(0, fullText.indexOf("."));
            leftText = duration != -1 ? String.format(Locale.US, "", amount) : null;
            middleChar = rewardMiddleChars[type.getValue()];
        }
        rightText = rightTextOfDurationLeft(durationLeft);
    }
    public String rightTextOfDurationLeft(int aDurationLeft)
    {
        // A duration of -1 takes the formatted-amount branch. Otherwise only the time-based
        // multiplier gets a time string, and every other type gets null.
        return duration != -1 ? (type == Core.MissionRewardType.mrtGoldMultiplierTimeBased ? Util.timeToStr(aDurationLeft) : null) : String.format(Locale.US, "", amount);
    }
    public String fullTextOfDurationLeft()
    {
        // rewardTexts2 has null entries for type values 0 and 3, so this is meant only for the two
        // multiplier types.
        return String.format(Locale.US, rewardTexts2[type.value], amount, type == Core.MissionRewardType.mrtGoldMultiplierTimeBased ? Util.timeToStrEx(durationLeft, 3, -1, -1) : String.format(Locale.US, "", durationLeft));
    }
    public void decrementDurationLeft(int aDuration)
    {
        prevDurationLeft = durationLeft;
        // Clamped at 0, e.g. 2 left minus 3 gives 0; prevDurationLeft keeps the old value for
        // display.
        durationLeft = M.MAX(durationLeft - aDuration, 0);
        generateTextProgressOnly(true);
    }
    /**
     * The read order must match saveToData; prevDurationLeft is synced so there is no pending
     * countdown.
     */
    public void loadFromData(NSData data, IntRef index)
    {
        D.h("type");
        type = Core.MissionRewardType.getFromData(data, index);
        D.h("amount");
        amount = data.getBytes(amount, index);
        D.h("duration");
        duration = data.getBytes(duration, index);
        D.h("durationLeft");
        durationLeft = data.getBytes(durationLeft, index);
        prevDurationLeft = durationLeft;
        generateTextProgressOnly(false);
    }
    /**
     * Unlike the mission's objective block, these fields are written without a size prefix.
     */
    public void saveToData(NSMutableData data)
    {
        D.h("type");
        data.appendBytes(type.getValue());
        D.h("amount");
        data.appendBytes(amount);
        D.h("duration");
        data.appendBytes(duration);
        D.h("durationLeft");
        data.appendBytes(durationLeft);
    }

    // Manifest constants
    static final String[] rewardTexts = {"Reward: %d gold.", "Money earned on each level is multiplied by %d for %d levels.", "Money earned on each level is multiplied by %d for %d minutes.", "Reward: %d keys."};
    /**
     * Divisors applied to duration, indexed by the reward type value.
     */
    static final int[] rewardDurationDividers = {1, 1, 60, 1};
    /**
     * Indexed by the reward type value, like the other tables.
     */
    static final char[] rewardMiddleChars = {'\u007f', 'x', 'x', '+'};
    static final String[] rewardTexts2 = {null, "Money earned on each level is multiplied by %d.\n\nLevels left:  %s.", "Money earned on each level is multiplied by %d.\n\nTime left:  %s.", null};
}
