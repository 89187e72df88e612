/*
 * A base view that routes touches down a tree of subviews and turns tap and fling events into
 * gesture recognizer states. _touchesBegan hit-tests each touch and lets subviews claim touches
 * first. The touches this view keeps are recorded in touches. The moved, ended and cancelled
 * passes forward only recorded touches, and the ended and cancelled passes also forget them. init,
 * which initWithFrame calls, must run before any dispatch because it creates touches.
 */
package com.evvitro.games.lib.interop;

import android.content.Context;
import android.view.MotionEvent;

import com.mitavan.grakk.breckbriekir.MainActivity;
import com.evvitro.games.engine.app.STDispalyMetrics;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.uiutil.UIContinuousSwipeGestureRecognizer;

import java.util.ArrayList;

public abstract class UIView {

	public boolean multipleTouchEnabled = false;
	
	public CGRect bounds;
	public CGPoint center;
	public CGRect frame;
	
	public boolean hidden;
	
	public UIView superview;
	
	public ArrayList<UIGestureRecognizer> gestureRecognizers = new ArrayList<UIGestureRecognizer>();
	
	protected NSMutableArray<UIScrollView> subviews = new NSMutableArray<UIScrollView>();
	
	public Context context;
	
	public UIView initWithFrame(CGRect rect) {
		init();
		bounds = rect.copy();
		frame = rect.copy();
		// Center is the middle of the rect: origin (10,20) and size (100,40) give (60,40).
		center = new CGPoint(bounds.origin.x + bounds.size.width/2, bounds.origin.y + bounds.size.height/2);
		return this;
	}
	
