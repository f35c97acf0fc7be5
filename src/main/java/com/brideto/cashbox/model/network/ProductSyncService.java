/*
 * Syncs products between the local Product model and a server in JSON batches of at most 100 rows.
 * createRequest gathers products whose isPendingInsert holds into a clientData array, marks each
 * sent one with onIndexSelected(0), and stores how many were left over in skippedCount.
 * processResponse then applies the returned serverData rows to Product objects and fills the
 * shared "sd_products" SyncStats entry, reading that same skippedCount. resetBalancePositions
 * marks every product with -1. Both directions are governed by SERVICE_SYNC_DIR_PRODUCTS: values 1
 * and 3 enable send, and 2 and 3 enable receive.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.model.Product;
import app.model.Setting;
import app.devices.printing.ObjectStatus;
import app.util.JsonHelper;
import app.util.Utility;


import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;

public class ProductSyncService extends SyncTask {

    /**
     * Products beyond the 100-row cap, as counted by the last createRequest; processResponse
     * reports it as remainingSend, so it only matches a response when the request was built first.
     */
    private int skippedCount = 0;

    public ProductSyncService() {
        super();
    }

    @Override
    public String getName() {
        return "sd_products";
    }

    @Override
    public boolean isSendEnabled() {
        // Value 3 enables both directions, so this and isReceiveEnabled can both hold; any other
        // value, such as 0, disables this one.
        return Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 1
                || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        return Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 2
                || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3;
    }

    @Override
    public void resetBalancePositions() {
        // Marks every product from Product.getAll with -1; an empty list leaves nothing to do.
        List<Product> products = Product.getAll();
        for (Product product : products) {
            product.onIndexSelected(-1);
        }
    }

    @Override
    public void processResponse(JSONObject responseObject, JSONObject responseStats, ServiceSyncHelper.SyncState syncState) {
        // A missing or non-array serverData skips the record loop, but stats are still written
        // below. createdCount counts new products, zeroCount counts existing products overwritten
        // by newer server data, and errorCount counts records that threw.
        JSONArray serverData = responseObject.optJSONArray("serverData");
        int zeroCount = 0;
        int createdCount = 0;
        int errorCount = 0;
        if (serverData != null) {
            for (int i = 0; i < serverData.length(); i++) {
                // Each record has its own try, so one bad record (for example a missing
                // ChangedDateTimeUTC, ProductID, ProductGroupID or DiscountID) is logged and
                // counted in errorCount, and the loop goes on with the next.
                try {
                    JSONObject syncData = serverData.getJSONObject(i);
                    DateTime recordChangeTime = Utility.parseUtcDateTime(syncData.getString("ChangedDateTimeUTC"));
                    Product product = Product.getById(Utility.parseLongOrDefault(syncData.getString("ProductID"), -1));
                    // An id of -1 from the lookup is taken as not stored locally. A new product is
                    // created with the server's id, text and sort index, and its remaining fields
                    // are then filled in below just as for an update.
                    if (product.getId() == -1) {
                        product = Product.createProduct(Utility.parseLongOrDefault(syncData.getString("ProductID"), -1),
                                JsonHelper.getStringOrDefault(syncData, "ProductText", ""),
                                syncData.optInt("SortIndex", 0));
                        createdCount++;
                    } else {
                        // Only strictly newer server data replaces an existing product. A server
                        // time of 10:00:05 against a local 10:00:00 updates, while 10:00:00
                        // against 10:00:00 skips the record.
                        if (recordChangeTime.isAfter(product.getTimestamp())) {
                            zeroCount++;
                        } else {
                            // neuere Daten auf dem Client nicht überschreiben
                            continue;
                        }
                    }
                    product.setProductNumber(JsonHelper.getStringOrDefault(syncData, "ProductNumber", ""));
                    product.setTextShort(JsonHelper.getStringOrDefault(syncData, "ProductTextShort", ""));
                    product.setTextLong(JsonHelper.getStringOrDefault(syncData, "ProductTextLong", ""));
                    product.setGroupId(Utility.parseLongOrDefault(syncData.getString("ProductGroupID"), -1));
                    product.setSortIndex(syncData.optInt("SortIndex", 0));
                    product.setPurchasePrice(syncData.optDouble("PurchasePrice", 0.0));
                    product.setSalesPrice(syncData.optDouble("SalesPrice", 0.0));
                    product.setSalesPrices(2, syncData.optString("SalesPrice2", ""));
                    product.setSalesPrices(3, syncData.optString("SalesPrice3", ""));
                    product.setSalesPrices(4, syncData.optString("SalesPrice4", ""));
                    product.setDepositPrice(syncData.optDouble("DepositPrice", 0.0));
                    // Flags arrive as integers and any non-zero value means true, so both the -1
                    // sent by createRequest for voucher flags and the 1 sent for the Alter flags
                    // read back as true.
                    product.setPrintVoucher(syncData.optInt("PrintVoucher", 0) != 0);
                    product.setPrintDepositVoucher(syncData.optInt("PrintDepositVoucher", 0) != 0);
                    product.setStatus(ObjectStatus.fromCode(syncData.optInt("Status", 0)));
                    product.setTaxPercentage(syncData.optDouble("TaxPercentage", 0.0));
                    product.setDiscountId(Utility.parseLongOrDefault(syncData.getString("DiscountID"), -1));
                    product.setTaxPercentage2(syncData.optDouble("TaxPercentage2", 0.0));
                    product.setBookingMethod(syncData.optInt("BookingMethod", 0));
                    product.setBookingFocus(syncData.optInt("BookingFocus", 0));
                    product.setImagePath(JsonHelper.getStringOrDefault(syncData, "ProductImagePath", ""));
                    product.setQuantityUnit(JsonHelper.getStringOrDefault(syncData, "QuantityUnit", ""));
                    // An absent QuantityDecimalPlaces defaults to 6, not 0 like the other integer
                    // fields.
                    product.setQuantityDecimalPlaces(syncData.optInt("QuantityDecimalPlaces", 6));
                    product.setMemoText(JsonHelper.getStringOrDefault(syncData, "MemoText", ""));
                    product.setVariantsFromString(JsonHelper.getStringOrDefault(syncData, "BookingTextTemplates", ""));
                    product.setAlterQuantity(syncData.optInt("AlterQuantity", 0) != 0);
                    product.setAlterSalesPrice(syncData.optInt("AlterSalesPrice", 0) != 0);
                    product.setAlterText(syncData.optInt("AlterText", 0) != 0);
                    product.setAlterMemoText(syncData.optInt("AlterMemoText", 0) != 0);
                    // Rating is only taken from the server while favorites sync is non-zero, the
                    // same check createRequest uses before sending it.
                    if (Setting.SERVICE_SYNC_DIR_FAVORITES.getIntValue() != 0) {
                        product.setRating(syncData.optInt("Rating", 0));
                    }
                    product.setProductType(Product.ProductType.fromCode(syncData.optInt("ProductType", 0)));
                    product.setTare(JsonHelper.getStringOrDefault(syncData, "ScaleTare", ""));
                    product.setCashboxes(JsonHelper.getStringOrDefault(syncData, "Cashboxes", ""));
                    // Called only after every field setter, passing state 0 and the server change
                    // time; skipped records never reach it.
                    product.setState(0, recordChangeTime, true);
                } catch (Exception e) {
                    AppLog.errorThrowable("ServiceSyncProducts.readFromSyncData: failed to update product.", e);
                    errorCount++;
                }
            }
        }

        try {
            ServiceSyncHelper.SyncStats syncStats = syncState.getOrCreateStats("sd_products");
            JSONObject jsonRxStats = responseStats.optJSONObject("sd_products");
            // Without a server stats entry for this table, all send and receive counters are
            // cleared and the created, zero and error counts gathered above are dropped.
            if (jsonRxStats == null) {
                syncStats.resetSendCounters();
                syncStats.resetReceiveCounters();
                return;
            }

            // Send-side counters come from the server, except remainingSend, which is the local
            // skippedCount.
            syncStats.transmitted = jsonRxStats.optInt("transmitted");
            syncStats.inserted = jsonRxStats.optInt("inserted");
            syncStats.updated = jsonRxStats.optInt("updated");
            syncStats.errors = jsonRxStats.optInt("error");
            syncStats.remainingSend = skippedCount;

            // The receive side mixes server counts (returned, remaining) with the local counts
            // gathered in the loop above.
            syncStats.returned = jsonRxStats.optInt("returned");
            syncStats.createdCount = createdCount;
            syncStats.zeroCount = zeroCount;
            syncStats.receiveErrors = errorCount;
            syncStats.remainingReceive = jsonRxStats.optInt("remaining");

            if (jsonRxStats.optInt("transmitted") != 0 || jsonRxStats.optInt("returned") != 0) {
                AppLog.debugTagged("Speedy", "Sync sd_products: " +
                        "sent " + jsonRxStats.optInt("transmitted") + " (remaining " + syncStats.remainingSend + "), " +
                        "received " + jsonRxStats.optInt("returned") + " (remaining " + syncStats.remainingReceive + ")");
            }
            // 100 matches the per-request cap in createRequest and the selectLimit; transmitted
            // 100 sets the flag, while 99 does not.
            syncStats.sendLimitReached = jsonRxStats.optInt("transmitted") >= 100;
            if (syncStats.sendLimitReached) {
                AppLog.warnTagged("Speedy", "Sync sd_products: send limit reached!");
            }

            syncStats.receiveLimitReached = jsonRxStats.optInt("returned") >= 100;
            if (syncStats.receiveLimitReached) {
                AppLog.warnTagged("Speedy", "Sync sd_products: receive limit reached!");
            }
        } catch (Exception e) {
            AppLog.errorThrowable("ServiceSyncProducts.readFromSyncData: failed to write stats.", e);
        }
    }

    @Override
    public JSONObject createRequest(List changedEntities, boolean determineRemaining) {
        // Returns null if anything throws; products already added to changedEntities and marked 0
        // before the failure stay that way.
        try {
            // Reset on every call so that it only reflects this request.
            skippedCount = 0;

            JSONArray clientData = new JSONArray();

            // Local rows are gathered only when isReceiveEnabled holds, while the serverData
            // request below depends on isSendEnabled instead.
            if (isReceiveEnabled()) {
                List<Product> products = Product.getAll();
                int productCount = 0;
                // Products are taken in Product.getAll order, so that order decides which 100 go
                // first.
                for (Product product : products) {
                    if (!product.isPendingInsert()) {
                        continue;
                    }
                    if (productCount < 100) {
                        changedEntities.add(product);
                        // Each sent product goes into changedEntities and is marked 0, the counterpart of
                        // the -1 set in resetBalancePositions.
                        product.onIndexSelected(0);

                        JSONObject writeRow = new JSONObject();
                        writeRow.putOpt("ProductID", Long.toString(product.getId()));
                        writeRow.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(product.getTimestamp()));

                        writeRow.putOpt("ProductNumber", product.getProductNumber());
                        writeRow.putOpt("ProductTextShort", product.getTextShort());
                        writeRow.putOpt("ProductTextLong", product.getTextLong());
                        writeRow.putOpt("ProductGroupID", Long.toString(product.getGroupId()));
                        writeRow.putOpt("SortIndex", product.getSortIndex());
                        // Amounts go out as text rounded to six decimals with a dot, and tax rates
                        // below are rounded to two.
                        writeRow.putOpt("PurchasePrice", Utility.formatRounded(product.getPurchasePrice(), 6, Utility.SIX_DECIMAL_DOT_FORMAT));
                        writeRow.putOpt("SalesPrice", Utility.formatRounded(product.getPrice(1, 0.0), 6, Utility.SIX_DECIMAL_DOT_FORMAT));
                        writeRow.putOpt("SalesPrice2", product.getSalesPriceText(2));
                        writeRow.putOpt("SalesPrice3", product.getSalesPriceText(3));
                        writeRow.putOpt("SalesPrice4", product.getSalesPriceText(4));

                        writeRow.putOpt("DepositPrice", Utility.formatRounded(product.getDepositPrice(), 6, Utility.SIX_DECIMAL_DOT_FORMAT));
                        // Voucher flags are sent as -1/0, while the Alter flags below are sent as
                        // 1/0.
                        writeRow.putOpt("PrintVoucher", product.isPrintVoucher() ? -1 : 0);
                        writeRow.putOpt("PrintDepositVoucher", product.isPrintDepositVoucher() ? -1 : 0);

                        writeRow.putOpt("Status", product.getStatus().getCode());
                        writeRow.putOpt("TaxPercentage", Utility.formatRounded(product.getTaxPercentage(), 2, Utility.TWO_DECIMAL_DOT_FORMAT));
                        writeRow.putOpt("DiscountID", Long.toString(product.getDiscountId()));
                        writeRow.putOpt("TaxPercentage2", Utility.formatRounded(product.getTaxPercentage2(), 2, Utility.TWO_DECIMAL_DOT_FORMAT));
                        writeRow.putOpt("BookingMethod", product.getBookingMethod());
                        writeRow.putOpt("BookingFocus", product.getBookingFocus());
                        writeRow.putOpt("ProductImagePath", product.getImagePath());
                        writeRow.putOpt("QuantityUnit", product.getQuantityUnitOrDefault());
                        writeRow.putOpt("MemoText", product.getMemoText());
                        writeRow.putOpt("BookingTextTemplates", product.getVariantsString());
                        writeRow.putOpt("AlterQuantity", product.isAlterQuantity() ? 1 : 0);
                        writeRow.putOpt("AlterSalesPrice", product.isAlterSalesPrice() ? 1 : 0);
                        writeRow.putOpt("AlterText", product.isAlterText() ? 1 : 0);
                        writeRow.putOpt("AlterMemoText", product.isAlterMemoText() ? 1 : 0);
                        writeRow.putOpt("QuantityDecimalPlaces", product.getQuantityDecimalPlaces());
                        if (Setting.SERVICE_SYNC_DIR_FAVORITES.getIntValue() != 0) {
                            writeRow.putOpt("Rating", product.getRating());
                        }
                        writeRow.putOpt("ProductType", product.getProductType().getCode());
                        writeRow.putOpt("ScaleTare", product.getTare());
                        writeRow.putOpt("Cashboxes", product.getCashboxes());
                        clientData.put(writeRow);

                        productCount++;
                    } else {
                        // With determineRemaining, the loop keeps going past 100 to count the remaining
                        // pending products. Without it, the loop stops at the first product over
                        // the cap.
                        if (determineRemaining) {
                            // Example: 130 pending products with determineRemaining give 100 rows
                            // sent and skippedCount 30; without it, skippedCount stays 0.
                            skippedCount++;
                        } else {
                            break;
                        }
                    }
                }
            }

            JSONObject root = new JSONObject();

            // clientData is omitted when nothing was pending, so the request may carry only the
            // server part, or be an empty object when sending is also off.
            if (clientData.length() > 0) {
                root.put("clientData", clientData);
            }
            if (isSendEnabled()) {
                // Asks the server for its rows, capped at 100 per request, and for a remaining
                // count only when determineRemaining is set.
                root.put("serverData", true);
                root.put("selectLimit", 100);
                if (determineRemaining) {
                    root.put("determineRemaining", true);
                }
            }
            return root;

        } catch (Exception e) {
            AppLog.errorThrowable("ServiceSyncProducts.writeToSyncData: failed.", e);
            return null;
        }
    }

}
