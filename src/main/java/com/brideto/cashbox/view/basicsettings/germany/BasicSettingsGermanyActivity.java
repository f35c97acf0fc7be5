/*
 * Lets the user choose the German TSE driver and enter its PIN and PUK, run a test transaction
 * against it, view its info, and e-mail a reporting summary with a PDF attachment. Before any
 * action, saveSettings copies what was typed in the form into Setting entries. The background work
 * (function check and mail) then reads its inputs back from those Setting entries, not from the
 * views. updateViews goes the other way, reloading the form from Setting and adjusting which
 * fields are shown. When the chosen driver needs storage permission, the info and function-check
 * actions set a pending flag, and onRequestPermissionsResult replays that action once permission
 * is granted.
 */
package com.brideto.cashbox.view.basicsettings.germany;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.dialogs.BaseThemedActivity;
import app.db.DbManager;
import app.core.AppLog;
import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.Setting;
import app.network.NetworkEmail;
import app.devices.printing.BaseAsyncTask;
import ui.tse.TseInfoDialog;
import app.ui2.ActionDialog;
import app.ui2.BaseActivity;
import app.ui2.HtmlDialogs;
import app.ui2.ToastHelper;
import app.util.FileHelper;
import app.util.Message;
import app.util.Utility;

import com.brideto.cashbox.model.devices.tse.TseDriverFactory;
import com.brideto.cashbox.model.devices.tse.TseType;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.tse.TSEDriverInterface;
import com.brideto.devicedriverlib.tse.TSEDriver_Dummy;

import pelsaro.ReceiptSignatureGermany;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate applies the theme before calling super.onCreate and loading the layout.
 */
public class BasicSettingsGermanyActivity extends BaseThemedActivity {

    /**
     * Driver chooser plus address field; saveSettings writes SMARTCARD_DRIVER and
     * SMARTCARD_ADDRESS only when its data-changed flag is set.
     */
    private DeviceDriverSelection deviceDriverSelection;
    private EditTextWithLabel tsePinInput;
    private EditTextWithLabel tsePukInput;
    /**
     * Both switches in updateFieldVisibility set this button's visibility, and the later one wins.
     */
    private ButtonWithScaledImage tsePinPukHintButton;

    /**
     * Progress dialog shown while the function check runs; it stays null until the first check
     * starts, and onFunctionCheckFinished dismisses it.
     */
    private ActionDialog waitDialog = null;

    /**
     * Set when the info action was held back for a storage-permission request, so
     * onRequestPermissionsResult can replay it; it is cleared before the replay so the action runs
     * once.
     */
    private boolean pendingInfoRequest = false;
    /**
     * Counterpart of pendingInfoRequest for the function check; if both are set, only the info
     * request is replayed and this flag stays set.
     */
    private boolean pendingFunctionCheck = false;


