/*
 * Maps the AppCompat theme colour attributes to the names the code reads; secondaryColor resolves
 * to colorPrimaryDark.
 */
package res;

import com.service.reports.R;

/** Theme attributes read by CommonUtils (the AppCompat colour attributes the app theme sets). */
public final class AttrIds {
	public static final int primaryColor = R.attr.colorPrimary;
	public static final int accentColor = R.attr.colorAccent;
	public static final int secondaryColor = R.attr.colorPrimaryDark;
}
