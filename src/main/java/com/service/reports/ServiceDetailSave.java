/*
 * Runs the screen for entering or editing one service report record, with a timer page and a
 * return-visits page managed by ReportPagerAdapter. The working record lives in the arguments
 * Bundle. It starts from the intent extras, and for a new record a per-publisher draft in
 * SharedPreferences is laid over it. Each fragment state change replaces it, and it is mirrored
 * into a bound StopwatchService that keeps the time. While the timer runs, a weakly held handler
 * ticks once a second and copies the service's elapsed time into the timer page. Pager calls made
 * before a page's fragment attaches are kept as pending and applied when it attaches.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.widgets.EditTextHour;

import java.lang.ref.WeakReference;

import app.database.DatabaseHelper;
import app.database.GoalLoader;
import app.database.TabPagerAdapter;
import lists.ListActionHandler;
import tooltip.Tooltip;
import util.ErrorReporter;
import util.StringUtils;

public class ServiceDetailSave extends AppCompatActivity
	implements ReportEntryFragment.ReportFragmentCallbacks,
	ListActionHandler.ListItemClickListener {
	/**
	 * What the handler's once-a-second tick message holds, so stopTimer and onDestroy can cancel a
	 * queued tick with removeMessages.
	 */
	private static final int TICK_MESSAGE_ID = 2;
	private static final String LEARNED_ADD_RV = "learned_add_rv";
	private static final String LEARNED_TIMER = "learned_timer";
	/**
	 * Ids for the record popup and context menu items, which onContextItemSelected dispatches on.
	 */
	private static final int ADD_RETURN_VISIT = 10;
	private static final int EDIT_TIMER_RECORD = 11;
	private static final int DELETE_RECORD = 12;
	private static final int EDIT_INTERESTED = 15;
	/**
	 * Options menu item id added in onCreateOptionsMenu. It shares the value 2 with the tick
	 * message and a request code, but each of these is matched in its own id space.
	 */
	private static final int EDIT_HOURS = 2;
	/**
	 * Request codes for activities started from this screen. onActivityResult dispatches on them,
	 * and all but the add-return-visit code act only on RESULT_OK.
	 */
	private static final int REQUEST_TIMER_EDIT_RECORD = 1;
	private static final int REQUEST_TIMER_ADD_RETURN_VISIT = 2;
	private static final int REQUEST_TIMER_EDIT_RETURN_VISIT = 3;
	private static final int REQUEST_TIMER_GROUP_EDIT_INTERESTED_LIST = 4;
	private static final int REQUEST_TIMER_VIEW_GROUP_ENTRY = 5;
	private static final int REQUEST_TIMER_EDIT_INTERESTED = 6;
	private static final int REQUEST_TIMER_ADD_APPOINTMENT = 7;
	private static final int REQUEST_TIMER_EDIT_APPOINTMENT = 8;
	/**
	 * Current working record. It starts as the intent extras and is later replaced by
	 * onStateChanged or by the service's state bundle. savePreferences, onSaveInstanceState and
	 * saveElapsedSeconds read or write it.
	 */
	private Bundle arguments;
	/**
	 * Record row most recently picked through a popup, a context menu or a list tap. The context
	 * menu actions act on it.
	 */
	private Bundle selectedRecord;
	private boolean isNewRecord;
	private Context context;
	private ReportPagerAdapter pagerAdapter;
	private ReportHelper.PublisherArgs reportArgs;
	private ReportDao controller;
	/**
	 * True once any fragment state change has happened. requestExit then asks before discarding,
	 * and the flag survives recreation through the saved instance state.
	 */
	private boolean dataChanged = false;
	/**
	 * Set only for a new record. savePreferences and clearPrefsEditor therefore do nothing for an
	 * existing one.
	 */
	private SharedPreferences.Editor prefsEditor = null;
	private TextView titleText, subtitleText;
	private StopwatchService stopwatch;
	private ServiceConnection serviceConnection;
	/**
	 * Screen-side running flag, set by showTimerRunning and showTimerStopped. It decides whether
	 * the handler reschedules, how back behaves and whether onDestroy releases the service.
	 */
	private boolean timerRunning = false;
	private BroadcastReceiver broadcastReceiver;
	private FloatingActionButton timerFab, addFab;
	private ActionBar actionBar;
	private final WeakHandler handler = new WeakHandler(this);
	/**
	 * Holds the activity only weakly, so a tick still queued after the activity is gone finds null
	 * and stops instead of keeping it alive.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference saveRef;

		public WeakHandler(ServiceDetailSave entryScreen) {
			saveRef = new WeakReference(entryScreen);
		}

		@Override
		public void handleMessage(Message msg) {
			ServiceDetailSave activity = (ServiceDetailSave)saveRef.get();
			if (activity != null) {
				activity.saveElapsedSeconds();
				// The tick chain reschedules itself every 1000 ms only while the flag is set.
				// Clearing it ends the chain after the next tick.
				if (activity.isTimerRunning()) {
					this.sendMessageDelayed(Message.obtain(this, TICK_MESSAGE_ID), 1000);
				}
			}
		}
	}
	/**
	 * Created and opened lazily on first use. onDestroy closes it and nulls it.
	 */
	private ReportDao getController() {
		if (controller == null) {
			controller = new ReportDao(this, false, reportArgs);
			controller.open();
		}
		return controller;
	}
	private boolean isStopwatchRunning() {
		// Counts as running only when the service is bound and in the foreground, separate from
		// the screen's own timerRunning flag.
		return stopwatch != null && stopwatch.isForeground();
	}
	private void initPrefsEditor(SharedPreferences prefs) {
		prefsEditor = prefs.edit();
	}

	private boolean isTimerRunning() {
		return timerRunning;
	}

	/**
	 * Builds the report date into args first. Then each draft key that exists in prefs is copied
	 * over args, so a stored draft wins over both the intent extras and the computed date. Keys
	 * missing from prefs leave args untouched, and any exception is reported and swallowed.
	 */
	private void loadPreferences(SharedPreferences prefs, Bundle args) {
		try {
			DateValue date = getReportDate(args);
			// Writes the date fields under an empty prefix, which the Year, Month and Day copies
			// below may then overwrite from the draft.
			date.saveTo(args, "");
			copyIntPref(args, prefs, "Year");
			copyIntPref(args, prefs, "Month");
			copyIntPref(args, prefs, "Day");
			copyIntPref(args, prefs, "Hours");
			copyIntPref(args, prefs, "Minutes");
			copyIntPref(args, prefs, "Seconds");
			copyLongPref(args, prefs, "idGroup");
			copyStringPref(args, prefs, "GroupDesc");
			copyIntPref(args, prefs, "Option");
			copyBooleanPref(args, prefs, "ChronoStarted2");
			copyLongPref(args, prefs, "ChronoStartTime2");
			copyIntPref(args, prefs, "Miles");
			copyIntPref(args, prefs, "Placements");
			copyIntPref(args, prefs, "Video");
			copyIntPref(args, prefs, "ReturnVisits");
			copyIntPref(args, prefs, "BibleStudies");
			copyIntPref(args, prefs, "PioneerReport");
			copyStringPref(args, prefs, "Notes");
			copyBooleanPref(args, prefs, "dataChanged");
		} catch (Exception ex) {
			ErrorReporter.report(ex, this);
		}
	}

	private void copyBooleanPref(Bundle args, SharedPreferences prefs, String key) {
		if (prefs.contains(key)) {
			args.putBoolean(key, prefs.getBoolean(key, false));
		}
	}

	private void copyIntPref(Bundle args, SharedPreferences prefs, String key) {
		if (prefs.contains(key)) args.putInt(key, prefs.getInt(key, 0));
	}

	private void copyLongPref(Bundle args, SharedPreferences prefs, String key) {
		if (prefs.contains(key)) {
			args.putLong(key, prefs.getLong(key, 0));
		}
	}

	private void copyStringPref(Bundle args, SharedPreferences prefs, String key) {
		if (prefs.contains(key)) {
			args.putString(key, prefs.getString(key, ""));
		}
	}

	private void openInterestedEditor() {
		ReportHelper.openInterestedDetail(reportArgs, this,
			selectedRecord.getLong("idInterested"), REQUEST_TIMER_EDIT_RETURN_VISIT);
	}

	private void addReturnVisit() {
		resetCounts();
		ReportHelper.startInterestedDetailForResult(
			reportArgs, this,
			selectedRecord.getLong("idInterested"), selectedRecord.getLong("_id"),
			selectedRecord.getLong("idService"), REQUEST_TIMER_ADD_RETURN_VISIT, true);
	}

	private void stopTimer(boolean adjust) {
		if (stopwatch != null) {
			if (adjust) {
				stopwatch.pauseAndRefresh();
			}
			handler.removeMessages(TICK_MESSAGE_ID);
			showTimerStopped();
			pagerAdapter.onTimerStopped();
		}
	}

	/**
	 * Writes the current arguments back as the new-record draft. A key missing from arguments is
	 * written as 0 or false. A null string removes its key, because SharedPreferences treats a
	 * null value as a removal. The chrono keys read by loadPreferences are not written here.
	 * apply() saves in the background.
	 */
	private void savePreferences() {
		if (prefsEditor != null) {
			putIntPref("Year");
			putIntPref("Month");
			putIntPref("Day");
			putIntPref("Hours");
			putIntPref("Minutes");
			putIntPref("Seconds");
			putLongPref("idGroup");
			putStringPref("GroupDesc");
			putIntPref("Option");
			putIntPref("Miles");
			putIntPref("Placements");
			putIntPref("Video");
			putIntPref("ReturnVisits");
			putIntPref("BibleStudies");
			putIntPref("PioneerReport");
			putStringPref("Notes");
			putBooleanPref("dataChanged");
			prefsEditor.apply();
		}
	}

	private void putBooleanPref(String key) {
		prefsEditor.putBoolean(key, arguments.getBoolean(key));
	}

	private void putIntPref(String key) {
		prefsEditor.putInt(key, arguments.getInt(key));
	}

	private void putLongPref(String key) {
		prefsEditor.putLong(key, arguments.getLong(key));
	}

	private void putStringPref(String key) {
		prefsEditor.putString(key, arguments.getString(key));
	}

	/**
	 * Stores the flag in the shared "report" preferences and in the field, so the add tooltip is
	 * not offered again on this or later screens.
	 */
	private void markAddLearned() {
		getSharedPreferences("report", Context.MODE_PRIVATE).edit().putBoolean(LEARNED_ADD_RV, true).apply();
		learnedAddReturnVisit = true;
	}

	private void markTimerLearned() {
		getSharedPreferences("report", Context.MODE_PRIVATE).edit().putBoolean(LEARNED_TIMER, true).apply();
		learnedTimer = true;
	}

	private void showTimerStopped() {
		timerRunning = false;
		timerFab.setIcon(R.drawable.ic_play_circle_filled_white_24dp);
		// The home arrow is shown only while timing. Through handleBack it then leaves the screen
		// with the timer still running instead of asking to discard.
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	private void showTimerRunning() {
		timerRunning = true;
		timerFab.setIcon(R.drawable.ic_pause_circle_filled_white_24dp);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The tooltip field is shared by both buttons. An existing tooltip is shown again as it is,
	 * which is why page changes dismiss it first so the next one is built on the right anchor.
	 */
	private void showAddButton() {
		addFab.setVisibility(View.VISIBLE);
		timerFab.setVisibility(View.GONE);
		if (!learnedAddReturnVisit) {
			if (tooltip == null) {
				tooltip = new Tooltip.Builder(
				this)
				.anchor(addFab)
				.text(R.string.learn_add_rv)
				.gravity(Gravity.TOP)
				.dismissOnClick(true)
				.clickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						markAddLearned();
						dismissTooltip();
					}
				})
				.build();
			}
			tooltip.show();
		}
	}

	private void showTimerButton() {
		timerFab.setVisibility(View.VISIBLE);
		addFab.setVisibility(View.GONE);
		// The hint is skipped while the button is disabled, which happens when the service is
		// already timing another record.
		if (!learnedTimer && timerFab.isEnabled()) {
			if (tooltip == null) {
				tooltip = new Tooltip.Builder(this)
				.anchor(timerFab)
				.text(R.string.learn_timer)
				.gravity(Gravity.TOP)
				.dismissOnClick(true)
				.clickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						markTimerLearned();
						dismissTooltip();
					}
				})
				.build();

			}
			tooltip.show();

		}
	}
	/**
	 * With fresh true the service is actually resumed and brought forward. With false, as from the
	 * service broadcast or on reconnecting to a running chronometer, only the screen and the tick
	 * chain start.
	 */
	private void startStopwatch(boolean fresh) {
		if (stopwatch != null) {
			pagerAdapter.onTimerStarted(fresh, arguments);
			if (fresh) {
				stopwatch.resumeAndShow();
				CommonUtils.checkBackgroundApps(this);
			}
			handler.sendMessageDelayed(Message.obtain(handler, TICK_MESSAGE_ID), 1000);
			showTimerRunning();
		}
	}

	/**
	 * Stops the service's chronometer and clears its state before dropping the reference. Callers
	 * use it when the record is saved, discarded or the service disconnects.
	 */
	private void releaseStopwatch() {
		if (stopwatch != null) {
			stopwatch.stopAndClear();
			stopwatch = null;
			timerRunning = false;
		}
	}

	/**
	 * Unbinds through the application context because bindStopwatch bound through that same
	 * context.
	 */
	private void unbindStopwatch() {
		if (serviceConnection != null) {
			getApplicationContext().unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * Opens a start and finish time dialog that fills the hours field with the span between them.
	 * OK applies that span to the timer page.
	 */
	private void showEditHoursDialog() {
		final View dialogView = ((LayoutInflater) getSystemService(
		Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hours_layout, null);
		final EditTextHour startHour = dialogView.findViewById(R.id.start_time);
		final EditTextHour finishHour = dialogView.findViewById(R.id.finish_time);
		final EditText hoursText = dialogView.findViewById(R.id.hours);
		StringUtils.initHourFields(this, dialogView,
			R.id.start_time,
			R.id.finish_time,
			R.id.hours);
		// Any edit to either time clears the computed hours, so OK cannot apply a span that no
		// longer matches the times shown.
		TextWatcher hourWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				hoursText.setText(null);
			}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		startHour.addWatcher(hourWatcher);
		finishHour.addWatcher(hourWatcher);
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setIcon(CommonUtils.getDialogIcon(this))
		.setTitle(R.string.Hours)
		.setView(dialogView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog2, int which) {
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.setNeutralButton(R.string.Update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog2, int which) {
			}
		})
		.setCancelable(false)
		.create();
		CommonUtils.setSoftInputVisible(dialog);
		startHour.requestFocus();
		dialog.show();
		// The listener is replaced after show(), so OK no longer closes the dialog on its own. It
		// first runs Update, and it dismisses only when Update filled in the hours.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				if (!StringUtils.isEmpty(hoursText)) {
					DateUtils.ReportCounts result = computeHourDifference(startHour, finishHour);
					pagerAdapter.setTime(result.hours, result.minutes);
					dialog.dismiss();
				}
			}
		});
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean startValid = startHour.validate(true, true);
				boolean finishValid = finishHour.validate(startValid, true);
				// Both times must be valid and finish must be after start. Otherwise finish gets
				// the error and focus, and the hours are cleared.
				if (startValid && finishValid && !StringUtils.isAfter(finishHour.getHour(), startHour.getHour())) {
					finishValid = false;
					finishHour.setError(getString(R.string.error_time));
					finishHour.requestFocus();
				}
				if (startValid && finishValid) {
					DateUtils.ReportCounts result = computeHourDifference(startHour, finishHour);
					hoursText.setText(result.format(context, false));
				} else hoursText.setText(null);
			}
		});
	}
	/**
	 * Order matters: the service is cleared before the timer fragment discards its data. The
	 * new-record draft is wiped before the screen finishes with RESULT_CANCELED.
	 */
	private void discardAndExit() {
		releaseStopwatch();
		pagerAdapter.discard();
		clearPrefsEditor();
		cancelAndFinish();
	}
	/**
	 * fresh is passed on to both branches, so the same flag decides whether the service is really
	 * paused or resumed.
	 */
	private void toggleStopwatch(boolean fresh) {
		if (isTimerRunning()) {
			stopTimer(fresh);
		} else {
			startStopwatch(fresh);
		}
	}

	private void pressTimerButton() {
		markTimerLearned();
		dismissTooltip();
		toggleStopwatch(true);
		// Checks again after the toggle, so the toast appears only when this tap started the
		// timer.
		if (isTimerRunning()) {
			Toast.makeText(context, R.string.start_timer_toast, Toast.LENGTH_LONG).show();
		}
	}
	private void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * On success the deleted visit's counts are passed negated to the timer page through
	 * resetCounts. On any exception it is reported and false is returned, so confirmDelete does
	 * not refresh.
	 */
	private boolean deleteSelectedRecord() {
		try {
			if (getController().removeReturnVisit(selectedRecord.getLong("_id"))) {
				resetCounts();
				return true;
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex, this);
		}
		return false;
	}
	private void confirmDelete() {
		CommonUtils.showConfirmation(this, ReportHelper.getReportLabel(selectedRecord, this, true),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (deleteSelectedRecord()) {
						pagerAdapter.refreshRecords();
					}
				}
			});
	}
	private void confirmResetTimer() {
		CommonUtils.showConfirmation(this, pagerAdapter.getDescription(),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pagerAdapter.delete();
				}
			});
	}
	private void openRecordEditor() {
		ReportHelper.startReturnVisitFromBundle(reportArgs, this, selectedRecord,
			REQUEST_TIMER_EDIT_RECORD, true);
	}
	/**
	 * Called on each tick. It reads the service's elapsed counts, shows them on the timer page and
	 * keeps the seconds in arguments, so onSaveInstanceState carries them across recreation.
	 */
	public void saveElapsedSeconds() {
		if (stopwatch != null) {
			DateUtils.ReportCounts counts = stopwatch.getElapsed();
			pagerAdapter.updateElapsed(counts);
			arguments.putInt("Seconds", counts.seconds);
		}
	}
	private boolean learnedAddReturnVisit = false;
	private boolean learnedTimer = false;
	private Tooltip tooltip = null;

	private void dismissTooltip() {
		if (tooltip != null) {
			tooltip.dismiss();
			tooltip = null;
		}
	}

	/**
	 * commit() writes synchronously, so the draft is already empty when the screen finishes and
	 * the next new record starts clean.
	 */
	private void clearPrefsEditor() {
		SharedPreferences.Editor editor = prefsEditor;
		if (editor != null) {
			editor.clear().commit();
		}
	}

	/**
	 * Chrono2 toggles with fresh false, so it only brings the screen's running state in line with
	 * the service and never pauses or resumes it. The other two actions press the placement or
	 * video button on the timer page.
	 */
	private BroadcastReceiver newChronoReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("Chrono2")) {
					toggleStopwatch(false);
				} else if (action.equals("Placements2")) {
					pagerAdapter.addPlacement(); 
				} else if (action.equals("Videos2")) {
					pagerAdapter.addVideo(); 
				} 
			} 
		}; 
	} 

	/**
	 * Binds the timer service with BIND_AUTO_CREATE through the application context. It must run
	 * after the pager exists, because the connection callback calls into it.
	 */
	private void bindStopwatch() {
		Intent intent = new Intent(this, StopwatchService.class);
		reportArgs.putInIntent(intent);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				stopwatch = ((StopwatchService.LocalBinder) binder).getService();
				Bundle state = stopwatch.getStateBundle();
				// the service is already timing another record
				if (state != null
					&& state.getLong("_id", -1L) != arguments.getLong("_id", -1L)) {
					stopwatch = null;
					unbindStopwatch();
					timerFab.setEnabled(false);
				} else {
					stopwatch.setPublisherArgs(reportArgs);
					if (stopwatch.isChronoRunning()) {
						startStopwatch(false);
					}
					// When the service is already in the foreground with state, that state becomes
					// the working record, including its dataChanged flag. Otherwise the service is
					// reset and loaded from this screen's arguments.
					if (state != null && isStopwatchRunning()) {
						arguments = state;
						pagerAdapter.restoreState(state);
						dataChanged = arguments.getBoolean("dataChanged", false);
					} else {
						stopwatch.resetChronometer();
						stopwatch.restoreState(arguments);
						stopwatch.restoreFromState();
					}
					// Registered only once, even if the service reconnects. On API 33 and later it
					// is registered as not exported, so only this app's broadcasts reach it.
					if (broadcastReceiver == null) {
						broadcastReceiver = newChronoReceiver();
						IntentFilter filter = new IntentFilter();
						filter.addAction("Chrono2");
						filter.addAction("Placements2");
						filter.addAction("Videos2");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
						} else {
							registerReceiver(broadcastReceiver, filter);
						}
					}
					// A record whose draft or extras say its chronometer was started resumes
					// timing as a fresh start.
					if (arguments.getBoolean("ChronoStarted2", false)) {
						startStopwatch(true);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				releaseStopwatch();
			}
		};
		getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Each publisher id gets its own draft file, for example "NewRecord7" for id 7.
	 */
	public static SharedPreferences getNewRecordPrefs(Context context, ReportHelper.PublisherArgs reportArgs) {
		return context.getSharedPreferences("NewRecord".concat(String.valueOf(reportArgs.getId())), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the last day of month id in the report year that contains it. Months below 8 fall in
	 * baseYear + 1. For example, with id 3 and base year B, the date B+1 month 3 day 1 moves one
	 * month ahead and then back one day, which lands on the last day of month 3. With id 9 the
	 * year stays B.
	 */
	public static DateValue buildMonthDate(long id, int baseYear) {
		int year, month;
		int day = 1;
		month = (int) id;
		// months before August belong to the following year
		if (id < 8) {
			year = baseYear + 1;
		} else {
			year = baseYear;
		}
		DateValue date = new DateValue(year, month, day);
		date.addMonths(1);
		date.addDays(-1);
		return date;
	}
 
	/**
	 * With a Month in args, the current month gives today, a later month gives its first day, and
	 * an earlier month gives its last day. Without Month it is today. A missing Year reads as 0.
	 */
	private DateValue getReportDate(Bundle args) {
		DateValue today;
		int baseYear = args.getInt("Year");
		if (args.containsKey("Month")) {
			DateValue date = new DateValue(baseYear,
				args.getInt("Month"), 1);
			today = DateUtils.today();
			if (date.isSameMonth(today)) {
				date = today;
			} else if (date.isAfter(today)) {
			} else {
				date.addMonths(1);
				date.addDays(-1);
			}
			return date;
		}
		return DateUtils.today();
	}

	/**
	 * Always consumes the back press. With the timer running the screen just finishes and leaves
	 * the service timing. Otherwise requestExit may ask first.
	 */
	private boolean handleBack() {
		if (isTimerRunning()) {
			cancelAndFinish();
		} else {
			requestExit();
		}
		return true;
	}
	/**
	 * Returns false when a confirmation is shown and the exit waits on the user's choice. Returns
	 * true when it discarded and finished straight away.
	 */
	private boolean requestExit() {
		if (dataChanged) {
			new AlertDialog.Builder(this)
			.setTitle(getTitle())
			.setIcon(CommonUtils.getAlertIcon(this))
			.setMessage(R.string.discard_prompt)
			.setPositiveButton(R.string.Discard, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					discardAndExit();
				}
			})
			.setNegativeButton(R.string.Keep, null)
			.show();
			return false;
		}
		discardAndExit();
		return true;
	}
	/**
	 * Passes the selected record's return visit and study counts negated. onActivityResult passes
	 * a record's counts again when an add or edit comes back.
	 */
	private void resetCounts() {
		pagerAdapter.setReturnVisitCounts(-selectedRecord.getInt("ReturnVisit"), -selectedRecord.getInt("BibleStudy"));
	}
	private void addContextMenuItems(Menu menu) {
		String tag = getString(R.string.return_visit);
		menu.add(0, ADD_RETURN_VISIT, 0,
			getString(R.string.add_item, tag));
		menu.add(0, EDIT_TIMER_RECORD, 0,
			getString(R.string.Edit, tag));
		menu.add(0, DELETE_RECORD, 0,
			getString(R.string.Delete, tag));
		menu.add(0, EDIT_INTERESTED, 0,
			ReportHelper.getInterestedTitle(selectedRecord, this));
	}
	/**
	 * Subtracts the start time's hours and minutes from the finish time's. For 9:15 to 11:05 the
	 * finish counts get add(-9, -15).
	 */
	private DateUtils.ReportCounts computeHourDifference(EditTextHour startHour, EditTextHour finishHour) {
		DateUtils.ReportCounts start = new DateUtils.ReportCounts(startHour.getHour());
		DateUtils.ReportCounts finish = new DateUtils.ReportCounts(finishHour.getHour());
		finish.add(-start.hours, -start.minutes);
		return finish;
	}
	private void startAddingRecord() {
		markAddLearned();
		dismissTooltip();
		pagerAdapter.addFastRecord(addFab);
	}

	/**
	 * Loads the record for the tapped row of the records page. The popup's items go through
	 * onContextItemSelected, so the popup and the long-press menu share one dispatch.
	 */
	public void EditClickHandler(View view) {
		selectedRecord = ReportHelper.loadReminderBundle(pagerAdapter.getRecordId(view), context);
		if (selectedRecord != null) {
			PopupMenu menu = new PopupMenu(
			this, view);
			addContextMenuItems(menu.getMenu());
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onContextItemSelected(item);
				}
			});
			menu.show();
		}
	}

	@Override
	public void onCursorItemSelected(Cursor cursor, View view, int position, boolean longPress) {
		selectedRecord = CommonUtils.cursorToBundle(cursor);
		openRecordEditor();
	}
	@Override
	public void onTimeChanged(int hours, int minutes) {
		if (stopwatch != null) {
			stopwatch.setElapsed(hours, minutes);
		}
	}
	@Override
	public void onSaveRequested() {
		releaseStopwatch();
		clearPrefsEditor();
		setResult(RESULT_OK);
		finish();
	}
	@Override
	public void onDateChanged(DateValue date) {
		titleText.setText(date.getDayName(this));
		subtitleText.setText(date.getDateText(this));
	}
	/**
	 * The 700 ms delay lets the refresh start before the pager switches to the records tab.
	 */
	public void onRecordsChanged(boolean showRecords) {
		pagerAdapter.refreshRecords();
		if (showRecords) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pagerAdapter.setCurrentTab(1);
				}
			}, 700);
		}
	}
	/**
	 * A visit added to the record (true) or removed from it (false): the records page reloads, and
	 * shows after an addition.
	 */
	@Override
	public void setBusy(boolean isBusy) {
		onRecordsChanged(isBusy);
	}
	@Override
	public void onStateChanged(Bundle newState) {
		dataChanged = true;
		newState.putBoolean("dataChanged", true);
		arguments = newState;
		savePreferences();
		if (stopwatch != null) {
			stopwatch.restoreState(newState);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results can arrive before the pager is built. In that case they are ignored.
		if (pagerAdapter == null) return;
		Bundle extras = intent != null ? intent.getExtras() : null;
		// Handled whatever the result code. The counts that addReturnVisit removed are applied
		// again from the visit reloaded by the returned idReturnVisit, when there is one.
		if (requestCode == REQUEST_TIMER_ADD_RETURN_VISIT) {
			pagerAdapter.refreshRecords();
			if (extras != null) {
				selectedRecord = ReportHelper.loadReminderBundle(extras.getLong("idReturnVisit"), this);
				if (selectedRecord != null) {
					pagerAdapter.setReturnVisitCounts(selectedRecord.getInt("ReturnVisit"), selectedRecord.getInt("BibleStudy"));
				}
			}
		} else {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
					case REQUEST_TIMER_EDIT_RECORD:
						pagerAdapter.refreshRecords();
						if (extras != null) {
							pagerAdapter.setReturnVisitCounts(extras.getInt("ReturnVisit"), extras.getInt("BibleStudy"));
						}
						break;
					case REQUEST_TIMER_EDIT_RETURN_VISIT:
						pagerAdapter.refreshRecords();
						break;
					case REQUEST_TIMER_GROUP_EDIT_INTERESTED_LIST:
						pagerAdapter.refreshGroup();
						break;
					case REQUEST_TIMER_VIEW_GROUP_ENTRY:
						pagerAdapter.delete();
						break;
					case REQUEST_TIMER_EDIT_INTERESTED:
						pagerAdapter.addInterested(intent, 0);
						break;
					// Both appointment requests hand the returned id to the timer page, which
					// inserts a record for it. If the timer page has not attached yet, this waits
					// until it does.
					case REQUEST_TIMER_ADD_APPOINTMENT:
					case REQUEST_TIMER_EDIT_APPOINTMENT:
						if (extras != null) {
							pagerAdapter.setPendingRecord(extras.getLong("_id"));
						}
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ADD_RETURN_VISIT:
				addReturnVisit();
				return true;
			case EDIT_TIMER_RECORD:
				openRecordEditor();
				return true;
			case DELETE_RECORD:
				confirmDelete();
				return true;
			case EDIT_INTERESTED:
				openInterestedEditor();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	@Override
	public void onCreate(Bundle savedState) {
		// The intent extras are read before super.onCreate, so reportArgs exists before anything
		// else on the screen uses it.
		arguments = getIntent().getExtras();
		reportArgs = new ReportHelper.PublisherArgs(arguments);
		super.onCreate(savedState);
		context = this;
		isNewRecord = arguments.getLong("_id", -1) == -1;
		CommonUtils.setGroupTitleRes(this,
			R.layout.timer_item2, R.string.Record, true);
		// A new record, meaning one with no _id, gets a draft editor. The draft is loaded only on
		// first creation, because after recreation the saved instance state restores the time and
		// the dirty flag below.
		if (isNewRecord) {
			SharedPreferences prefs = getNewRecordPrefs(this, reportArgs);
			initPrefsEditor(prefs);
			if (savedState == null) { loadPreferences(prefs, arguments); }
		}
		timerFab = findViewById(R.id.timer_fab3);
		addFab = findViewById(R.id.add_fab3);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View toolbarView = GoalLoader.createTitleView(actionBar.getThemedContext());
		toolbarView.setLayoutParams(new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		toolbarView.setClickable(true);
		titleText = toolbarView.findViewById(R.id.title);
		subtitleText = toolbarView.findViewById(R.id.subtitle);
		toolbarView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				pagerAdapter.selectDate();
			}
		});
		Toolbar toolBar = findViewById(R.id.toolbar);
		toolBar.addView(toolbarView);
		ViewPager viewPager = findViewById(R.id.viewpager3);
		pagerAdapter = new ReportPagerAdapter(
			this, viewPager, reportArgs, arguments);
		pagerAdapter.addTab(R.string.Timer, 0);
		pagerAdapter.addTab(R.string.return_visits, 1);
		SharedPreferences sp = getSharedPreferences("report", Context.MODE_PRIVATE);
		learnedAddReturnVisit = sp.getBoolean(LEARNED_ADD_RV, false);
		learnedTimer = sp.getBoolean(LEARNED_TIMER, false);
		timerFab.setIcon(R.drawable.ic_play_circle_filled_white_24dp);
		timerFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starting the timer needs the notification permission first. When the request is
				// still pending, the press is handled later in onRequestPermissionsResult.
				if (isTimerRunning() || CommonUtils.requestNotificationPermission(ServiceDetailSave.this)) {
					pressTimerButton();
				}
			}
		});
		addFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startAddingRecord();
			}
		});
		showTimerButton();

		pagerAdapter.setCurrentTab(0);
		// Switching pages swaps the floating buttons: the timer button on page 0 and the add
		// button on the records page.
		pagerAdapter.setOnPageChangedListener(new TabPagerAdapter.PageChangeListener() {
			@Override
			public void onPageChanged(int oldPage, int newPage, boolean selected, boolean forward) {
				dismissTooltip();
				if (newPage == 0) {
					showTimerButton();
				} else {
					showAddButton();
				}
			}
		});

		if (savedState != null) {
			dataChanged = savedState.getBoolean("dataChanged", false);
			arguments.putInt("Hours", savedState.getInt("Hours"));
			arguments.putInt("Minutes", savedState.getInt("Minutes"));
			arguments.putInt("Seconds", savedState.getInt("Seconds"));
		} else if (isNewRecord) {
			dataChanged = arguments.getBoolean("dataChanged", false);
			DatabaseHelper.reportShortcutUsedById(this, reportArgs.getId());
		}
		bindStopwatch();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.timer_option_menu,
			menu);
		MenuItem deleteMenuItem = menu.findItem(R.id.option_delete);
		menu.add(0, EDIT_HOURS, 0, R.string.menu_edit_hours);
		// Deleting is offered only for a record that already has an id. The menu action confirms
		// and then resets the timer page.
		deleteMenuItem.setEnabled(!isNewRecord);
		deleteMenuItem.setTitle(getString(R.string.Delete,
			getString(R.string.Record)));
		return true;
	}
	@Override
	public void onDestroy() {
		dismissTooltip();
		if (controller != null) {
			controller.close();
			controller = null;
		}
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		// A running timer is left bound in the service and is not released. Its state lives on
		// there for the next time the screen opens.
		if (!isTimerRunning()) {
			unbindStopwatch();
			releaseStopwatch();
		}
		handler.removeMessages(TICK_MESSAGE_ID);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance to handle the item. Only unhandled items reach the
		// switch.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case android.R.id.home:
				return handleBack();
			case R.id.option_exit:
				requestExit();
				return true;
			case R.id.option_add_record:
				// When the timer page cannot validate and save, the pager switches to that tab.
				if (!pagerAdapter.tryAddRecord()) {
					pagerAdapter.setCurrentTab(0);
				}
				return true;
			case EDIT_HOURS:
				showEditHoursDialog();
				return true;
			case R.id.option_delete:
				confirmResetTimer();
				return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only when checkPermissionResult accepts the grant results does request code 1928 lead to
		// pressTimerButton, which toggles the timer as a tap would.
		if (CommonUtils.checkPermissionResult(this, requestCode, grantResults)) {
			switch (requestCode) {
				case 1928: pressTimerButton();
					break;
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the dirty flag and the time fields are kept here. onCreate puts them back into the
		// arguments it rebuilds from the intent.
		outState.putBoolean("dataChanged", dataChanged);
		outState.putInt("Hours", arguments.getInt("Hours"));
		outState.putInt("Minutes", arguments.getInt("Minutes"));
		outState.putInt("Seconds", arguments.getInt("Seconds"));
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo) {
		// When no record can be loaded from the menu info, the menu gets no header and no items.
		selectedRecord = ReportHelper.loadReminderBundleFromMenu(menuInfo, this);
		if (selectedRecord != null) {
			menu.setHeaderTitle(ReportHelper.getReportLabel(selectedRecord, this, true));
			addContextMenuItems(menu);
		}
	}
	/* Pager adapter */
	public static class ReportPagerAdapter extends TabPagerAdapter {
		private ReportHelper.PublisherArgs reportData;
		private ReportEntryFragment timerFragment = null;
		private ReportFragment2 recordFragment = null;
		/**
		 * Flags for work kept back until the timer page attaches: arguments, count changes and a
		 * record to insert.
		 */
		private boolean hasPendingCounts = false, hasPendingArguments = false;
		private int returnVisits, bibleStudies;
		private long pendingRecordId;
		private boolean hasPendingRecord;

		public ReportPagerAdapter(AppCompatActivity activity,
								  ViewPager pager, ReportHelper.PublisherArgs reportData, Bundle arguments) {
			super(activity, pager);
			this.reportData = reportData;
			setData(arguments);
		}
		@Override
		public Fragment createFragment(int position) {
			switch (position) {
				case 0: timerFragment = new ReportEntryFragment();
					timerFragment.setArguments(data);
					return timerFragment;
				case 1: recordFragment = new ReportFragment2();
					// The records page gets two separately built argument bundles with the same
					// contents: one as its arguments and one for restoreState.
					recordFragment.setArguments(createServiceArgs());
					recordFragment.restoreState(reportData, createServiceArgs());
					return recordFragment;
			}
			return new Fragment();
		}
		/**
		 * Passes the record's "_id" as idService, or -1 when there is none, with the publisher.
		 */
		private Bundle createServiceArgs() {
			long serviceId = data.containsKey("_id")
				? data.getLong("_id") : -1L;
			Bundle args = new Bundle();
			args.putLong("idService", serviceId);
			reportData.putInBundle(args);
			return args;
		}

		@Override
		public void onFragmentAttached(Fragment fragment, int position) {
			// On attach, the pending arguments are applied first, then the pending counts, then
			// the pending record.
			switch (position) {
				case 0: timerFragment = (ReportEntryFragment) fragment;
					if (hasPendingArguments) {
						restoreState(data);
					}
					if (hasPendingCounts) {
						applyReturnVisitCounts();
					}
					if (hasPendingRecord) {
						applyPendingRecord();
					}
					break;
				case 1: recordFragment = (ReportFragment2) fragment; break;
			}
		}
		public void discard() {
			try {
				if (timerFragment != null) {
					timerFragment.discard();
				}
			} catch (Exception ex) {
				ErrorReporter.report(ex, activity);
			}
		}
		public void delete() {
			if (timerFragment != null) {
				timerFragment.deleteAndFinish();
			}
		}
		public String getDescription() {
			return timerFragment != null ? timerFragment.describeDuration() : "";
		}
		public void selectDate() {
			if (timerFragment != null) { timerFragment.showDatePicker(); }
		}
		public void refreshRecords() {
			if (recordFragment != null) {
				recordFragment.refresh();
			}
		}
		public void refreshGroup() {
			if (timerFragment != null) {
				timerFragment.refreshSummary();
			}
		}
		public boolean tryAddRecord() {
			return timerFragment != null && timerFragment.validateAndSave();
		}
		/**
		 * Clears the pending flag even when no timer page exists.
		 */
		public void applyReturnVisitCounts() {
			if (timerFragment != null) {
				timerFragment.setCounts(returnVisits, bibleStudies);
			}
			hasPendingCounts = false;
		}
		/**
		 * Applied at once when the timer page exists. Otherwise they wait for the timer page to
		 * attach.
		 */
		public void setReturnVisitCounts(int returnVisits, int bibleStudies) {
			hasPendingCounts = true;
			this.returnVisits = returnVisits;
			this.bibleStudies = bibleStudies;
			if (timerFragment != null) applyReturnVisitCounts();
		}
		public void applyPendingRecord () {
			if (timerFragment != null) {
				timerFragment.insertRecordFor(pendingRecordId);
			}
			hasPendingRecord = false;
		}
		public void setPendingRecord(long recordId) {
			hasPendingRecord = true;
			pendingRecordId = recordId;
			if (timerFragment != null) applyPendingRecord();

		}
		public void addFastRecord(View anchor) {
			if (timerFragment != null) {
				timerFragment.showPersonMenuAt(anchor);
			}
		}
		public void addPlacement() {
			if (timerFragment != null) {
				timerFragment.pressPlacementsButton(); }
		}
		public void setTime(int hours, int minutes) {
			if (timerFragment != null) {
				timerFragment.setTimeSpanValues(hours, minutes);
			}
		}
		public void addVideo() {
			if (timerFragment != null) {
				timerFragment.pressVideoButton();
			}
		}
		/**
		 * Returns 0 when the records page has not been created.
		 */
		public long getRecordId(View view) {
			return recordFragment == null ? 0 : recordFragment.getIdForView(view);
		}
		public void onTimerStopped() {
			if (timerFragment != null) {
				timerFragment.enableTimeEditing();
			}
		}
		public void addInterested(Intent intent, int mode) {
			if (intent != null && timerFragment != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					timerFragment.startReturnVisitDetail(mode, mode,
						extras.getLong("_id"), extras.getString("FullName"), 1);
				}
			}
		}
		/**
		 * With no timer page yet, the arguments become the page data and are marked with a
		 * chronoStarted flag, so the page will be built from them.
		 */
		public void onTimerStarted(boolean fresh, Bundle arguments) {
			if (timerFragment != null) {
				timerFragment.lockTimeFields(fresh);
			} else {
				data = arguments;
				arguments.putBoolean("chronoStarted", true);
			}
		}
		/**
		 * With no timer page yet, the arguments become the page data, and onFragmentAttached
		 * applies them when the page attaches.
		 */
		public void restoreState(Bundle arguments) {
			if (timerFragment != null) {
				timerFragment.restoreArguments(arguments);
				hasPendingArguments = false;
			} else {
				data = arguments;
				hasPendingArguments = true;
			}
		}
		public void updateElapsed(DateUtils.ReportCounts reportCounts) {
			if (timerFragment != null) {
				timerFragment.setTimeSpan(reportCounts);
			}
		}
	}
}
