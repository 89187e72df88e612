/*
 * A read-only typed view over a dictionary of Property values decoded from data. Each getter looks
 * up the key and returns 0 or null when it is missing; otherwise the Property converts its own
 * value, with its own fallbacks when the stored type does not match.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FixedRect;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableDictionary;

public class Properties {

    public Properties(final NSData data, IntRef index) {
        // The callback tells the dictionary how to decode each value: as a Property read from the
        // same data at the current index.
        properties = new NSMutableDictionary<String, Property>(data, index, new ExtendedRunnable<Property>() {
            @Override
            public Property callback(IntRef index) {
                return new Property(data, index);
            }
        });
    }
    NSMutableDictionary<String, Property> properties;
    NSMutableDictionary customLists;

    /**
     * A missing key and a present key of a non-numeric type both give 0, so a result of 0 cannot
     * tell the two apart.
     */
    public int intForKey(String s) {
        Property p = properties.get(s);
        return p != null ? properties.get(s).intValue() : 0;
    }

    public float floatForKey(String s) {
        return properties.get(s) != null ? properties.get(s).floatValue() : 0.0f;
    }

    public double fractionForKey(String s) {
        return properties.get(s) != null ? properties.get(s).fractionValue() : 0.0;
    }

    public String stringForKey(String s) {
        return properties.get(s) != null ? properties.get(s).stringValue() : null;
    }

    /**
     * A missing key gives null, but a present key of another type gives the zero point from
     * Property, so callers see different results for the two cases.
     */
    public FixedPoint intPointForKey(String s) {
        return properties.get(s) != null ? properties.get(s).intPointValue() : null;
    }

    public FloatPoint floatPointForKey(String s) {
        return properties.get(s) != null ? properties.get(s).floatPointValue() : null;
    }

    public FloatPoint3D floatPoint3DForKey(String s) {
        return properties.get(s) != null ? properties.get(s).floatPoint3DValue() : null;
    }

    public FixedRect intRectForKey(String s) {
        return properties.get(s) != null ? properties.get(s).intRectValue() : null;
    }

    public FloatRect floatRectForKey(String s) {
        return properties.get(s) != null ? properties.get(s).floatRectValue() : null;
    }

    public FloatColor floatColorForKey(String s) {
        return properties.get(s) != null ? properties.get(s).floatColorValue() : null;
    }

    /**
     * arrayLength is only set for array-typed values, so scalars and strings also report 0.
     */
    public int arrayLengthForKey(String s) {
        return properties.get(s) != null ? properties.get(s).arrayLength : 0;
    }

    public int[] intArrayForKey(String s) {
        return properties.get(s) != null ? properties.get(s).intArrayValue() : null;
    }

    public float[] floatArrayForKey(String s) {
        return properties.get(s) != null ? properties.get(s).floatArrayValue() : null;
    }

    public NSArray stringArrayForKey(String s) {
        return properties.get(s) != null ? properties.get(s).stringArrayValue() : null;
    }

    /**
     * Hands customLists to the Property, which picks a list by its stored name and indexes into
     * it.
     */
    public Object listItemForKey(String s) {
        return properties.get(s) != null ? properties.get(s).listItemFromLists(customLists) : null;
    }
}
