/*
 * Arms and clears the reminders' wake-up alarms through the system AlarmManager, choosing exact or
 * inexact alarms by Android version. cancel only clears an alarm when it is given a PendingIntent
 * that matches the one passed to schedule.
 */
package support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Sets and removes the wake-up alarms of the return-visit reminders.
 */
public class AlarmScheduler {

	/**
	 * Exact when the system allows exact alarms, otherwise as close as the system permits. The
	 * message (the visit hour for the reminder at the visit time, else null) is not needed to set
	 * the alarm.
	 */
	public static void schedule(Context context, long time, PendingIntent intent, String message) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The API 31 check must come first, because canScheduleExactAlarms exists only from then
		// on. Without the exact-alarm grant the inexact call is used, and the system may defer
		// that alarm.
		if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) {
			manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
		} else if (Build.VERSION.SDK_INT >= 23) {
			manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
		} else {
			manager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
		}
	}

	public static void cancel(Context context, PendingIntent intent) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(intent);
		// Cancelling the PendingIntent as well means it can no longer be sent, on top of removing
		// the armed alarm.
		intent.cancel();
	}
}
