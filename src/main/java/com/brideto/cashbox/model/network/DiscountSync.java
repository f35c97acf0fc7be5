/*
 * Synchronises discounts with the service under the table key "sd_discounts". createRequest
 * gathers up to 100 pending discounts into "clientData", adds them to the caller's
 * updatedInstances list and requests server rows when sending is enabled. processResponse creates
 * or updates local discounts from the returned "serverData", keeping whichever side changed later,
 * and stores per-table counters in the shared SyncState. remainingCount links the two calls, so
 * processResponse reports the overflow of the createRequest run just before it on the same
 * instance.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.Discount;
import app.model.Setting;
import org.joda.time.DateTime;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountSync extends SyncTask {
    /**
     * Counts pending discounts beyond the 100-record cap, and only while retrieveRemainingCount is
     * true. processResponse reports it as remainingSend.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        // Also hard-coded as the stats key in processResponse, so keep both in step.
        return "sd_discounts";
    }

    @Override
    public boolean isSendEnabled() {
        // Enabled when either the products or the customers direction setting is 1 or 3. Example:
        // products 0 and customers 3 still enables it.
        return (Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3
                || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        // Enabled for 2 or 3 on either setting, so turning off both products and customers sync is
        // the only way to turn this off.
        return (Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3
                || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject rspJson, JSONObject rspStatsJson, ServiceSyncHelper.SyncState syncState) {
        int zeroCount = 0;
        int createdCount = 0;
        int errorCount = 0;
        JSONArray rspServerDataJsonArray = rspJson.optJSONArray("serverData");
        if (rspServerDataJsonArray != null) {
            for (int row = 0; row < rspServerDataJsonArray.length(); row++) {
                try {
                    JSONObject serverDataJson = rspServerDataJsonArray.getJSONObject(row);
                    // getString throws for a missing ChangedDateTimeUTC or DiscountID, which sends
                    // the row to the catch as an error.
                    DateTime changedDateTimeUTC = Utility.parseUtcDateTime(serverDataJson.getString("ChangedDateTimeUTC"));
                    Discount discount = Discount.findById(Utility.parseLongOrDefault(serverDataJson.getString("DiscountID"), -1));

                    // A returned discount with id -1 means none is stored locally, so one is
                    // created from the server's id and text. An unparseable DiscountID also
                    // becomes -1.
                    if (discount.getId() == -1) {
                        // neuen Datensatz erstellen
                        discount = Discount.createWithId(
                                Utility.parseLongOrDefault(serverDataJson.getString("DiscountID"), -1),
                                JsonHelper.getStringOrDefault(serverDataJson, "DiscountText", ""));
                        createdCount++;
                    }
                    else {
                        // Datensatz ist schon vorhanden, kann aber bereits geändert worden sein
                        if (changedDateTimeUTC.isAfter(discount.getTimestamp()) ) {
                            zeroCount++;
                        }
                        else{
                            continue;
                        }
                    }

                    // Datensatz auf den aktuellen Stand bringen und sichern
                    discount.setText(JsonHelper.getStringOrDefault(serverDataJson, "DiscountText", ""));
                    // optDouble falls back to 0 when the key is missing or not a number.
                    discount.setPercentage(serverDataJson.optDouble("DiscountPercentage", 0));
                    discount.setType(serverDataJson.optInt("DiscountType", 0));
                    discount.setUsage(serverDataJson.optInt("DiscountUsage", 0));
                    discount.setSortIndex(serverDataJson.optInt("SortIndex", 0));
                    discount.setStatus(ObjectStatus.fromCode(serverDataJson.optInt("Status", 0)));
                    discount.setMemoText(JsonHelper.getStringOrDefault(serverDataJson, "MemoText", ""));

                    // The server's ChangedDateTimeUTC is passed as the change time rather than the
                    // local clock.
                    discount.setState(0, changedDateTimeUTC, true);
                }
                catch (Exception e) {
                    AppLog.errorTagged("Speedy", "Exception Discounts: " + e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }

            }
        }

        // Statistikdaten übernehmen
        try {
            ServiceSyncHelper.SyncStats stats = syncState.getOrCreateStats("sd_discounts");
            // With no per-table stats object both counter sets are reset. A null rspStatsJson
            // throws and is caught below.
            JSONObject tableStats = rspStatsJson.optJSONObject("sd_discounts");
            if (tableStats == null) {
                stats.resetSendCounters();
                stats.resetReceiveCounters();
            }
            else {
                stats.transmitted = tableStats.optInt("transmitted");
                stats.inserted = tableStats.optInt("inserted");
                stats.updated = tableStats.optInt("updated");
                // The server's key is "error"; optInt gives 0 when it is absent.
                stats.errors = tableStats.optInt("error");
                // Comes from this instance's last createRequest, not from the server.
                stats.remainingSend = remainingCount;
                stats.returned = tableStats.optInt("returned");
                stats.createdCount = createdCount;
                stats.zeroCount = zeroCount;
                stats.receiveErrors = errorCount;
                stats.remainingReceive = tableStats.optInt("remaining");

                if(tableStats.optInt("transmitted") != 0 || tableStats.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_discounts: sent " + tableStats.optInt("transmitted") + " (remaining " + stats.remainingSend + "), received " + tableStats.optInt("returned") + " (remaining " + stats.remainingReceive + ")");
                }
                // 100 matches the local batch cap and the selectLimit sent, so a full page sets
                // the flag. Example: 100 gives true, 99 gives false.
                stats.sendLimitReached = (tableStats.optInt("transmitted") >= 100);
                if(stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_discounts: send limit reached!");
                }

                stats.receiveLimitReached = (tableStats.optInt("returned") >= 100);
                if(stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_discounts: receive limit reached!");
                }

            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync Discounts write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        // Passes -1 to onIndexSelected for each discount from listWithDeleted(true); createRequest
        // passes 0 to each discount it packs.
        List<Discount> discounts = Discount.listWithDeleted(true);
        for (Discount discount : discounts) {
            discount.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List updatedInstances, boolean retrieveRemainingCount) {
        try {
            remainingCount=0;

            JSONArray clientDataJsonArray = new JSONArray();
            // Local discounts are packed only when isReceiveEnabled is true; server rows are
            // requested below only when isSendEnabled is true.
            if(isReceiveEnabled()) {
                int count = 0;
                List<Discount> toBeSent = Discount.listWithDeleted(true);

                // Discounts mit Änderungen übernehmen
                for(Discount discount : toBeSent) {
                    if(discount.isPendingInsert()) {
                        // With 120 pending discounts the first 100 are packed.
                        // retrieveRemainingCount true leaves remainingCount at 20; false stops at
                        // the 101st pending discount with remainingCount 0.
                        if (count < 100) {
                            updatedInstances.add(discount);
                            discount.onIndexSelected(0);
                            JSONObject record = new JSONObject();
                            record.putOpt("DiscountID", Long.toString(discount.getId()));
                            record.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(discount.getTimestamp()));
                            record.putOpt("DiscountText", discount.getText());
                            // The percentage is sent as text rounded to six decimals through
                            // SIX_DECIMAL_DOT_FORMAT, not as a JSON number.
                            record.putOpt("DiscountPercentage", Utility.formatRounded(discount.getPercentage(), 6, Utility.SIX_DECIMAL_DOT_FORMAT));
                            record.putOpt("DiscountType", discount.getType());
                            record.putOpt("DiscountUsage", discount.getUsage());
                            record.putOpt("SortIndex", discount.getSortIndex());
                            record.putOpt("Status", discount.getStatus().getCode());
                            record.putOpt("MemoText", discount.getMemoText());
                            clientDataJsonArray.put(record);

                            count++;
                        }
                        else {
                            if (retrieveRemainingCount) {
                                remainingCount++;
                            }
                            else {
                                break;
                            }
                        }
                    }
                }
            }

            JSONObject requestJson = new JSONObject();
            // clientData is left out when no discount is pending.
            if (clientDataJsonArray.length()>0) {
                requestJson.put("clientData", clientDataJsonArray);
            }

            if (isSendEnabled()) {
                requestJson.put("serverData", true);
                requestJson.put("selectLimit", 100);
                if (retrieveRemainingCount) {
                    requestJson.put("determineRemaining", true);
                }
            }
            return requestJson;
        }
        catch(Exception e) {
            // Fehler in Sync werden nicht angezeigt, nur Log
            AppLog.errorTagged("Speedy", "Service Sync Discounts: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
        return null;
    }
}
