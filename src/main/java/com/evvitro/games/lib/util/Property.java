/*
 * A tagged value decoded from binary data: a type tag is read first and selects which payload
 * follows. Numbers, points, rects, colors, numeric arrays and list indexes go in
 * pointerValue.value, while strings and string arrays go in objectValue. Each accessor switches on
 * the tag, converting among int, float and fraction, or giving a zero value or null on a mismatch;
 * object accessors return the stored object itself, so a caller's changes affect this property.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FixedRect;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.ObjectRef;

public class Property {

    public Property(NSData data, IntRef index) {
        // The tag must be read before anything else because it decides which further values the
        // stream holds.
        type = Util.PropertyValueType.getFromData(data, index);
        pointerValue = new ObjectRef<Object>();
        int m, d;
        switch (type) {
            case vtInt:
                pointerValue.value = new Integer(data.getIntAtIndex(index));
                break;
            case vtFloat:
                pointerValue.value = new Float(data.getFloatAtIndex(index));
                break;
            case vtFraction:

                // A fraction is stored as numerator then denominator and divided in double: 1 and
                // 4 give 0.25, and a zero denominator gives infinity or NaN rather than an
                // exception.
                m = data.getIntAtIndex(index);
                d = data.getIntAtIndex(index);
                pointerValue.value = new Double((double) m / d);
                break;
            case vtString:
                // Strings live in objectValue, leaving pointerValue.value unset.
                objectValue = data.getStringAtIndex(index);
                break;
            case vtIntPoint:
                pointerValue.value = FixedPoint.fromData(data, index);
                break;
            case vtFloatPoint:
                pointerValue.value = FloatPoint.fromData(data, index);
                break;
            case vtFloatPoint3D:
                pointerValue.value = FloatPoint3D.fromData(data, index);
                break;
            case vtIntRect:
                pointerValue.value = FixedRect.fromData(data, index);
                break;
            case vtFloatRect:
                pointerValue.value = FloatRect.fromData(data, index);
                break;
            case vtFloatColor:
                pointerValue.value = FloatColor.fromData(data, index);
                break;
            case vtIntArray:
                // Arrays are length-prefixed; the length sizes the array that getBytes then fills.
                this.arrayLength = data.getIntAtIndex(index);
                pointerValue.value = new int[arrayLength];
                data.getBytes((int[]) pointerValue.value, index);
                break;
            case vtFloatArray:
                this.arrayLength = data.getIntAtIndex(index);
                pointerValue.value = new float[arrayLength];
                data.getBytes((float[]) pointerValue.value, index);
                break;
            case vtStringArray:
                // Each string is read separately, arrayLength times.
                this.arrayLength = data.getIntAtIndex(index);
                objectValue = new NSMutableArray();
                for (int i = 0; i < arrayLength; i++) {
                    ((NSMutableArray) objectValue).addObject(data.getStringAtIndex(index));
                }
                break;
            case vtValueList:
                // A list reference stores the list's name and an index into it, resolved later by
                // listItemFromLists.
                listName = data.getStringAtIndex(index);
                pointerValue.value = new Integer(data.getIntAtIndex(index));
                break;
            // Unknown tags read no payload, so the index is left just past the tag.
            default:
                break;
        }
    }

    /**
     * Floats and fractions are rounded with M.roundf and M.round before the cast; non-numeric tags
     * give 0.
     */
    public int intValue() {
        int result;
        switch (type) {
            case vtInt:
                result = (Integer) pointerValue.value;
                break;
            case vtFloat:
                result = (int) (M.roundf((Float) pointerValue.value));
                break;
            case vtFraction:
                result = (int) (M.round((Double) pointerValue.value));
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Ints widen exactly, while fractions narrow, so 1/3 becomes 0.33333334.
     */
    public float floatValue() {
        float result;
        switch (type) {
            case vtInt:
                result = (Integer) pointerValue.value;
                break;
            case vtFloat:
                result = (Float) pointerValue.value;
                break;
            case vtFraction:
                result = ((Double) pointerValue.value).floatValue();
                break;
            default:
                result = 0.0f;
                break;
        }
        return result;
    }

    /**
     * Widens every numeric tag to double; non-numeric tags give 0.0.
     */
    public double fractionValue() {
        double result;
        switch (type) {
            case vtInt:
                result = (Integer) pointerValue.value;
                break;
            case vtFloat:
                result = (Float) pointerValue.value;
                break;
            case vtFraction:
                result = (Double) pointerValue.value;
                break;
            default:
                result = 0.0;
                break;
        }
        return result;
    }

    /**
     * Only vtString answers; a vtValueList's name is not returned here.
     */
    public String stringValue() {
        String result;
        switch (type) {
            case vtString:
                result = (String) this.objectValue;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * A mismatched tag gets Util.FixedPointMake(0, 0) instead of null, unlike the array and string
     * accessors.
     */
    public FixedPoint intPointValue() {
        FixedPoint result;
        switch (type) {
            case vtIntPoint:
                result = (FixedPoint) pointerValue.value;
                break;
            default:
                result = Util.FixedPointMake(0, 0);
                break;
        }
        return result;
    }

    /**
     * Same pattern: the stored point when the tag matches, Util.FloatPointZero otherwise.
     */
    public FloatPoint floatPointValue() {
        FloatPoint result;
        switch (type) {
            case vtFloatPoint:
                result = (FloatPoint) pointerValue.value;
                break;
            default:
                result = Util.FloatPointZero();
                break;
        }
        return result;
    }

    public FloatPoint3D floatPoint3DValue() {
        FloatPoint3D result;
        switch (type) {
            case vtFloatPoint3D:
                result = (FloatPoint3D) pointerValue.value;
                break;
            default:
                result = Util.FloatPoint3DZero();
                break;
        }
        return result;
    }

    public FixedRect intRectValue() {
        FixedRect result;
        switch (type) {
            case vtIntRect:
                result = (FixedRect) pointerValue.value;
                break;
            default:
                result = Util.FixedRectMake(0, 0, 0, 0);
                break;
        }
        return result;
    }

    public FloatRect floatRectValue() {
        FloatRect result;
        switch (type) {
            case vtFloatRect:
                result = (FloatRect) pointerValue.value;
                break;
            default:
                result = Util.FloatRectZero();
                break;
        }
        return result;
    }

    public FloatColor floatColorValue() {
        FloatColor result;
        switch (type) {
            case vtFloatColor:
                result = (FloatColor) pointerValue.value;
                break;
            default:
                // Mismatched tags fall back to Util.transparentBlackNew.
                result = Util.transparentBlackNew();
                break;
        }
        return result;
    }

    /**
     * Returns the stored array itself, so writes through it change this property; other tags give
     * null.
     */
    public int[] intArrayValue() {
        int[] result;
        switch (type) {
            case vtIntArray:
                result = (int[]) pointerValue.value;
                break;
            default:
                result = null;
        }
        return result;
    }

    public float[] floatArrayValue() {
        float[] result;
        switch (type) {
            case vtFloatArray:
                result = (float[]) pointerValue.value;
                break;
            default:
                result = null;
        }
        return result;
    }

    public NSArray stringArrayValue() {
        NSArray result;
        switch (type) {
            case vtStringArray:
                result = (NSArray) this.objectValue;
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Looks up the list named by listName and indexes it with the stored Integer; this only fits
     * vtValueList, the one tag that sets listName.
     */
    public Object listItemFromLists(NSDictionary<String, NSArray> lists) {
        return lists.objectForKey(listName).objectAtIndex((Integer) pointerValue.value);
    }
    String listName;
    /**
     * Set only by the three array tags and stays 0 otherwise.
     */
    int arrayLength;
    /**
     * Replaced by the constructor's first read.
     */
    Util.PropertyValueType type = Util.PropertyValueType.getItem(0);
    /**
     * Boxed holder for every payload except strings and string arrays.
     */
    ObjectRef<Object> pointerValue;
    Object objectValue;
}
