/*
 * Moves the entries of Setting to and from a two-column spreadsheet of name and value, as CSV or
 * Excel. Export walks Setting.values(), keeps entries whose exchange mode is EXPORTIMPORT or
 * EXPORTONLY, and writes a header plus one row per entry. Import opens the file that buildFileName
 * names in the given directory, or a CSV asset for demo data, and hands it to importRows.
 * importRows matches each row to a Setting by name and then by label, and writes the value inside
 * a database transaction unless dryRun is set. Outcomes go to the inherited message object, and
 * isSelected() is checked so a deselected exchange stops early.
 */
package app.exchange;

import android.content.Context;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.model.DataExchangeMode;
import app.model.ExportFormat;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Basis-Einstellungen
 */
public class BasicSettingsExchange extends ExImportBase {

    /**
     * Resolved once when the class loads. The header texts come from string resources, and import
     * looks up the name and value columns by these same texts.
     */
    private static final String fileNameSettings = ContextManager.getString(R.string.lbl_fileNameSettings);
    private static final String fieldNameName = ContextManager.getString(R.string.lbl_fieldNameName);
    private static final String fieldNameValue = ContextManager.getString(R.string.lbl_fieldNameValue);

    /**
     * Captured at construction and used for raw resources, assets and the MediaStore update.
     */
    private Context context;

   public BasicSettingsExchange() {
       this.context = ContextManager.getContext();
   }

