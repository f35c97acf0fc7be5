/*
 * Downloads an app package in the background while the dialog shows a progress bar, then hands the
 * file to the installer. show() starts download on a new thread. Progress updates and the final
 * onDownloadEnded call are posted back to the UI thread through activity.runOnUiThread. Only
 * onDownloadEnded dismisses the dialog, and it calls the listener last.
 */
package com.brideto.devicedriverlib.view;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import lib.core.commons.Drawables;
import lib.core.devicedriver.DriverStrings;

import app.ui2.BaseActivity;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the package of an app from the install server into the cache folder, showing the
 * progress, and hands it to the package installer through SoftwareUpdateFileProvider. The
 * listener hears onFinished when the download has ended, whether it succeeded or not.
 */
public class SoftwareDownloadDialog extends DefaultActionDialog {

    public interface OnFinishedListener {
        void onFinished();
    }

    private final BaseActivity activity;
    private final String packageName;
    private final String downloadUrl;
    /**
     * Read only once, when the download ends; if it is still null then, no callback is made.
     */
    private OnFinishedListener onFinishedListener = null;

    public SoftwareDownloadDialog(BaseActivity activity, String packageName, String downloadUrl) {
        super(activity);
        this.activity = activity;
        this.packageName = packageName;
        this.downloadUrl = downloadUrl;

        setTitle(DriverStrings.updateLabel);
        setTitleIconRes(Drawables.updateDialogIcon);
        // With no action or OK button and the back key disabled, the user cannot close the dialog,
        // so only onDownloadEnded closes it.
        setActionButtonText(null);
        showOkButton(false);
        setBackKeyDismisses(false);
        showProgressBar(true);
    }

    public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
    }

    /**
     * Shows the dialog and starts the download in the background.
     */
    @Override
    public void show() {
        super.show();
        // Network I/O must stay off the UI thread, which is why the download gets its own thread.
        new Thread(this::download).start();
    }

    private void download() {
        File packageFile = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            String disposition = connection.getHeaderField("Content-Disposition");
            // The header needs an '=' because the file name is taken from the text after the first
            // '='.
            if (connection.getResponseCode() == 200 && disposition != null && disposition.contains("=")) {
                // Content-Disposition: attachment; filename="update.apk"; only the name is kept.
                String fileName = new File(disposition.split("=")[1].replace("\"", "").replace("'", "").trim()).getName();
                File targetFile = new File(SoftwareUpdateFileProvider.getCacheFolder(activity), fileName);
                // getContentLength gives -1 when the size is unknown, and then no progress is
                // posted.
                long contentLength = connection.getContentLength();
                long total = 0;
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        total += count;
                        if (contentLength > 0) {
                            // Computed in long so that total * 100 cannot overflow; for example,
                            // 4096 of 16384 bytes gives 25.
                            final int percentage = (int) (total * 100 / contentLength);
                            activity.runOnUiThread(() -> setProgress(percentage));
                        }
                    }
                }
                // Set only after both streams closed without an exception, so a partial download
                // leaves packageFile null.
                packageFile = targetFile;
            } else {
                Log.w("Speedy", "SoftwareDownloadDialog: no package of '" + packageName + "' (" + connection.getResponseCode() + ").");
            }
        } catch (Exception e) {
            Log.w("Speedy", "SoftwareDownloadDialog: download of '" + packageName + "' failed with " + e.getClass() + " " + e.getMessage());
        }
        // The lambda needs an effectively final copy, and packageFile is reassigned.
        final File downloadedFile = packageFile;
        activity.runOnUiThread(() -> onDownloadEnded(downloadedFile));
    }

    private void onDownloadEnded(File packageFile) {
        dismiss();
        if (packageFile == null) {
            ToastHelper.showMessage(activity, DriverStrings.updateCheckFailed);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Without this grant, the installer could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI holds only the bare file name, which matches the file written into the
            // provider's cache folder.
            intent.setDataAndType(Uri.parse("content://" + SoftwareUpdateFileProvider.getAuthority() + "/" + packageFile.getName()),
                    "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
        // Runs after the installer was started or the failure toast was shown.
        if (onFinishedListener != null) {
            onFinishedListener.onFinished();
        }
    }
}
