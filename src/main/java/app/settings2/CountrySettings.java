/*
 * Picks the active SettingsProvider singleton from the configured country code and the license
 * edition, and finds the matching country settings activity. getProvider creates the provider
 * lazily through updateProvider. On its first run, updateProvider subscribes itself to country
 * changes, so the choice follows the setting from then on. Each getProvider call removes the
 * previous notification and asks the provider for a page. If that page reports a problem, it posts
 * one notification whose action opens the settings through startSettings. At most one such
 * notification, held in pageHandle, is shown at a time.
 */
package app.settings2;

import android.content.Context;
import android.content.Intent;

import app.core.Notification2;
import app.core.NotificationManager2;
import app.model.AccessLevel;
import app.model.Country;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.payment3.EmptyReceiptCallback;
import app.receipt.sign.SignatureFormatter;
import app.ui2.ToastHelper;
import app.util.Message;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.basicsettings.austria.BasicSettingsAustriaActivity;
import com.brideto.cashbox.view.basicsettings.germany.BasicSettingsGermanyActivity;

import pelsaro.ReceiptSignatureOutput;

public abstract class CountrySettings {
    private static boolean                  initialized = false;
    private static SettingsProvider         activeProvider = null;
    private static Notification2            pageHandle = null;

    /**
     * Returns null for any country other than Germany and Austria, and for Germany when the
     * license is older than VERSION_3_7. Callers must handle that null.
     */
    public static Class                     getSettingsActivityClass() {
        Class                   settingsClass = null;
        String                  country = Setting.COUNTRY.getValue();
        switch(Country.fromCode(country)) {
            case GERMANY: {
                if( LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7) ) {
                    settingsClass = BasicSettingsGermanyActivity.class;
                }
                break;
            }
            case AUSTRIA: {
                settingsClass = BasicSettingsAustriaActivity.class;
                break;
            }
        }
        return settingsClass;
    }


    /**
     * While no provider qualifies, activeProvider stays null, so every call runs updateProvider
     * again and returns null.
     */
    public static SettingsProvider          getProvider() {
        if(activeProvider == null) {
            updateProvider();
        }
        if(pageHandle != null) {
            NotificationManager2.getInstance().dismiss(pageHandle);
            pageHandle = null;
        }
        if(activeProvider != null) {
            Message            msg = activeProvider.createPage(true);
            if( msg.isProblem() ) {
                // Errors and other problems get different notification levels. The action lambda
                // defers to startSettings, so the permission check happens when the user taps, not
                // now.
                int texttype = msg.isError() ? 30 : 20;
                pageHandle = NotificationManager2.getInstance().addNotificationWithAction(texttype, true, R.drawable.warning, msg.getText(), "", ctx -> CountrySettings.startSettings(ctx) ,R.string.lbl_countrySpecificSettings);
            }
        }
        return activeProvider;
    }

    private static void                     updateProvider() {
        String                              country = Setting.COUNTRY.getValue();

        // All three candidates are unregistered first, whatever the country, so that switching
        // country does not leave the previous provider registered next to the new one.
        SignatureFormatter.getInstance().unregister();
        ReceiptSignatureOutput.getInstance().unregister();
        EmptyReceiptCallback.getInstance().unregister();

        activeProvider = null;
        // A switch on a String throws NullPointerException when the country value is null, so the
        // setting must hold a code here.
        switch( country ) {
            case "DE": {
                int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
                // For "DE" any non-zero edition level qualifies, but for "AT" only level 2 does.
                // Otherwise activeProvider stays null.
                if( editionLevel != 0 ) {
                    activeProvider = ReceiptSignatureOutput.getInstance();
                }
                break;
            }
            case "AT": {
                int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
                if( editionLevel == 2 ) {
                    activeProvider = SignatureFormatter.getInstance();
                }
                break;
            }
            default: {
                activeProvider = EmptyReceiptCallback.getInstance();
            }
        }
        if(activeProvider != null) {
            activeProvider.refresh();
        }
        // The flag ensures the change listener is added once. Without it, each country change
        // would add another listener and run the update repeatedly.
        if( !initialized ) {
            initialized = true;
            Setting.COUNTRY.addChangeListener(CountrySettings::updateProvider);
        }
    }

    /**
     * If the user lacks permission, a toast appears with the basic-settings label in place of
     * "$1". If permission is present but no activity class applies, nothing happens.
     */
    private static void                     startSettings(Context ctx) {
        User                                user = User.getLoggedIn();
        if (user.hasPermission(SettingsMenuItem.BASICSETTINGS, AccessLevel.ALLOWED)) {
            Class                           settingsclass = CountrySettings.getSettingsActivityClass();
            if( settingsclass != null ) {
                ctx.startActivity(new Intent(ctx, settingsclass));
            }
        } else {
            ToastHelper.showMessageText(ctx, ctx.getString(R.string.lbl_noPermissionFor).replace("$1", ctx.getString(R.string.lbl_basicSettings)) );
        }
    }

}
