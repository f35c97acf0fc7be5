/*
 * Lists coupon products with a net total, a row count, a search/filter box, a zero-amount switch
 * and three sortable column headers. Every trigger (search text, filter selection, switch, header
 * click, resume, successful sync, return from coupon creation) goes through loadCoupons.
 * loadCoupons builds a CouponOverviewReport from the current filter and sort state and loads it in
 * a BaseAsyncTask. Each load gets a generation number, and only the newest load may display its
 * result, which also becomes currentResult for print and send. The sync listener is registered in
 * onResume and removed in onPause.
 */
package com.brideto.cashbox.view.statistics.coupons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.coupons.CouponCreateActivity;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.model.BaseEntity;
import app.model.RecordType;
import app.model.LicenseManager;
import app.model.Product;
import app.model.Setting;

import app.util.Utility;

import app.ui2.DefaultActionDialog;
import app.ui2.UiUtils;

import app.receipts.CouponOverviewReport;
import app.receipts.Report.SortOrder;

import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;

import app.db.DbManager;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import app.dialogs.BaseThemedActivity;

import printing.PdfPrintTask;
import printing.PrintTask;

import adapters.CouponListAdapter;

import java.util.List;

public class CouponOverviewActivity extends BaseThemedActivity {

  private FilterSelectionBox searchFilterBox;
  // Incremented on every load. Only the load started last may set the displayed data.
  private int loadGeneration = 0;

  private GridView couponGrid;
  private TextView amountNetTotalLabel;
  private TextView amountNetTotal;
  private TextView countTotalLabel;
  private TextView countTotal;
  private ButtonWithScaledImage closeButton;
  private ButtonWithScaledImage printButton;
  private ButtonWithScaledImage sendButton;
  private ButtonWithScaledImage exportButton;
  private ButtonWithScaledImage createButton;
  private ButtonWithScaledImage couponNumberHeader;
  private ButtonWithScaledImage validityHeader;
  private ButtonWithScaledImage amountHeader;

  private CouponOverviewReport currentResult;
  /**
   * Both sort fields stay null until onCreate calls updateSortHeader with NUMBER, which sets ASC.
   */
  private SortOrder sortOrder = null;
  private CouponOverviewReport.CouponSortField sortField = null;
  private boolean showZeroAmountEntries = false;

