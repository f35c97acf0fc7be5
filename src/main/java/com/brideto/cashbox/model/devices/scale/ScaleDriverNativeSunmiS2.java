/*
 * Controls a scale add-on in another package entirely through intents. weighProduct and
 * enableScale start its activity with settings taken from getLaunchIntent, updateProductData
 * broadcasts changed product data, and finishWeighing, stopWeighing, disableScale and shutdown
 * send finish, stop, hide or quit actions. receiverContext and extListener form one pair:
 * weighProduct sets both and registers the result receiver on that context, and stop, disable and
 * shutdown clear them, so readings reach only the latest listener. Start and stop paths also
 * toggle isScaleRunning and the customer display split, and a failed start raises one error
 * notification and sends the listener a final error reading.
 */
package com.brideto.cashbox.model.devices.scale;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayDriverType;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManager;
import com.brideto.cashbox.model.externalstorage.AssetsFileProvider;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.peripherals.PeripheralActivity;
import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.model.LicenseManager;
import app.model.User;
import app.model.AppConfig;
import app.model.SettingsMenuItem;
import app.model.AccessLevel;
import app.model.Setting;

import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;

import app.util.Utility;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui2.ToastHelper;
import app.ui2.UiUtils;

import app.devices.printing.ContextManager;

import org.joda.time.DateTime;

import weighing.WeightSource;

/**
 * Drives the scale add-on, a separate package. Requests go out as explicit activity intents or a
 * permission-guarded broadcast, and readings come back on the
 * "com.brideto.cashbox.scale.resultBroadcast" action to scaleBroadcastReceiver.
 */
public class ScaleDriverNativeSunmiS2 extends DeviceDriver implements ScaleController {

    /**
     * Fully qualified activity names inside the add-on package; getActivityName picks one of them
     * on each call from the scale display mode setting.
     */
    private final static String SCALE_ACTIVITY_ONDEMAND_CLASSNAME = "com.brideto.cashbox.addon2.scale.ScaleSunmiS2OnDemandActivity";
    private final static String SCALE_ACTIVITY_PERSISTENT_CLASSNAME = "com.brideto.cashbox.addon2.scale.ScaleSunmiS2PersistentActivity";
 
    /**
     * Contexts that currently hold moveToBackgroundBroadcastReceiver. Copy-on-write lets shutdown
     * iterate over a snapshot while unregisterMoveToBackgroundBroadcast removes entries from the
     * live list.
     */
    private final CopyOnWriteArrayList<Context> moveToBackgroundRegisteredContexts = new CopyOnWriteArrayList<>();
    /**
     * The one context that holds scaleBroadcastReceiver, or null when the receiver is registered
     * nowhere.
     */
    private Context receiverContext = null;
    private ScaleController.WeighingCallback extListener = null;
    /**
     * Set true only after a start intent is delivered without an exception and set false on the
     * stop paths; it mirrors what this driver last sent, not a state reported back by the add-on.
     */
    private boolean isScaleRunning = false;
    /**
     * At most one error notification is kept: a new one is created only while this is null, and a
     * successful start or shutdown dismisses it.
     */
    private Notification2 notInstalledNotification = null;

    /**
     * Receives readings on the result action and hands them to the current listener; currency is
     * only logged, not forwarded.
     */
    private final BroadcastReceiver scaleBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            double weightGross = intent.getDoubleExtra("weightGross", 0.0);
            double weightTare = intent.getDoubleExtra("weightTare", 0.0);
            double weightNet = intent.getDoubleExtra("weightNet", 0.0);
            WeightSource tareType = WeightSource.parse(intent.getStringExtra("tareType"));
            String quantityUnit = intent.getStringExtra("quantityUnit");
            // A null unit or currency becomes an empty string, so neither the log line nor the
            // listener sees null.
            if (quantityUnit == null) {
                quantityUnit = "";
            }
            double singlePrice = intent.getDoubleExtra("singlePrice", 0.0);
            double totalPrice = intent.getDoubleExtra("totalPrice", 0.0);
            String currency = intent.getStringExtra("currency");
            if(currency == null) {
                currency = "";
            }
            boolean isNegative = intent.getBooleanExtra("isNegative", false);
            // Missing extras fall back to defaults, and isError defaults to true, so a broadcast
            // without that extra is reported as an error reading.
            boolean isError = intent.getBooleanExtra("isError", true);
            boolean isFinal = intent.getBooleanExtra("isFinal", false);
            
