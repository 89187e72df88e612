/*
 * Keeps an array of float segment values that start at minValue and are changed by adding a signed
 * amount under one of several spread modes. The increment and decrement helpers all pass to
 * changeSegment the stored default amount, mode and range, optionally scaled by a coefficient.
 * Each value written there goes through Util.ensureRange with minValue and maxValue. The values,
 * bounds and default amounts can be written to and read back from a byte buffer, and both sides
 * must use the same field order.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

/** Holds a set of segment values, each kept between a minimum and a maximum, with default
 * steps for increase/decrease. Segmentator knows how to increase or decrease the value of
 * individual segments with different methods.
 */
public class Segmentator {
	
	/**
	 * Both default methods are replaced by cmSingle in the constructor.
	 */
	Util.SegmentChangeMethod defaultIncrementMethod = Util.SegmentChangeMethod.getItem(0);
	Util.SegmentChangeMethod defaultDecrementMethod = Util.SegmentChangeMethod.getItem(0);
	int segmentCount;
	float[] segments; // Array of values of each segment.
	float minValue;
	float maxValue;
	/**
	 * Number of neighbours on each side that the linear and normal modes reach. It is zero by
	 * default, so those modes then change only the target segment.
	 */
	int defaultIncrementRange;
	float defaultIncrement;
	int defaultDecrementRange;
	float defaultDecrement;
	
	public Segmentator(int aSegmentCount, float aMinValue, float aMaxValue){
		segmentCount = aSegmentCount;
		segments = new float[segmentCount];
		minValue = aMinValue;
		maxValue = aMaxValue;
		
		//as we need segments start with min value
		for (int i = 0; i < segmentCount; i++) segments[i] = minValue;
		
		//set default increment range & method
		defaultIncrementMethod = Util.SegmentChangeMethod.cmSingle;
		defaultIncrementRange = 0;
		// The default step is the whole span, e.g. 10 for bounds 0 and 10, so one default
		// increment takes a segment at minValue up to maxValue.
		defaultIncrement = maxValue - minValue;
		
		//and same for decrements
		defaultDecrementMethod = Util.SegmentChangeMethod.cmSingle;
		defaultDecrementRange = 0;
		defaultDecrement = maxValue - minValue;
		
	}
	
	public void incrementSegment(int segment){
		changeSegment(segment, defaultIncrement, defaultIncrementMethod, defaultIncrementRange);
	}
	
	public void incrementSegment(int segment, float coefficient){
		changeSegment(segment, defaultIncrement * coefficient, defaultIncrementMethod, defaultIncrementRange);
	}
	
	public void decrementSegment(int segment){
		changeSegment(segment, -defaultDecrement, defaultDecrementMethod, defaultDecrementRange);
	}
	
	public void decrementSegment(int segment, float coefficient){
		changeSegment(segment, -defaultDecrement * coefficient, defaultDecrementMethod, defaultDecrementRange);
	}

	/** General segment modification method.
	 */
	public void changeSegment(int segment, float value, Util.SegmentChangeMethod method, float range){
        int i, k;

        switch (method) {
            case cmSingle:
                segments[segment] = Util.ensureRange(segments[segment] + value, minValue, maxValue);
                break;

            case cmEqual:
                for (i = 0; i < segmentCount; i++) {
                    segments[i] = Util.ensureRange(segments[i] + value, minValue, maxValue);
                }
                break;

            case cmLinear:
            case cmLinearCircular:
                // The range is passed through M.MIN with (segmentCount - 1) / 2 in integer
                // division, which is 3 for 8 segments. With a range no larger than that, the
                // window of 2 * range + 1 offsets never exceeds segmentCount, so the circular mode
                // cannot reach the same segment twice.
                range = M.MIN(range, (segmentCount - 1) / 2);
                for (i = (int)(-range); i <= range; i++) {
                    // The non-circular mode skips offsets that Util.inRange rejects for
                    // 0..segmentCount - 1, while the circular mode takes every offset and wraps
                    // it.
                    if (method == Util.SegmentChangeMethod.cmLinearCircular || Util.inRange(segment + i, 0, segmentCount - 1)) {
                        // Adding segmentCount before the modulo keeps k non-negative for offsets
                        // left of segment 0. For example, segment 0 with offset -1 and 8 segments
                        // gives k = 7.
                        k = (segment + i + segmentCount) % segmentCount;
                        // The factor on value is 1 - M.abs(i) / (range + 1), so at offset 0 the
                        // target segment receives the full value.
                        segments[k] = Util.ensureRange(segments[k] + (1 - M.abs(i) / (range + 1.0f)) * value, minValue, maxValue);
                    }
                }
                break;

            case cmNormal:
            case cmNormalCircular:
                range = M.MIN(range, (segmentCount - 1) / 2);
                for (i = (int)(-range); i <= range; i++) {
                    if (method == Util.SegmentChangeMethod.cmNormalCircular || Util.inRange(segment + i, 0, segmentCount - 1)) {
                        k = (segment + i + segmentCount) % segmentCount;
                        // i * 3 is an int but range + 1 is a float, so the division is done in
                        // floating point. With range 2, offset 1 gives 3 / 3 = 1 and offset 2
                        // gives 6 / 3 = 2 before M.powf and M.expf turn that into the weight.
                        segments[k] = Util.ensureRange(segments[k] + M.expf(-M.powf(i * 3 / (range + 1), 2) * 0.5f) * value, minValue, maxValue);
                    }
                }
                break;
        }
	}
	
	public void resetSegment(int segment){
		segments[segment] = minValue;
	}
	
	public void resetAllSegments(){
		for(int i=0; i<segmentCount; i++) segments[i] = minValue;
	}
	
	public float valueForSegment(int segment){
		return segments[segment];
	}
	
	/**
	 * Returns the value as it was before the default decrement. With the constructor defaults,
	 * that decrement subtracts the whole span maxValue - minValue.
	 */
	public float valueByDecrementingForSegment(int segment){
		float retVal = segments[segment];
		decrementSegment(segment);
		return retVal;
	}
	
	/**
	 * Fields must be read in the order saveToData writes them. The array is reallocated only when
	 * the stored count differs from its length. The default methods and ranges are not stored, so
	 * they keep their current values.
	 */
	public void loadFromData(NSData data, IntRef index){
		segmentCount = data.getInt(index);
		if (segments.length != segmentCount) segments = new float[segmentCount];
		data.getBytes(segments, index);
		minValue = data.getFloat(index);
		maxValue = data.getFloat(index);
		defaultIncrement = data.getFloat(index);
		defaultDecrement = data.getFloat(index);
	}
	
	public void saveToData(NSMutableData data){
		data.appendBytes(segmentCount);
		data.appendBytes(segments);
		data.appendBytes(minValue);
		data.appendBytes(maxValue);
		data.appendBytes(defaultIncrement);
		data.appendBytes(defaultDecrement);
	}
	
}
