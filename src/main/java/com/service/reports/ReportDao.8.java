package com.service.reports;
import android.content.Context;
import android.database.Cursor;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;
import com.service.reports.ReportHelper.PublisherArgs;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHelper;
import util.StringUtils;

public class ReportDao extends DatabaseHelper {

    public static String PIONEER_REGULAR_CODE;
    public static String PIONEER_AUXILIARY_CODE;

    static {
        PIONEER_REGULAR_CODE = "PR";
        PIONEER_AUXILIARY_CODE = "PA";
    }

    private PublisherArgs currentReport;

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
        List<String> args = new ArrayList<>();

        StringBuilder whereArgs = new StringBuilder();
        // The argument list must follow the order of the "?" marks in the final SQL text:
        // publisher id, the Disabled flag, then the date arguments.
        whereArgs.append("returnvisits").append(".").append("idPublisher").append("=?").append(" AND ").append("interested").append(".").append("Disabled").append("=?").append(" AND (");
        // currentReport must be set before this runs, or getId() throws.
        args.add(CommonUtils.longToString(currentReport.getId()));
        args.add("0");
        if (filterNext) {
            addAll(args, DatabaseHelper.toDateArgs(filter));
            // whereArgs is used in both SELECTs of the first UNION, so every argument bound so far
            // has to appear a second time, in the same order.
            duplicateItems(args);
            whereArgs.append(dateEqualsClause("returnvisits", "Next"));
            whereArgs.append(")");
        } else {
            // upcoming visits, or an interested person's last visit with a next date set
            DateValue from = DateUtils.today();
            addAll(args, DatabaseHelper.toRangeDateArgs(from));
            duplicateItems(args);
            whereArgs.append(DatabaseHelper.afterDateClause("returnvisits", "Next"));
            whereArgs.append(" Or (");
            whereArgs.append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id");
            whereArgs.append(" And Not ").append("Year").append("Next").append(" Is Null)");
            whereArgs.append(")");
        }

        whereArgs.append(searchArgs);

        ColumnList columns = buildReturnVisitsQuery(false);
        // Every UNION ALL branch must yield the same columns in the same order as this SELECT.
        // After FullName come IdContact, thumbnailUri, Header, idGroup and the four Scheduled
        // columns.
        StringBuilder query = new StringBuilder(" SELECT " + columns + ",")
                .append(getInterestedQuery()).append(" AS ").append("FullName").append(",")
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
            // sortArgs is also used by two SELECTs, so its arguments are added twice. This must
            // come after the whereArgs pair to match the placeholder order.
            addAllTwice(args, getSelectionArgs(filter, type));

            sortArgs.append(searchArgs);

