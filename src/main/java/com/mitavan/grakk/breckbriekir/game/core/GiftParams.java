/*
 * One weighted row of GiftManager's gift table: type, whether it can drop before any gift was
 * collected, reward amount, duration and relative weight.
 */
package com.mitavan.grakk.breckbriekir.game.core;

public class GiftParams {
    public Core.GiftType type;
    public boolean isStarter;
    public int rewardAmount;
    public int rewardDuration;
	public float probability;

    public GiftParams(Core.GiftType type, boolean isStarter, int amount, int duration, float prob) {
        this.type = type;
        this.isStarter = isStarter;
        this.rewardAmount = amount;
        this.rewardDuration = duration;
        this.probability = prob;
    }
}
