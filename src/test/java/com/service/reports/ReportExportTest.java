/*
 * Seeds two day records in the current month through ReportDao, starts MainActivity under
 * Robolectric and waits until the reports fragment's CardReport has its data. It then triggers the
 * spreadsheet export and reads the resulting workbook back with Apache POI. Both waits poll: the
 * first drains the main looper until reportData is set, and the second keeps trying to open the
 * file until the background writer has produced a readable workbook.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import files.FileUtils;

/** J11: the month's list exported from the report card (attachment option 702) as an .xlsx of its day records. */
@RunWith(RobolectricTestRunner.class)
public class ReportExportTest {

	@Test
	public void monthListExportHoldsTheDayRecords() throws Exception {
		ReportHelper.PublisherArgs publisher = new ReportHelper.PublisherArgs(0, "", true);
		DateUtils.DateValue month = DateUtils.today();
		// The DAO is opened before the inserts and closed again before the activity that reads the
		// same database is built.
		ReportDao dao = new ReportDao(RuntimeEnvironment.getApplication(), false, publisher);
		dao.open();
		// Day 1 gets 2 and day 2 gets 1 in the second argument, which is the value the hours
		// column later shows, so both the newest-first order and the total of 3 can be told apart.
		dao.addService(new DateUtils.DateValue(month.year, month.month, 1), 2, 0, 0L, 0, 0, 0, 0, 0, "");
		dao.addService(new DateUtils.DateValue(month.year, month.month, 2), 1, 0, 0L, 0, 0, 0, 0, 0, "");
		dao.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CardReport report = null;
		// Up to 20 rounds of idling plus a 50 ms sleep wait for the card's data; if it never
		// arrives, report stays null and the test fails with a NullPointerException at
		// exportToFile.
		for (int i = 0; i < 20 && report == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof ReportsFragment && ((CardReport) f.getView().findViewById(R.id.cardViewReport)).reportData != null) {
					report = f.getView().findViewById(R.id.cardViewReport);
				}
			}
		}

		// Only starts the export; the file is not yet there when this returns, hence the polling
		// below.
		report.exportToFile();
		// written on a worker thread into the export folder, named after the publisher
		File file = new File(FileUtils.getFileSource(activity).getFile(), FileUtils.toFileName(report.reportData.label) + ".xlsx");
		Workbook book = null;
		// A read-only open fails while the file is missing or only partly written, so any
		// exception counts as not ready; 300 tries of 100 ms allow roughly 30 seconds.
		for (int i = 0; i < 300 && book == null; i++) {
			Thread.sleep(100);
			try {
				book = WorkbookFactory.create(file, null, true);
			} catch (Exception notYet) {
				book = null;
			}
		}
		Sheet sheet = book.getSheetAt(0);
		int hours = -1;
		// Row 1 is the header row, and the hours column is found by its localized legend rather
		// than by a fixed index.
		for (int c = 0; c < sheet.getRow(1).getLastCellNum(); c++) {
			if (activity.getString(R.string.tally_hours_legend).equals(sheet.getRow(1).getCell(c).getStringCellValue())) hours = c;
		}
		assertTrue(hours >= 0);
		// one row per day record from row 2, the latest first
		Row first = sheet.getRow(2), second = sheet.getRow(3);
		// Row 2 is day 2 with 1 hour and row 3 is day 1 with 2 hours; the summary row after them
		// holds a formula, so it has to be evaluated to give 1 + 2 = 3.
		assertEquals(1.0, first.getCell(hours).getNumericCellValue(), 0);
		assertEquals(2.0, second.getCell(hours).getNumericCellValue(), 0);
		// the summary row after them adds up every record
		assertEquals(3.0, book.getCreationHelper().createFormulaEvaluator().evaluate(sheet.getRow(4).getCell(hours)).getNumberValue(), 0);
	}
}
