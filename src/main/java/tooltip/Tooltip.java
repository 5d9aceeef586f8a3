/*
 * Builds a text popup from a Builder's settings and shows it beside an anchor view. The
 * constructor creates the TextView and the PopupWindow once. show defers placement to the anchor's
 * message queue, and dismiss closes the popup; a tap also closes it when dismissOnClick is set.
 */
package tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short hint shown in a popup beside a view (above it with Gravity.TOP, below otherwise).
 */
public class Tooltip {
	private final PopupWindow popup;
	private final View anchor;
	private final int gravity;

	private Tooltip(Builder builder) {
		anchor = builder.anchor;
		gravity = builder.gravity;
		Context context = builder.context;
		// 8 dp in pixels, for example 16 px at density 2.
		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		TextView textView = new TextView(context);
		textView.setText(builder.textRes);
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(0xE6323232);
		textView.setPadding(padding, padding, padding, padding);
		popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(false);
		final View.OnClickListener clickListener = builder.clickListener;
		final boolean dismissOnClick = builder.dismissOnClick;
		// The caller's listener runs before the optional dismiss, so it still sees the tip open.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.onClick(v);
				if (dismissOnClick)
					dismiss();
			}
		});
	}

	/** Shows the tip once the anchor is laid out in a window. */
	public void show() {
		// Posting waits until the anchor's pending layout pass has run, so its height is known.
		anchor.post(new Runnable() {
			@Override
			public void run() {
				// Nothing happens when the anchor is not attached to a window, and a second show
				// while the tip is visible does nothing.
				if (anchor.getWindowToken() == null || popup.isShowing())
					return;
				View content = popup.getContentView();
				// Measured without limits because the popup has not been laid out yet, and its
				// height is needed for the offset.
				content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				// showAsDropDown places the popup under the anchor. For TOP it is moved up by the
				// anchor's height plus its own, so a 48 px anchor and a 30 px tip give -78 and the
				// tip ends at the anchor's top edge.
				int yOffset = gravity == Gravity.TOP ? -(anchor.getHeight() + content.getMeasuredHeight()) : 0;
				popup.showAsDropDown(anchor, 0, yOffset);
			}
		});
	}

	public void dismiss() {
		popup.dismiss();
	}

	public static class Builder {
		private final Context context;
		private View anchor;
		/**
		 * Must name a string resource; build sets it on the text view.
		 */
		private int textRes;
		/**
		 * Any gravity other than TOP places the tip below the anchor.
		 */
		private int gravity = Gravity.BOTTOM;
		private boolean dismissOnClick;
		private View.OnClickListener clickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder anchor(View anchor) {
			this.anchor = anchor;
			return this;
		}

		public Builder text(int textRes) {
			this.textRes = textRes;
			return this;
		}

		public Builder gravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder dismissOnClick(boolean dismissOnClick) {
			this.dismissOnClick = dismissOnClick;
			return this;
		}

		public Builder clickListener(View.OnClickListener clickListener) {
			this.clickListener = clickListener;
			return this;
		}

		public Tooltip build() {
			return new Tooltip(this);
		}
	}
}
