/*
 * Reads and writes the SQLite data of a service-report app: publishers, service entries with their
 * groups, interested people, return visits, monthly goals and notes. It turns them into report
 * totals, chart bars, averages and goal progress. Many methods build SQL text by appending pieces
 * and collect positional arguments in a parallel list, so every placeholder order has to match its
 * argument order. Publisher-scoped methods read currentReport, which only the three-argument
 * constructor sets. Schema work runs through onCreateDatabase, isUpgradeSupported and
 * onUpgradeDatabase, one case per version step, and publisher changes also rebuild the launcher
 * shortcuts. loadReport drives reporting: it groups monthly sums, then calls loadGoal, which feeds
 * computeGoalProgress.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.database.DatabaseHelper;
import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.placepicker.EditTextPlace;
import com.service.reports.ReportHelper.PublisherArgs;
import com.service.reports.preferences.GeneralPreference;
import files.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds on DatabaseHelper's helpers such as rawQuery, updateById and insertInto; the SQL text and
 * argument arrays are assembled here and executed there.
 */
public class ReportDao extends DatabaseHelper {
    /**
     * Publisher that the scoped queries and inserts work on. Only the three-argument constructor
     * sets it; with the two-argument one it stays null, and any method calling
     * currentReport.getId() then throws a NullPointerException.
     */
    private ReportHelper.PublisherArgs currentReport;

    /**
     * Opens the helper in the given access mode and binds every publisher-scoped method to report.
     */
    public ReportDao(Context context, boolean isWriteAccess, ReportHelper.PublisherArgs report) {
        super(context, isWriteAccess);
        this.currentReport = report;
    }

    /**
     * Leaves currentReport null, so this instance suits only calls that never read it, such as
     * group lists, schema work or shortcut updates.
     */
    public ReportDao(Context context, boolean isOnline) {
        super(context, isOnline);
    }

    /**
     * Column list for the publishers table, with FullName computed by the SQL expression from
     * publisherFullNameSql. It is static so that the static updateShortcuts can use it on a raw
     * SQLiteDatabase; getPublishersByName and updateShortcuts both sort on the FullName alias.
     */
    private static DatabaseHelper.ColumnList buildPublishersQuery(Context context) {

        DatabaseHelper.ColumnList cols = new DatabaseHelper.ColumnList("publishers");

        cols.addColumn("_id");
        cols.addTableColumn(null, publisherFullNameSql(context), "FullName");

        cols.addColumn("FirstName");
        cols.addColumn("LastName");
        cols.addColumn("IdContact");
        cols.addColumn("thumbnailUri");
        cols.addColumn("Disabled");
        cols.addColumn("Notes");
        return cols;
    }

    /**
     * Column list for return-visit rows. The UNION ALL queries pair this list, without the service
     * extras, with the sixteen literal values of buildEmptyRowValues, so adding, removing or
     * reordering a column here needs the same change there.
     */
    private DatabaseHelper.ColumnList buildReturnVisitsQuery(boolean bAddService) {
        DatabaseHelper.ColumnList cols = new DatabaseHelper.ColumnList("returnvisits");

        cols.addColumn("_id");
        cols.addColumn("idInterested");
        cols.addColumn("idService");
        cols.addDateColumns();
        cols.addColumn("Hour");
        cols.addColumn("Description");
        cols.addColumn("BibleStudy");
        cols.addColumn("ReturnVisit");
        cols.addDateColumnsWithSuffix("Next");
        cols.addColumn("HourNext");
        cols.addColumn("DescriptionNext");
        cols.addColumn("Notes");

        // The extras add DayofWeek, idPublisher and Remind. Queries that UNION with header rows
        // call this with false, because buildEmptyRowValues has no slots for these three.
        if (bAddService) {
            cols.addDayOfWeek("Day", "DayofWeek");
            cols.addColumn("idPublisher");
            cols.addColumn("Remind");
        }

        return cols;
    }

    /**
     * Adds a display name for the joined service_groups row under strAlias. The CASE only matters
     * when Name is NULL: ids 0, 1 and 2 get their resource labels, and any other id keeps NULL.
     * The fixed groups from insertServiceGroup have no Name, so they always show the translated
     * label, while a user-named group shows its own name. The query must join service_groups for
     * the column to resolve.
     */
    private void addGroupNameColumn(DatabaseHelper.ColumnList cols, String strAlias) {
        String strSQL;

        // groups without a name get a label by their special id
        strSQL = "IFNULL(" + "service_groups" + "." + "Name" + "," +
                "Case " + "service_groups" + "." + "_id" +
                " When " + 0 + " Then '" + getStringRes(R.string.group_service) + "'" +
                " When " + 1 + " Then '" + getStringRes(R.string.group_credit_limited) + "'" +
                " When " + 2 + " Then '" + getStringRes(R.string.group_credit_limitless) + "'" +
                " Else " + "service_groups" + "." + "Name" + " End) ";

        cols.addExpression(strSQL, strAlias);
    }

    /**
     * Moves a table aside as TMP_ plus its name so a fresh table can take the name. A failure,
     * such as a missing table, is only logged, so recreateSchema goes on; the later copy from that
     * TMP_ table then fails and is logged too.
     */
    private void renameTable(SQLiteDatabase db, String strTableName) {
        try {
            db.execSQL(" ALTER TABLE " + strTableName + " RENAME TO TMP_" + strTableName);
        } catch (Exception error) {
            ErrorReporter.log(error);
        }
    }

    /**
     * Literal row that UNION ALL queries use as a section header: 0 in the first three slots, the
     * two arguments in the fourth and fifth, 0 in the ninth and tenth, NULL elsewhere. Passing
     * "Year" and "Month" copies the grouped row's own year and month, so the header sorts with the
     * rows of that month; passing "Null" twice gives a header without a date.
     */
    private String buildEmptyRowValues(String strInterestedId, String strReturnVisitId) {
        String strValues;

        strValues = "  0," +
                "   0," +
                "   0, " + strInterestedId +
                ", " + strReturnVisitId + "," +
                "  Null, " +
                " Null, " +
                " Null, " +
                " 0, " +
                " 0, " +
                " Null, " +
                " Null, " +
                " Null, " +
                " Null, " +
                " Null, " +
                " Null  ";

        return strValues;
    }

