/*
 * Moves product groups between the database and CSV or Excel spreadsheet files. Export writes one
 * row per group from ProductGroup.getAll(), and the display-mode and cash-box columns appear in
 * the header only when the license allows them. Import reads a file or a bundled CSV asset and
 * creates or updates groups row by row in one transaction held under DbOpenHelper.lock. It tracks
 * the IDs it has seen, skips repeats, and reports them, invalid IDs and the row count through the
 * inherited message. Every public entry point first resets that message to success and returns
 * early when isSelected() reports false.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.ProductGroup;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.util.FileHelper;
import app.util.Utility;
import app.core.AppLog;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Klasse ProductGroupExchange:
 * Import-/Export-Klasse fuer Produkt-Gruppen
 */
public class ProductGroupExchange extends ExImportBase {
    /**
     * The column headers and the file name are string resources read when the class loads. Import
     * matches columns by these exact texts.
     */
    private static final String fileName = ContextManager.getString(R.string.lbl_fileNameProductGroups);
    private static final String idField = ContextManager.getString(R.string.lbl_fieldNameProductGroupID);
    private static final String textField = ContextManager.getString(R.string.lbl_fieldNameProductGroupText);
    private static final String backgroundColorField = ContextManager.getString(R.string.lbl_fieldNameBackgroundColor);
    private static final String textColorField = ContextManager.getString(R.string.lbl_fieldNameTextColor);
    private static final String sortIndexField = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
    private static final String statusField = ContextManager.getString(R.string.lbl_fieldNameStatus);
    private static final String discountIdField = ContextManager.getString(R.string.lbl_fieldNameDiscountID);
    private static final String parentIdField = ContextManager.getString(R.string.lbl_fieldNameProductGroupParentID);
    private static final String displayModeField = ContextManager.getString(R.string.lbl_fieldNameDisplayMode);
    private static final String cashboxesField = ContextManager.getString(R.string.lbl_fieldNameCashboxes);

    /**
     * Application context captured at construction. It is used for the Excel template, the demo
     * asset and the media-store update.
     */
    private final Context context;

    public ProductGroupExchange() {
        context = ContextManager.getApplicationContext();
    }


