/*
 * Adds two behaviours to a UIScrollView. It limits hit testing to its frame shrunk by
 * responseInsets, and it forwards every touch phase to parentViewController after handling the
 * touch itself. parentViewController must be set before any touch arrives, because each touch
 * method calls it without checking for null.
 */
package com.evvitro.games.lib.uiutil;

import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSSet;
import com.evvitro.games.lib.interop.UIEdgeInsets;
import com.evvitro.games.lib.interop.UIEvent;
import com.evvitro.games.lib.interop.UIScrollView;
import com.evvitro.games.lib.interop.UITouch;

public class GLScrollView extends UIScrollView {
    public GLKViewController parentViewController;
    private UIEdgeInsets responseInsets;

    /**
     * Cached result of applying the insets to the frame; it is recomputed only in
     * setResponseInsets, so a later frame change keeps the old rect until the insets are set
     * again.
     */
    private CGRect edgeInsetsInsetRect = new CGRect();
    public void setResponseInsets(UIEdgeInsets anInsets) {
        responseInsets = anInsets;
        edgeInsetsInsetRect = UIEdgeInsets.UIEdgeInsetsInsetRect(this.frame, anInsets);
    }
    /**
     * Accepts a point only inside the cached inset rect. Positive insets shrink the responsive
     * area, and zero insets make it the whole frame.
     */
    public boolean pointInside(CGPoint point, UIEvent uiEvent) {
        return CGRect.CGRectContainsPoint(edgeInsetsInsetRect, point);
    }

    /**
     * The scroll view handles the touch first and the controller sees it second; the other three
     * phases keep the same order.
     */
    public void touchesBegan(NSSet<UITouch> touches, UIEvent uiEvent) {
        super.touchesBegan(touches, uiEvent);
        parentViewController.touchesBegan(touches, uiEvent);
    }
    public void touchesMoved(NSSet<UITouch> touches, UIEvent uiEvent) {
        super.touchesMoved(touches, uiEvent);
        parentViewController.touchesMoved(touches, uiEvent);
    }
    public void touchesEnded(NSSet<UITouch> touches, UIEvent uiEvent) {
        super.touchesEnded(touches, uiEvent);
        parentViewController.touchesEnded(touches, uiEvent);
    }
    public void touchesCancelled(NSSet<UITouch> touches, UIEvent uiEvent) {
        super.touchesCancelled(touches, uiEvent);
        parentViewController.touchesCancelled(touches, uiEvent);
    }

    /**
     * Starts with zero insets, so the whole frame responds until setResponseInsets is called.
     */
    public GLScrollView initWithFrame(CGRect crect) {
        super.initWithFrame(crect);
        this.setResponseInsets(new UIEdgeInsets(0, 0, 0, 0));
        return this;
    }
}