	public boolean pointInside(CGPoint point, UIEvent event) {
		// The point is tested against bounds as given; callers pass raw screen coordinates with no
		// conversion.
		return CGRect.CGRectContainsPoint(bounds, point);
	}
	
	
	// TOUCHES
	public void addGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		gestureRecognizers.add(gestureRecognizer);
	}
	
	public void removeGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		// An absent recognizer is ignored rather than treated as an error.
		if( gestureRecognizers.contains(gestureRecognizer) ) {
			gestureRecognizers.remove(gestureRecognizer);
		}
	}
	
	
	

	
	
	public void addSubview(UIScrollView view) {
		subviews.add(view);
		// The back link is set here, so a view added to a second parent ends up pointing only at
		// the last one.
		view.superview = this;
	}
	
	public abstract void touchesBegan(NSSet<UITouch> touches, UIEvent event);
	public abstract void touchesMoved(NSSet<UITouch> touches, UIEvent event);
	public abstract void touchesEnded(NSSet<UITouch> touches, UIEvent event);
	public abstract void touchesCancelled(NSSet<UITouch> touches, UIEvent event);
	/**
	 * The touches this view claimed in _touchesBegan and has not yet seen end or cancel; it is
	 * null until init runs.
	 */
	NSSet<UITouch> touches;
	
	public void _touchesBegan(NSSet<UITouch> m_touches, UIEvent event) {
		NSSet<UITouch> subTouches = new NSMutableSet<UITouch>();
		for( UITouch touch: m_touches ) {
			// A claimed touch is removed from the caller's set, so the parent, which passed that
			// set in, no longer handles it.
			if( !hidden && pointInside(tmp1CP.setLocal(touch._currentScreenCoord.x,touch._currentScreenCoord.y), event) ) {
				subTouches.add(touch);
				m_touches.remove(touch);
			}
		}

		// Subviews get subTouches and remove the touches they claim from it, so after this loop it
		// holds only the touches no subview took.
		for( UIScrollView view: subviews ) {
			view._touchesBegan(subTouches, event);
		}
		
		if( subTouches.count() > 0 ) {
			
			// Only unclaimed touches are recorded here, so later moved and ended passes reach this
			// view just for those.
			for( UITouch touch: subTouches ) {
				if( !touches.contains(touch) ) {
					touches.add(touch);
				}
			}
			touchesBegan(subTouches, event);	
		}
	}
	
	
	public void _touchesMoved(NSSet<UITouch> m_touches, UIEvent event) {
		// Subviews see the full set first and filter by their own recorded touches, so the same
		// event can reach both a child and this view only if each recorded different touches.
		for( UIScrollView view: subviews ) {
			view._touchesMoved(m_touches, event);
		}

		NSSet<UITouch> subTouches = new NSMutableSet<UITouch>();
		for( UITouch touch: m_touches ) {
			if( touches.contains(touch) ) {
				subTouches.add(touch);
			}
		}
		
		if( subTouches.count() > 0 ) {
			touchesMoved(subTouches, event);
		}

	}
	
	public void _touchesEnded(NSSet<UITouch> m_touches, UIEvent event) {
		for( UIScrollView view: subviews ) {
			view._touchesEnded(m_touches, event);
		}

		NSSet<UITouch> subTouches = new NSMutableSet<UITouch>();
		for( UITouch touch: m_touches ) {
			// Removing the touch here ends tracking, so a later moved event with the same touch is
			// not forwarded.
			if( touches.contains(touch) ) {
				touches.remove(touch);
				subTouches.add(touch);
			}
		}
		
		if( subTouches.count() > 0 ) {
			touchesEnded(subTouches, event);
		}
		
	}
	
	
	public void _touchesCancelled(NSSet<UITouch> m_touches, UIEvent event) {
		for( UIScrollView view: subviews ) {
			view._touchesCancelled(m_touches, event);
		}
		
		NSSet<UITouch> subTouches = new NSMutableSet<UITouch>();
		for( UITouch touch: m_touches ) {
			// Handled the same way as ended, but reported through touchesCancelled.
			if( touches.contains(touch) ) {
				touches.remove(touch);
				subTouches.add(touch);
			}
		}
		
		if( subTouches.count() > 0 ) {
			touchesCancelled(subTouches, event);
		}
	}
	
	/**
	 * One scratch point shared by every view and reused for each hit test, which saves an
	 * allocation per touch.
	 */
	static CGPoint tmp1CP = new CGPoint();

	public UIView init() {
		touches = new NSSet<UITouch>();
		
		bounds = new CGRect();
		frame = new CGRect();
		
		return this;
	}

	public void update(float dt) {
		// Updates go depth first through every subview with the same dt.
		for( UIView view: subviews ) {
			view.update(dt);
		}
	}

	/**
	 * Every tap recognizer on this view gets the event's x and y and is set to Ended; there is no
	 * hit test, so all of them fire for one tap.
	 */
	public void onSingleTapUp(MotionEvent e) {
	    // A copy: a tap's action may add or remove recognizers (the mine adds its swipe).
	    for( UIGestureRecognizer gr: new ArrayList<UIGestureRecognizer>(gestureRecognizers) ) {
	    	if( gr instanceof UITapGestureRecognizer ) {
	    		UITapGestureRecognizer tgr = (UITapGestureRecognizer)gr;
	    		tgr.tapCoord.set(e.getX(), e.getY());
	    		gr.setState(UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateEnded);

	    	}
	    }
	}

	/**
	 * For each continuous swipe recognizer, a direction bit is set when the movement on that axis,
	 * divided by the dpi, is over 0.5 and the velocity, divided by the dpi, passes
	 * minimumVelocity/326 with the matching sign. Example: xdpi 320, dx 200 gives 0.625; velocityX
	 * 1000 gives 3.125, which is at least 500/326 ≈ 1.53, so Right is set. Bits are ORed together,
	 * so a diagonal fling can set two bits; the state becomes Ended only if some bit is set.
	 */
	public void onSingleSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		for( UIGestureRecognizer gr: gestureRecognizers ) {
	    	if( gr instanceof UIContinuousSwipeGestureRecognizer ) {
	    		UIContinuousSwipeGestureRecognizer csgr = (UIContinuousSwipeGestureRecognizer)gr;
	    		STDispalyMetrics dm = MainActivity.getInstance().metrics;
	    		csgr.direction = 0; 
	    		float dx = M.fabsf(e1.getX() - e2.getX());
	    		float dy = M.fabsf(e1.getY() - e2.getY());
	    		
	    		if( dx/dm.xdpi > 0.5f && velocityX > 0 && velocityX/dm.xdpi >= csgr.minimumVelocity/326.0f ) {
	    			csgr.direction |= UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionRight.getValue();
	    		}
	    		if( dx/dm.xdpi > 0.5f && velocityX < 0 && velocityX/dm.xdpi <= -csgr.minimumVelocity/326.0f ) {
	    			csgr.direction |= UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionLeft.getValue();
	    		}
	    		if( dy/dm.ydpi > 0.5f && velocityY > 0 && velocityY/dm.ydpi >= csgr.minimumVelocity/326.0f ) {
	    			csgr.direction |= UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionDown.getValue();
	    		}
	    		if( dy/dm.ydpi > 0.5f && velocityY < 0 && velocityY/dm.ydpi <= -csgr.minimumVelocity/326.0f ) {
	    			csgr.direction |= UIGestureRecognizer.UISwipeGestureRecognizerDirection.UISwipeGestureRecognizerDirectionUp.getValue();
	    		}

	    		if( csgr.direction != 0 ) {
	        		gr.setState(UIGestureRecognizer.UIGestureRecognizerState.UIGestureRecognizerStateEnded);
	    		}
	    	}
	    }
	}

	public CGPoint convertPoint(CGPoint point, UIView toView) {
		// Only the two frame origins are used: frame origin (100,50), toView origin (20,10) and
		// point (5,5) give (85,45); superviews are not walked.
		return new CGPoint(frame.origin.x - toView.frame.origin.x + point.x, frame.origin.y - toView.frame.origin.y + point.y);
	}
}
