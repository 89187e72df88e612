/*
 * Holds a reference to any object. All the valueWith factories go through the constructor, and the
 * typed getters cast value back to FloatPoint, FloatSize or FloatRect.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.FloatSize;

public class NSValue {
	
	public Object value;
	
	public Object getValue() {
		return value;
	}
	
	public static NSValue valueWithBytes(Object obj) {
		return new NSValue(obj);
	}
	
	public static NSValue valueWithFloatPoint(FloatPoint p) {
		return valueWithBytes(p);		
	}
	
	public static NSValue valueWithFloatSize(FloatSize s) {
		return valueWithBytes(s);		
	}
	
	public static NSValue valueWithFloatRect(FloatRect r) {
		return valueWithBytes(r);		
	}
	
	/**
	 * Each typed getter throws ClassCastException when value holds a different type, and returns
	 * null when value is null.
	 */
	public FloatPoint FloatPointValue() {
		return (FloatPoint)getValue();
	}
		
	public FloatSize FloatSizeValue() {
		return (FloatSize)getValue();
	}
	
	public FloatRect FloatRectValue() {
		return (FloatRect)getValue();
	}
	
	public NSValue(Object obj) {
		value = obj;
	}
	
}
