package common;

import com.brideto.cashbox.samposone.R;

/**
 * Icons of the notifications the device drivers raise.
 */
public final class NotificationType {
    public static final int PRINTER = R.drawable.printer;
}
