/*
 * Parses one terminal reply, a fixed-position text message, into the TransactionResponse fields of
 * the base class plus a set of fields of its own. Each field is cut at absolute character offsets,
 * and several slots hold semicolon-separated KEY=VALUE items matched by case-insensitive prefix.
 * The whole parse runs in one try block, so a reply that is too short or malformed stops at the
 * failing field, keeps what was set before it, and gets response code 9999 only if no code was
 * read yet. PaymentRequest.parseResponse then copies request values in through the package-visible
 * setters overridden at the end.
 */
package app.elteren;

import evronix.transaction.TransactionResponse;
import evronix.transaction.TransactionType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import util.number.NumberParser;
import util.text.CbdParser;

/**
 * TransactionType here is the imported evronix type, not this package's enum, because a
 * single-type import shadows types of the same package.
 */
public class TecsResponse extends TransactionResponse {

    /**
     * Filled from the four characters at offset 24; the constructor's local of the same name
     * shadows this field, hence the setter call.
     */
    private String messageType;

    public TecsResponse(String responseData) {
        // Only the ELV branch uses it, for the BLZ value taken from client data.
        String cbd = "";
        logger.info("Parsing TecsClient response");
        // Default transaction type
        setTransactionType(TransactionType.UNKNOWN);
        // The first four characters hold the declared length, read near the end. A reply too short
        // for an offset throws StringIndexOutOfBoundsException and jumps to the outer catch,
        // leaving every later field unset.
        try {
            // 4 Client Transaction Number (Tx.00000000000000 – Tx.99999999999999)     ANS (20)
            setStatusText(responseData.substring(4, 24));
            logger.info("TransactionId {" + this.getStatusText() + "}");
            // 24 Message Type (Origin: 'Tx.2')                                        ANS (4)
            String messageType = responseData.substring(24, 28);
            setMessageType(messageType);
            logger.info("MessageType {" + this.getMessageType() + "}");
            // 28 Date and Time (Format yyyyMMddHHmmss, Origin: 'Tx.1')                ANS (14)
            try {
                // An unparseable date is only printed; the timestamp keeps its earlier value and
                // parsing goes on.
                setTimestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse(responseData.substring(28, 42)));
                logger.info("TransactionDate {" + this.getTimestamp() + "}");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // 42 EFTPOS Transaction Number (STAN)                                     ANS (9)
            String receiptNumber = responseData.substring(42, 51).trim();
            // A blank STAN leaves the receipt number as it was.
            if (!"".equals(receiptNumber)) {
                setReceiptNumber(receiptNumber);
            }
            logger.info("AuthCode {" + getAuthCode() + "}");
            // 51 Response code ANS (4)
            String responseCode = responseData.substring(51, 55);
            // Only these four codes set the approved flag; other codes leave it as it was.
            if ("0000".equals(responseCode) || "8018".equals(responseCode) ||
                    "8019".equals(responseCode) || "8020".equals(responseCode)) {
                setApproved(true);
            }
            setResponseCode(responseCode);
            logger.info("ResponseCode {" + getResponseCode() + "}");
            // 55 Response text ANS (80)
            setResponseText((responseData.substring(55, 135)).trim());
            logger.info("ResponseText {" + getResponseText() + "}");
            // 135 Transaction type ANS (2)
            String transactionType = responseData.substring(135, 137).trim();
            // Any other value, blank included, keeps the type set before.
            if (transactionType.equals("L")) {
                setTransactionType(TransactionType.PURCHASE);
            }
            logger.info("TransactionType {" + getTransactionType() + " " + transactionType + "}");
            // 137 Card pan + expiration,ref (PUNI/REF)                                           ANS (40)
            String ref = responseData.substring(137, 177).trim();
            // Only the first two underscore parts are used; a slot without an underscore sets no
            // card number, expiry, masked number or token.
            String[] refParts = ref.split("_");
            if (refParts.length > 1) {
                // An expiry part of any other length is skipped while the card number is still
                // stored.
                if (refParts[1].length() == 4) {
                    // Format: yyMM -> MM/yy
                    setCardExpiry(refParts[1].substring(2) + "/" + refParts[1].substring(0, 2));
                    logger.info("Expire {" + getCardExpiry() + "}");
                }
                // Card number
                setCardNumber(refParts[0]);
                logger.info("PAN {" + maskForLog(String.valueOf(getCardNumber())) + "}");
                // set also Masked PAN
                String pan = refParts[0];
                // Keeps the last four characters and left-pads them with X to 16, so a PAN ending
                // 1234 gives XXXXXXXXXXXX1234; a first part shorter than four characters throws
                // and ends the parse through the outer catch.
                setCardHolder(String.format("%1$16s", pan.substring(pan.length() - 4)).replace(" ", "X"));
                logger.info("Card {" + getCardHolder() + "}");
                // Token
                if (ref.startsWith("REF")) {
                    try {
                        setCardToken(ref);
                        logger.info("Token {" + maskForLog(String.valueOf(getCardToken())) + "}");

                    } catch (Exception e) {
                        logger.warn("Can't parse card token! " + e.getMessage());
                    }
                }
            }
            // 177 Acquirer name, and vendor id (PBS/MID or TSYS/STID)          ANS (40)
            String[] acquirerNameParts = responseData.substring(177, 217).trim().split(";");
            // Splitting a blank slot yields one empty item, so the acquirer name becomes empty
            // rather than staying unset.
            if (acquirerNameParts.length > 0) {
                setAcquirerName(acquirerNameParts[0]);
            }
            logger.info("Acquirer {" + getAcquirerName() + "}");
            // The text after the first semicolon is the merchant id; anything after a second one
            // is dropped.
            if (acquirerNameParts.length > 1) {
                setMerchantId(acquirerNameParts[1]);
            }
            // 217 Card brand (‘VISA’,’DINERS’,’MASTER’)                        ANS (15)
            logger.info("Brand {" + getBrand() + "}");
            setCardType(responseData.substring(217, 232).trim().intern());
            // 232 Card vendor                                                  ANS (12)
            logger.info("VU {" + getCardType() + "}");
            setCardSchemeName(responseData.substring(232, 244).trim());
            // 244 Cashier                                                      ANS (9)
            logger.info("Operator {" + getOperator() + "}");
            // The cashier slot is stored as the terminal id; an SN item in the bonus points slot
            // later replaces it.
            setTerminalId(responseData.substring(244, 253).trim());
            // 253 EFT ID                                                       ANS (20)
            logger.info("Serial {" + getSerialNumber() + "}");
            // 273 IOP Transaction Number                                       ANS (6)
            setTraceNumber(responseData.substring(273, 279));
            // The trace number above keeps all six characters untrimmed; characters 279 to 285 and
            // the EFT ID slot are not stored.
            logger.info("STAN {" + getTraceNumber() + "}");
            // 285 Service Code                                                 ANS (3)
            setServiceCode(responseData.substring(285, 288).trim());
            logger.info("ServiceCode {" + getServiceCode() + "}");
            // 288 Client data                                                  ANS (250)
            String clientData = responseData.substring(288, 538).trim();
            logger.info("ECRData {" + clientData + "}");

            // Keys are matched by upper-cased prefix in an else-if chain, so the first matching
            // key wins and TIDX=1 would count as TID; values keep their case and stop at the next
            // '='. A missing value throws ArrayIndexOutOfBoundsException, logged for that item
            // only.
            String[] parts = clientData.split(";");
            for (String item : parts) {
                if (item.toUpperCase().startsWith("EOD=TOTAL")) {
                    // EOD=TOTAL:TXCOUNT:AMOUNT:TXREFUNCOUNT:REFUNDAMOUNT
                    String[] eodParts = item.split(":");
                    // Example: EOD=TOTAL:3:0:1:0 sets count 3, amount 0.0, refund count 1 and
                    // refund amount 0.0, the zeros skipping NumberParser. Setters run in order, so
                    // a missing or bad part keeps the values set before it.
                    try {
                        setEodCount(Integer.parseInt(eodParts[1]));
                        setEodAmount(eodParts[2].equals("0") ? 0.0 : NumberParser.parseDouble(eodParts[2]).doubleValue());
                        setEodRefundCount(Integer.parseInt(eodParts[3]));
                        setEodRefundAmount(eodParts[4].equals("0") ? 0.0 : NumberParser.parseDouble(eodParts[4]));

                    } catch (Exception e) {
                        logger.info("Can't parse EOD tx count or eod amount! " + e);
                    }
                } else if (item.toUpperCase().startsWith("TID")) {
                    try {
                        // Leading zeros are stripped but one is kept for an all-zero value:
                        // 00012345 becomes 12345 and 0000 becomes 0.
                        setTid(item.split("=")[1].replaceFirst("^0+(?!$)", ""));

                    } catch (Exception e) {
                        logger.info("Can't parse TID " + e);
                    }
                } else if (item.toUpperCase().startsWith("HOST")) {
                    try {
                        setHostName(item.split("=")[1]);

                    } catch (Exception e) {
                        logger.info("Can't parse HOST " + e);
                    }
                } else if (item.toUpperCase().startsWith("MEDIA")) {
                    try {
                        setMediaType(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse MEDIA " + e);
                    }
                } else if (item.toUpperCase().startsWith("NAT")) {
                    try {
                        setNationalText(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse NAT " + e);
                    }
                } else if (item.toUpperCase().startsWith("PKG")) {
                    try {
                        setPackageName(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse PKG " + e);
                    }
                } else if (item.toUpperCase().startsWith("SPHS")) {
                    try {
                        setSphs(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse SPHS " + e);
                    }
                } else if (item.toUpperCase().startsWith("TOTAL")) {
                    try {
                        // Replaces the amount; parseResponse swaps in the request amount only when
                        // this leaves it at zero.
                        setAmount(NumberParser.parseDouble(item.split("=")[1]));
                    } catch (Exception e) {
                        logger.info("Can't parse AMOUNT " + e);
                    }
                } else if (item.toUpperCase().startsWith("TIP")) {
                    try {
                        // parseResponse replaces this with the request tip when it is zero.
                        setTipAmount(NumberParser.parseDouble(item.split("=")[1]));
                    } catch (Exception e) {
                        logger.info("Can't parse TIP " + e);
                    }
                }
            }
            // ELV: BLZ i KTO iz client data se spajaju u broj kartice (BLZ + "D" + KTO)
            if (getBrand() != "" && getBrand().toUpperCase().equals("ELV") && clientData != ""
                    && clientData.toUpperCase().contains("BLZ") && clientData.toUpperCase().contains("KTO")) {
                // For an ELV brand, BLZ and KTO items found anywhere in client data (contains, not
                // prefix) replace the masked card holder set earlier, the last matching item
                // winning; BLZ=123 and KTO=456 give 123D456. An item without '=' counts whole,
                // since indexOf returns -1 and the cut starts at 0.
                String[] bankParts = clientData.split(";");
                String accountNumber = "";
                for (String item : bankParts) {
                    if (item.toUpperCase().contains("BLZ")) {
                        cbd = item.substring(item.indexOf('=') + 1);
                    }
                    if (item.toUpperCase().contains("KTO")) {
                        accountNumber = item.substring(item.indexOf('=') + 1);
                    }
                }
                setCardHolder(String.format("%1$sD%2$s", cbd, accountNumber));
            }
            // 538 Exchange Rate                                                ANS (20)
            String exchangeRate = responseData.substring(538, 558).trim();
            // This slot and the four after it are only logged, not stored.
            logger.info("ExchangeRate {" + exchangeRate + "}");
            // 558 Transaction Amount                                           ANS (20)
            String transactionAmount = responseData.substring(558, 578).trim();
            logger.info("TransactionAmount {" + transactionAmount + "}");
            // 578 Balance Amount                                               ANS (20)
            String balanceAmount = responseData.substring(578, 598).trim();
            logger.info("BalanceAmount {" + balanceAmount + "}");
            // 598 Merchant Name                                                ANS (25)
            String merchantName = responseData.substring(598, 623).trim();
            logger.info("MerchantName {" + merchantName + "}");
            // 623 Merchant Address                                             ANS (50)
            String merchantAddr = responseData.substring(623, 673).trim();
            logger.info("MerchantAddress {" + merchantAddr + "}");
            // 673 Receipt Header (IP=ipaddr;SM=overwritetext;GW=gateway;MAC=mac)                               ANS (100)
            // Primjer: IP=192.168.1.100;
            String receiptHeader = responseData.substring(673, 773).trim();
            logger.info("ReceiptHeader {" + receiptHeader + "}");
            // Matched like the client data items: upper-cased prefix, first match wins, value up
            // to the next '='.
            String[] invoiceHeaderParts = receiptHeader.split(";");
            for (String item : invoiceHeaderParts) {
                if (item.toUpperCase().startsWith("IP")) {
                    try {
                        setIp(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse IP " + e);
                    }
                } else if (item.toUpperCase().startsWith("SM")) {
                    try {
                        setSmText(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse SM " + e);
                    }
                } else if (item.toUpperCase().startsWith("GW")) {
                    try {
                        setGateway(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse GW " + e);
                    }
                } else if (item.toUpperCase().startsWith("MAC")) {
                    try {
                        setMac(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse MAC " + e);
                    }
                }
            }
            // 773 Receipt Footer (AID=aid;AC:ac;PIN;SIGNATURE)                 ANS (100)
            String receiptFooter = responseData.substring(773, 873).trim();
            logger.info("ReceiptFooter {" + receiptFooter + "}");
            String[] invoiceFooterParts = receiptFooter.split(";");
            // Reset before the loop so a reply without CVM items reports no CTLS, no signature and
            // NO CVM.
            setCtls(false);
            setSignature(false);
            setCvm("NO CVM");
            // The checks are independent ifs, so each item is tested against every prefix and a
            // later item overrides an earlier one: PIN;SIGNATURE ends with signature true and CVM
            // SIGNATURE.
            for (String item : invoiceFooterParts) {
                if (item.toUpperCase().startsWith("AID")) {
                    // Drops four characters, the key and its separator: AID=XYZ gives XYZ.
                    setAid(item.substring(4).trim());
                }
                if (item.toUpperCase().startsWith("AC:")) {
                    // Cuts the three characters AC: so AC:ABC123 gives ABC123.
                    setAuthCode(item.substring(3).trim());
                }
                if (item.toUpperCase().startsWith("PIN")) {
                    setSignature(false);
                    setCvm("PIN");
                }
                if (item.toUpperCase().startsWith("SIGNATURE")) {
                    setSignature(true);
                    setCvm("SIGNATURE");
                }
                if (item.toUpperCase().startsWith("NO CVM")) {
                    setSignature(false);
                    setCvm("NO CVM");
                }
                if (item.toUpperCase().startsWith("CTLS")) {
                    // A contactless item clears the signature flag whatever came before it.
                    setCtls(true);
                    setSignature(false);
                    if (getCvm().toUpperCase() == "SIGNATURE") {
                        setCvm("NO CVM");
                    }
                }

                // Set transaction type to MOTO
                if (item.toUpperCase().startsWith("MOTO")) {
                    // Overrides both UNKNOWN and the PURCHASE set from the type slot.
                    setTransactionType(TransactionType.MOTO);
                }

            }
            // A CTLS anywhere in client data has the same effect on the flags but leaves the CVM
            // text untouched.
            if (clientData.toUpperCase().contains("CTLS")) {
                setCtls(true);
                setSignature(false);
            }
            logger.info("CTLS {" + isCtls() + "}");
            logger.info("SIGNATURE {" + isSignature() + "}");
            logger.info("CVM {" + getCvm() + "}");
            // 873 Bonus Points ANS (100)
            String bonusPoints = responseData.substring(873, 973).trim();
            logger.info("BonusPoints {" + bonusPoints + "}");
            // Same upper-cased prefix matching as the client data items.
            String[] bonusParts = bonusPoints.split(";");
            for (String item : bonusParts) {
                if (item.toUpperCase().startsWith("SN")) {

                    try {
                        setTerminalId(item.split("=")[1]);
                    } catch (Exception e) {
                        logger.info("Can't parse SN " + e);
                    }
                } else if (item.toUpperCase().startsWith("SDK")) {
                    try {
                        String[] ssParts = item.split("=");
                        try {
                            setSdkVersion(ssParts[1]);
                        } catch (Exception e) {
                            logger.info("Can't parse SDK " + e);
                        }
                    } catch (Exception e) {
                        logger.info("Can't parse SDK " + e);
                    }

                }
            }
            // 973 Exchange Rate Fee                                  ANS (20)
            String exchangeRateFee = responseData.substring(973, 993).trim();
            logger.info("ExchangeFee {" + exchangeRateFee + "}");
            // A non-numeric prefix fails here, after every fixed field is already set, so the
            // parsed response code survives the catch.
            int responseDataLength = Integer.parseInt(responseData.substring(0, 4).trim());
            if (responseDataLength > 993) {
                logger.info("Get extended length {" + responseDataLength + "}");
                // Everything from offset 997 to the end is trimmed and recognised by its leading
                // tag; only RECON_DATA and EOD_DATA are stored, the two receipt tags are only
                // logged.
                String reconData = ((responseData.substring(997)).trim());
                if (reconData.startsWith("RECON_DATA")) {
                    // Cuts the tag plus one following character: RECON_DATA=abc leaves abc.
                    reconData = reconData.substring(11);
                    this.setReconData(reconData);
                    logger.info("ReconData {" + reconData + "}");
                } else if (reconData.startsWith("MERCHANT_RECEIPT")) {
                    // Cuts the 16-character tag plus one character; the receipt text is logged,
                    // not stored.
                    reconData = reconData.substring(17);
                    logger.info("MerchantReceipt {" + reconData + "}");
                } else if (reconData.startsWith("CUSTOMER_RECEIPT")) {
                    reconData = reconData.substring(17);
                    logger.info("CustomerReceipt {" + reconData + "}");
                } else if (reconData.startsWith("EOD_DATA")) {
                    // &quot; is decoded before the tag is cut off.
                    reconData = reconData.replace("&quot;", "\"").substring(9);
                    logger.info("EOD_DATA  {" + reconData + "}");
                    // The text is handed to CbdParser and its result kept as the untyped list.
                    this.setEodData(CbdParser.parseCbd(reconData));

                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage() + " " + e);
            // Only a reply that failed before its response code was stored gets 9999 and the fixed
            // error text; a later failure keeps the code already read and the approved flag.
            if (getResponseCode().isEmpty()) {
                setResponseCode("9999");
                setResponseText("Error during parse response message");
            }
        }
    }

    /**
     * Filled by the footer loop, which starts it at NO CVM.
     */
    private String cvm;
    private boolean ctls;
    private boolean signature;
    private String cardToken;
    private String traceNumber;
    private String serviceCode;
    private int eodCount;
    private double eodAmount;
    private int eodRefundCount;
    private double eodRefundAmount;
    private String hostName;
    private String mediaType;
    private String nationalText;
    private String packageName;
    private String sphs;
    /**
     * Own tip field, separate from the base class amount; read and possibly replaced by
     * parseResponse.
     */
    private double tipAmount;
    private String ip;
    private String smText;
    private String gateway;
    private String mac;
    private String aid;
    private String sdkVersion;
    private String reconData;
    /**
     * Whatever CbdParser.parseCbd returns for the EOD_DATA tail.
     */
    private List eodData;
    private String serialNumber;
    /**
     * Read through getReference by parseResponse to decide whether to request a print.
     */
    private String referenceNumber;

    public String getCvm() {
        return cvm;
    }

    private void setCvm(String cvm) {
        this.cvm = cvm;
    }

    public boolean isCtls() {
        return ctls;
    }

    private void setCtls(boolean ctls) {
        this.ctls = ctls;
    }

    public boolean isSignature() {
        return signature;
    }

    private void setSignature(boolean signature) {
        this.signature = signature;
    }

    /**
     * The card brand is the card type field of the response.
     */
    public String getBrand() {
        return getCardType();
    }

    public String getCardToken() {
        return cardToken;
    }

    private void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    /**
     * The cashier field of the response is stored as terminal id.
     */
    public String getOperator() {
        return getTerminalId();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTraceNumber() {
        return traceNumber;
    }

    private void setTraceNumber(String traceNumber) {
        this.traceNumber = traceNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    private void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    private void setEodCount(int eodCount) {
        this.eodCount = eodCount;
    }

    private void setEodAmount(double eodAmount) {
        this.eodAmount = eodAmount;
    }

    private void setEodRefundCount(int eodRefundCount) {
        this.eodRefundCount = eodRefundCount;
    }

    private void setEodRefundAmount(double eodRefundAmount) {
        this.eodRefundAmount = eodRefundAmount;
    }

    private void setHostName(String hostName) {
        this.hostName = hostName;
    }

    private void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    private void setNationalText(String nationalText) {
        this.nationalText = nationalText;
    }

    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    private void setSphs(String sphs) {
        this.sphs = sphs;
    }

    public double getTipAmount() {
        return tipAmount;
    }

    protected void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    private void setIp(String ip) {
        this.ip = ip;
    }

    private void setSmText(String smText) {
        this.smText = smText;
    }

    private void setGateway(String gateway) {
        this.gateway = gateway;
    }

    private void setMac(String mac) {
        this.mac = mac;
    }

    private void setAid(String aid) {
        this.aid = aid;
    }

    private void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    private void setReconData(String reconData) {
        this.reconData = reconData;
    }

    private void setEodData(List eodData) {
        this.eodData = eodData;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    private void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Keeps the last min(4, length/2) characters and replaces the rest with X: a 16-character PAN
     * keeps 4, a 6-character value becomes XXX plus its last 3, and a 1-character value becomes X.
     * Null yields null.
     */
    private static String maskForLog(String value) {
        if (value == null) {
            return null;
        }
        int keep = Math.min(4, value.length() / 2);
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < value.length() - keep; i++) {
            masked.append('X');
        }
        return masked.append(value.substring(value.length() - keep)).toString();
    }

    protected String getMessageType() {
        return this.messageType;
    }

    /**
     * These overrides only call the base class, but declaring them in this package makes them
     * callable from PaymentRequest.parseResponse, since protected members are visible within their
     * own package.
     */
    @Override
    protected void setAmount(double amount) {
        super.setAmount(amount);
    }

    @Override
    protected void setSubType(String subType) {
        super.setSubType(subType);
    }

    @Override
    protected void setCurrencyCode(String currencyCode) {
        super.setCurrencyCode(currencyCode);
    }

    @Override
    protected void setPrintRequested(boolean printRequested) {
        super.setPrintRequested(printRequested);
    }

    @Override
    public void setLanguage(String language) {
        super.setLanguage(language);
    }

    @Override
    protected void setCustomerRef(String customerRef) {
        super.setCustomerRef(customerRef);
    }

    @Override
    protected void setSequenceNumber(String sequenceNumber) {
        super.setSequenceNumber(sequenceNumber);
    }

    @Override
    protected void setTransactionType(TransactionType transactionType) {
        super.setTransactionType(transactionType);
    }

    /**
     * Package-visible alias used by parseResponse.
     */
    protected String getReference() {
        return getReferenceNumber();
    }
}