    /**
     * Shared row loop for file and demo imports on an already opened reader. Unlike the
     * pricing-rule import, an empty ID is not an error: it creates a new group just like '*'. In
     * check-only mode IDs are still validated and checked for repeats, so the count matches the
     * rows a real import would process, but no group is created or changed.
     */
    private void importData(SpreadsheetWriter reader, ExportFormat type, boolean checkOnly)
    {
        // importedIdList holds every valid ID met so far in this file, so only the first row with
        // a given ID is applied. identicalIds gathers repeated IDs for the message, and
        // identicalIdsDropped records that more repeats existed than were listed.
        List<Long> importedIdList = new ArrayList<>();
        StringBuilder identicalIds = new StringBuilder();
        boolean identicalIdsDropped = false;

        try {
            int noIdErrorCount = 0;
            int count = 0;
            // The commit is reached on a normal end and on the isSelected() abort. An exception
            // goes to the catch, which calls rollbackTransaction instead.
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                while(reader.next())
                {
                    if(!isSelected())
                    {
                        // Aborting between rows commits the rows already handled and returns
                        // without changing the message.
                        reader.close();
                        DbOpenHelper.commitTransaction();
                        return;
                    }

                    String idStr = "";
                    if(reader.hasColumn(idField))
                    {
                        idStr = reader.getString(idField, "").trim();
                    }

                    ProductGroup productGroup;

                    // idStr==* bedeute generate autoID
                    if(idStr.isEmpty() || "*".equals(idStr))
                    {
                        // In check-only mode productGroup stays null. That is allowed because
                        // every use of it below sits inside the !checkOnly block.
                        if(checkOnly)
                        {
                            productGroup = null;
                        }
                        else {
                            productGroup = ProductGroup.createNew();
                        }
                    }
                    else {
                        long id = Utility.parseLongOrDefault(idStr, -1);
                        // ID -100 ist als Sonderwert erlaubt
                        if (id != -100L && !DbManager.isValidId(id)) {
                            noIdErrorCount++;
                            // note: du error_ids are not saved to list
                            continue;
                        }

                        // check id unique
                        if(importedIdList.contains(id))
                        {
                            // The length test runs before appending, so the list can pass 50
                            // characters by one entry. With four-digit IDs each entry adds six
                            // characters, so the ninth repeat brings the text to 54 and every
                            // later repeat only sets the dropped flag.
                            if(identicalIds.length() < 50)
                            {
                                identicalIds.append(id).append(", ");
                            }
                            else
                            {
                                identicalIdsDropped = true;
                            }
                            // A repeated ID is skipped without counting, so its row neither
                            // changes the group nor adds to count.
                            continue;
                        }
                        importedIdList.add(id);

                        productGroup = ProductGroup.findById(id);
                        // An unknown ID creates a group with that ID and empty text; in check-only
                        // mode nothing is created.
                        if((productGroup == null || productGroup.getId() == -1) && !checkOnly)
                        {
                            productGroup = ProductGroup.create(id, "", 10);
                        }
                    }

                    // Only columns present in the file overwrite fields. The fallbacks passed to
                    // the getters are ACTIVE's code for status, 0 for sort index and display mode,
                    // and -1 for the discount and parent IDs.
                    if(!checkOnly) {
                        if (reader.hasColumn(textField)) {
                            productGroup.setText(reader.getString(textField, ""));
                        }
                        if (reader.hasColumn(backgroundColorField)) {
                            productGroup.setBgColor(reader.getString(backgroundColorField, ""));
                        }
                        if (reader.hasColumn(textColorField)) {
                            productGroup.setTextColor(reader.getString(textColorField, ""));
                        }
                        if (reader.hasColumn(sortIndexField)) {
                            productGroup.setSortIndex(reader.getInt(sortIndexField, 0));
                        }
                        if (reader.hasColumn(statusField)) {
                            int statusCode = reader.getInt(statusField, ObjectStatus.ACTIVE.getCode());
                            productGroup.setStatus(ObjectStatus.fromCode(statusCode));
                        }
                        if (reader.hasColumn(discountIdField)) {
                            // The -1 fallback matches the -1 that export writes as an empty cell
                            // when there is no discount; the parent ID below works the same way.
                            productGroup.setDiscountId(reader.getLong(discountIdField, -1));
                        }
                        if (reader.hasColumn(parentIdField)) {
                            productGroup.setParentProductGroupId(reader.getLong(parentIdField, -1));
                        }
                        if (reader.hasColumn(displayModeField)) {
                            int displayMode = reader.getInt(displayModeField, 0);
                            productGroup.setDisplayMode(displayMode);
                        }
                        if(reader.hasColumn(cashboxesField)) {
                            productGroup.setCashboxes(reader.getString(cashboxesField, ""));
                        }
                    }

                    // Counts new and updated groups, or in check-only mode the rows that would be
                    // processed. Rows with invalid or repeated IDs are left out.
                    count++;
                }
                DbOpenHelper.commitTransaction();
            }
            reader.close();

            message.markSuccess();
            if (checkOnly) {
                message.setText(ContextManager.getString(R.string.txt_importInfo).replace("$1", Integer.toString(count)).replace("$2", buildFileName(type, null)));
            } else {
                message.setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(count)));
            }

            // append invalid ids ...
            if(identicalIds.length() > 0) {
                // Removes the trailing ", " left by the last append; for example "5, 7, " becomes
                // "5, 7".
                identicalIds.delete(identicalIds.length() - 2, identicalIds.length());
            }
            // ",..." marks that later duplicates were left out of the text.
            if(identicalIdsDropped) {
                identicalIds.append(",...");
            }
            // Error notes are appended after the success text, so the count stays visible. Invalid
            // IDs and repeated IDs each add their own sentence.
            if(noIdErrorCount > 0) {
                message.markError();
                message.appendText(" " + ContextManager.getString(R.string.txt_importNoIDError).replace("$1",
                        Integer.toString(noIdErrorCount)));
            }
            if(identicalIds.length() > 0)
            {
                message.markError();
                message.appendText(" " + ContextManager.getString(R.string.txt_importIdenticalIDsError).replace("$1", identicalIds.toString()));
            }
        } catch(Exception ex) {
            // On any failure the reader is closed, the transaction is rolled back, and the message
            // is replaced by the exception text or class name.
            AppLog.warnTagged("Speedy", "Import: " + ex.getClass() + " " + ex.getMessage());
            reader.close();
            DbOpenHelper.rollbackTransaction();
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
        }
    }

    /**
     * Writes every group from ProductGroup.getAll() to the file named by buildFileName,
     * overwriting it; dateInterval is not used. Check-only mode reports the count and file name
     * without creating the file.
     */
    @Override
    public void exportData(String fileDirectory, ExportFormat type, DateInterval dateInterval, boolean checkOnly) {
        message.markSuccess();
        message.setText("");

        if(!isSelected())
        {
            return;
        }

        FileOutputStream dataOut = null;
        try {
            List<ProductGroup> productGroups = ProductGroup.getAll();

            if(checkOnly)
            {
                message.markSuccess();
                message.setText(ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(productGroups.size())).
                        replace("$2", buildFileName(type, null)));
                return;
            }

            File file = new File(fileDirectory + File.separator + buildFileName(type, null));
            dataOut = new FileOutputStream(file, false);
            SpreadsheetWriter writer;

            // Excel output is built on the bundled excel_template resource and CSV from an empty
            // start. Any other format closes the stream and returns with the cleared success
            // message.
            if(type == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                InputStream templateIn = context.getResources().openRawResource(R.raw.excel_template);
                writer.open(templateIn, dataOut);
            } else if(type == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, dataOut);
            } else {
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + type.name());
                dataOut.close();
                return;
            }
            List<String> productGroupFieldList = new ArrayList<>();
            productGroupFieldList.add(idField);
            productGroupFieldList.add(textField);
            productGroupFieldList.add(backgroundColorField);
            productGroupFieldList.add(textColorField);
            productGroupFieldList.add(statusField);
            productGroupFieldList.add(sortIndexField);
            productGroupFieldList.add(discountIdField);
            productGroupFieldList.add(parentIdField);
            // Display mode is a header column only at edition level 2, and cash boxes only with
            // the network feature, so a file's column set depends on the license at export time.
            if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
                productGroupFieldList.add(displayModeField);
            }
            if(LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
                productGroupFieldList.add(cashboxesField);
            }

            writer.writeHeader(productGroupFieldList);

            for(ProductGroup productGroup : productGroups) {
                if(!isSelected())
                {
                    // An abort closes the writer without saving and returns with the message as it
                    // was reset at the start.
                    writer.close();
                    return;
                }

                writer.addRow();
                writer.setLong(idField, productGroup.getId());
                writer.setString(textField, productGroup.getText());
                writer.setString(backgroundColorField, productGroup.getBgColor());
                writer.setString(textColorField, productGroup.getTextColor());
                writer.setInt(sortIndexField, productGroup.getSortIndex());
                writer.setInt(statusField, productGroup.getStatus().getCode());
                // A discount ID of -1 means none and is written as an empty cell; import passes -1
                // as its fallback for this column. The parent ID below is handled the same way.
                if(productGroup.getDiscountId() != -1)
                {
                    writer.setLong(discountIdField, productGroup.getDiscountId());
                }
                else
                {
                    writer.setString(discountIdField, "");
                }
                if(productGroup.getParentProductGroupId() != -1)
                {
                    writer.setLong(parentIdField, productGroup.getParentProductGroupId());
                }
                else
                {
                    writer.setString(parentIdField, "");
                }
                writer.setInt(displayModeField, productGroup.getDisplayMode());
                writer.setString(cashboxesField, productGroup.getCashboxes());
            }

            writer.save();
            writer.close();

            // informiere andere Apps ueber neue Datei ...
            FileHelper.updateFileInMediaStore(context, file);

            message.markSuccess();
            message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(productGroups.size())));
        } catch(Exception ex) {
            if (dataOut != null) {
                try { dataOut.close(); } catch (Exception ignored) { }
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
     * Appends .csv or .xlsx to the resource name, or nothing for other formats. It ignores
     * dateInterval and sanitizes the result, and import and export both use it to find the file.
     */
    @Override
    public String buildFileName(ExportFormat format, DateInterval dateInterval) {
        String fileName = ProductGroupExchange.fileName;
        if(format == ExportFormat.CSV) {
            fileName += ".csv";
        } else if(format == ExportFormat.EXCEL) {
            fileName += ".xlsx";
        }
        return FileHelper.sanitizeFileName(fileName);
    }

    /**
     * The title comes from the product-groups label, not from the file-name resource.
     */
    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_productGroups);
    }

    /**
     * Imports a bundled asset as CSV through the shared loop, never in check-only mode. A failure
     * opening it is reported with the demo-data error prefix and the exception text.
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
     * Opens the file export would write for this directory and format and passes a matching reader
     * to the row loop. A missing file yields its own message naming the expected file; other
     * failures close the stream and report the exception class and text.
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

        InputStream inputStream = null;
        try {
            SpreadsheetWriter reader;

            String fileName = fileDirectory + File.separator + buildFileName(type, null);
            inputStream = new FileInputStream(fileName);

            if(type == ExportFormat.EXCEL) {
                reader = new ExcelSpreadsheetWriter();
            } else if(type == ExportFormat.CSV) {
                reader = new CsvSpreadsheet();
            } else {
                // An unsupported format closes the stream and returns with the cleared success
                // message.
                inputStream.close();
                return;
            }

            reader.openTemplate(inputStream);
            importData(reader, type, checkOnly);
        } catch (FileNotFoundException ex) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(type, null)));
        } catch (Exception ex) {
            if (inputStream != null) {
                try { inputStream.close(); } catch (Exception ignored) { }
            }
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(type, null)) + " " + ex.getClass() + " " + ex.getMessage());
        }
    }
}
