/*
 * Works like a float pointer: an array plus a movable index, with reads and writes relative to
 * that index. Copies made by the constructors or by clone share the same array, so a write through
 * one is visible through all of them.
 */
package com.evvitro.games.lib.interop;

public class PointeredFloatArray {
	public float[] array;
	public int pointer;
	
	public PointeredFloatArray(int size) {
		array = new float[size];
	}
	
	public PointeredFloatArray(PointeredFloatArray pfa) {
		array = pfa.array;
		pointer = pfa.pointer;
	}
	
	public PointeredFloatArray(PointeredFloatArray pfa, int address) {
		array = pfa.array;
		pointer = pfa.pointer + address;
	}
	
	public PointeredFloatArray(float[] array, int address) {
		this.array = array;
		pointer = address;
	}
	
	public PointeredFloatArray(float[] array) {
		this.array = array;
	}
	
	public void setValue(float val) {
		array[pointer] = val;
	}	
	
	/**
	 * Writes and then advances, so repeated calls fill consecutive slots starting at the current
	 * index.
	 */
	public void putValue(float val) {
		array[pointer] = val;
		++pointer;
	}
	
	public void setValue(float val, int offset) {
		array[pointer + offset] = val;
	}

	public void setPointer(int address) {
		pointer = address;
	} 
	
	/**
	 * The compound assignment narrows the sum back to int, so pointer 3 shifted by 1.7 becomes 4.
	 */
	public void shiftPointer(float offset) {
		pointer += offset;
	}
	
	public float getValue() {
		return array[pointer];
	}
	
	public float getValue(int offset) {
		return array[pointer + offset];
	}
	
	public PointeredFloatArray clone(int offset) {
		return new PointeredFloatArray(this, offset);
	}
}
