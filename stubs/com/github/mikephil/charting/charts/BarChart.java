// Stand-in for MPAndroidChart (not served by any registry here): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Draws one bar per entry, its value above it and the x-axis label below it; a tap on a bar is
 * reported to the OnChartValueSelectedListener.
 */
public class BarChart extends View {
	private BarData data;
	private final XAxis xAxis = new XAxis();
	private OnChartValueSelectedListener listener;
	private Highlight highlight;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		listener = l;
	}

	/**
	 * Only the first highlight is kept; the library's chart highlights every entry in the array.
	 */
	public void highlightValues(Highlight[] highs) {
		highlight = highs == null || highs.length == 0 ? null : highs[0];
		invalidate();
	}

	public void setData(BarData data) {
		this.data = data;
		highlight = null;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	/** The stand-in does not zoom, so resetting the zoom only redraws. */
	public void fitScreen() {
		invalidate();
	}

	private List<BarEntry> entries() {
		return data == null ? null : data.getDataSet().getValues();
	}

	private float slotWidth(int count) {
		return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / count;
	}

	/**
	 * Draws only bars, values and x labels; the library's chart also draws axis lines, grid lines
	 * and a legend by default.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<BarEntry> entries = entries();
		if (entries == null || entries.isEmpty()) return;
		BarDataSet set = data.getDataSet();
		float density = getResources().getDisplayMetrics().density;
		float textSize = set.getValueTextSize() * density * 1.5f;
		float labelArea = textSize * 1.6f;
		float top = getPaddingTop() + labelArea;
		float bottom = getHeight() - getPaddingBottom() - labelArea;
		float max = 0;
		for (BarEntry e : entries) max = Math.max(max, e.getY());
		float slot = slotWidth(entries.size());
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < entries.size(); i++) {
			BarEntry e = entries.get(i);
			float center = getPaddingLeft() + slot * (i + 0.5f);
			float half = slot * data.getBarWidth() / 2;
			float barTop = max <= 0 ? bottom : bottom - (bottom - top) * e.getY() / max;
			boolean selected = highlight != null && highlight.getX() == e.getX();
			paint.setColor(set.getColor());
			paint.setAlpha(selected ? 160 : 255);
			canvas.drawRect(center - half, barTop, center + half, bottom, paint);
			paint.setAlpha(255);
			paint.setColor(set.getValueTextColor());
			String value = set.getValueFormatter() != null
					? set.getValueFormatter().getFormattedValue(e.getY(), e, 0, null) : String.valueOf(e.getY());
			canvas.drawText(value, center, barTop - textSize / 3, paint);
			if (xAxis.getValueFormatter() != null) {
				canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis),
						center, bottom + textSize * 1.2f, paint);
			}
		}
	}

	/**
	 * Any ACTION_UP picks the bar whose slot holds the tap; the library's chart also drags and
	 * pinch-zooms by default.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<BarEntry> entries = entries();
		if (entries == null || entries.isEmpty()) return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int index = (int) ((event.getX() - getPaddingLeft()) / slotWidth(entries.size()));
			if (index >= 0 && index < entries.size()) {
				BarEntry e = entries.get(index);
				highlight = new Highlight(e.getX(), 0);
				invalidate();
				if (listener != null) listener.onValueSelected(e, highlight);
			} else {
				highlight = null;
				invalidate();
				if (listener != null) listener.onNothingSelected();
			}
		}
		return true;
	}
}
