/*
 * Receives this app's alarm and notification-action broadcasts and sends each one to a handler by
 * its action string. A report-notify alarm posts the monthly report reminder and then sets the
 * alarm for the next month. A return-visit notify builds a reminder from a stored bundle and adds
 * delay and turn-off actions. Those actions come back to this receiver as broadcasts. The delay
 * handlers cancel the visible notification and set a new alarm. Each cancel uses the same
 * notification id the show methods used, so the show and cancel ids must stay in step.
 */
package com.service.reports;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreference;

import alarm.BaseAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import notification.NotificationHelper;
import util.ErrorReporter;

public class AlarmReceiver extends BaseAlarmReceiver {

    /**
     * Cancelling works only because getReportPendingIntent builds the same intent (action,
     * category, request code) that was used to set the alarm.
     */
    public static void cancelReportAlarm(Context context) {
        BaseAlarmReceiver.cancelAlarm(context, getReportPendingIntent(context));
    }

    private void onReportDelay(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the reminder that the delay button was pressed on, before the next one is
        // scheduled.
        manager.cancel(ReportHelper.reportNotificationId);

        Calendar day = Calendar.getInstance();
        // The reminder comes back 24 hours from now, reusing the report-notify PendingIntent so it
        // replaces any pending monthly alarm.
        day.add(Calendar.DATE, 1);

        setAlarm(context, day, AlarmReceiver.getReportPendingIntent(context));
    }

    private void onReturnVisitDelay(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Bundle.getLong and getInt return 0 for any key that is missing.
        long idReturnVisit = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");
        int hoursReminder = bundle.getInt("HoursRemind");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification was shown under this id by showReturnVisitNotification, so the same
        // request-code helper must be used here.
        manager.cancel(ReportHelper.requestCodeForStudy(idReturnVisit));

        Calendar time = Calendar.getInstance();
        // "Hours" was set to 1 or 2 when the notification was built; the new time is now plus that
        // many hours.
        time.add(Calendar.HOUR, bundle.getInt("Hours"));

        setExactAlarm(context, time, ReturnVisitEditFragment.createPendingIntent(context, idReturnVisit, idPublisher, hoursReminder));
    }

    private static PendingIntent getReportPendingIntent(Context context) {
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and action, so
        // setting the alarm again replaces the earlier one instead of adding a second.
        return AlarmReceiver.getNotifyPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getNotifyPendingIntent(Context context, int flags) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.report.notify");

        return CommonUtils.createBroadcastPendingIntent(context, ReportHelper.reportAlarmRequestCode, intent, flags);
    }

