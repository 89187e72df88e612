/*
 * A HashSet that also answers to Objective-C style names for contains and size, plus anyObject.
 */
package com.evvitro.games.lib.interop;

import java.util.Collection;
import java.util.HashSet;

public class NSSet<T> extends HashSet<T> {
	
	private static final long serialVersionUID = 1L;

	public NSSet() {
		super();
	}
	
	public NSSet(Collection<T> list) {
		super(list);
	}

	public boolean containsObject(T object) {
		return super.contains(object);
	}

	public int count() {
		return super.size();
	}

	
	/**
	 * Returns whichever element the hash iterator yields first, in no defined order, or null when
	 * the set is empty.
	 */
	public T anyObject() {
		return size() > 0 ? iterator().next() : null;
	}
}
