/*
 * Answers the device's 12- or 24-hour choice and its day, month and year order through Android's
 * DateFormat, read anew from the given context on every call with nothing cached.
 */
package com.service.common.preferences;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * The time and date conventions of the app's language.
 */
public class LanguagePreference {

	/** True when hours are shown in 12-hour time (AM/PM). */
	public static boolean UseFormat12H(Context context) {
		return !DateFormat.is24HourFormat(context);
	}

	/** The order of day, month and year in a date: 'd', 'M' and 'y', e.g. {'d', 'M', 'y'}. */
	public static char[] getDateFormatOrder(Context context) {
		return DateFormat.getDateFormatOrder(context);
	}
}
