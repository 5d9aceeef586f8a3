/*
 * Static helpers for a service-report Android app. They load single database rows through
 * ReportDao into Bundles, build Intents that open detail screens or another app, derive request
 * codes, and bind cursor columns to the views of an interested-person list row. Each loader
 * follows one pattern: open a dao, read one cursor, convert it with CommonUtils.cursorToBundle,
 * report any exception through ErrorReporter, and close the cursor and the dao in finally. A
 * failed load therefore gives the caller null instead of an exception. PublisherArgs carries the
 * chosen publisher's id, name and fromMain flag between screens through Bundles, Intents and
 * SharedPreferences. The static selectedIds string is state shared by handleActivityResult, which
 * sets it, and saveInterestedName, which uses it and resets it.
 */
package com.service.reports;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;
import com.service.common.widgets.ButtonContact;
import com.service.reports.preferences.GeneralPreference;

import java.text.DateFormat;

import adapter.SuggestionAdapter;
import database.InterestedAdapter;
import database.ThumbnailLoader;
import period.PeriodUtils;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Declared abstract and holds only static methods, static fields and static nested classes, so it
 * is used without creating an instance.
 */
public abstract class ReportHelper {

	/**
	 * The cast needs a menu raised from an AdapterView; any other ContextMenuInfo throws
	 * ClassCastException. info.id is the row id of the long-pressed item, and it becomes the
	 * database id that loadService reads.
	 */
	public static Bundle loadServiceFromMenu(ContextMenuInfo menuInfo, Context context) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		return		loadService(info.id, context);
	}

	/**
	 * Returns null when opening the dao or running the query throws, because the exception is
	 * reported and not rethrown. The cursor stays null if open() fails, which is why finally
	 * checks it before closing. The cursor is closed before the dao.
	 */
	public static Bundle loadService(long id, Context c) {
		Bundle bundle = null;
		ReportDao dao = new ReportDao(c, true);
		Cursor cursor = null;
		try {
			dao.open ();
			cursor = dao.getServiceCursor(id);
			bundle =  CommonUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			if (cursor != null)
				cursor.close();
			dao.close();

		}
		return bundle;
	}
	/**
	 * Same open, query, convert and close pattern as loadService, but the row comes from
	 * queryStudentFavorite.
	 */
	public static Bundle loadReturnVisitBundle(long id, Context c) {
		Bundle bundle = null;
		ReportDao dao = new ReportDao(c, true);
		Cursor cursor = null;
		try {
			dao.open ();
			cursor = dao.queryStudentFavorite(id);
			bundle =  CommonUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			if (cursor != null)
				cursor.close();
			dao.close();

		}
		return bundle;

	}
	/**
	 * The name comes from a separate lookup and is null if that lookup fails.
	 * startReturnVisitDetail then writes it into this same bundle under FullName, so the caller's
	 * bundle is changed.
	 */
	public static void startReturnVisitFromBundle(PublisherArgs publishers,
			Activity activity, Bundle bundle, int requestCode, boolean fromService) {
		long idInterested = bundle.getLong("idInterested");
		String name = loadInterestedName(idInterested, activity);

		startReturnVisitDetail(publishers, activity, name, bundle, requestCode, fromService);
	}
	/**
	 * Same pattern again; the row for the given id comes from dao.getReturnVisits.
	 */
	public static Bundle loadReminderBundle(long id, Context c) {
		Bundle bundle = null;
		ReportDao dao = new ReportDao(c, true);
		Cursor cursor = null;
		try {
			dao.open ();
			cursor = dao.getReturnVisits(id);
			bundle =  CommonUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			if (cursor != null)
				cursor.close();
			dao.close();

		}
		return bundle;
	}

	public static Bundle loadReminderBundleFromMenu(ContextMenuInfo menuInfo, Context context) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		return loadReminderBundle(info.id, context);
	}


	/**
	 * Menu wrapper around loadInterestedBundle, using the long-pressed row id the same way as
	 * loadServiceFromMenu.
	 */
	public static Bundle loadInterestedBundleFromMenu(ContextMenuInfo menuInfo, Context context) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		return loadInterestedBundle(info.id, context);
	}

	/**
	 * Menu wrapper around loadServiceBundle, which reads the publisher row for the long-pressed
	 * id.
	 */
	public static Bundle loadServiceBundleFromMenu(ContextMenuInfo menuInfo, Context context) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		return loadServiceBundle(info.id, context);

	}

	/**
	 * Called only from buildContextMenu when the menu is not opened from the main list.
	 */
	private static Bundle loadInterestedFilteredFromMenu(PublisherArgs publishers, ContextMenuInfo menuInfo, Context context, DateValue dateValue) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		return	loadInterestedFiltered(publishers, info.id, context, dateValue);
	}

	/**
	 * This loader differs from the others in two ways: the dao is built with the publisher
	 * arguments, and the query also receives the date value.
	 */
	private static Bundle loadInterestedFiltered(PublisherArgs publishers, long id, Context c,DateValue dateValue) {
		Bundle bundle = null;
		ReportDao dao = new ReportDao(c, true, publishers);
		Cursor cursor = null;
		try {
			dao.open ();
			cursor = dao.queryService(id, dateValue);
			bundle =  CommonUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			if (cursor != null)
				cursor.close();
			dao.close();

		}
		return bundle;
	}


	/**
	 * PublisherArgs relies on this loader; its constructor reads _id and FullName from the
	 * returned bundle.
	 */
	public static Bundle loadServiceBundle(long id, Context c) {
		Bundle bundle = null;
		ReportDao dao = new ReportDao(c, true);
		Cursor cursor = null;
		try {
			dao.open ();
			cursor = dao.getPublisher(id);
			bundle =  CommonUtils.cursorToBundle(cursor);

		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			if (cursor != null)
				cursor.close();
			dao.close();

		}
		return bundle;
	}

	/**
	 * openInterestedDetail and startInterestedDetailForResult read FullName, Student and Favorite
	 * from this bundle.
	 */
	public static Bundle loadInterestedBundle(long id, Context c) {
		Bundle bundle = null;
		ReportDao dao = new ReportDao(c, true);
		Cursor cursor = null;
		try {
			dao.open ();
			cursor = dao.getInterestedWithGroupDesc(id);
			bundle =  CommonUtils.cursorToBundle(cursor);

		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			if (cursor != null)
				cursor.close();
			dao.close();

		}
		return bundle;
	}




	/**
	 * Works on a copy, so the caller's date is not changed by setHour. The result is a
	 * StringBuilder holding the formatted dayNext text, a space, then the dayPrevious text.
	 * describePeriod calls it with -4 and -6.
	 */
	private static CharSequence getSpannedText24h(int hours, DateValue date, Context context) {
		DateValue next = date.copy();
		next.setHour(hours);


		String dayNext = context.getString(R.string.dayNext, DateUtils.formatDate(context, next));
		String dayPreviousText =context.getString(R.string.dayPrevious, DateUtils.formatDate(context, date));

		StringBuilder builder = new StringBuilder(dayNext);
		builder.append(" ");
		builder.append(dayPreviousText);

		return builder;
	}

	/**
	 * Hours and Minutes are read as ints; a missing key gives 0 and so a 0:00 count.
	 */
	public static String getBundleRecordTitle(Bundle bundle, Context c) {
		DateValue date = new DateValue(bundle);
		int hours = bundle.getInt("Hours");
		int minutes = bundle.getInt("Minutes");
		return formatRecordTitle(date, hours, minutes, c);
	}

	/**
	 * The day number is followed directly by the R.string.at text with no space between them; only
	 * the day name and the count are separated by spaces.
	 */
	public static String formatRecordTitle(DateValue date, int hour, int minutes, Context c) {
		return date.getDayName(c) + " "
		+ date.day
		+ c.getString(R.string.at)
		+ " "
		+ new ReportCounts(hour, minutes).format(c);
	}
	/**
	 * launchSecretaryReport asks for a launch intent for the same package name.
	 */
	public static boolean isSecretaryInstalled(Context c) {
		return CommonUtils.isPackageInstalled(c, "com.service.secretary");
	}


	/**
	 * An empty date always counts as a no-time record; otherwise PeriodUtils decides from the year
	 * and month.
	 */
	public static boolean isNoTimeRecord(DateValue date) {
		return (date.isEmpty() || PeriodUtils.isNoTime(date.year, date.month)) ;
	}
	/**
	 * An empty date always counts as empty; otherwise the year and month are turned into a period
	 * and tested for zero.
	 */
	public static boolean isEmptyRecord(DateValue date) {
		return (date.isEmpty() || PeriodUtils.isZeroPeriod(PeriodUtils.toPeriod(date.year, date.month)));
	}
	/**
	 * Only the value 1 is true; 0 and every other value give false.
	 */
	public static boolean isFirstChoice(int which) {
		return which == 1;
	}

	/**
	 * There is no catch here. An exception from open or checkDatabase still closes the dao, then
	 * reaches the caller.
	 */
	public static void clearPendingReports(Context context){
		ReportDao dao = new ReportDao(context, false);
		try {
			dao.open();
			dao.checkDatabase();
		} finally {
			dao.close();
		}
	}


	/**
	 * A null bundle starts nothing. Otherwise every key in the bundle is copied into the intent's
	 * extras.
	 */
	public static void startPublisherDetail(Bundle bundle,
			Activity activity, int requestCode) {
		if (bundle==null) return;
		Intent i = new Intent(activity, PublisherDetailSave.class);
		i.putExtras(bundle);
		activity.startActivityForResult(i, requestCode);
	}

	public static int getMaleLabelRes(int distance) {
		// A distance of 1 (miles) selects the miles label, and any other value selects kilometres.
		return distance==1? R.string.male2: R.string.male;
	}

	/**
	 * Same choice as getMaleLabelRes: 1 gives female2, and any other value gives female.
	 */
	public static int getFemaleLabelRes(int distance) {
		return distance==1? R.string.female2: R.string.female;
	}

	/**
	 * The return inside try still runs the finally block, so the dao is closed on success. After a
	 * reported exception the method returns null.
	 */
	public static String loadInterestedName(long id, Context c) {
		ReportDao dao = new ReportDao(c, true);
		try {
			dao.open ();
			return dao.getInterestedFullName(id);

		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			dao.close();

		}
		return null;
	}

	/**
	 * For a service record the label is the name alone. Otherwise the date's time text and the
	 * Hour string are joined with joinNonEmpty, then combined with the name by formatNameWithDay.
	 */
	public static String getReportLabel(Bundle bundle, Context context,
			boolean fromService) {
		if (fromService) {
			return bundle.getString("FullName");
		}
		else {
			DateValue date = new DateValue(bundle);
			String dateTime = StringUtils.joinNonEmpty(date.getTimeText(context), bundle.getString("Hour"));
			return StringUtils.formatNameWithDay(context, dateTime, bundle.getString("FullName"));
		}
	}


	/**
	 * Only types 1, 2, 3 and 5 give text; 4 and any other value fall through to an empty string.
	 * Types 2 and 3 differ only in the hour offset passed on, -4 or -6.
	 */
	public static CharSequence describePeriod(DateValue date, int type,
			Context context) {
		switch (type) {
		case 1:

			return DateUtils.formatDate(context, date);
		case 2:

			return getSpannedText24h(-4, date, context);
		case 3:

			return getSpannedText24h(-6, date, context);
		case 5:

			return date.getDescription();}

		return "";


	}


	/**
	 * Sets all three flags, ForSelection, Interested and Student, to true, and adds the publisher
	 * bundle under "publishers".
	 */
	public static Intent buildInterestedListIntent(PublisherArgs publishers,Context context) {
		Intent i = new Intent(context, InterestedListActivity.class);
		publishers.putInIntent(i);
		i.putExtra("ForSelection", true);
		i.putExtra("Interested", true);
		i.putExtra("Student", true);
		return i;
	}
	/**
	 * Carries the same four person extras as startInterestedDetail, and adds idReturnVisit,
	 * idService and RecordService. The intent is returned for the caller to start.
	 */
	public static Intent buildInterestedDetailIntent(PublisherArgs publishers,Context context,long id, String name, int student, int favorite, long idReturnVisit, long idService, boolean fromService) {
		Intent intent = new Intent(context, InterestedDetailActivity.class);
		publishers.putInIntent(intent);
		intent.putExtra("_id", id);
		intent.putExtra("FullName", name);
		intent.putExtra("Student",student);
		intent.putExtra("Favorite",favorite);
		intent.putExtra("idReturnVisit",idReturnVisit);
		intent.putExtra("idService",idService);
		intent.putExtra("RecordService",fromService);

		return intent;	
	}
	/**
	 * Returns whatever CommonUtils.showNotification returns. This method and getReminderTitle
	 * differ only in the key string and the final number passed.
	 */
	public static String getServiceReportsTitle(Context c) {
		return CommonUtils.showNotification(c, "ServiceReports+", R.string.app_name_active, R.drawable.common_calendar, -30);
	}
	public static String getReminderTitle(Context c) {
		return CommonUtils.showNotification(c, "Reminder", R.string.app_name_active, R.drawable.common_calendar, -40);
	}
	/**
	 * Gives 0 when the preference was never stored. The label methods pick their alternate string
	 * only for the value 1.
	 */
	public static int getDistancePref(SharedPreferences prefs) {
		return prefs.getInt("prefDistance", 0);
	}


	/**
	 * There is no catch, so an exception propagates after the dao is closed. The result is null
	 * when READ_CONTACTS is not granted.
	 */
	public static Bitmap loadContactBitmap(long id, Activity context) {
		Bitmap photo = null;
		ReportDao dao = new ReportDao(context, true);
		try {
			dao.open ();
			photo = fetchContactBitmap(id, dao, context);
		} finally {
			dao.close();
		}
		return photo;
	}

	/**
	 * The caller must pass an already opened dao. The permission check comes first, so nothing is
	 * read from the database without it.
	 */
	public static Bitmap fetchContactBitmap(long id, ReportDao dao, Activity context) {
		Bitmap photo =null;
		if (CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {

			String uri = dao.getPublisherThumbnailUri(id);
			photo = ButtonContact.loadThumbnail(context, uri);
		}
		return photo;
	}

	/**
	 * cols and to are parallel arrays: the column at each index is bound to the view id at the
	 * same index, so an edit to one must be made to the other in the same place.
	 * "Day".concat("Next") is the column DayNext.
	 */
	public static InterestedAdapter buildInterestedAdapter(Context context, ThumbnailLoader loader, String otherPeople) {
		String [] cols = new String[] {
				"Day", "IdContact", "FullName",
				"Street", "City",  "Favorite", "BibleStudy",
				"Description", "DescriptionNext",
				"Day".concat("Next")
		};
		int [] to = new int[] {R.id.day, R.id.profile_pic, R.id.full_name, R.id.street, R.id.city,  R.id.imageFavorite,
				R.id.callStudy, R.id.description, R.id.descriptionNext, R.id.dayNext};

		// Copied to final locals so the anonymous binder can capture them.
		final ThumbnailLoader thumbnailLoader = loader;

		// The permission and the date format are read once, when the adapter is built. A
		// permission granted later is not seen until the adapter is built again.
		final boolean hasContactsPermission = CommonUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
		final DateFormat dateFormat = DateUtils.getDateFormat(context);

		InterestedAdapter interestedAdapter = new InterestedAdapter(context, R.layout.row_interested, null, cols ,
				to, 0, otherPeople);
		interestedAdapter.setViewBinder(new SuggestionAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Without the contacts permission the view is left as it is, but the branch still
				// returns true, so no default binding is applied to the picture.
				if (columnIndex == cursor.getColumnIndex("IdContact")) {
					if (hasContactsPermission) {
						thumbnailLoader.loadThumbnail(view, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndexOrThrow("thumbnailUri")));
					}
					return true;
				}
				// The text is the day name and time text when the date is set, joined with the
				// Hour column. Example: an empty date with a blank Hour gives blank text, so the
				// view is hidden.
				if (columnIndex == cursor.getColumnIndex("Day")) {
					DateValue date = new DateValue(cursor);
					String day = "";
					if (!date.isEmpty()) {
						day = date.getDayName(context) + " " + date.getTimeText(context);
					}

					String hourDay = StringUtils.joinNonEmpty(day, cursor.getString(cursor.getColumnIndexOrThrow("Hour")));

					if (StringUtils.isBlank(hourDay)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(hourDay);
					}

					return true;
				}
				// Builds the date from the Next-suffixed columns and shows it with the shared
				// DateFormat rather than the time text; an empty date hides the view.
				if (columnIndex == cursor.getColumnIndex("Day".concat("Next"))) {
					DateValue date = new DateValue(cursor, "Next");
					if (date.isEmpty()) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						String day = date.getDayName(context) + " " + date.getDateText(dateFormat);
						((TextView) view).setText(day);
					}

					return true;
				}
				// Street and City follow the same rule: a blank value hides the view, and any
				// other value is shown as it is.
				if (columnIndex == cursor.getColumnIndex("Street")) {
					if (StringUtils.isBlank(cursor.getString(columnIndex))) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(cursor.getString(columnIndex));
					}
					return true;
				}
				if (columnIndex == cursor.getColumnIndex("City")) {
					if (StringUtils.isBlank(cursor.getString(columnIndex))) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(cursor.getString(columnIndex));
					}
					return true;
				}

				// A value of 0 shows the empty star; any other value, not only 1, shows the filled
				// star.
				if (columnIndex == cursor.getColumnIndex("Favorite")) {
					int resId = cursor.getInt(columnIndex) == 0 ? R.drawable.imageview_star_off : R.drawable.imageview_star_on;
					((ImageView) view).setImageResource(resId);
					return true;

				}
				// A blank description hides the view. Otherwise the view is made visible, and the
				// text is indented only when BibleStudy is 1. Example: BibleStudy 0 returns false,
				// and the adapter sets the plain text.
				if (columnIndex == cursor.getColumnIndex("Description")) {
					if (StringUtils.isBlank(cursor.getString(columnIndex))) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);

						if (cursor.getInt(cursor.getColumnIndexOrThrow("BibleStudy"))==1) {
							String text = cursor.getString(columnIndex);
							((TextView) view).setText(ReportFragment2.indentText(context, text));
						}
						else {
							return false;
						}

					}

					return true;
				}

				// A null or zero-length value hides the view. A value holding only spaces has a
				// length above zero, so it is shown. Returning false after making the view visible
				// lets the adapter fill in the text.
				if (columnIndex == cursor.getColumnIndex("DescriptionNext")
						|| columnIndex == cursor.getColumnIndex("Hour")
						|| columnIndex == cursor.getColumnIndex("HourNext")) {
					if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						return false;
					}
					return true;
				}
				// Controls only visibility: 1 shows the view, and any other value hides it.
				if (columnIndex == cursor.getColumnIndex("BibleStudy")) {
					view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
					return true;
				}
				return false;
			}
		});
		return interestedAdapter;
	}








	/**
	 * A year plus either a month (type 1) or a service year (type 5). type is final, but year and
	 * month can still be reassigned.
	 */
	public static class TimeCredit {
		public int year;
		public int month;
		public final int type;
		public TimeCredit(int year, int month) {
			this.year = year;
			this.month = month;
			// A negative month marks the service year (type 5). Zero or more gives type 1.
			if (month>=0)
				type= 1;
			else
				type= 5;
		}
		/**
		 * Any type other than 5 copies the date's year and month unchanged and keeps the given
		 * type.
		 */
		public TimeCredit(DateValue date, int type) {
			this.type=type;
			// For type 5, year holds the service year and month is -1.
			if (type==5) { 
				year = date.getServiceYear();
				month=-1;
			} else {
				year=date.year;
				month=date.month;
			}

		}
		public boolean isServiceYear() {
			return type==5;
		}
		/**
		 * A month-type value is formatted by DateUtils.formatMonthYear from month and year.
		 */
		public String describeTime(Context context) {
			StringBuilder sb = new StringBuilder();
			if (isServiceYear()) {
				sb.append(year);
				// A service year prints as a range of years. Example: 2024 prints "2024 - 2025".
				sb.append(" - ").append(year+1);
			}
			else {
				sb.append(DateUtils.formatMonthYear(context, month, year));
			}
			return sb.toString();
		}
	}

	/**
	 * Goes through requestCodeBase, so the id also shifts the code; the p argument adds a further
	 * offset.
	 */
	public static int requestCodeForMinutes(long id, int p) {
		return requestCodeBase(140000, id, p);
	}
	/**
	 * Like the other fixed-base methods, this one passes the id and a constant base to
	 * getNotificationId, and only the base differs between them.
	 */
	public static int requestCodeForGroup(long id) {
		return CommonUtils.getNotificationId(id, 170000);
	}
	public static int requestCodeForLocation(long id) {
		return CommonUtils.getNotificationId(id, 180000);
	}
	public static int requestCodeForTime(long id, int i) {
		return requestCodeBase(160000, id, i);
	}
	/**
	 * Example: base 140000, id 3 and p 2 give 140000 + 300 + 2 = 140302. The id is cast to int and
	 * multiplied by 100 in int arithmetic, so the sum wraps once the id passes roughly 21.47
	 * million.
	 */
	private static int requestCodeBase(int base, long id, int p) {
		return CommonUtils.getNotificationId(id, base+100*(int)id+p);
	}
	public static int requestCodeForStudy(long id) {
		return CommonUtils.getNotificationId(id, 120000);
	}
	public static int requestCodeForContact(long id) {
		return CommonUtils.getNotificationId(id, 100000);
	}
	public static int requestCodeForPlacement(long id) {
		return CommonUtils.getNotificationId(id, 130000);
	}
	public static int requestCodeForRecord(long id, DateValue date, int type) {
		return CommonUtils.getDateNotificationId(id, 110000, date, type);
	}
	/**
	 * The dateId is added to 2200000 before the id is applied.
	 */
	public static int requestCodeForVisit(long id, int dateId) {
		return CommonUtils.getNotificationId(id, dateId+2200000);
	}

	public static int requestCodeForPublisher(long id) {
		return CommonUtils.getNotificationId(id, 200000);
	}
	public static int requestCodeForPublisherDetail(long id) {
		return CommonUtils.getNotificationId(id, 205000);
	}

	/**
	 * Here p, not the id, is passed as the first argument. Example: fromService false and id 5
	 * give 2700005; fromService true gives 2600000 for any id.
	 */
	public static int requestCodeForHours(long id, int p, boolean fromService) {

		int day = (int)id;
		return CommonUtils.getNotificationId(p, fromService? 2600000 : day+2700000);
	}
	public static int requestCodeForVisitRecord(long id, DateValue date, int type) {
		return CommonUtils.getDateNotificationId(id, 2100000, date, type);
	}
	/**
	 * Example: code 3 with addition 1 gives 31 as the first argument. The second is 2300000 for
	 * service records, otherwise id + 2400000.
	 */
	public static int requestCodeForReport(long id, int code, boolean fromService, int addition) {
		int request = (int)id+2400000;
		return CommonUtils.getNotificationId(code*10+addition, fromService?2300000: request);
	}

	/**
	 * Codes outside 1 to 3 return null.
	 */
	public static String getPeriodTitle(int code, Context c) {
		switch (code) {
		case 1:
			return c.getString(R.string.day);
		case 2:
			return c.getString(R.string.daily);
		case 3:
			return c.getString(R.string.monthly);
		default:
			return null;
		}

	}

	/**
	 * Codes outside 1 to 3 return an empty string rather than null.
	 */
	public static String getPeriodTitleNullable(int code, Context c) {
		switch (code) {
		case 1:
			return c.getString(R.string.periodDaily);
		case 2:
			return c.getString(R.string.periodMonthly);
		case 3:
			return c.getString(R.string.periodYearly);
		default:
			return "";
		}

	}


	public static void startServiceDetail(PublisherArgs publishers,
			Activity context, int year, Integer month, int requestCode) {
		Intent detailIntent = new Intent(context, ServiceDetailSave.class);
		startYearMonthDetail(detailIntent, publishers, context, year, month,
				requestCode);
	}

	/**
	 * Month is put only when it is not null, so the receiving activity finds no Month extra at all
	 * when null is passed.
	 */
	public static void startYearMonthDetail(Intent detailIntent, PublisherArgs publishers,
			Activity context, int year, Integer month, int requestCode) {
		publishers.putInIntent(detailIntent);
		detailIntent.putExtra("Year", year);
		if (month!=null)
			detailIntent.putExtra("Month", month.intValue());
		context.startActivityForResult(detailIntent, requestCode);
	}
	/**
	 * The publisher context passed between screens. -1 in id marks that no publisher is chosen.
	 */
	public static class PublisherArgs {

		private long id;
		private String name;
		private boolean fromMain;

		/**
		 * Keeps the other instance's fromMain flag, but reloads the name from the database for the
		 * new id.
		 */
		public PublisherArgs(Context context, long id, PublisherArgs p) {
			this(context, id, p.isFromMain());
		}
		public PublisherArgs(Context context, long id, boolean fromMain) {
			this(loadServiceBundle(id, context), fromMain);
		}
		public PublisherArgs(Bundle bundle, boolean fromMain) {
			readFromPublisherBundle(bundle, fromMain);
		}
		/**
		 * The defaults -1, "" and true apply when nothing was saved; with -1, hasId returns false.
		 */
		public PublisherArgs(SharedPreferences prefs) {
			this.id = prefs.getLong("_id", -1);
			this.name = prefs.getString("FullName", "");
			this.fromMain = prefs.getBoolean("fromMain", true);
		}

		public PublisherArgs(Bundle savedInstanceState) {
			readFromBundle(savedInstanceState);

		}

		public PublisherArgs(long id, String name, boolean fromMain) {
			this.id = id;
			this.name = name;
			this.fromMain = fromMain;
		}
		/**
		 * Uses the same three keys the SharedPreferences constructor reads. apply() writes the
		 * values asynchronously.
		 */
		public void saveToPreferences(SharedPreferences prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("_id", id);
			edit.putString("FullName", name);
			edit.putBoolean("fromMain", fromMain);
			edit.apply();
		}

		/**
		 * A nested Bundle under "publishers" is read first. In that case fromMain comes from
		 * inside the nested bundle, not from the outer one.
		 */
		public void readFromBundle(Bundle bundle) {
			Bundle b = bundle.getBundle("publishers");
			if (b!=null)
				readFromPublisherBundle(b, b.getBoolean("fromMain"));
			else if (Build.VERSION.SDK_INT>=22 && bundle.get("publishers") != null) {
				// With no nested Bundle on API 22 and above, the "publishers" value is read as a
				// PersistableBundle. Below 22, or without the key, the fields keep their defaults.
				readFromPersistableBundle((PersistableBundle)bundle.get("publishers"));
			}
		}

		/**
		 * A bundle without _id gives 0, which hasId counts as a chosen publisher.
		 */
		private void readFromPublisherBundle(Bundle b, boolean fromMain) {
			this.id = b.getLong("_id");
			this.name = b.getString("FullName");
			this.fromMain=fromMain;
		}
		@TargetApi(22)
		private void readFromPersistableBundle(PersistableBundle b) {

			this.id = b.getLong("_id");
			this.name = b.getString("FullName");
			this.fromMain = b.getBoolean("fromMain");
		}
		public void putInBundle(Bundle bundle) {
			bundle.putBundle("publishers", toBundle());
		}
		public void putInIntent(Intent intent) {
			intent.putExtra("publishers",  toBundle());
		}

		/**
		 * Writes the same three keys that both read methods expect.
		 */
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putLong("_id",id);
			bundle.putString("FullName", name);
			bundle.putBoolean("fromMain", fromMain);
			return bundle;
		}
		public boolean isFromMain() {
			return fromMain;
		}
		public boolean hasId() {
			return id!=-1;
		}
		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/** The publisher's name is shown on a record opened for a publisher other than main's. */
		public boolean isStatusVisible(Context context) {
			return !fromMain && name != null && name.length() > 0;
		}


		/**
		 * Returns true whatever the context.
		 */
		public boolean canEdit(Context context) {
			return true;
		}

		// The publisher's name is shown on the visit form when there is one to show.
		public boolean showLabel(Context context) {
			return hasId() && !StringUtils.isBlank(name);
		}

		/**
		 * Shows a toast asking for a publisher to be selected first, then returns false, when no
		 * publisher id is set.
		 */
		public boolean requireId(Context context) {
			if (hasId()) {
				return true;
			}
			ErrorReporter.toast(context, R.string.selectFirstPublisher);
			return false;
		}


	}
	

	/**
	 * Does nothing when the interested row cannot be loaded.
	 */
	public static void openInterestedDetail(PublisherArgs publishers,
			Activity activity, long id, int requestCode) {
		Bundle b = loadInterestedBundle(id, activity);
		if (b != null)
			startInterestedDetail(publishers, activity, id, b.getString("FullName"), b.getInt("Student"), b.getInt("Favorite"), requestCode);

	}
	/**
	 * A request code of 0 starts the activity without expecting a result; any other value uses
	 * startActivityForResult.
	 */
	public static void startInterestedDetail(PublisherArgs publishers,
			Activity context, long id, String name, int student, int favorite, int requestCode) {
		Intent intent = new Intent(context, InterestedDetailActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("FullName", name);
		intent.putExtra("Student",student);
		intent.putExtra("Favorite",favorite);
		publishers.putInIntent(intent);
		if (requestCode==0)
			context.startActivity(intent);
		else
			context.startActivityForResult(intent, requestCode);

	}

	/**
	 * A new PublisherArgs is built for the record's idPublisher, keeping the fromMain flag of the
	 * given one. The bundle extras are added after it, so a "publishers" key in the bundle would
	 * replace it. RecordService is set last and overrides any value in the bundle.
	 */
	public static void startReturnVisitDetail(PublisherArgs publishers,
			Activity activity, String name, Bundle bundle, int requestCode, boolean fromService) {
		PublisherArgs publisher = new PublisherArgs(activity, bundle.getLong("idPublisher"), publishers);
		Intent i = new Intent(activity, ReturnVisitDetailSave.class);
		publisher.putInIntent(i);
		bundle.putString("FullName", name);
		i.putExtras(bundle);
		i.putExtra("RecordService", fromService);
		activity.startActivityForResult(i, requestCode);

	}


	/**
	 * Returns without starting anything when ReportDao.isSpecialId accepts the bundle's _id.
	 */
	public static void startServiceDetailIfNew(PublisherArgs publishers,
			Activity context, Bundle bundle, int requestCode) {
		if (ReportDao.isSpecialId(bundle.getLong("_id")))
			return;

		Intent a = new Intent(context, ServiceDetailSave.class);
		publishers.putInIntent(a);
		a.putExtras(bundle);
		context.startActivityForResult(a, requestCode);
	}

	/**
	 * Nothing happens when the package has no launch intent, for example when it is not installed.
	 * The report values go in a nested bundle under ReportArgs, while Report is set as its own
	 * extra.
	 */
	public static void launchSecretaryReport(Activity c, PublisherArgs publisher, ReportDao.GroupEntry entry,
			ReportDao.ReportQuery query) {
		Intent intent = c.getPackageManager().getLaunchIntentForPackage("com.service.secretary");
		if (intent!=null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("Report", true);

			Bundle bundle= new Bundle();

			bundle.putLong("idPublisher", publisher.getId());
			bundle.putString("Name", publisher.getName());
			entry.range.saveTo(bundle, "");
			bundle.putInt("PioneerReport", query.pioneerType);
			// The activity counts are sent only for a range that is not a no-time record.
			// Otherwise Hours is sent only for a pioneer type of 1 or more.
			if (!isNoTimeRecord(entry.range)) {
				bundle.putInt("Placements", entry.placements);
				bundle.putInt("Video", entry.video);
				bundle.putInt("Hours", entry.stats.hours);
				bundle.putInt("Minutes", entry.stats.minutes);
				bundle.putInt("ReturnVisits", entry.returnVisits);	
			}
			else if (query.pioneerType >= 1)
				bundle.putInt("Hours", entry.stats.hours);

			// BibleStudies, Miles, both hours-credit values and Notes are sent whatever the range
			// is.
			bundle.putInt("BibleStudies", entry.bibleStudies);			
			bundle.putInt("Miles", entry.miles);
			bundle.putInt("HoursCreditLimited", entry.getHoursCreditLimited());
			bundle.putInt("HoursCreditLimitless", entry.getHoursCreditLimitless());
			bundle.putString("Notes", entry.title);
			intent.putExtra("ReportArgs", bundle);
			c.startActivity(intent);
		}	

	}
	/**
	 * Pending selectedIds are moved into the found group only when the group exists (an id other
	 * than -1), and are then cleared. Otherwise they stay pending, and the id is returned as it
	 * is.
	 */
	public static long saveInterestedName(String name, ReportDao dao) {
		long id = dao.findInterestedGroupId(name);
		if (selectedIds.length()!=0 && id!=-1) {
			dao.updateIdGroup("interested", selectedIds, id);
			selectedIds="";
		}
		return id;
	}

	/**
	 * data and its extras must not be null. An IdParent of -2 returns at once and leaves the new
	 * selectedIds pending.
	 */
	public static void handleActivityResult(int requestCode, int resultCode,
			Intent data, Activity activity) {
		selectedIds =		data.getExtras().getString("ListIds");
		long idInterestedGroup =		data.getExtras().getLong("IdParent");
		if (idInterestedGroup==-2)
			return;

		ReportDao dao = new ReportDao(activity, false);
		try {
			dao.open ();
			// For 1015, a failed update returns early without the message and keeps selectedIds. A
			// successful update opens the group list, then reaches the message and the reset
			// below, as do other request codes and a caught exception.
			switch (requestCode) {
			case 1015:
				if (dao.updateIdGroup("interested", selectedIds, idInterestedGroup)) {
					GeneralPreference.OpenListGroupsInterested(activity);
					break;
				}
				return;
			}
		} catch (Exception e) {

			ErrorReporter.showError(e, activity);
		}
		finally {
			dao.close();
		}
		ErrorReporter.showMessage(activity, R.string.duplicate);
		selectedIds = "";

	}

	/**
	 * From the main list, the service row is loaded and items 11 and 12 are added. Otherwise the
	 * filtered row is loaded and items 10, 17 and 18 are added. When the load fails, the returned
	 * bundle is null and no header or items are added.
	 */
	public static Bundle buildContextMenu(PublisherArgs publishers, ContextMenu menu, View v, ContextMenuInfo menuInfo, boolean fromMain, DateValue date, Context context) {
		Bundle bundle = null;
		if (fromMain) {
			bundle = ReportHelper.loadServiceFromMenu(menuInfo, context);
			if (bundle!=null) {
				menu.setHeaderTitle(ReportHelper.getBundleRecordTitle(bundle, context));
				String student = context.getString(R.string.student).toLowerCase(); 
				menu.add (0,      11,                   0, context.getString(R.string.edit_g, student));
				menu.add (0,      12,                   0, StringUtils.ellipsize(context.getString(R.string.addRecord, student),22));
			}
		}
		else {
			bundle = ReportHelper.loadInterestedFilteredFromMenu(publishers, menuInfo, context, date);
			if (bundle!=null) {
				menu.setHeaderTitle(getMonthYearTitle(bundle, context));
				menu.add (0,      10,                   0, context.getString(R.string.new_g, context.getString(R.string.hour).toLowerCase()));
				menu.add (0,      17,                   0, context.getString(R.string.part_report));

				menu.add (0,      18,                   0, StringUtils.ellipsize(context.getString(R.string.view_details),24));
			}
		}
		return bundle;
	}

	/**
	 * Missing Month or Year keys read as 0.
	 */
	public static String getMonthYearTitle(Bundle bundle, Context context) {
		int month = bundle.getInt("Month");
		int year = bundle.getInt("Year");

		return DateUtils.formatMonthYear(context, month, year).toString();
	}

	/**
	 * Returns null after a reported exception.
	 */
	public static ReportDao.MinuteTotals loadInterestedRecord(PublisherArgs publishers, Context c, DateValue date) {
		ReportDao dao = new ReportDao(c, true, publishers);
		try {
			dao.open ();
			return dao.getMinuteTotals(date);

		} catch (Exception e) {
			ErrorReporter.report(e, c);
		}
		finally {
			dao.close();

		}
		return null;
	}
	/**
	 * A blank name is replaced by the "new" string for an interested person. The result is then
	 * shortened to 22 characters with ellipsize.
	 */
	public static String getInterestedTitle(Bundle bundle, Context context) {
		String name = bundle.getString("FullName");
		if (StringUtils.isBlank(name)) {
			name = context.getString(R.string.new_g, context.getString(R.string.interested_g2));
		}
		return StringUtils.ellipsize(name, 22);
	}

	/**
	 * Nothing starts when the interested row cannot be loaded. Otherwise the intent from
	 * buildInterestedDetailIntent is started for a result.
	 */
	public static void startInterestedDetailForResult(
			PublisherArgs publishers, Activity activity,
			long idInterested, long idReturnVisit, long idService, int requestCode,
			boolean fromService) {

		Bundle interestedBundle = loadInterestedBundle(idInterested, activity);

		if (interestedBundle!=null) {
			Intent intent = buildInterestedDetailIntent(
					publishers, activity, idInterested,
					interestedBundle.getString("FullName"),
					interestedBundle.getInt("Student"),
					interestedBundle.getInt("Favorite"),
					idReturnVisit,
					idService,
					fromService
					);

			activity.startActivityForResult(intent, requestCode);
		}
	}

	public static String optionKey = "Option";
	/**
	 * Static, so shared across the whole process. handleActivityResult sets it from the ListIds
	 * extra, and saveInterestedName applies it and then resets it. An empty value means nothing is
	 * pending.
	 */
	public static String selectedIds="";
	/**
	 * Nine fixed values from -1 to -9, each different from the others. They are public and not
	 * final.
	 */
	public static int stopwatchNotificationId = -1;
	public static int reportNotificationId=-2;
	public static int reportAlarmRequestCode=-3;
	public static int reportDelayRequestCode=-4;
	public static int reportOpenRequestCode=-5;
	public static int chronoActionRequestCode=-6;
	public static int placementsActionRequestCode=-7;
	public static int videosActionRequestCode=-8;
	public static int stopwatchOpenRequestCode=-9;

}
