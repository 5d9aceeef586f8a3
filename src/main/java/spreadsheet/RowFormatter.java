package spreadsheet;

import android.database.Cursor;

/**
 * Lets an export change its sheet: column is the cursor column, index the sheet column.
 */
public interface RowFormatter {
	/** Called for each title cell before the records are written. */
	void prepareCell(SheetReader.Worksheet worksheet, Cursor cursor, int index, SheetReader.Worksheet.Cell cell, SheetReader.Worksheet.Row row);

	/** Called for each value of a record; true when the value is not to be written (or was written here). */
	boolean shouldSkip(SheetReader.Worksheet worksheet, Cursor cursor, int column, int index, SheetReader.Worksheet.Row row);

	/** Called for each cell of the summary row after the records. */
	void writeCell(SheetReader.Worksheet worksheet, Cursor cursor, int column, int index, SheetReader.Worksheet.Row row);
}
