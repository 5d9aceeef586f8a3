/*
 * Binds the general settings screen to the default shared preferences. The constructors load the
 * preferences and attach listeners that save choices, refresh summaries, and schedule or cancel
 * the report reminder alarm. Two flows leave the screen and return through callbacks. The export
 * folder picker comes back through onActivityResult. The notification permission needed by the
 * reminder switch comes back through onRequestPermissionsResult, which finishes turning the
 * reminder on. The static helpers let other code read or clear the reminder and legacy flags, and
 * open the interested-groups chooser without an instance.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.CommonUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.AlarmReceiver;
import com.service.reports.InterestedListActivity;
import com.service.reports.R;
import com.service.reports.ReportDao;
import com.service.reports.ReportHelper;

import util.ErrorReporter;

import files.FileUtils;

public class GeneralPreference extends PreferenceBase
{
	public GeneralPreference(PreferenceActivity activity)
	{
		super( activity );
		// Runs only after the base constructor, because the lookups and listeners use the context
		// and host that the base keeps.
		LoadPreferences();		
	}
	
	public GeneralPreference(PreferenceFragment fragment)
	{
		super( fragment );
		LoadPreferences();		
	}

    public final static String KEY_prefDistance = "prefDistance";
	public final static String KEY_prefLDC = "prefLDC";
	public final static String KEY_prefTPUser = "prefTPUser";
	
	private static final String KEY_prefConfRemindReport = "prefConfRemindReport";
	private static final String KEY_prefLegacy = "prefLegacy";
	private static final int GET_XLS_FOLDER = 10;
	
	private SimpleMenuPreference prefDistance;
	private CheckBoxPreference prefConfRemindReport;
	private PreferenceScreen prefExportXlsFolder;
	
	/**
	 * Ids of the distance menu items, saved as the int under KEY_prefDistance; DONT_USE_ID is also
	 * the default when nothing has been saved.
	 */
	public static final int DONT_USE_ID = 0;
	public static final int USE_MILES_ID = 1;
	public static final int USE_KM_ID = 2;
	
	private void LoadPreferences()
	{
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences( mContext );
		
		CheckBoxPreference prefConfLastNameFirst = (CheckBoxPreference) findPreference("prefConfLastNameFirst");
		prefConfLastNameFirst.setOnPreferenceChangeListener( getPrefBackupChangeListener() );
		
		prefDistance = (SimpleMenuPreference)findPreference( KEY_prefDistance );
		// Shows the stored choice before any click; with no saved value it reads 0 and shows the
		// kilometers text.
		setDistanceSummary( mPrefs.getInt(KEY_prefDistance, DONT_USE_ID) );

        prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The menu entries use the id constants as item ids, so onMenuItemClick can store
                // item.getItemId() directly.
                Menu menu = prefDistance.getSimpleMenu();
                menu.add(0, DONT_USE_ID, 0, R.string.prefDistance_Kilometers);
                menu.add(0, USE_MILES_ID, 0, R.string.prefDistance_Miles);
                menu.add(0, USE_KM_ID, 0, R.string.prefDistance_KM);
                prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        // The summary and the saved value are updated together, so the screen
                        // shows the choice that was just stored.
                        setDistanceSummary(itemId);
                        savePrefDistance(itemId);
                        return true;
                    }
                });
                prefDistance.showSimpleMenu();
                return true;
            }
        });
		
		PreferenceScreen prefConfInterestedGroups = (PreferenceScreen)findPreference( "prefConfInterestedGroups" );
		prefConfInterestedGroups
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						
						OpenListGroupsInterested( mActivity );
						
						return true;
					}
				});
		
		prefConfRemindReport = (CheckBoxPreference)findPreference( KEY_prefConfRemindReport );
		prefConfRemindReport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Switching off always succeeds: the alarm is cancelled and the backup is told
				// that the data changed.
				if( newValue.equals( Boolean.FALSE ) )
				{
					AlarmReceiver.cancelReportAlarm(mContext);
					backupManagerDataChanged();
					return true;
				}
				else
				{
					// When the permission is not yet granted this returns false, which keeps the
					// box unchecked; if the user grants it later, onRequestPermissionsResult
					// schedules the reminder and checks the box.
					if(CommonUtils.requestNotificationPermission(mActivity))
					{
						scheduleEventsReports();
						backupManagerDataChanged();
						return true;
					}
					return false;
				}
			}
		});
		
		prefExportXlsFolder = (PreferenceScreen)findPreference("prefExportXlsFolder");
		SetSummaryExportXlsFolder();
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				try
				{
					// The two keys tell the picker intent where the chosen folder is stored; the
					// result comes back under request code GET_XLS_FOLDER.
					Intent df = FileUtils.createFolderPickerIntent(mContext, "prefExportXlsUri"
							, "prefExportXlsFolder", (String) prefExportXlsFolder.getTitle());
					startActivityForResult(df, GET_XLS_FOLDER);
				}
				catch(Exception e)
				{
					// Any failure while building or starting the picker is shown to the user, and
					// the click is still reported as handled.
					ErrorReporter.showError(e, mActivity);
				}
				return true;
			}
		});
	}
	
	/**
	 * Defaults to false when the key was never saved.
	 */
	public static boolean IsLegacyFieldsEnabled(Context context)
	{
        return PreferenceManager
                .getDefaultSharedPreferences( context )
					.getBoolean(KEY_prefLegacy, false);
    }
	
	/**
	 * Defaults to true, so the reminder counts as on until the user or DisabledRemindReport turns
	 * it off.
	 */
	public static boolean IsRemindReportEnabled(Context context)
	{
        return PreferenceManager
                .getDefaultSharedPreferences( context )
					.getBoolean(KEY_prefConfRemindReport, true);
    }
	
	/**
	 * Writes false asynchronously through apply.
	 */
	public static void DisabledRemindReport(Context context)
	{
		PreferenceManager
			.getDefaultSharedPreferences( context )
					.edit()
					.putBoolean(KEY_prefConfRemindReport, false)			
				.apply();
	}
	
	public static void OpenListGroupsInterested(final Activity activity)
	{
		// Clears any selection left from an earlier chooser run before the chooser opens.
		ReportHelper.selectedIds = "";
		// This dao only serves the group list and is closed in finally once the chooser has been
		// shown, so each callback below opens its own writable dao.
		ReportDao dao = new ReportDao(activity, true);
		try
		{
			dao.open();
			CommonUtils.showGroupChooserRes(
					dao.getInterestedGroups()
					, R.string.prefConfInterestedGroups, R.string.newGroup
					, activity, new CommonUtils.GroupSearchCallback() {
						
					@Override
					public void onSearchClick(long currentID) 
					{
						// Opens the list of interested people in multi-selection mode under the
						// current group; onActivityResult passes a result with request code 1015
						// to ReportHelper.handleActivityResult.
						Intent intent = new Intent(activity, InterestedListActivity.class);
						intent.putExtra("ForMultiSelection", true);
						intent.putExtra("Interested", true);
						intent.putExtra("Student", true);
						intent.putExtra("IdParent", currentID);
                        activity.startActivityForResult(intent, 1015);						
					}
					
					@Override
					public boolean onEditGroup(long id, String name, View inputSearch) 
					{
						ReportDao dao = new ReportDao(activity, false);
						try
						{
							dao.open();
							return dao.renameInterestedGroup(id, name);
						}
						catch (Exception e) 
						{
							ErrorReporter.showError(e, activity);
						}
						finally
						{
							dao.closeHelper();
							// The chooser is reopened in finally whether the rename succeeded,
							// failed or threw, so the user sees the refreshed list.
							OpenListGroupsInterested(activity);
						}
						return false;
					}
					
					@Override
					public void onCancel()
					{
						OpenListGroupsInterested(activity);
					}
					
					@Override
					public long onNewGroup(String name, View inputSearch)
					{
						ReportDao dao = new ReportDao(activity, false);
						try
						{
							dao.open();
							return ReportHelper.saveInterestedName(name, dao); 
						}
						catch (Exception e) 
						{
							ErrorReporter.showError(e, activity);
						}
						finally
						{
							dao.closeHelper();
							OpenListGroupsInterested(activity);
						}
						// Returned only when saving threw; the error has already been shown.
						return -1;
					}
					
					@Override
					public boolean onDeleteGroup(long id) 
					{
						ReportDao dao = new ReportDao(activity, false);
						try
						{
							dao.open();
							return dao.deleteInterestedGroup(id);
						}
						catch(Exception e)
						{
							ErrorReporter.showError(e, activity);
						}
						finally
						{
							dao.closeHelper();
							OpenListGroupsInterested(activity);
						}
						return false;
					}
				});
		}
		catch(Exception e)
		{
			ErrorReporter.showError(e, activity);
		}
		finally
		{
			dao.closeHelper();
		}
	}
	
	private void scheduleEventsReports()
	{
		AlarmReceiver.scheduleMonthlyReport(mContext, true);
		CommonUtils.checkBackgroundApps(mContext);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Acts only when the shared check reports the request as granted; on denial the switch
		// stays off.
		if(CommonUtils.checkPermissionResult(mActivity, requestCode, grantResults)) 
		{
			// notification permission requested by the remind-report switch
			if(requestCode == 1928)
			{
                scheduleEventsReports();
                prefConfRemindReport.setChecked(true);
			}
		}
	}
	
	private void setDistanceSummary(int aValue) 
	{
		// Values other than the three ids leave the summary unchanged.
		switch (aValue) 
		{
		case DONT_USE_ID:
			prefDistance.setSummary( R.string.prefDistance_Kilometers ); break;
		case USE_MILES_ID:
			prefDistance.setSummary( R.string.prefDistance_Miles ); break;		
		case USE_KM_ID:
			prefDistance.setSummary( R.string.prefDistance_KM ); break;
		}
	}

    private void savePrefDistance(int aValue)
    {
        saveSettings(KEY_prefDistance, aValue);
    }

    private void SetSummaryExportXlsFolder()
    {
        // Reads the folder back from storage rather than from the picker result, so the summary
        // shows what was actually saved.
        prefExportXlsFolder.setSummary(FileUtils.getFileSource(
            mContext).getDisplayName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored for both request codes, and so are unknown
        // codes.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode) {
                case GET_XLS_FOLDER:
                    try {
                        saveExportFolder(data);
                    } catch (Exception e) {
                        ErrorReporter.showError(e, mActivity);
                    }
                    break;
                case 1015: {
                    try {
                        ReportHelper.handleActivityResult(requestCode, resultCode, data, mActivity);
                    } catch (Exception e) {
                        ErrorReporter.showError(e, mActivity);
                    }
                    break;
                }
            }
        }
    }

    private void saveExportFolder(Intent data)
    {
        // Saves the picked folder under the same two keys given to the picker intent, then
        // refreshes the summary.
        saveSettingsFolderWrite(data, "prefExportXlsUri",
                "prefExportXlsFolder");
        SetSummaryExportXlsFolder();
    }

}
