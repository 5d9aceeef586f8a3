/*
 * Gives section controllers one API whether they sit in a PreferenceActivity or a
 * PreferenceFragment. Exactly one of the two host fields is set, and findPreference and
 * startActivityForResult go to whichever it is. Settings are written to the default
 * SharedPreferences, and every write ends in backupManagerDataChanged so the system backup hears
 * of it. The hook methods at the end do nothing unless a subclass overrides them.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.BackupService;

import files.FileUtils;

/**
 * Controller of one preference screen: finds its preferences in the hosting PreferenceActivity or
 * PreferenceFragment, saves settings and receives the host's results, permission answers and
 * saved state (MainPreferencesBase hands them on).
 */
public abstract class PreferenceBase {
	protected Context mContext;
	public Activity mActivity;
	private PreferenceActivity preferenceActivity;
	private PreferenceFragment preferenceFragment;

	public PreferenceBase(PreferenceActivity activity) {
		preferenceActivity = activity;
		mActivity = activity;
		mContext = activity;
	}

	/**
	 * The fragment must already be attached. Before that, getActivity() gives null, and mContext
	 * would then be null for every settings write.
	 */
	public PreferenceBase(PreferenceFragment fragment) {
		preferenceFragment = fragment;
		mActivity = fragment.getActivity();
		mContext = mActivity;
	}

	@SuppressWarnings("deprecation")
	public Preference findPreference(CharSequence key) {
		if (preferenceFragment != null)
			return preferenceFragment.findPreference(key);
		return preferenceActivity.findPreference(key);
	}

	/** Tells the backup manager that the settings changed, and accepts the change. */
	public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
		return new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				backupManagerDataChanged();
				return true;
			}
		};
	}

	public void backupManagerDataChanged() {
		// Notifies only when BackupService reports itself available. Otherwise changes are saved
		// locally with no notice.
		if (BackupService.isAvailable())
			BackupService.create(mContext).dataChanged();
	}

	/**
	 * Going through the fragment brings the result back to the fragment's own onActivityResult,
	 * not only to the activity's.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		if (preferenceFragment != null)
			preferenceFragment.startActivityForResult(intent, requestCode);
		else
			mActivity.startActivityForResult(intent, requestCode);
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public void saveSettings(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
		backupManagerDataChanged();
	}

	public void saveSettings(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
		backupManagerDataChanged();
	}

	/** Keeps a picked folder (document tree) with write access: its Uri and its display name. */
	public void saveSettingsFolderWrite(Intent data, String uriKey, String folderKey) {
		Uri uri = data.getData();
		// Read and write grants are kept across restarts so the folder can still be written to
		// later. takePermission ignores a refused grant.
		takePermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Both keys go in one edit, so the Uri and its shown name always change together.
		getPreferences().edit().putString(uriKey, uri.toString()).putString(folderKey, uri.getLastPathSegment()).apply();
		backupManagerDataChanged();
	}

	/**
	 * Keeps a picked file: a content Uri under uriKey, or the path of the "FileName" extra under
	 * fileKey. Returns false when the intent holds neither.
	 */
	public boolean saveSettingsFile(Intent data, String uriKey, String fileKey) {
		if (data == null)
			return false;
		SharedPreferences.Editor editor = getPreferences().edit();
		Uri uri = data.getData();
		// A content Uri and a path exclude each other, and saving one removes the other key. For
		// example, picking a content Uri leaves uriKey set and fileKey removed.
		if (uri != null) {
			takePermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			editor.putString(uriKey, uri.toString()).remove(fileKey);
		} else {
			Bundle extras = data.getExtras();
			String fileName = extras == null ? null : extras.getString("FileName");
			// With no Uri and no FileName extra, nothing is written and no backup notice is sent.
			if (fileName == null)
				return false;
			editor.putString(fileKey, fileName).remove(uriKey);
		}
		editor.apply();
		backupManagerDataChanged();
		return true;
	}

	private void takePermission(Uri uri, int flags) {
		try {
			mContext.getContentResolver().takePersistableUriPermission(uri, flags);
		} catch (SecurityException e) {
			// not a persistable grant (a file picked by path, or a provider that gives none)
		}
	}

	public void releasePersistableUriPermissionDocument(String uriKey) {
		// Releases only the read grant of the stored Uri, and does nothing when the key is unset.
		String value = getPreferences().getString(uriKey, null);
		if (value != null) {
			try {
				mContext.getContentResolver().releasePersistableUriPermission(Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException e) {
				// the grant was not persisted
			}
		}
	}

	/** The app's own folder for the files it makes from its assets (the S-4 workbooks). */
	public static FileUtils.FileSource GetFolderAsset(Context context) {
		return new FileUtils.FileSource(context.getFilesDir().getAbsolutePath());
	}

	/**
	 * These default hooks do nothing. MainPreferencesBase calls them on every controller, so
	 * overriding them is optional.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	protected void onSaveInstanceState(Bundle outState) {
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}
}
