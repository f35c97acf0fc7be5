/*
 * Shows revenue, expense and profit rows for a chosen date interval, sortable by five column
 * headers, with three totals and printing or PDF sending of the loaded report. Date interval
 * changes, header clicks, onResume and successful syncs all call reload. reload passes the
 * interval and sort state to a ProfitDataTask, which builds and loads a ProfitReport. Only the
 * newest load's callback reaches onDataLoaded, which stores the report in statistic and fills the
 * adapter and the three total fields.
 */
package com.brideto.cashbox.view.statistics.profit;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.DateInterval;
import app.db.DbManager;
import printing.PdfPrintTask;
import printing.PrintTask;
import app.dialogs.BaseThemedActivity;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.TaxModes;
import app.receipts.ProfitReport;
import app.receipts.Report;
import app.statistics.adapter.ProfitListAdapter;
import app.ui2.DefaultActionDialog;
import app.ui2.UiUtils;
import app.util.Utility;

public class ProfitStatisticActivity extends BaseThemedActivity {

    /**
     * Taken from the picker in onCreate so the first reload in onResume has an interval; replaced
     * on each picker change.
     */
    private DateInterval dateInterval;

    /**
     * Both start null, so the first sortBy call from onCreate takes the new-column branch and
     * picks PRODUCT_TEXT ascending.
     */
    private Report.SortOrder sortOrder = null;
    private ProfitReport.ProfitSortColumn sortColumn = null;

    /**
     * Last report put on screen; it stays null until the first load finishes, so print and send
     * check it first.
     */
    private ProfitReport statistic;
    // Incremented on every load. Only the load started last may set the displayed data.
    private int loadGeneration = 0;

    private TextView revenueSum;
    private TextView expenseSum;
    private TextView profitSum;
    private ButtonWithScaledImage quantityButton;
    private ButtonWithScaledImage productButton;
    private ButtonWithScaledImage revenuePriceSumButton;
    private ButtonWithScaledImage expensePriceSumButton;
    private ButtonWithScaledImage profitPriceSumButton;
    private ButtonWithScaledImage closeButton;
    private ButtonWithScaledImage printButton;
    private ButtonWithScaledImage sendButton;
    
    /**
     * Kept in a field because onDataLoaded passes each new report to it together with the detail
     * flag.
     */
    private ProfitListAdapter adapter;


