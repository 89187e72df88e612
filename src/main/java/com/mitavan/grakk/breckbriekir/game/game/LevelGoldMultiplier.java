/*
 * Records one source of a level's gold multiplier as a type, an integer value and a related
 * object. initWithType casts the object according to the type, so the caller must pass the
 * matching class for it.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.mission.MissionReward;

public class LevelGoldMultiplier
{
    public Game.LevelGoldMultiplierType type;
    public int value;
    public Object object;

    public LevelGoldMultiplier initWithType(Game.LevelGoldMultiplierType aType, Object anObject)
    {
        type = aType;

        switch (type)
        {
            case lgmCampaignDifficulty:
                // Difficulty index 0 gives value 1 and stores the name at
                // campaignDifficultyNames[0], not the level itself.
                value = ((LevelInst) anObject).difficulty + 1;
                object = Core.campaignDifficultyNames[((LevelInst) anObject).difficulty];
                break;
            case lgmMission:
                value = ((MissionReward) anObject).amount;
                object = anObject;
                break;
            case lgmGift:
                // A gift contributes a value of 0; a type not listed leaves value and object
                // unchanged.
                value = 0;
                object = anObject;
                break;
        }

        return this;
    }
}
