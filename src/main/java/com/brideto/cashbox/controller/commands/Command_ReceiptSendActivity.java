/*
 * Lets the user send a receipt as a PDF by email to a typed address or to the receipt's customer,
 * save it to a directory, share it, or print it on a chosen printer. onCreate binds the views,
 * loads the receipt named by the intent, then loadSettings reads the stored PrintConfig JSON and
 * fills its subject, text and file name for this receipt before updateViews shows the fields of
 * the current target. Each target toggle copies the visible fields into printerSettings before
 * switching, so typed values move with the config. Sending or closing stores the config again
 * through saveSettings, and a printer click prints at once and finishes.
 */
package com.brideto.cashbox.controller.commands;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.fendatra.PrintForm_Multipurpose;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DirectorySelectionView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.ProtocolEntry;
import app.model.Printer;
import app.model.Receipt;
import app.model.Setting;

import app.ui2.BaseActivity;

import app.ui2.ToastHelper;

import app.devices.printing.ReceiptStatus;

import app.ui3.TextListAdapter;

import java.util.ArrayList;
import java.util.List;

public class Command_ReceiptSendActivity extends BaseActivity  {

    /**
     * Targets map to PrintConfig type strings in readSettingsFromViews: EMAIL to "fixEmail",
     * EMAIL_CUST to "customerEmail", SAVE to "file", SHARE to "share"; PRINT sets no type and is
     * handled by printItem instead.
     */
    private enum SendTarget {EMAIL, EMAIL_CUST, SAVE, SHARE, PRINT};

    private ToggleButtonWithScaledImage targetEmailButton;
    private ToggleButtonWithScaledImage targetCustomerButton;
    private ToggleButtonWithScaledImage targetSaveButton;
    private ToggleButtonWithScaledImage targetShareButton;
    private ToggleButtonWithScaledImage printButton;
    private ButtonWithScaledImage sendButton;

    private TextView targetTypeExplanationView;
    private DirectorySelectionView directorySelectionView;
    private EditTextWithLabel filenameEditText;
    private ListViewWithoutSlider printerSelectionListView;

    /**
     * Static, so the last chosen target carries over to the next opening of this activity in the
     * same process; loadSettings turns EMAIL_CUST back into EMAIL when the receipt has no
     * customer.
     */
    private static SendTarget sendTarget = SendTarget.EMAIL;

    // Settings in the screen form
    private PrinterDriverPDF.PrintConfig printerSettings = new PrinterDriverPDF.PrintConfig();

    private EditTextWithLabel emailAddressEditText;
    private EditTextWithLabel subjectEditText;
    private EditTextWithLabel messageEditText;
    		
    /**
     * Set in onCreate from the "receiptID" intent extra and read by every send, print and save
     * path.
     */
    private Receipt receipt = null;
    /**
     * From the "printAddonText" intent extra; passed unchanged to both printInvoiceOnPrinters and
     * printToPdf.
     */
    private boolean printAddonText = false;

    
    /**
     * Must run after the views are bound, since it sets the customer toggle's visibility. Only a
     * receipt whose id is not -1 gets its subject, text and file name rendered from the stored
     * values; the type and recipient defaults below depend on whether the receipt has a customer.
     */
    private void loadSettings() {
        printerSettings = PrinterDriverPDF.PrintConfig.createFromJSON(Setting.SELECTED_RECEIPT_SEND_CONFIG.getValue());

        if(receipt!=null && receipt.getId() != -1) {
            PrintDataMap printDataMap = new PrintDataMap();
            printDataMap.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, receipt);

            // The data map holding the receipt is given to the config before any of its texts are
            // rendered.
            printerSettings.prepareOutput(printDataMap);
            PrintForm_Multipurpose pf = new PrintForm_Multipurpose();
            // ProtocolEntry is disabled only around the setters of this printer, which is built here
            // rather than loaded, so these setter calls run without logging.
            ProtocolEntry.disableLogging();
            // This printer is used here only as the argument to pf.print, carrying 60 copies and
            // header, footer and customer printing switched on into the rendering of the three
            // texts.
            Printer fakePrinter = new Printer(9999999l);
            fakePrinter.setCopies(60);
            fakePrinter.setHeaderTextPrintEnabled(true);
            fakePrinter.setFooterTextPrintEnabled(true);
            fakePrinter.setCustomerPrintEnabled(true);
            ProtocolEntry.enableLogging();

            // Each stored text is passed through the print form with the receipt data and replaced
            // by the result; saveSettings later empties these three fields again before storing
            // the config.
            printerSettings.subject = pf.print(fakePrinter, printDataMap, printerSettings.subject);
            printerSettings.text = pf.print(fakePrinter, printDataMap, printerSettings.text);
            printerSettings.fileName = pf.print(fakePrinter, printDataMap, printerSettings.fileName);
        }

