/*
 * Holds notification type bit flags (badge, alert, sound); settingsForTypes returns a new instance
 * whose types stays 0, and neither argument is stored.
 */
package com.evvitro.games.lib.interop;

public class UIUserNotificationSettings {
	public final int UIUserNotificationTypeBadge = 0x1;
	public final int UIUserNotificationTypeAlert = 0x2;
	public final int UIUserNotificationTypeSound = 0x4;
	
	public int types;
	
	public static UIUserNotificationSettings settingsForTypes(int types, Object categories) {
		return new UIUserNotificationSettings();
	}
}