  /**
   * The listener is kept in a field so that onPause removes the same instance that onResume
   * registered.
   */
  private final ServiceSyncHelper.OnSyncFinishedListener networkListener = phase -> onSyncEvent(phase);

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Instanzmethoden
  /////////////////////////////////////////////////////////////////////////////////////////////////
  private void updateButtonVisibility() {
    int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
    // Totals, print and send appear only for edition 2 at license version 4.0 or higher. In every
    // other case they are hidden together with export. The create button is touched in neither
    // branch.
    if (edition == 2 && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
      amountNetTotalLabel.setVisibility(View.VISIBLE);
      amountNetTotal.setVisibility(View.VISIBLE);
      countTotalLabel.setVisibility(View.VISIBLE);
      countTotal.setVisibility(View.VISIBLE);
      printButton.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);

      // When isTablet() is true, the button captions are cleared and export is hidden.
      // Otherwise the captions are restored, because this method runs again on each resume and
      // sync.
      if (this.isTablet()) {
        closeButton.setText(null);
        printButton.setText(null);
        sendButton.setText(null);
        createButton.setText(null);
        exportButton.setVisibility(View.GONE);
      } else {
        closeButton.setText(R.string.lbl_close);
        printButton.setText(R.string.lbl_print);
        sendButton.setText(R.string.lbl_send);
        createButton.setText(R.string.lbl_create);
        exportButton.setVisibility(View.VISIBLE);
      }
    } else {
      amountNetTotalLabel.setVisibility(View.GONE);
      amountNetTotal.setVisibility(View.GONE);
      countTotalLabel.setVisibility(View.GONE);
      countTotal.setVisibility(View.GONE);
      printButton.setVisibility(View.GONE);
      sendButton.setVisibility(View.GONE);
      exportButton.setVisibility(View.GONE);
    }
  }

  /**
   * Clicking the current sort column only flips its direction. Clicking a new column sorts it
   * ascending, clears the underline and arrow on all three headers, and underlines the new one.
   * Example: NUMBER is preset ascending in onCreate, so the first click on the number header
   * switches to descending with a down arrow; a click on validity then switches to VALIDITY_DATE
   * ascending.
   */
  private void updateSortHeader(ButtonWithScaledImage button, CouponOverviewReport.CouponSortField sortField, boolean loadData) {
    if (this.sortField == sortField) {
      toggleSortDirection();
    } else {
      this.sortField = sortField;
      this.sortOrder = SortOrder.ASC;

      couponNumberHeader.setTextUnderline(false);
      validityHeader.setTextUnderline(false);
      amountHeader.setTextUnderline(false);
      couponNumberHeader.setDrawable(null);
      validityHeader.setDrawable(null);
      amountHeader.setDrawable(null);

      button.setTextUnderline(true);
    }
    // The arrow is set after the branch, so it reflects the direction in both the toggle and the
    // reset case.
    Drawable drawable = UiUtils.getDrawable(this, (sortOrder == SortOrder.ASC ? R.drawable.up : R.drawable.down));
    button.setDrawable(drawable);
    // onCreate passes false because onResume performs the first load right afterwards.
    if (loadData) {
      loadCoupons(true);
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Event-Handler
  /////////////////////////////////////////////////////////////////////////////////////////////////
  private void onSyncEvent(ServiceSyncHelper.SyncPhase phase) {
    // Only a successful sync reloads. It does so without a progress dialog, so background syncs
    // never pop up a wait dialog.
    if (phase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
      updateButtonVisibility();
      loadCoupons(false);
    }
  }

  private void reloadCoupons() {
    loadCoupons(true);
  }

  private void onEntitiesSelected(List<BaseEntity> selectedEntities) {
    loadCoupons(true);
  }

  private void onZeroAmountToggled(CompoundButton compoundButton, boolean isChecked) {
    // The switch state is stored before reloading because loadCoupons reads this field when it
    // builds the report.
    showZeroAmountEntries = isChecked;
    loadCoupons(true);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Hilfsfunktionen
  /////////////////////////////////////////////////////////////////////////////////////////////////
  private static class LoadCouponsTask extends BaseAsyncTask<CouponOverviewReport> {

    private final CouponOverviewReport report;

    @Override
    protected CouponOverviewReport compute() {
      report.loadEntries();
      return report;
    }

    private LoadCouponsTask(CouponOverviewReport report) {
      this.report = report;
    }
  }

  /**
   * The canceled flag is not read. The total is formatted to two decimals followed by the currency
   * setting, and the count is the number of report rows, so 3 rows show "3".
   */
  private void showCoupons(DefaultActionDialog progressDialog, boolean canceled, CouponOverviewReport resultValue) {
    currentResult = resultValue;
    ((CouponListAdapter) couponGrid.getAdapter()).setReport(currentResult);
    amountNetTotal.setText(Utility.formatRounded(resultValue.getTotal(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue());
    countTotal.setText(Integer.toString(resultValue.getRows().size()));
    // progressDialog is null when loading ran without a progress dialog.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  private void loadCoupons(boolean showProgressBar) {
    final DefaultActionDialog progressDialog;
    if (showProgressBar) {
      // The wait dialog shows a spinner instead of a progress bar and is requested with a 500 ms
      // delay. The load callback dismisses it.
      progressDialog = new DefaultActionDialog(this);
      progressDialog.setTitle(R.string.lbl_wait);
      progressDialog.dismissAfterDelay(0);
      progressDialog.showProgressBar(false);
      progressDialog.showSpinner(true);
      progressDialog.showAfterDelay(500L);
    } else {
      progressDialog = null;
    }

    // The report captures the search text, the selected entities, the zero-amount flag and the
    // sort state at this moment, so later changes need a new load.
    final List<BaseEntity> entities = searchFilterBox.getSelectedEntities();
    final CouponOverviewReport report =
        new CouponOverviewReport(searchFilterBox.getSearchFieldContent(), entities, showZeroAmountEntries,
            sortField, sortOrder);
    BaseAsyncTask<CouponOverviewReport> task = new LoadCouponsTask(report);
    // Example: load A gets generation 1 and load B gets 2. If A finishes after B has started, 1 no
    // longer equals 2, so A's result is dropped and only A's own dialog is closed.
    final int generation = ++loadGeneration;
    task.addCallback((canceled, resultValue) -> {
      if (generation == loadGeneration) {
        showCoupons(progressDialog, canceled, resultValue);
      } else if (progressDialog != null) {
        progressDialog.dismiss();
      }
    });
    task.execute();
  }

  private void toggleSortDirection() {
    // Any value other than ASC, including null, switches to ASC.
    if (sortOrder == SortOrder.ASC) {
      sortOrder = SortOrder.DESC;
    } else {
      sortOrder = SortOrder.ASC;
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  // Event-Handler
  /////////////////////////////////////////////////////////////////////////////////////////////////
  @SuppressWarnings("unused")
  private void onExportBtnClick(View v) {
    Intent intent = new Intent(this, ExImportActivity.class);
    intent.putExtra("mode", 1);
    startActivity(intent);
  }

  @SuppressWarnings("unused")
  private void onSendBtnClick(View v) {
    // currentResult stays null until the first load has been displayed, so print and send do
    // nothing before then.
    if (currentResult != null) {
      PdfPrintTask.showPdfPrint(this, currentResult);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 1 matches the one used in onCreateBtnClick. onResume also loads when returning,
    // and the generation counter lets only the later of the two loads be displayed.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      loadCoupons(true);
    }
  }

  public void onAmountHeaderClick(View v) {
    updateSortHeader(amountHeader, CouponOverviewReport.CouponSortField.AMOUNT, true);
  }

  public void onCloseBtnClick(View v) {
    // finish() runs only when hideKeyboard(true) returns false.
    if (!hideKeyboard(true)) {
      finish();
    }
  }

  public void onCouponNumberHeaderClick(View v) {
    updateSortHeader(couponNumberHeader, CouponOverviewReport.CouponSortField.NUMBER, true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.activity_statistics_couponoverview);

    this.searchFilterBox = findViewById(R.id.filterBox);
    this.couponGrid = findViewById(R.id.dataListView);
    this.amountNetTotalLabel = findViewById(R.id.amountNetTotalLabel);
    this.amountNetTotal = findViewById(R.id.amountNetTotal);
    this.countTotalLabel = findViewById(R.id.countTotalLabel);
    this.countTotal = findViewById(R.id.countTotal);
    this.closeButton = findViewById(R.id.closeBtn);
    this.printButton = findViewById(R.id.printBtn);
    this.sendButton = findViewById(R.id.sendBtn);
    this.exportButton = findViewById(R.id.exportBtn);
    this.createButton = findViewById(R.id.createBtn);
    this.couponNumberHeader = findViewById(R.id.couponNumberLabel);
    this.validityHeader = findViewById(R.id.validityLabel);
    this.amountHeader = findViewById(R.id.amountLabel);

    final CouponOverviewActivity activity = this;
    this.closeButton.setOnClickListener(v -> activity.onCloseBtnClick(v));
    this.printButton.setOnClickListener(v -> activity.onPrintBtnClick(v));
    this.sendButton.setOnClickListener(v -> activity.onSendBtnClick(v));
    this.exportButton.setOnClickListener(v -> activity.onExportBtnClick(v));
    this.createButton.setOnClickListener(v -> activity.onCreateBtnClick(v));
    couponNumberHeader.setOnClickListener(v -> activity.onCouponNumberHeaderClick(v));
    validityHeader.setOnClickListener(v -> activity.onValidityHeaderClick(v));
    amountHeader.setOnClickListener(v -> activity.onAmountHeaderClick(v));

    // Presets the sort to coupon number ascending with an up arrow, without loading.
    updateSortHeader(couponNumberHeader, CouponOverviewReport.CouponSortField.NUMBER, false);

    searchFilterBox.setSearchFieldVisible(true);
    searchFilterBox.setSearchFieldUpdateListener(() -> activity.reloadCoupons());
    // The double cast turns the coupon product list into the List<BaseEntity> the filter box
    // expects; it is unchecked.
    List<BaseEntity> coupons = (List<BaseEntity>) (List<?>) Product.getByProductType(Product.ProductType.COUPON);
    // An optional "productID" extra preselects that product in the filter. The default -1 leaves
    // the preselection null.
    long productId = getIntent().getLongExtra("productID", -1);
    Product article = productId != -1 ? Product.getById(productId) : null;
    searchFilterBox.addFilterWithSelection(RecordType.PRODUCT, coupons, false, article, selectedItems -> activity.onEntitiesSelected(selectedItems));
    searchFilterBox.addSwitch(ContextManager.getString(this, R.string.lbl_showZeroAmountEntries), showZeroAmountEntries, (compoundButton, isChecked) -> activity.onZeroAmountToggled(compoundButton, isChecked));

    this.couponGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's article id is passed as "balanceID" to the receipts selection screen.
        CouponOverviewReport.CouponEntry entry = (CouponOverviewReport.CouponEntry) couponGrid.getAdapter().getItem(position);

        Intent intent = new Intent(CouponOverviewActivity.this, ReceiptsSelectionActivity.class);
        intent.putExtra("balanceID", entry.article.getId());
        startActivity(intent);
      }
    });

    // showCoupons casts the grid's adapter to CouponListAdapter, so the adapter set here must stay
    // of that type.
    couponGrid.setAdapter(new CouponListAdapter(this));
  }

  public void onCreateBtnClick(View v) {
    Intent intent = new Intent(this, CouponCreateActivity.class);
    startActivityForResult(intent, 1);
  }

  @Override
  protected void onPause() {
    // The listener is removed before super.onPause, pairing with its registration at the end of
    // onResume.
    ServiceSyncHelper.removeOnSyncFinishedListener(this, networkListener);
    super.onPause();
  }

  public void onPrintBtnClick(View v) {
    if (currentResult != null) {
      PrintTask.startPrint(this, currentResult);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Data post-processing runs before the visibility update and the load.
    DbManager.postProcessData();
    updateButtonVisibility();
    // This is the first load after onCreate, and it reloads on every resume.
    loadCoupons(true);
    ServiceSyncHelper.setOnSyncFinishedListener(this, networkListener);
  }

  public void onValidityHeaderClick(View v) {
    updateSortHeader(validityHeader, CouponOverviewReport.CouponSortField.VALIDITY_DATE, true);
  }
}
