/*
 * Owns the app-wide database helper and a restoring flag that openDatabase, closeDatabase and
 * onDatabaseRestored share. A restore must call closeDatabase before it replaces the file and
 * onDatabaseRestored afterwards: the first closes the helper and raises the flag, the second
 * lowers the flag, reopens the file once and tells the screens to reload. The other methods serve
 * launch and upgrade hooks: the automatic backup, the database check and the changelog arrays.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import app.database.DatabaseHelper;

import com.service.reports.R;
import com.service.reports.ReportDao;

/**
 * The application: hands out the database and keeps it closed while a backup replaces its file.
 */
public class AppApplication extends Application {
	private DatabaseHelper database;
	private boolean restoring = false;

	// A new helper for the caller, who closes it.
	public DatabaseHelper openDatabase(Context context, boolean readOnly) {
		// The field keeps only the latest helper, so closeDatabase closes that one and no earlier
		// ones.
		database = new ReportDao(context, readOnly).open();
		return database;
	}

	// True while a restore is replacing the database file: no backup may copy it then.
	public boolean isDatabaseReady(Context context) {
		return restoring;
	}

	public void closeDatabase() {
		restoring = true;
		if (database != null) {
			database.close();
			database = null;
		}
	}

	// The restored file is opened once (an older backup is upgraded here), its reminders are
	// scheduled again, and the screens reload.
	public void onDatabaseRestored(Activity activity, DatabaseHelper.BackupCallback callback) {
		// The flag is lowered before the reopen, so isDatabaseReady already reports false while
		// the restored file is being read.
		restoring = false;
		ReportDao dao = (ReportDao) openDatabase(activity, false);
		try {
			dao.onDataChanged(true);
		} finally {
			dao.close();
		}
		if (callback != null) {
			// Cleared is called before changed, so the screens drop their old rows before they
			// reload.
			callback.onDataCleared();
			callback.onDataChanged();
		}
	}

	// A new app version checks the database (contact links).
	public void onUpgrade(Context context) {
		DatabaseHelper.verifyDatabase(context);
	}

	// Each start takes the automatic local backup.
	public void onLaunch(Activity activity) {
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefDBLocalBackupAuto",
				activity.getResources().getBoolean(res.BoolIds.defaultLocalBackupAuto)))
			DatabaseHelper.writeLocalBackup(activity, 0, true, false);
	}

	public int getVersionCodesRes() {
		return R.array.versionCodes;
	}

	public int getChangelogsRes() {
		return R.array.changelogs;
	}

	// No share page: an empty URL turns the ask-to-share dialog off.
	public String getShareUrl() {
		return "";
	}
}
