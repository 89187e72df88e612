/*
 * Collects static helpers used across the game library: tolerance tests, random values, clamping,
 * and building and combining points, rectangles and colours. Most value builders come in three
 * forms: a "New" form allocates, a "Pool" form fills the object returned by P.FP.next() or
 * P.FC.next(), and a plain form overwrites an object the caller passes in. The file also holds
 * easing curves over a 0..1 parameter, byte-coded enums read from NSData, number and duration
 * formatting, one-time flags stored in NSUserDefaults, and a sine lookup table. Shared mutable
 * state is limited to the public statics and the sinv table, which initSineTable must fill before
 * sinp or cosp are used.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FixedRect;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableString;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.NSUserDefaults;

import java.util.Locale;

public class Util {

    /**
     * One full turn in radians; polar conversion, the sine table and the tangent curves below all
     * divide or scale by it.
     */
    public static double M_PI_M_2 = 2.0 * Math.PI;
    public static double M_SQRT3_2 = Math.sqrt(3) / 2.0;
    public static double M_2_SQRT3 = 1.1547005383792515;
    /**
     * Tolerance for the double sign tests and compareValue; values closer to zero than this count
     * as zero.
     */
    public static double doubleEpsilon = 1e-12;
    public static String resourceFolder = "GameResources";

    /**
     * The sign tests treat the band (-epsilon, epsilon) as zero, for example x = -1e-13 gives
     * isGTEqZero true and isLTZero false, while x equal to epsilon itself already counts as
     * greater than zero.
     */
    public static boolean isZero(double x) { return M.fabs(x) < doubleEpsilon; }
    public static boolean isGTZero(double x) { return x >= Util.doubleEpsilon; }
    public static boolean isGTEqZero(double x) { return x >= -Util.doubleEpsilon; }
    public static boolean isLTZero(double x) { return x <= -Util.doubleEpsilon; }
    public static boolean isLTEqZero(double x) { return x <= Util.doubleEpsilon; }

    /**
     * The low bit of M.rnd.nextInt() picks 0 or 1, which 2*b-1 maps to -1 or +1.
     */
    public static int randomSign() { return 2 * (M.rnd.nextInt() & 1) - 1; }
    public static float randomFloat() { return P.RndAbsFloat.next(); }
    public static float randomFloatOpen() { return P.RndAbsFloat.next() / 4.2949673E9f; }
    public static float randomSignedFloat() { return P.RndFloat.next(); }
    /**
     * For a non-negative draw, % 2 yields 0 or 1, so the result is -1.0f or +1.0f;
     * randomDoubleSign works the same way in double.
     */
    public static float randomFloatSign() { return 2.0f * (P.RndAbsInt.next() % 2) - 1.0f; }
    public static double randomDouble() { return P.RndAbsDouble.next(); }
    public static double randomSignedDouble() { return P.RndDouble.next(); }
    public static double randomDoubleSign() { return 2.0d * (P.RndAbsInt.next() % 2) - 1.0d; }

    /**
     * Clamps x into the closed interval between a and b whichever bound is larger, for example
     * ensureRange(15, 10, 0) gives 10 and ensureRange(-3, 10, 0) gives 0; with a == b the else
     * branch returns that bound.
     */
    public static int ensureRange(int x, int a, int b) {
        if (a < b) {
            return x < a ? a : x > b ? b : x;
        } else {
            return x < b ? b : x > a ? a : x;
        }
    }

    public static long ensureRange(long x, long a, long b) {
        if (a < b) {
            return x < a ? a : x > b ? b : x;
        } else {
            return x < b ? b : x > a ? a : x;
        }
    }

    public static float ensureRange(float x, float a, float b) {
        if (a < b) {
            return x < a ? a : x > b ? b : x;
        } else {
            return x < b ? b : x > a ? a : x;
        }
    }

    /**
     * Inclusive range test that also accepts the bounds in either order, so inRange(5, 10, 0) is
     * true.
     */
    public static boolean inRange(int x, int a, int b) {
        return a < b ? a <= x && x <= b : b <= x && x <= a;
    }

    public static boolean inRange(float x, float a, float b) {
        return a < b ? a <= x && x <= b : b <= x && x <= a;
    }

    /**
     * Overwrites fp and returns it; FloatPointMakePool and FloatPointMakeNew build the same value
     * in a pooled or freshly allocated object.
     */
    public static FloatPoint FloatPointMake(FloatPoint fp, float x, float y) { return fp.set(x, y); }
    public static FloatPoint FloatPointMakePool(float x, float y) { return P.FP.next(x, y); }
    public static FloatPoint FloatPointMakeNew(float x, float y) { return new FloatPoint(x, y); }
    /**
     * Scales (x, y) to unit length; a zero-length input is left as (0, 0) because the division is
     * skipped.
     */
    public static FloatPoint FloatPointMakeNormalNew(float x, float y) {
        FloatPoint result = new FloatPoint(x, y);
        float l = M.hypotf(x, y);
        if (l > 0.0f) { result.x = result.x / l; result.y = result.y / l; }
        return result;
    }
    public static FloatPoint FloatPointMakeNormal(FloatPoint v, float x, float y) {
        v.set(x, y);
        float l = M.hypotf(x, y);
        if (l > 0.0f) { v.x = v.x / l; v.y = v.y / l; }
        return v;
    }
    /**
     * Converts radius r and angle a in radians to Cartesian coordinates in a new point.
     */
    public static FloatPoint FloatPointMakePolar(float r, float a) {
        return new FloatPoint(r * M.cosf(a), r * M.sinf(a));
    }
    /**
     * Reads the polar pair packed as x = radius, y = angle, the layout
     * FloatPointMakePolarFromCartesian produces.
     */
    public static FloatPoint FloatPointMakeCartesianFromPolar(FloatPoint p) {
        return new FloatPoint(p.x * M.cosf(p.y), p.x * M.sinf(p.y));
    }
    /**
     * Packs radius into x and angle into y; a negative angle gets one full turn added, so (0, -1)
     * yields angle 3π/2 rather than -π/2.
     */
    public static FloatPoint FloatPointMakePolarFromCartesian(FloatPoint p) {
        FloatPoint result = new FloatPoint(M.hypotf(p.x, p.y), M.atan2f(p.y, p.x));
        if (result.y < 0.0f) { result.y = (float)(result.y + M_PI_M_2); }
        return result;
    }
    public static boolean FloatPointEqualToPoint(FloatPoint point1, FloatPoint point2) { return point1.x == point2.x && point1.y == point2.y; }
    public static FloatPoint FloatPointAdd(FloatPoint point1, FloatPoint point2) { return new FloatPoint(point1.x + point2.x, point1.y + point2.y); }
    public static FloatPoint FloatPointMul(FloatPoint dst, FloatPoint point, float scalar) { dst.set(point.x * scalar, point.y * scalar); return dst; }
    public static FloatPoint3D FloatPoint3DMake(float x, float y, float z) { return new FloatPoint3D(x, y, z); }
    public static boolean FloatPoint3DEqualTo(FloatPoint point1, FloatPoint point2) { return point1.x == point2.x && point1.y == point2.y; }
    public static FloatPoint3D FloatPoint3DAdd(FloatPoint3D point1, FloatPoint3D point2) { return new FloatPoint3D(point1.x + point2.x, point1.y + point2.y, point1.z + point2.z); }
    public static FloatPoint3D FloatPoint3DMul(FloatPoint3D point, float scalar) { return new FloatPoint3D(point.x * scalar, point.y * scalar, point.z * scalar); }
    public static FloatSize FloatSizeMake(float width, float height) { return new FloatSize(width, height); }
    public static boolean FloatSizeEqualToSize(FloatSize size1, FloatSize size2) { return size1.width == size2.width && size1.height == size2.height; }
    public static boolean FloatRectEqualToRect(FloatRect rect1, FloatRect rect2) { return rect1.origin.x == rect2.origin.x && rect1.origin.y == rect2.origin.y && rect1.size.width == rect2.size.width && rect1.size.height == rect2.size.height; }
    public static FloatRect FloatRectMake(float x, float y, float width, float height) { return new FloatRect(x, y, width, height); }
    public static FloatRect FloatRectOffset(FloatRect rect, float dx, float dy) { rect.origin.x += dx; rect.origin.y += dy; return rect; }
    public static FloatRect FloatRectOffsetPoint(FloatRect rect, FloatPoint offset) { return new FloatRect(rect.origin.x + offset.x, rect.origin.y + offset.y, rect.size.width, rect.size.height); }
    /**
     * Java evaluates arguments left to right, so the four successive reads from data fill x, y,
     * width and height in that order.
     */
    public static FloatRect FloatRectMake(NSData data, IntRef index) { return new FloatRect(data.getFloat(index), data.getFloat(index), data.getFloat(index), data.getFloat(index)); }
    /**
     * Mutates rect in place, shrinking it by dx and dy on every side: (0, 0, 100, 50) inset by
     * (10, 5) becomes (10, 5, 80, 40); negative values grow it.
     */
    public static FloatRect FloatRectInset(FloatRect rect, float dx, float dy) { rect.origin.x += dx; rect.origin.y += dy; rect.size.width -= dx * 2; rect.size.height -= dy * 2; return rect; }
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    public static boolean FloatRectContainsPoint(FloatRect rect, FloatPoint p) { return rect.origin.x <= p.x && rect.origin.y <= p.y && p.x < rect.origin.x + rect.size.width && p.y < rect.origin.y + rect.size.height; }
    /**
     * Inclusive on every edge, so a rectangle contains itself.
     */
    public static boolean FloatRectContainsRect(FloatRect rect1, FloatRect rect2) { return rect1.origin.x <= rect2.origin.x && rect1.origin.y <= rect2.origin.y && rect2.origin.x + rect2.size.width <= rect1.origin.x + rect1.size.width && rect2.origin.y + rect2.size.height <= rect1.origin.y + rect1.size.height; }
    /**
     * Uses >=, so rectangles that only share an edge count as intersecting.
     */
    public static boolean FloatRectIntersectsRect(FloatRect rect1, FloatRect rect2) { return M.MIN(rect1.origin.x + rect1.size.width, rect2.origin.x + rect2.size.width) >= M.MAX(rect1.origin.x, rect2.origin.x) && M.MIN(rect1.origin.y + rect1.size.height, rect2.origin.y + rect2.size.height) >= M.MAX(rect1.origin.y, rect2.origin.y); }
    /**
     * Stores the far corners in the size slots first, then subtracts the origin: (0,0,10,10) and
     * (5,5,10,10) give max corner (15,15), then size 15x15.
     */
    public static FloatRect FloatRectUnion(FloatRect rect1, FloatRect rect2) { FloatRect result = new FloatRect(M.MIN(rect1.origin.x, rect2.origin.x), M.MIN(rect1.origin.y, rect2.origin.y), M.MAX(rect1.origin.x + rect1.size.width, rect2.origin.x + rect2.size.width), M.MAX(rect1.origin.y + rect1.size.height, rect2.origin.y + rect2.size.height)); result.size.width -= result.origin.x; result.size.height -= result.origin.y; return result; }
    /**
     * Scales about the centre: (0, 0, 100, 50) at scale 0.5 becomes (25, 12.5, 50, 25).
     */
    public static FloatRect FloatRectCenterScale(FloatRect rect, float scale) { return new FloatRect(rect.origin.x + rect.size.width * (1 - scale) * 0.5f, rect.origin.y + rect.size.height * (1 - scale) * 0.5f, rect.size.width * scale, rect.size.height * scale); }
    public static FloatPoint FloatPointFromCGPoint(FloatPoint result, CGPoint p) { result.set(p.x, p.y); return result; }
    public static CGPoint CGPointFromFloatPoint(FloatPoint p) { return new CGPoint(p.x, p.y); }
    public static FloatSize FloatSizeFromCGSize(CGSize size) { return new FloatSize(size.width, size.height); }
    public static CGSize CGSizeFromFloatSize(FloatSize size) { return new CGSize(size.width, size.height); }
    public static FloatRect FloatRectFromCGRect(CGRect rect) { return new FloatRect(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height); }
    public static CGRect CGRectFromFloatRect(FloatRect rect) { return new CGRect(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height); }
    /**
     * The casts truncate toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
     */
    public static FixedPoint FixedPointMake(float v, float v1) { return FixedPointMake((int)v, (int)v1); }

    /**
     * Offsets the origin by half or all of the view size for centre and right or bottom alignment,
     * treats a negative width or height as relative to the view size (width -20 in a 320-wide view
     * gives 300), then rounds all four values to hundredths.
     */
    public static CGRect CGRectAlignInView(float x, float y, float width, float height, HorzAlignment horzAlignment, VertAlignment vertAlignment, CGSize viewSize) {
        CGRect result = new CGRect(x, y, width, height);
        if (horzAlignment == HorzAlignment.haCenter) { result.origin.x += viewSize.width * 0.5f; } else if (horzAlignment == HorzAlignment.haRight) { result.origin.x += viewSize.width; }
        if (vertAlignment == VertAlignment.vaCenter) { result.origin.y += viewSize.height * 0.5f; } else if (vertAlignment == VertAlignment.vaBottom) { result.origin.y += viewSize.height; }
        if (result.size.width < 0) { result.size.width += viewSize.width; }
        if (result.size.height < 0) { result.size.height += viewSize.height; }
        result.origin.x = M.roundf(result.origin.x * 100) / 100;
        result.origin.y = M.roundf(result.origin.y * 100) / 100;
        result.size.width = M.roundf(result.size.width * 100) / 100;
        result.size.height = M.roundf(result.size.height * 100) / 100;
        return result;
    }

    /**
     * The components are passed to the ByteColor constructor in reverse of this method's parameter
     * order.
     */
    public static ByteColor ByteColorMake(byte alpha, byte red, byte green, byte blue) { return new ByteColor(blue, green, red, alpha); }
    /**
     * FloatColor constructor arguments are alpha, red, green, blue, so these templates differ only
     * in alpha and the shared RGB value.
     */
    private static final FloatColor opaqueBlack = new FloatColor(1.0f, 0.0f, 0.0f, 0.0f);
    private static final FloatColor opaqueWhite = new FloatColor(1.0f, 1.0f, 1.0f, 1.0f);
    private static final FloatColor transparentBlack = new FloatColor(0.0f, 0.0f, 0.0f, 0.0f);
    private static final FloatColor transparentWhite = new FloatColor(0.0f, 1.0f, 1.0f, 1.0f);

    /**
     * The templates stay private; callers receive the result of cpy() or cpyPool() instead of the
     * shared instance.
     */
    public static FloatColor opaqueBlackNew() { return opaqueBlack.cpy(); }
    public static FloatColor opaqueWhiteNew() { return opaqueWhite.cpy(); }
    public static FloatColor transparentBlackNew() { return transparentBlack.cpy(); }
    public static FloatColor transparentWhiteNew() { return transparentWhite.cpy(); }

    public static FloatColor opaqueBlackPool() { return opaqueBlack.cpyPool(); }
    public static FloatColor opaqueWhitePool() { return opaqueWhite.cpyPool(); }
    public static FloatColor transparentBlackPool() { return transparentBlack.cpyPool(); }
    public static FloatColor transparentWhitePool() { return transparentWhite.cpyPool(); }

    /**
     * Argument order is alpha, red, green, blue, the same as the FloatColor constructor and set.
     */
    public static FloatColor FloatColorMake(FloatColor fc, float alpha, float red, float green, float blue) {
        fc.set(alpha, red, green, blue);
        return fc;
    }

    public static FloatColor FloatColorMakeNew(float alpha, float red, float green, float blue) {
        return new FloatColor(alpha, red, green, blue);
    }

    public static FloatColor FloatColorMakePool(float alpha, float red, float green, float blue) {
        return P.FC.next().set(alpha, red, green, blue);
    }

    public static FloatColor FloatColorMakeGrayNew(float alpha, float rgb) {
        return new FloatColor(alpha, rgb, rgb, rgb);
    }

    public static FloatColor FloatColorMakeGray(FloatColor dst, float alpha, float rgb) {
        dst.set(alpha, rgb, rgb, rgb);
        return dst;
    }

    public static FloatColor FloatColorMakeGrayPool(float alpha, float rgb) {
        return P.FC.next().set(alpha, rgb, rgb, rgb);
    }

    /**
     * Linear blend of all four channels: t = 0 gives a, t = 1 gives b; t is not clamped.
     */
    public static FloatColor FloatColorLerp(FloatColor a, FloatColor b, float t) { return new FloatColor(a.alpha + (b.alpha - a.alpha) * t, a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t); }
    public static FloatColor FloatColorLerpPool(FloatColor a, FloatColor b, float t) { return P.FC.next().set(a.alpha + (b.alpha - a.alpha) * t, a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t); }
    /**
     * Fade multiplies alpha as well as RGB by the factor; FloatColorFade writes into fc and
     * FloatColorFadeSelf changes dst in place.
     */
    public static FloatColor FloatColorFadeNew(FloatColor dst, float alpha) { return new FloatColor(dst.alpha * alpha, dst.red * alpha, dst.green * alpha, dst.blue * alpha); }
    public static FloatColor FloatColorFadePool(FloatColor dst, float alpha) { return P.FC.next().set(dst.alpha * alpha, dst.red * alpha, dst.green * alpha, dst.blue * alpha); }
    public static FloatColor FloatColorFade(FloatColor fc, FloatColor dst, float alpha) { return fc.set(dst.alpha * alpha, dst.red * alpha, dst.green * alpha, dst.blue * alpha); }
    public static FloatColor FloatColorFadeSelf(FloatColor dst, float alpha) { dst.alpha *= alpha; dst.red *= alpha; dst.green *= alpha; dst.blue *= alpha; return dst; }

    /**
     * Scales RGB by src and picks alpha by alphaMix: cmZero and cmOne give constants, cmKeep keeps
     * dst.alpha, cmReplace uses src, and cmMix falls to the default product, for example dst.alpha
     * 0.8 with src 0.5 gives 0.4.
     */
    public static FloatColor FloatColorMulScalarNew(FloatColor dst, float src, ColorMixType alphaMix) {
        FloatColor result = new FloatColor(0.0f, 0.0f, 0.0f, 0.0f);
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src; break;
            default: result.alpha = dst.alpha * src; break;
        }
        result.red = dst.red * src;
        result.green = dst.green * src;
        result.blue = dst.blue * src;
        return result;
    }

    /**
     * Each channel reads only the same channel of dst, so fc may be the same object as dst.
     */
    public static FloatColor FloatColorMulScalar(FloatColor fc, FloatColor dst, float src, ColorMixType alphaMix) {
        FloatColor result = fc;
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src; break;
            default: result.alpha = dst.alpha * src; break;
        }
        result.red = dst.red * src;
        result.green = dst.green * src;
        result.blue = dst.blue * src;
        return result;
    }

    /**
     * Channel-wise product of two colours, with alpha chosen by the same alphaMix rules as the
     * scalar form.
     */
    public static FloatColor FloatColorMulNew(FloatColor dst, FloatColor src, ColorMixType alphaMix) {
        FloatColor result = new FloatColor();
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src.alpha; break;
            default: result.alpha = dst.alpha * src.alpha; break;
        }
        result.red = dst.red * src.red;
        result.green = dst.green * src.green;
        result.blue = dst.blue * src.blue;
        return result;
    }

    /**
     * Writes into fc; since every channel reads only its own input channels, fc may alias dst or
     * src.
     */
    public static FloatColor FloatColorMul(FloatColor fc, FloatColor dst, FloatColor src, ColorMixType alphaMix) {
        FloatColor result = fc;
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src.alpha; break;
            default: result.alpha = dst.alpha * src.alpha; break;
        }
        result.red = dst.red * src.red;
        result.green = dst.green * src.green;
        result.blue = dst.blue * src.blue;
        return result;
    }

    public static FloatColor FloatColorMulPool(FloatColor dst, FloatColor src, ColorMixType alphaMix) {
        FloatColor result = P.FC.next();
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src.alpha; break;
            default: result.alpha = dst.alpha * src.alpha; break;
        }
        result.red = dst.red * src.red;
        result.green = dst.green * src.green;
        result.blue = dst.blue * src.blue;
        return result;
    }

    /**
     * Blends dst toward src by ratio: ratio 0.25 with red 0.0 and 1.0 gives 0.25; alpha follows
     * alphaMix, and cmMix uses the same blend.
     */
    public static FloatColor FloatColorMixNew(FloatColor dst, FloatColor src, float ratio, ColorMixType alphaMix) {
        FloatColor result = new FloatColor(0.0f, 0.0f, 0.0f, 0.0f);
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src.alpha; break;
            default: result.alpha = dst.alpha * (1.0f- ratio) + src.alpha * ratio; break;
        }
        result.red = dst.red * (1.0f - ratio) + src.red * ratio;
        result.green = dst.green * (1.0f - ratio) + src.green * ratio;
        result.blue = dst.blue * (1.0f - ratio) + src.blue * ratio;
        return result;
    }

    public static FloatColor FloatColorMix(FloatColor fc, FloatColor dst, FloatColor src, float ratio, ColorMixType alphaMix) {
        FloatColor result = fc;
        switch (alphaMix) {
            case cmZero: result.alpha = 0.0f; break;
            case cmOne: result.alpha = 1.0f; break;
            case cmKeep: result.alpha = dst.alpha; break;
            case cmReplace: result.alpha = src.alpha; break;
            default: result.alpha = dst.alpha * (1.0f- ratio) + src.alpha * ratio; break;
        }
        result.red = dst.red * (1.0f - ratio) + src.red * ratio;
        result.green = dst.green * (1.0f - ratio) + src.green * ratio;
        result.blue = dst.blue * (1.0f - ratio) + src.blue * ratio;
        return result;
    }

    /**
     * Unlike the fade helpers, tint keeps dst.alpha and scales only RGB.
     */
    public static FloatColor FloatColorTint(FloatColor dst, float alpha) {
        return new FloatColor(dst.alpha, dst.red * alpha, dst.green * alpha, dst.blue * alpha);
    }

    /**
     * Returns the cosine of the angle between the two vectors by normalising both into points
     * taken from P.FP; if either vector has zero length, the product is 0.
     */
    public static float normalizedDotProduct(float x1, float y1, float x2, float y2) {
        FloatPoint v1 = Util.FloatPointMakeNormal(P.FP.next(), x1, y1);
        FloatPoint v2 = Util.FloatPointMakeNormal(P.FP.next(), x2, y2);
        return v1.x * v2.x + v1.y * v2.y;
    }

    public static float sqrf(float x) { return x * x; }

    private static final FloatPoint FloatPointZero = new FloatPoint(0f, 0f);
    private static final FloatPoint3D FloatPoint3DZero = new FloatPoint3D(0f, 0f, 0f);
    private static final FloatSize FloatSizeZero = new FloatSize(0f, 0f);
    private static final FloatRect FloatRectZero = new FloatRect(0f, 0f, 0f, 0f);

    public static FloatPoint FloatPointZeroPool() {  return P.FP.next(0f, 0f); }
    public static FloatPoint FloatPointZero() {  return FloatPointZero.copy(); }
    public static FloatPoint FloatPointZero(FloatPoint dst) {  return dst.set(FloatPointZero); }
    public static FloatPoint3D FloatPoint3DZero() { return FloatPoint3DZero.copy(); }
    public static FloatSize FloatSizeZero() { return FloatSizeZero.copy(); }
    public static FloatRect FloatRectZero() { return FloatRectZero.copy(); }

    /**
     * Returns -1, 0 or 1 by subtracting the two comparison results converted to ints; signf does
     * the same for floats.
     */
    public static int sign(int x) { return A.BtoI(x > 0) - A.BtoI(x < 0); }
    public static int signf(float x) { return A.BtoI(x > 0) - A.BtoI(x < 0); }

    /**
     * Rounds up to a power of two by spreading the highest set bit of x-1 into every lower bit: 5
     * becomes 4 (binary 100), then 7, then 8; 8 stays 8, 1 stays 1 and 0 returns 0.
     */
    public static int roundUpToFactor2(int x) {
        int result = x-1;
        result |= result >> 1;
        result |= result >> 2;
        result |= result >> 4;
        result |= result >> 8;
        result |= result >> 16;
        return result+1;
    }

    public static float lerp(float a, float b, float t) { return a + (b-a)*t; }
    /**
     * Clamps t to 0..1 and always moves at least one step toward b when a != b: a=0, b=10 gives 1
     * at t=0 and 5 at t=0.5; a=10, b=0, t=0.26 rounds -2.6 to -3, giving 7. It never passes b.
     */
    public static int lerpi(int a, int b, float t) {
        if (b > a) {
            a += M.MAX(M.roundf((b - a) * ensureRange(t, 0.0f, 1.0f)), 1.0f);
        } else if (b < a) {
            a += M.MIN(M.roundf((b - a) * ensureRange(t, 0.0f, 1.0f)), -1.0f);
        }
        return a;
    }

    /**
     * Moves a toward b by d without overshooting, for example approach(0, 1, 0.3) gives 0.3 and
     * approach(0.9, 1, 0.3) gives 1.
     */
    public static float approach(float a, float b, float d) {
        if (a < b) {
            a = M.MIN(a + d, b);
        } else if (a > b) {
            a = M.MAX(a - d, b);
        }
        return a;
    }

    /**
     * Starts and ends at 1 and peaks at i = 0.5, where the sine argument is π/2, at 1 / M_SQRT3_2,
     * about 1.155.
     */
    public static float bubbleInterval(float i) { return (float)(M.sinf((1.0f-0.5f*i)*M.PI/(float)1.5) / Util.M_SQRT3_2); }
    /**
     * Rises from 0 at i = 0 to the same peak near 1.155 at i = 0.75, then settles to 1 at i = 1.
     */
    public static float bubbleUpInterval(float i) { return (float)(M.sinf(i*M.PI/(float)1.5) / Util.M_SQRT3_2); }
    public static final float doubleBubbleCoefficient = 1.4601068f;
    public static final float doubleBubblePeakIteration = 0.1575593f;
    /**
     * The two curves mirror each other, since sin((0.5-i)k) is -sin((i-0.5)k); their sum is always
     * 1, and both equal 0.5 at i = 0.5.
     */
    public static float bubbleDownAndUpInterval(float i) { return M.sinf((i-0.5f)*M.PI*doubleBubbleCoefficient) / 0.75f * 0.5f + 0.5f; }
    public static float bubbleUpAndDownInterval(float i) { return M.sinf((0.5f-i)*M.PI*doubleBubbleCoefficient) / 0.75f * 0.5f + 0.5f; }
    /**
     * Maps 0 to 0, 0.5 to 0.5 and 1 to 1 through a tangent, so the value changes fastest near the
     * ends and slowest in the middle. At i = 0, tan(-π/3) = -√3, and scaling by √3/6 gives -0.5,
     * which becomes 0 after the +0.5 shift.
     */
    public static float tangentFSFInterval(float i) { return (float)(M.tanf((float)((i - 0.5f)*Util.M_PI_M_2/3)) * Util.M_SQRT3_2 / 3 + 0.5); }
    /**
     * Exact inverse of tangentFSFInterval on 0..1: the arctangent undoes the tangent and the scale
     * factors cancel, so it is slow at the ends and fast in the middle.
     */
    public static float tangentSFSInterval(float i) { return (float)(M.atanf((float)((i - 0.5f)/(Util.M_SQRT3_2/3))) / (Util.M_PI_M_2/3) + 0.5); }
    /**
     * u runs from the p00/p01 side to the p10/p11 side and v from the p00/p10 row to the p01/p11
     * row; (u, v) = (1, 0) returns p10.
     */
    public static FloatPoint FloatPointQuadLerp(FloatPoint p00, FloatPoint p01, FloatPoint p10, FloatPoint p11, float u, float v) {
        // (vp00 + u (vp10 - vp00)) * (1-v) + (vp01 + u (vp11 - vp01)) * v
        return FloatPointMakeNew( (p00.x * (1 - u) + p10.x * u) * (1 - v) + (p01.x * (1 - u) + p11.x * u) * v, (p00.y * (1 - u) + p10.y * u) * (1 - v) + (p01.y * (1 - u) + p11.y * u) * v );
    }

    /**
     * Equals 1 at i = 0, peaks near 1.155 at i = 0.25 and falls to 0 at i = 1.
     */
    public static float bubbleDownInterval(float i) { return (float)(M.sinf((1.0f-i)*M.PI/(float)1.5) / Util.M_SQRT3_2); }
    /**
     * Clamps i between a and b, then maps it linearly so a gives 0 and b gives 1: i = 12 with a =
     * 10, b = 20 gives 0.2, and the inverse form gives 0.8.
     */
    public static float normalizedInterval(float i, float a, float b) { return (ensureRange(i, a, b)-a) / (b-a); }
    public static float normalizedInverseInterval(float i, float a, float b) { return (b-ensureRange(i, a, b)) / (b-a); }
    /**
     * Tent shape centred at (x1+x2)/2: it equals y1 at x1 and x2, rises with slope (y2-y1)/xd
     * toward the centre, and is clamped to y1..y2. With x1=0, x2=10, xd=2, y1=0 and y2=1, i=1
     * gives 0.5 and i=5 is clamped to 1.
     */
    public static float normalizedLinearSpike(float i, float x1, float x2, float xd, float y1, float y2) {
        return ensureRange((y2-y1)/xd*((x2 - x1) * 0.5f - M.fabsf(i - (x1 + x2) * 0.5f)) + y1, y1, y2);
    }
    /**
     * Cosine ease from 0 at i=0 to 1 at i=1; the inverse form runs from 1 down to 0.
     */
    public static float halfSineInterval(float i) { return 0.5f - M.cosf(M.PI*i)*0.5f; }
    public static float inverseHalfSineInterval(float i) { return M.cosf(M.PI*i)*0.5f + 0.5f; }
    /**
     * Full cosine period: 0 at i=0, 1 at i=0.5, and back to 0 at i=1; the inverse form is 1 minus
     * this.
     */
    public static float fullSineInterval(float i) { return 0.5f - M.cosf(i*Util.M_PI_M_2)*0.5f; }
    public static float inverseFullSineInterval(float i) { return M.cosf(i*Util.M_PI_M_2)*0.5f + 0.5f; }

    /**
     * Both forms delegate to FloatPointLerp, which writes into dst; t is not clamped, so values
     * outside 0..1 extrapolate.
     */
    public static FloatPoint FloatPointLerpNew(FloatPoint a, FloatPoint b, float t) {  return FloatPointLerp(new FloatPoint(), a, b, t); }
    public static FloatPoint FloatPointLerpPool(FloatPoint a, FloatPoint b, float t) {  return FloatPointLerp(P.FP.next(), a, b, t); }
    public static FloatPoint FloatPointLerp(FloatPoint dst, FloatPoint a, FloatPoint b, float t) {  return dst.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t); }

    /**
     * Treats b as a rectangle in units of a and maps it into a's space: a = (10, 20, 100, 50) with
     * b = (0.5, 0.5, 0.5, 0.5) gives (60, 45, 50, 25).
     */
    public static FloatRect FloatRectLerp(FloatRect a, FloatRect b) {
        return FloatRectMake(a.origin.x + a.size.width * b.origin.x, a.origin.y + a.size.height * b.origin.y, a.size.width * b.size.width, a.size.height * b.size.height);
    }

    /**
     * Solves vector = u*x + v*y for (u, v) by Cramer's rule; divider is the negated determinant,
     * and the numerators are negated to match. x and y must not be parallel, because the divider
     * is then zero.
     */
    public static FloatPoint FloatPointProject(FloatPoint vector, FloatPoint x, FloatPoint y) {
        float divider = -x.x * y.y + x.y * y.x;
        return FloatPointMakeNew((y.x * vector.y - y.y * vector.x) / divider, (-x.x * vector.y + x.y * vector.x) / divider);
    }

    /**
     * Returns 0 when x and y differ by less than doubleEpsilon, and otherwise 1 or -1 by ordinary
     * comparison.
     */
    public static int compareValue(double x, double y) { return M.fabs(x - y) < Util.doubleEpsilon ? 0 : (x > y ? 1 : -1); }

    /**
     * Since > binds tighter than ^, the test is (too wide) XOR shrink. For 200x100 at aspect 1,
     * shrink=false raises the height to give 200x200, while shrink=true cuts the width to give
     * 100x100. The size is changed in place.
     */
    public static FloatSize setAspect(FloatSize size, float aspect, boolean shrink) {
        if (size.width / size.height > aspect ^ shrink) {
            size.height = size.width / aspect;
        } else {
            size.width = size.height * aspect;
        }
        return size;
    }

    /**
     * Each constant carries a byte code through getValue; getItem maps a code back and returns
     * null for any code outside 0..5.
     */
    public enum SegmentChangeMethod
    {
        cmSingle(0),
        cmEqual(1),
        cmLinear(2),
        cmLinearCircular(3),
        cmNormal(4),
        cmNormalCircular(5);
        private final byte value;        private SegmentChangeMethod(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }
        
        public static SegmentChangeMethod getItem(int v) {
            SegmentChangeMethod result = null;
            switch (v) {
                case 0: result = cmSingle; break;
                case 1: result = cmEqual; break;
                case 2: result = cmLinear; break;
                case 3: result = cmLinearCircular; break;
                case 4: result = cmNormal; break;
                case 5: result = cmNormalCircular; break;
            }
            return result;
        }
    };    public enum VertAlignment {
        /**
         * Byte codes 0..2; getFromData reads one byte from data at index and decodes it with
         * getItem, and unknown codes decode to null.
         */
        vaTop(0),
        vaCenter(1),
        vaBottom(2);
        private final byte value;        private VertAlignment(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }
        
        /**
         * The index is passed through to data.getByte, which reads the byte that is decoded here.
         */
        public static VertAlignment getFromData(NSData data, IntRef index) {  return Util.VertAlignment.getItem(data.getByte(index)); }
        
        public static VertAlignment getItem(int v) {
            VertAlignment result = null;
            switch (v) {
                case 0: result = vaTop; break;
                case 1: result = vaCenter; break;
                case 2: result = vaBottom; break;
            }
            return result;
        }
    };    public enum HorzAlignment {
        /**
         * Alignment used by CGRectAlignInView: haCenter adds half the view width and haRight adds
         * the full width, while haLeft leaves the origin unchanged.
         */
        haLeft(0),
        haCenter(1),
        haRight(2);
        private final byte value;        private HorzAlignment(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }
        
        public static HorzAlignment getFromData(NSData data, IntRef index) {  return Util.HorzAlignment.getItem(data.getByte(index)); }
        
        public static HorzAlignment getItem(int v) {
            HorzAlignment result = null;
            switch (v) {
                case 0: result = haLeft; break;
                case 1: result = haCenter; break;
                case 2: result = haRight; break;
            }
            return result;
        }
    };
    /**
     * Type tags decoded from a single byte; getItem returns null for codes outside 0..13.
     */
    public enum PropertyValueType
    {
        vtInt(0),
        vtFloat(1),
        vtFraction(2),
        vtString(3),
        vtIntPoint(4),
        vtFloatPoint(5),
        vtFloatPoint3D(6),
        vtIntRect(7),
        vtFloatRect(8),
        vtFloatColor(9),
        vtIntArray(10),
        vtFloatArray(11),
        vtStringArray(12),
        vtValueList(13);
        private final byte value;        private PropertyValueType(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }
        
        public static PropertyValueType getFromData(NSData data, IntRef index) {  return Util.PropertyValueType.getItem(data.getByte(index)); }
        
        public static PropertyValueType getItem(int v) {
            PropertyValueType result = null;
            switch (v) {
                case 0: result = vtInt; break;
                case 1: result = vtFloat; break;
                case 2: result = vtFraction; break;
                case 3: result = vtString; break;
                case 4: result = vtIntPoint; break;
                case 5: result = vtFloatPoint; break;
                case 6: result = vtFloatPoint3D; break;
                case 7: result = vtIntRect; break;
                case 8: result = vtFloatRect; break;
                case 9: result = vtFloatColor; break;
                case 10: result = vtIntArray; break;
                case 11: result = vtFloatArray; break;
                case 12: result = vtStringArray; break;
                case 13: result = vtValueList; break;
            }
            return result;
        }
    };
    /**
     * cmMix has no case of its own in the colour helpers above and is handled by their default
     * branch, the product or the blend.
     */
    public enum ColorMixType {
        cmZero(0),
        cmOne(1),
        cmMix(2),
        cmKeep(3),
        cmReplace(4);
        private final byte value;        private ColorMixType(int newValue) {  value = (byte)newValue; }        public byte getValue() {  return value; }
        
        public static ColorMixType getFromData(NSData data, IntRef index) {  return ColorMixType.getItem(data.getByte(index)); }
        
        public static ColorMixType getItem(int v) {
            ColorMixType result = null;
            switch (v) {
                case 0: result = cmZero; break;
                case 1: result = cmOne; break;
                case 2: result = cmMix; break;
                case 3: result = cmKeep; break;
                case 4: result = cmReplace; break;
            }
            return result;
        }
    };    public static float normAngle(float angle) { float fmodf = M.fmodf(angle, M.PI2); if (fmodf < -M.PI) { fmodf += M.PI2; } else if (fmodf >= M.PI) { fmodf -= M.PI2; } return fmodf; }    public static float normAngleToBase(float angle, float base) { angle = normAngle(angle); base = normAngle(base); if (angle >= base + M.PI) { angle -= M.PI2; } else if (angle <= base - M.PI) { angle += M.PI2; } return angle; }
    /**
     * Integer overload; the float overload truncates and then delegates here.
     */
    public static FixedPoint FixedPointMake(int x, int y) { return new FixedPoint(x, y); }
    public static FixedRect FixedRectMake(int left, int top, int right, int bottom) { return new FixedRect(left, top, right, bottom); }

    /**
     * Groups digits in threes with spaces only from 10000 upward, so 1234 stays "1234" and 1234567
     * becomes "1 234 567"; negative values print without grouping.
     */
    public static String intToStrWithThousandSpaces(int value) {
        if (value >= 1000000000)
            return String.format(Locale.US, "%d %03d %03d %03d", value / 1000000000, value / 1000000 % 1000, value / 1000 % 1000, value % 1000);
        else
        if (value >= 1000000)
            return String.format(Locale.US, "%d %03d %03d", value / 1000000, value / 1000 % 1000, value % 1000);
        else
        if (value >= 10000)
            return String.format(Locale.US, "%d %03d", value / 1000, value % 1000);
        else
            return String.format(Locale.US, "%d", value);
    }

    /**
     * Converts both times to whole-interval indices relative to offset with M.trunc and returns
     * the reference index minus the time index, so the result is positive when reference lies in a
     * later interval.
     */
    public static int timeDifferenceFromReference(double time, double reference, double interval, double offset) {
        int cur = M.trunc((time - offset) / interval);
        int ref = M.trunc((reference - offset) / interval);
        return (ref - cur);
    }

    /**
     * Same grouping rules as intToStrWithThousandSpaces, with the caller's separator character
     * between groups.
     */
    public static String intToStrWithThousandSeparators(int value, char thousandSeparator) {
        if (value >= 1000000000)
            return String.format(Locale.US, "%d%c%03d%c%03d%c%03d", value / 1000000000, thousandSeparator, value / 1000000 % 1000, thousandSeparator, value / 1000 % 1000, thousandSeparator, value % 1000);
        else
        if (value >= 1000000)
            return String.format(Locale.US, "%d%c%03d%c%03d", value / 1000000, thousandSeparator, value / 1000 % 1000, thousandSeparator, value % 1000);
        else
        if (value >= 10000)
            return String.format(Locale.US, "%d%c%03d", value / 1000, thousandSeparator, value % 1000);
        else
            return String.format(Locale.US, "%d", value);
    }

    /**
     * Uses minutes:seconds below one hour and h:mm:ss from 3600 on: 125 gives "2:05" and 3725
     * gives "1:02:05".
     */
    public static String timeToStr(int value) {
        if (value >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60);
        else
            return String.format(Locale.US, "%d:%02d", value / 60, value % 60);
    }
    /**
     * Always shows hours, so 125 gives "0:02:05".
     */
    public static String timeToStrForceHours(int value) {
            return String.format(Locale.US, "%d:%02d:%02d", value / 3600, value / 60 % 60, value % 60);
    }
    /**
     * Rounds up to whole units and uses the singular just below each boundary. 86401 gives "2
     * days", 82801..86400 give "1 day", 3601 gives "2 hours", 3541..3600 give "1 hour", 61 gives
     * "2 minutes", 60 gives "1 minute", 1 gives "1 second", and 0 gives "0 seconds".
     */
    public static String timeToStrLong(int value) {
        if (value > 86400) {
            return String.format(Locale.US, "%d days", (value + 86399) / 86400);
        } else if (value > 82800) {
            return String.format(Locale.US, "1 day");
        } else if (value > 3600) {
            return String.format(Locale.US, "%d hours", (value + 3599) / 3600);
        } else if (value > 3540) {
            return String.format(Locale.US, "1 hour");
        } else if (value > 60) {
            return String.format(Locale.US, "%d minutes", (value + 59) / 60);
        } else if (value > 59) {
            return String.format(Locale.US, "1 minute");
        } else if (value == 1) {
            return String.format(Locale.US, "1 second");
        } else {
            return String.format(Locale.US, "%d seconds", value);
        }
    }

    /**
     * nameLengthCount and unitCount size the second and first dimensions of unitNames; timeToStrEx
     * clamps its nameLength against the first count.
     */
    final static int nameLengthCount = 4;
    final static int unitCount = 5;
    /**
     * Indexed [unit][nameLength][0 singular, 1 plural]; units ascend from seconds to weeks to
     * match the units array, and the longest names carry a leading space.
     */
    final static String[][][] unitNames =
            {
                    {
                            {"",  ""},
                            {"s", "s"},
                            {"sec", "secs"},
                            {" second", " seconds"},
                    },
                    {
                            {"",  ""},
                            {"m", "m"},
                            {"min", "mins"},
                            {" minute", " minutes"},
                    },
                    {
                            {"",  ""},
                            {"h", "h"},
                            {"hr", "hrs"},
                            {" hour", " hours"},
                    },
                    {
                            {"",  ""},
                            {"d", "d"},
                            {"day", "days"},
                            {" day", " days"},
                    },
                    {
                            {"",  ""},
                            {"w", "w"},
                            {"wk", "wks"},
                            {" week", " weeks"},
                    },
            };
    final static char[] separators = {':', ' ', ' ', ' '}; // for each name length
    /**
     * Seconds per unit; units[i+1] / units[i] is the wrap size of unit i when time is split.
     */
    final static int[] units = {1, 60, 60 * 60, 60 * 60 * 24, 60 * 60 * 24 * 7}; // for each unit

    /**
     * Splits time into weeks down to seconds and prints the units from largestUnitShown down to
     * smallestUnitShown. -1 for either limit means choosing automatically, and the singular name
     * is used only for a value of exactly 1.
     */
    public static String timeToStrEx(int time, int nameLength, int entireLargestUnitShown, int maxUnits) {
        //processValues
        int[] values = new int[unitCount];
        // Weeks take the whole quotient and are never wrapped, because there is no larger unit.
        values[4] = time / units[4];
        int idx = unitCount - 2;
        // Each lower unit is the remainder within the next unit: 90061 seconds gives seconds 1,
        // minutes 1, hours 1, days 1 and weeks 0.
        for (int i = idx; i >= 0; i--) {
            values[i] = (time % units[i + 1]) / units[i];
        }

        nameLength = ensureRange(nameLength, 0, nameLengthCount - 1);

        int largestUnitShown;
        int smallestUnitShown;
        // Automatic choice starts at the largest nonzero unit, falling back to seconds when time
        // is 0.
        if (entireLargestUnitShown == -1) {
            largestUnitShown = unitCount - 1;
            while ((largestUnitShown > 0) && (values[largestUnitShown] == 0))
                --largestUnitShown;
        } else {
            largestUnitShown = ensureRange(entireLargestUnitShown, 0, unitCount - 1);
        }

        // Automatic choice skips zero-valued low units but never goes above largestUnitShown.
        if (maxUnits == -1) {
            smallestUnitShown = 0;
            while ((smallestUnitShown < largestUnitShown) && (values[smallestUnitShown] == 0))
                ++smallestUnitShown;
        } else {
            // Shows maxUnits units counting down from the largest, clamped so it never goes below
            // seconds; maxUnits 2 for 90061 keeps only days and hours.
            smallestUnitShown = largestUnitShown - ensureRange(maxUnits - 1, 0, largestUnitShown);
        }

        NSMutableString result = new NSMutableString();

        // With nameLength 3, 90061 prints "1 day 1 hour 1 minute 1 second"; with nameLength 0 the
        // names are empty and ':' separates unpadded values, as in "1:1:1:1".
        for (int i = largestUnitShown; i >= smallestUnitShown; i--) {
            if (i == largestUnitShown) {
                result.appendFormat("%d%s", values[i], unitNames[i][nameLength][values[i] != 1 ? 1 : 0]);
            } else {
                result.appendFormat("%c%d%s", separators[nameLength], values[i], unitNames[i][nameLength][values[i] != 1 ? 1 : 0]);
            }
        }

        return result.toString();
    }

    /**
     * Values above 9999 become thousands with one decimal, so 12345 gives "12.3k" while 9999 stays
     * "9999".
     */
    public static String compactNumber(int number) {
        if (number > 9999) {
            return String.format(Locale.US, "%.1fk", number / 1000.0);
        } else {
            return String.format(Locale.US, "%d", number);
        }
    }

    /**
     * Greedy conversion over descending values that include the subtractive pairs: 1994 takes M,
     * CM, XC and IV, giving "MCMXCIV".
     */
    public static String intToRomanNumeral(int value) {
        int[] units = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] unitStrings = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        NSMutableString result = new NSMutableString();

        // Values outside 1..3999 return an empty string.
        if (!inRange(value, 1, 3999))
            return result.toString();
        for (int i = 0; i < units.length; i++) {
            while (value >= units[i]) {
                result.append(String.format(Locale.US, "%s", unitStrings[i]));
                value -= units[i];
            }
        }

        return result.toString();
    }

    /**
     * Prepended to each flag name to form the NSUserDefaults and key-value store key.
     */
    public static final String oneTimeFlagPrefix = "OneTimeFlag-";

    /**
     * Returns whether the flag was already set in user defaults before this call; when
     * processEvent is true it also marks the flag, so the first processing call returns false and
     * later calls return true. The key-value store is only written, never consulted for the
     * result.
     */
    public static boolean isOneTimeFlagEnabled(String name, boolean processEvent, boolean checkKeyValueStoreAsWell) {
        NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults();
        String key = String.format(Locale.US, "%s%s", oneTimeFlagPrefix, name);
        boolean eventOccurred = userDefaults.boolForKey(key);
        if (processEvent) {
            if (!eventOccurred) {
                userDefaults.setBool(true, key);
                userDefaults.synchronize();
            }
            // The store is written only when its own value for the key is still false.
            if (checkKeyValueStoreAsWell) {
                NSUbiquitousKeyValueStore kvstore = NSUbiquitousKeyValueStore.defaultStore();
                if (!kvstore.boolForKey(key)) {
                    kvstore.setBool(true, key);
                }
            }
        }
        return eventOccurred;
    }

    /**
     * sinv is sized from this value when the class loads, so changing it later leaves the table
     * length and the index arithmetic in sinp and cosp out of step.
     */
    public static int sineTablePrecision = 12000;
    public static float[] sinv = new float[sineTablePrecision];
    /**
     * Must run before sinp or cosp; until then every entry of sinv is 0. Entry i holds the sine of
     * i/12000 of a full turn.
     */
    public static void initSineTable() {
        for (int i = 0; i < sineTablePrecision; i++)
            sinv[i] = M.sinf(Util.M_PI_M_2*i/sineTablePrecision);
    }

    /**
     * Rounds x to the nearest table step, 2π/12000; Java % keeps the sign, so a negative index is
     * wrapped by adding the table size: x = -π/2 gives -3000, which reads sinv[9000].
     */
    public static float sinp(float x) {
        int idx = ((int)M.roundf(x / Util.M_PI_M_2 * sineTablePrecision)) % sineTablePrecision;
        return idx >= 0 ? sinv[idx] : sinv[sineTablePrecision + idx];
    }

    /**
     * Adds M.PI05 to x and then reads the same sine table with the same wrapping as sinp.
     */
    public static float cosp(float x) {
        int idx = ((int)M.roundf((M.PI05 + x) / Util.M_PI_M_2 * sineTablePrecision)) % sineTablePrecision;
        return idx >= 0 ? sinv[idx] : sinv[sineTablePrecision + idx];
    }

    /**
     * Steps cv toward ov by s and stops exactly at ov; it matches approach, with the double
     * overload below doing the same in double precision.
     */
    public static float converge(float cv, float ov, float s) {
        if (cv > ov) {
            return Math.max(cv - s, ov);
        } else
        if (cv < ov) {
            return Math.min(cv + s, ov);
        } else {
            return cv;
        }
    }

    public static double converge(double cv, double ov, double s) {
        if (cv > ov) {
            return Math.max(cv - s, ov);
        } else
        if (cv < ov) {
            return Math.min(cv + s, ov);
        } else {
            return cv;
        }
    }
}
