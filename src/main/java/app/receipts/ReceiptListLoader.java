/*
 * Loads a filtered, sorted list of receipts from the local database together with the sum of their
 * gross amounts. Callers set the filters through configure and optionally setLimit, then call
 * loadReceipts. That method assembles columns, ORDER BY, WHERE and joins as SQL text, runs one
 * query grouped by receipt id, and refills the receipts list and totalAmount. The three enums turn
 * stored integer codes into filter, sort and date-field choices. getReceipts hands out the live
 * list, which removeReceipts can prune in place after loading.
 */
package app.receipts;

import android.database.Cursor;

import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ReceiptStatus;
import app.model.BaseEntity;
import app.model.Setting;
import app.model.User;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.joda.time.DateTime;
import org.joda.time.Interval;


public class ReceiptListLoader
{
    /**
     * Constructor parameters follow the column order of the query in loadReceipts, index 0 to 21,
     * so both must be changed together.
     */
    public static class ReceiptRow
    {
        public final long id;
        public final DateTime receiptDate;
        public final int posCount;
        public final double amountGross;
        public final long customerId;
        public final String customerMemo;
        public final String customerName;
        public final String customerImagePath;
        public final String paymentMethod;
        public final String receiptNumber;
        public final long changedUserId;
        public final String changedUserName;
        /**
         * Empty string when the preview setting is 0 or less. Otherwise it holds one line per
         * non-canceled, non-deleted position, and SQLite gives null when no position qualifies.
         */
        public final String posPreview;
        public final String cashboxName;
        public final String receiptMemo;
        public final int statusId;
        public final int closingStatus;
        public final int signatureStatus;
        public final String customerName2;
        public final String customerNumber;
        public final int receiptType;
        public final String remark;

        public ReceiptRow(long id, DateTime receiptDate, int posCount, double amountGross, long customerId, String customerName, String customerMemo,
                String customerImagePath, int statusId, int closingStatus, String paymentMethod, String receiptNumber, long changedUserId,
                String changedUserName, String posPreview, String cashboxName, int signatureStatus, String customerName2, String receiptMemo,
                String customerNumber, int receiptType, String remark)
        {
            this.id = id;
            this.receiptDate = receiptDate;
            this.posCount = posCount;
            this.amountGross = amountGross;
            this.customerId = customerId;
            this.customerName = customerName;
            this.customerMemo = customerMemo;
            this.customerImagePath = customerImagePath;
            this.statusId = statusId;
            this.closingStatus = closingStatus;
            this.paymentMethod = paymentMethod;
            this.receiptNumber = receiptNumber;
            this.receiptMemo = receiptMemo;
            this.changedUserId = changedUserId;
            this.changedUserName = changedUserName;
            this.posPreview = posPreview;
            this.cashboxName = cashboxName;
            this.signatureStatus = signatureStatus;
            this.customerName2 = customerName2;
            this.customerNumber = customerNumber;
            this.receiptType = receiptType;
            this.remark = remark;
        }
    }

    public enum ReceiptStatusFilter
    {
        /**
         * Codes are stored integers; NON_CLOSED combines open, paid and canceled receipts that are
         * not yet closed.
         */
        ALL(0), OPEN(2), PAID(3), CANCELED(4), NON_CLOSED(100);
        private final int code;

        ReceiptStatusFilter(int code)
        {
            this.code = code;
        }

        /**
         * Unknown codes fall back to ALL: code 1 gives ALL.
         */
        public static ReceiptStatusFilter fromCode(int code)
        {
            for (ReceiptStatusFilter rsf : values())
            {
                if (rsf.code == code) return rsf;
            }
            return ALL;
        }

        public int getCode()
        {
            return code;
        }
    }


    public enum ReceiptSortColumn
    {
        RECEIPT_NUMBER(0), RECEIPT_NUMBER_EXT(10), RECEIPT_DATETIME(20), RECEIPT_CREATED_DATETIME(30), CUSTOMER(40), FULFILLMENT_TIME_REQUESTED(50),
        FULFILLMENT_TIME_CONFIRMED(60);
        private final int code;

