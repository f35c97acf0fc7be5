/*
 * Exports sales per product and price level for a time range as CSV or Excel; import is refused.
 * Subclasses supply getExtraCondition, which narrows the receipt join to a time range. exportData
 * runs DbManager.postProcessData, builds one grouped SQL query over products, groups and paid
 * receipt positions, and then either reports the row count or writes the rows. The columns written
 * depend on the license edition level. Cursor column indexes are tied by position to the
 * columnList array, so both must change together.
 */
package app.exchange;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ObjectStatus;
import app.devices.printing.ReceiptStatus;
import app.model.ExportFormat;
import app.model.LicenseManager;
import app.model.Setting;
import app.model.TaxModes;
import app.pdf.CsvSpreadsheet;
import app.pdf.ExcelSpreadsheetWriter;
import app.pdf.SpreadsheetWriter;
import app.util.FileHelper;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Produktumsätze
 */
public abstract class ProductTurnoverExport extends ExImportBase {

    /**
     * Resolved once when the class loads. The net and gross column names join a base label with a
     * net or gross suffix, so net and gross columns share the base label.
     */
    private static final String fileNameTurnoverProducts = ContextManager.getString(R.string.lbl_fileNameTurnoverProducts);
    private static final String fieldNameProductId = ContextManager.getString(R.string.lbl_fieldNameProductID);
    private static final String fieldNameProductNumber = ContextManager.getString(R.string.lbl_fieldNameProductNumber);
    private static final String fieldNameProductText = ContextManager.getString(R.string.lbl_fieldNameProductTextShort);
    private static final String fieldNameProductGroupId = ContextManager.getString(R.string.lbl_fieldNameProductGroupID);
    private static final String fieldNameProductGroupText = ContextManager.getString(R.string.lbl_fieldNameProductGroupText);
    private static final String fieldNameQuantity = ContextManager.getString(R.string.lbl_fieldNameQuantity);
    private static final String fieldNameQuantityUnit = ContextManager.getString(R.string.lbl_fieldNameQuantityUnit);
    private static final String fieldNameSalesPricePerUnitNet = ContextManager.getString(R.string.lbl_fieldNameSalesPricePerUnit) + ContextManager.getString(R.string.lbl_cashNet);
    private static final String fieldNameSalesPriceTotalNet = ContextManager.getString(R.string.lbl_fieldNameSalesPriceTotal) + ContextManager.getString(R.string.lbl_cashNet);
    private static final String fieldNameSalesPricePerUnitGross = ContextManager.getString(R.string.lbl_fieldNameSalesPricePerUnit) + ContextManager.getString(R.string.lbl_cashGross);
    private static final String fieldNameSalesPriceTotalGross = ContextManager.getString(R.string.lbl_fieldNameSalesPriceTotal) + ContextManager.getString(R.string.lbl_cashGross);
    private static final String fieldNameDepositPriceTotalNet = ContextManager.getString(R.string.lbl_fieldNameDepositPriceTotal) + ContextManager.getString(R.string.lbl_cashNet);
    private static final String fieldNameDepositPriceTotalGross = ContextManager.getString(R.string.lbl_fieldNameDepositPriceTotal) + ContextManager.getString(R.string.lbl_cashGross);
    private static final String fieldNameProductTaxPercentage = ContextManager.getString(R.string.lbl_fieldNameProductTaxPercentage);
    private static final String fieldNameTaxTotal = ContextManager.getString(R.string.lbl_fieldNameTaxTotal);
    private static final String fieldNamePurchasePricePerUnitNet = ContextManager.getString(R.string.lbl_fieldNamePurchasePricePerUnit) + ContextManager.getString(R.string.lbl_cashNet);
    private static final String fieldNamePurchasePriceTotalNet = ContextManager.getString(R.string.lbl_fieldNamePurchasePriceTotal) + ContextManager.getString(R.string.lbl_cashNet);
    private static final String fieldNameProfitTotal = ContextManager.getString(R.string.lbl_fieldNameProfitTotal);