    private static PendingIntent buildReturnVisitPendingIntent(Context context, ReportHelper.PublisherArgs publisherArgs,
                                                               long idInterested, String name, int student, int favorite, long idReturnVisit, long idService) {

        TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
        Intent intent = ReportHelper.buildInterestedDetailIntent(publisherArgs, context, idInterested, name, student, favorite, idReturnVisit, idService, false);

        taskBuilder.addNextIntent(intent);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this per-visit request code, so
        // tapping the notification opens the detail screen with the current extras.
        return CommonUtils.getStackPendingIntent(taskBuilder, ReportHelper.requestCodeForLocation(idReturnVisit), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent buildMainActivityIntent(Context context) {
        Intent repeat = new Intent(context, MainActivity.class);
        // The boolean extra lets MainActivity tell that it was opened from the report reminder.
        repeat.putExtra("com.service.report.notify", true);

        return CommonUtils.createActivityPendingIntent(context, ReportHelper.reportOpenRequestCode, repeat, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showReportNotification(Context context) {
        Intent repeat = new Intent(context, AlarmReceiver.class);
        repeat.addCategory(Intent.CATEGORY_DEFAULT);
        repeat.setAction("com.service.report.delay");
        // The delay button broadcasts back to this receiver with the report-delay action, which
        // onReportDelay handles.
        PendingIntent repeatIntent = CommonUtils.createBroadcastPendingIntent(context, ReportHelper.reportDelayRequestCode, repeat, 0);

        NotificationHelper.Action repeatAction = new NotificationHelper.Action(R.drawable.ic_repeat, context.getString(R.string.repeat_in_day), repeatIntent);

        // Auto-cancel removes the notification when it is tapped. The id passed to show is the one
        // onReportDelay cancels.
        NotificationHelper.Builder builder = new NotificationHelper.Builder(context, NotificationHelper.createChannel(context, "ReminderReport", R.string.reminders_report)).setContentTitle(context.getString(R.string.reminder_notice)).setContentText(context.getString(R.string.please_send_report))
                .setTicker(context.getString(R.string.reminder_notice)).setSmallIcon(R.drawable.ic_notification).setColor(context.getResources().getColor(R.color.colorPrimary))
                .addAction(repeatAction).setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSubText(ReportHelper.getReminderTitle(context))
                .setContentIntent(buildMainActivityIntent(context));

        builder.show(context, ReportHelper.reportNotificationId);
    }

    private static void showReturnVisitNotification(Context context, long idReturnVisit, int hoursReminder) {
        // A null bundle means the visit could not be loaded, and then no notification is posted.
        Bundle bundle = ReportHelper.loadReturnVisitBundle(idReturnVisit, context);

        if (bundle != null) {

            // Defaults to -1 when the bundle has no publisher id.
            long idPublisher = bundle.getLong("idPublisher", -1);

            ReportHelper.PublisherArgs publisherArgs = new ReportHelper.PublisherArgs(context, idPublisher, true);

            DateUtils.DateValue date = new DateUtils.DateValue(bundle, "Next");
            long idInterested = bundle.getLong("idInterested");
            String name = bundle.getString("FullName");
            int student = bundle.getInt("Student");
            int favorite = bundle.getInt("Favorite");

            String title = bundle.getString("DescriptionNext");
            String timeText = bundle.getString("HourNext");
            // String.concat throws on a null argument, so a missing time becomes empty. The third
            // line then reads as the date text with a trailing space.
            if (timeText == null) {
                timeText = "";
            }

            // These become the expanded text lines: description, next-visit description, then date
            // and time.
            List<String> lines = new ArrayList<>();
            lines.add(bundle.getString("Description"));
            lines.add(bundle.getString("DescriptionNext"));
            lines.add(date.getDateText(context).concat(" ").concat(timeText));

            NotificationChannel channel = NotificationHelper.createChannel(context, "ReminderReturnVisit", R.string.return_visits);

            NotificationHelper.Builder builder = new NotificationHelper.Builder(context, channel).setContentTitle(name)
                    .setContentText(title).setTicker(context.getString(R.string.return_visit)).setSmallIcon(R.drawable.ic_return_visit)
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(buildReturnVisitPendingIntent(context, publisherArgs, idInterested, name, student, favorite, idReturnVisit, bundle.getLong("idService")))
                    .setSubText(ReportHelper.getReminderTitle(context))
                    .setLines(lines);

            Bitmap bitmap = null;
            // The contact thumbnail is tried only when READ_CONTACTS is granted; otherwise bitmap
            // stays null and no large icon is set.
            if (CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                String thumbUri = bundle.getString("thumbnailUri");
                bitmap = ButtonContact.loadThumbnail(context, thumbUri);
            }
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }

            long reminderTime = ReturnVisitEditFragment.nextVisitMillis(date, timeText);
            long now = Calendar.getInstance().getTimeInMillis();

            // delay by two hours when the visit is more than 12 hours away, else by one
            int hours = 1;
            // Integer division rounds down to whole hours. For example, 13.5 hours ahead gives
            // 48600000 / 3600000 = 13, which is over 12, so hours is 2. At 12.9 hours it is 12, so
            // hours stays 1. A visit time already past also keeps 1.
            if (now < reminderTime && (int) ((reminderTime - now) / 3600000L) > 12) {
                hours = 2;
            }

            Intent delay = new Intent(context, AlarmReceiver.class);
            delay.addCategory(Intent.CATEGORY_DEFAULT);
            delay.setAction("com.service.returnvisit.delay");
            delay.putExtra("idReturnVisit", idReturnVisit);
            delay.putExtra("idPublisher", publisherArgs.getId());
            delay.putExtra("Hours", hours);
            delay.putExtra("HoursRemind", hoursReminder);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // request code, so "Hours" always reflects the current calculation.
            PendingIntent delayIntent = CommonUtils.createBroadcastPendingIntent(context, ReportHelper.requestCodeForTime(idReturnVisit, hoursReminder), delay, PendingIntent.FLAG_UPDATE_CURRENT);
            // hours is both the plural quantity and the format argument, for example 2 picks the
            // plural form and fills in "2".
            String delayText = context.getResources().getQuantityString(R.plurals.delay_return_visit, hours, hours);

            NotificationHelper.Action delayAction = new NotificationHelper.Action(R.drawable.ic_report_history, delayText, delayIntent);
            builder.addAction(delayAction);

            Intent turnOff = new Intent(context, AlarmReceiver.class);
            turnOff.addCategory(Intent.CATEGORY_DEFAULT);
            turnOff.setAction("com.service.returnvisit.turnoff");
            turnOff.putExtra("idReturnVisit", idReturnVisit);
            turnOff.putExtra("idPublisher", publisherArgs.getId());

            // The turn-off action has its own per-visit request code, so it does not collide with
            // the delay action's PendingIntent.
            PendingIntent turnOffIntent = CommonUtils.createBroadcastPendingIntent(context, ReportHelper.requestCodeForGroup(idReturnVisit), turnOff, 0);
            String turnOffText = context.getString(R.string.stop_reminder_return_visit);

            NotificationHelper.Action turnOffAction = new NotificationHelper.Action(R.drawable.ic_line_off, turnOffText, turnOffIntent);
            builder.addAction(turnOffAction);

            // Both delay and turn-off cancel this same id.
            builder.show(context, ReportHelper.requestCodeForStudy(idReturnVisit));
        }
    }

    private static void onReturnVisitNotify(Context context, Bundle extras) {
        if (extras == null) {
            return;
        }
        // Missing extras fall back to 0 hours and visit id -1.
        int hoursReminder = extras.getInt("HoursRemind", 0);
        long idReturnVisit = extras.getLong("idReturnVisit", -1);

        showReturnVisitNotification(context, idReturnVisit, hoursReminder);
    }

    public static void scheduleReportReminder(Context context) {
        boolean enabled = GeneralPreference.IsRemindReportEnabled(context);
        // If the preference is off, this cancels the pending report alarm instead of setting one.
        scheduleMonthlyReport(context, enabled);
    }

    public static void scheduleMonthlyReport(Context context, boolean enabled) {
        if (enabled) {

            Calendar day = Calendar.getInstance();
            // The month is advanced before the day is set to 1, so the result is noon on the first
            // of next month. For example, 31 January becomes late February after the add, then 1
            // February 12:00:00.000.
            day.add(Calendar.MONTH, 1);
            day.set(Calendar.DAY_OF_MONTH, 1);// set at first of the Month
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            setAlarm(context, day, AlarmReceiver.getReportPendingIntent(context));
        } else {
            cancelReportAlarm(context);
        }
    }

    private void clearReminder(Context context, long idReturnVisit) {
        // Database errors are reported, not thrown, and the DAO is closed in every case.
        ReportDao db = new ReportDao(context, false);
        try {

            db.open();
            db.clearReminder(idReturnVisit);
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            db.close();
        }
    }

    private void onReturnVisitTurnOff(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        long idReturnVisit = bundle.getLong("idReturnVisit");
        long idPublisher = bundle.getLong("idPublisher");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is removed first. The stored reminder is then cleared and every alarm
        // for this visit and publisher is cancelled, so the reminder does not return.
        manager.cancel(ReportHelper.requestCodeForStudy(idReturnVisit));

        clearReminder(context, idReturnVisit);
        ReturnVisitEditFragment.cancelAllAlarms(context, idPublisher, idReturnVisit);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver's handling runs before this class dispatches on the action.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        if (action.equals("com.service.returnvisit.delay")) {
            onReturnVisitDelay(context, intent);
        } else if (action.equals("com.service.returnvisit.turnoff")) {
            onReturnVisitTurnOff(context, intent);
        } else if (action.equals("com.service.returnvisit.notify")) {
            onReturnVisitNotify(context, intent.getExtras());
        } else if (action.equals("com.service.report.delay")) {
            onReportDelay(context);
        } else {
            // Actions that match none of the five strings are ignored.
            if (action.equals("com.service.report.notify")) {
                AlarmReceiver.showReportNotification(context);
                // Reschedules after showing, so each monthly alarm sets the following one; if the
                // preference has been turned off meanwhile, the alarm is cancelled instead.
                AlarmReceiver.scheduleReportReminder(context);
            }
        }
    }
}
