/*
 * Writes rows of named, typed values into the first sheet of a streamed Excel workbook, and reads
 * rows back from the first sheet of a workbook by header name. For writing, open builds the
 * workbook, fonts and styles, writeHeader fixes the header list and row 0, each addRow moves
 * currentRow down, the set methods place cells at the header's index, and save adds an auto filter
 * and column default styles before writing to the target stream. For reading, openTemplate loads
 * the sheet, builds headers from the text of row 0, and next walks currentRow down so the get
 * methods read cells by header index. Both modes share the headers, sheet and currentRow fields.
 */
package app.pdf;

import app.core.AppLog;
import app.model.Setting;
import app.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel Reader and Writer
 * 
 * Reads and writes the first sheet (index 0) of a workbook.
 * 
 */
public class ExcelSpreadsheetWriter implements SpreadsheetWriter {

	/**
	 * Built once per open from that workbook's fonts; a style belongs to the workbook that created
	 * it, so every open replaces all of them.
	 */
	private CellStyle headerStyle, textStyle, generalStyle, numberStyle, currencyStyle, percentStyle;


	private OutputStream output = null;

	private Sheet sheet = null;

	private Row currentRow = null;

	private Workbook workbook = null;

	/**
	 * Column names where list position equals column index; set methods use it without a null
	 * check, so writeHeader must run before any of them.
	 */
	private List headers = null;

	/**
	 * Returns the next column index so writes could be chained; the set methods ignore it.
	 */
	private int writeNumberCell(Row row, CellStyle style, int column, double value) {
		Cell cell = row.createCell(column);
		cell.setCellStyle(style);
		cell.setCellValue(value);
		return column + 1;
	}

	/**
	 * One slot per header, sized by writeHeader; it holds the last style written to each column so
	 * save can make it the column default.
	 */
	private CellStyle[] columnStyles = null;
	
	/**
	 * Calls before writeHeader or with a column past the header count are silently ignored.
	 */
	private void setColumnStyle(int column, CellStyle style) {
		if (columnStyles != null) {
			if (column < columnStyles.length)
				columnStyles[column] = style;
		}
	}

	private CellStyle createPercentStyle(Workbook workbook, Font font) {
		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		// The percent sign is a quoted literal, so the value is shown as given with no scaling by
		// 100, e.g. 42.4 displays as "42 %".
		style.setDataFormat(workbook.createDataFormat().getFormat("##0 \"%\""));
		style.setVerticalAlignment(CellStyle.ALIGN_GENERAL);
		return style;
	}

