/*
 * Exports every customer group to a CSV or Excel spreadsheet and imports such files back into the
 * database. exportData loads all groups, writes a header row and then one row per group, with
 * cells addressed by header name. The two public import entry points open either a file under a
 * path or a bundled asset as a spreadsheet and pass it to the private importData, which applies
 * all rows inside one transaction while holding DbOpenHelper.lock. Each public operation first
 * resets the inherited message to success and reports its outcome through it, and isSelected is
 * checked both at the start and between rows so a deselected transfer stops early.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.db.DbOpenHelper;
import app.db.DbManager;
import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.CustomerGroup;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomerGroupTransfer extends ExImportBase
{
    /**
     * Base name without extension; buildFileName appends the extension for the chosen format, and
     * both export and import go through it so they agree on the file.
     */
    private final static String fileName = ContextManager.getString(R.string.lbl_fileNameCustomerGroups);

    // field names used for import and export
    private static final String fieldCustomerGroupId = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupID);
    private static final String fieldCustomerGroupText = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupText);
    private static final String fieldBackgroundColor = ContextManager.getString(R.string.lbl_fieldNameBackgroundColor);
    private static final String fieldTextColor = ContextManager.getString(R.string.lbl_fieldNameTextColor);
    private static final String fieldSortIndex = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
    private static final String fieldStatus = ContextManager.getString(R.string.lbl_fieldNameStatus);
    private static final String fieldDiscountId = ContextManager.getString(R.string.lbl_fieldNameDiscountID);
    private static final String fieldDisplayMode = ContextManager.getString(R.string.lbl_fieldNameDisplayMode);
    private static final String fieldDisplaySettings = ContextManager.getString(R.string.lbl_fieldNameDisplaySettings);
    /**
     * The cashbox column goes into the export header only when the network feature is licensed,
     * but on import it is applied whenever the file contains it.
     */
    private static final String fieldCashboxes = ContextManager.getString(R.string.lbl_fieldNameCashboxes);

    /**
     * Application context used to open the Excel template resource, the demo data assets and the
     * media store update.
     */
    private final Context context;

    public CustomerGroupTransfer()
    {
        context = ContextManager.getApplicationContext();
    }

    /**
     * With simulation set, only the number of groups and the target file name are reported and no
     * file is created; otherwise the file is overwritten and a success message with the row count
     * is set.
     */
    @Override
    public void exportData(String path, ExportFormat exportFormat, DateInterval exportInterval, boolean simulation)
    {
        message.markSuccess();
        message.setText("");

        // A deselected transfer returns here with success and empty text.
        if(!isSelected()) return;
        FileOutputStream fileOutputStream = null;
        try
        {
            // Loaded before the simulation branch so that branch can report the count.
            List<CustomerGroup> customerGroups = CustomerGroup.getAll();

            if(simulation)
            {
                message.markSuccess();
                message.setText(ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(customerGroups.size())).replace("$2", buildFileName(exportFormat, null)));
                return;
            }

            // create export file
            File file = new File(path + File.separator + buildFileName(exportFormat, null));
            // The false flag truncates any earlier export instead of appending to it.
            fileOutputStream = new FileOutputStream(file, false);

            SpreadsheetWriter spreadsheet;
            if(exportFormat == ExportFormat.EXCEL)
            {
                spreadsheet = new ExcelSpreadsheetWriter();
                // Excel output is built on the bundled template, while CSV has no template and
                // gets null.
                spreadsheet.open(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
            }
            else if(exportFormat == ExportFormat.CSV)
            {
                spreadsheet = new CsvSpreadsheet();
                spreadsheet.open(null, fileOutputStream);
            }
            else
            {
                // This path returns with the message still marked as success with empty text, as
                // set at the start.
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + exportFormat.name());
                return;
            }

            List<String> colHeaders = new ArrayList<>();
            colHeaders.add(fieldCustomerGroupId);
            colHeaders.add(fieldCustomerGroupText);
            colHeaders.add(fieldBackgroundColor);
            colHeaders.add(fieldTextColor);
            colHeaders.add(fieldStatus);
            colHeaders.add(fieldSortIndex);
            colHeaders.add(fieldDiscountId);
            colHeaders.add(fieldDisplayMode);
            colHeaders.add(fieldDisplaySettings);
            if(LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) colHeaders.add(fieldCashboxes);
            spreadsheet.writeHeader(colHeaders);

            for(CustomerGroup customerGroup : customerGroups)
            {
                // Deselection mid-export closes the writer without save, and the message stays at
                // success with empty text.
                if(!isSelected())
                {
                    spreadsheet.close();
                    return;
                }
                spreadsheet.addRow();
                spreadsheet.setLong(fieldCustomerGroupId, customerGroup.getId());
                spreadsheet.setString(fieldCustomerGroupText, customerGroup.getName());
                spreadsheet.setString(fieldBackgroundColor, customerGroup.getBgColor());
                spreadsheet.setString(fieldTextColor, customerGroup.getTextColor());
                spreadsheet.setInt(fieldSortIndex, customerGroup.getSortIndex());
                spreadsheet.setInt(fieldStatus, customerGroup.getStatus().getCode());
                // A discount id of -1 leaves the cell empty, and on import an absent value for
                // this column falls back to -1 through the getLong default.
                if(customerGroup.getDiscountId() != -1L) spreadsheet.setLong(fieldDiscountId, customerGroup.getDiscountId());
                spreadsheet.setInt(fieldDisplayMode, customerGroup.getDisplayMode());
                spreadsheet.setString(fieldDisplaySettings, customerGroup.getDisplaySettings());
                spreadsheet.setString(fieldCashboxes, customerGroup.getCashboxes());
            }
            // save has to run before close, or the rows written above are not flushed to the file.
            spreadsheet.save();
            spreadsheet.close();

            // Registers the finished file with the media store through FileHelper; this is only
            // reached after a successful save.
            FileHelper.updateFileInMediaStore(context, file);

            message.markSuccess();
            message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(customerGroups.size())));
        }
        catch (Exception ex)
        {
            // On any failure the stream is closed here, and the message shows the exception text,
            // or the class name when the text is null.
            if(fileOutputStream != null)
            {
                try { fileOutputStream.close(); } catch(Exception ignored) { }
            }
            message.markError();
            if(ex.getMessage() != null)
                message.setText(ex.getMessage());
            else
                message.setText(ex.getClass().getName());
        }
    }

    /**
     * Opens the file named by buildFileName under the given path. A missing file gets its own
     * error text naming the file, other failures add the exception class and message, and an
     * unsupported format returns silently with success.
     */
    @Override
    public void importData(String path, ExportFormat fileType, boolean simulation)
    {
        message.markSuccess();
        message.setText("");
        if(!isSelected()) return;
        try
        {
            FileInputStream fileInputStream = new FileInputStream(path + File.separator + buildFileName(fileType, null));
            SpreadsheetWriter spreadsheet;

            if(fileType == ExportFormat.EXCEL)
            {
                spreadsheet = new ExcelSpreadsheetWriter();
            }
            else if(fileType == ExportFormat.CSV)
            {
                spreadsheet = new CsvSpreadsheet();
            }
            else
            {
                return;
            }
            // Prepares the spreadsheet to read rows from the stream; row iteration happens in the
            // private importData.
            spreadsheet.openTemplate(fileInputStream);
            importData(spreadsheet, fileType, simulation);
        }
        catch(FileNotFoundException ex)
        {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(fileType, null)));
        }
        catch (Exception ex)
        {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(fileType, null)) + " " + ex.getClass() + " " + ex.getMessage());
        }
    }

    /**
     * Demo data is always read as CSV from the app assets and is never a simulation.
     */
    @Override
    public void importDemoData(String assetPath)
    {
        message.markSuccess();
        message.setText("");
        if(!isSelected()) return;

        try
        {
            InputStream inputStream = context.getAssets().open(assetPath);
            SpreadsheetWriter spreadsheet = new CsvSpreadsheet();
            spreadsheet.openTemplate(inputStream);
            importData(spreadsheet, ExportFormat.CSV, false);
        }
        catch(Exception e)
        {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
        }
    }

    /**
     * Applies each row to the database, or in simulation only counts rows that would be applied.
     * Rows with an unparsable or invalid ID and repeated IDs are skipped and reported after the
     * success text.
     */
    private void importData(SpreadsheetWriter spreadsheet, ExportFormat importFormat, boolean simulation)
    {
        int customerGroupCount = 0;

        int customerGroupNoIDImportErrors = 0;
        List<Long> customerGroupIDs = new ArrayList<>();
        // Collects repeated IDs for the error text; its length caps how many are listed.
        StringBuilder customerGroupIDImportDoublesErrors = new StringBuilder();
        boolean customerGroupIDImportDoublesDropped = false;

        try
        {
            // The lock and the transaction span the whole loop, so all rows are written as one
            // batch.
            synchronized (DbOpenHelper.lock)
            {
                DbOpenHelper.openTransaction();

                while(spreadsheet.next())
                {
                    if(!isSelected())
                    {
                        // Deselection commits the rows already applied before returning, and the
                        // message keeps the success state set by the caller.
                        DbOpenHelper.commitTransaction();
                        spreadsheet.close();
                        return;
                    }

                    String customerGroupIdString = "";
                    long customerGroupId;
                    CustomerGroup customerGroup = null;

                    if(spreadsheet.hasColumn(fieldCustomerGroupId))
                    {
                        customerGroupIdString = spreadsheet.getString(fieldCustomerGroupId, "").trim();
                    }

                    // An empty or "*" ID creates a new group; in simulation customerGroup stays
                    // null, which is why every setter below is guarded by the simulation check.
                    if(customerGroupIdString.isEmpty() || "*".equals(customerGroupIdString))
                    {
                        if(!simulation) customerGroup = CustomerGroup.createNext();
                    }
                    else
                    {
                        // parse ID
                        customerGroupId = Utility.parseLongOrDefault(customerGroupIdString, -1);
                        // Anything the parser rejects becomes -1 and is counted here, but it is
                        // not added to the ID list.
                        if(!DbManager.isValidId(customerGroupId))
                        {
                            customerGroupNoIDImportErrors++;
                            continue;
                        }

                        // The first row with an ID wins and later rows with it are skipped. IDs
                        // are listed only while the text is under 50 characters: with ten-digit
                        // IDs each entry adds 12 characters, so after four entries the length is
                        // 48 and the fifth is still appended (60), while the sixth only sets the
                        // dropped flag.
                        if(customerGroupIDs.contains(customerGroupId))
                        {
                            if(customerGroupIDImportDoublesErrors.length() < 50)
                            {
                                customerGroupIDImportDoublesErrors.append( customerGroupId );
                                customerGroupIDImportDoublesErrors.append(", ");
                            }
                            else
                            {
                                customerGroupIDImportDoublesDropped = true;
                            }
                            continue;
                        }
                        customerGroupIDs.add(customerGroupId);

                        // A null result or an ID of -1 means the group does not exist yet, so
                        // outside simulation it is created under the requested ID.
                        customerGroup = CustomerGroup.findById(customerGroupId);
                        if((customerGroup == null || customerGroup.getId() == -1L) && !simulation)
                            customerGroup = CustomerGroup.create(customerGroupId, "", 10);
                    }

                    // Only columns present in the file overwrite values, so a file that lacks a
                    // column keeps the stored values for that field; cells that are present but
                    // empty take the given defaults.
                    if(!simulation)
                    {
                        if(spreadsheet.hasColumn(fieldCustomerGroupText)) customerGroup.setName( spreadsheet.getString(fieldCustomerGroupText, "") );
                        if(spreadsheet.hasColumn(fieldBackgroundColor)) customerGroup.setBgColor( spreadsheet.getString(fieldBackgroundColor, "") );
                        if(spreadsheet.hasColumn(fieldTextColor)) customerGroup.setTextColor( spreadsheet.getString(fieldTextColor, "") );
                        if(spreadsheet.hasColumn(fieldSortIndex)) customerGroup.setSortIndex( spreadsheet.getInt(fieldSortIndex, 0) );
                        // Status falls back to the ACTIVE code when the cell has no value.
                        if(spreadsheet.hasColumn(fieldStatus)) customerGroup.setStatus( ObjectStatus.fromCode(spreadsheet.getInt(fieldStatus, ObjectStatus.ACTIVE.getCode())) );
                        if(spreadsheet.hasColumn(fieldDiscountId)) customerGroup.setDiscountId( spreadsheet.getLong(fieldDiscountId, -1L) );
                        if(spreadsheet.hasColumn(fieldDisplayMode)) customerGroup.setDisplayMode( spreadsheet.getInt(fieldDisplayMode, 0) );
                        if(spreadsheet.hasColumn(fieldDisplaySettings)) customerGroup.setDisplaySettings( spreadsheet.getString(fieldDisplaySettings, "") );
                        if(spreadsheet.hasColumn(fieldCashboxes)) customerGroup.setCashboxes( spreadsheet.getString(fieldCashboxes, "") );
                    }
                    // New, updated and simulated rows all count, but skipped rows do not.
                    customerGroupCount++;
                }
                DbOpenHelper.commitTransaction();
            }

            spreadsheet.close();

            message.markSuccess();
            if(simulation)
            {
                message.setText(ContextManager.getString(R.string.txt_importInfo).replace("$1", Integer.toString(customerGroupCount)).replace("$2", buildFileName(importFormat, null)));
            }
            else
            {
                message.setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(customerGroupCount)));
            }

            // Every appended ID is followed by ", ", so removing the last two characters leaves a
            // clean list such as "5, 7".
            if(customerGroupIDImportDoublesErrors.length() > 0)
            {
                // strip trailing ", " if present
                customerGroupIDImportDoublesErrors.delete(customerGroupIDImportDoublesErrors.length() - 2, customerGroupIDImportDoublesErrors.length());
            }
            // The list gets an ellipsis only when later IDs were left out of it.
            if(customerGroupIDImportDoublesDropped) customerGroupIDImportDoublesErrors.append(",...");
            // The text is extended rather than replaced, so the success or info text stays in
            // front of the error part while the state turns to error.
            if(customerGroupNoIDImportErrors > 0)
            {
                message.markError();
                message.setText(message.getText() + " " + ContextManager.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(customerGroupNoIDImportErrors)));
            }
            // Duplicates are reported after the no-ID count, so both can appear in one message.
            if(customerGroupIDImportDoublesErrors.length()>0)
            {
                message.markError();
                message.appendText(" " + ContextManager.getString(R.string.txt_importIdenticalIDsError).replace("$1", customerGroupIDImportDoublesErrors.toString()));
            }
        }
        catch(Exception ex)
        {
            // The commit in this branch keeps the rows that were applied before the exception, and
            // the message then shows the exception text or the class name.
            AppLog.warnTagged("Speedy", "Import: " + ex.getClass() + " " + ex.getMessage());
            spreadsheet.close();
            DbOpenHelper.commitTransaction();

            message.markError();
            if(ex.getMessage() != null)
                message.setText(ex.getMessage());
            else
                message.setText(ex.getClass().getName());
        }
    }

    /**
     * Appends ".csv" or ".xlsx" to the base name, so a base name "X" gives "X.csv" for CSV. Other
     * formats get no extension, and the result is passed through FileHelper.sanitizeFileName. The
     * interval is not part of the name.
     */
    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval exportInterval)
    {
        String adjustedFileName = fileName;
        if(exportFormat == ExportFormat.CSV) adjustedFileName += ".csv";
        else if(exportFormat == ExportFormat.EXCEL) adjustedFileName += ".xlsx";
        return FileHelper.sanitizeFileName(adjustedFileName);
    }

    @Override
    public String getTitle()
    {
        // Localized label shown for this transfer.
        return ContextManager.getString(R.string.lbl_customerGroups);
    }

}
