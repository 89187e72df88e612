// Stand-in for the game-services sign-in (achievements and leaderboards): signs one local player in,
// keeps the achievements and scores reported to it in memory and logs them. Nothing is sent anywhere.
package com.evvitro.games.lib.signin;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignInService {
	public static final String playerName = "Local Player";
	static boolean signedIn = false;
	/** Achievement id -> highest percent reported. */
	public static final Map<String, Float> achievements = new LinkedHashMap<String, Float>();
	/** Leaderboard id -> best score reported. */
	public static final Map<String, Long> scores = new LinkedHashMap<String, Long>();

	public static boolean signIn(boolean interactive) {
		signedIn = true;
		Log.d("SignIn", "signed in " + playerName + (interactive ? " (interactive)" : ""));
		return true;
	}

	public static boolean isSignedIn() {
		return signedIn;
	}

	public static void reportAchievement(String identifier, float percent) {
		Float old = achievements.get(identifier);
		if (old == null || percent > old) achievements.put(identifier, percent);
		Log.d("SignIn", "achievement " + identifier + " " + percent + "%");
	}

	public static void submitScore(String leaderboardId, long value) {
		Long old = scores.get(leaderboardId);
		if (old == null || value > old) scores.put(leaderboardId, value);
		Log.d("SignIn", "leaderboard " + leaderboardId + " score " + value);
	}
}
