package com.service.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.database.GoalLoader;
import app.database.TabPagerAdapter;
import com.service.common.CommonUtils;
import com.service.common.DateUtils.DateValue;
import com.service.reports.ReportHelper.PublisherArgs;
import com.service.reports.ReportHelper.TimeCredit;
import util.ErrorReporter;

/**
 * Goal editor with two pages, current and monthly. The loader supplies the month list and the save
 * button state.
 */
public class GoalSaveActivity extends AppCompatActivity 
implements PioneerHoursFragment.ReportCallbacks {

    // Objects
    private ReportHelper.PublisherArgs args;

    private Bundle extras;
    private GoalLoader loader;
    private ActionBar actionBar;
    private GoalPagerAdapter pagerAdapter;

    private TimeCredit goalData;
    private TimeCredit monthData;

    private List goalItems;
    private boolean isMonth;

    // ----------------------------------------------------------------------------------------------
	// Events Handlers
	// ----------------------------------------------------------------------------------------------
	
	// Lifecycle Events
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Get passing parameters
        extras = getIntent().getExtras();
		args = new ReportHelper.PublisherArgs(extras);
		// The theme must be set before super.onCreate, or it would not apply to the views created
		// there.
		if (!args.isFromMain()) {
            setTheme(R.style.AppTheme_ActionBar_MenuTransition);
        }
		super.onCreate(savedInstanceState);
		
		// Set header title, layout and hide button Save
        CommonUtils.setGroupTitleRes(this, R.layout.activity_goal_save, R.string.label_set_goal, true);
        View buttonSave = findViewById(R.id.btnSaveRecord);
        buttonSave.setVisibility(View.GONE);

        // Initialize Action bar, date, and time values
        DateValue currentDate = new DateValue(extras);
        // Options 1 and 5 match what buildArgs gives pages 0 and 1. An incoming option of 5 opens
        // the monthly page first.
        goalData = new TimeCredit(currentDate, 1);
        monthData = new TimeCredit(currentDate, 5);
        int startPage = extras.getInt(ReportHelper.optionKey) == 5 ? 1 : 0;
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Create loader and its load listener
        loader = new GoalLoader(this, "goal");
        loader.setOnSelectListener(new GoalLoader.SelectListener() {
            @Override
            public void onSelected(int id, long monthDate, boolean isMonth) {
                // Only non-month loads, once the pages exist, update the goal page, with the month resolved against the
                // current year. The action bar text is then refreshed from the updated goalData.
                if (!isMonth && pagerAdapter != null) {
                    DateValue monthValue = ServiceDetailSave.buildMonthDate(monthDate, currentDate.getServiceYear());
                    // Update goal value of the goal page
                    pagerAdapter.updateGoal(monthValue);
                    goalData.month = monthValue.month;
                    goalData.year = monthValue.year;
                    actionBar.setTitle(goalData.describeTime(GoalSaveActivity.this));
                }
            }
        });

        // Build Goal Loader and Add Items
        goalItems = new ArrayList();
        int position = buildItems(this, currentDate, goalItems);
        loader.setItems(getString(R.string.label_set_goal), goalItems);
        loader.selectItem(position, true);

		ViewPager pageLayout = findViewById(R.id.viewpager_goal);
		pagerAdapter = new GoalPagerAdapter(this, pageLayout, args, currentDate);
		pagerAdapter.addTab(R.string.tab_goal_desc_current, 0);
		pagerAdapter.addTab(R.string.tab_goal_desc_monthly, 1);
		pagerAdapter.setCurrentTab(startPage);
        pagerAdapter.setOnPageChangedListener(new TabPagerAdapter.PageChangeListener() {
            @Override
            public void onPageChanged(int oldPage, int newPage, boolean selected, boolean forward) {
                updateSave(newPage);
            }
        });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu and update enabled value for save item(s).
        getMenuInflater().inflate(R.menu.menu_service_set_goal, menu);
        // This runs after onCreate, so the adapter exists. It sets the save button for whichever
        // page is showing.
        int currentPage = pagerAdapter.getCurrentPage();
        updateSave(currentPage);
        return true;
	}

	@Override
	public void onDestroy() {
		if (loader != null) { loader.clear(); }
		goalItems.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through cancel, so the caller always receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (super.onOptionsItemSelected(item)) {
            return true;
        }
    	
		switch (item.getItemId()) {
			case R.id.action_save_cancel: 
				cancel();
				return true;
			case R.id.action_save: 
				// canSave also writes the records. RESULT_OK is set only if every write succeeds;
				// otherwise an error is reported and the screen stays open.
				if (pagerAdapter.canSave()) {
					setResult(RESULT_OK, new Intent());
					finish();
				} else {
					ErrorReporter.showMessage(this, R.string.core_not_saved);
				}
				return true;
			default:
				return false;
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// isMonth is kept across recreation under "Month". Without it, saving from page 0 would be
    	// re-enabled after a month change.
    	isMonth = savedInstanceState.getBoolean("Month");
	} 

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Month", isMonth);
	}
	
	// ----------------------------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------------------------
	
	/**
	 * Sets the result status to cancel then exit. 
	 */
	private void cancel() {
        setResult(RESULT_CANCELED);
		finish();
	}

    /**
     * Builds 12 entries, months 8 to 11 of the date's service year, then 0 to 7 of the next year. Returns
     * the index of date.month, e.g. month 9 gives 1 and month 2 gives 6.
     */
    private static int buildItems(Context context, DateValue date, List items) {
        int position = 0;
        int itemIndex = 0;
        String currentYear = String.valueOf(date.getServiceYear());

        // Months 8 to 11 of the current year
        for (int i = 8; i < 12; i++) {
            String itemName = formatTitle(context, i, currentYear);
            items.add(new CommonUtils.GroupSelection(i, itemName));
            if (i == date.month) position = itemIndex;
            ++itemIndex;
        }

        // Months 0 to 7 of the next year, the first one flagged
        currentYear = String.valueOf(date.getServiceYear() + 1);
        for (int i = 0; i < 8; i++) {
            String itemName = formatTitle(context, i, currentYear);
            items.add(new CommonUtils.GroupSelection(i, itemName, i == 0));
            if (i == date.month) position = itemIndex;
            ++itemIndex;
        }
        return position;
    }

    private static String formatTitle(Context context, int month, String year) {
        CharSequence monthName = com.service.common.DateUtils.formatMonthYear(context, month, year);
        return monthName.toString();
    }

    @Override
    public void onRecordChanged(int goalType) {

        // Once page 1 (option 5) reports a change, isMonth stays true for the rest of the activity's life.
        if (goalType == 5) isMonth = true;
        loader.setLoading(false);
    }

    /**
     * Save is enabled only on page 0 and only while no month change has been recorded. The title
     * comes from that page's own data.
     */
    private void updateSave(int index) {
        boolean enable = false;
        String title = index == 0 ? goalData.describeTime(this) : monthData.describeTime(this);
        if (index == 0 && !isMonth) enable = true;
        loader.setSaveButton(enable, title);
    }

    /**
     * Keeps references to the fragments it created, or to those handed back through onFragmentAttached, so
     * canSave can reach both pages.
     */
    public static class GoalPagerAdapter extends TabPagerAdapter {

        public GoalPagerAdapter(AppCompatActivity ctx, ViewPager pager,
                                PublisherArgs args, DateValue date) {
            super(ctx, pager);
            this.args = args;
            this.date = date;
        }

        // Objects
        private PublisherArgs args;
        private DateValue date;

        private PioneerHoursFragment goalFragment = null;
        private PioneerHoursFragment monthFragment = null;

        /**
         * Each fragment gets its own bundle with the publisher args, the date and its page option.
         */
        private Bundle buildArgs(int goalType) {
            // Build fragment arguments and get page option
            Bundle extras = new Bundle();
            args.putInBundle(extras);
            date.saveTo(extras, "");
            extras.putInt(ReportHelper.optionKey, goalType);
            return extras;
        }

        /**
         * A page whose fragment was never created counts as savable.
         */
        private boolean allowsSaveBoth() {
            // Returns TRUE if both records can be saved
            boolean allowsSave = true;
            if (goalFragment != null) {
                allowsSave = goalFragment.allowsSave();
            }
            if (monthFragment != null) {
                allowsSave = allowsSave && monthFragment.allowsSave();
            }
            return allowsSave;
        }

        @Override
        public Fragment createFragment(int page) {

            // Returns Goal Fragment of passing page
            switch(page) {
                case 0:
                    goalFragment = new PioneerHoursFragment();
                    goalFragment.setArguments(buildArgs(1));
                    return goalFragment;
                case 1:
                    monthFragment = new PioneerHoursFragment();
                    monthFragment.setArguments(buildArgs(5));
                    return monthFragment;
            }
            // Pages other than 0 and 1 get a plain empty Fragment.
            return new Fragment();
        }

        @Override
        public void onFragmentAttached(Fragment fragment, int page) {

            // Set current fragment to indicated page
            switch(page) {
                case 0: goalFragment  = (PioneerHoursFragment) fragment; break;
                case 1: monthFragment = (PioneerHoursFragment) fragment; break;
            }
        }

        public boolean canSave() {

            // Returns TRUE if both records can be saved
            boolean allowsSave = allowsSaveBoth();
            if (allowsSave) {
                // Both saveRecord calls run before the results are combined, so a failed goal save
                // still lets the month save run.
                boolean goalSave  = goalFragment == null  ? true : goalFragment.saveRecord();
                boolean monthSave = monthFragment == null ? true : monthFragment.saveRecord();
                allowsSave = goalSave && monthSave;
            }
            return allowsSave;
        }

        public void updateGoal(DateValue value) {
            if (goalFragment != null) goalFragment.loadRecord(value);
        }
    }
}
