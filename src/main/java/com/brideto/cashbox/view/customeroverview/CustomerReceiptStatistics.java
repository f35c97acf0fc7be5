/*
 * Collects per-customer summaries of receipts with status ID 2 from one grouped SQL query, in a
 * map keyed by customer ID. The summaries are looked up one customer at a time for tiles, or added
 * up per customer group. A statistics object never changes after construction, and the empty
 * instance is used where no receipt data should appear.
 */
package com.brideto.cashbox.view.customeroverview;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.util.Utility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class CustomerReceiptStatistics {

    /**
     * Raw map from boxed Long customer IDs to CustomerReceiptSummary. The long keys autobox to
     * Long both when stored and when looked up, so they match.
     */
    private final Map summaries;

    private CustomerReceiptStatistics(Map summaries) {
        this.summaries = summaries;
    }

    public static CustomerReceiptStatistics createEmpty() {
        return new CustomerReceiptStatistics(new HashMap<>());
    }

    public static CustomerReceiptStatistics loadFromDatabase(SQLiteDatabase db) {
        Map summaries = new HashMap<>();

        // One row per customer: group ID, receipt count, gross sum, earliest changed time, and
        // distinct user names joined by SQLite's default comma separator, or '' when there are
        // none. The LEFT JOIN still counts receipts that have no matching user.
        try(Cursor queryCursor = db.rawQuery(
                "SELECT r.CustomerID, c.CustomerGroupID, count(r.ReceiptID), sum(r.AmountSumGross), min(r.ChangedDateTimeUTC), " +
                        "ifnull(group_concat(DISTINCT u.UserName), '') " +
                        "FROM Receipts AS r LEFT JOIN Users AS u ON r.ChangedUserID=u.UserID, " +
                        "Customers AS c ON r.CustomerID=c.CustomerID " +
                        "WHERE r.CustomerID<>-1 AND r.ReceiptStatusID=2 " +
                        "GROUP BY r.CustomerID;", null)) {
            while (queryCursor.moveToNext()) {
                long customerID = queryCursor.getLong(0);
                summaries.put(customerID, new CustomerReceiptSummary(customerID, queryCursor.getLong(1), queryCursor.getInt(2), queryCursor.getDouble(3), Utility.parseUtcDateTime(queryCursor.getString(4)), queryCursor.getString(5)));
            }
        } catch (Exception e) {
            // Errors are logged, not thrown. The statistics returned hold whatever rows were read
            // before the failure, which may be none.
            AppLog.errorThrowable("CustomerReceiptStatistics.createFromDB: Error querying database.", e);
        }

        return new CustomerReceiptStatistics(summaries);
    }

    /**
     * Adds up receipt counts per group ID. For example, two customers in group 7 with 2 and 3
     * receipts give 7 → 5. Groups with no receipts have no entry.
     */
    public Map countReceiptsByGroup() {
        Map countsByGroup = new HashMap<>();
        for (CustomerReceiptSummary summary : (Collection<CustomerReceiptSummary>)summaries.values()) {
            int count = (int)countsByGroup.getOrDefault(summary.customerGroupId, 0) + summary.receiptCount;
            countsByGroup.put(summary.customerGroupId, count);
        }

        return countsByGroup;
    }

    public CustomerReceiptSummary getSummary(long CustomerID) {
        // Falls back to EMPTY, so callers never get null for a customer that has no receipts.
        return (CustomerReceiptSummary) summaries.getOrDefault(CustomerID, EMPTY);
    }

    public static final class CustomerReceiptSummary {

        public final long customerId;
        public final long customerGroupId;
        public final int receiptCount;
        public final double amountSumGross;
        public final DateTime changedDateTime;

        public final String userNames;

        public CustomerReceiptSummary(long customerId, long customerGroupId, int receiptCount, double amountSumGross, DateTime changedDateTime, String userNames) {
            this.customerId = customerId;
            this.customerGroupId = customerGroupId;
            this.receiptCount = receiptCount;
            this.amountSumGross = amountSumGross;
            this.changedDateTime = changedDateTime;
            this.userNames = userNames;
        }

    }

    /**
     * One shared instance with IDs of -1, zero count and sum, no time and an empty user list.
     */
    private final static CustomerReceiptSummary EMPTY = new CustomerReceiptSummary(-1, -1, 0, 0.0, null, "");
}
