/*
 * Wraps one SQLite database for the app. A nested open helper creates and upgrades the database.
 * Instance helpers run queries and writes, and static builders produce SQL fragments for date
 * filters, name display, text search, joins, selected columns and ordering. Static methods copy
 * the database file to a backup and replace it from a file, URI or byte buffer. Writes through
 * deleteRows, insertRow, updateWhere and execSql call scheduleBackup, which can trigger an
 * automatic local or online backup. Callers open with openDatabase, make their calls, then call
 * close; cursors handed back to callers are theirs to close.
 */
package app.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.GroupSelection;
import com.service.common.DateUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;

import app.AppApplication;
import app.BackupService;
import res.BoolIds;
import res.StringIds;

import files.FileUtils;

import backup.LocalBackupStore;

import util.ErrorReporter;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract base for the app's database access. Subclasses provide shortcut trimming, database
 * checking, the modified flag and the password check. The nested open helper also calls
 * onCreateDatabase, onUpgradeDatabase and isUpgradeSupported on this object.
 */
public abstract class DatabaseHelper implements CommonUtils.DatabaseCallback {
  protected final Context context;
  /**
   * Connection used by every instance query and write helper. It is null until openDatabase
   * succeeds and again after close, so those helpers only work in between.
   */
  protected SQLiteDatabase db;
  /**
   * Created only for writable instances when BackupService.isAvailable() is true. It is notified
   * of every change that scheduleBackup sees.
   */
  private BackupService backupManager = null;
  /**
   * Both auto flags are read from preferences once, in the constructor. Later preference changes
   * do not affect an instance that already exists.
   */
  private boolean autoLocalBackup = false;
  private boolean autoOnlineBackup = false;
  private boolean readOnly = false;
  /**
   * Set when a change happens and there is no handler to post the backup to. close and closeHelper
   * run the backup and clear this flag.
   */
  private boolean backupPending = false;
  private Runnable backupTask;
  /**
   * Exists only when the instance was built on the main thread, so delayed backups run on that
   * thread's looper.
   */
  private Handler handler = null;
  private DbOpenHelper dbHelper = null;
  private LocalBackupStore onlineBackup;

