/*
 * Declares an empty class with no fields or methods.
 */
package com.mitavan.grakk.breckbriekir.game.game;

public class GKGameCenterViewController
{
}
