/*
 * Builds a per-product profit report over paid receipts inside the report's date interval.
 * loadProfitRows resets the running totals and queries receipt positions joined to receipts,
 * products and product groups, getting one row per product and unit. It turns each cursor row into
 * a ProductRow whose profit is net revenue minus purchase cost. While reading, it adds each row to
 * the overall totals and to the inherited entries list. It also sums each run of adjacent rows
 * with the same product group into a GroupTotals, keyed by the first row of that run. The getters
 * reflect only the most recent loadProfitRows call.
 */
package app.receipts;

import android.database.Cursor;

import app.devices.printing.DateInterval;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ReceiptStatus;
import com.brideto.cashbox.model.fendatra.PrintForm;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_ReportingProfits;
import com.brideto.cashbox.samposone.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Resources and print form are fixed for profit reports; the report data comes only from
 * loadProfitRows.
 */
public class ProfitReport extends Report<ProfitReport.ProductRow>
{

    public enum ProfitSortColumn implements SortKey
    {
        /**
         * QUANTITY, REVENUE_NET, EXPENSE_NET and PROFIT map to aggregate columns in
         * loadProfitRows; PRODUCT_TEXT, like any other key, sorts by the product group sort index
         * first.
         */
        PRODUCT_TEXT, QUANTITY, REVENUE_NET, EXPENSE_NET, PROFIT
    }

    public static class ProductRow
    {
        public final long id;
        public final String productText;
        public final long productGroupId;
        public final String productGroupText;
        public final double quantity;
        public final double revenue;
        public final double expense;
        public final double profit;
        public final String unit;

        private ProductRow(long id, String productText, long productGroupId, String productGroupText, double quantity, double amountNet, double purchasePriceSum,
                String unit)
        {
            this.id = id;
            this.productText = productText;
            this.productGroupId = productGroupId;
            this.productGroupText = productGroupText;
            this.quantity = quantity;
            this.revenue = amountNet;
            this.expense = purchasePriceSum;
            this.unit = unit;
            // Profit is derived here rather than read from the cursor: amountNet 11.0 and
            // purchasePriceSum 6.0 give profit 5.0.
            profit = amountNet - purchasePriceSum;
        }
    }

    /**
     * Sums of one run of adjacent report rows that share a product group id.
     */
    public static class GroupTotals
    {
        public final double revenue;
        public final double expense;
        public final double profit;

        private GroupTotals(double amountNet, double purchasePriceSum, double profit)
        {
            this.revenue  = amountNet;
            this.expense = purchasePriceSum;
            this.profit = profit;
        }
    }

    private double totalExpense;
    private double totalRevenue;
    private double totalProfit;
    /**
     * Keyed by ProductRow identity, since ProductRow keeps Object's equals and hashCode; only the
     * row instance that opened a run has an entry.
     */
    private final Map<ProductRow, GroupTotals> groups = new HashMap<>();

    public ProfitReport(DateInterval dateFilter, SortKey sortColumn, SortOrder sortOrder)
    {
        super("", dateFilter, null, sortColumn, sortOrder);
        totalExpense = 0.0;
        totalRevenue = 0.0;
        totalProfit = 0.0;
    }

    @Override
    public int getFileNameRes()
    {
        return R.string.lbl_fileNameProfits;
    }

    @Override
    public PrintForm createPrintForm()
    {
        return new PrintForm_ReportingProfits(PrintFormType.NONE);
    }

    @Override
    public int getSubjectRes()
    {
        return R.string.txt_subject_profits_report;
    }

    @Override
    public int getMailTextRes()
    {
        return R.string.txt_mail_text_profits_report;
    }

    @Override
    public boolean isExportable()
    {
        return true;
    }

    public double getTotalExpense()
    {
        return totalExpense;
    }

    /**
     * Returns null for any row that did not open a group run, so a non-null result marks the first
     * row of a group.
     */
    public GroupTotals getGroup(ProductRow row)
    {
        return groups.get(row);
    }

    public double getTotalProfit()
    {
        return totalProfit;
    }

    public double getTotalRevenue()
    {
        return totalRevenue;
    }

