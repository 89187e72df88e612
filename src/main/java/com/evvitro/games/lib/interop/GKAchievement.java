/*
 * Reads and reports achievement progress through SignInService's static achievement map, holding
 * that map's lock around each access. Loading copies each identifier and its percentage into a new
 * array and hands it to the handler together with an empty description array and a null error.
 * Reporting passes identifier and percentComplete to SignInService.reportAchievement, then calls
 * the handler, when one is given, with a null error. Both handlers run on the calling thread
 * before the method returns.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.lib.gchandler.ErrorHandler;
import com.evvitro.games.lib.gchandler.LoadAchievementCompletionHandler;
import com.evvitro.games.lib.signin.SignInService;

/**
 * An achievement of the local player, kept by the sign-in service stand-in (stubs/, SignInService).
 */
public class GKAchievement {

	public String identifier;
	public float percentComplete;

	public GKAchievement initWithIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	/**
	 * Answers with the achievements reported so far and no descriptions.
	 */
	public static void loadAchievementsWithCompletionHandler(LoadAchievementCompletionHandler handler) {
		NSMutableArray<GKAchievement> achievements = new NSMutableArray<GKAchievement>();
		synchronized (SignInService.achievements) {
			for (String id : SignInService.achievements.keySet()) {
				GKAchievement a = new GKAchievement().initWithIdentifier(id);
				a.percentComplete = SignInService.achievements.get(id);
				achievements.addObject(a);
			}
		}
		handler.handle(achievements, new NSArray<GKAchievementDescription>(), null);
	}

	public void reportAchievementWithCompletionHandler(ErrorHandler handler) {
		synchronized (SignInService.achievements) {
			SignInService.reportAchievement(identifier, percentComplete);
		}
		if (handler != null) {
			handler.handle(null);
		}
	}
}
