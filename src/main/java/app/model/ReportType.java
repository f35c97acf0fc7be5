/*
 * Names the seventeen kinds of report as plain constants, with no fields or methods.
 */
package app.model;

public enum ReportType {
    PRODUCTGROUPS,
    PRODUCTS,
    CUSTOMERGROUPS,
    CUSTOMERS,
    USERS,
    CANCELATIONS,
    PAYMENTS,
    MONEYCOUNT,
    TURNOVERPERHOUR,
    PRICELEVELS,
    MANUALPRICE,
    DISCOUNTS,
    COUPON,
    CUSTOMERCREDIT,
    AVERAGETURNOVER,
    PAYMENTMETHODSANDTAX,
    ENDOFDAY;
}
