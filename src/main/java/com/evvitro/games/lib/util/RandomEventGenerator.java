/*
 * Picks one of eventCount slots at random, weighted by per-slot probabilities. A slot may hand the
 * choice on to a nested generator. Each slot has an object (by default NSNumber of its index), an
 * id that is returned when it wins, and a weight. sumProbability caches the sum of the weights
 * clamped at zero, and every mutator refreshes it. overrideProbability and
 * restoreProbabilityForEvent keep each slot's first pre-override weight, using F.MAXFLOAT to mean
 * "not overridden". saveToData and loadFromData store the whole tree, and non-NSNumber slot
 * objects go through the delegate.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;

public class RandomEventGenerator {

    public int eventCount;
    public NSMutableArray<Object> eventObjects;
    public int[] eventIDs;
    public float[] probabilities;
    /**
     * The weights saved before an override, per slot; F.MAXFLOAT marks a slot with no override.
     */
    public float[] overriddenProbabilities;
    /**
     * Nested generators, keyed by slot index rather than event id.
     */
    public NSMutableDictionary<NSNumber, RandomEventGenerator> subEvents;
    /**
     * Must equal the sum of max(weight, 0) for the draw in randomEventWithProbabilityMultiplier to
     * cover every slot.
     */
    public float sumProbability;
    public RandomEventGeneratorDelegate delegate;

    public RandomEventGenerator(int anEventCount) {
        eventCount = anEventCount;
        eventObjects = new NSMutableArray<>(eventCount);
        eventIDs = new int[eventCount];
        probabilities = new float[eventCount];
        overriddenProbabilities = new float[eventCount];
        subEvents = new NSMutableDictionary<>(eventCount);

        for (int i = 0; i < eventCount; ++i) {
            eventObjects.addObject(new NSNumber(i));
            eventIDs[i] = i;
            probabilities[i] = 0.0f;
            overriddenProbabilities[i] = F.MAXFLOAT;
        }
    }

    public void dealloc() {

    }

    public void recalculateSumProbability() {
        sumProbability = 0.0f;
        for (int i = 0; i < eventCount; ++i) {
            sumProbability += M.MAX(probabilities[i], 0.0f);
        }
    }

    public RandomEventGenerator(int anEventCount, int[] anEventIDs, float[] aProbabilities, boolean scaleProbabilitiesToOne) {
        this(anEventCount);
        for (int i = 0; i < eventCount; ++i) {
            eventIDs[i] = anEventIDs[i];
            // A null weight array gives every slot the weight 1.0; anEventIDs must have at least
            // eventCount entries.
            probabilities[i] = aProbabilities != null ? aProbabilities[i] : 1.0f;
        }
        recalculateSumProbability();
        if (scaleProbabilitiesToOne) {
            scaleProbabilitiesToOne();
        }
    }

    public RandomEventGenerator(int anEventCount, float aProbability) {
        this(anEventCount);
        for (int i = 0; i < eventCount; ++i) {
            probabilities[i] = aProbability;
        }
        // Equals what recalculateSumProbability would compute, since all weights are the same.
        sumProbability = ((float) eventCount) * M.MAX(aProbability, 0.0f);
    }

    public RandomEventGenerator(NSDictionary<String, NSNumber> eventObjectsAndProbabilities) {
        this(eventObjectsAndProbabilities.count());

        int i = 0;
        // Slot order follows the dictionary's key iteration; eventIDs stay 0..n−1, and the keys
        // become the slot objects.
        for (Object eventObject : eventObjectsAndProbabilities.keySet()) {
            eventObjects.replaceObjectAtIndex(i, eventObject);
            probabilities[i] = eventObjectsAndProbabilities.get(eventObject).floatValue();
            ++i;
        }
        recalculateSumProbability();
    }

    public Object objectForEvent(int event) {
        return eventObjects.get(event);
    }

    public void setObject(Object o, int event) {
        // Passing null puts back the default NSNumber of the slot index.
        eventObjects.replaceObjectAtIndex(event, o != null ? o : new NSNumber(event));
    }

    public float probabilityForEvent(int event) {
        return probabilities[event];
    }

    public void setProbability(float probability, int event) {
        probabilities[event] = probability;
        recalculateSumProbability();
    }

    public void setAllProbabilities(float[] aProbabilities) {
        for (int i = 0; i < eventCount; ++i) {
            probabilities[i] = aProbabilities[i];
        }
        recalculateSumProbability();
    }

    public void incrementProbability(float probability, int event) {
        probabilities[event] += probability;
        recalculateSumProbability();
    }

    public void multiplyProbability(float probability, int event) {
        probabilities[event] *= probability;
        recalculateSumProbability();
    }

    public void overrideProbability(float probability, int event) {
        // Only the first override records the weight, so weight 2 overridden to 5 and then to 7
        // still restores to 2.
        if (overriddenProbabilities[event] == F.MAXFLOAT) {
            overriddenProbabilities[event] = probabilities[event];
        }
        setProbability(probability, event);
    }

    public void restoreProbabilityForEvent(int event) {
        if (overriddenProbabilities[event] != F.MAXFLOAT) {
            setProbability(overriddenProbabilities[event], event);
            overriddenProbabilities[event] = F.MAXFLOAT;
        }
    }

    public void restoreAllProbabilities() {
        for (int i = 0; i < eventCount; ++i) {
            restoreProbabilityForEvent(i);
        }
    }

    public void scaleProbabilitiesToOne() {
        int i;
        sumProbability = 0.0f;
        for (i = 0; i < eventCount; ++i) {
            // Unlike recalculateSumProbability, this sum includes negative weights. If it is not
            // positive, the weights are left alone and sumProbability keeps this raw sum.
            sumProbability += probabilities[i];
        }

        if (sumProbability > 0.0f) {
            for (i = 0; i < eventCount; ++i) {
                // Weights 1 and 3 have a sum of 4 and become 0.25 and 0.75.
                probabilities[i] /= sumProbability;
            }
            recalculateSumProbability();
        }
    }

    public void invertProbabilities() {
        if (sumProbability > 0.0f) {
            for (int i = 0; i < eventCount; ++i) {
                if (probabilities[i] != 0.0f)
                    probabilities[i] = sumProbability / probabilities[i];
            }
            recalculateSumProbability();
        }
    }

    public RandomEventGenerator subEventsForIndex(int index) {
        return subEvents.get(new NSNumber(index));
    }

    public void setSubEvents(RandomEventGenerator aSubEvents, int index) {
        subEvents.setObject(aSubEvents, new NSNumber(index));
    }

    public int randomEvent() {
        return randomEventWithProbabilityMultiplier(1.0f);
    }

    public int randomEventWithProbabilityMultiplier(float probabilityMultiplier) {
        // A multiplier above 1 scales both the draw and the weights, which caps the draw at
        // sum/multiplier in weight units. With weights 3 and 1 and a multiplier of 2, the draw
        // never passes 2 of 4, so slot 0 always wins. A positive multiplier of at most 1 gives the
        // same odds as 1.
        float randomValue = sumProbability * M.MIN(Util.randomFloat() * probabilityMultiplier, 1.0f);

        int i = 0;
        // Walks the cumulative weights: with weights 1 and 3 a draw of 2 passes slot 0 and stops
        // at slot 1, while 0.8 breaks at slot 0. The last slot is the fallback, so the loop never
        // tests it.
        for (; i < eventCount - 1; ++i) {
            if (randomValue >= M.MAX(probabilities[i], 0.0f) * probabilityMultiplier)
                randomValue -= M.MAX(probabilities[i], 0.0f) * probabilityMultiplier;
            else
                break;
        }

        RandomEventGenerator aSubEvents = subEvents.get(new NSNumber(i));
        if (aSubEvents != null) {
            // The multiplier is passed down to the nested generator, and its event id is returned
            // in place of this slot's id.
            return aSubEvents.randomEventWithProbabilityMultiplier(probabilityMultiplier);
        }

        return eventIDs[i];
    }

    public Object randomObject() {
        // Uses the returned event id as the index into eventObjects.
        return eventObjects.get(randomEventWithProbabilityMultiplier(1.0f));
    }

    public Object randomObjectWithProbabilityMultiplier(float probabilityMultiplier) {
        return eventObjects.get(randomEventWithProbabilityMultiplier(probabilityMultiplier));
    }

    //+ nsdata-enabled                        [RandomEventGenerator]

    public RandomEventGenerator(NSData data, IntRef inputIndex, RandomEventGeneratorDelegate aDelegate) {
        delegate = aDelegate;
        // Every slot array and the delegate must be in place before loading, because nested
        // generators are built with this same delegate.
        loadFromData(data, inputIndex);
    }

    public void loadFromData(NSData data, IntRef inputIndex) {

        D.ef(D.NSDATA_TRACE_ENABLED, true, "RandomEventGenerator");

        D.indentRight();

        F.free(eventIDs);
        F.free(probabilities);
        F.free(overriddenProbabilities);

        D.h("eventCount");
        // The read order is: count, a flag and optional delegate-loaded object per slot, ids,
        // weights, saved overrides, the cached sum, then the nested-generator count and a key plus
        // a nested generator for each.
        eventCount = data.getIntAtIndex(inputIndex);

        eventObjects = new NSMutableArray<>(eventCount);
        for (int i = 0; i < eventCount; ++i) {
            D.h("delegate");
            // A false flag rebuilds the default NSNumber of the slot index.
            if (data.getBoolAtIndex(inputIndex)) {
                eventObjects.addObject(delegate.loadEventObjectFromData(data, inputIndex));
            } else {
                eventObjects.addObject(new NSNumber(i));
            }
        }

        eventIDs = new int[eventCount];
        D.h("eventIDs");
        data.getBytes(eventIDs, inputIndex);

        probabilities = new float[eventCount];
        D.h("probabilities");
        data.getBytes(probabilities, inputIndex);

        overriddenProbabilities = new float[eventCount];
        D.h("overriddenProbabilities");
        data.getBytes(overriddenProbabilities, inputIndex);

        D.h("sumProbability");
        sumProbability = data.getFloat(inputIndex);

        subEvents = new NSMutableDictionary<>(eventCount);
        D.h("size");
        for (int i = data.getIntAtIndex(inputIndex); i > 0; --i) {
            D.h("key");
            int key = data.getIntAtIndex(inputIndex);
            subEvents.setObject(new RandomEventGenerator(data, inputIndex, delegate), new NSNumber(key));
        }
    }

    public void saveToData(NSMutableData outputData) {
        D.ef(D.NSDATA_TRACE_ENABLED, false, "PickableObjectFactory");

        D.indentRight();

        D.h("eventCount");
        outputData.appendBytes(eventCount);

        D.indentRight();
        for (int i = 0; i < eventCount; ++i) {
            D.h("NSNumber");
            // Any slot whose object is an NSNumber stores only the flag and is reloaded as
            // NSNumber of its index, whatever number it held.
            outputData.appendBool(!(eventObjects.get(i) instanceof NSNumber));
            if (!(eventObjects.get(i) instanceof NSNumber)) {
                delegate.saveEventObject(eventObjects.get(i), outputData);
            }
        }
        D.indentLeft();

        D.h("eventIDs");
        outputData.appendBytes(eventIDs);

        D.h("probabilities");
        outputData.appendBytes(probabilities);

        D.h("overriddenProbabilities");
        outputData.appendBytes(overriddenProbabilities);

        D.h("sumProbability");
        outputData.appendBytes(sumProbability);

        D.h("subEvents");
        outputData.appendBytes(subEvents.count());

        D.indentRight();
        for (NSNumber key : subEvents.keySet()) {
            D.h("key");
            // Each key is written before its nested generator, which writes itself recursively in
            // the same layout.
            outputData.appendInt(key.intValue());

            subEvents.get(key).saveToData(outputData);
        }
        D.indentLeft();
        D.indentLeft();
    }

    //- nsdata-enabled
}
