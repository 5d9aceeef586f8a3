/*
 * Shows drawer entries in a single-choice ListView built in code, and passes taps to the hosting
 * activity through NavigationDrawerCallbacks. onCreateView must run before setUp, because setUp
 * fills the list view and finds the activity's container and DrawerLayout. The current selection
 * lives only in the list view's checked position, which selectItemAt, getSelectedItem and
 * refreshItems write or read. The drawer closes only when a selection asks for it;
 * handleHomeButton opens or closes it by hand.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import ui.DrawerAdapter;
import ui.DrawerAdapter.DrawerItem;

/**
 * The navigation drawer: a list of DrawerItem rows. A tap selects the row, closes the drawer and
 * tells the activity (onGroupSelected); a long press asks it (onDrawerItemLongClick).
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * The hosting activity implements this to hear about taps; a long press returns true when the
	 * activity handled it.
	 */
	public interface NavigationDrawerCallbacks {
		void onGroupSelected(DrawerItem item);

		boolean onDrawerItemLongClick(DrawerItem item);
	}

	/**
	 * Null while detached, or when the activity does not implement the interface; every use checks
	 * for null first.
	 */
	private NavigationDrawerCallbacks callbacks;
	private ListView listView;
	private DrawerAdapter adapter;
	private DrawerLayout drawerLayout;
	private View container;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof NavigationDrawerCallbacks) {
			callbacks = (NavigationDrawerCallbacks) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		listView = new ListView(inflater.getContext());
		listView.setBackgroundColor(Color.WHITE);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row is checked and the drawer closed before the activity is told, so
				// getSelectedItem already returns the tapped entry inside the callback.
				selectItemAt(position, true);
				if (callbacks != null) {
					callbacks.onGroupSelected(adapter.getItem(position));
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Disabled rows never reach the activity, and returning false leaves the press
				// unconsumed.
				return callbacks != null && adapter.isEnabled(position)
						&& callbacks.onDrawerItemLongClick(adapter.getItem(position));
			}
		});
		return listView;
	}

	/**
	 * Fills the drawer (fragmentId is this fragment's view in drawerLayout) and selects the entry
	 * with selectedId. The home button opens and closes it.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, List items, long selectedId) {
		Activity activity = getActivity();
		this.container = activity.findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		adapter = new DrawerAdapter(activity, items);
		listView.setAdapter(adapter);
		// The null check sets the toggle up only once, so a later setUp replaces the entries
		// without adding a second drawer listener.
		if (drawerToggle == null && activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
			}
			// The two framework strings are the open and close descriptions the toggle announces
			// for accessibility.
			drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, android.R.string.ok, android.R.string.cancel);
			drawerLayout.addDrawerListener(drawerToggle);
			drawerToggle.syncState();
		}
		// Passing false keeps the drawer as it is during the first selection.
		selectItemById(selectedId, false);
	}

	/**
	 * Selects the entry with this id; false when no entry has it.
	 */
	public boolean selectItemById(long id, boolean closeDrawer) {
		// Before setUp the adapter is null and the loop returns false at once. Disabled rows are
		// skipped even when their id matches, so the first enabled match wins.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.isEnabled(i) && adapter.getItem(i).getId() == id) {
				selectItemAt(i, closeDrawer);
				return true;
			}
		}
		return false;
	}

	public void selectItemAt(int position, boolean closeDrawer) {
		// A position past the end leaves the check unchanged, but the drawer can still close.
		if (adapter != null && position < adapter.getCount()) {
			listView.setItemChecked(position, true);
		}
		if (closeDrawer && drawerLayout != null && container != null) {
			drawerLayout.closeDrawer(container);
		}
	}

	public DrawerItem getSelectedItem() {
		int position = listView == null ? ListView.INVALID_POSITION : listView.getCheckedItemPosition();
		// Null before the view exists, before setUp, with nothing checked, or when the checked
		// position lies past a shortened list.
		if (adapter == null || position == ListView.INVALID_POSITION || position >= adapter.getCount()) {
			return null;
		}
		return adapter.getItem(position);
	}

	public long getCurrentItemId() {
		DrawerItem item = getSelectedItem();
		// -1 stands for no selection.
		return item == null ? -1L : item.getId();
	}

	public void clearSelection() {
		if (listView != null) {
			listView.clearChoices();
			listView.requestLayout();
		}
	}

	/**
	 * With selectable false only the action entries can be tapped.
	 */
	public void setSelectable(boolean selectable) {
		if (adapter != null) {
			adapter.setSelectable(selectable);
		}
	}

	/**
	 * Shows the entries again, with their changed visibility.
	 */
	public void refreshItems() {
		if (adapter != null) {
			// The item is taken before the refresh because positions can shift when entries change
			// visibility. It is found again by id afterwards, and the selection stays cleared if
			// it is gone or disabled.
			DrawerItem selected = getSelectedItem();
			adapter.refresh();
			clearSelection();
			if (selected != null) {
				selectItemById(selected.getId(), false);
			}
		}
	}

	/**
	 * The home button opens or closes the drawer; false when there is no drawer to toggle.
	 */
	public boolean handleHomeButton() {
		// Both are set only by setUp, so before it the caller handles the home button itself.
		if (drawerLayout == null || container == null) {
			return false;
		}
		if (drawerLayout.isDrawerOpen(container)) {
			drawerLayout.closeDrawer(container);
		} else {
			drawerLayout.openDrawer(container);
		}
		return true;
	}
}
