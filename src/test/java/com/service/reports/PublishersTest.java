/*
 * Drives the publishers screens through Robolectric. Each test starts MainActivity, taps drawer
 * entries by their adapter id, and replays each returned activity request by building the target
 * activity from its intent and handing the result back with receiveResult. Shared helpers find the
 * drawer list, the PublisherListFragment rows and the action-bar spinner. They also build a
 * context menu by hand so a row's long-press actions can be confirmed through the latest alert
 * dialog. Much of the work finishes on later looper turns, so waitFor polls a condition while
 * draining the main looper before anything is asserted.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.service.common.NavigationDrawerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.events.PublisherListFragment;

/** J13, J28: publishers added from the drawer, listed, disabled, deleted, with their launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class PublishersTest {
	/**
	 * Helpers and tests share this one application context, so the shortcuts and preferences read
	 * here are the ones the activities wrote.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** FileProvider keeps the folders of the first test that shared a file, but each test has its own. */
	@Before
	@After
	public void forgetSharedFolders() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so it must be made accessible; get(null) works because it is
		// static. Running in both @Before and @After also keeps a failing test from leaving
		// entries behind.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Gives the condition up to 300 rounds of 10 ms, about three seconds. It never fails on its
	 * own, so callers assert the condition afterwards to report a timeout.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A final idle delivers whatever the last round posted, even when the loop stopped because
		// the condition already held.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView drawerList(MainActivity main) {
		// The drawer fragment's root view is cast straight to ListView, so that view must be the
		// list itself.
		return (ListView) ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getView();
	}

	/**
	 * Matches adapter item ids rather than positions, because rows move as publishers are added or
	 * sorted; returns -1 when the id is absent.
	 */
	private static int positionOf(ListView list, long id) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) return i;
		}
		return -1;
	}

	/** Taps the drawer entry with this id and returns the activity request it makes. */
	private static ShadowActivity.IntentForResult tapDrawer(MainActivity main, long id) {
		ListView list = drawerList(main);
		// A null view is enough here: performItemClick still passes the position and id to the
		// list's item click listener.
		list.performItemClick(null, positionOf(list, id), id);
		// Drawer entries start their activity for a result, so the intent and request code are
		// taken from the shadow's queue of for-result starts.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static MainActivity startMain() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The drawer fills after setup; while it is empty, positionOf would return -1 for every
		// id.
		waitFor(() -> drawerList(main).getCount() > 0);
		return main;
	}

	private static PublisherListFragment page(PublisherListActivity screen) {
		// Returns null when no PublisherListFragment is attached, which rows treats as an empty
		// list.
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof PublisherListFragment) return (PublisherListFragment) f;
		}
		return null;
	}

	private static List<Long> rows(PublisherListActivity screen) {
		List<Long> ids = new ArrayList<>();
		PublisherListFragment page = page(screen);
		// Covers both a missing fragment and an adapter not yet set by its loader, so rows can be
		// polled inside waitFor before the data arrives.
		if (page != null && page.getListAdapter() != null) {
			for (int i = 0; i < page.getListAdapter().getCount(); i++) ids.add(page.getListAdapter().getItemId(i));
		}
		return ids;
	}

	private static void select(PublisherListActivity screen, long optionId) {
		// The spinner is the action bar's custom view. Every option whose item id equals optionId
		// is selected, so the last match wins; the idle then lets the selection listener run.
		Spinner selector = (Spinner) screen.getSupportActionBar().getCustomView();
		for (int i = 0; i < selector.getCount(); i++) {
			if (selector.getItemIdAtPosition(i) == optionId) selector.setSelection(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-press menu entry on the publisher's row, confirmed in its dialog. */
	private static void contextAction(PublisherListActivity screen, long id, int itemId) throws Exception {
		ListView list = page(screen).getListView();
		int position = positionOf(list, id);
		// getChildAt counts from the first visible row, so this row matches the adapter position
		// only while the list is unscrolled.
		View row = list.getChildAt(position);
		// ContextMenu is an interface, so the platform's internal menu builder is created
		// reflectively to get a real menu that onCreateItemContextMenu can fill.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		screen.onCreateItemContextMenu(menu, row, new AdapterView.AdapterContextMenuInfo(row, position, id));
		assertNotNull("menu item " + itemId, menu.findItem(itemId));
		// onContextItemSelected must claim the item; it opens a confirmation dialog whose positive
		// button is clicked next.
		assertTrue(screen.onContextItemSelected(menu.findItem(itemId)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> shortcutIds() {
		List<String> ids = new ArrayList<>();
		// Shortcut ids are strings, so the tests compare them with String.valueOf of a publisher
		// id.
		for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) ids.add(info.getId());
		return ids;
	}

	private static PublisherListActivity openList(MainActivity main) throws InterruptedException {
		// Drawer id -2 must start PublisherListActivity with request code 8. The screen is then
		// built from that same intent and awaited until its first rows load.
		ShadowActivity.IntentForResult open = tapDrawer(main, -2);
		assertEquals(PublisherListActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(8, open.requestCode);
		PublisherListActivity screen = Robolectric.buildActivity(PublisherListActivity.class, open.intent).setup().get();
		waitFor(() -> !rows(screen).isEmpty());
		return screen;
	}

	@Test
	public void aPublisherAddedFromTheDrawerIsListedWithItsShortcuts() throws Exception {
		MainActivity main = startMain();
		// Drawer id -3 opens the publisher form for a new publisher.
		ShadowActivity.IntentForResult add = tapDrawer(main, -3);
		assertEquals(PublisherDetailSave.class.getName(), add.intent.getComponent().getClassName());

		PublisherDetailSave form = Robolectric.buildActivity(PublisherDetailSave.class, add.intent).setup().get();
		// a publisher needs a first name
		shadowOf(form).clickMenuItem(R.id.menu_save_publisher);
		// Saving with no first name leaves the form open. Only once the names are filled does it
		// finish with RESULT_OK and the new row's _id, which must be positive.
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.txtPublisherFirstName)).setText("Zoe");
		((EditText) form.findViewById(R.id.txtPublisherLastName)).setText("Adams");
		shadowOf(form).clickMenuItem(R.id.menu_save_publisher);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
		assertTrue(id > 0);

		// Hands the form's result to MainActivity as the system would; the drawer must then list
		// an entry with the new id.
		shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		waitFor(() -> positionOf(drawerList(main), id) >= 0);
		assertTrue(positionOf(drawerList(main), id) >= 0);

		// report shortcut to ServiceDetailSave; the single notify shortcut (first publisher) to MainActivity
		assertTrue(shortcutIds().contains(String.valueOf(id)));
		// For a publisher with id 1 this expects "-1001" to be absent while "-1000" exists, so
		// there is one notify shortcut in all, not one per publisher.
		assertFalse(shortcutIds().contains(String.valueOf(-1000L - id)));
		assertTrue(shortcutIds().contains("-1000"));
		// The component of each shortcut's intent tells the two kinds apart.
		for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
			if (info.getId().equals(String.valueOf(id)))
				assertEquals(ServiceDetailSave.class.getName(), info.getIntent().getComponent().getClassName());
			if (info.getId().equals("-1000"))
				assertEquals(MainActivity.class.getName(), info.getIntent().getComponent().getClassName());
		}

		// more publishers than launcher slots: the shortcuts stay within the limit
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		ReportDao dao = new ReportDao(app, false);
		try {
			dao.open();
			// Inserting as many extra publishers as the launcher allows pushes the candidates past
			// the limit, yet the dynamic shortcut count must still fit.
			for (int i = 0; i < shortcuts.getMaxShortcutCountPerActivity(); i++) dao.insertPublisherByName("Extra " + i);
		} finally {
			dao.close();
		}
		assertTrue(shortcuts.getDynamicShortcuts().size() <= shortcuts.getMaxShortcutCountPerActivity());

		PublisherListActivity screen = openList(main);
		assertTrue(rows(screen).contains(id));
		// Id 0 is the default publisher, which appears alongside the new one in the active list.
		assertTrue(rows(screen).contains(0L));

		// a tap on the row edits the publisher
		ListView list = page(screen).getListView();
		list.performItemClick(null, positionOf(list, id), id);
		ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		// A row tap starts the editor with request code 3, prefilled from the stored publisher.
		assertEquals(3, edit.requestCode);
		PublisherDetailSave editor = Robolectric.buildActivity(PublisherDetailSave.class, edit.intent).setup().get();
		EditText first = editor.findViewById(R.id.txtPublisherFirstName);
		assertEquals("Zoe", first.getText().toString());
		first.setText("Zoey");
		shadowOf(editor).clickMenuItem(R.id.menu_save_publisher);
		shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		// The list reloads after the result, so the stored first name is polled rather than the
		// row text.
		waitFor(() -> ReportHelper.loadServiceBundle(id, screen).getString("FirstName").equals("Zoey"));
		assertEquals("Zoey", ReportHelper.loadServiceBundle(id, screen).getString("FirstName"));

		// sorted by last name, then the same item again turns the order round
		android.view.Menu menu = shadowOf(screen).getOptionsMenu();
		// Menu item 7 sorts by last name and picking it again flips the direction. Both the item
		// and the direction are then kept in the "publishers" preferences, as checked below.
		screen.onOptionsItemSelected(menu.findItem(7));
		// the default publisher has no last name
		waitFor(() -> rows(screen).get(0) == 0L);
		List<Long> ascending = new ArrayList<>(rows(screen));
		assertEquals(0L, (long) ascending.get(0));
		screen.onOptionsItemSelected(menu.findItem(7));
		waitFor(() -> rows(screen).get(0) != 0L);
		List<Long> descending = new ArrayList<>(rows(screen));
		java.util.Collections.reverse(descending);
		// Reversing the descending ids must give back the ascending ids exactly, so the whole
		// order is turned round, not just its first row.
		assertEquals(ascending, descending);
		assertEquals(7, app.getSharedPreferences("publishers", 0).getInt("IdMenuSort", 0));
		assertFalse(app.getSharedPreferences("publishers", 0).getBoolean("sortASC", true));

		// the list shared as a sheet
		while (shadowOf(screen).getNextStartedActivity() != null) ;
		shadowOf(screen).clickMenuItem(R.id.menu_share_list);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The chooser wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM must carry the
		// shared sheet.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// the search box keeps only the matching names
		((androidx.appcompat.widget.SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("zoey", true);
		waitFor(() -> rows(screen).size() == 1);
		assertEquals(1, rows(screen).size());
		assertEquals(id, (long) rows(screen).get(0));
	}

	@Test
	public void disabledPublishersMoveToTheDisabledListWhereOnlyTheDefaultOneCannotBeDeleted() throws Exception {
		// The publisher is inserted straight through the DAO before MainActivity starts, so it is
		// there when the list first loads.
		ReportDao dao = new ReportDao(app, false);
		long id;
		try {
			dao.open();
			id = dao.insertPublisherByName("Yann Berg");
		} finally {
			dao.close();
		}
		MainActivity main = startMain();
		PublisherListActivity screen = openList(main);
		waitFor(() -> rows(screen).contains(id));
		assertTrue(rows(screen).contains(id));

		// disable (13) in the active list
		contextAction(screen, id, 13);
		waitFor(() -> !rows(screen).contains(id));
		assertFalse(rows(screen).contains(id));
		// The default publisher, id 0, can be disabled like any other.
		contextAction(screen, 0, 13);
		waitFor(() -> !rows(screen).contains(0L));

		// Spinner option -3 shows the disabled list, where both disabled rows must now appear.
		select(screen, -3);
		waitFor(() -> rows(screen).contains(id) && rows(screen).contains(0L));
		assertTrue(rows(screen).contains(id));
		assertTrue(rows(screen).contains(0L));

		// delete (12) in the disabled list: the default publisher stays, with its message
		contextAction(screen, 0, 12);
		// For id 0 the confirmation leads to a second dialog with this message, and the
		// publisher's data still loads afterwards.
		assertEquals(app.getString(R.string.cannot_delete_default_publisher), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(ReportHelper.loadServiceBundle(0, screen));

		contextAction(screen, id, 12);
		waitFor(() -> !rows(screen).contains(id));
		assertFalse(rows(screen).contains(id));
		// loadServiceBundle returns null once the row is gone, and both shortcut ids derived from
		// the id go with it.
		assertEquals(null, ReportHelper.loadServiceBundle(id, screen));
		assertFalse(shortcutIds().contains(String.valueOf(id)));
		assertFalse(shortcutIds().contains(String.valueOf(-1000L - id)));
		// A successful deletion also sets RESULT_OK on the list screen.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// a list pick (request 4) that comes back without its ids shows the message
		screen.onActivityResult(4, Activity.RESULT_OK, null);
		// Passing null data means the result carries no ids at all.
		assertEquals(app.getString(R.string.no_items_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
