/*
 * Keeps an editable list of printer configurations and a detail form for the selected one, and
 * polls the selected printer's device status in the background. Selecting a row, switching to
 * another printer or leaving the screen first calls saveFieldsToPrinter, which writes the form
 * into currentPrinter. Then currentPrinter is replaced, refreshList rebuilds the list adapter and
 * marks the row, and loadFields fills the form and calls updateVisibility, which shows controls by
 * license edition, scale feature and user permissions. currentPrinter is shared by all handlers
 * and uses id -1 to mean that nothing is selected. Status polling runs as a Handler, a Runnable
 * and an AsyncTask in a loop every 1500 ms while the bidirectional switch is checked.
 */
package com.brideto.cashbox.view.printers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.VoucherSorting;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.model.AccessLevel;
import app.model.LicenseManager;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.ProductGroup;
import app.model.Receipt;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;

import app.util.Message;

import app.dialogs.BaseThemedActivity;

import app.ui2.ActionDialog;
import app.ui2.ToastHelper;

import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;

import app.fendatra.ui.PrintFormEditDialog;
import app.fendatra.ui.ReceiptListAdapter;
import app.fendatra.ui.InvoicePrintFormAdapter;
import app.fendatra.ui.VoucherPrintFormAdapter;
import app.fendatra.ui.PrintFormTypeAdapter;

import app.db.DbManager;

public class PrintersActivity extends BaseThemedActivity {

    /**
     * Gets a fresh ReceiptListAdapter on every refreshList, so an adapter reference held across a
     * refresh points at stale rows.
     */
    private ListView printerListView;

    // eigenschaftsfelder
    private EditTextWithLabel printerNameInput;
    /**
     * Container for the two status toggles, so updateVisibility can show or hide them as one unit.
     */
    private ViewGroup printerStatusBox;
    /**
     * The active and inactive toggles act as a pair: each click handler checks one and clears the
     * other, and saveFieldsToPrinter derives the printer status from whichever one is checked.
     */
    private ToggleButtonWithScaledImage statusActiveButton;
    private ToggleButtonWithScaledImage statusInactiveButton;
    /**
     * Offers every PrinterDriverModel value; the chosen driver is stored on the printer by its
     * address label, not by the enum itself.
     */
    private DeviceDriverSelection driverSelection;
    private NumberPickerWithLabel paperWidthPicker;
    private SwitchWithLabel drawerSwitch;
    private SwitchWithLabel cutterSwitch;
    /**
     * Its checked state decides whether status polling runs, and its label doubles as the display
     * for the polled device status and drawer state.
     */
    private SwitchWithLabel bidirectionalSwitch;
    private NumberPickerWithLabel printPausePicker;

    // headerfielder
    private SwitchWithLabel logoPrintSwitch;
    private SwitchWithLabel headerTextPrintSwitch;
    private SwitchWithLabel footerTextPrintSwitch;
    private SwitchWithLabel customerPrintSwitch;
    private SwitchWithLabel qrcodePrintSwitch;

    // invoicefields
    private SwitchWithLabel invoicePrintSwitch;
    private SwitchWithLabel invoiceCopyPrintSwitch;
    private SpinnerWithLabel invoiceFormSpinner;
    private ButtonWithScaledImage invoiceFormEditButton;
    private SelectionButtonWithLabel invoicePaymentsFilter;

    // voucherfields
    private SwitchWithLabel voucherPrintSwitch;
    private SwitchWithLabel voucherCopyPrintSwitch;
    private SwitchWithLabel voucherCancelationPrintSwitch;
    private SelectionButtonWithLabel voucherProductGroupsFilter;
    private EditTextWithLabel voucherKeywordInput;
    private SpinnerWithLabel voucherFormSpinner;
    private ButtonWithScaledImage voucherFormEditButton;
    private SpinnerWithLabel voucherSortingSpinner;
    private SwitchWithLabel depositVoucherPrintSwitch;
    private SwitchWithLabel daldaFenPrintSwitch;
    private SwitchWithLabel paymentsPrintSwitch;
    /**
     * Checked means print mode 0 and unchecked means print mode 1, both in loadFields and in
     * saveFieldsToPrinter.
     */
    private SwitchWithLabel barcodePrintModeSwitch;


    private View invoiceTitleView;
    private View voucherTitleView;
    private View miscTitleView;
    private View technicalTitleView;

    private View newButton;
    private View copyButton;
    private View deleteButton;
    private View protocolButton;

    private View sendTestDataButton;

    private TextView entityInfoText;

    /**
     * Printer being edited. An id of -1 means no selection: loadFields hides the details and
     * saveFieldsToPrinter writes nothing. Any code that replaces it must call saveFieldsToPrinter
     * first, or the form's edits are lost.
     */
    private Printer currentPrinter;

    /**
     * Non-null only while a polling loop is active. startStatusCheck checks it to avoid starting a
     * second loop, and onPostExecute reschedules only while it is set, so nulling it ends the
     * loop.
     */
    private Handler statusHandler = null;
    /**
     * One shared instance, so removeCallbacks in cancelStatusCheck can find and drop any pending
     * post of it.
     */
    private final StatusCheckRunnable statusCheckRunnable = new StatusCheckRunnable();

    /**
     * Re-entrancy guard for refreshList, so a nested call while the adapter is rebuilt returns at
     * once instead of rebuilding again.
     */
    private boolean refreshing = false;

