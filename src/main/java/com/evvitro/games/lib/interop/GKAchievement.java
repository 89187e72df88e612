package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.gchandler.ErrorHandler;
import com.evvitro.games.lib.gchandler.LoadAchievementCompletionHandler;

import java.util.LinkedHashMap;

/**
 * Achievements of the sign-in service stand-in (no service is reachable): reports are kept in
 * memory for the local player and logged, and nothing is sent.
 */
public class GKAchievement {
	private static final LinkedHashMap<String, Float> reported = new LinkedHashMap<String, Float>();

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
		synchronized (reported) {
			for (String id : reported.keySet()) {
				GKAchievement a = new GKAchievement().initWithIdentifier(id);
				a.percentComplete = reported.get(id);
				achievements.addObject(a);
			}
		}
		handler.handle(achievements, new NSArray<GKAchievementDescription>(), null);
	}

	/**
	 * Keeps the highest percentage reported for the identifier.
	 */
	public void reportAchievementWithCompletionHandler(ErrorHandler handler) {
		synchronized (reported) {
			Float old = reported.get(identifier);
			if (old == null || old < percentComplete) {
				reported.put(identifier, percentComplete);
			}
		}
		D.i("GKAchievement: reported %s %.1f%%", identifier, percentComplete);
		if (handler != null) {
			handler.handle(null);
		}
	}
}
