/*
 * Shows product turnover statistics in a list, with a per-tax breakdown and net and gross totals,
 * and can hand the loaded report to printing or PDF sending. onCreate sets up the filter box for
 * one of three report modes and picks the default sort without loading. onResume, every filter
 * callback, every sort-header click and a successful service sync all go through reload. reload
 * builds a ProductTurnoverReport from the current filter and sort state and loads its rows in a
 * TurnoverLoader. Only the newest load reaches showTurnover, which stores turnoverData for the
 * print, send and message code. The license edition level decides which columns, totals, filters
 * and buttons are visible.
 */
package com.brideto.cashbox.view.statistics.turnover;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.statistics.ProductTaxTurnoverAdapter;
import app.statistics.ProductTurnoverAdapter;

import app.dialogs.BaseThemedActivity;

import app.db.DbManager;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ServerTimeSync;

import app.model.Cashbox;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.LicenseManager;
import app.model.Product;
import app.model.ProductGroup;
import app.model.RecordType;
import app.model.Setting;
import app.model.User;
import app.model.UserGroup;

import app.receipts.ProductTurnoverReport;
import app.receipts.Report;

import app.ui2.DefaultActionDialog;
import app.ui2.UiUtils;

import app.util.Utility;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import printing.PdfPrintTask;
import printing.PrintTask;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

public class ProductsTurnoverActivity extends BaseThemedActivity {

    // Incremented on every reload. Only the reload started last may set the displayed data.
    private int loadGeneration = 0;

    private ButtonWithScaledImage closeBtn;
    private ButtonWithScaledImage printBtn;
    private ButtonWithScaledImage sendBtn;
    private ButtonWithScaledImage exportBtn;
    private ButtonWithScaledImage quantityLabel;
    private ButtonWithScaledImage productLabel;
    private ButtonWithScaledImage amountNetLabel;
    private ButtonWithScaledImage amountGrossLabel;
    private ButtonWithScaledImage taxLabel;

    private ListView dataListView;
    private ListViewWithoutSlider taxListView;
    private TextView messageTextView;
    private FilterSelectionBox filterBox;

    private TextView amountNetTotalLabel, amountNetTotal, amountGrossTotal;

    /**
     * Last report shown on screen; it stays null until the first load completes, so print and send
     * do nothing before then. It is replaced only in showTurnover, so while a newer load is still
     * running, print and send use the previous report.
     */
    private ProductTurnoverReport turnoverData;

    /**
     * Read from the "mode" intent extra: 1 is monthly, 2 is yearly, and 0 or any other value falls
     * into the switch's default branch. buildMessage adds its "period not ended" note only for 1
     * and 2.
     */
    private int reportMode = 0;
    /**
     * Passed to the list adapter on every load; the product header sets it to true and each
     * numeric header sets it to false.
     */
    private boolean showGroups = true;
    /**
     * Both stay null until onCreate applies the default PRODUCT_TEXT ascending sort. Every later
     * report is built with them.
     */
    private Report.SortOrder sortOrder = null;
    private ProductTurnoverReport.TurnoverSortField sortColumn = null;

    private void onCloseBtnClick(View v) {
        // When hideKeyboard returns true, the activity is not finished here.
        if(this.hideKeyboard(true))
            return;
        finish();
    }

    private void onPrintBtnClick(View v) {
        // Prints exactly the report that is on screen, with the parameters from buildPrintParams.
        if(turnoverData != null) {
            PrintTask.startPrintWithParams(this, turnoverData, buildPrintParams());
        }
    }

    private void onSendBtnClick(View v) {
        if(turnoverData != null) {
            PdfPrintTask.showPdfPrintWithParams(this, turnoverData, buildPrintParams());
        }
    }

    private void onExportBtnClick(View v) {
        // Mode 1 is passed to the import/export screen. The export button is visible only in
        // edition 2 with license version 4.0 or later on a non-tablet.
        final Intent exportIntent = new Intent(this, ExImportActivity.class);
        exportIntent.putExtra("mode", 1);
        this.startActivity(exportIntent);
    }

