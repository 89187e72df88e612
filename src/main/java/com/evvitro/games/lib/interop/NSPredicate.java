/*
 * Pairs a PredicateFilter with an optional parameter. keep passes each input and the current param
 * to filter.check, and setParam returns this so calls can be chained.
 */
package com.evvitro.games.lib.interop;

public class NSPredicate<T> {
	
	public static NSPredicate predicateWithFormat(PredicateFilter filter) {
		return new NSPredicate(filter);
	}
	
	/**
	 * Both constructors increment this, so it counts every predicate created in the process.
	 */
	public static long count = 0;
	
	public NSPredicate(PredicateFilter<T> filter) {
		++count;
		this.filter = filter;
	}

	public NSPredicate(PredicateFilter<T> filter, Object p) {
		++count;
		this.filter = filter;
		this.param = p;
	}
	
	public NSPredicate setParam(Object p) {
		this.param = p;
		return this;
	}
	
	public boolean keep(T input) {
		return filter.check(input, this.param);
	}
		
	protected Object param;
	protected PredicateFilter<T> filter;
}
