// Stand-in for MPAndroidChart (not served by any registry here): only the members the app calls.
package com.github.mikephil.charting.data;

public class BarData {
	private final BarDataSet dataSet;
	private float barWidth = 0.85f;

	/**
	 * Holds one set; the library's holds several.
	 */
	public BarData(BarDataSet dataSet) {
		this.dataSet = dataSet;
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(float width) {
		this.barWidth = width;
	}

	public BarDataSet getDataSet() {
		return dataSet;
	}
}
