/*
 * Wraps an Apache POI workbook for import and export: read or open replaces the workbook,
 * getWorksheet hands out one cached Worksheet per sheet index, and write or save emits it.
 * Worksheet gives access to rows and cells through small wrapper classes. Row reads typed values
 * and writes text, numbers and SUM formulas, and Cell carries a value plus a CellStyle that
 * becomes a POI style on demand. Column formats set through getColumn are not applied when set;
 * write stamps them onto every existing cell of that column.
 */
package spreadsheet;

import android.content.Context;
import android.net.Uri;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import files.FileUtils;

/**
 * A workbook (.xlsx, or .xls when read) over Apache POI: read, change cells, write.
 */
public class SheetReader {
	/**
	 * read replaces this, and Worksheet wrappers made earlier keep pointing at the old workbook's
	 * sheets, which is why read clears the cache.
	 */
	private Workbook workbook;
	/**
	 * Keyed by sheet index; write walks only this cache to apply column formats, so a sheet never
	 * fetched through getWorksheet gets none.
	 */
	private final Map<Integer, Worksheet> worksheets = new HashMap<Integer, Worksheet>();

	/** A new empty .xlsx workbook. */
	public SheetReader() {
		workbook = new XSSFWorkbook();
	}

	/** Reads a .xls or .xlsx workbook from the stream (which is not closed). */
	public boolean read(InputStream stream) throws IOException {
		workbook = WorkbookFactory.create(stream);
		worksheets.clear();
		// The result is always true; failures come out as exceptions from WorkbookFactory.
		return true;
	}

	public boolean open(Context context, Uri uri) throws IOException {
		InputStream stream = FileUtils.openInput(context, uri);
		// The stream is closed here even when reading throws.
		try {
			return read(stream);
		} finally {
			FileUtils.closeQuietly(stream);
		}
	}

	/** Writes the workbook as .xlsx to the stream (which is not closed). */
	public void write(OutputStream stream) throws IOException {
		// Column formats are stamped onto cells at every write, so formats set after one write are
		// picked up by the next.
		for (Worksheet worksheet : worksheets.values()) {
			worksheet.applyColumns();
		}
		workbook.write(stream);
	}

	public boolean save(Context context, Uri uri) throws IOException {
		OutputStream stream = FileUtils.openOutput(context, uri);
		try {
			write(stream);
			return true;
		} finally {
			FileUtils.closeQuietly(stream);
		}
	}

	public String[] getSheetNames() {
		String[] names = new String[workbook.getNumberOfSheets()];
		for (int i = 0; i < names.length; i++) {
			names[i] = workbook.getSheetName(i);
		}
		return names;
	}

	/** The sheet at index; missing sheets up to it are added. */
	public Worksheet getWorksheet(int index) {
		Worksheet worksheet = worksheets.get(index);
		if (worksheet == null) {
			// Creating every missing sheet up to index keeps indexes dense: asking for 2 on a
			// one-sheet workbook adds sheets 1 and 2.
			while (workbook.getNumberOfSheets() <= index) {
				workbook.createSheet();
			}
			// The wrapper is cached, so its column settings and style cache persist across calls
			// for the same index.
			worksheet = new Worksheet(workbook.getSheetAt(index));
			worksheets.put(index, worksheet);
		}
		return worksheet;
	}

	/** A number format such as "0.00". */
	public static class NumberFormat {
		public final String pattern;

		public NumberFormat(String pattern) {
			this.pattern = pattern;
		}
	}

	public static class Alignment {
		public enum Position {Left, Center, Right}

		public final Position position;

		public Alignment(Position position) {
			this.position = position;
		}
	}

	/** The look of a cell: indent, number format, alignment. */
	public static class CellStyle {
		public int indent;
		public NumberFormat format;
		public Alignment alignment;
		public boolean bold;
	}

	public static class Style extends CellStyle {
	}

	/** A column's settings; format is a built-in POI data format index (1 = "0"). */
	public static class Column {
		/**
		 * 0 means unset and applyColumns skips it; other values are cast to short when applied.
		 */
		public int format;
	}

