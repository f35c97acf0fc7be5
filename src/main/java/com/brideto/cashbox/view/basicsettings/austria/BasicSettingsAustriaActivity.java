/*
 * Backs the Austrian country-settings popup, where the cash box ID, the encryption key with its
 * checksum, the smartcard driver, address and PIN, and four tax percentages are shown and edited.
 * loadSettings fills the views from Setting values on resume, and saveSettings writes the edited
 * values back on pause and before every button action, so each action reads the values just
 * entered. The smartcard buttons get a driver through SmartcardManager and read the card's
 * certificate with readCertificate, either to display it, to check the card step by step or to
 * email its data. The start-receipt button creates and prints a single-position receipt, then
 * reloads the settings so the button shows whether a signature now exists.
 */
package com.brideto.cashbox.view.basicsettings.austria;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.dialogs.BaseThemedActivity;
import app.model.Receipt;
import app.model.Setting;
import app.payment.ReceiptPositionUtils;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.util.Message;
import app.util.Utility;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.smartcards.SmartCard;
import com.brideto.devicedriverlib.smartcards.SmartcardDriverType;
import com.brideto.devicedriverlib.smartcards.SmartcardManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.network.NetworkEmail;
import org.joda.time.DateTime;

public class BasicSettingsAustriaActivity extends BaseThemedActivity {
    private TextView titleTextView;
    private TextView legalHintTextView;
    private TextView smartcardStatusTextView;
    private TextView certificateValidityTextView;
    private EditTextWithLabel cashBoxIdInput;
    private EditTextWithLabel encryptionKeyInput;
    private EditTextWithLabel encryptionKeyChecksumInput;
    private EditTextWithLabel smartcardPinInput;
    private EditTextWithLabel cardSerialNumberInput;
    private EditTextWithLabel certificateProviderInput;
    private EditTextWithLabel certificateSerialNumberInput;
    private EditTextWithLabel taxPercentage1Input;
    private EditTextWithLabel taxPercentage2Input;
    private EditTextWithLabel taxPercentage3Input;
    private EditTextWithLabel taxPercentage4Input;
    private ButtonWithScaledImage createStartReceiptButton;
    private DeviceDriverSelection deviceDriverSelection;
    private Handler handler = null;
    private Message settings = Message.newSuccess();

    /**
     * Returns a short checksum of the Base64 key text: the SHA-256 hash of the string's bytes in
     * the platform default charset, cut to its first 3 bytes and Base64-encoded. In standard
     * Base64, 3 bytes encode to exactly four characters with no '=' padding. An empty key gives an
     * empty checksum, and any exception during hashing gives "?" after logging.
     */
    private String encryptionKeyChecksum(String aesKeyBase64String) {
        String checksum;
        if (aesKeyBase64String.length() == 0) {
            checksum = "";
        } else {
            try {
                MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = sha256Digest.digest(aesKeyBase64String.getBytes());
                byte[] checksumBytes = new byte[3];
                System.arraycopy(hash, 0, checksumBytes, 0, checksumBytes.length);
                checksum = Utility.base64Encode(checksumBytes, false).replace("=", "");
            } catch (Exception e) {
                AppLog.errorTagged("Speedy", "Exception during calculateAESChecksum. " + e.getMessage());
                checksum = "?";
            }
            return checksum;
        }
        return checksum;
    }

    /**
     * A non-empty last receipt signature counts as a completed start receipt, so the button is
     * disabled and shows a success icon and text; otherwise it is enabled with the plain create
     * label.
     */
    private void updateStartReceiptButton() {
        if (Setting.RECEIPT_LAST_SIGNATURE.getValue().length() > 0) {
            createStartReceiptButton.setEnabled(false);
            createStartReceiptButton.setDrawable(getResources().getDrawable(R.drawable.success));
            createStartReceiptButton.setText(R.string.txt_startReceiptSuccess);
        } else {
            createStartReceiptButton.setEnabled(true);
            createStartReceiptButton.setDrawable(null);
            createStartReceiptButton.setText(R.string.lbl_startReceiptCreate);
        }
    }

