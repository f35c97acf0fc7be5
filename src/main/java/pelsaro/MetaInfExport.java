/*
 * Writes meta.inf in createFile as a JSON object whose single "meta" member describes the export
 * run, the app, its license and the Android device. write does nothing, and closeFile only returns
 * the file, because the stream is already closed inside createFile.
 */
package pelsaro;

import android.os.Build;

import app.core.AppLog;
import app.devices.printing.ServerTimeSync;
import app.model.DaldaFen;
import app.model.LicenseManager;
import app.model.Receipt;
import app.model.Setting;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class MetaInfExport implements ExportWriter {
    private File file = null;

    @Override
    public Message write(DaldaFen daldaFen, Receipt receipt, JSONObject exportParameters,  JSONObject exportSettings) {
        return Message.empty();
    }

    @Override
    public File closeFile() {
        return file;
    }


    @Override
    public Message createFile(File path) {
        OutputStreamWriter out = null;
        try {
            file = new File(path.getAbsolutePath() + File.separator + "meta.inf");

            // Truncates any existing meta.inf. The codepage entry below states the same UTF-8
            // encoding that is used here.
            out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            JSONObject exportFileMeta = new JSONObject();
            JSONObject meta = new JSONObject();
            meta.put("codepage", "UTF-8");
            // The local timestamp comes from ServerTimeSync.getClientTime and the UTC one from
            // getServerTime, and each is formatted with its own Utility format.
            meta.put("exportTimestampLocal", Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.ISO_DATE_TIME_FORMAT));
            meta.put("exportTimestampUTC", Utility.formatDateTime(ServerTimeSync.getServerTime(), Utility.UTC_DATE_TIME_FORMAT));
            meta.put("appUUID", Setting.APP_UUID.getValue());
            meta.put("appVersion", LicenseManager.getCurrentVersionName());
            meta.put("appVersionCode", LicenseManager.getCurrentVersionCode());
            meta.put("appPackageName", LicenseManager.getAppNamespace());
            meta.put("appEditionDesc", LicenseManager.getEditionText());
            meta.put("deviceID", LicenseManager.getDeviceId());
            meta.put("licenseKey", LicenseManager.getLicenseKey());
            meta.put("cashboxName", Setting.CASHBOX_NAME.getValue());
            meta.put("cashboxID", Setting.CASHBOX_ID.getValue());
            meta.put("androidBoard", Build.BOARD);
            meta.put("androidBrand", Build.BRAND);
            meta.put("androidDevice", Build.DEVICE);
            meta.put("androidHardware", Build.HARDWARE);
            meta.put("androidManufacturer", Build.MANUFACTURER);
            meta.put("androidModel", Build.MODEL);
            meta.put("androidProduct", Build.PRODUCT);
            meta.put("androidSerial", Build.SERIAL);
            meta.put("androidVersion", Build.VERSION.RELEASE);
            // SDK_INT is stored as a JSON number, while the other Build values are stored as
            // strings.
            meta.put("androidVersionCode", Build.VERSION.SDK_INT);
            exportFileMeta.put("meta", meta);

            // JSONObject.toString produces compact output with no line breaks or indentation.
            out.write(exportFileMeta.toString());
            out.close();

            return Message.empty();
        }
        catch (Exception e) {
            // out stays null when the file could not be opened, so only an opened stream is closed
            // before the error is logged and returned.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ignored) {
                }
            }
            AppLog.errorTagged("Speedy", "PelsaRoExport_File_Meta.createFile: failed with " + e.getClass().toString() + " " + e.getMessage());
            return Message.newError().setText("meta.inf open: " + e.getClass().toString() + " " + e.getMessage());
        }
    }

}
