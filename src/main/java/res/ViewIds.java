/*
 * Re-exports view id resources under Java names that mostly match the ids themselves. searchButton
 * and btn_search are distinct ids, so one cannot stand in for the other.
 */
package res;

import com.service.reports.R;

/** The app's view id resource ids under the names the code reads. */
public final class ViewIds {
	public static final int btn_date = R.id.btn_date;
	public static final int btn_search = R.id.btn_search;
	public static final int icon = R.id.icon;
	public static final int item_clear = R.id.item_clear;
	public static final int item_search = R.id.item_search;
	public static final int item_search_alternative = R.id.item_search_alternative;
	public static final int label = R.id.label;
	public static final int name = R.id.name;
	public static final int rb_am = R.id.rb_am;
	public static final int rb_pm = R.id.rb_pm;
	public static final int rg_am_pm = R.id.rg_am_pm;
	public static final int searchButton = R.id.searchButton;
	public static final int toolbar = R.id.toolbar;
	public static final int txt_auto_complete = R.id.txt_auto_complete;
	public static final int txt_date = R.id.txt_date;
	public static final int txt_hour = R.id.txt_hour;
}
