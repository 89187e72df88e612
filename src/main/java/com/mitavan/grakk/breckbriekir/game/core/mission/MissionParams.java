/*
 * Plain holder for the settings of one kind of mission: its type, game mode, a starter flag and a
 * probability weight. For each objective and reward value it keeps a base number beside a matching
 * DifficultyIncrement number. The constructor only stores its arguments and has no other logic.
 */
package com.mitavan.grakk.breckbriekir.game.core.mission;

import com.mitavan.grakk.breckbriekir.game.core.Core;

public class MissionParams {
    public Core.MissionType missionType;
    public Core.GameMode gameMode;
    public boolean isStarter;
    public float probability;

    public Core.MissionObjectiveType objectiveType;
    public int objectiveDetail;
    public int objectiveDetailDifficultyIncrement;
    public int objectiveAmount;
    public int objectiveAmountDifficultyIncrement;

    public Core.MissionRewardType rewardType;
    public int rewardAmount;
    public int rewardAmountDifficultyIncrement;
    public int rewardDuration;
    public int rewardDurationDifficultyIncrement;
    /**
     * probability is the last argument, although it is declared fourth among the fields, so
     * positional calls must put it at the end.
     */
    public MissionParams(Core.MissionType missionType, Core.GameMode gameMode, boolean isStarter, Core.MissionObjectiveType objectiveType, int objectiveDetail, int objectiveDetailDifficultyIncrement, int objectiveAmount, int objectiveAmountDifficultyIncrement, Core.MissionRewardType rewardType, int rewardAmount, int rewardAmountDifficultyIncrement, int rewardDuration, int rewardDurationDifficultyIncrement, float probability)
    {
        // These getItem(0) defaults are replaced by the arguments below, so passing null for an
        // enum still leaves the field null.
        this.missionType = Core.MissionType.getItem(0);
        this.gameMode = Core.GameMode.getItem(0);

        this.objectiveType = Core.MissionObjectiveType.getItem(0);

        this.rewardType = Core.MissionRewardType.getItem(0);

        this.missionType = missionType;
        this.gameMode = gameMode;
        this.isStarter = isStarter;
        this.objectiveType = objectiveType;
        this.objectiveDetail = objectiveDetail;
        this.objectiveDetailDifficultyIncrement = objectiveDetailDifficultyIncrement;
        this.objectiveAmount = objectiveAmount;
        this.objectiveAmountDifficultyIncrement = objectiveAmountDifficultyIncrement;
        this.rewardType = rewardType;
        this.rewardAmount = rewardAmount;
        this.rewardAmountDifficultyIncrement = rewardAmountDifficultyIncrement;
        this.rewardDuration = rewardDuration;
        this.rewardDurationDifficultyIncrement = rewardDurationDifficultyIncrement;
        this.probability = probability;
    }
}
