/*
 * Holds the app's private shared preferences file and a single shared editor through which every
 * user value is read and written. It also keeps a map from preference key to each user value
 * object. The static user values below register themselves into that map as they are constructed,
 * so loadAll, saveAll and resetAll reach all of them. Writes pile up in the editor and reach
 * storage on commit, which applies in the background, or on commitNow, which writes synchronously.
 */
package com.evvitro.games.engine.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

import java.util.HashMap;
import java.util.Map;

public class STUserDataManager {
    public static final String StandardUserDefaults = "StandardUserDefaults";
    public static SparseIntArray counterValues = new SparseIntArray();
    /**
     * Runs at class initialization, so STMainActivity.instance must already be set when this class
     * is first touched.
     */
    public static SharedPreferences sharedPref = STMainActivity.instance.getSharedPreferences(StandardUserDefaults, Context.MODE_PRIVATE);
    public static SharedPreferences.Editor editor = sharedPref.edit();

    /**
     * Must be declared before the static user values, because their constructors put themselves
     * into this map during static initialization and would find it null otherwise.
     */
    public static Map<String, STUserData> userDataMap = new HashMap<String, STUserData>();

    // Start user data key
    public static STUserDataBoolean IsPerformanceTested = new STUserDataBoolean(1, "IsPerformanceTested", false, false);
    public static STUserDataFloat PerformanceValue = new STUserDataFloat(2, "PerformanceValue", 0.5f, 0.5f);
    public static STUserDataFloat Volume = new STUserDataFloat(3, "Volume", 1.0f, 1.0f);
    public static STUserDataBoolean ApplicationIsRated = new STUserDataBoolean(6, "ApplicationIsRated", false, false);
    public static STCounter UserExperienceLevel = new STCounter(7, "UserExperienceLevel", 0 ,0, false);
    public static STUserDataBoolean CheckAdBlock = new STUserDataBoolean(8, "CheckAdBlock", false, false);
    public static STUserDataDouble LastAdTime = new STUserDataDouble(9, "LastAdTime", 0 , 0);
    public static STUserDataInt LastRateExpLevel = new STUserDataInt(10, "LastRateExpLevel", 0, 0);
    public static STUserDataBoolean autoSignIn = new STUserDataBoolean(11, "AutoSignIn", false, false);

    public static STUserDataBoolean chamberGroupResetOneTimeFixedApplied = new STUserDataBoolean(100, "chamberGroupResetOneTimeFixedApplied", false, false);

    public static boolean loaded = false;

    // End user data key


    public static void resetAll() {
        // Clears every key in the preferences file, then writes each registered value's default
        // back and applies again.
        editor.clear();
        commit();
        for (STUserData d : userDataMap.values()) {
            d.reset(false);
        };
        commit();
    }

    public static void loadAll() {
        // The map is a HashMap, so the logged values appear in no fixed order.
        for (STUserData d : userDataMap.values()) {
            d.load();
            D.i(d.toString());
        }
        loaded = true;
    }

    public static void saveAll() {
        for (STUserData d : userDataMap.values()) {
            d.save(false);
        }
        commit();
    }


    public static void commit() {
        // Uses apply rather than commit, so it returns at once and the write to disk happens in
        // the background.
        editor.apply();
    }

    public static void commitNow() {
        editor.commit();
    }

    public static boolean loadBoolean(String key, boolean defaultValue) {
        return sharedPref.getBoolean(key, defaultValue);
    }

    public static float loadFloat(String key, float defaultValue) {
        return sharedPref.getFloat(key, defaultValue);
    }

    public static int loadInt(String key, int defaultValue) {
        return sharedPref.getInt(key, defaultValue);
    }

    public static long loadLong(String key, long defaultValue) {
        return sharedPref.getLong(key, defaultValue);
    }

    public static double loadDouble(String key, double defaultValue) {
        // Doubles are kept as strings. A stored string that does not parse makes Double.valueOf
        // throw NumberFormatException.
        String sv = sharedPref.getString(key, "" + defaultValue);
        double v = Double.valueOf(sv);
        return v;
    }

    public static String loadString(String key, String defaultValue) {
        return sharedPref.getString(key, defaultValue);
    }

    public static void save(String key, int value, boolean precommit) {
        editor.putInt(key, value);
        // Without precommit, the put stays pending in the shared editor until commit or commitNow.
        if (precommit) {
            editor.commit();
        }
    }

    public static void save(String key, boolean value, boolean precommit) {
        editor.putBoolean(key, value);
        if (precommit) {
            editor.commit();
        }
    }

    public static void save(String key, float value, boolean precommit) {
        editor.putFloat(key, value);
        if (precommit) {
            editor.commit();
        }
    }

    public static void save(String key, double value, boolean precommit) {
        // Stores the decimal text of the double, so 1.5 becomes "1.5".
        editor.putString(key, ""+value);
        if (precommit) {
            editor.commit();
        }
    }

    public static void save(String key, String value, boolean precommit) {
        editor.putString(key, value);
        if (precommit) {
            editor.commit();
        }
    }

    /**
     * Instance method that lists every registered value's toString, one per line.
     */
    public String toString() {
        String res = "User data: \n";
        for (STUserData d : userDataMap.values()) {
            res += d.toString()+"\n";
        }
        return res;
    }


}
