/*
 * Writes the database into the backup folder under the database's own file name, and lists backups
 * for restoring. show() needs the Activity constructor, because both of its dialogs cast context
 * to Activity when an entry is chosen and hand the callback to the restore.
 */
package backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import app.database.DatabaseHelper;

import com.service.common.preferences.LocalBDPreference;

import java.io.File;
import java.util.Arrays;

/**
 * Database backups in the app's own backup folder (or the picked one): written after changes, listed and restored.
 */
public class LocalBackupStore {
	private final Context context;
	private DatabaseHelper.BackupCallback callback;

	public LocalBackupStore(Context context) {
		this.context = context;
	}

	public LocalBackupStore(Activity activity, DatabaseHelper.BackupCallback callback) {
		this(activity);
		this.callback = callback;
	}

	// Copies the database into the backup folder; an automatic backup shows no message.
	public boolean startBackup(boolean auto) {
		// The target path is the same on every call: the backup folder plus the database file
		// name.
		File file = new File(LocalBDPreference.GetBackupFolder(context), DatabaseHelper.getDatabaseFile(context).getName());
		return DatabaseHelper.writeBackupToFile(context, auto, !auto, file);
	}

	// Lists the backups, newest first; the chosen one replaces the database. With a picked folder,
	// its backup document is offered instead, when the folder holds one.
	public void show() {
		LocalBDPreference.BackupResult backup = LocalBDPreference.GetBackupUri(context, false);
		final Uri picked = backup.backupUri;
		if (picked != null) {
			new AlertDialog.Builder(context).setItems(new String[]{DatabaseHelper.getDatabaseFile(context).getName()}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DatabaseHelper.restoreFromUri((Activity) context, callback, picked);
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
			return;
		}
		// Without a backup file from GetBackupUri the folder is not listed at all, and the
		// not-found message is shown.
		final File[] files = backup.backupFile == null ? null : LocalBDPreference.GetBackupFolder(context).listFiles(File::isFile);
		if (files == null || files.length == 0) {
			new AlertDialog.Builder(context).setMessage(res.StringIds.fileNotFound).setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		// Newest first, because b is compared before a; the click listener captures this sorted
		// array, so which indexes it in the same order as names.
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Each label is the file name, two spaces, then the date and the time in the device's
			// short formats.
			names[i] = files[i].getName() + "  " + android.text.format.DateFormat.getDateFormat(context).format(files[i].lastModified())
					+ " " + android.text.format.DateFormat.getTimeFormat(context).format(files[i].lastModified());
		}
		new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DatabaseHelper.restoreFromFile((Activity) context, callback, files[which]);
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
