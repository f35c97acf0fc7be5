/*
 * Runs the lock screen that stands between the cashbox and MainActivity, and lets a user unlock by
 * NFC tag, Dallas key, camera barcode scan, keyboard-style scanner input, a tap on the user grid,
 * or a shared lock password. onResume picks the mode from the edition level and the
 * security-handling setting, and either shows the matching login path or leaves at once. Each
 * successful path logs the user in and ends in leaveLockscreen. The device drivers are created in
 * onResume and stopped in onPause, and the clock receiver lives from onStart to onStop.
 * pendingPasswordPrompt and activityRestarted keep the lock password prompt from being scheduled
 * twice.
 */
package com.brideto.cashbox.view.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScanner;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerFactory;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriver;
import com.brideto.cashbox.model.devices.dallaskey.DallaskeyDriverFactory;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.PasswordActivity;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriverFactory;

import app.ui3.UserGridAdapter;
import app.devices.printing.ObjectStatus;
import app.devices.printing.PasswordUtil;
import app.devices.printing.ServerTimeSync;
import app.core.AppLog;
import app.dialogs.BaseThemedActivity;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.User;
import services.AppServiceLocator;
import org.joda.time.DateTime;
import app.ui2.ToastHelper;
import app.util.ImageHelper;
import app.util.Message;

import java.util.List;

public class LockscreenActivity extends BaseThemedActivity {
    /**
     * Used by refreshClock, which shows the time above the date; the hour has no zero padding,
     * while day and month have two digits each.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");
    private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("H:mm");
    private ImageView backgroundImage;
    private ImageView bannerImage;
    private TextView cashboxIdView;
    private TextView cashboxNameView;
    private TextView clockView;
    private GridView userGrid;
    private ImageView nfcImage;
    private TextView appTitleView;
    private TextView appVersionView;
    /**
     * Becomes true only when onCreate restores saved state, so a recreated activity such as after
     * rotation does not schedule the lock password prompt again.
     */
    private boolean activityRestarted = false;
    /**
     * Built with no arguments while the activity is constructed on the main thread, so the delayed
     * prompt later runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays non-null from scheduling until onStop or a successful password result, and blocks
     * schedulePasswordPrompt from posting a second prompt.
     */
    private Runnable pendingPasswordPrompt = null;
    private NfcSensorDriver nfcSensorDriver = null;
    private DallaskeyDriver dallasKeyDriver = null;
    private BarcodeScanner barcodeScannerDriver = null;
    /**
     * The system sends TIME_TICK once a minute, so the clock moves forward in whole minutes while
     * the receiver is registered between onStart and onStop.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TIME_TICK".equals(intent.getAction())) {
                LockscreenActivity.this.refreshClock();
            }
        }
    };
    /**
     * A successful sync may have changed the users, so the grid's adapter is told to reload its
     * data.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener networkListener = new ServiceSyncHelper.OnSyncFinishedListener() {
        @Override 
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase syncPhase) {
            if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
                LockscreenActivity.this.updateUserList(true);
            }
        }
    };

    /**
     * Opens PasswordActivity for the shared lock password, security mode 1, with allowExit false
     * so the prompt cannot be dismissed. It uses request code 1, the same code as the grid login,
     * but it sends no payloadLong.
     */
    private class PasswordPromptTask implements Runnable {
        private PasswordPromptTask() {
        }

        @Override 
        public void run() {
            Intent intent = new Intent(LockscreenActivity.this.asBaseActivity(), PasswordActivity.class);
            intent.putExtra("message", R.string.txt_passwordLockscreen);
            intent.putExtra("pwcompare", Setting.LOCK_PASSWORD.getValue());
            intent.putExtra("pwhint", R.string.txt_passwordForgotten_Settings);
            intent.putExtra("dimBackground", false);
            intent.putExtra("allowExit", false);
            intent.putExtra("pwEncode", true);
            LockscreenActivity.this.startActivityForResult(intent, 1);
        }
    }

