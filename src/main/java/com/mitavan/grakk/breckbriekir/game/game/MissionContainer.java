/*
 * Holds a mission for display with its list slot moving from oldIndex to newIndex and a short
 * progress animation. initWithMission marks completion and starts the animation when the done
 * amount has grown; iterateByDelta advances it over 0.7 seconds and then tells the mission to
 * commit the iterated amount.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.mission.Mission;
import com.evvitro.games.engine.core.M;

public class MissionContainer
{
    public Mission mission;
    public Core.MissionType timeLeftIndicatorType = Core.MissionType.getItem(0);
    public boolean isCompleted, isNew;
    public float oldIndex, newIndex, objectiveIteration;


    public MissionContainer initWithMission(Mission aMission, Core.MissionType aTimeLeftIndicatorType)
    {
        mission = aMission;
        timeLeftIndicatorType = aTimeLeftIndicatorType;
        oldIndex = -1.0f;
        // A null mission counts as not completed and starts no animation.
        isCompleted = mission != null && mission.objectiveAmountDone == mission.objectiveAmount;
        // A tiny nonzero seed marks the animation active, since iterateByDelta treats exactly 0 as
        // idle.
        objectiveIteration = mission != null && mission.objectiveAmountDone > mission.prevObjectiveAmountDone ? 1.0f / 1000.0f : 0.0f;
        return this;
    }

    public boolean isEqual(Object object)
    {
        // Compares the mission by reference, not by content, together with the indicator type.
        return object instanceof MissionContainer && ((MissionContainer) object).mission == mission && ((MissionContainer) object).timeLeftIndicatorType == timeLeftIndicatorType;
    }

    public float positionAtIteration(float iteration)
    {
        // Example: oldIndex 2, newIndex 4, iteration 0.5 gives 3; equal indices skip the
        // interpolation.
        return newIndex != oldIndex ? M.lerp(oldIndex, newIndex, iteration) : newIndex;
    }

    public boolean iterateByDelta(float delta)
    {
        boolean result = false;

        if (objectiveIteration != 0)
        {
            // From 0.001 it takes about 0.7 s to reach 1; a delta of 0.35 moves it to about 0.501.
            objectiveIteration = M.MIN(objectiveIteration + delta / 0.7f, 1.0f);
            if (objectiveIteration == 1.0f)
            {
                objectiveIteration = 0.0f;
                // On the finishing frame the animation resets to 0 and the method returns false;
                // it returns true only while progress is still running.
                mission.objectiveAmountDoneIterated();
            }
            else result = true;
        }
        return result;
    }
}
