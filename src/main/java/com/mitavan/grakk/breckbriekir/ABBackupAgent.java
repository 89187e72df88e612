/*
 * Registers two backup helpers with the Android backup framework: one for the shared preferences
 * file named by STUserDataManager.StandardUserDefaults and one for a single key-value store file.
 * Both backup and restore run inside the shared sDataLock monitor, so neither overlaps code that
 * holds the same lock.
 */
package com.mitavan.grakk.breckbriekir;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.evvitro.games.engine.user.STUserDataManager;

import java.io.IOException;

/**
 * Backs up the user defaults and the key-value store file. The file is written under sDataLock
 * (NSUbiquitousKeyValueStore.synchronize), so backup and restore hold it too.
 */
public class ABBackupAgent extends BackupAgentHelper {
	public static final Object sDataLock = new Object();

	@Override
	public void onCreate() {
		addHelper("prefs", new SharedPreferencesBackupHelper(this, STUserDataManager.StandardUserDefaults));
		// FileBackupHelper takes file names relative to the app's files directory; "kvstore" is
		// the key its data is saved and restored under.
		addHelper("kvstore", new FileBackupHelper(this, "Backup-NSUbiquitousKeyValueStore"));
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		synchronized (sDataLock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		synchronized (sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}
}
