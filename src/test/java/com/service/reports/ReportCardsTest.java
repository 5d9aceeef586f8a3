/*
 * Checks the report cards on MainActivity's first page against records written straight into the
 * database. Each test stores service days and goals for the default publisher through ReportDao,
 * starts MainActivity and idles until the cards' loaders deliver. It then reads values from the
 * card views, from the intent the send action starts, or from the latest alert dialog. Dates are
 * built from day 1 of the current month and shifted with addMonths, so the checks hold in whatever
 * month the tests run.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import charts.ChartView;

/** J4 and J10: the report cards of page 1 and the report sent as text. */
@RunWith(RobolectricTestRunner.class)
public class ReportCardsTest {
	/**
	 * Publisher id 0 with an empty name; every DAO opened here works on this publisher.
	 */
	private final ReportHelper.PublisherArgs publisher = new ReportHelper.PublisherArgs(0, "", true);
	/**
	 * Read once per test instance, so all records and checks of a test use the same current month.
	 */
	private final DateUtils.DateValue month = DateUtils.today();

	private ReportDao openDao() {
		// The caller owns the opened DAO and must close it.
		ReportDao dao = new ReportDao(RuntimeEnvironment.getApplication(), false, publisher);
		dao.open();
		return dao;
	}

	/** A day record of whole hours in the month monthsBack before this one (group 0, service). */
	private void addDay(int monthsBack, int hours, int placements) {
		DateUtils.DateValue date = new DateUtils.DateValue(month.year, month.month, 1);
		// Day 1 of the current month, moved back monthsBack months; 0 means this month.
		date.addMonths(-monthsBack);
		ReportDao dao = openDao();
		// stored as hours, minutes, group, miles, placements, videos, return visits, Bible studies, notes
		dao.addService(date, hours, 0, 0L, 0, placements, 0, 0, 0, "");
		dao.close();
	}