    /**
     * Shows, hides or locks the PIN and PUK inputs according to the access modes of the stored
     * driver's TseType: the address access mode governs the PIN field, and the port access mode
     * governs the PUK field.
     */
    private void updateFieldVisibility() {
        TseType tseType = TseType.fromKey(Setting.SMARTCARD_DRIVER.getValue());
        // READONLY shows the field locked, EDITABLE shows it editable together with the hint
        // button, and any other mode hides it; the hiding branch leaves the read-only flag as it
        // was.
        switch (tseType.getAddressAccess()) {
            case READONLY:
                tsePinInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.GONE);
                tsePinInput.setIsReadonly(true);
                break;
            case EDITABLE:
                tsePinInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.VISIBLE);
                tsePinInput.setIsReadonly(false);
                break;
            default:
                tsePinInput.setVisibility(View.GONE);
                tsePinPukHintButton.setVisibility(View.GONE);
                break;
        }
        // Because this switch runs second, its choice for the hint button overrides the first one:
        // with PIN EDITABLE and PUK READONLY, the button ends up hidden.
        switch (tseType.getPortAccess()) {
            case READONLY:
                tsePukInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.GONE);
                tsePukInput.setIsReadonly(true);
                break;
            case EDITABLE:
                tsePukInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.VISIBLE);
                tsePukInput.setIsReadonly(false);
                break;
            default:
                tsePukInput.setVisibility(View.GONE);
                tsePinPukHintButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Generiert HTML-Text der Kassenregistrier-Information
     */
    private String buildCashRegisterInfo() {
        // erstellt die Info für 'Kassenregistrier-Information'
        String cashRegisterInfo =
            "<b>" + getString(R.string.lbl_cashRegisterReportingCashRegisterInformation) + "</b><br>";
        // Lines end with "\n" rather than "<br>"; sendMail turns every "\n" into "<br>" after the
        // whole mail is assembled, and only the heading uses "<br>" directly.
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterType) + ": " +
            getString(R.string.lbl_cashRegisterReportingCashRegisterTypeApp) + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterSoftware) + ": " +
            getString(AppConfig.getAppNameRes()) + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterSoftwareVersion) + ": " +
            LicenseManager.getCurrentVersionName() + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterSerialNumber) + ": " +
            Setting.CASHBOX_ID.getValue() + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterManufacturer) + ": " +
            Build.MANUFACTURER + ", " + Build.BRAND + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterModel) + ": " +
            Build.MODEL + "\n";
        // Acquisition, commission and decommission dates are not tracked here, so each of them
        // shows the no-data text.
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterAcquisition) + ": " +
            getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterCommission) + ": " +
            getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        cashRegisterInfo += getString(R.string.lbl_cashRegisterReportingCashRegisterDecommission) + ": " +
            getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        return cashRegisterInfo;
    }


    /**
     * Generiert HTML-Text der Informationen zum Aufstellungsort der Kasse
     */
    private String buildOperatingSiteInfo() {
        String operatingSiteInfo =
            "<b>" + getString(R.string.lbl_cashRegisterReportingOperatingSite) + "</b><br>";
        // An empty location name is replaced by the no-data text instead of leaving the label
        // blank.
        operatingSiteInfo +=
            getString(R.string.lbl_cashRegisterReportingNameOperatingSite) + ": " +
                ((Setting.CASHBOX_LOCATION_NAME.getValue().length() == 0) ?
                    getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) :
                    Setting.CASHBOX_LOCATION_NAME.getValue()) + "\n";
        operatingSiteInfo +=
            getString(R.string.lbl_cashRegisterReportingOperatingSiteDeployedCashRegisterCount) + ": " +
                getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        operatingSiteInfo +=
            getString(R.string.lbl_cashRegisterReportingOperatingSiteDecommisioning) + ": " +
                getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        operatingSiteInfo +=
            getString(R.string.lbl_street) + ": " +
                ((Setting.CASHBOX_LOCATION_STREET.getValue().length() == 0) ?
                    getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) :
                    Setting.CASHBOX_LOCATION_STREET.getValue()) + "\n";
        // Postal code and city are joined with a space, so a length of 1 means both are empty: ""
        // + " " + "" gives " " and the no-data text is shown, while "80331" with an empty city
        // gives "80331 " and that value is printed.
        operatingSiteInfo +=
            getString(R.string.lbl_postalCode) + "/" + getString(R.string.lbl_city) + ": " +
                ((Setting.CASHBOX_LOCATION_POSTALCODE.getValue() + " " + Setting.CASHBOX_LOCATION_CITY.getValue()).length() == 1 ?
                    getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) :
                    Setting.CASHBOX_LOCATION_POSTALCODE.getValue() + " " + Setting.CASHBOX_LOCATION_CITY.getValue()) + "\n";
        operatingSiteInfo +=
            getString(R.string.lbl_cashRegisterReportingCashRegisterTaxablePersonInformation) + ": " +
                getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        // Tax ID and VAT number fall back to a dashed line, not to the no-data text.
        operatingSiteInfo +=
            getString(R.string.lbl_companyFiscalTaxID) + ": " +
                ((Setting.COMPANY_FISCALTAXID.getValue().length() > 0) ?
                    Setting.COMPANY_FISCALTAXID.getValue() + "\n" : "-----\n");
        operatingSiteInfo +=
            getString(R.string.lbl_companyVATNumber) + ": " +
                ((Setting.COMPANY_VATNUMBER.getValue().length() > 0) ?
                    Setting.COMPANY_VATNUMBER.getValue() + "\n" : "-----\n");
        return operatingSiteInfo;
    }


    /**
     * Derives the TSE medium (cloud, USB, SD) from the form factor reported by the TSE.
     */
    private static String getTseType(TSEDriverInterface.TseInfo tseInfo, Context ctx) {
        // Classification is by case-insensitive substring, checked in order: "tss" or "cloud"
        // first, then "usb", then "sd". So "Cloud TSS" gives CLOUD, and "USB-SD" gives USB because
        // "usb" is tested before "sd". A form factor matching none of them gives the no-data
        // string taken from ctx.
        String formFactor = tseInfo.tseType;
        if (!formFactor.toLowerCase().contains("tss") && !formFactor.toLowerCase().contains("cloud")) {
            if (formFactor.toLowerCase().contains("usb")) {
                return CashRegisterReporting.ElsterLabel.USB.getText();
            }
            if (formFactor.toLowerCase().contains("sd")) {
                return CashRegisterReporting.ElsterLabel.SD.getText();
            }
            return ctx.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable);
        }
        return CashRegisterReporting.ElsterLabel.CLOUD.getText();
    }

    /**
     * Builds the TSE section from the info the driver returned, using "\n" line ends like the
     * other builders. PIN and PUK come from Setting, so they match the form only after
     * saveSettings has run, which onSendMailBtnClick does before the mail is started.
     */
    private String buildTseInfo(TSEDriverInterface.TseInfo tseInfo) {
        String tseInfoText =
            "<b>" + getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInformation) + "</b><br>";
        tseInfoText += getString(R.string.lbl_cashRegisterReportingCashRegisterTSESerialNumber) + ": " +
            tseInfo.getSerialHex() + "\n";
        tseInfoText += getString(R.string.lbl_cashRegisterReportingCashRegisterTSEBSICertificateNumber) + ": " +
            CashRegisterReporting.normalizeBsiCertificate(tseInfo.certificate) + "\n";
        tseInfoText += getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInstallationDate) + ": " +
            getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        tseInfoText += getString(R.string.lbl_cashRegisterReportingCashRegisterTSEActivation) + ": " +
            getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable) + "\n";
        tseInfoText += getString(R.string.lbl_cashRegisterReportingCashRegisterTSEExpirationDate) + ": " +
            Utility.formatDateTime(tseInfo.lastUpdate, Utility.DATE_FORMAT_DOTTED) + "\n";
        tseInfoText += getString(R.string.lbl_cashRegisterReportingCashRegisterTSEType) + ": " +
            getTseType(tseInfo, this) + "\n";
        tseInfoText += getString(R.string.lbl_tsePIN) + ": " + Setting.SMARTCARD_PIN.getValue() + "\n";
        tseInfoText += getString(R.string.lbl_tsePUK) + ": " + Setting.SMARTCARD_PUK.getValue() + "\n";
        return tseInfoText;
    }

    /**
     * Callback of FunctionCheckBackgroundTask. The success flag is not consulted; only whether the
     * Message is an error decides between the status toast and the OK text. updateViews runs first
     * so the form shows the current Setting values.
     */
    private void onFunctionCheckFinished(boolean success, Message result) {
        updateViews();
        // waitDialog is null if no check has created it yet.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        if (result.isError()) {
            ToastHelper.showStatus(asBaseActivity(), result);
        } else {
            ToastHelper.showMessage(asBaseActivity(), R.string.txt_tseFunctionCheckOK);
        }
    }

    /**
     * Dismiss listener of the e-mail dialog. Sending runs on a new plain Thread because sendMail
     * does driver and network calls.
     */
    private void onEmailDialogDismiss(ActionDialog dialog, DialogInterface dialogInterface) {
        // button 3 is the "send" button of the e-mail dialog
        if (dialog.getResultCode() == 3) {
            // The address is read when the dialog closes, so edits made in the dialog are used; it
            // is not written back to EMAIL_ADDRESS.
            String emailAddress = dialog.getInputText();
            new Thread(() -> sendMail(emailAddress)).start();
        }
    }

    /**
     * saveSettings comes first because the background task reads driver, address, PIN and PUK from
     * Setting, not from the views.
     */
    private void onFunctionCheckBtnClick(View view) {
        saveSettings();
        // If the driver needs storage permission and requestStoragePermission returns true, the
        // check is postponed. The request code 2346523 must match the one checked in
        // onRequestPermissionsResult, or the replay never happens.
        if (TseType.fromKey(Setting.SMARTCARD_DRIVER.getValue()).requiresPermission()
                && FileHelper.requestStoragePermission(this, 2346523)) {
            // continued in onRequestPermissionsResult
            pendingFunctionCheck = true;
            return;
        }
        // A new wait dialog is created on each run and replaces the field's previous one.
        waitDialog = new ActionDialog(asBaseActivity());
        waitDialog.showProgressBar(true);
        waitDialog.setMessageRes(R.string.lbl_waitForResponse);
        waitDialog.show();
        BaseAsyncTask task = new FunctionCheckBackgroundTask();
        // compute returns a Message, so the result is cast back to Message for
        // onFunctionCheckFinished.
        task.addCallback((success, result) -> onFunctionCheckFinished(success, (Message) result));
        task.execute();
    }

    /**
     * Uses the same save-then-permission gate as the function check; the view argument is unused,
     * which lets the permission replay pass null.
     */
    private void onInfoBtnClick(View view) {
        saveSettings();
        if (TseType.fromKey(Setting.SMARTCARD_DRIVER.getValue()).requiresPermission()
                && FileHelper.requestStoragePermission(this, 2346523)) {
            // continued in onRequestPermissionsResult
            pendingInfoRequest = true;
            return;
        }
        new TseInfoDialog(this).show();
    }

    private void onSendMailBtnClick(View view) {
        saveSettings();
        // Prefilled with the stored address; no check happens here, because sendMail validates the
        // address before doing anything else.
        ActionDialog dialog = new ActionDialog(this);
        dialog.setTitle(R.string.lbl_emailData);
        dialog.showInputField(true);
        dialog.setInputText(Setting.EMAIL_ADDRESS.getValue());
        dialog.setInputLabelRes(R.string.lbl_emailAddress);
        dialog.setActionButtonTextRes(R.string.lbl_send);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.setOnDismissListener(dialogInterface -> onEmailDialogDismiss(dialog, dialogInterface));
        dialog.show();
    }

    private void onPinPukHintBtnClick(View view) {
        HtmlDialogs.showHtmlResourceDialog(this, R.string.helpTxt_tsePinPukHint);
    }

    /**
     * Writes only what the user changed. The driver is stored by its address label, the key that
     * TseType.fromKey reads back. getTextAndResetEdited clears the edited flag, so a later call
     * (for example from onPause after an action) does not write the same text again. PIN and PUK
     * are trimmed before storing.
     */
    private void saveSettings() {
        if (deviceDriverSelection.isDataChanged()) {
            Setting.SMARTCARD_DRIVER.setValue(deviceDriverSelection.getSelectedDriver(true).getAddressLabel());
            Setting.SMARTCARD_ADDRESS.setValue(deviceDriverSelection.getAddress(true));
        }
        if (tsePinInput.isUserEdited()) {
            Setting.SMARTCARD_PIN.setValue(tsePinInput.getTextAndResetEdited(true).toString().trim());
        }
        if (tsePukInput.isUserEdited()) {
            Setting.SMARTCARD_PUK.setValue(tsePukInput.getTextAndResetEdited(true).toString().trim());
        }
        DbManager.postProcessData();
    }

    /**
     * Runs on the worker thread started by onEmailDialogDismiss. The order is: validate the
     * address, get the driver, read its info, build the HTML body, render the PDF, send. Each
     * failure shows a toast and returns before sending; "(1)" means no usable driver, and "(2)"
     * means info is missing or reports an error.
     */
    private void sendMail(String emailAddress) {
        try {
            Message validationResult = NetworkEmail.validateEmail(this, emailAddress);
            if (validationResult.isProblem()) {
                ToastHelper.showStatus(asBaseActivity(), validationResult);
                return;
            }
            TSEDriverInterface driver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(),
                    Setting.SMARTCARD_ADDRESS.getValue());
            // A TSEDriver_Dummy is treated the same as no driver at all.
            if (driver == null || driver instanceof TSEDriver_Dummy) {
                ToastHelper.showMessageText(asBaseActivity(),
                        getString(R.string.lbl_connection_error) + " (1) " + getString(R.string.txt_tseNoDriver));
                return;
            }
            TSEDriverInterface.TseInfo info = driver.getInfo();
            String errorText = "";
            // When info itself is null, errorText stays empty and the toast ends with "(2) ".
            if (info == null || info.status.isError()) {
                BaseActivity activity = asBaseActivity();
                StringBuilder builder = new StringBuilder().append(getString(R.string.lbl_connection_error))
                        .append(" (2) ");
                if (info != null && info.status != null) {
                    errorText = info.status.getMessage();
                }
                ToastHelper.showMessageText(activity, builder.append(errorText).toString());
                return;
            }

            String mailText = "<b>" + getString(R.string.lbl_cashRegisterReportingMainHeadLine) + "</b><br><br>";
            mailText += getString(R.string.lbl_cashRegisterReportingOperatingDescription1) + "<br><br>";
            mailText += getString(R.string.lbl_cashRegisterReportingOperatingDescription2) + "<br><br>";
            mailText += getString(R.string.lbl_cashRegisterReportingOperatingDescription3) + "<br><br>";
            mailText += getString(R.string.lbl_cashRegisterReportingOperatingDescription4) + "<br>";
            mailText += getString(R.string.lbl_cashRegisterReportingOperatingDescription4Link) + "<br><br>";
            // The template uses $1 for the cashbox name and $2 for its ID; if the template were
            // "Info $1 / $2", name "Front" and ID "K1" would give "Info Front / K1".
            String title = getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation)
                    .replace("$1", Setting.CASHBOX_NAME.getValue());
            mailText += "<b>" + title.replace("$2", Setting.CASHBOX_ID.getValue()) + "</b>:<br><br>";
            mailText += buildOperatingSiteInfo() + "<br><br>";
            mailText += buildCashRegisterInfo() + "<br><br>";
            mailText += buildTseInfo(info) + "<br><br>";
            mailText += "<br><br>";
            // The closing description is appended, and then every "\n" written by the section
            // builders becomes "<br>" in one pass.
            mailText = (mailText + "<b>" + getString(R.string.lbl_cashRegisterReportingCashRegisterMailDescription)
                    + "</b>").replace("\n", "<br>");

            // The attachment is named from the same template as the subject, with ".pdf" appended.
            String pdfFileName = asBaseActivity().getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation)
                    .replace("$1", Setting.CASHBOX_NAME.getValue())
                    .replace("$2", Setting.CASHBOX_ID.getValue()) + ".pdf";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The register report is rendered into an in-memory stream, and its bytes are then
            // base64-encoded as the attachment content.
            CashRegisterReporting.writeRegisterReport(stream);
            List<NetworkEmail.Attachment> attachments = new ArrayList<>();
            NetworkEmail.Attachment attachment = new NetworkEmail.Attachment();
            attachment.fileName = pdfFileName;
            attachment.content = Utility.base64Encode(stream.toByteArray(), false);
            attachments.add(attachment);

            Message sendResult = NetworkEmail.sendMailViaServer(asBaseActivity(), Setting.SERVICE_SERVER_BASEURL.getValue(),
                    Setting.TRUSTED_SERVER_CERTIFICATES.getValue(), Setting.SERVICE_ACCOUNT_NAME.getValue(),
                    Setting.SERVICE_ACCOUNT_PASSWD.getValue(), Setting.APP_UUID.getValue(), null, emailAddress,
                    null, null,
                    asBaseActivity().getString(R.string.lbl_cashRegisterReportingTechnicalCashboxInformation)
                            .replace("$1", Setting.CASHBOX_NAME.getValue())
                            .replace("$2", Setting.CASHBOX_ID.getValue()),
                    "", mailText, attachments);
            // A toast appears on error or whenever the server returned any message text; a success
            // with an empty message stays silent.
            if (sendResult.isError() || sendResult.getMessage().length() > 0) {
                ToastHelper.showStatus(asBaseActivity(), sendResult);
            }
        } catch (Exception e) {
            // Any exception from validation, the driver, the PDF or the network ends here; it is
            // logged and shown with its class and message.
            AppLog.error("BasicSettingsGermanyActivity.sendMail: failed.", e);
            ToastHelper.showMessageText(asBaseActivity(),
                    asBaseActivity().getString(R.string.lbl_cashRegisterReportingSendingError) + "\n"
                            + String.valueOf(e.getClass()) + " " + e.getMessage());
        }
    }

    /**
     * Reloads the form from Setting and finishes with updateFieldVisibility, so the shown fields
     * match the stored driver.
     */
    private void updateViews() {
        deviceDriverSelection.setSelectedDriver(Setting.SMARTCARD_DRIVER.getValue(), true);
        deviceDriverSelection.setAddress(Setting.SMARTCARD_ADDRESS.getValue(), true);
        tsePinInput.setTextKeepSelection(Setting.SMARTCARD_PIN.getValue(), true);
        tsePukInput.setTextKeepSelection(Setting.SMARTCARD_PUK.getValue(), true);
        updateFieldVisibility();
    }

    private void onCloseBtnClick(View view) {
        // The activity is finished only when hideKeyboard returns false.
        if (!hideKeyboard(true)) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.applyTheme();
        super.onCreate(bundle);
        setContentView(R.layout.activity_basicsettings_germany_popup);
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView legalHintTextView = findViewById(R.id.legalHint);
        tsePinPukHintButton = findViewById(R.id.tsePinPukHintBtn);
        deviceDriverSelection = findViewById(R.id.deviceDriverSelection);
        tsePinInput = findViewById(R.id.tsePINInput);
        tsePukInput = findViewById(R.id.tsePUKInput);
        ButtonWithScaledImage functionCheckButton = findViewById(R.id.functionCheckBtn);
        ButtonWithScaledImage infoButton = findViewById(R.id.infoBtn);
        ButtonWithScaledImage sendMailButton = findViewById(R.id.sendMailBtn);
        ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);
        titleTextView.setText(getString(R.string.lbl_countrySpecificSettings) + " "
                + getString(R.string.lbl_country_germany));
        legalHintTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Every TseType value is offered in the driver list.
        deviceDriverSelection.setDriverList(TseType.values());
        // Selection changes go through DriverSelectListener, which saves, reloads and initializes
        // the driver only on a real change.
        deviceDriverSelection.setDriverSelectListener(new DriverSelectListener());
        tsePinPukHintButton.setOnClickListener(this::onPinPukHintBtnClick);
        // The digit counts are hints only; nothing in this class checks the length of PIN or PUK.
        tsePinInput.setHint("5 " + getString(R.string.lbl_digits));
        tsePukInput.setHint("6 " + getString(R.string.lbl_digits));
        functionCheckButton.setOnClickListener(this::onFunctionCheckBtnClick);
        infoButton.setOnClickListener(this::onInfoBtnClick);
        sendMailButton.setOnClickListener(this::onSendMailBtnClick);
        closeButton.setOnClickListener(this::onCloseBtnClick);
        // Both deferral flags start cleared for each new instance.
        pendingInfoRequest = false;
        pendingFunctionCheck = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps edits when the user leaves without pressing an action;
        // postProcessData then runs a second time after saveSettings has already called it.
        saveSettings();
        DbManager.postProcessData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A held-back action is replayed only when permission for code 2346523 is granted. On
        // denial its flag stays set, so a later grant for the same code still replays it. The
        // handlers receive null because they ignore the view.
        if (FileHelper.isStoragePermissionGranted(2346523, requestCode, permissions, grantResults)) {
            if (pendingInfoRequest) {
                pendingInfoRequest = false;
                onInfoBtnClick(null);
            } else if (pendingFunctionCheck) {
                pendingFunctionCheck = false;
                onFunctionCheckBtnClick(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
        // Moves focus to the details table after the form has been reloaded.
        findViewById(R.id.detailsTable).requestFocus();
    }

    private class DriverSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
            // Compares the spinner choice with the stored driver. When they are equal, as when
            // updateViews selects the stored value, nothing happens, so saving, reloading and
            // driver initialization run only when the choice really differs.
            if (!Setting.SMARTCARD_DRIVER.getValue()
                    .equals(deviceDriverSelection.getSelectedDriver(false).getAddressLabel())) {
                saveSettings();
                updateViews();
                // initializes the driver for the newly selected TSE
                TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(), Setting.SMARTCARD_ADDRESS.getValue());
            }
        }

        @Override
        public void onNothingSelected(AdapterView parent) {}
    }

    /**
     * As a static nested class it holds no reference to the activity; every input comes from
     * Setting.
     */
    private static class FunctionCheckBackgroundTask extends BaseAsyncTask {
        /**
         * Starts the TSE and runs a test transaction (start and finish).
         */
        private static Message performFunctionCheck() {
            // Configuration problems reported by checkConfiguration stop the check before any
            // driver is touched.
            Message preconditionResult = ReceiptSignatureGermany.checkConfiguration(false);
            if (preconditionResult.isError()) {
                return preconditionResult;
            }
            TSEDriverInterface driver = TseDriverFactory.getDriver(Setting.SMARTCARD_DRIVER.getValue(),
                    Setting.SMARTCARD_ADDRESS.getValue());
            if (driver != null && !(driver instanceof TSEDriver_Dummy)) {
                // Starts the TSE with the cashbox ID as client, followed by PUK and PIN from
                // Setting.
                driver.startup(Setting.CASHBOX_ID.getValue(), Setting.SMARTCARD_PUK.getValue(),
                        Setting.SMARTCARD_PIN.getValue(), true);
                // The device status is checked both after startup and after getInfo, because
                // either call can leave it in a problem state.
                if (driver.getDeviceStatus().isProblem()) {
                    return driver.getDeviceStatus();
                }
                TSEDriverInterface.TseInfo info = driver.getInfo();
                if (driver.getDeviceStatus().isProblem()) {
                    return driver.getDeviceStatus();
                }
                if (info != null && info.status != null) {
                    if (info.status.isError()) {
                        return info.status;
                    }
                    // An info record with an empty certificate is reported with the SD-card
                    // remount error text.
                    if (info.certificate.length() == 0) {
                        return Message.newError().setText(R.string.txt_tseSdcardRemountError);
                    }
                    String clientId = Setting.CASHBOX_ID.getValue();
                    // The test transaction uses the cashbox ID as client ID for both start and
                    // finish.
                    TSEDriverInterface.TseTransactionResult startResult = driver.transactionStart(clientId);
                    if (startResult != null && startResult.status != null && startResult.status.isProblem()) {
                        AppLog.warn("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask.performFunctionCheck: TSE function check transactionStart failed with: "
                                + startResult.status.getMessage());
                        return startResult.status;
                    }
                    // A null start result carries no status, so the driver's device status is
                    // returned as the reason.
                    if (startResult == null) {
                        AppLog.warn("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask.performFunctionCheck: transactionStart failed with: "
                                + driver.getDeviceStatus().getMessage());
                        return driver.getDeviceStatus();
                    }
                    // Finish passes the processData and transactionNumber from the start result,
                    // so it closes the transaction just opened, using fixed process type and data
                    // strings.
                    TSEDriverInterface.TseTransactionResult finishResult = driver.transactionFinish(clientId,
                            startResult.processData, startResult.transactionNumber,
                            "Kassenbeleg-V1", "Beleg^0.00_0.00_0.00_0.00_0.00^0.00:Bar");
                    if (finishResult != null && finishResult.status != null && finishResult.status.isProblem()) {
                        AppLog.warn("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask.performFunctionCheck: transactionFinish failed with: "
                                + finishResult.status.getMessage());
                        return finishResult.status;
                    }
                    if (finishResult == null) {
                        AppLog.warn("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask.performFunctionCheck: transactionFinish failed with: "
                                + driver.getDeviceStatus().getMessage());
                        return driver.getDeviceStatus();
                    }
                    // Success is reported only when neither start nor finish reported a problem.
                    return Message.newSuccess();
                }
                // "(2)" marks a missing info record or an info record without a status.
                return Message.newError().setText(R.string.lbl_connection_error).appendText(" (2)");
            }
            // "(1)" marks a missing driver or the dummy driver.
            return Message.newError().setText(R.string.lbl_connection_error).appendText(" (1) ")
                    .appendResource(R.string.txt_tseNoDriver);
        }

        @Override
        protected Message compute() {
            // Any exception from the check becomes an error Message with the exception class and
            // text, so the callback always receives a Message.
            try {
                return performFunctionCheck();
            } catch (Exception e) {
                AppLog.error("BasicSettingsGermanyActivity.FunctionCheckBackgroundTask: failed.", e);
                return Message.newError().setText(String.valueOf(e.getClass()) + " " + e.getMessage());
            }
        }
    }

}
