/*
 * Integer user value persisted through STUserDataManager and registered in its user-data map by
 * key.
 */
package com.evvitro.games.engine.user;

public class STUserDataInt extends STUserData {
    public int value;
    public int defaultValue;

    public STUserDataInt(int id, String name, int value, int defaultValue) {
        this("UD", id, name, value, defaultValue);
    }

    /**
     * The prefix keeps key spaces apart: id 7 gives "UD7" here, "C7" for a counter and "AC7" for
     * an achievement. Two objects with the same full key replace each other in the map.
     */
    public STUserDataInt(String idp, int id, String name, int value, int defaultValue) {
        this.id = id;
        this.sid = idp+id;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        STUserDataManager.userDataMap.put(sid, this);
    }

    public void load() {
        super.load();
        value = STUserDataManager.loadInt(sid, defaultValue);
    }

    public void save(boolean precommit) {
        super.save(precommit);
        STUserDataManager.save(sid, value, precommit);
    }

    public void set(int v, boolean precommit) {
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
