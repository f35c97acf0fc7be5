/*
 * Shows a filterable, sortable list of customer credit balances with a total and a row count, and
 * lets the user print it, send it as a PDF, or open one customer's receipts. Filter changes,
 * search text, header clicks, the zero-amount switch, onResume and successful syncs all lead to
 * reload. reload builds a CreditOverviewReport from the current filter, search and sort state and
 * loads it in a CreditDataTask. Only the newest load's callback reaches onDataLoaded, which stores
 * the report in overview for print and send and fills the grid and totals.
 */
package com.brideto.cashbox.view.statistics.credits;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.adapters.ScaleDisplayHelper;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.db.DbManager;
import printing.PdfPrintTask;
import printing.PrintTask;
import app.dialogs.BaseThemedActivity;
import app.model.BaseEntity;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Setting;
import app.receipts.CreditOverviewReport;
import app.receipts.Report;
import app.ui2.DefaultActionDialog;
import app.ui2.UiUtils;
import app.util.Utility;

import java.util.Collections;
import java.util.List;

public class CreditOverviewActivity extends BaseThemedActivity {

    /**
     * Last report put on screen; it stays null until the first load finishes, so print and send
     * check it before use.
     */
    private CreditOverviewReport overview;
    // Incremented on every load. Only the load started last may set the displayed data.
    private int loadGeneration = 0;

    /**
     * Both start null, so the first sortBy call from onCreate always takes the new-column branch
     * and sets ascending order.
     */
    private Report.SortOrder sortOrder = null;
    private CreditOverviewReport.CreditSortField sortColumn = null;
    /**
     * Starts false; it is passed into every report and is changed only by the filter box switch.
     */
    private boolean showZeroAmounts;

    private FilterSelectionBox filterBox;
    private GridView dataListView;

    private TextView netTotalLabel;
    private TextView netTotal;
    private TextView countTotalLabel;
    private TextView countTotal;
    private ButtonWithScaledImage customerNameButton;
    private ButtonWithScaledImage amountButton;
    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage printButton;
    private ButtonWithScaledImage sendButton;

