/*
 * Builds and posts notifications through NotificationCompat. createChannel registers a channel on
 * API 26 and later and returns null before that, and Builder accepts that null. The chainable
 * Builder forwards most settings straight to a wrapped NotificationCompat.Builder but keeps
 * actions in its own list. An Action's icon or title may therefore be changed after it is added;
 * build() copies the actions in, and show() posts the result under an id.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifications over NotificationCompat: one channel per id (API 26+), a chainable Builder whose
 * actions stay editable until build(), and show by id.
 */
public class NotificationHelper {

	/** Creates (or updates) the channel; null below API 26, where channels do not exist. */
	public static NotificationChannel createChannel(Context context, String id, int nameRes) {
		if (Build.VERSION.SDK_INT < 26) return null;
		// IMPORTANCE_DEFAULT is fixed here, so every channel made through this helper has that
		// importance; the name comes from the string resource.
		NotificationChannel channel = new NotificationChannel(id, context.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		return channel;
	}

	/** A simple notice with a title, an icon and a text; null when notifications are turned off. */
	public static Builder create(Context context, int titleRes, int iconRes, String text, boolean enabled) {
		// Callers must check for null, since a disabled notice yields no Builder at all.
		if (!enabled) return null;
		// All simple notices share the channel id notices, whose name is the title passed to the
		// most recent createChannel call.
		return new Builder(context, createChannel(context, "notices", titleRes))
			.setContentTitle(context.getString(titleRes))
			.setContentText(text)
			.setSmallIcon(iconRes)
			.setAutoCancel(true);
	}

	public static class Action {
		private int icon;
		private CharSequence title;
		/**
		 * Only the icon and the title can change; the intent fired when the action is tapped is
		 * fixed at construction.
		 */
		private final PendingIntent intent;

		public Action(int icon, CharSequence title, PendingIntent intent) {
			this.icon = icon;
			this.title = title;
			this.intent = intent;
		}

		public void setIcon(int icon) {
			this.icon = icon;
		}

		public void setTitle(CharSequence title) {
			this.title = title;
		}
	}

	public static class Builder {
		private final NotificationCompat.Builder builder;
		/**
		 * Holds the Action objects themselves, so later setIcon or setTitle calls on them reach
		 * build().
		 */
		private final List<Action> actions = new ArrayList<>();

		public Builder(Context context, NotificationChannel channel) {
			builder = new NotificationCompat.Builder(context, channel != null ? channel.getId() : "");
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setColor(int color) {
			builder.setColor(color);
			return this;
		}

		public Builder addAction(Action action) {
			actions.add(action);
			return this;
		}

		public Builder setSubText(CharSequence text) {
			builder.setSubText(text);
			return this;
		}

		public Builder setCategory(String category) {
			builder.setCategory(category);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setShowWhen(boolean show) {
			builder.setShowWhen(show);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setUsesChronometer(boolean chronometer) {
			builder.setUsesChronometer(chronometer);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** One line each in an inbox style. */
		public Builder setLines(List<String> lines) {
			// Each call replaces any earlier style; an empty list still sets an inbox style, just
			// with no lines.
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (String line : lines) {
				style.addLine(line);
			}
			builder.setStyle(style);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		/** The actions are taken as they are now, so icons and titles changed after addAction count. */
		public android.app.Notification build() {
			// Clearing the wrapped builder's action list first keeps repeated build() or show()
			// calls from adding each action again; the list is then refilled in addAction order.
			builder.mActions.clear();
			for (Action action : actions) {
				builder.addAction(action.icon, action.title, action.intent);
			}
			return builder.build();
		}

		/**
		 * notify with an id that is already showing replaces that notification, so reusing an id
		 * updates it in place.
		 */
		public void show(Context context, int id) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, build());
		}
	}
}