    /**
     * Ermittelt alle Parameter für den Ausdruck zusammen.
     *
     * @return Alle Druckparameter in einem Objekt.
     */
    private PrintDataMap buildPrintParams() {
        PrintDataMap printParams = new PrintDataMap();
        printParams.put(PrintDataMap.PrintDataKey.INT_REPORT_MODE, reportMode);
        // The info text uses the same edition check as the on-screen message, so printouts carry
        // the same notes the screen shows. buildMessage reads turnoverData, which both callers
        // have already checked is non-null.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0) {
            String message = buildMessage();
            printParams.put(PrintDataMap.PrintDataKey.STRING_INFO_TEXT, message);
        }
        return printParams;
    }

    public void onAmountNetHeaderClick(View v) {
        // showGroups is set before applySortHeader triggers the reload, so the new adapter data
        // uses the right grouping. Only the product-text sort shows groups.
        showGroups = false;
        applySortHeader(amountNetLabel, ProductTurnoverReport.TurnoverSortField.AMOUNT_NET, true);
    }

    public void onAmountGrossHeaderClick(View v) {
        showGroups = false;
        applySortHeader(amountGrossLabel, ProductTurnoverReport.TurnoverSortField.AMOUNT_GROSS, true);
    }

    public void onTaxHeaderClick(View v) {
        showGroups = false;
        applySortHeader(taxLabel, ProductTurnoverReport.TurnoverSortField.TAX, true);
    }

    public void onQuantityHeaderClick(View v) {
        showGroups = false;
        applySortHeader(quantityLabel, ProductTurnoverReport.TurnoverSortField.QUANTITY, true);
    }

    public void onProductHeaderClick(View v) {
        showGroups = true;
        applySortHeader(productLabel, ProductTurnoverReport.TurnoverSortField.PRODUCT_TEXT, true);
    }

    /**
     * Clicking the active column only flips the order. Choosing a new column starts at ASC, clears
     * the underline and arrow from all five headers and underlines the chosen one. Example:
     * quantity clicked twice gives QUANTITY ASC with the up arrow, then QUANTITY DESC with the
     * down arrow. onCreate passes reload=false because the filters are not set up yet and onResume
     * reloads anyway.
     */
    private void applySortHeader(ButtonWithScaledImage btn, ProductTurnoverReport.TurnoverSortField columnName, boolean reload) {
        if(sortColumn == columnName)
            toggleSortOrder();
        else {
            sortColumn = columnName;
            sortOrder = Report.SortOrder.ASC;

            quantityLabel.setTextUnderline(false);
            productLabel.setTextUnderline(false);
            amountNetLabel.setTextUnderline(false);
            amountGrossLabel.setTextUnderline(false);
            taxLabel.setTextUnderline(false);

            quantityLabel.setDrawable(null);
            productLabel.setDrawable(null);
            amountNetLabel.setDrawable(null);
            amountGrossLabel.setDrawable(null);
            taxLabel.setDrawable(null);

            btn.setTextUnderline(true);
        }

        // The arrow is set in both branches, so a toggle on the same column updates its icon
        // without touching the other headers.
        int drawableId = sortOrder == Report.SortOrder.ASC ? R.drawable.up : R.drawable.down;
        btn.setDrawable(UiUtils.getDrawable(this, drawableId));

        if(reload)
            reload(true);
    }

    private void toggleSortOrder() {
        if(sortOrder == Report.SortOrder.ASC)
            sortOrder = Report.SortOrder.DESC;
        else
            sortOrder = Report.SortOrder.ASC;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_statistics_productturnover);

        messageTextView = findViewById(R.id.messageTextView);
        final TextView titleTextView = findViewById(R.id.titleTextView);
        dataListView = findViewById(R.id.dataListView);
        taxListView = findViewById(R.id.taxListView);
        filterBox = findViewById(R.id.filterBox);
        amountNetTotalLabel = findViewById(R.id.amountNetTotalLabel);
        amountNetTotal = findViewById(R.id.amountNetTotal);
        amountGrossTotal = findViewById(R.id.amountGrossTotal);
        closeBtn = findViewById(R.id.closeBtn);
        printBtn = findViewById(R.id.printBtn);
        sendBtn = findViewById(R.id.sendBtn);
        exportBtn = findViewById(R.id.exportBtn);
        quantityLabel = findViewById(R.id.quantityLabel);
        productLabel = findViewById(R.id.productLabel);
        amountNetLabel = findViewById(R.id.amountNetLabel);
        amountGrossLabel = findViewById(R.id.amountGrossLabel);
        taxLabel = findViewById(R.id.taxLabel);

        quantityLabel.setOnClickListener(this::onQuantityHeaderClick);
        productLabel.setOnClickListener(this::onProductHeaderClick);
        amountNetLabel.setOnClickListener(this::onAmountNetHeaderClick);
        amountGrossLabel.setOnClickListener(this::onAmountGrossHeaderClick);
        taxLabel.setOnClickListener(this::onTaxHeaderClick);

        closeBtn.setOnClickListener(v -> onCloseBtnClick(v));
        printBtn.setOnClickListener(v -> onPrintBtnClick(v));
        sendBtn.setOnClickListener(v -> onSendBtnClick(v));
        exportBtn.setOnClickListener(v -> onExportBtnClick(v));

        // Sortierung - Grundeinstellung auf Produkttext
        applySortHeader(productLabel, ProductTurnoverReport.TurnoverSortField.PRODUCT_TEXT, false);

        // Standard-Filter auslesen
        reportMode = getIntent().getIntExtra("mode", 0);

        // One cashbox list serves all three modes; the current cashbox is preselected as the
        // initial cashbox filter.
        final List<Cashbox> cashboxChoices = Cashbox.collectCashboxNames(true, true);
        // The default branch covers mode 0 and any unexpected mode value, and it is the only
        // branch with product, customer and user filters.
        switch(reportMode) {
            default:
                titleTextView.setText(getString(R.string.lbl_statisticsProductTurnover));

                String lastInterval = getIntent().getStringExtra("dateInterval");
                DateInterval actIntervalValue = DateInterval.THIS_MONTH;
                // The interval is matched by enum constant name. A missing extra, or a string that
                // matches no constant, leaves THIS_MONTH selected.
                if(lastInterval != null) {
                    for(final DateInterval enumValue : DateInterval.values()) {
                        if(enumValue.name().equals(lastInterval)) {
                            actIntervalValue = enumValue;
                        }
                    }
                }
                filterBox.updateDateIntervalPicker(true, 0, true, actIntervalValue);
                filterBox.setDateIntervalChangedListener(this::onDateIntervalChanged);

                filterBox.addFilterWithSelection(RecordType.CASHBOX, cashboxChoices, false, Cashbox.findCurrentCashbox(cashboxChoices), this::onCashboxChanged);
                final List<ProductGroup> productGroupsList = ProductGroup.getAll();
                Collections.sort(productGroupsList, new ProductGroup.ProductGroupComparator());
                filterBox.addFilter(RecordType.PRODUCTGROUP, productGroupsList, this::onProductGroupChanged);
                final List<Product> productsList = Product.getVisibleSorted();
                // -1 means no preselection, so the filter starts empty. The customer and user
                // filters below follow the same pattern.
                long productId = getIntent().getLongExtra("productID", -1);
                final Product product = (productId != -1 ? Product.getById(productId) : null);
                filterBox.addFilterWithSelection(RecordType.PRODUCT, productsList, false, product, this::onProductChanged);
                // Customer filters appear in editions 1 and 2. User filters need edition 2 plus
                // the user-management feature.
                if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 1 || LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
                    final List<CustomerGroup> customerGroupsList = CustomerGroup.getAll();
                    Collections.sort(customerGroupsList, new CustomerGroup.SortOrderComparator());
                    filterBox.addFilter(RecordType.CUSTOMERGROUP, customerGroupsList, this::onCustomerGroupChanged);
                    final List<Customer> customersList = Customer.getAll();
                    Collections.sort(customersList, new Customer.GroupSortComparator());
                    long customerId = getIntent().getLongExtra("customerID", -1);
                    final Customer customer = (customerId != -1 ? Customer.findById(customerId) : null);
                    filterBox.addFilterWithSelection(RecordType.CUSTOMER, customersList, false, customer, this::onCustomerChanged);
                }

                if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
                        && LicenseManager.hasFeature(LicenseManager.Feature.USER_MANAGEMENT)) {
                    final List<UserGroup> userGroupsList = UserGroup.getAll();
                    Collections.sort(userGroupsList, new UserGroup.UserGroupComparator());
                    filterBox.addFilter(RecordType.USERGROUP, userGroupsList, this::onUserGroupChanged);
                    final List<User> userList = User.getAll();
                    Collections.sort(userList, User.userOrder);
                    long userId = getIntent().getLongExtra("userID", -1);
                    final User user = (userId != -1 ? User.findById(userId) : null);
                    filterBox.addFilterWithSelection(RecordType.USER, userList, false, user, this::onUserChanged);
                }
                break;

            // Monthly and yearly modes offer only the period and cashbox filters. Their listeners
            // differ from the default mode's, but all of them just reload.
            case 1:
                titleTextView.setText(getString(R.string.lbl_statisticsProductTurnoverMonthly));
                filterBox.updateDateIntervalPicker(true, 2, false, null);
                filterBox.setDateIntervalChangedListener(this::onMonthlyIntervalChanged);

                filterBox.addFilterWithSelection(RecordType.CASHBOX, cashboxChoices, false, Cashbox.findCurrentCashbox(cashboxChoices), this::onMonthlyCashboxChanged);
                break;

            case 2:
                titleTextView.setText(getString(R.string.lbl_statisticsProductTurnoverYearly));
                filterBox.updateDateIntervalPicker(true, 1, false, null);
                filterBox.setDateIntervalChangedListener(this::onYearlyIntervalChanged);

                filterBox.addFilterWithSelection(RecordType.CASHBOX, cashboxChoices, false, Cashbox.findCurrentCashbox(cashboxChoices), this::onYearlyCashboxChanged);
                break;
        }
    }

    // +++++++++++++++++++++ ServiceSync Callback ++++++++++++++++++++++++++++++++++++
    private final ServiceSyncHelper.OnSyncFinishedListener syncListener = this::onSyncFinished;
    private void onSyncFinished(ServiceSyncHelper.SyncPhase syncPhase) {
        // Only a successful sync refreshes the screen. The reload runs without the wait dialog,
        // and visibility is recomputed so it follows the current LicenseManager values.
        if(syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            updateButtonVisibility();
            reload(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before every reload that onResume triggers, so the report is rebuilt each time the
        // activity returns to the foreground.
        DbManager.postProcessData();
        updateButtonVisibility();
        reload(true);
        // The listener is registered here and removed in onPause, so sync-triggered reloads happen
        // only while the activity is in the foreground.
        ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
    }

    @Override
    protected void onPause() {
        ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
        super.onPause();
    }

    /**
     * Mode Monthly
     */
    private void onMonthlyIntervalChanged(DateInterval dateInterval) {
        reload(true);
    }

    private void onMonthlyCashboxChanged(List<Cashbox> selectedCashboxes) {
        reload(true);
    }

    /**
     * Mode Default
     */
    private void onUserGroupChanged(List<UserGroup> selectedUserGroups) {
        reload(true);
    }

    private void onUserChanged(List<User> selectedUsers) {
        reload(true);
    }

    /**
     * Mode Yearly
     */
    private void onYearlyIntervalChanged(DateInterval dateInterval) {
        reload(true);
    }

    private void onYearlyCashboxChanged(List<Cashbox> selectedCashboxes) {
        reload(true);
    }

    /**
     * Mode Default
     */
    private void onDateIntervalChanged(DateInterval selectedInterval) {
        reload(true);
    }

    private void onCashboxChanged(List<Cashbox> selectedCashboxes) {
        reload(true);
    }

    private void onProductGroupChanged(List<ProductGroup> selectedProductGroups) {
        reload(true);
    }

    private void onProductChanged(List<Product> selectedProducts) {
        reload(true);
    }

    private void onCustomerGroupChanged(List<CustomerGroup> selectedCustomerGroups) {
        reload(true);
    }

    private void onCustomerChanged(List<Customer> selectedCustomers) {
        reload(true);
    }

    /**
     * Methode wird von allen Filter-Callbacks angesprungen.
     */
    private void reload(boolean showReloadDialog) {
        final DefaultActionDialog progressDialog;
        // The wait dialog is requested to appear after 500 ms. It is dismissed on both callback
        // paths, whether the result is shown or dropped.
        if(showReloadDialog) {
            progressDialog = new DefaultActionDialog(this);
            progressDialog.setTitle(R.string.lbl_wait);
            progressDialog.dismissAfterDelay(0);
            progressDialog.showProgressBar(false);
            progressDialog.showSpinner(true);
            progressDialog.showAfterDelay(500L);
        } else {
            progressDialog = null;
        }

        // Adapters are created on the first reload and reused afterwards. showTurnover casts them
        // back to their concrete types.
        if(dataListView.getAdapter() == null) {
            dataListView.setAdapter(new ProductTurnoverAdapter(this));
        }

        if(taxListView.getAdapter() == null) {
            taxListView.setAdapter(new ProductTaxTurnoverAdapter(this));
        }

        // The report captures the filter selection and sort state at this moment, so filter
        // changes made during loading need their own reload.
        final ProductTurnoverReport turnover = new ProductTurnoverReport(
                filterBox.getSelectedDateInterval(),
                filterBox.getSelectedEntities(),
                sortColumn,
                sortOrder
        );

        final TurnoverLoader loader = new TurnoverLoader(turnover);
        // Example: reload A gets generation 1, then reload B gets 2. If A finishes last, 1 != 2,
        // so its result is discarded and only its dialog is closed. The counter is read and
        // written only here and in the callback.
        final int generation = ++loadGeneration;
        loader.addCallback((successful, result) -> {
            if (generation == loadGeneration) {
                onTurnoverCalculated(progressDialog, successful, (ProductTurnoverReport)result);
            } else if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
        loader.execute();
    }

    private void onTurnoverCalculated(DefaultActionDialog progressDialog, boolean successful, ProductTurnoverReport turnover) {
        showTurnover(turnover, progressDialog);
    }

    private void showTurnover(ProductTurnoverReport turnover, DefaultActionDialog progressDialog) {
        // This must be assigned first, because buildMessage below reads turnoverData.
        this.turnoverData = turnover;

        ((ProductTurnoverAdapter)dataListView.getAdapter()).setData(turnoverData.getRows(), showGroups);

        ((ProductTaxTurnoverAdapter)taxListView.getAdapter()).updateData(turnoverData.getRows());

        messageTextView.setVisibility(View.GONE);
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0) {
            String message = buildMessage();
            if(message.length() > 0) {
                messageTextView.setText(message);
                messageTextView.setVisibility(View.VISIBLE);
            }
        }

        // Totals are summed from the rows as doubles and then rounded to two decimals, with the
        // CURRENCY setting appended. Example: gross rows of 3.50 and 2.25 show as 5.75 followed by
        // the currency. Empty rows show 0.
        double turnoverNet = 0;
        double turnoverGross = 0;
        int scale = 2;
        for(ProductTurnoverReport.TurnoverRow turnoverRow : turnoverData.getRows()) {
            turnoverNet += turnoverRow.amountNet;
            turnoverGross += turnoverRow.amountGross;
        }
        DecimalFormat format = Utility.TWO_DECIMAL_FORMAT;
        String amountNetString = Utility.formatRounded(turnoverNet, scale, format) + " " + Setting.CURRENCY.getValue();
        amountNetTotal.setText(amountNetString);
        String amountGrossString = Utility.formatRounded(turnoverGross, scale, format) + " " + Setting.CURRENCY.getValue();
        amountGrossTotal.setText(amountGrossString);

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Joins the notes with single spaces and returns an empty string when none apply, in which
     * case showTurnover leaves the message hidden. Example: no rows and 2 open receipts give the
     * no-data text, a space, then the open-receipt text with "$1" replaced by "2".
     */
    private String buildMessage() {
        String message = "";
        if(turnoverData.getRows().isEmpty()) {
            message += ContextManager.getString(this, R.string.lbl_noData);
        }

        long openReceiptCount = turnoverData.getOpenReceiptCount();
        long unclosedReceiptCount = turnoverData.getUnclosedReceiptCount();

        if(openReceiptCount > 0) {
            message += (message.length() > 0 ? " " : "") + getString(R.string.txt_openReceiptsExist).replace("$1", Long.toString(openReceiptCount));
        }
        if(unclosedReceiptCount > 0) {
            message += (message.length() > 0 ? " " : "") + getString(R.string.txt_nonClosedReceiptsExist).replace("$1", Long.toString(unclosedReceiptCount));
        }
        // If the selected interval ends after the current client time, monthly and yearly modes
        // say the period is still running; the default mode adds nothing here.
        if(ServerTimeSync.getClientTime().isBefore(filterBox.getSelectedDateInterval().getInterval().getEnd())) {
            switch(reportMode) {
                case 1:
                    message += (message.length() > 0 ? " " : "") + getString(R.string.txt_monthNotEnded);
                    break;
                case 2:
                    message += (message.length() > 0 ? " " : "") + getString(R.string.txt_yearNotEnded);
                    break;
            }
        }
        return message;
    }

    private void updateButtonVisibility() {
        // Print is hidden in edition 0. Send and export start hidden and are shown only by the
        // edition 2, version 4.0 branch below.
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 0) {
            printBtn.setVisibility(View.GONE);
        } else {
            printBtn.setVisibility(View.VISIBLE);
        }

        sendBtn.setVisibility(View.GONE);
        exportBtn.setVisibility(View.GONE);
        if(LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
            amountNetLabel.setVisibility(View.VISIBLE);
            taxLabel.setVisibility(View.VISIBLE);
            taxListView.setVisibility(View.VISIBLE);
            amountNetTotalLabel.setVisibility(View.VISIBLE);
            amountNetTotal.setVisibility(View.VISIBLE);

            if (LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
                sendBtn.setVisibility(View.VISIBLE);
                // On tablets the button texts are removed, and export stays hidden. Other devices
                // get text labels and the export button.
                if (isTablet()) {
                    closeBtn.setText(null);
                    printBtn.setText(null);
                    sendBtn.setText(null);
                } else {
                    closeBtn.setText(R.string.lbl_close);
                    printBtn.setText(R.string.lbl_print);
                    sendBtn.setText(R.string.lbl_send);
                    exportBtn.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Outside edition 2, the net column, the tax list and the net total are hidden; only
            // gross amounts remain visible.
            amountNetLabel.setVisibility(View.GONE);
            taxLabel.setVisibility(View.GONE);
            taxListView.setVisibility(View.GONE);
            amountNetTotalLabel.setVisibility(View.GONE);
            amountNetTotal.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it holds no reference to the activity. It fills the rows of the report it was
     * given and returns that same object to the callback registered in reload.
     */
    private static class TurnoverLoader extends BaseAsyncTask<ProductTurnoverReport> {
        private final ProductTurnoverReport turnover;

        private TurnoverLoader(ProductTurnoverReport turnover) {
            this.turnover = turnover;
        }

        @Override
        protected ProductTurnoverReport compute() {
            turnover.loadRows();
            return turnover;
        }
    }
}
