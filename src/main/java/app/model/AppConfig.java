/*
 * Holds one build's fixed configuration as private static final constants and hands each out
 * through a static getter, so callers read branding resource ids, contact and asset URLs, feature
 * and licence switches and a few lists without creating an object. The nested ThemeEntry type
 * links theme handling to this configuration. Its lookup turns a style name into a resource id
 * through Android resources. It accepts that id only if one of the entries returned by
 * getThemeEntries carries it, and otherwise falls back to defaultThemeRes. Every value is fixed
 * when the class loads, except the contents of the mutable lists it hands out.
 */
package app.model;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract and holding only static members, so callers use it through its static getters
 * rather than through an instance.
 */
public abstract class AppConfig
{
    /**
     * These four values are Android resource ids from the generated R class, not text; callers
     * must resolve them through a Context, for example with getString.
     */
    private static final int    appNameRes          = R.string.lbl_appName_sampos_one;
    private static final int    footerCopyrightRes  = R.string.lbl_appCopyright_sampos;
    private static final int    advertisingRes      = R.string.txt_footerAdvertising_samposone;
    private static final int    rateAppRes          = R.string.lbl_rateApp_sampos;

    /**
     * Multi-line text whose lines are separated by \n; getCopyrightText returns it unchanged, so a
     * single-line display has to replace the separators itself.
     */
    private static final String copyrightText       = "Example Company\nExample Street 1\nD-00000 Example City\nDeutschland";
    private static final String supportEmail        = "support@vendor.example";
    private static final String supportWebsite      = "https://www.vendor.example";
    private static final String manualUrl           = "https://cashserver.example/server/install/Handbuch.pdf";

    /**
     * Compile-time constants returned as they are by their getters, so changing a switch needs a
     * rebuild; isDemo, by contrast, returns a literal false with no backing field.
     */
    private static final boolean enabled            = true;
    private static final boolean isBetaFeatureA     = false;
    private static final boolean isBetaFeatureB     = false;
    private static final boolean isBetaFeatureC     = true;
    private static final boolean isBetaFeatureD     = true;
    private static final boolean isBetaFeatureE     = false;
    private static final boolean isBetaFeatureF     = false;
    private static final boolean isBetaFeatureG     = true;
    private static final boolean isBetaFeatureH     = false;

    private static final boolean isDebug            = false;

    /**
     * Without a licence the app runs as the unlicensed edition (edition level 0), so no licence is
     * required to start. A null model list allows every device; an empty path list imports nothing.
     */
    private static final boolean licenseRequired        = false;
    private static final boolean autoLicenseEnabled     = false;
    private static final boolean licenseWarningEnabled  = true;
    private static final boolean updateCheckEnabled     = true;
    private static final boolean backgroundImageEnabled = true;
    /**
     * getSupportedModels returns this null reference directly, so any caller that iterates it must
     * check for null first.
     */
    private static final List<String> supportedModels   = null;
    /**
     * getConfigPaths returns this very instance, not a copy, so an element one caller adds is seen
     * by every later caller.
     */
    private static final List<String> configPaths       = new ArrayList<String>();

    /**
     * A raw, null List that getBaseList returns directly.
     */
    private static final List   baseList            = null;
    /**
     * The three getters prepend an empty string, which yields strings equal to these constants.
     */
    private static final String addonPackage        = "com.brideto.cashbox.samposone.addon";
    private static final String addon2Package       = "com.brideto.cashbox.samposone.addon2";
    private static final String addon3Package       = "com.brideto.cashbox.samposone.addon3";

    /**
     * Starts empty. getThemeEntries and getAddonList both return this same mutable instance, so
     * entries added through getAddonList become the only themes that
     * ThemeEntry.getThemeResIDByName accepts.
     */
    private static final List<ThemeEntry> addonList  = new ArrayList<ThemeEntry>();

    /**
     * getNullString returns this field, while getNullString2 returns a literal null, so the two
     * agree only as long as this field stays null.
     */
    private static final String nullString          = null;
    private static final String websiteUrl          = "https://app.cashserver.example";
    private static final int    launcherIconRes     = R.mipmap.ic_launcher_sampos_one;
    private static final int    iconLargeRes        = R.drawable.app_icon_large_sampos_one;
    /**
     * Returned by both getDefaultThemeId, which is package-private, and the public
     * getDefaultThemeRes.
     */
    private static final int    defaultThemeRes     = R.style.Local_Theme_App_Base;
    private static final String emptyString2        = "";
    private static final String emptyString3        = "";
    private static final String bannerHorizontalUrl = "file:///android_asset/whitelabel/sampos_one/banner_ad_horizontal.png";
    private static final String bannerVerticalUrl   = "file:///android_asset/whitelabel/sampos_one/banner_ad_vertical.png";
    private static final String backgroundUrl       = "file:///android_asset/whitelabel/sampos_one/background.png";

    /**
     * getZeroInt and getZeroInt2 return these two fields, both 0.
     */
    private static final int    zeroInt             = 0;
    private static final int    zeroInt2            = 0;

    private static final List          emptyList            = null;

    /**
     * Each implementation describes one selectable theme: a title, either as text built with a
     * Context or as a string resource id, and the style resource id that getThemeResIDByName
     * matches against.
     */
    public abstract static class ThemeEntry
    {
        /**
         * Takes a Context so implementations can resolve a localized title from resources.
         */
        public abstract String getTitle(Context context);
        public abstract int getTitleRes();
        public abstract int getResId();

