package database;

import android.content.Context;
import android.database.Cursor;

import adapter.SuggestionAdapter;

/**
 * Rows of interested people. Without a string converter, a row converts to the text of the
 * column named by nameColumn (the name shown in an auto-complete field).
 */
public class InterestedAdapter extends SuggestionAdapter {

	private final String nameColumn;

	public InterestedAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String nameColumn) {
		super(context, layout, c, from, to, flags);
		this.nameColumn = nameColumn;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		if (getCursorToStringConverter() == null && cursor != null) {
			return cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
		}
		return super.convertToString(cursor);
	}
}