    /**
     * Returns null both when the card delivers no bytes or reports an error status, and when the
     * bytes can't be parsed as an X.509 certificate. Callers therefore can't tell these cases
     * apart from the return value alone.
     */
    private X509Certificate readCertificate(SmartCard smartCard) {
        try {
            ByteArrayOutputStream certificateBytes = smartCard.getCertificate();
            // The device status is checked after getCertificate, so it reflects that same read.
            if (certificateBytes == null || certificateBytes.size() == 0
                    || smartCard.getDeviceStatus().isError()) {
                return null;
            } else {
                ByteArrayInputStream certificateByteInput =
                        new ByteArrayInputStream(certificateBytes.toByteArray());
                CertificateFactory x509CertificateFactory =
                        CertificateFactory.getInstance("X.509");
                return (X509Certificate) x509CertificateFactory.generateCertificate(
                        certificateByteInput);
            }

        } catch (CertificateException e) {
            AppLog.errorTagged("Speedy",
                    "Error reading smartcard certificate. " + e.getMessage());
        }
        return null;
    }

    /**
     * The activity finishes only when hideKeyboard returns false, so a click that hideKeyboard
     * reports as handled leaves the popup open.
     */
    public void onCloseBtnClick(@SuppressWarnings("unused") View view) {
        if (!hideKeyboard(true)) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that it is in place
        // when the layout inflates.
        super.applyTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basicsettings_austria_popup);

        titleTextView = findViewById(R.id.titleTextView);
        legalHintTextView = findViewById(R.id.legalHint);
        cashBoxIdInput = findViewById(R.id.cashBoxIDInput);
        encryptionKeyInput = findViewById(R.id.encryptionKeyTextView);
        encryptionKeyChecksumInput = findViewById(R.id.encryptionKeyChecksumTextView);
        cardSerialNumberInput = findViewById(R.id.cardSerialNumberTextView);
        certificateProviderInput = findViewById(R.id.smartcardCertificateProvider);
        certificateSerialNumberInput = findViewById(R.id.certificateSerialNumberTextView);
        certificateValidityTextView = findViewById(R.id.certificateValidityInfoText);
        taxPercentage1Input = findViewById(R.id.taxPercentage1Input);
        taxPercentage2Input = findViewById(R.id.taxPercentage2Input);
        taxPercentage3Input = findViewById(R.id.taxPercentage3Input);
        taxPercentage4Input = findViewById(R.id.taxPercentage4Input);
        deviceDriverSelection = findViewById(R.id.deviceDriverSelection);
        smartcardPinInput = findViewById(R.id.smartcardPINInput);
        smartcardStatusTextView = findViewById(R.id.smartcardStatusTextView);
        createStartReceiptButton = findViewById(R.id.createStartReceiptBtn);

        // Offers every SmartcardDriverType value as a choice; saveSettings later stores the
        // selected driver's address label.
        deviceDriverSelection.setDriverList(SmartcardDriverType.values());

        // Without a movement method, links in the legal hint text would not respond to taps.
        legalHintTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Settings are saved first so that the receipt is built and printed with the values currently
     * on screen.
     */
    public void onCreateStartReceiptBtn(@SuppressWarnings("unused") View view) {
        saveSettings();
        Receipt receipt = Receipt.create(0);
        receipt.setCustomer(-1L);
        // The receipt gets one position with quantity 1.0, named with the localized start-receipt
        // text.
        ReceiptPositionUtils.setPositionNameChecked(
                receipt.createPosition(getController(), 3, -1L, 1.0, null, false),
                ContextManager.getString(R.string.txt_receiptStart), false);
        receipt.setCertificate("", 1, -1L);
        // Only a successful switch to the paid, read-only status leads to printing. On error the
        // receipt is released instead, and the returned message is shown.
        Message paymentStatus = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
        if (paymentStatus.isError()) {
            receipt.release();
            ToastHelper.showMessageText(this, paymentStatus.getMessage());
        } else {
            PrintManager.printInvoice(this, receipt, false, false);
            // The receipt number replaces the "$1" placeholder in the second success text.
            ToastHelper.showMessageText(this,
                    getString(R.string.txt_startReceiptSuccess) + "\n\n" +
                            getString(R.string.txt_startReceiptSuccess2).replace("$1",
                                    receipt.getReceiptNumber()));
        }
        DbManager.postProcessData();
        // Reloading also runs updateStartReceiptButton, so after a successful start receipt the
        // button turns disabled once the signature setting has a value.
        loadSettings();
    }

