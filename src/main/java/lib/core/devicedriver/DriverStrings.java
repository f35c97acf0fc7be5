/*
 * Maps the string constants that the driver views ask for, namely cancel, connection, response,
 * permission and update messages, to the app's string resources.
 */
package lib.core.devicedriver;

import com.brideto.cashbox.samposone.R;

/**
 * String resources of the device driver views.
 */
public final class DriverStrings {

    public static final int cancelLabel = R.string.lbl_cancel;
    public static final int importantUpdateAvailable = R.string.txt_updateAvailableImportant;
    public static final int invalidResponse = R.string.txt_invalidResponse;
    public static final int noConnection = R.string.txt_noNetwork;
    /**
     * softwareUpdateLabel and updateLabel resolve to the same resource, so a text change for one
     * also shows wherever the other is used.
     */
    public static final int softwareUpdateLabel = R.string.lbl_update;
    public static final int storagePermissionRationale = R.string.txt_permissionAccessStorage;
    public static final int upToDate = R.string.txt_updateOK;
    public static final int updateAvailable = R.string.txt_updateAvailable;
    public static final int updateCheckFailed = R.string.txt_updateError;
    public static final int updateDialogMessage = R.string.txt_updateExecuteWarning;
    public static final int updateLabel = R.string.lbl_update;
}
