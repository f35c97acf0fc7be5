/*
 * Holds the app's license state in static fields and keeps it in step with a license server.
 * reloadLicense parses the license JSON kept in settings and checks it against a keyed SHA-512
 * checksum. From that data it derives the status code, contract texts, feature levels and licensed
 * version; saveLicense writes the data and checksum back. checkLicenseOnline sends a GET request
 * with device details, stores the returned license object, saves and reloads it, and then notifies
 * the registered listeners. Separately, one-hour demo periods grant features on top of the
 * license; a Handler ends them, or isDemoActive ends them lazily.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.ui2.HtmlDialogs;
import app.ui2.ToastHelper;
import app.util.JsonHelper;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.general.DemoEndedDialogActivity;

import app.network.NetworkManager;
import app.network.NetworkRequest;

import java.util.HashMap;



import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Every field and method is static, so all callers in the process share one license state and one
 * set of listeners.
 */
public abstract class LicenseManager {

    /**
     * Result of getLabels. statusCode is 10 when the data is missing, has no key, has the wrong
     * namespace or is outside its dates; otherwise it is the server's licenseStatus value.
     * statusMessage holds localized text with any user message and HTTP error appended.
     */
    public static class LicenseStatus {
        public int statusCode = 0;
        public String statusMessage = "";
    }

    /**
     * Holds only the three strings that getLicensedDevices parses from the license's deviceList;
     * the BaseEntity members are stubs that return null or 0.
     */
    public static class LicenseDevice extends BaseEntity {
        public String appUuid = "";
        public String deviceId = "";
        public String deviceDesc = "";

        @Override
        public String getLabel() {
            return null;
        }

        @Override
        public RecordType getEntityType() {
            return null;
        }

        @Override
        public long getId() {
            return 0;
        }
    }

    /**
     * Sent lowercased as the action query parameter, so UPGRADE_AND_ACTIVATE becomes
     * upgrade_and_activate.
     */
    private enum LicenseAction {
        ACTIVATE, UPGRADE_AND_ACTIVATE, DEACTIVATE, CHECK, DETERMINE_AND_UPGRADE_AND_ACTIVATE
    }

    /**
     * Constants are listed in descending versionCode order, which reloadLicense relies on when it
     * takes the first version whose code the licensed level reaches. The codes mix two schemes
     * (40300000 for 4.3 but 400000 for 4.0), yet the numeric order still holds, because 40100000
     * is greater than 400000.
     */
    public enum LicenseVersion {
        // VERSION_HIGHEST resolves to the version code of the installed app
        VERSION_HIGHEST(-1, null, "2024"),

        VERSION_4_3(40300000, "4.3", "2024"),
        VERSION_4_2(40200000, "4.2", "2024"),
        VERSION_4_1(40100000, "4.1", "2024"),
        VERSION_4_0(400000, "4.0", "2023"),
        VERSION_3_7(307000, "3.7", "2021"),
        VERSION_3_6(306000, "3.6", "2019"),
        VERSION_3_5(305000, "3.5", "2019"),
        VERSION_3_4(304000, "3.4", "2018"),
        VERSION_3_3(303000, "3.3", "2017"),
        VERSION_BASE(100000, "1.0", "2013");

        /**
         * The fields are not final because VERSION_HIGHEST replaces its -1 and null placeholders
         * with the installed app's values on first access and keeps them afterwards.
         */
        private int versionCode;
        private String versionName;
        private String versionYear;

        LicenseVersion(int versionCode, String versionName, String versionYear) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.versionYear = versionYear;
        }

        /**
         * The -1 check makes the lookup of the installed version code run once; later calls return
         * the cached value.
         */
        public int getVersionCode() {
            if (this == VERSION_HIGHEST && versionCode == -1) {
                versionCode = LicenseManager.getCurrentVersionCode();
            }
            return versionCode;
        }

        public String getVersionName() {
            // A null name marks the unresolved placeholder; it is filled once from
            // getCurrentVersionName.
            if (this == VERSION_HIGHEST && versionName == null) {
                versionName = LicenseManager.getCurrentVersionName();
            }
            return versionName;
        }

