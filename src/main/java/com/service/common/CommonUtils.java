/*
 * Gathers static helpers used across the app's activities: locale setup, theme colors and tinted
 * icons, immutable pending intents, lenient number parsing, change detection of form fields
 * against a saved Bundle, runtime permission requests, share, store and translate intents, and the
 * AlertDialogs for text input, group editing and startup prompts. The startup path enters at
 * checkStartupDialogs, which records install time, version and SDK level in the default
 * SharedPreferences and stops at the first prompt it shows. Reminder timing is shared state: keys
 * ending in LastTime hold the next due moment in seconds, written as now plus days, and a missing
 * key falls back to FirstInstall plus a per-reminder delay. Permission helpers return true when
 * access is already held; otherwise they start a request whose answer arrives in the caller's
 * onRequestPermissionsResult.
 */
package com.service.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.AppApplication;
import res.AttrIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

import com.service.common.preferences.LocalBDPreference;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.EditTextHour;
import com.service.common.widgets.MyToolbar;

import country.CountryCodeProvider;

import app.database.DatabaseHelper;

import files.FileUtils;

import inputs.AutoCompleteDropDown;
import inputs.AutoCompleteInput;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import androidx.core.app.TaskStackBuilder;

import notification.NotificationHelper;

import util.ErrorReporter;
import util.StringUtils;

public abstract class CommonUtils {
	public interface DatabaseCallback {
		boolean isUpgradeSupported(SQLiteDatabase db, int oldVersion, int newVersion);
		void onCreateDatabase(SQLiteDatabase db);
		void onUpgradeDatabase(SQLiteDatabase db, int oldVersion);
	}

	/**
	 * Lets an activity say whether it can still show UI; ContactsSyncTask checks it before its
	 * finish toast and otherwise falls back to isDestroyed on API 17 and up.
	 */
	public interface ActivityStateCheck {
		boolean isInteractive();
	}

	/**
	 * Activities implementing this are refreshed by notifyRefreshable, which the group dialog
	 * calls after a save or a successful delete.
	 */
	public interface Refreshable {
		void refresh();
	}

	/**
	 * Receives the name typed in the group dialog for a new group (id -2) together with the
	 * dialog's view; showGroupDialog ignores the returned id.
	 */
	public interface GroupCallback {
		long onNewGroup(String s, View view);
	}

	/**
	 * Row model for createTwoLineAdapter: the title is text when set, otherwise the string
	 * resource labelRes, and subtitle is the second line, hidden when empty.
	 */
	public static class ListItem {
		int labelRes;
		String text;
		String subtitle;

		public ListItem(int resId, String sub) {
			labelRes = resId;
			text = null;
			subtitle = sub;
		}

		public ListItem(int resId, String txt, String sub) {
			labelRes = resId;
			text = txt;
			subtitle = sub;
		}

		public int getLabelRes() {
			return labelRes;
		}

		/**
		 * Returns the subtitle, not the title; createTwoLineAdapter sets both lines itself in
		 * getView, so this only matters where the object is shown through toString.
		 */
		@Override
		public String toString() {
			return subtitle;
		}
	}

	/**
	 * Adds editing: onEditGroup runs on OK for an existing group, onDeleteGroup runs from the
	 * neutral button and a true result triggers a refresh, onCancel runs from the cancel button.
	 */
	public interface GroupEditCallback extends GroupCallback {
		boolean onEditGroup(long idGroup, String newName, View view);
		boolean onDeleteGroup(long idGroup);
		void onCancel();
	}

	/**
	 * Adds a handler for the search button; without this interface the group dialog hides that
	 * button.
	 */
	public interface GroupSearchCallback extends GroupEditCallback {
		void onSearchClick(long idGroup);
	}

	/**
	 * Group choice used to build SQL filters. Reserved ids: 0 is the default group, stored as a
	 * null column, -2 is a new group not yet saved, and -3 means no group; any other id is a
	 * regular group.
	 */
	public static class GroupSelection {
		private String name;
		private String code;
		public long groupId;
		private boolean disabled = false;

		/**
		 * Uses id 1 and the same text for both name and code.
		 */
		public GroupSelection(String nameAndCode) {
			this(1L, nameAndCode, nameAndCode);
		}

		/**
		 * Leaves name and code null, so toString returns null.
		 */
		public GroupSelection(long groupId) {
			this.groupId = groupId;
		}

		public GroupSelection(long groupId, String name) {
			this(groupId, name, name);
		}

		public GroupSelection(long groupId, String name, boolean disabled) {
			this(groupId, name, name);
			this.disabled = disabled;
		}

		public GroupSelection(long groupId, String name, String code) {
			this.groupId = groupId;
			this.name = name;
			this.code = code;
		}

		public boolean isNewGroup() {
			return groupId == -2;
		}

		public String getCode() {
			return code;
		}

		public boolean isNoGroup() {
			return groupId == -3;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public boolean isDefaultGroup() {
			return groupId == 0;
		}

		/**
		 * Maps the three reserved ids to 0: -2, -3 and 0 all give 0, while 15 gives 15.
		 */
		public long getValidGroupId() {
			if (!isNewGroup() && !isDefaultGroup() && !isNoGroup()) {
				return groupId;
			} else {
				return 0;
			}
		}

		public boolean isRegularGroup() {
			return !isDefaultGroup() && !isNewGroup() && !isNoGroup();
		}

		/**
		 * Must be used together with appendGroupFilterWithColumn so the arguments line up with its
		 * placeholders: one value for Disabled=? every time ("1" for the no-group choice, "0"
		 * otherwise), plus the group id only for a regular group, the only case that appends a
		 * groupColumn=? test.
		 */
		public void addQueryArgs(List<String> args) {
			if (isNoGroup()) {
				args.add(booleanObjToString(Boolean.TRUE));
			} else {
				args.add(booleanObjToString(Boolean.FALSE));
			}

			if (isRegularGroup()) {
				args.add(String.valueOf(groupId));
			}
		}

		/**
		 * Filters on the idGroup column of the aliased table.
		 */
		public void appendGroupFilter(StringBuilder query, String masterAlias) {
			appendGroupFilterWithColumn(query, masterAlias, "idGroup");
		}

		/**
		 * Appends after existing conditions, so the query must already have a WHERE clause. The
		 * default group adds an Is Null test with no argument, new and no-group add no group test,
		 * and a regular id adds a placeholder. With alias m and id 7 the text is " AND
		 * m.Disabled=? AND m.idGroup=?" and addQueryArgs supplies "0" and "7".
		 */
		public void appendGroupFilterWithColumn(StringBuilder query, String masterAlias, String groupColumn) {
			query.append(" AND ");
			query.append(masterAlias);
			query.append(".");
			query.append("Disabled");
			query.append("=?");

			if (isDefaultGroup()) {
				query.append(" AND ");
				query.append(masterAlias);
				query.append(".");
				query.append(groupColumn);
				query.append(" Is Null");
			} else if (!isNewGroup() && !isNoGroup()) {
				query.append(" AND ");
				query.append(masterAlias);
				query.append(".");
				query.append(groupColumn);
				query.append("=?");
			}
		}

		/**
		 * This is the text shown when the object sits in an adapter or spinner.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Sibling-app reminders that checkStartupDialogs can show; createCategoryBadgeView also uses
	 * the type to pick a badge color and icon.
	 */
	public enum ReminderType {
		Territory,
		WaterMeter,
		MeetingSchedule,
		ServiceReports,
		Toolmaps,
		Secretary,
		Relatorios
	}

	/**
	 * Receives the request code and the typed text when OK is pressed in the input dialogs; Cancel
	 * calls nothing.
	 */
	public interface InputCallback {
		void onOkClicked(int requestCode, String inputValue);
	}

	public interface ViewSelectListener {
		void onViewSelected(View selectedView);
	}

	/**
	 * Called by checkInAppReview when an update exists but is not important, and by
	 * onActivityResultReview when a result is not RESULT_OK.
	 */
	public interface ReviewPrompt {
		void onReviewRequested();
	}

	/**
	 * Rewrites the locale of the activity's base resources in place, so strings loaded after this
	 * call use the new language; that is why the title setters apply the stored language before
	 * setTitle.
	 */
	public static void setAppLocale(Activity activity, String localeCode) {
		Locale locale = parseLocale(localeCode);
		Resources res = activity.getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;

		// Layout direction follows the locale from API 17, so right-to-left languages also mirror
		// the layout.
		if (Build.VERSION.SDK_INT >= 17) {
			conf.setLayoutDirection(locale);
		}

		res.updateConfiguration(conf, dm);
	}


	/**
	 * An empty code means follow the system. "pt_BR" splits into language pt and country BR; a
	 * code without an underscore, such as "en", becomes a language-only Locale; parts after the
	 * second are ignored.
	 */
	public static Locale parseLocale(String localeCode) {
		Locale locale;

		if ("".equals(localeCode)) {
			locale = Resources.getSystem().getConfiguration().locale;
		} else {
			String[] parts = localeCode.split("_");
			if (parts.length > 1) {
				locale = new Locale(parts[0], parts[1]);
			} else {
				locale = new Locale(localeCode);
			}
		}
		return locale;
	}

	/**
	 * Reads the system configuration, which setAppLocale leaves untouched because it only changes
	 * the app's resources.
	 */
	public static Locale getSystemLocale() {
		return Resources.getSystem().getConfiguration().locale;
	}

	/**
	 * Reads prefConflanguage and applies it; any failure is reported and the current locale stays.
	 */
	public static void applyStoredLanguage(Activity activity) {
		try {
			String lang = getLanguagePreference(activity);
			setAppLocale(activity, lang);
		} catch (Exception e) {
			ErrorReporter.report(e, activity);
		}
	}

	public static int getAccentColor(Context context) {
		return resolveThemeColor(context, AttrIds.accentColor);
	}

	public static int getSecondaryColor(Context context) {
		return resolveThemeColor(context, AttrIds.secondaryColor);
	}

	/**
	 * Resolves the color resource through the theme-less Resources.getColor, then tints with that
	 * value.
	 */
	public static Drawable tintDrawableWithColorRes(Context context, int drawableId, int colorId) {
		Resources resources = context.getResources();
		int color = resources.getColor(colorId);
		return tintDrawable(context, drawableId, color);
	}

	/**
	 * mutate gives this drawable its own state, so the color filter does not spread to other users
	 * of the same resource; SRC_ATOP paints the color over the drawable's opaque pixels and keeps
	 * its shape.
	 */
	public static Drawable tintDrawable(Context context, int drawableId, int color) {
		Drawable drawable = getDrawableCompat(context, drawableId);
		drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	/**
	 * The context call applies the current theme; the code uses it from API 23 and goes through
	 * Resources on older levels.
	 */
	public static Drawable getDrawableCompat(Context context, int drawableId) {
		if (Build.VERSION.SDK_INT >= 23) {
			return context.getDrawable(drawableId);
		} else {
			return context.getResources().getDrawable(drawableId);
		}
	}

	/**
	 * These wrappers pass flags through addImmutableFlag, so every PendingIntent built here is
	 * immutable on API 23 and up.
	 */
	public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
		return PendingIntent.getActivity(context, requestCode, intent, addImmutableFlag(flags));
	}

	public static PendingIntent createBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
		return PendingIntent.getBroadcast(context, requestCode, intent, addImmutableFlag(flags));
	}

	public static PendingIntent getStackPendingIntent(TaskStackBuilder stackBuilder, int requestCode, int flags) {
		return stackBuilder.getPendingIntent(requestCode, addImmutableFlag(flags));
	}

	// Adds FLAG_IMMUTABLE from API 23 on.
	private static int addImmutableFlag(int flags) {
		return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}

	/**
	 * Null stays null; TRUE gives "1" and FALSE gives "0", the form addQueryArgs passes as SQL
	 * arguments.
	 */
	public static String booleanObjToString(Boolean boolval) {
		if (boolval == null) {
			return null;
		} else {
			return String.valueOf(booleanToInt(boolval));
		}
	}

	public static String integerToString(Integer intval) {
		if (intval == null) {
			return null;
		} else {
			return String.valueOf(intval);
		}
	}

	public static String longToString(Long lngval) {
		if (lngval == null) {
			return null;
		} else {
			return String.valueOf(lngval);
		}
	}

