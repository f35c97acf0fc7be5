/*
 * Imports and exports user groups, with their admin flag and per-permission values, as CSV or
 * Excel using a fixed, localized file name and localized headers. importData and importDemoData
 * feed importRows, which handles every row in one transaction held under DbOpenHelper.lock, and
 * exportData writes all groups. Permissions travel in a single cell as lines of "key;value";
 * export writes them in PermissionComparator order, and import matches them by key. The inherited
 * message is reset to success first and carries the result. isSelected() gates the start and each
 * row, and analyze mode only counts.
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
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.SettingsMenuItem;
import app.model.UserGroup;
import app.model.UserPermission;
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
import java.util.Collections;
import java.util.List;

public class UserGroupExchange extends ExImportBase {
  /**
   * Localized base name of the exchange file, without extension; export and import both derive
   * their path from it.
   */
  private static final String fileName = ContextManager.getString(R.string.lbl_fileNameUserGroups);

  /**
   * Localized column headers. Export writes them, and import finds columns by the same texts.
   */
  private static final String groupIdField = ContextManager.getString(R.string.lbl_fieldNameUserGroupID);
  private static final String groupTextField = ContextManager.getString(R.string.lbl_fieldNameUserGroupText);
  private static final String sortIndexField = ContextManager.getString(R.string.lbl_fieldNameSortIndex);
  private static final String statusField = ContextManager.getString(R.string.lbl_fieldNameStatus);
  private static final String memoTextField = ContextManager.getString(R.string.lbl_fieldNameMemoText);
  private static final String isAdminField = ContextManager.getString(R.string.lbl_fieldNameUserGroupIsAdmin);
  private static final String permissionsField = ContextManager.getString(R.string.lbl_fieldNameUserGroupPermissions);
  private static final String cashboxesField = ContextManager.getString(R.string.lbl_fieldNameCashboxes);

  /**
   * Application context used for assets, the Excel template resource and the media store update.
   */
  private final Context context;

  public UserGroupExchange() {
    this.context = ContextManager.getApplicationContext();
  }

  @Override
  public String getTitle() {
    return ContextManager.getString(R.string.lbl_userGroups);
  }

  @Override
  public String buildFileName(ExportFormat fileType, DateInterval dateInterval) {
    // The interval is not used, so every call yields the same name for a given format.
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
    // The reset precedes the selection check, so an unselected exchange ends with success and
    // empty text.
    message.markSuccess();
    message.setText("");

    if (!isSelected()) {
      return;
    }

    try {
      // The file must sit directly under filePath with the name export would give it.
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
        // An unsupported format closes the stream and returns without an error message.
        fileInputStream.close();
        return;
      }
      try {
        w.openTemplate(fileInputStream);
      }
      catch (Exception ex) {
        // importRows, which closes the reader, is not reached on this path, so the stream is
        // closed here. The rethrown exception then produces the read-error message below.
        fileInputStream.close();
        throw ex;
      }
      importRows(w, fileType, analyze);
    }
    catch (FileNotFoundException fnfe) {
      // Raised by the FileInputStream constructor when the file is missing. It is reported with
      // the expected file name.
      message.markError();

      String error = ContextManager.getString(R.string.txt_importFileNotFoundError);
      error = error.replace("$1", buildFileName(fileType, null ));
      message.setText(error);
    }
    catch (Exception e) {
      message.markError();

      String error = ContextManager.getString(R.string.txt_importFileReadError);
      error = error.replace("$1", buildFileName(fileType, null ));
      // The exception's class and message follow the localized text.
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
      // Demo data is always a CSV asset and is always written to the database.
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
   * Reads rows until sw.next() returns false. A row with an ID updates that group, or creates it
   * when missing. An empty ID or "*" creates the next new group. Invalid and repeated IDs are
   * counted and skipped. Only columns present in the file are set, and the permissions cell
   * changes only the values it names.
   */
  private void importRows(SpreadsheetWriter sw, ExportFormat fileType, boolean analyze) {
    int importCount = 0;
    int invalidIdErrorCount = 0;
    // Repeated IDs for the message. Once it reaches 50 characters, further IDs only set
    // duplicateIdsDropped.
    StringBuilder duplicateIdErrorList = new StringBuilder();
    boolean duplicateIdsDropped = false;
    // IDs seen so far in this file, checked by linear scan.
    List<Long> importIds = new ArrayList<>();

    try {
      // All rows share one lock and one transaction. Each exit path commits, so partial work
      // before a cancel or an exception is kept.
      synchronized (DbOpenHelper.lock) {
        DbOpenHelper.openTransaction();

        while (sw.next()) {
          if (isSelected()) {
            UserGroup ug = null;
            String id = "";
            if (sw.hasColumn(groupIdField)) {
              id = sw.getString(groupIdField, "").trim();
            }

            if (!id.isEmpty() && !"*".equals(id)) {
              // An unparseable ID becomes -1L and is then checked by DbManager.isValidId.
              long newID = Utility.parseLongOrDefault(id, -1L);
              if (!DbManager.isValidId(newID)) {
                invalidIdErrorCount += 1;
                continue;
              }
              // A repeated ID keeps only its first row. IDs 3, 3 import the first row and add "3,
              // " to the list for the second.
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

              ug = UserGroup.getById(newID);
              // A getId of -1 counts as not found. In analyze mode no group is created, so ug can
              // stay null, and all setters below are guarded by !analyze.
              if ((ug == null || ug.getId() == -1) && !analyze) {
                ug = UserGroup.create(newID, "", 10);
              }
            }
            else {
              if (!analyze) {
                ug = UserGroup.createNext();
              }
            }

            if (!analyze) {
              if (sw.hasColumn(groupTextField)) {
                ug.setName(sw.getString(groupTextField, ""));
              }
              if (sw.hasColumn(sortIndexField)) {
                ug.setSortIndex(sw.getInt(sortIndexField, 0));
              }
              if (sw.hasColumn(statusField)) {
                ug.setStatus( ObjectStatus.fromCode( sw.getInt(statusField, ObjectStatus.ACTIVE.getCode()) ) );
              }
              if (sw.hasColumn(memoTextField)) {
                ug.setMemoText(sw.getString(memoTextField, ""));
              }
              if (sw.hasColumn(isAdminField)) {
                // The cell text is turned into the admin flag by Utility.isTrueValue, which
                // matches the label export writes.
                ug.setAdmin(Utility.isTrueValue(sw.getString(isAdminField, "")));
              }
              if (sw.hasColumn(permissionsField)) {
                // Values are set on the group's existing permission objects. Keys missing from the
                // cell keep their values, and keys matching no permission change nothing.
                List<UserPermission> permissions = ug.getPermissions();
                String permissionText = sw.getString(permissionsField, "");
                // String.split drops trailing empty strings, so the newline export writes after
                // the last pair adds no element.
                String[] keyValuePairs = permissionText.split("\n");
                for (String keyValue : keyValuePairs) {
                  String[] tuple = keyValue.split(";");
                  // Lines without exactly one ";" are skipped silently, such as "x;1;2". So is
                  // "x;", because split drops its empty tail and leaves one element.
                  if (tuple.length == 2) {
                    if (tuple[0].isEmpty()) {
                      AppLog.warnTagged("Speedy", "Import user permissions: invalid data row '" + keyValue + "'. No permission name.");
                      continue;
                    }
                    // -1 doubles as the parse-failure marker, so a literal value of -1 is rejected
                    // too.
                    int value = Utility.parseIntOrDefault(tuple[1], -1);
                    if (value == -1) {
                      AppLog.warnTagged("Speedy", "Import user permissions: invalid data row '" + keyValue + "'. Invalid permission value.");
                      continue;
                    }
                    for (UserPermission up : permissions) {
                      SettingsMenuItem p = up.getPermission();
                      // Every permission whose menu item key equals the name gets the value;
                      // permissions without a menu item are passed over. For example, "x;2" sets 2
                      // on each permission keyed "x".
                      if (p != null && p.getKey().equals(tuple[0])) {
                        up.setValue(value);
                      }
                    }
                  }
                }
              }
              if (sw.hasColumn(cashboxesField)) {
                ug.setCashboxes(sw.getString(cashboxesField, ""));
              }
            }
            // Counts every row that passed the ID checks, including rows in analyze mode.
            importCount++;
          }
          else {
            // ladevorgang abgebrochen
            sw.close();
            // On cancel, the rows so far are committed and no message is written, so the caller's
            // success state with empty text remains.
            DbOpenHelper.commitTransaction();
            return;
          }
        }
        DbOpenHelper.commitTransaction();
      }

      // The reader is closed after the lock is released.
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
        // Removes the trailing ", ", turning "3, 7, " into "3, 7". After an overflow, ",..." is
        // added, giving "3, 7,...".
        duplicateIdErrorList.delete(duplicateIdErrorList.length() - 2, duplicateIdErrorList.length());
      }
      if (duplicateIdsDropped) {
        duplicateIdErrorList.append(",...");
      }
      if (invalidIdErrorCount > 0) {
        String txt = ContextManager.getString(R.string.txt_importNoIDError);
        message.markError();
        txt = txt.replace("$1", Integer.toString(invalidIdErrorCount));
        // The invalid-ID note follows the count text and switches the state to error.
        message.setText(message.getText() + " " + txt);
      }
      if (duplicateIdErrorList.length() > 0) {
        String txt2 = ContextManager.getString( R.string.txt_importIdenticalIDsError );
        message.markError();
        txt2 = txt2.replace("$1", duplicateIdErrorList.toString());
        // The duplicate note is appended last and also marks an error.
        message.appendText(" " + txt2);
      }
    }
    catch (Exception e) {
      AppLog.warnTagged("Speedy", "Import: " + e.getClass() + " " + e.getMessage());
      sw.close();
      // The failure path commits as well, keeping rows applied before the exception. It then shows
      // the exception message, or the class name when the message is null.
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
      // Groups are loaded before anything is written. In analyze mode only their count and the
      // file name are reported, and no file is created.
      List<UserGroup> userGroups = UserGroup.getAll();
      if (analyze) {
        message.markSuccess();
        String info = ContextManager.getString(R.string.txt_exportInfo).replace("$1", Integer.toString(userGroups.size()));
        info = info.replace("$2", buildFileName(fileType, null));
        message.setText(info);
        return;
      }

      File outputFile = new File(filePath + File.separator + buildFileName(fileType, null) );
      // Passing false replaces any existing file.
      fileOutputStream = new FileOutputStream(outputFile, false);

      w = null;
      if (fileType == ExportFormat.EXCEL) {
        w = new ExcelSpreadsheetWriter();
        // Excel output is built on the bundled template; CSV opens without a template.
        w.open(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
      }
      else
      if (fileType == ExportFormat.CSV) {
        w = new CsvSpreadsheet();
        w.open(null, fileOutputStream);
      }
      else {
        // An unknown format is logged, its stream closed, and the method returns with success and
        // empty text.
        AppLog.errorTagged("Speedy", "Export: unsupported file type " + fileType.name());
        fileOutputStream.close();
        return;
      }

      // The list order sets column order. The cashboxes column is added only with the NETWORK
      // feature.
      List<String> header = new ArrayList<>();
      header.add( groupIdField );
      header.add( groupTextField );
      header.add( statusField );
      header.add( sortIndexField );
      header.add( memoTextField );
      header.add( isAdminField );
      header.add( permissionsField );

      if (LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
        header.add(cashboxesField);
      }

      w.writeHeader(header);

      for (UserGroup ug : userGroups) {
        if (isSelected()) {
          w.addRow();
          w.setLong(groupIdField, ug.getId());
          w.setString(groupTextField, ug.getName());
          w.setInt(statusField, ug.getStatus().getCode());
          w.setInt(sortIndexField, ug.getSortIndex());
          w.setString(memoTextField, ug.getMemoText());
          // The flag is written as the label from Utility.getTrueOrFalseLabel, which import reads
          // back through Utility.isTrueValue.
          w.setString(isAdminField, Utility.getTrueOrFalseLabel(ug.isAdmin()));

          // Permission Key;Value
          List<UserPermission> permissions = ug.getPermissions();
          UserPermission.PermissionComparator userPermissionComparator = new UserPermission.PermissionComparator();
          // Sorting gives a fixed line order in the cell. Collections.sort reorders the list
          // returned by getPermissions in place.
          Collections.sort(permissions, userPermissionComparator);

          StringBuilder permissionValues = new StringBuilder();
          for (UserPermission up : permissions) {
            SettingsMenuItem p = up.getPermission();
            // Permissions without a menu item or with an empty key are left out; import skips
            // empty keys anyway.
            if (p != null && p.getKey().length() > 0) {
              // Each pair ends with "\n", e.g. "x;1\ny;0\n", the format importRows splits back
              // apart.
              permissionValues.append(p.getKey()).append(";").append(up.getValue()).append("\n");
            }
          }

          w.setString(permissionsField, permissionValues.toString());
          w.setString(cashboxesField, ug.getCashboxes());
        }
        else {
          // Abbruch
          w.close();
          // Cancel returns after closing the writer, without save, and leaves the message at
          // success with empty text.
          return;
        }
      }

      w.save();
      w.close();

      // The saved file is passed to FileHelper.updateFileInMediaStore together with the app
      // context.
      FileHelper.updateFileInMediaStore(context, outputFile);

      message.markSuccess();
      // The count reported is the number of groups loaded.
      String info = ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(userGroups.size()));
      message.setText(info);
    }
    catch (Exception e) {
      // Close failures are ignored so that the original exception is reported. Its message, or its
      // class name when the message is null, becomes the error text.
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
