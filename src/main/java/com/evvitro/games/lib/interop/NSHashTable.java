/*
 * A HashSet with Objective-C style names plus readers and writers for NSData. saveToData writes an
 * int count and lets a callback write each element. saveIndicesInArray writes the count and then
 * each element's position in a given array. The addFromData overloads read a count, then either
 * decode each element through a callback or read an int index per element and fetch it from a
 * source array. Written order follows HashSet iteration.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

import java.util.HashSet;

public class NSHashTable<V> extends HashSet<V> implements INSCollection<V>{
    public void filterUsingPredicate(final NSPredicate predicate) {
        java.util.Iterator<V> itr = super.iterator();
        while(itr.hasNext()){
            V object = itr.next();
            if(!predicate.keep(object)){
                itr.remove();
            }
        }
    }
    
    public int count(){
        return super.size();
    }
    
    public void saveToData(NSMutableData data, ExtendedRunnable<V> ex){
        data.appendInt(count());
        java.util.Iterator<V> itr = super.iterator();
        while(itr.hasNext()){
            ex.callback(itr.next());
        }
    }
    
    /**
     * Readers must pass the same array as source so that each stored position resolves back to the
     * same element.
     */
    public void saveIndicesInArray(NSArray array, NSMutableData data){
        data.appendInt(count());
        java.util.Iterator<V> itr = super.iterator();
        while(itr.hasNext()){
            data.appendInt(array.indexOfObject(itr.next()));
        }
    }
    
    public void addObject(V value){
        super.add(value);
    }
    
    /**
     * The callback shares nsIndex to decode each element. Decoded duplicates collapse in the set,
     * so it can gain fewer elements than size.
     */
    public void addFromData(NSData data, IntRef nsIndex, ExtendedRunnable<V> runnable){
        int size = data.getIntAtIndex(nsIndex);
        while(size-- > 0){
            this.addObject(runnable.callback(nsIndex));
        }
    }

    /**
     * Each element is source.get(stored index) passed through ex.convert before being added.
     */
    public void addFromData(NSData data, IntRef index, NSArray source, ExtendedRunnable<V> ex){
        int size = data.getIntAtIndex(index);

        while(size-- > 0){
            this.addObject(ex.convert(source.get(data.getIntAtIndex(index))));
        }
    }
    
    public void addFromData(NSData data, IntRef nsIndex, NSArray<V> source){
        int size = data.getIntAtIndex(nsIndex);
        while(size-- > 0){
            this.addObject(source.get(data.getIntAtIndex(nsIndex)));
        }
    }
    
    public NSArray<V> allObjects(){
        return new NSArray<V>(this);
    }
    
    public void removeObject(V object){
        super.remove(object);
    }
    
    public void removeAllObjects(){
        super.clear();
    }
}
