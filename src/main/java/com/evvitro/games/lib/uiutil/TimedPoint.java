/*
 * Pairs a touch location with the time it was sampled, in seconds, as one slot of UISwipeTouch's
 * ring buffer.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.lib.interop.CGPoint;

public class TimedPoint {
    public CGPoint point;
    public double time;
}
