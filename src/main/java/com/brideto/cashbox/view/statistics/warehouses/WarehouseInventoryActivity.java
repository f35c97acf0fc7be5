/*
 * Shows warehouse stock as a list that can be narrowed by search text, warehouse, product group
 * and product, and sorted by tapping column headers, with net value and quantity totals below.
 * Search, filter and sort changes, each resume and each successful sync call reloadData. It builds
 * a WarehouseInventory from the filter box and the sort fields, prepares it in an InventoryLoader
 * task, and hands the result to onDataLoaded, which fills the adapter and the totals. The last
 * accepted model is kept for printing and sending. The sync listener is registered in onResume and
 * removed in onPause, so sync-driven reloads happen only while the screen is resumed.
 */
package com.brideto.cashbox.view.statistics.warehouses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DbManager;
import app.dialogs.BaseThemedActivity;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.model.AccessLevel;
import app.model.AccountType;
import app.model.Balance;
import app.model.LicenseManager;
import app.model.ProductGroup;
import app.model.Product;
import app.model.RecordType;
import app.model.Setting;
import app.model.SettingsMenuItem;
import app.model.User;
import app.receipts.WarehouseInventory;
import app.receipts.Report;
import app.ui2.DefaultActionDialog;
import app.ui2.UiUtils;
import app.util.Utility;

import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.brideto.cashbox.view.general.FilterSelectionBox;
import com.brideto.cashbox.view.main.ReceiptsSelectionActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import printing.PdfPrintTask;
import printing.PrintTask;

import warehouse.ui.WarehouseInventoryAdapter;

import java.util.Collections;
import java.util.List;

public class WarehouseInventoryActivity extends BaseThemedActivity {
  private WarehouseInventory currentInventory;

  /**
   * Incremented on every reload. Only the load started last may set the displayed data.
   */
  private int loadGeneration = 0;

  /**
   * Passed to the adapter on each load. Only the warehouse header sets it to true, and every other
   * header sets it to false before sorting, so the next reload lists per-warehouse rows only when
   * sorting by warehouse.
   */
  private boolean showWarehouseDetails = true;
  private FilterSelectionBox filterBox;
  private ListView dataListView;
  private TextView valueNetTotal, quantityTotal;
  private View totalsBox, totalLabelsBox;
  private ButtonWithScaledImage warehouseLabel, productLabel, purchasePriceNetLabel,
          quantityLabel, valueNetLabel;
  private ButtonWithScaledImage closeButton, printButton, sendButton, exportButton;

  /**
   * Both stay null until onCreate selects the warehouse column. Because null differs from any
   * column, that first call takes the reset branch and starts at ASC.
   */
  private Report.SortOrder sortOrder = null;
  private WarehouseInventory.SortColumn sortColumn = null;

