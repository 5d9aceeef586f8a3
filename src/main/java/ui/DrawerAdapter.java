/*
 * Adapts a caller-owned list of drawer items for a ListView. refresh copies the visible items into
 * the shown list that every adapter method indexes, and setSelectable switches whether ordinary
 * entries can be tapped. getView builds one of three row kinds: a one-pixel separator, a bold grey
 * header text, or an inflated entry row with a title and an icon. Recycled views are reused by
 * view type.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.reports.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the navigation drawer: headers, separators and entries with an id, a title and an
 * icon. Hidden entries are left out; disabled entries (selectable false) cannot be tapped.
 */
public class DrawerAdapter extends BaseAdapter {

	/**
	 * One drawer row. Headers and separators have no id of their own.
	 */
	public static class DrawerItem {
		/**
		 * Used for headers and separators. Being negative does not make them tappable, since
		 * isEnabled also requires an entry.
		 */
		static final int NO_ID = Integer.MIN_VALUE;

		private final int id;
		private final String title;
		private final boolean header;
		private final boolean separator;
		/**
		 * When the row is drawn, the icon sources are tried in the order thumbnail, icon, iconRes.
		 */
		private int iconRes;
		private Drawable icon;
		private Bitmap thumbnail;
		/**
		 * A change has no effect on the list until the adapter's refresh runs.
		 */
		private boolean visible = true;

		public DrawerItem(String title, boolean header) {
			this(NO_ID, title, header, false);
		}

		/**
		 * A section header.
		 */
		public DrawerItem(String title) {
			this(title, true);
		}

		public DrawerItem(int id, String title) {
			this(id, title, false, false);
		}

		public DrawerItem(int id, String title, int iconRes) {
			this(id, title);
			this.iconRes = iconRes;
		}

		public DrawerItem(int id, String title, Drawable icon) {
			this(id, title);
			this.icon = icon;
		}

		/**
		 * A separator line.
		 */
		public DrawerItem() {
			this(NO_ID, null, false, true);
		}

		private DrawerItem(int id, String title, boolean header, boolean separator) {
			this.id = id;
			this.title = title;
			this.header = header;
			this.separator = separator;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public void setIcon(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		boolean isEntry() {
			return !header && !separator;
		}
	}

	private final Context context;
	/**
	 * The caller's list, held by reference; items added to it appear only after refresh.
	 */
	private final List<DrawerItem> all;
	/**
	 * Rebuilt by refresh; the positions passed to the adapter methods index this list, not all.
	 */
	private final List<DrawerItem> shown = new ArrayList<>();
	private boolean selectable = true;

	public DrawerAdapter(Context context, List<DrawerItem> items) {
		this.context = context;
		this.all = items;
		refresh();
	}

	/**
	 * Takes changed visibility into account.
	 */
	public void refresh() {
		shown.clear();
		for (DrawerItem item : all) {
			if (item.visible) {
				shown.add(item);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * With selectable false only the action entries (negative ids) can be tapped.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public DrawerItem getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return shown.get(position).id;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the ListView ask isEnabled for each row, so headers and separators do not
		// react to taps.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		DrawerItem item = shown.get(position);
		// For example, with selectable false an entry with id 5 is disabled while one with id -2
		// stays enabled.
		return item.isEntry() && (selectable || item.id < 0);
	}

	@Override
	public int getViewTypeCount() {
		// Three row kinds mean recycled views only come back for rows of the same kind. That is
		// why convertView is reused directly for separators and cast to TextView for headers.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		DrawerItem item = shown.get(position);
		return item.separator ? 2 : item.header ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawerItem item = shown.get(position);
		if (item.separator) {
			View line = convertView != null ? convertView : new View(context);
			// Layout params are set again on recycled views too, giving a full-width line one
			// pixel high.
			line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			line.setBackgroundColor(Color.LTGRAY);
			return line;
		}
		if (item.header) {
			TextView text = (TextView) (convertView != null ? convertView : new TextView(context));
			// 16 dp in pixels, for example 32 at density 2; the bottom padding is half of that.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
			text.setPadding(pad, pad, pad, pad / 2);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setTextColor(Color.GRAY);
			text.setText(item.title);
			return text;
		}
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.drawer_item, parent, false);
		TextView title = view.findViewById(R.id.drawer_title);
		title.setText(item.title);
		// Greys out the entries that setSelectable disabled.
		title.setEnabled(isEnabled(position));
		ImageView icon = view.findViewById(R.id.drawer_icon);
		// Every branch sets the image, so a recycled row never keeps the previous row's icon.
		if (item.thumbnail != null) {
			icon.setImageBitmap(item.thumbnail);
		} else if (item.icon != null) {
			icon.setImageDrawable(item.icon);
		} else {
			icon.setImageResource(item.iconRes);
		}
		return view;
	}
}
