package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.DatabaseHelper;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import util.ErrorReporter;
import util.StringUtils;

// Service and goal data access for monthly publisher reports.
public class ReportDao extends DatabaseHelper {
   private PublisherData.PublisherArgs currentReport;

   public boolean saveGoals(int pYear, int pMonth, int pWeeklyGoal, int iPioneer,
                            Integer iMonday, Integer iTuesday, Integer iWednesday,
                            Integer iThursday, Integer iFriday, Integer iSaturday,
                            Integer iSunday, float fMondayHours, float fTuesdayHours,
                            float fWednesdayHours, float fThursdayHours, float fFridayHours,
                            float fSaturdayHours, float fSundayHours, String iComment) {
      // These comparisons unbox the day flags, so none may be null. When all seven days are 0,
      // every day is treated as selected.
      if (iMonday == 0 && iTuesday == 0 && iWednesday == 0 && iThursday == 0 && iFriday == 0 && iSaturday == 0 && iSunday == 0) {
         iMonday = 1;
         iTuesday = 1;
         iWednesday = 1;
         iThursday = 1;
         iFriday = 1;
         iSaturday = 1;
         iSunday = 1;
      }
      // Pioneer -1 deletes the period's goals and ignores every other argument.
      if (iPioneer == -1) {
         _removeGoals(pYear, pMonth);
         return true;
      }
      ContentValues v = new ContentValues();
      v.put("Hours", pWeeklyGoal);
      v.put("Pioneer", iPioneer);
      v.put("Monday", iMonday);
      v.put("Tuesday", iTuesday);
      v.put("Wednesday", iWednesday);
      v.put("Thursday", iThursday);
      v.put("Friday", iFriday);
      v.put("Saturday", iSaturday);
      v.put("Sunday", iSunday);
      // An hours value of 0 is stored as NULL, not 0.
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
      // An existing row for the period is updated. The period columns are added only on the insert
      // path.
      if (updateWhere("goals", v, buildPeriodWhereClause(), defaultArgs(pYear, pMonth))) {
         return true;
      }
      putCurrentPeriod(v, pYear, pMonth);
      return insertInto("goals", v) != -1;
   }

   public Cursor getInterestedGroups() {
      return queryAll("interested_groups");
   }

   public Cursor getInterestedGroupsAll() {
      return queryActive("interested_groups");
   }

   public boolean addInterestedGroups(int iYear, int iMonth, int iGoal, String iIds) {
      boolean okay = true;
      // Tokens must parse as longs. An empty string or a blank token throws NumberFormatException,
      // and trailing commas are dropped by split. A failed save does not stop the loop but makes
      // the result false. For example, "3,7" saves two goals.
      String[] ids = iIds.split(",");
      for (String id : ids) {
         if (!saveGoal(iYear, iMonth, iGoal, Long.parseLong(id))) {
            okay = false;
         }
      }
      return okay;
   }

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

   public Cursor getInterestedCursor(String order, String filter, long idGroup, int idSelInverse, Boolean addRow) {
      CommonUtils.GroupSelection selectedGroup = new CommonUtils.GroupSelection(idGroup);
      StringBuilder where = buildInterestedWhere(filter, selectedGroup, idSelInverse, addRow);
      String[] args = buildFilterArgs(filter, selectedGroup, idSelInverse, addRow);
      return queryReturnVisits(order, where, args);
   }

   public Cursor getInterestedCursorByName(String order, String filter, Boolean addRow) {
      // With no group selection and an inverse of 0, only the name filter and addRow limit the
      // rows.
      StringBuilder where = buildInterestedWhere(filter, null, 0, addRow);
      String[] args = buildFilterArgs(filter, null, 0, addRow);
      return queryReturnVisits(order, where, args);
   }

