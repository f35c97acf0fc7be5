/*
 * Models the products of a cashbox: each Product mirrors one row of the Products table, and all
 * rows are held in one static list that ensureLoaded fills once and the static getters read.
 * rebuildCaches derives lookup and display caches from that list: by ID, sorted, visible in this
 * cashbox, per group, by rating and by quantity unit. Each later edit goes through a setter that
 * writes a protocol entry, assigns the field and calls markChanged. markChanged patches the caches
 * for that one product, flags them for lazy re-sorting and passes on to the ChangeTrackedEntity
 * change tracking. saveToDatabase writes the row back with one UPDATE, and listLock guards the
 * master list while cacheLock guards the caches.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import com.brideto.cashbox.model.devices.scale.ScaleManager;
import com.brideto.cashbox.samposone.R;

import java.util.Objects;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Each instance is kept in one static in-memory list. Edits are reported through markChanged, so
 * the static caches stay in step with the fields before the row is written back by saveToDatabase.
 */
public class Product extends ChangeTrackedEntity {

    /**
     * Each constant carries the integer code stored in the ProductType column, plus the string and
     * drawable resource IDs used to display it.
     */
    public enum ProductType {
        PRODUCT_STANDARD(0, R.string.lbl_product, R.drawable.product),
        PRODUCT_WITH_WAREHOUSE(1, R.string.lbl_warehouseProductType, R.drawable.warehouse),
        COUPON(2, R.string.lbl_coupon, R.drawable.coupon),
        CUSTOMER_CREDIT(3, R.string.lbl_credit, R.drawable.tip),
        TEXT_ONLY(4, R.string.lbl_productTypeText, R.drawable.print);

        private final int code;
        private final int nameRes;
        private final int iconRes;

        ProductType(int code, int nameRes, int iconRes) {
            this.code = code;
            this.nameRes = nameRes;
            this.iconRes = iconRes;
        }

        /**
         * Searches the constants one by one for the stored code. Any code that matches none of
         * them, such as 7 or -1, falls back to PRODUCT_STANDARD instead of failing, so rows with
         * an unknown type still load as standard products.
         */
        public static ProductType fromCode(int code) {
            for (ProductType productType : ProductType.values()) {
                if (productType.getCode() == code) {
                    return productType;
                }
            }
            return PRODUCT_STANDARD;
        }

        public int getCode() {
            return code;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNameRes() {
            return nameRes;
        }
    };

    /**
     * An editable booking variant of a product. Each update method compares the new value with the
     * current one and sets changed only on a real difference. setVariants reads that flag to
     * decide whether a list holding the same objects still counts as modified.
     */
    public static class ProductVariant {

        /* Ob der Zusatz gerade geändert wurde und somit gespeichert werden muss. */
        private boolean changed = false;
        /** der anzuzeigende Text **/
        private String name = "";
        private double factor = 0.0;
        private int sortOrder = -1;
        /** ob dieser Zusatz auf den Bon gedruckt werden soll */
        private boolean printOnVoucher = false;
        /** ob dieser Zusatz auf den Einzahlungsbon gedruckt werden soll **/
        private boolean printOnDepositVoucher = false;
        /** Ob der Zusatz aktiv ist **/
        private boolean enabled = true;
        private String color = "";

        /**
         * A null or empty color is replaced by "ff000000" on its first read and stored back.
         * getVariantsString therefore writes that value instead of an empty field.
         */
        public String getColor() {
            if(color == null || color.length() == 0) {
                color = "ff000000";
            }
            return color;
        }

        public String getName() {
            return name == null ? "" : name;
        }