    /**
     * Holds DbOpenHelper.lock and one open transaction for the whole file. The transaction is
     * committed on normal end, on deselection, and in the catch, so rows already applied stay
     * applied. counter counts rows that match an importable Setting, also in a dry run where
     * nothing is written. Example: rows "", "//x", an unknown name and one importable setting give
     * counter 1.
     */
    private void importRows(SpreadsheetWriter reader, ExportFormat exportFormat, boolean dryRun) {
        int counter;
        try {
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                counter = 0;
                while (true) {
                    // Deselection mid-file commits what was written, closes the reader and
                    // returns. The message is left as the caller set it before the call.
                    if (!isSelected()) {
                        DbOpenHelper.commitTransaction();
                        reader.close();
                        return;
                    }
                    boolean hasNext;
                    // An exception from next() is logged and the loop asks for the following row
                    // instead of aborting the whole import.
                    try {
                        hasNext = reader.next();
                    } catch (Exception ex) {
                        AppLog.warnTagged("Speedy", "BasicSettingsExImport: ignore a row. Exception " + ex.getClass() + " " + ex.getMessage());
                        continue;
                    }
                    if (!hasNext) {
                        break;
                    }
                    // A missing name reads as "" and is skipped. A name starting with "//" marks a
                    // comment row.
                    String name = reader.getString(fieldNameName, "").trim();
                    if (name.length() == 0) {
                        AppLog.warnTagged("Speedy", "BasicSettingsExImport: ignore an empty row");
                        continue;
                    }
                    if (name.startsWith("//")) {
                        AppLog.warnTagged("Speedy", "BasicSettingsExImport: ignore a comment row");
                        continue;
                    }
                    // Export writes the label when one exists, so lookup falls back from the
                    // internal name to the label to accept both forms.
                    Setting s = Setting.findByName(name);
                    if (s == null) {
                        s = Setting.findByLabel(name);
                    }
                    if (s == null) {
                        AppLog.warnTagged("Speedy", " BasicSettingsImport: ignore unknown entry '" + name + "'");
                        continue;
                    }
                    // Settings with other exchange modes are skipped silently: they are neither
                    // logged nor counted.
                    if (s.getExchangeMode() == DataExchangeMode.IMPORTONLY || s.getExchangeMode() == DataExchangeMode.EXPORTIMPORT) {
                        if (!dryRun) {
                            // Each type reads the value column with a neutral default ("", 0).
                            // BOOL goes through Utility.isTrueValue, the counterpart of
                            // getTrueOrFalseLabel on export. DATETIME is parsed with the same
                            // DbOpenHelper.DATETIME_FORMAT that export formats with.
                            switch (s.getValueType()) {
                                case STRING: {
                                    s.setValue(reader.getString(fieldNameValue, ""));
                                    break;
                                }
                                case INT: {
                                    s.setIntValue(reader.getInt(fieldNameValue, 0));
                                    break;
                                }
                                case LONG: {
                                    s.setLongValue(reader.getLong(fieldNameValue, 0));
                                    break;
                                }
                                case BOOL: {
                                    s.setBoolean(Utility.isTrueValue(reader.getString(fieldNameValue, "")));
                                    break;
                                }
                                case DOUBLE: {
                                    s.setDoubleValue(reader.getDouble(fieldNameValue, 0));
                                    break;
                                }
                                case DATETIME: {
                                    s.setDateTimeValue(Utility.parseDateTime(reader.getString(fieldNameValue, ""), DbOpenHelper.DATETIME_FORMAT, false));
                                    break;
                                }
                                // Other value types are counted but left unchanged.
                                default: {
                                    break;
                                }
                            }
                        }
                        counter++;
                    }
                }
                DbOpenHelper.commitTransaction();
            }
            reader.close();
            message.markSuccess();
            // A dry run reports the row count and file name through txt_importInfo. A real import
            // reports only the count. Example: counter 4 replaces "$1" with "4".
            if (dryRun) {
                message.setText(
                        ContextManager.getString(R.string.txt_importInfo).replace("$1", Integer.toString(counter)).replace("$2", buildFileName(exportFormat, null))
                );
            } else {
                message.setText(
                        ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(counter))
                );
            }
        }
        catch(Exception ex) {
            // Any failure closes the reader, commits the partial transaction and puts the
            // exception message, or the class name when there is none, into the message.
            AppLog.warnTagged("Speedy", "Import: " + ex.getClass().toString() + " " + ex.getMessage());
            reader.close();
            DbOpenHelper.commitTransaction();
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
        }
    }

    /**
     * With onlyCount set, only the exportable settings are counted and no file is created.
     * Otherwise the file in somePath is overwritten. theTimeInterval is not used here.
     */
    @Override
    public void exportData(String somePath, ExportFormat theExportFormat, DateInterval theTimeInterval, boolean onlyCount) {
        FileOutputStream fOut = null;
        message.markSuccess();
        message.setText("");

        // Message is reset to success with empty text before this check, so a deselected exchange
        // leaves that state.
        if (!isSelected()) {
            return;
        }

        try {
            // Uses the same mode filter as the write loop below, so the announced count matches
            // the rows actually written.
            if (onlyCount) {
                int count = 0;
                for (Setting s : Setting.values()) {
                    if (s.getExchangeMode() == DataExchangeMode.EXPORTIMPORT || s.getExchangeMode() == DataExchangeMode.EXPORTONLY) {
                        count++;
                    }
                }
                message.markSuccess();
                message.setText(
                        ContextManager.getString(R.string.txt_exportInfo)
                                .replace("$1", Integer.toString(count))
                                .replace("$2", buildFileName(theExportFormat, null))
                );
                return;
            }

            // append=false truncates any earlier export of the same name.
            final File file = new File(somePath + File.separator + buildFileName(theExportFormat, null));
            fOut = new FileOutputStream(file, false);

            SpreadsheetWriter writer;
            int counter;
            // Excel output is built from the bundled raw excel_template. CSV needs no template, so
            // null is passed.
            if (theExportFormat == ExportFormat.EXCEL) {
                AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: new SpreadsheetWriter_Excel...!");
                writer = new ExcelSpreadsheetWriter();
                AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: open stream...!");
                InputStream iStream = context.getResources().openRawResource(R.raw.excel_template);
                if (iStream == null) {
                    AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: iStream is null!");
                }
                if (iStream.available() == 0) {
                    AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: iStream.available is 0!");
                }
                AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: writer openFromStream...!");
                writer.open(iStream, fOut);
                AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: writer openFromStream...done!");

            } else if (theExportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, fOut);
            } else {
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + theExportFormat.name());
                return;
            }

            AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: write header...");
            List<String> headerFields = new ArrayList<>();
            headerFields.add(fieldNameName);
            headerFields.add(fieldNameValue);
            writer.writeHeader(headerFields);
            AppLog.debugTagged("Speedy", "BasicSettingsExImport.exportData: write header...done");

            counter = 0;
            // isSelected() is checked once per setting, so deselection stops the export after the
            // current row.
            for (Setting s : Setting.values()) {
                if (!isSelected()) {
                    writer.close();
                    return;
                }
                if (s.getExchangeMode() != DataExchangeMode.EXPORTIMPORT && s.getExchangeMode() != DataExchangeMode.EXPORTONLY) {
                    continue;
                }
                writer.addRow();
                // The label is preferred and the internal name is used when the label is empty.
                // Import accepts either form.
                if (s.getLabel().length() == 0) {
                    writer.setString(fieldNameName, s.getName());
                } else {
                    writer.setString(fieldNameName, s.getLabel());
                }
                // Each value is written in a form the matching import branch reads back.
                switch (s.getValueType()) {
                    case STRING: {
                        writer.setString(fieldNameValue, s.getValue());
                        break;
                    }
                    case INT: {
                        writer.setInt(fieldNameValue, s.getIntValue());
                        break;
                    }
                    case LONG: {
                        writer.setLong(fieldNameValue, s.getLong());
                        break;
                    }
                    case BOOL: {
                        writer.setString(fieldNameValue, Utility.getTrueOrFalseLabel(s.getBoolean()));
                        break;
                    }
                    case DOUBLE: {
                        // Doubles are rounded to 6 decimals before writing.
                        writer.setDouble(fieldNameValue, Utility.roundDouble(s.getDoubleValue(), 6));
                        break;
                    }
                    case DATETIME: {
                        writer.setString(fieldNameValue, s.getDateTimeValue().toString(DbOpenHelper.DATETIME_FORMAT));
                        break;
                    }
                    // Unknown types still write an empty value cell so every row has both columns.
                    default: {
                        writer.setString(fieldNameValue, "");
                        break;
                    }
                }
                counter++;
            }
            // save() must come before close(). The MediaStore update then makes the new file
            // visible to other apps.
            writer.save();

            writer.close();

            FileHelper.updateFileInMediaStore(context, file);
            message.markSuccess();
            message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(counter)));
        }
        catch(Exception ex) {
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
        }
        finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Vorgabe für den Dateinamen ermitteln.
     *
     * @return Dateiname ohne Verzeichnis.
     */
    @Override
    public String buildFileName(ExportFormat theExportFormat, DateInterval theTimeInterval) {
        // Depends only on the format. Example: CSV gives the resource name plus ".csv", sanitized.
        // A format that is neither CSV nor EXCEL gets no extension.
        String name = fileNameSettings;
        if (theExportFormat == ExportFormat.CSV) {
            name += ".csv";
        } else if (theExportFormat == ExportFormat.EXCEL) {
            name += ".xlsx";
        }
        return FileHelper.sanitizeFileName(name);
    }

    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_basicSettings);
    }

    /**
     * Reads a CSV asset by name and imports it for real (dryRun false).
     */
    @Override
    public void importDemoData(String demoDataAssetName) {
        InputStream iStream;
        message.markSuccess();
        message.setText("");

        if (!isSelected()) {
            return;
        }

        try {
            iStream = context.getAssets().open(demoDataAssetName);
            SpreadsheetWriter reader = new CsvSpreadsheet();
            reader.openTemplate(iStream);

            importRows(reader, ExportFormat.CSV, false);
        }
        catch(Exception ex) {
            message.markError();
            message.setText(
                    ContextManager.getString(R.string.txt_importDemoDataError) + " " + ex.getMessage()
            );
        }

    }

    /**
     * Reads from somePath joined with buildFileName, so the file must carry the name an export
     * would produce.
     */
    @Override
    public void importData(String somePath, ExportFormat exportFormat, boolean dryRun) {
        InputStream iStream = null;
        message.markSuccess();
        message.setText("");

        if (!isSelected()) {
            return;
        }

        try {
            iStream = new FileInputStream(somePath + File.separator + buildFileName(exportFormat, null));
            SpreadsheetWriter reader;
            if (exportFormat == ExportFormat.EXCEL) {
                reader = new ExcelSpreadsheetWriter();
            } else if (exportFormat == ExportFormat.CSV) {
                reader = new CsvSpreadsheet();
            } else {
                // Formats other than EXCEL and CSV return here, and the finally block closes the
                // opened stream.
                return;
            }
            reader.openTemplate(iStream);

            importRows(reader, exportFormat, dryRun);
        }
        catch(FileNotFoundException e) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(exportFormat, null)));
        }
        catch(Exception ex) {
            message.markError();
            message.setText(
                    ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(exportFormat, null)) + " " + ex.getClass().toString() + " " + ex.getMessage()
            );
        }
        finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