            query.append(" UNION ALL")
                    .append(" SELECT ").append(columns).append(",")
                    .append(getInterestedQuery()).append(" AS ").append("FullName").append(",")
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
        // order is inserted as SQL text, not bound. In a compound SELECT, SQLite only accepts
        // terms that match result columns, such as FullName or YearScheduled.
        query.append(" ORDER BY ").append(order);
        return rawQuery(query.toString(), args.toArray(new String[0]));
    }

    public Cursor queryStudentFavorite(long idReturnVisit) {
        // The extra column text starts with a comma because it is appended to an existing select
        // list.
        StringBuilder query = buildInterestedQueryFor(true,
                "," + "interested" + "." + "Student" + " AS " + "Student" +
                        "," + "interested" + "." + "Favorite" + " AS " + "Favorite"
        );
        query.append(" WHERE ").append("returnvisits").append(".").append("_id").append("=?");
        String[] args = {CommonUtils.longToString(idReturnVisit)};
        return queryFirst(query.toString(),args);
    }

    public Cursor queryVisitDescriptions(long idInterested){
        StringBuilder query = new StringBuilder();
        // Only the visit linked through LastReturnVisit is read. The inner join yields no row when
        // that link does not match any return visit.
        query.append(" SELECT ").append("returnvisits").append(".").append("Description").append(",")
                .append("returnvisits").append(".").append("DescriptionNext")
                .append(" FROM ").append("interested").append("  INNER JOIN ").append("returnvisits")
                .append(" ON ").append("interested").append(".").append("LastReturnVisit")
                .append("=").append("returnvisits").append(".").append("_id").append(" WHERE ")
                .append("interested").append(".").append("_id").append("=?");
        return rawQuery(query.toString(), new String[]{String.valueOf(idInterested)});
    }

    public static class GroupEntry extends MonthGroups {
        public boolean expanded;
        public String label;
        public boolean bibleStudy;
        public DateValue range;
        public int endRow;
        public int hoursSpent;
        public int hoursPioneer;
        public int hoursNext;
        public int colSpan;
        public int margin;
        public Integer lastReturnVisit = null;
    }

    public static class EntryRecord {

        public long contactId;
        public String name;
        public int count;
        public int entryType;
        public ReportCounts info;

        /**
         * count starts at 1 because creating the record counts as its first occurrence.
         * findOrAddEntry raises it on later hits.
         */
        public EntryRecord(long contactId, int type, String name) {
            this.contactId = contactId;
            this.entryType = type;
            this.name = name;
            info = new ReportCounts();
            count = 1;
        }
    }

    public static class MonthGroups {

        public String title;
        public ReportCounts stats = new ReportCounts();
        public List<EntryRecord> entries = new ArrayList<>();

        /**
         * Entries of type 1 and 2 share one text, one line per entry, with no trailing newline.
         */
        public String buildTypeOneAndTwoText(Context context) {
            StringBuilder builder = new StringBuilder();
            for (EntryRecord entryRecord : entries) {
                if (entryRecord.entryType == 1 || entryRecord.entryType == 2) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(StringUtils.formatLabeled(context, entryRecord.name, entryRecord.info.describe(context)));
                }
            }
            return builder.toString();
        }

        public String buildTypeZeroText(Context context) {
            StringBuilder builder = new StringBuilder();
            for (EntryRecord entryRecord : entries) {
                if (entryRecord.entryType == 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(StringUtils.formatLabeled(context, entryRecord.name, entryRecord.info.describe(context)));
                }
            }
            // With zero or one type 0 entries there is no newline, so the result is empty. A
            // single type 0 entry is never shown.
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
                    builder.append(StringUtils.formatLabeled(context, entryRecord.name, entryRecord.info.describe(context)));
                }
            }
            return builder.toString();
        }

        /**
         * Sums info.count, not EntryRecord.count. The latter only tracks how many times
         * findOrAddEntry matched the contact.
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

        public int durationOne() {
            int count = 0;
            for (EntryRecord entry : entries) {
                if (entry.entryType == 1) {
                    count += entry.info.duration();
                }
            }
            return count;
        }

        public int durationTwo() {
            int count = 0;
            for (EntryRecord entry : entries) {
                if (entry.entryType == 2) {
                    count += entry.info.duration();
                }
            }
            return count;
        }

        /**
         * Matching uses contactId only. For an existing entry, the type and name passed in are
         * ignored. The scan is linear in the number of entries.
         */
        public EntryRecord findOrAddEntry(long contactId, int type, String name) {
            for (EntryRecord entry : entries) {
                if (entry.contactId == contactId) {
                    entry.count++;
                    return entry;
                }
            }
            EntryRecord entryRecord = new EntryRecord(contactId, type, name);
            entries.add(entryRecord);
            return entryRecord;
        }
    }

    public static class AverageTotals extends MonthGroups {

        public float left;
        public float top;
        public float radius;
        public float right;
        public float bottom;

        public DateValue headerFilter;
    }

    public static class ReportQuery {

        public String label;
        public int fourth;
        public int fifth;

        public ReportCounts first;
        public ReportCounts second;
        public ReportCounts third;
        public ReportCounts sixth;
        public ReportCounts seventh;
        public ReportCounts eighth;
        public ReportCounts ninth;
        public ReportCounts tenth;
        public int kind;
        public int flagB;
        public int flagA;
        public boolean isActive() {
            // Non-zero kind alone is not enough. Highlighted entries are excluded.
            return kind != 0 && !isHighlighted();
        }

        public DateValue filter;

        public boolean isHighlighted() {
            // Without a non-empty first, nothing is highlighted, whatever the flags say. Otherwise
            // flagB 1 wins, then kind 2 or flagA 1.
            if (first != null && !first.isEmpty()) {
                DateUtils.today();
                if (flagB == 1){
                    return true;
                }
                return kind == 2 || flagA == 1;
            }
            return false;
        }

        public String describe(Context context){
            return ReportHelper.getPeriodTitleNullable(kind, context);
        }

        public int getStartIconRes() {
            // eighth must be non-null here, since it is dereferenced before ninth is checked.
            return eighth.isMarked() ? (ninth == null ? 2131755632 : 2131755633) : ninth == null ? 2131755629 : 2131755630 ;
        }

        public int getEndIconRes() {
            // ninth must be non-null here. A null eighth changes the result only while flagB is
            // not 1.
            return ninth.isMarked() ? (eighth == null && flagB != 1 ? 2131755632 : 2131755634) : eighth == null && flagB != 1 ? 2131755629 : 2131755631;
        }

        public boolean isTypeTwo() {
            return kind == 2;
        }

        public boolean isFinalTypeTwo() {
            // Needs both flagB 5 and kind 2.
            return flagB == 5 && isTypeTwo();
        }
    }

    public static class ReportState {

        /**
         * index starts at 0. groupEntry and day are created up front, while entries, filter and
         * detail stay null until assigned.
         */
        public ReportState(PublisherArgs serviceRecord){
            this.serviceRecord = serviceRecord;
            this.index = 0;
        }
        public int index;
        public PublisherArgs serviceRecord;
        public List entries;
        public DateValue filter;
        public GroupEntry groupEntry = new GroupEntry();
        public ReportQuery day= new ReportQuery();
        public AverageTotals detail;
    }

    public static class MinuteTotals {
        public int minutes;
        public int credit;

        /**
         * Credit is added to the minutes, for example 90 minutes plus 30 credit gives 120.
         */
        public int total() {
            return minutes + credit;
        }
    }

    public static class ServiceRecord{
        public long id;

        public String groupName;
        public int month;

        public int bibleStudies;
        public int bibleStudies2;
        public int bibleStudies3;

        public String bibleStudiesNames;
        public String bibleStudiesNames2;

        public int brochures;
        public int books;
        public int books2;

        public String notes;

        public int hours;
        public int minutes;

        public int count1;

        public int count3;
        public int count4;

        public int count7;

        public int count10;

        public int count13;
        public int count14;
    }

    public ReportDao(Context context, boolean isOnline) {
        super(context, isOnline);
    }

    /**
     * Returns this so the open can be chained onto the constructor.
     */
    public ReportDao withReportType() {
        openDatabase(1502);
        return this;
    }

}
