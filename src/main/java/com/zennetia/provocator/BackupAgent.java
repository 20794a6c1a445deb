/*
 * Copies the paid.xml preference data through the platform backup framework, and holds
 * App.DATA_LOCK around every backup and restore pass so the two never overlap.
 */
package com.zennetia.provocator;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class BackupAgent extends BackupAgentHelper
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		// The first argument is the key for this helper's data in the backup set; the second names
		// the preference data it copies.
		addHelper("paid.xml", new SharedPreferencesBackupHelper(this, "paid.xml"));
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException
	{
		synchronized (App.DATA_LOCK)
		{
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
	{
		synchronized (App.DATA_LOCK)
		{
			super.onRestore(data, appVersionCode, newState);
		}
	}
}
