/*
 * Runs a stopwatch as a foreground service. Its ongoing notification shows elapsed time and a
 * pause/resume action, plus buttons that add to the placement and video counts when legacy fields
 * are enabled. Activities bind through LocalBinder, pass a state bundle to restoreState, and then
 * drive the timer with resumeAndShow, pauseAndRefresh and stopAndClear. Notification buttons send
 * broadcasts inside the app, which actionReceiver turns into changes to timerState, a redraw, and
 * SharedPreferences writes for new records. From SDK 21 the notification's own chronometer shows
 * the time; before that, TickHandler redraws the notification every second while the service is in
 * the foreground.
 */
package com.service.reports;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.reports.preferences.GeneralPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.core.app.TaskStackBuilder;

import notification.NotificationHelper;

import app.events.Stopwatch;

import util.StringUtils;

public class StopwatchService extends Service
{
	/**
	 * Holds the service through a weak reference, so queued messages do not keep it alive. Each
	 * message redraws the notification and, while running is true, queues the next one a second
	 * later.
	 */
	private static class TickHandler extends Handler
	{
		private WeakReference service;

		public TickHandler(StopwatchService service)
		{
            this.service = new WeakReference(service);
		}

		@Override
		public void handleMessage(Message message)
		{
		    StopwatchService service = (StopwatchService)this.service.get();
			if (service != null)
			{
				service.refreshNotification();
				if (service.running)
					sendMessageDelayed(Message.obtain(this, 2), 1000L);
			}
		}
	}

	public class LocalBinder extends Binder
	{

		StopwatchService getService()
		{
			return StopwatchService.this;
		}
	}

	/**
	 * Set by showNotification and cleared when the service leaves the foreground; isForeground
	 * reports it, and TickHandler stops rescheduling when it is false.
	 */
	private boolean running;
	private LocalBinder binder = new LocalBinder();
	private NotificationHelper.Builder notificationBuilder;
	private NotificationHelper.Action chronoAction;
	private NotificationHelper.Action placementsAction;
	private NotificationHelper.Action videoAction;
	/**
	 * Whether option was 0 when the notification was last built; refreshNotification compares it
	 * with the current option.
	 */
	private boolean builtForOptionZero;
	private Stopwatch chronometer;
	private boolean useNativeTimer;
	private final TickHandler tickHandler = new TickHandler(this);
	private BroadcastReceiver actionReceiver;
	/**
	 * Created only for a state bundle with no _id, and set to null by stopAndClear; until then the
	 * save methods return at once.
	 */
	private SharedPreferences.Editor prefsEditor;
	ReportHelper.PublisherArgs publisherArgs;
	/**
	 * The caller's own bundle from restoreState, also returned by getStateBundle. Counts and timer
	 * fields are written straight into it.
	 */
	private Bundle timerState;
	private Intent serviceIntent;


    private int option;

	private void pause()
	{
		// Returns before restoreState has supplied a state, or after stopAndClear.
		if (timerState == null)
			return;

        timerState.putBoolean("ChronoStarted2", false);
        chronometer.pause();
        DateUtils.ReportCounts reportCounts = chronometer.getElapsed();
        timerState.putInt("Hours", reportCounts.hours);
        timerState.putInt("Minutes", reportCounts.minutes);
        timerState.putInt("Seconds", reportCounts.seconds);
        chronoAction.setIcon(R.drawable.ic_play_circle_filled_white_24dp);
        chronoAction.setTitle(getString(R.string.timer_resume));

		if (useNativeTimer)
		{
			stopTicker();
		} else
		{
			// Removes the queued tick, which uses the same message code 2 that resume posts.
			tickHandler.removeMessages(2);
		}
		saveStopped();
	}

