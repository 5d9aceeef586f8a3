package com.service.reports;

import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import app.database.DatabaseHelper;
import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import util.ErrorReporter;
import util.StringUtils;
import java.util.List;

public class ReportDao extends DatabaseHelper {
    public static String PIONEER_AUXILIARY_CODE = "PA";
    public static String PIONEER_REGULAR_CODE = "PR";
    private Publishers.PublisherArgs currentReport;

    /**
     * Hours and minutes of each kind are kept apart, and the minutes may exceed 59 until
     * normalised.
     */
    public static class ReportTotals {
        public long id;
        public int year;
        public int month;
        public int placements;
        public int videos;
        public int returnVisits;
        public int bibleStudies;
        public int hours;
        public int minutes;
        public int serviceHours;
        public int serviceMinutes;
        public int creditHours;
        public int creditMinutes;
        public int otherCreditHours;
        public int otherCreditMinutes;
        public int extraHours;
        public int extraMinutes;
        public String notes;
        public String serviceDetails;
        public String creditDetails;
        public String extraDetails;
    }

    public static class ServiceEntry {
        public long id;
        public int type;
        public String name;
        public DateUtils.Duration duration;
        public int count;

        public ServiceEntry(long id, int type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
            duration = new DateUtils.Duration();
            // A new entry counts as one occurrence with zero duration.
            count = 1;
        }
    }

    public static class ReportState {
        public ReportDao.AverageTotals averages;
        public List entries;
        public DateUtils.DateValue date;
        public MonthReport report = new MonthReport();
        public ReportDao.ReportQuery goals = new ReportDao.ReportQuery();
        public Publishers.PublisherArgs publisher;
        public int position;

        public ReportState(Publishers.PublisherArgs publisher) {
            this.publisher = publisher;
            position = 0;
        }
    }

    public static class MonthReport extends ReportDao.MonthGroups {
        public DateUtils.DateValue date;
        public String notes;
        public boolean pioneer;
        public boolean submitted;
        public int placements;
        public int videos;
        public int returnVisits;
        public int bibleStudies;
        public int hours;
        public int minutes;
        public Integer goal = null;
    }

    public static class MinuteTotals {
        public int minutes;
        public int credit;

        public int total() {
            return minutes + credit;
        }
    }

