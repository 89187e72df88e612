/*
 * Boolean user value stored under key "UD" plus id and registered by that key in
 * STUserDataManager.userDataMap on construction. Its load, save, get, set and reset all go through
 * the manager's shared preferences, tag first and value second.
 */
package com.evvitro.games.engine.user;

public class STUserDataBoolean extends STUserData {
    public boolean value;
    public boolean defaultValue;

    public STUserDataBoolean(int id, String name, boolean value, boolean defaultValue) {
        this.id = id;
        this.sid = "UD"+id;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        STUserDataManager.userDataMap.put(sid, this);
    }

    public void load() {
        super.load();
        value = STUserDataManager.loadBoolean(sid, defaultValue);
    }

    public boolean get(boolean load) {
        if (load) this.load();
        return value;
    }

    public void save(boolean precommit) {
        super.save(precommit);
        // With precommit true the editor is committed twice, once for the tag write and once here.
        STUserDataManager.save(sid, value, precommit);
    }

    public void set(boolean v, boolean precommit) {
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