  /**
   * Read-only instances skip the whole block: no backup service, both auto flags stay false and no
   * task is built, so scheduleBackup does nothing for them.
   */
  public DatabaseHelper(Context context, boolean readOnly) {
    this.context = context;
    this.readOnly = readOnly;
    if (!readOnly) {
      if (BackupService.isAvailable())
        backupManager = BackupService.create(context);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      autoLocalBackup = prefs.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(BoolIds.defaultLocalBackupAuto));
      // Automatic online backup needs both the default-account preference and the auto-backup
      // preference to be true.
      autoOnlineBackup = prefs.getBoolean("prefDBOnlineAccountDefault", false) &&
          prefs.getBoolean("prefDBOnlineBackupAuto", false);
      if (autoOnlineBackup) {
        onlineBackup = new LocalBackupStore(context);
      }
      if (hasAutoBackup()) {
        if (ErrorReporter.isMainThread())
          handler = new Handler();
        // Runs the local file copy first and then the online store. It passes fromAppStart true
        // and showMessage false, so a failed local copy may ask whether to turn automatic backup
        // off instead of showing a message.
        backupTask = new Runnable() {
          @Override
          public void run() {
            Log.w("Backup!", "Backup auto");
            if (autoLocalBackup)
              writeDefaultBackup(DatabaseHelper.this.context, true, false);
            if (autoOnlineBackup) {
              onlineBackup.startBackup(true);
            }
          }
        };
      }
    }
  }

  public static File getDatabaseFile(Context c) {
    return c.getDatabasePath(getDatabaseFileName(c));
  }

  /**
   * Reads column from the first row of an ordered, one-row query. Returns null when the database
   * is closed or nothing matches, and closes the cursor in every case.
   */
  protected static String queryFirstString(SQLiteDatabase db, String table, String column, String where, String[] args, String order) {
    Cursor cursor = queryTable(db, false, table, new String[]{column}, where, args, null, null, order, "1");
    try {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getString(0);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * Builds an SQL expression joining the three name parts in the order set by the user preference.
   * For example, with last name first and table p it yields Trim(IfNull(p.LastName,'') || IfNull('
   * ' || p.FirstName, '') || IfNull(' ' || p.MiddleName, '')).
   */
  protected static String fullNameSql(Context context, String table) {
    boolean lastNameFirst = isLastNameFirst(context);
    String first;
    String second;
    String third;
    if (lastNameFirst) {
      first = "LastName";
      second = "FirstName";
      third = "MiddleName";
    } else {
      first = "FirstName";
      second = "MiddleName";
      third = "LastName";
    }
    // The separator sits inside IfNull. In SQL, ' ' || NULL is NULL, so a missing middle or last
    // part adds neither its space nor its value, and no double spaces appear.
    String sep = "' ' || ";
    return "Trim(" + "IfNull(" + table + "." + first + ",'') " +
        "||  IfNull(" + sep + table + "." + second + ", '') " +
        "||  IfNull(" + sep + table + "." + third + ", ''))";
  }

  private Cursor queryByColumnEquals(String table, String[] columns, String column, String value, String order, String limit) {
    return queryWhere(table, columns, column + "=?", new String[]{value}, order, limit);
  }

  /**
   * Asks the application object whether its database is ready. writeBackup copies the file only
   * when this returns false.
   */
  public static boolean isDatabaseReady(Context context) {
    AppApplication application = (AppApplication) context.getApplicationContext();
    return application.isDatabaseReady(context);
  }

  /**
   * Falls back to the file name "datas" when the resource string is null or empty.
   */
  private static String getDatabaseFileName(Context context) {
    String result = context.getString(StringIds.databaseName);
    if (StringUtils.isNullOrEmpty(result)) {
      result = "datas";
    }
    return result;
  }

  /**
   * Asks the application to close its database before a restore overwrites the file.
   */
  private static void prepareApp(Activity activity) {
    AppApplication application = (AppApplication) activity.getApplicationContext();
    application.closeDatabase();
  }

  /**
   * Shows the restore-done toast, then passes the callback to the application's restore handler.
   */
  private static void notifyRestored(Activity activity, BackupCallback callback) {
    ErrorReporter.toast(activity, StringIds.restoreDone);
    AppApplication application = (AppApplication) activity.getApplicationContext();
    application.onDatabaseRestored(activity, callback);
  }

  /**
   * Two-part display name. The separator is always inserted and Trim removes it again, so with
   * last name first and FirstName null, "Smith " becomes "Smith".
   */
  protected static String lastFirstNameSql(Context context, String table) {
    boolean lastNameFirst = isLastNameFirst(context);
    String first = "LastName";
    String second = "FirstName";
    if (!lastNameFirst) {
      first = "FirstName";
      second = "LastName";
    }
    return "Trim(IfNull(" + table
        + "." + first + ",'') || ' ' || "
        + "IfNull(" + table
        + "." + second + ",''))";
  }

  /**
   * Six values in the order of the placeholders from buildDateRangeClause: year, then year and
   * month, then year, month and day. Year 2024, month 3, day 10 gives 2024, 2024, 3, 2024, 3, 10.
   */
  protected static String[] toRangeDateArgs(DateUtils.DateValue date) {
    return new String[]{
        String.valueOf(date.year),
        String.valueOf(date.year),
        String.valueOf(date.month),
        String.valueOf(date.year),
        String.valueOf(date.month),
        String.valueOf(date.day)
    };
  }

  /**
   * Three values matching the Year=?, Month=? and Day=? placeholders of dateEqualsClause.
   */
  protected static String[] toDateArgs(DateUtils.DateValue date) {
    return new String[]{
        String.valueOf(date.year),
        String.valueOf(date.month),
        String.valueOf(date.day)
    };
  }

  // Escapes quotes and GLOB wildcards and lets each letter match its accented variants.
  private String normalizeSearchText(String str) {
    // A null search text becomes an empty pattern.
    if (str == null) {
      return "";
    }
    // Each letter with a listed accented form becomes a GLOB character class, so the text matches
    // with or without accents. For example, "José" becomes j, then [oóòöôõ], then [sšș], then
    // [eéèëêě]. The text is lowercased because GLOB is case-sensitive and the column is compared
    // through lower().
    return str.trim().toLowerCase()
        .replaceAll("[a\u00e1\u00e0\u00e4\u00e2\u00e3\u0103]", "\\[a\u00e1\u00e0\u00e4\u00e2\u00e3\u0103\\]")
        .replaceAll("[e\u00e9\u00e8\u00eb\u00ea\u011b]", "\\[e\u00e9\u00e8\u00eb\u00ea\u011b\\]")
        .replaceAll("[i\u00ed\u00ec\u00ef\u00ee]", "\\[i\u00ed\u00ec\u00ef\u00ee\\]")
        .replaceAll("[o\u00f3\u00f2\u00f6\u00f4\u00f5]", "\\[o\u00f3\u00f2\u00f6\u00f4\u00f5\\]")
        .replaceAll("[u\u00fa\u00f9\u00fc\u00fb\u016f]", "\\[u\u00fa\u00f9\u00fc\u00fb\u016f\\]")
        .replaceAll("[s\u0161\u0219]", "\\[s\u0161\u0219\\]")
        .replaceAll("[z\u017e]", "\\[z\u017e\\]")
        .replaceAll("[c\u010d]", "\\[c\u010d\\]")
        .replaceAll("[y\u00fd]", "\\[y\u00fd\\]")
        .replaceAll("[r\u0159]", "\\[r\u0159\\]")
        .replaceAll("[n\u0148]", "\\[n\u0148\\]")
        .replaceAll("[d\u010f]", "\\[d\u010f\\]")
        .replaceAll("[t\u0165\u021b]", "\\[t\u0165\u021b\\]")
        .replace("'", "''")
        .replace("*", "[*]")
        .replace("?", "[?]");
  }

  /**
   * Three values matching the placeholders of buildMonthRangeClause: year, then year and month.
   */
  protected static String[] toPartialDateArgs(DateUtils.DateValue date) {
    return new String[]{
        String.valueOf(date.year),
        String.valueOf(date.year),
        String.valueOf(date.month)
    };
  }

  /**
   * Trims the name before storing it. A null name is stored as null.
   */
  private ContentValues nameValues(String name) {
    name = name != null ? name.trim() : name;
    ContentValues cv = new ContentValues();
    cv.put("Name", name);
    return cv;
  }

  /**
   * Opens a database through the application, runs the subclass check and always closes it again.
   * SQL errors are reported, not thrown.
   */
  public static void verifyDatabase(Context context) {
    DatabaseHelper db = null;
    try {
      AppApplication application = (AppApplication) context.getApplicationContext();
      db = application.openDatabase(context, false);
      db.checkDatabase();
    } catch (SQLException ex) {
      ErrorReporter.report(ex, context);
    } finally {
      if (db != null) db.close();
    }
  }

  public static String getEscapedString(Context context, int i) {
    return escapeQuotes(context.getString(i));
  }

  /**
   * Builds the list in this order: the service entry (-2), then the optional "all" entry (0), then
   * any extra items, then the table's rows sorted by Name, and finally the no-items entry (-3).
   */
  public List buildChoices(String tabla, boolean incluirServicio, int idTodos, GroupSelection... itemsGrupos) {
    List lista = new ArrayList();
    lista.add(new GroupSelection(-2L, context.getString(StringIds.serviceLabel)));
    if (incluirServicio) {
      lista.add(new GroupSelection(0L, context.getString(idTodos)));
    }
    if (itemsGrupos.length > 0) {
      for (GroupSelection item : itemsGrupos)
        lista.add(item);
    }
    Cursor cursor = null;
    try {
      // An empty where and limit select every row. queryWhere returns the cursor already on its
      // first row, and this method calls moveToFirst again before reading.
      cursor = queryWhere(tabla, new String[]{"_id", "Name"}, "", null, "Name", "");
      if (cursor != null && cursor.moveToFirst()) {
        int idIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("Name");
        boolean first = true;
        do {
          // Only the first table row is built with true as the third argument. The later rows use
          // false.
          lista.add(new GroupSelection(cursor.getLong(idIndex), cursor.getString(nameIndex), first));
          first = false;
        } while (cursor.moveToNext());
      }
    } finally {
      if (cursor != null)
        cursor.close();
    }
    // The closing no-items entry also gets true as its third argument.
    lista.add(new GroupSelection(-3L, context.getString(StringIds.noItems), true));
    return lista;
  }

  public List buildChoicesWithDefault(String tabla, boolean incluirServicio, GroupSelection... itemsGrupos) {
    return buildChoices(tabla, incluirServicio, StringIds.allItems, itemsGrupos);
  }

  public List buildChoicesWithAll(String tabla, GroupSelection... itemsGrupos) {
    return buildChoicesWithDefault(tabla, true, itemsGrupos);
  }

  public static String escapeQuotes(String str) {
    if (str == null)
      return null;
    return str.replace("'", "''");
  }

  /**
   * queryWhere has already moved the cursor to its first row, so isFirst is true exactly when at
   * least one table exists. Each table is emptied through deleteRows, which schedules a backup
   * whenever rows were removed.
   */
  public void deleteAllTables() {
    Cursor cursor = null;
    try {
      cursor = queryByColumnEquals(
          "sqlite_master",
          new String[]{"name"},
          "type", "table",
          "", "");
      if (cursor != null && cursor.isFirst())
        do {
          deleteTableRows(cursor.getString(0));
        } while (cursor.moveToNext());
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Two six-value groups: one for the given date and one for six days later. That is 12 values in
   * total, matching the two clauses of dateCompareClause, so the filter covers a seven-day window.
   * The days are added to the value returned by copy(), not to date itself.
   */
  private String[] rangeArgsFrom(DateUtils.DateValue date) {
    DateUtils.DateValue filterEnd = date.copy();
    filterEnd.addDays(6);
    return concatArrayPair(toRangeDateArgs(date), toRangeDateArgs(filterEnd));
  }

  private boolean hasAutoBackup() {
    return autoLocalBackup || autoOnlineBackup;
  }

  /**
   * Writes the backup to the location stored in the backup preference.
   */
  private static boolean writeDefaultBackup(Context context, boolean fromAppStart, boolean showMessage) {
    LocalBDPreference.BackupResult backup = LocalBDPreference.GetBackupUri(context);
    return writeBackup(context, fromAppStart, showMessage, backup);
  }

  /**
   * Asks for write-storage permission only when the target is a plain file. A URI target goes
   * straight to writeBackup. If the permission call returns false, nothing is written and false is
   * returned.
   */
  public static boolean writeLocalBackup(Activity activity, int requestCode, boolean fromAppStart, boolean showMessage) {
    LocalBDPreference.BackupResult backup = LocalBDPreference.GetBackupUri(activity);
    if (backup.backupFile == null || CommonUtils.requestWriteStoragePermission(activity, requestCode))
      return writeBackup(activity, fromAppStart, showMessage, backup);
    return false;
  }

  // Copies the database file to the backup location described by the result.
  public static boolean writeBackup(Context context, boolean fromAppStart, boolean showMessage,
                                    LocalBDPreference.BackupResult backup) {
    try {
      // The copy runs only when isDatabaseReady returns false. Otherwise nothing is copied, and
      // for a backup the user started, the backupBlocked message is shown.
      if (!isDatabaseReady(context)) {
        try {
          File file = getDatabaseFile(context);
          File backupFile = backup.backupFile;
          if (backupFile != null) {
            // The last argument to copyFile is true only for backups the user started, not for
            // ones started at app start.
            if (!FileUtils.copyFile(file, backupFile, context, !fromAppStart)) {
              // The prompt appears only for a backup started at app start, and only while the
              // context is a live activity. Accepting turns off the automatic local backup
              // preference. The method returns false either way.
              if (fromAppStart && CommonUtils.isContextActivityValid(context)
                  && ErrorReporter.confirm(context, StringUtils.joinResources(context, StringIds.backupFailed, StringIds.disableAutoBackup))) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("prefDBLocalBackupAuto", false);
                editor.apply();
              }
              return false;
            }
          } else {
            Uri backupUri = backup.backupUri;
            // A result with neither a file nor a URI shows the location-missing message, filled
            // with backup.getPath(), and fails.
            if (backupUri == null) {
              ErrorReporter.showMessage(context, StringUtils.format(context.getString(StringIds.backupLocationMissing), backup.getPath()));
              return false;
            }
            if (!FileUtils.copyToUri(file, backupUri, context, !fromAppStart)) {
              return false;
            }
            // From API 30, a MediaStore entry gets its date_modified set in seconds, not
            // milliseconds, and its is_favorite set to 0 after the copy.
            if (backup.fromMediaStore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              ContentValues values = new ContentValues();
              values.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000L));
              values.put("is_favorite", Integer.valueOf(0));
              context.getContentResolver().update(backup.backupUri, values, null);
            }
          }
          if (showMessage) {
            ErrorReporter.showMessage(context, StringUtils.format(context.getString(StringIds.backupSaved), backup.getPath()));
          }
          return true;
        } catch (Exception e) {
          ErrorReporter.report(e, context);
          return false;
        }
      }
      if (!fromAppStart) {
        ErrorReporter.showMessage(context, StringIds.backupBlocked);
      }
    } catch (Exception e) {
      ErrorReporter.report(e, context);
    }
    return false;
  }

  /**
   * A null uri returns false at once. The stream is closed after restoreFromStream finishes,
   * whether the restore succeeded or threw.
   */
  public static boolean restoreFromUri(Activity activity, BackupCallback callback, Uri uri) {
    if (uri != null) {
      InputStream stream = null;
      try {
        stream = activity.getContentResolver().openInputStream(uri);
        return restoreFromStream(activity, callback, stream);
      } catch (Exception e) {
        ErrorReporter.showError(e, activity);
      } finally {
        FileUtils.closeQuietly(stream);
      }
    }
    return false;
  }

  /**
   * Wraps a plain file in a BackupResult with no URI, so writeBackup takes its file-copy branch.
   */
  public static boolean writeBackupToFile(Context context, boolean fromAppStart, boolean showMessage, File file) {
    LocalBDPreference.BackupResult backup = new LocalBDPreference.BackupResult();
    backup.backupFile = file;
    return writeBackup(context, fromAppStart, showMessage, backup);
  }

  public static boolean restoreFromBytes(Activity activity, BackupCallback callback, ByteArrayOutputStream bytes) {
    try {
      // The application's database is closed before its file is overwritten with the buffer's
      // bytes.
      prepareApp(activity);
      boolean actualizado =
          FileUtils.writeBytes(
              bytes,
              getDatabaseFile(activity),
              activity, true);
      // The restore callbacks run only when writeBytes reports success. Errors are shown to the
      // user and give false.
      if (actualizado) {
        notifyRestored(activity, callback);
        return true;
      }
    } catch (Exception e) {
      ErrorReporter.showError(e, activity);
    }
    return false;
  }

  /**
   * A missing source file shows its absolute path in a message, and the current database is left
   * untouched.
   */
  public static boolean restoreFromFile(Activity activity, BackupCallback callback, File file) {
    try {
      if (file.exists()) {
        prepareApp(activity);
        if (FileUtils.copyFile(file, getDatabaseFile(activity), activity, true)) {
          notifyRestored(activity, callback);
          return true;
        }
      } else {
        ErrorReporter.showMessage(activity, StringUtils.format(activity.getString(StringIds.fileNotFound), file.getAbsolutePath()));
      }
    } catch (Exception e) {
      ErrorReporter.showError(e, activity);
    }
    return false;
  }

  /**
   * Same steps as the other restore paths: close the app database, copy the stream over its file,
   * then notify.
   */
  private static boolean restoreFromStream(Activity activity, BackupCallback callback, InputStream stream) {
    try {
      prepareApp(activity);
      if (FileUtils.copyStream(stream, getDatabaseFile(activity), activity, true)) {
        notifyRestored(activity, callback);
        return true;
      }
    } catch (Exception e) {
      ErrorReporter.showError(e, activity);
    }
    return false;
  }

  /**
   * Builds a six-placeholder comparison on year, month and day, filled by toRangeDateArgs. With
   * ">" and includeBoundary true, for 2024/3/10 it reads Year>2024 Or (Year=2024 And Month>3) Or
   * (Year=2024 And Month=3 And Day>=10). The boundary "=" is added to the day comparison only.
   */
  private static StringBuilder buildDateRangeClause(String table, String suffix, String operator, boolean includeBoundary) {
    String yearCol = table + "." + "Year" + suffix;
    String monthCol = table + "." + "Month" + suffix;
    String dayCol = table + "." + "Day" + suffix;
    return new StringBuilder()
        .append(" (")
        .append(yearCol).append(operator).append("?")
        .append(" Or (")
        .append(yearCol).append("=?")
        .append(" And ").append(monthCol).append(operator).append("?)")
        .append(" Or (")
        .append(yearCol).append("=?")
        .append(" And ").append(monthCol).append("=?")
        .append(" And ").append(dayCol).append(operator).append(includeBoundary ? "=" : "").append("?)")
        .append(")");
  }

  /**
   * Creates a new open helper for the given version and keeps it in dbHelper, so close can release
   * it.
   */
  private DatabaseHelper openDatabaseVersion(int version) {
    DbOpenHelper helper = new DbOpenHelper(this, getDatabaseFileName(context), version);
    this.dbHelper = helper;
    try {
      if (readOnly)
        this.db = helper.getReadableDatabase();
      else {
        this.db = helper.getWritableDatabase();
        this.db.execSQL("PRAGMA foreign_keys = ON");
      }
    } catch (DowngradeException ex) {
      ErrorReporter.toast(context, StringIds.downgradeNotSupported);
      CommonUtils.openOwnPlayStore(context);
      Activity act = ErrorReporter.findActivity(context, false);
      if (act != null)
        act.finish();
    } catch (SQLiteException e) {
      ErrorReporter.report(e, context);
    }
    return this;
  }

  /**
   * Returns null instead of querying when there is no connection or it is closed. Every caller has
   * to handle a null cursor.
   */
  public static Cursor queryTable(SQLiteDatabase db, boolean distinct, String table, String[] columns, String where, String[] args, String groupBy, String having, String order, String limit) {
    if (db == null || !db.isOpen())
      return null;
    return db.query(distinct, table, columns, where, args, groupBy, having, order, limit);
  }

  public Cursor queryActive(String tabla) {
    return queryWithFlag(tabla, true);
  }

  /**
   * Returns 0 for a null or empty name, or when no row matches. Otherwise it returns the _id of
   * the matching row, preferring the row whose id equals campoId.
   */
  public long findIdForName(String tabla, String campoNombre, CharSequence nombre, long campoId) {
    if (nombre == null || nombre.length() <= 0)
      return 0;
    return firstLong(queryPrioritized(tabla, campoNombre, nombre, campoId));
  }

  /**
   * Checks only when READ_CONTACTS is not granted. Then it returns true if at least one row
   * already has an IdContact value. With the permission granted, or on a query error, it returns
   * false.
   */
  protected boolean hasUnlinkedContacts(Context context, SQLiteDatabase db, String tableName) {
    if (!CommonUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
      Cursor cursor = null;
      try {
        StringBuilder where = new StringBuilder().append(" Not ").append("IdContact").append(" Is null ");
        cursor = db.query(tableName, new String[]{"_id"}, where.toString(), null, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
          return true;
        }
      } catch (Exception e) {
        ErrorReporter.report(e, context);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return false;
  }

  /**
   * Three-placeholder year and month comparison. With ">" and includeBoundary true it reads Year>?
   * Or (Year=? And Month>=?), filled by toPartialDateArgs.
   */
  private static StringBuilder buildMonthRangeClause(String table, String suffix, String operator, boolean includeBoundary) {
    String monthCol = table + "." + "Month" + suffix;
    return new StringBuilder()
        .append(" (")
        .append(table).append(".").append("Year").append(suffix).append(operator).append("?")
        .append(" Or (")
        .append(table).append(".").append("Year").append(suffix).append("=?")
        .append(" And ").append(monthCol).append(operator).append(includeBoundary ? "=" : "").append("?)")
        .append(")");
  }

  /**
   * Same null-on-closed behavior as queryTable, but for a full SQL text.
   */
  public static Cursor rawQueryArgs(SQLiteDatabase db, String sql, String[] args) {
    if (db == null || !db.isOpen())
      return null;
    return db.rawQuery(sql, args);
  }

  /**
   * Adds a column with ALTER TABLE. It is used from upgrade code with the connection passed in, so
   * it schedules no backup.
   */
  protected void addColumn(SQLiteDatabase db, String table, String column, String type) {
    db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
  }

  /**
   * Static update by _id. It does not go through scheduleBackup, so migrations can use it on the
   * connection being upgraded.
   */
  protected static boolean updateRowById(SQLiteDatabase db, String table, ContentValues values, long id) {
    return updateRowByColumn(db, table, values, "_id", id);
  }

  /**
   * Looks the name up against the two-part display expression of the table.
   */
  public long getIdForName(String tabla, CharSequence nombre, long campoId) {
    return findIdForName(tabla, lastFirstNameOf(tabla), nombre, campoId);
  }

  /**
   * A pending backup runs here, synchronously on the calling thread and before the connection
   * closes. Both fields are set to null, so a second close only repeats the backup check.
   */
  public void close() {
    if (backupPending) {
      backupPending = false;
      backupTask.run();
    }
    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
    if (db != null) {
      db.close();
      db = null;
    }
  }

  /**
   * The id is turned into text and compared through a placeholder.
   */
  protected static boolean updateRowByColumn(SQLiteDatabase db, String table, ContentValues values, String column, long id) {
    return updateRows(db, table, values, column + "=?", CommonUtils.longToString(id));
  }

  /**
   * Returns true when at least one row changed.
   */
  protected static boolean updateRows(SQLiteDatabase db, String table, ContentValues values, String where, String... args) {
    return db.update(table, values, where, args) > 0;
  }

  public Cursor queryAll(String table) {
    return queryAllSorted(table, "", "");
  }

  protected void addIntegerColumn(SQLiteDatabase db, String table, String column) {
    addIntegerColumnNullable(db, table, column, true);
  }

  /**
   * The boundary day is excluded: strictly after year, month and day.
   */
  protected static StringBuilder afterDateClause(String table, String suffix) {
    return buildDateRangeClause(table, suffix, ">", false);
  }

  public void clearSecurityData() {
    deleteTableRows("security");
  }

  protected long findIdWithWhere(String table, String where, String[] args) {
    return firstLong(queryDatabase(false, table, new String[]{"_id"}, where, args, null, null, null, "1"));
  }

  /**
   * The boundary day is included: on or after year, month and day.
   */
  protected static StringBuilder onOrAfterDateClause(String table, String suffix) {
    return buildDateRangeClause(table, suffix, ">", true);
  }

  /**
   * The boundary day is included: on or before year, month and day.
   */
  protected static StringBuilder onOrBeforeDateClause(String table, String suffix) {
    return buildDateRangeClause(table, suffix, "<", true);
  }

  /**
   * Like close, but it keeps the db field. The open helper's own close still shuts the connection
   * it handed out.
   */
  public void closeHelper() {
    if (backupPending) {
      backupPending = false;
      backupTask.run();
    }
    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
  }

  public void clearResetData() {
    deleteTableRows("datareset");
  }

  /**
   * Clearing the table before the insert keeps at most one credential row.
   */
  public void saveSecurityCredentials(String password, String salt) {
    clearSecurityData();
    ContentValues cv = new ContentValues();
    cv.put("Password", password);
    cv.put("Salt", salt);
    insertInto("security", cv);
  }

  public void saveResetCredentials(String password, String salt) {
    clearResetData();
    ContentValues cv = new ContentValues();
    cv.put("Password", password);
    cv.put("Salt", salt);
    insertInto("datareset", cv);
  }

  protected static StringBuilder afterMonthDefault(String table) {
    return afterMonthClause(table, "");
  }

  /**
   * Inclusive month bound. For 2024 and month 5 it keeps Year>2024 Or (Year=2024 And Month>=5).
   */
  protected static StringBuilder afterMonthClause(String table, String suffix) {
    return buildMonthRangeClause(table, suffix, ">", true);
  }

  /**
   * The size is read before the loop, so only the original items are copied. For example, [a, b]
   * becomes [a, b, a, b].
   */
  public void duplicateItems(List values) {
    int count = values.size();
    for (int i = 0; i < count; i++) {
      values.add((String) values.get(i));
    }
  }

  /**
   * Returns a new array holding the arguments twice, in the same order. [x, y] gives [x, y, x, y].
   * That suits a WHERE clause that repeats the same placeholders.
   */
  protected String[] duplicateArgs(String[] args) {
    int length = args.length;
    String[] result = new String[length * 2];
    for (int i = 0; i < length; i++) {
      result[i] = args[i];
      result[i + length] = args[i];
    }
    return result;
  }

  protected static StringBuilder beforeMonthDefault(String table) {
    return beforeMonthClause(table, "");
  }

  /**
   * Inclusive upper month bound: Year<? Or (Year=? And Month<=?).
   */
  protected static StringBuilder beforeMonthClause(String table, String pref) {
    return buildMonthRangeClause(table, pref, "<", true);
  }

  public DatabaseHelper openDatabase(int version) {
    return openDatabaseVersion(version);
  }

  /**
   * The shortcut id is the row id written as decimal text, the same id that removeShortcut uses.
   */
  public static void reportShortcutUsedById(Context c, long id) {
    reportShortcutUsed(c, String.valueOf(id));
  }

  /**
   * Shortcut usage is reported only on API 25 and later. Errors are reported, not thrown.
   */
  public static void reportShortcutUsed(Context c, String id) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        c.getSystemService(ShortcutManager.class).reportShortcutUsed(id);
      }
    } catch (Exception e) {
      ErrorReporter.report(e, c);
    }
  }

  /**
   * A backup is scheduled only when at least one row was deleted.
   */
  protected boolean deleteRows(String table, String where, String[] args) {
    boolean res = false;
    if (db.delete(table, where, args) > 0) {
      res = true;
    }
    if (res) {
      scheduleBackup();
    }
    return res;
  }

  // Notifies the backup service and runs the automatic backup shortly after a change.
  private void scheduleBackup() {
    // The platform backup service is told about the change right away, whatever the auto-backup
    // settings are.
    if (backupManager != null) {
      backupManager.dataChanged();
    }
    if (hasAutoBackup()) {
      // Removing the earlier post before posting again means a burst of writes produces one
      // backup, two seconds after the last of them.
      if (handler != null) {
        handler.removeCallbacks(backupTask);
        handler.postDelayed(backupTask, 2000L);
      } else {
        // Without a main-thread handler, the backup waits until close or closeHelper runs it.
        backupPending = true;
      }
    }
  }

  /**
   * Looks for a table of that exact name in sqlite_master, using the connection passed in.
   */
  protected boolean tableExists(SQLiteDatabase database, String tableName) {
    Cursor cursor = null;
    boolean exists = false;
    try {
      cursor = database.query("sqlite_master", new String[]{"name"}, "type=? AND name=?", new String[]{"table", tableName}, "", "", "", "1");
      if (cursor != null && cursor.getCount() > 0) {
        exists = true;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return exists;
  }

  protected StringBuilder dateMatchClause(String table) {
    return dateEqualsClause(table, "");
  }

  /**
   * Exact-date match with three placeholders. The suffix picks another set of Year, Month and Day
   * columns, for example YearEnd.
   */
  protected StringBuilder dateEqualsClause(String table, String suffix) {
    return new StringBuilder()
        .append(" (").append(table).append(".").append("Year").append(suffix).append("=?")
        .append(" AND ").append(table).append(".").append("Month").append(suffix).append("=?")
        .append(" AND ").append(table).append(".").append("Day").append(suffix).append("=?")
        .append(")");
  }

  /**
   * SQLite returns -1 for a failed insert, and then no backup is scheduled.
   */
  protected long insertRow(SQLiteDatabase db, String table, ContentValues values) {
    long rowId = db.insert(table, null, values);
    if (rowId != -1) {
      scheduleBackup();
    }
    return rowId;
  }

  /**
   * Called from creation before the subclass tables are made.
   */
  public static void createSecurityTables(SQLiteDatabase db) {
    db.execSQL("create table " + "security" + "(Password text not null, Salt text not null)");
    db.execSQL("create table " + "datareset" + "(Password text not null, Salt text not null)");
  }

  /**
   * The cursor comes back already on its first row, or on no row if the table is empty.
   */
  public Cursor querySecurityData() {
    return queryWhere("security", new String[]{"Password", "Salt"}, "", new String[]{}, "", "");
  }

  /**
   * Reads a long from the first matching row, or returns defaultValue when there is none. The
   * cursor is closed inside.
   */
  protected long getLongValue(String table, String column, String selection, String[] selectionArgs, long defaultValue) {
    Cursor cursor = queryDatabase(false, table, new String[]{column}, selection, selectionArgs, null, null, null, "1");
    return firstLongOrDefault(cursor, defaultValue);
  }

  public Cursor queryResetData() {
    return queryWhere("datareset", new String[]{"Password", "Salt"}, "", new String[]{}, "", "");
  }

  /**
   * Removes the dynamic shortcut whose id is the row id. If the total still equals the
   * per-activity maximum afterwards, the subclass is asked to trim. Errors are reported, not
   * thrown.
   */
  protected void removeShortcut(long id) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        shortcutManager.removeDynamicShortcuts(Arrays.asList(new String[]{String.valueOf(id)}));
        List dynamicShortcuts = shortcutManager.getDynamicShortcuts();
        List manifestShortcuts = shortcutManager.getManifestShortcuts();
        int total = dynamicShortcuts.size() + manifestShortcuts.size();
        if (total == shortcutManager.getMaxShortcutCountPerActivity()) {
          trimShortcuts();
        }
      }
    } catch (Exception e) {
      ErrorReporter.report(e, context);
    }
  }

  /**
   * The shortcut is added only while there is room. At the limit, this call trims and does not
   * add.
   */
  protected void addShortcut(ShortcutInfo info) {
    if (info != null) {
      try {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size()
            < shortcutManager.getMaxShortcutCountPerActivity()) {
          shortcutManager.addDynamicShortcuts(Arrays.asList(new ShortcutInfo[]{info}));
        } else {
          trimShortcuts();
        }
      } catch (Exception e) {
        ErrorReporter.report(e, context);
      }
    }
  }

  protected boolean updateById(String table, ContentValues values, long id) {
    return updateByColumn(table, values, "_id", id);
  }

  /**
   * The list is turned into an array before the lookup.
   */
  protected long getLongFromList(String table, String column, String selection, List selectionArgs, long defaultValue) {
    return getLongValue(table, column, selection, toStringArray(selectionArgs), defaultValue);
  }

  /**
   * Adds the items twice, as a block each time: [a, b] gives a, b, a, b. A null array adds
   * nothing.
   */
  public void addAllTwice(List list, String... items) {
    if (items != null) {
      for (String item : items)
        list.add(item);
      for (String item : items)
        list.add(item);
    }
  }

  /**
   * The first parameter is complete SQL text for rawQuery, not a table name. The first column of
   * the first row is read as an int, and 0 is returned when there is no row.
   */
  protected int countMatches(String table, String[] args) {
    return firstInt(rawQuery(table, args));
  }

  protected int countMatchesIn(String sql, List args) {
    return countMatches(sql, toStringArray(args));
  }

  protected Cursor queryById(String table, String[] columns, long id) {
    return queryByColumnId(table, columns, "_id", id);
  }

  protected Cursor queryByColumnId(String table, String[] columns, String column, long id) {
    return queryByColumnEquals(table, columns, column, String.valueOf(id), null, null);
  }

  public void addAll(List list, String... items) {
    if (items != null)
      for (String item : items)
        list.add(item);
  }

  /**
   * Selects only _id, for use by findIdForName.
   */
  public Cursor queryPrioritized(String table, String campoCandidato, CharSequence nombre, long prioridad) {
    return queryPrioritizedColumns(table, new String[]{"_id"}, campoCandidato, nombre, prioridad);
  }

  public Long findIdByName(String table, String name) {
    return findLongByColumn(table, "Name", name);
  }

  public static String[] appendArgs(String[] base, String... extras) {
    return concatArrayPair(base, extras);
  }

  /**
   * If one side is null, the other array itself is returned, not a copy. Otherwise it returns a
   * new array with base followed by extras.
   */
  public static String[] concatArrayPair(String[] base, String[] extras) {
    if (extras == null) {
      return base;
    }
    if (base == null) {
      return extras;
    }
    String[] all = new String[base.length + extras.length];
    int pos = 0;
    for (String item : base) {
      all[pos] = item;
      pos++;
    }
    for (String item : extras) {
      all[pos] = item;
      pos++;
    }
    return all;
  }

  /**
   * A null list gives null, so the query runs without arguments.
   */
  protected static String[] toStringArray(List list) {
    if (list == null) {
      return null;
    }
    return (String[]) list.toArray(new String[0]);
  }

  /**
   * Prefixes the column with "table." unless the table is null.
   */
  protected static String qualifyColumn(String table, String column) {
    if (table == null) {
      return column;
    }
    return table + "." + column;
  }

  public Cursor queryIn(String table, List args) {
    return rawQuery(table, toStringArray(args));
  }

  /**
   * The range is built from the date and the filter option, the same way buildConditionSqlWith
   * builds it, so the arguments match that clause.
   */
  public String[] getColumnArgs(DateUtils.DateValue date, int filterOption) {
    DateUtils.DateRange range = new DateUtils.DateRange(date, filterOption);
    return getColumnArgsFor(range);
  }

  public String buildConditionSql(String table, DateUtils.DateValue date, int filterOption) {
    return buildConditionSqlWith(table, "", date, filterOption);
  }

  /**
   * Each case must produce exactly the values for the placeholders that buildConditions writes for
   * the same range type. A change to one side needs the same change on the other.
   */
  public String[] getColumnArgsFor(DateUtils.DateRange range) {
    switch (range.type) {
      case 0:
        return toDateArgs(range.from);
      case 1:
        // Two values: year, then month.
        return new String[]{CommonUtils.integerToString(range.from.year), CommonUtils.integerToString(range.from.month)};
      case 2:
        // A range running from two months before the date to the date itself.
        return getRangeArgs(-2, range.from);
      case 3:
        return getRangeArgs(-5, range.from);
      case 4:
        return new String[]{CommonUtils.integerToString(range.from.year)};
      case 5:
        // Fills the two Year placeholders of the service-year clause in buildConditions: the
        // service year, then the following year.
        int filterQuarter = range.from.getServiceYear();
        return new String[]{CommonUtils.integerToString(filterQuarter), CommonUtils.integerToString(filterQuarter + 1)};
      case 6:
        return rangeArgsFrom(range.from);
      case 7:
        // Range type 7 adds no condition, so it has no arguments.
        return null;
      case 8:
        return getRangeArgs(-1, range.from);
      case 9:
        // Fills three Year placeholders: the year before, the year after, then the service year
        // itself. This matches the order of the type-9 clause.
        int middleQuarter = range.from.getServiceYear();
        return new String[]{CommonUtils.integerToString(middleQuarter - 1), CommonUtils.integerToString(middleQuarter + 1), CommonUtils.integerToString(middleQuarter)};
      case 10:
      case 11:
        return toPartialDateArgs(range.from);
      default:
        // Open ranges add six values for each bound that is set. With only a start date, six
        // values are returned; with neither bound, an empty array.
        switch (range.type) {
          case 101:
          case 102:
            List values = new ArrayList();
            if (!range.from.isEmpty())
              addAll(values, toRangeDateArgs(range.from));
            if (!range.to.isEmpty())
              addAll(values, toRangeDateArgs(range.to));
            return toStringArray(values);
          default:
            return null;
        }
    }
  }

  /**
   * Returns null for null or empty text, so blank name parts are stored as NULL.
   */
  protected String trimOrNull(String columnData) {
    if (StringUtils.isNullOrEmpty(columnData))
      return null;
    return columnData.trim();
  }

  public String buildConditionSqlWith(String table, String column, DateUtils.DateValue date, int dateFilter) {
    DateUtils.DateRange range = new DateUtils.DateRange(date, dateFilter);
    return buildConditions(table, column, range);
  }

  public String getStringRes(int resId) {
    return getEscapedString(context, resId);
  }

  /**
   * Sets idGroup on all rows whose ids are listed.
   */
  public boolean updateIdGroup(String table, String idPersonas, long idGroup) {
    return this.updateColumnForIds(table, idPersonas, idGroup, "idGroup");
  }

  /**
   * Rewrites each row's name parts, trimmed, with blanks turned into NULL. Errors are reported,
   * and any rows already updated keep their new values.
   */
  protected void migrateNames(Context context, SQLiteDatabase db, String tableName, boolean splitMiddleName) {
    Cursor cursor = null;
    try {
      ColumnList columnList = new ColumnList(tableName);
      columnList.addColumn("_id");
      columnList.addColumn("FirstName");
      columnList.addColumn("LastName");
      if (splitMiddleName)
        columnList.addColumn("MiddleName");
      cursor = db.query(tableName,
          columnList.toArray(),
          null,
          null,
          null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int idIndex = cursor.getColumnIndex("_id");
        int firstNameIndex = cursor.getColumnIndex("FirstName");
        int lastNameIndex = cursor.getColumnIndex("LastName");
        int middleNameIndex = -1;
        if (splitMiddleName)
          middleNameIndex = cursor.getColumnIndex("MiddleName");
        do {
          ContentValues values = new ContentValues();
          values.put("FirstName", trimOrNull(cursor.getString(firstNameIndex)));
          values.put("LastName", trimOrNull(cursor.getString(lastNameIndex)));
          if (splitMiddleName)
            values.put("MiddleName", trimOrNull(cursor.getString(middleNameIndex)));
          updateRowById(db, tableName, values, cursor.getLong(idIndex));
        } while (cursor.moveToNext());
      }
    } catch (Exception ex) {
      ErrorReporter.report(ex, context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  // Fills IdContact from the contacts matching each row's e-mail or mobile phone.
  protected boolean migrateContactIds(Context context, SQLiteDatabase db, String tableName) {
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
      boolean hasEmail = false;
      boolean hasPhoneMobile = false;
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            String columnName = cursor.getString(1);
            if ("Email".equals(columnName)) {
              hasEmail = true;
            } else if ("PhoneMobile".equals(columnName)) {
              hasPhoneMobile = true;
            }
          } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = null;
      }
      // Nothing is looked up unless the table has an Email or a PhoneMobile column.
      if (hasEmail || hasPhoneMobile) {
        StringBuilder where = new StringBuilder().append("IdContact").append(" Is null ");
        ColumnList columnList = new ColumnList(tableName);
        columnList.addColumn("_id");
        if (hasEmail)
          columnList.addColumn("Email");
        if (hasPhoneMobile)
          columnList.addColumn("PhoneMobile");
        // Only rows that are not yet linked are visited, so rows already linked are kept.
        cursor = db.query(tableName, columnList.toArray(), where.toString(), null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int idIndex = cursor.getColumnIndex("_id");
          int emailIndex = hasEmail ? cursor.getColumnIndex("Email") : -1;
          int phoneIndex = hasPhoneMobile ? cursor.getColumnIndex("PhoneMobile") : -1;
          do {
            String contactUri = ImportPreferenceBase.getContactUri(context,
                emailIndex != -1 ? cursor.getString(emailIndex) : null,
                phoneIndex != -1 ? cursor.getString(phoneIndex) : null);
            ContentValues values = new ContentValues();
            if (contactUri == null) {
              values.putNull("IdContact");
            } else {
              values.put("IdContact", contactUri);
            }
            updateRowById(db, tableName, values, cursor.getLong(idIndex));
          } while (cursor.moveToNext());
          // Returns true once at least one row was processed, even if none of them found a
          // contact.
          return true;
        }
      }
      return false;
    } catch (Exception ex) {
      ErrorReporter.report(ex, context);
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Runs only with READ_CONTACTS granted. It first links contacts, then stores each linked row's
   * photo URI, or NULL when there is none. It returns true if at least one linked row was updated.
   */
  protected boolean migrateContactThumbs(Context context, SQLiteDatabase db, String tableName) {
    if (CommonUtils.hasPermission(context, "android.permission.READ_CONTACTS")) {
      // Linking runs first, so rows it has just linked also get a thumbnail in the same pass.
      migrateContactIds(context, db, tableName);
      Cursor cursor = null;
      try {
        StringBuilder where = new StringBuilder().append(" Not ").append("IdContact").append(" Is null ");
        ColumnList columnList = new ColumnList(tableName);
        columnList.addColumn("_id");
        columnList.addColumn("IdContact");
        cursor = db.query(tableName, columnList.toArray(), where.toString(), null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int idIndex = cursor.getColumnIndex("_id");
          int contactIndex = cursor.getColumnIndex("IdContact");
          do {
            ContentValues values = new ContentValues();
            Uri uri = ButtonContact.getPhotoUri(context, CommonUtils.parseUriOrNull(cursor.getString(contactIndex)));
            if (uri == null) {
              values.put("thumbnailUri", (String) null);
            } else {
              values.put("thumbnailUri", uri.toString());
            }
            updateRowById(db, tableName, values, cursor.getLong(idIndex));
          } while (cursor.moveToNext());
          return true;
        }
      } catch (Exception ex) {
        ErrorReporter.report(ex, context);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return false;
  }

  /**
   * Returns a fragment that starts with " AND ", or is empty, ready to append to an existing
   * WHERE. getColumnArgsFor supplies the arguments in placeholder order.
   */
  public String buildConditions(String table, String suffix, DateUtils.DateRange range) {
    StringBuilder sb = new StringBuilder();
    switch (range.type) {
      case 0: {
        sb.append(" AND ");
        sb.append(dateEqualsClause(table, suffix));
        break;
      }
      case 1: {
        // One month: the year and month must both match.
        sb.append(" AND ")
            .append(table).append(".").append("Year").append(suffix).append("=?")
            .append(" AND ")
            .append(table).append(".").append("Month").append(suffix).append("=?");
        break;
      }
      case 2: {
        sb.append(buildIntervalClause(table, suffix, -2, range.from));
        break;
      }
      case 3: {
        sb.append(buildIntervalClause(table, suffix, -5, range.from));
        break;
      }
      case 4: {
        sb.append(" AND ")
            .append(table).append(".").append("Year").append(suffix).append("=?");
        break;
      }
      case 5: {
        // The service year runs from month 8 of the first year to the months below 8 of the next
        // year. For the arguments 2023 and 2024, that is 2023 months 8 and up, plus 2024 months 0
        // to 7.
        sb.append(" AND ((")
            .append(table).append(".").append("Year").append(suffix).append("=?")
            .append(" AND ")
            .append(table).append(".").append("Month").append(suffix).append(">=8")
            .append("  ) OR (")
            .append(table).append(".").append("Year").append(suffix).append("=?")
            .append(" AND ")
            .append(table).append(".").append("Month").append(suffix).append("<8")
            .append("       ))");
        break;
      }
      case 6: {
        sb.append(" AND ");
        sb.append(dateCompareClause(table, suffix));
        break;
      }
      case 8: {
        sb.append(buildIntervalClause(table, suffix, -1, range.from));
        break;
      }
      case 9: {
        // Wider than case 5: the months from 8 in the year before, the whole middle year, and the
        // months below 8 in the year after.
        sb.append(" AND ((")
            .append(table).append(".").append("Year").append(suffix).append("=?")
            .append(" AND ")
            .append(table).append(".").append("Month").append(suffix).append(">=8")
            .append("  ) OR (")
            .append(table).append(".").append("Year").append(suffix).append("=?")
            .append(" AND ")
            .append(table).append(".").append("Month").append(suffix).append("<8")
            .append("  ) OR (")
            .append(table).append(".").append("Year").append(suffix).append("=?")
            .append("       ))");
        break;
      }
      case 10:
      case 11: {
        sb.append(" AND ")
            .append(afterMonthClause(table, suffix));
        break;
      }
      // Each bound that is set adds an inclusive comparison. A range with neither bound adds
      // nothing.
      case 101:
      case 102:
        if (!range.from.isEmpty()) {
          sb.append(" AND ").
              append(onOrAfterDateClause(table, suffix));
        }
        if (!range.to.isEmpty()) {
          sb.append(" AND ").
              append(onOrBeforeDateClause(table, suffix));
        }
        break;
      default:
        break;
    }
    return sb.toString();
  }

  /**
   * The closed interval from the first six arguments up to the second six.
   */
  private String dateCompareClause(String table, String suffix) {
    return onOrAfterDateClause(table, suffix).append(" AND ").append(onOrBeforeDateClause(table, suffix)).toString();
  }

  /**
   * The SQL counts every row. With no result, countMatches gives 0, which also reads as empty.
   */
  public boolean isTableEmpty(String table) {
    String sql = "SELECT Count(*) FROM " + table;
    return countMatches(sql, null) == 0;
  }

  /**
   * The start is the given date shifted by delta months, and the end is the date itself. Only year
   * and month are compared.
   */
  public String buildIntervalClause(String table, String suffix, int delta, DateUtils.DateValue date) {
    DateUtils.DateValue startDate = date.copy();
    startDate.addMonths(delta);
    return buildYearMonthRange(table, suffix, startDate, date);
  }

  /**
   * Searches either the full three-part name or the two-part display name, depending on fullName.
   */
  protected String buildSearchClause(String table, String text, boolean fullName) {
    String campo;
    if (fullName) {
      campo = fullNameOf(table);
    } else {
      campo = lastFirstNameOf(table);
    }
    return buildSearchWhere(text, campo);
  }

  public String[] getRangeArgs(int delta, DateUtils.DateValue date) {
    DateUtils.DateValue startDate = date.copy();
    startDate.addMonths(delta);
    return buildRangeArgs(startDate, date);
  }

  /**
   * Three values when both ends fall in the same year, six otherwise, in the placeholder order of
   * buildYearMonthRange. For example, 2023/11 to 2024/1 gives 2023, 11, 2023, 2024, 1, 2024.
   */
  private String[] buildRangeArgs(DateUtils.DateValue from, DateUtils.DateValue to) {
    int year = from.year;
    if (year == to.year) {
      return new String[]{CommonUtils.integerToString(year), CommonUtils.integerToString(from.month),
          CommonUtils.integerToString(to.month)};
    }
    return new String[]{CommonUtils.integerToString(year), CommonUtils.integerToString(from.month),
        CommonUtils.integerToString(from.year), CommonUtils.integerToString(to.year),
        CommonUtils.integerToString(to.month), CommonUtils.integerToString(to.year)};
  }

  // Removes the leading "AND " of a condition list.
  protected StringBuilder trimLeadingAnd(StringBuilder where) {
    if (where != null && where.length() >= 5) {
      where.delete(0, 4);
    }
    return where;
  }

  /**
   * Builds an " AND (...)" fragment that ORs one GLOB test for each column and pattern. An empty
   * search text, or no columns, gives an empty string.
   */
  public String buildSearchWhere(String searchText, String... columns) {
    StringBuilder sb = new StringBuilder();
    if (!StringUtils.isNullOrEmpty(searchText)) {
      String normalized = normalizeSearchText(searchText);
      List<String> temp = new ArrayList<>();
      // Texts under three characters, spaces included, match only at the start of the value. For
      // example, "ab" becomes "ab*".
      if (searchText.length() < 3) {
        temp.add(normalized + "*");
      } else if (searchText.endsWith(" ")) {
        temp.add("*" + normalized.replace(" ", " " + "*"));
        temp.add("*" + normalized.trim().replace(" ", " " + "*"));
      } else {
        // Every space becomes " *", so each word may match anywhere after the one before it. For
        // example, "ann smi" becomes "*ann *smi*".
        temp.add("*" + normalized.replace(" ", " " + "*") + "*");
      }
      for (String column : columns) {
        for (String term : temp) {
          sb.append(" Or lower(")
              .append(column)
              .append(") GLOB '")
              .append(term)
              .append("'");
        }
      }
      // Removes the first " Or" and wraps the whole list in parentheses, so the ORs cannot mix
      // with the conditions around them.
      if (sb.length() > 0) {
        sb
            .delete(0, 3)
            .insert(0, " AND (")
            .append(")");
      }
    }
    return sb.toString();
  }

  /**
   * The cursor is moved to its first row before it is returned. The caller closes it.
   */
  protected Cursor queryFirstRow(SQLiteDatabase database, String table, String[] columns, String where, String[] args,
                                 String order, String limit) {
    Cursor cursor = database.query(false, table, columns, where, args, null, null, order, limit);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  /**
   * Called when the shortcut count is at the per-activity maximum.
   */
  public abstract void trimShortcuts();

  /**
   * Positions the cursor on its first row. It returns null when the connection is closed.
   */
  protected Cursor queryFirst(String sql, String[] args) {
    Cursor cursor = rawQuery(sql, args);
    if (cursor != null) {
      cursor.moveToFirst();
    }
    return cursor;
  }

  /**
   * Compares only year and month, from one date to the other, both ends included. A null suffix
   * counts as none.
   */
  private String buildYearMonthRange(String table, String suffix, DateUtils.DateValue from, DateUtils.DateValue to) {
    if (suffix == null) {
      suffix = "";
    }
    StringBuilder sb = new StringBuilder();
    String yearCol = table + "." + "Year" + suffix;
    String monthCol = table + "." + "Month" + suffix;
    // Same year: a plain month window with three placeholders.
    if (from.year == to.year) {
      sb.append(" AND ")
          .append(yearCol).append("=?")
          .append(" AND ")
          .append(monthCol).append(">=?")
          .append(" AND ")
          .append(monthCol).append("<=?");
    } else {
      // Across years, each end is tested on its own: after the start (same year with a later
      // month, or a later year) and before the end (same year with an earlier month, or an earlier
      // year).
      sb.append(" AND ((")
          .append(yearCol).append("=?")
          .append(" AND ")
          .append(monthCol).append(">=?")
          .append(")")
          .append(" OR ")
          .append(yearCol).append(">?")
          .append(")")
          .append(" AND ((")
          .append(yearCol).append("=?")
          .append(" AND ")
          .append(monthCol).append("<=?")
          .append(")")
          .append(" OR ")
          .append(yearCol).append("<?")
          .append(")");
    }
    return sb.toString();
  }

  /**
   * A backup is scheduled after any statement that runs without error, because the number of
   * changed rows is not known here. Failures are logged and give false.
   */
  protected boolean execSql(String sql, Object[] values) {
    try {
      if (values == null)
        db.execSQL(sql);
      else
        db.execSQL(sql, values);
      scheduleBackup();
      return true;
    } catch (Exception e) {
      ErrorReporter.log(e);
      return false;
    }
  }

  protected Cursor queryByIdBuilder(String table, StringBuilder sb, long id) {
    return queryByIdWhere(table, sb, String.valueOf(id));
  }

  /**
   * The builder must hold a SELECT without a WHERE, because " WHERE table._id=?" is appended to
   * it.
   */
  protected Cursor queryByIdWhere(String table, StringBuilder sb, String id) {
    sb.append(" WHERE ")
        .append(table)
        .append(".")
        .append("_id")
        .append("=?");
    return queryFirst(sb.toString(), new String[]{id});
  }

  protected Cursor queryFirstIn(String sql, List values) {
    return queryFirst(sql, toStringArray(values));
  }

  public abstract boolean checkDatabase();

  public abstract void setModified(boolean modified);

  public abstract boolean isModified();

  /**
   * Extra column pairs add more equality terms to the ON clause.
   */
  protected static StringBuilder innerJoinWithConditions(String principal, String tablaDatos, String nuevoAlias, String joinColumnsPrincipal, String joinColumnDatos, String... extras) {
    return buildJoinClause("   INNER JOIN ", principal, tablaDatos, nuevoAlias, joinColumnsPrincipal, joinColumnDatos, extras);
  }

  protected static StringBuilder leftOuterJoin(String principal, String tablaDatos, String nuevoAlias, String joinColumnsPrincipal, String joinColumnDatos, String... extras) {
    return buildJoinClause("   LEFT OUTER JOIN ", principal, tablaDatos, nuevoAlias, joinColumnsPrincipal, joinColumnDatos, extras);
  }

  /**
   * For example, leftJoin("p", "g", "idGroup", "_id") gives "   LEFT OUTER JOIN g ON
   * p.idGroup=g._id".
   */
  protected static StringBuilder leftJoin(String tablaPrincipal, String tablaAlias, String columnPrincipalAlias, String columnAlias) {
    return leftOuterJoin(tablaPrincipal, tablaAlias, null, columnPrincipalAlias, columnAlias);
  }

  protected static StringBuilder innerJoin(String tablaPrincipal, String tablaAlias, String columnPrincipalAlias, String columnAlias) {
    return innerJoinWithConditions(tablaPrincipal, tablaAlias, null, columnPrincipalAlias, columnAlias);
  }

  public abstract boolean hasPassword();

  protected boolean deleteTableRows(String table) {
    return deleteRows(table, null, null);
  }

  /**
   * None of the constant rows are added.
   */
  public Cursor queryAllSorted(String table, String extraWhere, String extraOrder) {
    return queryNames(table, false, false, false, false, StringIds.serviceLabel, extraWhere, extraOrder);
  }

  /**
   * Inserts a trimmed name, and a backup is scheduled on success.
   */
  protected long insertName(String table, String name) {
    ContentValues cv = nameValues(name);
    return insertInto(table, cv);
  }

  protected int countRowsOr(String table, String column, String selection, String[] selectionArgs, int defaultValue) {
    return countRowsGrouped(table, column, selection, selectionArgs, null, null, defaultValue);
  }

  /**
   * Reads an int from the first row, or returns defaultValue when no row is found or the
   * connection is closed.
   */
  protected int countRowsGrouped(String table, String column, String selection, String[] selectionArgs, String order,
                                 String limit, int defaultValue) {
    return firstIntOrDefault(queryDatabase(false, table, new String[]{column}, selection, selectionArgs, null, null, order, limit), defaultValue);
  }

  public Cursor queryWithFlag(String table, boolean filterSorted) {
    return queryWithOptions(table, filterSorted, "", "");
  }

  /**
   * The others row is always added, and the "all" row only when filterSorted is true.
   */
  public Cursor queryWithOptions(String table, boolean filterSorted, String extraWhere, String extraOrder) {
    return queryNames(table, false, true, filterSorted, false, StringIds.serviceLabel, extraWhere, extraOrder);
  }

  protected boolean deleteWhereId(String table, String column, long id) {
    return deleteRows(table, column + "=?", new String[]{CommonUtils.longToString(id)});
  }

  /**
   * A backup is scheduled only when at least one row changed.
   */
  protected boolean updateWhere(String table, ContentValues values, String where, String... args) {
    boolean res = updateRows(db, table, values, where, args);
    if (res) {
      scheduleBackup();
    }
    return res;
  }

  protected boolean updateWhereList(String table, ContentValues values, String where, List args) {
    return updateWhere(table, values, where, toStringArray(args));
  }

  /**
   * Sorting by idGroup places the built-in rows around the table rows. Service is 0, "all" is 1,
   * table rows are 2, "others" is 3 and "no items" is 4; within the same group, rows sort by Name.
   */
  protected Cursor queryGroupedOrdered(String table, boolean mostrarServicio, boolean mostrarOtros, boolean mostrarTodos, boolean mostrarResumen, int textoServicio, int textoTodos, int textoOtros, String where, String order) {
    return rawQuery(buildSelectSql(table, mostrarServicio, mostrarOtros, mostrarTodos, mostrarResumen, textoServicio, textoTodos, textoOtros, where,
        order)
        + " ORDER BY " + "idGroup" + "," + "Name", new String[]{});
  }

  /**
   * Every SELECT in the union yields four columns: _id, Name, Caption and idGroup. The where and
   * order strings are spliced in exactly where they appear.
   */
  protected String buildSelectSql(String table, boolean mostrarServicio, boolean mostrarOtros, boolean mostrarTodos, boolean mostrarResumen, int textoServicio, int textoTodos, int textoOtros, String where, String order) {
    StringBuilder cmd = new StringBuilder("SELECT ");
    cmd
        .append("_id")
        .append(",")
        .append("Name")
        .append(",")
        .append("Name")
        .append(" AS ")
        .append("Caption")
        .append(",")
        .append(" 2 AS ")
        .append("idGroup")
        .append(where)
        .append(" FROM ")
        .append(table);

    // Labels go through getStringRes, which doubles single quotes so the literal stays valid
    // inside quotes.
    if (mostrarServicio) {
      cmd
          .append(" UNION ALL SELECT ")
          .append(-2)
          .append(", ")
          .append(" '").append(getStringRes(StringIds.serviceLabel)).append("',")
          .append(" '").append(
              getStringRes(textoServicio)
          ).append("',")
          .append(" 0 ")
          .append(order);
    }
    if (mostrarTodos) {
      cmd
          .append(" UNION ALL SELECT ")
          .append("0, ")
          .append(" '").append(getStringRes(textoTodos)).append("',")
          .append(" '").append(getStringRes(textoTodos)).append("',")
          .append(" 1 ")
          .append(order);
    }
    if (mostrarOtros) {
      cmd
          .append(" UNION ALL SELECT ")
          .append(-2)
          .append(", ")
          .append(" '").append(getStringRes(textoOtros)).append("',")
          .append(" '").append(getStringRes(textoOtros)).append("',")
          .append(" 3 ")
          .append(order);
    }
    if (mostrarResumen) {
      cmd
          .append(" UNION ALL SELECT ")
          .append(-3)
          .append(", ")
          .append(" '").append(
              getStringRes(StringIds.noItems)).append("',")
          .append(" '").append(
              getStringRes(StringIds.noItems)).append("',")
          .append(" 4 ")
          .append(order);
    }
    return cmd.toString();
  }

  /**
   * Fixes the "all" and "others" label resources and leaves the rest to the flags.
   */
  private Cursor queryNames(String table, boolean includeService, boolean includeOthers, boolean includeAll,
                            boolean includeEmptyGroup, int serviceLabelRes, String defaultWhere, String order) {
    return queryGroupedOrdered(table, includeService, includeOthers, includeAll, includeEmptyGroup, serviceLabelRes, StringIds.allItems,
        StringIds.otherItems, defaultWhere, order);
  }

  protected String lastFirstNameOf(String table) {
    return lastFirstNameSql(context, table);
  }

  protected String fullNameOf(String table) {
    return fullNameSql(context, table);
  }

  protected String[] buildArgsPlain(String whereList, String... whereArgsExtra) {
    return buildArgs(whereList, null, whereArgsExtra);
  }

  /**
   * The group selection adds its own arguments first, then the non-null extras in order. Null
   * extras are skipped, so they must not stand for a placeholder.
   */
  protected String[] buildArgs(String whereList, GroupSelection valores, String... whereArgsExtra) {
    List whereArgs = new ArrayList();
    if (valores != null) {
      valores.addQueryArgs(whereArgs);
    }
    for (String extra : whereArgsExtra) {
      if (extra != null) {
        whereArgs.add(extra);
      }
    }
    return toStringArray(whereArgs);
  }

  /**
   * With an alias, the ON clause refers to the alias instead of the table name.
   */
  private static StringBuilder buildJoinClause(String accion, String originTable, String targetTable, String targetAlias, String originColumn,
                                               String targetColumn, String... additionalColumns) {
    StringBuilder sb = new StringBuilder();
    sb.append(accion);
    sb.append(targetTable);
    if (targetAlias != null) {
      sb.append(" AS ")
          .append(targetAlias);
      targetTable = targetAlias;
    }
    sb.append(" ON ")
        .append(originTable).append(".").append(originColumn)
        .append("=")
        .append(targetTable).append(".").append(targetColumn);

    // The extra columns are read in pairs: the origin column, then the target column.
    for (int i = 0; i < additionalColumns.length; i += 2) {
      sb
          .append(" AND ")
          .append(originTable)
          .append(".")
          .append(additionalColumns[i])
          .append("=")
          .append(targetTable)
          .append(".")
          .append(additionalColumns[i + 1]);
    }
    return sb;
  }

  // Recreates a table with a new definition, keeping its rows.
  protected void rebuildTable(SQLiteDatabase db, String table, String sourceColumns, String targetColumns, String definition) {
    // Any tmp table left over is dropped first, so the CREATE cannot fail on an existing name.
    dropTable(db, "tmp");
    db.execSQL(" Create table tmp " + definition);
    // The two column lists are matched by position: each source column goes into the target column
    // in the same place.
    db.execSQL("INSERT INTO tmp (" + targetColumns + ")  SELECT " + sourceColumns + " FROM " + table);
    db.execSQL("  DROP TABLE " + table);
    db.execSQL(" ALTER TABLE tmp RENAME TO " + table);
  }

  /**
   * Platform open helper. Creation, downgrade and upgrade events are forwarded to the owning
   * DatabaseHelper.
   */
  private static class DbOpenHelper extends SQLiteOpenHelper {
    private final Context context;
    private final DatabaseHelper adapter;
    private final int version;

    DbOpenHelper(DatabaseHelper adapter, String name, int version) {
      super(adapter.context, name, null, version);
      context = adapter.context;
      this.adapter = adapter;
      this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      try {
        // The security tables are created before the subclass builds its own tables.
        DatabaseHelper.createSecurityTables(db);
        adapter.onCreateDatabase(db);
      } catch (SQLException e) {
        ErrorReporter.log(e);
        // Rethrown so that the creation is rolled back and runs again on the next open.
        throw e;
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Caught in openDatabaseVersion, which then sends the user to the store page.
      throw new DowngradeException("Can't downgrade database from version " +
          oldVersion + " to " + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // When the subclass says the upgrade is not supported, nothing runs and the version number
      // still advances.
      if (adapter.isUpgradeSupported(db, oldVersion, newVersion)) {
        Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will ???");
        // Each version step from oldVersion+1 to newVersion runs in order. A failed step is
        // reported and the later steps still run.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
          try {
            adapter.onUpgradeDatabase(db, i);
          } catch (Exception ex) {
            ErrorReporter.report(ex, context);
          }
        }
      }
    }
  }

  /**
   * A null value returns 0 without querying. extraWhere is appended as-is and cannot carry its own
   * arguments.
   */
  protected long findIdWhere(String table, String columna, String valor, String extraWhere) {
    if (valor != null) {
      String where = columna + " = ?";
      if (extraWhere != null) {
        where = where + " AND " + extraWhere;
      }
      return findIdWithWhere(table, where, new String[]{valor});
    } else {
      return 0L;
    }
  }

  private static long firstLong(Cursor cursor) {
    return firstLongOrDefault(cursor, 0);
  }

  /**
   * The cursor is closed here, so callers must not use it afterwards.
   */
  private static long firstLongOrDefault(Cursor cursor, long defaultValue) {
    long id = defaultValue;
    try {
      if (cursor != null && cursor.moveToFirst())
        id = cursor.getLong(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return id;
  }

  private int firstInt(Cursor cursor) {
    return firstIntOrDefault(cursor, 0);
  }

  private int firstIntOrDefault(Cursor cursor, int defaultValue) {
    int val = defaultValue;
    try {
      if (cursor != null && cursor.moveToFirst())
        val = cursor.getInt(0);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return val;
  }

  protected boolean updateNameById(String table, long id, String name) {
    ContentValues cv = nameValues(name);
    return updateById(table, cv, id);
  }

  /**
   * Errors are logged and ignored, so a failed drop does not stop the calling upgrade.
   */
  protected static void dropTable(SQLiteDatabase db, String table) {
    try {
      db.execSQL("  DROP TABLE if exists " + table);
    } catch (Exception e) {
      ErrorReporter.log(e);
    }
  }

  /**
   * Marks a refused downgrade, so the opener can tell it apart from other SQLite errors.
   */
  private static class DowngradeException extends SQLiteException {
    public DowngradeException(String error) {
      super(error);
    }
  }

  protected long findLongByColumn(String table, String column, String value) {
    return findIdWhere(table, column, value, null);
  }

  protected int countRows(String table, String columna, String where, String[] whereArgs) {
    return countRowsOr(table, columna, where, whereArgs, 0);
  }

  /**
   * Builds one placeholder for each value: three values give "?,?,?". An empty list leaves the
   * parentheses empty.
   */
  protected boolean deleteWhereIn(String table, String column, List args) {
    String marks = args.isEmpty() ? "" : ",?".repeat(args.size()).substring(1);
    return deleteRows(table, column + " IN (" + marks + ")", toStringArray(args));
  }

  /**
   * The column type is written as "integer null" or "integer not null".
   */
  protected void addIntegerColumnNullable(SQLiteDatabase db, String table, String column, boolean nullable) {
    String strNullable = "not null";
    if (nullable)
      strNullable = "null";
    addColumn(db, table, column, "integer " + strNullable);
  }

  /**
   * Passes an empty order to the lookup.
   */
  protected String getStringValue(String table, String column, String selection, String[] selectionArgs) {
    return getStringValueOr(table, column, selection, selectionArgs, "");
  }

  protected String getStringValueOr(String table, String column, String selection, String[] args, String order) {
    return queryFirstString(db, table, column, selection, args, order);
  }

  protected Cursor queryByList(String table, String[] columns, String where, List values, String order, String limit) {
    return queryWhere(table, columns, where, toStringArray(values), order, limit);
  }

  protected long insertInto(String table, ContentValues values) {
    return insertRow(db, table, values);
  }

  protected boolean updateByColumn(String table, ContentValues values, String columnaId, long id) {
    return updateWhere(table, values, columnaId + "=?", CommonUtils.longToString(id));
  }

  protected Cursor queryWhere(String table, String[] columns, String where, String[] args, String order, String limit) {
    return queryFirstRow(db, table, columns, where, args, order, limit);
  }

  protected boolean deleteById(String table, long id) {
    return deleteWhereId(table, "_id", id);
  }

  public Cursor queryDatabase(boolean distinct, String table, String[] columns, String where, String[] args, String groupBy, String having, String order, String limit) {
    return queryTable(db, distinct, table, columns, where, args, groupBy, having, order, limit);
  }

  /**
   * Of the rows whose field equals the value, the row with the given _id sorts first, and only one
   * row is returned.
   */
  public Cursor queryPrioritizedColumns(String table, String[] columns, String campoBusqueda, CharSequence valor, long prioridad) {
    String where = campoBusqueda + " = ?";
    String order = "Case When " + "_id" + "=" + String.valueOf(prioridad) + " Then 0 Else 1 End";
    return queryDatabase(false, table, columns, where, new String[]{valor.toString()}, null, null, order, "1");
  }

  public Cursor rawQuery(String sql, String[] args) {
    return rawQueryArgs(db, sql, args);
  }

  /**
   * Reads the user's name-order preference, with the resource value as the default.
   */
  public static boolean isLastNameFirst(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(BoolIds.defaultLastNameFirst));
  }

  /**
   * Collects select-list entries of the form "table.column AS alias" for a default table.
   */
  public static class ColumnList {
    private String table;
    private List columns;

    public ColumnList(String tableName) {
      this.table = tableName;
      columns = new ArrayList();
    }

    public void addColumn(String column) {
      addColumnAs(column, column);
    }

    /**
     * The default table is used as the column prefix.
     */
    public void addColumnAs(String column, String alias) {
      addTableColumn(table, column, alias);
    }

    public void addTableColumn(String table, String column, String alias) {
      columns.add(new Column(table, column, alias));
    }

    public void addLocationColumns() {
      addColumn("Street");
      addColumn("City");
      addColumn("dbl_NE_Latitude");
      addColumn("dbl_NE_Longitude");
      addColumn("dbl_SW_Latitude");
      addColumn("dbl_SW_Longitude");
    }

    /**
     * An expression has no table, so it is emitted without a prefix.
     */
    public void addExpression(String expression, String alias) {
      columns.add(new Column(null, expression, alias));
    }

    public void addSum(String column) {
      addSumAs(column, column);
    }

    public void addSumAs(String column, String alias) {
      addTableSum(table, column, alias);
    }

    /**
     * Qualifies the column inside Sum(...) and leaves the whole expression unprefixed.
     */
    public void addTableSum(String table, String column, String alias) {
      columns.add(new Column(null, "Sum("
          + qualifyColumn(table, column)
          + ")", alias));
    }

    public void addDateColumns() {
      addDateColumnsWithSuffix("");
    }

    // Weekday of the row's date, 0 = Sunday ... 6 = Saturday (months are stored 0-based).
    public void addDayOfWeek(String dayColumn, String alias) {
      // printf pads the parts into an ISO date string that strftime can parse. For example, Year
      // 2024, Month 0 and Day 5 give '2024-01-05'. The %w text result is then cast to an integer.
      addExpression("CAST(strftime('%w', printf('%04d-%02d-%02d', " + qualifyColumn(table, "Year") + ", "
          + qualifyColumn(table, "Month") + " + 1, " + qualifyColumn(table, dayColumn) + ")) AS INTEGER)", alias);
    }

    public void addDateColumnsWithSuffix(String suffix) {
      addTableDateColumns(table, suffix);
    }

    public void addTableDateColumns(String table, String suffix) {
      addTableColumn(table, "Year" + suffix, "Year" + suffix);
      addTableColumn(table, "Month" + suffix, "Month" + suffix);
      addTableColumn(table, "Day" + suffix, "Day" + suffix);
    }

    /**
     * One "table.column AS alias" string for each entry, in the order they were added.
     */
    public String[] toArray() {
      List values = new ArrayList();
      for (Column column : (List<Column>) columns) {
        values.add(column.toString());
      }
      return toStringArray(values);
    }

    @Override
    public String toString() {
      // substring(1) removes only the comma, so the result starts with a space. At least one
      // column must have been added first.
      StringBuilder sb = new StringBuilder();
      for (Column column : (List<Column>) columns) {
        sb.append(", ");
        sb.append(column.toString());
      }
      return sb.substring(1);
    }

    /**
     * One select-list entry. A null table means the name is written as given.
     */
    public class Column {
      private String table;
      private String name;
      private String value;

      public Column(String table, String name, String value) {
        this.table = table;
        this.name = name;
        this.value = value;
      }

      @Override
      public String toString() {
        StringBuilder sb = new StringBuilder();
        if (table != null) {
          sb.append(table);
          sb.append(".");
        }
        sb.append(name);
        sb.append(" AS ")
            .append(value);
        return new String(sb.substring(0, sb.length()));
      }
    }
  }

  /**
   * Builds an ORDER BY list. The default direction is fixed when the object is created.
   */
  public static class OrderBy {
    private String table;
    private boolean ascending;
    private String direction;
    private List items;

    public OrderBy(String table, boolean ascending) {
      this.table = table;
      this.ascending = ascending;
      direction = directionOf(ascending);
      items = new ArrayList();
    }

    /**
     * An ascending sort adds nothing, and a descending one adds " DESC".
     */
    private static String directionOf(boolean ascending) {
      if (ascending) {
        return "";
      }
      return " DESC";
    }

    public void addColumn(String column) {
      addTableColumn(table, column);
    }

    public void addTableColumn(String table, String column) {
      items.add(new Item(table, column, direction));
    }

    public void addTableColumnSorted(String table, String column, boolean ascending) {
      items.add(new Item(table, column, directionOf(ascending)));
    }

    public void addColumnSorted(String column, boolean ascending) {
      items.add(new Item(table, column, directionOf(ascending)));
    }

    public void addTableDate(String table, String suffix) {
      items.add(new DateItem(table, suffix, direction));
    }

    public void addDateSorted(String suffix, boolean ascending) {
      items.add(new DateItem(table, suffix, directionOf(ascending)));
    }

    public void addDateHour(String table) {
      addDateHourWithSuffix(table, "");
    }

    public void addDateHourWithSuffix(String table, String suffix) {
      addTableDate(table, suffix);
      addTableColumn(table, "Hour");
    }

    /**
     * Name order follows the preference: last name first when it is set, otherwise first name
     * first.
     */
    public void addTableName(Context context, String table, boolean withMiddleName) {
      items.add(new NameItem(table, !isLastNameFirst(context), withMiddleName, direction));
    }

    public void addName(Context context, boolean withMiddleName) {
      addTableName(context, table, withMiddleName);
    }

    public void addFirstNameFirst(boolean withMiddleName) {
      items.add(new NameItem(table, true, withMiddleName, direction));
    }

    public void addLastNameFirst(boolean withMiddleName) {
      items.add(new NameItem(table, false, withMiddleName, direction));
    }

    public void addLocalizedColumn(String column) {
      addLocalizedTableColumn(table, column);
    }

    public void addLocalizedTableColumn(String table, String column) {
      items.add(new Item(table, column, direction, true));
    }

    /**
     * Joins the items with commas. An empty list gives an empty string.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Item item : (List<Item>) items) {
        sb.append(",");
        sb.append(item.toString());
      }
      if (sb.length() == 0) {
        return "";
      }
      return sb.substring(1);
    }

    /**
     * Sorts each name part with the localized collation, in first-name or last-name order, with
     * the middle name optionally between them.
     */
    private class NameItem extends Item {
      private boolean firstNameFirst;
      private boolean withMiddleName;

      public NameItem(String table, boolean firstNameFirst, boolean withMiddleName, String direction) {
        super(table, null, direction);
        this.firstNameFirst = firstNameFirst;
        this.withMiddleName = withMiddleName;
      }

      @Override
      public String toString() {
        StringBuilder sb = new StringBuilder();
        if (firstNameFirst) {
          sb.append(prefix);
          sb.append("FirstName");
          sb.append(" COLLATE LOCALIZED ");
          sb.append(direction);
          sb.append(",");
          if (withMiddleName) {
            sb.append(prefix);
            sb.append("MiddleName");
            sb.append(" COLLATE LOCALIZED ");
            sb.append(direction);
            sb.append(",");
          }
          sb.append(prefix);
          sb.append("LastName");
          sb.append(" COLLATE LOCALIZED ");
          sb.append(direction);
        } else {
          sb.append(prefix);
          sb.append("LastName");
          sb.append(" COLLATE LOCALIZED ");
          sb.append(direction);
          sb.append(",");
          if (withMiddleName) {
            sb.append(prefix);
            sb.append("MiddleName");
            sb.append(" COLLATE LOCALIZED ");
            sb.append(direction);
            sb.append(",");
          }
          sb.append(prefix);
          sb.append("FirstName");
          sb.append(" COLLATE LOCALIZED ");
          sb.append(direction);
        }
        return sb.toString();
      }
    }

    /**
     * Expands to year, month and day of the suffixed date columns, each with the same direction.
     */
    private class DateItem extends Item {
      private String suffix;

      public DateItem(String table, String suffix, String direction) {
        super(table, null, direction);
        if (suffix == null) {
          this.suffix = "";
        } else {
          this.suffix = suffix;
        }
      }

      @Override
      public String toString() {
        return prefix + "Year" + suffix + direction + "," + prefix + "Month" + suffix + direction
            + "," + prefix + "Day" + suffix + direction;
      }
    }

    /**
     * One ORDER BY term. A null or empty table gives no prefix.
     */
    private class Item {
      private boolean localized = false;
      private String table;
      protected String prefix;
      private String column;
      protected String direction;

      public Item(String table, String column, String direction) {
        this.table = table;
        if (StringUtils.isNullOrEmpty(table)) {
          prefix = "";
        } else {
          prefix = table + ".";
        }
        this.column = column;
        this.direction = direction;
      }

      public Item(String table, String column, String direction, boolean localized) {
        this(table, column, direction);
        this.localized = localized;
      }

      @Override
      public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(column);
        if (localized) {
          sb.append(" COLLATE LOCALIZED ");
        }
        return sb.append(direction).toString();
      }
    }
  }

  /**
   * ids is a comma-separated id list spliced into the SQL. An empty list runs nothing and returns
   * false. This update goes through execSQL directly, so no backup is scheduled.
   */
  public boolean updateColumnForIds(String table, String ids, long idGroup, String column) {
    try {
      if (ids.length() > 0) {
        db.execSQL("UPDATE " + table + " Set " + column + "=" + idGroup
            + " Where " + "_id"
            + " IN (" + ids + ")");
        return true;
      }
    } catch (SQLException e) {
      ErrorReporter.report(e, context);
    }
    return false;
  }

  /**
   * Splits a full name on single spaces into first, middle and last parts, using the user's
   * name-order preference.
   */
  public static class NameParts {
    public String lastName,
        middleName,
        firstName;

    public NameParts(Context context, String value, boolean splitMiddle) {
      // A null or blank value gives a single empty part, so one name field becomes "" and the
      // other null.
      if (value == null) {
        value = "";
      }
      value = value.trim();
      String[] parts = value.split(" ");
      if (isLastNameFirst(context)) {
        // Two words are split one per field. In last-name-first order, for example, "Smith Ann"
        // gives LastName Smith and FirstName Ann.
        if (parts.length == 1) {
          firstName = null;
          lastName = parts[0];
        } else if (parts.length == 2) {
          firstName = parts[1];
          lastName = parts[0];
        } else {
          int mid;
          if (splitMiddle) {
            mid = 1;
          } else {
            // Without a middle name, the words are split at half the word count, rounded down. For
            // example, "a b c d" in first-name order gives FirstName "a b" and LastName "c d".
            mid = parts.length / 2;
          }
          StringBuilder sb = new StringBuilder();
          for (int j = 0; j <= (mid - 1); j++) {
            sb.append(parts[j]);
            sb.append(" ");
          }
          lastName = sb.toString().trim();
          // With a middle name, the first word and the last word become the outer parts, and
          // everything between them becomes the middle name.
          if (splitMiddle) {
            sb = new StringBuilder();
            for (int j = 1; j <= parts.length - 2; j++) {
              sb.append(parts[j]);
              sb.append(" ");
            }
            middleName = sb.toString().trim();
            mid = parts.length - 1;
          }
          sb = new StringBuilder();
          for (int j = mid; j <= parts.length - 1; j++) {
            sb.append(parts[j]);
            sb.append(" ");
          }
          firstName = sb.toString().trim();
        }
      } else {
        if (parts.length == 1) {
          firstName = parts[0];
          lastName = null;
        } else if (parts.length == 2) {
          firstName = parts[0];
          lastName = parts[1];
        } else {
          int mid;
          if (splitMiddle) {
            mid = 1;
          } else {
            mid = parts.length / 2;
          }
          StringBuilder sb = new StringBuilder();
          for (int j = 0; j <= (mid - 1); j++) {
            sb.append(parts[j]);
            sb.append(" ");
          }
          firstName = sb.toString().trim();
          if (splitMiddle) {
            sb = new StringBuilder();
            for (int j = 1; j <= parts.length - 2; j++) {
              sb.append(parts[j]);
              sb.append(" ");
            }
            middleName = sb.toString().trim();
            mid = parts.length - 1;
          }
          sb = new StringBuilder();
          for (int j = mid; j <= parts.length - 1; j++) {
            sb.append(parts[j]);
            sb.append(" ");
          }
          lastName = sb.toString().trim();
        }
      }
    }
  }

  /**
   * Callbacks passed through a restore to the application's restore handler.
   */
  public interface BackupCallback {
    public abstract void onDataCleared();

    public abstract void onDataChanged();
  }
}
