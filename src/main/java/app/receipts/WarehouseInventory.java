/*
 * Builds the warehouse inventory report: prepareData walks every warehouse-type balance and its
 * positions, keeps those that pass the entity filters and the search text, turns each into an
 * InventoryItem valued as quantity times purchase price, and sums overall totals and maxima. The
 * list is then sorted by the chosen column and, when sorting by warehouse, cut into runs of one
 * warehouse whose totals are stored in groups under the run's first item. The getters only read
 * these results, so prepareData must run before them.
 */
package app.receipts;

import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_ReportingWarehouseInventory;
import com.brideto.cashbox.samposone.R;

import app.db.DbManager;
import app.model.AccountType;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.BaseEntity;
import app.model.Product;
import app.model.RecordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Current stock of the warehouses: one item per warehouse, product and variant, valued at the
 * product's purchase price. Sorted by warehouse, the items of one warehouse form a group whose
 * totals are kept under its first item.
 */
public class WarehouseInventory extends Report<WarehouseInventory.InventoryItem> {

  public enum SortColumn implements SortKey {
    WAREHOUSE_TEXT, PRODUCT_TEXT, QUANTITY, PURCHASE_PRICE_NET, VALUE_NET
  }

  /**
   * One warehouse position, fixed at construction. equals and hashCode are not overridden, so each
   * item is its own key in groups.
   */
  public static class InventoryItem {
    public final long balanceId;
    public final long productId;
    public final String warehouseNumber;
    public final String categoryNamePath;
    public final String itemName;
    public final String unitName;
    public final double purchasePrice;
    public final double quantity;
    public final double value;

    private InventoryItem(Balance warehouse, Product product, BalancePosition position) {
      this.balanceId = warehouse.getId();
      this.productId = product.getId();
      this.warehouseNumber = warehouse.getNumber();
      // Used both for the search and as the first warehouse sort key.
      this.categoryNamePath = namePath(warehouse);
      // Example: short text "Shirt" with variant "Red" gives "Shirt Red"; an empty variant name
      // gives just "Shirt".
      this.itemName = product.getTextShort() + (position.getProductVariantName().isEmpty() ? "" : " " + position.getProductVariantName());
      this.unitName = product.getQuantityUnitOrDefault();
      this.purchasePrice = product.getPurchasePrice();
      this.quantity = position.getTotalQuantity();
      // Example: 4 units at a purchase price of 2.5 give a value of 10.0.
      this.value = quantity * purchasePrice;
    }
  }

  public static class ItemTotals {
    public double quantity;
    public double value;
  }

  /**
   * Filled only when sorting by WAREHOUSE_TEXT, so under any other sort column getItemTotals
   * returns null for every item.
   */
  private final Map<InventoryItem, ItemTotals> groups = new HashMap<>();
  private double quantity;
  private double valueNet;
  /**
   * Maxima start at 0, so when every item has a negative quantity or value the maximum stays 0.
   */
  private double maxQuantity;
  private double maxValue;

  /**
   * The search text is matched case-insensitively against product and warehouse names.
   */
  public WarehouseInventory(String searchText, List<BaseEntity> entities, SortColumn sortColumn, SortOrder sortOrder) {
    // searchText must be non-null; it is lower-cased once here so prepareData can compare it with
    // lower-cased names. No date interval is passed, so the file name carries no date.
    super(searchText.toLowerCase(), null, entities, sortColumn, sortOrder);
  }

  @Override
  public PrintForm createPrintForm() {
    return new PrintForm_ReportingWarehouseInventory(PrintFormType.NONE);
  }

  @Override
  protected int getFileNameRes() {
    return R.string.lbl_fileNameWarehouseInventory;
  }

  @Override
  protected int getSubjectRes() {
    return R.string.txt_subject_warehouse_inventory_report;
  }

  @Override
  protected int getMailTextRes() {
    return R.string.txt_mail_text_warehouse_inventory_report;
  }

  public List<InventoryItem> getItems() {
    return entries;
  }

  /**
   * Returns the group totals under the first item of a group, null for every other item.
   */
  public ItemTotals getItemTotals(InventoryItem item) {
    return groups.get(item);
  }

  public double getQuantity() {
    return quantity;
  }

  public double getValueNet() {
    return valueNet;
  }

  public double getMaxQuantity() {
    return maxQuantity;
  }

  public double getMaxValue() {
    return maxValue;
  }

