package com.service.reports;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.service.common.CommonUtils;
import com.service.reports.preferences.GeneralPreference;
import app.database.DatabaseHelper;

public class ReportDao extends DatabaseHelper {

    /**
     * These values are appended to column names of the adjustments table, such as HoursPA and
     * VideoPR, so they must stay equal to the suffixes already stored in existing databases.
     */
    public static String PIONEER_AUXILIARY_CODE = "PA";
    public static String PIONEER_REGULAR_CODE = "PR";
    private ReportModels.Report currentReport;

    public boolean removeReturnVisit(final long rowId) {
        final boolean ok = deleteById("returnvisits", rowId);
        if (ok) {
            // Related cleanup runs only after the row was actually deleted. A failed delete leaves
            // everything unchanged and returns false.
            deleteByLastReturnVisit(rowId, -1L);
            // currentReport must be set before this is called, because its id is read once the
            // delete succeeds.
            ReturnVisitEditFragment.onReturnVisitDeleted(context, currentReport.getId(), rowId);
        }
        return ok;
    }

    public long updateInterestedText(CharSequence text, long old_id) {
        return getIdForName("interested", text, old_id);
    }

    public boolean removeService(long rowId) {
        boolean ok = deleteById("service", rowId);
        if (ok) {
            // Links to the service are cleared only when its row was really removed.
            clearServiceId(rowId);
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
        // Only the name fields pass through trimOrNull. The other values are stored exactly as
        // given.
        values.put("FirstName", trimOrNull(firstName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("Disabled", disabled);
        values.put("Notes", notes);
        return values;
    }

    public boolean removeServiceFromBundle(Bundle args) {
        // Bundle.getLong returns 0 when "_id" is missing, so a bundle without that key tries to
        // delete row 0.
        return removeService(args.getLong("_id"));
    }

    public String getInterestedQuery(long idInterested) {
        // The id is passed as a bound argument instead of being pasted into the WHERE text.
        return getStringValue("interested", getInterestedQuery(), "_id".concat("=?"), new String[]{
                CommonUtils.longToString(idInterested)
        });
    }

    /**
     * Databases of version 1000 or older are rebuilt instead of being upgraded step by step.
     */
    @Override
    public boolean isUpgradeSupported(final SQLiteDatabase db, final int fromVersion, final int toVersion) {
        // A version of exactly 1000 counts as old and is rebuilt, while 1001 returns true and gets
        // the step-by-step upgrade. Despite its name, this method changes the database when it
        // returns false.
        boolean r = fromVersion > 1000;
        if (!r) {
            DatabaseHelper.prepareDatabase(db);
            createTables(db);
            migrateFromOldSchema(db);
        }
        return r;
    }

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

        // Both date and dateNext must be non-null, since methods are called on them. The "Next"
        // suffix pairs with the HourNext and DescriptionNext keys written below.
        date.putDate(values);
        values.put("Hour", time);
        values.put("Description", description);

        dateNext.putDateWithSuffix(values, "Next");
        values.put("HourNext", timeNext);
        values.put("DescriptionNext", descriptionNext);
        values.put("Remind", remindValue);

        values.put("Notes", notes);
        return values;
    }

    public boolean detachReturnVisitFromService(long id) {
        ContentValues values = new ContentValues();
        // Only the link to the service is cleared; the return visit row itself stays.
        values.put("idService", 0);
        return updateByColumn("returnvisits", values, "_id", id);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase db) {
        // The tables must exist before the import dialog is shown, because importing writes into
        // them.
        createTables(db);
        showImportDialog();
    }

    public boolean disableInterested(long id) {
        ContentValues values = new ContentValues();
        // This is a soft delete. The row stays and only its Disabled flag is set to 1.
        values.put("Disabled", 1);
        return updateById("interested", values, id);
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase db, final int db_version) {

        // Each case holds the changes for that one version only, and versions with no case do
        // nothing. Later steps read columns added by earlier ones, so they rely on running in
        // ascending version order. For example, 1027 fills HoursLDC, which only 1025 creates.
        switch (db_version) {
            case 1006:
                db.execSQL("ALTER TABLE returnvisits ADD DayNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD MonthNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD YearNext int null");
                db.execSQL("ALTER TABLE returnvisits ADD HourNext text null");
                // Comparisons and sorting on DescriptionNext ignore letter case because of collate
                // nocase.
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
                // SQLite only allows ALTER TABLE ADD with NOT NULL when a non-null default is
                // given, so the DEFAULT 0 is required here.
                db.execSQL("ALTER TABLE publishers ADD Irregular integer not null DEFAULT 0");
                break;
            case 1018:
                db.execSQL("UPDATE publishers Set Irregular= 0 ");
                break;
            case 1020:
                // Row _id 0 is the reserved catch-all publisher. Its name comes from the string
                // resource in the locale active when the upgrade runs.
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
                // The copy has to run before the next statement zeroes Hours and Minutes. In the
                // other order, rows with IsLDC = 1 would copy zeros into HoursLDC and MinutesLDC
                // and lose their time.
                db.execSQL("UPDATE service Set HoursLDC= Hours   , MinutesLDC= Minutes Where IsLDC = 1 ");
                db.execSQL("UPDATE service Set Hours= 0    , Minutes= 0  Where IsLDC = 1 ");
                break;
            case 1029:
                // Each interested row points at its newest return visit, sorted by Year, Month,
                // Day and then Hour, all descending. An interested row with no visits gets NULL,
                // because the subquery returns no row.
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
                // Here IsMonthly becomes the opposite of Favorite, with NULL read as 0. Favorite
                // NULL or 0 gives 1, and any other value gives 0.
                db.execSQL("UPDATE publishers Set IsMonthly = Case When IFNULL(Favorite, 0)=0 Then 1 Else 0 End ");
                break;
            case 1031:
                db.execSQL("ALTER TABLE publishers ADD Report15Increments integer null");
                db.execSQL("ALTER TABLE publishers ADD UseLDC  integer null");
                db.execSQL("ALTER TABLE publishers ADD TitleLDC text null");
                db.execSQL("ALTER TABLE publishers ADD UseDistance integer null");

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Only the row with _id 0 takes the old preference values. The boolean is written
                // as the literal 1 or 0 and the distance as a plain integer, while the free-text
                // title is bound as an argument so it never becomes part of the SQL text.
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
                // The table is rebuilt by rename, create, copy and drop because SQLite's ALTER
                // TABLE cannot add a primary key or foreign key to an existing table.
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
                        .concat("SundayHours").concat(" real null,")
                        .concat("MondayHours").concat(" real null,")
                        .concat("TuesdayHours").concat(" real null,")
                        .concat("WednesdayHours").concat(" real null,")
                        .concat("ThursdayHours").concat(" real null,")
                        .concat("FridayHours").concat(" real null,")
                        .concat("SaturdayHours").concat(" real null,")
                        .concat("Notes").concat(" text null,")
                        .concat("FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, ")
                        .concat("PRIMARY KEY (idPublisher, ").concat("Year")
                        .concat(", ").concat("Month").concat("));")
                        .concat(" "));
                // INSERT with SELECT * maps columns by position, not by name. The old table's
                // columns must therefore match the new definition in count and order.
                db.execSQL("INSERT INTO goals SELECT * FROM tempGoal; ");
                db.execSQL("DROP TABLE tempGoal; ");
                // This runs after the copy, so the old Pioneer value 4 is cleared in the rebuilt
                // table.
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
                checkTables(context, db);
                scheduleAllNotifications(context, db, false);
                break;
            case 1058:
                // UNIQUE (Year, Month, Day) allows only one attendance row per date. Version 1090
                // widens this to one row per date and group.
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
                // The primary key on (Year, Month) allows at most one lock row per month, so
                // inserting the same month twice fails.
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
                // This drops the table from 1064. Version 1069 creates it again with the full
                // column set, so a database passing through all three ends with only the later
                // layout.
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
                execSqlQuietly(db, "create table security(Password text not null, Salt text not null)");
                break;
            case 1078:
                execSqlQuietly(db, "create table datareset(Password text not null, Salt text not null)");
                break;
            case 1079:
                db.execSQL("UPDATE publishers Set Pioneer =0 Where Pioneer is Null");
                break;
            case 1080:
                db.execSQL(buildLastReturnVisitUpdate().toString(), new String[]{CommonUtils.integerToString(0)});
                break;
            case 1081:
                migrateNames(context, db, "publishers", true);
                migrateNames(context, db, "interested", false);
                checkTables(context, db);
                break;
            case 1082:
                db.execSQL("ALTER TABLE interested ADD Favorite Favorite integer null");
                break;
            case 1085:
                // The order of cases in the switch has no effect, because only the case equal to
                // db_version runs. That is why 1085 can appear before 1084.
                applyUpgrade1085(db);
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
                // The pioneer codes become part of column names here, so "Placements" plus "PA"
                // gives PlacementsPA, matching ReportCountPA from 1069. Changing
                // PIONEER_AUXILIARY_CODE or PIONEER_REGULAR_CODE would make code look for columns
                // that existing databases do not have.
                addIntegerColumn(db, "adjustments", "Placements".concat(PIONEER_AUXILIARY_CODE));
                addIntegerColumn(db, "adjustments", "Video".concat(PIONEER_AUXILIARY_CODE));
                addIntegerColumn(db, "adjustments", "Placements".concat(PIONEER_REGULAR_CODE));
                addIntegerColumn(db, "adjustments", "Video".concat(PIONEER_REGULAR_CODE));
                break;
            case 1103:
                addIntegerColumn(db, "service", "IsNew");
                break;
            case 1106:
                // The rows removed here free the (idPublisher, Year, Month) primary keys of goals.
                // Case 1107 then inserts rows for the same monthly service rows with zero hours
                // and minutes, and it would hit a key conflict if the old goals rows were still
                // there.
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
                // Every row is reset to 0 first. The next statement then overwrites monthly rows
                // with the matching goals Pioneer. A monthly row with no matching goal gets NULL
                // from the subquery, and 1110 turns that NULL back into 0.
                db.execSQL("UPDATE service Set PioneerReport= 0");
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
                // When any LDC time is recorded, ordinary Hours and Minutes are zeroed, so the
                // same time is not counted twice.
                db.execSQL("UPDATE service Set Hours= 0, Minutes = 0 Where HoursLDC > 0 Or MinutesLDC > 0 ");
                break;
            case 1114:
                db.execSQL("UPDATE publishers Set Disabled= 0  Where Favorite = 1 And IsMonthly = 0 ");
                break;
            case 1115:
                addIntegerColumn(db, "returnvisits", "Remind");
                // Only rows with a next-visit date, meaning YearNext is not NULL, get the Remind
                // value. The others keep the NULL from the column just added.
                db.execSQL("UPDATE returnvisits Set Remind= 65  Where Not YearNext Is Null ");
                break;
            case 1117: {
                final ContentValues values = new ContentValues();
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
                // When legacy fields are enabled this step does nothing, and the stored
                // ReturnVisits values are kept.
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
                // Disabled and Option are not null, so every row inserted into service_groups has
                // to supply both.
                db.execSQL("create table " + "service_groups" + " (_id integer primary key autoincrement, " + "Name" + " text null collate nocase," + "Option" + " integer not null," + "Disabled" + " integer not null)");
                insertServiceGroup(db, 0);
                insertServiceGroup(db, 1);
                insertServiceGroup(db, 2);
                break;
            case 1500:
                recreateSchema(context, db);
                break;
            case 1502:
                restoreFromTempTables(context, db);
                break;
        }
    }

    public boolean disablePublisher(long idPublisher) {
        ContentValues values = new ContentValues();
        // This is a soft delete. The publisher row stays, and enabled lists filter on Disabled.
        values.put("Disabled", 1);
        return updateById("publishers", values, idPublisher);
    }

    public Cursor getGoalsCursor(ReportModels.TimeCredit goal) {
        return queryWhere("goals",
                goalsColumnsQuery().toArray(),
                buildPeriodWhereClause(),
                defaultArgs(goal.hours, goal.minutes),
                null,
                null
        );
    }

    public Cursor getAllCursor() {
        return queryServiceGroups(null, null);
    }

    public Cursor getEnabledCursor() {
        // The argument is bound as the text "0". Disabled is declared not null in service_groups
        // (1119), so every group is either in this result or not.
        return queryServiceGroups("Disabled".concat("=?"), new String[]{
                "0"
        });
    }

    public static class ServiceRecord {
        public long id;
        public String groupName;
        public int hours;
        public int minutes;
        public int count1;
        public int bibleStudies;
        public int brochures;
        public int bibleStudies2;
        public int bibleStudies3;
        public int count7;
        public int count10;
        public int count13;
        public int count14;
        public int count3;
        public int count4;
        public int month;
        public String notes;
        public String bibleStudiesNames;
        public String bibleStudiesNames2;
        public int books2;
        public int books;
    }

}
