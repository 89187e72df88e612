/*
 * Local player whose authentication state is just the application's game-center flag; each
 * localPlayer call returns a new object.
 */
package com.evvitro.games.lib.gchandler;

import com.evvitro.games.engine.app.STApplication;

public class GKLocalPlayer {
    public static GKLocalPlayer localPlayer() {
        return new GKLocalPlayer();
    }

    public boolean isAuthenticated() {
        return STApplication.gameCenterAvailable;
    }
}
