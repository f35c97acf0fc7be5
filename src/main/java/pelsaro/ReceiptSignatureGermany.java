/*
 * Signs receipts through a TSE device driver in two steps, and checks beforehand that the setup
 * allows it. checkConfiguration validates the driver, the company and cashbox settings, the
 * product tax rates and the currency. signReceiptCreated opens a TSE transaction and stores its
 * number and start time as JSON on the receipt. signReceiptFinished reads that JSON back, running
 * the start step itself when no transaction number is stored, then builds process data from the
 * receipt's tax totals, finishes the transaction and adds the signature fields to the same JSON.
 * Both steps register the TSE certificate through getAndCheckCertificateId, and the failure paths
 * of the finishing step record a shortened message in the JSON through writeErrorMessageToReceipt.
 */
package pelsaro;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;

import app.model.Certificate;
import app.model.CurrencyCodes;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.Setting;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.util.JsonHelper;
import app.util.Message;
import app.util.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReceiptSignatureGermany {
  /**
   * Each of these three warnings is one shared instance that checkConfiguration returns as is, so
   * any change a caller makes to a returned message is seen by later calls.
   */
  private static Message tseMissingMessage = Message.newWarning().setText(R.string.lbl_tseMissingShort);
  private static Message tseNoDriverMessage = Message.newWarning().setText(R.string.txt_tseNoDriver);
  private static Message companyDataMissingMessage = Message.newWarning().setText(R.string.txt_companyDataMissing);

  /**
   * Returns an empty message when the setup is usable, or else the first problem found. The
   * license feature is checked first, then the driver. When pIsTseAvailable is true, only the
   * driver check applies; the settings, tax and currency checks run only when it is false.
   */
  public static Message checkConfiguration(boolean pIsTseAvailable) {
    if(!LicenseManager.hasFeature(LicenseManager.Feature.EDITION)) {
      return Message.empty();
    }
    TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
    // A null driver and the dummy driver count the same here. Only the flag decides which warning
    // is returned: the "TSE missing" text when the flag is true, and the "no driver" text when it
    // is false.
    if(tseDriver == null || tseDriver instanceof TSEDriver_Dummy) {
      if(pIsTseAvailable) {
        return ReceiptSignatureGermany.tseMissingMessage;
      }
      else {
        return ReceiptSignatureGermany.tseNoDriverMessage;
      }
    }
    if(!pIsTseAvailable) {
      // Every listed company and cashbox setting must be non-empty. The first empty one stops the
      // check with the shared warning before any product is looked at.
      if( Setting.COMPANY_NAME.getValue().length() == 0 || Setting.COMPANY_STREET.getValue().length() == 0 || Setting.COMPANY_POSTALCODE.getValue().length() == 0 || Setting.COMPANY_CITY.getValue().length() == 0 || Setting.COMPANY_FISCALTAXID.getValue().length() == 0 || Setting.COMPANY_VATNUMBER.getValue().length() == 0 ||
          Setting.CASHBOX_NAME.getValue().length() == 0 || Setting.CASHBOX_LOCATION_NAME.getValue().length() == 0 || Setting.CASHBOX_LOCATION_STREET.getValue().length() == 0 || Setting.CASHBOX_LOCATION_POSTALCODE.getValue().length() == 0 || Setting.CASHBOX_LOCATION_CITY.getValue().length() == 0) {
        return ReceiptSignatureGermany.companyDataMissingMessage;
      }
      // Products are scanned in sorted order, and the first product with an unsupported rate ends
      // the check. That product's label and rate are placed into the $1 and $2 placeholders of the
      // text, and the country setting into $3.
      for(Product p: (List<Product>) Product.getSortedProducts()) {
        double taxp = p.getTaxPercentage();
        // Nine rates are accepted, compared by exact double equality. For example, 7.0 passes, but
        // a stored 7.001 fails and is shown as "7%" after rounding to two decimals, even though it
        // was rejected.
        if( taxp!=0.0 && taxp!=19.0 && taxp!=16.0 && taxp!=7.0 && taxp!=5.0 && taxp!=10.7 && taxp!=9.5 && taxp!=9.0 && taxp!=5.5) {
          String txt = ContextManager.getString(R.string.txt_taxPercentageNotSupported);
          txt = txt.replace("$1", p.getLabel());
          txt = txt.replace("$2", Utility.formatRounded(taxp, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT)+"%");
          txt = txt.replace("$3", Setting.COUNTRY.getValue());
          return Message.newError().setText(txt);
        }
        // The second tax percentage is checked against the same nine rates, so a product fails if
        // either of its two rates is unsupported.
        taxp = p.getTaxPercentage2();
        if( taxp != 0.0 && taxp != 19.0 && taxp != 16.0 && taxp != 7.0 && taxp != 5.0 && taxp != 10.7 && taxp != 9.5 && taxp != 9.0 && taxp != 5.5) {
          String txt = ContextManager.getString(R.string.txt_taxPercentageNotSupported);
          txt = txt.replace("$1", p.getLabel());
          txt = txt.replace("$2", Utility.formatRounded(taxp, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT)+"%");
          txt = txt.replace("$3", Setting.COUNTRY.getValue());
          return Message.newError().setText(txt);
        }
      }

      // The currency is checked only after every product has passed, so a wrong currency is
      // reported only when no tax error came first.
      if(!CurrencyCodes.isEuro(Setting.CURRENCY.getValue())) {
        return Message.newError().setText(R.string.lbl_germanyWrongCurrency);
      }

    }
    return Message.empty();
  }

  /**
   * Finds or creates the certificate record keyed by the TSE serial number in
   * pTseTransactionResult.processData, and returns its id. It fills in the public key and the
   * certificate from the driver when they are missing from the stored JSON, and writes the record
   * back only when it added one of them.
   */
  private static long getAndCheckCertificateId(TSEDriverInterface.TseTransactionResult pTseTransactionResult, TSEDriverInterface pTseDriver) {
    Certificate certificate = Certificate.findByCardSerialNumber(pTseTransactionResult.processData);
    // An id of -1 means no record matched the serial number. A new record is then created for this
    // serial, with an empty certificate serial number.
    if(certificate.getId()==-1) {
      certificate = Certificate.createNew();
      certificate.setCardSerialNumber(pTseTransactionResult.processData);
      certificate.setCertificateSerialNumber("");
    }
    JSONObject certificateData;
    // Stored data that is null, empty, or does not begin with "{" is treated as an empty JSON
    // object. Text that begins with "{" but fails to parse is logged and treated the same way, so
    // the key lookups below always have an object to work on.
    if(certificate.getCertificate() == null || certificate.getCertificate().length()==0 ||
       !certificate.getCertificate().startsWith("{")) {
      certificateData = new JSONObject();
    }
    else {
      try {
        certificateData = new JSONObject(certificate.getCertificate());
      }
      catch(JSONException e) {
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: failed to parse certificate data '" + certificate.getCertificate() + "'");
        certificateData = new JSONObject();
      }
    }
    boolean needCertUpdate = false;
    String storedCertificate = JsonHelper.getStringOrDefault(certificateData, "publicKeyBase64", "");
    // The public key is taken from the driver's tseDescription only while it is missing. If the
    // driver returns nothing, the key stays empty and the lookup is tried again on the next
    // transaction.
    if(storedCertificate.length() == 0) {
      TSEDriverInterface.TseInfo tseInfo = pTseDriver.getInfo();
      if(tseInfo.tseDescription != null && tseInfo.tseDescription.length() > 0) {
        storedCertificate = tseInfo.tseDescription;
        JsonHelper.putQuietly(certificateData, "publicKeyBase64", storedCertificate);
        needCertUpdate = true;
      }
      else {
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: could not determine TSE public key! Try next time...");
      }
    }
    storedCertificate = JsonHelper.getStringOrDefault(certificateData, "certificateBase64", "");
    // The certificate is fetched from the driver only when it is missing. On success, the JSON
    // written back also contains any public key added above, so this early return needs no
    // separate write for needCertUpdate.
    if(storedCertificate.length() == 0) {
      storedCertificate = pTseDriver.getCertificateBase64();
      if(storedCertificate != null && storedCertificate.length()>0) {
        JsonHelper.putQuietly(certificateData, "certificateBase64", storedCertificate);
        certificate.setCertificate(certificateData.toString());
        AppLog.debugTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: certificate updated");
        return certificate.getId();
      }
      else {
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: could not determine TSE certificate! Try next time... (or old signature server version. Update server to at least 1.2.02!!)");
      }
    }

    // Reached when the certificate was already stored or could not be fetched. The JSON is written
    // back only if a public key was added, so an unchanged record is not rewritten.
    if(needCertUpdate) {
      certificate.setCertificate(certificateData.toString());
      AppLog.debugTagged("Speedy", "ReceiptSignatureGermany.getAndCheckCertificateID: certificate updated");
    }
    return certificate.getId();
  }

  /**
   * Runs the start half of signing. It starts the driver with the cashbox id, PUK and PIN, opens a
   * transaction, and stores the transaction number and start time on the receipt with status 2 and
   * the certificate id. Problems come back as warnings and leave the receipt unchanged. Licenses
   * below version 3.7 skip this step with an empty message.
   */
  public static Message signReceiptCreated(Receipt pReceipt) {
    if(!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
      return Message.empty();
    }

    TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
    if(tseDriver == null) {
      AppLog.errorTagged("Speedy", "ReceiptSignature for germany: could not get TSE driver! Stop signature processing");
      return Message.newWarning().setText(R.string.txt_smartcardError).appendNewline().appendNewline().appendResource(R.string.lbl_connection_error);
    }
    // With the dummy driver, signing is turned off rather than failing: an empty message is
    // returned and no transaction is started.
    if(tseDriver instanceof TSEDriver_Dummy) {
      AppLog.errorTagged("Speedy", "ReceiptSignature for germany: no TSE driver defined! Stop signature processing");
      return Message.empty();
    }
    String cashboxId = Setting.CASHBOX_ID.getValue();
    Message startupMessage = tseDriver.startup(Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(), Setting.SMARTCARD_PIN.getValue(), true);
    // When startup fails, the message gets the smartcard-error text prepended unless it already
    // contains it, so the text does not appear twice. It is always returned as a warning, whatever
    // severity the driver set.
    if(startupMessage.isProblem()) {
      if(!startupMessage.containsText(R.string.txt_smartcardError)) {
        startupMessage.prependResource(R.string.txt_smartcardError);
      }
      AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptCreated: tseDriver.startup() failed with " + startupMessage.getText());
      return startupMessage.setType(Message.Severity.WARNING);
    }

    TSEDriverInterface.TseTransactionResult startResult = tseDriver.transactionStart(cashboxId);
    // For a null result, the driver's device status text is shown when it has any; otherwise a
    // fixed "No response" text is used.
    if(startResult == null) {
      if(tseDriver.getDeviceStatus() != null && tseDriver.getDeviceStatus().getText().length() > 0) {
        return Message.newWarning().setText(R.string.txt_smartcardError).appendNewline().appendNewline().appendText(tseDriver.getDeviceStatus().getText());
      }
      else {
        return Message.newWarning().setText(R.string.txt_smartcardError).appendNewline().appendNewline().appendText("TransactionStart failed! No response.");
      }
    }

    if(startResult.status.isError()) {
      return Message.newWarning().setText(R.string.txt_smartcardError).appendNewline().appendNewline().appendText(startResult.status.getText());
    }

    // processData here carries the TSE serial number, which getAndCheckCertificateId uses as its
    // lookup key. An empty value is therefore refused before any certificate record is touched.
    if(startResult.processData.length() == 0) {
      return Message.newWarning().setText(R.string.txt_smartcardError).appendNewline().appendNewline().appendText("TransactionStart failed! No TSE serialNr!");
    }
    long certificateId = getAndCheckCertificateId(startResult, tseDriver);

    try {
      // signReceiptFinished later reads the transactionNumber key stored here to tell whether the
      // start step already ran.
      JSONObject extendedCertificateData = new JSONObject();
      extendedCertificateData.put("version", LicenseManager.getCurrentVersionCode());
      extendedCertificateData.put("transactionNumber", startResult.transactionNumber);
      extendedCertificateData.put("startTimestamp", Utility.formatDateTimeOrNull(startResult.timestamp, Utility.UTC_DATE_TIME_FORMAT, false));
      pReceipt.setCertificate(extendedCertificateData.toString(), 2, certificateId);
    }
    catch (Exception e) {
      AppLog.errorTagged("Speedy", "ReceiptSignatureGermany: transactionStart failed with " + e.getClass().toString() + " " + e.getMessage());
      return Message.newWarning().setText(R.string.txt_smartcardError).appendNewline().appendNewline().appendText("TransactionStart failed with " + e.getClass().toString() + " " + e.getMessage());
    }

    return Message.empty();
  }

  /**
   * Runs the finish half of signing and returns an empty message on success or when nothing needs
   * doing. It is idempotent: a receipt whose JSON already holds a signature returns at once. Each
   * failure after the JSON is parsed stores the shortened message on the receipt with status 101
   * and certificate id -1, except the dummy-driver case, which stores status -1.
   */
  public static Message signReceiptFinished(Receipt pReceipt, ReceiptStatus newReceiptStatus) {
    if(!LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_7)) {
      return Message.empty();
    }

    JSONObject extendedCertificateData;
    try {
      // Unparseable stored text is logged and replaced with an empty object. The signature is then
      // rebuilt from scratch instead of the method failing.
      if(pReceipt.getCertificateSignature().length()>0) {
        extendedCertificateData = new JSONObject(pReceipt.getCertificateSignature());
      }
      else {
        extendedCertificateData = new JSONObject();
      }
    }
    catch (Exception e) {
      AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: could not parse receipt.getSignature(), failed with " + e.getClass().toString() + " " + e.getMessage() + ". Reset signature...");
      extendedCertificateData = new JSONObject();
    }
    // A missing or negative transactionNumber means the start step never succeeded. It is run now,
    // and on success the JSON is read again, because signReceiptCreated stores its result on the
    // receipt and not in this local object.
    if(JsonHelper.getLong(extendedCertificateData, "transactionNumber", -1)<0) {
      AppLog.debugTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no start-transaction-signature existing. Perform it now...");
      Message createdMessage = signReceiptCreated(pReceipt);
      if(createdMessage.isProblem()) {
        AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: start-transaction-signature failed!!! Message: " + createdMessage.getText());
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, createdMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        // The error is already recorded on the receipt by this point. Only its severity is lowered
        // to a warning before it is returned.
        createdMessage.setType(Message.Severity.WARNING);
        return createdMessage;
      }
      try {
        if(pReceipt.getCertificateSignature().length()>0) {
          extendedCertificateData = new JSONObject(pReceipt.getCertificateSignature());
        }
        else {
          extendedCertificateData = new JSONObject();
        }
      }
      catch (Exception e) {
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: could not parse receipt.getSignature(), failed with " + e.getClass().toString() + " " + e.getMessage() + ". Reset signature...");
        extendedCertificateData = new JSONObject();
      }
    }
    try {
      // clientId is the serial number of the certificate linked to the receipt. This is the TSE
      // serial that the start step registered through getAndCheckCertificateId.
      String clientId = pReceipt.getCertificate().getCardSerialNumber();
      long transactionNumber = JsonHelper.getLong(extendedCertificateData, "transactionNumber", -1);
      String cashboxId = pReceipt.getCashboxId();
      if(clientId == null || clientId.length()==0) {
        AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no tseSerialNrBase64 existing, start transaction signature has failed. Must stop here!");
        Message errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText("Start transaction signature has failed, no TSE serialnumber!");
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }
      if(transactionNumber<0) {
        AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no transaction number existing!! Must stop here!");
        Message errorMessage = Message.newWarning().setText(R.string.txt_smartcardError).appendText("No transaction number!");
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }
      // This check comes after the serial and transaction-number checks, so a receipt with a
      // signature but no transaction number still goes down an error path instead of returning
      // early.
      String storedSignature = JsonHelper.getStringOrDefault(extendedCertificateData, "signature", "");
      if(storedSignature.length()>0) {
        return Message.empty(); // already signed
      }
      if(cashboxId == null || cashboxId.length()==0) {
        AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no clientID existing!! Must stop here!");
        Message errorMessage = Message.newWarning().setText(R.string.txt_internalError).appendText("No clientID!");
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }

      double totalTax0 = 0;
      double totalTax5 = 0;
      double totalTax7 = 0;
      double totalTax10_7 = 0;
      double totalTax19 = 0;
      // When the new receipt status is CANCELED or DELETED, every position is skipped. All five
      // totals then stay 0 and the process data carries zero amounts.
      for(ReceiptPosition pos: pReceipt.getPositions()) {
        if( newReceiptStatus == ReceiptStatus.CANCELED || newReceiptStatus == ReceiptStatus.DELETED ||
            pos.getStatus() == ReceiptStatus.CANCELED || pos.getStatus() == ReceiptStatus.DELETED ) {
          continue; // skip canceled or deleted positions
        }
        // Rates are grouped into five slots, with 16 counted with 19, 5 with 7, and 9.5 and 9 with
        // 10.7. For example, a position at 16% with gross 11.60 and price 0 adds 11.60 to
        // totalTax19.
        if(pos.getTaxPercentage() == 0) {
          totalTax0 += pos.getTotalGross() + pos.getTotalGrossPrice();
        }
        else if(pos.getTaxPercentage() == 19 || pos.getTaxPercentage() == 16) {
          totalTax19 += pos.getTotalGross() + pos.getTotalGrossPrice();
        }
        else if(pos.getTaxPercentage() == 7 || pos.getTaxPercentage() == 5) {
          totalTax7 += pos.getTotalGross() + pos.getTotalGrossPrice();
        }
        else if (pos.getTaxPercentage() == 10.7 || pos.getTaxPercentage() == 9.5 || pos.getTaxPercentage() == 9) {
          totalTax10_7 += pos.getTotalGross() + pos.getTotalGrossPrice();
        }
        else if (pos.getTaxPercentage() == 5.5) {
          totalTax5 += pos.getTotalGross() + pos.getTotalGrossPrice();
        }
        else {
          String message = ContextManager.getString(R.string.txt_taxErrorNoMatchingTaxes);
          message = message.replace("$1", pReceipt.getReceiptNumber());
          message = message.replace("$2", pos.getPosTextShort().length()<=20 ? pos.getPosTextShort() : pos.getPosTextShort().substring(0, 20) + "...");
          message = message.replace("$3", Utility.formatRounded(pos.getTaxPercentage(), 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "%");
          AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: " + message);
          Message errorMessage = Message.newWarning().setText(message).prependResource(R.string.txt_smartcardError);
          extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
          pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
          return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
        }
      }

      // Slot order after "Beleg^" is 19/16, 7/5, 10.7/9.5/9, 5.5, then 0. For example, totals
      // 2.00, 1.00, 0.50, 0.30 and 3.80 paid with no payment method give the shape shown on the
      // right.
      StringBuilder processData = new StringBuilder("Beleg"); //^2.00_1.00_0.50_0.30_0^3.80:Bar
      processData.append("^");
      // Each total is formatted with two decimals, and any comma becomes a dot so the amounts do
      // not depend on the locale. For example, "2,00" becomes "2.00".
      processData.append(Utility.formatRounded(totalTax19, 2, Utility.TWO_DECIMAL_FORMAT).replace(",", "."));
      processData.append("_");
      processData.append(Utility.formatRounded(totalTax7, 2, Utility.TWO_DECIMAL_FORMAT).replace(",", "."));
      processData.append("_");
      processData.append(Utility.formatRounded(totalTax10_7, 2, Utility.TWO_DECIMAL_FORMAT).replace(",", "."));
      processData.append("_");
      processData.append(Utility.formatRounded(totalTax5, 2, Utility.TWO_DECIMAL_FORMAT).replace(",", "."));
      processData.append("_");
      processData.append(Utility.formatRounded(totalTax0, 2, Utility.TWO_DECIMAL_FORMAT).replace(",", "."));
      processData.append("^");
      // The paid amount (given minus change) is rounded to 2 places, so float noise such as
      // 3.7999999 neither reaches the string nor counts as non-zero. If it is zero, the string
      // ends after the second "^" with no payment part.
      double paidAmount = pReceipt.getAmountPaid();
      if(paidAmount!=0) {
        processData.append(Utility.formatRounded(paidAmount, 2, Utility.TWO_DECIMAL_FORMAT).replace(",", "."));
        processData.append(":");
        // Only two payment kinds are encoded: an empty payment method gives "Bar" and any other
        // value gives "Unbar".
        processData.append(pReceipt.getPaymentMethod().length()==0 ? "Bar" : "Unbar");
      }

      // The driver is looked up again here because this path may not have gone through
      // signReceiptCreated in this call.
      TSEDriverInterface tseDriver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
      if(tseDriver == null) {
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: TSE driver is NULL! This is a bug, stop signature processing!");
        Message errorMessage = Message.newWarning().setText(R.string.lbl_connection_error).appendText(Setting.SMARTCARD_DRIVER.getValue());
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }
      // The dummy driver means signing is turned off. The note is stored with status -1, and the
      // empty message tells the caller not to treat this as an error.
      if(tseDriver instanceof TSEDriver_Dummy) {
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: no TSE driver defined! Stop signature processing");
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, Message.newWarning().setText(R.string.txt_tseNoDriver));
        pReceipt.setCertificate(extendedCertificateData.toString(), -1, -1L);
        return Message.empty();
      }

      // Startup is repeated before finishing, since the start step may have run in an earlier
      // call. A failure is recorded on the receipt and returned as a warning, with the
      // smartcard-error text added in front.
      Message startupMessage = tseDriver.startup(Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(), Setting.SMARTCARD_PIN.getValue(), true);
      if(startupMessage.isProblem()) {
        if(!startupMessage.containsText(R.string.txt_smartcardError)) {
          startupMessage.prependResource(R.string.txt_smartcardError);
        }
        AppLog.warnTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: tseDriver.startup() failed with " + startupMessage.getText());
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, startupMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        startupMessage.setType(Message.Severity.WARNING);
        return startupMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }

      // The finish call carries the same cashbox id, TSE serial and transaction number as the
      // start call, plus the process type and the process data built above.
      TSEDriverInterface.TseTransactionResult result = tseDriver.transactionFinish(cashboxId, clientId, transactionNumber, "Kassenbeleg-V1", processData.toString());

      if(result == null) {
        Message errorMessage;
        if(tseDriver.getDeviceStatus() != null && tseDriver.getDeviceStatus().getText().length() > 0) {
          errorMessage = Message.newWarning().setText(tseDriver.getDeviceStatus().getText());
        }
        else {
          errorMessage = Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError)).appendText("No TSE response.");
        }
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }

      if(result.status.isError()) {
        Message errorMessage = Message.newWarning().setText(result.status.getText());
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }
      // As in the start step, an empty processData means no TSE serial came back, and the serial
      // is needed for the certificate lookup below.
      if(result.processData.length() == 0) {
        Message errorMessage = Message.newWarning().setText(ContextManager.getString(R.string.txt_internalError)).appendText("No TSE serialNr!");
        extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
        pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
        return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
      }
      long certificateId = getAndCheckCertificateId(result, tseDriver);

      // The finish fields are added next to the start fields already in the JSON. Resetting
      // "message" to an empty string clears any error left by an earlier failed attempt.
      extendedCertificateData.put("finishTimestamp", Utility.formatDateTimeOrNull(result.timestamp, Utility.UTC_DATE_TIME_FORMAT, false));
      extendedCertificateData.put("processType", "Kassenbeleg-V1");
      extendedCertificateData.put("processData", processData);
      extendedCertificateData.put("signatureCounter", result.signatureCounterValue);
      extendedCertificateData.put("signatureAlgorithm", result.hashAlgorithm);
      extendedCertificateData.put("signature", result.signature);
      extendedCertificateData.put("message", "");
      // Status 2 with the certificate id from this transaction marks success. A signature is now
      // stored, so later calls return early at the storedSignature check.
      pReceipt.setCertificate(extendedCertificateData.toString(), 2, certificateId);
      return Message.empty();
    }
    catch (Exception e) {
      AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.signReceiptFinished: failed with " + e.getClass().toString() + " " + e.getMessage());
      Message errorMessage = Message.newWarning().setText(R.string.txt_internalError).appendText("TransactionFinish failed with " + e.getClass().toString() + " " + e.getMessage());
      extendedCertificateData = writeErrorMessageToReceipt(extendedCertificateData, errorMessage);
      pReceipt.setCertificate(extendedCertificateData.toString(), 101, -1L);
      return errorMessage.prependNewline().prependNewline().prependResource(R.string.txt_smartcardError);
    }
  }

  /**
   * Sets "message" in the JSON to the error text cut to 200 characters with an ellipsis, and
   * returns the object, or a new one when null was passed. If the write fails, the failure is only
   * logged and the object is returned without the message.
   */
  private static JSONObject writeErrorMessageToReceipt(JSONObject pExtendedCertificateData, Message errorMessage) {
    try {
      if(pExtendedCertificateData==null) {
        pExtendedCertificateData = new JSONObject();
      }
      pExtendedCertificateData.put("message", Utility.truncateWithEllipsis(errorMessage.getText(), 200, true, true));
    }
    catch(Exception e) {
      AppLog.errorTagged("Speedy", "ReceiptSignatureGermany.writeErrorMessageToReceipt: failed with " + e.getClass().toString() + " " + e.getMessage());
    }
    return pExtendedCertificateData;
  }

}
