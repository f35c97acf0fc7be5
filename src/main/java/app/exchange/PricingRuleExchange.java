/*
 * Moves product pricing rules between the database and CSV or Excel spreadsheet files, in both
 * directions. Export loads every rule not marked deleted, writes one header row and one row per
 * rule, and registers the finished file with the media store. Import reads a file or a bundled CSV
 * asset and updates or creates rules row by row inside one database transaction held under
 * DbOpenHelper.lock. Both directions use the same column names and file name, so an exported file
 * can be read back. Each public entry point first resets the inherited message to success, records
 * its outcome there, and checks isSelected() before starting and again for each row.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.ExportFormat;
import app.model.ProductPricingRule;
import app.util.FileHelper;
import app.util.Utility;
import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Klasse PricingRuleExchange:
 * Import-/Export-Klasse fuer Preisregeln
 */
public class PricingRuleExchange extends ExImportBase {
    /**
     * The file name and all column headers are string resources resolved once, when the class
     * loads. Import finds columns by these exact texts, so a file is read back only when its
     * headers match the resources in effect now.
     */
    private static final String fileName = ContextManager.getString(R.string.lbl_fileName_pricingRules);
    private static final String idField = ContextManager.getString(R.string.lbl_fieldName_pricingRules_ID);
    private static final String productGroupIdField = ContextManager.getString(R.string.lbl_fieldNameProductGroupID);
    private static final String productIdField = ContextManager.getString(R.string.lbl_fieldNameProductID);
    private static final String customerGroupIdField = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupID);
    private static final String customerIdField = ContextManager.getString(R.string.lbl_fieldNameCustomerID);
    private static final String userGroupIdField = ContextManager.getString(R.string.lbl_fieldNameUserGroupID);
    private static final String userIdField = ContextManager.getString(R.string.lbl_fieldNameUserID);
    private static final String keywordsField = ContextManager.getString(R.string.lbl_fieldNameKeywords);
    private static final String startDateField = ContextManager.getString(R.string.lbl_fieldName_start_date);
    private static final String endDateField = ContextManager.getString(R.string.lbl_fieldName_end_date);
    private static final String startTimeField = ContextManager.getString(R.string.lbl_fieldName_start_time);
    private static final String endTimeField = ContextManager.getString(R.string.lbl_fieldName_end_time);
    private static final String daysOfWeekField = ContextManager.getString(R.string.lbl_fieldNameDaysOfWeek);
    private static final String sortIndexField = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
    private static final String priceLevelField = ContextManager.getString(R.string.lbl_fieldName_pricelevel);
    private static final String statusField = ContextManager.getString(R.string.lbl_fieldNameStatus);

    /**
     * Pattern for start and end times in 24-hour hours and minutes, such as 08:00 or 17:30. It is
     * used both to write and to parse the time columns.
     */
    private final String timeFormat = "HH:mm";

    public PricingRuleExchange() {
    }

    /**
     * Closes a reader on the error path and swallows any exception from close, so the message
     * reports the first failure and not a later close error.
     */
    private static void closeQuietly(SpreadsheetWriter reader) {
        try {
            reader.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Abandons an export: it closes the stream, ignoring a close failure, and then deletes the
     * file so no empty or partial file stays in the directory. The result of delete is not
     * checked.
     */
    private static void discardOutput(FileOutputStream out, File file) {
        try {
            out.close();
        } catch (IOException ignored) {
        }
        file.delete();
    }


    /**
     * Shared row loop for file and demo imports; the reader must already be opened on its input.
     * In check-only mode every data row is only counted, before any ID check, so the reported
     * count can exceed what a real import would accept. Otherwise each row is matched to a rule by
     * its ID column, and only columns present in the file overwrite the rule's fields; columns the
     * file lacks leave the existing values unchanged.
     */
    private void importData(SpreadsheetWriter reader, ExportFormat type, boolean checkOnly)
    {
        try {
            int noIdErrorCount = 0;
            int count = 0;
            // The lock serializes this transaction with other database users. The commit sits in
            // finally, so it is reached on a normal end, on an abort through isSelected(), and
            // when a row throws.
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                try {
                AppLog.debugTagged("Speedy", "ProductPricingRulesExImport.importInternal: iterate data rows ...");
                while(reader.next())
                {
                    // Rechecked per row so an abort stops between rows. The return still passes
                    // through the finally commit and sets no message beyond the reset done by the
                    // public caller.
                    if(!isSelected())
                    {
                        reader.close();
                        return;
                    }

                    if(checkOnly)
                    {
                        count++;
                        continue;
                    }

                    // A file without an ID column gives every row an empty ID, so outside
                    // check-only mode every row counts as a no-ID error.
                    String idStr = "";
                    if(reader.hasColumn(idField))
                    {
                        idStr = reader.getString(idField, "");
                    }

                    // Emptiness is tested on the trimmed text but the asterisk test below is not,
                    // so only an exact '*' asks for a new ID. Rows with a blank ID are counted and
                    // skipped.
                    if(idStr.trim().isEmpty()) {
                        noIdErrorCount++;
                        continue;
                    }

                    ProductPricingRule priceLevelRule;
                    // idStr=* bedeutet generate autoID
                    if("*".equals(idStr))
                    {
                        priceLevelRule = ProductPricingRule.createWithNextId();
                    }
                    else {
                        // Text that is not a number becomes -1. An ID that isValidId rejects is
                        // counted as a no-ID error and its row is skipped.
                        long id = Utility.parseLongOrDefault(idStr, -1);
                        if (!DbManager.isValidId(id)) {
                            noIdErrorCount++;
                            continue;
                        }

                        priceLevelRule = ProductPricingRule.findById(id);
                        // An unknown ID is not an error: the rule is created with the ID from the
                        // file, so a file can bring in new rules with fixed IDs.
                        if (priceLevelRule == null || priceLevelRule.getId() == -1) {
                            priceLevelRule = ProductPricingRule.create(id, 10);
                        }
                    }


                    // Export writes these ID lists with ProductPricingRule.joinIds, and import reads
                    // them back with the matching parse helpers. A present column replaces the
                    // whole list.
                    if(reader.hasColumn(productGroupIdField)) {
                        priceLevelRule.setProductGroups(ProductPricingRule.parseProductGroupIds(reader.getString(productGroupIdField, "")));
                    }
                    if(reader.hasColumn(productIdField)) {
                        priceLevelRule.setProducts(ProductPricingRule.parseProductIds(reader.getString(productIdField, "")));
                    }
                    if(reader.hasColumn(userGroupIdField)) {
                        priceLevelRule.setUserGroups(ProductPricingRule.parseUserGroupIds(reader.getString(userGroupIdField, "")));
                    }
                    if(reader.hasColumn(userIdField)) {
                        priceLevelRule.setUsers(ProductPricingRule.parseUserIds(reader.getString(userIdField, "")));
                    }
                    if(reader.hasColumn(customerGroupIdField)) {
                        priceLevelRule.setCustomerGroups(ProductPricingRule.parseCustomerGroupIds(reader.getString(customerGroupIdField, "")));
                    }
                    if(reader.hasColumn(customerIdField)) {
                        priceLevelRule.setCustomers(ProductPricingRule.parseCustomerIds(reader.getString(customerIdField, "")));
                    }
                    if(reader.hasColumn(keywordsField)) {
                        priceLevelRule.setKeywords(reader.getString(keywordsField, ""));
                    }

                    // Both date columns must exist. An empty start falls back to the epoch and an
                    // empty end to a far-future UTC date, so a row with only an end date gives an
                    // interval open at the start. When both cells are empty, the rule's interval
                    // is left as it was.
                    if(reader.hasColumn(startDateField) && reader.hasColumn(endDateField))  {
                        String startStr = reader.getString(startDateField, "");
                        String endStr = reader.getString(endDateField, "");
                        // Dates use Utility.ISO_DATE_FORMAT, the same formatter export writes
                        // with. Text that does not match throws and ends the whole import through
                        // the outer catch.
                        DateTime startDateTime = startStr.length() > 0 ? DateTime.parse(startStr, Utility.ISO_DATE_FORMAT) : new DateTime(0L);
                        DateTime endDateTimeCompound = endStr.length() > 0 ? DateTime.parse(endStr, Utility.ISO_DATE_FORMAT) : new DateTime(9999, 1, 1, 0, 0, 0, DateTimeZone.UTC);

                        if(startStr.length() > 0 || endStr.length() > 0) {
                            priceLevelRule.setDateInterval(startDateTime, endDateTimeCompound);
                        }
                    }

                    if(reader.hasColumn(startTimeField) && reader.hasColumn(endTimeField)) {
                        String startStr = reader.getString(startTimeField, "");
                        String endStr = reader.getString(endTimeField, "");

                        // Unlike dates, a time window needs both cells filled. For example, 08:00
                        // and 17:30 are parsed with the HH:mm pattern and set together, while one
                        // blank cell leaves the rule's times unchanged.
                        if(startStr.length() > 0 && endStr.length() > 0) {
                            DateTime startTime = DateTime.parse(startStr, DateTimeFormat.forPattern(timeFormat));
                            DateTime endTimeCompound = DateTime.parse(endStr, DateTimeFormat.forPattern(timeFormat));
                            priceLevelRule.setTimeInterval(startTime, endTimeCompound);
                        }
                    }

                    if(reader.hasColumn(daysOfWeekField)) {
                        // The days column holds the text that export writes with getDaysCsv, and
                        // parseDays turns it back into days.
                        priceLevelRule.setDays(ProductPricingRule.parseDays(reader.getString(daysOfWeekField, "")));
                    }

                    if(reader.hasColumn(priceLevelField)) {
                        // The value 1 is the fallback passed to getInt for the price level, the
                        // status code and the sort index alike.
                        priceLevelRule.setPriceLevel(reader.getInt(priceLevelField, 1));
                    }
                    if(reader.hasColumn(statusField)) {
                        int statusCode = reader.getInt(statusField, 1);
                        // The status column stores the numeric code from getStatus().getCode(),
                        // and fromCode maps it back to a status.
                        priceLevelRule.setStatus(ObjectStatus.fromCode(statusCode));
                    }
                    if(reader.hasColumn(sortIndexField)) {
                        priceLevelRule.setSortIndex(reader.getInt(sortIndexField, 1));
                    }

                    // Counts only rows that passed the ID checks, so a real import reports handled
                    // rows while skipped rows go to noIdErrorCount.
                    count++;
                }
                AppLog.debugTagged("Speedy", "ProductPricingRulesExImport.importInternal: iterate data rows done.");
                } finally {
                    DbOpenHelper.commitTransaction();
                }
            }
            reader.close();

            // Success is set first and downgraded below. For example, 12 data rows of which 2 lack
            // a valid ID report 10 in the success text, then mark an error with the count 2
            // appended.
            message.markSuccess();
            if (checkOnly) {
                // $1 and $2 in the resource text are replaced by the row count and by the expected
                // file name.
                message.setText(ContextManager.getString(R.string.txt_importInfo).replace("$1", Integer.toString(count)).replace("$2", buildFileName(type, null)));
            } else {
                message.setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(count)));
            }
            if (noIdErrorCount > 0) {
                message.markError();
                message.setText(message.getMessage() + " " + ContextManager.getString(R.string.txt_importNoIDError).replace("$1",
                        Integer.toString(noIdErrorCount)));
            }
        } catch(Exception ex) {
            // Any failure, including a parse error in a date or time cell, replaces the whole
            // message with the exception text, or with its class name when there is none. The
            // number of rows already handled is not reported.
            closeQuietly(reader);
            AppLog.warnTagged("Speedy", "Import: " + ex.getClass() + " " + ex.getMessage());
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
        }
    }

    /**
     * Writes all rules not marked deleted to a file named by buildFileName in fileDirectory,
     * overwriting any file of that name; dateInterval is not used. In check-only mode it reports
     * the count and file name without creating a file.
     */
    @Override
    public void exportData(String fileDirectory, ExportFormat type, DateInterval dateInterval, boolean checkOnly) {
        message.markSuccess();
        message.setText("");

        if(!isSelected())
        {
            return;
        }

        // Declared outside the try so the catch can delete a partly written file. file is assigned
        // before dataOut, so whenever dataOut is non-null the catch also has the file to delete.
        File file = null;
        FileOutputStream dataOut = null;
        try {
            Context context = ContextManager.getApplicationContext();
            List<ProductPricingRule> pricingRules = ProductPricingRule.getNotDeleted();
            if(checkOnly)
            {
                message.markSuccess();
                message.setText(ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(pricingRules.size())).
                        replace("$2", buildFileName(type, null)));
                return;
            }

            file = new File(fileDirectory + File.separator + buildFileName(type, null));
            dataOut = new FileOutputStream(file, false);
            SpreadsheetWriter writer;

            // Excel output starts from the bundled excel_template resource and CSV from nothing.
            // Any other format deletes the just-created empty file and returns with the success
            // state and empty text set at the start.
            if(type == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                InputStream templateIn = context.getResources().openRawResource(R.raw.excel_template);
                writer.open(templateIn, dataOut);
            } else if(type == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, dataOut);
            } else {
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + type.name());
                discardOutput(dataOut, file);
                return;
            }
            // The header order fixes the column order in the file. Import looks columns up by
            // name, so the order does not matter there.
            List<String> fieldList = new ArrayList<>();
            fieldList.add(idField);
            fieldList.add(productGroupIdField);
            fieldList.add(productIdField);
            fieldList.add(customerGroupIdField);
            fieldList.add(customerIdField);
            fieldList.add(userGroupIdField);
            fieldList.add(userIdField);
            fieldList.add(keywordsField);
            fieldList.add(startDateField);
            fieldList.add(endDateField);
            fieldList.add(startTimeField);
            fieldList.add(endTimeField);
            fieldList.add(daysOfWeekField);
            fieldList.add(sortIndexField);
            fieldList.add(priceLevelField);
            fieldList.add(statusField);

            writer.writeHeader(fieldList);

            for(ProductPricingRule pricingRule : pricingRules) {
                // A per-row abort deletes the partial file without saving it and leaves the
                // message as it was reset at the start.
                if(!isSelected())
                {
                    discardOutput(dataOut, file);
                    return;
                }
                writer.addRow();
                // Values are set by column name, so these calls need not follow the header order.
                // The list columns are joined with joinIds for the parse helpers used on import.
                writer.setLong(idField, pricingRule.getId());
                writer.setString(productGroupIdField, ProductPricingRule.joinIds(pricingRule.getProductGroups()));
                writer.setString(productIdField, ProductPricingRule.joinIds(pricingRule.getProducts()));
                writer.setString(customerGroupIdField, ProductPricingRule.joinIds(pricingRule.getCustomerGroups()));
                writer.setString(customerIdField, ProductPricingRule.joinIds(pricingRule.getCustomers()));
                writer.setString(userGroupIdField, ProductPricingRule.joinIds(pricingRule.getUserGroups()));
                writer.setString(userIdField, ProductPricingRule.joinIds(pricingRule.getUsers()));
                writer.setString(keywordsField, pricingRule.getKeywords());
                // Date and time cells are written only when the rule has that interval. The blank
                // cells then leave an existing rule's interval untouched on import.
                if(pricingRule.hasDateInterval())
                {
                    writer.setString(startDateField, pricingRule.getStartDate().toString(Utility.ISO_DATE_FORMAT));
                    writer.setString(endDateField, pricingRule.getEndDate().toString(Utility.ISO_DATE_FORMAT));
                }
                if(pricingRule.hasTimeInterval())
                {
                    writer.setString(startTimeField, pricingRule.getStartTime().toString(timeFormat));
                    writer.setString(endTimeField, pricingRule.getEndTime().toString(timeFormat));
                }
                writer.setString(daysOfWeekField, pricingRule.getDaysCsv());
                writer.setInt(sortIndexField, pricingRule.getSortIndex());
                writer.setInt(priceLevelField, pricingRule.getPriceLevel());
                writer.setInt(statusField, pricingRule.getStatus().getCode());
            }

            writer.save();
            writer.close();
            // Clearing dataOut after a successful close stops the catch from deleting the finished
            // file if the media-store update below throws.
            dataOut = null;

            // informiere andere Apps ueber neue Datei ...
            FileHelper.updateFileInMediaStore(context, file);

            message.markSuccess();
            message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(pricingRules.size())));
        } catch(Exception ex) {
            if (dataOut != null) {
                discardOutput(dataOut, file);
            }
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
        }
    }

    /**
     * Appends .csv or .xlsx to the resource file name; any other format gets no extension, and
     * dateInterval is ignored. The result goes through sanitizeFileName, and both import and
     * export build their paths with it.
     */
    @Override
    public String buildFileName(ExportFormat format, DateInterval dateInterval) {
        String fileName = PricingRuleExchange.fileName;
        if(format == ExportFormat.CSV) {
            fileName += ".csv";
        } else if(format == ExportFormat.EXCEL) {
            fileName += ".xlsx";
        }
        return FileHelper.sanitizeFileName(fileName);
    }

    /**
     * The title reuses the file-name resource.
     */
    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_fileName_pricingRules);
    }


    /**
     * Imports a bundled asset through the shared row loop, always read as CSV and never in
     * check-only mode. An error opening the asset is reported with the demo-data error prefix.
     */
    @Override
    public void importDemoData(String demoDataFileNameAsset) {
        message.markSuccess();
        message.setText("");

        if(!isSelected())
        {
            return;
        }

        try {
            Context context = ContextManager.getApplicationContext();
            InputStream inputStream = context.getAssets().open(demoDataFileNameAsset);

            SpreadsheetWriter reader = new CsvSpreadsheet();
            reader.openTemplate(inputStream);

            importData(reader, ExportFormat.CSV, false);
        } catch (Exception ex) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importDemoDataError) + " " + ex.getMessage());
        }
    }



    /**
     * Reads the file that export would write for the same directory and format, picks the matching
     * reader and hands it to the row loop. A missing file gets its own message naming the expected
     * file; any other failure while opening adds the exception class and text.
     */
    @Override
    public void importData(String fileDirectory, ExportFormat type, boolean checkOnly)
    {
        message.markSuccess();
        message.setText("");

        if(!isSelected())
        {
            return;
        }

        try {
            InputStream inputStream;
            SpreadsheetWriter reader;

            String fileName = fileDirectory + File.separator + buildFileName(type, null);
            AppLog.debugTagged("Speedy","ProductPricingRulesExImport.importFileData: open FileInputStream on '" + fileName + "' ...");
            inputStream = new FileInputStream(fileName);
            AppLog.debugTagged("Speedy","ProductPricingRulesExImport.importFileData: open FileInputStream done. Create writer for type " + type.name() + "...");

            if(type == ExportFormat.EXCEL) {
                reader = new ExcelSpreadsheetWriter();
            } else if(type == ExportFormat.CSV) {
                reader = new CsvSpreadsheet();
            } else {
                // An unsupported format returns after the log, with the message still at the
                // cleared success state from the start.
                AppLog.warnTagged("Speedy","ProductPricingExImport.importFileData: unsupported file type " + type.name());
                return;
            }

            AppLog.debugTagged("Speedy","ProductPricingExImport.importFileData: open FileInputStream done. openFromStreamForReadAccess ...");
            reader.openTemplate(inputStream);
            AppLog.debugTagged("Speedy","ProductPricingExImport.importFileData: call importInternal ...");
            importData(reader, type, checkOnly);
        } catch (FileNotFoundException ex) {
            AppLog.errorTagged("Speedy","ProductPricingExImport.importFileData: failed with " + ex.getClass() + " " + ex.getMessage());
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(type, null)));
        } catch (Exception ex) {
            AppLog.errorTagged("Speedy","ProductPricingExImport.importFileData: failed with " + ex.getClass() + " " + ex.getMessage());
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(type, null)) + " " + ex.getClass() + " " + ex.getMessage());
        }
    }
}
