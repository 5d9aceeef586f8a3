/*
 * Re-exports the dialog style resource id under a Java name.
 */
package res;

import com.service.reports.R;

/** The app's style resource ids under the names the code reads. */
public final class StyleIds {
	public static final int dialogTheme = R.style.DialogTheme;
}
