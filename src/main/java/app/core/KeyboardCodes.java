package app.core;

import com.brideto.cashbox.samposone.R;

/**
 * String resources of the yes/no texts, the notification permission dialog and the HTML print format.
 */
public final class KeyboardCodes {

    public static final int FALSE_TEXT = R.string.lbl_no;
    public static final int PERMISSION_ACTION_TEXT = R.string.lbl_allow;
    public static final int PERMISSION_NEUTRAL_TEXT = R.string.lbl_noThanks;
    public static final int PERMISSION_RATIONALE_MESSAGE = R.string.txt_notificationPermissionRationale;
    public static final int TRUE_TEXT = R.string.lbl_yes;
    public static final int TRUE_TEXT_ALT = R.string.lbl_true;
    public static final int imageLoadError = R.string.txt_imageLoadError;
}
