/*
 * Static performance settings; computePerformance maps frame rate linearly onto
 * currentPerformance.
 */
package com.evvitro.games.engine.core;

public class STSystem {
	
	public static float performanceTestResultClamp=-1.f;
	public static float performanceTestResultRaw=-1.f;
	public static float currentPerformance=.75f;
	public static float currentPerformanceTarget=currentPerformance;
	public static float performanceCorrectionSpeed=.025f;
	
	public static void computePerformance(float currentFPS, float targetFPS, float minFPS) {
		// Target 60, min 20, current 50 gives 0.75; the result is not clamped, and equal target
		// and min divide by zero.
		currentPerformance=(currentFPS-minFPS)/(targetFPS-minFPS);
	}

}
