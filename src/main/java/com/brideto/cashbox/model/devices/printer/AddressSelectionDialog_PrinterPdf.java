/*
 * Dialog that edits the PDF printer's output target and turns it into the address string the
 * driver stores. Four toggle buttons choose the target type: fixed e-mail, customer e-mail, file
 * or share. Each click first copies the visible fields into driverConfig with saveScreen, then
 * sets the new type and redraws with updateScreen, which shows only the fields that type uses.
 * setSelectedAddress parses a JSON address into driverConfig and redraws, getAddress saves the
 * fields and returns driverConfig as JSON, and convertToHumanReadable turns such a JSON string
 * into a short label. driverConfig is the one piece of state that all these methods share.
 */
package com.brideto.cashbox.model.devices.printer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;

import app.dialogs.BaseThemedActivity;

public class AddressSelectionDialog_PrinterPdf extends AddressDriverBase {
    private final ToggleButtonWithScaledImage targetEmailTglBtn;
    private final ToggleButtonWithScaledImage targetCustomerTglBtn;
    private final ToggleButtonWithScaledImage targetSaveTglBtn;
    private final ToggleButtonWithScaledImage targetShareTglBtn;

    private final TextView targetTypeExplanantionTextView;

    private final DirectorySelectionView fileSystemDirectorySpinner;
    private final EditTextWithLabel filenameEditText;

    private final EditTextWithLabel emailAddressEditText;
    private final EditTextWithLabel  emailSubjectEditText;
    private final EditTextWithLabel emailMessageEditText;

    /**
     * Holds the chosen target type and the values of every type's fields between redraws.
     * setSelectedAddress replaces it as a whole, so fields edited before that call are lost.
     */
    private PrinterDriverPDF.PrintConfig driverConfig = new PrinterDriverPDF.PrintConfig();

    public AddressSelectionDialog_PrinterPdf(Context context) {
        super(context);

        // Must be requested before setContentView, because Android rejects window features once
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_printer_pdf_config_dialog);

        targetEmailTglBtn = findViewById(R.id.targetEmailTglBtn);
        targetCustomerTglBtn = findViewById(R.id.targetCustomerTglBtn);
        targetSaveTglBtn = findViewById(R.id.targetSaveTglBtn);
        targetShareTglBtn = findViewById(R.id.targetShareTglBtn);

        targetTypeExplanantionTextView = findViewById(R.id.targetTypeExplanantionTextView);

        fileSystemDirectorySpinner = findViewById(R.id.fileSystemDirectorySpinner);
        filenameEditText = findViewById(R.id.filenameEditText);

        emailAddressEditText = findViewById(R.id.emailAddressEditText);
        emailSubjectEditText = findViewById(R.id.subjectEditText);
        emailMessageEditText = findViewById(R.id.messageEditText);

        ButtonWithScaledImage closeButton = findViewById(R.id.closeButton);

        targetEmailTglBtn.setOnClickListener(this::onTargetEmailClick);
        targetCustomerTglBtn.setOnClickListener(this::onTargetCustomerEmailClick);
        targetSaveTglBtn.setOnClickListener(this::onTargetSaveClick);
        targetShareTglBtn.setOnClickListener(this::onTargetShareClick);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    /**
     * Dismisses with result OK only when the owner activity is a BaseThemedActivity and its
     * hideKeyboard(true) returns false. A true return keeps the dialog open, and with any other
     * owner type the click has no effect.
     */
    private void onCloseClick(View view) {
        Activity ownerActivity = findOwnerActivity();
        if (ownerActivity instanceof BaseThemedActivity) {
            boolean cancelClose = ((BaseThemedActivity)ownerActivity).hideKeyboard(true);
            if (!cancelClose) {
                resultCode = ResultCode.OK;
                dismiss();
            }
        }
    }

    /**
     * A toggle button flips its own checked state before this listener runs, and saving first
     * stores the fields of the type being left. If the user taps the button that is already
     * active, it becomes unchecked, the type stays the same and updateScreen checks it again, so
     * the buttons behave like a radio group.
     */
    private void onTargetCustomerEmailClick(View buttonView) {
        saveScreen();
        boolean isChecked = ((ToggleButtonWithScaledImage)buttonView).isChecked();
        if (isChecked) {
            driverConfig.type = "customerEmail";
        }
        updateScreen();
    }

    /**
     * Same flow as the customer handler, selecting a fixed recipient. Switching away and back
     * restores the typed recipient, subject and message, because saveScreen kept them in
     * driverConfig.
     */
    private void onTargetEmailClick(View buttonView) {
        saveScreen();
        boolean isChecked = ((ToggleButtonWithScaledImage)buttonView).isChecked();
        if (isChecked) {
            driverConfig.type = "fixEmail";
        }
        updateScreen();
    }

