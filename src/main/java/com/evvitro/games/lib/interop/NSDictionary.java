/*
 * Wraps a LinkedHashMap in Objective-C style names, so iteration follows insertion order, and both
 * serializers below walk keys in that order. saveToData writes an int count, then for each key a
 * length-prefixed string key followed by whatever the caller's callback writes for the value.
 * NSMutableDictionary.addFromData reads that same layout back. serialize instead builds
 * "key#value" pairs joined by commas and Base64-encodes them. serializeWithHeader and
 * deserializeWithHeader wrap that text with the type name from getHeader through
 * PropertyListObject.
 */
package com.evvitro.games.lib.interop;

import android.util.Base64;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NSDictionary<K, V> extends LinkedHashMap<K, V> implements INSCollection<V>, IPropertyListObject {
    private static final long serialVersionUID = -4940765544156268289L;

    public NSDictionary() {
        super();
    }

    public NSDictionary(int capacity) {
        super(capacity);
    }

    /**
     * Expects a flat array alternating key, value, key, value; e.g. {"a", 1, "b", 2} maps "a" to 1
     * and "b" to 2. With an odd length, entries[i + 1] runs past the end for the last key and
     * throws.
     */
    public NSDictionary(Object[] entries) {
        this(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            this.addObject((V)entries[i + 1], (K)entries[i]);
        }
    }

    public K randomKey(){
        // Copies the keys into a list so a random position can be indexed; an empty map returns
        // null without calling the random source.
        ArrayList<K> keyset = new ArrayList<K>(this.keySet());
        return this.size() > 0 ? keyset.get(M.rnd.nextInt(this.size())) : null;
    }

    public V randomObject(){
        ArrayList<V> values = new ArrayList<V>(this.values());
        return this.size() > 0 ? values.get(M.rnd.nextInt(this.size())) : null;
    }

    /**
     * Takes the value before the key, the reverse of put, and returns the previous value for that
     * key or null.
     */
    public V addObject(final V value, final K key){
        return super.put(key, value);
    }

    public V objectForKey(final K key){
        // A null key short-circuits to null without touching the map.
        return key == null ? null : super.get(key);
    }

    public V setObject(final V value, final K key){
        return super.put(key, value);
    }

    public void removeObjectForKey(final K key){
        super.remove(key);
    }

    public void removeObjectsForKeys(final NSArray<K> keys){
        // Removes through the live key view, so every key in keys that is present loses its entry
        // and absent keys are ignored.
        super.keySet().removeAll(keys);
    }

    @Override
    public void filterUsingPredicate(final NSPredicate predicate) {
        // Filters by value, and removal through the values iterator drops the whole entry whenever
        // predicate.keep returns false.
        java.util.Iterator<V> itr = this.values().iterator();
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

    public V objectForKeyFromData(NSData data, IntRef index){
        String key = data.getStringAtIndex(index);
        // An empty key string yields null without a lookup; otherwise the string is used directly
        // as the key.
        return key.length() > 0 ? this.get(key) : null;
    }

    /**
     * The value bytes come entirely from extRun, so a reader must decode each value with a
     * matching callback.
     */
    public void saveToData(NSMutableData data, ExtendedRunnable<V> extRun){
        data.appendInt(this.count());
        D.indentRight();
        for(K key : this.keySet()){
            D.h("Key");
            data.appendString(key);
            extRun.callback(this.get(key));
        }
        D.indentLeft();
    }

    public void removeAllObjects(){
        super.clear();
    }

    public String serializeWithHeader(){
        return PropertyListObject.addHeader(getHeader(), serialize());
    }

    public IPropertyListObject deserializeWithHeader(String compString){
        deserialize(PropertyListObject.removeHeader(compString));
        return this;
    }

    public String getHeader(){
        return "NSDictionary";
    }

    public String serialize(){
        String buffer = "";
        for(K key : keySet()){
            if(buffer.length() > 0){
                buffer += ",";
            }
            buffer += PropertyListObject.createSerializedString(key) 
                    + "#" + PropertyListObject.createSerializedString(this.get(key));
        }
        return Base64.encodeToString(buffer.getBytes(), Base64.DEFAULT);
    }

    /**
     * Null input leaves the map untouched, and decoded pairs are added on top of existing entries
     * rather than replacing them.
     */
    public void deserialize(String compString){
        if(compString == null){
            return;
        }
        for(String kv : new String(Base64.decode(compString.getBytes(), Base64.DEFAULT)).split(",")){
            // An empty map serializes to an empty string, which decodes and splits into one empty
            // segment; that segment is skipped here.
            if(kv.length() == 0){
                continue;
            }
            // Only the first two parts of the split are used, as the key text and the value text.
            String[] arr = kv.split("#");
            this.put((K)PropertyListObject.createFromString(arr[0]), (V)PropertyListObject.createFromString(arr[1]));
        }
    }

    public NSArray<K> allKeys(){
        return new NSArray<K>(super.keySet());
    }
    
    public NSArray<V> allValues(){
        return new NSArray<V>(super.values());
    }
    
    public void setValue(V value, K key){
        super.put(key, value);
    }
}
