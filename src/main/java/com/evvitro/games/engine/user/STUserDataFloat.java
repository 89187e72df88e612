/*
 * Float user value under "UD" plus id, registered in the shared user-data map on construction. It
 * is read and written as a native preference float through STUserDataManager.
 */
package com.evvitro.games.engine.user;

public class STUserDataFloat extends STUserData {
    public float value;
    public float defaultValue;

    public STUserDataFloat(int id, String name, float value, float defaultValue) {
        this.id = id;
        this.sid = "UD"+id;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        STUserDataManager.userDataMap.put(sid, this);
    }

    public void load() {
        super.load();
        value = STUserDataManager.loadFloat(sid, defaultValue);
    }

    public void save(boolean precommit) {
        super.save(precommit);
        STUserDataManager.save(sid, value, precommit);
    }

    /**
     * With load true, the stored value (or defaultValue if no key exists) replaces the in-memory
     * one before it is returned.
     */
    public float get(boolean load) {
        if (load) this.load();
        return value;
    }
    public void set(float v, boolean precommit) {
        value = v;
        save(precommit);
    }

    public void reset(boolean precommit) {
        value = defaultValue;
        save(precommit);
    }

    public String toString() {
        return name + "="+value +" ("+tag+")";
    }

}
