/*
 * Robolectric tests that call AlarmReceiver.onReceive directly with the action strings its alarms
 * and notification buttons carry. They then check the result in the shadow NotificationManager and
 * AlarmManager and, for the return visit, in the database. The monthly test covers notify then
 * delay. The return-visit test covers notify, delay, notify again and turn-off, and each step
 * relies on the state the previous one left.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.service.common.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/**
 * Reminders (J20): the five actions the app's alarms and notification buttons send to AlarmReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private Application app;
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Builds the explicit intent the receiver would get, copies in any extras, and delivers it on
	 * the test thread.
	 */
	private void receive(String action, Intent extras) {
		Intent intent = new Intent(app, AlarmReceiver.class).setAction(action);
		if (extras != null) intent.putExtras(extras);
		new AlarmReceiver().onReceive(app, intent);
	}

	@Test
	public void monthlyReminderNotifiesAndIsArmedForTheFirstOfNextMonth() {
		receive("com.service.report.notify", null);

		Notification n = notifications.getNotification(ReportHelper.reportNotificationId);
		assertNotNull(n);
		assertEquals("ReminderReport", n.getChannelId());
		assertEquals(1, n.actions.length);
		// The expected time is next month's first day at 12:00:00.000. Adding the month first
		// keeps a 31st from skipping a month: Calendar clamps to the shorter month's last day, and
		// day 1 is set afterwards.
		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, 1);
		first.set(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1, 12, 0, 0);
		first.set(Calendar.MILLISECOND, 0);
		assertEquals(first.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);

		// "repeat in a day": the notice goes, the same alarm comes back a day later
		long before = System.currentTimeMillis();
		receive("com.service.report.delay", null);
		assertNull(notifications.getNotification(ReportHelper.reportNotificationId));
		// Still one alarm: the delay rearms the same alarm rather than adding a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		long delay = alarms.getNextScheduledAlarm().triggerAtTime - before;
		assertTrue(delay >= 24 * 3600000L - 1000 && delay <= 24 * 3600000L + 60000);
	}

	@Test
	public void returnVisitReminderDelayAndStop() {
		ReportHelper.PublisherArgs publisher = new ReportHelper.PublisherArgs(0, "Me", true);
		ReportDao dao = new ReportDao(app, false, publisher);
		dao.open();
		// A person is saved first because the return visit needs its row id, which is read back by
		// first name.
		dao.saveInterested("Ann", "Lee", null, null, 0L, 0, null, null, null, null, null, null, null);
		long person;
		try (Cursor c = dao.rawQuery("SELECT _id FROM interested WHERE FirstName=?", new String[]{"Ann"})) {
			c.moveToFirst();
			person = c.getLong(0);
		}
		DateUtils.DateValue next = DateUtils.today();
		next.addDays(3);
		// The next visit is three days from today at 18:00, far enough away for the notification
		// to offer the delay action checked below.
		ContentValues values = dao.buildReturnVisitValues(person, DateUtils.today(), "10:00", "First call",
				1, 0, next, "18:00", "Bring the brochure", 1, null);
		long visit = dao.insertReturnVisit(person, 0, false, values);
		dao.close();
		// The test looks the notification up by the id that ReportHelper.requestCodeForStudy
		// derives from the visit id.
		int id = ReportHelper.requestCodeForStudy(visit);
		Intent extras = new Intent();
		extras.putExtra("idReturnVisit", visit);
		extras.putExtra("idPublisher", 0L);
		extras.putExtra("HoursRemind", ReturnVisitEditFragment.getDayHours(0));

		receive("com.service.returnvisit.notify", extras);
		Notification n = notifications.getNotification(id);
		assertNotNull(n);
		assertEquals("ReminderReturnVisit", n.getChannelId());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Ann"));
		// more than 12 hours away: "in 2 hours", and "stop reminder"
		assertEquals(2, n.actions.length);
		assertEquals(app.getResources().getQuantityString(R.plurals.delay_return_visit, 2, 2), n.actions[0].title.toString());

		long before = System.currentTimeMillis();
		// The delay action reads its number of hours from this extra.
		extras.putExtra("Hours", 2);
		receive("com.service.returnvisit.delay", extras);
		assertNull(notifications.getNotification(id));
		long delay = alarms.getNextScheduledAlarm().triggerAtTime - before;
		assertTrue(delay >= 2 * 3600000L - 1000 && delay <= 2 * 3600000L + 60000);

		// Notify runs again so that turn-off has a shown notification and an armed alarm to clear.
		receive("com.service.returnvisit.notify", extras);
		receive("com.service.returnvisit.turnoff", extras);
		assertNull(notifications.getNotification(id));
		assertNull(alarms.getNextScheduledAlarm());
		// A fresh DAO reads the stored row, showing that turn-off wrote Remind 0 to the database
		// and did not only remove the alarm.
		ReportDao check = new ReportDao(app, true, publisher);
		check.open();
		try (Cursor c = check.rawQuery("SELECT Remind FROM returnvisits WHERE _id=?", new String[]{String.valueOf(visit)})) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		}
	}
}
