/*
 * Shows one publisher's report as four cards, for report, goal, average and graph, for a selected
 * date and option. Loader arguments from the base class feed ReportLoader, which opens a ReportDao
 * in the background and loads a ReportState. onLoadFinished passes the ReportState to fillReport,
 * which binds every card and runs any send deferred by sendReport. A changed selection or position
 * restarts the loader, and publisher, selection and position go through the saved-state bundle.
 * Clicks on the cards are forwarded to the attached activity through ReportCallbacks.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import charts.ChartView;
import com.service.common.CommonUtils;
import com.service.common.DateUtils.DateRange;
import com.service.common.DateUtils.DateValue;
import com.service.reports.CardReport.ReportSettings;
import com.service.reports.ReportDao.ReportState;
import com.service.reports.preferences.GeneralPreference;

import support.BaseFragment;
import support.BaseLoader;

public class ReportsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Placeholder used before onAttach and after onDetach, so the view listeners can call callbacks
     * without a null check.
     */
    private static final ReportCallbacks NO_OP_CALLBACKS = new ReportCallbacks() {
        @Override
        public void onChanged() {}

        @Override
        public void onCardClick() {}

        @Override
        public void onDataClick(DateRange range) {}

        @Override
        public void onNotesClick(DateValue selection, int option) {}
    };

    /**
     * Callback interface that owning activities must implement
     */
    public interface ReportCallbacks {

        void onChanged();

        void onDataClick(DateRange range);

        void onNotesClick(DateValue selection, int option);

        void onCardClick();
    }

    /**
     * Replaced by the attached activity in onAttach and set back to NO_OP_CALLBACKS in onDetach.
     */
    private ReportCallbacks callbacks = NO_OP_CALLBACKS;

    private CardReport reportCard;
    private CardGoal goalCard;
    private CardAverage averageCard;
    private CardReportGraph graphCard;

    private ReportHelper.PublisherArgs publisher;
    /**
     * Set when a refresh is requested before the report data has been loaded.
     */
    public boolean pendingSend = false;

    private DateValue selection;
    private int position;

    /**
     * Loads one ReportSettings object and shares it between reportCard and averageCard. It needs
     * the cards found in onCreateView.
     */
    private void applyPreferences() {
        boolean legacy = GeneralPreference.IsLegacyFieldsEnabled(context);
        ReportSettings settings = CardReport.loadSettings(context);
        reportCard.settings = settings;
        averageCard.settings = settings;
        reportCard.legacyFieldsEnabled = legacy;
        averageCard.legacyFieldsEnabled = legacy;
    }

    private void storeSelection(DateValue dateValue, int position) {

        this.selection = dateValue.copy();
        this.position = position;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Must read what saveState writes, namely the publisher arguments, the selection and the
        // position under optionKey.
        publisher = new ReportHelper.PublisherArgs(savedInstanceState);
        selection = new DateValue(savedInstanceState);
        position = savedInstanceState.getInt(ReportHelper.optionKey);
    }

    @Override
    public void saveState(Bundle outState) {

        // publisher and selection must be set here, through restoreState or
        // setPublisherAndSelection, or this throws NullPointerException.
        publisher.putInBundle(outState);
        selection.saveTo(outState, "");
        outState.putInt(ReportHelper.optionKey, position);
    }

    public void saveReport() {
        // Does nothing until onCreateView has found the report card.
        if (reportCard != null) reportCard.retryAction();
    }

    public void refresh() {

        // Skips when context is null, so no preferences are read and no reload starts.
        if (context != null) {
            applyPreferences();
            restartLoader(getLoaderArgs());
        }
    }
    
    public void updateSelection(DateValue dateValue, int position) {

        // Reloads only when something changed. For example, the same date with position 2 becoming
        // 3 stores the pair and restarts the loader, while an identical pair does nothing.
        if (this.position != position || !selection.isSameDate(dateValue)) {

            storeSelection(dateValue, position);
            restartLoader(getLoaderArgs());
        }
    }

    public void scrollToTop() {
        // The layout's root view must be a ScrollView, or this cast throws ClassCastException.
        ScrollView view = (ScrollView) this.getView();
        if (view != null) view.smoothScrollTo(0, 0);
    }

    public void fillReport(Loader loader, ReportState data) {

        // Only loader id 0 binds the cards, and results from other ids are ignored.
        if (loader.getId() == 0) {
            // Attaches the current publisher to the loaded state before any card binds it.
            data.serviceRecord = this.publisher;
            reportCard.bindData(data);
            goalCard.bind(data);
            averageCard.bind(data);
            graphCard.showReport(data);

            // A send deferred by sendReport runs here, once the cards hold data, and is
            // then cleared.
            if (pendingSend) {
                reportCard.runWithPioneer();
                pendingSend = false;
            }
        }
    }
    public void runOption(int option, boolean confirm) {
        if (reportCard != null) {
            reportCard.runOption(option, confirm);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // ReportLoader produces a ReportState, so the cast holds for the loaders this fragment
        // creates.
        fillReport(loader, (ReportState)data);
    }
    
    public void openGoals() {
        if (reportCard != null) reportCard.openGoalActivity();
    }

    public void sendReport() {
        if (reportCard != null) {
            // A non-null reportData means a load has finished and the send runs now. Otherwise
            // fillReport runs it after the next load. Without a report card the request is
            // dropped.
            if (reportCard.reportData != null) reportCard.runWithPioneer();
            else pendingSend = true;
        }
    }

    public void setPublisherAndSelection(ReportHelper.PublisherArgs value, DateValue dateValue, int position) {

        publisher = value;
        storeSelection(dateValue, position);
    }

    public void restore(ReportHelper.PublisherArgs args, DateValue dateValue, int selectedPosition, boolean sendRequested) {

        setPublisherAndSelection(args, dateValue, selectedPosition);
        // Lets a send requested before the fragment was recreated run after the first load.
        pendingSend = sendRequested;
    }

    public void setPublisher(ReportHelper.PublisherArgs value) {

        this.publisher = value;

        // The card is notified only once it exists. Before onCreateView only the field changes.
        if (this.reportCard != null)
            this.reportCard.setPublisherChanged(publisher);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing fast here means later callbacks calls can assume the activity implements
        // ReportCallbacks.
        if (!(activity instanceof ReportCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (ReportCallbacks) activity;
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        // args must not be null, because the ReportLoader constructor reads the date and option
        // from it.
        return new ReportLoader(context, publisher, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment as the loader callbacks before onCreateView calls initLoader.
        loaderCallbacks = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_report_cards, container, false);

        reportCard = rootView.findViewById(R.id.cardViewReport);
        goalCard = rootView.findViewById(R.id.cardViewGoals);
        averageCard = rootView.findViewById(R.id.cardViewAverage);
        graphCard = rootView.findViewById(R.id.cardViewGraph);

        applyPreferences();

        reportCard.setOnChangedListener(new CommonUtils.ViewSelectListener() {
            @Override
            public void onViewSelected(View view) {
                callbacks.onChanged();
            }
        });

        reportCard.setOnClickNotesListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the range and period type of the report that was last bound to the card.
                callbacks.onNotesClick(reportCard.reportData.range, reportCard.reportData.periodType);
            }
        });

        reportCard.setOnClickCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onCardClick();
            }
        });

        graphCard.setOnClickDataListener(new ChartView.OnDataClickListener() {
            @Override public void onDataClick(View view, DateRange dateRange, int position) {
                callbacks.onDataClick(dateRange);
            }
        });
        // Starts loading only after the preferences are applied and the listeners are set, so the
        // first result finds the cards ready.
        initLoader(getLoaderArgs());

        return rootView;
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    @Override
    public void onDetach() {
        super.onDetach();

        // Listeners that fire after detach now reach the no-op callbacks instead of the old
        // activity.
        callbacks = NO_OP_CALLBACKS;
    }

    /**
     * Loads one ReportState for a fixed publisher, date and option, and keeps the result in
     * report.
     */
    public static final class ReportLoader extends BaseLoader {

        private ReportState report;
        private final Context context;
        private final ReportHelper.PublisherArgs publisher;
        private final DateValue dateValue;
        private final int option;

        public ReportLoader(Context ctx, ReportHelper.PublisherArgs args, Bundle savedInstanceState) {
            super(ctx);

            this.context = ctx;
            this.publisher = args;
            this.report = null;
            // Reads the date and option with the same DateValue constructor and optionKey that
            // restoreState uses.
            dateValue = new DateValue(savedInstanceState);
            option = savedInstanceState.getInt(ReportHelper.optionKey);
        }

        @Override
        public ReportState loadInBackground() {

            // Queries the database only on the first call. Later calls return the cached report.
            if (report == null) {

                ReportDao dao = new ReportDao(context, true, publisher);

                try {
                    dao.open();
                    report = dao.loadReport(dateValue, option);
                } finally {
                    // The DAO is closed even when open or loadReport throws.
                    dao.close();
                }
            }
            return report;
        }
    };
}
