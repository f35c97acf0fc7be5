/*
 * Exposes each EditionChecks test as a BooleanCheck constant, so callers can pass a check around
 * and evaluate it later; each evaluation queries the licence again.
 */
package app.devices.printing;

import app.util.BooleanCheck;

public interface EditionFlags extends BooleanCheck {
    /**
     * Interface fields are implicitly public static final and are set once, when the interface is
     * initialized.
     */
    BooleanCheck licensedEditionCheck = EditionChecks::isLicensedEdition;
    BooleanCheck professionalEditionCheck = EditionChecks::isProfessionalEdition;
    BooleanCheck fullEdition34Check = EditionChecks::isFullEdition34;
    BooleanCheck fullEdition43Check = EditionChecks::isFullEdition43;
    BooleanCheck professionalEdition34Check = EditionChecks::isProfessionalEdition34;
    BooleanCheck networkFeatureCheck = EditionChecks::hasNetworkFeature;
    BooleanCheck userManagementCheck = EditionChecks::hasUserManagement;
    BooleanCheck balanceFeatureCheck = EditionChecks::hasBalanceFeature;
    BooleanCheck cloudSignatureCheck = EditionChecks::hasCloudSignature;

}
