/*
 * Keeps one PrinterDriverPDF.PrintConfig in driverConfig, shared by every method here, and moves
 * values between it and the dialog's input fields. setSelectedAddress parses a JSON address into
 * driverConfig and calls updateScreen, which checks one target toggle and shows and fills only
 * that target's fields. A toggle click first calls saveScreen, which copies the visible fields
 * into driverConfig under the old type, then changes the type and redraws. getAddress saves the
 * screen once more and returns the config as JSON, so edits typed after the last toggle click are
 * included.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.AddressDriverBase;

import app.ui2.BaseActivity;

/**
 * Edits the PDF printer driver's address as a PrinterDriverPDF.PrintConfig. The target type decides
 * which input fields are shown and which ones saveScreen reads.
 */
public class PrinterDriverPDF_AddressFinderDialog extends AddressDriverBase {
    /**
     * Kept for the close button, which casts it to BaseActivity.
     */
    private Context context;
    /**
     * Starts as a fresh PrintConfig and is replaced whole by setSelectedAddress; its type string
     * picks which fields saveScreen and updateScreen touch.
     */
    private PrinterDriverPDF.PrintConfig driverConfig;

    private ToggleButtonWithScaledImage targetEmailTglBtn;
    private ToggleButtonWithScaledImage targetCustomerTglBtn;
    private ToggleButtonWithScaledImage targetSaveTglBtn;
    private ToggleButtonWithScaledImage targetShareTglBtn;
    private TextView targetTypeExplanantionTextView;

    private DirectorySelectionView fileSystemDirectorySpinner;
    private EditTextWithLabel filenameEditText;
    private EditTextWithLabel emailAddressEditText;
    private EditTextWithLabel emailSubjectEditText;
    private EditTextWithLabel emailMessageEditText;
    private ButtonWithScaledImage closeBtn;


