/*
 * Represents a timed or level-limited bonus with an amount and a remaining duration. It formats
 * the bonus as a short left label, a right label showing progress and a full description, and it
 * saves and restores the four core fields in a fixed order. The text tables are indexed by the
 * gift type's value.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class Gift {
    /**
     * Each entry of rewardAmountTransformations is {offset, divisor}, and leftText shows offset +
     * amount / divisor using integer division. Types whose text is null use the empty entries,
     * which are never read.
     */
    static final String[] rewardAmountTexts = {null, null, "+%d%%", "+%d%%", "%dx", "%dx", "-%d%%", "-%d%%", null};
    static final int[][] rewardAmountTransformations = { new int[]{}, new int[]{}, new int[]{0, 1}, new int[]{0, 1}, new int[]{1, 100}, new int[]{1, 100}, new int[]{0, 1}, new int[]{0, 1}, new int[]{} };
    static final String[] rewardTexts = {null, null, "Positive Power-Up effects last %d%% longer.\n\nLevels, %s.", "Positive Power-Up effects last %d%% longer.\n\nTime, %s.", "Special balls trigger their effect %d%% more often.\n\nLevels, %s.", "Special balls trigger their effect %d%% more often.\n\nTime, %s.", "The grinder is %d%% slower in the mine.\n\nLevels, %s.", "%d%% less bricks have to be destroyed in the mine to earn a pause.\n\nLevels, %s.", "Wagons in the mine carry a relic as well.\n\nLevels, %2$s.%1$d"};
    public Core.GiftType type;
    public int amount;
    public int duration;
    public int durationLeft;
    public int prevDurationLeft;
    public String leftText;
    public String rightText;
    public Gift() { }
    public Gift initWithType(Core.GiftType aType, int anAmount, int aDuration) {
        type = aType;
        amount = anAmount;
        // Level-based gifts are capped at 5; for example, a requested duration of 8 becomes 5.
        if(Core.levelBasedGiftTypes[type.value]) aDuration = M.MIN(aDuration, 5);
        prevDurationLeft = durationLeft = duration = aDuration;
        this.generateTextProgressOnly(false);
        return this;
    }
    public Gift initFromData(NSData data, IntRef i) {
        this.loadFromData(data, i);
        return this;
    }
    public void generateTextProgressOnly(boolean progressOnly) {
        // For example, a type with text "%dx" and transformation {1, 100} turns amount 250 into 1
        // + 2 = 3, giving "3x", and a type with {0, 1} and amount 20 gives "+20%".
        if(!progressOnly) leftText = rewardAmountTexts[type.value]!=null?String.format(Locale.US, rewardAmountTexts[type.value], rewardAmountTransformations[type.value][0]+amount/rewardAmountTransformations[type.value][1]):null;
        rightText = this.rightTextOfDurationLeft(durationLeft);
    }
    public void generateText() {
        rightText = this.rightTextOfDurationLeft(durationLeft);
    }
    /**
     * A duration of -1 makes the right label the amount itself. Otherwise, time-based gifts show
     * the remaining time and all other gifts show nothing.
     */
    public String rightTextOfDurationLeft(int aDurationLeft) {
        if(duration != -1) {
            if(Core.timeBasedGiftTypes[type.value]) return Util.timeToStr(aDurationLeft);
            return null;
        }
        return String.format(Locale.US, "%d", amount);
    }
    public String fullTextOfDurationLeft() {
        NSString text = new NSString(String.format(Locale.US, rewardTexts[type.value], amount, Core.timeBasedGiftTypes[type.value]? Util.timeToStrEx(durationLeft,3,-1,-1):String.format(Locale.US, "%d", durationLeft)));
        // Keeps the text up to and including its last period. For the last reward text, this drops
        // the amount that follows "%2$s.".
        return text.substringToIndex(text.rangeOfString(".", NSString.NSStringOptions.NSBackwardsSearch).location+1);
    }
    public void decrementDurationLeft(int aDuration) {
        prevDurationLeft = durationLeft;
        // The remaining duration is clamped at zero: 3 minus 5 gives 0. Only the right label is
        // regenerated.
        durationLeft = M.MAX(durationLeft-aDuration, 0);
        this.generateTextProgressOnly(true);
    }
    public void loadFromData(NSData data, IntRef i) {
        type = Core.GiftType.getFromData(data, i);
        amount = data.getBytes(amount, i, F.sizeof(amount));
        duration = data.getBytes(duration, i, F.sizeof(duration));
        // prevDurationLeft is not stored, so after loading it starts equal to durationLeft.
        prevDurationLeft = durationLeft = data.getBytes(durationLeft, i, F.sizeof(durationLeft));
        this.generateTextProgressOnly(false);
    }
    /**
     * The write order is type, amount, duration, durationLeft, and loadFromData reads the fields
     * in that same order.
     */
    public void saveToData(NSMutableData data) {
        data.appendBytes(type.value, F.sizeof(type.value));
        data.appendBytes(amount, F.sizeof(amount));
        data.appendBytes(duration, F.sizeof(duration));
        data.appendBytes(durationLeft, F.sizeof(durationLeft));
    }
}
