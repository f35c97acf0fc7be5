/*
 * Drives a customer display shown as a Presentation dialog on the secondary display of the
 * selected live-video media route. Each display call first runs initDisplay, which builds and
 * shows the dialog when none exists, then hands the content to the dialog's asynchronous methods.
 * If the dialog cannot be built, the call does nothing. The customerDisplayDialog field is the
 * shared state: null means not yet shown, failed, dismissed or shut down, and the next call tries
 * again. Font and background settings are applied at init and again through change listeners
 * registered there, which shutdown removes before dismissing the dialog.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaRouter;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriverUSB;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.util.Utility;

public class CustomerDisplayDriverHdmi extends DeviceDriverUSB implements CustomerDisplay {
    /**
     * The listeners are kept in final fields so shutdown passes removeChangeListener the same
     * instances that initDisplay registered.
     */
    private final Setting.SettingListener fontSettingsChangedListener = () -> setFontAttributes();
    private final Setting.SettingListener backgroundSettingsChangedListener = () -> setBackground();

    /**
     * Set by initDisplay and read by writeTestMessage for the pixel size. It is not cleared on
     * dismiss or shutdown.
     */
    private Display presentationDisplay = null;
    private CustomerDisplayPresentation customerDisplayDialog = null;

    public CustomerDisplayDriverHdmi(String deviceAddress) {
        super(deviceAddress);
    }

    private static int getTextColor() {
        return Utility.parseColor(Setting.CUSTOMER_DISPLAY_FONT_COLOR.getValue(), Color.BLACK);
    }

    /**
     * Large and small sizes are the configured base size plus and minus 4. A base of 24 gives 28
     * and 20.
     */
    private static int getTextSizeLarge() {
        return Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue() + 4;
    }

    private static int getTextSizeSmall() {
        return Setting.CUSTOMER_DISPLAY_FONT_SIZE.getIntValue() - 4;
    }

    /**
     * Returns at once when a dialog exists, so every public method can call it before each write.
     * On any failed step the field stays null, so the next call runs the whole sequence again.
     */
    private void initDisplay() {
        if (customerDisplayDialog != null) {
            return;
        }
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // Settings.canDrawOverlays exists only from API 23 (M). Older versions skip the check.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                // Check if the user has revoked overlay permission...
                if (!Settings.canDrawOverlays(ContextManager.getContext())) {
                    AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: user has revoked overlay permission!");
                    return;
                }
            }
            Context applicationContext = ContextManager.getApplicationContext();
            if (applicationContext == null) {
                AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: could not get application context!");
                return;
            }

            MediaRouter mediaRouter = (MediaRouter) applicationContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
            if (mediaRouter == null) {
                AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: could not get a mediaRouter!");
                return;
            }
            // getSelectedRoute and getPresentationDisplay come from the app-wide media router. The
            // display is null when the selected route has no secondary screen.
            MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (routeInfo == null) {
                AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: could not get a presentation route!");
                return;
            }

            presentationDisplay = routeInfo.getPresentationDisplay();
            if (presentationDisplay == null) {
                AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: could not get a presentation display! Must stop here.");
                return;
            }

            customerDisplayDialog = new CustomerDisplayPresentation(applicationContext, presentationDisplay);

            // A dialog built on an application context has no activity window token, so before S
            // the window gets an overlay type. From O the app overlay type is used because the
            // system-alert type is no longer allowed for apps there. From S on, the type is left
            // unchanged.
            if (sdkVersion < Build.VERSION_CODES.S) {
                Window window = customerDisplayDialog.getWindow();
                if (window == null) {
                    AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi.init: could not get window instance.");
                    // Cleared here because the dialog was already built. A non-null field would
                    // make later initDisplay calls return early with an unusable dialog.
                    customerDisplayDialog = null;
                    return;
                }
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }
            customerDisplayDialog.show();
            // A dismissal from anywhere clears the field, so the next display call builds and
            // shows a new dialog.
            customerDisplayDialog.setOnDismissListener(onDismissListener -> {
                customerDisplayDialog = null;
                AppLog.warnTagged("Speedy", "CustomerDisplayDriverNativeHdmi: customerDisplayDialog dismissed!");
            });

            // Pushes the current style and background once. The listeners below fire only on later
            // changes. Transparency goes to the font listener because applyStyleAsync takes it
            // together with the text sizes and color.
            setFontAttributes();
            setBackground();
            Setting.CUSTOMER_DISPLAY_FONT_SIZE.addChangeListener(fontSettingsChangedListener);
            Setting.CUSTOMER_DISPLAY_FONT_COLOR.addChangeListener(fontSettingsChangedListener);
            Setting.CUSTOMER_DISPLAY_TRANSPARENCY.addChangeListener(fontSettingsChangedListener);
            Setting.CUSTOMER_DISPLAY_BACKGROUND.addChangeListener(backgroundSettingsChangedListener);
        } catch (Throwable e) {
            // Any throwable during init leaves no dialog, so the next call retries.
            customerDisplayDialog = null;
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.init: error.", e);
        }
    }

    /**
     * No-op while no dialog exists. A background change made then is picked up by the
     * setBackground call in the next successful init.
     */
    private void setBackground() {
        if (customerDisplayDialog == null) {
            return;
        }
        try {
            String mediaURL = Setting.CUSTOMER_DISPLAY_BACKGROUND.getValue();
            customerDisplayDialog.setBackgroundAsync(mediaURL);
        } catch (Throwable e) {
            AppLog.errorWithThrowable("Speedy", "CustomerDisplayDriverNativeHdmi.setBackground: error.", e);
        }

    }

    private void setFontAttributes() {
        if (customerDisplayDialog == null) {
            return;
        }
        try {
            customerDisplayDialog.applyStyleAsync(getTextSizeLarge(), getTextSizeSmall(), getTextColor(), Setting.CUSTOMER_DISPLAY_TRANSPARENCY.getIntValue());
        } catch (Throwable e) {
            AppLog.errorWithThrowable("Speedy", "CustomerDisplayDriverNativeHdmi.setFontAttributes: error.", e);
        }
    }

    /**
     * May create the dialog as a side effect before resetting its content.
     */
    @Override
    public void clearDisplay() {
        initDisplay();
        if (customerDisplayDialog == null) {
            return;
        }

        try {
            customerDisplayDialog.resetContent();
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.clearDisplay: error.", e);
        }
    }

    @Override
    public void setScaleDisplayEnabled(boolean enabled, float height, float width, int gravity) {
        initDisplay();
        if (customerDisplayDialog == null) {
            return;
        }

        try {
            // When enabled, the height, width and gravity apply. When disabled, they are ignored and
            // the presentation fills the screen.
            if (enabled) {
                customerDisplayDialog.setSize(height, width, gravity);
            } else {
                customerDisplayDialog.setFullScreen();
            }
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.shutdown: error.", e);
        }
    }

    @Override
    public void showExitScreen() {
        try {
            clearDisplay();
            String welcomeText = Setting.CUSTOMER_DISPLAY_TEXT_EXIT.getValue();
            write((welcomeText != null) && !welcomeText.isEmpty() ? welcomeText : ContextManager.getString(R.string.lbl_thanks));
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.showExitScreen: error.", e);
        }
    }

    @Override
    public void showReceiptTotal(Receipt receipt) {
        initDisplay();
        if (customerDisplayDialog == null) {
            return;
        }

        try {
            customerDisplayDialog.showReceiptTotalsAsync(receipt);
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.showReceiptTotal: error.", e);
        }
    }

    @Override
    public void showWelcomeScreen() {
        try {
            clearDisplay();
            String welcomeText = Setting.CUSTOMER_DISPLAY_TEXT_WELCOME.getValue();
            write((welcomeText != null) && !welcomeText.isEmpty() ? welcomeText : ContextManager.getString(R.string.lbl_welcome));
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.showWelcomeScreen: error.", e);
        }
    }

    @Override
    public void shutdown() {
        if (customerDisplayDialog == null) {
            return;
        }

        try {
            AppLog.debugTagged("Speedy", "CustomerDisplayDriverNativeHdmi.shutdown...");
            Setting.CUSTOMER_DISPLAY_FONT_SIZE.removeChangeListener(fontSettingsChangedListener);
            Setting.CUSTOMER_DISPLAY_FONT_COLOR.removeChangeListener(fontSettingsChangedListener);
            Setting.CUSTOMER_DISPLAY_TRANSPARENCY.removeChangeListener(fontSettingsChangedListener);
            Setting.CUSTOMER_DISPLAY_BACKGROUND.removeChangeListener(backgroundSettingsChangedListener);

            // The promotion is hidden before dismiss. Setting the field to null here clears it at
            // once, without waiting for the dismiss listener.
            customerDisplayDialog.hidePromotionAsync();
            customerDisplayDialog.dismiss();
            customerDisplayDialog = null;
        } catch (Throwable e) {
            AppLog.errorWithThrowable("Speedy", "CustomerDisplayDriverNativeHdmi.shutdown: error.", e);
        }
    }

    /**
     * Shows free text. showWelcomeScreen, showExitScreen and writeTestMessage reach the dialog
     * through here.
     */
    public void write(String str) {

        initDisplay();
        if (customerDisplayDialog == null) {
            return;
        }

        try {
            customerDisplayDialog.showGeneralTextAsync(str);
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.write: error.", e);
        }
    }

    @Override
    public void writeReceiptPosition(ReceiptPosition receiptPosition) {
        initDisplay();
        if (customerDisplayDialog == null) {
            return;
        }

        try {
            customerDisplayDialog.showReceiptPositionAsync(receiptPosition);
        } catch (Throwable e) {
            AppLog.errorThrowable("CustomerDisplayDriverNativeHdmi.writeReceiptPosition: error.", e);
        }
    }

    @Override
    public void writeTestMessage() {
        Point displaySize = new Point();
        if (presentationDisplay != null) {
            presentationDisplay.getSize(displaySize);
        }
        write(
                Setting.CASHBOX_NAME.getValue() + "\n" +
                        Utility.formatDateTime(ServerTimeSync.getClientTime(), Utility.DATE_TIME_FORMAT) + "\n" +
                        displaySize.x + " x " + displaySize.y + " px"
        );
    }
}
