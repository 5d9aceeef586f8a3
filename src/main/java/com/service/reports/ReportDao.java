package com.service.reports;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import app.database.DatabaseHelper;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class ReportDao extends DatabaseHelper {
    public static String paCode = "PA";
    public static String prCode = "PR";
    private ReportHelper.PublisherArgs currentReport;

    /**
     * The report is kept for building publisher filters and must be non-null before
     * buildPublisherWhereClause runs.
     */
    public ReportDao(Context context, boolean isWriteAccess, ReportHelper.PublisherArgs report) {
        super(context, isWriteAccess);
        this.currentReport = report;
    }

    private static DatabaseHelper.ColumnList buildPublishersQuery(Context context) {

        DatabaseHelper.ColumnList cols = new DatabaseHelper.ColumnList("publishers");

        cols.add("_id");
        cols.addAs(null, getFullNameExpression(context), "FullName");

        cols.add("FirstName");
        cols.add("LastName");
        cols.add("IdContact");
        cols.add("thumbnailUri");
        cols.add("Disabled");
        cols.add("Notes");
        return cols;
    }

    /**
     * bAddService adds the day of week, idPublisher and Remind. Without it, those columns are
     * absent from the cursor.
     */
    private DatabaseHelper.ColumnList buildReturnVisitsQuery(boolean bAddService) {
        DatabaseHelper.ColumnList cols = new DatabaseHelper.ColumnList("returnvisits");

        cols.add("_id");
        cols.add("idInterested");
        cols.add("idService");
        cols.addDate();
        cols.add("Hour");
        cols.add("Description");
        cols.add("BibleStudy");
        cols.add("ReturnVisit");
        cols.addDateWithPrefix("Next");
        cols.add("HourNext");
        cols.add("DescriptionNext");
        cols.add("Notes");

        if (bAddService) {
            cols.addDayOfWeek("Day", "DayofWeek");
            cols.add("idPublisher");
            cols.add("Remind");
        }

        return cols;
    }

    /**
     * When Name is null, the group name falls back to a localized label for ids 0, 1 and 2. Any
     * other id with a null Name stays null. The labels are placed between single quotes in the SQL
     * text.
     */
    private void addGroupNameColumn(DatabaseHelper.ColumnList cols, String strAlias) {
        String strSQL;

        // groups without a name get a label by their special id
        strSQL = "IFNULL(" + "service_groups" + "." + "Name" + "," +
                "Case " + "service_groups" + "." + "_id" +
                " When " + 0 + " Then '" + getStringRes(2131755561) + "'" +
                " When " + 1 + " Then '" + getStringRes(2131755550) + "'" +
                " When " + 2 + " Then '" + getStringRes(2131755580) + "'" +
                " Else " + "service_groups" + "." + "Name" + " End) ";

        cols.addExpression(strSQL, strAlias);
    }

    /**
     * Frees the table name for a fresh create by renaming the table to TMP_ followed by its name.
     * Errors are logged and swallowed, so the caller continues either way.
     */
    private void renameTable(SQLiteDatabase db, String strTableName) {
        try {
            db.execSQL(" ALTER TABLE " + strTableName + " RENAME TO TMP_" + strTableName);
        } catch (Exception error) {
            ErrorReporter.log(error);
        }
    }

    /**
     * Returns a list of 16 values: three zeros, the two ids, three nulls, two zeros and six nulls.
     * Both ids are inserted verbatim into the SQL, so they must be numeric text. The order must
     * match the column list the caller inserts into.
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
     * App shortcuts exist only from API 25 (N_MR1), so nothing is added on older devices.
     */
    private void addPublisherShortcut(ReportHelper.PublisherArgs report) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createServiceShortcut(context, report));
        }
    }

    /**
     * Return visit reminders are the only notifications scheduled here. isSendOnce is passed
     * through unchanged.
     */
    public static void scheduleAllNotifications(Context context, SQLiteDatabase dbParameter, boolean isSendOnce) {
        scheduleReturnVisitNotifications(context, dbParameter, isSendOnce);
    }

    private DatabaseHelper.ColumnList buildServiceQuery() {
        DatabaseHelper.ColumnList cols;

        cols = new DatabaseHelper.ColumnList("service");

        cols.add("_id");
        cols.add("idPublisher");
        cols.add("Day");
        cols.addDayOfWeek("Day", "DayofWeek");
        cols.add("Month");
        cols.add("Year");
        cols.add("Hours");
        cols.add("Minutes");
        cols.add("idGroup");
        cols.add("IsRounding");
        cols.add("Miles");
        cols.add("ReturnVisits");
        cols.add("ReturnVisitsNames");
        cols.add("BibleStudies");
        cols.add("BibleStudiesNames");
        cols.add("Placements");
        cols.add("Video");
        cols.add("IsNew");
        cols.add("Notes");

        return cols;
    }

    /**
     * Same API 25 guard as addPublisherShortcut.
     */
    private void addReturnVisitShortcut(ReportHelper.PublisherArgs report) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            addShortcut(createNotifyShortcut(context, report));
        }
    }

    /**
     * Rows for the given service are listed together with rows whose idService is -1. When the
     * given id is itself -1, the second condition would repeat the first, so it is dropped and
     * only one argument is bound. Hour is a text column, so the main order is by string
     * comparison, with the higher _id first on ties.
     */
    private Cursor queryReturnVisitsForInterested(long lServiceId, String strInterestedId) {
        String[] args;
        StringBuilder sbSQL = buildInterestedQuery(strInterestedId, ", 0 AS " + "Next");

        sbSQL.append(" WHERE ");
        sbSQL.append("returnvisits");
        sbSQL.append(".");
        sbSQL.append("idService");
        sbSQL.append("=?");

        if (lServiceId == -1L) {
            args = new String[]{CommonUtils.longToString(lServiceId)};
        } else {
            // The argument order follows the placeholders: the service id first, then -1.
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

        return rawQuery(sbSQL.toString(), args);
    }

    /**
     * Reads each return visit's next date, hour and Remind value and hands them to
     * ReturnVisitEditFragment.scheduleReminder. A null database returns without scheduling, and an
     * empty result schedules nothing. Any exception goes to ErrorReporter.handle and stops the
     * remaining reminders. The cursor is closed in every case.
     */
    private static void scheduleReturnVisitNotifications(Context context, SQLiteDatabase dbParameter, boolean isSendOnce) {
        Cursor cursor = null;

        try {
            DatabaseHelper.ColumnList columnList;

            String[] argsService = getServiceColumns();

            StringBuilder sbSQL = returnVisitNextQuery();

            columnList = new DatabaseHelper.ColumnList("returnvisits");
            columnList.add("_id");
            columnList.add("idPublisher");
            columnList.addDateWithPrefix("Next");
            columnList.add("HourNext");
            columnList.add("Remind");

            // argsService binds the placeholders of the selection built by returnVisitNextQuery,
            // so its length must match them.
            if (dbParameter != null)
                cursor = dbParameter.query(false, "returnvisits", columnList.getColumns(), sbSQL.toString(), argsService, null, null, null, null);

            if (cursor == null) return;

            if (cursor.moveToFirst()) {
                // Indexes are resolved once, before the loop. A column missing from columnList
                // gives -1 here, and the first read then throws.
                int posId = cursor.getColumnIndex("_id");
                int posPublisherId = cursor.getColumnIndex("idPublisher");
                int posNextDateHour = cursor.getColumnIndex("HourNext");
                int posRemind = cursor.getColumnIndex("Remind");

                do {
                    long lId = cursor.getLong(posId);
                    DateUtils.DateValue date = new DateUtils.DateValue(cursor, "Next");
                    String strHour = cursor.getString(posNextDateHour);
                    int nRemind = cursor.getInt(posRemind);
                    long lPublisherId = cursor.getLong(posPublisherId);

                    ReturnVisitEditFragment.scheduleReminder(context, lId, date, strHour, nRemind, lPublisherId, isSendOnce);
                } while (cursor.moveToNext());
            }
        } catch (Exception error) {
            ErrorReporter.handle(error, context);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Month codes arrive negative and offset by 100, so toMonthIndex maps -105 to 5. Indexes below
     * 8 belong to the following calendar year: with a date in year Y, code -103 gives the first of
     * month 3 in year Y+1, while -109 gives the first of month 9 in year Y.
     */
    private DateUtils.DateValue shiftServiceMonth(long nMonth, DateUtils.DateValue date) {
        int nNewMonth = toMonthIndex(nMonth);

        int nYear = date.getYear();
        if (nNewMonth < 8) nYear++;

        return new DateUtils.DateValue(nYear, nNewMonth, 1);
    }

    /**
     * Reverses the encoding -(100 + index), so -100 gives 0 and -111 gives 11. The negation
     * happens before the cast, so codes must fit in an int.
     */
    private int toMonthIndex(long nMonth) {
        return (int) -nMonth - 100;
    }

    /**
     * Rebuilds the schema in place. It drops three tables, renames seven to TMP_ names to free
     * their names, creates the new tables and copies the data back. renameTable swallows its own
     * errors, so a failed rename shows up later as a failed create, which ends this first block.
     * The service copy has its own try, so it still runs when the first block stops early.
     */
    private void recreateSchema(Context context, SQLiteDatabase db) {
        String strSQL;

        try {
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

            // Only publishers with IsMonthly 0 or Favorite 1 are carried over. The two arguments
            // bind in that order.
            copyTableFromTmp(db, "publishers", "_id, FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes ",
                    " WHERE IsMonthly =? Or Favorite =?",
                    new String[]{"0", "1"});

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
            // A row with Hours 3, HoursLDC 2, Minutes null and MinutesLDC 30 becomes Hours 5,
            // Minutes 30 and idGroup 1. With no LDC time, idGroup is 0. Minutes are not carried
            // into hours, so 45 plus 30 stays 75. Rows whose publisher was not copied are left
            // out.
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
     * isSchoolReady sorts ascending, otherwise rows come newest first. A detailed report returns a
     * raw cursor joined to service_groups, with the group name and Option. Otherwise monthly
     * summaries are wrapped in a ReportCursor. On any exception the error is handled and null is
     * returned, so callers must check for null.
     */
    private Cursor queryServiceRecords(DateUtils.DateValue date, int nPublisherId, boolean isDetailedReport, boolean isSchoolReady) {
        StringBuilder sbSQL;

        try {
            sbSQL = new StringBuilder(buildServiceWhere(date, nPublisherId));

            String[] args = buildServiceArgs(date, nPublisherId);

            String strDescription;
            if (isSchoolReady) strDescription = "";
            else strDescription = " DESC";

            // Ties on Year, Month and Day are broken by service._id in the same direction, which
            // keeps the order deterministic.
            if (isDetailedReport) {
                DatabaseHelper.ColumnList cols = buildServiceQuery();
                addGroupNameColumn(cols, "GroupDesc");
                cols.addAs("service_groups", "Option", "Option");

                return rawQuery(new StringBuilder().append(" SELECT ").append(cols).append(" FROM ").append("service")
                        .append(DatabaseHelper.joinClause("service", "service_groups", "idGroup", "_id")).append(" WHERE ")
                        .append(sbSQL).append(" ORDER BY ").append("Year").append(strDescription).append(",").append("Month")
                        .append(strDescription).append(",").append("Day").append(strDescription).append(",").append("service").append(".")
                        .append("_id").append(strDescription).toString(), args);
            } else {
                List listRecords = getMonthlySummaries(sbSQL, args, strDescription);
                return new ReportCursor(listRecords);
            }
        } catch (Exception error) {
            ErrorReporter.handle(error, context);

            return null;
        }
    }

    /**
     * Holder for one service row. groupDesc and option correspond to the GroupDesc and Option
     * columns that the detailed query takes from service_groups.
     */
    public static class ServiceRecord {
        public long id;
        public int publisherId;
        public int day;
        public int dayOfWeek;
        public int month;
        public int year;
        public int hours;
        public int minutes;
        public int groupId;
        public int isRounding;
        public int miles;
        public int returnVisits;
        public int bibleStudies;
        public int placements;
        public int video;
        public int isNew;
        public int option;
        public String returnVisitsNames;
        public String bibleStudiesNames;
        public String notes;
        public String groupDesc;
    }

    /**
     * index starts at 0. entries, filter and detail stay null until assigned.
     */
    public static class ReportState {
        public ReportHelper.PublisherArgs serviceRecord;
        public ReportQuery day;
        public List entries;
        public DateUtils.DateValue filter;
        public int index;
        public GroupEntry groupEntry;
        public AverageTotals detail;

        public ReportState(ReportHelper.PublisherArgs args) {
            this.groupEntry = new GroupEntry();
            this.day = new ReportQuery();
            this.serviceRecord = args;
            this.index = 0;
        }
    }

    /**
     * Builds the publisher and period filter and appends the matching arguments to args. The
     * caller owns args, and it must already hold the arguments for any earlier placeholders. The
     * publisher id is added first, then the month arguments, in the order their placeholders
     * appear. A single month uses one month condition. A span uses after-from and before-to
     * conditions, with from's arguments before to's.
     */
    private StringBuilder buildPublisherWhereClause(DateUtils.DateValue from, DateUtils.DateValue to, List args, String alias) {
        StringBuilder sql = new StringBuilder();
        sql.append(alias);
        sql.append(".");
        sql.append("idPublisher");
        sql.append("=?");

        // currentReport must be set, otherwise this throws a NullPointerException.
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
     * Copies rows from the TMP_ tables that the rebuilt tables did not keep. They are stored under
     * negated ids so they cannot collide with the positive ids already copied. The interested and
     * returnvisits statements skip rows whose id or negated id is already present, so running this
     * again does not insert those rows twice. All statements share one try, so the first failure
     * skips every later insert and is only logged.
     */
    private void restoreFromTempTables(Context context, SQLiteDatabase db) {
        String strSQL;

        try {
            strSQL = "INSERT INTO publishers (_id, " +
                    "_id, FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes " +
                    ")  SELECT - _id, " +
                    "_id, FirstName,LastName,Disabled,IdContact,thumbnailUri,Notes " + " FROM TMP_" +
                    "publishers" + " WHERE Not _id IN (Select _id From " + "publishers" +
                    ") AND _id IN (Select " + "idPublisher" + "            From TMP_" +
                    "interested" + "      UNION Select " + "idPublisher" +
                    "            From TMP_" + "returnvisits" + "      UNION Select " +
                    "idPublisher" + "            From TMP_" + "service" +
                    "            Where IsMonthly = ?)";

            // The single argument binds IsMonthly = ?, which applies only to the TMP_service
            // branch of the UNION. Publishers are restored when they are referenced by an
            // interested row, a return visit or a non-monthly service row.
            db.execSQL(strSQL, new String[]{"0"});

            strSQL = "INSERT INTO interested (_id, idPublisher, " +
                    "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes" +
                    ")  SELECT - _id, - idPublisher, " +
                    "FirstName,LastName,Street,City,dbl_NE_Latitude, dbl_NE_Longitude, dbl_SW_Latitude, dbl_SW_Longitude, idGroup, Student,Favorite,Disabled,IdContact,thumbnailUri,PhoneMobile, PhoneHome, PhoneWork, Email, LastReturnVisit,Notes" +
                    " FROM TMP_" + "interested" + " WHERE Not  _id IN (Select _id From " +
                    "interested" + ")   AND Not -_id IN (Select _id From " + "interested" +
                    ")   AND " + "idPublisher" + " IN (Select _id From " + "publishers" +
                    ")";

            db.execSQL(strSQL);

            strSQL = "INSERT INTO returnvisits (idInterested, idPublisher, " +
                    "_id, idPublisher, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes" +
                    ")  SELECT - idInterested, - idPublisher, " +
                    "_id, idPublisher, idService, IsNew,Day,Month,Year,Hour,Description,BibleStudy,ReturnVisit,DayNext,MonthNext,YearNext,HourNext,DescriptionNext,Remind,TurnedOffNotif,Notes" +
                    " FROM TMP_" + "returnvisits" + " WHERE Not  _id IN (Select _id From " +
                    "returnvisits" + ")   AND Not -_id IN (Select _id From " + "returnvisits" +
                    ")   AND " + "idPublisher" + " IN (Select _id From " + "publishers" +
                    ")";
            db.execSQL(strSQL);

            strSQL = "INSERT INTO goals (idPublisher, " +
                    "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes" +
                    ")  SELECT - idPublisher, " +
                    "Year, Month, Hours, Pioneer, Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours,Notes" +
                    " FROM TMP_" + "goals" + "   LEFT OUTER JOIN " + "goals" +
                    " ON TMP_" + "goals" + ".idPublisher=" + "goals" +
                    ".idPublisher                                                AND TMP_" + "goals" +
                    ".idPublisher=" + "goals" + ".idPublisher  WHERE Not  _id IN (Select _id From " +
                    "goals" + ")   AND Not -_id IN (Select _id From " + "goals" + ")   AND " +
                    "idPublisher" + " IN (Select _id From " + "publishers" + ")";
            db.execSQL(strSQL);

            strSQL = "INSERT INTO notes (idPublisher, " +
                    "idPublisher, Year, Month, Notes" + ")  SELECT - idPublisher, " +
                    "idPublisher, Year, Month, Notes" + " FROM TMP_" + "notes" +
                    " WHERE Not _id IN (Select _id From " + "notes" + ") AND " +
                    "idPublisher" + " IN (Select _id From " + "publishers" + ")";
            db.execSQL(strSQL);

            strSQL = "INSERT INTO service (_id, IsNew,idPublisher, idGroup, Day,Month,Year,Hours, Minutes, IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes)" +
                    "  SELECT -_id, IsNew,-idPublisher, " +
                    "Case When IFNULL(HoursLDC, 0) + IFNULL(MinutesLDC, 0)>0 Then 1 Else 0 End, " +
                    "Day,Month,Year,IFNULL(Hours, 0) + IFNULL(HoursLDC, 0), IFNULL(Minutes, 0) + IFNULL(MinutesLDC, 0), IsRounding, Miles, Magazines, Brochures, Books, ReturnVisits, ReturnVisitsNames, BibleStudies, BibleStudiesNames, Placements, Video, Notes " +
                    " FROM TMP_service " +
                    "WHERE Not _id IN (Select _id From service) " +
                    "AND idPublisher IN (Select _id From publishers)";

            db.execSQL(strSQL);
        } catch (Exception error) {
            ErrorReporter.log(error);
        }
    }

    /**
     * The first argument is "1" only when a selection exists and is enabled. A null selection
     * counts as disabled.
     */
    private String[] buildMonthlyArgs(String strFilter, CommonUtils.GroupSelection selection) {
        List<String> args = new ArrayList<>();

        if (selection != null && selection.isEnabled()) args.add("1");
        else args.add("0");

        return buildArgsPlain(strFilter, args.toArray(new String[0]));
    }

    /**
     * Placeholders bind in this order: publisher id, year, month. These are the columns of the
     * goals and notes primary keys.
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
     * The month argument is added only when iMonthFilter is 1, and the favorite argument only when
     * favoriteFilter is non-null. The SQL must contain those placeholders under exactly the same
     * conditions.
     */
    private String[] buildFilterArgs(String strFilter, CommonUtils.GroupSelection selection, int iMonthFilter, Boolean favoriteFilter) {
        List<String> args = new ArrayList<>();

        if (iMonthFilter == 1) args.add("1");

        if (favoriteFilter != null) args.add(CommonUtils.booleanObjToString(favoriteFilter));

        return buildArgs(strFilter, selection, args.toArray(new String[0]));
    }
}
