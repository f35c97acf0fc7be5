/*
 * Holds the data of one payment request, filled through setters, renders it as a fixed-width text
 * message and turns the reply into a TecsResponse. The constructor stamps the current time, which
 * later gives both the 20-digit transaction number and the client date. buildMessage picks the
 * second transaction number, entry mode and card entry mode from the PAN, transaction type and
 * amount, then appends every field padded to its width and prefixes a four-digit total length. It
 * also writes back into the object (entry mode, amount plus tip, extra data), so parseResponse,
 * called afterwards, reports the summed amount.
 */
package app.elteren;

import evronix.transaction.TransactionResponse;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import util.text.StringUtils;

/**
 * Struktura bajt tablicy koja definiše zahtjev za platnu transakciju prema ECR bazi preko TECS-a
 */
class PaymentRequest {
    /**
     * Payment data.
     */
    TransactionType transactionType;
    /**
     * When non-empty, buildMessage treats the request as MOTO whatever the transaction type,
     * because this check comes first.
     */
    String pan;
    double amount;
    double tip;
    String currencyCode;
    long sequenceNumber;
    String transactionId;
    String authCode;
    String customerRef = "";
    String extraData = "";
    Date date;
    String merchantName = "";
    String timestamp;
    String serialNumber = "";
    String invoiceNumber = "";
    /**
     * Must parse as an int: buildMessage writes it through %02d, so "1" and "01" both become "01",
     * and non-numeric text fails the whole message.
     */
    String subType = "01";
    EntryMode entryMode = EntryMode.FACE2FACE;
    String language = "EN";

    public PaymentRequest() {
        Date timeNow = new Date();
        this.date = timeNow;
        // The pattern yields the literal 0000, fourteen date-time digits and the milliseconds, at
        // least two digits; buildMessage parses it as a long and re-pads it to 20 digits, so a
        // three-digit millisecond value still gives 20 characters.
        this.timestamp = new SimpleDateFormat("0000yyyyMMddHHmmssSS").format(timeNow);
    }

