/*
 * Scrollable view driven by a single tracked touch and by a per-frame update. Touch moves shift
 * contentOffset directly and record a speed. After release, update turns that speed into decaying
 * inertia, animates toward contentOffsetTarget when a target is pending, clamps the offset to the
 * content plus an overscroll margin, eases it back inside, and snaps to pages when paging is on.
 * update and touchesEnded call the delegate without a null check, so the delegate must be set
 * before either runs.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.util.Util;

public class UIScrollView extends UIView {
	private boolean pagingEnabled = false;
	public boolean showsHorizontalScrollIndicator;
	public boolean showsVerticalScrollIndicator;
	public boolean delaysContentTouches = false;
	public CGSize contentSize = new CGSize();
	/**
	 * When contentOffsetTarget equals contentOffset, no animated scroll is pending;
	 * prevContentOffset serves for change detection and as scratch space during animation.
	 */
	public CGPoint prevContentOffset = new CGPoint(), contentOffset = new CGPoint(), contentOffsetTarget = new CGPoint();
	public UIScrollViewDelegate delegate = null;

	/**
	 * Only this touch scrolls the view; other touches are ignored until it ends or is cancelled.
	 */
	public UITouch touch = null;
	float deltaX, deltaY;
	boolean drag = false;
	boolean idle = true;
	private boolean allowVerticalScroll = false, allowHorizontalScroll = false;

	@Override
	public UIScrollView initWithFrame(CGRect rect) {
		super.initWithFrame(rect);
		// The overscroll margin starts at 100 × G.dwr on each axis; setContentSize and
		// setPagingEnabled change it later.
		maxOverScrollX = 100.0f * G.dwr;
		maxOverScrollY = 100.0f * G.dwr;
		return this;
	}

	@Override
	public void _touchesBegan(final NSSet<UITouch> touches, final UIEvent event) {
		super._touchesBegan(touches, event);
	}
	
	@Override
	public void _touchesMoved(NSSet<UITouch> touches, UIEvent event) {
		super._touchesMoved(touches, event);
	}
	
	@Override
	public void _touchesEnded(NSSet<UITouch> touches, UIEvent event) {
		super._touchesEnded(touches, event);
	}
	
	@Override
	public void _touchesCancelled(NSSet<UITouch> touches, UIEvent event) {
		super._touchesCancelled(touches, event);
	}
	
	private boolean moveContent(CGPoint v){
		return moveContent(v.x, v.y);
	}

	private boolean setContentOffset(CGPoint v){
		return setContentOffset(v.x, v.y);
	}
	
	float left = 0, top = 0, right = 0, bottom = 0;

	public void setContentSize(CGSize size){
		contentSize.set(size.width, size.height);
		if(size.width >= 0){
			left = 0;
			right = size.width;
		}
		else{
			left = size.width;
			right = 0;
		}

		if(size.height >= 0){
			top = 0;
			bottom = size.height;
		}
		else{
			top = size.height;
			bottom = 0;
		}
		
		allowHorizontalScroll = false;
		allowVerticalScroll = false;
		// An axis scrolls only when the content is larger than the frame; with paging on, that
		// axis gets no overscroll margin.
		if(contentSize.width > frame.size.width){
			allowHorizontalScroll = true;
			maxOverScrollX = pagingEnabled  ? 0 : 100.0f * G.dwr;
		}
		if(contentSize.height > frame.size.height){
			allowVerticalScroll = true;
			maxOverScrollY = !pagingEnabled ? 100.0f * G.dwr : 0;
		}
	}

	public void setPagingEnabled(boolean value){
		pagingEnabled = value;
		if(pagingEnabled){
			// Turning paging off leaves the margins at 0 until setContentSize runs again.
			maxOverScrollY = maxOverScrollX = 0;
		}
	}
	
	int currentPageX = 0, currentPageY = 0;
	private void calculateCurrentPage(){
		// Rounds the offset to the nearest page and clamps it to 0..pages-1: with frame 300,
		// content 900 and offset 420, (420+150)/300 = 1.9 gives page 1. Content narrower than the
		// frame gives -1, which the paging snap skips.
		currentPageX = M.MIN((int)(contentSize.width / frame.size.width)-1, M.MAX(0, (int)((contentOffset.x + frame.size.width / 2) / frame.size.width)));
		currentPageY = M.MIN((int)(contentSize.height / frame.size.height)-1, M.MAX(0, (int)((contentOffset.y + frame.size.height / 2) / frame.size.height)));
	}

	/**
	 * Subtracts the delta, so a finger moving right by 10 lowers the offset by 10.
	 */
	private boolean moveContent(float dx, float dy){
		return setContentOffset(contentOffset.x - dx, contentOffset.y - dy);
	}

	/**
	 * Also sets the target, which cancels any pending animated scroll; the page is recomputed only
	 * when the offset changed.
	 */
	public boolean setContentOffset(float x, float y){
		boolean changed = false;
		prevContentOffset.set(contentOffset);
		contentOffset.x = x;
		contentOffset.y = y;
		contentOffsetTarget.x = x;
		contentOffsetTarget.y = y;
		if(!prevContentOffset.equals(contentOffset)){
			changed = true;
		}
		if(changed){
			calculateCurrentPage();
		}
		
		return changed;
	}

	@Override
	public void touchesBegan(final NSSet<UITouch> touches, final UIEvent event) {
		if(touch != null)
			return;
		touch = touches.anyObject();
		// Zeroing the speed stops inertial scrolling as soon as the view is touched.
		speedX = speedY = 0;
		drag = true;
	}

	@Override
	public void touchesMoved(final NSSet<UITouch> touches, final UIEvent event) {
		for(UITouch t_touch : touches){
			if(t_touch == touch){
				deltaX = allowHorizontalScroll ? touch._currentScreenCoordDelta.x : 0;
				deltaY = allowVerticalScroll ? touch._currentScreenCoordDelta.y : 0;
				
				// Speed is the delta divided by the touch's frame time, which is floored at
				// 0.0001: 6 units in 0.016 gives 375 per second.
				speedX = deltaX / M.MAX(touch.deltaTime, 0.0001f);
				speedY = deltaY / M.MAX(touch.deltaTime, 0.0001f);

				moved = moveContent(deltaX, deltaY);
			}
		}
	}

	@Override
	public void touchesEnded(final NSSet<UITouch> touches, final UIEvent event) {
		for(UITouch t_touch : touches){
			if(t_touch == touch){
				if(drag){
					// The flag is true when the horizontal offset is not on the current page's
					// edge; the vertical axis is not checked.
					delegate.scrollViewDidEndDragging(this, contentOffset.x != frame.size.width * currentPageX);
				}
				deltaX = deltaY = 0;
				drag = false;
				touch = null;
				moved = true;
			}
		}
	}

	@Override
	public void touchesCancelled(final NSSet<UITouch> touches, final UIEvent event) {
		for(UITouch t_touch : touches){
			if(t_touch == touch){
				// Unlike touchesEnded, a cancel neither notifies the delegate nor sets moved.
				deltaX = deltaY = 0;
				drag = false;
				touch = null;
			}
		}
	}
	
	CGSize prevContentSize = new CGSize();
	
	float speedX = 0, speedY = 0;
	boolean moved = false;
	boolean animatedTarget = true;
	float maxOverScrollX, maxOverScrollY;
	@Override
	public void update(float delta) {
		// A changed contentSize, even one assigned directly to the field, re-runs setContentSize
		// to recompute the scroll flags and margins, then ends any drag and reports the end of
		// deceleration.
		if(prevContentSize.width != contentSize.width || prevContentSize.height != contentSize.height){
			prevContentSize.width = contentSize.width;
			prevContentSize.height = contentSize.height;
			this.setContentSize(contentSize);
			calculateCurrentPage();
			deltaX = deltaY = 0;
			drag = false;
			moved = true;
			delegate.scrollViewDidEndDecelerating(this);
		}
		
		// Inertia runs only after release and while no target is pending, and the speed falls by
		// 4000 per second toward 0: a speed of 1000 at delta 0.016 drops to 936 and moves the
		// content 14.98.
		if(!drag && ((speedX != 0) || (speedY != 0))){
			if(contentOffset.equals(contentOffsetTarget)){
				if(speedX > 0){
					speedX = M.MAX(0, speedX - 4000.0f * delta);
				}
				if(speedX < 0){
					speedX = M.MIN(0, speedX + 4000.0f * delta);
				}
				if(speedY > 0){
					speedY = M.MAX(0, speedY - 4000.0f * delta);
				}
				if(speedY < 0){
					speedY = M.MIN(0, speedY + 4000.0f * delta);
				}
				
				moved |= moveContent(speedX * delta, speedY * delta);
			}
		}

		// Each animated step covers 1/14 of the remaining distance, so a target 140 away moves 10.
		// If the margin clamp alters the step, animation is turned off and the next update jumps
		// to the target; when less than 1 unit remains, the jump happens at once.
		if(!drag && !contentOffset.equals(contentOffsetTarget)){
			float sdx = contentOffsetTarget.x - contentOffset.x;
			float sdy = contentOffsetTarget.y - contentOffset.y;
			
			if(animatedTarget){
				prevContentOffset.set(contentOffset.x + sdx / 14.0f, 
						contentOffset.y + sdy / 14.0f);
				contentOffset.set(Util.ensureRange(prevContentOffset.x, -maxOverScrollX, contentSize.width - frame.size.width + maxOverScrollX), 
						Util.ensureRange(prevContentOffset.y, -maxOverScrollY, contentSize.height - frame.size.height + maxOverScrollY));
				if(!prevContentOffset.equals(contentOffset)){
					animatedTarget = false;
					moved = true;
				}
				else if(M.sqrtf(M.fabsf(sdx * sdx) + M.fabsf(sdy * sdy)) < 1){
					contentOffset.set(contentOffsetTarget);
					animatedTarget = false;
					moved = true;
				}
			}
			else{
				contentOffset.set(contentOffsetTarget);
				moved = true;
			}
			
			calculateCurrentPage();
			delegate.scrollViewDidScroll(this);
		}

		if(moved || drag){
			boolean corrected = false;
			
			// Clamps to [-margin, content - frame + margin]. Because setContentOffset also resets
			// the target, this clears any pending target, and a clamp that changed the offset
			// zeroes the speed.
			corrected |= setContentOffset(Util.ensureRange(contentOffset.x, -maxOverScrollX, contentSize.width - frame.size.width + maxOverScrollX),
					Util.ensureRange(contentOffset.y, -maxOverScrollY, contentSize.height - frame.size.height + maxOverScrollY));

			if(corrected){
				speedX = speedY = 0;
			}

			// Moves the offset back toward [0, content - frame] through Util.converge with a step
			// of margin × 4 × delta; this is skipped while dragging unless animatedTarget is
			// false.
			if(!(drag && animatedTarget)){
				if(allowHorizontalScroll && contentOffset.x < 0){
					contentOffset.x = Util.converge(contentOffset.x, 0, maxOverScrollX * 4.0f * delta);
					corrected = true;
				}
				if(allowHorizontalScroll && contentOffset.x > contentSize.width - frame.size.width){
					contentOffset.x = Util.converge(contentOffset.x, contentSize.width - frame.size.width , maxOverScrollX * 4.0f * delta);
					corrected = true;
				}
				if(allowVerticalScroll && contentOffset.y < 0){
					contentOffset.y = Util.converge(contentOffset.y, 0, maxOverScrollY * 4.0f * delta);
					corrected = true;
				}
				if(allowVerticalScroll && contentOffset.y > contentSize.height - frame.size.height){
					contentOffset.y = Util.converge(contentOffset.y, contentSize.height - frame.size.height , maxOverScrollY * 4.0f * delta);
					corrected = true;
				}

				// The speed threshold and the snap step are both the frame size × 4 × delta, e.g.
				// 19.2 for a 300-wide frame at delta 0.016; snapping zeroes the speed on that
				// axis.
				if(pagingEnabled){
					// Snaps to the current page once slow, page 0 included.
					if(allowHorizontalScroll && currentPageX >= 0 && contentOffset.x != frame.size.width * currentPageX && M.fabsf(speedX) < frame.size.width * 4.0f * delta){
						contentOffset.x = Util.converge(contentOffset.x, frame.size.width * currentPageX, frame.size.width * 4.0f * delta);
						corrected = true;
						speedX = 0;
					}
					if(allowVerticalScroll && currentPageY >= 0 && contentOffset.y != frame.size.height * currentPageY && M.fabsf(speedY) < frame.size.height * 4.0f * delta){
						contentOffset.y = Util.converge(contentOffset.y, frame.size.height * currentPageY, frame.size.height * 4.0f * delta);
						corrected = true;
						speedY = 0;
					}
				}
			}
			delegate.scrollViewDidScroll(this);
			
			// moved stays true while a correction is still under way, so the next update keeps
			// correcting; syncing the target keeps the pending-target branch from pulling the
			// offset back.
			moved = corrected;
			if(corrected){
				contentOffsetTarget.set(contentOffset);
			}
		}
		
		super.update(delta);
	}
	
	/**
	 * Targets the rect's center rather than its origin, and only on scrollable axes: x 600 with
	 * width 300 gives a target of 750. The tracked touch is dropped, and update then moves the
	 * offset, animated or in one jump.
	 */
	public void scrollRectToVisible(CGRect rect, boolean animated){
		animatedTarget = animated;
		if(allowHorizontalScroll)
			contentOffsetTarget.x = rect.origin.x + rect.size.width / 2.0f;
		if(allowVerticalScroll)
			contentOffsetTarget.y = rect.origin.y + rect.size.height / 2.0f;
		deltaX = deltaY = 0;
		drag = false;
		touch = null;
		moved = false;
	}
}
