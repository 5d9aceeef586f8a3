/*
 * Exercises the interested-persons screens under Robolectric. People are created through
 * InterestedDetailSave; InterestedListActivity is then opened either with a built intent or
 * through MainActivity's floating menu, and its EventsFragment pages are searched row by row. List
 * pages load through loaders, so every lookup goes through waitForList, which alternates idling
 * the main looper with short sleeps until no loader runs. Results are checked on screen and by
 * reading the stored person back with ReportHelper.loadInterestedBundle. The student page is the
 * fragment that has arguments; the other page has none.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.service.common.DateUtils;

import events.EventsFragment;
import fabmenu.FloatingMenu;

/** J14-J16: interested persons added through the form, listed, searched, starred, grouped, deleted and picked. */
@RunWith(RobolectricTestRunner.class)
public class InterestedTest {
	/**
	 * Shared by every intent and DAO, so rows written in one step are visible to the screens
	 * opened in the next.
	 */
	private final ReportHelper.PublisherArgs publisher = new ReportHelper.PublisherArgs(0, "", true);

	/**
	 * Runs the main-looper tasks posted so far; work on other threads is not waited for.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The form as the list's add button opens it: first name typed, saved from the menu. */
	private long addPerson(String firstName, boolean student) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterestedDetailSave.class);
		publisher.putInIntent(intent);
		// Only students get this extra, which puts them on the page that
		// pickModeReturnsTheTappedRow searches with page(activity, true).
		if (student) intent.putExtra("Student", 1);
		InterestedDetailSave activity = Robolectric.buildActivity(InterestedDetailSave.class, intent).setup().get();
		idle();
		((EditText) activity.findViewById(R.id.interested_first_name)).setText(firstName);
		shadowOf(activity).clickMenuItem(R.id.save_button);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// With only a first name typed, FullName must equal that name alone; _id falls back to 0
		// if the form returned none.
		assertEquals(firstName, result.getStringExtra("FullName"));
		return result.getLongExtra("_id", 0);
	}

	private InterestedListActivity openList(Intent intent) {
		// The publisher is added on top of whatever extras the caller already set.
		publisher.putInIntent(intent);
		InterestedListActivity activity = Robolectric.buildActivity(InterestedListActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** The list as MainActivity's floating menu item 102 opens it. */
	private InterestedListActivity openList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		((FloatingMenu) ((ViewGroup) main.findViewById(R.id.layout_menu)).getChildAt(0)).findViewById(102).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(InterestedListActivity.class.getName(), intent.getComponent().getClassName());
		InterestedListActivity activity = Robolectric.buildActivity(InterestedListActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static EventsFragment page(InterestedListActivity activity, boolean students) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// The page is told apart by whether it has arguments at all: non-null arguments means
			// the student page.
			if (f instanceof EventsFragment && (f.getArguments() != null) == students) return (EventsFragment) f;
		}
		throw new AssertionError("no page");
	}

	/** Lets the page's background query finish and its result arrive. */
	private static void waitForList(EventsFragment page) {
		idle();
		// At most 200 rounds of 10 ms, about two seconds; it then returns even if a loader still
		// runs, and the caller's checks see whatever rows are loaded.
		for (int i = 0; i < 200 && LoaderManager.getInstance(page).hasRunningLoaders(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// The interrupt becomes a test failure because the checked exception cannot leave
				// this helper.
				throw new AssertionError(e);
			}
			idle();
		}
	}

	private static int indexOf(EventsFragment page, String name) {
		// Waiting first means every lookup sees the latest query, including one started by a sort,
		// search or group change.
		waitForList(page);
		ListView list = page.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Each adapter item is the cursor moved to that row, so FullName is read in place.
			Cursor row = (Cursor) list.getItemAtPosition(i);
			if (name.equals(row.getString(row.getColumnIndexOrThrow("FullName")))) return i;
		}
		// -1 means the name is not on the page, which the search and delete checks assert.
		return -1;
	}

	private ReportDao openDao() {
		ReportDao dao = new ReportDao(RuntimeEnvironment.getApplication(), false, publisher);
		dao.open();
		return dao;
	}

	@Test
	public void addedPersonIsListedFoundBySearchAndStarred() {
		// Only this id is kept, to read the Favorite flag back from storage later.
		long id = addPerson("Anna", false);
		addPerson("Bruno", false);
		InterestedListActivity activity = openList();
		EventsFragment page = page(activity, false);
		assertTrue(indexOf(page, "Anna") >= 0);
		assertTrue(indexOf(page, "Bruno") >= 0);

		// first-name sort (6) chosen again turns descending
		MenuItem byFirstName = shadowOf(activity).getOptionsMenu().findItem(6);
		activity.onOptionsItemSelected(byFirstName);
		assertTrue(indexOf(page, "Bruno") < indexOf(page, "Anna"));
		activity.onOptionsItemSelected(byFirstName);
		assertTrue(indexOf(page, "Anna") < indexOf(page, "Bruno"));

		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
		// Submitting the query reloads the page; a prefix of one first name keeps that person and
		// filters the other out.
		search.setQuery("Ann", true);
		assertTrue(indexOf(page, "Anna") >= 0);
		assertEquals(-1, indexOf(page, "Bruno"));

		// the row's star writes Favorite, a second tap clears it
		View row = page.getListView().getChildAt(indexOf(page, "Anna"));
		row.findViewById(R.id.imageFavorite).performClick();
		assertEquals(1, ReportHelper.loadInterestedBundle(id, activity).getInt("Favorite"));
		// The row view is looked up again after idling, since the tap can reload the list and
		// replace the old child views.
		idle();
		page.getListView().getChildAt(indexOf(page, "Anna")).findViewById(R.id.imageFavorite).performClick();
		assertEquals(0, ReportHelper.loadInterestedBundle(id, activity).getInt("Favorite"));
	}

	@Test
	public void theLinkedContactSurvivesRecreatingTheForm() {
		long id = addPerson("Hanna", false);
		// Only the round trip of this contact URI through the form is checked; no matching
		// address-book entry is needed.
		String contact = "content://com.android.contacts/contacts/lookup/hannakey/9";
		// the edit form as the list opens it, for a person linked to an address-book contact
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterestedDetailSave.class);
		publisher.putInIntent(intent);
		// The stored fields are copied into the intent, so the form opens on the existing id.
		intent.putExtras(ReportHelper.loadInterestedBundle(id, RuntimeEnvironment.getApplication()));
		intent.putExtra("IdContact", contact);
		ActivityController<InterestedDetailSave> form = Robolectric.buildActivity(InterestedDetailSave.class, intent).setup();
		idle();
		// Recreating destroys and rebuilds the activity, so the IdContact value must come back
		// after the rebuild for the save to write it.
		form.recreate();
		idle();
		shadowOf(form.get()).clickMenuItem(R.id.save_button);
		assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());
		// Reading the stored row rather than the form proves the contact was written to the
		// database.
		assertEquals(contact, ReportHelper.loadInterestedBundle(id, form.get()).getString("IdContact"));
	}

	@Test
	public void tappedRowOpensThePersonWithTheirVisits() {
		long id = addPerson("Greta", false);
		ReportDao dao = openDao();
		DateUtils.DateValue today = DateUtils.today(), next = DateUtils.today();
		// A week ahead, so the next-visit date differs from the visit's own date in the checks
		// below.
		next.addDays(7);
		// One return visit for the person, dated today at 10:00 with the planned next date; the
		// remaining arguments are passed as they stand.
		dao.insertReturnVisit(id, 0, true, dao.buildReturnVisitValues(id, today, "10:00", "Left a tract", 1, 0, next, "", "", 0, ""));
		dao.close();
		InterestedListActivity list = openList();
		EventsFragment page = page(list, false);
		int position = indexOf(page, "Greta");
		// The person's id is passed as the clicked row id.
		page.getListView().performItemClick(page.getListView().getChildAt(position), position, id);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(InterestedDetailActivity.class.getName(), intent.getComponent().getClassName());

		InterestedDetailActivity detail = Robolectric.buildActivity(InterestedDetailActivity.class, intent).setup().get();
		assertEquals("Greta", detail.getTitle().toString());
		ListView history = null;
		// Polls up to 200 times until the ReportFragment2 inside the detail screen has a view and
		// a non-empty list, since the history also loads in the background.
		for (int i = 0; i < 200 && (history == null || history.getCount() == 0); i++) {
			idle();
			for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
				if (f instanceof ReportFragment2 && f.getView() != null) history = ((ReportFragment2) f).getListView();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The visit is expected as the last item; the first child is the month header checked
		// below.
		Cursor visit = (Cursor) history.getItemAtPosition(history.getCount() - 1);
		assertEquals("Left a tract", visit.getString(visit.getColumnIndexOrThrow("Description")));
		// the month header reads month and year; the visit, its weekday with the full date and hour
		history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		// Measuring and laying out at a fixed 1080 by 4000 size creates the row views that
		// getChildAt reads; the height leaves room for the header and the visit.
		history.layout(0, 0, 1080, 4000);
		assertEquals(today.getMonthYearText(detail), ((TextView) history.getChildAt(0).findViewById(R.id.VisitMonth)).getText().toString());
		String date = ((TextView) history.getChildAt(history.getCount() - 1).findViewById(R.id.VisitDate)).getText().toString();
		// startsWith leaves room for the hour after the date without fixing its format.
		assertTrue(date, date.startsWith(today.getDayName(detail) + " " + today.getDateText(detail)));
		// and the planned next visit, its weekday with the full date
		assertEquals(next.getDayName(detail) + " " + next.getDateText(detail),
				((TextView) history.getChildAt(history.getCount() - 1).findViewById(R.id.VisitDateNext)).getText().toString());
	}

	@Test
	public void pickModeReturnsTheTappedRow() {
		long id = addPerson("Clara", true);
		// buildInterestedListIntent opens the list in pick mode, where a tap returns the row
		// instead of opening the detail screen.
		InterestedListActivity activity = openList(ReportHelper.buildInterestedListIntent(publisher, RuntimeEnvironment.getApplication()));
		EventsFragment students = page(activity, true);
		int position = indexOf(students, "Clara");
		ListView list = students.getListView();
		// The adapter's real row id is passed, so the returned _id can be compared with the saved
		// person's id.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getLongExtra("_id", 0));
	}

	/** Chooses the group with this id in the list's toolbar selector. */
	private static void selectGroup(InterestedListActivity screen, long groupId) {
		// The group selector is the action bar's custom view; its item ids are group ids,
		// including the -2, -3 and 0 entries used below.
		Spinner selector = (Spinner) screen.getSupportActionBar().getCustomView();
		for (int i = 0; i < selector.getCount(); i++) {
			// Matching is by item id, not position, so group order does not matter; with no
			// matching id the selection stays as it was.
			if (selector.getItemIdAtPosition(i) == groupId) selector.setSelection(i);
		}
		// Idling lets the selection listener run and start the page's reload before the next
		// lookup.
		idle();
	}

	/** Long-press menu entry on the person's row, confirmed in the dialog. */
	private static void contextAction(InterestedListActivity screen, EventsFragment page, String name, int itemId) throws Exception {
		int position = indexOf(page, name);
		ListView list = page.getListView();
		View row = list.getChildAt(position);
		// ContextMenuBuilder is a hidden framework class, so it is built by reflection to get a
		// real ContextMenu the screen can fill.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		// The AdapterContextMenuInfo carries the row's position and id, which
		// onContextItemSelected reads to find the person.
		screen.onCreateItemContextMenu(menu, row, new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position)));
		// true means the screen handled the chosen item.
		assertTrue(screen.onContextItemSelected(menu.findItem(itemId)));
		// Only item 13 has its exact confirmation text checked; every action here still expects a
		// dialog.
		if (itemId == 13) assertEquals("Are you sure you want to disable it?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Each action takes effect only after the latest dialog's positive button, so every itemId
		// passed here must open one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void personsAssignedToAGroupShowUnderItAndDeletedOnesGo() throws Exception {
		long id = addPerson("Dora", false);
		addPerson("Emil", false);
		ReportDao dao = openDao();
		// The group id is reused as IdParent for the picker and as the selector entry that lists
		// the group.
		long group = dao.findInterestedGroupId("North");
		dao.close();

		// multi-selection as the group dialog's search button opens it (request 1015)
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), InterestedListActivity.class);
		// These extras match what the group dialog sends for request 1015; IdParent is the group
		// found above.
		pick.putExtra("ForMultiSelection", true).putExtra("Interested", true).putExtra("Student", true).putExtra("IdParent", group);
		InterestedListActivity picker = openList(pick);
		EventsFragment page = page(picker, false);
		page.getListView().setItemChecked(indexOf(page, "Dora"), true);
		picker.findViewById(R.id.send_fab).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// With one person checked, ListIds is just that id as a string.
		assertEquals(String.valueOf(id), result.getStringExtra("ListIds"));

		InterestedListActivity screen = openList();
		// Handing the picker's result to the screen as request 1015 assigns the checked person to
		// the group.
		ReportHelper.handleActivityResult(1015, Activity.RESULT_OK, result, screen);
		page = page(screen, false);
		// the list opens on every active person ("All", -2), Dora in her group among them
		Spinner selector = (Spinner) screen.getSupportActionBar().getCustomView();
		assertEquals(-2L, selector.getSelectedItemId());
		assertEquals("All", selector.getSelectedItem().toString());
		assertTrue(indexOf(page, "Dora") >= 0);
		// Id 0 is the No group entry, which leaves out a person who is now in a group.
		selectGroup(screen, 0);
		assertEquals("No group", selector.getSelectedItem().toString());
		assertEquals(-1, indexOf(page, "Dora"));
		// The group's own entry lists only its members, so the person never assigned is missing.
		selectGroup(screen, group);
		assertTrue(indexOf(page, "Dora") >= 0);
		assertEquals(-1, indexOf(page, "Emil"));

		// removed from the group (13) she is only in the removed list (-3), where delete (12) is offered
		contextAction(screen, page, "Dora", 13);
		// Removal takes her off the group's page straight away.
		assertEquals(-1, indexOf(page, "Dora"));
		selectGroup(screen, -3);
		assertEquals("Disabled", selector.getSelectedItem().toString());
		assertTrue(indexOf(page, "Dora") >= 0);
		contextAction(screen, page, "Dora", 12);
		assertEquals(-1, indexOf(page, "Dora"));
		// loadInterestedBundle gives null for an id with no row, so delete removed the row instead
		// of only hiding it.
		assertNull(ReportHelper.loadInterestedBundle(id, screen));
	}
}