	public class Worksheet {
		private final Sheet sheet;
		private final Map<Integer, Column> columns = new HashMap<Integer, Column>();
		/**
		 * Keyed by the CellStyle object itself, which does not override equals or hashCode. Two
		 * Styles with equal fields therefore get separate POI styles, and edits made to a Style
		 * after its first use are not seen.
		 */
		private final Map<CellStyle, org.apache.poi.ss.usermodel.CellStyle> poiStyles = new HashMap<CellStyle, org.apache.poi.ss.usermodel.CellStyle>();
		/**
		 * defaultStyle() returns this same object every time, so it is shared by every caller.
		 */
		private final Style defaultStyle = new Style();

		Worksheet(Sheet sheet) {
			this.sheet = sheet;
		}

		public Row rowAt(int index) {
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(index);
			// Missing rows are created, so even a read through rowAt adds an empty row to the
			// sheet.
			return new Row(row != null ? row : sheet.createRow(index));
		}

		/** The rows after the first one, which holds the column titles. */
		public Iterable<Row> getRows() {
			List<Row> rows = new ArrayList<Row>();
			// Starting at 1 skips the title row, and rows POI has no record of are left out, so
			// gaps produce no empty entries.
			for (int i = 1; i <= sheet.getLastRowNum(); i++) {
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
				if (row != null) {
					rows.add(new Row(row));
				}
			}
			return rows;
		}

		/** The number of rows after the title row. */
		public int getRowCount() {
			// Counts existing rows rather than using getLastRowNum: with rows 0, 1 and 3 present,
			// the result is 2.
			int count = 0;
			for (Iterator<Row> it = getRows().iterator(); it.hasNext(); it.next()) {
				count++;
			}
			return count;
		}

		public void setCellValue(int row, int column, String value) {
			rowAt(row).text(column, value);
		}

		public void setInteger(int row, int column, int value) {
			rowAt(row).count(column, value);
		}

		public Column getColumn(int index) {
			Column column = columns.get(index);
			// Created on first request so callers can set format directly on the returned object.
			if (column == null) {
				column = new Column();
				columns.put(index, column);
			}
			return column;
		}

		/** Width in characters. */
		public void setColumnWidth(int index, float characters) {
			// POI measures width in 1/256 of a character, capped at 255 characters: 12.5 becomes
			// 3200, and anything past 255 is clamped to 65280.
			sheet.setColumnWidth(index, Math.min(255 * 256, (int) (characters * 256)));
		}

		void applyColumns() {
			for (Map.Entry<Integer, Column> entry : columns.entrySet()) {
				// Every existing cell of the column gets this style, replacing any style set
				// through Cell.style; setDefaultColumnStyle covers cells without their own style.
				if (entry.getValue().format != 0) {
					org.apache.poi.ss.usermodel.CellStyle style = workbook.createCellStyle();
					style.setDataFormat((short) entry.getValue().format);
					sheet.setDefaultColumnStyle(entry.getKey(), style);
					for (org.apache.poi.ss.usermodel.Row row : sheet) {
						org.apache.poi.ss.usermodel.Cell cell = row.getCell(entry.getKey());
						if (cell != null) {
							cell.setCellStyle(style);
						}
					}
				}
			}
		}

		public Style defaultStyle() {
			return defaultStyle;
		}

		public Style newStyle() {
			return new Style();
		}

		public Style deriveStyle(CellStyle base) {
			// Copies the fields into a new Style, which gets its own POI style when used, so it
			// can be changed without touching base.
			Style style = new Style();
			style.indent = base.indent;
			style.format = base.format;
			style.alignment = base.alignment;
			style.bold = base.bold;
			return style;
		}

		public NumberFormat numberFormat(String pattern) {
			return new NumberFormat(pattern);
		}

		/** A cell not yet in a row; addCell places it. */
		public Cell createCell() {
			// The null cell and the column of -1 mark it as detached: its value and style are only
			// stored until Row.addCell attaches it.
			return new Cell(null, -1);
		}

