/*
 * Minimal application object reached through a static instance that is created on first use; it
 * stores a badge number and opens URLs by starting an Android ACTION_VIEW intent from the main
 * activity.
 */
package com.evvitro.games.lib.interop;

import android.content.Intent;
import android.net.Uri;

import com.mitavan.grakk.breckbriekir.MainActivity;
import com.evvitro.games.engine.debug.D;

public class UIApplication {
	private static UIApplication sharedApplication = null;
	public static UIApplication sharedApplication(){
		if(sharedApplication == null)
			sharedApplication = new UIApplication();
		return sharedApplication;
	}
	
	private int applicationIconBadgeNumber;
	
	public void registerUserNotificationSettings(final UIUserNotificationSettings notificationSettings){
	}
	
	public void setApplicationIconBadgeNumber(int applicationIconBadgeNumber){
		this.applicationIconBadgeNumber = applicationIconBadgeNumber;
	}

	public void cancelAllLocalNotifications(){
	}
	
	public void openURL(final NSURL nsurl){
		// Runs on the activity's UI thread, and MainActivity.instance must already be set. An
		// exception from parsing the URL or starting the intent is caught and passed to D.error
		// instead of reaching the caller.
		MainActivity.instance.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {		    	
				try{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nsurl.toString()));
					MainActivity.instance.startActivity(browserIntent);
				}
				catch(Exception e){
					D.error(e);
				}
		    }
		});
	}
}
