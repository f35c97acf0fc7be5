/*
 * Builds tse.csv with one row per distinct combination of cash register, closing-run number and
 * certificate id seen in the receipts. createFile opens the file, writes the fourteen-column
 * header and starts an empty record list. write looks up each receipt's certificate and buffers a
 * TseRecord for every new combination. Only closeFile turns the buffered records into rows, splits
 * long certificates across five columns and closes the writer, so the file holds just the header
 * until closeFile runs, and calls must go createFile, write, closeFile.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.model.Certificate;
import app.model.DaldaFen;
import app.model.Receipt;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.joda.time.DateTime;

public class TseExport implements ExportWriter {
    private static final DateTimeFormatter dateFormat=DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private File file = null;
    private ICsvMapWriter csvWriter = null;
    private Map row = null;
    private String[] header = null;
    private List<TseRecord> records;

    @Override
    public Message write(DaldaFen currentRun, Receipt receipt, JSONObject r, JSONObject tseRun) {
        if (file  == null || csvWriter == null || row == null || header == null ) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.write: some things are null!");
            return Message.newError().setText(R.string.txt_internalError);
        }

        try {
            long tseId=receipt.getCertificateId();
            // -1 marks a receipt without a certificate; it adds no record and is not treated as an
            // error.
            if(tseId==-1) {
                return Message.empty();
            }
            // Linear search over the buffered records keeps one record per register, Z number and
            // certificate id; a repeat returns before the certificate is loaded from storage.
            for(TseRecord record: records){
                if(record.cashRegisterId.equals(receipt.getCashboxId()) && record.zNumber.equals(currentRun.getNumber()) && record.tseId==tseId){
                    // already present
                    // is there any way to check if the data is correctly entered?
                    return Message.empty();
                }
            }
            Certificate cert=Certificate.findById(tseId);
            // Only certificates stored as text starting with "{" are exported; any other stored
            // form is logged as a warning and skipped without an error message.
            if (cert.getCertificate().startsWith("{")==false){
                AppLog.warnTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.write: certificate ID "+cert.getId()+" has no JSON format (no german TSE certificate?!). Ignore it!");
                return Message.empty();
            }


            TseRecord record= new TseRecord();
            record.cashRegisterId=receipt.getCashboxId();
            record.zNumber=currentRun.getNumber();
            record.tseId=tseId;
            // Timestamp and number come from the run rather than the receipt, so all receipts of
            // one run share them.
            record.timestamp=currentRun.getDate();
            record.serialNumber=cert.getCardSerialNumber();
            // Uses "" as the default when the key is absent; the signature algorithm comes from
            // the run's TSE data, not from the certificate.
            record.signatureAlgorithm= JsonHelper.getStringOrDefault(tseRun, "signatureAlgorithm", "");
            record.timeFormat="unixTime";
            // Text that starts with "{" but is not valid JSON throws here; the catch below then
            // returns an error and the record is not added.
            JSONObject jsonCert=new JSONObject(cert.getCertificate());
            record.publicKey= JsonHelper.getStringOrDefault(jsonCert, "publicKeyBase64", "");
            record.certificate= JsonHelper.getStringOrDefault(jsonCert, "certificateBase64", "");

            records.add(record);
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.write: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("tse.csv write: " + e.getClass().toString() + " " + e.getMessage());
        }
        return Message.empty();
    }

    @Override
    public File closeFile() {
        // If any row fails, the writer is still closed and null is returned instead of the file.
        try {
            // Each buffered record becomes one row; clearing first keeps certificate columns
            // filled for a longer previous certificate from carrying over into this row.
            for (TseRecord record : records ) {
                row.clear();
                row.put("Z_KASSE_ID",   record.cashRegisterId);
                row.put("Z_ERSTELLUNG", Utility.formatDateTime(record.timestamp, dateFormat));
                row.put("Z_NR", Utility.parseIntOptional(record.zNumber, true, 0));
                row.put("TSE_ID",Long.toString(record.tseId));
                // The serial number is stored as Base64 and written out as hexadecimal.
                row.put("TSE_SERIAL", Utility.bytesToHex(Utility.base64Decode(record.serialNumber, false)));
                row.put("TSE_SIG_ALGO",record.signatureAlgorithm);
                row.put("TSE_ZEITFORMAT",record.timeFormat);
                row.put("TSE_PD_ENCODING","UTF-8");
                row.put("TSE_PUBLIC_KEY",record.publicKey);
                // the certificate is spread over up to five columns of 1000 characters each
                String[] certificates = Utility.splitIntoChunks(record.certificate, 1000);
                if (certificates.length > 0) {
                    row.put("TSE_ZERTIFIKAT_I", certificates[0]);
                }
                if (certificates.length > 1) {
                    row.put("TSE_ZERTIFIKAT_II", certificates[1]);
                }
                if (certificates.length > 2) {
                    row.put("TSE_ZERTIFIKAT_III", certificates[2]);
                }
                if (certificates.length > 3) {
                    row.put("TSE_ZERTIFIKAT_IV", certificates[3]);
                }
                if (certificates.length > 4) {
                    row.put("TSE_ZERTIFIKAT_V", certificates[4]);
                }
                // A certificate of, say, 5,200 characters yields six chunks; the last 200
                // characters are not written and only a warning is logged.
                if (certificates.length > 5) {
                    AppLog.warnTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.closeFile: certificate length " +record.certificate.length()+" exceeds the max length of 5.000 characters! Ignore the rest...");
                }
                // header fixes the column order, and keys missing from row become empty cells.
                csvWriter.write(row, header);
            }
            if (csvWriter != null) {
                csvWriter.close();
            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.closeFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            // The writer is still closed after a failed row so the underlying stream is released;
            // a failure while closing is only logged, and null is returned either way.
            try {
                if (csvWriter != null) {
                    csvWriter.close();
                }
            }
            catch (Exception closeException) {
                AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.closeFile: close failed with " + closeException.getClass().toString() + " " + closeException.getMessage());
            }
            return null;
        }
        return file;
    }

    @Override
    public Message createFile(File rootPath) {
        try {
            // Opened with overwrite, ISO-8859-1 and the same quote, separator and CRLF settings as
            // slaves.csv and vat.csv.
            file = new File(rootPath.getAbsolutePath() + File.separator + "tse.csv");
            OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1");
            CsvPreference format = new CsvPreference.Builder('"', ';', "\r\n").build();
            csvWriter = new CsvMapWriter(streamWriter, format);

            List<String> headerColumns = new ArrayList<>();
            headerColumns.add("Z_KASSE_ID");
            headerColumns.add("Z_ERSTELLUNG");
            headerColumns.add("Z_NR");
            headerColumns.add("TSE_ID");
            headerColumns.add("TSE_SERIAL");
            headerColumns.add("TSE_SIG_ALGO");
            headerColumns.add("TSE_ZEITFORMAT");
            headerColumns.add("TSE_PD_ENCODING");
            headerColumns.add("TSE_PUBLIC_KEY");
            headerColumns.add("TSE_ZERTIFIKAT_I");
            headerColumns.add("TSE_ZERTIFIKAT_II");
            headerColumns.add("TSE_ZERTIFIKAT_III");
            headerColumns.add("TSE_ZERTIFIKAT_IV");
            headerColumns.add("TSE_ZERTIFIKAT_V");
            header = headerColumns.toArray(new String[1]);

            csvWriter.writeHeader(headerColumns.toArray(new String[] {  }));
            row = new HashMap<>();
            // A fresh list per file, so records buffered for an earlier export are not written
            // again.
            records= new ArrayList<>();
            return Message.empty();
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_StammTSE_Tse.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("tse.csv open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    /**
     * Raw values for one tse.csv row, held until closeFile formats them; tseId -1 and empty
     * strings are the defaults before write fills them in.
     */
    private static class TseRecord{
        String cashRegisterId="";
        String zNumber="";
        long tseId=-1;
        DateTime timestamp=null;
        String serialNumber="";
        String signatureAlgorithm="";
        String timeFormat="";
        String publicKey="";
        String certificate="";

    }

}
