/*
 * Collects export columns in three parallel lists holding the name, title and width of each
 * column. addLabeled appends to all three together, so index i means the same column in every
 * getter.
 */
package spreadsheet;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of an export, in order: cursor column name, title and relative width.
 */
public class ColumnWidths {
	protected final Context context;
	/**
	 * Only addLabeled writes these lists, which keeps their lengths equal; duplicate column names
	 * are allowed and simply appear twice.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<String> titles = new ArrayList<String>();
	private final List<Float> widths = new ArrayList<Float>();

	public ColumnWidths(Context context, Cursor cursor) {
		this.context = context;
	}

	public void addLabeled(String column, String title, float width) {
		names.add(column);
		titles.add(title);
		widths.add(width);
	}

	/** A column with no title. */
	public void addColumn(String column, float width) {
		addLabeled(column, "", width);
	}

	public void addLocalized(String column, int titleRes, float width) {
		addLabeled(column, context.getString(titleRes), width);
	}

	public int size() {
		return names.size();
	}

	public String getName(int index) {
		// Valid indexes run from 0 to size() - 1; anything else throws IndexOutOfBoundsException.
		return names.get(index);
	}

	public String getTitle(int index) {
		return titles.get(index);
	}

	public float getWidth(int index) {
		return widths.get(index);
	}
}
