/*
 * Puts a Spinner into the activity's action bar as its custom view. Its closed face shows the
 * title over a subtitle line, and its drop-down lists GroupSelection entries. setItems picks an
 * entry through selectGroup and selectItem; the Spinner's callback then saves that entry's groupId
 * under selectedGroup and informs the SelectListener. The shared initial flag carries "selected by
 * code" through that asynchronous callback. getSelectedId falls back to the saved id while nothing
 * is selected, and getGroupIdAt falls back to getSelectedId for pages without a slot.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.service.common.CommonUtils.GroupSelection;
import com.service.reports.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolbar's selector: a title over the selected entry (or a given subtitle) that opens the
 * list of entries (GroupSelection). The selected id is kept in the preferences file named by the
 * caller, and per page slots keep an id for pages that follow their own selection.
 */
public class GoalLoader {

	public interface SelectListener {
		/**
		 * initial is true for selections made by the code while it sets the selector up.
		 */
		void onSelected(int position, long id, boolean initial);
	}

	private static final String KEY_SELECTED = "selectedGroup";

	private final SharedPreferences prefs;
	private final long defaultId;
	private final Spinner spinner;
	private final EntryAdapter entries = new EntryAdapter();
	private final List<Long> pageIds = new ArrayList<>();
	private SelectListener listener;
	private String title = "";
	private CharSequence subtitle;
	private boolean initial = false;

	public GoalLoader(AppCompatActivity activity, String prefName) {
		this(activity, 0L, prefName);
	}

	public GoalLoader(AppCompatActivity activity, TabPagerAdapter pager, String prefName) {
		this(activity, 0L, prefName);
	}

	public GoalLoader(AppCompatActivity activity, TabPagerAdapter pager, long defaultId, String prefName) {
		this(activity, defaultId, prefName);
	}

	/**
	 * The Spinner takes the action bar's themed context so it is styled like the toolbar; without
	 * an action bar it is still created, but this class places it nowhere.
	 */
	public GoalLoader(AppCompatActivity activity, long defaultId, String prefName) {
		this.defaultId = defaultId;
		this.prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		ActionBar actionBar = activity.getSupportActionBar();
		spinner = new Spinner(actionBar != null ? actionBar.getThemedContext() : activity);
		spinner.setAdapter(entries);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The flag is read and cleared before the listener runs, so only the one selection
				// that selectItem set up is reported as initial.
				boolean wasInitial = initial;
				initial = false;
				// id is the entry's groupId (EntryAdapter.getItemId), so the saved value is the
				// one getSelectedId falls back to later.
				prefs.edit().putLong(KEY_SELECTED, id).apply();
				if (listener != null) {
					listener.onSelected(position, id, wasInitial);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(spinner);
		}
	}

