/*
 * Models one line of a receipt, backed by a row in the ReceiptPositions table, and keeps a
 * process-wide cache of loaded positions grouped by receipt. New positions go through create, then
 * createInternal: a PositionInserter writes the row in a transaction, the object is built and
 * registered in the cache, initializeWithProduct fills price, tax and balance, and then a protocol
 * entry, optional linked discounts, markChanged and a printed line follow. Lookups call loadFromDb
 * first, which reads a receipt's rows once and then only refreshes its recency; trimCache drops
 * the least recently used receipts beyond 50. Setters act only on cached instances and mark them
 * changed, and saveToDatabase writes every mutable field back with one UPDATE. Snapshots hold the
 * mutable fields and discount undo points on a stack that restoreSnapshot rolls back to.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.AppContext;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.payment.ReceiptLinePrinter;
import app.payment.ReceiptPositionUtils;
import app.payment.VariantHelper;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import org.joda.time.DateTime;

public class ReceiptPosition extends ChangeTrackedEntity {
    /**
     * The array order fixes the cursor indexes that fromCursor reads, so inserting or reordering
     * entries shifts every index there. IFNULL turns missing IDs into -1 and missing numbers into
     * 0, so rows whose columns were never written by saveToDatabase still load with usable values.
     */
    public static final String[] COLUMNS = {
            "ReceiptID",
            "ReceiptPosID",
            "PosType",
            "Status",
            "SortIndex",
            "PosTextShort",
            "MemoText",
            "IFNULL(" + "ProductID" + ",-1)",
            "IFNULL(" + "ProductGroupID" + ",-1)",
            "IFNULL(" + "Quantity" + ",0)",
            "QuantityUnit",
            "IFNULL(" + "TaxPercentage" + ",0)",
            "IFNULL(" + "SalesPricePerUnit" + ",0)",
            "IFNULL(" + "DepositPricePerUnit" + ",0)",
            "VoucherPrintedQuantity",
            "DepositVoucherPrintedQuantity",
            "ChangedUserID",
            "ChangedDateTimeUTC",
            "IsChangedLocally",
            "ProductType",
            "BalanceID",
            "ManualPrice",
            "PriceLevel",
            "ContextData"
    };

    /**
     * Holds the cached positions of every receipt listed in recentIds, guarded by cacheLock; every
     * lookup scans it linearly.
     */
    private static final List<ReceiptPosition> instances = new ArrayList<>();
    /**
     * Receipt IDs ordered from least to most recently used. An entry means the receipt's rows have
     * been loaded, and trimCache removes entries from the front.
     */
    private static final List<Long> recentIds = new ArrayList<>();
    private static final Object cacheLock = new Object();
    /**
     * Sentinel with IDs -1, returned instead of null by createInternal when the insert fails and
     * by the lookups when nothing matches. It is never passed to register.
     */
    private static final ReceiptPosition NOT_FOUND = new ReceiptPosition(-1, -1, -1, -1, -1, Product.ProductType.PRODUCT_STANDARD, ReceiptStatus.UNKNOWN, 0, new DateTime(0L));

    /**
     * createSnapshot pushes to the head, so the newest snapshot is first and getLast returns the
     * oldest. The capacity of 5 is only an initial size, not a limit.
     */
    private final Deque snapshotStack = new ArrayDeque<>(5);

    private final long positionId;           // receiptPositionId
    private final long receiptId;            // receiptId

    private final int posType;

    private final long productId;                // reference to product sold

    /** fields belonging to product */
    private final long productGroupId;
    private final Product.ProductType productType;

    private ReceiptStatus status;

    private double quantity = 0.0d;          // number of sold products
    private double salesPricePerUnit = 0.0d; // the price for one product belonging to this position
    private boolean manualPrice = false;
    private int priceLevel = 1;
    private double depositPricePerUnit = 0.0d; // the deposit price for one product
    private double voucherPrintedQuantity = 0.0d; // number of printed vouchers from concerning product
    private double depositVoucherPrintedQuantity = 0.0d; // number of printed deposit vouchers from concerning product
    private double taxPercentage = 0.0d;  // the tax percentage of the product
    private int sortIndex = 0;            // sorting number of this position
    private String posTextShort = ""; // text which belongs to the product
    private long changedUserId = -1L; // the userId of the user who changed this position last
    private String quantityUnit = ""; // the quantity unit (for quantity) of the product, e.g. kg, piece, ...
    private String memoText = ""; // the memo text of this position

    private long balanceId = -1L;         // the balance this position is booked on
    private String contextData = "";      // context data for the receipt position
    private JSONObject contextObject = null;        // the JSONObject representing the context data

    /**
     * Only the identity fields and the change state are set here. Every mutable field keeps its
     * default until createInternal or fromCursor fills it in.
     */
    private ReceiptPosition(long newReceiptId, long newReceiptPositionId, int posType, long productId, long productGroupId, Product.ProductType productType, ReceiptStatus status, int changedLocally, DateTime timestamp) {
        this.positionId = newReceiptPositionId;
        this.receiptId = newReceiptId;
        this.posType = posType;
        this.productId = productId;
        this.productGroupId = productGroupId;
        this.productType = productType;
        this.status = status;
        state.set(new ChangeState(changedLocally, timestamp));
    }

    /**
     * Adds the instance only if it is not already contained, then moves its receipt ID to the end
     * of recentIds to mark it most recently used. Example: [5, 7, 9] becomes [7, 9, 5] for a
     * position of receipt 5.
     */
    private static void register(ReceiptPosition receiptPosition) {
        synchronized (cacheLock) {
            if (!instances.contains(receiptPosition)) {
                instances.add(receiptPosition);
            }

            // Long.valueOf makes this call List.remove(Object); a raw long would select remove(int
            // index) instead.
            recentIds.remove(Long.valueOf(receiptPosition.getReceiptId()));
            recentIds.add(Long.valueOf(receiptPosition.getReceiptId()));
        }
    }

    /**
     * Removes the oldest receipts until at most 50 remain, dropping all of their cached positions.
     * With 52 entries, the two front receipts go. Positions that are still pending are removed
     * anyway and only logged.
     */
    public static void trimCache() {
        synchronized (cacheLock) {
            while (recentIds.size() > 50) {
                // Index 0 is the oldest entry because register and loadFromDb always append.
                long oldestReceipt = recentIds.get(0);
                recentIds.remove(0);
                for (Iterator<ReceiptPosition> iterator = instances.iterator(); iterator.hasNext(); ) {
                    ReceiptPosition cachedInstance = iterator.next();
                    if (cachedInstance.getReceiptId() == oldestReceipt) {
                        if (cachedInstance.isPending()) {
                            AppLog.warnTagged("Speedy", "ReceiptPosition.cleanup: instance " + cachedInstance.receiptId + ":" + cachedInstance.positionId + " will be removed from cache but is still dirty.");
                        }
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Hands the whole read-max-then-insert step to DbOpenHelper.runInTransaction as a single
     * function. The result is the new ReceiptPosID, or -1 on failure.
     */
    private static long insertPositionDb(long receiptId, long productId, int posType, int changedLocally, DateTime timestamp, ReceiptStatus status) {
        return DbOpenHelper.runInTransaction(new PositionInserter(receiptId, productId, posType, changedLocally, timestamp, status));
    }

    /**
     * Pending changes are flushed before either cache list is emptied, and the discount cache is
     * cleared last.
     */
    public static void clearAll() {
        ChangeTrackedEntity.flushPending();
        synchronized (cacheLock) {
            instances.clear();
            recentIds.clear();
        }
        ReceiptPositionDiscount.clearAll();
    }

    /**
     * Order matters here. posTextShort and quantity must be set before findPriceLevel reads them,
     * and priceLevel before getPriceWithoutTax uses it. The product-type and posType 10 overrides
     * run last so that they can zero the values computed earlier.
     */
    private static void initializeWithProduct(AppContext appContext, ReceiptPosition position, Product product, double quantity, Double salesPrice, Integer priceLevel, Balance balance) {
        position.quantityUnit = product.getQuantityUnitOrDefault();
        // Takes the given balance unless it is null or has ID -1, and otherwise falls back to the
        // product's balance. Example: balance null with product balance 4 gives 4.
        long effectiveBalanceId = ((balance == null) || (balance.getId() == -1)) ? product.getBalancesId() : balance.getId();
        // determine the balance depending on the product type
        switch (position.productType) {
            case COUPON:
            case CUSTOMER_CREDIT:
                position.balanceId = effectiveBalanceId;
                break;
            // If neither the passed balance nor the product names a balance, the warehouse default
            // setting is used.
            case PRODUCT_WITH_WAREHOUSE:
                // if balance ID is invalid, try to use the warehouse balance
                if (effectiveBalanceId == -1L) {
                    effectiveBalanceId = Setting.WAREHOUSE_DEFAULT_ID.getLong();
                }
                position.balanceId = effectiveBalanceId;
                break;
            // Any other product type books on no balance (-1), even when a balance was passed in.
            default:
                position.balanceId = -1L;
                break;
        }

        // Copy the product text to the position
        if (product.getTextLong().length() > 0) {
            position.posTextShort = product.getTextLong();
        } else {
            position.posTextShort = product.getTextShort();
        }

        // now determine the tax percentage
        Receipt receipt = position.getReceipt();
        // A tax mode of 0 means no tax at all. Otherwise a receipt tax mode value of 2 selects the
        // product's second tax rate, and any other value selects the first.
        if (TaxModes.getTaxMode() != 0) {
            if (receipt.getTaxModeValue() == 2) {
                position.taxPercentage = product.getTaxPercentage2();
            } else {
                position.taxPercentage = product.getTaxPercentage();
            }
        } else {
            // don't use tax if no tax mode is set
            position.taxPercentage = 0.0d;
        }

        // determine the price level and sales price value, according to the settings
        Customer customer = receipt.getCustomer();
        // A null priceLevel lets ProductPriceLevelFinder choose from customer group, customer,
        // user group, user, product, text and quantity. A non-null value is used as given.
        if (priceLevel == null) {
            position.priceLevel = ProductPriceLevelFinder.findPriceLevel(customer.getCustomerGroupId(), customer.getId(), appContext.getSettings().getUserGroupID(), appContext.getSettings().getId(), product, position.posTextShort, position.quantity);
        } else {
            position.priceLevel = priceLevel;
        }
        // Without a given price, the product's net price is looked up with the absolute quantity,
        // so a quantity of -3 uses the same tier as 3. A given price is stored as is and flagged
        // as manual.
        if (salesPrice == null) {
            position.salesPricePerUnit = product.getPriceWithoutTax(receipt.getTaxModeValue(), Math.abs(quantity), position.priceLevel);
        } else {
            position.manualPrice = true;
            position.salesPricePerUnit = salesPrice;
        }
        // determine the deposit, if required
        if ((LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0) && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean()) {
            position.depositPricePerUnit = product.getDepositPriceNet(receipt.getTaxModeValue());
        }

        // execute the actions for the different productTypes
        switch (position.productType) {
            // Replaces the balance chosen above with the customer's CUSTOMER_CREDIT balance.
            // Without a customer (ID -1), the earlier balance stays and a warning is logged.
            case CUSTOMER_CREDIT:
                // This feature will only work, if the receipt has a customer assigned.
                long customerId = customer.getId();
                if (customerId != -1) {
                    Balance balance1 = Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, customerId, true);
                    position.balanceId = balance1.getId();
                } else {
                    AppLog.warn("ReceiptPosition.initializePositionWithProduct: added a credit position, but receipt " + receipt.getId() + " has no customer assigned.");
                }
                break;
            case TEXT_ONLY:
                // text products have no sales price, deposit price or tax percentage
                position.salesPricePerUnit = 0.0d;
                position.depositPricePerUnit = 0.0d;
                position.taxPercentage = 0.0d;
                break;
            default:
                break;
        }

        // independent of the product type: warehouse bookings have no price, deposit or tax
        if (position.posType == 10) {
            position.salesPricePerUnit = 0.0d;
            position.depositPricePerUnit = 0.0d;
            position.taxPercentage = 0.0d;
        }
    }

    /**
     * Returns only the first position. For receipt type 12 with posType 10 and a secondary payment
     * service, a second position is created with negated quantity on that balance; quantity 3
     * gives -3 there. The receipt is recalculated once, after both positions exist.
     */
    public static ReceiptPosition create(AppContext appContext, long receiptId, int posType, long productId, double quantity, Double salesPrice, Integer priceLevel, Balance balance, boolean searchDiscounts, boolean isPendingDeletion) {
        ReceiptPosition position = createInternal(appContext, receiptId, posType, productId, quantity, salesPrice, priceLevel, balance, searchDiscounts, isPendingDeletion);
        Receipt receipt = position.getReceipt();

        // book the negated quantity on the receipt's secondary balance as well
        Balance secondaryPaymentService = receipt.getSecondaryPaymentService();
        if ((receipt.getReceiptType() == 12) && (position.posType == 10) && (secondaryPaymentService != null)) {
            createInternal(appContext, receiptId, posType, productId, -quantity, salesPrice, priceLevel, secondaryPaymentService, searchDiscounts, isPendingDeletion);
        }

        receipt.recalculate();

        // In this price level mode the finder is reset after every create, including when
        // priceLevel was passed explicitly.
        if (Setting.PRODUCT_PRICE_LEVEL_MODE.getIntValue() == ProductPriceLevelFinder.PriceLevelMode.PRICE_LEVEL_MANUAL_NEXT_BOOKING_ONLY.getValue()) {
            ProductPriceLevelFinder.reset();
        }
        return position;
    }

    /**
     * A cancelled position starts as DELETED with change code -2, otherwise as OPEN with -1. The
     * -2 code is what loadFromDb, isValid, isPendingDelete and release treat as a still-loadable,
     * locally created deletion. The row is inserted before the product is read, so a failed insert
     * returns NOT_FOUND without touching the cache.
     */
    private static ReceiptPosition createInternal(AppContext appContext, long receiptId, int posType, long productId, double quantity, Double salesPrice, Integer priceLevel, Balance balance, boolean searchDiscounts, boolean cancelled) {
        ReceiptStatus status = cancelled ? ReceiptStatus.DELETED : ReceiptStatus.OPEN;
        int changedLocally = cancelled ? -2 : -1;
        DateTime timestamp = ServerTimeSync.getClientTime();
        long positionId = insertPositionDb(receiptId, productId, posType, changedLocally, timestamp, status);
        if (positionId < 0) {
            return NOT_FOUND;
        }
        Product product = Product.getById(productId);
        // The product's own type is used only with edition feature level 2 and a licensed version
        // of at least 3.6. Otherwise the position is always PRODUCT_STANDARD, which also sends
        // initializeWithProduct down its default branches.
        Product.ProductType productType = (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) && LicenseManager.getLicensedVersion().isAtLeast(LicenseManager.LicenseVersion.VERSION_3_6) ? product.getProductType() : Product.ProductType.PRODUCT_STANDARD;
        ReceiptPosition position = new ReceiptPosition(receiptId, positionId, posType, productId, product.getGroupId(), productType, status, changedLocally, timestamp);
        position.changedUserId = appContext.getSettings().getId();
        position.quantity = quantity;
        position.sortIndex = 1;
        // Registering before the fields are filled in makes isInCache true for every later step,
        // including discounts and printing.
        register(position);

        initializeWithProduct(appContext, position, product, quantity, salesPrice, priceLevel, balance);
        // The protocol text leaves out the quantity part when quantity is 0. It prints quantity
        // with up to six decimals and the gross unit price with two to six.
        ProtocolEntry.insert3(RecordType.RECEIPT, position.receiptId, appContext.getString(R.string.lbl_receipt) + " " + position.getReceipt().getReceiptNumber() + " " + appContext.getString(R.string.lbl_receiptPosShortAbbr) + " " + position.positionId, appContext.getString(R.string.txt_protocolEntityCreated) + " " + ((position.quantity == 0) ? "" : appContext.getString(R.string.lbl_quantity) + " " + Utility.formatRounded(position.quantity, 6, Utility.UP_TO_SIX_DECIMAL_FORMAT) + ". ") + appContext.getString(R.string.lbl_price) + " " + Utility.formatRounded(position.getSalesPriceGross(), 6, Utility.TWO_TO_SIX_DECIMAL_FORMAT));

        if (searchDiscounts) {
            ReceiptPositionUtils.applyLinkedDiscounts(position);
        }

        // markChanged comes only after every field, including discounts, has been set.
        position.markChanged();

        // Printed with 0 as the old quantity, price and tax against the new values, and the same
        // status as both old and new.
        ReceiptLinePrinter.printLine(position.getProduct(), position.getBalance(), 0, position.getQuantity(), 0, position.getSalesPrice(), 0, position.getTaxPercentage(), position.status, position.status);

        return position;
    }

    /**
     * True from the first register or loadFromDb for the receipt until evict, trimCache or a clear
     * removes it. The long is boxed to Long so it matches the stored entries.
     */
    public static boolean isCached(long receiptId) {
        return recentIds.contains(receiptId);
    }

    private static ReceiptPosition fromCursor(Cursor cursor) {
        // Constructor arguments map to COLUMNS indexes: receipt 0, position 1, type 2, product 7,
        // group 8, product type 19, status 3, change code 18, timestamp 17.
        ReceiptPosition position = new ReceiptPosition(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getLong(7), cursor.getLong(8), Product.ProductType.fromCode(cursor.getInt(19)), ReceiptStatus.fromCode(cursor.getInt(3)), cursor.getInt(18), Utility.parseUtcDateTime(cursor.getString(17)));

        position.sortIndex = cursor.getInt(4);
        position.posTextShort = cursor.getString(5);
        position.memoText = cursor.getString(6);
        position.quantity = cursor.getDouble(9);
        position.quantityUnit = cursor.getString(10);
        position.taxPercentage = cursor.getDouble(11);
        position.salesPricePerUnit = cursor.getDouble(12);
        position.depositPricePerUnit = cursor.getDouble(13);
        position.voucherPrintedQuantity = cursor.getDouble(14);
        position.depositVoucherPrintedQuantity = cursor.getDouble(15);
        position.changedUserId = cursor.getLong(16);

        position.balanceId = cursor.getLong(20);
        // saveToDatabase stores true as -1, so any non-zero value reads back as true.
        position.manualPrice = cursor.getInt(21) != 0;
        position.priceLevel = cursor.getInt(22);
        position.contextData = cursor.getString(23);

        return position;
    }

    /**
     * Reads a receipt's rows at most once while its ID stays in recentIds; later calls only move
     * the ID to the end. The ID is added before the query, so a receipt with no rows is also
     * recorded and is not queried again.
     */
    private static void loadFromDb(long receiptId) {
        synchronized (cacheLock) {
        if (recentIds.contains(receiptId)) {
            recentIds.remove(Long.valueOf(receiptId));
            recentIds.add(receiptId);
        } else {
            recentIds.add(receiptId);
            // Loads rows that are not DELETED, plus DELETED rows whose change code is -2, ordered
            // by ReceiptPosID. Example: a DELETED row with code -1 is skipped, while one with code
            // -2 is loaded.
            try (Cursor cursor = DbOpenHelper.getDB().query("ReceiptPositions", COLUMNS, "ReceiptID=" + receiptId + " AND (Status<>? OR IsChangedLocally=?)", new String[]{Integer.toString(ReceiptStatus.DELETED.getCode()), Integer.toString(-2)}, null, null, "ReceiptPosID")) {
                while (cursor.moveToNext()) {
                    register(fromCursor(cursor));
                }
            }
        }
        }
    }

    public static ReceiptPosition findPosition(long receiptId, long receiptPositionId) {
        return findPositionInternal(receiptId, receiptPositionId, false);
    }

    /**
     * Returns NOT_FOUND for an ID of -1 without reading the database. A DELETED position matches
     * only when includeDeleted is true and its change code is -2. With includeDeleted false, such
     * a position also yields NOT_FOUND.
     */
    public static ReceiptPosition findPositionInternal(long receiptId, long receiptPositionId, boolean includeDeleted) {
        if ((receiptId == -1L) || (receiptPositionId == -1L)) {
            return NOT_FOUND;
        }
        loadFromDb(receiptId);

        synchronized (cacheLock) {
            for (ReceiptPosition position : instances) {
                if (position.receiptId == receiptId && position.positionId == receiptPositionId && (position.getStatus() != ReceiptStatus.DELETED || (includeDeleted && !(position.isPendingDelete())))) {
                    return position;
                }
            }
        }
        return NOT_FOUND;
    }

    /**
     * Drops the receipt and its positions from the cache without saving, so the next lookup
     * reloads them from the database.
     */
    public static void evict(long rcptId) {
        synchronized (cacheLock) {
            Iterator<ReceiptPosition> iterator = instances.iterator();
            recentIds.remove(Long.valueOf(rcptId));
            while (iterator.hasNext()) {
                ReceiptPosition cachedInstance = iterator.next();
                if (cachedInstance.getReceiptId() == rcptId) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the non-deleted positions in cache order. A freshly loaded receipt follows
     * ReceiptPosID order, and positions created later are appended. A receipt ID of -1 gives an
     * empty list.
     */
    public static List listByReceipt(long rcptId) {
        List<ReceiptPosition> result = new ArrayList<>();
        if (rcptId == -1L) {
            return result;
        }

        loadFromDb(rcptId);

        synchronized (cacheLock) {
            for (ReceiptPosition position : instances) {
                if (position.receiptId == rcptId && position.status != ReceiptStatus.DELETED) {
                    result.add(position);
                }
            }
        }
        return result;
    }

    /**
     * Unlike clearAll, nothing is flushed first, so pending changes are dropped together with the
     * table contents.
     */
    public static void deleteAll() {
        DbOpenHelper.getDB().execSQL("DELETE FROM ReceiptPositions");
        synchronized (cacheLock) {
            instances.clear();
            recentIds.clear();
        }
        ReceiptPositionDiscount.deleteAll();
    }

    /**
     * Only codes 0, 2, 3, 4 and 10 have labels; any other code returns "---".
     */
    public static String getTypeName(Context context, int posType) {
        switch (posType) {
            case 0: // closing turnover
                return context.getString(R.string.lbl_closingTurnoverProducts);
            case 2: // payment
                return context.getString(R.string.lbl_payment);
            case 3: // text
                return context.getString(R.string.lbl_productTypeText);
            case 4: // transit items
                return context.getString(R.string.lbl_transitItems);
            case 10: // warehouse booking
                return context.getString(R.string.lbl_warehouseBooking);
            default:
                return "---";
        }
    }

    public ReceiptStatus getStatus() {
        return status;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    /**
     * Tax on net sales plus tax on net deposit. Example: quantity 2, price 10, deposit 0.25 and
     * tax 19 give 3.8 + 0.095 = 3.895.
     */
    public double getTotalTax() {
        return (quantity * salesPricePerUnit * taxPercentage / 100.0d) + (quantity * depositPricePerUnit * taxPercentage / 100.0d);
    }

    public double getVoucherPrintedQuantity() {
        return voucherPrintedQuantity;
    }

    /**
     * Also clears the undo state of each discount that getDiscounts returns.
     */
    public void clearSnapshots() {
        snapshotStack.clear();

        // clear the snapshots of each known discount as well.
        for (Iterator<ReceiptPositionDiscount> iterator = getDiscounts().iterator(); iterator.hasNext(); ) {
            ReceiptPositionDiscount positionDiscount = iterator.next();
            positionDiscount.clearUndo();
        }
    }

    /**
     * Copies pricing, text, balance and context fields into the target, whose IDs, product, type
     * and quantity stay its own. PAYED_READONLY becomes OPEN in the copy. Discounts are duplicated
     * under the target's receipt and position IDs, and onIndexSelected gets -2 only when this
     * position's status code is -2.
     */
    public ReceiptPosition copyTo(ReceiptPosition newPosition) {
        newPosition.manualPrice = manualPrice;
        newPosition.priceLevel = priceLevel;
        newPosition.depositPricePerUnit = depositPricePerUnit;
        newPosition.voucherPrintedQuantity = voucherPrintedQuantity;
        newPosition.depositVoucherPrintedQuantity = depositVoucherPrintedQuantity;
        newPosition.salesPricePerUnit = salesPricePerUnit;
        newPosition.taxPercentage = taxPercentage;
        if (getStatus() == ReceiptStatus.PAYED_READONLY) {
            newPosition.status = ReceiptStatus.OPEN;
        } else {
            newPosition.status = status;
        }
        newPosition.sortIndex = sortIndex;
        newPosition.posTextShort = posTextShort;
        newPosition.quantityUnit = quantityUnit;
        newPosition.memoText = memoText;
        newPosition.balanceId = balanceId;
        newPosition.contextData = contextData;


        for (ReceiptPositionDiscount discount : getDiscounts()) {
            discount.duplicate(newPosition.receiptId, newPosition.positionId);
        }

        newPosition.changedUserId = changedUserId;
        int code = getStatusCode();
        newPosition.onIndexSelected(code == -2 ? -2 : -1);
        newPosition.markChanged();

        return newPosition;
    }


    public boolean isEditable() {
        // all positions are editable.
        return true;
    }

    /**
     * True for DELETED with any change code except -2.
     */
    public boolean isPendingDelete() {
        return (status == ReceiptStatus.DELETED) && (getStatusCode() != -2);
    }

    /**
     * Requires the instance to be cached, the status to be OPEN or DELETED with code -2, and the
     * receipt to allow changes.
     */
    public boolean isValid() {
        if (!isInCache()) {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return false;
        }
        boolean isCancellationPending = (status == ReceiptStatus.DELETED) && (state.get().statusCode == -2);
        return (isCancellationPending || (status == ReceiptStatus.OPEN)) && getReceipt().canBeChanged() && isEditable();
    }

    /**
     * Stores one undo point per discount, keyed by discount ID, together with the current field
     * values and the current ChangeState object. The snapshot is pushed to the head of the stack
     * and also returned, so callers can pass it to restoreSnapshot later.
     */
    public Syncable createSnapshot() {
        Map discountSnapshots = new HashMap<>();

        for (Iterator<ReceiptPositionDiscount> iterator = ReceiptPositionDiscount.listPositions(getReceiptId(), getId(), true).iterator(); iterator.hasNext(); ) {
            ReceiptPositionDiscount discount = iterator.next();
            discountSnapshots.put(discount.getId(), discount.createUndoPoint());
        }

        PositionSnapshot snapshot = new PositionSnapshot(status, quantityUnit, quantity, voucherPrintedQuantity, depositVoucherPrintedQuantity, salesPricePerUnit, depositPricePerUnit, manualPrice, priceLevel, taxPercentage, posTextShort, memoText, changedUserId, balanceId, contextData, state.get(), discountSnapshots);
        snapshotStack.push(snapshot);
        return snapshot;
    }


    public boolean isManualPrice() {
        return manualPrice;
    }

    /**
     * True only for posType 0 or 10 combined with a standard or warehouse product type.
     */
    public boolean isStockProduct() {
        return ((getPosType() == 0) || (getPosType() == 10)) && ((getProductType() == Product.ProductType.PRODUCT_STANDARD) || (getProductType() == Product.ProductType.PRODUCT_WITH_WAREHOUSE));
    }

    /**
     * Cache membership is the gate for every setter. Instances removed by trimCache, evict, a
     * clear or release stop accepting changes.
     */
    public boolean isInCache() {
        return instances.contains(this);
    }

    /**
     * A position counts as consistent while it is the cached instance of its ID.
     */
    public boolean isConsistent() {
        return isInCache();
    }

    /**
     * Matches only the exact strings "g" and "kg".
     */
    public boolean isWeightUnit() {
        String unit = getQuantityUnit();
        return "g".equals(unit) || "kg".equals(unit);
    }

    /**
     * Collects the product variants that VariantHelper reports as booked on this position.
     */
    public List<Product.ProductVariant> getApplicableDiscounts() {
        List<Product.ProductVariant> result = new ArrayList<>();
        Product product = getProduct();
        for (Product.ProductVariant variant : (List<Product.ProductVariant>) product.getVariants()) {
            if (VariantHelper.isVariantBooked(this, variant)) {
                result.add(variant);
            }
        }
        return result;
    }

    public Balance getBalance() {
        return Balance.getById(balanceId);
    }

    public long getBalanceId() {
        return balanceId;
    }

    /**
     * Setters share this pattern: cached instances take the value, record the logged-in user as
     * changer and mark themselves changed. Uncached instances only log an error and keep the old
     * value.
     */
    public void setBalanceId(long newBalanceId) {
        if (isInCache()) {
            balanceId = newBalanceId;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public User getChangedUser() {
        return User.findById(changedUserId);
    }

    /**
     * Has no cache check, and marks the position changed before the new user ID is assigned.
     */
    public void setChangedUserIdRaw(long newChangedById) {
        markChanged();
        changedUserId = newChangedById;
    }

    public long getChangedUserId() {
        return changedUserId;
    }

    public void setDepositPricePerUnit(double depositPricePerUnit) {
        if (isInCache()) {
            this.depositPricePerUnit = depositPricePerUnit;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    /**
     * Parses lazily and reuses the parsed object. An empty string, or text that fails to parse,
     * gives null; failed text is parsed again on the next call.
     */
    public JSONObject getContextData() {
        if (contextData.isEmpty()) {
            contextObject = null;
        } else if (contextObject == null) {
            try {
                contextObject = new JSONObject(contextData);
            } catch (JSONException ignore) {
                contextObject = null;
            }
        }
        return contextObject;
    }

    /**
     * Marks changed only when compareDoubles reports a difference, and leaves changedUserId
     * untouched.
     */
    public void setDepositVoucherPrintedQuantity(double newDepositVoucherPrintedQuantity) {
        if (!isInCache()) {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        } else if (Utility.compareDoubles(depositVoucherPrintedQuantity, newDepositVoucherPrintedQuantity) != 0) {
            this.depositVoucherPrintedQuantity = newDepositVoucherPrintedQuantity;
            markChanged();
        }
    }

    /**
     * Per-unit gross deposit. Example: 0.25 at 19 percent gives 0.2975.
     */
    public double getDepositPriceGross() {
        return depositPricePerUnit * (taxPercentage / 100.0 + 1.0);
    }

    public void setManualPrice(boolean newManualPrice) {
        if (isInCache()) {
            manualPrice = newManualPrice;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    /**
     * Covers only the deposit, not the sales price. Example: quantity 4 at 0.25 and 19 percent
     * gives 1.19.
     */
    public double getTotalGrossPrice() {
        return quantity * depositPricePerUnit * (taxPercentage / 100.0 + 1.0);
    }

    public void setMemoText(String memoText) {
        if (isInCache()) {
            this.memoText = memoText;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public double getDepositPricePerUnit() {
        return depositPricePerUnit;
    }

    public void setPosTextShort(String posTextShort) {
        if (isInCache()) {
            this.posTextShort = posTextShort;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    /**
     * Quantity times the net deposit, without the sales price.
     */
    public double getTotalNetPrice() {
        return quantity * depositPricePerUnit;
    }

    public void setPriceLevel(int newPriceLevel) {
        if (isInCache()) {
            priceLevel = newPriceLevel;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public double getDepositVoucherPrintedQuantityValue() {
        return depositVoucherPrintedQuantity;
    }

    public void setQuantity(double quantity) {
        if (isInCache()) {
            this.quantity = quantity;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public double getGrossWithDiscount(boolean tradeOnly) {
        return getDiscountAmount(tradeOnly) * (taxPercentage / 100.0 + 1.0);
    }

    /**
     * Assigns and marks changed only when the unit actually differs from the current one.
     */
    public void setQuantityUnit(String newUnit) {
        if (!isInCache()) {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        } else if (!getQuantityUnit().equals(newUnit)) {
            quantityUnit = newUnit;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        }
    }

    /**
     * With tradeOnly true, discounts whose type is not 0 are skipped. Each percentage p adds
     * (price + amount so far) * p / (100 - p), so the amount added back on top of the price undoes
     * the discount. Example: price 10 at 20 percent gives 2.5, and 12.5 less 20 percent is 10
     * again. Two 20 percent discounts give 2.5 + 3.125 = 5.625.
     */
    public double getDiscountAmount(boolean tradeOnly) {
        double variantAmount = 0.0;
        double discountAmount = 0.0;

        for (ReceiptPositionDiscount positionDiscount : getDiscounts()) {
            if ((positionDiscount.getType() != 0) && tradeOnly) {
                continue;
            }

            // a 100% discount: the full product price plus the booked variants
            if (Utility.compareDoubles(positionDiscount.getPercentage(), 100.0) == 0) {
                for (Product.ProductVariant variant : getApplicableDiscounts()) {
                    double amount;
                    if (variant.isPrintOnDepositVoucher()) {
                        amount = VariantHelper.getBookedVariantAmount(this, variant) * variant.getFactor();
                    } else {
                        amount = variant.getFactor();
                    }
                    // Variant amounts are gross and are converted to net here. Example: factor
                    // 1.19 at 19 percent adds 1.0.
                    variantAmount += amount / (taxPercentage / 100.0 + 1.0);
                }
                return getProduct().getPriceWithoutTax(getReceipt().getTaxModeValue(), Math.abs(getQuantity()), getPriceLevel()) + variantAmount;
            }

            discountAmount += (salesPricePerUnit + discountAmount) * positionDiscount.getPercentage() / (100.0 - positionDiscount.getPercentage());
        }
        return discountAmount;
    }

    public void setSalesPricePerUnit(double salesPricePerUnit) {
        if (isInCache()) {
            this.salesPricePerUnit = salesPricePerUnit;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public List<ReceiptPositionDiscount> getDiscounts() {
        return ReceiptPositionDiscount.listPositions(receiptId, positionId, false);
    }

    /**
     * Unlike the other setters, this does not update changedUserId.
     */
    public void setStatus(ReceiptStatus newStatus) {
        if (isInCache()) {
            status = newStatus;
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public void setTaxPercentage(double taxPercentage) {
        if (isInCache()) {
            this.taxPercentage = taxPercentage;
            changedUserId = User.getLoggedIn().getId();
            markChanged();
        } else {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        }
    }

    public String getMemoText() {
        return memoText == null ? "" : memoText;
    }

    /**
     * Same rule as the deposit voucher setter: only a real change is stored and marked.
     */
    public void setVoucherPrintedQuantity(double newVoucherPrintedQuantity) {
        if (!isInCache()) {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
        } else if (Utility.compareDoubles(voucherPrintedQuantity, newVoucherPrintedQuantity) != 0) {
            this.voucherPrintedQuantity = newVoucherPrintedQuantity;
            markChanged();
        }
    }

    public String getPosTextShort() {
        return posTextShort == null ? "" : posTextShort;
    }

    /**
     * A null value removes the key, and a non-null value adds or replaces it. Example: an empty
     * context plus key "k" gives {"k": value}, and removing "k" again makes contextData "". There
     * is no cache check and no markChanged call here.
     */
    public void updateContextData(String key, JSONObject value) {
        getContextData();

        try {
            if ((value == null) && (contextObject == null)) {
                return;
            }
            // add the new context to the existing
            if (value == null) {
                contextObject.remove(key);
            } else if (contextObject == null) {
                contextObject = new JSONObject();
                contextObject.put(key, value);
            } else {
                contextObject.put(key, value);
            }
        } catch (JSONException e) {
            AppLog.errorThrowable("ReceiptPosition.updateContextData: Could not add data to context.", e);
        }

        // save the context data to the DB field
        if ((contextObject != null) && (contextObject.length() > 0)) {
            contextData = contextObject.toString();
        } else {
            contextObject = null;
            contextData = "";
        }
    }

    public int getPosType() {
        return posType;
    }

    /**
     * Unless the status is DELETED with change code -2, this only switches the status to DELETED
     * through ReceiptPositionUtils, and the row stays. Otherwise the instance leaves the cache,
     * the row is deleted, and the discounts found by its IDs are released.
     */
    @Override
    public void release() {
        if (!isInCache()) {
            AppLog.errorTagged("Speedy", "ReceiptPosition: wrong instance access! Instance not valid anymore!");
            return;
        }
        // delete for real only if the position is deleted and was changed locally; otherwise mark it as deleted.
        if ((status != ReceiptStatus.DELETED) || (getStatusCode() != -2)) {
            ReceiptPositionUtils.changeStatus(this, ReceiptStatus.DELETED);
            return;
        }

        // remove the position from cache now.
        synchronized (cacheLock) {
            instances.remove(this);
        }

        super.release();

        // remove the object from the database
        SQLiteDatabase db = DbOpenHelper.getDB();
        db.delete("ReceiptPositions", "ReceiptID=? AND ReceiptPosID=?", new String[]{Long.toString(receiptId), Long.toString(positionId)});

        for (ReceiptPositionDiscount discount : getDiscounts()) {
            discount.release();
        }
    }

    public double getGrossWithDeposit() {
        return (salesPricePerUnit + depositPricePerUnit) * (taxPercentage / 100.0 + 1);
    }

    @Override
    public String getLabel() {
        return getPosTextShort();
    }

    /**
     * Example: quantity 2, price 10, deposit 0.25 and tax 19 give 2 * 10.25 * 1.19 = 24.395.
     */
    public double getTotalGrossWithDeposit() {
        return quantity * (salesPricePerUnit + depositPricePerUnit) * (taxPercentage / 100.0 + 1);
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public Product getProduct() {
        return Product.getById(productId);
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.RECEIPT;
    }

    public ProductGroup getProductGroup() {
        return ProductGroup.findById(productGroupId);
    }

    @Override
    public long getId() {
        return positionId;
    }

    public long getProductGroupId() {
        return productGroupId;
    }

    public long getProductId() {
        return productId;
    }

    public Product.ProductType getProductType() {
        return productType;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getQuantityUnit() {
        return quantityUnit == null ? "" : quantityUnit;
    }

    public Receipt getReceipt() {
        return Receipt.findById(receiptId);
    }

    public long getReceiptId() {
        return receiptId;
    }

    /**
     * Example: 10 at 19 percent gives 11.9.
     */
    public double getSalesPriceGross() {
        return salesPricePerUnit * (taxPercentage / 100.0 + 1);
    }

    public double getGrossAfterDiscount(boolean cashDiscountOnly) {
        return getNetAfterDiscount(cashDiscountOnly) * (taxPercentage / 100.0 + 1);
    }

    public double getTotalGross() {
        return quantity * salesPricePerUnit * (taxPercentage / 100.0 + 1);
    }

    public double getSalesPrice() {
        return salesPricePerUnit;
    }

    /**
     * Adds the result of getDiscountAmount to the stored price, which with the example there gives
     * 12.5 for 10.
     */
    public double getNetAfterDiscount(boolean cashDiscountOnly) {
        return salesPricePerUnit + getDiscountAmount(cashDiscountOnly);
    }

    @Override
    protected void saveToDatabase() {
        SQLiteDatabase db;
        try {
            ChangeState changeState = state.get();
            db = DbOpenHelper.getDB();
            db.execSQL("UPDATE ReceiptPositions SET " + " ProductID=" + productId + ", Quantity= " + quantity + ", SalesPricePerUnit=" + salesPricePerUnit + ", DepositPricePerUnit=" + depositPricePerUnit + ", VoucherPrintedQuantity=" + voucherPrintedQuantity + ", DepositVoucherPrintedQuantity=" + depositVoucherPrintedQuantity + ", TaxPercentage=" + taxPercentage + ", Status=" + status.getCode() + ", PosType=" + posType + ", SortIndex=" + sortIndex + ", ProductGroupID=" + productGroupId + ", PosTextShort=" + Utility.escapeSql(getPosTextShort()) + ", ChangedUserID=" + changedUserId + ", QuantityUnit=" + Utility.escapeSql(getQuantityUnit()) + ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(changeState.timestamp) + "', IsChangedLocally=" + changeState.statusCode + ", MemoText=" + Utility.escapeSql(getMemoText()) + ", ProductType=" + productType.getCode() + ", BalanceID=" + balanceId + ", " + "ManualPrice" + "=" + (isManualPrice() ? "-1" : "0") + ", " + "PriceLevel" + "=" + getPriceLevel() + ", " + "ContextData" + "=" + Utility.escapeSql(contextData) + " " + " WHERE ReceiptID=" + receiptId + " AND ReceiptPosID=" + positionId);

        } catch (SQLException e) {
            AppLog.errorThrowable("ReceiptPosition.saveToDB: failed.", e);
        }
    }

    public double getNetTotal() {
        return quantity * salesPricePerUnit;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * A null snapshot means the oldest one on the stack, and getLast throws NoSuchElementException
     * when the stack is empty. A non-null snapshot must be on this stack, otherwise false is
     * returned with nothing changed. Either way the whole stack is cleared.
     */
    public boolean restoreSnapshot(Syncable snapshot, BiConsumer preRestoreCallback) {
        PositionSnapshot positionSnapshot;
        if (snapshot == null) {
            positionSnapshot = (PositionSnapshot) snapshotStack.getLast();
            snapshotStack.clear();

        } else {
            if (snapshot instanceof PositionSnapshot && snapshotStack.contains(snapshot)) {
                positionSnapshot = (PositionSnapshot) snapshot;
                snapshotStack.clear();

            } else {
                return false;
            }
        }

        // callback to prepare before restore.
        if (preRestoreCallback != null) {
            preRestoreCallback.accept(this, positionSnapshot);
        }

        // restore all the values from the snapshot
        contextObject = null;
        quantityUnit = positionSnapshot.quantityUnit;
        quantity = positionSnapshot.quantity;
        voucherPrintedQuantity = positionSnapshot.voucherPrintedQuantity;
        depositVoucherPrintedQuantity = positionSnapshot.depositVoucherPrintedQuantity;
        salesPricePerUnit = positionSnapshot.salesPricePerUnit;
        depositPricePerUnit = positionSnapshot.depositPricePerUnit;
        manualPrice = positionSnapshot.manualPrice;
        priceLevel = positionSnapshot.priceLevel;
        taxPercentage = positionSnapshot.taxPercentage;
        posTextShort = positionSnapshot.posTextShort;
        memoText = positionSnapshot.memoText;
        changedUserId = positionSnapshot.changedUserId;

        balanceId = positionSnapshot.balanceId;
        contextData = positionSnapshot.contextData;

        // restore the change state and mark the position as pending.
        state.set(PositionSnapshot.getSnapshotContext(positionSnapshot));
        addToPending();

        // restore the discounts if set.
        boolean success = true;
        // Each discount is looked up by its stored ID and undone. A failure logs, makes the result
        // false and continues, while the position's own fields stay restored.
        for (Map.Entry entry : (Set<Map.Entry>) PositionSnapshot.getSnapshotDiscounts(positionSnapshot).entrySet()) {
            ReceiptPositionDiscount discount = ReceiptPositionDiscount.find(getReceiptId(), getId(), (Long) entry.getKey());
            if (!discount.undoTo((Syncable) entry.getValue(), null)) {
                AppLog.error("ReceiptPosition.restoreSnapshot: could not restore snapshot for discount '" + getReceiptId() + ":" + getId() + ":" + discount.getId() + "', position is inconsistent.");
                success = false;
            }
        }

        return success;
    }

    /**
     * Computes the next ReceiptPosID as MAX + 1 within the receipt, or 1 when the receipt has no
     * rows and MAX is NULL. Example: existing IDs 1, 2 and 5 give 6.
     */
    private static class PositionInserter implements Function<SQLiteDatabase, Long> {
        private final long receiptId;
        private final long productId;
        private final int posType;
        private final ReceiptStatus status;
        private final int changedLocally;
        private final DateTime timestamp;

        public PositionInserter(long receiptId, long productId, int posType, int changedLocally, DateTime timestamp, ReceiptStatus status) {
            this.receiptId = receiptId;
            this.productId = productId;
            this.posType = posType;
            this.status = status;
            this.changedLocally = changedLocally;
            this.timestamp = timestamp;
        }

        @Override
        public Long apply(SQLiteDatabase db) {
            // read the max receiptPosID
            long newPosId = 1;
            try (Cursor cursor = db.query("ReceiptPositions", new String[]{"MAX(ReceiptPosID) + 1"}, "ReceiptID=?", new String[]{Long.toString(receiptId)}, null, null, null)) {
                if (cursor.moveToFirst() && (!cursor.isNull(0))) {
                    newPosId = cursor.getLong(0);
                }
            }

            // insert the new receiptPosition without using the update methods
            ContentValues values = new ContentValues();
            values.put("ReceiptID", receiptId);
            values.put("ReceiptPosID", newPosId);
            values.put("PosType", posType);
            values.put("Status", status.getCode());
            values.put("ProductID", productId);
            values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(timestamp));
            values.put("IsChangedLocally", changedLocally);
            try {
                long result = db.insertOrThrow("ReceiptPositions", null, values);
                // Both a negative insert result and an SQLException lead to -1, which
                // createInternal turns into NOT_FOUND.
                if (result >= 0) {
                    return newPosId;
                } else {
                    // insert failed
                    AppLog.error("ReceiptPosition.initializePositionOnDB: unknown error '" + result + "' inserting receipt position with ID " + newPosId + " for receipt ID " + receiptId + ".");
                    return -1L;
                }
            } catch (SQLException e) {
                AppLog.errorThrowable("ReceiptPosition.initializePositionOnDB: error inserting receipt position with ID " + newPosId + " for receipt ID " + receiptId + ".", e);
                return -1L;
            }
        }
    }

    /**
     * Values are captured at createSnapshot time. The change state and the discount undo points,
     * keyed by discount ID, are reachable only through the static accessors that restoreSnapshot
     * uses.
     */
    public static final class PositionSnapshot implements Syncable {
        public final ReceiptStatus status;
        public final String quantityUnit;
        public final double quantity;
        public final double voucherPrintedQuantity;
        public final double depositVoucherPrintedQuantity;
        public final double salesPricePerUnit;
        public final double depositPricePerUnit;
        public final boolean manualPrice;
        public final int priceLevel;
        public final double taxPercentage;
        public final String posTextShort;
        public final String memoText;
        public final long changedUserId;

        public final long balanceId;
        public final String contextData;

        private final Map discounts;
        private final ChangeState state;

        private PositionSnapshot(ReceiptStatus status, String quantityUnit, double quantity, double voucherPrintedQuantity, double depositVoucherPrintedQuantity, double salesPricePerUnit, double depositPricePerUnit, boolean manualPrice, int priceLevel, double taxPercentage, String posTextShort, String memoText, long changedUserId, long balanceId, String contextData, ChangeState state, Map discounts) {
            this.status = status;
            this.quantityUnit = quantityUnit;
            this.quantity = quantity;
            this.voucherPrintedQuantity = voucherPrintedQuantity;
            this.depositVoucherPrintedQuantity = depositVoucherPrintedQuantity;
            this.salesPricePerUnit = salesPricePerUnit;
            this.depositPricePerUnit = depositPricePerUnit;
            this.manualPrice = manualPrice;
            this.priceLevel = priceLevel;
            this.taxPercentage = taxPercentage;
            this.posTextShort = posTextShort;
            this.memoText = memoText;
            this.changedUserId = changedUserId;
            this.balanceId = balanceId;
            this.contextData = contextData;
            this.state = state;
            this.discounts = discounts;
        }

        static ChangeState getSnapshotContext(PositionSnapshot snapshot) {
            return snapshot.state;
        }

        static Map getSnapshotDiscounts(PositionSnapshot snapshot1) {
            return snapshot1.discounts;
        }
    }
}
