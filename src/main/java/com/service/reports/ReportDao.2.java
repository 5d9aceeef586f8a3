package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import app.database.DatabaseHelper;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.placepicker.EditTextPlace;
import io.FileUtils;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportDao extends DatabaseHelper {

    public static String PIONEER_AUXILIARY_CODE = "PA";
    public static String PIONEER_REGULAR_CODE = "PR";

    /**
     * Ids of -100 and below are special; -1 is not.
     */
    public static boolean isSpecialId(long id) {
        return id <= -100L;
    }

    public static class ServiceReport {
        public long id;
        public int year;
        public int month;
        public int day;
        public int hours;
        public int minutes;
        public int credit;
        public int miles;
        public int placements;
        public int video;
        public int books;
        public int brochures;
        public int returnVisits;
        public int returnVisits2;
        public int bibleStudies;
        public int bibleStudies2;
        public int groupOption;
        public String groupName;
        public String notes;
        public String bibleStudiesNames;
        public String bibleStudiesNames2;
    }

    public static class ReportState {
        public ReportHelper.PublisherArgs pubArgs;
        public DateUtils.DateValue oldest;
        public GroupEntry groupEntry = new GroupEntry();
        public List<EntryRecord> interestedList;
        public AverageTotals averageTotals;
        public ReportQuery query = new ReportQuery();

        public ReportState(ReportHelper.PublisherArgs p) {
            pubArgs = p;
            nIndex = 0;
        }

        public int nIndex;
    }

    private ReportHelper.PublisherArgs currentReport;

    /**
     * Reads at most two goal rows for the current publisher: one for the nextYear period and one
     * for the nextMonth period. With type 5 only the first is matched. Arguments are added in the
     * same order as the "?" markers are appended, so both must move together.
     */
    private ReportQuery loadGoal(DateUtils.DateValue current, final int queryType, final GroupEntry entry) {
        Cursor goals = null;
        final ReportQuery query = new ReportQuery();
        try {
            query.month = current;
            query.type = queryType;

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
            args.add(CommonUtils.integerToString(nextYear.year));
            args.add(CommonUtils.integerToString(nextYear.month));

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

            // Rows come back ordered by Month descending. The month of the first row decides which
            // period's type becomes typeNext.
            goals = queryByList("goals", goalsColumnsQuery().toArray(), where.toString(), args, "Month Desc", null); //$NON-NLS-1$
            if (goals != null) {
                if (goals.moveToFirst()) {

                    if (goals.getInt(goals.getColumnIndexOrThrow("Month")) == nextYear.month)
                        query.typeNext = nextYear.type;
                    else
                        query.typeNext = nextMonth.type;

                    loadDayRecord(current, queryType, entry, query, goals);
                    final boolean isPioneer = query.isFinalTypeTwo();

                    // The eighth count is filled only for a pioneer row, outside type 5, and for a
                    // past date.
                    if (isPioneer && queryType != 5) {
                        if (current.isBefore(DateUtils.today()))
                        {
                            MinuteTotals total = sumServiceMinutes(current);
                            int nMinutes = PioneerHoursFragment.goalMinutesFor(current, query.kind, false);
                            // The float cast keeps the fraction; integer division would give 0 for
                            // every day before the last. Day 15 of a 30-day month gives 0.5, so a
                            // goal of 50 subtracts 50*60*0.5 = 1500 from the summed total.
                            float fMonthFactor = current.day / (float) DateUtils.daysInMonth(current.year, current.month);

                            query.eighth = new DateUtils.ReportCounts(total.total() - (int) ((nMinutes * 60) * fMonthFactor));
                        }
                    } else if (goals.moveToNext()) {
                        final boolean isPioneer2 = goals.getInt(goals.getColumnIndexOrThrow("Pioneer")) == 2;
                        if (isPioneer2) {
                            // A separate query of type 5 is loaded, and only its ninth value is
                            // copied over, so the other fields of query stay untouched.
                            final ReportQuery queryNinth = new ReportQuery();
                            queryNinth.month = current;
                            queryNinth.typeNext = 5;
                            queryNinth.type = 5;

                            loadDayRecord(current, 5, entry, queryNinth, goals);

                            // ninth
                            query.ninth = queryNinth.ninth;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Errors are reported, not thrown. The caller then gets query with only the fields set
            // before the failure.
            ErrorReporter.report(ex, context);
        } finally {
            FileUtils.closeQuietly(goals);
        }
        return query;
    }

    private static String[] getServiceColumns() {
        DateUtils.DateValue val = DateUtils.today();
        val.shift(-1);
        return toRangeDateArgs(val);
    }

    private boolean markStudent(long id) {
        ContentValues cv = new ContentValues();
        cv.put("Student", 1);

        return updateById("interested", cv, id);
    }

    private String getInterestedQuery() {
        return lastFirstNameOf("interested");
    }

    /**
     * Returns [id] for -1, otherwise [id, "-1"]. The SQL using it needs a matching number of
     * placeholders.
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
        return buildPublishersQuery2(context);
    }

    /**
     * The flag is appended last as "1" or "0", after the id arguments.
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

    private static String buildPublishersQuery2(Context context) {
        return lastFirstNameSql(context, "publishers");
    }

    /**
     * For each interested row, this sets LastReturnVisit to its newest visit by Year, Month, Day
     * and Hour. Visits linked to the bound service id are excluded. The explicit "Is Null" test is
     * needed because "<>" with a NULL idService is never true in SQL, so unlinked visits would
     * otherwise drop out. With no match, the subquery yields NULL.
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
     * Arguments must be bound in clause order: the search arguments, then Favorite when
     * nNeedFollowup is 1, then Student when studies is non-null. Cases 2 and 3 add no argument,
     * and any other value adds no follow-up filter.
     */
    private StringBuilder buildInterestedWhere(String searchText, CommonUtils.GroupSelection selection,
            int nNeedFollowup, Boolean studies) {
        final StringBuilder where = new StringBuilder();
        where.append(buildSearchWhere(searchText, lastFirstNameOf("interested"), "interested".concat(".").concat("Street"), "interested".concat(".").concat("City"), "interested_groups".concat(".").concat("Name"))); //$NON-NLS-1$
        // Without a group selection, disabled people are always excluded.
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

        // Each clause starts with " AND ", so the leading one is trimmed for an empty search.
        return trimLeadingAnd(where);
    }

    /**
     * With clearPioneerService, only visits whose idService is -1 are attached to this service.
     * Otherwise visits already on this service are rewritten as well. Either way IsNew is reset to
     * 0.
     */
    private boolean saveReturnVisit(long id, DateUtils.DateValue value, boolean clearPioneerService) {
        deleteByService(id, clearPioneerService);

        ContentValues cv = new ContentValues();
        cv.put("idService", id);
        value.putInto(cv);
        cv.put("idPublisher", currentReport.getId());
        cv.put("IsNew", 0);

        if (clearPioneerService) {
            return updateByColumn("returnvisits", cv, "idService", -1L);
        } else {
            return updateWhere("returnvisits", cv,
                            "idService".concat(" IN (?,?)"),
                    CommonUtils.integerToString(-1),
                    CommonUtils.longToString(id));
        }
    }

    /**
     * Sums time per Year and Month. Option 0 counts as plain minutes; options 1 and 2 count as the
     * two credit kinds. Rows with any other Option, or with no matching group, add to none of the
     * three sums.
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
                    // Credit is computed per month, passing day 1 of that month, and the monthly
                    // results are added up. A failure midway leaves the totals summed so far.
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
     * Passing -1 as the report id means names are gathered only when returnVisits or bibleStudies
     * is above 0.
     */
    private long insertService(DateUtils.DateValue value, int hours, int minutes, long idGroup, int miles,
            int placements, int video, int returnVisits, int bibleStudies, String notes,
                               long idPublisher) {
        ContentValues cv = buildServiceValues(-1L, value, hours, minutes, idGroup, miles, placements, video,
                returnVisits, bibleStudies, notes);

        cv.put("idPublisher", idPublisher);
        long id = insertInto("service", cv);
        // -1 is the failure result. Pending visits are linked, and rows with idService 0 removed,
        // only after a successful insert.
        if (id != -1L) {
            saveReturnVisit(id, value, true);
            deleteWhereId("returnvisits", "idService", 0L);
        }
        return id;
    }

    /**
     * The publisher id is bound first, before the condition's arguments.
     */
    private String buildPublisherWhere(String table, DateUtils.DateValue value,
                                       int amount) {
        return table + ".idPublisher=?" + buildConditionSql(table, value, amount);
    }

    /**
     * Every visit on lastId moves to idService, which may be null.
     */
    private boolean linkReturnVisit(long lastId, Long idService) {
        ContentValues cv = new ContentValues();
        cv.put("idService", idService);

        return updateByColumn("returnvisits", cv, "idService", lastId);
    }

    private MinuteTotals sumServiceMinutes(DateUtils.DateValue current) {
        return sumMinutes(buildServiceWhere(current, 1), buildServiceArgs(current, 1));
    }

    private StringBuilder buildPublisherDisabledWhere(String search,
            CommonUtils.GroupSelection selection) {
        final StringBuilder sql = trimLeadingAnd(new StringBuilder().append(buildSearchClause("publishers", search, false)).append(" AND ").append("publishers").append(".").append("Disabled")
                .append("=?"));
        return sql;
    }

    private MinuteTotals sumTotalsForService(DateUtils.DateValue value) {
        List<String> args = new ArrayList<>();
        args.add(CommonUtils.longToString(currentReport.getId()));

        addAll(args, toDateArgs(value));
        return sumMinutes(new StringBuilder("idPublisher").append("=?").append(" AND ")
                .append(dateMatchClause("service")).toString(),
                toStringArray(args));
    }

    private boolean removeGoals(int nDeleteStartYear, int nDeleteStartMonth) {
        return deleteRows("goals", buildPeriodWhereClause(),
                defaultArgs(nDeleteStartYear, nDeleteStartMonth));
    }

    /**
     * One bound argument for idInterested, then one for the excluded idService. Visits with a NULL
     * idService are kept for the same reason as in the update above.
     */
    private String getReturnVisitWhere() {
        return new StringBuilder().append("returnvisits").append(".").append("idInterested")
                .append("=?").append(" AND (").append("returnvisits")
                .append(".").append("idService").append("<>?").append(" Or ")
                .append("returnvisits").append(".").append("idService").append(" Is Null)")
                .toString();
    }

    /**
     * Placeholders run as publisher id, then the condition's own arguments, then the excluded
     * idService.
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

    private static void updateShortcuts(Context context, SQLiteDatabase db) {
        Cursor recordset = null;
        try {
            // ShortcutManager exists only from API 25, so older devices skip this and nothing
            // changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                final ShortcutManager manager = context.getSystemService(ShortcutManager.class);
                // One shortcut slot is kept for the notify shortcut, so at most max-1 publishers
                // are read, ordered by FullName. For example, a limit of 5 reads 4 rows and
                // publishes 5 shortcuts. The notify shortcut is built only for the first row.
                recordset = db.query(false, "publishers", buildPublishersQuery(context).toArray(), null, null, null, null, "FullName", String.valueOf(manager.getMaxShortcutCountPerActivity()-1));
                if (recordset != null && recordset.moveToFirst()) {
                    int nIDIndex = recordset.getColumnIndex("_id");
                    int nFullNameIndex = recordset.getColumnIndex("FullName");
                    boolean bNotify = false;
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    do {
                        ReportHelper.PublisherArgs p = new ReportHelper.PublisherArgs(recordset.getLong(nIDIndex), recordset.getString(nFullNameIndex), true);
                        if (!bNotify) {
                            // add notify
                            shortcuts.add(createNotifyShortcut(context, p));
                            bNotify = true;
                        }

                        // add service report
                        shortcuts.add(createServiceShortcut(context, p));

                    } while (recordset.moveToNext());
                    // setDynamicShortcuts replaces the whole dynamic set. It is never called when
                    // no publisher row is found, so the existing shortcuts stay.
                    manager.setDynamicShortcuts(shortcuts);

                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex, context);
        }
        // Closing happens after the catch, so the cursor is also released when building a shortcut
        // throws.
        if (recordset != null) {
            recordset.close();
        }
    }

    private String buildServiceWhere(DateUtils.DateValue value, int amount) {
        return buildPublisherWhere("service", value, amount);
    }

    /**
     * "&" rather than "&&" makes both tables migrate even when the first returns false. The result
     * is true only when both report true.
     */
    private boolean checkTables(Context context, SQLiteDatabase db) {
        boolean bPublishersUpdated = migrateContactThumbs(context, db, "publishers");
        return migrateContactThumbs(context, db, "interested") & bPublishersUpdated;
    }

    private MinuteTotals sumMinutesForGroup(DateUtils.DateValue current, long idGroup) {
        return sumMinutes(buildServiceWhere(current, 5), buildArgs(current, 5, idGroup));
    }

    /**
     * The name is trimmed, and a null name stays null.
     */
    private ContentValues buildGroupValues(String groupName, int typeSelected, boolean bDisabled) {
        final ContentValues cv = new ContentValues();
        cv.put("Name", groupName==null?groupName:groupName.trim());
        cv.put("Option", typeSelected);
        cv.put("Disabled", CommonUtils.booleanToInt(bDisabled));
        return cv;
    }

    /**
     * A group id of 0 is stored as no group. Empty optional strings leave their column out
     * entirely, while Student defaults to 0 and Disabled is always 0.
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
        if (lIdGroup == 0)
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
     * Unlike buildContactValues, every column is put, so null arguments write NULL. A group id of
     * 0 also becomes NULL.
     */
    private ContentValues buildPersonValues(String firstName, String lastName, String sIdContact,
            String sThumbnailUri, Long lIdGroup, Integer student, Integer nFavorite,
            Integer nDisabled, String mobile, String home, String work, String email,
            EditTextPlace etPlace, String notes) {
        if (lIdGroup == 0)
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
        etPlace.putValues(cv);
        cv.put("Notes", notes);
        return cv;
    }

    /**
     * Empty input returns null, so the column is stored as NULL rather than "". Otherwise the
     * first two characters are dropped: ", Ann, Bob" becomes "Ann, Bob".
     */
    private String stripLeadingSeparator(StringBuilder sql) {
        if (sql.length() == 0)
            return null;

        // drop the leading ", "
        return sql.substring(2);
    }

    private static String buildServiceTitle(Context context, DateUtils.DateValue start,
            DateUtils.DateValue end) {
        final StringBuilder title = new StringBuilder();
        title.append(context.getString(R.string.from_date, DateUtils.formatStartDate(context, start, false)))
                .append(" ")
                .append(context.getString(R.string.to_date, DateUtils.formatEndDate(context, end, false)));

        return title.toString();
    }

    private ContentValues buildServiceValues(long idReport, DateUtils.DateValue value, int hours,
            int minutes, long lGroupId, int nMiles, int nPlacements, int nVideo, int nReturnVisit,
            int nBibleStudies, String notes) {
        final ContentValues cv = new ContentValues();
        value.putInto(cv);

        cv.put("Hours", hours);
        cv.put("Minutes", minutes);
        cv.put("idGroup", lGroupId);
        cv.put("Miles", nMiles);
        cv.put("Placements", nPlacements);
        cv.put("Video", nVideo);
        cv.put("ReturnVisits", nReturnVisit);
        cv.put("BibleStudies", nBibleStudies);
        // Names are queried for an existing report, or when a new one reports visits or studies.
        // Rows with BibleStudy 1 go to the studies list and all others to the return-visit list.
        if (idReport != -1L || nReturnVisit > 0 || nBibleStudies > 0) {
            // report names
            StringBuilder namesBS = new StringBuilder();
            StringBuilder namesRV = new StringBuilder();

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
                // Both name columns are written even when no rows match, and in that case they are
                // NULL.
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
     * For type 5 the date range is shown only when start is today; any other start shows the
     * statistics title.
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
     * True when the publisher has at least one service row matching the date.
     */
    private boolean existsService(DateUtils.DateValue value) {
        List<String> args = new ArrayList<>();
        args.add(CommonUtils.longToString(currentReport.getId()));

        addAll(args, toDateArgs(value));
        return countRows("service", "_id", new StringBuilder("idPublisher").append("=?").append(" AND ")
                .append(dateMatchClause("service")).toString(), toStringArray(args)) > 0;
    }

    private String[] buildServiceArgs(DateUtils.DateValue value, int amount) {
        return buildArgs(value, amount, currentReport.getId());
    }

    /**
     * The id is always the first argument, ahead of the period arguments.
     */
    private String[] buildArgs(DateUtils.DateValue value, int amount, long id) {
        final List<String> args = new ArrayList<>();

        args.add(CommonUtils.longToString(id));
        addAll(args, getColumnArgs(value, amount));
        return args.toArray(new String[0]);
    }

    public static class MinuteTotals {
        public int minutes, credit;

        public int total() {
            return minutes + credit;
        }
    }

    /**
     * A new record starts with count 1 and empty counts.
     */
    public static class EntryRecord {
        public EntryRecord(long id, int nType, String sName) {
            this.id = id;
            this.type = nType;
            this.name = sName;
            this.info = new DateUtils.ReportCounts();
            count = 1;
        }

        public long id;
        public int type;
        public String name;
        public DateUtils.ReportCounts info;
        public int count;
    }

    public static class GroupEntry extends MonthGroups {
        public Integer lastReturnVisit = null;
        public String label;
        public boolean bibleStudy;
        public int margin;
        public int colSpan;
        public boolean expanded;
        public int hoursNext;
        public DateUtils.DateValue range;
        public int hoursPioneer;
        public int hoursSpent, endRow;

    }

}
