/*
 * Extends NSArray with init-style methods that return this, so new
 * NSMutableArray<T>().initWithArray(x) reads as one expression, and with readers that rebuild
 * contents from NSData. Each reader takes an int count, then per element either lets a callback
 * decode it from the shared index or reads an int position and looks it up in a source array. The
 * extract methods remove an element and return it in one call.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

import java.util.Collection;

public class NSMutableArray <T> extends NSArray<T>{
    private static final long serialVersionUID = -2760223290824654525L;

    public NSMutableArray<T> init(){
        return this;
    }

    /**
     * ensureCapacity only reserves room; the array stays empty.
     */
    public NSMutableArray<T> initWithCapacity(final int numItems){
        this.ensureCapacity(numItems);
        return this;
    }

    public NSMutableArray(){
        super();
    }

    /**
     * Null is ignored; otherwise elements are appended after any existing ones.
     */
    public NSMutableArray<T> initWithArray(final Collection<T> array){
        if(array != null){
            this.addObjectsFromArray(array);
        }
        return this;
    }

    public NSMutableArray<T> initWithArray(final T[] array){
        if(array != null){
            this.addObjectsFromArray(array);
        }
        return this;
    }


    @SuppressWarnings("unchecked")
    public NSMutableArray(final int length){
        super(length);
    }

    @SuppressWarnings("unchecked")
    public NSMutableArray<T> initFromData(NSData data, IntRef index, NSArray<?> source){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject((T)source.get(data.getIntAtIndex(index)));
        }
        return this;
    }
    
    @SuppressWarnings("unchecked")
    public NSMutableArray<T> initFromData(NSData data, IntRef index, ExtendedRunnable<T> extRun){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject(extRun.callback(index));
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public NSMutableArray(NSData data, IntRef index, ExtendedRunnable<T> extRun){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject(extRun.callback(index));
        }
    }

    @SuppressWarnings("unchecked")
    public NSMutableArray(NSData data, IntRef index, NSArray<?> source){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject((T)source.get(data.getIntAtIndex(index)));
        }
    }

    /**
     * Appends to existing contents instead of clearing first.
     */
    public void addFromData(NSData data, IntRef index, ExtendedRunnable<T> extRun){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject(extRun.callback(index));
        }
    }

    public void addFromData(NSData data, IntRef index, NSArray<T> source){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject(source.get(data.getIntAtIndex(index)));
        }
    }
    
    public T addAndReturnObject(T object){
        this.add(object);
        return object;
    }
    
    /**
     * Builds a new array holding the same elements, so changes to an element are visible from both
     * arrays.
     */
    public NSMutableArray<T> copy(){
        return new NSMutableArray<T>().initWithArray(this);
    }
    

    public T extractRandomObject(){
        int index = randomIndex();
        T q = get(index);
        removeObjectAtIndex(index);
        return q;
    }

    /**
     * The end index is exclusive: location 2 with length 3 removes indices 2, 3 and 4.
     */
    public void removeObjectsInRange(NSRange range) {
        super.removeRange(range.location, range.location + range.length);
    }
    
    static public NSMutableArray array() {
        return new NSMutableArray();
    }
    
    public void setArray(final NSArray<T> array){
        // Clearing comes first, so passing this array itself leaves it empty.
        this.clear();
        this.addObjectsFromArray(array);
    }

    public T extractObjectAtIndex(int index) {
        T q = get(index);
        removeObjectAtIndex(index);
        return q;
    }
    
    public T extractLastObject(){
        T q = lastObject();
        removeLastObject();
        return q;
    }
}
