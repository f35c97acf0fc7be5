package app.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * <strong>SpreadSheetWriter</strong>
 * <p>
 * A Speadsheet "bridge"interface for access to Spreadsheet files (e.g. Excel,
 * CSV, Open Office, etc.).
 * 
 */
public

interface SpreadsheetWriter {

	/**
	 * write string value to named column in current row
	 * 
	 * @param name Column header name
	 * @param value String value
	 */
	public

	void setString(String name, String value);

	/**
	 * write currency value to named column in current row (currency is independent)
	 * 
	 * @param name
	 * @param currencyvalue
	 */
	public

	void setCurrency(String name, double currencyvalue);

	/**
	 * write integer value to named column in current row
	 * 
	 * @param name Column header name
	 * @param intvalue int value
	 */
	public

	void setInt(String name, int intvalue);

	/**
	 * percent field from 0 ... 100 (%)
	 * @param name
	 * @param percentvalue
	 */
	public

	void setPercent(String name, double percentvalue);

	/**
	 * write long value to named column in current row
	 * 
	 * @param name Column header name
	 * @param longvalue long value
	 */
	public

	void setLong(String name, long longvalue);

	/**
	 * write double value to named column in current row
	 * 
	 * @param name Column header name
	 * @param doublevalue double value
	 */
	public

	void setDouble(String name, double doublevalue);

	/**
	 * write Object value to named column in current row
	 * 
	 * @param name Column header name
	 * @param object value
	 */
	public

	void setValue(String name, Object value);

	/**
	 * get column as string value
	 * 
	 * @param name Column header name
	 * @param defaultvalue String default value, if not found
	 */
	public

	String getString(String name, String defaultvalue);

	/**
	 * get column as long value
	 * 
	 * @param name Column header name
	 * @param defaultvalue Long default value, if not found
	 * @return long value
	 */
	public

	long getLong(String name, long defaultvalue);

	/**
	 * get column as int value
	 * 
	 * @param name Column header name
	 * @param defaultvalue int default value, if not found
	 * @return int value
	 */
	public

	int getInt(String name, int defaultvalue);

	/**
	 * get column as double value
	 * 
	 * @param name Column header name
	 * @param defaultvalue double default value, if not found
	 * @return double value
	 */
	public

	double getDouble(String name, double defaultvalue);

	/**
	 * get column as boolean value
	 * 
	 * @param name Column header name
	 * @param defaultvalue boolean default value, if not found
	 * @return boolean value
	 */
	public

	boolean getBoolean(String name, boolean defaultvalue);

	/**
	 * add a new emptry row after current row
	 */
	public

	void addRow() throws IOException;

	/**
	 * Open a spreadsheet for writing, optionally based on a template.
	 * If adding data, use writeHeader() to create a new
	 * spreadsheet.
	 * 
	 * @param template input stream of spreadsheet for reading or null
	 * @param target output stream of target spreadsheet
	 * @throws Exception
	 */
	public

	void open(InputStream template, OutputStream target) throws Exception;

	/**
	 * Open a spreadsheet for reading. Call next() to iterate through the rows.
	 * Use hasColumn() to check if the table has the required columns.
	 * 
	 * @param template input stream of spreadsheet
	 * @throws Exception
	 */
	public

	void openTemplate(InputStream template) throws Exception;

	/**
	 * Close the spreadsheet file and release locks (if supported).
	 */
	public

	void close();

	/**
	 * If data has been updated, save the spreadsheet.
	 * 
	 * @throws IOException
	 */
	public

	void save() throws IOException;

	/**
	 * Check whether the spreadsheet has a column with the given name.
	 * 
	 * @param name name of the column
	 * @return true if the spreadsheet has the column, false otherwise.
	 */
	public

	boolean hasColumn(String name);

	/**
	 * Write a list of column headers to the spreadsheet and style them
	 * apropriately.
	 * 
	 * @param headerfields List of column headers
	 * @throws IOException
	 */
	public

	void writeHeader(List headerfields) throws IOException;

	/**
	 * Move to next data row in the spreadsheet.
	 * 
	 * @return true if next row is available, false otherwise
	 * @throws IOException
	 */
	public

	boolean next() throws IOException;
};
