/*
 * Gives every instance of a subclass a sequential byte ordinal in construction order by appending
 * it to a static list keyed by the concrete class name. Because an ordinal is also its list index,
 * add, sub and get step between instances of the same class. saveToData stores one instance as
 * that single byte, and loadFromData maps it back through getItem.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class NSEnum<T> implements INSEnum<T> {
	private static final HashMap<String, ArrayList<NSEnum>> enums = new HashMap<String, ArrayList<NSEnum>>();
	/**
	 * type must be the subclass's getClass().getName() string, and value an existing index in its
	 * list.
	 */
	public static NSEnum<?> getItem(final String type, final int value){
		return enums.get(type).get(value);
	}
	
	private String mytype = this.getClass().getName();
	public final byte value;
	
	/**
	 * The first instance of a class creates its list and gets 0; each later one gets the list size
	 * before it is appended, so the third instance built gets 2.
	 */
	public NSEnum(){
		if(NSEnum.enums.containsKey(mytype)){
			value = (byte)NSEnum.enums.get(mytype).size();
		}
		else{
			value = (byte)0;
			NSEnum.enums.put(mytype, new ArrayList<NSEnum>());
		}
		NSEnum.enums.get(mytype).add(this);
	}
	
	public T add(final NSEnum<T> other){
		return this.add(other.value);
	}
	
	public T sub(final NSEnum<T> other){
		return this.sub(other.value);
	}
	
	/**
	 * Steps by list position: on an instance with value 2, add(1) returns the instance with value
	 * 3, and an index outside the list throws from ArrayList.get.
	 */
	public T add(final int i){
		return this.get(value + i);
	}

	public T sub(final int i){
		return this.get(value - i);
	}
	
	@SuppressWarnings("unchecked")
	public T get(final int i){
		return (T)NSEnum.enums.get(mytype).get(i);
	}
	
	public void saveToData(NSMutableData data){
		data.appendBytes(this.value);
	}
	
	public static NSEnum<?> loadFromData(String type, NSData data, IntRef index){
		return NSEnum.getItem(type, data.getByte(index));
	}
}