    /**
     * Kept in a field so that onPause removes the same listener object that onResume registered; a
     * method reference written at each call site could yield a different object.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener networkListener = this::onSyncEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_creditoverview);

        filterBox = findViewById(R.id.filterBox);
        dataListView = findViewById(R.id.dataListView);

        netTotalLabel = findViewById(R.id.amountNetTotalLabel);
        netTotal = findViewById(R.id.amountNetTotal);
        countTotalLabel = findViewById(R.id.countTotalLabel);
        countTotal = findViewById(R.id.countTotal);
        closeButton = findViewById(R.id.closeBtn);
        printButton = findViewById(R.id.printBtn);
        sendButton = findViewById(R.id.sendBtn);

        customerNameButton = findViewById(R.id.customerNameLabel);
        amountButton = findViewById(R.id.amountLabel);

        customerNameButton.setOnClickListener(this::onCustomerNameHeaderClick);
        amountButton.setOnClickListener(this::onAmountHeaderClick);

        closeButton.setOnClickListener(this::onCloseBtnClick);
        printButton.setOnClickListener(this::onPrintBtnClick);
        sendButton.setOnClickListener(this::onSendBtnClick);

        // Sets the starting sort without reloading, because onResume loads the data right after
        // creation. With sortColumn still null this picks NUMBER ascending and marks the
        // customer-name header.
        sortBy(customerNameButton, CreditOverviewReport.CreditSortField.NUMBER, false);

        filterBox.setSearchFieldVisible(true);
        filterBox.setSearchFieldUpdateListener(this::onSearchFieldChanged);

        List<CustomerGroup> customerGroups = CustomerGroup.getAll();
        Collections.sort(customerGroups, new CustomerGroup.SortOrderComparator());
        filterBox.addFilter(RecordType.CUSTOMERGROUP, customerGroups, this::onCustomerGroupChanged);

        List<Customer> customers = Customer.getAll();
        Collections.sort(customers, new Customer.GroupSortComparator());
        // A caller may preselect a customer with the customerID extra; the default -1 means no
        // extra, and the filter then starts with no selection.
        long customerID = getIntent().getLongExtra("customerID", -1L);
        Customer customerDefaultSelection = null;
        if(customerID != -1L) {
            customerDefaultSelection = Customer.findById(customerID);
        }
        filterBox.addFilterWithSelection(RecordType.CUSTOMER, customers, false, customerDefaultSelection, this::onCustomerChanged);

        // Only products of type CUSTOMER_CREDIT are offered; the productID extra preselects one in
        // the same way as customerID.
        List<Product> products = Product.getByProductType(Product.ProductType.CUSTOMER_CREDIT);
        long productID = getIntent().getLongExtra("productID", -1L);
        Product productDefaultSelection = null;
        if(productID != -1L) {
            productDefaultSelection = Product.getById(productID);
        }
        filterBox.addFilterWithSelection(RecordType.PRODUCT, products, false, productDefaultSelection, this::onProductChanged);

        // The switch starts in the state of showZeroAmounts, which is false at this point.
        filterBox.addSwitch(ContextManager.getString(this, R.string.lbl_showZeroAmountEntries), showZeroAmounts, this::onShowZeroAmountChanged);

        dataListView.setOnItemClickListener(this::onItemClick);
        // The adapter starts with no data; onDataLoaded casts it back to ScaleDisplayHelper, so
        // installing another adapter type breaks loading.
        dataListView.setAdapter(new ScaleDisplayHelper(this));
    }


    @Override
    protected void onPause() {
        // Removed before super.onPause, so sync results reach this screen only between onResume
        // and onPause.
        ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DbManager.postProcessData();
        updateButtons();
        reload(true);

        ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);
    }

    private void updateButtons() {
        // Totals, print and send are shown only when the edition feature level equals 2 and the
        // licensed version is at least 4.0; otherwise they are GONE and take no layout space. Also
        // called after each successful sync, so visibility follows the current license state.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
            netTotalLabel.setVisibility(View.VISIBLE);
            netTotal.setVisibility(View.VISIBLE);
            countTotalLabel.setVisibility(View.VISIBLE);
            countTotal.setVisibility(View.VISIBLE);
            printButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            netTotalLabel.setVisibility(View.GONE);
            netTotal.setVisibility(View.GONE);
            countTotalLabel.setVisibility(View.GONE);
            countTotal.setVisibility(View.GONE);
            printButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
        // On tablets the buttons have no text; on other devices they get their text labels.
        if (isTablet()) {
            closeButton.setText(null);
            printButton.setText(null);
            sendButton.setText(null);
        } else {
            closeButton.setText(R.string.lbl_close);
            printButton.setText(R.string.lbl_print);
            sendButton.setText(R.string.lbl_send);
        }
    }

    private void onCustomerNameHeaderClick(View view) {
        sortBy(customerNameButton, CreditOverviewReport.CreditSortField.NUMBER, true);
    }

    private void onAmountHeaderClick(View view) {
        sortBy(amountButton, CreditOverviewReport.CreditSortField.AMOUNT, true);
    }

    /**
     * Clicking the active column's header flips the order. Clicking another header switches to
     * that column in ascending order, clears the underline and arrow from both headers and
     * underlines the new one. Example: sorted by NUMBER ascending, a tap on the amount header
     * gives AMOUNT ascending with an up arrow, and a second tap gives AMOUNT descending with a
     * down arrow.
     */
    private void sortBy(ButtonWithScaledImage button, CreditOverviewReport.CreditSortField newSortColumn, boolean reload) {
        if (sortColumn == newSortColumn) {
            toggleSortOrder();
        } else {
            sortColumn = newSortColumn;
            sortOrder = Report.SortOrder.ASC;

            customerNameButton.setTextUnderline(false);
            amountButton.setTextUnderline(false);
            customerNameButton.setDrawable(null);
            amountButton.setDrawable(null);

            button.setTextUnderline(true);
        }
        // Set in both branches, because a toggle keeps the same button, whose old arrow must
        // change direction.
        button.setDrawable(UiUtils.getDrawable(this,sortOrder == Report.SortOrder.ASC ? R.drawable.up : R.drawable.down));

        if (reload) {
            reload(true);
        }
    }

    private void toggleSortOrder() {
        sortOrder = sortOrder == Report.SortOrder.ASC ? Report.SortOrder.DESC : Report.SortOrder.ASC;
    }

