/*
 * Moves discount records between the database and a CSV or Excel spreadsheet, named by a fixed
 * localized base name plus an extension in a given directory. exportData loads every discount
 * through Discount.getAll and writes one row per discount under a header of localized column
 * names. importData and importDemoData open a file or an asset as a CsvSpreadsheet or
 * ExcelSpreadsheetWriter and pass it to importRows, which updates or creates discounts inside one
 * database transaction. Both directions use the same column-name fields, so a file written by
 * export can be read back by import. Each public entry point first resets the inherited message to
 * success with empty text, then returns at once if isSelected is false; results and errors are
 * reported only through that message.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.Discount;
import app.model.ExportFormat;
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

public class DiscountImportExport extends ExImportBase {
    /**
     * Localized base file name without an extension; buildFileName adds the extension for the
     * chosen format.
     */
    private static final String fileName = ContextManager.getString(R.string.lbl_fileNameDiscounts);

    /**
     * Localized column headers. Export writes them as the header row and import looks columns up
     * by the same strings, so changing one string affects both directions.
     */
    private static final String discountIdField = ContextManager.getString(R.string.lbl_fieldNameDiscountID);
    private static final String discountTextField = ContextManager.getString(R.string.lbl_fieldNameDiscountText);
    private static final String discountPercentageField = ContextManager.getString(R.string.lbl_fieldNameDiscountPercentage);
    private static final String discountTypeField = ContextManager.getString(R.string.lbl_fieldNameDiscountType);
    private static final String discountUsageField = ContextManager.getString(R.string.lbl_fieldNameDiscountUsage);
    private static final String sortIndexField = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
    private static final String statusField = ContextManager.getString(R.string.lbl_fieldNameStatus);
    private static final String memoTextField = ContextManager.getString(R.string.lbl_fieldNameMemoText);

    /**
     * Application context, used to reach the raw template resource, the assets and the media store
     * update.
     */
    private final Context context;

    public DiscountImportExport() {
        this.context = ContextManager.getApplicationContext();
    }

    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_discounts);
    }

    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval interval) {
        // The interval argument is ignored, so the name depends only on the format; a format other
        // than CSV or EXCEL gets no extension.
        String localFileName = fileName;
        if(exportFormat == ExportFormat.CSV) {
            localFileName += ".csv";
        } else if(exportFormat == ExportFormat.EXCEL) {
            localFileName += ".xlsx";
        }
        return FileHelper.sanitizeFileName(localFileName);
    }

    @Override
    public void exportData(String platformDependentDirectoryName, ExportFormat exportFormat, DateInterval interval, boolean testOnly) {
        // Because the message is reset first, a deselected item reports success with empty text.
        message.markSuccess();
        message.setText("");

        if(!isSelected()) return;

        FileOutputStream fos = null;
        try {
            // All discounts are loaded before the test-only check, so a dry run can report the
            // same count that a real export would write.
            List<Discount> discounts = Discount.getAll();
            if(testOnly) {
                message.markSuccess();
                message.setText(
                        ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(discounts.size())).replace("$2", buildFileName(exportFormat, null))
                );
                return;
            }

            // The stream opens with append false, so an existing file with the same name is
            // truncated and replaced.
            File file = new File(platformDependentDirectoryName + File.separator + buildFileName(exportFormat, null));
            fos = new FileOutputStream(file, false);

            SpreadsheetWriter writer;
            if(exportFormat == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                // The Excel writer starts from the bundled raw template; CSV has no template, so
                // null is passed.
                writer.open(context.getResources().openRawResource(R.raw.excel_template), fos);
            } else if(exportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, fos);
            } else {
                AppLog.errorTagged("Speedy", "Export: unsupported file type "+exportFormat.name());
                // For any other format, the file just created is closed and deleted before
                // throwing, and the catch below turns the exception into an error message.
                fos.close();
                file.delete();
                throw new IllegalArgumentException("Export: unsupported file type "+exportFormat.name());
            }

            List<String> fieldList = new ArrayList<>();
            fieldList.add(discountIdField);
            fieldList.add(discountTextField);
            fieldList.add(discountPercentageField);
            fieldList.add(discountTypeField);
            fieldList.add(discountUsageField);
            fieldList.add(sortIndexField);
            fieldList.add(statusField);
            fieldList.add(memoTextField);

            // The header order fixes the column order; each setter below addresses its cell by
            // header name, not by position.
            writer.writeHeader(fieldList);
            for (Discount discount : discounts) {
                // Deselection is checked once per row; the writer is closed without calling save,
                // and the message keeps the success state set at the start.
                if(!isSelected()) {
                    writer.close();
                    return;
                }
                writer.addRow();
                writer.setLong(discountIdField, discount.getId());
                writer.setString(discountTextField, discount.getText());
                // The percentage is rounded to two decimals on export, while import reads it back
                // as a double without rounding.
                writer.setPercent(discountPercentageField, Utility.roundDouble(discount.getPercentage(), 2));
                writer.setInt(discountTypeField, discount.getType());
                writer.setInt(discountUsageField, discount.getUsage());
                writer.setInt(sortIndexField, discount.getSortIndex());
                // Status is written as its numeric code, which import maps back through
                // ObjectStatus.fromCode.
                writer.setInt(statusField, discount.getStatus().getCode());
                writer.setString(memoTextField, discount.getMemoText());
            }
            writer.save();
            writer.close();

            FileHelper.updateFileInMediaStore(context, file);

            message.markSuccess();
            message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(discounts.size())));

        } catch (Exception e) {
            // An exception can occur before a writer exists, so the stream is closed here; any
            // error from close is ignored so that the first error stays in the message.
            if(fos != null) {
                try { fos.close(); } catch (Exception ignored) { }
            }
            message.markError();
            // Exceptions without a message fall back to the class name, so the error text is not
            // left empty.
            if(e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }

    @Override
    public void importDemoData(String assetFileName) {
        message.markSuccess();
        message.setText("");

        if(!isSelected()) return;

        try {
            // Demo data is always read as CSV from an asset and is always a real import, never a
            // test run.
            InputStream inputStream = context.getAssets().open(assetFileName);
            SpreadsheetWriter writer = new CsvSpreadsheet();
            writer.openTemplate(inputStream);
            importRows(writer, ExportFormat.CSV, false);
        } catch (Exception e) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importDemoDataError)+" "+e.getMessage());
        }
    }

    @Override
    public void importData(String platformDependentDirectoryName, ExportFormat exportFormat, boolean testOnly) {
        message.markSuccess();
        message.setText("");

        if(!isSelected()) return;

        FileInputStream fis = null;
        try {
            // Only this constructor throws FileNotFoundException here, and that case gets its own
            // message naming the expected file.
            fis = new FileInputStream(platformDependentDirectoryName + File.separator + buildFileName(exportFormat, null));

            SpreadsheetWriter writer;
            if (exportFormat == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
            } else if (exportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
            } else {
                // Unsupported formats are reported as a read error.
                throw new IllegalArgumentException("Import: unsupported file type "+exportFormat.name());
            }
            // openTemplate is the reading entry point; the same SpreadsheetWriter types serve as
            // readers.
            writer.openTemplate(fis);
            importRows(writer, exportFormat, testOnly);

        } catch(FileNotFoundException e) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(exportFormat,null)));
        } catch (Exception e) {
            // A read error, or an unsupported format after the stream was already opened, ends
            // here, so the stream is closed before the message is set.
            if(fis != null) {
                try { fis.close(); } catch (Exception ignored) { }
            }
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(exportFormat,null))+" "+e.getClass()+" "+e.getMessage());
        }
    }

    /**
     * Reads rows until reader.next() returns false, and each row's ID cell picks its target. A
     * valid ID updates that discount or creates one with that ID, while an ID seen earlier in the
     * file is skipped and reported. A column missing from the file leaves the matching field
     * unchanged. In test mode nothing is created or changed, but rows are still counted so the
     * message previews the outcome.
     */
    private void importRows(SpreadsheetWriter reader, ExportFormat exportFormat, boolean testOnly) {
        // IDs already applied in this run; when an ID repeats, the first row's values win.
        List<Long> processedIds = new ArrayList<>();
        StringBuilder duplicateIdWarningMessages = new StringBuilder();
        boolean duplicateIdsDropped = false;

        try {
            int importRowCount;
            int rowsWithoutIdCount;
            // The database lock is held and one transaction stays open for the whole loop, so the
            // rows either commit together or are rolled back on an exception.
            synchronized(DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();

                importRowCount = 0;
                rowsWithoutIdCount = 0;
                while(reader.next()) {
                    // On deselection, the rows handled so far are committed and the method returns
                    // without touching the message, leaving the caller's success state with empty
                    // text.
                    if(!isSelected()) {
                        DbOpenHelper.commitTransaction();
                        reader.close();
                        return;
                    }
                    String idS = "";
                    String columnName = discountIdField;
                    if (reader.hasColumn(columnName)) {
                        idS = reader.getString(columnName, "").trim();
                    }

                    Discount discount = null;
                    // an empty ID or "*" creates a new discount
                    if (idS.isEmpty() || "*".equals(idS)) {
                        if (!testOnly) {
                            discount = Discount.create();
                        }
                    } else {
                        // A non-numeric ID parses to -1. IDs rejected by DbManager.isValidId count
                        // as rows without an ID and are not counted as imported.
                        long id = Utility.parseLongOrDefault(idS, -1);
                        if (!DbManager.isValidId(id)) {
                            rowsWithoutIdCount++;
                            continue;
                        } else if(processedIds.contains(id)) {
                            // The cap is on character length and is checked before appending, so
                            // the text can pass 50 by one entry; later duplicates only set the
                            // flag. For example, repeated IDs 5 and 7 give "5, 7, ".
                            if(duplicateIdWarningMessages.length() < 50) {
                                duplicateIdWarningMessages.append(id).append(", ");
                            } else {
                                duplicateIdsDropped = true;
                            }
                            continue;
                        }
                        // The ID is recorded in test mode too, so duplicate detection matches a
                        // real run.
                        processedIds.add(id);
                        discount = Discount.findById(id);
                        // A missing discount, or one reported with ID -1, is created with the
                        // file's ID and empty text. In test mode discount stays null, and the
                        // setter block below does not run.
                        if (discount == null || discount.getId() == -1L) {
                            if (!testOnly) {
                                discount = Discount.createWithId(id, "");
                            }
                        }
                    }
                    if (!testOnly) {
                        columnName = discountTextField;
                        if (reader.hasColumn(columnName)) {
                            discount.setText(reader.getString(columnName, ""));
                        }
                        columnName = discountPercentageField;
                        if (reader.hasColumn(columnName)) {
                            discount.setPercentage(reader.getDouble(columnName, 0.0));
                        }
                        columnName = discountTypeField;
                        if (reader.hasColumn(columnName)) {
                            discount.setType(reader.getInt(columnName, 0));
                        }
                        columnName = discountUsageField;
                        if (reader.hasColumn(columnName)) {
                            discount.setUsage(reader.getInt(columnName, 0));
                        }
                        columnName = sortIndexField;
                        if (reader.hasColumn(columnName)) {
                            discount.setSortIndex(reader.getInt(columnName, 0));
                        }
                        columnName = statusField;
                        if (reader.hasColumn(columnName)) {
                            // The default passed to getInt is the ACTIVE code, which fromCode maps
                            // to the ACTIVE status.
                            discount.setStatus(ObjectStatus.fromCode(reader.getInt(columnName, ObjectStatus.ACTIVE.getCode())));
                        }
                        columnName = memoTextField;
                        if (reader.hasColumn(columnName)) {
                            discount.setMemoText(reader.getString(columnName, ""));
                        }
                    }

                    // Counts created, updated and test-mode rows; rows skipped for an invalid or
                    // duplicate ID are not counted.
                    importRowCount++;
                }
                DbOpenHelper.commitTransaction();
            }
            reader.close();

            message.markSuccess();

            if(testOnly) {
                message.setText(
                        ContextManager.getString(R.string.txt_importInfo)
                                .replace("$1", Integer.toString(importRowCount))
                                .replace("$2", buildFileName(exportFormat, null))
                );
            } else {
                message.setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(importRowCount)));
            }
            if(duplicateIdWarningMessages.length() > 0) {
                // Removes the trailing ", ", so "5, 7, " becomes "5, 7".
                duplicateIdWarningMessages.delete(duplicateIdWarningMessages.length() - 2, duplicateIdWarningMessages.length());
            }
            // ",..." is added only when later IDs were dropped.
            if(duplicateIdsDropped) {
                duplicateIdWarningMessages.append(",...");
            }

            // Rows with an invalid ID turn the result into an error, with the imported-count text
            // kept in front.
            if(rowsWithoutIdCount > 0) {
                message.markError();
                message.setText(
                        message.getText()+" "+
                        ContextManager.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(rowsWithoutIdCount))
                );
            }
            if(duplicateIdWarningMessages.length() > 0) {
                message.markError();
                message.appendText(
                        " "+
                        ContextManager.getString(R.string.txt_importIdenticalIDsError).replace("$1", duplicateIdWarningMessages.toString())
                        );
            }
        } catch(Exception e) {
            AppLog.warnTagged("Speedy", "Import: "+e.getClass()+" "+e.getMessage());
            reader.close();
            // The transaction is rolled back and the cache cleared, so discounts created by rows
            // before the exception do not stay.
            DbOpenHelper.rollbackTransaction();
            Discount.clearCache();

            message.markError();
            if(e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }
}
