/*
 * Edits one service report record: time, service group and its option, distance, the counters,
 * notes and date, each held in its picker view rather than in fields. The arguments bundle seeds
 * the form through restoreValues. Each user change calls publishState, which writes the whole form
 * into a new Bundle via saveState and passes it to the host's onStateChanged; saveState and
 * restoreValues share the same keys. Saving runs validateCounts, then saveRecord against a lazily
 * opened ReportDao. Popup menus and dialogs edit service groups and link interested persons as
 * return visits or bible studies, adjusting the counters to match.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import calc.DurationCalculator;
import app.events.Stopwatch;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.reports.preferences.GeneralPreference;

import ui.DetailFragment;
import ui.PopupMenuHelper;

import util.ErrorReporter;

public class ReportEntryFragment extends DetailFragment
        implements EditPlacement.OnButtonClickListener {

    /**
     * Built from arguments by initHelpers; getDatabase passes it to ReportDao, and saveState and
     * the intents this class starts copy it out.
     */
    private ReportHelper.PublisherArgs reportArguments;
    /**
     * Null until getDatabase first runs, and again after onDestroy closes it.
     */
    private ReportDao database = null;

    /**
     * Starts true so the first save logs nothing.
     */
    boolean stateRestored = true;

    private EditPlacement hoursPicker;

    private TextView optionLabel;

    private EditPlacement bibleStudiesPicker;

    private EditText notesField;

    private EditPlacement videoPicker;

    private EditPlacement returnVisitsPicker;

    /**
     * Database id of the selected service group; menus carry it negated as the item id, and
     * showGroupMenu and showEntryDialog reassign it.
     */
    private long groupId;

    /**
     * True when the restored minutes were negative; getMinutes then negates the picker value for
     * saving, and restoreValues disables the hours picker.
     */
    private boolean isNegative;

    private TextView statusText;

    private EditPlacement groupPicker;

    /**
     * Option code of the selected group: 0, 1, 2, or 3 from optionForRadioId. Only 0 enables the
     * four counters in refreshSummary, and validateCounts clears or rejects them for any other
     * code.
     */
    private int option;

    private EditPlacement minutesPicker;

    /**
     * Replaced by showDatePicker; drives which pickers refreshVisibility shows, the duration text
     * and the date extras of started activities.
     */
    private DateUtils.DateValue serviceDate;

    /**
     * Caption of the group picker; restoreValues defaults it to the reportSelOwn string.
     */
    private String groupDescription;

    private EditPlacement placementsPicker;

    /**
     * Shared no-op callbacks used while no activity is attached, so every mCallbacks call can run
     * without a null check. onAttach swaps in the activity and onDetach swaps this back.
     */
    private static ReportFragmentCallbacks sDummyCallbacks = new ReportFragmentCallbacks() {
        @Override
        public void onTimeChanged(int hours, int minutes) {
        }

        @Override
        public void onSaveRequested() {
        }

        @Override
        public void onDateChanged(DateUtils.DateValue date) {
        }

        @Override
        public void setBusy(boolean isBusy) {

        }

        @Override
        public void onStateChanged(android.os.Bundle state) {
        }
    };
    private ReportFragmentCallbacks mCallbacks = sDummyCallbacks;

    /**
     * Set with mCallbacks in onAttach and cleared in onDetach; activity starts skip themselves
     * while it is null.
     */
    private ServiceDetailSave hostActivity;

    /**
     * Sign-adjusted minutes for saving and saveState; publishHoursMinutes sends the raw picker
     * value instead. With isNegative set and the picker at 15, this returns -15.
     */
    private int getMinutes() {
        if (isNegative) return -minutesPicker.getValue();

        return minutesPicker.getValue();
    }

    public interface ReportFragmentCallbacks {

        void onTimeChanged(int hours, int minutes);

        void onSaveRequested();

        void onDateChanged(DateUtils.DateValue dateValue);

        void setBusy(boolean isBusy);

        void onStateChanged(android.os.Bundle state);
    }

    /**
     * Each time handler publishes the time through onTimeChanged first, then the whole form
     * through publishState.
     */
    private final View.OnClickListener hoursPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hoursPicker.increment();
            publishHoursMinutes();
            publishState();
        }
    };

    private final View.OnLongClickListener hoursLongPlusListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on plus adds ten hours at once.
            hoursPicker.changeBy(10);
            publishHoursMinutes();
            publishState();

            return true;
        }
    };
    private final View.OnClickListener hoursMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (hoursPicker.decrement()) {
                publishHoursMinutes();
                publishState();
            }
        }
    };
    private final View.OnLongClickListener hoursLongMinusListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on minus empties the hours field rather than setting it to zero.
            hoursPicker.clearValue();
            publishHoursMinutes();
            publishState();

            return true;
        }
    };

    private final View.OnLongClickListener minutesLongPlusListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on plus steps one minute instead of the usual five; addMinutes wraps at
            // 60.
            addMinutes(1);
            return true;
        }
    };

    private final View.OnLongClickListener minutesLongMinusListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            minutesPicker.clearValue();
            publishHoursMinutes();
            publishState();

            return true;
        }
    };
    private final View.OnClickListener minutesPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addMinutes(5);
        }
    };
    private final View.OnClickListener minutesMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            subtractMinutes(5);
        }
    };

    private int getHours() {
        return hoursPicker.getValue();
    }

    /**
     * Label for an option code; code 1 shows the duration computed for the service month, and any
     * code other than 0, 1 or 2 gets the no-service text.
     */
    private String describeOption(int optionId) {
        switch (optionId) {

            case 1:
                return buildDurationText();

            case 2:
                return context.getString(R.string.reportSchool);

            case 0:
                return context.getString(R.string.reportAssembly);

            default:
                return context.getString(R.string.reportNoService);
        }
    }

    /**
     * Sends a fresh Bundle built by saveState, so the host receives the full form rather than only
     * the changed field.
     */
    private void publishState() {
        mCallbacks.onStateChanged(buildState());
    }

    /** Saves the record to the local database. */
    private boolean saveRecord() {
        try {
            // For a new record, addService returns the new id, which is stored in recordId so the
            // next save updates it; success is judged by whether recordId now makes isNewRecord
            // false.
            if (isNewRecord()) {
                recordId = getDatabase().addService(serviceDate, getHours(),
                        getMinutes(),
                        groupId,
                        milesPicker.getValue(),
                        placementsPicker.getValue(),
                        videoPicker.getValue(),
                        returnVisitsPicker.getValue(),
                        bibleStudiesPicker.getValue(),
                        notesField.getText().toString());

                return !isNewRecord();

            } else {
                // An existing record returns updateService's own result. Hours and minutes go
                // through getHours and getMinutes, so negative minutes keep their sign.
                return getDatabase().updateService(recordId, serviceDate, getHours(),
                        getMinutes(), groupId,
                        milesPicker.getValue(),
                        placementsPicker.getValue(),
                        videoPicker.getValue(),
                        returnVisitsPicker.getValue(),
                        bibleStudiesPicker.getValue(),
                        notesField.getText().toString());
            }

        } catch (Exception e) {
            // Any exception counts as not saved; saveOrShowError then shows the not-saved message.
            ErrorReporter.report(e, context);
            return false;
        }
    }

    /**
     * Shows the publisher name only when reportArguments says the status line is visible.
     */
    private void updateStatusText() {
        statusText.setVisibility(reportArguments.isStatusVisible(context) ? View.VISIBLE : View.GONE);
        statusText.setText(reportArguments.getName());
    }

    /**
     * Returns false and marks errors when bible studies exceed return visits on a record with
     * time, or when a group option other than 0 has bible studies. For example, 2 bible studies
     * against 1 return visit fail on a normal date. Option 0 passes untouched; other options pass
     * with placements, videos and return visits cleared, so those are saved empty.
     */
    private boolean validateCounts() {
        // Stale errors from an earlier attempt are cleared before checking.
        bibleStudiesPicker.setError(null);

        groupPicker.setError(null);

        boolean status = true;
        if ((bibleStudiesPicker.getValue() > returnVisitsPicker.getValue()) &&
                !ReportHelper.isNoTimeRecord(serviceDate)) {
            returnVisitsPicker.setError(context.getString(R.string.ctrl_error_minorValue));
            status = false;
        } else {
            returnVisitsPicker.setError(null);
        }

        if (status) {
            if (option != 0) {
                if (bibleStudiesPicker.getValue() > 0) {
                    String error = context.getString(R.string.ctrl_error_minorValue);
                    bibleStudiesPicker.setError(error);
                    groupPicker.setError(error);

                    return false;
                }

                placementsPicker.clearValue();
                videoPicker.clearValue();
                returnVisitsPicker.clearValue();
            }
        }

        return status;
    }

    /**
     * Mode 0 works on return visits and mode 1 on bible studies. The menu lists interested
     * persons; a null menu means it could not be built, and the return visit screen opens with no
     * person chosen instead.
     */
    private void showPersonMenu(View anchor, final int mode) {
        try {
            final PopupMenuHelper menu = buildPersonMenu(anchor, mode);
            if (menu == null) {
                startNewReturnVisit(mode, mode, 1);
                return;
            }

            menu.setCallback(new PopupMenuHelper.MenuItemCallback() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent;
                    int itemId = item.getItemId();
                    // Adding a person starts InterestedDetailSave with request code 7 for bible
                    // studies and 6 for return visits, so the host can tell the results apart.
                    if (itemId == R.id.mnuAdd) {
                        intent = new Intent(context, InterestedDetailSave.class);
                        getReportArguments().putInIntent(intent);
                        intent.putExtra("Student", mode);
                        if (getHostActivity() != null) {
                            getHostActivity().startActivityForResult(intent,
                                    mode == 1 ? 7 : 6);
                        }

                        return true;

                    } else if (itemId == R.id.mnuInterestedFromList) {
                        // In mode 0 the list item opens a blank return visit screen; otherwise it
                        // opens the interested list, flagged for bible studies in mode 1, with
                        // request code 8.
                        if (mode == 0) {
                            startNewReturnVisit(mode, mode, 1);
                        } else {
                            intent = ReportHelper.buildInterestedListIntent(getReportArguments(),
                                    context);
                            if (mode == 1) {
                                intent.putExtra("BibleStudy", true);
                            }

                            intent.putExtra("ReturnVisits", true);
                            serviceDate.putExtras(intent);

                            if (getHostActivity() != null) {
                                getHostActivity().startActivityForResult(intent, 8);
                            }
                        }
                        return true;
                    }

                    // any other item is one of the listed interested persons
                    intent = item.getIntent();
                    // No attached intent means the person has no visit yet. Item ids are negated
                    // person ids, so item -42 gives person 42; mode 0 opens the return visit
                    // screen for that person, and mode 1 inserts a bible study visit at once.
                    if (intent == null) {
                        if (mode == 0) {
                            startReturnVisitDetail(mode, mode, -item.getItemId(),
                                    item.getTitle().toString(),
                                    1);

                        } else {
                            insertRecordFor(-item.getItemId());
                        }

                    } else {
                        // The person already has a visit, so link it to this record as a return
                        // visit (a bible study too in mode 1); the counters follow.
                        getDatabase().markReturnVisit(
                                intent.getExtras().getLong("ReturnVisit"), recordId, 1, mode);
                        setCounts(1, mode);

                        ErrorReporter.toast(context, mode == 0
                                ? R.string.ctrl_returnVisitRecordAdded
                                : R.string.ctrl_bibleStudyRecordAdded);

                        mCallbacks.setBusy(true);
                    }

                    return true;
                }
            });

            menu.show();

        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * Opened lazily on first use and reused. onDestroy closes it and sets it to null, so the next call
     * opens a fresh one.
     */
    private final ReportDao getDatabase() {
        if (database == null) {
            // Needs reportArguments, so it must not run before initHelpers; onCreate calls that
            // first.
            database = new ReportDao(context, false, reportArguments);
            database.open();
        }

        return database;
    }

    /**
     * Adds to the counters rather than setting them. The return visit delta is dropped while that
     * picker is hidden, so on a no-time record only bible studies grow.
     */
    public void setCounts(int returnVisits, int bibleStudies) {
        if (returnVisitsPicker.getVisibility() == View.VISIBLE) {
            returnVisitsPicker.changeBy(returnVisits);
        }

        bibleStudiesPicker.changeBy(bibleStudies);
        publishState();
    }

    /**
     * Raw picker values: the sign held by isNegative is not applied here.
     */
    private void publishHoursMinutes() {
        mCallbacks.onTimeChanged(hoursPicker.getValue(), minutesPicker.getValue());
    }

    /**
     * Tells the host about the date first, then toggles three pickers by whether the date is a
     * no-time record; with legacy fields enabled their visibility is left as it is.
     */
    private void refreshVisibility() {
        mCallbacks.onDateChanged(serviceDate);
        // unless legacy fields are enabled, records without time hide placements, videos and return visits
        if (!GeneralPreference.IsLegacyFieldsEnabled(context)) {
            if (ReportHelper.isNoTimeRecord(serviceDate)) {
                placementsPicker.setVisibility(View.GONE);
                videoPicker.setVisibility(View.GONE);
                returnVisitsPicker.setVisibility(View.GONE);

            } else {
                placementsPicker.setVisibility(View.VISIBLE);
                videoPicker.setVisibility(View.VISIBLE);
                returnVisitsPicker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds one item per row of getEnabledCursor: the row's Option becomes the menu group id and
     * its negated _id the item id, which showGroupMenu reverses. A row with _id 5 and Option 2
     * yields item -5 in group 2. On a query failure the menu is still returned with only the items
     * of its menu resource.
     */
    private PopupMenuHelper buildGroupMenu(View anchor) {
        Cursor cGroups = null;
        PopupMenuHelper popupMenu = new PopupMenuHelper(context, anchor, R.menu.popup_other,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        try {
            cGroups = getDatabase().getEnabledCursor();
            if (cGroups != null && cGroups.moveToFirst()) {
                int colId = cGroups.getColumnIndex("_id");
                int colGroup = cGroups.getColumnIndex("Name");
                int colOption = cGroups.getColumnIndex("Option");
                int i = 0;
                do {
                    Menu menu = popupMenu.getMenu();
                    menu.add(cGroups.getInt(colOption), (int) -cGroups.getLong(colId), i++,
                            cGroups.getString(colGroup)).setIcon(getOptionIcon(cGroups.getInt(colOption)));

                } while (cGroups.moveToNext());
            }

        } catch (Exception e) {
            ErrorReporter.report(e, context);

        } finally {
            if (cGroups != null)
                cGroups.close();
        }

        return popupMenu;
    }

    /**
     * Gray icon for an option code, matching describeOption's cases.
     */
    private int getOptionIcon(int optionId) {
        switch (optionId) {
            case 1:
                return R.drawable.oprt_service_gray;

            case 2:
                return R.drawable.oprt_school_gray;

            case 0:
                return R.drawable.oprt_assembly_gray;

            default:
                return R.drawable.oprt_none_gray;
        }
    }

    /**
     * Reverse of the radio selection in showEntryDialog; any other id, including the -1 for
     * nothing checked, maps to 3.
     */
    private int optionForRadioId(int selectedId) {
        switch (selectedId) {
            case R.id.rbCService:
                return 1;

            case R.id.rbSchool:
                return 2;

            case R.id.rbAssembly:
                return 0;

            default:
                return 3;
        }
    }

    /**
     * Writes the current form into outState. stateRestored goes false here and true again only
     * when onViewStateRestored receives a non-null bundle; two saves in a row without that are
     * logged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!stateRestored) Log.e("TAG", "Used onSaveInstanceState without restore!");

        saveState(outState);

        stateRestored = false;
    }

    @Override
    protected void refreshData() {
    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);

        // Saved state replaces arguments, so later reads of arguments see the edited values.
        // onCreateView therefore skips restoreFromArguments whenever it has a saved bundle.
        if (state != null) {
            arguments = state;
            stateRestored = true;

            restoreValues();
        }
    }

    /**
     * Called only with true, from the bible study long press. Subtracts the database's count for
     * this record from the return visits, empties bible studies, resets the linked visits, then
     * publishes; with a count of 2 and 5 return visits, 3 remain.
     */
    private void switchCountType(boolean returnedToBibleStudy) {
        try {
            if (returnedToBibleStudy) {
                returnVisitsPicker.decrementBy(getDatabase().countReturnVisits(recordId, returnedToBibleStudy));
                bibleStudiesPicker.clearValue();

            } else {
                bibleStudiesPicker.decrementBy(getDatabase().countReturnVisits(recordId, !returnedToBibleStudy));
                returnVisitsPicker.clearValue();
            }

            getDatabase().resetServiceReturnVisits(recordId, returnedToBibleStudy);

            publishState();

        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }

        // Busy is cleared even when the database work failed.
        mCallbacks.setBusy(false);
    }

    /**
     * Rebuilds both helpers from the current arguments; anything that reads reportArguments or
     * serviceDate needs this to have run.
     */
    private void initHelpers() {
        reportArguments = new ReportHelper.PublisherArgs(arguments);
        serviceDate = new DateUtils.DateValue(arguments);
    }

    /**
     * A null bundle is ignored. Otherwise it becomes the arguments, the helpers are rebuilt and
     * the form is reloaded, which restoreFromArguments skips if the views are not inflated yet.
     */
    public void restoreArguments(Bundle state) {
        if (state != null) {
            arguments = state;

            initHelpers();

            restoreFromArguments();
        }
    }

    /**
     * Sets both time pickers without publishing the change to the host.
     */
    public void setTimeSpan(final DateUtils.ReportCounts span) {
        hoursPicker.setValue(span.hours);
        minutesPicker.setValue(span.minutes);
    }

    /**
     * Wraps within the hour without touching hours: 3 minus 5 is -2, and adding 60 gives 58.
     */
    private void subtractMinutes(int minutes) {
        try {
            int value;
            value = minutesPicker.getValue() - minutes;
            if (value < 0) {
                value += 60;
            }

            minutesPicker.setValue(value);
            publishHoursMinutes();
            publishState();

        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * Removes this record; on failure it returns false, and deleteAndFinish then leaves the host
     * alone.
     */
    private boolean deleteEntry() {
        try {
            return getDatabase().removeService(recordId);

        } catch (Exception e) {
            ErrorReporter.report(e, context);
            return false;
        }
    }

    /**
     * An interestedId of 0 opens the screen with no person chosen; otherwise the person's id and
     * name are passed along. Nothing starts while the fragment is detached.
     */
    public void startReturnVisitDetail(int mode, int viaBibleStudy, long interestedId, String fullName,
                                       int requestCode) {
        Intent i = new Intent(context, ReturnVisitDetailSave.class);
        reportArguments.putInIntent(i);
        i.putExtra("idService", recordId);
        i.putExtra("RecordService", true);
        i.putExtra("ReturnVisit", mode);
        i.putExtra("BibleStudy", viaBibleStudy);

        if (interestedId != 0) {
            i.putExtra("idInterested", interestedId);
            i.putExtra("FullName", fullName);
        }

        serviceDate.putExtras(i);

        if (hostActivity != null) {
            hostActivity.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Returns null only if constructing the popup throws. Each item's id is the negated person id.
     * A person with a visit gets an intent holding that visit's id, which showPersonMenu uses to
     * link the existing visit instead of creating one. Rows without a visit get a different icon
     * and no intent.
     */
    private final PopupMenuHelper buildPersonMenu(View anchor, int mode) {
        PopupMenuHelper popup = null;

        Cursor cInterested = null;
        try {
            popup = new PopupMenuHelper(context, anchor,
                    R.menu.popup_interested, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            cInterested = getDatabase().getInterestedWithVisits(mode == 1, serviceDate);
            if (cInterested != null && cInterested.getCount() > 0) {
                int colId = cInterested.getColumnIndex("_id");
                int colName = cInterested.getColumnIndex("FullName");
                int colReturnVisit = cInterested.getColumnIndex("ReturnVisit");

                int i = 0;
                do {
                    final Menu menu = popup.getMenu();
                    MenuItem item = menu.add(0, (int) -cInterested.getLong(colId),
                            i++, cInterested.getString(colName));

                    if (cInterested.isNull(colReturnVisit)) {
                        item.setIcon(R.drawable.ic_interested_none);

                    } else {
                        item.setIcon(R.drawable.ic_interested_lovely);

                        Intent intent = new Intent();
                        intent.putExtra("ReturnVisit", cInterested.getLong(colReturnVisit));
                        item.setIntent(intent);
                    }

                } while (cInterested.moveToNext());
            }

        } catch (Exception e) {
            ErrorReporter.report(e, context);

        } finally {
            if (cInterested != null)
                cInterested.close();
        }

        return popup;
    }

    /**
     * Returns early while the views do not exist yet; onCreateView calls this again once they are
     * inflated.
     */
    private void restoreFromArguments() {
        if (notesField == null) return;

        android.os.Bundle arguments = this.arguments;
        if (arguments != null) {
            // Notes are restored only here; restoreValues fills the remaining fields.
            notesField.setText(arguments.getString("Notes"));
            restoreValues();
        }
    }

    /**
     * Removes the latest visit of this record (a new one, IsNew = 1, as well as a saved one); the
     * person stays. Each counter whose flag is
     * set on that row goes down by one, and only after the delete succeeded.
     */
    private void applyReturnVisitEntry(boolean returnedToBibleStudy) {
        Cursor visit = null;
        try {
            visit = getDatabase().getRecentReturnVisits(recordId, returnedToBibleStudy);
            if (visit.getCount() == 0) {
                ErrorReporter.toast(context, R.string.ctrl_noLastVisitFound);

            } else {
                int isNew = visit.getInt(visit.getColumnIndexOrThrow("IsNew"));
                boolean deleted = (isNew == 1) ? getDatabase().removeReturnVisit(visit.getLong(visit.getColumnIndexOrThrow("_id")))
                        : getDatabase().removeReturnVisit(visit.getLong(visit.getColumnIndexOrThrow("_id")));
                if (deleted) {
                    if (visit.getInt(visit.getColumnIndexOrThrow("ReturnVisit")) == 1)
                        returnVisitsPicker.decrement();
                    if (visit.getInt(visit.getColumnIndexOrThrow("BibleStudy")) == 1)
                        bibleStudiesPicker.decrement();

                    publishState();

                    ErrorReporter.toast(context, returnedToBibleStudy
                            ? R.string.ctrl_bibleStudyRemoved
                            : R.string.ctrl_returnVisitRemoved);
                }
            }

        } catch (Exception e) {
            ErrorReporter.report(e, context);

        } finally {
            if (visit != null)
                visit.close();
        }

        // Busy is cleared whether or not anything was removed.
        mCallbacks.setBusy(false);
    }

    /**
     * Duration for the service date's year and month, wrapped in the reportContinuous text; used
     * for option 1 labels.
     */
    private String buildDurationText() {
        DateUtils.ReportCounts duration = new DateUtils.ReportCounts(
                DurationCalculator.calculate(serviceDate.year, serviceDate.month));
        return context.getString(R.string.reportContinuous, duration.format(context));
    }

    @Override
    public void onButtonClick(View sender) {
        publishState();
    }

    private EditPlacement milesPicker;

    /**
     * Builds two-line rows: Name fills the first line through the default binding, and the
     * Disabled column's line is replaced by a label. Disabled rows read as disabled; enabled ones
     * show their option label, using the same texts as describeOption.
     */
    private SimpleCursorAdapter buildOptionAdapter(final Cursor groups) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(hostActivity,
                R.layout.dialog_list_two_line, groups,
                new String[]{"Name", "Disabled"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                int colDisabled = cursor.getColumnIndex("Disabled");
                if (columnIndex == colDisabled) {
                    String text;
                    if (cursor.getInt(colDisabled) == 1) {
                        text = context.getString(R.string.ctrl_disabled);

                    } else {
                        switch (cursor.getInt(cursor.getColumnIndexOrThrow("Option"))) {
                            case 0:
                                text = context.getString(R.string.reportAssembly);
                                break;

                            case 1:
                                text = buildDurationText();
                                break;

                            case 2:
                                text = context.getString(R.string.reportSchool);
                                break;

                            default:
                                text = context.getString(R.string.reportNoService);
                                break;
                        }
                    }

                    android.widget.TextView textView = (android.widget.TextView) view;
                    textView.setText(text);

                    return true;
                }

                // False leaves the Name column to the adapter's default text binding.
                return false;
            }
        });
        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ReportFragmentCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (ReportFragmentCallbacks) activity;
        hostActivity = (ServiceDetailSave) activity;
    }

    /**
     * Reapplies the group caption, icon and option label, and enables the four counters only for
     * option 0.
     */
    public void refreshSummary() {
        groupPicker.setCaption(groupDescription);
        groupPicker.setIconView(getOptionIcon(option));
        optionLabel.setText(describeOption(option));

        placementsPicker.setEnabled(option == 0);
        videoPicker.setEnabled(option == 0);
        returnVisitsPicker.setEnabled(option == 0);
        bibleStudiesPicker.setEnabled(option == 0);
    }

    /**
     * The add item opens the new group dialog outside list mode; any other item selects a group,
     * decoding its id and option from the item and publishing.
     */
    private void showGroupMenu(View anchor) {
        try {
            final PopupMenuHelper menu = buildGroupMenu(anchor);
            menu.setCallback(new PopupMenuHelper.MenuItemCallback() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.mnuAdd) {
                        showNewEntryDialog(false);

                    } else {
                        groupId = -item.getItemId();
                        groupDescription = (String) item.getTitle();
                        option = item.getGroupId();
                        refreshSummary();
                        publishState();
                    }

                    return true;
                }
            });

            menu.show();

        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * An id of -2 marks a new group. Existing groups with an id up to 2 keep their option fixed,
     * and only ids above 2 can be deleted. The save button is rebound after show, so a missing
     * name leaves the dialog open.
     */
    private void showEntryDialog(final long id, final String message, final int option,
                                 final int disabled, final boolean fromList) {
        final boolean isNew = (id == -2);

        View content = CommonUtils.inflateLayout(context, R.layout.dialog_service_group);
        final EditText text = content.findViewById(R.id.txtGroup);
        text.setText(message);

        final RadioGroup optionGroup = content.findViewById(R.id.rgOption);
        switch (option) {
            case 1:
                optionGroup.check(R.id.rbCService);
                break;

            case 2:
                optionGroup.check(R.id.rbSchool);
                break;

            case 0:
                optionGroup.check(R.id.rbAssembly);
                break;

            default:
                optionGroup.check(R.id.rbNoService);
                break;
        }

        // For these ids every radio button is disabled, so the option cannot change.
        if (!isNew && id <= 2) {
            for (int i = 0; i < optionGroup.getChildCount(); i++) {
                optionGroup.getChildAt(i).setEnabled(false);
            }
        }

        RadioButton rbCService = content.findViewById(R.id.rbCService);
        rbCService.setText(buildDurationText());
        final CheckBox checkBox = content.findViewById(R.id.chkCtrlDisabled);
        checkBox.setChecked(CommonUtils.isOne(disabled));
        // The disabled box is locked for a new group.
        if (isNew) {
            checkBox.setEnabled(false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(CommonUtils.getAlertIcon(context))
                .setTitle(R.string.reportSelGroupHint)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling an edit opened from the list returns to that list.
                                if (fromList) showEntryListDialog();
                            }
                        });
        if (id > 2) {
            // The delete button asks for confirmation through EntryConfirmListener, which receives
            // the live widgets so its other choice can reopen this dialog with the edits kept.
            builder.setNeutralButton(context.getResources().getString(R.string.menuDelete, ""),
                    new EntryConfirmListener(this, message, id, fromList, text, optionGroup, checkBox));
        }

        final AlertDialog dialog = builder.create();
        if (isNew) {
            CommonUtils.setSoftInputVisible(dialog);
            text.requestFocus();
        }

        dialog.show();

        // Setting the listener on the shown button replaces the dialog's auto-dismiss and the
        // builder's empty listener, so this code decides when to close.
        Button btnSaveEntry = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnSaveEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.validateRequired(text, context)) return;

                // A separate adapter, opened and closed here, independent of the fragment's cached
                // database.
                ReportDao dbAdapter = new ReportDao(getHostActivity(), false);
                try {
                    dbAdapter.open();

                    String name = text.getText().toString();
                    int option = optionForRadioId(optionGroup.getCheckedRadioButtonId());
                    boolean disabled = checkBox.isChecked();
                    if (isNew) {
                        long newId = dbAdapter.insertServiceGroup(name, option, disabled);
                        // An id of -1 is a failed insert. A group added from the list only joins
                        // the list; one added from the group menu also becomes this record's
                        // group.
                        if (newId != -1 && !fromList) {
                            groupId = newId;
                            groupDescription = name;
                            ReportEntryFragment.this.option = option;

                            refreshSummary();
                        }

                    } else {
                        if (dbAdapter.updateServiceGroup(id, name, option, disabled)) {
                            // Renaming or changing the option of the selected group refreshes the
                            // summary; other groups change only in the database.
                            if (groupId == id) {
                                groupDescription = name;
                                ReportEntryFragment.this.option = option;

                                refreshSummary();
                            }
                        }
                    }

                } catch (Exception e) {
                    ErrorReporter.showError(e, getHostActivity());

                } finally {
                    dbAdapter.closeHelper();

                    // Runs even after an error, so a list-mode edit returns to the list before
                    // this dialog is dismissed.
                    if (fromList) showEntryListDialog();
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * The -2 id marks the group as new; it opens with an empty name, option 0 and disabled set to
     * 0.
     */
    private void showNewEntryDialog(boolean fromList) {
        showEntryDialog(-2, "", 0, 0, fromList);
    }

    /**
     * Lists the groups from getAllCursor. The cursor belongs to the dialog, which uses it for its
     * adapter and row clicks and closes it on dismiss. A row opens the edit dialog in list mode,
     * so saving or cancelling there returns to this list.
     */
    private void showEntryListDialog() {
        Cursor c = null;
        try {
            c = getDatabase().getAllCursor();
            final Cursor cGroups = c;
            new AlertDialog.Builder(hostActivity)
                    .setTitle(R.string.reportSelGroupHint)
                    .setIcon(CommonUtils.getAlertIcon(hostActivity))
                    .setAdapter(buildOptionAdapter(c), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The clicked position picks the cursor row whose columns fill the
                            // edit dialog.
                            cGroups.moveToPosition(which);
                            showEntryDialog(cGroups.getLong(cGroups
                                            .getColumnIndex("_id")),
                                    cGroups.getString(cGroups.getColumnIndex("Name")),
                                    cGroups.getInt(cGroups.getColumnIndex("Option")),
                                    cGroups.getInt(cGroups.getColumnIndex("Disabled")),
                                    true);
                        }
                    })
                    .setNegativeButton(R.string.ctrl_back, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            cGroups.close();
                        }
                    })
                    .setNeutralButton(R.string.ctrl_addNew, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showNewEntryDialog(true);
                        }
                    }).show();

        } catch (Exception e) {
            ErrorReporter.showError(e, hostActivity);
        }
    }

    /**
     * Wraps within the hour without carrying into hours: 58 plus 5 is 63, and 63 % 60 gives 3.
     */
    private void addMinutes(int minutes) {
        try {
            int value;
            value = (minutesPicker.getValue() + minutes) % 60;
            minutesPicker.setValue(value);
            publishHoursMinutes();
            publishState();

        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * Saves without validateCounts and tells the host on success; validateAndSave applies the
     * count rules first.
     */
    public void saveOrShowError() {
        if (saveRecord()) {
            mCallbacks.onSaveRequested();

        } else {
            ErrorReporter.showMessage(context, R.string.core_not_saved);
        }
    }

    /**
     * True means the counts validated, even if saving then failed and showed its own message;
     * false means a validation failure or an exception.
     */
    public boolean validateAndSave() {
        try {
            if (validateCounts()) {
                saveOrShowError();
                return true;
            }

            ErrorReporter.showMessage(context, R.string.core_not_saved);

        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }

        return false;
    }

    /**
     * Starts the return visit screen with no person chosen.
     */
    private void startNewReturnVisit(int personFilter, int viaBibleStudy, int requestCode) {
        startReturnVisitDetail(personFilter, viaBibleStudy, 0, null, requestCode);
    }

    /**
     * Shows the bible study toast, inserts a visit for the contact linked to this record, then
     * raises both counters by one. The toast comes before the insert, so it appears even when the
     * insert throws.
     */
    public void insertRecordFor(long contactId) {
        ErrorReporter.toast(context, R.string.ctrl_bibleStudyRecordAdded);

        ContentValues values = getDatabase().buildReturnVisitValues(contactId, serviceDate, null,
                null, 1, 1, new DateUtils.DateValue(), null, null, 0, null);

        getDatabase().insertReturnVisit(contactId, recordId, true, values);

        setCounts(1, 1);

        mCallbacks.setBusy(true);
    }

    /**
     * Public entry to the person menu in return visit mode.
     */
    public void showPersonMenuAt(View anchor) {
        showPersonMenu(anchor, 0);
    }

    /** Mimic button press for the placements button. */
    public void pressPlacementsButton() {
        if (placementsPicker != null) {
            placementsPicker.performClick();
        }
    }

    /** Mimic button press for the video button. */
    public void pressVideoButton() {
        if (videoPicker != null) {
            videoPicker.performClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHelpers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_entry_fragment, container, false);

        hoursPicker = rootView.findViewById(R.id.ctrlHours);
        minutesPicker = rootView.findViewById(R.id.ctrlMinutes);

        milesPicker = rootView.findViewById(R.id.ctrlMiles);
        placementsPicker = rootView.findViewById(R.id.ctrlPlacements);
        videoPicker = rootView.findViewById(R.id.ctrlVideos);
        returnVisitsPicker = rootView.findViewById(R.id.ctrlReturnVisits);
        bibleStudiesPicker = rootView.findViewById(R.id.ctrlBibleStudies);
        groupPicker = rootView.findViewById(R.id.ctrlGroup);

        optionLabel = rootView.findViewById(R.id.lblOption);
        statusText = rootView.findViewById(R.id.lblStatus);

        notesField = rootView.findViewById(R.id.txtNote);

        // A distance preference of 0 hides the miles picker; any other value picks its caption.
        int distanceGroup = ReportHelper.getDistancePref(PreferenceManager.getDefaultSharedPreferences(context));
        boolean isDistance = (distanceGroup != 0);

        minutesPicker.setOnBtnPlusClickListener(minutesPlusListener);
        minutesPicker.setOnBtnPlusLongClickListener(minutesLongPlusListener);
        minutesPicker.setOnBtnMinusClickListener(minutesMinusListener);

        // Plus on bible studies opens the person menu in mode 1; minus removes the latest visit,
        // and a long press on minus converts bible studies back after confirmation.
        bibleStudiesPicker.setOnBtnPlusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersonMenu(bibleStudiesPicker.getButtonPlus(), 1);
            }
        });
        bibleStudiesPicker.setOnBtnMinusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus does nothing at zero, so no visit is removed from an empty counter.
                if (bibleStudiesPicker.getValue() > 0) {
                    applyReturnVisitEntry(true);
                }
            }
        });
        // Long presses on plus are disabled for the bible study and group pickers, whose buttons
        // open menus and dialogs instead.
        bibleStudiesPicker.setOnBtnPlusLongClickListener(null);
        bibleStudiesPicker.setOnBtnMinusLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (bibleStudiesPicker.getValue() > 0) {
                    CommonUtils.showConfirmDialogRes(context, describeDuration(), R.string.ctrl_confirmReturnToBibleStudy,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switchCountType(true);
                                }
                            });
                }

                return true;
            }
        });

        // On the group picker, plus opens the group menu and minus opens the full group list.
        groupPicker.setOnBtnPlusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupMenu(groupPicker.getButtonPlus());
            }
        });
        groupPicker.setOnBtnMinusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEntryListDialog();
            }
        });
        groupPicker.setOnBtnPlusLongClickListener(null);
        groupPicker.setOnBtnMinusLongClickListener(null);
        groupPicker.setIconPlus(R.drawable.ic_options);
        groupPicker.setIconMinus(R.drawable.icb_list);

        if (!isDistance) milesPicker.setVisibility(View.GONE);
        else {
            milesPicker.setVisibility(View.VISIBLE);
            milesPicker.setOnButtonClickListener(this);
            milesPicker.setCaption(ReportHelper.getMaleLabelRes(distanceGroup));
        }

        placementsPicker.setOnButtonClickListener(this);
        videoPicker.setOnButtonClickListener(this);
        returnVisitsPicker.setOnButtonClickListener(this);

        hoursPicker.setOnBtnPlusClickListener(hoursPlusListener);
        hoursPicker.setOnBtnPlusLongClickListener(hoursLongPlusListener);
        hoursPicker.setOnBtnMinusClickListener(hoursMinusListener);
        hoursPicker.setOnBtnMinusLongClickListener(hoursLongMinusListener);
        minutesPicker.setOnBtnMinusLongClickListener(minutesLongMinusListener);

        // While the stopwatch runs, the time fields are read-only and may hold zero;
        // enableTimeEditing undoes this.
        if (arguments.getBoolean("chronoStarted", false)) {
            hoursPicker.setTextReadonly(true);
            hoursPicker.allowZero = true;

            minutesPicker.setTextReadonly(true);
            minutesPicker.allowZero = true;
        }

        notesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing in the focused field publishes; text set in code while the field is
                // unfocused does not.
                if (notesField.isFocused()) publishState();
            }
        });

        // restore data from arguments only if there is no data saved to the instance
        if (savedInstanceState == null) restoreFromArguments();

        updateStatusText();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }

        super.onDestroy();
    }

    /**
     * Runs the same reset as discard, but for this record's id instead of -1.
     */
    public void markCompleted() {
        getDatabase().resetNewFlags(recordId);
    }

    /**
     * Enables user to set the timespan manually.
     */
    public void enableTimeEditing() {
        hoursPicker.setTextReadonly(false);
        hoursPicker.allowZero = false;

        minutesPicker.setTextReadonly(false);
        minutesPicker.allowZero = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = sDummyCallbacks;
        hostActivity = null;
    }

    /**
     * The record is left unsaved: visits created while it was edited (IsNew) are deleted and the
     * other visits linked to it (idService -1) go back to being unlinked.
     */
    public void discard() {
        getDatabase().resetNewFlags(-1);
    }

    /**
     * The host is told only when the record was removed.
     */
    public void deleteAndFinish() {
        if (deleteEntry()) {
            mCallbacks.onSaveRequested();
        }
    }

    /**
     * Locks both time fields and turns empty ones into 0, so later reads and saveState store a
     * number. With publish set, the host receives the time and the full form.
     */
    public void lockTimeFields(boolean publish) {
        hoursPicker.setTextReadonly(true);
        hoursPicker.allowZero = true;

        minutesPicker.setTextReadonly(true);
        minutesPicker.allowZero = true;

        if (hoursPicker.isValueEmpty())
            hoursPicker.setValue(0);

        if (minutesPicker.isValueEmpty())
            minutesPicker.setValue(0);

        if (publish) {
            mCallbacks.onTimeChanged(hoursPicker.getValue(), minutesPicker.getValue());
            publishState();
        }
    }

    /**
     * A fresh bundle per call, so snapshots handed to the host are not reused.
     */
    private android.os.Bundle buildState() {
        android.os.Bundle bundle = new android.os.Bundle();
        saveState(bundle);
        return bundle;
    }

    /**
     * Record title from the date and the raw picker values; it serves as the confirmation text for
     * switching bible studies back.
     */
    public String describeDuration() {
        return ReportHelper.formatRecordTitle(serviceDate, hoursPicker.getValue(), minutesPicker.getValue(),
                context);
    }

    /**
     * Fills every field except notes from arguments. A running stopwatch (ChronoStarted2)
     * overrides the stored time with the time elapsed since ChronoStartTime2, writes its seconds
     * back into arguments and counts as read-only. Otherwise, existing records count as read-only
     * for the hours rule below.
     */
    private void restoreValues() {
        refreshVisibility();

        int hours;
        int minutes;
        boolean readOnly;

        if (arguments.getBoolean("ChronoStarted2", false)) {
            long startTime = arguments.getLong("ChronoStartTime2", 0);
            long elapsedMillis = System.currentTimeMillis() - startTime;

            DateUtils.ReportCounts span = Stopwatch.fromMillis(elapsedMillis);

            hours = span.hours;
            minutes = span.minutes;

            arguments.putInt("Seconds", span.seconds);

            readOnly = true;

        } else {
            hours = arguments.getInt("Hours");
            minutes = arguments.getInt("Minutes");

            // Here readOnly only means the hours are shown even when they are 0; the time fields
            // are not locked.
            readOnly = !isNewRecord();
        }

        // a new record without hours starts with an empty hours field
        if (hours > 0 || readOnly) hoursPicker.setValue(hours);
        else {
            hoursPicker.clearValue();
        }

        minutesPicker.setValue(minutes);

        // Negative stored minutes switch on isNegative, which disables the hours picker and makes
        // getMinutes negate the picker value.
        isNegative = minutes < 0;
        hoursPicker.setEnabled(!isNegative);

        // Without stored values the form falls back to group 0, the reportSelOwn caption and
        // option 0.
        groupId = arguments.getLong("idGroup", 0L);
        groupDescription = arguments.getString("GroupDesc", getString(R.string.reportSelOwn));
        option = arguments.getInt("Option", 0);

        refreshSummary();

        int miles = arguments.getInt("Miles");
        milesPicker.setValue(miles);
        // A stored distance forces the picker visible even when the distance preference hid it in
        // onCreateView, so saved values are never hidden.
        if (miles > 0) {
            milesPicker.setVisibility(View.VISIBLE);
        }

        placementsPicker.setValue(arguments.getInt("Placements"));
        videoPicker.setValue(arguments.getInt("Video"));
        returnVisitsPicker.setValue(arguments.getInt("ReturnVisits"));
        bibleStudiesPicker.setValue(arguments.getInt("BibleStudies"));
    }

    /**
     * Writes the keys restoreValues reads. Hours are left out while the field is empty, so a
     * restore reads 0 and a new record shows an empty field again. Minutes go through getMinutes
     * and keep their sign.
     */
    private void saveState(android.os.Bundle outState) {
        reportArguments.putInBundle(outState);

        outState.putLong("_id", recordId);
        serviceDate.saveTo(outState, "");

        if (!hoursPicker.isValueEmpty()) outState.putInt("Hours", getHours());

        outState.putInt("Minutes", getMinutes());

        outState.putLong("idGroup", groupId);
        outState.putString("GroupDesc", groupDescription);
        outState.putInt("Option", option);

        outState.putInt("Miles", milesPicker.getValue());

        outState.putInt("Placements", placementsPicker.getValue());
        outState.putInt("Video", videoPicker.getValue());
        outState.putInt("ReturnVisits", returnVisitsPicker.getValue());
        outState.putInt("BibleStudies", bibleStudiesPicker.getValue());

        outState.putString("Notes", notesField.getText().toString());
    }

    private ReportHelper.PublisherArgs getReportArguments() {
        return reportArguments;
    }

    private ServiceDetailSave getHostActivity() {
        return hostActivity;
    }

    private void setServiceDate(DateUtils.DateValue serviceDate) {
        this.serviceDate = serviceDate;
    }

    /**
     * These static bridges let DeleteEntryListener, EntryConfirmListener and SaveEntryListener
     * reach this fragment's private members.
     */
    static ServiceDetailSave getHostActivity(ReportEntryFragment fragment) {
        return fragment.hostActivity;
    }

    static void showEntryListDialogOf(ReportEntryFragment fragment) {
        fragment.showEntryListDialog();
    }

    static int getSelectedOption(ReportEntryFragment fragment, int radioId) {
        return fragment.optionForRadioId(radioId);
    }

    static void showEntryDialogOf(ReportEntryFragment fragment, long id, String name, int option,
                                  int disabled, boolean fromList) {
        fragment.showEntryDialog(id, name, option, disabled, fromList);
    }

    /**
     * Same as setTimeSpan but from separate numbers; neither publishes.
     */
    public void setTimeSpanValues(int hours, int minutes) {
        hoursPicker.setValue(hours);
        minutesPicker.setValue(minutes);
    }

    /**
     * The picker opens at the current date. A chosen date replaces serviceDate, resets the no-time
     * visibility along with a date callback to the host, and publishes.
     */
    public void showDatePicker() {
        DateUtils.showDatePicker(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setServiceDate(new DateUtils.DateValue(year, monthOfYear, dayOfMonth));
                refreshVisibility();

                publishState();
            }
        }, serviceDate);
    }
}
