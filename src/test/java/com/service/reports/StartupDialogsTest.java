package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The startup dialogs of MainActivity (CommonUtils.checkStartupDialogs): at most one per fresh
 * start, what's new after an update, the weekly prompts otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {
	private static final long DAY = 24 * 60 * 60;

	private SharedPreferences installedDaysAgo(int days, int lastVersion) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putLong("FirstInstall", DateUtils.nowSeconds() - days * DAY).putInt("lastVersion", lastVersion)
				.putInt("LastSDK", Build.VERSION.SDK_INT).commit();
		return prefs;
	}

	private static AlertDialog startAndGetDialog() {
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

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
}
