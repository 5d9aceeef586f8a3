/*
 * Shows interested people and students as pager tabs for a chosen group, and lets the user sort,
 * search, export, add, edit, delete or favorite entries; when started for selection it instead
 * returns the picked row's bundle or a list of ids. onCreate reads the intent flags, builds the
 * drawer, the pager adapter and the group selector, then starts a background loader whose group
 * list flows through setItems into applyContentState. Sort, group and drawer changes all end in
 * reloadData, which pushes the current filter into both list fragments. The shared field extras
 * first holds the intent extras, then the bundle of the last tapped or long-pressed row, which the
 * later actions read. The nested pager adapter keeps the fragment references and queues refreshes
 * for fragments that are not attached yet.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupSelection;
import com.service.common.DateUtils.DateValue;
import com.service.common.NavigationDrawerFragment;
import com.service.common.security.BaseSecureActivity;
import com.service.reports.ReportHelper.PublisherArgs;
import com.service.reports.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

import ui.MenuUtils;
import app.database.DatabaseHelper;
import app.database.GoalLoader;
import ui.DrawerAdapter.DrawerItem;
import app.database.TabPagerAdapter;
import events.EventsFragment;
import lists.ListActionHandler;
import loading.BackgroundDataLoader;
import loaders.DataLoader;
import files.FileUtils.ShareMode;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Registered as its own loader callbacks, navigation drawer listener, list click listener and
 * refresh target, so most of the flow arrives here as callbacks rather than direct calls.
 */
public class InterestedListActivity extends BaseSecureActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, ListActionHandler.ListItemClickListener, LoaderManager.LoaderCallbacks, CommonUtils.Refreshable, CommonUtils.ActivityStateCheck {

    /**
     * Used three ways: as the SharedPreferences file that stores the sort choice, as the first
     * argument of every OrderBy, and as the key handed to the group selector.
     */
    private static final String PREFERENCE = "interested";

    /**
     * The only loader id; onLoadData routes results by comparing against it.
     */
    private static final int INTERESTED_LOADER = 0;

    /**
     * Page ids serve both as the tab ids passed to addTab and as the values getCurrentPage() is
     * compared to, so they must stay distinct.
     */
    private static final int PAGE_RETURN_VISITS = 0;
    private static final int PAGE_INTERESTED = 1;
    private static final int PAGE_STUDENTS = 2;

    /**
     * Request codes for startActivityForResult; each one is matched in onActivityResult.
     */
    private static final int REQUEST_ADD_INTERESTED = 1;
    private static final int REQUEST_ADD_STUDENT = 2;
    private static final int REQUEST_EDIT_INTERESTED = 3;
    /**
     * Its case in onActivityResult hands the result to ReportHelper and then refreshes both lists.
     */
    private static final int REQUEST_HELPER_RESULT = 1015;

    /**
     * Permission request codes. The two action codes replay the last menu action, and the retry
     * code replays it even when the permission is denied.
     */
    private static final int REQUEST_PERMISSIONS_ACTION = 8501;
    private static final int REQUEST_PERMISSIONS_ACTION_RETRY = 8502;
    private static final int REQUEST_PERMISSIONS_SYNC = 24219;

    // Item ids of the entries added to the sort submenu
    private static final int SORT_FULL_NAME = 6;
    /**
     * These values equal MENU_EDIT, MENU_DELETE and MENU_REMOVE_FROM_GROUP. They stay apart only
     * because sort entries reach onOptionsItemSelected while context entries reach
     * onContextItemSelected.
     */
    private static final int SORT_LAST_NAME = 7;
    private static final int SORT_PHONE = 8;
    private static final int SORT_STREET = 11;
    private static final int SORT_CITY = 12;
    private static final int SORT_RETURN_VISITS = 13;
    private static final int SORT_NEXT_VISIT = 14;

    /**
     * Ids for the row context menu built in onCreateItemContextMenu.
     */
    private static final int MENU_DETAIL = 10;
    private static final int MENU_EDIT = 11;
    private static final int MENU_DELETE = 12;
    private static final int MENU_REMOVE_FROM_GROUP = 13;

    /**
     * Sentinel for lastMenuId before any options item has been dispatched.
     */
    private static final int MENU_NO_ID = -1;
    /**
     * Bundle key under which lastMenuId survives recreation.
     */
    private static final String MENU_LAST_MENU_ID = "lastIdMenu";

    private NavigationDrawerFragment drawerFragment;
    private InterestedPagerAdapter pagerAdapter;
    /**
     * Group selector; its selected position indexes items, and it is built with the same -2L id
     * that getSelectedItem uses as a placeholder.
     */
    private GoalLoader itemAdapter;
    /**
     * Set to this in onCreate so reloadLoader restarts the loader with the same callbacks.
     */
    private LoaderManager.LoaderCallbacks loaderCallbacks;

    /**
     * Copied from the IdParent extra and returned unchanged with the ids chosen in multi-selection
     * mode.
     */
    private long parentId;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Kept as fields so checkSortItem can clear the check mark and icon on every sort entry before
     * marking one.
     */
    private MenuItem sortFullName, sortLastName, sortPhone, sortStreet, sortCity, sortReturnVisits, sortNextVisit;
    private AddFloatingActionButton addButton;

    /**
     * Replaced by the row bundle on every tap, long press or row button click; detail, edit,
     * delete and result paths all read _id, FullName, Student and Favorite from it.
     */
    private Bundle extras;
    /**
     * Built from the intent extras; supplies the label on the return-visits page and becomes the
     * adapter's listArgs in selection mode.
     */
    private DateValue groupArgs;

    /**
     * Stays null unless the intent carries a publishers extra.
     */
    private PublisherArgs publisherData = null;
    /**
     * Group list from the loader; null until the first load and after a failed load, which makes
     * getSelectedItem return its placeholder.
     */
    private List items = null;

