/*
 * Integer user value stored under the "AC" key prefix that tracks progress and derives completion
 * from an optional condition callback.
 */
package com.evvitro.games.engine.user;

public class STAchievement extends STUserDataInt {

    STConditonCallback condition = null;
    boolean completed = false;
    boolean submitted = false;

    public STAchievement(int id, String name, int value, int defaultValue) {
        super("AC", id, name, value, defaultValue);
    }

    public boolean isComplete() {
        return completed;
    }

    public float getProgress() {
        return 0.0F;
    }

    /**
     * Adds to the in-memory value and saves through set. With precommit true the preferences are
     * written synchronously.
     */
    public void incProgress(int incValue, boolean precommit) {
        set(value + incValue, precommit);
    }

    public void setProgress(int value, boolean precommit) {
        set(value, precommit);
    }

    public void setCondition(STConditonCallback condition) {
        this.condition = condition;
    }

    /**
     * Without a condition, the previous completed flag is returned unchanged.
     */
    public boolean evaluate(boolean load, boolean notify) {
        if (condition != null) {
            completed = condition.evaluate();
        }
        if (completed) {
        }

        return completed;
    }


}
