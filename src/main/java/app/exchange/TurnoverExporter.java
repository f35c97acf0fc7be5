/*
 * Exports finished receipt positions from the local database into a CSV or Excel spreadsheet, with
 * one row per position joined with its receipt, product, group, customer, user and balance data.
 * exportData runs two queries, one for positions and one for position discounts. It then builds
 * the header list, gated by license edition and features, and walks the position cursor, filling
 * each row by column name and matching discounts by receipt and position ID. Subclasses shape the
 * export through five hooks: extra join text, extra select columns, extra where conditions, extra
 * header columns via prepareColumns and extra row values via writeRow. The outcome is reported
 * through the inherited message object, and isSelected is polled so an export can stop between
 * rows.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.LicenseManager.Feature;
import app.model.ReceiptPosition;
import app.model.Setting;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;
import com.brideto.cashbox.samposone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;

/**
 * Exports turnovers / sales data files.
 */
public abstract class TurnoverExporter extends ExImportBase{
  /**
   * Header labels are resolved once from string resources when the class loads. Each string serves
   * both as the header text and as the key passed to the writer's setters, so a value lands under
   * the label it was set with.
   */
  private final static String fileNamePrefix = ContextManager.getString(R.string.lbl_fileNameTurnoverIndividual);
  private final static String cashBoxNameColumn = ContextManager.getString(R.string.lbl_fieldValueCashBoxName);
  private final static String receiptIdColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptID);
  private final static String receiptNumberColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptNumber);
  private final static String receiptDateTimeColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptDateTime);
  private final static String taxModeColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptTaxMode);
  private final static String posTypeColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptPosType);
  private final static String customerIdColumn = ContextManager.getString(R.string.lbl_fieldNameCustomerID);
  private final static String customerNumberColumn = ContextManager.getString(R.string.lbl_fieldNameCustomerNumber);
  private final static String customerNameColumn = ContextManager.getString(R.string.lbl_fieldNameCustomerName);
  private final static String customerGroupIdColumn = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupID);
  private final static String customerGroupTextColumn = ContextManager.getString(R.string.lbl_fieldNameCustomerGroupText);
  private final static String paymentMethodColumn = ContextManager.getString(R.string.lbl_fieldNamePaymentMethod);
  private final static String receiptPosIdColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptPositionID);
  private final static String userIdColumn = ContextManager.getString(R.string.lbl_fieldNameUserID);
  private final static String userNumberColumn = ContextManager.getString(R.string.lbl_fieldNameUserNumber);
  private final static String userNameColumn = ContextManager.getString(R.string.lbl_fieldNameUserName);
  private final static String userGroupIdColumn = ContextManager.getString(R.string.lbl_fieldNameUserGroupID);
  private final static String userGroupTextColumn = ContextManager.getString(R.string.lbl_fieldNameUserGroupText);
  private final static String productIdColumn = ContextManager.getString(R.string.lbl_fieldNameProductID);
  private final static String productNumberColumn = ContextManager.getString(R.string.lbl_fieldNameProductNumber);
  private final static String productTextShortColumn = ContextManager.getString(R.string.lbl_fieldNameProductTextShort);
  private final static String productGroupIdColumn = ContextManager.getString(R.string.lbl_fieldNameProductGroupID);
  private final static String productGroupTextColumn = ContextManager.getString(R.string.lbl_fieldNameProductGroupText);
  private final static String receiptPosTextColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptPosText);
  private final static String quantityColumn = ContextManager.getString(R.string.lbl_fieldNameQuantity);
  private final static String quantityUnitColumn = ContextManager.getString(R.string.lbl_fieldNameQuantityUnit);
  private final static String canceledColumn = ContextManager.getString(R.string.lbl_fieldNameCanceled);
  /**
   * Some labels join two resources, such as the per-unit sales price label followed by the net or
   * gross label, so that net and gross variants are distinct keys.
   */
  private final static String salesPriceNetColumn = ContextManager.getString(R.string.lbl_fieldNameSalesPricePerUnit) + ContextManager.getString(R.string.lbl_cashNet);
  private final static String salesPriceGrossColumn = ContextManager.getString(R.string.lbl_fieldNameSalesPricePerUnit) + ContextManager.getString(R.string.lbl_cashGross);
  private final static String salesPriceTotalNetColumn = ContextManager.getString(R.string.lbl_fieldNameSalesPriceTotal) + ContextManager.getString(R.string.lbl_cashNet);
  private final static String salesPriceTotalGrossColumn = ContextManager.getString(R.string.lbl_fieldNameSalesPriceTotal) + ContextManager.getString(R.string.lbl_cashGross);
  private final static String manualPriceColumn = ContextManager.getString(R.string.lbl_priceLevel_manualPrice);
  private final static String priceLevelColumn = ContextManager.getString(R.string.lbl_priceLevel);
  private final static String discountsColumn = ContextManager.getString(R.string.lbl_discounts);
  private final static String depositPriceTotalNetColumn = ContextManager.getString(R.string.lbl_fieldNameDepositPriceTotal) + ContextManager.getString(R.string.lbl_cashNet);
  private final static String depositPriceTotalGrossColumn = ContextManager.getString(R.string.lbl_fieldNameDepositPriceTotal) + ContextManager.getString(R.string.lbl_cashGross);
  private final static String taxPercentageColumn = ContextManager.getString(R.string.lbl_fieldNameProductTaxPercentage);
  private final static String taxTotalColumn = ContextManager.getString(R.string.lbl_fieldNameTaxTotal);
  private final static String purchasePriceNetColumn = ContextManager.getString(R.string.lbl_fieldNamePurchasePricePerUnit) + ContextManager.getString(R.string.lbl_cashNet);
  private final static String purchasePriceTotalNetColumn = ContextManager.getString(R.string.lbl_fieldNamePurchasePriceTotal) + ContextManager.getString(R.string.lbl_cashNet);
  private final static String profitTotalColumn = ContextManager.getString(R.string.lbl_fieldNameProfitTotal);
  private final static String balanceIdColumn = ContextManager.getString(R.string.lbl_fieldNameBalanceID);
  private final static String balanceNumberColumn = ContextManager.getString(R.string.lbl_fieldNameBalanceNumber);
  private final static String balanceTextColumn = ContextManager.getString(R.string.lbl_fieldNameBalanceText);
  private final static String posMemoTextColumn = ContextManager.getString(R.string.lbl_fieldNamePosMemoText);
  private final static String receiptRemarkColumn = ContextManager.getString(R.string.lbl_receipt) + ContextManager.getString(R.string.lbl_remark);
  private final static String memoTextColumn = ContextManager.getString(R.string.lbl_fieldNameMemoText);
  private final static String receiptOriginColumn = ContextManager.getString(R.string.lbl_fieldNameReceiptOrigin);

  /**
   * Application context, used to open the raw Excel template resource.
   */
  private final Context context = ContextManager.getContext();


  /**
   * Import is not offered for turnovers; the call only flags an error and sets the not-supported
   * text, leaving the database untouched.
   */
  @Override
  public void importData(String fileName, ExportFormat exportFormat, boolean overWriteStammdaten) {
    message.markError();
    message.setText(ContextManager.getString(R.string.txt_importNotSupported));
  }


  /**
   * Writes the export file into directory, or in test mode only reports the row count and the file
   * name that would result. The message is reset to success first. Any exception along the way is
   * caught at the end, which closes the cursors and stream and turns the message into an error.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public void exportData(String directory, ExportFormat exportFormat, DateInterval dateInterval, boolean testmode) {

    message.markSuccess();
    message.setText("");
    // When this exporter is not selected, the call ends in the success state with empty text.
    if (!isSelected()) {
      return;
    }

    // Runs the database post-processing before any receipts are read.
    DbManager.postProcessData();

    Cursor cursor = null;
    Cursor cursorDiscounts = null;
    FileOutputStream fileOutputStream = null;
    try {
      // Every lookup table is left-joined, so a receipt without positions, product, customer or
      // user still yields a row; missing IDs come back as -1 through IFNULL and are skipped when
      // the row is written. The subclass join text is appended verbatim, so non-empty text has to
      // begin with a space and its own JOIN keyword.
      final String tableOrViewName =
          "Receipts AS r LEFT JOIN ReceiptPositions AS rp ON rp.ReceiptID=r.ReceiptID" +
              " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID" +
              " LEFT JOIN ProductGroups AS pg ON rp.ProductGroupID=pg.ProductGroupID" +
              " LEFT JOIN Customers AS c ON c.CustomerID=r.CustomerID" +
              " LEFT JOIN CustomerGroups AS cg ON cg.CustomerGroupID=c.CustomerGroupID" +
              " LEFT JOIN Users AS u ON rp.ChangedUserID=u.UserID" +
              " LEFT JOIN UserGroups AS ug ON u.UserGroupID=ug.UserGroupID" +
              " LEFT JOIN Balances AS b ON rp.BalanceID=b.BalanceID" +
              getJoinClause();

      // all columns in one entry, followed by the additional columns of the subclass
      final String[] columns = new String[]{
          "r.ReceiptID, " +
          "r.ReceiptDateTime, " +
          "IFNULL(rp.ReceiptPosID,-1), " +
          "IFNULL(rp.ProductID,-1), " +
          "IFNULL(p.ProductTextShort,''), " +
          "IFNULL(rp.ProductGroupID,-1), " +
          "IFNULL(pg.ProductGroupText,''), " +
          "IFNULL(rp.Quantity,0), " +
          "IFNULL(rp.SalesPricePerUnit,0), " +
          "IFNULL((rp.Quantity * rp.SalesPricePerUnit),0) AS SalesPriceNetTotal, " +
          "IFNULL((rp.Quantity * rp.DepositPricePerUnit),0) AS DepositPriceNetTotal, " +
          "IFNULL(rp.TaxPercentage,0), " +
          "IFNULL(p.PurchasePrice,0), " +
          "IFNULL((rp.Quantity * p.PurchasePrice),0) AS PurchasePriceNetSum, " +
          "IFNULL(r.CustomerID,-1), " +
          "c.CustomerName || ' ' || c.CustomerName2, " +
          "r.ReceiptStatusID, " +
          "IFNULL(rp.Status,-1), " +
          "r.PaymentMethod, " +
          "r.ReceiptNumber, " +
          "rp.PosTextShort, " +
          "r.CustomerNumber, " +
          "IFNULL(c.CustomerGroupID,-1), " +
          "cg.CustomerGroupText, " +
          "IFNULL(rp.ChangedUserID,-1), " +
          "u.UserName, " +
          "rp.QuantityUnit, " +
          "IFNULL(u.UserGroupID,-1), " +
          "ug.UserGroupText, " +
          "r.CashboxName, " +
          "p.ProductNumber, " +
          "u.UserNumber, " +
          "IFNULL(rp.BalanceID,-1), " +
          "b.BalanceNumber, " +
          "b.BalanceText, " +
          "IFNULL(rp.PosType,-1), " +
          "r.TaxMode, " +
          "rp.ManualPrice, " +
          "rp.PriceLevel, " +
          "rp.MemoText, " +
          "r.Remark, " +
          "r.MemoText, " +
          "r.ReceiptOrigin" +
          getColumnList()
      };

      // nur Bons deren Posten alle abgeschlossen sind
      final String whereClause =
          "(r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
              " OR r.ReceiptStatusID=" + ReceiptStatus.CANCELED + ")" +
              " AND IFNULL(rp.Status,-1) <>" + ReceiptStatus.DELETED + getFilterCondition(dateInterval);


      // die Posten der Bons lesen
      final String sortOrder = "r.ReceiptID, rp.ReceiptPosID";
      // Cursor indexes follow the single select string: 0 receipt ID, 1 date time, 2 position ID,
      // 9 net sales total, 10 net deposit total, 11 tax percentage, 13 purchase total, 16 receipt
      // status, 17 position status, 29 cashbox name, 35 position type, up to 42 receipt origin.
      // Subclass columns start at index 43 and must begin with a comma, since they follow
      // r.ReceiptOrigin directly. Only paid read-only or canceled receipts with undeleted
      // positions are read. The filter condition is appended after that, so it must be empty or
      // start with a connector such as AND.
      cursor = DbOpenHelper.getDB().query(tableOrViewName, columns, whereClause, null, null, null, sortOrder);


      // Only the receipt ID, position ID and text of each discount are needed to match discounts
      // to rows later.
      final String[] receiptPositionDiscountColumns = new String[]{
          "rpd.ReceiptID",
          "rpd.ReceiptPosID",
          "rpd.DiscountText"
      };

      // alle Rabatte zu den entsprechenden Bons
      final String tableOrViewNameDiscount =
          "ReceiptPositionDiscounts rpd INNER JOIN Receipts AS r ON rpd.ReceiptID=r.ReceiptID";
      // Applies the same receipt status and interval filter as the position query, so discounts of
      // receipts outside the export are not loaded; deleted discounts are dropped. Rows are left
      // unsorted because the cursor is scanned in full for each row.
      final String receiptPositionsDiscountWhereClause =
          "(r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY +
              " OR r.ReceiptStatusID=" + ReceiptStatus.CANCELED + ")" +
              " AND rpd.Status<>" + ReceiptStatus.DELETED + getFilterCondition(dateInterval);
      cursorDiscounts = DbOpenHelper.getDB().query(tableOrViewNameDiscount, receiptPositionDiscountColumns, receiptPositionsDiscountWhereClause,
          null, null, null, null);


      // Test mode opens no file. It reports the position row count as $1 and the would-be file
      // name as $2, then closes both cursors.
      if (testmode) {
        message.markSuccess();
        message.setText(ContextManager.getString(R.string.txt_exportInfo)
            .replace("$1", Integer.toString(cursor.getCount()))
            .replace("$2", buildFileName(exportFormat, dateInterval)));
        cursor.close();
        cursorDiscounts.close();
        return;
      }


      // An existing file with the same name is overwritten, since the stream is opened without
      // append.
      File exportFile = new File(directory + File.separator + buildFileName(exportFormat, dateInterval));
      fileOutputStream = new FileOutputStream(exportFile, false);
      SpreadsheetWriter writer;
      if (exportFormat == ExportFormat.EXCEL) {
        writer = new ExcelSpreadsheetWriter();
        // The Excel writer starts from a raw template resource and writes into the stream; CSV
        // needs no template, so null is passed instead.
        writer.open(context.getResources().openRawResource(R.raw.excel_template), fileOutputStream);
      } else if (exportFormat == ExportFormat.CSV) {
        writer = new CsvSpreadsheet();
        writer.open(null, fileOutputStream);
      } else {
        // Any other format logs an error and returns without writing a header or rows.
        AppLog.errorTagged("Speedy", "Export: unsupported file type " + exportFormat.name());
        return;
      }


      // Spaltenkonfiguration des Exports ermitteln. Begrenzt durch die Editionen.
      final int edition = LicenseManager.getFeatureLevel(Feature.EDITION);
      // Header order is fixed here and gated by license. Edition 2 gets every column. Edition 1
      // gets the customer, discount, gross deposit and purchase/profit columns but no net prices,
      // tax percentage, tax total, payment method or product number. Any other edition gets only
      // the ungated columns.
      final List<String> export_columns = new ArrayList<>();
      export_columns.add(cashBoxNameColumn);
      export_columns.add(receiptIdColumn);
      export_columns.add(receiptNumberColumn);
      export_columns.add(receiptDateTimeColumn);
      // The tax mode column appears only in edition 2 and only when alternative tax handling is
      // switched on.
      if (edition == 2 && Setting.TAX_ALTERNATIVE_HANDLING.getIntValue() != 0) {
        export_columns.add(taxModeColumn);
      }
      export_columns.add(posTypeColumn);
      if (edition == 2 || edition == 1) {
        export_columns.add(customerIdColumn);
        export_columns.add(customerNumberColumn);
        export_columns.add(customerNameColumn);
        export_columns.add(customerGroupIdColumn);
        export_columns.add(customerGroupTextColumn);
      }
      if (edition == 2) {
        export_columns.add(paymentMethodColumn);
      }
      export_columns.add(receiptPosIdColumn);
      // User columns depend on the user management feature alone, whatever the edition; the
      // balance columns below follow the balance feature the same way.
      if (LicenseManager.hasFeature(Feature.USER_MANAGEMENT)) {
        export_columns.add(userIdColumn);
        export_columns.add(userNumberColumn);
        export_columns.add(userNameColumn);
        export_columns.add(userGroupIdColumn);
        export_columns.add(userGroupTextColumn);
      }
      export_columns.add(productIdColumn);
      if (edition == 2) {
        export_columns.add(productNumberColumn);
      }
      export_columns.add(productTextShortColumn);
      export_columns.add(receiptPosTextColumn);
      export_columns.add(productGroupIdColumn);
      export_columns.add(productGroupTextColumn);
      export_columns.add(quantityColumn);
      export_columns.add(quantityUnitColumn);
      export_columns.add(canceledColumn);
      if (edition == 2) {
        export_columns.add(salesPriceNetColumn);
      }
      export_columns.add(salesPriceGrossColumn);
      if (edition == 2) {
        export_columns.add(salesPriceTotalNetColumn);
      }
      export_columns.add(salesPriceTotalGrossColumn);
      export_columns.add(manualPriceColumn);
      export_columns.add(priceLevelColumn);
      if (edition == 2 || edition == 1) {
        export_columns.add(discountsColumn);
      }
      if (edition == 2) {
        export_columns.add(depositPriceTotalNetColumn);
      }
      if (edition == 2 || edition == 1) {
        export_columns.add(depositPriceTotalGrossColumn);
      }
      if (edition == 2) {
        export_columns.add(taxPercentageColumn);
      }
      if (edition == 2) {
        export_columns.add(taxTotalColumn);
      }
      if (edition == 1 || edition == 2) {
        export_columns.add(purchasePriceNetColumn);
        export_columns.add(purchasePriceTotalNetColumn);
        export_columns.add(profitTotalColumn);
      }
      if (LicenseManager.hasFeature(Feature.BALANCE)) {
        export_columns.add(balanceIdColumn);
        export_columns.add(balanceNumberColumn);
        export_columns.add(balanceTextColumn);
      }
      export_columns.add(posMemoTextColumn);
      export_columns.add(receiptRemarkColumn);
      export_columns.add(memoTextColumn);
      export_columns.add(receiptOriginColumn);

      // Subclasses may add or rearrange columns here, before the header is written. Their writeRow
      // later fills the values for those extra columns.
      prepareColumns(export_columns);

      // Spaltennamen in die 1. Zeile eintragen
      writer.writeHeader(export_columns);

      // jetzt die Daten in die Daten-Zeilen übertragen
      boolean isCanceled;
      // On an empty result moveToFirst leaves the cursor past the end, so the loop body never runs
      // and only the header is saved.
      cursor.moveToFirst();
      // Read once and used for rows whose stored cashbox name is empty.
      final String cashBoxName = Setting.CASHBOX_NAME.getValue();
      while (!cursor.isAfterLast()) {

        // Deselecting during the export stops it between rows: the rows written so far are saved
        // and the cursors closed. The success state set at the start stays, with empty text.
        if (!isSelected()) {
          writer.save();
          writer.close();
          cursor.close();
          cursorDiscounts.close();
          return;
        }

        // A row counts as canceled when the whole receipt (index 16) or the single position (index
        // 17) has the canceled status. Such rows keep their unit prices but get zero totals below.
        if (cursor.getInt(16) == ReceiptStatus.CANCELED.getCode() || cursor.getInt(17) == ReceiptStatus.CANCELED.getCode()) {
          // der Posten oder der Bon selbst war bereits storniert
          isCanceled = true;
        } else {
          isCanceled = false;
        }

        writer.addRow();

        writer.setString(cashBoxNameColumn, cursor.getString(29).isEmpty() ? cashBoxName : cursor.getString(29));
        writer.setLong(receiptIdColumn, cursor.getLong(0));
        writer.setString(receiptNumberColumn, cursor.getString(19));
        // Stored timestamps carry milliseconds; they are parsed with the millisecond format and
        // rewritten in the plain date-time format.
        writer.setString(receiptDateTimeColumn, DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT).toString(DbOpenHelper.DATETIME_FORMAT));

        // Tax mode 1 and 2 map to the two configurable labels; any other value writes an empty
        // cell.
        final int taxMode = cursor.getInt(36);
        switch (taxMode) {
          case 1:
            writer.setString(taxModeColumn, Setting.TAX_ALTERNATIVE_LABEL1.getValue());
            break;
          case 2:
            writer.setString(taxModeColumn, Setting.TAX_ALTERNATIVE_LABEL2.getValue());
            break;
          default:
            writer.setString(taxModeColumn, "");
        }

        // The position type number at index 35 is turned into a display name by ReceiptPosition.
        writer.setString(posTypeColumn, ReceiptPosition.getTypeName(ContextManager.getContext(), cursor.getInt(35)));

        // IFNULL returns -1 for a missing position, product, user, customer or balance; in each
        // such case these cells are left unset rather than written as -1.
        if (cursor.getLong(2) != -1) {
          writer.setLong(receiptPosIdColumn, cursor.getLong(2));
        }
        if (cursor.getLong(24) != -1) {
          writer.setLong(userIdColumn, cursor.getLong(24));
          writer.setString(userNumberColumn, cursor.getString(31));
          writer.setString(userNameColumn, cursor.getString(25));
          writer.setLong(userGroupIdColumn, cursor.getLong(27));
          writer.setString(userGroupTextColumn, cursor.getString(28));
        }
        if (cursor.getLong(3) != -1) {
          writer.setLong(productIdColumn, cursor.getLong(3));
        }
        writer.setString(productNumberColumn, cursor.getString(30));
        // Line breaks in the short product text are replaced with spaces so each row keeps a
        // single-line text; a missing text becomes empty.
        writer.setString(productTextShortColumn, cursor.getString(4) == null ? "" : cursor.getString(4).replace('\n', ' '));
        if (cursor.getLong(5) != -1) {
          writer.setLong(productGroupIdColumn, cursor.getLong(5));
        }
        writer.setString(productGroupTextColumn, cursor.getString(6));

        writer.setString(receiptPosTextColumn, cursor.getString(20));

        // Quantity and unit prices keep six decimals, while the totals below are rounded to three.
        writer.setDouble(quantityColumn, Utility.roundDouble(cursor.getDouble(7),6));
        writer.setString(quantityUnitColumn, cursor.getString(26));
        writer.setString(canceledColumn, Utility.getTrueOrFalseLabel(isCanceled));
        writer.setCurrency(salesPriceNetColumn, Utility.roundDouble(cursor.getDouble(8),6));
        // Gross unit price is net times one plus the tax rate; for example, 5.00 net at 19 percent
        // gives 5.00 × 1.19 = 5.95.
        writer.setCurrency(salesPriceGrossColumn, Utility.roundDouble(cursor.getDouble(8) * (1 + cursor.getDouble(11) / 100),6));
        writer.setPercent(taxPercentageColumn, Utility.roundDouble(cursor.getDouble(11),2));
        writer.setCurrency(purchasePriceNetColumn, Utility.roundDouble(cursor.getDouble(12),6)); // EK
        // Index 37 holds the manual price flag; any nonzero value is written as the true label.
        writer.setString(manualPriceColumn, Utility.getTrueOrFalseLabel(cursor.getInt(37) != 0));
        writer.setInt(priceLevelColumn, cursor.getInt(38));

        if (cursor.getLong(14) != -1) {
          writer.setLong(customerIdColumn, cursor.getLong(14));
          writer.setString(customerNameColumn, cursor.getString(15));
          writer.setString(customerNumberColumn, cursor.getString(21));
          writer.setLong(customerGroupIdColumn, cursor.getLong(22));
          writer.setString(customerGroupTextColumn, cursor.getString(23));
        }
        // A receipt without a stored payment method is reported with the cash payment label.
        if (cursor.getString(18) == null || cursor.getString(18).isEmpty()) {
          writer.setString(paymentMethodColumn, ContextManager.getString(R.string.lbl_paymentMethodCash));
        } else {
          writer.setString(paymentMethodColumn, cursor.getString(18));
        }

        // Canceled rows write zero in every total and an empty discount cell, so they add nothing
        // when the columns are summed.
        if (isCanceled) {
          writer.setCurrency(salesPriceTotalNetColumn, 0);
          writer.setCurrency(salesPriceTotalGrossColumn, 0);
          writer.setCurrency(depositPriceTotalNetColumn, 0);
          writer.setCurrency(depositPriceTotalGrossColumn, 0);
          writer.setCurrency(taxTotalColumn, 0);
          writer.setString(discountsColumn, "");
          writer.setCurrency(depositPriceTotalNetColumn, 0);
          writer.setCurrency(purchasePriceTotalNetColumn, 0);
          writer.setCurrency(profitTotalColumn, 0);

        } else {
          // The net total comes from the query as quantity times net unit price, and the gross
          // total applies the tax rate to it; 2 × 5.00 = 10.00 net at 19 percent gives 11.90.
          writer.setCurrency(salesPriceTotalNetColumn, Utility.roundDouble(cursor.getDouble(9),3));
          writer.setCurrency(salesPriceTotalGrossColumn, Utility.roundDouble(cursor.getDouble(9) * (1 + cursor.getDouble(11) / 100),3));
          // Tax is charged on sales plus deposit: with a net total of 10.00, a net deposit of 0.50
          // and 19 percent, the tax total is 10.50 × 0.19 = 1.995, kept at three decimals.
          writer.setCurrency(taxTotalColumn, Utility.roundDouble((cursor.getDouble(9) + cursor.getDouble(10)) * cursor.getDouble(11) / 100,3));
          writer.setCurrency(depositPriceTotalNetColumn, Utility.roundDouble(cursor.getDouble(10),3));
          writer.setCurrency(depositPriceTotalGrossColumn, Utility.roundDouble(cursor.getDouble(10) * (1 + cursor.getDouble(11) / 100),3));

          // Discounts for this position are gathered by scanning the whole discount cursor from
          // its first row, matching both receipt ID and position ID, so the work grows with rows
          // times discounts. Matches are joined with ", ", so two discounts A and B give "A, B".
          StringBuilder discount = new StringBuilder();
          if (cursorDiscounts.moveToFirst()) {
            while (!cursorDiscounts.isAfterLast()) {
              if (cursorDiscounts.getLong(0) == cursor.getLong(0) && cursorDiscounts.getLong(1) == cursor.getLong(2)) {
                if (discount.length() == 0) {
                  discount.append(cursorDiscounts.getString(2));
                } else {
                  discount.append(", ").append(cursorDiscounts.getString(2));
                }
              }
              cursorDiscounts.moveToNext();
            }
          }
          writer.setString(discountsColumn, discount.toString());
          writer.setCurrency(purchasePriceTotalNetColumn, Utility.roundDouble(cursor.getDouble(13),3));
          // Profit is net sales total minus net purchase total and is computed only for position
          // type 0; other types get zero. For example, 10.00 net less 6.00 purchase gives 4.00.
          if (cursor.getInt(35) == 0) {
            writer.setCurrency(profitTotalColumn, Utility.roundDouble(cursor.getDouble(9) - cursor.getDouble(13),3)); // Nettoerlös - EK-Summe netto
          } else {
            writer.setCurrency(profitTotalColumn, 0);
          }
        }

        // Balance columns are filled only when the position refers to a balance.
        if (cursor.getLong(32) != -1) {
          writer.setLong(balanceIdColumn, cursor.getLong(32));
          writer.setString(balanceNumberColumn, cursor.getString(33));
          writer.setString(balanceTextColumn, cursor.getString(34));
        }

        writer.setString(posMemoTextColumn, cursor.getString(39));
        writer.setString(receiptRemarkColumn, cursor.getString(40));

        writer.setString(memoTextColumn, cursor.getString(41));
        writer.setString(receiptOriginColumn, cursor.getString(42));

        // After the base columns, the subclass writes its own values, reading its columns from
        // index 43 onward on the same cursor row.
        writeRow(writer, cursor);

        cursor.moveToNext();
      }

      // Saving writes out the spreadsheet content; closing then ends the writer.
      writer.save();
      writer.close();

      // Passes the finished file to FileHelper for the media store update.
      FileHelper.updateFileInMediaStore(context, exportFile);

      // The success text reports the total position count of the query as $1.
      message.markSuccess();
      message.setText(ContextManager.getString(R.string.txt_exportSuccess)
          .replace("$1", Integer.toString(cursor.getCount())));

      // Cursor Schliessen und Speicherplatz freigeben
      cursor.close();
      cursorDiscounts.close();

    } catch (Exception e) {
      // Any failure while querying or writing ends here. Whatever was opened is closed, and the
      // message shows the exception text, or the exception class name when that text is null.
      message.markError();
      if (cursor != null) {
        cursor.close();
      }
      if (cursorDiscounts != null) {
        cursorDiscounts.close();
      }
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException ignored) {
        }
      }
      if (e.getMessage() != null) {
        message.setText(e.getMessage());
      } else {
        message.setText(e.getClass().getName());
      }
    }

  }


  /**
   * The title shown for this exporter is the same resource text used as the file name prefix.
   */
  @Override
  public String getTitle() {
    return fileNamePrefix;
  }


  /**
   * Builds the name from the prefix, the displayed end of the interval and the configured cashbox
   * name, separated by spaces, then adds .csv or .xlsx; any other format gets no extension. The
   * result goes through FileHelper.sanitizeFileName before it is returned.
   */
  @Override
  public String buildFileName(ExportFormat exportFormat, DateInterval dateInterval) {
    String fileName = fileNamePrefix + " " +
        dateInterval.getDisplayRangeTo() +
        " " + Setting.CASHBOX_NAME.getValue();
    if (exportFormat == ExportFormat.CSV) {
      fileName += ".csv";
    } else if (exportFormat == ExportFormat.EXCEL) {
      fileName += ".xlsx";
    }
    return FileHelper.sanitizeFileName(fileName);
  }


  /**
   * Liefert die konkrete Join-Bedingung.
   */
  protected abstract String getJoinClause();

  /**
   *  Liefert die Spaltennamen der Zusatzspalten, welche durch die Ableitungen dieser Klasse
   *  auch in den Export mit aufgenommen werden.
   */
  protected abstract String getColumnList();

  /**
   *  Fügt der WhereClause Bedingungen hinzu. Die konkrete Implementierung der abgeleiteten Klassen
   */
  protected abstract String getFilterCondition(DateInterval dateInterval);
  
  /**
   * Schreibt die ggf. erweiterten, abgeleiteten Klassen spezifischen Daten in die Datei.
   */
  protected abstract void writeRow(SpreadsheetWriter writer, Cursor cursor);


  /**
   * Bereitet die Spalten für die Datei auf. Die konkrete Implementierung der abgeleiteten Klassen
   */
  protected abstract void prepareColumns(List columns);
}
