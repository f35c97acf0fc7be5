/*
 * Builds a product turnover report straight from the receipt database using SQL aggregation.
 * loadRows turns the selected entities into IN-lists and combines them with the date interval into
 * one shared filter. A grouped query over paid receipt positions then yields one row per product
 * group, product, tax rate and unit, already ordered in SQL. Deposit amounts are queried
 * separately per tax rate, split into invoiced and returned rows, and appended after the product
 * rows. Two further queries count open receipts and not-yet-closed receipts under the same filter;
 * loadRows must run before the counts or entries are read.
 */
package app.receipts;

import android.database.Cursor;

import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_ReportingProductTurnover;
import com.brideto.cashbox.samposone.R;

import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.model.BaseEntity;
import app.util.Utility;

import java.util.List;

public class ProductTurnoverReport extends Report<ProductTurnoverReport.TurnoverRow> {
  /**
   * Distinct receipts with status OPEN and ClosingStatus 0 that have at least one position
   * matching the filter; 0 until loadRows runs.
   */
  private long openReceiptCount = 0;
  /**
   * Distinct receipts with ClosingStatus 0 and any status but DELETED, so it also includes the
   * open ones counted above.
   */
  private long unclosedReceiptCount = 0;
  
  /**
   * No search text is used; rows are narrowed only by the date interval and the selected entities.
   */
  public ProductTurnoverReport(DateInterval dateInterval, List<BaseEntity> entities, 
                               SortKey sortField, SortOrder sortOrder) {
    super(null, dateInterval, entities, sortField, sortOrder);
  }
  
  @Override
  public int getFileNameRes() {
    return R.string.lbl_fileNameTurnoverProducts;
  }

  @Override
  public PrintForm createPrintForm() {
    return new PrintForm_ReportingProductTurnover(PrintFormType.NONE);
  }
  
  @Override
  public int getSubjectRes() {
    return R.string.txt_subject_product_turnover_report;
  }

  @Override
  public int getMailTextRes() {
    return R.string.txt_mail_text_product_turnover_report;
  }
  
  @Override
  public boolean isDeferredSort() {
    return true;
  }
  
  public long getUnclosedReceiptCount() {
    return unclosedReceiptCount;
  }

  public long getOpenReceiptCount() {
    return openReceiptCount;
  }

