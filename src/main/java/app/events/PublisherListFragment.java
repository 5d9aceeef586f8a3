/*
 * Lists publishers by FullName in a ListView, as single or multiple choice depending on setup,
 * filled by loader 0. The loader runs a read-only ReportDao query on a background thread, using
 * the order, search text and option captured when the loader was created. It copies the rows into
 * memory before the connection closes, so every query change goes through reloadData, which
 * restarts the loader. After each load the row whose id selectRecord stored is checked again;
 * exportList writes the rows to a sheet on a new thread.
 */
package app.events;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.CommonUtils;
import com.service.reports.R;
import com.service.reports.ReportDao;

import files.FileUtils;
import lists.ListActionHandler;
import loaders.DataLoader;
import sheets.SheetBuilder;
import util.ErrorReporter;

/**
 * The publishers list page: the active or the disabled publishers (the option id -2 or -3), in the
 * order and with the search text the activity gives, as a single or a multiple choice list.
 */
public class PublisherListFragment extends ListActionHandler implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final long OPTION_DISABLED = -3L;
	private String order;
	private long optionId = -2L;
	private boolean multi;
	private long selectedId = -1;
	private SimpleCursorAdapter adapter;

	public void setup(String order, String sortField, long optionId, boolean multi) {
		this.order = order;
		this.optionId = optionId;
		this.multi = multi;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// multi must be set by setup before the view is created; changeQuery passes the current
		// multi back, so the layout and choice mode chosen here stay.
		adapter = new SimpleCursorAdapter(getActivity(), multi ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_activated_1,
				null, new String[]{"FullName"}, new int[]{android.R.id.text1}, 0);
		setListAdapter(adapter);
		getListView().setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String sortOrder = order;
		final String search = searchText;
		// Option -3 asks for the disabled publishers; every other option id is passed with the
		// disabled flag false.
		final CommonUtils.GroupSelection selection = new CommonUtils.GroupSelection(optionId, null, optionId == OPTION_DISABLED);
		return new DataLoader<Cursor>(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				ReportDao dao = new ReportDao(getContext(), true);
				try {
					dao.open();
					return copyOf(dao.getPublishersFiltered(sortOrder, search, selection));
				} catch (Exception e) {
					ErrorReporter.report(e, getContext());
					return null;
				} finally {
					// closeHelper runs on both success and failure; the copied rows no longer need
					// the connection.
					dao.closeHelper();
				}
			}
		};
	}

	/** The rows in memory, so that the list outlives the database connection. */
	private static Cursor copyOf(Cursor cursor) {
		if (cursor == null)
			return null;
		try {
			// Integer columns keep long values so CursorAdapter can read _id as the row id; every
			// other column becomes text, and a NULL stays null.
			MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
			while (cursor.moveToNext()) {
				Object[] row = new Object[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i);
				copy.addRow(row);
			}
			return copy;
		} finally {
			// The source cursor is closed here on every path, also when copying throws.
			cursor.close();
		}
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// selectedId stays set after a match, so each later reload marks the same row again until
		// clearSelection resets it.
		if (selectedId != -1 && data != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItemId(i) == selectedId) {
					getListView().setItemChecked(i, true);
					getListView().setSelection(i);
					break;
				}
			}
		}
	}

	/** Queries the publishers again. */
	public void reloadData() {
		if (isAdded())
			LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	/** Draws the rows again (their thumbnails or names may have changed). */
	public void refreshData() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void syncItems() {
		reloadData();
	}

	public void clearSelection() {
		selectedId = -1;
		if (isAdded()) {
			getListView().clearChoices();
			refreshData();
		}
	}

	/** Marks this publisher in the list once it is loaded (a new or edited one). */
	public void selectRecord(long id) {
		selectedId = id;
		reloadData();
	}

	public void filter(String text) {
		// null becomes empty text, so the next loader always receives a string.
		searchText = text == null ? "" : text;
		reloadData();
	}

	public void changeQuery(String order, String sortField, long optionId) {
		setup(order, sortField, optionId, multi);
		reloadData();
	}

	/** Writes the list as a sheet (names and notes) and saves (Export) or sends (Share) it. */
	public void exportList(final FileUtils.ShareMode mode, final int action, final CharSequence title, final CharSequence summary) {
		final Activity activity = getActivity();
		final Cursor cursor = adapter == null ? null : adapter.getCursor();
		if (activity == null || cursor == null)
			return;
		final FileUtils.FileSource folder = FileUtils.getFileSource(activity);
		// For Export the folder must grant access first; when requestAccess returns false, this
		// call writes nothing.
		if (mode == FileUtils.ShareMode.Export && !folder.requestAccess(activity, 8501))
			return;
		// The sheet is built and written off the main thread; failures are shown through
		// ErrorReporter.showError instead of being thrown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SheetBuilder sheet = new SheetBuilder(activity, cursor);
					sheet.addColumn("FullName", R.string.publisher_noun, 3f);
					sheet.addColumn("Notes", R.string.imp_notes, 3f);
					String fileTitle = String.valueOf(title);
					// The subtitle is the title alone, or "title - summary" when a summary is
					// given.
					FileUtils.exportSheet(mode, cursor, sheet, folder, null, activity, fileTitle,
							summary == null ? fileTitle : fileTitle + " - " + summary, action, 0, null, activity.getString(R.string.app_name));
				} catch (Exception e) {
					ErrorReporter.showError(e, activity);
				}
			}
		}).start();
	}
}
