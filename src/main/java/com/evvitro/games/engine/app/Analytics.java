/*
 * Reports analytics events, exceptions and timings by posting each call to the UI thread of
 * MainActivity.instance, which must be set before any method here runs. Every method returns at
 * once. The posted Runnable later forwards the arguments to sendTrackerEvent or
 * sendTrackerException, and any exception it throws is caught and passed to D.error so it does not
 * reach the UI thread loop.
 */
package com.evvitro.games.engine.app;

import com.mitavan.grakk.breckbriekir.MainActivity;
import com.evvitro.games.engine.debug.D;

public class Analytics {
    public static void sendEvent(final String category, final String event) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerEvent(category, event);
                } catch (Exception ex) {
                    D.error(ex);
                }
            }
        });
    }

    public static void sendException(final Exception e) {
        // A null exception is dropped before anything is posted, because the Runnable would
        // otherwise call getMessage on it.
        if (e == null) return;
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerException(e.getMessage(), e.getStackTrace());
                } catch (Exception ex) {
                    D.error(ex);
                }
            }
        });
    }

    public static void sendException(final String error, final StackTraceElement[] stack) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerException(error, stack);
                } catch (Exception ex) {
                    D.error(ex);
                }
            }
        });
    }

    /**
     * Sends only the message, with no stack trace.
     */
    public static void sendException(final String errorMessage) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerException(errorMessage);
                } catch (Exception ex) {
                    D.error(ex);
                }
            }
        });
    }

    /**
     * Timings go through the three-argument sendTrackerEvent overload, with millis as its third
     * argument.
     */
    public static void sendTiming(final String category, final String variable, final long millis) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.instance.sendTrackerEvent(category, variable, millis);
                } catch (Exception ex) {
                    D.error(ex);
                }
            }
        });
    }
}
