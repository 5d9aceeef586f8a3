/*
 * Checks the SQL period filters ReportDao builds, apart from the app database. setUp fills an
 * in-memory SQLite table with a row on the 10th of every month of 2023 and 2024 plus three extra
 * March 2024 days, and match appends buildConditionSql to a query and binds getColumnArgs for the
 * same date and type. Months are stored zero-based like DateValue, so month 2 is March. Each test
 * compares the matched dates, or their count, with what a period type should select.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.DateUtils.DateValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The period conditions DatabaseHelper builds from a DateValue and a period type
 * (buildConditionSql with getColumnArgs), run against service rows of several months.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodConditionsTest {
	private SQLiteDatabase db;
	private ReportDao dao;

	@Before
	public void setUp() {
		// A null path gives an in-memory database that close discards, so each test starts from
		// the same rows.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table service (Year integer, Month integer, Day integer)");
		// Every 10th of the month from January 2023 to December 2024, plus a few days in March 2024.
		for (int year = 2023; year <= 2024; year++) {
			for (int month = 0; month < 12; month++) {
				db.execSQL("insert into service values (?, ?, 10)", new Object[]{year, month});
			}
		}
		// Days 3, 16 and 17 of March test day, week and range edges; a March period holds 4 rows
		// and a 2024 year 15.
		db.execSQL("insert into service values (2024, 2, 3), (2024, 2, 16), (2024, 2, 17)");
		// The DAO is never opened; only its SQL-building methods are used against the separate
		// table.
		dao = new ReportDao(RuntimeEnvironment.getApplication(), true);
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** The matching rows as "year-month-day", in date order. */
	private List<String> match(DateValue date, int type) {
		// where 1=1 gives the appended condition a clause to join onto.
		String sql = "select Year, Month, Day from service where 1=1" + dao.buildConditionSql("service", date, type)
				+ " order by Year, Month, Day";
		List<String> rows = new ArrayList<String>();
		try (Cursor cursor = db.rawQuery(sql, dao.getColumnArgs(date, type))) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getInt(0) + "-" + cursor.getInt(1) + "-" + cursor.getInt(2));
			}
		}
		return rows;
	}

	@Test
	public void dayMonthAndYearSelectTheirOwnRows() {
		assertEquals(List.of("2024-2-16"), match(new DateValue(2024, 2, 16), 0));
		assertEquals(List.of("2024-2-3", "2024-2-10", "2024-2-16", "2024-2-17"), match(new DateValue(2024, 2, 1), 1));
		// Type 4 spans the year: 12 monthly rows plus the 3 extra March days make 15.
		assertEquals(15, match(new DateValue(2024, 5, 1), 4).size());
	}

	@Test
	public void monthSpansEndAtTheDateAndCrossTheYear() {
		// Three months ending in February 2024: December, January, February.
		assertEquals(List.of("2023-11-10", "2024-0-10", "2024-1-10"), match(new DateValue(2024, 1, 1), 2));
		// Two months ending in January 2024.
		assertEquals(List.of("2023-11-10", "2024-0-10"), match(new DateValue(2024, 0, 1), 8));
		// Type 3 ending in May 2024 (month 4) spans December to May: 6 monthly rows plus the 3
		// extra March days.
		assertEquals(6 + 3, match(new DateValue(2024, 4, 1), 3).size());
	}

	@Test
	public void serviceYearRunsFromSeptemberToAugust() {
		List<String> rows = match(new DateValue(2023, 10, 1), 5);
		// November 2023 (month 10) lies in the service year from September 2023 (month 8) to
		// August 2024 (month 7): 12 monthly rows plus the 3 March extras.
		assertEquals(12 + 3, rows.size());
		assertEquals("2023-8-10", rows.get(0));
		assertEquals("2024-7-10", rows.get(rows.size() - 1));
	}

	@Test
	public void weekAndOpenEndedRangesIncludeTheirBoundaryDays() {
		// The week from March 10th: the 10th, 16th (not the 17th).
		assertEquals(List.of("2024-2-10", "2024-2-16"), match(new DateValue(2024, 2, 10), 6));
		// From November 10th 2024 on, and up to January 10th 2023.
		assertEquals(List.of("2024-10-10", "2024-11-10"), match(new DateValue(2024, 10, 10), 101));
		assertEquals(List.of("2023-0-10"), match(new DateValue(2023, 0, 10), 102));
	}
}
