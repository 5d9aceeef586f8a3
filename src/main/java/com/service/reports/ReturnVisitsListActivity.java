/*
 * Shows a searchable, sortable list of return visits in a ReportFragment2, limited to a period
 * picked through a GoalLoader selector, and routes actions on a chosen record to editors, dialogs,
 * share and calendar export. Four DateValue fields hold one date per period kind; getDateFor maps
 * a period id to one of them, the next and previous actions change that object in place, and
 * updateDate pushes the subtitle and selection to the fragment. Every record action reads
 * selectedBundle, which each click, popup and context-menu entry point replaces first. The sort
 * choice lives in the "returnVisits2" preferences, and child screens started with request 510 make
 * this screen report RESULT_OK, which survives recreation through the saved state.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupSelection;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.security.BaseSecureActivity;
import com.service.reports.MainActivity.SavedState;
import com.service.reports.ReportHelper.PublisherArgs;

import java.util.ArrayList;
import java.util.List;

import app.database.GoalLoader;
import app.database.DatabaseHelper.OrderBy;

import util.ErrorReporter;

import app.events.EventDetailFragment;

import lists.ListActionHandler;

import files.FileUtils.ShareMode;

import ui.MenuUtils;

/**
 * Also serves as the list's click listener, so plain row taps, long-press menus and the edit popup
 * all feed the same set of record actions.
 */
public class ReturnVisitsListActivity extends BaseSecureActivity implements ListActionHandler.ListItemClickListener {
  /**
   * The record every action works on; onCreate starts it from the intent extras, then header,
   * edit, row and context-menu events replace it before reading keys such as "_id", "idInterested"
   * and "idService".
   */
  private Bundle selectedBundle;
  /**
   * One date per period kind, picked by getDateFor; they are saved and restored under the keys
   * "Month", "Year", "Months" and "Scheduled".
   */
  private DateValue monthDate;
  private DateValue yearDate;
  private DateValue monthsDate;
  private DateValue scheduledDate;
  private ReportFragment2 fragment;
  private SearchView searchView;
  /**
   * Each typed change and each submit goes to the fragment as a query; only a submit also drops
   * keyboard focus and reports the event as handled.
   */
  private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

    private void applyQuery(String newText) {
      if (fragment != null) fragment.setQuery(newText);
    }