    public void onDisplayCertificateBtnClick(@SuppressWarnings("unused") View view) {
        saveSettings();
        final SmartCard smartCard = SmartcardManager.getSmartcardDriver(
                Setting.SMARTCARD_DRIVER.getValue(),
                Setting.SMARTCARD_ADDRESS.getValue());
        // Driver lookup failures are reported through SmartcardManager's last status rather than
        // through the returned driver.
        if (SmartcardManager.getLastStatus().isError()) {
            ToastHelper.showStatus(this, SmartcardManager.getLastStatus());
            return;
        }
        X509Certificate x509Certificate = readCertificate(smartCard);
        String certificateString;
        if (x509Certificate != null) {
            certificateString = x509Certificate.toString();
        } else {
            certificateString = "";
        }
        // Both a missing certificate and an empty text form lead to the same general smartcard
        // error toast.
        if (x509Certificate == null || certificateString.length() == 0) {
            ToastHelper.showMessage(this, R.string.txt_smartcardErrorGeneral);
            return;
        }

        final ActionDialog dialog = new ActionDialog(this);
        dialog.setTitleIconRes(R.drawable.protocol);
        dialog.setTitle(R.string.lbl_smartcardCertificate);
        dialog.setMessage(certificateString);
        dialog.showOkButton(true);
        dialog.show();
    }