	private CellStyle createCurrencyStyle(Workbook workbook, Font font, String currencyLabel) {
		CellStyle currencyStyle = workbook.createCellStyle();
		currencyStyle.setFont(font);
		// The label is embedded as quoted literal text, e.g. 1234.5 with label EUR displays as
		// "1,234.50 EUR".
		currencyStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00 \"" + currencyLabel + "\""));
		currencyStyle.setVerticalAlignment(CellStyle.ALIGN_GENERAL);
		return currencyStyle;
	}

	private Row createRow(Sheet sheet, int heightInPoints, int rowIdx) {
		Row row = sheet.createRow(rowIdx);
		row.setHeightInPoints(heightInPoints);
		return row;
	}

	private CellStyle createTextStyle(Workbook workbook, Font font) {
		CellStyle textStyle = workbook.createCellStyle();
		textStyle.setFont(font);
		// Built-in "@" is the text format, so Excel keeps later edits in these cells as text.
		textStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
		textStyle.setVerticalAlignment(CellStyle.ALIGN_GENERAL);
		return textStyle;
	}

	private int writeStringCell(Row row, CellStyle style, int column, String value) {
		Cell cell = row.createCell(column);
		cell.setCellStyle(style);
		cell.setCellValue(value);
		return column + 1;
	}

	private void adjustHeaderWidths(Sheet sheet) {
		if (sheet != null && sheet.getRow(0) != null) {
			// Counts cells that exist; after writeHeader every header cell exists, so this equals
			// the header count.
			int cellCount = sheet.getRow(0).getPhysicalNumberOfCells();
			for (int column = 0; column < cellCount; column++) {
				adjustColumnWidth(sheet, column);
			}
		} else {
			AppLog.warnTagged("Speedy", "SpreadsheetWriter_Excel.adjustEntireHeaderWidths: no sheet (row) !");
		}
	}

	private void adjustColumnWidth(Sheet sheet, int column) {
		// Width is in 1/256ths of a character: header length plus 8, e.g. "Amount" gives (6 + 8) *
		// 256 = 3584.
		sheet.setColumnWidth(column, (sheet.getRow(0).getCell(column).toString().length() + 8) * 256);
	}

	private CellStyle createGeneralStyle(Workbook workbook, Font font) {
		CellStyle numberStyle = workbook.createCellStyle();
		numberStyle.setFont(font);
		numberStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("General"));
		numberStyle.setVerticalAlignment(CellStyle.ALIGN_GENERAL);
		return numberStyle;
	}

	private CellStyle createPlainStyle(Workbook workbook, Font font) {
		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		style.setDataFormat(HSSFDataFormat.getBuiltinFormat("General"));
		style.setVerticalAlignment(CellStyle.ALIGN_GENERAL);
		return style;
	}

	private CellStyle createHeaderStyle(Workbook workbook, Font font) {
		CellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setFont(font);
		headerStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("@"));
		headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		// The solid pattern is what makes the grey foreground colour visible; without it the fill
		// is not drawn.
		headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		headerStyle.setVerticalAlignment(CellStyle.ALIGN_GENERAL);
		return headerStyle;
	}

	/**************************************************************
	 * POI SpreadsheetWriter interface implementation
	 *************************************************************/

	@Override
	public void setString(String name, String stringvalue) {
		// A null becomes an empty text cell instead of reaching setCellValue.
		if (stringvalue == null)
			stringvalue = "";
		// Unknown names are dropped silently; indexOf returns the first match, so with duplicate
		// header names only the leftmost column is written.
		if (headers.contains(name)) {
			int column = headers.indexOf(name);
			writeStringCell(currentRow, textStyle, column, stringvalue);
			setColumnStyle(column, textStyle);
		}
	}

	@Override
	public void setCurrency(String name, double value) {
		if (headers.contains(name)) {
			int column = headers.indexOf(name);
			writeNumberCell(currentRow, currencyStyle, column, value);
			setColumnStyle(column, currencyStyle);
		}
	}

	@Override
	public void setDouble(String name, double doublevalue) {
		if (headers.contains(name)) {
			int column = headers.indexOf(name);
			writeNumberCell(currentRow, numberStyle, column, doublevalue);
			setColumnStyle(column, numberStyle);
		}
	}

	@Override
	public void setPercent(String name, double doublevalue) {
		if (headers.contains(name)) {
			int column = headers.indexOf(name);
			writeNumberCell(currentRow, percentStyle, column, doublevalue);
			setColumnStyle(column, percentStyle);
		}
	}

	@Override
	public void setInt(String name, int intvalue) {
		if (headers.contains(name)) {
			int column = headers.indexOf(name);
			// The int is widened to double, the only numeric type an Excel cell stores.
			writeNumberCell(currentRow, numberStyle, column, intvalue);
			setColumnStyle(column, numberStyle);
		}
	}

	@Override
	public void setLong(String name, long longvalue) {
		if (headers.contains(name)) {
			// Longs go in as text so values above 2^53 keep every digit that a double would lose;
			// the column then gets the text style.
			setString(name, Long.toString(longvalue));
		}
	}

	@Override
	public void save() throws IOException {
		// define auto filter on first row
		try {
			// Covers every row over all header columns, e.g. 3 headers and rows 0 to 10 give
			// A1:C11; any failure here is only logged so the workbook still gets written.
			CellRangeAddress filterRange = new CellRangeAddress(sheet.getFirstRowNum(), sheet.getLastRowNum(), 0, headers.size() - 1);
			sheet.setAutoFilter(filterRange);
		} catch (Throwable e1) {
			AppLog.warnTagged("Speedy", "SpreadsheetWriter_Excel.writeToOutputStream: " + "setAutoFilter failed with " + e1.getClass().toString() + " " + e1.getMessage());
			e1.printStackTrace();
		}
		// inject full column styles so new rows get the current styling
		for (int c = 0; c < columnStyles.length; c++) {
			// Only columns that received a value have a style; the others keep their existing
			// default.
			CellStyle columnStyle = columnStyles[c];
			if (columnStyle != null) {
				sheet.setDefaultColumnStyle(c, columnStyle);
			}
		}
		// The streamed workbook is serialised only here, so the filter and column styles must be
		// set first.
		workbook.write(output);
	}

	/**
	 * add a new empty row
	 * 
	 * @see app.pdf.SpreadsheetWriter#addRow()
	 */
	@Override
	public void addRow() {
		// Needs a current row, so writeHeader must run first; after the header at row 0 the first
		// data row is 1.
		currentRow = createRow(sheet, 16, currentRow.getRowNum() + 1);
	}

	/**
	 * start next row
	 */
	@Override
	public boolean next() {
		if (sheet == null)
			return false;

		// A last row index of 0 means the sheet holds at most the header row, so there is nothing
		// to read.
		if (sheet.getLastRowNum() == 0)
			return false;

		if (currentRow == null) {
			// Reached only when openTemplate found no row 0, so this yields false; otherwise
			// openTemplate already sits on the header and the first call moves to row 1.
			currentRow = sheet.getRow(0);
			return currentRow != null;
		} else {
			if (currentRow.getRowNum() < sheet.getLastRowNum()) {
				// A blank, undefined row inside the range returns null here and ends the
				// iteration.
				currentRow = sheet.getRow(currentRow.getRowNum() + 1);
				return currentRow != null;
			}
		}
		return false;
	}

	/**
	 * get column as string value
	 */
	@Override
	public String getString(String name, String defaultvalue) {
		int colindex = headers.indexOf(name); // find index of column
		if (colindex < 0)
			return defaultvalue;
		try {
			// A missing cell gives null and the resulting exception returns the default; numeric
			// cells read through toString, e.g. 5 becomes "5.0".
			return currentRow.getCell(colindex).toString();
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	/**
	 * get column as long value
	 */
	@Override
	public long getLong(String name, long defaultvalue) {
		int colindex = headers.indexOf(name); // find index of column
		if (colindex < 0)
			return defaultvalue;
		try {
			return Utility.parseLongOrDefault(currentRow.getCell(colindex).toString(), defaultvalue);
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	/**
	 * get column as int value
	 */
	@Override
	public int getInt(String name, int defaultvalue) {
		int colindex = headers.indexOf(name); // find index of column
		if (colindex < 0)
			return defaultvalue;

		double cellNumericValue;
		try {
			// Text or missing cells throw here, which yields the default.
			cellNumericValue = currentRow.getCell(colindex).getNumericCellValue();
		} catch (Exception e1) {
			return defaultvalue;
		}
		// The cast truncates toward zero, e.g. 3.9 gives 3 and -3.9 gives -3; values beyond the
		// int range clamp to its limits.
		return (int) cellNumericValue;
	}

	/**
	 * get column as double value
	 */
	@Override
	public double getDouble(String name, double defaultvalue) {
		int colindex = headers.indexOf(name); // find index of column
		if (colindex < 0)
			return defaultvalue;
		try {
			return currentRow.getCell(colindex).getNumericCellValue();
		} catch (Exception e1) {
			return defaultvalue;
		}
	}

	/**
	 * get column as boolean value
	 */
	@Override
	public boolean getBoolean(String name, boolean defaultvalue) {
		int colindex = headers.indexOf(name); // find index of column
		if (colindex < 0)
			return defaultvalue;
		try {
			Cell cell = currentRow.getCell(colindex);
			// The boolean is read from the cell's text, so a numeric or text cell is judged by its
			// string form.
			return Utility.isTrueValue(cell.toString());
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	@Override
	public void writeHeader(List headers) {
		// set headers and style
		this.headers = headers;
		currentRow = createRow(sheet, 16, 0);
		for (int column = 0; column < headers.size(); column++) {
			// Each element is cast to String, so a non-String header throws ClassCastException.
			writeStringCell(currentRow, headerStyle, column, (String) headers.get(column));
		}
		currentRow.setHeightInPoints(16);
		// Replaced on each call, dropping styles recorded for an earlier header.
		columnStyles = new CellStyle[headers.size()];
		adjustHeaderWidths(sheet);
	}

	@Override
	/**
	 * open Excel workbook as new target and optionally from template
	 * 
	 * Templates can be null for creating a new file completely new.
	 * 
	 * @param template input stream, may be null
	 * @param target output stream, must not be null
	 */
	public void open(InputStream template, OutputStream target) throws Exception {
		// SXSSF spills rows to temporary files in this directory, so it must exist; failure to
		// create it is only logged.
		String tmpDirectory = System.getProperty("java.io.tmpdir", ".");

		// check if we have a properly initialized tmpdir
		if (tmpDirectory != null) {
			File tmpDir = new File(tmpDirectory);
			if (!tmpDir.exists()) {
				if (!tmpDir.mkdirs()) {
					AppLog.error("SpreadsheetWriter_Excel.openFromStreamForReadAccess: Temporary directory does not exist and could not be created.");
				}
			}
		}

		XSSFWorkbook readonlyTemplate = null;
		if (template != null) {
			AppLog.debugTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: open template file as XSSFWorkbook...!");
			// The template is read fully into memory; its sheets become the base of the streamed
			// workbook.
			readonlyTemplate = new XSSFWorkbook(template);
		}

		AppLog.debugTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: create new target file as SXSSFWorkbook...!");
		// With a null template this starts an empty workbook; with one, new rows are added to the
		// template's sheets.
		workbook = new SXSSFWorkbook(readonlyTemplate);

		// Written to only by save.
		output = target;

		// define fonts and styles
		Font defaultBoldFont = workbook.createFont();
		defaultBoldFont.setFontHeightInPoints((short) 11);
		defaultBoldFont.setFontName("ARIAL");
		defaultBoldFont.setColor(IndexedColors.BLACK.getIndex());
		defaultBoldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);

		Font normalFont = workbook.createFont();
		normalFont.setFontHeightInPoints((short) 11);
		normalFont.setFontName("ARIAL");
		normalFont.setColor(IndexedColors.BLACK.getIndex());

		headerStyle = createHeaderStyle(workbook, defaultBoldFont);
		generalStyle = createPlainStyle(workbook, normalFont);
		numberStyle = createGeneralStyle(workbook, normalFont);
		textStyle = createTextStyle(workbook, normalFont);
		// The currency label is read once here, so later changes to the setting do not affect this
		// workbook.
		currencyStyle = createCurrencyStyle(workbook, normalFont, Setting.CURRENCY.getValue());
		percentStyle = createPercentStyle(workbook, normalFont);

		// get first sheet
		if (readonlyTemplate == null)
			workbook.createSheet();
		// Without a template a sheet is created just before, so index 0 exists.
		sheet = (SXSSFSheet) workbook.getSheetAt(0);

		// no sheet ??
		if (sheet == null) {
			AppLog.errorTagged("Speedy", "SpreadsheetWriter_Excel.openFile: template workbook has no sheets!! Please add 1 sheet!");
			throw new Exception("Excel template workbook has no sheets!");
		}

		// Reset so writeHeader must define the columns before any value is set.
		headers = null;
		AppLog.debugTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: done!");
	}

	@Override
	public void close() {
		// dispose deletes the temporary files the streamed workbook wrote.
		if (workbook instanceof SXSSFWorkbook)
			((SXSSFWorkbook) workbook).dispose();
	}

	/**
	 * @see app.pdf.SpreadsheetWriter#hasColumn(java.lang.String)
	 */
	@Override
	public boolean hasColumn(String name) {
		if (headers == null)
			return false;
		return headers.contains(name);
	}

	@Override
	/**
	 * open a workbook for reading its first sheet and header row
	 * 
	 * @param inputStream must not be null
	 */
	public void openTemplate(InputStream inputStream) throws Exception {
		AppLog.debugTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: open input file as XSSFWorkbook...!");
		// Reading uses a fully in-memory XSSF workbook that is not kept; output is cleared because
		// this mode is not meant to be saved.
		XSSFWorkbook inputWorkbook = new XSSFWorkbook(inputStream);
		output = null;

		// get first sheet
		sheet = inputWorkbook.getSheetAt(0);

		// no sheet ??
		if (sheet == null) {
			AppLog.warnTagged("Speedy", "SpreadsheetWriter_Excel.openFile: workbook has no sheets!!");
			throw new Exception("Excel template workbook has no sheets!");
		}
		headers = new ArrayList<String>();
		// The reader starts on the header row, so the first next call moves to row 1.
		currentRow = sheet.getRow(0);
		if (currentRow != null) {
			for (Cell cell : currentRow) {
				// Header names come from each cell's text in row 0, in the row's cell order.
				headers.add(cell.toString());
			}
		}
		AppLog.debugTagged("Speedy", "SpreadsheetWriter_Excel.openFromStreamForWriteAccess: done!");
	}

	/**
	 * Set table value of an object. Currently only Strings, Integers, Longs, and
	 * Double are supported.
	 * 
	 * @param name column name
	 * @param value object data
	 */
	@Override
	public void setValue(String name, Object value) {

		// A null becomes an empty text cell through setString.
		if (value == null)
			value = "";

		if (value instanceof String)
			setString(name, (String) value);
		else if (value instanceof Integer)
			setInt(name, ((Integer) value).intValue());
		else if (value instanceof Long)
			setLong(name, ((Long) value).longValue());
		else if (value instanceof Double)
			setDouble(name, ((Double) value).doubleValue());
		else {
			AppLog.warnTagged("Speedy", "SpreadsheetWriter_Excel.put: unsupported data type");
			return;
		}
	}

}
