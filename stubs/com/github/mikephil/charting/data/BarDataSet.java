// Stand-in for MPAndroidChart (not served by any registry here): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public class BarDataSet {
	private final List<BarEntry> entries;
	private int color = 0xFF3F51B5;
	private int valueTextColor = 0xFF000000;
	private float valueTextSize = 7f;
	private IValueFormatter valueFormatter;

	/**
	 * The label is ignored here, while the library's data set keeps it for getLabel and the
	 * legend.
	 */
	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = entries;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setValueTextColor(int color) {
		this.valueTextColor = color;
	}

	public void setValueTextSize(float size) {
		this.valueTextSize = size;
	}

	public void setValueFormatter(IValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public int getColor() {
		return color;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public IValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public List<BarEntry> getValues() {
		return entries;
	}
}
