/*
 * Accumulates nanosecond timings per key in insertion-ordered maps, collecting only while both
 * LOG_ENABLED and DELTA_ENABLED are on. A key is timed by start and stop, optionally with pause
 * and resume between them. checkpoint splits a started key into numbered sub-intervals stored as
 * key#0, key#1 and so on. reportAll prints the results through D.e.
 */
package com.evvitro.games.engine.debug;

import android.os.SystemClock;

import com.evvitro.games.engine.core.M;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Delta {

    public enum DeltaReporMode {
        drmFull,
        drmNameWithData,
        drmNamesOnly,
        drmDataOnly
    }

    /**
     * Each array holds [0] total ns, [1] last timestamp, [2] last checkpoint number (-1 after
     * start), [3] count, [4] and [5] each interval folded through M.MIN and M.MAX with [4]
     * starting at Long.MAX_VALUE, and [6] time banked by pause.
     */
    public LinkedHashMap<String, long[]> deltas = new LinkedHashMap<String, long[]>();
    /**
     * Tags are set when an entry is created and printed after the key; "#HIDDEN#" keeps the entry
     * out of reports.
     */
    public LinkedHashMap<String, String> tags = new LinkedHashMap<String, String>();
    /**
     * Set only by start(key); stop(), clear() and report() with no key act on it.
     */
    public String lastDelta = "";

    public Delta pushOff() {
        D.pushFlagAndOff(D.DELTA_ENABLED);
        return this;
    }

    public Delta pushOn() {
        D.pushFlagAndOn(D.DELTA_ENABLED);
        return this;
    }

    public Delta popTrace() {
        D.popFlag(D.DELTA_ENABLED);
        return this;
    }

    public Delta off() {
        D.setFlagOff(D.DELTA_ENABLED);
        return this;
    }

    public Delta on() {
        D.setFlagOn(D.DELTA_ENABLED);
        return this;
    }

    public Delta start(String key) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            lastDelta = key;
            if (!deltas.containsKey(key)) {
                long[] v = new long[7];
                deltas.put(key, v);
                tags.put(key, "");

                v[2] = -1;
                v[1] = SystemClock.elapsedRealtimeNanos();
                v[4] = Long.MAX_VALUE;
            } else {
                long[] v = deltas.get(key);
                v[1] = SystemClock.elapsedRealtimeNanos();
                // Restarting resets the checkpoint counter, so the next checkpoint is key#0 again
                // and repeated runs accumulate into the same entries.
                v[2] = -1;
            }
        }

        return this;
    }

    public Delta start(String key, String tag) {
        // Delegates to checkpoint, so it records a checkpoint under an already started key and
        // does nothing for an unknown one.
        return checkpoint(key, tag);
    }

    public Delta stop() {
        return stop(lastDelta);
    }


    public Delta stop(String key) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            long time = SystemClock.elapsedRealtimeNanos();
            if (deltas.containsKey(key)) {
                long[] v = deltas.get(key);
                // v[6] holds time measured before a pause, e.g. start at 0, pause at 10, resume at
                // 25 and stop at 30 give d = 5 + 10 = 15, leaving out the paused 15 ns.
                long d = time - v[1] + v[6];
                v[0] += d;
                v[1] = time;
                v[3] += 1;

                v[4] = M.MIN(v[4], d);
                v[5] = M.MAX(v[5], d);
                v[6] = 0;
            }
        }
        return this;
    }

    public Delta pause(String key) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            long time = SystemClock.elapsedRealtimeNanos();
            // The key must already be started; an unknown key leaves v null and the next line
            // throws NullPointerException.
            long[] v = deltas.get(key);
            long d = time - v[1];
            v[6] += d;
        }
        return this;
    }

    public Delta resume(String key) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            long[] v = deltas.get(key);
            long time = SystemClock.elapsedRealtimeNanos();
            v[1]=time;
        }
        return this;
    }

    public Delta checkpoint(String key) {
        return checkpoint(key, "#HIDDEN#");
    }

    public Delta checkpoint(String key, String tag) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            long time = SystemClock.elapsedRealtimeNanos();
            if (deltas.containsKey(key)) {
                long[] v;
                long[] pv;
                long cp = ++deltas.get(key)[2];
                String cpKey = key + "#" + cp;

                if (cp > 0) {
                    // Each interval runs from the previous checkpoint, or from the parent's start
                    // for the first, e.g. start at 0 then checkpoints at 4 and 9 record 4 ns under
                    // key#0 and 5 ns under key#1.
                    String prevCPKey = key + "#" + (cp - 1);
                    pv = deltas.get(prevCPKey);
                } else {
                    pv = deltas.get(key);
                }

                if (deltas.containsKey(cpKey)) {
                    v = deltas.get(cpKey);
                } else {
                    v = new long[7];
                    v[4] = Long.MAX_VALUE;
                    deltas.put(cpKey, v);
                    // The tag is stored only when the entry is first created, so later tags for
                    // the same checkpoint are ignored.
                    tags.put(cpKey, tag);
                }
                long d = time - pv[1];
                v[0] += d;
                v[1] = time;
                v[3] += 1;

                v[4] = M.MIN(v[4], d);
                v[5] = M.MAX(v[5], d);
            }
        }
        return this;

    }

    public Delta reportReset(float iterations) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            reportAll(iterations);
            deltas.clear();
        }
        return this;
    }

    public Delta clearAll() {
        deltas.clear();
        return this;
    }

    public Delta clear() {
        return clear(lastDelta);
    }

    public Delta clear(String key) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            List<String> kr = new ArrayList<>();
            for (String k : deltas.keySet()) {
                if (k.equals(key) || k.startsWith(key + "#")) {
                    kr.add(k);
                }
            }

            for (String k : kr) {
                deltas.remove(k);
            }
        }
        return this;
    }

    public Delta report() {
        return report(lastDelta);
    }

    public Delta reportAll() {
        reportAll(1.0f);
        return this;
    }

    public Delta report(String k) {
        reportAll(1.0f, k, DeltaReporMode.drmFull);
        return this;
    }

    public Delta reportAll(float iterations) {
        return reportAll(iterations, null, DeltaReporMode.drmFull);
    }

    public Delta reportAll(float iterations, DeltaReporMode drm) {
        return reportAll(iterations, null, drm);
    }

    public Delta report(float iterations, String[] keys, DeltaReporMode drm) {
        for (String k : keys) {
            reportAll(iterations, k, drm);
        }
        return this;
    }

    public Delta reportAll(float iterations, String k, DeltaReporMode drm) {
        if (D.isFlagOn(D.LOG_ENABLED) && D.isFlagOn(D.DELTA_ENABLED)) {
            for (String key : deltas.keySet()) {
                // A null k matches every key; otherwise the key and its checkpoint entries are
                // printed.
                if (key.equals(k) || key.startsWith(k + "#") || k==null) {
                    if (!tags.get(key).equals("#HIDDEN#")) {
                        switch (drm) {
                            case drmFull:
                                // Columns are average ms per iteration, [4] and [5] in ms, [3] per
                                // iteration via M.roundf, and raw [3]; e.g. 30,000,000 ns over 10
                                // iterations prints 3.00.
                                D.e("%s%s:\t%.2f\t%.2f\t%.2f\t|\t%.2f\t%d", key, "#"+tags.get(key), deltas.get(key)[0] / iterations / 1000000.0, deltas.get(key)[4] / 1000000.0, deltas.get(key)[5] / 1000000.0, M.roundf(deltas.get(key)[3] / iterations), deltas.get(key)[3]);
                                break;
                            case drmNameWithData:
                                D.e("%s%s:\t%.2f\t", key, "#"+tags.get(key), deltas.get(key)[0] / iterations / 1000000.0);
                                break;
                            // drmNamesOnly has no case, so it prints nothing.
                            case drmDataOnly:
                            D.e("%.2f", deltas.get(key)[0] / iterations / 1000000.0);
                                break;
                        }
                    }
                }
            }
        }
        return this;
    }

    public Delta run(String key, Runnable r) {
        start(key);
        // If r throws, stop is skipped and the exception propagates.
        r.run();
        stop(key);
        return this;
    }
}
