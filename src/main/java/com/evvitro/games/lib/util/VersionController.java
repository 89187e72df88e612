/*
 * Maintains an ordered history of app versions, earliest first, stored as one data blob under the
 * user-defaults key VersionHistory. Building the shared instance loads that blob and compares its
 * newest entry with the bundle's CFBundleShortVersionString. When the two differ, or the history
 * is empty, it appends a VersionInfo for the running version and saves at once. Every static
 * helper goes through sharedVersionController, so the first call to any of them triggers this load
 * and check. The instance methods that change versions rewrite the whole blob.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.NSUserDefaults;
import com.evvitro.games.lib.interop.dispatch_once_t;

public class VersionController {
	
	public NSArray<VersionInfo> versions;
	/**
	 * True when this run appended a new entry, because the stored history was empty or ended with
	 * a different version.
	 */
	public boolean isVersionChanged;
	
	static dispatch_once_t onceToken = new dispatch_once_t();
	static VersionController versionController = null;

	
	public static VersionController sharedVersionController() {
		// The instance is built inside the callback passed to F.dispatch_once with the static
		// onceToken, and the static field is returned afterwards.
		F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
			@Override
			public void callback() {
				versionController = new VersionController();
			}
		});
		return versionController;
	}
	
	public static VersionInfo firstVersion() {
		return sharedVersionController().versions.get(0);
	}

	public static VersionInfo currentVersion() {
		return sharedVersionController().versions.lastObject();
	}

	public static boolean containsVersion(String version) {
		for (VersionInfo versInfo: sharedVersionController().versions) {
			if (versInfo.version.contentEquals(version)) return true;
		}
		return false;
	}
	
	public static boolean containsVersionWithCustomKey(Object key) {
		for (VersionInfo versInfo: sharedVersionController().versions) {
			if (versInfo.customValues.get(key)!=null) return true;
		}
		return false;
	}
	
	public static boolean hasVersionChangedToOrOverVersion(String version) {
		VersionController controller = sharedVersionController();
		// True only on a run that appended a version and has at least two entries, where the
		// previous entry compares below version and the newest does not. For example, a history of
		// 1.2 then 1.5 with version 1.4 gives true.
		return controller.isVersionChanged && controller.versions.count()>=2 && new NSString(controller.versions.get(controller.versions.count()-2).version).compare(version, NSString.NSStringCompareOption.NSNumericSearch)==F.NSComparisonResult.NSOrderedAscending && new NSString(controller.versions.get(controller.versions.count()-1).version).compare(version, NSString.NSStringCompareOption.NSNumericSearch)!=F.NSComparisonResult.NSOrderedAscending;
	}
	
	public static boolean containsVersionWithCustomKey(Object key, Object value) {
		for (VersionInfo versInfo: sharedVersionController().versions) {
			// value must not be null, because toString is called on it. Stored values are matched
			// by their string form.
			if (versInfo.customValues.get(key)!=null && versInfo.customValues.get(key).toString().contentEquals(value.toString())) return true; 
		}
		return false;	
	}

	public static void _addFirstVersion(String version) {
		// A version already anywhere in the history is not added again.
		if (!VersionController.containsVersion(version))
			VersionController.sharedVersionController().addFirstVersion(version);
	}
	
	public static void _saveToDefaults() {
		VersionController.sharedVersionController().saveToDefaults();
	}	

	public VersionController() {
		//load stored version history, if any
		NSData versionData = NSUserDefaults.standardUserDefaults().dataForKey("VersionHistory");
		final IntRef index = new IntRef();
		if (versionData!=null) {
			final NSData versionData_final = versionData;
			versions = new NSMutableArray<VersionInfo>().initFromData(versionData_final, index, new ExtendedRunnable() {
				@Override
				public Object callback(IntRef index2) {
	        		return new VersionInfo().initFromData(versionData_final, index2);
				}
			});
		} else {
			versions = new NSArray<VersionInfo>().init();			
		}
		
		//check if version has been changed
		String currentVersion = (String)NSBundle.mainBundle().infoDictionary.objectForKey("CFBundleShortVersionString");
		// An empty history counts as a change, so the first launch records the running version as
		// well.
		isVersionChanged = versions.count()==0 || !currentVersion.equals(versions.lastObject().version);
		if (isVersionChanged) {
			versions = versions.arrayByAddingObject(new VersionInfo().initCurrentVersion());
			saveToDefaults();
		}
	}
	
	public void addFirstVersion(String version) {
		// Prepends, so that get(0) stays the earliest version and lastObject stays the running
		// one, then rewrites the stored history.
		versions = new NSArray<VersionInfo>(new VersionInfo().initVersion(version)).arrayByAddingObjectsFromArray(versions);
		saveToDefaults();
	}
	
	public void saveToDefaults() {
		final NSMutableData data = new NSMutableData();
		// Each VersionInfo writes itself into the shared buffer in list order, and the
		// constructor's per-element callback reads them back in that same order.
		versions.saveToData(data, new ExtendedRunnable<VersionInfo>() {
			@Override
			public void callback(VersionInfo object) {
				object.saveToData(data);
			}
		});

		NSUserDefaults userDefaults = NSUserDefaults.standardUserDefaults();
		userDefaults.setObject(data, "VersionHistory");
		userDefaults.synchronize();
	}
}
