/*
 * Declares the entries of the settings and permission menu, each with a numeric id, a key, a title
 * resource id, the AccessLevel choices it offers, an optional availability check and a default
 * access. Entries named TITLE_______ carry an empty key and null levels, and each precedes a block
 * of entries in its own id range starting at 1, 400, 1000, 2000 or 9000. Ids never decrease in
 * declaration order. isAvailable consults the BooleanCheck from EditionFlags, where one is given,
 * each time it is called.
 */
package app.model;

import app.devices.printing.EditionFlags;
import app.util.BooleanCheck;

import com.brideto.cashbox.samposone.R;

public enum SettingsMenuItem {
    /**
     * TITLE_______1 opens the list with id 1; like every title row it has no levels, and it has no
     * condition.
     */
    TITLE_______1(1, "", R.string.lbl_settings, null, null, AccessLevel.NOT_ALLOWED),
    BASICSETTINGS( 10, "basicSettings", R.string.lbl_basicSettings, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    ADJUST_CASHDESK( 15, "adjustCashdesk", R.string.lbl_adjustCashDesk, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    /**
     * One of nine entries whose default access is ALLOWED; all others default to NOT_ALLOWED.
     */
    SUPPORT( 17, "support", R.string.lbl_supportRequest, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.ALLOWED),

    /**
     * CRUD_LEVELS offers NOT_ALLOWED, WRITE, CREATE and DELETE, values 0 to 40.
     */
    PRINTERS(20, "printers", R.string.lbl_printers, AccessLevel.CRUD_LEVELS, null, AccessLevel.NOT_ALLOWED),
    WAREHOUSE(25, "warehouses", R.string.lbl_warehouses, AccessLevel.CRUD_LEVELS, null, AccessLevel.NOT_ALLOWED),
    /**
     * Discount setup requires licensedEditionCheck, while printers, warehouses, product groups and
     * products have no condition.
     */
    DISCOUNTS(30, "discounts", R.string.lbl_discounts, AccessLevel.CRUD_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    PRODUCTGROUPS(40, "productGroups", R.string.lbl_productGroups, AccessLevel.CRUD_LEVELS, null, AccessLevel.NOT_ALLOWED),
    PRODUCTS(50, "products", R.string.lbl_products, AccessLevel.CRUD_LEVELS, null, AccessLevel.NOT_ALLOWED),

    CUSTOMERGROUPS(70, "customerGroups", R.string.lbl_customerGroups, AccessLevel.CRUD_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    CUSTOMERS(80, "customers", R.string.lbl_customers, AccessLevel.CRUD_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),

    /**
     * User and time-recording management depend on userManagementCheck, so these entries are
     * unavailable whenever it returns false.
     */
    USERGROUPS(90, "userGroups", R.string.lbl_userGroups, AccessLevel.CRUD_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    USERS(100, "users", R.string.lbl_users, AccessLevel.CRUD_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    TIME_RECORDING_TASKS(105, "timeRecordingTasks", R.string.lbl_timeRecordTasks, AccessLevel.CRUD_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),

    SERVICES(110, "services", R.string.lbl_services, AccessLevel.BINARY_LEVELS, EditionFlags.networkFeatureCheck, AccessLevel.NOT_ALLOWED),

    /**
     * Title rows have null accessLevels, so callers of getAccessLevels must handle null.
     */
    TITLE_______400(400, "", R.string.lbl_statistics, null, null, AccessLevel.NOT_ALLOWED),
    STATISTICS_PRODUCTTURNOVER(410, "statisticsProductTurnover", R.string.lbl_statisticsProductTurnover, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    STATISTICS_PROFIT(420, "statisticsProfit", R.string.lbl_statisticsProfit, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    /**
     * The closing-run keys all start with daldaFen; each is still distinct from every other
     * non-title key.
     */
    CLOSING_RUN_SIM_USER( 425, "daldaFenSimUser", R.string.lbl_closingSimUser, AccessLevel.BINARY_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    CLOSING_RUN_SIM( 430, "daldaFenSim", R.string.lbl_closingSim2, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    CLOSING_RUN_CREATE( 440, "daldaFen", R.string.lbl_closingCreate, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    /**
     * Offers NOT_ALLOWED, TODAY and ALL through TODAY_ALL_SELECT_LEVELS, the same contents as the
     * array RECEIPT_SELECT uses.
     */
    CLOSING_RUN_SELECT( 445, "daldaFenSelect", R.string.lbl_closingSelect, AccessLevel.TODAY_ALL_SELECT_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    STATISTICS_TIMERECORDING(450, "statisticsTimeRecording", R.string.lbl_timeRecordStatistics, AccessLevel.BINARY_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    STATISTICS_WAREHOUSES(460, "statisticsWarehouses", R.string.lbl_warehouseCurrentStock, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.NOT_ALLOWED),
    STATISTICS_CREDITS(470, "statisticsCredits", R.string.lbl_credit, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.NOT_ALLOWED),
    STATISTICS_COUPONS(480, "statisticsCoupons", R.string.lbl_couponOverview, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.NOT_ALLOWED),

    TITLE_______1000(1000, "", R.string.lbl_receipts, null, null, AccessLevel.NOT_ALLOWED),
    /**
     * Receipt and receipt-position editing offer CREATE, CHANGE and RECEIPT_CANCEL above
     * NOT_ALLOWED.
     */
    RECEIPT(1020, "receipt", R.string.lbl_receipts, AccessLevel.RECEIPT_EDIT_LEVELS, null, AccessLevel.NOT_ALLOWED),
    RECEIPT_POS(1030, "receiptPos", R.string.lbl_receiptPos, AccessLevel.RECEIPT_EDIT_LEVELS, null, AccessLevel.NOT_ALLOWED),
    RECEIPT_REPRINT(1040, "receiptPrintInvoiceCopy", R.string.lbl_receiptPrintInvoice, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    RECEIPT_DISCOUNT(1050, "receiptDiscount", R.string.lbl_discountUsage_receipt, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    RECEIPT_POS_DISCOUNT(1051, "receiptPosDiscount", R.string.lbl_discountUsage_receiptPos, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    RECEIPT_POS_RETURNS(1052, "receiptPosReturns", R.string.lbl_salesReturn, AccessLevel.BINARY_LEVELS, null, AccessLevel.ALLOWED),
    RECEIPT_CASH(1060, "receiptCash", R.string.lbl_receiptEncash, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    /**
     * The only entry using ROUND_LEVELS: rounding up has value 50 and rounding down 100.
     */
    RECEIPT_CASH_ROUND(1065, "receiptCashRound", R.string.lbl_receiptCashRoundPermission, AccessLevel.ROUND_LEVELS, EditionFlags.professionalEditionCheck, AccessLevel.NOT_ALLOWED),
    RECEIPT_CASH_WITHDRAWAL(1066, "receiptCashWithdrawal", R.string.lbl_receiptCashWithdrawal, AccessLevel.BINARY_LEVELS, EditionFlags.professionalEditionCheck, AccessLevel.ALLOWED),
    RECEIPT_PARK(1070, "receiptPark", R.string.lbl_receiptPark, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    RECEIPT_COPY(1073, "receiptCopy", R.string.lbl_receiptCopy, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    RECEIPT_SELECT(1075, "receiptSelect", R.string.lbl_receiptSelectPaid, AccessLevel.TODAY_ALL_LEVELS, null, AccessLevel.NOT_ALLOWED),
    RECEIPT_SELECT_FOREIGN(1076, "receiptSelectForeign", R.string.lbl_receiptSelectForeign, AccessLevel.BINARY_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    PAYMENT(1078, "payment", R.string.lbl_payment, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    RECEIPTNULL(1080, "receiptNull", R.string.lbl_receiptNull, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    /**
     * COUPON_BOOKINGS and CREDIT_BOOKINGS share id 1084, so an id does not identify a single
     * entry; use the constant or its key instead.
     */
    COUPON_BOOKINGS(1084, "couponBookings", R.string.lbl_coupons, AccessLevel.COUPON_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.ALLOWED),
    CREDIT_BOOKINGS(1084, "creditBookings", R.string.lbl_credit, AccessLevel.CREDIT_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.ALLOWED),
    WAREHOUSE_BOOKINGS_INPUT(1090, "warehouseBookingsInput", R.string.lbl_warehouseIn, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.NOT_ALLOWED),
    WAREHOUSE_BOOKINGS_OUTPUT(1091, "warehouseBookingsOutput", R.string.lbl_warehouseOut, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.NOT_ALLOWED),
    WAREHOUSE_BOOKINGS_MOVE(1092, "warehouseBookingsMove", R.string.lbl_warehouseMove, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.NOT_ALLOWED),
    WAREHOUSE_SHOW_ALL(1095, "warehouseShowAll", R.string.lbl_warehouseShowAll, AccessLevel.BINARY_LEVELS, EditionFlags.balanceFeatureCheck, AccessLevel.ALLOWED),

    /**
     * Unlike the other title rows this one has a condition, so isAvailable can be false for it as
     * well.
     */
    TITLE_______2000( 2000, "", R.string.lbl_timeRecording, null, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    TIME_RECORDING( 2010, "timeRecording", R.string.lbl_timeRecording, AccessLevel.READ_CREATE_CHANGE_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),
    TIME_RECORDING_FOREIGN(2020, "timeRecordingForeign", R.string.lbl_timeRecordingForeign, AccessLevel.READ_CREATE_CHANGE_LEVELS, EditionFlags.userManagementCheck, AccessLevel.NOT_ALLOWED),

    TITLE_______9000(9000, "", R.string.lbl_misc, null, null, AccessLevel.NOT_ALLOWED),
    /**
     * Every entry in this block uses BINARY_LEVELS, so access is either NOT_ALLOWED or ALLOWED.
     */
    EXPORT(9010, "export", R.string.lbl_export, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    IMPORT(9020, "import", R.string.lbl_import, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    PROTOCOL(9030, "protocol", R.string.lbl_protocol, AccessLevel.BINARY_LEVELS, EditionFlags.licensedEditionCheck, AccessLevel.NOT_ALLOWED),
    EXITAPP(9040, "exitApp", R.string.lbl_exitApp, AccessLevel.BINARY_LEVELS, null, AccessLevel.ALLOWED),
    WIPETRANSACTIONALDATA(9050, "wipeTransactionalData", R.string.lbl_deleteReceipts, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    WIPEALLDATA(9060, "wipeAllData", R.string.lbl_deleteAllData, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),
    IMPORTDEMODATA(9070, "importDemoData", R.string.lbl_importDemo, AccessLevel.BINARY_LEVELS, null, AccessLevel.NOT_ALLOWED),

    /**
     * These two follow the 9000 block with ids from 9510 and no title row of their own; both
     * default to ALLOWED.
     */
    SHOW_HEADERBOX(9510, "showHeaderBox", R.string.lbl_showHeaderBox, AccessLevel.BINARY_LEVELS, null, AccessLevel.ALLOWED),
    SHOW_ADDMENU(9520, "showAddMenu", R.string.lbl_showAddMenu, AccessLevel.BINARY_LEVELS, null, AccessLevel.ALLOWED),

    /**
     * The lone semicolon ends the constant list, so new entries can be added above it each with a
     * trailing comma.
     */
    ;

    private final int id;
    /**
     * Empty for every title row; distinct across all other entries.
     */
    private final String key;
    private final int titleRes;
    private final AccessLevel defaultAccess;
    /**
     * Null means the entry is always available.
     */
    private final BooleanCheck condition;
    /**
     * Null for title rows; otherwise one of the shared AccessLevel arrays, which getAccessLevels
     * returns as is.
     */
    private final AccessLevel[] accessLevels;

    /**
     * Argument order is id, key, title resource, level array, condition, default access, which
     * differs from the field order.
     */
    SettingsMenuItem(int id, String key, int titleRes, AccessLevel[] accessLevels, BooleanCheck conditionCheck, AccessLevel defaultAccess){
        this.id = id;
        this.key = key;
        this.titleRes = titleRes;
        this.accessLevels = accessLevels;
        this.defaultAccess = defaultAccess;
        this.condition = conditionCheck;
    }

    public AccessLevel getDefaultAccess(){
        return defaultAccess;
    }

    public String getKey() {
        return key;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getId(){
        return id;
    }

    public AccessLevel[] getAccessLevels(){
        return accessLevels;
    }

    /**
     * Evaluates the condition on every call instead of caching it, so the result follows what the
     * check reports at that moment; entries without a condition are always available.
     */
    public boolean isAvailable(){
        if(condition == null){
            return true;
        }
        return condition.check();
    }
}
