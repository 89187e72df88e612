/*
 * Integer user value under the "C" key prefix that also registers itself by id in a shared static
 * registry. The static helpers walk that registry to reset, load or save every counter together.
 * Counters built with tmp true skip their load and save, so they live only in memory.
 */
package com.evvitro.games.engine.user;

import android.util.SparseArray;

public class STCounter extends STUserDataInt {
    public static SparseArray<STCounter> counters = new SparseArray<STCounter>();
    public boolean tmp = false;
    public STCounter(int id, String name, int value, int defaultValue, boolean tmp) {
        super("C", id, name, value, defaultValue);
        this.tmp = tmp;
        // A later counter with the same id replaces this one in the registry.
        counters.put(id, this);
    }

    public static void resetAll() {
        for(int i = 0; i < counters.size(); ++i) {
            int id = counters.keyAt(i);
            STCounter v = counters.get(id);
            // Resets to zero rather than to defaultValue. Tmp counters are zeroed too, but their
            // save is skipped.
            v.value = 0;
            v.save(false);
        }
        STUserDataManager.commit();
    }

    public static void loadAllCounter() {
        for(int i = 0; i < counters.size(); ++i) {
            int id = counters.keyAt(i);
            STCounter v = counters.get(id);
            if (!v.tmp) v.load();
        }
    }

    public static void saveAllCounter() {
        for(int i = 0; i < counters.size(); ++i) {
            int id = counters.keyAt(i);
            STCounter v = counters.get(id);
            if (!v.tmp) v.save(false);
        }
        STUserDataManager.commit();
    }

    @Override
    public void load() {
        if (!tmp) super.load();
    }

    @Override
    public void save(boolean precommit) {
        if (!tmp) super.save(precommit);
    }

    public void increase(int v, boolean precommit) {
        // Saves right away. Without precommit, the change stays pending in the shared editor until
        // a commit.
        this.value +=v;
        save(precommit);
    }

    public void decrease(int v, boolean precommit) {
        this.value -=v;
        save(precommit);
    }

    public void increase(boolean precommit) {
        this.value ++;
        save(precommit);
    }

    public void decrease(boolean precommit) {
        this.value --;
        save(precommit);
    }


}
