/*
 * Status of a stored object. Each constant pairs a numeric code with a label string resource, and
 * InputProcessor considers only ACTIVE products in its kg lookup.
 */
package app.devices.printing;

import com.brideto.cashbox.samposone.R;

public enum ObjectStatus {
    ACTIVE(0, R.string.lbl_status_active),
    INACTIVE(1, R.string.lbl_status_inactive),
    INVISIBLE(2, R.string.lbl_status_hidden),
    DELETED(3, R.string.lbl_status_deleted);


    private final int code;
    private final int labelResId;

    ObjectStatus(int code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public static ObjectStatus fromCode(int _code) {
        for(ObjectStatus status : values()){
            if(status.getCode() == _code){
                return status;
            }
        }
        // Unknown codes map to ACTIVE instead of failing.
        return ACTIVE;
    }

    public int getCode() { return this.code; }

    public String getLabel() {
        return ContextManager.getString(labelResId);
    }

    /**
     * Returns the numeric code rather than the constant name, for example "3" for DELETED; use
     * name() or getLabel for text.
     */
    public String toString() {
        return Integer.toString(this.code);
    }

}
