/*
 * Adds an addColumn overload that takes a string resource for the title and resolves it through
 * addLocalized with the stored context.
 */
package sheets;

import android.content.Context;
import android.database.Cursor;

import spreadsheet.ColumnWidths;

/**
 * The columns of a list export: cursor column, title resource and relative width.
 */
public class SheetBuilder extends ColumnWidths {

	public SheetBuilder(Context context, Cursor cursor) {
		super(context, cursor);
	}

	public void addColumn(String column, int titleRes, float width) {
		addLocalized(column, titleRes, width);
	}
}
