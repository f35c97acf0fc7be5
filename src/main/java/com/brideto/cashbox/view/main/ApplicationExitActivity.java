/*
 * Closes the cashbox app from a dialog-styled screen. onResume stops the HTTP server, revokes any
 * lock, logs off all users and resets data. It then either waits for one last service sync or goes
 * straight to shutdown. A finished sync (success or error) or a 15-second timeout leads to
 * shutdownCashbox, which runs at most once and closes devices, logs the exit and closes the
 * database. Three seconds later handleExitIntent reads the intent extras to choose between
 * installing an update, restarting and exiting to the home screen.
 */
package com.brideto.cashbox.view.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptManager;
import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.model.externalstorage.ShareFileProvider;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;
import com.brideto.devicedriverlib.smartcards.SmartCard;
import com.brideto.devicedriverlib.smartcards.SmartcardManager;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;

import app.core.AppLog;
import app.core.NotificationManager2;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.http.HttpServerManager;
import app.model.AppConfig;
import app.model.LockManager;
import app.model.Printer;
import app.model.ProtocolEntry;
import app.model.RecordType;
import app.model.Setting;
import app.model.User;
import app.ui2.ToastHelper;
import app.util.FileHelper;
import app.util.Utility;

import java.util.Timer;
import java.util.TimerTask;

import com.brideto.cashbox.model.network.ServiceSyncHelper.OnSyncFinishedListener;
import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncPhase;

public class ApplicationExitActivity extends Activity {
	/**
	 * Cancelled once a final sync phase arrives. A cancelled Timer throws IllegalStateException on
	 * later schedule calls, which onResume catches.
	 */
	private final Timer syncTimeoutTimer = new Timer();
	/**
	 * Created while the activity is constructed, so the posted shutdown and exit steps run on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by the first shutdownCashbox call so that a sync callback and the timeout cannot both
	 * run the shutdown.
	 */
	private boolean finishing = false;

	/**
	 * Kept in a field so the same listener instance can be removed again in shutdownCashbox.
	 */
	private final OnSyncFinishedListener syncStatusListener = cashboxState -> onSyncStatusChanged(cashboxState);

    public ApplicationExitActivity() {
    }

	/**
	 * The home screen is started before finishing, so the user lands on the launcher.
	 * finishAffinity closes every activity of this task, while finish closes only this one. Logs
	 * are closed last.
	 */
	private void finishApplication(boolean finishAffinity, boolean finishAndHome) {
		if(finishAndHome) {
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			catch(Exception e) {
				AppLog.warnTagged("Speedy", "ApplicationExitActivity.finishApplication: start HOME activity failed with " + e.getClass() + " " + e.getMessage());
			}
		}

		if(finishAffinity) {
			AppLog.debugTagged("Speedy", "ApplicationExitActivity.performFinish: finishAffinity! Bye....");
			finishAffinity();
		}
		else {
			AppLog.debugTagged("Speedy", "ApplicationExitActivity.performFinish: finish! Bye....");
			finish();
		}

		AppLog.closeAll();
	}