        /**
         * Compares numeric codes only. For example, VERSION_4_1.isAtLeast(VERSION_4_0) compares
         * 40100000 >= 400000 and gives true.
         */
        public boolean isAtLeast(LicenseVersion version) {
            return getVersionCode() >= version.getVersionCode();
        }
    }

    /**
     * featureCode is both the key read from the license JSON in reloadLicense and the key under
     * which featureLevels stores the level.
     */
    public enum Feature {
        EDITION("feature_Edition", R.string.lbl_feature_Cashbox),
        SCALE("feature_Scale", R.string.lbl_feature_Scale),
        USER_MANAGEMENT("feature_UserMgmt", R.string.lbl_feature_UserMgmt),
        NETWORK("feature_Network", R.string.lbl_feature_Network),
        BALANCE("feature_Balance", R.string.lbl_feature_Balance),
        PAYMENT("feature_Payment", R.string.lbl_feature_Payment),
        CLOUDSIGNATURE("feature_Cloudsignature", R.string.lbl_feature_Cloudsignature);

        private final String featureCode;
        private final int featureLabelRes;

        Feature(String featureCode, int featureLabelRes) {
            this.featureCode = featureCode;
            this.featureLabelRes = featureLabelRes;
        }

        static String getFeatureCode(Feature feature) {
            return feature.featureCode;
        }

        public int getLabelResId() {
            return featureLabelRes;
        }
    }

    /**
     * valueChanged is true only after a successful server check that changed the status code;
     * every other notification in this class passes false.
     */
    public interface LicenseStatusListener {
        void onLicenseStatusChanged(boolean valueChanged);
    }

    /**
     * One active demo entry. The list holds at most one per Feature, because startDemoFeature
     * updates an existing entry instead of adding a second one.
     */
    protected static class FeatureDemo {
        public Feature feature;
        public int level;
    }

    /**
     * Prints a Period as two-digit hours, minutes and seconds joined by colons, for example 0 h 5
     * min 3 s as 00:05:03. showDemoInfo uses it for the remaining demo time.
     */
    public static final PeriodFormatter TIME_FORMATTER = new PeriodFormatterBuilder()
            .printZeroIfSupported().minimumPrintedDigits(2).appendHours()
            .appendSeparator(":")
            .appendMinutes().printZeroIfSupported().minimumPrintedDigits(2)
            .appendSeparator(":")
            .appendSeconds().minimumPrintedDigits(2).toFormatter();


    /**
     * Stays VERSION_BASE until reloadLicense derives a version from licensedVersionCode.
     */
    private static LicenseVersion licensedVersion = LicenseVersion.VERSION_BASE;
    private static LicenseStatus licenseStatus = new LicenseStatus();
    private static String contractTypeText = "";
    private static String contractTypeTextLong = "";
    /**
     * First character of the license's contractCategory string, with 'N' when the key is absent.
     */
    private static char contractCategory = 'N';

    private static String messageToUser = "";
    /**
     * The "license not active" notification. It is kept so that reloadLicense adds it only once
     * and can dismiss it when the license becomes active.
     */
    private static Notification2 activeNotification;
    /**
     * Created by the first startDemoFeature and dismissed by removeDemoFeature once no demo
     * feature is left.
     */
    private static Notification2 demoNotification;
    /**
     * Raw list of LicenseStatusListener. Notifications always iterate over a copy, so a listener
     * may add or remove itself during the callback.
     */
    protected static List statusListeners;
    /**
     * Maps feature code to level. reloadLicense fills it for every Feature, using 0 when the
     * license lacks the key.
     */
    private static Map featureLevels = new HashMap();
    /**
     * Key mixed into the SHA-512 checksum by JsonHelper.hashObject. saveLicense and reloadLicense
     * must use the same value, or every stored license fails the comparison and is dropped.
     */
    private static String licenseChecksumKey = "LICENSE_CHECKSUM_KEY_PLACEHOLDER";
    /**
     * Null when nothing is stored, when parsing fails or when the checksum does not match.
     */
    protected static JSONObject licenseData;
    private static Handler demoHandler = null;
    /**
     * True while a demo-ended runnable is posted on demoHandler; it guards the removeCallbacks
     * calls.
     */
    private static boolean demoRunning = false;
    /**
     * Client time at the last startDemoFeature. The one-hour demo window is measured from this
     * value.
     */
    private static DateTime demoStartTime = null;
    private static List demoFeatures;
    /**
     * Stays true for the whole online check, including the wait for an async response, so a second
     * call during a request returns at once.
     */
    protected static boolean licenseCheckRunning;
    protected static int httpStatus = HttpURLConnection.HTTP_OK;
    /**
     * Text of the last failed server exchange, cleared at the start of each response. getLabels
     * appends it to the status message.
     */
    protected static String httpErrorMessage = "";

    static {
        // init the class
        demoFeatures = new ArrayList();
        statusListeners = new ArrayList();
        licenseCheckRunning = false;
        // Runs at class load, so the getters reflect the stored license before any caller reads
        // them.
        reloadLicense();
    }


    public static String getDeviceId() {
        // Decimal text of the absolute ANDROID_ID hash from getAndroidIdHashCode. It is sent to
        // the server as deviceID.
        return Long.toString(getAndroidIdHashCode(ContextManager.getContext()));
    }

    public static long getAndroidIdHashCode(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Math.abs of the 32-bit String hash, so the same ANDROID_ID always yields the same
        // number.
        return Math.abs(androidId.hashCode());
    }


    /**
     * Returns an empty list when there is no license data. A parse error is logged, and the
     * devices read before the error are still returned.
     */
    public static List getLicensedDevices(boolean onlyValidDevices) {
        List result = new ArrayList();
        if (licenseData == null) {
            return result;
        }
        try {
            JSONArray deviceJsonArray = licenseData.optJSONArray("deviceList");
            if (deviceJsonArray != null) {
                for (int i = 0; i < deviceJsonArray.length(); i++) {
                    JSONObject deviceJson = deviceJsonArray.getJSONObject(i);
                    // With onlyValidDevices set, only devices whose licenseStatus is at least 40
                    // are kept, the same threshold that isLicensed uses; a missing status counts
                    // as 0.
                    if ( !onlyValidDevices || deviceJson.optInt("licenseStatus", 0) >= 40 ) {
                        LicenseDevice device = new LicenseDevice();
                        device.appUuid = JsonHelper.getStringOrDefault(deviceJson, "appUUID", "");
                        device.deviceId = JsonHelper.getStringOrDefault(deviceJson, "deviceID", "");
                        device.deviceDesc = JsonHelper.getStringOrDefault(deviceJson, "deviceDesc", "");
                        result.add(device);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Error parsing license JSON. " + e.getClass().toString() + " " + e.getMessage());
        }

        return result;
    }

    public static String getDeviceSerial() {
        String serialValue = Build.SERIAL;
        // Build.SERIAL reports "unknown" when the value is unavailable, so that value counts as no
        // serial.
        if (serialValue != null && serialValue.length() > 0 && !serialValue.equals("unknown")) {
            return serialValue;
        }
        // fall back to Build.getSerial() on newer Android versions
        try {
            // Build.getSerial exists only from Android O. It can throw without the phone-state
            // permission; any exception is swallowed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialValue = Build.getSerial();
            }
            if (serialValue != null && serialValue.length() > 0) {
                return serialValue;
            }
        } catch (Exception ex) {
            // ignore. Do nothing.
        }
        // last resort: serial provider

        try {
            // Third source. Its exceptions are ignored, and an empty string comes back when none
            // of the three sources gives a value.
            serialValue = y1.b_2.b();
            if (serialValue != null && serialValue.length() > 0) {
                return serialValue;
            }
        } catch (Exception ex) {
            // ignore. Do nothing.
        }
        return "";
    }

    /**
     * Linear search through the demo entries; returns 0 when the feature has no demo entry.
     */
    public static int getDemoLevel(Feature feature) {
        int result = 0;
        for (FeatureDemo f : (List<FeatureDemo>) demoFeatures) {
            if (f.feature == feature) {
                result = f.level;
                break;
            }
        }
        return result;
    }


    /**
     * A positive demo level wins over the license. Without one, the level comes from
     * featureLevels, but only when the status code is at least 40 and license data exists;
     * otherwise it is 0.
     */
    public static int getFeatureLevel(Feature feature) {
        if (demoFeatures.size() > 0) {
            int demoLevel = getDemoLevel(feature);
            // A demo entry with level 0 falls through to the licensed level. Such an entry still
            // makes hasFeature return true.
            if (demoLevel > 0) {
                return demoLevel;
            }
        }

        if (getLicenseStatus().statusCode < 40) {
            return 0;
        } else if (licenseData == null || featureLevels == null) {
            return 0;
        } else {
            Integer level = (Integer) featureLevels.get(Feature.getFeatureCode(feature));
            if (level == null) {
                return 0;
            } else {
                return level;
            }
        }
    }


    public static String getDeviceHardwareInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Brand: ").append(Build.BRAND).append(", ");
        sb.append("Device: ").append(Build.DEVICE).append(", ");
        sb.append("Hardware: ").append(Build.HARDWARE).append(", ");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append(", ");
        sb.append("Model: ").append(Build.MODEL).append(", ");
        sb.append("Product: ").append(Build.PRODUCT).append(", ");
        sb.append("Androidversion: ").append(Build.VERSION.RELEASE).append(", ");
        // The supported ABIs are joined with spaces; each other field is followed by a comma.
        sb.append("ABIs: ").append(String.join(" ", Build.SUPPORTED_ABIS));
        return sb.toString();
    }

    public static String getDeviceIdHash() {
        // Uses the raw signed hash passed through Utility.unsignedIntToLong rather than Math.abs,
        // so the result can differ from getDeviceId for the same ANDROID_ID.
        int deviceId = Settings.Secure.getString(ContextManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID).hashCode();
        return Long.toString(Utility.unsignedIntToLong(deviceId));
    }

    public static int getCurrentVersionCode() {
        return Utility.getVersionCode();
    }

    public static String getCurrentVersionName() {
        // Concatenating with an empty string turns a null name into the text "null" instead of
        // passing null on.
        return "" + Utility.getVersionName();
    }


    public static String getHttpErrorMessage() {
        return httpErrorMessage;
    }

    public static char getContractCategory() {
        return contractCategory;
    }


    public static String getContractTypeText() {
        return contractTypeText;
    }


    public static String getContractTypeTextLong() {
        return contractTypeTextLong;
    }


    public static String getAppNamespace() {
        // Sent as appNamespace with every request. getLabels checks it against the
        // licensedAppNamespace prefix.
        return "com.brideto.cashbox.samposone";
    }


    public static String getCustomerAddress() {
        if (licenseData == null) {
            return "";
        } else {
            return JsonHelper.getStringOrDefault(licenseData, "customerAddress", "");
        }
    }


    public static String getLicenseKey() {
        if (licenseData == null) {
            return "";
        } else {
            return JsonHelper.getStringOrDefault(licenseData, "licenseKey", "");
        }
    }


    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }


    public static LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }


    /**
     * When not licensed, the text is the app name followed by the free-edition label.
     */
    public static String getEditionText() {
        if (isLicensed()) {
            return getContractTypeText();
        } else {
            return ContextManager.getContext().getString(AppConfig.getAppNameRes()) + " " +
                    ContextManager.getString(R.string.lbl_editionFree);
        }
    }


    /**
     * While a demo is active every version is granted. Note that isDemoActive may end an expired
     * demo as a side effect.
     */
    public static LicenseVersion getLicensedVersion() {
        if (isDemoActive()) {
            return LicenseVersion.VERSION_HIGHEST;
        } else {
            return licensedVersion;
        }
    }


    /**
     * Returns 0 when there is no license data or the key is absent.
     */
    public static int getMaxDeviceCount() {
        if (licenseData == null) {
            return 0;
        } else {
            return licenseData.optInt("maxDeviceCount", 0);
        }
    }


    public static String getUserMessage() {
        return messageToUser;
    }


    /**
     * Remaining time until one hour after demoStartTime, measured with the synced client time. For
     * example, a demo started at 10:00 and checked at 10:40 gives 20 minutes, which prints as
     * 00:20:00. It returns an empty period when no demo runs.
     */
    public static Period getDemoTimeRemaining() {
        if (isDemoActive() && demoRunning && demoStartTime != null) {
            return new Period(ServerTimeSync.getClientTime(), demoStartTime.plus(3600000L));
        } else {
            return new Period(0L);
        }
    }


    /**
     * Returns null when the key is missing or empty; otherwise the result is whatever
     * Utility.parseDateTime gives for the ISO text.
     */
    public static DateTime getValidFrom() {
        String dateStr = JsonHelper.getStringOrDefault(licenseData, "validFromDateTime", "");
        if (dateStr == null || dateStr.length() <= 0) {
            return null;
        } else {
            return Utility.parseDateTime(dateStr, Utility.ISO_DATE_FORMAT, true);
        }
    }


    public static DateTime getValidTo() {
        String dateStr = JsonHelper.getStringOrDefault(licenseData, "validToDateTime", "");
        if (dateStr == null || dateStr.length() <= 0) {
            return null;
        } else {
            return Utility.parseDateTime(dateStr, Utility.ISO_DATE_FORMAT, true);
        }
    }


    /**
     * Returns -1 when there is no valid-to date. Otherwise it counts whole days from two days ago
     * up to the valid-to date and clamps negative values to 0.
     */
    public static int getDaysRemaining() {
        DateTime licensedUntil = getValidTo();
        if (licensedUntil == null) {
            return -1;
        } else {
            // Starting two days back adds two days. For example, a valid-to date 5 days ahead
            // gives 7, and one 3 days past still gives -1, which is clamped to 0.
            int days = Days.daysBetween(DateTime.now().minusDays(2), licensedUntil).getDays();
            if (days < 0) {
                return 0;
            } else {
                return days;
            }
        }
    }


    public static String getVendorAddress() {
        if (licenseData == null) {
            return "";
        } else {
            return JsonHelper.getStringOrDefault(licenseData, "vendorAddress", "");
        }
    }


    public static String getVendorEmail() {
        if (licenseData == null) {
            return "";
        } else {
            return JsonHelper.getStringOrDefault(licenseData, "vendorEmail", "");
        }
    }


    /**
     * Any demo entry grants the feature, whatever its level. Otherwise the feature needs status 40
     * or above and a stored level greater than 0.
     */
    public static boolean hasFeature(Feature feature) {
        if (demoFeatures.size() > 0 && isDemoFeature(feature)) {
            return true;
        }

        if (getLicenseStatus().statusCode < 40) {
            return false;
        } else if (licenseData == null || featureLevels == null) {
            return false;
        } else {
            Integer level = (Integer) featureLevels.get(Feature.getFeatureCode(feature));
            if (level == null) {
                return false;
            } else {
                return level > 0;
            }
        }
    }


    public static boolean isDemoFeature(Feature feature) {
        for (FeatureDemo f : (List<FeatureDemo>) demoFeatures) {
            if (f.feature == feature) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checked lazily. When the hour has passed, the demo is ended here, and that also notifies the
     * listeners.
     */
    public static boolean isDemoActive() {
        if (demoFeatures.size() == 0) {
            return false;
        } else if (demoStartTime.plus(3600000L).isBeforeNow()) {
            endDemoPeriod();
            return false;
        } else {
            return true;
        }
    }


    /**
     * Uses the absolute difference, so a last-check time more than 90 days in the future also
     * counts as too old. 7776000000 ms = 90 × 24 × 3600000.
     */
    public static boolean isLicenseCheckTooOld() {
        long lastCheck = Setting.LICENSE_LASTCHECKTIMEMILLIS.getLong();
        long now = System.currentTimeMillis();
        long diff = now - lastCheck;
        // 90 days
        if (Math.abs(diff) > 7776000000L) {
            AppLog.warnTagged("Speedy", "LicenseManager.isLastLicenseCheckTooOld: last license check is too old! (last check: " + lastCheck +
                    ", now: " + now + ", diff: " + diff + ")");
            return true;
        } else {
            return false;
        }
    }


    public static boolean isLicensed() {
        // Status 40 (valid, active) and 50 (valid, active, registered) count as licensed.
        return getLicenseStatus().statusCode >= 40;
    }


    public static boolean hasLicenseKey() {
        return getLicenseKey().trim().length() > 0;
    }


    /**
     * Unlocked is any status above 20; that includes 30 (valid but inactive), which isLicensed
     * rejects.
     */
    public static boolean isUnlocked() {
        return getLicenseStatus().statusCode > 20;
    }


    public static boolean isExpiringSoon() {
        // True for 1 to 7 days. Because getDaysRemaining adds two days, a license whose valid-to
        // date is 5 days away (7 remaining) is already expiring soon.
        int daysRemaining = getDaysRemaining();
        return daysRemaining > 0 && daysRemaining <= 7;
    }

    /**
     * activate a license replacing a possibly already activated other one
     *
     * @param licenseKey         the new license-key to activate
     * @param licenseKeyToReplace the value sent to the server as appUUIDReplace
     */
    public static void activateReplacing(String licenseKey, String licenseKeyToReplace) {
        // Always forced, so the 12-hour delay does not apply; the call is always asynchronous.
        checkLicenseOnline(true, LicenseAction.ACTIVATE, licenseKey, licenseKeyToReplace, false);
    }


    private static void showDemoInfo(Context ctx) {
        // The help text's $1 placeholder is replaced with the remaining time in HH:MM:SS form.
        String timeRemaining = getDemoTimeRemaining().toString(TIME_FORMATTER);
        String message = ctx.getString(R.string.helpTxt_editionDemo).replace("$1", timeRemaining);
        HtmlDialogs.showHtmlDialog(ctx, message);
    }

    /**
     * activate a license
     *
     * @param licenseKey the new license-key to activate
     */
    public static void activateLicense(String licenseKey, boolean synchronousCall) {
        // Forced, with no key to replace; synchronousCall chooses between requestSync and
        // requestAsync.
        checkLicenseOnline(true, LicenseAction.ACTIVATE, licenseKey, "", synchronousCall);
    }


    private static void openLicenseScreen(Context ctx) {
        // Opens the license screen only for a logged-in user who may use basic settings; otherwise
        // a toast names the missing permission.
        if (User.getLoggedIn().hasPermission(SettingsMenuItem.BASICSETTINGS, AccessLevel.ALLOWED)) {
            ctx.startActivity(new Intent(ctx, LicenseActivity.class));
        } else {
            ToastHelper.showMessageText(ctx, ctx.getString(R.string.lbl_noPermissionFor).replace("$1",
                    ctx.getString(R.string.lbl_basicSettings)));
        }
    }


    /**
     * adds a status-listener
     *
     * @param statusListener the listener, which will be notified when license-status changed
     */
    public static void addStatusListener(LicenseStatusListener statusListener) {
        // A null listener is logged and ignored rather than stored.
        if (statusListener == null) {
            AppLog.errorTagged("Speedy", "LicenseManager.addOnLicenseStatusChanged: listener is null!");
            return;
        }
        // Duplicates are skipped, so each listener is called once per notification.
        if (statusListeners.contains(statusListener) == false) {
            statusListeners.add(statusListener);
        }
    }

    private static void onNotificationDismissed(String message) {
        // Writes a protocol entry when the user dismisses the user-message notification.
        ProtocolEntry.insert3(RecordType.NONE, -1, "", message + ": " + ContextManager.getString(R.string.lbl_notificationDismissedByUser));
    }

    /**
     * blocks a license-key soon (at most 14 days from now)
     * This is done by modifying the stored licensedata and adding / overriding the valid-to entry.
     */
    public static void blockLicenseKeySoon() {
        // The valid-to date is kept only when it is at most 14 days away. A missing date, or a
        // later one, is replaced by now plus 14 days.
        DateTime licenseValidTo = getValidTo();
        DateTime now = DateTime.now();
        if (licenseValidTo != null) {
            // For example, a valid-to date 30 days ahead gives 30 > 14 and is overwritten, while
            // one 10 days ahead is left as it is.
            int daysUntilValidTo = Days.daysBetween(now, licenseValidTo).getDays();
            if (daysUntilValidTo > 14) {
                AppLog.warnTagged("Speedy", "LicenseManager.blockLicenseKeySoon: current valid-to date is " +
                        Utility.formatDateTime(licenseValidTo, Utility.ISO_DATE_FORMAT) +
                        ". Too far in the future. Override it!");
                licenseValidTo = null;
            }
        }

        if (licenseValidTo == null) {
            DateTime newValidTo = now.plusDays(14);
            // setValidTo saves the data but does not reload it, so the status fields show the new
            // date only after the next reloadLicense.
            setValidTo(newValidTo);
            AppLog.warnTagged("Speedy", "LicenseManager.blockLicenseKeySoon: block license! Set valid-to date to " + Utility.formatDateTime(newValidTo, Utility.ISO_DATE_FORMAT));
        }
    }

    /**
     * loads the data of the current license from the settings and performs checksum validation.
     */
    protected static void reloadLicense() {
        // Keeps the previous message so that a notification is shown only when the stored user
        // message changes.
        String lastMessageToUser = messageToUser;

        try {
            // An empty or malformed setting makes this constructor throw, and the catch block then
            // leaves licenseData null.
            licenseData = new JSONObject(Setting.LICENSE_DATA.getValue());
            // Recomputes the keyed SHA-512 over the parsed JSON and compares it with the checksum
            // stored by saveLicense. On a mismatch the data is dropped.
            String storedLicenseChecksum = JsonHelper.hashObject(licenseData, "SHA-512", licenseChecksumKey);
            if (storedLicenseChecksum.equals(Setting.LICENSE_DATA_CHK.getValue()) == false) {
                AppLog.errorTagged("Speedy", "License checksum violation!!");
                licenseData = null;
            }
            contractTypeText = JsonHelper.getStringOrDefault(licenseData, "contractTypeText", "");
            contractTypeTextLong = JsonHelper.getStringOrDefault(licenseData, "contractTypeTextLong", "");
            String contractCategoryString = licenseData.optString("contractCategory", "N");
            contractCategory = contractCategoryString.charAt(0);

            messageToUser = JsonHelper.getStringOrDefault(licenseData, "messageToUser", "");

            // getLabels reads the messageToUser set just above, so this call must follow that
            // assignment.
            licenseStatus = getLabels();    // depends on messageToUser

            // Every Feature gets an entry, 0 when the license lacks its key, so getFeatureLevel's
            // null checks only matter before the first load.
            for (Feature f : Feature.values()) {
                int featureLevel = licenseData.optInt(Feature.getFeatureCode(f), 0);
                featureLevels.put(Feature.getFeatureCode(f), featureLevel);
            }

            // Ableiten der aktuellen Lizenz-Version aus Lizenz-Level
            licensedVersion = LicenseVersion.VERSION_BASE;
            // A licensedVersionCode of 0 or absent means unlimited and selects VERSION_HIGHEST.
            if (licenseData != null) {
                int licenseVersionLevel = licenseData.optInt("licensedVersionCode", 0);
                if (licenseVersionLevel == 0) {
                    licensedVersion = LicenseVersion.VERSION_HIGHEST; // unbegrenzt
                }
                // Takes the first version, in descending order, whose code the level reaches. For
                // example, a level of 40150000 skips 4.3 and 4.2 and selects VERSION_4_1, unless
                // the installed version code used by VERSION_HIGHEST is itself no greater than the
                // level.
                for (LicenseVersion version : LicenseVersion.values()) {
                    if (licenseVersionLevel >= version.getVersionCode()) {
                        licensedVersion = version;
                        break; // nach erstem Match, da nach Versionscode sortiert
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.errorTagged("Speedy", "Error parsing license JSON '" +
                    Setting.LICENSE_DATA.getValue() + "'. " + ex.getClass().toString() + " " + ex.getMessage());
            licenseData = null;
        }

        // An active license with a key removes the "not active" notification. A key without an
        // active license adds it once. With no key, neither happens.
        if (hasLicenseKey() && isLicensed()) {
            NotificationManager2.getInstance().dismiss(activeNotification);
            activeNotification = null;
        } else if (activeNotification == null && hasLicenseKey()) {
            activeNotification = NotificationManager2.getInstance().addNotificationWithAction(20, true,
                    R.drawable.key, ContextManager.getString(R.string.lbl_licenseNotActiveShort), "",
                    ctx -> openLicenseScreen(ctx), R.string.lbl_license);
        }

        // show a new message on new popup and as event as well.
        // but do not show anything if the string is empty.
        if (messageToUser != null && messageToUser.equals(lastMessageToUser) == false && messageToUser.isEmpty() == false) {
            // Priority 10, not persistent; dismissing it writes a protocol entry through
            // onNotificationDismissed.
            Notification2 n = NotificationManager2.getInstance().addNotificationWithCallback(10, false, R.drawable.email,
                    ContextManager.getString(R.string.lbl_licenseStatusUserMessage), messageToUser,
                    null, 0, msg -> onNotificationDismissed(msg));
            // The protocol entry carries the notification id, so the log line can be matched to
            // the popup.
            ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.lbl_licenseStatusUserMessage) +
                    " (" + n.getId() + "): " + messageToUser);
        }
    }

    /**
     * check license forced or with a check delay of 12 hrs.
     *
     * @param forceCheck true if check action should override stored last check time
     *                   restriction. If true, a new license check is done
     */
    public static void checkLicense(boolean forceCheck) {
        // Not forced, so it runs only when the last check is at least 12 hours old, and it always
        // runs asynchronously.
        requestLicenseAction(forceCheck, LicenseAction.CHECK, getLicenseKey());
    }


    /**
     * A null listener is logged and ignored.
     */
    public static void removeStatusListener(LicenseStatusListener statusListener) {
        if (statusListener == null) {
            AppLog.errorTagged("Speedy", "LicenseManager.removeOnLicenseStatusChanged: listener is null!");
            return;
        }
        if (statusListeners.contains(statusListener)) {
            statusListeners.remove(statusListener);
        }
    }

    /**
     * checks the current license key online.
     */
    public static void checkLicenseKey(boolean forceCheck, boolean synchronousCall) {
        // Re-checks the key that is already stored, with the caller choosing whether to force the
        // check and whether to block.
        String upgradeAndDeviceKey = getLicenseKey();
        checkLicenseOnline(forceCheck, LicenseAction.CHECK, upgradeAndDeviceKey, "", synchronousCall);
    }

    /**
     * stores the license data and its checksum in the settings.
     */
    protected static void saveLicense() {
        // Stores the JSON text together with its keyed checksum, so that reloadLicense accepts it.
        // If serializing or hashing fails, or there is no data, both settings are cleared
        // together.
        if (licenseData != null) {
            try {
                Setting.LICENSE_DATA.setValue(licenseData.toString());
                Setting.LICENSE_DATA_CHK.setValue(JsonHelper.hashObject(licenseData, "SHA-512", licenseChecksumKey));
            } catch (Exception ex) {
                AppLog.errorTagged("Speedy", "Exception when saving license object. " + ex.getClass().toString() + " " + ex.getMessage());
                Setting.LICENSE_DATA.setValue("");
                Setting.LICENSE_DATA_CHK.setValue("");
            }
        } else {
            Setting.LICENSE_DATA.setValue("");
            Setting.LICENSE_DATA_CHK.setValue("");
        }
        // Persists all settings, including both license values.
        Setting.saveAll();
    }

    /**
     * Function to send an online request for license action
     *
     * @param forceCheck   true to ignore the 12 hour check delay
     * @param licenseKey   the license key
     * @param action       the requested action
     */
    private static void requestLicenseAction(boolean forceCheck, LicenseAction action,
                                             String licenseKey) {
        // Asynchronous, with no key to replace.
        checkLicenseOnline(forceCheck, action, licenseKey, "", false);
    }

    /**
     * Updates both the field and the JSON before saving. Because the field already holds the new
     * text, a later reloadLicense finds no change and shows no notification for it.
     */
    public static void setMessageToUser(String newMessageToUser) {
        messageToUser = newMessageToUser;
        try {
            licenseData.put("messageToUser", newMessageToUser);
        } catch (Exception ex) {
            AppLog.warnTagged("Speedy", "LicenseManager.setMessageToUser: failed with " + ex.getClass() + " " + ex.getMessage());
        }
        saveLicense();
    }

    /**
     * sends the license request to the license server and notifies the status listeners about the result.
     */
    private static void checkLicenseOnline(boolean forceCheck, LicenseAction action, String licenseKey,
                                           String oldLicenseKey, boolean synchronousCall) {
        // Re-entrancy guard. A check that is already running, whether waiting on the network or
        // not, makes every further call return without notifying the listeners.
        if (licenseCheckRunning) {
            AppLog.infoTagged("Speedy", "checkLicenseOnline: License check is called, but pevious check is still running. Do nothing.");
            return;
        }
        licenseCheckRunning = true;

        // Each early return below clears licenseCheckRunning first; otherwise no later check could
        // ever start.
        if (forceCheck == false) {
            // skip the check, if the last check was less than 12 hours ago
            long lastCheckTimeMillis = 0;
            try {
                lastCheckTimeMillis = Setting.LICENSE_LASTCHECKTIMEMILLIS.getLong();
            } catch (Exception ex1) { /* ignore and use 0 */ }
            long now = System.currentTimeMillis();
            long diff = now - lastCheckTimeMillis;
            // 43200000 ms is 12 hours. The absolute difference also skips when the stored time
            // lies up to 12 hours in the future. For example, a check 3 hours ago gives 10800000 <
            // 43200000 and returns.
            if (Math.abs(diff) < 43200000L) {
                licenseCheckRunning = false;
                return;
            }
        }

        // Loads and verifies the stored data before the request, so oldStatusCode in the response
        // handler reflects the saved license.
        reloadLicense();    // read stored licenseData to variables, and check integrity by checksum

        boolean networkConnected = NetworkManager.getInstance().isNetworkConnected();
        // Without a network the listeners still get a false notification, so the UI can leave any
        // waiting state.
        if (networkConnected == false) {
            AppLog.infoTagged("Speedy", "CheckLicenseOnline: no network. Cannot do anything");
            licenseCheckRunning = false;
            if (statusListeners != null) {
                List copyOfListeners = new ArrayList(statusListeners);
                for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                    LicenseStatusListener l = (LicenseStatusListener) it.next();
                    l.onLicenseStatusChanged(false);
                }
            }
            return;
        }

        // store current time in setting by assuming, that a request is sent to server
        Setting.LICENSE_LASTCHECKTIMEMILLIS.setLongValue(System.currentTimeMillis());

        // Registers the configured server base URL with the network manager before the request is
        // sent to it.
        NetworkManager.getInstance().addTrustedHosts(Setting.LICENSE_SERVER_BASEURL.getValue(), null);
        // All values except the SDK level and the action enum are URL-encoded. The server answers
        // with JSON because of responseMode=json.
        String activateLicenseUrl_simple = Setting.LICENSE_SERVER_BASEURL.getValue() +
                "/checkLicense.php?appUUID=" + NetworkManager.urlEncode(Setting.APP_UUID.getValue()) +
                "&appUUIDReplace=" + NetworkManager.urlEncode(oldLicenseKey) +
                "&appNamespace=" + NetworkManager.urlEncode(getAppNamespace()) +
                "&appVersionInfo=" + NetworkManager.urlEncode(getEditionText() + " (installed: " + getCurrentVersionName() + ")") +
                "&deviceID=" + NetworkManager.urlEncode(getDeviceId()) +
                "&deviceDesc=" + NetworkManager.urlEncode(Setting.CASHBOX_NAME.getValue()) +
                "&deviceSerialNr=" + NetworkManager.urlEncode(getDeviceSerial()) +
                "&deviceOSVersionCode=" + getAndroidSdkVersion() +
                "&deviceHardwareInfo=" + NetworkManager.urlEncode(getDeviceHardwareInfo()) +
                "&licenseKey=" + NetworkManager.urlEncode(licenseKey) +
                "&accountName=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_NAME.getValue()) +
                "&action=" + action.name().toLowerCase(Locale.ROOT) +
                "&responseMode=json";
        NetworkRequest nwRequest = new NetworkRequest();
        // A short 2 s connect timeout and a 30 s read timeout.
        nwRequest.setConnectTimeout(2000);
        nwRequest.setReadTimeout(30 * 1000);
        nwRequest.setListener(new NetworkRequest.ResponseListener() {
            @Override
            public void onResponse(int responseCode, String responseMessage, String rawContentString) {
                // Cleared first, so a success leaves no stale error text for getLabels to append.
                httpErrorMessage = "";
                httpStatus = responseCode;
                // Any status other than 200 ends the check. The status fields are not recomputed,
                // so the error text appears in the status message only after the next
                // reloadLicense.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    AppLog.infoTagged("Speedy", "CheckLicenseOnline2: HTTP-Fehler " + responseCode + ". " + responseMessage);
                    httpErrorMessage = ContextManager.getString(R.string.txt_licenseStatusError) + " " + responseCode +
                            ", " + responseMessage;

                    // The flag is cleared before the listeners run, so a listener can start a new
                    // check right away.
                    licenseCheckRunning = false;
                    if (statusListeners != null) {
                        List copyOfListeners = new ArrayList(statusListeners);
                        for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                            LicenseStatusListener l = (LicenseStatusListener) it.next();
                            l.onLicenseStatusChanged(false);
                        }
                    }
                    return;
                }
                try {
                    AppLog.debugTagged("Speedy", "CheckLicenseOnline: server call done.");
                    // getJSONObject throws JSONException when a key is missing or not an object;
                    // those cases end in the catch block below.
                    JSONObject responseJson = new JSONObject(rawContentString);
                    JSONObject metaJson = responseJson.getJSONObject("meta");
                    JSONObject dataJson = responseJson.getJSONObject("data");
                    if (metaJson == null || dataJson == null) {
                        AppLog.infoTagged("Speedy", "CheckLicenseOnline2: no meta/data!");
                        httpErrorMessage = ContextManager.getString(R.string.txt_licenseStatusError) + " No data!";

                        licenseCheckRunning = false;
                        if (statusListeners != null) {
                            List copyOfListeners = new ArrayList(statusListeners);
                            for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                                LicenseStatusListener l = (LicenseStatusListener) it.next();
                                l.onLicenseStatusChanged(false);
                            }
                        }
                        return;
                    }
                    JSONObject licenseJson = dataJson.getJSONObject("license");
                    if (licenseJson == null) {
                        AppLog.infoTagged("Speedy", "CheckLicenseOnline2: no license data!");
                        httpErrorMessage = ContextManager.getString(R.string.txt_licenseStatusError) + " No license data!";

                        licenseCheckRunning = false;
                        if (statusListeners != null) {
                            List copyOfListeners = new ArrayList(statusListeners);
                            for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                                LicenseStatusListener l = (LicenseStatusListener) it.next();
                                l.onLicenseStatusChanged(false);
                            }
                        }
                        return;
                    }

                    // Read before the replacement so that the status change can be detected.
                    int oldStatusCode = getLicenseStatus().statusCode;
                    // now after success ...
                    licenseData = licenseJson;
                    // Save first, then reload: reloadLicense reads the JSON back from the settings
                    // and checks it against the checksum that was just written.
                    saveLicense();
                    reloadLicense();
                    // Runs after the new license is loaded, so it sees the updated status and
                    // features.
                    DbManager.postProcessData();
                    int newStatusCode = getLicenseStatus().statusCode;

                    AppLog.infoTagged("Speedy", "CheckLicenseOnline2: Success. Old license status: " + oldStatusCode +
                            ". New license status: " + newStatusCode);

                    // Only a different status code counts as a change. A new valid-to date or new
                    // features with the same code notify the listeners with false.
                    boolean statusChanged = oldStatusCode != newStatusCode;
                    if (statusChanged) {
                        // The protocol line has the form "key: old > new", for example 30 > 40
                        // after an activation.
                        ProtocolEntry.insert3(RecordType.NONE, -1, "",
                                ContextManager.getString(R.string.txt_licenseStatusChanged) + " (" +
                                        licenseKey + ": " +
                                        oldStatusCode + " > " + newStatusCode + ")");
                    }

                    // Cleared before the notification, for the same reason as in the error paths.
                    licenseCheckRunning = false;
                    if (statusListeners != null) {
                        List copyOfListeners = new ArrayList(statusListeners);
                        for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                            LicenseStatusListener l = (LicenseStatusListener) it.next();
                            l.onLicenseStatusChanged(statusChanged);
                        }
                    }
                    return;
                } catch (JSONException ex) {
                    AppLog.errorTagged("Speedy", "CheckLicenseOnline2: Fehler 1020. " + ex.getClass().toString() + " " +
                            ex.getMessage() + ". Response: " + rawContentString);
                    httpErrorMessage = ContextManager.getString(R.string.txt_licenseStatusError) + " 1020. " +
                            ex.getClass().getSimpleName() + " " + ex.getMessage();

                    licenseCheckRunning = false;
                    if (statusListeners != null) {
                        List copyOfListeners = new ArrayList(statusListeners);
                        for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                            LicenseStatusListener l = (LicenseStatusListener) it.next();
                            l.onLicenseStatusChanged(false);
                        }
                    }
                    return;
                }
            }
        });
        AppLog.infoTagged("Speedy", "CheckLicenseOnline: call network to check license...");
        // requestSync blocks the calling thread until the listener has run. requestAsync returns
        // at once, and licenseCheckRunning stays true until the response arrives.
        if (synchronousCall) {
            nwRequest.requestSync(activateLicenseUrl_simple, null, null);
        } else {
            nwRequest.requestAsync(activateLicenseUrl_simple, null, null);
        }
    }


    /**
     * overrides the valid-to date of the stored license data
     *
     * @param newValidTo the new valid-to date
     */
    public static void setValidTo(DateTime newValidTo) {
        // Null is ignored. The date is written in ISO format and then saved with a fresh checksum.
        if (newValidTo == null) {
            return;
        }
        try {
            licenseData.put("validToDateTime", Utility.formatDateTime(newValidTo, Utility.ISO_DATE_FORMAT));
        } catch (Exception ex) {
            AppLog.warnTagged("Speedy", "LicenseManager.setValidTo: failed with " + ex.getClass() + " " + ex.getMessage());
        }
        saveLicense();
    }


    /**
     * Both settings are cleared without Setting.saveAll. The reload then fails to parse the empty
     * text, which leaves licenseData null.
     */
    public static void deleteLicense() {
        // this will delete the stored license
        Setting.LICENSE_DATA.setValue("");
        Setting.LICENSE_DATA_CHK.setValue("");
        reloadLicense();
    }


    public static void upgradeAndActivate(String licenseKey) {
        // Forced, asynchronous; the server is asked to upgrade the given key and activate it.
        requestLicenseAction(true, LicenseAction.UPGRADE_AND_ACTIVATE, licenseKey);
    }


    public static void deactivate(String licenseKey) {
        // Forced and asynchronous. The stored data changes only when the server response arrives.
        requestLicenseAction(true, LicenseAction.DEACTIVATE, licenseKey);
    }


    /**
     * The checks run in a fixed order, and the first failing one returns status 10: no data, no
     * key, wrong namespace, not yet valid, expired. Only a license that passes all of them takes
     * the server's licenseStatus.
     */
    private static LicenseStatus getLabels() {
        String statusText = "";
        LicenseStatus ls = new LicenseStatus();

        if (licenseData == null) {
            statusText = ContextManager.getString(R.string.txt_licenseStatusNoLicense);
            if (getUserMessage().isEmpty() == false) {
                statusText = statusText + "\n" + ContextManager.getString(R.string.lbl_licenseStatusUserMessage) +
                        ": " + getUserMessage();
            }
            if (httpErrorMessage.isEmpty() == false) {
                statusText = statusText + "\n" + httpErrorMessage;
            }
            ls.statusCode = 10;
            ls.statusMessage = statusText;
            return ls;
        }

        if (getLicenseKey().length() == 0) {
            statusText = ContextManager.getString(R.string.txt_licenseStatusNoLicense);
            if (getUserMessage().isEmpty() == false) {
                statusText = statusText + "\n" + ContextManager.getString(R.string.lbl_licenseStatusUserMessage) +
                        ": " + getUserMessage();
            }
            if (httpErrorMessage.isEmpty() == false) {
                statusText = statusText + "\n" + httpErrorMessage;
            }
            ls.statusCode = 10;
            ls.statusMessage = statusText;
            return ls;
        }

        String licensedAppNamespace = JsonHelper.getStringOrDefault(licenseData, "licensedAppNamespace", "");
        // An empty licensedAppNamespace accepts any app. Otherwise the app namespace must start
        // with it. This branch alone omits the user message and HTTP error.
        if (licensedAppNamespace.length() == 0 || getAppNamespace().startsWith(licensedAppNamespace)) {
            // do nothing ... namespace is ok
        } else {
            ls.statusCode = 10;
            ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusInvalidWrongNamespace);
            return ls;
        }

        String str = JsonHelper.getStringOrDefault(licenseData, "validFromDateTime", "");
        if (str != null && str.length() > 0) {
            DateTime licensedFrom = Utility.parseDateTime(str, Utility.ISO_DATE_FORMAT, true);
            // A valid-from date still in the future locks the license and shows that date.
            if (licensedFrom != null && DateTime.now().compareTo(licensedFrom) < 0) {
                statusText = ContextManager.getString(R.string.txt_licenseStatusLocked) + " " + ContextManager.getString(R.string.txt_licenseStatusExpired).replace("$1", Utility.formatDateTime(licensedFrom, Utility.DATE_FORMAT_DOTTED)) + ".";
                if (getUserMessage().isEmpty() == false) {
                    statusText = statusText + "\n" + ContextManager.getString(R.string.lbl_licenseStatusUserMessage) +
                            ": " + getUserMessage();
                }
                if (httpErrorMessage.isEmpty() == false) {
                    statusText = statusText + "\n" + httpErrorMessage;
                }
                ls.statusCode = 10;
                ls.statusMessage = statusText;
                return ls;
            }
        }
        str = JsonHelper.getStringOrDefault(licenseData, "validToDateTime", "");
        if (str != null && str.length() > 0) {
            DateTime licensedUntil = Utility.parseDateTime(str, Utility.ISO_DATE_FORMAT, true);
            // One day of grace: a license valid to the 10th locks only once the current time
            // passes the 11th at the same time of day.
            if (licensedUntil != null && DateTime.now().compareTo(licensedUntil.plusDays(1)) > 0) {
                statusText = ContextManager.getString(R.string.txt_licenseStatusLocked) + " " + ContextManager.getString(R.string.txt_licenseStatusExpired2).replace("$1", Utility.formatDateTime(licensedUntil, Utility.DATE_FORMAT_DOTTED)) + "!";
                if (getUserMessage().isEmpty() == false) {
                    statusText = statusText + "\n" + ContextManager.getString(R.string.lbl_licenseStatusUserMessage) +
                            ": " + getUserMessage();
                }
                if (httpErrorMessage.isEmpty() == false) {
                    statusText = statusText + "\n" + httpErrorMessage;
                }
                ls.statusCode = 10;
                ls.statusMessage = statusText;
                return ls;
            }
        }

        // The server's own status code, 0 when it is absent. The mapping is 0 not checked, 10
        // invalid, 20 locked, 30 valid but inactive, 40 active, 50 active and registered.
        ls.statusCode = licenseData.optInt("licenseStatus", 0);
        switch (ls.statusCode) {
            case 0:
                ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusNotChecked);
                break;
            case 10:
                ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusInvalid);
                break;
            case 20:
                ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusLocked);
                break;
            case 30:
                ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusValidInactive);
                break;
            case 40:
                ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusValidActive);
                break;
            case 50:
                ls.statusMessage = ContextManager.getString(R.string.txt_licenseStatusValidActiveRegistered);
                break;
            default:
                // Unknown codes keep their number but show placeholder text.
                ls.statusMessage = "???";
                break;
        }
        if (getUserMessage().isEmpty() == false) {
            ls.statusMessage = ls.statusMessage + "\n" + ContextManager.getString(R.string.lbl_licenseStatusUserMessage) +
                    ": " + getUserMessage();
        }
        if (httpErrorMessage.isEmpty() == false) {
            ls.statusMessage = ls.statusMessage + "\n" + httpErrorMessage;
        }

        return ls;
    }

    public static void determineAndUpgradeAndActivate(boolean synchronousCall) {
        // Forced and sent with an empty license key, so the server must work out which license
        // applies.
        checkLicenseOnline(true, LicenseAction.DETERMINE_AND_UPGRADE_AND_ACTIVATE, "", "", synchronousCall);
    }

    /**
     * Ends every demo feature at once. The protocol entry is written only if some demo was
     * actually running, and the listeners are notified in every case.
     */
    public static void endDemoPeriod() {
        if (demoFeatures.size() > 0) {
            // demo activation passed
            demoFeatures.clear();
            ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.txt_demoPeriodEnded));
        }
        // Removing the posted runnable keeps endDemoPeriod from running a second time when it is
        // called before the hour is up.
        if (demoHandler != null && demoRunning) {
            // cancel possibly demo-ended action, to prevent multiple call
            demoHandler.removeCallbacks(demoEndedRunnable);
        }
        demoRunning = false;

        if (statusListeners != null) {
            List copyOfListeners = new ArrayList(statusListeners);
            for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                LicenseStatusListener l = (LicenseStatusListener) it.next();
                l.onLicenseStatusChanged(false);
            }
        }
    }

    /**
     * Posted by startDemoFeature one hour ahead. It ends the demo, opens the demo-ended screen and
     * notifies the listeners once more after endDemoPeriod's own notification.
     */
    private static Runnable demoEndedRunnable = new Runnable() {
        @Override
        public void run() {
            endDemoPeriod();

            // Starting the activity may fail, depending on the context; the failure is logged and
            // ignored so that the listeners are still notified.
            try {
                Context ctx = ContextManager.getContext();
                Intent intent = new Intent(ctx, DemoEndedDialogActivity.class);
                ctx.startActivity(intent);
            } catch (Throwable th) {
                AppLog.warnTagged("Speedy", "LicenseManager: demo period ended. Failed to show popup. " +
                        th.getClass().toString() + " " + th.getMessage());
                th.printStackTrace();
            }
            if (statusListeners != null) {
                List copyOfListeners = new ArrayList(statusListeners);
                for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                    LicenseStatusListener l = (LicenseStatusListener) it.next();
                    l.onLicenseStatusChanged(false);
                }
            }
        }
    };


    public static void removeDemoFeature(Feature feature) {
        // Removes only the first matching entry; startDemoFeature keeps at most one per feature.
        for (Iterator<FeatureDemo> it = demoFeatures.iterator(); it.hasNext(); ) {
            FeatureDemo f = it.next();
            if (f.feature == feature) {
                // The list is changed directly, but the break stops the iteration right away, so
                // the iterator is never advanced afterwards.
                demoFeatures.remove(f);
                break;
            }
        }
        // Written even if the feature had no demo entry.
        ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.txt_demoPeriodEnded));

        // Only when the last demo feature is gone is the timer cancelled and the demo notification
        // dismissed; the other features keep running on the shared one-hour timer.
        if (demoFeatures.size() == 0) {
            // whole demo activation passed, none of the demo features are left for ending
            if (demoHandler != null && demoRunning) {
                // cancel possibly demo-ended action, to prevent multiple call
                demoHandler.removeCallbacks(demoEndedRunnable);
            }
            demoRunning = false;

            // dismiss the demo notification, leave all other notifications and notification actions
            NotificationManager2.getInstance().dismiss(demoNotification);
            demoNotification = null;
        }

        if (statusListeners != null) {
            List copyOfListeners = new ArrayList(statusListeners);
            for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                LicenseStatusListener l = (LicenseStatusListener) it.next();
                l.onLicenseStatusChanged(false);
            }
        }
    }

    /**
     * Adds the feature or updates its level. It then restarts the single one-hour timer, so
     * starting any feature extends the demo for every feature already running.
     */
    public static void startDemoFeature(Feature feature, int level) {
        boolean found = false;
        for (Iterator<FeatureDemo> it = demoFeatures.iterator(); it.hasNext(); ) {
            FeatureDemo f = it.next();
            if (f.feature == feature) {
                found = true;
                f.level = level;
                break;
            }
        }
        if (found == false) {
            FeatureDemo f = new FeatureDemo();
            f.feature = feature;
            f.level = level;
            demoFeatures.add(f);
        }

        ProtocolEntry.insert3(RecordType.NONE, -1, "", ContextManager.getString(R.string.txt_demoPeriodStarted).replace("$1",
                ContextManager.getString(feature.getLabelResId())));

        if (demoHandler == null) {
            // Created on the first call. new Handler() binds to the calling thread's Looper, so
            // this first call must come from a thread that has one, such as the main thread.
            demoHandler = new Handler();
        }
        // Removes the callback that is already posted, so that only one demo-ended runnable is
        // ever pending.
        if (demoRunning) {
            // cancel possibly demo-ended action, to prevent multiple call
            demoHandler.removeCallbacks(demoEndedRunnable);
        }
        demoRunning = true;
        // demo ends after one hour
        demoHandler.postDelayed(demoEndedRunnable, 3600000L);
        // Set after the timer is posted. getDemoTimeRemaining and isDemoActive measure the hour
        // from this client time.
        demoStartTime = ServerTimeSync.getClientTime();

        if (statusListeners != null) {
            List copyOfListeners = new ArrayList(statusListeners);
            for (Iterator it = copyOfListeners.iterator(); it.hasNext(); ) {
                LicenseStatusListener l = (LicenseStatusListener) it.next();
                l.onLicenseStatusChanged(false);
            }
        }

        // The notification is created only once. Its action shows the remaining time through
        // showDemoInfo.
        if (demoNotification == null) {
            demoNotification = NotificationManager2.getInstance().addNotificationWithAction(10, true,
                    R.drawable.key, ContextManager.getString(R.string.lbl_demo), "",
                    ctx -> showDemoInfo(ctx), R.string.lbl_info);
        }
    }
}
