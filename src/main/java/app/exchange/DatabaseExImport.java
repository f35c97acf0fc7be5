/*
 * Writes the app's SQLite database into a zip archive with a .bkp name and restores the database
 * from such an archive. Export adds the live database file as "backup.db" plus a meta.inf JSON
 * with app, license, device and database details. That JSON carries a SHA-512 hash of the "meta"
 * object computed with the key fields. Import picks the last matching .bkp file by name and unzips
 * it into a backupTemp folder. It checks the meta hash, each entry's CRC, the package name and the
 * app version code, then replaces the live database. The replacement either copies backup.db into
 * place or rebuilds a temporary database from legacy CSV files and upgrades it. The inherited
 * message carries each operation's result, and backupTimestamp links exportData to buildFileName.
 * License settings and the UUID are saved before the database swap and written back after it.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.brideto.cashbox.samposone.R;

import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;
import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;
import app.model.AppConfig;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.NumberRangeManager;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.pdf.ZipArchive;
import org.joda.time.DateTime;
import app.util.FileHelper;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseExImport extends ExImportBase {
    /**
     * This prefix starts every backup name built by buildFileName. Both importData and
     * AutomaticBackupHelper use it to recognise backup files in a directory.
     */
    public static final String backupFileName = ContextManager.getString(R.string.lbl_backupFileName);
    /**
     * The two key parts are joined and passed to JsonHelper.hashObject both when writing and when
     * verifying meta.inf. Any change here makes archives written with the old value fail the
     * checksum test.
     */
    private static String checksumKeyPrefix = "CHECKSUM_KEY_PART_1_PLACEHOLDER";
    private static String checksumKeySuffix = "CHECKSUM_KEY_PART_2_PLACEHOLDER";

    private Context context = ContextManager.getContext();
    /**
     * Set only by exportData. While it is null, buildFileName uses "xxx" in place of the
     * timestamp.
     */
    private DateTime backupTimestamp = null;

    /**
     * Restores from a backup that contains the raw database file. The file is first copied to
     * "<live db path>-restore", so a failed copy leaves the live database untouched and only
     * removes the partial copy.
     */
    private Message importDatabaseFile(File backupDir, JSONObject meta) {
        File importDBFile = new File(backupDir + File.separator + "backup.db");
        if (!importDBFile.exists()) {
            return Message.newError().setText(ContextManager.getString(R.string.lbl_fileNotFound).replace("$1", "backup.db"));
        }

        // copy from backup next to the existing DB file
        String currentDbFileName = DbOpenHelper.getDB().getPath();
        File copiedDBFile = new File(currentDbFileName + "-restore");
        Message result = FileHelper.copyFile(importDBFile, copiedDBFile);
        if (result.isError()) {
            copiedDBFile.delete();
            AppLog.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_New: copy DB file failed: " + result.getText());
            return result;
        }

        //old DB must be closed before we work on it!
        DbOpenHelper.closeDB();
        boolean r = context.deleteDatabase(currentDbFileName);
        // A failed delete is only logged; whether the restore succeeds is decided by the rename
        // below.
        if (!r) {
            AppLog.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_New: could not delete DB!");
        }
        File existingDBFile = new File(currentDbFileName);
        if (existingDBFile.exists()) {
            AppLog.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_New: old DB file still exists?!");
        }

        // move the copied backup to the existing DB file
        if (!copiedDBFile.renameTo(existingDBFile)) {
            AppLog.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_New: move DB file failed!");
            return Message.newError().setText("Error moving file " + copiedDBFile.getName() + " to " + existingDBFile.getName() + ".");
        }

        //reopen new DB now
        DbOpenHelper.getDB();

        return Message.newSuccess();
    }

    /**
     * Rebuilds a database from a legacy backup of CSV files, one per table. It creates a temporary
     * database at the backup's dbVersion, fills each existing table from its CSV file, and reopens
     * it at the target version to upgrade it. It then swaps it in the same way as
     * importDatabaseFile and reports the total number of rows read.
     */
    private Message importLegacyCsvBackup(File backupDir, JSONObject meta) throws IOException, JSONException {
        JSONArray exportFileList = meta.getJSONArray("files");
        String backupCodepage = JsonHelper.getStringOrDefault(meta, "backupCodepage", "ISO-8859-1");  // codepage of the CSV files, ISO-8859-1 if not given
        int backupDBVersion = meta.optInt("dbVersion", -1);
        // optInt yields -1 when dbVersion is absent, so both a missing and a non-positive version
        // reject the backup.
        if (backupDBVersion <=0) {
            return Message.newError().setText(ContextManager.getString(R.string.txt_backupCorrupt) + " dbVersion missing!");
        }
        AppLog.debugTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: import old, legacy DB file with DB version " + backupDBVersion + "...");

        //create a temporary DB file
        String BACKUP_DB_NAME = "backup.db";
        // Any leftover temporary database is removed first, so getSpecialDB creates a fresh one at
        // the backup's schema version.
        this.context.deleteDatabase(BACKUP_DB_NAME);
        SQLiteDatabase db = DbOpenHelper.getSpecialDB(BACKUP_DB_NAME, backupDBVersion);
        AppLog.debugTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: created temporary DB with version " + db.getVersion() + ", size: " + db.getPageSize());

        int recordCount = 0;
        for (int k=0; k<exportFileList.length(); k++) {
            JSONObject fileInfo = exportFileList.getJSONObject(k);
            // Only ".csv" entries in the meta file list are imported; other listed files are
            // ignored here.
            if (fileInfo.getString("name").endsWith(".csv")) {
                File importFile = new File(backupDir.getAbsolutePath() + File.separator + fileInfo.getString("name"));
                if (!importFile.exists()) {
                    return Message.newError().setText(ContextManager.getString(R.string.txt_backupCorrupt) + " " + ContextManager.getString(R.string.lbl_fileNotFound).replace("$1", fileInfo.getString("name")));
                }
                FileInputStream in = new FileInputStream(importFile);
                InputStreamReader reader = new InputStreamReader(in, backupCodepage);
                // A reader that is not ready right after opening is treated as unreadable, and the
                // import stops with an error.
                if (!reader.ready()) {
                    reader.close();
                    return Message.newError().setText(ContextManager.getString(R.string.txt_importFileReadError).replace("$1", fileInfo.getString("name")));
                }

                // The Excel north-European preference reads semicolon-separated values.
                // getHeader(true) consumes the first line as column names.
                CsvMapReader csvReader = new CsvMapReader(reader, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
                String headerFields[] = csvReader.getHeader(true);
                // The table name is the file name without ".csv"; for example, "items.csv" becomes
                // table "items".
                String dbTableName = fileInfo.getString("name").substring(0, fileInfo.getString("name").length() - 4);
                AppLog.debugTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: import DB table " + dbTableName + "...");

                // get the columns for the table to be imported
                Cursor cursor = db.rawQuery("pragma table_info (" + dbTableName + ")", null);
                if (cursor.getCount() == 0) {  // table does not exist -> continue with next import file
                    cursor.close();
                    continue;
                }
                // Existing rows are cleared so the table holds only what the CSV file contains.
                db.execSQL("DELETE FROM " + dbTableName);
                List<String> tableColumns = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tableColumns.add(cursor.getString(1));  // column 1 holds the column name
                    cursor.moveToNext();
                }
                cursor.close();
                // create the start of the INSERT statement with columns that are included in headerFields AND exist in the table
                String insertSqlStart = "";
                // Builds the column list in header order, keeping only headers that exist in the
                // table. Example: headers id,name,old with table columns id,name give "id,name".
                for (int i = 0; i < headerFields.length; i++) {
                    if (tableColumns.contains(headerFields[i])) {
                        insertSqlStart += (insertSqlStart.length() == 0 ? "" : ",") + headerFields[i];
                    }
                }

                // Holding the shared lock and one transaction per table keeps concurrent database
                // users out and commits all rows of a file together.
                synchronized (DbOpenHelper.lock) {
                    DbOpenHelper.openTransaction();
                    insertSqlStart = "INSERT INTO " + dbTableName + " (" + insertSqlStart + ") VALUES ";

                    Map<String, String> dataValueRecord;
                    while ((dataValueRecord = csvReader.read(headerFields)) != null) {
                        recordCount++;
                        // create the VALUES part -> restrict to fields that exist in the table
                        String insertSql = "";
                        // This loop applies the same filter in the same order as the column list,
                        // so each value lines up with its column.
                        for (int i = 0; i < headerFields.length; i++) {
                            if (tableColumns.contains(headerFields[i])) {
                                insertSql += (insertSql.length() == 0 ? "" : ",");
                                String fieldValue = dataValueRecord.get(headerFields[i]);
                                // A field absent from the row map becomes an empty string, and the
                                // literal text NULL becomes SQL null. Any other value goes through
                                // Utility.escapeSql.
                                if (fieldValue == null) {
                                    insertSql += "''";
                                } else if (fieldValue.equals("NULL")) {
                                    insertSql += "null";
                                } else {
                                    insertSql += Utility.escapeSql(fieldValue);
                                }
                            }
                        }

                        // Produces one statement per row, for example INSERT INTO items (id,name)
                        // VALUES (<id>,<name>).
                        insertSql = insertSqlStart + "(" + insertSql + ")";
                        db.execSQL(insertSql);
                    }
                    DbOpenHelper.commitTransaction();
                }
                csvReader.close();
                reader.close();
            }
        }
        // upgrade the temporary DB to the current version
        SQLiteDatabase upgradedDBv2 = DbOpenHelper.getSpecialDB(BACKUP_DB_NAME, 403006);
        AppLog.debugTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: DB upgraded to version " + upgradedDBv2.getVersion() + ", size: " + upgradedDBv2.getPageSize());

        //old DB must be closed before we work on it!
        String currentDbFileName = DbOpenHelper.getDB().getPath();
        DbOpenHelper.closeDB();
        // The temporary database is closed so its file is complete before it is copied.
        upgradedDBv2.close();
        File upgradedSQLiteFile = new File(upgradedDBv2.getPath());
        // copy from upgraded temp file next to the existing db file
        File copiedDBFile = new File(currentDbFileName + "-restore");
        Message result = FileHelper.copyFile(upgradedSQLiteFile, copiedDBFile);
        if (result.isError()) {
            copiedDBFile.delete();
            AppLog.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: copy DB file failed: " + result.getText());
            return result;
        }
        // From here on, the steps repeat importDatabaseFile: delete the live file, rename the copy
        // into place, reopen.
        boolean r = this.context.deleteDatabase(currentDbFileName);
        if (!r) {
            AppLog.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: could not delete DB!");
        }
        File existingDBFile = new File(currentDbFileName);
        if (existingDBFile.exists()) {
            AppLog.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: old DB file still exists?!");
        }
        // move the copied temp file to the existing db file
        if (!copiedDBFile.renameTo(existingDBFile)) {
            AppLog.errorTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: move DB file failed!");
            return Message.newError().setText("Error moving file " + copiedDBFile.getName() + " to " + existingDBFile.getName() + ".");
        }

        // delete temporary db file
        r = this.context.deleteDatabase(BACKUP_DB_NAME);
        if (!r) {
            AppLog.warnTagged("Speedy", "DatabaseExImport.readImportDataFromZIPFile_Old: could not delete temporary DB file!");
        }

        //reopen new DB now
        DbOpenHelper.getDB();
        // recordCount includes every CSV row read across all tables, and the count fills $1 of the
        // success text.
        return Message.newSuccess().setText(ContextManager.getString(R.string.txt_importSuccess).replace("$1", Integer.toString(recordCount)));
    }

    /**
     * Adds the live database file under the fixed entry name "backup.db", which is the name
     * importDatabaseFile expects after unzipping.
     */
    private void addDatabaseToArchive(File tempDir, ZipArchive ze) {
        String fileName = DbOpenHelper.getDB().getPath();
        File f = new File(fileName);
        ze.addFileAs(f, "backup.db");
    }

    /**
     * Create a backup of the internal database.
     */
    @Override
    public void exportData(String directoryName, ExportFormat exportFormat, DateInterval dateInterval, boolean onlyDryRun) {
        // The message starts as an empty success, so an unselected run or a dry run ends as
        // success.
        message.markSuccess();
        message.setText("");
        if (!isSelected()) { return; }      // business rule not fulfilled -> return

        // A dry run only sets an info text and creates no files.
        if (onlyDryRun) {
            message.setText(ContextManager.getString(R.string.txt_backupExportInfo));
            return;
        }
        try {
            // clear temp directory
            backupTimestamp = ServerTimeSync.getClientTime();
            // backupTemp lives inside the target directory and is emptied first; during export it
            // only holds meta.inf.
            File tempDir = new File(directoryName + File.separator + "backupTemp");
            if (!tempDir.isDirectory())  tempDir.mkdirs();
            for (File file : tempDir.listFiles()) {
                file.delete();
            }

            ZipArchive ze = new ZipArchive(directoryName + File.separator + buildFileName(exportFormat, null));
            // The protocol entry is written before the archive is finished, using the archive's
            // name.
            ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.txt_backupExportSuccess).replace("$1", ze.getName()));

            // add a backup of the actual database to the zip archive
            addDatabaseToArchive(tempDir, ze);
            // A second selection check closes the archive, which so far holds only the database,
            // and returns.
            if (!isSelected()) { ze.close(); return; }

            // create meta information of all contained files in the zip file
            JSONObject rc = new JSONObject();
            JSONObject files = new JSONObject();
            JSONArray filesArr = new JSONArray();
            // Each zip entry's name, size and CRC are listed. importData later compares this
            // "checksum" value with the CRC of the unzipped entry of the same name.
            for (ZipArchive.ZipEntryInfo fi : (List<ZipArchive.ZipEntryInfo>) ze.getEntries()) {
                JSONObject fileInfo = new JSONObject();
                fileInfo.put("name", fi.name);
                fileInfo.put("size", fi.size);
                fileInfo.put("checksum", fi.crc);
                filesArr.put(fileInfo);
            }
            files.put("files", filesArr);
            SQLiteDatabase db = DbOpenHelper.getDB();
            files.put("backupTimestampLocal", Utility.formatDateTime(backupTimestamp, Utility.ISO_DATE_TIME_MILLIS_FORMAT));
            files.put("backupTimestampUTC", Utility.formatDateTime(backupTimestamp, Utility.UTC_DATE_TIME_MILLIS_FORMAT));
            // The legacy CSV import reads this codepage and falls back to the same value when it
            // is missing.
            files.put("backupCodepage", "ISO-8859-1");  // always encode as ISO-8859-1
            files.put("appUUID", Setting.APP_UUID.getValue());
            files.put("appVersion", LicenseManager.getCurrentVersionName());
            // On import, this code chooses between the database-file and CSV paths and rejects
            // backups from a newer app version.
            files.put("appVersionCode", LicenseManager.getCurrentVersionCode());
            files.put("appPackageName", LicenseManager.getAppNamespace());
            files.put("appEditionDesc", LicenseManager.getEditionText());
            // importData reads this value back and compares it with the current device ID.
            files.put("deviceID", LicenseManager.getDeviceId());
            files.put("licenseKey", LicenseManager.getLicenseKey());
            files.put("cashboxName", Setting.CASHBOX_NAME.getValue());
            files.put("cashboxID",  Setting.CASHBOX_ID.getValue());
            // Read by importLegacyCsvBackup, which refuses backups without a positive dbVersion.
            files.put("dbVersion", db.getVersion());
            files.put("dbMaxSize", db.getMaximumSize());
            files.put("dbPageSize", db.getPageSize());
            files.put("androidBoard", Build.BOARD);
            files.put("androidBootloaderVersion", Build.BOOTLOADER);
            files.put("androidBrand", Build.BRAND);
            files.put("androidDevice", Build.DEVICE);
            files.put("androidBuildID", Build.DISPLAY);
            files.put("androidHardware", Build.HARDWARE);
            files.put("androidID", Build.ID);
            files.put("androidManufacturer", Build.MANUFACTURER);
            files.put("androidModel", Build.MODEL);
            files.put("androidProduct", Build.PRODUCT);
            files.put("androidSerial", Build.SERIAL);
            files.put("androidSupportedABIs", Build.CPU_ABI + ", " + Build.CPU_ABI2);
            files.put("androidTags", Build.TAGS);
            files.put("androidType", Build.TYPE);
            files.put("androidVersion",  Build.VERSION.RELEASE);
            files.put("androidVersionCode", Build.VERSION.SDK_INT);

            rc.put("meta", files);
            // The hash covers only the "meta" object and is stored beside it. Any edit to
            // meta.inf's meta content therefore fails the import check.
            rc.put("checksum", JsonHelper.hashObject(files, "SHA-512", checksumKeyPrefix + checksumKeySuffix));

            // meta.inf is written to the temp folder, added to the archive and deleted again. The
            // bytes use the platform default charset.
            File metaInfFile = new File(tempDir.getAbsolutePath() + File.separator + "meta.inf");
            metaInfFile.createNewFile();
            FileOutputStream metaInfOut = new FileOutputStream(metaInfFile);
            metaInfOut.write(rc.toString().getBytes());
            metaInfOut.close();
            ze.addFile(metaInfFile);
            metaInfFile.delete();
            if (!isSelected()) { return; }      // business rule not fulfilled -> return

            // Closing the archive completes the zip file before the temp folder is removed.
            ze.close();

            for (File file : tempDir.listFiles()) {
                file.delete();
            }
            tempDir.delete();

            // The finished archive is passed to FileHelper's media store update after it is
            // closed.
            FileHelper.updateFileInMediaStore(context, ze);

            message.markSuccess();
            // buildFileName still sees the same backupTimestamp, so the reported name matches the
            // archive that was written.
            message.setText(ContextManager.getString(R.string.txt_backupExportSuccess).replace("$1", buildFileName(exportFormat, null)));
        } catch(Exception e) {
            // Any exception ends the export as an error, using the exception message or, when that
            // is null, the class name.
            message.markError();
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        }
    }

    /**
     * Construct filename to use for exports
     */
    @Override
    public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
        // The result is "<backupFileName> <timestamp> <cashbox name>.bkp", passed through
        // sanitizeFileName; "xxx" replaces the timestamp before any export ran.
        String tString = (backupTimestamp != null ? Utility.formatDateTime(backupTimestamp, Utility.FILE_DATE_TIME_FORMAT) : "xxx");
        String fileName = DatabaseExImport.backupFileName + " " + tString + " " + Setting.CASHBOX_NAME.getValue() + ".bkp";
        return FileHelper.sanitizeFileName(fileName);
    }

    /**
     * @return long help text describing the type of export
    */
    @Override
    public String getHelpText() {
        return ContextManager.getString(R.string.helpTxt_exImportDatabaseExport);
    }

    /**
     * @return long help text describing the type of import
     */
    @Override
    public String getImportHelpText() {
        return ContextManager.getString(R.string.helpTxt_exImportDatabaseImport);
    }


    @Override
    public String getWarningText() {
        return ContextManager.getString(R.string.txt_backupWarning);
    }

    @Override
    public String getTitle() {
        return ContextManager.getString(R.string.lbl_backupTitle);
    }

    /**
     * Import a backup of the internal database.
     */
    @Override
    public void importData(String directoryName, ExportFormat exportFormat, boolean onlyDryRun) {
        // An unselected import ends as an empty success without touching any files.
        message.markSuccess();
        message.setText("");
        if (!isSelected()) return;      // business rule not fulfilled -> return

        // When DaldaFen.checkServicesConnected reports a problem, that message replaces the result
        // and the import does not start.
        Message msg2 = DaldaFen.checkServicesConnected(false);
        if (msg2.isProblem()) {
            message = msg2;
            return;
        }
        File tempDir;
        File foundBackupFile;
        ZipArchive zr;
        try {
            File[] dirFiles = new File(directoryName).listFiles();
            List<File> fileList = dirFiles != null ? new ArrayList<>(Arrays.asList(dirFiles)) : new ArrayList<>();
            // After the ascending name sort, the last matching file is the one imported. Example:
            // with three .bkp backups, backupCount is 3 and the highest-named file is chosen.
            Collections.sort(fileList);
            foundBackupFile = null;
            int backupCount = 0;
            for (File file : fileList) {
                if (file.getName().startsWith(backupFileName) && file.getName().endsWith(".bkp")) {
                    backupCount++;
                    foundBackupFile = file;
                }
            }
            if (foundBackupFile == null) {
                message.markError();
                message.setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", (backupFileName + " xxx .bkp")));
                return;
            }
            // A dry run only reports the chosen file, using a different text when more than one
            // backup was found.
            if (onlyDryRun) {
                message.markSuccess();
                if (backupCount == 1) {
                    message.setText(ContextManager.getString(R.string.txt_backupImportInfo).replace("$1", foundBackupFile.getName()));
                } else {
                    message.setText(ContextManager.getString(R.string.txt_backupImportInfoMultiple).replace("$1", Integer.toString(backupCount)).replace("$2", foundBackupFile.getName()));
                }
                return;
            }
            AppLog.debugTagged("Speedy", "DatabaseExImport: starting DB import of " + foundBackupFile.getAbsolutePath() + "...");

            // extract the zip file into the temp directory
            tempDir = new File(directoryName + File.separator + "backupTemp");
            if (!tempDir.isDirectory()) tempDir.mkdirs();
            File[] oldFiles = tempDir.listFiles();
            if (oldFiles != null) for (File file : oldFiles) {
                file.delete();
            }
            zr = new ZipArchive(foundBackupFile.getAbsolutePath());
            zr.unzip(tempDir.getAbsolutePath());
        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "DatabaseExImport: " + e.getClass().toString() + " " + e.getMessage());
            if (e.getMessage() != null) {
                message.markError().setText(e.getMessage());
            } else {
                message.markError().setText(e.getClass().getName());
            }
            return;
        }

        // get meta information from file to check if everything is ok with files
        File metaInfFile = new File(tempDir.getAbsolutePath() + File.separator + "meta.inf");
        if (!metaInfFile.exists()) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_backupCorrupt) + " " + ContextManager.getString(R.string.lbl_fileNotFound).replace("$1", "meta.inf"));
            return;
        }
        JSONObject files;
        JSONObject rc;
        String backupCashBoxId;
        try {
            // Lines are joined without line breaks before being parsed as JSON.
            FileInputStream in = new FileInputStream(metaInfFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder s = new StringBuilder();
            String buf;
            while ((buf = reader.readLine()) != null) {
                s.append(buf);
            }
            reader.close();
            in.close();
            rc = new JSONObject(s.toString());
            files = rc.getJSONObject("meta");
            // A missing checksum is read as an empty string and goes through the same comparison
            // with the hash of the "meta" object.
            String checksum = JsonHelper.getStringOrDefault(rc, "checksum", "");
            if (!checksum.equals(JsonHelper.hashObject(files, "SHA-512", checksumKeyPrefix + checksumKeySuffix))) {
                message.markError();
                message.setText(ContextManager.getString(R.string.txt_backupCorrupt) + " " + ContextManager.getString(R.string.lbl_fileDamaged).replace("$1", "meta.inf"));
                return;
            }

            JSONArray exportFileList = files.getJSONArray("files");
            String checkSumError = "";
            // Every listed file must exist in the archive with an equal CRC. All problems are
            // collected into one error text instead of stopping at the first one; archive entries
            // that are not listed are not checked.
            for (int k = 0; k < exportFileList.length(); k++) {
                boolean found = false;
                JSONObject fileInfo = exportFileList.getJSONObject(k);
                for (ZipArchive.ZipEntryInfo fi : (List<ZipArchive.ZipEntryInfo>) zr.getEntries()) {
                    if (fi.name.equals(fileInfo.getString("name"))) {
                        if (!fi.crc.equals(fileInfo.getString("checksum"))) {
                            checkSumError += " " + ContextManager.getString(R.string.lbl_fileDamaged).replace("$1", fileInfo.getString("name")) + ".";
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    checkSumError += " " + ContextManager.getString(R.string.lbl_fileNotFound).replace("$1", fileInfo.getString("name")) + ".";
                }
            }
            if (checkSumError.length() > 0) {
                message.markError().setText(ContextManager.getString(R.string.txt_backupCorrupt) + " " + checkSumError);
                return;
            }

            // Backups from another app package are refused unless AppConfig.isBetaFeatureC() is
            // on.
            if ((!AppConfig.isBetaFeatureC()) && (!JsonHelper.getStringOrDefault(files, "appPackageName", "").equals(LicenseManager.getAppNamespace()))) {
                message.markError()
                        .setText(ContextManager.getString(R.string.txt_importNotSupported))
                        .appendText(ContextManager.getString(R.string.txt_importNotCompatible));
                return;
            }

            // A backup made by a newer app version code is refused. A missing code gives -1 and
            // passes this check.
            int fileAppVersionCode = files.optInt("appVersionCode", -1);
            String fileAppVersion = JsonHelper.getStringOrDefault(files, "appVersion", "");
            if (fileAppVersionCode > LicenseManager.getCurrentVersionCode()) {
                message.markError();
                message.setText(ContextManager.getString(R.string.txt_backupVersionWrong).replace("$1", fileAppVersion));
                return;
            }
            backupCashBoxId = JsonHelper.getStringOrDefault(files, "deviceID", "");
        } catch (Exception e) {
            message.markError();
            message.setText(ContextManager.getString(R.string.txt_backupCorrupt) + " Error: " + e.getClass().toString() + " " + e.getMessage());
            return;
        }
        LicenseManager.getLicenseKey().length();
        //backup licenseData and UUID
        String licenseKeyValue = Setting.LICENSE_DATA.getValue();
        String licenseKeyChecksum = Setting.LICENSE_DATA_CHK.getValue();
        long licenseCheckTimeMillis = Setting.LICENSE_LASTCHECKTIMEMILLIS.getLong();
        String uuid = Setting.APP_UUID.getValue();
        try {
            // Version codes from 306000 upward contain backup.db. Lower or missing codes take the
            // legacy CSV path, which also needs dbVersion.
            if (files.optInt("appVersionCode", -1) >= 306000) {  // backup contains the database file
                message = importDatabaseFile(tempDir, files);
            } else {  // backup contains legacy CSV files
                message = importLegacyCsvBackup(tempDir, files);
            }

            // delete temporary files
            for (File file : tempDir.listFiles()) {
                if (!file.delete()) AppLog.warnTagged("Speedy", "importCSVData: could not delete temp file " + file.getName());
            }
            tempDir.delete();

            if (message.isError())  return;

            // After saveAll, the UUID captured before the import is set again.
            Setting.saveAll();
            Setting.APP_UUID.setValue(uuid);  // restore the UUID saved before the import

            // set the cashbox ID of this device
            Setting.CASHBOX_ID.setValue(LicenseManager.getDeviceIdHash());

            LicenseManager.endDemoPeriod();

            //restore license related settings saved before the import
            Setting.LICENSE_DATA.setValue(licenseKeyValue);
            Setting.LICENSE_DATA_CHK.setValue(licenseKeyChecksum);
            Setting.LICENSE_LASTCHECKTIMEMILLIS.setLongValue(licenseCheckTimeMillis);

            // After every successful import, the number range is checked and updated, and
            // DALDAFEN_FULLID_LAST is reset to -1.
            if (!backupCashBoxId.equals(LicenseManager.getDeviceId())) {
                NumberRangeManager.getInstance().checkAndUpdateNumberRange(true, true);
                Setting.DALDAFEN_FULLID_LAST.setLongValue(-1);
            } else {
                NumberRangeManager.getInstance().checkAndUpdateNumberRange(true, true);
                Setting.DALDAFEN_FULLID_LAST.setLongValue(-1);
            }

            AppLog.infoTagged("Speedy", "DatabaseExImport: import finished!");
            ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.txt_backupImportSuccess).replace("$1", foundBackupFile.getName()));
            // A text already set by the import step, such as the legacy record count, is kept;
            // only an empty success text is replaced.
            if (message.isSuccess() && (message.getText().length() == 0)) {
                message.setText(ContextManager.getString(R.string.txt_backupImportSuccess).replace("$1", foundBackupFile.getName()));
            }
        } catch (FileNotFoundException e) {
            AppLog.errorTagged("Speedy", "DatabaseExImport: " + e.getClass().toString() + " " + e.getMessage());
            // The not-found text names a file built by buildFileName, which shows "xxx" for the
            // timestamp when no export ran in this instance.
            message.markError().setText(ContextManager.getString(R.string.txt_importFileNotFoundError).replace("$1", buildFileName(exportFormat, null)));
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "DatabaseExImport: " + e.getClass().toString() + " " + e.getMessage());
            if (e.getMessage() != null) {
                message.markError().setText(e.getMessage());
            } else {
                message.markError().setText(e.getClass().getName());
            }
        }
    }
}
