/*
 * Exports the signed receipts of a date range as a JSON file grouped by signing certificate, or in
 * preview mode only counts them. exportData queries paid and cancelled receipts with a non-empty
 * signature in ascending time order, joined to their certificate text. It reformats each signature
 * through SignatureFormatter.buildText and keeps only those whose third underscore-separated field
 * equals this cashbox's ID. Consecutive kept receipts that share a certificate ID form one group
 * holding the certificate and their raw signatures, written as ISO-8859-1 to the file named by
 * buildFileName. Results and any caught exception are reported only through message, and import
 * only reports that it is not supported.
 */
package app.receipt.sign;

import android.content.Context;
import android.database.Cursor;

import com.brideto.cashbox.samposone.R;

import app.model.ExportFormat;
import app.model.Receipt;
import app.model.ReceiptHandler;
import app.model.Setting;

import app.util.FileHelper;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;

import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;

import app.exchange.ExImportBase;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class DepExport extends ExImportBase {

    /**
     * Resolved once from a string resource; it serves both as the export title and as the first
     * part of the file name.
     */
    private static final String FILE_NAME = ContextManager.getString(R.string.lbl_fileNameReceiptSignatures);
    private Context context = ContextManager.getContext();

    @Override
    public String getTitle() {
        return FILE_NAME;
    }

    @Override
    public String buildFileName(final ExportFormat exportFormat, final DateInterval dateInterval) {
        // Only the end of the interval goes into the name. The result is FILE_NAME, that date text
        // and the cashbox name, separated by spaces, with ".json" appended and then passed through
        // sanitizeFileName.
        final String dateString = dateInterval.getDisplayRangeTo();

        return FileHelper.sanitizeFileName(FILE_NAME + " " + dateString + " " + Setting.CASHBOX_NAME.getValue() + ".json");
    }

    @Override
    public void exportData(
            final String dirName,
            final ExportFormat exportFileFormat,
            final DateInterval dateInterval,
            final boolean preview) {

        // Cleared first so that an export which is not selected leaves no stale text from an
        // earlier run.
        message.setText("");

        if (!isSelected()) {
            return;
        }

        DbManager.postProcessData();
        Cursor cursor = null;
        OutputStreamWriter outputStream = null;
        try {
            // Column indexes used below: 0 receipt ID (logging only), 1 stored signature, 2
            // certificate ID, 3 certificate text, 4 cashbox ID. IFNULL turns a missing LEFT JOIN
            // match or a missing cashbox ID into an empty string instead of null.
            final String[] selectArray = new String[] {
                    "r.ReceiptID", "r.Signature", "r.CertificateID", "IFNULL(c.Certificate,'')", "IFNULL(r.CashboxID,'')"};
            final String statusPayed = String.valueOf(ReceiptStatus.PAYED_READONLY);
            final String statusCanceled = String.valueOf(ReceiptStatus.CANCELED);
            final DateTime fromDate = dateInterval.getInterval().getStart();
            final DateTimeFormatter dateFormat = DbOpenHelper.DATETIME_FORMAT;
            final String fromDateString =  fromDate.toString(dateFormat);
            final String toDateString =  dateInterval.getInterval().getEnd().toString(dateFormat);
            // BETWEEN includes both ends of the interval. Both bounds are formatted with
            // DbOpenHelper.DATETIME_FORMAT before being inserted into the clause.
            final String whereClause =
                    "(r.ReceiptStatusID=" + statusPayed + " OR r.ReceiptStatusID=" + statusCanceled + ")"
                            + " AND r.Signature IS NOT NULL"
                            + " AND length(r.Signature)>0"
                            + " AND r.ReceiptDateTime BETWEEN '" + fromDateString + "' AND '" + toDateString + "'";
            // Ascending time order keeps receipts in signing order, and it is also what defines
            // the certificate groups built below.
            final String orderBy = "r.ReceiptDateTime ASC";
            cursor = DbOpenHelper.getDB().query(
                    "Receipts AS r LEFT JOIN Certificates AS c ON r.CertificateID=c.CertificateID", selectArray, whereClause, null, null, null, orderBy);
            int exportCount = 0;

            JSONObject jsonMain;
            JSONArray jsonBelegeGruppeArray = new JSONArray();
            JSONObject jsonBelegeGruppeObject = null;
            // Null until the first kept receipt, so the first one always opens a group.
            Long lastCertificateID = null;
            JSONArray jsonCompactArray = null;
            ReceiptHandler signatureHandler = new SignatureFormatter();

            // Output-Stream öffnen

            if (!preview) {
                // The file is created only outside preview, so a preview run never touches the
                // directory.
                outputStream = new OutputStreamWriter(new FileOutputStream(dirName + File.separator + buildFileName(exportFileFormat, dateInterval)), StandardCharsets.ISO_8859_1);
            }
            jsonMain = new JSONObject();
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the file gets an empty group array.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // Repeats the query's non-empty filter on the signature column.
                if (cursor.getString(1).length() == 0) { // no signature --> not relevant
                    cursor.moveToNext();
                    continue;
                }

                // Extract cashboxID from the signature

                final String signature = signatureHandler.buildText(cursor.getString(4), cursor.getLong(2), cursor.getString(1), Receipt.ReceiptCodeType.QRCODE);
                // A signature that formatJws rejects comes back as an empty string, which splits
                // into one field and is dropped by the length check below.
                final String[] signatureArray = signature.split("_");

                // Receipts with fewer than ten fields are logged and skipped without being
                // counted.
                if (signatureArray.length < 10) {
                    AppLog.warnTagged("Speedy", "DEPExport: receipt " + cursor.getString(0) + " has an invalid signature: " + cursor.getString(1));
                    cursor.moveToNext();
                    continue;
                }

                // Receipts whose third field is not this cashbox's ID are skipped and not counted,
                // so the preview count matches the written file.
                if (!signatureArray[2].equals(Setting.CASHBOX_ID.getValue())) {
                    AppLog.infoTagged("Speedy", "DEPExport: receipt " + cursor.getString(0)
                            + " has an foreign signature. Ignore it. " + "Receipt cashboxID: " + signatureArray[2]);
                    cursor.moveToNext();
                    continue;
                }

                if (!preview) {
                    // gruppenbeginn/gruppenwechsel?
                    if (lastCertificateID == null || lastCertificateID != cursor.getLong(2)) {
                        if (jsonBelegeGruppeObject != null && jsonCompactArray != null) {
                            jsonBelegeGruppeObject.put("Belege-kompakt", jsonCompactArray);
                            jsonBelegeGruppeArray.put(jsonBelegeGruppeObject);
                        }
                        jsonBelegeGruppeObject = new JSONObject();
                        jsonBelegeGruppeObject.put("Signaturzertifikat", cursor.getString(3));

                        jsonCompactArray = new JSONArray();
                    }
                    // The raw stored signature is written, not the reformatted text used for
                    // filtering.
                    jsonCompactArray.put(cursor.getString(1));
                    lastCertificateID = cursor.getLong(2);
                }

                // Counted in both modes, so the preview reports how many receipts a real export
                // would write.
                exportCount += 1;
                cursor.moveToNext();
            }
            cursor.close();
            // The loop only closes a group when the next one begins, so the last open group is
            // added here.
            if (!preview && jsonBelegeGruppeObject != null && jsonCompactArray != null) {
                jsonBelegeGruppeObject.put("Belege-kompakt", jsonCompactArray);
                jsonBelegeGruppeArray.put(jsonBelegeGruppeObject);
            }
            if (preview) {
                // In the resource text, $1 is replaced by the count and $2 by the file name the
                // export would use.
                final String infoText = ContextManager.getString(R.string.txt_exportInfo)
                        .replace("$1", Integer.toString(exportCount)).replace("$2", buildFileName(exportFileFormat, dateInterval));
                message.setText(infoText);
            } else {
                // The file holds one object whose "Belege-Gruppe" array lists objects with
                // "Signaturzertifikat" and "Belege-kompakt" keys.
                jsonMain.put("Belege-Gruppe", jsonBelegeGruppeArray);
                outputStream.write(jsonMain.toString());
                outputStream.close();

                final String infoText = ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(exportCount));
                message.setText(infoText);
            }
        } catch (Exception e) {
            // Any failure, including JSON and I/O errors, ends the export and shows the exception
            // message, or the class name when the message is null.
            if (e.getMessage() != null) {
                message.setText(e.getMessage());
            } else {
                message.setText(e.getClass().getName());
            }
        } finally {
            // Runs on every path; closing again after the normal close is harmless, and close
            // errors are ignored.
            if (cursor != null) {
                cursor.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void importData(final String dirName, final ExportFormat importFileFormat, final boolean dryRun) {
        message.setText(ContextManager.getString(R.string.txt_importNotSupported));
    }
}
