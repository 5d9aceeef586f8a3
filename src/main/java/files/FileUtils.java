/*
 * Moves files between the app's storage, user-picked document folders and other apps. FileSource
 * stands for a place to read or write, either a plain File or a content Uri (one document or a
 * folder tree), and the copies, streams and workbook saves go through it or through openInput and
 * openOutput. Exports fill a SheetReader worksheet from a Cursor, and saveWorkbook writes it
 * through FileSource.createOutputStream. getUri then returns the file just written, which
 * shareFile turns into a FileProvider Uri and hands to a chooser. Most errors go to ErrorReporter
 * and come back as false or null rather than being thrown.
 */
package files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.service.reports.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sheets.SheetBuilder;
import sheets.SheetListener;
import spreadsheet.ColumnWidths;
import spreadsheet.RowFormatter;
import spreadsheet.SheetReader;
import util.ErrorReporter;

/**
 * Files: copies, the export folder, the .xlsx exports and handing a written file on (share or
 * open) through the app's FileProvider.
 */
public class FileUtils {
	/**
	 * Preference key for the content Uri string of the picked export folder tree; it wins over
	 * KEY_EXPORT_FOLDER when both are set.
	 */
	public static final String KEY_EXPORT_URI = "prefExportXlsUri";
	/**
	 * Preference key for a plain file-system path of the export folder, read only when no Uri is
	 * saved under KEY_EXPORT_URI.
	 */
	public static final String KEY_EXPORT_FOLDER = "prefExportXlsFolder";

	/** Share: send the file to another app. Export: open (view) it with another app. */
	public enum ShareMode {
		Share, Export
	}

	public static String getAuthority(Context context) {
		// Must match the authority the FileProvider is declared with, or
		// FileProvider.getUriForFile fails; for example, package a.b gives a.b.fileprovider.
		return context.getPackageName() + ".fileprovider";
	}

	/** The FileProvider Uri of a file in the app's files, cache or external files folders. */
	public static Uri getUriForFile(Context context, File file) {
		// FileProvider throws IllegalArgumentException when the file lies outside the paths its
		// configuration exposes.
		return FileProvider.getUriForFile(context, getAuthority(context), file);
	}