    /**
     * Kept in a field so that onPause removes the same listener object that onResume registered.
     */
    private final ServiceSyncHelper.OnSyncFinishedListener networkListener = this::onSyncEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics_profit);

        ListView statisticList = findViewById(R.id.profitListView);
        revenueSum = findViewById(R.id.revenueSum);
        expenseSum = findViewById(R.id.expenseSum);
        profitSum = findViewById(R.id.profitSum);
        quantityButton = findViewById(R.id.quantityLabel);
        productButton = findViewById(R.id.productLabel);
        revenuePriceSumButton = findViewById(R.id.revenuePriceSumLabel);
        expensePriceSumButton = findViewById(R.id.expensePriceSumLabel);
        profitPriceSumButton = findViewById(R.id.profitPriceSumLabel);
        closeButton = findViewById(R.id.closeBtn);
        printButton = findViewById(R.id.printBtn);
        sendButton = findViewById(R.id.sendBtn);

        DateIntervalPicker intervalSelectionView = findViewById(R.id.dateIntervalPicker);
        intervalSelectionView.setOnDateSelectionChangeListener(this::onDateIntervalChanged);
        dateInterval = intervalSelectionView.getDateInterval();

        // The tablet flag is fixed when the adapter is created and is not passed again later.
        adapter = new ProfitListAdapter(this, isTablet());
        statisticList.setAdapter(adapter);

        closeButton.setOnClickListener(this::onCloseBtnClick);
        printButton.setOnClickListener(this::onPrintBtnClick);
        sendButton.setOnClickListener(this::onSendBtnClick);
        quantityButton.setOnClickListener(this::onQuantityHeaderClick);
        productButton.setOnClickListener(this::onProductHeaderClick);
        revenuePriceSumButton.setOnClickListener(this::onRevenuePriceHeaderClick);
        expensePriceSumButton.setOnClickListener(this::onExpensePriceHeaderClick);
        profitPriceSumButton.setOnClickListener(this::onProfitPriceHeaderClick);

        // Sets the starting sort without reloading, because onResume loads the data right after
        // creation.
        sortBy(productButton, ProfitReport.ProfitSortColumn.PRODUCT_TEXT, false);
    }


    @Override
    protected void onPause() {
        ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DbManager.postProcessData();
        updateLabels();
        reload(true);

        ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);
    }

    private void updateLabels() {
        // Tax modes 1 and 2 add a second line with the net label under the revenue and expense
        // headers; other modes show the bare labels. This runs again on each resume and after each
        // successful sync.
        if (TaxModes.getTaxMode() == 1 ||
            TaxModes.getTaxMode() == 2) {
            revenuePriceSumButton.setText(getString(R.string.lbl_revenue) + "\n" + getString(R.string.lbl_cashNetLowerCase));
            expensePriceSumButton.setText(getString(R.string.lbl_expenses) + "\n" + getString(R.string.lbl_cashNetLowerCase));
        } else {
            revenuePriceSumButton.setText(getString(R.string.lbl_revenue));
            expensePriceSumButton.setText(getString(R.string.lbl_expenses));
        }

        // Print and send are shown only when the edition feature level equals 2 and the licensed
        // version is at least 4.0.
        if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2 &&
            LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
            printButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            printButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
        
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

    private void onProductHeaderClick(View view) {
        sortBy(productButton, ProfitReport.ProfitSortColumn.PRODUCT_TEXT, true);
    }

    private void onQuantityHeaderClick(View view) {
        sortBy(quantityButton, ProfitReport.ProfitSortColumn.QUANTITY, true);
    }

    private void onRevenuePriceHeaderClick(View view) {
        sortBy(revenuePriceSumButton, ProfitReport.ProfitSortColumn.REVENUE_NET, true);
    }

    private void onExpensePriceHeaderClick(View view) {
        sortBy(expensePriceSumButton, ProfitReport.ProfitSortColumn.EXPENSE_NET, true);
    }

    private void onProfitPriceHeaderClick(View view) {
        sortBy(profitPriceSumButton, ProfitReport.ProfitSortColumn.PROFIT, true);
    }

    /**
     * Clicking the active column's header flips the order. Clicking another header switches to
     * that column in ascending order and clears the underline and arrow from all five headers.
     * Example: sorted by PRODUCT_TEXT ascending, a tap on the quantity header gives QUANTITY
     * ascending with an up arrow, and a second tap gives QUANTITY descending with a down arrow.
     */
    private void sortBy(ButtonWithScaledImage button, ProfitReport.ProfitSortColumn newSortColumn, boolean reload) {
        if (sortColumn == newSortColumn) {
            toggleSortOrder();
        } else {
            sortColumn = newSortColumn;
            sortOrder = Report.SortOrder.ASC;

            quantityButton.setTextUnderline(false);
            productButton.setTextUnderline(false);
            revenuePriceSumButton.setTextUnderline(false);
            expensePriceSumButton.setTextUnderline(false);
            profitPriceSumButton.setTextUnderline(false);

            quantityButton.setDrawable(null);
            productButton.setDrawable(null);
            revenuePriceSumButton.setDrawable(null);
            expensePriceSumButton.setDrawable(null);
            profitPriceSumButton.setDrawable(null);

            button.setTextUnderline(true);
        }
        // Set in both branches, because a toggle keeps the same button, whose arrow must change
        // direction.
        button.setDrawable(UiUtils.getDrawable(this,sortOrder == Report.SortOrder.ASC ? R.drawable.up : R.drawable.down));

        if (reload) {
            reload(true);
        }
    }

    private void toggleSortOrder() {
        sortOrder = sortOrder == Report.SortOrder.ASC ? Report.SortOrder.DESC : Report.SortOrder.ASC;
    }

    private void reload(final boolean displayProgressDialog) {
        // Read now, not in the callback, so the adapter's detail mode matches the sort of this
        // request even if the user picks another header before it finishes. It is true only when
        // sorting by product text.
        final boolean showDetails = sortColumn == ProfitReport.ProfitSortColumn.PRODUCT_TEXT;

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

        // The task receives the current interval and sort values; ProfitSortColumn is passed where
        // Report.SortKey is expected.
        BaseAsyncTask<ProfitReport> task = new ProfitDataTask(dateInterval, sortColumn, sortOrder);
        final int generation = ++loadGeneration;
        task.addCallback((success, result) -> {
            // Example: loads 4 and 5 are running and load 4 finishes last; its callback sees 4 !=
            // 5 and only dismisses its own dialog.
            if (generation == loadGeneration) {
                onDataLoaded(showDetails, dialog, success, (ProfitReport) result);
            } else if (dialog != null) {
                dialog.dismiss();
            }
        });
        task.execute();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it carries only the three values
     * needed to build the report.
     */
    private static class ProfitDataTask extends BaseAsyncTask<ProfitReport> {
        private final DateInterval dateInterval;
        private final Report.SortKey sortColumn;
        private final Report.SortOrder sortOrder;

        @Override
        protected ProfitReport compute() {
            // Builds the report from the values captured in reload and loads its rows before
            // returning it to the callback.
            ProfitReport statistic = new ProfitReport(dateInterval, sortColumn, sortOrder);
            statistic.loadProfitRows();
            return statistic;
        }

        private ProfitDataTask(DateInterval dateInterval, Report.SortKey sortColumn, Report.SortOrder sortOrder) {
            this.dateInterval = dateInterval;
            this.sortColumn = sortColumn;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * Stores the report for print and send, passes it to the adapter with the detail flag, and
     * shows each total rounded to two decimals followed by the currency setting.
     */
    private void onDataLoaded(boolean showDetails, DefaultActionDialog dialog, boolean success, ProfitReport data) {
        statistic = data;
        adapter.setData(statistic, showDetails);

        revenueSum.setText(Utility.formatRounded(statistic.getTotalRevenue(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        expenseSum.setText(Utility.formatRounded(statistic.getTotalExpense(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
        profitSum.setText(Utility.formatRounded(statistic.getTotalProfit(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onDateIntervalChanged(DateInterval newDateInterval) {
        dateInterval = newDateInterval;
        // Each interval change starts a new load with a progress dialog; an older load still
        // running is discarded by the generation check.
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
        if(statistic != null) {
            PrintTask.startPrint(this, statistic);
        }
    }

    private void onSendBtnClick(View view) {
        if(statistic != null) {
            PdfPrintTask.showPdfPrint(this, statistic);
        }
    }

    private void onSyncEvent(ServiceSyncHelper.SyncPhase syncPhase) {
        // Only a successful sync refreshes the screen: labels and button visibility first, then a
        // reload without a progress dialog.
        if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
            updateLabels();
            reload(false);
        }
    }
}