        ReceiptSortColumn(int code)
        {
            this.code = code;
        }

        /**
         * Unknown codes fall back to RECEIPT_NUMBER, which sorts by receipt number only.
         */
        public static ReceiptSortColumn fromCode(int code)
        {
            for (ReceiptSortColumn col : values())
            {
                if (col.code == code) return col;
            }
            return RECEIPT_NUMBER;
        }

        public int getCode()
        {
            return code;
        }
    }

    public enum ReceiptDateField
    {
        RECEIPT(0), RECEIPT_CREATED(10), ORDER_FULFILLMENT_REQUESTED(20), ORDER_FULFILLMENT_CONFIRMED(30);
        private final int code;

        ReceiptDateField(int code)
        {
            this.code = code;
        }

        /**
         * Unknown codes fall back to RECEIPT, the receipt date time.
         */
        public static ReceiptDateField fromCode(int code)
        {
            for (ReceiptDateField rdf : values())
            {
                if (rdf.code == code) return rdf;
            }
            return RECEIPT;
        }

        public int getCode()
        {
            return code;
        }
    };


    /**
     * Refilled by each loadReceipts call; getReceipts returns this same list instance, so callers
     * see later reloads.
     */
    private final List<ReceiptRow> receipts = new ArrayList<>();
    private double totalAmount = 0.0d;

    /**
     * -1 means no LIMIT clause; any value of 0 or less leaves the query unlimited.
     */
    private int limit = -1;

    private boolean includeEmpty;
    private boolean limitIdRange;
    private ReceiptSortColumn sortColumn;
    private Report.SortOrder sortDirection;
    private ReceiptDateField dateField;
    private ReceiptStatusFilter statusFilter;
    private String searchText;
    private Interval dateRange;
    private User changedUser;
    private List<BaseEntity> filterItems;

    public ReceiptListLoader()
    {
    }

    public List<ReceiptRow> getReceipts()
    {
        return receipts;
    }

    public double getTotalAmount()
    {
        return totalAmount;
    }

    /**
     * True when the last load returned exactly limit rows, so more may exist. With limit -1 it is
     * never true. With limit 0 it is true only for an empty result.
     */
    public boolean isLimitReached()
    {
        return receipts.size() == limit;
    }

