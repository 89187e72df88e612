/*
 * Recognizes swipes that can repeat during one continuous touch, tracking each finger through its
 * own UISwipeTouch. touchesBegan creates a tracker per new touch, or fails the gesture when too
 * many touches are on the view. touchesMoved feeds each tracker's state back into the recognizer's
 * state. touchesEnded and touchesCancelled drop their trackers and end a gesture that has begun.
 * reset clears all trackers, and initWithTarget must run before any touch so the map and the
 * defaults exist.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.lib.interop.NSMapTable;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.Selector;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UIGestureRecognizer;
import com.evvitro.games.lib.interop.UITouch;

public class UIContinuousSwipeGestureRecognizer extends UIGestureRecognizer {
    /**
     * Bit mask of the swipe directions that are allowed; its default of 0 allows none, so no swipe
     * is recognized until bits are set.
     */
    public int direction;

    // The maximum number of touches allowed on the view.
    public Integer numberOfMaximumTouches;

    /**
     * Minimum speed, in location units per second, that a trackers's movement must reach to count
     * as a swipe, and below which an ongoing swipe stops.
     */
    public Float minimumVelocity;

    /**
     * Weak keys and strong values, so each tracker stays alive while its touch is a key in the
     * map.
     */
    public NSMapTable<UITouch, UISwipeTouch> swipeTouches;

    public UIContinuousSwipeGestureRecognizer initWithTarget(Object target, Selector action) {
        super.initWithTarget(target, action);
        direction = 0;
        numberOfMaximumTouches = 1;
        minimumVelocity = 75.0F;

        swipeTouches = new NSMapTable<UITouch, UISwipeTouch>(NSMapTable.NSMapTableWeakMemory, NSMapTable.NSMapTableStrongMemory, 1);


        return this;
    }

    /**
     * True when at least one tracker reported a direction on its latest move.
     */
    public boolean anySwipeRecognized() {
        for (UISwipeTouch swipeTouch : swipeTouches.allValues()) {
            if (swipeTouch.recognizedDirection != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the swipeDirection bits against the configured direction mask.
     */
    public boolean isSwipeRecognized(int swipeDirection) {
        return ((direction & swipeDirection) != 0);
    }


    /**
     * Moves only a Began or Changed gesture to Ended; a Possible or Failed gesture keeps its
     * state.
     */
    public void endRecognition() {
        if (state == UIGestureRecognizerState.UIGestureRecognizerStateBegan
                || state == UIGestureRecognizerState.UIGestureRecognizerStateChanged) {
            setState(UIGestureRecognizerState.UIGestureRecognizerStateEnded);
        }
    }

    /**
     * Counts every touch currently on the view, not just the new ones. With the default maximum of
     * 1, a second finger makes the count 2 and fails the gesture.
     */
    public void touchesBegan(NSSet<UITouch> touches, UIEvent uiEvent) {
        NSSet<UITouch> touchSet = uiEvent.touchesForView(view);
        Integer ctCount = touchSet.count();

        if (ctCount > numberOfMaximumTouches) {
            state = UIGestureRecognizerState.UIGestureRecognizerStateFailed;
        } else {
            for (UITouch aTouch : touches) {
                UISwipeTouch swipeTouch = UISwipeTouch.initForRecognizer(this, aTouch);
                swipeTouches.setObject(swipeTouch, aTouch);
            }
        }
    }

    /**
     * Each moved touch is expected to have a tracker from touchesBegan. A tracker's Began only
     * moves the gesture out of Possible, while Changed is applied on every move.
     */
    public void touchesMoved(NSSet<UITouch> touches, UIEvent uiEvent) {
        if (state == UIGestureRecognizerState.UIGestureRecognizerStateFailed) {
            return;
        }
        for (UITouch aTouch : touches) {
            UISwipeTouch swipeTouch = swipeTouches.objectForKey(aTouch);
            switch (swipeTouch.touchMoved()) {
                case UIGestureRecognizerStateBegan:
                    if (state == UIGestureRecognizerState.UIGestureRecognizerStatePossible) {
                        setState(UIGestureRecognizerState.UIGestureRecognizerStateBegan);
                    }
                    break;
                case UIGestureRecognizerStateChanged:
                    setState(UIGestureRecognizerState.UIGestureRecognizerStateChanged);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Drops the trackers for the ended touches, then ends a gesture that had begun.
     */
    public void touchesEnded(NSSet<UITouch> touches, UIEvent uiEvent) {
        for (UITouch aTouch : touches) {
            swipeTouches.removeObjectForKey(aTouch);
        }
        endRecognition();
    }
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent uiEvent) {
        for (UITouch aTouch : touches) {
            swipeTouches.removeObjectForKey(aTouch);
        }
        endRecognition();
    }

    // Call to reset the recognizer to a cleared state.
    public void reset() {
        super.reset();
        swipeTouches.removeAllObjects();
    }

    // This recognizer can always be prevented by others and never prevents others.
    public boolean canBePreventedByGestureRecognizer(UIGestureRecognizer preventingGestureRecognizer) {
        return true;
    }
    public boolean canPreventGestureRecognizer(UIGestureRecognizer preventedGestureRecognizer) {
        return false;
    }
}
