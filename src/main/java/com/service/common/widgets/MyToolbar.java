package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The app bar of the screens (set as support action bar by CommonUtils.setGroupTitleRes).
 */
public class MyToolbar extends Toolbar {
	public MyToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
