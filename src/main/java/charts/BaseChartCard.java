/*
 * A vertical LinearLayout holding one BarChart 200 dp high, exposed to subclasses as chart.
 * getLabelMode picks short or full labels by orientation, and showPeriodDetail forwards a tapped
 * period to the listener set through setOnClickDataListener.
 */
package charts;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.DateUtils;

/**
 * Card holding a bar chart; a tapped bar is handed on as a period to the OnDataClickListener.
 */
public class BaseChartCard extends LinearLayout implements ChartView {

	protected final Context context;
	protected final BarChart chart;
	private OnDataClickListener dataClickListener;

	public BaseChartCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(VERTICAL);
		chart = new BarChart(context, null);
		// Converts 200 dp to pixels for this display; at density 2 that is 400 px.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
				getResources().getDisplayMetrics());
		addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, height));
	}

	/**
	 * 0: short labels (portrait), 1: full labels (landscape, more room per bar).
	 */
	public int getLabelMode() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}

	public void showPeriodDetail(DateUtils.DateRange range, int position) {
		// When no listener is set, the tap is dropped.
		if (dataClickListener != null) dataClickListener.onDataClick(this, range, position);
	}

	@Override
	public void setOnClickDataListener(OnDataClickListener listener) {
		dataClickListener = listener;
	}
}
