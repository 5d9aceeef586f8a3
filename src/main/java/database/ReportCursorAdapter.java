package database;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose header rows (the month and "upcoming visits" rows, which the
 * return-visit queries return with _id 0) use the header layout.
 */
public class ReportCursorAdapter extends SimpleCursorAdapter {
	private final int headerLayout;

	public ReportCursorAdapter(Context context, int layout, int headerLayout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
		this.headerLayout = headerLayout;
	}

	private static boolean isHeader(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id")) == 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return isHeader(cursor) ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isHeader(cursor)) {
			return LayoutInflater.from(context).inflate(headerLayout, parent, false);
		}
		return super.newView(context, cursor, parent);
	}
}
