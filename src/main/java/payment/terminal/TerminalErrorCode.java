/*
 * Fixed set of terminal and payment failure kinds, each carrying one human-readable message that
 * getMessage returns; callers pass a constant into PaymentException, as validateWorkstationId does
 * with WORKSTATION_ID_INVALID.
 */
package payment.terminal;

/**
 *
 * Error Codes
 */
public enum TerminalErrorCode {

    /**
     * Constants keep their declaration order, so inserting or reordering entries changes ordinal()
     * and compareTo results, while name() and getMessage() stay the same for each constant.
     */
    FLOW_ALREADY_HAPPENING("A flow is currently already happening."),
    TERMINAL_CONNECTION_LOST("Connection lost to the terminal."),
    FAILED_TO_CONNECT_TO_TERMINAL("Failed to connect to the terminal."),
    RESPONSE_TIMEOUT("Response timeout occurred."),
    AUTH_AND_CAP_FLOW_NOT_SUPPORTED("The authorise and capture flow isn't yet supported."),
    RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL("Received an unknown message from the payment terminal."),
    /**
     * The message tells the caller that only the most recent sale can be voided;
     * VOID_TX_ID_NOT_FOUND below covers a void aimed at an id that does not exist.
     */
    VOID_SPECIFIC_SALE_NOT_SUPPORTED("Trying to void a specific payment. This isn't yet supported. Only the last sale transaction can be voided."),
    NOT_A_FLOW_HAPPENING("There isn't a flow happening at the moment."),
    SECONDARY_FLOW_ALREADY_HAPPENING("A secondary flow is already happening"),
    NOT_SUPPORTED("This flow is not supported yet"),
    VOID_TX_ID_NOT_FOUND("Trying to void a specific payment but the payment id does not exist"),
    SOCKET_CONNECTION_ISSUE("Issue with the socket connection"),
    TX_ID_NOT_FOUND("Transaction id does not exist"),
    /**
     * The text states the accepted format, an unsigned integer of at most 9 characters; this enum
     * only describes the rule and does not check it.
     */
    PAYMENT_ID_INVALID("Payment ID is not of type unsigned integer with max length of 9 characters"),
    /**
     * Raised by DeviceUtils.validateWorkstationId for ids longer than 16 characters, the same
     * length to which getDeviceId cuts its result.
     */
    WORKSTATION_ID_INVALID("WorkstationId has a max length of 16 characters"),
    /**
     * The message names two conditions, non-empty and at most 100 characters, so one code covers
     * both failures and a caller cannot tell them apart by code alone.
     */
    MERCHANT_REFERENCE_INVALID("Merchant reference may not be empty and has a max length of 100 characters"),
    NO_NFC_ADAPTER("This device does not support NFC"),
    NFC_NOT_ENABLED("Please turn on your NFC reader"),
    NFC_FLOW_NOT_SUPPORTED("Android NFC is not supported on this app. Use different payment call for Android NFC support."),
    UNSUPPORTED("This operation is currently not supported. Verify the documentation for more information"),
    PAYMENT_ERROR("Could not perform a payment"),
    PAYMENT_ADMINISTRATION_ERROR("An error has occurred while performing a payment administration task"),
    INITIALISATION_ERROR("An error has occurred while initializing the terminal"),
    INITIALISATION_NO_TOKEN_ERROR("No token was received while performing the connect initialisation task"),
    VERIFY_MERCHANT_ERROR("Merchant could not be verified"),
    CONTACT_TMS_ERROR("Contact tms has failed"),
    FETCH_TMS_ERROR("Could not fetch tms"),
    REPEAT_LAST_PAYMENT_FAILED("Could not repeat last payment"),
    WRITE_TERMINAL_CONFIG_FAILED("Could not write configuration to terminal"),
    FIRMWARE_UPDATE_FAILED("Could not update terminal firmware"),
    NO_ACTIVE_PAYMENT_ERROR("There is no active payment"),
    RECONCILIATION_WITH_CLOSURE_FAILED("Could not reconcile with closure"),
    REQUEST_TERMINAL_STATUS_FAILED("Could not receive status from the terminal"),
    ABORT_ERROR("Something went wrong while performing a abort"),
    REPRINT_LAST_TICKET_FAILED("Could not reprint last ticket"),
    ONGOING_PAYMENT_ERROR("Could not perform task because there is a payment ongoing"),
    SEND_EMAIL_FAILED("Email could not be send"),
    TOKEN_ERROR("An error has occurred while performing a ask token transaction"),
    CARD_DETECTION_FAILED("Failed to perform a card detection"),
    CARD_VALIDATION_FAILED("Failed to perform a card validation"),
    FINANCIAL_ADVICE_MESSAGES_FAILED("Failed to receive financial advice messages"),
    PRE_AUTHENTICATION_FAILED("Failed to perform a pre authentication"),
    CONNECTION_ERROR("No network connection"),
    SEND_PASSWORD_ERROR("Generating password hashcode has failed"),
    AMOUNT_REQUIRED("Payment requires an amount and the amount must be positive"),
    /**
     * The message names the field the caller must fill on the terminal object before asking for a
     * transaction overview.
     */
    SHIFTNUMBER_REQUIRED("ShiftNumber must be present on the terminal object to get a transaction overview from the terminal"),
    /**
     * The 10-second interval lives only in this text; the constant holds no timing, so any change
     * to a retry period elsewhere needs this message kept in step by hand.
     */
    RETRY_REPEAT_LAST_MESSAGE("Terminal is unavailable, automatically retrying every 10 seconds..."),
    /**
     * Compares the requestId on the Payment object with that of the last payment read from the
     * terminal; the text does not say which side is wrong.
     */
    REQUEST_ID_NOT_EQUAL("The provided requestId, from the Payment object, is not equal to the requestId of the last payment retrieved from the terminal"),
    MODULE_DOES_NOT_EXISTS("This module does not exists on this pax device"),
    BARCODE_SCAN_FAILED("Something went wrong while scanning the barcode"),
    BARCODE_SCANNER_INITIALIZATION_FAILED("Something went wrong while initializing the barcode scanner"),
    CAMERA_INITIALIZATION_FAILED("Could not get the CameraProviderFuture to initialize the camera"),
    STOPPING_BARCODE_SCANNER_FAILED("Could not stop the barcode scanner"),
    NO_CAMERA_PERMISSION("No camera permission granted"),
    SET_CAMERA_PREVIEW_FAILED("Could not set camera preview"),
    READ_MIFARE_UID_FAILED("Read Mifare UID failed"),
    CARD_READ_FAILED("Could not read card"),
    CARD_READER_STATUS_FAILED("Could not retrieve card reader status"),
    CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED("Failed to deserialize the CardServiceResponse"),
    PRINTING_RECEIPT_NULL_OR_EMPTY("The payment receipt that needs to be printed may not be null or empty"),
    OPENING_SERVICE_MENU_FAILED("Unable to open terminal service menu"),
    GETTING_MENU_FAILED("Unable to retrieve terminal menu"),
    /**
     * The semicolon ends the constant list; the field, constructor and getter must follow it.
     */
    GERMAN_EICHRECHT_VALUE_ERROR("Public key and Signed Meter Value may not be empty and must be of type Hexadecimal");

    /**
     * Set once per constant by the constructor and never changed, so every use of a constant reads
     * the same text.
     */
    private final String message;

    /**
     * Enum constructors are implicitly private, so new messages can only be added as new constants
     * here.
     */
    TerminalErrorCode(String s) {
        this.message = s;
    }

    /**
     * Declared final, so no constant can override it with a constant-specific body; the only way
     * to change a message is to edit its constant's text.
     */
    public final String getMessage() {
        return this.message;
    }

}
