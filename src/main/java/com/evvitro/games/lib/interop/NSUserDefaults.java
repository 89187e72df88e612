/*
 * Offers an Objective-C style defaults API on top of STUserDataManager, with one shared instance
 * from standardUserDefaults. Objects are stored as PropertyListObject serialized strings, while
 * booleans, ints, floats and strings are saved directly. synchronize and synchronizeNow are the
 * only methods here that call commit or commitNow.
 */
package com.evvitro.games.lib.interop;

import android.util.Base64;

import com.evvitro.games.engine.debug.D;
import com.evvitro.games.engine.user.STUserDataManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class NSUserDefaults {

    public void removeObjectForKey(String key){

    }

    /**
     * Casts whatever objectForKey decoded, so a stored object that is not NSData throws
     * ClassCastException. A missing key gives null.
     */
    public NSData dataForKey(String aKey) {
        Object obj = objectForKey(aKey);
        return (obj != null) ? ((NSData)obj) : null;
    }

    public void setObject(Object anObject, String aKey) {
        STUserDataManager.save(aKey, PropertyListObject.createSerializedString(anObject), false);
    }

    public Object objectForKey(String aKey) {
        Object obj = null;
        try {
            // A missing key loads as the empty string and yields null. A string that fails to
            // decode is passed to D.error and also yields null.
            String loadedString = STUserDataManager.loadString(aKey, "");
            if (loadedString.length() != 0) {
                obj = PropertyListObject.createFromString(loadedString);
            }
        } catch (Exception ex) {
            D.error(ex);
        }
        return obj;
    }

    /**
     * Differs from synchronizeNow only in calling STUserDataManager.commit instead of commitNow;
     * both then call D.reset.
     */
    public void synchronize(){
        STUserDataManager.commit();
        D.reset();
    }

    public  void synchronizeNow() {
        STUserDataManager.commitNow();
        D.reset();
    }

    private static Object fromString( String s ) throws IOException, ClassNotFoundException {
        Object o = null;
        if (s != null && s.length() != 0) {
            byte [] data = Base64.decode( s, Base64.DEFAULT );
            ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream(  data ) );
            o  = ois.readObject();
            ois.close();
        }
        return o;
    }

    private static String toString( Serializable o ) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject( o );
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    private static NSUserDefaults standardUserDefaults = null;

    public static NSUserDefaults standardUserDefaults() {
        if (standardUserDefaults == null) {
            standardUserDefaults = new NSUserDefaults();
        }
        return standardUserDefaults;
    }



    public void setBool(boolean v, String k){
        STUserDataManager.save(k, v, false);
    }

    /**
     * The default here is null, while integerForKey and floatForKey default to 0 and the boolean
     * getters default to false.
     */
    public String stringForKey(String k) {
        return STUserDataManager.loadString(k, null);
    }

    public int integerForKey(String k){
        return STUserDataManager.loadInt(k, 0);
    }

    public float floatForKey(String k){
        return STUserDataManager.loadFloat(k, 0.00f);
    }

    public void setValue(String v,  String k){
        STUserDataManager.save(k, v, false);
    }


    public boolean booleanForKey(String k) {
        return STUserDataManager.loadBoolean(k, false);
    }

    public void setboolean( boolean value, String k) {
        STUserDataManager.save(k, value, false);
    }

    /**
     * Reads the same stored value as booleanForKey, so anything written by setBool or setboolean
     * can be read back with either getter.
     */
    public boolean boolForKey(String k){
        return STUserDataManager.loadBoolean(k, false);
    }

    public void setFloat(float v, String k){
        STUserDataManager.save(k, v, false);
    }

    /**
     * Stores the flag as an int, so integerForKey later returns 1 for true and 0 for false.
     */
    public void setInteger(boolean b, String k){
        STUserDataManager.save(k, (b ? 1 : 0), false);
    }

    public void setInteger(int b, String k){
        STUserDataManager.save(k, b, false);
    }
    
}
