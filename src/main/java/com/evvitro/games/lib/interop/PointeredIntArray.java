/*
 * Wraps an int array with a movable cursor so reads and writes are relative to the current
 * position; the pointer starts at 0 and only inRange checks it against the array.
 */
package com.evvitro.games.lib.interop;

public class PointeredIntArray {
	int[] array;
	public int pointer;

	public PointeredIntArray(int[] arr) {
		array = arr;
	}
	
	public PointeredIntArray(int size) {
		array = new int[size];
	}

	public void setValue(int value) {
		array[pointer] = value;
	}

	public void setValue(int value, int offset) {
		array[pointer + offset] = value;
	}

	public void setPointer(int newPointer) {
		pointer = newPointer;
	}

	public void shiftPointer(int value) {
		pointer += value;
	}

	public int getValue() {
		return array[pointer];
	}

	public int getValue(int offset) {
		return array[pointer + offset];
	}

	/**
	 * True only for indexes 0 through length minus one; the accessors do not check this
	 * themselves.
	 */
	public boolean inRange() {
		if (pointer <= -1 || pointer >= array.length)
			return false;
		return true;
	}
}
