/*
 * Re-exports layout resource ids under Java names, several of them camel-case aliases of
 * snake_case layouts, such as listItemTwoLines for list_item_two_lines. A layout rename therefore
 * touches only the R reference here.
 */
package res;

import com.service.reports.R;

/** The app's layout resource ids under the names the code reads. */
public final class LayoutIds {
	public static final int checkboxMessage = R.layout.checkbox_message;
	public static final int edit_text_auto_complete = R.layout.edit_text_auto_complete;
	public static final int edit_text_date = R.layout.edit_text_date;
	public static final int edit_text_hour = R.layout.edit_text_hour;
	public static final int groupEditor = R.layout.group_editor;
	public static final int inputContainer = R.layout.input_container;
	public static final int listItemTwoLines = R.layout.list_item_two_lines;
	public static final int otherAppReminder = R.layout.other_app_reminder;
	public static final int spinnerItem = R.layout.spinner_item;
}
