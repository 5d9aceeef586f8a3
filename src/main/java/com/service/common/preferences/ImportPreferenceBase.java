/*
 * Runs a sheet import as a chain of dialogs and callbacks. A preference click lists the import
 * kinds, the chosen kind's how-to text follows, then the system document picker opens and its
 * result comes back through onActivityResult. selectedItem and pendingSource carry the choice
 * across these callbacks. A kind that uses contacts first asks for READ_CONTACTS, and either
 * answer moves on to choosing a sheet. The subclass listener then reads the sheet on a background
 * thread, counting rows in ProgressImport, and the count and failed row numbers are shown on the
 * UI thread.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;

import com.service.common.DateUtils;
import com.service.reports.R;

import files.FileUtils;

import spreadsheet.SheetReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Import screen base: the user picks what to import, reads how the sheet must look, picks a
 * .xlsx/.xls file and a sheet; the import listener then runs on a worker thread, one step per row,
 * and the imported and failed rows are reported at the end.
 */
public abstract class ImportPreferenceBase extends PreferenceBase {
	/**
	 * Request codes that send the picker result and the permission answer back to this class.
	 */
	private static final int PICK_SHEET_FILE = 40;
	private static final int CONTACTS_PERMISSION = 41;
	protected Preference fPreference;
	/**
	 * Set when the how-to dialog is confirmed and read when the file comes back; it stays set
	 * after the import ends.
	 */
	private ImportItem selectedItem;
	private FileUtils.FileSource pendingSource;

	public ImportPreferenceBase(PreferenceActivity activity) {
		super(activity);
		// Running from the constructor means the prefImportSheet preference must already be in the
		// hierarchy, or setting its listener throws.
		LoadPreferences();
	}

