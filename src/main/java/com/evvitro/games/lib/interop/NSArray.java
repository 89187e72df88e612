package com.evvitro.games.lib.interop;

import android.util.Base64;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * List in index order. In saved data an element is referred to by its index, -1 standing for
 * null, and a saved list is an int count followed by its elements.
 */
public class NSArray<T> extends ArrayList<T> implements IPropertyListObject {
	private static final long serialVersionUID = 6513948462281093145L;

	public NSArray() {
		super();
	}

	public NSArray(int capacity) {
		super(capacity);
	}

	public NSArray(Collection<? extends T> items) {
		super(items);
	}

	@SafeVarargs
	public NSArray(T... items) {
		super(items.length);
		Collections.addAll(this, items);
	}

	public static <E> NSArray<E> fromArray(E[] items) {
		return new NSArray<E>(items);
	}

	public NSArray<T> init() {
		return this;
	}

	public int count() {
		return size();
	}

	public T objectAtIndex(int index) {
		return get(index);
	}

	public T firstObject() {
		return isEmpty() ? null : get(0);
	}

	public T lastObject() {
		return isEmpty() ? null : get(size() - 1);
	}

	/**
	 * Null when empty.
	 */
	public T randomObject() {
		return isEmpty() ? null : get(randomIndex());
	}

	/**
	 * -1 when empty.
	 */
	public int randomIndex() {
		return isEmpty() ? -1 : M.rnd.nextInt(size());
	}

	public boolean containsObject(Object o) {
		return contains(o);
	}

	/**
	 * -1 when the object is not in the list.
	 */
	public int indexOfObject(Object o) {
		return indexOf(o);
	}

	public void addObject(T o) {
		add(o);
	}

	public void addObjectsFromArray(Collection<? extends T> items) {
		addAll(items);
	}

	public void addObjectsFromArray(T[] items) {
		Collections.addAll(this, items);
	}

	/**
	 * Adds each item as converter.convert gives it.
	 */
	public <S> void addObjectsFromArray(Collection<S> items, ExtendedRunnable<T> converter) {
		for (S item : items) {
			add(converter.convert(item));
		}
	}

	public void insertObject(T o, int index) {
		add(index, o);
	}

	public void replaceObjectAtIndex(int index, T o) {
		set(index, o);
	}

	/**
	 * Removes every occurrence, as NSMutableArray does.
	 */
	public void removeObject(Object o) {
		while (remove(o)) {
		}
	}

	public void removeObjectAtIndex(int index) {
		remove(index);
	}

	public void removeLastObject() {
		if (!isEmpty()) {
			remove(size() - 1);
		}
	}

	public void removeAllObjects() {
		clear();
	}

	public void removeObjectsInArray(Collection<?> items) {
		removeAll(items);
	}

	public NSArray<T> arrayByAddingObject(T o) {
		NSArray<T> result = new NSArray<T>(this);
		result.add(o);
		return result;
	}

	public NSArray<T> arrayByAddingObjectsFromArray(Collection<? extends T> items) {
		NSArray<T> result = new NSArray<T>(this);
		result.addAll(items);
		return result;
	}

	public NSMutableArray mutableCopy() {
		return new NSMutableArray<T>().initWithArray(this);
	}

	/**
	 * A new array of the elements the predicate keeps, in order.
	 */
	@SuppressWarnings("unchecked")
	public NSArray filteredArrayUsingPredicate(NSPredicate predicate) {
		NSArray<T> result = new NSArray<T>();
		for (T o : this) {
			if (predicate.keep(o)) {
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Removes, in place, the elements the predicate does not keep.
	 */
	public void filterUsingPredicate(NSPredicate predicate) {
		filterUsingPredicate(predicate, null);
	}

	/**
	 * As filterUsingPredicate, adding what it removes to removed (when not null) in order.
	 */
	@SuppressWarnings("unchecked")
	public void filterUsingPredicate(NSPredicate predicate, Collection<T> removed) {
		Iterator<T> itr = iterator();
		while (itr.hasNext()) {
			T o = itr.next();
			if (!predicate.keep(o)) {
				itr.remove();
				if (removed != null) {
					removed.add(o);
				}
			}
		}
	}

	/**
	 * Stable: elements the comparator finds NSOrderedSame keep their order.
	 */
	public void sortUsingComparator(final NSComparator<? super T> comparator) {
		sort(new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return comparator.compare(a, b).getValue();
			}
		});
	}

	/**
	 * The selector names a method of the elements that takes another element and answers an
	 * NSComparisonResult.
	 */
	public void sortUsingSelector(final Selector selector) {
		sort(new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return ((F.NSComparisonResult)selector.performOn(a, b)).getValue();
			}
		});
	}

	/**
	 * Reads an int index into this list; -1 gives null.
	 */
	public T objectAtIndexFromData(NSData data, IntRef index) {
		int i = data.getIntAtIndex(index);
		return i < 0 ? null : get(i);
	}

	/**
	 * Writes the object's index in this list as an int, -1 for null or an object not in it.
	 */
	public void indexOfObjectToData(Object o, NSMutableData data) {
		data.appendInt(o == null ? -1 : indexOf(o));
	}

	/**
	 * Writes the count of this list, then the index of each element in array; the
	 * NSMutableArray(data, index, array) loaders read it back.
	 */
	public void saveIndicesInArray(NSArray<?> array, NSMutableData data) {
		data.appendInt(size());
		for (T o : this) {
			data.appendInt(array.indexOf(o));
		}
	}

	/**
	 * Writes the count, then lets writer save each element; the NSMutableArray(data, index,
	 * reader) loaders read it back.
	 */
	public void saveToData(NSMutableData data, ExtendedRunnable<T> writer) {
		data.appendInt(size());
		for (T o : this) {
			writer.callback(o);
		}
	}

	@Override
	public String getHeader() {
		return "NSArray";
	}

	/**
	 * The elements' serialized strings joined by "," and Base64-encoded, as NSDictionary does.
	 */
	@Override
	public String serialize() {
		StringBuilder buffer = new StringBuilder();
		for (T o : this) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append(PropertyListObject.createSerializedString(o));
		}
		return Base64.encodeToString(buffer.toString().getBytes(), Base64.DEFAULT);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void deserialize(String s) {
		if (s == null) return;
		String decoded = new String(Base64.decode(s.getBytes(), Base64.DEFAULT));
		if (decoded.length() == 0) return;
		for (String item : decoded.split(",")) {
			add((T)PropertyListObject.createFromString(item));
		}
	}

	@Override
	public String serializeWithHeader() {
		return PropertyListObject.addHeader(getHeader(), serialize());
	}

	@Override
	public IPropertyListObject deserializeWithHeader(String s) {
		deserialize(PropertyListObject.removeHeader(s));
		return this;
	}
}
