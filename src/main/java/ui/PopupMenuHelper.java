/*
 * Inflates a menu resource into a MenuBuilder and shows it through MenuPopupHelper with icons
 * forced on. getMenu lets items be changed before show, and setCallback routes item taps to the
 * caller.
 */
package ui;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

/**
 * A popup menu inflated from a menu resource that, unlike PopupMenu, shows the items' icons.
 */
public class PopupMenuHelper {
	public interface MenuItemCallback {
		boolean onMenuItemClick(MenuItem item);
	}

	private final MenuBuilder menu;
	private final MenuPopupHelper popup;

	public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity) {
		menu = new MenuBuilder(context);
		new SupportMenuInflater(context).inflate(menuRes, menu);
		// The anchor decides where the popup opens, and the gravity aligns it against the anchor.
		popup = new MenuPopupHelper(context, menu, anchor);
		popup.setForceShowIcon(true);
		popup.setGravity(gravity);
	}

	public Menu getMenu() {
		return menu;
	}

	public void setCallback(final MenuItemCallback callback) {
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
				// The callback's return value tells the menu whether the tap was handled; set the
				// callback before show so taps reach it.
				return callback.onMenuItemClick(item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menuBuilder) {
			}
		});
	}

	public void show() {
		popup.show();
	}
}
