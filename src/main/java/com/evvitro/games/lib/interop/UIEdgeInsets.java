/*
 * Holds four edge insets and shrinks rectangles by them.
 */
package com.evvitro.games.lib.interop;

public class UIEdgeInsets {
	float top, bottom, left, right;

	/**
	 * Parameter order is top, left, bottom, right.
	 */
	public UIEdgeInsets(float _top, float _left, float _bottom, float _right) {
		top = _top;
		bottom = _bottom;
		left = _left;
		right = _right;
	}
	
	public static UIEdgeInsets UIEdgeInsetsMake(float _top, float _left, float _bottom, float _right) {
		return new UIEdgeInsets(_top, _left, _bottom, _right);
	}

	/**
	 * Example: rect (0, 0, 100, 50) with top 5, left 10, bottom 5, right 10 becomes (10, 5, 80,
	 * 40).
	 */
	public static CGRect UIEdgeInsetsInsetRect(CGRect r, UIEdgeInsets responseInsets) {
		return new CGRect(r.origin.x + responseInsets.left, 
				r.origin.y + responseInsets.top, 
				r.size.width - responseInsets.right - responseInsets.left,
				r.size.height - responseInsets.bottom - responseInsets.top);
	}
}
