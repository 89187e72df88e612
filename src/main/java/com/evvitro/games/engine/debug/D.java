/*
 * Static logging facade over Android Log with the tag "SNT". Text accumulates in buffer and is
 * written when a call passes _p true and forceAppend is off, provided the LOG_ENABLED flag's
 * current value is positive. Flags are per-name stacks kept in flags, pushed and popped to nest
 * on/off states, and Delta reads them too. Before output, lines get the indent and header prefixes
 * and pass through the regex replace rules. The error paths skip the flag and buffer, and fatal
 * also reports to Analytics. Methods return the single instance so calls can chain.
 */
package com.evvitro.games.engine.debug;

import android.util.Log;

import com.evvitro.games.engine.app.Analytics;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.M;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class D
{


    public static final String LOG_ENABLED = "log-enabled";
    public static final String NSDATA_TRACE_ENABLED = "nsdata-enabled";
    public static final String DELTA_ENABLED = "delta-enabled";

    /**
     * Each list is a stack whose element 0 is the current value; a name with no entry reads as
     * off, so logging stays silent until on or reset runs.
     */
    public static Map<String,List<Integer>> flags = new HashMap<String,List<Integer>>();

    public static final Delta delta = new Delta();

    public static boolean forceAppend = false;
    /**
     * Fragments waiting to be written; they are dropped after each flushing call even when
     * LOG_ENABLED is off.
     */
    public static String buffer = "";

    private static final D instance = new D();

    public static List<String> outputs = new ArrayList<String>();
    public static boolean toOutput = false;

    public static ArrayList<String[]> replaceRules = new ArrayList<String[]>();

    private static String indent = "";
    private static int indentLevel = 0;

    private static String logHeader = "";
    private static boolean headerOnce = false;

    public static String appendDelimiter = "";

    public static boolean isFlagOn(final String flag) {
        boolean result = false;
        // A flag is on only when its top value is positive, so a pushed 2 also counts as on.
        if (flags.containsKey(flag)) {
            result = flags.get(flag).get(0) > 0;
        }
        return result;
    }

    public static int getFlag(final String flag) {
        int result = 0;

        if (flags.containsKey(flag)) {
            result = flags.get(flag).get(0);
        }
        return result;
    }

    public static void setFlagOn(final String flag) {
        if (!flags.containsKey(flag)) {
            flags.put(flag, new ArrayList<Integer>());
        }
        // This pushes rather than replaces, unlike setFlagOff, which clears the stack first.
        flags.get(flag).add(0, 1);
    }

    public static void setFlagOff(final String flag) {
        if (!flags.containsKey(flag)) {
            flags.put(flag, new ArrayList<Integer>());
        }
        flags.get(flag).clear();

        flags.get(flag).add(0, 0);
    }

    public static void pushFlagAndOn(final String flag) {
        if (!flags.containsKey(flag)) {
            flags.put(flag, new ArrayList<Integer>());
        }
        flags.get(flag).add(0, 1);
    }

    public static void pushFlagAndOff(final String flag) {
        if (!flags.containsKey(flag)) {
            flags.put(flag, new ArrayList<Integer>());
        }
        flags.get(flag).add(0, 0);
    }

    public static void pushFlag(final String flag, final int value) {
        if (!flags.containsKey(flag)) {
            flags.put(flag, new ArrayList<Integer>());
        }
        flags.get(flag).add(0, value);
    }

    /**
     * E.g. setFlagOff then pushFlagAndOn gives [1, 0]; one pop returns to [0], and further pops
     * leave it.
     */
    public static void popFlag(final String flag) {
        if (flags.containsKey(flag)) {
            // the last remaining state is never popped
            if (flags.get(flag).size() > 1) {
                flags.get(flag).remove(0);
            }
        }
    }



    public static void off() {
        setFlagOff(LOG_ENABLED);
    }

    public static void on() {
        setFlagOn(LOG_ENABLED);
    }

    public static D pushOff() {
        D.pushFlagAndOff(LOG_ENABLED);
        return instance;
    }

    public static D pushOn() {
        D.pushFlagAndOn(LOG_ENABLED);
        return instance;
    }

    public static D popState() {
        D.popFlag(LOG_ENABLED);
        return instance;
    }

    /**
     * Plain forms pass _p true, so each call flushes the buffer together with its text.
     */
    public static void d(String format) {
        d(true, format);
    }

    public static void i(String format) {
        i(true, format);
    }

    public static void e(String format) {
        e(true, format);
    }

    public static void w(String format) {
        w(true, format);
    }

    public static String applyReplaceRules(String s) {
        for (String[] r : replaceRules) {
            // Rules run in insertion order, each on the previous result, and both strings use
            // regex syntax, so special characters in either need escaping.
            s = s.replaceAll(r[0],r[1]);
        }
        return  s;
    }

    public static void addReplaceRule(String s1, String s2) {
        replaceRules.add(new String[]{s1,s2});
    }

    public static void setReplaceRule(String s1, String s2) {
        replaceRules.clear();
        replaceRules.add(new String[]{s1,s2});
    }

    public static void setIndent(int c) {
        // Each level adds three spaces, e.g. level 2 gives a six-space prefix.
        indentLevel = M.MAX(0, c);

        indent = "";
        for (int i= 0; i<indentLevel*3; i++) {
            indent +=" ";
        }
    }

    public static D indentRight() {
        setIndent(indentLevel+1);
        return instance;
    }

    public static D indentLeft() {
        setIndent(indentLevel-1);
        return instance;
    }


    public static D dontForceAppend() {
        forceAppend = false;
        appendDelimiter = "";
        return instance;
    }
    
    public static D e(boolean _o, boolean _p) {
        return e(_o, _p, "");
    }

    public static D h(String header) {
        return h(header, true);
    }

    public static D h(String header, boolean once) {
        // The header is written after the indent; when once is true it is dropped after the next
        // flushed line.
        logHeader = header+": ";
        headerOnce = once;
        return instance;
    }

    public static D h() {
        //reset
        headerOnce = false;
        logHeader = "";
        return instance;
    }

    /**
     * Delegates to h(String), so a formatted header is always cleared after one line.
     */
    public static D h(String format, Object... args ) {
        return h(String.format(Locale.US, format, args));
    }

    public static D d(boolean _p, String format) {
        // The delimiter is prepended to every fragment, including the first. E.g. forceAppend(",
        // "), d("a"), d("b"), dontForceAppend(), d("c") buffers ", a" then ", a, b"; the delimiter
        // is then reset to empty, and ", a, bc" is logged.
        buffer += appendDelimiter + format;
        // With _p false, or while forceAppend is on, the text only accumulates.
        if (_p && !forceAppend) {
            if (isFlagOn(LOG_ENABLED)) {
                Log.d("SNT", applyReplaceRules(indent+ logHeader + buffer));
            }
            // Cleared even when output is disabled, so buffered fragments never carry over into a
            // later enabled line.
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }

    public static D i(boolean _p, String format) {
        buffer += appendDelimiter + format;
        if (_p && !forceAppend) {
            if (isFlagOn(LOG_ENABLED)) {
                Log.i("SNT", applyReplaceRules(indent+ logHeader + buffer));
            }
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }
    
    public static D e(boolean _p, String format) {
        buffer += appendDelimiter +format;
        if (_p && !forceAppend) {
            if (isFlagOn(LOG_ENABLED)) {
                Log.e("SNT", applyReplaceRules(indent+ logHeader + buffer));
            }
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }

    public static D error(String s) {
        // Goes straight to Log.e, ignoring LOG_ENABLED, buffer, indent and header; only the
        // replace rules apply.
        Log.e("SNT", applyReplaceRules(s));
        return instance;
    }

    public static D w(boolean _p, String format) {
        buffer += appendDelimiter +format;
        if (_p && !forceAppend) {
            if (isFlagOn(LOG_ENABLED)) {
                Log.w("SNT", applyReplaceRules(indent+ logHeader + buffer));
            }
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }

    public static D e(boolean _o, boolean _p, String format) {
        // When _o is false, nothing is buffered either.
        if (_o) {
            e(_p, format);
        }
        return instance;
    }

    public static D ef(String flag, boolean _p) {
        return e(isFlagOn(flag), _p, "");
    }

    public static D ef(String flag, boolean _p, String format) {
        return e(isFlagOn(flag), _p, format);
    }
    
    /**
     * The flag gates the call the same way _o does, e.g. ef(D.NSDATA_TRACE_ENABLED, true, ...)
     * logs only while that flag's top value is positive.
     */
    public static D ef(String flag, boolean _p, String format, Object... args) {
        return e(isFlagOn(flag), _p, format, args);
    }

    public static D d(String format, Object... args ) {
        d(true, String.format(Locale.US, format, args));
        return instance;
    }

    public static D i(String format, Object... args ) {
        i(true, String.format(Locale.US, format, args));
        return instance;
    }

    public static D w(String format, Object... args ) {
        w(true, String.format(Locale.US, format, args));
        return instance;
    }

    public static D e(String format, Object... args ) {
        e(true, String.format(Locale.US, format, args));
        return instance;
    }

    public static D error(String format, Object... args ) {
        error(String.format(Locale.US, format, args));
        return instance;
    }

    public static D d(boolean _p, String format, Object... args) {
        d(_p, String.format(Locale.US, format, args));
        return instance;
    }

    public static D i(boolean _p, String format, Object... args) {
        i(_p, String.format(Locale.US, format, args));
        return instance;
    }

    public static D w(boolean _p, String format, Object... args) {
        w(_p, String.format(Locale.US, format, args));
        return instance;
    }

    public static D e(boolean _p, String format, Object... args) {
        e(_p, String.format(Locale.US, format, args));
        return instance;
    }

    public static D e(boolean _o, boolean _p, String format, Object... args) {
        if (_o) {
            e(_p, String.format(Locale.US, format, args));
        }
        return instance;
    }

    /**
     * Joins the message and the stack frames into one string and sends it through error, so it is
     * logged regardless of LOG_ENABLED.
     */
    public static D e(Exception ex) {
        String errorMessage = "Unexpected Exception........................................\n";
        errorMessage += ex.getMessage() + "\n";
        for (StackTraceElement ste : ex.getStackTrace()) {
            errorMessage += ste.toString() + "\n";
        }
        error(errorMessage);
        return instance;
    }

    public static D error(Exception ex) {
        return e(ex);
    }

    public static D fatal(Exception ex) {
        // A null exception is neither reported nor logged; otherwise it is both.
        if (ex!=null) {
            Analytics.sendException(ex.getMessage(), ex.getStackTrace());
        }
        return ex != null ? e(ex) : instance;
    }

    /**
     * Reports to Analytics only; nothing is written to the log.
     */
    public static D fatal(String s) {
        if (s!=null) {
            Analytics.sendException(s);
        }
        return instance;
    }

    public static D fatal(Exception ex, String s) {
        if (ex!=null) {
            // The extra text is joined to the exception message with "##" before reporting.
            Analytics.sendException(ex.getMessage()+ "##" + s, ex.getStackTrace());
        }
        return ex != null ? e(ex) : instance;
    }

    /**
     * Unlike e(Exception), this goes through e(String), so it respects LOG_ENABLED and any pending
     * buffer.
     */
    public static D e(StackTraceElement[] stackTrace) {
        String errorMessage = "";
        for (StackTraceElement ste : stackTrace) {
            errorMessage += ste.toString() + "\n";
        }
        e(errorMessage);
        return instance;
    }



    /**
     * Keeps the current appendDelimiter; text buffers until dontForceAppend and a later flushing
     * call.
     */
    public static void forceAppend() {
        forceAppend = true;

    }

    public static void forceAppend(String delim) {
        appendDelimiter = delim;
        forceAppend = true;
    }


    /**
     * Turning logging on pushes a 1 onto the LOG_ENABLED stack; indent and header are left as they
     * are.
     */
    public static void reset() {
        on();
        clearReplaceRules();
        dontForceAppend();
    }

    public static void clearReplaceRules() {
        replaceRules.clear();
    }

    public static D resetIndent() {
        setIndent(0);
        return instance;
    }


    /**
     * Shows the message and stack frames through STMainActivity.showSimpleDialog rather than the
     * log.
     */
    public static void display(Exception ex) {
        String errorMessage = ex.getMessage() + "\n";
        for (StackTraceElement ste : ex.getStackTrace()) {
            errorMessage += ste.toString() + "\n";
        }
        STMainActivity.showSimpleDialog(errorMessage);
    }
}
