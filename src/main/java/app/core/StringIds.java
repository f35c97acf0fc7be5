/*
 * Gives the string resources used by the shared dialogs, toasts and keyboard selection fixed
 * names, each holding a string resource id.
 */
package app.core;

import com.brideto.cashbox.samposone.R;

/**
 * String resources of the shared dialogs, toasts and keyboard types.
 */
public final class StringIds {

    public static final int allFilesAccessMessage = R.string.txt_allFilesAccess;
    public static final int defaultButtonLabel = R.string.lbl_OK;
    public static final int dialogTitle = R.string.lbl_info;
    public static final int error = R.string.lbl_error;
    /**
     * Three keyboard choices are named: full, none and numeric.
     */
    public static final int fullHardwareKeyboard = R.string.lbl_keyboardFull;
    public static final int neutralButtonLabel = R.string.lbl_cancel;
    public static final int noHardwareKeyboard = R.string.lbl_keyboardNone;
    public static final int numericHardwareKeyboard = R.string.lbl_keyboardNumeric;
    public static final int storagePermissionMessage = R.string.txt_storagePermission;
    public static final int warning = R.string.lbl_warning;
}
