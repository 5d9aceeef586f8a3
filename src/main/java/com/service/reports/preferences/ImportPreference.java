/*
 * Sets up the import screen for two kinds of spreadsheet data, the interested list and service
 * reports, on top of a shared import base. The base reads the choices from getItemsToImport and
 * getHowToImport. Once the user has picked a file, sheet and item, the base calls the listener
 * from GetImportListener, which routes the item id to one of the two static import routines. Each
 * routine reads the chosen worksheet row by row, saves rows through its own ReportDao, and reports
 * progress and failed rows to the ProgressImport it receives. A separate entry hands the import to
 * another installed app after a confirmation dialog.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.reports.R;
import com.service.reports.ReportDao;
import com.service.reports.ReportHelper;

import util.ErrorReporter;
import util.StringUtils;

import files.FileUtils;

import spreadsheet.SheetReader;

import java.util.ArrayList;
import java.util.List;

public class ImportPreference extends ImportPreferenceBase
{
	public ImportPreference(PreferenceActivity activity)
	{
		super(activity);
	}
	
	public ImportPreference(PreferenceFragment fragment)
	{
		super(fragment);
	}
	
	public static final int ItemInterested = 0;
	public static final int ItemReports = 1;
	public static final String IMPORT_INTERESTED = "IMPORT_INTERESTED_SR";
	public static final String IMPORT_REPORTS = "IMPORT_REPORTS_SR";
	
	@Override
	protected void LoadPreferences()
	{
		// The base loads its own preferences first; this only adds the handler for the extra
		// entry.
		super.LoadPreferences();
		
		PreferenceScreen prefImportReport = (PreferenceScreen)findPreference("prefImportReport");
		
		prefImportReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CallingAppImport();
				return true;
			}
		});
	}
	
	private void CallingAppImport() 
	{
		// Without the other app installed, only a message is shown; otherwise a confirmation
		// dialog explains what that app needs before callImport hands off to it.
		if(!CommonUtils.isPackageInstalled(mContext, "com.servico.relatorios"))
		{
			ErrorReporter.showMessage(mContext
					, R.string.tw_import_not_installed_report);
		}
		else
		{
			// The dialog cannot be dismissed by tapping outside it; only OK starts the hand-off,
			// and cancel just closes it.
			new AlertDialog.Builder(mActivity)
				.setIcon(CommonUtils.getInfoIcon(mContext))
			    .setTitle(R.string.tw_import_not_installed_info_title)
			    .setView(CommonUtils.createCategoryBadgeView(
					   mContext
					   , CommonUtils.ReminderType.Relatorios
					   , CommonUtils.getAppLabel(mContext, "com.servico.relatorios")
					   , StringUtils.joinResources(
							   mContext
							   , R.string.tw_need_tw_app
							   , R.string.tw_need_tw_backup) ))
				   .setCancelable(false)
				   .setPositiveButton(android.R.string.ok
					   , new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 
								{
									callImport(mActivity, fPreference, "com.servico.relatorios");
								}
					   })
				   .setNegativeButton(android.R.string.cancel, null)
				   .show();
		}
	}

	@Override
	public List<iStringBuilder> getHowToImport() 
	{
		// The order here matches getItemsToImport: interested first, then reports.
		List<iStringBuilder> lista = new ArrayList<iStringBuilder>();
		
		lista.add(GetHowToInterested() );
		lista.add(GetHowToReports());
		
		return lista;
	}

	@Override
	public List<ImportItem> getItemsToImport()
	{
		List<ImportItem> lista = new ArrayList<ImportItem>();
		
		// These ids are the values the listener switches on, so they must stay in step with the
		// cases in GetImportListener.
		lista.add(new ImportItem(ItemInterested
				, R.string.interested_list, IMPORT_INTERESTED, true) );
		lista.add(new ImportItem(ItemReports
				, R.string.reports_title, IMPORT_REPORTS));
		return lista;
	}

	@Override
	public OnClickImportListener GetImportListener() 
	{
		return new OnClickImportListener() {
			
			@Override
			public void onClick(final FileUtils.FileSource fSource
					, int item, int selectedSheetIndex, final ProgressImport p) 
			{
				// Ids other than the two known ones are ignored without touching progress.
				switch(item)
				{
				case ItemInterested: 
					importInterested(mActivity, fSource, selectedSheetIndex, p);
					break;
				case ItemReports: 
					importReports(mActivity, fSource, selectedSheetIndex, p);
					break;
				}
			}
		};
	}
	
	private static void importInterested(final Context mContext
		, FileUtils.FileSource fSource, int selectedSheetIndex, final ProgressImport p) 
	{
		String oldGroupName = "";
		long currGroupId = 0;
		
		// The dao receives the publisher data that GetPublisher reads from the "main" preferences.
		ReportDao dao = new ReportDao(mContext, false, GetPublisher(mContext));
		try
		{
			dao.open();
			SheetReader sr = new SheetReader();
			// If the file cannot be read, the routine returns with nothing imported, and finally
			// still closes the dao.
			if (!fSource.readInto(mContext, sr)) return;
			SheetReader.Worksheet sh = sr.getWorksheet(selectedSheetIndex);
			// Any exception stops the whole loop: rows already saved stay saved, the rest are not
			// processed, and the error is reported.
			for (SheetReader.Worksheet.Row row : sh.getRows()) 
			{
					// A row with an empty first column is skipped and counted as a step, never as
					// failed.
					String fName = row.getString(0, "");
					if ( StringUtils.isEmpty(fName) )
					{
						p.Performstep();
						continue;
					}
					
					final String phone1 = getPhoneNumber(row.getString(4, ""));
					final String phone2 = getPhoneNumber(row.getString(5, ""));
					final String phone3 = getPhoneNumber(row.getString(6, ""));
					final String email = row.getString(7, "");
					// The contact link is looked up from the email and up to three cleaned phone
					// numbers, and the photo is looked up from that link.
					final String contactUri = 
							getContactUri(mContext, email, phone1, phone2, phone3);
					final String photoUri = getPhotoUri(mContext, contactUri);
					
					// the group id is looked up again only when the group name changes
					String sGroupName = row.getString(2, "");
					// Only runs of equal names reuse the cached id: for groups "A", "A", "", "A"
					// the lookup runs on the first and fourth rows, because the empty name resets
					// the cache.
					if ( StringUtils.isEmpty(sGroupName) )
					{
						oldGroupName = "";
						currGroupId = 0;
					}
					else
					{
						if(!oldGroupName.equals(sGroupName))
						{
							oldGroupName = sGroupName;
							currGroupId = dao.findIdByName("interested_groups", sGroupName);
							// When findIdByName returns 0, the group is looked up again with
							// findInterestedGroupId.
							if(currGroupId == 0)
								currGroupId = dao.findInterestedGroupId(sGroupName);
						}
					}
					
					// Columns 0 and 1 are the two name parts, column 3 is read as an int
					// defaulting to 0, column 7 is the email, and columns 8 to 10 are passed as
					// text.
					if (dao.saveInterested(fName
							, row.getString(1, "")
							, contactUri, photoUri
							, currGroupId
							, row.getInt(3, 0)
							, phone1, phone2, phone3
							, email
							, row.getString(8, "")
							, row.getString(9, "")
							, row.getString(10, ""))) 
					{
						p.Imported++;
					} 
					else
					{
						// A false from saveInterested marks the row as failed; every row that
						// reaches this point advances progress once, whether saved or not.
						p.addRowFailed(row);
					}
					p.Performstep();
			}
		} 
		catch (Exception e) 
		{
			ErrorReporter.report(e, mContext);
		} 
		finally 
		{
			dao.closeHelper();
		}
	}
	
	private static void importReports(final Context context
		, FileUtils.FileSource fSource, int selectedSheetIndex, final ProgressImport p)
	{
		String publisherName = "";
		ReportDao reportDao = new ReportDao(context, false);
		try
		{
			long publisherId = 0;
			reportDao.open();
			SheetReader sr = new SheetReader();
			if (!fSource.readInto(context, sr)) return;
			SheetReader.Worksheet sh = sr.getWorksheet(selectedSheetIndex);
			for (SheetReader.Worksheet.Row row : sh.getRows()) 
			{
				// Column 1 holds the date; a row without one is skipped, not counted as failed.
				// A text there that is no date makes the row fail.
				DateUtils.DateValue v = getValueDate(context, row, 1);
				if (v.isEmpty())
				{
					if (!StringUtils.isEmpty(row.getString(1, "")))
						p.addRowFailed(row);
					p.Performstep();
					continue;
				}
				
				// Columns 2 to 6 are ints that default to 0, column 7 holds the Bible study names,
				// and column 8 is passed through as text.
				int placements = row.getInt(2, 0);
				int videos = row.getInt(3, 0);
				int hours = row.getInt(4, 0);
				int minutes = row.getInt(5, 0);
				int returnVisits = row.getInt(6, 0);
				
				String studyNames = row.getString(7, "");
				
				String pName = row.getString(0, "");
				boolean success = false;
				
				// the publisher is looked up (or created) only when the name changes
				if( StringUtils.isEmpty(pName) )
				{
					// A row with no name is still passed to saveServiceRecord, with publisher id
					// 0.
					publisherId = 0;
					publisherName = "";
				}
				else
				{
					// Trimming before the comparison makes "Ann " and "Ann" the same publisher:
					// for rows "Ann", "Ann ", "Bob" the lookup runs twice, once per name.
					pName = pName.trim();
					if(!publisherName.equals(pName))
					{
                        publisherName = pName;
                        publisherId = reportDao.findPublisherId(publisherName);
                        // A -1 from findPublisherId leads to inserting a publisher under that
                        // name.
                        if(publisherId == -1)
                        {
                            publisherId = reportDao.insertPublisherByName(publisherName);
                        }
					}
				}
				
				// If the insert also returned -1, the row is not saved and counts as failed;
				// because that -1 is cached, following rows with the same name fail the same way.
				if(publisherId != -1)
					success = reportDao.saveServiceRecord(publisherId, v, placements, videos, hours, minutes, returnVisits, studyNames, row.getString(8, ""));
				
				if (success)
				{
					p.Imported++;
				} 
				else
				{
					p.addRowFailed(row);
				}
				p.Performstep();
			}

		} 
		catch (Exception e) 
		{
			ErrorReporter.report(e, context);
		} 
		finally 
		{
			reportDao.closeHelper();
		}
	}
	
	private iStringBuilder GetHowToInterested() 
	{
		int idTitle = R.string.interested_list;
		
		// Builds the instructions for the interested sheet from string resources, one appendColumn
		// per column in the listed order.
		return 	new iStringBuilder(mContext)
				.appendTitle(idTitle)
				.appendColumn(R.string.imp_column_firstname)
				.appendColumn(R.string.imp_column_lastname)
				.appendColumn(R.string.interested_group)
				.appendColumn(R.string.common_notes)
				.appendYesNo()
				.appendColumn(R.string.prefConfMultiEmails).appendInfo(R.string.imp_separator_info)
				.appendColumn(R.string.prefConfMultiPhones).appendInfo(R.string.imp_separator_info)
				.appendColumn(R.string.prefTPAddressTitle).appendInfo(R.string.imp_separator_info)
				.appendColumn(R.string.prefTPNeighborhoods).appendInfo(R.string.imp_separator_info)
				
				.appendColumn(R.string.prefTPAddress).appendColumn(R.string.prefTPPhone)
				.appendColumn(R.string.imp_notes);
	}
	
	private iStringBuilder GetHowToReports() 
	{
		// Builds the instructions for the reports sheet the same way; the date column also gets
		// the expected date format texts.
		return 	new iStringBuilder(mContext)
				.appendTitle(R.string.reports_title)
				.appendColumn(R.string.text_records)
				.appendColumn(R.string.imp_column_date).appendInfo( R.string.DDMMYYYY )
				.appendInfoLong(R.string.DATETIME_FORMAT_INFO)
				
				.appendColumn(R.string.add_service_studies)
				.appendColumn(R.string.add_service_auxiliary)
				.appendColumn(R.string.add_service_regular)
				.appendColumn(R.string.add_service_obs)
				.appendColumn(R.string.add_service_visits)
				.appendColumn(R.string.add_service_notes)
				.appendColumn(R.string.imp_notes);
	}
	
	private static ReportHelper.PublisherArgs GetPublisher(Context context) 
	{
		// Reads the private "main" preferences file, not the default shared preferences used
		// elsewhere on these screens.
		SharedPreferences mPrefs = context.getSharedPreferences("main",
				Context.MODE_PRIVATE);
		return new ReportHelper.PublisherArgs(mPrefs);
	}
}
