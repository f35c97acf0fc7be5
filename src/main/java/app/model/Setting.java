/*
 * Keeps the application's settings as enum constants that cache rows of a name/value table, with
 * typed read and write methods over the stored text. All constants share one lock and one loaded
 * flag. The first read, or any method that calls ensureLoaded, fills every constant's cache from
 * the table. Setters only change the cache, record who changed it and when, and set a pending
 * flag, and saveAll later writes the pending rows in one pass. reload saves and then clears the
 * flag, so the next access reads the table again. Per-user values bypass this cache and go
 * straight to their own rows.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DbOpenHelper;
import app.devices.printing.ServerTimeSync;
import app.util.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 * Persisted settings: each constant is one row of the Settings table (Name = key, Value as text,
 * see {@link app.db.SettingsTable}). A setting without a row has its default value.
 * <p>
 * All rows are read into the constants on first access. Setters only change the cached text and
 * mark the setting as pending; {@link #saveAll()} writes the pending rows together with their
 * change info (ChangedDateTimeUTC, IsChangedLocally) for the sync, and logs each changed
 * non-INTERNAL value as a protocol entry.
 * <p>
 * The typed accessors convert the stored text, so a blank or unparsable text gives the default.
 * BOOL values are stored as "-1" and "0", DATETIME values in the database millisecond format.
 */