  /**
   * Kept in a field so onResume and onPause pass the same listener object to register and to
   * remove.
   */
  private final ServiceSyncHelper.OnSyncFinishedListener syncListener = this::onSyncPhaseChanged;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_statistics_warehouseinventory);

    filterBox = findViewById(R.id.filterBox);
    dataListView = findViewById(R.id.dataListView);
    valueNetTotal = findViewById(R.id.valueNetTotal);
    quantityTotal = findViewById(R.id.quantityTotal);
    totalLabelsBox = findViewById(R.id.totalLabelsBox);
    totalsBox = findViewById(R.id.totalsBox);

    warehouseLabel = findViewById(R.id.warehouseLabel);
    productLabel = findViewById(R.id.productLabel);
    purchasePriceNetLabel = findViewById(R.id.purchasePriceNetLabel);
    quantityLabel = findViewById(R.id.quantityLabel);
    valueNetLabel = findViewById(R.id.valueNetLabel);

    closeButton = findViewById(R.id.closeBtn);
    printButton = findViewById(R.id.printBtn);
    sendButton = findViewById(R.id.sendBtn);
    exportButton = findViewById(R.id.exportBtn);

    this.warehouseLabel.setOnClickListener( view -> onWarehouseHeaderClick(view) );
    this.productLabel.setOnClickListener( view -> onProductHeaderClick(view) );
    this.purchasePriceNetLabel.setOnClickListener( view -> onPurchasePriceHeaderClick(view) );
    this.quantityLabel.setOnClickListener( view -> onQuantityHeaderClick(view) );
    this.valueNetLabel.setOnClickListener( view -> onValueNetHeaderClick(view) );

    this.closeButton.setOnClickListener( view -> onCloseBtnClick(view) );
    this.printButton.setOnClickListener( view -> onPrintBtnClick(view) );
    this.sendButton.setOnClickListener( view -> onSendBtnClick(view) );
    this.exportButton.setOnClickListener( view -> onExportBtnClick(view) );

    // No reload here, because the filters are not yet added to the filter box; the first load
    // comes from onResume.
    selectSortColumn(this.warehouseLabel, WarehouseInventory.SortColumn.WAREHOUSE_TEXT, false);

    this.filterBox.setSearchFieldVisible(true);
    this.filterBox.setSearchFieldUpdateListener( ()-> this.onSearchChanged() );
    List<Balance> warehouseList = Balance.getListByType(AccountType.WAREHOUSE);
    Collections.sort(warehouseList, new Balance.SortIndexComparator());

    Balance defaultWarehouse = Balance.getById(Setting.WAREHOUSE_DEFAULT_ID.getLong());
    // Users without WAREHOUSE_SHOW_ALL at ALLOWED level get the negated flag true, with the
    // warehouse from the default-warehouse setting preselected.
    boolean isWarehouseSelectionEditable = User.getLoggedIn().hasPermission(SettingsMenuItem.WAREHOUSE_SHOW_ALL, AccessLevel.ALLOWED);
    this.filterBox.addLabeledFilter(RecordType.BALANCE, warehouseList,
            ContextManager.getString(this, R.string.lbl_warehouses),
            !isWarehouseSelectionEditable, defaultWarehouse,
            selectedEntities -> this.onWarehouseFilterChanged(selectedEntities));

    List<ProductGroup> groupList = ProductGroup.getAll();
    Collections.sort(groupList, new ProductGroup.ProductGroupComparator());
    this.filterBox.addFilter(RecordType.PRODUCTGROUP, groupList,
            selectedEntities ->  this.onProductGroupFilterChanged(selectedEntities) );

    List<Product> visibleProducts = Product.getVisibleSorted();
    // -1 means the intent carried no product id, so no product is preselected.
    long productId = getIntent().getLongExtra("productID", -1);
    Product preselectedProduct = productId != -1 ? Product.getById(productId) : null;
    this.filterBox.addFilterWithSelection(RecordType.PRODUCT, visibleProducts,
            false, preselectedProduct,
            selectedEntities ->  this.onProductFilterChanged(selectedEntities) );

    this.dataListView.setOnItemClickListener( (parent, view, position, id) -> this.onInventoryItemClick(parent, view, position, id) );
    // onDataLoaded casts the adapter back to WarehouseInventoryAdapter, so the list must keep an
    // adapter of this type.
    this.dataListView.setAdapter(new WarehouseInventoryAdapter(this, isTablet()));
  }

  @Override
  protected void onResume() {
    super.onResume();
    DbManager.postProcessData();
    updateButtonVisibility();
    // Runs on every resume, so returning from the receipts screen or another screen shows fresh
    // data under a progress dialog.
    reloadData(true);
    ServiceSyncHelper.setOnSyncFinishedListener(this, syncListener);
  }

  @Override
  protected void onPause() {
    // Removed before super.onPause so no sync result reaches this screen once it is paused.
    ServiceSyncHelper.removeOnSyncFinishedListener(this, syncListener);
    super.onPause();
  }

  private void updateButtonVisibility() {
    // totals and print/send/export depend on edition and licensed version
    if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2
            && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_4_0)) {
      totalLabelsBox.setVisibility(View.VISIBLE);
      totalsBox.setVisibility(View.VISIBLE);
      printButton.setVisibility(View.VISIBLE);
      sendButton.setVisibility(View.VISIBLE);
      if (isTablet()) {
        closeButton.setText(null);
        printButton.setText(null);
        sendButton.setText(null);
        exportButton.setVisibility(View.GONE);
      } else {
        closeButton.setText(R.string.lbl_close);
        printButton.setText(R.string.lbl_print);
        sendButton.setText(R.string.lbl_send);
        exportButton.setVisibility(View.VISIBLE);
      }
    } else {
      totalLabelsBox.setVisibility(View.GONE);
      totalsBox.setVisibility(View.GONE);
      printButton.setVisibility(View.GONE);
      sendButton.setVisibility(View.GONE);
      exportButton.setVisibility(View.GONE);
    }
  }

  private void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase syncPhase) {
    // Only a successful finish triggers work. The reload passes false, so a sync in the background
    // refreshes the list without a progress dialog.
    if (syncPhase == ServiceSyncHelper.SyncPhase.E_SYNC_FINISHED_SUCCESS) {
      updateButtonVisibility();
      reloadData(false);
    }
  }

  private void onSearchChanged() {
    reloadData(true);
  }

  private void onWarehouseFilterChanged(List selectedEntities) {
    reloadData(true);
  }

  private void onProductGroupFilterChanged(List selectedEntities) {
    reloadData(true);
  }

  private void onProductFilterChanged(List selectedEntities) {
    reloadData(true);
  }

  private void onInventoryItemClick(AdapterView parent, View clickedView, int position, long itemId) {
    // Relies on the adapter returning an InventoryItem for each position; the item's warehouse
    // balance id and product id are passed on as extras.
    WarehouseInventory.InventoryItem item = (WarehouseInventory.InventoryItem) dataListView.getAdapter().getItem(position);
    Intent intent = new Intent(asBaseActivity(), ReceiptsSelectionActivity.class);
    intent.putExtra("balanceID", item.balanceId);
    intent.putExtra("productID", item.productId);
    startActivity(intent);
  }

  private void onPurchasePriceHeaderClick(View view) {
    // Any header except the warehouse one turns off warehouse details before sorting.
    showWarehouseDetails = false;
    selectSortColumn(this.purchasePriceNetLabel, WarehouseInventory.SortColumn.PURCHASE_PRICE_NET, true);
  }

  private void onValueNetHeaderClick(View view) {
    showWarehouseDetails = false;
    selectSortColumn(this.valueNetLabel, WarehouseInventory.SortColumn.VALUE_NET, true);
  }

  private void onWarehouseHeaderClick(View view) {
    showWarehouseDetails = true;
    selectSortColumn(this.warehouseLabel, WarehouseInventory.SortColumn.WAREHOUSE_TEXT, true);
  }

  private void onQuantityHeaderClick(View view) {
    showWarehouseDetails = false;
    selectSortColumn(this.quantityLabel, WarehouseInventory.SortColumn.QUANTITY, true);
  }

  private void onProductHeaderClick(View view) {
    showWarehouseDetails = false;
    selectSortColumn(this.productLabel, WarehouseInventory.SortColumn.PRODUCT_TEXT, true);
  }


  /**
   * Tapping the active column flips its order. Tapping another column sets it to ASC, clears the
   * underline and arrow on all five headers and underlines the new one. Then the arrow on the
   * tapped header is set: up for ASC, down for DESC. Example: from warehouse ASC, a warehouse tap
   * gives DESC with a down arrow; a product tap then gives PRODUCT_TEXT ASC with an up arrow on
   * product only.
   */
  private void selectSortColumn(ButtonWithScaledImage selectedHeader, WarehouseInventory.SortColumn column, boolean reloadData) {
    if (sortColumn == column) {
      toggleSortOrder();
    } else {
      sortColumn = column;
      sortOrder = Report.SortOrder.ASC;
      this.warehouseLabel.setTextUnderline(false);
      this.productLabel.setTextUnderline(false);
      this.purchasePriceNetLabel.setTextUnderline(false);
      this.quantityLabel.setTextUnderline(false);
      this.valueNetLabel.setTextUnderline(false);

      this.warehouseLabel.setDrawable(null);
      this.productLabel.setDrawable(null);
      this.purchasePriceNetLabel.setDrawable(null);
      this.quantityLabel.setDrawable(null);
      this.valueNetLabel.setDrawable(null);
      selectedHeader.setTextUnderline(true);
    }
    selectedHeader.setDrawable(UiUtils.getDrawable(this, sortOrder == Report.SortOrder.ASC ? R.drawable.up : R.drawable.down));

    if (reloadData) {
      reloadData(true);
    }
  }

  /**
   * Any value other than ASC, including null, becomes ASC.
   */
  private void toggleSortOrder() {
    if (sortOrder == Report.SortOrder.ASC) {
      sortOrder = Report.SortOrder.DESC;
    } else {
      sortOrder = Report.SortOrder.ASC;
    }
  }

  /**
   * Each call builds a new model from the current search text, filters and sort and loads it in
   * the background. When loads overlap, only the one started last sets the displayed data.
   */
  private void reloadData(boolean showProgressDialog) {
    // Final so the callback lambda can capture it; null when no dialog was asked for, and both the
    // stale and the current path check for that.
    final DefaultActionDialog progressDialog;
    if (showProgressDialog) {
      progressDialog = new DefaultActionDialog(this);
      progressDialog.setTitle(R.string.lbl_wait);
      progressDialog.dismissAfterDelay(0);
      progressDialog.showProgressBar(false);
      progressDialog.showSpinner(true);
      progressDialog.showAfterDelay(500L);
    } else {
      progressDialog = null;
    }

    // The model takes the search text, selected entities and sort as they are now, so later
    // changes affect only later loads.
    WarehouseInventory dataModel = new WarehouseInventory(this.filterBox.getSearchFieldContent(),
            this.filterBox.getSelectedEntities(), sortColumn, sortOrder);
    BaseAsyncTask task = new InventoryLoader(dataModel);
    // Example: loads 1 and 2 overlap. When load 1 finishes, loadGeneration is already 2, so it
    // only dismisses its own dialog and drops its data; load 2 then fills the list. Without this
    // check a slow, older load could overwrite newer results.
    final int generation = ++loadGeneration;
    // The success flag is not checked here. The data is cast to WarehouseInventory.
    task.addCallback( (success, data) -> {
      if (generation != loadGeneration) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        return;
      }
      this.onDataLoaded(progressDialog, success, (WarehouseInventory)data);
    } );
    task.execute();
  }

  private void onDataLoaded(final DefaultActionDialog progressDialog, boolean success, WarehouseInventory dataModel) {
    // Replaced on each accepted load; print and send use this model, not the adapter.
    this.currentInventory = dataModel;
    ((WarehouseInventoryAdapter)this.dataListView.getAdapter()).setData(dataModel, showWarehouseDetails);
    // The net value is rounded to 2 decimals and followed by the currency setting. The quantity
    // below allows up to 6 decimals.
    String valueNetText = Utility.formatRounded(dataModel.getValueNet(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue();
    this.valueNetTotal.setText( valueNetText );
    this.quantityTotal.setText( Utility.formatRounded(dataModel.getQuantity(), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) );
    // Dismissed only after the list and totals are updated.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  private void onCloseBtnClick(View view) {
    // finish runs only when hideKeyboard(true) returns false; a tap for which it returns true
    // leaves the screen open.
    if (!hideKeyboard(true)) {
      finish();
    }
  }

  private void onPrintBtnClick(View view) {
    // Print and send do nothing until the first load has completed.
    if (this.currentInventory != null) {
      PrintTask.startPrint(this, this.currentInventory);
    }
  }

  private void onSendBtnClick(View view) {
    if (this.currentInventory != null) {
      PdfPrintTask.showPdfPrint(this, this.currentInventory);
    }
  }

  private void onExportBtnClick(View view) {
    Intent intent = new Intent(this, ExImportActivity.class);
    intent.putExtra("mode", 1);
    startActivity(intent);
  }

  /**
   * Static nested, so the task holds no reference to the activity. compute prepares the given
   * model in place and returns that same instance, which reloadData's callback receives as data.
   */
  private static class InventoryLoader extends BaseAsyncTask {
    private final WarehouseInventory inventory;
    private InventoryLoader(WarehouseInventory inventory) {
      this.inventory = inventory;
    }
    @Override
    protected WarehouseInventory compute() {
      this.inventory.prepareData();
      return this.inventory;
    }
  }
}
