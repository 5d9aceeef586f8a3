/*
 * Holds the program's date, range, duration and hour types, with static helpers around them.
 * DateValue is a mutable year/month/day with a period type; its arithmetic goes through a cleared
 * Calendar, and its labels, file suffixes and matching read the period field. DateRange makes from
 * and to copies of one date for a range type, and formatTitle names such a range. ReportCounts
 * normalizes hours and minutes through a total of minutes, while parseHour, formatHour and
 * HourValue convert between typed text, "HH:mm" and 12-hour display. EventBuilder writes one date
 * and hour as iCalendar text.
 */
package com.service.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.service.common.preferences.LanguagePreference;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import files.FileUtils;

/**
 * Dates as year, month (0-11) and day; durations; hours as "HH:mm" text. The service year runs
 * from September to August and is named by the year it starts in.
 */
public class DateUtils {

	/** Month index (0-based) of September, the first month of the service year. */
	public static final int SERVICE_YEAR_START = 8;

	public static DateValue today() {
		return new DateValue(System.currentTimeMillis());
	}

	public static long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	public static int daysInMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time before day 1 of the month is set, so the maximum is that
		// month's: year 2024, month 1 gives 29.
		c.clear();
		c.set(year, month, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	public static DateFormat getDateFormat(Context context) {
		return android.text.format.DateFormat.getDateFormat(context);
	}

	public static String monthName(Context context, int month) {
		return new DateFormatSymbols(getLocale(context)).getMonths()[month];
	}

	public static CharSequence formatMonthYear(Context context, int month, int year) {
		return monthName(context, month) + " " + year;
	}

	public static CharSequence formatMonthYear(Context context, int month, String year) {
		return monthName(context, month) + " " + year;
	}

	public static String formatDate(Context context, DateValue date) {
		return date.getDateText(context);
	}

	public static String formatDate(Context context, int month, int year) {
		return formatMonthYear(context, month, year).toString();
	}

	public static String formatStartDate(Context context, DateValue date, boolean withDayName) {
		return withDayName ? date.getDayName(context) + " " + date.getDateText(context) : date.getDateText(context);
	}

	public static String formatEndDate(Context context, DateValue date, boolean withDayName) {
		// Uses the last day of date's month: 10 January 2024 gives 31 January.
		return formatStartDate(context, new DateValue(date.year, date.month, daysInMonth(date.year, date.month)), withDayName);
	}

	/**
	 * The text of the period of the given type (the types of DateRange) that ends at date.
	 */
	public static String formatTitle(Context context, DateValue date, int type) {
		// Only type 6 reads range, whose from is a copy of date.
		DateRange range = new DateRange(date, type);
		switch (type) {
			case 0:
				return date.getDateText(context);
			case 2:
			case 3:
			case 8:
				DateValue start = date.copy();
				// The start is moved back so the text spans the whole period ending at date: for
				// August 2024, type 2 starts in June and type 8 in July.
				start.addMonths(type == 2 ? -2 : type == 3 ? -5 : -1);
				return formatMonthYear(context, start.month, start.year) + " - " + formatMonthYear(context, date.month, date.year);
			case 4:
				return String.valueOf(date.year);
			case 5:
				return date.getDescription();
			case 6:
				DateValue end = range.from.copy();
				end.addDays(6);
				return range.from.getDateText(context) + " - " + end.getDateText(context);
			case 9:
				int serviceYear = date.getServiceYear();
				// Three service years centred on date's own: October 2024 lies in 2024, giving
				// "2023 - 2025".
				return (serviceYear - 1) + " - " + (serviceYear + 1);
			case 10:
			case 11:
				return "\u2265 " + formatMonthYear(context, date.month, date.year);
			default:
				// Type 1, and every type not listed above (including 7, 101 and 102), shows date's
				// month and year.
				return formatMonthYear(context, date.month, date.year).toString();
		}
	}

	public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, DateValue date) {
		DateValue shown = date == null || date.isEmpty() ? today() : date;
		new DatePickerDialog(context, listener, shown.year, shown.month, shown.day).show();
	}

