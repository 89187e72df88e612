/*
 * Receives GCHandler results: the local player after each authentication change, and achievements
 * with their descriptions after a successful load.
 */
package com.evvitro.games.lib.gchandler;

import com.evvitro.games.lib.interop.GKAchievement;
import com.evvitro.games.lib.interop.GKAchievementDescription;
import com.evvitro.games.lib.interop.NSArray;

public interface GCHandlerDelegate {
    void localPlayerDidAuthenticate(GKLocalPlayer localPlayer);
    void achievementsDidLoad(NSArray<GKAchievement> achievements);
    void achievementDescriptionsDidLoad(NSArray<GKAchievementDescription> achievementDescriptions);
}
