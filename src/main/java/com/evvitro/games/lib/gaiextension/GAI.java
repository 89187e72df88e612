/*
 * Sends Google Analytics events and timings through one lazily created shared instance and its
 * default tracker. Each non-empty map of event values becomes one hit per key, with the key as
 * label and the number as value. A null or empty map sends a single hit with neither label nor
 * value. The public event methods catch exceptions and hand them to D.error rather than letting
 * them reach the caller.
 */
package com.evvitro.games.lib.gaiextension;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSNumber;

public class GAI {

    public boolean dryRun;
    public double dispatchInterval;
    public boolean trackUncaughtExceptions;

    /**
     * The tracker is created with the instance, so the first sharedInstance call must come after
     * STMainActivity.instance and its tracker are set.
     */
    public GAITracker defaultTracker=new GAITracker();

    public void init()
    {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(STMainActivity.instance);

        // Only dryRun is applied to the analytics instance here.
        ga.setDryRun(dryRun);
    }

    private static GAI _sharedInstance = null;

    public static GAI sharedInstance()
    {
        if (_sharedInstance==null)
            _sharedInstance=new GAI();
        return _sharedInstance;
    }

    public static void sendEventsToDefaultTrackerWithCategory(String category, String action, Object[] nameValuePairs) {
        try{
            // The pair array is turned into a dictionary, and any failure while building it is
            // logged like a send failure.
            sendEventsToDefaultTrackerWithCategory(category,action,new NSDictionary(nameValuePairs));
        }catch(Exception e){
            D.error(e);
        }
    }

    public static void sendEventsToDefaultTrackerWithCategory(String category, String action, NSDictionary eventValues)
    {
        try{
            sendEventsToTracker(sharedInstance().defaultTracker, category, action, eventValues);

        }catch(Exception e){
            D.error(e);
        }
    }

    private static void sendEventsToTracker(GAITracker tracker, String category, String action, NSDictionary<String, Object> eventValues) {
        if (eventValues==null||eventValues.count()==0) {
            HitBuilders.EventBuilder eventBuilder=GAIDictionaryBuilder.createEvent(category,action,null,null);
            tracker.send(eventBuilder.build());
        } else {
            for (String key:eventValues.keySet()){
                // Example: {"level": 3, "score": 120} sends two hits, labelled level and score,
                // with values 3 and 120. A value that is not an NSNumber throws a
                // ClassCastException partway through the loop. The caller logs it, and hits for
                // the remaining keys are skipped.
                HitBuilders.EventBuilder eventBuilder=GAIDictionaryBuilder.createEvent(category,action,key,((NSNumber)eventValues.get(key)).integerValue());
                tracker.send(eventBuilder.build());
            }
        }
    }

    private static void sendTimingsToDefaultTrackerWithCategory(String category, NSNumber interval, NSDictionary<String, String> namesAndLabels) {
        // The timing path works like the event path but has no exception handling of its own.
        sendTimingsToTracker(sharedInstance().defaultTracker,category,interval,namesAndLabels);
    }

    private static void sendTimingsToTracker(GAITracker tracker, String category, NSNumber interval, NSDictionary<String, String> namesAndLabels) {
        if (namesAndLabels==null||namesAndLabels.count()==0) {
            HitBuilders.TimingBuilder timingBuilder=GAIDictionaryBuilder.createTiming(category,interval,null,null);
            tracker.send(timingBuilder.build());
        } else {
            for (String key:namesAndLabels.keySet()){
                // Each key becomes the timing variable name, and its map value becomes the label.
                HitBuilders.TimingBuilder timingBuilder=GAIDictionaryBuilder.createTiming(category,interval,key,namesAndLabels.get(key));
                tracker.send(timingBuilder.build());
            }
        }
    }
}
