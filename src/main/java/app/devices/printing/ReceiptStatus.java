/*
 * Receipt lifecycle states, each mapping a numeric code to a label string resource that is
 * resolved through a Context supplied by the caller.
 */
package app.devices.printing;

import android.content.Context;

import com.brideto.cashbox.samposone.R;

public enum ReceiptStatus {
    UNKNOWN(-1, R.string.lbl_emptyDummyString),
    OPEN(2, R.string.lbl_receiptStatusOpen),
    PAYED_READONLY(3, R.string.lbl_receiptStatusPayed),
    CANCELED(4, R.string.lbl_receiptStatusCanceled),
    DELETED(5, R.string.lbl_status_deleted);


    private final int code;
    private final int labelResId;

    ReceiptStatus(int code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public static ReceiptStatus fromCode(int _code) {
        for(ReceiptStatus status : values()){
            if(status.getCode() == _code){
                return status;
            }
        }
        // Codes with no constant, such as 0 or 1, fall back to UNKNOWN, whose code is -1.
        return UNKNOWN;
    }

    public int getCode() { return this.code; }

    public String getLabel(Context _ctx) {
        return ContextManager.getString(_ctx, labelResId);
    }

    /**
     * Returns the numeric code, so OPEN prints as "2".
     */
    public String toString() {
        return Integer.toString(this.code);
    }

}
