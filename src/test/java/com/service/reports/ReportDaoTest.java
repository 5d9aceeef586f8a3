/*
 * Opens the app's database and checks what ReportDao makes of it. The cases are a fresh schema
 * with its default rows, totals of service days, links between return visits and service rows,
 * saved goals, and upgrades of older databases. Those older databases are built by hand with raw
 * SQLiteDatabase at the file DatabaseHelper uses. Nearly every check goes through count on a raw
 * query, and each DAO is closed in a finally block so the next open finds the file released. The
 * last test registers a contacts provider and polls until the publishers list's contacts sync has
 * written its links.
 */
package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import app.AppApplication;
import app.database.DatabaseHelper;

import com.service.common.DateUtils.DateValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The database as the app opens it: schema and default rows, service days, return visits, goals
 * and the upgrade of an older database.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportDaoTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Month 2 is March, as the weekday check below shows, so this is 5 March 2024.
	 */
	private final DateValue day = new DateValue(2024, 2, 5);

	private ReportDao openForMe() {
		// Bound to publisher 0 named "Me"; open returns the DAO itself, so it can be chained.
		return new ReportDao(context, false, new ReportHelper.PublisherArgs(0L, "Me", true)).open();
	}

	/**
	 * Reads the first column of the first row as a long; the cursor is closed even when the read
	 * throws.
	 */
	private long count(ReportDao dao, String sql) {
		Cursor c = dao.rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void newDatabaseHasTablesAndDefaultRows() {
		// Opens through the application as the app does; the helper returned is also the ReportDao
		// cast below.
		DatabaseHelper db = ((AppApplication) context).openDatabase(context, false);
		ReportDao dao = (ReportDao) db;
		try {
			for (String table : new String[]{"security", "datareset", "publishers", "service_groups", "service",
					"interested_groups", "interested", "returnvisits", "goals", "notes"})
				assertEquals(table, 1, count(dao, "SELECT Count(*) FROM sqlite_master WHERE type='table' AND name='" + table + "'"));
			assertEquals(1, count(dao, "SELECT Count(*) FROM publishers WHERE _id=0"));
			// Three built-in groups, 0, 1 and 2, each with Option equal to its id.
			assertEquals(3, count(dao, "SELECT Count(*) FROM service_groups WHERE _id=Option AND _id IN (0,1,2)"));
			// A new database also holds four interested rows for the default publisher.
			assertEquals(4, count(dao, "SELECT Count(*) FROM interested WHERE idPublisher=0"));
			assertEquals(false, dao.hasPassword());
		} finally {
			db.close();
		}
	}

	@Test
	public void serviceDaysGiveTheMonthTotals() {
		ReportDao dao = openForMe();
		try {
			// The group 0 rows, 2:40 and 1:30, add up to 250 minutes; the group 1 hour is counted
			// apart as 60 minutes of credit.
			dao.addService(day, 2, 40, 0, 0, 1, 0, 0, 0, "");
			dao.addService(new DateValue(2024, 2, 9), 1, 30, 0, 0, 0, 0, 0, 0, "");
			dao.addService(new DateValue(2024, 2, 9), 1, 0, 1, 0, 0, 0, 0, 0, "");
			ReportDao.MinuteTotals totals = dao.getTotals(day);
			assertEquals(250, totals.minutes);
			assertEquals(60, totals.credit);

			// monthly summary of the service year: Hours and Minutes columns carry the service time
			Cursor months = dao.getServices(day, 5);
			try {
				assertTrue(months.moveToFirst());
				// Columns 8 and 9 hold 4 hours and 10 minutes, the same 250 minutes; column 4
				// holds the one placement.
				assertEquals(4, months.getInt(8));
				assertEquals(10, months.getInt(9));
				assertEquals(1, months.getInt(4));
			} finally {
				months.close();
			}
			// the month card: service time, and the limited credit as its own group
			ReportDao.ReportState state = dao.loadReport(new DateValue(2024, 2, 1), 1);
			// loadReport keeps the 250 service minutes and gives the group 1 credit as
			// durationOne.
			assertEquals(250, state.groupEntry.stats.totalMinutes());
			assertEquals(60, state.groupEntry.durationOne());
			assertEquals(1, state.groupEntry.placements);
			// day rows of the month carry the weekday (5 March 2024 is a Tuesday)
			Cursor days = dao.getServicesFiltered(day, 1, true);
			try {
				assertTrue(days.moveToFirst());
				// Tuesday is 2, so DayofWeek counts Sunday as 0.
				assertEquals(2, days.getInt(days.getColumnIndexOrThrow("DayofWeek")));
			} finally {
				days.close();
			}
		} finally {
			dao.close();
		}
	}

	@Test
	public void returnVisitIsLinkedToItsServiceAndUnlinkedWhenTheRowIsDeleted() {
		ReportDao dao = openForMe();
		try {
			long person = 1; // a default interested row
			// A visit on the test day, with the next visit set for 12 March.
			ContentValues visit = dao.buildReturnVisitValues(person, day, "10:00", "first talk", 1, 0,
					new DateValue(2024, 2, 12), "11:00", "next", 65, "");
			// The visit is stored with no service row yet.
			long visitId = dao.insertReturnVisit(person, 1, true, visit);
			// Adding a service row on the same day with one return visit takes over the visit,
			// whose idService becomes the new row's id.
			long serviceId = dao.addService(day, 1, 0, 0, 0, 0, 0, 1, 0, "");
			assertEquals(serviceId, count(dao, "SELECT idService FROM returnvisits WHERE _id=" + visitId));
			assertEquals(1, dao.countReturnVisits(serviceId, false));

			// Removing the service keeps the visit and sets its link to NULL.
			assertTrue(dao.removeService(serviceId));
			assertEquals(1, count(dao, "SELECT Count(*) FROM returnvisits WHERE idService Is Null AND _id=" + visitId));
		} finally {
			dao.close();
		}
	}

	@Test
	public void goalsAreSavedAndRead() {
		ReportDao dao = openForMe();
		try {
			// Saves pioneer type 2, a 50-hour goal and the notes "plan", and saveGoals reports
			// success.
			assertTrue(dao.saveGoals(2024, 2, 50, 2, 1, 1, 1, 1, 1, 0, 0, 2f, 0, 0, 0, 0, 0, 0, "plan"));
			ReportHelper.TimeCredit month = new ReportHelper.TimeCredit(day, 1);
			assertEquals(2, dao.getPioneerType(month));
			Cursor goal = dao.getGoalsCursor(month);
			try {
				assertTrue(goal.moveToFirst());
				assertEquals(50, goal.getInt(goal.getColumnIndexOrThrow("Hours")));
			} finally {
				goal.close();
			}
			// Saving again for the same month replaces the row; with these values the pioneer type
			// reads back as 0.
			dao.saveGoals(2024, 2, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
			assertEquals(0, dao.getPioneerType(month));
		} finally {
			dao.close();
		}
	}

	@Test
	public void olderDatabaseIsUpgraded() {
		// A database of version 1499: publishers and service still carry the legacy columns that
		// the 1500 rebuild and the 1502 restore read.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getDatabaseFile(context), null);
		old.execSQL("create table security(Password text not null, Salt text not null)");
		old.execSQL("create table datareset(Password text not null, Salt text not null)");
		old.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null, LastName text, Disabled integer, IdContact text, thumbnailUri text, Notes text, IsMonthly integer, Favorite integer)");
		old.execSQL("create table service_groups(_id integer primary key autoincrement, Name text, Option integer not null, Disabled integer not null)");
		old.execSQL("create table service(_id integer primary key autoincrement, IsNew int, idPublisher integer not null, idGroup integer, Day int not null, Month int not null, Year int not null, Hours integer, Minutes integer, HoursLDC integer, MinutesLDC integer, IsMonthly integer, IsRounding integer, Miles integer, Magazines integer, Brochures integer, Books integer, ReturnVisits integer, ReturnVisitsNames text, BibleStudies integer, BibleStudiesNames text, Placements integer, Video integer, Notes text not null)");
		old.execSQL("create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text, LastName text, Street text, City text, dbl_NE_Latitude real, dbl_NE_Longitude real, dbl_SW_Latitude real, dbl_SW_Longitude real, idGroup integer, Student integer not null, Favorite integer, Disabled integer, IdContact text, thumbnailUri text, PhoneMobile text, PhoneHome text, PhoneWork text, Email text, LastReturnVisit integer, Notes text)");
		old.execSQL("create table returnvisits(_id integer primary key autoincrement, idPublisher integer not null, idInterested integer not null, idService integer, IsNew int, Day int not null, Month int not null, Year int not null, Hour text, Description text, BibleStudy integer not null, ReturnVisit integer not null, DayNext int, MonthNext int, YearNext int, HourNext text, DescriptionNext text, Remind int, TurnedOffNotif int, Notes text)");
		old.execSQL("create table goals(idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer, Sunday integer, Monday integer, Tuesday integer, Wednesday integer, Thursday integer, Friday integer, Saturday integer, SundayHours real, MondayHours real, TuesdayHours real, WednesdayHours real, ThursdayHours real, FridayHours real, SaturdayHours real, Notes text, PRIMARY KEY (idPublisher, Year, Month))");
		old.execSQL("create table notes(idPublisher integer not null, Year integer not null, Month integer not null, Notes text, PRIMARY KEY (idPublisher, Year, Month))");
		old.execSQL("create table attendance(_id integer primary key, idGroup int not null, Day int not null, Month int not null, Year int not null, Meeting int not null, Attendance int not null)");
		old.execSQL("INSERT INTO service_groups (_id, Option, Disabled) VALUES (0,0,0),(1,1,0),(2,2,0)");
		// Publisher 5 is marked IsMonthly and publisher 0 is not; publisher 5 also owns the
		// interested row and the goal below.
		old.execSQL("INSERT INTO publishers (_id, FirstName, IsMonthly, Favorite) VALUES (0,'Me',0,0),(5,'Monthly only',1,0)");
		// The row holds 3:10 of service time and 2:30 in the LDC columns.
		old.execSQL("INSERT INTO service (idPublisher, Day, Month, Year, Hours, Minutes, HoursLDC, MinutesLDC, IsMonthly, Notes) VALUES (0,5,2,2024,3,10,2,30,0,'')");
		old.execSQL("INSERT INTO interested (_id, idPublisher, FirstName, Student) VALUES (7,5,'Ann',0)");
		old.execSQL("INSERT INTO goals (idPublisher, Year, Month, Hours, Pioneer) VALUES (5,2024,2,30,1)");
		// Setting a version below the current one makes the next open run every upgrade step from
		// 1499.
		old.setVersion(1499);
		old.close();

		ReportDao dao = openForMe();
		try {
			// Opening through the DAO brings the file to version 1502.
			assertEquals(1502, count(dao, "PRAGMA user_version"));
			assertEquals(0, count(dao, "SELECT Count(*) FROM sqlite_master WHERE name='attendance'"));
			// LDC time folded into the service time, the row marked as credit
			assertEquals(5, count(dao, "SELECT Hours FROM service WHERE idPublisher=0"));
			assertEquals(40, count(dao, "SELECT Minutes FROM service WHERE idPublisher=0"));
			assertEquals(1, count(dao, "SELECT idGroup FROM service WHERE idPublisher=0"));
			// the monthly-only publisher comes back under its negated id with its rows
			assertEquals(1, count(dao, "SELECT Count(*) FROM publishers WHERE _id=-5"));
			assertEquals(1, count(dao, "SELECT Count(*) FROM interested WHERE _id=-7 AND idPublisher=-5"));
			assertEquals(1, count(dao, "SELECT Count(*) FROM goals WHERE idPublisher=-5"));
		} finally {
			dao.close();
		}
	}

	@Test
	public void databaseBeforeTheGoalsRebuildKeepsItsGoals() {
		// A database of version 1042: goals without keys and without the day-hours columns of 1088
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getDatabaseFile(context), null);
		old.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null, LastName text, Disabled integer, IdContact text, Notes text, Favorite integer, IsMonthly integer)");
		old.execSQL("create table goals(idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer, Sunday integer, Monday integer, Tuesday integer, Wednesday integer, Thursday integer, Friday integer, Saturday integer, Notes text)");
		old.execSQL("INSERT INTO publishers (_id, FirstName, Favorite) VALUES (0,'Me',1)");
		old.execSQL("INSERT INTO goals (idPublisher, Year, Month, Hours, Pioneer) VALUES (0,2024,2,50,2)");
		old.setVersion(1042);
		old.close();

		ReportDao dao = openForMe();
		try {
			assertEquals(1502, count(dao, "PRAGMA user_version"));
			// The goal survives the table rebuild with pioneer type 2 and 50 hours.
			assertEquals(2, dao.getPioneerType(new ReportHelper.TimeCredit(day, 1)));
			assertEquals(50, count(dao, "SELECT Hours FROM goals WHERE idPublisher=0"));
		} finally {
			dao.close();
		}
	}

	@Test
	public void preVersion1000DatabaseIsMigrated() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(DatabaseHelper.getDatabaseFile(context), null);
		// Tables of the oldest layout use other table and column names; version 999 marks the file
		// as older than 1000.
		old.execSQL("create table relatorios(_id integer primary key, idGroup integer, Day int, Month int, Year int, NumHoras int, NumMinutos int, IsRounding int, miles int, Placements int, Video int, revisitas int, estudos int, estudosNomes text, estudosIds text, observacoes text)");
		old.execSQL("create table estudantes(_id integer primary key, Nome text, Activo int)");
		old.execSQL("create table Objectivos(NumYear int, NumMonth int, NumHoras int, Tipo int, Sunday int, Monday int, Tuesday int, Wednesday int, Thursday int, Friday int, Saturday int, SundayHours real, MondayHours real, TuesdayHours real, WednesdayHours real, ThursdayHours real, FridayHours real, SaturdayHours real, observacoes text)");
		old.execSQL("create table configuracoes(nome text)");
		old.execSQL("INSERT INTO estudantes VALUES (1, 'Ann', 1)");
		// no notes (NULL) on the old report
		old.execSQL("INSERT INTO relatorios (_id, idGroup, Day, Month, Year, NumHoras, NumMinutos, estudos, estudosIds) VALUES (3, 0, 5, 2, 2010, 4, 15, 1, '1')");
		old.execSQL("INSERT INTO Objectivos (NumYear, NumMonth, NumHoras, Tipo) VALUES (2010, 2, 50, 2)");
		old.setVersion(999);
		old.close();

		ReportDao dao = openForMe();
		try {
			// The hours move to service under the same id 3, and the NULL notes become an empty
			// string.
			assertEquals(4, count(dao, "SELECT Hours FROM service WHERE _id=3 AND Notes=''"));
			// The student becomes an interested row with id 11 and Student set to 1.
			assertEquals(1, count(dao, "SELECT Count(*) FROM interested WHERE _id=11 AND FirstName='Ann' AND Student=1"));
			// The study id list '1' turns into a return visit of that person, pointing at service
			// row 3.
			assertEquals(3, count(dao, "SELECT idService FROM returnvisits WHERE idInterested=11"));
			assertEquals(1, count(dao, "SELECT Count(*) FROM goals WHERE Year=2010 AND Pioneer=2"));
			// The old tables are dropped once they are migrated.
			assertEquals(0, count(dao, "SELECT Count(*) FROM sqlite_master WHERE name IN ('relatorios','estudantes','Objectivos','configuracoes')"));
		} finally {
			dao.close();
		}
	}
	/** A contacts provider that knows one e-mail address and its contact's thumbnail. */
	public static class Contacts extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			if (uri.getPath().startsWith("/data/emails") && "ann@example.org".equals(args[0])) c.addRow(new Object[]{7L, "annkey"});
			else if (uri.getPath().startsWith("/contacts/lookup/annkey")) c.addRow(new Object[]{"content://com.android.contacts/contacts/7/photo"});
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
			// Writes change nothing here: insert returns null, and delete and update return 0.
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsSyncLinksAPersonToTheContactOfHisEmail() throws Exception {
		// Registers the provider under the contacts authority so resolver calls to it land here,
		// and grants the permission the sync needs.
		org.robolectric.Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		org.robolectric.Shadows.shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		ReportDao dao = openForMe();
		// Among the contact fields only the e-mail is set, so the match has to come through the
		// e-mail lookup.
		dao.saveInterested("Ann", "Lee", null, null, 0L, 0, null, null, null, "ann@example.org", null, null, null);
		dao.close();
		// the publishers list's menu item, as MainActivity's drawer opens the list
		PublisherListActivity list = org.robolectric.Robolectric.buildActivity(PublisherListActivity.class,
				new android.content.Intent(context, PublisherListActivity.class)).setup().get();
		// menu_common starts the contacts sync.
		org.robolectric.Shadows.shadowOf(list).clickMenuItem(R.id.menu_common);
		// The expected IdContact joins the lookup key and the contact id 7 from the provider, and
		// the thumbnail is the provider's photo URI.
		String sql = "SELECT Count(*) FROM interested WHERE IdContact='content://com.android.contacts/contacts/lookup/annkey/7'"
				+ " AND thumbnailUri='content://com.android.contacts/contacts/7/photo'";
		long linked = 0;
		// Polls up to 200 times at 10 ms, opening a fresh DAO each round to read what the sync has
		// committed.
		for (int i = 0; i < 200 && linked == 0; i++) {
			Thread.sleep(10);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			ReportDao check = openForMe();
			linked = count(check, sql);
			check.close();
		}
		assertEquals(1, linked);
	}
}
