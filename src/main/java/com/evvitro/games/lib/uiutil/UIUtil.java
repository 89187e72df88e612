/*
 * Holds the swipe-tracking thresholds: a minimum distance in location units, a time window in
 * seconds, and the ring-buffer size that UISwipeTouch converts to int.
 */
package com.evvitro.games.lib.uiutil;

public class UIUtil {
    public static final float continuousSwipeGestureRecognizerMinOffset = 30.0F;
    public static final float continuousSwipeGestureRecognizerMaxTime = 0.4F;
    public static final float continuousSwipeGestureRecognizerMaxPoints = 120;
}
