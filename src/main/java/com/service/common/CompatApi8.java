/*
 * Returns the checked position of a single-choice ListView and the text of that item, or null when
 * nothing is checked.
 */
package com.service.common;

import android.widget.ListView;

/**
 * List helpers from API 8 on.
 */
public class CompatApi8 {
	public static String getCheckedText(ListView listView) {
		int position = getCheckedPosition(listView);
		return position == ListView.INVALID_POSITION ? null : String.valueOf(listView.getItemAtPosition(position));
	}

	public static int getCheckedPosition(ListView listView) {
		return listView.getCheckedItemPosition();
	}
}
