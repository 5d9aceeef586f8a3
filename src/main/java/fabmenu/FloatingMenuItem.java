/*
 * Builds a mini-size floating button, setting its view id, title label, content description (the
 * same text as the title) and icon when it is constructed.
 */
package fabmenu;

import android.content.Context;

import com.getbase.floatingactionbutton.FloatingActionButton;

/**
 * One small button of a FloatingMenu; getId() is the id it was added with.
 */
public class FloatingMenuItem extends FloatingActionButton {

	public FloatingMenuItem(Context context, int id, String title, int iconRes) {
		super(context);
		setId(id);
		setTitle(title);
		setContentDescription(title);
		setIcon(iconRes);
		setSize(SIZE_MINI);
	}
}
