/*
 * Static helpers that allocate arrays, optionally pre-filled with default-constructed elements,
 * and average float values. The generic forms build elements through the component type's public
 * no-argument constructor and report reflection failures to D.error instead of throwing.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.util.FloatPoint;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class U {
    /**
     * The source is copied to the front and the tail stays zero, e.g. length 5 with {1, 2} gives
     * {1, 2, 0, 0, 0}; length must be at least source.length.
     */
    public static float[] createArray(int length, float[] source) {
        float[] result = new float[length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    public static FloatPoint[] createFloatPointArray(int length, boolean allocateData) {
        FloatPoint[] result = new FloatPoint[length];
        if (allocateData) {
            for(int i=0; i<result.length; i++) {
                result[i] = new FloatPoint();
            }
        }
        return result;
    }

    public static FixedPoint[] createFixedPointArray(int length, boolean allocateData) {
        FixedPoint[] result = new FixedPoint[length];
        if (allocateData) {
            for(int i=0; i<result.length; i++) {
                result[i] = new FixedPoint();
            }
        }
        return result;
    }

    public static Vector2[] createVector2Array(int length, boolean allocateData) {
        Vector2[] result = new Vector2[length];
        if (allocateData) {
            for(int i=0; i<result.length; i++) {
                result[i] = new Vector2();
            }
        }
        return result;
    }

    /**
     * Uses the runtime component type of source, so copied slots share the source's objects and
     * the rest get new instances or stay null. The constructor lookup runs even when allocateData
     * is false, and if it fails the method logs and returns null.
     */
    public static<T> T[] createArray(int length, T[] source, boolean allocateData) {
        T[] result = null;

        try {
            Constructor<T> c = (Constructor<T>) source.getClass().getComponentType().getConstructor();
            result = (T[]) Array.newInstance(source.getClass().getComponentType(), length);

            for (int i = 0; i < length; i++) {
                if (i < source.length) {
                    result[i] = source[i];
                } else {
                    if (allocateData) {
                        result[i] = c.newInstance();
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            D.error(e);
        } catch (IllegalAccessException e) {
            D.error(e);
        } catch (InstantiationException e) {
            D.error(e);
        } catch (InvocationTargetException e) {
            D.error(e);
        }
        return result;
    }

    /**
     * Every slot is overwritten with a new instance, including ones already set; on a reflection
     * failure the array comes back filled only up to the failing slot.
     */
    public static<T> T[] fillArray(T[] source) {
        try {
            Constructor<T> c = (Constructor<T>) source.getClass().getComponentType().getConstructor();
            for (int i=0; i<source.length; i++)
                source[i] = c.newInstance();

        } catch (NoSuchMethodException e) {
            D.error(e);
        } catch (IllegalAccessException e) {
            D.error(e);
        } catch (InstantiationException e) {
            D.error(e);
        } catch (InvocationTargetException e) {
            D.error(e);
        }
        return source;
    }

    /**
     * An empty array gives 0/0, which is NaN; e.g. {1, 2, 6} averages to 3.
     */
    public static float computeAverage(float[] v) {
        float sum = 0.0f;
        for (float f : v) {
            sum += f;
        }
        return sum/ v.length;
    }

    public static float computeAverage(List<Float> v) {
        float sum = 0.0f;
        for (Float f : v) {
            sum += f;
        }
        return sum/ v.size();
    }


}
