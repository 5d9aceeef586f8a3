/*
 * Tests local backup and restore through the app's real screens and database. Each test writes
 * service time for one fixed day through ReportDao. The automatic-backup preference is switched on
 * or off to decide which writes reach a backup. The day's total is read back in minutes, so each
 * hour shows as 60. A restore always goes through the main screen's drawer and the list dialog it
 * opens. The second test also registers a file-backed documents provider and picks its tree in the
 * settings screen, so the backup is written into that folder.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.service.common.CommonUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.LocalBDPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ui.DrawerAdapter.DrawerItem;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 14: the automatic local backup after a write, and the restore of a chosen backup from the
 * main screen's drawer; issue 22: a picked folder offers only a backup it already holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ReportHelper.PublisherArgs me = new ReportHelper.PublisherArgs(0L, "Me", true);
	/**
	 * DateValue months are 0-based, so this is 5 March 2024; every write and read in this class
	 * uses this one day.
	 */
	private final DateValue day = new DateValue(2024, 2, 5);

	private void setAutoBackup(boolean on) {
		// commit() writes synchronously, so the setting is stored before the next write happens.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefDBLocalBackupAuto", on).commit();
	}

	/**
	 * The totals' minutes field holds the whole duration: 1 hour reads as 60 and 3 hours as 180.
	 */
	private int serviceRows() {
		// A new DAO is opened on each call and closed in finally, so a failing read still closes
		// it.
		ReportDao dao = new ReportDao(context, true, me).open();
		try {
			return dao.getTotals(day).minutes;
		} finally {
			dao.close();
		}
	}

	private void addHours(int hours) {
		ReportDao dao = new ReportDao(context, false, me).open();
		// Only the hours argument is non-zero; the other counts stay 0 and the note is empty.
		dao.addService(day, hours, 0, 0, 0, 0, 0, 0, 0, "");
		dao.close();
	}

	/** Drawer item -8 of the main screen offers one backup; choosing it restores it. */
	private static void restoreTheOfferedBackup() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onGroupSelected(new DrawerItem(-8, "Backup"));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly one backup must be listed; clicking item 0 restores it, and the idle afterwards
		// lets the restore's queued work finish before the rows are counted.
		assertEquals(1, list.getListView().getCount());
		shadowOf(list).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoBackupAfterAWriteAndRestoreBringsEarlierRowsBack() {
		setAutoBackup(true);
		addHours(1);
		// The clock is advanced three seconds so the backup that follows the write has run before
		// its file is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		File backup = LocalBDPreference.GetBackupUri(context).backupFile;
		assertTrue(backup.exists());

		// a change after the backup
		setAutoBackup(false);
		// This write of 2 hours is not copied into the backup; 1 + 2 hours = 180 minutes are
		// stored now.
		addHours(2);
		assertEquals(180, serviceRows());

		// drawer item -8 of the main screen lists the backups; the chosen one is restored
		restoreTheOfferedBackup();

		// Back to 60: the backup held only the first hour, so the restore replaced the later
		// records instead of merging them.
		assertEquals(60, serviceRows());
		assertEquals("Backup restored.", ShadowToast.getTextOfLatestToast());
	}

	/** A picked backup folder: its documents are the files of dir, named by their document ids. */
	public static class Folder extends android.content.ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself. The test sets it before
		 * registering the provider, and query and openFile need it to be an existing folder.
		 */
		static File dir;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			// Each file gives one row holding its name twice. MatrixCursor.addRow throws unless
			// the projection has exactly two columns. An empty folder gives an empty cursor.
			for (File file : dir.listFiles()) cursor.addRow(new Object[] { file.getName(), file.getName() });
			return cursor;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// DocumentsContract.createDocument: an empty file under the given name
			String name = extras.getString(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME);
			try {
				// createNewFile leaves an existing file as it is, and its URI is still returned.
				new File(dir, name).createNewFile();
			} catch (java.io.IOException e) {
				return null;
			}
			android.os.Bundle out = new android.os.Bundle();
			// The new document's URI is built under the tree URI passed in, with the name as
			// document id, so openFile maps it back to the same file.
			out.putParcelable(android.provider.DocumentsContract.EXTRA_URI, android.provider.DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable(android.provider.DocumentsContract.EXTRA_URI), name));
			return out;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
			// The document id is used directly as a file name inside dir.
			return android.os.ParcelFileDescriptor.open(new File(dir, android.provider.DocumentsContract.getDocumentId(uri)), android.os.ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPickedFolderOffersItsBackupOnlyOnceTheAutomaticBackupHasWrittenIt() throws Exception {
		// The folder lives under the app's cache dir and is created before the provider is
		// registered, so listFiles has a folder to read.
		Folder.dir = new File(context.getCacheDir(), "picked");
		Folder.dir.mkdirs();
		// The authority matches the tree URI handed back as the picked folder below.
		Robolectric.setupContentProvider(Folder.class, "backup.docs");
		// the folder is picked in the backup settings
		MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class, CommonUtils.createMainPreferencesIntent(context, "PREFS_ONLINEBD")).setup().get();
		Preference folder = settings.findPreference(LocalBDPreference.KEY_FOLDER);
		// The click starts an activity for a result. The test answers it itself with a tree URI
		// for this provider's root.
		folder.getOnPreferenceClickListener().onPreferenceClick(folder);
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(android.provider.DocumentsContract.buildTreeDocumentUri("backup.docs", "root")));
		// With automatic backup off, this hour is stored but never copied to the folder.
		setAutoBackup(false);
		addHours(1);

		// the folder holds no backup yet: nothing is offered, the records and the folder stay
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onGroupSelected(new DrawerItem(-8, "Backup"));
		// With no backup in the folder, the drawer shows the file-not-found message instead of a
		// list.
		assertEquals(context.getString(res.StringIds.fileNotFound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(60, serviceRows());
		// The folder also stays empty.
		assertEquals(0, Folder.dir.list().length);

		// the automatic backup writes the folder's backup, which is then offered and restored
		setAutoBackup(true);
		// The day now holds 1 + 1 hours = 120 minutes, and this write is backed up after the
		// three-second wait. Two more hours make 240, and the restore returns to 120.
		addHours(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		setAutoBackup(false);
		addHours(2);
		assertEquals(240, serviceRows());
		restoreTheOfferedBackup();
		assertEquals(120, serviceRows());
	}
}
