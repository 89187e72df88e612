/*
 * Start location and length of a span; the no-argument constructor leaves both 0.
 */
package com.evvitro.games.lib.interop;

public class NSRange {
	public int location;
	public int length;

	public NSRange() {
	}

	public NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}
}
