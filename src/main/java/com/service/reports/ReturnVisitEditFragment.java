/*
 * Edits one visit record for a person, a return visit or a Bible study. It fills the form from the
 * arguments bundle or saved state, lets the user pick the person by typing a name or through a
 * list activity, and saves the record through a ReportDao that is opened once. It then sets
 * reminder alarms ahead of the next visit. remindMask holds up to eight reminder choices as bits,
 * and getDayHours turns each bit index into an hour offset. The save path runs through
 * onSaveClicked, validateInput, validateFields, saveVisit, confirmReminders and finishWithResult.
 * The arguments bundle also serves as the baseline that hasChanges and needsReminderUpdate compare
 * against, so onCreate must set it before any view code runs.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.reports.ReportHelper.PublisherArgs;
import com.service.reports.preferences.GeneralPreference;

import java.util.Calendar;

import adapter.SuggestionAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import database.ThumbnailLoader;
import support.AlarmScheduler;
import ui.DetailFragment;
import util.ErrorReporter;
import util.StringUtils;

public class ReturnVisitEditFragment extends DetailFragment {
    /**
     * Set in onAttach and cleared in onDetach; setResult, finish, startActivityForResult and the
     * keyboard calls all go through it, so they need the fragment to be attached.
     */
    private Activity activity;
    /**
     * Zero means no person is chosen. It is set by the autocomplete converter and validator, by
     * activity results and by arguments, and validateInput blocks saving while it is zero.
     */
    private long interestedId;
    /**
     * Stays 0 unless the arguments carry "idService"; loadVisitDescriptions also treats a
     * service-mode id of -1 like a new record.
     */
    private long serviceId = 0;
    private ReportDao database;
    private ThumbnailLoader thumbnailLoader;

    /**
     * Bit i set means a reminder getDayHours(i) hours before the next visit; 0 means no reminders.
     * It is compared with the "Remind" argument to detect changes.
     */
    private int remindMask = 0;
    /**
     * Built in onCreate from the arguments. It feeds the DAO, the contact label and every intent
     * that opens person screens.
     */
    private PublisherArgs returnVisitArgs;
    private TextView labelView;
    private EditTextAutoComplete nameField;
    private CheckBox returnVisitCheckBox;
    private EditTextDate dateField;
    private EditTextHour hourField;
    private EditText descriptionField;
    private EditTextDate nextDateField;
    private EditTextHour nextHourField;
    private EditText nextDescriptionField;
    private TextView descriptionView;
    private TextView nextDescriptionView;
    private Button daysButton;
    private TextView serviceLabel;
    private EditText notesField;

    private View nextContainer;
    /**
     * True when "idService" is present; the date field is then hidden in favour of serviceLabel.
     */
    private boolean fromService = false;
    private boolean createdAsNew;
    private TextView contactLabel;

    /**
     * Stays 0 until setResultIntent stores RESULT_OK. It is saved as "ResultOk" so a recreated
     * fragment can send the same result again.
     */
    public int resultCode = 0;

    public ReturnVisitEditFragment() {
    }

    /**
     * Adds the hour's ReportCounts millis to the date's calendar millis. An empty hour falls back
     * to ReportCounts(10, 0), so a date with no hour still gives a base time for the alarms.
     */
    public static long nextVisitMillis(DateValue date, String hour) {
        ReportCounts nextCounts = !StringUtils.isEmpty(hour) ? new ReportCounts(hour) : new ReportCounts(10, 0);
        return date.getCalendar().getTimeInMillis() + nextCounts.toMillis();
    }

    /**
     * Lazily creates and opens a single DAO that is reused until onDestroy closes it. It reads
     * returnVisitArgs, so it only works after onCreate.
     */
    private ReportDao getDatabase() {
        if (database == null) {
            database = new ReportDao(context, false, returnVisitArgs);
            database.open();
        }
        return database;
    }

    /**
     * Stores the chosen person and saves automatically, but only when a description or a
     * next-visit field already has content. With an empty form only the id changes.
     */
    public void onInterestedSelected(long idInterested) {
        interestedId = idInterested;

        // Save automatically
        if ((!StringUtils.isEmptyText(descriptionField) || !StringUtils.isEmptyText(nextDescriptionField) || !nextDateField.isEmptyDate() || !nextHourField.isEmpty()) && saveVisit()) {
            // The result of confirmReminders is ignored here; if its dialog is shown, the dialog's
            // click finishes the screen.
            confirmReminders();
        }
    }

    // Each bit of the mask selects one reminder offset, see getDayHours
    private static boolean hasHourBit(int mask, int day) {
        // ORing in the bit leaves the mask unchanged only if the bit is already set. For example,
        // with mask 5 (bits 0 and 2), day 2 gives 4|5=5, so true; day 1 gives 2|5=7, so false.
        return ((int) Math.pow(2, day) | mask) == mask;
    }

    /**
     * Maps bit indexes 0 to 7 to 0, 1, 2, 4, 8, 12, 24 and 48 hours; any other index is returned
     * as is. Offset 0 means an alarm at the visit time itself.
     */
    public static int getDayHours(int day) {
        switch (day) {
            case 0:
            case 1:
            case 2:
                return day;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 12;
            case 6:
                return 24;
            case 7:
                return 48;
        }
        return day;
    }

    /**
     * With no date or an empty mask, it cancels all eight offsets and returns false. Otherwise it
     * computes the visit time once, then schedules each set bit and cancels each clear one. With
     * checkExistingAlarms, an offset whose PendingIntent already exists (FLAG_NO_CREATE returns
     * non-null) is left alone. A true result only means date and mask were present, not that any
     * alarm is in the future.
     */
    public static boolean scheduleReminderAlarms(Context context, long idReturnVisit, DateValue nextVisit, String hourNext, int remindMask, long idPublisher, boolean checkExistingAlarms) {
        if (nextVisit.isEmpty() || remindMask <= 0) {
            cancelAllAlarms(context, idPublisher, idReturnVisit);
            return false;
        }

        long alarmTime = nextVisitMillis(nextVisit, hourNext);

        for (int i = 0; i < 8; i++) {
            if (hasHourBit(remindMask, i)) {
                int hours = getDayHours(i);
                if (!checkExistingAlarms || createAlarmIntent(context, idReturnVisit, idPublisher, hours, PendingIntent.FLAG_NO_CREATE) == null) {
                    // Each hour is 3600000 ms. The largest product, 48 × 3600000 = 172800000, fits
                    // in an int before it is subtracted from the long time. Example: for a visit
                    // at 10:00, bit 6 (24 hours) fires at 10:00 the day before.
                    scheduleAlarm(context, alarmTime - 3600000 * hours, idReturnVisit, idPublisher, hourNext, hours);
                }
            } else {
                // An offset taken out of the mask loses the alarm set for it earlier.
                cancelAlarm(context, idPublisher, idReturnVisit, getDayHours(i));
            }
        }

        return true;
    }

    /**
     * Does nothing unless the record is new or the next date, next hour or mask differ from the
     * arguments. onSaveClicked finishes directly when this returns false, so a true result leaves
     * finishing to the dialog's click listener.
     */
    private boolean confirmReminders() {
        if (needsReminderUpdate()) {
            if (scheduleReminderAlarms(context, recordId, nextDateField.getValidDate(), nextHourField.getHour(), remindMask, returnVisitArgs.getId(), false)) {
                return CommonUtils.showBackgroundAppsDialogDefault(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult();
                    }
                });
            }
        }

        return false;
    }

    /**
     * Only future times are scheduled; a time already past cancels any alarm left for that offset.
     * The hour text goes along as the message only for the zero-hour offset; other offsets pass
     * null.
     */
    private static void scheduleAlarm(Context context, long alarmTime, long idReturnVisit, long idPublisher, String nextTime, int hours) {
        if (alarmTime > Calendar.getInstance().getTimeInMillis()) {
            String timeMessage = hours > 0 ? null : nextTime;
            AlarmScheduler.schedule(context, alarmTime, createPendingIntent(context, idReturnVisit, idPublisher, hours), timeMessage);
        } else {
            cancelAlarm(context, idPublisher, idReturnVisit, hours);
        }
    }

    public static PendingIntent createPendingIntent(Context context, long idReturnVisit, long idPublisher, int hours) {
        return createAlarmIntent(context, idReturnVisit, idPublisher, hours, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Action, category and component are fixed, so the request code from
     * ReportHelper.requestCodeForMinutes(idReturnVisit, hours) is what keeps each visit and offset
     * pair as its own PendingIntent. The extras carry the ids and offset for AlarmReceiver.
     */
    public static PendingIntent createAlarmIntent(Context context, long idReturnVisit, long idPublisher, int hours, int flags) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("com.service.returnvisit.notify");
        alarmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alarmIntent.putExtra("idReturnVisit", idReturnVisit);
        alarmIntent.putExtra("idPublisher", idPublisher);
        alarmIntent.putExtra("ReturnVisit", true);
        alarmIntent.putExtra("HoursRemind", hours);
        return CommonUtils.createBroadcastPendingIntent(context, ReportHelper.requestCodeForMinutes(idReturnVisit, hours),
                alarmIntent, flags);
    }

    /**
     * Walks all eight offsets whatever the current mask is, so alarms from any earlier mask are
     * removed.
     */
    public static void cancelAllAlarms(Context context, long idPublisher, long idReturnVisit) {
        for (int i = 0; i < 8; i++) {
            cancelAlarm(context, idPublisher, idReturnVisit, getDayHours(i));
        }
    }

    /**
     * Builds the matching PendingIntent with FLAG_UPDATE_CURRENT, so it exists even if none was
     * scheduled, and hands it to AlarmScheduler.cancel.
     */
    private static void cancelAlarm(Context context, long idPublisher, long idReturnVisit, int hours) {
        PendingIntent alarmIntent = createPendingIntent(context, idReturnVisit, idPublisher, hours);
        AlarmScheduler.cancel(context, alarmIntent);
    }

    /**
     * Stores the mask and rewrites the button text. Labels are joined in bit order, each preceded
     * by ", ", and substring(2) drops the first separator. Example: mask 65 (bits 0 and 6) shows
     * the same-morning label, then the 24-hour label.
     */
    private void setRemindMask(int remindMask) {
        this.remindMask = remindMask;

        if (remindMask == 0) {
            daysButton.setText(R.string.return_visit_remind_none);
        } else {
            int hours;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (hasHourBit(remindMask, i)) {
                    hours = getDayHours(i);
                    sb.append(", ");
                    sb.append(hoursLabel(hours));
                }
            }

            daysButton.setText(sb.substring(2));
        }
    }

    private String hoursLabel(int hours) {
        return hoursLabelText(context, hours);
    }

    /**
     * Zero hours uses its own string; any other count goes through the plural resource with the
     * count as both quantity and argument.
     */
    public static String hoursLabelText(Context context, int hours) {
        if (hours == 0) {
            return context.getString(R.string.time_same_morning);
        } else {
            return context.getResources().getQuantityString(R.plurals.return_visit_remind, hours, hours);
        }
    }

    /**
     * New records always need scheduling. Existing ones need it only if the next date, next hour
     * or mask moved away from the values they were opened with.
     */
    private boolean needsReminderUpdate() {
        return isNewRecord() || !nextDateField.getValidDate().isSameDate(new DateValue(arguments, "Next"))
                || !StringUtils.areEqual(nextHourField.getHour(), arguments.getString("HourNext"))
                || remindMask != arguments.getInt("Remind");
    }

    /**
     * Each time it opens, the dialog rebuilds its eight labels and checked states from the current
     * remindMask. Ticks only change the local array; OK commits a new mask through setRemindMask,
     * Cancel keeps the old one, and the dialog cannot be dismissed outside its buttons.
     */
    private View.OnClickListener createDaysClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] hourLabels = new CharSequence[8];
                int hours;
                for (int i = 0; i < 8; i++) {
                    hours = getDayHours(i);
                    hourLabels[i] = hoursLabel(hours);
                }

                final boolean[] selected = new boolean[8];
                for (int i = 0; i < 8; i++) {
                    if (((int) Math.pow(2, i) | remindMask) == remindMask) {
                        selected[i] = true;
                    }
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.return_visit_remind)
                        .setMultiChoiceItems(hourLabels, selected, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                selected[which] = isChecked;
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int remindMask = 0;
                        for (int i = 0; i < 8; i++) {
                            if (selected[i]) {
                                // Compound assignment casts the double back to int. Each ticked
                                // index adds its bit; ticking indexes 1 and 3 gives 2+8=10.
                                remindMask += Math.pow(2, i);
                            }
                        }

                        setRemindMask(remindMask);
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false).show();
            }
        };
    }

    /**
     * For a record created on this screen it sends 1 or 0. For an existing record it sends a
     * change: 1 when the flag went from 0 to on, -1 when it went from 1 to off, otherwise 0.
     * Example: argument ReturnVisit 1 with the box unticked gives -1.
     */
    private void putFlagExtra(Intent intent, String key, boolean value) {
        intent.putExtra(key, createdAsNew ? CommonUtils.booleanToInt(value) : (value && arguments.getInt(key) == 0 ? 1 : (!value && arguments.getInt(key) == 1 ? -1 : 0)));
    }

    /**
     * "BibleStudy" comes from the arguments, not a widget, so for an existing record its value
     * always equals the baseline and putFlagExtra sends 0.
     */
    private void setResultIntent() {
        resultCode = Activity.RESULT_OK;
        Intent returnIntent = new Intent();
        returnIntent.putExtra("_id", recordId);
        putFlagExtra(returnIntent, "ReturnVisit", returnVisitCheckBox.isChecked());
        putFlagExtra(returnIntent, "BibleStudy", isBibleStudy());

        activity.setResult(resultCode, returnIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
            descriptionView.setText(savedInstanceState.getString("Description"));
            nextDescriptionView.setText(savedInstanceState.getString("DescriptionNext"));

            updateDescriptionVisibility();

            resultCode = savedInstanceState.getInt("ResultOk");
            if (resultCode == Activity.RESULT_OK) {
                setResultIntent();
            }
        }
    }

    /**
     * Shared by saved-state restore and first-time filling from the arguments, so both bundles use
     * the same keys: "idInterested", "FullName", the date keys, "Next" and "Remind".
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        interestedId = savedInstanceState.getLong("idInterested");
        nameField.setText(savedInstanceState.getString("FullName"));
        updateContactLabel();

        setDateFromBundle(savedInstanceState);

        nextDateField.restoreState(savedInstanceState, "Next");

        setRemindMask(savedInstanceState.getInt("Remind"));
    }

    /**
     * The date field and the service label read the same bundle; only one of them is visible,
     * depending on fromService.
     */
    private void setDateFromBundle(Bundle args) {
        dateField.setDate(args);
        DateValue date = new DateValue(args);
        serviceLabel.setText(date.getDateText(context));
    }

    /**
     * Extras are read without a null check. When "ReturnVisits" is 1, the returned _id is an
     * existing visit: it is marked for this service with the argument flags and the screen closes.
     * Otherwise the _id is the chosen person, whose previous descriptions and name are loaded, and
     * RESULT_OK is set even before any save.
     */
    public void handleActivityResult(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras.getInt("ReturnVisits") == 1) {
            recordId = extras.getLong("_id");
            ReportDao dao = getDatabase();
            dao.markReturnVisit(recordId, serviceId, arguments.getInt("ReturnVisit"), arguments.getInt("BibleStudy"));
            finishWithResult();
        } else {
            CommonUtils.showKeyboard(descriptionField, activity);
            interestedId = extras.getLong("_id");
            loadVisitDescriptions();
            nameField.setText(extras.getString("FullName"));
            setResultIntent();
        }
    }

    /**
     * Each previous-visit text is shown only when non-empty, and the container is hidden when both
     * are empty.
     */
    private void updateDescriptionVisibility() {
        descriptionView.setVisibility(StringUtils.isEmpty(descriptionView) ? View.GONE : View.VISIBLE);
        nextDescriptionView.setVisibility(StringUtils.isEmpty(nextDescriptionView) ? View.GONE : View.VISIBLE);
        nextContainer.setVisibility(StringUtils.isEmpty(descriptionView) && StringUtils.isEmpty(nextDescriptionView) ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs only for a new record, or in service mode with serviceId -1; otherwise the shown texts
     * stay as they are. It uses its own short-lived DAO (second argument true) rather than the
     * shared one. A failed query is reported and leaves the texts unchanged, while an empty result
     * clears them.
     */
    private void loadVisitDescriptions() {
        if (isNewRecord() || (fromService && serviceId == -1)) {
            if (interestedId == 0) {
                descriptionView.setText("");
                nextDescriptionView.setText("");
            } else {
                ReportDao db = new ReportDao(context, true);
                Cursor cursor = null;
                try {
                    db.open();
                    cursor = db.queryVisitDescriptions(interestedId);
                    if (cursor != null && cursor.moveToFirst()) {
                        descriptionView.setText(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
                        nextDescriptionView.setText(cursor.getString(cursor.getColumnIndexOrThrow("DescriptionNext")));
                    } else {
                        descriptionView.setText("");
                        nextDescriptionView.setText("");
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e, context);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }
            }

            updateDescriptionVisibility();
        }
    }

    /**
     * The result must be set before finish so the caller receives it.
     */
    private void finishWithResult() {
        setResultIntent();
        activity.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("idInterested", interestedId);
        outState.putString("FullName", nameField.getText().toString());

        dateField.saveState(outState);
        nextDateField.saveState(outState, "Next");
        outState.putString("Description", descriptionView.getText().toString());
        outState.putString("DescriptionNext", nextDescriptionView.getText().toString());
        outState.putInt("Remind", remindMask);
        outState.putInt("ResultOk", resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.arguments = getArguments();
        returnVisitArgs = new PublisherArgs(arguments);
        thumbnailLoader = new ThumbnailLoader(context);
    }

    /**
     * Collects all form values into one ContentValues; the Bible study flag comes from the
     * arguments and the remind mask from the field.
     */
    private ContentValues getReturnVisitValues() {
        return getDatabase().buildReturnVisitValues(interestedId, dateField.getValidDate(),
                hourField.getHour(), descriptionField.getText().toString(),
                CommonUtils.checkBoxToInt(returnVisitCheckBox), CommonUtils.booleanToInt(isBibleStudy()),
                nextDateField.getValidDate(), nextHourField.getHour(),
                nextDescriptionField.getText().toString(), remindMask, notesField.getText().toString());
    }

    /**
     * Inserts when new, otherwise updates. The insert stores the new id in recordId, so the DAO's
     * -1 failure value ends up there too. Any exception is reported and returns false.
     */
    private boolean saveVisit() {
        try {
            ContentValues values = getReturnVisitValues();
            if (isNewRecord()) {
                recordId = getDatabase().insertReturnVisit(interestedId,
                        serviceId, fromService, values);
                // insertReturnVisit signals failure with -1. recordId holds that -1 as well.
                return recordId != -1;
            } else {
                return getDatabase().updateReturnVisit(recordId, interestedId, serviceId, values);
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }

        return false;
    }

    /**
     * Compares each editable value with the arguments. For new records onCreateView writes the
     * default date and hour back into the arguments, so those defaults do not count as changes.
     */
    public boolean hasChanges() {
        return interestedId != arguments.getLong("idInterested")
                || CommonUtils.isEditTextChanged(descriptionField, "Description", arguments)
                || CommonUtils.isDateChanged(dateField, "", arguments)
                || CommonUtils.isHourChanged(hourField, "Hour", arguments)
                || CommonUtils.isEditTextChanged(nextDescriptionField, "DescriptionNext", arguments)
                || CommonUtils.isDateChanged(nextDateField, "Next", arguments)
                || CommonUtils.isHourChanged(nextHourField, "HourNext", arguments)
                || remindMask != arguments.getInt("Remind")
                || CommonUtils.isEditTextChanged(notesField, "Notes", arguments);
    }

    /**
     * Name checks run before field checks. After a successful save the screen closes at once
     * unless confirmReminders showed its dialog; a failed save keeps the screen open with a
     * message.
     */
    public void onSaveClicked() {
        if (validateInput() && validateFields()) {

            if (saveVisit()) {
                if (!confirmReminders()) {
                    finishWithResult();
                }
            } else {
                ErrorReporter.showMessage(context, R.string.core_not_saved);
            }
        }
    }

    /**
     * Read from the arguments only; nothing on this screen changes it.
     */
    private boolean isBibleStudy() {
        return arguments.getInt("BibleStudy") == 1;
    }

    /**
     * Shown when legacy fields are enabled in preferences, or when the date is not a no-time
     * record by ReportHelper's test.
     */
    private void updateCheckBoxVisibility() {
        returnVisitCheckBox.setVisibility(GeneralPreference.IsLegacyFieldsEnabled(context) || !ReportHelper.isNoTimeRecord(dateField.getValidDate()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each validate call gets the result so far, and "&& result" keeps any earlier failure. When
     * reminders are chosen but notifications cannot be posted, a permission dialog appears and
     * false is returned, so the user must press save again after granting.
     */
    public boolean validateFields() {
        boolean result = hourField.validate(true);
        result = dateField.validate(result, true) && result;
        result = nextHourField.validate(result) && result;
        result = nextDateField.validate(result) && result;

        if (result && remindMask > 0 && !CommonUtils.canPostNotifications(context)) {
            new AlertDialog.Builder(context)
                    .setIcon(CommonUtils.getDialogIcon(context))
                    .setTitle(R.string.notification_permission_title)
                    .setMessage(R.string.notification_permission_message_can_start)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.requestNotificationPermission(activity);
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
            return false;
        }
        return result;
    }

    /**
     * One listener serves both description views. The clicked view is cast to TextView and its
     * text copied under the return-visit title label; errors are reported, not thrown.
     */
    private View.OnClickListener createCopyListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    TextView descriptionView = (TextView) v;
                    CommonUtils.copyToClipboard(context,
                            context.getString(R.string.return_visit_title_view),
                            descriptionView.getText().toString());
                } catch (Exception e) {
                    ErrorReporter.report(e, context);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.return_visit_fragment, container, false);
        StringUtils.setupHeaders(context, view, R.id.textViewDescriptionDivider, R.id.textViewDescriptionNextDivider,
                R.id.descriptionDivider, R.id.nextDescriptionDivider);

        labelView = view.findViewById(R.id.textViewName);
        nameField = view.findViewById(R.id.autoCompleteTextViewName);

        returnVisitCheckBox = view.findViewById(R.id.checkBoxReturnVisit);

        serviceLabel = view.findViewById(R.id.textViewService);
        dateField = view.findViewById(R.id.editTextDateStudy);
        hourField = view.findViewById(R.id.editTextHour);
        descriptionField = view.findViewById(R.id.editTextDescription);

        nextDateField = view.findViewById(R.id.editTextDateNext);
        nextHourField = view.findViewById(R.id.editTextHourNext);
        nextDescriptionField = view.findViewById(R.id.editTextDescriptionNext);

        daysButton = view.findViewById(R.id.buttonRemindDays);
        notesField = view.findViewById(R.id.editTextNotes);

        nextContainer = view.findViewById(R.id.nextContainer);
        descriptionView = view.findViewById(R.id.textViewDescription);
        nextDescriptionView = view.findViewById(R.id.textViewDescriptionNext);
        contactLabel = view.findViewById(R.id.textViewContact);

        View.OnClickListener copyListener = createCopyListener();
        descriptionView.setOnClickListener(copyListener);
        nextDescriptionView.setOnClickListener(copyListener);

        daysButton.setOnClickListener(createDaysClickListener());

        nextDateField.setOnChangedListener(new CommonUtils.ViewSelectListener() {
            @Override
            public void onViewSelected(View view) {
                daysButton.setEnabled(!nextDateField.isEmptyDate());
            }
        });

        // With the name row hidden, the contact label moves to the right, on the baseline of the
        // current-visit header, and that header loses its margins.
        if (arguments.getBoolean("InterestedNew", false)) {
            labelView.setVisibility(View.GONE);
            nameField.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.textViewCurrent);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contactLabel.setLayoutParams(params);

            RelativeLayout.LayoutParams marginParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            marginParams.setMargins(0, 0, 0, 0);
            TextView currentVisit = view.findViewById(R.id.textViewCurrent);
            currentVisit.setLayoutParams(marginParams);
        }

        if (arguments.containsKey("idService")) {
            serviceId = arguments.getLong("idService");
            dateField.setVisibility(View.GONE);
            serviceLabel.setVisibility(View.VISIBLE);

            fromService = true;
        }

        // First creation only; after recreation, the saved state restores the fields.
        if (savedInstanceState == null) {
            // An "_id" in the arguments means an existing record, whose stored values fill the
            // form.
            if (arguments.containsKey("_id")) {
                restoreFromBundle(arguments);
                hourField.setText(arguments.getString("Hour"));

                descriptionField.setText(arguments.getString("Description"));

                nextHourField.setText(arguments.getString("HourNext"));
                nextDescriptionField.setText(arguments.getString("DescriptionNext"));
                notesField.setText(arguments.getString("Notes"));

                // From a service with no description yet, focus goes to the description field;
                // otherwise the window is set to resize around the keyboard.
                if (fromService && StringUtils.isEmptyText(descriptionField)) {
                    descriptionField.requestFocus();
                } else {
                    CommonUtils.setSoftInputAdjustResize(activity);
                }

                loadVisitDescriptions();
            } else {
                // A preset person loads that person's previous descriptions. Without one, service
                // mode immediately opens the person list with request code 2.
                if (arguments.containsKey("idInterested")) {
                    interestedId = arguments.getLong("idInterested");
                    loadVisitDescriptions();
                    nameField.setText(arguments.getString("FullName"));
                    descriptionField.requestFocus();
                } else if (fromService) {
                    startInterestedList(2);
                }

                // A cleared date is written back to the arguments under an empty prefix, so
                // hasChanges does not see it as an edit.
                if (arguments.containsKey("Day")) {
                    setDateFromBundle(arguments);
                } else {
                    dateField.clear();
                    dateField.getValidDate().saveTo(arguments, "");
                }
                // Only today's date gets a default hour, and it is also stored as the "Hour"
                // baseline.
                if (dateField.getValidDate().isSameDate(DateUtils.today())) {
                    hourField.setDefaultHour();
                    arguments.putString("Hour", hourField.getHour());
                }
                setRemindMask(0);

                updateContactLabel();
            }
        }

        // Runs on every creation, including recreation, from the "ReturnVisit" argument.
        returnVisitCheckBox.setChecked(CommonUtils.isOne(arguments.getInt("ReturnVisit")));

        // Captured once, before any save, so putFlagExtra keeps treating a visit inserted during
        // this screen as new even after recordId is assigned.
        createdAsNew = isNewRecord();

        int actionBarTitle;
        int labelTitle;
        if (arguments.getInt("BibleStudy") == 1) {
            // For Bible studies with "RecordService", the check box visibility follows every date
            // change.
            if (arguments.getBoolean("RecordService", false)) {
                updateCheckBoxVisibility();
                dateField.setOnChangedListener(new CommonUtils.ViewSelectListener() {
                    @Override
                    public void onViewSelected(View view) {
                        updateCheckBoxVisibility();
                    }
                });
            }

            actionBarTitle = R.string.bible_study_new;
            labelTitle = R.string.bible_study_title;
        } else {
            labelTitle = R.string.return_visit_title;

            if (arguments.getInt("ReturnVisit") == 1) {
                actionBarTitle = R.string.return_visit_title_view;
            } else {
                actionBarTitle = R.string.interested_new_visit;
            }
        }

        activity.setTitle(actionBarTitle);
        labelView.setText(labelTitle);

        setupNameField();

        return view;
    }

    /**
     * getDatabase is called first so the DAO already exists before filter queries run. The
     * adapter, the validator and the click listeners all update interestedId as the user types or
     * picks.
     */
    private void setupNameField() {
        getDatabase();

        SuggestionAdapter adapter = ReportHelper.buildInterestedAdapter(context, thumbnailLoader, "FullName");
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                // Turning the picked row into text also stores its id, which is how choosing a
                // suggestion selects the person.
                interestedId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint clears the selection and returns no cursor.
                if (constraint == null) {
                    interestedId = 0;
                    return null;
                } else {
                    return getDatabase().getInterestedCursorByName("FullName", constraint.toString(), getBibleStudyValue());
                }
            }
        });

        nameField.setAdapter(adapter);
        nameField.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                // Always accepts the text. The DAO returns the person id for the typed text given
                // the current id, and the previous descriptions are reloaded to match.
                interestedId = getDatabase().updateInterestedText(text, interestedId);

                loadVisitDescriptions();

                return true;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                interestedId = 0;
                loadVisitDescriptions();
                return null;
            }
        });
        nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadVisitDescriptions();
            }
        });

        // The search icon opens the person list with request code 1, the code that
        // handleActivityResult treats as a person choice.
        nameField.setOnClickSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInterestedList(1);
            }
        });

        // With no person chosen, a long press opens the create screen with the typed name;
        // otherwise it opens the chosen person's details. It returns false, so the long press is
        // not consumed.
        nameField.setOnLongClickSearchListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (interestedId == 0) {
                    startInterestedDetailSave();
                } else {
                    ReportHelper.openInterestedDetail(returnVisitArgs, activity, interestedId, 1);
                }

                return false;
            }
        });
    }

    private void updateContactLabel() {
        contactLabel.setText(returnVisitArgs.getName());
        contactLabel.setVisibility(returnVisitArgs.showLabel(context) ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes true only for Bible studies and null otherwise, so the name query gets no Bible study
     * value for return visits.
     */
    private Boolean getBibleStudyValue() {
        return isBibleStudy() ? true : null;
    }

    /**
     * Request code 2 adds "ReturnVisits" and the current date extras; other codes send only the
     * person-list intent.
     */
    private void startInterestedList(int requestCode) {
        Intent intent = ReportHelper.buildInterestedListIntent(returnVisitArgs, context);
        if (isBibleStudy()) {
            intent.putExtra("BibleStudy", true);
        }

        if (requestCode == 2) {
            intent.putExtra("ReturnVisits", true);
            new DateValue(arguments).putExtras(intent);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Prefills "FirstName" with the typed text and uses request code 1, so the created person
     * comes back as a selection.
     */
    private void startInterestedDetailSave() {
        Intent intent = new Intent(context, InterestedDetailSave.class);
        returnVisitArgs.putInIntent(intent);
        intent.putExtra("FirstName", nameField.getText().toString());
        activity.startActivityForResult(intent, 1);
    }

    /**
     * validateIfChanged may run the validator and change interestedId. A typed but unknown name
     * prompts to create that person and blocks the save; an empty name goes on to validateRowId.
     */
    private boolean validateInput() {
        nameField.validateIfChanged();
        if (interestedId == 0) {
            if (!nameField.isTextEmpty()) {
                new AlertDialog.Builder(context)
                        .setTitle(nameField.getText())
                        .setIcon(CommonUtils.getAlertIcon(context))
                        .setMessage(StringUtils.joinResources(context, R.string.interested_name_not_exist, R.string.interested_name_save))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startInterestedDetailSave();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
                return false;
            }
        }

        return nameField.validateRowId(true, interestedId);
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.close();
            database = null;
        }

        thumbnailLoader.release();

        super.onDestroy();
    }

    @Override
    protected void refreshData() {
    }
}