	public static Bundle cursorToBundle(Cursor cursor) {
		return cursorToBundleClose(cursor, false);
	}

	/**
	 * Copies the current row into a Bundle keyed by column name. The cursor must already sit on a
	 * row: a null cursor or one still before the first row returns null, and in that case it is
	 * not closed even when closeCursor is true.
	 */
	public static Bundle cursorToBundleClose(Cursor cursor, boolean closeCursor) {
		if (cursor != null && !cursor.isBeforeFirst()) {
			Bundle bundle = new Bundle();
			int[] columnsType = getColumnTypes(cursor);

			try {
				// Each column's type comes from the array built once above, indexed by column
				// position; a code other than the five handled leaves that column out of the
				// Bundle.
				for (String c : cursor.getColumnNames()) {
					int col = cursor.getColumnIndex(c);
					// type codes as returned by getColumnTypes
					switch (columnsType[col]) {
						case 1:
							bundle.putInt(c, cursor.getInt(col));
							break;
						case 2:
							bundle.putFloat(c, cursor.getFloat(col));
							break;
						case 9:
							bundle.putDouble(c, cursor.getDouble(col));
							break;
						case 8:
							bundle.putLong(c, cursor.getLong(col));
							break;
						case 3:
							bundle.putString(c, cursor.getString(col));
							break;
					}
				}

			} finally {
				// Runs even when a getter throws, so a cursor handed over for closing is closed.
				if (closeCursor && cursor != null) {
					cursor.close();
				}
			}
			return bundle;
		} else {
			return null;
		}
	}

	/**
	 * With no selection and no saved key there is nothing to compare, so nothing changed.
	 * Otherwise the selected row id is compared with the saved long, which reads as 0 when
	 * missing; no selection gives INVALID_ROW_ID, which differs from any saved id.
	 */
	public static boolean isSpinnerChanged(Spinner spinner, String key, Bundle b) {
		if (spinner.getSelectedItemPosition() == -1 && !b.containsKey(key)) {
			return false;
		} else {
			return spinner.getSelectedItemId() != b.getLong(key, 0);
		}
	}

	/**
	 * Unboxes each element in list order; a null element throws NullPointerException.
	 */
	public static long[] listToLongArray(List<Long> list) {
		long[] array = new long[list.size()];
		int i = 0;

		for (long l : list) {
			array[i++] = l;
		}
		return array;
	}

