/*
 * Moves customer records between the app database and spreadsheet files in CSV or Excel form, as
 * one handler derived from ExImportBase. exportData writes every customer through a
 * SpreadsheetWriter whose header columns depend on the licensed edition level and the network
 * feature. importData and importDemoData open a file or an asset, pick a reader for the format and
 * hand it to importRows. importRows walks the rows inside one database transaction under
 * DbOpenHelper.lock, creating or updating customers by id, and reports counts and id errors
 * through the inherited message object. Each public entry point first resets message to success
 * with empty text and returns early when isSelected() is false.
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
import app.model.Customer;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * CustomerExchange.java
 *
 * Import und Export von Kunden aus bzw. in Excel- und CSV-Dateien
 *
 */
public class CustomerExchange extends ExImportBase {
    /**
     * Application context, used to open the Excel template resource, to open demo data assets and
     * to update the media store after an export.
     */
    private final Context context;
    /**
     * Column header names and the file base name are read from string resources once, when the
     * class is initialized. Export writes them as headers and import looks columns up by the same
     * strings, so an imported file's headers must match the current resource values.
     */
    private final static String fileName = ContextManager.getString(R.string.lbl_fileNameCustomers);
    private final static String fieldId = ContextManager.getString(R.string.lbl_fieldNameCustomerID);
    private final static String fieldImage = ContextManager.getString(R.string.lbl_fieldNameCustomerImage);
    private final static String fieldNumber = ContextManager.getString(R.string.lbl_fieldNameCustomerNumber);
    private final static String fieldGroupId = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupID);
    private final static String fieldTitle = ContextManager.getString(R.string.lbl_fieldNameCustomerTitle);
    private final static String fieldAcademicTitle = ContextManager.getString(R.string.lbl_fieldNameCustomerAcademicTitle);
    private final static String fieldName = ContextManager.getString(R.string.lbl_fieldNameCustomerName);
    private final static String fieldName2 = ContextManager.getString(R.string.lbl_fieldNameCustomerName2);
    private final static String fieldStatus = ContextManager.getString(R.string.lbl_fieldNameStatus);
    private final static String fieldStreet = ContextManager.getString(R.string.lbl_fieldNameCustomerStreet);
    private final static String fieldPostalCode = ContextManager.getString(R.string.lbl_fieldNameCustomerPostalCode);
    private final static String fieldCity = ContextManager.getString(R.string.lbl_fieldNameCustomerCity);
    private final static String fieldCountry = ContextManager.getString(R.string.lbl_fieldNameCustomerCountry);
    private final static String fieldPhonePrivate = ContextManager.getString(R.string.lbl_fieldNameCustomerPhonePrivate);
    private final static String fieldPhoneOffice = ContextManager.getString(R.string.lbl_fieldNameCustomerPhoneOffice);
    private final static String fieldPhoneMobile = ContextManager.getString(R.string.lbl_fieldNameCustomerPhoneMobile);
    private final static String fieldEmail = ContextManager.getString(R.string.lbl_fieldNameCustomerEmail);
    private final static String fieldHomepage = ContextManager.getString(R.string.lbl_fieldNameCustomerHomepage);
    private final static String fieldTaxNumber = ContextManager.getString(R.string.lbl_fieldNameCustomerTaxNumber);
    private final static String fieldBirthday = ContextManager.getString(R.string.lbl_fieldNameCustomerBirthday);
    private final static String fieldMemo = ContextManager.getString(R.string.lbl_fieldNameMemoText);
    private final static String fieldSortIndex = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
    private final static String fieldDiscountId = ContextManager.getString(R.string.lbl_fieldNameDiscountID);
    private final static String fieldDefault = ContextManager.getString(R.string.lbl_fieldNameCustomerDefault);
    private final static String fieldPaymentMethods = ContextManager.getString(R.string.lbl_fieldValuePaymentMethods);
    private final static String fieldRating = ContextManager.getString(R.string.lbl_fieldNameRating);
    private final static String fieldInvoiceText = ContextManager.getString(R.string.lbl_fieldNameCustomerInvoiceText);
    private final static String fieldCashboxes = ContextManager.getString(R.string.lbl_fieldNameCashboxes);
    private final static String fieldTaxAlternative = ContextManager.getString(R.string.lbl_fieldValueTaxAlternativeHandling);

    public CustomerExchange() {
        // Takes the application context from ContextManager, so construction depends on
        // ContextManager already holding one.
        context = ContextManager.getApplicationContext();
    }

    /**
     * Überträgt die Daten der aktuell mit einem Reader-Objekt gelesenen Datei in die App-Datenbank
     *
     * @param reader Reader-Objekt, für das schon die Datei mit der openTemplate-Funktion geöffnet wurde
     * @param infoOnly: Falls true werden keine Daten übernommen, nur Informationen ermittelt
     */
    private void importRows(SpreadsheetWriter reader, ExportFormat fileType, boolean infoOnly) {
        // importRowCount counts rows that reach the field step; invalidIdErrorCount counts ids
        // that fail parsing or validation; identicalIdErrors holds every id seen so far, so a
        // later row with the same id counts as a duplicate; identicalIdErrorText collects those
        // duplicates for the message.
        int importRowCount = 0, invalidIdErrorCount = 0;
        List<Long> identicalIdErrors = new ArrayList<>();
        StringBuilder identicalIdErrorText = new StringBuilder();
        boolean identicalIdsDropped = false;
        // When the limit equals Integer.MAX_VALUE the size checks below short-circuit and
        // Customer.getAll() is not called.
        int maxCustomerCount = Customer.getMaxCount();
        try {
            // All rows are written in one transaction while holding the shared lock; on an
            // exception the catch block commits rather than discards the rows written before it.
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                while (reader.next()) {
                    // If isSelected() turns false during the loop, the rows changed so far are
                    // committed and the method returns without setting a result message.
                    if (!isSelected()) {
                        reader.close();
                        DbOpenHelper.commitTransaction();
                        return;
                    }
                    // A file without an id column leaves idString empty, so every row is imported
                    // as a new customer.
                    String idString = "";
                    Customer currentRow = null;
                    if (reader.hasColumn(fieldId))
                        idString = reader.getString(fieldId, "").trim();
                    // An empty id or "*" means a new customer. In infoOnly mode nothing is created
                    // and currentRow stays null, which is harmless because the field step below is
                    // skipped in that mode.
                    if (idString.isEmpty() || idString.equals("*")) {
                        if (!infoOnly) {
                            // A new customer is only created while the current customer count is
                            // below the limit; a row over the limit is skipped with continue and
                            // is neither counted nor reported.
                            if (maxCustomerCount >= Integer.MAX_VALUE || Customer.getAll().size() < maxCustomerCount) {
                                currentRow = Customer.createNew();
                            } else {
                                continue;
                            }
                        }
                    } else {
                        // An id that does not parse becomes -1 and then goes through the same
                        // validity check as any other value.
                        long recordId = Utility.parseLongOrDefault(idString, -1);
                        if (DbManager.isValidId(recordId)) {
                            // The first row with a given id is imported and later rows with that
                            // id are skipped. Example: ids 5, 5, 7, 5 import 5 and 7, and the text
                            // grows to "5, 5, ", which is trimmed to "5, 5" after the loop.
                            if (!identicalIdErrors.contains(recordId)) {
                                identicalIdErrors.add(recordId);
                            } else {
                                // The length is checked before appending, so the text can end a
                                // little past 50 characters; once it reaches 50, further
                                // duplicates only set the dropped flag.
                                if (identicalIdErrorText.length() < 50) {
                                    identicalIdErrorText.append(recordId).append(", ");
                                } else {
                                    identicalIdsDropped = true;
                                }
                                continue;
                            }
                            // An existing customer is updated in place; when none is found (null
                            // or id -1), a customer with the file's id is created, under the same
                            // limit as new rows.
                            currentRow = Customer.findById(recordId);
                            if ((currentRow == null || currentRow.getId() == -1) && !infoOnly) {
                                if (maxCustomerCount >= Integer.MAX_VALUE || Customer.getAll().size() < maxCustomerCount) {
                                    currentRow = Customer.create(recordId, "", 10);
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            // Rows whose id fails DbManager.isValidId are only counted for the
                            // error message.
                            invalidIdErrorCount++;
                            continue;
                        }
                    }
                    // Only runs outside infoOnly mode, so currentRow is dereferenced only where
                    // one of the branches above set it.
                    if (!infoOnly) {
                        // Edition level decides which columns are taken: customer number only at
                        // levels 2 and 3, title, address, contact, tax number, birthday and image
                        // not at level 3, discount at levels 1 and 2, payment methods, rating and
                        // invoice text only at 2. A column missing from the file leaves the stored
                        // value unchanged.
                        int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
                        if ((editionLevel == 3 || editionLevel == 2) && reader.hasColumn(fieldNumber))
                            currentRow.setCustomerNumber(reader.getString(fieldNumber,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldTitle))
                            currentRow.setTitle(reader.getString(fieldTitle,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldAcademicTitle))
                            currentRow.setAcademicTitle(reader.getString(fieldAcademicTitle,""));
                        if (reader.hasColumn(fieldName))
                            currentRow.setName(reader.getString(fieldName,""));
                        if (reader.hasColumn(fieldName2))
                            currentRow.setName2(reader.getString(fieldName2,""));
                        if (reader.hasColumn(fieldDefault))
                            currentRow.setDefault(Utility.isTrueValue(reader.getString(fieldDefault,"")));
                        if (editionLevel != 3 && reader.hasColumn(fieldStreet))
                            currentRow.setStreet(reader.getString(fieldStreet,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldPostalCode))
                            currentRow.setPostalCode(reader.getString(fieldPostalCode,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldCity))
                            currentRow.setCity(reader.getString(fieldCity,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldCountry))
                            currentRow.setCountry(reader.getString(fieldCountry,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldPhonePrivate))
                            currentRow.setPhonePrivate(reader.getString(fieldPhonePrivate,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldPhoneOffice))
                            currentRow.setPhoneOffice(reader.getString(fieldPhoneOffice,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldPhoneMobile))
                            currentRow.setPhoneMobile(reader.getString(fieldPhoneMobile,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldEmail))
                            currentRow.setEmail(reader.getString(fieldEmail,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldHomepage))
                            currentRow.setHomepage(reader.getString(fieldHomepage,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldTaxNumber))
                            currentRow.setTaxNumber(reader.getString(fieldTaxNumber,""));
                        // Parsed with the dotted date format that export also uses when writing
                        // the birthday.
                        if (editionLevel != 3 && reader.hasColumn(fieldBirthday))
                            currentRow.setBirthday(Utility.parseDateTime(reader.getString(fieldBirthday, ""),
                                            Utility.DATE_FORMAT_DOTTED, true));
                        // The cell is read as a status code, falling back to the ACTIVE code, and
                        // turned into an ObjectStatus by fromCode.
                        if (reader.hasColumn(fieldStatus))
                            currentRow.setStatus(ObjectStatus.fromCode(reader.getInt(fieldStatus, ObjectStatus.ACTIVE.getCode())));
                        if (reader.hasColumn(fieldMemo))
                            currentRow.setMemoText(reader.getString(fieldMemo,""));
                        if (editionLevel != 3 && reader.hasColumn(fieldImage))
                            currentRow.setImagePath(reader.getString(fieldImage,""));
                        // The -1 fallback matches export, which leaves the discount cell unset
                        // when the discount id is -1.
                        if ((editionLevel == 1 || editionLevel == 2) && reader.hasColumn(fieldDiscountId))
                            currentRow.setDiscountId(reader.getLong(fieldDiscountId, -1));
                        if (editionLevel == 2 && reader.hasColumn(fieldPaymentMethods))
                            currentRow.setPaymentMethods(reader.getString(fieldPaymentMethods, ""));
                        // Group id, sort index, cashboxes and tax mode are taken at every edition
                        // level, whereas export writes the cashbox column only with the network
                        // feature and the tax column only at level 2.
                        if (reader.hasColumn(fieldGroupId))
                            currentRow.setCustomerGroupId(reader.getLong(fieldGroupId, -1));
                        if (reader.hasColumn(fieldSortIndex))
                            currentRow.setSortIndex(reader.getInt(fieldSortIndex, 0));
                        if (editionLevel == 2 && reader.hasColumn(fieldRating))
                            currentRow.setRating(reader.getInt(fieldRating, 0));
                        if (editionLevel == 2 && reader.hasColumn(fieldInvoiceText))
                            currentRow.setInvoiceText(reader.getString(fieldInvoiceText, ""));
                        if (reader.hasColumn(fieldCashboxes))
                            currentRow.setCashboxes(reader.getString(fieldCashboxes, ""));
                        if (reader.hasColumn(fieldTaxAlternative))
                            currentRow.setTaxMode(reader.getInt(fieldTaxAlternative, 0));
                    }
                    // Counted in both modes; rows skipped with continue are not included.
                    importRowCount++;
                }
                // The commit happens inside the lock, after the last row; the reader is closed
                // afterwards, outside it.
                DbOpenHelper.commitTransaction();
            }
            reader.close();
            // In infoOnly mode the text gives the row count ($1) and expected file name ($2);
            // otherwise it gives the count of processed rows.
            message.markSuccess();
            if (infoOnly) {
                message.setText(ContextManager.getString(R.string.txt_importInfo)
                        .replace("$1", Integer.toString(importRowCount))
                        .replace("$2", buildFileName(fileType, null)));
            } else {
                message.setText(ContextManager.getString(R.string.txt_importSuccess)
                        .replace("$1", Integer.toString(importRowCount)));
            }
            // Removes the trailing ", " left by the last append.
            if (identicalIdErrorText.length() > 0) {
                // letztes Komma abschneiden
                identicalIdErrorText.delete(identicalIdErrorText.length() - 2, identicalIdErrorText.length());
            }
            // ",..." is added only when later ids were left out of the text.
            if (identicalIdsDropped) {
                identicalIdErrorText.append(",...");
            }
            // Invalid ids turn the result into an error even though valid rows were imported; the
            // note is added to the existing success text.
            if (invalidIdErrorCount > 0) {
                message.markError();
                message.setText(message.getText() + " "
                        + ContextManager.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIdErrorCount)));

            }
            // Duplicate ids likewise mark the result as an error and append the collected id list.
            if (identicalIdErrorText.length() > 0) {
                message.markError();
                message.appendText(" "
                        + ContextManager.getString(R.string.txt_importIdenticalIDsError)
                        .replace("$1", identicalIdErrorText.toString()));
            }
        } catch (Exception e) {
            // Any exception closes the reader, commits what was written and shows the exception
            // message, or the class name when the message is null.
            AppLog.warnTagged("Speedy", "Import: " + e.getClass() + " " + e.getMessage());
            reader.close();
            DbOpenHelper.commitTransaction();
            message.markError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }

    /**
     * Exportiert die Datenbank-Informationen in eine Datei
     *
     * @param path der Pfad, in dem die Datei gespeichert werden soll
     * @param fileType Dateityp der Export-Datei (z.B. CSV oder EXCEL)
     * @param selectedInterval Zeitspanne, wird für Kunden nicht verwendet
     * @param infoOnly: Falls true wird keine Ausgabedatei erzeugt, nur Informationen ermittelt
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public void exportData(String path, ExportFormat fileType, DateInterval selectedInterval, boolean infoOnly) {
        // In den Messages wird der Fortschritt des Exports dargestellt
        message.markSuccess();

        // Cleared so an early return below leaves an empty success message.
        message.setText("");
        if (!isSelected()) {
            return;
        }
        // Export durchführen ...
        FileOutputStream stream = null;
        try {
            // Loaded before the infoOnly check so the info text can report how many customers
            // would be exported.
            List<Customer> rowList = Customer.getAll();
            if (infoOnly) {
                message.markSuccess();
                message.setText(ContextManager.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(rowList.size()))
                        .replace("$2", buildFileName(fileType, null)));
                return;
            }

            // The file name comes from buildFileName, the same name importData opens, and the
            // stream overwrites any existing file.
            File file = new File(path + File.separator + buildFileName(fileType, null));
            stream = new FileOutputStream(file, false);
            SpreadsheetWriter writer;
            // Excel output is written into a copy of the bundled raw template; CSV has no
            // template.
            if (fileType == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                //noinspection ResultOfMethodCallIgnored
                writer.open(context.getResources().openRawResource(R.raw.excel_template), stream);
            } else if (fileType == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                //noinspection ResultOfMethodCallIgnored
                writer.open(null, stream);
            } else {
                // Reached for formats other than EXCEL and CSV; the file was already opened at 272
                // and the finally block closes its stream, while message keeps its empty success
                // state.
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + fileType.name());
                return;
            }

            int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

            // The header order here is the column order of the written file. Gating follows the
            // import rules, plus the cashbox column requiring the network feature and the tax
            // column requiring edition level 2.
            List<String> fieldList = new ArrayList<>();
            fieldList.add(fieldId);
            if (editionLevel == 3 || editionLevel == 2)
                fieldList.add(fieldNumber);
            if (editionLevel != 3)
                fieldList.add(fieldTitle);
            if (editionLevel != 3)
                fieldList.add(fieldAcademicTitle);
            fieldList.add(fieldName);
            fieldList.add(fieldName2);
            fieldList.add(fieldGroupId);
            fieldList.add(fieldDefault);
            if (editionLevel != 3)
                fieldList.add(fieldStreet);
            if (editionLevel != 3)
                fieldList.add(fieldPostalCode);
            if (editionLevel != 3)
                fieldList.add(fieldCity);
            if (editionLevel != 3)
                fieldList.add(fieldCountry);
            if (editionLevel != 3)
                fieldList.add(fieldPhonePrivate);
            if (editionLevel != 3)
                fieldList.add(fieldPhoneOffice);
            if (editionLevel != 3)
                fieldList.add(fieldPhoneMobile);
            if (editionLevel != 3)
                fieldList.add(fieldEmail);
            if (editionLevel != 3)
                fieldList.add(fieldHomepage);
            if (editionLevel != 3)
                fieldList.add(fieldTaxNumber);
            if (editionLevel != 3)
                fieldList.add(fieldBirthday);
            fieldList.add(fieldStatus);
            fieldList.add(fieldSortIndex);
            if (editionLevel == 1 || editionLevel == 2)
                fieldList.add(fieldDiscountId);
            if (editionLevel == 2)
                fieldList.add(fieldPaymentMethods);
            fieldList.add(fieldMemo);
            if (editionLevel != 3)
                fieldList.add(fieldImage);
            if (editionLevel == 2)
                fieldList.add(fieldRating);
            if (editionLevel == 2)
                fieldList.add(fieldInvoiceText);
            if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK))
                fieldList.add(fieldCashboxes);
            // Reads the edition level again; this is the same value held in editionLevel.
            if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2)
                fieldList.add(fieldTaxAlternative);
            writer.writeHeader(fieldList);

            // When isSelected() turns false between rows, the writer is closed without save and no
            // success message is set.
            for (Customer row : rowList) {
                if (!isSelected()) {
                    writer.close();
                    return;
                }
                // Each row is started with addRow and then filled cell by cell, keyed by the
                // column names.
                writer.addRow();
                // Every field value is passed to the writer, whether or not its column was added
                // to the header above.
                writer.setLong(fieldId, row.getId());
                writer.setString(fieldNumber, row.getCustomerNumber());
                writer.setString(fieldTitle, row.getTitle());
                writer.setString(fieldAcademicTitle, row.getAcademicTitle());
                writer.setString(fieldName, row.getName());
                writer.setString(fieldName2, row.getName2());
                writer.setLong(fieldGroupId, row.getCustomerGroupId());
                writer.setString(fieldDefault, Utility.getTrueOrFalseLabel(row.isDefault()));
                writer.setString(fieldStreet, row.getStreet());
                writer.setString(fieldPostalCode, row.getPostalCode());
                writer.setString(fieldCity, row.getCity());
                writer.setString(fieldCountry, row.getCountry());
                writer.setString(fieldPhonePrivate, row.getPhonePrivate());
                writer.setString(fieldPhoneOffice, row.getPhoneOffice());
                writer.setString(fieldPhoneMobile, row.getPhoneMobile());
                writer.setString(fieldEmail, row.getEmail());
                writer.setString(fieldHomepage, row.getHomepage());
                writer.setString(fieldTaxNumber, row.getTaxNumber());
                // Uses the dotted date format that import parses.
                writer.setString(fieldBirthday, Utility.formatDateTimeOrNull(row.getBirthday(), Utility.DATE_FORMAT_DOTTED, false));
                writer.setInt(fieldStatus, row.getStatus().getCode());
                // A discount id of -1 leaves the cell unset, which import reads back as its -1
                // fallback.
                if (row.getDiscountId() != -1)
                    writer.setLong(fieldDiscountId, row.getDiscountId());
                writer.setString(fieldPaymentMethods, row.getPaymentMethods());
                writer.setString(fieldMemo, row.getMemoText());
                writer.setInt(fieldSortIndex, row.getSortIndex());
                writer.setString(fieldImage, row.getImagePath());
                writer.setInt(fieldRating, row.getRating());
                writer.setString(fieldInvoiceText, row.getInvoiceText());
                writer.setString(fieldCashboxes, row.getCashboxes());
                writer.setInt(fieldTaxAlternative, row.getTaxMode());
            }
            // Saves before closing, then registers the finished file with the media store through
            // FileHelper.
            writer.save();
            writer.close();
            FileHelper.updateFileInMediaStore(context, file);
            // Erfolgsmeldung in den Messages anzeigen
            message.markSuccess();
            // The success text reports the number of exported customers as $1.
            message.setText(ContextManager.getString(R.string.txt_exportSuccess)
                    .replace("$1", Integer.toString(rowList.size())));
        } catch (Exception e) {
            // Shows the exception message, or the class name when the message is null.
            message.markError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        } finally {
            // Runs on every path, including the early returns after the stream was opened, so the
            // output stream is always closed.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public String buildFileName(ExportFormat fileType, DateInterval dummyDateInterval) {
        // Base name from resources plus ".csv" or ".xlsx"; any other format gets no extension. The
        // result is passed through FileHelper.sanitizeFileName, and the date interval is ignored
        // because customer files are not split by period.
        String fileName = CustomerExchange.fileName;
        if (fileType == ExportFormat.CSV) {
            fileName = fileName + ".csv";
        } else if (fileType == ExportFormat.EXCEL) {
            fileName = fileName + ".xlsx";
        }
        fileName = FileHelper.sanitizeFileName(fileName);
        return fileName;
    }

    @Override
    public String getTitle() {
        // Title shown for this exchange type, taken from a string resource.
        return ContextManager.getString(R.string.lbl_customers);
    }

    @Override
    public void importDemoData(String fileName) {
        // In den Messages wird der Fortschritt des Imports dargestellt
        message.markSuccess();

        // Cleared so an early return leaves an empty success message.
        message.setText("");
        if (!isSelected()) {
            return;
        }

        try {
            // Demo data is always a CSV asset with the given name and is imported for real, not in
            // infoOnly mode.
            InputStream inputStream = context.getAssets().open(fileName);
            SpreadsheetWriter reader = new CsvSpreadsheet();
            reader.openTemplate(inputStream);
            importRows(reader, ExportFormat.CSV, false);

        } catch (Exception e) {
            message.markError();
            // Any failure is reported with the demo-data error text followed by the exception
            // message.
            message.setText(ContextManager.getString(R.string.txt_importDemoDataError) + " " + e.getMessage());
        }
    }

    /**
     * Liest die angeforderten Informationen aus einer Import-Datei und überträgt sie in die App-Datenbank
     *
     * @param path Pfad, in dem die Datei zu suchen ist
     * @param fileType Dateityp der Import-Datei (z.B. CSV oder EXCEL)
     * @param infoOnly: Falls true werden keine Daten übernommen, nur Informationen ermittelt
     */
    @Override
    public void importData(String path,ExportFormat fileType, boolean infoOnly) {
        // In den Messages wird der Fortschritt des Imports dargestellt
        message.markSuccess();

        // Cleared so an early return leaves an empty success message.
        message.setText("");
        if (!isSelected()) {
            return;
        }

        // Import der Rohdaten ...
        InputStream inputStream = null;
        try {
            // Opens the same file name that exportData writes, inside the given directory.
            inputStream = new FileInputStream(path + File.separator + buildFileName(fileType, null));
            SpreadsheetWriter reader;
            if (fileType == ExportFormat.EXCEL) {
                reader = new ExcelSpreadsheetWriter();
            } else if (fileType == ExportFormat.CSV) {
                reader = new CsvSpreadsheet();
            } else {
                // Formats other than EXCEL and CSV return with the empty success message; the
                // finally block still closes the opened stream.
                return;
            }
            // The reader must be loaded with openTemplate before importRows starts calling next().
            reader.openTemplate(inputStream);
            importRows(reader, fileType, infoOnly);

        } catch (FileNotFoundException e) {
            // A missing file gets its own message naming the expected file.
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError)
                            .replace("$1", buildFileName(fileType, null)));

        } catch (Exception e) {
            // Other failures name the file and append the exception class and message.
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_importFileReadError)
                    .replace("$1", buildFileName(fileType, null))
                    + " " + e.getClass() + " " + e.getMessage());
        } finally {
            // Closes the input stream on every path, including the early return for unsupported
            // formats.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
