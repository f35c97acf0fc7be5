package com.brideto.devicedriverlib.softwareupdates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.devicedriverlib.view.SoftwareUpdateFileProvider;

import org.json.JSONObject;

import app.core.AppLog;
import app.network.NetworkManager;
import app.network.NetworkRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the install server (checkForUpdates.php) for a newer build of the app and installs it. The
 * check answers JSON (availableVersionCode, availableVersionName, isUpdateNecessary); the download
 * sends the package with its file name in the Content-Disposition header.
 */
public abstract class SoftwareUpdater {

    private static String buildUrl(Context context, String serverBaseUrl, String mode, String appNamespace, String buildType, String appUuid) {
        long installedVersionCode;
        try {
            installedVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            installedVersionCode = -1;
        }
        return serverBaseUrl + "/checkForUpdates.php?applicationId=" + NetworkManager.urlEncode(appNamespace) + "&mode=" + mode
                + "&buildType=" + buildType + "&installedVersionCode=" + installedVersionCode + "&appUuid=" + (appUuid == null ? "" : appUuid);
    }

    /**
     * Blocking; call it off the UI thread. Returns true only when the server reports a newer build
     * that is to be installed. Any failure counts as "no update".
     */
    public static boolean checkForUpdate(Context context, String serverBaseUrl, String trustedCertificates, String appNamespace, String buildType, String appUuid) {
        NetworkManager.getInstance().loadFingerprints(trustedCertificates);
        NetworkManager.getInstance().addTrustedHosts(serverBaseUrl, null);
        NetworkRequest request = new NetworkRequest();
        String response = request.requestSync(buildUrl(context, serverBaseUrl, "check", appNamespace, buildType, appUuid), null, null);
        if (request.getResponseCode() != 200 || response == null) {
            AppLog.warnTagged("Speedy", "SoftwareUpdater.checkForUpdate: " + request.getResponseMessage() + " (" + request.getResponseCode() + ")");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            return jsonObject.getInt("availableVersionCode") >= 0 && jsonObject.optBoolean("isUpdateNecessary", false);
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "SoftwareUpdater.checkForUpdate: wrong response '" + response + "'.");
            return false;
        }
    }

    /**
     * Checks (unless force is set, i.e. the caller has already found an update), downloads the
     * package and hands it to ApplicationExitActivity for installing, which ends the app. The
     * listener hears onUpdateFinished when there is nothing to install and onUpdateFailed when the
     * download failed.
     */
    public static void checkAndInstall(final Activity activity, final boolean force, final String serverBaseUrl, final String trustedCertificates,
                                       final String appNamespace, final String buildType, final String appUuid,
                                       final SoftwareUpdateEvents.UpdateListener listener) {
        new Thread(() -> {
            boolean updateAvailable = force || checkForUpdate(activity, serverBaseUrl, trustedCertificates, appNamespace, buildType, appUuid);
            File packageFile = updateAvailable ? download(activity, buildUrl(activity, serverBaseUrl, "download", appNamespace, buildType, appUuid)) : null;
            activity.runOnUiThread(() -> {
                if (!updateAvailable) {
                    listener.onUpdateFinished();
                } else if (packageFile == null) {
                    listener.onUpdateFailed();
                } else {
                    Intent intent = new Intent(activity, ApplicationExitActivity.class);
                    intent.putExtra("finishAndInstall", true);
                    intent.putExtra("installPath", packageFile.getAbsolutePath());
                    activity.startActivity(intent);
                }
            });
        }).start();
    }

    /**
     * Returns the downloaded file in the app's cache folder, or null.
     */
    private static File download(Context context, String downloadUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            String disposition = connection.getHeaderField("Content-Disposition");
            if (connection.getResponseCode() != 200 || disposition == null || !disposition.contains("=")) {
                AppLog.warnTagged("Speedy", "SoftwareUpdater.download: no update package (" + connection.getResponseCode() + ").");
                return null;
            }
            // Content-Disposition: attachment; filename="update.apk"; only the name is kept.
            String fileName = new File(disposition.split("=")[1].replace("\"", "").replace("'", "").trim()).getName();
            File targetFile = new File(SoftwareUpdateFileProvider.getCacheFolder(context), fileName);
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            return targetFile;
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "SoftwareUpdater.download failed with " + e.getClass() + " " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
