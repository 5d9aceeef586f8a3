/*
 * Lets a chart report a tapped value to a listener as the view, its date range and its position.
 */
package charts;

import android.view.View;

import com.service.common.DateUtils;

/**
 * A chart that reports the period of a tapped value.
 */
public interface ChartView {

	void setOnClickDataListener(OnDataClickListener listener);

	interface OnDataClickListener {
		void onDataClick(View view, DateUtils.DateRange dateRange, int position);
	}
}
