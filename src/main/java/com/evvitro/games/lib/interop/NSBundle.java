package com.evvitro.games.lib.interop;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.debug.D;

/**
 * The application's bundle: resources are the APK assets, and the info dictionary is read from
 * the installed package.
 */
public class NSBundle {
	private static NSBundle mainBundle;

	public NSDictionary<String, Object> infoDictionary = new NSDictionary<String, Object>();

	/**
	 * The info dictionary is filled on the first call made once a context exists.
	 */
	public static synchronized NSBundle mainBundle() {
		if (mainBundle == null) {
			mainBundle = new NSBundle();
		}
		if (!mainBundle.infoDictionary.containsKey("CFBundleShortVersionString")) {
			mainBundle.readInfo(STApplication.context != null ? STApplication.context : STMainActivity.instance);
		}
		return mainBundle;
	}

	private void readInfo(Context context) {
		if (context == null) return;
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			infoDictionary.setObject(versionName, "CFBundleShortVersionString");
		} catch (PackageManager.NameNotFoundException e) {
			D.error(e);
		}
	}

	/**
	 * Asset paths are relative to the APK's assets folder, so the name is returned as it is, with
	 * ".type" added when a type is given.
	 */
	public String pathForResource(String name, String type) {
		return (type == null || type.length() == 0) ? name : name + "." + type;
	}
}
