/*
 * Exposes a list of ServiceRecord rows through the Android Cursor interface, one record per row,
 * with the fifteen columns named in the constructor. The ListCursor base holds the current
 * position in rowIndex, and each getter casts rows.get(rowIndex) to ServiceRecord and picks a
 * field by column index. Columns 0 to 10 are numbers, readable through getInt, getLong and
 * getString. Columns 11 to 14 are note text, read only through getString, and isNull reports them
 * null when the field is null. The other numeric getters, getBlob and copyStringToBuffer return
 * zero or empty values.
 */
package com.service.reports;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import com.service.reports.ReportDao.ServiceRecord;
import cursors.ListCursor;

public class ReportCursor extends ListCursor {

	/**
	 * Kept beside the list passed to super because every getter reads it directly. Each element
	 * must be a ServiceRecord, or the casts throw ClassCastException.
	 */
	private List rows;
	
	public ReportCursor(List rows) {
		super(rows);

		this.rows = rows;
        // The position of each name in columnNames is the index the getters switch on. Reordering
        // these names without changing the switches returns the wrong fields.
        columnNames = new ArrayList<String>();

		/* 0 */ columnNames.add(BaseColumns._ID);
		/* 1 */ columnNames.add("Year");
		/* 2 */ columnNames.add("Month");
		/* 3 */ columnNames.add("Miles");
		/* 4 */ columnNames.add("Placements");
		/* 5 */ columnNames.add("Video");
		/* 6 */ columnNames.add("ReturnVisits");
		/* 7 */ columnNames.add("BibleStudies");
		/* 8 */ columnNames.add("Hours");
		/* 9 */ columnNames.add("Minutes");	
		/* 10 */ columnNames.add("PioneerReport");
		/* 11 */ columnNames.add("Notes");
		/* 12 */ columnNames.add("NotesPredication");
		/* 13 */ columnNames.add("NotesCredits");
		/* 14 */ columnNames.add("NotesOthers");
	}
	@Override public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {}

	@Override
	public byte[] getBlob(int columnIndex) {
        return new byte[0];
	}

    @Override
    public double getDouble(int column) {
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
	public int getInt(int columnIndex) {
		// Unknown columns do not touch the current row
		if (columnIndex < 0 || columnIndex > 10) return 0;
		// rowIndex must be a valid position in rows, or List.get throws IndexOutOfBoundsException.
		// The note columns 11 to 14 never get here, so getInt on them returns 0.
		ServiceRecord item = (ServiceRecord)rows.get(rowIndex);
		switch (columnIndex) {
			// The cast to int keeps only the low 32 bits when id is wider than int. getLong
			// returns id without this cast.
			case 0: return (int)item.id;
			case 1: return item.year;
			case 2: return item.month;
			case 3: return item.miles;
			case 4: return item.placements;
			case 5: return item.video;
			case 6: return item.returnVisits;
			case 7: return item.bibleStudies;
			case 8: return item.hours;
			case 9: return item.minutes;
			case 10: return item.pioneerReport;
		}
		return 0;
	}

	@Override
	public long getLong(int columnIndex) {
		// Unknown columns do not touch the current row
		if (columnIndex < 0 || columnIndex > 10) return 0;
		ServiceRecord item = (ServiceRecord)rows.get(rowIndex);
		switch (columnIndex) {
			case 0: return item.id;
			case 1: return item.year;
			case 2: return item.month;
			case 3: return item.miles;
			case 4: return item.placements;
			case 5: return item.video;
			case 6: return item.returnVisits;
			case 7: return item.bibleStudies;
			case 8: return item.hours;
			case 9: return item.minutes;
			case 10: return item.pioneerReport;
		}
		return 0;
	}

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
	public String getString(int columnIndex) {
		// isNull is false for columns 0 to 10, so numbers become text through String.valueOf. For
		// a null note, such as notes at column 11, getString returns null instead of the text
		// "null".
		if (!isNull(columnIndex)) {
			// Unknown columns do not touch the current row
			if (columnIndex < 0 || columnIndex > 14) return null;
			ServiceRecord item = (ServiceRecord)rows.get(rowIndex);
			switch (columnIndex) {
				case 0: return String.valueOf(item.id);
				case 1: return String.valueOf(item.year);
				case 2: return String.valueOf(item.month);
				case 3: return String.valueOf(item.miles);
				case 4: return String.valueOf(item.placements);
				case 5: return String.valueOf(item.video);
				case 6: return String.valueOf(item.returnVisits);
				case 7: return String.valueOf(item.bibleStudies);
				case 8: return String.valueOf(item.hours);
				case 9: return String.valueOf(item.minutes);
				case 10: return String.valueOf(item.pioneerReport);
				case 11: return String.valueOf(item.notes);
				case 12: return String.valueOf(item.notesPredication);
				case 13: return String.valueOf(item.notesCredits);
				case 14: return String.valueOf(item.notesOthers);
			}
		}
		return null;
	}

	/**
	 * Types come from the column index alone and ignore the row's values. A null note still
	 * reports FIELD_TYPE_STRING, and any index outside 0 to 14 reports FIELD_TYPE_NULL.
	 */
	@Override
	public int getType(int columnIndex) {

		switch (columnIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10: return Cursor.FIELD_TYPE_INTEGER;
			case 11:
			case 12:
			case 13:
			case 14: return Cursor.FIELD_TYPE_STRING;
		}
		return Cursor.FIELD_TYPE_NULL;
	}

	/**
	 * Only columns 11 to 14 read the current row. Numeric columns and out-of-range indexes are
	 * never null here.
	 */
	@Override
	public boolean isNull(int columnIndex) {
		switch (columnIndex) {
			case 11: return ((ServiceRecord)rows.get(rowIndex)).notes == null;
			case 12: return ((ServiceRecord)rows.get(rowIndex)).notesPredication == null;
			case 13: return ((ServiceRecord)rows.get(rowIndex)).notesCredits == null;
			case 14: return ((ServiceRecord)rows.get(rowIndex)).notesOthers == null;
		}
		return false;
	}
}
