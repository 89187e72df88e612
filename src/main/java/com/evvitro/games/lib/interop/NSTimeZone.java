/*
 * Wraps the JVM default TimeZone. secondsFromGMT divides the raw offset, which leaves out daylight
 * saving, by 1000 using integer division, so 19800000 ms gives 19800.0.
 */
package com.evvitro.games.lib.interop;

import java.util.TimeZone;

public class NSTimeZone {

	public static NSTimeZone localTimeZone() {
		NSTimeZone tz = new NSTimeZone();
		tz._timeZone = TimeZone.getDefault();
		return tz;
	}

	public double secondsFromGMT() {
		return _timeZone.getRawOffset() / 1000;
	}

	private TimeZone _timeZone;
}
