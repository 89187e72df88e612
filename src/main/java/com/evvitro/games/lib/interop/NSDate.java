package com.evvitro.games.lib.interop;

/**
 * Static side of NSDateInst, on the same clock (System.currentTimeMillis).
 */
public class NSDate {
	/**
	 * The reference date, 2001-01-01 00:00:00 UTC, in seconds since 1970.
	 */
	public static double referenceDate = 978307200.0;
	/**
	 * 1970-01-01 00:00:00 UTC: its offset cancels the reference date, so its interval is the time
	 * since 1970.
	 */
	public static NSDateInst date1970 = new NSDateInst(referenceDate);

	public static double timeIntervalSinceReferenceDate() {
		return System.currentTimeMillis() / 1000.0 - referenceDate;
	}

	public static double NSTimeIntervalSince1970() {
		return System.currentTimeMillis() / 1000.0;
	}

	public static NSDateInst distantPast() {
		return new NSDateInst(0).distantPast();
	}
}
