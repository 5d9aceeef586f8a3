/*
 * A bar-chart card that plots a report's entries, one bar per month, and is visible only when
 * there are at least two entries. Value text size and bar width are scaled down as the bar count
 * changes. Tapping a bar adds the bar's x index as periods to the report's filter date. It then
 * calls showPeriodDetail with that period range and the tapped data set.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import util.ErrorReporter;

import charts.BaseChartCard;
import charts.ChartFormatters.XAxisValueFormatter;

public class CardReportGraph extends BaseChartCard {

    /**
     * The date that x = 0 stands for; taken from the report's filter in showReport.
     */
    private DateUtils.DateValue selectedReport;
    private int periodType;

    public CardReportGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (selectedReport == null || e == null) {
                    return;
                }
                // The offset is applied to the value returned by copy() rather than to
                // selectedReport. For example, a bar at x = 3 gives the filter date plus three
                // periods.
                DateUtils.DateValue selectedReportTemp = selectedReport.copy();
                selectedReportTemp.addPeriods((int) e.getX());
                showPeriodDetail(new DateUtils.DateRange(selectedReportTemp, periodType), h.getDataSetIndex());
            }

            @Override
            public void onNothingSelected() {
                Log.e("TAG", "onValueSelected: ");
            }
        });
    }

    public void showReport(ReportDao.ReportState reportState) {
        this.selectedReport = reportState.filter;
        this.periodType = 1; // the bars are months in both views (ReportDao.loadReport)

        try {
            // Clears any highlight from earlier data before the chart is refilled.
            this.chart.highlightValues(null);

            int visibility = View.GONE;
            // With no entries or only one, the card is hidden and the chart data is left as it
            // was.
            if (reportState.entries != null && reportState.entries.size() > 1) {
                visibility = View.VISIBLE;

                BarDataSet dataSet = new BarDataSet(reportState.entries, context.getString(R.string.chart_hours));
                dataSet.setColor(CommonUtils.getPrimaryColor(context));
                dataSet.setValueTextColor(CommonUtils.getColorCompat(context, R.color.colorPrimaryDark));
                dataSet.setValueFormatter(new BarValueFormatter());

                int entryCount = reportState.entries.size();

                // Fewer bars get larger value labels, for example 12 entries get 6.0 and 25 get
                // 5.0.
                if (entryCount < 10) {
                    dataSet.setValueTextSize(7.0f);
                } else if (entryCount < 20) {
                    dataSet.setValueTextSize(6.0f);
                } else {
                    dataSet.setValueTextSize(5.0f);
                }

                BarData barData = new BarData(dataSet);

                float width = barData.getBarWidth();

                // The default bar width is narrowed for short series: 2 entries use 55%, 5 use
                // 70%, exactly 6 use 90%, and 7 or more keep the default.
                if (entryCount <= 3) {
                    barData.setBarWidth(width * 0.55f);
                } else if (entryCount < 6) {
                    barData.setBarWidth(width * 0.70f);
                } else if (entryCount == 6) {
                    barData.setBarWidth(width * 0.90f);
                }

                this.chart.setData(barData);

                XAxis xAxis = chart.getXAxis();
                // The axis labels are computed from the same base date used for tap offsets, using
                // the card's label mode.
                XAxisValueFormatter formatter = new XAxisValueFormatter(context, selectedReport, getLabelMode());
                xAxis.setValueFormatter(formatter);
                this.chart.invalidate();
            }
            setVisibility(visibility);
            // Resets any zoom or pan, whether or not the card is visible.
            this.chart.fitScreen();
        } catch (Exception e) {
            // Errors are reported rather than thrown, so the card keeps whatever visibility it had
            // before.
            ErrorReporter.report(e, context);
        }
    }

    public static class BarValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Whole values print without decimals, for example 5.0 gives "5" and 2.5 gives "2.50".
            // The second form uses the default locale's decimal separator.
            if (value % 1 == 0) {
                return String.valueOf((int) value);
            } else {
                return String.format("%.2f", value);
            }
        }
    }

}
