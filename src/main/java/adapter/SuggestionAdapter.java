/*
 * Passes every argument unchanged to SimpleCursorAdapter, which inflates layout for each row and
 * binds the cursor columns named in from to the view ids in to, pairing them by position.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Cursor adapter for lists and auto-complete fields. Filtering runs through the inherited
 * setFilterQueryProvider / setCursorToStringConverter; rows are bound with setViewBinder.
 */
public class SuggestionAdapter extends SimpleCursorAdapter {

	public SuggestionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}
}
