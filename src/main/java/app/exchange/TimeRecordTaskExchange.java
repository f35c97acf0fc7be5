/*
 * Moves time-record tasks in and out of spreadsheets. Imports read a CSV or Excel file, or a demo
 * CSV from the app assets, and importInternal creates or updates one task per row, keyed by the ID
 * column, inside a single database transaction. Preview imports only count rows and change
 * nothing. Exports write every task to a file named by buildFileName, and that same name is the
 * one the import reads. A file whose export did not finish is deleted. Results go to message, and
 * isSelected is checked so that clearing the selection stops work.
 */
package app.exchange;

import android.content.Context;
import android.content.res.AssetManager;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.TimeRecordTask;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TimeRecordTaskExchange extends ExImportBase {

    private static final String tasksTitleText = ContextManager.getString(R.string.lbl_timeRecordTasks);

    private final static String taskIdField = ContextManager.getString(R.string.lbl_fieldNameTimeRecordTaskID);
    private final static String taskTextField = ContextManager.getString(R.string.lbl_fieldNameTimeRecordTaskText);
    private final static String taskNumberField = ContextManager.getString(R.string.lbl_fieldNameTimeRecordTaskNumber);
    private final static String visibleField = ContextManager.getString(R.string.lbl_fieldNameTimeRecordIsVisible);
    private final static String workTimeField = ContextManager.getString(R.string.lbl_fieldNameTimeRecordIsWorkTime);
    private final static String imagePathField = ContextManager.getString(R.string.lbl_fieldNameImagePath);
    private final static String backgroundColorField = ContextManager.getString(R.string.lbl_fieldNameBackgroundColor);
    private final static String cashboxesField = ContextManager.getString(R.string.lbl_fieldNameCashboxes);
    private final static String statusField = ContextManager.getString(R.string.lbl_fieldNameStatus);
    private final static String sortIndexField = ContextManager.getString(R.string.lbl_fieldNameSortIndex);

    private final Context context;

    public TimeRecordTaskExchange() {
        super();
        // Keeps the application context, which is used for assets, raw resources and the media
        // store update.
        context = ContextManager.getApplicationContext();
    }

    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_timeRecordTasks);
    }

    /**
     * Here title is a path inside the assets directory, not a folder. Demo data is always read as
     * CSV and is never a preview.
     */
    @Override
    public void importDemoData(String title) {
        message.reset();
        message.setText("");
        if(!isSelected()) {
            return;
        }
        InputStream inputStream = null;
        try {
            // create an input stream for the CSV example file in the assets directory
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(title);
            SpreadsheetWriter reader = new CsvSpreadsheet();
            reader.openTemplate(inputStream);
            importInternal(reader, ExportFormat.CSV, false);

        } catch (Exception e) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
        }
        finally {
            closeQuietly(inputStream);
        }
    }


    @Override
    public void importData(String title, ExportFormat exportFormat, boolean preview) {
        message.reset();
        message.setText("");
        if(!isSelected()) {
            return;
        }

        InputStream inputStream = null;
        try {
            // The name comes from buildFileName, which ignores the interval, so null is passed and
            // the import expects the exact name an export of the same format produces.
            String filePath = title + File.separator + buildFileName(exportFormat, null);

            AppLog.debugTagged("Speedy", "TimeRecordTaskExImport.importFileData: open FileInputStream on '" + filePath + "' ...");
            inputStream = new FileInputStream(filePath);
            AppLog.debugTagged("Speedy", "TimeRecordTaskExImport.importFileData: open FileInputStream done. Create writer for type " + exportFormat.name() + "...");
            SpreadsheetWriter reader;
            if (exportFormat == ExportFormat.EXCEL) {
                reader = new ExcelSpreadsheetWriter();
            }
            else if (exportFormat == ExportFormat.CSV) {
                reader = new CsvSpreadsheet();
            }
            else {
                AppLog.warnTagged("Speedy", "TimeRecordTaskExImport.importFileData: unsupported file type " + exportFormat.name());
                // An unsupported format returns with the message still empty. The stream is closed
                // in finally.
                return;
            }
            AppLog.debugTagged("Speedy", "TimeRecordTaskExImport.importFileData: open FileInputStream done. openFromStreamForReadAccess ...");
            reader.openTemplate(inputStream);
            AppLog.debugTagged("Speedy", "TimeRecordTaskExImport.importFileData: call importInternal ...");
            importInternal(reader, exportFormat, preview);

        } catch (FileNotFoundException e) {
            AppLog.errorTagged("Speedy", "TimeRecordTaskExImport.importFileData: failed with " + e.getClass() + " " + e.getMessage());
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError)
                    .replace("$1", buildFileName(exportFormat, null)));
        }
        catch (Exception ex) {
            AppLog.errorTagged("Speedy", "TimeRecordTaskExImport.importFileData: failed with " + ex.getClass() + " " + ex.getMessage());
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileReadError)
                    .replace("$1", buildFileName(exportFormat, null)) + " " + ex.getClass() + " " + ex.getMessage());
        }
        finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Consumes the reader row by row. All database changes run under DbOpenHelper.lock inside one
     * transaction, so either the whole import is committed or, on an exception, it is rolled back.
     */
    private void importInternal(SpreadsheetWriter reader, ExportFormat exportFormat, boolean preview) {
        // Holds the IDs already handled in this file, so a repeated ID is reported instead of
        // updating the same task twice.
        List<Long> timeRecordTaskIdList = new ArrayList<>();
        int rowsRead = 0;
        int rowsWithInvalidID = 0;
        // Lists repeated IDs for the message. errorIdsDropped records that more repeats were found
        // after the list reached its length limit.
        StringBuilder errorIds = new StringBuilder();
        boolean errorIdsDropped = false;

        try {
            synchronized(DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                AppLog.debugTagged("Speedy", "TimeRecordTaskExImport.importInternal: iterate data rows ...");

                while (reader.next()) {
                    if(!isSelected()) {
                        // When the selection is cleared, the rows handled so far are committed
                        // rather than rolled back, and the method returns without setting a
                        // message.
                        DbOpenHelper.commitTransaction();
                        reader.close();
                        return;
                    }

                    // get fields
                    String idStr = "";
                    // The ID column is optional. Without it every row is treated as having an
                    // empty ID.
                    if (reader.hasColumn(taskIdField)) {
                        idStr = reader.getString(taskIdField, "").trim();
                    }

                    long id;
                    TimeRecordTask task = null;
                    // An empty ID or "*" asks for a new task with a generated ID. In preview no
                    // task is created and task stays null, but the row still counts as read.
                    if (idStr.isEmpty() || "*".equals(idStr)) {
                        if(!preview) {
                            task = TimeRecordTask.createAppended("", false, false);
                        }
                    }
                    else {
                        // Text that cannot be parsed becomes -1. Any value that isValidId rejects
                        // is counted and the row is skipped.
                        id = Utility.parseLongOrDefault(idStr, -1L);
                        if (!DbManager.isValidId(id)) {
                            rowsWithInvalidID++;
                            continue;
                        }
                        else if (timeRecordTaskIdList.contains(id)) {
                            if (errorIds.length() < 50) {
                                errorIds.append(id).append(", ");
                            } else {
                                errorIdsDropped = true;
                            }
                            continue;
                        }

                        timeRecordTaskIdList.add(id);

                        // An existing task is updated in place. If none is found, a task is
                        // created with exactly that ID, but only outside preview.
                        task = TimeRecordTask.findById(id);
                        if((task == null) || (task.getId() == -1) ) {
                            if(!preview) {
                                // create New Object
                                task = TimeRecordTask.create(id, "", false, false, 10);
                            }
                        }
                    }

                    // Only columns present in the file change the task. Absent columns keep the
                    // task's current values, or the defaults for a new task.
                    if(!preview) {
                        // convert data and update object
                        if (reader.hasColumn(taskTextField)) {
                            task.setName(reader.getString(taskTextField,""));
                        }
                        if (reader.hasColumn(taskNumberField)) {
                            task.setTaskNumber(reader.getString(taskNumberField,""));
                        }
                        if (reader.hasColumn(visibleField)) {
                            // Text flags are read with isTrueValue, the counterpart of the labels
                            // that exportData writes.
                            task.setVisible(Utility.isTrueValue(reader.getString(visibleField, "")));
                        }
                        if (reader.hasColumn(workTimeField)) {
                            task.setWorktime(Utility.isTrueValue(reader.getString(workTimeField, "")));
                        }
                        if (reader.hasColumn(imagePathField)) {
                            task.setImagePath(reader.getString(imagePathField, ""));
                        }
                        if (reader.hasColumn(backgroundColorField)) {
                            task.setBgColor(reader.getString(backgroundColorField, ""));
                        }
                        if (reader.hasColumn(cashboxesField)) {
                            task.setCashboxes(reader.getString(cashboxesField, ""));
                        }
                        if (reader.hasColumn(statusField)) {
                            // An empty status cell falls back to the ACTIVE code, and an empty
                            // sort index falls back to 0.
                            task.setStatus(ObjectStatus.fromCode(reader.getInt(statusField, ObjectStatus.ACTIVE.getCode())));
                        }
                        if (reader.hasColumn(sortIndexField)) {
                            task.setSortIndex(reader.getInt(sortIndexField, 0));
                        }
                    }
                    // Counts every row that was not skipped, in preview as well.
                    rowsRead++;
                }
                AppLog.debugTagged("Speedy", "TimeRecordTaskExImport.importInternal: iterate data rows done.");
                // Preview also commits, but it has made no changes because every write above is
                // guarded by !preview.
                DbOpenHelper.commitTransaction();
            }

            reader.close();

            message.reset();
            if (preview) {
                message.setText(ContextManager.getString(R.string.txt_importInfo)
                        .replace("$1", Integer.toString(rowsRead))
                        .replace("$2", buildFileName(exportFormat, null)));
            } else {
                message.setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(rowsRead)));
            }

            if (errorIds.length() > 0) {
                // Removes the trailing ", " left by the last appended ID.
                errorIds.delete(errorIds.length() - 2, errorIds.length());
            }
            // ",..." marks that collection stopped at the 50-character limit and later ids were
            // left out.
            if (errorIdsDropped) {
                errorIds.append(",...");
            }
            // Adds the invalid-ID count after the success or preview text and marks the whole
            // message as an error.
            if (rowsWithInvalidID > 0) {
                message.markError();
                message.setText(message.getText() + " " + ContextManager.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(rowsWithInvalidID)));
            }

            if (errorIds.length() > 0) {
                message.markError();
                message.appendText(" " + ContextManager.getString(R.string.txt_importIdenticalIDsError).replace("$1", errorIds.toString()));
            }
        }

        catch (Exception e) {
            AppLog.warnTagged("Speedy", "TimeRecordTaskExImport: " + e.getClass() + " " + e.getMessage());
            // Rolls back the rows before the exception and drops the tasks cached for them.
            DbOpenHelper.rollbackTransaction();
            TimeRecordTask.clearCache();
            message.markError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            }
            else {
                message.setText(e.getClass().getName());
            }
        }
    }

    @Override
    public void exportData(String title, ExportFormat exportFormat, DateInterval dateInterval, boolean preview) {
        message.reset();
        message.setText("");
        if(!isSelected()) {
            return;
        }

        File file = null;
        FileOutputStream outputStream = null;
        SpreadsheetWriter writer = null;
        // Set only after the writer is saved and closed. The finally block uses it to decide
        // whether to close the writer and delete the incomplete file.
        boolean saved = false;
        try {
            // The full list is loaded before the preview check, so the preview count equals the
            // number of rows an export would write.
            List<TimeRecordTask> entityList = TimeRecordTask.getAll();

            if(preview) {
                message.reset();
                message.setText(ContextManager.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(entityList.size()))
                        .replace("$2", buildFileName(exportFormat, null)));
                return;
            }

            file = new File(title + File.separator + buildFileName(exportFormat, null));
            outputStream = new FileOutputStream(file, false);
            if(exportFormat == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                InputStream inputStream = context.getResources().openRawResource(R.raw.excel_template);
                writer.open(inputStream, outputStream);
            }
            else if (exportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, outputStream);
            }
            else {
                AppLog.errorTagged("Speedy", "TimeRecordTaskExImport: unsupported file type " + exportFormat.name());
                return;
            }

            List<String> headerList = new ArrayList<String>();
            headerList.add(taskIdField);
            headerList.add(taskTextField);
            headerList.add(taskNumberField);
            headerList.add(visibleField);
            headerList.add(workTimeField);
            headerList.add(imagePathField);
            headerList.add(backgroundColorField);
            headerList.add(statusField);
            headerList.add(sortIndexField);
            // The cashboxes column is in the header only when the NETWORK license feature is
            // present.
            if(LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
                headerList.add(cashboxesField);
            }

            writer.writeHeader(headerList);
            for(TimeRecordTask timeRecordTask: entityList) {
                // Returning here leaves saved false, so finally closes the writer and deletes the
                // partial file.
                if(!isSelected()) {
                    return;
                }
                writer.addRow();
                writer.setLong(taskIdField, timeRecordTask.getId());
                writer.setString(taskTextField, timeRecordTask.getName());
                writer.setString(taskNumberField, timeRecordTask.getTaskNumber());
                // Booleans are written as labels that the import reads back with isTrueValue.
                writer.setString(visibleField, Utility.getTrueOrFalseLabel(timeRecordTask.isVisible()));
                writer.setString(workTimeField, Utility.getTrueOrFalseLabel(timeRecordTask.isWorktime()));
                writer.setString(imagePathField, timeRecordTask.getImagePath());
                writer.setString(backgroundColorField, timeRecordTask.getBgColor());
                // Status is written as its numeric code, which the import turns back with
                // ObjectStatus.fromCode.
                writer.setInt(statusField, timeRecordTask.getStatus().getCode());
                writer.setInt(sortIndexField, timeRecordTask.getSortIndex());
                writer.setString(cashboxesField, timeRecordTask.getCashboxes());
            }
            writer.save();
            writer.close();
            // Set right after close, so finally does not close the writer a second time or delete
            // the finished file.
            saved = true;
            FileHelper.updateFileInMediaStore(context, file);

            message.reset();
            message.setText(
                    ContextManager.getString(R.string.txt_exportSuccess)
                            .replace("$1", Integer.toString(entityList.size())));
        }
        catch (Exception e) {
            message.markError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            }
            else {
                message.setText(e.getClass().getName());
            }
        }
        finally {
            // Runs on every path. After a failure or a cancelled export, the writer is closed and
            // the file is deleted, while a completed file is kept.
            if (!saved && writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    AppLog.warnTagged("Speedy", "TimeRecordTaskExImport: " + e.getClass() + " " + e.getMessage());
                }
            }
            closeQuietly(outputStream);
            if (!saved && file != null) {
                file.delete();
            }
        }
    }

    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
        // The name is the tasks label plus .csv or .xlsx, sanitized, and it never depends on the
        // interval. Export and import of the same format therefore agree on the file name.
        String result = tasksTitleText;
        if (exportFormat == ExportFormat.CSV) {
            result += ".csv";
        }
        else if (exportFormat == ExportFormat.EXCEL) {
            result += ".xlsx";
        }
        return FileHelper.sanitizeFileName(result);
    }

    /**
     * Ignores null and logs an IOException from close instead of passing it on.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            AppLog.warnTagged("Speedy", "TimeRecordTaskExImport: " + e.getClass() + " " + e.getMessage());
        }
    }
}
