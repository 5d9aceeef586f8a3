/*
 * Shows the publisher list in a single pager tab and lets the user open, add, disable or delete
 * publishers. When launched with the ForSelection or ForMultiSelection extras, it instead lets the
 * user pick publishers for the calling screen. The sort choice (submenu ids 6 and 7 plus a
 * direction) is kept in the "publishers" preferences and turned into an ORDER BY string by
 * buildPublisherQuery. reloadList hands that string, with the selected group option, to
 * PublisherPagerAdapter. The adapter forwards list operations to the PublisherListFragment, and
 * while that fragment is not attached it queues reloads and refreshes as flags that are replayed
 * on attach. Changes made in child screens or dialogs end in resetAndReturn, which reloads the
 * list and marks the activity result RESULT_OK.
 */
package com.service.reports;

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
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.security.BaseSecureActivity;

import app.database.DatabaseHelper;
import app.database.GoalLoader;
import app.database.TabPagerAdapter;
import files.FileUtils;
import app.events.PublisherListFragment;
import lists.ListActionHandler;
import ui.MenuUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PublisherListActivity extends BaseSecureActivity
        implements ListActionHandler.ListItemClickListener, CommonUtils.ActivityStateCheck {
    /**
     * Extras of the record last tapped or long-pressed; the context-menu actions and
     * returnSelectedResult read it, so it must be set before they run.
     */
    private Bundle selectedRecord;

    private PublisherPagerAdapter pagerAdapter;
    /**
     * Holds the group options built by loadSortOptions and reports which one is selected; its
     * selection drives getSelectedSortOption and list reloads.
     */
    private GoalLoader selectionController;
    /**
     * Group options indexed by the selection controller's position; null until loadSortOptions
     * runs, and in that case getSelectedSortOption falls back to group -2.
     */
    private List sortOptions = null;

    /**
     * Set once any child screen returns RefreshService; from then on every result this activity
     * sets carries that flag back.
     */
    private boolean refreshNeeded = false;
    /**
     * Result reported to the caller; becomes RESULT_OK after the first change and is saved in the
     * instance state so it survives recreation.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem searchItem = null;

    private MenuItem sortMenuItem = null;
    /**
     * Submenu items with ids 6 and 7, created in setupSearchAndSortMenu; updateSortChecks needs
     * both to be set.
     */
    private MenuItem sortNameItem;
    private MenuItem sortLastNameItem;
    /**
     * Toggled by applySortOrder and persisted under the sortASC key.
     */
    private Boolean sortAscending = true;
    // 6 sorts by full name, 7 by last name
    private int sortId = 6;

    private SearchView searchView;

    /**
     * Selection modes come from the launch extras; turning on multi-selection also turns on single
     * selection.
     */
    private boolean forSelection = false;
    private boolean forMultiSelection = false;
    private String checkedIds;
    /**
     * Id of the last options item not handled by a fixed case. It is kept so handleActionMenu can
     * re-run that action after a permission prompt, and it is restored after recreation.
     */
    private int lastMenuId = -1;

    /**
     * Forwards search text to the list fragment through the adapter, so the list filters on every
     * change and on submit.
     */
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            notifySearchQuery(query);
            // Clearing focus after submit ends text input while the filter stays applied.
            searchView.clearFocus();

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            notifySearchQuery(newText);
            // Returning false leaves the SearchView's default handling of text changes in place.
            return false;
        }

        private void notifySearchQuery(String query) {
            pagerAdapter.applySearchQuery(query);
        }
    };

    private void startDetailActivity() {
        final Intent intent = new Intent(this, PublisherDetailSave.class);
        // Request code 1: in selection mode onActivityResult returns the new record to the caller,
        // otherwise it treats the record like an edited one.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCursorItemSelected(Cursor record, View view, int position, boolean selected) {
        // Taps are ignored in multi-selection mode.
        if (forMultiSelection) {
            return;
        }

        // The row is copied into a Bundle so the record outlives the cursor position.
        selectedRecord = CommonUtils.cursorToBundle(record);

        if (forSelection) {
            returnSelectedResult();
        } else {
            openSelectedRecord();
        }
    }

    private boolean deleteRecord() {
        // A fresh DAO is used for each operation and closed in finally, whether the delete
        // succeeds, fails or throws.
        final ReportDao dao = new ReportDao(this, false);

        try {
            dao.open();
            return dao.deletePublisher(selectedRecord.getLong("_id"));
        } catch (Exception e) {
            // The error is shown and the method falls through to false, so the confirm dialog does
            // not reload the list.
            ErrorReporter.showError(e, this);
        } finally {
            dao.close();
        }

        return false;
    }

    private void confirmDelete() {
        // The dialog title is the publisher's name; the list is reloaded only when deleteRecord
        // reports success.
        CommonUtils.showSimpleDialog(this,
                selectedRecord.getString("FullName"),
                StringUtils.formatMessage(this,
                        R.string.delete_confirm_format, R.string.publisher_records_lost, R.string.cannot_be_undone),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteRecord()) {
                            PublisherListActivity.this.resetAndReturn();
                        }
                    }
                }
        );
    }

    private boolean archiveRecord() {
        final ReportDao dao = new ReportDao(this, false);

        try {
            dao.open();
            // Same DAO lifecycle and error handling as deleteRecord, but it calls disablePublisher
            // instead of deleting.
            return dao.disablePublisher(selectedRecord.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
        } finally {
            dao.close();
        }

        return false;
    }

    private void confirmArchive() {
        CommonUtils.showCancelConfirmation(this, selectedRecord.getString("FullName"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (archiveRecord()) {
                            PublisherListActivity.this.resetAndReturn();
                        }
                    }
                }
        );
    }

    /**
     * Builds two group options, active (-2) and disabled (-3), and hands them to the selection
     * controller with -2 preselected, which matches the adapter's initial sortOptionId.
     */
    private void loadSortOptions() {
        try {
            sortOptions = new ArrayList();
            sortOptions.add(new CommonUtils.GroupSelection(-2L, getString(R.string.publishers_active)));

            sortOptions.add(new CommonUtils.GroupSelection(-3L, getString(R.string.publishers_disabled), true));

            selectionController.setItems(getString(R.string.publishers_title), null, sortOptions, -2L);
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
        }
    }

    private String buildCurrentQuery() {
        return buildPublisherQuery(this, sortId, sortAscending);
    }

    /**
     * Static so it can be called without an activity instance. Any id other than 7 sorts first
     * name first, so 6 or an unknown stored id both give first-name ordering, while 7 gives
     * last-name ordering, in the given direction.
     */
    public static String buildPublisherQuery(Context context, int idSort, Boolean sortAscending) {
        final DatabaseHelper.OrderBy sortOrder = new DatabaseHelper.OrderBy("publishers", sortAscending);

        if (idSort != 7) {
            sortOrder.addFirstNameFirst(false);
        } else {
            sortOrder.addLastNameFirst(false);
        }

        return sortOrder.toString();
    }

    private void share(FileUtils.ShareMode mode, int idMenuSave) {
        pagerAdapter.exportList(mode, idMenuSave,
                selectionController.getSelectedTitle(), selectionController.getSelectedSummary());
    }

    /**
     * Reads lastMenuId instead of taking a parameter so the permission callback can replay the
     * export or share that caused the prompt. Returns false for any other id.
     */
    private boolean handleActionMenu() {
        final int idMenu = lastMenuId;

        switch (idMenu) {
            case R.id.menu_save_list:
                share(FileUtils.ShareMode.Export, idMenu);
                return true;

            case R.id.menu_share_list:
                share(FileUtils.ShareMode.Share, idMenu);
                return true;
        }

        return false;
    }

    /**
     * Pushes the current sort string, sort field and selected group to the adapter, which stores
     * them and updates the fragment if one exists.
     */
    private void reloadList() {
        pagerAdapter.updateQuery(buildCurrentQuery(), getSortField(), getSelectedSortOption());
    }

    private void refreshFragmentList() {
        pagerAdapter.refreshList();
    }

    /**
     * Handles request code 4. It saves the returned ListIds for the year and month carried in the
     * same extras, then reloads; an empty or missing ListIds only shows a message.
     */
    private void importListIds(Intent intent) {
        final Bundle extras = getReturnExtras(intent);
        final String listIds = extras.getString("ListIds");

        if (StringUtils.isEmpty(listIds)) {
            ErrorReporter.showMessage(this, R.string.no_items_selected);
            return;
        }

        final ReportDao dao = new ReportDao(this, false);
        try {
            final DateUtils.DateValue dateValue = new DateUtils.DateValue(extras);

            dao.open();
            dao.savePioneerTypes(dateValue.year, dateValue.month, 1, listIds);
            // Runs only if savePioneerTypes did not throw.
            resetAndReturn();
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
        } finally {
            dao.close();
        }
    }

    /**
     * Hands the whole selected record back to the caller as RESULT_OK extras and closes the
     * picker.
     */
    private void returnSelectedResult() {
        final Intent intent = new Intent();
        intent.putExtras(selectedRecord);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void applySortOrder(MenuItem item) {
        // A newly picked item is unchecked, so it sorts ascending. Tapping the checked item flips
        // the direction, because ascending items have no icon and a descending one carries the
        // descending icon. Example: name checked ascending, tap name → checked with no icon →
        // descending; tap again → icon present → ascending.
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortId = item.getItemId();

        reloadList();

        // Stored so onCreate restores the same sort next time.
        final SharedPreferences settings = getSharedPreferences("publishers", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        editor.putInt("IdMenuSort", sortId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();

        // Must run after sortAscending is updated, because it picks the icon from that value.
        updateSortChecks(item);
    }

    private void openCommonScreen() {
        CommonUtils.syncContacts(this);
    }

    /**
     * Column name the fragment sorts on; null for any id other than 6 or 7.
     */
    private String getSortField() {
        switch (sortId) {
            case 6:
                return "FullName";

            case 7:
                return "LastName";
        }

        return null;
    }

    /**
     * True only when a group option is selected and that option reports isNoGroup; this decides
     * between delete and disable in the context menu.
     */
    private boolean hasSelectedSortFlag() {
        final CommonUtils.GroupSelection selection = getSelectedSortOption();

        if (selection == null) {
            return false;
        }

        return selection.isNoGroup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate because the picker theme has to be set before the
        // activity builds its views.
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            forMultiSelection = extras.getBoolean("ForMultiSelection", false);
            forSelection = forMultiSelection || extras.getBoolean("ForSelection", false);

            if (forSelection) {
                setTheme(R.style.AppTheme_Picker);
            }
        }

        super.onCreate(savedInstanceState);
        CommonUtils.setGroupTitleRes(this, R.layout.activity_publisher_list, R.string.publishers_title, false);

        // After recreation, a RESULT_OK already earned is set again so the caller still receives
        // it.
        if (savedInstanceState != null) {
            resultCode = savedInstanceState.getInt("ResultOk");

            if (resultCode == RESULT_OK) {
                setResult(resultCode);
            }
        }

        selectionController = new GoalLoader(this, "publishers");
        selectionController.setOnSelectListener(new GoalLoader.SelectListener() {
            @Override
            public void onSelected(int groupOption, long groupId, boolean isChecked) {
                // Group changes reload the list only when the callback's isChecked is false.
                if (!isChecked) {
                    PublisherListActivity.this.reloadList();
                }
            }
        });

        final SharedPreferences settings = getSharedPreferences("publishers", Context.MODE_PRIVATE);
        // Saved preferences override the defaults of id 6 ascending.
        sortId = settings.getInt("IdMenuSort", sortId);
        sortAscending = settings.getBoolean("sortASC", sortAscending);

        final ViewPager viewPager = findViewById(R.id.pager);

        // selectedRecord is still null at this point.
        pagerAdapter = new PublisherPagerAdapter(this, viewPager, selectedRecord);

        // Initial values the list fragment is created with; later changes go through updateQuery.
        pagerAdapter.sortOptionId = -2L;
        pagerAdapter.queryString = buildCurrentQuery();
        pagerAdapter.sortField = getSortField();
        pagerAdapter.multiSelect = forMultiSelection;

        // Only one tab is added; createFragment builds the list fragment for position 1 and a
        // blank Fragment for any other position.
        pagerAdapter.addTab("", 1);
        pagerAdapter.setCurrentTab(0, false);

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setIcon(R.drawable.ic_add_publisher);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PublisherListActivity.this.startDetailActivity();
            }
        });

        // Must follow creation of the selection controller, which it fills.
        loadSortOptions();

        final ActionBar actionBar = getSupportActionBar();
        // The home button is handled in onOptionsItemSelected by finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // searchItem is set only once the options menu exists.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchItem.isVisible()) {
            MenuUtils.expandActionView(searchItem);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No edit, disable or delete actions are offered while picking several records.
        if (forMultiSelection) {
            return;
        }

        // Sets selectedRecord for the chosen action; a null record adds no items.
        selectedRecord = ReportHelper.loadServiceBundleFromMenu(menuInfo, this);
        if (selectedRecord == null) return;

        menu.setHeaderTitle(selectedRecord.getString("FullName"));

        final String entityLabel = getString(R.string.publisher_noun).toLowerCase();
        menu.add(0, 11, 0, getString(R.string.edit_item, entityLabel));

        // Ids 11, 12 and 13 are handled in onContextItemSelected.
        if (hasSelectedSortFlag()) {
            menu.add(0, 12, 0, getString(R.string.delete_item, entityLabel));
        } else {
            menu.add(0, 13, 0, getString(R.string.disable_item, entityLabel));
        }
    }

    private void openSelectedRecord() {
        openRecordBundle(selectedRecord);
    }

    private void openRecordBundle(Bundle bundle) {
        openRecordDetail(bundle);
    }

    private void openRecordDetail(Bundle bundle) {
        // Request code 3: an OK result selects the returned record in the list and reloads it.
        ReportHelper.startPublisherDetail(bundle, this, 3);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                openSelectedRecord();
                return true;

            case 13:
                confirmArchive();
                return true;

            case 12:
                confirmDelete();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the result intent from the field resultCode, adding RefreshService only when a child
     * screen asked for it.
     */
    private void setResultWithRefresh() {
        final Intent result = new Intent();

        if (refreshNeeded) {
            result.putExtra("RefreshService", refreshNeeded);
        }

        setResult(resultCode, result);
    }

    private void resetAndReturn() {
        // Reloads now, or on attach if the fragment is not attached yet.
        pagerAdapter.reloadListFragment();

        resultCode = RESULT_OK;
        setResultWithRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter resultCode hides the field of the same name throughout this method.
        super.onActivityResult(requestCode, resultCode, data);

        // A null result is replaced with an empty intent so getReturnExtraId can still read it.
        if (data == null) {
            data = new Intent();
        } else {
            if (data.getBooleanExtra("RefreshService", false)) {
                refreshNeeded = true;
            }

            // Passes the child's result through, then restarts this screen with its original
            // intent.
            if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
                final Intent intent = getIntent();
                setResult(resultCode, data);
                finish();
                startActivity(intent);
                return;
            }
        }

        // Request code 0 refreshes and reloads whatever the result.
        if (requestCode == 0) {
            refreshFragmentList();
            resetAndReturn();
            return;
        }

        // Codes 5 and 6 reload whatever the result; the RESULT_OK switch below has no case for
        // them.
        switch (requestCode) {
            case 5:
            case 6:
                resetAndReturn();
                break;
        }

        if (resultCode == RESULT_OK) {
            final long returnId = getReturnExtraId(data);

            switch (requestCode) {
                case 1:
                    // In selection mode a newly created publisher is loaded by its returned id and
                    // sent straight back to the caller; the break keeps it out of the update case.
                    if (forSelection) {
                        selectedRecord = ReportHelper.loadServiceBundle(returnId, this);
                        returnSelectedResult();
                        break;
                    }
                    // outside selection mode a new record is handled like an edited one

                case 2:
                case 3:
                    // Selects the returned record in the list before reloading.
                    pagerAdapter.notifyRecordUpdated(returnId);
                    resetAndReturn();
                    break;

                case 4:
                    importListIds(data);
                    break;

                case 7:
                    resetAndReturn();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 8501 and 8502 replay the menu action stored in lastMenuId, but on denial only 8502
        // still runs it. Code 24219 refreshes and syncs contacts when granted, and only reloads
        // when denied.
        if (CommonUtils.checkPermissionResult(this, requestCode, grantResults)) {
            switch (requestCode) {
                case 8501:
                case 8502:
                    handleActionMenu();
                    break;

                case 24219:
                    pagerAdapter.refreshListFragment();
                    openCommonScreen();
                    break;
            }
        } else {
            switch (requestCode) {
                case 8502:
                    handleActionMenu();
                    break;

                case 24219:
                    pagerAdapter.reloadListFragment();
                    break;
            }
        }
    }

    @Override
    public boolean isInteractive() {
        // Returns false before onCreate builds the adapter and after onDestroy clears it.
        if (pagerAdapter != null) {
            pagerAdapter.refreshListFragment();
            pagerAdapter.reloadListFragment();

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handling by the base class takes precedence over the cases below.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        final int idItem = item.getItemId();

        switch (idItem) {
            case android.R.id.home:
                // Breaks instead of returning, so after finishing the method reports the item as
                // not handled.
                finish();
                break;

            case R.id.menu_sync_items:
                pagerAdapter.notifyDataChanged();
                return true;

            case R.id.menu_edit_preferences:
                CommonUtils.openMainPreferences(this);
                return true;

            // Returning false lets the search item expand its action view normally.
            case R.id.menu_search:
                break;

            case R.id.menu_unselect_items:
                pagerAdapter.notifySelectionCleared();
                return true;

            case R.id.cancel_edit:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case 6:
            case 7:
                applySortOrder(item);
                return true;

            case R.id.menu_common:
                openCommonScreen();
                return true;

            default:
                // Stored first so a permission callback can repeat the same action later.
                lastMenuId = idItem;
                if (handleActionMenu()) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Unchecks both sort items, checks the given one, and shows the descending icon on it only
     * when sorting descending; a null item changes nothing.
     */
    private void updateSortChecks(MenuItem item) {
        if (item == null) {
            return;
        }

        sortNameItem.setChecked(false);
        sortLastNameItem.setChecked(false);

        item.setChecked(true);
        sortNameItem.setIcon(null);
        sortLastNameItem.setIcon(null);

        if (!sortAscending) {
            item.setIcon(R.drawable.ic_sort_descending);
        }
    }

    /**
     * The default group -2 is returned until loadSortOptions has built the list.
     */
    private CommonUtils.GroupSelection getSelectedSortOption() {
        if (sortOptions == null) {
            return new CommonUtils.GroupSelection(-2L);
        }

        return (CommonUtils.GroupSelection) sortOptions.get(selectionController.getSelectedPosition());
    }

    /**
     * Creates sort items 6 and 7 inside the inflated sort submenu, so onOptionsItemSelected
     * receives those ids directly.
     */
    private void setupSearchAndSortMenu(Menu menu) {
        searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuUtils.getActionView(searchItem);

        if (searchView != null) {
            searchView.setOnQueryTextListener(searchQueryListener);
            searchView.setIconifiedByDefault(false);
        }

        sortMenuItem = menu.findItem(R.id.menu_sort_list);
        final Menu subMenu = sortMenuItem.getSubMenu();

        sortNameItem = subMenu.add(0, 6, 2, R.string.sort_full_name);
        sortLastNameItem = subMenu.add(0, 7, 3, R.string.sort_last_name);

        sortNameItem.setCheckable(true);
        sortLastNameItem.setCheckable(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int optionsMenu = R.menu.publisher_list;

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(optionsMenu, menu);

        setupSearchAndSortMenu(menu);

        // Falls back to item 6 when the stored sortId matches no submenu item.
        final Menu subMenu = sortMenuItem.getSubMenu();
        MenuItem currentItem = subMenu.findItem(sortId);

        if (currentItem == null) {
            currentItem = subMenu.findItem(6);
        }

        updateSortChecks(currentItem);

        // Pickers offer cancel and hide the export, share, common and preference items.
        if (forSelection) {
            menu.findItem(R.id.cancel_edit).setVisible(true);
            menu.findItem(R.id.menu_save_list).setVisible(false);
            menu.findItem(R.id.menu_share_list).setVisible(false);
            menu.findItem(R.id.menu_common).setVisible(false);
            menu.findItem(R.id.menu_edit_preferences).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // lastMenuId is saved so that a permission result delivered after recreation can still
        // replay the action.
        super.onSaveInstanceState(outState);

        outState.putInt("ResultOk", resultCode);
        outState.putInt("lastIdMenu", lastMenuId);
        outState.putString("listIdsChecked", checkedIds);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        lastMenuId = savedInstanceState.getInt("lastIdMenu");
        checkedIds = savedInstanceState.getString("listIdsChecked");
    }

    @Override
    public void onDestroy() {
        if (selectionController != null) {
            selectionController.clear();
        }

        // Cleared so isInteractive returns false after destruction.
        pagerAdapter = null;
        super.onDestroy();
    }

    /**
     * Single-page adapter that holds the list fragment reference and forwards list operations to
     * it.
     */
    public static class PublisherPagerAdapter extends TabPagerAdapter {
        private PublisherListFragment listFragment = null;
        /**
         * Set when a reload or refresh is requested before the fragment is known, and replayed in
         * onFragmentAttached.
         */
        private boolean pendingReload = false;
        private boolean pendingUpdate = false;

        /**
         * Public so the activity can seed these before the fragment exists; createFragment passes
         * them to setup.
         */
        public long sortOptionId;
        public String queryString;
        public String sortField;

        public boolean multiSelect;

        public PublisherPagerAdapter(AppCompatActivity activity, ViewPager viewPager, Bundle extras) {
            super(activity, viewPager);
            setData(extras);
        }

        // Reloads the list now, or once the fragment is attached
        private void reloadListFragment() {
            if (listFragment != null) {
                listFragment.reloadData();
            } else {
                pendingReload = true;
            }
        }

        private void refreshListFragment() {
            if (listFragment != null) {
                listFragment.refreshData();
            } else {
                pendingUpdate = true;
            }
        }

        /**
         * This and the following notify, search and export calls are dropped when there is no
         * fragment, unlike reloads and refreshes, which are queued.
         */
        private void notifyDataChanged() {
            if (listFragment != null) {
                listFragment.syncItems();
            }
        }

        private void notifySelectionCleared() {
            if (listFragment != null) {
                listFragment.clearSelection();
            }
        }

        private void notifyRecordUpdated(long recordId) {
            if (listFragment != null) {
                listFragment.selectRecord(recordId);
            }
        }

        public void applySearchQuery(String query) {
            if (listFragment != null) {
                listFragment.filter(query);
            }
        }

        /**
         * Acts only while page 1 is the current page.
         */
        public void exportList(FileUtils.ShareMode mode, int action, CharSequence groupQuery, CharSequence groupSelection) {
            if (getCurrentPage() == 1) {
                listFragment.exportList(mode, action, groupQuery, groupSelection);
            }
        }

        /**
         * Keeps the values even without a fragment, so a fragment created later starts with the
         * current query, field and group id.
         */
        public void updateQuery(String queryString, String sortField, CommonUtils.GroupSelection groupSelection) {
            this.queryString = queryString;
            this.sortField = sortField;

            sortOptionId = groupSelection.groupId;

            if (listFragment != null) {
                listFragment.changeQuery(queryString, sortField, sortOptionId);
            }
        }

        /**
         * Same behaviour as reloadListFragment, exposed publicly.
         */
        public void refreshList() {
            if (listFragment != null) {
                listFragment.reloadData();
            } else {
                pendingReload = true;
            }
        }

        @Override
        public Fragment createFragment(int position) {
            // The new fragment is remembered at once, so later calls go straight to it.
            if (position == 1) {
                listFragment = new PublisherListFragment();
                listFragment.setup(queryString, sortField, sortOptionId, multiSelect);
                return listFragment;
            }

            return new Fragment();
        }

        @Override
        public void onFragmentAttached(Fragment fragment, int position) {
            // Takes the attached instance as the current list fragment, then replays any queued
            // reload before any queued refresh.
            if (position == 1) {
                listFragment = (PublisherListFragment) fragment;

                if (pendingReload) {
                    listFragment.reloadData();
                    pendingReload = false;
                }

                if (pendingUpdate) {
                    listFragment.refreshData();
                    pendingUpdate = false;
                }
            }
        }
    }
}