	/**
	 * Pressed shows the accent color. The empty state set matches every state, and
	 * StateListDrawable uses the first matching entry, so it must be added last.
	 */
	public static StateListDrawable createPressedStateDrawable(Context context) {
		int pressed = getAccentColor(context);
		int normal = getSecondaryColor(context);
		StateListDrawable sListDrawable = new StateListDrawable();
		sListDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressed));
		sListDrawable.addState(new int[] {}, new ColorDrawable(normal));
		return sListDrawable;
	}

	public static Drawable getTintedIcon(Context context, int id) {
		return tintDrawable(context, id, getPrimaryColor(context));
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isSdkInRange(int minSdk, int maxSdk) {
		return Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk;
	}

	/**
	 * The dialog must be an AlertDialog built with a single-choice list; ListView.INVALID_POSITION
	 * comes back when nothing is checked.
	 */
	public static int getCheckedPositionFromDialog(DialogInterface dialog) {
		ListView listView = ((AlertDialog) dialog).getListView();
		return listView.getCheckedItemPosition();
	}

	/**
	 * Picks the column-type helper by SDK level; the array is indexed by column position and read
	 * by cursorToBundleClose.
	 */
	public static int[] getColumnTypes(Cursor cursor) {
		if (getSdkVersion() >= 11) {
			return CompatApi11.getColumnTypes(cursor);
		} else {
			return CompatBase.getColumnTypes(cursor);
		}
	}

	public static Uri parseUriOrNull(String value) {
		return StringUtils.isEmpty(value) ? null : Uri.parse(value);
	}

	public static String getListCheckedText(ListView listView) {
		if (getSdkVersion() >= 8) {
			return CompatApi8.getCheckedText(listView);
		} else {
			return CompatBase.getCheckedText(listView);
		}
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns 0 for an empty or unselected spinner instead of INVALID_ROW_ID.
	 */
	public static long getSpinnerSelectedId(Spinner tabSpinner) {
		if (tabSpinner.getSelectedItem() == null) {
			return 0;
		} else {
			return tabSpinner.getSelectedItemId();
		}
	}

	public static int checkBoxToInt(CheckBox checkBox) {
		return booleanToInt(checkBox.isChecked());
	}

	public static int booleanToInt(boolean boolVal) {
		return boolVal ? 1 : 0;
	}

	/**
	 * The empty default tells parseLocale to use the system language.
	 */
	public static String getLanguagePreference(Context context) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return mPrefs.getString("prefConflanguage", "");
	}

	public static double getDoubleValue(EditText editText) {
		return parseDoubleSafe(editText.getText().toString());
	}

	/**
	 * Package-private so the update listener in checkInAppReview can read the installed version
	 * code; 0 when the lookup fails.
	 */
	static int getAppVersionCode(Context context) {
		return readVersionCode(context);
	}

	/**
	 * Returns 0 for empty text and for text that still fails to parse after separator
	 * normalization; "1.234,56" parses as 1234.56.
	 */
	public static double parseDoubleSafe(String value) {
		if (StringUtils.isEmpty(value)) {
			return 0;
		} else {
			double result;
			try {
				String num = normalizeDecimal(value);
				result = Double.parseDouble(num);
			} catch (Exception e) {
				result = 0;
			}

			return result;
		}
	}

	// Turns thousands and decimal separators into a plain number with '.' as decimal point.
	private static String normalizeDecimal(String value) {
		int dotCount = 0;
		int comaCount = 0;

		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if (c == '.') {
				++dotCount;
			} else if (c == ',') {
				++comaCount;
			}
		}

		// No dot: a single comma is the decimal mark, so "1,5" becomes "1.5"; several commas group
		// thousands, so "1,234,567" becomes "1234567".
		if (dotCount == 0) {
			if (comaCount == 1) {
				return value.replace(",", ".");
			} else if (comaCount > 1) {
				return value.replace(",", "");
			}
		} else if (comaCount == 0) {
			if (dotCount > 1) {
				return value.replace(".", "");
			}
		} else if (dotCount > comaCount) {
			return value.replace(".", "").replace(",", ".");
		} else if (dotCount == comaCount) {
			if (value.lastIndexOf(",") > value.lastIndexOf(".")) {
				return value.replace(".", "").replace(",", ".");
			} else {
				return value.replace(",", "");
			}
		} else {
			return value.replace(",", "");
		}

		// Reached with no separators at all, or with exactly one dot and no comma.
		return value;
	}

	public static float getFloatValue(EditText editText) {
		return parseFloatSafe(editText.getText().toString());
	}

	public static float parseFloatSafe(String value) {
		return parseFloatOrDefault(value, 0);
	}

	/**
	 * Same normalization as parseDoubleSafe, with a caller-chosen fallback for empty or unparsable
	 * text.
	 */
	public static float parseFloatOrDefault(String value, float defaultValue) {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		} else {
			float result;
			try {
				String num = normalizeDecimal(value);
				result = Float.parseFloat(num);
			} catch (Exception e) {
				result = defaultValue;
			}

			return result;
		}
	}

	public static int parseIntFromText(EditText editText) {
		return parseIntSafe(editText.getText().toString());
	}

	public static int parseIntSafe(String value) {
		return parseIntOrDefault(value, 0);
	}

	/**
	 * Integer.parseInt rejects decimals, so a second pass parses a double and truncates toward
	 * zero: "3,7" normalizes to "3.7" and yields 3, and "-2.9" yields -2. Values beyond the int
	 * range are clamped by the cast, so "2147483648" gives Integer.MAX_VALUE.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		} else {
			int result;
			try {
				String num = normalizeDecimal(value);
				result = Integer.parseInt(num);
			} catch (NumberFormatException e) {
				try {
					String num = normalizeDecimal(value);
					result = (int) Double.parseDouble(num);
				} catch (Exception ex) {
					result = defaultValue;
				}
			} catch (Exception e) {
				result = defaultValue;
			}

			return result;
		}
	}

	/**
	 * Scales, rounds half up with Math.round and scales back: roundTo(3.14159, 2) goes 314.159,
	 * 314, 3.14. A value that looks like an exact half can still round down because of binary
	 * representation.
	 */
	public static double roundTo(double value, int precision) {
		double multiplier = Math.pow(10.0D, precision);
		double temp = Math.round(value * multiplier);
		return temp / multiplier;
	}

	/**
	 * Enabling restores touch-mode focus so the field can be tapped into; disabling clears
	 * focusability, which also drops touch-mode focusability, so the field takes neither focus nor
	 * keyboard input.
	 */
	public static void setEditTextEditable(EditText editText, boolean editable) {
		editText.setEnabled(editable);

		if (editable) {
			editText.setFocusableInTouchMode(editable);
		} else {
			editText.setFocusable(editable);
		}
	}

	public static String buildFullName(Context context, EditText name, EditText lastName) {
		return joinFullName(context, name.getText().toString(), lastName.getText().toString());
	}

	public static String joinFullName(Context context, String name, String lastName) {
		return joinNameParts(context, name, null, lastName);
	}

	/**
	 * Order follows DatabaseHelper.isLastNameFirst: last, first, middle; otherwise first, middle,
	 * last. Empty parts are skipped and the leading space left by an empty first part is trimmed,
	 * so ("First", null, "Last") gives "Last First" or "First Last".
	 */
	public static String joinNameParts(Context context, String name, String middleName, String lastName) {
		StringBuilder sb = new StringBuilder();
		if (DatabaseHelper.isLastNameFirst(context)) {
			if (!StringUtils.isEmpty(lastName)) {
				sb.append(lastName);
			}

			if (!StringUtils.isEmpty(name)) {
				sb.append(" ");
				sb.append(name);
			}

			if (!StringUtils.isEmpty(middleName)) {
				sb.append(" ");
				sb.append(middleName);
			}
		} else {
			if (!StringUtils.isEmpty(name)) {
				sb.append(name);
			}

			if (!StringUtils.isEmpty(middleName)) {
				sb.append(" ");
				sb.append(middleName);
			}

			if (!StringUtils.isEmpty(lastName)) {
				sb.append(" ");
				sb.append(lastName);
			}
		}

		return sb.toString().trim();
	}

	/**
	 * Any value other than 1 counts as false, including 2 and -1.
	 */
	public static boolean isOne(int boolVal) {
		return boolVal == 1;
	}

	public static boolean isEditTextChanged(EditText editText, String name, Bundle b) {
		return isStringChanged(editText.getText().toString(), name, b);
	}

	public static boolean isStringChanged(String value, String key, Bundle b) {
		return !StringUtils.areEqual(value, StringUtils.safeString(b.getString(key)));
	}

	/**
	 * A missing key reads as 0, so a checked box against a missing key counts as changed.
	 */
	public static boolean checkboxChanged(CheckBox checkBox, String key, Bundle b) {
		return checkBox.isChecked() != isOne(b.getInt(key));
	}

	public static boolean isDateChanged(EditTextDate editTextDate, String key, Bundle b) {
		DateUtils.DateValue value = editTextDate.getValidDate();
		return isNotPresentInBundle(value, key, b);
	}

	public static boolean isHourChanged(EditTextHour editTextHour, String key, Bundle b) {
		return isStringChanged(StringUtils.safeString(editTextHour.getHour()), key, b);
	}

	/**
	 * Builds a DateValue from the Bundle under key and reports a change when the two dates differ.
	 */
	public static boolean isNotPresentInBundle(DateUtils.DateValue value, String key, Bundle b) {
		return !value.isSameDate(new DateUtils.DateValue(b, key));
	}

	/**
	 * The check starts only when READ_CONTACTS is already granted; otherwise the permission
	 * request is started and the caller has to call again once it is granted.
	 */
	public static void syncContacts(Activity context) {
		if (requestPermissions(context, 24219, "android.permission.READ_CONTACTS")) {
			ErrorReporter.toast(context, StringIds.contactsSyncStarted);
			ContactsSyncTask task = new ContactsSyncTask(context);
			task.execute(new Void[0]);
		}
	}

	/**
	 * Two or more attachments need ACTION_SEND_MULTIPLE with a list extra; a single one goes as
	 * EXTRA_STREAM. The read-URI grant lets the receiving app open the content URIs. Failures,
	 * such as no app to receive the intent, go to ErrorReporter.showError.
	 */
	public static void shareViaWhatsApp(Context context, String text, ArrayList<Uri> attachments) {
		try {
			Intent whatsapp = new Intent();
			if (attachments != null && attachments.size() > 1) {
				whatsapp.setAction(Intent.ACTION_SEND_MULTIPLE);
			} else {
				whatsapp.setAction(Intent.ACTION_SEND);
			}

			whatsapp.setPackage("com.whatsapp");
			whatsapp.putExtra(Intent.EXTRA_TEXT, text);
			whatsapp.setType("text/plain");
			if (attachments != null) {
				if (attachments.size() == 1) {
					whatsapp.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
					whatsapp.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else if (attachments.size() > 1) {
					whatsapp.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
					whatsapp.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}

			context.startActivity(whatsapp);
		} catch (Exception e) {
			ErrorReporter.showError(e, context);
		}
	}

	/**
	 * Runs the database check off the main thread. Only a weak reference to the activity is kept,
	 * so a closed activity can be collected while the task runs, and each step checks that it is
	 * still there.
	 */
	private static class ContactsSyncTask extends AsyncTask {
		private final WeakReference<Activity> activityRef;

		public ContactsSyncTask(Activity context) {
			activityRef = new WeakReference<>(context);
		}

		/**
		 * Opens the database through the application, returns checkDatabase's result and closes
		 * the helper in every case; FALSE comes back when the activity is gone or the check
		 * throws.
		 */
		protected Boolean syncContacts(Void... params) {
			if (activityRef != null) {
				Activity activity = activityRef.get();
				if (activity != null) {
					AppApplication app = (AppApplication) activity.getApplicationContext();
					DatabaseHelper dbHelper = app.openDatabase(activity, false);

					try {
						return dbHelper.checkDatabase();
					} catch (Exception e) {
						ErrorReporter.report(e, activity);
					} finally {
						dbHelper.close();
					}

				}
			}

			return Boolean.FALSE;
		}

		/**
		 * The finish toast appears only if the activity reports itself interactive or, on API 17
		 * and up, is not destroyed; the result value is not read.
		 */
		protected void onSyncComplete(Boolean result) {
			if (activityRef != null) {
				Activity activity = activityRef.get();
				if (activity != null && ((activity instanceof ActivityStateCheck && ((ActivityStateCheck) activity).isInteractive()) || (Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed()))) {
					ErrorReporter.toast(activity, StringIds.contactsSyncFinished);
				}
			}
		}

		/**
		 * The task uses raw AsyncTask types, so parameters and result are cast back to Void[] and
		 * Boolean in the typed helpers.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return this.syncContacts((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			this.onSyncComplete((Boolean) result);
		}
	}

	public static void setSoftInputHidden(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Keeps the keyboard hidden on open and resizes the window when it shows.
	 */
	public static void setSoftInputAdjustResize(Activity activity) {
		// SOFT_INPUT_ADJUST_RESIZE makes the window shrink to fit above the keyboard instead of
		// being panned.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * From API 30 this permission is no longer requested and the call reports true.
	 */
	public static boolean requestWriteStoragePermission(Activity context, int requestCode) {
		return isBelowAndroid11() ? requestPermissions(context, requestCode, "android.permission.WRITE_EXTERNAL_STORAGE") : true;
	}

	/**
	 * Empty values are not copied and return false. On API 24 and up the clip carries the
	 * IS_SENSITIVE extra so its content can be hidden in clipboard previews. The toast only
	 * appears up to API 32; true comes back only after setPrimaryClip ran.
	 */
	public static boolean copyToClipboard(Context context, String tag, String value) {
		try {
			if (!StringUtils.isEmpty(value)) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText(tag, value);
					if (Build.VERSION.SDK_INT >= 24) {
						PersistableBundle b = new PersistableBundle();
						b.putBoolean("android.content.extra.IS_SENSITIVE", true);
						clip.getDescription().setExtras(b);
					}

					clipboard.setPrimaryClip(clip);
					if (Build.VERSION.SDK_INT <= 32) {
						ErrorReporter.toast(context, StringIds.copiedToClipboard);
					}

					return true;
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * An empty number falls back to the plain share. Otherwise separators are stripped and,
	 * without a leading "+", the device's calling code is prefixed unless the digits already begin
	 * with it: code "44" and "12 345" give "4412345". The text is URL-encoded into the send link,
	 * opened with the messaging app as target package.
	 */
	public static void openWhatsAppChat(Context context, String phoneNumber, String text) {
		try {
			if (StringUtils.isEmpty(phoneNumber)) {
				shareViaWhatsApp(context, text, null);
			} else {
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
				if (!phoneNumber.startsWith("+")) {
					CountryCodeProvider codeProvider = new CountryCodeProvider();
					String code = codeProvider.getCallingCode(context);
					if (!phoneNumber.startsWith(code)) {
						phoneNumber = code + phoneNumber;
					}
				}

				Intent whatsappIntent = new Intent();
				whatsappIntent.setAction(Intent.ACTION_VIEW);
				String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=" + urlEncode(text);
				whatsappIntent.setData(Uri.parse(url));
				whatsappIntent.setPackage("com.whatsapp");
				context.startActivity(whatsappIntent);
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, context);
		}

	}

	public static boolean isWhatsAppInstalled(Context context) {
		return isPackageInstalled(context, "com.whatsapp");
	}

	/**
	 * Encodes in form-urlencoded style with UTF-8, so spaces become "+"; on the encoding exception
	 * the input comes back unchanged.
	 */
	public static String urlEncode(String url) {
		try {
			url = URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.log(e);
		}

		return url;
	}

	/**
	 * Reads the data1 column of the first row for the picked contact-data URI. An empty string
	 * comes back when the permission is missing (the request is started instead), when there is no
	 * row, or when the query fails; the cursor is closed whenever it was opened.
	 */
	public static String getContactPhoneNumber(Activity activity, Uri contactData) {
		Cursor c = null;
		String value = "";
		if (requestPermissions(activity, 30003, "android.permission.READ_CONTACTS")) {
			try {
				c = activity.getContentResolver().query(contactData, new String[] { "data1" }, null, null, null);
				if (c.moveToFirst()) {
					value = c.getString(0);
				}
			} catch (Exception e) {
				ErrorReporter.report(e, activity);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return value;
	}

	/**
	 * Same query and fallbacks as getContactPhoneNumber, with its own request code; the result is
	 * whatever the data1 column holds for that URI.
	 */
	public static String readContactDataValue(Activity activity, Uri contactData) {
		Cursor c = null;
		String email = "";
		if (requestPermissions(activity, 30005, "android.permission.READ_CONTACTS")) {
			try {
				c = activity.getContentResolver().query(contactData, new String[] { "data1" }, null, null, null);
				if (c.moveToFirst()) {
					email = c.getString(0);
				}
			} catch (Exception e) {
				ErrorReporter.report(e, activity);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return email;
	}

	public static void openMainPreferences(Activity activity) {
		openMainPreferencesWithAction(activity, null);
	}

	/**
	 * Starts the preference screen through startActivitySimple with request code 0; the online
	 * backup reminder passes the action PREFS_ONLINEBD.
	 */
	public static void openMainPreferencesWithAction(Activity activity, String action) {
		startActivitySimple(activity, createMainPreferencesIntent(activity, action));
	}

	public static Intent createMainPreferencesIntent(Context context, String action) {
		Intent intent = new Intent(context, MainPreferencesBase.class);
		if (action != null) {
			intent.setAction(action);
		}
		return intent;
	}

	/**
	 * The keyboard is requested only if the view actually took focus; SHOW_IMPLICIT lets the
	 * system decline.
	 */
	public static void showKeyboard(View view, Activity activity) {
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}

	}

	public static void notifyRefreshable(Activity activity) {
		if (activity instanceof Refreshable) {
			((Refreshable) activity).refresh();
		}

	}

	/**
	 * Writes only into a field that is on screen, closing any suggestion list the new text opened;
	 * the return value says whether it wrote.
	 */
	public static boolean setTextIfShown(EditText editText, String name) {
		if (editText != null && editText.isShown()) {
			editText.setText(name);
			if (editText instanceof AutoCompleteTextView) {
				((AutoCompleteTextView) editText).dismissDropDown();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Nothing changes when the dialog has no window yet.
	 */
	public static void setSoftInputVisible(AlertDialog dialog) {
		Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

	}

	/**
	 * The soft input mode has to be set before show for the keyboard to open with the dialog, and
	 * this only happens while the field is empty.
	 */
	public static void showDialogWithKeyboard(AlertDialog.Builder builder, EditText editText) {
		AlertDialog dialog = builder.create();
		if (StringUtils.isEmptyText(editText)) {
			setSoftInputVisible(dialog);
			editText.requestFocus();
		}

		dialog.show();
	}

	/**
	 * Same as setTextIfShown for the custom autocomplete widget, hiding its drop-down after the
	 * text changes.
	 */
	public static boolean setAutoCompleteTextIfShown(EditTextAutoComplete editText, String name) {
		if (editText != null && editText.isShown()) {
			editText.setText(name);
			editText.hideDropDown();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The text is cleared as well as hidden, so a later read does not see stale text.
	 */
	public static boolean setTextOrHide(TextView tv, String text) {
		if (StringUtils.isEmpty(text)) {
			tv.setVisibility(View.GONE);
			tv.setText("");
			return false;
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
			return true;
		}
	}

	/**
	 * Only acts below API 21. A mutable icon is set straight from the resource; otherwise it is
	 * loaded and faded to alpha 30 of 255 through applyIconAlpha.
	 */
	public static void setImageButtonIcon(Context context, ImageButton imageButton, int drawableId, boolean mutable) {
		if (Build.VERSION.SDK_INT < 21) {
			if (mutable) {
				imageButton.setImageResource(drawableId);
			} else {
				imageButton.setImageDrawable(getIconDrawable(context, drawableId, mutable));
			}

		}
	}

	private static Drawable getIconDrawable(Context context, int drawableId, boolean mutable) {
		Drawable drawable = context.getResources().getDrawable(drawableId);
		return applyIconAlpha(drawable, mutable);
	}

	/**
	 * mutate keeps the alpha from reaching other drawables loaded from the same resource; the
	 * mutable branch only logs.
	 */
	private static Drawable applyIconAlpha(Drawable drawable, boolean mutable) {
		if (mutable) {
			Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
		} else {
			drawable.mutate().setAlpha(30);
		}

		return drawable;
	}

	/**
	 * Resolves title and hint resources, then shows the multi-line text dialog.
	 */
	public static void showInputDialogWithHintRes(String text, int title, int hint, Context context, int requestCode, InputCallback inputCallback) {
		showInputDialogWithHint(text, context.getString(title), context.getString(hint), context, requestCode, inputCallback);
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel: 2.5 times 3 is 7.5, plus 0.5
	 * truncates to 8. Only the product matters, so dpToPxInt can pass the density as size.
	 */
	public static int scaleDimension(float size, int density) {
		return (int) (size * density + 0.5F);
	}

	public static void setElevationCompat(View view, float elevation) {
		if (Build.VERSION.SDK_INT >= 21) {
			view.setElevation(elevation);
		}

	}

	/**
	 * Wraps an AutoCompleteInput in the input container and shows it in the standard input dialog.
	 * The widget keeps requestCode, while the callback receives requestCode plus 30005; the widget
	 * is returned to the caller.
	 */
	public static EditTextAutoComplete showAutoCompleteDialog(String text, int title, int hint, Activity context, int requestCode, InputCallback callback) {
		AutoCompleteInput autoCompleteEditText = new AutoCompleteInput(context, null);
		autoCompleteEditText.requestCode = requestCode;
		showInputDialogResIdHelper(wrapInLinearLayout(autoCompleteEditText, context), autoCompleteEditText.getTextView(), text, context.getString(title), context.getString(hint), context, requestCode + 30005, callback);
		return autoCompleteEditText;
	}

	public static EditTextAutoComplete showAutoCompleteDialogDefault(String text, int title, int hint, Activity context, InputCallback callback) {
		return showAutoCompleteDialog(text, title, hint, context, 0, callback);
	}

	/**
	 * Same flow as showAutoCompleteDialog, with an AutoCompleteDropDown widget.
	 */
	public static EditTextAutoComplete createAutoCompleteDialogWithLayout(String text, int title, int hint, Activity context, int requestCode, InputCallback callback) {
		AutoCompleteDropDown autoCompleteEditText = new AutoCompleteDropDown(context, null);
		autoCompleteEditText.requestCode = requestCode;
		showInputDialogResIdHelper(wrapInLinearLayout(autoCompleteEditText, context), autoCompleteEditText.getTextView(), text, context.getString(title), context.getString(hint), context, requestCode + 30005, callback);
		return autoCompleteEditText;
	}

	public static EditTextAutoComplete createAutoCompleteDialogDefault(String text, int title, int hint, Activity context, InputCallback callback) {
		return createAutoCompleteDialogWithLayout(text, title, hint, context, 0, callback);
	}

	public static void showInputDialogResIdHelper(View view, EditText editText, String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		showInputDialog(null, view, editText, text, dialogTitle, hint, context, requestCode, callback);
	}

	/**
	 * Dispatches by SDK level to the matching compat helper: API 11 and up, API 8 to 10, then the
	 * base version.
	 */
	public static int getListCheckedPosition(ListView listView) {
		if (getSdkVersion() >= 11) {
			return CompatApi11.getCheckedPosition(listView);
		} else {
			return getSdkVersion() >= 8 ? CompatApi8.getCheckedPosition(listView) : CompatBase.getCheckedPosition(listView);
		}
	}

	/**
	 * Any failure, such as no app able to open the link, is shown to the user instead of thrown.
	 */
	public static void openPlayStore(Context context, String appPackageName) {
		try {
			Intent intent = createPlayStoreIntent(appPackageName);
			context.startActivity(intent);
		} catch (Exception e) {
			ErrorReporter.showError(e, context);
		}

	}

	public static void showInputDialogWithHint(String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		showInputDialogSimple(getDefaultFlags(), text, dialogTitle, hint, context, requestCode, callback);
	}

	public static void showInputDialogSimple(int inputType, String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		showInputDialogWithType(null, inputType, text, dialogTitle, hint, context, requestCode, callback);
	}

	/**
	 * Plain text with the long-message variation and multi-line input.
	 */
	public static int getDefaultFlags() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	}

	/**
	 * Capitalizes the first letter of each word as typed.
	 */
	public static void showCapitalizedInputDialog(Drawable icon, String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		showInputDialogWithType(icon, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, text, dialogTitle, hint, context, requestCode, callback);
	}

	public static void showInputDialogWithStrings(String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		showCapitalizedInputDialog(null, text, dialogTitle, hint, context, requestCode, callback);
	}

	/**
	 * Resolves both resource ids and shows a word-capitalized input dialog without an icon.
	 */
	public static void showInputDialogResId(String text, int dialogTitle, int hint, Context context, int requestCode, InputCallback callback) {
		showInputDialogWithStrings(text, context.getString(dialogTitle), context.getString(hint), context, requestCode, callback);
	}

	public static void showInputDialogWithType(Drawable icon, int inputType, String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		EditText editText = new EditText(context);
		editText.setInputType(inputType);
		showInputDialog(icon, wrapInLinearLayout(editText, context), editText, text, dialogTitle, hint, context, requestCode, callback);
	}

	/**
	 * Builds a non-cancelable dialog around mainView; a label view, when the layout has one, shows
	 * the hint. OK reads editText at click time and passes it with requestCode, Cancel only
	 * closes. The initial text is set after showing, because setTextIfShown writes only into a
	 * field that is on screen, which happens once the dialog is shown.
	 */
	public static void showInputDialog(Drawable icon, View mainView, EditText editText, String text, String dialogTitle, String hint, Context context, int requestCode, InputCallback callback) {
		TextView labelText = mainView.findViewById(ViewIds.label);
		if (labelText != null) {
			labelText.setText(StringUtils.toLabel(context, hint));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(dialogTitle).setView(mainView).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editText.getText().toString();
				callback.onOkClicked(requestCode, value);
			}
		}).setNegativeButton(android.R.string.cancel, null);
		if (icon != null) {
			builder.setIcon(icon);
		}

		showDialogWithKeyboard(builder, editText);
		setTextIfShown(editText, text);
	}

	/**
	 * Inflates the input container with the dialog theme and adds the view at full width; any
	 * label view showInputDialog finds comes from this container.
	 */
	public static View wrapInLinearLayout(View view, Context context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ViewGroup linearLayout = (LinearLayout) inflateLayout(context, LayoutIds.inputContainer);
		linearLayout.addView(view, params);
		return linearLayout;
	}

	/**
	 * Needs API 21. On success an UPDATE_AVAILABLE result starts an immediate update, and other
	 * answers and failures open this app's store page. Errors are caught as well as exceptions, so
	 * both are reported instead of thrown.
	 */
	public static void checkForAppUpdate(Activity updateParent) {
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				AppUpdateManager updateManager = createUpdateManager(updateParent);
				if (updateManager != null) {
					updateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener() {
						@Override
						public void onSuccess(Object result) {
							onUpdateInfo((AppUpdateInfo) result);
						}

						public void onUpdateInfo(AppUpdateInfo result) {
							// Only UPDATE_AVAILABLE starts the update flow, as an immediate update. Any
							// other value, and a failed info request, open this app's store page
							// instead.
							if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
								CommonUtils.startUpdate(updateParent, result, AppUpdateType.IMMEDIATE);
							} else {
								CommonUtils.openOwnPlayStore(updateParent);
							}

						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							CommonUtils.openOwnPlayStore(updateParent);
						}
					});
				}
			}
		} catch (Error e) {
			ErrorReporter.report(e, updateParent);
		} catch (Exception e) {
			ErrorReporter.report(e, updateParent);
		}
	}

	static AppUpdateManager getAppUpdateManager(Context context) {
		return createUpdateManager(context);
	}

	private static AppUpdateManager createUpdateManager(Context context) {
		return AppUpdateManagerFactory.create(context);
	}

	static void startUpdate(Activity updateParent, AppUpdateInfo result, int type) {
		startUpdateFlow(updateParent, result, type);
	}

	/**
	 * A fresh manager starts the flow; its result comes back to the activity's onActivityResult
	 * with request code 9243, and a send failure is reported.
	 */
	private static void startUpdateFlow(Activity updateParent, AppUpdateInfo result, int type) {
		try {
			AppUpdateManager updateManager = createUpdateManager(updateParent);
			updateManager.startUpdateFlowForResult(result, type, updateParent, 9243);
		} catch (IntentSender.SendIntentException e) {
			ErrorReporter.report(e, updateParent);
		}

	}

	/**
	 * Uses this app's own package name.
	 */
	public static void openOwnPlayStore(Context context) {
		openPlayStore(context, context.getPackageName());
	}

	public static Intent createPlayStoreIntent(String appPackageName) {
		return new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=".concat(appPackageName)));
	}

	/**
	 * The result comes back to the activity under the caller's request code; the rating dialog
	 * passes 207.
	 */
	public static void startPlayStoreForResult(Activity context, int requestCode) {
		try {
			Intent playIntent = createPlayStoreIntentForActivity(context);
			context.startActivityForResult(playIntent, requestCode);
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

	}

	private static Intent createPlayStoreIntentForActivity(Activity context) {
		return createPlayStoreIntent(context.getPackageName());
	}

	/**
	 * Request code 0 lets any result come back to the activity.
	 */
	public static void startActivitySimple(Activity context, Intent intent) {
		context.startActivityForResult(intent, 0);
	}

	public static void showConfirmation(Context context, String dialogTitle, DialogInterface.OnClickListener callback) {
		showConfirmDialogRes(context, dialogTitle, StringIds.confirmationMessage, callback);
	}

	public static void showCancelConfirmation(Context context, String dialogTitle, DialogInterface.OnClickListener callback) {
		showConfirmDialogRes(context, dialogTitle, StringIds.cancelConfirmationMessage, callback);
	}

	public static void showConfirmDialogRes(Context context, String dialogTitle, int title, DialogInterface.OnClickListener callback) {
		showSimpleDialog(context, dialogTitle, context.getString(title), callback);
	}

	public static void showSimpleDialog(Context context, String dialogTitle, String title, DialogInterface.OnClickListener callback) {
		showTwoButtonDialog(context, dialogTitle, title, callback, null);
	}

	/**
	 * OK runs positiveCallback; Cancel runs negativeCallback, or just closes when it is null.
	 */
	public static void showTwoButtonDialog(Context context, String dialogTitle, String title, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback) {
		(new AlertDialog.Builder(context)).setTitle(dialogTitle).setIcon(getDialogIcon(context)).setMessage(title).setPositiveButton(android.R.string.ok, positiveCallback).setNegativeButton(android.R.string.cancel, negativeCallback).show();
	}

	/**
	 * Runs startup prompts in a fixed order and stops at the first that shows something: what's
	 * new, then, at most once per calendar week, the share request, the online backup offer, the
	 * sibling-app reminders in the order given, and the rating reminder. A restored activity, with
	 * a non-null savedInstanceState, skips everything, so recreation does not repeat prompts.
	 */
	public static boolean checkStartupDialogs(Activity context, Bundle savedInstanceState, boolean canReview, ReminderType... reminderTypes) {
		if (savedInstanceState != null) {
			return false;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (handleFirstRunAndVersion(context, prefs)) {
				return true;
			} else if (!isNewWeek(prefs)) {
				return false;
			} else if (showAskToShareReminder(context, prefs)) {
				return true;
			} else if (showOnlineBackupReminder(context, prefs)) {
				return true;
			} else {
				int count = reminderTypes.length;

				int i;
				for (i = 0; i < count; ++i) {
					ReminderType reminderType = reminderTypes[i];
					// Relatorios has no case here, so passing it shows nothing.
					switch (reminderType) {
						case Territory:
							if (showTerritoriesReminder(context, prefs, reminderType)) {
								return true;
							}
							break;
						case WaterMeter:
							if (showWaterReminder(context, prefs, reminderType)) {
								return true;
							}
							break;
						case MeetingSchedule:
							if (showMeetingScheduleReminder(context, prefs, reminderType)) {
								return true;
							}
							break;
						case ServiceReports:
							if (showServiceReportReminder(context, prefs, reminderType)) {
								return true;
							}
							break;
						case Toolmaps:
							if (showToolmapsReminder(context, prefs, reminderType)) {
								return true;
							}
							break;
						case Secretary:
							if (showSecretaryReminder(context, prefs, reminderType)) {
								return true;
							}
					}
				}

				return showReviewReminder(context, prefs, canReview);
			}
		}
	}

	/**
	 * With canReview the dialog gets a don't-ask-again button and a first delay of 30 days after
	 * install; otherwise 22 days and no such button.
	 */
	private static boolean showReviewReminder(Activity context, SharedPreferences prefs, boolean showNeutral) {
		if (showNeutral) {
			return showRatingReminder(context, prefs, true, 30);
		}
		return showRatingReminder(context, prefs, false, 22);
	}

	/**
	 * Builds a format such as "%03d": formatZeroPadded(7, 3) gives "007", and longer numbers are
	 * not cut.
	 */
	public static String formatZeroPadded(int number, int paddingLength) {
		String format = "%0" + String.valueOf(paddingLength) + "d";
		return String.format(format, number);
	}

	/**
	 * API 33 and up asks for READ_MEDIA_IMAGES, API 16 to 32 for READ_EXTERNAL_STORAGE, and older
	 * levels report true.
	 */
	public static boolean requestMediaPermission(Activity context, int requestCode) {
		if (Build.VERSION.SDK_INT >= 33) {
			return requestPermissions(context, requestCode, "android.permission.READ_MEDIA_IMAGES");
		} else {
			return Build.VERSION.SDK_INT >= 16 ? requestPermissions(context, requestCode, "android.permission.READ_EXTERNAL_STORAGE") : true;
		}
	}

	public static boolean requestNotificationPermission(Activity context) {
		return requestNotificationPermissionWithCode(context, 1928);
	}

	/**
	 * The notification permission exists from API 33; earlier levels report true.
	 */
	public static boolean requestNotificationPermissionWithCode(Activity context, int requestCode) {
		return isAndroid13OrHigher() ? requestPermissions(context, requestCode, "android.permission.POST_NOTIFICATIONS") : true;
	}

	public static boolean requestPermissionsFragment(Activity activity, Fragment fragment, int requestCode, String... permission) {
		return requestPermissionsInternal(activity, null, fragment, requestCode, permission);
	}

	public static boolean requestPermissions(Activity activity, int requestCode, String... permission) {
		return requestPermissionsInternal(activity, null, null, requestCode, permission);
	}

	/**
	 * Returns true when every permission is already granted, or below API 23. Otherwise returns
	 * false and, unless requestCode is -1, asks only for the missing ones, after a rationale toast
	 * if the system suggests one for any of them. The request goes through the preference
	 * fragment, then the support fragment, then the activity, so the answer reaches that
	 * component's onRequestPermissionsResult.
	 */
	private static boolean requestPermissionsInternal(Activity activity, PreferenceFragment preferenceFragment, Fragment fragment, int requestCode, String... permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> rqPermissions = new ArrayList();
			int count = permission.length;

			String p;
			for (int index = 0; index < count; ++index) {
				p = permission[index];
				if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					rqPermissions.add(p);
				}
			}

			if (!rqPermissions.isEmpty()) {
				// A request code of -1 turns the call into a check that never prompts.
				if (requestCode != -1) {
					boolean shouldShowRationale = false;
					Iterator iterator = rqPermissions.iterator();

					while (iterator.hasNext()) {
						p = (String) iterator.next();
						if (activity.shouldShowRequestPermissionRationale(p)) {
							shouldShowRationale = true;
						}
					}

					if (shouldShowRationale) {
						ErrorReporter.toast(activity, StringIds.permissionRationale);
					}

					String[] requestArgs = rqPermissions.toArray(new String[0]);
					if (preferenceFragment != null) {
						preferenceFragment.requestPermissions(requestArgs, requestCode);
					} else if (fragment != null) {
						fragment.requestPermissions(requestArgs, requestCode);
					} else {
						activity.requestPermissions(requestArgs, requestCode);
					}
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Only the first result is inspected, so with several permissions the rest are ignored. A
	 * denial shows a toast except under request code 8502. An empty array, as when the request was
	 * interrupted, counts as not granted.
	 */
	public static boolean checkPermissionResult(Activity activity, int requestCode, int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (requestCode != 8502) {
				ErrorReporter.toast(activity, StringIds.permissionDenied);
			}
			return false;
		}
		return true;
	}

	/**
	 * Below API 33 notifications need no runtime permission.
	 */
	public static boolean canPostNotifications(Context context) {
		return !isAndroid13OrHigher() ? true : hasPermission(context, "android.permission.POST_NOTIFICATIONS");
	}

	public static boolean hasMediaOrStoragePermission(Context context) {
		if (Build.VERSION.SDK_INT >= 33) {
			return hasPermission(context, "android.permission.READ_MEDIA_IMAGES");
		} else {
			return Build.VERSION.SDK_INT >= 16 ? hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE") : true;
		}
	}

	public static boolean hasWriteStoragePermission(Context context) {
		return isBelowAndroid11() ? hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") : true;
	}

	public static boolean isAndroid13OrHigher() {
		return Build.VERSION.SDK_INT >= 33;
	}

	public static boolean isBelowAndroid11() {
		return Build.VERSION.SDK_INT < 30;
	}

	/**
	 * Checks through PackageManager for this package, so any Context works, not only an Activity.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The context call applies the theme; the code uses it from API 23 and falls back to Resources
	 * before.
	 */
	public static int getColorCompat(Context context, int res) {
		return Build.VERSION.SDK_INT >= 23 ? context.getColor(res) : context.getResources().getColor(res);
	}

	public static int getPrimaryColor(Context context) {
		return resolveThemeColor(context, AttrIds.primaryColor);
	}

	/**
	 * Dialog icons are tinted with the theme's primary color through getTintedIcon.
	 */
	public static Drawable getDialogIcon(Context context) {
		return getTintedIcon(context, DrawableIds.iconDialog);
	}

	public static Drawable getAlertIcon(Context context) {
		return getTintedIcon(context, DrawableIds.iconAlert);
	}

	public static Drawable getInfoIcon(Context context) {
		return getTintedIcon(context, DrawableIds.iconInfo);
	}

	/**
	 * Uses densityDpi over the 160 dpi baseline: 320 dpi gives a factor of 2, so 8 dp is 16 px.
	 */
	public static float dpToPxScaled(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160.0F);
	}

	/**
	 * Uses the system display density rather than the given context's resources.
	 */
	public static float pxToDpScaled(Context context, float px) {
		context.getResources();
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	public static float dpToPx(Context context, float dp) {
		context.getResources();
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Density times dp, rounded to the nearest pixel: density 2.0 and 6 dp give 12, density 1.5
	 * and 5 dp give 7.5 plus 0.5, truncated to 8.
	 */
	public static int dpToPxInt(Context context, int dp) {
		return scaleDimension(getDensity(context), dp);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Below API 13 the configuration field is not used, so pixels are divided by density: 1920 px
	 * at density 3 gives 640.
	 */
	public static int getScreenHeightDp(Context context) {
		int heightDp;
		if (getSdkVersion() >= 13) {
			heightDp = context.getResources().getConfiguration().screenHeightDp;
		} else {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			heightDp = (int) (metrics.heightPixels / metrics.density);
		}

		return heightDp;
	}

	/**
	 * Same fallback as getScreenHeightDp, using the width.
	 */
	public static int getScreenWidthDp(Context context) {
		int widthDp;
		if (getSdkVersion() >= 13) {
			widthDp = context.getResources().getConfiguration().screenWidthDp;
		} else {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			widthDp = (int) (metrics.widthPixels / metrics.density);
		}

		return widthDp;
	}

	// True when the shorter side of the screen is at least 4.5 inches.
	private static boolean isLargeScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Physical size comes from pixels over the per-axis dpi: 1080 px at 420 dpi is about 2.57
		// inches.
		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		return Math.min(yInches, xInches) >= 4.5D;
	}

	public static boolean isNotLargeScreen(Context context) {
		return !isLargeScreen(context);
	}

	/**
	 * With the last argument true a reference to a color resource is followed to its value. The
	 * data is returned without checking its type; if the theme lacks the attribute, data keeps its
	 * initial 0.
	 */
	public static int resolveThemeColor(Context context, int attr) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	public static View inflateLayout(Context context, int layoutResID) {
		LayoutInflater inflater = createInflater(context);
		return inflater.inflate(layoutResID, null);
	}

	/**
	 * Wraps the context in the dialog theme, so every view from inflateLayout is styled for
	 * dialogs whatever the caller's theme; the null root in inflateLayout means the root tag's
	 * layout params are not applied.
	 */
	private static LayoutInflater createInflater(Context context) {
		return LayoutInflater.from(new ContextThemeWrapper(context, StyleIds.dialogTheme));
	}

	public static boolean checkBackgroundApps(Context context) {
		return showBackgroundAppsDialogDefault(context, null);
	}

	public static boolean showBackgroundAppsDialogDefault(Context context, DialogInterface.OnClickListener dismissListener) {
		return showBackgroundAppsDialog(context, StringIds.backgroundAppsTitle, dismissListener);
	}

	public static boolean showBackgroundAppsDialog(Context context, int messageId, DialogInterface.OnClickListener dismissListener) {
		return showBackgroundAppsDialogInternal(context, messageId, StringIds.backgroundAppsMessage, false, dismissListener);
	}

	public static boolean showBackgroundAppsMessageDialog(Context context, int messageId, boolean powerManagement) {
		return showBackgroundAppsDialogInternal(context, StringIds.backgroundAppsTitle, messageId, powerManagement, null);
	}

	/**
	 * Shows a dialog pointing to an auto-start settings screen until the user opts out. The
	 * BackgroundApps file holds two independent key pairs and powerManagement picks the pair
	 * ending in App. The found flag defaults to true; when no settings screen resolves it is
	 * stored as false, so later calls skip the lookup until handleFirstRunAndVersion clears the
	 * file after an SDK change. Returns true only when the dialog was shown.
	 */
	private static boolean showBackgroundAppsDialogInternal(Context context, int titleRes, int messageRes, boolean powerManagement, DialogInterface.OnClickListener dismissHandler) {
		try {
			SharedPreferences prefs = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
			String skipKey = powerManagement ? "skipBackgroundAppsMessageApp" : "skipBackgroundAppsMessage";
			String hasKey = powerManagement ? "hasPowerManagementApp" : "hasPowerManagement";
			boolean dontShow = prefs.getBoolean(skipKey, false);
			boolean hasPowerManagement = prefs.getBoolean(hasKey, true);
			if (!dontShow && hasPowerManagement) {
				Intent intent = findAutoStartIntent(context, powerManagement);
				if (intent != null) {
					String baseMessage = context.getString(messageRes);
					// Adds a line naming this app, taken from the manifest label.
					String extra = context.getString(StringIds.backgroundAppsAppName, context.getString(context.getApplicationInfo().labelRes));
					String message = StringUtils.join(baseMessage, extra);
					AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(titleRes).setIcon(getDialogIcon(context)).setView(createDontAskAgainView(context, message, prefs, skipKey)).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								context.startActivity(intent);
								if (dismissHandler != null) {
									dismissHandler.onClick(dialog, which);
								}
							} catch (SecurityException e) {
								ErrorReporter.toastLong(context, StringIds.cannotOpenSettings);
							} catch (Exception e) {
								ErrorReporter.report(e, context);
							}

						}
					}).setNegativeButton(StringIds.later, dismissHandler);
					b.show();
					return true;
				}

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(hasKey, false);
				editor.apply();
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	private static void clearBackgroundAppsPrefs(Context context) {
		try {
			context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE).edit().clear().apply();
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}
	}

	/**
	 * Tries three activities of the system-manager package named in the code, one after the other,
	 * then that package's launcher intent; null comes back when none resolves on this device.
	 */
	private static Intent findAutoStartIntent(Context context, boolean powerManagement) {
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
		if (isIntentResolvable(context, intent)) {
			return intent;
		} else {
			intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
			if (isIntentResolvable(context, intent)) {
				return intent;
			} else {
				intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
				if (isIntentResolvable(context, intent)) {
					return intent;
				} else {
					intent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
					return isIntentResolvable(context, intent) ? intent : null;
				}
			}
		}
	}

	/**
	 * A null intent counts as not resolvable; otherwise at least one matching activity is needed.
	 */
	private static boolean isIntentResolvable(Context context, Intent intent) {
		if (intent == null) {
			return false;
		} else {
			List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return list.size() > 0;
		}
	}

	/**
	 * The checkbox writes its state to prefKey on every toggle, so the opt-out is kept whichever
	 * button closes the dialog.
	 */
	public static View createDontAskAgainView(Context context, String text, SharedPreferences prefs, String prefKey) {
		View view = inflateLayout(context, LayoutIds.checkboxMessage);
		AppCompatCheckBox checkBox = view.findViewById(android.R.id.checkbox);
		checkBox.setText(StringIds.dontShowAgain);
		((TextView) view.findViewById(android.R.id.text1)).setText(text);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(prefKey, isChecked).apply();
			}
		});
		return view;
	}

	/**
	 * Lists every non-empty changelog newest first. The version-code and changelog arrays are
	 * parallel, index i of one going with index i of the other, so they must have the same length.
	 * Each entry is a bold version line and the text, indented with non-breaking spaces and with
	 * newlines turned into HTML breaks.
	 */
	public static void showChangelog(Context context) {
		try {
			AppApplication appApp = (AppApplication) context.getApplicationContext();
			appApp.getVersionCodesRes();
			int[] versionCodes = context.getResources().getIntArray(appApp.getVersionCodesRes());
			String[] changelogs = context.getResources().getStringArray(appApp.getChangelogsRes());
			HtmlTextBuilder sb = new HtmlTextBuilder(context);

			// Walks from the last index down, so later array entries come first.
			for (int i = versionCodes.length - 1; i >= 0; --i) {
				String clg = changelogs[i];
				if (!StringUtils.isEmpty(clg)) {
					sb.newLine().appendBold(StringUtils.format(context, StringIds.versionLabel, String.valueOf(versionCodes[i])));
					sb.append("\u00a0\u00a0\u00a0").append(clg.replace("\n", "<br></br>\u00a0\u00a0\u00a0")).newLine();
				}
			}

			if (sb.isEmpty()) {
				ErrorReporter.toast(context, StringIds.noChangelog);
			} else {
				(new AlertDialog.Builder(context)).setIcon(getAlertIcon(context)).setTitle(StringUtils.format(context, StringIds.whatsNewTitle, readVersionName(context))).setIcon(getAlertIcon(context)).setMessage(sb.toHtml()).setPositiveButton(android.R.string.ok, null).setNeutralButton(StringIds.translate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.openTranslation(context, sb.toPlainText());
					}
				}).setCancelable(false).show();
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

	}

	/**
	 * Records first-run, version and SDK markers, then notifies the application. FirstInstall is
	 * written once, in seconds, and every reminder delay counts from it. A version code above
	 * lastVersion marks an update and shows what's new unless this is the very first run. A
	 * changed SDK level also counts as an update and clears the background-apps choices. Returns
	 * true only when the what's-new dialog was shown.
	 */
	private static boolean handleFirstRunAndVersion(Activity context, SharedPreferences prefs) {
		boolean isFirstRun = false;
		if (!prefs.contains("FirstInstall")) {
			isFirstRun = true;
			prefs.edit().putLong("FirstInstall", DateUtils.nowSeconds()).apply();
		}

		boolean hasUpdate = false;
		boolean showWhatsNew = false;
		int versionCode = readVersionCode(context);
		int lastVersionCode = prefs.getInt("lastVersion", 0);
		if (lastVersionCode < versionCode) {
			hasUpdate = true;
			prefs.edit().putInt("lastVersion", versionCode).apply();
			if (!isFirstRun && showWhatsNewDialog(context, lastVersionCode)) {
				showWhatsNew = true;
			}
		}

		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion != prefs.getInt("LastSDK", 0)) {
			prefs.edit().putInt("LastSDK", sdkVersion).apply();
			clearBackgroundAppsPrefs(context);
			hasUpdate = true;
		}

		AppApplication appApp = (AppApplication) context.getApplicationContext();
		// An update gives the application onUpgrade; an ordinary launch gives onLaunch and then
		// the update and review check.
		if (hasUpdate) {
			appApp.onUpgrade(context);
		} else {
			appApp.onLaunch(context);
			checkInAppReview(context);
		}

		return showWhatsNew;
	}

	/**
	 * Marks the rating done once at least 8 seconds passed since the store was opened from the
	 * rating dialog. When RatedPrefIntent was never written it reads as 0, so the check passes as
	 * well.
	 */
	public static void markRatingOkIfEligible(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long ratedPref = prefs.getLong("RatedPrefIntent", 0);
		long diff = DateUtils.nowSeconds() - ratedPref;
		if (diff >= 8) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("RatedPrefOk", true);
			editor.apply();
		}

	}

	/**
	 * Joins the changelogs of all versions newer than lastVersionCode, in array order, each after
	 * a newline; substring(1) drops the first newline. Returns false when none of them has text,
	 * so the caller counts no dialog.
	 */
	private static boolean showWhatsNewDialog(Context context, int lastVersionCode) {
		try {
			AppApplication appApp = (AppApplication) context.getApplicationContext();
			appApp.getVersionCodesRes();
			int[] versionCodes = context.getResources().getIntArray(appApp.getVersionCodesRes());
			String[] changelogs = context.getResources().getStringArray(appApp.getChangelogsRes());
			StringBuilder sb = new StringBuilder();
			int i = 0;
			int count = versionCodes.length;

			for (int index = 0; index < count; ++index) {
				int vcode = versionCodes[index];
				// i moves in step with index, keeping the changelog array aligned with the version
				// codes.
				if (vcode > lastVersionCode) {
					String changelog = changelogs[i];
					if (!StringUtils.isEmpty(changelog)) {
						sb.append("\n");
						sb.append(changelog);
					}
				}

				++i;
			}

			if (sb.length() > 0) {
				(new AlertDialog.Builder(context)).setIcon(getAlertIcon(context)).setTitle(StringUtils.format(context, StringIds.whatsNewTitle, readVersionName(context))).setIcon(getAlertIcon(context)).setMessage(sb.substring(1)).setPositiveButton(android.R.string.ok, null).setNeutralButton(StringIds.translate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.openTranslation(context, sb.substring(1));
					}
				}).setCancelable(false).show();
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * Null when the package lookup fails.
	 */
	private static String readVersionName(Context context) {
		String version = null;

		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorReporter.log(e);
		}

		return version;
	}

	/**
	 * 0 when the package lookup fails, which makes any stored lastVersion look current.
	 */
	private static int readVersionCode(Context context) {
		int version = 0;

		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorReporter.log(e);
		}

		return version;
	}

	/**
	 * With the store app and API 21, the in-app review starts once RatedPrefLastTime is due,
	 * without looking at RatedPrefOk. Otherwise the own dialog needs no earlier rating, a network
	 * and a due time. Yes stores the moment and opens the store page, Later pushes the next due
	 * time reminderDays ahead, and the optional neutral button ends the reminder.
	 */
	private static boolean showRatingReminder(Activity context, SharedPreferences prefs, boolean showNeutral, int reminderDays) {
		try {
			if (canUseInAppUpdate(context)) {
				if (isReminderDue(prefs, "RatedPrefLastTime", reminderDays)) {
					showInAppReview(context);
					return true;
				}
			} else if (!prefs.getBoolean("RatedPrefOk", false) && isNetworkAvailable(context, false) && isReminderDue(prefs, "RatedPrefLastTime", reminderDays)) {
				AlertDialog.Builder b = (new AlertDialog.Builder(context)).setTitle(StringIds.rateTitle).setIcon(getAlertIcon(context)).setCancelable(false).setMessage(StringUtils.joinResources(context, StringIds.rateText, StringIds.rateQuestion)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("RatedPrefIntent", DateUtils.nowSeconds()).apply();
							CommonUtils.startPlayStoreForResult(context, 207);
						} catch (Exception e) {
							ErrorReporter.report(e, context);
						}

					}
				}).setNegativeButton(StringIds.later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.saveLastTime(context, "RatedPrefLastTime", reminderDays);
					}
				});
				if (showNeutral) {
					b.setNeutralButton(StringIds.dontAskAgain, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonUtils.markPrefTrue(context, "RatedPrefOk");
						}
					});
				}

				b.show();
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * Requests review info asynchronously and launches the review UI only if that request
	 * succeeded. True comes back as soon as the request started, before anything is known about
	 * the outcome.
	 */
	public static boolean showInAppReview(Activity context) {
		try {
			if (canUseInAppUpdate(context)) {
				final ReviewManager manager = ReviewManagerFactory.create(context);
				manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {
						if (task.isSuccessful()) {
							ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
							manager.launchReviewFlow(context, reviewInfo);
						}

					}
				});
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * Also gates in-app review: needs the store package installed and API 21.
	 */
	public static boolean canUseInAppUpdate(Activity context) {
		return isPlayStoreInstalled(context) && getSdkVersion() >= 21;
	}

	public static boolean isPlayStoreInstalled(Context context) {
		return isPackageInstalled(context, "com.android.vending");
	}

	/**
	 * A package counts as installed only when it has a launcher intent that resolves to an
	 * activity; any Throwable gives false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean found = false;

		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (!list.isEmpty()) {
					found = true;
				}
			}
		} catch (Throwable e) {
		}

		return found;
	}

	/**
	 * Null on any failure, including an unknown package.
	 */
	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			return (String) pm.getApplicationLabel(ai);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Without ACCESS_NETWORK_STATE the state cannot be read, so the network is taken as available;
	 * a network still connecting also counts.
	 */
	public static boolean isNetworkAvailable(Context context, boolean showMessage) {
		if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
			return true;
		}
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
			return true;
		}
		if (showMessage) {
			ErrorReporter.toast(context, StringIds.noNetwork);
		}
		return false;
	}

	/**
	 * Runs on ordinary launches. With an update available, an important one starts a flexible
	 * download, otherwise the activity may be asked to prompt for a review; with no update, an
	 * already downloaded flexible update is installed through completeUpdate.
	 */
	private static void checkInAppReview(Activity context) {
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				AppUpdateManager updateManager = createUpdateManager(context);
				if (updateManager != null) {
					updateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener() {
						@Override
						public void onSuccess(Object result) {
							onUpdateInfo((AppUpdateInfo) result);
						}

						public void onUpdateInfo(AppUpdateInfo result) {
							if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
								Integer staleDays = result.clientVersionStalenessDays();
								// An update counts as important when it has been offered for at least 7 days, or
								// with an offered version code at least 5 above the installed one.
								// Installed 120 and offered 125 qualifies.
								boolean isImportant = staleDays != null && staleDays >= 7 || result.availableVersionCode() - CommonUtils.getAppVersionCode(context) >= 5;
								// The flexible flow starts only when the update allows it.
								if (isImportant && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
									CommonUtils.startUpdate(context, result, AppUpdateType.FLEXIBLE);
								} else if (context instanceof ReviewPrompt && CommonUtils.isActivityValid(context)) {
									((ReviewPrompt) context).onReviewRequested();
								}
							} else if (result.installStatus() == InstallStatus.DOWNLOADED) {
								CommonUtils.getAppUpdateManager(context).completeUpdate();
							}

						}
					});
				}
			}
		} catch (Error e) {
			ErrorReporter.report(e, context);
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

	}

	/**
	 * A canceled or failed flow falls back to asking the activity for a review.
	 */
	public static void onActivityResultReview(Activity context, int resultCode) {
		if (resultCode != Activity.RESULT_OK && context instanceof ReviewPrompt) {
			((ReviewPrompt) context).onReviewRequested();
		}

	}

	public static boolean isActivityValid(Activity activity) {
		return ErrorReporter.isActivityValid(activity);
	}

	/**
	 * False when the context does not lead to an Activity.
	 */
	public static boolean isContextActivityValid(Context context) {
		Activity activity = ErrorReporter.findActivity(context, false);
		if (activity != null) {
			return isActivityValid(activity);
		}
		return false;
	}

	/**
	 * The stored value is the next due moment in seconds, not the last showing, because
	 * saveLastTime writes now plus days. Before any write the due moment is FirstInstall plus
	 * defaultDays, so with defaultDays 3 the reminder waits 259200 seconds after the first
	 * install.
	 */
	private static boolean isReminderDue(SharedPreferences prefs, String prefKey, int defaultDays) {
		long lastTime = getLastTimeOrDefault(prefs, prefKey, defaultDays);
		return DateUtils.nowSeconds() >= lastTime;
	}

	/**
	 * The report reminder's own due time: first due FirstInstall plus days; once it answers true
	 * the next due time is now plus days, so the dialog does not come back on the next start.
	 */
	public static boolean isReminderDue(Activity context, int days) {
		if (!isReminderDue(PreferenceManager.getDefaultSharedPreferences(context), "RemindReportLastTime", days)) {
			return false;
		}
		saveLastTime(context, "RemindReportLastTime", days);
		return true;
	}

	/**
	 * A missing FirstInstall reads as 0, which makes the result true.
	 */
	public static boolean isTimeSinceFirstInstallReached(Context context, int days) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastTime = getFirstInstallPlusDays(prefs, days);
		return DateUtils.nowSeconds() >= lastTime;
	}

	private static long getFirstInstallPlusDays(SharedPreferences prefs, int days) {
		return prefs.getLong("FirstInstall", 0L) + daysToSeconds(days);
	}

	/**
	 * Shown only when the application provides a share URL, the user has not opted out and the due
	 * time passed, 3 days after install at first. Yes and don't-ask-again both end it; Later moves
	 * it 7 days ahead.
	 */
	private static boolean showAskToShareReminder(Activity context, SharedPreferences prefs) {
		try {
			AppApplication appApp = (AppApplication) context.getApplicationContext();
			final String url = appApp.getShareUrl();
			if (!StringUtils.isEmpty(url) && !prefs.getBoolean("DontAskToShow", false) && isReminderDue(prefs, "AskToShowLastTime", 3)) {
				(new AlertDialog.Builder(context)).setTitle(StringIds.askToShowTitle).setIcon(getAlertIcon(context)).setMessage(StringUtils.joinResources(context, StringIds.askToShowText, StringIds.askToShowQuestion)).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							CommonUtils.markPrefTrue(context, "DontAskToShow");
							Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
							// NO_HISTORY keeps the opened page out of the back stack once the user
							// leaves it.
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							context.startActivity(i);
						} catch (Exception e) {
							ErrorReporter.report(e, context);
						}

					}
				}).setNegativeButton(StringIds.later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.saveLastTime(context, "AskToShowLastTime", 7);
					}
				}).setNeutralButton(StringIds.dontAskAgain, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.markPrefTrue(context, "DontAskToShow");
					}
				}).show();
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * The key is the year and week of year joined by a dot, in the default Calendar. The first
	 * call of a new week stores the key and returns true; later calls that week return false.
	 */
	private static boolean isNewWeek(SharedPreferences prefs) {
		Calendar c = Calendar.getInstance();
		String nowYearWeek = String.valueOf(c.get(Calendar.YEAR)) + "." + String.valueOf(c.get(Calendar.WEEK_OF_YEAR));
		String lastWeekNews = prefs.getString("LastWeekNews", "");
		if (lastWeekNews.equals(nowYearWeek)) {
			return false;
		} else {
			prefs.edit().putString("LastWeekNews", nowYearWeek).apply();
			return true;
		}
	}

	/**
	 * Skipped when automatic online backup is on or the user opted out; first due 14 days after
	 * install, Later pushes it 7 days.
	 */
	private static boolean showOnlineBackupReminder(Activity context, SharedPreferences prefs) {
		try {
			if (!prefs.getBoolean("prefDBOnlineBackupAuto", false) && !prefs.getBoolean("DontAskToEnabled", false) && isReminderDue(prefs, "AskToEnabledLastTime3", 14)) {
				(new AlertDialog.Builder(context)).setTitle(StringIds.onlineBackupTitle).setIcon(getDialogIcon(context)).setMessage(StringUtils.joinResources(context, StringIds.onlineBackupText, StringIds.onlineBackupQuestion)).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.openMainPreferencesWithAction(context, "PREFS_ONLINEBD");
					}
				}).setNegativeButton(StringIds.later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.saveLastTime(context, "AskToEnabledLastTime3", 7);
					}
				}).setNeutralButton(StringIds.dontAskAgain, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.markPrefTrue(context, "DontAskToEnabled");
					}
				}).show();
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * The menu entry needs both the default online account and the restore-menu option switched
	 * on.
	 */
	public static boolean isOnlineBackupMenuEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefDBOnlineAccountDefault", false) && prefs.getBoolean("prefDBOnlineRestoreMenu", false);
	}

	/**
	 * Each reminder has its own due-time key and opt-out key; the number pair is the first delay
	 * after install and the postpone after No, in days.
	 */
	private static boolean showMeetingScheduleReminder(Activity context, SharedPreferences prefs, ReminderType reminderType) {
		return showReminderDialogHelper(context, prefs, reminderType, "MeetingScheduleLastTime", "MeetingSchedule", StringIds.meetingScheduleApp, 125, 7, "com.service.meetingschedule");
	}

	private static boolean showWaterReminder(Activity context, SharedPreferences prefs, ReminderType reminderType) {
		// Same reminder keys either way; only the store package differs, so an installed copy of
		// the package for the matching region ends the reminder.
		return isBrazilCarrier(context) ? showReminderDialogHelper(context, prefs, reminderType, "WaterLastTime", "WaterConsumption", StringIds.waterConsumptionApp, 185, 7, "com.water.consumption.br") : showReminderDialogHelper(context, prefs, reminderType, "WaterLastTime", "WaterConsumption", StringIds.waterConsumptionApp, 185, 7, "com.water.consumption");
	}

	private static boolean showToolmapsReminder(Activity context, SharedPreferences prefs, ReminderType reminderType) {
		return showReminderDialogHelper(context, prefs, reminderType, "ToolmapsLastTime", "Toolmaps", StringIds.toolmapsApp, 95, 7, "com.service.fullscreenmaps");
	}

	private static boolean showTerritoriesReminder(Activity context, SharedPreferences prefs, ReminderType reminderType) {
		return showReminderDialogHelper(context, prefs, reminderType, "TerritoriesLastTime", "Territories", StringIds.territoriesApp, 65, 7, "com.servico.territorios");
	}

	private static boolean showServiceReportReminder(Activity context, SharedPreferences prefs, ReminderType reminderType) {
		return showReminderDialogHelper(context, prefs, reminderType, "ServiceReportLastTime", "ServiceReport", StringIds.serviceReportApp, 35, 7, "com.service.reports");
	}

	/**
	 * Uses the mobile country code from the configuration, where 0 means none is known; then the
	 * country from CountryCodeProvider is compared with "BR" or "076" instead, and otherwise the
	 * code must equal 724.
	 */
	private static boolean isBrazilCarrier(Context context) {
		int mcc = context.getResources().getConfiguration().mcc;
		if (mcc == 0) {
			CountryCodeProvider codeProvider = new CountryCodeProvider();
			String code = codeProvider.getCountryIso(context);
			return StringUtils.areEqual(code, "BR") || StringUtils.areEqual(code, "076");
		} else {
			return mcc == 724;
		}
	}

	// Requires OpenGL ES 2.0 or higher.
	public static boolean supportsOpenGlEs2(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 131072;
	}

	private static boolean showSecretaryReminder(Activity context, SharedPreferences prefs, ReminderType reminderType) {
		return showReminderDialogHelper(context, prefs, reminderType, "SecretaryLastTime", "Secretary", StringIds.secretaryApp, 155, 7, "com.service.secretary");
	}

	/**
	 * Never shows once opted out. If the sibling package is already installed the opt-out key is
	 * set, ending the reminder without a dialog. Otherwise the dialog appears once prefKey is due,
	 * initialDays after install at first: Yes opts out and opens the store page, don't-ask-again
	 * opts out, and No postpones by reminderDays.
	 */
	private static boolean showReminderDialogHelper(Activity context, SharedPreferences prefs, ReminderType reminderType, String prefKey, String dontReminderPref, int messageRes, int initialDays, int reminderDays, String packageName) {
		try {
			if (!prefs.getBoolean(dontReminderPref, false)) {
				if (isPackageInstalled(context, packageName)) {
					setBooleanPrefTrue(context, dontReminderPref);
				} else if (isReminderDue(prefs, prefKey, initialDays)) {
					(new AlertDialog.Builder(context)).setTitle(StringIds.otherAppTitle).setIcon(getAlertIcon(context)).setView(createCategoryBadgeView(context, reminderType, context.getString(messageRes), context.getString(StringIds.otherAppMessage))).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								CommonUtils.markPrefTrue(context, dontReminderPref);
								context.startActivity(CommonUtils.createPlayStoreIntent(packageName));
							} catch (Exception e) {
								ErrorReporter.report(e, context);
							}

						}
					}).setNeutralButton(StringIds.dontAskAgain, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonUtils.markPrefTrue(context, dontReminderPref);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonUtils.saveLastTime(context, prefKey, reminderDays);
						}
					}).show();
					return true;
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

		return false;
	}

	/**
	 * The stored next-due time, or FirstInstall plus days while none was stored.
	 */
	private static long getLastTimeOrDefault(SharedPreferences prefs, String prefKey, int days) {
		return prefs.contains(prefKey) ? prefs.getLong(prefKey, 0L) : getFirstInstallPlusDays(prefs, days);
	}

	/**
	 * Entry for the dialog listeners; writes now plus days in seconds under prefKey.
	 */
	static void saveLastTime(Activity context, String prefKey, int days) {
		saveTimestampWithDays(context, prefKey, days);
	}

	private static void saveTimestampWithDays(Activity context, String prefKey, int days) {
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(prefKey, DateUtils.nowSeconds() + daysToSeconds(days)).apply();
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

	}

	private static void setBooleanPrefTrue(Activity context, String prefKey) {
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefKey, true).apply();
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

	}

	static void markPrefTrue(Activity context, String prefKey) {
		setBooleanPrefTrue(context, prefKey);
	}

	/**
	 * Long arithmetic keeps large day counts from overflowing: 7 days is 604800 seconds.
	 */
	public static long daysToSeconds(int days) {
		return (long) days * 24L * 60L * 60L;
	}

	/**
	 * Inflates the reminder layout with title and summary, then gives the icon view a rounded
	 * background in the type's fixed ARGB color with 6 dp corners; a type without a case returns
	 * the view as inflated.
	 */
	public static View createCategoryBadgeView(Context context, ReminderType reminderType, String title, String summary) {
		View view = inflateLayout(context, LayoutIds.otherAppReminder);
		((TextView) view.findViewById(android.R.id.text1)).setText(title);
		((TextView) view.findViewById(android.R.id.text2)).setText(summary);
		int primaryColor = 0;
		int iconId = 0;
		switch (reminderType) {
			case Territory:
				iconId = DrawableIds.iconTerritory;
				primaryColor = -1723828;
				break;
			case WaterMeter:
				iconId = DrawableIds.iconWaterMeter;
				primaryColor = -9070399;
				break;
			case MeetingSchedule:
				iconId = DrawableIds.iconMeetingSchedule;
				primaryColor = -5552196;
				break;
			case ServiceReports:
				iconId = DrawableIds.iconServiceReports;
				primaryColor = -10378803;
				break;
			case Toolmaps:
				iconId = DrawableIds.iconToolmaps;
				primaryColor = -8562613;
				break;
			case Secretary:
				iconId = DrawableIds.iconSecretary;
				primaryColor = -11817649;
				break;
			case Relatorios:
				iconId = DrawableIds.iconRelatorios;
				primaryColor = -16603150;
				break;
			default:
				return view;
		}

		int radius = dpToPxInt(context, 6);
		// GradientDrawable takes eight values, an x and a y radius for each of the four corners.
		float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setCornerRadii(radii);
		gradientDrawable.setColor(primaryColor);
		ImageView icone = view.findViewById(ViewIds.icon);
		icone.setBackgroundDrawable(gradientDrawable);
		icone.setImageResource(iconId);
		return view;
	}

	/**
	 * The stored language is applied first so the title resource resolves in that language.
	 */
	public static void setActivityTitle(Activity activity, int titleId) {
		applyStoredLanguage(activity);
		activity.setTitle(titleId);
	}

	public static void setGroupTitleRes(AppCompatActivity activity, int layoutId, int titleId, boolean reduceElevation) {
		setupToolbarTitle(activity, layoutId, activity.getString(titleId), reduceElevation);
	}

	/**
	 * The layout is set before the title, so the toolbar exists and is the action bar when the
	 * title is applied.
	 */
	public static void setupToolbarTitle(AppCompatActivity activity, int layoutId, String title, boolean reduceElevation) {
		applyStoredLanguage(activity);
		setupToolbarLayout(layoutId, activity, reduceElevation);
		activity.setTitle(title);
	}

	/**
	 * The layout must contain a MyToolbar with the toolbar id; it becomes the support action bar,
	 * and reduceElevation sets its elevation to 0 on API 21 and up.
	 */
	public static void setupToolbarLayout(int layoutId, AppCompatActivity activity, boolean reduceElevation) {
		activity.setContentView(layoutId);
		MyToolbar toolbar = activity.findViewById(ViewIds.toolbar);
		activity.setSupportActionBar(toolbar);
		if (reduceElevation) {
			setElevationCompat(toolbar, 0.0F);
		}

	}

	/**
	 * Clears focus as well, so the focused field does not reopen the keyboard; without a focused
	 * view nothing happens.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showGroupDialogSimple(String groupName, long idGroup, Activity activity, String selectedTitle, GroupCallback callback) {
		showGroupDialog(groupName, idGroup, activity, selectedTitle, inflateLayout(activity, LayoutIds.groupEditor), callback);
	}

	/**
	 * idGroup -2 means a new group: no delete button, and the keyboard opens with focus on the
	 * name. The layout must contain the name field and the search button, while the label is
	 * optional. OK sends the text to onNewGroup for a new group or to onEditGroup when the
	 * callback supports editing, and refreshes the activity either way.
	 */
	public static void showGroupDialog(final String groupName, final long idGroup, final Activity activity, String selectedTitle, final View mainView, final GroupCallback callback) {
		final boolean isNewGroup = idGroup == -2;
		final TextView groupNameText = mainView.findViewById(ViewIds.name);
		TextView labelText = mainView.findViewById(ViewIds.label);
		if (labelText != null) {
			labelText.setText(activity.getString(StringIds.groupName).concat(":"));
		}

		groupNameText.setText(groupName);
		AlertDialog.Builder builder = (new AlertDialog.Builder(activity)).setTitle(selectedTitle).setView(mainView).setCancelable(false);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String groupText = groupNameText.getText().toString();
				if (isNewGroup) {
					callback.onNewGroup(groupText, mainView);
				} else if (callback instanceof GroupEditCallback) {
					((GroupEditCallback) callback).onEditGroup(idGroup, groupText, mainView);
				}

				notifyRefreshable(activity);
			}
		};
		builder.setPositiveButton(android.R.string.ok, positiveListener);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback instanceof GroupEditCallback) {
					((GroupEditCallback) callback).onCancel();
				}
			}
		});
		if (!isNewGroup) {
			// Delete is offered only for existing groups, and the activity refreshes only when
			// onDeleteGroup reports success; the string resource is formatted with an empty
			// argument.
			builder.setNeutralButton(activity.getResources().getString(StringIds.deleteItem, ""), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback instanceof GroupEditCallback && ((GroupEditCallback) callback).onDeleteGroup(idGroup)) {
						notifyRefreshable(activity);
					}
				}
			});
		}

		AlertDialog dialog = builder.create();
		if (isNewGroup) {
			setSoftInputVisible(dialog);
			groupNameText.requestFocus();
		}

		// The search listener is attached after show and captures the created dialog, so an
		// existing group's dialog is canceled once the search starts.
		dialog.show();
		View imageButton = mainView.findViewById(ViewIds.searchButton);
		if (callback instanceof GroupSearchCallback) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((GroupSearchCallback) callback).onSearchClick(idGroup);
					if (!isNewGroup && dialog != null) {
						dialog.cancel();
					}

				}
			});
		} else {
			imageButton.setVisibility(View.GONE);
		}

	}

	public static void showNewGroupDialog(Activity activity) {
		showNewGroupDialogRes(activity, StringIds.newGroup);
	}

	/**
	 * The activity itself must implement GroupCallback; the cast throws otherwise.
	 */
	public static void showNewGroupDialogRes(Activity activity, int titleRes) {
		showGroupDialogSimple("", -2L, activity, activity.getString(titleRes), (GroupCallback) activity);
	}

	public static void showGroupChooserRes(Cursor cursor, int titleRes, int newGroupRes, Activity activity, GroupCallback callback) {
		showGroupChooser(cursor, activity.getString(titleRes), newGroupRes, activity, callback);
	}

	/**
	 * The cursor must expose Name and _id columns and stay open while the dialog is visible, since
	 * the adapter and click handler read from it. A tap opens the edit dialog for that row; the
	 * neutral button opens the new-group dialog with id -2. A null cursor shows nothing.
	 */
	public static void showGroupChooser(Cursor cursor, CharSequence title, int newGroupRes, Activity activity, GroupCallback callback) {
		if (cursor != null) {
			try {
				SimpleCursorAdapter adapter = createNameAdapter(activity, cursor);
				new AlertDialog.Builder(activity).setTitle(title).setIcon(getAlertIcon(activity)).setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cursor.moveToPosition(which);
						String name = cursor.getString(cursor.getColumnIndex("Name"));
						showGroupDialogSimple(name, cursor.getLong(cursor.getColumnIndex("_id")), activity, title.toString(), callback);
					}
				}).setNegativeButton(StringIds.dialogCancel, null).setNeutralButton(newGroupRes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGroupDialogSimple("", -2L, activity, activity.getString(newGroupRes), callback);
					}
				}).show();
			} catch (Exception e) {
				ErrorReporter.report(e, activity);
			}
		}
	}

	/**
	 * SimpleCursorAdapter needs an _id column in the cursor; flag 0 turns off automatic requery.
	 */
	public static SimpleCursorAdapter createNameAdapter(Context context, Cursor cursor) {
		String[] from = { "Name" };
		int[] to = { android.R.id.text1 };
		return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor, from, to, 0);
	}

	public static SimpleCursorAdapter createNameSpinnerAdapter(Context context, Cursor cursor) {
		String[] from = { "Name" };
		int[] to = { android.R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, LayoutIds.spinnerItem, cursor, from, to, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		return adapter;
	}

	/**
	 * Every item must be a ListItem. The title comes from text, or from the labelRes string when
	 * text is null; an empty subtitle hides the second line, and visibility is set on every call
	 * because rows are recycled.
	 */
	public static ArrayAdapter createTwoLineAdapter(Context context, List items) {
		return new ArrayAdapter(context, LayoutIds.listItemTwoLines, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView titleView = view.findViewById(android.R.id.text1);
				TextView subtitleView = view.findViewById(android.R.id.text2);
				String text = ((ListItem) items.get(position)).text;
				if (text == null) {
					titleView.setText(context.getString(((ListItem) items.get(position)).labelRes));
				} else {
					titleView.setText(text);
				}
				String subtitle = ((ListItem) items.get(position)).subtitle;
				if (StringUtils.isEmpty(subtitle)) {
					subtitleView.setVisibility(View.GONE);
				} else {
					subtitleView.setVisibility(View.VISIBLE);
					subtitleView.setText(subtitle);
				}
				return view;
			}
		};
	}

	public static void startActivityLoader(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		startActivityLoaderWithLoad(activity, id, args, callbacks, true);
	}

	/**
	 * When any loader is running, loader id is destroyed first, then restarted with the new args;
	 * forceLoad starts loading at once. Null callbacks do nothing.
	 */
	public static void startActivityLoaderWithLoad(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks callbacks, boolean forceLoad) {
		if (callbacks != null) {
			LoaderManager loaderManager = activity.getSupportLoaderManager();
			if (loaderManager.hasRunningLoaders()) {
				loaderManager.destroyLoader(id);
			}
			if (forceLoad) {
				loaderManager.restartLoader(id, args, callbacks).forceLoad();
			} else {
				loaderManager.restartLoader(id, args, callbacks);
			}
		}
	}

	public static void startFragmentLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		startFragmentLoaderWithLoad(fragment, id, args, callbacks, true);
	}

	/**
	 * Fragment version of startActivityLoaderWithLoad with the same destroy-then-restart order.
	 */
	public static void startFragmentLoaderWithLoad(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks callbacks, boolean forceLoad) {
		if (callbacks != null) {
			LoaderManager loaderManager = fragment.getLoaderManager();
			if (loaderManager.hasRunningLoaders()) {
				loaderManager.destroyLoader(id);
			}
			if (forceLoad) {
				loaderManager.restartLoader(id, args, callbacks).forceLoad();
			} else {
				loaderManager.restartLoader(id, args, callbacks);
			}
		}
	}

	public static boolean validateRequired(EditText editText, Context context) {
		return validateRequiredFocus(editText, context, true);
	}

	/**
	 * Empty text sets the required-field error and, when asked, moves focus there; non-empty text
	 * clears an earlier error.
	 */
	public static boolean validateRequiredFocus(EditText editText, Context context, boolean requestFocus) {
		if (editText.getText().length() == 0) {
			editText.setError(context.getString(StringIds.requiredField));
			if (requestFocus) {
				editText.requestFocus();
			}
			return false;
		}
		editText.setError(null);
		return true;
	}

	/**
	 * Builds the notification with the user's notification setting and shows it under an id from
	 * id with record id 0; nothing is shown when the builder is null, and the text comes back
	 * unchanged.
	 */
	public static String showNotification(Context context, String text, int titleRes, int iconRes, int id) {
		NotificationHelper.Builder builder = NotificationHelper.create(context, titleRes, iconRes, text, FileUtils.getNotificationSetting(context));
		if (builder != null) {
			builder.show(context, getNotificationId(0L, id));
		}
		return text;
	}

	/**
	 * The record id is cast to int before multiplying: record 3 with base 100 gives 100 + 51 =
	 * 151.
	 */
	public static int getNotificationId(long id, int base) {
		return base + (int) id * 17;
	}

	// Builds a notification id from the record id, the date and an offset.
	public static int getDateNotificationId(long id, int base, DateUtils.DateValue date, int offset) {
		// Each year away from 2000 adds 100000, each month 1000 and each day 10, plus offset; the
		// sum becomes the base for getNotificationId.
		return getNotificationId(id, base + Math.abs(date.year - 2000) * 100000 + date.month * 1000 + date.day * 10 + offset);
	}

	/**
	 * Empty hook; calling it has no effect.
	 */
	public static void initActivity(Activity activity) {}

	/**
	 * MainActivity's own startup prompts are skipped while the activity is closing.
	 */
	public static boolean skipStartupDialogs(Activity activity) {
		return !isActivityValid(activity);
	}

	/**
	 * True when a backup folder was picked or the app's own folder holds a backup of the database.
	 */
	public static boolean hasLocalBackup(Activity activity) {
		// A picked folder stored under KEY_URI counts without its contents being checked.
		if (PreferenceManager.getDefaultSharedPreferences(activity).getString(LocalBDPreference.KEY_URI, null) != null) {
			return true;
		}
		// Otherwise looks for a file with the database file's name inside the app's backup folder.
		return new File(LocalBDPreference.GetBackupFolder(activity), DatabaseHelper.getDatabaseFile(activity).getName()).exists();
	}

	/**
	 * Lists the sibling apps of the other-app reminders; a tap opens the app's store page.
	 */
	public static void showMoreApps(Activity activity) {
		// packages and labels are parallel by index, and the tapped index picks the package to
		// open.
		final String[] packages = { "com.servico.territorios", "com.service.meetingschedule", "com.service.secretary", "com.service.fullscreenmaps", isBrazilCarrier(activity) ? "com.water.consumption.br" : "com.water.consumption" };
		int[] labels = { StringIds.territoriesApp, StringIds.meetingScheduleApp, StringIds.secretaryApp, StringIds.toolmapsApp, StringIds.waterConsumptionApp };
		String[] items = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			items[i] = activity.getString(labels[i]);
		}
		new AlertDialog.Builder(activity).setTitle(StringIds.otherAppTitle).setIcon(getAlertIcon(activity)).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openPlayStore(activity, packages[which]);
			}
		}).setNegativeButton(StringIds.dialogCancel, null).show();
	}

	static void openTranslation(Context context, String s) {
		openGoogleTranslate(context, s);
	}

	/**
	 * The source language is the app's current locale when it is en, pt, fr or es, otherwise en;
	 * the target is the system language. The text goes in the q parameter of a web translate link
	 * aimed at the translate app's package, and failures such as that app not being installed are
	 * reported.
	 */
	private static void openGoogleTranslate(Context context, String s) {
		try {
			String sourceLanguage = context.getResources().getConfiguration().locale.getLanguage();
			int languageIndex = -1;
			switch (sourceLanguage.hashCode()) {
				case 3241:
					if (sourceLanguage.equals("en")) {
						languageIndex = 0;
					}
					break;
				case 3246:
					if (sourceLanguage.equals("es")) {
						languageIndex = 3;
					}
					break;
				case 3276:
					if (sourceLanguage.equals("fr")) {
						languageIndex = 2;
					}
					break;
				case 3588:
					if (sourceLanguage.equals("pt")) {
						languageIndex = 1;
					}
			}

			switch (languageIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
					break;
				default:
					sourceLanguage = "en";
			}

			String targetLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setPackage("com.google.android.apps.translate");
			Uri.Builder builder = (new Uri.Builder()).scheme("http").authority("translate.google.com").path("/m/translate").appendQueryParameter("q", s).appendQueryParameter("tl", targetLanguage).appendQueryParameter("sl", sourceLanguage);
			intent.setData(builder.build());
			context.startActivity(intent);
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		}

	}
}
