/*
 * A clickable card, inflated from card_goal, that shows goal progress for a report's day data.
 * bind saves the report and its publisher and hides the card unless the day is highlighted. Each
 * progress row is shown only when its value is present. A click resolves the host Activity once
 * and starts GoalSaveActivity for a result, passing publisher, date filter and period type. Both
 * the click and bind depend on bind having run first.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import util.ErrorReporter;
import util.StringUtils;

public class CardGoal extends LinearLayout {
    private final TextView titleView;
    private final TextView dateView;
    private final TextView targetView;
    private final TextView remainingView;
    private final TextView doneView;
    private final TextView leftView;
    private final TextView rightView;
    private final TextView firstView;
    private final TextView secondView;
    private final Context context;
    private final TextView noteView;
    private final TextView commentView;
    /**
     * Set by bind and read by the click handler for the date filter and period type.
     */
    public ReportDao.ReportState report;
    private ReportHelper.PublisherArgs publisher;
    /**
     * Found lazily from the context on the first click and cached.
     */
    private Activity activity;

    public CardGoal(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_goal, this, true);
        this.context = context;

        this.titleView = findViewById(R.id.title);
        this.dateView = findViewById(R.id.date);
        this.targetView = findViewById(R.id.target);
        this.remainingView = findViewById(R.id.minimum1);
        this.doneView = findViewById(R.id.acomplish0);
        this.leftView = findViewById(R.id.minimum0);
        this.rightView = findViewById(R.id.minimum2);
        this.firstView = findViewById(R.id.acomplish1);
        this.secondView = findViewById(R.id.accomplishHours);
        this.noteView = findViewById(R.id.note);
        this.commentView = findViewById(R.id.description);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openGoal();
            }

        });
    }

    private boolean ensureActivity() {
        if (this.activity == null) {
            // If no Activity is found the field stays null, so the lookup runs again on the next
            // click.
            this.activity = ErrorReporter.findActivity(context, true);
        }
        return this.activity != null;
    }

    /**
     * Formats "<label><colon string> <count>".
     */
    private String formatCount(int resId, int count) {
        return context.getString(resId) + context.getString(R.string.colon) + " " + count;
    }

    private String formatText(int resId, String text) {
        return context.getString(resId) + context.getString(R.string.colon) + " " + text;
    }

    private void openGoal() {
        if (ensureActivity()) {
            // report and publisher come from bind, so the card must be bound before it can be
            // clicked.
            startGoalEdit(publisher, activity, report.day.filter, report.day.periodType);
        }
    }

    public static void startGoalEdit(ReportHelper.PublisherArgs publisher, Activity activity, DateUtils.DateValue filter, int periodType) {
        // When the publisher has no usable id, requireId returns false and nothing is started.
        if (!publisher.requireId(activity)) {
            return;
        }

        Intent intent = new Intent(activity, GoalSaveActivity.class);
        publisher.putInIntent(intent);

        filter.putExtras(intent);
        intent.putExtra(ReportHelper.optionKey, periodType);

        // The result comes back to the Activity's onActivityResult with request code 11.
        activity.startActivityForResult(intent, 11);
    }

    public void bind(ReportDao.ReportState state) {

        // The state is stored before the visibility check, so a hidden card still holds the latest
        // report.
        report = state;
        this.publisher = state.serviceRecord;

        if (state.day.isHighlighted()) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
            return;
        }

        titleView.setText(state.day.goalHours.format(context));

        targetView.setText(formatText(R.string.Minimum, state.day.credit.format(context)));

        // Every optional row starts as GONE, and visibilities are applied together after the
        // checks, so a row shown by an earlier bind is hidden when its value is now absent.
        int remainingViewVisibility = View.GONE;
        int leftViewVisibility = View.GONE;
        int rightViewVisibility = View.GONE;
        int firstViewVisibility = View.GONE;
        int secondViewVisibility = View.GONE;
        int noteViewVisibility = View.GONE;
        int doneViewVisibility = View.GONE;

        // A remaining-days value of zero or less hides the row.
        if (state.day.remainingDays > 0) {
            remainingViewVisibility = View.VISIBLE;
            remainingView.setText(formatCount(R.string.remaining, state.day.remainingDays));
        }

        // The per-month figure wins; the per-day figure is used only when there is no per-month
        // figure and days remain.
        if (state.day.neededPerMonth != null) {
            leftViewVisibility = View.VISIBLE;
            leftView.setText(formatText(R.string.goal_next_month, state.day.neededPerMonth.format(context)));
        } else if (state.day.neededPerDay != null && state.day.remainingDays > 0) {
            leftViewVisibility = View.VISIBLE;
            leftView.setText(formatText(R.string.approximate, state.day.neededPerDay.format(context)));
        }
        if (state.day.neededToday != null) {
            rightViewVisibility = View.VISIBLE;
            rightView.setText(formatText(R.string.goal_next_year, state.day.neededToday.format(context)));
        }
        // A remaining amount that is present but zero also hides the note.
        if (state.day.remaining != null && !state.day.remaining.isZero()) {
            noteViewVisibility = View.VISIBLE;
            noteView.setText(formatText(R.string.goal_remaining, state.day.remaining.format(context)));
        }
        if (state.day.monthDifference != null) {
            firstViewVisibility = View.VISIBLE;

            // The text turns yellow once the month difference is reached, and stays the primary
            // color otherwise.
            int colorId = R.color.colorPrimary;
            if (state.day.monthDifference.isReached()) {
                colorId = R.color.yellow;
            }

            firstView.setText(formatText(state.day.getStartIconRes(), state.day.monthDifference.format(context)));
            firstView.setTextColor(CommonUtils.getColorCompat(context, colorId));
        }
        if (state.day.yearDifference != null) {
            secondViewVisibility = View.VISIBLE;
            int colorId = R.color.colorPrimary;
            if (state.day.yearDifference.isReached()) {
                colorId = R.color.yellow;
            }
            // The year row follows the same colour rule as the month row, with its label from
            // getEndIconRes.
            secondView.setText(formatText(state.day.getEndIconRes(), state.day.yearDifference.format(context)));
            secondView.setTextColor(CommonUtils.getColorCompat(context, colorId));
        }

        noteView.setVisibility(noteViewVisibility);
        remainingView.setVisibility(remainingViewVisibility);
        doneView.setVisibility(doneViewVisibility);
        leftView.setVisibility(leftViewVisibility);
        rightView.setVisibility(rightViewVisibility);
        firstView.setVisibility(firstViewVisibility);
        secondView.setVisibility(secondViewVisibility);

        dateView.setText(state.day.describe(context));
        commentView.setText(state.day.label);
        // The comment row is hidden when the label is null or empty.
        commentView.setVisibility(StringUtils.isNullOrEmpty(state.day.label) ? View.GONE : View.VISIBLE);
    }
}