		/** Joins the cells from (firstRow, firstColumn) to (lastRow, lastColumn) into one. */
		public void mergeCells(int firstRow, int firstColumn, int lastRow, int lastColumn) {
			// Negative starts and single-cell ranges return without merging.
			if (firstRow < 0 || firstColumn < 0 || (firstRow == lastRow && firstColumn == lastColumn)) {
				return;
			}
			CellRangeAddress range = new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
			// A range overlapping any existing merge is dropped whole, so the first merge over an
			// area wins.
			for (CellRangeAddress merged : sheet.getMergedRegions()) {
				if (merged.intersects(range)) {
					return;
				}
			}
			sheet.addMergedRegion(range);
		}

		org.apache.poi.ss.usermodel.CellStyle toPoi(CellStyle style) {
			// One POI style is created per CellStyle object and then reused for every cell styled
			// with it.
			org.apache.poi.ss.usermodel.CellStyle poi = poiStyles.get(style);
			if (poi == null) {
				poi = workbook.createCellStyle();
				// Only properties that are set are copied, so a fresh Style yields a POI style
				// with the workbook defaults.
				if (style.indent > 0) {
					poi.setIndention((short) style.indent);
				}
				if (style.format != null) {
					// createDataFormat().getFormat returns the pattern's index, registering the
					// pattern first when the workbook lacks it.
					poi.setDataFormat(workbook.createDataFormat().getFormat(style.format.pattern));
				}
				if (style.alignment != null) {
					poi.setAlignment(style.alignment.position == Alignment.Position.Right ? HorizontalAlignment.RIGHT
							: style.alignment.position == Alignment.Position.Center ? HorizontalAlignment.CENTER : HorizontalAlignment.LEFT);
				}
				if (style.bold) {
					// Bold gets a new font each time a new POI style is made; the font's other
					// settings keep their defaults.
					org.apache.poi.ss.usermodel.Font font = workbook.createFont();
					font.setBold(true);
					poi.setFont(font);
				}
				poiStyles.put(style, poi);
			}
			return poi;
		}

		/** One cell; columnIndex is its column, or -1 while it is in no row. */
		public class Cell {
			org.apache.poi.ss.usermodel.Cell cell;
			public int columnIndex;
			public CellStyle style;
			private Object value;

			Cell(org.apache.poi.ss.usermodel.Cell cell, int columnIndex) {
				this.cell = cell;
				this.columnIndex = columnIndex;
			}

			void setValue(Object value) {
				this.value = value;
				// A detached cell keeps the value in the field so addCell can write it later.
				if (cell == null) {
					return;
				}
				// Every Number is stored as a double, so an int count goes in as its double value.
				if (value instanceof Number) {
					cell.setCellValue(((Number) value).doubleValue());
				} else if (value != null) {
					cell.setCellValue(value.toString());
				} else {
					// null blanks the cell rather than writing any text.
					cell.setBlank();
				}
			}

			/** Gives the cell this style. */
			public Cell style(CellStyle style) {
				this.style = style;
				// A detached cell only records the style; addCell applies it once the POI cell
				// exists.
				if (cell != null && style != null) {
					cell.setCellStyle(toPoi(style));
				}
				return this;
			}

			/** Puts this cell's value into target (text is appended on a new line) and returns target. */
			public Cell setCell(Cell target) {
				if (target == null) {
					return this;
				}
				Object joined = value;
				// Text is appended below the target's text, a number replaces the target's value,
				// and a null value keeps it. For example, target A with this B gives A and B on
				// two lines, while target A with this 5 gives 5.
				if (target.value != null && value != null && !(value instanceof Number)) {
					joined = target.value + "\n" + value;
				} else if (value == null) {
					joined = target.value;
				}
				target.setValue(joined);
				return target;
			}
		}

		/** A row; rowIndex is the index of the row in the sheet. */
		public class Row {
			final org.apache.poi.ss.usermodel.Row row;
			public int rowIndex;

			Row(org.apache.poi.ss.usermodel.Row row) {
				this.row = row;
				// Read once at construction; getRowNumber reads POI directly instead.
				this.rowIndex = row.getRowNum();
			}

			public int getRowNumber() {
				return row.getRowNum();
			}

