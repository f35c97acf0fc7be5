/*
 * Imports and exports the user table as a CSV or Excel spreadsheet with a fixed, localized file
 * name and localized column headers. importData reads a file and importDemoData reads an app
 * asset, and both pass the source to importRows. importRows handles every row inside one database
 * transaction held under DbOpenHelper.lock, and exportData writes all users. Each public method
 * first resets the inherited message to success with empty text and then reports its result there.
 * isSelected() is checked before work starts and again for every row, so turning it off stops the
 * loop. In analyze mode both directions only count rows and write nothing.
 */
package app.exchange;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.db.DbManager;
import app.db.DbOpenHelper;
import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.User;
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

public class UserExchange extends ExImportBase  {
  /**
   * Localized base name of the exchange file, without extension, shared by import and export.
   */
  private static final String fileName = ContextManager.getString(R.string.lbl_fileNameUsers);

  /**
   * Localized column headers. Export writes these texts as headers, and import looks columns up by
   * the same texts.
   */
  private static final String userIdField = ContextManager.getString(R.string.lbl_fieldNameUserID);
  private static final String userNameField = ContextManager.getString(R.string.lbl_fieldNameUserName);
  private static final String userNumberField = ContextManager.getString(R.string.lbl_fieldNameUserNumber);
  private static final String imagePathField = ContextManager.getString(R.string.lbl_fieldNameImagePath);
  private static final String backgroundColorField = ContextManager.getString(R.string.lbl_fieldNameBackgroundColor);
  private static final String userGroupIdField = ContextManager.getString(R.string.lbl_fieldNameUserGroupID);
  private static final String passwordField = ContextManager.getString(R.string.lbl_fieldNamePassword);
  private static final String sortIndexField = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
  private static final String statusField = ContextManager.getString(R.string.lbl_fieldNameStatus);
  private static final String memoTextField = ContextManager.getString(R.string.lbl_fieldNameMemoText);
  private static final String cashboxesField = ContextManager.getString(R.string.lbl_fieldNameCashboxes);

  /**
   * Application context used to open assets, read the Excel template resource and update the media
   * store.
   */
  private final Context context;

  public UserExchange() {
    this.context = ContextManager.getApplicationContext();
  }

  @Override
  public String getTitle() {
    return ContextManager.getString(R.string.lbl_users);
  }

  @Override
  public String buildFileName(ExportFormat fileType, DateInterval dateInterval) {
    // The interval is ignored, so import and export always use the same name directly under
    // filePath.
    String newFileName = fileName;
    if (fileType == ExportFormat.CSV) {
      newFileName += ".csv";
    }
    else
    if (fileType == ExportFormat.EXCEL) {
      newFileName += ".xlsx";
    }
    return FileHelper.sanitizeFileName(newFileName);
  }

  @Override
  public void importData(String filePath, ExportFormat fileType, boolean analyze) {
    // The reset happens before the selection check, so an unselected exchange reports success with
    // empty text.
    message.markSuccess();
    message.setText("");

    if (!isSelected()) {
      return;
    }

    try {
      // buildFileName here does not use the interval, so null is passed.
      String fileName = filePath + File.separator + buildFileName(fileType, null );
      FileInputStream fileInputStream = new FileInputStream(fileName);

      SpreadsheetWriter w = null;
      if (fileType == ExportFormat.EXCEL) {
        w = new ExcelSpreadsheetWriter();
      }
      else
      if (fileType == ExportFormat.CSV) {
        w = new CsvSpreadsheet();
      }
      else {
        // For an unsupported format, the stream is closed and the method returns quietly, leaving
        // the success state set above.
        fileInputStream.close();
        return;
      }
      try {
        w.openTemplate(fileInputStream);
      }
      catch (Exception ex) {
        // The stream is closed here because importRows, which closes the reader, is never reached.
        // The rethrow lands in the general catch and yields the read-error text.
        fileInputStream.close();
        throw ex;
      }
      importRows(w, fileType, analyze);
    }
    catch (FileNotFoundException fnfe) {
      // This comes from the FileInputStream constructor when the expected file is absent. It is
      // caught before the general Exception handler.
      message.markError();

      String error = ContextManager.getString(R.string.txt_importFileNotFoundError);
      error = error.replace("$1", buildFileName(fileType, null ));
      message.setText(error);
    }
    catch (Exception e) {
      message.markError();

      String error = ContextManager.getString(R.string.txt_importFileReadError);
      error = error.replace("$1", buildFileName(fileType, null ));
      // The exception's class and message are appended after the localized read-error text.
      error += " " + e.getClass() + " " + e.getMessage();
      message.setText(error);
    }
  }

