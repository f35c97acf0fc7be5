/*
 * Lists the supported charts of accounts, each with a string resource id for its label. Each chart
 * maps every AccountType to a fixed account number. fromName turns a stored enum name back into a
 * constant and falls back to NONE. getAccountNumber returns -1 for NONE and for any type a chart
 * does not list.
 */
package accounting;

import com.brideto.cashbox.samposone.R;

public enum AccountingSystem {

    /**
     * 0 as the label id means NONE has no string resource.
     */
    NONE(0),
    SKR03(R.string.lbl_accountingSystemSKR03),
    SKR04(R.string.lbl_accountingSystemSKR04);

    private final int labelResId;

    AccountingSystem(int labelResId) {
        this.labelResId = labelResId;
    }

    /**
     * Case-sensitive match on the enum name: "SKR03" resolves, while "skr03", null or an empty
     * string give NONE.
     */
    public static AccountingSystem fromName(String name) {
        if(name == null || name.isEmpty()) {
            return NONE;
        }

        for(AccountingSystem type : AccountingSystem.values()) {
            if(type.name().equals(name)) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * Some types share a number. REVENUES_OTHER_PERCENT falls through to the PAYMENT_OUT_0_PERCENT
     * case, and PAYMENT_OUT_FINAL and PAYMENT_IN share the NON_CASH number.
     */
    public int getAccountNumber(AccountType type) {
        switch (this) {
            case SKR03: {
                switch (type) {
                    case CASH:
                        return 1000;
                    case NON_CASH:
                        return 1360;
                    case REVENUES_0_PERCENT:
                        return 8200;
                    case REVENUES_7_PERCENT:
                        return 8300;
                    case REVENUES_16_PERCENT:
                        return 8340;
                    case REVENUES_19_PERCENT:
                        return 8400;
                    case REVENUES_OTHER_PERCENT:
                    case PAYMENT_OUT_0_PERCENT:
                        return 1590;
                    case PAYMENT_OUT_7_PERCENT:
                        return 3300;
                    case PAYMENT_OUT_16_PERCENT:
                        return 3340;
                    case PAYMENT_OUT_19_PERCENT:
                        return 3400;
                    case PAYMENT_OUT_OTHER_PERCENT:
                        return 1590;
                    case COUPONANDPAYABLES_0_PERCENT:
                        return 1796;
                    case COUPONANDPAYABLES_7_PERCENT:
                        return 1711;
                    case COUPONANDPAYABLES_19_PERCENT:
                        return 1718;
                    case COUPONANDPAYABLES_OTHER_PERCENT:
                        return 1710;
                    case PAYMENT_OUT_FINAL:
                    case PAYMENT_IN:
                        return 1360;
                    case TIPS:
                        return 1363;
                    case BALANCE_DIFF:
                        return 1364;
                }
                // Types missing from the inner switch leave it here and end with -1.
                break;
            }
            case SKR04: {
                switch (type) {
                    case CASH:
                        return 1600;
                    case NON_CASH:
                        return 1460;
                    case REVENUES_0_PERCENT:
                        return 4200;
                    case REVENUES_7_PERCENT:
                        return 4300;
                    case REVENUES_16_PERCENT:
                        return 4340;
                    case REVENUES_19_PERCENT:
                        return 4400;
                    case REVENUES_OTHER_PERCENT:
                    case PAYMENT_OUT_0_PERCENT:
                        return 1370;
                    case PAYMENT_OUT_7_PERCENT:
                        return 5300;
                    case PAYMENT_OUT_16_PERCENT:
                        return 5340;
                    case PAYMENT_OUT_19_PERCENT:
                        return 5400;
                    case PAYMENT_OUT_OTHER_PERCENT:
                        return 1370;
                    case COUPONANDPAYABLES_0_PERCENT:
                        return 3786;
                    case COUPONANDPAYABLES_7_PERCENT:
                        return 3260;
                    case COUPONANDPAYABLES_19_PERCENT:
                        return 3272;
                    case COUPONANDPAYABLES_OTHER_PERCENT:
                        return 3250;
                    case PAYMENT_OUT_FINAL:
                    case PAYMENT_IN:
                        return 1460;
                    case TIPS:
                        return 1463;
                    case BALANCE_DIFF:
                        return 1464;
                }
                break;
            }
        }
        // Reached for NONE and for any type not listed in the chart.
        return -1;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * Returns the position in values(), the same as ordinal(), e.g. SKR04 gives 2.
     */
    public int getIndex() {
        AccountingSystem[] values = AccountingSystem.values();
        for(int i=0; i<values.length; i++) {
            if(values[i] == this) {
                return i;
            }
        }
        return -1;
    }
}
