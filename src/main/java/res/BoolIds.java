/*
 * Re-exports two boolean resource ids so callers refer to them through this class rather than R.
 */
package res;

import com.service.reports.R;

/** The app's boolean resource ids under the names the code reads. */
public final class BoolIds {
	public static final int defaultLastNameFirst = R.bool.defaultLastNameFirst;
	public static final int defaultLocalBackupAuto = R.bool.defaultLocalBackupAuto;
}
