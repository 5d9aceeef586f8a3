/*
 * Wraps one BackupManager made from the context; each dataChanged call asks Android's backup
 * service to schedule a backup, and isAvailable always reports true.
 */
package app;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells Android's backup service that the data changed.
 */
public class BackupService {
	private final BackupManager manager;

	private BackupService(Context context) {
		manager = new BackupManager(context);
	}

	public static boolean isAvailable() {
		return true;
	}

	public static BackupService create(Context context) {
		return new BackupService(context);
	}

	public void dataChanged() {
		manager.dataChanged();
	}
}
