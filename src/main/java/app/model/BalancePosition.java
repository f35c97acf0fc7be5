/*
 * Keeps an in-memory cache of every row of the BalancePositions table and tracks, for each balance
 * account, product and variant, a quantity and an amount split into four layers: server, temp,
 * local and transient. Sales add to the transient layer. finalizeReceiptSave moves transient into
 * local, prepareServerTransmission moves local into temp, and finalizeServerTransmission
 * overwrites the server layer and can clear temp. Totals are always the sum of the four layers, so
 * each move leaves the total unchanged. cacheLock guards the cached list and the loaded flag,
 * amountLock guards the layer values, and saveToDatabase persists every layer except transient.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ReceiptStatus;
import app.util.Utility;
import org.joda.time.DateTime;

// Entity class - manages the state of balance positions for products
// This class tracks quantities and amounts of balance accounts by product
// Local (temp) positions are combined with server positions
@SuppressWarnings("unused")
public class BalancePosition extends ChangeTrackedEntity {
    /**
     * Holds every loaded position. Lookups scan it linearly, and it is only read or changed while
     * cacheLock is held.
     */
    private static final List<BalancePosition> instances = new ArrayList<>();
    private static final Object cacheLock = new Object();
    private static final Object amountLock = new Object();
    /**
     * False until ensureLoaded has read the table. clearCache and deleteAll reset it, so the next
     * lookup rereads the database.
     */
    private static boolean loaded = false;

    /**
     * Sentinel with ids -1 returned for invalid input or a failed lookup. Callers detect it by its
     * ids, and it is never added to the cache.
     */
    private static final BalancePosition EMPTY = new BalancePosition(-1, -1, "");

    /**
     * fromCursor reads these by position, so the order here must match its indexes. IFNULL makes
     * NULL database values read as 0.
     */
    public static final String[] columns = new String[] {
        "BalanceID",            // 0 - Balance account ID
        "ProductID",            // 1 - Product ID
        "ProductVariantName",   // 2 - Product variant name
        "IFNULL(QuantityLocal,0)",  // 3 - Local quantity
        "IFNULL(AmountLocal,0)",    // 4 - Local amount
        "IFNULL(QuantityTemp,0)",   // 5 - Temporary quantity
        "IFNULL(AmountTemp,0)",     // 6 - Temporary amount
        "IFNULL(QuantityServer,0)", // 7 - Server quantity
        "IFNULL(AmountServer,0)",   // 8 - Server amount
    };

    private final long balanceId;
    private final long productId;
    private final String productVariantName;
    /**
     * Transient values are not written by saveToDatabase. They exist only in memory until
     * finalizeReceiptSave folds them into the local layer.
     */
    private double quantityTransient = 0.0;
    private double amountTransient = 0.0;
    private double quantityLocal = 0.0;
    private double amountLocal = 0.0;
    private double quantityTemp = 0.0;
    private double amountTemp = 0.0;
    private double quantityServer = 0.0;
    private double amountServer = 0.0;

    // Create new balance position entity
    public BalancePosition(long balanceId, long productId, String productVariantName) {
        this.balanceId = balanceId;
        this.productId = productId;
        this.productVariantName = productVariantName;
    }

    // Clear all balance position instances from cache
    public static void clearCache() {
        // Pending changes are flushed before the list is emptied, so in-memory edits reach the
        // database before the cache forgets them.
        flushPending();
        synchronized (cacheLock) {
            instances.clear();
            loaded = false;
        }
    }

    // Create new balance position in database and cache
    public static BalancePosition create(long balanceId, long productId, String productVariantName) {
        // Rejects non-positive ids before touching the database and returns EMPTY instead.
        if (balanceId <= 0 || productId <= 0) {
            return EMPTY;
        }

        if (productVariantName == null) {
            // A null variant is stored as an empty string, so later find calls with "" match the
            // new row and its equals call never sees null.
            productVariantName = "";
        }
        final SQLiteDatabase db = DbOpenHelper.getDB();
        final ContentValues values = new ContentValues();
        values.put("BalanceID", balanceId);
        values.put("ProductID", productId);
        values.put("ProductVariantName", productVariantName);
        synchronized (cacheLock) {
            // The cache is loaded before the insert. If the load ran afterwards, the new row would
            // come from the table and also be added below, leaving it in the cache twice.
            ensureLoaded();
            db.insert("BalancePositions", null, values);

            BalancePosition position = new BalancePosition(balanceId, productId, productVariantName);
            // Marked changed so the initial zero layers are written through saveToDatabase like
            // any other edit.
            position.markChanged();
            instances.add(position);
            return position;
        }
    }

    // Create BalancePosition instance from database cursor
    private static BalancePosition fromCursor(Cursor cursor) {
        BalancePosition position = new BalancePosition(cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
        position.quantityLocal = cursor.getDouble(3);
        position.amountLocal = cursor.getDouble(4);
        position.quantityTemp = cursor.getDouble(5);
        position.amountTemp = cursor.getDouble(6);
        position.quantityServer = cursor.getDouble(7);
        position.amountServer = cursor.getDouble(8);

        return position;
    }

    // Move transient amounts to local
    public static void finalizeReceiptSave() {
        // The snapshot is taken under cacheLock before amountLock is acquired, so this method
        // never holds both locks at once.
        final List<BalancePosition> all = BalancePosition.getAll();
        synchronized (amountLock) {
            for (BalancePosition position:all) {
                // Positions with no transient movement are skipped and not marked changed, so they
                // cause no database write.
                if (position.quantityTransient != 0 || position.amountTransient != 0) {
                    // Example: local 2 and transient 3 become local 5 and transient 0. The total
                    // is unchanged.
                    position.quantityLocal += position.quantityTransient;
                    position.amountLocal += position.amountTransient;

                    position.quantityTransient = 0;
                    position.amountTransient = 0;
                    position.markChanged();

                    AppLog.debugTagged("Speedy", "BalancePosition.finalizeReceiptSave: quantity of balanceID " + position.getBalanceId() +
                            ": server " + position.quantityServer + " + temp " + position.quantityTemp +
                            " + local " + position.quantityLocal +
                            " + transientLocal " + position.quantityTransient +
                            " = " + (position.quantityServer + position.quantityTemp + position.quantityLocal + position.quantityTransient));
                    AppLog.debugTagged("Speedy", "BalancePosition.finalizeReceiptSave:   amount of balanceID " + position.getBalanceId() +
                            ": server " + position.amountServer + " + temp " + position.amountTemp +
                            " + local " + position.amountLocal +
                            " + transientLocal " + position.amountTransient +
                            " = " + (position.amountServer + position.amountTemp + position.amountLocal));

                }
            }
        }
    }

    // Find specific balance position by balance ID, product ID, and variant name
    public static BalancePosition find(long balanceId, long productId, String productVariantName) {
        // Loading happens before the lookup, so the first call on an empty cache reads the whole
        // table.
        ensureLoaded();
        synchronized (cacheLock) {
            for (BalancePosition instance:instances) {
                // The variant name is compared exactly. A null argument never matches, because
                // create stores null as "".
                if (instance.balanceId == balanceId && instance.productId == productId && instance.productVariantName.equals(productVariantName)) {
                    return instance;
                }
            }
        }

        return EMPTY;
    }

    // List all cached balance positions
    public static List<BalancePosition> getAll() {
        ensureLoaded();
        // This returns a copy of the cache list; changing it does not change the cache.
        synchronized (cacheLock) {
            // The list itself is copied, but it holds the same BalancePosition objects as the
            // cache.
            return new ArrayList<>(instances);
        }
    }

    // List balance positions by balance account ID
    public static List<BalancePosition> listByBalance(long balanceId) {
        ensureLoaded();

        List<BalancePosition> list = new ArrayList<>();
        synchronized (cacheLock) {
            for (BalancePosition instance:instances) {
                if (instance.balanceId == balanceId) {
                    list.add(instance);
                }
            }
        }

        return list;
    }

    // List balance positions by balance account ID and product ID
    public static List<BalancePosition> listByBalanceAndProduct(long balanceId, long productId) {
        ensureLoaded();

        List<BalancePosition> list = new ArrayList<>();
        synchronized (cacheLock) {
            for (BalancePosition instance:instances) {
                if (instance.balanceId == balanceId && instance.productId == productId) {
                    list.add(instance);
                }
            }
        }

        return list;
    }

    // List balance positions by product ID
    public static List<BalancePosition > listByProduct(long productId) {
        ensureLoaded();

        List<BalancePosition > list = new ArrayList<>();
        synchronized (cacheLock) {
            for (BalancePosition instance:instances) {
                if (instance.productId == productId) {
                    list.add(instance);
                }
            }
        }

        return list;
    }

    // Load all balance positions from database into cache
    private static void ensureLoaded() {
        synchronized (cacheLock) {
            if (!loaded) {
                // Runs while cacheLock is already held. The lock is reentrant, so clearCache's own
                // synchronized block does not block here, and pending changes are flushed before
                // the cache is rebuilt.
                clearCache();

                final SQLiteDatabase db = DbOpenHelper.getDB();
                // Reads every row with no filter or ordering, so the cache mirrors the whole
                // table.
                Cursor cursor = db.query("BalancePositions", columns, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        instances.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                loaded = true;
            }
        }
    }

    // Update local positions to indicate being transferred currently to server
    public static void prepareServerTransmission() {
        final List<BalancePosition> all = BalancePosition.getAll();
        synchronized (amountLock) {
            for (BalancePosition position:all) {
                if (position.quantityLocal != 0 || position.amountLocal != 0) {
                    // Example: local 3 and temp 1 become temp 4 and local 0, so the total stays
                    // the same while the value is in transit.
                    position.quantityTemp += position.quantityLocal;
                    position.amountTemp += position.amountLocal;

                    position.quantityLocal = 0;
                    position.amountLocal = 0;
                    position.markChanged();

                    AppLog.debugTagged("Speedy", "BalancePosition.prepareServerTransmission: quantity of balanceID " + position.getBalanceId() +
                            ": server " + position.quantityServer + " + temp " + position.quantityTemp +
                            " + local " + position.quantityLocal +
                            " + transientLocal " + position.quantityTransient +
                            " = " + (position.quantityServer + position.quantityTemp + position.quantityLocal + position.quantityTransient));
                    AppLog.debugTagged("Speedy", "BalancePosition.prepareServerTransmission: amount of balanceID " + position.getBalanceId() +
                            ": server " + position.amountServer + " + temp " + position.amountTemp +
                            " + local " + position.amountLocal +
                            " + transientLocal " + position.amountTransient +
                            " = " + (position.amountServer + position.amountTemp + position.amountLocal));
                }
            }
        }
    }

    // Delete all balance positions from database and clear cache
    public static void deleteAll() {
        synchronized (cacheLock) {
            SQLiteDatabase db = DbOpenHelper.getDB();
            // Unlike clearCache, pending changes are not flushed first. Resetting loaded makes the
            // next lookup reread the now empty table.
            db.execSQL("DELETE FROM BalancePositions");

            instances.clear();
            loaded = false;
        }
    }

    // Add amount to transient local position
    public void addAmount(double amount) {
        synchronized (amountLock) {
            // Adds only to the transient layer. The database is untouched until
            // finalizeReceiptSave and a later save move it into the local layer.
            amountTransient += amount;
            markChanged();

            AppLog.debugTagged("Speedy", "BalancePosition.addAmount " + amount + ": server " + amountServer + " + temp " + amountTemp +
                    " + local " + amountLocal +
                    " + transientLocal " + amountTransient +
                    " = " + (amountServer + amountTemp + amountLocal + amountTransient));
        }
    }

    // Add quantity to transient local position
    public void addQuantity(double quantity) {
        synchronized (amountLock) {
            quantityTransient += quantity;
            markChanged();

            AppLog.debugTagged("Speedy", "BalancePosition.addQuantity " + quantity + ": server " + quantityServer + " + temp " + quantityTemp +
                    " + local " + quantityLocal +
                    " + transientLocal " + quantityTransient +
                    " = " + (quantityServer + quantityTemp + quantityLocal + quantityTransient));
        }
    }

    // Apply server-confirmed values and optionally reset temp
    public void finalizeServerTransmission(double serverQuantity, double serverAmount, boolean resetTemp) {
        synchronized (amountLock) {
            // The server values are replaced, not added. Example: server 5, temp 2, local 1; a
            // confirmed 7 with resetTemp true gives 7 + 0 + 1 = 8.
            quantityServer = serverQuantity;
            amountServer = serverAmount;
            // With resetTemp false, the temp layer is kept and still counts toward totals
            // alongside the new server value.
            if (resetTemp) {
                quantityTemp = 0;
                amountTemp = 0;
            }
            AppLog.debugTagged("Speedy", "BalancePosition.finalizeServerTransmission: quantity of balanceID " + getBalanceId() +
                    ": server " + quantityServer + " + temp " + quantityTemp +
                    " + local " + quantityLocal +
                    " + transientLocal " + quantityTransient +
                    " = " + (quantityServer + quantityTemp + quantityLocal + quantityTransient));
            AppLog.debugTagged("Speedy", "BalancePosition.finalizeServerTransmission: amount of balanceID " + getBalanceId() +
                    ": server " + amountServer + " + temp " + amountTemp +
                    " + local " + amountLocal +
                    " + transientLocal " + amountTransient +
                    " = " + (amountServer + amountTemp + amountLocal+ amountTransient));
            markChanged();
        }
    }

    // Available amount for coupon and customer credit accounts, 0 for other account types
    public double getAvailableAmount() {
        synchronized (amountLock) {
            // Only coupon and customer credit accounts report a balance. Warehouse accounts and
            // any other type fall through to 0.0.
            switch (getAccount().getType()) {
                case COUPON:
                case CUSTOMER_CREDIT:
                    return amountServer + amountTemp + amountLocal + amountTransient;
            }
        }
        return 0.0;
    }

    // Get associated balance account
    public Balance getAccount() {
        // Looked up by id on every call, so no reference to the account is held.
        return Balance.getById(balanceId);
    }

    public long getBalanceId() {
        return balanceId;
    }

    // Get associated product
    public Product getProduct() {
        return Product.getById(productId);
    }

    public long getProductId() {
        return productId;
    }

    public String getProductVariantName() {
        return productVariantName;
    }

    // Calculate total quantity by summing all quantity components
    public double getTotalQuantity() {
        synchronized (amountLock) {
            // Read under amountLock so all four layers come from the same moment and no concurrent
            // move is half applied.
            return quantityServer + quantityTemp + quantityLocal + quantityTransient;
        }
    }

    // Query all receipt positions related to this balance position
    public List<BalanceReceiptLine> getReceiptPositions() {
        // Passing -1 means no row limit, and false keeps zero-quantity and zero-price lines.
        return queryReceiptPositions(-1, false);
    }

    // Query receipt positions related to this balance position with limits
    public List<BalanceReceiptLine> queryReceiptPositions(int maxRecords, boolean nonZeroOnly) {
        // Called before querying, ahead of reading the receipt tables.
        DbManager.postProcessData();

        // A non-positive maxRecords gives a null limit, which returns every matching row.
        final String limitStr = (maxRecords > 0) ? Integer.toString(maxRecords) : null;
        final List<BalanceReceiptLine> list = new ArrayList<>();

        // Only lines of this balance and product with PosType 0 are included. Lines on deleted or
        // canceled receipts are excluded.
        String condition = "BalanceID=" + balanceId + " AND ProductID=" + productId +
                " AND PosType=0" +
                " AND Status<>" + ReceiptStatus.DELETED +
                " AND Status<>" + ReceiptStatus.CANCELED;
        if (nonZeroOnly) {
            condition += " AND rp.Quantity<>0 AND rp.SalesPricePerUnit<>0";
        }
        final String[] queryColumns = new String[] {"rp.ReceiptID", "rp.ReceiptPosID", "r.ReceiptDateTime", "rp.PosTextShort",
                "rp.Quantity", "rp.SalesPricePerUnit", "rp.TaxPercentage", "r.ReceiptNumber"};

        final SQLiteDatabase db = DbOpenHelper.getDB();
        final Cursor cursor = db.query("ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID = r.ReceiptID",
                queryColumns, condition, null, null, null, "r.ReceiptDateTime DESC", limitStr);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                BalanceReceiptLine reservationLine = new BalanceReceiptLine();
                reservationLine.receiptId = cursor.getLong(0);
                reservationLine.receiptPosId = cursor.getLong(1);
                reservationLine.date = Utility.parseDateTime(cursor.getString(2), DbOpenHelper.DATE_TIME_MILLIS_FORMAT, false);
                reservationLine.text = cursor.getString(3);
                reservationLine.quantity = cursor.getDouble(4);
                // Gross unit price from the net unit price and tax percentage, not multiplied by
                // quantity. Example: 10.0 at 19 gives 11.9.
                reservationLine.amount = cursor.getDouble(5) * (1.0 + cursor.getDouble(6) / 100.0);
                reservationLine.receiptNumber = cursor.getString(7);

                list.add(reservationLine);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    @Override
    public String getLabel() {
        // The label comes from the product, so positions of the same product with different
        // variants share one label.
        return getProduct().getLabel();
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.BALANCE;
    }

    @Override
    public long getId() {
        // Returns the balance id, so every position of one balance account reports the same id.
        return balanceId;
    }

    @Override
    public String[] getLabels() {
        return getProduct().getLabels();
    }

    // Save balance position data to database
    @Override
    protected void saveToDatabase() {
        try {
            final String sql;
            // The SQL string is built under amountLock so the six persisted values form one
            // consistent snapshot. It is executed after the lock is released.
            synchronized (amountLock) {
                sql = "UPDATE BalancePositions SET " +
                        " QuantityLocal=" + quantityLocal + ", AmountLocal=" + amountLocal +
                        ", QuantityTemp=" + quantityTemp + ", AmountTemp=" + amountTemp +
                        ", QuantityServer=" + quantityServer +
                        ", AmountServer=" + amountServer +
                        "  WHERE BalanceID=" + balanceId + " AND ProductID=" + productId + " AND ProductVariantName=" + Utility.escapeSql(productVariantName);
            }
            DbOpenHelper.getDB().execSQL(sql);
        }
        catch (SQLException ex) {
            // A failed update is logged and swallowed, so the in-memory values stay ahead of the
            // database.
            AppLog.errorThrowable("BalancePosition.saveToDB: failed.", ex);
        }
    }

    // Data class for balance receipt line information
    public static class BalanceReceiptLine {
        public long receiptId = -1;              // Receipt ID
        public long receiptPosId = -1;            // Receipt position ID
        public String receiptNumber = "";     // Receipt number
        public DateTime date = null;                  // Transaction date
        public String text = "";                      // Line text
        public double quantity = 0.0;                 // Line quantity
        /**
         * Amount holds the gross unit price computed in queryReceiptPositions.
         */
        public double amount = 0.0;                   // Line amount
    }
}
