/*
 * Static registry of intervals that update advances by delta, then removes one-time intervals
 * whose loop count has passed maxLoop.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.engine.interval.STInterval;

import java.util.ArrayList;
import java.util.List;

public class STIntervalManager {
	private static List<STInterval> intervals = new ArrayList<STInterval>();
	/**
	 * Holds indexes of intervals expiring in one update; more than 256 in a single pass would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private static int[] deadIntervalIndexes = new  int[256];

	public static STInterval addInterval(STInterval interval) {
		intervals.add(interval);
		return interval;
	}
	
	public static void removeInterval(int i) {
		intervals.remove(i);
	}
	
	public static void update(float delta) {
		int deadIntervalsCount = 0;
		
		STInterval i;
		for (int icount = 0; icount < intervals.size(); icount++) {
			i = intervals.get(icount);
			i.update(delta);
			
			if(i.oneTime) {
				// maxLoop -1 keeps an interval forever; with maxLoop 2 it is dropped once
				// currentLoop reaches 3.
				if (i.maxLoop > -1 && i.currentLoop > i.maxLoop) {
					deadIntervalIndexes[deadIntervalsCount] = icount;
					deadIntervalsCount++;
				}
			}
			
		}
		// remove from the highest index down so earlier removals don't shift later indexes
		for (int ccount = deadIntervalsCount - 1; ccount >= 0; ccount--) 
			intervals.remove(deadIntervalIndexes[ccount]);
	}
}
