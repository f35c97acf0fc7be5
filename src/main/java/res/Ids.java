/*
 * Copies the app's generated view ids into constants with short names, so the printer-driver
 * dialogs read every view id they need from this one class.
 */
package res;

import com.brideto.cashbox.samposone.R;

/**
 * View ids used by the printer drivers' dialogs.
 */
public final class Ids {
    public static final int messageTextView = R.id.messageTextView;
    public static final int addressEditText = R.id.addressEditText;
    public static final int scanBtn = R.id.scanBtn;
    public static final int progressBar = R.id.progressBar;
    public static final int progressPercentageTextView = R.id.progressPercentageTextView;
    public static final int addressListView = R.id.addressListView;
    public static final int okBtn = R.id.okBtn;
    public static final int cancelBtn = R.id.cancelBtn;
    public static final int serverTextView = R.id.serverTextView;
}