	private void registerActionReceiver()
	{
		if (actionReceiver == null)
		{
			actionReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String s = intent.getAction();
					// Toggles the timer. Each branch redraws the notification, so the action's
					// icon and title match the new state.
					if (s.equals("Chrono2"))
					{
						if (chronometer.isRunning())
                        {
                            pause();
                            refreshNotification();
                        } else
                        {
                            resume();
                            refreshNotification();
                        }
					} else
					if (s.equals("Placements2"))
					{
                        // Adds one to the stored count; a missing key reads as 0, so the first
                        // press gives 1.
                        timerState.putInt("Placements", getPlacements() + 1);
                        refreshNotification();
                        savePlacements();

					} else
					if (s.equals("Videos2"))
					{
                        timerState.putInt("Video", getVideos() + 1);
                        refreshNotification();
                        saveVideos();
					}
				}
			};
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("Chrono2");
            intentFilter.addAction("Placements2");
            intentFilter.addAction("Videos2");
            // From SDK 33 a runtime receiver needs an export flag. Not exported is enough here,
            // because the pending intents from onCreate name this package.
            if (android.os.Build.VERSION.SDK_INT >= 33)
                StopwatchService.this.registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                StopwatchService.this.registerReceiver(actionReceiver, intentFilter);
		}
	}

	/**
	 * A paused timer is stored as its elapsed hours, minutes and seconds with the started flag
	 * off.
	 */
	private void saveStopped()
	{
		if (prefsEditor == null)
			return;

        DateUtils.ReportCounts reportCounts = chronometer.getElapsed();
        prefsEditor.putInt("Hours", reportCounts.hours);
        prefsEditor.putInt("Minutes", reportCounts.minutes);
        prefsEditor.putInt("Seconds", reportCounts.seconds);
        prefsEditor.putBoolean("ChronoStarted2", false);
        prefsEditor.apply();
	}

	/**
	 * A running timer is stored as its start time, the started flag and the current option,
	 * instead of an elapsed value.
	 */
	private void saveRunning()
	{
		if (prefsEditor == null)
			return;

        long startTime = chronometer.getStartTime();
        prefsEditor.putLong("ChronoStartTime2", startTime);
        prefsEditor.putBoolean("ChronoStarted2", true);
		prefsEditor.putInt("Option", option);
		prefsEditor.apply();
	}

	private void savePlacements()
	{
		if (prefsEditor == null)
			return;

        int placements = getPlacements();
        prefsEditor.putInt("Placements", placements);
        prefsEditor.apply();
	}

	private void saveVideos()
	{
		if (prefsEditor == null)
			return;

        int videos = getVideos();
        prefsEditor.putInt("Video", videos);
        prefsEditor.apply();
	}

	/**
	 * Turns off the notification's own chronometer and hides its timestamp, so a paused timer
	 * shows only the status text.
	 */
	private void stopTicker() {
        notificationBuilder.setUsesChronometer(false);
        notificationBuilder.setShowWhen(false);
    }

	private void startTicker()
	{
        notificationBuilder.setUsesChronometer(true);
        notificationBuilder.setShowWhen(true);
		updateElapsed();
	}

	/**
	 * Backdates the notification time by the elapsed time, so the native chronometer counts on
	 * from it. For example, 1 h 30 m elapsed at 10:00 sets the time to 8:30, and the display
	 * starts at 1:30:00.
	 */
	private void updateElapsed()
	{
        DateUtils.ReportCounts reportCounts = chronometer.getElapsed();
        long elapsedMillis = reportCounts.toMillis();
        long now = System.currentTimeMillis();
        notificationBuilder.setWhen(now - elapsedMillis);
	}

	/**
	 * Runs after the elapsed time is set from outside. It stores a running timer and, with native
	 * ticking in the foreground, moves the notification's start time to match.
	 */
	private void onTimeChanged()
	{
		if (chronometer.isRunning())
			saveRunning();

		if (isForeground() && useNativeTimer)
		{
			updateElapsed();
			refreshNotification();
		}
	}

	/**
	 * Needs timerState. It starts the chronometer and records its start time, then either turns on
	 * the native chronometer or queues the first tick a second later.
	 */
	private void resume() {
		if (timerState == null)
			return;

        chronometer.start();
        timerState.putBoolean("ChronoStarted2", true);
        long startTime = chronometer.getStartTime();
        timerState.putLong("ChronoStartTime2", startTime);
        chronoAction.setIcon(R.drawable.ic_pause_circle_filled_white_24dp);
        chronoAction.setTitle(getString(R.string.timer_pause));
        refreshNotification();

        if (useNativeTimer) {
            startTicker();
        } else {
            Message message = Message.obtain(tickHandler, 2);
            tickHandler.sendMessageDelayed(message, 1000L);
        }

        saveRunning();
	}

	private void unregisterActionReceiver()
	{
		if (actionReceiver != null)
		{
			unregisterReceiver(actionReceiver);
            actionReceiver = null;
		}
	}

	/**
	 * Builds the notification from timerState and posts it as the foreground notification, so
	 * timerState must be set first.
	 */
	private void refreshNotification()
	{
		// rebuild the notification when the option no longer matches the one it was built for
		// builtForOptionZero holds whether option was 0 when the notification was built. For
		// example, built with option 0 gives true. If option is now 1, both sides are true and the
		// notification is rebuilt. A rebuild loses the chronometer settings, so they are applied
		// again.
		if (builtForOptionZero == (option != 0))
		{
			createNotification();
			if (useNativeTimer)
    		{
    			if (isChronoRunning())
                {
                    startTicker();
                } else
                {
                    stopTicker();
                }
    		}
        }

        // The detail screen opened from the notification gets the current state and the publisher
        // arguments as extras.
        serviceIntent.putExtras(timerState);
        publisherArgs.putInIntent(serviceIntent);

        notificationBuilder.setContentIntent(buildContentIntent()).
                setLines(buildSummaryLines());

        // From SDK 24 the status goes in the title and the placements line in the text. Before
        // that the title stays the fixed timer title set in createNotification, and the status
        // becomes the text.
        String textToSet = android.os.Build.VERSION.SDK_INT >= 24 ?
                        buildStatusText() : getPlacementsText();
        if (android.os.Build.VERSION.SDK_INT >= 24)
            notificationBuilder.setContentTitle(textToSet);


        textToSet = android.os.Build.VERSION.SDK_INT >= 24 ?
                getPlacementsText() : buildStatusText();

        notificationBuilder.setContentText(textToSet);

		startForegroundNotification();
	}

	private void startForegroundNotification()
	{
		startForeground(ReportHelper.stopwatchNotificationId, notificationBuilder.build());
	}

	private boolean isTablet()
	{
        return getResources().getBoolean(R.bool.isTablet);
	}
	
    private List buildSummaryLines() {
        List<String> list = new ArrayList<>(0);
        // Before SDK 24 the status is also the first summary line; each count adds a line only
        // when it is above zero.
        if (android.os.Build.VERSION.SDK_INT < 24)
            list.add(buildStatusText());
        addCountLine(list, "Miles", R.string.line_miles);
        addCountLine(list, "Placements", R.string.line_placements);
        addCountLine(list, "Video", R.string.line_videos);
        addCountLine(list, "ReturnVisits", R.string.line_return_visits);
        addCountLine(list, "BibleStudies", R.string.line_bible_studies);

        return list;
    }

    private boolean addCountLine(List list, String key, int formatResId) {
        // A missing key reads as 0 and adds no line; the return value says whether a line was
        // added.
        int i = timerState.getInt(key);

        if (i > 0)
        {
            list.add(StringUtils.format(this, formatResId, String.valueOf(i)));
            return true;
        }

        return false;
    }

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("StopwatchService2", "bound");
		return binder;
	}

	private PendingIntent buildContentIntent()
	{
		// The back stack puts MainActivity under the detail activity. FLAG_UPDATE_CURRENT replaces
		// the extras of an existing pending intent that has the same request code.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

		stackBuilder.addNextIntent(new Intent(getApplicationContext(),
				MainActivity.class));
		stackBuilder.addNextIntent(serviceIntent);
		return CommonUtils.getStackPendingIntent(stackBuilder, ReportHelper.stopwatchOpenRequestCode, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Copies the stored elapsed time into the chronometer; does nothing before restoreState.
	 */
	public void restoreFromState()
	{
		if (timerState != null)
		{
            chronometer.setElapsed(timerState.getInt("Hours"), timerState.getInt("Minutes"), timerState.getInt("Seconds"));
            onTimeChanged();
        }
	}

    public void setElapsed(int hours, int minutes) {
        chronometer.setElapsedHoursMinutes(hours, minutes);
        onTimeChanged();
    }

    private String getPlacementsText() {
        // Reads serviceIntent, whose extras refreshNotification has just copied from timerState,
        // and returns null when there are no placements.
        int placementCount = serviceIntent.getIntExtra("Placements", 0);
        if (placementCount > 0) {
            return StringUtils.format(this, R.string.line_placements, String.valueOf(
                    placementCount));
        }

        return null;
    }

    private String getElapsedText() {
        return chronometer.getElapsed().toText();
    }

    private String buildStatusText() {
        StringBuilder builder = new StringBuilder();
        // With native ticking, a running timer shows only the running label, because the
        // notification's chronometer already shows the time. In every other case the label is
        // followed by a colon and the elapsed text.
        if (!useNativeTimer) {
            builder.append(getString(isChronoRunning() ? R.string.timer_running : R.string.timer_paused));
            builder.append(getString(R.string.separator_colon));
            builder.append(" ");
            builder.append(getElapsedText());
        } else if (isChronoRunning()) {
            builder.append(getString(R.string.timer_running));
        } else {
            builder.append(getString(R.string.timer_paused));
            builder.append(getString(R.string.separator_colon));
            builder.append(" ");
            builder.append(getElapsedText());
        }
        return builder.toString();
    }

	private int getPlacements() {
        return timerState.getInt("Placements");
    }

	private int getVideos() {
        return timerState.getInt("Video");
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
	    Log.d("StopwatchService2", "created");
        useNativeTimer = CommonUtils.getSdkVersion() >= 21;
        Intent intent = new Intent("Chrono2");
        // Each action broadcast names this package, which matches the receiver registered as not
        // exported.
        intent.setPackage(getPackageName());
        PendingIntent chronoPendingIntent = CommonUtils.createBroadcastPendingIntent(this, ReportHelper.chronoActionRequestCode, intent, 0);
        chronoAction = new NotificationHelper.Action(R.drawable.ic_pause_circle_filled_white_24dp, getString(R.string.timer_pause), chronoPendingIntent);
        intent = new Intent("Placements2");
        intent.setPackage(getPackageName());
        PendingIntent placementsPendingIntent = CommonUtils.createBroadcastPendingIntent(this, ReportHelper.placementsActionRequestCode, intent, 0);
        intent = new Intent("Videos2");
        intent.setPackage(getPackageName());
        PendingIntent videosPendingIntent = CommonUtils.createBroadcastPendingIntent(this, ReportHelper.videosActionRequestCode, intent, 0);
        String placementsActionTitle;
        String videoActionTitle;
        // From SDK 24 the counter actions get a plus-sign prefix.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            placementsActionTitle = "+ " + getString(R.string.action_placement);
            videoActionTitle = "+ " + getString(R.string.action_video);
        } else {
            placementsActionTitle = getString(R.string.action_placement);
            videoActionTitle = getString(R.string.action_video);
        }
        placementsAction = new NotificationHelper.Action(R.drawable.ic_add_counter, placementsActionTitle, placementsPendingIntent);
        videoAction = new NotificationHelper.Action(R.drawable.ic_add_counter, videoActionTitle, videosPendingIntent);
        registerActionReceiver();
        chronometer = new Stopwatch();
        serviceIntent = new Intent(this, ServiceDetailSave.class);
        // SINGLE_TOP reuses a detail activity that is already on top instead of stacking another.
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        createNotification();
	}

	public void showNotification() {
        Log.d("StopwatchService2", "showing notification");
        refreshNotification();
        // running is set after the first post, and TickHandler keeps rescheduling only while it is
        // true.
        running = true;
    }

	private void stopForegroundService() {
        stopForeground(true);
        running = false;
    }

    public void pauseAndRefresh() {
        pause();
        refreshNotification();
    }

    public void resumeAndShow() {
        resume();
        showNotification();
    }

	/**
	 * Resets only the chronometer; timerState, the stored preferences and the notification are
	 * left as they are.
	 */
	public void resetChronometer() {
        Log.d("StopwatchService2", "reset");
        chronometer.reset();
    }

	private void createNotification()
	{
		Log.d("StopwatchService2", "creating notification");
        notificationBuilder = new NotificationHelper.Builder(this, createChannel()).
                setOngoing(true).
                setColor(getResources().getColor(R.color.timer_notification)).
                addAction(chronoAction).
                setSubText("").
                setCategory("service");


        // The placement button appears only for option 0 with legacy fields enabled, and the video
        // button also requires a tablet.
        builtForOptionZero = option == 0;
        if (builtForOptionZero && GeneralPreference.IsLegacyFieldsEnabled(this))
        {
            notificationBuilder.addAction(placementsAction);
            if (isTablet()) {
                notificationBuilder.addAction(videoAction);
            }
        }

        if (android.os.Build.VERSION.SDK_INT < 24) {
            notificationBuilder.setContentTitle(getString(R.string.timer_title));
        }

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_timer);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_timer);
        }

        // With native ticking the timestamp stays hidden until startTicker runs; otherwise the
        // timestamp shows when the notification was built.
        if (useNativeTimer) {
            notificationBuilder.setShowWhen(false);
        } else {
            long l = System.currentTimeMillis();
            notificationBuilder.setWhen(l);
        }
	}

	public DateUtils.ReportCounts getElapsed() {
        return chronometer.getElapsed();
    }

    /**
     * Makes the caller's bundle the live state. It redraws when already in the foreground, except
     * for a running timer without native ticking, which TickHandler redraws anyway. A bundle
     * without an _id is a new record, and only then are changes also saved to preferences.
     */
    public void restoreState(Bundle savedState) {
        timerState = savedState;
        option = savedState.getInt("Option", 0);

        if (isForeground() && (useNativeTimer || !chronometer.isRunning())) {
            refreshNotification();
        }

        if (prefsEditor == null && savedState.getLong("_id", -1) == -1L) {
            initPrefsEditor();
        }
    }

    private void initPrefsEditor() {
        prefsEditor = ServiceDetailSave.getNewRecordPrefs(this, publisherArgs).edit();
    }

    public boolean isForeground() {
        return running;
    }

	public void setPublisherArgs(ReportHelper.PublisherArgs publisherArgs) {
        this.publisherArgs = publisherArgs;
        publisherArgs.putInIntent(serviceIntent);
    }

	public Bundle getStateBundle() {
        return timerState;
    }

    @Override
    public void onDestroy() {
        unregisterActionReceiver();
        super.onDestroy();
    }

    public boolean isChronoRunning() {
        return chronometer.isRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the start intent
        // is not read.
        return START_STICKY;
    }
    
    public void stopAndClear() {
        // pause runs while timerState and prefsEditor still exist, so the stopped time is saved
        // before both are dropped and the notification is removed.
        pause();
        timerState = null;
        stopForegroundService();
        
        prefsEditor = null;
    }

	private NotificationChannel createChannel() {
        // All timer notifications use the channel with id timer.
        return NotificationHelper.createChannel(this, "timer", R.string.timer_channel);
	}
}
