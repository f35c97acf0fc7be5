/*
 * Downloads an application update package from the install server in a background task, shows its
 * progress in a dialog the back key cannot close, and hands the finished file to an exit activity
 * that installs it. The constructor builds the download URL from license and setting values, picks
 * a download directory by platform level, and starts DownloadTask at once. DownloadTask stores the
 * file it writes in downloadedFile, which startInstallation later reads, so installation depends
 * on a download that got at least as far as naming its file. On success the task may run an
 * automatic backup before offering the install button; the dismiss listener then installs,
 * possibly after asking for the unknown-sources permission, or cancels the download.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.main.ApplicationExitActivity;

import app.devices.printing.ContextManager;
import app.dialogs.BaseThemedActivity;
import app.core.AppLog;
import app.exchange.AutomaticBackupHelper;
import app.model.LicenseManager;
import app.model.Setting;
import app.network.NetworkManager;
import app.ui2.ActivityResultListener;
import app.ui2.DefaultActionDialog;
import app.util.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Starts its download in the constructor, so creating an instance begins network and disk work
 * immediately.
 */
public class SoftwareUpdateDialog extends DefaultActionDialog {
    /**
     * Created once per dialog; the dismiss listener cancels this same instance on result code 4.
     */
    private DownloadTask downloadTask = null;
    /**
     * Set on the background thread only after the file name passes validation, and read by
     * startInstallation; stays null if the download fails before that point.
     */
    private File downloadedFile = null;