    /**
     * Same flow, selecting saving to a directory under a file name.
     */
    private void onTargetSaveClick(View buttonView) {
        saveScreen();
        boolean isChecked = ((ToggleButtonWithScaledImage)buttonView).isChecked();
        if (isChecked) {
            driverConfig.type = "file";
        }
        updateScreen();
    }

    /**
     * Same flow, selecting sharing, which has no fields of its own to fill.
     */
    private void onTargetShareClick(View buttonView) {
        saveScreen();
        boolean isChecked = ((ToggleButtonWithScaledImage)buttonView).isChecked();
        if (isChecked) {
            driverConfig.type = "share";
        }
        updateScreen();
    }

    /**
     * Copies only the fields of the current type into driverConfig and leaves the others
     * untouched, so the values of other types survive a switch. Customer e-mail stores an empty
     * recipient because that mode shows no address field. Share and unknown types save nothing.
     * driverConfig.type must not be null here, since a switch on a null String throws
     * NullPointerException.
     */
    private void saveScreen() {
        switch (driverConfig.type) {
            case "fixEmail":
                driverConfig.recipient = emailAddressEditText.getText().toString();
                driverConfig.subject = emailSubjectEditText.getText().toString();
                driverConfig.text = emailMessageEditText.getText().toString();
                break;
            case "customerEmail":
                driverConfig.recipient = "";
                driverConfig.subject = emailSubjectEditText.getText().toString();
                driverConfig.text = emailMessageEditText.getText().toString();
                break;
            case "file":
                driverConfig.directory = fileSystemDirectorySpinner.getPath(true);
                driverConfig.fileName = filenameEditText.getText().toString();
                break;
            case "share":
            default:
                break;
        }
    }

    /**
     * Redraws the dialog from driverConfig: it sets the toggle states, shows the fields the type
     * uses and loads their stored values.
     */
    private void updateScreen() {
        // An empty type falls back to fixed e-mail, so a blank configuration opens on the e-mail
        // page. A null type would throw here.
        if (driverConfig.type.length() == 0) {
            driverConfig.type = "fixEmail";
        }

        switch (driverConfig.type) {
            case "fixEmail":
                // Auswahl
                targetEmailTglBtn.setChecked(true);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(false);

                // Bereiche
                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.VISIBLE);
                emailAddressEditText.setText(driverConfig.recipient);
                emailSubjectEditText.setVisibility(View.VISIBLE);
                emailSubjectEditText.setText(driverConfig.subject);
                emailMessageEditText.setVisibility(View.VISIBLE);
                emailMessageEditText.setText(driverConfig.text);

                break;

            case "customerEmail":
                // Auswahl
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(true);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(false);

                // Bereiche
                targetTypeExplanantionTextView.setVisibility(View.VISIBLE);
                targetTypeExplanantionTextView.setText(R.string.txt_pdfSendTargetType_CustomerEmail);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.VISIBLE);
                emailSubjectEditText.setText(driverConfig.subject);
                emailMessageEditText.setVisibility(View.VISIBLE);
                emailMessageEditText.setText(driverConfig.text);

                break;

            case "file":
                // Auswahl
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(true);
                targetShareTglBtn.setChecked(false);

                // Bereiche
                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.VISIBLE);
                fileSystemDirectorySpinner.setPath(driverConfig.directory, true);
                filenameEditText.setVisibility(View.VISIBLE);
                filenameEditText.setText(driverConfig.fileName);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;

            case "share":
                // Auswahl
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(true);

                // Bereiche
                targetTypeExplanantionTextView.setVisibility(View.VISIBLE);
                targetTypeExplanantionTextView.setText(R.string.txt_pdfSendTargetType_share);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                filenameEditText.setText(driverConfig.fileName);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;

            // An unknown type hides every field but leaves the toggle buttons as they were.
            default:
                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public String getAddress() {
        saveScreen();
        return driverConfig.toJson();
    }

    @Override
    public void setSelectedAddress(String address) {
        driverConfig = PrinterDriverPDF.PrintConfig.createFromJSON(address);
        updateScreen();
    }

    @Override
    public String convertToHumanReadable(final String address) {
        PrinterDriverPDF.PrintConfig config = PrinterDriverPDF.PrintConfig.createFromJSON(address);

        switch (config.type) {
            case "fixEmail":
                return getContext().getString(R.string.lbl_email) + ": " + config.recipient;

            case "customerEmail":
                return getContext().getString(R.string.lbl_emailCustomer) + ": " + config.recipient;

            case "share":
                return getContext().getString(R.string.lbl_share);

            case "file":
                return getContext().getString(R.string.lbl_save) + ": " + config.directory;

            default:
                return "-";
        }
    }
}
