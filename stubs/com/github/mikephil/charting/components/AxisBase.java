// Stand-in for MPAndroidChart (not served by any registry here): only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
	IAxisValueFormatter valueFormatter;

	public void setValueFormatter(IAxisValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public IAxisValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