            AppLog.debugTagged("Speedy", "ScaleDriverNativeSunmiS2.broadcastReceiver: Brutto: " + weightGross + quantityUnit + ", Tara: " + weightTare + quantityUnit + ", Netto: " + weightNet + quantityUnit + ", Einzelpreis: " + singlePrice + currency + ", Gesamtpreis: " + totalPrice + currency + ", isNegative: " + isNegative + ", isError: " + isError + ", isFinal: " + isFinal);
            // The listener is read at delivery time, so a reading that arrives after stopWeighing
            // or disableScale cleared it is only logged as a warning.
            if(getExtListener() != null) {
                getExtListener().onWeighed(weightGross, weightTare, weightNet, tareType, quantityUnit, singlePrice, totalPrice, isNegative, isError, isFinal);
            } else {
                AppLog.warnTagged("Speedy", "ScaleDriverNativeSunmiS2.broadcastReceiver: no ScaleDriverListener_IF listener registered!");
            }
        }
    };

    /**
     * A single instance serves every registered context; as a static nested class it keeps no
     * reference to this driver.
     */
    private final BroadcastReceiver moveToBackgroundBroadcastReceiver = new MoveToBackgroundReceiver();
    
    public ScaleDriverNativeSunmiS2(String deviceDriverName) {
        super(deviceDriverName);
    }

    private WeighingCallback getExtListener() {
        return extListener;
    }

    /**
     * Starts a weighing for one product: it moves the result receiver to the given context, stores
     * the listener, then starts the add-on activity with the product data and asks it to stay in
     * front until a final reading.
     */
    @Override
    public void weighProduct(final Context context, final WeighingCallback extListener, final String currency,
            final String quantityUnit, final String productName, final String productNumber, final double pricePerUnit,
            final double vatPercent, final int isVatInclusive) {
        String priceInfoText = "";
        // isVatInclusive 1 yields the inclusive label, 2 the additional label, and any other value
        // an empty text; for example 1 with vatPercent 7 gives the inclusive label, the percentage
        // formatted by Utility.formatRounded with two places, "%" and the VAT label.
        switch (isVatInclusive) {
            case 1:
                priceInfoText = context.getString(R.string.lbl_inclusive) + " " + Utility.formatRounded(vatPercent, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + context.getString(R.string.lbl_VAT);
                break;
            case 2:
                priceInfoText = context.getString(R.string.lbl_additionally) + " " + Utility.formatRounded(vatPercent, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + context.getString(R.string.lbl_VAT);
                break;
        }

        // unregister previous receiver, if necessary first
        if(receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            receiverContext = null;
        }
        // register the broadcast receiver for new receiver context
        //
        registerBroadcastEvents(context);
        // save receiver context for later
        receiverContext = context;
        // The listener is stored before the start intent is sent because sendStartIntent reports a
        // failed start through the extListener field, so this caller receives that error reading.
        this.extListener = extListener;

        // register, if not already done, for the move to background broadcast
        //
        registerMoveToBackgroundBroadcast(context);
        
        Intent i = getLaunchIntent(context);
        i.setAction("com.brideto.cashbox.scale.start");
        // Only weighProduct sets this flag; enableScale sends the same start action without it.
        i.putExtra("stayInForegroundUntilFinal", true);
        i.putExtra("currency", currency);
        i.putExtra("quantityUnit", quantityUnit);
        i.putExtra("productText", productName);
        i.putExtra("singlePrice", pricePerUnit);
        i.putExtra("priceInfoText", priceInfoText);
        i.putExtra("productTare", productNumber);
        sendStartIntent(context, i);
        // enable more space for dual display setups
        setupCustomerDisplay(true);
    }

    /**
     * Sends new product data to a running add-on without starting an activity; the broadcast still
     * carries every settings extra from getLaunchIntent.
     */
    @Override
    public void updateProductData(final Context context, final String currency, final String quantityUnit, final String productName, final String productNumber, final double pricePerUnit,
            final double vatPercent, final int isVatInclusive) {
        String priceInfoText = "";
        switch (isVatInclusive) {
            case 1:
                priceInfoText = context.getString(R.string.lbl_inclusive) + " " + Utility.formatRounded(vatPercent, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + context.getString(R.string.lbl_VAT);
                break;
            case 2:
                priceInfoText = context.getString(R.string.lbl_additionally) + " " + Utility.formatRounded(vatPercent, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + context.getString(R.string.lbl_VAT);
                break;
        }

        Intent i = getLaunchIntent(context);
        // clear the component so the intent is sent as a broadcast
        i.setComponent(null);
        i.setAction("com.brideto.cashbox.scale.configurationBroadcast");
        i.putExtra("currency", currency);
        i.putExtra("quantityUnit", quantityUnit);
        i.putExtra("productText", productName);
        i.putExtra("singlePrice", pricePerUnit);
        i.putExtra("priceInfoText", priceInfoText);
        i.putExtra("productTare", productNumber);
        sendConfigurationBroadcast(context, i);
    }
    
    /**
     * Asks the add-on to finish the current weighing but keeps the result receiver and listener,
     * so a final reading can still arrive; the intent is built fresh, without the settings extras
     * of getLaunchIntent.
     */
    @Override
    public void finishWeighing(final Context context, boolean showLastWeight) {
        Intent i = new Intent();
        i.setClassName(AppConfig.getAddon2Package(), getActivityName());
        i.setAction("com.brideto.cashbox.scale.finishWeighing");
        // The flag is inverted: showLastWeight true sends saveLastWeight false, and false sends
        // true; stopWeighing and disableScale invert it the same way.
        i.putExtra("saveLastWeight", !showLastWeight);
        sendStartIntent(context, i);
    }
    
    /**
     * The stop intent is sent before the receivers and listener are released, so a failed delivery
     * still reports its error reading to the current listener.
     */
    @Override
    public void stopWeighing(final Context context, boolean showLastWeight) {
        Intent i = new Intent();
        i.setClassName(AppConfig.getAddon2Package(), getActivityName());
        i.setAction("com.brideto.cashbox.scale.stopWeighing");
        i.putExtra("saveLastWeight", !showLastWeight);
        sendStartIntent(context, i);

        // unregister for the move to background broadcast
        //
        unregisterMoveToBackgroundBroadcast(context);

        if(receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            receiverContext = null;
        }

        this.extListener = null;
    }
    
    /**
     * Unlike stopWeighing, this sends the hide action through sendStopIntent, which also clears
     * the running flag and reverts the customer display split before delivery.
     */
    @Override
    public void disableScale(final Context context, boolean showLastWeight) {
        Intent i = new Intent();
        i.setClassName(AppConfig.getAddon2Package(), getActivityName());
        i.setAction("com.brideto.cashbox.scale.stopWeighingAndHide");
        i.putExtra("saveLastWeight", !showLastWeight);
        sendStopIntent(context, i);
        isScaleRunning = false;

        // unregister always for the move to background broadcast
        //
        unregisterMoveToBackgroundBroadcast(context);

        if(receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            receiverContext = null;
        }
        this.extListener = null;

        // revert additional space for dual display setups
        setupCustomerDisplay(false);
    }
    
    /**
     * Starts the add-on with the settings extras and the currency only; it registers no result
     * receiver and sets no listener, since only weighProduct does that.
     */
    @Override
    public void enableScale(Context context, String currency) {
        // register for the move to background broadcast
        //
        registerMoveToBackgroundBroadcast(context);
        Intent i = getLaunchIntent(context);
        i.setAction("com.brideto.cashbox.scale.start");
        i.putExtra("currency", currency);
        sendStartIntent(context, i);
        // enable more space for dual display setups
        setupCustomerDisplay(true);
    }

    @Override
    protected void connect(boolean connect) {
        // no action needed here
    }

    /**
     * Releases every receiver registration this driver made, sends the quit action to the add-on
     * and removes any error notification.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        // Each context still in the list is released, not only the current receiver context.
        for(Context context : moveToBackgroundRegisteredContexts) {
            unregisterMoveToBackgroundBroadcast(context);
        }
        // The quit intent is sent from the receiver context when one exists, otherwise from the
        // application context.
        if(receiverContext != null) {
            unregisterBroadcastEvents(receiverContext);
            shutDownScale(receiverContext);
            receiverContext = null;
            this.extListener = null;
        } else {
            shutDownScale(ContextManager.getApplicationContext());
        }
        // revert additional space for dual display setups
        setupCustomerDisplay(false);

        if(notInstalledNotification != null) {
            NotificationManager2.getInstance().dismiss(notInstalledNotification);
            notInstalledNotification = null;
        }
    }

    /**
     * Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK,
     * which applies to the application context that shutdown passes in.
     */
    private void shutDownScale(Context context) {
        Intent i = new Intent();
        i.setClassName(AppConfig.getAddon2Package(), getActivityName());
        i.setAction("com.brideto.cashbox.scale.quit");
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        sendStopIntent(context, i);
        isScaleRunning = false;
    }

    /**
     * True when the configured customer display driver type equals the address label of the
     * NATIVE_SUNMI2 type.
     */
    private static boolean customerDisplayEnabled() {
        return Setting.CUSTOMER_DISPLAY_DRIVER_TYPE.getValue().equals(CustomerDisplayDriverType.NATIVE_SUNMI2.getAddressLabel());
    }
    /**
     * Dual mode needs both that customer display and scale display mode 1, the same mode that
     * selects the persistent activity.
     */
    private static boolean dualCustomerDisplayEnabled() {
        return customerDisplayEnabled() && scaleAlwayEnabled();
    }
    private static boolean scaleAlwayEnabled() {
        return (Setting.SCALE_DISPLAY_MODE.getIntValue() == 1);
    }

    /**
     * Delivery is limited to receivers that hold the QUERY_SCALE permission.
     */
    private void sendConfigurationBroadcast(Context context, Intent i) {
        context.sendBroadcast(i, "com.brideto.cashbox.permission.QUERY_SCALE");
    }

    /**
     * Starts the add-on activity and keeps the running flag and the error notification in step
     * with the outcome; any failure ends with a synthetic error reading to the listener.
     */
    private void sendStartIntent(Context context, Intent i) {
        try {
            AppLog.debug("ScaleDriverNativeSunmiS2.sendStartIntent: start activity '" + i.getComponent() + "' with action '" + i.getAction() + "'.");
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity to the
            // front instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
            isScaleRunning = true;
            if(notInstalledNotification != null) {
                NotificationManager2.getInstance().dismiss(notInstalledNotification);
                notInstalledNotification = null;
            }
        } catch (ActivityNotFoundException e) {
            AppLog.errorThrowable("ScaleDriverNativeSunmiS2.sendStartIntent: activity " + i.getComponent() + " not found.", e);
            // Only the first failure builds a notification; later failures keep the one already
            // shown until a start succeeds or shutdown runs.
            if(notInstalledNotification == null) {
                PackageManager pm = context.getPackageManager();
                try {
                    // The package lookup tells a missing add-on from an outdated one:
                    // NameNotFoundException means it is not installed.
                    PackageInfo packageInfo = pm.getPackageInfo(AppConfig.getAddon2Package(), 0);
                    long versionCode = 0;
                    // getLongVersionCode exists from API 28 (P); older versions read the int
                    // versionCode field instead.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        versionCode = packageInfo.getLongVersionCode();
                    } else {
                        versionCode = packageInfo.versionCode;
                    }
                    // Below 102000 the add-on counts as outdated; for example an installed code of
                    // 101500 gets the not-up-to-date text, while a code at or above the threshold
                    // creates no notification here.
                    if (versionCode < 102000L) {
                        // Warn user, that the scale addon is installed but not up to date
                        notInstalledNotification = getErrorNotification(context,
                                context.getString(R.string.lbl_connection_error) + "\n" +
                                        context.getString(R.string.lbl_scaleAddonNotUpToDate));
                        NotificationManager2.getInstance().replace(notInstalledNotification);
                    }
                } catch (PackageManager.NameNotFoundException nnfe) {
                    // Warn user, that the scale addon is not installed
                    notInstalledNotification = getErrorNotification(context,
                            context.getString(R.string.lbl_connection_error) + "\n" +
                            context.getString(R.string.lbl_scaleAddonNotInstalled));
                    NotificationManager2.getInstance().replace(notInstalledNotification);
                }
            }
            // The synthetic reading has all weights and prices at zero, WeightSource.NONE, an
            // empty unit, isError true and isFinal true, so the listener sees a finished, failed
            // weighing.
            if(extListener != null) {
                extListener.onWeighed(0, 0, 0, WeightSource.NONE, "", 0, 0, false, true, true);
            }
        } catch (Exception e) {
            AppLog.errorThrowable("ScaleDriverNativeSunmiS2.sendStartIntent: failed.", e);
            // Any other failure puts the exception class and message into the notification text.
            if(notInstalledNotification == null) {
                notInstalledNotification = getErrorNotification(context,
                        context.getString(R.string.lbl_connection_error) + "\n" +
                        e.getClass() + " " +  e.getMessage());
                NotificationManager2.getInstance().replace(notInstalledNotification);
            }
            if(extListener != null) {
                extListener.onWeighed(0, 0, 0, WeightSource.NONE, "", 0, 0, false, true, true);
            }
        }
    }

    /**
     * The running flag and the customer display are reset before the intent is sent, so they read
     * as stopped even when delivery fails; failures send the same synthetic error reading but
     * create no notification.
     */
    private void sendStopIntent(Context context, Intent i) {
        isScaleRunning = false;
        // revert additional space for dual display setups
        setupCustomerDisplay(false);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            AppLog.errorThrowable("ScaleDriverNativeSunmiS2.sendStopIntent: activity " + i.getComponent() + " not found.", e);
            if(extListener != null) {
                extListener.onWeighed(0, 0, 0, WeightSource.NONE, "", 0, 0, false, true, true);
            }
        } catch (Exception e) {
            AppLog.errorThrowable("ScaleDriverNativeSunmiS2.sendStopIntent: failed.", e);
            if(extListener != null) {
                extListener.onWeighed(0, 0, 0, WeightSource.NONE, "", 0, 0, false, true, true);
            }
        }
    }
    
    /**
     * Builds the explicit start intent with the current settings, the customer display layout and
     * the theme; every call reads the settings afresh.
     */
    private static Intent getLaunchIntent(Context context) {
        Intent i = new Intent();
        i.setClassName(AppConfig.getAddon2Package(), getActivityName());
        i.putExtra("isFullscreen", Setting.ENABLE_FULLSCREEN.getBoolean());
        i.putExtra("fixTareConfig", Setting.SCALE_FIX_TARE_CONFIG.getValue());
        i.putExtra("setTareEnabled", Setting.SCALE_SET_TARE_ENABLED.getBoolean());
        i.putExtra("resetTareEnabled", Setting.SCALE_RESET_TARE_ENABLED.getBoolean());
        i.putExtra("manualTareEnabled", Setting.SCALE_MANUAL_TARE_ENABLED.getBoolean());
        i.putExtra("soundVolumeError", Setting.AUDIO_VOLUME_ERROR_SOUND.getIntValue());
        i.putExtra("appInfoText", context.getString(AppConfig.getAppNameRes()) + ", " + context.getString(AppConfig.getFooterCopyrightRes()));

        i.putExtra("customerDisplayEnable", customerDisplayEnabled());
        Setting customerDisplayBackgroundSetting = Setting.CUSTOMER_DISPLAY_BACKGROUND;
        // A null or empty background setting adds no background extra.
        if(customerDisplayBackgroundSetting.getValue() != null && customerDisplayBackgroundSetting.getValue().length() > 0) {
            if(customerDisplayBackgroundSetting.getValue().startsWith("file:///android_asset/")) {
                // asset files are handed over through the assets content provider
                i.putExtra("customerDisplayBackground", "content://" + AssetsFileProvider.getAuthority(context) + "/" + customerDisplayBackgroundSetting.getValue().substring(22));
            } else {
                i.putExtra("customerDisplayBackground", customerDisplayBackgroundSetting.getValue());
            }
        }

        // In dual mode this 0.4 with top gravity pairs with the 0.6 and bottom gravity that
        // setupCustomerDisplay passes to CustomerDisplayManager.
        if(dualCustomerDisplayEnabled()) {
            i.putExtra("customerDisplayHeightPercentage", 0.4f);
            i.putExtra("customerDisplayGravity", Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        } else {
            i.putExtra("customerDisplayHeightPercentage", 1.0f);
            // Promotion images count as configured only when the directory setting is non-empty
            // and the cycle is above zero seconds; the display is then 68% wide and right-aligned,
            // leaving the left 32% uncovered.
            if(Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH.getValue().length() > 0 && Setting.CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS.getIntValue() > 0) {
                i.putExtra("customerDisplayGravity", Gravity.RIGHT | Gravity.TOP);
                i.putExtra("customerDisplayWidthPercentage", 0.68f);
            } else {
                i.putExtra("customerDisplayGravity", Gravity.CENTER);
                i.putExtra("customerDisplayWidthPercentage", 1.0f);
            }
        }

        final int themeId = UiUtils.getThemeResId(context);
        // A value of 0 means no theme resource, so no theme extra is sent.
        if (themeId != 0) {
            i.putExtra("themeId", themeId);
        }
        return i;
    }

    /**
     * Display mode 1 selects the persistent activity and any other value the on-demand one; the
     * mode is read on each call, so a changed setting redirects later intents.
     */
    private static String getActivityName() {
        return scaleAlwayEnabled() ? SCALE_ACTIVITY_PERSISTENT_CLASSNAME : SCALE_ACTIVITY_ONDEMAND_CLASSNAME;
    }

    /**
     * Each call creates a new notification with a random UUID id, the scale icon and title, and an
     * action that leads to the peripheral settings.
     */
    private static Notification2 getErrorNotification(Context context, String message) {
        return new Notification2(UUID.randomUUID().toString(), 30,
                true, DateTime.now(), R.drawable.scale, context.getString(R.string.lbl_scale), message,
                uiContext -> {
            // open the peripheral settings if allowed, otherwise show a warning toast
            if(LicenseManager.hasFeature(LicenseManager.Feature.SCALE) && User.getLoggedIn().hasPermission(SettingsMenuItem.BASICSETTINGS, AccessLevel.ALLOWED)) {
                uiContext.startActivity(new Intent(uiContext, PeripheralActivity.class));
            } else {
                // The "$1" placeholder in the no-permission text is replaced by the peripheral
                // devices label.
                ToastHelper.showMessageText(uiContext, uiContext.getString(R.string.lbl_noPermissionFor).replace("$1", uiContext.getString(
                        R.string.lbl_peripheralDevices)));
            }
        }, R.string.lbl_peripheralDevices, null);
    }

    /**
     * The scale part of the customer display is switched on only when enabling in dual mode; every
     * other call, including enable outside dual mode, switches it off with zero sizes and gravity.
     */
    private static void setupCustomerDisplay(boolean enable) {
        if(enable && dualCustomerDisplayEnabled()) {
            // enable more space for scale application
            CustomerDisplayManager.getInstance().setScaleDisplayEnabled(true, 0.6f, 1.0f, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        } else {
            // revert additional space for scale application
            CustomerDisplayManager.getInstance().setScaleDisplayEnabled(false, 0.0f, 0.0f, 0);
        }

    }

    /**
     * The receiver listens only for the result action, and registration errors are only logged.
     */
    private void registerBroadcastEvents(Context context) {
        try {
            IntentFilter inetntFilter = new IntentFilter("com.brideto.cashbox.scale.resultBroadcast");
            // register the receiver as not exported
            Utility.registerNotExportedReceiver(context, scaleBroadcastReceiver, inetntFilter);
        } catch (Exception e) {
            AppLog.warnThrowable("ScaleDriverNativeSunmiS2.registerBroadcastEvents: failed.", e);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered on
     * that context; the catch turns that into a warning.
     */
    private void unregisterBroadcastEvents(Context context) {
        try {
            context.unregisterReceiver(scaleBroadcastReceiver);
        } catch (Exception e) {
            AppLog.warnThrowable("ScaleDriverNativeSunmiS2.unregisterBroadcastEvents: failed (this is probably not a problem).", e);
        }
    }

    /**
     * addIfAbsent returns true only for a context not yet in the list, so repeated calls with the
     * same context register the receiver once.
     */
    private void registerMoveToBackgroundBroadcast(Context context) {
        try {
            if(moveToBackgroundRegisteredContexts.addIfAbsent(context)) {
                IntentFilter inetntFilter = new IntentFilter("com.brideto.cashbox.scale.MoveToBackground");
                // register the receiver as not exported
                Utility.registerNotExportedReceiver(context, moveToBackgroundBroadcastReceiver, inetntFilter);
            }
        } catch (Exception e) {
            AppLog.warnThrowable("ScaleDriverNativeSunmiS2.registerMoveToBackground: failed.", e);
        }
    }

    /**
     * The context leaves the list first, so it is removed even when unregistering throws; an
     * IllegalArgumentException, thrown for a context without this receiver, only logs a warning.
     */
    private void unregisterMoveToBackgroundBroadcast(Context context) {
        try {
            moveToBackgroundRegisteredContexts.remove(context);
            context.unregisterReceiver(moveToBackgroundBroadcastReceiver);
        } catch (IllegalArgumentException iae) {
            // the receiver was not registered for this context
            AppLog.warn("ScaleDriverNativeSunmiS2.unregisterMoveToBackground: context has no registered receiver.");
        } catch (Exception e) {
            AppLog.errorThrowable("ScaleDriverNativeSunmiS2.unregisterMoveToBackground: failed.", e);
        }
    }

    @Override
    public boolean isScaleRunning() {
        return isScaleRunning;
    }
    
    /**
     * On a move-to-background request this brings to the front the first task of this app that has
     * a top activity and stops there. Below API 23 (M) the loop skips every task, so the request
     * ends in the error log, as it does when no task has a top activity.
     */
    private static class MoveToBackgroundReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("ScaleDriverNativeSunmiS2.moveToBackgroundBroadcastReceiver: Request received.");
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
                for(ActivityManager.AppTask appTask : appTaskList) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(appTask.getTaskInfo().topActivity != null) {
                            activityManager.moveTaskToFront(appTask.getTaskInfo().id, 0);
                            return;
                        }
                    }
                }
            }
            AppLog.error("ScaleDriverNativeSunmiS2.moveToBackgroundBroadcastReceiver: Request could not be executed.");
        }
    }
}
