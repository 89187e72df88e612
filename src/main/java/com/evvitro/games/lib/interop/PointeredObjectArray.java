/*
 * Generic array with a movable cursor; copies made through the copy constructors or clone(offset)
 * share the same backing array but keep their own pointer, so writes through one copy are visible
 * to all.
 */
package com.evvitro.games.lib.interop;

public class PointeredObjectArray<T> {
	private T[] array;
	public int pointer;

	public PointeredObjectArray(T[] arr) {
		array = arr;
	}

	public PointeredObjectArray(PointeredObjectArray<T> pfa) {
		array = pfa.array;
		pointer = pfa.pointer;
	}

	public PointeredObjectArray(PointeredObjectArray<T> pfa, int offset) {
		array = pfa.array;
		pointer = pfa.pointer + offset;
	}

	public PointeredObjectArray<T> clone(int offset){
		return new PointeredObjectArray<T>(this, offset);
	}
	
	public void setValueAt(T value) {
		array[pointer] = value;
	}

	public void setValueAt(int offset, T value) {
		array[pointer + offset] = value;
	}

	/**
	 * Writes, then advances: with pointer 3 it fills slot 3 and leaves the pointer at 4, so
	 * repeated calls fill consecutive slots.
	 */
	public void putValue(T value) {
		array[pointer++] = value;
	}

	public void setPointer(int newPointer) {
		pointer = newPointer;
	}

	public void shiftPointer(int value) {
		pointer += value;
	}

	public T getValue() {
		return array[pointer];
	}

	public T getValue(int offset) {
		return array[pointer + offset];
	}

	public T[] getArray() {
		return array;
	}

};
