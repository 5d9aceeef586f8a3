/*
 * A card view, inflated from card_average, that shows a report's average texts, an optional goal
 * row and per-field rows. Each bind first asks shouldShow whether the card appears at all.
 * shouldShow also sets the no-time-record flag that bindRow reads. The caller must set settings
 * before bind, and the legacy-fields preference is read once in the constructor.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.reports.preferences.GeneralPreference;

import util.StringUtils;

import java.util.Locale;

public class CardAverage extends LinearLayout {
    /**
     * Supplies distanceUnit and the goal label resource used in bind.
     */
    public CardReport.ReportSettings settings;
    /**
     * Read from preferences at construction; public, so it can be changed before binding.
     */
    public boolean legacyFieldsEnabled;
    private Context context;
    private TextView titleView;
    /**
     * Written by shouldShow on every bind and read by bindRow.
     */
    private boolean noTimeRecord;
    private TextView hoursView;
    private TextView amountView;
    private TextView extraView;
    private TextView totalView;
    private TextView descriptionView;
    private TextView goalView;
    protected TextView averageView;
    protected TextView minView;
    protected TextView valueView;

    public CardAverage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.card_average, this, true);

        this.context = context;
        this.titleView = findViewById(R.id.title);
        this.valueView = findViewById(R.id.average);
        this.averageView = findViewById(R.id.averageMonth);
        this.minView = findViewById(R.id.averageMin);
        this.goalView = findViewById(R.id.Goal);
        this.hoursView = findViewById(R.id.hours);
        this.amountView = findViewById(R.id.amount);
        this.extraView = findViewById(R.id.extra);
        this.totalView = findViewById(R.id.total);
        this.descriptionView = findViewById(R.id.description);

        this.legacyFieldsEnabled = GeneralPreference.IsLegacyFieldsEnabled(context);
    }

    /**
     * This also sets noTimeRecord, which bindRow reads, so it must run before any row is bound.
     * No-time-record types show only the first card unless legacy fields are enabled.
     */
    private boolean shouldShow(ReportDao.ReportState report) {
        if (report.detail == null) {
            return false;
        }
        this.noTimeRecord = ReportHelper.isNoTimeRecord(report.detail.lastMonth);

        if (!noTimeRecord) {
            return true;
        }

        if (legacyFieldsEnabled) {
            return true;
        }
        // For example, a no-time-record report at index 2 with legacy fields off returns false,
        // and bind hides the card.
        return report.index == 0;
    }

    public static String formatOneDecimal(float value) {
        // Uses the device locale, so 3.46f gives "3.5", or "3,5" where a comma is the decimal
        // separator.
        return String.format(Locale.getDefault(), "%.1f", value);
    }

    private String formatLabel(int resId, float value) {
        // Produces "<label><colon string> <value>" with one decimal place.
        return context.getString(resId) + context.getString(R.string.colon) + " " + formatOneDecimal(value);
    }

    private void bindRow(TextView view, int resId, float value) {
        // With legacy fields off, rows for a no-time-record report are hidden; shouldShow lets
        // such a report through only at index 0.
        if (noTimeRecord && !legacyFieldsEnabled) {
            view.setText(null);
            view.setVisibility(View.GONE);
            return;
        }

        view.setText(formatLabel(resId, value));
        view.setVisibility(VISIBLE);
    }

    public void bind(ReportDao.ReportState report) {

        if (!shouldShow(report)) {
            setVisibility(GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        // Only the first card in the list carries the section title.
        if (report.index == 0) {
            titleView.setText(R.string.fragment_report_listview_title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }

        // Each text below is shown only when its builder returns a non-empty string, and its view
        // is hidden otherwise.
        String averageText = report.detail.stats.describe(context);
        if (!StringUtils.isNullOrEmpty(averageText)) {
            valueView.setText(averageText);
            valueView.setVisibility(View.VISIBLE);
        } else {
            valueView.setVisibility(View.GONE);
        }

        String averageMonthText = report.detail.buildTypeZeroText(context);
        if (!StringUtils.isNullOrEmpty(averageMonthText)) {
            averageView.setText(averageMonthText);
            averageView.setVisibility(View.VISIBLE);
        } else {
            averageView.setVisibility(View.GONE);
        }

        String averageMinText = report.detail.buildTypeOneAndTwoText(context);

        if (!StringUtils.isNullOrEmpty(averageMinText)) {
            minView.setText(averageMinText);
            minView.setVisibility(View.VISIBLE);
        } else {
            minView.setVisibility(View.GONE);
        }

        // settings must be assigned before bind. A distanceUnit of 0 hides the goal row.
        if (settings.distanceUnit == 0) {
            goalView.setVisibility(GONE);
        } else {
            goalView.setVisibility(VISIBLE);
            goalView.setText(formatLabel(settings.getDisplayValue(), report.detail.miles));
        }

        bindRow(hoursView, R.string.hours, report.detail.placements);
        bindRow(amountView, R.string.amount, report.detail.video);
        bindRow(extraView, R.string.return_visits, report.detail.returnVisits);
        // The total row is set without bindRow's check, so it is shown even when the other rows
        // are hidden.
        totalView.setText(formatLabel(R.string.Total, report.detail.bibleStudies));
        descriptionView.setText(report.detail.title);
    }
}
