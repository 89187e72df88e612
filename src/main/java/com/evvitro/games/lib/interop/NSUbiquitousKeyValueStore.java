/*
 * Keeps an in-memory map from keys to Boolean or NSData values, and records in changedKeys each
 * key whose value a write actually altered. The constructor restores the map through update from
 * the NSUserDefaults entry "NSUbiquitousKeyValueStore". synchronize encodes the map with
 * getStoreData, saves it to that entry, copies the same bytes into a private backup file and calls
 * the backup manager's dataChanged. update decodes the format that getStoreData writes, so the two
 * must change together.
 */
package com.evvitro.games.lib.interop;

import android.content.Context;

import com.mitavan.grakk.breckbriekir.ABBackupAgent;
import com.mitavan.grakk.breckbriekir.MainActivity;
import com.evvitro.games.engine.debug.D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class NSUbiquitousKeyValueStore {
    private static NSUbiquitousKeyValueStore defaultStore = null;

    /**
     * The store is created on the first call and shared after that, so the restore from
     * NSUserDefaults happens at that first call.
     */
    public static NSUbiquitousKeyValueStore defaultStore() {
        if (defaultStore == null) {
            defaultStore = new NSUbiquitousKeyValueStore();
        }
        return defaultStore;
    }

    public void removeObjectForKey(String key) {
        keyValues.removeObjectForKey(key);
    }

    public NSData dataForKey(String aKey) {
        // Returns null for a missing key. If a Boolean is stored under the key, the cast throws
        // ClassCastException.
        if (keyValues.containsKey(aKey)) {
            return (NSData) keyValues.get(aKey);
        }
        return null;
    }

    public void setObject(Object anObject, String aKey) {
        // A key counts as changed when it is new or its value is not equal to the stored one.
        // Setting an equal value again leaves changedKeys unchanged.
        if (!keyValues.containsKey(aKey) || !keyValues.get(aKey).equals(anObject)){
            changedKeys.addObject(aKey);
        }
        keyValues.put(aKey, anObject);
    }

    public void synchronize() {
        final NSData storeData = getStoreData();
        NSUserDefaults.standardUserDefaults().setObject(storeData, "NSUbiquitousKeyValueStore");
        NSUserDefaults.standardUserDefaults().synchronize();
        try {
            FileOutputStream out;
            // The old file is deleted and the new one written while ABBackupAgent.sDataLock is
            // held. Other code synchronized on that lock cannot run partway through the
            // replacement.
            synchronized (ABBackupAgent.sDataLock) {
                MainActivity.getInstance().deleteFile("Backup-NSUbiquitousKeyValueStore");
            /* Write the backup file */
                out = MainActivity.getInstance().openFileOutput("Backup-NSUbiquitousKeyValueStore", Context.MODE_PRIVATE);
                try {
                    out.write(storeData._buffer.array());
                    out.flush();
                } finally {
                    out.close();
                }
            }
        } catch (FileNotFoundException e1) {
            D.error(e1);
        } catch (IOException e) {
            D.error(e);
        }
        MainActivity.getInstance().backupManager.dataChanged();
    }

    /**
     * Returns false when the key is absent. If NSData is stored under the key, the Boolean cast
     * throws ClassCastException.
     */
    public boolean boolForKey(String aKey) {
        if (keyValues.containsKey(aKey)) {
            return (Boolean)keyValues.get(aKey);
        }
        return false;
    }

    public void setBool(boolean value, String aKey) {
        if (!keyValues.containsKey(aKey) || !keyValues.get(aKey).equals(value)){
            changedKeys.addObject(aKey);
        }
        this.keyValues.put(aKey, value);
    }

    public static String NSUbiquitousKeyValueStoreChangeReasonKey = "NSUbiquitousKeyValueStoreChangeReasonKey";
    public static int NSUbiquitousKeyValueStoreServerChange = 1;
    public static int NSUbiquitousKeyValueStoreInitialSyncChange = 2;
    public static String NSUbiquitousKeyValueStoreChangedKeysKey = "NSUbiquitousKeyValueStoreChangedKeysKey";

    public NSDictionary<String, Object> keyValues;
    public NSArray<String> changedKeys;

    public NSUbiquitousKeyValueStore() {
        keyValues = new NSDictionary<String, Object> ();
        changedKeys = new NSArray<String>();
        NSData storeData = NSUserDefaults.standardUserDefaults().dataForKey("NSUbiquitousKeyValueStore");
        // Calls update with toPersist false, which clears changedKeys, so restored values are not
        // reported as changes.
        if (storeData != null && storeData.length() > 0) {
            update(storeData, false);
        }
    }

    public NSData getStoreData() {
        NSData storeData;

        try {
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            DataOutputStream outWriter = new DataOutputStream(bufStream);
            // Each entry is written as the key and the value's simple class name, both with
            // writeUTF. Next comes a Boolean as one byte, or NSData as an int length followed by
            // the buffer's backing array. A key "a" holding true takes 13 bytes: 3 for "a", 9 for
            // "Boolean" and 1 for the flag.
            for (String key : keyValues.keySet()) {
                String className = keyValues.get(key).getClass().getSimpleName();
                outWriter.writeUTF(key);
                outWriter.writeUTF(className);
                if (className.equals("Boolean")) {
                    outWriter.writeBoolean((Boolean)keyValues.get(key));
                } else if (className.equals("NSData") || className.equals("NSMutableData")) {
                    outWriter.writeInt(((NSData)keyValues.get(key))._buffer.array().length);
                    outWriter.write(((NSData)keyValues.get(key))._buffer.array());
                } else {
                    // Any other value type stops encoding with an unchecked exception, which the
                    // IOException handler does not catch.
                    throw new UnsupportedOperationException(className);
                }
            }
            outWriter.close();
            bufStream.close();
            storeData = new NSData(bufStream.toByteArray());
        } catch (IOException ex) {
            D.error(ex);
            storeData = null;
        }
        return storeData;
    }

    /**
     * Clears changedKeys first, then replays each record through setBool or setObject, so only
     * keys whose values differ are collected.
     */
    public List<String> update(NSData data, boolean toPersist) {
        changedKeys.clear();
        try {
            ByteArrayInputStream bufStream = new ByteArrayInputStream(data._buffer.array());
            DataInputStream inReader = new DataInputStream(bufStream);
            while (inReader.available() > 0) {
                String key = inReader.readUTF();
                String className = inReader.readUTF();
                if (className.equals("Boolean")) {
                    setBool(inReader.readBoolean(), key);
                } else if (className.equals("NSData") || className.equals("NSMutableData")) {
                    int len =inReader.readInt();
                    byte[] dataArray = new byte[len];
                    inReader.read(dataArray);
                    setObject(new NSData(dataArray), key);
                } else {
                    throw new UnsupportedOperationException(className);
                }
            }
            inReader.close();
            bufStream.close();
            // With toPersist, the merged map is saved back to NSUserDefaults and the changed keys
            // are returned. Without it, changedKeys is cleared and the returned list is empty.
            if (toPersist) {
                NSUserDefaults.standardUserDefaults().setObject(getStoreData(), "NSUbiquitousKeyValueStore");
                NSUserDefaults.standardUserDefaults().synchronize();
            }
            else {
                changedKeys.clear();
            }
        } catch (IOException ex) {
            // After an IOException, the records applied so far stay in the map and changedKeys
            // holds their keys.
            D.error(ex);
        }
        return changedKeys;
    }

}