public enum Setting {
    /**
     * Constants use one of two constructors. Those given a column type accept any int as bounds,
     * and those given an int default become INT settings with an explicit min and max.
     */
    ACCOUNTING_DEFAULT_ACCOUNTS("accountingDefaultAccounts", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    ACCOUNTING_RULES("accountingRules", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    /**
     * An INT setting with bounds: the default 12 is stored as text "12" when no row exists, and
     * getMinValue and getMaxValue report 6 and 40.
     */
    ACCOUNTING_SIMULATION_TEXTSIZE("accountingSimulationTextSize", 12, 6, 40, DataExchangeMode.INTERNAL),
    ACCOUNTING_SYSTEM("accountingSystem", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    ADDON_TEXT("addonText", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    API_ENABLED("apiEnabled", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    API_PASSWORD("apiPassword", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    API_PORT_NUMBER("apiPortNumber", 8080, 1, 65535, DataExchangeMode.EXPORTIMPORT),
    API_PORT_NUMBER_HTTPS("apiPortNumberHttps", 8443, 1, 65535, DataExchangeMode.EXPORTIMPORT),
    API_USER("apiUser", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    APP_THEME("appTheme", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    APP_UUID("appUUID", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    AUDIO_VOLUME_ERROR_SOUND("audioVolumeErrorSound", 100, 0, 100, DataExchangeMode.EXPORTIMPORT),
    AUDIO_VOLUME_SUCCESS_SOUND("audioVolumeSuccessSound", 100, 0, 100, DataExchangeMode.EXPORTIMPORT),
    AUDIO_VOLUME_TEXT2SPEEACH("audioVolumeText2Speech", 100, 0, 100, DataExchangeMode.EXPORTIMPORT),
    BACKGROUND("background", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    BACKUP_DIRECTORY("backupDirectory", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    /**
     * Default 0 lies at the low end of its 0 to 99 range, so a missing row reads as 0.
     */
    BACKUP_MAX_COUNT("backupMaxCount", 0, 0, 99, DataExchangeMode.EXPORTIMPORT),
    BANNER_HOR_FILEPATH("bannerHorFilePath", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    BANNER_VER_FILEPATH("bannerVerFilePath", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    BARCODE_SCANNER_DRIVER_ADDRESS("barcodeScannerDriverAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    BARCODE_SCANNER_DRIVER_TYPE("barcodeScannerDriverType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    BUSINESS_DAY_SHIFT_HOURS("businessDayShiftHours", 0, 0, 23, DataExchangeMode.EXPORTIMPORT),
    CANCEL_REASON_TEXTS("cancelReasonTexts", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBACK_MYCARD_ENABLED("cashbackMyCardEnabled", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    CASHBACK_MYCARD_PROVISION_PERCENTAGE_LIST("cashbackMyCardProvisionPercentageList", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBACK_MYCARD_TRANSMISSION_QUEUE("cashbackMyCardTransmissionQueue", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    /**
     * EXPORTONLY counts as not INTERNAL here, so resetAll resets it and saveAll logs its changes
     * like any EXPORTIMPORT setting.
     */
    CASHBOX_ID("cashboxID", ColumnType.STRING, "", DataExchangeMode.EXPORTONLY),
    CASHBOX_LOCATION_CITY("cashboxLocationCity", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBOX_LOCATION_NAME("cashboxLocationName", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBOX_LOCATION_POSTALCODE("cashboxLocationPostalCode", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBOX_LOCATION_STREET("cashboxLocationStreet", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBOX_NAME("cashBoxName", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CASHBOX_NAME_LIST("cashboxNameList", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    CASHBOX_STARTED("cashboxStarted", ColumnType.BOOL, false, DataExchangeMode.INTERNAL),
    /**
     * A LONG default of 1L becomes the default text "1", and getLong falls back to 1 when the text
     * is blank.
     */
    CERTIFICATE_ID_NEXT("certificateIDNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    COMMAND_BTN_HEIGHT("commandBtnHeight", 60, 20, 300, DataExchangeMode.EXPORTIMPORT),
    COMMAND_CONFIG("commandConfig", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    /**
     * A non-empty STRING default: a setting with no row reads as "MENU" until something else is
     * stored.
     */
    COMMAND_LIST1("commandList1", ColumnType.STRING, "MENU", DataExchangeMode.EXPORTIMPORT),
    COMMAND_LIST1_HIDE_INACTIVE("commandList1HideInactive", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    COMMAND_LIST2("commandList2", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMMAND_LIST2_HIDE_INACTIVE("commandList2HideInactive", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    COMMAND_LIST3("commandList3", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMMAND_LIST3_HIDE_INACTIVE("commandList3HideInactive", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    COMPANY_CITY("companyCity", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMPANY_FISCALTAXID("companyFiscalTaxID", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMPANY_NAME("companyName", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMPANY_POSTALCODE("companyPostalCode", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMPANY_STREET("companyStreet", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COMPANY_VATNUMBER("companyVATNumber", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COUNTRY("country", ColumnType.STRING, "DE", DataExchangeMode.EXPORTIMPORT),
    COUPON_ENABLE_NUMBERING("couponEnableNumbering", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    COUPON_NUMBER_FORMATTING("couponNumberFormatting", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    COUPON_NUMBER_NEXT("couponNumberNext", 1, 0, Integer.MAX_VALUE, DataExchangeMode.INTERNAL),
    COUPON_VALIDITY_MONTHS("couponValidityMonths", 0, 0, 1200, DataExchangeMode.EXPORTIMPORT),
    CURRENCY("currency", ColumnType.STRING, "\u20ac", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_BACKGROUND("customerDisplayBackground", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_DRIVER_ADDRESS("customerDisplayDriverAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_DRIVER_TYPE("customerDisplayDriverType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_FONT_COLOR("customerDisplayFontColor", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_FONT_SIZE("customerDisplayFontSize", 24, 8, 72, DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_PROMOTION_IMAGE_CYCLE_SECS("customerDisplayPromotionImageCycleSecs", 0, 0, 600, DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_PROMOTION_IMAGE_DIRPATH("customerDisplayPromotionImageDirPath", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_TEXT_EXIT("customerDisplayTextExit", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_TEXT_WELCOME("customerDisplayTextWelcome", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_DISPLAY_TRANSPARENCY("customerDisplayTransparency", 0, 0, 100, DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_HANDLING("customerHandling", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_LANDSCAPE("customerOverviewZoomPercentageLandscape", 100, 25, 400, DataExchangeMode.EXPORTIMPORT),
    CUSTOMER_OVERVIEW_ZOOMPERCENTAGE_PORTRAIT("customerOverviewZoomPercentagePortrait", 100, 25, 400, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_AUTO_SEND("daldaFenAutoSend", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_DEFAULT_CANCEL_RECEIPTS_REASON("daldaFenDefaultCancelReceiptsReason", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_DEFAULT_MEMO("daldaFenDefaultMemo", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_DEFAULT_OPEN_RECEIPTS_ACTION("daldaFenDefaultOpenReceiptsAction", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    /**
     * The default -1L turns into the text "-1", the same text setBoolean uses for true, so the
     * value type decides how this text is read.
     */
    DALDAFEN_FULLID_LAST("daldaFenIDLast", ColumnType.LONG, -1L, DataExchangeMode.INTERNAL),
    DALDAFEN_ID_NEXT("daldaFenIDNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    DALDAFEN_MEMOTEXT_APPENDIX("daldaFenMemoTextAppendix", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_NUMBER_NEXT("daldaFenNumberNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    DALDAFEN_PAYMENT_STRATEGY("daldaFenPaymentStrategy", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_PAYMENT_STRATEGY_SETTINGS("daldaFenPaymentStrategySettings", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    /**
     * getValues splits this default into five entries, from PRODUCTS to MONEYCOUNT.
     */
    DALDAFEN_PRINTMODE("daldaFenPrintMode", ColumnType.STRING, "PRODUCTS,PRODUCTGROUPS,CANCELATIONS,PAYMENTS,MONEYCOUNT", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SEND_EMAIL_ADDRESS("daldaFenEmailAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SEND_FILETYPE("daldaFenSendFileType", ColumnType.STRING, "EXCEL", DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SHOW_CASH_COUNT("daldaFenShowCashCount", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SHOW_FINAL_CHECK("daldaFenShowFinalCheck", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SHOW_MEMO("daldaFenShowMemo", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SHOW_OPEN_RECEIPTS("daldaFenShowOpenReceipts", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SHOW_PAYMENT("daldaFenShowPayment", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALDAFEN_SHOW_PREVIEW("daldaFenShowPreview", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DALLASKEY_DRIVER_ADDRESS("dallasKeyDriverAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DALLASKEY_DRIVER_TYPE("dallasKeyDriverType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    /**
     * INTERNAL, so resetAll leaves it unchanged and a change to it is never written to the
     * protocol.
     */
    DIGITAL_RECEIPT_API_BASEURL("digitalReceiptApiBaseURL", ColumnType.STRING, "https://vendor.anybill.de/api", DataExchangeMode.INTERNAL),
    DIGITAL_RECEIPT_DRIVER_DATA("digitalReceiptDriverData", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DIGITAL_RECEIPT_DRIVER_TYPE("digitalReceiptDriverType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DIGITAL_RECEIPT_HINT_TEXT("digitalReceiptHintText", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    DIGITAL_RECEIPT_RECEIPT_BASEURL("digitalReceiptReceiptBaseURL", ColumnType.STRING, "https://getmy.anybill.de", DataExchangeMode.INTERNAL),
    DIGITAL_RECEIPT_SHOW_ON_CASHBOX_DISPLAY("digitalReceiptShowOnCashboxDisplay", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DIGITAL_RECEIPT_SHOW_ON_CUSTOMER_DISPLAY("digitalReceiptShowOnCustomerDisplay", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DIGITAL_RECEIPT_SHOW_ON_PRINTOUT("digitalReceiptShowOnPrintout", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    DIGITAL_RECEIPT_TOKEN_URL("digitalReceiptTokenURL", ColumnType.STRING, "https://adanybill.b2clogin.com/ad.anybill.de/oauth2/v2.0/token?p=b2c_1_ropc_vendor", DataExchangeMode.INTERNAL),
    EMAIL_ADDRESS("emailAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    EMAIL_SENDER_ADDRESS("emailSenderAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    ENABLE_CASH_CALC("enableCashCalc", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_CUSTOMEROVERVIEW_AUTO_DISPLAY("enableCustomerOverviewAutoDisplay", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_DEPOSIT_HANDLING("enableDepositHandling", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_FORCE_DRAWER_CLOSE("enableForceDrawerClose", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_FULLSCREEN("enableFullscreen", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_INVOICE_AUTO_DISPLAY("enableInvoiceAutoDisplay", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_INVOICE_PRINT("enableInvoicePrint", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_PRODUCTGROUP_AUTO_HOME("enableProductGroupAutoHome", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_PRODUCT_AUTOCREATE("enableProductAutoCreate", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_RECEIPT_AUTOCREATE("enableReceiptAutoCreate", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_RECEIPT_AUTOPARK("enableReceiptAutoPark", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    ENABLE_VOUCHER_PRINT("enableVoucherPrint", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    EXTERNAL_ORDER_BASEURL("externalOrderBaseURL", ColumnType.STRING, "https://ordering.mergeport.com/v4/pos/orders/", DataExchangeMode.INTERNAL),
    FINAL_PAYMENT_TEXT("finalPaymentText", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    FOOTER_TEXT("footerText", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    HEADER_TEXT("headerText", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    IMPORTED_CONFIG_PATHS("importedConfigPaths", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    INPUT_PROCESSING("inputProcessing", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    INPUT_PROCESSING_PATTERNS("inputProcessingPatterns", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    INSTALL_SERVER_BASEURL("installServerBaseURL", ColumnType.STRING, "https://current-pos.example", DataExchangeMode.INTERNAL),
    KEYBOARD_CONFIG("keyboardConfig", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_DELIMITER_BOOKINGTEXT("keyboardDelimiterBookingText", ColumnType.STRING, "&", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_DELIMITER_CUSTOMER("keyboardDelimiterCustomer", ColumnType.STRING, "+", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_DELIMITER_DISCOUNT("keyboardDelimiterDiscount", ColumnType.STRING, "%", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_DELIMITER_PRICE("keyboardDelimiterPrice", ColumnType.STRING, "/", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_DELIMITER_PRODUCT("keyboardDelimiterProduct", ColumnType.STRING, "#", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_DELIMITER_QUANTITY("keyboardDelimiterQuantity", ColumnType.STRING, "*", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ENTER_BOOKINGTEXT("keyboardEnterBookingText", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ENTER_CUSTOMER("keyboardEnterCustomer", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ENTER_DISCOUNT("keyboardEnterDiscount", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ENTER_PRICE("keyboardEnterPrice", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ENTER_PRODUCT("keyboardEnterProduct", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ENTER_QUANTITY("keyboardEnterQuantity", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    /**
     * Built with the column-type constructor, so it has no real bounds: getMinValue and
     * getMaxValue return the full int range.
     */
    KEYBOARD_FONT_SIZE("keyboardFontSize", ColumnType.INT, 20, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_HEIGHT_PERCENTAGE("keyboardHeightPercentage", ColumnType.INT, 100, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_LAYOUT("keyboardLayout", ColumnType.INT, 10, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_ORIENTATION_LANDSCAPE("keyboardOrientationLandscape", ColumnType.BOOL, false, DataExchangeMode.INTERNAL),
    KEYBOARD_POSITION("keyboardPosition", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_PRICE_NO_DECIMAL("keyboardPriceNoDecimal", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_TYPE("keyboardType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    KEYBOARD_WIDTH_PERCENTAGE("keyboardWidthPercentage", ColumnType.INT, 100, DataExchangeMode.EXPORTIMPORT),
    LICENSE_DATA("licenseData", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    LICENSE_DATA_CHK("licenseDataChk", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    LICENSE_LASTCHECKTIMEMILLIS("licenseLastCheckTimeMillis", ColumnType.LONG, 0L, DataExchangeMode.INTERNAL),
    LICENSE_SERVER_BASEURL("licenseServerBaseURL", ColumnType.STRING, "https://current-pos.example", DataExchangeMode.INTERNAL),
    LOCK_PASSWORD("lockPassword", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    MANUALLY_CLOSE_CASH_CALC("manuallyCloseCashCalc", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    NFCSENSOR_DRIVER_ADDRESS("nfcSensorDriverAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    NFCSENSOR_DRIVER_TYPE("nfcSensorDriverType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    NUMBER_RANGE_MAX_ID("numberRangeMax", ColumnType.LONG, 999999999L, DataExchangeMode.EXPORTONLY),
    NUMBER_RANGE_MIN_ID("numberRangeMin", ColumnType.LONG, 1L, DataExchangeMode.EXPORTONLY),
    PAYMENT_BOOKING_TEMPLATES("paymentBookingTemplates", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PAYMENT_METHODS("paymentMethods", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PAYMENT_PROCESS_MODE("paymentProcessMode", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    PRINTER_LOGO_FILEPATH("printerLogoFilePath", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PRODUCT_BOOKING_FOCUS("productBookingFocus", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    PRODUCT_BUTTON_CORNER_RADIUS("productButtonCornerRadius", 0, 0, 50, DataExchangeMode.EXPORTIMPORT),
    PRODUCT_BUTTON_FONT_SIZE("productButtonFontSize", 14, 6, 40, DataExchangeMode.EXPORTIMPORT),
    PRODUCT_BUTTON_HEIGHT("productButtonHeight", 80, 20, 400, DataExchangeMode.EXPORTIMPORT),
    PRODUCT_BUTTON_SIZE("productButtonSize", 120, 20, 600, DataExchangeMode.EXPORTIMPORT),
    PRODUCT_INFO_PRINT_TEMPLATE("productInfoPrintTemplate", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PRODUCT_PRICE_LEVEL1("productPriceLevel1", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PRODUCT_PRICE_LEVEL2("productPriceLevel2", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PRODUCT_PRICE_LEVEL3("productPriceLevel3", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PRODUCT_PRICE_LEVEL4("productPriceLevel4", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    PRODUCT_PRICE_LEVEL_MODE("productPriceLevelMode", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    QUICK_USER_SWITCH("quickUserSwitch", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    RECEIPTEDIT_PASSWORD("receiptEditPassword", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    RECEIPT_AGE_MINUTES_HINT("receiptAgeMinutesHint", 0, 0, 1440, DataExchangeMode.EXPORTIMPORT),
    RECEIPT_AGE_MINUTES_WARNING("receiptAgeMinutesWarning", 0, 0, 1440, DataExchangeMode.EXPORTIMPORT),
    RECEIPT_FONT_SIZE("receiptFontSize", 14, 6, 40, DataExchangeMode.EXPORTIMPORT),
    RECEIPT_ID_NEXT("receiptIDNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    RECEIPT_LAST_SIGNATURE("receiptLastSignature", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    RECEIPT_NUMBER_FORMATTING("receiptNumberFormatting", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    RECEIPT_NUMBER_HANDLING("receiptNumberHandling", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    RECEIPT_NUMBER_NEXT("receiptNumberNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    RECEIPT_NUMBER_NEXT_SIGN("receiptNumberNextSign", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    RECEIPT_POS_PREVIEW_SIZE("receiptPosPreviewSize", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    RECEIPT_SELECTION_LIMIT("receiptSelectionLimit", ColumnType.INT, 100, DataExchangeMode.EXPORTIMPORT),
    RECEIPT_WIDTH("receiptWidth", 500, 100, 2000, DataExchangeMode.EXPORTIMPORT),
    SCALE_DISPLAY_MODE("scaleDisplayMode", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    SCALE_DRIVER_ADDRESS("scaleDriverAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    SCALE_DRIVER_TYPE("scaleDriverType", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    SCALE_FIX_TARE_CONFIG("scaleFixTareConfig", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    SCALE_MANUAL_TARE_ENABLED("scaleManualTareEnabled", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SCALE_RESET_TARE_ENABLED("scaleResetTareEnabled", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SCALE_SET_TARE_ENABLED("scaleSetTareEnabled", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SEARCH_BY_PRODUCT_MEMOTEXT("searchByProductMemoText", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SEARCH_BY_PRODUCT_NUMBER("searchByProductNumber", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SEARCH_BY_PRODUCT_NUMBER_EXACTLY("searchByProductNumberExactly", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SEARCH_BY_PRODUCT_SALESPRICE("searchByProductSalesPrice", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SEARCH_BY_PRODUCT_TEXTLONG("searchByProductTextLong", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    /**
     * A BOOL default of true becomes the text "-1", so getBoolean returns true for blank or
     * missing text.
     */
    SEARCH_BY_PRODUCT_TEXTSHORT("searchByProductTextShort", ColumnType.BOOL, true, DataExchangeMode.EXPORTIMPORT),
    SECRET_AES_KEY_BASE64("secretAesKeyBase64", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SECURITY_HANDLING("securityHandling", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    SELECTED_DATE_INTERVAL("selectedDateInterval", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SELECTED_EXPORT_DIR("selectedExportDir", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SELECTED_EXPORT_FILETYPE("selectedExportFileType", ColumnType.STRING, "EXCEL", DataExchangeMode.INTERNAL),
    SELECTED_EXPORT_TARGET("selectedExportTarget", ColumnType.INT, 1, DataExchangeMode.INTERNAL),
    SELECTED_IMAGE_DIR("selectedImageDir", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SELECTED_IMPORT_DIR("selectedImportDir", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SELECTED_IMPORT_FILETYPE("selectedImportFileType", ColumnType.STRING, "EXCEL", DataExchangeMode.INTERNAL),
    SELECTED_RECEIPT_SEND_CONFIG("selectedReceiptSendConfig", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SERVICE_ACCOUNT_NAME("srvAccountName", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SERVICE_ACCOUNT_PASSWD("srvAccountPasswd", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SERVICE_REORG_DAYS("srvReorgDays", 0, 0, 3650, DataExchangeMode.EXPORTIMPORT),
    SERVICE_REORG_LASTRUNMILLIS("srvReorgLastRunMillis", ColumnType.LONG, 0L, DataExchangeMode.INTERNAL),
    SERVICE_SERVER_BASEURL("srvServerBaseURL", ColumnType.STRING, "https://current-pos.example", DataExchangeMode.INTERNAL),
    SERVICE_SERVER_TIMEOUTSECS("srvServerTimeoutSecs", ColumnType.INT, 30, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_DIR_CUSTOMERS("srvSyncDirCustomers", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_DIR_FAVORITES("srvSyncDirFavorites", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_DIR_PRODUCTS("srvSyncDirProducts", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_DIR_PROTOCOL("srvSyncDirProtocol", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_DIR_RECEIPTS("srvSyncDirReceipts", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_DIR_USERS("srvSyncDirUsers", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_ENABLED("srvSyncEnabled", ColumnType.BOOL, false, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_GRANTLOCK_ENTITYTYPES("srvSyncGrantLockEntityTypes", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SERVICE_SYNC_INTERVAL_IDLE_CYCLES("srvSyncIntervalIdleCycles", ColumnType.INT, 6, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_INTERVAL_SECS("srvSyncIntervalSecs", ColumnType.INT, 10, DataExchangeMode.INTERNAL),
    /**
     * A DATETIME default of null gives an empty default text, which getDateTimeValue reads as date
     * 0.
     */
    SERVICE_SYNC_LAST_SYNC_ATTEMPT_TIMESTAMP("srvSyncLastSyncAttemptTimestamp", ColumnType.DATETIME, null, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_LAST_SYNC_SERVER("srvSyncLastSyncServer", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP("srvSyncLastSyncSuccessTimestamp", ColumnType.DATETIME, null, DataExchangeMode.INTERNAL),
    SERVICE_SYNC_MODE("srvSyncMode", ColumnType.INT, 20, DataExchangeMode.INTERNAL),
    SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS("srvSystemClockSyncIntervalSecs", ColumnType.INT, 3600, DataExchangeMode.INTERNAL),
    SETTINGS_PASSWORD("settingsPassword", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SHOW_BY_PRODUCT_GROUPS("showByProductGroups", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_CUSTOMER_IMAGE("showCustomerImage", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_MY_RECEIPTS_ONLY("showMyReceiptsOnly", ColumnType.BOOL, false, DataExchangeMode.INTERNAL),
    SHOW_POSITION_QUANTITY_BUTTONS("showPositionQuantityButtons", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_PRODUCT_BALANCE("showProductBalance", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_PRODUCT_IMAGE("showProductImage", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_PRODUCT_NUMBER("showProductNumber", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_PRODUCT_PRICES("showProductPrices", ColumnType.BOOL, false, DataExchangeMode.EXPORTIMPORT),
    SHOW_PRODUCT_TEXT("showProductText", ColumnType.BOOL, true, DataExchangeMode.EXPORTIMPORT),
    SHOW_RECEIPT_CASHBOX_FILTER("showReceiptCashboxFilter", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SHOW_RECEIPT_DATETIME_FILTER("showReceiptDateTimeFilter", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SHOW_RECEIPT_ORDER("showReceiptOrder", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SHOW_RECEIPT_ORDER_DIR("showReceiptOrderDir", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SHOW_RECEIPT_STATUS("showReceiptStatus", ColumnType.INT, 0, DataExchangeMode.INTERNAL),
    SMARTCARD_ADDRESS("smartcardAddress", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    SMARTCARD_DRIVER("smartcardDriver", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    SMARTCARD_PIN("smartcardPin", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SMARTCARD_PUK("smartcardPuk", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    STATISTICS_PASSWORD("statisticsPassword", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    SUPPORTEMAIL_SERVER_BASEURL("supportEmailServerBaseURL", ColumnType.STRING, "https://current-pos.example", DataExchangeMode.INTERNAL),
    TAX_ALTERNATIVE_HANDLING("taxAlternativeHandling", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    TAX_ALTERNATIVE_LABEL1("taxAlternativeLabel1", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    TAX_ALTERNATIVE_LABEL2("taxAlternativeLabel2", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    TAX_HANDLING("taxHandling", ColumnType.INT, 0, DataExchangeMode.EXPORTIMPORT),
    TAX_PERCENTAGES("taxPercentages", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    TEXT_STRINGS("textStrings", ColumnType.STRING, "", DataExchangeMode.EXPORTIMPORT),
    TIMERECORDTASK_ID_NEXT("timeRecordTaskIDNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    TIMERECORD_ID_NEXT("timeRecordIDNext", ColumnType.LONG, 1L, DataExchangeMode.INTERNAL),
    TRANSPARENCY("transparency", 0, 0, 100, DataExchangeMode.EXPORTIMPORT),
    TRUSTED_SERVER_CERTIFICATES("trustedServerCertificates", ColumnType.STRING, "", DataExchangeMode.INTERNAL),
    /**
     * The DOUBLE default 0.0d becomes the default text "0.0".
     */
    TURNOVER_CASH_SUM_SIGN("turnoverCashSumSign", ColumnType.DOUBLE, 0.0d, DataExchangeMode.INTERNAL),
    WAREHOUSE_DEFAULT_ID("warehouseDefaultID", ColumnType.LONG, -1L, DataExchangeMode.EXPORTIMPORT);

    /**
     * Called after the value of a setting changed through a setter.
     */
    public interface SettingListener {
        /**
         * Called without arguments on the thread that ran setValue, after the lock was released,
         * so the listener has to read the new value itself.
         */
        void onSettingChanged();
    }

    /**
     * The order matters, because ensureLoaded reads the columns by position: 0 Name, 1 Value, 2
     * ChangedDateTimeUTC, 3 IsChangedLocally.
     */
    private static final String[] COLUMNS = new String[]{"Name", "Value", "ChangedDateTimeUTC", "IsChangedLocally"};

    /**
     * One lock guards the loaded flag and the cache fields of every constant, so a load, save or
     * set on one setting blocks all the others.
     */
    private static final Object lock = new Object();
    /**
     * Cleared only by reload, which makes the next access read the table again.
     */
    private static boolean loaded = false;

    /**
     * Value of the Name column. It is also the prefix of this setting's per-user rows.
     */
    private final String key;
    private final ColumnType valueType;
    private final Object defaultValue;
    /**
     * Bounds are only stored and reported; no setter here checks a value against them.
     */
    private final int minValue;
    private final int maxValue;
    /**
     * INTERNAL settings are skipped by resetAll and by the protocol logging in saveAll, and all
     * other modes are treated alike.
     */
    private final DataExchangeMode exchangeMode;
    /**
     * Copy-on-write, so setValue can go through the listeners outside the lock while other threads
     * add or remove listeners without breaking that loop.
     */
    private final List<SettingListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Text of the row, null while the table has no row for this setting.
     */
    private String value = null;
    /**
     * Text last read from or written to the table, for the protocol entry of the next save.
     */
    private String savedValue = null;
    /**
     * 0 means not changed locally. setValue sets it to -1, and isChangedLocally treats any nonzero
     * value as changed.
     */
    private int changedLocally = 0;
    /**
     * Null until a row with a timestamp is read or a change is made; getChangedDateTime turns null
     * into date 0.
     */
    private DateTime changedDateTime = null;
    /**
     * True from a setter until the next saveAll writes the row. Only pending settings are written.
     */
    private boolean pending = false;

    /**
     * Without explicit bounds, min and max cover the whole int range, so getMinValue and
     * getMaxValue impose no limit.
     */
    Setting(String key, ColumnType valueType, Object defaultValue, DataExchangeMode exchangeMode) {
        this(key, valueType, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, exchangeMode);
    }

    /**
     * The int default is boxed to Integer, so getDefaultNumber can use it and getDefaultText gives
     * its decimal text.
     */
    Setting(String key, int defaultValue, int minValue, int maxValue, DataExchangeMode exchangeMode) {
        this(key, ColumnType.INT, defaultValue, minValue, maxValue, exchangeMode);
    }

    Setting(String key, ColumnType valueType, Object defaultValue, int minValue, int maxValue, DataExchangeMode exchangeMode) {
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.exchangeMode = exchangeMode;
    }

    /**
     * Reads all rows of the Settings table once; rows of unknown names are skipped.
     */
    private static void ensureLoaded() {
        // getValue and the other accessors already hold the lock when they call this; Java
        // monitors are reentrant, so taking it again here does not block.
        synchronized (lock) {
            if (loaded) {
                return;
            }
            // Every cache is cleared before reading. After reload, a setting whose row has since
            // been removed returns to its default instead of keeping its old text.
            for (Setting s : values()) {
                s.value = null;
                s.savedValue = null;
                s.changedLocally = 0;
                s.changedDateTime = null;
                s.pending = false;
            }
            // Reads every row without a filter, including the per-user rows. try-with-resources
            // closes the cursor even if reading fails.
            try (Cursor cursor = DbOpenHelper.getDB().query("Settings", COLUMNS, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    // Per-user rows are named key, underscore, user id. No key contains an
                    // underscore, so findByName returns null for them and they are skipped.
                    Setting s = findByName(cursor.getString(0));
                    // A row whose Value is NULL is treated like a missing row, so the setting
                    // keeps its default and has no savedValue.
                    if (s != null && !cursor.isNull(1)) {
                        s.value = cursor.getString(1);
                        s.savedValue = s.value;
                        s.changedDateTime = cursor.isNull(2) ? null : Utility.parseUtcDateTime(cursor.getString(2));
                        s.changedLocally = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    }
                }
            }
            // Set only after all rows are read. If the query throws, loaded stays false and the
            // next access tries the whole load again.
            loaded = true;
        }
    }

    /**
     * Linear, case-sensitive search by key. A name that matches no key, including null, gives
     * null.
     */
    public static Setting findByName(String name) {
        for (Setting s : values()) {
            if (s.key.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public static Setting findByLabel(String label) {
        for (Setting s : values()) {
            // The length check keeps a constant with an empty label from ever matching, so an
            // empty label cannot select a setting.
            if (s.getLabel().length() > 0 && s.getLabel().equals(label)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Writes every pending setting. A changed value of a setting that is not INTERNAL is logged as
     * a protocol entry of the basic settings, named by its key.
     */
    public static void saveAll() {
        synchronized (lock) {
            // Every setter calls ensureLoaded first, so while nothing is loaded no setting can be
            // pending. Returning early also avoids starting a load from inside a save.
            if (!loaded) {
                return;
            }
            for (Setting s : values()) {
                if (!s.pending) {
                    continue;
                }
                // getValue returns the default text when the cache is null. A setting made pending
                // only through setChangedLocally or setChangeInfo therefore gets a row holding its
                // default text.
                String text = s.getValue();
                ContentValues cv = new ContentValues();
                cv.put("Name", s.key);
                cv.put("Value", text);
                cv.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(s.changedDateTime));
                cv.put("IsChangedLocally", s.changedLocally);
                // With CONFLICT_REPLACE, SQLite deletes any existing row that conflicts with this
                // one on a unique constraint before inserting it.
                DbOpenHelper.getDB().insertWithOnConflict("Settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

                // With no row read, the old value is the default text. Example: COUNTRY without a
                // row, set to "AT", compares "DE" with "AT" and is logged.
                String oldText = s.savedValue != null ? s.savedValue : s.getDefaultText();
                // A save that changed only the change info has equal texts, so it writes the row
                // but logs nothing.
                if (s.exchangeMode != DataExchangeMode.INTERNAL && !oldText.equals(text)) {
                    ProtocolEntry.logChange(RecordType.BASICSETTING, -1, "", s.key, oldText, text);
                }
                // The cache now holds the written text even when it came from the default, so
                // later reads no longer depend on the default.
                s.value = text;
                s.savedValue = text;
                s.pending = false;
            }
        }
    }

    /**
     * Saves pending changes, then drops the cache so the next access reads the table again.
     */
    public static void reload() {
        synchronized (lock) {
            // saveAll takes the same lock again, which is allowed because it is reentrant. Holding
            // it across both steps means no setter can change a value between the save and
            // clearing the flag.
            saveAll();
            // Pending changes are already written at this point, so the clearing step in
            // ensureLoaded loses nothing.
            loaded = false;
        }
    }

    /**
     * Sets every setting that is not INTERNAL back to its default and saves. INTERNAL settings
     * (identity, licence, counters, device state) keep their values.
     */
    public static void resetAll() {
        // Each setValue takes the lock separately and notifies listeners. A setting already at its
        // default text stays unchanged, so it is neither written nor logged.
        for (Setting s : values()) {
            if (s.exchangeMode != DataExchangeMode.INTERNAL) {
                // For BOOL settings this writes "-1" or "0", for DATETIME with a null default the
                // empty text.
                s.setValue(s.getDefaultText());
            }
        }
        saveAll();
    }

    /**
     * Same text as the Name column of this setting's row.
     */
    public String getName() {
        return key;
    }

    /**
     * Settings have no display label of their own; exchange files name them by key.
     */
    public String getLabel() {
        return "";
    }

    public ColumnType getValueType() {
        return valueType;
    }

    public DataExchangeMode getExchangeMode() {
        return exchangeMode;
    }

    /**
     * The raw default: Boolean, Integer, Long, Double, String, or null for DATETIME settings.
     * Callers must check its type.
     */
    public Object getDefault() {
        return defaultValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /**
     * null gives "", Boolean gives "-1" or "0", and anything else gives toString: 12 gives "12",
     * 1L gives "1", 0.0d gives "0.0".
     */
    private String getDefaultText() {
        if (defaultValue == null) {
            return "";
        }
        if (defaultValue instanceof Boolean) {
            return ((Boolean) defaultValue) ? "-1" : "0";
        }
        return defaultValue.toString();
    }

    /**
     * String, Boolean and null defaults give 0, which then serves as the fallback for numeric
     * reads of such settings.
     */
    private Number getDefaultNumber() {
        return defaultValue instanceof Number ? (Number) defaultValue : 0;
    }

    /**
     * Loads all rows on first use, and returns the default text while the setting has no row.
     */
    public String getValue() {
        synchronized (lock) {
            ensureLoaded();
            return value != null ? value : getDefaultText();
        }
    }

    /**
     * The comma separated parts of the value, e.g. "PRODUCTS,PAYMENTS" gives PRODUCTS and PAYMENTS.
     */
    public List<String> getValues() {
        // String.split drops trailing empty parts and does not trim, so "A, B," gives "A" and "
        // B", and "" gives a single empty entry. The list has a fixed size, so adding to it
        // throws.
        return Arrays.asList(getValue().split(","));
    }

    public int getIntValue() {
        // Text is trimmed first, so "  " reads as blank. Example: API_PORT_NUMBER with stored ""
        // returns 8080.
        String text = getValue().trim();
        return text.isEmpty() ? getDefaultNumber().intValue() : Utility.parseIntOrDefault(text, getDefaultNumber().intValue());
    }

    /**
     * The same blank check as getIntValue, with long parsing and a long fallback.
     */
    public long getLong() {
        String text = getValue().trim();
        return text.isEmpty() ? getDefaultNumber().longValue() : Utility.parseLongOrDefault(text, getDefaultNumber().longValue());
    }

    /**
     * The same blank check, with double parsing and the numeric default as the fallback.
     */
    public double getDoubleValue() {
        String text = getValue().trim();
        return text.isEmpty() ? getDefaultNumber().doubleValue() : Utility.parseDoubleOrDefault(text, getDefaultNumber().doubleValue());
    }

    public boolean getBoolean() {
        String text = getValue().trim();
        // Blank text uses the default only if it is Boolean true. Settings with non-Boolean
        // defaults read false when blank.
        return text.isEmpty() ? Boolean.TRUE.equals(defaultValue) : Utility.isTrueValue(text);
    }

    /**
     * A missing or unparsable value gives date 0.
     */
    public DateTime getDateTimeValue() {
        String text = getValue().trim();
        // The format matches the one setDateTimeValue writes with, so a value written there parses
        // back here.
        return text.isEmpty() ? new DateTime(0L) : Utility.parseDateTime(text, DbOpenHelper.DATE_TIME_MILLIS_FORMAT, false);
    }

    public void setValue(String newValue) {
        // Listeners are notified by default.
        setValue(newValue, true);
    }

    /**
     * Stores the text in the cache and marks the setting as changed locally. With notify, the
     * listeners are called afterwards. Setting the current value changes nothing.
     */
    public void setValue(String newValue, boolean notify) {
        synchronized (lock) {
            // Compared with the effective value, default included. Setting COUNTRY to "DE" without
            // a row does nothing and creates no row. null never equals, so it clears the cache,
            // and the next save writes the default text.
            if (getValue().equals(newValue)) {
                return;
            }
            value = newValue;
            // -1 marks a local change, and saveAll writes it to IsChangedLocally.
            changedLocally = -1;
            // The timestamp is taken at the time of the change, not at saveAll, so several changes
            // before one save keep the time of the last one.
            changedDateTime = ServerTimeSync.getClientTime();
            pending = true;
        }
        // Listeners run outside the lock and only after a real change, because the early return
        // skips notification when the value is unchanged.
        if (notify) {
            for (SettingListener listener : listeners) {
                listener.onSettingChanged();
            }
        }
    }

    public void setIntValue(int newValue) {
        // The number is stored as given; min and max are not applied here.
        setValue(Integer.toString(newValue));
    }

    public void setLongValue(long newValue) {
        setValue(Long.toString(newValue));
    }

    public void setDoubleValue(double newValue) {
        // Stored as Double.toString gives it, for example 1.5 as "1.5" and 1e7 as "1.0E7".
        setValue(Double.toString(newValue));
    }

    public void setBoolean(boolean newValue) {
        // Same encoding as the BOOL defaults in getDefaultText: "-1" for true, "0" for false.
        setValue(newValue ? "-1" : "0");
    }

    public void setDateTimeValue(DateTime newValue) {
        // null stores "", which getDateTimeValue reads back as date 0.
        setValue(newValue == null ? "" : newValue.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT));
    }

    public boolean isChangedLocally() {
        synchronized (lock) {
            ensureLoaded();
            return changedLocally != 0;
        }
    }

    /**
     * Marks the setting pending even when nothing else changed. The next save then writes its row
     * with the current text, and since the text is unchanged it logs nothing.
     */
    public void setChangedLocally(int changedLocally) {
        synchronized (lock) {
            ensureLoaded();
            this.changedLocally = changedLocally;
            pending = true;
        }
    }

    public DateTime getChangedDateTime() {
        synchronized (lock) {
            ensureLoaded();
            // A setting that was never changed or read from a timestamped row reports date 0
            // rather than null.
            return changedDateTime != null ? changedDateTime : new DateTime(0L);
        }
    }

    /**
     * Replaces the change info, e.g. with the server's after a synced value was applied. With
     * isPending the row is written by the next save.
     */
    public void setChangeInfo(int changedLocally, DateTime changedDateTime, boolean isPending) {
        synchronized (lock) {
            ensureLoaded();
            this.changedLocally = changedLocally;
            this.changedDateTime = changedDateTime;
            // Without isPending, an earlier pending flag is kept rather than cleared, and the new
            // change info reaches the table only with some later save.
            if (isPending) {
                pending = true;
            }
        }
    }

    public void addChangeListener(SettingListener listener) {
        // The contains check keeps one listener from being added twice, so it is called once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(SettingListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /**
     * Per-user values are rows of their own, named key + "_" + user id, read and written directly.
     */
    private String getUserValue(long userId) {
        // Reads the row directly, without the lock or the cache. The key prefix keeps these rows
        // apart: user 42 of RECEIPT_FONT_SIZE reads "receiptFontSize_42". The query returns at
        // most one row.
        try (Cursor cursor = DbOpenHelper.getDB().query("Settings", new String[]{"Value"}, "Name=?",
                new String[]{key + "_" + userId}, null, null, null, "1")) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        // A missing row or a NULL Value gives the shared default text, so users without their own
        // value see the default.
        return getDefaultText();
    }

    /**
     * Writes at once, without change info, pending flag, protocol entry or listener calls, and
     * ensureLoaded skips these rows when it reads the table.
     */
    private void setUserValue(String newValue, long userId) {
        ContentValues cv = new ContentValues();
        cv.put("Name", key + "_" + userId);
        cv.put("Value", newValue);
        DbOpenHelper.getDB().insertWithOnConflict("Settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getUserString(long userId) {
        return getUserValue(userId);
    }

    public void setUserString(String newValue, long userId) {
        setUserValue(newValue, userId);
    }

    public int getUserInt(long userId) {
        // Unlike getIntValue, blank text is not checked first here; the parse helper gets the
        // trimmed text together with the numeric default.
        return Utility.parseIntOrDefault(getUserValue(userId).trim(), getDefaultNumber().intValue());
    }

    public void setUserInt(int newValue, long userId) {
        setUserValue(Integer.toString(newValue), userId);
    }

    public boolean getUserBoolean(long userId) {
        String text = getUserValue(userId).trim();
        // Blank text gives true only for a Boolean true default, the same rule as getBoolean.
        return text.isEmpty() ? Boolean.TRUE.equals(defaultValue) : Utility.isTrueValue(text);
    }

    public void setUserBoolean(boolean newValue, long userId) {
        // Same "-1"/"0" encoding as setBoolean, written to the user's own row.
        setUserValue(newValue ? "-1" : "0", userId);
    }
}
