/*
 * Runs the backup section of the settings, which holds the auto-backup switch, the backup folder
 * row and the restore row. The folder row opens a folder picker, and onActivityResult stores the
 * chosen tree and refreshes the row's summary. GetBackupUri decides where a backup goes. With no
 * tree saved under KEY_URI, it is a file in the app's own Backup folder. Otherwise it is a
 * document named like the database file inside the tree, looked up and, if asked, created.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import app.database.DatabaseHelper;

import backup.LocalBackupStore;

import files.FileUtils;

import java.io.File;

/**
 * Backup settings: automatic local backup, the backup location (a folder picked by the user, or
 * the app's own backup folder) and the restore of a backup.
 */
public class LocalBDPreference extends PreferenceBase {
	public static final String KEY_URI = "prefDBLocalBackupUri";
	public static final String KEY_FOLDER = "prefDBLocalBackupFolder";
	/**
	 * Request code of the folder picker. MainPreferencesBase hands every result to every
	 * controller, so onActivityResult acts only on this code.
	 */
	private static final int GET_BACKUP_FOLDER = 50;
	private Preference prefFolder;

	/** Where a backup goes: a file of the app's own, or a document in the picked folder. */
	public static class BackupResult {
		public File backupFile;
		public Uri backupUri;
		public boolean fromMediaStore;

		/**
		 * Prefers the local file. A picked folder that holds no backup document yet gives the
		 * empty string, and the folder row then shows that as its summary.
		 */
		public String getPath() {
			if (backupFile != null)
				return backupFile.getAbsolutePath();
			return backupUri != null ? backupUri.toString() : "";
		}
	}

	public LocalBDPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LocalBDPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Runs from both constructors, so the backup XML must already be loaded and each key looked up
	 * here must exist in it.
	 */
	private void LoadPreferences() {
		findPreference("prefDBLocalBackupAuto").setOnPreferenceChangeListener(getPrefBackupChangeListener());
		prefFolder = findPreference(KEY_FOLDER);
		// Only looks the document up and never creates it, so opening the settings writes nothing
		// into the picked folder.
		prefFolder.setSummary(GetBackupUri(mContext, false).getPath());
		prefFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(FileUtils.createFolderPickerIntent(mContext, KEY_URI, KEY_FOLDER, (String) prefFolder.getTitle()), GET_BACKUP_FOLDER);
				return true;
			}
		});
		findPreference("prefDBLocalRestore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new LocalBackupStore(mActivity, mActivity instanceof DatabaseHelper.BackupCallback ? (DatabaseHelper.BackupCallback) mActivity : null).show();
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_BACKUP_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
			saveSettingsFolderWrite(data, KEY_URI, KEY_FOLDER);
			prefFolder.setSummary(GetBackupUri(mContext, false).getPath());
		}
	}

	/** The app's own backup folder, used while the user has picked none. */
	public static File GetBackupFolder(Context context) {
		// getExternalFilesDir returns null when shared storage is unavailable, and the folder then
		// goes under the internal files directory. The result of mkdirs is ignored, so a folder
		// that already exists is fine.
		File root = context.getExternalFilesDir(null);
		File folder = new File(root != null ? root : context.getFilesDir(), "Backup");
		folder.mkdirs();
		return folder;
	}

	public static BackupResult GetBackupUri(Context context) {
		return GetBackupUri(context, true);
	}

	/** With create false, a picked folder's backup document is only looked up: backupUri stays null while the folder holds none. */
	public static BackupResult GetBackupUri(Context context, boolean create) {
		BackupResult result = new BackupResult();
		// The backup takes the database file's own name. For example, a database named reports.db
		// is kept as Backup/reports.db, or as reports.db in the picked tree.
		String name = DatabaseHelper.getDatabaseFile(context).getName();
		String tree = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_URI, null);
		if (tree == null) {
			result.backupFile = new File(GetBackupFolder(context), name);
			return result;
		}
		result.backupUri = findOrCreateDocument(context, Uri.parse(tree), name, create);
		return result;
	}

	private static Uri findOrCreateDocument(Context context, Uri tree, String name, boolean create) {
		ContentResolver resolver = context.getContentResolver();
		try {
			String parentId = DocumentsContract.getTreeDocumentId(tree);
			Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
			// Lists the tree's direct children. The first child whose display name equals name
			// exactly wins, so an earlier backup of the same name is reused rather than
			// duplicated.
			try (Cursor cursor = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
				while (cursor != null && cursor.moveToNext()) {
					if (name.equals(cursor.getString(1)))
						return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
				}
			}
			if (!create)
				return null;
			// The new document goes under the tree root with a generic binary type. If this fails,
			// like any step above, the catch gives null.
			return DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(tree, parentId), "application/octet-stream", name);
		} catch (Exception e) {
			// the folder is gone or its permission was revoked
			return null;
		}
	}

	/**
	 * True when the activity was started to restore a backup file (a file opened with the app):
	 * the restore then runs in place of the start-up dialogs.
	 */
	public static boolean RestoringFile(Activity activity, Intent intent) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
			return false;
		DatabaseHelper.restoreFromUri(activity, activity instanceof DatabaseHelper.BackupCallback ? (DatabaseHelper.BackupCallback) activity : null, intent.getData());
		return true;
	}
}