  /**
   * Items, groups and totals are rebuilt from scratch. A filter type without selected entities
   * does not restrict.
   */
  public void prepareData() {
    // Clearing first makes a repeated call rebuild the report instead of appending to it.
    entries.clear();
    groups.clear();
    quantity = 0;
    valueNet = 0;
    maxQuantity = 0;
    maxValue = 0;
    DbManager.postProcessData();

    List<Long> warehouseIds = new ArrayList<>();
    List<Long> productGroupIds = new ArrayList<>();
    List<Long> productIds = new ArrayList<>();
    // Selected entities of other record types are ignored.
    for (BaseEntity entity : entities) {
      if (entity.getEntityType() == RecordType.BALANCE) {
        warehouseIds.add(entity.getId());
      } else if (entity.getEntityType() == RecordType.PRODUCTGROUP) {
        productGroupIds.add(entity.getId());
      } else if (entity.getEntityType() == RecordType.PRODUCT) {
        productIds.add(entity.getId());
      }
    }

    for (Balance warehouse : Balance.getListByType(AccountType.WAREHOUSE)) {
      // Example: with warehouses 3 and 8 selected, warehouse 5 is skipped; with none selected,
      // every warehouse is kept.
      if (!warehouseIds.isEmpty() && !warehouseIds.contains(warehouse.getId())) {
        continue;
      }
      for (BalancePosition position : warehouse.getPositions()) {
        Product product = Product.getById(position.getProductId());
        // A position is dropped if its product has id -1, if groups are selected and the product's
        // group is not among them, or if products are selected and it is not among them; when both
        // filters are set the product must pass each.
        if (product.getId() == -1
            || (!productGroupIds.isEmpty() && !productGroupIds.contains(product.getProductGroup().getId()))
            || (!productIds.isEmpty() && !productIds.contains(product.getId()))) {
          continue;
        }
        InventoryItem item = new InventoryItem(warehouse, product, position);
        // The item is built before the check because the match uses its composed name, variant
        // included, and the warehouse path.
        if (!searchText.isEmpty() && !item.itemName.toLowerCase().contains(searchText)
            && !item.categoryNamePath.toLowerCase().contains(searchText)) {
          continue;
        }
        entries.add(item);
        // Quantities are summed across all kept items whatever their units.
        quantity += item.quantity;
        valueNet += item.value;
        maxQuantity = Math.max(maxQuantity, item.quantity);
        maxValue = Math.max(maxValue, item.value);
      }
    }

    // The cast holds because the constructor only accepts a SortColumn.
    Collections.sort(entries, comparator((SortColumn) sortKey));
    if (sortOrder == SortOrder.DESC) {
      // Reversing an ascending sort keeps each warehouse's items adjacent, which the grouping
      // below relies on.
      Collections.reverse(entries);
    }

    if (sortKey == SortColumn.WAREHOUSE_TEXT) {
      ItemTotals totals = null;
      long lastBalanceId = -1;
      for (InventoryItem item : entries) {
        // A new group starts at each change of balanceId. Example: items of warehouses 5, 5, 7
        // give two groups: the first item of 5 holds the sum of both its items, and the item of 7
        // holds its own values.
        if (totals == null || item.balanceId != lastBalanceId) {
          totals = new ItemTotals();
          groups.put(item, totals);
          lastBalanceId = item.balanceId;
        }
        totals.quantity += item.quantity;
        totals.value += item.value;
      }
    }
  }

  private static Comparator<InventoryItem> comparator(SortColumn sortColumn) {
    Comparator<InventoryItem> byProduct = (a, b) -> a.itemName.compareToIgnoreCase(b.itemName);
    switch (sortColumn) {
      case QUANTITY:
        return (a, b) -> Double.compare(a.quantity, b.quantity);
      case PURCHASE_PRICE_NET:
        return (a, b) -> Double.compare(a.purchasePrice, b.purchasePrice);
      case VALUE_NET:
        return (a, b) -> Double.compare(a.value, b.value);
      case PRODUCT_TEXT:
        return byProduct;
      default:
        // The balanceId step keeps two warehouses with the same name path apart, so each
        // warehouse's items stay adjacent for grouping; within one warehouse items go by name.
        return ((Comparator<InventoryItem>) (a, b) -> a.categoryNamePath.compareToIgnoreCase(b.categoryNamePath))
            .thenComparing((a, b) -> Long.compare(a.balanceId, b.balanceId))
            .thenComparing(byProduct);
    }
  }

  /**
   * The warehouse's text behind the texts of its parents, for example "Store / Shelf 2".
   */
  private static String namePath(Balance warehouse) {
    // A parent id of -1 marks a top-level warehouse and ends the recursion.
    if (warehouse.getParentId() == -1) {
      return warehouse.getText();
    }
    return namePath(warehouse.getParent()) + " / " + warehouse.getText();
  }
}
