/*
 * Null-tolerant text helpers for forms and lists: emptiness tests, equality, joins that drop
 * missing parts, resource-based formatting, and colouring headers with the theme accent. Most
 * methods accept null and give "" in its place through safeString.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;


import java.util.Locale;

/**
 * Text helpers: emptiness and equality checks, "label: value" lines, string resources with
 * arguments and joined resources.
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEmpty(TextView view) {
		return isEmpty(view.getText());
	}

	public static boolean isNullOrEmpty(String text) {
		return isEmpty(text);
	}

	/** Empty or only spaces. */
	public static boolean isEmptyText(TextView view) {
		// trim removes all leading and trailing characters up to the space character, so tabs and
		// line breaks also count as blank.
		return isBlank(view.getText().toString());
	}

	/** Null, empty or only spaces. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	/** Equal texts; null equals null. */
	public static boolean areEqual(CharSequence a, CharSequence b) {
		// Compared as strings, so a styled text and a plain String with the same characters are
		// equal.
		return a == null ? b == null : b != null && a.toString().equals(b.toString());
	}

	public static String safeString(String text) {
		return text == null ? "" : text;
	}

	/** Hours "HH:mm": true when first is later than second. */
	public static boolean isAfter(String first, String second) {
		// Plain string order matches time order only for zero-padded "HH:mm". "09:30" comes before
		// "10:00", while "9:30" would count as later.
		return first != null && second != null && first.compareTo(second) > 0;
	}

	public static String format(String format, Object... args) {
		// Uses the default locale, so numbers may come out with that locale's digits or
		// separators.
		return String.format(format, args);
	}

	public static String format(Context context, int resId, Object... args) {
		// The arguments fill the resource's placeholders in order.
		return context.getString(resId, args);
	}

	/** The format resource filled with the texts of two other resources. */
	public static String formatMessage(Context context, int formatRes, int firstArgRes, int secondArgRes) {
		return context.getString(formatRes, context.getString(firstArgRes), context.getString(secondArgRes));
	}

	public static String getResourceText(Context context, int resId) {
		return context.getString(resId);
	}

	/** "label:", the way an input's hint is shown above it. */
	public static String toLabel(Context context, String label) {
		// The context is not used; only a colon is added.
		return label + ":";
	}

	/** "name: value". */
	public static String formatLine(Context context, String name, String value) {
		// A null value gives "name: " with nothing after it.
		return name + ": " + safeString(value);
	}

	public static String formatResLabel(Context context, int nameRes, String value) {
		return formatLine(context, context.getString(nameRes), value);
	}

	/** The texts of the resources, one paragraph each. */
	public static String joinResources(Context context, int... resIds) {
		StringBuilder sb = new StringBuilder();
		for (int resId : resIds) {
			// Separators go only between parts, so a single resource gives its text alone and no
			// resources give "".
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(context.getString(resId));
		}
		return sb.toString();
	}

	/** first and second on two lines; a null or empty part is left out. */
	public static String join(String first, String second) {
		// For example, join(null, "b") is "b", join("a", "") is "a", and join("a", "b") puts "a"
		// and "b" on two lines.
		if (isEmpty(first)) {
			return safeString(second);
		}
		return isEmpty(second) ? first : first + "\n" + second;
	}

	/** first and second separated by a space; a null or blank part is left out. */
	public static String joinNonEmpty(String first, String second) {
		// Blank parts are dropped, but kept parts are not trimmed; two blank parts give "".
		if (isBlank(first)) {
			return isBlank(second) ? "" : second;
		}
		return isBlank(second) ? first : first + " " + second;
	}

	public static String concat(String first, String second) {
		return safeString(first) + safeString(second);
	}

	/** "name (day)"; only the name when there is no day text. */
	public static String formatNameWithDay(Context context, String dayText, String name) {
		return isBlank(dayText) ? safeString(name) : safeString(name) + " (" + dayText + ")";
	}

	/** The text cut to maxLength characters, the last one an ellipsis. */
	public static String ellipsize(String text, int maxLength) {
		// maxLength counts the ellipsis, so "abcdefg" with 5 gives "abcd" plus the ellipsis. A
		// null text is returned as it is.
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength - 1) + "\u2026";
	}

	/** ltr in a left-to-right language, rtl in a right-to-left one. */
	public static String chooseByDirection(String ltr, String rtl) {
		// Depends on the default locale, not on any view's layout direction.
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL ? rtl : ltr;
	}

	/** Colours the given header texts and divider lines of view with the theme's accent colour. */
	public static void setupHeaders(Context context, View view, int... ids) {
		TypedValue value = new TypedValue();
		// value.data holds the accent colour once the attribute resolves to a colour value.
		context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
		int color = value.data;
		for (int id : ids) {
			View header = view.findViewById(id);
			// Text views get the colour as their text colour, other views such as divider lines as
			// their background; ids that are not found are skipped.
			if (header instanceof TextView) {
				((TextView) header).setTextColor(color);
			} else if (header != null) {
				header.setBackgroundColor(color);
			}
		}
	}

	/** The text fields among ids show in the accent colour; the hour inputs keep their own look. */
	public static void initHourFields(Activity activity, View view, int... ids) {
		for (int id : ids) {
			// Each id that is a text view is coloured through setupHeaders, one at a time.
			if (view.findViewById(id) instanceof TextView) setupHeaders(activity, view, id);
		}
	}
}