  /**
   * Replaces the entries and both counters on every call. All five queries join the same tables,
   * so filter columns from receipts, products, groups, customers and users are available to each
   * of them.
   */
  public void loadRows() {
    String selectedCashboxNames = "";
    String selectedProductGroupIds = "";
    String selectedProductIds = "";
    String selectedCustomerGroupIds = "";
    String selectedCustomerIds = "";
    String selectedUserGroupIds = "";
    String selectedUserIds = "";

    openReceiptCount = 0;
    unclosedReceiptCount = 0;
    entries.clear();

    // Filterlisten aus den ausgewählten Einträgen aufbauen
    for (BaseEntity baseEntity: entities) {
      // Each selected entity is appended to the comma-separated list for its type; e.g. products 5
      // and 9 give "5,9" and later the clause AND rp.ProductID IN (5,9). Types without a case here
      // are ignored, and an empty list adds no clause.
      switch (baseEntity.getEntityType()) {
        case CASHBOX:
          // Cashboxes are matched by name rather than id, so the label is run through
          // Utility.escapeSql before it goes into the SQL text.
          selectedCashboxNames += (selectedCashboxNames.length() > 0? "," : "") + 
              Utility.escapeSql(baseEntity.getLabel());
          break;
        case PRODUCTGROUP:
          selectedProductGroupIds += (selectedProductGroupIds.length() > 0? "," : "") + 
              baseEntity.getId();
          break;
        case PRODUCT:
          selectedProductIds += (selectedProductIds.length() > 0? "," : "") + 
              baseEntity.getId();
          break;
        case CUSTOMERGROUP:
          selectedCustomerGroupIds += (selectedCustomerGroupIds.length() > 0? "," : "") + 
              baseEntity.getId();
          break;
        case CUSTOMER:
          selectedCustomerIds += (selectedCustomerIds.length() > 0? "," : "") + 
              baseEntity.getId();
          break;
        case USERGROUP:
          selectedUserGroupIds += (selectedUserGroupIds.length() > 0? "," : "") + 
              baseEntity.getId();
          break;
        case USER:
          selectedUserIds += (selectedUserIds.length() > 0? "," : "") + 
              baseEntity.getId();
          break;
      }
    }     
    
    String sortBy;
    // The sort order's enum name is appended as the SQL direction keyword, e.g. DESC. The default
    // label shares the product-text branch, which lets the compiler treat sortBy as always
    // assigned.
    switch ((TurnoverSortField)sortKey) {
      default:
      case PRODUCT_TEXT:
        sortBy = "pg.SortIndex " + sortOrder.name() + ", " + "pg.ProductGroupText " + sortOrder.name() + ", " +
                 "p.SortIndex " + sortOrder.name() + ", " + "p.ProductTextShort " + sortOrder.name();
        break;
      case QUANTITY:
        sortBy = "QuantitySum " + sortOrder.name();
        break;
      case AMOUNT_NET:
        sortBy = "AmountNet " + sortOrder.name();
        break;
      case AMOUNT_GROSS:
        sortBy = "AmountGross " + sortOrder.name();
        break;
      case TAX:
        sortBy = "TaxPercentage " + sortOrder.name();
        break;
    }

    // Zeitraum und ausgewählte Filter, gilt für alle folgenden Abfragen
    String filterQuery =
        "r.ReceiptDateTime BETWEEN '" +
        dateInterval.getInterval().getStart().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + 
        "' AND '" +
        dateInterval.getInterval().getEnd().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) +
        "'" + 
        (selectedCashboxNames.length() > 0? " AND r.CashboxName IN (" + selectedCashboxNames + ")" : "") +
        (selectedProductGroupIds.length() > 0? " AND rp.ProductGroupID IN (" + selectedProductGroupIds + ")" : "") +
        (selectedProductIds.length() > 0? " AND rp.ProductID IN (" + selectedProductIds + ")" : "") + 
        (selectedCustomerGroupIds.length() > 0? " AND c.CustomerGroupID IN (" + selectedCustomerGroupIds + ")" : "") +
        (selectedCustomerIds.length() > 0? " AND r.CustomerID IN (" + selectedCustomerIds + ")" : "") + 
        (selectedUserGroupIds.length() > 0? " AND u.UserGroupID IN (" + selectedUserGroupIds + ")" : "") +
        (selectedUserIds.length() > 0? " AND r.ChangedUserID IN (" + selectedUserIds + ")" : "");

    // The shared filter is ReceiptDateTime BETWEEN start AND end, both ends included and formatted
    // with DbOpenHelper.DATE_TIME_MILLIS_FORMAT, plus one IN clause per non-empty list. Columns
    // are aggregates because rows are grouped; MIN picks the value each group shares, and this
    // order fixes the cursor indexes read below.
    String[] columns = {
        "MIN(rp.ProductID) as _id",
        "MIN(p.ProductTextShort)",
        "MIN(rp.ProductGroupID)",
        "MIN(pg.ProductGroupText)",
        "SUM(rp.Quantity) AS QuantitySum",
        "MIN(rp.QuantityUnit)",
        "SUM(rp.Quantity * rp.SalesPricePerUnit) AS AmountNet",
        "SUM(rp.Quantity * rp.SalesPricePerUnit * (1 + rp.TaxPercentage / 100)) AS AmountGross",
        "MIN(rp.TaxPercentage) AS TaxPercentage"
    };

    // Product rows come only from positions not CANCELED or DELETED, with PosType 0, on receipts
    // whose status is PAYED_READONLY; both deposit queries reuse this condition.
    String androidDBQuery =
        filterQuery + " AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED +
        " AND rp.PosType=0 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY;
    // Grouping by group, product, tax rate and unit means a product sold at two tax rates or in
    // two units yields two rows; ordering is done in SQL with sortBy.
    Cursor cursor = DbOpenHelper.getDB().query(
        "ReceiptPositions AS rp " + 
        "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID " +
        "LEFT JOIN Products AS p ON rp.ProductID=p.ProductID " +
        "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID " +
        "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID " +
        "LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID", 
        columns,
        androidDBQuery,
        null,
        "rp.ProductGroupID, rp.ProductID, rp.TaxPercentage, rp.QuantityUnit",
        null,
        sortBy);
    
