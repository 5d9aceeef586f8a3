/*
 * Edits one goal record for a month or a service year: a participation option picked by radio
 * buttons, a goal-hours field, notes, and planned hours for each weekday. onCreateView builds the
 * period state from the arguments, then loadState fills the fields from the database cursor or
 * from the saved bundle. A radio click stores the option, may suggest goal hours through
 * goalHoursFor, and notifies the host activity. The days button opens a dialog whose OK handler
 * copies the weekday values into fields that saveRecord writes. While the dialog is open, recorded
 * minutes from ReportDao are combined with planned weekday hours to show projected totals; the DAO
 * is opened lazily and closed in onDestroyView.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import support.BaseFragment;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PioneerHoursFragment extends BaseFragment {

    /**
     * Option codes read from the "Pioneer" column in loadState and passed to saveGoals through
     * getSelectedPioneerOption; -1 is used separately for the unset radio and disables editing.
     */
    private static final int PIONEER_NONE = 0;
    private static final int PIONEER_REGULAR = 1;
    private static final int PIONEER_AUXILIARY = 2;
    private static final int PIONEER_HELPER = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and the saved-state branch of loadState; both
     * sides must use the same key for each field.
     */
    private static final String PIONEER_KEY = "Pioneer";
    private static final String MONDAY_KEY = "Monday";
    private static final String TUESDAY_KEY = "Tuesday";
    private static final String WEDNESDAY_KEY = "Wednesday";
    private static final String THURSDAY_KEY = "Thursday";
    private static final String FRIDAY_KEY = "Friday";
    private static final String SATURDAY_KEY = "Saturday";
    private static final String SUNDAY_KEY = "Sunday";
    private static final String MONDAY_HOURS_KEY = "MondayHours";
    private static final String TUESDAY_HOURS_KEY = "TuesdayHours";
    private static final String WEDNESDAY_HOURS_KEY = "WednesdayHours";
    private static final String THURSDAY_HOURS_KEY = "ThursdayHours";
    private static final String FRIDAY_HOURS_KEY = "FridayHours";
    private static final String SATURDAY_HOURS_KEY = "SaturdayHours";
    private static final String SUNDAY_HOURS_KEY = "SundayHours";

    private RadioGroup pioneerGroup;
    private RadioButton noneRadio;
    private RadioButton typeOneRadio;
    private RadioButton typeTwoRadio;
    private RadioButton typeThreeRadio;
    private RadioButton unsetRadio;
    private EditText hoursInput;
    private TextView modeLabel;
    private ImageButton clearButton;
    private Button saveButton;
    private EditText notesInput;

    private EditGoal mondayGoal;
    private EditGoal tuesdayGoal;
    private EditGoal wednesdayGoal;
    private EditGoal thursdayGoal;
    private EditGoal fridayGoal;
    private EditGoal saturdayGoal;
    private EditGoal sundayGoal;

    private TextView reportedHoursLabel;
    private TextView auxiliaryHoursLabel;
    private TextView remainingHoursLabel;
    private TextView goalWarningLabel;
    private TextView extraHoursLabel;

    /**
     * Copied from the arguments in onCreateView, reused when loadRecord rebuilds state, and sent
     * to the host in every onRecordChanged call.
     */
    private int goalType;
    /**
     * Last option seen by the radio click handler; -1 when unset. Because the handler compares
     * against it, clicking the radio that is already selected does nothing.
     */
    private int pioneerOption;
    /**
     * Per-weekday selection flags and planned hours. They change only when the dialog's OK is
     * pressed, by loadState, or by resetFields, and they are what saveRecord persists and
     * buildDaysSummary describes.
     */
    private int mondayFlag = 0;
    private int tuesdayFlag = 0;
    private int wednesdayFlag = 0;
    private int thursdayFlag = 0;
    private int fridayFlag = 0;
    private int saturdayFlag = 0;
    private int sundayFlag = 0;
    private float mondayHours = 0;
    private float tuesdayHours = 0;
    private float wednesdayHours = 0;
    private float thursdayHours = 0;
    private float fridayHours = 0;
    private float saturdayHours = 0;
    private float sundayHours = 0;
    /**
     * Set in onAttach and cleared in onDetach, so notifyListener checks it for null before each
     * call.
     */
    public ReportCallbacks callbacks;
    private ReportDao reportDatabase;
    /**
     * Period being edited; its year, month and isServiceYear() drive the goal suggestion, the
     * database lookups and the totals.
     */
    ReportHelper.TimeCredit state;
    private ReportHelper.PublisherArgs reportArguments;

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface ReportCallbacks {
        void onRecordChanged(int goalType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pioneer, container, false);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        // Missing arguments are replaced by an empty Bundle first, so both helper constructors
        // always receive a non-null bundle.
        reportArguments = new ReportHelper.PublisherArgs(args);
        // goalType is assigned inline; getInt gives 0 when the key is missing.
        state = new ReportHelper.TimeCredit(new DateValue(args), goalType = args.getInt(ReportHelper.optionKey));

        hoursInput = root.findViewById(R.id.hours_input_field);
        modeLabel = root.findViewById(R.id.hours_mode_message);
        clearButton = root.findViewById(R.id.clear_button);
        pioneerGroup = root.findViewById(R.id.pioneer_radiogroup);
        noneRadio = root.findViewById(R.id.pioneer_none);
        typeOneRadio = root.findViewById(R.id.pioneer_type1);
        typeTwoRadio = root.findViewById(R.id.pioneer_type2);
        typeThreeRadio = root.findViewById(R.id.pioneer_type3);
        unsetRadio = root.findViewById(R.id.pioneer_unset);
        saveButton = root.findViewById(R.id.pioneer_report_button);
        notesInput = root.findViewById(R.id.pioneer_notes_input_field);

        // Runs after every view is looked up, because loadState sets text, checks radios and
        // updates the days button.
        loadState(savedInstanceState);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option is read from the radios on each click rather than from the clicked
                // view, so one listener can serve every radio.
                int type = getSelectedPioneerOption();
                if (pioneerOption != type) {
                    pioneerOption = type;

                    updateInputState();

                    switch (pioneerOption) {
                        // Choosing unset clears the goal hours; choosing the none option (0) falls
                        // to default and keeps whatever hours are typed.
                        case -1:
                            hoursInput.getText().clear();
                            break;

                        case PIONEER_REGULAR:
                        case PIONEER_AUXILIARY:
                        case PIONEER_HELPER:
                            // Replaces the typed goal with the suggestion for the period, for
                            // example 30 for the regular option in a month that passes
                            // isAfterCutoff2023.
                            hoursInput.setText(String.valueOf(getSuggestedHours(pioneerOption)));
                            break;

                        default:
                            break;
                    }

                    notifyListener();
                }
            }
        };
        noneRadio.setOnClickListener(clickListener);
        typeOneRadio.setOnClickListener(clickListener);
        typeTwoRadio.setOnClickListener(clickListener);
        typeThreeRadio.setOnClickListener(clickListener);
        typeThreeRadio.setOnClickListener(clickListener);
        unsetRadio.setOnClickListener(clickListener);

        hoursInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                // The mode label is hidden while the goal field is empty and shown as soon as it
                // has text.
                modeLabel.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
            public void afterTextChanged(Editable s) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the goal field counts as a change, so the host is notified just as
                // after a radio change.
                hoursInput.getText().clear();
                notifyListener();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite the save label this button only opens the weekday dialog; the record is
                // written by saveRecord, which the host calls.
                showEditDialog();
            }
        });

        return root;
    }

    private void showEditDialog() {

        // The dialog views are inflated anew on each opening, so the EditGoal and label fields
        // always refer to the dialog currently shown.
        View root = CommonUtils.inflateLayout(context, R.layout.pioneer_timecredit_dialog);
        mondayGoal = root.findViewById(R.id.egMonday);
        tuesdayGoal = root.findViewById(R.id.egTuesday);
        wednesdayGoal = root.findViewById(R.id.egWednesday);
        thursdayGoal = root.findViewById(R.id.egThursday);
        fridayGoal = root.findViewById(R.id.egFriday);
        saturdayGoal = root.findViewById(R.id.egSaturday);
        sundayGoal = root.findViewById(R.id.egSunday);
        extraHoursLabel = root.findViewById(R.id.extra_hours_label);
        goalWarningLabel = root.findViewById(R.id.goal_warning_message);
        reportedHoursLabel = root.findViewById(R.id.reported_hours_label);
        remainingHoursLabel = root.findViewById(R.id.remaining_hours_label);
        auxiliaryHoursLabel = root.findViewById(R.id.auxiliary_hours_label);

        // Help text showing two sample durations, built from the counts 0/30 and 1/15, next to
        // their decimal forms.
        StringBuilder message = new StringBuilder(StringUtils.getResourceText(context, R.string.text_exact_credit)).append(" ")
                .append(new ReportCounts(0, 30).format(context, true))
                .append(" = 0,5\n")
                .append(new ReportCounts(1, 15).format(context, true))
                .append(" = 1,25");

        ((TextView) root.findViewById(R.id.egtxtMessage)).setText(message.toString());

        // Each row starts from the stored field values, not from the previous dialog, so edits
        // from a cancelled dialog are lost.
        mondayGoal.setValues(mondayFlag, mondayHours);
        tuesdayGoal.setValues(tuesdayFlag, tuesdayHours);
        wednesdayGoal.setValues(wednesdayFlag, wednesdayHours);
        thursdayGoal.setValues(thursdayFlag, thursdayHours);
        fridayGoal.setValues(fridayFlag, fridayHours);
        saturdayGoal.setValues(saturdayFlag, saturdayHours);
        sundayGoal.setValues(sundayFlag, sundayHours);

        attachLongClickListeners();

        EditGoal.OnChangeListener listener = new EditGoal.OnChangeListener() {
            @Override
            public void onChanged(EditGoal togglableInputField) {
                // Recomputed from all seven rows on every change; the argument naming the changed
                // row is not used.
                double selectedHours = 0.0;
                int selectedDays = 0;
                // Only rows reporting hasHours count as selected days and add their hours.
                if (mondayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += mondayGoal.getHours();
                }
                if (tuesdayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += tuesdayGoal.getHours();
                }
                if (wednesdayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += wednesdayGoal.getHours();
                }
                if (thursdayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += thursdayGoal.getHours();
                }
                if (fridayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += fridayGoal.getHours();
                }
                if (saturdayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += saturdayGoal.getHours();
                }
                if (sundayGoal.hasHours()) {
                    selectedDays++;
                    selectedHours += sundayGoal.getHours();
                }

                // Decimal hours become whole minutes by truncation, e.g. 1.25 + 0.5 = 1.75 h gives
                // 105 minutes.
                ReportCounts goalCounts = new ReportCounts(0, (int) (selectedHours * 60));

                // With no planned minutes or no selected day every summary label is hidden.
                if (goalCounts.isZero() || selectedDays < 1) {
                    extraHoursLabel.setVisibility(View.GONE);
                    goalWarningLabel.setVisibility(View.GONE);
                    reportedHoursLabel.setVisibility(View.GONE);
                    auxiliaryHoursLabel.setVisibility(View.GONE);
                    remainingHoursLabel.setVisibility(View.GONE);
                }
                else {

                    extraHoursLabel.setVisibility(View.VISIBLE);
                    goalWarningLabel.setText(formatMinutesText(R.string.text_goal_credits, goalCounts));
                    // The total-credit warning is shown only when more than one day is selected.
                    goalWarningLabel.setVisibility(selectedDays > 1 ? View.VISIBLE : View.GONE);

                    // goalType 1 shows monthly totals. Otherwise totals appear only in annual
                    // auxiliary mode, and the other labels stay hidden.
                    if (goalType == 1) {
                        showPastTotals();
                    }
                    else if (isPioneerMode()) {
                        showCurrentTotals();
                    }
                }
            }
        };
        // One listener object is shared by all seven rows.
        mondayGoal.setOnChangeListener(listener);
        tuesdayGoal.setOnChangeListener(listener);
        wednesdayGoal.setOnChangeListener(listener);
        thursdayGoal.setOnChangeListener(listener);
        fridayGoal.setOnChangeListener(listener);
        saturdayGoal.setOnChangeListener(listener);
        sundayGoal.setOnChangeListener(listener);
        // Called once by hand so the labels match the initial values before the user changes
        // anything.
        listener.onChanged(sundayGoal);

        // Not cancelable, so the dialog closes only through OK, which applies the edits, or
        // Cancel, which drops them.
        new AlertDialog.Builder(context)
                .setTitle(R.string.study_history_section_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The flags and hours are committed only here; until OK the dialog edits
                        // only the EditGoal rows.
                        mondayFlag = mondayGoal.getChecked();
                        mondayHours = mondayGoal.getHours();
                        tuesdayFlag = tuesdayGoal.getChecked();
                        tuesdayHours = tuesdayGoal.getHours();
                        wednesdayFlag = wednesdayGoal.getChecked();
                        wednesdayHours = wednesdayGoal.getHours();
                        thursdayFlag = thursdayGoal.getChecked();
                        thursdayHours = thursdayGoal.getHours();
                        fridayFlag = fridayGoal.getChecked();
                        fridayHours = fridayGoal.getHours();
                        saturdayFlag = saturdayGoal.getChecked();
                        saturdayHours = saturdayGoal.getHours();
                        sundayFlag = sundayGoal.getChecked();
                        sundayHours = sundayGoal.getHours();

                        // Refreshes the days button text before notifying the host, so the summary
                        // already shows the new days.
                        updateDaysText();
                        notifyListener();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    // A long click toggles the pressed day together with all following days of the week
    private void attachLongClickListeners() {
        mondayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The new state is the inverse of the pressed row's checkbox, and every following
                // row is set to the same value whatever it was before.
                boolean checked = !mondayGoal.isCheckBoxChecked();
                mondayGoal.setChecked(checked);
                tuesdayGoal.setChecked(checked);
                wednesdayGoal.setChecked(checked);
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                // Returning true consumes the long click so it is not handled further as a normal
                // click.
                return true;
            }
        });
        tuesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !tuesdayGoal.isCheckBoxChecked();
                tuesdayGoal.setChecked(checked);
                wednesdayGoal.setChecked(checked);
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });
        wednesdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !wednesdayGoal.isCheckBoxChecked();
                wednesdayGoal.setChecked(checked);
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });
        thursdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !thursdayGoal.isCheckBoxChecked();
                thursdayGoal.setChecked(checked);
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });
        fridayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !fridayGoal.isCheckBoxChecked();
                fridayGoal.setChecked(checked);
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });
        saturdayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean checked = !saturdayGoal.isCheckBoxChecked();
                saturdayGoal.setChecked(checked);
                sundayGoal.setChecked(checked);
                return true;
            }
        });
        sundayGoal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Sunday is the last row, so its long click only toggles itself.
                boolean checked = !sundayGoal.isCheckBoxChecked();
                sundayGoal.setChecked(checked);
                return true;
            }
        });
    }

    private void resetFields() {

        // Called by loadRecord before the new period is loaded, so fields from the previous period
        // do not remain when the database has no row.
        hoursInput.getText().clear();

        // Sets the option to -1 and the unset radio, which also disables the inputs through
        // updateInputState.
        resetToNone();

        // All seven day flags become 1; buildDaysSummary then shows the all-days text because the
        // sum is 7. The planned hours fields are left as they were.
        mondayFlag = tuesdayFlag = wednesdayFlag = thursdayFlag = fridayFlag = saturdayFlag = sundayFlag = 1;

        notesInput.getText().clear();
    }

    private int getSuggestedHours(int type) {

        int year;
        int month;
        // For a service year, state.year is the service year. A past one is rated at month
        // 7 of the following calendar year, a future one at month 8 of the same year, and the
        // current one at today's year and month. Otherwise state.year and state.month are used.
        if (state.isServiceYear()) {

            DateValue now = DateUtils.today();
            int currentYear = now.getServiceYear();

            // Example: if the edited service year is 2022 and the current one is 2024, the rating
            // uses year 2023, month 7; if it is 2026 it uses 2026, month 8.
            year = state.year;
            if (year < currentYear) {
                year++;
                month = 7;
            }
            else if (year > currentYear) {
                month = 8;
            }
            else {
                // For the current service year the real calendar year and month of today are used,
                // not state.year.
                year = now.year;
                month = now.month;
            }
        }
        else {
            year = state.year;
            month = state.month;
        }

        // A service year asks for the annual goal, which matters only for the auxiliary option.
        return goalHoursFor(new DateUtils.DateValue(year, month, 1), type, state.isServiceYear());
    }

    /**
     * Pure lookup: returns the goal hours for an option at a given month start, choosing the
     * bracket by the isAfterCutoff2023 and isAfterCutoff1999 checks or, for annual auxiliary
     * goals, by service year.
     */
    public static int goalHoursFor(DateUtils.DateValue monthStart, int type, boolean isAnnual) {

        // Option 0, -1 and any unknown code fall through to the final return of 0.
        switch (type) {
            case PIONEER_REGULAR:
                if (isAfterCutoff2023(monthStart)) {
                    return 30;
                }
                else if (isAfterCutoff1999(monthStart)) {
                    return 50;
                }
                else {
                    return 60;
                }
            case PIONEER_AUXILIARY:
                if (isAnnual) {
                    // Annual auxiliary goals use the service year of the month start: 600 from
                    // 2022, 840 from 1998, otherwise 1000.
                    if (monthStart.getServiceYear() >= 2022) {
                        return 600;
                    }
                    else if (monthStart.getServiceYear() >= 1998) {
                        return 840;
                    }
                    else {
                        return 1000;
                    }
                }
                else {
                    // Monthly auxiliary goals: 50 when isAfterCutoff2023 holds, 70 when
                    // isAfterCutoff1999 holds, else 90.
                    if (isAfterCutoff2023(monthStart)) {
                        return 50;
                    }
                    else if (isAfterCutoff1999(monthStart)) {
                        return 70;
                    }
                    else {
                        return 90;
                    }
                }
            case PIONEER_HELPER:
                // The helper option has only two brackets: 100 when isAfterCutoff2023 holds,
                // otherwise 130.
                if (isAfterCutoff2023(monthStart)) {
                    return 100;
                }
                else {
                    return 130;
                }
        }

        return 0;
    }

    private static boolean isAfterCutoff1999(DateValue start) {

        // True for any year after 1999 and for year 1999 when the month value is not negative.
        return start.year > 1999 || start.year == 1999 && start.month >= 0;
    }

    private static boolean isAfterCutoff2023(DateValue start) {

        // True for years after 2023, and within 2023 from month value 2 onward.
        return start.year > 2023 || start.year == 2023 && start.month >= 2;
    }

    /**
     * Adds the planned hours of each remaining day's weekday row, from the given date to the end
     * of its month, and returns the sum as minutes.
     */
    private ReportCounts sumMonthHours(DateValue counter) {

        double hoursExact = 0;

        // Walks day by day while the date is still in its starting month, and mutates the
        // DateValue passed in.
        int month = counter.month;
        for (; counter.month == month; counter.addDays(1)) {

            // dayOfWeek 0 maps to Sunday and 1 to 6 to Monday through Saturday; any other value
            // adds nothing.
            switch (counter.dayOfWeek()) {
                case 0:
                    // Hours come from the dialog rows, so this is only usable while the dialog
                    // views exist.
                    hoursExact += sundayGoal.getHours();
                    break;
                case 1:
                    hoursExact += mondayGoal.getHours();
                    break;
                case 2:
                    hoursExact += tuesdayGoal.getHours();
                    break;
                case 3:
                    hoursExact += wednesdayGoal.getHours();
                    break;
                case 4:
                    hoursExact += thursdayGoal.getHours();
                    break;
                case 5:
                    hoursExact += fridayGoal.getHours();
                    break;
                case 6:
                    hoursExact += saturdayGoal.getHours();
                    break;
            }
        }

        // Truncates to whole minutes only after summing, so fractions of single days are not lost
        // along the way.
        return new ReportCounts(0, (int) (hoursExact * 60));
    }

    private ReportCounts sumAllHoursOfYear() {

        // The whole service year state.year is summed, starting from month 8, day 1 of calendar
        // year state.year.
        return sumYearHours(new DateValue(state.year, 8, 1));
    }

    /**
     * Like sumMonthHours, but continues until the date leaves service year state.year; used from
     * the first day of next month to the end of the current service year, and from the year's
     * start for other years.
     */
    private ReportCounts sumYearHours(DateValue counter) {

        double hoursExact = 0;

        // Stops as soon as the date leaves service year state.year. A start outside that year
        // sums nothing.
        for (; counter.getServiceYear() == state.year; counter.addDays(1)) {

            switch (counter.dayOfWeek()) {
                case 0:
                    hoursExact += sundayGoal.getHours();
                    break;
                case 1:
                    hoursExact += mondayGoal.getHours();
                    break;
                case 2:
                    hoursExact += tuesdayGoal.getHours();
                    break;
                case 3:
                    hoursExact += wednesdayGoal.getHours();
                    break;
                case 4:
                    hoursExact += thursdayGoal.getHours();
                    break;
                case 5:
                    hoursExact += fridayGoal.getHours();
                    break;
                case 6:
                    hoursExact += saturdayGoal.getHours();
                    break;
            }
        }

        // Same minute conversion as sumMonthHours, truncating once at the end.
        return new ReportCounts(0, (int) (hoursExact * 60));
    }

    private void loadState(Bundle savedState) {

        // A null bundle means a fresh load, read from the database; otherwise the values saved by
        // onSaveInstanceState are restored.
        if (savedState == null) {

            Cursor cursor = null;
            try {
                cursor = getDatabase().getGoalsCursor(state);
                // Fields are read only when a cursor came back and is not positioned before its
                // first row; otherwise the option is reset to unset.
                if (cursor != null && !cursor.isBeforeFirst()) {

                    int hours = cursor.getInt(cursor.getColumnIndex("Hours"));
                    // A stored goal of 0 or less leaves the goal field as it is.
                    if (hours > 0) {
                        hoursInput.setText(String.valueOf(hours));
                    }
                    int index = cursor.getColumnIndex("Pioneer");
                    // A null option column means unset: pioneerOption becomes -1 and the unset
                    // radio is checked.
                    if (cursor.isNull(index)) {
                        pioneerOption = -1;
                        pioneerGroup.check(unsetRadio.getId());
                    }
                    else {
                        pioneerOption = cursor.getInt(index);

                        // A code outside 0 to 3 stays in pioneerOption but checks no radio.
                        switch (cursor.getInt(index)) {
                            case PIONEER_NONE:
                                pioneerGroup.check(noneRadio.getId());
                                break;
                            case PIONEER_REGULAR:
                                pioneerGroup.check(typeOneRadio.getId());
                                break;
                            case PIONEER_AUXILIARY:
                                pioneerGroup.check(typeTwoRadio.getId());
                                break;
                            case PIONEER_HELPER:
                                pioneerGroup.check(typeThreeRadio.getId());
                                break;
                            case -1:
                            default:
                                break;
                        }
                    }
                    // Runs after the radios are checked, because the mode label depends on the
                    // checked auxiliary radio.
                    updateInputState();

                    mondayFlag = cursor.getInt(cursor.getColumnIndex("Monday"));
                    tuesdayFlag = cursor.getInt(cursor.getColumnIndex("Tuesday"));
                    wednesdayFlag = cursor.getInt(cursor.getColumnIndex("Wednesday"));
                    thursdayFlag = cursor.getInt(cursor.getColumnIndex("Thursday"));
                    fridayFlag = cursor.getInt(cursor.getColumnIndex("Friday"));
                    saturdayFlag = cursor.getInt(cursor.getColumnIndex("Saturday"));
                    sundayFlag = cursor.getInt(cursor.getColumnIndex("Sunday"));
                    mondayHours = cursor.getFloat(cursor.getColumnIndex("MondayHours"));
                    tuesdayHours = cursor.getFloat(cursor.getColumnIndex("TuesdayHours"));
                    wednesdayHours = cursor.getFloat(cursor.getColumnIndex("WednesdayHours"));
                    thursdayHours = cursor.getFloat(cursor.getColumnIndex("ThursdayHours"));
                    fridayHours = cursor.getFloat(cursor.getColumnIndex("FridayHours"));
                    saturdayHours = cursor.getFloat(cursor.getColumnIndex("SaturdayHours"));
                    sundayHours = cursor.getFloat(cursor.getColumnIndex("SundayHours"));

                    notesInput.setText(cursor.getString(cursor.getColumnIndex("Notes")));
                }
                else {
                    resetToNone();
                }
            }
            catch (Exception error) {
                // A database error is reported and loading stops there; the fields already set
                // keep their values and the days text is still refreshed below.
                ErrorReporter.report(error, context);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else {
            // Only the option and day fields are restored here; the radios are not checked, which
            // onViewStateRestored takes into account.
            pioneerOption = savedState.getInt(PIONEER_KEY);
            mondayFlag = savedState.getInt(MONDAY_KEY);
            tuesdayFlag = savedState.getInt(TUESDAY_KEY);
            wednesdayFlag = savedState.getInt(WEDNESDAY_KEY);
            thursdayFlag = savedState.getInt(THURSDAY_KEY);
            fridayFlag = savedState.getInt(FRIDAY_KEY);
            saturdayFlag = savedState.getInt(SATURDAY_KEY);
            sundayFlag = savedState.getInt(SUNDAY_KEY);
            mondayHours = savedState.getFloat(MONDAY_HOURS_KEY);
            tuesdayHours = savedState.getFloat(TUESDAY_HOURS_KEY);
            wednesdayHours = savedState.getFloat(WEDNESDAY_HOURS_KEY);
            thursdayHours = savedState.getFloat(THURSDAY_HOURS_KEY);
            fridayHours = savedState.getFloat(FRIDAY_HOURS_KEY);
            saturdayHours = savedState.getFloat(SATURDAY_HOURS_KEY);
            sundayHours = savedState.getFloat(SUNDAY_HOURS_KEY);
        }

        // Both branches end here, so the days button always reflects the loaded flags.
        updateDaysText();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host cannot receive onRecordChanged, instead of failing
        // later.
        if (!(activity instanceof ReportCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (ReportCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = null;
    }

    @Override
    protected void onSelectionCleared() {
    }

    /**
     * Formats the counts with their long form and places that text into the given string resource.
     */
    private String formatMinutesText(int resId, ReportCounts counts) {
        return StringUtils.format(context, resId, counts.format(context, true));
    }

    /**
     * Writes the period, the parsed goal hours, the option currently checked, the seven flags and
     * hours and the notes; returns the DAO result, or false after reporting an exception.
     */
    public boolean saveRecord() {

        try {
            // The option is taken from the radios at save time, not from pioneerOption.
            return getDatabase().saveGoals(state.year, state.month,
                    CommonUtils.parseIntFromText(hoursInput), getSelectedPioneerOption(), mondayFlag, tuesdayFlag,
                    wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, sundayFlag, mondayHours,
                    tuesdayHours, wednesdayHours, thursdayHours, fridayHours, saturdayHours, sundayHours,
                    notesInput.getText().toString());
        }
        catch (Exception error) {
            ErrorReporter.report(error, context);
            return false;
        }
    }

    public boolean allowsSave() {
        return true;
    }

    /**
     * Switches to another period: clears the inputs, rebuilds state with the existing goalType and
     * reloads from the database.
     */
    public void loadRecord(DateValue period) {

        resetFields();

        state = new ReportHelper.TimeCredit(period, goalType);

        loadState(null);
    }

    private String buildDaysSummary() {

        // Flags are summed as numbers, so 0 and 7 both give the all-days text.
        int selectedDays = mondayFlag + tuesdayFlag + wednesdayFlag + thursdayFlag
                + fridayFlag + saturdayFlag + sundayFlag;

        if (selectedDays == 7 || selectedDays == 0) {
            return getString(R.string.days_text_all);
        }
        else {
            List<String> dayItems = new ArrayList<>();
            // Index 0 of the weekday array is used for Sunday and 1 to 6 for Monday to Saturday,
            // so Sunday is added last to keep the order Monday first.
            final String[] weekdays = context.getResources().getStringArray(R.array.weekday_list);
            if (mondayFlag == 1) {
                dayItems.add(weekdays[1]);
            }
            if (tuesdayFlag == 1) {
                dayItems.add(weekdays[2]);
            }
            if (wednesdayFlag == 1) {
                dayItems.add(weekdays[3]);
            }
            if (thursdayFlag == 1) {
                dayItems.add(weekdays[4]);
            }
            if (fridayFlag == 1) {
                dayItems.add(weekdays[5]);
            }
            if (saturdayFlag == 1) {
                dayItems.add(weekdays[6]);
            }
            if (sundayFlag == 1) {
                dayItems.add(weekdays[0]);
            }
            int length = dayItems.size();
            if (length == 1) {
                return dayItems.get(0);
            }
            else {
                StringBuilder summary = new StringBuilder();

                // Example: Monday, Wednesday and Friday build ", Mon, Wed" plus " and Fri";
                // substring(2) drops the leading ", " to give "Mon, Wed and Fri". With two days it
                // gives "Mon and Fri".
                for (int i = 0; i < length - 1; i++) {
                    summary.append(", ");
                    summary.append(dayItems.get(i));
                }

                return summary.append(" ").append(context.getString(R.string.word_and))
                        .append(" ").append(dayItems.get(length - 1))
                        .substring(2);
            }
        }
    }

    private ReportDao getDatabase() {
        // Opened on first use and reused; onDestroyView closes it and sets it to null, so the next
        // call after that opens a new one.
        if (reportDatabase == null) {
            (reportDatabase = new ReportDao(context, false, reportArguments)).open();
        }

        return reportDatabase;
    }

    private boolean isCurrentMonth() {

        // Compares the first day of the edited month with today's month.
        return new DateValue(state.year, state.month, 1).isSameMonth(DateUtils.today());
    }

    private boolean isCurrentServiceYear() {

        // Compares the edited service year with the service year containing today.
        return state.year == DateUtils.today().getServiceYear();
    }

    private void notifyListener() {
        if (callbacks != null) {
            callbacks.onRecordChanged(goalType);
        }
    }

    private boolean isPioneerMode() {

        // True only for the auxiliary radio in service-year mode.
        return typeTwoRadio.isChecked() && state.isServiceYear();
    }

    private void showPastTotals() {

        // For the current month the recorded minutes are combined with planned hours for the days
        // still to come; any other month shows only the planned total for the whole month.
        if (isCurrentMonth()) {

            MonthTotals summary = computeMonthTotals(state.year, state.month);

            // Recorded plain minutes plus the planned minutes from the chosen start day to month
            // end.
            reportedHoursLabel.setText(formatMinutesLabel(R.string.report_summary_past, summary.minutes + summary.bonusMinutes));
            reportedHoursLabel.setVisibility(View.VISIBLE);

            // The credit line is shown only for the auxiliary and helper radios.
            if (typeTwoRadio.isChecked() || typeThreeRadio.isChecked()) {
                auxiliaryHoursLabel.setText(formatMinutesLabel(R.string.report_summary_auxiliary, summary.credit));
                auxiliaryHoursLabel.setVisibility(View.VISIBLE);
            }

            // The remaining-hours line needs at least one record this month, since dayOfMonth
            // stays 0 when none was read.
            if (summary.dayOfMonth > 0) {
                updateRemainingLabel(summary.total() + summary.bonusMinutes);
            }
        }
        else {

            // A new DateValue is passed because sumMonthHours moves the date it receives.
            ReportCounts future = sumMonthHours(new DateValue(state.year, state.month, 1));
            reportedHoursLabel.setText(formatMinutesLabel(R.string.report_summary_past, future.totalMinutes()));
            reportedHoursLabel.setVisibility(View.VISIBLE);
        }
    }

    private void showCurrentTotals() {

        // For the current service year the totals add three parts: what the DAO reports for the
        // year up to this month, this month from computeMonthTotals, and planned hours from next
        // month to the year's end.
        if (isCurrentServiceYear()) {
            DateValue today = DateUtils.today();
            // The date is set to the first of the month before the DAO call and
            // computeMonthTotals, and is then moved one month on to start the year sum.
            today.day = 1;
            ReportDao.MinuteTotals accumulated = getDatabase().getServiceYearTotals(today);
            MonthTotals thisMonth = computeMonthTotals(today.year, today.month);
            today.addMonths(1);
            ReportCounts thisYear = sumYearHours(today);
            // Planned minutes not yet recorded: the rest of this month plus every later month of
            // the service year.
            int futureMinutes = thisMonth.bonusMinutes + thisYear.totalMinutes();

            reportedHoursLabel.setText(formatMinutesLabel(R.string.report_summary_past, accumulated.minutes + thisMonth.minutes + futureMinutes));
            reportedHoursLabel.setVisibility(View.VISIBLE);

            if (typeTwoRadio.isChecked() || typeThreeRadio.isChecked()) {
                auxiliaryHoursLabel.setText(formatMinutesLabel(R.string.report_summary_auxiliary, accumulated.credit + thisMonth.credit));
                auxiliaryHoursLabel.setVisibility(View.VISIBLE);
            }

            // The remaining line appears only when some time is already recorded this year or this
            // month.
            if (accumulated.total() > 0 || thisMonth.dayOfMonth > 0) {
                updateRemainingLabel(accumulated.total() + thisMonth.total() + thisMonth.bonusMinutes + thisYear.totalMinutes());
            }
        }
        else {
            // For another service year only the planned hours of the whole year are shown.
            ReportCounts thisYear = sumAllHoursOfYear();
            reportedHoursLabel.setText(formatMinutesLabel(R.string.report_summary_past, thisYear.totalMinutes()));
            reportedHoursLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps a plain minute count in ReportCounts before formatting.
     */
    private String formatMinutesLabel(int formatResId, int minutes) {
        return formatMinutesText(formatResId, new ReportCounts(minutes));
    }

    private void updateRemainingLabel(int summarized) {

        // The goal is whole hours from the input turned into minutes; a result of 0 or less hides
        // the line.
        int goalMinutes = CommonUtils.parseIntFromText(hoursInput) * 60;
        if (goalMinutes > 0) {

            final String message;
            // Example: a goal of 50 hours is 3000 minutes; with 2700 minutes summarized, 300
            // minutes remain; at 3000 or more the goal-reached text is shown.
            final int target = goalMinutes - summarized;
            if (target > 0) {

                ReportCounts showMinutes = new ReportCounts(0, target);
                message = StringUtils.join(context.getString(R.string.report_summary_remaining_title),
                        context.getString(R.string.report_summary_remaining_message, showMinutes.format(context, true)));

            }
            else {
                message = StringUtils.join(context.getString(R.string.report_summary_remaining_title),
                        context.getString(R.string.report_summary_goal_reached));
            }

            remainingHoursLabel.setText(message);
            remainingHoursLabel.setVisibility(View.VISIBLE);
        }
        else {
            remainingHoursLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Public so the host can clear the option; it also disables the inputs through
     * updateInputState.
     */
    public void resetToNone() {
        pioneerOption = -1;
        pioneerGroup.check(unsetRadio.getId());
        updateInputState();
    }

    @Override
    public void onDestroyView() {

        // Closes the DAO together with the view so the database is not held open while no view
        // exists.
        if (reportDatabase != null) {
            reportDatabase.closeHelper();
            reportDatabase = null;
        }

        super.onDestroyView();
    }

    private void updateDaysText() {
        // The days summary is shown as the text of the button that opens the dialog.
        saveButton.setText(buildDaysSummary());
    }

    private void updateInputState() {

        // The time-credit mode text is used only for the auxiliary radio in service-year mode;
        // every other case shows the hours mode text.
        if (isPioneerMode()) {
            modeLabel.setText(R.string.hours_input_mode_timecredit);
        }
        else {
            modeLabel.setText(R.string.hours_input_mode_hours);
        }
        // Every editable input and both buttons are disabled while the option is unset.
        CommonUtils.setEditTextEditable(hoursInput, pioneerOption != -1);
        clearButton.setEnabled(pioneerOption != -1);
        saveButton.setEnabled(pioneerOption != -1);
        CommonUtils.setEditTextEditable(notesInput, pioneerOption != -1);
    }

    /**
     * Checked in a fixed order, returning the first checked radio; -1 when only the unset radio or
     * none is checked.
     */
    private int getSelectedPioneerOption() {
        if (typeOneRadio.isChecked()) {
            return PIONEER_REGULAR;
        }
        else if (typeTwoRadio.isChecked()) {
            return PIONEER_AUXILIARY;
        }
        else if (typeThreeRadio.isChecked()) {
            return PIONEER_HELPER;
        }
        else if (noneRadio.isChecked()) {
            return PIONEER_NONE;
        }
        else {
            return -1;
        }
    }

    private MonthTotals computeMonthTotals(int year, int month) {

        // Minutes and dayOfMonth start at 0 so an empty or failed query leaves a month with
        // nothing recorded.
        MonthTotals summary = new MonthTotals();
        summary.minutes = summary.dayOfMonth = 0;

        DateValue period = new DateValue(year, month, 1);

        Cursor cursor = null;
        int creditMinutes = 0;
        int helperMinutes = 0;
        try {
            cursor = getDatabase().getServiceRecords(period);
            if (cursor != null && cursor.moveToFirst()) {

                int hoursIndex = cursor.getColumnIndexOrThrow("Hours");
                int minutesIndex = cursor.getColumnIndexOrThrow("Minutes");
                int optionIndex = cursor.getColumnIndexOrThrow("Option");
                int dayIndex = cursor.getColumnIndexOrThrow("Day");
                do {
                    // Option 0 rows add to the plain minutes, 1 to credit minutes and 2 to helper
                    // minutes; other option values are only read for their day.
                    switch (cursor.getInt(optionIndex)) {
                        case 0:
                            summary.minutes += cursor.getInt(hoursIndex) * 60 + cursor.getInt(minutesIndex);
                            break;
                        case 1:
                            creditMinutes += cursor.getInt(hoursIndex) * 60 + cursor.getInt(minutesIndex);
                            break;
                        case 2:
                            helperMinutes += cursor.getInt(hoursIndex) * 60 + cursor.getInt(minutesIndex);
                            break;
                    }

                    // Overwritten on each row, so after the loop it holds the day of the last row
                    // read.
                    summary.dayOfMonth = cursor.getInt(dayIndex);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception error) {
            // A query error is reported and the totals read so far are kept; the planned hours and
            // credit are still computed below.
            ErrorReporter.report(error, context);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Pick the first day from which the planned weekday hours are added
        DateValue now = DateUtils.today();
        // Example, today being the 15th of the same month: with records up to day 10 planning
        // starts today; with a record on day 20 it starts on day 21. In another month planning
        // starts the day after the last record, or on day 1 if there is none.
        if (summary.dayOfMonth == 0) {
            if (!now.isSameMonth(period)) {
                now = new DateValue(period.year, period.month, 1);
            }
        }
        else if (now.isSameMonth(period)) {
            DateValue last = new DateValue(period.year, period.month, summary.dayOfMonth);
            if (summary.dayOfMonth >= now.day) {
                last.addDays(1);
                now = last;
            }
        }
        else {
            now = new DateValue(period.year, period.month, summary.dayOfMonth);
            now.addDays(1);
        }

        // Planned minutes from the chosen day to month end; sumMonthHours changes the date passed
        // in, which is not used afterwards.
        summary.bonusMinutes = sumMonthHours(now).totalMinutes();
        // The DAO receives the plain minutes including the planned ones, plus the separate credit
        // and helper sums, and returns the credit value.
        summary.credit = getDatabase().computeHours(period, summary.minutes + summary.bonusMinutes,
                creditMinutes, helperMinutes);

        return summary;
    }

    /**
     * Month totals extended with the planned minutes still to come and the day of the last record
     * read, 0 when none.
     */
    private static class MonthTotals extends ReportDao.MinuteTotals {

        public int bonusMinutes;
        public int dayOfMonth;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // loadState read the option from the saved state; the radios are checked again only now.
        if (savedInstanceState != null) updateInputState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the option and the weekday fields are written; they are read back by loadState
        // under the same keys.
        outState.putInt(PIONEER_KEY, pioneerOption);
        outState.putInt(MONDAY_KEY, mondayFlag);
        outState.putInt(TUESDAY_KEY, tuesdayFlag);
        outState.putInt(WEDNESDAY_KEY, wednesdayFlag);
        outState.putInt(THURSDAY_KEY, thursdayFlag);
        outState.putInt(FRIDAY_KEY, fridayFlag);
        outState.putInt(SATURDAY_KEY, saturdayFlag);
        outState.putInt(SUNDAY_KEY, sundayFlag);
        outState.putFloat(MONDAY_HOURS_KEY, mondayHours);
        outState.putFloat(TUESDAY_HOURS_KEY, tuesdayHours);
        outState.putFloat(WEDNESDAY_HOURS_KEY, wednesdayHours);
        outState.putFloat(THURSDAY_HOURS_KEY, thursdayHours);
        outState.putFloat(FRIDAY_HOURS_KEY, fridayHours);
        outState.putFloat(SATURDAY_HOURS_KEY, saturdayHours);
        outState.putFloat(SUNDAY_HOURS_KEY, sundayHours);
    }
}