	/** Two digits: 7 gives "07". */
	static String pad2(int number) {
		// Locale.US keeps ASCII digits whatever the device language.
		return String.format(Locale.US, "%02d", number);
	}

	public static String joinHour(String hour, String minutes) {
		return hour + ":" + minutes;
	}

	/**
	 * Reads a typed hour: "9", "930", "9:30", "09.30", "21:30", "9:30 pm", "12 AM". Returns "HH:mm"
	 * in 24-hour time, or null when the text is no hour. 12 AM is 00 and 12 PM is 12.
	 */
	public static String parseHour(String text, Context context) {
		if (text == null) {
			return null;
		}
		String value = text.trim().toLowerCase(Locale.US);
		int marker = 0;
		// The marker is read before stripping; a lone trailing a or p also counts.
		if (value.endsWith("am") || value.endsWith("a.m.") || value.endsWith("a")) {
			marker = 1;
		} else if (value.endsWith("pm") || value.endsWith("p.m.") || value.endsWith("p")) {
			marker = 2;
		}
		// Removes one trailing a or p with an optional m and dots, so "9:30 pm" leaves "9:30".
		value = value.replaceAll("[ap]\\.?m?\\.?$", "").trim();
		if (value.isEmpty()) {
			return null;
		}
		int hour;
		int minutes = 0;
		// A colon, dot, comma, h or spaces can split hour from minutes, so "9h30" is read as 9:30.
		String[] parts = value.split("[:.,h ]+");
		try {
			if (parts.length == 1) {
				String digits = parts[0];
				// Without a separator the last two digits are the minutes: "930" is 9:30 and
				// "1245" is 12:45; five digits or more are rejected.
				if (digits.length() <= 2) {
					hour = Integer.parseInt(digits);
				} else if (digits.length() <= 4) {
					hour = Integer.parseInt(digits.substring(0, digits.length() - 2));
					minutes = Integer.parseInt(digits.substring(digits.length() - 2));
				} else {
					return null;
				}
			} else if (parts.length == 2) {
				hour = Integer.parseInt(parts[0]);
				minutes = Integer.parseInt(parts[1]);
			} else {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// With a marker the hour must be 1-12: "9:30 pm" becomes 21:30, and "13 pm" is rejected.
		if (marker != 0) {
			if (hour < 1 || hour > 12) {
				return null;
			}
			if (marker == 1 && hour == 12) {
				hour = 0;
			} else if (marker == 2 && hour != 12) {
				hour += 12;
			}
		}
		// The 24-hour check also rejects the negative numbers that Integer.parseInt accepts.
		if (hour < 0 || hour > 23 || minutes < 0 || minutes > 59) {
			return null;
		}
		return joinHour(pad2(hour), pad2(minutes));
	}

	/**
	 * "HH:mm" as shown: unchanged in 24-hour time, "h:mm AM/PM" in 12-hour time.
	 */
	public static String formatHour(String hour, boolean use12Hour) {
		if (hour == null || hour.isEmpty()) {
			return "";
		}
		if (!use12Hour) {
			return hour;
		}
		HourValue value = new HourValue(hour);
		// Text that HourValue cannot read is returned unchanged.
		if (!value.valid) {
			return hour;
		}
		// The hour is not padded: "21:30" shows "9:30 PM" and "00:05" shows "12:05 AM".
		return value.hour + ":" + pad2(value.minutes) + (value.pm ? " PM" : " AM");
	}

	/** The current time as "HH:mm". */
	public static String getDefaultHour(Context context) {
		Calendar c = Calendar.getInstance();
		return joinHour(pad2(c.get(Calendar.HOUR_OF_DAY)),
				pad2(c.get(Calendar.MINUTE)));
	}

	/**
	 * A date: year, month 0-11 and day. Year 0 is the empty date.
	 */
	public static class DateValue {
		public int year;
		public int month;
		public int day;
		/** Period type (the DateRange types) stepped by addPeriods and named by getLabel; 1 = month. */
		public int period = 1;

		public DateValue() {
		}

		/**
		 * A null millis leaves the empty date.
		 */
		public DateValue(Long millis) {
			if (millis != null) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(millis);
				set(c);
			}
		}

		public DateValue(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public DateValue(DateValue other) {
			this(other.year, other.month, other.day);
			// The period type is copied as well, while the (year, month, day) constructor leaves
			// it at 1.
			this.period = other.period;
		}

		public DateValue(Bundle bundle) {
			this(bundle, "");
		}

		/** Reads "Year", "Month" and "Day" followed by suffix; missing keys give the empty date. */
		public DateValue(Bundle bundle, String suffix) {
			if (bundle != null) {
				year = bundle.getInt("Year" + suffix, 0);
				month = bundle.getInt("Month" + suffix, 0);
				day = bundle.getInt("Day" + suffix, 0);
			}
		}

		public DateValue(Cursor cursor) {
			this(cursor, "");
		}

		public DateValue(Cursor cursor, String suffix) {
			int yearIndex = cursor.getColumnIndex("Year" + suffix);
			// A missing or NULL Year column leaves the empty date, which matches putValues writing
			// NULL for it; a missing Month column gives 0 and a missing Day column gives 1.
			if (yearIndex >= 0 && !cursor.isNull(yearIndex)) {
				year = cursor.getInt(yearIndex);
				int monthIndex = cursor.getColumnIndex("Month" + suffix);
				int dayIndex = cursor.getColumnIndex("Day" + suffix);
				month = monthIndex >= 0 ? cursor.getInt(monthIndex) : 0;
				day = dayIndex >= 0 ? cursor.getInt(dayIndex) : 1;
			}
		}

		/**
		 * Reads text typed as the three numbers of the date order of the language, separated by
		 * "/" (or "-", "."). A two-digit year is taken in 2000-2099. Bad text gives the empty date.
		 */
		public DateValue(String text, Context context) {
			if (text == null) {
				return;
			}
			// Example with the order d, M, y: "31/12/24" gives day 31, month 11 and year 2024.
			String[] parts = text.trim().split("[/.\\-]");
			if (parts.length != 3) {
				return;
			}
			char[] order = LanguagePreference.getDateFormatOrder(context);
			int y = -1, m = -1, d = -1;
			try {
				for (int i = 0; i < 3; i++) {
					int number = Integer.parseInt(parts[i].trim());
					switch (order[i]) {
						case 'd':
							d = number;
							break;
						case 'M':
							m = number - 1;
							break;
						default:
							// Any order character other than d and M is read as the year.
							y = number < 100 ? 2000 + number : number;
					}
				}
			} catch (NumberFormatException e) {
				return;
			}
			// Out-of-range parts, such as day 31 in April or month 13, leave the empty date.
			if (m < 0 || m > 11 || d < 1 || d > daysInMonth(y, m) || y < 1) {
				return;
			}
			year = y;
			month = m;
			day = d;
		}

		private void set(Calendar c) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		public Calendar getCalendar() {
			Calendar c = Calendar.getInstance();
			// clear() sets the time to midnight, with no hours or milliseconds left over from now.
			c.clear();
			c.set(year, month, day);
			return c;
		}

		public DateValue copy() {
			return new DateValue(this);
		}

		public boolean isEmpty() {
			return year == 0;
		}

		public boolean isValid() {
			return !isEmpty() && month >= 0 && month <= 11 && day >= 1 && day <= daysInMonth(year, month);
		}

		public int getYear() {
			return year;
		}

		/** year, month and day in one sortable number. */
		public int getKey() {
			// Months are 0-based, so 31 December 2024 gives 20241131; month and day stay below
			// 100, so keys sort in date order.
			return year * 10000 + month * 100 + day;
		}

		public boolean isSameDate(DateValue other) {
			return other != null && year == other.year && month == other.month && day == other.day;
		}

		public boolean isSameMonth(DateValue other) {
			return other != null && year == other.year && month == other.month;
		}

		public boolean isAfter(DateValue other) {
			return getKey() > other.getKey();
		}

		public boolean isBefore(DateValue other) {
			return getKey() < other.getKey();
		}

		/** True when this month is not after other's month (the day is not compared). */
		public boolean notAfter(DateValue other) {
			return monthsUntil(other) >= 0;
		}

		/** Whole months from this month to other's month: Jan to Mar is 2. */
		public int monthsUntil(DateValue other) {
			return (other.year - year) * 12 + other.month - month;
		}

		/** The service year (Sep-Aug) this date is in, named by the year it starts. */
		public int getServiceYear() {
			// August 2024 (month 7) gives 2023, and September 2024 gives 2024.
			return month >= SERVICE_YEAR_START ? year : year - 1;
		}

		public int serviceYear() {
			return getServiceYear();
		}

		/** 0 = Sunday ... 6 = Saturday. */
		public int dayOfWeek() {
			// Calendar counts Sunday as 1, so subtracting 1 gives 0.
			return getCalendar().get(Calendar.DAY_OF_WEEK) - 1;
		}

		private void add(int field, int amount) {
			// Calendar carries overflow across months and years, so adding one day to 31 December
			// gives 1 January of the next year; set copies the result back.
			Calendar c = getCalendar();
			c.add(field, amount);
			set(c);
		}

		public void addDays(int days) {
			add(Calendar.DAY_OF_MONTH, days);
		}

		/** Moves by whole months; the day is kept, or cut to the last day of a shorter month. */
		public void addMonths(int months) {
			add(Calendar.MONTH, months);
		}

		public void addYears(int years) {
			add(Calendar.YEAR, years);
		}

		/** Moves by hours from the start of the day: -6 is the day before, 30 the day after. */
		public void setHour(int hours) {
			addDays(Math.floorDiv(hours, 24));
		}

		public void setPeriod(int period) {
			this.period = period;
		}

		/** Moves by whole periods of this date's period type. */
		public void addPeriods(int periods) {
			// Period 0 steps days, 6 steps weeks, and 4 and 5 step years; every other type,
			// including 2, 3 and 8, steps one month per period.
			switch (period) {
				case 0:
					addDays(periods);
					break;
				case 6:
					addDays(7 * periods);
					break;
				case 4:
				case 5:
					addYears(periods);
					break;
				default:
					addMonths(periods);
			}
		}

		/** True when other falls in the same period (of this date's period type) as this date. */
		public boolean matchesPeriod(DateValue other) {
			switch (period) {
				case 0:
					return isSameDate(other);
				case 4:
					return year == other.year;
				case 5:
					return getServiceYear() == other.getServiceYear();
				case 6:
					// The week runs from this date through six days later: starting 1 March, it
					// holds 1-7 March.
					DateValue end = copy();
					end.addDays(6);
					return !isAfter(other) && !other.isAfter(end);
				default:
					return isSameMonth(other);
			}
		}

		public String getLabel(Context context) {
			return DateUtils.formatTitle(context, this, period);
		}

		public String getShortLabel() {
			switch (period) {
				case 0:
				case 6:
					// Gives numeric month/day: 31 December gives "12/31".
					return (month + 1) + "/" + day;
				case 4:
					return String.valueOf(year);
				case 5:
					return String.valueOf(getServiceYear()).substring(2) + "-" + String.valueOf(getServiceYear() + 1).substring(2);
				default:
					// new DateFormatSymbols() takes the default locale, not the context's.
					return new DateFormatSymbols().getShortMonths()[month];
			}
		}

		public String getFileSuffix() {
			switch (period) {
				case 0:
				case 6:
					// Padded and year first, so file names sort by date: "2024-03-05" for days and
					// weeks, "2024-03" for months.
					return year + "-" + pad2(month + 1) + "-" + pad2(day);
				case 4:
					return String.valueOf(year);
				case 5:
					return getServiceYear() + "-" + (getServiceYear() + 1);
				default:
					return year + "-" + pad2(month + 1);
			}
		}

		/** The service year as "2023 - 2024". */
		public String getDescription() {
			return getServiceYear() + " - " + (getServiceYear() + 1);
		}

		/** The numbers in the date order of the language, separated by "/": 31/12/2024. */
		public String toText(Context context) {
			if (isEmpty()) {
				return "";
			}
			char[] order = LanguagePreference.getDateFormatOrder(context);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < order.length; i++) {
				if (i > 0) {
					sb.append('/');
				}
				switch (order[i]) {
					case 'd':
						sb.append(pad2(day));
						break;
					case 'M':
						sb.append(pad2(month + 1));
						break;
					default:
						sb.append(year);
				}
			}
			return sb.toString();
		}

		public String getDateText(DateFormat format) {
			// The empty date gives empty text rather than a formatted year 0.
			return isEmpty() ? "" : format.format(getCalendar().getTime());
		}

		/** The date in the medium format of the language: "Dec 31, 2024". */
		public String getDateText(Context context) {
			return getDateText(android.text.format.DateFormat.getMediumDateFormat(context));
		}

		public String getTimeText(Context context) {
			// getDateFormat is the system's short date format, so this text is a date.
			return getDateText(getDateFormat(context));
		}

		/** The date with its day name: "Tuesday, Dec 31, 2024". */
		public String formatDay(Context context) {
			return getDayName(context) + ", " + getDateText(context);
		}

		public String getDayName(Context context) {
			return isEmpty() ? "" : new SimpleDateFormat("EEEE", getLocale(context)).format(getCalendar().getTime());
		}

		public String getMonthYearText(Context context) {
			return formatMonthYear(context, month, year).toString();
		}

		@Override
		public String toString() {
			return year + "-" + pad2(month + 1) + "-" + pad2(day);
		}

		/** Writes "Year", "Month" and "Day" followed by suffix; the constructor (Bundle, suffix) reads them. */
		public void saveTo(Bundle bundle, String suffix) {
			bundle.putInt("Year" + suffix, year);
			bundle.putInt("Month" + suffix, month);
			bundle.putInt("Day" + suffix, day);
		}

		public void putExtras(Intent intent) {
			intent.putExtra("Year", year);
			intent.putExtra("Month", month);
			intent.putExtra("Day", day);
		}

		/** Year, Month and Day followed by suffix; NULL for the empty date. */
		public void putValues(ContentValues values, String suffix) {
			// The cursor constructor reads these NULL columns back as the empty date.
			if (isEmpty()) {
				values.putNull("Year" + suffix);
				values.putNull("Month" + suffix);
				values.putNull("Day" + suffix);
				return;
			}
			values.put("Year" + suffix, year);
			values.put("Month" + suffix, month);
			values.put("Day" + suffix, day);
		}
	}

	/**
	 * A period of one of the types DatabaseHelper.buildConditions reads: 0 day, 1 month, 2 three
	 * months, 3 six months, 4 year, 5 service year, 6 week from the date, 7 everything, 8 two
	 * months, 9 three service years, 10/11 from the month on, 101 from the date on, 102 up to
	 * the date.
	 */
	public static class DateRange {
		public final int type;
		public final DateValue from;
		public final DateValue to;
		/** The date the range was made for. */
		public final DateValue end;

		public DateRange(DateValue date, int type) {
			this.type = type;
			// end takes the range type as its period, so its labels and matching follow the range.
			this.end = date.copy();
			this.end.period = type;
			// Type 102 has no start and type 101 has no end; each shows as an empty date.
			this.from = type == 102 ? new DateValue() : date.copy();
			this.to = type == 101 ? new DateValue() : date.copy();
		}
	}

	/**
	 * A duration of hours and minutes (and seconds, tenths for the stopwatch). Minutes are kept
	 * below 60 with the sign of the total.
	 */
	public static class ReportCounts {
		public int hours;
		public int minutes;
		public int seconds;
		public int tenths;
		/** The minutes left over after the whole hours (same as minutes). */
		public int remainderMinutes;
		public int count;

		public ReportCounts() {
		}

		public ReportCounts(int minutes) {
			this(0, minutes);
		}

		public ReportCounts(int hours, int minutes) {
			set(hours, minutes);
		}

		public ReportCounts(int hours, int minutes, int seconds) {
			this(hours, minutes, seconds, 0);
		}

		public ReportCounts(int hours, int minutes, int seconds, int tenths) {
			set(hours, minutes);
			this.seconds = seconds;
			this.tenths = tenths;
		}

		/** From "HH:mm" (an hour of the day or a duration); bad text gives zero. */
		public ReportCounts(String hour) {
			if (hour != null) {
				String[] parts = hour.trim().split(":");
				if (parts.length == 2) {
					try {
						set(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
					} catch (NumberFormatException e) {
						set(0, 0);
					}
				}
			}
		}

		public void set(int hours, int minutes) {
			// Normalizes through the total in minutes, and Java division truncates toward zero: 1
			// h 75 min gives 2 h 15 min, and -30 minutes gives 0 h -30 min.
			int total = hours * 60 + minutes;
			this.hours = total / 60;
			this.minutes = total % 60;
			this.remainderMinutes = this.minutes;
			this.count = this.minutes;
		}

		/**
		 * Goes through set, so minutes above 59 carry into the hours.
		 */
		public void add(int hours, int minutes) {
			set(this.hours + hours, this.minutes + minutes);
		}

		public void add(ReportCounts other) {
			add(other.hours, other.minutes);
		}

		public int totalMinutes() {
			return hours * 60 + minutes;
		}

		public float toHours() {
			return totalMinutes() / 60.0F;
		}

		public double hoursValue() {
			return totalMinutes() / 60.0D;
		}

		public long toMillis() {
			// Tenths of a second times 100: 1 min 2 s 3 tenths is (62*10+3)*100 = 62300 ms.
			return ((totalMinutes() * 60L + seconds) * 10L + tenths) * 100L;
		}

		public boolean isEmpty() {
			// isEmpty also needs zero seconds, while isZero ignores them.
			return totalMinutes() == 0 && seconds == 0;
		}

		public boolean isZero() {
			return totalMinutes() == 0;
		}

		/** At or above zero: a goal difference that is reached. */
		public boolean isReached() {
			return totalMinutes() >= 0;
		}

		/** With seconds, as a stopwatch shows it: "5:07:09". */
		public String toText() {
			return format(null) + ":" + pad2(Math.abs(seconds));
		}

		/** "5:07". */
		public String format(Context context) {
			// The sign comes from the total, because with hours at 0 the minus would otherwise be
			// lost: -30 minutes shows "-0:30".
			return (totalMinutes() < 0 ? "-" : "") + Math.abs(hours) + ":" + pad2(Math.abs(minutes));
		}

		/** With units, "5 h 7 min", when withUnits; else as format(context). */
		public String format(Context context, boolean withUnits) {
			return withUnits ? describe(context) : format(context);
		}

		/** "5 h 7 min", "5 h" or "7 min". */
		public String describe(Context context) {
			String sign = totalMinutes() < 0 ? "-" : "";
			int h = Math.abs(hours);
			int m = Math.abs(minutes);
			// Picks a string resource by which parts are zero; a zero total uses the hours form
			// and shows 0 h.
			if (m == 0) {
				return sign + context.getString(com.service.reports.R.string.core_duration_hours, h);
			}
			if (h == 0) {
				return sign + context.getString(com.service.reports.R.string.core_duration_minutes, m);
			}
			return sign + context.getString(com.service.reports.R.string.core_duration_hours_minutes, h, m);
		}
	}

	/**
	 * An "HH:mm" hour seen in 12-hour time: hour 1-12 and pm.
	 */
	public static class HourValue {
		public boolean valid;
		public boolean pm;
		public int hour;
		public int minutes;

		public HourValue(String value) {
			if (value == null) {
				return;
			}
			String[] parts = value.trim().split(":");
			if (parts.length != 2) {
				return;
			}
			try {
				int h = Integer.parseInt(parts[0]);
				minutes = Integer.parseInt(parts[1]);
				// valid is false for out-of-range numbers, but pm and hour are still set from
				// them.
				valid = h >= 0 && h <= 23 && minutes >= 0 && minutes <= 59;
				pm = h >= 12;
				// pm is taken from the 24-hour value before it is reduced.
				hour = h % 12 == 0 ? 12 : h % 12;
			} catch (NumberFormatException e) {
				valid = false;
			}
		}

		/** "hh:mm" in 12-hour time, without AM/PM: 15:30 gives "03:30", 00:10 gives "12:10". */
		public String toText() {
			return joinHour(pad2(hour), pad2(minutes));
		}
	}

	/**
	 * One calendar event written as an .ics file.
	 */
	public static class EventBuilder {
		private long id;
		private int durationHours;
		private DateValue date;
		private String hour;
		private String title;
		private String description;

		/** The event id, its length in hours (0 = one hour), its date and "HH:mm" start (none = all day). */
		public EventBuilder setEvent(long id, int durationHours, DateValue date, String hour) {
			this.id = id;
			this.durationHours = durationHours;
			this.date = date;
			this.hour = hour;
			return this;
		}

		public EventBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public EventBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		private static String escape(String text) {
			// Backslashes are escaped first, so the backslashes added for ;, , and newlines are
			// not doubled.
			return text == null ? "" : text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
		}

		public String toIcs() {
			// The yyyyMMdd date with a 1-based month, used in the UID and in the all-day fields.
			String day = date.year + pad2(date.month + 1) + pad2(date.day);
			StringBuilder sb = new StringBuilder();
			// Lines end with CRLF, as iCalendar text does.
			sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//com.service.reports//EN\r\nBEGIN:VEVENT\r\n");
			sb.append("UID:").append(id).append('-').append(day).append("@com.service.reports\r\n");
			SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			// DTSTAMP is written in UTC with a Z; the DTSTART and DTEND below carry no zone, so
			// they are local times.
			stamp.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			sb.append("DTSTAMP:").append(stamp.format(new java.util.Date())).append("\r\n");
			HourValue start = new HourValue(hour);
			if (start.valid) {
				Calendar c = date.getCalendar();
				String[] parts = hour.split(":");
				// The 24-hour hour is read from the text again, because HourValue keeps it in
				// 12-hour form; start.valid has already shown that the text parses.
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
				c.set(Calendar.MINUTE, start.minutes);
				SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
				sb.append("DTSTART:").append(local.format(c.getTime())).append("\r\n");
				// A duration of 0 or less gives one hour.
				c.add(Calendar.HOUR_OF_DAY, durationHours > 0 ? durationHours : 1);
				sb.append("DTEND:").append(local.format(c.getTime())).append("\r\n");
			} else {
				DateValue next = date.copy();
				next.addDays(1);
				sb.append("DTSTART;VALUE=DATE:").append(day).append("\r\n");
				// All-day events end on the next day, which the DATE form treats as exclusive: an
				// event on 31 December ends on 1 January.
				sb.append("DTEND;VALUE=DATE:").append(next.year).append(pad2(next.month + 1))
						.append(pad2(next.day)).append("\r\n");
			}
			sb.append("SUMMARY:").append(escape(title)).append("\r\n");
			sb.append("DESCRIPTION:").append(escape(description)).append("\r\n");
			sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
			return sb.toString();
		}

		/** Writes the event to an .ics file in the cache and returns its Uri, or null. */
		public Uri createIcsFile(Activity activity) {
			// The name comes from the id, so one id always writes over the same cache file.
			File file = new File(activity.getCacheDir(), "event_" + id + ".ics");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				out.write(toIcs().getBytes("UTF-8"));
				out.flush();
				return Uri.fromFile(file);
			} catch (Exception e) {
				util.ErrorReporter.report(e, activity);
				return null;
			} finally {
				// The stream is closed on success and on failure.
				FileUtils.closeQuietly(out);
			}
		}
	}
}
