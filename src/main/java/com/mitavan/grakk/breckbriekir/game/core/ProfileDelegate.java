/*
 * Receives achievement progress as an identifier plus a percentage.
 */
package com.mitavan.grakk.breckbriekir.game.core;

public interface ProfileDelegate
{
    public void reportAchievement(String identifier,float percent);
}
