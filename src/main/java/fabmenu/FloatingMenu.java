/*
 * Wraps the library's floating actions menu so that items are added by id, title resource and icon
 * resource. Each item's click handler first collapses the menu and then passes that same item to
 * the one registered listener, if any.
 */
package fabmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * A floating button that opens a column of small buttons; a tap on one closes the menu and
 * reports the item to the listener.
 */
public class FloatingMenu extends FloatingActionsMenu {

	public interface OnMenuItemSelectedListener {
		void onMenuItemSelected(FloatingMenuItem item);
	}

	private OnMenuItemSelectedListener listener;

	public FloatingMenu(Context context, AttributeSet attrs) {
		// The theme wrapper applies FloatingMenuTheme to the menu and to every item, because
		// addItem builds each item with getContext().
		super(new ContextThemeWrapper(context, com.service.reports.R.style.FloatingMenuTheme), attrs);
	}

	public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
		this.listener = listener;
	}

	public void addItem(int id, int titleRes, int iconRes) {
		final FloatingMenuItem item = new FloatingMenuItem(getContext(), id, getContext().getString(titleRes), iconRes);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapse();
				// The listener is read at click time, so one set after addItem still receives the
				// taps.
				if (listener != null) {
					listener.onMenuItemSelected(item);
				}
			}
		});
		addButton(item);
	}
}
