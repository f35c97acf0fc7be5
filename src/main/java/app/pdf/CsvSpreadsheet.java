/*
 * Implements SpreadsheetWriter over CSV text, either writing rows or reading them back by column
 * name. Writing runs open, writeHeader, then addRow followed by setters for each row, then save
 * and close; the list given to writeHeader fixes the position each setter looks up by name.
 * Reading runs openTemplate, which takes the first line as the headers, then next for each row,
 * with the getters returning their defaults for absent or unparsable cells. Both paths share the
 * headers field, so a writeHeader call replaces headers that a template read set.
 */
package app.pdf;

import app.core.AppLog;
import app.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * CSV Reader and Writer
 * 
 * The first line holds the column headers. Files are written and read as ISO-8859-1, separated by
 * semicolons. A row set with the setters is written when the next row is added or on save.
 * 
 */
public class CsvSpreadsheet implements SpreadsheetWriter {

	private static final String CHARSET = "ISO-8859-1";

	/**
	 * Up to six decimals and no trailing zeros: 12.5 gives "12.5", 3.0 gives "3", 0.1234567 gives
	 * "0.123457". The decimal separator comes from the default locale, as DecimalFormat(String)
	 * uses its symbols.
	 */
	private final DecimalFormat numberFormat = new DecimalFormat("0.######");

	private CsvListWriter writer = null;

	private CsvListReader reader = null;

	/**
	 * Column names in order; a name's index is its cell position in currentRow and readRow. Null
	 * after open until writeHeader runs.
	 */
	private List headers = null;

	/**
	 * The row being filled, sized to the headers; null when no row is pending, and setters then do
	 * nothing.
	 */
	private String[] currentRow = null;

	/**
	 * The row last returned by next; null before the first call and after the end of input.
	 */
	private List<String> readRow = null;

	private void setCell(String name, String value) {
		// Names that are not headers are ignored without notice.
		if (currentRow != null && headers.contains(name)) {
			// indexOf finds the first match, so with duplicate header names only the first such
			// column is filled.
			currentRow[headers.indexOf(name)] = value;
		}
	}

	private void writePendingRow() throws IOException {
		if (currentRow != null) {
			// Cells never set are still null in the array.
			writer.write(Arrays.asList(currentRow));
			// Clearing it keeps a later save or addRow from writing the same row a second time.
			currentRow = null;
		}
	}

	@Override
	public void setString(String name, String value) {
		setCell(name, value == null ? "" : value);
	}

	@Override
	public void setCurrency(String name, double currencyvalue) {
		// Currency uses the same format, so 19.9 is written as "19.9", not "19.90".
		setCell(name, numberFormat.format(currencyvalue));
	}

	@Override
	public void setInt(String name, int intvalue) {
		setCell(name, Integer.toString(intvalue));
	}

	@Override
	public void setPercent(String name, double percentvalue) {
		setCell(name, numberFormat.format(percentvalue));
	}

	@Override
	public void setLong(String name, long longvalue) {
		setCell(name, Long.toString(longvalue));
	}

	@Override
	public void setDouble(String name, double doublevalue) {
		setCell(name, numberFormat.format(doublevalue));
	}

	@Override
	public void setValue(String name, Object value) {
		// Null is written as an empty text cell.
		if (value == null)
			value = "";

		// Only String, Integer, Long and Double are handled; other types such as Float or Boolean
		// leave the cell unchanged and only log a warning.
		if (value instanceof String)
			setString(name, (String) value);
		else if (value instanceof Integer)
			setInt(name, ((Integer) value).intValue());
		else if (value instanceof Long)
			setLong(name, ((Long) value).longValue());
		else if (value instanceof Double)
			setDouble(name, ((Double) value).doubleValue());
		else
			AppLog.warnTagged("Speedy", "SpreadsheetWriter_CSV.put: unsupported data type");
	}

	/**
	 * @return the text of the column in the current row, null if there is none
	 */
	private String getCell(String name) {
		if (headers == null || readRow == null)
			return null;
		// A short row with fewer cells than headers gives null for its missing tail, so the
		// getters fall back to their defaults.
		int colindex = headers.indexOf(name);
		if (colindex < 0 || colindex >= readRow.size())
			return null;
		return readRow.get(colindex);
	}

	@Override
	public String getString(String name, String defaultvalue) {
		String value = getCell(name);
		return value == null ? defaultvalue : value;
	}

	@Override
	public long getLong(String name, long defaultvalue) {
		return Utility.parseLongOrDefault(getCell(name), defaultvalue);
	}

	@Override
	public int getInt(String name, int defaultvalue) {
		return Utility.parseIntOrDefault(getCell(name), defaultvalue);
	}

	@Override
	public double getDouble(String name, double defaultvalue) {
		return Utility.parseDoubleOrDefault(getCell(name), defaultvalue);
	}

	@Override
	public boolean getBoolean(String name, boolean defaultvalue) {
		String value = getCell(name);
		// Only a missing cell gives the default; a present cell, even an empty one, is judged by
		// Utility.isTrueValue.
		return value == null ? defaultvalue : Utility.isTrueValue(value);
	}

	@Override
	public void addRow() throws IOException {
		writePendingRow();
		// Needs writeHeader first, since headers.size() sets the row width.
		currentRow = new String[headers.size()];
	}

	/**
	 * The template is not used, a CSV file is always written from scratch.
	 */
	@Override
	public void open(InputStream template, OutputStream target) throws Exception {
		// Headers are reset, so writeHeader must run before addRow; a list left from openTemplate
		// is dropped.
		writer = new CsvListWriter(new OutputStreamWriter(target, CHARSET), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
		headers = null;
	}

	@Override
	public void openTemplate(InputStream template) throws Exception {
		reader = new CsvListReader(new InputStreamReader(template, CHARSET), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
		// getHeader(true) reads the first line as the header; empty input gives null headers, so
		// hasColumn is false and every getter returns its default.
		String[] header = reader.getHeader(true);
		headers = header == null ? null : Arrays.asList(header);
	}

	@Override
	public void close() {
		// If closing the writer throws, the reader is not closed, but both fields are still
		// cleared below.
		try {
			if (writer != null)
				writer.close();
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			AppLog.warnTagged("Speedy", "SpreadsheetWriter_CSV.close: " + e.getMessage());
		}
		writer = null;
		reader = null;
	}

	@Override
	public void save() throws IOException {
		// Flushes without closing, so rows can still be added after save; close releases the
		// stream.
		writePendingRow();
		writer.flush();
	}

	@Override
	public boolean hasColumn(String name) {
		if (headers == null)
			return false;
		return headers.contains(name);
	}

	@Override
	public void writeHeader(List headerfields) throws IOException {
		this.headers = headerfields;
		// The header line is written at once, not buffered like the rows.
		writer.writeHeader((String[]) headerfields.toArray(new String[0]));
	}

	@Override
	public boolean next() throws IOException {
		if (reader == null)
			return false;
		// CsvListReader.read returns null at end of input, which makes next return false.
		readRow = reader.read();
		return readRow != null;
	}
}
