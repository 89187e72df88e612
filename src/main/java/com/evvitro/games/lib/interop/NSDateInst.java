/*
 * Measures seconds from NSDate.referenceDate to the current clock, shifted by a stored offset;
 * distantPast subtracts thirty 365-day years.
 */
package com.evvitro.games.lib.interop;

public class NSDateInst
{
	public double offset = 0;
	public NSDateInst(double o) { offset = o; }
	public double timeIntervalSinceReferenceDate() { return (System.currentTimeMillis() / 1000.0) - NSDate.referenceDate + offset; }
	public double NSTimeIntervalSince1970() { return NSDate.date1970.timeIntervalSinceReferenceDate(); }
	public NSDateInst distantPast() { return new NSDateInst(-60 * 60 * 24 * 365 * 30 + offset); }
}