    /**
     * Adds the report shortcut for one publisher. ShortcutManager exists only from API 25 (N_MR1),
     * so older devices skip this without error.
     */
    private void addPublisherShortcut(ReportHelper.PublisherArgs report) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createDetailShortcut(context, report));
        }
    }

    /**
     * Public entry for rescheduling reminders, called by onDataChanged and the 1057 upgrade step;
     * it delegates to scheduleReturnVisitNotifications.
     */
    public static void scheduleAllNotifications(Context context, SQLiteDatabase dbParameter, boolean isSendOnce) {
        scheduleReturnVisitNotifications(context, dbParameter, isSendOnce);
    }

    /**
     * Column list for single service rows; DayofWeek is computed from Day by addDayOfWeek.
     * Magazines, Brochures and Books exist in the table but are not selected.
     */
    private DatabaseHelper.ColumnList buildServiceQuery() {
        DatabaseHelper.ColumnList cols;

        cols = new DatabaseHelper.ColumnList("service");

        cols.addColumn("_id");
        cols.addColumn("idPublisher");
        cols.addColumn("Day");
        cols.addDayOfWeek("Day", "DayofWeek");
        cols.addColumn("Month");
        cols.addColumn("Year");
        cols.addColumn("Hours");
        cols.addColumn("Minutes");
        cols.addColumn("idGroup");
        cols.addColumn("IsRounding");
        cols.addColumn("Miles");
        cols.addColumn("ReturnVisits");
        cols.addColumn("ReturnVisitsNames");
        cols.addColumn("BibleStudies");
        cols.addColumn("BibleStudiesNames");
        cols.addColumn("Placements");
        cols.addColumn("Video");
        cols.addColumn("IsNew");
        cols.addColumn("Notes");

        return cols;
    }

    /**
     * Adds the shortcut that opens the main screen in notify mode for this publisher, behind the
     * same API 25 guard as addPublisherShortcut.
     */
    private void addReturnVisitShortcut(ReportHelper.PublisherArgs report) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createNotifyShortcut(context, report));
        }
    }

    /**
     * Lists return visits tied to a service entry, joined to their interested person. The second
     * parameter is the select list handed to buildInterestedQuery, not an id, and a constant Next
     * column of 0 is added. With a real service id the rows linked to it and those still pending
     * with idService -1 both match; with -1 only the pending ones do. Rows come newest Hour first,
     * then highest _id.
     */
    private Cursor queryReturnVisitsForInterested(long lServiceId, String strInterestedId) {
        String[] args;
        StringBuilder sbSQL = buildInterestedQuery(strInterestedId, ", 0 AS " + "Next");

        sbSQL.append(" WHERE ");
        sbSQL.append("returnvisits");
        sbSQL.append(".");
        sbSQL.append("idService");
        sbSQL.append("=?");

        // Example: lServiceId 42 gives "idService=? OR idService=?" with ["42", "-1"]; lServiceId
        // -1 gives one placeholder and ["-1"], since the second test would only repeat the first.
        if (lServiceId == -1L) {
            args = new String[]{CommonUtils.longToString(lServiceId)};
        } else {
            args = new String[]{CommonUtils.longToString(lServiceId), CommonUtils.integerToString(-1)};

            sbSQL.append(" OR ");
            sbSQL.append("returnvisits");
            sbSQL.append(".");
            sbSQL.append("idService");
            sbSQL.append("=?");
        }

        sbSQL.append(" ORDER BY ");
        sbSQL.append("Hour");
        sbSQL.append(" DESC, ");
        sbSQL.append("returnvisits");
        sbSQL.append(".");
        sbSQL.append("_id");
        sbSQL.append(" DESC");

        // The arguments are in placeholder order: the service id first, then the pending marker.
        return rawQuery(sbSQL.toString(), args);
    }

    /**
     * Registers reminder alarms for every return visit whose next date passes the afterDateClause
     * test against yesterday and whose Remind value is above 0. Each row's id, next date, next
     * hour, Remind value and publisher go to ReturnVisitEditFragment.scheduleReminderAlarms, with
     * isSendOnce passed through. A null database ends the call without work; any error is reported
     * and the cursor is closed in finally.
     */
    private static void scheduleReturnVisitNotifications(Context context, SQLiteDatabase dbParameter, boolean isSendOnce) {
        Cursor cursor = null;

        try {
            DatabaseHelper.ColumnList columnList;

            // Arguments for the date test of reminderWhereClause: the range arguments of
            // yesterday's date.
            String[] argsService = getServiceColumns();

            StringBuilder sbSQL = reminderWhereClause();

            columnList = new DatabaseHelper.ColumnList("returnvisits");
            columnList.addColumn("_id");
            columnList.addColumn("idPublisher");
            columnList.addDateColumnsWithSuffix("Next");
            columnList.addColumn("HourNext");
            columnList.addColumn("Remind");

            // Without a database the query is never run and cursor stays null, which the next
            // check turns into an early return.
            if (dbParameter != null)
                cursor = dbParameter.query(false, "returnvisits", columnList.toArray(), sbSQL.toString(), argsService, null, null, null, null);

            if (cursor == null) return;

            if (cursor.moveToFirst()) {
                int posId = cursor.getColumnIndex("_id");
                int posPublisherId = cursor.getColumnIndex("idPublisher");
                int posNextDateHour = cursor.getColumnIndex("HourNext");
                int posRemind = cursor.getColumnIndex("Remind");

                do {
                    long lId = cursor.getLong(posId);
                    // Reads the next-visit date from the columns carrying the Next suffix that
                    // addDateColumnsWithSuffix selected.
                    DateUtils.DateValue date = new DateUtils.DateValue(cursor, "Next");
                    String strHour = cursor.getString(posNextDateHour);
                    int nRemind = cursor.getInt(posRemind);
                    long lPublisherId = cursor.getLong(posPublisherId);

                    ReturnVisitEditFragment.scheduleReminderAlarms(context, lId, date, strHour, nRemind, lPublisherId, isSendOnce);
                } while (cursor.moveToNext());
            }
        } catch (Exception error) {
            // An error ends the loop early; alarms already scheduled for earlier rows stay in
            // place.
            ErrorReporter.report(error, context);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Turns a month-coded id (see isSpecialId) into the first day of that month. Months below 8
     * are taken to fall in the calendar year after date's year. Example: date in year Y and id
     * -103 give month 3 and DateValue(Y+1, 3, 1); id -110 gives month 10 and stays in year Y.
     */
    private DateUtils.DateValue shiftServiceMonth(long nMonth, DateUtils.DateValue date) {
        int nNewMonth = toMonthIndex(nMonth);

        int nYear = date.getYear();
        if (nNewMonth < 8) nYear++;

        return new DateUtils.DateValue(nYear, nNewMonth, 1);
    }

    /**
     * Inverse of the "-100 - Month" _id that buildReportQuery emits: -(-105) - 100 = 5, so id -105
     * maps back to month 5.
     */
    private int toMonthIndex(long nMonth) {
        return (int) -nMonth - 100;
    }

    /**
     * Rebuilds the main tables for the 1500 upgrade step. Three tables are dropped, seven are
     * renamed to TMP_ copies, six are created fresh, and rows are copied back: publishers that are
     * not monthly or are favorites, then only the rows of the other tables whose publisher
     * survived. The TMP_ tables stay in place, because the 1502 step reads them again in
     * restoreFromTempTables. service_groups is neither renamed nor recreated, so its rows remain.
     */
    private void recreateSchema(Context context, SQLiteDatabase db) {
        String strSQL;

        try {
            // Renames must come before the CREATE statements, which reuse the same names.
            // Everything up to the last copy shares one try, so one failing statement skips the
            // rest of this block and is only logged.
            dropTable(db, "attendance");
            dropTable(db, "months_locked");
            dropTable(db, "adjustments");

            renameTable(db, "service");
            renameTable(db, "interested");
            renameTable(db, "returnvisits");
            renameTable(db, "goals");
            renameTable(db, "notes");
            renameTable(db, "publishers");
            renameTable(db, "publishers_groups");

            //create tables...
            strSQL = "create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,LastName text null collate nocase,Disabled integer null,IdContact text null,thumbnailUri text null,Notes text null) ";
            db.execSQL(strSQL);

            strSQL = "create table service(_id integer primary key autoincrement, IsNew int null,idPublisher integer not null, idGroup integer not null, Day int not null,Month int not null,Year int not null,Hours integer not null, Minutes integer not null, IsRounding integer null, Miles integer null, Magazines integer null, Brochures integer null, Books integer null, ReturnVisits integer null, ReturnVisitsNames text null, BibleStudies integer null, BibleStudiesNames text null, Placements integer null, Video integer null, Notes text not null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ";
            db.execSQL(strSQL);

            strSQL = "create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Student integer not null,Favorite integer null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, LastReturnVisit integer null,Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );";
            db.execSQL(strSQL);

            strSQL = "create table returnvisits(_id integer primary key autoincrement, idPublisher integer not null, idInterested integer not null, idService integer null, IsNew int null,Day int not null,Month int not null,Year int not null,Hour text null,Description text null collate nocase,BibleStudy integer not null,ReturnVisit integer not null,DayNext int null,MonthNext int null,YearNext int null,HourNext text null,DescriptionNext text null collate nocase,Remind int null,TurnedOffNotif int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ";
            db.execSQL(strSQL);

            strSQL = "create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ";
            db.execSQL(strSQL);

            strSQL = "create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ";
            db.execSQL(strSQL);

            // Publishers are copied first, since every later copy keeps only rows whose
            // idPublisher is in the new publishers table. The where text starts with a space
            // because copyTableFromTmp appends it directly after the table name.
            copyTableFromTmp(db, "publishers", "_id, FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes ",
                    " WHERE IsMonthly =? Or Favorite =?",
                    new String[]{"0", "1"});

            // These copies use the same column list on both sides of the INSERT ... SELECT, so
            // each TMP_ table must hold every listed column.
            copyTableFromTmpForPublishers(db, "interested",
                    "_id, idPublisher, FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes");

            copyTableFromTmpForPublishers(db, "returnvisits",
                    "_id, idPublisher, idInterested, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes");

            copyTableFromTmpForPublishers(db, "goals",
                    "idPublisher, Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes");

            copyTableFromTmpForPublishers(db, "notes", "idPublisher, Year, Month, Notes");
        } catch (Exception error) {
            ErrorReporter.log(error);
        }

        // old LDC hours are merged into the service hours and mark the entry's group
        try {
            // Runs in its own try so service rows are still attempted when the block above failed.
            // Example: Hours 2, Minutes 30, HoursLDC 3, MinutesLDC 0 become Hours 5, Minutes 30
            // with idGroup 1; with both LDC values NULL or 0 the row stays at Hours 2, Minutes 30
            // with idGroup 0. Minutes are summed without carrying into hours.
            strSQL = "INSERT INTO service (_id, IsNew,idPublisher, idGroup, Day,Month,Year,Hours, Minutes, IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes)"
                    + "  SELECT _id, IsNew,idPublisher, " +
                    "Case When IFNULL(HoursLDC, 0) + IFNULL(MinutesLDC, 0)>0 Then 1 Else 0 End, " +
                    "Day,Month,Year,IFNULL(Hours, 0) + IFNULL(HoursLDC, 0), IFNULL(Minutes, 0) + IFNULL(MinutesLDC, 0), IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes " +
                    " FROM TMP_service " +
                    "WHERE idPublisher IN (Select _id From publishers)";
            db.execSQL(strSQL);
        } catch (Exception error) {
            ErrorReporter.log(error);
        }
    }

    /**
     * Returns the publisher's service entries for the period that buildServiceWhere and
     * buildServiceArgs describe for nPeriodType. isDetailedReport gives one row per entry, joined
     * with its group; otherwise the monthly summaries of getMonthlySummaries are wrapped in a
     * ReportCursor. On any error the error is reported and null is returned, so callers must check
     * for null.
     */
    private Cursor queryServiceRecords(DateUtils.DateValue date, int nPeriodType, boolean isDetailedReport, boolean isSchoolReady) {
        StringBuilder sbSQL;

        try {
            sbSQL = new StringBuilder(buildServiceWhere(date, nPeriodType));

            String[] args = buildServiceArgs(date, nPeriodType);

            String strDescription;
            // isSchoolReady picks ascending order; otherwise every sort key gets DESC, newest
            // first.
            if (isSchoolReady) strDescription = "";
            else strDescription = " DESC";

            if (isDetailedReport) {
                DatabaseHelper.ColumnList cols = buildServiceQuery();
                addGroupNameColumn(cols, "GroupDesc");
                cols.addTableColumn("service_groups", "Option", "Option");

                // The inner join drops entries whose idGroup has no service_groups row.
                return rawQuery(new StringBuilder().append(" SELECT ").append(cols).append(" FROM ").append("service")
                        .append(innerJoin("service", "service_groups", "idGroup", "_id")).append(" WHERE ")
                        .append(sbSQL).append(" ORDER BY ").append("Year").append(strDescription).append(",").append("Month")
                        .append(strDescription).append(",").append("Day").append(strDescription).append(",").append("service").append(".")
                        .append("_id").append(strDescription).toString(), args);
            } else {
                // The summary path reuses the same where text and arguments for both of its
                // passes.
                List listRecords = getMonthlySummaries(sbSQL, args, strDescription);
                return new ReportCursor(listRecords);
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);

            return null;
        }
    }

    /**
     * Builds the publisher-and-period condition for alias and appends its arguments to args in
     * placeholder order, so the caller has to pass that same list to the query. The first argument
     * is the current publisher's id. A single month uses buildConditionSql with amount 1; a span
     * uses the afterMonthDefault and beforeMonthDefault bounds with the partial date arguments of
     * from, then of to.
     */
    private StringBuilder buildPublisherWhereClause(DateUtils.DateValue from, DateUtils.DateValue to, List args, String alias) {
        StringBuilder sql = new StringBuilder();
        sql.append(alias);
        sql.append(".");
        sql.append("idPublisher");
        sql.append("=?");

        // Added first because the idPublisher placeholder comes first in the text.
        args.add(CommonUtils.longToString(Long.valueOf(currentReport.getId())));

        if (from.isSameMonth(to)) {
            sql.append(buildConditionSql(alias, from, 1));

            addAll(args, getColumnArgs(from, 1));
        } else {
            sql.append("   AND ");
            sql.append(DatabaseHelper.afterMonthDefault(alias));
            sql.append("   AND ");
            sql.append(DatabaseHelper.beforeMonthDefault(alias));

            addAll(args, DatabaseHelper.toPartialDateArgs(from));
            addAll(args, DatabaseHelper.toPartialDateArgs(to));
        }
        return sql;
    }

    /**
     * Second stage of the rebuild (upgrade step 1502): brings back data of publishers that
     * recreateSchema left out, storing each id negated so it cannot collide with a kept row.
     * Example: TMP publisher 7, left out but owning interested rows, becomes publisher -7, and its
     * interested row 12 becomes row -12 with idPublisher -7. Each insert skips rows already
     * present, plain or negated, and keeps only rows whose negated publisher now exists, so the
     * order publishers, interested, returnvisits, goals, notes, service matters.
     */
    private void restoreFromTempTables(Context context, SQLiteDatabase db) {
        String strSQL;

        try {
            strSQL = "INSERT INTO publishers (_id, " +
                    "FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes " +
                    ")  SELECT - _id, " +
                    "FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes " + " FROM TMP_" +
                    "publishers" + " WHERE Not _id IN (Select _id From " + "publishers" +
                    ") AND _id IN (Select " + "idPublisher" + "            From TMP_" +
                    "interested" + "      UNION Select " + "idPublisher" +
                    "            From TMP_" + "returnvisits" + "      UNION Select " +
                    "idPublisher" + "            From TMP_" + "service" +
                    "            Where IsMonthly = ?)";

            // The IsMonthly test belongs only to the last SELECT of the UNION: service rows count
            // only with IsMonthly 0, while any interested or return-visit row is enough to bring a
            // publisher back.
            db.execSQL(strSQL, new String[]{"0"});

            // Both the plain and the negated id are checked, so a row copied by recreateSchema or
            // by an earlier run of this step is not inserted twice.
            strSQL = "INSERT INTO interested (_id, idPublisher, " +
                    "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes" +
                    ")  SELECT - _id, - idPublisher, " +
                    "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes" +
                    " FROM TMP_" + "interested" + " WHERE Not  _id IN (Select _id From " +
                    "interested" + ")   AND Not -_id IN (Select _id From " + "interested" +
                    ")   AND " + "- idPublisher" + " IN (Select _id From " + "publishers" +
                    ")";

            db.execSQL(strSQL);

            // idInterested is negated as well, matching the negated interested ids written by the
            // previous statement.
            strSQL = "INSERT INTO returnvisits (idInterested, idPublisher, " +
                    "_id, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes" +
                    ")  SELECT - idInterested, - idPublisher, " +
                    "- _id, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes" +
                    " FROM TMP_" + "returnvisits" + " WHERE Not  _id IN (Select _id From " +
                    "returnvisits" + ")   AND Not -_id IN (Select _id From " + "returnvisits" +
                    ")   AND " + "- idPublisher" + " IN (Select _id From " + "publishers" +
                    ")";
            db.execSQL(strSQL);

            // goals has no single id; a row is skipped when the negated publisher already has a
            // goal for that Year and Month, which keeps the (idPublisher, Year, Month) primary key
            // unique.
            strSQL = "INSERT INTO goals (idPublisher, " +
                    "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes" +
                    ")  SELECT - idPublisher, " +
                    "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes" +
                    " FROM TMP_" + "goals" + " t WHERE Not EXISTS (Select 1 From " + "goals" +
                    " g Where g.idPublisher = - t.idPublisher And g.Year = t.Year And g.Month = t.Month)   AND " +
                    "- t.idPublisher" + " IN (Select _id From " + "publishers" + ")";
            db.execSQL(strSQL);

            strSQL = "INSERT INTO notes (idPublisher, " +
                    "Year, Month, Notes" + ")  SELECT - idPublisher, " +
                    "Year, Month, Notes" + " FROM TMP_" + "notes" + " t WHERE Not EXISTS (Select 1 From " + "notes" +
                    " n Where n.idPublisher = - t.idPublisher And n.Year = t.Year And n.Month = t.Month) AND " +
                    "- t.idPublisher" + " IN (Select _id From " + "publishers" + ")";
            db.execSQL(strSQL);

            // Same merge of the LDC columns as recreateSchema. Only the plain _id is checked here,
            // so entries already copied by recreateSchema are skipped.
            strSQL = "INSERT INTO service (_id, IsNew,idPublisher, idGroup, Day,Month,Year,Hours, Minutes, IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes)" +
                    "  SELECT -_id, IsNew,-idPublisher, " +
                    "Case When IFNULL(HoursLDC, 0) + IFNULL(MinutesLDC, 0)>0 Then 1 Else 0 End, " +
                    "Day,Month,Year,IFNULL(Hours, 0) + IFNULL(HoursLDC, 0), IFNULL(Minutes, 0) + IFNULL(MinutesLDC, 0), IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes " +
                    " FROM TMP_service " +
                    "WHERE Not _id IN (Select _id From service) " +
                    "AND - idPublisher IN (Select _id From publishers)";

            db.execSQL(strSQL);
        } catch (Exception error) {
            ErrorReporter.log(error);
        }
    }

    /**
     * The Disabled argument is "1" only when a selection exists and is the disabled one. A null
     * selection lists the active publishers.
     */
    private String[] buildMonthlyArgs(String strFilter, CommonUtils.GroupSelection selection) {
        // The one Disabled value fills the single Disabled placeholder of
        // buildPublisherDisabledWhere; buildArgsPlain combines it with the arguments of the search
        // text.
        List<String> args = new ArrayList<>();

        if (selection != null && selection.isDisabled()) args.add("1");
        else args.add("0");

        return buildArgsPlain(strFilter, args.toArray(new String[0]));
    }

    /**
     * Three placeholders, publisher, Year and Month, in the order that the three-value buildArgs
     * and defaultArgs produce; goals and notes rows are looked up, updated and deleted with it.
     */
    private String buildPeriodWhereClause() {
        StringBuilder sbSQL = new StringBuilder("idPublisher");

        sbSQL.append("=?");
        sbSQL.append(" AND ");
        sbSQL.append("Year");
        sbSQL.append("=?");
        sbSQL.append(" AND ");
        sbSQL.append("Month");
        sbSQL.append("=?");

        return sbSQL.toString();
    }

    /**
     * Arguments for buildInterestedWhere. The extras follow its clause order: "1" for the Favorite
     * placeholder only in follow-up mode 1 (modes 2 and 3 have no placeholder), then the Student
     * value when one is given. buildArgs merges them with the search and group arguments.
     */
    private String[] buildFilterArgs(String strFilter, CommonUtils.GroupSelection selection, int iMonthFilter, Boolean favoriteFilter) {
        List<String> args = new ArrayList<>();

        if (iMonthFilter == 1) args.add("1");

        // This value fills the Student placeholder that buildInterestedWhere adds when its studies
        // argument is non-null.
        if (favoriteFilter != null) args.add(CommonUtils.booleanObjToString(favoriteFilter));

        return buildArgs(strFilter, selection, args.toArray(new String[0]));
    }

    /**
     * Column suffixes: upgrade step 1102 appends them to Placements and Video, giving adjustments
     * columns such as PlacementsPA and VideoPR.
     */
    public static String PIONEER_AUXILIARY_CODE = "PA";
    public static String PIONEER_REGULAR_CODE = "PR";

    /**
     * Ids at or below -100 stand for a whole month rather than a row: buildReportQuery writes -100
     * minus the month as the summary _id, and queryService turns such an id back into a date
     * through shiftServiceMonth. Example: -103 is special, -99 is not.
     */
    public static boolean isSpecialId(long id) {
        return id <= -100L;
    }

    /**
     * Builds the goal state for current. It loads up to two goal rows of the publisher, one for
     * the key TimeCredit(current, 5) and one for TimeCredit(current, 1); with queryType 5 only the
     * first is asked for. The first row read sets periodType and is passed to readGoals, which
     * runs computeGoalProgress. Errors are reported and the partly filled query is still returned,
     * never null.
     */
    private ReportQuery loadGoal(DateUtils.DateValue current, final int queryType, final GroupEntry entry) {
        Cursor goals = null;
        final ReportQuery query = new ReportQuery();
        try {
            query.filter = current;
            query.queryType = queryType;

            final List<String> args = new ArrayList<>();
            ReportHelper.TimeCredit nextYear = new ReportHelper.TimeCredit(current, 5);
            ReportHelper.TimeCredit nextMonth = new ReportHelper.TimeCredit(current, 1);
            final StringBuilder where = new StringBuilder("idPublisher");
            where.append("=?");
            args.add(CommonUtils.longToString(currentReport.getId()));

            where.append(" AND (("); //$NON-NLS-1$
            where.append("Year");
            where.append("=?");
            where.append(" And "); //$NON-NLS-1$
            where.append("Month");
            where.append("=?");
            where.append(")");
            // The type-5 pair comes first, so its two arguments precede those of the type-1 pair,
            // as the placeholders do.
            args.add(CommonUtils.integerToString(nextYear.year));
            args.add(CommonUtils.integerToString(nextYear.month));

            // For queryType 5 only the type-5 row is wanted, so the second pair and its two
            // arguments are left out together.
            if (queryType != 5) {
                where.append(" Or ("); //$NON-NLS-1$
                where.append("Year");
                where.append("=?");
                where.append(" And "); //$NON-NLS-1$
                where.append("Month");
                where.append("=?");
                where.append(")");
                args.add(CommonUtils.integerToString(nextMonth.year));
                args.add(CommonUtils.integerToString(nextMonth.month));
            }

            where.append(")"); //$NON-NLS-1$

            // Sorted by Month descending, so with two rows the one with the larger Month value is
            // read first and decides periodType.
            goals = queryByList("goals", goalsColumnsQuery().toArray(), where.toString(), args, "Month Desc", null); //$NON-NLS-1$
            if (goals != null) {
                if (goals.moveToFirst()) {

                    // The first row takes the type-5 key's type when its Month equals that key's
                    // month, and the type-1 key's type otherwise.
                    if (goals.getInt(goals.getColumnIndexOrThrow("Month")) == nextYear.month)
                        query.periodType = nextYear.type;
                    else
                        query.periodType = nextMonth.type;

                    readGoals(current, queryType, entry, query, goals);
                    // True only when the row read gave periodType 5 and pioneer type 2.
                    final boolean isPioneer = query.isFinalTypeTwo();

                    // The month difference is filled only for a pioneer row, outside type 5, and for a
                    // past date.
                    if (isPioneer && queryType != 5) {
                        // Only dates before today are prorated; for today or later monthDifference
                        // stays as readGoals left it.
                        if (current.isBefore(DateUtils.today()))
                        {
                            // Service plus credited minutes of current's month for this publisher.
                            MinuteTotals total = sumServiceMinutes(current);
                            int nMinutes = PioneerHoursFragment.goalHoursFor(current, query.pioneerType, false);
                            float fMonthFactor = current.day / (float) DateUtils.daysInMonth(current.year, current.month);

                            // Example: goalHoursFor returns 50 hours and current is day 15 of a
                            // 30-day month, so the factor is 0.5 and 3000 × 0.5 = 1500 minutes are
                            // expected; with 1600 minutes done, monthDifference is +100.
                            query.monthDifference = new DateUtils.ReportCounts(total.total() - (int) ((nMinutes * 60) * fMonthFactor));
                        }
                    } else if (goals.moveToNext()) {
                        // When the first row was the monthly one, a second row with pioneer type 2
                        // is read on its own to get the year's difference.
                        final boolean isPioneer2 = goals.getInt(goals.getColumnIndexOrThrow("Pioneer")) == 2;
                        if (isPioneer2) {
                            // A separate query of type 5 is loaded, and only its year difference is
                            // copied over, so the other fields of query stay untouched.
                            final ReportQuery yearQuery = new ReportQuery();
                            yearQuery.filter = current;
                            yearQuery.periodType = 5;
                            yearQuery.queryType = 5;

                            readGoals(current, 5, entry, yearQuery, goals);

                            query.yearDifference = yearQuery.yearDifference;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        } finally {
            FileUtils.closeQuietly(goals);
        }
        return query;
    }

    /**
     * Range arguments for yesterday's date, used by the reminder filter of reminderWhereClause.
     * addDays changes the value returned by today() in place before it is converted.
     */
    private static String[] getServiceColumns() {
        DateUtils.DateValue val = DateUtils.today();
        val.addDays(-1);
        return toRangeDateArgs(val);
    }

    /**
     * Sets Student to 1; insertReturnVisit calls it when a visit is flagged both as a return visit
     * and as a Bible study.
     */
    private boolean markStudent(long id) {
        ContentValues cv = new ContentValues();
        cv.put("Student", 1);

        return updateById("interested", cv, id);
    }

    private String interestedFullNameSql() {
        return lastFirstNameOf("interested");
    }

    /**
     * Arguments for studyOrVisitWhereClause: the service id, plus the pending marker -1 unless the
     * id is itself -1, when the clause has a single placeholder. Example: 42 gives ["42", "-1"];
     * -1 gives ["-1"].
     */
    private List<String> buildIdArgs(long id) {
        List<String> args = new ArrayList<>();
        args.add(CommonUtils.longToString(id));
        if (id != -1L) {
            args.add(CommonUtils.integerToString(-1));
        }
        return args;
    }

    private String getPublishersQuery() {
        return publisherFullNameSql(context);
    }

    /**
     * Adds the IsNew value last, after the service id arguments, matching newStatusWhereClause,
     * whose IsNew placeholder follows the idService ones. Example: (42, true) gives ["42", "-1",
     * "1"].
     */
    private List<String> buildIdArgsWithFlag(long id, boolean flag) {
        List<String> args = buildIdArgs(id);
        if (flag) {
            args.add("1"); //$NON-NLS-1$
        } else {
            args.add("0"); //$NON-NLS-1$
        }
        return args;
    }

    /**
     * Full-name SQL expression for the publishers table, as built by lastFirstNameSql for this
     * context.
     */
    private static String publisherFullNameSql(Context context) {
        return lastFirstNameSql(context, "publishers");
    }

    /**
     * UPDATE that points each interested row's LastReturnVisit at its newest return visit, newest
     * by Year, Month, Day and then Hour, all descending. Visits whose idService equals the first
     * argument are ignored, while visits with NULL idService count. An interested row with no
     * matching visit gets NULL. Callers append a WHERE clause to limit the rows and pass the
     * excluded idService first; executeWhereDelete and step 1080 pass 0.
     */
    private static StringBuilder buildLastReturnVisitUpdate() {
        return new StringBuilder()
                .append("UPDATE ").append("interested").append(" Set ").append("LastReturnVisit") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(" = ").append("(SELECT ").append("_id").append(" FROM ").append("returnvisits") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(" WHERE ").append("idInterested").append("=").append("interested").append(".").append("_id") //$NON-NLS-1$//$NON-NLS-2$
                .append("   AND (").append("returnvisits").append(".").append("idService").append("<>?") //$NON-NLS-1$//$NON-NLS-2$
                .append("         Or ").append("returnvisits").append(".").append("idService").append(" Is Null) ") //$NON-NLS-1$ //$NON-NLS-2$
                .append(" ORDER BY ").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC ") //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                .append(" LIMIT 1)");
    }

    /**
     * WHERE text for the interested lists. The search part comes first, then either the
     * selection's group filter or, with no selection, only enabled rows. nNeedFollowup 1 asks for
     * favorites, 2 for rows whose last visit has a next day set, 3 for rows without one; any other
     * value adds nothing. studies adds a Student test. Modes 2 and 3 refer to returnvisits, so the
     * query must join the last visit, as queryInterested does.
     */
    private StringBuilder buildInterestedWhere(String searchText, CommonUtils.GroupSelection selection,
            int nNeedFollowup, Boolean studies) {
        final StringBuilder where = new StringBuilder();
        where.append(buildSearchWhere(searchText, lastFirstNameOf("interested"), "interested".concat(".").concat("Street"), "interested".concat(".").concat("City"), "interested_groups".concat(".").concat("Name"))); //$NON-NLS-1$
        if (selection != null) {
            selection.appendGroupFilter(where, "interested"); //$NON-NLS-1$
        } else {
            where.append(" AND "); //$NON-NLS-1$
            where.append("interested");
            where.append(".");
            where.append("Disabled");
            where.append("=0"); //$NON-NLS-1$
        }
        switch (nNeedFollowup) {
        case 1: // favorites
            where.append(" AND ").append("interested").append(".").append("Favorite").append("=?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            break;
        case 2:
            where.append(" AND Not ").append("returnvisits").append(".").append("Day").append("Next").append(" Is Null "); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            break;
        case 3:
            where.append(" AND ").append("returnvisits").append(".").append("Day").append("Next").append(" Is Null "); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            break;
        }

        if (studies != null) {
            where.append(" AND "); //$NON-NLS-1$
            where.append("interested").append(".").append("Student").append("=?"); //$NON-NLS-1$
        }

        // trimLeadingAnd is applied because every part after the search text begins with " AND ".
        return trimLeadingAnd(where);
    }

    /**
     * Links return visits to service entry id and stamps them with its date, the current publisher
     * and IsNew 0. LastReturnVisit is recomputed first through deleteByService, while the visits
     * still carry their old idService. With clearPioneerService only pending visits (idService -1)
     * are linked, as for a new entry; otherwise visits already linked to id are updated too.
     * Returns the update's result.
     */
    private boolean saveReturnVisit(long id, DateUtils.DateValue value, boolean clearPioneerService) {
        deleteByService(id, clearPioneerService);

        ContentValues cv = new ContentValues();
        cv.put("idService", id);
        value.putValues(cv, "");
        cv.put("idPublisher", currentReport.getId());
        cv.put("IsNew", 0);

        if (clearPioneerService) {
            return updateByColumn("returnvisits", cv, "idService", -1L);
        } else {
            // The placeholders take -1 and the id, so both pending and already linked visits get
            // the entry's date.
            return updateWhere("returnvisits", cv,
                            "idService".concat(" IN (?,?)"),
                    CommonUtils.integerToString(-1),
                    CommonUtils.longToString(id));
        }
    }

    /**
     * Sums service time per Year and Month under the given WHERE text and arguments: ordinary time
     * from groups with Option 0, limited credit from Option 1 and unlimited credit from Option 2,
     * each as Hours × 60 + Minutes. minutes adds up the ordinary time; credit adds computeHours
     * per month. Entries without a matching group fall in no sum. Errors are reported and the
     * totals gathered so far are returned.
     */
    private MinuteTotals sumMinutes(String where, String[] args) {
        Cursor recordset = null;
        final MinuteTotals totalTime = new MinuteTotals();

        try {
            totalTime.minutes = 0;
            totalTime.credit = 0;
            final StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append("Year").append(",");
            sql.append("Month").append(",");
            sql.append(" Sum(Case When ");
            sql.append("service_groups").append(".");
            sql.append("Option").append("=").append(0);
            sql.append("     Then ").append("Hours").append(" * 60 + ").append("Minutes");
            sql.append(" Else 0 End) AS ").append("Minutes").append(","); //$NON-NLS-1$
            sql.append(" Sum(Case When ");
            sql.append("service_groups").append(".");
            sql.append("Option").append("=").append(1);
            sql.append("     Then ").append("Hours").append(" * 60 + ").append("Minutes");
            sql.append(" Else 0 End) AS ").append("MinutesCreditLimited").append(",");
            sql.append(" Sum(Case When ");
            sql.append("service_groups").append(".");
            sql.append("Option").append("=").append(2);
            sql.append("     Then ").append("Hours").append(" * 60 + ").append("Minutes");
            sql.append(" Else 0 End) AS ").append("MinutesCreditLimitless");
            sql.append(" FROM ").append("service").append(leftJoin("service", "service_groups", "idGroup", "_id"));
            sql.append(" WHERE ").append(where);
            // Grouping by month is what lets computeHours cap each month's limited credit on its
            // own.
            sql.append(" GROUP BY ").append("Year").append(",").append("Month");
            recordset = rawQuery(sql.toString(), args);

            if (recordset != null && recordset.moveToFirst()) {
                final int yearIndex = recordset.getColumnIndexOrThrow("Year");
                final int monthIndex = recordset.getColumnIndexOrThrow("Month");
                final int minutesIndex = recordset.getColumnIndexOrThrow("Minutes");
                final int minutesCreditLimitedIndex = recordset.getColumnIndexOrThrow("MinutesCreditLimited");
                final int minutesCreditLimitlessIndex = recordset.getColumnIndexOrThrow("MinutesCreditLimitless");

                do {
                    int nMinutes = recordset.getInt(minutesIndex);
                    totalTime.minutes += nMinutes;
                    // Example: if goalHoursFor gives 50 hours (3000 minutes), a month with 2400
                    // ordinary, 1200 limited and 60 unlimited minutes adds 2400 to minutes and
                    // min(1200, 3000 − 2400) + 60 = 660 to credit.
                    totalTime.credit += computeHours(new DateUtils.DateValue(recordset.getInt(yearIndex), recordset.getInt(monthIndex), 1), nMinutes, recordset.getInt(minutesCreditLimitedIndex), recordset.getInt(minutesCreditLimitlessIndex));
                } while (recordset.moveToNext());
            }

        } catch (final Exception e) {
            ErrorReporter.report(e, context);
        } finally {
            if (recordset != null) {
                recordset.close();
            }
        }
        return totalTime;
    }

    /**
     * Inserts a service entry for idPublisher. Passing -1 as report id makes buildServiceValues
     * collect names only when the visit or study counts are above 0. After a successful insert,
     * pending return visits are linked to the new id and visits marked with idService 0 are
     * deleted; when the insert fails (-1) the visits stay untouched.
     */
    private long insertService(DateUtils.DateValue value, int hours, int minutes, long idGroup, int miles,
            int placements, int video, int returnVisits, int bibleStudies, String notes,
                               long idPublisher) {
        ContentValues cv = buildServiceValues(-1L, value, hours, minutes, idGroup, miles, placements, video,
                returnVisits, bibleStudies, notes);

        cv.put("idPublisher", idPublisher);
        long id = insertInto("service", cv);
        if (id != -1L) {
            saveReturnVisit(id, value, true);
            // Visits set to idService 0, for example by detachReturnVisitFromService or
            // resetServiceReturnVisits, are removed only at this point.
            deleteWhereId("returnvisits", "idService", 0L);
        }
        return id;
    }

    /**
     * Condition on table.idPublisher plus the period test from buildConditionSql; buildArgs(value,
     * amount, id) yields the matching arguments, id first.
     */
    private String buildPublisherWhere(String table, DateUtils.DateValue value,
                                       int amount) {
        return table + ".idPublisher=?" + buildConditionSql(table, value, amount);
    }

    /**
     * Moves every return visit whose idService equals lastId to idService, which may be null to
     * unlink them.
     */
    private boolean linkReturnVisit(long lastId, Long idService) {
        ContentValues cv = new ContentValues();
        cv.put("idService", idService);

        return updateByColumn("returnvisits", cv, "idService", lastId);
    }

    /**
     * Minutes of current's month, period type 1, for the current publisher.
     */
    private MinuteTotals sumServiceMinutes(DateUtils.DateValue current) {
        return sumMinutes(buildServiceWhere(current, 1), buildServiceArgs(current, 1));
    }

    /**
     * WHERE text for the publisher list: the search clause, then a Disabled placeholder filled by
     * buildMonthlyArgs.
     */
    private StringBuilder buildPublisherDisabledWhere(String search,
            CommonUtils.GroupSelection selection) {
        final StringBuilder sql = trimLeadingAnd(new StringBuilder().append(buildSearchClause("publishers", search, false)).append(" AND ").append("publishers").append(".").append("Disabled")
                .append("=?"));
        return sql;
    }

    /**
     * Minutes for one day of the current publisher: dateMatchClause tests the full date against
     * toDateArgs(value). computeGoalProgress uses it to subtract what is already reported today.
     */
    private MinuteTotals sumTotalsForService(DateUtils.DateValue value) {
        List<String> args = new ArrayList<>();
        args.add(CommonUtils.longToString(currentReport.getId()));

        addAll(args, toDateArgs(value));
        return sumMinutes(new StringBuilder("idPublisher").append("=?").append(" AND ")
                .append(dateMatchClause("service")).toString(),
                toStringArray(args));
    }

    /**
     * Deletes the current publisher's goal row for that year and month; saveGoals calls it for
     * pioneer type -1.
     */
    private boolean removeGoals(int nDeleteStartYear, int nDeleteStartMonth) {
        return deleteRows("goals", buildPeriodWhereClause(),
                defaultArgs(nDeleteStartYear, nDeleteStartMonth));
    }

    /**
     * Two placeholders: the interested id, then an idService value to exclude; visits with NULL
     * idService still match.
     */
    private String getReturnVisitWhere() {
        return new StringBuilder().append("returnvisits").append(".").append("idInterested")
                .append("=?").append(" AND (").append("returnvisits")
                .append(".").append("idService").append("<>?").append(" Or ")
                .append("returnvisits").append(".").append("idService").append(" Is Null)")
                .toString();
    }

    /**
     * Period filter for the return-visit list: publisher, the buildConditionSql period and an
     * excluded idService, in that placeholder order. buildServiceArgsWithDefault supplies -1 last,
     * so pending visits are left out while unlinked ones stay.
     */
    private StringBuilder buildReturnVisitFilter(DateUtils.DateValue value, int amount) {
        return new StringBuilder().append(buildPublisherWhere("returnvisits", value, amount))
                .append(" AND (")
                .append("returnvisits")
                .append(".")
                .append("idService")
                .append("<>?")
                .append(" Or ")
                .append("returnvisits")
                .append(".")
                .append("idService")
                .append(" Is Null)");
    }

    /**
     * Replaces the app's dynamic launcher shortcuts: the first publishers by FullName each get a
     * report shortcut, and the first of them also gets the notify shortcut. The row limit is the
     * per-activity maximum minus one to leave room for that extra shortcut; a maximum of 5 gives
     * four publishers, so 4 report shortcuts plus 1 notify shortcut. No rows means
     * setDynamicShortcuts is not called and the published set stays.
     */
    private static void updateShortcuts(Context context, SQLiteDatabase db) {
        Cursor recordset = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                final ShortcutManager manager = context.getSystemService(ShortcutManager.class);
                // There is no WHERE clause, so disabled publishers are included as well.
                recordset = db.query(false, "publishers", buildPublishersQuery(context).toArray(), null, null, null, null, "FullName", String.valueOf(manager.getMaxShortcutCountPerActivity()-1));
                if (recordset != null && recordset.moveToFirst()) {
                    int nIDIndex = recordset.getColumnIndex("_id");
                    int nFullNameIndex = recordset.getColumnIndex("FullName");
                    boolean bNotify = false;
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    do {
                        ReportHelper.PublisherArgs p = new ReportHelper.PublisherArgs(recordset.getLong(nIDIndex), recordset.getString(nFullNameIndex), true);
                        // Only the first row adds the notify shortcut, and it goes first in the
                        // list.
                        if (!bNotify) {
                            // add notify
                            shortcuts.add(createNotifyShortcut(context, p));
                            bNotify = true;
                        }

                        // add service report
                        shortcuts.add(createDetailShortcut(context, p));

                    } while (recordset.moveToNext());
                    // setDynamicShortcuts replaces the whole published set, so shortcuts of
                    // publishers beyond the limit disappear.
                    manager.setDynamicShortcuts(shortcuts);

                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
        // Closed after the try rather than in finally; errors are caught above, so this line is
        // still reached.
        if (recordset != null) {
            recordset.close();
        }
    }

    /**
     * Condition on service.idPublisher and the period of amount; buildServiceArgs gives the
     * matching arguments.
     */
    private String buildServiceWhere(DateUtils.DateValue value, int amount) {
        return buildPublisherWhere("service", value, amount);
    }

    /**
     * Runs the contact thumbnail migration on publishers, then on interested; both always run, and
     * the result is true only if both return true.
     */
    private boolean checkTables(Context context, SQLiteDatabase db) {
        boolean bPublishersUpdated = migrateContactThumbs(context, db, "publishers");
        return migrateContactThumbs(context, db, "interested") & bPublishersUpdated;
    }

    private MinuteTotals sumMinutesForGroup(DateUtils.DateValue current, long idGroup) {
        return sumMinutes(buildServiceWhere(current, 5), buildArgs(current, 5, idGroup));
    }

    /**
     * Values for a service group. The name is trimmed, and a null name stays null so
     * addGroupNameColumn's fallback label applies for ids 0 to 2.
     */
    private ContentValues buildGroupValues(String groupName, int typeSelected, boolean bDisabled) {
        final ContentValues cv = new ContentValues();
        cv.put("Name", groupName==null?groupName:groupName.trim());
        cv.put("Option", typeSelected);
        cv.put("Disabled", CommonUtils.booleanToInt(bDisabled));
        return cv;
    }

    /**
     * Values for saveInterested's insert or update. Blank text fields and a null contact,
     * thumbnail or group are left out, so an update keeps what is stored for them. Group 0 counts
     * as no group. Student defaults to 0, and Disabled is always written as 0, so saving
     * re-enables the row.
     */
    private ContentValues buildContactValues(String sIdContact, String sThumbnailUri, Long lIdGroup,
            Integer student, String mobile, String home, String work, String email, String street,
            String city, String notes) {
        final ContentValues cv = new ContentValues();
        if (sIdContact != null) {
            cv.put("IdContact", sIdContact);
        }
        if (sThumbnailUri != null) {
            cv.put("thumbnailUri", sThumbnailUri);
        }
        if (lIdGroup != null && lIdGroup == 0)
            lIdGroup = null;
        if (lIdGroup != null) {
            cv.put("idGroup", lIdGroup);
        }
        cv.put("Student", student == null ? 0 : student);
        cv.put("Disabled", 0);
        if (!StringUtils.isEmpty(mobile)) {
            cv.put("PhoneMobile", mobile);
        }
        if (!StringUtils.isEmpty(home)) {
            cv.put("PhoneHome", home);
        }
        if (!StringUtils.isEmpty(work)) {
            cv.put("PhoneWork", work);
        }
        if (!StringUtils.isEmpty(email)) {
            cv.put("Email", email);
        }
        if (!StringUtils.isEmpty(street)) {
            cv.put("Street", street);
        }
        if (!StringUtils.isEmpty(city)) {
            cv.put("City", city);
        }

        if (!StringUtils.isEmpty(notes))
            cv.put("Notes", notes);

        return cv;
    }

    /**
     * Values for insertInterested and updateInterested. Unlike buildContactValues, every column is
     * written, nulls included, so an update clears any field passed as null. Group 0 becomes NULL,
     * names go through trimOrNull, and etPlace writes its own location columns.
     */
    private ContentValues buildPersonValues(String firstName, String lastName, String sIdContact,
            String sThumbnailUri, Long lIdGroup, Integer student, Integer nFavorite,
            Integer nDisabled, String mobile, String home, String work, String email,
            EditTextPlace etPlace, String notes) {
        if (lIdGroup != null && lIdGroup == 0)
            lIdGroup = null;
        final ContentValues cv = new ContentValues();
        cv.put("FirstName", trimOrNull(firstName));
        cv.put("LastName", trimOrNull(lastName));
        cv.put("IdContact", sIdContact);
        cv.put("thumbnailUri", sThumbnailUri);
        cv.put("idGroup", lIdGroup);
        cv.put("Disabled", nDisabled);
        cv.put("Student", student);
        cv.put("Favorite", nFavorite);
        cv.put("PhoneMobile", mobile);
        cv.put("PhoneHome", home);
        cv.put("PhoneWork", work);
        cv.put("Email", email);
        // etPlace must not be null; it writes its columns into the same values object.
        etPlace.putValues(cv);
        cv.put("Notes", notes);
        return cv;
    }

    /**
     * Drops the leading ", " left by the append loop; an empty builder gives null, stored as NULL.
     * Example: ", Ann, Bob" becomes "Ann, Bob".
     */
    private String stripLeadingSeparator(StringBuilder sql) {
        if (sql.length() == 0)
            return null;

        // drop the leading ", "
        return sql.substring(2);
    }

    /**
     * Joins the from_date and to_date resource texts, filled with the formatted start and end,
     * with one space between them.
     */
    private static String buildServiceTitle(Context context, DateUtils.DateValue start,
            DateUtils.DateValue end) {
        final StringBuilder title = new StringBuilder();
        title.append(context.getString(R.string.from_date, DateUtils.formatStartDate(context, start, false)))
                .append(" ")
                .append(context.getString(R.string.to_date, DateUtils.formatEndDate(context, end, false)));

        return title.toString();
    }

    /**
     * Values for a service insert or update. The names of linked Bible studies and return visits
     * are rebuilt from the return visits table when an existing entry is saved or when either
     * count is above 0; otherwise the name columns are not written. queryReturnVisitsForInterested
     * is given "BibleStudy" as its select list, so each row carries that flag and FullName.
     */
    private ContentValues buildServiceValues(long idReport, DateUtils.DateValue value, int hours,
            int minutes, long lGroupId, int nMiles, int nPlacements, int nVideo, int nReturnVisit,
            int nBibleStudies, String notes) {
        final ContentValues cv = new ContentValues();
        value.putValues(cv, "");

        cv.put("Hours", hours);
        cv.put("Minutes", minutes);
        cv.put("idGroup", lGroupId);
        cv.put("Miles", nMiles);
        cv.put("Placements", nPlacements);
        cv.put("Video", nVideo);
        cv.put("ReturnVisits", nReturnVisit);
        cv.put("BibleStudies", nBibleStudies);
        if (idReport != -1L || nReturnVisit > 0 || nBibleStudies > 0) {
            // report names
            StringBuilder namesBS = new StringBuilder();
            StringBuilder namesRV = new StringBuilder();

            // For -1 only pending visits are read; for an existing entry, visits linked to it and
            // pending ones are both read.
            Cursor cursor = queryReturnVisitsForInterested(idReport, "BibleStudy");
            try {
                if (cursor != null && cursor.moveToFirst()) {

                    int nBibleStudyIndex = cursor.getColumnIndex("BibleStudy");
                    int nFullNameIndex = cursor.getColumnIndex("FullName");
                    do {
                        boolean isBibleStudy = cursor.getInt(nBibleStudyIndex) == 1;
                        if (isBibleStudy) {
                            namesBS.append(", ");
                            namesBS.append(cursor.getString(nFullNameIndex));
                        } else {
                            namesRV.append(", ");
                            namesRV.append(cursor.getString(nFullNameIndex));
                        }

                    } while (cursor.moveToNext());
                }
                // Example: visits of Ann (study) and of Bob and Cy (not studies) give
                // BibleStudiesNames "Ann" and ReturnVisitsNames "Bob, Cy"; with no study rows that
                // column is set to NULL.
                cv.put("ReturnVisitsNames", stripLeadingSeparator(namesRV));
                cv.put("BibleStudiesNames", stripLeadingSeparator(namesBS));

            } finally {
                if (cursor != null)
                    cursor.close();
            }

        }
        cv.put("Notes", notes);
        return cv;
    }

    /**
     * Title for an average or statistics block. For period type 5 the dated title is used only
     * when start's key equals today's key, otherwise the statistics label; other types always get
     * the dated title.
     */
    public static String getServiceTitle(Context context, DateUtils.DateValue start, DateUtils.DateValue end,
            int type) {
        if (type == 5) {
            if (DateUtils.today().getKey() == start.getKey())
                return buildServiceTitle(context, start, end);
            else
                return context.getString(R.string.statistics);

        } else {
            return buildServiceTitle(context, start, end);
        }
    }

    /**
     * True when the current publisher has a service entry on that exact day; computeGoalProgress
     * uses it to start counting remaining days from tomorrow when today is already reported.
     */
    private boolean existsService(DateUtils.DateValue value) {
        List<String> args = new ArrayList<>();
        args.add(CommonUtils.longToString(currentReport.getId()));

        addAll(args, toDateArgs(value));
        return countRows("service", "_id", new StringBuilder("idPublisher").append("=?").append(" AND ")
                .append(dateMatchClause("service")).toString(), toStringArray(args)) > 0;
    }

    /**
     * Arguments for buildServiceWhere: the current publisher id, then the period arguments.
     */
    private String[] buildServiceArgs(DateUtils.DateValue value, int amount) {
        return buildArgs(value, amount, currentReport.getId());
    }

    /**
     * Id first, then getColumnArgs for the period, matching the placeholder order of
     * buildPublisherWhere.
     */
    private String[] buildArgs(DateUtils.DateValue value, int amount, long id) {
        final List<String> args = new ArrayList<>();

        args.add(CommonUtils.longToString(id));
        addAll(args, getColumnArgs(value, amount));
        return args.toArray(new String[0]);
    }

    // Adds the entries' times to the totals of their type and joins their descriptions per type.
    private void summarizeEntries(ReportDao.MonthGroups group, ServiceRecord totals) {
        // Folds one month's grouped entries into totals by entry type: 0 into hours and minutes, 1
        // into limited credit, 2 into unlimited credit, 3 into other time; other types are
        // skipped. Each type also collects one formatted line per entry for its notes field.
        // getMonthlySummaries calls it at every month change, the first time with null totals and
        // an empty list, so totals is not read then.
        StringBuilder serviceDetails = null;
        StringBuilder creditDetails = null;
        StringBuilder extraDetails = null;
        // Minutes are added to their own field; the service time (Hours/Minutes columns) is carried
        // into hours. The totals are added to, never reset.
        for (EntryRecord entry : (List<EntryRecord>) group.entries) {
            Context context = this.context;
            // Built before the type test; type 3 builds its own line the same way instead of using
            // this one.
            String line = StringUtils.formatLine(context, entry.name, entry.info.describe(context));
            int type = entry.entryType;
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 3) {
                            continue;
                        }
                        int extraHours = totals.otherHours;
                        DateUtils.ReportCounts duration = entry.info;
                        totals.otherHours = extraHours + duration.hours;
                        totals.otherMinutes += duration.minutes;
                        if (extraDetails == null) {
                            extraDetails = new StringBuilder();
                        } else {
                            extraDetails.append("\n");
                        }
                        Context appContext = this.context;
                        extraDetails.append(StringUtils.formatLine(appContext, entry.name, entry.info.describe(appContext)));
                        continue;
                    }
                    int otherCreditHours = totals.creditLimitlessHours;
                    DateUtils.ReportCounts duration = entry.info;
                    totals.creditLimitlessHours = otherCreditHours + duration.hours;
                    totals.creditLimitlessMinutes += duration.minutes;
                    if (creditDetails == null) {
                        creditDetails = new StringBuilder();
                    } else {
                        creditDetails.append("\n");
                    }
                    creditDetails.append(line);
                    continue;
                }
                int creditHours = totals.creditLimitedHours;
                DateUtils.ReportCounts duration = entry.info;
                totals.creditLimitedHours = creditHours + duration.hours;
                totals.creditLimitedMinutes += duration.minutes;
                if (creditDetails == null) {
                    creditDetails = new StringBuilder();
                } else {
                    creditDetails.append("\n");
                }
                creditDetails.append(line);
                continue;
            }
            int serviceHours = totals.hours;
            DateUtils.ReportCounts duration = entry.info;
            totals.hours = serviceHours + duration.hours;
            totals.minutes += duration.minutes;
            // Only type 0 carries minutes into hours. Example: 3 h 50 plus an entry of 1 h 20
            // gives 4 h 70, then 5 h 10. Credit and other minutes may stay at 60 or more.
            totals.hours += totals.minutes / 60;
            totals.minutes %= 60;
            if (serviceDetails == null) {
                serviceDetails = new StringBuilder();
            } else {
                serviceDetails.append("\n");
            }
            serviceDetails.append(line);
        }
        // The service details are kept only when there is more than one line.
        if (serviceDetails != null && serviceDetails.indexOf("\n") > -1) {
            totals.notesPredication = serviceDetails.toString();
        }
        if (creditDetails != null && creditDetails.length() > 0) {
            totals.notesCredits = creditDetails.toString();
        }
        if (extraDetails != null && extraDetails.length() > 0) {
            totals.notesOthers = extraDetails.toString();
        }
        // Cleared so the next month starts with no entries, because getMonthlySummaries reuses one
        // MonthGroups for every month.
        group.entries.clear();
    }

    /**
     * Service groups with their display name from addGroupNameColumn, sorted by Option and then by
     * that name.
     */
    private Cursor queryServiceGroups(String selection, String[] args) {
        DatabaseHelper.ColumnList columns = new DatabaseHelper.ColumnList("service_groups");
        columns.addColumn("_id");
        addGroupNameColumn(columns, "Name");
        columns.addColumn("Option");
        columns.addColumn("Disabled");
        return queryDatabase(false, "service_groups", columns.toArray(), selection, args, null, null, "Option".concat(",").concat("Name"), null);
    }

    /**
     * Adds "-1" after the period arguments for the idService<>? placeholder of
     * buildReturnVisitFilter.
     */
    private String[] buildServiceArgsWithDefault(DateUtils.DateValue date, int mode) {
        return concatArrayPair(buildServiceArgs(date, mode), new String[]{"-1"});
    }

    /**
     * Reads the cursor's current row into goals and runs computeGoalProgress. The day flags and
     * hours are passed Sunday first, index 0 to 6, and computeGoalProgress indexes them by
     * dayOfWeek(), so both orders must agree. A day counts as planned there only when its hours
     * are above 0.
     */
    private void readGoals(DateUtils.DateValue date, int mode, GroupEntry report, ReportDao.ReportQuery goals, Cursor cursor) {
        goals.pioneerType = cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer"));
        goals.label = cursor.getString(cursor.getColumnIndexOrThrow("Notes"));
        // Goal hours as a ReportCounts with 0 minutes; computeGoalProgress does nothing when it is
        // empty.
        goals.goalHours = new DateUtils.ReportCounts(cursor.getInt(cursor.getColumnIndexOrThrow("Hours")), 0);
        computeGoalProgress(date, mode, report, goals,
                new boolean[]{cursor.getInt(cursor.getColumnIndexOrThrow("Sunday")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("Monday")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("Tuesday")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("Wednesday")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("Thursday")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("Friday")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("Saturday")) == 1},
                new float[]{cursor.getFloat(cursor.getColumnIndexOrThrow("SundayHours")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("MondayHours")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("TuesdayHours")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("WednesdayHours")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("ThursdayHours")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("FridayHours")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("SaturdayHours"))});
    }

    /**
     * Return visits with a next date passing afterDateClause and a Remind value above 0; the
     * arguments come from getServiceColumns.
     */
    private static StringBuilder reminderWhereClause() {
        return afterDateClause("returnvisits", "Next").append(" AND ").append("Remind").append(" > 0 ");
    }

    // Works out how far the publisher is ahead of or behind the goal and what is still needed,
    // spread over the remaining service days of the month or service year.
    private void computeGoalProgress(DateUtils.DateValue date, int mode, GroupEntry report, ReportDao.ReportQuery goals, boolean[] serviceDays, float[] dayHours) {
        // Fills the progress fields of goals. Month totals come from report, year totals from
        // getMinuteTotals. Days with planned hours drive a day-by-day plan; without any, the goal
        // is spread evenly over days or months. The plan may change dayHours in place. Errors are
        // reported and leave the fields already set.
        try {
            // A missing or empty goal leaves every field untouched.
            if (goals.goalHours != null && !goals.goalHours.isEmpty()) {
                boolean yearly = goals.periodType == 5;
                int minutes;
                int credit;
                // periodType 5 measures the whole service year; any other value measures the month
                // of date.
                if (yearly) {
                    MinuteTotals totals = getMinuteTotals(date);
                    minutes = totals.minutes;
                    credit = totals.credit;
                } else {
                    minutes = report.stats.totalMinutes();
                    // Month credit from the limited (type 1) and unlimited (type 2) entries,
                    // capped by computeHours.
                    credit = computeHours(date, minutes, report.durationOne(), report.durationTwo());
                }
                goals.credit = new DateUtils.ReportCounts(0, credit);
                // Example: a 50 h goal is 3000 minutes; 2000 done and 300 credited leave 700. More
                // than the goal is floored to 0.
                int remainingMinutes = goals.goalHours.totalMinutes() - minutes - credit;
                if (remainingMinutes < 0) {
                    remainingMinutes = 0;
                }
                goals.remaining = new DateUtils.ReportCounts(0, remainingMinutes);
                int day = 0;
                int plannedDays = 0;
                int activeDays = 0;
                float plannedHours;
                // Counts service days (activeDays) and those with planned hours above 0
                // (plannedDays). plannedHours is zeroed on each pass, so it leaves the loop at 0.
                while (true) {
                    plannedHours = 0.0F;
                    if (day >= 7) {
                        break;
                    }
                    if (serviceDays[day]) {
                        activeDays++;
                        if (dayHours[day] > 0.0F) {
                            plannedDays++;
                        }
                    }
                    day++;
                }
                if (plannedDays > 0) {
                    int partialPlan;
                    // partialPlan is 1 when some service days have no hours; their share is then
                    // computed below and written into dayHours.
                    if (plannedDays < activeDays) {
                        partialPlan = 1;
                    } else {
                        partialPlan = 0;
                    }
                    if (partialPlan != 0) {
                        // Share the unplanned minutes among the service days without planned hours.
                        int unplannedMinutes = goals.goalHours.totalMinutes();
                        int unplannedDays;
                        if (yearly) {
                            int serviceYear = date.serviceYear();
                            DateUtils.DateValue cursorDate = new DateUtils.DateValue(serviceYear, 8, 1);
                            unplannedDays = 0;
                            // Walks every day of the service year from its first day (DateValue
                            // month 8, day 1): planned days take their hours off the goal,
                            // unplanned service days are counted.
                            while (cursorDate.serviceYear() == serviceYear) {
                                int weekDay = cursorDate.dayOfWeek();
                                if (serviceDays[weekDay]) {
                                    float hoursOfDay = dayHours[weekDay];
                                    if (hoursOfDay > 0.0F) {
                                        unplannedMinutes -= (int) (hoursOfDay * 60.0F);
                                    } else {
                                        unplannedDays++;
                                    }
                                }
                                cursorDate.addDays(1);
                            }
                        } else {
                            DateUtils.DateValue cursorDate = new DateUtils.DateValue(date.year, date.month, 1);
                            unplannedDays = 0;
                            // Same walk over each day of date's month.
                            while (cursorDate.month == date.month) {
                                int weekDay = cursorDate.dayOfWeek();
                                if (serviceDays[weekDay]) {
                                    float hoursOfDay = dayHours[weekDay];
                                    if (hoursOfDay > 0.0F) {
                                        unplannedMinutes -= (int) (hoursOfDay * 60.0F);
                                    } else {
                                        unplannedDays++;
                                    }
                                }
                                cursorDate.addDays(1);
                            }
                        }
                        // Example: a 30 h goal is 1800 minutes; a month with four planned 3 h
                        // Mondays and four unplanned Wednesdays gives 1800 − 4 × 180 = 1080,
                        // divided by 4 is 270 minutes, so each Wednesday gets 4.5 h.
                        float minutesPerDay = (float) unplannedMinutes / unplannedDays;
                        for (int weekDay = 0; weekDay < 7; weekDay++) {
                            if (serviceDays[weekDay] && dayHours[weekDay] == 0.0F) {
                                dayHours[weekDay] = minutesPerDay / 60.0F;
                            }
                        }
                    }
                    // Needed-today is set only when the goal's period contains today.
                    DateUtils.DateValue today = DateUtils.today();
                    int todayWeekDay = today.dayOfWeek();
                    // && binds tighter than ||, so this reads (yearly and same service year) or
                    // (monthly and same month).
                    if (goals.periodType == 5 && goals.filter.serviceYear() == today.serviceYear() || goals.periodType == 1 && goals.filter.isSameMonth(today)) {
                        int todayMinutes = (int) (dayHours[todayWeekDay] * 60.0F);
                        // Set when today has planned minutes, reduced by what is reported today
                        // and floored at 0, or when today is not a service day; a service day
                        // without minutes sets nothing.
                        if (todayMinutes > 0 || !serviceDays[todayWeekDay]) {
                            if (todayMinutes > 0) {
                                todayMinutes -= sumTotalsForService(today).total();
                                if (todayMinutes < 0) {
                                    todayMinutes = 0;
                                }
                            }
                            goals.neededToday = new DateUtils.ReportCounts(todayMinutes);
                        }
                    }
                    // Sums the planned hours from the period's first day up to, but not including,
                    // today: the amount that should be done by now.
                    DateUtils.DateValue dayCursor;
                    if (yearly) {
                        dayCursor = new DateUtils.DateValue(date.serviceYear(), 8, 1);
                    } else {
                        dayCursor = new DateUtils.DateValue(date.year, date.month, 1);
                    }
                    DateUtils.DateValue currentDay = DateUtils.today();
                    while (currentDay.isAfter(dayCursor)) {
                        int weekDay = dayCursor.dayOfWeek();
                        if (serviceDays[weekDay]) {
                            plannedHours += dayHours[weekDay];
                        }
                        dayCursor.addDays(1);
                    }
                    if (partialPlan == 0) {
                        // Scale the planned hours so that the whole period matches the goal.
                        float totalPlanned;
                        // dayCursor continues from today, so the rest of the period is added to
                        // what was summed above.
                        if (yearly) {
                            int serviceYear = date.serviceYear();
                            totalPlanned = plannedHours;
                            while (dayCursor.serviceYear() == serviceYear) {
                                int weekDay = dayCursor.dayOfWeek();
                                if (serviceDays[weekDay]) {
                                    totalPlanned += dayHours[weekDay];
                                }
                                dayCursor.addDays(1);
                            }
                        } else {
                            totalPlanned = plannedHours;
                            while (dayCursor.month == date.month) {
                                int weekDay = dayCursor.dayOfWeek();
                                if (serviceDays[weekDay]) {
                                    totalPlanned += dayHours[weekDay];
                                }
                                dayCursor.addDays(1);
                            }
                        }
                        // Example: 20 h planned up to today, 40 h planned for the whole period and
                        // a 30 h goal give 20 × 30 / 40 = 15 h expected by now.
                        plannedHours = plannedHours * goals.goalHours.hours / totalPlanned;
                    }
                    // Difference is minutes done plus credit minus expected minutes, positive when
                    // more is done than expected. The month value is set only when date is in the
                    // current month.
                    if (yearly) {
                        goals.yearDifference = new DateUtils.ReportCounts(0, minutes + credit - (int) (plannedHours * 60.0F));
                    } else if (date.isSameMonth(currentDay)) {
                        goals.monthDifference = new DateUtils.ReportCounts(0, minutes + credit - (int) (plannedHours * 60.0F));
                    }
                }
                // Counts the service days left, then applies the even split used when no day has
                // planned hours.
                int remainingDays;
                if (yearly) {
                    // A past service year has nothing left: 0 days and 0 months.
                    if (date.serviceYear() < DateUtils.today().serviceYear()) {
                        goals.remainingMonths = 0;
                        remainingDays = 0;
                    } else {
                        DateUtils.DateValue dayCursor;
                        int serviceYear;
                        // A future service year counts from its first day; the current one from
                        // today, or from tomorrow when today already has an entry.
                        if (date.serviceYear() > DateUtils.today().serviceYear()) {
                            dayCursor = new DateUtils.DateValue(date.serviceYear(), 8, 1);
                            serviceYear = dayCursor.serviceYear();
                        } else {
                            dayCursor = DateUtils.today();
                            serviceYear = dayCursor.serviceYear();
                            if (existsService(dayCursor)) {
                                dayCursor.addDays(1);
                            }
                        }
                        remainingDays = 0;
                        while (dayCursor.serviceYear() == serviceYear) {
                            if (serviceDays[dayCursor.dayOfWeek()]) {
                                remainingDays++;
                            }
                            dayCursor.addDays(1);
                        }
                        DateUtils.DateValue today = DateUtils.today();
                        // Even split over twelve months, used only without planned days and for
                        // the current service year.
                        if (plannedDays == 0 && DateUtils.today().serviceYear() == date.serviceYear()) {
                            int monthsPassed = new DateUtils.DateValue(today.serviceYear(), 8, 1).monthsUntil(today);
                            // Example: three months passed leave 9 remaining months.
                            goals.remainingMonths = 12 - monthsPassed;
                            int daysInMonth = DateUtils.daysInMonth(today.year, today.month);
                            float minutesPerMonth = goals.goalHours.totalMinutes() / 12.0F;
                            float minutesPerDay = minutesPerMonth / daysInMonth;
                            int doneMinutes;
                            // In yearly mode the year's time is already known; in monthly mode it
                            // is summed again and the month is compared with its daily share.
                            if (mode == 5) {
                                doneMinutes = minutes + credit;
                            } else {
                                doneMinutes = getMinuteTotals(date).total();
                                if (date.isSameMonth(today)) {
                                    // The month's own counted minutes, credit left out, against
                                    // day × minutesPerDay.
                                    goals.monthDifference = new DateUtils.ReportCounts(report.stats.totalMinutes() - (int) (today.day * minutesPerDay));
                                }
                            }
                            // Example: a 600 h goal is 36000 minutes, 3000 a month; with 3 months
                            // passed and day 10 of a 30-day month, 3000 × 3 + 100 × 10 = 10000
                            // minutes are expected.
                            goals.yearDifference = new DateUtils.ReportCounts(doneMinutes - (int) (minutesPerMonth * monthsPassed + minutesPerDay * today.day));
                            // neededPerMonth needs time still missing and at least two months
                            // left.
                            if (remainingMinutes > 0 && goals.remainingMonths >= 2) {
                                int monthMinutes = sumServiceMinutes(date).total();
                                int monthsLeft = goals.remainingMonths;
                                // When date's month already exceeds an even share, it counts as
                                // covered and the rest is spread over one month fewer. Example:
                                // 6000 left over 4 months is 1500 each; with 2000 done in the
                                // month it becomes 3 months of 2000. If fewer than 2 months remain
                                // then, neededPerMonth stays unset.
                                if (monthMinutes > remainingMinutes / monthsLeft) {
                                    int fewerMonths = monthsLeft - 1;
                                    goals.remainingMonths = fewerMonths;
                                    if (fewerMonths >= 2) {
                                        goals.neededPerMonth = new DateUtils.ReportCounts(0, remainingMinutes / fewerMonths);
                                    }
                                } else {
                                    goals.neededPerMonth = new DateUtils.ReportCounts(0, remainingMinutes / monthsLeft);
                                }
                            }
                        }
                    }
                } else {
                    DateUtils.DateValue dayCursor;
                    // A future month counts from its first day, otherwise from today, or tomorrow
                    // when today has an entry. For a past month the cursor starts outside it, so
                    // remainingDays stays 0.
                    if (date.isAfter(DateUtils.today())) {
                        dayCursor = new DateUtils.DateValue(date.year, date.month, 1);
                    } else {
                        dayCursor = DateUtils.today();
                        if (existsService(dayCursor)) {
                            dayCursor.addDays(1);
                        }
                    }
                    remainingDays = 0;
                    while (dayCursor.isSameMonth(date)) {
                        if (serviceDays[dayCursor.dayOfWeek()]) {
                            remainingDays++;
                        }
                        dayCursor.addDays(1);
                    }
                    DateUtils.DateValue today = DateUtils.today();
                    // Even split within the current month when no day has planned hours.
                    if (plannedDays == 0 && date.isSameMonth(today)) {
                        int scheduledDays;
                        int passedDays;
                        // With 1 to 6 service days only those days count; with none or all seven,
                        // every calendar day does.
                        if (activeDays > 0 && activeDays < 7) {
                            DateUtils.DateValue monthDay = new DateUtils.DateValue(today.year, today.month, 1);
                            scheduledDays = 0;
                            passedDays = 0;
                            while (monthDay.isSameMonth(today)) {
                                if (serviceDays[monthDay.dayOfWeek()]) {
                                    scheduledDays++;
                                    if (today.isAfter(monthDay)) {
                                        passedDays++;
                                    }
                                }
                                monthDay.addDays(1);
                            }
                        } else {
                            scheduledDays = DateUtils.daysInMonth(today.year, today.month);
                            passedDays = today.day;
                        }
                        float minutesPerDay = (float) goals.goalHours.totalMinutes() / scheduledDays;
                        // Example: a 50 h goal is 3000 minutes over 20 scheduled days, 150 a day;
                        // with 8 days passed 1200 are expected, so 1300 done gives +100.
                        goals.monthDifference = new DateUtils.ReportCounts(minutes + credit - (int) (minutesPerDay * passedDays));
                    }
                }
                goals.remainingDays = remainingDays;
                if (plannedDays == 0) {
                    // Rounded up so the daily amount reaches the goal. Example: 700 minutes over 6
                    // days gives ceil(116.7) = 117. No days left or nothing missing gives 0.
                    int perDay = remainingMinutes > 0 && remainingDays > 0 ? (int) Math.ceil((float) remainingMinutes / remainingDays) : 0;
                    goals.neededPerDay = new DateUtils.ReportCounts(0, perDay);
                }
                return;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

    /**
     * Matches visits flagged as Bible study or as return visit that are linked to secondServiceId
     * or, unless that is -1, still pending with -1. buildIdArgs supplies the matching arguments.
     */
    private StringBuilder studyOrVisitWhereClause(long secondServiceId, boolean bibleStudy) {
        StringBuilder builder = new StringBuilder();
        if (bibleStudy) {
            builder.append("BibleStudy");
            builder.append("=1");
        } else {
            builder.append("ReturnVisit");
            builder.append("=1");
        }
        builder.append("   AND (");
        builder.append("idService");
        builder.append("=?");
        if (secondServiceId != -1L) {
            builder.append(" OR ");
            builder.append("idService");
            builder.append("=?");
        }
        return builder.append(")");
    }

    /**
     * Adds an IsNew test: strictNew needs IsNew equal to the argument, otherwise NULL matches too.
     * The IsNew placeholder comes last, where buildIdArgsWithFlag puts its value.
     */
    private StringBuilder newStatusWhereClause(long secondServiceId, boolean bibleStudy, boolean strictNew) {
        StringBuilder builder = studyOrVisitWhereClause(secondServiceId, bibleStudy);
        if (strictNew) {
            builder.append(" AND ");
            builder.append("IsNew");
            builder.append("=?");
        } else {
            builder.append(" AND (");
            builder.append("IsNew");
            builder.append("=? Or ");
            builder.append("IsNew");
            builder.append(" Is Null)");
        }
        return builder;
    }

    /**
     * Sets the pioneer type on a publisher's goal row, inserting a row with 0 hours and empty
     * notes when updateWhere reports no success. Returns false only when that insert fails.
     */
    private boolean savePioneerType(int year, int month, int pioneerType, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Pioneer", Integer.valueOf(pioneerType));
        boolean updated = updateWhere("goals", values, buildPeriodWhereClause(), buildArgs(year, month, publisherId));
        boolean inserted = true;
        if (updated) {
            return true;
        }
        putPeriodKeysForPublisher(values, year, month, publisherId);
        values.put("Hours", Integer.valueOf(0));
        values.put("Notes", "");
        return insertInto("goals", values) == -1L ? false : inserted;
    }

    /**
     * Span across two calendar years: Year equal to the first argument with Month >= ?, or Year
     * equal to the next argument with Month < ?. getServiceYearTotals fills the five placeholders.
     */
    private StringBuilder serviceYearWhereClause() {
        return new StringBuilder().append("service").append(".").append("idPublisher").append("=?").append(" AND ((")
                .append("service").append(".").append("Year").append("=?").append(" AND ").append("service").append(".")
                .append("Month").append(">=?").append(") OR (").append("service").append(".").append("Year")
                .append("=?").append(" AND ").append("service").append(".").append("Month").append("<?))");
    }

    /**
     * Shortcut id is the publisher id as text; the intents come from a TaskStackBuilder holding
     * the parent stacks of MainActivity and of the ServiceDetailSave intent.
     */
    private static ShortcutInfo createDetailShortcut(Context context, ReportHelper.PublisherArgs publisher) {
        Intent intent = new Intent(context, ServiceDetailSave.class);
        intent.setAction("android.intent.action.VIEW");
        publisher.putInIntent(intent);
        return new ShortcutInfo.Builder(context, String.valueOf(publisher.getId())).setShortLabel(publisher.getName()).setLongLabel(publisher.getName())
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_report))
                .setIntents(TaskStackBuilder.create(context).addParentStack(MainActivity.class)
                .addNextIntentWithParentStack(intent).getIntents()).build();
    }

    private boolean saveNotes(int year, int month, String notes) {
        return savePublisherNotes(year, month, notes, currentReport.getId());
    }

    /**
     * Shortcut id is -1000 minus the publisher id, apart from the report shortcut's ids: publisher
     * 7 gives "-1007". deletePublisher removes both ids.
     */
    private static ShortcutInfo createNotifyShortcut(Context context, ReportHelper.PublisherArgs publisher) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisher.putInIntent(intent);
        // The extra marks the launch as notify mode for MainActivity.
        intent.putExtra("com.service.report.notify", true);
        Intent[] intents = {intent};
        return new ShortcutInfo.Builder(context, String.valueOf(-1000L - publisher.getId()))
                .setShortLabel(context.getString(R.string.shortcut_notify)).setLongLabel(context.getString(R.string.shortcut_notify))
                .setIcon(Icon.createWithResource(context, R.drawable.shortcut_notify)).setIntents(intents).build();
    }

    /**
     * Upsert of a month's notes: update the (publisher, Year, Month) row, insert it when
     * updateWhere reports no success; false only if that insert fails.
     */
    private boolean savePublisherNotes(int year, int month, String notes, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Notes", notes);
        boolean updated = updateWhere("notes", values, buildPeriodWhereClause(), buildArgs(year, month, publisherId));
        boolean inserted = true;
        if (updated) {
            return true;
        }
        putPeriodKeysForPublisher(values, year, month, publisherId);
        return insertInto("notes", values) == -1L ? false : inserted;
    }

    /**
     * Counts Bible studies as distinct interested-year-month keys, so a student counts once per
     * month however many visits there were. Example: student 12 with visits in months 3 and 4
     * gives keys "12.Y.3" and "12.Y.4", a count of 2. The groups list receives the arguments from
     * buildPublisherWhereClause.
     */
    private String bibleStudyCountQuery(DateUtils.DateValue start, DateUtils.DateValue end, List groups) {
        return new StringBuilder().append(" Select Count(DISTINCT ").append("idInterested").append(" \t|| '.' || ")
                .append("returnvisits").append(".").append("Year").append(" \t|| '.' || ").append("returnvisits")
                .append(".").append("Month").append("\t\t\t\t)").append(" FROM ").append("service")
                .append(innerJoin("service", "returnvisits", "_id", "idService")).append(" WHERE ")
                .append(buildPublisherWhereClause(start, end, groups, "returnvisits")).append("   AND ").append("BibleStudy").append("=1")
                .toString();
    }

    private void putPeriodKeys(ContentValues values, int year, int month) {
        putPeriodKeysForPublisher(values, year, month, currentReport.getId());
    }

    /**
     * Interested rows with their group name and the details of the visit their LastReturnVisit
     * points at; the outer join keeps people with no visit, whose visit columns are NULL.
     */
    private Cursor queryInterested(String orderBy, StringBuilder where, String[] args) {
        return rawQuery(new StringBuilder().append(" SELECT ").append(interestedColumnsQuery().toString()).append(",").append("interested_groups")
                .append(".").append("Name").append(" AS ").append("GroupDesc").append(",").append("returnvisits")
                .append(".").append("Year").append(",").append("returnvisits").append(".").append("Month").append(",")
                .append("returnvisits").append(".").append("Day").append(",").append("returnvisits").append(".")
                .append("Hour").append(",").append("returnvisits").append(".").append("Description").append(",")
                .append("returnvisits").append(".").append("DescriptionNext").append(",").append("returnvisits")
                .append(".").append("Year").append("Next").append(",").append("returnvisits").append(".")
                .append("Month").append("Next").append(",").append("returnvisits").append(".").append("Day")
                .append("Next").append(",").append("returnvisits").append(".").append("HourNext").append(",")
                .append("returnvisits").append(".").append("BibleStudy").append(" FROM ").append("interested")
                .append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ").append("interested").append(".")
                .append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id")
                .append(leftJoin("interested", "interested_groups", "idGroup", "_id")).append(" WHERE ")
                .append(where).append(" ORDER BY ").append(orderBy).toString(), args);
    }

    /**
     * grouped is passed as buildReportQuery's isCsv, which adds the notes and goals joins and the
     * month-coded _id. The arguments are appended to groups.
     */
    private String buildServiceReportQuery(DateUtils.DateValue start, DateUtils.DateValue end, List groups, boolean grouped) {
        return buildReportQuery(buildPublisherWhereClause(start, end, groups, "service"), grouped, "");
    }

    private void putPeriodKeysForPublisher(ContentValues values, int year, int month, long publisherId) {
        values.put("idPublisher", Long.valueOf(publisherId));
        values.put("Year", Integer.valueOf(year));
        values.put("Month", Integer.valueOf(month));
    }

	/**
	 * Summary SQL: one row per Year, Month and service group with summed Hours, Minutes, Miles,
	 * Placements, Video and ReturnVisits. With isCsv it also carries the month's notes, its
	 * pioneer type and a month-coded _id. order is appended to the Year and Month sort keys: ""
	 * for ascending or " DESC".
	 */
	private String buildReportQuery(StringBuilder where, boolean isCsv, String order) {
		ColumnList columns = new ColumnList("service");

		columns.addColumn("Year");
		columns.addColumn("Month");
		columns.addSum("Hours");
		columns.addSum("Minutes");
		columns.addSum("Miles");
		columns.addSum("Placements");
		columns.addSum("Video");
		columns.addSum("ReturnVisits");

		columns.addColumn("idGroup");
		addGroupNameColumn(columns, "GroupDesc");
		columns.addTableColumn("service_groups", "Option", "Option");

		if (isCsv) {
			// Example: Month 5 gives _id -105; isSpecialId accepts it and toMonthIndex turns it
			// back into 5.
			columns.addExpression("-100 -".concat("service").concat(".").concat("Month"), "_id");
			columns.addTableColumn("notes", "Notes", "Notes");
			columns.addTableColumn("goals", "Pioneer", "PioneerReport");
		}

		StringBuilder sql = new StringBuilder();

		sql.append("SELECT ");
		sql.append(columns);
		sql.append(" FROM ");
		sql.append("service");

		sql.append(leftJoin("service", "service_groups", "idGroup", "_id"));

		// goals and notes both have (idPublisher, Year, Month) as primary key, so each join adds
		// at most one row and does not inflate the sums.
		if (isCsv) {
			sql.append(" LEFT OUTER JOIN ");
			sql.append("notes");
			sql.append(" ON ");
			sql.append("service").append(".").append("idPublisher");
			sql.append("=");
			sql.append("notes").append(".").append("idPublisher");

			sql.append(" AND ");
			sql.append("service").append(".").append("Month");
			sql.append("=");
			sql.append("notes").append(".").append("Month");

			sql.append(" AND ");
			sql.append("service").append(".").append("Year");
			sql.append("=");
			sql.append("notes").append(".").append("Year");

			sql.append(" LEFT OUTER JOIN ");
			sql.append("goals");
			sql.append(" ON ");
			sql.append("service").append(".").append("idPublisher");
			sql.append("=");
			sql.append("goals").append(".").append("idPublisher");

			sql.append(" AND ");
			sql.append("service").append(".").append("Month");
			sql.append("=");
			sql.append("goals").append(".").append("Month");

			sql.append(" AND ");
			sql.append("service").append(".").append("Year");
			sql.append("=");
			sql.append("goals").append(".").append("Year");
		}

		sql.append(" WHERE ");
		sql.append(where);

		sql.append(" GROUP BY ");
		sql.append("service").append(".").append("Year");
		sql.append(",");
		sql.append("service").append(".").append("Month");
		sql.append(",");
		sql.append("service").append(".").append("idGroup");
		sql.append(",");
		sql.append("service_groups").append(".").append("Option");
		sql.append(",");
		sql.append("service_groups").append(".").append("Name");
		// The joined Notes and Pioneer are grouped on too so they can be selected next to the
		// sums.
		if (isCsv) {
			sql.append(",");
			sql.append("notes").append(".").append("Notes");
			sql.append(",");
			sql.append("goals").append(".").append("Pioneer");
		}

		sql.append(" ORDER BY ");
		// Only Year and Month take the direction; groups within a month stay in Option and name
		// order.
		sql.append("service").append(".").append("Year").append(order);
		sql.append(",");
		sql.append("service").append(".").append("Month").append(order);

		sql.append(",");
		sql.append("service_groups").append(".").append("Option");
		sql.append(",");
		sql.append("service_groups").append(".").append("Name");

		return sql.toString();
	}

	/**
	 * Runs one statement and drops any error without logging; upgrade steps 1077 and 1078 use it
	 * for CREATE TABLE statements.
	 */
	private void execSqlQuietly(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (Exception ex) {
			// ignored
		}
	}

	/**
	 * SELECT over returnvisits left-joined to interested: the given select list, then FullName,
	 * IdContact and thumbnailUri. alias is appended verbatim before FROM, so it must be empty or
	 * start with a comma, as ", 0 AS Next" does. No WHERE is added; callers append one.
	 */
	private StringBuilder buildInterestedQuery(String queryStatement, String alias) {
		StringBuilder query = new StringBuilder();

		query.append(" SELECT ");
		query.append(queryStatement);

		query.append(",");
		query.append(interestedFullNameSql());
		query.append(" AS ");
		query.append("FullName");

		query.append(",");
		query.append("interested").append(".").append("IdContact").append(" AS ").append("IdContact");

		query.append(",");
		query.append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri");
		query.append(alias);

		query.append(" FROM ");
		query.append("returnvisits");

		query.append("  LEFT OUTER JOIN ");
		query.append("interested");
		query.append(" ON ");
		query.append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");

		return query;
	}

	/**
	 * Offers an import when the app with the checked package name is installed and an Activity can
	 * be found; the dialog is built on the UI thread and OK starts
	 * ImportPreferenceBase.callImport. onCreateDatabase calls it after the schema exists.
	 */
	private void showImportDialog() {
		final Activity activity = ErrorReporter.findActivity(context, false);
		if (activity != null && CommonUtils.isPackageInstalled(context, "com.servico.relatorios")) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setIcon(CommonUtils.getInfoIcon(context))
							.setTitle(R.string.dlg_import)
							.setView(CommonUtils.createCategoryBadgeView(context, CommonUtils.ReminderType.Relatorios, CommonUtils.getAppLabel(context,
									"com.servico.relatorios"), context.getString(R.string.relatorios_service_description)))
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ImportPreferenceBase.callImport(activity, "com.servico.relatorios");
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				}
			});
		}
	}

	/**
	 * Return-visit column list, with or without service extras, used as the select list of
	 * buildInterestedQuery.
	 */
	private StringBuilder buildInterestedQueryFor(boolean useReturnVisits, String alias) {
		DatabaseHelper.ColumnList builder = buildReturnVisitsQuery(useReturnVisits);
		return buildInterestedQuery(builder.toString(), alias);
	}

	/**
	 * Deletes nothing: it recomputes LastReturnVisit for the interested row with that _id through
	 * executeWhereDelete.
	 */
	private boolean deleteById(long id) {
		StringBuilder sql = new StringBuilder();

		sql.append(" WHERE ");
		sql.append("_id");
		sql.append("=?");

		String[] args = { CommonUtils.longToString(id) };

		return executeWhereDelete(sql.toString(), args);
	}

	/**
	 * Recomputes LastReturnVisit for every interested row that points at visit idLastReturnVisit
	 * and, unless importedId is -1, for interested row importedId too.
	 */
	private boolean deleteByLastReturnVisit(long idLastReturnVisit, long importedId) {
		StringBuilder sql = new StringBuilder();
		String[] args;

		sql.append(" WHERE ");
		sql.append("LastReturnVisit");
		sql.append("=?");

		if (importedId != -1) {
			sql.append(" OR ");
			sql.append("_id");
			sql.append("=?");

			args = new String[] { CommonUtils.longToString(idLastReturnVisit), CommonUtils.longToString(importedId) };
		} else {
			args = new String[] { CommonUtils.longToString(idLastReturnVisit) };
		}

		return executeWhereDelete(sql.toString(), args);
	}

	/**
	 * Recomputes LastReturnVisit for interested people having visits with idService -1 when
	 * isDefault, or with -1, 0 or serviceId otherwise; serviceId is not read when isDefault is
	 * true.
	 */
	private boolean deleteByService(long serviceId, boolean isDefault) {
		StringBuilder sql = new StringBuilder();
		String[] args;

		sql.append(" WHERE ");
		sql.append("_id");
		sql.append(" IN ");

		sql.append(" (Select ");
		sql.append("idInterested");
		sql.append("  ");
		sql.append("From ");
		sql.append("returnvisits");
		sql.append("  ");
		sql.append("Where ");
		sql.append("returnvisits").append(".").append("idService");

		if (isDefault) {
			args = new String[] { CommonUtils.integerToString(-1) };
			sql.append("=?)");
		} else {
			args = new String[] { CommonUtils.integerToString(-1), CommonUtils.integerToString(0),
					CommonUtils.longToString(serviceId) };

			sql.append(" IN (?, ?, ?))");
		}

		return executeWhereDelete(sql.toString(), args);
	}

	/**
	 * Appends the WHERE text to the LastReturnVisit update and puts "0" first for its idService<>?
	 * placeholder, which comes before the WHERE. Example: whereArgs ["12"] runs with ["0", "12"].
	 * Always returns true.
	 */
	private boolean executeWhereDelete(String whereClause, String[] whereArgs) {

		StringBuilder sql = buildLastReturnVisitUpdate().append(whereClause);
		String[] allArgs = concatArrayPair(new String[] { CommonUtils.integerToString(0) }, whereArgs);
		execSql(sql.toString(), allArgs);

		return true;
	}

	/**
	 * Publisher rows with their column list; whereClause must not be empty, since WHERE is always
	 * written.
	 */
	private Cursor queryPublishers(String orderBy, StringBuilder whereClause, String[] whereArg) {
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT ");
		sql.append(publishersColumns());

		sql.append(" FROM ");
		sql.append("publishers");

		sql.append(" WHERE ");
		sql.append(whereClause);

		if (!StringUtils.isEmpty(orderBy)) {
			sql.append(" ORDER BY ");
			sql.append(orderBy);
		}

		return rawQuery(sql.toString(), whereArg);
	}

	/**
	 * Copies the rows of the relatorios, estudantes and Objectivos tables into the current schema,
	 * all under publisher 0, then drops those tables. Interested ids move up by 10 because
	 * createTables has just added four default interested rows, which take the lowest ids.
	 * Everything runs in one try, so a failure skips the rest, drops included, and is only logged.
	 */
	private void migrateFromOldSchema(SQLiteDatabase db) {
		try {
			// Service

			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("service").append("(")
					.append("_id")
					.append(",")
					.append("idGroup")
					.append(",")
					.append("idPublisher")
					.append(",")
					.append("Day")
					.append(",")
					.append("Month")
					.append(",")
					.append("Year")
					.append(",")
					.append("Hours")
					.append(",")
					.append("Minutes")
					.append(",")
					.append("IsRounding")
					.append(",")
					.append("Miles")
					.append(",")
					.append("Placements")
					.append(",")
					.append("Video")
					.append(",")
					.append("ReturnVisits")
					.append(",")
					.append("BibleStudies")
					.append(",")
					.append("BibleStudiesNames")
					.append(",")
					.append("Notes")
					.append(") ")

					.append("Select ").append("_id").append(",")
					.append("idGroup, ")
					.append("0,")
					.append("Day, ")
					.append("Month, ")
					.append("Year, ")
					.append("NumHoras, ")
					.append("NumMinutos, ")
					.append("IFNULL(IsRounding, 0), ")
					.append("miles, ")
					.append("Placements, ")
					.append("Video, ")
					.append("revisitas, ")

					.append("estudos, ")
					.append("estudosNomes, ")

					.append("IFNULL(observacoes, '') ")
					.append(" FROM ").append("relatorios ")
					.toString());

			// Interested

			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("interested").append("(")
					.append("_id")
					.append(",")
					.append("idPublisher")
					.append(",")
					.append("FirstName")
					.append(",")
					.append("Student")
					.append(",")
					.append("Favorite")
					.append(",")
					.append("Disabled")
					.append(") ")

					.append("Select ").append("_id").append("+10,")
					.append("0,")
					.append("Nome, ")
					.append("1, ")
					.append("Case Activo When 0 Then 0 Else 1 END, ")
					.append("Case Activo When 1 Then 0 Else 1 END ")
					.append(" FROM ").append("estudantes ").toString());

			// One visit row per relatorios row and listed student. The LIKE tests find the id in
			// estudosIds as a space-delimited item, a middle, last or first comma item, or the
			// whole text. Example: "3,12,7" matches student 12 through '%,12,%'. The +10 keeps the
			// student ids in line with the interested copy above.
			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("returnvisits").append("(")
					.append("idPublisher")
					.append(",")
					.append("idInterested")
					.append(",")
					.append("idService")
					.append(",")
					.append("Day")
					.append(",")
					.append("Month")
					.append(",")
					.append("Year")
					.append(",")
					.append("BibleStudy")
					.append(",")
					.append("ReturnVisit")
					.append(") ")

					.append("Select ").append("0,")
					.append("estudantes.").append("_id").append("+10,")
					.append("relatorios.").append("_id").append(",")
					.append("Day, ")
					.append("Month, ")
					.append("Year, ")
					.append("1, ")
					.append("1  ")
					.append(" FROM ").append("relatorios ")

					.append("   INNER JOIN ").append("estudantes ")
					.append(" On relatorios.estudosIds like '% ' || estudantes.").append("_id").append("|| ' %'")
					.append(" Or relatorios.estudosIds like '%,' || estudantes.").append("_id").append("|| ',%'")
					.append(" Or relatorios.estudosIds like '%,' || estudantes.").append("_id")
					.append(" Or relatorios.estudosIds like estudantes.").append("_id").append("|| ',%'")
					.append(" Or relatorios.estudosIds = '' || estudantes.").append("_id").toString());

			// Goals

			db.execSQL(new StringBuilder().append("INSERT INTO ")
					.append("goals").append("(")
					.append("idPublisher")
					.append(",")
					.append("Year")
					.append(",")
					.append("Month")
					.append(",")
					.append("Hours")
					.append(",")
					.append("Pioneer")
					.append(",")
					.append("Sunday")
					.append(",")
					.append("Monday")
					.append(",")
					.append("Tuesday")
					.append(",")
					.append("Wednesday")
					.append(",")
					.append("Thursday")
					.append(",")
					.append("Friday")
					.append(",")
					.append("Saturday")
					.append(",")
					.append("SundayHours")
					.append(",")
					.append("MondayHours")
					.append(",")
					.append("TuesdayHours")
					.append(",")
					.append("WednesdayHours")
					.append(",")
					.append("ThursdayHours")
					.append(",")
					.append("FridayHours")
					.append(",")
					.append("SaturdayHours")
					.append(",")
					.append("Notes")
					.append(") ")

					.append("Select ")
					.append(" 0,")
					.append("Case When NumMonth=-1 Then NumYear-1 Else NumYear End,")
					.append("NumMonth,")
					.append("NumHoras,")
					.append("Tipo,")
					.append("Sunday")
					.append(",")
					.append("Monday")
					.append(",")
					.append("Tuesday")
					.append(",")
					.append("Wednesday")
					.append(",")
					.append("Thursday")
					.append(",")
					.append("Friday")
					.append(",")
					.append("Saturday")
					.append(",")
					.append("SundayHours")
					.append(",")
					.append("MondayHours")
					.append(",")
					.append("TuesdayHours")
					.append(",")
					.append("WednesdayHours")
					.append(",")
					.append("ThursdayHours")
					.append(",")
					.append("FridayHours")
					.append(",")
					.append("SaturdayHours")
					.append(",")
					.append("observacoes")
					.append(" FROM ").append("Objectivos ")
					.toString());

			// These tables are dropped only after every copy before them ran.
			db.execSQL("drop table relatorios ");
			db.execSQL("drop table estudantes ");
			db.execSQL("drop table Objectivos ");
			db.execSQL("drop table configuracoes ");
		} catch (Exception ex) {
			ErrorReporter.log(ex);
		}
	}

	private void createTables(SQLiteDatabase db) {
		// Tables are created in order inside one try; if any statement throws, every later table
		// and default row is skipped and the error goes on to the caller.
		try {
			// Publisher row 0 inserted further down is the default publisher, which
			// deletePublisher refuses to remove.
			db.execSQL("create table publishers("
					+ "_id integer primary key autoincrement, FirstName text not null collate nocase,"
					+ "LastName text null collate nocase,"
					+ "Disabled integer null,"
					+ "IdContact text null,"
					+ "thumbnailUri text null,"
					+ "Notes text null) ");

			// service_groups gets the only existence check; every other CREATE TABLE here throws
			// if its table already exists.
			if (!tableExists(db, "service_groups")) {
				db.execSQL("create table service_groups (_id integer primary key autoincrement, Name text null collate nocase,"
						+ "Option integer not null,"
						+ "Disabled integer not null)");
			}

			db.execSQL("create table service(_id integer primary key autoincrement, "
					+ "IsNew int null,"
					+ "idPublisher integer not null, "
					+ "idGroup integer not null, "
					+ "Day int not null,"
					+ "Month int not null,"
					+ "Year int not null,"
					+ "Hours integer not null, "
					+ "Minutes integer not null, "
					+ "IsRounding integer null, "
					+ "Miles integer null, "
					+ "Magazines integer null, "
					+ "Brochures integer null, "
					+ "Books integer null, "
					+ "ReturnVisits integer null, "
					+ "ReturnVisitsNames text null, "
					+ "BibleStudies integer null, "
					+ "BibleStudiesNames text null, "
					+ "Placements integer null, "
					+ "Video integer null, "
					+ "Notes text not null, "
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, "
					+ "FOREIGN KEY(idGroup) REFERENCES service_groups(_id) ON DELETE CASCADE) ");

			db.execSQL("create table interested_groups (_id integer primary key autoincrement, Name text not null collate nocase,"
					+ "Disabled integer null)");

			db.execSQL("create table interested(_id integer primary key autoincrement, "
					+ "idPublisher integer not null, "
					+ "FirstName text null collate nocase,"
					+ "LastName text null collate nocase,"

					+ "Street text null collate nocase,"
					+ "City text null collate nocase,"
					+ "dbl_NE_Latitude real null, "
					+ "dbl_NE_Longitude real null, "

					+ "dbl_SW_Latitude real null, "
					+ "dbl_SW_Longitude real null, "

					+ "idGroup integer null, "
					+ "Student integer not null,"
					+ "Favorite integer null,"
					+ "Disabled integer null,"
					+ "IdContact text null,"
					+ "thumbnailUri text null,"

					+ "PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, "

					+ "LastReturnVisit integer null,"
					+ "Notes text null, "
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, "
					+ "FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );");

			db.execSQL("create table returnvisits(_id integer primary key autoincrement, "
					+ "idPublisher integer not null, "
					+ "idInterested integer not null, "
					+ "idService integer null, "
					+ "IsNew int null,"
					+ "Day int not null,"
					+ "Month int not null,"
					+ "Year int not null,"
					+ "Hour text null,"
					+ "Description text null collate nocase,"
					+ "BibleStudy integer not null,"
					+ "ReturnVisit integer not null,"

					+ "DayNext int null,"
					+ "MonthNext int null,"
					+ "YearNext int null,"
					+ "HourNext text null,"
					+ "DescriptionNext text null collate nocase,"
					+ "Remind int null,"
					+ "TurnedOffNotif int null,"
					+ "Notes text null,"

					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, "
					+ "FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");

			db.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, "
					+ "Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,"
					+ "SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,"
					+ "Notes text null,"
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

			db.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, "
					+ "FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");

			// The default publisher gets id 0 explicitly, and its two shortcuts are published
			// right away.
			db.execSQL("INSERT INTO publishers (_id,FirstName,Disabled) VALUES (0, ?, 0)", new Object[] { context.getString(R.string.default_publisher_myself) });
			ReportHelper.PublisherArgs publisherArgs = new ReportHelper.PublisherArgs(0L, context.getString(R.string.default_publisher_myself), true);
			addPublisherShortcut(publisherArgs);
			addReturnVisitShortcut(publisherArgs);

			// Four starter interested rows for publisher 0; the first three are favorites.
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
					new Object[] { context.getString(R.string.default_interested8) });
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
					new Object[] { context.getString(R.string.default_interested9) });
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
					new Object[] { context.getString(R.string.default_interested7) });
			db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 0, 0)",
					new Object[] { context.getString(R.string.default_interested10) });

			// Fixed groups 0, 1 and 2, each with Option equal to its id and no name, so they show
			// the resource labels of addGroupNameColumn.
			insertServiceGroup(db, 0);
			insertServiceGroup(db, 1);
			insertServiceGroup(db, 2);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// Printed, then rethrown to the caller, so creation stops at the failing statement.
			throw sqle;
		}
	}

	/**
	 * Arguments for buildPeriodWhereClause for the current publisher; the first int is the year.
	 */
	private String[] defaultArgs(int whereId, int month) {
		return buildArgs(whereId, month, currentReport.getId());
	}

	/**
	 * Publisher, then the two ints, matching buildPeriodWhereClause's publisher, Year, Month
	 * order.
	 */
	private String[] buildArgs(int whereId, int month, long publisherId) {
		return new String[] {
				CommonUtils.longToString(publisherId),
				String.valueOf(whereId),
				String.valueOf(month)
		};
	}

	/**
	 * Copies the listed columns from the TMP_ table into table. where is appended directly and
	 * must start with a space. Errors are logged only.
	 */
	private void copyTableFromTmp(SQLiteDatabase db, String table, String fields, String where, Object[] args) {
		try {
			db.execSQL("INSERT INTO " + table + " (" + fields + ")  SELECT " + fields + " FROM TMP_" + table + where, args);
		} catch (Exception ex) {
			ErrorReporter.log(ex);
		}
	}

	private ColumnList goalsColumnsQuery() {
		ColumnList list = new ColumnList("goals");

		list.addColumn("Year");
		list.addColumn("Month");
		list.addColumn("Hours");
		list.addColumn("Pioneer");

		list.addColumn("Sunday");
		list.addColumn("Monday");
		list.addColumn("Tuesday");
		list.addColumn("Wednesday");
		list.addColumn("Thursday");
		list.addColumn("Friday");
		list.addColumn("Saturday");

		list.addColumn("SundayHours");
		list.addColumn("MondayHours");
		list.addColumn("TuesdayHours");
		list.addColumn("WednesdayHours");
		list.addColumn("ThursdayHours");
		list.addColumn("FridayHours");
		list.addColumn("SaturdayHours");

		list.addColumn("Notes");

		return list;
	}

	/**
	 * Copies only rows whose idPublisher exists in the new publishers table, so publishers must be
	 * copied before this runs.
	 */
	private void copyTableFromTmpForPublishers(SQLiteDatabase db, String table, String fields) {
		try {
			db.execSQL("INSERT INTO " + table + " (" + fields + ")  SELECT " + fields + " FROM TMP_" + table + " WHERE idPublisher IN (Select _id From publishers)");
		} catch (Exception ex) {
			ErrorReporter.log(ex);
		}
	}

	/**
	 * Column list for interested rows, including FullName and the location columns from
	 * addLocationColumns.
	 */
	private ColumnList interestedColumnsQuery() {
		ColumnList list = new ColumnList("interested");

		list.addColumn("_id");
		list.addTableColumn(null, interestedFullNameSql(), "FullName");
		list.addColumn("FirstName");
		list.addColumn("LastName");

		list.addColumn("PhoneMobile");
		list.addColumn("PhoneHome");
		list.addColumn("PhoneWork");
		list.addColumn("Email");
		list.addLocationColumns();

		list.addColumn("idGroup");
		list.addColumn("Student");
		list.addColumn("Favorite");
		list.addColumn("Disabled");
		list.addColumn("IdContact");
		list.addColumn("thumbnailUri");
		list.addColumn("LastReturnVisit");
		list.addColumn("Notes");

		return list;
	}

	/**
	 * Inserts fixed group info with _id and Option both set to it and Disabled 0. A duplicate id
	 * fails and is only logged, so a repeated call leaves the existing row as it is.
	 */
	private void insertServiceGroup(SQLiteDatabase db, int info) {
		try {
			db.execSQL("INSERT INTO service_groups (_id,Option,Disabled) VALUES (" + info + ", " + info + ", 0)");
		} catch (Exception ex) {
			ErrorReporter.log(ex);
		}
	}

	private ColumnList publishersColumns() {
		return buildPublishersQuery(context);
	}

	/**
	 * Adds a default interested row named by resource id unless a row with exactly that FirstName
	 * exists. The int argument is written to Favorite; Student is always 0. Upgrade step 1084 uses
	 * it.
	 */
	protected void insertInterestedIfMissing(Context context, SQLiteDatabase db, int id, int student) {
		Cursor cursor = null;

		try {
			String _nome = context.getString(id);

			cursor =
					db.query("interested", new String[] { "_id" },

							"FirstName".concat("=?"), new String[] { _nome },

							"", "", "");

			if (cursor != null && cursor.getCount() == 0) {
				db.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, " + student + ", 0)",
						new Object[] { _nome });
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * History of one interested person: their visits except pending ones with idService -1, plus
	 * one header row per distinct Year and Month, both filtered by the same search.
	 */
	public Cursor queryReturnVisitsHistory(long idInterested, String order) {
		// order is the search text of the history list.
		String whereClause = getReturnVisitWhere() + buildSearchWhere(order, "returnvisits.Description", "returnvisits.DescriptionNext", "returnvisits.Notes");

		// The where clause appears in both halves of the union, so its arguments are needed twice.
		String[] _args = duplicateArgs(new String[] {
				CommonUtils.longToString(idInterested),
				CommonUtils.integerToString(-1)
		});

		StringBuilder query = new StringBuilder();
		query.append(" SELECT ");
		query.append(buildReturnVisitsQuery(false));
		query.append(", 0 AS Header");
		query.append(" FROM returnvisits");
		query.append(" WHERE ");
		query.append(whereClause);

		// Header rows carry Header 1 and the month's own Year and Month, so the sort below puts
		// each header right above its month's visits. Example: visits in months 5 and 4 give
		// header 5, its visits, header 4, its visits.
		query.append(" UNION ALL SELECT DISTINCT ");
		query.append(buildEmptyRowValues("Year", "Month"));
		query.append(", 1  FROM returnvisits");
		query.append(" WHERE ");
		query.append(whereClause);

		query.append(" ORDER BY Year DESC,Month DESC,Header DESC,Day DESC,Hour DESC");

		return rawQuery(query.toString(), _args);
	}

	/**
	 * Writes the fields of an empty DateValue into the Next columns and sets HourNext to NULL,
	 * removing the planned visit.
	 */
	public boolean clearNextVisit(long id) {
		ContentValues values = new ContentValues();
		new DateValue().putValues(values, "Next");
		values.putNull("HourNext");
		return updateById("returnvisits", values, id);
	}

	/**
	 * Visits on the given day that are not linked to any service, newest hour first; ReturnVisits
	 * is a constant 1 column.
	 */
	public Cursor queryReturnVisitsForDay(DateValue day) {
		StringBuilder builder = buildInterestedQueryFor(false, ", 1 AS ".concat("ReturnVisits"));
		String[] args = DatabaseHelper.toDateArgs(day);
		return rawQuery(builder.append(" WHERE ").append("returnvisits").append(".").append("idService").append(" Is Null ")
				.append("   AND ").append(dateMatchClause("returnvisits")).append(" ORDER BY ").append("Hour").append(" DESC, ")
				.append("returnvisits").append(".").append("_id").append(" DESC").toString(), args);
	}

	/**
	 * Passes buildReturnVisitsQuery's text as the select list; interestedId is used as the service
	 * id there.
	 */
	public Cursor queryReturnVisits(long interestedId) {
		return queryReturnVisitsForInterested(interestedId, buildReturnVisitsQuery(false).toString());
	}

	/**
	 * Deletes visits with IsNew 1, unlinks pending ones (-1 to NULL), then gives visits marked 0
	 * the passed id as idService, or NULL when that id is -1.
	 */
	public void resetNewFlags(long interestedId) {
		deleteWhereId("returnvisits", "IsNew", 1L);
		linkReturnVisit(-1L, null);
		if (interestedId != -1L) {
			linkReturnVisit(0L, interestedId);
		} else {
			linkReturnVisit(0L, null);
		}
	}

	public Cursor queryServicesForPublisher(long idPublisher) {
		return queryById("service", buildServiceQuery().toArray(), idPublisher);
	}

	// Marks the active students as favorites while there are only a few of them
	protected void markFavoriteStudents(SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			String selection = "Student".concat("=?").concat(" AND ").concat("Disabled").concat("=?");
			String[] args = {"1", "0"};
			cursor = database.query("interested", new String[]{"_id"}, selection, args, "", "", "");
			// Example: 6 active students are all made favorites; with 7 or more nothing changes.
			// The update reuses the same filter as the count.
			if (cursor != null && cursor.getCount() < 7) {
				ContentValues values = new ContentValues();
				values.put("Favorite", Integer.valueOf(1));
				database.update("interested", values, selection, args);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Remind 0 takes the visit out of reminderWhereClause, so scheduleAllNotifications skips it.
	 */
	public void clearReminder(long id) {
		ContentValues values = new ContentValues();
		values.put("Remind", Integer.valueOf(0));
		updateById("returnvisits", values, id);
	}

	public Cursor getServices(DateValue date, int option) {
		return getServicesFiltered(date, option, false);
	}

	public boolean updateServiceGroup(long id, String name, int option, boolean hidden) {
		return updateById("service_groups", buildGroupValues(name, option, hidden), id);
	}

	/**
	 * Visits linked to serviceId become unlinked (NULL); removeService calls it after deleting the
	 * entry.
	 */
	public boolean unlinkReturnVisits(long serviceId) {
		ContentValues values = new ContentValues();
		values.putNull("idService");
		return updateByColumn("returnvisits", values, "idService", serviceId);
	}

	/**
	 * ReportHelper.isFirstChoice(option) decides detailed rows versus monthly summaries; filtered
	 * gives ascending order.
	 */
	public Cursor getServicesFiltered(DateValue date, int option, boolean filtered) {
		return queryServiceRecords(date, option, ReportHelper.isFirstChoice(option), filtered);
	}

	public boolean renameInterestedGroup(long id, String name) {
		return updateNameById("interested_groups", id, name);
	}

	/**
	 * Notes of the current publisher for key's year and month, through getStringValue.
	 */
	public String getNotes(ReportHelper.TimeCredit key) {
		return getStringValue("notes", "Notes", buildPeriodWhereClause(), buildArgs(key.year, key.month, currentReport.getId()));
	}

	/**
	 * First moves matching visits with IsNew 0 or NULL to idService 0, then deletes matching
	 * visits with IsNew 1. The boolean picks BibleStudy=1 or ReturnVisit=1; serviceId and the
	 * pending -1 pick the rows.
	 */
	public void resetServiceReturnVisits(long serviceId, boolean isNew) {
		ContentValues values = new ContentValues();
		values.put("idService", Integer.valueOf(0));
		updateWhereList("returnvisits", values, newStatusWhereClause(serviceId, isNew, false).toString(), buildIdArgsWithFlag(serviceId, false));
		// The strict variant matches only IsNew equal to the "1" from buildIdArgsWithFlag.
		deleteRows("returnvisits", newStatusWhereClause(serviceId, isNew, true).toString(), toStringArray(buildIdArgsWithFlag(serviceId, true)));
	}

	/**
	 * A month-coded id becomes that month's first day; the month's summary cursor, newest first,
	 * is returned positioned on its first row, or null on error.
	 */
	public Cursor queryService(long id, DateValue date) {
		Cursor cursor = queryServiceRecords(isSpecialId(id) ? shiftServiceMonth(id, date) : date, 1, false, false);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * The added or removed toast shows only when the update succeeded.
	 */
	public boolean setFavorite(long id, int favorite) {
		ContentValues values = new ContentValues();
		values.put("Favorite", Integer.valueOf(favorite));
		if (updateById("interested", values, id)) {
			ErrorReporter.toast(context, favorite == 1 ? R.string.favorite_added : R.string.favorite_removed);
			return true;
		}
		return false;
	}

	public long insertServiceGroup(String name, int option, boolean hidden) {
		return insertInto("service_groups", buildGroupValues(name, option, hidden));
	}

	/**
	 * Builds the report screen state for the current publisher. One summary query covers a lead-in
	 * range before date plus the period itself: rows of the period go to state.groupEntry, earlier
	 * rows feed chart bars and per-month averages. Bible studies are counted separately, and the
	 * goal state is loaded at the end.
	 */
	public ReportState loadReport(DateValue date, int option) {
		DateValue currentStart = date;
		ReportState state = new ReportState(currentReport);
		state.groupEntry.range = date.copy();
		GroupEntry totals = state.groupEntry;
		totals.periodType = option;
		totals.label = currentReport.getName();
		state.groupEntry.bibleStudy = currentReport.canEdit(context);
		// Monthly reports start expanded; the test below also expands last month's report.
		state.groupEntry.expanded = option == 1;
		DateValue lastMonth = DateUtils.today();
		lastMonth.addMonths(-1);
		// last month's report stays expanded during the first days of the new month
		if (lastMonth.year == date.year && lastMonth.month == date.month && lastMonth.day <= 20) {
			state.groupEntry.expanded = true;
		}
		// Publishers without an id show the no-notes text.
		if (currentReport.hasId()) {
			state.groupEntry.title = getNotes(new ReportHelper.TimeCredit(date, option));
		} else {
			state.groupEntry.title = context.getString(R.string.report_no_notes);
		}
		Cursor cursor = null;
		try {
			DateValue start;
			DateValue end;
			DateValue previousMonth;
			if (option != 5) {
				// Lead-in: for a service year with pioneer type 2 it starts at the year's first
				// day, otherwise six months back on day 1.
				if (getPioneerType(new ReportHelper.TimeCredit(date, 5)) == 2) {
					start = new DateValue(date.getServiceYear(), 8, 1);
				} else {
					start = date.copy();
					start.addMonths(-6);
					start.day = 1;
				}
				end = date.copy();
				end.day = 1;
				previousMonth = date.copy();
				previousMonth.addMonths(-1);
			} else {
				// Yearly: the whole service year, with currentStart moved to today; rows are split
				// as below, and the lead-in is merged back into the totals further down.
				start = new DateValue(date.getServiceYear(), 8, 1);
				end = new DateValue(date.getServiceYear() + 1, 7, 1);
				previousMonth = DateUtils.today();
				previousMonth.addMonths(-1);
				currentStart = DateUtils.today();
			}
			List list = new ArrayList<>();
			// Query arguments are collected into list by buildPublisherWhereClause; rows arrive by
			// Year and Month ascending, then by group Option and name.
			cursor = queryIn(buildServiceReportQuery(start, end, list, false), list);
			if (cursor != null && cursor.moveToFirst()) {
				int hoursIndex = cursor.getColumnIndex("Hours");
				int minutesIndex = cursor.getColumnIndex("Minutes");
				int groupIdIndex = cursor.getColumnIndex("idGroup");
				int groupDescIndex = cursor.getColumnIndex("GroupDesc");
				int optionIndex = cursor.getColumnIndex("Option");
				int milesIndex = cursor.getColumnIndex("Miles");
				int placementsIndex = cursor.getColumnIndex("Placements");
				int videoIndex = cursor.getColumnIndex("Video");
				int returnVisitsIndex = cursor.getColumnIndex("ReturnVisits");
				int yearIndex = cursor.getColumnIndex("Year");
				int monthIndex = cursor.getColumnIndex("Month");
				state.entries = new ArrayList<>();
				state.filter = start;
				// Collects lead-in months; month and monthCount track the current lead-in month
				// and how many have been seen.
				GroupEntry earlier = new GroupEntry();
				ReportCounts monthTotal = new ReportCounts();
				DateValue month = null;
				int monthCount = 0;
				do {
					DateValue rowMonth = new DateValue(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1);
					ReportCounts time = new ReportCounts(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
					// Only Option 0 rows count toward time; credit rows are listed per group but
					// left out of stats and month bars.
					boolean counted = cursor.getInt(optionIndex) == 0;
					GroupEntry target;
					// rows of the reported period go to the totals, earlier ones feed the chart and the averages
					if (currentStart.notAfter(rowMonth)) {
						target = state.groupEntry;
					} else {
						// Moving on to a new lead-in month closes the previous one as a bar or a
						// skipped month.
						if (month == null) {
							monthCount++;
							month = rowMonth;
						} else if (!month.isSameMonth(rowMonth)) {
							// A month with no counted minutes that ReportHelper.isNoTimeRecord
							// accepts gets no bar, but it was already added to monthCount, so it
							// still lowers the averages below.
							if (monthTotal.totalMinutes() == 0 && ReportHelper.isNoTimeRecord(month)) {
								state.index++;
							} else {
								// x comes from start, so a skipped month leaves a gap rather than
								// shifting later bars.
								state.entries.add(new BarEntry(start.monthsUntil(month), monthTotal.toHours()));
							}
							monthTotal.hours = 0;
							monthTotal.minutes = 0;
							monthCount++;
							month = rowMonth;
						}
						if (counted) {
							monthTotal.add(time);
						}
						target = earlier;
					}
					if (counted) {
						target.stats.add(time);
					}
					// Every row, counted or not, adds its time to its group entry.
					target.findOrAddEntry(cursor.getLong(groupIdIndex), cursor.getInt(optionIndex),
							cursor.getString(groupDescIndex)).info.add(time);
					target.miles += cursor.getInt(milesIndex);
					target.placements += cursor.getInt(placementsIndex);
					target.video += cursor.getInt(videoIndex);
					target.returnVisits += cursor.getInt(returnVisitsIndex);
				} while (cursor.moveToNext());
				// Closes the last lead-in month, since no new month follows it in the loop.
				if (month != null) {
					if (monthTotal.totalMinutes() == 0 && ReportHelper.isNoTimeRecord(month)) {
						state.index++;
					} else {
						state.entries.add(new BarEntry(start.monthsUntil(month), monthTotal.toHours()));
					}
				}
				list.clear();
				// Period studies use currentStart as both bounds, the single-month branch; lead-in
				// studies are the whole range minus that count.
				state.groupEntry.bibleStudies = countMatchesIn(bibleStudyCountQuery(currentStart, currentStart, list), list);
				list.clear();
				earlier.bibleStudies = countMatchesIn(bibleStudyCountQuery(start, end, list), list) - state.groupEntry.bibleStudies;
				// Averages are made only when the last lead-in month is not after the previous
				// month. Example: 3 lead-in months with 9000 counted minutes give 3000 per month.
				if (monthCount > 0 && month.notAfter(previousMonth)) {
					(state.detail = new AverageTotals()).stats = new ReportCounts(earlier.stats.totalMinutes()
							/ monthCount);
					for (EntryRecord entry : (List<EntryRecord>) earlier.entries) {
						EntryRecord averageEntry = new EntryRecord(entry.groupId, entry.entryType, entry.name);
						// Each group's average is its total minutes divided by the same month
						// count.
						averageEntry.info.set(0, entry.info.totalMinutes() / monthCount);
						state.detail.entries.add(averageEntry);
					}
					AverageTotals average = state.detail;
					float miles = earlier.miles;
					float months = monthCount;
					average.miles = miles / months;
					average.placements = earlier.placements / months;
					average.video = earlier.video / months;
					average.returnVisits = earlier.returnVisits / months;
					average.bibleStudies = earlier.bibleStudies / months;
					average.lastMonth = previousMonth;
					average.title = getServiceTitle(context, start, previousMonth, option);
				}
				// Yearly totals cover the whole service year, so the lead-in is added back into
				// them.
				if (option == 5) {
					state.groupEntry.stats.add(earlier.stats);
					for (EntryRecord entry : (List<EntryRecord>) earlier.entries) {
						state.groupEntry.findOrAddEntry(entry.groupId, entry.entryType, entry.name).info.add(entry.info);
					}
					GroupEntry yearTotals = state.groupEntry;
					yearTotals.miles += earlier.miles;
					yearTotals.placements += earlier.placements;
					yearTotals.video += earlier.video;
					yearTotals.returnVisits += earlier.returnVisits;
					yearTotals.bibleStudies += earlier.bibleStudies;
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The goal state is built after the totals because computeGoalProgress reads
		// state.groupEntry.
		ReportQuery query = state.day = loadGoal(date, option, state.groupEntry);
		// For yearly reports without pioneer type 2, counts the period's goal rows with Pioneer 1;
		// the query has no publisher test of its own.
		if (option == 5 && query.pioneerType != 2) {
			String where = buildConditionSql("goals", date, option);
			String[] args = appendArgs(getColumnArgs(date, option), String.valueOf(1));
			state.groupEntry.pioneerCount = countMatches(" Select Count(idPublisher)  From goals Where 1=1" + where + "   And Pioneer=?", args);
		}
		return state;
	}

	/**
	 * Overwrites every column from buildPersonValues, nulls included.
	 */
	public boolean updateInterested(long id, String firstName, String lastName, String idContact, String thumbnailUri, Long groupId,
			Integer student, Integer favorite, Integer disabled, String mobile, String home, String work,
			String email, EditTextPlace place, String notes) {
		return updateById("interested", buildPersonValues(firstName, lastName, idContact, thumbnailUri, groupId, student, favorite,
				disabled, mobile, home, work, email, place, notes), id);
	}

	/**
	 * True only when both service and interested exist.
	 */
	public boolean tablesExist() {
		return tableExists(db, "service") && tableExists(db, "interested");
	}

	public long insertInterestedGroup(String name) {
		return insertName("interested_groups", name);
	}

	/**
	 * Inserts with the current publisher as owner; returns the new id or -1.
	 */
	public long insertInterested(String firstName, String lastName, String idContact, String thumbnailUri, Long groupId,
			Integer student, Integer favorite, Integer disabled, String mobile, String home, String work,
			String email, EditTextPlace place, String notes) {
		ContentValues values = buildPersonValues(firstName, lastName, idContact, thumbnailUri, groupId, student, favorite,
				disabled, mobile, home, work, email, place, notes);
		values.put("idPublisher", Long.valueOf(this.currentReport.getId()));
		return insertInto("interested", values);
	}

	/**
	 * Inserts the publisher and, on success, adds its report shortcut under the name joined from
	 * the values' first and last name.
	 */
	public long insertPublisher(ContentValues values) {
		long id = insertInto("publishers", values);
		String firstName = values.getAsString("FirstName");
		String lastName = values.getAsString("LastName");
		if (id != -1L) {
			addPublisherShortcut(new ReportHelper.PublisherArgs(id, CommonUtils.joinFullName(context, firstName, lastName), true));
		}
		return id;
	}

	/**
	 * A successful update rebuilds every dynamic shortcut through updateShortcuts.
	 */
	public boolean updatePublisher(long id, ContentValues values) {
		if (updateById("publishers", values, id)) {
			onPublishersChanged();
			return true;
		}
		return false;
	}

	/**
	 * Reschedules the report reminder and all return-visit reminders; restored is passed on as
	 * isSendOnce.
	 */
	public void onDataChanged(boolean restored) {
		AlarmReceiver.scheduleReportReminder(context);
		scheduleAllNotifications(context, db, restored);
	}

	/**
	 * NameParts supplies the first and last name stored here; the new publisher is enabled.
	 */
	public long insertPublisherByName(String name) {
		ContentValues values = new ContentValues();
		DatabaseHelper.NameParts parts = new DatabaseHelper.NameParts(context, name, false);
		values.put("FirstName", trimOrNull(parts.firstName));
		values.put("LastName", trimOrNull(parts.lastName));
		values.put("Disabled", Integer.valueOf(0));
		return insertPublisher(values);
	}

	/**
	 * After a successful update, and only when previousInterestedId is not -1, LastReturnVisit is
	 * recomputed for rows pointing at this visit and for interestedId.
	 */
	public boolean updateReturnVisit(long id, long interestedId, long previousInterestedId, ContentValues values) {
		if (updateById("returnvisits", values, id)) {
			if (previousInterestedId != -1L) {
				deleteByLastReturnVisit(id, interestedId);
			}
			return true;
		}
		return false;
	}

	public boolean repairTables() {
		return hasUnlinkedContacts(context, db, "publishers") || hasUnlinkedContacts(context, db, "interested");
	}

	/**
	 * Inserts a return visit for the current publisher. A non-zero serviceId marks it pending
	 * (idService -1) so the next service save links it; IsNew records isNew. values must hold
	 * ReturnVisit and BibleStudy, since both are unboxed. A visit that is both makes the person a
	 * student. With serviceId 0, LastReturnVisit of interestedId is recomputed.
	 */
	public long insertReturnVisit(long interestedId, long serviceId, boolean isNew, ContentValues values) {
		values.put("idPublisher", Long.valueOf(this.currentReport.getId()));
		if (serviceId != 0L) {
			values.put("idService", Integer.valueOf(-1));
		}
		values.put("IsNew", Integer.valueOf(isNew ? 1 : 0));
		long id = insertInto("returnvisits", values);
		if (values.getAsInteger("ReturnVisit").intValue() == 1 && values.getAsInteger("BibleStudy").intValue() == 1) {
			markStudent(interestedId);
		}
		if (serviceId == 0L) {
			deleteById(interestedId);
		}
		return id;
	}

	/**
	 * Count of the flag column over visits matching studyOrVisitWhereClause; Count skips NULLs.
	 * Example: id 42 counts visits linked to 42 or pending.
	 */
	public int countReturnVisits(long id, boolean studies) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT Count(");
		if (studies) {
			builder.append("BibleStudy");
		} else {
			builder.append("ReturnVisit");
		}
		return countMatchesIn(builder.append(")").append(" FROM ").append("returnvisits").append(" WHERE ").append(studyOrVisitWhereClause(id, studies))
				.toString(), buildIdArgs(id));
	}

	/**
	 * Sets both flags and marks the visit pending (idService -1), so the next service save links
	 * it.
	 */
	public boolean markReturnVisit(long id, long interestedId, int returnVisit, int bibleStudy) {
		ContentValues values = new ContentValues();
		values.put("idService", Integer.valueOf(-1));
		values.put("ReturnVisit", Integer.valueOf(returnVisit));
		values.put("BibleStudy", Integer.valueOf(bibleStudy));
		return updateById("returnvisits", values, id);
	}

	public void onPublishersChanged() {
		updateShortcuts(context, db);
	}

	public long addService(DateValue date, int hours, int minutes, long groupId, int miles, int placements, int video,
			int returnVisits, int bibleStudies, String notes) {
		return insertService(date, hours, minutes, groupId, miles, placements, video, returnVisits, bibleStudies, notes, this.currentReport.getId());
	}

	public boolean checkDatabase() {
		return checkTables(context, db);
	}

	/**
	 * Zero-time entry: the int argument is stored as Minutes with Hours 0, and the notes come from
	 * a resource.
	 */
	public void addEmptyService(DateValue date, int day, long groupId) {
		addService(date, 0, day, groupId, 0, 0, 0, 0, 0, context.getString(R.string.empty_service_notes));
	}

	/**
	 * Rebuilds the names with the entry's own id, links pending and already linked visits to it
	 * with the new date, then deletes visits marked 0. Visits are untouched when the update fails.
	 */
	public boolean updateService(long id, DateValue date, int hours, int minutes, long groupId, int miles, int placements,
			int video, int returnVisits, int bibleStudies, String notes) {
		if (updateById("service", buildServiceValues(id, date, hours, minutes, groupId, miles, placements, video, returnVisits, bibleStudies, notes), id)) {
			saveReturnVisit(id, date, false);
			deleteWhereId("returnvisits", "idService", 0L);
			return true;
		}
		return false;
	}

	/**
	 * Service-year minutes before date's month. When date.year is the service year, only that
	 * year's months from 8 up to date.month − 1 count. Otherwise, for service year Y, Y's months
	 * from 8 on and the next year's months below date.month count; date in month 3 of Y+1 counts Y
	 * from month 8 and Y+1 below 3.
	 */
	public MinuteTotals getServiceYearTotals(DateValue date) {
		StringBuilder builder;
		String[] args;
		if (date.year == date.getServiceYear()) {
			builder = new StringBuilder();
			builder.append("service");
			builder.append(".");
			builder.append("idPublisher");
			builder.append("=?");
			builder.append(" AND ");
			builder.append("service");
			builder.append(".");
			builder.append("Year");
			builder.append("=?");
			builder.append(" AND ");
			builder.append("service");
			builder.append(".");
			builder.append("Month");
			builder.append(">=?");
			builder.append(" AND ");
			builder.append("service");
			builder.append(".");
			builder.append("Month");
			builder.append("<?");
			args = new String[]{String.valueOf(currentReport.getId()), String.valueOf(date.year), "8", String.valueOf(date.month)};
		} else {
			builder = serviceYearWhereClause();
			args = new String[]{String.valueOf(currentReport.getId()), String.valueOf(date.getServiceYear()), String.valueOf(8),
					String.valueOf(date.getServiceYear() + 1), String.valueOf(date.month)};
		}
		return sumMinutes(builder.toString(), args);
	}

	public boolean deleteServiceGroup(long id) {
		return deleteById("service_groups", id);
	}

	/**
	 * Month totals of the current publisher, period type 1.
	 */
	public MinuteTotals getTotals(DateValue date) {
		return sumMinutes(buildServiceWhere(date, 1), buildArgs(date, 1, currentReport.getId()));
	}

	public boolean deleteInterestedGroup(long id) {
		return deleteById("interested_groups", id);
	}

	public boolean deleteInterested(long id) {
		return deleteById("interested", id);
	}

	public int getPioneerType(ReportHelper.TimeCredit key) {
		Cursor cursor = null;
		try {
			cursor = getGoalsCursor(key);
			// No report row reads as pioneer type 0.
			if (cursor == null || !cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(cursor.getColumnIndex("Pioneer"));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Publisher 0 is the default and is never deleted; a message is shown instead. Deleting any
	 * other removes both its shortcuts.
	 */
	public boolean deletePublisher(long id) {
		if (id == 0L) {
			ErrorReporter.showMessage(context, R.string.cannot_delete_default_publisher);
			return false;
		}
		if (deleteById("publishers", id)) {
			removeShortcut(id);
			removeShortcut(-1000L - id);
			return true;
		}
		return false;
	}

	/**
	 * Compares name with the publisher full-name expression; -1 when nothing matches.
	 */
	public long findPublisherId(String name) {
		return getLongValue("publishers", "_id", getPublishersQuery().concat("=?"), new String[]{name}, -1L);
	}

    /**
     * After the delete, interested rows pointing at the visit get a new LastReturnVisit and its
     * alarms are cancelled.
     */
    public boolean removeReturnVisit(final long rowId) {
        final boolean ok = deleteById("returnvisits", rowId);
        if (ok) {
            deleteByLastReturnVisit(rowId, -1L);
            ReturnVisitEditFragment.cancelAllAlarms(context, currentReport.getId(), rowId);
        }
        return ok;
    }

    public long updateInterestedText(CharSequence text, long old_id) {
        return getIdForName("interested", text, old_id);
    }

    /**
     * Deletes the entry, then unlinks its visits, which keep their rows.
     */
    public boolean removeService(long rowId) {
        boolean ok = deleteById("service", rowId);
        if (ok) {
            unlinkReturnVisits(rowId);
        }
        return ok;
    }

    public ContentValues interestedValues(String firstName,
                                          String lastName,
                                          String idContact,
                                          String thumbnailUri,
                                          int disabled,
                                          String notes) {
        final ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("Disabled", disabled);
        values.put("Notes", notes);
        return values;
    }

    public boolean removeServiceFromBundle(Bundle args) {
        return removeService(args.getLong("_id"));
    }

    /**
     * Full name of one interested row from the full-name expression.
     */
    public String getInterestedFullName(long idInterested) {
        return getStringValue("interested", interestedFullNameSql(), "_id".concat("=?"), new String[]{
                CommonUtils.longToString(idInterested)
        });
    }

    /**
     * Databases of version 1000 or older are rebuilt instead of being upgraded step by step.
     */
    @Override
    public boolean isUpgradeSupported(final SQLiteDatabase db, final int fromVersion, final int toVersion) {
        // For those versions the security tables and current schema are created and
        // migrateFromOldSchema copies the data over; false is returned for them.
        boolean r = fromVersion > 1000;
        if (!r) {
            createSecurityTables(db);
            createTables(db);
            migrateFromOldSchema(db);
        }
        return r;
    }

    /**
     * Values for a return visit's own fields; idPublisher, idService and IsNew are left to
     * insertReturnVisit.
     */
    public ContentValues buildReturnVisitValues(
            long idInterested,
            com.service.common.DateUtils.DateValue date,
            String time,
            String description,
            int returnVisit,
            int bibleStudy,
            com.service.common.DateUtils.DateValue dateNext,
            String timeNext,
            String descriptionNext,
            int remindValue,
            String notes) {
        final ContentValues values = new ContentValues();
        values.put("idInterested", idInterested);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);

        date.putValues(values, "");
        values.put("Hour", time);
        values.put("Description", description);

        dateNext.putValues(values, "Next");
        values.put("HourNext", timeNext);
        values.put("DescriptionNext", descriptionNext);
        values.put("Remind", remindValue);

        values.put("Notes", notes);
        return values;
    }

    /**
     * idService 0 marks the visit for deletion by the next insertService or updateService.
     */
    public boolean detachReturnVisitFromService(long id) {
        ContentValues values = new ContentValues();
        values.put("idService", 0);
        return updateByColumn("returnvisits", values, "_id", id);
    }

    /**
     * A fresh database gets the full schema with its default rows, then the import offer.
     */
    @Override
    public void onCreateDatabase(SQLiteDatabase db) {
        createTables(db);
        showImportDialog();
    }

    public boolean disableInterested(long id) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateById("interested", values, id);
    }

    /**
     * Each case is one upgrade step keyed by version number; a version without a case changes
     * nothing. Steps call execSQL directly, so a failing statement throws, except where
     * execSqlQuietly or a helper that logs is used.
     */
    @Override
    public void onUpgradeDatabase(SQLiteDatabase db, final int db_version) {

        switch (db_version) {
            case 1006:
                db.execSQL("ALTER TABLE returnvisits ADD DayNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD MonthNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD YearNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD HourNext text null");
                db.execSQL("ALTER TABLE returnvisits ADD DescriptionNext text null collate nocase");
                break;
            case 1007:
                db.execSQL("ALTER TABLE publishers ADD DayNext int null");
                db.execSQL("ALTER TABLE publishers ADD Servant integer null");
                db.execSQL("ALTER TABLE publishers ADD Elder integer null");
                break;
            case 1008:
                db.execSQL("ALTER TABLE publishers ADD Numero int null");
                break;
            case 1009:
                db.execSQL("ALTER TABLE publishers ADD PhoneMobile text null");
                db.execSQL("ALTER TABLE publishers ADD PhoneHome text null");
                db.execSQL("ALTER TABLE publishers ADD PhoneWork text null");
                break;
            case 1010:
                db.execSQL("ALTER TABLE publishers ADD Irregular integer not null DEFAULT 0");
                break;
            case 1018:
                db.execSQL("UPDATE publishers Set Irregular= 0 ");
                break;
            case 1020:
                db.execSQL("UPDATE publishers Set FirstName= ? , Favorite= 1 , Disabled= 0 Where _id= 0",
                        new Object[]{context.getString(R.string.description_all)});
                break;
            case 1021:
                db.execSQL("ALTER TABLE service ADD Placements integer null");
                db.execSQL("ALTER TABLE service ADD Video integer null");
                break;
            case 1022:
                db.execSQL("ALTER TABLE service ADD IsMonthly integer null");
                db.execSQL("ALTER TABLE publishers ADD IsMonthly integer null");
                break;
            case 1025:
                db.execSQL("ALTER TABLE service ADD HoursLDC integer null");
                db.execSQL("ALTER TABLE service ADD MinutesLDC integer null");
                break;
            case 1027:
                // Moves the time of rows with IsLDC 1 into the LDC columns and zeroes the ordinary
                // time; the copy must run before the zeroing.
                db.execSQL("UPDATE service Set HoursLDC= Hours   , MinutesLDC= Minutes Where IsLDC = 1 ");
                db.execSQL("UPDATE service Set Hours= 0    , Minutes= 0  Where IsLDC = 1 ");
                break;
            case 1029:
                // Sets LastReturnVisit from all visits; step 1080 recomputes it leaving out visits
                // with idService 0.
                db.execSQL("UPDATE ".concat("interested").concat(" Set ")
                        .concat("LastReturnVisit").concat(" = ")
                        .concat("(SELECT ").concat("_id")
                        .concat(" FROM ").concat("returnvisits").concat(" WHERE ")
                        .concat("idInterested")
                        .concat("=").concat("interested").concat(".")
                        .concat("_id")
                        .concat(" ORDER BY ").concat("Year")
                        .concat(" DESC,").concat("Month")
                        .concat(" DESC,").concat("Day")
                        .concat(" DESC,").concat("Hour")
                        .concat(" DESC ")
                        .concat(" LIMIT 1)"));
                break;
            case 1030:
                db.execSQL("UPDATE publishers Set IsMonthly = Case When IFNULL(Favorite, 0)=0 Then 1 Else 0 End ");
                break;
            case 1031:
                db.execSQL("ALTER TABLE publishers ADD Report15Increments integer null");
                db.execSQL("ALTER TABLE publishers ADD UseLDC  integer null");
                db.execSQL("ALTER TABLE publishers ADD TitleLDC text null");
                db.execSQL("ALTER TABLE publishers ADD UseDistance integer null");

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Copies preference values onto publisher 0; the title is bound as an argument,
                // the two numbers are written into the SQL text.
                db.execSQL("UPDATE publishers Set UseLDC = " + (prefs.getBoolean("prefLDC", false) ? "1" : "0")
                        + "   , TitleLDC = ?   , UseDistance = " + prefs.getInt("prefDistance", 0) + " Where _id=0",
                        new Object[]{prefs.getString("prefTPUser", "")});
                break;
            case 1038:
                db.execSQL("ALTER TABLE publishers ADD disfellowshipped integer null");
                break;
            case 1039:
                db.execSQL("UPDATE publishers Set disfellowshipped=0");
                break;
            case 1040:
                final SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
                if (!prefs2.getBoolean("prefLDC", false)) {
                    db.execSQL("UPDATE publishers Set UseLDC = 1 ");
                }
                if (prefs2.getInt("prefDistance", 0) == 0) {
                    db.execSQL("UPDATE publishers Set UseDistance = 1 ");
                }
                break;
            case 1041:
                db.execSQL("UPDATE publishers Set disfellowshipped=0 Where disfellowshipped is Null");
                break;
            case 1042:
                db.execSQL("ALTER TABLE publishers ADD DayLast int null");
                db.execSQL("ALTER TABLE publishers ADD MonthLast int null");
                db.execSQL("ALTER TABLE publishers ADD YearLast int null");
                break;
            case 1043:
                // Rebuilds goals with the (idPublisher, Year, Month) primary key; Pioneer 4
                // becomes NULL afterwards.
                db.execSQL("ALTER TABLE goals RENAME TO tempGoal; ");
                db.execSQL("create table goals (idPublisher integer not null, "
                        .concat("Year").concat(" integer not null, ")
                        .concat("Month").concat(" integer not null, ")
                        .concat("Hours").concat(" integer not null, ")
                        .concat("Pioneer").concat(" integer null, ")
                        .concat("Sunday").concat(" integer null,")
                        .concat("Monday").concat(" integer null,")
                        .concat("Tuesday").concat(" integer null,")
                        .concat("Wednesday").concat(" integer null,")
                        .concat("Thursday").concat(" integer null,")
                        .concat("Friday").concat(" integer null,")
                        .concat("Saturday").concat(" integer null,")
                        .concat("Notes").concat(" text null,")
                        .concat("FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, ")
                        .concat("PRIMARY KEY (idPublisher, ").concat("Year")
                        .concat(", ").concat("Month").concat("));")
                        .concat(" "));
                // INSERT with SELECT * maps columns by position, not by name. The old table's
                // columns must therefore match the new definition in count and order; the
                // day-hours columns come later, with 1088.
                db.execSQL("INSERT INTO goals SELECT * FROM tempGoal; ");
                db.execSQL("DROP TABLE tempGoal; ");
                db.execSQL("UPDATE goals Set Pioneer=null Where Pioneer=4; ");
                break;
            case 1044:
                db.execSQL("UPDATE publishers Set Disabled = 0  Where Disabled Is Null ");
                break;
            case 1045:
                db.execSQL("UPDATE publishers Set Irregular = 0  Where Irregular Is Null ");
                break;
            case 1046:
                db.execSQL("UPDATE publishers Set disfellowshipped = 0  Where disfellowshipped Is Null ");
                break;
            case 1048:
                db.execSQL("ALTER TABLE publishers ADD Email text null");

                db.execSQL("ALTER TABLE interested ADD PhoneMobile text null");
                db.execSQL("ALTER TABLE interested ADD PhoneHome text null");
                db.execSQL("ALTER TABLE interested ADD PhoneWork text null");
                db.execSQL("ALTER TABLE interested ADD Email text null");
                break;
            case 1051:
                db.execSQL("ALTER TABLE publishers ADD thumbnailUri text null");
                db.execSQL("ALTER TABLE interested ADD thumbnailUri text null");
                break;
            case 1057:
                // Runs the thumbnail migration and reschedules every reminder.
                checkTables(context, db);
                scheduleAllNotifications(context, db, false);
                break;
            case 1058:
                db.execSQL("create table attendance(_id integer primary key autoincrement, "
                        .concat("Day").concat(" int not null,")
                        .concat("Month").concat(" int not null,")
                        .concat("Year").concat(" int not null,")
                        .concat("Meeting").concat(" int not null, ")
                        .concat("Attendance").concat(" int not null, ")
                        .concat("Notes").concat(" text null")
                        .concat(", UNIQUE (Year, Month, Day)); "));
                break;
            case 1060:
                db.execSQL("ALTER TABLE attendance ADD Attendance2 int null");
                break;
            case 1061:
                db.execSQL("ALTER TABLE publishers ADD Deaf integer null");
                db.execSQL("ALTER TABLE publishers ADD Blind integer null");
                break;
            case 1062:
                db.execSQL("create table months_locked ("
                        .concat("Year").concat(" integer not null, ")
                        .concat("Month").concat(" integer not null, ")
                        .concat("PRIMARY KEY (")
                        .concat("Year").concat(", ").concat("Month")
                        .concat(")")
                        .concat("); "));
                break;
            case 1064:
                db.execSQL("create table adjustments ("
                        .concat("Year").concat(" integer not null, ")
                        .concat("Month").concat(" integer not null, ")
                        .concat("PRIMARY KEY (")
                        .concat("Year").concat(", ").concat("Month")
                        .concat(")")
                        .concat("); "));
                break;
            case 1067:
                db.execSQL("drop table adjustments");
                break;
            case 1069:
                db.execSQL("create table adjustments ("
                        .concat("Year").concat(" integer not null, ")
                        .concat("Month").concat(" integer not null, ")
                        .concat("HasData integer not null,")
                        .concat("ReportCount integer null, ")
                        .concat("Hours integer null, ")
                        .concat("Minutes integer null, ")
                        .concat("ReturnVisits integer null, ")
                        .concat("BibleStudies integer null, ")
                        .concat("ReportCountPA").concat(" integer null, ")
                        .concat("HoursPA").concat(" integer null, ")
                        .concat("ReturnVisitsPA").concat(" integer null, ")
                        .concat("BibleStudiesPA").concat(" integer null, ")
                        .concat("ReportCountPR").concat(" integer null, ")
                        .concat("HoursPR").concat(" integer null, ")
                        .concat("ReturnVisitsPR").concat(" integer null, ")
                        .concat("BibleStudiesPR").concat(" integer null, ")
                        .concat("Notes text null, ")
                        .concat("PRIMARY KEY (")
                        .concat("Year").concat(", ").concat("Month")
                        .concat(")")
                        .concat("); "));
                break;
            case 1072:
                db.execSQL("ALTER TABLE interested ADD dbl_NE_Latitude real null");
                db.execSQL("ALTER TABLE interested ADD dbl_NE_Longitude real null");
                db.execSQL("ALTER TABLE interested ADD dbl_SW_Latitude real null");
                db.execSQL("ALTER TABLE interested ADD dbl_SW_Longitude real null");
                break;
            case 1073:
                db.execSQL("ALTER TABLE publishers ADD dbl_NE_Latitude real null");
                db.execSQL("ALTER TABLE publishers ADD dbl_NE_Longitude real null");
                db.execSQL("ALTER TABLE publishers ADD dbl_SW_Latitude real null");
                db.execSQL("ALTER TABLE publishers ADD dbl_SW_Longitude real null");
                break;
            case 1077:
                // execSqlQuietly lets this step pass when the table cannot be created.
                execSqlQuietly(db, "create table security(Password text not null, Salt text not null)");
                break;
            case 1078:
                execSqlQuietly(db, "create table datareset(Password text not null, Salt text not null)");
                break;
            case 1079:
                db.execSQL("UPDATE publishers Set Pioneer =0 Where Pioneer is Null");
                break;
            case 1080:
                // Same LastReturnVisit update as executeWhereDelete but without a WHERE, so every
                // interested row is recomputed.
                db.execSQL(buildLastReturnVisitUpdate().toString(), new String[]{CommonUtils.integerToString(0)});
                break;
            case 1081:
                // Splits names for both tables, then migrates thumbnails.
                migrateNames(context, db, "publishers", true);
                migrateNames(context, db, "interested", false);
                checkTables(context, db);
                break;
            case 1082:
                db.execSQL("ALTER TABLE interested ADD Favorite Favorite integer null");
                break;
            case 1085:
                // Case order in a switch has no effect; 1085 and 1084 are separate steps.
                markFavoriteStudents(db);
                break;
            case 1084:
                insertInterestedIfMissing(context, db, R.string.description_allinterested, 1);
                insertInterestedIfMissing(context, db, R.string.interested_current_year, 1);
                insertInterestedIfMissing(context, db, R.string.interested_last_year, 1);
                insertInterestedIfMissing(context, db, R.string.description_without_linking, 0);
                break;
            case 1088:
                db.execSQL("ALTER TABLE goals ADD SundayHours real null");
                db.execSQL("ALTER TABLE goals ADD MondayHours real null");
                db.execSQL("ALTER TABLE goals ADD TuesdayHours real null");
                db.execSQL("ALTER TABLE goals ADD WednesdayHours real null");
                db.execSQL("ALTER TABLE goals ADD ThursdayHours real null");
                db.execSQL("ALTER TABLE goals ADD FridayHours real null");
                db.execSQL("ALTER TABLE goals ADD SaturdayHours real null");
                break;
            case 1089:
                addIntegerColumn(db, "goals", "IncludeLDC");
                break;
            case 1090:
                // Rebuilds attendance with a group column; existing rows go to group 0
                rebuildTable(db, "attendance",
                        "0, Day, Month, Year, Meeting, Attendance, Attendance2, Notes",
                        "idGroup, Day, Month, Year, Meeting, Attendance, Attendance2, Notes",
                        "(_id integer primary key autoincrement, idGroup int not null,Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Attendance2 int null, Notes text null, UNIQUE (Year, Month, Day, idGroup)); ");
                break;
            case 1092:
                db.execSQL("UPDATE publishers Set IsMonthly= 0  Where IsMonthly is Null ");
                break;
            case 1093:
                updateShortcuts(context, db);
                break;
            case 1094:
                db.execSQL("UPDATE publishers Set SexMF= 0  Where SexMF is Null ");
                break;
            case 1096:
                addIntegerColumn(db, "publishers", "TurnedOffNotif");
                addIntegerColumn(db, "returnvisits", "TurnedOffNotif");
                break;
            case 1098:
                addIntegerColumn(db, "returnvisits", "IsNew");
                break;
            case 1099:
                db.execSQL("UPDATE publishers Set Pioneer= 2  Where Pioneer = 1 ");
                break;
            case 1100:
                db.execSQL("UPDATE publishers Set Favorite= 1  Where _id = 0 ");
                break;
            case 1101:
                db.execSQL("UPDATE publishers Set IsMonthly= 0  Where _id = 0 ");
                break;
            case 1102:
                addIntegerColumn(db, "adjustments", "Placements");
                addIntegerColumn(db, "adjustments", "Video");
                addIntegerColumn(db, "adjustments", "Placements".concat(PIONEER_AUXILIARY_CODE));
                addIntegerColumn(db, "adjustments", "Video".concat(PIONEER_AUXILIARY_CODE));
                addIntegerColumn(db, "adjustments", "Placements".concat(PIONEER_REGULAR_CODE));
                addIntegerColumn(db, "adjustments", "Video".concat(PIONEER_REGULAR_CODE));
                break;
            case 1103:
                addIntegerColumn(db, "service", "IsNew");
                break;
            case 1106:
                // Removes goals of months where a monthly entry has zero hours and minutes; step
                // 1107 re-adds such months with Pioneer -1 and 0 hours.
                db.execSQL("DELETE FROM " + "goals"
                        + " WHERE ROWID IN "
                        + "(Select goals.ROWID From goals "
                        + "Inner Join service  "
                        + " On goals.idPublisher=service.idPublisher "
                        + " And goals." + "Month" + "=service." + "Month" + " "
                        + " And goals." + "Year" + "=service." + "Year"
                        + " Where service.IsMonthly = 1   "
                        + " And service.Hours = 0   "
                        + " And service.Minutes = 0 "
                        + ") "
                );
                break;
            case 1107:
                db.execSQL("INSERT INTO " + "goals"
                        + "(idPublisher, "
                        + "Year" + ", "
                        + "Month" + ", "
                        + "Hours, Pioneer) "
                        + " Select idPublisher, "
                        + "Year" + ", "
                        + "Month" + ", "
                        + "0,"
                        + "-1"
                        + " From service Where IsMonthly = 1   "
                        + " And Hours = 0   "
                        + " And Minutes = 0 "
                );
                break;
            case 1108:
                addIntegerColumn(db, "service", "PioneerReport");
                break;
            case 1109:
                db.execSQL("UPDATE service Set PioneerReport= 0");
                // Copies each monthly entry's goal Pioneer into PioneerReport; entries without a
                // goal get NULL, which step 1110 turns into 0.
                db.execSQL("UPDATE service Set PioneerReport= "
                        + "(Select goals.Pioneer From goals "
                        + "Where goals.idPublisher=service.idPublisher "
                        + "  And goals." + "Month" + "=service." + "Month" + " "
                        + "  And goals." + "Year" + "=service." + "Year"
                        + " Limit 1) "
                        + " Where IsMonthly = 1 ");
                break;
            case 1110:
                db.execSQL("UPDATE service Set PioneerReport= 0 Where PioneerReport Is Null ");
                break;
            case 1111:
                updateShortcuts(context, db
                );
                break;
            case 1113:
                db.execSQL("UPDATE service Set Hours= 0, Minutes = 0 Where HoursLDC > 0 Or MinutesLDC > 0 ");
                break;
            case 1114:
                db.execSQL("UPDATE publishers Set Disabled= 0  Where Favorite = 1 And IsMonthly = 0 ");
                break;
            case 1115:
                addIntegerColumn(db, "returnvisits", "Remind");
                // Every visit with a next year set gets Remind 65.
                db.execSQL("UPDATE returnvisits Set Remind= 65  Where Not YearNext Is Null ");
                break;
            case 1117: {
                final ContentValues values = new ContentValues();
                // Sets 600 goal hours on rows with Month -1 and Pioneer 2 of one fixed year.
                values.put("Hours", 600);
                db.update("goals", values,
                        "Year" + "=? And " + "Month" + "=? And " + "Pioneer" + "=? ", new String[]{
                                String.valueOf(2022),
                                String.valueOf(-1),
                                String.valueOf(2)
                        }
                );
                break;
            }
            case 1118:
                // Clears ReturnVisits on entries of one fixed year from a fixed month on, unless
                // GeneralPreference.IsLegacyFieldsEnabled is true.
                if (!GeneralPreference.IsLegacyFieldsEnabled(context)) {
                    final ContentValues values = new ContentValues();
                    values.putNull("ReturnVisits");
                    db.update("service", values,
                            "Year" + "=? And " + "Month" + ">=? ", new String[]{
                                    String.valueOf(2023),
                                    String.valueOf(9)
                            }
                    );
                }
                break;
            case 1119:
                // Creates service_groups with fixed groups 0, 1 and 2; throws if the table already
                // exists.
                db.execSQL("create table " + "service_groups" + " (_id integer primary key autoincrement, " + "Name" + " text null collate nocase," + "Option" + " integer not null," + "Disabled" + " integer not null)");
                insertServiceGroup(db, 0);
                insertServiceGroup(db, 1);
                insertServiceGroup(db, 2);
                break;
            case 1500:
                // 1500 and 1502 run in that order: the second reads the TMP_ tables the first
                // leaves behind.
                recreateSchema(context, db);
                break;
            case 1502:
                restoreFromTempTables(context, db);
                break;
        }
    }

    public boolean disablePublisher(long idPublisher) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateById("publishers", values, idPublisher);
    }

    /**
     * Goal row of the current publisher for goal's year and month.
     */
    public Cursor getGoalsCursor(ReportHelper.TimeCredit goal) {
        return queryWhere("goals",
                goalsColumnsQuery().toArray(),
                buildPeriodWhereClause(),
                defaultArgs(goal.year, goal.month),
                null,
                null
        );
    }

    public Cursor getAllCursor() {
        return queryServiceGroups(null, null);
    }

    /**
     * Only groups with Disabled 0, in the same order as getAllCursor.
     */
    public Cursor getEnabledCursor() {
        return queryServiceGroups("Disabled".concat("=?"), new String[]{
                "0"
        });
    }

   /**
    * Saves the current publisher's goal for a month. The day flags are unboxed, so none may be
    * null; all seven at 0 become all seven at 1. Pioneer -1 deletes the goal row and returns true.
    * Zero day hours are stored as NULL.
    */
   public boolean saveGoals(int pYear, int pMonth, int pHours, int iPioneer,
                            Integer iMonday, Integer iTuesday, Integer iWednesday,
                            Integer iThursday, Integer iFriday, Integer iSaturday,
                            Integer iSunday, float fMondayHours, float fTuesdayHours,
                            float fWednesdayHours, float fThursdayHours, float fFridayHours,
                            float fSaturdayHours, float fSundayHours, String iComment) {
      if (iMonday == 0 && iTuesday == 0 && iWednesday == 0 && iThursday == 0 && iFriday == 0 && iSaturday == 0 && iSunday == 0) {
         iMonday = 1;
         iTuesday = 1;
         iWednesday = 1;
         iThursday = 1;
         iFriday = 1;
         iSaturday = 1;
         iSunday = 1;
      }
      if (iPioneer == -1) {
         removeGoals(pYear, pMonth);
         return true;
      }
      ContentValues v = new ContentValues();
      v.put("Hours", pHours);
      v.put("Pioneer", iPioneer);
      v.put("Monday", iMonday);
      v.put("Tuesday", iTuesday);
      v.put("Wednesday", iWednesday);
      v.put("Thursday", iThursday);
      v.put("Friday", iFriday);
      v.put("Saturday", iSaturday);
      v.put("Sunday", iSunday);
      if (fMondayHours == 0) {
         v.putNull("MondayHours");
      } else {
         v.put("MondayHours", fMondayHours);
      }
      if (fTuesdayHours == 0) {
         v.putNull("TuesdayHours");
      } else {
         v.put("TuesdayHours", fTuesdayHours);
      }
      if (fWednesdayHours == 0) {
         v.putNull("WednesdayHours");
      } else {
         v.put("WednesdayHours", fWednesdayHours);
      }
      if (fThursdayHours == 0) {
         v.putNull("ThursdayHours");
      } else {
         v.put("ThursdayHours", fThursdayHours);
      }
      if (fFridayHours == 0) {
         v.putNull("FridayHours");
      } else {
         v.put("FridayHours", fFridayHours);
      }
      if (fSaturdayHours == 0) {
         v.putNull("SaturdayHours");
      } else {
         v.put("SaturdayHours", fSaturdayHours);
      }
      if (fSundayHours == 0) {
         v.putNull("SundayHours");
      } else {
         v.put("SundayHours", fSundayHours);
      }
      v.put("Notes", iComment);
      // Update first; insert with the key columns only when updateWhere reports no success.
      if (updateWhere("goals", v, buildPeriodWhereClause(), defaultArgs(pYear, pMonth))) {
         return true;
      }
      putPeriodKeys(v, pYear, pMonth);
      return insertInto("goals", v) != -1;
   }

   public Cursor getInterestedGroups() {
      return queryAll("interested_groups");
   }

   public Cursor getInterestedGroupsAll() {
      return queryActive("interested_groups");
   }

   /**
    * Applies one pioneer type to each comma-separated id. Long.parseLong throws on text that is
    * not a plain number, spaces included; a failing save does not stop the loop but makes the
    * result false. Example: "3,7" saves publishers 3 and 7.
    */
   public boolean savePioneerTypes(int iYear, int iMonth, int iGoal, String iIds) {
      boolean okay = true;
      String[] ids = iIds.split(",");
      for (String id : ids) {
         if (!savePioneerType(iYear, iMonth, iGoal, Long.parseLong(id))) {
            okay = false;
         }
      }
      return okay;
   }

   /**
    * One interested row by id with its group name.
    */
   public Cursor getInterestedWithGroupDesc(long iID) {
      ColumnList aColumns = interestedColumnsQuery();
      StringBuilder aQuery = new StringBuilder();
      aQuery.append(" SELECT ");
      aQuery.append(aColumns.toString());
      aQuery.append(",");
      aQuery.append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
      aQuery.append(" FROM ").append("interested");
      aQuery.append(leftJoin("interested", "interested_groups", "idGroup", "_id"));
      return queryByIdBuilder("interested", aQuery, iID);
   }

   /**
    * idSelInverse is buildInterestedWhere's follow-up mode and addRow its Student value; where and
    * arguments come from the same inputs, so they stay aligned.
    */
   public Cursor getInterestedCursor(String order, String filter, long idGroup, int idSelInverse, Boolean addRow) {
      CommonUtils.GroupSelection selectedGroup = new CommonUtils.GroupSelection(idGroup);
      StringBuilder where = buildInterestedWhere(filter, selectedGroup, idSelInverse, addRow);
      String[] args = buildFilterArgs(filter, selectedGroup, idSelInverse, addRow);
      return queryInterested(order, where, args);
   }

   public Cursor getInterestedCursorByName(String order, String filter, Boolean addRow) {
      StringBuilder where = buildInterestedWhere(filter, null, 0, addRow);
      String[] args = buildFilterArgs(filter, null, 0, addRow);
      return queryInterested(order, where, args);
   }

   /**
    * Interested rows with a location (dbl_NE_Latitude set) for the map. filterStr goes into the
    * SQL as is, so it must already be a comma-separated id list; empty means no id filter.
    */
   public Cursor getInterestedForSearch(String filterStr, long idGroup, int idSelInverse, boolean showDeleted) {
      CommonUtils.GroupSelection selectedGroup = new CommonUtils.GroupSelection(idGroup);
      ColumnList aColumns = new ColumnList("interested");
      aColumns.addColumn("_id");
      aColumns.addTableColumn(null, interestedFullNameSql(), "FullName");
      aColumns.addLocationColumns();
      StringBuilder aWhere = new StringBuilder();
      // The search text is null here, and the arguments below are built from the same null search.
      aWhere.append(buildInterestedWhere(null, selectedGroup, idSelInverse, Boolean.valueOf(showDeleted)));
      aWhere.append(" AND Not ");
      aWhere.append("dbl_NE_Latitude").append(" Is Null");
      if (!StringUtils.isEmpty(filterStr)) {
         aWhere.append(" AND ");
         aWhere.append("interested._id").append(" IN (").append(filterStr).append(")");
      }
      String[] aArgs = buildFilterArgs(null, selectedGroup, idSelInverse, showDeleted);
      StringBuilder aQuery = new StringBuilder();
      aQuery.append(" SELECT ").append(aColumns.toString());
      aQuery.append(" FROM ").append("interested").append("  LEFT OUTER JOIN ").append("returnvisits");
      aQuery.append(" ON ").append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id");
      aQuery.append(" WHERE ").append(aWhere);
      return rawQuery(aQuery.toString(), aArgs);
   }

   /**
    * Interested people matching the Student, Favorite and Disabled values, or having an unlinked
    * visit on pOrderDate, which the join tests. Date arguments go first because the join's
    * placeholders come before the WHERE's. showDeleted fills the Student placeholder, then "1" and
    * "0" fill Favorite and Disabled.
    */
   public Cursor getInterestedWithVisits(Boolean showDeleted, DateUtils.DateValue pOrderDate) {
      StringBuilder aQuery = new StringBuilder();
      aQuery.append(" SELECT ").append("interested").append(".").append("_id").append(" AS ").append("_id");
      aQuery.append(",");
      aQuery.append(interestedFullNameSql()).append(" AS ").append("FullName");
      aQuery.append(",");
      aQuery.append("returnvisits").append(".").append("_id").append(" AS ").append("ReturnVisit");
      aQuery.append(" FROM ").append("interested");
      aQuery.append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");
      aQuery.append("   AND ").append("returnvisits").append(".").append("idService").append(" Is Null ");
      aQuery.append("   AND ").append(dateMatchClause("returnvisits"));
      aQuery.append(" WHERE (").append("Student").append(" =? ").append("   AND ");
      aQuery.append("Favorite").append("=?").append("   AND ");
      aQuery.append("Disabled").append("=?");
      aQuery.append(") OR Not ").append("returnvisits").append(".").append("_id").append(" Is Null");
      List aArgs = new ArrayList();
      addAll(aArgs, toDateArgs(pOrderDate));
      aArgs.add(CommonUtils.booleanObjToString(showDeleted));
      aArgs.add("1");
      aArgs.add("0");
      OrderBy aSortOrder = new OrderBy("interested", true);
      aSortOrder.addTableColumnSorted("returnvisits", "_id", false);
      aSortOrder.addName(context, false);
      aQuery.append(" ORDER BY ").append(aSortOrder.toString());
      return queryFirstIn(aQuery.toString(), aArgs);
   }

   /**
    * Newest single visit matching the flag and service test; reqNew picks BibleStudy versus
    * ReturnVisit.
    */
   public Cursor getRecentReturnVisits(long id, boolean reqNew) {
      String[] columns = new String[]{
            "_id",
            "idService",
            "BibleStudy",
            "ReturnVisit",
            "IsNew"
      };
      String where = studyOrVisitWhereClause(id, reqNew).toString();
      return queryByList("returnvisits", columns,
            where, buildIdArgs(id), "_id DESC", "1");
   }

   // Sums the service rows per month, then adds the distinct Bible study count of each month.
   public List getMonthlySummaries(StringBuilder where, String[] args, String pPeriodFilter) {
      // First pass: summary rows arrive by Year and Month, one per group; a new month closes the
      // previous one through summarizeEntries and starts a ServiceRecord for that month's id,
      // pioneer report, notes and counters. Second pass: Bible study counts per month are added
      // with an extra "1" argument. An error in one pass is reported and the other still runs.
      List aSummaries = new ArrayList();
      Cursor aCursor = null;
      try {
         // isCsv true is needed, as the PioneerReport, Notes and _id columns read below exist only
         // then.
         aCursor = rawQuery(buildReportQuery(where, true, pPeriodFilter), args);
         if (aCursor != null && aCursor.moveToFirst()) {
            int idColumn = aCursor.getColumnIndex("_id");
            int yearColumn = aCursor.getColumnIndex("Year");
            int monthColumn = aCursor.getColumnIndex("Month");
            int hoursColumn = aCursor.getColumnIndex("Hours");
            int minutesColumn = aCursor.getColumnIndex("Minutes");
            int groupIdColumn = aCursor.getColumnIndex("idGroup");
            int groupDescColumn = aCursor.getColumnIndex("GroupDesc");
            int optionColumn = aCursor.getColumnIndex("Option");
            int milesColumn = aCursor.getColumnIndex("Miles");
            int placementsColumn = aCursor.getColumnIndex("Placements");
            int videoColumn = aCursor.getColumnIndex("Video");
            int returnVisitsColumn = aCursor.getColumnIndex("ReturnVisits");
            int pioneerReportColumn = aCursor.getColumnIndex("PioneerReport");
            int notesColumn = aCursor.getColumnIndex("Notes");
            MonthGroups groups = new MonthGroups();
            ServiceRecord serviceRecord = null;
            int previousYear = -1;
            int previousMonth = -1;
            do {
               if (previousYear != aCursor.getInt(yearColumn)
                     || previousMonth != aCursor.getInt(monthColumn)) {
                  previousYear = aCursor.getInt(yearColumn);
                  previousMonth = aCursor.getInt(monthColumn);
                  // Closes the month before; on the first row serviceRecord is null and groups is
                  // empty, so nothing is written.
                  summarizeEntries(groups, serviceRecord);
                  serviceRecord = null;
               }
               if (serviceRecord == null) {
                  serviceRecord = new ServiceRecord();
                  serviceRecord.id = aCursor.getInt(idColumn);
                  // The Bible study pass below matches on year and month.
                  serviceRecord.year = aCursor.getInt(yearColumn);
                  serviceRecord.month = aCursor.getInt(monthColumn);
                  serviceRecord.pioneerReport = aCursor.getInt(pioneerReportColumn);
                  if (!aCursor.isNull(notesColumn)) {
                     serviceRecord.notes = aCursor.getString(notesColumn);
                  }
                  aSummaries.add(serviceRecord);
               }
               serviceRecord.miles += aCursor.getInt(milesColumn);
               serviceRecord.placements += aCursor.getInt(placementsColumn);
               serviceRecord.video += aCursor.getInt(videoColumn);
               serviceRecord.returnVisits += aCursor.getInt(returnVisitsColumn);
               groups.findOrAddEntry(
                     aCursor.getLong(groupIdColumn),
                     aCursor.getInt(optionColumn),
                     aCursor.getString(groupDescColumn))
                     .info.add(aCursor.getInt(hoursColumn), aCursor.getInt(minutesColumn));
            } while (aCursor.moveToNext());
            // The last month has no following row to close it.
            summarizeEntries(groups, serviceRecord);
         }
      } catch (Exception pE) {
         ErrorReporter.report(pE, context);
      } finally {
         if (aCursor != null) aCursor.close();
      }
      try {
         ColumnList aColumns = new ColumnList("service");
         aColumns.addTableColumn("service", "Month", "Month");
         aColumns.addTableColumn("service", "Year", "Year");
         aColumns.addExpression("  Count(DISTINCT " + "idInterested" + ")", "BibleStudies");
         StringBuilder aQuery = new StringBuilder();
         aQuery.append(" SELECT ").append(aColumns).append(" FROM ").append("service").append(innerJoin("service", "returnvisits", "_id", "idService"));
         // The same where text and args are reused, with one more placeholder for BibleStudy.
         aQuery.append(" WHERE ").append(where).append(" AND ").append("returnvisits").append(".").append("BibleStudy").append("=?");
         String[] aArgs = appendArgs(args, "1");
         aQuery.append(" GROUP BY ").append("service").append(".").append("Year").append(",").append("service").append(".").append("Month");
         aCursor = rawQuery(aQuery.toString(), aArgs);
         if (aCursor != null && aCursor.moveToFirst()) {
            int yearColumn = aCursor.getColumnIndex("Year");
            int monthColumn = aCursor.getColumnIndex("Month");
            int colBibleStudies = aCursor.getColumnIndex("BibleStudies");
            do {
               // Only the first summary of the matching month gets the count.
               Iterator iterator = aSummaries.iterator();
               // Example: summaries for months 5 and 4 and a count row for month 4 add the count
               // to the month-4 record only.
               while (iterator.hasNext()) {
                  ServiceRecord serviceRecord = (ServiceRecord) iterator.next();
                  if (serviceRecord.year != aCursor.getInt(yearColumn)
                        || serviceRecord.month != aCursor.getInt(monthColumn)) {
                     continue;
                  }
                  serviceRecord.bibleStudies += aCursor.getInt(colBibleStudies);
                  break;
               }
            } while (aCursor.moveToNext());
         }
      } catch (Exception pE) {
         ErrorReporter.report(pE, context);
      } finally {
         if (aCursor != null) aCursor.close();
      }
      return aSummaries;
   }

   public String getInterestedThumbnailUri(long idInterested) {
      return getStringValue("interested", "thumbnailUri", "_id" + "=?", new String[]{CommonUtils.longToString(idInterested)});
   }

   public Cursor getPublisher(long idPublisher) {
      ColumnList aColumns = publishersColumns();
      return queryById("publishers", aColumns.toArray(), idPublisher);
   }

   public String getPublisherThumbnailUri(long idPublisher) {
      return getStringValue("publishers", "thumbnailUri", "_id" + "=?", new String[]{CommonUtils.longToString(idPublisher)});
   }

   /**
    * Publisher list filtered by search and Disabled state; selection only sets the Disabled value.
    */
   public Cursor getPublishersFiltered(String order, String filter, CommonUtils.GroupSelection selectedGroup) {
      StringBuilder where = buildPublisherDisabledWhere(filter, selectedGroup);
      String[] args = buildMonthlyArgs(filter, selectedGroup);
      return queryPublishers(order, where, args);
   }

   /**
    * True when at least one return visit has a reminder under reminderWhereClause.
    */
   public boolean hasReturnVisits() {
      String[] args = getServiceColumns();
      StringBuilder where = reminderWhereClause();
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append("Count(").append("_id").append(")");
      query.append(" FROM ").append("returnvisits").append(" WHERE ").append(where);
      long count = countMatches(query.toString(), args);
      return count > 0;
   }

   public void updateNotes(String iNotes, int pYear, int pMonth) {
      // Saves through saveNotes for the current publisher.
      if (saveNotes(pYear, pMonth, iNotes)) {
         ContentValues values = new ContentValues();
         values.put("Notes", iNotes);
      }
   }

   /**
    * Enabled publishers sorted by FullName.
    */
   public Cursor getPublishersByName() {
      String[] aColumns = publishersColumns().toArray();
      String[] aForJoin = new String[]{"0"};
      String aSelection = "Disabled" + "=?";
      return queryDatabase(false, "publishers", aColumns, aSelection, aForJoin, null, null, "FullName", null);
   }

   /**
    * Adds or updates an interested person by full name: the joined first and last name is compared
    * with the full-name SQL expression. No match inserts with the names and the current publisher;
    * a match updates only the non-empty fields from buildContactValues and leaves the names.
    */
   public boolean saveInterested(String iFName, String iLName, String iIdContact, String iThumbnailUri, Long iGroupId, Integer iStudent, String iMobile, String iHome, String iWork, String iEmail, String iStreet, String iCity, String pNotes) {
      ContentValues v = buildContactValues(iIdContact, iThumbnailUri, iGroupId, iStudent, iMobile, iHome, iWork, iEmail, iStreet, iCity, pNotes);
      List aArgs = new ArrayList();
      String query = interestedFullNameSql();
      aArgs.add(CommonUtils.joinFullName(context, iFName, iLName));
      long aId = getLongFromList("interested", "_id", query + "=?", aArgs, -1);
      if (aId == -1) {
         v.put("FirstName", trimOrNull(iFName));
         v.put("LastName", trimOrNull(iLName));
         v.put("idPublisher", currentReport.getId());
         return insertInto("interested", v) != -1;
      } else if (updateById("interested", v, aId)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Month entries of the current publisher with their group Option, ordered by day.
    */
   public Cursor getServiceRecords(DateUtils.DateValue pDate) {
      String aWhere = buildServiceWhere(pDate, 1);
      String[] aArgs = buildServiceArgs(pDate, 1);
      ColumnList aColumns = new ColumnList("service");
      aColumns.addColumn("Hours");
      aColumns.addColumn("Minutes");
      aColumns.addTableColumn("service_groups", "Option", "Option");
      aColumns.addColumn("Day");
      String aQuery = " SELECT " + aColumns + " FROM " + "service" + leftJoin("service", "service_groups", "idGroup", "_id") + " WHERE " + aWhere + " ORDER BY " + "Day";
      return rawQuery(aQuery, aArgs);
   }

   /**
    * Inserts a service entry for the given publisher with group 0 and 0 miles. The study count is
    * the number of comma items: "Ann, Bob" gives 2. The names given replace the BibleStudiesNames
    * collected by buildServiceValues.
    */
   public boolean saveServiceRecord(long idPublisher, DateUtils.DateValue pDate, int iPlacements, int iVideo, int iHours, int iMinutes, int iReturnVisits, String iStudentNames, String pNotes) {
      int studies = 0;
      if (!StringUtils.isEmpty(iStudentNames)) {
         studies = iStudentNames.split(",").length;
      }
      ContentValues v = buildServiceValues(-1, pDate, iHours, iMinutes, 0, 0, iPlacements, iVideo, iReturnVisits, studies, pNotes);
      v.put("idPublisher", idPublisher);
      v.put("BibleStudiesNames", trimOrNull(iStudentNames));
      return insertInto("service", v) != -1;
   }

   /**
    * Visits with the service extras, queried by id through queryByIdBuilder.
    */
   public Cursor getReturnVisits(long publisherId) {
      StringBuilder query = buildInterestedQueryFor(true, "");
      return queryByIdBuilder("returnvisits", query, publisherId);
   }

    /**
     * Return-visit list built from up to four UNION ALL parts. Part one: visits planned for the
     * filter date (type 10) or upcoming ones, with Header 1, idGroup 0 and the next date copied
     * into the Scheduled columns; part two adds at most one header row for it, Header 2. For other
     * types, part three lists the visits of the filter period with idGroup 1 and part four a
     * header per month with idGroup 2. order decides the final sort.
     */
    public Cursor queryReturnVisits(DateValue filter,
                                    int type,
                                    String order,
                                    String search) {

        StringBuilder searchArgs = new StringBuilder();
        searchArgs.append(buildSearchWhere(search, new String[]{
                lastFirstNameOf("interested"),
                "interested.Street",
                "interested.City",
                "returnvisits.Description",
                "returnvisits.DescriptionNext",
                "returnvisits.Notes",
                "interested_groups.Name"}));

        // type 10 lists only the visits planned for the filter date
        boolean filterNext = type == 10;
        // args grows in placeholder order, part by part.
        List<String> args = new ArrayList<>();

        StringBuilder whereArgs = new StringBuilder();
        whereArgs.append("returnvisits").append(".").append("idPublisher").append("=?").append(" AND ").append("interested").append(".").append("Disabled").append("=?").append(" AND (");
        args.add(CommonUtils.longToString(currentReport.getId()));
        args.add("0");
        if (filterNext) {
            addAll(args, DatabaseHelper.toDateArgs(filter));
            // The first two parts share whereArgs, so its arguments are duplicated, in the same
            // order.
            duplicateItems(args);
            whereArgs.append(dateEqualsClause("returnvisits", "Next"));
            whereArgs.append(")");
        } else {
            // upcoming visits, or an interested person's last visit with a next date set
            DateValue from = DateUtils.today();
            addAll(args, DatabaseHelper.toRangeDateArgs(from));
            duplicateItems(args);
            // Upcoming visits, or an interested person's last visit that has a next year set.
            whereArgs.append(DatabaseHelper.afterDateClause("returnvisits", "Next"));
            whereArgs.append(" Or (");
            whereArgs.append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id");
            whereArgs.append(" And Not ").append("Year").append("Next").append(" Is Null)");
            whereArgs.append(")");
        }

        whereArgs.append(searchArgs);

        ColumnList columns = buildReturnVisitsQuery(false);
        StringBuilder query = new StringBuilder(" SELECT " + columns + ",")
                .append(interestedFullNameSql()).append(" AS ").append("FullName").append(",")
                .append("interested").append(".").append("IdContact").append(" AS ").append("IdContact").append(",")
                .append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri").append(",1")
                .append(" AS ").append("Header").append(",0")
                .append(" AS ").append("idGroup").append(", ")
                .append("Year").append("Next").append(" AS ").append("Year").append("Scheduled").append(", ")
                .append("Month").append("Next").append(" AS ").append("Month").append("Scheduled").append(", ")
                .append("Day").append("Next").append(" AS ").append("Day").append("Scheduled").append(", ")
                .append("Hour").append("Next").append(" AS ").append("Hour").append("Scheduled")
                .append(" FROM ").append("returnvisits").append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                .append(" WHERE ").append(whereArgs)
                .append(" UNION ALL")
                .append(" SELECT DISTINCT ").append(buildEmptyRowValues("Null", "Null")).append(", Null ")
                .append(", Null ").append(", Null ").append(", 2 ").append(", 0 ").append(", Null ")
                .append(", Null ").append(", Null ").append(", Null ")
                .append(" FROM ").append("returnvisits").append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                .append(" WHERE ").append(whereArgs);

        if (!filterNext) {
            StringBuilder sortArgs = buildReturnVisitFilter(filter, type);
            // Parts three and four share sortArgs, so the service arguments, ending with the -1
            // exclusion, go in twice.
            addAllTwice(args, buildServiceArgsWithDefault(filter, type));

            sortArgs.append(searchArgs);

            query.append(" UNION ALL")
                    .append(" SELECT ").append(columns).append(",")
                    .append(interestedFullNameSql()).append(" AS ").append("FullName").append(",")
                    .append("interested").append(".").append("IdContact").append(" AS ").append("IdContact").append(",")
                    .append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri")
                    .append(", Null  ").append(", 1 ").append(", Null ").append(", Null ")
                    .append(", Null ").append(", Null ")
                    .append(" FROM ").append("returnvisits").append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                    .append(" WHERE ").append(sortArgs)
                    .append(" UNION ALL")
                    .append(" SELECT DISTINCT ").append(buildEmptyRowValues("Year", "Month"))
                    .append(",  Null ").append(",  Null ").append(",  Null ")
                    .append(",  Null ").append(",  2 ").append(",  Null ")
                    .append(",  Null ").append(",  Null ").append(",  Null ")
                    .append(" FROM ").append("returnvisits").append(innerJoin("returnvisits", "interested", "idInterested", "_id"))
                    .append(leftJoin("interested", "interested_groups", "idGroup", "_id"))
                    .append(" WHERE ").append(sortArgs);
        }
        query.append(" ORDER BY ").append(order);
        return rawQuery(query.toString(), args.toArray(new String[0]));
    }

    /**
     * One visit with its interested person's Student and Favorite flags.
     */
    public Cursor queryStudentFavorite(long idReturnVisit) {
        StringBuilder query = buildInterestedQueryFor(true,
                "," + "interested" + "." + "Student" + " AS " + "Student" +
                        "," + "interested" + "." + "Favorite" + " AS " + "Favorite"
        );
        query.append(" WHERE ").append("returnvisits").append(".").append("_id").append("=?");
        String[] args = {CommonUtils.longToString(idReturnVisit)};
        return queryFirst(query.toString(),args);
    }

    /**
     * Description and DescriptionNext of the visit that the interested row's LastReturnVisit
     * points at; no row when it is NULL.
     */
    public Cursor queryVisitDescriptions(long idInterested){
        StringBuilder query = new StringBuilder();
        query.append(" SELECT ").append("returnvisits").append(".").append("Description").append(",")
                .append("returnvisits").append(".").append("DescriptionNext")
                .append(" FROM ").append("interested").append("  INNER JOIN ").append("returnvisits")
                .append(" ON ").append("interested").append(".").append("LastReturnVisit")
                .append("=").append("returnvisits").append(".").append("_id").append(" WHERE ")
                .append("interested").append(".").append("_id").append("=?");
        return rawQuery(query.toString(), new String[]{String.valueOf(idInterested)});
    }

    /**
     * Version 1502 is the highest case of onUpgradeDatabase.
     */
    public ReportDao open() {
        openDatabase(1502);
        return this;
    }

    /**
     * Set and read only through setModified and isModified.
     */
    private boolean modified;

    /**
     * A row in security means a password is set.
     */
    public boolean hasPassword() {
        return !isTableEmpty("security");
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Rebuilds the dynamic shortcuts, cutting the list to the current limit.
     */
    public void trimShortcuts() {
        updateShortcuts(context, db);
    }

    /**
     * Credit minutes that count for the month: the unlimited credit counts in full, the limited
     * credit only up to the regular pioneer's monthly goal less the service time.
     */
    public int computeHours(DateValue month, int serviceMinutes, int creditLimitedMinutes, int creditLimitlessMinutes) {
        int goalMinutes = PioneerHoursFragment.goalHoursFor(month, 2, false) * 60;
        // Example: a 50 h goal is 3000 minutes; 2700 of service and 600 limited give min(600, 300)
        // = 300, plus 120 unlimited = 420. Service at or above the goal leaves no limited credit.
        int limited = Math.max(0, Math.min(creditLimitedMinutes, goalMinutes - serviceMinutes));
        return limited + creditLimitlessMinutes;
    }

    // Service and credit minutes of the service year of date.
    public MinuteTotals getMinuteTotals(DateValue date) {
        // Period type 5 makes the condition cover date's service year.
        return sumMinutes(buildServiceWhere(date, 5), buildServiceArgs(date, 5));
    }

    // Id of the interested group with that name; the group is created when there is none.
    public long findInterestedGroupId(String name) {
        long id = findLongByColumn("interested_groups", "Name", name);
        // 0 stands for no group with that name.
        if (id == 0L) {
            id = insertInterestedGroup(name);
        }
        return id;
    }

    public Cursor getServiceCursor(long id) {
        return queryByIdBuilder("service", new StringBuilder(" SELECT * FROM service"), id);
    }

    // Moves minutes into the month of date, as a row on day 1 in the group of that option.
    public long addMinutes(DateValue date, int minutes, int option) {
        ContentValues values = new ContentValues();
        // Always day 1 of the month. option is stored as idGroup, which works because the fixed
        // groups have _id equal to Option.
        new DateValue(date.year, date.month, 1).putValues(values, "");
        values.put("idPublisher", currentReport.getId());
        values.put("idGroup", option);
        values.put("Hours", 0);
        values.put("Minutes", minutes);
        values.put("Notes", "");
        return insertInto("service", values);
    }

    /**
     * Report totals of one period: counters, Bible studies and display state on top of the
     * per-group entries and counted time of MonthGroups.
     */
    public static class GroupEntry extends MonthGroups {
        public boolean expanded;
        public String label;
        public boolean bibleStudy;
        public DateValue range;
        public int placements;
        public int video;
        public int miles;
        public int bibleStudies;
        public int returnVisits;
        public int periodType;
        /**
         * Stays null unless loadReport counts pioneers for a yearly report.
         */
        public Integer pioneerCount = null;

        /**
         * Whole hours of limited credit, remainder dropped: 150 minutes give 2.
         */
        public int getHoursCreditLimited() {
            return durationOne() / 60;
        }

        public int getHoursCreditLimitless() {
            return durationTwo() / 60;
        }
    }

    /**
     * Time of one service group within a period; entryType is the group's Option.
     */
    public static class EntryRecord {

        public long groupId;
        public String name;
        /**
         * Starts at 1 and rises each time findOrAddEntry matches the group again.
         */
        public int count;
        public int entryType;
        public ReportCounts info;

        public EntryRecord(long groupId, int type, String name) {
            this.groupId = groupId;
            this.entryType = type;
            this.name = name;
            info = new ReportCounts();
            count = 1;
        }
    }

    /**
     * Per-group entries plus counted time in stats, shared by report totals and averages.
     */
    public static class MonthGroups {

        public String title;
        public ReportCounts stats = new ReportCounts();
        public List<EntryRecord> entries = new ArrayList<>();

        /**
         * Lines of the credit entries (types 1 and 2), one per entry.
         */
        public String buildTypeOneAndTwoText(Context context) {
            StringBuilder builder = new StringBuilder();
            for (EntryRecord entryRecord : entries) {
                if (entryRecord.entryType == 1 || entryRecord.entryType == 2) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(StringUtils.formatLine(context, entryRecord.name, entryRecord.info.describe(context)));
                }
            }
            return builder.toString();
        }

        /**
         * Service-time lines, or "" when there is only one, as in summarizeEntries.
         */
        public String buildTypeZeroText(Context context) {
            StringBuilder builder = new StringBuilder();
            for (EntryRecord entryRecord : entries) {
                if (entryRecord.entryType == 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(StringUtils.formatLine(context, entryRecord.name, entryRecord.info.describe(context)));
                }
            }
            if (builder.indexOf("\n") == -1) return "";
            return builder.toString();
        }

        public String buildTypeThreeText(Context context) {
            StringBuilder builder = new StringBuilder();
            for (EntryRecord entryRecord : entries) {
                if (entryRecord.entryType == 3) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(StringUtils.formatLine(context, entryRecord.name, entryRecord.info.describe(context)));
                }
            }
            return builder.toString();
        }

        /**
         * Sums info.count of type-1 entries, the ReportCounts count and not EntryRecord.count.
         */
        public int countOne() {
            int count = 0;
            for (EntryRecord entry : entries) {
                if (entry.entryType == 1) {
                    count += entry.info.count;
                }
            }
            return count;
        }

        public int countTwo() {
            int count = 0;
            for (EntryRecord entry : entries) {
                if (entry.entryType == 2) {
                    count += entry.info.count;
                }
            }
            return count;
        }

        /**
         * Minutes of the limited-credit entries; computeGoalProgress passes them to computeHours.
         */
        public int durationOne() {
            int count = 0;
            for (EntryRecord entry : entries) {
                if (entry.entryType == 1) {
                    count += entry.info.totalMinutes();
                }
            }
            return count;
        }

        public int durationTwo() {
            int count = 0;
            for (EntryRecord entry : entries) {
                if (entry.entryType == 2) {
                    count += entry.info.totalMinutes();
                }
            }
            return count;
        }

        /**
         * Matching uses groupId only. For an existing entry, the type and name passed in are
         * ignored. The scan is linear in the number of entries.
         */
        public EntryRecord findOrAddEntry(long groupId, int type, String name) {
            for (EntryRecord entry : entries) {
                if (entry.groupId == groupId) {
                    entry.count++;
                    return entry;
                }
            }
            EntryRecord entryRecord = new EntryRecord(groupId, type, name);
            entries.add(entryRecord);
            return entryRecord;
        }
    }

    /**
     * Per-month averages over loadReport's lead-in months.
     */
    public static class AverageTotals extends MonthGroups {

        public float miles;
        public float placements;
        public float bibleStudies;
        public float video;
        public float returnVisits;

        /**
         * Last month the averages cover.
         */
        public DateValue lastMonth;
    }

    /**
     * Goal progress for one report, filled by loadGoal, readGoals and computeGoalProgress; the
     * ReportCounts fields stay null when no step sets them.
     */
    public static class ReportQuery {

        public String label;
        /**
         * Service days left in the period, as counted by computeGoalProgress.
         */
        public int remainingDays;
        /**
         * Months left in the service year, set only for yearly goals.
         */
        public int remainingMonths;

        public ReportCounts goalHours;
        public ReportCounts credit;
        public ReportCounts remaining;
        public ReportCounts neededPerDay;
        public ReportCounts neededToday;
        public ReportCounts monthDifference;
        public ReportCounts yearDifference;
        public ReportCounts neededPerMonth;
        /**
         * Pioneer value of the goal row; 2 gets the service-year handling in loadGoal and
         * loadReport.
         */
        public int pioneerType;
        /**
         * Type of the TimeCredit key whose goal row was read first; computeGoalProgress treats 5
         * as the service year.
         */
        public int periodType;
        /**
         * Period type asked for by the caller; loadReport passes its option.
         */
        public int queryType;
        public boolean isActive() {
            // A non-zero pioneer type alone is not enough. Highlighted entries are excluded.
            return pioneerType != 0 && !isHighlighted();
        }

        /**
         * Date the goal was loaded for.
         */
        public DateValue filter;

        public boolean isHighlighted() {
            // Without a non-empty goal, nothing is highlighted, whatever the flags say. Otherwise
            // periodType 1 wins, then pioneer type 2 or queryType 1.
            if (goalHours != null && !goalHours.isEmpty()) {
                DateUtils.today();
                if (periodType == 1){
                    return true;
                }
                return pioneerType == 2 || queryType == 1;
            }
            return false;
        }

        public String describe(Context context){
            return ReportHelper.getPeriodTitleNullable(pioneerType, context);
        }

        public int getStartIconRes() {
            // monthDifference must be non-null here, since it is dereferenced before yearDifference is checked.
            return monthDifference.isReached() ? (yearDifference == null ? R.string.goal_ahead : R.string.goal_ahead_month) : yearDifference == null ? R.string.goal_behind : R.string.goal_behind_month ;
        }

        public int getEndIconRes() {
            // yearDifference must be non-null here. A null monthDifference changes the result only while
            // periodType is not 1.
            return yearDifference.isReached() ? (monthDifference == null && periodType != 1 ? R.string.goal_ahead : R.string.goal_ahead_year) : monthDifference == null && periodType != 1 ? R.string.goal_behind : R.string.goal_behind_year;
        }

        public boolean isTypeTwo() {
            return pioneerType == 2;
        }

        public boolean isFinalTypeTwo() {
            // Needs both periodType 5 and pioneer type 2.
            return periodType == 5 && isTypeTwo();
        }
    }

    /**
     * Everything loadReport hands to the screen: totals, chart entries, averages and goal state.
     */
    public static class ReportState {

        public ReportState(PublisherArgs serviceRecord){
            this.serviceRecord = serviceRecord;
            this.index = 0;
        }
        /**
         * Lead-in months given no bar because ReportHelper.isNoTimeRecord accepted them with 0
         * counted minutes.
         */
        public int index;
        public PublisherArgs serviceRecord;
        /**
         * BarEntry values, one per lead-in month with time.
         */
        public List entries;
        /**
         * First day of the lead-in range.
         */
        public DateValue filter;
        public GroupEntry groupEntry = new GroupEntry();
        /**
         * Goal state; loadReport replaces it with loadGoal's result.
         */
        public ReportQuery day= new ReportQuery();
        /**
         * Null unless averages could be made.
         */
        public AverageTotals detail;
    }

    /**
     * Ordinary service minutes and capped credit minutes, as summed by sumMinutes.
     */
    public static class MinuteTotals {
        public int minutes;
        public int credit;

        public int total() {
            return minutes + credit;
        }
    }

    /**
     * One month's summary from getMonthlySummaries; summarizeEntries fills the time and notes
     * fields by entry type.
     */
    public static class ServiceRecord{
        /**
         * Month-coded id: -100 minus the month.
         */
        public long id;

        public String notesOthers;
        public int placements;

        public int bibleStudies;
        public int minutes;
        public int creditLimitedHours;
        public int bibleStudies4;

        public String notes;
        /**
         * Service-time lines, set only for two or more entries.
         */
        public String notesPredication;

        public int creditLimitedMinutes;
        /**
         * Pioneer value joined from that month's goal row.
         */
        public int pioneerReport;
        public int creditLimitlessHours;

        public String notesCredits;

        public int year;
        public int month;

        public int miles;

        public int video;
        public int returnVisits;

        public int hours;

        public int creditLimitlessMinutes;

        public int otherHours;
        public int otherMinutes;
    }
}
