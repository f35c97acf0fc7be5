package lib.core.commons;

import com.brideto.cashbox.samposone.R;

/**
 * String resources shared by the device driver views.
 */
public final class CommonStrings {

    public static final int checkingLabel = R.string.lbl_checking;
}
