/*
 * A mutable dictionary with two bulk builders: one keys each object of an NSArray by a key a
 * callback derives from it, and one reads an int count followed by string-key and callback-decoded
 * value pairs from NSData, the layout NSDictionary.saveToData writes.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;

public class NSMutableDictionary <K, V> extends NSDictionary<K, V>{
    private static final long serialVersionUID = -3715814565535168791L;
    
    @SuppressWarnings("unchecked")
    public NSMutableDictionary(){
        super();
    }
    
    @SuppressWarnings("unchecked")
    public NSMutableDictionary(int initialCapacity){
        super(initialCapacity);
    }
    
    public NSMutableDictionary(NSArray<V> objects, ExtendedRunnable2<K, V> extRun){
        // setObject overwrites, so when two objects map to the same key the later one in the array
        // wins.
        for(V obj : objects){
            this.setObject(obj, extRun.callback(obj));
        }
    }
    
    public NSMutableDictionary(NSData nsdata, IntRef index, ExtendedRunnable<V> extRun){
        this.addFromData(nsdata, index, extRun);
    }
    
    /**
     * Entries are added on top of existing ones, and an entry whose key is already present is
     * replaced.
     */
    public void addFromData(NSData data, IntRef index, ExtendedRunnable<V> extRun){
        D.h("Size");
        int decoSize = data.getIntAtIndex(index);
        while(decoSize-- > 0){
            D.h("key");
            // Keys are read as Strings and cast to K unchecked, so lookups only match when K is
            // String.
            K key = (K)data.getStringAtIndex(index);
            this.setObject(extRun.callback(index), key);
        }
    }
    
    @Override
    public NSArray<V> allValues(){
        return new NSArray<V>(super.values());
    }
    
    static public <K, V> NSMutableDictionary<K,V> dictionary() {
        return new NSMutableDictionary<K,V>();
    }
    
    public NSMutableDictionary<K, V> init(){
        return this;
    }
}
