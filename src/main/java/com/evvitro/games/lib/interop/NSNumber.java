/*
 * Holds one number and works out its byte, int, unsigned-int, long, float and double views when it
 * is constructed, so each getter only reads a field. The numberWith factories just pick a
 * constructor. originalValueType records which constructor ran, and equals uses it to choose
 * between integer and floating-point comparison.
 */
package com.evvitro.games.lib.interop;

public class NSNumber {
	
	public OriginalValueType originalValueType;
	
	public static NSNumber numberWithByte(byte val) {
		return new NSNumber(val);
	}
	
	public static NSNumber numberWithFloat(float val) {
		return new NSNumber(val);
	}
	
	public static NSNumber numberWithDouble(double val) {
		return new NSNumber(val);
	}
	
	public static NSNumber numberWithInt(int val) {
		return new NSNumber(val);
	}
	
	public static NSNumber numberWithInt(long val) {
		return new NSNumber(val);
	}

	public static NSNumber numberWithUnsignedInt(int val) {
		return new NSNumber(val);
	}
	
	public int integerValue() {
		return intValue;
	}
	
	/**
	 * Each constructor fills all six views with ordinary Java casts. new NSNumber(300) gives
	 * byteValue 44 (300 minus 256), and new NSNumber(3.9f) gives intValue and longValue 3 because
	 * the cast truncates toward zero.
	 */
	public NSNumber(int value) {
		this.originalValueType = OriginalValueType.intValue;		
		
		byteValue = (byte)value;
		intValue = value;

		unsignedIntValue = value;
		
		longValue = value;
		floatValue = value;
		doubleValue = value;
	}
	
	public NSNumber(long value) {
		this.originalValueType = OriginalValueType.longValue;		
		
		byteValue = (byte)value;
		
		intValue = (int)value;
		// A long outside the int range wraps: 5000000000L gives intValue 705032704.
		// unsignedIntValue equals intValue here and in every other constructor.
		unsignedIntValue = (int)value;
		
		longValue = value;
		floatValue = value;
		doubleValue = value;
	}
	
	public NSNumber(float value) {
		this.originalValueType = OriginalValueType.floatValue;		
		
		byteValue = (byte)value;
		
		intValue = (int)value;
		unsignedIntValue = (int)value;

		
		longValue = (long)value;
		
		floatValue = value;
		doubleValue = value;
	}
	
	public NSNumber(double value) {
		this.originalValueType = OriginalValueType.doubleValue;		
		
		byteValue = (byte)value;

		intValue = (int)value;

		unsignedIntValue = (int)value;
		
		longValue = (long)value;
				
		floatValue = (float)value;
		doubleValue = value;
	}	
	
	public NSNumber(byte value) {
		this.originalValueType = OriginalValueType.byteValue; 
		
		byteValue = value;

		intValue = value;
		unsignedIntValue = value;

		longValue = value;
		floatValue = value;
		doubleValue = value;
	}
	
	public byte byteValue() {
		return byteValue;
	}
	
	public int unsignedIntValue() {
		return unsignedIntValue;
	}
	
	public int intValue() {
		return intValue;
	}
	
	public float floatValue() {
		return floatValue;
	}
	
	public double doubleValue() {
		return doubleValue;
	}
	
	public long longValue() {
		return longValue;
	}
	
	private byte byteValue;
	private int intValue;
	private int unsignedIntValue;
	private long longValue;
	private float floatValue;
	private double doubleValue;
	
	/**
	 * Chooses the comparison from the argument's originalValueType, not this object's: integral
	 * kinds compare longValue and floating kinds compare doubleValue. So new
	 * NSNumber(2.5f).equals(new NSNumber(2)) compares longValue 2 with 2 and returns true.
	 */
	public boolean equals(Object o) {
		if (o instanceof NSNumber) {
			NSNumber n = ((NSNumber)o);
			switch (n.originalValueType) {
				case byteValue:
				case intValue:
				case unsignedIntValue:
				case longValue:
					return (n.longValue == this.longValue);
				case floatValue:
				case doubleValue:
					return (n.doubleValue == this.doubleValue);
			}
		}
		return false;
	}
	
	public int hashCode() {
		return this.intValue;
	}
	
	public enum OriginalValueType {
		byteValue,
		intValue,
		unsignedIntValue,
		longValue,
		floatValue,
		doubleValue
	}
}
