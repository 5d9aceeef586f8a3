/*
 * Drives a cursor-backed list page: the subclass supplies the adapter and the loader callbacks,
 * while this base keeps the keyword and the search text. It packs those two values with the
 * subclass's own state into the loader arguments, then feeds each finished cursor into a
 * CursorAdapter. applyArguments starts loader 0 once, and refresh replaces it using arguments
 * rebuilt from the current fields. Row taps and context menus are forwarded to the hosting
 * activity when it implements ListItemClickListener, and the view helpers map a view inside a row
 * back to that row's data.
 */
package lists;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;

/**
 * Base of the list pages: a ListFragment whose cursor comes from loader 0 (the subclass is its
 * LoaderCallbacks) with the arguments that saveState writes, and whose row taps and context
 * menus go to the activity as a ListItemClickListener.
 */
public abstract class ListActionHandler extends ListFragment {

	/**
	 * These keys are shared by the saved state and the loader arguments, so a loader reading its
	 * Bundle sees the same values a restore would.
	 */
	public static final String KEY_KEYWORD = "keyword";
	public static final String KEY_SEARCH_TEXT = "searchText";

	/**
	 * Implemented by the activities that host a list page.
	 */
	public interface ListItemClickListener {
		void onCursorItemSelected(Cursor cursor, View view, int position, boolean longPress);

		void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
	}

	/**
	 * Set in onAttach before the superclass runs, so subclass code can use it from attachment on.
	 */
	protected Context context;

	protected String keyword;

	/**
	 * Starts empty rather than null, and restoreSavedState falls back to empty when the key is
	 * absent; keyword has no such default and may be null.
	 */
	protected String searchText = "";

	@Override
	public void onAttach(Context context) {
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			restoreSavedState(savedInstanceState);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without this registration the list never raises onCreateContextMenu, so the activity's
		// onCreateItemContextMenu would not be called.
		registerForContextMenu(getListView());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The subclass writes first, so the keyword and search text put after it win over any
		// value it stored under the same keys.
		saveState(outState);
		outState.putString(KEY_KEYWORD, keyword);
		outState.putString(KEY_SEARCH_TEXT, searchText);
	}

	/**
	 * Reads the keyword, the search text and then the subclass's state (restoreState).
	 */
	public void restoreSavedState(Bundle savedInstanceState) {
		keyword = savedInstanceState.getString(KEY_KEYWORD);
		searchText = savedInstanceState.getString(KEY_SEARCH_TEXT, "");
		restoreState(savedInstanceState);
	}

	public void restoreState(Bundle savedInstanceState) {
	}

	public void saveState(Bundle outState) {
	}

	/**
	 * The loader's arguments: the fragment's saved state with the keyword and the search text.
	 */
	public Bundle arguments() {
		Bundle args = new Bundle();
		// Reuses the save path so the arguments carry exactly what a saved state would; the two
		// keys written after this call are already in it.
		onSaveInstanceState(args);
		args.putString(KEY_KEYWORD, keyword);
		args.putString(KEY_SEARCH_TEXT, searchText);
		return args;
	}

	/**
	 * Starts loader 0 with these arguments, or hands over the cursor it already has.
	 */
	public void applyArguments(Bundle args) {
		// If loader 0 already exists, initLoader keeps it and its cursor and ignores these args.
		// The cast throws ClassCastException unless the subclass implements LoaderCallbacks.
		LoaderManager.getInstance(this).initLoader(0, args, (LoaderManager.LoaderCallbacks) this);
	}

	/**
	 * Queries again with the current arguments.
	 */
	public void refresh() {
		// Does nothing while the fragment is not added. Unlike initLoader, restartLoader discards
		// the current loader so the fresh arguments take effect.
		if (isAdded()) {
			LoaderManager.getInstance(this).restartLoader(0, arguments(), (LoaderManager.LoaderCallbacks) this);
		}
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		ListAdapter adapter = getListAdapter();
		// changeCursor closes the cursor it replaces; an adapter that is not a CursorAdapter is
		// left alone.
		if (adapter instanceof CursorAdapter) {
			((CursorAdapter) adapter).changeCursor(data);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		ListAdapter adapter = getListAdapter();
		// swapCursor(null) detaches the cursor without closing it, leaving that to the loader
		// being reset.
		if (adapter instanceof CursorAdapter) {
			((CursorAdapter) adapter).swapCursor(null);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		// The adapter's getItem hands back its cursor moved to this row; taps are always reported
		// with longPress false.
		if (activity instanceof ListItemClickListener) {
			((ListItemClickListener) activity).onCursorItemSelected(
					(Cursor) getListAdapter().getItem(position), v, position, false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Activity activity = getActivity();
		if (activity instanceof ListItemClickListener) {
			((ListItemClickListener) activity).onCreateItemContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * The row (as a Bundle of its columns) that holds this view, such as a button inside the row;
	 * null when the view is in no row.
	 */
	public Bundle bundleFor(View view) {
		int position = getListView().getPositionForView(view);
		if (position == ListView.INVALID_POSITION) {
			return null;
		}
		// Relies on the adapter returning a Cursor positioned on the row, as CursorAdapter does.
		return CommonUtils.cursorToBundle((Cursor) getListAdapter().getItem(position));
	}

	/**
	 * The _id of the row that holds this view; 0 when the view is in no row.
	 */
	public long getIdForView(View view) {
		int position = getListView().getPositionForView(view);
		// The id comes from the adapter's getItemId for that position.
		return position == ListView.INVALID_POSITION ? 0 : getListAdapter().getItemId(position);
	}
}
