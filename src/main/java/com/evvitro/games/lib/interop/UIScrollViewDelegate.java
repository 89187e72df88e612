package com.evvitro.games.lib.interop;

/**
 * All callbacks do nothing by default; override only the ones needed. UIScrollView calls
 * scrollViewDidScroll, scrollViewDidEndDragging and scrollViewDidEndDecelerating.
 */
abstract public class UIScrollViewDelegate {
	public void scrollViewDidScroll(UIScrollView scrollView){
	}

	public void scrollViewWillBeginDragging(UIScrollView scrollView){
	}
	
	public void scrollViewWillEndDragging(UIScrollView scrollView, float withVelocity, float targetContentOffset){
	}
	
	// called on finger up if the user dragged. decelerate is true if it will continue moving afterwards	
	public void scrollViewDidEndDragging(UIScrollView scrollView, boolean decelerate){
	}

	public void scrollViewWillBeginDecelerating(UIScrollView scrollView){
	}
	
	public void scrollViewDidEndDecelerating(UIScrollView scrollView){
	}
	
	public void scrollViewShouldScrollToTop(UIScrollView scrollView){
	}
	
	public void scrollViewDidScrollToTop(UIScrollView scrollView){
	}
}
