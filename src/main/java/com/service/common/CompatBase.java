/*
 * Gives type code 3 to every column, and returns a ListView's checked position and the text of the
 * checked item.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.ListView;

/**
 * Cursor and list helpers for the oldest platforms. Without Cursor.getType every column is read as
 * text (type code 3 of CommonUtils.cursorToBundleClose).
 */
public class CompatBase {
	public static int[] getColumnTypes(Cursor cursor) {
		int[] types = new int[cursor.getColumnCount()];
		for (int i = 0; i < types.length; i++) {
			types[i] = 3;
		}
		return types;
	}

	public static String getCheckedText(ListView listView) {
		// INVALID_POSITION means nothing is checked, so the result is null; otherwise it is the
		// item's String.valueOf text.
		int position = getCheckedPosition(listView);
		return position == ListView.INVALID_POSITION ? null : String.valueOf(listView.getItemAtPosition(position));
	}

	public static int getCheckedPosition(ListView listView) {
		return listView.getCheckedItemPosition();
	}
}