	/**
	 * A view with a title and a subtitle line, for toolbars.
	 */
	public static View createTitleView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.toolbar_title, null);
	}

	public void setOnSelectListener(SelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows these entries under the title and selects the saved one (or the first).
	 */
	public void setItems(String title, List items) {
		setItems(title, null, items, getSelectedId());
	}

	/**
	 * Shows these entries under the title with this subtitle (null: the selected entry's name)
	 * and selects the entry with this id. A null list shows the title alone.
	 */
	public void setItems(String title, CharSequence subtitle, List items, long selectedId) {
		this.title = title;
		this.subtitle = subtitle;
		entries.items = items == null ? new ArrayList() : items;
		entries.notifyDataSetChanged();
		// With one entry or none there is nothing to choose, so the selector stays closed; on an
		// empty list selectGroup selects nothing.
		spinner.setEnabled(items != null && items.size() > 1);
		selectGroup(selectedId, true);
	}

	public void setSubtitle(CharSequence subtitle) {
		this.subtitle = subtitle;
		entries.notifyDataSetChanged();
	}

	/**
	 * While loading the selector cannot be opened.
	 */
	public void setLoading(boolean loading) {
		spinner.setEnabled(!loading && entries.getCount() > 1);
	}

	/**
	 * Shows this subtitle, and lets the selector open only while saving is possible.
	 */
	public void setSaveButton(boolean enabled, String subtitle) {
		setSubtitle(subtitle);
		spinner.setEnabled(enabled && entries.getCount() > 1);
	}

	public GroupSelection getSelectedGroup() {
		int position = getSelectedPosition();
		return position < 0 ? null : entries.getItem(position);
	}

	public int getSelectedPosition() {
		int position = spinner.getSelectedItemPosition();
		// After the entries are replaced by a shorter list, the Spinner may still hold a larger
		// position, and that also gives -1.
		return position < entries.getCount() ? position : -1;
	}

	/**
	 * The selected id; before any entries, the id saved last time (or the default).
	 */
	public long getSelectedId() {
		GroupSelection group = getSelectedGroup();
		return group != null ? group.groupId : prefs.getLong(KEY_SELECTED, defaultId);
	}

	public String getSelectedTitle() {
		GroupSelection group = getSelectedGroup();
		return group == null ? title : group.toString();
	}

	public CharSequence getSelectedSummary() {
		return subtitle != null ? subtitle : getSelectedTitle();
	}

	/**
	 * Selects the entry with this id; initial selections reach the listener with initial true.
	 */
	public void selectGroup(long id, boolean initial) {
		// Example: with entries of ids 5 and 7, id 7 selects position 1, and id 9 matches neither
		// and selects position 0.
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i).groupId == id) {
				selectItem(i, initial);
				return;
			}
		}
		if (entries.getCount() > 0) {
			selectItem(0, initial);
		}
	}

	public void selectItem(int position, boolean initial) {
		// Spinner fires no callback when the position does not change, so the flag is raised only
		// for a real change; otherwise it would stay raised and mark the user's next choice as
		// initial.
		this.initial = initial && spinner.getSelectedItemPosition() != position;
		spinner.setSelection(position);
		entries.notifyDataSetChanged();
	}

	public void selectGroupByName(String name) {
		for (int i = 0; i < entries.getCount(); i++) {
			// When no name matches, the current selection stays; a match is reported with initial
			// false.
			if (entries.getItem(i).toString() != null && entries.getItem(i).toString().equals(name)) {
				selectItem(i, false);
				return;
			}
		}
	}

	/**
	 * The id kept for this page; the selected id when none was kept.
	 */
	public long getGroupIdAt(int page) {
		// Example: after setGroupAt(2, 7) on no slots, the slots are [null, null, 7]; page 2 gives
		// 7, and pages 0, 1 and 3 give the selected id.
		return page < pageIds.size() && pageIds.get(page) != null ? pageIds.get(page) : getSelectedId();
	}

	public void setGroupAt(int page, long id) {
		// Pads with empty slots so a page can be set before the pages to its left.
		while (pageIds.size() <= page) {
			pageIds.add(null);
		}
		pageIds.set(page, id);
	}

	public void clear() {
		// The saved selection stays in the preferences, and the page slots are dropped so every
		// page falls back to the selected id.
		entries.items = new ArrayList();
		entries.notifyDataSetChanged();
		pageIds.clear();
	}

	private class EntryAdapter extends BaseAdapter {
		List items = new ArrayList();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public GroupSelection getItem(int position) {
			return (GroupSelection) items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).groupId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed face shows the title, then either the fixed subtitle or, when there is
			// none, the name of the entry at position.
			View view = convertView != null ? convertView : createTitleView(parent.getContext());
			((TextView) view.findViewById(R.id.title)).setText(title);
			TextView sub = view.findViewById(R.id.subtitle);
			sub.setText(subtitle != null ? subtitle : getItem(position).toString());
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
			view.setText(getItem(position).toString());
			// isDisabled only changes how the row is drawn here.
			view.setEnabled(!getItem(position).isDisabled());
			return view;
		}
	}
}
