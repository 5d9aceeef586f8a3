/*
 * Builds small PDF templates with OpenPDF, points the S-4 template preference at them and checks
 * how ReportShare.buildExportFile and the settings screen treat each one. makePdf is the shared
 * fixture: it lays out one text field per given name, so the same helper yields a fillable
 * template, one with unknown field names, or a plain page. The first test reads the filled copy
 * back through AcroFields and then expects null plus an explanatory dialog for the unknown
 * template. The second test feeds a plain page through the picker result and expects a refusal
 * with both template preferences left empty.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.service.common.DateUtils;
import com.service.common.preferences.MainPreferencesBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import files.FileUtils;

/** J11/J22: the user's S-4 PDF template is filled with OpenPDF, and a template without fields is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReportPdfTest {

	/** A one-page PDF; with field names, each becomes a text field of an AcroForm. */
	private static File makePdf(File dir, String name, String... fields) throws Exception {
		File file = new File(dir, name);
		Document document = new Document();
		// The writer has to be attached before document.open so that the page and the field
		// annotations go into the file stream.
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("S-4"));
		// Fields are stacked downward from y = 700 in 30-point steps, each 20 points tall, so
		// eight fields run from 700 down to 490 without overlapping.
		int y = 700;
		for (String field : fields) {
			TextField text = new TextField(writer, new Rectangle(50, y, 300, y + 20), field);
			writer.addAnnotation(text.getTextField());
			y -= 30;
		}
		// Closing the document finishes the PDF, including its form annotations.
		document.close();
		return file;
	}

	@Test
	public void s4TemplateIsFilledWithTheMonthReport() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = activity.getFilesDir();
		String[] names = new String[8];
		// The eight names come from consecutive resource ids starting at pdf_s4_normal_primary, so
		// this relies on those string resources having sequential generated ids.
		for (int i = 0; i < 8; i++) names[i] = activity.getString(R.string.pdf_s4_normal_primary + i);
		File template = makePdf(dir, "template.pdf", names);
		// commit() writes synchronously, so loadSettings below already sees the template path.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("prefReportS4File", template.getAbsolutePath()).commit();

		// Every count gets a distinct value (3, 1, 4, 2), so each assertion shows which field a
		// value was written to.
		ReportDao.GroupEntry entry = new ReportDao.GroupEntry();
		entry.label = "Ann";
		entry.range = new DateUtils.DateValue(2025, 2, 1);
		entry.placements = 3;
		entry.video = 1;
		entry.returnVisits = 4;
		entry.bibleStudies = 2;
		// The time is checked through stats.describe, so the expected text follows whatever that
		// method renders for 12 and 30.
		entry.stats.add(12, 30);
		ReportDao.ReportQuery query = new ReportDao.ReportQuery();
		File out = new File(dir, "out");
		// loadSettings reads the template path just stored, and the filled copy goes into the
		// folder named out under the files directory.
		Uri uri = ReportShare.buildExportFile(activity, entry, query, CardReport.loadSettings(activity),
				new FileUtils.FileSource(out.getAbsolutePath()));
		assertNotNull(uri);

		// The output name is S4_ followed by the entry's label.
		AcroFields fields = new PdfReader(new File(out, "S4_Ann.pdf").getAbsolutePath()).getAcroFields();
		assertEquals("Ann", fields.getField(activity.getString(R.string.pdf_s4_normal_row2)));
		assertEquals(entry.range.getLabel(activity), fields.getField(activity.getString(R.string.pdf_s4_normal_row1)));
		assertEquals("3", fields.getField(activity.getString(R.string.pdf_s4_normal_row3)));
		assertEquals("4", fields.getField(activity.getString(R.string.pdf_s4_normal_row4)));
		assertEquals("1", fields.getField(activity.getString(R.string.pdf_s4_normal_row5)));
		// Bible studies go into the primary field and the described time into the tertiary one,
		// rather than into row fields.
		assertEquals("2", fields.getField(activity.getString(R.string.pdf_s4_normal_primary)));
		assertEquals(entry.stats.describe(activity), fields.getField(activity.getString(R.string.pdf_s4_normal_tertiary)));

		// a template with fields the app does not know: no file, and an offer to send it in words
		File unknown = makePdf(dir, "unknown.pdf", "Name1");
		// This template's only field name matches none of the S-4 resource names.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefReportS4File", unknown.getAbsolutePath()).commit();
		// buildExportFile returns null, and the dialog it queues appears only after the main
		// looper is idled.
		assertNull(ReportShare.buildExportFile(activity, entry, query, CardReport.loadSettings(activity), new FileUtils.FileSource(out.getAbsolutePath())));
		shadowOf(Looper.getMainLooper()).idle();
		// The expected text is reportMessage formatted with reportMessageParam, the offer to send
		// the report as text.
		assertEquals(activity.getString(R.string.reportMessage, activity.getString(R.string.reportMessageParam)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void templateWithoutFormFieldsIsRefused() throws Exception {
		// Built directly rather than from the drawer, since only its activity-result handling is
		// exercised.
		MainPreferencesBase activity = Robolectric.buildActivity(MainPreferencesBase.class).setup().get();
		File plain = makePdf(activity.getFilesDir(), "plain.pdf");
		// the template picked in the report settings comes back as the result of request 34
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 34);
		// Robolectric pairs this result with the intent just started, so the activity handles it
		// as its own pending request 34.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plain)));
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(activity.getString(R.string.noFormFields), shadowOf(dialog).getMessage().toString());
		// Neither stored form of the template, path or Uri, is kept for the refused file.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefReportS4File", ""));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefReportS4Uri", ""));
	}
}
