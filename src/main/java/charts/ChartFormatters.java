/*
 * Turns bar chart x values into period labels counted from a start date.
 */
package charts;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.service.common.DateUtils;

public final class ChartFormatters {

	/**
	 * An x value is a number of periods after the start date; its label is that period's label.
	 */
	public static class XAxisValueFormatter implements IAxisValueFormatter {
		private final Context context;
		private final DateUtils.DateValue start;
		private final int labelMode;

		public XAxisValueFormatter(Context context, DateUtils.DateValue start, int labelMode) {
			this.context = context;
			this.start = start;
			this.labelMode = labelMode;
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			if (start == null) return "";
			// Works on a copy so the shared start date is not moved; the value is truncated, so
			// 2.7 counts as 2 periods of start's period type.
			DateUtils.DateValue date = start.copy();
			date.addPeriods((int) value);
			// labelMode 1 gives the long getLabel text; any other mode gives the short label.
			return labelMode == 1 ? date.getLabel(context) : date.getShortLabel();
		}
	}
}
