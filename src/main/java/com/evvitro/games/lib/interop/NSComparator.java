/*
 * Compares two values; NSArray.sortUsingComparator sorts by the NSComparisonResult it returns.
 */
package com.evvitro.games.lib.interop;

public abstract class NSComparator<T> {
	public abstract F.NSComparisonResult compare(T a, T b);
}