    /**
     * configure must run first. A null sortColumn or statusFilter makes its switch throw
     * NullPointerException, and a null searchText fails at isBlank.
     */
    public void loadReceipts()
    {
        // The positions table is joined only when needed; grouping by r.ReceiptID then collapses
        // each receipt's positions back into one row.
        boolean posJoinNeeded = Setting.RECEIPT_POS_PREVIEW_SIZE.getIntValue() > 0;

        // Index 14 is either the concatenated preview (rounded quantity, unit and short text with
        // newlines flattened) or an empty string literal, which keeps indices 15 to 21 in place.
        final String[] colNames = new String[]{
                "r.ReceiptID", "r.ReceiptDateTime", "r.PosCount", "r.AmountSumGross", "c.CustomerID", "c.CustomerName", "c.MemoText", "c.CustomerImagePath",
                "r.ReceiptStatusID", "r.ClosingStatus", "r.PaymentMethod", "r.ReceiptNumber", "r.ChangedUserID", "u.UserName",
                posJoinNeeded ? "GROUP_CONCAT(CASE WHEN rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED +
                " THEN ROUND(rp.Quantity,6) || ' ' || rp.QuantityUnit || '  ' || REPLACE(rp.PosTextShort, '\n', ' ') END, '\n') AS PosPreview" : "''",
                "r.CashboxName", "r.SignatureStatus", "c.CustomerName2", "r.MemoText", "r.CustomerNumber", "r.ReceiptType", "r.Remark"
        };

        StringBuilder order = new StringBuilder();
        String orderDir = (sortDirection == Report.SortOrder.ASC ? "ASC" : "DESC");

        // RECEIPT_NUMBER has no case because the receipt number sort below is always appended as
        // tie-breaker.
        switch (sortColumn)
        {
            case CUSTOMER -> order.append("c.CustomerName ").append(orderDir).append(", ");
            case RECEIPT_DATETIME -> order.append("r.ReceiptDateTime ").append(orderDir).append(", ");
            case RECEIPT_CREATED_DATETIME -> order.append("r.CreatedDateTimeUTC ").append(orderDir).append(", ");
            case FULFILLMENT_TIME_CONFIRMED -> order.append("rc.FulfillmentConfirmedDateTimeUTC ").append(orderDir).append(", ");
            case FULFILLMENT_TIME_REQUESTED -> order.append("rc.FulfillmentRequestedDateTimeUTC ").append(orderDir).append(", ");
            case RECEIPT_NUMBER_EXT -> order.append("r.ReceiptIDExternal ").append(orderDir).append(", ");
        }

        // The integer cast sorts numerically first: ascending, 9 comes before 10, whereas text
        // alone would put "10" first; the text key then orders numbers that cast alike.
        order.append("CAST(r.ReceiptNumber AS INTEGER) ").append(orderDir).append(", r.ReceiptNumber ").append(orderDir);

        // Depends only on the preview setting, not on the product or balance filters that may
        // enable the join later.
        if (posJoinNeeded) order.append(", rp.ReceiptPosID ").append(orderDir);

        // Local copy so NON_CLOSED can force the ID range without changing the configured field.
        boolean limitNumberRange = this.limitIdRange;

        // create where statement
        StringBuilder where = new StringBuilder();
        switch (statusFilter)
        {
            // Open receipts that already carry a closing status are excluded.
            case OPEN ->
                where.append("r.ReceiptStatusID=").append(ReceiptStatus.OPEN).append(" AND r.ClosingStatus=0");
            case PAID -> where.append("r.ReceiptStatusID=").append(ReceiptStatus.PAYED_READONLY);
            case CANCELED -> where.append("r.ReceiptStatusID=").append(ReceiptStatus.CANCELED);
            case NON_CLOSED ->
            {
                where.append("r.ReceiptStatusID IN (")
                     .append(ReceiptStatus.OPEN)
                     .append(",").append(ReceiptStatus.PAYED_READONLY)
                     .append(",").append(ReceiptStatus.CANCELED)
                     .append(") AND r.ClosingStatus=0");
                limitNumberRange = true;
            }
            default -> where.append("r.ReceiptStatusID IN (").append(ReceiptStatus.OPEN).append(",")
                    .append(ReceiptStatus.PAYED_READONLY).append(",").append(ReceiptStatus.CANCELED).append(")");
        }

        if (!includeEmpty)
        {
            where.append(" AND r.PosCount>0");
        }

        // Without a date range no date condition is added and dateField is ignored; otherwise
        // BETWEEN compares the formatted strings and includes both ends.
        if (dateRange != null)
        {
            where.append(" AND ");
            switch (dateField)
            {
                case RECEIPT_CREATED -> where.append("r.CreatedDateTimeUTC");
                // Receipts without a confirmation row have null rc columns from the LEFT JOIN, so
                // ifnull falls back to the receipt date time.
                case ORDER_FULFILLMENT_REQUESTED ->
                        where.append("ifnull(rc.").append("FulfillmentRequestedDateTimeUTC").append(", r.ReceiptDateTime)");
                case ORDER_FULFILLMENT_CONFIRMED ->
                        where.append("ifnull(rc.").append("FulfillmentConfirmedDateTimeUTC").append(", r.ReceiptDateTime)");
                default -> where.append("r.ReceiptDateTime");
            }
            where.append(" BETWEEN '").append(dateRange.getStart().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT)).append("'");
            where.append(" AND '").append(dateRange.getEnd().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT)).append("'");
        }

        // Keeps receipt ids inside the number range held in the settings, both bounds inclusive.
        if (limitNumberRange)
        {
            where.append(" AND r.ReceiptID>=").append(Setting.NUMBER_RANGE_MIN_ID.getLong());
            where.append(" AND ").append("r.ReceiptID<=").append(Setting.NUMBER_RANGE_MAX_ID.getLong());
        }

        // A user with id -1 adds no user condition.
        if (changedUser != null && changedUser.getId() != -1L)
        {
            where.append(" AND r.ChangedUserID=").append(changedUser.getId());
        }


        // Text that is empty or only spaces adds no condition; null is not accepted here.
        if (!searchText.isBlank())
        {
            String searchString = searchText;
            // Doubling single quotes keeps the value inside the SQL string literal.
            searchString = searchString.replace("'", "''");
            // '*' becomes the LIKE wildcard: input Mü*er searches for Mü%er. An underscore stays a
            // single-character LIKE wildcard. Receipt and customer numbers match as prefixes, the
            // other fields anywhere.
            searchString = searchString.replace('*', '%');
            where.append(" AND (");
            where.append("r.CashboxName LIKE '%").append(searchString).append("%'");
            where.append(" OR r.ReceiptNumber LIKE '").append(searchString).append("%'");
            where.append(" OR r.MemoText LIKE '%").append(searchString).append("%'");
            where.append(" OR (c.CustomerName || ' ' || c.CustomerName2) LIKE '%").append(searchString).append("%'");
            where.append(" OR r.CustomerNumber LIKE '").append(searchString).append("%'");
            where.append(" OR r.PaymentMethod LIKE '%").append(searchString).append("%'");
            where.append(" OR c.MemoText LIKE '%").append(searchString).append("%'");
            where.append(" OR u.UserName LIKE '%").append(searchString).append("%'");
            where.append(" OR r.Remark LIKE '%").append(searchString).append("%'");
            where.append(" OR r.ContextData LIKE '%").append(searchString).append("%'");
            where.append(" OR r.ReceiptOrigin LIKE '%").append(searchString).append("%'");
            where.append(" OR r.ReceiptDateTime LIKE '%").append(searchString).append("%'");
            where.append(" OR r.ChangedDateTimeUTC LIKE '%").append(searchString).append("%'");
            where.append(" OR r.CreatedDateTimeUTC LIKE '%").append(searchString).append("%'");
            where.append(" OR rc.").append("FulfillmentRequestedDateTimeUTC").append(" LIKE '%").append(searchString).append("%'");
            where.append(" OR rc.").append("FulfillmentConfirmedDateTimeUTC").append(" LIKE '%").append(searchString).append("%'");
            // Position text and memo are searched only when the preview setting already joined
            // positions; the product and balance filters below do not enable these terms.
            if (posJoinNeeded)
            {
                where.append(" OR rp.PosTextShort LIKE '%").append(searchString).append("%'");
                where.append(" OR rp.MemoText LIKE '%").append(searchString).append("%'");
            }
            where.append(")");
        }

        // Items of one type combine with IN, so any of them matches, while different types combine
        // with AND; entity types other than the five handled add no condition.
        if (filterItems != null && filterItems.size() > 0)
        {
            List<String> customerList = new ArrayList<>();
            List<String> productList = new ArrayList<>();
            List<String> userList = new ArrayList<>();
            List<String> balanceList = new ArrayList<>();
            List<String> cashboxList = new ArrayList<>();
            for (BaseEntity be : filterItems)
            {
                switch (be.getEntityType())
                {
                    case CUSTOMER -> customerList.add(Long.toString(be.getId()));
                    case PRODUCT -> productList.add(Long.toString(be.getId()));
                    case USER -> userList.add(Long.toString(be.getId()));
                    case BALANCE -> balanceList.add(Long.toString(be.getId()));
                    // Cashboxes are matched by label, passed through Utility.escapeSql, against
                    // both ReceiptOrigin and CashboxName instead of by id.
                    case CASHBOX -> cashboxList.add(Utility.escapeSql(be.getLabel()));
                }
            }
            if (!customerList.isEmpty()) where.append(" AND r.CustomerID IN (").append(String.join(",", customerList)).append(")");
            if (!productList.isEmpty())
            {
                where.append(" AND rp.ProductID IN (").append(String.join(",", productList)).append(")");
                // Filtering on position columns needs the positions join even when the preview is
                // off; the GROUP BY on receipt id still yields one row per receipt.
                posJoinNeeded = true;
            }
            if (!userList.isEmpty()) where.append(" AND r.ChangedUserID IN (").append(String.join(",", userList)).append(")");
            if (!balanceList.isEmpty())
            {
                where.append(" AND rp.BalanceID IN (").append(String.join(",", balanceList)).append(")");
                posJoinNeeded = true;
            }
            if (!cashboxList.isEmpty())
            {
                where.append(" AND (r.ReceiptOrigin IN (").append(String.join(",", cashboxList)).append(")");
                where.append(" OR r.CashboxName IN (").append(String.join(",", cashboxList)).append("))");
            }
        }

        // create table name
        String tableName = "Receipts AS r LEFT JOIN ReceiptConfirmations AS rc ON r.ReceiptID=rc.ReceiptID";
        // Confirmations are always joined because the sort, date and search clauses may reference
        // rc columns.
        if (posJoinNeeded) tableName += " LEFT JOIN ReceiptPositions AS rp ON r.ReceiptID=rp.ReceiptID";
        tableName += " LEFT JOIN Customers c ON r.CustomerID=c.CustomerID LEFT JOIN Users u ON r.ChangedUserID=u.UserID";

        // create limit statement
        String limitStatement = (limit > 0 ? Integer.toString(limit) : "");

        DbManager.postProcessData();

        // Cleared only after the SQL text is complete, so an exception while building it leaves
        // the previous results in place.
        receipts.clear();
        totalAmount = 0.0d;

        // Grouped by r.ReceiptID; an empty limit string means no LIMIT clause.
        try (Cursor cursor = DbOpenHelper.getDB().query(tableName, colNames, where.toString(), null, "r.ReceiptID", null, order.toString(), limitStatement))
        {
            ReceiptRow row;
            while (cursor.moveToNext())
            {
                // Indices follow colNames; the receipt date is parsed with the same format the
                // date filter uses, and the receipt memo has its newlines replaced.
                row = new ReceiptRow(
                        cursor.getLong(0),
                        Utility.parseDateTime(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT, false),
                        cursor.getInt(2),
                        cursor.getDouble(3),
                        cursor.getLong(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8), cursor.getInt(9), cursor.getString(10), cursor.getString(11), cursor.getLong(12), cursor.getString(13),
                        cursor.getString(14), cursor.getString(15), cursor.getInt(16), cursor.getString(17), Utility.replaceNewlines(cursor.getString(18)),
                        cursor.getString(19), cursor.getInt(20), cursor.getString(21)
                );
                receipts.add(row);
                // Canceled receipts are listed but not added to the total.
                if (row.statusId != ReceiptStatus.CANCELED.getCode()) totalAmount += row.amountGross;
            }
        }
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    /**
     * Stores every filter without validation; nothing is queried until loadReceipts.
     */
    public void configure(boolean includeEmpty, boolean limitIdRange, ReceiptSortColumn sortColumn, Report.SortOrder sortDirection, ReceiptDateField dateField,
            ReceiptStatusFilter statusFilter, String searchText, Interval dateRange, User changedUser, List<BaseEntity> filterItems)
    {
        this.includeEmpty = includeEmpty;
        this.limitIdRange = limitIdRange;
        this.sortColumn = sortColumn;
        this.sortDirection = sortDirection;
        this.dateField = dateField;
        this.statusFilter = statusFilter;
        this.searchText = searchText;
        this.dateRange = dateRange;
        this.changedUser = changedUser;
        this.filterItems = filterItems;
    }

    /**
     * Removes matching rows from the loaded list in place; totalAmount is not recomputed and still
     * includes removed receipts.
     */
    public void removeReceipts(Predicate<ReceiptRow> test)
    {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would raise.
        var iterator = receipts.listIterator();
        while (iterator.hasNext())
        {
            if (test.test(iterator.next())) iterator.remove();
        }
    }

} // class ReceiptListLoader