			private org.apache.poi.ss.usermodel.Cell poiCell(int column) {
				org.apache.poi.ss.usermodel.Cell cell = row.getCell(column);
				// Getting a cell also creates it, so reading through cell() leaves a blank cell in
				// the row.
				return cell != null ? cell : row.createCell(column);
			}

			public Cell cell(int column) {
				return new Cell(poiCell(column), column);
			}

			public Cell text(int column, String value) {
				Cell cell = cell(column);
				cell.setValue(value);
				return cell;
			}

			public Cell number(int column, double value) {
				Cell cell = cell(column);
				cell.setValue(value);
				return cell;
			}

			public Cell count(int column, int value) {
				Cell cell = cell(column);
				cell.setValue(value);
				return cell;
			}

			/** A total: the sum of the column from firstRow to lastRow (row indexes of the sheet). */
			public Cell span(int column, int firstRow, int lastRow) {
				Cell cell = cell(column);
				// Formula rows are 1-based while the arguments are 0-based, and min and max let
				// the bounds come in either order: column 2 with rows 4 and 1 gives SUM(C2:C5).
				String letter = CellReference.convertNumToColString(column);
				cell.cell.setCellFormula("SUM(" + letter + (Math.min(firstRow, lastRow) + 1) + ":" + letter + (Math.max(firstRow, lastRow) + 1) + ")");
				return cell;
			}

			/** Places a cell made by createCell at the end of the row (or at its own column). */
			public void addCell(Cell cell) {
				if (cell.columnIndex < 0) {
					// getLastCellNum is one past the last cell, or -1 on an empty row, so the cell
					// goes right after the last one, or to column 0: a row with cells 0 to 2
					// places it at 3.
					cell.columnIndex = Math.max(row.getLastCellNum(), 0);
				}
				cell.cell = poiCell(cell.columnIndex);
				// Writes the value stored while the cell was detached, now that a POI cell exists;
				// the style is reapplied for the same reason.
				cell.setValue(cell.value);
				if (cell.style != null) {
					cell.style(cell.style);
				}
			}

			public String getString(int column, String defaultValue) {
				org.apache.poi.ss.usermodel.Cell cell = row.getCell(column);
				if (cell == null || cell.getCellType() == CellType.BLANK) {
					return defaultValue;
				}
				// DataFormatter renders the value as it displays, number and date formats
				// included, and the result is trimmed.
				String text = new DataFormatter().formatCellValue(cell);
				return text == null ? defaultValue : text.trim();
			}

			public int getInt(int column, int defaultValue) {
				org.apache.poi.ss.usermodel.Cell cell = row.getCell(column);
				if (cell == null) {
					return defaultValue;
				}
				if (cell.getCellType() == CellType.NUMERIC) {
					// The cast drops the fraction: 3.9 gives 3.
					return (int) cell.getNumericCellValue();
				}
				try {
					// Text and blank cells fall back to parsing the formatted string: 12 parses,
					// while empty or non-numeric text gives defaultValue.
					return Integer.parseInt(getString(column, "").trim());
				} catch (NumberFormatException e) {
					return defaultValue;
				}
			}

			/** The date of a date-formatted cell, or null. */
			public Date getDate(int column) {
				org.apache.poi.ss.usermodel.Cell cell = row.getCell(column);
				// Only numeric cells with a date format count; a date typed as text gives null.
				if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
					return cell.getDateCellValue();
				}
				return null;
			}
		}

		/** The sheet row of the record being written. */
		public class RowInfo {
			public final int index;

			public RowInfo(int index) {
				// index is final, so each RowInfo describes one row, and another row needs a new
				// instance.
				this.index = index;
			}
		}

		/** Writes the cells of one record row; index is the column being written. */
		public class RowWriter {
			private final Row row;
			/**
			 * Public and mutable, and nothing here changes it, so the caller keeps it on the
			 * column being written.
			 */
			public int index;

			public RowWriter(Row row) {
				this.row = row;
			}

			public Cell writeText(int column, String text) {
				// Goes through Row.text, so the POI cell is created when missing.
				return row.text(column, text);
			}
		}
	}
}
