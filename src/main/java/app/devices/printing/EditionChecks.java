/*
 * Answers licence questions by asking LicenseManager on every call, with nothing cached. Edition
 * tests compare the EDITION feature level, and some also require a minimum licensed version.
 * Feature tests forward to hasFeature. The static initializer reads an EditionFlags field so that
 * its BooleanCheck constants exist once this class is loaded.
 */
package app.devices.printing;

import app.model.LicenseManager;
import app.util.BooleanCheck;

public abstract class EditionChecks {

    static {
        // reading a field of EditionFlags initializes that interface
        BooleanCheck ref = EditionFlags.licensedEditionCheck;
    }

    public static boolean isLicensedEdition() {
        int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // Levels 1, 2 and 3 all count as licensed, and any other value returns false.
        return featureLevel == 1 || featureLevel == 3 || featureLevel == 2;
    }

    public static boolean isProfessionalEdition() {
        int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // Level 1 passes isLicensedEdition but fails this test.
        return featureLevel == 3 || featureLevel == 2;
    }

    public static boolean isFullEdition34() {
        // Only level 2 qualifies, and the licensed version must also be at least 3.4; because &&
        // short-circuits, the version is read only when the level matches.
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
    }

    public static boolean isFullEdition43() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_3);
    }

    public static boolean isProfessionalEdition34() {
        int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        // The parentheses matter: without them, level 3 would pass whatever the licensed version.
        return (featureLevel == 3 || featureLevel == 2)
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_4);
    }

    public static boolean hasNetworkFeature() {
        return LicenseManager.hasFeature(LicenseManager.Feature.NETWORK);
    }

    public static boolean hasUserManagement() {
        return LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT);
    }

    public static boolean hasBalanceFeature() {
        return LicenseManager.hasFeature(LicenseManager.Feature.BALANCE);
    }
    public static boolean hasCloudSignature() {
        return LicenseManager.hasFeature(LicenseManager.Feature.CLOUDSIGNATURE);
    }

}