	/** A file Uri as a FileProvider Uri that other apps may read; other Uris as they are. */
	public static Uri toShareableUri(Context context, Uri uri) {
		// Only file: Uris are converted; a null or content: Uri is returned unchanged.
		if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return getUriForFile(context, new File(uri.getPath()));
		}
		return uri;
	}

	/** Opens the Uri for reading; file Uris directly. */
	public static InputStream openInput(Context context, Uri uri) throws FileNotFoundException {
		// file: Uris are opened as plain paths rather than through the ContentResolver, so both
		// FileSource kinds work with the same call.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		// openInputStream may return null, for example when the provider has crashed; turning that
		// into FileNotFoundException leaves callers one failure type to handle.
		if (in == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return in;
	}

	/** Opens the Uri for writing from the start; file Uris directly. */
	public static OutputStream openOutput(Context context, Uri uri) throws FileNotFoundException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileOutputStream(uri.getPath());
		}
		// Mode "wt" truncates an existing document; with plain "w", some providers keep old
		// trailing bytes when the new content is shorter.
		OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
		if (out == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return out;
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				// Close failures are logged and swallowed, so a finally block never replaces the
				// original exception or result.
				closeable.close();
			} catch (Exception e) {
				ErrorReporter.log(e);
			}
		}
	}

	/** The text made fit for a file name: no path separators or reserved characters. */
	public static String toFileName(String text) {
		// Each backslash, slash, colon, star, question mark, quote, angle bracket, pipe, newline,
		// carriage return or tab becomes an underscore, and the result is then trimmed; for
		// example, "Jan/Feb: 2x" gives "Jan_Feb_ 2x". Null gives "".
		return text == null ? "" : text.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim();
	}

	public static boolean useContentUris() {
		// From API 24, handing file: Uris to other apps throws FileUriExposedException, so content
		// Uris are needed from then on.
		return Build.VERSION.SDK_INT >= 24;
	}

	public static boolean getNotificationSetting(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 and closes neither stream, because the callers
	 * own both. It always returns true; failures surface as IOException.
	 */
	private static boolean copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
		return true;
	}

	/**
	 * Shows the error to the user or only reports it, then returns false, so each catch block can
	 * end with return failed(...).
	 */
	private static boolean failed(Exception e, Context context, boolean showMessage) {
		if (showMessage) {
			ErrorReporter.showError(e, context);
		} else {
			ErrorReporter.report(e, context);
		}
		return false;
	}

	/** Copies source over target; on failure the error is shown (showMessage) or only logged. */
	public static boolean copyFile(File source, File target, Context context, boolean showMessage) {
		InputStream in = null;
		try {
			in = new FileInputStream(source);
			// The input is closed here and copyStream closes only the output it opens, so each
			// stream has exactly one owner.
			return copyStream(in, target, context, showMessage);
		} catch (Exception e) {
			return failed(e, context, showMessage);
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean copyStream(InputStream in, File target, Context context, boolean showMessage) {
		OutputStream out = null;
		try {
			File parent = target.getParentFile();
			// Missing parent folders are created first; the result of mkdirs is not checked, so a
			// failure shows up as the FileOutputStream exception below.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(target);
			return copy(in, out);
		} catch (Exception e) {
			return failed(e, context, showMessage);
		} finally {
			closeQuietly(out);
		}
	}

	public static boolean copyToUri(File source, Uri target, Context context, boolean showMessage) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = openOutput(context, target);
			return copy(in, out);
		} catch (Exception e) {
			return failed(e, context, showMessage);
		} finally {
			// The two streams are closed separately, so a failed close of the input still lets the
			// output be closed.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static boolean writeBytes(ByteArrayOutputStream bytes, File target, Context context, boolean showMessage) {
		OutputStream out = null;
		try {
			// Replaces target with the whole buffer; unlike copyStream, it creates no parent
			// folders.
			out = new FileOutputStream(target);
			bytes.writeTo(out);
			return true;
		} catch (Exception e) {
			return failed(e, context, showMessage);
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Copies the asset into folder under outputName and returns its Uri, or null on failure.
	 * outputId is the request code the folder's access would be asked with.
	 */
	public static Uri copyAssetFile(Activity activity, FileSource folder, String asset, String outputName, int outputId) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = activity.getAssets().open(asset);
			out = folder.createOutputStream(activity, outputName);
			// Null means the folder source can make no file (neither a path nor a tree Uri); that
			// case returns null without a report.
			if (out == null) {
				return null;
			}
			copy(in, out);
			// The output is closed and nulled before onWritten and getUri, so the file is complete
			// when it is reported, and the finally block does not close it a second time.
			closeQuietly(out);
			out = null;
			folder.onWritten(activity);
			return folder.getUri();
		} catch (Exception e) {
			ErrorReporter.report(e, activity);
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static Uri savedUri(Context context, String uriKey) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(uriKey, "");
		// A missing key and an empty stored value both give null, so callers need only one null
		// check.
		return value == null || value.isEmpty() ? null : Uri.parse(value);
	}

	/** A picker of a folder (document tree); the result is saved under uriKey and folderKey. */
	public static Intent createFolderPickerIntent(Context context, String uriKey, String folderKey, String title) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The persistable flag allows access to the picked tree to be kept across restarts through
		// takePersistableUriPermission.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_TITLE, title);
		Uri initial = savedUri(context, uriKey);
		// EXTRA_INITIAL_URI exists only from API 26; older pickers start at their default
		// location.
		if (initial != null && Build.VERSION.SDK_INT >= 26) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
		}
		return intent;
	}

	/** A picker of a PDF document; the result is saved under uriKey and fileKey. */
	public static Intent createOpenDocumentIntent(Context context, String uriKey, String fileKey) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, which
		// openInput needs.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		Uri initial = savedUri(context, uriKey);
		if (initial != null && Build.VERSION.SDK_INT >= 26) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
		}
		return intent;
	}

	/** The export folder chosen in the settings, else the app's own "Exports" folder. */
	public static FileSource getFileSource(Context context) {
		FileSource source = new FileSource(context, KEY_EXPORT_URI, KEY_EXPORT_FOLDER);
		// When neither preference is set, exports go to an Exports folder inside the app-specific
		// external files folder. Internal files are used instead when getExternalFilesDir returns
		// null.
		if (source.isUnavailable()) {
			File base = context.getExternalFilesDir(null);
			source = new FileSource(new File(base != null ? base : context.getFilesDir(), "Exports").getAbsolutePath());
		}
		return source;
	}

	/** The file type written for the mode: always an .xlsx workbook. */
	public static String fileTypeOf(ShareMode mode) {
		return "xlsx";
	}

	private static String mimeTypeOf(String extension) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null) {
			switch (extension) {
				case "xlsx":
					return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				case "pdf":
					return "application/pdf";
				case "ics":
					return "text/calendar";
				default:
					return "*/*";
			}
		}
		return type;
	}

	private static String extensionOf(Context context, Uri uri) {
		String name = uri.getLastPathSegment();
		// Other providers' content Uris may end in a document id with no extension, so the
		// provider's MIME type is asked first. This app's own FileProvider Uris keep the file name
		// and go straight to the name check.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && !getAuthority(context).equals(uri.getAuthority())) {
			String type = context.getContentResolver().getType(uri);
			String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
			if (extension != null) {
				return extension;
			}
		}
		int dot = name != null ? name.lastIndexOf('.') : -1;
		// For example, .../report.XLSX gives "xlsx", and a name without a dot gives "".
		return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
	}

	/**
	 * Hands the file on: Share sends it (ACTION_SEND, subject and text) and Export opens it
	 * (ACTION_VIEW), through a chooser titled with the app title. A null uri does nothing.
	 */
	public static void shareFile(ShareMode mode, Uri uri, Activity activity, String subject, String text,
								 int requestCode, int iconRes, Bitmap image, String extension, String appTitle) {
		if (uri == null) {
			return;
		}
		// Converted before the intent is built, so the receiving app gets a content Uri that the
		// read grant below can cover.
		uri = toShareableUri(activity, uri);
		String type = mimeTypeOf(extension);
		Intent intent;
		if (mode == ShareMode.Export) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, type);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		// Lets the chosen app read the Uri without holding storage permissions of its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		final Intent chooser = Intent.createChooser(intent, appTitle);
		final Activity host = activity;
		// The chooser is started on the UI thread, so callers may run on a background thread. A
		// missing handler app is shown as an error instead of crashing.
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					host.startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					ErrorReporter.showError(e, host);
				}
			}
		});
	}

	public static void shareFile(ShareMode mode, Uri uri, Activity activity, String subject, String text,
								 int requestCode, int iconRes, Bitmap image, String appTitle) {
		// Derives the extension from the Uri through extensionOf; a null uri still reaches the
		// main overload, which returns at once.
		shareFile(mode, uri, activity, subject, text, requestCode, iconRes, image, uri != null ? extensionOf(activity, uri) : "", appTitle);
	}

	/** Shares an exported report; the extra texts follow the title in the message. */
	public static void shareExport(ShareMode mode, Uri uri, Activity activity, String fileName, String title, String name,
								   int iconRes, Bitmap image, String appTitle, String... extras) {
		StringBuilder text = new StringBuilder(title);
		if (extras != null) {
			for (String extra : extras) {
				// Each non-empty extra goes on its own line; for example, title "Report" with
				// extras "A", "", null, "B" gives "Report\nA\nB".
				if (extra != null && !extra.isEmpty()) {
					text.append('\n').append(extra);
				}
			}
		}
		// The share subject is name, or fileName when name is null.
		shareFile(mode, uri, activity, name != null ? name : fileName, text.toString(), 0, iconRes, image, "xlsx", appTitle);
	}

	private static Uri saveWorkbook(Context context, SheetReader reader, FileSource folder, String fileName) throws IOException {
		// Without a folder, the export folder from the settings (or its Exports fallback) is used.
		FileSource target = folder != null ? folder : getFileSource(context);
		// The name is cleaned by toFileName and given .xlsx, so "Q1/Q2" becomes Q1_Q2.xlsx.
		OutputStream out = target.createOutputStream(context, toFileName(fileName) + ".xlsx");
		if (out == null) {
			return null;
		}
		try {
			reader.write(out);
		} finally {
			// A write failure still closes the stream, and the IOException propagates to the
			// caller.
			closeQuietly(out);
		}
		target.onWritten(context);
		// Returns the file just created, because createOutputStream recorded it for getUri.
		return target.getUri();
	}

	/**
	 * Writes the cursor as an .xlsx sheet: the title in row 0, the column titles in row 1, one row
	 * per record from row 2 and a summary row after them. The formatter prepares the header
	 * cells, may write or skip each value and writes the summary cells. Returns the file's Uri.
	 */
	public static Uri createExportFile(Context context, String fileType, FileSource folder, String fileName, String title,
									   Cursor cursor, ColumnWidths columns, RowFormatter formatter) throws IOException {
		SheetReader reader = new SheetReader();
		SheetReader.Worksheet worksheet = reader.getWorksheet(0);
		SheetReader.Style titleStyle = worksheet.newStyle();
		titleStyle.bold = true;
		// Row 0 holds the bold title in column 0 only; the header row reuses the same style
		// object.
		worksheet.rowAt(0).text(0, title).style(titleStyle);
		SheetReader.Worksheet.Row header = worksheet.rowAt(1);
		int count = columns.size();
		for (int i = 0; i < count; i++) {
			// Widths from ColumnWidths are multiplied by ten for the worksheet; for example, width
			// 12 becomes 120.
			worksheet.setColumnWidth(i, columns.getWidth(i) * 10);
			SheetReader.Worksheet.Cell cell = header.text(i, columns.getTitle(i)).style(titleStyle);
			if (formatter != null) {
				// The formatter sees each header cell right after its text and style are set, so
				// it can override them.
				formatter.prepareCell(worksheet, cursor, i, cell, header);
			}
		}
		int rowIndex = 2;
		// An empty cursor writes no records, and the summary row then lands on row 2.
		if (cursor.moveToFirst()) {
			do {
				SheetReader.Worksheet.Row row = worksheet.rowAt(rowIndex);
				for (int i = 0; i < count; i++) {
					int column = cursor.getColumnIndex(columns.getName(i));
					// A name the cursor lacks (index -1) leaves the cell empty, and shouldSkip is
					// not asked for it.
					if (column < 0 || (formatter != null && formatter.shouldSkip(worksheet, cursor, column, i, row))) {
						continue;
					}
					// A name starting with "Year" is written as a date: the rest of the name (e.g.
					// "Start" for "YearStart") goes to DateValue with the cursor, and its
					// formatted text replaces the raw value.
					if (columns.getName(i).startsWith("Year")) {
						row.text(i, new com.service.common.DateUtils.DateValue(cursor, columns.getName(i).substring(4)).getDateText(context));
					} else {
						writeValue(row, i, cursor, column);
					}
				}
				// After the last record, rowIndex points one past it, which is where the summary
				// row goes.
				rowIndex = row.rowIndex + 1;
			} while (cursor.moveToNext());
		}
		if (formatter != null) {
			SheetReader.Worksheet.Row summary = worksheet.rowAt(rowIndex);
			for (int i = 0; i < count; i++) {
				// The cursor is positioned after the last record here, so the formatter cannot
				// read a record value without moving the cursor first; the column index is -1 for
				// names the cursor lacks.
				formatter.writeCell(worksheet, cursor, cursor.getColumnIndex(columns.getName(i)), i, summary);
			}
		}
		return saveWorkbook(context, reader, folder, fileName);
	}

	private static void writeValue(SheetReader.Worksheet.Row row, int index, Cursor cursor, int column) {
		// Integers go through count and floats through number, so the sheet keeps them numeric.
		// NULL leaves the cell empty, and other types are written as the cursor's string.
		switch (cursor.getType(column)) {
			case Cursor.FIELD_TYPE_INTEGER:
				row.count(index, cursor.getInt(column));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				row.number(index, cursor.getDouble(column));
				break;
			case Cursor.FIELD_TYPE_NULL:
				break;
			default:
				row.text(index, cursor.getString(column));
		}
	}

	/**
	 * Writes the cursor as an .xlsx sheet (column titles in row 0, one row per record) into the
	 * export folder and hands it on by mode. The listener may change each row and write cells
	 * itself; a "Year…" column is written as the date of its Year/Month/Day columns.
	 */
	public static void exportSheet(ShareMode mode, Cursor cursor, SheetBuilder sheet, FileSource folder, SheetListener listener,
								   Activity activity, String fileTitle, String title, int requestCode, int iconRes, Bitmap image,
								   String appTitle) throws IOException {
		SheetReader reader = new SheetReader();
		SheetReader.Worksheet worksheet = reader.getWorksheet(0);
		SheetReader.Style titleStyle = worksheet.newStyle();
		titleStyle.bold = true;
		// Unlike createExportFile, there is no title row: the header is row 0 and records start at
		// row 1.
		SheetReader.Worksheet.Row header = worksheet.rowAt(0);
		int count = sheet.size();
		for (int i = 0; i < count; i++) {
			worksheet.setColumnWidth(i, sheet.getWidth(i) * 10);
			header.text(i, sheet.getTitle(i)).style(titleStyle);
		}
		if (listener != null) {
			// onBegin runs once before any record, with the column count, the record count and a
			// writer on the header row, so it can add header cells.
			listener.onBegin(worksheet, cursor, count, cursor.getCount(), worksheet.new RowWriter(header));
		}
		int rowIndex = 1;
		if (cursor.moveToFirst()) {
			do {
				SheetReader.Worksheet.Row row = worksheet.rowAt(rowIndex);
				// A fresh RowInfo and RowWriter are made for each record, and writer.index is set
				// to the current column before each listener call.
				SheetReader.Worksheet.RowInfo info = worksheet.new RowInfo(rowIndex);
				SheetReader.Worksheet.RowWriter writer = worksheet.new RowWriter(row);
				for (int i = 0; i < count; i++) {
					String name = sheet.getName(i);
					int column = cursor.getColumnIndex(name);
					writer.index = i;
					if (listener != null) {
						// onRow is called for every column of the record, before onCell. When
						// onCell returns true, the listener has handled the cell and default
						// writing is skipped, even for names the cursor lacks.
						listener.onRow(worksheet, cursor, column, info, writer);
						if (listener.onCell(worksheet, cursor, column, i, writer)) {
							continue;
						}
					}
					if (column < 0) {
						continue;
					}
					if (name.startsWith("Year")) {
						com.service.common.DateUtils.DateValue date = new com.service.common.DateUtils.DateValue(cursor, name.substring(4));
						// An empty date leaves the cell blank, whereas createExportFile writes the
						// date text regardless.
						if (!date.isEmpty()) {
							writer.writeText(i, date.getDateText(activity));
						}
					} else {
						writeValue(row, i, cursor, column);
					}
				}
				rowIndex++;
			} while (cursor.moveToNext());
		}
		// A null Uri from saveWorkbook (no usable folder) makes shareFile return without doing
		// anything.
		Uri uri = saveWorkbook(activity, reader, folder, fileTitle);
		// fileTitle doubles as the share subject, and title as the message text.
		shareFile(mode, uri, activity, fileTitle, title, requestCode, iconRes, image, "xlsx", appTitle);
	}

	/**
	 * A file or a folder, given by path or by a document Uri (of a file or of a folder tree), or
	 * read from the settings (a Uri under uriKey, else a path under fileKey). A folder source
	 * remembers the last file written in it (createOutputStream) for getUri.
	 */
	public static class FileSource {
		/**
		 * Every constructor sets at most one of file and uri; when both stay null, the source is
		 * unavailable.
		 */
		private File file;
		private Uri uri;
		/**
		 * Set only by createOutputStream; once set, getUri returns it ahead of the source's own
		 * Uri or path.
		 */
		private Uri writtenUri;

		public FileSource(String path) {
			// A null or empty path leaves both fields null, so isUnavailable is true.
			if (path != null && !path.isEmpty()) {
				file = new File(path);
			}
		}

		public FileSource(File file) {
			this.file = file;
		}

		public FileSource(Uri uri) {
			// file: Uris become a File so the path-based branches handle them; any other Uri,
			// including null, is stored as it is.
			if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				file = new File(uri.getPath());
			} else {
				this.uri = uri;
			}
		}

		public FileSource(Context context, String uriKey, String fileKey) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String uriText = prefs.getString(uriKey, "");
			String path = prefs.getString(fileKey, "");
			// A saved Uri wins over a saved path; with neither, the source is unavailable, which
			// getFileSource uses to fall back.
			if (uriText != null && !uriText.isEmpty()) {
				uri = Uri.parse(uriText);
			} else if (path != null && !path.isEmpty()) {
				file = new File(path);
			}
		}

		public boolean isUnavailable() {
			return file == null && uri == null;
		}

		public boolean isContent() {
			return uri != null;
		}

		public Uri getContentUri() {
			return uri;
		}

		public File getFile() {
			return file;
		}

		private boolean isTree() {
			// Only tree Uris take the child lookup and creation paths below; a single-document Uri
			// takes neither.
			return uri != null && DocumentsContract.isTreeUri(uri);
		}

		/** The file name in folder source (a file source of a folder path). */
		public FileSource getFile(Context context, String name) {
			// A path folder simply appends the name without checking that it exists. A tree is
			// searched by display name, and no match, or a source that is neither, gives an
			// unavailable source.
			if (file != null) {
				return new FileSource(new File(file, name));
			}
			if (isTree()) {
				Uri child = findChild(context, name);
				return child != null ? new FileSource(child) : new FileSource((String) null);
			}
			return new FileSource((String) null);
		}

		private Uri findChild(Context context, String name) {
			// Lists only the tree's top folder, so names in subfolders are not found.
			Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(children, new String[]{
						DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
				while (cursor != null && cursor.moveToNext()) {
					// Matching is exact and case-sensitive on the display name, and the first
					// match wins when several documents share a name.
					if (name.equals(cursor.getString(1))) {
						return DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
					}
				}
			} catch (Exception e) {
				// A failed query is reported and treated as no match, so createOutputStream then
				// creates a new document.
				ErrorReporter.report(e, context);
			} finally {
				closeQuietly(cursor);
			}
			return null;
		}

		public InputStream openStream(Context context) throws FileNotFoundException {
			// The Uri is tried first; an unavailable source throws FileNotFoundException with no
			// message.
			if (uri != null) {
				return openInput(context, uri);
			}
			if (file == null) {
				throw new FileNotFoundException();
			}
			return new FileInputStream(file);
		}

		public boolean exists(Context context) {
			if (file != null) {
				return file.exists();
			}
			if (uri == null) {
				return false;
			}
			try {
				// A content Uri has no cheap exists check, so it is opened and closed at once; any
				// failure, including a missing permission, counts as absent.
				closeQuietly(openStream(context));
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/** True when the file can be read; else false, with a message when showMessage. */
		public boolean checkAccess(Context context, boolean showMessage) {
			// Files are checked with canRead and Uris by opening them; an unavailable source is
			// never readable.
			boolean readable = !isUnavailable() && (file != null ? file.canRead() : exists(context));
			if (!readable && showMessage) {
				ErrorReporter.showMessage(context, context.getString(R.string.core_file_not_found, getName(context)));
			}
			return readable;
		}

		public String getName(Context context) {
			if (file != null) {
				return file.getName();
			}
			if (uri == null) {
				return "";
			}
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
				// A null cursor, no row, a null value or a failed query falls back to
				// getDisplayName.
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				ErrorReporter.log(e);
			} finally {
				closeQuietly(cursor);
			}
			return getDisplayName();
		}

		/** The path, or the last part of the Uri (the folder of a tree); "" when unset. */
		public String getDisplayName() {
			if (file != null) {
				return file.getAbsolutePath();
			}
			if (uri == null) {
				return "";
			}
			// A tree shows the document id of its root; other Uris show their last path segment,
			// or the whole Uri when there is none.
			String segment = isTree() ? DocumentsContract.getTreeDocumentId(uri) : uri.getLastPathSegment();
			return segment != null ? segment : uri.toString();
		}

		public boolean isWritable() {
			if (uri != null) {
				// A Uri counts as writable without asking the provider; write failures surface
				// later, in createOutputStream.
				return true;
			}
			if (file == null) {
				return false;
			}
			if (file.exists()) {
				return file.canWrite();
			}
			File parent = file.getParentFile();
			// For a file not yet present, the parent folder decides, and a missing parent is
			// created here, so this check can create folders.
			return parent != null && (parent.exists() ? parent.canWrite() : parent.mkdirs());
		}

		/** The folder can take the exports of the mode: a folder is set and writable. */
		public boolean isEnabledFor(Activity activity, ShareMode mode) {
			return !isUnavailable() && isWritable();
		}

		/**
		 * True when files can be written here; else the folder picker is started for the result
		 * requestCode and false is returned.
		 */
		public boolean requestAccess(Activity activity, int requestCode) {
			if (!isUnavailable() && isWritable()) {
				return true;
			}
			// The picker result comes back to activity with requestCode. The shown code only reads
			// KEY_EXPORT_URI, so the result must be saved there for getFileSource to use it.
			activity.startActivityForResult(createFolderPickerIntent(activity, KEY_EXPORT_URI, KEY_EXPORT_FOLDER, null), requestCode);
			return false;
		}

		/**
		 * Creates (or replaces) the file name in this folder and opens it for writing; getUri then
		 * gives its Uri. Null when no file can be made.
		 */
		public OutputStream createOutputStream(Context context, String name) throws IOException {
			// A path source is treated as the folder: it is created when missing, and the name is
			// placed inside it, replacing any existing file.
			if (file != null) {
				if (!file.exists()) {
					file.mkdirs();
				}
				File written = new File(file, name);
				writtenUri = Uri.fromFile(written);
				return new FileOutputStream(written);
			}
			if (isTree()) {
				// An existing document with that name is reused and truncated by "wt", so repeated
				// exports under one name overwrite it.
				Uri existing = findChild(context, name);
				if (existing == null) {
					Uri parent = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
					int dot = name.lastIndexOf('.');
					// New documents go into the tree's root, with a MIME type taken from the
					// extension: report.xlsx gets the xlsx spreadsheet type, and a name without a
					// dot gets application/octet-stream.
					String type = dot >= 0 ? mimeTypeOf(name.substring(dot + 1).toLowerCase()) : "application/octet-stream";
					existing = DocumentsContract.createDocument(context.getContentResolver(), parent, type, name);
				}
				// A null from createDocument gives null, as does a source that is neither a path
				// nor a tree.
				if (existing == null) {
					return null;
				}
				writtenUri = existing;
				return context.getContentResolver().openOutputStream(existing, "wt");
			}
			return null;
		}

		/** After a file is written: files and documents need no further step. */
		public void onWritten(Context context) {
		}

		/** The Uri of the last file written here, or of this file (file Uris for files; see toShareableUri). */
		public Uri getUri() {
			if (writtenUri != null) {
				return writtenUri;
			}
			// A source that has not been written to returns its own Uri, or a file: Uri of its
			// path, which must go through toShareableUri before it leaves the app.
			return uri != null ? uri : file != null ? Uri.fromFile(file) : null;
		}

		/** Reads this workbook into reader; false (logged) when it cannot be read. */
		public boolean readInto(Context context, SheetReader reader) {
			InputStream in = null;
			try {
				in = openStream(context);
				// reader.read's result is returned as is; exceptions while opening or reading are
				// reported and give false.
				return reader.read(in);
			} catch (Exception e) {
				ErrorReporter.report(e, context);
				return false;
			} finally {
				closeQuietly(in);
			}
		}

		/** Writes the workbook as name.xlsx in this folder and returns its Uri, or null. */
		public Uri saveSheet(Activity activity, SheetReader reader, String name) {
			try {
				// This source is passed as the folder, so the export folder from the settings is
				// not consulted.
				return saveWorkbook(activity, reader, this, name);
			} catch (Exception e) {
				ErrorReporter.report(e, activity);
				return null;
			}
		}
	}
}
