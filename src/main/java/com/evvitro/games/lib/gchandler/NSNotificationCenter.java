/*
 * Declares a class with no fields or methods.
 */
package com.evvitro.games.lib.gchandler;

public class NSNotificationCenter {
}