        // A customer id of -1 means no customer. With one, the customer toggle is shown and an
        // empty type becomes "customerEmail"; without one, the toggle is hidden, an empty or
        // "customerEmail" type becomes "fixEmail", and the static target drops from EMAIL_CUST to
        // EMAIL so the hidden option is never the active one.
        if(receipt.getCustomerId()!=-1) {
            targetCustomerButton.setVisibility(View.VISIBLE);
            if(printerSettings.type.length()==0)
                printerSettings.type = "customerEmail";
        }
        else {
            targetCustomerButton.setVisibility(View.GONE);
            if(printerSettings.type.length()==0 || printerSettings.type.equals("customerEmail"))
                printerSettings.type = "fixEmail";
            if(sendTarget == SendTarget.EMAIL_CUST)
                sendTarget = SendTarget.EMAIL;
        }
        
        // For EMAIL the loaded recipient is cleared so the address field starts empty; for
        // EMAIL_CUST it is the customer's email; SAVE, SHARE and PRINT keep the recipient as
        // loaded.
        switch(sendTarget) {
        case EMAIL:
            printerSettings.recipient = "";
            break;
        case EMAIL_CUST:
            printerSettings.recipient = receipt.getCustomer().getEmail();
            break;
        default:
            break;
        }
    }    

    
    /**
     * Prints the receipt on the one printer clicked in the list by handing a single-element list
     * to PrintManager, then reports the result: an error text, else a non-empty status text for
     * 900 ms, else the printed label. A null printer returns without finishing; unlike
     * onSendBtnClick, this path does not call saveSettings.
     */
    private void printItem(Printer printer) {
        if(printer == null)
            return;
        boolean isReceiptOpen = ( receipt.getStatusValue() == ReceiptStatus.OPEN );
        List<Printer> printerList = new ArrayList<Printer>();
        printerList.add(printer);
        PrintManager.printInvoiceOnPrinters(receipt, isReceiptOpen, printAddonText, printerList);
        if(PrintManager.getLastStatus().isError())
            ToastHelper.showMessageText(Command_ReceiptSendActivity.this, PrintManager.getLastStatus().getText());
        else if(PrintManager.getLastStatus().getText().length()>0)
            ToastHelper.showMessageTextWithDuration(Command_ReceiptSendActivity.this, PrintManager.getLastStatus().getText(), 900);
        else
            ToastHelper.showMessageTextWithDuration(Command_ReceiptSendActivity.this, getString(R.string.lbl_printed) + "!", 900);
        
        finish();
    }
    
    private void saveSettings() {
        // When sending to the customer with an address typed, the address is written to the
        // receipt's customer and the config's recipient is emptied, so the stored config holds no
        // customer address.
        if(printerSettings.type.equals("customerEmail") && emailAddressEditText.getText().length()>0) {
            receipt.getCustomer().setEmail(emailAddressEditText.getText().toString());
            printerSettings.recipient = "";
        }
        // Clear extended PrintConfig settings
        printerSettings.subject = "";
        printerSettings.fileName = "";
        printerSettings.text = "";
        // The stored JSON therefore carries empty subject, file name and text, while type,
        // recipient and directory keep their current values.
        Setting.SELECTED_RECEIPT_SEND_CONFIG.setValue(printerSettings.toJson());
    }
    
    /**
     * Copies the fields visible for the current sendTarget into printerSettings: both email
     * targets read address, subject and message; SAVE reads the directory and file name; SHARE
     * only sets its type; PRINT changes nothing. Callers that switch targets rely on sendTarget
     * still naming the old target when they call this.
     */
    private void readSettingsFromViews() {
        switch(sendTarget) {
        case EMAIL:
            printerSettings.type = "fixEmail";
            printerSettings.recipient = emailAddressEditText.getText().toString();
            printerSettings.subject = subjectEditText.getText().toString();
            printerSettings.text = messageEditText.getText().toString();
            break;
        case EMAIL_CUST:
            printerSettings.type = "customerEmail";
            printerSettings.recipient = emailAddressEditText.getText().toString();
            printerSettings.subject = subjectEditText.getText().toString();
            printerSettings.text = messageEditText.getText().toString();
            break;
        case SAVE:
            printerSettings.type = "file";
            printerSettings.directory = directorySelectionView.getPath(true);
            printerSettings.fileName = filenameEditText.getText().toString();
            break;
        case SHARE:
            printerSettings.type = "share";
            break;
        case PRINT:
            break;
        }
    }


    /**
     * Checks exactly the toggle that matches sendTarget, shows only the fields that target uses
     * and fills them from printerSettings.
     */
    private void updateViews() {
        switch(sendTarget) {
        case EMAIL:
            targetEmailButton.setChecked(true);
            targetCustomerButton.setChecked(false);
            targetSaveButton.setChecked(false);
            targetShareButton.setChecked(false);
            printButton.setChecked(false);

            targetTypeExplanationView.setVisibility(View.GONE);
            
            directorySelectionView.setVisibility(View.GONE);
            filenameEditText.setVisibility(View.GONE);

            emailAddressEditText.setVisibility(View.VISIBLE);
            emailAddressEditText.setText(printerSettings.recipient);
            
            subjectEditText.setVisibility(View.VISIBLE);
            subjectEditText.setText(printerSettings.subject);
            
            messageEditText.setVisibility(View.VISIBLE);
            messageEditText.setText(printerSettings.text);
            
            printerSelectionListView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            break;
        case EMAIL_CUST:
            targetEmailButton.setChecked(false);
            targetCustomerButton.setChecked(true);
            targetSaveButton.setChecked(false);
            targetShareButton.setChecked(false);
            printButton.setChecked(false);
            
            targetTypeExplanationView.setVisibility(View.VISIBLE);
            // The two explanation strings are joined with a single space.
            targetTypeExplanationView.setText(getString(R.string.txt_pdfSendTargetType_CustomerEmail) + " " + getString(R.string.txt_pdfSendTargetType_CustomerEmail2));
            
            directorySelectionView.setVisibility(View.GONE);
            filenameEditText.setVisibility(View.GONE);

            emailAddressEditText.setVisibility(View.VISIBLE);
            emailAddressEditText.setText(printerSettings.recipient);
            subjectEditText.setVisibility(View.VISIBLE);
            subjectEditText.setText(printerSettings.subject);
            messageEditText.setVisibility(View.VISIBLE);
            messageEditText.setText(printerSettings.text);
            
            printerSelectionListView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            break;
        case SAVE:
            targetEmailButton.setChecked(false);
            targetCustomerButton.setChecked(false);
            targetSaveButton.setChecked(true);
            targetShareButton.setChecked(false);
            printButton.setChecked(false);

            targetTypeExplanationView.setVisibility(View.GONE);
            
            directorySelectionView.setVisibility(View.VISIBLE);
            directorySelectionView.setPath(printerSettings.directory, true);
            filenameEditText.setVisibility(View.VISIBLE);
            filenameEditText.setText(printerSettings.fileName);

            emailAddressEditText.setVisibility(View.GONE);
            subjectEditText.setVisibility(View.GONE);
            messageEditText.setVisibility(View.GONE);
            
            printerSelectionListView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            break;
        case SHARE:
            targetEmailButton.setChecked(false);
            targetCustomerButton.setChecked(false);
            targetSaveButton.setChecked(false);
            targetShareButton.setChecked(true);
            printButton.setChecked(false);
            
            targetTypeExplanationView.setVisibility(View.VISIBLE);
            targetTypeExplanationView.setText(R.string.txt_pdfSendTargetType_share);
            
            directorySelectionView.setVisibility(View.GONE);
            // Share shows the file name field filled from the config, without the directory
            // selector.
            filenameEditText.setVisibility(View.VISIBLE);
            filenameEditText.setText(printerSettings.fileName);

            emailAddressEditText.setVisibility(View.GONE);
            subjectEditText.setVisibility(View.GONE);
            messageEditText.setVisibility(View.GONE);
            
            printerSelectionListView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            break;
        case PRINT:
            targetEmailButton.setChecked(false);
            targetCustomerButton.setChecked(false);
            targetSaveButton.setChecked(false);
            targetShareButton.setChecked(false);
            printButton.setChecked(true);
            
            targetTypeExplanationView.setVisibility(View.GONE);
            
            emailAddressEditText.setVisibility(View.GONE);
            subjectEditText.setVisibility(View.GONE);
            messageEditText.setVisibility(View.GONE);
            
            directorySelectionView.setVisibility(View.GONE);
            filenameEditText.setVisibility(View.GONE);

            // In print mode the send button is hidden, since a click on a printer in the list
            // starts printing through printItem.
            printerSelectionListView.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Settings are saved and the activity finished only when hideKeyboard(true) returns false.
     * Fields edited since the last target switch are not read here, so apart from the customer
     * address they are not stored.
     */
    public void onCloseBtnClick(View v) {
        if(!hideKeyboard(true)) {
            saveSettings();
            finish();
        }
    }
    
    /**
     * With back ignored, the screen is left only through close, send or a printer click.
     */
    @Override
    public void onBackPressed() {
        // the back key is disabled
    }
    
    /**
     * The theme overlay is enabled before super.onCreate. The receipt and extras are read after
     * all views and listeners are set up, and loadSettings must run before updateViews so the
     * first display shows the loaded config.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_receipt_send_dialog);

        targetEmailButton = (ToggleButtonWithScaledImage)findViewById(R.id.targetEmailTglBtn);
        targetCustomerButton = (ToggleButtonWithScaledImage)findViewById(R.id.targetCustomerTglBtn);
        targetSaveButton = (ToggleButtonWithScaledImage)findViewById(R.id.targetSaveTglBtn);
        targetShareButton = (ToggleButtonWithScaledImage)findViewById(R.id.targetShareTglBtn);
        printButton = (ToggleButtonWithScaledImage)findViewById(R.id.printTglBtn);
        targetTypeExplanationView = (TextView)findViewById(R.id.targetTypeExplanantionTextView);
        directorySelectionView = (DirectorySelectionView)findViewById(R.id.fileSystemDirectorySpinner);
        filenameEditText = (EditTextWithLabel)findViewById(R.id.filenameEditText);
        emailAddressEditText = (EditTextWithLabel)findViewById(R.id.emailAddressEditText);
        subjectEditText = (EditTextWithLabel)findViewById(R.id.subjectEditText);
        messageEditText = (EditTextWithLabel)findViewById(R.id.messageEditText);
        printerSelectionListView = (ListViewWithoutSlider)findViewById(R.id.printerSelectionListView);
        sendButton = (ButtonWithScaledImage)findViewById(R.id.sendButton);
        
        printerSelectionListView.setVisibility(View.GONE);
        targetEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are read as fields of the current target before the target and the
                // type switch.
                readSettingsFromViews();
                sendTarget = SendTarget.EMAIL;
                printerSettings.type = "fixEmail";
                updateViews();
            }
        });
        targetCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readSettingsFromViews();
                sendTarget = SendTarget.EMAIL_CUST;
                printerSettings.type = "customerEmail";
                // The recipient is taken from the customer after the views are read, replacing any
                // address just typed.
                printerSettings.recipient = receipt.getCustomer().getEmail();
                updateViews();
            }
        });
        targetSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readSettingsFromViews();
                sendTarget = SendTarget.SAVE;
                printerSettings.type = "file";
                updateViews();
            }
        });
        targetShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the email and save toggles, share and print set the new target before
                // reading the views, so the previous target's fields are not copied: SHARE only
                // sets its type and PRINT copies nothing.
                sendTarget = SendTarget.SHARE;
                readSettingsFromViews();
                updateViews();
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTarget = SendTarget.PRINT;
                readSettingsFromViews();
                updateViews();                
            }
        });

        printerSelectionListView.setItemsClickable(true);
        // The list holds every printer from Printer.getAll(), and the clicked row's item is the
        // printer passed to printItem.
        printerSelectionListView.setAdapter(new TextListAdapter(this, Printer.getAll()));
        printerSelectionListView.setOnItemClickListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                Printer p = (Printer)printerSelectionListView.getAdapter().getItem(position);
                printItem(p);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
        
        // A missing "receiptID" extra gives -1.
        receipt = Receipt.findById(getIntent().getLongExtra("receiptID", -1l));
        printAddonText = getIntent().getBooleanExtra("printAddonText", false);
        loadSettings();
        updateViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
    
    
    /**
     * Reads the current fields, renders the receipt to PDF with printerSettings, and shows an
     * error or non-empty status text; a plain success shows no message. The settings are then
     * saved and the activity finished whether or not an error was reported.
     */
    public void onSendBtnClick(View v) {
        final boolean isReceiptOpen = ( receipt.getStatusValue() == ReceiptStatus.OPEN );

        readSettingsFromViews();
        PrintManager.printToPdf(receipt, isReceiptOpen, printerSettings, printAddonText);
        if(PrintManager.getLastStatus().isError())
            ToastHelper.showMessageText(Command_ReceiptSendActivity.this, PrintManager.getLastStatus().getText());
        else if(PrintManager.getLastStatus().getText().length()>0)
            ToastHelper.showMessageTextWithDuration(Command_ReceiptSendActivity.this, PrintManager.getLastStatus().getText(), 900);

        saveSettings();
        finish();
    }
}
