/*
 * Exercises DateUtils as plain values: DateValue arithmetic, service years and periods, Bundle and
 * text round trips, hour parsing and formatting, and ReportCounts durations. Only the text
 * conversions need a Context, which they take from the Robolectric application.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.service.common.DateUtils;
import com.service.common.DateUtils.DateValue;
import com.service.common.DateUtils.ReportCounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The date, hour and duration rules of DateUtils: months 0-11, the service year September to
 * August, hours typed in 24- or 12-hour time.
 */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {

	private static void assertDate(int year, int month, int day, DateValue date) {
		// Compared as one string, so a failure shows all three parts together.
		assertEquals(year + "-" + month + "-" + day, date.year + "-" + date.month + "-" + date.day);
	}

	@Test
	public void monthArithmeticCrossesYearsAndKeepsTheDayInShortMonths() {
		DateValue date = new DateValue(2024, 0, 31);
		// 31 January plus one month is clamped to 29 February 2024, a leap year. Going back two
		// months keeps day 29, in December 2023, and three days later is 1 January 2024.
		date.addMonths(1);
		assertDate(2024, 1, 29, date);
		date.addMonths(-2);
		assertDate(2023, 11, 29, date);
		date.addDays(3);
		assertDate(2024, 0, 1, date);
		// November 2023 (month 10) to December 2024 (month 11) is 12 months to the next November
		// plus one, which is 13.
		assertEquals(13, new DateValue(2023, 10, 5).monthsUntil(new DateValue(2024, 11, 1)));
		// A copy moves on its own.
		DateValue copy = date.copy();
		copy.addYears(1);
		assertDate(2024, 0, 1, date);
		assertDate(2025, 0, 1, copy);
	}

	@Test
	public void serviceYearRunsFromSeptemberToAugust() {
		assertEquals(2023, new DateValue(2023, 8, 1).getServiceYear());
		assertEquals(2023, new DateValue(2024, 7, 31).getServiceYear());
		// serviceYear() and getServiceYear() give the same year.
		assertEquals(2024, new DateValue(2024, 8, 1).serviceYear());
		// January belongs to the service year that began the September before.
		assertEquals(2022, new DateValue(2023, 0, 15).getServiceYear());
		assertEquals("2023 - 2024", new DateValue(2024, 3, 1).getDescription());
	}

	@Test
	public void periodsStepAndMatchByTheirType() {
		DateValue month = new DateValue(2024, 10, 1);
		// November 2024 plus three monthly periods is February 2025 (month 1), and any day of that
		// month matches.
		month.addPeriods(3);
		assertDate(2025, 1, 1, month);
		assertTrue(month.matchesPeriod(new DateValue(2025, 1, 20)));
		DateValue serviceYear = new DateValue(2024, 10, 1);
		// After setPeriod(5), one period back moves a whole year, to November 2023. Matching then
		// covers that date's service year: 31 August 2024 is in and 1 September 2024 is out.
		serviceYear.setPeriod(5);
		serviceYear.addPeriods(-1);
		assertDate(2023, 10, 1, serviceYear);
		assertTrue(serviceYear.matchesPeriod(new DateValue(2024, 7, 31)));
		assertFalse(serviceYear.matchesPeriod(new DateValue(2024, 8, 1)));
		DateValue week = new DateValue(2024, 1, 26);
		// With setPeriod(6), Monday 26 February 2024 matches Sunday 3 March but not Monday 4
		// March, so the period runs Monday to Sunday.
		week.setPeriod(6);
		assertTrue(week.matchesPeriod(new DateValue(2024, 2, 3)));
		assertFalse(week.matchesPeriod(new DateValue(2024, 2, 4)));
	}

	@Test
	public void dateRoundTripsThroughBundleWithSuffixAndTypedText() {
		Context context = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		new DateValue(2024, 4, 9).saveTo(bundle, "Next");
		// A date saved with a suffix is read back only with the same suffix; without it the Bundle
		// gives an empty value.
		assertDate(2024, 4, 9, new DateValue(bundle, "Next"));
		assertTrue(new DateValue(bundle).isEmpty());
		// Typed text follows the language's order (month/day/year in English).
		String text = new DateValue(2024, 4, 9).toText(context);
		assertEquals("05/09/2024", text);
		assertDate(2024, 4, 9, new DateValue(text, context));
		// 30 February is rejected rather than rolled over into March, and unparseable text also
		// gives an empty date.
		assertTrue(new DateValue("02/30/2024", context).isEmpty());
		assertTrue(new DateValue("hello", context).isEmpty());
	}

	@Test
	public void hoursParseIn24HourAnd12HourForms() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("09:00", DateUtils.parseHour("9", context));
		assertEquals("09:30", DateUtils.parseHour("930", context));
		assertEquals("21:05", DateUtils.parseHour("21.05", context));
		assertEquals("21:30", DateUtils.parseHour("9:30 pm", context));
		assertEquals("00:15", DateUtils.parseHour("12:15 AM", context));
		assertEquals("12:00", DateUtils.parseHour("12 PM", context));
		// Null for hour 24, for 13 with pm, for 75 minutes and for empty text.
		assertNull(DateUtils.parseHour("24:00", context));
		assertNull(DateUtils.parseHour("13 pm", context));
		assertNull(DateUtils.parseHour("9:75", context));
		assertNull(DateUtils.parseHour("", context));
	}

	@Test
	public void hoursShowIn12HourTimeWithMidnightAndNoonAsTwelve() {
		// Midnight and noon both show as 12, and the 12-hour form has no leading zero.
		assertEquals("12:10 AM", DateUtils.formatHour("00:10", true));
		assertEquals("12:00 PM", DateUtils.formatHour("12:00", true));
		assertEquals("3:30 PM", DateUtils.formatHour("15:30", true));
		assertEquals("15:30", DateUtils.formatHour("15:30", false));
		DateUtils.HourValue midnight = new DateUtils.HourValue("00:10");
		assertTrue(midnight.valid);
		assertFalse(midnight.pm);
		// HourValue keeps the 12-hour hour: 00:10 is hour 12 without pm. toText pads to two
		// digits, so 15:30 becomes 03:30.
		assertEquals(12, midnight.hour);
		assertEquals("12:10", midnight.toText());
		assertEquals("03:30", new DateUtils.HourValue("15:30").toText());
		assertFalse(new DateUtils.HourValue("25:00").valid);
	}

	@Test
	public void durationsKeepMinutesBelowSixty() {
		// 1 hour plus 135 minutes is 195 minutes, normalised to 3 h 15 min.
		ReportCounts counts = new ReportCounts(1, 135);
		assertEquals(3, counts.hours);
		assertEquals(15, counts.minutes);
		assertEquals(195, counts.totalMinutes());
		// 195 - 210 = -15, formatted with a leading minus as -0:15 and not reached.
		counts.add(-3, -30);
		assertEquals(-15, counts.totalMinutes());
		assertEquals("-0:15", counts.format(null));
		assertFalse(counts.isReached());
		ReportCounts start = new ReportCounts("08:45");
		ReportCounts finish = new ReportCounts("11:15");
		// 11:15 minus 08:45 is 675 - 525 = 150 minutes, that is 2 h with 30 remainder minutes.
		finish.add(-start.hours, -start.minutes);
		assertEquals(150, finish.totalMinutes());
		assertEquals(30, finish.remainderMinutes);
		assertEquals(3.0F, new ReportCounts(180).toHours(), 0.001F);
		// 1 h 30 min is 90 minutes, or 5,400,000 ms.
		assertEquals(5_400_000L, new ReportCounts(1, 30, 0).toMillis());
	}
}