	private void installUpdate(String installPath) {
		try {
			AppLog.debugTagged("Speedy", "ApplicationExitActivity.installUpdate: install app update from path '" + installPath + "'.");
			Uri uri;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// newer Android versions require a content URI from the file provider instead of a file URI
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = Uri.parse("content://" + ShareFileProvider.getAppPackageName(getApplicationContext()) + installPath);
			}
			else {
				uri = Uri.parse("file://" + installPath);
			}
			intent.setDataAndType(uri, "application/vnd.android.package-archive");

			startActivity(intent);
		}
		catch(Throwable t) {
			AppLog.errorThrowable("ApplicationExitActivity.installUpdate: unexpected error.", t);
			ToastHelper.showMessageText(this, getString(R.string.txt_internalError) + " " + t.getClass() + " " + t.getMessage());
		}
	}

	/**
	 * Install needs both the flag and a non-empty path. For example, finishAndInstall=true with
	 * installPath "" falls through to the restart check. Install finishes only this activity after
	 * going home. Restart clears the cache and opens ApplicationStartActivity in a fresh cleared
	 * task before finishAffinity. Any other case clears the cache, goes home and finishes the
	 * task.
	 */
	private void handleExitIntent() {
		boolean finishAndInstall = getIntent().getBooleanExtra("finishAndInstall", false);
		String installPath = getIntent().getStringExtra("installPath");
		if(finishAndInstall && installPath!=null && installPath.length()>0) {
			finishApplication(false, true);
			installUpdate(installPath);
		}
		else if(getIntent().getBooleanExtra("finishAndRestart", false)) {
			FileHelper.clearCacheDirectory();
			Intent openLockIntent = new Intent(ApplicationExitActivity.this, ApplicationStartActivity.class);
			openLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(openLockIntent);
			finishApplication(true, false);
		}
		else {
			FileHelper.clearCacheDirectory();
			finishApplication(true, true);
		}
	}

	private void onSyncStatusChanged(SyncPhase cashboxState) {
		AppLog.debugTagged("Speedy", "ApplicationExitActivity.onSyncStatusChanged: newState=" + cashboxState.name());

		// Only the two final phases end the wait; other phases are just logged.
		if(cashboxState==SyncPhase.E_SYNC_FINISHED_SUCCESS || cashboxState==SyncPhase.E_SYNC_FINISHED_ERROR){
			// Cancelling stops the 15-second timeout from also starting the shutdown; the real
			// shutdown follows after 1 second.
			syncTimeoutTimer.cancel();
			scheduleDelayedFinish();
		}
	}

	private void shutdownCashbox() {
		if(finishing) {
			return;
		}
		finishing = true;
		AppLog.debugTagged("Speedy", "ApplicationExitActivity.performFinish ...");
		// Sync is detached and disabled first so no further sync callbacks arrive during shutdown.
		ServiceSyncHelper.removeOnSyncFinishedListener(ApplicationExitActivity.this, syncStatusListener);
		ServiceSyncHelper.disableSync();

		CustomerDisplayManager.getInstance().reset();

		DigitalReceiptManager.getInstance().shutdown();

		// close nfc sensor driver
		DeviceDriver nfcSensorDriver = (DeviceDriver) NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
		if(nfcSensorDriver != null) {
			nfcSensorDriver.shutdown();
		}

		// Each printer's driver instance is cast to DeviceDriver and shut down.
		for(Printer printer : Printer.getAll()) {
			((DeviceDriver)printer.getDriverInstance()).shutdown();
		}

		// shutdown scale
		ScaleManager.getInstance().shutdownDriver();

		// The TSE driver and the smart-card driver are both looked up from the same
		// SMARTCARD_DRIVER and SMARTCARD_ADDRESS settings, and each is shut down only if present.
		TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
		if(tseDriver != null) {
			tseDriver.shutdown();
		}

		SmartCard cardDriver = SmartcardManager.getSmartcardDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
		if(cardDriver != null) {
			cardDriver.shutdown();
		}

		NotificationManager2.getInstance().clear();

		Setting.CASHBOX_STARTED.setBoolean(false);
		AppLog.debugTagged("Speedy", "ApplicationExitActivity.performFinish: Set CASHBOX_STARTED to false");

		// The entry text is the exit label followed by the cashbox name in quotes, its ID and the
		// app version in parentheses. It is written, and data post-processed, before closeDB.
		ProtocolEntry.insert3(RecordType.NONE, -1L, "", getString(R.string.lbl_appExitInfo)
																	+ " ('" + Setting.CASHBOX_NAME.getValue() + "'"
																	+ ", ID " + Setting.CASHBOX_ID.getValue()
																	+ ", Version " + Utility.getVersionName() + ")");
		DbManager.postProcessData();
		DbManager.resetAllData(true);
		DbOpenHelper.closeDB();

		// The 3-second wait comes before the exit action is chosen.
		handler.postDelayed(() -> handleExitIntent(), 3000);
	}

	private void scheduleDelayedFinish() {
		handler.postDelayed(() -> shutdownCashbox(), 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate; the dialog style then overrides parts of
		// the default theme.
		setTheme(AppConfig.getDefaultThemeRes());
		getTheme().applyStyle(R.style.Local_Theme_Dialog, true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application_exit);

		ImageView appIconImageView = findViewById(R.id.appIconImageView);
		TextView appNameTextView = findViewById(R.id.appNameTextView);

		appIconImageView.setImageResource(AppConfig.getIconLargeRes());
		appNameTextView.setText(AppConfig.getAppNameRes());
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppLog.debugTagged("Speedy", "ApplicationExitActivity.onResume: closing cashbox ...");

		// stop http server
		HttpServerManager.stop(this);

		// revoke an optional active lock
		LockManager.getInstance().revokeCurrentLock();
		User.logoffAll(true);
		DbManager.resetAllData(true);

		// The listener is registered before refreshSync so the final phases of this sync reach
		// this activity. The 200 ms pause comes between the two calls.
		if(ServiceSyncHelper.canSync() && ServiceSyncHelper.isServiceRunning()) {
			AppLog.debugTagged("Speedy", "ApplicationExitActivity.onResume: sync service running. Trigger a last sync ...");
			ServiceSyncHelper.setOnSyncFinishedListener(ApplicationExitActivity.this, syncStatusListener);
			Utility.sleepQuietly(200L);
			ServiceSyncHelper.refreshSync();
            try {
                // The timeout runs on the Timer's own thread, not the handler's. After 15000 ms it
                // calls shutdownCashbox directly, with no extra delay.
                syncTimeoutTimer.schedule(new TimerTask() {
					@Override
                    public void run() {
                        AppLog.warnTagged("Speedy", "ApplicationExitActivity: ServiceSync.setOnSyncFinishedListener timeout happened after 15000 millis. Finish without waiting for sync response!");
						shutdownCashbox();
                    }
                }, 15000L);
            }
            catch(IllegalStateException e) {
                // Task already scheduled or cancelled
            }
		}
		else {
			// Without a running sync service, shutdown starts after 1 second.
			scheduleDelayedFinish();
		}
	}

}
