/*
 * Manages the report-sending settings screen: recipients for email, SMS and WhatsApp, the opening
 * and closing text of the message, and a chosen S-4 spreadsheet file. Both constructors run
 * LoadPreferences, which looks up each preference and attaches listeners that open input dialogs
 * or a document picker. Checking a box does not check it directly; the box is only checked later,
 * when a dialog's OK or a picked file saves a value. Results for request codes 30003, 30005 and
 * 30006 store the returned Uri in data, which survives recreation through the instance-state
 * hooks, and then the matching no-argument save method reads it. Static getters let other code
 * read the saved values, and GetFileS4Excel creates a localized spreadsheet from an asset
 * template.
 */
package com.service.reports.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.CommonUtils;
import com.service.common.CommonUtils.InputCallback;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.reports.R;

import app.pdf.PdfPreferenceBase;

import files.FileUtils;
import files.FileUtils.FileSource;

import country.CountryCodeProvider;

import spreadsheet.SheetReader;
import spreadsheet.SheetReader.Worksheet;

import util.ErrorReporter;
import util.StringUtils;

public class ReportsPreference extends PreferenceBase
{
	/**
	 * Check keys name the checkbox preferences, while KeyEmail, KeySMS and KeyWhatsApp hold the
	 * saved recipient strings in the default shared preferences.
	 */
	public static final String KeyEmailCheck = "prefReportsSendEmail";
	public static final String KeyEmail = "prefReportsEmail";
	public static final String KeySMSCheck = "prefReportsSendSMS";
	public static final String KeyWhatsAppCheck = "prefReportsSendWhatsApp";
	public static final String KeySMS = "prefReportsSMS";
	public static final String KeyWhatsApp = "prefReportsWhatsApp";
	public static final String KeyMessageBegin = "prefReportsMessageBegin";
	public static final String KeyMessageEnd = "prefReportsMessageEnd";
	public static final String KeyTextCheck = "prefReportsSendText";
	/**
	 * Bundle key under which onSaveInstanceState stores the data Uri as a string and
	 * onRestoreInstanceState reads it back.
	 */
	public static final String Key_Data = "data";

	private CheckBoxPreference prefReportsSendEmail, prefReportsSendSMS, prefReportsSendWhatsApp;
	/**
	 * Passed as the id of the WhatsApp input dialog. The contact results for WhatsApp arrive under
	 * 30006.
	 */
	public static final int requestCodeWhatsapp = 1;

	/**
	 * Set by whichever send dialog was opened last and shared by all three. A later contact result
	 * is written into that dialog if it is still shown.
	 */
	private EditTextAutoComplete editText;
	/**
	 * Uri from the last successful 30003/30005/30006 result. It stays set so that a permission
	 * grant can re-run the save without a new pick.
	 */
	private Uri data;

	/**
	 * Request code for the S-4 document picker. It must differ from the contact codes handled in
	 * the same switch in onActivityResult.
	 */
	private static final int GET_S4_FILE = 34;
	public static final String KEY_prefReportS4 = "prefReportS4";
	private CheckBoxPreference prefConfS4;
	/**
	 * These keys are handed to FileUtils, FileSource and PdfPreferenceBase, which store the picked
	 * document's Uri and name under them.
	 */
	public static final String KEY_prefReportS4Uri = "prefReportS4Uri";
	public static final String KEY_prefReportS4File = "prefReportS4File";
	public static final String KEY_prefReportS4Xls = "prefReportS4Xls";

	private PreferenceScreen prefReportsMessageBegin, prefReportsMessageEnd;

	/**
	 * Passed as dialog ids to showInputDialogResId for the begin and end message dialogs.
	 */
	public static final int KEY_MESSAGEBEGIN = 2;
	public static final int KEY_MESSAGEEND = 3;

	public ReportsPreference(PreferenceActivity activity)
	{
		// LoadPreferences must run after super, because it relies on findPreference, mContext and
		// mActivity from the base class.
		super(activity);

		LoadPreferences();
	}

	public ReportsPreference(PreferenceFragment fragment)
	{
		super(fragment);

		LoadPreferences();
	}

