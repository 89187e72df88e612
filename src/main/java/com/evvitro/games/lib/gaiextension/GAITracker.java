/*
 * Sends analytics hits through the Tracker held by STMainActivity.instance. Each hit is posted to
 * MainActivity's UI thread rather than sent on the calling thread.
 */
package com.evvitro.games.lib.gaiextension;

import com.google.android.gms.analytics.Tracker;
import com.mitavan.grakk.breckbriekir.MainActivity;
import com.evvitro.games.engine.app.STMainActivity;

import java.util.Map;

//special helper class for easy handling of google analytics
public class GAITracker {

    /**
     * The tracker is read once, when this object is created, so later changes to the activity's
     * tracker are not seen.
     */
    public Tracker tracker = STMainActivity.instance.tracker;

    /**
     * The map is sent later on the UI thread, so the caller must not change it after this call.
     */
    public void send(final Map<String,String> parameters){
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tracker.send(parameters);
            }
        });
    }
}