    /**
     * Totals, groups and entries are reset first, so calling this again replaces the previous
     * results instead of adding to them.
     */
    public void loadProfitRows()
    {
        totalExpense = 0.0;
        totalRevenue = 0.0;
        totalProfit = 0.0;

        groups.clear();
        entries.clear();
        DbManager.postProcessData();

        // The cursor is read by index. Index 4 is the quantity sum. Index 5 is quantity times
        // sales price per unit. Index 6 is quantity times the purchase price stored on the
        // product. MIN picks a value for the columns that are not grouped.
        final String[] colNames = new String[]{
                "MIN(p.ProductID) as _id", "MIN(p.ProductTextShort)", "MIN(rp.ProductGroupID)", "MIN(pg.ProductGroupText)",
                "SUM(rp.Quantity) AS QuantitySum", "SUM(rp.Quantity * rp.SalesPricePerUnit) AS RevenuePriceSum", "SUM(rp.Quantity * p.PurchasePrice) AS ExpensePriceSum",
                "MIN(rp.QuantityUnit)"
        };

        // Counts only paid receipts, skips canceled or deleted positions, keeps PosType 0 only and
        // excludes product group id -100; BETWEEN includes both interval ends.
        String whereClause = "rp.ProductGroupID<>-100" +
                " AND " + "r.ReceiptStatusID" + "=" + ReceiptStatus.PAYED_READONLY +
                " AND " + "rp.Status" + "<>" + ReceiptStatus.CANCELED +
                " AND " + "rp.Status" + "<>" + ReceiptStatus.DELETED +
                " AND " + "rp.PosType" + "=" + 0 +
                " AND " + "r.ReceiptDateTime" + " BETWEEN '" + dateInterval.getInterval().getStart().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "'" +
                " AND '" + dateInterval.getInterval().getEnd().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT) + "'";

        String sortOrderStr;
        if (ProfitReport.this.sortOrder == SortOrder.DESC) sortOrderStr = "DESC";
        else sortOrderStr = "ASC";
        // The secondary keys p.SortIndex and product text use the same direction as the primary
        // key, so a descending report also reverses ties.
        String sortColumnStr = (ProfitReport.this.sortKey == ProfitSortColumn.QUANTITY ? "QuantitySum " :
                                (ProfitReport.this.sortKey == ProfitSortColumn.REVENUE_NET ? "RevenuePriceSum " :
                                 (ProfitReport.this.sortKey == ProfitSortColumn.EXPENSE_NET ? "ExpensePriceSum " :
                                  (ProfitReport.this.sortKey == ProfitSortColumn.PROFIT ? "(RevenuePriceSum - ExpensePriceSum) " :
                                   "pg.SortIndex "))));
        String order = sortColumnStr + sortOrderStr + ", p.SortIndex " + sortOrderStr + ", p.ProductTextShort " + sortOrderStr;
        // One result row per product and quantity unit: a product sold in two units appears as two
        // rows.
        String groupBy = "rp.ProductID, rp.QuantityUnit";
        String tableName = "" +
                "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID" +
                " LEFT JOIN Products AS p ON rp.ProductID=p.ProductID" +
                " LEFT JOIN ProductGroups AS pg ON p.ProductGroupID=pg.ProductGroupID";

        try (Cursor cursor = DbOpenHelper.getDB().query(tableName, colNames, whereClause, null, groupBy, null, order))
        {
            ProductRow row;
            ProductRow lastRow = null;
            double amountNetSum = 0.0;
            double purchasePriceSum = 0.0;
            double profitSum = 0.0;
            while (cursor.moveToNext())
            {
                // Example: two positions of one product, 2 × 3.00 and 1 × 5.00, with purchase
                // price 2.00, arrive as quantity 3, revenue 11.00 and expense 6.00, giving profit
                // 5.00.
                row = new ProductRow(
                        cursor.getLong(0), cursor.getString(1),
                        cursor.getLong(2), cursor.getString(3),
                        cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getString(7));

                totalRevenue += row.revenue;
                totalExpense += row.expense;
                totalProfit += row.profit;

                entries.add(row);

                // a new product group starts: store the sums collected so far under the first row of the previous group
                if (lastRow == null || lastRow.productGroupId != row.productGroupId)
                {
                    groups.put(lastRow, new GroupTotals(amountNetSum, purchasePriceSum, profitSum));
                    // Runs are formed by adjacency, so with a sort key other than the default a
                    // product group can open several runs, each with its own entry.
                    lastRow = row;
                    amountNetSum = 0.0;
                    purchasePriceSum = 0.0;
                    profitSum = 0.0;
                }
                amountNetSum += row.revenue;
                purchasePriceSum += row.expense;
                profitSum += row.profit;
            }
            // Closes the final run, which the loop never stores because no later row changes the
            // group id; skipped when the cursor was empty.
            if (lastRow != null) groups.put(lastRow, new GroupTotals(amountNetSum, purchasePriceSum, profitSum));
        }
    }

}
