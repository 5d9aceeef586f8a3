/*
 * Reads cursor column types through Cursor.getType and returns a ListView's checked position.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.ListView;

/**
 * Cursor and list helpers from API 11 on (Cursor.getType).
 */
public class CompatApi11 {
	/**
	 * Type codes of CommonUtils.cursorToBundleClose: 1 int, 2 float, 3 string, 8 long. Integer
	 * columns holding row ids ("_id", "idGroup", "IdParent"...) are longs, because callers read
	 * them with getLong; other integer columns are ints (read with getInt). Nulls and blobs get 0
	 * and are skipped.
	 */
	public static int[] getColumnTypes(Cursor cursor) {
		// getType reads the current row, so the cursor must be on a row; a column that is NULL in
		// that row gets 0.
		int[] types = new int[cursor.getColumnCount()];
		for (int i = 0; i < types.length; i++) {
			switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_INTEGER:
					String name = cursor.getColumnName(i);
					// The id test ignores case and checks only the first two letters: "idGroup"
					// and "IdParent" give 8, and an integer "Hours" column gives 1.
					types[i] = name.equals("_id") || name.regionMatches(true, 0, "id", 0, 2) ? 8 : 1;
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					types[i] = 2;
					break;
				case Cursor.FIELD_TYPE_STRING:
					types[i] = 3;
					break;
				default:
					types[i] = 0;
			}
		}
		return types;
	}

	public static int getCheckedPosition(ListView listView) {
		return listView.getCheckedItemPosition();
	}
}