        /**
         * Always returns a usable style id and never throws: either an allowed match or
         * defaultThemeRes.
         */
        public static int getThemeResIDByName(Context context, String themeName)
        {
            int result;
            try
            {
                // getIdentifier returns 0 when no style of that name exists in the app package.
                // That 0 then passes the check below only if some entry reports resource id 0.
                // Example: a name that resolves to id X, with no entry holding X, logs a warning
                // and falls back to the default.
                result = context.getResources().getIdentifier(themeName, "style", context.getPackageName());
                // nur Themes zulassen, die in der Liste der Theme-Einträge stehen
                for (ThemeEntry themeEntry : AppConfig.getThemeEntries())
                {
                    // Entries are matched by resource id alone; their titles play no part.
                    if (themeEntry.getResId() == result)
                    {
                        return result;
                    }
                }

                AppLog.warnTagged("Speedy", "BasicStyleManager.ThemeEntry.getThemeResIDByName: theme '" + themeName + "' is technically valid, but not allowed.  Fallback to the default theme.");
                // getDefaultThemeId and getDefaultThemeRes return the same field, so the
                // not-allowed path and the exception path yield the same theme.
                result = AppConfig.getDefaultThemeId();
            }
            catch (Exception exc)
            {
                // Reached on any exception from the resource lookup or from an entry's getResId,
                // for example a NullPointerException from a null context.
                AppLog.warnTagged("Speedy", "BasicStyleManager.ThemeEntry.getThemeResIDByName: could not determine themeID from name '" + themeName + "'. Fallback to the default theme. " + exc.getClass() + " " + exc.getMessage());
                result = AppConfig.getDefaultThemeRes();
            }
            return result;
        }
    }

    public static String getCopyrightText()
    {
        return copyrightText;
    }

    /**
     * Package-private twin of getDefaultThemeRes, used by ThemeEntry.
     */
    static int getDefaultThemeId()
    {
        return defaultThemeRes;
    }

    /**
     * Returns the live addonList rather than a copy, so the set of allowed themes can change
     * between lookups.
     */
    static List<ThemeEntry> getThemeEntries()
    {
        return addonList;
    }

    public static String getSupportEmail()
    {
        return supportEmail;
    }

    /**
     * Like getAddonPackage and getAddon3Package, this concatenates with an empty string and
     * returns text equal to the constant.
     */
    public static String getAddon2Package()
    {
        return "" + addon2Package;
    }

    public static String getAddon3Package()
    {
        return "" + addon3Package;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static boolean isBetaFeatureA()
    {
        return isBetaFeatureA;
    }

    public static boolean isBetaFeatureB()
    {
        return isBetaFeatureB;
    }

    public static boolean isBetaFeatureC()
    {
        return isBetaFeatureC;
    }

    public static boolean isBetaFeatureD()
    {
        return isBetaFeatureD;
    }

    public static boolean isBetaFeatureE()
    {
        return isBetaFeatureE;
    }

    public static boolean isBetaFeatureF()
    {
        return isBetaFeatureF;
    }

    public static boolean isBetaFeatureG()
    {
        return isBetaFeatureG;
    }

    public static boolean isBetaFeatureH()
    {
        return isBetaFeatureH;
    }

    public static boolean isDebug()
    {
        return isDebug;
    }

    /**
     * Hard-wired to false and not backed by any configuration field.
     */
    public static boolean isDemo()
    {
        return false;
    }

    public static int getRateAppRes()
    {
        return rateAppRes;
    }

    public static String getSupportWebsite()
    {
        return supportWebsite;
    }

    public static int getAppNameRes()
    {
        return appNameRes;
    }

    public static int getDefaultThemeRes()
    {
        return defaultThemeRes;
    }

    public static int getFooterCopyrightRes()
    {
        return footerCopyrightRes;
    }

    public static int getIconLargeRes()
    {
        return iconLargeRes;
    }

    public static String getWebsiteUrl()
    {
        return websiteUrl;
    }

    public static int getAdvertisingRes()
    {
        return advertisingRes;
    }

    public static String getAddonPackage()
    {
        return "" + addonPackage;
    }

    /**
     * Returns null; callers must not iterate the result without a check.
     */
    public static List getBaseList()
    {
        return baseList;
    }

    public static List<ThemeEntry> getAddonList()
    {
        return addonList;
    }

    public static String getNullString()
    {
        return nullString;
    }

    public static List getEmptyList()
    {
        return emptyList;
    }

    /**
     * Ignores nullString and always returns null.
     */
    public static String getNullString2()
    {
        return null;
    }

    public static int getZeroInt2()
    {
        return zeroInt2;
    }

    public static String getEmptyString3()
    {
        return emptyString3;
    }

    public static String getEmptyString2()
    {
        return emptyString2;
    }

    public static String getBannerVerticalUrl()
    {
        return bannerVerticalUrl;
    }

    public static String getBannerHorizontalUrl()
    {
        return bannerHorizontalUrl;
    }

    public static int getZeroInt()
    {
        return zeroInt;
    }

    public static String getManualUrl()
    {
        return manualUrl;
    }

    public static String getBackgroundUrl()
    {
        return backgroundUrl;
    }

    /**
     * The licence, update and background switches below each return their constant unchanged.
     */
    public static boolean isLicenseRequired()
    {
        return licenseRequired;
    }

    public static boolean isAutoLicenseEnabled()
    {
        return autoLicenseEnabled;
    }

    public static boolean isLicenseWarningEnabled()
    {
        return licenseWarningEnabled;
    }

    public static boolean isUpdateCheckEnabled()
    {
        return updateCheckEnabled;
    }

    public static boolean isBackgroundImageEnabled()
    {
        return backgroundImageEnabled;
    }

    /**
     * Returns the null field as it is, not an empty list.
     */
    public static List<String> getSupportedModels()
    {
        return supportedModels;
    }

    /**
     * Same shared mutable instance as configPaths.
     */
    public static List<String> getConfigPaths()
    {
        return configPaths;
    }
}
