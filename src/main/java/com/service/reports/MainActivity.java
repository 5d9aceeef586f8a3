/*
 * Runs the main report screen of a service-report app. A background loader builds the navigation
 * drawer from the publisher table. The chosen publisher comes from the intent or the "main"
 * preferences and is pushed into a two-tab pager adapter that creates and drives the list and
 * detail fragments. Two date values, month and year, hold the period shown: group 5 reads and
 * moves year, every other group uses month. Drawer picks, the floating menu, context menus,
 * permission results and activity results end in adapter refresh calls or a restart of loader 0.
 * SavedState records the group and date in use before a jump to a single month, so Back can return
 * to them.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import loaders.DataLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.database.DatabaseHelper;
import ui.DrawerAdapter.DrawerItem;
import app.database.GoalLoader;
import app.database.TabPagerAdapter;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupSelection;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateRange;
import com.service.common.DateUtils.DateValue;
import com.service.common.NavigationDrawerFragment;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.security.BaseSecureActivity;
import com.service.common.widgets.ButtonContact;
import com.service.reports.ReportHelper.PublisherArgs;
import com.service.reports.ReportHelper.TimeCredit;
import com.service.reports.preferences.GeneralPreference;

import lists.ListActionHandler;
import backup.LocalBackupStore;
import fabmenu.FloatingMenu;
import fabmenu.FloatingMenuItem;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for the drawer, list clicks, the report fragment, loader 0, backups,
 * the notes input dialog and review prompts, so most behaviour enters through the overrides below.
 */
