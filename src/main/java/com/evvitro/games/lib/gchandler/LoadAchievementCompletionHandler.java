/*
 * Callback for loading achievements; it takes the achievements, their descriptions and an error,
 * and GCHandler ignores both arrays whenever the error is non-null.
 */
package com.evvitro.games.lib.gchandler;

import com.evvitro.games.lib.interop.GKAchievement;
import com.evvitro.games.lib.interop.GKAchievementDescription;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSError;

public abstract class LoadAchievementCompletionHandler {
    public abstract void handle(NSArray<GKAchievement> achievements, NSArray<GKAchievementDescription> descriptions, NSError error);
}
