/*
 * Lists the choices for handling open receipts, each tied to a label resource, and maps a stored
 * index or name back to a constant. Both lookups log and fall back to CANCEL_AND_REOPEN, so they
 * never return null.
 */
package daldafen.payment;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;

public enum OpenReceiptsAction {
    CANCEL(R.string.lbl_closingOpenReceiptsCancel),
    CANCEL_AND_REOPEN(R.string.lbl_closingOpenReceiptsForward),
    SET_CASH_PAID(R.string.lbl_closingOpenReceiptsCash);

    public static OpenReceiptsAction getByIndex(final int index) {
        // An index outside 0 to 2 throws and is caught, so a bad index yields CANCEL_AND_REOPEN.
        try {
            return values()[index];
        } catch (final Exception e) {
            AppLog.warnTagged("Speedy", "OpenReceiptsAction.getByIndex: Invalid index " + index);
            return CANCEL_AND_REOPEN;
        }
    }

    public static OpenReceiptsAction getByName(final String name) {
        try {
            return Enum.valueOf(OpenReceiptsAction.class, name);
        } catch (final IllegalArgumentException e) {
            AppLog.errorTagged("Speedy", "OpenReceiptsAction.getByName: name '" + name + "' not in enum");
            return CANCEL_AND_REOPEN;
        }
    }

    private final int labelResId;

    OpenReceiptsAction(final int labelResId) {
        this.labelResId = labelResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * A linear search over values() gives the same position as ordinal(); the -1 is never reached
     * because every constant is in values().
     */
    public int getIndex() {
        for (int i = 0; i < OpenReceiptsAction.values().length; i++) {
            if (OpenReceiptsAction.values()[i] == this) {
                return i;
            }
        }
        return -1;
    }
}
