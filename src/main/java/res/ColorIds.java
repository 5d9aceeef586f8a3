/*
 * Re-exports the tab strip colour resource ids so callers refer to them through this class.
 */
package res;

import com.service.reports.R;

/** The app's colour resource ids under the names the code reads. */
public final class ColorIds {
	public static final int tab_strip_background = R.color.tab_strip_background;
	public static final int tab_strip_text = R.color.tab_strip_text;
}
