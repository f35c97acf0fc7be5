package app.model;

import com.brideto.cashbox.samposone.R;

// Enum type - defines types of balance accounts in the application
public enum AccountType {
    WAREHOUSE(0, R.string.lbl_warehouse),      // Warehouse inventory account
    COUPON(1, R.string.lbl_coupon),               // Coupon account
    CUSTOMER_CREDIT(2, R.string.lbl_credit);          // Customer credit amount

    private final int value;
    private final int labelResId;

    // Constructor for enum values
    AccountType(int value, int labelResId) {
        // value is the stored code and is independent of declaration order, so codes must stay
        // unique.
        this.value = value;
        this.labelResId = labelResId;
    }

    // Get AccountType enum from integer value
    public static AccountType fromValue(int value) {
        for (AccountType type:values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        // Unknown codes fall back to WAREHOUSE instead of failing.
        return WAREHOUSE;
    }

    public int getValue() {
        return value;
    }

    public int getLabelResId() {
        return labelResId;
    }
}