    private MenuItem sortMenuItem = null;
    private Boolean sortAscending = Boolean.TRUE;
    /**
     * Default only; onCreate replaces it with the value stored in preferences.
     */
    private int sortMenuId = SORT_FULL_NAME;
    /**
     * Set in onCreate; multi-selection implies forSelection.
     */
    private boolean forSelection = false;
    private boolean forMultiSelection = false;
    private boolean interested = false;
    private boolean student = false;
    private boolean returnVisits = false;

    /**
     * Each keystroke filters the current list page immediately. Returning false from
     * onQueryTextChange leaves the SearchView's default behavior in place. Returning true on
     * submit marks the query as handled after focus is dropped.
     */
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

        private void applyQuery(String query) {
            pagerAdapter.applySearch(query);
        }

        @Override
        public boolean onQueryTextChange(String query) {
            applyQuery(query);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            applyQuery(query);
            searchView.clearFocus();
            return true;
        }
    };

    /**
     * Remembered rather than passed, so dispatchMenuAction can replay the same action after a
     * permission result; saved across recreation.
     */
    private int lastMenuId = MENU_NO_ID;
    /**
     * Only assigned here. While true, the drawer position is saved and restored, and setupDrawer
     * leaves the drawer fragment visible.
     */
    private boolean saveSelection = true;

    /**
     * Opens the editor for a new entry on the current tab. The return-visits page matches neither
     * case, so there nothing happens. The group id comes from getSelectedItem, which yields the
     * placeholder's valid id before the groups have loaded.
     */
    private void startAddDetail() {
        int page = pagerAdapter.getCurrentPage();
        switch (page) {
            case PAGE_INTERESTED: {
                Intent intent = new Intent(this, InterestedDetailSave.class);
                publisherData.putInIntent(intent);
                intent.putExtra("idGroup", getSelectedItem().getValidGroupId());
                startActivityForResult(intent, REQUEST_ADD_INTERESTED);
                break;
            }
            case PAGE_STUDENTS: {
                Intent intent = new Intent(this, InterestedDetailSave.class);
                publisherData.putInIntent(intent);
                // The Student extra of 1 is what makes the editor create a student; the request
                // code lets onActivityResult refresh the student list.
                intent.putExtra("Student", 1);
                intent.putExtra("idGroup", getSelectedItem().getValidGroupId());
                startActivityForResult(intent, REQUEST_ADD_STUDENT);
                break;
            }
        }

    }

    /**
     * Deletes the row whose _id was stored in extras by the context menu. Errors are shown and
     * reported as false. The DAO helper is closed in finally on both paths.
     */
    private boolean performDelete() {
        ReportDao dao = new ReportDao(this, false, publisherData);
        try {
            dao.open();
            return dao.deleteInterested(extras.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
            return false;
        } finally {
            dao.closeHelper();
        }
    }

    /**
     * Asks first, then refreshes only the current tab's list. Any page other than the interested
     * one falls into the student branch.
     */
    private void confirmDelete() {
        if (extras != null) {
            CommonUtils.showConfirmation(this, extras.getString("FullName"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (performDelete()) {
                        if (pagerAdapter.getCurrentPage() == PAGE_INTERESTED) {
                            pagerAdapter.notifyInterestedChanged();
                        } else {
                            pagerAdapter.notifyStudentsChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same open, act and close pattern as performDelete, but it calls dao.disableInterested on the
     * row instead of deleting it. It backs the remove-from-group action.
     */
    private boolean disableInterested() {
        ReportDao dao = new ReportDao(this, false, publisherData);
        try {
            dao.open();
            return dao.disableInterested(extras.getLong("_id"));
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
            return false;
        } finally {
            dao.closeHelper();
        }
    }

    private void confirmRemoveFromGroup() {
        if (extras != null) {
            CommonUtils.showCancelConfirmation(this, extras.getString("FullName"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (disableInterested()) {
                        if (pagerAdapter.getCurrentPage() == PAGE_INTERESTED) {
                            pagerAdapter.notifyInterestedChanged();
                        } else {
                            pagerAdapter.notifyStudentsChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the current sort clause, sort column, group id and drawer position to both list
     * fragments. Fragments not yet created are skipped by refreshAllFragments.
     */
    private void reloadData() {
        pagerAdapter.refreshAllFragments(getSortQuery(), getSortColumn(), getSelectedItem().groupId, getSelectedDrawerPosition());
    }

    private void reloadLoader() {
        restartLoader(INTERESTED_LOADER, null, loaderCallbacks);
    }

    /**
     * Passes the whole row bundle on to the editor; its result comes back under
     * REQUEST_EDIT_INTERESTED.
     */
    private void startEditDetail() {
        if (extras != null) {
            Intent intent = new Intent(this, InterestedDetailSave.class);
            publisherData.putInIntent(intent);
            intent.putExtras(extras);
            startActivityForResult(intent, REQUEST_EDIT_INTERESTED);
        }
    }

    /**
     * Hands the current extras, i.e. the chosen row or the bundle loaded after an add, back to the
     * caller with RESULT_OK whatever ok holds, then closes.
     */
    private void finishWithResult(boolean ok) {
        Intent intent = new Intent();
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Stores the loaded groups and immediately redraws the selector for the current page.
     * Exceptions are shown instead of escaping the loader callback.
     */
    private void setItems(List items) {
        try {
            this.items = items;
            applyContentState(pagerAdapter.getCurrentPage());
        } catch (Exception e) {
            ErrorReporter.showError(e, this);
        }
    }

    private GroupSelection getSelectedItem() {
        // Until the loader has delivered, callers get a placeholder GroupSelection(-2L) instead of
        // null. They can read getValidGroupId(), id and getCode() without a null check. So do
        // callers on the return-visits page, whose selector shows no group.
        if (items == null || itemAdapter.getSelectedPosition() < 0) {
            return new GroupSelection(-2L);
        }
        // Assumes the loader's list holds GroupSelection elements in the same order the selector
        // shows.
        return (GroupSelection) items.get(itemAdapter.getSelectedPosition());
    }

    private String getSortQuery() {
        return buildSortQuery(sortMenuId, sortAscending);
    }

    /**
     * Every sort except the two pure name sorts appends the name as a tie-breaker. For example
     * SORT_CITY gives localized City, then name, and SORT_NEXT_VISIT gives the suffixed Next date,
     * then the visit date, then name. SORT_FULL_NAME and any unknown id fall to the default
     * first-name-first order.
     */
    private String buildSortQuery(int menuId, boolean ascending) {
        DatabaseHelper.OrderBy sort = new DatabaseHelper.OrderBy(PREFERENCE, ascending);
        switch (menuId) {
            case SORT_LAST_NAME:
                sort.addLastNameFirst(false);
                break;
            case SORT_PHONE:
                sort.addColumn("PhoneMobile");
                sort.addName(this, false);
                break;
            case SORT_STREET:
                sort.addLocalizedColumn("Street");
                sort.addName(this, false);
                break;
            case SORT_CITY:
                sort.addLocalizedColumn("City");
                sort.addName(this, false);
                break;
            case SORT_RETURN_VISITS:
                sort.addDateHour("returnvisits");
                sort.addName(this, false);
                break;
            case SORT_NEXT_VISIT:
                sort.addDateHourWithSuffix("returnvisits", "Next");
                sort.addDateHour("returnvisits");
                sort.addName(this, false);
                break;
            default:
                sort.addFirstNameFirst(false);
                break;
        }
        return sort.toString();
    }

    private String getSortColumn() {
        return getSortColumnFor(sortMenuId);
    }

    /**
     * Only the name, street and city sorts have a column. The phone and visit-date sorts yield
     * null, and that null is handed to the fragments as it is.
     */
    private String getSortColumnFor(int menuId) {
        switch (menuId) {
            case SORT_FULL_NAME:
                return "FullName";
            case SORT_LAST_NAME:
                return "LastName";
            case SORT_STREET:
                return "Street";
            case SORT_CITY:
                return "City";
            default:
                return null;
        }
    }

    private String getSelectedGroupName() {
        return getGroupName(getSelectedDrawerItem());
    }

    /**
     * The drawer entry with id 0 maps to the my_groups string instead of its own title. A null
     * item gives null, and the result is used to pick the group by name.
     */
    private String getGroupName(DrawerItem item) {
        if (item != null && item.getId() == 0) {
            return getString(R.string.my_groups);
        }
        return item == null ? null : item.getTitle();
    }

    private DrawerItem getSelectedDrawerItem() {
        return drawerFragment.getSelectedItem();
    }

    private int getSelectedDrawerPosition() {
        // The drawer reports a long id; it is narrowed here for the fragments and the saved
        // instance state.
        return (int) drawerFragment.getCurrentItemId();
    }

    /**
     * Must run after itemAdapter exists and before any page fragment is created, because
     * createFragment copies these public fields into each new fragment. The parent id is the group
     * stored for the interested page's slot.
     */
    private void configurePager() {
        pagerAdapter.parentId = itemAdapter.getGroupIdAt(PAGE_INTERESTED);
        pagerAdapter.sortQuery = getSortQuery();
        pagerAdapter.sortColumn = getSortColumn();
    }

    /**
     * Decides whether the context menu offers delete or remove-from-group. The selector's own
     * isNoGroup state answers it, including for the placeholder.
     */
    private boolean isNoGroupSelected() {
        GroupSelection item = getSelectedItem();
        if (item == null) return false;
        return item.isNoGroup();
    }

    /**
     * Builds seven drawer entries; only four of them get numeric ids (0 to 3). pos is the
     * initially selected position, taken from saved state or 0. When saveSelection is false the
     * drawer fragment is hidden through a fragment transaction.
     */
    private void setupDrawer(int pos) {
        List<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getString(R.string.my_groups), true));
        items.add(new DrawerItem(0, getString(R.string.title_interested)));
        items.add(new DrawerItem(1, getString(R.string.title_students)));
        items.add(new DrawerItem());
        items.add(new DrawerItem(getString(R.string.title_returnvisits)));
        items.add(new DrawerItem(2, getString(R.string.label_new_interested)));
        items.add(new DrawerItem(3, getString(R.string.label_new_students)));

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, items, pos);

        if (!saveSelection) {
            drawerFragment.setSelectable(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(drawerFragment);
            transaction.commit();
        }
    }

    /**
     * The return-visits page gets a fixed title and the groupArgs label with no group list, and it
     * unlocks the drawer. The list pages lock the drawer and show the loaded groups, or an empty
     * selector while items is still null.
     */
    private void applyContentState(int position) {
        switch (position) {
            case PAGE_RETURN_VISITS:
                itemAdapter.setItems(getString(R.string.title_returnvisits), groupArgs.getLabel(this), null, 0L);
                drawerFragment.setSelectable(true);
                break;
            case PAGE_STUDENTS:
            case PAGE_INTERESTED:
                drawerFragment.setSelectable(false);
                if (items != null) {
                    itemAdapter.setItems(getSelectedGroupName(), items);
                } else {
                    itemAdapter.clear();
                }
                break;
        }

    }

    /**
     * An entry with a negative id moves the drawer selection to position 1. The name lookup and
     * the reload still use the entry that was clicked.
     */
    @Override
    public void onGroupSelected(DrawerItem item) {
        if (item.getId() < 0) drawerFragment.selectItemAt(1, true);
        applyDrawerSelection(item);
        reloadData();
    }

    private void openGroupsPreference() {
        GeneralPreference.OpenListGroupsInterested(this);
    }

    /**
     * Student and Favorite are read as ints, so absent keys give 0. The detail screen reports back
     * under REQUEST_EDIT_INTERESTED, which refreshes both lists.
     */
    private void openDetail() {
        if (extras != null) {
            ReportHelper.startInterestedDetail(publisherData, this, extras.getLong("_id"), extras.getString("FullName"), extras.getInt("Student"), extras.getInt("Favorite"), REQUEST_EDIT_INTERESTED);
        }
    }

    /**
     * Exports or shares from the current list page, scoped to the selected group's code;
     * lastMenuId is passed as the action so the fragment can tell the plain and detail variants
     * apart.
     */
    private void runAction(ShareMode mode, int action) {
        pagerAdapter.exportSelected(mode, action, getSelectedItem());
    }

    /**
     * Runs the same share mode with a null filter instead of a group code.
     */
    private void runGlobalAction(ShareMode mode) {
        pagerAdapter.runAction(mode, null);
    }

    /**
     * Reads lastMenuId instead of taking an argument, so a permission callback can replay the
     * pending action. It returns false for ids it does not handle, letting onOptionsItemSelected
     * fall through.
     */
    private boolean dispatchMenuAction() {
        switch (lastMenuId) {
            case R.id.action_export:
            case R.id.action_export_detail:
                runAction(ShareMode.Export, lastMenuId);
                return true;
            case R.id.action_export_all:
                runGlobalAction(ShareMode.Export);
                return true;
            case R.id.action_share:
            case R.id.action_share_detail:
                runAction(ShareMode.Share, lastMenuId);
                return true;
            case R.id.action_share_all:
                runGlobalAction(ShareMode.Share);
                return true;
        }
        return false;
    }

    /**
     * Needs the menu to be built first, because sortMenuItem and searchMenuItem come from
     * initMenuItems. On list pages the stored sort is marked. If the stored id is not in the
     * submenu, the first-name entry is marked instead and the stored id is left unchanged.
     */
    private void updateMenuVisibility(int position) {
        switch (position) {
            case PAGE_RETURN_VISITS:
                sortMenuItem.setVisible(false);
                searchMenuItem.setVisible(false);
                addButton.setVisibility(View.GONE);
                break;
            default:
                sortMenuItem.setVisible(true);
                searchMenuItem.setVisible(true);
                addButton.setVisibility(View.VISIBLE);

                checkSortItem(sortMenuItem.getSubMenu().findItem(sortMenuId), sortAscending);

                MenuItem subMenuItem = sortMenuItem.getSubMenu().findItem(sortMenuId);

                if (subMenuItem == null) {
                    subMenuItem = sortMenuItem.getSubMenu().findItem(SORT_FULL_NAME);
                }

                checkSortItem(subMenuItem, sortAscending);

                break;
        }
    }

    private void onSortSelected(MenuItem item) {
        // Toggles direction. An entry showing the descending icon flips back to ascending, an
        // unchecked entry starts ascending, and a checked entry without the icon turns descending.
        // Tapping City three times gives ascending, then descending, then ascending.
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortMenuId = item.getItemId();

        // Reloads before saving; the preference write via apply() is asynchronous and does not
        // block the UI.
        reloadData();

        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        checkSortItem(item, sortAscending);
    }

    private void applyDrawerSelection(DrawerItem item) {
        itemAdapter.selectGroupByName(getGroupName(item));
    }

    /**
     * Clears every sort entry's check mark and icon, then marks one. Descending order is shown
     * only by the ic_desc icon, and onSortSelected reads that same icon back as the current
     * direction. A null item leaves the menu untouched.
     */
    private void checkSortItem(MenuItem menuItem, boolean ascending) {
        if (menuItem == null) return;
        sortFullName.setChecked(false);
        sortLastName.setChecked(false);
        sortPhone.setChecked(false);
        sortStreet.setChecked(false);
        sortCity.setChecked(false);
        sortReturnVisits.setChecked(false);
        sortNextVisit.setChecked(false);

        menuItem.setChecked(true);

        sortFullName.setIcon(null);
        sortLastName.setIcon(null);
        sortPhone.setIcon(null);
        sortStreet.setIcon(null);
        sortCity.setIcon(null);
        sortReturnVisits.setIcon(null);
        sortNextVisit.setIcon(null);

        if (!ascending) {
            menuItem.setIcon(R.drawable.ic_desc);
        }
    }

    private void openCommonPage() {
        CommonUtils.syncContacts(this);
    }

    /**
     * The SearchView may be absent, so the listener is attached only when one exists. The sort
     * entries are added in code with the SORT_ ids, in group 0 and orders 2 to 8, and made
     * checkable so checkSortItem can mark them.
     */
    private void initMenuItems(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuUtils.getActionView(searchMenuItem);

        if (searchView != null) {
            searchView.setOnQueryTextListener(searchQueryListener);
            searchView.setIconifiedByDefault(false);
        }

        sortMenuItem = menu.findItem(R.id.action_sort);

        Menu subMenu = sortMenuItem.getSubMenu();
        sortFullName = subMenu.add(0, SORT_FULL_NAME, 2, R.string.sort_order_first_name);
        sortLastName = subMenu.add(0, SORT_LAST_NAME, 3, R.string.sort_order_last_name);
        sortPhone = subMenu.add(0, SORT_PHONE, 4, R.string.sort_order_phone);
        sortStreet = subMenu.add(0, SORT_STREET, 5, R.string.sort_order_address);
        sortCity = subMenu.add(0, SORT_CITY, 6, R.string.sort_order_city);
        sortReturnVisits = subMenu.add(0, SORT_RETURN_VISITS, 7, R.string.sort_order_revisit_date);
        sortNextVisit = subMenu.add(0, SORT_NEXT_VISIT, 8, R.string.sort_order_revisit_group);


        sortFullName.setCheckable(true);
        sortLastName.setCheckable(true);
        sortPhone.setCheckable(true);
        sortStreet.setCheckable(true);
        sortCity.setCheckable(true);
        sortReturnVisits.setCheckable(true);
        sortNextVisit.setCheckable(true);

    }

    /**
     * In multi-selection mode a tap only records the row bundle. Otherwise the row is returned to
     * the caller in selection mode or opened in the detail screen.
     */
    @Override
    public void onCursorItemSelected(Cursor cursor, View view, int position, boolean isNew) {
        extras = CommonUtils.cursorToBundle(cursor);
        if (!forMultiSelection) {
            if (forSelection) {
                finishWithResult(false);
            } else {
                openDetail();
            }
        }
    }

    @Override
    public boolean onDrawerItemLongClick(DrawerItem item) {
        // Returns false so a long click on a drawer entry is not consumed here.
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadData(loader, (List) data);
    }

    /**
     * Builds the same loader for any id.
     */
    @Override
    public DataLoader onCreateLoader(int id, Bundle args) {
        return new InterestedListLoader(this, args);
    }

    /**
     * Empties the selector so it no longer points at rows from the discarded result.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        itemAdapter.clear();
    }

    /**
     * The ActionBarRefresh flag reloads the group list whatever the result code. The per-request
     * handling below runs only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle args = getReturnExtras(data);
        if (args.getBoolean("ActionBarRefresh", false)) {
            reloadLoader();
        }
        if (resultCode == RESULT_OK) {
            long id = args.getLong("_id");
            switch (requestCode) {
                // In selection mode a newly added entry is itself the answer. Its row is loaded
                // into extras and returned at once instead of refreshing the list.
                case REQUEST_ADD_INTERESTED:
                    if (forSelection) {
                        extras = ReportHelper.loadInterestedBundle(id, this);
                        finishWithResult(true);
                    } else {
                        pagerAdapter.onInterestedSaved(id);
                    }
                    break;
                case REQUEST_HELPER_RESULT:
                    ReportHelper.handleActivityResult(requestCode, resultCode, data, this);

                    pagerAdapter.notifyInterestedChanged();
                    pagerAdapter.notifyStudentsChanged();
                    break;
                case REQUEST_ADD_STUDENT:
                    if (forSelection) {
                        extras = ReportHelper.loadInterestedBundle(id, this);
                        finishWithResult(true);
                    } else {
                        pagerAdapter.onStudentSaved(id);
                    }
                    break;
                // The edited row may be on either tab, so both lists are told about the saved id.
                case REQUEST_EDIT_INTERESTED:
                    pagerAdapter.onInterestedSaved(id);
                    pagerAdapter.onStudentSaved(id);
                    break;
            }
        }
    }

    /** The row button of the visit page (visits_list_item) picks its visit, as a tap on the row does. */
    public void EditClickHandler(View view) {
        // A null bundle means the current page's fragment is not attached, and nothing is
        // returned.
        extras = pagerAdapter.getCurrentViewBundle(view);
        if (extras != null) finishWithResult(false);
    }

    /**
     * Flips the favorite flag of the clicked row: a stored 0 becomes 1 and any other value becomes
     * 0. The icon and both lists change only when the DAO reports success. The clicked view must
     * be an ImageView.
     */
    public void ClickFavoriteHandler(View view) {
        extras = pagerAdapter.getCurrentViewBundle(view);
        if (extras != null) {
            ReportDao dao = new ReportDao(this, false, publisherData);
            try {
                dao.open();
                final boolean favorite = extras.getInt("Favorite") == 0;
                if (dao.setFavorite(extras.getLong("_id"), favorite ? 1 : 0)) {
                    ((ImageView) view).setImageResource(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
                    pagerAdapter.notifyInterestedChanged();
                    pagerAdapter.notifyStudentsChanged();
                }
            } catch (Exception e) {
                ErrorReporter.showError(e, this);
            } finally {
                dao.closeHelper();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every case acts on the row bundle that onCreateItemContextMenu stored in extras just
        // before the menu opened.
        switch (item.getItemId()) {
            case MENU_DETAIL:
                openDetail();
                return true;
            case MENU_EDIT:
                startEditDetail();
                return true;
            case MENU_DELETE:
                confirmDelete();
                return true;
            case MENU_REMOVE_FROM_GROUP:
                confirmRemoveFromGroup();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Assumes the launching intent carries extras; every flag below is read from this bundle.
        extras = intent.getExtras();

        if (extras.containsKey("publishers")) {
            publisherData = new PublisherArgs(extras);
        }

        forMultiSelection = extras.getBoolean("ForMultiSelection", false);
        // Multi-selection always implies selection mode, so the selection-only menu and tab rules
        // apply to it too.
        forSelection = forMultiSelection || extras.getBoolean("ForSelection", false);
        interested = extras.getBoolean("Interested", false);
        student = extras.getBoolean("Student", false);
        returnVisits = extras.getBoolean("ReturnVisits", false);
        groupArgs = new DateValue(extras);
        if (extras.containsKey("IdParent")) {
            parentId = extras.getLong("IdParent");
        }

        // Counts the extra pages requested: ReturnVisits and BibleStudy each add one. With both
        // set the limit is 2, with neither it is 0.
        int pageLimit = returnVisits ? 1 : 0;

        if (extras.getBoolean("BibleStudy", false)) {
            pageLimit++;
        }

        // Runs before super.onCreate, because a theme has to be set before the activity inflates
        // its views.
        if (forMultiSelection) {
            setTheme(R.style.Theme_FamilyRecord_Transparent);
        }
        super.onCreate(savedInstanceState);

        CommonUtils.setGroupTitleRes(this, R.layout.nav_header_main, R.string.title_interested_list, true);

        SharedPreferences preference = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Restores the last sort choice; without a stored value the first-name entry, ascending,
        // stays in effect.
        sortMenuId = preference.getInt("IdMenuSort", sortMenuId);
        sortAscending = preference.getBoolean("sortASC", sortAscending);

        int id = 0;

        // The restored drawer position also seeds the adapter's initialPage, which every list
        // fragment receives in initArgs.
        if (saveSelection && savedInstanceState != null) {
            id = savedInstanceState.getInt("IdItem");
        }

        setupDrawer(id);

        pagerAdapter = new InterestedPagerAdapter(this, findViewById(R.id.container), publisherData, id);

        // Selection mode shows only the tabs the caller asked for, and it is the only way to get
        // the return-visits tab. Normal mode always shows the interested and student tabs.
        if (forSelection) {
            pagerAdapter.multiSelection = forMultiSelection;
            pagerAdapter.listArgs = groupArgs;

            if (returnVisits) {
                pagerAdapter.addTab(R.string.title_returnvisits, PAGE_RETURN_VISITS);
            }

            if (interested) {
                pagerAdapter.addTab(R.string.title_interested_main, PAGE_INTERESTED);
            }

            if (student) {
                pagerAdapter.addTab(R.string.title_students_main, PAGE_STUDENTS);
            }

        } else {
            pagerAdapter.addTab(R.string.title_interested_main, PAGE_INTERESTED);
            pagerAdapter.addTab(R.string.title_students_main, PAGE_STUDENTS);
        }

        itemAdapter = new GoalLoader(this, pagerAdapter, -2L, PREFERENCE);
        itemAdapter.setOnSelectListener(new GoalLoader.SelectListener() {
            @Override
            public void onSelected(int position, long id, boolean onCreate) {
                // The initial selection made while the selector is being set up is skipped, so the
                // lists are not reloaded before they exist.
                if (!onCreate) {
                    reloadData();

                    // Keep the other list's group selection in sync
                    switch (pagerAdapter.getCurrentPage()) {
                        case PAGE_STUDENTS:
                            itemAdapter.setGroupAt(PAGE_INTERESTED, id);
                            break;
                        case PAGE_INTERESTED:
                            itemAdapter.setGroupAt(PAGE_STUDENTS, id);
                            break;
                    }
                }
            }
        });

        configurePager();

        pagerAdapter.setPageLimit(pageLimit);
        pagerAdapter.setOnPageChangedListener(new TabPagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int oldPage, int newPage, boolean selected, boolean forward) {
                // Page changes can fire before the options menu is built, so the menu update waits
                // for sortMenuItem. An open search is collapsed so its query does not linger on
                // the new page.
                if (sortMenuItem != null) {
                    updateMenuVisibility(newPage);
                    if (MenuUtils.isActionViewExpanded(searchMenuItem)) {
                        MenuUtils.collapseActionView(searchMenuItem);
                    }
                }

                applyContentState(newPage);
            }
        });

        addButton = findViewById(R.id.add_fab);
        // Multi-selection swaps the add button for a send button. It returns the comma-joined ids
        // collected from both lists together with the parent id.
        if (forMultiSelection) {
            addButton.setVisibility(View.GONE);
            FloatingActionButton sendButton = findViewById(R.id.send_fab);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("ListIds", pagerAdapter.collectSelectedIds());
                    intent.putExtra("IdParent", parentId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startAddDetail();
                }
            });
        }

        loaderCallbacks = this;
        // Started last, because its results feed itemAdapter and read pagerAdapter, which must
        // both exist by then.
        initLoader(INTERESTED_LOADER, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.interested_activity_actions, menu);

        // initMenuItems has to run before updateMenuVisibility, which dereferences the items it
        // looks up.
        initMenuItems(menu);
        updateMenuVisibility(pagerAdapter.getCurrentPage());

        // Selection mode offers cancel and hides the entries that would leave the picking flow.
        if (forSelection) {
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_publishers).setVisible(false);
            menu.findItem(R.id.sub_menu_group).setVisible(false);
            menu.findItem(R.id.action_preferences).setVisible(false);
            menu.findItem(R.id.action_preferences).setVisible(false);
            menu.findItem(R.id.action_common).setVisible(false);
        }

        if (forMultiSelection) {
            menu.findItem(R.id.action_change_list).setVisible(true);
            menu.findItem(R.id.action_add_list).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Loads the long-pressed row into extras, so the chosen context action knows which row to
        // use. A null bundle leaves the menu empty.
        extras = ReportHelper.loadInterestedBundleFromMenu(info, this);
        if (extras != null) {
            menu.setHeaderTitle(extras.getString("FullName"));

            String interested = getString(R.string.label_interested).toLowerCase();
            menu.add(0, MENU_DETAIL, 0, getString(R.string.button_title_see_detail, interested));
            menu.add(0, MENU_EDIT, 0, getString(R.string.button_title_edit, interested));

            // Outside any group the row can be deleted. Inside a group it can only be removed from
            // that group.
            if (isNoGroupSelected()) {
                menu.add(0, MENU_DELETE, 0, getString(R.string.button_title_delete, interested));
            } else {
                menu.add(0, MENU_REMOVE_FROM_GROUP, 0, getString(R.string.button_title_remove_from_group, interested));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the loader before the adapters are cleared, so no late result is delivered into
        // them.
        destroyLoader(INTERESTED_LOADER);

        if (itemAdapter != null) itemAdapter.clear();
        if (pagerAdapter != null) pagerAdapter.release();

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware search key opens the search field only on pages where search is shown.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem.isVisible()) {
            MenuUtils.expandActionView(searchMenuItem);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at every item.
        if (super.onOptionsItemSelected(item)) return true;
        int itemId = item.getItemId();
        switch (itemId) {
            case SORT_FULL_NAME:
            case SORT_LAST_NAME:
            case SORT_PHONE:
            case SORT_STREET:
            case SORT_CITY:
            case SORT_RETURN_VISITS:
            case SORT_NEXT_VISIT:
                onSortSelected(item);
                return true;

            case android.R.id.home:
                // If the drawer does not consume the home button, the activity closes as
                // cancelled.
                if (!drawerFragment.handleHomeButton()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                break;

            case R.id.action_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case R.id.action_change_list:
                pagerAdapter.runPrimaryAction();
                return true;
            case R.id.action_add_list:
                pagerAdapter.runSecondaryAction();
                return true;

            case R.id.action_preferences:
                openGroupsPreference();
                return true;

            // Not consumed here, so the menu framework expands the search action view.
            case R.id.action_search:
                break;

            case R.id.action_common:
                openCommonPage();
                return true;

            default:
                // Any other item is remembered before dispatch, so a permission request started by
                // the export can replay it later.
                lastMenuId = itemId;
                if (dispatchMenuAction()) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the pending action id, so a permission result arriving after recreation can
        // still replay it.
        lastMenuId = savedInstanceState.getInt(MENU_LAST_MENU_ID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MENU_LAST_MENU_ID, lastMenuId);

        // The drawer position stored here comes back in onCreate as both drawer position and
        // initial page.
        if (saveSelection) {
            outState.putInt("IdItem", getSelectedDrawerPosition());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a grant, the action codes replay the pending menu action, and the sync code
        // refreshes both lists before syncing contacts again. After a denial only the retry code
        // still replays the action.
        if (CommonUtils.checkPermissionResult(this, requestCode, grantResults)) {
            if (requestCode == REQUEST_PERMISSIONS_ACTION || requestCode == REQUEST_PERMISSIONS_ACTION_RETRY) {
                dispatchMenuAction();
            } else if (requestCode == REQUEST_PERMISSIONS_SYNC) {
                pagerAdapter.refreshInterestedPage();
                pagerAdapter.refreshStudentPage();
                openCommonPage();
            }
        } else if (requestCode == REQUEST_PERMISSIONS_ACTION_RETRY) {
            dispatchMenuAction();
        }
    }

    /**
     * Refreshes and reloads both lists. It reports false only while pagerAdapter has not been
     * built.
     */
    @Override
    public boolean isInteractive() {
        if (pagerAdapter != null) {
            pagerAdapter.refreshInterestedPage();
            pagerAdapter.notifyInterestedChanged();
            pagerAdapter.refreshStudentPage();
            pagerAdapter.notifyStudentsChanged();
            return true;
        }
        return false;
    }

    @Override
    public void refresh() {
        reloadLoader();
    }

    /**
     * A loader failure delivers null here; setItems then stores null and the list pages show an
     * empty selector.
     */
    public void onLoadData(Loader loader, List data) {
        switch (loader.getId()) {
            case INTERESTED_LOADER:
                setItems(data);
                break;
        }
    }

    /**
     * Static, so it keeps no reference to the activity beyond the context it is given. The args
     * bundle is not stored.
     */
    public static final class InterestedListLoader extends BackgroundDataLoader {

        private Context context;

        public InterestedListLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
        }

        /**
         * Reads the group choices from interested_groups through a read-only DAO opened for this
         * call. On failure it reports the error and returns null, and the helper is closed either
         * way.
         */
        @Override
        public List loadInBackground() {
            ReportDao dao = new ReportDao(context, true);
            try {
                dao.open();
                return dao.buildChoicesWithAll("interested_groups");
            } catch (Exception e) {
                ErrorReporter.report(e, getContext());
                return null;
            } finally {
                dao.closeHelper();
            }

        }
    }

    /**
     * Holds references to the three page fragments, set both when a fragment is created and when
     * one is re-attached after recreation. Calls for a list fragment that is not attached yet are
     * queued in the pending flags and replayed in onFragmentAttached.
     */
    public static class InterestedPagerAdapter extends TabPagerAdapter {

        private ReportFragment2 returnVisitsFragment = null;
        private EventsFragment interestedFragment = null;
        private EventsFragment studentFragment = null;
        private PublisherArgs publisherData;
        /**
         * Public fields are read by createFragment, so they must be set before the first page is
         * created.
         */
        public DateValue listArgs;
        public String sortQuery;
        private int initialPage;
        public String sortColumn;
        public long parentId;
        /**
         * Two separate queues per list: refresh pending replays refreshData, and reload pending
         * replays reloadData.
         */
        private boolean refreshInterestedPending = false;
        private boolean refreshStudentPending = false;
        private boolean reloadInterestedPending = false;
        private boolean reloadStudentPending = false;

        public boolean multiSelection = false;

        /**
         * Joins the selected ids of both lists with the student ids first. For example, students
         * 4,5 and interested 9 give 4,5,9. When one side is empty the other is returned as it is.
         */
        private String collectSelectedIds() {
            String idsInterested = null;
            String idsStudent = null;

            if (interestedFragment != null) {
                idsInterested = interestedFragment.getSelectedIds();
            }

            if (studentFragment != null) {
                idsStudent = studentFragment.getSelectedIds();
            }

            if (StringUtils.isEmpty(idsInterested)) {
                return idsStudent;
            }
            if (StringUtils.isEmpty(idsStudent)) {
                return idsInterested;
            }
            return idsStudent.concat(",").concat(idsInterested);
        }

        /**
         * Reloads now if the fragment is attached, otherwise marks the reload for
         * onFragmentAttached.
         */
        private void refreshInterestedPage() {
            if (interestedFragment != null) {
                interestedFragment.reloadData();
            } else {
                reloadInterestedPending = true;
            }
        }

        private void refreshStudentPage() {
            if (studentFragment != null) {
                studentFragment.reloadData();
            } else {
                reloadStudentPending = true;
            }
        }

        /**
         * Acts only on the list pages and expects that page's fragment to be attached.
         */
        private void runPrimaryAction() {
            switch (getCurrentPage()) {
                case PAGE_INTERESTED:
                    interestedFragment.primaryAction();
                    break;
                case PAGE_STUDENTS:
                    studentFragment.primaryAction();
                    break;
            }
        }

        private void runSecondaryAction() {
            switch (getCurrentPage()) {
                case PAGE_INTERESTED:
                    interestedFragment.secondaryAction();
                    break;
                case PAGE_STUDENTS:
                    studentFragment.secondaryAction();
                    break;
            }
        }

        /**
         * Finds the fragment of the current page and asks it for the bundle of the clicked row
         * view. It returns null while that fragment is missing.
         */
        private Bundle getCurrentViewBundle(View view) {
            ListActionHandler fragment = null;
            switch (getCurrentPage()) {
                case PAGE_RETURN_VISITS:
                    fragment = returnVisitsFragment;
                    break;
                case PAGE_INTERESTED:
                    fragment = interestedFragment;
                    break;
                case PAGE_STUDENTS:
                    fragment = studentFragment;
                    break;
            }
            if (fragment == null) return null;
            return fragment.bundleFor(view);
        }

        /**
         * Always marks the page as a selection page and stores listArgs with an empty key prefix.
         * Each call makes a new bundle, so the return-visits fragment gets two separate copies.
         */
        private Bundle buildSelectionArgs() {
            Bundle args = new Bundle();
            publisherData.putInBundle(args);
            args.putBoolean("ForSelection", true);
            listArgs.saveTo(args, "");

            return args;
        }

        public InterestedPagerAdapter(AppCompatActivity activity, ViewPager pager, PublisherArgs publisherData, int initialPage) {
            super(activity, pager);
            this.publisherData = publisherData;
            this.initialPage = initialPage;
        }

        /**
         * Captures each new fragment so later calls can reach it. Only the student fragment gets
         * the ARG_FOR_SELECTION argument. Any unknown id yields a plain empty Fragment.
         */
        @Override
        public Fragment createFragment(int id) {
            switch (id) {
                case PAGE_RETURN_VISITS:
                    returnVisitsFragment = new ReportFragment2();
                    returnVisitsFragment.setArguments(buildSelectionArgs());
                    returnVisitsFragment.restoreStateWith(publisherData, buildSelectionArgs(), listArgs);
                    return returnVisitsFragment;
                case PAGE_STUDENTS:
                    Bundle args = new Bundle();
                    args.putBoolean(EventsFragment.ARG_FOR_SELECTION, true);
                    studentFragment = new EventsFragment();
                    studentFragment.setArguments(args);
                    studentFragment.initArgs(sortQuery, sortColumn, parentId, initialPage, multiSelection);

                    return studentFragment;
                case PAGE_INTERESTED:
                    interestedFragment = new EventsFragment();
                    interestedFragment.initArgs(sortQuery, sortColumn, parentId, initialPage, multiSelection);
                    return interestedFragment;
            }
            return new Fragment();
        }

        /**
         * Re-binds fragments restored by the system and replays queued work. A queued refresh runs
         * before a queued reload, and each flag is cleared once it is used.
         */
        @Override
        public void onFragmentAttached(Fragment fragment, int id) {
            switch (id) {
                case PAGE_RETURN_VISITS:
                    returnVisitsFragment = (ReportFragment2) fragment;
                    break;
                case PAGE_STUDENTS: {
                    studentFragment = (EventsFragment) fragment;
                    if (refreshStudentPending) {
                        studentFragment.refreshData();
                        refreshStudentPending = false;
                    }
                    if (reloadStudentPending) {
                        studentFragment.reloadData();
                        reloadStudentPending = false;
                    }
                    break;
                }
                case PAGE_INTERESTED: {
                    interestedFragment = (EventsFragment) fragment;
                    if (refreshInterestedPending) {
                        interestedFragment.refreshData();
                        refreshInterestedPending = false;
                    }
                    if (reloadInterestedPending) {
                        interestedFragment.reloadData();
                        reloadInterestedPending = false;
                    }
                    break;
                }
            }
        }

        /**
         * Search applies only to the list pages; on the return-visits page the query is dropped.
         */
        public void applySearch(String query) {
            switch (getCurrentPage()) {
                case PAGE_STUDENTS:
                    studentFragment.setQuery(query);
                    break;
                case PAGE_INTERESTED:
                    interestedFragment.setQuery(query);
                    break;
            }
        }

        public void exportSelected(ShareMode shareMode, int action, GroupSelection item) {
            switch (getCurrentPage()) {
                case PAGE_STUDENTS:
                    studentFragment.exportItems(shareMode, action, getCurrentPage(), item.getCode());
                    break;
                case PAGE_INTERESTED:
                    interestedFragment.exportItems(shareMode, action, getCurrentPage(), item.getCode());
                    break;
            }
        }

        public void runAction(ShareMode mode, String filter) {
            switch (getCurrentPage()) {
                case PAGE_STUDENTS:
                    studentFragment.runAction(mode, filter);
                    break;
                case PAGE_INTERESTED:
                    interestedFragment.runAction(mode, filter);
                    break;
            }
        }

        /**
         * Unlike the refresh helpers, this sets no pending flag, so a fragment that is not
         * attached misses this filter change.
         */
        public void refreshAllFragments(String sortOrder, String sortField, long idGroup, int drawerPosition) {
            if (studentFragment != null) {
                studentFragment.refreshFilter(sortOrder, sortField, idGroup, drawerPosition);
            }
            if (interestedFragment != null) {
                interestedFragment.refreshFilter(sortOrder, sortField, idGroup, drawerPosition);
            }
        }

        /**
         * Refreshes now or defers until attach, then marks the activity result OK. A later
         * setResult, such as the cancel paths, replaces that mark.
         */
        public void notifyInterestedChanged() {
            if (interestedFragment != null) {
                interestedFragment.refreshData();
            } else {
                refreshInterestedPending = true;
            }

            activity.setResult(Activity.RESULT_OK);
        }

        /**
         * Lets the fragment react to the saved id, then refreshes the list as
         * notifyInterestedChanged does.
         */
        public void onInterestedSaved(long id) {
            if (interestedFragment != null) {
                interestedFragment.onItemSaved(id);
            }
            notifyInterestedChanged();
        }

        public void notifyStudentsChanged() {
            if (studentFragment != null) {
                studentFragment.refreshData();
            } else {
                refreshStudentPending = true;
            }

            activity.setResult(Activity.RESULT_OK);
        }

        /**
         * Student counterpart of onInterestedSaved; it also ends by marking the activity result
         * OK.
         */
        public void onStudentSaved(long id) {
            if (studentFragment != null) {
                studentFragment.onItemSaved(id);
            }
            notifyStudentsChanged();
        }

    }

}
