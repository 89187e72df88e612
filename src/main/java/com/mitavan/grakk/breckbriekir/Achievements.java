/*
 * Keeps a static running total of elapsed seconds; the achievement check and touch hooks do
 * nothing.
 */
package com.mitavan.grakk.breckbriekir;

public class Achievements {

	public static final String NeedSubmit ="NeedSubmit";
	
	// increase elapsedTime
	public static float elapsedTime = 0;
	public static void update(float secs)
	{
		elapsedTime += secs;		
	}

	public void touch() {
		
	}
	
	public static void checkAll(boolean isLoadAchievementCheck) {
	}
}
