/*
 * Moves printer configuration between the database and CSV or Excel spreadsheet files, in both
 * directions, with one column per setting. Import reads rows through a SpreadsheetWriter in
 * importTable inside one database transaction, matches them to existing printers by ID or creates
 * new ones, and reports counts, invalid IDs and repeated IDs through the inherited message. Export
 * loads every printer, picks the header columns from the license feature level and two settings,
 * then writes one row per printer. Each public entry first resets the message to success with
 * empty text and stops unless isSelected() holds, which both row loops also poll to stop early.
 * The column name constants serve both directions, so an exported file can be read back by the
 * import.
 */
package app.exchange;

import android.content.Context;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.Printer;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.VoucherSorting;
import com.brideto.cashbox.samposone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ExImportBase, from which the message field and isSelected() used throughout this class
 * come.
 */
public class PrinterTransfer extends ExImportBase {
  /**
   * Base name of the data file; buildFileName adds the extension. Like the column names below, it
   * is read from string resources once, when the class is loaded.
   */
  private final static String FILE_NAME  = ContextManager.getString(R.string.lbl_fileNamePrinters);

  /**
   * Column header names for each printer setting. The same constants write the export header and
   * look columns up on import, so the two sides agree only while the resources return the same
   * strings.
   */
  private final static String FIELD_PRINTER_ID  = ContextManager.getString(R.string.lbl_fieldNamePrinterID);
  private final static String FIELD_PRINTER_NAME  = ContextManager.getString(R.string.lbl_fieldNamePrinterName);
  private final static String FIELD_SORT_INDEX  = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
  private final static String FIELD_STATUS  = ContextManager.getString(R.string.lbl_fieldNameStatus);
  private final static String FIELD_DRIVER  = ContextManager.getString(R.string.lbl_fieldNamePrinterDriver);
  private final static String FIELD_ADDRESS  = ContextManager.getString(R.string.lbl_fieldNamePrinterAddress);
  private final static String FIELD_PAPER_WIDTH  = ContextManager.getString(R.string.lbl_fieldNamePrinterPaperWidth);
  private final static String FIELD_INVOICE_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterInvoicePrintEnabled);
  private final static String FIELD_INVOICE_COPY_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterInvoiceCopyPrintEnabled);
  private final static String FIELD_INVOICE_PRINT_FORM = ContextManager.getString(R.string.lbl_fieldNamePrinterInvoicePrintForm);
  private final static String FIELD_INVOICE_PRINT_FORM_CUSTOM = ContextManager.getString(R.string.lbl_fieldNamePrinterInvoicePrintFormCustom);
  private final static String FIELD_VOUCHER_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherPrintEnabled);
  private final static String FIELD_VOUCHER_COPY_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherCopyPrintEnabled);
  private final static String FIELD_VOUCHER_PRODUCT_GROUPS= ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherProductGroups);
  private final static String FIELD_VOUCHER_KEYWORDS = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherKeywords);
  private final static String FIELD_VOUCHER_PRINT_FORM = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherPrintForm);
  private final static String FIELD_VOUCHER_PRINT_FORM_CUSTOM = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherPrintFormCustom);
  private final static String FIELD_DEPOSIT_VOUCHER_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterDepositVoucherPrintEnabled);
  private final static String FIELD_CLOSING_RUN_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterDaldaFenPrintEnabled);
  private final static String FIELD_DRAWER_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterDrawerEnabled);
  private final static String FIELD_LOGO_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterLogoPrintEnabled);
  private final static String FIELD_HEADER_TEXT_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterHeaderTextPrintEnabled);
  private final static String FIELD_FOOTER_TEXT_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterFooterTextPrintEnabled);
  private final static String FIELD_CUSTOMER_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterCustomerPrintEnabled);
  private final static String FIELD_PAYMENTS_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterPaymentsPrintEnabled);
  private final static String FIELD_BIDIRECTIONAL_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterBidirectionalEnabled);
  private final static String FIELD_CUTTER_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterCutterEnabled);
  private final static String FIELD_QR_CODE_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterQRCodeEnabled);
  private final static String FIELD_VOUCHER_CANCELATION_PRINT_ENABLED = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherCancelationPrintEnabled);
  private final static String FIELD_PRINT_PAUSE = ContextManager.getString(R.string.lbl_fieldNamePrinterPrintPause);
  private final static String FIELD_VOUCHER_PRINT_SORTING = ContextManager.getString(R.string.lbl_fieldNamePrinterVoucherPrintSorting);
  private final static String FIELD_BARCODE_PRINT_MODE = ContextManager.getString(R.string.lbl_fieldNamePrinterBarcodePrintMode);
  private final static String FIELD_INVOICE_PAYMENT_METHODS = ContextManager.getString(R.string.lbl_fieldNamePrinterInvoicePaymentMethods);

  /**
   * Application context, used to open the demo template from the assets and the Excel template
   * from the raw resources.
   */
  private final Context context;


  public PrinterTransfer() {
    context = ContextManager.getApplicationContext();
  }



  /**
   * Display title of this transfer, read from string resources.
   */
  @Override
  public String getTitle() {
    return ContextManager.getString(R.string.lbl_printers);
  }



  /**
   * Appends .csv or .xlsx to the base name according to the format, or no extension for any other
   * format, then passes the result through FileHelper.sanitizeFileName. Import and export both
   * build their paths with this method, so they look for the same file.
   */
  @Override
  public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
    String fileName = FILE_NAME;
    if(exportFormat == ExportFormat.CSV) {
      fileName += ".csv";
    }
    else if(exportFormat == ExportFormat.EXCEL) {
      fileName += ".xlsx";
    }
    return FileHelper.sanitizeFileName(fileName);
  }



  /**
   * Imports a bundled template from the app assets, always read as CSV and always in writing mode,
   * with onlyCheck false. Any failure, including a missing asset, becomes an error message with
   * the exception text after the localized prefix.
   */
  @Override
  public void importDemoData(String templateName) {
    message.markSuccess();
    message.setText("");
    // A deselected transfer keeps the success status with the empty text set just above.
    if(!isSelected()) return;
    try {
      InputStream inputStreamTemplate = context.getAssets().open(templateName);
      SpreadsheetWriter spreadsheet = new CsvSpreadsheet();
      spreadsheet.openTemplate(inputStreamTemplate);
      importTable(spreadsheet, ExportFormat.CSV, false);
    }
    catch (Exception ex) {
      message.markError();
      message.setText(ContextManager.getString(R.string.txt_importDemoDataError) + " " + ex.getMessage());
    }
  }



  @Override
  public void importData(String folderName, ExportFormat exportFormat, boolean onlyCheck) {
    message.markSuccess();
    message.setText("");
    if (!isSelected()) return;
    try {
      // The stream is opened before the format is checked, so a missing file is reported as not
      // found even for a format that would be ignored.
      FileInputStream inputStream = new FileInputStream(folderName + File.separator + buildFileName(exportFormat, null));
      SpreadsheetWriter spreadsheet;
      if (exportFormat == ExportFormat.EXCEL) {
        spreadsheet = new ExcelSpreadsheetWriter();
      }
      else if (exportFormat == ExportFormat.CSV) {
        spreadsheet = new CsvSpreadsheet();
      }
      else {
        // A format other than Excel or CSV closes the stream and returns with no error, leaving
        // the message at success with empty text.
        inputStream.close();
        return;
      }
      // If the reader cannot parse the file, the stream is closed here and the exception rethrown
      // to the generic handler below. That handler reports the read error with the exception class
      // and message.
      try {
        spreadsheet.openTemplate(inputStream);
      }
      catch (Exception ex) {
        inputStream.close();
        throw ex;
      }
      importTable(spreadsheet, exportFormat, onlyCheck);
    }
    catch (FileNotFoundException ex) {
      message.markError();
      message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(exportFormat, null)));
    }
    catch (Exception ex) {
      message.markError();
      message.setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", buildFileName(exportFormat, null)) + " " + ex.getClass() + " " + ex.getMessage());
    }
  }



  /**
   * Reads every row of an opened spreadsheet and, unless onlyCheck is set, applies it to a
   * printer. numberImported counts accepted rows in both modes. Rows with an unusable ID, and rows
   * that repeat an ID seen earlier in the file, are skipped and tallied separately. All results
   * are written to the message after the loop.
   */
  private void importTable(SpreadsheetWriter spreadSheet, ExportFormat exportFormat, boolean onlyCheck) {
    List<Long> importedPrinterIds = new ArrayList<>();
    // Comma-separated list of repeated IDs for the message. It stops growing once it reaches 50
    // characters, and duplicatedPrinterIdsDropped then records that some IDs were left out.
    StringBuilder duplicatedPrinterIdList = new StringBuilder();
    boolean duplicatedPrinterIdsDropped = false;
    int invalidIDsImported = 0;
    int numberImported = 0;
    try {
      // The lock and the transaction span the whole loop. Both the normal end and the early stop
      // commit before the synchronized block is left, so no other block synchronized on
      // DbOpenHelper.lock runs between the first row and the last.
      synchronized (DbOpenHelper.lock) {
        DbOpenHelper.openTransaction();
        while (spreadSheet.next()) {
          // A stop request commits the rows written so far and leaves the loop and the method
          // before any result text is set.
          if (!isSelected()) {
            spreadSheet.close();
            DbOpenHelper.commitTransaction();
            return;
          }
          String printerIDString = "";
          // A file without the ID column, or a row with an empty ID cell, is treated like "*"
          // below and makes a new printer.
          if (spreadSheet.hasColumn(FIELD_PRINTER_ID)) {
            printerIDString = spreadSheet.getString(FIELD_PRINTER_ID, "").trim();
          }
          Printer printer;
          // In check mode nothing is created and printer stays null. This does no harm, because
          // every setter call below is skipped when onlyCheck is true.
          if (printerIDString.isEmpty() || "*".equals(printerIDString)) {
            // no ID given: a new printer is created
            printer = onlyCheck ? null : Printer.createNew();
          }
          else {
            // Text that does not parse yields -1. Any ID that DbManager.isValidId rejects is
            // counted in invalidIDsImported, and its row is skipped without being counted as
            // imported.
            long printerID = Utility.parseLongOrDefault(printerIDString, -1);
            if (!DbManager.isValidId(printerID)) {
              invalidIDsImported++;
              continue;
            }
            // Only the first row with a given ID is applied, and later rows with it are skipped.
            // The check uses a list, so each lookup scans every ID seen so far.
            if (importedPrinterIds.contains(printerID)) {
              // Die globale ID war in dieser Importdatei schon einmal als Primärschlüssel
              // vorhanden...
              if (duplicatedPrinterIdList.length() < 50) {
                // The length is checked before the append, so the list can pass 50 characters by
                // one entry. With three-digit IDs each entry adds five characters: after ten
                // entries the length is 50, and the eleventh is dropped.
                duplicatedPrinterIdList.append(printerID);
                duplicatedPrinterIdList.append(", ");
              }
              else {
                duplicatedPrinterIdsDropped = true;
              }
              continue;
            }
            // The ID is recorded before the lookup, so a second row with it counts as a duplicate
            // in check mode as well.
            importedPrinterIds.add(printerID);
            // An existing printer with this ID is updated in place, so its settings stay as they
            // are for every column missing from the file.
            printer = Printer.findById(printerID);
            // printer not yet in the database: create it with the imported ID
            if ((printer == null || printer.getId() == -1) && !onlyCheck) {
              printer = Printer.create(printerID, "");
            }
          }
          // Each setting is applied only when its column exists, so a file with fewer columns,
          // such as one exported at a lower license level, changes only those settings. Boolean
          // columns go through Utility.isTrueValue, print forms and voucher sorting through
          // findByName, and status through ObjectStatus.fromCode, with ACTIVE's code as the getInt
          // default.
          if (!onlyCheck) {
            if (spreadSheet.hasColumn(FIELD_PRINTER_NAME)) {
              printer.setName(spreadSheet.getString(FIELD_PRINTER_NAME, ""));
            }
            if (spreadSheet.hasColumn(FIELD_SORT_INDEX)) {
              printer.setSortIndex(spreadSheet.getInt(FIELD_SORT_INDEX, 0));
            }
            if (spreadSheet.hasColumn(FIELD_STATUS)) {
              printer.setStatus(ObjectStatus.fromCode(spreadSheet.getInt(FIELD_STATUS, ObjectStatus.ACTIVE.getCode())));
            }
            if (spreadSheet.hasColumn(FIELD_DRIVER)) {
              printer.setPrinterDriver(spreadSheet.getString(FIELD_DRIVER, ""));
            }
            if (spreadSheet.hasColumn(FIELD_ADDRESS)) {
              printer.setPrinterAddress(spreadSheet.getString(FIELD_ADDRESS, ""));
            }
            if (spreadSheet.hasColumn(FIELD_PAPER_WIDTH)) {
              printer.setCopies(spreadSheet.getInt(FIELD_PAPER_WIDTH, 32));
            }
            if (spreadSheet.hasColumn(FIELD_LOGO_PRINT_ENABLED)) {
              printer.setLogoPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_LOGO_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_HEADER_TEXT_PRINT_ENABLED)) {
              printer.setHeaderTextPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_HEADER_TEXT_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_FOOTER_TEXT_PRINT_ENABLED)) {
              printer.setFooterTextPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_FOOTER_TEXT_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_CUSTOMER_PRINT_ENABLED)) {
              printer.setCustomerPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_CUSTOMER_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_DRAWER_ENABLED)) {
              printer.setDrawerEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_DRAWER_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_INVOICE_PRINT_ENABLED)) {
              printer.setInvoicePrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_INVOICE_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_INVOICE_COPY_PRINT_ENABLED)) {
              printer.setInvoiceCopyPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_INVOICE_COPY_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_INVOICE_PRINT_FORM)) {
              // The print form is looked up by the name that export writes with
              // getInvoicePrintFormOrDefault().getName(); the voucher form below works the same
              // way.
              printer.setInvoicePrintForm(PrintFormType.findByName(spreadSheet.getString(FIELD_INVOICE_PRINT_FORM, "")));
            }
            if (spreadSheet.hasColumn(FIELD_INVOICE_PRINT_FORM_CUSTOM)) {
              printer.setInvoicePrintFormCustom(spreadSheet.getString(FIELD_INVOICE_PRINT_FORM_CUSTOM, ""));
            }
            if (spreadSheet.hasColumn(FIELD_INVOICE_PAYMENT_METHODS)) {
              printer.setInvoicePaymentMethods(spreadSheet.getString(FIELD_INVOICE_PAYMENT_METHODS, ""));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_PRINT_ENABLED)) {
              printer.setVoucherPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_VOUCHER_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_COPY_PRINT_ENABLED)) {
              printer.setVoucherCopyPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_VOUCHER_COPY_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_PRODUCT_GROUPS)) {
              printer.setVoucherProductGroups(spreadSheet.getString(FIELD_VOUCHER_PRODUCT_GROUPS, ""));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_KEYWORDS)) {
              printer.setVoucherKeywordFilter(spreadSheet.getString(FIELD_VOUCHER_KEYWORDS, ""));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_PRINT_FORM)) {
              printer.setVoucherPrintForm(PrintFormType.findByName(spreadSheet.getString(FIELD_VOUCHER_PRINT_FORM, "")));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_PRINT_FORM_CUSTOM)) {
              printer.setVoucherPrintFormCustom(spreadSheet.getString(FIELD_VOUCHER_PRINT_FORM_CUSTOM, ""));
            }
            if (spreadSheet.hasColumn(FIELD_DEPOSIT_VOUCHER_PRINT_ENABLED)) {
              printer.setDepositVoucherPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_DEPOSIT_VOUCHER_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_CLOSING_RUN_PRINT_ENABLED)) {
              printer.setDaldaFenPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_CLOSING_RUN_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_PAYMENTS_PRINT_ENABLED)) {
              printer.setPaymentsPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_PAYMENTS_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_BIDIRECTIONAL_ENABLED)) {
              printer.setBidirectionalEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_BIDIRECTIONAL_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_CUTTER_ENABLED)) {
              printer.setCutterEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_CUTTER_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_QR_CODE_ENABLED)) {
              printer.setSignatureQrcodeEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_QR_CODE_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_CANCELATION_PRINT_ENABLED)) {
              printer.setVoucherCancelationPrintEnabled(Utility.isTrueValue(spreadSheet.getString(FIELD_VOUCHER_CANCELATION_PRINT_ENABLED, "")));
            }
            if (spreadSheet.hasColumn(FIELD_PRINT_PAUSE)) {
              printer.setPrintPause(spreadSheet.getInt(FIELD_PRINT_PAUSE, 0));
            }
            if (spreadSheet.hasColumn(FIELD_VOUCHER_PRINT_SORTING)) {
              // Export writes the enum's name(), which this lookup by name reads back.
              printer.setVoucherPrintSorting(VoucherSorting.findByName(spreadSheet.getString(FIELD_VOUCHER_PRINT_SORTING, "")));
            }
            if (spreadSheet.hasColumn(FIELD_BARCODE_PRINT_MODE)) {
              printer.setBarcodePrintMode(spreadSheet.getInt(FIELD_BARCODE_PRINT_MODE, 0));
            }
          }
          // Counted for new and existing printers alike, and in check mode too, so the check
          // report shows how many rows would be applied.
          numberImported++;
        }
        DbOpenHelper.commitTransaction();
      }
      spreadSheet.close();

      message.markSuccess();
      // In check mode the info text gets the row count for $1 and the file name for $2; otherwise
      // the success text gets only the count.
      if (onlyCheck) {
        String info = ContextManager.getString(R.string.txt_importInfo).replace("$1", Integer.toString(numberImported));
        message.setText(info.replace("$2", buildFileName(exportFormat, null)));
      }
      else {
        message.setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(numberImported)));
      }
      if (duplicatedPrinterIdList.length() > 0) {
        // Removes the trailing ", " left by the last append, so "5, 7, " becomes "5, 7".
        duplicatedPrinterIdList.delete(duplicatedPrinterIdList.length() - 2, duplicatedPrinterIdList.length());
      }
      // The raw list stops growing once it reaches 50 characters; ",..." is added only when
      // later duplicates were left out of it.
      if (duplicatedPrinterIdsDropped) {
        duplicatedPrinterIdList.append(",...");
      }
      // Problems switch the status to error but keep the count text in front. Invalid IDs are
      // added by rebuilding the text from getText, and duplicates by appendText.
      if (invalidIDsImported > 0) {
        message.markError();
        message.setText(message.getText() + " " + ContextManager.getString(R.string.txt_importNoIDError).replace("$1", Integer.toString(invalidIDsImported)));
      }
      if (duplicatedPrinterIdList.length() > 0) {
        message.markError();
        message.appendText(" " + ContextManager.getString(R.string.txt_importIdenticalIDsError).replace("$1", duplicatedPrinterIdList.toString()));
      }
    }
    catch (Exception ex) {
      // On any failure the rows written before it are still committed, not rolled back. The
      // message shows the exception text, or the class name when the exception has no text.
      AppLog.warnTagged("Speedy", "Import: " + ex.getClass() + " " + ex.getMessage());
      spreadSheet.close();
      DbOpenHelper.commitTransaction();
      message.markError();
      if (ex.getMessage() != null) {
        message.setText(ex.getMessage());
      }
      else {
        message.setText(ex.getClass().getName());
      }
    }
  }



  @Override
  public void exportData(String folderName, ExportFormat exportFormat, DateInterval dateInterval, boolean onlyCheck) {
    message.markSuccess();
    message.setText("");
    if (!isSelected()) return;

    File fileOut = null;
    FileOutputStream outputStream = null;
    SpreadsheetWriter spreadSheet = null;
    try {
      List<Printer> printers = Printer.getAll();

      if(onlyCheck) {
        message.markSuccess();
        String info = ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(printers.size()));
        message.setText(info.replace("$2", buildFileName(exportFormat, null)));
        return;
      }

      fileOut       = new File(folderName + File.separator + buildFileName(exportFormat, null));
      // The append flag false truncates an existing file.
      outputStream = new FileOutputStream(fileOut, false);

      if(exportFormat == ExportFormat.EXCEL) {
        spreadSheet = new ExcelSpreadsheetWriter();
        // Excel output starts from the template in the raw resources. CSV needs no template, hence
        // the null below.
        InputStream inputStreamTemplate = context.getResources().openRawResource(R.raw.excel_template);
        spreadSheet.open(inputStreamTemplate, outputStream);
      }
      else if(exportFormat == ExportFormat.CSV) {
        spreadSheet = new CsvSpreadsheet();
        spreadSheet.open(null, outputStream);
      }
      else {
        // For any other format, the empty file just created is closed and deleted. The method then
        // returns with the message still at success and empty text.
        AppLog.errorTagged("Speedy", "Export: unsupported file type " + exportFormat.name());
        closeQuietly(null, outputStream);
        fileOut.delete();
        return;
      }

      // Columns tested with == 2 appear only at level 2, those tested with != 0 at any nonzero
      // level, and the rest always. The customer and deposit columns also need their settings
      // enabled, and the QR code column needs a licensed version of at least VERSION_3_7.
      int licenseFeatureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

      List<String> columnNames = new ArrayList<>();
      // The ID column is added unconditionally, so every exported file carries the IDs that import
      // matches printers by.
      columnNames.add(FIELD_PRINTER_ID);
      columnNames.add    (FIELD_PRINTER_NAME);
      columnNames.add    (FIELD_SORT_INDEX);
      columnNames.add    (FIELD_STATUS);
      columnNames.add    (FIELD_DRIVER);
      columnNames.add    (FIELD_ADDRESS);
      columnNames.add    (FIELD_PAPER_WIDTH);
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_LOGO_PRINT_ENABLED);
      }
      columnNames.add    (FIELD_HEADER_TEXT_PRINT_ENABLED);
      columnNames.add    (FIELD_FOOTER_TEXT_PRINT_ENABLED);
      if ((licenseFeatureLevel != 0) && (Setting.CUSTOMER_HANDLING.getIntValue() != 0) ) {
        columnNames.add(FIELD_CUSTOMER_PRINT_ENABLED);
      }
      columnNames.add    (FIELD_DRAWER_ENABLED);
      columnNames.add    (FIELD_INVOICE_PRINT_ENABLED);
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_INVOICE_COPY_PRINT_ENABLED);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_INVOICE_PRINT_FORM);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_INVOICE_PRINT_FORM_CUSTOM);
      }
      if(licenseFeatureLevel == 2) {
        columnNames.add(FIELD_INVOICE_PAYMENT_METHODS);
      }
      columnNames.add    (FIELD_VOUCHER_PRINT_ENABLED);
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_VOUCHER_COPY_PRINT_ENABLED);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_VOUCHER_PRODUCT_GROUPS);
      }
      if(licenseFeatureLevel == 2) {
        columnNames.add(FIELD_VOUCHER_KEYWORDS);
      }
      if (licenseFeatureLevel != 0) {
        columnNames.add(FIELD_VOUCHER_PRINT_FORM);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_VOUCHER_PRINT_FORM_CUSTOM);
      }
      if (licenseFeatureLevel != 0 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
        columnNames.add(FIELD_DEPOSIT_VOUCHER_PRINT_ENABLED);
      }
      if (licenseFeatureLevel != 0) {
        columnNames.add(FIELD_CLOSING_RUN_PRINT_ENABLED);
      }
      if (licenseFeatureLevel != 0) {
        columnNames.add(FIELD_PAYMENTS_PRINT_ENABLED);
      }
      columnNames.add    (FIELD_BIDIRECTIONAL_ENABLED);
      columnNames.add    (FIELD_CUTTER_ENABLED);
      if(licenseFeatureLevel == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
        columnNames.add(FIELD_QR_CODE_ENABLED);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_VOUCHER_CANCELATION_PRINT_ENABLED);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_PRINT_PAUSE);
      }
      if (licenseFeatureLevel != 0) {
        columnNames.add(FIELD_VOUCHER_PRINT_SORTING);
      }
      if (licenseFeatureLevel == 2) {
        columnNames.add(FIELD_BARCODE_PRINT_MODE);
      }

      // The header is written once, before any row; the rows below then fill their cells by column
      // name.
      spreadSheet.writeHeader(columnNames);

      for (Printer printer : printers) {
        // A stop request closes the writer without calling save and returns. The file stays on
        // disk, and the message stays at success with empty text.
        if(!isSelected()) {
          spreadSheet.close();
          return;
        }
        spreadSheet.addRow();
        // Every field is set for every printer, whatever columns the header list holds.
        spreadSheet.setLong   (FIELD_PRINTER_ID, printer.getId());
        // The name is read here with getDeviceName; import writes it back with setName.
        spreadSheet.setString (FIELD_PRINTER_NAME, printer.getDeviceName());
        spreadSheet.setInt    (FIELD_SORT_INDEX, printer.getSortIndex());
        spreadSheet.setInt    (FIELD_STATUS, printer.getStatus().getCode());
        spreadSheet.setString (FIELD_DRIVER, printer.getDriverType().getAddressLabel());
        spreadSheet.setString (FIELD_ADDRESS, printer.getPrinterAddress());
        spreadSheet.setInt    (FIELD_PAPER_WIDTH, printer.getLineWidth());
        spreadSheet.setString (FIELD_LOGO_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isLogoPrintEnabled()));
        spreadSheet.setString (FIELD_HEADER_TEXT_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isHeaderTextPrintEnabled()));
        spreadSheet.setString (FIELD_FOOTER_TEXT_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isFooterTextPrintEnabled()));
        spreadSheet.setString (FIELD_CUSTOMER_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isCustomerPrintEnabled()));
        spreadSheet.setString (FIELD_DRAWER_ENABLED, Utility.getTrueOrFalseLabel(printer.isDrawerEnabled()));
        spreadSheet.setString (FIELD_INVOICE_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isInvoicePrintEnabled()));
        spreadSheet.setString (FIELD_INVOICE_COPY_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isInvoiceCopyPrintEnabled()));
        // Print forms are written by name from the OrDefault getters, and import resolves that
        // name with PrintFormType.findByName.
        spreadSheet.setString (FIELD_INVOICE_PRINT_FORM, printer.getInvoicePrintFormOrDefault().getName());
        spreadSheet.setString (FIELD_INVOICE_PRINT_FORM_CUSTOM, printer.getInvoicePrintFormCustom());
        spreadSheet.setString (FIELD_INVOICE_PAYMENT_METHODS, printer.getInvoicePaymentMethodsString());
        spreadSheet.setString (FIELD_VOUCHER_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isVoucherPrintEnabled()));
        spreadSheet.setString (FIELD_VOUCHER_COPY_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isVoucherCopyPrintEnabled()));
        spreadSheet.setString (FIELD_VOUCHER_PRODUCT_GROUPS, printer.getVoucherProductGroups());
        spreadSheet.setString (FIELD_VOUCHER_KEYWORDS, printer.getVoucherKeywords());
        spreadSheet.setString (FIELD_VOUCHER_PRINT_FORM, printer.getVoucherPrintFormOrDefault().getName());
        spreadSheet.setString (FIELD_VOUCHER_PRINT_FORM_CUSTOM, printer.getVoucherPrintFormCustom());
        spreadSheet.setString (FIELD_DEPOSIT_VOUCHER_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isDepositVoucherPrintEnabled()));
        spreadSheet.setString (FIELD_CLOSING_RUN_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isDaldaFenPrintEnabled()));
        spreadSheet.setString (FIELD_PAYMENTS_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isPaymentsPrintEnabled()));
        spreadSheet.setString (FIELD_BIDIRECTIONAL_ENABLED, Utility.getTrueOrFalseLabel(printer.isBidirectionalEnabled()));
        spreadSheet.setString (FIELD_CUTTER_ENABLED, Utility.getTrueOrFalseLabel(printer.isCutterEnabled()));
        spreadSheet.setString (FIELD_QR_CODE_ENABLED, Utility.getTrueOrFalseLabel(printer.isQrCodeEnabled()));
        spreadSheet.setString (FIELD_VOUCHER_CANCELATION_PRINT_ENABLED, Utility.getTrueOrFalseLabel(printer.isVoucherCancelationPrintEnabled()));
        spreadSheet.setInt    (FIELD_PRINT_PAUSE, printer.getPrintPause());
        spreadSheet.setString (FIELD_VOUCHER_PRINT_SORTING, printer.getVoucherPrintSorting().name());
        spreadSheet.setInt    (FIELD_BARCODE_PRINT_MODE, printer.getBarcodePrintMode());
      }

      spreadSheet.save();
      spreadSheet.close();
      // Cleared after save and close, so that if updateFileInMediaStore throws, the catch below
      // neither closes the stream again nor deletes the finished file.
      outputStream = null;
      FileHelper.updateFileInMediaStore(context, fileOut);

      message.markSuccess();
      message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(printers.size())));
    }
    catch (Exception ex) {
      // The stream is still set only when the failure came after the file was opened and before
      // save and close finished. The writer and stream are then closed and the partial file
      // deleted. A failure before the file was opened leaves nothing to clean up.
      if (outputStream != null) {
        closeQuietly(spreadSheet, outputStream);
        fileOut.delete();
      }
      message.markError();
      if (ex.getMessage() != null) {
        message.setText(ex.getMessage());
      }
      else {
        message.setText(ex.getClass().getName());
      }
    }
  }



  /**
   * Closes the writer first and then the stream, each in its own try, so a failure closing the
   * writer still lets the stream close. Null arguments are skipped, and every exception is
   * swallowed.
   */
  private static void closeQuietly(SpreadsheetWriter spreadSheet, FileOutputStream outputStream) {
    try {
      if (spreadSheet != null) spreadSheet.close();
    }
    catch (Exception ignored) {
    }
    try {
      if (outputStream != null) outputStream.close();
    }
    catch (Exception ignored) {
    }
  }

}
