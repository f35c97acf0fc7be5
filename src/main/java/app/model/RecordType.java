/*
 * Enumerates record kinds, each with a stable integer code and string resources for singular and
 * plural display names. fromCode maps a stored code back to its constant. getName and
 * getPluralName resolve the resources through ContextManager. toString yields the code rather than
 * the constant name.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;

public enum RecordType {
    /**
     * Codes are not consecutive: -1 and 0, then 1 to 17, then 101, 110, 201, 301 and 401. fromCode
     * returns the first match, so codes must stay unique.
     */
    DISPLAY_ALL(-1, R.string.lbl_showAll, R.string.lbl_showAll),
    NONE(0, R.string.lbl_protocolEntryNotAssigned, R.string.lbl_protocolEntryNotAssigned),
    BASICSETTING(1, R.string.lbl_basicSettings, R.string.lbl_basicSettings),
    PRODUCTGROUP(2, R.string.lbl_productGroup, R.string.lbl_productGroups),
    PRODUCT(3, R.string.lbl_product, R.string.lbl_products),
    CUSTOMER(4, R.string.lbl_customer, R.string.lbl_customers),
    DISCOUNT(5, R.string.lbl_discount, R.string.lbl_discounts),
    PRINTER(6, R.string.lbl_printer, R.string.lbl_printers),
    CUSTOMERGROUP(7, R.string.lbl_customerGroup, R.string.lbl_customerGroups),
    USERGROUP(8, R.string.lbl_userGroup, R.string.lbl_userGroups),
    USER(9, R.string.lbl_user, R.string.lbl_users),
    USERPERMISSION(10, R.string.lbl_permission, R.string.lbl_permissions),
    CASHBOX(11, R.string.lbl_cashbox, R.string.lbl_cashboxes),
    PAYMENTMETHOD(12, R.string.lbl_paymentMethod, R.string.lbl_paymentMethods),
    BALANCE(13, R.string.lbl_balance, R.string.lbl_balance),
    PAYMENTBOOKINGTEMPLATE(14, R.string.lbl_bookingTemplate, R.string.lbl_bookingTemplate),
    TIMERECORDINGTASK(15, R.string.lbl_timeRecordTask, R.string.lbl_timeRecordTasks),
    PRODUCTPRICINGRULE(16, R.string.lbl_pricingRule, R.string.lbl_pricingRules),
    PRICELEVEL(17, R.string.lbl_priceLevel, R.string.lbl_priceLevels),
    RECEIPT(101, R.string.lbl_receipt, R.string.lbl_receipts),
    RECEIPT_CONFIRMATION(110, R.string.lbl_receiptConfirmation, R.string.lbl_receiptConfirmations),
    DALDAFEN(201, R.string.lbl_closing, R.string.lbl_closings),
    CERTIFICATE(301, R.string.lbl_smartcardCertificate, R.string.lbl_smartcardCertificate),
    TIMERECORD(401, R.string.lbl_timeRecord, R.string.lbl_timeRecord);

    /**
     * Linear scan over all constants that returns NONE instead of null for an unknown code. For
     * example, 110 gives RECEIPT_CONFIRMATION, -1 gives DISPLAY_ALL and 999 gives NONE.
     */
    static public RecordType fromCode(int typeCode) {
        for (RecordType e : RecordType.values()) {
            if (e.getCode() == typeCode) {
                return e;
            }
        }
        return NONE;
    }

    private final int nameRes;
    private final int pluralNameRes;
    private final int code;

    RecordType(int typeCode, int nameRes, int pluralNameRes) {
        this.code = typeCode;
        this.nameRes = nameRes;
        this.pluralNameRes = pluralNameRes;
    }

    /**
     * A resource id of 0 yields an empty string without any lookup.
     */
    public String getName() {
        String ret = "";
        if (nameRes != 0) {
            ret = ContextManager.getString(nameRes);
        }
        return ret;
    }

    public String getPluralName() {
        String ret = "";
        if (pluralNameRes != 0) {
            ret = ContextManager.getString(pluralNameRes);
        }
        return ret;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the numeric code, so concatenating or logging RECEIPT_CONFIRMATION shows "110".
     */
    @Override
    public String toString() {
        return Integer.toString(this.code);
    }
}
