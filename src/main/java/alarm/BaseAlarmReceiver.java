/*
 * Schedules and cancels RTC_WAKEUP alarms, which fire at a wall-clock time and wake the device.
 * All three static methods fetch AlarmManager from the given context, and an alarm set with a
 * PendingIntent is cancelled by passing that same PendingIntent to cancelAlarm. onReceive does
 * nothing here, so a subclass has to supply the work.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Receiver base over AlarmManager: wake-up alarms at a calendar time, exact when the system allows
 * it, and their cancelling.
 */
public class BaseAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public static void setAlarm(Context context, Calendar time, PendingIntent intent) {
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), intent);
	}

	/** Falls back to an inexact alarm when exact alarms are not allowed (API 31+). */
	public static void setExactAlarm(Context context, Calendar time, PendingIntent intent) {
		AlarmManager manager = getAlarmManager(context);
		// canScheduleExactAlarms exists from API 31 on; when it is false the alarm is still set
		// but may fire late, and AllowWhileIdle still lets it fire during Doze.
		if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
			manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), intent);
		} else if (Build.VERSION.SDK_INT >= 23) {
			// This covers API 23-30, and API 31+ with the permission; below 23 only setExact
			// exists.
			manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), intent);
		} else {
			manager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), intent);
		}
	}

	public static void cancelAlarm(Context context, PendingIntent intent) {
		getAlarmManager(context).cancel(intent);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
