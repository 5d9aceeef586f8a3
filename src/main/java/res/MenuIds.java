/*
 * Re-exports the single menu resource id the code uses.
 */
package res;

import com.service.reports.R;

/** The app's menu resource ids under the names the code reads. */
public final class MenuIds {
	public static final int search_options = R.menu.search_options;
}
