/*
 * Lists permission levels, each pairing an integer value with a label resource id, and fixed
 * arrays that group the levels offered as choices for one permission; SettingsMenuItem picks one
 * array per entry.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

public enum AccessLevel {

    NOT_ALLOWED(0, R.string.lbl_notAllowed),
    READ(10, R.string.lbl_show),
    WRITE( 20, R.string.lbl_edit), // change entity (alles außer löschen oder erzeugen)
    UPVALUE( 20, R.string.lbl_upvalue),
    REDEEM( 25, R.string.lbl_redeem),
    CREATE( 30, R.string.lbl_create),
    TODAY( 30, R.string.lbl_dateToday),
    /**
     * Shows the same label as WRITE.
     */
    CHANGE( 35, R.string.lbl_edit), // change entity
    DELETE( 40, R.string.lbl_delete),
    RECEIPT_CANCEL(40, R.string.lbl_receiptCancelling),
    ENUMERATE(50, R.string.lbl_enumerate),
    RECEIPT_CASH_ROUND_UP(50, R.string.lbl_receiptCashRoundPermissionRoundUp),
    RECEIPT_CASH_ROUND_DOWN(100, R.string.lbl_receiptCashRoundPermissionRoundDown),
    ALL( 100, R.string.lbl_all),
    ALLOWED(100, R.string.lbl_allowed);


    /**
     * Every non-empty group starts with NOT_ALLOWED and lists its levels in ascending value order,
     * e.g. COUPON_LEVELS runs 0, 20, 25, 30, 50.
     */
    public static final AccessLevel[] NO_LEVELS = {};
    public static final AccessLevel[] BINARY_LEVELS = {NOT_ALLOWED, ALLOWED};
    public static final AccessLevel[] CRUD_LEVELS = {NOT_ALLOWED, WRITE, CREATE, DELETE};
    public static final AccessLevel[] CREATE_DELETE_LEVELS = {NOT_ALLOWED, CREATE, DELETE};
    public static final AccessLevel[] READ_CREATE_CHANGE_LEVELS = {NOT_ALLOWED, READ, CREATE, CHANGE};
    public static final AccessLevel[] CREATE_CHANGE_LEVELS = {NOT_ALLOWED, CREATE, CHANGE};
    public static final AccessLevel[] RECEIPT_EDIT_LEVELS = {NOT_ALLOWED, CREATE, CHANGE, RECEIPT_CANCEL};
    public static final AccessLevel[] TODAY_ALL_LEVELS = {NOT_ALLOWED, TODAY, ALL};
    /**
     * Same contents as TODAY_ALL_LEVELS, but a separate array instance.
     */
    public static final AccessLevel[] TODAY_ALL_SELECT_LEVELS = {NOT_ALLOWED, TODAY,ALL};
    public static final AccessLevel[] ROUND_LEVELS = {NOT_ALLOWED,  RECEIPT_CASH_ROUND_UP, RECEIPT_CASH_ROUND_DOWN};
    public static final AccessLevel[] COUPON_LEVELS = {NOT_ALLOWED, UPVALUE, REDEEM, CREATE, ENUMERATE};
    public static final AccessLevel[] CREDIT_LEVELS = {NOT_ALLOWED, UPVALUE, REDEEM};

    /**
     * Values are not unique: WRITE and UPVALUE share 20, and RECEIPT_CASH_ROUND_DOWN, ALL and
     * ALLOWED share 100, so a value alone cannot identify a constant.
     */
    private final int value;
    private final int labelRes;

    AccessLevel(int value, int labelRes){
        this.value = value;
        this.labelRes = labelRes;
    }

    public int getValue() {
        return value;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