    //-------------------------------------------------------------------
    public SoftwareUpdateDialog(Context context, boolean forceNewestUpdate) {
        super(context);

        // At first only a cancel button and a progress bar are shown; the action button gets its
        // install label only in onPostExecute after a successful download.
        setNeutralButtonTextRes(R.string.lbl_cancel);
        setActionButtonText(null);
        showProgressBar(true);
        setBackKeyDismisses(false);
        showOkButton(false);
        setTitle(R.string.lbl_update);

        downloadTask = new DownloadTask();

        String downloadUrl = buildDownloadUrl(forceNewestUpdate);
        String targetDirectory = getDownloadDirectoryPath();
        // The URL goes first and the directory second, matching the params[0] and params[1] reads
        // in doInBackground.
        downloadTask.execute(downloadUrl, targetDirectory);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 3: install the downloaded update, 4: cancel the download
                switch (getResultCode()) {
                    case 3:
                        // From Android O, installing a package needs the per-app unknown-sources
                        // permission; without it the user is sent to that settings screen first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean canInstall = getContext().getPackageManager().canRequestPackageInstalls();
                            if (!canInstall) {
                                Activity ownerActivity = findOwnerActivity();
                                // The result listener is only set when the owner is a
                                // BaseThemedActivity; with any other owner, no settings screen is
                                // opened and installation does not start.
                                if (ownerActivity instanceof BaseThemedActivity) {
                                    final int requestCode = 900;
                                    final Intent resultIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                            .setData(Uri
                                                    .parse(String
                                                            .format("package:%s", getContext().getPackageName())));
                                    ownerActivity.startActivityForResult(resultIntent, requestCode);
                                    ((BaseThemedActivity) ownerActivity).setResultListener(new ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                            // Only the request code is checked and resultCode is
                                            // ignored, so installation is attempted once the
                                            // settings screen returns.
                                            if (requestCode == 900) {
                                                startInstallation();
                                            }
                                        }
                                    });
                                }
                            } else {
                                startInstallation();
                            }
                        } else {
                            startInstallation();
                        }
                        break;
                    case 4:
                        // cancel(false) does not interrupt the thread; doInBackground notices the
                        // flag through isCancelled before the next chunk is written.
                        downloadTask.cancel(false);
                        dismiss();
                        break;
                }
            }
        });
    }

    private static String getDownloadDirectoryPath() {
        // From Android N the download goes to the cache folder given by ShareFileProvider; older
        // versions write to the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return ShareFileProvider.getCacheFolder(ContextManager.getApplicationContext()).getAbsolutePath();
        } else {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
    }

    private static String buildDownloadUrl(boolean forceNewestUpdate) {
        AppLog.debugTagged("Speedy", "SoftwareUpdateDialog.getDownloadURL: forceNewestUpdate = " + forceNewestUpdate);
        // The namespace and license key are URL-encoded, while the version code and app UUID are
        // appended as they are. Example: with forceNewestUpdate true the query ends in
        // &forceLatest=true; with false that parameter is left out.
        String downloadUrl = Setting.INSTALL_SERVER_BASEURL.getValue()
                + "/checkForUpdates.php"
                + "?applicationId=" + NetworkManager.urlEncode(LicenseManager.getAppNamespace())
                + "&mode=download"
                + "&buildType=" + "release"
                + "&installedVersionCode=" + LicenseManager.getCurrentVersionCode()
                + "&appUuid=" + Setting.APP_UUID.getValue()
                + "&licenseKey=" + NetworkManager.urlEncode(LicenseManager.getLicenseKey())
                + (forceNewestUpdate ? "&forceLatest=true" : "");
        return downloadUrl;
    }

    /**
     * Reads downloadedFile, so it must only run after doInBackground has assigned it; the install
     * itself is left to ApplicationExitActivity through the finishAndInstall and installPath
     * extras.
     */
    private void startInstallation() {
        AppLog.infoTagged("Speedy",
                "SoftwareUpdateDialog: start installation of " + downloadedFile.getAbsolutePath() + " (trigger ApplicationExitActivity)");
        Intent intentToStart = new Intent(getContext(), ApplicationExitActivity.class);
        intentToStart.putExtra("finishAndInstall", true);
        intentToStart.putExtra("installPath", downloadedFile.getAbsolutePath());
        getContext().startActivity(intentToStart);
    }

    //-------------------------------------------------------------------
    private class DownloadTask extends AsyncTask<String, ProgressState, Message> {

        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        @Override
        protected Message doInBackground(String... params) {
            // One ProgressState object is reused for every publishProgress call in this run.
            ProgressState progressState = new ProgressState();
            // Kept as a long so that total * 100 in the percent formula stays in range for large
            // files.
            long total = 0;

            try {
                URL downloadUrl = new URL(params[0]);
                String downloadDirectory = params[1];

                // the query holds the license key, keep it out of the log
                String logUrl = downloadUrl.getHost() + downloadUrl.getPath();

                // build the connection
                URLConnection connection = downloadUrl.openConnection();
                connection.connect();

                int contentLength = connection.getContentLength();
                // A zero or negative length, where -1 means unknown, is treated as a connection
                // error, because the percent formula divides by it and the final check compares
                // against it.
                if (contentLength <= 0) {
                    AppLog.errorTagged("Speedy",
                            "SoftwareUpdateDialog.BackgroundThread: error! Content length of is " + contentLength + ". URL: " + logUrl);
                    return Message.newError().setText(getContext().getString(R.string.lbl_connection_error));
                }

                // header field missing?
                String headerField = connection.getHeaderField("Content-Disposition");
                // Without Content-Disposition there is no file name to save under.
                if (headerField == null) {
                    AppLog.errorTagged("Speedy",
                            "SoftwareUpdateDialog.BackgroundThread: error! Header field content-Disposition missing! URL: " + logUrl);
                    return Message.newError().setText(getContext().getString(R.string.lbl_connection_error));
                }

                // try to extract file name
                String[] parts = headerField.split("=");  // Content-Disposition: attachment; filename="android.apk"
                // Only the text between the first and second '=' is used as the name.
                if (parts.length < 2 || parts[1].length() == 0) {
                    AppLog.errorTagged("Speedy",
                            "SoftwareUpdateDialog.BackgroundThread: error! File name in header field content-Disposition missing! URL: " + logUrl);
                    return Message.newError().setText(getContext().getString(R.string.lbl_connection_error));
                }

                // Example: the header attachment; filename="android.apk" yields parts[1] =
                // "android.apk" with its quotes, and removing single and double quotes leaves
                // android.apk.
                String fileName = parts[1].replace("\'", "").replace("\"", "");

                // build file path and store reference
                File targetDirectory = new File(downloadDirectory);
                File targetFile = new File(targetDirectory, fileName);
                // A trailing separator is added before the prefix test so that a sibling such as
                // /cache-other does not match /cache; canonical paths resolve .. segments, so a
                // name like ../x fails the test and is rejected.
                String directoryPath = targetDirectory.getCanonicalPath();
                if (!directoryPath.endsWith(File.separator)) {
                    directoryPath = directoryPath + File.separator;
                }
                if (!targetFile.getCanonicalPath().startsWith(directoryPath)) {
                    AppLog.errorTagged("Speedy",
                            "SoftwareUpdateDialog.BackgroundThread: error! Invalid file name in header field content-Disposition! URL: " + logUrl);
                    return Message.newError().setText(getContext().getString(R.string.lbl_connection_error));
                }
                // Assigned before any bytes are written, so after a later failure it points at a
                // partial file.
                downloadedFile = targetFile;

                // prepare download loop
                InputStream input = new BufferedInputStream(downloadUrl.openStream(), 8192);
                // openStream makes a second request to the same URL; the length and headers
                // checked above came from the first connection. The nested finally blocks close
                // the output first, then the input.
                try {
                OutputStream output = new FileOutputStream(downloadedFile);
                try {

                byte data[] = new byte[1024];
                int count;

                // check whether task has been cancelled
                if (isCancelled()) {
                    // Checked once before the first read so that a cancellation arriving while
                    // connecting stops the task before any data is copied.
                    AppLog.debugTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: canceled");
                    return Message.newError().setText(R.string.lbl_canceled);
                }

                AppLog.debugTagged("Speedy",
                        "SoftwareUpdateDialog.BackgroundThread: download file '" + fileName
                                + "' with total " + contentLength + " bytes...");
                // An initial 0% update is shown before the first chunk is read.
                progressState.percent = 0;
                progressState.message = ContextManager.getString(R.string.lbl_downloading) + " " + progressState.percent + "%";
                publishProgress(progressState);

                while ((count = input.read(data)) != -1) {
                    // check whether task has been cancelled
                    if (isCancelled()) {
                        AppLog.debugTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: canceled");
                        return Message.newError().setText(R.string.lbl_canceled);
                    }

                    total += count;
                    output.write(data, 0, count);

                    // Example: after 512000 of 2048000 bytes, (512000 * 100) / 2048000 gives 25.
                    progressState.percent = (int) ((total * 100) / contentLength);
                    progressState.message = ContextManager.getString(R.string.lbl_downloading) + " "
                            + progressState.percent + "%";

                    // publishing the progress....
                    publishProgress(progressState);
                }
                output.flush();
                } finally {
                    output.close();
                }
                } finally {
                    input.close();
                }

                // A stream that ends early, or delivers more than the declared length, is reported
                // as a connection error and no install is offered.
                if (total != contentLength) {
                    AppLog.errorTagged("Speedy",
                            "SoftwareUpdateDialog.BackgroundThread: error. Downloaded only " + total + " of " + contentLength + " bytes!");
                    return Message.newError().setText(getContext().getString(R.string.lbl_connection_error));
                }

                AppLog.debugTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: download done");
            } catch (FileNotFoundException e) {
                AppLog.errorTagged("Speedy",
                        "SoftwareUpdateDialog: backgroundjob failed with " + e.getClass().toString() + " " + e.getMessage());
                // The $1 placeholder in the message is blanked because no file name is filled in
                // here.
                return Message.newError().setText(getContext().getString(R.string.lbl_fileNotFound).replace("$1", "")
                        + "\n\n" + getContext().getString(R.string.lbl_services_http_50x));
            } catch (UnknownHostException e) {
                AppLog.errorTagged("Speedy",
                        "SoftwareUpdateDialog: backgroundjob failed with " + e.getClass().toString() + " " + e.getMessage());
                return Message.newError().setText(getContext().getString(R.string.lbl_services_http_444).replace("$1", ""));
            } catch (Exception e) {
                AppLog.errorTagged("Speedy",
                        "SoftwareUpdateDialog: backgroundjob failed with " + e.getClass().toString() + " " + e.getMessage());
                return Message.newError()
                        .setText(getContext().getString(R.string.lbl_connection_error)
                                + "\n\n" + e.getClass().toString() + " " + e.getMessage());
            }


            // The backup runs only when a backup directory is configured; a null or empty setting
            // skips it, and the download still counts as a success.
            if (downloadedFile != null && downloadedFile.exists() && downloadedFile.canRead()) {
                if (Setting.BACKUP_DIRECTORY.getValue() != null && Setting.BACKUP_DIRECTORY.getValue().length() > 0) {
                    // create automatic backup
                    progressState.percent = 100;
                    progressState.message = ContextManager.getString(R.string.lbl_export)
                            + " " + ContextManager.getString(R.string.lbl_backupFileName) + " ...";
                    publishProgress(progressState);

                    Message backupResult = AutomaticBackupHelper.runAutomaticExport();
                    if (backupResult.isError()) {
                        AppLog.warnTagged("Speedy", "SoftwareUpdateDialog: automatic backup creation failed! " + backupResult.getText());
                        // A failed backup turns the whole result into an error, so the install
                        // button is not offered even though the file was downloaded.
                        return backupResult.appendText(ContextManager.getString(R.string.lbl_backupExportError));
                    }
                }
            } else {
                AppLog.errorTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: error! Downloaded file not readable!");
                return Message.newError().setText(getContext().getString(R.string.txt_internalError));
            }

            return Message.newSuccess();
        }

        @SuppressWarnings("UnnecessaryReturnStatement")
        @Override
        protected void onPostExecute(Message result) {
            // On failure the action button stays hidden and the error text replaces the progress
            // message.
            if (result == null || !result.isSuccess()) {
                setActionButtonText(null);
                setMessage(result.getText());
                return;
            }

            // Progress is set to 100 and the message replaced, since a backup step may have left
            // the export text showing.
            setProgress(100);
            setMessageRes(R.string.txt_downloadCompleteReadToInstall);
            setActionButtonTextRes(R.string.lbl_updateInstall);
        }


        @Override
        protected void onProgressUpdate(ProgressState... values) {
            super.onProgressUpdate(values);
            // values[0] is the shared ProgressState object, so it shows whatever percent and
            // message the background thread set last.
            ProgressState progressState = values[0];
            setProgress(progressState.percent);
            setMessage(progressState.message);
        }
    }

    /**
     * Mutable holder that carries percent and message from doInBackground to onProgressUpdate.
     */
    private static class ProgressState {
        public int percent = 0;
        public String message = "";
    }

}