    TurnoverRow turnoverRow;
    
    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        if (cursor.getLong(2) != -100) { // Pfand-Warengruppe wird unten separat ermittelt
          turnoverRow = new TurnoverRow();
          
          // Indexes follow the order of the columns array, so reordering either one shifts every
          // field.
          int col = 0;
          turnoverRow.productId = cursor.getLong(col++);
          turnoverRow.productText = cursor.getString(col++);
          turnoverRow.productGroupId = cursor.getLong(col++);
          turnoverRow.productGroupText = cursor.getString(col++);
          turnoverRow.quantity = cursor.getDouble(col++);
          turnoverRow.quantityUnit = cursor.getString(col++);
          turnoverRow.amountNet = cursor.getDouble(col++);
          turnoverRow.amountGross = cursor.getDouble(col++);
          turnoverRow.taxPercentage = cursor.getDouble(col++);
          // The tax amount is derived in Java from net and rate rather than read from SQL; e.g.
          // net 20.00 at 20 % gives a taxAmount of 4.00.
          turnoverRow.taxAmount = turnoverRow.amountNet * turnoverRow.taxPercentage / 100;
      
          entries.add(turnoverRow);
        }
        
        cursor.moveToNext();
      }
    }

    cursor.close();
    
    // Pfand
    String[] columns2 = {
        "SUM(rp.Quantity)",
        "SUM(rp.Quantity * rp.DepositPricePerUnit)",
        "SUM(rp.Quantity * rp.DepositPricePerUnit * (1 + rp.TaxPercentage / 100))",
        "rp.TaxPercentage"
    };

    // Deposit totals: positions with a positive deposit price per unit, one row per tax rate,
    // summing quantity, net deposit and gross deposit under the same paid-receipt condition, with
    // no ORDER BY.
    Cursor pfandCursor = DbOpenHelper.getDB().query(
        "ReceiptPositions AS rp " + 
        "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID " +
        "LEFT JOIN Products AS p ON rp.ProductID=p.ProductID " +
        "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID " +
        "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID " +
        "LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID", 
        columns2,
        androidDBQuery + " AND (rp.DepositPricePerUnit) > 0",  
        null, 
        "rp.TaxPercentage", 
        null, 
        null);

    if (pfandCursor.moveToFirst()) {
      while (!pfandCursor.isAfterLast()) {
        turnoverRow = new TurnoverRow(); 

        int col = 0;
        // Deposit rows get product id -1 and the group id -100 that the product loop skips. They
        // are appended after the product rows, so they stay at the end whatever sortBy is.
        turnoverRow.productId = -1;
        turnoverRow.productText = ContextManager.getString(R.string.lbl_closingTurnoverDepositInvoiced);
        turnoverRow.productGroupId = -100;
        turnoverRow.productGroupText = ContextManager.getString(R.string.lbl_closingTurnoverDeposit);
        turnoverRow.quantity = pfandCursor.getDouble(col++);
        turnoverRow.quantityUnit = "x";
        turnoverRow.amountNet = pfandCursor.getDouble(col++);
        turnoverRow.amountGross = pfandCursor.getDouble(col++);
        turnoverRow.taxPercentage = pfandCursor.getDouble(col++);
        turnoverRow.taxAmount = turnoverRow.amountNet * turnoverRow.taxPercentage / 100;
    
        entries.add(turnoverRow);

        pfandCursor.moveToNext();
      }
    }
    pfandCursor.close();

    // A second deposit query with the same columns covers negative deposit prices and gives the
    // returned-deposit rows, whose amounts sum below zero; e.g. 3 units at -0.25 give a net of
    // -0.75.
    pfandCursor = DbOpenHelper.getDB().query(
        "ReceiptPositions AS rp " + 
        "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID " +
        "LEFT JOIN Products AS p ON rp.ProductID=p.ProductID " +
        "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID " +
        "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID " +
        "LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID", 
        columns2,
        androidDBQuery + " AND (rp.DepositPricePerUnit) < 0",  
        null, 
        "rp.TaxPercentage", 
        null, 
        null);

    if (pfandCursor.moveToFirst()) {
      while (!pfandCursor.isAfterLast()) {
        turnoverRow = new TurnoverRow(); 

        int col = 0;
        turnoverRow.productId = -1;
        turnoverRow.productText = ContextManager.getString(R.string.lbl_closingTurnoverDepositReturned);
        turnoverRow.productGroupId = -100;
        turnoverRow.productGroupText = ContextManager.getString(R.string.lbl_closingTurnoverDeposit);
        turnoverRow.quantity = pfandCursor.getDouble(col++);
        turnoverRow.quantityUnit = "x";
        turnoverRow.amountNet = pfandCursor.getDouble(col++);
        turnoverRow.amountGross = pfandCursor.getDouble(col++);
        turnoverRow.taxPercentage = pfandCursor.getDouble(col++);
        turnoverRow.taxAmount = turnoverRow.amountNet * turnoverRow.taxPercentage / 100;
    
        entries.add(turnoverRow);

        pfandCursor.moveToNext();
      }
    }
    pfandCursor.close();
    
    // Anzahl Belege über Gruppierung nach ReceiptID ermitteln
    androidDBQuery =
        filterQuery + " AND r.ClosingStatus=0 AND r.ReceiptStatusID=" + ReceiptStatus.OPEN;
    // Receipt counts use the shared filter but not the position conditions above. Grouping by
    // ReceiptID leaves one row per receipt, so the cursor's row count is the number of distinct
    // receipts. Because of the inner join with positions, a receipt with no position, or none
    // matching a product or group filter, is not counted.
    columns = new String[] {
        "r.ReceiptID"
    };
    Cursor openReceiptCursor = DbOpenHelper.getDB().query(
        "ReceiptPositions AS rp " + 
        "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID " +
        "LEFT JOIN Products AS p ON rp.ProductID=p.ProductID " +
        "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID " +
        "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID " +
        "LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID", 
        columns,
        androidDBQuery,
        null,
        "r.ReceiptID",
        null,
        null);
    openReceiptCount = openReceiptCursor.getCount();
    openReceiptCursor.close();
   
    // Unclosed receipts are those with ClosingStatus 0 and any status except DELETED, counted per
    // ReceiptID the same way.
    androidDBQuery =
        filterQuery + " AND r.ClosingStatus=0 AND r.ReceiptStatusID<>" + ReceiptStatus.DELETED;
    columns = new String[] {
        "r.ReceiptID"
    };
    Cursor unclosedReceiptCursor = DbOpenHelper.getDB().query(
        "ReceiptPositions AS rp " + 
        "INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID " +
        "LEFT JOIN Products AS p ON rp.ProductID=p.ProductID " +
        "LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID " +
        "LEFT JOIN Customers AS c ON r.CustomerID=c.CustomerID " +
        "LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID", 
        columns,
        androidDBQuery,
        null,
        "r.ReceiptID",
        null,
        null);
    unclosedReceiptCount = unclosedReceiptCursor.getCount();
    unclosedReceiptCursor.close();
  }

  /////////////////////////////////////////////
  // Sortierung
  
  public enum TurnoverSortField implements SortKey {
    PRODUCT_TEXT,
    QUANTITY,
    AMOUNT_NET,
    AMOUNT_GROSS,
    TAX,
  }
  /**
   * One report line, either a product aggregate or a deposit row; the amounts are sums over the
   * grouped positions, and taxAmount is computed from net and rate.
   */
  public static class TurnoverRow {
    public long productId;
    public String productText;
    public long productGroupId;
    public String productGroupText;
    public double quantity;  
    public String quantityUnit;  
    public double amountNet;  
    public double amountGross;  
    public double taxPercentage;  
    public double taxAmount;  
  }
}
