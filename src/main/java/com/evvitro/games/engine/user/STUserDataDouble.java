/*
 * Double user value under "UD" plus id, registered in the shared user-data map. It is persisted
 * through STUserDataManager, which stores it as a string because preferences have no double type.
 */
package com.evvitro.games.engine.user;

public class STUserDataDouble extends STUserData{
    public double value;
    public double defaultValue;

    public STUserDataDouble(int id, String name, double value, double defaultValue) {
        this.id = id;
        this.sid = "UD"+id;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        STUserDataManager.userDataMap.put(sid, this);
    }

    public void load() {
        super.load();
        // The default goes in as text and comes back parsed, so 0.0 round-trips as "0.0".
        // get(true) reloads through this method before returning.
        value = STUserDataManager.loadDouble(sid, defaultValue);
    }

    public void save(boolean precommit) {
        super.save(precommit);
        STUserDataManager.save(sid, value, precommit);
    }

    public double get(boolean load) {
        if (load) this.load();
        return value;
    }
    public void set(double v, boolean precommit) {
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
