/*
 * A PagerTabStrip that applies the app's colours once, in its constructor: the indicator uses the
 * primary colour from CommonUtils, and the background and text come from colour resources. The
 * DecorView annotation makes ViewPager treat it as a decoration rather than a page.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;

import res.ColorIds;

/**
 * Pequeña clase usada para construir un PagerTabStrip con colores específicos.
 */
@ViewPager.DecorView
public class MyPagerTabStrip extends PagerTabStrip {

	public MyPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		setTabIndicatorColor(CommonUtils.getPrimaryColor(context));
		setBackgroundColor(context.getResources().getColor(
				ColorIds.tab_strip_background));
		setTextColor(context.getResources().getColor(
				ColorIds.tab_strip_text));
	}


}