    /**
     * Set at the end of onCreate, so the switch listeners ignore changes made while the screen is
     * built.
     */
    private boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds every view first, then installs the listeners and adapters. It then sets the -1
        // selection and restores the saved printer id; initialized flips only after all of this.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers);

        printerListView = findViewById(R.id.printerListView);
        printerNameInput = findViewById(R.id.printerNameInput);

        printerStatusBox = findViewById(R.id.printerStatusBox);
        statusActiveButton = findViewById(R.id.printerStatusActiveTgBtn);
        statusInactiveButton = findViewById(R.id.printerStatusInactiveTgBtn);

        driverSelection = findViewById(R.id.printerDriverSelection);
        paperWidthPicker = findViewById(R.id.paperWidthNumberPicker);
        printPausePicker = findViewById(R.id.printPauseNumberPicker);
        drawerSwitch = findViewById(R.id.drawerEnabled);
        cutterSwitch = findViewById(R.id.cutterEnabled);
        bidirectionalSwitch = findViewById(R.id.bidirectionalEnabled);

        logoPrintSwitch = findViewById(R.id.logoPrintEnabled);
        headerTextPrintSwitch = findViewById(R.id.headerTextPrintEnabled);
        footerTextPrintSwitch = findViewById(R.id.footerTextPrintEnabled);
        customerPrintSwitch = findViewById(R.id.customerPrintEnabled);
        qrcodePrintSwitch = findViewById(R.id.qrcodeEnabled);

        invoicePrintSwitch = findViewById(R.id.invoicePrintEnabled);
        invoiceCopyPrintSwitch = findViewById(R.id.invoiceCopyPrintEnabled);
        invoiceFormSpinner = findViewById(R.id.invoicePrintFormSpinner);
        invoiceFormEditButton = findViewById(R.id.invoicePrintFormEditBtn);
        invoicePaymentsFilter = findViewById(R.id.invoicePaymentsFilterSelection);

        voucherPrintSwitch = findViewById(R.id.voucherPrintEnabled);
        voucherCopyPrintSwitch = findViewById(R.id.voucherCopyPrintEnabled);
        voucherCancelationPrintSwitch = findViewById(R.id.voucherCancelationPrintEnabled);
        voucherProductGroupsFilter = findViewById(R.id.voucherPrintProductGroupsFilterSelection);
        voucherKeywordInput = findViewById(R.id.voucherPrintKeywordEditText);
        voucherFormSpinner = findViewById(R.id.voucherPrintFormSpinner);
        voucherFormEditButton = findViewById(R.id.voucherPrintFormEditBtn);
        voucherSortingSpinner = findViewById(R.id.voucherPrintSorting);
        depositVoucherPrintSwitch = findViewById(R.id.depositVoucherPrintEnabled);
        daldaFenPrintSwitch = findViewById(R.id.daldaFenPrintEnabled);
        paymentsPrintSwitch = findViewById(R.id.paymentsPrintEnabled);
        barcodePrintModeSwitch = findViewById(R.id.barcodePrintModeSwitch);


        invoiceTitleView = findViewById(R.id.invoiceTitle);
        voucherTitleView = findViewById(R.id.voucherTitle);
        miscTitleView = findViewById(R.id.miscTitle);
        technicalTitleView = findViewById(R.id.technicalTitle);

