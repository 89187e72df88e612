/*
 * Score for a named leaderboard. Sending it looks up the leaderboard name with getResourceByName
 * on STMainActivity.instance and passes that result and the value to
 * STMainActivity.submitLeaderboard.
 */
package com.evvitro.games.lib.gchandler;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.lib.interop.NSArray;

public class GKScore {
    public String leaderboardName;
    public long value = 0;

    /**
     * Submits each score in order and reports no errors back.
     */
    public static void reportScores(NSArray<GKScore> scoreQueue) {
        for(GKScore score : scoreQueue) {
            STMainActivity.submitLeaderboard(STMainActivity.instance.getResourceByName(score.leaderboardName), score.value);
        }
    }

    public GKScore initWithCategory(String leaderboardName) {
        this.leaderboardName = leaderboardName;
        return this;

    }

    /**
     * Submits, then always calls the handler with a null error, so the caller's failure branch is
     * not taken on this path.
     */
    public void reportScoreWithCompletionHandler(ErrorHandler errorHandler) {
        STMainActivity.submitLeaderboard(STMainActivity.instance.getResourceByName(leaderboardName), value);
        errorHandler.handle(null);

    }
}
