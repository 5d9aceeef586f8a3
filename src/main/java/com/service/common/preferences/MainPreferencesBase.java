/*
 * Builds the settings screen from XML resources plus one controller per section. It then forwards
 * the activity's results, permission answers and instance state to every controller, in the order
 * the controllers were added. With the online-backup action, only the backup section and its
 * controller exist.
 */
package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.service.reports.R;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.ImportPreference;
import com.service.reports.preferences.ReportsPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: loads the general, report, import and backup preferences and hands the
 * results, permission answers and saved state to their controllers. The action "PREFS_ONLINEBD"
 * opens the backup settings alone.
 */
public class MainPreferencesBase extends PreferenceActivity {
	public static final String ACTION_ONLINE_BACKUP = "PREFS_ONLINEBD";
	private final List<PreferenceBase> controllers = new ArrayList<>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each section's XML is added before its controller is built, because the controller
		// constructors look their preferences up by key at once.
		if (!ACTION_ONLINE_BACKUP.equals(getIntent().getAction())) {
			addPreferencesFromResource(R.xml.pref_general);
			addPreferencesFromResource(R.xml.pref_reports);
			addPreferencesFromResource(R.xml.pref_import);
			controllers.add(new GeneralPreference(this));
			controllers.add(new ReportsPreference(this));
			controllers.add(new ImportPreference(this));
		}
		addPreferencesFromResource(R.xml.pref_backup);
		controllers.add(new LocalBDPreference(this));
		// Restoring runs only after every controller exists, and each one gets the same saved
		// Bundle. A fresh start skips it.
		if (savedInstanceState != null) {
			for (PreferenceBase controller : controllers)
				controller.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every controller sees every result, so each must ignore the request codes it did not
		// start.
		for (PreferenceBase controller : controllers)
			controller.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (PreferenceBase controller : controllers)
			controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (PreferenceBase controller : controllers)
			controller.onSaveInstanceState(outState);
	}
}