        newButton = findViewById(R.id.newBtn);
        copyButton = findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);
        sendTestDataButton = findViewById(R.id.printerSendTestDataBtn);

        entityInfoText = findViewById(R.id.entityInfoText);

        printerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Saves the form into the old printer before currentPrinter is replaced, so its
                // edits are kept.
                saveFieldsToPrinter();
                currentPrinter = (Printer)(printerListView.getAdapter().getItem(position));
                refreshList();
                // Stops the old loop without waiting and starts a new one so polling begins fresh
                // for the new printer. The startStatusCheck inside loadFields then does nothing,
                // because the handler is already set.
                cancelStatusCheck(false);
                startStatusCheck();
                loadFields();
            }
        });

        bidirectionalSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Saving and reloading sends the new switch state through loadFields, whose
                // startStatusCheck starts polling when checked and cancels it when unchecked.
                if (initialized) {
                    saveFieldsToPrinter();
                    loadFields();
                }
            }
        });

        drawerSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Same save-and-reload round trip as the bidirectional switch. The drawer setting
                // decides whether StatusCheckTask also asks the device for the drawer state.
                if (initialized) {
                    saveFieldsToPrinter();
                    loadFields();
                }
            }
        });

        printerNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when focus leaves the field, so the list is not rebuilt on each
                // keystroke; refreshList then shows the new name in the list.
                if (!hasFocus) {
                    saveFieldsToPrinter();
                    refreshList();
                    loadFields();
                }
            }
        });

        driverSelection.setDriverList(PrinterDriverModel.values());

        invoiceFormSpinner.setAdapter(new InvoicePrintFormAdapter(this));

        // Payment-method filter with multiselect and an allowed empty selection; its selection is
        // saved through setInvoicePaymentMethodList.
        invoicePaymentsFilter.setEntities(RecordType.PAYMENTMETHOD,
                PaymentMethod.getAll(false, true, false), null);
        invoicePaymentsFilter.setMultiselect(true);
        invoicePaymentsFilter.setAllowEmpty(true);

        voucherFormSpinner.setAdapter(new VoucherPrintFormAdapter(this));
        voucherSortingSpinner.setAdapter(new PrintFormTypeAdapter(this));
        // Product-group filter for voucher printing, also multiselect with an allowed empty
        // selection; its selection is stored with setVoucherProductGroupList.
        voucherProductGroupsFilter.setEntities(RecordType.PRODUCTGROUP,
                ProductGroup.getAll(), ProductGroup.findById(-1L));
        voucherProductGroupsFilter.setMultiselect(true);
        voucherProductGroupsFilter.setAllowEmpty(true);

        // Starts with the -1 record, which stands for no selection, so later code can read
        // currentPrinter.getId() from the first call on.
        currentPrinter = Printer.findById(-1L);

        if (savedInstanceState != null) {
            // After recreation, the id stored by onSaveInstanceState selects the same printer
            // again.
            currentPrinter = Printer.findById(savedInstanceState.getLong("currPrinterID"));
        }
        // Set last so the switch listeners above ignore the setup above.
        initialized = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first refresh checks currentPrinter against the rebuilt list and resets it to -1 if
        // its row is missing, before the fallback below is decided.
        refreshList();

        // With no valid selection, the first row is picked when the list has any rows.
        if (currentPrinter==null || currentPrinter.getId() == -1L) {
            if (printerListView.getCount() > 0) {
                currentPrinter = (Printer)printerListView.getItemAtPosition(0);
            }
        }
        // loadFields may create a default printer, so the list is refreshed again to include it
        // and mark the selected row.
        loadFields();
        refreshList();
    }

    @Override
    protected void onPause() {
        // Polling stops first, without waiting for a running task, so no status results arrive
        // while the screen is paused. Then the form is saved and DbManager.postProcessData runs.
        cancelStatusCheck(false);
        super.onPause();

        saveFieldsToPrinter();
        DbManager.postProcessData();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores only the id; onCreate looks the printer up again with Printer.findById.
        outState.putLong("currPrinterID", currentPrinter.getId());
    }

    private void updateVisibility() {
        // Edition levels 1, 2 and 3 get separate layouts below; any other level, including 0,
        // falls to the final else branch.
        boolean features1 = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 1;
        boolean features2 = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2;
        boolean features3 = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3;
        boolean scaleManager = LicenseManager.hasFeature(LicenseManager.Feature.SCALE);

        // Hides every control as a baseline, so each branch below only lists what it shows and no
        // visibility from an earlier printer or edition is left over.
        printerNameInput.setVisibility(View.GONE);
        printerStatusBox.setVisibility(View.GONE);
        driverSelection.setVisibility(View.GONE);
        paperWidthPicker.setVisibility(View.GONE);
        drawerSwitch.setVisibility(View.GONE);
        cutterSwitch.setVisibility(View.GONE);
        headerTextPrintSwitch.setVisibility(View.GONE);
        footerTextPrintSwitch.setVisibility(View.GONE);
        invoicePrintSwitch.setVisibility(View.GONE);
        voucherPrintSwitch.setVisibility(View.GONE);
        technicalTitleView.setVisibility(View.GONE);
        bidirectionalSwitch.setVisibility(View.GONE);
        printPausePicker.setVisibility(View.GONE);
        logoPrintSwitch.setVisibility(View.GONE);
        qrcodePrintSwitch.setVisibility(View.GONE);
        customerPrintSwitch.setVisibility(View.GONE);
        invoiceTitleView.setVisibility(View.GONE);
        invoiceCopyPrintSwitch.setVisibility(View.GONE);
        invoiceFormSpinner.setVisibility(View.GONE);
        invoiceFormEditButton.setVisibility(View.GONE);
        invoicePaymentsFilter.setVisibility(View.GONE);
        voucherTitleView.setVisibility(View.GONE);
        voucherCopyPrintSwitch.setVisibility(View.GONE);
        voucherCancelationPrintSwitch.setVisibility(View.GONE);
        voucherFormSpinner.setVisibility(View.GONE);
        voucherFormEditButton.setVisibility(View.GONE);
        voucherSortingSpinner.setVisibility(View.GONE);
        voucherProductGroupsFilter.setVisibility(View.GONE);
        voucherKeywordInput.setVisibility(View.GONE);
        miscTitleView.setVisibility(View.GONE);
        daldaFenPrintSwitch.setVisibility(View.GONE);
        paymentsPrintSwitch.setVisibility(View.GONE);
        depositVoucherPrintSwitch.setVisibility(View.GONE);
        newButton.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        protocolButton.setVisibility(View.GONE);
        barcodePrintModeSwitch.setVisibility(View.GONE);
        sendTestDataButton.setVisibility(View.GONE);

        // Edition 1 gets the base controls plus the voucher form, sorting, payments and daldaFen
        // switches. The customer and deposit switches depend on the CUSTOMER_HANDLING and
        // ENABLE_DEPOSIT_HANDLING settings.
        if (features1) {
            printerNameInput.setVisibility(View.VISIBLE);
            printerStatusBox.setVisibility(View.VISIBLE);
            driverSelection.setVisibility(View.VISIBLE);
            paperWidthPicker.setVisibility(View.VISIBLE);
            drawerSwitch.setVisibility(View.VISIBLE);
            cutterSwitch.setVisibility(View.VISIBLE);
            headerTextPrintSwitch.setVisibility(View.VISIBLE);
            footerTextPrintSwitch.setVisibility(View.VISIBLE);
            invoicePrintSwitch.setVisibility(View.VISIBLE);
            voucherPrintSwitch.setVisibility(View.VISIBLE);
            technicalTitleView.setVisibility(View.VISIBLE);
            bidirectionalSwitch.setVisibility(View.VISIBLE);

            if (Setting.CUSTOMER_HANDLING.getIntValue() !=0) {
                customerPrintSwitch.setVisibility(View.VISIBLE);
            }
            if (Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
                depositVoucherPrintSwitch.setVisibility(View.VISIBLE);
            }

            voucherFormSpinner.setVisibility(View.VISIBLE);
            voucherSortingSpinner.setVisibility(View.VISIBLE);

            daldaFenPrintSwitch.setVisibility(View.VISIBLE);
            paymentsPrintSwitch.setVisibility(View.VISIBLE);
            sendTestDataButton.setVisibility(View.VISIBLE);
        } else if (features2) {
            printerNameInput.setVisibility(View.VISIBLE);
            printerStatusBox.setVisibility(View.VISIBLE);
            driverSelection.setVisibility(View.VISIBLE);
            paperWidthPicker.setVisibility(View.VISIBLE);
            drawerSwitch.setVisibility(View.VISIBLE);
            cutterSwitch.setVisibility(View.VISIBLE);
            headerTextPrintSwitch.setVisibility(View.VISIBLE);
            footerTextPrintSwitch.setVisibility(View.VISIBLE);
            invoicePrintSwitch.setVisibility(View.VISIBLE);
            voucherPrintSwitch.setVisibility(View.VISIBLE);
            technicalTitleView.setVisibility(View.VISIBLE);
            bidirectionalSwitch.setVisibility(View.VISIBLE);

            if (Setting.CUSTOMER_HANDLING.getIntValue() !=0) {
                customerPrintSwitch.setVisibility(View.VISIBLE);
            }
            if (Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
                depositVoucherPrintSwitch.setVisibility(View.VISIBLE);
            }

            printPausePicker.setVisibility(View.VISIBLE);
            qrcodePrintSwitch.setVisibility(View.VISIBLE);
            invoiceTitleView.setVisibility(View.VISIBLE);
            invoiceCopyPrintSwitch.setVisibility(View.VISIBLE);
            invoiceFormSpinner.setVisibility(View.VISIBLE);
            voucherTitleView.setVisibility(View.VISIBLE);
            voucherCopyPrintSwitch.setVisibility(View.VISIBLE);
            voucherCancelationPrintSwitch.setVisibility(View.VISIBLE);
            voucherFormSpinner.setVisibility(View.VISIBLE);
            miscTitleView.setVisibility(View.VISIBLE);
            daldaFenPrintSwitch.setVisibility(View.VISIBLE);
            paymentsPrintSwitch.setVisibility(View.VISIBLE);
            barcodePrintModeSwitch.setVisibility(View.VISIBLE);
            protocolButton.setVisibility(View.VISIBLE);
            logoPrintSwitch.setVisibility(View.VISIBLE);
            invoicePaymentsFilter.setVisibility(View.VISIBLE);
            invoiceFormEditButton.setVisibility(View.VISIBLE);
            voucherProductGroupsFilter.setVisibility(View.VISIBLE);
            voucherFormEditButton.setVisibility(View.VISIBLE);
            voucherSortingSpinner.setVisibility(View.VISIBLE);

            newButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);

            // The keyword filter shows only when the licensed version is at least VERSION_3_6.
            if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6)) {
                voucherKeywordInput.setVisibility(View.VISIBLE);
            }
            sendTestDataButton.setVisibility(View.VISIBLE);
        } else if (features3) {
            invoiceFormSpinner.setVisibility(View.VISIBLE);
            qrcodePrintSwitch.setVisibility(View.VISIBLE);
        } else {
            printerNameInput.setVisibility(View.VISIBLE);
            printerStatusBox.setVisibility(View.VISIBLE);
            driverSelection.setVisibility(View.VISIBLE);
            paperWidthPicker.setVisibility(View.VISIBLE);
            drawerSwitch.setVisibility(View.VISIBLE);
            cutterSwitch.setVisibility(View.VISIBLE);
            headerTextPrintSwitch.setVisibility(View.VISIBLE);
            footerTextPrintSwitch.setVisibility(View.VISIBLE);
            invoicePrintSwitch.setVisibility(View.VISIBLE);
            voucherPrintSwitch.setVisibility(View.VISIBLE);
            technicalTitleView.setVisibility(View.VISIBLE);
            bidirectionalSwitch.setVisibility(View.VISIBLE);
            sendTestDataButton.setVisibility(View.VISIBLE);
        }

        // The scale feature adds controls on top of the edition layout. Example: edition 3 with
        // scale shows the invoice form spinner and edit button, the QR code, logo and barcode
        // switches, the print pause picker and the protocol button.
        if (scaleManager) {
            if (Setting.CUSTOMER_HANDLING.getIntValue() !=0) {
                customerPrintSwitch.setVisibility(View.VISIBLE);
            }
            printPausePicker.setVisibility(View.VISIBLE);
            invoiceTitleView.setVisibility(View.VISIBLE);
            invoiceCopyPrintSwitch.setVisibility(View.VISIBLE);
            invoiceFormSpinner.setVisibility(View.VISIBLE);
            barcodePrintModeSwitch.setVisibility(View.VISIBLE);
            protocolButton.setVisibility(View.VISIBLE);
            logoPrintSwitch.setVisibility(View.VISIBLE);
            invoiceFormEditButton.setVisibility(View.VISIBLE);

            // Outside editions 1 and 2, scale installs hide the drawer and voucher switches, even
            // in the default branch that showed them.
            if(!features2 && !features1){
                drawerSwitch.setVisibility(View.GONE);
                voucherPrintSwitch.setVisibility(View.GONE);
            }
        }

        // Bedienelemente je nach Berechtigung des angemeldeten Benutzers ausblenden
        User loggedInUser = User.getLoggedIn();
        // These permission checks run last, so they can hide buttons that the edition branches
        // made visible. CREATE covers both new and copy.
        if (!loggedInUser.hasPermission(SettingsMenuItem.PRINTERS, AccessLevel.CREATE)) {
            newButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        }

        if (!User.getLoggedIn().hasPermission(SettingsMenuItem.PRINTERS, AccessLevel.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }

        // The protocol button needs ALLOWED on the PROTOCOL menu item, not on PRINTERS.
        if(!User.getLoggedIn().hasPermission(SettingsMenuItem.PROTOCOL, AccessLevel.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }
    }

    private void loadFields() {

        // For edition levels 0 and 1 with no printers at all, an inactive printer with the default
        // label is created and selected, so these editions always have one to edit.
        if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0 || LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION)==1) && Printer.getAll().size() == 0) {
            Printer newPrinter = Printer.createNew();
            newPrinter.setName(getString(R.string.lbl_printer));
            newPrinter.setStatus(ObjectStatus.INACTIVE);
            currentPrinter = newPrinter;
        }

        if (currentPrinter.getId() == -1L) {
            // INVISIBLE keeps the table's layout space while showing nothing for the -1 selection.
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
            entityInfoText.setText(currentPrinter.describe());

            // Only ACTIVE and INACTIVE set the toggles; any other status leaves them as they were.
            switch (currentPrinter.getStatus()) {
                case ACTIVE:
                    statusActiveButton.setChecked(true);
                    statusInactiveButton.setChecked(false);
                    break;
                case INACTIVE:
                    statusActiveButton.setChecked(false);
                    statusInactiveButton.setChecked(true);
                    break;
                default:
                    break;
            }
            printerNameInput.setText(currentPrinter.getDeviceName());
            // The driver is matched by its address label, the same value saveFieldsToPrinter
            // stores through setPrinterDriver.
            driverSelection.setSelectedDriver(currentPrinter.getDriverType().getAddressLabel(), true);
            driverSelection.setAddress(currentPrinter.getPrinterAddress(), true);
            paperWidthPicker.setValue(currentPrinter.getLineWidth(), false, true);
            printPausePicker.setValue(currentPrinter.getCopies(), false, true);

            drawerSwitch.setCheckedQuietly(currentPrinter.isDrawerEnabled(), true);
            cutterSwitch.setCheckedQuietly(currentPrinter.isCutterEnabled(), true);
            bidirectionalSwitch.setCheckedQuietly(currentPrinter.isPrinterReady(), true);
            invoicePrintSwitch.setCheckedQuietly(currentPrinter.isInvoicePrintEnabled(), true);
            invoiceCopyPrintSwitch.setCheckedQuietly(currentPrinter.isInvoiceCopyPrintEnabled(), true);
            // Spinner positions come from each adapter's findPosition. The printer's own form is
            // used, or the default when none is set.
            invoiceFormSpinner.setSelection(((InvoicePrintFormAdapter)invoiceFormSpinner.getAdapter()).findPosition(currentPrinter.getInvoicePrintFormOrDefault()), false, true);
            invoicePaymentsFilter.setSelectedEntities(currentPrinter.getPaymentMethods(), true);

            voucherPrintSwitch.setCheckedQuietly(currentPrinter.isVoucherPrintEnabled(), true);
            voucherCopyPrintSwitch.setCheckedQuietly(currentPrinter.isVoucherCopyPrintEnabled(), true);
            voucherCancelationPrintSwitch.setCheckedQuietly(currentPrinter.isVoucherCancelationPrintEnabled(), true);
            voucherProductGroupsFilter.setSelectedEntities(currentPrinter.getVoucherProductGroupList(), true);
            voucherKeywordInput.setTextKeepSelection(currentPrinter.getVoucherKeywords(), true);
            voucherFormSpinner.setSelection(((VoucherPrintFormAdapter)voucherFormSpinner.getAdapter()).findPosition(currentPrinter.getVoucherPrintFormOrDefault()), false, true);
            voucherSortingSpinner.setSelection(((PrintFormTypeAdapter)voucherSortingSpinner.getAdapter()).findPosition(currentPrinter.getVoucherPrintSorting()), false, true);
            depositVoucherPrintSwitch.setCheckedQuietly(currentPrinter.isDepositVoucherPrintEnabled(), true);
            daldaFenPrintSwitch.setCheckedQuietly(currentPrinter.isDaldaFenPrintEnabled(), true);
            paymentsPrintSwitch.setCheckedQuietly(currentPrinter.isPaymentsPrintEnabled(), true);

            logoPrintSwitch.setCheckedQuietly(currentPrinter.isLogoPrintEnabled(), true);
            headerTextPrintSwitch.setCheckedQuietly(currentPrinter.isHeaderTextPrintEnabled(), true);
            footerTextPrintSwitch.setCheckedQuietly(currentPrinter.isFooterTextPrintEnabled(), true);
            customerPrintSwitch.setCheckedQuietly(currentPrinter.isCustomerPrintEnabled(), true);
            // Inverse of the mapping in saveFieldsToPrinter: print mode 0 shows as checked, and
            // any other mode shows as unchecked.
            barcodePrintModeSwitch.setCheckedQuietly(currentPrinter.getPrintMode() == 0, true);
            qrcodePrintSwitch.setCheckedQuietly(currentPrinter.isQrCodeEnabled(), true);

            // Visibility and polling are updated only for a real printer; with the -1 selection
            // the hidden table needs neither.
            updateVisibility();
            startStatusCheck();
        }
    }

    private void saveFieldsToPrinter() {
        // Nothing is written for the -1 record, so saving is harmless when nothing is selected.
        if (currentPrinter.getId() == -1L) {
            return;
        }

        // If neither toggle is checked, the printer's status stays unchanged.
        if (statusActiveButton.isChecked()) {
            currentPrinter.setStatus(ObjectStatus.ACTIVE);
        } else if (statusInactiveButton.isChecked()) {
            currentPrinter.setStatus(ObjectStatus.INACTIVE);
        }

        currentPrinter.setName(printerNameInput.getText().toString());
        currentPrinter.setPrinterDriver(driverSelection.getSelectedDriver(true).getAddressLabel());
        currentPrinter.setPrinterAddress(driverSelection.getAddress(true));
        currentPrinter.setCopies((int) paperWidthPicker.getValue(true));
        // Print pause is kept only for edition 2; every other edition stores 0, whatever the
        // picker shows.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            currentPrinter.setPrintPause((int) printPausePicker.getValue(true));
        }else
            currentPrinter.setPrintPause(0);
        currentPrinter.setDrawerEnabled(drawerSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setCutterEnabled(cutterSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setBidirectionalEnabled(bidirectionalSwitch.isCheckedAndResetSilent(true));

        currentPrinter.setInvoicePrintEnabled(invoicePrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setInvoiceCopyPrintEnabled(invoiceCopyPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setInvoicePrintForm((PrintFormType) invoiceFormSpinner.getSelectedItem());
        currentPrinter.setInvoicePaymentMethodList(invoicePaymentsFilter.getSelectedList(true));

        currentPrinter.setVoucherPrintEnabled(voucherPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setVoucherCopyPrintEnabled(voucherCopyPrintSwitch.isCheckedAndResetSilent(true));
        // Cancellation printing is likewise kept only for edition 2 and forced to false otherwise.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            currentPrinter.setVoucherCancelationPrintEnabled(voucherCancelationPrintSwitch.isCheckedAndResetSilent(true));
        } else {
            currentPrinter.setVoucherCancelationPrintEnabled(false);
        }
        currentPrinter.setVoucherPrintForm((PrintFormType) voucherFormSpinner.getSelectedItem());
        currentPrinter.setVoucherPrintSorting((VoucherSorting) voucherSortingSpinner.getSelectedItem());
        currentPrinter.setVoucherProductGroupList(voucherProductGroupsFilter.getSelectedList(true));
        currentPrinter.setVoucherKeywordFilter(voucherKeywordInput.getText().toString());
        currentPrinter.setDepositVoucherPrintEnabled(depositVoucherPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setDaldaFenPrintEnabled(daldaFenPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setPaymentsPrintEnabled(paymentsPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setLogoPrintEnabled(logoPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setHeaderTextPrintEnabled(headerTextPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setFooterTextPrintEnabled(footerTextPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setCustomerPrintEnabled(customerPrintSwitch.isCheckedAndResetSilent(true));
        currentPrinter.setSignatureQrcodeEnabled(qrcodePrintSwitch.isCheckedAndResetSilent(true));
        // Checked stores print mode 0 and unchecked stores 1, matching loadFields.
        if (barcodePrintModeSwitch.isCheckedAndResetSilent(true))
            currentPrinter.setBarcodePrintMode(0);
        else
            currentPrinter.setBarcodePrintMode(1);
    }

    private void createListAdapter() {
        // Builds a new adapter each time instead of notifying the old one, so the rows always
        // reflect the current printers and their names and statuses.
        ReceiptListAdapter listAdapter = new ReceiptListAdapter(this);
        printerListView.setAdapter(listAdapter);
    }

    /**
     * Liste wird neu geladen und bleibt an der gleichen scroll-position so gut wie möglich
     */
    private void refreshList() {
        if(refreshing){
            return;
        }
        refreshing = true;

        // Records the scroll state before the rebuild. Example: row 4 first visible with its top
        // 12 px above the padding gives index 4 and offsetTop -12, and setSelectionFromTop(4, -12)
        // restores that view.
        int index = printerListView.getFirstVisiblePosition();
        View v = printerListView.getChildAt(0);
        int offsetTop = (v == null) ? 0 : (v.getTop() - printerListView.getPaddingTop());

        createListAdapter();

        // Looks up the current printer's row in the new adapter; a negative result means it is no
        // longer listed.
        int position = ((ReceiptListAdapter)printerListView.getAdapter()).findPositionById(currentPrinter.getId());
        if (position>= 0) {
            printerListView.setItemChecked(position, true);
            printerListView.setSelectionFromTop(index, offsetTop);
        }else{
            // A printer that has left the list, for example after being marked deleted, drops the
            // selection to -1. The scroll position is not restored in that case.
            currentPrinter = Printer.findById(-1L);
        }
        refreshing = false;
    }

    public void onCloseBtnClick(View view_) {
        // When hideKeyboard reports true, the screen stays open and the pending edits are saved
        // and reloaded, so a second press is needed to finish.
        if (!hideKeyboard(true)) {
            finish();
        } else {
            if (currentPrinter.getId() != -1L) {
                saveFieldsToPrinter();
                loadFields();
                refreshList();
            }
        }
    }

    public void onNewBtnClick(View view_) {
        // Saves the old printer first, then lists the new record, loads it into the form and
        // scrolls the list to its row.
        saveFieldsToPrinter();
        currentPrinter = Printer.createNew();
        refreshList();
        loadFields();
        int position = ((ReceiptListAdapter)printerListView.getAdapter()).findPositionById(currentPrinter.getId());
        printerListView.setSelection(position);
    }

    public void onCopyBtnClick(View view_) {
        // Copy, delete and protocol all refuse the -1 selection with the same short toast.
        if (currentPrinter.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveFieldsToPrinter();
            // The copy becomes the current printer, so further edits go to the copy and not to the
            // original.
            currentPrinter = currentPrinter.copy();
            String copyName = ContextManager.getString(R.string.lbl_copy);
            String name = currentPrinter.getDeviceName();
            // The copy label is appended only once. With label L, "Bar" becomes "Bar L", while
            // copying "Bar L" keeps "Bar L". trim removes the leading space when the name is
            // empty.
            if (!name.endsWith(copyName)) {
                name += " " + copyName;
                currentPrinter.setName(name.trim());
            }
            refreshList();
            loadFields();
        }
    }

    public void onDeleteBtnClick(View view) {
        if (currentPrinter.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            final ActionDialog dialog = new ActionDialog(PrintersActivity.this);
            dialog.setActionButtonTextRes(R.string.lbl_deleteExclamation);
            dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
            dialog.setMessageRes(R.string.txt_dataDeleteWarning);
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dle) {
                    // Only result code 3 marks the printer deleted; any other way of closing the
                    // dialog leaves it unchanged.
                    if (dialog.getResultCode() == 3) {
                        // Deletion only sets the DELETED status. The following refreshList and
                        // loadFields show the screen with nothing selected.
                        currentPrinter.setStatus(ObjectStatus.DELETED);
                        ToastHelper.showMessageWithDuration(PrintersActivity.this, R.string.txt_dataDeleteSuccess, 900);
                        currentPrinter = Printer.findById(-1L);
                        refreshList();
                        loadFields();
                    }
                }
            });
        }
    }

    public void onPrinterStatusInactiveTgBtnClick(View view) {
        // Sets the toggle pair explicitly and saves at once, so the list row reflects the new
        // status without waiting for another save.
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(true);
        saveFieldsToPrinter();
        refreshList();
    }

    public void onPrinterStatusActiveTgBtnClick(View view) {
        statusActiveButton.setChecked(true);
        statusInactiveButton.setChecked(false);
        saveFieldsToPrinter();
        refreshList();
    }

    public void onProtocolBtnClick(View view) {
        if (currentPrinter.getId() == -1L) {
            ToastHelper.showMessageWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        Intent intent = new Intent(this, ProtocolActivity.class);
        // ProtocolActivity receives the record type code and the printer id, which together
        // identify the entries to show.
        intent.putExtra("entityID", RecordType.PRINTER.getCode());
        intent.putExtra("entityRecordID", currentPrinter.getId());
        startActivity(intent);

    }

    public void onInvoicePrintFormEditBtnClick(View view) {
        // Saves first so the dialog sees the form currently chosen in the spinner and not the last
        // stored one.
        saveFieldsToPrinter();
        final PrintFormEditDialog editDialog = new PrintFormEditDialog(this);
        editDialog.setReceipt(currentPrinter);
        editDialog.setPrintForm(currentPrinter.getInvoicePrintFormOrDefault().getPrintFormInstance());
        // A non-empty custom text is edited in place; otherwise editing starts from the chosen
        // form's template.
        if (currentPrinter.getInvoicePrintFormCustom().length() > 0) {
            editDialog.setSourceText(currentPrinter.getInvoicePrintFormCustom());
        } else {
            editDialog.setSourceText(currentPrinter.getInvoicePrintFormOrDefault().getPrintFormInstance().getTemplate());
        }

        PrintDataMap printData = new PrintDataMap();
        // The most recent receipt is passed as sample data for the dialog to render the form with.
        printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, Receipt.findLast());
        editDialog.setPrintData(printData);

        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentPrinter.getInvoicePrintFormOrDefault().getPrintFormInstance().getTemplate().equals(editDialog.getText())) {
                    // unveränderte Vorlage: keine eigene Kopie speichern
                    currentPrinter.setInvoicePrintFormCustom("");
                } else {
                    currentPrinter.setInvoicePrintFormCustom(editDialog.getText());
                }
                // The custom form text is not a form field, so this save keeps it and stores the
                // other fields again.
                saveFieldsToPrinter();
            }
        });

        editDialog.show();
    }

    public void onVoucherPrintFormEditBtnClick(View view) {
        // Works like the invoice form editor but reads and writes the voucher form and its custom
        // text.
        saveFieldsToPrinter();
        final PrintFormEditDialog editDialog = new PrintFormEditDialog(this);
        editDialog.setReceipt(currentPrinter);
        editDialog.setPrintForm(currentPrinter.getVoucherPrintFormOrDefault().getPrintFormInstance());
        if (currentPrinter.getVoucherPrintFormCustom().length() > 0) {
            editDialog.setSourceText(currentPrinter.getVoucherPrintFormCustom());
        } else {
            editDialog.setSourceText(currentPrinter.getVoucherPrintFormOrDefault().getPrintFormInstance().getTemplate());
        }

        PrintDataMap printData = new PrintDataMap();
        printData.put(PrintDataMap.PrintDataKey.OBJECT_RECEIPT, Receipt.findLast());
        editDialog.setPrintData(printData);

        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentPrinter.getVoucherPrintFormOrDefault().getPrintFormInstance().getTemplate().equals(editDialog.getText())) {
                    // unveränderte Vorlage: keine eigene Kopie speichern
                    currentPrinter.setVoucherPrintFormCustom("");
                } else {
                    currentPrinter.setVoucherPrintFormCustom(editDialog.getText());
                }
                saveFieldsToPrinter();
            }
        });

        editDialog.show();
    }

    public void onPrinterSendTestDataBtnClick(View view) {
        // Saves and post-processes the data first so the test page uses the settings now in the
        // form.
        saveFieldsToPrinter();
        DbManager.postProcessData();
        // Waits for any running status task to finish, so it is not querying the printer while the
        // test page is sent; polling resumes right after.
        cancelStatusCheck(true);
        PrintManager.printTestPage(currentPrinter);
        startStatusCheck();
        // The toast reports PrintManager's last status: its text when it is a problem, otherwise
        // the success message.
        if (PrintManager.getLastStatus().isProblem()) {
            ToastHelper.showMessageText(this, PrintManager.getLastStatus().getText());
        } else {
            ToastHelper.showMessageTextWithDuration(this, getString(R.string.lbl_printerSendTestDataSuccess), 900);
        }
    }

    private void startStatusCheck() {
        // Only reads the switch (false flag); when it is unchecked, any running loop is stopped.
        if (bidirectionalSwitch.isCheckedAndResetSilent(false)) {
            // A non-null handler means a loop is already running, so repeat calls do not start a
            // second loop.
            if (statusHandler == null) {
                statusHandler = new Handler();
                statusHandler.post(statusCheckRunnable);
                bidirectionalSwitch.setLabel(getString(R.string.lbl_printerBidirectionalEnabled) + "\n" + getString(R.string.lbl_status) + ": " + getString(R.string.lbl_waitForResponse) + "\n");
            }
        } else {
            cancelStatusCheck(false);
        }
    }

    private void cancelStatusCheck(boolean waitForResult) {
        // Removes any pending post so the runnable does not fire again after the cancel.
        if (statusHandler != null) {
            statusHandler.removeCallbacks(statusCheckRunnable);
        }
        statusCheckRunnable.finishTask(waitForResult);
        // Clearing the handler also stops a task that finishes later from rescheduling, since
        // onPostExecute reposts only through a non-null handler.
        statusHandler = null;
        bidirectionalSwitch.setLabel(getString(R.string.lbl_printerBidirectionalEnabled));
    }

    /*
     * Status-Check wird in Asynchronem Task ausgeführt
     */
    private static class StatusResult {
        public Message deviceStatus;
        public boolean drawerOpen;
    }

    /**
     * Each run starts one StatusCheckTask for whatever printer is current at that moment; only one
     * task is tracked at a time.
     */
    private class StatusCheckRunnable implements Runnable {
        private StatusCheckTask task;

        /**
         * With wait, blocks until the background work finishes; otherwise cancels without
         * interrupting it, so AsyncTask skips onPostExecute for it. Exceptions from either path
         * are ignored, and the task is cleared in both cases.
         */
        public void finishTask(boolean wait) {
            if (task == null) {
                return;
            }
            try {
                if (wait)
                    task.get();
                else
                    task.cancel(false);
            } catch(Exception e) {
                // ignore
            }
            task = null;
        }

        @Override
        public void run() {
            // A task still running from the previous tick is cancelled before a new one starts, so
            // results from an older poll are not shown.
            if (task != null) {
                finishTask(false);
            }

            task = new StatusCheckTask();
            task.execute(currentPrinter);
        }
    }


    private class StatusCheckTask extends AsyncTask<Printer, Integer, StatusResult> {
        @Override
        protected StatusResult doInBackground(Printer... printers) {
            Printer printer = printers[0];
            DevicePrinter devicePrinter = printer.getDriverInstance();
            StatusResult result = new StatusResult();
            if (printer.isPrinterReady()) {
                devicePrinter.checkDeviceStatus(printer);
                result.deviceStatus = devicePrinter.getDeviceStatus();
            }
            // The drawer is queried only when the printer is ready and a drawer is enabled;
            // otherwise drawerOpen stays false.
            if (printer.isPrinterReady() && printer.isDrawerEnabled()) {
                result.drawerOpen = devicePrinter.isDrawerOpen(printer);
            }
            return result;
        }

        @Override
        protected void onPostExecute(StatusResult status) {
            // Skips updating the views once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            // If the switch is still checked, the label shows the result. A successful status with
            // empty text shows the ready message; otherwise the status text is shown, plus a
            // drawer-opened line when open.
            if (bidirectionalSwitch.isCheckedAndResetSilent(false)) {
                bidirectionalSwitch.setLabel(getString(R.string.lbl_printerBidirectionalEnabled) + "\n"
                        + getString(R.string.lbl_status) + ": " + ((status.deviceStatus.isSuccess() && status.deviceStatus.getText().length()==0)? getString(R.string.txt_printerDeviceStatusReady) : status.deviceStatus.getText())
                        + "\n" + (status.drawerOpen? getString(R.string.txt_drawerOpened) : ""));
                // Schedules the next poll 1500 ms later, but only while the loop has not been
                // cancelled.
                if (statusHandler != null)
                    statusHandler.postDelayed(statusCheckRunnable, 1500L);
            } else {
                // The switch was turned off during the poll, so the plain label is restored and no
                // further poll is scheduled.
                bidirectionalSwitch.setLabel(getString(R.string.lbl_printerBidirectionalEnabled));
            }
        }
    }
}