    /**
     * With every value fitting its width the body is 504 characters, so the result is 508 long and
     * starts with 0508. String.format pads but never cuts, so a longer PAN, reference, name or
     * extra data widens the message and shifts every later field.
     */
    public String buildMessage() {
        String dataString = "";
        String headerData = new String();
        try {
            // 0 Transaction NO 20 ZDN EN 18
            dataString += String.format("%020d", Long.parseLong(timestamp));
            // 20 Message Type 4 NUM EN
            dataString += transactionType.getCode();
            // 24 Client Transaction Date 14 yyyyMMddHHmmss ZDN EN
            dataString += new SimpleDateFormat("yyyyMMddHHmmss").format(date);
            // 38 Message Subtype 2 ZDN EN
            dataString += String.format("%02d", Integer.parseInt(getSubType()));
            // 40 2nd Transaction NO 40 (20)
            boolean moto = false;
            // moto records that the 40-character second transaction number was written; when no
            // branch writes it, 40 spaces fill the card number slot instead, so this part always
            // adds 40 characters.
            String cardEntryMode = "0";
            if (!StringUtils.isNullOrEmpty(pan)) {
                dataString += String.format("%1$-40s", pan);
                setEntryMode(EntryMode.MOTO);
                moto = true;
                cardEntryMode = "2";
            } else if (transactionType.equals(TransactionType.CAPTURE))  // Za CAPTURE se šalje 2nd Transaction NO = 'TXID'transactionid
            {
                // CAPTURE keeps the entry mode already set (FACE2FACE by default) and is the only
                // branch sending card entry mode 1.
                dataString += String.format("%1$-40s", "TXID" + transactionId);
                moto = true;
                cardEntryMode = "1";
            } else if (transactionType.equals(TransactionType.GRATUITY) || transactionType.equals(TransactionType.CANCELLATION)) {
                // Same TXID text as CAPTURE but card entry mode 2; since CANCELLATION shares
                // CAPTURE's message type, this character is what separates them.
                dataString += String.format("%1$-40s", "TXID" + transactionId);
                cardEntryMode = "2";
                moto = true;
            } else if (transactionType.equals(TransactionType.CREDIT_NOTE) && !StringUtils.isNullOrEmpty(transactionId)) {
                // Example: transactionId 123, subType 01 and sequenceNumber 45 give
                // TXID00000000000000000123_01_00000045, 36 characters padded to 40; every space,
                // even one inside transactionId, turns into 0.
                dataString += String.format("%1$-40s", String.format("TXID%1$20s_%2$2s_%3$8s", this.transactionId, this.subType, this.sequenceNumber).replace(' ', '0'));
                setEntryMode(EntryMode.MOTO);
                moto = true;
                cardEntryMode = "2";
            } else if (transactionType.equals(TransactionType.PURCHASE) && getAmount() == 0) {
                // The zero check runs before the tip is added, so a purchase of 0 with a tip still
                // goes out as AVT.
                setEntryMode(EntryMode.AVT);
            }
            // 80 Card Number 40 ch EN
            dataString += moto ? "" : "                                        ";
            // 120 Expiry Date 4 YYMM EN
            dataString += "    ";
            // 124 Amount 11 n EN
            setAmount(new BigDecimal(amount).add(BigDecimal.valueOf(tip)).doubleValue());
            // The line above stores amount plus tip back into amount, so getAmount returns the sum
            // afterwards and a second call would add the tip again. Example: amount 12.5 and tip
            // 1.25 give 13.75, written in cents as 00000001375.
            dataString += new DecimalFormat("00000000000").format(getAmount() * 100);

            // Napojnica se šalje u extra data
            if (getTip() > 0) {
                // Replaces any extra data set before; tip 1.25 gives TIP=125;.
                setExtraData("TIP=" + ((int) Math.round(getTip() * 100)) + ";");
            }
            // 135 Currency Code 3 n ZDN EN
            if (3 != currencyCode.length()) {
                throw new Exception("Invalid length for currency field! Must be 3 chars.");
            }
            // The same three characters are written again in the second currency field near the
            // end.
            dataString += currencyCode;
            // 138 Reference Number 8
            dataString += new DecimalFormat("00000000").format(sequenceNumber);
            // 146 Customer Reference  ZDN 20
            dataString += String.format("%-20s", customerRef);
            // 166 Merchant Name 39
            dataString += String.format("%-39s", merchantName);
            // 205 Merchant Serial Number 13
            dataString += String.format("%-13s", serialNumber);
            // 218 Invoice Number 9
            dataString += String.format("%-9s", invoiceNumber);
            // 227 Card Entry Mode 1
            dataString += cardEntryMode;
            // 228 Authorization CODE 8
            dataString += String.format("%-8s", authCode == null ? "" : authCode);
            // 236 EXTRA DATA 250 FORMAT “ITEM=VALUE” (TIP=iznos napojnice)
            dataString += String.format("%-250s", extraData);
            // 486 LANGUAGE 2 Text description language (ISO 639-1)
            dataString += language;
            // 488 CURRENCY CODE 3
            dataString += currencyCode;
            // 491 TRANSACTION TYPE 2
            dataString += "01";
            // 493 EMV extension (Entry mode) 1
            dataString += entryMode.getCode();
            // 494 Extra Data 50
            dataString += String.format("%-50s", headerData);
            // Dodaj header sa dužinom na početak stringa
            dataString = new DecimalFormat("0000").format(dataString.length() + 4) + dataString;
        } catch (Exception e) {
            // Any failure is raised to the caller.
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        return dataString;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getLanguage() {
        return language;
    }

    public String getCustomerRef() {
        return customerRef;
    }

    /**
     * responseData is the reply as received, starting with its four-digit length. Amount and tip
     * take the request's values only when the reply leaves them at zero, while currency, sequence
     * number, customer reference, subtype and language always come from this request.
     */
    public TransactionResponse parseResponse(String responseData) {
        TecsResponse response = new TecsResponse(responseData);
        if (response.getAmount() == 0) {
            response.setAmount(this.getAmount());
        }
        if (response.getTipAmount() == 0) {
            response.setTipAmount(this.getTip());
        }
        response.setCurrencyCode(this.getCurrencyCode());
        response.setSequenceNumber("" + this.getSequenceNumber());
        // Print is requested only when the reply carries a non-empty reference that differs from
        // the sequence number sent.
        if (response.getReference() != null && !response.getReference().isEmpty() && !response.getReference().equals("" + this.getSequenceNumber())) {
            response.setPrintRequested(true);
        }
        response.setCustomerRef(this.getCustomerRef());
        response.setSubType(this.getSubType());
        response.setLanguage(getLanguage());
        return response;
    }

    public String getSubType() {
        return subType;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public double getTip() {
        return tip;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    protected void setExtraData(String extraData) {
        this.extraData = extraData;
    }


    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setCustomerRef(String customerRef) {
        this.customerRef = customerRef;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setEntryMode(EntryMode entryMode) {
        this.entryMode = entryMode;
    }
}
