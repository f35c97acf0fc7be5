/*
 * Edits one payment method in a dialog. The constructor binds the layout's views and wires the
 * listeners. setPaymentMethod stores the model and calls updateScreen, which fills the fields from
 * the model and shows only the configuration controls of the driver type selected in the spinner.
 * Before any action that redraws the screen or uses the driver, saveScreen copies the fields the
 * user edited back into the model, packs each driver's settings into the note string and calls
 * PaymentMethod.flushPending. Switch changes go straight into the model, and the dialog closes
 * only after validateInput accepts the entries.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.DeviceDriverInfo;
import com.brideto.devicedriverlib.view.SoftwareUpdateButton;

import app.model.AppConfig;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Receipt;
import app.model.Setting;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

import app.dialogs.TextDrawableAdapter;

import app.ui2.ImmersiveDialog;

import app.payment.driver.PaymentDriverType;
import app.payment.driver.PaymentDriver;
import app.payment.driver.PaymentDriverResult;
import app.payment.driver.PaymentMethodType;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Every view field is declared final at the end of the class and is assigned exactly once in the
 * constructor from the fixed layout.
 */
public class PaymentMethodEditDialog extends ImmersiveDialog {
    /**
     * The model being edited. The click, switch and close handlers dereference it without a null
     * check, so setPaymentMethod must run before the user can touch the dialog; only updateScreen
     * tolerates null.
     */
    private PaymentMethod paymentMethod = null;


    public PaymentMethodEditDialog(Context context) {
        super(context);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_paymentmethod_edit_dialog);
        descriptionField = findViewById(R.id.descriptionEditText);
        activeToggle = findViewById(R.id.statusActiveTgBtn);
        inactiveToggle = findViewById(R.id.statusInactiveTgBtn);
        hiddenToggle = findViewById(R.id.statusHiddenTgBtn);
        driverTypeSpinner = findViewById(R.id.driverTypeSpinner);
        driverDescriptionView = findViewById(R.id.driverDescriptionTextView);
        softwareUpdateButton = findViewById(R.id.softwareUpdateBtn);
        configField1 = findViewById(R.id.configEditText);
        configField2 = findViewById(R.id.configEditText2);
        configField3 = findViewById(R.id.configEditText3);
        deviceDriverSelection = findViewById(R.id.deviceDriverSelection);
        logOffSwitch = findViewById(R.id.logOffAfterTransactionSwitch);
        disableEntrySwitch = findViewById(R.id.disableEntryOnTerminalSwitch);
        enableRefundSwitch = findViewById(R.id.enableRefundSwitch);
        enableCancelSwitch = findViewById(R.id.enableCancelSwitch);
        enableEndOfDaySwitch = findViewById(R.id.enableEndOfDaySwitch);
        functionTestButton = findViewById(R.id.functionTestBtn);
        personalizationButton = findViewById(R.id.personalizationBtn);
        closeButton = findViewById(R.id.closeButton);
        tipConfigButton = findViewById(R.id.tipConfigBtn);

