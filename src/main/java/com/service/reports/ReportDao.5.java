package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import calendar.WorkCalendar;
import app.database.DatabaseHelper;
import ui.Messages;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.List;

public class ReportDao extends DatabaseHelper {

	public static String PIONEER_AUXILIARY_CODE = "PA";
	public static String PIONEER_REGULAR_CODE = "PR";
	private ReportHelper.PublisherArgs currentReport;

	public static class ServiceRecord {
		public long id;
		public int minutes;
		public int hours;
		public int option;
		public int miles;
		public int courses;
		public int brochures;
		public int videos;
		public int hoursPioneer;
		public int month;
		public int count7;
		public int option1;
		public int option2;
		public int hoursAux;
		public int option5;
		public int brochures2;
		public int hours4;
		public String hoursNext;
		public String groupName;
		public String secondPerson;
		public String title;
	}

	public static class EntryRecord {
		public long contact;
		public int strong;
		public String name;
		public ReportCounts stats;
		public int avg;

		public EntryRecord(long contactId, int option, String groupName) {
			contact = contactId;
			strong = option;
			name = groupName;
			stats = new ReportCounts();
			avg = 1;
		}
	}

	public static class ReportState {
		public AverageRecord average;
		public List<BarEntry> visibleDates;
		public DateValue startDate;
		public GroupEntry totals = new GroupEntry();
		public ReportQuery admin = new ReportQuery();
		public ReportHelper.PublisherArgs publisher;
		public int skippedMonths;

		public ReportState(ReportHelper.PublisherArgs publisher) {
			this.publisher = publisher;
			skippedMonths = 0;
		}
	}

	public static class GroupEntry extends MonthGroups {
		public DateValue range;
		public String groupName;
		public boolean canEdit;
		public boolean expand;
		public int miles;
		public int placements;
		public int videos;
		public int returnVisits;
		public int bibleStudies;
		public int option;
		public Integer pioneerGoals = null;
	}

	public static class AverageRecord extends MonthGroups {
		public float miles;
		public float placements;
		public float videos;
		public float returnVisits;
		public float bibleStudies;
		public DateValue lastMonth;
	}

	public static class MinuteTotals {
		public int hours;
		public int minutes;

		public int total() {
			return hours + minutes;
		}
	}

	public boolean clearNextVisit(long id) {
		ContentValues values = new ContentValues();
		// An empty DateValue is written into the Next date columns so the next visit is cleared
		// together with HourNext.
		new DateValue().putValues(values, "Next");
		values.putNull("HourNext");
		return update("returnvisits", values, id);
	}

	public Cursor queryReturnVisitsForDay(DateValue day) {
		StringBuilder builder = buildInterestedQueryFor(false, ", 1 AS ".concat("ReturnVisits"));
		String[] args = DatabaseHelper.toDateArgs(day);
		return rawQuery(builder.append(" WHERE ").append("returnvisits").append(".").append("idService").append(" Is Null ")
				.append("   AND ").append(dateMatchClause("returnvisits")).append(" ORDER BY ").append("Hour").append(" DESC, ")
				.append("returnvisits").append(".").append("_id").append(" DESC").toString(), args);
	}

	public Cursor queryReturnVisits(long interestedId) {
		return queryReturnVisitsForInterested(interestedId, buildReturnVisitsQuery(false).toString());
	}

	public int countDays(DateValue date, int first, int second, int third) {
		return WorkCalendar.countDays(first, second, third, date.d, date.e);
	}

	public void resetNewFlags(long interestedId) {
		clearColumn("returnvisits", "IsNew", 1L);
		// Links of -1 are cleared before links of 0 are set, either to the given contact or to
		// null when interestedId is -1.
		setServiceLink(-1L, null);
		if (interestedId != -1L) {
			setServiceLink(0L, interestedId);
		} else {
			setServiceLink(0L, null);
		}
	}

	public Cursor queryServicesForPublisher(long idPublisher) {
		return queryById("service", buildServiceQuery().getSelect(), idPublisher);
	}

