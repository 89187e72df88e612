/*
 * A set with Objective-C style mutators, predicate filtering that removes each element failing
 * keep through the iterator, and constructors that defer to NSSet.
 */
package com.evvitro.games.lib.interop;

import java.util.Collection;

public class NSMutableSet<T> extends NSSet<T> implements INSCollection<T>{

	private static final long serialVersionUID = -1839628365863466543L;

	public void filterUsingPredicate(final NSPredicate predicate) {
        java.util.Iterator<T> itr = this.iterator();
        while(itr.hasNext()){
            final T obj = itr.next();
            if(!predicate.keep(obj)){
                itr.remove();
            }
        }
    }
    
    /**
     * Returns true only if the element was present and removed.
     */
    public boolean removeObject(final T obj){
    	return super.remove(obj);
    }
    
    public void addObject(final T obj){
    	super.add(obj);
    }
    
    public void removeAllObjects(){
        super.clear();
    }

    public NSMutableSet init(){
        return this;
    }
    
    public NSMutableSet(){
    	super();
    }
    
    /**
     * num is ignored, so this builds an empty set through the implicit super().
     */
    public NSMutableSet(int num){
    	
    }
    
    public NSMutableSet(Collection<T> source){
    	super(source);
    }
}
