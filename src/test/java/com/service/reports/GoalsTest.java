/*
 * Drives the goal screen under Robolectric. Each test launches GoalSaveActivity with a publisher
 * and month in its intent, taps a pioneer-type radio button on the month page and saves from the
 * menu. It then opens ReportDao to read the stored report back and binds that report to a CardGoal
 * to check what the card shows. A second save with the type unset is expected to leave no goal row
 * for that month.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12: goals saved from GoalSaveActivity's month page and read back by the goal card. */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {
	/**
	 * Every intent and DAO here uses this same PublisherArgs, so saved goals and loaded reports
	 * belong to the same publisher.
	 */
	private final ReportHelper.PublisherArgs publisher = new ReportHelper.PublisherArgs(0, "", true);
	private final DateUtils.DateValue month = DateUtils.today();

	/** Opens the goal screen as CardGoal does, picks a pioneer type on the month page and saves. */
	private GoalSaveActivity saveMonthGoal(DateUtils.DateValue month, int radioId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoalSaveActivity.class);
		publisher.putInIntent(intent);
		month.putExtras(intent);
		// Option 1 selects the month page; monthPage finds the PioneerHoursFragment whose
		// arguments carry the same option value.
		intent.putExtra(ReportHelper.optionKey, 1);
		GoalSaveActivity activity = Robolectric.buildActivity(GoalSaveActivity.class, intent).setup().get();
		// Idling the main looper lets the pager attach its fragments before the page's view is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		View page = monthPage(activity).getView();
		page.findViewById(radioId).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_save);
		// Callers read the database after this returns, so a save that did not finish with
		// RESULT_OK fails here first.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return activity;
	}

	private static Fragment monthPage(GoalSaveActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof PioneerHoursFragment && f.getArguments().getInt(ReportHelper.optionKey) == 1) return f;
		}
		throw new AssertionError("no month page");
	}

	private ReportDao openDao() {
		ReportDao dao = new ReportDao(RuntimeEnvironment.getApplication(), false, publisher);
		dao.open();
		return dao;
	}

	@Test
	public void monthGoalIsShownByTheGoalCardAndUnsetDeletesIt() {
		GoalSaveActivity activity = saveMonthGoal(month, R.id.pioneer_type2);
		String hours = ((EditText) monthPage(activity).getView().findViewById(R.id.hours_input_field)).getText().toString();
		// The hours field must hold the value goalHoursFor computes from this month and pioneer
		// type 2, so the page and the helper agree on the goal.
		assertEquals(String.valueOf(PioneerHoursFragment.goalHoursFor(month, 2, false)), hours);

		ReportDao dao = openDao();
		ReportDao.ReportState state = dao.loadReport(month, 1);
		dao.close();
		// Set before bind so the card sees the same publisher the goal was saved under.
		state.serviceRecord = publisher;
		assertEquals(2, state.day.pioneerType);
		CardGoal card = new CardGoal(activity, null);
		card.bind(state);
		assertEquals(View.VISIBLE, card.getVisibility());
		// The card title is the goal hours formatted as ReportCounts with zero as the second
		// count, so a goal of H hours shows as ReportCounts(H, 0).
		assertEquals(new DateUtils.ReportCounts(Integer.parseInt(hours), 0).format(activity),
				((TextView) card.findViewById(R.id.title)).getText().toString());

		saveMonthGoal(month, R.id.pioneer_unset);
		dao = openDao();
		Cursor cursor = dao.getGoalsCursor(new ReportHelper.TimeCredit(month, 1));
		// An empty cursor for month option 1 shows that saving with no type removes the goal row
		// instead of keeping an empty one.
		assertFalse(cursor.moveToFirst());
		cursor.close();
		dao.close();
	}

	@Test
	public void goalOfThisMonthAYearAgoHasNoDaysLeft() {
		// Day 1 of the same month one year back, so the whole month lies in the past.
		DateUtils.DateValue yearAgo = new DateUtils.DateValue(month.year - 1, month.month, 1);
		GoalSaveActivity activity = saveMonthGoal(yearAgo, R.id.pioneer_type2);
		ReportDao dao = openDao();
		ReportDao.ReportState state = dao.loadReport(yearAgo, 1);
		dao.close();
		state.serviceRecord = publisher;
		CardGoal card = new CardGoal(activity, null);
		card.bind(state);
		assertEquals(View.VISIBLE, card.getVisibility());
		// With no days left in that month, the card stays visible but hides both minimum rows.
		assertEquals(View.GONE, card.findViewById(R.id.minimum1).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.minimum0).getVisibility());
	}
}
