/*
 * A button view that asks an update server about a newer build of one package and offers to
 * download it. setUpdateParams supplies the server, package, build type and id used by both
 * request URLs. checkForUpdates reads the installed version code, sends an asynchronous check and
 * sets the button inactive, active or important from the JSON reply. Clicking an enabled button
 * opens a confirm dialog. On the action result it either requests storage permission or opens
 * SoftwareDownloadDialog, and a finished download starts a fresh check.
 */
package com.brideto.devicedriverlib.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import lib.core.commons.CommonStrings;
import lib.core.commons.Drawables;
import app.util.JsonHelper;
import lib.core.devicedriver.DriverStrings;

import app.ui2.BaseActivity;
import app.ui2.IconLabelView;
import app.ui2.DefaultActionDialog;
import app.ui2.ToastHelper;
import app.network.NetworkManager;
import app.network.NetworkRequest;

import org.json.JSONObject;

public class SoftwareUpdateButton extends IconLabelView {
    private Context context;
    /**
     * Created on the first check and reused, so its in-progress state can stop overlapping checks.
     */
    private NetworkRequest updateClient = null;
    private String serverUrl = "";
    private String downloadPath = "";
    private String packageName = "";
    private String buildType = "";
    private String appUuid = "";
    /**
     * -1 means unknown: not read yet, or the package lookup failed; the value is sent to the
     * server as is.
     */
    private long installedVersionCode = -1;