	/** Lets the loaders' background threads finish and delivers their results. */
	private static void idle() {
		// Twenty rounds of 50 ms give background loaders about one second; an interrupt is turned
		// into a test failure.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The cards page of MainActivity, with its report loaded. */
	private View startCards() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ReportsFragment) {
				// A second idle after finding the fragment lets the loaders it started on creation
				// deliver before its view is read.
				idle();
				return f.getView();
			}
		}
		throw new AssertionError("no cards page");
	}

	@Test
	public void cardsShowTheMonthTotalsAndTheChartReportsATappedMonth() {
		addDay(0, 2, 3);
		addDay(1, 3, 0);
		addDay(2, 5, 0);
		View page = startCards();

		CardReport report = page.findViewById(R.id.cardViewReport);
		assertEquals(View.VISIBLE, report.getVisibility());
		// The 3 placements and 2 hours come only from this month's record; the two earlier months
		// do not count on the month card.
		assertEquals("3", String.valueOf(report.reportData.placements));
		assertEquals(new DateUtils.ReportCounts(2, 0).totalMinutes(), report.reportData.stats.totalMinutes());

		CardReportGraph graph = page.findViewById(R.id.cardViewGraph);
		assertEquals(View.VISIBLE, graph.getVisibility());
		BarChart chart = (BarChart) ((ViewGroup) graph).getChildAt(0);

		final DateUtils.DateRange[] tapped = new DateUtils.DateRange[1];
		graph.setOnClickDataListener(new ChartView.OnDataClickListener() {
			@Override
			public void onDataClick(View view, DateUtils.DateRange range, int position) {
				tapped[0] = range;
			}
		});
		// The chart has no size until it is laid out; at 400 by 200 pixels, x=10 falls on the left
		// bar and x=390 on the right one.
		chart.layout(0, 0, 400, 200);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time form a tap, which the chart reports through
		// the listener with the tapped bar's date range.
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 100, 0));
		assertNotNull(tapped[0]);
		DateUtils.DateValue first = new DateUtils.DateValue(month.year, month.month, 1);
		first.addMonths(-2);
		// The left bar is the month two back, the earliest record.
		assertTrue(first.isSameMonth(tapped[0].from));
		// two bars: the right half of the chart is the second month
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 100, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 390, 100, 0));
		// The right bar is one month later, the month just before the current one.
		first.addMonths(1);
		assertTrue(first.isSameMonth(tapped[0].from));
	}

	@Test
	public void reportSentAsTextCarriesTheTotalsAndTheMessages() {
		// These messages must open and close the sent text.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefReportsMessageBegin", "Hello team")
				.putString("prefReportsMessageEnd", "See you").commit();
		ReportDao dao = openDao();
		// a regular pioneer sends the hours
		dao.saveGoals(month.year, month.month, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
		dao.close();
		addDay(0, 4, 2);
		View page = startCards();

		CardReport report = page.findViewById(R.id.cardViewReport);
		// runWithPioneer sends the report; the text may arrive wrapped in a chooser, which is
		// unwrapped below.
		report.runWithPioneer();
		idle();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(sent);
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Hello team"));
		assertTrue(text, text.endsWith("See you"));
		// The text must contain this month's 4 hours, worded as ReportCounts.describe words them.
		assertTrue(text, text.contains(new DateUtils.ReportCounts(4, 0).describe(RuntimeEnvironment.getApplication())));

		// WhatsApp alone, not installed: the user is told
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefReportsSendText", false).putBoolean("prefReportsSendWhatsApp", true).commit();
		// With checkActivities on, starting an intent that no installed activity handles throws
		// ActivityNotFoundException, which the card turns into an error dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		((CardReport) startCards().findViewById(R.id.cardViewReport)).runWithPioneer();
		idle();
		String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(error, error.startsWith(RuntimeEnvironment.getApplication().getString(R.string.core_error_title)));
	}

	/** Sending 4:20 and choosing to complete the hour in this period: this month gets 40 minutes, the month before gives them. */
	@Test
	public void completingTheHourTakesTheMinutesFromThePreviousMonth() {
		ReportDao dao = openDao();
		dao.saveGoals(month.year, month.month, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
		dao.addService(new DateUtils.DateValue(month.year, month.month, 1), 4, 20, 0L, 0, 0, 0, 0, 0, "");
		dao.close();
		((CardReport) startCards().findViewById(R.id.cardViewReport)).runWithPioneer();
		idle();
		// Item 0 of the dialog is the choice to complete the hour in this period.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();

		DateUtils.DateValue previous = new DateUtils.DateValue(month.year, month.month, 1);
		previous.addMonths(-1);
		// 4:20 is 260 minutes; adding 40 gives 300 this month, and the previous month's rows sum
		// to -40.
		assertEquals(5 * 60, minutesOf(month));
		assertEquals(-40, minutesOf(previous));
	}

	private int minutesOf(DateUtils.DateValue date) {
		android.content.ContentValues values = new android.content.ContentValues();
		// putValues writes Year and Month in their stored form, so the query matches however the
		// DAO encodes them.
		new DateUtils.DateValue(date.year, date.month, 1).putValues(values, "");
		ReportDao dao = openDao();
		// Sums the minutes of every row of that month, across all publishers and groups.
		try (android.database.Cursor c = dao.rawQuery("SELECT SUM(Hours * 60 + Minutes) FROM service WHERE Year=? AND Month=?",
				new String[]{values.getAsString("Year"), values.getAsString("Month")})) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			dao.close();
		}
	}

	/** Averages are the earlier months' totals per month; the goal's remainder is the goal less this month's time. */
	@Test
	public void averageAndGoalRemainderFollowTheRecords() {
		ReportDao dao = openDao();
		dao.saveGoals(month.year, month.month, 50, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
		dao.close();
		addDay(0, 20, 0);
		addDay(1, 3, 2);
		addDay(2, 5, 4);
		View page = startCards();

		TextView average = page.findViewById(R.id.cardViewAverage).findViewById(R.id.average);
		// The average covers only the earlier months: (3 + 5) / 2 = 4 hours, leaving out this
		// month's 20 hours.
		assertEquals(new DateUtils.ReportCounts(4, 0).describe(page.getContext()), average.getText().toString());
		TextView remainder = page.findViewById(R.id.cardViewGoals).findViewById(R.id.note);
		assertEquals(View.VISIBLE, remainder.getVisibility());
		// The note ends with the goal less this month's time: 50 - 20 = 30 hours.
		assertTrue(remainder.getText().toString(), remainder.getText().toString().endsWith(" " + new DateUtils.ReportCounts(30, 0).format(page.getContext())));
	}
}
