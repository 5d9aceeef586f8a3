/*
 * Exercises the return-visit list end to end under Robolectric. Visits are either seeded straight
 * into the database through ReportDao or saved through the ReturnVisitDetailSave editor, and the
 * list activity is then opened with the same publisher Intent the main screen builds. Because the
 * list fills through loaders, the helpers idle the main looper and poll the adapter until one new
 * cursor has been seen several rounds in a row, and only then read names from it. The tests cover
 * reminder alarms, search, sort order, calendar files, the delete rule for visits tied to a
 * service record, and the spreadsheet export of header rows.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import app.events.EventDetailFragment;

import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;

import files.FileUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Return visits (J17-J19): ReturnVisitsListActivity started with the Intent MainActivity's floating
 * menu (item 103) sends, its FAB's ReturnVisitDetailSave, and the row menu. The schema's default
 * publisher (0) and its default interested persons (1-4) are used.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnVisitsTest {
	/**
	 * Set in setUp, since Robolectric gives each test a fresh application.
	 */
	private Application app;
	private ReportHelper.PublisherArgs publisher;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Publisher 0, named Me; putInIntent carries it into the list Intent, and the same object
		// scopes every ReportDao the helpers open.
		publisher = new ReportHelper.PublisherArgs(0L, "Me", true);
		// Granted before each test, so the runtime check for notification permission passes.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	private static void idle() {
		// Runs the main-looper tasks due within the next 50 ms of Robolectric's clock, which also
		// lets short posted delays fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** As MainActivity.openReturnVisits starts it. */
	private ReturnVisitsListActivity openList() {
		Intent intent = new Intent(app, ReturnVisitsListActivity.class);
		publisher.putInIntent(intent);
		ReturnVisitsListActivity list = Robolectric.buildActivity(ReturnVisitsListActivity.class, intent).setup().get();
		idle();
		return list;
	}

	private static ReportFragment2 page(ReturnVisitsListActivity list) {
		// Returns the first ReportFragment2 found; throwing AssertionError instead of returning
		// null makes a missing page fail right here.
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f instanceof ReportFragment2) return (ReportFragment2) f;
		}
		throw new AssertionError("no ReportFragment2");
	}

	private static Cursor shown(ReturnVisitsListActivity list) {
		ListAdapter adapter = page(list).getListAdapter();
		// Null while the page has no CursorAdapter yet, which awaitCursor treats as not loaded.
		return adapter instanceof CursorAdapter ? ((CursorAdapter) adapter).getCursor() : null;
	}

	/** Waits until the list's loaders have handed over their last cursor (not the one shown before). */
	private static Cursor awaitCursor(ReturnVisitsListActivity list, Cursor before) throws InterruptedException {
		Cursor cursor = null;
		int stable = 0;
		// The cursor counts as settled after 5 consecutive rounds in which it is non-null, differs
		// from before and is the same object as in the previous round, and any change resets the
		// count. For example, a new cursor B must be seen six rounds running: the first sighting
		// only records it and the next five count. After 300 rounds without settling the wait
		// fails.
		for (int i = 0; i < 300 && stable < 5; i++) {
			idle();
			Thread.sleep(10);
			Cursor now = shown(list);
			stable = now != null && now != before && now == cursor ? stable + 1 : 0;
			cursor = now;
		}
		if (stable < 5) throw new AssertionError("the list was not loaded");
		return cursor;
	}

	/** The names on the visit rows (header rows have _id 0). */
	private static List<String> names(Cursor cursor) {
		List<String> names = new ArrayList<>();
		// Walks the whole cursor from its first row, so its position is moved for any later
		// reader.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (cursor.getLong(cursor.getColumnIndexOrThrow("_id")) != 0) {
				names.add(cursor.getString(cursor.getColumnIndexOrThrow("FullName")));
			}
		}
		return names;
	}

	/** Selects the period with this id (1 = month) in the toolbar selector. */
	private static void selectPeriod(ReturnVisitsListActivity list, long id) {
		// The period selector is the action bar's custom view; any position whose item id matches
		// is selected, and idling lets its listener reload the list.
		Spinner periods = (Spinner) list.getSupportActionBar().getCustomView();
		for (int i = 0; i < periods.getCount(); i++) {
			if (periods.getItemIdAtPosition(i) == id) periods.setSelection(i);
		}
		idle();
	}

	/**
	 * Seeds a visit without the editor and returns its row id.
	 */
	private long addVisit(long person, String description, DateValue next, String descriptionNext, boolean onRecord) {
		// open() returns the DAO, so it is chained, and finally closes it even if an insert
		// throws.
		ReportDao dao = new ReportDao(app, false, publisher).open();
		try {
			// The visit is today at 09:30 and the next visit is at 10:00 on the given date; the
			// tests pass a no-argument DateValue for a visit without a next date.
			ContentValues values = dao.buildReturnVisitValues(person, DateUtils.today(), "09:30", description, 1, 0,
					next, "10:00", descriptionNext, 0, "");
			// When onRecord is set, the visit is inserted with 1 and a service entry for today is
			// added too; visitOnARecordCannotBeDeletedFromTheList relies on the resulting
			// idService being positive.
			long id = dao.insertReturnVisit(person, onRecord ? 1 : 0, false, values);
			if (onRecord) dao.addService(DateUtils.today(), 1, 0, 0, 0, 0, 0, 1, 0, "");
			return id;
		} finally {
			dao.close();
		}
	}

	private static DateValue inDays(int days) {
		// addDays changes the value in place, so the same object is returned after the call.
		DateValue date = DateUtils.today();
		date.addDays(days);
		return date;
	}

	@Test
	public void savedVisitWithReminderSchedulesItsAlarmAndIsListedInTheMonth() throws Exception {
		ReturnVisitsListActivity list = openList();
		// Robolectric records the editor start instead of launching it, so its Intent is used to
		// build ReturnVisitDetailSave by hand.
		list.findViewById(R.id.layout_new_item).performClick();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		ReturnVisitDetailSave editor = Robolectric.buildActivity(ReturnVisitDetailSave.class, add).setup().get();
		idle();

		// Interested person 1 from the schema defaults; its display name is what the list must
		// show later.
		String name = ReportHelper.loadInterestedName(1, app);
		((EditTextAutoComplete) editor.findViewById(R.id.autoCompleteTextViewName)).getTextView().setText(name);
		((EditText) editor.findViewById(R.id.editTextDescription)).setText("Talked about hope");
		// Three days ahead at 10:00 gives a future next visit for the alarm.
		DateValue next = inDays(3);
		((EditTextDate) editor.findViewById(R.id.editTextDateNext)).setDate(next);
		((EditTextHour) editor.findViewById(R.id.editTextHourNext)).setText("10:00");
		// Opens the reminder choice; item 0 is expected to give HoursRemind 0 in the alarm Intent
		// checked below.
		editor.findViewById(R.id.buttonRemindDays).performClick();
		AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(remind).clickOnItem(0); // at the time of the visit
		remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Saving finishes the editor with RESULT_OK and schedules one alarm, which the
		// AlarmManager shadow records.
		shadowOf(editor).clickMenuItem(R.id.save_button);
		idle();

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		// The trigger time must equal what nextVisitMillis computes for the same date and 10:00.
		assertEquals(ReturnVisitEditFragment.nextVisitMillis(next, "10:00"), alarms.get(0).triggerAtTime);
		Intent reminder = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals("com.service.returnvisit.notify", reminder.getAction());
		assertEquals(0, reminder.getIntExtra("HoursRemind", -1));

		Cursor before = shown(list);
		// The editor's result is handed back to the list by hand; before is kept so that
		// awaitCursor waits for a reload rather than the cursor already shown.
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		// Switching to the month reloads the list, producing the new cursor awaited next.
		selectPeriod(list, 1L);
		assertTrue(names(awaitCursor(list, before)).contains(name));
	}

	@Test
	public void searchNarrowsTheList() throws Exception {
		// Two persons with a next visit in two days, so both show up in the list as first opened.
		addVisit(1, "first", inDays(2), "", false);
		addVisit(2, "second", inDays(2), "", false);
		String first = ReportHelper.loadInterestedName(1, app);
		String second = ReportHelper.loadInterestedName(2, app);
		ReturnVisitsListActivity list = openList();
		Cursor all = awaitCursor(list, null);
		assertTrue(names(all).contains(first));
		assertTrue(names(all).contains(second));

		// The search item exists only once the toolbar menu has been rebuilt and idled.
		list.invalidateOptionsMenu();
		idle();
		// The query is set without submitting it; the test expects the list to filter on the text
		// alone, and all is passed as before so that only the filtered cursor is accepted.
		MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		((SearchView) search.getActionView()).setQuery(second, false);
		List<String> found = names(awaitCursor(list, all));
		assertTrue(found.contains(second));
		assertFalse(found.contains(first));
	}

	@Test
	public void sortByNameAndByLastVisitOrderTheRowsTheirOwnWay() throws Exception {
		String one = ReportHelper.loadInterestedName(1, app);
		String two = ReportHelper.loadInterestedName(2, app);
		// The expected name order is computed at run time with a case-insensitive compare, so the
		// test holds whatever names the defaults carry.
		boolean oneFirst = one.compareToIgnoreCase(two) < 0;
		List<String> byName = oneFirst ? java.util.Arrays.asList(one, two) : java.util.Arrays.asList(two, one);
		DateValue today = DateUtils.today();
		ReportDao dao = new ReportDao(app, false, publisher).open();
		try {
			// the name that sorts first was visited last this month
			for (long person = 1; person <= 2; person++) {
				// (person == 1) == oneFirst is true just for the person whose name sorts first,
				// who gets day 2. For example, if person 2's name sorts first, oneFirst is false,
				// so person 1 gets day 1 and person 2 gets day 2.
				DateValue day = new DateValue(today.year, today.month, (person == 1) == oneFirst ? 2 : 1);
				// Neither visit has a next date or a service link, so only the visit day differs
				// between the two rows.
				dao.insertReturnVisit(person, 0, false, dao.buildReturnVisitValues(person, day, "09:30", "visit", 1, 0, new DateValue(), "", "", 0, ""));
			}
		} finally {
			dao.close();
		}
		ReturnVisitsListActivity list = openList();
		selectPeriod(list, 1L);
		Cursor shown = awaitCursor(list, null);
		list.invalidateOptionsMenu();
		idle();
		Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
		// After item 7 the row visited on day 1 comes before the one visited on day 2, the reverse
		// of name order.
		list.onOptionsItemSelected(menu.findItem(7));
		shown = awaitCursor(list, shown);
		assertEquals(java.util.Arrays.asList(byName.get(1), byName.get(0)), names(shown));
		// Item 6 then restores case-insensitive name order.
		list.onOptionsItemSelected(menu.findItem(6));
		assertEquals(byName, names(awaitCursor(list, shown)));
	}

	@Test
	public void calendarFileOfARowHoldsTheNextVisit() throws Exception {
		long visit = addVisit(3, "first talk", inDays(4), "Bring the brochure", false);
		ReturnVisitsListActivity list = openList();
		awaitCursor(list, null);
		ListView rows = page(list).getListView();
		// A ListView creates no row views until it is measured and laid out; 1080 by 4000 pixels
		// leaves room for every seeded row to become a child.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 4000);
		View button = null;
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Child i sits at adapter position getFirstVisiblePosition() + i, so each row is
			// matched by its adapter id against the visit's database id.
			if (rows.getItemIdAtPosition(rows.getFirstVisiblePosition() + i) == visit) {
				button = rows.getChildAt(i).findViewById(R.id.buttonEdit);
			}
		}
		assertNotNull(button);
		// EditClickHandler sets up the row's menu context, then item 22 is chosen; the assertions
		// below show that it starts a chooser for an .ics file.
		list.EditClickHandler(button);
		list.onContextItemSelected(new RoboMenuItem(22));
		idle();

		Intent chooser = shadowOf(list).getNextStartedActivity();
		// The chooser wraps the real view Intent in EXTRA_INTENT.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The FileProvider Uri names the file in the cache folder.
		String ics = new String(Files.readAllBytes(new File(app.getCacheDir(), view.getData().getLastPathSegment()).toPath()), "UTF-8");
		DateValue next = inDays(4);
		// DateValue.month is zero-based, hence month + 1 in the yyyyMMdd form; T100000 is the
		// 10:00 next-visit time seeded by addVisit.
		assertTrue(ics, ics.contains(String.format("DTSTART:%04d%02d%02dT100000", next.year, next.month + 1, next.day)));
		assertTrue(ics, ics.contains("Bring the brochure"));

		// Without a next date no file is made: the error message is shown instead.
		Bundle noNext = ReportHelper.loadReminderBundle(addVisit(3, "no plan", new DateValue(), "", false), app);
		// loadReminderBundle reads the stored visit back into the Bundle that exportToCalendar
		// takes; this visit has an empty next date.
		EventDetailFragment.exportToCalendar(list, FileUtils.ShareMode.Export, noNext);
		idle();
		// No chooser was started, because exportToCalendar stops at the missing date and shows the
		// error dialog instead.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(app.getString(R.string.error_no_next_date),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void visitOnARecordCannotBeDeletedFromTheList() {
		// Both visits belong to person 4; only the service link differs.
		Bundle linked = ReportHelper.loadReminderBundle(addVisit(4, "on the record", new DateValue(), "", true), app);
		Bundle single = ReportHelper.loadReminderBundle(addVisit(4, "alone", new DateValue(), "", false), app);
		assertTrue(linked.getLong("idService") > 0);

		Menu menu = new RoboMenu(app);
		// addMenuItems builds the row menu from the bundle alone: for the linked visit item 12 is
		// left out while item 14 remains.
		ReturnVisitsListActivity.addMenuItems(app, menu, linked);
		assertNull(menu.findItem(12));
		assertNotNull(menu.findItem(14));

		menu = new RoboMenu(app);
		ReturnVisitsListActivity.addMenuItems(app, menu, single);
		assertNotNull(menu.findItem(12));
	}

	@Test
	public void headerRowsExportTheirMonthAndOnlyAMonthHeaderJumps() throws Exception {
		addVisit(1, "first", inDays(2), "", false);
		ReturnVisitsListActivity list = openList();
		Cursor rows = awaitCursor(list, null);
		// The month header is expected in the export as getMonthYearText renders today's month.
		String month = DateUtils.today().getMonthYearText(app);
		String upcoming = app.getString(R.string.upcoming_visits);

		// the upcoming header has no month: tapping it keeps the period
		Spinner periods = (Spinner) list.getSupportActionBar().getCustomView();
		// Read before tapping so the selection can be compared afterwards.
		long period = periods.getSelectedItemId();
		ListView view = page(list).getListView();
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 4000);
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			// Header rows are TextViews with id VisitMonth; only the one reading the
			// upcoming-visits label is tapped.
			if (child.getId() == R.id.VisitMonth && upcoming.equals(((android.widget.TextView) child).getText().toString())) {
				list.HeaderClickHandler(child);
			}
		}
		idle();
		assertEquals(period, periods.getSelectedItemId());

		// The export item is passed straight to onOptionsItemSelected; the file is named after the
		// report title and written in the background, hence the polling below.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.rv_export));
		File file = new File(FileUtils.getFileSource(list).getFile(), FileUtils.toFileName(app.getString(R.string.service_report_title)) + ".xlsx");
		Workbook book = null;
		for (int i = 0; i < 300 && book == null; i++) {
			Thread.sleep(100);
			try {
				book = WorkbookFactory.create(file, null, true);
			} catch (Exception notYet) {
				book = null;
			}
		}
		List<String> dates = new ArrayList<>();
		for (Row row : book.getSheetAt(0)) {
			// Column 0 of every row that has a first cell is collected, so both header labels are
			// found wherever their rows land.
			if (row.getCell(0) != null) dates.add(row.getCell(0).getStringCellValue());
		}
		assertTrue(dates.toString(), dates.contains(upcoming));
		assertTrue(dates.toString(), dates.contains(month));
	}
}