   public Cursor getInterestedForSearch(String filterStr, long idGroup, int idSelInverse, boolean showDeleted) {
      CommonUtils.GroupSelection selectedGroup = new CommonUtils.GroupSelection(idGroup);
      ColumnList aColumns = new ColumnList("interested");
      aColumns.addColumn("_id");
      aColumns.addColumnEntry(null, getInterestedQuery(), "FullName");
      aColumns.addAddressColumns();
      StringBuilder aWhere = new StringBuilder();
      // Passing a null filter here and to buildFilterArgs keeps the placeholders and arguments
      // aligned.
      aWhere.append(buildInterestedWhere(null, selectedGroup, idSelInverse, Boolean.valueOf(showDeleted)));
      aWhere.append(" AND Not ");
      // Only contacts with a stored dbl_NE_Latitude are returned.
      aWhere.append("dbl_NE_Latitude").append(" Is Null");
      if (!StringUtils.isempty(filterStr)) {
         aWhere.append(" AND ");
         // filterStr is placed in the SQL text as an id list, such as "4,9,12", not bound as an
         // argument.
         aWhere.append("_id").append(" IN (").append(filterStr).append(")");
      }
      String[] aArgs = buildFilterArgs(null, selectedGroup, idSelInverse, showDeleted);
      StringBuilder aQuery = new StringBuilder();
      aQuery.append(" SELECT ").append(aColumns.toString());
      aQuery.append(" FROM ").append("interested").append("  LEFT OUTER JOIN ").append("returnvisits");
      aQuery.append(" ON ").append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id");
      aQuery.append(" WHERE ").append(aWhere);
      return rawQuery(aQuery.toString(), aArgs);
   }