  @Override
  public void importDemoData(String resourceFileName) {
    message.markSuccess();
    message.setText("");

    if (!isSelected()) {
      return;
    }

    try {
      // Demo data is always a CSV asset, and it is applied for real, never analyzed.
      InputStream demoDataFile = context.getAssets().open(resourceFileName);
      SpreadsheetWriter w = new CsvSpreadsheet();
      w.openTemplate(demoDataFile);
      importRows(w, ExportFormat.CSV, false);
    }
    catch (Exception e) {
      message.markError();
      String error = ContextManager.getString(R.string.txt_importDemoDataError);
      error += " " + e.getMessage();
      message.setText(error);
    }
  }

  /**
   * Reads rows until sw.next() returns false. A row with an ID updates that user, or inserts it
   * when missing. A row with an empty ID or "*" creates a new user. Invalid and repeated IDs are
   * counted and skipped. Only columns present in the file are set, so absent columns keep the
   * stored values. The reader is closed on every path that returns or throws.
   */
  private void importRows(SpreadsheetWriter sw, ExportFormat fileType, boolean analyze) {
    int importCount = 0;
    int invalidIdErrorCount = 0;
    // Holds repeated IDs for the message. Appends stop once its length reaches 50 characters, so
    // the text can run a little past 50.
    StringBuilder duplicateIdErrorList = new StringBuilder();
    boolean duplicateIdsDropped = false;
    // IDs already seen in this file. ArrayList.contains scans linearly, so checking each row costs
    // time in proportion to the rows before it.
    List<Long> importIds = new ArrayList<>();

    try {
      // One lock and one transaction cover the whole file. Every exit below commits, so rows
      // handled before a cancel or an exception stay saved.
      synchronized (DbOpenHelper.lock) {
        DbOpenHelper.openTransaction();

        while (sw.next()) {
          if (isSelected()) {
            User u = null;
            String id = "";
            if (sw.hasColumn(userIdField)) {
              id = sw.getString(userIdField, "").trim();
            }

            // An empty cell or "*" both mean "make a new user"; this branch runs only for an
            // explicit ID.
            if (!id.isEmpty() && !"*".equals(id)) {
              // Text that does not parse becomes -1L, which DbManager.isValidId then judges.
              long newID = Utility.parseLongOrDefault(id, -1L);
              if (!DbManager.isValidId(newID)) {
                invalidIdErrorCount += 1;
                continue;
              }
              // Only the first row for a repeated ID is kept. For IDs 5, 5, 5, the first row is
              // imported and the other two add "5, 5, " to the list.
              if (importIds.contains(newID)) {
                if (duplicateIdErrorList.length() < 50) {
                  duplicateIdErrorList.append(newID).append(", ");
                }
                else {
                  duplicateIdsDropped = true;
                }
                continue;
              }
              importIds.add(newID);
              u = User.findById(newID);
              // A getId of -1 counts as not found. In analyze mode nothing is inserted, so u can
              // stay null; that is why every setter below sits under !analyze.
              if ((u == null || u.getId() == -1) && !analyze) {
                u = User.insert(newID, "", 10, "");
              }
            }
            else {
              if (!analyze) {
                u = User.createNew();
              }
            }

            if (!analyze) {
              // Each setter runs only when its column exists, so a partial file updates just those
              // fields.
              if (sw.hasColumn(userNameField)) {
                u.setUserName(sw.getString(userNameField, ""));
              }
              if (sw.hasColumn(userNumberField)) {
                u.setUserNumber(sw.getString(userNumberField, ""));
              }
              if (sw.hasColumn(imagePathField)) {
                u.setImagePath(sw.getString(imagePathField, ""));
              }
              if (sw.hasColumn(backgroundColorField)) {
                // "#ffcccccc" is the fallback passed to getString for this cell.
                u.setBgColor(sw.getString(backgroundColorField, "#ffcccccc"));
              }
              if (sw.hasColumn(userGroupIdField)) {
                u.setUserGroupID(sw.getLong(userGroupIdField, -1L) );
              }
              if (sw.hasColumn(passwordField)) {
                u.setPassword(sw.getString(passwordField, ""));
              }
              if (sw.hasColumn(sortIndexField)) {
                u.setSortIndex(sw.getInt(sortIndexField, 0));
              }
              if (sw.hasColumn(statusField)) {
                // The status code goes through ObjectStatus.fromCode, with ACTIVE's code as the
                // fallback passed to getInt.
                u.setStatus( ObjectStatus.fromCode( sw.getInt(statusField, ObjectStatus.ACTIVE.getCode()) ) );
              }
              if (sw.hasColumn(memoTextField)) {
                u.setMemoText(sw.getString(memoTextField, ""));
              }
              if (sw.hasColumn(cashboxesField)) {
                u.setCashboxes(sw.getString(cashboxesField, ""));
              }
            }
            // Counts every row that passed the ID checks, in analyze mode too. Skipped rows are
            // not counted.
            importCount++;
          }
          else {
            // ladevorgang abgebrochen
            sw.close();
            // On cancel, the rows so far are committed and the method returns before any message
            // is built. The success state and empty text set by the caller stay in place.
            DbOpenHelper.commitTransaction();
            return;
          }
        }
        DbOpenHelper.commitTransaction();
      }

      // The reader is closed only after the lock has been released.
      sw.close();

      message.markSuccess();
      if (analyze) {
        String info = ContextManager.getString(R.string.txt_importInfo);
        info = info.replace("$1", Integer.toString(importCount));
        info = info.replace("$2", buildFileName(fileType, null));
        message.setText(info);
      }
      else {
        String info = ContextManager.getString(R.string.txt_importSuccess);
        info = info.replace("$1", Integer.toString(importCount));
        message.setText(info);
      }

      if (duplicateIdErrorList.length() > 0) {
        // Drops the trailing ", ", so "5, 5, " becomes "5, 5". After an overflow, ",..." follows,
        // giving "5, 5,...".
        duplicateIdErrorList.delete(duplicateIdErrorList.length() - 2, duplicateIdErrorList.length());
      }
      if (duplicateIdsDropped) {
        duplicateIdErrorList.append(",...");
      }
      if (invalidIdErrorCount > 0) {
        String txt = ContextManager.getString(R.string.txt_importNoIDError);
        message.markError();
        txt = txt.replace("$1", Integer.toString(invalidIdErrorCount));
        // The invalid-ID note is added after the count text, and the state turns to error.
        message.setText(message.getText() + " " + txt);
      }
      if (duplicateIdErrorList.length() > 0) {
        String txt2 = ContextManager.getString( R.string.txt_importIdenticalIDsError );
        message.markError();
        txt2 = txt2.replace("$1", duplicateIdErrorList.toString());
        // The duplicate note comes last, after any invalid-ID note, and also sets the error state.
        message.appendText(" " + txt2);
      }
    }
    catch (Exception e) {
      AppLog.warnTagged("Speedy", "Import: " + e.getClass() + " " + e.getMessage());
      sw.close();
      // This path also commits, keeping rows applied before the failure. It then reports the
      // exception message, or the class name when the message is null.
      DbOpenHelper.commitTransaction();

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
  public void exportData(String filePath, ExportFormat fileType, DateInterval dateInterval, boolean analyze) {
    message.markSuccess();
    message.setText("");

    if (!isSelected()) {
      return;
    }

    SpreadsheetWriter w = null;
    FileOutputStream fileOutputStream = null;
    try {
      // All users are loaded first. In analyze mode only their count and the target file name are
      // reported, and no file is created.
      List<User> users = User.getAll();
      if (analyze) {
        message.markSuccess();
        String info = ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(users.size()));
        info = info.replace("$2", buildFileName(fileType, null));
        message.setText(info);
        return;
      }

      File outputFile = new File(filePath + File.separator + buildFileName(fileType, null) );
      // Passing false overwrites an existing file instead of appending to it.
      fileOutputStream = new FileOutputStream(outputFile, false);

      w = null;
      if (fileType == ExportFormat.EXCEL) {
        w = new ExcelSpreadsheetWriter();
        // Excel output starts from the bundled template resource. CSV needs no template, hence
        // null.
        w.open(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
      }
      else
      if (fileType == ExportFormat.CSV) {
        w = new CsvSpreadsheet();
        w.open(null, fileOutputStream);
      }
      else {
        // An unknown format is logged and its stream closed. The method then returns with the
        // success state and empty text still set.
        AppLog.errorTagged("Speedy", "Export: unsupported file type " + fileType.name());
        fileOutputStream.close();
        return;
      }

      // Header order sets column order in the file. The background color column needs at least
      // LicenseVersion.VERSION_3_7, and the cashboxes column needs the NETWORK feature.
      List<String> header = new ArrayList<>();
      header.add( userIdField );
      header.add( userNameField );
      header.add( userNumberField );
      header.add( userGroupIdField );
      header.add( passwordField );
      header.add( statusField );
      header.add( sortIndexField );
      header.add( memoTextField );
      header.add( imagePathField );
      if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
        header.add(backgroundColorField);
      }
      if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
        header.add(cashboxesField);
      }

      w.writeHeader(header);

      for (User u : users) {
        if (isSelected()) {
          w.addRow();
          w.setLong(userIdField, u.getId());
          w.setString(userNameField, u.getUserName());
          w.setString(userNumberField, u.getUserNumber());
          w.setLong(userGroupIdField, u.getUserGroupID());
          w.setString(passwordField, u.getPassword());
          w.setInt(statusField, u.getStatus().getCode());
          w.setInt(sortIndexField, u.getSortIndex());
          w.setString(memoTextField, u.getMemoText());
          w.setString(imagePathField, u.getImagePath());
          w.setString(backgroundColorField, u.getBgColor());
          w.setString(cashboxesField, u.getCashboxes());
        }
        else {
          // Abbruch
          w.close();
          // Cancel closes the writer without saving and leaves the message at its initial success
          // with empty text.
          return;
        }
      }

      // save runs before close; the cancel path above only closes.
      w.save();
      w.close();

      // The finished file is handed to FileHelper.updateFileInMediaStore together with the app
      // context.
      FileHelper.updateFileInMediaStore(context, outputFile);

      message.markSuccess();
      // The count reported is the number of users loaded, which is every row written unless the
      // export was cancelled.
      String info = ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(users.size()));
      message.setText(info);
    }
    catch (Exception e) {
      // Close failures are swallowed so that the original exception is the one reported. Its
      // message, or its class name when the message is null, becomes the error text.
      if (w != null) {
        try { w.close(); } catch (Exception ignored) { }
      }
      if (fileOutputStream != null) {
        try { fileOutputStream.close(); } catch (IOException ignored) { }
      }
      message.markError();
      if (e.getMessage() != null) {
        message.setText(e.getMessage());
      }
      else {
        message.setText(e.getClass().getName());
      }
    }
  }
}
