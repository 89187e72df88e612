/*
 * Callback type that the reporting methods in this package call with an error, or null, once a
 * report is done.
 */
package com.evvitro.games.lib.gchandler;

import com.evvitro.games.lib.interop.NSError;

public abstract class ErrorHandler {
    public abstract void handle(NSError error);
}
