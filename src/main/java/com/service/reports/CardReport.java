package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import com.service.common.DateUtils;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.ReportsPreference;

import files.FileUtils;
import spreadsheet.SheetReader;
import ui.PopupMenuHelper;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CardReport extends LinearLayout {
	
	/**
	 * Données d'une ligne
	 */
	public ReportDao.GroupEntry reportData;
	/**
	 * Totaux
	 */
	private ReportDao.AverageTotals summaryData;  
	/**
	 * jour et cours biblique en cours d'édition
	 */
	private ReportDao.ReportQuery extras; 
	/**
	 * Préférences d'envoi du rapport
	 */
	public ReportSettings settings;	
	/**
	 * Info sur le publisher
	 */
	private ReportHelper.PublisherArgs publisher;
	/**
	 * formulaire verrouillé
	 */
	private boolean restricted;

	/**
	 * Listener du rapport
	 */
	private CommonUtils.ViewSelectListener changeListener = null; 
	
	/**
	 * Listener du click sur la carte
	 */
	private View.OnClickListener cardClickListener = null; 
	
	private void notifyCardClick(){ 
		if (cardClickListener != null) cardClickListener.onClick(this);
	}
	/**
	 * Listener du click sur les notes
	 */
	private View.OnClickListener notesClickListener = null; 
	
	private void notifyNotesClick(){ 
		if (notesClickListener != null) notesClickListener.onClick(this);
	}
	
	public static class ReportSettings{
		boolean sendEmail;
		boolean sendSms;
		boolean sendWhatsApp;
		boolean sendText;
		String emailAddress;
		String smsNumber;
		String whatsAppNumber;
		String messageBegin;
		String messageEnd;
		boolean useS4;
		boolean useS4Xls;
		int distanceUnit;

		/**
		 * Returns the distance unit label resource; callers use it as a label.
		 */
		public int getDisplayValue(){
			return ReportHelper.getMaleLabelRes(distanceUnit);
		}

	}
		
	public static ReportSettings loadSettings(Context ctx){
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(ctx);
		ReportSettings settings = new ReportSettings();
		settings.sendEmail = prefs.getBoolean("prefReportsSendEmail", false);
		settings.sendSms= prefs.getBoolean("prefReportsSendSMS", false);
		settings.sendWhatsApp= prefs.getBoolean("prefReportsSendWhatsApp", false);
		// Sending text is the only option enabled by default. The default opening message ends
		// with a newline.
		settings.sendText = prefs.getBoolean("prefReportsSendText", true);			
		settings.emailAddress = prefs.getString(
				"prefReportsEmail",  "");
		settings.smsNumber = prefs.getString("prefReportsSMS",  "");
		settings.whatsAppNumber = prefs.getString("prefReportsWhatsApp",  "");
		settings.messageBegin = prefs.getString(
				"prefReportsMessageBegin", 
				ctx.getString(R.string.prefs_service_report_message_begin_default) + "\n");
		settings.messageEnd = prefs.getString(
				"prefReportsMessageEnd", 
				ctx.getString(R.string.prefs_service_report_message_end_default));
		settings.useS4= prefs.getBoolean("prefReportS4", false);
		settings.useS4Xls= prefs.getBoolean("prefReportS4Xls", false);
		settings.distanceUnit = ReportHelper.getDistancePref(prefs);
		return settings;
	}
	/**
	 * Déplacer des minutes entre la période courante et la précédente
	 * @param quantity Nombre de minutes
	 * @param useMorning vers la période courante
	 * @param groupId Groupe du service
	 */
	private void adjustSplit(final int quantity, final boolean useMorning, int groupId){
		// Récupérer les valeurs
		DateUtils.DateValue current = new DateUtils.DateValue(reportData.range.year,
				reportData.range.month, 1);
		DateUtils.DateValue previous = new DateUtils.DateValue(reportData.range.year,
				reportData.range.month, 1);
		current.setPeriod(1);
		// Both values start from the same year and month, and only previous gets the -1 offset.
		previous.addPeriods(-1);
		previous.setPeriod(1);
		int quantityMinutes;
		// The two addMinutes calls below always move opposite amounts, so the sum over both
		// periods stays the same. Example with quantity 20: toward the current period gives +40 to
		// current and -40 to previous; otherwise it gives -20 to current and +20 to previous.
		if (useMorning){
			quantityMinutes = 60	- quantity;
		}else{
			quantityMinutes= -quantity;
		}
		ReportDao reportDao = new ReportDao(context, false, publisher);
		try{
			reportDao.open();
			reportDao.addMinutes(current, quantityMinutes, groupId);
			reportDao.addMinutes(previous, -quantityMinutes, groupId);
		}
		catch (Exception ex){
			ErrorReporter.report(ex, context);
		}
		finally {
			reportDao.close();
		}
		notifyChanged();
	}
	/**
	 * Interface de rappel
	 */
	interface DoneCallback {
		public void onDone();
	}
	/**
	 * Afficher le formulaire pour l'ajustement en minutes
	 * @param counts
	 * @param groupId
	 * @param extended
	 * @param callback
	 */
	private void showTypeDialog(final DateUtils.ReportCounts counts,
			final int groupId,
			final boolean extended,
			final DoneCallback callback){
		// A zero count skips the dialog and moves straight to the next step, so a chain with
		// nothing to adjust shows no dialog at all.
		if (counts.count == 0){
			callback.onDone();
			return;
		}
		final int quantity = counts.count; 
		
		final List<CommonUtils.ListItem> items = buildOptionList(quantity, extended);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
			.setIcon(CommonUtils.getTintedIcon(context, R.drawable.ic_action_send_text))
			.setTitle(buildDialogTitle(counts, groupId))
			.setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int p) {
				// 62 : vers la période courante, 63 : vers la période précédente
				switch( items.get(p).getLabelRes()){
				case 62:
					adjustSplit(counts.count, true, groupId);
					callback.onDone();
					break;
				case 63:
					adjustSplit(counts.count, false, groupId);
					callback.onDone();
					break;
				default:
					callback.onDone();
					break;
				}
			}
			})
			.setCancelable(false);
		// The dialog is not cancelable. In extended mode the cancel button has no listener, so
		// choosing it ends the chain without calling callback. In the other mode, "continue" calls
		// callback and the chain goes on.
		if (extended){
			dialog.setNegativeButton(android.R.string.cancel, null);
		}else{
			dialog.setNegativeButton(R.string.btn_continue, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onDone();
					
				}
			});
		}
		dialog.show();
	}
	private ArrayAdapter createAdapter(List<CommonUtils.ListItem> list){
		return CommonUtils.createTwoLineAdapter(context, list);
	}
	private List<CommonUtils.ListItem> buildOptionList(int quantity, boolean extended){
		// Option 62 shows 60 minus the count and option 63 shows the count itself, with opposite
		// signs. Example with count 20: option 62 reads +40 or -40, and option 63 reads -20 or
		// +20, depending on which string chooseByDirection returns.
		String lowerQuantity = String.valueOf(60 - quantity);
		String upperQuantity = String.valueOf(quantity );
		String ascendQuantity = "    +" + lowerQuantity;
		String ascend = context.getString(R.string.minutes_to_next_line_ascend, ascendQuantity ); 
		String descendQuantity = "    -" + lowerQuantity;
		String descend = context.getString(R.string.minutes_to_next_line_descend, descendQuantity);
		String direction = StringUtils.chooseByDirection(ascend, descend);
		
		String previousAscendQuantity = "    -" + upperQuantity;
		String previousAscend = context.getString(R.string.minutes_to_next_line_ascend, previousAscendQuantity); 
		String previousDescendQuantity = "    +" + upperQuantity;
		String previousDescend = context.getString(R.string.minutes_to_next_line_descend, previousDescendQuantity);
		String previousDirection = StringUtils.chooseByDirection(previousAscend, previousDescend);
		
		List<CommonUtils.ListItem> items = new ArrayList<CommonUtils.ListItem>();
		items.add(new CommonUtils.ListItem(62, 
				context.getString(R.string.minutes_to_next_line_title),
				direction
				));
		items.add(new CommonUtils.ListItem(63, 
				context.getString(R.string.minutes_to_next_line_title2),
				previousDirection
				));
		if (!extended){
			return items;
		}
		String title = context.getString(R.string.report_to_excel_option_title);
		String description = context.getString(R.string.report_to_excel_option_title2);
		items.add(new CommonUtils.ListItem(64, title, description));
		return items;
	}
	public static String formatLabel(Context ctx, int resId, int quantity){
		return formatLabelWithText(ctx, resId, String.valueOf(quantity));
	}
	protected static String formatLabelWithText(Context ctx, int resId, String text){
		String name = ctx.getString(resId);
		return formatLine(ctx, name, text);
		
	}
	public static String formatLine(Context ctx, String label,  String text){
		// Same layout as appendNumberIf but with no trailing newline. Example: "Hours" and "5"
		// give "Hours: 5" with a ":" separator.
		return label + ctx.getString(R.string.label_separator) + " " + text;
	}
	/**
	 * Vérifier s'il existe des entrées pour le rapport
	 * @return Oui si au moins un compteur est positif
	 */
	private boolean hasAnyEntries(){
		DateUtils.ReportCounts periodCounts = new DateUtils.ReportCounts(0, 
				reportData.durationTwo());
		DateUtils.ReportCounts serviceYearCounts = new DateUtils.ReportCounts (0, 
				reportData.durationOne());
		return reportData.stats.count > 0 || periodCounts.count > 0 || serviceYearCounts.count > 0;
	}
	/**
	 * Envoyer le rapport vers l'extérieur
	 */
	private void exportToApp(){
		if (!ensureActivity()) return;
		ReportShare.shareReportAsync(publisher, FileUtils.ShareMode.Export,  hostActivity, reportData, extras, settings);
	}
		
	/**
	 * Envoyer un fichier excel en pièce jointe
	 */
	private void exportAsAttachment(){
		if (!ensureActivity()) return;
		startAsyncExport(publisher, FileUtils.ShareMode.Export, hostActivity, reportData, extras, settings);
	}
	/**
	 * Partager le rapport vers l'extérieur
	 */
	private void shareToApp(){
		if (!ensureActivity()) return;
		ReportShare.shareReportAsync(publisher, FileUtils.ShareMode.Share,  hostActivity,  reportData, extras, settings);
	}
	/**
	 * Partager un fichier excel en pièce jointe
	 */
	private void shareAsAttachment(){
		if (!ensureActivity()) return;
		startAsyncExport(publisher, FileUtils.ShareMode.Share, hostActivity, reportData, extras, settings);
	}
	/**
	 * Afficher le choix d'export ou de partage
	 */
	private void showActionChooser(){
		final List<CommonUtils.ListItem> items = new ArrayList<CommonUtils.ListItem>();
		
		items.add(new CommonUtils.ListItem( 
				702, 
				context.getString(R.string.export_to_excel_title),
				context.getString(R.string.export_to_excel_description)
				));
		if (reportData.periodType != 5 ){
			if (settings.useS4){
				items.add(new CommonUtils.ListItem( 
						805, 
						context.getString(R.string.report_s4_option_title),
						context.getString(R.string.report_to_app_option_title)
						));
			}
			if (settings.useS4Xls){
				items.add(new CommonUtils.ListItem( 
						906, 
						context.getString(R.string.report_to_excel_title),
						context.getString(R.string.report_to_app_option_title)
						));
			}
		}
		// With only the Excel export option (702), it runs directly. The S-4 (805) and Excel (906)
		// options are never offered when periodType is 5.
		if (items.size() == 1){
			handleAction(items.get(0).getLabelRes());
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(R.string.report_options)
					.setIcon(CommonUtils.getTintedIcon(context, R.drawable.ic_action_share))
					.setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int p) {
						int action = items.get(p).getLabelRes();
						handleAction(action);
					}
					})
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	}
	/**
	 * Afficher le menu personnalisée dans l'objet Button
	 */
	private void showOverflowMenu(){
		PopupMenuHelper menuHelper = new PopupMenuHelper(context, 
				menuButton, R.menu.partial_report, Gravity.END);
		Menu menu = menuHelper.getMenu();
		MenuItem menuPurpose = menu.findItem(R.id.action_share_detail);
		// The detail share item is made visible only for periodType 1, and it is disabled when no
		// count is positive.
		if (reportData.periodType == 1){
			menuPurpose.setVisible(true);
			if (!hasAnyEntries()){
				menuPurpose.setEnabled(false);
			}
		}
		menuHelper.setCallback(new PopupMenuHelper.MenuItemCallback() {
			@Override
			public boolean onMenuItemClick(android.view.MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_share_detail:
					showSendChooser(false);
					break;
				case R.id.action_note:  // Modifier
					notifyNotesClick();
					break;
				case R.id.action_report_attachment:
					showActionChooser();
					break;
				default:
					break;
				}
				return true;
			}
		});
		menuHelper.show();
	}
	/**
	 * Proposer les ajustements de minutes puis l'envoi
	 * @param validateSecurity
	 */
	private void showSendChooser(final boolean validateSecurity){
		// période de recherche
		final DateUtils.ReportCounts periodCounts = new DateUtils.ReportCounts(0, reportData.durationTwo());

		// The three dialogs run in a fixed order: the range counts with mode 2, then the group
		// counts with mode 1, then the row's own counts with mode 0. Each one starts only from the
		// previous one's callback. Only when validateSecurity is true does the chain end in
		// showSendOptions(false). The false stops it from re-entering this chain.
		showTypeDialog(periodCounts, 2, validateSecurity, new DoneCallback(){
			public void onDone() {
				final DateUtils.ReportCounts serviceYearCounts = new DateUtils.ReportCounts(0, reportData.durationOne());
				showTypeDialog(serviceYearCounts, 1, validateSecurity,  new DoneCallback(){
					public void onDone() {
						final DateUtils.ReportCounts rowCounts = reportData.stats;
						showTypeDialog(rowCounts, 0, validateSecurity,  new DoneCallback(){
							public void onDone() {
								if (validateSecurity){
									showSendOptions(false); 
								}

							}});

					}});

			}});
	}
	/**
	 * Exécuter une action sans Pioneer ou avec le pionneer
	 */
	private void runPrimaryAction(){
		boolean secure = true;

		// Only a restricted form with pioneer type 0 skips the minute adjustment step. Every other case
		// passes true and may show the adjustment chain first.
		if (restricted && extras.pioneerType == 0 ){
			secure = false;
		}
		showSendOptions(secure);
	}
	/**
	 * Afficher les moyens d'envoi du rapport
	 * @param validate Proposer d'abord les ajustements de minutes
	 */
	private void showSendOptions(boolean validate){
		if (!publisher.requireId(context)){
			return;
		}
		// When validating and any count is positive, the minute adjustment chain runs first. It
		// calls back here with validate false once it is done.
		if (validate && hasAnyEntries()){
			showSendChooser(true);
			return;
		}
		final List<CommonUtils.ListItem> items = new ArrayList<CommonUtils.ListItem>();
		if (ReportHelper.isSecretaryInstalled(context)){
			items.add(new CommonUtils.ListItem(R.string.report_to_secretary,
					context.getString(R.string.report_to_secretary_description)));
		}
		if (settings.sendEmail){
			String label = StringUtils.isEmpty(settings.emailAddress)
					? context.getString(R.string.report_send_email_default) : settings.emailAddress;
			// This option is keyed by report_excel_save_attachment, which dispatchOption handles
			// as an email with attachments sent to emailAddress.
			items.add(new CommonUtils.ListItem(R.string.report_excel_save_attachment, label));
		}
		// Nombre d'envois directs permettant une pièce jointe S-4
		int directCount = 0;
		if (settings.sendSms){
			items.add(new CommonUtils.ListItem(R.string.report_action_send_sms, settings.smsNumber));
			directCount++;
		}
		if (settings.sendWhatsApp){
			items.add(new CommonUtils.ListItem(R.string.report_message_send_whatsapp, settings.whatsAppNumber));
			directCount++;
		}
		if (settings.sendText){
			items.add(new CommonUtils.ListItem(R.string.report_action_send_text,
					context.getString(R.string.report_send_text_description)));
			directCount++;
		}
		// S-4 and Excel attachment options are offered only when at least one direct send option
		// (SMS, WhatsApp or text) was added above.
		if (settings.useS4 && directCount > 0){
			items.add(new CommonUtils.ListItem(R.string.report_s4_option_title,
					context.getString(R.string.report_s4_attachment_description)));
		}
		if (settings.useS4Xls && directCount > 0){
			items.add(new CommonUtils.ListItem(R.string.report_to_excel_title,
					context.getString(R.string.report_s4_attachment_description)));
		}
		int size = items.size();
		// With no option the report goes out as a plain email (code -1). With exactly one option
		// it runs without showing a dialog.
		if (size == 0){
			runSetting(-1, settings);
		}else if (size == 1){
			runSetting(items.get(0).getLabelRes(), settings);
		}else{
			new AlertDialog.Builder(context)
					.setTitle(R.string.report_dialog_confirmation)
					.setIcon(CommonUtils.getTintedIcon(context, R.drawable.ic_action_send))
					.setAdapter(createAdapter(items), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int p) {
						runSetting(items.get(p).getLabelRes(), CardReport.this.settings);
					}
					})
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}
	/**
	 * Construire le message dans le corps d'un Email simple
	 * @return Message dans le corps d'un Email simple
	 */
	private String getBodyReportEmail(){
		com.service.common.TextBuilder builder =
				new com.service.common.TextBuilder(context);
		// Message de départ
		if (!StringUtils.isEmpty(settings.messageBegin)){
			builder.addLine(settings.messageBegin);
		}
		// Cours biblique
		if (reportData.bibleStudy){
			String labelStudentName = 
					context.getString(R.string.export_to_excel_fourth_username);
			builder.addLabeled(labelStudentName, reportData.label);
		}
		// Période
		String labelPeriod = 
				context.getString(R.string.export_to_excel_fourth_period);
		builder.addLabeled(labelPeriod, reportData.range.getLabel(context));
		builder.newLine();
		if (!restricted){
			addIntLine(builder, R.string.fragment_report_listview_item_end_hours, reportData.placements);
			addIntLine(builder, R.string.fragment_report_listview_item_hours, reportData.video);
			addNamedLine(builder, context.getString(R.string.fragment_report_listview_item_data), 
					reportData.stats.describe(context));
			addIntLine(builder, R.string.fragment_report_listview_item_col_span, reportData.returnVisits);
		}else {
			if (extras.pioneerType == 0){
				addStringLine(builder, R.string.report_actual_none, 
						context.getString(R.string.label_none));
			}else {
				addNamedLine(builder, context.getString(R.string.fragment_report_listview_item_data), 
						reportData.stats.describe(context));
			}
		}
		int bibleStudies = reportData.bibleStudies;
		// bibleStudies is shown when it is positive, and always in restricted mode, even when it is
		// 0.
		addIntLineIf(builder, R.string.fragment_report_listview_item_num_hours, bibleStudies, 
				bibleStudies > 0 || restricted);
		// Inclure la modalité Pioneer si spécifiée
		if (reportData.miles > 0){
			addIntLine(builder,  settings.getDisplayValue(), reportData.miles);
		}
		// Adresse
		String subtitle = reportData.buildTypeOneAndTwoText(context);
		if (!StringUtils.isEmpty(subtitle)){
			builder.add(subtitle);
		}
		
		if (!StringUtils.isEmpty(reportData.title)){
			addStringLine(builder, R.string.report_editor_note_label, reportData.title);
		}
		// Message final
		builder.newLine();
		builder.addEnd(settings.messageEnd);
		return builder.toString();
	
	}
	/**
	 * Construire le message dans le corps d'un partage d'application
	 * @return Message dans le corps d'un partage d'application
	 */
	private String getBodyReportShare(){
		com.service.common.TextBuilder builder =
				new com.service.common.TextBuilder(context);
		// The report part is skipped when reportData is null. The extras section below is still
		// read.
		if (reportData != null){
			if (reportData.bibleStudy){
				builder.addLabeled(context.getString(R.string.export_to_excel_fourth_username), 
					reportData.label);
			}
			
			if (reportData.periodType == 5){
				builder.addLabeled(context.getString(R.string.show_to_app_option_description), 
						reportData.range.getShortLabel());
			}else{
				builder.addLabeled(context.getString(R.string.export_to_excel_fourth_period), 
						reportData.range.getLabel(context));
			}
			
			if (!isRestrictedView()){
				addIntLine(builder, R.string.fragment_report_listview_item_end_hours, reportData.placements);
				addIntLine(builder, R.string.fragment_report_listview_item_hours, reportData.video);
				addStringLine(builder, 
						R.string.fragment_report_listview_item_data, reportData.stats.describe(context));
				addIntLine(builder, R.string.fragment_report_listview_item_col_span, reportData.returnVisits);
			}else{
				if (extras.pioneerType == 0){
					addStringLine(builder, R.string.report_actual_none, 
						context.getString(R.string.label_none));
				}else{
					addStringLine(builder, 
							R.string.fragment_report_listview_item_data, reportData.stats.describe(context));
				}
			}
			int bibleStudies = reportData.bibleStudies;
			addIntLineIf(builder, R.string.fragment_report_listview_item_num_hours, bibleStudies, 
					bibleStudies > 0 || isRestrictedView());
			// Inclure la modalité Pioneer si spécifiée
			addIntLine(builder, settings.getDisplayValue(), reportData.miles);
			
			// Adresse
			String subtitle = reportData.buildTypeOneAndTwoText(context);
			if (!StringUtils.isEmpty(subtitle)){
				builder.add(subtitle);
			}

			
			builder.newLine();
		}

		if (extras.isHighlighted()){
			String title = StringUtils.format(context, 
					R.string.field_service_reports_menu_data,
					extras.goalHours.describe(context)
					);
			builder.addTitle(title);
			String fullname = extras.describe(context);
			builder.add(fullname);
			DateUtils.ReportCounts checkedCounts = extras.credit;
			if (checkedCounts != null){
				addStringLine(builder,
							R.string.menu_service_lecture_observed,
							checkedCounts.describe(context));
			}
			if (extras.remainingDays > 0){
				addIntLine(builder,
						R.string.fragment_report_public_action,
						extras.remainingDays);
			}
			// neededPerMonth takes precedence. neededPerDay is shown only when neededPerMonth is null and
			// remainingDays is positive.
			if (extras.neededPerMonth != null){
				addStringLine(builder, 
						R.string.fragment_report_hour_received,
						extras.neededPerMonth.describe(context)
						);
			}else if (extras.neededPerDay !=null && extras.remainingDays > 0){
				addStringLine(builder, 
						R.string.fragment_report_observed,
						extras.neededPerDay.describe(context)
						);
			}
			if (extras.neededToday != null){
				addStringLine(builder, 
						R.string.fragment_report_hour_done,
						extras.neededToday.describe(context)
						);
			}
			if (extras.monthDifference != null){
				addStringLine(builder, 
						extras.getStartIconRes(),
						extras.monthDifference.describe(context)
						);
			}
			if (extras.yearDifference != null){
				addStringLine(builder, 
						extras.getEndIconRes(),
						extras.yearDifference.describe(context));
			}
			builder.newLine();
		}
		// Each total uses addFloatLine, so zero or negative totals are left out.
		if (summaryData != null){
			// Titre
			builder.addLabeled(context.getString(R.string.fragment_report_listview_title), summaryData.title);
			addFloatLine(builder, R.string.fragment_report_listview_item_end_hours, summaryData.placements);
			addFloatLine(builder, R.string.fragment_report_listview_item_hours, summaryData.video);
			addStringLine(builder, R.string.fragment_report_listview_item_data, summaryData.stats.describe(context));
			addFloatLine(builder, R.string.fragment_report_listview_item_col_span, summaryData.returnVisits);
			addFloatLine(builder, R.string.fragment_report_listview_item_num_hours, summaryData.bibleStudies);
			// Pioneer
			addFloatLine(builder, settings.getDisplayValue(), summaryData.miles);
			String footer = summaryData.buildTypeThreeText(context);
			if (!StringUtils.isEmpty(footer)){
				builder.add(footer);
			}
			builder.newLine();
		}

		return builder.toString();

	}
	private String getSubject(){
		StringBuilder builder = new StringBuilder();
		// The subject uses the month and year of range.month and range.year. The name part is
		// empty unless the row is a Bible study.
		builder.append(context.getString(R.string.fragment_report_secretary_email_subject, 
				DateUtils.monthName(context, reportData.range.month), 
				reportData.range.year,
				getSubjectNamePublisher()
				));
		return builder.toString();
	}
	private String getSubjectNamePublisher(){
		String label = "";
		if (reportData.bibleStudy){
			label = reportData.label;
		}
		return label;
	}
	private String getSubjectShare(){
		StringBuilder builder = new StringBuilder();
		// The label is followed by a space. Margin 5 uses the short range label.
		if (reportData.bibleStudy){
			builder.append(reportData.label).append(" ");
		}
		if (reportData.periodType == 5){
			builder.append(reportData.range.getShortLabel());
		}else{
			builder.append(reportData.range.getLabel(context));
		}
		return builder.toString();
	}
	/**
	 * Exécuter une option suite à la saisie du formulaire de partage
	 * @param option Action à exécuter
	 * @param settings Préférences d'envoi
	 */
	private void runSetting(int option, ReportSettings settings){
		dispatchOption(option, settings.useS4, settings.useS4Xls);
	}
	/**
	 * Exécuter une option d'action qui correspond à une action.
	 * Par exemple envoyer par courriel avec le titre indiqué.
	 * @param option Action à exécuter
	 * @param sendS4 S-4 s'applique
	 * @param sendExcel Excel s'applique
	 */
	private void dispatchOption(int option, boolean sendS4, boolean sendExcel){
		// Options are string resource ids reused as keys. The only exception is -1, which means a
		// plain email with no attachment.
		switch (option) {
		case -1: // Courriel
			util.ErrorReporter.sendEmail(context, getSubject(), getBodyReportEmail());
			break;
		case R.string.report_message_send_whatsapp: // WhatsApp
			CommonUtils.openWhatsAppChat(context, settings.whatsAppNumber,
					buildReportText(true));
			break;
		case R.string.report_s4_option_title:
			// The S-4 and Excel option ids are mapped to the share action codes 804 and 905
			// handled by handleAction.
			handleAction(804);
			break;
		case R.string.report_to_excel_title:
			handleAction(905);
			break;
		case R.string.report_action_send_sms: // Envoyer par SMS
			// A null number is replaced by an empty string before sending, and that empty string
			// is kept in settings.
			if (settings.smsNumber == null){
				settings.smsNumber = "";
			}
			util.ErrorReporter.sendSms(context, 
					settings.smsNumber,
					buildReportText(false));
			break;
		case R.string.report_action_send_text: // Partager le texte
			util.ErrorReporter.shareText(context,  getSubject(),
					buildReportText(false));
			break;
		case R.string.report_excel_save_attachment:
			FileUtils.FileSource fileSource = FileUtils.getFileSource(context);
			// Attachments are built only after confirmAccess returns true; on false nothing is
			// sent. The same request code 704 is passed to both calls.
			if (confirmAccess(sendS4, sendExcel, fileSource, 
					704)){
				ErrorReporter.sendEmailWithAttachments(context, getSubject(),
						getBodyReportEmail(),
						buildAttachments(sendS4, sendExcel, fileSource, 704),
						settings.emailAddress);
			}
			break;
		case R.string.report_to_secretary:
			if (ensureActivity()){
				ReportHelper.launchSecretaryReport(hostActivity, publisher, reportData, extras);
			}
			break;
		default:
			break;
		}
	}
	private boolean confirmAccess(boolean sendS4, boolean sendExcel, FileUtils.FileSource fileSource,
			int request){
		// Returns true when no attachment is wanted, and also when no host activity can be found.
		if (sendS4 || sendExcel){
			if (ensureActivity()){
				return fileSource.requestAccess(hostActivity, request);
			}
		}
		return true;
		
	}
	private ArrayList buildAttachments(boolean sendS4, boolean sendExcel, FileUtils.FileSource fileSource,
			int request){
		ArrayList uris = new ArrayList();
		// Each attachment is added only if a host activity exists. buildShareFile returns null on
		// failure, so its entry can be null.
		if (sendS4){
			if (ensureActivity()){
			uris.add(ReportShare.buildExportFile(hostActivity, 
					reportData, extras,	settings,
					fileSource));
			}
		}
		if (sendExcel){
			if (ensureActivity()){
			uris.add(buildShareFile(hostActivity, 
					reportData, extras,	settings,
					fileSource,request));
			}
		}
		return uris;
	}
	/**
	 * Envoyer le rapport vers l'extérieur
	 * @param publisher Info sur l'utilisateur
	 * @param shareMode Mode de partage 
	 * @param hostActivity Activité de base
	 * @param reportData Données sur l'activité
	 * @param extras Données du terrain
	 * @param settings Préférence 
	 */
	private static void startAsyncExport(final ReportHelper.PublisherArgs publisher,
			final FileUtils.ShareMode shareMode,  
			final Activity hostActivity,
			final ReportDao.GroupEntry reportData, 
			final ReportDao.ReportQuery extras,
			final ReportSettings settings){
		// Nothing happens unless useS4Xls is set. The export runs on a new thread, not the
		// caller's.
		if (!settings.useS4Xls) return;
		Runnable runnable =  buildExportTask(publisher, shareMode, hostActivity, reportData, extras, settings);
		new Thread(runnable).start();
		
	}
	private static Runnable buildExportTask (final ReportHelper.PublisherArgs publisher,
			final FileUtils.ShareMode shareMode,
			final Activity hostActivity, 
			final ReportDao.GroupEntry reportData,
			final ReportDao.ReportQuery extras, 
			final ReportSettings settings){
		return new Runnable() {
			@Override
			public void run() {
				// Request code 8501 is passed to buildShareFile. The file is shared only if the
				// file source is enabled for this share mode and a file was produced.
				FileUtils.FileSource fileSource = FileUtils.getFileSource(hostActivity);
				if (fileSource.isEnabledFor(hostActivity, shareMode)){
					ErrorReporter.toast(hostActivity, R.string.rds_validate);
					Uri fileUri = buildShareFile(hostActivity, 
							reportData, extras, settings, fileSource, 8501);
					if (fileUri != null){
						long publisherId = publisher.getId();
						Bitmap coverImage = ReportHelper.loadContactBitmap(publisherId, hostActivity);
						FileUtils.shareFile(shareMode, fileUri, hostActivity,
								hostActivity.getString(R.string.report_s4_option_title),
								reportData.label,
								ReportHelper.requestCodeForPublisherDetail(publisherId),
								R.drawable.ic_action_notification_error, 
								coverImage,  
								ReportHelper.getServiceReportsTitle(hostActivity)
								);
					}
				}
			}
		};
	}
	/**
	 * Construire le titre du formulaire
	 * @param counts compteurs
	 * @param mode Type de champ
	 * @return String
	 */
	private String buildDialogTitle(DateUtils.ReportCounts counts,
			int mode){
		Context ctx = context;
		String title;
		// Mode 1 and mode 2 pick their own title. Any other mode, including 0, uses the default
		// title.
		if (mode == 1){
			title =  StringUtils.format(ctx,
					R.string.show_report_dialog_title1,
					counts.describe(ctx));
		}else if (mode == 2){
			title =  StringUtils.format(ctx,
					R.string.show_report_dialog_title2,
					counts.describe(ctx));
		}else{
			title =  StringUtils.format(ctx,
					R.string.show_report_dialog_title, 
					counts.describe(ctx));
		}
		return title;
	}
	/**
	 * Construire un fichier de partage
	 * @param hostActivity L'activité de base
	 * @param groupSum Données sur l'activité
	 * @param dayData Données du terrain
	 * @param settings Préférence 
	 * @param fileSource Accès UR
	 * @param request Code de la demande
	 * @return URI du fichier partagé
	 */
	private static Uri buildShareFile(Activity hostActivity, 
			ReportDao.GroupEntry groupSum, 
			ReportDao.ReportQuery dayData,
			ReportSettings settings,
			FileUtils.FileSource fileSource, 
			int request){
		try{
			// The template is chosen by noTime, and the cells filled differ to match. With noTime,
			// a check mark goes in (2,5) and bibleStudies in (2,6), and the counts go in (2,7) only
			// when the pioneer type is not 0. Otherwise, (2,5) through (2,9) hold placements, video, counts,
			// returnVisits and bibleStudies.
			boolean noTime = ReportHelper.isNoTimeRecord(
					groupSum.range); 
			FileUtils.FileSource fileSourceExcel = ReportsPreference
					.GetFileS4Excel(hostActivity, request, noTime);
			if (fileSourceExcel.checkAccess(hostActivity, true)){
				SheetReader reader = new SheetReader();
				if (fileSourceExcel.readInto(hostActivity, reader)){
					SheetReader.Worksheet sheet = reader.getWorksheet(0);
					sheet.setCellValue(1, 2, groupSum.label);
					sheet.setCellValue(1, 3, groupSum.range.getLabel(hostActivity));
					if (noTime){
						sheet.setCellValue(2, 5, "✔");
						sheet.setInteger(2, 6, groupSum.bibleStudies);
						if (dayData.pioneerType != 0){
							sheet.setCellValue(2, 7, groupSum.stats.describe(hostActivity));
						}
												
					}else{
						sheet.setInteger(2, 5, groupSum.placements);
						sheet.setInteger(2, 6, groupSum.video);
						sheet.setCellValue(2, 7, groupSum.stats.describe(hostActivity));
						sheet.setInteger(2, 8, groupSum.returnVisits);
						sheet.setInteger(2, 9, groupSum.bibleStudies);
					}
					String message = ReportShare.buildSummary(hostActivity, 
							groupSum, dayData, settings);
					if (!StringUtils.isEmpty(message)){
						// The summary is written only when it is not empty.
						sheet.setCellValue(0, 12, message);
					}
					String filenameBase = "S4"; 
					String suffix = groupSum.range.getFileSuffix();
					// Example: suffix "X" and label "Y" give the file name "S4_X_Y".
					String filename = filenameBase + "_" + suffix + "_" + groupSum.label;
					return fileSource.saveSheet(hostActivity, reader, filename);
				}
			}
		}catch (Exception ex){
			ErrorReporter.report(ex, hostActivity);
		}
		// Returns null when the template cannot be opened or written, or when any exception is
		// logged.
		return null;
	}

	/**
	 * S'assurer d'avoir une activité
	 * @return Oui si une activité est présente
	 */
	private boolean ensureActivity(){
		// The host activity is looked up once and then cached. It can stay null, and callers must
		// then skip their action.
		if (hostActivity == null){
			hostActivity = ErrorReporter.findActivity(context, true);
		}
		if (hostActivity == null){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Exécuter une action
	 * @param action type d'action à exécuter
	 */
	private void handleAction(int action){
		// The action is stored before it runs so that retryAction can run the same code again.
		pendingAction = action;
		switch (action) {
		case 702: // export to excel
			exportToFile();
			break;
		case 805: // rapport S-4
			exportToApp();
			break;
		case 906: // rapport Excel
			exportAsAttachment();
			break;
		case 804: // partage S-4
			shareToApp();
			break;
		case 905: // rapport Excel
			shareAsAttachment();
			break;
		}
	}
	/**
	 * Les ressources sur le rapport
	 */
	protected Button menuButton;
	private final Button emailButton;
	protected TextView titleView;
	protected TextView locationView;
	protected TextView addressView;
	protected TextView contactView;
	protected TextView extraView;
	protected TextView countView;
	protected TextView amountView;
	protected TextView placeholderView;
	protected TextView startView;
	protected TextView endView;
	protected TextView durationView;
	protected TextView totalView;
	protected TextView notesView;
	protected Context context;
	private int pendingAction;
	private TextView goalView;
	public boolean legacyFieldsEnabled;
	private Activity hostActivity;
	
	/**
	 * Constructeur du rapport
	 * @param context Contexte
	 * @param attrs Attributs
	 */
	public CardReport (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context)
				.inflate(R.layout.fragment_report_listview_item, this, true);
		
		amountView = findViewById(R.id.multiuse_summary);
		locationView = findViewById(R.id.fragment_report_listview_item_locality);
		addressView = findViewById(R.id.fragment_report_listview_item_address);
		contactView = findViewById(R.id.fragment_report_listview_item_footer);
		titleView = findViewById(R.id.fragment_report_listview_item_title);
		extraView = findViewById(R.id.fragment_report_listview_item_pioneer_hours);
		startView = findViewById(R.id.fragment_report_listview_item_checked_hours);
		endView = findViewById(R.id.fragment_report_listview_item_observed_hours);
		durationView = findViewById(R.id.fragment_report_listview_item_hours);
		totalView = findViewById(R.id.fragment_report_listview_item_num_hours);
		placeholderView = findViewById(R.id.fragment_report_listview_item_none);
		countView = findViewById(R.id.fragment_report_listview_item_return_visit);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyCardClick();
				
			}
		});
		emailButton = findViewById(R.id.btn_email_excel);
		// Removes every "..." from the label. Example: "Send..." becomes "Send".
		emailButton.setText(context.getString(R.string.report_action_send_email).replace("...", ""));
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				util.ErrorReporter.sendEmail(context,  getSubjectShare(), 
						getBodyReportShare());
				
			}
		});
		menuButton = findViewById(R.id.btn_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOverflowMenu();
			}
		});
		notesView = findViewById(R.id.fragment_report_listview_item_errors);
		notesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyNotesClick();			
			}
		});
		goalView = findViewById(R.id.fragment_report_listview_item_category);
		goalView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openGoalActivity();
			}
		});
		
		legacyFieldsEnabled = GeneralPreference.IsLegacyFieldsEnabled(context); 
	}
	private boolean isRestrictedView(){
		// Restriction is ignored when legacy fields are enabled. The email body, the SMS text and
		// the send options test restricted directly, so they stay restricted even then.
		return restricted && !legacyFieldsEnabled;
	}
	/**
	 * Ajouter un nombre décimal
	 * @param quantity
	 * @param builder
	 * @param labelNumber
	 */
	protected void addFloatLine(com.service.common.TextBuilder builder, int labelNumber, float quantity){
		// Only positive values produce a line, formatted with one decimal.
		if (quantity > 0){
			String display = CardAverage.formatOneDecimal(quantity);
			addStringLine(builder, labelNumber, display);
		}
	}
	/**
	 * Ajouter une ligne numérique
	 * @param builder Structure
	 */
	protected void addIntLine(com.service.common.TextBuilder builder,int labelNumber,  int quantity){
		addIntLineIf(builder, labelNumber, quantity, quantity > 0);
	}
	protected void addIntLineIf(com.service.common.TextBuilder builder,int labelNumber,  int quantity, boolean condition){
		if (condition){
			String display = String.valueOf(quantity);
			addStringLine(builder, labelNumber, display);
		}
	}
	/**
	 * Ajouter une ligne string
	 * @param builder Structure
	 * @param labelNumber
	 * @param string
	 */
	protected void addStringLine(com.service.common.TextBuilder builder, int labelNumber,  String string){
		String text = StringUtils.formatResLabel(context, labelNumber, string);
		builder.add(text);		
	}
	/**
	 * Ajouter une ligne string
	 * @param builder Structure
	 * @param label
	 * @param string
	 */
	protected void addNamedLine(com.service.common.TextBuilder builder, String label,  String string){
		String text = StringUtils.formatLine(context, label, string);
		builder.add(text);		
	}

	protected String labelFor(int labelNumber, int quantity){
		return formatLabel(context, labelNumber, quantity);
	}
	/**
	 * Ajouter une ligne au builder
	 * @param sb Strinbuilder
	 * @param labelNumber Référence d'étiquette
	 * @param quantity Nombre
	 */
	protected void appendNumber(StringBuilder sb, int labelNumber,  int quantity){
		appendNumberIf(sb, labelNumber, quantity, quantity > 0);
	}
	/**
	 * Ajouter une ligne au builder
	 * @param sb Strinbuilder
	 * @param labelNumber Référence d'étiquette
	 * @param quantity Nombre
	 */
	protected void appendNumberIf(StringBuilder sb, int labelNumber,  int quantity, boolean condition){
		// Example: with the label "Hours" and ":" as separator, this appends "Hours: 5\n".
		if (condition){
			String label = context.getString(labelNumber);
			sb.append(label);
			sb.append(context.getString(R.string.label_separator));
			sb.append(" ");
			sb.append(quantity);
			sb.append("\n");
		}
	}
	/**
	 * Ajouter une ligne au builder
	 * @param sb Strinbuilder
	 * @param labelNumber Référence d'étiquette
	 * @param text Texte
	 */
	protected void appendString(StringBuilder sb, int labelNumber, String text){
		String label = context.getString(labelNumber);
		appendLabeled(sb, label, text);			
		
	}
	/**
	 * Ajouter une ligne au builder
	 * @param sb Strinbuilder
	 * @param label Etiquette
	 * @param text Texte
	 */
	protected void appendLabeled(StringBuilder sb, String label, String text){
		// An empty text produces no line at all, not even the label.
		if (!StringUtils.isEmpty(text)){
			sb.append(label);
			sb.append(context.getString(R.string.label_separator));
			sb.append(" ");
			sb.append(text);
			sb.append("\n");
		}			
		
	}
	/**
	 * Ajouter le Pioneer
	 * @param sb
	 */
	private void extraForm(StringBuilder sb){
			// Appends whatever text extraView holds. bindReport sets that text only when
			// distanceUnit is non-zero.
			sb.append(extraView.getText());
			sb.append("\n");
	
	}
	/**
	 * Préparer le texte pour SMS ou WhatsApp
	 * @return Texte final pour SMS ou WhatsApp
	 */
	private String buildReportText(boolean useStars){
		StringBuilder sb = new StringBuilder();
		// Afficher le message
		if (!StringUtils.isEmpty(settings.messageBegin)){
			sb.append(settings.messageBegin);
			sb.append("\n");
		}
		// Cours biblique
		if (reportData.bibleStudy){
			// With useStars (the WhatsApp path), the Bible study line and the date line are
			// wrapped in asterisks. Example: "*Date: ...*".
			if (useStars) sb.append("*");
			sb.append(context.getString(R.string.fragment_report_listview_item_bible_study));
			sb.append(context.getString(R.string.label_separator));
			sb.append(" ");
			sb.append(reportData.label);
			if (useStars) sb.append("*");
			sb.append("\n");
		}
		
		// Période
		if (useStars) sb.append("*");
		sb.append(context.getString(R.string.fragment_report_listview_item_date));
		sb.append(context.getString(R.string.label_separator));
		sb.append(" ");
		sb.append(DateUtils.formatDate(context, 
				reportData.range.month, reportData.range.year));
		if (useStars) sb.append("*");
		sb.append("\n");
		
		if (!restricted){
			appendNumber(sb, R.string.report_text_end_hours, reportData.placements);
			appendNumber(sb, R.string.report_text_hours, reportData.video);
			appendString(sb, R.string.report_text_data, 
					reportData.stats.describe(context));
			appendNumber(sb, R.string.report_text_col_span, reportData.returnVisits);
		}else if (extras.pioneerType == 0){
			appendString(sb, R.string.report_actual_none, 
					context.getString(R.string.label_none));
		}else{
			appendString(sb, R.string.report_text_data, 
					reportData.stats.describe(context));
		}
		int bibleStudies = reportData.bibleStudies;
		appendNumberIf(sb, R.string.report_text_num_hours, bibleStudies, 
				bibleStudies > 0 || restricted);

		// Inclure la modalité Pioneer si spécifiée
		if (reportData.miles > 0){
			extraForm(sb);
		}
				
		// Adresse
		String subtitle = reportData.buildTypeOneAndTwoText(context);
		if (!StringUtils.isEmpty(subtitle)){
			sb.append(subtitle);
			sb.append("\n");
		}
		// Notes
		appendString(sb, R.string.report_editor_note_label, 
				reportData.title);
		// message
		if (!StringUtils.isEmpty(settings.messageEnd)){
			// The closing message is preceded by an extra newline, so it ends up after a blank
			// line.
			sb.append("\n");
			sb.append(settings.messageEnd);
		}
		return sb.toString();
	}
	/**
	 * Lier un objet rapport à la carte
	 * @param state Valeur du rapport
	 */
	public void bindData(ReportDao.ReportState state){
		extras = state.day;
		summaryData = state.detail;
		// Publisher
		setPublisherChanged(state.serviceRecord);
		// The email button is hidden only when the publisher comes from the main screen and the
		// row is expanded.
		if (publisher.isFromMain() 
				&& state.groupEntry.expanded){
			emailButton.setVisibility(View.GONE);
		}else{
			emailButton.setVisibility(View.VISIBLE);
		}
		// Vue de base
		boolean showExtra = settings.distanceUnit != 0;
		bindReport(state.groupEntry, showExtra);
		
		// The placeholder replaces the counts only when the total is zero and the view is
		// restricted. It shows a different message when the range is the current period.
		if (reportData.stats.totalMinutes() == 0 &&
				isRestrictedView()){
			amountView.setText(null);
			amountView.setVisibility(View.INVISIBLE);
			// Période actuelle
			int ptrStringMessage = R.string.label_none;
			if (reportData.range.matchesPeriod(DateUtils.today())){
				ptrStringMessage = R.string.rf_friendly_message;
			}
			// Étiquette
			String valueText = context.getString(ptrStringMessage);
			String text = formatLabelWithText(context, 
					R.string.report_actual_none, 
					valueText);
			placeholderView.setText(text);
			// Rendre visible
			placeholderView.setVisibility(View.VISIBLE);
		}else{
			String text = reportData.stats.describe(context);
			amountView.setText(text);
			amountView.setVisibility(View.VISIBLE);
			placeholderView.setVisibility(View.GONE);
		}
		notesView.setText(reportData.title);
		notesView.setVisibility(StringUtils.isEmpty(reportData.title) ? 
				View.GONE : View.VISIBLE);	
		// Action courante
		if (state.day.isActive()){
			goalView.setVisibility(View.VISIBLE);
			goalView.setText(extras.describe(context));		
		}else{
			goalView.setVisibility(View.GONE);		
		}
	}
	/**
	 * Mettre à jour les éléments graphique
	 * @param data Objet avec l'information
	 * @param showText Ajouter l'info arrière plan
	 */
	protected void bindReport(ReportDao.GroupEntry data, boolean showText){
		setVisibility(View.VISIBLE);
		reportData = data;
		data.range.setPeriod(data.periodType); // labels follow the view: month (1) or service year (5)
		// restricted must be set before the setLabeledText calls below, because those read it
		// through isRestrictedView. For periodType 5 it comes from isEmptyRecord, otherwise from
		// isNoTimeRecord.
		if (reportData.periodType == 5){
			restricted = ReportHelper.isEmptyRecord(data.range);
		}else{
			restricted = ReportHelper.isNoTimeRecord(data.range);
		}
		
		// Cours biblique
		titleView.setText(data.label);
		titleView.setVisibility(data.bibleStudy ? View.VISIBLE : View.GONE);
		String description = data.buildTypeZeroText(context);
		if (!StringUtils.isEmpty(description)){
			locationView.setText(description);
			locationView.setVisibility(View.VISIBLE);
		}else{
			locationView.setVisibility(View.GONE);
		}
		// Adresse
		String subtitle = data.buildTypeOneAndTwoText(context);
		if (!StringUtils.isEmpty(subtitle)){
			addressView.setText(subtitle);
			addressView.setVisibility(View.VISIBLE);
		}else{
			addressView.setVisibility(View.GONE);
		}
		String footer = data.buildTypeThreeText(context);
		if (!StringUtils.isEmpty(footer)){
			contactView.setText(footer);
			contactView.setVisibility(View.VISIBLE);
		}else{
			contactView.setVisibility(View.GONE);
		}
		
		if (settings.distanceUnit != 0 && showText){
			extraView.setVisibility(View.VISIBLE);
			extraView.setText(labelFor(settings.getDisplayValue(), data.miles));
		}else{
			extraView.setVisibility(View.GONE);
		}   
		Integer pioneerCount = data.pioneerCount;
		if (pioneerCount != null){
			countView.setText(
					labelFor(R.string.label_report_return_visit, 
							pioneerCount.intValue()));
			countView.setVisibility(View.VISIBLE);
		}else{
			countView.setVisibility(View.GONE);
		}
				
		// Initialiser le texte
		setLabeledText(startView,R.string.fragment_report_listview_item_end_hours , data.placements);
		setLabeledText(endView, R.string.fragment_report_listview_item_hours,   data.video);				
		setLabeledText(durationView, R.string.fragment_report_listview_item_col_span, data.returnVisits);
		// Total heures
		totalView.setText(labelFor(R.string.fragment_report_listview_item_num_hours, data.bibleStudies));
	
	}
	private void setLabeledText(TextView textView, int resId, int value ){
		// In restricted view, zero or negative values are hidden. Otherwise the value is shown
		// even when it is 0.
		if (value <= 0 && isRestrictedView()){
			textView.setVisibility(View.GONE);
		}else{
			String text = labelFor(resId, value);
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);	
		}
	}
	/**
	 * Ouvrir l'écran d'objectif
	 */
	public void openGoalActivity(){
		// Does nothing without a publisher id or report data. The result comes back with request
		// code 11.
		if (!publisher.requireId(context)
				|| reportData == null) return;
		Intent intent = new Intent(context, GoalSaveActivity.class);
		publisher.putInIntent(intent);		
		reportData.range.putExtras(intent);
		intent.putExtra(ReportHelper.optionKey, reportData.periodType);
		if (ensureActivity()){
			hostActivity.startActivityForResult(intent, 11);
		}
	}
	/***
	 * Option demandant l'action à exécuter
	 * @param choice Type d'action à exécuter
	 * @param confirmMain Autoriser les pièces jointes S-4 et Excel
	 */
	public void runOption(final int choice, final boolean confirmMain){
		// Attachments apply only when the caller confirms and the matching setting is enabled.
		dispatchOption(choice, confirmMain && settings.useS4, confirmMain && settings.useS4Xls);
	}
	/**
	 * Envoyer les données vers un système extérieur
	 */
	public void runWithPioneer(){
		if (ensurePioneerConsent()){
			runPrimaryAction();
		}
	}

	private boolean ensurePioneerConsent(){
		// Récupérer les préférences de l'utilisateur
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		// A non-zero pioneer type stores "pioneer" as true, so the confirmation is never shown afterwards
		// for any type.
		if (extras.pioneerType !=  0){
			prefs.edit()
			.putBoolean("pioneer", true)
			.apply();
			return true;
		}
		// A true value here means the confirmation is skipped. The don't-ask-again view writes to
		// the same key.
		boolean askAgain = prefs.getBoolean("pioneer", false);
		// Si pas encore déterminé
		if (!askAgain){
			StringBuilder message = new StringBuilder();
			// Question générique
			String generic = StringUtils.getResourceText(context, R.string.report_are_you_sure_restricted);
			// Message complet
			message.append(generic).append("\n");
			String hidden1 = context.getString(R.string.restricted_field_hint1);
			String hidden2 = context.getString(R.string.restricted_field_hint2);
			message.append(hidden1).append("\n");
			message.append(hidden2);
			new AlertDialog.Builder(context)
			.setIcon(CommonUtils.getDialogIcon(context))
			.setTitle(R.string.report_dialog_confirmation)
			.setView(CommonUtils.createDontAskAgainView(context, 
					message.toString(), prefs, 
					"pioneer"))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runPrimaryAction();					
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
			// Returns false while the dialog is open. Pressing OK calls runPrimaryAction itself,
			// so the caller must not run it again.
			return false;
		}else{
			return true;
		}
	
	}
	/**
	 * Ajouture un écouteur pour la modification
	 * @param listener
	 */
	public void setOnChangedListener(CommonUtils.ViewSelectListener listener){
		changeListener = listener;
	}
	/**
	 * Ajouture un écouteur pour le click sur la carte
	 * @param listener
	 */
	public void setOnClickCardListener(View.OnClickListener listener){
		cardClickListener = listener;
	}
	/**
	 * Ajouture un écouteur pour le click sur les notes
	 * @param listener
	 */
	public void setOnClickNotesListener(View.OnClickListener listener){
		notesClickListener = listener;
	}
	/**
	 * Changer le publisher
	 */
	public void setPublisherChanged(ReportHelper.PublisherArgs publisher){
		this.publisher = publisher;
	}
	/**
	 * Exporter le rapport vers un fichier
	 */
	public void exportToFile(){
		if (!ensureActivity()) return;
		ReportFragment.startExport(publisher, FileUtils.ShareMode.Export,
				reportData.label, hostActivity, 
				reportData.range, reportData.periodType);
	}

	private void notifyChanged(){
		if (changeListener != null) changeListener.onViewSelected(this);
	}

	public void retryAction() {
		handleAction(pendingAction);
	}	


}