public class MainActivity extends BaseSecureActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ListActionHandler.ListItemClickListener,
        ReportsFragment.ReportCallbacks,
        LoaderManager.LoaderCallbacks<MainActivity.LoadResult>, DatabaseHelper.BackupCallback,
        CommonUtils.InputCallback, CommonUtils.ReviewPrompt {

    private final int pageCount = 2;

    /**
     * Result of one loader pass: the drawer entries in display order, and whether the query
     * returned at least one publisher row.
     */
    public static class LoadResult {
        List items;
        boolean hasGroups;
    }

    /**
     * Builds the drawer list on the loader's worker thread. Entries with negative ids are actions
     * handled in onGroupSelected, and entries with ids of zero or more are publishers.
     */
    public static final class PublisherListLoader extends DataLoader<LoadResult> {
        private Activity activity;

        public PublisherListLoader(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public LoadResult loadInBackground() {
            LoadResult result = new LoadResult();
            result.items = new ArrayList<DrawerItem>();
            result.hasGroups = false;
            ReportDao dao = new ReportDao(activity, true);
            Cursor c = null;
            try {
                dao.open();
                // The publishers header is added before the query, so the list starts with it even
                // when the query fails.
                result.items.add(new DrawerItem(activity.getString(R.string.title_publishers), true));
                c = dao.getPublishersByName();
                // A null or empty cursor adds no groups header and leaves hasGroups false, and
                // onGroupsLoaded then makes the drawer unselectable.
                if (c != null && c.moveToFirst()) {
                    result.items.add(new DrawerItem(activity.getString(R.string.title_groups)));
                    result.hasGroups = true;
                    // -1: contacts permission not checked yet, 1: granted, 0: denied
                    int k = -1;
                    // Column indexes are looked up once, before the row loop.
                    int j = c.getColumnIndex("_id");
                    int name = c.getColumnIndex("FullName");
                    int thumbIndex = c.getColumnIndex("thumbnailUri");
                    do {
                        // The row id is narrowed from long to int for the drawer item.
                        DrawerItem item = new DrawerItem(
                                (int) c.getLong(j),
                                c.getString(name),
                                R.drawable.icn_person);
                        if (!c.isNull(thumbIndex)) {
                            // The contacts permission is checked at most once per load, and only
                            // when a row has a thumbnail. Rows without thumbnails never trigger
                            // the check.
                            if (k == -1) {
                                k = CommonUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS) ? 1 : 0;
                            }
                            if (k == 1) {
                                item.setIcon(ButtonContact.loadThumbnail(activity, Uri.parse(c.getString(thumbIndex))));
                            }
                        }
                        result.items.add(item);
                    } while (c.moveToNext());
                    // The request is made once after the loop, not once per row. When it is
                    // granted, onRequestPermissionsResult reloads the loader so the thumbnails are
                    // drawn.
                    if (k == 0) {
                        CommonUtils.requestPermissions(activity, MainActivity.READ_CONTACTS, Manifest.permission.READ_CONTACTS);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.report(e, activity);
            } finally {
                if (c != null) {
                    c.close();
                }
                dao.close();
            }
            // These ids match the switch in onGroupSelected: -3 opens the new-publisher screen and
            // -2 the publisher list.
            result.items.add(new DrawerItem(-3, activity.getString(R.string.title_new_publisher, ""), R.drawable.icn_add));
            result.items.add(new DrawerItem(-2, activity.getString(R.string.title_edit_publishers), R.drawable.icn_edit));
            result.items.add(new DrawerItem());
            // The backup entry (-8) is listed only when a local backup exists.
            if (CommonUtils.hasLocalBackup(activity)) {
                result.items.add(new DrawerItem(-8, activity.getString(R.string.title_local_backup), R.drawable.icn_save));
            }
            // The settings entry is always last. onGroupsLoaded relies on this when it inserts the
            // hidden -9 entry at size - 1, just before it.
            result.items.add(new DrawerItem(-10, activity.getString(R.string.title_general_preferences), R.drawable.icn_settings));
            return result;
        }

    }

    /**
     * Pager adapter for tab 0 (ReportFragment) and tab 1 (ReportsFragment). It keeps references to
     * both fragments and sets a pending flag for refresh or sort calls that arrive before a
     * fragment exists.
     */
    public static class ReportPagerAdapter extends TabPagerAdapter {

        /**
         * Together with currentReport and pendingSend, this is read only in createFragment.
         * onCreate therefore sets all three before setCurrentTab.
         */
        public long groupId;

        public DateValue currentReport;

        private ReportFragment listFragment = null;
        private ReportsFragment detailFragment = null;

        private PublisherArgs publisher;
        private boolean pendingSummaryRefresh = false;
        private boolean pendingDetailRefresh = false;
        private boolean pendingSort = false;

        public boolean pendingSend;

        public ReportPagerAdapter(androidx.appcompat.app.AppCompatActivity a, ViewPager vp, PublisherArgs publisher) {
            super(a, vp);
            this.publisher = publisher;
        }

        /**
         * Builds tab 0 or tab 1 from the current publisher, date and group. Any other position
         * gets an empty Fragment.
         */
        @Override
        public Fragment createFragment(int i) {
            switch (i) {
                case 0:
                    listFragment = new ReportFragment();
                    listFragment.initSelection(publisher, currentReport, (int) groupId);
                    return listFragment;

                case 1:
                    detailFragment = new ReportsFragment();
                    detailFragment.restore(publisher, currentReport, (int) groupId, pendingSend);
                    return detailFragment;

                default:
                    return new Fragment();
            }
        }

        /**
         * Called for fragments created here and for fragments the fragment manager restores. It
         * re-binds the reference and pushes the publisher first, so a deferred refresh runs
         * against the current publisher. Each pending flag is cleared after it runs so the work is
         * done once.
         */
        @Override
        public void onFragmentAttached(Fragment f, int position) {
            switch (position) {
                case 0:
                    listFragment = (ReportFragment) f;
                    listFragment.setReportKey(publisher);
                    if (pendingSummaryRefresh) {
                        listFragment.refreshReport();
                        pendingSummaryRefresh = false;
                    }
                    if (pendingSort) {
                        listFragment.updateListAdapter();
                        pendingSort = false;
                    }
                    break;
                case 1:
                    detailFragment = (ReportsFragment) f;
                    detailFragment.setPublisher(publisher);
                    if (pendingDetailRefresh) {
                        detailFragment.refresh();
                        pendingDetailRefresh = false;
                    }
                    break;
            }
        }

        /**
         * Calls saveReport on the detail fragment. Permission codes 8501 and 8502 route here.
         * Nothing happens when tab 1 has no fragment yet.
         */
        public void refreshDetail() {
            if (detailFragment != null) {
                detailFragment.saveReport();
            }
        }

        /**
         * Refreshes both tabs. Each half defers on its own when its fragment is missing.
         */
        public void refreshAll() {
            refreshSummary();
            refreshList();
        }

        /**
         * Forwarded only to fragments that already exist.
         */
        public void applySelection(DateValue d, int groupId) {
            if (listFragment != null) {
                listFragment.selectReport(d, groupId);
            }
            if (detailFragment != null) {
                detailFragment.updateSelection(d, groupId);
            }
        }

        /**
         * Deferred when the list fragment does not exist yet; onFragmentAttached runs it later.
         * refreshDetail, reloadDetail, openGoals, runOption and sendReport are not
         * deferred and do nothing without a fragment.
         */
        public void refreshSummary() {
            if (listFragment != null) {
                listFragment.refreshReport();
            } else {
                pendingSummaryRefresh = true;
            }
        }

        /**
         * Despite the name, this refreshes the detail fragment on tab 1, or defers until
         * onFragmentAttached.
         */
        public void refreshList() {
            if (detailFragment != null) {
                detailFragment.refresh();
            } else {
                pendingDetailRefresh = true;
            }
        }

        public void sortSummary() {
            if (listFragment != null) {
                listFragment.updateListAdapter();
            } else {
                pendingSort = true;
            }
        }

        public void reloadDetail() {
            if (detailFragment != null) {
                detailFragment.scrollToTop();
            }
        }

        public void openGoals() {
            if (detailFragment != null) {
                detailFragment.openGoals();
            }
        }

        public void runOption(int option, boolean confirm) {
            if (detailFragment != null) {
                detailFragment.runOption(option, confirm);
            }
        }

        public void sendReport() {
            if (detailFragment != null) {
                detailFragment.sendReport();
            }
        }

        /**
         * Sets the adapter flag so a detail fragment created later receives it through restore,
         * and also marks an existing fragment directly.
         */
        public void requestSend() {
            pendingSend = true;
            if (detailFragment != null) {
                detailFragment.pendingSend = true;
            }
        }

        /**
         * Stores the publisher for fragments created later and pushes it to any fragments that
         * already exist.
         */
        public void setPublisher(PublisherArgs p) {
            publisher = p;
            if (listFragment != null) {
                listFragment.setReportKey(p);
            }
            if (detailFragment != null) {
                detailFragment.setPublisher(p);
            }
        }
    }

    /**
     * Item ids of the floating menu built in setupMenu.
     */
    private static final int MENU_SEND_REPORT = 101;
    private static final int MENU_INTERESTED = 102;
    private static final int MENU_RETURN_VISITS = 103;
    private static final int MENU_GOALS = 104;

    /**
     * Request codes for activity and permission results. READ_CONTACTS is also used by the
     * background loader when it asks for the contacts permission.
     */
    private static final int REQUEST_APP_UPDATE = 9243;
    private static final int READ_CONTACTS = 21;
    private static final int REQUEST_RATING = 207;
    private static final int CREATE_INTEREST = 1007;

    /**
     * Records the group and date shown just before setReport switched to a single month, so Back
     * can return there. It survives recreation through the instance bundle.
     */
    public static class SavedState {
        public boolean changed = false;
        public long lastGroup;
        public long changedGroup;
        public DateValue lastDate;

        /**
         * If the keys are absent, lastGroup defaults to 1 and changedGroup to 0, the Bundle
         * default.
         */
        public void readState(Bundle bundle) {
            changed = bundle.getBoolean("lastChanged", false);
            lastGroup = bundle.getLong("lastGroup", 1L);
            changedGroup = bundle.getLong("lastGrouplastChanged");
            lastDate = new DateValue(bundle, "lastDate");
        }

        /**
         * changed is cleared before the group is selected, so the restore happens only once.
         */
        public void restoreLastGroup(GoalLoader controller) {
            changed = false;
            controller.selectGroup(lastGroup, true);
        }

        /**
         * lastDate is written only when it is non-null, while readState always builds a DateValue
         * from the bundle.
         */
        public void writeState(Bundle bundle) {
            bundle.putBoolean("lastChanged", changed);
            bundle.putLong("lastGroup", lastGroup);
            bundle.putLong("lastGrouplastChanged", changedGroup);
            if (lastDate != null) lastDate.saveTo(bundle, "lastDate");
        }
    }

    private String fileName;

    /**
     * Row data of the last list item clicked or long-pressed on tab 0. The context actions, the
     * delete confirmation and reloadFromBundle read it.
     */
    private Bundle argsBundle;

    /**
     * Separate period holders for month groups and for the year group 5. getReportFor returns
     * these objects themselves, so in-place edits such as addMonths change the fields.
     */
    private DateValue month;
    private DateValue year;

    private ReportPagerAdapter pagerAdapter;
    private PublisherArgs publisherSet = null;
    /**
     * Drawer id to highlight after the next load, taken from request 10's result. changePublisher
     * resets it to 0, and 0 or less falls back to the current publisher.
     */
    private long selectedId = 0;

    private boolean hasGroups = false;
    private SavedState pendingState = new SavedState();

    private NavigationDrawerFragment drawerFragment;
    private FloatingActionButton addButton;
    private GoalLoader tabController;
    /**
     * Tab-controller choices: month group 1 at position 0 and year group 5 at position 1.
     * onSelected indexes into this list by position.
     */
    private List simpleGroups = null;
    private List fullGroups = null;
    /**
     * The period whose notes are being edited. showReportDialog sets it before opening the dialog,
     * and onOkClicked writes to it.
     */
    private TimeCredit pendingReport;
    /**
     * Hidden drawer entry with id -9. It is reinserted on every load and made visible by
     * onReviewRequested.
     */
    private DrawerItem allItem;
    private LoaderManager.LoaderCallbacks<LoadResult> loaderCallbacks;

    /**
     * Cached "learned_detail" preference, so the hint checks stop reading preferences once it is
     * true.
     */
    private boolean learnedDetail = false;

    /**
     * Fills the tab controller with the title for the group's date, the two simple groups and the
     * selected id.
     */
    private void showGroupDialog(long groupId) {
        DateValue g = getReportFor(groupId);
        String title = DateUtils.formatTitle(this, g, (int) groupId);
        tabController.setItems(getString(R.string.add_report), title,
                simpleGroups, groupId);
    }

    private void updateTitle(long groupId) {
        DateValue d = getReportFor(groupId);
        String title = DateUtils.formatTitle(this, d, (int) groupId);
        tabController.setSubtitle(title);
    }

    /**
     * Treats a drawer item as a new publisher when the id or the title differs from the current
     * one. The new choice is saved under "main", where onCreate reads it on the next start, and is
     * then pushed to the pager. It returns true only when something changed.
     */
    private boolean changePublisher(DrawerItem item) {
        if (publisherSet == null || !isSamePublisher(item)) {
            publisherSet = toPublisherSet(item);
            selectedId = 0;
            SharedPreferences pref = getSharedPreferences("main", MODE_PRIVATE);
            publisherSet.saveToPreferences(pref);
            pagerAdapter.setPublisher(publisherSet);
            return true;
        }
        return false;
    }

    /**
     * Null-safe. The tabs are refreshed only when the publisher actually changed.
     */
    private void switchPublisher(DrawerItem item) {
        if (item != null && changePublisher(item)) {
            pagerAdapter.refreshAll();
        }
    }

    /**
     * A long press on a publisher opens its detail screen with request 9. Long presses on action
     * entries are not consumed.
     */
    @Override
    public boolean onDrawerItemLongClick(DrawerItem item) {
        if (item.getId() >= 0) {
            showReport(toPublisherSet(item));
            return true;
        }
        return false;
    }

    private boolean isRestoringFile() {
        return LocalBDPreference.RestoringFile(this, getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result becomes an empty Intent, so case 10 reads the default id 0 instead of
        // dereferencing null.
        if (data == null) data = new Intent();
        else {
            // These extras are acted on for every request and result code, before any
            // code-specific handling.
            if (data.getBooleanExtra("ActionBarRefresh", false)) {
                reloadLoader();
            }
            if (data.getBooleanExtra("RefreshService", false)) {
                pagerAdapter.refreshAll();
            }
            // Restarts by finishing and relaunching the same intent. The return skips all further
            // handling, since this instance is going away.
            if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
                Intent restartIntent = getIntent();
                setResult(resultCode, data);
                finish();
                startActivity(restartIntent);
                return;
            }
        }

        // Request 0 and REQUEST_RATING are handled whatever the result code. REQUEST_APP_UPDATE is
        // passed its result code too. Everything after this needs RESULT_OK.
        switch (requestCode) {
            case 0:
                pagerAdapter.sortSummary();
                pagerAdapter.refreshAll();
                reloadLoader();
                return;
            case REQUEST_RATING:
                CommonUtils.markRatingOkIfEligible(this);
                return;
        }
        if (requestCode == REQUEST_APP_UPDATE) {
            CommonUtils.onActivityResultReview(this, resultCode);
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 4 comes from the interested and return-visit lists, and 5 from the service
                // detail opened in year mode by loadFromBundle.
                case 4:
                case 5:
                    pagerAdapter.refreshAll();
                    break;
                // 6 is the report editor opened by the add button. The swipe hint may be shown
                // before the refresh.
                case 6:
                    checkLearnedDetail();
                    pagerAdapter.refreshAll();
                    break;
                case CREATE_INTEREST:
                    showPublisherPicker();
                    break;
                // 8 is the publisher list, where names can change, so the drawer is reloaded as
                // well as the tabs.
                case 8:
                    pagerAdapter.refreshAll();
                    reloadLoader();
                    break;
                case 9:
                    reloadLoader();
                    break;
                // 10 is the new-publisher screen. The returned id is stored so onGroupsLoaded
                // highlights the new drawer entry.
                case 10:
                    selectedId = data.getLongExtra("_id", 0);
                    reloadLoader();
                    break;
                case 11:
                    pagerAdapter.refreshAll();
                    // When tab 0's group is the year group 5, the summary is refreshed once more
                    // after refreshAll.
                    if (tabController.getGroupIdAt(0) == 5L) {
                        pagerAdapter.refreshSummary();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // argsBundle here was set by onCreateItemContextMenu for the long-pressed row on tab 0.
        switch (item.getItemId()) {
            case 10:
                refreshIfEmpty();
                return true;
            case 11:
                refreshIfGoals();
                return true;
            case 12:
                showRestoreConfirm();
                return true;
            case 18:
                // Opens goal editing for day 1 of the row's month, for the current publisher.
                CardGoal.startGoalEdit(
                        publisherSet,
                        this,
                        new DateValue(argsBundle.getInt("Year"),
                                argsBundle.getInt("Month"), 1),
                        1);
                return true;
            case 17:
                // Opens the notes dialog for the row's year and month.
                showReportDialog(new TimeCredit(argsBundle.getInt("Year"),
                        argsBundle.getInt("Month")));
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        CommonUtils.setGroupTitleRes(this, R.layout.main, R.string.add_report, true);
        // Arms the monthly report reminder on every start; the same PendingIntent replaces the last.
        AlarmReceiver.scheduleReportReminder(this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A publisher passed in the intent takes precedence over the one saved in preferences.
        if (bundle != null && bundle.containsKey("publishers")) {
            publisherSet = new PublisherArgs(bundle);
        }
        if (publisherSet == null) {
            SharedPreferences pref = getSharedPreferences("main", MODE_PRIVATE);
            publisherSet = new PublisherArgs(pref);
        }

        boolean fromAlarm = false;
        // On recreation the dates, file name and back-restore state come from the saved bundle,
        // and no startup dialog is shown.
        if (b != null) {
            month = new DateValue(b, "Month");
            year = new DateValue(b, "Year");
            fileName = b.getString("FileName");
            pendingState.readState(b);

        } else {
            // Two separate copies, so stepping one period never moves the other.
            DateValue d = DateUtils.today();
            month = d.copy();
            year = d.copy();

            // Opened from the report notification: both dates step back one month, and fromAlarm
            // later forces group 1 and pendingSend. Startup dialogs are skipped in this case.
            if (bundle != null && bundle.getBoolean("com.service.report.notify", false)) {
                month.addMonths(-1);
                year.addMonths(-1);
                fromAlarm = true;
            } else
            if (!isRestoringFile()
                    && !CommonUtils.checkStartupDialogs(this, b, false, CommonUtils.ReminderType.Territory,
                                                CommonUtils.ReminderType.MeetingSchedule,
                                                CommonUtils.ReminderType.Secretary,
                                                CommonUtils.ReminderType.Toolmaps,
                                                CommonUtils.ReminderType.WaterMeter)) {
                showStartupDialogs();
            }
        }

        // Two groups feed the tab controller: ministry (1) and year (5).
        simpleGroups = new ArrayList();
        simpleGroups.add(new GroupSelection(1L, getString(R.string.title_group_ministry)));
        simpleGroups.add(new GroupSelection(5L, getString(R.string.title_group_year)));

        fullGroups = new ArrayList();
        fullGroups.add(new GroupSelection(1L, getString(R.string.title_group_ministry)));
        fullGroups.add(new GroupSelection(2L, getString(R.string.title_group_course)));
        fullGroups.add(new GroupSelection(3L, getString(R.string.title_group_ministries)));
        fullGroups.add(new GroupSelection(5L, getString(R.string.title_group_year)));
        fullGroups.add(new GroupSelection(10L, getString(R.string.title_interest_data), true));

        pagerAdapter = new ReportPagerAdapter(this,
                findViewById(R.id.viewpager),
                publisherSet);

        pagerAdapter.addTab(R.string.title_add_report, 0);
        pagerAdapter.addTab(R.string.title_view, 1);

        // The controller starts with group 1 and uses the "main" key.
        tabController = new GoalLoader(this, pagerAdapter, 1L, "main");
        tabController.setOnSelectListener(new GoalLoader.SelectListener() {
            @Override
            public void onSelected(int pos, long id, boolean forward) {
                // Only selections reported with forward false are applied. While tab 1 is showing,
                // the group at position 0 is also set to the picked id, so both tabs show the same
                // group.
                if (!forward) {
                    updateGroup(id);
                    if (pagerAdapter.getCurrentPosition() == 1) {
                        tabController.setGroupAt(0, ((GroupSelection) simpleGroups.get(pos)).groupId);
                    }
                }
            }
        });
        // Priority for the starting group: a notification start forces group 1, then a restored
        // jump uses its changedGroup, then the controller's own selection.
        if (fromAlarm) {
            pagerAdapter.groupId = 1L;
        } else
        if (pendingState.changed) {
            pagerAdapter.groupId = pendingState.changedGroup;
        } else {
            pagerAdapter.groupId = tabController.getSelectedId();
        }
        // currentReport is the month or year object itself, so later in-place moves are seen
        // through it.
        pagerAdapter.currentReport = getReportFor(pagerAdapter.groupId);
        pagerAdapter.pendingSend = fromAlarm;
        pagerAdapter.setCurrentTab(1);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        pagerAdapter.setOnPageChangedListener(new TabPagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int position, int scroll, boolean fromTouch, boolean settled) {
                // The first movement reported at scroll 0 before settling records that the user
                // has swiped, which stops checkLearnedDetail from showing the hint again.
                if (!settled && scroll == 0) {
                    markLearnedDetail();
                }
            }
        });

        showGroupDialog(pagerAdapter.groupId);

        addButton = findViewById(R.id.fab_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewReportDialog();
            }
        });

        // Created hidden. It appears in the drawer only after onReviewRequested.
        allItem = new DrawerItem(-9,
                getString(R.string.title_add_interest_all),
                getResources().getDrawable(R.drawable.icn_all_person));
        allItem.setVisible(false);

        setupMenu();
        loaderCallbacks = this;
        // Started last, because onGroupsLoaded uses drawerFragment, allItem and publisherSet,
        // which are all set above.
        initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only tab 0 builds a row context menu. The returned row data is kept for
        // onContextItemSelected.
        switch (pagerAdapter.getCurrentPosition()) {
            case 0:
                argsBundle = ReportHelper.buildContextMenu(publisherSet,
                        menu, v, menuInfo, isYearMode(), getCurrentGroupReport(), this);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Loader 0 is destroyed before the controller and adapter are released.
        destroyLoader(0);
        if (tabController != null) tabController.clear();
        if (pagerAdapter != null) pagerAdapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (pendingState.changed) {
                    // Copies the saved day, month and year into the live DateValue of the saved
                    // group, so the field itself returns to where the user was before setReport.
                    DateValue d = getReportFor(pendingState.lastGroup);
                    d.year = pendingState.lastDate.year;
                    d.month = pendingState.lastDate.month;
                    d.day = pendingState.lastDate.day;
                    // restoreLastGroup clears changed first, so a second Back press falls through
                    // to the default handling.
                    pendingState.restoreLastGroup(tabController);
                    updateGroup(pendingState.lastGroup);
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onOkClicked(int requestCode, String msg) {
        // Saves the entered text as the notes of pendingReport's year and month. An open failure
        // propagates, and the DAO is still closed.
        ReportDao dao = new ReportDao(this, false, publisherSet);
        try {
            dao.open();
            dao.updateNotes(msg,
                    pendingReport.year, pendingReport.month);
        } finally {
            dao.close();
        }
        pagerAdapter.refreshAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance, for example the drawer toggle.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the activity only when the drawer does not consume it.
                if (!drawerFragment.handleHomeButton()) {
                    finish();
                }
                return false;
            case R.id.action_increase:
                nextMonth();
                return true;
            case R.id.action_decrease:
                previousMonth();
                return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When checkPermissionResult returns false, some requests still act: 1928 turns the report
        // reminder off, 24219 still reloads the drawer, and 604 and 704 run their option with
        // confirm false.
        if (!CommonUtils.checkPermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 1928:
                    GeneralPreference.DisabledRemindReport(this);
                    break;
                case 24219:
                    reloadLoader();
                    break;
                case 8502:
                    pagerAdapter.refreshDetail();
                    break;
                case 604:
                    pagerAdapter.runOption(R.string.title_group_private, false);
                    break;
                case 704:
                    pagerAdapter.runOption(R.string.report_excel_save_attachment, false);
                    break;
            }
            return;
        }
        // 8501 is acted on only in this branch, while 8502 refreshes the detail in both branches.
        switch (requestCode) {
            case 24219:
                CommonUtils.syncContacts(this);
                reloadLoader();
                break;
            case 8501:
            case 8502:
                pagerAdapter.refreshDetail();
                break;
            // Reloads so the loader can now draw the contact thumbnails.
            case READ_CONTACTS:
                reloadLoader();
                break;
            case 604:
                pagerAdapter.runOption(R.string.title_group_private, true);
                break;
            case 704:
                pagerAdapter.runOption(R.string.report_excel_save_attachment, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.initActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // These keys are read back by onCreate when the activity is recreated.
        if (month != null) month.saveTo(b, "Month");
        if (year != null) year.saveTo(b, "Year");
        b.putString("FileName", fileName);
        pendingState.writeState(b);
    }

    @Override
    public void onDataCleared() {
        reloadLoader();
    }

    /**
     * Moves the current group's period forward in place: group 5 moves one year and every other
     * group one month, then the title and fragments are updated. For example, with month group 1
     * active, only month advances and year stays put.
     */
    private void nextMonth() {
        DateValue v = getCurrentGroupReport();
        int day = 1;
        long group = getCurrentGroupId();
        switch ((int) group) {
            case 5:
                v.addYears(day);
                break;
            default:
                v.addMonths(day);
        }
        updateGroup(group);
    }

    /**
     * Mirror of nextMonth with a step of -1.
     */
    private void previousMonth() {
        DateValue v = getCurrentGroupReport();
        int day = -1;
        long group = getCurrentGroupId();
        switch ((int) group) {
            case 5:
                v.addYears(day);
                break;
            default:
                v.addMonths(day);
        }
        updateGroup(group);
    }

    /**
     * Both id and title must match. The same id with a changed name counts as a different
     * publisher and is re-saved.
     */
    public boolean isSamePublisher(DrawerItem item) {
        return item.getId() == publisherSet.getId() &&
                StringUtils.areEqual(item.getTitle(), publisherSet.getName());
    }

    private DateValue getCurrentGroupReport() {
        long group = getCurrentGroup().groupId;
        return getReportFor(group);
    }

    /**
     * Returns the shared field, not a copy: year for group 5, month for any other id, including
     * -1.
     */
    private DateValue getReportFor(long group) {
        switch ((int) group) {
            case 5:
                return year;
            default:
                return month;

        }
    }

    private GroupSelection getCurrentGroup() {
        return tabController.getSelectedGroup();
    }

    /**
     * Returns -1 when the controller has no selection.
     */
    private long getCurrentGroupId() {
        GroupSelection c = getCurrentGroup();
        return (c == null) ? -1L : c.groupId;
    }

    @Override
    public void onCursorItemSelected(Cursor cursor, View view, int position, boolean selected) {
        // Row clicks are acted on only while the list tab is showing.
        if (pagerAdapter.getCurrentPosition() == 0) {
            argsBundle = CommonUtils.cursorToBundle(cursor);
            reloadFromBundle();
        }
    }

    /**
     * Request 9, whose RESULT_OK reloads the drawer.
     */
    public void showReport(final PublisherArgs publisher) {
        ReportHelper.startPublisherDetail(
                ReportHelper.loadServiceBundle(
                        publisher.getId(), this), this, 9);
    }

    @Override
    public void onDataChanged() {
        reloadLoader();
        pagerAdapter.refreshAll();
    }

    @Override
    public void onReviewRequested() {
        // Reveals the hidden -9 entry and redraws the drawer.
        if (allItem != null) {
            allItem.setVisible(true);
            drawerFragment.refreshItems();
        }
    }

    @Override
    public void onGroupSelected(DrawerItem item) {
        // Action entries leave the current publisher highlighted, a publisher entry highlights
        // itself. Any id 0 or above not listed below is a publisher; other ids get the toast.
        if (item.getId() < 0) {
            drawerFragment.selectItemById(publisherSet.getId(), false);
        } else {
            drawerFragment.selectItemById(item.getId(), false);
        }
        // -9 is the hidden allItem, -8 the backup entry and -3/-2 open screens whose results are
        // handled as requests 10 and 8.
        switch (item.getId()) {
            case -9:
                CommonUtils.showMoreApps(this);
                break;
            case -8:
                showPublisherPicker();
                break;
            case -3:
                startActivityForResult(new Intent(MainActivity.this, PublisherDetailSave.class), 10);
                break;
            case -2:
                startActivityForResult(new Intent(MainActivity.this, PublisherListActivity.class), 8);
                break;
            case -10:
                showRequestDialog();
                break;
            default:
                if (item.getId() < 0) ErrorReporter.toast(this, getString(R.string.msg_unknown_option, item.getTitle()));
                else switchPublisher(item);
                break;
        }
    }

    @Override
    public void onCardClick() {
        showReport(publisherSet);
    }

    @Override
    public void onChanged() {
        pagerAdapter.refreshAll();
    }

    @Override
    public void onNotesClick(DateValue date, int group) {
        showReportDialog(new TimeCredit(date, group));
    }

    private void startNewReportDialog() {
        // requireId guards against the case where no real publisher is chosen. Only tabs 0 and 1
        // open the editor, with request 6.
        if (publisherSet.requireId(this)) {
            int y;
            Integer i = null;
            switch (pagerAdapter.getCurrentPosition()) {
                case 0:
                case 1:
                    // When isYearMode is true, both the month's year and month are passed;
                    // otherwise only the year is, with a null month.
                    if (isYearMode()) {
                        y = month.year;
                        i = month.month;
                    } else {
                        y = year.getYear();
                    }
                    ReportHelper.startServiceDetail(publisherSet, this, y, i, 6);
                    break;
                default:
                    break;
            }
        }
    }

    private void showReportDialog(TimeCredit timeCredit) {
        // pendingReport is set before the dialog opens, so onOkClicked saves to the right period.
        // The stored notes are the initial text, and the request code passed is 0.
        if (publisherSet.requireId(this)) {
            pendingReport = timeCredit;
            ReportDao dao = new ReportDao(this, false, publisherSet);
            try {
                dao.open();
                CommonUtils.showInputDialogWithHint(dao.getNotes(timeCredit),
                        timeCredit.describeTime(this),
                        getString(R.string.title_save),
                        this, 0, this);
            } finally {
                dao.close();
            }
        }
    }

    private void showRequestDialog() {
        CommonUtils.openMainPreferences(this);
    }

    /**
     * This and the next two helpers act only on tab 0, where argsBundle comes from.
     */
    private void refreshIfEmpty() {
        if (pagerAdapter.getCurrentPosition() == 0) {
            reloadFromBundle();
        }
    }

    private void refreshIfGoals() {
        if (pagerAdapter.getCurrentPosition() == 0) {
            reloadFromBundle();
        }
    }

    private void showRestoreConfirm() {
        if (pagerAdapter.getCurrentPosition() == 0) {
            showDeleteConfirm();
        }
    }

    private void showDeleteConfirm() {
        // The title shows the row's month and year. Confirming removes the row's service data and
        // refreshes.
        CommonUtils.showConfirmation(this, ReportHelper.getMonthYearTitle(argsBundle, this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshReports();
                    }
                });
    }

    private void reloadLoader() {
        // Re-runs PublisherListLoader, which rebuilds the whole drawer and ends in onGroupsLoaded.
        restartLoader(0, null, loaderCallbacks);
    }

    /**
     * Updates the title first, then passes the group's current period to both fragments.
     */
    private void updateGroup(long groupId) {
        updateTitle(groupId);
        pagerAdapter.applySelection(
                getReportFor(groupId), (int) groupId
        );
    }

    private void reloadFromBundle() {
        loadFromBundle(argsBundle);
    }

    /**
     * A null bundle is ignored. When isYearMode is true, the row's service detail is opened with
     * request 5; otherwise the view jumps to day 1 of the row's month.
     */
    private void loadFromBundle(Bundle b) {
        if (b != null) {
            if (isYearMode()) {
                ReportHelper.startServiceDetailIfNew(publisherSet, this, b, 5);
            } else {
                setReport(new DateValue(b.getInt("Year"),
                        b.getInt("Month"), 1));
            }
        }
    }

    private PublisherArgs toPublisherSet(DrawerItem item) {
        // Builds publisher arguments from the drawer item's id and title.
        return new PublisherArgs(item.getId(), item.getTitle(), true);
    }

    @Override
    public void onDataClick(DateRange r) {
        // The range end is copied so later in-place moves of month do not alter the range.
        setReport(r.end.copy());
    }

    public void onGroupsLoaded(Loader<LoadResult> loader, LoadResult result) {
        switch (loader.getId()) {
            case 0:
                // Inserted before the last entry, settings. For example, [..., backup, settings]
                // becomes [..., backup, allItem, settings].
                result.items.add(result.items.size() - 1, allItem);

                final DrawerLayout drawer = findViewById(R.id.drawer_layout);
                // A newly created publisher (selectedId > 0) wins over the current one for
                // highlighting.
                final long itemId = ( selectedId > 0 ) ? selectedId : publisherSet.getId();
                drawerFragment.setUp(R.id.navigation_drawer, drawer, result.items, itemId);
                this.hasGroups = result.hasGroups;

                DrawerItem current = drawerFragment.getSelectedItem();
                // No selection, or an action entry, falls back to refreshDrawerSelection.
                if (current == null || current.getId() < 0) {
                    refreshDrawerSelection();
                }

                // With publishers, the highlighted one becomes current, which is a no-op when it
                // is unchanged. Without any, a placeholder with id -1 and an empty name is made
                // current and saved.
                if (hasGroups) {
                    drawerFragment.setSelectable(true);
                    switchPublisher(drawerFragment.getSelectedItem());
                } else {
                    drawerFragment.setSelectable(false);
                    switchPublisher(new DrawerItem(-1, "", 0));
                }
                break;
        }
    }

    @Override
    public Loader<LoadResult> onCreateLoader(int id, Bundle args) {
        return new PublisherListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<LoadResult> loader, LoadResult data) {
        onGroupsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<LoadResult> loader) {
        // Only the tab controller is cleared when the loader is reset.
        tabController.clear();
    }

    private void refreshDrawerSelection() {
        if (!hasGroups) {
            drawerFragment.clearSelection();
        } else if (publisherSet.hasId() && drawerFragment.selectItemById(publisherSet.getId(), true)) {
            // the publisher is already selected
        } else {
            // Index 2 is the first publisher row, because the loader puts the publishers header at
            // 0 and the groups header at 1 whenever hasGroups is true.
            drawerFragment.selectItemAt(2, true);
        }
    }

    private void refreshReports() {
        if (removeServiceArgs()) {
            pagerAdapter.refreshAll();
        }
    }

    /**
     * Returns true only when the DAO reports a removal. Failures are reported and give false, so
     * no refresh runs.
     */
    private boolean removeServiceArgs() {
        ReportDao dao = new ReportDao(this, false, publisherSet);
        try {
            dao.open();
            return dao.removeServiceFromBundle(argsBundle);
        } catch (Exception ex) {
            ErrorReporter.report(ex, this);
        } finally {
            dao.close();
        }
        return false;
    }

    private void setReport(DateValue date) {
        // The current group and date are captured before selectGroup, because afterwards
        // getCurrentGroupId would already return 1 and the way back would be lost.
        pendingState.changed = true;
        pendingState.lastGroup = getCurrentGroupId();
        pendingState.lastDate = getCurrentGroupReport().copy();
        pendingState.changedGroup = 1L;
        // The given date becomes month itself, not a copy, and group 1 is selected to show it.
        month = date;
        tabController.selectGroup(1L, true);
        updateGroup(pendingState.changedGroup);
        pagerAdapter.reloadDetail();
    }

    private boolean isYearMode() {
        // The decision is left to ReportHelper.isFirstChoice for the current group id, which is -1
        // when none is selected.
        return ReportHelper.isFirstChoice((int) getCurrentGroupId());
    }

    private void checkLearnedDetail() {
        if (!learnedDetail) {
            // Preferences are read only while the cached flag is still false.
            learnedDetail = getSharedPreferences("main", MODE_PRIVATE)
                    .getBoolean("learned_detail", false);
        }
        if (!learnedDetail) {
            // The hint is shown until a page swipe calls markLearnedDetail.
            pagerAdapter.showHint(0);
        }
    }

    /**
     * One-time question about return-visit alarms. With return visits present, the flag is stored
     * only on Yes, so Cancel brings the dialog back on a later start. With none present, the flag
     * is stored at once and the question is never asked. It returns true when a dialog was shown.
     */
    private boolean showAlarmDialog() {
        final SharedPreferences pref = getSharedPreferences("main", MODE_PRIVATE);
        if (!pref.getBoolean("AlarmReturnVisits", false)) {
            if (hasAlarms()) {
                new AlertDialog.Builder(this)
                        .setIcon(CommonUtils.getDialogIcon(this))
                        .setTitle(R.string.title_alarms)
                        .setMessage(R.string.text_alarms)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonUtils.requestNotificationPermissionWithCode(
                                        MainActivity.this,
                                        3728);
                                pref.edit().putBoolean(
                                        "AlarmReturnVisits", true)
                                        .apply();
                            }
                        })
                        .setNegativeButton(R.string.text_cancel, null)
                        .show();
                return true;
            } else {
                pref.edit().putBoolean(
                        "AlarmReturnVisits", true)
                        .apply();
            }
        }
        return false;
    }

    private boolean showRemindDialog() {
        // Shown only when the report reminder is enabled and isReminderDue reports due for the
        // value 3.
        if (GeneralPreference.IsRemindReportEnabled(this) && CommonUtils.isReminderDue(this, 3)) {
            new AlertDialog.Builder(this)
                    .setIcon(CommonUtils.getDialogIcon(this))
                    .setTitle(R.string.title_disable_report)
                    .setMessage(R.string.msg_disable_report)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.openMainPreferences(MainActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.text_cancel, null)
                    .show();
            return true;
        }

        return false;
    }

    private boolean showStartupDialogs() {
        if (CommonUtils.skipStartupDialogs(this)) {
            return false;
        }
        // Short-circuit: when the reminder dialog shows, the alarm dialog waits for a later start,
        // so at most one appears.
        return showRemindDialog() ||
                showAlarmDialog();
    }

    private boolean hasAlarms() {
        ReportDao dao = new ReportDao(this, true);
        try {
            dao.open();
            // Any failure is reported and counts as no return visits.
            return dao.hasReturnVisits();
        } catch (Exception ex) {
            ErrorReporter.report(ex, this);
        } finally {
            dao.close();
        }
        return false;
    }

    private void setupMenu() {
        FloatingMenu menu = new FloatingMenu(this, null);

        FrameLayout fl = findViewById(R.id.layout_menu);
        fl.addView(menu);
        fl.setVisibility(View.VISIBLE);

        menu.setOnMenuItemSelectedListener(new FloatingMenu.OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemSelected(FloatingMenuItem item) {
                // When isYearMode is true, the detail tab sends the report directly. Otherwise a
                // send is flagged first and the view jumps to month via setReport, so the detail
                // fragment sends for that month.
                switch (item.getId()) {
                    case MENU_SEND_REPORT:
                        if (isYearMode()) {
                            pagerAdapter.sendReport();
                        } else {
                            pagerAdapter.requestSend();
                            setReport(month);
                        }
                        break;
                    case MENU_INTERESTED:
                        openInterestedList();
                        break;
                    case MENU_RETURN_VISITS:
                        openReturnVisits();
                        break;
                    case MENU_GOALS:
                        pagerAdapter.openGoals();
                        break;
                }
            }
        });

        // Items appear in the order added. Their ids match the cases above.
        menu.addItem(MENU_SEND_REPORT, R.string.title_report_edit, R.drawable.icn_report);
        menu.addItem(MENU_INTERESTED, R.string.title_interested, R.drawable.icn_alarm_rv);
        menu.addItem(MENU_RETURN_VISITS, R.string.title_alarms, R.drawable.icn_alarm_on);
        menu.addItem(MENU_GOALS, R.string.title_dialog_sort, R.drawable.icn_sort);
    }

    private void showPublisherPicker() {
        // Opens the local backup store. Request CREATE_INTEREST and drawer entry -8 also lead
        // here.
        new LocalBackupStore(this, this).show();
    }

    private void openInterestedList() {
        // Both lists need a real publisher and share request code 4, whose RESULT_OK refreshes
        // both tabs.
        if (publisherSet.requireId(this)) {
            Intent i = new Intent(this, InterestedListActivity.class);
            publisherSet.putInIntent(i);
            startActivityForResult(i, 4);
        }
    }

    private void openReturnVisits() {
        if (publisherSet.requireId(this)) {
            Intent i = new Intent(this, ReturnVisitsListActivity.class);
            publisherSet.putInIntent(i);
            startActivityForResult(i, 4);
        }
    }

    private void markLearnedDetail() {
        // Writes the preference at most once per activity instance.
        if (!learnedDetail) {
            getSharedPreferences("main", MODE_PRIVATE).edit()
                    .putBoolean("learned_detail", true)
                    .apply();
            learnedDetail = true;
        }
    }
}