    /**
     * Checks the scanned text against every user and logs in the first active user whose memo
     * lines contain it. The "$1" in the success text is replaced by that user's name, and if no
     * user matches, an error signal and a failure toast follow.
     */
    private final BarcodeScanner.ResultListener barcodeScanListener = new BarcodeScanner.ResultListener() {
        @Override
        public void onResult(String scanRecord) {
            boolean loggedInSuccessful = false;
            for (User user : (List<User>) User.getAll()) {
                if (user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(scanRecord)) {
                    AppServiceLocator.getInstance().signalSuccess();
                    user.login(!Setting.QUICK_USER_SWITCH.getBoolean());

                    AppLog.debug("LockscreenActivity.getScanResult: User found!");

                    leaveLockscreen();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_success).replace("$1", user.getUserName()), 900);
                    loggedInSuccessful = true;
                    break;
                }
            }
            if (!loggedInSuccessful) {
                AppServiceLocator.getInstance().signalError();
                ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_failure) + '\n' + getString(R.string.txt_userNumberUnknown), 900);
            }
        }
    };
    /**
     * Any problem message is shown first. Only an actual error stops the lookup, so a problem that
     * is not an error is shown and the tag is still matched against the users.
     */
    private final NfcSensorDriver.NfcTagListener nfcSensorListener = new NfcSensorDriver.NfcTagListener() {
        @Override
        public void onTagDetected(String tagKey, Message error) {
            if (error.isProblem()) {
                ToastHelper.showStatus(LockscreenActivity.this.asBaseActivity(), error);
            }

            if(error.isError()) {
                // do nothing
            } else {
                boolean loggedInSuccessful = false;
                for (User user : (List<User>) User.getAll()) {
                    if (user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(tagKey)) {
                        AppServiceLocator.getInstance().signalSuccess();
                        user.login(!Setting.QUICK_USER_SWITCH.getBoolean());

                        AppLog.debug("LockscreenActivity.onTagDiscovered: User found!");

                        leaveLockscreen();
                        ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_success).replace("$1", user.getUserName()), 900);
                        loggedInSuccessful = true;
                        break;
                    }
                }
                if (!loggedInSuccessful) {
                    AppServiceLocator.getInstance().signalError();
                    ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_failure) + '\n' + getString(R.string.txt_userNumberUnknown), 900);
                }
            }
        }

        // Redraws the screen so that the NFC icon follows the reader's enabled state.
        @Override 
        public void onReaderStatusChanged(boolean enabled) {
            LockscreenActivity.this.refreshScreen();
        }
    };

    /**
     * The Dallas driver works out the user itself, and a null user means the key is unknown; that
     * case gives only an error signal, with no toast.
     */
    private final DallaskeyDriver.Listener dallasKeyListener = new DallaskeyDriver.Listener() {
        @Override 
        public void onLogin(User user, String keyCode) {
            if (user != null) {
                AppServiceLocator.getInstance().signalSuccess();
                user.login(!Setting.QUICK_USER_SWITCH.getBoolean());

                AppLog.debug("LockscreenActivity.onUserKeyDetected: Login user");
                leaveLockscreen();
                ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_success).replace("$1", user.getUserName()), 900);
            } else {
                AppServiceLocator.getInstance().signalError();
            }
        }

        @Override 
        public void onLogoff() {
        }
    };

    private EditText scanInputEt;

    /**
     * Every successful login path and every mode that needs no lock screen ends here. The extra
     * flag tells MainActivity where the call came from, and finish() removes the lock screen so
     * that it does not remain behind MainActivity.
     */
    private void leaveLockscreen() {
        AppLog.debug("LockscreenActivity.leaveLockscreen");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("calledByLockscreen", true);
        startActivity(intent);
        finish();
    }

    /**
     * If the stored background is empty, the configured default is written into the setting. The
     * value is then read in one of three ways: still empty gives black, a value starting with "ff"
     * or "#" is parsed as a color, and anything else is loaded as an image.
     */
    private void updateBackground() {
        Setting backgroundSetting = Setting.BACKGROUND;
        if (backgroundSetting.getValue() == null || backgroundSetting.getValue().length() == 0) {
            backgroundSetting.setValue(AppConfig.getBackgroundUrl());
        }
        if (backgroundSetting.getValue() == null || backgroundSetting.getValue().length() == 0) {
            this.backgroundImage.setImageBitmap(null);
            this.backgroundImage.setBackgroundColor(getResources().getColor(R.color.my_black));
        } else if (backgroundSetting.getValue().startsWith("ff") || backgroundSetting.getValue().startsWith("#")) {
            this.backgroundImage.setImageBitmap(null);
            this.backgroundImage.setBackgroundColor(ColorPickerPanelView.parseColor(backgroundSetting.getValue()));
        } else {
            // The display height is passed as the target height for the loaded background image.
            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            this.backgroundImage.setImageBitmap(ImageHelper.loadImage(this, backgroundSetting.getValue(), -1, displaySize.y));
        }
    }

    private void refreshClock() {
        DateTime currentTstp = ServerTimeSync.getClientTime();
        this.clockView.setText(currentTstp.toString(timeFormat) + '\n' + currentTstp.toString(dateFormat));
    }

    /**
     * With performRefresh true and an adapter already set, only the existing data is reloaded.
     * Otherwise a new adapter and click handler are installed, which is what onResume asks for in
     * user-grid mode.
     */
    private void updateUserList(boolean performRefresh) {
        if (performRefresh && this.userGrid.getAdapter() != null) {
            ((BaseAdapter) this.userGrid.getAdapter()).notifyDataSetChanged();
        } else {
            this.userGrid.setAdapter(new UserGridAdapter(this, ""));
            this.userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override 
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    User user = (User) userGrid.getAdapter().getItem(position);
                    // A user with an empty password is logged in straight away. Any other user
                    // gets PasswordActivity, which checks the user's own password and sends the
                    // user id back through payloadLong for onActivityResult.
                    if (user.getPassword().length() == 0) {
                        user.login(!Setting.QUICK_USER_SWITCH.getBoolean());

                        AppLog.debug("LockscreenActivity.refreshUserListView: Leave without password popup");
                        leaveLockscreen();
                        return;
                    }

                    Intent intent = new Intent(asBaseActivity(), PasswordActivity.class);
                    intent.putExtra("message", R.string.txt_passwordLockscreen);
                    intent.putExtra("pwcompare", user.getPassword());
                    intent.putExtra("pwEncode", true);
                    intent.putExtra("pwhint", R.string.txt_passwordForgotten_Settings);
                    intent.putExtra("dimBackground", false);
                    intent.putExtra("allowExit", true);
                    intent.putExtra("payloadLong", user.getId());
                    startActivityForResult(intent, 1);
                }
            });
        }
    }

    /**
     * Posts the lock password prompt one second later, but only on a fresh start and only when no
     * prompt is already pending.
     */
    private void schedulePasswordPrompt() {
        if (!this.activityRestarted) {
            if (this.pendingPasswordPrompt == null) {
                this.pendingPasswordPrompt = new PasswordPromptTask();
                this.handler.postDelayed(this.pendingPasswordPrompt, 1000);
            }
        }
    }

    /**
     * Rebuilds every status view from the current settings and license. It runs on each resume and
     * whenever the NFC reader's state changes.
     */
    private void refreshScreen() {
        updateBackground();
        // The off icon is shown both when no NFC driver was created and when the driver reports
        // that it is disabled.
        if (this.nfcSensorDriver == null || !this.nfcSensorDriver.isEnabled()) {
            this.nfcImage.setImageResource(R.drawable.nfcoff);
            this.nfcImage.setVisibility(View.VISIBLE);
        } else {
            this.nfcImage.setImageResource(R.drawable.nfc);
            this.nfcImage.setVisibility(View.VISIBLE);
        }
        this.cashboxNameView.setText(Setting.CASHBOX_NAME.getValue());
        this.appTitleView.setText(LicenseManager.getEditionText());
        this.appVersionView.setText(getString(R.string.lbl_version) + ' ' + LicenseManager.getCurrentVersionName());
        Setting cashboxIdSetting = Setting.CASHBOX_ID;
        if (cashboxIdSetting.getValue() == null || cashboxIdSetting.getValue().length() == 0) {
            this.cashboxIdView.setVisibility(View.GONE);
        } else {
            this.cashboxIdView.setVisibility(View.VISIBLE);
            this.cashboxIdView.setText(getString(R.string.lbl_id) + ' ' + cashboxIdSetting.getValue());
        }

        // The banner starts hidden and is shown only if a path can be found for it. Landscape uses
        // the vertical banner setting and portrait uses the horizontal one.
        this.bannerImage.setVisibility(View.GONE);
        if (isScreenLandscape()) {
            Setting bannerFilepathSetting = Setting.BANNER_VER_FILEPATH;
            String bannerFilepath = "";
            if (bannerFilepathSetting.getValue() != null) {
                bannerFilepath = bannerFilepathSetting.getValue();
            }
            if (bannerFilepath.length() == 0) {
                // At edition level 0 the configured default banner URL is used; at any other level
                // the AppConfig value is used instead, and if that value is empty the banner stays
                // hidden.
                if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
                    bannerFilepath = AppConfig.getBannerVerticalUrl();
                } else {
                    bannerFilepath = AppConfig.getEmptyString3();
                }
            }
            if (bannerFilepath.length() > 0) {
                this.bannerImage.setVisibility(View.VISIBLE);
                this.bannerImage.setImageBitmap(ImageHelper.loadImage(asBaseActivity(), bannerFilepath, -1, -1));
            }
        } else {
            Setting bannerFilepathSetting = Setting.BANNER_HOR_FILEPATH;
            String bannerFilepath = "";
            if (bannerFilepathSetting.getValue() != null) {
                bannerFilepath = bannerFilepathSetting.getValue();
            }
            if (bannerFilepath.length() == 0) {
                if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
                    bannerFilepath = AppConfig.getBannerHorizontalUrl();
                } else {
                    bannerFilepath = AppConfig.getEmptyString2();
                }
            }
            if (bannerFilepath.length() > 0) {
                this.bannerImage.setVisibility(View.VISIBLE);
                this.bannerImage.setImageBitmap(ImageHelper.loadImage(asBaseActivity(), bannerFilepath, -1, -1));
            }
        }
    }

    /**
     * Consumes every key event. Back key-down clears the scan field, Enter key-down submits the
     * scan field, and all other events are sent to scanInputEt, so a scanner that acts as a
     * keyboard fills the field even when the field has no focus.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                if (scanInputEt.getText().length() != 0) {
                    // The Dallas driver gets the text first. When it returns true it has taken the
                    // input, so the field is only cleared and no memo-line lookup happens.
                    if (this.dallasKeyDriver == null || !this.dallasKeyDriver.handleKeyboardInput(scanInputEt.getText().toString())) {
                        // Login attempt via scanner or keyboard enter
                        for (User user : (List<User>) User.getAll()) {
                            if (user.getStatus() == ObjectStatus.ACTIVE && user.hasMemoLine(scanInputEt.getText().toString())) {

                                scanInputEt.setText("");
                                AppServiceLocator.getInstance().signalSuccess();
                                user.login(!Setting.QUICK_USER_SWITCH.getBoolean());

                                AppLog.debug("LockscreenActivity.dispatchKeyEvent: User found!");

                                leaveLockscreen();
                                ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_success).replace("$1", user.getUserName()), 900);
                                return true;
                            }
                        }
                        // This is reached only when no active user matched. The field is cleared
                        // so that the next scan starts from empty text.
                        scanInputEt.setText("");
                        AppServiceLocator.getInstance().signalError();
                        ToastHelper.showMessageTextWithDuration(asBaseActivity(), getString(R.string.lbl_login_failure) + '\n' + getString(R.string.txt_userNumberUnknown), 900);
                    } else {
                        scanInputEt.setText("");
                    }
                }
                return true;
            }
        } else {
            if (scanInputEt.getText().length() > 0) {
                scanInputEt.setText("");
            }
            return true;
        }

        scanInputEt.dispatchKeyEvent(event);
        return true;
    }

    /**
     * Result code -1 is Activity.RESULT_OK. Clearing pendingPasswordPrompt lets a later resume
     * schedule the prompt again, and the user id comes from payloadLong, which defaults to -1 when
     * it is absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == -1) {
            this.pendingPasswordPrompt = null;
            AppServiceLocator.getInstance().signalSuccess();
            long userId = data.getLongExtra("payloadLong", -1);
            User user = User.findById(userId);
            user.login(!Setting.QUICK_USER_SWITCH.getBoolean());

            AppLog.debug("LockscreenActivity.onActivityResult: Password check succeeded");
            leaveLockscreen();
        }
    }

    /**
     * Restores the restart flag before anything else and binds the views. The camera scan button
     * is shown only when the scanner factory returns a camera driver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);

        if (savedInstanceState != null) {
            this.activityRestarted = savedInstanceState.getBoolean("activityRestarted");
        }

        final ImageView iconImage = findViewById(R.id.iconImage);
        this.backgroundImage = findViewById(R.id.backgroundImageView);
        this.bannerImage = findViewById(R.id.bannerViewContainer);
        this.nfcImage = findViewById(R.id.nfcImageView);
        ImageView barcodeScannerButton = findViewById(R.id.barcodeScanBtn);
        this.cashboxNameView = findViewById(R.id.cashboxNameTextView);
        this.scanInputEt = findViewById(R.id.scanInputEditText);
        this.clockView = findViewById(R.id.clockDateTimeView);
        this.appTitleView = findViewById(R.id.appTitleTextView);
        this.appVersionView = findViewById(R.id.appVersionTextView);
        this.cashboxIdView = findViewById(R.id.cashboxID);
        this.userGrid = findViewById(R.id.userGridView);

        iconImage.setImageResource(AppConfig.getIconLargeRes());

        barcodeScannerDriver = BarcodeScannerFactory.getScanner();
        if(barcodeScannerDriver!=null && barcodeScannerDriver instanceof BarcodeScannerDriverCamera) {
            barcodeScannerButton.setVisibility(View.VISIBLE);
        } else {
            barcodeScannerButton.setVisibility(View.GONE);
        }
        barcodeScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View view) {
                if(barcodeScannerDriver != null) {
                    barcodeScannerDriver.triggerScan(asBaseActivity(), barcodeScanListener);
                }
            }
        });
    }

    /**
     * Undoes the registrations made in onResume. The driver fields keep their values, and onResume
     * replaces them with new drivers.
     */
    @Override
    protected void onPause() {
        AppLog.debug("LockscreenActivity.onPause");
        ServiceSyncHelper.removeOnSyncFinishedListener(this, this.networkListener);
        if (this.nfcSensorDriver != null) {
            this.nfcSensorDriver.stopListening(this, this.nfcSensorListener);
        }
        if (this.dallasKeyDriver != null) {
            this.dallasKeyDriver.stopListening();
        }
        super.onPause();
    }

    /**
     * Creates new NFC and Dallas drivers from the current settings on every resume, then chooses
     * the mode. Edition level 0 always leaves the lock screen. Security handling 0 means none, 1
     * means the shared password, 2 means the per-user grid, and any other value falls back to
     * leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug("LockscreenActivity.onResume");

        this.nfcSensorDriver = NfcSensorDriverFactory.createDriver(Setting.NFCSENSOR_DRIVER_TYPE.getValue(), Setting.NFCSENSOR_DRIVER_ADDRESS.getValue());
        if (this.nfcSensorDriver != null) {
            this.nfcSensorDriver.startListening(this, this.nfcSensorListener);
        }
        this.dallasKeyDriver = DallaskeyDriverFactory.createDriver();
        if (this.dallasKeyDriver != null) {
            this.dallasKeyDriver.startListening(this, this.dallasKeyListener);
        }

        CustomerDisplayManager.getInstance().showWelcomeScreen();

        refreshScreen();
        // Throws away partial scanner input left over from before the pause.
        this.scanInputEt.setText("");

        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
            AppLog.debug("LockscreenActivity.onResume: Security handling not allowed");
            leaveLockscreen();
            return;
        } else {
            switch (Setting.SECURITY_HANDLING.getIntValue()) {
                case 0:
                    userGrid.setVisibility(View.GONE);
                    AppLog.debug("LockscreenActivity.onResume: No security handling configured");
                    leaveLockscreen();
                    break;
                case 1:
                    userGrid.setVisibility(View.GONE);
                    // The prompt is scheduled only if a lock password is stored and its parsed
                    // length is positive; otherwise the screen is left, so the device cannot end
                    // up locked with no usable password.
                    if (Setting.LOCK_PASSWORD.getValue().length() > 0 && PasswordUtil.parsePasswordLength(Setting.LOCK_PASSWORD.getValue()) > 0) {
                        schedulePasswordPrompt();
                        break;
                    } else {
                        AppLog.debug("LockscreenActivity.onResume: No password configured. To avoid deadlock, leave lockscreen");
                        leaveLockscreen();
                        break;
                    }
                case 2:
                    // User-grid mode needs both the user-management license and an admin user, and
                    // leaves the lock screen if either is missing.
                    if (!LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
                        AppLog.debug("LockscreenActivity.onResume: The add-on is not licensed!! Leave lockscreen!");
                        leaveLockscreen();
                    } else if (!User.hasAdminUser()) {
                        ToastHelper.showMessage(this, R.string.txt_userAdminMissingWarning);
                        AppLog.debug("LockscreenActivity.onResume: No admin user defined! To avoid deadlock, leave lockscreen");
                        leaveLockscreen();
                    } else {
                        AppLog.debug("LockscreenActivity.onResume: Logoff last user");
                        // Logs off the current user before the grid is shown, so unlocking always
                        // needs a new login.
                        User.getLoggedIn().logoff(!Setting.QUICK_USER_SWITCH.getBoolean());
                        userGrid.setVisibility(View.VISIBLE);

                        updateUserList(false);
                    }
                    break;
                default:
                    AppLog.debug("LockscreenActivity.onResume: -- Fallback --");
                    leaveLockscreen();
                    break;
            }
        }

        ServiceSyncHelper.setOnSyncFinishedListener(this, this.networkListener);
    }

    /**
     * Saved state exists only for a recreated instance, so storing true here is enough for
     * onCreate to know it was restarted.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("activityRestarted", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * The clock is refreshed here straight away, because the first tick may be up to a minute
     * away.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(this.timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
        refreshClock();
    }

    /**
     * Cancels a prompt that has not run yet and clears the field, so a later fresh resume can
     * schedule a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(this.timeTickReceiver);
        if (this.pendingPasswordPrompt != null) {
            this.handler.removeCallbacks(this.pendingPasswordPrompt);
            this.pendingPasswordPrompt = null;
        }
    }

    /**
     * Left empty so the back button cannot leave the lock screen.
     */
    @Override
    public void onBackPressed() {
    }
}
