/*
 * Re-exports drawable resource ids under Java names, some of which differ from the resource names,
 * as iconAlert does for icon_alert. Callers use only these names, so renaming a drawable means
 * changing the R reference here while the call sites stay the same.
 */
package res;

import com.service.reports.R;

/** The app's drawable resource ids under the names the code reads. */
public final class DrawableIds {
	public static final int ic_more = R.drawable.ic_more;
	public static final int ic_search = R.drawable.ic_search;
	public static final int iconAlert = R.drawable.icon_alert;
	public static final int iconDialog = R.drawable.icon_dialog;
	public static final int iconInfo = R.drawable.icon_info;
	public static final int iconMeetingSchedule = R.drawable.icon_meeting_schedule;
	public static final int iconRelatorios = R.drawable.icon_relatorios;
	public static final int iconSecretary = R.drawable.icon_secretary;
	public static final int iconServiceReports = R.drawable.icon_service_reports;
	public static final int iconTerritory = R.drawable.icon_territory;
	public static final int iconToolmaps = R.drawable.icon_toolmaps;
	public static final int iconWaterMeter = R.drawable.icon_water_meter;
	public static final int ic_calendar = R.drawable.ic_calendar;
}