    // Adds the entries' times to the totals of their type and joins their descriptions per type.
    private void summarizeEntries(ReportDao.MonthGroups group, ReportDao.ReportTotals totals) {
        StringBuilder serviceDetails = null;
        StringBuilder creditDetails = null;
        StringBuilder extraDetails = null;
        // Minutes are added to their own field without carrying into hours, so 1h40 plus 0h30
        // leaves 1 hour and 70 minutes for the caller to normalise. The totals are added to, never
        // reset.
        for (ReportDao.ServiceEntry entry : (List<ReportDao.ServiceEntry>) group.entries) {
            Context context = this.context;
            String line = StringUtils.formatLine(context, entry.name, entry.duration.format(context));
            int type = entry.type;
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 3) {
                            // Entry types other than 0 to 3 add nothing.
                            continue;
                        }
                        int extraHours = totals.extraHours;
                        DateUtils.Duration duration = entry.duration;
                        totals.extraHours = extraHours + duration.hours;
                        totals.extraMinutes += duration.minutes;
                        if (extraDetails == null) {
                            extraDetails = new StringBuilder();
                        } else {
                            extraDetails.append("\n");
                        }
                        Context appContext = this.context;
                        extraDetails.append(StringUtils.formatLine(appContext, entry.name, entry.duration.format(appContext)));
                        continue;
                    }
                    // Type 2 keeps its own totals, but its line goes into the same credit details
                    // text as type 1.
                    int otherCreditHours = totals.otherCreditHours;
                    DateUtils.Duration duration = entry.duration;
                    totals.otherCreditHours = otherCreditHours + duration.hours;
                    totals.otherCreditMinutes += duration.minutes;
                    if (creditDetails == null) {
                        creditDetails = new StringBuilder();
                    } else {
                        creditDetails.append("\n");
                    }
                    creditDetails.append(line);
                    continue;
                }
                int creditHours = totals.creditHours;
                DateUtils.Duration duration = entry.duration;
                totals.creditHours = creditHours + duration.hours;
                totals.creditMinutes += duration.minutes;
                if (creditDetails == null) {
                    creditDetails = new StringBuilder();
                } else {
                    creditDetails.append("\n");
                }
                creditDetails.append(line);
                continue;
            }
            int serviceHours = totals.serviceHours;
            DateUtils.Duration duration = entry.duration;
            totals.serviceHours = serviceHours + duration.hours;
            totals.serviceMinutes += duration.minutes;
            if (serviceDetails == null) {
                serviceDetails = new StringBuilder();
            } else {
                serviceDetails.append("\n");
            }
            serviceDetails.append(line);
        }
        // The service details are kept only when there is more than one line.
        if (serviceDetails != null && serviceDetails.indexOf("\n") > -1) {
            totals.serviceDetails = serviceDetails.toString();
        }
        // Credit and extra details are kept as soon as they have one line, unlike service details.
        if (creditDetails != null && creditDetails.length() > 0) {
            totals.creditDetails = creditDetails.toString();
        }
        if (extraDetails != null && extraDetails.length() > 0) {
            totals.extraDetails = extraDetails.toString();
        }
        // The entries are consumed, so calling this again on the same group adds nothing.
        group.entries.clear();
    }

    private Cursor queryServiceGroups(String selection, String[] args) {
        DatabaseHelper.ColumnList columns = new DatabaseHelper.ColumnList("service_groups");
        columns.add("_id");
        addGroupNameColumn(columns, "Name");
        columns.add("Option");
        columns.add("Disabled");
        // Groups are sorted by Option first, then by Name.
        return query(false, "service_groups", columns.toArray(), selection, args, null, null, "Option".concat(",").concat("Name"), null);
    }

    private String[] buildServiceArgsWithDefault(DateUtils.DateValue date, int mode) {
        // The id -1 is appended after the period arguments, so the selection needs one placeholder
        // more than buildServiceArgs fills.
        return DatabaseHelper.concatArgs(buildServiceArgs(date, mode), CommonUtils.idArgs(-1));
    }

    private void readGoals(DateUtils.DateValue date, int mode, MonthReport report, ReportDao.ReportQuery goals, Cursor cursor) {
        goals.pioneerType = cursor.getInt(cursor.getColumnIndexOrThrow("Pioneer"));
        goals.notes = cursor.getString(cursor.getColumnIndexOrThrow("Notes"));
        // Goal hours are stored as whole hours.
        goals.goalHours = new DateUtils.Duration(cursor.getInt(cursor.getColumnIndexOrThrow("Hours")), 0);
        // Both arrays run from Sunday at index 0 to Saturday at 6 and are indexed by dayOfWeek(),
        // which must use the same order.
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

    private static StringBuilder reminderWhereClause() {
        // Keeps only return visits with a Remind value above zero.
        return DatabaseHelper.dateWhereClause("returnvisits", "Next").append(" AND ").append("Remind").append(" > 0 ");
    }

    // Works out how far the publisher is ahead of or behind the goal and what is still needed,
    // spread over the remaining service days of the month or service year.
    private void computeGoalProgress(DateUtils.DateValue date, int mode, MonthReport report, ReportDao.ReportQuery goals, boolean[] serviceDays, float[] dayHours) {
        // An exception is reported and leaves the goal fields filled only up to the failing step.
        // Nothing is set when there is no goal.
        try {
            if (goals.hasGoal()) {
                boolean yearly = goals.isYearly();
                int minutes;
                int credit;
                if (yearly) {
                    MinuteTotals totals = getMinuteTotals(date);
                    minutes = totals.minutes;
                    credit = totals.credit;
                } else {
                    minutes = report.serviceTime.totalMinutes();
                    credit = computeHours(date, minutes, report.getCreditHours(), report.getCreditMinutes());
                }
                goals.credit = new DateUtils.Duration(0, credit);
                // Clamped at zero, so exceeding the goal never gives a negative remaining time.
                int remainingMinutes = goals.goalHours.totalMinutes() - minutes - credit;
                if (remainingMinutes < 0) {
                    remainingMinutes = 0;
                }
                goals.remaining = new DateUtils.Duration(0, remainingMinutes);
                int day = 0;
                int plannedDays = 0;
                int activeDays = 0;
                float plannedHours;
                // Counts the service weekdays (activeDays) and those with planned hours
                // (plannedDays). plannedHours leaves the loop as 0 for the sums below.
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
                    // A partial plan has hours on some service days but not on others. Those
                    // others get an equal share of the rest of the goal.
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
                        // Every weekday occurs at least four times in a month. A partial plan has
                        // at least one service weekday without hours, so unplannedDays is at least
                        // 4 here. Example: a monthly goal of 50h is 3000 minutes; with Monday
                        // planned at 2h, Saturday unplanned and four of each, 3000 - 4*120 = 2520
                        // minutes over 4 Saturdays gives 10.5 hours per Saturday.
                        float minutesPerDay = (float) unplannedMinutes / unplannedDays;
                        for (int weekDay = 0; weekDay < 7; weekDay++) {
                            if (serviceDays[weekDay] && dayHours[weekDay] == 0.0F) {
                                // This writes into the caller's dayHours array. After this every
                                // service day has hours and the filled plan adds up to the goal,
                                // which is why only the fully planned case is scaled below.
                                dayHours[weekDay] = minutesPerDay / 60.0F;
                            }
                        }
                    }
                    DateUtils.DateValue today = DateUtils.today();
                    int todayWeekDay = today.dayOfWeek();
                    // The time still needed today is only set while the goal period is the current
                    // service year (type 5) or the current month (type 1).
                    if (goals.periodType == 5 && goals.periodDate.serviceYear() == today.serviceYear() || goals.periodType == 1 && goals.periodDate.isSameMonth(today)) {
                        int todayMinutes = (int) (dayHours[todayWeekDay] * 60.0F);
                        // A day that is not a service day reports zero. On a planned day the time
                        // already recorded today is subtracted, never going below zero.
                        if (todayMinutes > 0 || !serviceDays[todayWeekDay]) {
                            if (todayMinutes > 0) {
                                todayMinutes -= sumTotalsForService(today).total();
                                if (todayMinutes < 0) {
                                    todayMinutes = 0;
                                }
                            }
                            goals.todayRemaining = new DateUtils.Duration(todayMinutes);
                        }
                    }
                    DateUtils.DateValue dayCursor;
                    if (yearly) {
                        dayCursor = new DateUtils.DateValue(date.serviceYear(), 8, 1);
                    } else {
                        dayCursor = new DateUtils.DateValue(date.year, date.month, 1);
                    }
                    DateUtils.DateValue currentDay = DateUtils.today();
                    // Sums the plan for the days strictly before today, so today is not yet due.
                    // The cursor stops on today and the scaling step continues from there to the
                    // end of the period.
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
                        // Only reached when every service day had its own hours, so totalPlanned
                        // is above zero. Example: Monday and Thursday at 2h give eight days and
                        // 16h in the month; with a 20h goal and three of them past, 6h * 20 / 16 =
                        // 7.5h are expected so far. Only whole goal hours are used.
                        plannedHours = plannedHours * goals.goalHours.hours / totalPlanned;
                    }
                    if (yearly) {
                        // A positive difference means ahead of the plan and a negative one behind.
                        // The month difference is only set for the current month.
                        goals.yearDifference = new DateUtils.Duration(0, minutes + credit - (int) (plannedHours * 60.0F));
                    } else if (date.isSameMonth(currentDay)) {
                        goals.monthDifference = new DateUtils.Duration(0, minutes + credit - (int) (plannedHours * 60.0F));
                    }
                }
                int remainingDays;
                if (yearly) {
                    // A past service year has nothing left. A future one counts from its first day
                    // rather than from today.
                    if (date.serviceYear() < DateUtils.today().serviceYear()) {
                        goals.remainingMonths = 0;
                        remainingDays = 0;
                    } else {
                        DateUtils.DateValue dayCursor;
                        int serviceYear;
                        if (date.serviceYear() > DateUtils.today().serviceYear()) {
                            dayCursor = new DateUtils.DateValue(date.serviceYear(), 8, 1);
                            serviceYear = dayCursor.serviceYear();
                        } else {
                            dayCursor = DateUtils.today();
                            serviceYear = dayCursor.serviceYear();
                            // Once service is recorded for today, today no longer counts as a
                            // remaining day.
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
                        if (plannedDays == 0 && DateUtils.today().serviceYear() == date.serviceYear()) {
                            int monthsPassed = new DateUtils.DateValue(today.serviceYear(), 8, 1).monthsUntil(today);
                            goals.remainingMonths = 12 - monthsPassed;
                            int daysInMonth = DateUtils.daysInMonth(today.year, today.month);
                            float minutesPerMonth = goals.goalHours.totalMinutes() / 12.0F;
                            float minutesPerDay = minutesPerMonth / daysInMonth;
                            int doneMinutes;
                            if (mode == 5) {
                                doneMinutes = minutes + credit;
                            } else {
                                doneMinutes = getMinuteTotals(date).total();
                                if (date.isSameMonth(today)) {
                                    // This compares only service time, without credit, against the
                                    // even daily share.
                                    goals.monthDifference = new DateUtils.Duration(report.serviceTime.totalMinutes() - (int) (today.day * minutesPerDay));
                                }
                            }
                            // Without planned hours the yearly goal is spread evenly over 12
                            // months, and within the current month over its calendar days.
                            // Example: 600h is 36000 minutes, 3000 per month; a 30-day month gives
                            // 100 per day, so three months passed and day 10 expect 9000 + 1000 =
                            // 10000 minutes.
                            goals.yearDifference = new DateUtils.Duration(doneMinutes - (int) (minutesPerMonth * monthsPassed + minutesPerDay * today.day));
                            if (remainingMinutes > 0 && goals.remainingMonths >= 2) {
                                int monthMinutes = sumServiceMinutes(date).total();
                                int monthsLeft = goals.remainingMonths;
                                // If this month already passed its even share of what is left, the
                                // month counts as done and the rest is spread over one month
                                // fewer. Example: 6000 minutes left over 4 months is 1500 each;
                                // with 1600 done this month, 3 months remain at 2000. No monthly
                                // need is given when fewer than two months would remain.
                                if (monthMinutes > remainingMinutes / monthsLeft) {
                                    int fewerMonths = monthsLeft - 1;
                                    goals.remainingMonths = fewerMonths;
                                    if (fewerMonths >= 2) {
                                        goals.perMonthNeeded = new DateUtils.Duration(0, remainingMinutes / fewerMonths);
                                    }
                                } else {
                                    goals.perMonthNeeded = new DateUtils.Duration(0, remainingMinutes / monthsLeft);
                                }
                            }
                        }
                    }
                } else {
                    DateUtils.DateValue dayCursor;
                    if (date.isLaterThan(DateUtils.today())) {
                        dayCursor = new DateUtils.DateValue(date.year, date.month, 1);
                    } else {
                        dayCursor = DateUtils.today();
                        if (existsService(dayCursor)) {
                            dayCursor.addDays(1);
                        }
                    }
                    remainingDays = 0;
                    // For a past month the cursor starts on today, outside that month, so
                    // remainingDays stays 0.
                    while (dayCursor.month == date.month) {
                        if (serviceDays[dayCursor.dayOfWeek()]) {
                            remainingDays++;
                        }
                        dayCursor.addDays(1);
                    }
                    DateUtils.DateValue today = DateUtils.today();
                    if (plannedDays == 0 && date.isSameMonth(today)) {
                        int scheduledDays;
                        int passedDays;
                        // When only some weekdays are service days, the month goal is shared among
                        // those days and counted up to, but not including, today. Otherwise it is
                        // shared over all calendar days, counting today as passed.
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
                        goals.monthDifference = new DateUtils.Duration(minutes + credit - (int) (minutesPerDay * passedDays));
                    }
                }
                goals.remainingDays = remainingDays;
                if (plannedDays == 0) {
                    // Only given when no day has planned hours. It is rounded up so the daily
                    // amount never falls short: 1000 minutes over 3 days needs 334 per day. It is
                    // zero when the goal is met or no service day is left.
                    int perDay = remainingMinutes > 0 && remainingDays > 0 ? (int) Math.ceil((float) remainingMinutes / remainingDays) : 0;
                    goals.perDayNeeded = new DateUtils.Duration(0, perDay);
                }
                return;
            }
        } catch (Exception e) {
            ErrorReporter.report(e, context);
        }
    }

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
        // A second service id of -1 leaves a single idService placeholder, and the argument array
        // must match.
        if (secondServiceId != -1L) {
            builder.append(" OR ");
            builder.append("idService");
            builder.append("=?");
        }
        return builder.append(")");
    }

    private StringBuilder newStatusWhereClause(long secondServiceId, boolean bibleStudy, boolean strictNew) {
        StringBuilder builder = studyOrVisitWhereClause(secondServiceId, bibleStudy);
        // Strict matching takes only rows whose IsNew equals the argument; otherwise rows with a
        // null IsNew also match. Either way one more argument is needed after the service ids.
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

    private boolean savePioneerType(int year, int month, int pioneerType, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Pioneer", Integer.valueOf(pioneerType));
        // Updates first and inserts a row only when none matched. Returns false only when that
        // insert fails.
        boolean updated = update("goals", values, buildPeriodWhereClause(), buildArgs(year, month, publisherId));
        boolean inserted = true;
        if (updated) {
            return true;
        }
        putPeriodKeysForPublisher(values, year, month, publisherId);
        // A new row gets 0 hours and empty notes so those columns are filled from the start.
        values.put("Hours", Integer.valueOf(0));
        values.put("Notes", "");
        return insert("goals", values) == -1L ? false : inserted;
    }

    private StringBuilder serviceYearWhereClause() {
        // Placeholders in order are publisher id, first year, first month (inclusive), following
        // year and end month (exclusive), so the range spans two calendar years.
        return new StringBuilder().append("service").append(".").append("idPublisher").append("=?").append(" AND ((")
                .append("service").append(".").append("Year").append("=?").append(" AND ").append("service").append(".")
                .append("Month").append(">=?").append(") OR (").append("service").append(".").append("Year")
                .append("=?").append(" AND ").append("service").append(".").append("Month").append("<?))");
    }

    private static ShortcutInfo createDetailShortcut(Context context, Publishers.PublisherArgs publisher) {
        Intent intent = new Intent(context, ServiceDetailSave.class);
        intent.setAction("android.intent.action.VIEW");
        publisher.putExtras(intent);
        // The shortcut id is the plain publisher id. The built parent stack puts MainActivity
        // behind the detail screen.
        return new ShortcutInfo.Builder(context, String.valueOf(publisher.getId())).setShortLabel(publisher.getName()).setLongLabel(publisher.getName())
                .setIcon(Icon.createWithResource(context, 2131230916))
                .setIntents(TaskStackBuilder.create(context).addParentStack(MainActivity.class)
                .addNextIntentWithParentStack(intent).getIntents()).build();
    }

    private boolean saveNotes(int year, int month, String notes) {
        // Uses currentReport, which must be set before this is called.
        return savePublisherNotes(year, month, notes, currentReport.getId());
    }

    private static ShortcutInfo createNotifyShortcut(Context context, Publishers.PublisherArgs publisher) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(32768);
        publisher.putExtras(intent);
        intent.putExtra("com.service.report.notify", true);
        Intent[] intents = {intent};
        // The id is -1000 minus the publisher id, so for non-negative publisher ids it never
        // equals a detail shortcut's id; publisher 7 gives "-1007".
        return new ShortcutInfo.Builder(context, String.valueOf(-1000L - publisher.getId()))
                .setShortLabel(context.getString(2131755577)).setLongLabel(context.getString(2131755577))
                .setIcon(Icon.createWithResource(context, 2131230924)).setIntents(intents).build();
    }

    private boolean savePublisherNotes(int year, int month, String notes, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Notes", notes);
        // Updates first and inserts a row only when none matched. Returns false only when that
        // insert fails.
        boolean updated = update("notes", values, buildPeriodWhereClause(), buildArgs(year, month, publisherId));
        boolean inserted = true;
        if (updated) {
            return true;
        }
        putPeriodKeysForPublisher(values, year, month, publisherId);
        return insert("notes", values) == -1L ? false : inserted;
    }

    private String bibleStudyCountQuery(DateUtils.DateValue start, DateUtils.DateValue end, List groups) {
        // Each study is counted once per month in which it has a visit. The '.' separators keep
        // distinct combinations apart that would otherwise join into the same text, such as id 1
        // with year 12 and id 11 with year 2 in the same month.
        return new StringBuilder().append(" Select Count(DISTINCT ").append("idInterested").append(" \t|| '.' || ")
                .append("returnvisits").append(".").append("Year").append(" \t|| '.' || ").append("returnvisits")
                .append(".").append("Month").append("\t\t\t\t)").append(" FROM ").append("service")
                .append(DatabaseHelper.joinClause("service", "returnvisits", "_id", "idService")).append(" WHERE ")
                .append(buildPublisherWhereClause(start, end, groups, "returnvisits")).append("   AND ").append("BibleStudy").append("=1")
                .toString();
    }

    private void putPeriodKeys(ContentValues values, int year, int month) {
        // Uses currentReport, which must be set before this is called.
        putPeriodKeysForPublisher(values, year, month, currentReport.getId());
    }

    private Cursor queryInterested(String orderBy, StringBuilder where, String[] args) {
        // The outer join keeps interested people without any return visit, with null visit
        // columns. Only the visit referenced by LastReturnVisit is joined.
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
                .append(DatabaseHelper.leftJoinClause("interested", "interested_groups", "idGroup", "_id")).append(" WHERE ")
                .append(where).append(" ORDER BY ").append(orderBy).toString(), args);
    }

    private String buildServiceReportQuery(DateUtils.DateValue start, DateUtils.DateValue end, List groups, boolean grouped) {
        return buildReportQuery(buildPublisherWhereClause(start, end, groups, "service"), grouped, "");
    }

    private void putPeriodKeysForPublisher(ContentValues values, int year, int month, long publisherId) {
        values.put("idPublisher", Long.valueOf(publisherId));
        values.put("Year", Integer.valueOf(year));
        values.put("Month", Integer.valueOf(month));
    }
}
