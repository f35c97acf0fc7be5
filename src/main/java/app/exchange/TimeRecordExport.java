/*
 * Exports the time records of a date interval to a spreadsheet, plus a second overview file that
 * lists every user name. Both files are CSV, or Excel for any other format. Rows come from a
 * ReportingTimeRecords report sorted by user in ascending order, and each row is written by
 * writeTimeRecordLine. Errors while writing single headers or lines are logged (and for record
 * lines stored in message) but do not stop the loop. The finally block closes all four streams
 * through closeQuietly.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import org.joda.time.format.DateTimeFormatter;
import app.core.AppLog;
import app.model.ExportFormat;
import app.model.Setting;
import app.model.User;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.receipts.Report;
import app.receipts.ReportingTimeRecords;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import app.util.FileHelper;
import app.util.Message;
import app.util.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeRecordExport extends ExImportBase {

    /**
     * Each label is both a header caption and the key used when setting that column's cell in a
     * row.
     */
    private final static String cashBoxNameField = ContextManager.getString(R.string.lbl_fieldValueCashBoxName);
    private final static String userNameField = ContextManager.getString(R.string.lbl_fieldNameUserName);
    private final static String weekField = ContextManager.getString(R.string.lbl_week);
    private final static String dayOfWeekField = ContextManager.getString(R.string.lbl_dayOfWeek);
    private final static String dateField = ContextManager.getString(R.string.lbl_date);
    private final static String dateFromField = ContextManager.getString(R.string.lbl_dateFrom);
    private final static String dateToField = ContextManager.getString(R.string.lbl_dateTo);
    private final static String taskField = ContextManager.getString(R.string.lbl_timeRecordTask);
    private final static String timeIntervalField = ContextManager.getString(R.string.lbl_timeInterval);
    private final static String dayCounterField = ContextManager.getString(R.string.lbl_dayCounter);
    private final static String monthCounterField = ContextManager.getString(R.string.lbl_monthCounter);
    private final static String totalCounterField = ContextManager.getString(R.string.lbl_totalCounter);
    
    private final static String titleText = ContextManager.getString(R.string.lbl_timeRecording);
    private final static String fileNameBase = ContextManager.getString(R.string.lbl_fileNameTimeRecords);

    private final Context context = ContextManager.getContext();

    /**
     * The order of the list fixes the column order. An exception is only logged, so the export
     * goes on even if the header failed.
     */
    private static void writeHeader(SpreadsheetWriter writer) {
        try {
            List<String> headerList = new ArrayList<String>();

            headerList.add(cashBoxNameField);
            headerList.add(userNameField);
            headerList.add(weekField);
            headerList.add(dayOfWeekField);
            headerList.add(dateField);
            headerList.add(dateFromField);
            headerList.add(dateToField);
            headerList.add(taskField);
            headerList.add(timeIntervalField);
            headerList.add(dayCounterField);
            headerList.add(monthCounterField);
            headerList.add(totalCounterField);
            writer.writeHeader(headerList);

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error while writing the header");
        }
    }

    private static void writeOverviewHeader(SpreadsheetWriter writer) {
        try {
            List<String> headerList = new ArrayList<String>();

            headerList.add(userNameField);
            writer.writeHeader(headerList);

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error while writing the header:" +e.getMessage());
        }
    }

    /**
     * Adds one row per user, holding only the user name column.
     */
    private static void writeOverviewLine(User user, SpreadsheetWriter writer) {
        try {
            writer.addRow();

            writer.setValue(userNameField, user.getUserName());

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error while writing the Overview Line. Error: " + e.getMessage());
        }
    }

    private void writeTimeRecordLine(ReportingTimeRecords.TimeRecordRow row, SpreadsheetWriter writer) {
        DateTime startDate = row.getEndDate();
        DateTime endDate = row.getEndDateTime();
        // The short weekday name comes from the device's default locale.
        String dayOfWeek = startDate.dayOfWeek().getAsShortText(Locale.getDefault());
        try {

                writer.addRow();
                writer.setValue(cashBoxNameField, row.cashboxName());
                writer.setValue(userNameField, row.getUser().getUserName());
                writer.setValue(weekField, startDate.getWeekOfWeekyear());
                writer.setValue(dateField, Utility.formatDateTime(startDate, Utility.DATE_FORMAT_DOTTED));
                // Periods are removed, so a short weekday name written with a trailing period
                // appears without it.
                writer.setValue(dayOfWeekField, dayOfWeek.replace(".", ""));

                DateTimeFormatter timeFormatter = Utility.TIME_FORMAT_SECONDS;
                String startTimeStr = Utility.formatDateTime(startDate, timeFormatter);
                String endTimeStr = Utility.formatDateTime(endDate, timeFormatter);
                // An end time of exactly midnight is shown as 24:00:00, so an entry from 22:00:00
                // to midnight reads 22:00:00 to 24:00:00 instead of ending at 00:00:00.
                if("00:00:00".equals(endTimeStr)) {
                    endTimeStr = "24:00:00";
                }
                DateTimeZone startZone = row.getZone();
                // A zone abbreviation is added only when the zone differs from the device default.
                // It is looked up at that instant, so it reflects daylight-saving time.
                if(!startZone.equals(DateTimeZone.getDefault())) {
                    startTimeStr += " (" + startZone.getShortName(startDate.getMillis()) + ")";
                }
                DateTimeZone endZone = row.getEndZone();
                if(!endZone.equals(DateTimeZone.getDefault())) {
                    endTimeStr += " (" + endZone.getShortName(endDate.getMillis()) + ")";
                }
                writer.setValue(dateFromField, startTimeStr);
                writer.setValue(dateToField, endTimeStr);
                writer.setValue(taskField, row.getRecordType().getName());
                writer.setValue(timeIntervalField, Utility.formatHourMinuteSecond(row.getDuration()));
                // Running counters are filled only for worktime entries. Other entries get empty
                // strings, so those cells stay blank.
                if(row.getRecordType().isWorktime()) {
                    writer.setValue(dayCounterField, Utility.formatHourMinuteSecond(row.getThirdTotal()));
                    writer.setValue(monthCounterField, Utility.formatHourMinuteSecond(row.getDayTotal()));
                    writer.setValue(totalCounterField, Utility.formatHourMinuteSecond(row.getSecondTotal()));
                } else {
                    writer.setValue(dayCounterField, "");
                    writer.setValue(monthCounterField, "");
                    writer.setValue(totalCounterField, "");
                }

        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error while writing: " + e.getMessage());
            message = Message.newError().setText(e.getMessage());
        }
    }

    /**
     * Importing time records does nothing and leaves message unchanged.
     */
    @Override
    public void importData(String title, ExportFormat exportFormat, boolean preview) {
    }

    @Override
    public void exportData(String title, ExportFormat exportFormat, DateInterval dateInterval, boolean preview) {
        if(!isSelected()) {
            return;
        }

        // The user list is read before the preview check, so the preview reports the number of all
        // users.
        List<User> userList = User.getAll();

        if(preview) {
            message.reset();
            message.setText(ContextManager.getString(R.string.txt_timeRecordExportPreview)
                                .replace("$1", Integer.toString(userList.size()))
                                .replace("$2", buildFileName(exportFormat, dateInterval)));
            return;
        }

        FileOutputStream outputStream = null;
        FileOutputStream outputStreamOverview = null;
        InputStream inputStream = null;
        InputStream inputStreamOverview = null;
        try {
            ReportingTimeRecords report = new ReportingTimeRecords(dateInterval, null, ReportingTimeRecords.SortField.USER, Report.SortOrder.ASC, true, false);
            // Must run before getRows, which supplies the rows for the loop and for the success
            // count.
            report.queryData();

            File file = new File(title + File.separator + buildFileName(exportFormat, dateInterval));
            outputStream = new FileOutputStream(file, false);
            // The overview file uses the same name as the main file, prefixed with the overview
            // label and a space.
            File fileOverview = new File(title + File.separator + ContextManager.getString(R.string.lbl_overview) + " " + buildFileName(exportFormat, dateInterval));
            outputStreamOverview = new FileOutputStream(fileOverview, false);
            SpreadsheetWriter writer;
            SpreadsheetWriter writerOverview;
            if (exportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, outputStream);
                writerOverview = new CsvSpreadsheet();
                writerOverview.open(null, outputStreamOverview);
            }
            else {
                writer = new ExcelSpreadsheetWriter();
                inputStream = context.getResources().openRawResource(R.raw.excel_template);
                writer.open(inputStream, outputStream);
                writerOverview = new ExcelSpreadsheetWriter();
                inputStreamOverview = context.getResources().openRawResource(R.raw.excel_template);
                writerOverview.open(inputStreamOverview, outputStreamOverview);
            }
            writeHeader(writer);
            writeOverviewHeader(writerOverview);
            for (User usr : userList) {
                writeOverviewLine(usr, writerOverview);
            }
            for(ReportingTimeRecords.TimeRecordRow row : report.getRows()) {
                writeTimeRecordLine(row, writer);
            }
            // Both writers are saved and closed before the files are registered with the media
            // store.
            writerOverview.save();
            writerOverview.close();
            writer.save();
            writer.close();

            FileHelper.updateFileInMediaStore(context, file);
            FileHelper.updateFileInMediaStore(context, fileOverview);

            message.reset();
            // $1 is the number of report rows, $2 the number of users, and $3 the main file name.
            message.setText(ContextManager.getString(R.string.txt_timeRecordExportSuccess)
                        .replace("$1", Integer.toString(report.getRows().size()))
                        .replace("$2", Integer.toString(userList.size()))
                        .replace("$3", buildFileName(exportFormat, dateInterval)));

        } catch (Exception ex) {
            AppLog.debugTagged("Speedy", "TimeRecordExport.exportData:" + ex.getClass() + " " + ex.getMessage());
            message = Message.newError().setText(ex.getMessage());
        } finally {
            // Runs on success and on failure. Null streams are skipped, and close errors are only
            // logged.
            closeQuietly(inputStream);
            closeQuietly(inputStreamOverview);
            closeQuietly(outputStream);
            closeQuietly(outputStreamOverview);
        }
    }

    /**
     * Ignores null, and logs instead of throwing any exception raised by close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error while closing: " + e.getMessage());
        }
    }
    
    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
        // Built as base label, space, display range, space, cashbox name, and .csv or .xlsx, for
        // example "<base> <range> <cashbox>.xlsx". The name is not sanitized here.
        String result = fileNameBase + " " + dateInterval.getDisplayRangeTo();
        result += " " + Setting.CASHBOX_NAME.getValue();
        if (exportFormat == ExportFormat.CSV) {
            result += ".csv";
        }
        else {
            result += ".xlsx";
        }
        return result;
    }

    @Override
    public String getTitle() {
        return titleText;
    }
}
