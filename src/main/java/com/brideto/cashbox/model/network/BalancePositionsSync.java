/*
 * Synchronizes balance positions with the server as one SyncTask. createRequest prepares the local
 * positions and asks for at most 100 server rows. processResponse creates positions that are
 * missing, applies each row's quantity and amount, and writes this task's counters into the shared
 * SyncState under sd_balancepos. The localRemaining field links the two calls: createRequest
 * resets it and processResponse copies it into the send stats. resetBalancePositions marks every
 * stored position for transfer again.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.model.BalancePosition;
import app.model.Setting;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BalancePositionsSync extends SyncTask {

    /**
     * createRequest resets this to 0 and processResponse copies it into remainingSend; nothing
     * else in this class changes it.
     */
    private int localRemaining = 0;  // local 데이터 Remaining Count

    public BalancePositionsSync() {
    }

    @Override
    public String getName() {
        // Equals the literal key that processResponse uses both for its SyncStats entry and for
        // the entry it reads from sd_stats.
        return "sd_balancepos";
    }

    @Override
    public boolean isSendEnabled() {
        // Sending is on when the products direction setting is 1 or 3.
        return Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        // Receiving is on when the receipts direction setting is 2 or 3.
        return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
    }

    @Override
    public void processResponse(JSONObject data, JSONObject sd_stats, ServiceSyncHelper.SyncState syncState) {
        int importErrors = 0;
        int importInserts = 0;

        // A missing or non-array serverData skips the import, but the stats block below still
        // runs.
        JSONArray serverData = data.optJSONArray("serverData");
        if (serverData != null) {
            for (int index = 0; index < serverData.length(); ++index) {
                // Each row has its own try, so a bad row is logged, counted in importErrors, and
                // the loop continues with the next row.
                try {
                    JSONObject balancePositionInfo = serverData.getJSONObject(index);
                    // An ID that cannot be parsed becomes -1. ProductID is read with getString,
                    // which throws when the key is absent, so such a row counts as an error.
                    long longBalanceid = Utility.parseLongOrDefault(JsonHelper.getString(balancePositionInfo, "BalanceID"), -1L);
                    long longProductid = Utility.parseLongOrDefault(balancePositionInfo.getString("ProductID"), -1L);
                    BalancePosition balancePosition = BalancePosition.find(longBalanceid, longProductid, JsonHelper.getStringOrDefault(balancePositionInfo, "ProductVariantName", ""));
                    // An id of -1 from find means no stored position matches the balance, product
                    // and variant triple, so one is created and counted in importInserts.
                    if (balancePosition.getId() == -1L) {
                        balancePosition = BalancePosition.create(Utility.parseLongOrDefault(balancePositionInfo.getString("BalanceID"), -1L),
                                Utility.parseLongOrDefault(balancePositionInfo.getString("ProductID"), -1L),
                                JsonHelper.getStringOrDefault(balancePositionInfo, "ProductVariantName", ""));
                        AppLog.debugTagged("Speedy", "Sync: BalancePositions " + balancePosition.getBalanceId() + "/" + balancePosition.getProductId() + "/" + balancePosition.getProductVariantName() + " created.");
                        ++importInserts;
                    }

                    // Whether receipt positions are also received decides if
                    // finalizeServerTransmission applies pending quantity adjustments. A missing
                    // Quantity or Amount is passed as 0.0.
                    boolean usePendingQuantAdjust = ServiceSyncHelper.getTaskOfType(ReceiptPosSync.class).isReceiveEnabled();
                    balancePosition.finalizeServerTransmission(balancePositionInfo.optDouble("Quantity", 0.0), balancePositionInfo.optDouble("Amount", 0.0), usePendingQuantAdjust);
                } catch (Exception exception) {
                    AppLog.errorTagged("Speedy", "Exception BalancePositions: " + exception.getClass().toString() + ". " + exception.getMessage());
                    ++importErrors;
                }
            }
        }

        // A failure while writing stats is only logged, for example when sd_stats is null. Rows
        // already imported stay.
        try {
            ServiceSyncHelper.SyncStats cs = syncState.getOrCreateStats("sd_balancepos");
            JSONObject sdStats = sd_stats.optJSONObject("sd_balancepos");
            // Without an sd_balancepos entry both counter groups are zeroed, so the inserts and
            // errors counted above are not recorded.
            if (sdStats == null) {
                cs.resetSendCounters();
                cs.resetReceiveCounters();
            } else {
                cs.transmitted = sdStats.optInt("transmitted");
                cs.inserted = sdStats.optInt("inserted");
                cs.updated = sdStats.optInt("updated");
                cs.errors = sdStats.optInt("error");
                cs.remainingSend = this.localRemaining;
                cs.returned = sdStats.optInt("returned");
                cs.createdCount = importInserts;
                cs.zeroCount = 0;
                cs.receiveErrors = importErrors;
                cs.remainingReceive = sdStats.optInt("remaining");
                if (sdStats.optInt("transmitted") != 0 || sdStats.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_balancepos: sent " + sdStats.optInt("transmitted") + " (remaining " + cs.remainingSend + "), received " + sdStats.optInt("returned") + " (remaining " + cs.remainingReceive + ")");
                }

                // 100 equals selectLimit in createRequest. A batch at that size sets the flag that
                // SyncState.hasLimitReached reports.
                cs.sendLimitReached = sdStats.optInt("transmitted") >= 100;
                if (cs.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_balancepos: send limit reached!");
                }

                cs.receiveLimitReached = sdStats.optInt("returned") >= 100;
                if (cs.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_balancepos: receive limit reached!");
                }
            }
        } catch (Exception exception) {
            AppLog.errorTagged("Speedy", "Sync BalancePositions write stats: exception " + exception.getClass().toString() + ". " + exception.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        List list = BalancePosition.getAll();

        BalancePosition balancePosition;
        // onIndexSelected(-1) runs as the loop update, after each element is assigned, so every
        // position is marked for another transfer.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); balancePosition.onIndexSelected(-1)) {
            balancePosition = (BalancePosition) iterator.next();
        }

    }

    @Override
    public JSONObject createRequest(List entities, boolean determineRemaining) {
        JSONObject result = null;

        try {
            this.localRemaining = 0;
            // This runs before the send check, so positions are prepared even when sending is off
            // and the request is an empty object.
            BalancePosition.prepareServerTransmission();
            result = new JSONObject();
            if (this.isSendEnabled()) {
                result.put("serverData", true);
                result.put("selectLimit", 100);
                // The server is asked to report remaining rows only when determineRemaining is set.
                if (determineRemaining) {
                    result.put("determineRemaining", true);
                }
            }
        } catch (Exception exception) {
            AppLog.errorTagged("Speedy", "Sync BalancePositions: exception " + exception.getClass().toString() + ". " + exception.getMessage());
            // Null tells the caller that no request could be built.
            result = null;
        }

        return result;
    }
}
