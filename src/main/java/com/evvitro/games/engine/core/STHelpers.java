/*
 * Declares an empty class with no fields or methods.
 */
package com.evvitro.games.engine.core;

public class STHelpers {

}
