/*
 * Makes an automatic database backup and then deletes the oldest backup files beyond the
 * configured maximum. It does nothing unless the licensed version is at least VERSION_3_6 and
 * BACKUP_MAX_COUNT is positive. It falls back to the public Downloads directory when no usable
 * directory is configured. The export itself is run by DatabaseExImport. After a successful
 * export, the directory is listed and the backups of this cashbox are ordered by name,
 * newest-named first. Matching files past the maximum count are deleted one by one, and the
 * export's status message is returned.
 */
package app.exchange;

import android.os.Environment;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Setting;
import app.util.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AutomaticBackupHelper {

  /**
   * Creates a backup in the configured backup directory and deletes the oldest backups
   * exceeding the configured maximum count.
   */
  public static Message runAutomaticExport() {
    // Despite its name, this flag holds the license check: below VERSION_3_6 the whole automatic
    // backup is skipped and reported as success.
    boolean maxBackups =
        LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6);
    if (!maxBackups) {
      return Message.newSuccess();
    }
    // A zero or negative maximum switches automatic backups off, so no export runs and nothing is
    // deleted.
    if (Setting.BACKUP_MAX_COUNT.getIntValue() <= 0) {
      AppLog.infoTagged(
          "Speedy",
          "DatabaseExImport_AutomaticExportHelper: max number of backups is zero. Automatic backups are switched off. Do nothing");
      return Message.newSuccess();
    }

    Setting dirPath = Setting.BACKUP_DIRECTORY;
    // A null path, or one shorter than five characters, counts as unset. The Downloads path is
    // written back into the setting, so later runs and the steps below use it.
    if ((dirPath.getValue() == null) || (dirPath.getValue().length() < 5)) {
      // set a default directory
      File dirFile =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); // "/Download"
      dirPath.setValue(dirFile.getAbsolutePath());
      AppLog.infoTagged(
          "Speedy",
          "DatabaseExImport_AutomaticExportHelper: no directory path defined. Set default to "
              + dirPath.getValue());
    }
    File dirFile = new File(dirPath.getValue());
    // The directory must exist, be a directory, and be both readable and writable. Otherwise the
    // localized error text gets the path in $1 and the app namespace in $2.
    if (!((dirFile.exists()) && (dirFile.isDirectory())
        && (dirFile.canRead())
        && (dirFile.canWrite()))) {
      AppLog.warnTagged(
          "Speedy",
          "DatabaseExImport_AutomaticExportHelper: dir "
              + dirPath.getValue()
              + " not existing or not readable/writable!");
      return Message.newError()
          .setText(
              ContextManager.getString(R.string.txt_directoryNotReadable)
                  .replace("$1", dirPath.getValue())
                  .replace("$2", LicenseManager.getAppNamespace()));
    }

    // execute the automatic backup
    AppLog.debugTagged(
        "Speedy", "DatabaseExImport_AutomaticExportHelper: start with backup...");
    // exportData returns at once unless the runner is selected, so setSelected(true) must come
    // before the call. The export has no format, no date interval and is not a dry run.
    DatabaseExImport exportRunner = new DatabaseExImport();
    exportRunner.setSelected(true);
    exportRunner.exportData(dirPath.getValue(), null, null, false);
    AppLog.debugTagged(
        "Speedy",
        "DatabaseExImport_AutomaticExportHelper: backup finished with message "
            + exportRunner.getStatusMessage().getType().name()
            + " "
            + exportRunner.getStatusMessage().getText());
    // A failed export returns its own message before any deletion, so old backups are only removed
    // after a new one was written.
    if (exportRunner.getStatusMessage().isError()) {
      return exportRunner.getStatusMessage();
    } else {
      // listFiles returns null if the directory cannot be listed; that case becomes an empty list,
      // so nothing is deleted.
      File[] backupDirFiles = new File(dirPath.getValue()).listFiles();

      // delete old files
      List<File> fileList =
          backupDirFiles != null
              ? new ArrayList<>(Arrays.asList(backupDirFiles))
              : new ArrayList<>();
      // Natural File order followed by a reverse gives descending path names. The first
      // BACKUP_MAX_COUNT matching files in this order are kept.
      Collections.sort(fileList);
      Collections.reverse(fileList);
      List<File> filesToBeDeleted = new ArrayList<>();
      int backupCount = 0;
      // Only regular files are counted that start with the backup prefix and end with this
      // cashbox's name plus ".bkp". Example: with a maximum of 3 and five matching files, the 4th
      // and 5th in descending order are deleted.
      for (File file : fileList) {
        if (!file.isDirectory()
            && (file.getName().startsWith(DatabaseExImport.backupFileName))
            && (file.getName()
                .endsWith(Setting.CASHBOX_NAME.getValue() + ".bkp"))) {
          backupCount++;
          if (backupCount > Setting.BACKUP_MAX_COUNT.getIntValue()) {
            filesToBeDeleted.add(file);
          }
        }
      }
      if (filesToBeDeleted.size() == 0) {
        AppLog.infoTagged(
            "Speedy",
            "DatabaseExImport_AutomaticExportHelper: no old backup files to be deleted");
      }
      // Each deletion is attempted on its own. A false return is logged and skipped, and an
      // exception is caught per file, so one failure does not stop the remaining deletions.
      for (File file : filesToBeDeleted) {
        try {
          if (!file.delete()) {
            AppLog.warnTagged(
                "Speedy",
                "DatabaseExImport_AutomaticExportHelper: deletion of file "
                    + file.getAbsolutePath()
                    + " failed");
            continue;
          }
          AppLog.infoTagged(
              "Speedy",
              "DatabaseExImport_AutomaticExportHelper: successfully deleted old backup file "
                  + file.getAbsolutePath());
        } catch (Exception e) {
          AppLog.warnTagged(
              "Speedy",
              "DatabaseExImport_AutomaticExportHelper: deletion of file "
                  + file.getAbsolutePath()
                  + " failed with "
                  + e.getClass().toString()
                  + " "
                  + e.getMessage());
        }
      }
      // Deletion problems are only logged; the caller still receives the successful export
      // message.
      return exportRunner.getStatusMessage();
    }
  }
}