    /**
     * Inflates the layout, binds the views and wires the listeners, but does not call
     * updateScreen, so the inputs keep their inflated state until setSelectedAddress runs.
     */
    public PrinterDriverPDF_AddressFinderDialog(Context context) {
        super(context);
        this.driverConfig = new PrinterDriverPDF.PrintConfig();
        this.context = context;
        // Called before setContentView, because Android only accepts window features before
        // content is added.
        requestWindowFeature(1);

        setContentView(R.layout.fragment_printer_pdf_config_dialog);

        targetEmailTglBtn = (ToggleButtonWithScaledImage) findViewById(R.id.targetEmailTglBtn);
        targetCustomerTglBtn = (ToggleButtonWithScaledImage) findViewById(R.id.targetCustomerTglBtn);
        targetSaveTglBtn = (ToggleButtonWithScaledImage) findViewById(R.id.targetSaveTglBtn);
        targetShareTglBtn = (ToggleButtonWithScaledImage) findViewById(R.id.targetShareTglBtn);

        targetTypeExplanantionTextView = (TextView) findViewById(R.id.targetTypeExplanantionTextView);
        fileSystemDirectorySpinner = (DirectorySelectionView) findViewById(R.id.fileSystemDirectorySpinner);
        filenameEditText = (EditTextWithLabel) findViewById(R.id.filenameEditText);
        emailAddressEditText = (EditTextWithLabel) findViewById(R.id.emailAddressEditText);
        emailSubjectEditText = (EditTextWithLabel)findViewById(R.id.subjectEditText);
        emailMessageEditText = (EditTextWithLabel)findViewById(R.id.messageEditText);
        closeBtn = (ButtonWithScaledImage) findViewById(R.id.closeButton);

        // Every toggle listener follows this order: save under the current type, change the type
        // only if the tapped button is now checked, then redraw. Tapping the already checked email
        // toggle unchecks it, so the type stays "fixEmail" and updateScreen checks it again, so
        // the toggles act as a one-of-four choice.
        targetEmailTglBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                if(((ToggleButtonWithScaledImage)v).isChecked()) {
                    driverConfig.type = "fixEmail";
                }
                updateScreen();
            }
        });

        targetCustomerTglBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                if(((ToggleButtonWithScaledImage)v).isChecked()) {
                    driverConfig.type = "customerEmail";
                }
                updateScreen();
            }
        });

        targetSaveTglBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                if(((ToggleButtonWithScaledImage)v).isChecked()) {
                    driverConfig.type = "file";
                }
                updateScreen();
            }
        });

        targetShareTglBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScreen();
                if(((ToggleButtonWithScaledImage)v).isChecked()) {
                    driverConfig.type = "share";
                }
                updateScreen();
            }
        });


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a BaseActivity or this cast throws. The dialog closes with
                // OK only when hideKeyboard(true) returns false.
                if (!((BaseActivity) context).hideKeyboard(true)) {
                    resultCode = ResultCode.OK;
                    dismiss();
                }
            }
        });
    }

    /**
     * Reads only the fields of the current type; values stored for other types stay in
     * driverConfig, so switching back shows them again. A type matching no case saves nothing.
     */
    private void saveScreen() {
        switch (driverConfig.type) {
            case "fixEmail": {
                driverConfig.recipient = emailAddressEditText.getText().toString();
                driverConfig.subject = emailSubjectEditText.getText().toString();
                driverConfig.text = emailMessageEditText.getText().toString();
                break;
            }
            case "customerEmail": {
                // Clears any address saved under "fixEmail", so switching back to that type shows
                // an empty address field.
                driverConfig.recipient = "";
                driverConfig.subject = emailSubjectEditText.getText().toString();
                driverConfig.text = emailMessageEditText.getText().toString();
                break;
            }
            case "file": {
                // The directory and file name are stored only while the type is "file"; the email
                // fields are not read here.
                driverConfig.directory = fileSystemDirectorySpinner.getPath(true);
                driverConfig.fileName = filenameEditText.getText().toString();
                break;
            }
            case "share": {
                // nothing to do
                break;
            }
        }
    }

    /**
     * Each case checks exactly one toggle, shows that type's inputs, hides the rest and copies the
     * stored values into the visible inputs.
     */
    private void updateScreen() {
        // An empty type, as in a fresh config, falls back to "fixEmail", so a new dialog opens on
        // the fixed email target.
        if(driverConfig.type.length() == 0) {
            driverConfig.type = "fixEmail";
        }

        switch (driverConfig.type) {
            case "fixEmail": {
                targetEmailTglBtn.setChecked(true);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(false);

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
            }
            case "customerEmail": {
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(true);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(false);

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
            }
            case "file": {
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(true);
                targetShareTglBtn.setChecked(false);

                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.VISIBLE);
                fileSystemDirectorySpinner.setPath(driverConfig.directory, true);
                filenameEditText.setVisibility(View.VISIBLE);
                filenameEditText.setText(driverConfig.fileName);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
            }
            case "share": {
                targetEmailTglBtn.setChecked(false);
                targetCustomerTglBtn.setChecked(false);
                targetSaveTglBtn.setChecked(false);
                targetShareTglBtn.setChecked(true);

                targetTypeExplanantionTextView.setVisibility(View.VISIBLE);
                targetTypeExplanantionTextView.setText(R.string.txt_pdfSendTargetType_share);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                filenameEditText.setText(driverConfig.fileName);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
            }
            // Reached for a type read from JSON that matches no case: every input is hidden and
            // the toggles keep their previous checked states.
            default: {
                targetTypeExplanantionTextView.setVisibility(View.GONE);
                fileSystemDirectorySpinner.setVisibility(View.GONE);
                filenameEditText.setVisibility(View.GONE);
                emailAddressEditText.setVisibility(View.GONE);
                emailSubjectEditText.setVisibility(View.GONE);
                emailMessageEditText.setVisibility(View.GONE);
                break;
            }
        }
    }


    @Override
    public String getAddress() {
        // saveScreen runs first so text typed since the last toggle click is part of the returned
        // JSON.
        saveScreen();
        return driverConfig.toJson();
    }

    @Override
    public void setSelectedAddress(String address) {
        // Replaces the whole config, so values from a previous address are not merged in.
        driverConfig = PrinterDriverPDF.PrintConfig.createFromJSON(address);
        updateScreen();
    }

    /**
     * Works only on the given string, not on the dialog's state: it returns the raw type, such as
     * "file", or "-" when the parsed type is empty.
     */
    @Override
    public String convertToHumanReadable(String address) {
        PrinterDriverPDF.PrintConfig config = PrinterDriverPDF.PrintConfig.createFromJSON(address);
        return config.type.length() > 0 ? config.type : "-";
    }
}
