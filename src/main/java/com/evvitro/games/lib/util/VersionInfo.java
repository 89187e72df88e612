/*
 * Represents one history entry: a version string, the time the entry was created and a dictionary
 * of extra values. It also provides byte serialization and a numeric comparison of dotted version
 * strings. saveToData and initFromData must keep the same field order: version, installTime, then
 * the dictionary, whose entries are written and read back as strings.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;

import java.util.Arrays;

public class VersionInfo {
	
	public String version;
	public double installTime;
	public NSMutableDictionary customValues;
	
	public void saveToData(final NSMutableData data) {
		data.appendString(version);
		data.appendBytes(installTime);
		
		customValues.saveToData(data, new ExtendedRunnable<Object>() {
			@Override
			public void callback(Object object) {
				data.appendString(object);
			}
		});
	}
	
	public F.NSComparisonResult compareWithVersion (String aVersion)
	{
		// Splits on literal dots and compares the parts as integers from left to right, counting a
		// missing part as 0. So 1.2 equals 1.2.0 and 1.10 is above 1.9. A non-numeric part makes
		// Integer.parseInt throw NumberFormatException.
		NSArray<String> ownVersions = new NSArray<String>(Arrays.asList((version.split("\\."))));
		NSArray<String> aVersions = new NSArray<String>(Arrays.asList((aVersion.split("\\."))));
		for (int i=0; i<ownVersions.size() || i<aVersions.size(); i++)
		{
			int val1 = i<ownVersions.size()? Integer.parseInt(ownVersions.get(i)) : 0;
			int val2 = i<aVersions.size()? Integer.parseInt(aVersions.get(i)) : 0;			
			if (val1<val2) return F.NSComparisonResult.NSOrderedAscending;
			if (val1>val2) return F.NSComparisonResult.NSOrderedDescending;
		}
		return F.NSComparisonResult.NSOrderedSame;
	}	
	
	public Object initFromData(final NSData data, IntRef index) {
		version = data.getStringAtIndex(index); 
		installTime = data.getDouble(index);
		customValues = new NSMutableDictionary<String, String>(data, index, new ExtendedRunnable<String>() {
				@Override
				public String callback(IntRef index2) {
					return data.getStringAtIndex(index2);
			}
		});
		
		return this;
	}
	
	public VersionInfo initCurrentVersion() {
		version = (String)NSBundle.mainBundle().infoDictionary.objectForKey("CFBundleShortVersionString");
		// The entry is stamped with the current value of NSDate.timeIntervalSinceReferenceDate and
		// starts with an empty custom dictionary.
		installTime = NSDate.timeIntervalSinceReferenceDate();
		customValues = new NSMutableDictionary<String, Object>();
		return this;
	}
	
	public VersionInfo initVersion(String aVersion) {
		version = aVersion;
		installTime = NSDate.timeIntervalSinceReferenceDate();
		customValues = new NSMutableDictionary<String, Object>();
		return this;
	}

    
}