    @Override
    public boolean onQueryTextChange(String query) {
      applyQuery(query);
      // Returning false leaves the SearchView's own handling of the change in place.
      return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
      applyQuery(newText);
      searchView.clearFocus();
      return true;
    }
  };
  /**
   * Rebuilt by showMonthChooser each time and handed to the navigator as the selector entries.
   */
  private List periodItems;
  private GoalLoader navigator;
  private PublisherArgs publisherFilter = null;
  /**
   * Never null; openHeaderDate fills it with the period shown before a header jump so Back can
   * return there, and it is written into and read from the saved state.
   */
  private SavedState pendingState = new SavedState();
  /**
   * Kept, and saved across recreation, so runLastMenuAction can repeat an export or share after a
   * permission answer; -1 means nothing to repeat.
   */
  private int lastMenuId = -1;
  /**
   * Mirrors the result handed back to the caller so onRestoreInstanceState can set it again.
   */
  private int resultCode = 0;
  private MenuItem firstSortItem;
  private MenuItem secondSortItem;
  private MenuItem searchMenuItem = null;
  private Boolean sortAscending = Boolean.FALSE;
  /**
   * 6 is the name item and 7 the last-visit item of the sort submenu; onCreate replaces both
   * defaults with the stored preferences.
   */
  private int sortId = 6;

  /**
   * Share (11) is always added; delete (12) only when "idService" reads 0, which includes a
   * missing key, otherwise edit service (14). Print and calendar export get orders 100 and 101 so
   * they follow the items added with order 0.
   */
  public static void addMenuItems(Context context, Menu menu, Bundle b) {
    String interestedGroup = context.getString(R.string.publisher_name);
    menu.add(0, 11, 0, context.getString(R.string.menu_share, interestedGroup));
    if (b.getLong("idService") == 0L) {
      menu.add(0, 12, 0, context.getString(R.string.menu_delete, interestedGroup));
    } else {
      menu.add(0, 14, 0, context.getString(R.string.menu_edit, context.getString(R.string.service_name)));
    }

    menu.add(0, 21, 100, R.string.print);
    menu.add(0, 22, 101, R.string.export_calendar);
  }

  /**
   * Clears the next visit of the selected record and, only when that succeeds, cancels its alarms;
   * any exception is reported and gives false, and the DAO is closed in every case.
   */
  private boolean cancelSelectedRecord() {
    ReportDao reportDao = new ReportDao(this, false, publisherFilter);
    boolean cancelled;
    try {
      reportDao.open();
      cancelled = reportDao.clearNextVisit(this.selectedBundle.getLong("_id"));
      // The reminders of the cancelled next visit go with it.
      if (cancelled) ReturnVisitEditFragment.cancelAllAlarms(this, publisherFilter.getId(), selectedBundle.getLong("_id"));
    } catch (Exception e) {
      ErrorReporter.report(e, this);
      return false;
    } finally {
      reportDao.close();
    }

    return cancelled;
  }

  private void applySortMenu(MenuItem item) {
    // A set icon means the item is checked and descending, so a tap turns it ascending; an
    // unchecked item starts ascending; a checked item without icon turns descending. Example: name
    // checked ascending, tap name: icon null, checked true, so false and the descending icon
    // appears.
    sortAscending = item.getIcon() != null || !item.isChecked();
    sortId = item.getItemId();
    applySortOrder(buildSortOrder());
    // The stored id and direction are what onCreate reads back before building the first sort
    // order.
    SharedPreferences.Editor editor = getSharedPreferences("returnVisits2", Context.MODE_PRIVATE).edit();
    editor.putInt("IdMenuSort", sortId);
    editor.putBoolean("sortASC", sortAscending);
    editor.apply();
    checkSortItem(item);
  }

  private boolean deleteSelectedRecord() {
    ReportDao reportDao = new ReportDao(this, false, publisherFilter);
    boolean deleted;
    try {
      reportDao.open();
      deleted = reportDao.removeReturnVisit(this.selectedBundle.getLong("_id"));
    } catch (Exception e) {
      ErrorReporter.report(e, this);
      return false;
    } finally {
      reportDao.close();
    }

    return deleted;
  }

  private void exportVisits() {
    EventDetailFragment.exportToCalendar(this, ShareMode.Export, selectedBundle);
  }

  private CharSequence formatTitle(long id) {
    DateValue currentDate = getDateFor(id);
    switch ((int) id) {
      case 10:
        return currentDate.getDateText(this);
      default:
        return DateUtils.formatTitle(this, currentDate, (int) id);
    }
  }

  /**
   * Needs firstSortItem and secondSortItem from onCreateOptionsMenu. Both items lose check and
   * icon first, so only the chosen one ends checked and the descending icon marks just that one.
   */
  private void checkSortItem(MenuItem item) {
    this.firstSortItem.setChecked(false);
    this.secondSortItem.setChecked(false);
    item.setChecked(true);
    this.firstSortItem.setIcon(null);
    this.secondSortItem.setIcon(null);
    if (!sortAscending) item.setIcon(R.drawable.sort_desc);
  }

  /**
   * The leading terms are the same for every sort. Only id 6 moves FullName ahead of Day and Hour.
   */
  private String buildSortOrder() {
    OrderBy sort = new OrderBy("", this.sortAscending);
    sort.addColumnSorted("Header", false);
    sort.addDateSorted("Scheduled", true);
    sort.addColumnSorted("HourScheduled", true);
    sort.addColumn("Year");
    sort.addColumn("Month");
    sort.addColumnSorted("idGroup", false);
    if (sortId != 6) {
      sort.addColumn("Day");
      sort.addColumn("Hour");
      sort.addColumn("FullName");
    } else {
      sort.addColumn("FullName");
      sort.addColumn("Day");
      sort.addColumn("Hour");
    }

    return sort.toString();
  }

  /**
   * getCurrentDate returns the stored DateValue itself, so adding to it changes that period's date
   * with no reassignment; year view (5) moves a year, scheduled (10) a day, and every other id,
   * including -1 with nothing selected, a month.
   */
  private void goNextPeriod() {
    DateValue date = getCurrentDate();
    long id = getSelectedItemId();
    switch ((int) id) {
      case 5:
        date.addYears(1);
        break;
      case 10:
        date.addDays(1);
        break;
      default:
        date.addMonths(1);
    }

    updateDate(id);
  }

  /**
   * Mirror of goNextPeriod with negative steps, e.g. month view on March moves back to February.
   */
  private void goPreviousPeriod() {
    DateValue date = getCurrentDate();
    long id = getSelectedItemId();
    switch ((int) id) {
      case 5:
        date.addYears(-1);
        break;
      case 10:
        date.addDays(-1);
        break;
      default:
        date.addMonths(-1);
    }

    updateDate(id);
  }

  /**
   * The selected period's summary text goes along with the mode; nothing runs before the fragment
   * exists.
   */
  private void performTransfer(ShareMode mode) {
    if (fragment != null) {
      fragment.runQueryAsync(mode, navigator.getSelectedSummary().toString());
    }
  }

  /**
   * Only export and share are repeatable; any other remembered id, including the initial -1, does
   * nothing and returns false.
   */
  private boolean runLastMenuAction() {
    switch (lastMenuId) {
      case R.id.rv_export:
        performTransfer(ShareMode.Export);
        return true;
      case R.id.rv_share:
        performTransfer(ShareMode.Share);
        return true;
    }
    return false;
  }

  private void refreshFragment() {
    if (fragment != null) fragment.reloadLoader();
  }

  /**
   * Subtitle and fragment selection are both derived from the same id, so they always describe the
   * same period.
   */
  private void updateDate(long id) {
    navigator.setSubtitle(formatTitle(id));
    if (fragment != null) fragment.updateSelection(getDateFor(id), (int) id);
  }

  /**
   * The ORDER BY text built by buildSortOrder is passed to the fragment through setKeyword.
   */
  private void applySortOrder(String order) {
    if (fragment != null) fragment.setKeyword(order);
  }

  private void shareVisits() {
    String displayFormat = ReportHelper.getInterestedTitle(this.selectedBundle, this);
    EventDetailFragment.showEventInfoDialog(this, ShareMode.Share, displayFormat, selectedBundle);
  }

  private DateValue getCurrentDate() {
    return getDateFor(getSelectedItemId());
  }

  /**
   * Returns the field itself, not a copy. Ids 2 and 3 share monthsDate, 5 uses yearDate, 10
   * scheduledDate; all others, including 1 (week) and -1, use monthDate.
   */
  private DateValue getDateFor(long id) {
    switch ((int) id) {
      case 2:
      case 3:
        return monthsDate;
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      default:
        return monthDate;
      case 5:
        return yearDate;
      case 10:
        return scheduledDate;
    }
  }

  private GroupSelection getSelectedItem() {
    return navigator.getSelectedGroup();
  }

  private long getSelectedItemId() {
    GroupSelection selection = getSelectedItem();
    // -1 stands for no selection and falls to the default branches of the period switches.
    return selection == null ? -1L : selection.groupId;
  }

  // Remembers the current period, then jumps to the month of the clicked header; the upcoming
  // header has no month and does not jump.
  private void openHeaderDate() {
    if (selectedBundle != null && selectedBundle.containsKey("Month")) {
      pendingState.changed = true;
      pendingState.lastGroup = getSelectedItemId();
      // Copied so later period moves on the same object do not alter the remembered date.
      pendingState.lastDate = getCurrentDate().copy();
      // Group 1 is the week entry, and getDateFor(1) returns monthDate, which is why monthDate is
      // replaced on the next line.
      pendingState.changedGroup = 1L;
      // Example: a header with Year 2 and Month 5 gives day 1 of that month as the new shown date.
      monthDate = new DateValue(selectedBundle.getInt("Year"), selectedBundle.getInt("Month"), 1);
      navigator.selectGroup(pendingState.changedGroup, true);
      updateDate(pendingState.changedGroup);
    }
  }

  /**
   * Entry ids match those handled by getDateFor and the period switches; the scheduled entry alone
   * gets the extra true flag, and groupId becomes the initial selection and subtitle.
   */
  private void showMonthChooser(long groupId) {
    periodItems = new ArrayList();
    periodItems.add(new GroupSelection(1L, getString(R.string.week)));
    periodItems.add(new GroupSelection(2L, getString(R.string.stats_month)));
    periodItems.add(new GroupSelection(3L, getString(R.string.stats_months)));
    periodItems.add(new GroupSelection(5L, getString(R.string.stats_year)));
    periodItems.add(new GroupSelection(10L, getString(R.string.scheduled), true));
    navigator.setItems(getString(R.string.stats), formatTitle(groupId), periodItems, groupId);
  }

  /**
   * selected is the same object as selectedBundle, so the FullName loaded from the interested
   * record is written into it before it becomes the intent extras.
   */
  private void openVisitEditor() {
    Intent intent = new Intent(this, ReturnVisitDetailSave.class);
    this.publisherFilter.putInIntent(intent);
    Bundle selected = selectedBundle;
    Bundle bundle = ReportHelper.loadInterestedBundle(selected.getLong("idInterested"), this);
    selected.putString("FullName", bundle.getString("FullName"));
    intent.putExtras(selected);
    this.startActivityForResult(intent, 510);
  }

  private void openPublisherVisit() {
    // Nothing opens unless requireId accepts the publisher filter.
    if (publisherFilter.requireId(this)) {
      ReportHelper.openInterestedDetail(publisherFilter, this, selectedBundle.getLong("idInterested"), 510);
    }
  }

  private void openRecordEditor() {
    // Passes the interested, record and service ids with request 510, so a saved change refreshes
    // the list through onActivityResult.
    ReportHelper.startInterestedDetailForResult(publisherFilter, this, selectedBundle.getLong("idInterested"), selectedBundle.getLong("_id"), selectedBundle.getLong("idService"), 510, false);
  }

  /**
   * Whatever the message, confirming deletes the selected record; the list reloads only when the
   * delete reports success.
   */
  private void showConfirmDialog(String message) {
    String title = ReportHelper.getReportLabel(selectedBundle, this, false);
    CommonUtils.showSimpleDialog(this, title, message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (deleteSelectedRecord()) {
          refreshFragment();
        }

      }
    });
  }

  private void showDeleteDialog() {
    showConfirmDialog(getString(R.string.confirm_delete));
  }

  private void showCancelDialog() {
    String title = ReportHelper.getReportLabel(selectedBundle, this, false);
    CommonUtils.showConfirmDialogRes(this, title, R.string.confirm_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (cancelSelectedRecord()) {
          refreshFragment();
        }

      }
    });
  }

  /**
   * The cancel item appears only when "YearNext" is nonzero, which getInt also gives as 0 when the
   * key is missing; the final item carries the interested person's title.
   */
  private void buildContextMenu(Menu menu) {
    if (selectedBundle.getInt("Year".concat("Next")) != 0)
      menu.add(0, 19, 0, R.string.menu_return_visit_cancel);
    menu.add(0, 10, 0, this.getString(R.string.menu_edit, getString(R.string.publisher_name)));
    addMenuItems(this, menu, selectedBundle);
    menu.add(0, 15, 0, ReportHelper.getInterestedTitle(selectedBundle, this));
  }

  private void showServiceDetails() {
    // A null bundle means the linked service was not found, so the user is offered deletion of the
    // visit instead.
    Bundle serviceBundle = ReportHelper.loadService(selectedBundle.getLong("idService"), this);
    if (serviceBundle == null) {
      showConfirmDialog(getString(R.string.menu_service).concat("\n").concat(getString(R.string.confirm_delete)));
    } else {
      ReportHelper.startServiceDetailIfNew(publisherFilter, this, serviceBundle, 510);
    }
  }

  public void HeaderClickHandler(View item) {
    // The fragment resolves the tapped header view to its bundle before the jump reads "Month" and
    // "Year".
    selectedBundle = fragment.bundleFor(item);
    openHeaderDate();
  }

  private void finishWithResultOk() {
    resultCode = RESULT_OK;
    setResultIntent();
  }

  /**
   * The intent is empty; only the code tells the caller whether something changed.
   */
  private void setResultIntent() {
    Intent resultIntent = new Intent();
    setResult(resultCode, resultIntent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request 510 counts, and it marks this screen's own result OK so the caller sees the
    // change.
    if (resultCode == RESULT_OK)
      switch (requestCode) {
        case 510:
          refreshFragment();
          finishWithResultOk();
      }

  }

  /**
   * Loads the reminder for the row id of the tapped view; a null result shows no popup. The popup
   * sends its choices to onContextItemSelected, so it and the long-press menu share one
   * dispatcher.
   */
  public void EditClickHandler(View item) {
    if (fragment != null) {
      long id = fragment.getIdForView(item);
      selectedBundle = ReportHelper.loadReminderBundle(id, this);
      if (selectedBundle != null) {
        PopupMenu popup = new PopupMenu(this, item);
        buildContextMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            return onContextItemSelected(item);
          }
        });
        popup.show();
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Ids match those added by buildContextMenu and addMenuItems; 21 and 22 run their action and
    // then still return the superclass's answer instead of true.
    switch (item.getItemId()) {
      case 10:
        openRecordEditor();
        return true;
      case 11:
        openVisitEditor();
        return true;
      case 12:
        showDeleteDialog();
        return true;
      case 14:
        showServiceDetails();
        return true;
      case 15:
        openPublisherVisit();
        return true;
      case 19:
        showCancelDialog();
        return true;
      case 21:
        shareVisits();
        break;
      case 22:
        exportVisits();
        break;
      default:
        break;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonUtils.setGroupTitleRes(this, R.layout.activity_detail, R.string.stats, false);
    // Extras may carry the publisher filter; without the "publishers" key publisherFilter stays
    // null.
    selectedBundle = this.getIntent().getExtras();
    if (selectedBundle.containsKey("publishers")) {
      this.publisherFilter = new PublisherArgs(selectedBundle);
    }

    // Dates and pendingState are restored before the fragment is built, because restoreSelection
    // reads the date for the chosen period.
    if (savedInstanceState != null) {
      monthDate = new DateValue(savedInstanceState, "Month");
      yearDate = new DateValue(savedInstanceState, "Year");
      monthsDate = new DateValue(savedInstanceState, "Months");
      scheduledDate = new DateValue(savedInstanceState, "Scheduled");
      pendingState.readState(savedInstanceState);
    } else {
      DateValue today = com.service.common.DateUtils.today();
      monthDate = today.copy();
      yearDate = today.copy();
      monthsDate = today.copy();
      scheduledDate = today.copy();
    }

    navigator = new GoalLoader(this, 2L, "returnVisits2");
    navigator.setOnSelectListener(new GoalLoader.SelectListener() {
      @Override
      public void onSelected(int position, long id, boolean fromUser) {
        // Selections made while the selector is set up are skipped; the others refresh the period.
        if (!fromUser) {
          updateDate(id);
        }

      }
    });
    // Read before buildSortOrder below, so the first query already uses the stored sort.
    SharedPreferences prefs = getSharedPreferences("returnVisits2", Context.MODE_PRIVATE);
    sortId = prefs.getInt("IdMenuSort", sortId);
    sortAscending = prefs.getBoolean("sortASC", sortAscending);
    // After a header jump that was pending at save time the list reopens on the jump's group,
    // otherwise on the navigator's own selection.
    long dateIndex = pendingState.changed ? pendingState.changedGroup : navigator.getSelectedId();
    fragment = new ReportFragment2();
    fragment.restoreSelection(publisherFilter, (int) dateIndex, getDateFor(dateIndex), buildSortOrder());
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.activity_list_view, fragment);
    ft.commit();
    // Runs after the fragment exists, so selection callbacks that reach updateDate find a fragment
    // to update.
    showMonthChooser(dateIndex);
    FloatingActionButton addButton = findViewById(R.id.layout_new_item);
    addButton.setIcon(R.drawable.ic_add_white_24dp);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startNewVisit();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.returnvisits_menu, menu);
    searchMenuItem = menu.findItem(R.id.action_search);
    this.searchView = (SearchView) MenuUtils.getActionView(searchMenuItem);
    if (this.searchView != null) {
      this.searchView.setOnQueryTextListener(queryListener);
      this.searchView.setIconifiedByDefault(false);
    }

    MenuItem sortMenuItem = menu.findItem(R.id.action_sort_menu);
    SubMenu subMenu = sortMenuItem.getSubMenu();
    // Ids 6 and 7 are the values stored as sortId and handled in onOptionsItemSelected.
    this.firstSortItem = subMenu.add(0, 6, 2, R.string.name);
    this.secondSortItem = subMenu.add(0, 7, 2, R.string.sort_last_visit);
    this.firstSortItem.setCheckable(true);
    this.secondSortItem.setCheckable(true);
    // An unknown stored id falls back to the name item so exactly one sort item shows as checked.
    MenuItem checkedItem = sortMenuItem.getSubMenu().findItem(sortId);
    if (checkedItem == null) checkedItem = firstSortItem;
    checkSortItem(checkedItem);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    // The navigator is cleared before the superclass tears the activity down.
    if (this.navigator != null) navigator.clear();
    super.onDestroy();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back returns to the period that was shown before a header was opened.
        if (pendingState.changed) {
          // The remembered date is written field by field into the stored DateValue for the old
          // group, so the next getDateFor for that group returns it.
          DateValue mark = getDateFor(pendingState.lastGroup);
          mark.year = pendingState.lastDate.year;
          mark.month = pendingState.lastDate.month;
          mark.day = pendingState.lastDate.day;
          pendingState.restoreLastGroup(navigator);
          updateDate(pendingState.lastGroup);
          return true;
        }
        break;
      case KeyEvent.KEYCODE_SEARCH:
        // When the search item is visible, the search key expands it.
        if (searchMenuItem.isVisible()) {
          MenuUtils.expandActionView(searchMenuItem);
          return true;
        }
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass gets the first chance; only unhandled items reach the switch.
    if (super.onOptionsItemSelected(item)) return true;
    int id = item.getItemId();
    switch (id) {
      case 6:
      case 7:
        applySortMenu(item);
        return true;
      // Finishes but falls through to return false.
      case android.R.id.home:
        finish();
        break;
      case R.id.rv_cancel:
        // Overrides any OK result set by an earlier child screen.
        setResult(RESULT_CANCELED);
        finish();
        return true;
      case R.id.rv_export:
      case R.id.rv_share:
        // Remembered so a permission answer can repeat the same action.
        lastMenuId = id;
        runLastMenuAction();
        return true;
      case R.id.rv_export_calendar:
        exportVisits();
        return true;
      case R.id.rv_next:
        goNextPeriod();
        return true;
      case R.id.rv_previous:
        goPreviousPeriod();
        return true;
    }

    return false;
  }

  @Override
  public void onCursorItemSelected(Cursor cursor, View view, int posicion, boolean editable) {
    // The tapped row is turned into a bundle so the editor reads the same keys as the other entry
    // points.
    selectedBundle = CommonUtils.cursorToBundle(cursor);
    openRecordEditor();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // A granted 8501 or 8502 repeats the last export or share; 8502 repeats it even when refused.
    if (CommonUtils.checkPermissionResult(this, requestCode, grantResults)) {
      if (requestCode == 8501 || requestCode == 8502) {
        runLastMenuAction();
      }
    } else if (requestCode == 8502) {
      runLastMenuAction();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Both values are read back from the keys written in onSaveInstanceState.
    lastMenuId = savedInstanceState.getInt("lastIdMenu");
    resultCode = savedInstanceState.getInt("ResultOk");
    // Only an OK result is set again; otherwise the default result stands.
    if (resultCode == Activity.RESULT_OK) {
      setResultIntent();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("lastIdMenu", lastMenuId);
    outState.putInt("ResultOk", resultCode);
    // Each date is written under the key onCreate reads; null dates are skipped.
    if (monthDate != null) monthDate.saveTo(outState, "Month");
    if (yearDate != null) yearDate.saveTo(outState, "Year");
    if (monthsDate != null) monthsDate.saveTo(outState, "Months");
    if (scheduledDate != null) scheduledDate.saveTo(outState, "Scheduled");
    pendingState.writeState(outState);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // A null bundle leaves the context menu empty, with no title.
    selectedBundle = ReportHelper.loadReminderBundleFromMenu(menuInfo, this);
    if (selectedBundle != null) {
      String title = ReportHelper.getReportLabel(selectedBundle, this, false);
      menu.setHeaderTitle(title);
      buildContextMenu(menu);
    }
  }

  /**
   * No record is passed, so the detail screen starts blank; request 510 refreshes the list and
   * marks the result OK when it saves.
   */
  public void startNewVisit() {
    Intent intent = new Intent(this, ReturnVisitDetailSave.class);
    this.publisherFilter.putInIntent(intent);
    startActivityForResult(intent, 510);
  }
}
