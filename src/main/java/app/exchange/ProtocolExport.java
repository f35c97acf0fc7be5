/*
 * Writes the protocol entries whose TimeStamp falls inside a date interval to a CSV or Excel file
 * in the folder passed as title, ordered by timestamp. Importing is refused with an error message.
 * In preview mode only the row count and the target file name are reported, and no file is
 * created. The inherited message object carries the outcome to the caller. isSelected is checked
 * before the query and again for each row, so clearing the selection stops the export.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.ExportFormat;
import app.model.RecordType;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProtocolExport extends ExImportBase {

    /**
     * These resource labels serve both as header captions and as the column keys passed to the
     * writer setters, so a header and its cells must use the same constant.
     */
    private static final String protocolFileName = ContextManager.getString(R.string.lbl_fileNameProtocol);
    private static final String timestampField = ContextManager.getString(R.string.lbl_fieldNameTimestamp);
    private static final String entityField = ContextManager.getString(R.string.lbl_fieldNameEntity);
    private static final String entityTextField = ContextManager.getString(R.string.lbl_fieldNameEntityText);
    private static final String entityRecordIdField = ContextManager.getString(R.string.lbl_fieldNameEntityRecordID);
    private static final String protocolTextField = ContextManager.getString(R.string.lbl_fieldNameProtocolText);
    private Context context = ContextManager.getContext();


    @Override
    public void importData(String title, ExportFormat exportFormat, boolean preview) {
        // Protocol cannot be imported
        message.markError();
        message.setText(ContextManager.getString(R.string.txt_importNotSupported));
    }

    @SuppressWarnings("resource")
    @Override
    public void exportData(String title, ExportFormat exportFormat, DateInterval dateInterval, boolean preview) {
        // Clears the result of any earlier run, so a run that returns early leaves an empty,
        // non-error message.
        message.reset();
        message.setText("");
        if(!isSelected()) {
            return;
        }

        DbManager.postProcessData();

        Cursor exportCursor = null;
        FileOutputStream outputStream = null;
        try {
            String[] columns = {"pr.TimeStamp, pr.UserID, pr.EntityID, pr.EntityRecordID, pr.EntityText, pr. ProtocolText"};
            // Both bounds are formatted with DATE_TIME_MILLIS_FORMAT and BETWEEN includes both
            // ends. Because the values are compared as text, this only matches correctly when the
            // stored TimeStamp uses the same format.
            String whereClause = "pr.TimeStamp BETWEEN '" +
                    dateInterval.getInterval().getStart().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT)
                    + "' AND '"
                    + dateInterval.getInterval().getEnd().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "'";

            // The selected columns are read by index below: 0 TimeStamp, 1 UserID (not written), 2
            // EntityID, 3 EntityRecordID, 4 EntityText, 5 ProtocolText.
            exportCursor = DbOpenHelper.getDB().query("Protocol AS pr ", columns, whereClause, null, null, null, "pr.TimeStamp");

            // Preview closes the cursor and returns before any file is opened, so only the count
            // and the would-be file name are reported.
            if (preview) {
                message.reset();
                message.setText(
                        ContextManager.getString(R.string.txt_exportInfo)
                                .replace("$1", Integer.toString(exportCursor.getCount()))
                                .replace("$2", buildFileName(exportFormat, dateInterval)));
                exportCursor.close();
                return;
            }

            File file = new File(title + File.separator + buildFileName(exportFormat, dateInterval));
            // Passing false as the append flag truncates an existing file of the same name instead
            // of appending to it.
            outputStream = new FileOutputStream(file, false);
            SpreadsheetWriter writer;
            if (exportFormat == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                // The Excel writer starts from the bundled raw template, while the CSV writer
                // needs no template.
                InputStream inputStream = context.getResources().openRawResource(R.raw.excel_template);
                writer.open(inputStream, outputStream);
            }
            else if (exportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, outputStream);
            }
            else {
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + exportFormat.name());
                return;
            }
            List<String> headerList = new ArrayList<>();
            headerList.add(timestampField);
            headerList.add(entityField);
            headerList.add(entityTextField);
            headerList.add(entityRecordIdField);
            headerList.add(protocolTextField);
            writer.writeHeader(headerList);

            // On an empty cursor isAfterLast is already true, so the loop is skipped and the file
            // holds only the header row.
            exportCursor.moveToFirst();
            while(!exportCursor.isAfterLast()) {
                // When the selection is cleared mid-export, the writer is closed without save and
                // the method returns with an empty message.
                if(!isSelected()) {
                    writer.close();
                    return;
                }

                writer.addRow();
                writer.setString(timestampField, exportCursor.getString(0));
                // The numeric EntityID is turned into a readable name through RecordType.fromCode.
                writer.setString(entityField, RecordType.fromCode(exportCursor.getInt(2)).getName());
                writer.setString(entityTextField, exportCursor.getString(4));
                // An EntityRecordID of -1 means no linked record, and the cell is left empty
                // instead of showing -1.
                if(exportCursor.getLong(3) != -1L) {
                    writer.setLong(entityRecordIdField, exportCursor.getLong(3));
                }
                writer.setString(protocolTextField, exportCursor.getString(5));
                exportCursor.moveToNext();

            }
            // Save must come before close. The file is registered with the media store only after
            // it is complete.
            writer.save();
            writer.close();
            FileHelper.updateFileInMediaStore(context, file);

            message.reset();
            message.setText(
                    ContextManager.getString(R.string.txt_exportSuccess)
                            .replace("$1", Integer.toString(exportCursor.getCount())));
            exportCursor.close();
        }
        catch (Exception e) {
            // Falls back to the exception class name when the exception has no message, so the
            // error text is never empty.
            message.markError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            }
            else {
                message.setText(e.getClass().getName());
            }
        }
        finally {
            // Runs on every path, including preview and early returns. The cursor may already be
            // closed by then, and closing it again has no effect.
            if (exportCursor != null) {
                exportCursor.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }

    }

    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
        // Built as label, space, display range, space, cashbox name, then an extension, for
        // example "<label> <range> <cashbox>.csv". Other formats get no extension. The result is
        // then sanitized.
        String result = protocolFileName + " " + dateInterval.getDisplayRangeTo() + " " + Setting.CASHBOX_NAME.getValue();
        if (exportFormat == ExportFormat.CSV) {
            result += ".csv";
        }
        else if (exportFormat == ExportFormat.EXCEL) {
            result += ".xlsx";
        }
        return FileHelper.sanitizeFileName(result);
    }

    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_protocolOverall);
    }


    @Override
    public String getHelpText() { return ContextManager.getString(R.string.helpTxt_exImportProtocolExport); }
}
