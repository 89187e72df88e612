/*
 * Keeps one shared handler for leaderboard scores and achievements: whether the application's
 * game-center flag is set, the local player and its authentication state, an optional delegate,
 * and two queues. authenticationChanged re-reads the flag, builds a new local player, copies its
 * authentication state and hands the player to the delegate. The report methods do nothing until
 * localPlayerAuthenticated is true, so authenticationChanged must run first. While the reporting
 * counter is above zero, reports are queued instead of sent. The endReporting call that brings the
 * counter back to zero sends every queued score and achievement and then empties both queues.
 */
package com.evvitro.games.lib.gchandler;

import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GKAchievement;
import com.evvitro.games.lib.interop.GKAchievementDescription;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSError;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class GCHandler {
    /**
     * Optional receiver of results; every callback site checks it for null first.
     */
    public GCHandlerDelegate delegate;
    public boolean localPlayerAuthenticated;
    /**
     * Nesting depth of batched reporting; for example begin, begin, end leaves 1, so nothing is
     * flushed until the second end.
     */
    public int reporting;
    public boolean gameCenterAvailable;
    public GKLocalPlayer localPlayer;
    public NSMutableArray<GKScore> scoreQueue;
    public NSMutableArray<GKAchievement> achievementQueue;

    /**
     * Builds the instance inside F.dispatch_once, keyed on the static onceToken, and returns the
     * static field that callback fills.
     */
    public static GCHandler sharedHandler() {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
            @Override
            public void callback() {
                sharedHandler = new GCHandler().init();
            }
        });
        return sharedHandler;
    }

    /**
     * Reads the application-wide flag on each call, so re-checking picks up any change since init.
     */
    boolean isGameCenterAvailable()
    {
        return STApplication.gameCenterAvailable;
    }

    /**
     * Must run before any report call because the queues stay null until here; sharedHandler calls
     * it for the shared instance.
     */
    public GCHandler init() {
        gameCenterAvailable = isGameCenterAvailable();
        scoreQueue = new NSMutableArray<GKScore>().init();
        achievementQueue = new NSMutableArray<GKAchievement>().init();
        return this;
    }

    /**
     * Any exception from the steps below is passed to D.fatal instead of reaching the caller.
     */
    public void authenticationChanged() {
        try {
            gameCenterAvailable = isGameCenterAvailable();
            authenticateLocalPlayer();
            if(localPlayer != null){
                localPlayerAuthenticated = localPlayer.isAuthenticated();
            }
            if(delegate != null){
                delegate.localPlayerDidAuthenticate(localPlayer);
            }
        } catch(Exception e) {
            D.fatal(e);
        }



    }

    /**
     * Replaces the stored player with a new object on every call.
     */
    public void authenticateLocalPlayer() {
        localPlayer = GKLocalPlayer.localPlayer();
    }

    public void loadLeaderboards() {
        if(!gameCenterAvailable) {
            return;
        }
    }



    /**
     * The delegate gets both arrays only when the error is null and achievements is non-null;
     * descriptions is passed on even if it is null.
     */
    public void loadAchievements(){
        if(gameCenterAvailable) {
            GKAchievement.loadAchievementsWithCompletionHandler(new LoadAchievementCompletionHandler() {
                @Override
                public void handle(NSArray<GKAchievement> achievements, NSArray<GKAchievementDescription> descriptions, NSError error) {
                    if(error != null) return;
                    if(achievements != null) {
                        if(delegate != null)
                        {
                            delegate.achievementsDidLoad(achievements);
                            delegate.achievementDescriptionsDidLoad(descriptions);
                        }
                    }
                }});
        }
    }

    public void beginReporting() {
        reporting++;
    }

    public void endReporting() {

        // Keeps the counter from going below zero when endReporting is called without a matching
        // beginReporting; the flush below still runs in that case.
        if(reporting != 0) {
            reporting--;
        }

        // Flush everything queued while reporting was batched
        if(reporting == 0) {
            // Batched scores are sent without any completion handler, so a failed score in the
            // batch is not logged.
            GKScore.reportScores(scoreQueue);

            // Each queued achievement gets its own handler, so a failure is logged with that
            // achievement's identifier.
            for(final GKAchievement achievement : achievementQueue) {
                achievement.reportAchievementWithCompletionHandler(new ErrorHandler() {
                    @Override
                    public void handle(NSError error) {
                        if(error != null) {
                            D.error("Failed to report achievement %s.", achievement.identifier);
                        }
                    }
                });
            }

            // Both queues are emptied only after the sends, so each flush sends a batch exactly
            // once.
            scoreQueue.removeAllObjects();
            achievementQueue.removeAllObjects();
        }
    }

    public void reportToLeaderboard(final String leaderboardName, int aScore) {
        if(!localPlayerAuthenticated) {
            return;
        }

        // The int score is widened into GKScore's long value field.
        GKScore score = new GKScore().initWithCategory(leaderboardName);
        score.value = aScore;


        // Inside a begin/end batch the score waits for the flush in endReporting; otherwise it is
        // sent at once.
        if(reporting != 0) {
            scoreQueue.addObject(score);
        }
        else {
            score.reportScoreWithCompletionHandler(new ErrorHandler() {
                @Override
                public void handle(NSError error) {
                    if(error != null) {
                        D.error("Failed to report score for %s.", leaderboardName);
                    }

                }
            });
        }
    }

    public void reportAchievement(final String achievementName, float percent) {
        if(!localPlayerAuthenticated) {
            return;
        }

        GKAchievement achievement = new GKAchievement().initWithIdentifier(achievementName);
        // The percent is stored as given, with no range check here.
        achievement.percentComplete = percent;

        if(reporting != 0) {
            achievementQueue.addObject(achievement);
        }
        else {
            achievement.reportAchievementWithCompletionHandler(new ErrorHandler() {
                @Override
                public void handle(NSError error) {
                    if(error != null) {
                        D.error("Failed to report achievement %s.", achievementName);
                    }
                }
            });
        }
    }

    /**
     * Sends an achievement the caller already built, with the same queue-or-send rule as the
     * name-based overload.
     */
    public void reportAchievement(final GKAchievement achievement) {
        if(!localPlayerAuthenticated) {
            return;
        }

        if(reporting != 0) {
            achievementQueue.addObject(achievement);
        }
        else {
            achievement.reportAchievementWithCompletionHandler(new ErrorHandler() {
                @Override
                public void handle(NSError error) {
                    if(error != null) {
                        D.error("Failed to report achievement %s.", achievement.identifier);
                    }
                }
            });
        }
    }

    /**
     * Once-token that makes sharedHandler create the instance a single time.
     */
    static dispatch_once_t onceToken = new dispatch_once_t();
    static GCHandler sharedHandler = null;
}
