package events;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.service.reports.R;
import com.service.reports.ReportDao;
import com.service.reports.ReportHelper;

import database.InterestedAdapter;
import database.ThumbnailLoader;
import files.FileUtils;
import files.FileUtils.ShareMode;
import lists.ListActionHandler;
import sheets.SheetBuilder;
import util.ErrorReporter;

/**
 * One page of InterestedListActivity: the interested people, or the students when created with
 * ARG_FOR_SELECTION. Rows are filtered by group, drawer option (0 all, 1 favourites, 2 with a
 * next visit, 3 without) and search text. In multi-selection the rows are checked instead of
 * opened.
 */
public class EventsFragment extends ListActionHandler implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument set on the students page.
	 */
	public static final String ARG_FOR_SELECTION = "ForSelection";

	private String sortOrder;
	private String sortField;
	private long idGroup = -2L;
	private int option;
	private boolean multiSelection;
	private String query = "";
	private long savedId = 0L;

	private InterestedAdapter adapter;
	private ThumbnailLoader thumbnails;

	public void initArgs(String sortOrder, String sortField, long idGroup, int option, boolean multiSelection) {
		this.sortOrder = sortOrder;
		this.sortField = sortField;
		this.idGroup = idGroup;
		this.option = option;
		this.multiSelection = multiSelection;
	}

	private boolean isStudentList() {
		return getArguments() != null && getArguments().getBoolean(ARG_FOR_SELECTION, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			initArgs(savedInstanceState.getString("sortOrder"), savedInstanceState.getString("sortField"),
					savedInstanceState.getLong("idGroup"), savedInstanceState.getInt("option"),
					savedInstanceState.getBoolean("multiSelection"));
			query = savedInstanceState.getString("query", "");
		}
		thumbnails = new ThumbnailLoader(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView list = getListView();
		list.setChoiceMode(multiSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		setEmptyText(getString(R.string.interested_list_empty));
		adapter = ReportHelper.buildInterestedAdapter(getActivity(), thumbnails, "FullName");
		setListAdapter(adapter);
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sortOrder", sortOrder);
		outState.putString("sortField", sortField);
		outState.putLong("idGroup", idGroup);
		outState.putInt("option", option);
		outState.putBoolean("multiSelection", multiSelection);
		outState.putString("query", query);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		thumbnails.release();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!multiSelection) {
			Cursor cursor = (Cursor) adapter.getItem(position);
			((ListItemClickListener) getActivity()).onCursorItemSelected(cursor, v, position, false);
		}
	}

	/**
	 * Ids of the checked rows, comma separated ("" when none).
	 */
	public String getSelectedIds() {
		if (getView() == null) {
			return "";
		}
		StringBuilder ids = new StringBuilder();
		for (long id : getListView().getCheckedItemIds()) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append(id);
		}
		return ids.toString();
	}

	/**
	 * Rebuilds the adapter (contacts permission may have changed) and queries again.
	 */
	public void reloadData() {
		if (getView() != null) {
			adapter = ReportHelper.buildInterestedAdapter(getActivity(), thumbnails, "FullName");
			setListAdapter(adapter);
		}
		refreshData();
	}

	public void refreshData() {
		if (isAdded()) {
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
	}

	/**
	 * Multi-selection: inverts the checks.
	 */
	public void primaryAction() {
		ListView list = getListView();
		for (int i = 0; i < list.getCount(); i++) {
			list.setItemChecked(i, !list.isItemChecked(i));
		}
	}

	/**
	 * Multi-selection: checks every row.
	 */
	public void secondaryAction() {
		ListView list = getListView();
		for (int i = 0; i < list.getCount(); i++) {
			list.setItemChecked(i, true);
		}
	}

	public void setQuery(String text) {
		String value = text == null ? "" : text;
		if (!value.equals(query)) {
			query = value;
			refreshData();
		}
	}

	public void refreshFilter(String sortOrder, String sortField, long idGroup, int option) {
		initArgs(sortOrder, sortField, idGroup, option, multiSelection);
		refreshData();
	}

	/**
	 * Selects the saved row once the list has been queried again.
	 */
	public void onItemSaved(long id) {
		savedId = id;
	}

	/**
	 * Export or share of the rows shown; the detail actions add phones, e-mail and notes.
	 */
	public void exportItems(ShareMode mode, int action, long pageId, String groupName) {
		boolean detail = action == R.id.action_export_detail || action == R.id.action_share_detail;
		export(mode, query, idGroup, option, detail, groupName);
	}

	/**
	 * Export or share of every active person of this page matching filter (null: all).
	 */
	public void runAction(ShareMode mode, String filter) {
		export(mode, filter, -2L, 0, true, null);
	}

	private void export(final ShareMode mode, final String filter, final long group, final int filterOption,
			final boolean detail, final String subtitle) {
		final Activity activity = getActivity();
		final String order = sortOrder;
		final boolean student = isStudentList();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReportDao dao = new ReportDao(activity, true);
				try {
					dao.open();
					Cursor source = dao.getInterestedCursor(order, filter, group, filterOption, Boolean.valueOf(student));
					SheetBuilder sheet = new SheetBuilder(activity, source);
					sheet.addColumn("FullName", R.string.full_name, 3f);
					sheet.addColumn("Street", R.string.label_street, 3f);
					sheet.addColumn("City", R.string.label_city, 2f);
					sheet.addColumn("PhoneMobile", R.string.label_phone_mobile, 2f);
					if (detail) {
						sheet.addColumn("PhoneHome", R.string.label_phone_home, 2f);
						sheet.addColumn("PhoneWork", R.string.label_phone_work, 2f);
						sheet.addColumn("Email", R.string.label_email, 3f);
						sheet.addColumn("GroupDesc", R.string.label_group, 2f);
						sheet.addColumn("Notes", R.string.notes, 4f);
					}
					String title = activity.getString(student ? R.string.title_students_main : R.string.title_interested_main);
					FileUtils.exportSheet(mode, source, sheet, null, null, activity, title, subtitle, 7303,
							R.drawable.publish_icon, null, ReportHelper.getServiceReportsTitle(activity));
					source.close();
				} catch (Exception ex) {
					ErrorReporter.report(ex, activity);
				} finally {
					dao.closeHelper();
				}
			}
		}).start();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new InterestedLoader(getActivity(), sortOrder, query, idGroup, option, isStudentList());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.changeCursor(cursor);
		if (savedId != 0L && cursor != null && cursor.moveToFirst()) {
			do {
				if (cursor.getLong(cursor.getColumnIndexOrThrow("_id")) == savedId) {
					getListView().setSelection(cursor.getPosition());
					break;
				}
			} while (cursor.moveToNext());
			savedId = 0L;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	/**
	 * Queries the page's rows in the background; getCount runs the query there.
	 */
	public static final class InterestedLoader extends AsyncTaskLoader<Cursor> {
		private final String order;
		private final String filter;
		private final long idGroup;
		private final int option;
		private final boolean student;

		public InterestedLoader(Context context, String order, String filter, long idGroup, int option, boolean student) {
			super(context);
			this.order = order;
			this.filter = filter;
			this.idGroup = idGroup;
			this.option = option;
			this.student = student;
		}

		@Override
		protected void onStartLoading() {
			forceLoad();
		}

		@Override
		public void onCanceled(Cursor cursor) {
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		public Cursor loadInBackground() {
			ReportDao dao = new ReportDao(getContext(), true);
			try {
				dao.open();
				Cursor cursor = dao.getInterestedCursor(order, filter, idGroup, option, Boolean.valueOf(student));
				if (cursor != null) {
					cursor.getCount();
				}
				return cursor;
			} catch (Exception e) {
				ErrorReporter.report(e, getContext());
				return null;
			} finally {
				dao.closeHelper();
			}
		}
	}
}
