/*
 * Static helpers for games: random numbers scaled into ranges, a direct float buffer, stepping a
 * value toward a target, in-place array shuffles, padding, clamps, rounding up to a power of two,
 * and easing curves that map a phase to [0, 1].
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

public class STUtil {

    /**
     * Shared, mutable static settings; any code may reassign them.
     */
    public static String resourceFolder = "GameResources";
    public static int nextRandomId = 345;

    public static float getCachedRandomFloat() {
        return G.getNextRandomFloat();
    }

    public static float getCachedRandomFloat(float max) {
        return STUtil.getCachedRandomFloat() * max;
    }

    public static float getCachedRandomFloat(float min, float max) {
        // Maps the draw into the span from min to max: a draw of 0.5 with min 2 and max 6 gives 4.
        return (max - min) * STUtil.getCachedRandomFloat() + min;
    }

    public static FloatBuffer CreateFloatBuffer(float[] array) {
        // The buffer is direct and uses the platform byte order, so native code can read it in
        // place.
        ByteBuffer vbb = ByteBuffer.allocateDirect(array.length * 4); // 4 bytes per float
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer result = vbb.asFloatBuffer();
        result.put(array);
        ((Buffer) result).position(0);
        return result;
    }

    /**
     * Moves current value to the new over time using given step up to maximum additive changeRate.
     *
     * @param cv          current value
     * @param ov          objective value
     * @param changeRate  maximum rate when aproaching
     * @return converged value
     */
    public static float converge(float cv, float ov, float changeRate) {

        // Steps by at most changeRate without overshooting: 5 toward 3 at a rate of 0.5 gives 4.5,
        // and 3.2 gives 3.
        if (cv > ov) {
            cv = Math.max(cv - changeRate, ov);
        } else if (cv < ov) {
            cv = Math.min(cv + changeRate, ov);
        }

        return cv;
    }

    /**
     * Fisher–Yates shuffle in place: each position from the end is swapped with one drawn from
     * M.rnd.nextInt(i + 1). Arrays of length 0 or 1 are left untouched.
     */
    public static void shuffleArray(int[] ar) {
        for (int i = ar.length - 1; i > 0; i--) {
            int index = M.rnd.nextInt(i + 1);
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    public static void shuffleArray(float[] ar) {
        for (int i = ar.length - 1; i > 0; i--) {
            int index = M.rnd.nextInt(i + 1);
            float a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    public static void shuffleArray(Object[] ar)
    {
        for (int i = ar.length - 1; i > 0; i--)
        {
            int index = M.rnd.nextInt(i + 1);
            Object a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    public static String fixedLengthString(String string, int length) {
        // Pads on the left with spaces up to length, so the text is right-aligned; the width is a
        // minimum, and longer strings are kept whole.
        return String.format(Locale.US, "%1$"+length+"s", string);
    }

    public static int randomSign()
    {
        // Turns the low bit into a sign: for a non-negative draw, even gives −1 and odd gives +1.
        return ((F.arc4random() % 2) * 2) - 1;
    }
    public static float randomFloat()
    {
        return (float)F.arc4random() / 2147483648.0f;
    }
    public static float randomSignedFloat()
    {
        return (float)F.arc4random() / 1073741824.0f - 1.0f;
    }
    public static float randomFloatSign()
    {
        return (float)((F.arc4random() % 2) * 2) - 1.0f;
    }
    public static double randomDouble()
    {
        return (double)F.arc4random() / 2147483648.0;
    }
    public static double randomSignedDouble()
    {
        return (double)F.arc4random() / 1073741824.0 - 1.0;
    }
    public static double randomDoubleSign()
    {
        return (double)((F.arc4random() % 2) * 2) - 1.0;
    }
    public static int ensureRange(int x, int a, int b)
    {
        // min is applied before max, so when a > b the result is a; for example, x 5 with range 0
        // to 3 gives 3.
        return Math.max(a, Math.min(b, x));
    }
    public static float ensureRange(float x, float a, float b)
    {
        return Math.max(a, Math.min(b, x));
    }
    public static boolean inRange(int x, int a, int b)
    {
        return (x >= a) && (x <= b);
    }
    public static boolean inRange(float x, float a, float b)
    {
        return (x >= a) && (x <= b);
    }
    public static int roundUpToFactor2(int x)
    {
        // Copies the highest set bit into every lower bit, then adds one: 5 becomes 4 (0b100),
        // then 7 (0b111), then 8. A power of two such as 8 stays 8, and 0 stays 0.
        x--;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x++;
        return x;
    }
    public static float lerp(float a, float b, float t)
    {
        return a + t * (b - a);
    }
    public static int lerpi(int a, int b, float t)
    {
        // Works from b: (a − b) × (1 − t), truncated, plus b. t is clamped to [0, 1], so t 0 gives
        // a and t 1 gives b; a 10, b 0, t 0.25 gives 7.5, truncated to 7.
        return (int)M.truncf((a - b) * (1.0f - ensureRange(t, 0.0f, 1.0f))) + b;
    }
    public static float normalizedInterval(float iteration, float a, float b)
    {
        return (ensureRange(iteration, a, b) - a) / (b - a);
    }
    public static float normalizedInverseInterval(float iteration, float a, float b)
    {
        return (b - ensureRange(iteration, a, b)) / (b - a);
    }
    public static float normalizedLinearSpike(float iteration, float x1, float x2, float xd, float y1, float y2)
    {
        // A triangle centred on (x1 + x2)/2 with slope (y2 − y1)/xd, clamped to [y1, y2]. With x1
        // 0, x2 1, xd 0.5, y1 0 and y2 1, it gives 1 at 0.5, 0.5 at 0.25, and 0 at 0.
        return ensureRange(y1 + ((y2 - y1) / xd) * (((x2 - x1) * 0.5f) - M.fabsf(iteration - .5f * (x1 + x2))), y1, y2);
    }
    public static float halfSineInterval(float iteration)
    {
        // An ease-in-out curve: 0 at 0, 0.5 at 0.5, and 1 at 1, with zero slope at both ends.
        return 0.5f - 0.5f * M.cosf(M.PI * iteration);
    }
    public static float inverseHalfSineInterval(float iteration)
    {
        return 0.5f + 0.5f * M.cosf(M.PI * iteration);
    }
}