	// Marks the active students as favorites while there are only a few of them
	protected void markFavoriteStudents(SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			String selection = "Student".concat("=?").concat(" AND ").concat("Disabled").concat("=?");
			String[] args = {"1", "0"};
			cursor = database.query("interested", new String[]{"_id"}, selection, args, "", "", "");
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

	public void clearReminder(long id) {
		ContentValues values = new ContentValues();
		values.put("Remind", Integer.valueOf(0));
		update("returnvisits", values, id);
	}

	public Cursor getServices(DateValue date, int option) {
		return getServicesFiltered(date, option, false);
	}

	public boolean updateServiceGroup(long id, String name, int option, boolean hidden) {
		return update("service_groups", buildGroupValues(name, option, hidden), id);
	}

	public boolean unlinkReturnVisits(long serviceId) {
		ContentValues values = new ContentValues();
		values.putNull("idService");
		return updateByColumn("returnvisits", values, "idService", serviceId);
	}

	public Cursor getServicesFiltered(DateValue date, int option, boolean filtered) {
		return queryServices(date, option, ReportHelper.isExtended(option), filtered);
	}

	public boolean renameInterestedGroup(long id, String name) {
		return renameGroup("interested_groups", id, name);
	}

	public String getNotes(ReportHelper.ReportKey key) {
		return selectString("notes", "Notes", buildPeriodWhereClause(), toArgs(key.date, key.option, currentReport.getId()));
	}

	public void resetServiceReturnVisits(long serviceId, boolean isNew) {
		ContentValues values = new ContentValues();
		values.put("idService", Integer.valueOf(0));
		// Matching rows get idService 0 first, then the delete runs with the other where clause;
		// the two calls differ only in the flag passed to the builders.
		updateWhere("returnvisits", values, buildResetWhere(serviceId, isNew, false).toString(), buildIdArgsWithFlag(serviceId, false));
		deleteWhere("returnvisits", buildResetWhere(serviceId, isNew, true).toString(), buildIdArgsWithFlag(serviceId, true));
	}

	public Cursor queryService(long id, DateValue date) {
		// The cursor comes back already moved to its first row, and the caller must close it.
		Cursor cursor = queryServices(resolveServiceDate(id, date), 1, false, false);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean setFavorite(long id, int favorite) {
		ContentValues values = new ContentValues();
		values.put("Favorite", Integer.valueOf(favorite));
		// The toast is shown only when a row was updated, and it depends on whether favorite is 1.
		if (update("interested", values, id)) {
			Messages.showToast(context, favorite == 1 ? 2131755224 : 2131755227);
			return true;
		}
		return false;
	}

	public long insertServiceGroup(String name, int option, boolean hidden) {
		return insert("service_groups", buildGroupValues(name, option, hidden));
	}

	public ReportState loadReport(DateValue date, int option) {
		DateValue currentStart = date;
		ReportState state = new ReportState(currentReport);
		state.totals.range = date.copy();
		GroupEntry totals = state.totals;
		totals.option = option;
		totals.groupName = currentReport.getName();
		state.totals.canEdit = currentReport.canEdit(context);
		state.totals.expand = option == 1;
		DateValue lastMonth = DateUtils.today();
		lastMonth.addMonths(-1);
		// last month's report stays expanded during the first days of the new month
		if (lastMonth.d == date.d && lastMonth.e == date.e && lastMonth.f <= 20) {
			state.totals.expand = true;
		}
		if (currentReport.hasNotes()) {
			state.totals.title = getNotes(new ReportHelper.ReportKey(date, option));
		} else {
			state.totals.title = context.getString(2131755499);
		}
		Cursor cursor = null;
		try {
			DateValue start;
			DateValue end;
			DateValue previousMonth;
			// Option 5 covers the whole service year from month 8 through month 7 of the next
			// year, and only rows from today's month on count as the current period. Other options
			// start six months back, or at the start of the service year for a type 2 pioneer.
			if (option != 5) {
				if (getPioneerType(new ReportHelper.ReportKey(date, 5)) == 2) {
					start = new DateValue(date.getServiceYear(), 8, 1);
				} else {
					start = date.copy();
					start.addMonths(-6);
					start.f = 1;
				}
				end = date.copy();
				end.f = 1;
				previousMonth = date.copy();
				previousMonth.addMonths(-1);
			} else {
				start = new DateValue(date.getServiceYear(), 8, 1);
				end = new DateValue(date.getServiceYear() + 1, 7, 1);
				previousMonth = DateUtils.today();
				previousMonth.addMonths(-1);
				currentStart = DateUtils.today();
			}
			List list = new ArrayList<>();
			cursor = rawQueryList(buildMonthsQuery(start, end, list, false), list);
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
				state.visibleDates = new ArrayList<>();
				state.startDate = start;
				GroupEntry earlier = new GroupEntry();
				ReportCounts monthTotal = new ReportCounts();
				DateValue month = null;
				int monthCount = 0;
				// Rows of one month must arrive next to each other, because a month is closed only
				// when the row month changes; a month that shows up again later would be counted
				// twice in monthCount.
				do {
					DateValue rowMonth = new DateValue(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1);
					ReportCounts time = new ReportCounts(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
					// Only rows whose Option column is 0 add to the chart month and to the group's
					// own time; the per-group entry below takes the time of every row.
					boolean counted = cursor.getInt(optionIndex) == 0;
					GroupEntry target;
					// rows of the reported period go to the totals, earlier ones feed the chart and the averages
					if (currentStart.notAfter(rowMonth)) {
						target = state.totals;
					} else {
						if (month == null) {
							monthCount++;
							month = rowMonth;
						} else if (!month.sameMonth(rowMonth)) {
							// A month with no counted minutes that ReportHelper.isOpenMonth
							// accepts gets no bar, but it was already added to monthCount, so it
							// still lowers the averages below.
							if (monthTotal.totalMinutes() == 0 && ReportHelper.isOpenMonth(month)) {
								state.skippedMonths++;
							} else {
								// The bar's x value is the number of months from start, and its y
								// value is the month's counted time in hours.
								state.visibleDates.add(new BarEntry(start.monthsUntil(month), monthTotal.toHours()));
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
					target.findOrAddEntry(cursor.getLong(groupIdIndex), cursor.getInt(optionIndex),
							cursor.getString(groupDescIndex)).stats.add(time);
					target.miles += cursor.getInt(milesIndex);
					target.placements += cursor.getInt(placementsIndex);
					target.videos += cursor.getInt(videoIndex);
					target.returnVisits += cursor.getInt(returnVisitsIndex);
				} while (cursor.moveToNext());
				// The last earlier month never meets a month change inside the loop, so it is
				// closed here by the same rule.
				if (month != null) {
					if (monthTotal.totalMinutes() == 0 && ReportHelper.isOpenMonth(month)) {
						state.skippedMonths++;
					} else {
						state.visibleDates.add(new BarEntry(start.monthsUntil(month), monthTotal.toHours()));
					}
				}
				list.clear();
				state.totals.bibleStudies = queryInt(buildStudiesQuery(currentStart, currentStart, list), list);
				list.clear();
				// Studies for the earlier months are derived by subtracting the reported period's
				// count from the count over the whole range, so both queries must use the same
				// counting rules or the earlier figure can go negative.
				earlier.bibleStudies = queryInt(buildStudiesQuery(start, end, list), list) - state.totals.bibleStudies;
				// Averages need at least one earlier month and the last one no later than
				// previousMonth. Minutes use integer division, so 500 minutes over 3 months gives
				// 166.
				if (monthCount > 0 && month.notAfter(previousMonth)) {
					(state.average = new AverageRecord()).stats = new ReportCounts(earlier.stats.totalMinutes()
							/ monthCount);
					for (EntryRecord entry : (List<EntryRecord>) earlier.entries) {
						EntryRecord averageEntry = new EntryRecord(entry.contact, entry.strong, entry.name);
						averageEntry.stats.set(0, entry.stats.totalMinutes() / monthCount);
						state.average.entries.add(averageEntry);
					}
					AverageRecord average = state.average;
					float miles = earlier.miles;
					float months = monthCount;
					average.miles = miles / months;
					average.placements = earlier.placements / months;
					average.videos = earlier.videos / months;
					average.returnVisits = earlier.returnVisits / months;
					average.bibleStudies = earlier.bibleStudies / months;
					average.lastMonth = previousMonth;
					average.title = buildAverageTitle(context, start, previousMonth, option);
				}
				// For option 5 the earlier months are added into the totals, so the totals cover
				// the whole service year while the averages still use only the earlier months.
				if (option == 5) {
					state.totals.stats.add(earlier.stats);
					for (EntryRecord entry : (List<EntryRecord>) earlier.entries) {
						state.totals.findOrAddEntry(entry.contact, entry.strong, entry.name).stats.add(entry.stats);
					}
					GroupEntry yearTotals = state.totals;
					yearTotals.miles += earlier.miles;
					yearTotals.placements += earlier.placements;
					yearTotals.videos += earlier.videos;
					yearTotals.returnVisits += earlier.returnVisits;
					yearTotals.bibleStudies += earlier.bibleStudies;
				}
			}
		} catch (Exception e) {
			Messages.logError(e, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		ReportQuery query = state.admin = loadReportQuery(date, option, state.totals);
		// The goal count is the number of publishers with Pioneer=1 in goals for the period, and
		// it is only loaded for option 5 when the pioneer value is not 2.
		if (option == 5 && query.pioneer != 2) {
			String where = periodClause("goals", date, option);
			String[] args = DatabaseHelper.appendArg(periodArgs(date, option), String.valueOf(1));
			state.totals.pioneerGoals = queryInteger(" Select Count(idPublisher)  From goals Where " + where + "   And Pioneer=?", args);
		}
		return state;
	}

	public boolean updateInterested(long id, String name, String lastName, String address, String phone, Long groupId,
			Integer gender, Integer ageGroup, Integer religion, String email, String language, String notes,
			String tags, EditTextPlace place, String placeDetails) {
		return update("interested", buildInterestedValues(name, lastName, address, phone, groupId, gender, ageGroup,
				religion, email, language, notes, tags, place, placeDetails), id);
	}

	@Override
	public boolean tablesExist() {
		return tableExists("service") && tableExists("interested");
	}

	public long insertInterestedGroup(String name) {
		return insertGroup("interested_groups", name);
	}

	public boolean updateInterestedText(String text, long id) {
		return updateText("interested", text, id);
	}

	public long insertInterested(String name, String lastName, String address, String phone, Long groupId,
			Integer gender, Integer ageGroup, Integer religion, String email, String language, String notes,
			String tags, EditTextPlace place, String placeDetails) {
		ContentValues values = buildInterestedValues(name, lastName, address, phone, groupId, gender, ageGroup,
				religion, email, language, notes, tags, place, placeDetails);
		// The new contact always belongs to the current report's publisher.
		values.put("idPublisher", Long.valueOf(this.currentReport.getId()));
		return insert("interested", values);
	}

	public long insertPublisher(ContentValues values) {
		long id = insert("publishers", values);
		String firstName = values.getAsString("FirstName");
		String lastName = values.getAsString("LastName");
		// A shortcut is added only when the insert returned a row id; -1 means the insert failed.
		if (id != -1L) {
			addPublisherShortcut(new ReportHelper.PublisherArgs(id, CommonUtils.fullName(context, firstName, lastName), true));
		}
		return id;
	}

	public boolean updatePublisher(long id, ContentValues values) {
		if (update("publishers", values, id)) {
			onPublishersChanged();
			return true;
		}
		return false;
	}

	@Override
	public void onDataChanged(boolean restored) {
		AlarmReceiver.scheduleAlarms(context);
		refreshReminders(context, database, restored);
	}

	public long insertPublisherByName(String name) {
		ContentValues values = new ContentValues();
		DatabaseHelper.NameParts parts = new DatabaseHelper.NameParts(context, name, false);
		values.put("FirstName", emptyToNull(parts.firstName));
		values.put("LastName", emptyToNull(parts.lastName));
		values.put("Disabled", Integer.valueOf(0));
		return insertPublisher(values);
	}

	public boolean updateReturnVisit(long id, long interestedId, long previousInterestedId, ContentValues values) {
		// This sets Remind on every return visit that has a next date, not just the edited one,
		// and it runs even when the update below fails.
		database.execSQL("UPDATE returnvisits Set Remind= 65  Where Not YearNext Is Null ");
		if (update("returnvisits", values, id)) {
			// The visit is moved to interestedId only when a previous contact id was given, with
			// -1 meaning none.
			if (previousInterestedId != -1L) {
				moveReturnVisit(id, interestedId);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean repairTables() {
		return repairTable(context, database, "publishers") || repairTable(context, database, "interested");
	}

	public long insertReturnVisit(long interestedId, long serviceId, boolean isNew, ContentValues values) {
		values.put("idPublisher", Long.valueOf(this.currentReport.getId()));
		// A nonzero serviceId stores -1 in idService rather than the id itself. The interested row
		// is touched only when the visit has no service.
		if (serviceId != 0L) {
			values.put("idService", Integer.valueOf(-1));
		}
		values.put("IsNew", Integer.valueOf(isNew ? 1 : 0));
		long id = insert("returnvisits", values);
		// The values must hold both ReturnVisit and BibleStudy; ContentValues.getAsInteger returns
		// null for a missing key, and intValue() would then throw. The contact is marked as a
		// student only when both are 1.
		if (values.getAsInteger("ReturnVisit").intValue() == 1 && values.getAsInteger("BibleStudy").intValue() == 1) {
			markStudent(interestedId);
		}
		if (serviceId == 0L) {
			touchInterested(interestedId);
		}
		return id;
	}

	public int countReturnVisits(long id, boolean studies) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT Count(");
		if (studies) {
			builder.append("BibleStudy");
		} else {
			builder.append("ReturnVisit");
		}
		return queryInt(builder.append(")").append(" FROM ").append("returnvisits").append(" WHERE ").append(buildCountWhere(id, studies))
				.toString(), buildIdArgs(id));
	}

	public boolean markReturnVisit(long id, long interestedId, int returnVisit, int bibleStudy) {
		ContentValues values = new ContentValues();
		values.put("idService", Integer.valueOf(-1));
		values.put("ReturnVisit", Integer.valueOf(returnVisit));
		values.put("BibleStudy", Integer.valueOf(bibleStudy));
		return update("returnvisits", values, id);
	}

	@Override
	public void onPublishersChanged() {
		updateShortcuts(context, database);
	}

	public long addService(DateValue date, int option, int day, long groupId, int hours, int minutes, int placements,
			int videos, int returnVisits, String notes) {
		return insertService(date, option, day, groupId, hours, minutes, placements, videos, returnVisits, notes, this.currentReport.getId());
	}

	@Override
	public boolean validate() {
		return validateDatabase(context, database);
	}

	public void addEmptyService(DateValue date, int day, long groupId) {
		addService(date, 0, day, groupId, 0, 0, 0, 0, 0, context.getString(2131755570));
	}

	public boolean updateReturnVisitFlags(long id, long interestedId, int returnVisit, int bibleStudy) {
		ContentValues values = new ContentValues();
		values.put("idService", Integer.valueOf(-1));
		values.put("ReturnVisit", Integer.valueOf(returnVisit));
		values.put("BibleStudy", Integer.valueOf(bibleStudy));
		return update("returnvisits", values, id);
	}

	public boolean updateService(long id, DateValue date, int option, int day, long groupId, int hours, int minutes,
			int placements, int videos, int returnVisits, String notes) {
		if (update("service", buildServiceValues(id, date, option, day, groupId, hours, minutes, placements, videos, returnVisits, notes), id)) {
			// Return visits are linked to the service first, and only then are idService values of
			// 0 cleared.
			linkReturnVisits(id, date, false);
			clearColumn("returnvisits", "idService", 0L);
			return true;
		}
		return false;
	}

	public MinuteTotals getServiceYearTotals(DateValue date) {
		StringBuilder builder;
		String[] args;
		// The first branch covers months 8 up to, but not including, the month bound from date.e
		// within one year. The other branch spans from month 8 of the service year into the next
		// year.
		if (date.d == date.getServiceYear()) {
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
			args = new String[]{String.valueOf(currentReport.getId()), String.valueOf(date.d), "8", String.valueOf(date.e)};
		} else {
			builder = buildSpanningYearWhere();
			args = new String[]{String.valueOf(currentReport.getId()), String.valueOf(date.getServiceYear()), String.valueOf(8),
					String.valueOf(date.getServiceYear() + 1), String.valueOf(date.e)};
		}
		return queryTotals(builder.toString(), args);
	}

	public boolean deleteServiceGroup(long id) {
		return delete("service_groups", id);
	}

	public MinuteTotals getTotals(DateValue date) {
		return getTotalsFor(date, currentReport.getId());
	}

	public boolean deleteInterestedGroup(long id) {
		return delete("interested_groups", id);
	}

	public boolean deleteInterested(long id) {
		return delete("interested", id);
	}

	public int getPioneerType(ReportHelper.ReportKey key) {
		Cursor cursor = null;
		try {
			cursor = queryReport(key);
			// No report row, or a cursor not placed on a row, reads as pioneer type 0.
			if (cursor == null || cursor.isBeforeFirst()) {
				return 0;
			}
			return cursor.getInt(cursor.getColumnIndex("Pioneer"));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean deletePublisher(long id) {
		// Publisher id 0 can never be deleted; an error is shown and nothing changes.
		if (id == 0L) {
			Messages.showError(context, 2131755469);
			return false;
		}
		if (delete("publishers", id)) {
			onPublisherDeleted(id);
			return true;
		}
		return false;
	}

	public long findPublisherId(String name) {
		return selectLong("publishers", "_id", fullNameExpression().concat("=?"), new String[]{name}, -1L);
	}
}
