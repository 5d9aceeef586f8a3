/*
 * Robolectric tests that seed default preferences, start MainActivity, and check which startup
 * dialog or drawer entry appears and what preferences or alarms it leaves behind. The preferences
 * must be seeded before the activity is built. startAndGetDialog idles the main looper so that
 * dialogs posted after setup exist before the latest one is read. ShadowUpdateManagerFactory
 * returns whatever fake the test stored in its static field.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.service.common.NavigationDrawerFragment;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * The startup dialogs of MainActivity (CommonUtils.checkStartupDialogs): at most one per fresh
 * start, what's new after an update, the weekly prompts otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {
	/**
	 * Seconds per day, in the unit of DateUtils.nowSeconds; an int day count times this long stays
	 * long, so 400 days gives 34560000 without overflow.
	 */
	private static final long DAY = 24 * 60 * 60;

	/**
	 * commit writes synchronously, so the values are in place before the activity reads them.
	 */
	private SharedPreferences installedDaysAgo(int days, int lastVersion) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putLong("FirstInstall", DateUtils.nowSeconds() - days * DAY).putInt("lastVersion", lastVersion)
				.putInt("LastSDK", Build.VERSION.SDK_INT).commit();
		return prefs;
	}

	/**
	 * Returns the newest dialog of the whole test, so after a start that shows none it is still
	 * the earlier one.
	 */
	private static AlertDialog startAndGetDialog() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Play's own fake update manager stands in for the store, which is not here. */
	@Implements(AppUpdateManagerFactory.class)
	public static class ShadowUpdateManagerFactory {
		/**
		 * Set by the test before the activity exists; create returns this object for any context.
		 */
		static FakeAppUpdateManager manager;

		@Implementation
		protected static AppUpdateManager create(Context context) {
			return manager;
		}
	}

	/**
	 * With 1502 recorded and 1503 in the fake store, it polls at most 500 times with 10 ms sleeps,
	 * about five seconds, until the drawer has a selection, then looks for an item whose id is -9.
	 */
	@Test
	@Config(shadows = ShadowUpdateManagerFactory.class)
	public void minorUpdateInTheStoreOnAPlainStartShowsTheHiddenDrawerEntry() throws InterruptedException {
		installedDaysAgo(400, 1502);
		ShadowUpdateManagerFactory.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
		ShadowUpdateManagerFactory.manager.setUpdateAvailable(1503);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		for (int i = 0; i < 500 && drawer.getSelectedItem() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) drawer.getView();
		boolean shown = false;
		for (int i = 0; i < list.getCount(); i++) shown |= list.getItemIdAtPosition(i) == -9;
		assertTrue(shown);
	}

	/**
	 * From lastVersion 1500, the dialog names 15.0.2, skips the first changelog entry and holds
	 * the next two. It also stores 1502 so the dialog does not come back.
	 */
	@Test
	public void updateShowsTheNewerChangelogsOnce() {
		SharedPreferences prefs = installedDaysAgo(400, 1500);
		AlertDialog dialog = startAndGetDialog();
		ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
		assertEquals("What's new in 15.0.2", shadow.getTitle().toString());
		String message = shadow.getMessage().toString();
		String[] changelogs = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.changelogs);
		assertFalse(message.contains(changelogs[0]));
		assertTrue(message.contains(changelogs[1]) && message.contains(changelogs[2]));
		assertEquals(1502, prefs.getInt("lastVersion", 0));
	}

	/**
	 * Because lastVersion is already 1502, no what's-new dialog is due. The negative button must
	 * set the due time 7 days (604800 s) ahead, within 60 s, and fill LastWeekNews.
	 */
	@Test
	public void weeklyPromptOffersOnlineBackupAndLaterPostponesIt() {
		SharedPreferences prefs = installedDaysAgo(400, 1502);
		prefs.edit().putBoolean("DontAskToShow", true).commit();
		AlertDialog dialog = startAndGetDialog();
		ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onlineBackupTitle), shadow.getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		long due = prefs.getLong("AskToEnabledLastTime3", 0);
		assertTrue(Math.abs(due - (DateUtils.nowSeconds() + 7 * DAY)) < 60);
		assertFalse(prefs.getString("LastWeekNews", "").isEmpty());
	}

	/**
	 * LastWeekNews holds the current year and week joined by a dot, so the report dialog shows
	 * instead; assertSame proves the next start opens no newer dialog.
	 */
	@Test
	public void reportReminderIsArmedAtStartAndItsDialogDoesNotReturnOnTheNextStart() {
		Calendar now = Calendar.getInstance();
		SharedPreferences prefs = installedDaysAgo(400, 1502);
		prefs.edit().putString("LastWeekNews", now.get(Calendar.YEAR) + "." + now.get(Calendar.WEEK_OF_YEAR)).commit();
		AlertDialog dialog = startAndGetDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_disable_report),
				org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Math.abs(prefs.getLong("RemindReportLastTime", 0) - (DateUtils.nowSeconds() + 3 * DAY)) < 60);
		assertSame(dialog, startAndGetDialog());

		// the monthly reminder is armed for the 1st of next month without opening the settings
		ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, 1);
		// add rolls December into January of the next year, and set then fixes day 1 at 12:00:00,
		// so from the 31st or any other day the target is the next month's first at noon.
		first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1, 12, 0, 0);
		first.set(Calendar.MILLISECOND, 0);
		assertEquals(first.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
	}
}