    public void onEmailBtnClick(@SuppressWarnings("unused") View view) {
        saveSettings();
        final SmartCard smartCard = SmartcardManager.getSmartcardDriver(
                Setting.SMARTCARD_DRIVER.getValue(),
                Setting.SMARTCARD_ADDRESS.getValue());
        // A null driver is also rejected here, because the dismiss listener below uses smartCard
        // after the dialog closes.
        if (SmartcardManager.getLastStatus().isError() || smartCard == null) {
            ToastHelper.showStatus(this, SmartcardManager.getLastStatus());
            return;
        }

        // The certificate is read once, before the dialog opens, and the listener reuses it for
        // the serial number and validity dates.
        final X509Certificate x509Certificate = readCertificate(smartCard);
        if (x509Certificate == null) {
            ToastHelper.showMessageText(this, smartCard.getDeviceStatus().getMessage());
            return;
        }

        final ActionDialog dialog = new ActionDialog(this);
        dialog.setTitle(R.string.lbl_emailData);
        dialog.showInputField(true);
        dialog.setInputLabelRes(R.string.lbl_emailAddress);
        dialog.setActionButtonTextRes(R.string.lbl_send);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // result code 3: the send button was pressed
                if (dialog.getResultCode() == 3) {
                    // The address typed into the dialog is validated first; an invalid address
                    // shows its status and sends nothing.
                    Message emailValidationStatus =
                            NetworkEmail.validateEmail(BasicSettingsAustriaActivity.this,
                                    dialog.getInputText());
                    if (emailValidationStatus.isError()) {
                        ToastHelper.showStatus(asBaseActivity(), emailValidationStatus);
                        return;
                    }
                    // The body holds one "label: value" line each for cash box name, cash box ID,
                    // certificate provider, certificate serial number, validity range, encryption
                    // key and key checksum.
                    String body = getString(R.string.lbl_cashboxName) + ": " +
                            Setting.CASHBOX_NAME.getValue() + "\n";
                    body += getString(R.string.lbl_cashboxID) + ": " +
                            Setting.CASHBOX_ID.getValue() + "\n";
                    body += getString(R.string.lbl_smartcardCertificateProvider) + ": " +
                            smartCard.getCertificationProviderText() + "\n";
                    body += getString(R.string.lbl_smartcardCertificateSerialNumber) + ": " +
                            x509Certificate.getSerialNumber() + "\n";
                    // The validity range is notBefore to notAfter, each formatted with the dotted
                    // date format.
                    body += getString(R.string.lbl_valid) + ": " +
                            new DateTime(x509Certificate.getNotBefore()).toString(Utility.DATE_FORMAT_DOTTED)
                            + " - " + new DateTime(x509Certificate.getNotAfter()).toString(Utility.DATE_FORMAT_DOTTED)
                            + "\n";
                    body += getString(R.string.lbl_encryptionKey) + ": " +
                            Setting.SECRET_AES_KEY_BASE64.getValue() + "\n";
                    body += getString(R.string.lbl_encryptionKeyChecksum) + ": " +
                            encryptionKeyChecksum(Setting.SECRET_AES_KEY_BASE64.getValue()) + "\n";

                    // The mail is sent through the configured service server with the stored
                    // account and app UUID; the subject combines the country-settings label, the
                    // cash box label and the cash box name.
                    Message emailStatus = NetworkEmail.sendMailViaServer(
                            asBaseActivity(),
                            Setting.SERVICE_SERVER_BASEURL.getValue(),
                            Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                            Setting.SERVICE_ACCOUNT_NAME.getValue(),
                            Setting.SERVICE_ACCOUNT_PASSWD.getValue(),
                            Setting.APP_UUID.getValue(),
                            null,
                            dialog.getInputText().toString(),
                            null,
                            null,
                            getString(R.string.lbl_countrySpecificSettings) + " " +
                                    getString(R.string.lbl_cashbox) + " " +
                                    Setting.CASHBOX_NAME.getValue(),
                            body,
                            null,
                            null);

                    // A failed send with an empty message shows no toast; success or any message
                    // text is shown.
                    if (emailStatus.isSuccess() || emailStatus.getMessage().length() > 0) {
                        ToastHelper.showStatus(asBaseActivity(), emailStatus);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Checks the card in order: provider text, card serial number, certificate, then a test
     * signature. Each step fills its field and stops at the first failure, clearing that step's
     * field and showing the device status.
     */
    public void onFunctionCheckBtn(@SuppressWarnings("unused") View view) {
        saveSettings();
        final SmartCard smartCard = SmartcardManager.getSmartcardDriver(
                Setting.SMARTCARD_DRIVER.getValue(),
                Setting.SMARTCARD_ADDRESS.getValue());
        if (SmartcardManager.getLastStatus().isError()) {
            ToastHelper.showStatus(this, SmartcardManager.getLastStatus());
            return;
        }

        String certificateProviderText = smartCard.getCertificationProviderText();
        if (certificateProviderText == null || smartCard.getDeviceStatus().isError()) {
            certificateProviderInput.setText("");
            ToastHelper.showStatus(this, smartCard.getDeviceStatus());
            return;
        }
        certificateProviderInput.setText(certificateProviderText);

        String serialNumberText = smartCard.getCardSerialNumber();
        if (serialNumberText == null || smartCard.getDeviceStatus().isError()) {
            cardSerialNumberInput.setText("");
            ToastHelper.showStatus(this, smartCard.getDeviceStatus());
            return;
        }
        cardSerialNumberInput.setText(serialNumberText);

        X509Certificate x509Certificate = readCertificate(smartCard);
        if (x509Certificate == null || smartCard.getDeviceStatus().isError()) {
            certificateSerialNumberInput.setText("");
            certificateValidityTextView.setText("");
            ToastHelper.showStatus(this, smartCard.getDeviceStatus());
            return;
        }
        // The serial number is shown in the BigInteger's decimal string form.
        certificateSerialNumberInput.setText(x509Certificate.getSerialNumber().toString());
        certificateValidityTextView.setText(getString(R.string.lbl_valid) + ": " +
                new DateTime(x509Certificate.getNotBefore()).toString(Utility.DATE_FORMAT_DOTTED)
                + " - " + new DateTime(x509Certificate.getNotAfter()).toString(Utility.DATE_FORMAT_DOTTED));

        /*
         * andere Funktionen testen ...
         */
        ByteArrayOutputStream outputResult =
                smartCard.createSignature("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",
                        Setting.SMARTCARD_PIN.getValue());
        // An empty or missing signature ends the check with the device's status message. Otherwise
        // any status message is shown in the status view, and the view is cleared when there is
        // none.
        if (outputResult == null || outputResult.size() == 0) {
            ToastHelper.showMessageText(this, smartCard.getDeviceStatus().getMessage());
            return;
        } else {
            if (smartCard.getDeviceStatus().getMessage().length() > 0) {
                smartcardStatusTextView.setText(smartCard.getDeviceStatus().getMessage());
            } else {
                smartcardStatusTextView.setText("");
            }
            ToastHelper.showMessage(this, R.string.txt_smartcardFunctionCheckOK);
        }
    }

    /**
     * Saving on pause keeps edits when the popup is left by any route, not only through the
     * buttons.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
        DbManager.postProcessData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
        // Focus moves to the details table container after the views are refilled.
        findViewById(R.id.detailsTable).requestFocus();
    }

    /**
     * Driver and address are written only when the selection changed, and the PIN only when the
     * user edited it. The four tax fields are always joined with ';' in order, for example
     * "20;10;13;19", and their edited flags are reset.
     */
    private void saveSettings() {
        if (deviceDriverSelection.isDataChanged()) {
            Setting.SMARTCARD_DRIVER.setValue(deviceDriverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.SMARTCARD_ADDRESS.setValue(deviceDriverSelection.getAddress(true));
        }
        if (smartcardPinInput.isUserEdited()) {
            Setting.SMARTCARD_PIN.setValue(smartcardPinInput.getTextAndResetEdited(true).toString());
        }
        Setting.TAX_PERCENTAGES.setValue(taxPercentage1Input.getTextAndResetEdited(true)
                + ";" + taxPercentage2Input.getTextAndResetEdited(true)
                + ";" + taxPercentage3Input.getTextAndResetEdited(true)
                + ";" + taxPercentage4Input.getTextAndResetEdited(true));

        DbManager.postProcessData();
    }

    /**
     * Runs on every resume and after a start receipt, so views are refilled from the stored
     * settings each time. The cash box ID is set read-only here.
     */
    private void loadSettings() {
        titleTextView.setText(getString(R.string.lbl_countrySpecificSettings)
                + " " + getString(R.string.lbl_country_austria));
        cashBoxIdInput.setTextKeepSelection(Setting.CASHBOX_ID.getValue(), true);
        cashBoxIdInput.setIsReadonly(true);
        encryptionKeyInput.setTextKeepSelection(Setting.SECRET_AES_KEY_BASE64.getValue(), true);
        // The checksum field is computed from the stored key on each load, not stored itself.
        encryptionKeyChecksumInput.setText(encryptionKeyChecksum(Setting.SECRET_AES_KEY_BASE64.getValue()));
        deviceDriverSelection.setSelectedDriver(Setting.SMARTCARD_DRIVER.getValue(), true);
        deviceDriverSelection.setAddress(Setting.SMARTCARD_ADDRESS.getValue(), true);
        smartcardPinInput.setTextKeepSelection(Setting.SMARTCARD_PIN.getValue(), true);

        // Java's split drops trailing empty strings, so "20;10;;" yields only two entries. Missing
        // or empty entries fall back to 20, 10, 13 and 19 in order. For example, "20;;13" gives
        // the fields 20, 10, 13 and 19.
        String[] taxPercentages = Setting.TAX_PERCENTAGES.getValue().split(";");
        taxPercentage1Input.setTextKeepSelection(taxPercentages.length > 0 && taxPercentages[0].length() > 0 ? taxPercentages[0] : "20", true);
        taxPercentage2Input.setTextKeepSelection(taxPercentages.length > 1 && taxPercentages[1].length() > 0 ? taxPercentages[1] : "10", true);
        taxPercentage3Input.setTextKeepSelection(taxPercentages.length > 2 && taxPercentages[2].length() > 0 ? taxPercentages[2] : "13", true);
        taxPercentage4Input.setTextKeepSelection(taxPercentages.length > 3 && taxPercentages[3].length() > 0 ? taxPercentages[3] : "19", true);
        // The start-receipt button state is refreshed last, after all fields are filled.
        updateStartReceiptButton();
    }
}