	public static String GetDefaultSendEmail(Context context)
	{
		// Returns an empty string when nothing is saved; getSummaryEnabled turns that into the
		// generic enabled summary.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyEmail, "");
	}

	public static String GetDefaultSendSMS(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeySMS, "");
	}

	public static String GetDefaultSendWhatsApp(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyWhatsApp, "");
	}

	public static String GetMessageBegin(Context context)
	{
		// When the value is unset, falls back to the localized summary string, so the first dialog
		// opens with that text.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyMessageBegin, context.getString(R.string.settings_message_begin_summary));
	}

	public static String GetMessageEnd(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyMessageEnd, context.getString(R.string.settings_message_end_summary));
	}

	/**
	 * Each cast assumes the preference XML has that key with that type. findPreference returns
	 * null for a missing key, and the next call on it would throw.
	 */
	private void LoadPreferences()
	{
		// ********************************************************
		// Mail
		prefReportsSendEmail = (CheckBoxPreference)findPreference(KeyEmailCheck);
		SetSummarySendEmail();
		prefReportsSendEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Returning false leaves the box unchecked while the dialog is open; it becomes
				// checked only when SaveSendEmail calls setChecked(true). Unchecking returns true
				// and only notifies backup, so the saved address is kept for next time.
				if (newValue.equals(true))
				{
					editText = CommonUtils.createAutoCompleteDialogDefault(GetDefaultSendEmail(mContext), R.string.setti_send_title, R.string.setti_Email_message, mActivity, new InputCallback()
					{
						@Override
						public void onOkClicked(int id, String value)
						{
							SaveSendEmail(value);
						}
					});
					return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});

		// ********************************************************
		// SMS
		prefReportsSendSMS = (CheckBoxPreference)findPreference(KeySMSCheck);
		SetSummarySendSMS();
		prefReportsSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (newValue.equals(true))
				{
					editText = CommonUtils.showAutoCompleteDialogDefault(GetDefaultSendSMS(mContext), R.string.setti_send_title, R.string.setti_sms_message, mActivity, new InputCallback()
					{
						@Override
						public void onOkClicked(int id, String value)
						{
							SaveSendSMS(value);
						}
					});
					return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});

		// ********************************************************
		// WhatsApp
		prefReportsSendWhatsApp = (CheckBoxPreference)findPreference(KeyWhatsAppCheck);
		// The WhatsApp row stays if it is already checked, so an existing setting can still be
		// turned off, or if the app is installed. Otherwise it is removed from the prefReportsSend
		// category and no listener is attached.
		if (prefReportsSendWhatsApp.isChecked() || CommonUtils.isWhatsAppInstalled(mContext))
		{
			SetSummarySendWhatsApp();
			prefReportsSendWhatsApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (newValue.equals(true))
					{
						editText = CommonUtils.createAutoCompleteDialogWithLayout(GetDefaultSendWhatsApp(mContext), R.string.setti_send_title, R.string.setti_whatsapp_message, mActivity, requestCodeWhatsapp, new InputCallback()
						{
							@Override
							public void onOkClicked(int id, String value)
							{
								SaveSendWhatsApp(value);
							}
						});
						return false;
					}
					backupManagerDataChanged();
					return true;
				}
			});
		}
		else
		{
			PreferenceCategory prefReportsSend = (PreferenceCategory)findPreference("prefReportsSend");
			prefReportsSend.removePreference(prefReportsSendWhatsApp);
		}

		// ********************************************************
		// Message Begin
		prefReportsMessageBegin = (PreferenceScreen)findPreference(KeyMessageBegin);
		SetSummaryMessageBegin();
		// The click is consumed (true), and the text is saved only from the dialog's OK callback.
		prefReportsMessageBegin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				CommonUtils.showInputDialogResId(GetMessageBegin(mContext), R.string.settings_message_title, R.string.setti_help_message_begin, mActivity, KEY_MESSAGEBEGIN, new InputCallback()
				{
					@Override
					public void onOkClicked(int id, String value)
					{
						saveMessageBegin(value);
					}
				});
				return true;
			}
		});

		// ********************************************************
		// Message End
		prefReportsMessageEnd = (PreferenceScreen)findPreference(KeyMessageEnd);
		SetSummaryMessageEnd();
		prefReportsMessageEnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				CommonUtils.showInputDialogResId(GetMessageEnd(mContext), R.string.settings_message_title, R.string.setti_help_message_end, mActivity, KEY_MESSAGEEND, new InputCallback()
				{
					@Override
					public void onOkClicked(int id, String value)
					{
						saveMessageEnd(value);
					}
				});
				return true;
			}
		});

		// ********************************************************
		// Preferencias S-4
		prefConfS4 = (CheckBoxPreference)findPreference(KEY_prefReportS4);
		// The off summary asks the user to choose a file; SetSummarySendS4 then shows the stored
		// file's name as the on summary.
		prefConfS4.setSummaryOff(mContext.getString(R.string.choose_forEdit_file, mContext.getString(R.string.report_four_title)));
		SetSummarySendS4();
		prefConfS4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Checking the box opens the document picker and returns false. The box is checked
				// only in saveS4File after a successful import, and it stays unchecked if
				// launching the picker throws.
				if (newValue.equals(true))
				{
					try
					{
						Intent intent = FileUtils.createOpenDocumentIntent(mContext, KEY_prefReportS4Uri, KEY_prefReportS4File);
						startActivityForResult(intent, GET_S4_FILE);
					}
					catch (Exception e)
					{
						ErrorReporter.report(e, mActivity);
					}
					return false;
				}
				// Unchecking gives up the persisted access to the stored document Uri before the
				// change is accepted.
				releasePersistableUriPermissionDocument(KEY_prefReportS4Uri);
				backupManagerDataChanged();
				return true;
			}
		});
	}

	private void SetSummarySendEmail()
	{
		SetSummarySendEmail(GetDefaultSendEmail(mContext));
	}

	private void SetSummarySendEmail(String value)
	{
		prefReportsSendEmail.setSummary(getSummaryEnabled(value));
	}

	/**
	 * setChecked does not call the change listener, so checking the box here does not reopen the
	 * dialog. The summary, the check state and the stored value are all updated together.
	 */
	private void SaveSendEmail(String value)
	{
		SetSummarySendEmail(value);
		prefReportsSendEmail.setChecked(true);
		saveSettings(KeyEmail, value);
	}

	private void SetSummarySendSMS()
	{
		SetSummarySendSMS(GetDefaultSendSMS(mContext));
	}

	private void SetSummarySendSMS(String value)
	{
		prefReportsSendSMS.setSummary(getSummaryEnabled(value));
	}

	private void SaveSendSMS(String value)
	{
		SetSummarySendSMS(value);
		prefReportsSendSMS.setChecked(true);
		saveSettings(KeySMS, value);
	}

	private void SetSummarySendWhatsApp()
	{
		SetSummarySendWhatsApp(GetDefaultSendWhatsApp(mContext));
	}

	private void SetSummarySendWhatsApp(String value)
	{
		prefReportsSendWhatsApp.setSummary(getSummaryEnabled(value));
	}

	/**
	 * Example with country code 49: "1701234" becomes "+491701234", "491701234" becomes
	 * "+491701234", and "+441234" is kept as it is. Empty input is saved empty.
	 */
	private void SaveSendWhatsApp(String value)
	{
		// Numbers without a leading "+" get the country code prepended
		if (!StringUtils.isNullOrEmpty(value) && !value.startsWith("+"))
		{
			CountryCodeProvider codeProvider = new CountryCodeProvider();
			String countryCode = codeProvider.getCountryCode(mContext);

			// A number whose digits already begin with the country code only gets the "+" added.
			if (!value.startsWith(countryCode))
			{
				value = "+" + countryCode.concat(value);
			}
			else value = "+" + value;
		}

		SetSummarySendWhatsApp(value);
		prefReportsSendWhatsApp.setChecked(true);
		saveSettings(KeyWhatsApp, value);
	}

	private String getSummaryEnabled(String summary)
	{
		// Null or empty values show the generic enabled text instead of a blank summary.
		if (StringUtils.isNullOrEmpty(summary)) return mContext.getString(R.string.settings_values_summaryEnable);
		return summary;
	}

	private void SetSummaryMessageBegin()
	{
		prefReportsMessageBegin.setSummary(GetMessageBegin(mContext));
	}

	private void saveMessageBegin(String value)
	{
		prefReportsMessageBegin.setSummary(value);
		saveSettings(KeyMessageBegin, value);
	}

	private void SetSummaryMessageEnd()
	{
		prefReportsMessageEnd.setSummary(GetMessageEnd(mContext));
	}

	private void saveMessageEnd(String value)
	{
		prefReportsMessageEnd.setSummary(value);
		saveSettings(KeyMessageEnd, value);
	}

	private void SetSummarySendS4()
	{
		// Builds a new FileSource from the stored keys on each call, so the summary always
		// reflects what saveS4File last imported.
		FileSource fileSource = GetS4File(mContext);
		prefConfS4.setSummaryOn(fileSource.getName(mContext));
	}

	private void SaveSendEmail()
	{
		// If a send dialog is showing, the contact value is placed in its field and the user
		// confirms with OK. Otherwise a non-empty value is saved directly.
		String contact = CommonUtils.getContactPhoneNumber(mActivity, data);
		if (!CommonUtils.setAutoCompleteTextIfShown(editText, contact) &&
			!StringUtils.isNullOrEmpty(contact))
		{
			SaveSendEmail(contact);
		}
	}

	private void SaveSendSMS()
	{
		String contact = CommonUtils.readContactDataValue(mActivity, data);
		if (!CommonUtils.setAutoCompleteTextIfShown(editText, contact) &&
			!StringUtils.isNullOrEmpty(contact))
		{
			SaveSendSMS(contact);
		}
	}

	/**
	 * The contact lookup needs READ_CONTACTS. When the permission is not yet granted this returns
	 * early, and onRequestPermissionsResult calls it again with the same data.
	 */
	private void SaveSendWhatsApp()
	{
		// Asks with WhatsApp's own code (30006), so that a late grant saves the WhatsApp number.
		if (!CommonUtils.requestPermissions(mActivity, 30006, Manifest.permission.READ_CONTACTS)) return;
		String contact = CommonUtils.readContactDataValue(mActivity, data);
		if (!CommonUtils.setAutoCompleteTextIfShown(editText, contact) &&
			!StringUtils.isNullOrEmpty(contact))
		{
			SaveSendWhatsApp(contact);
		}
	}

	private void saveS4File(Intent intent)
	{
		// If the import fails, the box stays unchecked and the summary is not changed.
		if (PdfPreferenceBase.importSettings(this, intent, KEY_prefReportS4Uri, KEY_prefReportS4File))
		{
			SetSummarySendS4();
			prefConfS4.setChecked(true);
		}
	}

	private static FileSource GetFileS4Excel(Context context, String fileName)
	{
		// Resolves the file name inside the base class's asset folder, which is where the public
		// overload's copies are written.
		return PreferenceBase.GetFolderAsset(context).getFile(context, fileName);
	}

	public static FileSource GetS4File(Context context)
	{
		return new FileSource(context, KEY_prefReportS4Uri, KEY_prefReportS4File);
	}

	/**
	 * Returns an existing copy if there is one. Otherwise both variants are copied from the same
	 * "S4.xlsx" asset, and header row 0 of worksheet 1 is filled with localized labels. If the
	 * copy or the open fails, the name-based FileSource is returned without another existence
	 * check.
	 */
	public static FileSource GetFileS4Excel(Activity activity, int outputID, boolean is2023)
	{
		String outputFilename = "S4.xlsx";
		if (is2023) outputFilename = "S4_23.xlsx";
		FileSource fileSource = GetFileS4Excel(activity, outputFilename);
		if (fileSource.exists(activity)) return fileSource;

		// Copy the template from the assets and fill in the localized headers
		Uri uriSource = FileUtils.copyAssetFile(activity, GetFolderAsset(activity), "S4.xlsx", outputFilename, outputID);
		if (uriSource == null) return fileSource;
		try
		{
			SheetReader sheet = new SheetReader();
			if (sheet.open(activity, uriSource))
			{
				Worksheet worksheetReport = sheet.getWorksheet(1);
				worksheetReport.setCellValue(0, 0, activity.getString(R.string.text_records).toUpperCase());
				worksheetReport.setCellValue(0, 2, StringUtils.getResourceText(activity, R.string.text_hours));
				worksheetReport.setCellValue(0, 3, StringUtils.getResourceText(activity, R.string.text_skills_header));
				// The is2023 layout labels columns 5 to 7, sets the format of columns 9 and 10,
				// and writes a form label in column 13. The other layout labels columns 5 to 9.
				// Both then label column 11.
				if (is2023)
				{
					worksheetReport.setCellValue(0, 5, activity.getString(R.string.ord_crown_value));
					worksheetReport.setCellValue(0, 6, activity.getString(R.string.text_place));
					worksheetReport.setCellValue(0, 7, activity.getString(R.string.text_charge_title).concat(" (").concat(activity.getString(R.string.text_paid_privilege)).concat(")"));
					worksheetReport.getColumn(9).format = 1;
					worksheetReport.getColumn(10).format = 1;
					worksheetReport.setCellValue(0, 13, "S-4 11/23");
				}
				else
				{
					worksheetReport.setCellValue(0, 5, activity.getString(R.string.text_hours_field));
					worksheetReport.setCellValue(0, 6, activity.getString(R.string.text_days));
					worksheetReport.setCellValue(0, 7, activity.getString(R.string.text_charge_title));
					worksheetReport.setCellValue(0, 8, activity.getString(R.string.text_bible_studies));
					worksheetReport.setCellValue(0, 9, activity.getString(R.string.text_place));
				}
				worksheetReport.setCellValue(0, 11, StringUtils.getResourceText(activity, R.string.online_congress));
				sheet.save(activity, uriSource);
				// Returns a FileSource built on the copy's Uri rather than the name-based one.
				return new FileSource(uriSource);
			}
		}
		catch (Error e)
		{
			ErrorReporter.report(e, activity);
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, activity);
		}
		return fileSource;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Canceled results are ignored, so data keeps its previous value.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				// Mail
				case 30003:
					// The try also covers a null intent, whose getData call would throw; that is
					// reported instead of crashing the screen.
					try
					{
						data = intent.getData();
						SaveSendEmail();
					}
					catch (Exception e)
					{
						ErrorReporter.report(e, mActivity);
					}
					break;

				// SMS
				case 30005:
					try
					{
						data = intent.getData();
						SaveSendSMS();
					}
					catch (Exception e)
					{
						ErrorReporter.report(e, mActivity);
					}
					break;

				// WhatsApp
				case 30006:
					try
					{
						data = intent.getData();
						SaveSendWhatsApp();
					}
					catch (Exception e)
					{
						ErrorReporter.report(e, mActivity);
					}
					break;

				// S4
				case GET_S4_FILE:
					try
					{
						saveS4File(intent);
					}
					catch (Exception e)
					{
						ErrorReporter.report(e, mActivity);
					}
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// On a grant, the same save is re-run using the data Uri kept from the earlier result.
		// 30006 is the code requested in SaveSendWhatsApp, and 30003 and 30005 are handled the
		// same way.
		if (CommonUtils.checkPermissionResult(mActivity, requestCode, grantResults))
		{
			switch (requestCode)
			{
				// Mail
				case 30003:
					SaveSendEmail();
					break;
				// SMS
				case 30005:
					SaveSendSMS();
					break;
				// WhatsApp
				case 30006:
					SaveSendWhatsApp();
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Parses only a non-empty value, so a missing entry leaves data as it is.
		String value = savedInstanceState.getString(Key_Data);
		if (!StringUtils.isNullOrEmpty(value))
		data = Uri.parse(value);
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle)
	{
		// Nothing is written when no result has arrived yet, which keeps the restore path's empty
		// check valid.
		if (data != null)
		outBundle.putString(Key_Data, data.toString());
	}
}
