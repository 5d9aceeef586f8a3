/*
 * Starts MainActivity under Robolectric as the launcher does and checks the navigation drawer, the
 * report pages, period stepping, the service-year view, the day context menu and month notes. Data
 * is written directly through ReportDao, then onDataChanged or a drawer click makes the activity
 * reload. Because the list loads in the background, waitFor polls the main looper until a
 * condition holds. Rows are counted through the first ReportFragment found, and the selected
 * publisher is read back from the shared preferences file "main", where the activity keeps it
 * between starts.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.NavigationDrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** MainActivity as the launcher starts it: drawer, periods and month notes (J1-J3, J5). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The application context, used for the DAOs and for the "main" preferences the activity
	 * reads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; it returns without failing when time
		// runs out, so each caller asserts its condition again afterwards.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One last idle runs anything posted just as the condition became true.
		ShadowLooper.idleMainLooper();
	}

	private static NavigationDrawerFragment drawer(MainActivity activity) {
		return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	private static ReportFragment listPage(MainActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The first ReportFragment the manager holds; null before the pager has added one.
			if (f instanceof ReportFragment) return (ReportFragment) f;
		}
		return null;
	}

	private static int rows(MainActivity activity) {
		ReportFragment page = listPage(activity);
		// -1 stands for no page or no adapter yet, so waiting for a count of 0 cannot be met by a
		// list that has not loaded.
		return page == null || page.getListAdapter() == null ? -1 : page.getListAdapter().getCount();
	}

	private MainActivity start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The drawer selects a publisher only after its list loads, so start returns once the
		// activity has settled on one.
		waitFor(() -> drawer(activity).getSelectedItem() != null);
		return activity;
	}

	private void addService(long publisherId, DateValue date, int hours) {
		// The publisher id decides which publisher the added row belongs to.
		ReportDao dao = new ReportDao(app, true, new ReportHelper.PublisherArgs(publisherId, "", true));
		try {
			dao.open();
			// One service record on that date, with the given hours as the second argument and
			// fixed values for the rest.
			dao.addService(date, hours, 0, 1, 0, 0, 0, 0, 0, "");
		} finally {
			// Closed in finally so a failed insert does not leave the database open for the
			// activity.
			dao.close();
		}
	}

	@Test
	public void opensOnANewDatabase() throws Exception {
		MainActivity activity = start();
		long selected = drawer(activity).getSelectedItem().getId();
		// A fresh database still ends up with a selected publisher, whose id is stored in "main"
		// under _id.
		assertTrue(selected >= 0);
		assertEquals(selected, app.getSharedPreferences("main", 0).getLong("_id", -1));
		ViewPager pager = activity.findViewById(R.id.viewpager);
		// Two pages, opening on the second one at index 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_menu).getVisibility());
		assertNotNull(activity.findViewById(R.id.fab_add));
	}

	@Test
	public void pickingAPublisherSwitchesThePages() throws Exception {
		ReportDao dao = new ReportDao(app, true);
		long other;
		long first = -1;
		try {
			dao.open();
			// A second publisher gives the drawer two entries to switch between.
			other = dao.insertPublisherByName("Ann Other");
			android.database.Cursor c = dao.getPublishersByName();
			while (c.moveToNext()) {
				// first ends as the last id in name order that is not the new publisher, or -1 if
				// there is none.
				if (c.getLong(c.getColumnIndex("_id")) != other) first = c.getLong(c.getColumnIndex("_id"));
			}
			c.close();
		} finally {
			dao.close();
		}
		// the app starts on the publisher kept in prefs "main"
		new ReportHelper.PublisherArgs(first, "", true).saveToPreferences(app.getSharedPreferences("main", 0));
		addService(other, DateUtils.today(), 3);
		MainActivity activity = start();
		// Zero rows proves the list belongs to the starting publisher; -1 would only mean it had
		// not loaded.
		waitFor(() -> rows(activity) == 0);
		assertEquals(0, rows(activity));

		ListView list = (ListView) drawer(activity).getView();
		int position = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == other) position = i;
		}
		assertTrue(position > 0);
		// The count before the click lets the test notice a toast raised by the click handler.
		int toasts = ShadowToast.shownToastCount();
		// A null view is enough; the drawer routes the click by position and id.
		list.performItemClick(null, position, other);
		ShadowLooper.idleMainLooper();
		assertEquals("no unknown-option toast", toasts, ShadowToast.shownToastCount());
		waitFor(() -> rows(activity) == 1);
		assertEquals(1, rows(activity));
		// Switching also stores the new publisher in preferences, so the next start opens on it.
		assertEquals(other, app.getSharedPreferences("main", 0).getLong("_id", -1));
		assertEquals(other, drawer(activity).getSelectedItem().getId());
	}

	@Test
	public void nextAndPreviousPeriodChangeTheList() throws Exception {
		MainActivity activity = start();
		long publisher = app.getSharedPreferences("main", 0).getLong("_id", -1);
		DateValue today = DateUtils.today();
		// copy keeps today unchanged when lastMonth is moved back.
		DateValue lastMonth = today.copy();
		lastMonth.addMonths(-1);
		// Two records this month and one last month, so the current month lists 2 rows and the
		// previous one 1, and each period step shows in the count.
		addService(publisher, new DateValue(today.year, today.month, 1), 1);
		addService(publisher, new DateValue(today.year, today.month, 2), 2);
		addService(publisher, new DateValue(lastMonth.year, lastMonth.month, 3), 4);
		// onDataChanged makes the activity reload after rows were written directly through the
		// DAO.
		activity.onDataChanged();
		waitFor(() -> rows(activity) == 2);
		assertEquals(2, rows(activity));

		// Stepping back one period shows last month's single row; stepping forward returns to the
		// two rows.
		shadowOf(activity).clickMenuItem(R.id.action_decrease);
		waitFor(() -> rows(activity) == 1);
		assertEquals(1, rows(activity));

		shadowOf(activity).clickMenuItem(R.id.action_increase);
		waitFor(() -> rows(activity) == 2);
		assertEquals(2, rows(activity));
	}

	@Test
	public void serviceYearRowJumpsToItsMonthAndBackReturns() throws Exception {
		MainActivity activity = start();
		long publisher = app.getSharedPreferences("main", 0).getLong("_id", -1);
		DateValue lastMonth = DateUtils.today();
		lastMonth.addMonths(-1);
		addService(publisher, new DateValue(lastMonth.year, lastMonth.month, 3), 4);
		addService(publisher, new DateValue(lastMonth.year, lastMonth.month, 4), 2);
		activity.onDataChanged();
		android.widget.Spinner selector = (android.widget.Spinner) activity.getSupportActionBar().getCustomView();
		// Position 1 is the service-year view, whose rows are month summaries.
		selector.setSelection(1);
		// Summary rows have a negative first item id while day records have positive ones, so
		// waiting for that shows the new view has loaded.
		waitFor(() -> rows(activity) >= 1 && listPage(activity).getListAdapter().getItemId(0) < 0);
		ListView list = listPage(activity).getListView();
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			android.database.Cursor c = (android.database.Cursor) list.getItemAtPosition(i);
			// The row whose Month column equals last month is the summary to click.
			if (c.getInt(c.getColumnIndex("Month")) == lastMonth.month) row = i;
		}
		assertTrue(row >= 0);
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0, false);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		// The click switches to the month view for that month: two day rows with positive ids and
		// the selector back at position 0.
		waitFor(() -> rows(activity) == 2 && listPage(activity).getListAdapter().getItemId(0) > 0);
		assertEquals(0, selector.getSelectedItemPosition());
		assertEquals(2, rows(activity));

		// onKeyUp returns true when the activity handled back by returning to the previous view.
		assertTrue(activity.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK)));
		// Negative ids again mean the service-year summaries are back.
		waitFor(() -> listPage(activity).getListAdapter().getItemId(0) < 0);
		assertEquals(1, selector.getSelectedItemPosition());
	}

	@Test
	public void contextMenuOpensAndDeletesADayRecord() throws Exception {
		MainActivity activity = start();
		long publisher = app.getSharedPreferences("main", 0).getLong("_id", -1);
		addService(publisher, DateUtils.today(), 3);
		activity.onDataChanged();
		waitFor(() -> rows(activity) == 1);
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0, false);
		ListView list = listPage(activity).getListView();
		long id = list.getItemIdAtPosition(0);
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(activity);
		// The list page fills a real menu for the row; the AdapterContextMenuInfo carries the row
		// id the items act on.
		listPage(activity).onCreateContextMenu(menu, list, new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, id));

		// Item 11 opens ServiceDetailSave for result with the row's id; the intent is checked
		// without starting it.
		activity.onContextItemSelected(menu.findItem(11));
		org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ServiceDetailSave.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(id, open.intent.getLongExtra("_id", -1));

		// Item 12 asks for confirmation; the positive button deletes the record and the list
		// reloads to zero rows.
		activity.onContextItemSelected(menu.findItem(12));
		ShadowLooper.idleMainLooper();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(activity) == 0);
		assertEquals(0, rows(activity));
	}

	private static EditText findEditText(View view) {
		// Depth-first search that returns the first EditText in child order, or null when there is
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

	@Test
	public void aMonthNoteIsSaved() throws Exception {
		MainActivity activity = start();
		DateValue today = DateUtils.today();
		// Opens the notes dialog for this month with option 1, the same value later used in
		// TimeCredit to read the note back.
		activity.onNotesClick(today, 1);
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		findEditText(dialog.getWindow().getDecorView()).setText("Worked with the group");
		// The dialog can be either AlertDialog class, each with its own getButton, so both are
		// handled.
		if (dialog instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		}
		ShadowLooper.idleMainLooper();

		// PublisherArgs read from "main" points the DAO at the publisher the activity had
		// selected.
		ReportDao dao = new ReportDao(app, false, new ReportHelper.PublisherArgs(app.getSharedPreferences("main", 0)));
		try {
			dao.open();
			assertEquals("Worked with the group", dao.getNotes(new ReportHelper.TimeCredit(today, 1)));
		} finally {
			dao.close();
		}
	}
}