    /**
     * Copies the search text, the selected filter entities, the zero-amount flag and the sort
     * state into a new report before the task starts. A UI change after this point does not alter
     * a load already running; it calls reload again instead.
     */
    private void reload(final boolean displayProgressDialog) {
        final DefaultActionDialog dialog;
        // User-triggered loads pass true; the reload after a sync passes false and runs without a
        // dialog.
        if (displayProgressDialog) {
            dialog = new DefaultActionDialog(this);
            dialog.setTitle(R.string.lbl_wait);
            dialog.dismissAfterDelay(0);
            dialog.showProgressBar(false);
            dialog.showSpinner(true);
            dialog.showAfterDelay(500L);
        } else {
            dialog = null;
        }

        List<BaseEntity> selectedEntities = filterBox.getSelectedEntities();
        CreditOverviewReport creditOverview = new CreditOverviewReport(filterBox.getSearchFieldContent(), selectedEntities, showZeroAmounts, sortColumn, sortOrder);

        BaseAsyncTask<CreditOverviewReport> task = new CreditDataTask(creditOverview);
        // Example: two quick filter changes start loads 1 and 2. If load 1 finishes last, its
        // callback sees 1 != 2 and only dismisses its own dialog, so the older result never
        // overwrites the newer one.
        final int generation = ++loadGeneration;
        task.addCallback((success, result) -> {
            if (generation == loadGeneration) {
                onDataLoaded(dialog, success, (CreditOverviewReport) result);
            } else if (dialog != null) {
                dialog.dismiss();
            }
        });
        task.execute();
    }

    /**
     * Stores the report for print and send, gives its rows to the grid, and shows the total
     * rounded to two decimals followed by the currency setting, plus the number of rows; for
     * example, 3 rows show "3".
     */
    private void onDataLoaded(DefaultActionDialog dialog, boolean success, CreditOverviewReport data) {
        overview = data;
        ((ScaleDisplayHelper) dataListView.getAdapter()).setData(overview.getRows());

        netTotal.setText(Utility.formatRounded(data.getTotal(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        countTotal.setText(Integer.toString(data.getRows().size()));

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity; it only runs the load on the
     * report built in reload.
     */
    private static class CreditDataTask extends BaseAsyncTask<CreditOverviewReport> {

        private final CreditOverviewReport data;

        @Override
        protected CreditOverviewReport compute() {
            // Fills the same report object that reload created, which then reaches the callback as
            // the result.
            data.loadEntries();
            return data;
        }

        private CreditDataTask(CreditOverviewReport receivedData) {
            data = receivedData;
        }
    }

    private void onSearchFieldChanged() {
        reload(true);
    }

    private void onCustomerGroupChanged(List<CustomerGroup> customerGroupItems) {
        reload(true);
    }

    private void onCustomerChanged(List<Customer> customerItems) {
        reload(true);
    }

    private void onProductChanged(List<Product> productItems) {
        reload(true);
    }

    private void onShowZeroAmountChanged(CompoundButton compoundButton, boolean checked) {
        showZeroAmounts = checked;
        reload(true);
    }

    private void onCloseBtnClick(View view) {
        // When hideKeyboard(true) returns true the tap ends here and the screen stays open;
        // another tap is needed to finish.
        if (!hideKeyboard(true)) {
            finish();
        }
    }

    private void onPrintBtnClick(View view) {
        if(overview != null) {
            PrintTask.startPrint(this, overview);
        }
    }

    private void onSendBtnClick(View view) {
        if(overview != null) {
            PdfPrintTask.showPdfPrint(this, overview);
        }
    }

    private void onSyncEvent(ServiceSyncHelper.SyncPhase syncPhase) {
        // Only a successful sync refreshes the screen: button visibility first, then a reload
        // without a progress dialog.
        if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            updateButtons();
            reload(false);
        }
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked row's CreditEntry supplies the customer id, which is passed to
        // ReceiptsSelectionActivity under the key balanceID.
        CreditOverviewReport.CreditEntry creditEntry = (CreditOverviewReport.CreditEntry) dataListView.getAdapter().getItem(position);
        Intent nextIntent = new Intent(this.asBaseActivity(), ReceiptsSelectionActivity.class);
        nextIntent.putExtra("balanceID", creditEntry.customer.getId());
        startActivity(nextIntent);
    }
}
