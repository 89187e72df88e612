/*
 * A mutable 2D float point whose arithmetic changes it in place and returns this for chaining,
 * with copying variants that leave the receiver untouched. It also offers pooled and
 * caller-supplied copies and reads or writes x then y to binary data.
 */
package com.evvitro.games.lib.util;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class FloatPoint {

    /**
     * Incremented by every constructor; the copy constructor counts once, through the two-argument
     * one.
     */
    public static long count = 0;
    /**
     * Scratch buffer owned by this point; asArray refills and returns it, so an array a caller
     * keeps changes on the next call.
     */
    float[] val = new float[2];

    public FloatPoint(float x, float y) {
        count++;
        this.x = x;
        this.y = y;
    }

    public FloatPoint(FloatPoint p) {
        this(p.x, p.y);
    }

    public FloatPoint() {
        count++;
    }

    public float[] asArray() {
        val[0] = x;
        val[1] = y;
        return val;
    }

    public FloatPoint set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public FloatPoint set(FloatPoint fp) {
        this.x = fp.x;
        this.y = fp.y;
        return this;
    }

    public FloatPoint set(Vector2 v) {
        this.x = v.x;
        this.y = v.y;
        return this;
    }

    public FloatPoint copy() {
        return new FloatPoint(x, y);
    }

    /**
     * Writes into the caller's dst and returns it, creating no new point.
     */
    public FloatPoint cpy(FloatPoint dst) {
        return dst.set(x, y);
    }

    /**
     * Delegates to P.FP.next with x and y instead of calling a constructor here.
     */
    public FloatPoint cpyPool() {
        return P.FP.next(x, y);
    }

    /**
     * Reads x then y, the same order saveToData writes them, between D trace calls that bracket
     * the two reads.
     */
    public static FloatPoint fromData(NSData data, IntRef index) {
        D.ef(D.NSDATA_TRACE_ENABLED, false, " <FP> ");
        D.forceAppend(",");
        FloatPoint fp = new FloatPoint(data.getFloat(index), data.getFloat(index));
        D.dontForceAppend();
        D.ef(D.NSDATA_TRACE_ENABLED, true);
        return fp;
    }

    public void saveToData(NSMutableData data) {
        D.ef(D.NSDATA_TRACE_ENABLED, false, " <FP> ");
        D.forceAppend(",");
        data.appendFloat(x);
        data.appendFloat(y);
        D.dontForceAppend();
        D.ef(D.NSDATA_TRACE_ENABLED, true);
    }
    public float x;
    public float y;

    public FloatPoint add(FloatPoint p) {
        x += p.x;
        y += p.y;
        return this;
    }

    public FloatPoint sub(FloatPoint p) {
        x -= p.x;
        y -= p.y;
        return this;
    }

    /**
     * Component-wise product, not a dot product: (2, 3) times (4, 5) gives (8, 15).
     */
    public FloatPoint mul(FloatPoint p) {
        x *= p.x;
        y *= p.y;
        return this;
    }

    public FloatPoint scl(float s) {
        x *= s;
        y *= s;
        return this;
    }

    /**
     * The scalar overloads apply the given x and y per component, mirroring the FloatPoint
     * overloads above.
     */
    public FloatPoint add(float x, float y) {
        this.x += x;
        this.y += y;
        return this;
    }

    public FloatPoint sub(float x, float y) {
        this.x -= x;
        this.y -= y;
        return this;
    }

    public FloatPoint mul(float x, float y) {
        this.x *= x;
        this.y *= y;
        return this;
    }

    /**
     * Copies first, so the receiver is unchanged: (1, 2).addNew((3, 4)) returns a new (4, 6) and
     * leaves (1, 2) as it was.
     */
    public FloatPoint addNew(FloatPoint p) {
        return new FloatPoint(this).add(p);
    }

    public FloatPoint subNew(FloatPoint p) {
        return new FloatPoint(this).sub(p);
    }

    public FloatPoint mulNew(FloatPoint p) {
        return new FloatPoint(this).mul(p);
    }

    public FloatPoint addNew(float x, float y) {
        return new FloatPoint(this).add(x, y);
    }

    public FloatPoint subNew(float x, float y) {
        return new FloatPoint(this).sub(x, y);
    }

    public FloatPoint mulNew(float x, float y) {
        return new FloatPoint(this).mul(x, y);
    }

    public FloatPoint sclNew(float s) {
        return new FloatPoint(this).scl(s);
    }

    @Override
    public String toString() {
        return "FP:" + x + "," + y;
    }
}