	public ImportPreferenceBase(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Must match getItemsToImport in order, because the how-to at index i is shown for the item at
	 * index i.
	 */
	public abstract List<iStringBuilder> getHowToImport();

	public abstract List<ImportItem> getItemsToImport();

	public abstract OnClickImportListener GetImportListener();

	protected void LoadPreferences() {
		fPreference = findPreference("prefImportSheet");
		fPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				chooseItem();
				return true;
			}
		});
	}

	private void chooseItem() {
		final List<ImportItem> items = getItemsToImport();
		String[] titles = new String[items.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = mContext.getString(items.get(i).titleRes);
		new AlertDialog.Builder(mActivity).setTitle(fPreference.getTitle()).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getHowToImport is called again when the row is tapped and indexed by the same
				// position as the item list.
				showHowTo(items.get(which), getHowToImport().get(which));
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void showHowTo(final ImportItem item, iStringBuilder howTo) {
		// The how-to text is followed by a blank line and the note about the title row.
		new AlertDialog.Builder(mActivity).setTitle(item.titleRes).setMessage(howTo.toString() + "\n\n" + mContext.getString(R.string.imp_title_row)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedItem = item;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel"});
				startActivityForResult(intent, PICK_SHEET_FILE);
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, missing data or no selectedItem ends the flow without a message.
		if (requestCode == PICK_SHEET_FILE && resultCode == Activity.RESULT_OK && data != null && selectedItem != null) {
			pendingSource = new FileUtils.FileSource(data.getData());
			if (selectedItem.usesContacts && mActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				mActivity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
			else
				chooseSheet(pendingSource);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// without the permission the rows are imported without their contacts
		if (requestCode == CONTACTS_PERMISSION && pendingSource != null)
			chooseSheet(pendingSource);
	}

	private void chooseSheet(final FileUtils.FileSource source) {
		SheetReader reader = new SheetReader();
		// A false result shows the unreadable-file message and stops before any dialog or thread
		// starts.
		if (!source.readInto(mContext, reader)) {
			new AlertDialog.Builder(mActivity).setMessage(R.string.import_file_unreadable).setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		String[] names = reader.getSheetNames();
		// A file with a single sheet is imported at once, without the sheet dialog.
		if (names.length < 2) {
			runImport(source, 0, reader.getWorksheet(0).getRowCount());
			return;
		}
		// The reader is kept only for the sheet names and row counts; the listener gets the source
		// and reads the file itself.
		final SheetReader sheets = reader;
		new AlertDialog.Builder(mActivity).setTitle(R.string.import_choose_sheet).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runImport(source, which, sheets.getWorksheet(which).getRowCount());
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void runImport(final FileUtils.FileSource source, final int sheetIndex, int rowCount) {
		// Captured now, so the worker thread keeps this item even if selectedItem changes later.
		final ImportItem item = selectedItem;
		final ProgressDialog dialog = new ProgressDialog(mActivity);
		dialog.setTitle(item.titleRes);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Each Performstep adds one, so the bar is full after as many steps as the reader counted
		// rows.
		dialog.setMax(rowCount);
		// The dialog cannot be cancelled and is dismissed only after the listener returns.
		dialog.setCancelable(false);
		dialog.show();
		final ProgressImport progress = new ProgressImport(mActivity, dialog);
		final OnClickImportListener listener = GetImportListener();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This runs on the worker thread, so the listener must not touch views directly;
				// ProgressImport posts its updates to the UI thread.
				listener.onClick(source, item.id, sheetIndex, progress);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						showResult(progress);
					}
				});
			}
		}).start();
	}

	private void showResult(ProgressImport progress) {
		// For example, 12 imported rows with failed rows 3 and 7 give the result line followed by
		// a line listing "3, 7".
		StringBuilder text = new StringBuilder(mContext.getString(R.string.import_result, progress.Imported));
		if (!progress.failedRows.isEmpty())
			text.append('\n').append(mContext.getString(R.string.import_failed_rows, android.text.TextUtils.join(", ", progress.failedRows)));
		new AlertDialog.Builder(mActivity).setTitle(fPreference.getTitle()).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
		// Backup is told the data changed even when no row was imported.
		backupManagerDataChanged();
	}

	/** Opens the other app so that it hands its data over; its message when it is not installed. */
	public void callImport(Activity activity, Preference preference, String packageName) {
		callImport(activity, packageName);
	}

	public static void callImport(Activity activity, String packageName) {
		// Null when the package has no launch activity, which includes it not being installed;
		// then the message appears instead.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			new AlertDialog.Builder(activity).setMessage(R.string.tw_import_not_installed_report).setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		activity.startActivity(intent);
	}

	/** Digits of a phone number, with its leading "+" kept. */
	public static String getPhoneNumber(String text) {
		if (text == null)
			return "";
		String trimmed = text.trim();
		// Example: " +34 600-12 " trims to "+34 600-12", keeps the digits "3460012" and returns
		// "+3460012". A lone "+" has no digits and gives "".
		String digits = trimmed.replaceAll("[^0-9]", "");
		return trimmed.startsWith("+") && !digits.isEmpty() ? "+" + digits : digits;
	}

	/** The lookup Uri of the contact with that e-mail or one of those phones, or null. */
	public static String getContactUri(Context context, String email, String... phones) {
		// Without the permission no query runs and the result is null at once.
		if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return null;
		ContentResolver resolver = context.getContentResolver();
		try {
			if (email != null && !email.isEmpty()) {
				// The e-mail is tried first and needs an exact address match; a hit wins over any
				// phone.
				String uri = findContact(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY}, ContactsContract.CommonDataKinds.Email.ADDRESS + "=?", new String[]{email});
				if (uri != null)
					return uri;
			}
			// Phones are tried in order, empty ones are skipped, and the first number with a
			// contact wins.
			for (String phone : phones) {
				if (phone == null || phone.isEmpty())
					continue;
				String uri = findContact(resolver, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)), new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null);
				if (uri != null)
					return uri;
			}
		} catch (Exception e) {
			// no contacts provider
		}
		return null;
	}

	private static String findContact(ContentResolver resolver, Uri uri, String[] columns, String where, String[] args) {
		try (Cursor cursor = resolver.query(uri, columns, where, args, null)) {
			if (cursor != null && cursor.moveToFirst())
				return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)).toString();
		}
		return null;
	}

	/** The thumbnail Uri of a contact, or null. */
	public static String getPhotoUri(Context context, String contactUri) {
		if (contactUri == null)
			return null;
		// The contact's lookup Uri is queried directly for its thumbnail column, which can itself
		// hold null.
		try (Cursor cursor = context.getContentResolver().query(Uri.parse(contactUri), new String[]{ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
			// contact gone or no permission
		}
		return null;
	}

	/** The date in a cell: a date cell, or a text in this device's date order; empty when neither. */
	public static DateUtils.DateValue getValueDate(Context context, SheetReader.Worksheet.Row row, int column) {
		java.util.Date date = row.getDate(column);
		if (date != null)
			return new DateUtils.DateValue(date.getTime());
		// A missing cell reads as "", so it ends in the empty value instead of the parser.
		String text = row.getString(column, "");
		if (text.trim().isEmpty())
			return new DateUtils.DateValue();
		return new DateUtils.DateValue(text.trim(), context);
	}

	/** One kind of data the screen imports; usesContacts asks for the contacts permission first. */
	public static class ImportItem {
		/**
		 * Passed to the listener as its item argument, so it knows which kind of data to import.
		 */
		public final int id;
		public final int titleRes;
		public final boolean usesContacts;

		public ImportItem(int id, int titleRes, String key) {
			this(id, titleRes, key, false);
		}

		public ImportItem(int id, int titleRes, String key, boolean usesContacts) {
			this.id = id;
			this.titleRes = titleRes;
			this.usesContacts = usesContacts;
		}
	}

	public interface OnClickImportListener {
		void onClick(FileUtils.FileSource fSource, int item, int selectedSheetIndex, ProgressImport p);
	}

	/** Counts the imported rows and keeps the failed ones' numbers; each step moves the progress bar. */
	public static class ProgressImport {
		/**
		 * Raised by the listener for each imported row and read only after it returns.
		 */
		public int Imported;
		/**
		 * Filled through addRowFailed and read by showResult for the closing message.
		 */
		final List<Integer> failedRows = new ArrayList<>();
		private final Activity activity;
		private final ProgressDialog dialog;

		public ProgressImport(Activity activity, ProgressDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		public void Performstep() {
			// Each step is posted to the UI thread because the listener calls it from the worker
			// thread, and ProgressDialog must be changed on the UI thread.
			if (dialog != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.incrementProgressBy(1);
					}
				});
		}

		/** Keeps the row's number as the sheet shows it (from 1). */
		public void addRowFailed(SheetReader.Worksheet.Row row) {
			// Row numbers count from 0 here, so the row with number 4 is reported as 5.
			failedRows.add(row.getRowNumber() + 1);
		}
	}

	/** The how-to text of one import: its title, then one line a column (A, B, ...) with notes. */
	public static class iStringBuilder {
		private final Context context;
		private final StringBuilder text = new StringBuilder();
		/**
		 * Counts the columns appended so far; the third appendColumn prints C.
		 */
		private int column;

		public iStringBuilder(Context context) {
			this.context = context;
		}

		public iStringBuilder appendTitle(int resId) {
			text.append(context.getString(resId)).append('\n');
			return this;
		}

		public iStringBuilder appendColumn(int resId) {
			// Every column starts a new line, so after appendTitle's own newline the first column
			// sits below a blank line.
			text.append('\n').append((char) ('A' + column++)).append(": ").append(context.getString(resId));
			return this;
		}

		public iStringBuilder appendInfo(int resId) {
			text.append(" (").append(context.getString(resId)).append(')');
			return this;
		}

		public iStringBuilder appendInfoLong(int resId) {
			// Puts the note indented on its own line under the column, while appendInfo keeps it
			// in brackets on the same line.
			text.append("\n    ").append(context.getString(resId));
			return this;
		}

		public iStringBuilder appendYesNo() {
			return appendInfo(R.string.imp_yes_no);
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}
}
