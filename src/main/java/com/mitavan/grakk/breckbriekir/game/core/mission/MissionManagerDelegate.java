/*
 * Callback interface through which a mission manager reports batches of missions as generated,
 * progressed, cancelled or completed.
 */
package com.mitavan.grakk.breckbriekir.game.core.mission;

import com.evvitro.games.lib.interop.NSArray;

public interface MissionManagerDelegate {
    void missionsGenerated(NSArray<Mission> mission);
    void missionsProgressed(NSArray<Mission> missions);
    void missionsCancelled(NSArray<Mission> missions);
    void missionsCompleted(NSArray<Mission> missions);
}