    public SoftwareUpdateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setupViews();
    }

    /**
     * The button starts disabled and inactive; only a check reply that marks an update as
     * necessary enables it.
     */
    private void setupViews() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateDialog();
            }
        });
        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundInactive));
        setClickable(false);
        setEnabled(false);
        setIcon(getResources().getDrawable(Drawables.softwareUpdateIcon));
        setLabel(context.getString(DriverStrings.softwareUpdateLabel));
        setLabel2("");
    }

    /**
     * Resets to -1 first so a failed lookup never leaves an older value behind; below SDK 28 the
     * int versionCode field is read, from 28 on getLongVersionCode.
     */
    private void readInstalledVersion() {
        installedVersionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (Build.VERSION.SDK_INT < 28) {
                installedVersionCode = pInfo.versionCode;
            } else {
                installedVersionCode = pInfo.getLongVersionCode();
            }
            String installedVersionName = pInfo.versionName;
        } catch (Exception e) {
            Log.d("Speedy", "SoftwareUpdateButton.checkSoftwareUpdateStatus: determine version of app '" + packageName + "' failed with " + e.getClass().toString() + " " + e.getMessage());
            installedVersionCode = -1;
        }
    }

    /**
     * Re-reads the installed version so the download URL carries the current code, for example -1
     * when the package is not installed.
     */
    private void showUpdateDialog() {

        readInstalledVersion();

        // Same query as the check URL but with mode=download; only packageName is URL-encoded,
        // while buildType and appUuid are inserted as given.
        final String updateDownloadUrl = serverUrl + "/checkForUpdates.php?applicationId=" + NetworkManager.urlEncode(packageName) + "&mode=download&buildType=" + buildType
                + "&installedVersionCode=" + installedVersionCode+ "&appUuid=" + appUuid;

        final DefaultActionDialog dialog = new DefaultActionDialog(context);
        dialog.setActionButtonTextRes(DriverStrings.updateLabel);
        dialog.setNeutralButtonTextRes(DriverStrings.cancelLabel);
        dialog.setTitle(DriverStrings.updateLabel);
        dialog.setTitleIconRes(Drawables.updateDialogIcon);
        dialog.setMessageRes(DriverStrings.updateDialogMessage);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogLocal) {
                int result = dialog.getResultCode();
                // Only result code 3 leads to any action; every other way of closing the dialog
                // does nothing.
                if (result == 3) {
                    // On SDK 23 and later without write-storage permission, this branch only asks
                    // for the permission and does not start the download.
                    if (Build.VERSION.SDK_INT >= 23  &&  context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        final Activity activity = BaseActivity.findActivity(context);
                        // When a rationale should be shown, a toast explains it first, then the
                        // same request with code 99991000 is made as in the other branch.
                        if (activity.shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ToastHelper.showMessage(context, DriverStrings.storagePermissionRationale);
                            activity.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    99991000);
                        } else {
                            // No explanation needed, we can request the permission.

                            activity.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    99991000);

                            // requestPermissions is an asynchronous call. The call will return immediately.
                        }

                    } else {
                        // The cast requires the hosting activity to be a BaseActivity,
                        // otherwise it throws ClassCastException.
                        SoftwareDownloadDialog downloadDialog = new SoftwareDownloadDialog((BaseActivity)BaseActivity.findActivity(context),
                                packageName, updateDownloadUrl);
                        downloadDialog.setOnFinishedListener(new SoftwareDownloadDialog.OnFinishedListener() {
                            @Override
                            public void onFinished() {
                                // Checking again after the download lets the button reflect
                                // whatever version is installed now.
                                checkForUpdates();
                            }
                        });
                        downloadDialog.show();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Resets the button to a disabled checking state first, so each early return below leaves it
     * disabled.
     */
    public void checkForUpdates() {
        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundInactive));
        setClickable(false);
        setEnabled(false);
        setLabel(context.getString(DriverStrings.softwareUpdateLabel));
        setLabel2(context.getString(CommonStrings.checkingLabel));

        // Without a network connection the label shows the no-connection text and no request is
        // made.
        if (!NetworkManager.getInstance().isNetworkConnected()) {
            setLabel2(context.getString(DriverStrings.noConnection));
            return;
        }

        readInstalledVersion();

        if (updateClient == null) {
            updateClient = new NetworkRequest();
        }
        // A check that is still running is not duplicated; this call returns with the button in
        // its checking state.
        if (updateClient.isInProgress()) {
            return;
        }
        updateClient.setListener(new NetworkRequest.ResponseListener() {
            @Override
            public void onResponse(int code, String message, String responseBody) {

                // Replies that arrive while the hosting activity is finishing are dropped, so no
                // views are changed.
                if(BaseActivity.findActivity(context).isFinishing()) {
                    // Do nothing if the activity is finishing
                    return;
                }

                if (code == 200) {
                    int availableVersionCode;
                    String availableVersionName, targetFileName;
                    boolean isUpdateNecessary, isUpdateImportant;
                    // availableVersionCode and availableVersionName are required, so a missing key
                    // or a body that is not JSON lands in the catch; targetFileName defaults to
                    // "?", and both flags default to false.
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);

                        availableVersionCode = jsonObject.getInt("availableVersionCode");
                        availableVersionName = jsonObject.getString("availableVersionName");
                        targetFileName = JsonHelper.getStringOrDefault(jsonObject, "targetFileName", "?");
                        isUpdateNecessary = jsonObject.optBoolean("isUpdateNecessary", false);
                        isUpdateImportant = jsonObject.optBoolean("isUpdateImportant", false);
                    } catch (Exception e) {
                        Log.w("Speedy", "Check for software updates failed. Wrong response: " + responseBody);
                        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundInactive));
                        setLabel2(context.getString(DriverStrings.updateCheckFailed) + " " + context.getString(DriverStrings.invalidResponse));
                        setClickable(false);
                        setEnabled(false);
                        return;
                    }
                    // A negative version code from the server counts as a failed check and keeps
                    // the button disabled.
                    if (availableVersionCode < 0) {
                        setLabel2(context.getString(DriverStrings.updateCheckFailed));
                        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundInactive));
                        setClickable(false);
                        setEnabled(false);
                        return;
                    }
                    // isUpdateNecessary alone decides whether the button is enabled; the available
                    // and installed version codes are not compared here.
                    if (!isUpdateNecessary) {
                        setLabel2(context.getString(DriverStrings.upToDate));
                        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundInactive));
                        setClickable(false);
                        setEnabled(false);
                        return;
                    }

                    Log.i("Speedy", "Check for software update. New version " + availableVersionCode + " available (" + targetFileName + "). Current version is " + installedVersionCode);
                    setClickable(true);
                    setEnabled(true);
                    // With an unknown installed version the button gets the plain label and no
                    // version text; otherwise the label shows the available version name, for
                    // example "1.4", on the important background when isUpdateImportant is true.
                    if (installedVersionCode < 0 ) {
                        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundActive));
                        setLabel(context.getString(DriverStrings.softwareUpdateLabel));
                        setLabel2("");
                    } else if (isUpdateImportant) {
                        setLabel(context.getString(DriverStrings.updateLabel));
                        setLabel2(context.getString(DriverStrings.importantUpdateAvailable) + " (" + availableVersionName + ")");
                        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundImportant));
                    } else {
                        setLabel(context.getString(DriverStrings.updateLabel));
                        setLabel2(context.getString(DriverStrings.updateAvailable) + " (" + availableVersionName + ")");
                        setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundActive));
                    }
                } else {
                    // Any status other than 200 shows the message with its code, for example
                    // message "Not Found" with code 404 gives "Not Found (404)", and disables the
                    // button.
                    setLabel2(message + " (" + code + ")");
                    setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackgroundInactive));
                    setClickable(false);
                    setEnabled(false);
                }
            }
        });

        final String updateCheckUrl = serverUrl + "/checkForUpdates.php?applicationId=" + NetworkManager.urlEncode(packageName) + "&mode=check&buildType=" + buildType
                + "&installedVersionCode=" + installedVersionCode + "&appUuid=" + appUuid;

        // The download server is added to the trusted hosts on every check, from the current
        // update params.
        NetworkManager.getInstance().addTrustedHosts(serverUrl, downloadPath);

        updateClient.requestAsync(updateCheckUrl, null, null);
    }


    /**
     * Only appUuid is mapped from null to empty; a null serverUrl or buildType would be joined
     * into the URLs as the text "null".
     */
    public void setUpdateParams(String serverUrl, String downloadPath, String packageName, String buildType, String appUuid) {
        this.serverUrl = serverUrl;
        this.downloadPath = downloadPath;
        this.packageName = packageName;
        this.buildType = buildType;
        this.appUuid = appUuid==null? "" : appUuid;
    }
}
