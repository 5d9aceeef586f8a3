/*
 * Shows a preference's choices in a PopupMenu anchored to the row view that onBindView last bound.
 * Calls must run in this order: getSimpleMenu, fill the menu, setOnMenuItemClickListener, then
 * showSimpleMenu. The last two use the popup that getSimpleMenu creates.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A preference whose choices are shown in a popup menu anchored on its own row; the caller fills
 * the menu, stores the picked item's id and sets the summary.
 */
public class SimpleMenuPreference extends Preference {
	private View anchor;
	private PopupMenu popupMenu;

	public SimpleMenuPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		anchor = view;
	}

	/** A new, empty menu each time, so the items are not added twice. */
	public Menu getSimpleMenu() {
		// Before the row has been bound, a new unattached View is used as the anchor.
		popupMenu = new PopupMenu(getContext(), anchor != null ? anchor : new View(getContext()));
		return popupMenu.getMenu();
	}

	public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
		popupMenu.setOnMenuItemClickListener(listener);
	}

	public void showSimpleMenu() {
		popupMenu.show();
	}
}