        // Lets links inside the HTML driver description, which updateScreen sets through
        // Html.fromHtml, respond to taps.
        driverDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());


        // Each status toggle saves pending field edits first, because updateScreen rewrites the
        // text fields from the model and would otherwise discard unsaved typing. It then sets one
        // status and redraws so that exactly one toggle is checked.
        activeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                paymentMethod.setStatus(ObjectStatus.ACTIVE);
                updateScreen();
            }
        });
        inactiveToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                paymentMethod.setStatus(ObjectStatus.INACTIVE);
                updateScreen();
            }
        });
        hiddenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                paymentMethod.setStatus(ObjectStatus.INVISIBLE);
                updateScreen();
            }
        });


        List<String> driverTypeDescrList = new ArrayList<>();
        // Only driver types whose driver is available are offered. A stored type outside
        // this list matches no spinner entry.
        for (PaymentMethodType driverType : (List<PaymentMethodType>) app.model.PaymentMethod.getTypes(false, true)) {
            if (driverType.getDriver().isInstant()) {
                driverTypeDescrList.add(driverType.getDescription());
            }
        }
        // The spinner holds plain description strings. getDriverType and updateScreen map between
        // entries and types by comparing these strings with PaymentMethodType.getDescription.
        driverTypeSpinner.setAdapter(new TextDrawableAdapter(context, driverTypeDescrList));
        driverTypeSpinner.setOnItemSelectedListener(new SpinnerWithLabel.SpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
                // Saving before redrawing stores the newly selected type in the model through
                // isSelectionChanged. updateScreen then swaps the configuration panel to the
                // controls of that type.
                saveScreen();
                updateScreen();
            }
        });


        functionTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runTestPayment();
            }
        });

        // Switch-to-model mapping used by the handlers and by updateScreen: logOff to enabled,
        // disableEntry to signatureRequired, enableRefund to partialPayment, enableCancel to
        // cashDrawerOpen, enableEndOfDay to changeAllowed.
        personalizationButton.setOnClickListener(this::onPersonalizeClick);
        logOffSwitch.setOnCheckedChangeListener(this::onLogOffChanged);
        disableEntrySwitch.setOnCheckedChangeListener(this::onDisableEntryChanged);
        enableRefundSwitch.setOnCheckedChangeListener(this::onEnableRefundChanged);
        enableCancelSwitch.setOnCheckedChangeListener(this::onEnableCancelChanged);
        enableEndOfDaySwitch.setOnCheckedChangeListener(this::onEndOfDayChanged);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the same save-and-validate path as the back key, so invalid
                // input keeps the dialog open.
                saveAndDismiss();
            }
        });


        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so the dialog does not close without saving
                // and validating. Saving runs only when the back key is released.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // if back button was pressed, dismiss the dialog.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        saveAndDismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        tipConfigButton.setOnClickListener(this::onTipConfigClick);
    }

    /**
     * The model is updated even when validation fails; only the dismiss depends on validateInput,
     * so an invalid entry stays in the model while the dialog remains visible.
     */
    private void saveAndDismiss() {
        saveScreen();
        if (validateInput()) {
            dismiss();
        }
    }

    private void personalize() {
        // Saves first so the driver's setup runs against the settings currently on screen, not the
        // ones from before the last edits.
        saveScreen();

        // getPaymentCategory returns the PaymentDriver of this method, and its executeSetup starts
        // the driver's own personalization flow.
        PaymentDriver paymentDriver = paymentMethod.getPaymentCategory();
        paymentDriver.executeSetup(getContext());
    }

    private void runTestPayment() {
        // Saves first so the test uses the current note, which holds the driver configuration, and
        // the current label.
        saveScreen();

        // use a dummy receipt for testing
        Receipt receipt = new DefaultPaymentMethod();

        // The label serves as the reference passed to the test, and the note passed below carries
        // the driver configuration.
        String reference = paymentMethod.getLabel();
        PaymentDriver driver = paymentMethod.getPaymentCategory();
        // The listener is registered before executeFunctionTest starts, so a result reported at
        // any time is shown as a toast.
        driver.setExecutionListener(new PaymentDriver.ExecutionListener() {
            @Override
            public void onExecutionFinished(PaymentDriverResult result) {
                if (result == null) {
                    app.ui2.ToastHelper.showMessageText(getContext(), ContextManager.getString(R.string.txt_internalError) + "\nPayment result is NULL!");
                } else {
                    // Result code 1 is treated as success. Any other code shows the driver's own
                    // message, and a null result shows the internal error text.
                    if (result.getResultCode() == 1) {
                        app.ui2.ToastHelper.showMessageText(getContext(), ContextManager.getString(R.string.txt_payment_result_success));
                    } else {
                        app.ui2.ToastHelper.showMessageText(getContext(), result.getMessage());
                    }
                }
            }
        });
        driver.executeFunctionTest(getContext(), paymentMethod.getNote(), receipt, reference);
    }

    /**
     * Gets the driver type of the user selected driver from the screen elements.
     *
     * @return Returns a PaymentMethodType value (!=null) for valid selected driver, else PaymentMethodType.GENERIC
     */
    private PaymentMethodType getDriverType() {
        // The selected spinner text is compared with the description of every type from
        // getTypes(false, true), not only the instant ones offered in the spinner. The first type
        // whose description matches wins, and GENERIC is returned when nothing is selected or
        // nothing matches.
        for (PaymentMethodType driverType : (List<PaymentMethodType>) app.model.PaymentMethod.getTypes(false, true)) {
            Object selectedDriverText = driverTypeSpinner.getSelection(true);

            // return the user selected driver type
            if (selectedDriverText != null && ((String) selectedDriverText).equals(driverType.getDescription())) {
                return driverType;
            }
        }
        // this should not happen!!
        // ------------------------
        return PaymentMethodType.GENERIC;
    }

    /**
     * Checks the screen fields rather than the model, in a fixed order. The first failing rule
     * shows a toast and returns false.
     */
    private boolean validateInput() {
        if (descriptionField.getText() == null || descriptionField.getText().length() < 2) {
            // The shared message template holds the placeholder $1, which is replaced with the
            // minimum length of 2. A one-character description such as "A" is rejected here.
            app.ui2.ToastHelper.showMessageText(getContext(), getContext().getString(R.string.txt_textLengthTooShort).replace("$1", "2"));
            // signal validation error
            return false;
        }

        // Check if user tries to add a non cash "Cash" entry
        if (descriptionField.getText().toString().trim().toUpperCase().equals(ContextManager.getString(R.string.lbl_paymentMethodCash).toUpperCase())) {
            // Reached when the trimmed description equals the localized cash label ignoring case.
            // For example, " cash " is upper-cased to "CASH" and matches a label "Cash".
            app.ui2.ToastHelper.showMessage(getContext(), R.string.txt_paymentMethodNonCashOnlyWarning);
            return false;
        }

        PaymentMethodType paymentDriverType = getDriverType();
        // Only OPTIPAY and SUMUP have required configuration. Every other type passes once the
        // description checks succeed.
        switch (paymentDriverType) {
            case OPTIPAY:
                // Both the merchant ID and the secret key must be non-blank after trimming, so a
                // key made only of spaces fails.
                if (configField1.getText().toString().trim().length() == 0 || configField2.getText().toString().trim().length() == 0) {
                    app.ui2.ToastHelper.showMessageWithDuration(getContext(), R.string.txt_payment_merchantIDMissing, 2500);
                    return false;
                }
                break;
            case SUMUP:
                // This length is measured without trimming, so any six characters, spaces
                // included, pass.
                if (configField1.getText().length() < 6) {
                    app.ui2.ToastHelper.showMessageWithDuration(getContext(), R.string.txt_payment_merchantIDMissing, 2500);
                    return false;
                }
                break;
            default:
                break;
        }


        return true;
    }

    private void onPersonalizeClick(View view) {
        personalize();
    }

    /**
     * Writes the switch value to the model's enabled flag right away; this change does not wait
     * for saveScreen.
     */
    private void onLogOffChanged(CompoundButton buttonView, boolean isChecked) {
        paymentMethod.setEnabled(isChecked);
    }

    /**
     * Copies only the fields whose edited flag is set, so values the user did not touch are left
     * as they are in the model. The type is stored before the note so the note is packed in the
     * format of the type now selected.
     */
    private void saveScreen() {
        if (descriptionField.isUserEdited()) {
            paymentMethod.setName(descriptionField.getTextAndResetEdited(true).toString());
        }
        if (driverTypeSpinner.isSelectionChanged()) {
            paymentMethod.setType(getDriverType());
        }

        // The switch uses the spinner's current type rather than paymentMethod.getType, so a
        // freshly changed type decides how the note is packed.
        PaymentMethodType paymentDriverType = getDriverType();
        switch (paymentDriverType) {
            case SUMUP:
            case ZVT:
                if (configField1.isUserEdited()) {
                    paymentMethod.setNote(configField1.getTextAndResetEdited(true).toString());
                }
                break;

            case OPTIPAY:
                // OPTIPAY stores merchant ID and secret key as "id/key". For example, fields "M1 "
                // and " k9" become "M1/k9". A change in either field rewrites the whole note.
                if (configField1.isUserEdited() || configField2.isUserEdited()) {
                    paymentMethod.setNote(configField1.getTextAndResetEdited(true).toString().trim() + "/" + configField2.getText().toString().trim());
                }
                break;

            case EVIS:
                // EVIS stores "addressLabel;address" from the device driver selection. When no
                // driver is selected, the note is cleared to an empty string.
                if (deviceDriverSelection.isDataChanged()) {
                    DeviceDriverInfo deviceDriverInfo = deviceDriverSelection.getSelectedDriver(true);
                    if (deviceDriverInfo != null) {
                        paymentMethod.setNote(deviceDriverInfo.getAddressLabel() + ";" + deviceDriverSelection.getAddress(true));
                    } else {
                        paymentMethod.setNote("");
                    }
                }
                break;
            case EVRONIX:
                // EVRONIX stores three trimmed parts joined by slashes, "id/password/address". An
                // edit to any one of the three fields rewrites all three parts.
                if (configField1.isUserEdited() || configField2.isUserEdited() || configField3.isUserEdited()) {
                    paymentMethod.setNote(configField1.getTextAndResetEdited(true).toString().trim() + "/" + configField2.getText().toString().trim() + "/" + configField3.getText().toString().trim());
                }
                break;
            default:
                break;
        }

        // Runs on every save, even when no field was edited, so pending model changes, including
        // those made by the switch handlers, are flushed here.
        app.model.PaymentMethod.flushPending();
    }

    private void onDisableEntryChanged(CompoundButton buttonView, boolean isChecked) {
        paymentMethod.setSignatureRequired(isChecked);
    }

    private void onEnableRefundChanged(CompoundButton buttonView, boolean isChecked) {
        paymentMethod.setPartialPayment(isChecked);
    }

    /**
     * Redraws everything from the model. The order matters: the spinner is set first because
     * getDriverType, which picks the configuration panel below, reads the spinner selection rather
     * than the model.
     */
    private void updateScreen() {
        if (paymentMethod == null) {
            return;
        }

        // Loads the label into the description field with the edited flag argument set to true;
        // updateScreen uses the same pattern for every text field it fills.
        descriptionField.setTextKeepSelection(paymentMethod.getLabel(), true);

        // first find the driver mapping object
        for (int i = 0; i < driverTypeSpinner.getCount(); i++) {
            // The loop has no break, so if two entries share the description the last one ends up
            // selected. A type not offered in the spinner leaves the previous selection unchanged.
            String descr = (String) driverTypeSpinner.getAdapter().getItem(i);
            if (descr.equals(paymentMethod.getType().getDescription())) {
                // select the matching spinner entry
                driverTypeSpinner.setSelection(i, false, true);
            }
        }

        // update the description
        if (paymentMethod.getType().getDescriptionResId() != 0) {
            // Shown only when the type has a description resource, that is when its id is
            // non-zero. The text is parsed as HTML, and its links work because of the movement
            // method set in the constructor.
            driverDescriptionView.setText(Html.fromHtml(ContextManager.getString(paymentMethod.getType().getDescriptionResId())));
            driverDescriptionView.setVisibility(View.VISIBLE);
        } else {
            driverDescriptionView.setVisibility(View.GONE);
        }

        // update the UI state of the status buttons
        switch (paymentMethod.getStatus()) {
            // Any status other than these three leaves the toggles as they were.
            case ACTIVE:
                activeToggle.setChecked(true);
                inactiveToggle.setChecked(false);
                hiddenToggle.setChecked(false);
                break;
            case INACTIVE:
                activeToggle.setChecked(false);
                inactiveToggle.setChecked(true);
                hiddenToggle.setChecked(false);
                break;
            case INVISIBLE:
                activeToggle.setChecked(false);
                inactiveToggle.setChecked(false);
                hiddenToggle.setChecked(true);
                break;
        }


        // hide all configuration elements for individual update later
        softwareUpdateButton.setVisibility(View.GONE);
        // Everything optional is hidden first, and each driver case below re-shows only its own
        // controls. Types without a case, such as GENERIC, show no configuration controls at all.
        configField1.setVisibility(View.GONE);
        configField2.setVisibility(View.GONE);
        configField3.setVisibility(View.GONE);
        deviceDriverSelection.setVisibility(View.GONE);
        logOffSwitch.setVisibility(View.GONE);
        disableEntrySwitch.setVisibility(View.GONE);
        enableRefundSwitch.setVisibility(View.GONE);
        enableCancelSwitch.setVisibility(View.GONE);
        enableEndOfDaySwitch.setVisibility(View.GONE);
        functionTestButton.setVisibility(View.GONE);
        tipConfigButton.setVisibility(View.GONE);
        personalizationButton.setVisibility(View.GONE);

        // The tip configuration button is shown only when the license edition level is 2 and the
        // licensed version is at least 4.0, regardless of driver type.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
            tipConfigButton.setVisibility(View.VISIBLE);
        }


        // ======================================
        // show and update the configuration panel
        // ======================================
        String noteParts0;
        String noteParts1;
        // The case chosen here follows the spinner, which was synced to the model above.
        PaymentMethodType paymentDriverType = getDriverType();
        String[] configParts;
        switch (paymentDriverType) {
            case SUMUP:
                configField1.setVisibility(View.VISIBLE);
                configField1.setLabel(ContextManager.getString(R.string.lbl_payment_merchantID));
                configField1.setTextKeepSelection(paymentMethod.getNote(), true);
                configField1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                functionTestButton.setVisibility(View.VISIBLE);
                break;

            case OPTIPAY:
                // prepare and split the note field for two source elements
                configParts = paymentMethod.getNote().split("/");
                // Missing parts default to empty strings. An empty note splits into a single empty
                // part, so both fields start empty; "M1" alone fills only the merchant ID.
                noteParts0 = "";
                noteParts1 = "";
                if (configParts != null && configParts.length > 0 && configParts[0] != null) {
                    noteParts0 = configParts[0].trim();
                }
                if (configParts != null && configParts.length > 1 && configParts[1] != null) {
                    noteParts1 = configParts[1].trim();
                }

                configField1.setVisibility(View.VISIBLE);
                configField1.setLabel(ContextManager.getString(R.string.lbl_payment_merchantID));
                configField1.setTextKeepSelection(noteParts0, true);
                configField1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                configField2.setVisibility(View.VISIBLE);
                configField2.setLabel(ContextManager.getString(R.string.lbl_paymentMethodDriver_optipay_secretKey));
                configField2.setText(noteParts1);
                configField2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                functionTestButton.setVisibility(View.VISIBLE);

                softwareUpdateButton.setVisibility(View.VISIBLE);
                // Points the update button at the configured install server, trusted certificates
                // and the add-on package of this driver. The package string "release" and the null
                // argument are passed unchanged.
                softwareUpdateButton.setUpdateParams(
                        Setting.INSTALL_SERVER_BASEURL.getValue(),
                        Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                        AppConfig.getAddonPackage(),
                        "release",
                        null
                );
                softwareUpdateButton.checkForUpdates();
                break;

            case ZVT:
                configField1.setVisibility(View.VISIBLE);
                configField1.setLabel(ContextManager.getString(R.string.txt_paymentMethodDriver_zvt_ipaddress));
                configField1.setTextKeepSelection(paymentMethod.getNote(), true);
                configField1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                functionTestButton.setVisibility(View.VISIBLE);

                logOffSwitch.setVisibility(View.VISIBLE);
                disableEntrySwitch.setVisibility(View.VISIBLE);
                enableRefundSwitch.setVisibility(View.VISIBLE);
                enableCancelSwitch.setVisibility(View.VISIBLE);
                enableEndOfDaySwitch.setVisibility(View.VISIBLE);
                // Fills each visible switch from the model field it writes back to, using the
                // mapping noted at the switch wiring in the constructor.
                logOffSwitch.setCheckedQuietly(paymentMethod.isEnabled(), false);
                disableEntrySwitch.setCheckedQuietly(paymentMethod.isSignatureRequired(), false);
                enableRefundSwitch.setCheckedQuietly(paymentMethod.isPartialPayment(), false);
                enableCancelSwitch.setCheckedQuietly(paymentMethod.isCashDrawerOpen(), false);
                enableEndOfDaySwitch.setCheckedQuietly(paymentMethod.isChangeAllowed(), false);
                break;

            // Without text configuration, so the note is not shown. Only the refund, cancel and
            // end-of-day switches are offered.
            case SPOS:
                configField1.setVisibility(View.GONE);
                functionTestButton.setVisibility(View.VISIBLE);

                enableRefundSwitch.setVisibility(View.VISIBLE);
                enableCancelSwitch.setVisibility(View.VISIBLE);
                enableEndOfDaySwitch.setVisibility(View.VISIBLE);
                enableRefundSwitch.setCheckedQuietly(paymentMethod.isPartialPayment(), false);
                enableCancelSwitch.setCheckedQuietly(paymentMethod.isCashDrawerOpen(), false);
                enableEndOfDaySwitch.setCheckedQuietly(paymentMethod.isChangeAllowed(), false);
                break;

            case EVRONIX:
                // prepare and split the note field for three source elements
                String[] configPartsH = paymentMethod.getNote().split("/");
                noteParts0 = "";
                noteParts1 = "";
                // The third part defaults to a fixed local address when the note has fewer than
                // three parts. For example, a note "T1/pw" shows "T1", "pw" and this default.
                String noteParts2 = "127.0.0.1:9990";
                if (configPartsH != null && configPartsH.length > 0 && configPartsH[0] != null) {
                    noteParts0 = configPartsH[0].trim();
                }
                if (configPartsH != null && configPartsH.length > 1 && configPartsH[1] != null) {
                    noteParts1 = configPartsH[1].trim();
                }
                if (configPartsH != null && configPartsH.length > 2 && configPartsH[2] != null) {
                    noteParts2 = configPartsH[2].trim();
                }

                configField1.setVisibility(View.VISIBLE);
                configField1.setLabel(ContextManager.getString(R.string.lbl_payment_terminalID) + " " + ContextManager.getString(R.string.lbl_id));
                configField1.setTextKeepSelection(noteParts0, true);
                configField1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                configField2.setVisibility(View.VISIBLE);
                configField2.setLabel(ContextManager.getString(R.string.lbl_payment_terminalID) + " " + ContextManager.getString(R.string.lbl_password));
                configField2.setText(noteParts1);
                configField2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                configField3.setVisibility(View.VISIBLE);
                configField3.setLabel(ContextManager.getString(R.string.lbl_driverAddress));
                configField3.setText(noteParts2);
                configField3.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                functionTestButton.setVisibility(View.VISIBLE);
                break;

            case EVIS:
                deviceDriverSelection.setVisibility(View.VISIBLE);
                deviceDriverSelection.setDriverLabelText(getContext().getString(R.string.lbl_driverType));
                deviceDriverSelection.setAddressLabelText(getContext().getString(R.string.lbl_driverAddress));
                deviceDriverSelection.setDriverList(PaymentDriverType.values());
                // Limit 2 splits only at the first semicolon, so an address that itself contains
                // ';' stays whole. For example, "COM;a;b" gives driver "COM" and address "a;b".
                configParts = paymentMethod.getNote().split(";", 2);
                // With an empty note, split returns one empty part, so the driver selection is set
                // to an empty string rather than null.
                if (configParts.length == 0) {
                    deviceDriverSelection.setSelectedDriver(null, true);
                } else {
                    deviceDriverSelection.setSelectedDriver(configParts[0], true);
                }
                if (configParts.length > 1) {
                    deviceDriverSelection.setAddress(configParts[1], true);
                }
                functionTestButton.setVisibility(View.VISIBLE);
                break;

            // Like OPTIPAY, this case checks for updates, but against a different add-on package
            // and without any text configuration fields.
            case SOFTPAY:
                softwareUpdateButton.setVisibility(View.VISIBLE);
                softwareUpdateButton.setUpdateParams(
                        Setting.INSTALL_SERVER_BASEURL.getValue(),
                        Setting.TRUSTED_SERVER_CERTIFICATES.getValue(),
                        AppConfig.getAddon3Package(),
                        "release",
                        null
                );
                functionTestButton.setVisibility(View.VISIBLE);
                softwareUpdateButton.checkForUpdates();
                break;

            case SIGNATURE:
                functionTestButton.setVisibility(View.VISIBLE);
                break;

            case NATIVE_A920:
                functionTestButton.setVisibility(View.VISIBLE);
                enableRefundSwitch.setVisibility(View.VISIBLE);
                enableCancelSwitch.setVisibility(View.VISIBLE);
                enableEndOfDaySwitch.setVisibility(View.VISIBLE);
                enableRefundSwitch.setCheckedQuietly(paymentMethod.isPartialPayment(), false);
                enableCancelSwitch.setCheckedQuietly(paymentMethod.isCashDrawerOpen(), false);
                enableEndOfDaySwitch.setCheckedQuietly(paymentMethod.isChangeAllowed(), false);
                break;

            // The only case that shows the personalization button, relabeled for this driver; its
            // click runs personalize, which saves first.
            case PHONE_POS:
                configField1.setVisibility(View.GONE);
                functionTestButton.setVisibility(View.VISIBLE);
                personalizationButton.setText(R.string.txt_paymentMethodDriver_phonepos_personalisation);
                enableRefundSwitch.setVisibility(View.VISIBLE);
                enableCancelSwitch.setVisibility(View.VISIBLE);
                enableRefundSwitch.setCheckedQuietly(paymentMethod.isPartialPayment(), false);
                enableCancelSwitch.setCheckedQuietly(paymentMethod.isCashDrawerOpen(), false);
                personalizationButton.setVisibility(View.VISIBLE);
                break;

            case GPTOM:
                configField1.setVisibility(View.GONE);
                functionTestButton.setVisibility(View.VISIBLE);
                enableCancelSwitch.setVisibility(View.VISIBLE);
                enableEndOfDaySwitch.setVisibility(View.VISIBLE);
                enableCancelSwitch.setCheckedQuietly(paymentMethod.isCashDrawerOpen(), false);
                enableEndOfDaySwitch.setCheckedQuietly(paymentMethod.isChangeAllowed(), false);
                break;
            // Offers refund and cancel but no end-of-day switch, unlike SPOS and NATIVE_A920.
            case BEYOND:
                configField1.setVisibility(View.GONE);
                functionTestButton.setVisibility(View.VISIBLE);
                enableCancelSwitch.setVisibility(View.VISIBLE);
                enableRefundSwitch.setVisibility(View.VISIBLE);
                enableRefundSwitch.setCheckedQuietly(paymentMethod.isPartialPayment(), false);
                enableCancelSwitch.setCheckedQuietly(paymentMethod.isCashDrawerOpen(), false);
                break;
        }
    }

    /**
     * Writes the cancel switch to the model's cashDrawerOpen flag right away.
     */
    private void onEnableCancelChanged(CompoundButton buttonView, boolean isChecked) {
        paymentMethod.setCashDrawerOpen(isChecked);
    }


    /**
     * Writes the end-of-day switch to the model's changeAllowed flag right away.
     */
    private void onEndOfDayChanged(CompoundButton buttonView, boolean isChecked) {
        paymentMethod.setChangeAllowed(isChecked);
    }


    private void onTipConfigClick(View v) {
        // Passes the same PaymentMethod instance to the tip dialog, so changes made there act on
        // the object this dialog edits.
        TipConfigDialog tipConfigDialog = new TipConfigDialog(getContext(), paymentMethod);
        tipConfigDialog.show();
    }

    /**
     * Must be called before showing the dialog. It is the only place the model is set, and it
     * fills the screen through updateScreen.
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
        updateScreen();
    }

    private final EditTextWithLabel descriptionField;
    private final ToggleButtonWithScaledImage activeToggle;
    private final ToggleButtonWithScaledImage inactiveToggle;
    private final ToggleButtonWithScaledImage hiddenToggle;
    private final SpinnerWithLabel driverTypeSpinner;
    private final TextView driverDescriptionView;
    private final SoftwareUpdateButton softwareUpdateButton;
    /**
     * The meaning of the three generic config fields depends on the driver type. updateScreen
     * relabels them, and saveScreen packs them into the note.
     */
    private final EditTextWithLabel configField1;
    private final EditTextWithLabel configField2;
    private final EditTextWithLabel configField3;

    /**
     * Used only for EVIS, where it supplies the driver address label and the address stored in the
     * note.
     */
    private final DeviceDriverSelection deviceDriverSelection;

    private final SwitchWithLabel logOffSwitch;
    private final SwitchWithLabel disableEntrySwitch;
    private final SwitchWithLabel enableRefundSwitch;
    private final SwitchWithLabel enableCancelSwitch;
    private final SwitchWithLabel enableEndOfDaySwitch;
    private final ButtonWithScaledImage functionTestButton;
    private final ButtonWithScaledImage personalizationButton;
    private final ButtonWithScaledImage closeButton;
    private final ButtonWithScaledImage tipConfigButton;

    /**
     * A minimal Receipt handed to the function test in place of a real sale.
     */
    private static class DefaultPaymentMethod extends Receipt {

        public DefaultPaymentMethod() {
            // Builds the receipt with placeholder values: ids of -1, empty strings and a date at
            // epoch zero.
            super(-1L, 0, "", "", "", -1L, new DateTime(0L), "");
        }

        // simulates a payment of 2.00
        @Override
        public double getAmountGivenValue() {
            // Fixes the test amount at 2.0, whatever the other receipt fields hold.
            return 2.0;
        }
    }

}
