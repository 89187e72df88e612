/*
 * Carries no data; loading achievements passes an empty array of it.
 */
package com.evvitro.games.lib.interop;

public class GKAchievementDescription {
}