   public Cursor getInterestedWithVisits(Boolean showDeleted, DateUtils.DateValue pOrderDate) {
      StringBuilder aQuery = new StringBuilder();
      aQuery.append(" SELECT ").append("interested").append(".").append("_id").append(" AS ").append("_id");
      aQuery.append(",");
      aQuery.append(getInterestedQuery()).append(" AS ").append("FullName");
      aQuery.append(",");
      aQuery.append("returnvisits").append(".").append("_id").append(" AS ").append("ReturnVisit");
      aQuery.append(" FROM ").append("interested");
      aQuery.append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ").append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");
      aQuery.append("   AND ").append("returnvisits").append(".").append("idService").append(" Is Null ");
      aQuery.append("   AND ").append(dateMatchClause("returnvisits"));
      aQuery.append(" WHERE (").append("Student").append(" =? ").append("   AND ");
      aQuery.append("Favorite").append("=?").append("   AND ");
      aQuery.append("Disabled").append("=?");
      // A contact with a return visit on the date and no idService is listed even if it fails the
      // flag conditions.
      aQuery.append(") OR Not ").append("returnvisits").append(".").append("_id").append(" Is Null");
      List aArgs = new ArrayList();
      // Parameters bind in text order. The date arguments of the join condition come first, then
      // Student, Favorite and Disabled from the WHERE clause.
      addAll(aArgs, toDateArgs(pOrderDate));
      aArgs.add(CommonUtils.booleanObjToString(showDeleted));
      aArgs.add("1");
      aArgs.add("0");
      SortOrder aSortOrder = new SortOrder("interested", true);
      aSortOrder.addDirectedTerm("returnvisits", "_id", false);
      aSortOrder.addDefaultNameTerm(context, false);
      aQuery.append(" ORDER BY ").append(aSortOrder.toString());
      return queryFirstIn(aQuery.toString(), aArgs);
   }

   public Cursor getRecentReturnVisits(long id, boolean reqNew) {
      String[] columns = new String[]{
            "_id",
            "idService",
            "BibleStudy",
            "ReturnVisit",
            "IsNew"
      };
      String where = buildServiceSelection(id, reqNew).toString();
      // Rows are sorted by descending _id and limited to one, so at most the newest matching visit
      // is returned.
      return queryByList("returnvisits", columns,
            where, buildIdArgs(id), "_id DESC", "1");
   }

   // Sums the service rows per month, then adds the distinct Bible study count of each month.
   public List getMonthlySummaries(StringBuilder where, String[] args, String pPeriodFilter) {
      List aSummaries = new ArrayList();
      Cursor aCursor = null;
      try {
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
               // Rows of one month must arrive together, since a new record starts whenever Year
               // or Month differs from the previous row. With -1 as the start value, the first row
               // always opens a record unless its Year is -1.
               if (previousYear != aCursor.getInt(yearColumn)
                     || previousMonth != aCursor.getInt(monthColumn)) {
                  previousYear = aCursor.getInt(yearColumn);
                  previousMonth = aCursor.getInt(monthColumn);
                  summarizeEntries(groups, serviceRecord);
                  serviceRecord = null;
               }
               if (serviceRecord == null) {
                  serviceRecord = new ServiceRecord();
                  // The id, PioneerReport and Notes come from the first row of the month only. The
                  // counters below are summed over every row of that month.
                  serviceRecord.id = aCursor.getInt(idColumn);
                  // The record's hours field holds the Year and minutes holds the Month. The Bible
                  // study pass below matches on these two fields, so they must stay in step.
                  serviceRecord.hours = aCursor.getInt(yearColumn);
                  serviceRecord.minutes = aCursor.getInt(monthColumn);
                  serviceRecord.books = aCursor.getInt(pioneerReportColumn);
                  if (!aCursor.isNull(notesColumn)) {
                     serviceRecord.bibleStudiesNames = aCursor.getString(notesColumn);
                  }
                  aSummaries.add(serviceRecord);
               }
               serviceRecord.count1 += aCursor.getInt(milesColumn);
               serviceRecord.month += aCursor.getInt(placementsColumn);
               serviceRecord.count3 += aCursor.getInt(videoColumn);
               serviceRecord.count4 += aCursor.getInt(returnVisitsColumn);
               // Time is gathered per group and option and folded into the record by
               // summarizeEntries when the month changes, and once more after the last row.
               groups.findOrAddEntry(
                     aCursor.getLong(groupIdColumn),
                     aCursor.getInt(optionColumn),
                     aCursor.getString(groupDescColumn))
                     .range.addTime(aCursor.getInt(hoursColumn), aCursor.getInt(minutesColumn));
            } while (aCursor.moveToNext());
            summarizeEntries(groups, serviceRecord);
         }
      } catch (Exception pE) {
         ErrorReporter.report(pE, context);
      } finally {
         if (aCursor != null) aCursor.close();
      }
      try {
         ColumnList aColumns = new ColumnList("service");
         aColumns.addColumnEntry("service", "Month", "Month");
         aColumns.addColumnEntry("service", "Year", "Year");
         // DISTINCT counts a student once per month. For example, one student visited in three
         // service rows of March adds 1, not 3.
         aColumns.addLiteralColumn("  Count(DISTINCT " + "idInterested" + ")", "BibleStudies");
         StringBuilder aQuery = new StringBuilder();
         aQuery.append(" SELECT ").append(aColumns).append(" FROM ").append("service").append(innerJoin("service", "returnvisits", "_id", "idService"));
         aQuery.append(" WHERE ").append(where).append(" AND ").append("returnvisits").append(".").append("BibleStudy").append("=?");
         // The extra "1" binds the BibleStudy placeholder. It comes after the caller's args
         // because that condition is appended after the caller's where clause.
         String[] aArgs = concatArrays(args, "1");
         aQuery.append(" GROUP BY ").append("service").append(".").append("Year").append(",").append("service").append(".").append("Month");
         aCursor = rawQuery(aQuery.toString(), aArgs);
         if (aCursor != null && aCursor.moveToFirst()) {
            int yearColumn = aCursor.getColumnIndex("Year");
            int monthColumn = aCursor.getColumnIndex("Month");
            int colBibleStudies = aCursor.getColumnIndex("BibleStudies");
            do {
               // Only the first summary of the matching month gets the count.
               Iterator iterator = aSummaries.iterator();
               while (iterator.hasNext()) {
                  ServiceRecord serviceRecord = (ServiceRecord) iterator.next();
                  if (serviceRecord.hours != aCursor.getInt(yearColumn)
                        || serviceRecord.minutes != aCursor.getInt(monthColumn)) {
                     continue;
                  }
                  // A month with Bible studies but no summary from the first pass adds nothing.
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

   public Cursor getPublishersFiltered(String order, String filter, CommonUtils.GroupSelection selectedGroup) {
      StringBuilder where = buildPublisherDisabledWhere(filter, selectedGroup);
      String[] args = buildMonthlyArgs(filter, selectedGroup);
      return queryPublishers(order, where, args);
   }

   public boolean hasReturnVisits() {
      String[] args = getServiceColumns();
      StringBuilder where = returnVisitNextQuery();
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append("Count(").append("_id").append(")");
      query.append(" FROM ").append("returnvisits").append(" WHERE ").append(where);
      long count = countMatches(query.toString(), args);
      // The result is true when at least one return visit matches the condition.
      return count > 0;
   }

   public void updateNotes(String iNotes, int pYear, int pMonth) {
      if (saveCurrentNotes(pYear, pMonth, iNotes)) {
         ContentValues values = new ContentValues();
         values.put("Notes", iNotes);
      }
   }

   public Cursor getPublishersByName() {
      String[] aColumns = publishersColumns().toArray();
      String[] aForJoin = new String[]{"0"};
      // Only publishers with Disabled 0 are listed, sorted by FullName.
      String aSelection = "Disabled" + "=?";
      return queryDatabase(false, "publishers", aColumns, aSelection, aForJoin, null, null, "FullName", null);
   }

   public boolean saveInterested(String iFName, String iLName, String iPhone, String iMobile, Long iCategory, Integer iIdNoteTo, String iPhone1, String iPhone2, String iPhoneWork, String iEmail, String iSite, String iAddress, String pNotes) {
      ContentValues v = buildContactValues(iPhone, iMobile, iCategory, iIdNoteTo, iPhone1, iPhone2, iPhoneWork, iEmail, iSite, iAddress, pNotes);
      List aArgs = new ArrayList();
      String query = getInterestedQuery();
      aArgs.add(CommonUtils.joinAddress(context, iFName, iLName));
      // A contact is matched by the full name built from the first and last name, and -1 means no
      // match. A match updates only the contact values, and the stored names stay as they are.
      long aId = getLongFromList("interested", "_id", query + "=?", aArgs, -1);
      if (aId == -1) {
         v.put("FirstName", trimOrNull(iFName));
         v.put("LastName", trimOrNull(iLName));
         // A new contact is linked to the id of currentReport.
         v.put("idPublisher", currentReport.getId());
         return insertInto("interested", v) != -1;
      } else if (updateById("interested", v, aId)) {
         return true;
      } else {
         return false;
      }
   }

   public Cursor getServiceRecords(DateUtils.DateValue pDate) {
      String aWhere = buildServiceWhere(pDate, 1);
      String[] aArgs = buildServiceArgs(pDate, 1);
      ColumnList aColumns = new ColumnList("service");
      aColumns.addColumn("Hours");
      aColumns.addColumn("Minutes");
      aColumns.addColumnEntry("service_groups", "Option", "Option");
      aColumns.addColumn("Day");
      // The left join keeps service rows without a group, and their Option is null. Rows are
      // sorted by Day.
      String aQuery = " SELECT " + aColumns + " FROM " + "service" + leftJoin("service", "service_groups", "idGroup", "_id") + " WHERE " + aWhere + " ORDER BY " + "Day";
      return rawQuery(aQuery, aArgs);
   }

   public boolean saveServiceRecord(long idPublisher, DateUtils.DateValue pDate, int iIsStudy, int iStudents, int iHours, int iMinutes, int iIdGroup, String iStudentNames, String pNotes) {
      int studies = 0;
      if (!StringUtils.isempty(iStudentNames)) {
         // The study count is the number of comma-separated names. For example, "Ann,Bob" gives 2,
         // "Ann," gives 1, and an empty or null string gives 0.
         studies = iStudentNames.split(",").length;
      }
      ContentValues v = buildServiceValues(-1, pDate, iHours, iMinutes, 0, 0, iIsStudy, iStudents, iIdGroup, studies, pNotes);
      v.put("idPublisher", idPublisher);
      v.put("BibleStudiesNames", trimOrNull(iStudentNames));
      return insertInto("service", v) == -1;
   }

   public Cursor getReturnVisits(long publisherId) {
      StringBuilder query = buildInterestedQueryFor(true, "");
      return queryByIdBuilder("returnvisits", query, publisherId);
   }

   /**
    * In getMonthlySummaries, hours carries the Year and minutes the Month of the summarised
    * period.
    */
   public static class ServiceRecord {
      public long id;
      public int hours;
      public int minutes;
      public int count1;
      public int books;
      public int month;
      public int bibleStudies2;
      public int bibleStudies;
      public int bibleStudies3;
      public int count3;
      public int count4;
      public int brochures;
      public int count7;
      public int books2;
      public int bibleStudies4;
      public int count10;
      public String bibleStudiesNames;
      public String bibleStudiesNames2;
      public int count13;
      public String notes;
      public String groupName;
   }

   public static class ReportState {
      public List entries;
      public PublisherData.PublisherArgs serviceRecord;
      public GroupEntry groupEntry;
      public DateUtils.DateValue filter;
      public ReportQuery day;
      public AverageTotals detail;
      public int index;

      /**
       * The entries, filter and detail fields stay null until set elsewhere, and index starts at
       * 0.
       */
      public ReportState(PublisherData.PublisherArgs pService) {
         groupEntry = new GroupEntry();
         day = new ReportQuery();
         serviceRecord = pService;
         index = 0;
      }
   }
}
