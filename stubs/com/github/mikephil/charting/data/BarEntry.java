// Stand-in for MPAndroidChart (not served by any registry here): only the members the app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
	public BarEntry(float x, float y) {
		super(x, y);
	}
}
