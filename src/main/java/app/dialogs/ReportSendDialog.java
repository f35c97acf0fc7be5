/*
 * Lets the user choose how a report is delivered (email, save to a folder, share or print) and
 * gathers the PDF options for the caller, without sending anything itself. onCreate wires the
 * views. fillPdfOptions then renders subject, text and file name from the print data, and
 * updateScreen shows the fields of the current target. Switching targets always calls saveScreen
 * first, so typed values reach pdfOptions before updateScreen refills the newly visible fields
 * from it. After the dialog is dismissed, the caller reads getResultCode, getPdfOptions and
 * getSelectedPrinter. The selected target is static, so the last choice is preselected the next
 * time the dialog opens.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.Printer;
import app.model.ProtocolEntry;
import app.model.Setting;

import app.ui2.BaseActivity;
import app.ui2.ImmersiveDialog;
import app.ui2.ToastHelper;

import app.ui3.TextListAdapter;

public class ReportSendDialog extends ImmersiveDialog {
    /**
     * saveScreen maps these targets to pdfOptions.type: EMAIL to "fixEmail", SAVE to "file" and
     * SHARE to "share"; PRINT leaves the type unchanged.
     */
    private enum SendTarget {
        EMAIL, SAVE, SHARE, PRINT
    }


    private final PrintDataMap printData;
    private final PrinterDriverPDF.PrintConfig pdfOptions = new PrinterDriverPDF.PrintConfig();
    /**
     * Static, so it is shared by all instances and survives between dialogs in the same process.
     */
    private static SendTarget selectedTarget = SendTarget.EMAIL;

    private ToggleButtonWithScaledImage emailToggle;
    private ToggleButtonWithScaledImage saveToggle;
    private ToggleButtonWithScaledImage shareToggle;
    private ToggleButtonWithScaledImage printToggle;
    private TextView targetTypeText;
    private DirectorySelectionView directoryView;
    private EditTextWithLabel filenameField;
    private EditTextWithLabel emailAddressField;
    private EditTextWithLabel emailSubjectField;
    private EditTextWithLabel emailMessageField;
    private ListViewWithoutSlider printerList;
    private ButtonWithScaledImage sendButton;

    /**
     * Set only by a click in the printer list, and then together with resultCode 2.
     */
    private Printer selectedPrinter = null;
    /**
     * Remains 0 when the dialog is closed with the close button or dismissed in any other way.
     */
    private int resultCode = 0; // 1 means email, save or share, 2 means print


    public ReportSendDialog(Context context, PrintDataMap printData) {
        super(context);
        this.printData = printData;
    }

    /**
     * Runs once from onCreate; the type normalization and the email recipient below also apply
     * when printData is null.
     */
    private void fillPdfOptions() {
        // rebuild subject, text and filename from print data
        if(printData != null) {
            // prepareOutput fills subject, text and file name with templates, and these are then
            // rendered against the print data below.
            pdfOptions.prepareOutput(printData);
            PrintForm printform = new PrintForm_Multipurpose();

            // Logging is switched off only while the temporary printer is built and configured,
            // and switched back on before the form renders.
            ProtocolEntry.disableLogging();
            // Temporary printer used only as a rendering parameter for the form; it is never
            // exposed as selectedPrinter.
            Printer printer = new Printer(9999999L);
            printer.setCopies(60);
            printer.setHeaderTextPrintEnabled(true);
            printer.setFooterTextPrintEnabled(true);
            ProtocolEntry.enableLogging();
            // Each template is passed through the form with the print data, and the rendered
            // result replaces the template in pdfOptions.
            pdfOptions.subject = printform.print(printer, printData, pdfOptions.subject);
            pdfOptions.text = printform.print(printer, printData, pdfOptions.text);
            pdfOptions.fileName = printform.print(printer, printData, pdfOptions.fileName);
        }

        // Example: a type of "" or "customerEmail" becomes "fixEmail", while "file" or "share" set
        // by prepareOutput stay as they are.
        if(pdfOptions.type.isEmpty() || pdfOptions.type.equals("customerEmail")) {
            pdfOptions.type = "fixEmail";
        }
        if(selectedTarget == SendTarget.EMAIL) {
            // The rendered recipient is overwritten by the configured address only when the dialog
            // opens on the EMAIL target.
            pdfOptions.recipient = Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue();
        }
    }

    private void onCloseBtnClick(View v) {
        Activity activity = findOwnerActivity();
        // If an open keyboard was hidden, this press only closes the keyboard; a second press
        // dismisses the dialog.
        if(activity instanceof BaseActivity && ((BaseActivity) activity).hideKeyboard(true)) return;
        dismiss();
    }


    private void onSendBtnClick(View v) {
        // copy the input fields into the PDF options
        saveScreen();

        // check consistency
        String path = null;
        int warnRessourceId = 0;
        // The check switches on the type string set by saveScreen, not on selectedTarget: share
        // requires a file name, email requires a recipient, and file requires only a directory.
        switch(pdfOptions.type) {
            case "share":
                warnRessourceId = R.string.txt_empty_file_path;
                path = pdfOptions.fileName;
                break;
            case "fixEmail":
            case "customerEmail":
                warnRessourceId = R.string.txt_empty_mail_address;
                path = pdfOptions.recipient;
                break;
            case "file":
                warnRessourceId = R.string.txt_empty_file_path;
                path = pdfOptions.directory;
                break;
        }
        // Example: SAVE with an empty directory shows txt_empty_file_path for 900 ms and keeps the
        // dialog open with resultCode still 0.
        if(path == null || path.isEmpty()) {
            ToastHelper.showMessageWithDuration(getContext(), warnRessourceId, 900);
        }
        else {
            resultCode = 1;  // return, if checks passed
            // resultCode is set before dismiss, so it is already in place when the dialog closes.
            dismiss();
        }
    }

    /**
     * Copies the visible fields of the current target into pdfOptions and sets its type; this must
     * run before selectedTarget changes, or the new target's fields would be read instead.
     */
    private void saveScreen() {
        switch(selectedTarget) {
            case EMAIL: {
                pdfOptions.type = "fixEmail";
                pdfOptions.recipient = emailAddressField.getText().toString();
                pdfOptions.subject = emailSubjectField.getText().toString();
                pdfOptions.text = emailMessageField.getText().toString();
                break;
            }
            case SAVE: {
                pdfOptions.type = "file";
                // SHARE below writes only the file name, so the directory chosen under SAVE is
                // kept.
                pdfOptions.directory = directoryView.getPath(true);
                pdfOptions.fileName = filenameField.getText().toString();
                break;
            }
            case SHARE: {
                pdfOptions.type = "share";
                pdfOptions.fileName = filenameField.getText().toString();
                break;
            }
            case PRINT:
                break;
        }
    }


    /**
     * Inverse of saveScreen: checks exactly one toggle, shows only the current target's fields and
     * refills them from pdfOptions.
     */
    private void updateScreen() {
        switch(selectedTarget) {
            case EMAIL: {
                emailToggle.setChecked(true);
                saveToggle.setChecked(false);
                shareToggle.setChecked(false);
                printToggle.setChecked(false);
                targetTypeText.setVisibility(View.GONE);
                directoryView.setVisibility(View.GONE);
                filenameField.setVisibility(View.GONE);
                emailAddressField.setVisibility(View.VISIBLE);
                emailAddressField.setText(pdfOptions.recipient);
                emailSubjectField.setVisibility(View.VISIBLE);
                emailSubjectField.setText(pdfOptions.subject);
                emailMessageField.setVisibility(View.VISIBLE);
                emailMessageField.setText(pdfOptions.text);
                printerList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            }
            case SAVE: {
                emailToggle.setChecked(false);
                saveToggle.setChecked(true);
                shareToggle.setChecked(false);
                printToggle.setChecked(false);
                targetTypeText.setVisibility(View.GONE);
                directoryView.setVisibility(View.VISIBLE);
                directoryView.setPath(pdfOptions.directory, true);
                filenameField.setVisibility(View.VISIBLE);
                // filenameField serves both SAVE and SHARE, so a name typed under one target
                // appears under the other.
                filenameField.setText(pdfOptions.fileName);
                emailAddressField.setVisibility(View.GONE);
                emailSubjectField.setVisibility(View.GONE);
                emailMessageField.setVisibility(View.GONE);
                printerList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            }
            case SHARE: {
                emailToggle.setChecked(false);
                saveToggle.setChecked(false);
                shareToggle.setChecked(true);
                printToggle.setChecked(false);
                targetTypeText.setVisibility(View.VISIBLE);
                targetTypeText.setText(R.string.txt_pdfSendTargetType_share);
                directoryView.setVisibility(View.GONE);
                filenameField.setVisibility(View.VISIBLE);
                filenameField.setText(pdfOptions.fileName);
                emailAddressField.setVisibility(View.GONE);
                emailSubjectField.setVisibility(View.GONE);
                emailMessageField.setVisibility(View.GONE);
                printerList.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            }
            case PRINT: {
                emailToggle.setChecked(false);
                saveToggle.setChecked(false);
                shareToggle.setChecked(false);
                printToggle.setChecked(true);
                // Requires the printer adapter, which onCreate sets before the first call to
                // updateScreen.
                if(printerList.getAdapter().isEmpty()) {
                    targetTypeText.setVisibility(View.VISIBLE);
                    targetTypeText.setText(R.string.txt_noSuitablePrinterDefined);
                }
                else {
                    targetTypeText.setVisibility(View.GONE);
                }
                emailAddressField.setVisibility(View.GONE);
                emailSubjectField.setVisibility(View.GONE);
                emailMessageField.setVisibility(View.GONE);
                directoryView.setVisibility(View.GONE);
                filenameField.setVisibility(View.GONE);
                printerList.setVisibility(View.VISIBLE);
                // With no send button, picking a printer in the list is the only way to finish in
                // print mode.
                sendButton.setVisibility(View.GONE);
                break;
            }
        }
    }


    public PrinterDriverPDF.PrintConfig getPdfOptions() {
        // Returns the dialog's own options object, which the caller reads after dismissal.
        return pdfOptions;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Printer getSelectedPrinter() {
        return selectedPrinter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_report_send_dialog);

        emailToggle = findViewById(R.id.targetEmailTglBtn);
        saveToggle = findViewById(R.id.targetSaveTglBtn);
        shareToggle = findViewById(R.id.targetShareTglBtn);
        printToggle = findViewById(R.id.targetPrintTglBtn);
        targetTypeText = findViewById(R.id.targetTypeExplanantionTextView);
        directoryView = findViewById(R.id.fileSystemDirectorySpinner);
        filenameField = findViewById(R.id.filenameEditText);
        emailAddressField = findViewById(R.id.emailAddressEditText);
        emailSubjectField = findViewById(R.id.emailSubjectEditText);
        emailMessageField = findViewById(R.id.emailMessageEditText);
        printerList = findViewById(R.id.printerSelectionListView);
        sendButton = findViewById(R.id.sendBtn);

        sendButton.setOnClickListener(v -> onSendBtnClick(v));
        findViewById(R.id.closeBtn).setOnClickListener(v -> onCloseBtnClick(v));
        // Each toggle saves the current fields, switches the target and redraws; tapping the
        // active toggle just re-saves and keeps it checked.
        emailToggle.setOnClickListener((v -> {
            saveScreen();
            selectedTarget = SendTarget.EMAIL;
            updateScreen();
        }));
        saveToggle.setOnClickListener((v -> {
            saveScreen();
            selectedTarget = SendTarget.SAVE;
            updateScreen();
        }));
        shareToggle.setOnClickListener((v -> {
            saveScreen();
            selectedTarget = SendTarget.SHARE;
            updateScreen();
        }));
        printToggle.setOnClickListener((v -> {
            saveScreen();
            selectedTarget = SendTarget.PRINT;
            updateScreen();
        }));

        printerList.setItemsClickable(true);
        // Must be set before updateScreen, which asks this adapter whether it is empty in print
        // mode.
        printerList.setAdapter(new TextListAdapter(getContext(), Printer.getAll()));
        printerList.setOnItemClickListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a printer stores it and closes the dialog with resultCode 2; a null
                // item is ignored and the dialog stays open.
                Printer printer = (Printer)printerList.getAdapter().getItem(position);
                if(printer == null) return;
                selectedPrinter = printer;
                resultCode = 2;
                dismiss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Options are rendered before the first updateScreen, so the fields open with the rendered
        // subject, text and file name.
        fillPdfOptions();
        updateScreen();
    }
}
