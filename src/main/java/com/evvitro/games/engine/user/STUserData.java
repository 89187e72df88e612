/*
 * Base for a persisted user value, holding its id, name, preference key sid and a space-separated
 * tag string stored under sid plus "tag". Two flags are set by load and cleared by tag changes.
 * Subclasses add a typed value and extend load and save, calling these first.
 */
package com.evvitro.games.engine.user;

public abstract class STUserData {
    public int id;
    public String name;
    public String tag = "";
    public String sid;
    boolean snycronized = false;
    boolean committed = false;

    public abstract void reset(boolean intermediateCommit);

    public STUserData() {
        tag = "";
    }

    public void commit() {
        STUserDataManager.editor.commit();
        committed = true;
    }

    public boolean isTagged(String tag) {
        // This is a substring test, so a tag of " red" also matches "re".
        return this.tag.contains(tag);
    }

    public void setTag(String tag, boolean intermediateCommit) {
        this.tag = tag;
        snycronized = false;
        committed = false;
        save(intermediateCommit);
    }

    public void appendTag(String tag, boolean intermediateCommit) {
        if (!isTagged(tag)) {
            // Each append adds a leading space, so an empty tag becomes " red", then " red blue".
            this.tag += " " + tag;
            snycronized = false;
            committed = false;
            save(intermediateCommit);
        }
    }

    public void removeTag(String tag, boolean intermediateCommit) {
        this.tag = this.tag.replaceAll(tag, "").trim();
        snycronized = false;
        committed = false;
        save(intermediateCommit);
    }

    public void load() {
        tag = STUserDataManager.loadString(sid + "tag", "");
        snycronized = true;
        committed = true;
    }

    public void save(boolean precommit) {
        STUserDataManager.save(sid + "tag", tag, precommit);
        snycronized = false;
        if (precommit) committed = false;
    }

}