        public double getFactor() {
            return factor;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public boolean isChanged() {
            return changed;
        }

        public boolean isPrintOnVoucher() {
            return printOnVoucher;
        }

        public boolean isPrintOnDepositVoucher() {
            return printOnDepositVoucher;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Null counts as empty. The comparison goes through getColor, which substitutes "ff000000"
         * for an empty color. An argument of "" on such a variant therefore differs from it, is
         * stored, and marks the variant changed.
         */
        public void updateColor(String color) {
            if(color == null) {
                color = "";
            }
            if(getColor().equals(color)) {
                return;
            }
            this.color = color;
            changed = true;
        }

        /**
         * Null becomes empty before the comparison, so updateName(null) on a variant whose name is
         * already empty leaves changed false.
         */
        public void updateName(String name) {
            if(name == null) {
                name = "";
            }
            if(name.equals(this.name)) {
                return;
            }
            this.name = name;
            changed = true;
        }

        public void updatePrintOnVoucher(boolean printOnVoucher) {
            if(this.printOnVoucher == printOnVoucher) {
                return;
            }
            this.printOnVoucher = printOnVoucher;
            changed = true;
        }

        public void updatePrintOnDepositVoucher(boolean printOnDepositVoucher) {
            if(this.printOnDepositVoucher == printOnDepositVoucher) {
                return;
            }
            this.printOnDepositVoucher = printOnDepositVoucher;
            changed = true;
        }

        public void updateEnabled(boolean enabled) {
            if(this.enabled == enabled) {
                return;
            }
            this.enabled = enabled;
            changed = true;
        }

        /**
         * Compares through Utility.compareDoubles instead of ==. The factor is stored and changed
         * is set only when that call reports a difference.
         */
        public void updateFactor(double factor) {
            if(Utility.compareDoubles(this.factor, factor) == 0) {
                return;
            }
            this.factor = factor;
            changed = true;
        }

        public void updateSortOrder(int sortOrder) {
            if(this.sortOrder == sortOrder) {
                return;
            }
            this.sortOrder = sortOrder;
            changed = true;
        }

        /**
         * Resets the dirty flag and leaves the values as they are. setVariants calls this on the
         * first variant it finds altered.
         */
        public void clearChanged() {
            changed = false;
        }

    }

    /**
     * One tier of a price level: a price that applies from its quantity upward. product is the
     * owner, and notifyProduct marks it changed after edits; notifyProduct skips a null owner.
     */
    public static class BulkPrice {

        private double quantity;
        private double price;
        private final Product product;

        private BulkPrice(double quantity, double price, Product product) {
            this.quantity = quantity;
            this.price = price;
            this.product = product;
        }

        /**
         * Builds a tier without marking the owner changed or writing a protocol entry.
         * parseSalesPrices uses this when rebuilding tiers from stored text, where nothing has
         * been edited.
         */
        public static BulkPrice createTransient(double quantity, double price, Product product) {
            return new BulkPrice(quantity, price, product);
        }

        /**
         * Builds a tier as a user edit. The owner is marked changed, and the new price is logged
         * with the short text and quantity as its label. copySalesPrices and putBulkPrice create
         * tiers this way.
         */
        public static BulkPrice createBulkPrice(double quantity, double price, Product product){
            BulkPrice bulkPrice = new BulkPrice(quantity, price, product);
            bulkPrice.notifyProduct();

            ProtocolEntry.logChangeWithResource(
                    RecordType.PRODUCT,
                    product.getId(),
                    product.getTextShort() + " "+ContextManager.getString(R.string.lbl_quantity)+" " + quantity,
                    R.string.lbl_priceBulk_Price,
                    "",
                    Double.toString(price)
            );

            return bulkPrice;
        }

        public double getPrice() {
            return price;
        }

        public Product getProduct() {
            return product;
        }

        public double getQuantity() {
            return quantity;
        }

        public void notifyProduct(){
            if(product != null){
                product.markChanged();
            }
        }

        /**
         * Ignores a price that compareDoubles reports as equal. A tier at quantity 0 is the base
         * price of its level, and its change is not logged here. putBulkPrice, the caller in this
         * file, logs that change itself under the price level name before calling this method.
         */
        public void setPrice(double price) {
            if(Utility.compareDoubles(this.price, price) == 0){
                return;
            }
            
            if(quantity != 0) {
                ProtocolEntry.logChangeWithResource(
                        RecordType.PRODUCT,
                        product.getId(),
                        product.getTextShort() + " "+ContextManager.getString(R.string.lbl_quantity)+" " + quantity,
                        R.string.lbl_priceBulk_Price,
                        Double.toString(this.price),
                        Double.toString(price)
                );
            }
            
            this.price = price;
            notifyProduct();
        }

        /**
         * Every real change of the threshold quantity is logged with its old and new value before
         * the owner is marked changed.
         */
        public void setQuantity(double quantity) {
            if(Utility.compareDoubles(this.quantity, quantity) == 0) {
                return;
            }
            ProtocolEntry.logChangeWithResource(
                    RecordType.PRODUCT,
                    product.getId(),
                    product.getTextShort(),
                    R.string.lbl_priceBulk_Quantity,
                    Double.toString(this.quantity),
                    Double.toString(quantity)
            );

            this.quantity = quantity;
            notifyProduct();
        }

        /**
         * Rounds the price to six decimal places with Utility.roundDouble before turning it into
         * text, so a price of 2.5 prints as "2.5".
         */
        public String getPriceText(){
            return String.valueOf(Utility.roundDouble(getPrice(), 6));
        }

        /**
         * Orders tiers by ascending quantity using Double.compare. The comparator is raw, so
         * passing anything other than a BulkPrice fails with a ClassCastException at the cast.
         */
        public static class BulkPriceComparator implements Comparator {

            @Override
            public int compare(Object o1, Object o2){
                return compareByQuantity((Product.BulkPrice)o1, (Product.BulkPrice)o2);
            }

            public int compareByQuantity(BulkPrice priceLevel1, BulkPrice priceLevel2){
                return Double.compare(priceLevel1.getQuantity(), priceLevel2.getQuantity());
            }

        }

        /**
         * Gives one line of the stored tier text that parseSalesPrices reads back. A tier at
         * quantity 0 prints its price alone. Any other tier prints "price;quantity", so price 2.0
         * at quantity 10 gives "2.0;10.0".
         */
        @Override
        public String toString() {
            if(getQuantity() == 0){
                return Double.toString(Utility.roundDouble(getPrice(), 6));
            }else{
                return Utility.roundDouble(getPrice(), 6) + ";" + getQuantity();
            }
        };

    }

    /**
     * fromCursor reads these columns by position, so their order here must match the indexes used
     * there. IFNULL supplies defaults for nullable columns, such as -1 for ProductGroupID and
     * DiscountID and 0 for the prices. The other columns come back as stored and may be null.
     */
    public static final String[] PRODUCT_COLUMNS = new String[] {
            "ProductID", "IFNULL(ProductNumber,'')", "IFNULL(ProductTextShort,'')", "IFNULL(ProductTextLong,'')", "IFNULL(ProductGroupID,-1)",
            "IFNULL(SortIndex,0)", "IFNULL(PurchasePrice,0)", "IFNULL(SalesPrice,0)", "IFNULL(SalesPrice2,0)", "IFNULL(SalesPrice3,0)",
            "IFNULL(SalesPrice4,0)", "IFNULL(DepositPrice,0)", "PrintVoucher", "PrintDepositVoucher", "Status",
            "IFNULL(TaxPercentage,0)", "IFNULL(DiscountID,-1)", "TaxPercentage2", "BookingMethod", "ProductImagePath",
            "ChangedDateTimeUTC", "IsChangedLocally", "QuantityUnit", "MemoText", "BookingTextTemplates",
            "AlterSalesPrice", "AlterText", "AlterMemoText", "QuantityDecimalPlaces", "Rating",
            "ProductType", "Balances", "Cashboxes", "AlterQuantity", "BookingFocus", "ScaleTare"
    } ;

    /**
     * The master list holds every loaded product, deleted ones included, and listLock guards it.
     * loaded records whether ensureLoaded has filled the list since the last clear.
     */
    private static final List products = new ArrayList();
    private static boolean loaded = false;
    private static final Object listLock = new Object();

    /**
     * The primary key of the row. It is fixed at construction and used in every protocol entry and
     * in the WHERE clause of the UPDATE.
     */
    private final long productId;

    private String productNumber = "";
    /**
     * Caches productNumber split into lines. getProductNumberLines fills it, and setProductNumber
     * resets it to null.
     */
    private String[] productNumbers = null;

    private String textShort = "";

    private String textLong = "";

    private long groupId = -1;

    private int sortIndex = 0;

    private double purchasePrice = 0;

    private double salesPrice = 0;

    /**
     * DB-String: pro Zeile <Preis>;<Stückzahl>
     */
    private List<BulkPrice> salesPrices2 = new ArrayList<>();

    /**
     * Tiers of price levels 3 and 4, in the same layout as salesPrices2. Price level 1 has no
     * tiers and uses the single salesPrice instead.
     */
    private List<BulkPrice> salesPrices3 = new ArrayList<>();

    private List<BulkPrice> salesPrices4 = new ArrayList<>();

    private double depositPrice = 0;

    private boolean printVoucher = false;

    private boolean printDepositVoucher = false;

    private ObjectStatus status = ObjectStatus.ACTIVE;

    private double taxPercentage = 0;

    private long discountId = -1;

    private double taxPercentage2 = 0;

    /**
     * The stored booking method. getBookingMethod may report a different value for coupons and
     * customer credits.
     */
    private int bookingMethod = 1;

    private String imagePath = "";

    private String quantityUnit = "";

    private String memoText = "";

    /**
     * Liste der {@link ProductVariant}s.
     * Der Variantenstring besteht aus allen Varianten
     * in der Form:
     * "text1";faktor;sort;print;printdeposit;color;enable\n
     */
    private List variants = null;

    private boolean alterSalesPrice = true;

    private boolean alterText = true;

    private boolean alterMemoText = true;

    private boolean alterQuantity = true;

    private int quantityDecimalPlaces = 0;

    private int rating = 0;

    private ProductType productType = ProductType.PRODUCT_STANDARD;

    private long balancesId = -1;

    /**
     * cashboxes is a newline-separated list of the cashbox names the product is limited to.
     * cashboxCache keeps the answer of isVisibleInCashbox, where null means not yet computed.
     * setCashboxes and resetCashboxCache reset it.
     */
    private String cashboxes = "";
    private Boolean cashboxCache = null;

    private int bookingFocus = 0;

    private String scaleTare = "";

    public static final int[] BOOKING_FOCUS_RES_IDS = {
            R.string.txt_productBookingFocus_none,
            R.string.txt_productBookingFocus_quantity,
            R.string.txt_productBookingFocus_textAdd,
            R.string.txt_productBookingFocus_textReplace,
            R.string.txt_productBookingFocus_price,
            R.string.txt_productBookingFocus_memoTextAdd
    };


    /**
     * Builds a product that carries only its ID, with every other field at its default. fromCursor
     * and createProduct then fill the fields directly, without logging.
     */
    public Product(long id) {
        this.productId = id;
    }

    /**
     * Keeps the static caches in line with this product before handing over to the superclass.
     * updateCaches moves the product into or out of each cache, and markCachesDirty makes the next
     * sorted read re-sort, since updateCaches only appends.
     */
    @Override
    protected void markChanged() {
        updateCaches(this);
        markCachesDirty();
        super.markChanged();
    }

    /**
     * Duplicates the product under the new ID from createNew, which has already inserted a row.
     * Fields are copied directly, so the copy writes no entry for each field. Tiers are rebuilt
     * against the copy, and variants go through their text so the copy gets its own ProductVariant
     * objects. sortIndex+1 places the copy just after the original where groups sort by index.
     */
    public Product copy() {
        ProtocolEntry.logCopied(RecordType.PRODUCT, this.getId(), textShort);

        Product copy = Product.createNew();
        copy.productNumber = productNumber;
        copy.textShort = textShort;
        copy.textLong = textLong;
        copy.groupId = groupId;
        copy.sortIndex = sortIndex+1;
        copy.purchasePrice = purchasePrice;
        copy.salesPrice = salesPrice;
        copy.salesPrices2 = copySalesPrices(copy, this ,2);
        copy.salesPrices3 = copySalesPrices(copy, this, 3);
        copy.salesPrices4 = copySalesPrices(copy, this, 4);
        copy.depositPrice = depositPrice;
        copy.printVoucher = printVoucher;
        copy.printDepositVoucher = printDepositVoucher;
        copy.status = status;
        copy.taxPercentage = taxPercentage;
        copy.taxPercentage2 = taxPercentage2;
        copy.discountId = discountId;
        copy.bookingMethod = bookingMethod;
        copy.bookingFocus = bookingFocus;
        copy.imagePath = imagePath;
        copy.quantityUnit = quantityUnit;
        copy.memoText = memoText;
        copy.variants = parseVariants(getVariantsString());
        copy.alterSalesPrice = alterSalesPrice;
        copy.alterText = alterText;
        copy.alterMemoText = alterMemoText;
        copy.quantityDecimalPlaces = quantityDecimalPlaces;
        copy.rating = rating;
        copy.productType = productType;
        copy.balancesId = balancesId;
        copy.cashboxes = cashboxes;
        copy.scaleTare= scaleTare;
        copy.markChanged();
        return copy;
    }

    /**
     * Re-creates each tier of one level against the copy through createBulkPrice, so each tier is
     * logged and marks the copy changed. Any exception is logged and yields an empty list, so a
     * failure leaves that level of the copy without tiers instead of stopping the copy.
     */
    private static List copySalesPrices(Product copy, Product productToCopy, int i) {
        try {
            List copiedPrices = new ArrayList();
            for (BulkPrice bulkPrice : (List<BulkPrice>) productToCopy.getSalesPrices(i)) {
                copiedPrices.add(BulkPrice.createBulkPrice(bulkPrice.getQuantity(), bulkPrice.getPrice(), copy));
            }
            return copiedPrices;
        } catch (Exception e) {
            AppLog.debugThrowable("Product.copySalesPrice", e);
            return new ArrayList();
        }
    }

    /**
     * Picks the tier with the highest threshold not above the absolute quantity, so negative
     * quantities find the same tier. With tiers 0→2.5 and 10→2.0, quantity 12 or -12 gives 2.0 and
     * quantity 4 gives 2.5. Returns null when there are no tiers or every threshold is above the
     * quantity, so resolvePrice can fall back.
     */
    private static Double findBulkPrice(List prices, double quantity) {
        if (prices == null || prices.isEmpty()) {
            return null;
        }
        BulkPrice applicablePrice = null;
        for (Object bulkPriceObj : prices) {
            BulkPrice price = (BulkPrice) bulkPriceObj;
            if (Math.abs(quantity) >= price.getQuantity()) {
                // Because the comparison uses <=, the later of two tiers with equal thresholds
                // wins. Otherwise the order of the list does not change the result.
                if ((applicablePrice == null ? 0.0 : Math.abs(applicablePrice.getQuantity())) <= price.getQuantity()) {
                    applicablePrice = price;
                }
            }
        }
        Double result = null;
        if (applicablePrice != null) {
            result = applicablePrice.getPrice();
        }
        return result;
    }

    /**
     * Allocates the next ID inside the configured number range: one more than the highest ID in
     * range, or the range minimum if the range is empty. The sort index becomes 10 plus the
     * highest sort index in the range. In a range of 1000 to 1999 with a highest ID of 1005 and a
     * highest sort index of 40, this gives ID 1006 and sort index 50.
     */
    public static Product createNew() {
        int sortIndex = 10;
        final String[] maxColumns = new String[] { "MAX(ProductID)", "MAX(SortIndex)" };
        final Cursor c = DbOpenHelper.getDB().query(
                "Products",
                maxColumns,
                "ProductID>="+Setting.NUMBER_RANGE_MIN_ID.getLong()+ " AND "+"ProductID<="+Setting.NUMBER_RANGE_MAX_ID.getLong(),
                null,
                null,
                null,
                "ProductID DESC",
                "1");
        long newProductId = 1;
        if (c.moveToFirst()) {
            // no product in the number range yet -> start with the minimum ID
            if(c.getLong(0) == 0) {
                newProductId = Setting.NUMBER_RANGE_MIN_ID.getLong();
            }
            else {
                newProductId = c.getLong(0) + 1;
                // This runs only when the range already holds products. For an empty range the
                // sort index stays 10.
                sortIndex += c.getInt(1);
            }
        }
        // und Cursor wieder schliessen, um Resourcen freizugeben
        c.close();

        return createProduct(newProductId, ContextManager.getString(R.string.lbl_new), sortIndex);
    }

    /**
     * Inserts a minimal row first, holding the ID, short text, sort index and default unit, then
     * builds the matching product and adds it to the master list. A non-positive ID returns the
     * shared NULL_PRODUCT and changes nothing. markChanged runs before the product is in products,
     * but updateCaches already puts it into the caches.
     */
    public static Product createProduct(final long newProductId, final String label, final int sortIndex) {
        if(newProductId <= 0) {
            return NULL_PRODUCT;
        }
        final ContentValues cv = new ContentValues();
        cv.put("ProductID", newProductId);
        cv.put("ProductTextShort", label);
        cv.put("SortIndex", sortIndex);
        cv.put("QuantityUnit", ContextManager.getString(R.string.lbl_quantityUnitDefault));
        DbOpenHelper.getDB().insert("Products", null, cv);

        final Product newProduct = new Product(newProductId);
        newProduct.textShort = label == null ? "" : label;
        newProduct.sortIndex = sortIndex;
        newProduct.quantityUnit = ContextManager.getString(R.string.lbl_quantityUnitDefault);
        newProduct.markChanged();

        synchronized (listLock){
            products.add(newProduct);
        }

        ProtocolEntry.logCreated(RecordType.PRODUCT, newProductId, newProduct.textShort);

        return newProduct;
    }

    /**
     * Maps the current cursor row to a product by the positions in PRODUCT_COLUMNS. Values go
     * straight into the fields, so loading logs nothing and marks nothing changed. Positions 20
     * and 21, the change timestamp and flag, are read last into the change state.
     */
    private static Product fromCursor(Cursor c) {
        Product p = new Product(c.getLong(0));
        p.productNumber = Objects.requireNonNullElse(c.getString(1), "");
        p.productNumbers = null;
        p.textShort = Objects.requireNonNullElse(c.getString(2), "");
        p.textLong = Objects.requireNonNullElse(c.getString(3), "");
        p.groupId = c.getLong(4);
        p.sortIndex = c.getInt(5);
        p.purchasePrice = c.getDouble(6);
        p.salesPrice = c.getDouble(7);
        p.salesPrices2 = p.parseSalesPrices(c.getString(8));
        p.salesPrices3 = p.parseSalesPrices(c.getString(9));
        p.salesPrices4 = p.parseSalesPrices(c.getString(10));
        p.depositPrice = c.getDouble(11);
        // A boolean column counts any non-zero value as true, including the -1 that saveToDatabase
        // writes for the two voucher flags.
        p.printVoucher = c.getInt(12) != 0;
        p.printDepositVoucher = c.getInt(13) != 0;
        p.status = ObjectStatus.fromCode(c.getInt(14));
        p.taxPercentage = c.getDouble(15);
        p.discountId = c.getLong(16);
        p.taxPercentage2 = c.getDouble(17);
        p.bookingMethod = c.getInt(18);
        // ProductImagePath, QuantityUnit and Cashboxes are read without IFNULL. A null image path
        // or unit becomes empty here; isVisibleInCashbox treats null cashboxes as empty.
        p.imagePath = Objects.requireNonNullElse(c.getString(19), "");
        p.quantityUnit = Objects.requireNonNullElse(c.getString(22), "");
        p.memoText = Objects.requireNonNullElse(c.getString(23), "");
        p.variants = parseVariants(c.getString(24));
        p.alterSalesPrice = c.getInt(25) != 0;
        p.alterText = c.getInt(26) != 0;
        p.alterMemoText = c.getInt(27) != 0;
        p.quantityDecimalPlaces = c.getInt(28);
        p.rating = c.getInt(29);
        p.productType = ProductType.fromCode(c.getInt(30));
        // Balances is read as text and parsed with a default of -1, so a null or unparsable value
        // gives -1.
        p.balancesId = Utility.parseLongOrDefault(c.getString(31),-1L);
        p.cashboxes = c.getString(32);
        p.alterQuantity = c.getInt(33) != 0;
        p.bookingFocus = c.getInt(34);
        p.scaleTare= Objects.requireNonNullElse(c.getString(35), "");

        // get timestamps from db-cursor
        ChangeState syncState = new ChangeState(c.getInt(21), Utility.parseUtcDateTime(c.getString(20)));
        // write timestamps to product
        p.state.set(syncState);

        return p;
    }

    /**
     * Level 1 is the flat salesPrice, and levels 2 to 4 search their tiers. When nothing matches,
     * the method retries once with the default price level, and isDefaultCall stops any further
     * retry. If the retry fails too, salesPrice is used only while price level 1 is active, and
     * 0.0 otherwise.
     */
    private double resolvePrice(int groupIndex, double quantity, boolean isDefaultCall) {
        Double resolveSalesPrice;
        switch (groupIndex) {
            case 1:
                resolveSalesPrice = salesPrice;
                break;
            case 2:
                resolveSalesPrice = findBulkPrice(salesPrices2, quantity);
                break;
            case 3:
                resolveSalesPrice = findBulkPrice(salesPrices3, quantity);
                break;
            case 4:
                resolveSalesPrice = findBulkPrice(salesPrices4, quantity);
                break;
            default:
                resolveSalesPrice = null;
                break;
        }
        if (resolveSalesPrice != null) {
            return resolveSalesPrice;
        }
        if (!isDefaultCall) {
            // Trace: level 3 has no tiers, the default level 2 only has tiers from 10, and the
            // quantity is 4. Both lookups return null, so the result is salesPrice or 0.0. If the
            // default level is 1, this call always returns salesPrice.
            return resolvePrice(PriceLevel.getDefault().getLevel(), quantity, true);
        }
        return PriceLevel.getByLevel(1).getStatus() == ObjectStatus.ACTIVE ? salesPrice : 0.0;
    }

    /**
     * Caps the number of products at 5000 when the license edition feature level is 3. Any other
     * level leaves it at Integer.MAX_VALUE.
     */
    public static int getMaxProductCount() {
        return LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3 ? 5000 : Integer.MAX_VALUE;
    }

    /**
     * Drops the loaded products and every cache, so the next ensureLoaded reloads from the table.
     * Pending change-tracked work is flushed before anything is cleared, and the clearing happens
     * inside listLock.
     */
    public static void clearAll() {
        ChangeTrackedEntity.flushPending();
        synchronized (listLock){
            products.clear();
            clearCaches();
            loaded = false;
        }
    }

    /**
     * Deletes every row, then empties the list and the caches, all inside listLock, and resets
     * loaded. One protocol entry with ID -1 records the deletion.
     */
    public static void deleteAll(){
        synchronized (listLock){
            DbOpenHelper.getDB().execSQL("DELETE FROM Products");

            products.clear();
            clearCaches();
            loaded = false;
        }

        ProtocolEntry.insert3(RecordType.PRODUCT, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
    }
    /**
     * Returned instead of null by getById and by createProduct, so callers can always call methods
     * on the result. Its ID is -1.
     */
    private static final Product NULL_PRODUCT = new Product(-1L);
    /**
     * cacheLock guards the derived caches: productsById holds every loaded product, productsSorted
     * each non-deleted one, and visibleProducts those shown in this cashbox. productsByGroup and
     * productsByGroupAll hold the visible and the non-deleted products of each group. topRated
     * holds ratings 1 to 5, highRated ratings above 5, and quantityUnits the distinct units. A
     * dirty flag means its list must be re-sorted before it is handed out.
     */
    private static final Object cacheLock = new Object();
    private static final List EMPTY_LIST = new ArrayList();
    private static final Map productsById = new HashMap<>();
    private static final List productsSorted = new ArrayList();
    private static boolean allSortDirty = false;
    private static final List visibleProducts = new ArrayList();
    private static boolean visibleDirty = false;
    private static final Map productsByGroup = new HashMap<>();
    private static boolean groupDirty = false;
    private static final List topRated = new ArrayList();
    private static boolean topRatedDirty = false;
    private static final List highRated = new ArrayList();
    private static boolean highRatedDirty = false;
    private static final List quantityUnits = new ArrayList();
    private static final Map productsByGroupAll = new HashMap<>();
    private static boolean groupAllDirty = false;

    /**
     * Orders products by group sort index, then by group ID, then by the display mode of their
     * shared group. Ties inside a mode fall back to the case-insensitive short text.
     */
    private static class ProductComparator implements Comparator{

        @Override
        public int compare(Object o1, Object o2){
            return compareProducts((Product)o1, (Product)o2);
        }
        public int compareProducts(Product product1, Product product2){
            if(product1.getProductGroup().getSortIndex() < product2.getProductGroup().getSortIndex()){
                return -1;
            }else if(product1.getProductGroup().getSortIndex() > product2.getProductGroup().getSortIndex()){
                return 1;
            }else if(product1.getProductGroup().getId() < product2.getProductGroup().getId()){
                return -1;
            }else if(product1.getProductGroup().getId() > product2.getProductGroup().getId()){
                return 1;
            }else{

                // display mode of the group: 1 by text, 2 by product number, 3 by rating, otherwise by sort index
                int returnValue;
                switch(product1.getProductGroup().getDisplayMode()) {

                    case 1:
                        returnValue = product1.getTextShort().compareToIgnoreCase(product2.getTextShort());
                        break;

                    case 2:
                        // In mode 2 a product that has a number sorts before one without, whatever
                        // their texts are. Products whose numbers are equal then order by short
                        // text.
                        if(product1.getProductNumber().length() > 0 && product2.getProductNumber().length() == 0){
                            return -1;
                        }else if(product1.getProductNumber().length() == 0 && product2.getProductNumber().length() > 0){
                            return +1;
                        }
                        returnValue = product1.getProductNumber().compareToIgnoreCase(product2.getProductNumber());
                        if(returnValue != 0){
                            return returnValue;
                        }else{
                            returnValue = product1.getTextShort().compareToIgnoreCase(product2.getTextShort());
                        }
                        break;

                    case 3:
                        if(product1.getRating() > product2.getRating()) {
                            return -1;
                        }
                        else if(product1.getRating() < product2.getRating()){
                            return +1;
                        }else{
                            returnValue = product1.getTextShort().compareToIgnoreCase(product2.getTextShort());
                        }
                        break;

                    default:
                        if(product1.getSortIndex() < product2.getSortIndex()){
                            return -1;
                        }else if(product1.getSortIndex() > product2.getSortIndex()){
                            return 1;
                        }else{
                            returnValue = product1.getTextShort().compareToIgnoreCase(product2.getTextShort());
                        }

                }
                return returnValue;
            }
        }
    }

    /**
     * Sorts by rating, highest first, then by short text with case mattering. Ratings 3, 5 and 3
     * come out as the 5 first, then the two 3s in text order.
     */
    private static class RatingComparator implements Comparator{
        @Override
        public int compare(Object o1, Object o2){
            return compareByRating((Product)o1, (Product)o2);
        }

        public int compareByRating(Product product1, Product product2){
            if (product1.getRating() > product2.getRating()) {
                return -1;
            } else if (product1.getRating() < product2.getRating()) {
                return +1;
            } else {
                return product1.getTextShort().compareTo(product2.getTextShort());
            }
        }
    }
    /**
     * Empties every cache under cacheLock. The dirty flags keep their values.
     */
    private static void clearCaches() {
        synchronized (cacheLock){
            productsById.clear();
            productsSorted.clear();
            visibleProducts.clear();
            productsByGroup.clear();
            topRated.clear();
            highRated.clear();
            quantityUnits.clear();
            productsByGroupAll.clear();
        }
    }

    /**
     * Recomputes every cache from a snapshot of the master list. The snapshot is taken under
     * listLock, which is released before cacheLock is taken. Visible products exclude invisible
     * products, invisible or deleted groups, and anything hidden for this cashbox by the product
     * or its group.
     */
    private static void rebuildCaches() {
        final List<Product> copyList;
        synchronized (listLock){
            copyList = new ArrayList<Product>(products);
        }
        synchronized (cacheLock){
            productsById.clear();
            for(Product product: copyList){
                productsById.put(product.productId, product);
            }
            productsSorted.clear();
            for(Product product: copyList){
                if(product.status == ObjectStatus.DELETED){
                    continue;
                }
                productsSorted.add(product);
            }

            Collections.sort(productsSorted, new ProductComparator());

            visibleProducts.clear();
                for(Object p : productsSorted){
                    Product product = (Product) p;
                    final ProductGroup group = product.getProductGroup();
                    if ((product.status == ObjectStatus.INVISIBLE) || (group.getStatus() == ObjectStatus.INVISIBLE) ||
                            (group.getStatus() == ObjectStatus.DELETED)) {
                        continue;
                    }
                    if(!product.isVisibleInCashbox()){
                        continue;
                    }
                    if(!group.isVisibleInCashbox()){
                        continue;
                    }
                    visibleProducts.add(product);
                }
            Collections.sort(visibleProducts, new ProductComparator());
            productsByGroup.clear();
            for(Object p : visibleProducts){
                Product product = (Product) p;
                // The group lists are filled from the already sorted visible list, so each one
                // comes out in ProductComparator order without sorting it again.
                ArrayList l = (ArrayList) productsByGroup.get(product.getProductGroup());
                if(l == null) {
                    l = new ArrayList();
                    productsByGroup.put(product.getProductGroup(),l);
                }
                l.add(product);
            }

            topRated.clear();
                for(Object p : visibleProducts) {
                    Product product = (Product) p;
                    // Ratings 1 to 5 go to topRated and anything above 5 to highRated. A rating of
                    // 0 or below lands in neither.
                    if (product.rating > 0 && product.rating <= 5){
                        topRated.add(product);
                    }
                }
            if(topRated.size()>0) {
                Collections.sort(topRated, new RatingComparator());
            }

            highRated.clear();
                for(Object p : visibleProducts) {
                    Product product = (Product) p;
                    if (product.rating > 5){
                        highRated.add(product);
                    }
                }
            if(highRated.size()>0) {
                Collections.sort(highRated, new RatingComparator());
            }

            quantityUnits.clear();
            for(Object p : productsSorted){
                Product product = (Product) p;
                // Units come from all non-deleted products, invisible ones included, and an empty
                // unit is replaced by the default label.
                if(!quantityUnits.contains(product.getQuantityUnitOrDefault())){
                    quantityUnits.add(product.getQuantityUnitOrDefault());
                }
            }
            Collections.sort(quantityUnits);

            productsByGroupAll.clear();
            for(Object p : productsSorted){
                Product product = (Product) p;
                ArrayList l = (ArrayList) productsByGroupAll.get(product.getProductGroup());
                if(l == null) {
                    l = new ArrayList();
                    productsByGroupAll.put(product.getProductGroup(),l);
                }
                l.add(product);
            }
        }
    }


    /**
     * Only sets the flags; the getters re-sort each list when it is next read. markChanged calls
     * this after updateCaches, whose appends can break the order.
     */
    public static void markCachesDirty(){
        synchronized (cacheLock){
            allSortDirty = true;
            visibleDirty = true;
            groupDirty = true;
            topRatedDirty = true;
            highRatedDirty = true;
            groupAllDirty = true;
        }
    }

    /**
     * Inserts the changed product into the caches where it belongs and removes it where it no longer belongs.
     **/
    public static void updateCaches(final Product product){

      // Applies the same visibility and rating rules as rebuildCaches to one product, but appends
      // instead of sorting. markCachesDirty leaves the ordering to the getters. The product is
      // first put into the lists of its current group, then removed from every group list whose
      // key ID differs from its groupId, which handles a change of group.
      synchronized (cacheLock){
          // productsById only gains entries here, so a product deleted by status can still be
          // found by getById until the next rebuild.
          if (!productsById.containsKey(product.productId)) {
              productsById.put(product.productId, product);
          }

          if(product.status != ObjectStatus.DELETED) {
              if (!productsSorted.contains(product)) {
                  productsSorted.add(product);
              }
          }else{
              productsSorted.remove(product);
          }

          final ProductGroup group = product.getProductGroup();
          if ((product.status != ObjectStatus.INVISIBLE) && (product.status != ObjectStatus.DELETED) &&
                  (group.getStatus() != ObjectStatus.INVISIBLE) && (group.getStatus() != ObjectStatus.DELETED) &&
                  product.isVisibleInCashbox()  && group.isVisibleInCashbox()) {
              if (!visibleProducts.contains(product)) {
                  visibleProducts.add(product);
              }
          }else{
              visibleProducts.remove(product);
          }

          // in, or remove from current group := make visible or invisible
          final boolean visible = visibleProducts.contains(product);
          ArrayList l = (ArrayList) productsByGroup.get(product.getProductGroup());
          if(l == null) {
              l = new ArrayList();
              productsByGroup.put(product.getProductGroup(),l);
          }
          if(visible) {
              if(!l.contains(product)) {
                  l.add(product);
              }
          }else{
              l.remove(product);
          }

          // remove from all other groups
          for(Map.Entry entry: (Set<Map.Entry>) productsByGroup.entrySet()){
              ProductGroup pgKey = (ProductGroup) entry.getKey();
              ArrayList pgList;
              // Group keys are compared by ID with groupId instead of by identity, so the list of
              // the current group is left alone whichever instance keys it.
              if(pgKey.getId() != product.groupId){
                  pgList = (ArrayList) entry.getValue();
                  pgList.remove(product);
              }
          }


          if( visibleProducts.contains(product) && product.rating > 0 && product.rating <= 5){
              if(!topRated.contains(product)) {
                  topRated.add(product);
              }
          }else{
              topRated.remove(product);
          }
          if( visibleProducts.contains(product) && product.rating > 5) {
              if(!highRated.contains(product)) {
                  highRated.add(product);
              }
          }else{
              highRated.remove(product);
          }

          if(!quantityUnits.contains(product.getQuantityUnitOrDefault())){
              quantityUnits.add(product.getQuantityUnitOrDefault());
          }
          // Units are only added here, never removed: a unit no product uses any more stays until
          // the next rebuild. The list has no dirty flag, so it is sorted at once.
          Collections.sort(quantityUnits);

          // all other groups including the current
          final boolean b = productsSorted.contains(product);
          l = (ArrayList) productsByGroupAll.get(product.getProductGroup());
          if(l == null) {
              l = new ArrayList();
              productsByGroupAll.put(product.getProductGroup(),l);
          }
          if(b) {
              if(!l.contains(product)) {
                  l.add(product);
              }
          }else{
              l.remove(product);
          }

          // remove from all other groups all
          for(Map.Entry entry: (Set<Map.Entry>) productsByGroupAll.entrySet()){
              ProductGroup pgKey = (ProductGroup)entry.getKey();
              ArrayList pgList;
              if(pgKey.getId() != product.groupId) {
                  pgList = (ArrayList) entry.getValue();
                  pgList.remove(product);
              }
          }
      }
    }

    /**
     * Loads first if needed. An unknown ID returns NULL_PRODUCT instead of null.
     */
    public static Product getById(long productId){
        ensureLoaded();
        synchronized (cacheLock){
            Product p = (Product) productsById.get(productId);
            if (p == null) {
                return NULL_PRODUCT;
            }
            return p;
        }
    }

    /**
     * Returns a fresh copy of the master list, deleted products included, so callers can change it
     * without touching the cache.
     */
    public static List getAll() {
        ensureLoaded();
        synchronized (listLock){
            return new ArrayList(products);
        }
    }

    /**
     * Filters the non-deleted products by type in the current order of productsSorted. Unlike
     * getSortedProducts, it does not re-sort first when the flag is set.
     */
    public static List<Product> getByProductType(ProductType productType) {
        ensureLoaded();
        final List result = new ArrayList();
        synchronized (cacheLock){
            for(Object o : productsSorted){
                final Product product = (Product) o;
                if(product.getProductType() == productType){
                    result.add(product);
                }
            }
        }
        return result;
    }

    public static int getVisibleCount() {
        ensureLoaded();
        synchronized (cacheLock){
            return visibleProducts.size();
        }
    }

    /**
     * Re-sorts only when markCachesDirty has set the flag, then returns a copy, so later cache
     * edits never show in the caller's list.
     */
    public static List getSortedProducts() {
        ensureLoaded();
        final List result;
        synchronized (cacheLock){
            if(allSortDirty){
                Collections.sort(productsSorted, new ProductComparator());
                allSortDirty = false;
            }
            result = new ArrayList(productsSorted);
        }
        return result;
    }

    public static List getVisibleSorted() {
        ensureLoaded();
        final List result;
        synchronized (cacheLock) {
            if (visibleDirty) {
                Collections.sort(visibleProducts, new ProductComparator());
                visibleDirty = false;
            }
            result = new ArrayList(visibleProducts);
        }
        return result;
    }

    /**
     * Returns the cached list of the group itself, not a copy, after re-sorting all group lists if
     * they are flagged. The group is a map key, so the lookup depends on ProductGroup equality
     * matching the instances from getProductGroup. A null group, or one without visible products,
     * gives the shared EMPTY_LIST.
     */
    public static List getByGroup(ProductGroup group) {
        if (group == null) {
            return EMPTY_LIST;
        }
        ensureLoaded();
        synchronized (cacheLock){
            if(groupDirty){
                for(Object v : productsByGroup.values()){
                    ArrayList l = (ArrayList) v;
                    Collections.sort(l, new ProductComparator());
                }
                groupDirty = false;
            }
            List list = (List) productsByGroup.get(group);
            return list == null ? EMPTY_LIST : list;
        }
    }
    /**
     * Works like getByGroup over all non-deleted products of the group, visible or not. Here
     * ensureLoaded runs before the null check.
     */
    public static List getAllByGroup(ProductGroup group) {
        ensureLoaded();
        if (group == null) {
            return EMPTY_LIST;
        }
        synchronized (cacheLock){
            if(groupAllDirty){
                for(Object v : productsByGroupAll.values()){
                    ArrayList l = (ArrayList) v;
                    Collections.sort(l, new ProductComparator());
                }
                groupAllDirty = false;
            }
            List list = (List) productsByGroupAll.get(group);
            return list == null ? EMPTY_LIST : list;
        }
    }

    /**
     * Terms starting with "-" exclude the products they match, all other terms must match.
     */
    public static List search(String searchText, boolean all) {
        // Matching is case-insensitive over the fields switched on in settings. Terms come from
        // splitting the trimmed text on single spaces, and each plain term must match some enabled
        // field. A term that starts with "-" drops any product in which an enabled field contains
        // the rest of the term, and a bare "-" is ignored. So "cola -zero" keeps "Cola" but drops
        // "Cola Zero". An empty search returns the visible list unchanged.
        List result = new ArrayList();
        if(searchText == null || searchText.length() <= 0){
            return getVisibleSorted();
        }else{
            searchText = searchText.toLowerCase().trim();
            final String[] pieces = searchText.split(" ");
            final boolean numOnly = Setting.SEARCH_BY_PRODUCT_NUMBER.getBoolean();
            final boolean numOnlyExactly = Setting.SEARCH_BY_PRODUCT_NUMBER_EXACTLY.getBoolean();
            final boolean textShort = Setting.SEARCH_BY_PRODUCT_TEXTSHORT.getBoolean();
            final boolean textLong = Setting.SEARCH_BY_PRODUCT_TEXTLONG.getBoolean();
            final boolean memo = Setting.SEARCH_BY_PRODUCT_MEMOTEXT.getBoolean();
            final boolean price = Setting.SEARCH_BY_PRODUCT_SALESPRICE.getBoolean();
            final List products = all ? getSortedProducts() : getVisibleSorted();
            productLoop:
            for (Object o : products) {
                final Product product = (Product) o;
                if (pieces.length > 0) {
                    for (String piece : pieces) {
                        if (piece.startsWith("-")) {
                            String subPiece = piece.substring(1);
                            if (subPiece.length() <= 0) {
                                continue;
                            }
                            if ((textShort && product.textShort.toLowerCase().contains(subPiece))
                                || (textLong && product.textLong.toLowerCase().contains(subPiece))
                                || (memo && product.memoText.toLowerCase().contains(subPiece))
                                || (numOnly && product.matchesSearch(subPiece, numOnlyExactly))) {
                                continue productLoop;
                            }
                            // Price terms match as a prefix of the default-level price for
                            // quantity 0, formatted with up to six decimals. This test runs
                            // separately after the text fields.
                            if(price && Utility.formatRounded(product.getPrice(PriceLevel.getDefault().getLevel(), 0.0), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT).startsWith(subPiece)){
                                continue productLoop;
                            }
                        } else if (!(textShort && product.getTextShort().toLowerCase().contains(piece))
                         && !(textLong && product.getTextLong().toLowerCase().contains(piece))
                         && !(memo && product.getMemoText().toLowerCase().contains(piece))
                         && !(numOnly && product.matchesSearch(piece, numOnlyExactly))
                         && !(price && Utility.formatRounded(product.getPrice(PriceLevel.getDefault().getLevel(), 0.0), 6, Utility.UP_TO_SIX_DECIMAL_FORMAT).startsWith(piece))) {
                            continue productLoop;
                        }
                    }
                    result.add(product);
                }
            }
        }
        return result;
    }

    /**
     * Returns a copy of the visible products rated 1 to 5, best first. It re-sorts when the flag
     * is set and the list is not empty.
     */
    public static List getTopRated() {
        ensureLoaded();
        final List topRatedClone;
        synchronized (cacheLock){
            if(topRatedDirty){
                if(topRated.size()>0) {
                    Collections.sort(topRated, new RatingComparator());
                    topRatedDirty = false;
                }
            }
            topRatedClone = new ArrayList(topRated);
        }
        return topRatedClone;
    }

    public static List getHighRated() {
        ensureLoaded();
        final List highRatedClone;
        synchronized (cacheLock){
            if(highRatedDirty){
                if(highRated.size()>0) {
                    Collections.sort(highRated, new RatingComparator());
                    highRatedDirty = false;
                }
            }
            highRatedClone = new ArrayList(highRated);
        }
        return highRatedClone;
    }

    /**
     * Adds "g" and "kg" after the sorted cached units when a scale driver is configured, so
     * weighed units are offered even if no product uses them yet.
     */
    public static List getScaleUnits() {
        final List result;
        synchronized (cacheLock){
            result = new ArrayList(quantityUnits);
        }
        if(ScaleManager.isDriverConfigured()) {
            if (!result.contains("g")) {
                result.add("g");
            }
            if (!result.contains("kg")) {
                result.add("kg");
            }
        }
        return result;
    }

    /**
     * Collects the distinct tax rates of non-deleted products in the order first seen. Second
     * rates are collected only when the alternative tax mode is not 0. The values are boxed
     * Doubles, so contains compares them by equals, and two products at 19.0 add it once.
     */
    public static List getTaxRates() {
        final List result = new ArrayList();
        final List products = getSortedProducts();
        boolean isTaxAlternativeEnabled = TaxModes.getTaxAlternativeMode() != 0;
        for (Object o : products){
            final Product product = (Product) o;
            if (!result.contains(product.getTaxPercentage())) {
                result.add(product.getTaxPercentage());
            }
            if (!result.contains(product.getTaxPercentage2()) && isTaxAlternativeEnabled) {
                result.add(product.getTaxPercentage2());
            }

        }
        return result;
    }

    /**
     * Makes every product recompute its cashbox visibility on next use. This is needed whenever
     * Setting.CASHBOX_NAME changes, because the cached answer was compared against it. The caches
     * themselves are not rebuilt here.
     */
    public static void resetCashboxCache() {
        synchronized (listLock){
            for(Object o : products) {
                final Product product = (Product) o;
                product.cashboxCache = null;
            }
        }
    }

    /**
     * A text without a newline is one price at quantity 0, such as "2.5". Otherwise each line is
     * "price;quantity", so "2.5\n2.0;10" gives the tiers (0, 2.5) and (10, 2.0). Values the parser
     * rejects become 0 through the default passed in. Tiers are created transient, so parsing
     * neither logs nor marks the product changed.
     */
    private List parseSalesPrices(String text) {
        List result = new ArrayList();

        if(text == null || text.isEmpty()) {
            return result;
        }

        // a single line holds only the price
        if(!text.contains("\n")) {
            try {
                result.add(BulkPrice.createTransient(
                        0.0,
                        Utility.parseDoubleOrDefault(text, Double.valueOf(0)).doubleValue(),
                        this
                ));
            } catch (Exception e){
                AppLog.errorTagged("Speedy","parseDBStringToSalesPrices: failed to parse dbString to double: "+ text);
            }
            return result;
        }

        // The trailing newline written by getSalesPriceText adds no extra line, because
        // String.split drops trailing empty strings.
        for (String line : text.split("\n")) {
            String[] elements = line.split(";");

            // a line of separators only splits into an empty array
            if(elements.length == 0) {
                continue;
            }

            try {
                // A line without ";" has no quantity field, so it becomes a base tier at quantity
                // 0.
                double quantity = Utility.parseDoubleOrDefault(elements.length > 1 ? elements[1] : null, Double.valueOf(0)).doubleValue();

                double price = Utility.parseDoubleOrDefault(elements[0], Double.valueOf(0)).doubleValue();

                BulkPrice bulkPrice = BulkPrice.createTransient(
                        quantity,
                        price,
                        this
                );
                result.add(bulkPrice);

            } catch (Exception e){
                AppLog.errorTagged("Speedy","Product.parseDBStringToSalesPrices: failed to parse line '"+ line+"' "+e.getClass()+" "+e.getMessage()+" for product '"+this.getTextShort() +"', ID "+this.getId());
            }
        }
        return result;
    }

    public int getRating() {
        return this.rating;
    }

    /**
     * Parses with Super CSV using the north-European Excel preference, with semicolons as
     * separators and double quotes around fields, giving one variant per record. Fields that are
     * missing keep the ProductVariant defaults. Any exception stops parsing and returns the
     * variants read so far. "\"Large\";1.5;2" gives a variant named Large with factor 1.5 and sort
     * order 2.
     */
    private static List parseVariants(String variants){
        List result = new ArrayList();
        if(variants != null && variants.length() > 0) {
            try (CsvListReader csvReader = new CsvListReader(new StringReader(variants), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
                List line;
                while((line = csvReader.read()) != null) {
                    ProductVariant variant = new ProductVariant();

                    if(line.size() > 0) {
                        String name = (String) line.get(0);
                        if(name == null) {
                            name = "";
                        }
                        variant.name = name;
                    }

                    if(line.size() > 1) {
                        double factor = Utility.parseDoubleOrDefault((String) line.get(1), 0.0);
                        variant.factor = factor;
                    }

                    if(line.size() > 2) {
                        int sortIndex = Utility.parseIntOrDefault((String) line.get(2), -1);
                        variant.sortOrder = sortIndex;
                    }

                    if(line.size() > 3) {
                        boolean printOnVoucher = Utility.isTrueValue((String) line.get(3));
                        variant.printOnVoucher = printOnVoucher;
                    }

                    if(line.size() > 4) {
                        boolean printOnDepositVoucher = Utility.isTrueValue((String) line.get(4));
                        variant.printOnDepositVoucher = printOnDepositVoucher;
                    }
                    if(line.size() > 5) {
                        String color = (String) line.get(5);
                        if(color == null) {
                            color = "";
                        }
                        variant.color = color;
                    }
                    // An empty cell is read as null and keeps the default enabled state. The
                    // trailing semicolon written by getVariantsString adds an eighth field, which
                    // is ignored.
                    if(line.size() > 6) {
                        String enabledString = (String) line.get(6);
                        if(enabledString != null) {
                            boolean enable = Utility.isTrueValue(enabledString);
                            variant.enabled = enable;
                        }
                    }
                    result.add(variant);
                }
            } catch (Exception e){
                AppLog.errorThrowable("Product.parseProductVariantListStringInternal: parsing variant string '" + variants + "' failed.", e);
            }
        }
        return result;
    }

    /**
     * The parsed list always holds new objects. setVariants therefore logs and marks the product
     * changed whenever the list is not empty, even if the text matches the current variants.
     */
    public void setVariantsFromString(String variantsString) {
        final List temp = parseVariants(variantsString);
        setVariants(temp);
    }


    /**
     * Loads every row once, holding listLock throughout. clearAll empties the state, fromCursor
     * maps each row, rebuildCaches derives the caches, and loaded is set last. getById and the
     * list getters call this first, so the first read after clearAll or deleteAll reloads. Other
     * callers wait on the lock instead of loading a second time.
     */
    public static void ensureLoaded()
    {
        synchronized (listLock){
            if(!loaded){
                clearAll();
                Cursor c = DbOpenHelper.getDB().query("Products", PRODUCT_COLUMNS, null, null, null, null, null);
                boolean productExists = c.moveToFirst();
                if (productExists) {
                    while (!c.isAfterLast()) {
                        Product p = fromCursor(c);
                        products.add(p);
                        c.moveToNext();
                    }
                }
                c.close();
                rebuildCaches();
                loaded = true;
            }
        }
    }

    @Override
    public long getId() {
        return productId;
    }

    @Override
    public RecordType getEntityType() {
        return RecordType.PRODUCT;
    }

    public long getGroupId() {
        return this.groupId;
    }

    /**
     * With a scale driver, "g" quantities use the integer format and "kg" three decimals. Any
     * other unit, or no driver, gets up to six decimals, which matches getQuantityDecimalPlaces.
     */
    public DecimalFormat getDecimalFormat() {
        if(ScaleManager.isDriverConfigured()) {
            switch (quantityUnit) {
                case "g":
                    return Utility.INTEGER_FORMAT;
                case "kg":
                    return Utility.THREE_DECIMAL_FORMAT;
            }
        }
        return Utility.UP_TO_SIX_DECIMAL_FORMAT;
    }

    public String getTextShort() {
        return textShort == null ? "" : textShort;
    }

    public String getTextLong() {
        return textLong == null ? "" : textLong;
    }

    public String getProductNumber() {
        return Objects.requireNonNullElse(productNumber, "");
    }

    /**
     * Splits the trimmed product number on newlines once and caches the result, so "123\n456"
     * gives ["123", "456"]. An empty number leaves null, which matchesSearch checks for.
     */
    public String[] getProductNumberLines() {
        if(productNumbers == null && productNumber != null && productNumber.length()>0) {
            productNumbers = productNumber.trim().split("\n");
        }
        return productNumbers;
    }

    @Override
    public String[] getLabels() {
        return new String[]{getTextShort(), getProductNumber()};
    }

    @Override
    public String getLabel() {
        return getTextShort();
    }

    /**
     * Checks each line of the product number. A line that contains "*" is a pattern matched by
     * Utility.wildcardMatch in either mode. Any other line needs a case-insensitive equal match in
     * exact mode, or must start with the search text, ignoring case, in prefix mode. So "12"
     * matches the line "1234" only in prefix mode.
     */
    public boolean matchesSearch(String searchText, boolean numOnlyExactly) {
        if (searchText == null) return false;
        if(searchText.length() == 0) return false;

        String[] lines = getProductNumberLines();
        if (lines == null) return false;

        for (String text : lines) {
            if (text.contains("*")) {
                if (Utility.wildcardMatch(searchText, text)) {
                    return true;
                }
            } else {
                if (numOnlyExactly && text.equalsIgnoreCase(searchText)) {
                    return true;
                }
                if (numOnlyExactly) {
                    continue;
                }
                if (text.regionMatches(true, 0, searchText, 0, searchText.length())) {
                    return true;
                }
            }
        }
        return false;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public double getDepositPrice() {
        return depositPrice;
    }

    /**
     * Returns the tier list of the level itself, not a copy. Any level other than 3 or 4 yields
     * the level-2 list.
     */
    public List getSalesPrices(int priceLevel) {
        switch (priceLevel){
            case 1:
                return salesPrices2;
            case 2:
                return salesPrices2;
            case 3:
                return salesPrices3;
            case 4:
                return salesPrices4;
        }

        return salesPrices2;
    }

    /**
     * Produces the text parseSalesPrices reads back: no tiers give "", one tier at quantity 0 gives
     * its price alone, and otherwise one line per tier with a trailing "\n". Example: (0, 2.5) and (10,
     * 2.0) give "2.5\n2.0;10.0\n".
     */
    public String getSalesPriceText(int priceLevel) {

        List bulkPrices = getSalesPrices(priceLevel);

        // Wenn leer, dann leerer String
        if(bulkPrices.size() == 0) {
            return "";
        }

        // Bei einem Eintrag mit Menge 0: nur der Preis
        else if(bulkPrices.size() == 1 && ((BulkPrice) bulkPrices.get(0)).getQuantity() == 0) {
            return ((BulkPrice) bulkPrices.get(0)).getPriceText();
        }

        // Bei mehreren als Liste von BulkPrices
        StringBuilder sb = new StringBuilder();
        for(Object bulkPrice : bulkPrices){
            sb.append(bulkPrice.toString()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Every type except coupons and customer credits gets the stored method unchanged. A coupon
     * stored with method 1 reports 2.
     */
    public int getBookingMethod() {
        switch (this.getProductType()){
            case PRODUCT_STANDARD:
            case PRODUCT_WITH_WAREHOUSE:
                break;
            case COUPON:
            case CUSTOMER_CREDIT:
                // coupons and credits only keep booking methods 0 and 2
                if(this.bookingMethod == 0 || this.bookingMethod == 2) {
                    break;
                }
                return 2;
        }
        return this.bookingMethod;
    }

    public int getBookingFocus() {
        return bookingFocus;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getImagePath() {
        return Objects.requireNonNullElse(imagePath, "");
    }

    public ObjectStatus getStatus() {
        return status;
    }

    public boolean isPrintVoucher() {
        return printVoucher;
    }

    public boolean isPrintDepositVoucher() {
        return printDepositVoucher;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public double getTaxPercentage2() {
        return taxPercentage2;
    }

    public ProductGroup getProductGroup() {
        return ProductGroup.findById(groupId);
    }

    /**
     * Uses getDiscountId instead of the field, so coupons and credits always take the -2 branch
     * and never inherit the group discount. Other IDs are looked up through getDiscount.
     */
    public Discount getEffectiveDiscount() {
        if(getDiscountId() == -2) {
            return Discount.findById(-2);
        }
        // -1: take the discount of the product group
        if(getDiscountId() == -1) {
            return getProductGroup().getDiscount();
        }
        return getDiscount();
    }

    public Discount getDiscount() {
        return Discount.findById(getDiscountId());
    }

    public long getDiscountId(){
        long actualDiscountId;
        switch (productType){
            case COUPON:
            case CUSTOMER_CREDIT:
                // coupons and credits always use -2
                actualDiscountId = -2;
                break;
            default:
                actualDiscountId = discountId;
                break;
        }
        return actualDiscountId;
    }

    /**
     * A null or empty unit reads as the localized default label. saveToDatabase stores this value,
     * so an empty unit is written to the row as the default.
     */
    public String getQuantityUnitOrDefault() {
        if(quantityUnit == null || quantityUnit.length() == 0){
            return ContextManager.getString(R.string.lbl_quantityUnitDefault);
        }
        return quantityUnit;
    }

    public String getMemoText() {
        return memoText == null ? "" : memoText;
    }

    /**
     * The list is a copy, but it shares the ProductVariant objects. Editing one through its update
     * methods sets the changed flag that setVariants later reads.
     */
    public List<ProductVariant> getVariants() {
        if(variants != null && variants.size() > 0) {
            return new ArrayList(variants);
        }
        return new ArrayList();
    }

    /**
     * Writes the format that parseVariants reads: the quoted name, factor, sort order, both
     * voucher flags as 1 or 0, the color and the enabled flag. Each field is followed by ";" and
     * each variant ends with a newline. For example, Large with factor 1.5, sort order 2, both
     * flags off, no color and enabled gives "\"Large\";1.5;2;0;0;ff000000;1;\n".
     */
    public String getVariantsString() {
        StringBuilder variantsString = new StringBuilder();
        if(variants != null) {
            for (Object o : variants) {
                ProductVariant tempVariant = (ProductVariant) o;
                variantsString.append("\"");
                variantsString.append(tempVariant.getName()).append("\";")
                        .append(tempVariant.getFactor()).append(";")
                        .append(tempVariant.getSortOrder()).append(";")
                        .append(tempVariant.isPrintOnVoucher() ? "1" : "0").append(";")
                        .append(tempVariant.isPrintOnDepositVoucher() ? "1" : "0").append(";")
                        .append(tempVariant.getColor()).append(";")
                        .append(tempVariant.isEnabled() ? "1" : "0").append(";");
                variantsString.append("\n");
            }
        }
        return variantsString.toString();
    }

    public boolean isAlterSalesPrice() {
        return alterSalesPrice;
    }

    public boolean isAlterText() {
        return alterText;
    }

    public boolean isAlterMemoText() {
        return alterMemoText;
    }

    /**
     * With a scale driver, "g" and "kg" products return false whatever the stored flag says.
     */
    public boolean isAlterQuantity() {
        if(ScaleManager.isDriverConfigured()) {
            switch (quantityUnit) {
                case "g":
                case "kg":
                    return false;
            }
        }
        return alterQuantity;
    }

    /**
     * With a scale driver, the unit overrides the stored value: 0 places for "g" and 3 for "kg".
     */
    public int getQuantityDecimalPlaces() {
        if(ScaleManager.isDriverConfigured()) {
            switch (quantityUnit) {
                case "g": return 0;
                case "kg": return 3;
            }
        }
        return quantityDecimalPlaces;
    }

    /**
     * Uses at least the product's decimal places, raised to 2 when the quantity is more than 0.01
     * away from its own rounding. With 0 places, quantity 2.5 is 0.5 away and gives 2, while 2.004
     * is 0.004 away and gives 0.
     */
    public int getRoundedPlaces(double quantity) {
        final int amountDecimals = this.getQuantityDecimalPlaces();
        final int quantityDecimals = Math.abs(quantity-Utility.roundDouble(quantity,amountDecimals)) > 0.01 ? 2 : 0;
        return Math.max(quantityDecimals, amountDecimals);
    }

    public double getPrice(int priceLevel, double quantity){
        return resolvePrice(priceLevel, quantity, false);
    }

    /**
     * Multiplies by 1 + rate only when TaxModes.getTaxMode() is 2; any other mode returns the
     * resolved price as it is. A taxMode of 2 picks taxPercentage2, and anything else picks
     * taxPercentage. A price of 10 at 19% in mode 2 gives 11.9.
     */
    public double getPriceWithTax(int taxMode, double quantity, int priceLevel) {
        final double price = getPrice(priceLevel, quantity);
        final double taxRatio = (taxMode == 2 ? taxPercentage2 : taxPercentage) / 100;
        if (TaxModes.getTaxMode() == 2) {
            return price * (1 + taxRatio);
        }
        return price;
    }

    /**
     * Divides by 1 + rate only when the global tax mode is 1, so 11.9 at 19% gives 10. Any other
     * mode returns the resolved price as it is.
     */
    public double getPriceWithoutTax(int taxMode, double quantity, int priceLevel) {
        final double price = getPrice(priceLevel, quantity);
        final double taxRatio = (taxMode == 2 ? taxPercentage2 : taxPercentage) / 100;
        if (TaxModes.getTaxMode() == 1) {
            return price / (1 + taxRatio);
        }
        return price;
    }

    /**
     * Applies the same net rule as getPriceWithoutTax to the deposit price, dividing only in tax
     * mode 1.
     */
    public double getDepositPriceNet(int taxMode) {
        final double taxRatio = (taxMode == 2 ? taxPercentage2 : taxPercentage) / 100;
        if (TaxModes.getTaxMode() == 1) {
            return getDepositPrice() / (1 + taxRatio);
        }
        return getDepositPrice();
    }

    /**
     * True only with a configured scale driver and a unit of exactly "kg" or "g"; "KG" does not
     * count.
     */
    public boolean isScaleUnit() {
        return ScaleManager.isDriverConfigured() && (quantityUnit.equals("kg") || quantityUnit.equals("g"));
    }

    public ProductType getProductType() {
        return productType;
    }

    public long getBalancesId(){
        return balancesId;
    }
    public Balance getAccount(){
        return Balance.getById(balancesId);
    }

    public String getCashboxes() {
        return cashboxes;
    }

    public String getTare() {
        return scaleTare;
    }

    /**
     * Keeps its answer in cashboxCache. A null or blank list means every cashbox. Otherwise the
     * product is visible when any trimmed line equals the trimmed Setting.CASHBOX_NAME, so "Bar\n
     * Terrace " shows in cashbox "Terrace" but not in "Kitchen".
     */
    public boolean isVisibleInCashbox() {
        if (cashboxCache == null) {
            if (cashboxes == null || cashboxes.trim().length() == 0) {
                cashboxCache = true;
                return true;
            } else {
                String[] lines = cashboxes.split("\n");
                String cash = Setting.CASHBOX_NAME.getValue().trim();
                cashboxCache = false;
                for (String line : lines) {
                    if (line.trim().equals(cash)) {
                        cashboxCache = true;
                    }
                }
                return cashboxCache;
            }
        } else {
            return cashboxCache;
        }
    }

    /**
     * Adds up the total quantity and the available amount of every position that
     * BalancePosition.listByBalanceAndProduct returns, with receiptId as its first argument and
     * this ID as its second.
     */
    public SalesTotals getSalesTotals(long receiptId) {
        final List<BalancePosition> balancePositions = BalancePosition.listByBalanceAndProduct(receiptId, this.getId());
        final SalesTotals salesTotals = new SalesTotals();
        for (BalancePosition balancePosition : balancePositions) {
            salesTotals.quantitySum += balancePosition.getTotalQuantity();
            salesTotals.amountSum += balancePosition.getAvailableAmount();
        }
        return salesTotals;
    }

    /**
     * Groups this product's balance positions by the Balance that getAccount returns, compared by
     * reference. For each group it adds the total quantity into netSum and the available amount
     * into taxSum.
     */
    public List getTaxSummaries() {
        final List<TaxSum> result = new ArrayList();
        List<BalancePosition> balancePositions = BalancePosition.listByProduct(this.getId());
        for (BalancePosition balancePosition : balancePositions) {
            TaxSum taxSum = null;
            for (TaxSum listTaxSum : result) {
                if(listTaxSum.taxRate == balancePosition.getAccount()) {
                    taxSum = listTaxSum;
                    break;
                }
            }
            if (taxSum == null) {
                taxSum = new TaxSum();
                taxSum.taxRate = balancePosition.getAccount();
                result.add(taxSum);
            }
            taxSum.netSum += balancePosition.getTotalQuantity();
            taxSum.taxSum += balancePosition.getAvailableAmount();
        }
        return result;
    }

    /**
     * True when level 2, 3 or 4 has more than one tier, or a single tier with a positive
     * threshold. A lone tier at quantity 0 is just a flat price. Every other level gives false.
     */
    public boolean hasBulkPrices(int priceLevel) {
        final List bulks;
        switch (priceLevel){
            case 2: bulks = salesPrices2; break;
            case 3: bulks = salesPrices3; break;
            case 4: bulks = salesPrices4; break;
            default: return false;
        }
        if(bulks.size() > 1) return true;
        return bulks.size() > 0 && ((BulkPrice)bulks.get(0)).getQuantity() > 0.0;
    }

    /**
     * Level 1 always has a price. For levels 2 to 4 the result is true when any threshold is at
     * most the absolute quantity. With tiers only from 10, quantity -12 gives true and 4 gives
     * false.
     */
    public boolean hasBulkPriceFor(int priceLevel, double quantity) {
        if (priceLevel == 1) {
            return true;
        }
        final List bulks;
        switch (priceLevel){
            case 2: bulks = salesPrices2; break;
            case 3: bulks = salesPrices3; break;
            case 4: bulks = salesPrices4; break;
            default: return false;
        }
        for (Object o : bulks) {
            if (((BulkPrice) o).getQuantity() <= Math.abs(quantity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain result holders filled by getTaxSummaries and getSalesTotals. Their fields are public
     * and start at null or zero.
     */
    public static class TaxSum {
        public Balance taxRate = null;
        public double netSum = 0.0;
        public double taxSum = 0.0;
    }
    public static class SalesTotals {
        public double quantitySum = 0.0;
        public double amountSum = 0.0;
    }

    /**
     * A soft delete: the row stays and only the status changes. markChanged then removes the
     * product from every cache except productsById. A second delete returns early and logs
     * nothing.
     */
    public void delete() {
        if(status == ObjectStatus.DELETED){
            return;
        }
        ProtocolEntry.logDeleted(RecordType.PRODUCT, productId, getTextShort());

        this.status = ObjectStatus.DELETED;
        markChanged();
    }

    /**
     * The setters follow one pattern: return on an equal value, log the old and new value, assign
     * the field, then call markChanged so the caches and change tracking follow. setBookingMethod
     * and setSortIndex skip the log.
     */
    public void setBookingFocus(int bookingFocus) {
        if(this.bookingFocus == bookingFocus) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productBookingFocus,
                Integer.toString(this.bookingFocus),
                Integer.toString(bookingFocus)
        );
        this.bookingFocus = bookingFocus;
        markChanged();
    }

    public void setRating(int rating) {
        if(this.rating == rating) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_rating,
                Integer.toString(this.rating),
                Integer.toString(rating)
        );
        this.rating = rating;
        markChanged();
    }

    public void setQuantityDecimalPlaces(int decimalPlaces) {
        if(quantityDecimalPlaces == decimalPlaces) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_decimalPlaces,
                Integer.toString(quantityDecimalPlaces),
                Integer.toString(decimalPlaces)
        );
        this.quantityDecimalPlaces = decimalPlaces;
        markChanged();
    }

    public void setAlterQuantity(boolean alterQuantity) {
        if(this.alterQuantity == alterQuantity) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_alterQuantity,
                Utility.getTrueOrFalseLabel(this.alterQuantity),
                Utility.getTrueOrFalseLabel(alterQuantity)
        );
        this.alterQuantity = alterQuantity;
        markChanged();
    }

    public void setAlterSalesPrice(boolean alterSalesPrice) {
        if(this.alterSalesPrice == alterSalesPrice) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_alterSalesPrice,
                Utility.getTrueOrFalseLabel(this.alterSalesPrice),
                Utility.getTrueOrFalseLabel(alterSalesPrice)
        );
        this.alterSalesPrice = alterSalesPrice;
        markChanged();
    }

    public void setAlterText(boolean alterText) {
        if(this.alterText == alterText) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_alterText,
                Utility.getTrueOrFalseLabel(this.alterText),
                Utility.getTrueOrFalseLabel(alterText)
        );
        this.alterText = alterText;
        markChanged();
    }

    public void setAlterMemoText(boolean alterMemoText) {
        if(this.alterMemoText == alterMemoText) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_alterMemoText,
                Utility.getTrueOrFalseLabel(this.alterMemoText),
                Utility.getTrueOrFalseLabel(alterMemoText)
        );
        this.alterMemoText = alterMemoText;
        markChanged();
    }

    /**
     * The log shows prices rounded to two decimals with the currency setting, while the field
     * keeps full precision.
     */
    public void setPurchasePrice(double purchasePrice) {

        if(Utility.compareDoubles(this.purchasePrice, purchasePrice) == 0){
            return;
        }
        String currency = Setting.CURRENCY.getValue();
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productPurchasePrice,
                Utility.formatRounded(this.purchasePrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency,
                Utility.formatRounded(purchasePrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency
        );
        this.purchasePrice = purchasePrice;
        markChanged();
    }

    public void setTaxPercentage(double taxPercentage) {
        if(Utility.compareDoubles(this.taxPercentage, taxPercentage) == 0){
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_taxPercentage,
                this.taxPercentage + "%",
                taxPercentage + "%"
        );
        this.taxPercentage = taxPercentage;
        markChanged();
    }

    public void setTaxPercentage2(double taxPercentage2) {
        if(Utility.compareDoubles(this.taxPercentage2, taxPercentage2) == 0){
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_taxPercentage,
                this.taxPercentage2 + "%",
                taxPercentage2 + "%"
        );
        this.taxPercentage2 = taxPercentage2;
        markChanged();
    }

    public void setDepositPrice(double depositPrice) {

        if(Utility.compareDoubles(this.depositPrice, depositPrice) == 0){
            return;
        }

        String currency = Setting.CURRENCY.getValue();
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productDepositPrice,
                Utility.formatRounded(this.depositPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency,
                Utility.formatRounded(depositPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency
        );


        this.depositPrice = depositPrice;
        markChanged();
    }

    /**
     * The level-1 price is logged under the name of price level 1 instead of a resource label, and
     * equality is judged by compareDoubles.
     */
    public void setSalesPrice(double salesPrice) {

        if(Utility.compareDoubles(this.salesPrice, salesPrice) == 0){
            return;
        }

        String currency = Setting.CURRENCY.getValue();
        ProtocolEntry.logChange(
                RecordType.PRODUCT, productId, getTextShort(),
                PriceLevel.getByLevel(1).getName(),
                Utility.formatRounded(this.salesPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency,
                Utility.formatRounded(salesPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency
        );
        this.salesPrice = salesPrice;
        markChanged();
    }

    /**
     * There is no equality check: every call writes a log entry and marks the product changed. A
     * level outside 2 to 4 replaces no tiers.
     */
    public void setSalesPrices(int priceLevel, String salesPricesNewDb) {
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT,
                productId,
                getTextShort(),
                R.string.lbl_priceBulks,
                getSalesPriceText(priceLevel),
                salesPricesNewDb
        );
        switch (priceLevel){
            case 2: salesPrices2 = parseSalesPrices(salesPricesNewDb); break;
            case 3: salesPrices3 = parseSalesPrices(salesPricesNewDb); break;
            case 4: salesPrices4 = parseSalesPrices(salesPricesNewDb); break;
        }
        markChanged();
    }

    /**
     * Null on either side counts as empty, and the log joins the lines with ", ". cashboxCache is
     * cleared before markChanged, because updateCaches calls isVisibleInCashbox and would
     * otherwise reuse the old answer.
     */
    public void setCashboxes(String cashboxes) {
        if(this.cashboxes == null){
            this.cashboxes = "";
        }
        if(cashboxes == null){
            cashboxes = "";
        }
        if(this.cashboxes.equals(cashboxes)) {
            return;
        }
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_cashboxes,
                this.cashboxes.replace("\n", ", "),
                cashboxes.replace("\n", ", ")
        );
        this.cashboxes = cashboxes;
        cashboxCache = null;
        markChanged();
    }

    /**
     * Sets, adds or removes one tier of level 2, 3 or 4 and ignores other levels. A null price
     * removes the tier at that quantity, or clears the level when it is empty or holds a single
     * tier below quantity 0. A non-null price updates a tier of equal quantity or appends a new
     * one. With tiers (0, 2.5), putBulkPrice(2, 10, 2.0) appends (10, 2.0), and putBulkPrice(2, 0,
     * 2.2) changes the base price and logs it under the level name.
     */
    public void putBulkPrice(int priceLevel, int quantity, Double bulkPrice) {

        List bulkPrices;

        switch (priceLevel){
            case 2: bulkPrices = salesPrices2; break;
            case 3: bulkPrices = salesPrices3;  break;
            case 4: bulkPrices = salesPrices4; break;
            default: return;
        }
        // clear all prices
        boolean isNull = bulkPrice == null;
        if(isNull) {
            if(bulkPrices == null || bulkPrices.isEmpty()) {
                setSalesPrices(priceLevel, "");
                return;
            }
            if(bulkPrices.size() == 1) {
                if(Utility.compareDoubles(((BulkPrice) bulkPrices.get(0)).getQuantity(), 0) < 0) {
                    setSalesPrices(priceLevel, "");
                    return;
                }
            }
        }
        for(Object p : bulkPrices){
            BulkPrice b = (BulkPrice) p;
            if(Utility.compareDoubles(b.getQuantity(), quantity) == 0) {
                // Removing inside the for-each loop is followed by a return, so the iterator never
                // advances after the list has changed.
                if (isNull) bulkPrices.remove(b);
                else {
                    if(Utility.compareDoubles(b.getPrice(), bulkPrice) != 0){
                        if(quantity == 0){
                            String currency = Setting.CURRENCY.getValue();
                            ProtocolEntry.logChange(
                                    RecordType.PRODUCT, productId, getTextShort(),
                                    PriceLevel.getByLevel(priceLevel).getName(),
                                    Utility.formatRounded(b.getPrice(), 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency,
                                    Utility.formatRounded(bulkPrice, 2, Utility.TWO_DECIMAL_FORMAT) + " " + currency
                            );
                        }
                        b.setPrice(bulkPrice);
                    }
                }
                markChanged();
                return;
            }
        }
        if (!isNull) {
            bulkPrices.add(BulkPrice.createBulkPrice(quantity, bulkPrice.doubleValue(), this));
        }
    }

    /**
     * The log entry is labeled with the new short text, not the old one.
     */
    public void setTextShort(String textShort) {
        if(textShort == null) textShort = "";
        if(this.textShort.equals(textShort)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, textShort,
                R.string.lbl_productTextShort,
                this.textShort,
                textShort
        );
        this.textShort = textShort;
        markChanged();
    }
    public void setTextLong(String textLong) {
        if(textLong == null) textLong = "";
        if(this.textLong.equals(textLong)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productTextLong,
                this.textLong,
                textLong
        );
        this.textLong = textLong;
        markChanged();
    }

    /**
     * Resetting productNumbers makes getProductNumberLines split the new value on its next call.
     */
    public void setProductNumber(String productNumber) {
        if(productNumber == null) productNumber = "";
        if(this.productNumber.equals(productNumber)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productNumber,
                this.productNumber,
                productNumber
        );
        this.productNumber = productNumber;
        productNumbers = null;
        markChanged();
    }

    /**
     * Both group texts come from ProductGroup.findById. markChanged then moves the product into
     * the lists of the new group and out of all others.
     */
    public void setGroupId(long groupId) {
        if(this.groupId == groupId) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productGroup,
                ProductGroup.findById(this.groupId).getText(),
                ProductGroup.findById(groupId).getText()
        );
        this.groupId = groupId;
        markChanged();
    }

    public void setStatus(ObjectStatus status) {
        if(status == null) return;
        if(this.status == status) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_status,
                this.status.getLabel(),
                status.getLabel()
        );
        this.status = status;
        markChanged();
    }

    public void setBookingMethod(int bookingMethod) {
        if(this.bookingMethod == bookingMethod) return;
        this.bookingMethod = bookingMethod;
        markChanged();
    }

    public void setDiscountId(long discountId) {
        if(this.discountId == discountId) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_discount,
                Discount.findById(this.discountId).getText(),
                Discount.findById(discountId).getText()
        );
        this.discountId = discountId;
        markChanged();
    }

    public void setImagePath(String imagePath) {
        if(imagePath == null) imagePath = "";
        if(this.imagePath.equals(imagePath)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_image,
                this.imagePath,
                imagePath
        );
        this.imagePath = imagePath;
        markChanged();
    }

    public void setPrintVoucher(boolean printVoucher) {
        if(this.printVoucher == printVoucher) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productPrintVoucher,
                Utility.getTrueOrFalseLabel(this.printVoucher),
                Utility.getTrueOrFalseLabel(printVoucher)
        );
        this.printVoucher = printVoucher;
        markChanged();
    }

    public void setPrintDepositVoucher(boolean printDepositVoucher) {
        if(this.printDepositVoucher == printDepositVoucher) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productPrintDepositVoucher,
                Utility.getTrueOrFalseLabel(this.printDepositVoucher),
                Utility.getTrueOrFalseLabel(printDepositVoucher)
        );
        this.printDepositVoucher = printDepositVoucher;
        markChanged();
    }

    public void setQuantityUnit(String quantityUnit) {
        if(quantityUnit == null) quantityUnit = "";
        if(this.quantityUnit.equals(quantityUnit)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_quantityUnit,
                this.quantityUnit,
                quantityUnit
        );
        this.quantityUnit = quantityUnit;
        markChanged();
    }

    public void setMemoText(String memoText) {
        if(memoText == null) memoText = "";
        if(this.memoText.equals(memoText)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_memoText,
                this.memoText,
                memoText
        );
        this.memoText = memoText;
        markChanged();
    }

    /**
     * A null on one side or a different size counts as a change, and so does, at equal size, any
     * position holding another object or a variant with changed set. Only the first differing
     * variant has its flag cleared. The old text is captured first so the log shows before and
     * after. When both lists are null, nothing happens.
     */
    public void setVariants(List variants){
        String logPreText = getVariantsString();

        // Prüfe ob Variante gleich bleibt.
        if(this.variants != null || variants != null) {
            if (this.variants == null || variants == null || this.variants.size() != variants.size()) {
                this.variants = variants;
                ProtocolEntry.logChangeWithResource(
                        RecordType.PRODUCT, productId, getTextShort(),
                        R.string.lbl_productVariants,
                        logPreText,
                        getVariantsString()
                );
                markChanged();
            } else {
                boolean identical = true;
                for (int i = 0; i < variants.size(); i++) {
                    if (this.variants.get(i) != variants.get(i) || ((ProductVariant) variants.get(i)).changed) {
                        identical = false;
                        ((ProductVariant) variants.get(i)).clearChanged();
                        break;
                    }
                }
                if (!identical) {
                    this.variants = variants;
                    ProtocolEntry.logChangeWithResource(
                            RecordType.PRODUCT, productId, getTextShort(),
                            R.string.lbl_productVariants,
                            logPreText,
                            getVariantsString()
                    );
                    markChanged();
                }
            }
        }
    }

    public void setProductType(ProductType productType) {
        if(this.productType == productType) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_productType,
                ContextManager.getString(this.productType.getNameRes()),
                ContextManager.getString(productType.getNameRes())
        );
        this.productType = productType;
        markChanged();
    }

    /**
     * The log label is the resource of the new balance's type, and both values are the labels from
     * Balance.getById.
     */
    public void setBalancesId(long balancesId){
        if(this.balancesId == balancesId) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                Balance.getById(balancesId).getType().getLabelResId(),
                Balance.getById(this.balancesId).getLabel(),
                Balance.getById(balancesId).getLabel()
        );
        this.balancesId = balancesId;
        markChanged();
    }
    public void setTare(String tare){
        if(this.scaleTare.equals(tare)) return;
        ProtocolEntry.logChangeWithResource(
                RecordType.PRODUCT, productId, getTextShort(),
                R.string.lbl_tare,
                this.scaleTare,
                tare
        );
        this.scaleTare = tare;
        markChanged();
    }

    /**
     * Sort index changes are not logged. markChanged flags the sorted caches, so ordering by index
     * is refreshed on the next read.
     */
    public void setSortIndex(int sortIndex) {
        if(this.sortIndex == sortIndex) return;
        this.sortIndex = sortIndex;
        markChanged();
    }

    /**
     * Writes every column back with one UPDATE keyed by productId. Rows come from the table or
     * from createProduct, which inserts first, and if no row matches nothing changes. Texts pass
     * through Utility.escapeSql, the tier texts are put inside quotes directly, and the voucher
     * flags are written as -1 or 0 while the other flags use 1 or 0. SQL errors are logged and not
     * rethrown, so the product in memory stays as it is.
     */
    @Override
    protected void saveToDatabase() {
        try {
            // Primary Key = ProductID (wird nicht gesetzt);
            ChangeState syncState = state.get();
            StringBuilder sqlString = new StringBuilder()
                    .append("UPDATE Products SET ")
                    .append(" ProductNumber=").append(Utility.escapeSql(getProductNumber()))
                    .append(", ProductTextShort=").append(Utility.escapeSql(getTextShort()))
                    .append(", ProductTextLong=").append(Utility.escapeSql(getTextLong()))
                    .append(", ProductGroupID=").append(groupId)
                    .append(", SortIndex=").append(sortIndex)
                    .append(", PurchasePrice=").append(purchasePrice)
                    .append(", SalesPrice=").append(salesPrice)
                    .append(", SalesPrice2=").append("'").append(getSalesPriceText(2)).append("'")
                    .append(", SalesPrice3=").append("'").append(getSalesPriceText(3)).append("'")
                    .append(", SalesPrice4=").append("'").append(getSalesPriceText(4)).append("'")
                    .append(", DepositPrice=").append(depositPrice)
                    .append(", PrintVoucher=").append(printVoucher ? "-1" :"0")
                    .append(", PrintDepositVoucher=").append(printDepositVoucher ? "-1":"0")
                    .append(", Status=").append(status.getCode())
                    .append(", TaxPercentage=").append(taxPercentage)
                    .append(", DiscountID=").append(discountId)
                    .append(", TaxPercentage2=").append(taxPercentage2)
                    .append(", BookingMethod=").append(bookingMethod)
                    .append(", ProductImagePath=").append(Utility.escapeSql(getImagePath()))
                    .append(", ChangedDateTimeUTC='").append(Utility.formatUtcDateTime(syncState.timestamp))
                    .append("', IsChangedLocally=").append(syncState.statusCode)
                    .append(", QuantityUnit=").append(Utility.escapeSql(getQuantityUnitOrDefault()))
                    .append(", MemoText=").append(Utility.escapeSql(getMemoText()))
                    .append(", BookingTextTemplates=").append(Utility.escapeSql(getVariantsString()))
                    .append(", AlterSalesPrice=").append(alterSalesPrice ? "1":"0")
                    .append(", AlterText=").append(alterText ? "1":"0")
                    .append(", AlterMemoText=").append(alterMemoText ? "1" : "0")
                    .append(", QuantityDecimalPlaces=").append(quantityDecimalPlaces)
                    .append(", Rating=").append(rating)
                    .append(", ProductType=").append(productType.getCode())
                    .append(", Balances=").append(balancesId)
                    .append(", Cashboxes=").append(Utility.escapeSql(getCashboxes()))
                    .append(", AlterQuantity=").append(alterQuantity ? "1":"0")
                    .append(", BookingFocus=").append(bookingFocus)
                    .append(", ScaleTare=").append(Utility.escapeSql(scaleTare))
                    .append("  WHERE ProductID=").append(productId);
            DbOpenHelper.getDB().execSQL(sqlString.toString());
        }
        catch(SQLException e) {
            AppLog.errorThrowable("Product.saveToDB: failed.", e);
        }
    }

}
