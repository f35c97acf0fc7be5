/*
 * Runs the launch screen of a cash register app: it sets up logging and the theme, rejects
 * unsupported device models, and asks for the notification permission before any startup work
 * begins. Either the permission callback or the permission result starts a single StartupTask,
 * which opens the database, checks the license and updates, imports configuration, prepares the
 * TSE and printers, and publishes progress to the progress bar. Its Boolean result returns through
 * weakly held listeners to performFinalStartup. That method either installs an update, blocks an
 * unlicensed app, or starts the HTTP API, shows warnings and opens MainActivity. The startupTask
 * field ensures one task per activity, and showStartWarning carries a flag from onCreate to the
 * final step.
 */
package com.brideto.cashbox.view.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptCreate;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptGet;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptGetList;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_receiptUpdate;
import com.brideto.cashbox.model.restapi.HttpRequestHandler_root;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateEvents;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdater;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.core.AndroidLogSink;
import app.core.AppContext;
import app.core.AppLog;
import app.core.FileLogWriter;
import app.core.LocalizedResources;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.dialogs.SelectionListener;
import app.http.HttpServerManager;
import app.model.AppConfig;
import app.model.ProtocolEntry;
import app.model.Country;
import app.model.LicenseManager;
import app.model.NumberRangeManager;
import app.model.Printer;
import app.model.Product;
import app.model.RecordType;
import app.model.Setting;
import app.network.NetworkManager;
import services.AppServiceLocator;
import org.joda.time.DateTime;
import app.ui2.ActionDialog;
import app.ui2.BaseActivity;
import app.ui2.ToastHelper;
import app.util.FileHelper;
import app.util.KeyboardType;
import app.util.Utility;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationStartActivity extends BaseActivity {
    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the first call to startStartupTask; that null check keeps a second trigger
     * from starting another task.
     */
    private StartupTask startupTask = null;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Set in onCreate from whether the process already had a context. It is read only in
     * performFinalStartup, together with CASHBOX_STARTED.
     */
    private boolean showStartWarning = true;

    /**
     * Static bridge used by the permission callback lambda in onCreate; it forwards the callback's
     * Boolean to handleLicenseCheck on the given activity.
     */
    public static void onLicenseCheckResult(ApplicationStartActivity activity, Boolean result) {
        activity.handleLicenseCheck(result);
    }

    /**
     * Sends log output to Android's log and to a file writer under files/logs. A folder that
     * cannot be created is only logged, and the file writer is still attempted. An IOException or
     * SecurityException is logged, and startup continues with just the Android sink.
     */
    private void initLogging() {
        AppLog.setTag("Speedy");
        AppLog.addSink(new AndroidLogSink());
        try {
            File baseFolder = getFilesDir();
            File logFolder = new File(baseFolder, "logs");
            // mkdirs runs only when the folder is missing, so an existing folder is never reported
            // as an error.
            if (!logFolder.exists() && !logFolder.mkdirs()) {
                AppLog.error("ApplicationStartActivity.initLogging: Could not create log folder.");
            }
            AppLog.addSink(new FileLogWriter(logFolder.getAbsolutePath()));
        } catch (IOException | SecurityException ex) {
            AppLog.errorThrowable("ApplicationStartActivity.initLogging: Could not register FileLogHandler.", ex);
        }
    }

    /**
     * Runs two seconds after performFinalStartup schedules it and turns ServiceSyncHelper's sync
     * off.
     */
    private static void disableNetworkSync() {
        ServiceSyncHelper.enableSync(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logging is set up before anything else so that the theme, package-info and model checks
        // below can already write to both sinks.
        initLogging();
        // The theme is set before super.onCreate and setContentView; Android applies it only to
        // views inflated after that point.
        setTheme(AppConfig.getDefaultThemeRes());
        getTheme().applyStyle(R.style.Local_Theme_Dialog, true);
        AppLog.infoTagged(
                "Speedy",
                "---------- Application start (com.brideto.cashbox.samposone, 4.3.40, 40304000, Build.MODEL '" + Build.MODEL + "') ----------"
        );

        // This must be read before setContext below, because afterwards the context is never null.
        // A null here means the process has just started, which enables the start warning later.
        if (ContextManager.getContextOrRaw(true) == null) {
            showStartWarning = true;
        } else {
            showStartWarning = false;
        }
        ContextManager.setContext(getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_start);
        ImageView appIcon = findViewById(R.id.appIconImageView);
        TextView appName = findViewById(R.id.appNameTextView);
        TextView appVersion = findViewById(R.id.appVersionTextView);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressTextView);
        appIcon.setImageResource(AppConfig.getIconLargeRes());
        appName.setText(AppConfig.getAppNameRes());
        try {
            // If package info cannot be read, the label shows "<error>" and startup still goes on.
            appVersion.setText(getString(R.string.lbl_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ex) {
            AppLog.errorTagged("Speedy", "ApplicationStartActivity.onCreate: getPackageInfo() failed with " + ex.getClass() + " " + ex.getMessage());
            appVersion.setText(getString(R.string.lbl_version) + " <error>");
        }

        List<String> supportedModels = AppConfig.getSupportedModels();
        boolean startApp = true;
        // A null or empty model list allows every device. Otherwise Build.MODEL must start with
        // one of the entries; for example, an entry "XY" accepts models "XY" and "XY-200".
        if (supportedModels != null && !supportedModels.isEmpty()) {
            startApp = false;
            for (String supportedModel : supportedModels) {
                if (Build.MODEL.startsWith(supportedModel)) {
                    startApp = true;
                    break;
                }
            }
            if (!startApp) {
                // The message's $1 placeholder is replaced by brand, manufacturer, model, hardware
                // and product, joined with ", ".
                ToastHelper.showMessageText(
                        this, getString(R.string.txt_hardwareNotSupported).replace("$1", Build.BRAND + ", " + Build.MANUFACTURER + ", " + Build
                                .MODEL + ", " + Build.HARDWARE + ", " + Build.PRODUCT)
                );
                finish();
                return;
            }
        }

        // The request code must equal the one checked in onRequestPermissionsResult. The callback
        // route and that method can both reach startStartupTask, which ignores every call after
        // the first.
        Utility.requestNotificationPermission(this, 13321, result -> onLicenseCheckResult(this, (Boolean) result));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears any pending main-activity start from the UI handler.
        mainHandler.removeCallbacks(this::startMainActivity);
        // Cancels the running task so it does not continue after the activity is destroyed. The
        // task's listeners also drop updates for a finishing or collected activity.
        if (startupTask != null) {
            startupTask.cancel();
        }
    }

    /**
     * Dismiss handler of the license warning dialog. Closing that dialog is the only way the main
     * activity starts when the warning suppressed the direct start.
     */
    private void onWarningDismissed(DialogInterface dialogInterface) {
        runOnUiThread(this::startMainActivity);
    }

    /**
     * Dismiss handler of the start warning. When both warning dialogs were shown, the second start
     * call finds the activity finishing and returns early.
     */
    private void onAppStartDismissed(DialogInterface dialogInterface) {
        runOnUiThread(this::startMainActivity);
    }

    /**
     * Only a false result starts the startup task here. A true result starts nothing in this
     * method.
     */
    private void handleLicenseCheck(Boolean result) {
        if (!result) {
            startStartupTask();
        }
    }

    /**
     * Idempotent: the first call builds the task, attaches a progress listener and a result
     * listener, and executes it. Later calls do nothing while the field is set.
     */
    private void startStartupTask() {
        if (startupTask == null) {
            startupTask = new StartupTask(this);
            startupTask.addProgressListener(new ApplicationStartActivity.ProgressListener(this));
            startupTask.addCallback(new ApplicationStartActivity.ResultListener(this));
            startupTask.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles only the request code sent from onCreate. The grant result is logged but not
        // acted on, so the task starts whether or not notifications were allowed.
        if (requestCode == 13321) {
            for (int idx = 0; idx < permissions.length; idx++) {
                if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[idx])) {
                    AppLog.infoTagged(
                            "Speedy",
                            "ApplicationStartActivity.onRequestPermissionsResult: result of request for POST_NOTIFICATIONS '" + (grantResults[idx]
                                    == PackageManager.PERMISSION_GRANTED) + "'."
                    );
                }
            }

            startStartupTask();
        }
    }

    /**
     * Finishes the startup in the UI thread and starts the main activity unless an update or a dialog intervenes.
     */
    private void performFinalStartup(boolean startupUpdateResult) {
        // These three calls run on every pass, including the second pass after an update has
        // finished.
        ServerTimeSync.getClientTime();
        CustomerDisplayManager.getInstance().showWelcomeScreen();
        AppServiceLocator.getInstance();

        // A true result comes from the startup task's update check. In that case the installer
        // takes over, and performFinalStartup re-enters with false only when the update finishes;
        // a failed update leaves the screen where it is.
        if (startupUpdateResult) {
            // an update has been found - install it and stop here
            SoftwareUpdater.checkAndInstall(
                    ApplicationStartActivity.this, true,
                    Setting.INSTALL_SERVER_BASEURL.getValue(), Setting.TRUSTED_SERVER_CERTIFICATES.getValue(), LicenseManager.getAppNamespace(),
                    "release", Setting.APP_UUID.getValue(), new SoftwareUpdateEvents.UpdateListener() {
                        @Override
                        public void onUpdateFinished() {
                            performFinalStartup(false);
                        }

                        @Override
                        public void onUpdateFailed() {
                        }
                    }
            );
            return;
        }

        // Without a valid license, the services are stopped and the dialog's dismissal opens
        // ApplicationExitActivity. The main activity is never started on this path.
        if (AppConfig.isLicenseRequired() && !LicenseManager.isLicensed()) {
            AppLog.debugTagged("Speedy", "ApplicationStartActivity.onPostExecute: no active licenseKey, cannot start app");

            // shut down all services - this application will not run.
            AppServiceLocator.getInstance().shutdownServices();

            ActionDialog alertDialog = new ActionDialog(this);

            alertDialog.setTitle(R.string.lbl_warning);
            alertDialog.setTitleIconRes(R.drawable.warning);
            String deviceSerial = LicenseManager.getDeviceSerial();
            // Shows the license status message when a key exists, or a missing-key text when there
            // is none. An empty device serial is displayed as "---".
            String licenseKey = (LicenseManager.hasLicenseKey() ? LicenseManager.getLicenseStatus().statusMessage : getString(R.string.lbl_licenseKeyMissing));
            alertDialog.setMessage(
                    licenseKey + "\n\n" + getString(R.string.lbl_deviceSerialNr) + ": " + (deviceSerial.length() > 0 ? deviceSerial : "---")
            );
            alertDialog.setActionButtonTextRes(R.string.lbl_OK);
            alertDialog.show();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // close the app
                    Intent intent = new Intent(ApplicationStartActivity.this, ApplicationExitActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            return;
        }

        // Everything from here on runs only for a licensed app, or when no license is required.
        NumberRangeManager.getInstance().checkAndUpdateNumberRange(false, false);
        Setting cashboxId = Setting.CASHBOX_ID;
        // A missing or empty CASHBOX_ID is replaced by the device ID hash, so later code always
        // finds an ID once this line has run.
        if (cashboxId.getValue() == null || cashboxId.getValue().length() == 0) {
            cashboxId.setValue(LicenseManager.getDeviceIdHash());
            AppLog.debugTagged("Speedy", "ApplicationStartActivity.onPostExecute: created new CashboxID " + cashboxId.getValue());
        }

        FileHelper.clearCacheDirectory();

        // Netzwerk init
        if (Setting.API_ENABLED.getBoolean() && LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
                LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4)) {
            HttpServerManager.setPort(Setting.API_PORT_NUMBER.getIntValue());
            HttpServerManager.setHttpsPort(Setting.API_PORT_NUMBER_HTTPS.getIntValue());
            HttpServerManager.registerHandler("/", HttpRequestHandler_root.class);
            HttpServerManager.registerHandler("/api/receipt/create", HttpRequestHandler_receiptCreate.class);
            HttpServerManager.registerHandler("/api/receipt/get", HttpRequestHandler_receiptGet.class);
            HttpServerManager.registerHandler("/api/receipt/update", HttpRequestHandler_receiptUpdate.class);
            HttpServerManager.registerHandler("/api/receipt/getlist", HttpRequestHandler_receiptGetList.class);
            HttpServerManager.start(getApplicationContext());
        }

        // This Handler is created on the UI thread and uses its looper, so the sync switch-off
        // runs there after 2000 ms.
        new Handler().postDelayed(ApplicationStartActivity::disableNetworkSync, 2000);

        // enable KeyboardListener
        AppContext appContext = AppContext.getInstance();
        Setting keyboardType = Setting.KEYBOARD_TYPE;
        // Applies the stored keyboard type now, and KeyboardTypeListener applies it again whenever
        // the setting changes.
        appContext.setKeyboardType(KeyboardType.fromName(keyboardType.getValue()));
        keyboardType.addChangeListener(new KeyboardTypeListener());

        // startApp becomes false only when the license warning below is shown. Its dismissal then
        // starts the main activity instead of the direct call at the end.
        boolean startApp = true;
        String alertMessage = null;
        // A warning is built only when a key exists and warnings are enabled, with three
        // priorities. An invalid license shows its status message. A license that expires soon
        // shows the end date, plus remaining days when they are zero or more, and any user
        // message. A license check that is too old shows a network hint and calls
        // blockLicenseKeySoon.
        if (LicenseManager.hasLicenseKey() && AppConfig.isLicenseWarningEnabled()) {
            if (!LicenseManager.isLicensed()) {
                alertMessage = LicenseManager.getLicenseStatus().statusMessage;
            } else if (LicenseManager.isExpiringSoon()) {
                int daysRemaining = LicenseManager.getDaysRemaining();
                alertMessage =
                        ContextManager.getString(R.string.txt_licenseStatusExpired2).replace(
                                "$1", Utility.formatDateTime(LicenseManager.getValidTo(), Utility.DATE_FORMAT_DOTTED) + (daysRemaining >= 0
                                        ? " (" + daysRemaining + " " + ContextManager.getString(R.string.lbl_days) + ")"
                                        : "")
                        ) + "!";
                if (!LicenseManager.getUserMessage().isEmpty()) {
                    alertMessage +=
                            '\n' + ContextManager.getString(R.string.lbl_licenseStatusUserMessage) + ": " + LicenseManager.getUserMessage();
                }
            } else if (LicenseManager.isLicenseCheckTooOld()) {
                alertMessage = ContextManager.getString(R.string.txt_licenseNetworkHint) + "\n" + LicenseManager.getHttpErrorMessage();
                LicenseManager.blockLicenseKeySoon();
                LicenseManager.setMessageToUser("");
            }

            // The dialog is not shown when the activity is already finishing. A failing show is
            // logged rather than thrown.
            if (alertMessage != null && !isFinishing()) {
                startApp = false;
                ActionDialog alertDialog = new ActionDialog(this);
                alertDialog.setTitle(R.string.lbl_warning);
                alertDialog.setTitleIconRes(R.drawable.warning);
                alertDialog.setMessage(alertMessage);
                alertDialog.setActionButtonTextRes(R.string.lbl_OK);
                alertDialog.setOnDismissListener(this::onWarningDismissed);
                try {
                    alertDialog.show();
                } catch (Exception ex) {
                    AppLog.warnTagged(
                            "Speedy", "ApplicationStartActivity.onPostExecute: AlertDialog.show failed with " + ex.getClass() + " " + ex.getMessage()
                    );
                }
            }
        }

        try {
            // These checks only log the battery-optimization and background-data status on Android
            // N and later; they change nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PowerManager pm = (PowerManager) asBaseActivity().getSystemService(Context.POWER_SERVICE);
                AppLog.debug(
                        "Permission isIgnoringBatteryOptimizations has status: " + pm.isIgnoringBatteryOptimizations(asBaseActivity().getPackageName()) +
                                ". We want it to be true."
                );
                ConnectivityManager cm = (ConnectivityManager) asBaseActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                    AppLog.debug(
                            "Permission RestrictBackground has status: RESTRICT_BACKGROUND_STATUS_DISABLED. This is the ideal status."
                    );
                } else if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    AppLog.debug(
                            "Permission RestrictBackground has Status: RESTRICT_BACKGROUND_STATUS_ENABLED. Not ideal, we want _STATUS_DISABLED"
                    );
                } else {
                    AppLog.debug(
                            "Permission RestrictBackground has Status: RESTRICT_BACKGROUND_STATUS_WHITELISTED. Not ideal, we want _STATUS_DISABLED"
                    );
                }
            }
        } catch (Exception ex) {
            AppLog.warnThrowable("Exception while checking permissions:", ex);
        }
        AppLog.debugTagged("Speedy", "ApplicationStartActivity.performFinalStuffInUIThread: Read CASHBOX_STARTED.");
        Setting cashboxStarted = Setting.CASHBOX_STARTED;
        // The old value is read before it is overwritten with true, and saveAll persists it right
        // away. Only the old value decides whether the start warning appears.
        boolean wasStartedBefore = cashboxStarted.getBoolean();
        cashboxStarted.setBoolean(true);
        AppLog.debugTagged(
                "Speedy",
                "ApplicationStartActivity.performFinalStuffInUIThread: CASHBOX_STARTED = " + wasStartedBefore + ", setting CASHBOX_STARTED to true."
        );
        Setting.saveAll();
        // The warning needs both a fresh process and a CASHBOX_STARTED flag that was already true.
        // When it is shown, the method returns, and only dismissing it starts the main activity.
        if (showStartWarning && wasStartedBefore && !isFinishing()) {
            ActionDialog alertDialog = new ActionDialog(this);
            alertDialog.setTitle(R.string.lbl_warning);
            alertDialog.setTitleIconRes(R.drawable.warning);
            alertDialog.setMessageRes(R.string.txt_appStartWarning);
            alertDialog.setActionButtonTextRes(R.string.lbl_OK);
            alertDialog.setOnDismissListener(this::onAppStartDismissed);
            try {
                alertDialog.show();
                return;
            } catch (Exception ex) {
                AppLog.warnTagged(
                        "Speedy", "ApplicationStartActivity.onPostExecute: AlertDialog.show 2 failed with " + ex.getClass() + " " + ex.getMessage()
                );
            }
        }

        // Reached with startApp true when no dialog took over the start. It is also reached when
        // the start-warning dialog failed to show.
        if (startApp) {
            runOnUiThread(this::startMainActivity);
        }
    }

    /**
     * The isFinishing guard stops a second start when two dismiss handlers, or a dismiss handler
     * and the direct call, both reach this method.
     */
    private void startMainActivity() {
        if (isFinishing()) {
            return;
        }
        try {
            Intent appStartIntent = new Intent(ApplicationStartActivity.this, MainActivity.class);
            // Asks MainActivity to open with its lock screen.
            appStartIntent.putExtra("showLockscreen", true);
            startActivity(appStartIntent);
            finish();
        } catch (ActivityNotFoundException eNotFound) {
            AppLog.errorThrowable(
                    "ApplicationStartActivity.startApplication: main activity not found, exiting application.", eNotFound
            );
            try {
                // or restart the application
                Intent appRestartIntent = new Intent(ApplicationStartActivity.this, ApplicationExitActivity.class);
                appRestartIntent.putExtra("finishAndRestart", true);
                startActivity(appRestartIntent);
            } catch (ActivityNotFoundException eNotFound2) {
                AppLog.error("ApplicationStartActivity.startApplication: restarting app failed, exit application.");
            }
            finish();
        }
    }

    /**
     * Runs the long startup steps and returns true when the update check found an update. It holds
     * only the application context, so it does not keep the activity alive.
     */
    private static class StartupTask extends BaseAsyncTask<Boolean> {

        private final Context appContext;

        public StartupTask(Context appContext) {
            this.appContext = appContext.getApplicationContext();
        }

        @Override
        protected Boolean compute() {

            // Turns DbManager's callbacks into progress steps. onIndexSelected spreads the
            // remaining percent over the announced count of steps, and each onPathSelected adds
            // one step and publishes the path.
            class ChangeLogProgressListener implements SelectionListener {
                private int progress = 0;
                private int progressStep = 1;

                @Override
                public void onPathSelected(String s) {
                    progress += progressStep;
                    publishProgress(new StartupProgress(progress, s));
                }

                @Override
                public void onIndexSelected(int count) {
                    // Integer division: with progress 40 and count 20 the step is 3. With progress
                    // 90 and count 20 it is 0, which becomes 1. Values above 100 can result and
                    // are clamped by ProgressListener.
                    progressStep = (100 - progress) / count;
                    if (progressStep <= 0) {
                        progressStep = 1;
                    }
                }
            }

            // Set before the database opens so that its steps move the bar. It is cleared again at
            // the end of compute.
            DbManager.setProgressListener(new ChangeLogProgressListener());

            publishProgress(new StartupProgress(0, appContext.getString(R.string.txt_dbOpen)));
            // Each of the first 11 failures waits 2 s and retries. On the 12th failure the error
            // is logged and published, the task sleeps 10 minutes, and then rethrows. If the task
            // was cancelled by then, it loops for another attempt instead.
            int retryCount = 0;
            while (true) {
                try {
                    DbOpenHelper.openDB(true);

                    // Protokolleinträge bei einem Upgrade von alten Versionen
                    MyApplication app = (MyApplication) appContext;
                    if (app.isReady()) {
                        writeUpgradeProtocol(appContext);
                        app.setReady(false);
                    }
                    break;
                } catch (Throwable throwable) {
                    if (retryCount > 10) {
                        String title = "Error creating/updating DB: " + throwable.getClass() + " " + throwable.getMessage();
                        AppLog.error("ApplicationStartActivity: " + title);
                        publishProgress(new StartupProgress(0, title));

                        Utility.sleepQuietly(10 * 60 * 1000);

                        if (!isCancelled()) {
                            throw throwable;
                        }
                        continue;
                    }
                    retryCount++;
                    Utility.sleepQuietly(2000);
                }
            }
            // Records the app start in the protocol table with the cashbox name, ID and version.
            ProtocolEntry.insert3(
                    RecordType.NONE, -1L, "",
                    appContext.getString(R.string.lbl_appStartInfo) + " ('" + Setting.CASHBOX_NAME.getValue() + "', ID " + Setting.CASHBOX_ID.getValue()
                            + ", Version " + Utility.getVersionName() + ")"
            );

            Setting trustedServerCertificates = Setting.TRUSTED_SERVER_CERTIFICATES;
            // The fingerprints from TRUSTED_SERVER_CERTIFICATES are loaded before the license and
            // update checks, which contact servers.
            NetworkManager.getInstance().loadFingerprints(trustedServerCertificates.getValue());

            // With auto-license on, a device serial is used to determine, upgrade and activate a
            // key, and no serial deletes the license. Otherwise an existing key is rechecked.
            if (AppConfig.isAutoLicenseEnabled()) {
                publishProgress(new StartupProgress(90, appContext.getString(R.string.txt_licenseCheckWait)));
                // Auto-Check-Lizenz. Verifizieren oder Erzeugen
                if (LicenseManager.getDeviceSerial().length() > 0) {
                    AppLog.debugTagged("Speedy", "ApplicationStartActivity: auto-determine ECR license key from server...");
                    LicenseManager.determineAndUpgradeAndActivate(true);
                    if (!LicenseManager.hasLicenseKey()) {
                        AppLog.warnTagged("Speedy", "ApplicationStartActivity: auto-determine ECR license key: failed! No licensekey found!");
                    } else {
                        AppLog.debugTagged(
                                "Speedy", "ApplicationStartActivity: auto-determine ECR license key: success! Licensekey is " +
                                        LicenseManager.getLicenseKey()
                        );
                    }
                } else {
                    AppLog.warnTagged("Speedy", "ApplicationStartActivity: auto-determine ECR license key: no serial number. Clear licensekey!");
                    LicenseManager.deleteLicense();
                }

            } else if (LicenseManager.hasLicenseKey()) {
                publishProgress(new StartupProgress(90, appContext.getString(R.string.txt_licenseCheckWait)));
                LicenseManager.checkLicenseKey(true, true);
            }

            // Stays false when update checks are disabled, so performFinalStartup then skips the
            // installer.
            boolean startupUpdateResult = false;
            if (AppConfig.isUpdateCheckEnabled()) {
                publishProgress(new StartupProgress(92, appContext.getString(R.string.lbl_update)));
                startupUpdateResult = SoftwareUpdater.checkForUpdate(
                        appContext, Setting.INSTALL_SERVER_BASEURL.getValue(), trustedServerCertificates.getValue(), LicenseManager.getAppNamespace(),
                        "release", Setting.APP_UUID.getValue()
                );
            }

            if (!AppConfig.isLicenseRequired() || LicenseManager.isLicensed()) {
                List<String> configPaths = AppConfig.getConfigPaths();
                if (configPaths != null && configPaths.size() > 0) {
                    // Verarbeite Konfiguration in Konfigurationspfaden
                    try {
                        publishProgress(new StartupProgress(94, appContext.getString(R.string.txt_loadConfig)));
                        // IMPORTED_CONFIG_PATHS is a newline-separated list, and each config path
                        // is imported only if it is not yet listed. The setting is written only
                        // after the loop ends, so an exception leaves it unchanged.
                        List<String> importedPaths = new ArrayList<>(Arrays.asList(Setting.IMPORTED_CONFIG_PATHS.getValue().split("\n")));
                        for (String configPath : configPaths) {
                            if (!importedPaths.contains(configPath)) {
                                AppLog.debugTagged("Speedy", "ApplicationStartActivity: auto-load config from path '" + configPath + "'...");
                                DbManager.importCsvDataFolder(configPath, false);
                                importedPaths.add(configPath);
                            }
                        }
                        Setting.IMPORTED_CONFIG_PATHS.setValue(String.join("\n", importedPaths));
                        AppLog.debugTagged("Speedy", "ApplicationStartActivity: auto-load config successfully finished");
                    } catch (Throwable ex2) {
                        AppLog.warnTagged(
                                "Speedy", "ApplicationStartActivity: auto-load ECR config failed with " + ex2.getClass() + " " + ex2.getMessage()
                        );
                    }
                }
            }

            try {
                publishProgress(new StartupProgress(96, appContext.getString(R.string.txt_createIndexes)));
                // An indexing failure is logged and startup goes on.
                Product.ensureLoaded();
            } catch (Throwable ex) {
                AppLog.errorThrowable("ApplicationStartActivity: product index creation failed.", ex);
            }

            Setting textStrings = Setting.TEXT_STRINGS;
            ContextManager.setStringOverrides(textStrings.getValue());
            // Registers a listener that reloads ContextManager's overrides whenever TEXT_STRINGS
            // changes.
            textStrings.addChangeListener(StartupTask::loadTextStrings);

            // copy text strings from settings to the internal cache
            String textStringValues = textStrings.getValue();
            if (textStringValues != null && textStringValues.length() > 0) {
                Map<String, String> overrideMap = new HashMap<>();
                // Each line has the form "key;value" and is split at the first semicolon, so
                // "a;b;c" gives key "a" and value "b;c". Lines without a semicolon or with an
                // empty key are skipped.
                String[] substrings = textStringValues.split("\n");
                for (String substring : substrings) {
                    String[] parts = substring.split(";", 2);
                    if (parts.length == 2 && parts[0] != null && parts[0].length() > 0 && parts[1] != null) {
                        overrideMap.put(parts[0], parts[1]);
                    }
                }
                // LocalizedResources receives overrides only when at least one line was valid.
                if (overrideMap.size() > 0) {
                    LocalizedResources.setOverrides(overrideMap);
                }
            }

            // check if TSE exists and initialize
            try {
                // Nur für Deutschland und nur wenn eine Kassen-ID gesetzt ist
                if (Setting.COUNTRY.getValue().equals(Country.GERMANY.getCode()) &&
                        Setting.CASHBOX_ID.getValue() != null && Setting.CASHBOX_ID.getValue().length() > 0 &&
                        LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
                    TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
                    if (tseDriver != null) {
                        publishProgress(new StartupProgress(98, appContext.getString(R.string.txt_tseStartup)));
                        tseDriver.startup(
                                Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(), Setting.SMARTCARD_PIN.getValue(), true
                        );
                        TSEDriverInterface.TseInfo tseInfo = tseDriver.getInfo();
                        if (tseInfo != null && tseInfo.serial != null && tseInfo.serial.length() > 0) {
                            ProtocolEntry.insert3(
                                    RecordType.NONE, -1L, "", "TSE: " + tseInfo.firmwareVersion + ", Serial: " + tseInfo.getSerialHex()
                            );
                            AppLog.debugTagged(
                                    "Speedy", "ApplicationStartActivity: TSE: " + tseInfo.firmwareVersion + ", Serial: " + tseInfo.getSerialHex()
                            );
                        } else {
                            ProtocolEntry.insert3(RecordType.NONE, -1L, "", appContext.getString(R.string.lbl_tseMissingShort));
                            AppLog.debugTagged("Speedy", "ApplicationStartActivity: no TSE info!");
                        }
                    } else {
                        ProtocolEntry.insert3(RecordType.NONE, -1L, "", appContext.getString(R.string.lbl_tseMissingShort));
                        AppLog.debugTagged("Speedy", "ApplicationStartActivity: no TSE driver!");
                    }
                }
            } catch (Throwable ex) {
                AppLog.warnThrowable("ApplicationStartActivity: TSE startup failed.", ex);
            }

            // check the status of all ready devices
            for (Printer printer : Printer.getActive()) {
                if (printer.isPrinterReady()) {
                    printer.getDriverInstance().checkDeviceStatus(printer);
                }
            }

            DbManager.setProgressListener(null);
            publishProgress(new StartupProgress(100, appContext.getString(R.string.lbl_started)));
            // Pauses 200 ms after publishing 100 % and before returning.
            Utility.sleepQuietly(200);
            return startupUpdateResult;
        }

        /**
         * Change listener for TEXT_STRINGS. It resets ContextManager's overrides only;
         * LocalizedResources is filled once at startup.
         */
        private static void loadTextStrings() {
            Setting textStrings = Setting.TEXT_STRINGS;
            ContextManager.setStringOverrides(textStrings.getValue());
        }

        /**
         * Writes an upgrade entry with the current timestamp, version name and version code
         * straight into the Protocol table. Any failure is logged and swallowed.
         */
        private static void writeUpgradeProtocol(Context appContext) {
            try {
                DateTime tsNow = new DateTime();
                String versionCode = Integer.toString(
                        appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode
                );
                String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                DbOpenHelper.getDB().execSQL(
                        "INSERT INTO Protocol (TimeStamp, EntityID, ProtocolText, IsChangedLocally) " + " VALUES ( '" + tsNow.toString(
                                DbOpenHelper.DATE_TIME_MILLIS_FORMAT
                        ) + "'," + "" + RecordType.NONE + "," + "'Upgrade to software version " + versionName + " (" + versionCode + ")', -1)"
                );
            } catch (Throwable ex) {
                AppLog.errorThrowable("ApplicationStartActivity.BackgroundTask.writeApplicationUpgradeProtocol: error.", ex);
            }
        }
    }

    /**
     * Immutable progress value. percent is not range-checked here, and ProgressListener clamps it.
     */
    private static class StartupProgress {
        public final int percent;
        public final String message;

        public StartupProgress(int percent, String message) {
            this.percent = percent;
            this.message = message;
        }
    }

    /**
     * Holds the activity weakly, so a pending progress update cannot keep a destroyed activity
     * alive. Updates for a missing or finishing activity are dropped.
     */
    private static class ProgressListener implements BaseAsyncTask.ProgressListener<StartupProgress> {
        final WeakReference<ApplicationStartActivity> activityRef;

        public ProgressListener(ApplicationStartActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgress(StartupProgress progress) {
            updateProgress(progress);
        }

        public void updateProgress(StartupProgress progress) {
            ApplicationStartActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            int percent = progress.percent;
            // Clamps to 0..100; for example, 103 from the step arithmetic shows as 100.
            if (percent < 0) {
                percent = 0;
            }
            if (percent > 100) {
                percent = 100;
            }
            ApplicationStartActivity.getProgressBar(activity).setProgress(percent);
            ApplicationStartActivity.getProgressText(activity).setText(progress.message);
        }
    }

    /**
     * Passes the task's update flag to performFinalStartup through a weak reference. It does
     * nothing when the activity is gone or finishing, and the success flag is not looked at.
     */
    private static class ResultListener implements BaseAsyncTask.TaskCallback<Boolean> {
        final WeakReference<ApplicationStartActivity> activityRef;

        public ResultListener(ApplicationStartActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResult(boolean success, Boolean result) {
            applyResult(success, result);
        }

        public void applyResult(boolean success, Boolean startupUpdateResult) {
            ApplicationStartActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            ApplicationStartActivity.onUpdateCheckDone(activity, startupUpdateResult);
        }
    }

    /**
     * Keeps AppContext's keyboard type in step with KEYBOARD_TYPE each time the setting changes.
     */
    private static class KeyboardTypeListener implements Setting.SettingListener {

        @Override
        public void onSettingChanged() {
            AppContext.getInstance().setKeyboardType(KeyboardType.fromName(Setting.KEYBOARD_TYPE.getValue()));
        }
    }

    /**
     * Static accessors let the static nested listeners reach the activity's private views.
     */
    private static ProgressBar getProgressBar(ApplicationStartActivity activity) {
        return activity.progressBar;
    }

    private static TextView getProgressText(ApplicationStartActivity activity) {
        return activity.progressText;
    }

    /**
     * Static bridge from ResultListener into the instance method. The Boolean result is unboxed
     * here.
     */
    private static void onUpdateCheckDone(ApplicationStartActivity activity, boolean startupUpdateResult) {
        activity.performFinalStartup(startupUpdateResult);
    }
}
