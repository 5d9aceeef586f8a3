/*
 * Drives the settings screen the way a user would. openSettings starts MainActivity, clicks the
 * drawer entry whose id is -10 and builds MainPreferencesBase from the Intent that was started,
 * and tap clicks a preference's row through the list adapter. Values typed into dialogs or
 * returned from pickers and permission results are then read back from SharedPreferences, the
 * preference helper classes or the database file itself. A fake contacts provider answers the
 * phone-number lookup, and makeSheet writes a two-sheet workbook whose good and bad rows let the
 * import test check both the created records and the counted failures.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.DateUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.ReportsPreference;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import app.database.DatabaseHelper;

/** J21-J23: the settings screen opened from the drawer, each setting stored and read back, the sheet import. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static void idle() {
		// Runs every main-looper task already due, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings as the drawer's item -10 opens them. */
	private static MainPreferencesBase openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The drawer fragment's root view is the ListView itself; performItemClick passes -10 as
		// the id, so the drawer's handler sees the same id the adapter reports.
		ListView drawer = (ListView) ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getView();
		for (int i = 0; i < drawer.getCount(); i++) {
			if (drawer.getItemIdAtPosition(i) == -10) drawer.performItemClick(null, i, -10);
		}
		// Robolectric records the started Intent instead of launching it, so the settings activity
		// is built from it to keep whatever extras the drawer added.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainPreferencesBase.class.getName(), intent.getComponent().getClassName());
		MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
		idle();
		return settings;
	}

	/** Taps the preference's row in the settings list. */
	@SuppressWarnings("deprecation")
	private static Preference tap(MainPreferencesBase settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// The row is found by object identity in the adapter, so a key whose preference is not in
		// the list fails with AssertionError.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
				idle();
				return preference;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static EditText findEditText(View view) {
		// Depth-first search that returns the first EditText in the tree, or null when there is
		// none.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Types into the input dialog showing and confirms it. */
	private static void typeAndConfirm(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		findEditText(dialog.getWindow().getDecorView()).setText(text);
		// The positive button is taken from whichever dialog class is showing, AppCompat or
		// platform.
		if (dialog instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	private static Menu distanceMenu(SimpleMenuPreference preference) throws Exception {
		// The popup menu is private to SimpleMenuPreference, so it is read by reflection; the
		// field name must match that class or this throws NoSuchFieldException.
		Field field = SimpleMenuPreference.class.getDeclaredField("popupMenu");
		field.setAccessible(true);
		return ((PopupMenu) field.get(preference)).getMenu();
	}

	@Test
	public void generalSettingsAreStoredAndReadBack() throws Exception {
		MainPreferencesBase settings = openSettings();

		SimpleMenuPreference distance = (SimpleMenuPreference) tap(settings, "prefDistance");
		assertEquals(3, distanceMenu(distance).size());
		// performIdentifierAction fires the menu's click handling as a real selection would, which
		// stores the id as an int preference.
		distanceMenu(distance).performIdentifierAction(GeneralPreference.USE_KM_ID, 0);
		assertEquals(GeneralPreference.USE_KM_ID, prefs.getInt("prefDistance", -1));
		assertEquals(GeneralPreference.USE_KM_ID, ReportHelper.getDistancePref(prefs));
		assertEquals(app.getString(R.string.prefDistance_KM), distance.getSummary().toString());
		// the menu does not grow on the next tap
		tap(settings, "prefDistance");
		assertEquals(3, distanceMenu(distance).size());

		// interested groups: a new group from the groups dialog
		tap(settings, "prefConfInterestedGroups");
		// The groups dialog's neutral button opens the new-group input; its label is checked so
		// the right button is pressed.
		Button newGroup = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.newGroup), newGroup.getText().toString());
		newGroup.performClick();
		idle();
		typeAndConfirm("South");
		// A positive id from findIdByName means the typed group was inserted into
		// interested_groups.
		ReportDao dao = new ReportDao(app, true);
		try {
			dao.open();
			assertTrue(dao.findIdByName("interested_groups", "South") > 0);
		} finally {
			dao.close();
		}

		// the export folder comes from the folder picker
		tap(settings, "prefExportXlsFolder");
		ShadowActivity.IntentForResult folder = shadowOf(settings).getNextStartedActivityForResult();
		// A storage-framework tree Uri as the folder picker returns it; the preference keeps its
		// string form unchanged.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ASheets");
		shadowOf(settings).receiveResult(folder.intent, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), prefs.getString("prefExportXlsUri", ""));

		tap(settings, "prefLegacy");
		// One tap on the row is expected to leave legacy fields enabled.
		assertTrue(GeneralPreference.IsLegacyFieldsEnabled(app));

		// Read first so the check holds whichever way the option starts.
		boolean lastNameFirst = DatabaseHelper.isLastNameFirst(app);
		tap(settings, "prefConfLastNameFirst");
		assertEquals(!lastNameFirst, DatabaseHelper.isLastNameFirst(app));

		// the reminder goes off at once; on again only once notifications are allowed
		assertTrue(GeneralPreference.IsRemindReportEnabled(app));
		tap(settings, "prefConfRemindReport");
		assertFalse(GeneralPreference.IsRemindReportEnabled(app));
		tap(settings, "prefConfRemindReport");
		assertFalse(GeneralPreference.IsRemindReportEnabled(app));
		// The request code and permissions are taken from the recorded request so the result
		// matches what the screen asked for.
		ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
		assertEquals(1928, request.requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// A zero-filled int array reports every permission as granted (PERMISSION_GRANTED is 0),
		// after which both the stored setting and the checkbox are on.
		settings.onRequestPermissionsResult(1928, request.requestedPermissions, new int[request.requestedPermissions.length]);
		assertTrue(GeneralPreference.IsRemindReportEnabled(app));
		assertTrue(((CheckBoxPreference) settings.findPreference("prefConfRemindReport")).isChecked());
	}

	/** The phone number the contacts provider holds for a picked contact. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query, whatever its Uri or projection, returns one row in column data1, the
			// contacts data column that holds a phone number.
			MatrixCursor cursor = new MatrixCursor(new String[]{"data1"});
			cursor.addRow(new Object[]{"5551234"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void reportSettingsAreStoredAndReadBack() throws Exception {
		// Registers the package so the package manager reports it as installed during this test.
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsApp);
		// Registers the fake provider under the contacts authority so the picked contact's Uri
		// resolves to it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		MainPreferencesBase settings = openSettings();

		// Tapping a check row opens an input dialog; confirming stores the address and also sets
		// the check flag.
		tap(settings, ReportsPreference.KeyEmailCheck);
		typeAndConfirm("office@example.org");
		assertEquals("office@example.org", ReportsPreference.GetDefaultSendEmail(app));
		assertTrue(prefs.getBoolean(ReportsPreference.KeyEmailCheck, false));

		tap(settings, ReportsPreference.KeySMSCheck);
		typeAndConfirm("+4455566");
		assertEquals("+4455566", ReportsPreference.GetDefaultSendSMS(app));
		assertTrue(prefs.getBoolean(ReportsPreference.KeySMSCheck, false));

		tap(settings, ReportsPreference.KeyMessageBegin);
		typeAndConfirm("Hello,");
		assertEquals("Hello,", ReportsPreference.GetMessageBegin(app));
		tap(settings, ReportsPreference.KeyMessageEnd);
		typeAndConfirm("Bye");
		assertEquals("Bye", ReportsPreference.GetMessageEnd(app));

		// a contact picked for WhatsApp (result 30006) before the contacts permission is granted
		Uri picked = Uri.parse("content://com.android.contacts/data/5");
		// Started with request code 30006 so the returned contact reaches the screen's handler for
		// that code.
		settings.startActivityForResult(new Intent(Intent.ACTION_PICK), 30006);
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		// With the contacts permission missing, handling the result asks for it; the number is
		// read only once the permission result arrives.
		ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// {0} is PERMISSION_GRANTED for the single requested permission.
		settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
		// The stored number gains a leading plus and ends with the provider's digits, while the
		// SMS number set earlier stays as it was.
		assertTrue(ReportsPreference.GetDefaultSendWhatsApp(app).startsWith("+"));
		assertTrue(ReportsPreference.GetDefaultSendWhatsApp(app).endsWith("5551234"));
		assertTrue(prefs.getBoolean(ReportsPreference.KeyWhatsAppCheck, false));
		assertEquals("+4455566", ReportsPreference.GetDefaultSendSMS(app));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theOnlineBackupHintOpensTheBackupSettingsAlone() throws Exception {
		// The extra names a single preference screen; prefDistance being absent shows that the
		// general settings are not loaded with it.
		Intent intent = com.service.common.CommonUtils.createMainPreferencesIntent(app, "PREFS_ONLINEBD");
		MainPreferencesBase settings = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
		idle();
		assertEquals(null, settings.findPreference("prefDistance"));
		// The folder row's summary is the path of the stored backup Uri.
		assertEquals(LocalBDPreference.GetBackupUri(app).getPath(), settings.findPreference(LocalBDPreference.KEY_FOLDER).getSummary().toString());

		assertFalse(com.service.common.CommonUtils.isOnlineBackupMenuEnabled(app));
		tap(settings, "prefDBOnlineAccountDefault");
		tap(settings, "prefDBOnlineRestoreMenu");
		assertTrue(com.service.common.CommonUtils.isOnlineBackupMenuEnabled(app));
		// Read with the resource default so the toggle is compared against the value actually in
		// effect.
		boolean auto = prefs.getBoolean("prefDBLocalBackupAuto", app.getResources().getBoolean(R.bool.defaultLocalBackupAuto));
		tap(settings, "prefDBLocalBackupAuto");
		assertEquals(!auto, prefs.getBoolean("prefDBLocalBackupAuto", auto));
	}

	private static File makeSheet(File dir) throws Exception {
		// Sheet 0 holds persons and sheet 1 reports, each with a header row at index 0 that the
		// import is expected to skip.
		File file = new File(dir, "import.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			Sheet persons = book.createSheet("Persons");
			persons.createRow(0).createCell(0).setCellValue("First name");
			Row ann = persons.createRow(1);
			ann.createCell(0).setCellValue("Ann");
			ann.createCell(1).setCellValue("Lee");
			ann.createCell(2).setCellValue("North");
			// Person columns: 0 first name, 1 last name, 2 group, 3 student flag, 4 phone, 7
			// email, 10 notes, as the database query in the import test confirms.
			ann.createCell(3).setCellValue(1);
			// The import test expects the phone without its space, as 5551234.
			ann.createCell(4).setCellValue("555 1234");
			ann.createCell(7).setCellValue("ann@example.org");
			ann.createCell(10).setCellValue("met at the market");
			// Row 2 has no first name and row 3 only a first name; the import reports 2 persons,
			// so the row without a first name is not among them.
			persons.createRow(2).createCell(1).setCellValue("no first name");
			persons.createRow(3).createCell(0).setCellValue("Ben");

			Sheet reports = book.createSheet("Reports");
			reports.createRow(0).createCell(0).setCellValue("Publisher");
			CellStyle dateStyle = book.createCellStyle();
			// The date format makes POI treat the cell as a date rather than a plain number.
			dateStyle.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
			Calendar day = Calendar.getInstance();
			// clear() drops the current time of day, so the date is at midnight.
			day.clear();
			day.set(2024, Calendar.MARCH, 5);
			Row first = reports.createRow(1);
			first.createCell(0).setCellValue("Carl Dunn");
			first.createCell(1).setCellValue(day.getTime());
			first.getCell(1).setCellStyle(dateStyle);
			// Report columns: 0 publisher, 1 date, 2 placements, 3 video, 4 hours, 5 minutes, 6
			// return visits, 8 notes, matching the service query in the import test.
			first.createCell(2).setCellValue(2);
			first.createCell(3).setCellValue(1);
			first.createCell(4).setCellValue(3);
			first.createCell(5).setCellValue(30);
			first.createCell(6).setCellValue(4);
			first.createCell(8).setCellValue("good day");
			// Row 2 has no date and row 3 has a text date; one report is imported, and the
			// failed-rows message is expected to hold 4, the 1-based sheet row of the text-date
			// row.
			Row noDate = reports.createRow(2);
			noDate.createCell(0).setCellValue("Carl Dunn");
			Row bad = reports.createRow(3);
			bad.createCell(0).setCellValue("Carl Dunn");
			bad.createCell(1).setCellValue("someday");
			bad.createCell(4).setCellValue(1);
			try (FileOutputStream out = new FileOutputStream(file)) {
				book.write(out);
			}
		}
		return file;
	}

	/** Picks the import item, the file and the sheet, and waits for the result message. */
	private static String runImport(MainPreferencesBase settings, int item, File file, int sheet) throws Exception {
		// The import row opens a choice dialog; the tests use item 0 for persons and item 1 for
		// reports.
		tap(settings, "prefImportSheet");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the choice starts ACTION_OPEN_DOCUMENT, and the workbook is returned as a
		// file Uri.
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		if (item == 0) {
			// without the contacts permission the persons come in without their contacts
			ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
			// -1 is PERMISSION_DENIED, so the persons are imported without reading contacts.
			settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
			idle();
		}
		// The next dialog lists the workbook's sheets, and the index picks which one to import.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sheet);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Right after the pick the latest dialog is the progress dialog; polling until another
		// dialog replaces it, up to 500 rounds, waits for the background import, and the new
		// dialog carries the result message.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == progress; i++) {
			Thread.sleep(10);
			idle();
		}
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aSheetImportCreatesPersonsAndReportsAndCountsFailedRows() throws Exception {
		MainPreferencesBase settings = openSettings();
		File file = makeSheet(settings.getFilesDir());
		// the other reports app is not installed
		tap(settings, "prefImportReport");
		// Without the other reports app installed, its import row only shows this message.
		assertEquals(app.getString(R.string.tw_import_not_installed_report), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		String persons = runImport(settings, 0, file, 0);
		// startsWith is used because the result text may go on with more details, such as failed
		// rows.
		assertTrue(persons, persons.startsWith(app.getString(R.string.import_result, 2)));
		// The database file is opened read-only and queried directly, apart from the app's DAO.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseHelper.getDatabaseFile(app).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor ann = db.rawQuery("SELECT i.LastName, i.Student, i.PhoneMobile, i.Email, i.Notes, g.Name FROM interested i LEFT JOIN interested_groups g ON i.idGroup = g._id WHERE i.FirstName = 'Ann'", null);
			assertTrue(ann.moveToFirst());
			assertEquals("Lee", ann.getString(0));
			assertEquals(1, ann.getInt(1));
			assertEquals("5551234", ann.getString(2));
			assertEquals("ann@example.org", ann.getString(3));
			assertEquals("met at the market", ann.getString(4));
			assertEquals("North", ann.getString(5));
			ann.close();
		} finally {
			db.close();
		}

		String reports = runImport(settings, 1, file, 1);
		assertTrue(reports, reports.startsWith(app.getString(R.string.import_result, 1)));
		assertTrue(reports, reports.contains(app.getString(R.string.import_failed_rows, "4")));
		db = SQLiteDatabase.openDatabase(DatabaseHelper.getDatabaseFile(app).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// The join selects the imported publisher's service rows by the first name the import
			// stores.
			Cursor row = db.rawQuery("SELECT Year, Month, Day, Placements, Video, Hours, Minutes, ReturnVisits, service.Notes FROM service JOIN publishers p ON p._id = service.idPublisher WHERE p.FirstName = 'Carl'", null);
			// Exactly one service row: only the dated row of the three is stored.
			assertEquals(1, row.getCount());
			assertTrue(row.moveToFirst());
			assertEquals(2024, row.getInt(0));
			// Month is compared with Calendar.MARCH, so stored months are zero-based like
			// java.util.Calendar.
			assertEquals(Calendar.MARCH, row.getInt(1));
			assertEquals(5, row.getInt(2));
			assertEquals(2, row.getInt(3));
			assertEquals(1, row.getInt(4));
			assertEquals(3, row.getInt(5));
			assertEquals(30, row.getInt(6));
			assertEquals(4, row.getInt(7));
			assertEquals("good day", row.getString(8));
			row.close();
		} finally {
			db.close();
		}
	}
}
