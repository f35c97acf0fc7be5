package app.model;

/**
 * Helper class to determine the handling of taxes
 */
public abstract class TaxModes {
    
    // Determine tax alternative handling mode
    public static int getTaxAlternativeMode() {
        final int taxMode = getTaxMode();
        // In tax mode 0 the alternative-handling setting is ignored, and 0 is returned.
        if (taxMode == 0) {
            return 0;
        }

        return Setting.TAX_ALTERNATIVE_HANDLING.getIntValue();
    }

    // Get main tax handling mode; only edition levels 2 and 3 use the tax handling setting
    public static int getTaxMode() {
        final int status = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
        if (status == 3 || status == 2) {
            return Setting.TAX_HANDLING.getIntValue();
        }

        // Every other edition level gives 0, whatever TAX_HANDLING holds.
        return 0;
    }
}
