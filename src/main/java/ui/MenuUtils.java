/*
 * Static wrappers that pass straight through to the MenuItem action view methods and return their
 * results unchanged, such as whether expanding or collapsing the item was handled.
 */
package ui;

import android.view.MenuItem;
import android.view.View;

/**
 * Action view helpers of menu items (the search item of the list screens).
 */
public class MenuUtils {
	public static View getActionView(MenuItem item) {
		return item.getActionView();
	}

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}

	public static boolean isActionViewExpanded(MenuItem item) {
		return item.isActionViewExpanded();
	}
}
