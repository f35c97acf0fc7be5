/*
 * Writes the tax-audit export for a date interval into one folder under the chosen directory. A
 * preview only counts the receipts of the interval's closing runs and reports that count with the
 * folder name. A real run first has every ExportType writer create its file. It then hands each
 * receipt of each closing run to every writer in enum order, together with its closing run, one
 * shared parameter object and the receipt's parsed signature. The writers live on the enum
 * constants, so their open files are shared state, and closeFiles runs on each exit once file
 * creation has started.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.exchange.ExImportBase;
import app.model.DaldaFen;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.util.FileHelper;
import app.util.Message;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Tax-audit export of the closing runs of an interval: one folder holding every ExportType file
 * (the CSV set, index.xml, the DTD), each fed with every receipt of every closing run.
 */
public class DataExchange extends ExImportBase {

    /**
     * Resolved once when the class loads, so ContextManager must already hold a context by then.
     */
    private static final String FOLDER_NAME = ContextManager.getString(R.string.lbl_fileNameTaxAuditExport);

    @Override
    public String getTitle() {
        return FOLDER_NAME;
    }

    @Override
    public String buildFileName(final ExportFormat exportFormat, final DateInterval dateInterval) {
        // Joins the folder label, the interval's displayed end and the cashbox name with single
        // spaces, then passes the result through sanitizeFileName; the preview and the real run
        // both use this name.
        return FileHelper.sanitizeFileName(FOLDER_NAME + " " + dateInterval.getDisplayRangeTo() + " " + Setting.CASHBOX_NAME.getValue());
    }

    @Override
    public void exportData(final String dirName, final ExportFormat exportFileFormat, final DateInterval dateInterval, final boolean preview) {
        // Cleared first so that a handler which is not selected shows no message left from an
        // earlier run.
        message.setText("");

        if (!isSelected()) {
            return;
        }

        DbManager.postProcessData();
        List<DaldaFen> closings = DaldaFen.loadClosingRunsOfCashbox(dateInterval, true);
        String folderName = buildFileName(exportFileFormat, dateInterval);

        // The preview touches no files: with two closing runs of 3 and 5 receipts, $1 becomes 8
        // and $2 the folder name.
        if (preview) {
            int receiptCount = 0;
            for (DaldaFen closing : closings) {
                receiptCount += closing.getReceipts().size();
            }
            message.setText(ContextManager.getString(R.string.txt_exportInfo)
                    .replace("$1", Integer.toString(receiptCount)).replace("$2", folderName));
            return;
        }

        File folder = new File(dirName, folderName);
        folder.mkdirs();
        // Every file is created before any row is written. On the first failure all writers are
        // closed, including those whose file was not created yet, and the writer's message is
        // shown.
        for (ExportType exportType : ExportType.values()) {
            Message result = exportType.getWriter().createFile(folder);
            if (result.isError()) {
                closeFiles();
                message.setText(result.getText());
                return;
            }
        }

        JSONObject exportParameters = buildExportParameters();
        int receiptCount = 0;
        for (DaldaFen closing : closings) {
            for (Receipt receipt : closing.getReceipts()) {
                // Parsed once per receipt and shared by all writers; they get null when the
                // receipt has no readable signature.
                JSONObject tseJson = parseSignature(receipt);
                for (ExportType exportType : ExportType.values()) {
                    Message result = exportType.getWriter().write(closing, receipt, exportParameters, tseJson);
                    if (result.isError()) {
                        closeFiles();
                        message.setText(result.getText());
                        return;
                    }
                }
                // Counted only after all writers accepted the receipt; for example, 8 receipts
                // written give $1 = 8 in the success text.
                receiptCount++;
            }
        }
        closeFiles();
        message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(receiptCount)));
    }

    @Override
    public void importData(final String dirName, final ExportFormat importFileFormat, final boolean dryRun) {
        // Reading this export back is not offered; only the not-supported text is set.
        message.setText(ContextManager.getString(R.string.txt_importNotSupported));
    }

    private static void closeFiles() {
        for (ExportType exportType : ExportType.values()) {
            exportType.getWriter().closeFile();
        }
    }

    /**
     * Company, location and software data the writers read by key.
     */
    private static JSONObject buildExportParameters() {
        // If any put throws, the error is logged and the keys added so far are returned, so a
        // writer may find later keys missing.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("appTitle", ContextManager.getString(R.string.app_name));
            parameters.put("installedVersionName", LicenseManager.getCurrentVersionName());
            parameters.put("companyName", Setting.COMPANY_NAME.getValue());
            parameters.put("companyStreet", Setting.COMPANY_STREET.getValue());
            parameters.put("companyPostalCode", Setting.COMPANY_POSTALCODE.getValue());
            parameters.put("companyCity", Setting.COMPANY_CITY.getValue());
            // The one country setting feeds both companyCountryCode and
            // cashboxLocationCountryCode.
            parameters.put("companyCountryCode", Setting.COUNTRY.getValue());
            parameters.put("companyFiscalTaxID", Setting.COMPANY_FISCALTAXID.getValue());
            parameters.put("companyVATNumber", Setting.COMPANY_VATNUMBER.getValue());
            parameters.put("cashboxLocationName", Setting.CASHBOX_LOCATION_NAME.getValue());
            parameters.put("cashboxLocationStreet", Setting.CASHBOX_LOCATION_STREET.getValue());
            parameters.put("cashboxLocationPostalCode", Setting.CASHBOX_LOCATION_POSTALCODE.getValue());
            parameters.put("cashboxLocationCity", Setting.CASHBOX_LOCATION_CITY.getValue());
            parameters.put("cashboxLocationCountryCode", Setting.COUNTRY.getValue());
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "DataExchange.buildExportParameters: " + e.getClass() + " " + e.getMessage());
        }
        return parameters;
    }

    /**
     * The TSE data stored on the receipt at signing; null for an unsigned receipt.
     */
    private static JSONObject parseSignature(Receipt receipt) {
        try {
            // Any exception while parsing the stored signature text yields null instead of
            // stopping the export.
            return new JSONObject(receipt.getCertificateSignature());
        } catch (Exception e) {
            return null;
        }
    }
}
