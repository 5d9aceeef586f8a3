package sheets;

import android.database.Cursor;

import spreadsheet.SheetReader.Worksheet;
import spreadsheet.SheetReader.Worksheet.RowInfo;
import spreadsheet.SheetReader.Worksheet.RowWriter;

/**
 * Lets a list export change its sheet; column is the cursor column, index the sheet column.
 */
public interface SheetListener {
	/** Before the records, with the title row's writer. */
	void onBegin(Worksheet worksheet, Cursor table, int columnCount, int rowCount, RowWriter defaultRow);

	/** Before each value of a record. */
	void onRow(Worksheet worksheet, Cursor table, int column, RowInfo row, RowWriter writer);

	/** For each value; true when it was written here. */
	boolean onCell(Worksheet worksheet, Cursor table, int column, int index, RowWriter writer);
}