    /**
     * Used for the raw Excel template and the MediaStore update.
     */
    private Context context;

    public ProductTurnoverExport() {
        this.context = ContextManager.getContext();
    }

    /**
     * With onlyCount set, only the query's row count is reported. Otherwise every row is written
     * to a file in somePath, replacing any earlier file of the same name. On failure the catch
     * block closes the cursor, writer and stream quietly.
     */
    @Override
    public void exportData(String somePath, ExportFormat theExportFormat, DateInterval theTimeInterval, boolean onlyCount) {
        FileOutputStream fOut = null;
        Cursor cursor = null;
        SpreadsheetWriter writer = null;
        message.markSuccess();
        message.setText("");

        if (!isSelected()) {
            return;
        }
        // Called before the query so the turnover figures are read after this processing step.
        DbManager.postProcessData();

        try {
            // Receipt filters sit in the LEFT JOIN's ON clause, not in a WHERE, so products
            // without qualifying sales still produce a row with NULL receipt columns. Positions
            // count only with PosType 0, a status that is neither canceled nor deleted, and a paid
            // read-only receipt. getExtraCondition must return text starting with " AND" because
            // it is appended directly.
            String sqlTableName ="Products AS p "
                    + "LEFT JOIN ProductGroups AS pg ON p.ProductGroupID=pg.ProductGroupID "
                    + "LEFT JOIN (ReceiptPositions INNER JOIN Receipts ON ReceiptPositions.ReceiptID=Receipts.ReceiptID) AS rp ON rp.ProductID=p.ProductID AND rp.PosType=0 "
                    + "AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED + " AND rp.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY + getExtraCondition(theTimeInterval);
            // The trailing numbers are the indexes read through cursor.getX(n) below. MIN picks
            // the one value within a group; SUM totals the positions.
            String[] columnList = new String[] {
                    "MIN(p.ProductID) as _id" // 0
                    , "MIN(IFNULL(p.ProductTextShort,''))" // 1
                    , "MIN(p.ProductGroupID)" // 2
                    , "MIN(IFNULL(pg.ProductGroupText,''))" // 3
                    , "SUM(rp.Quantity)" // 4
                    , "MIN(rp.SalesPricePerUnit)" // 5
                    , "SUM(rp.Quantity * rp.SalesPricePerUnit) AS SalesPriceNetTotal" // 6
                    , "MIN(p.PurchasePrice)" // 7
                    , "SUM(rp.Quantity * p.PurchasePrice) AS PurchasePriceNetTotal" // 8
                    , "SUM(rp.Quantity * rp.DepositPricePerUnit) AS DepositNetTotal" // 9
                    , "MIN(IFNULL(rp.TaxPercentage,p.TaxPercentage))" // 10
                    , "MIN(IFNULL(rp.QuantityUnit,p.QuantityUnit))" // 11
                    , "MIN(IFNULL(p.ProductNumber,''))" // 12
                    , "MIN(p.SalesPrice)" // 13
                    , "MIN(p.Status)" // 14
            };
            // Grouping by unit price, tax and unit splits one product into several rows. Example:
            // product 5 sold twice at 1.00 and once at 1.20 gives two rows with quantities 2 and
            // 1.
            String groupByList = "p.ProductID, rp.SalesPricePerUnit, rp.TaxPercentage, rp.QuantityUnit";
            // Passed as the HAVING argument of query(). It keeps groups of non-deleted products
            // and any group with a nonzero quantity.
            String selection = "p.Status<>" + ObjectStatus.DELETED + " OR rp.Quantity<>0";
            String orderBy = "pg.SortIndex ASC, p.SortIndex ASC, p.ProductTextShort";

            SQLiteDatabase db = DbOpenHelper.getDB();
            // Argument order is table, columns, where (null), whereArgs (null), group by, having,
            // order by.
            cursor = db.query(sqlTableName, columnList, null, null, groupByList, selection, orderBy);
            // The count is the number of grouped rows, the same number the success message reports
            // after a full export.
            if (onlyCount) {
                message.markSuccess();
                message.setText(
                        ContextManager.getString(R.string.txt_exportInfo)
                                .replace("$1", Integer.toString(cursor.getCount()))
                                .replace("$2", buildFileName(theExportFormat, theTimeInterval))
                );
                cursor.close();
                return;
            }

            final File file = new File(somePath + File.separator + buildFileName(theExportFormat, theTimeInterval));
            fOut = new FileOutputStream(file, false);
            // Excel output is filled into the bundled raw template. CSV is opened without a
            // template.
            if (theExportFormat == ExportFormat.EXCEL) {
                writer = new ExcelSpreadsheetWriter();
                InputStream template = context.getResources().openRawResource(R.raw.excel_template);
                writer.open(template, fOut);
            } else if (theExportFormat == ExportFormat.CSV) {
                writer = new CsvSpreadsheet();
                writer.open(null, fOut);
            } else {
                AppLog.errorTagged("Speedy", "Export: unsupported file type " + theExportFormat.name());
                message.markError();
                message.setText("Export: unsupported file type " + theExportFormat.name());
                cursor.close();
                fOut.close();
                return;
            }

            // edition level decides which columns are exported
            int featureLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);

            // Example of the header per edition level: level 2 gets every column. Level 1 gets the
            // base columns plus deposit gross, purchase per unit, purchase total and profit. Any
            // other level gets only ID, text, group ID, group text, quantity, unit and the two
            // gross sales columns.
            List<String> headerFields = new ArrayList<>();
            headerFields.add(fieldNameProductId);
            if (featureLevel == 2) {
                headerFields.add(fieldNameProductNumber);
            }
            headerFields.add(fieldNameProductText);
            headerFields.add(fieldNameProductGroupId);
            headerFields.add(fieldNameProductGroupText);
            headerFields.add(fieldNameQuantity);
            headerFields.add(fieldNameQuantityUnit);
            if (featureLevel == 2) {
                headerFields.add(fieldNameSalesPricePerUnitNet);
            }
            headerFields.add(fieldNameSalesPricePerUnitGross);
            if (featureLevel == 2) {
                headerFields.add(fieldNameSalesPriceTotalNet);
            }
            headerFields.add(fieldNameSalesPriceTotalGross);
            if (featureLevel == 2) {
                headerFields.add(fieldNameDepositPriceTotalNet);
            }
            if (featureLevel == 2
                    || featureLevel == 1) {
                headerFields.add(fieldNameDepositPriceTotalGross);
            }
            if (featureLevel == 2) {
                headerFields.add(fieldNameProductTaxPercentage);
            }
            if (featureLevel == 2) {
                headerFields.add(fieldNameTaxTotal);
            }
            if (featureLevel == 1
                    || featureLevel == 2) {
                headerFields.add(fieldNamePurchasePricePerUnitNet);
                headerFields.add(fieldNamePurchasePriceTotalNet);
                headerFields.add(fieldNameProfitTotal);
            }
            writer.writeHeader(headerFields);

            cursor.moveToFirst();
            // isSelected() is checked per row; deselection closes writer and cursor and returns
            // without saving.
            while (!cursor.isAfterLast()) {
                if (!isSelected()) {
                    writer.close();
                    cursor.close();
                    return;
                }
                writer.addRow();
                writer.setLong(fieldNameProductId, cursor.getLong(0));
                // ProductNumber
                writer.setString(fieldNameProductNumber, cursor.getString(12));
                // Newlines in product text become spaces so a product stays on one row.
                writer.setString(fieldNameProductText, cursor.getString(1).replace('\n', ' '));
                writer.setLong(fieldNameProductGroupId, cursor.getLong(2));
                writer.setString(fieldNameProductGroupText, cursor.getString(3));
                writer.setDouble(fieldNameQuantity, Utility.roundDouble(cursor.getDouble(4), 6));
                writer.setString(fieldNameQuantityUnit, cursor.getString(11));
                // No qualifying sales (NULL or zero quantity) means there are no position prices,
                // so unit prices come from the product's own SalesPrice (index 13) and all totals
                // are zero.
                if (cursor.isNull(4) || cursor.getDouble(4) == 0.0d) {
                    // Fallback wenn noch kein Umsatz vorhanden: Preise aus dem Produkt
                    switch (TaxModes.getTaxMode()) {
                        // Mode 1 treats the product price as gross. Example: 11.90 at 19 % gives
                        // net 11.90 / 1.19 = 10.00.
                        case 1: {
                            writer.setCurrency(fieldNameSalesPricePerUnitNet, Utility.roundDouble(cursor.getDouble(13) / (1 + cursor.getDouble(10) / 100d), 6));
                            writer.setCurrency(fieldNameSalesPricePerUnitGross, Utility.roundDouble(cursor.getDouble(13), 6));
                            writer.setPercent(fieldNameProductTaxPercentage, Utility.roundDouble(cursor.getDouble(10), 2));
                            break;
                        }
                        // Mode 2 treats the product price as net. Example: 10.00 at 19 % gives
                        // gross 10.00 × 1.19 = 11.90.
                        case 2: {
                            writer.setCurrency(fieldNameSalesPricePerUnitNet, Utility.roundDouble(cursor.getDouble(13), 6));
                            writer.setCurrency(fieldNameSalesPricePerUnitGross, Utility.roundDouble(cursor.getDouble(13) * (1 + cursor.getDouble(10) / 100d), 6));
                            writer.setPercent(fieldNameProductTaxPercentage, Utility.roundDouble(cursor.getDouble(10), 2));
                            break;
                        }
                        // Any other mode writes the same price as net and gross, with a rate of 0.
                        default: {
                            writer.setCurrency(fieldNameSalesPricePerUnitNet, Utility.roundDouble(cursor.getDouble(13), 6));
                            writer.setCurrency(fieldNameSalesPricePerUnitGross, Utility.roundDouble(cursor.getDouble(13), 6));
                            writer.setPercent(fieldNameProductTaxPercentage, Utility.roundDouble(0, 2));
                            break;
                        }
                    }
                    writer.setCurrency(fieldNameSalesPriceTotalNet, Utility.roundDouble(0, 3));
                    writer.setCurrency(fieldNameSalesPriceTotalGross, Utility.roundDouble(0, 3));
                    writer.setCurrency(fieldNameProfitTotal, Utility.roundDouble(0, 3));
                    writer.setCurrency(fieldNameDepositPriceTotalNet, Utility.roundDouble(0, 3));
                    writer.setCurrency(fieldNameDepositPriceTotalGross, Utility.roundDouble(0, 3));
                    writer.setCurrency(fieldNameTaxTotal, Utility.roundDouble(0, 3));
                } else {
                    // Position prices are treated as net and grossed up by the row's rate.
                    // Example: net total 20, deposit 1, rate 19 give gross total 23.80, deposit
                    // gross 1.19, tax (20 + 1) × 0.19 = 3.99, and with purchase total 12 a profit
                    // of 8.
                    writer.setCurrency(fieldNameSalesPricePerUnitNet, Utility.roundDouble(cursor.getDouble(5), 6));
                    writer.setCurrency(fieldNameSalesPricePerUnitGross, Utility.roundDouble(cursor.getDouble(5) * (1 + cursor.getDouble(10) / 100d), 6));
                    writer.setCurrency(fieldNameSalesPriceTotalNet, Utility.roundDouble(cursor.getDouble(6), 3));
                    writer.setCurrency(fieldNameSalesPriceTotalGross, Utility.roundDouble(cursor.getDouble(6) * (1 + cursor.getDouble(10) / 100d), 3));
                    writer.setCurrency(fieldNameProfitTotal, Utility.roundDouble(cursor.getDouble(6) - cursor.getDouble(8), 3));
                    writer.setCurrency(fieldNameDepositPriceTotalNet, Utility.roundDouble(cursor.getDouble(9), 3));
                    writer.setCurrency(fieldNameDepositPriceTotalGross, Utility.roundDouble(cursor.getDouble(9) * (1 + cursor.getDouble(10) / 100d), 3));
                    writer.setPercent(fieldNameProductTaxPercentage, Utility.roundDouble(cursor.getDouble(10), 2));
                    writer.setCurrency(fieldNameTaxTotal, Utility.roundDouble((cursor.getDouble(6) + cursor.getDouble(9)) * cursor.getDouble(10) / 100d, 3));
                }
                // Purchase figures are written in both branches. The per-unit value is the
                // product's PurchasePrice; the total is quantity × PurchasePrice summed in SQL.
                writer.setCurrency(fieldNamePurchasePricePerUnitNet, Utility.roundDouble(cursor.getDouble(7), 6));
                writer.setCurrency(fieldNamePurchasePriceTotalNet, Utility.roundDouble(cursor.getDouble(8), 3));
                cursor.moveToNext();
            }
            // save() must precede close(). The MediaStore update then makes the file visible to
            // other apps.
            writer.save();

            writer.close();

            FileHelper.updateFileInMediaStore(context, file);
            message.markSuccess();
            // Row count is read before the cursor is closed on the next line.
            message.setText(ContextManager.getString(R.string.txt_exportSuccess).replace("$1", Integer.toString(cursor.getCount())));
            cursor.close();
        }
        catch(Exception ex) {
            // Exception message, or class name when there is none, becomes the error text. Cursor,
            // writer and stream are closed here because this path has no finally block.
            message.markError();
            if (ex.getMessage() != null) {
                message.setText(ex.getMessage());
            } else {
                message.setText(ex.getClass().getName());
            }
            if (cursor != null) {
                cursor.close();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Vorgabe für den Dateinamen ermitteln.
     *
     * @return Dateiname ohne Verzeichnis.
     */
    @Override
    public String buildFileName(ExportFormat theExportFormat, DateInterval theTimeInterval) {
        // Example: label, range end, then cashbox name, e.g. "<label> <end> <cashbox>.xlsx",
        // sanitized. theTimeInterval is dereferenced, so it must be non-null here, unlike in
        // BasicSettingsExchange.
        String name = fileNameTurnoverProducts + " " + theTimeInterval.getDisplayRangeTo() + " " + Setting.CASHBOX_NAME.getValue();
        if (theExportFormat == ExportFormat.CSV) {
            name += ".csv";
        } else if (theExportFormat == ExportFormat.EXCEL) {
            name += ".xlsx";
        }
        return FileHelper.sanitizeFileName(name);
    }

    @Override
    public String getHelpText() {
        return ContextManager.getString(R.string.helpTxt_exImportTurnoverProductsExport);
    }

    @Override
    public String getTitle() {
        return fileNameTurnoverProducts;
    }

    /**
     * Import is rejected for every path and format with a not-supported error.
     */
    @Override
    public void importData(String somePath, ExportFormat exportFormat, boolean dryRun) {
        message.markError();
        message.setText(ContextManager.getString(R.string.txt_importNotSupported));
    }

    /**
     * Der Zusatz für die SQL-Bedingung bei der Ermittlung der Daten.
     * @param timeRange   der Umsatzzeitraum für die Einschränkung
     * @return            der Bedingungs-Zusatz (beginnend mit ' AND ...')
     */
    protected abstract String getExtraCondition(DateInterval timeRange);

}
