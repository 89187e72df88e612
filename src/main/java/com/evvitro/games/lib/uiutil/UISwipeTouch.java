/*
 * Tracks one touch for UIContinuousSwipeGestureRecognizer using a ring buffer of timed points.
 * firstPoint and lastPoint bound the window that is being measured. touchMoved records each new
 * location, and recognizeSwipe measures the distance and speed across the window and compares them
 * against the recognizer's thresholds and direction mask. Once a swipe is recognized, the tracker
 * stays in swiping mode until the speed of the latest segment drops below the minimum. Then it
 * resets its window, so the same touch can swipe again.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.UIGestureRecognizer;
import com.evvitro.games.lib.interop.UITouch;

import java.util.Objects;

public class UISwipeTouch {
    UIContinuousSwipeGestureRecognizer recognizer;
    int recognizedDirection;
    UIGestureRecognizer.UIGestureRecognizerState state;
    CGPoint recognizedVelocity;
    TimedPoint[] subPoints;
    /**
     * Ring indices into subPoints: firstPoint is the oldest point in the measured window and
     * lastPoint is the newest.
     */
    Integer firstPoint, lastPoint;
    UITouch touch;
    TimedPoint startPoint;
    boolean swiping;

    /**
     * Resets the window to indices 1 and 1, then stores the touch's first location at index 2,
     * which becomes startPoint for the five-unit movement test in touchMoved.
     */
    private UISwipeTouch(UIContinuousSwipeGestureRecognizer aRecognizer, UITouch aTouch) {
        state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStatePossible;
        // Ring buffer of recent touch points
        subPoints = new TimedPoint[(int) UIUtil.continuousSwipeGestureRecognizerMaxPoints];
        for (int i = 0; i < subPoints.length; i++) {
            subPoints[i] = new TimedPoint();
        }
        recognizer = aRecognizer;
        touch = aTouch;
        resetPoints();
        addPoint(touch.locationInView(null));
        startPoint = subPoints[lastPoint];
    }

    public static UISwipeTouch initForRecognizer(UIContinuousSwipeGestureRecognizer aRecognizer, UITouch aTouch) {
        return new UISwipeTouch(aRecognizer, aTouch);
    }
    public void resetPoints() {
        subPoints[0].time = NSDate.NSTimeIntervalSince1970();
        firstPoint = 1;
        lastPoint = firstPoint;
    }
    /**
     * Advances lastPoint with wraparound, so with 120 slots index 119 is followed by 0. It
     * overwrites that slot's point and time and returns the index that was newest before the call.
     */
    public Integer addPoint(CGPoint point) {
        Integer prevIndex = lastPoint;
        lastPoint = (lastPoint + 1) % subPoints.length;
        subPoints[lastPoint].point = point;
        subPoints[lastPoint].time = NSDate.timeIntervalSinceReferenceDate();
        return prevIndex;
    }
    /**
     * When not swiping, it drops points from the front until the window spans at most
     * continuousSwipeGestureRecognizerMaxTime seconds. While swiping, it measures only the last
     * segment; for example, with lastPoint 0 and 120 slots, firstPoint becomes 119.
     */
    public void recognizeSwipe() {
        if (!swiping) {
            // Drop points older than the time window
            while (!Objects.equals(firstPoint, lastPoint) && (subPoints[lastPoint].time - subPoints[firstPoint].time) > UIUtil.continuousSwipeGestureRecognizerMaxTime) {
                firstPoint = (firstPoint + 1) % subPoints.length;
            }
        } else {
            firstPoint = (lastPoint + subPoints.length - 1) % subPoints.length;
        }

        CGPoint vector = new CGPoint(subPoints[lastPoint].point.x - subPoints[firstPoint].point.x,
                subPoints[lastPoint].point.y - subPoints[firstPoint].point.y);
        Float offset = M.hypot(vector.x, vector.y);

        // Speed is the straight-line distance from the first point to the last, divided by the
        // seconds between them.
        Float velocity = (float) (offset / (subPoints[lastPoint].time - subPoints[firstPoint].time));

        if (!swiping) {
            // Directions are tried in the order right, left, up, down. Right and left accept a
            // diagonal where |x| equals |y|, while up and down need a strictly larger y, so a
            // vector of (40, -40) counts as right when right is allowed.
            if (offset >= UIUtil.continuousSwipeGestureRecognizerMinOffset && velocity >= recognizer.minimumVelocity) {
                if (((recognizer.direction & UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionRight.getValue()) != 0) && (vector.x > 0.0) && (vector.x >= M.fabs(vector.y))) {
                    recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionRight.getValue();
                } else if (((recognizer.direction & UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionLeft.getValue()) != 0) && (vector.x < 0.0) && (vector.x <= -M.fabs(vector.y))) {
                    recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionLeft.getValue();
                } else if (((recognizer.direction & UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue()) != 0) && (vector.y < 0.0) && (vector.y < -M.fabs(vector.x))) {
                    recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue();
                } else if (((recognizer.direction & UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue()) != 0) && (vector.y > 0.0) && (vector.y > M.fabs(vector.x))) {
                    recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue();
                } else {
                    recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionZero.getValue();
                }

                // Worked example: a vector of (60, 10) over 0.2 seconds gives an offset of about
                // 60.8 and a speed of about 304. With right allowed and the default minimum of 75,
                // that sets Right, a velocity of (300, 50) and swiping to true.
                if (recognizedDirection != 0) {
                    double time = subPoints[lastPoint].time - subPoints[firstPoint].time;
                    recognizedVelocity = CGPoint.CGPointMake(vector.x / time, vector.y / time);
                    swiping = true;
                }
            }

        } else {
            // While swiping, the direction and velocity are zeroed on each call, so a direction is
            // reported only on the move that first recognized it.
            recognizedDirection = UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionZero.getValue();
            recognizedVelocity = CGPoint.CGPointZero.copy();
            // A slow last segment ends the swipe and restarts the window, so a later fast movement
            // in the same touch can be recognized again.
            if (velocity < recognizer.minimumVelocity) {
                resetPoints();
                swiping = false;
            }
        }
    }
    /**
     * Only a move that takes the state out of Possible by more than five units from startPoint
     * returns Began, and that move skips swipe measurement. Every other move, including a small
     * first move, returns Changed and runs recognizeSwipe.
     */
    public UIGestureRecognizer.UIGestureRecognizerState touchMoved() {
        addPoint(touch.locationInView(null));
        Integer currentIndex = lastPoint;

        if ((state == UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStatePossible) && (M.hypot(subPoints[currentIndex].point.x - startPoint.point.x, subPoints[currentIndex].point.y - startPoint.point.y) > 5.0F)) {
            state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateBegan;
        } else {
            state = UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateChanged;
            recognizeSwipe();
        }
        return state;
    }
}
