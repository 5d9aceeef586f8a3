/*
 * Drives the day record screen end to end against the real database. Each test opens
 * ServiceDetailSave with the Intent ReportHelper builds, works the form's EditPlacement fields,
 * dialogs and popups, then checks the stored rows with raw SQL. Every test gets a fresh
 * StopwatchService whose binder is handed to the screen's bind. The helpers keep the order the
 * screen needs: start idles the main looper after setup, and each dialog click idles again so the
 * next dialog or result exists before it is read. Picks from the interested list are answered with
 * a result Intent by the test itself.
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
import android.app.DatePickerDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.service.common.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The day record screen (J6-J8): ServiceDetailSave started with the Intent ReportHelper builds for
 * MainActivity's FAB (publisher, Year, Month) or for a list row (the record's bundle).
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
	private Application app;
	private ReportHelper.PublisherArgs publisher;
	/**
	 * The single service instance the screen binds to; tests read its notifications and elapsed
	 * time directly.
	 */
	private StopwatchService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		publisher = new ReportHelper.PublisherArgs(0, "Me", true);
		// Robolectric does not create bound services: the screen gets this one's binder.
		service = Robolectric.buildService(StopwatchService.class).create().get();
		// Registered before any screen starts, so the screen's bind receives this binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StopwatchService.class),
				service.onBind(new Intent(app, StopwatchService.class)));
	}

	/** The Intent MainActivity's FAB sends for a new record of a month (0-based). */
	private ServiceDetailSave openNew(int year, int month) {
		// A plain host activity: ReportHelper starts the screen from it, and the started Intent is
		// read back from its shadow.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ReportHelper.startServiceDetail(publisher, host, year, month, 6);
		return start(shadowOf(host).getNextStartedActivity());
	}

	private ServiceDetailSave openNew() {
		// Uses today's month, so the record falls in the current month.
		DateUtils.DateValue today = DateUtils.today();
		return openNew(today.year, today.month);
	}

	private ServiceDetailSave start(Intent intent) {
		ActivityController<ServiceDetailSave> controller = Robolectric.buildActivity(ServiceDetailSave.class, intent).setup();
		// Idle after setup, so work the screen posts while starting has run before the test
		// touches it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static ReportEntryFragment form(ServiceDetailSave activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ReportEntryFragment) return (ReportEntryFragment) f;
		}
		// Fails at once when the form fragment is missing instead of returning null.
		throw new AssertionError("no ReportEntryFragment");
	}

	private static EditPlacement field(ServiceDetailSave activity, int id) {
		// Only valid after start, once the fragment's view exists.
		return form(activity).getView().findViewById(id);
	}

	/**
	 * Each call opens a new DAO on the same database.
	 */
	private ReportDao dao() {
		ReportDao dao = new ReportDao(app, true, publisher);
		dao.open();
		return dao;
	}

	private static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Idle so the click's follow-up dialog or database write is done before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newRecordIsSavedInTheMonth() {
		// March 2023: a month that still reports placements and return visits
		ServiceDetailSave activity = openNew(2023, 2);
		// Two plus clicks make 2 hours; one plus click on minutes makes 5, as checked below.
		field(activity, R.id.ctrlHours).getButtonPlus().performClick();
		field(activity, R.id.ctrlHours).getButtonPlus().performClick();
		field(activity, R.id.ctrlMinutes).getButtonPlus().performClick();
		field(activity, R.id.ctrlPlacements).getButtonPlus().performClick();
		field(activity, R.id.ctrlReturnVisits).getButtonPlus().performClick();
		// the draft is kept while the record is new
		assertEquals(2, app.getSharedPreferences("NewRecord0", 0).getInt("Hours", -1));

		shadowOf(activity).clickMenuItem(R.id.option_add_record);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// After saving, the draft store no longer holds Hours.
		assertFalse(app.getSharedPreferences("NewRecord0", 0).contains("Hours"));
		ContentValues month = new ContentValues();
		// putValues writes Year and Month as the table stores them, so the query matches without
		// restating that encoding.
		new DateUtils.DateValue(2023, 2, 1).putValues(month, "");
		try (Cursor c = dao().rawQuery("SELECT Hours, Minutes, Placements, ReturnVisits FROM service"
				+ " WHERE idPublisher=0 AND Year=? AND Month=?",
				new String[]{month.getAsString("Year"), month.getAsString("Month")})) {
			assertTrue(c.moveToFirst());
			// Hours 2, minutes 5 from one step, one placement and one return visit.
			assertEquals(2, c.getInt(0));
			assertEquals(5, c.getInt(1));
			assertEquals(1, c.getInt(2));
			assertEquals(1, c.getInt(3));
		}
	}

	@Test
	public void moreBibleStudiesThanReturnVisitsIsRefused() {
		ServiceDetailSave activity = openNew(2023, 2);
		field(activity, R.id.ctrlHours).getButtonPlus().performClick();
		// Two studies against one return visit breaks the rule, so the save is refused.
		field(activity, R.id.ctrlBibleStudies).setValue(2);
		field(activity, R.id.ctrlReturnVisits).setValue(1);

		shadowOf(activity).clickMenuItem(R.id.option_add_record);

		assertFalse(activity.isFinishing());
		// The screen stays open, and the error is on the return visits field's plus button.
		assertEquals(app.getString(R.string.ctrl_error_minorValue),
				field(activity, R.id.ctrlReturnVisits).getButtonPlus().getError().toString());
		try (Cursor c = dao().rawQuery("SELECT _id FROM service", null)) {
			// The service table is empty, so nothing was saved.
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void recordIsDeleted() {
		ReportDao dao = new ReportDao(app, false, publisher);
		dao.open();
		// A 3-hour record for today is written directly through the DAO before the screen opens.
		long id = dao.addService(DateUtils.today(), 3, 0, 0, 0, 0, 0, 0, 0, "");
		dao.close();
		// as MainActivity opens a list row
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The Bundle holds what the screen reads from a list row: the id, the date without suffix
		// and the hours.
		Bundle row = new Bundle();
		row.putLong("_id", id);
		DateUtils.today().saveTo(row, "");
		row.putInt("Hours", 3);
		ReportHelper.startServiceDetailIfNew(publisher, host, row, 5);
		ServiceDetailSave activity = start(shadowOf(host).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.option_delete);
		// Delete asks for confirmation; the positive button confirms it.
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		try (Cursor c = dao().rawQuery("SELECT _id FROM service WHERE _id=?", new String[]{String.valueOf(id)})) {
			assertEquals(0, c.getCount());
		}
	}

	/**
	 * Counts groups with this name, to see the add and the delete reach service_groups.
	 */
	private int countGroups(String name) {
		try (Cursor c = dao().rawQuery("SELECT _id FROM service_groups WHERE Name=?", new String[]{name})) {
			return c.getCount();
		}
	}

	@Test
	public void groupIsAddedAndDeleted() {
		ServiceDetailSave activity = openNew();
		// group list, then "add new", then the group dialog
		field(activity, R.id.ctrlGroup).findViewById(R.id.btnDecrValue).performClick();
		// Neutral in the group list opens the new-group dialog.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.txtGroup)).setText("Cart");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, countGroups("Cart"));

		// the list is shown again: tap the new group, delete it, confirm
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		int row = 0;
		// The cursor rows are walked until the Name column matches; the group was just added, so
		// it is found.
		while (!"Cart".equals(((Cursor) list.getListView().getAdapter().getItem(row)).getString(
				((Cursor) list.getListView().getAdapter().getItem(row)).getColumnIndex("Name")))) row++;
		list.getListView().performItemClick(null, row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the group opens its dialog; neutral deletes it and positive confirms.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, countGroups("Cart"));
	}

	@Test
	public void stopwatchPutsElapsedTimeIntoTheForm() {
		// The notification permission is granted before the screen opens, so the foreground
		// notification can be posted and read back.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ServiceDetailSave activity = openNew();
		// The first tap starts the stopwatch, and the service posts a notification on channel
		// timer.
		activity.findViewById(R.id.timer_fab3).performClick();
		Notification running = shadowOf(service).getLastForegroundNotification();
		assertNotNull(running);
		assertEquals("timer", running.getChannelId());

		// The elapsed time is set on the service directly; one second of clock lets the screen's
		// update run.
		service.setElapsed(1, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second tap pauses and copies 1 h 20 min into the hours and minutes fields; the draft
		// keeps the 1 hour.
		activity.findViewById(R.id.timer_fab3).performClick();

		assertEquals(1, field(activity, R.id.ctrlHours).getValue());
		assertEquals(20, field(activity, R.id.ctrlMinutes).getValue());
		Notification paused = shadowOf(service).getLastForegroundNotification();
		assertTrue(paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
				.startsWith(app.getString(R.string.timer_paused)));
		assertEquals(1, app.getSharedPreferences("NewRecord0", 0).getInt("Hours", -1));

		// the reset the screen asks of a service it takes over clears the elapsed time
		service.resetChronometer();
		// Elapsed time, in minutes, is 0 after the reset.
		assertEquals(0, service.getElapsed().hours * 60 + service.getElapsed().minutes);
	}
	/** A student, Clara, as the interested list hands her back when picked. */
	private Intent claraPicked() {
		// The person is saved through the DAO, then its id is read back by first name, because the
		// result must carry the real row id.
		ReportDao dao = dao();
		dao.saveInterested("Clara", "Lee", null, null, 0L, 1, null, null, null, null, null, null, null);
		dao.close();
		Intent result = new Intent();
		try (Cursor c = dao().rawQuery("SELECT _id FROM interested WHERE FirstName='Clara'", null)) {
			c.moveToFirst();
			// The list's result carries the picked row id under _id.
			result.putExtra("_id", c.getLong(0));
		}
		return result;
	}

	/** Plus on the field: the person popup, its last item "choose from the list", the list's pick comes back. */
	private Intent pickFromList(ServiceDetailSave activity, EditPlacement field, Intent result) {
		field.getButtonPlus().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView popup = (android.widget.ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		// The last popup item opens the list; its child view, position and id are passed as a real
		// tap would pass them.
		int last = popup.getCount() - 1;
		popup.performItemClick(popup.getChildAt(last), last, popup.getItemIdAtPosition(last));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The request must target InterestedListActivity; the given result is then delivered as if
		// that screen returned it.
		assertEquals(InterestedListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
		return pick;
	}

	@Test
	public void visitsPickedFromTheListAreLinkedAndMinusRemovesOne() {
		Intent result = claraPicked();
		ServiceDetailSave activity = openNew();
		field(activity, R.id.ctrlHours).getButtonPlus().performClick();
		EditPlacement studies = field(activity, R.id.ctrlBibleStudies);
		// Two picks of the same person make two bible studies.
		for (int i = 0; i < 2; i++) pickFromList(activity, studies, result);
		assertEquals(2, studies.getValue());
		// Minus removes one of the visits, leaving 1.
		studies.findViewById(R.id.btnDecrValue).performClick();
		assertEquals(1, studies.getValue());
		shadowOf(activity).clickMenuItem(R.id.option_add_record);

		// one visit left, linked to the saved record; no person was deleted
		try (Cursor c = dao().rawQuery("SELECT r.idInterested FROM returnvisits r JOIN service s ON s._id = r.idService"
				+ " WHERE s.BibleStudies = 1", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(result.getLongExtra("_id", 0), c.getLong(0));
		}
		try (Cursor c = dao().rawQuery("SELECT _id FROM returnvisits", null)) {
			assertEquals(1, c.getCount());
		}
		try (Cursor c = dao().rawQuery("SELECT _id FROM interested", null)) {
			assertEquals(5, c.getCount());
		}
	}

	@Test
	public void listPickAfterTheDateIsChangedAsksForThatDate() {
		ServiceDetailSave activity = openNew();
		DateUtils.DateValue date = DateUtils.today();
		date.addDays(-3);
		((View) activity.findViewById(R.id.toolbar).findViewById(R.id.title).getParent()).performClick();
		// The click on the title's parent opened this date picker; the date three days back is set
		// and confirmed.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.year, date.month, date.day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent pick = pickFromList(activity, field(activity, R.id.ctrlBibleStudies), claraPicked());
		// The list request's extras carry the changed date, read as a DateValue without suffix,
		// rather than today.
		assertTrue(date.isSameDate(new DateUtils.DateValue(pick.getExtras())));
	}

	/** The add button's person popup in March 2023 (return visits still reported): a visit already made that day is linked. */
	@Test
	public void visitOfTheDayLinkedFromThePopupCountsAsAReturnVisit() {
		// The person is saved first; the visit below is dated 31 March 2023, since month 2 is
		// 0-based.
		long clara = claraPicked().getLongExtra("_id", 0);
		ReportDao dao = dao();
		// a past month's new record falls on its last day
		dao.insertReturnVisit(clara, 0, false, dao.buildReturnVisitValues(clara, new DateUtils.DateValue(2023, 2, 31),
				"10:00", "", 1, 0, new DateUtils.DateValue(), "", "", 0, ""));
		dao.close();
		ServiceDetailSave activity = openNew(2023, 2);
		// The add button opens a popup of people to link.
		activity.findViewById(R.id.add_fab3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView popup = (android.widget.ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		// Rows are searched for the title holding the person's name; the loop assumes that row is
		// there.
		int row = 0;
		while (!((MenuItem) popup.getItemAtPosition(row)).getTitle().toString().contains("Clara")) row++;
		popup.performItemClick(popup.getChildAt(row), row, popup.getItemIdAtPosition(row));
		// Linking that visit counts as one return visit.
		assertEquals(1, field(activity, R.id.ctrlReturnVisits).getValue());
	}

	@Test
	public void discardingANewRecordDeletesTheVisitsMadeOnIt() {
		Intent result = claraPicked();
		ServiceDetailSave activity = openNew();
		pickFromList(activity, field(activity, R.id.ctrlBibleStudies), result);
		// The pick made one visit marked IsNew = 1 while the record is unsaved.
		try (Cursor c = dao().rawQuery("SELECT _id FROM returnvisits WHERE IsNew = 1", null)) {
			assertEquals(1, c.getCount());
		}
		// Exit, then Discard: the visit made on the unsaved record goes
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// The whole returnvisits table is empty again.
		try (Cursor c = dao().rawQuery("SELECT _id FROM returnvisits", null)) {
			assertEquals(0, c.getCount());
		}
	}
}
