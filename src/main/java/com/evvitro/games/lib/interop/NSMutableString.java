/*
 * Adds Objective-C style helpers to the libGDX StringBuilder: clearing and refilling from a
 * string, and printf-style appending.
 */
package com.evvitro.games.lib.interop;

import java.util.Locale;

public class NSMutableString extends com.badlogic.gdx.utils.StringBuilder {

    public NSMutableString initWithString(String str) {
        setLength(0);
        append(str);
        return this;
    }

    public NSMutableString() {
        super();
    }
    public NSMutableString(String str) {
        super(str);
    }

    /**
     * Formats with Locale.US, so decimals use a dot: format "%.2f" with 1.5 appends "1.50".
     */
    public void appendFormat(String format, Object... args) {
        super.append(String.format(Locale.US, format, args));
    }
}
