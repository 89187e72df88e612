/*
 * Static persistent user records: three counters for total score, high score and time played, plus
 * a first-run flag, each with a numeric id and a key name.
 */
package com.mitavan.grakk.breckbriekir;

import com.evvitro.games.engine.user.STCounter;
import com.evvitro.games.engine.user.STUserDataBoolean;

public class User {
    public static STCounter TotalScore = new STCounter(10010, "TotalScore", 0, 0, false);
    public static STCounter HighScore = new STCounter(10020, "HighScore", 0, 0, false);
    public static STCounter TimePlayed = new STCounter(10030, "TimePlayed", 0, 0, false);
    public static STUserDataBoolean FirstRun = new STUserDataBoolean(10110, "First Run", false, false);

	public static void touch() {
	}
}
