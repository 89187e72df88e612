/*
 * Builds Google Analytics event and timing hit builders, setting optional fields only when given.
 * A null or empty label or name is left unset, and so is a null event value.
 */
package com.evvitro.games.lib.gaiextension;

import com.google.android.gms.analytics.HitBuilders;
import com.evvitro.games.lib.interop.NSNumber;

//special helper class for easy handling of google analytics
public class GAIDictionaryBuilder {

    public static HitBuilders.EventBuilder createEvent(String category, String action, String label, Integer value){
        HitBuilders.EventBuilder eb=new HitBuilders.EventBuilder();
        eb.setCategory(category);
        eb.setAction(action);
        if(label!=null&&!label.isEmpty())
            eb.setLabel(label);
        if(value!=null)
            eb.setValue(value.intValue());
        return eb;
    }

    public static HitBuilders.TimingBuilder createTiming(String category, NSNumber interval, String name, String label){
        HitBuilders.TimingBuilder tb=new HitBuilders.TimingBuilder();
        tb.setCategory(category);
        // The interval is truncated to a long, so fractional parts are dropped.
        tb.setValue(interval.longValue());
        if(name != null && !name.isEmpty())
            tb.setVariable(name);
        if(label != null && !label.isEmpty())
            tb.setLabel(label);
        return tb;
    }
}
