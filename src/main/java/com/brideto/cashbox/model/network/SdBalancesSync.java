/*
 * Syncs balance records between the local store and the sync server, using the product sync
 * direction setting. createRequest packs up to 100 balances waiting to be sent with all their
 * fields, marks each one, and asks the server for changes. processResponse creates missing
 * balances, overwrites existing ones only when the server timestamp is strictly newer, and fills
 * the SyncStats entry "sd_balances". The remainingCount field carries the local backlog from
 * createRequest to processResponse, so the two calls run in that order on the same instance.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.AccountType;
import app.model.Balance;
import app.model.Setting;
import app.util.JsonHelper;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync for "Balances"
 */
public class SdBalancesSync extends SyncTask {
    /**
     * Pending balances beyond the cap of 100, counted only when countRemaining is set.
     * createRequest resets it and processResponse reports it as remainingSend.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        return "sd_balances";
    }

    @Override
    public boolean isSendEnabled() {
        // Unlike the certificate and closing-run syncs, this reads SERVICE_SYNC_DIR_PRODUCTS. A
        // value of 1 or 3 enables sending, and 3 enables both directions.
        return Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        return Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3;
    }

    @Override
    public void processResponse(JSONObject response, JSONObject responseWrapper, ServiceSyncHelper.SyncState state) {
        // Process server data
        JSONArray serverData = response.optJSONArray("serverData");
        // Updated balances go into syncCount, created ones into newCount, and failed entries into
        // errorCount. Entries that are not newer are counted nowhere.
        int syncCount = 0;
        int newCount = 0;
        int errorCount = 0;
        if (serverData != null) {
            // Each entry has its own try block, so a bad balance is logged and counted without
            // stopping the batch.
            for (int i = 0; i < serverData.length(); i++) {
                try {
                    JSONObject serverBalance = serverData.getJSONObject(i);
                    DateTime serverTimestamp = Utility.parseUtcDateTime(serverBalance.getString("ChangedDateTimeUTC"));
                    // A missing BalanceID makes getString throw, and the entry counts as an error.
                    // A non-numeric value becomes -1.
                    long serverId = Utility.parseLongOrDefault(serverBalance.getString("BalanceID"), -1);
                    Balance localBalance = Balance.getById(serverId);
                    // An id of -1 from getById means the balance is not stored locally. It is then
                    // created from the server's type, text and sort index, with type 0 when
                    // BalanceType is missing.
                    if (localBalance.getId() == -1) {
                        long balanceId = Utility.parseLongOrDefault(serverBalance.getString("BalanceID"), -1);
                        AccountType type = AccountType.fromValue(serverBalance.optInt("BalanceType", 0));
                        String text = JsonHelper.getStringOrDefault(serverBalance, "BalanceText", "");
                        int sortIndex = serverBalance.optInt("SortIndex", 0);
                        localBalance = Balance.create(balanceId, type, text, sortIndex);
                        newCount++;
                    } else if (!serverTimestamp.isAfter(localBalance.getTimestamp())) {
                        continue;
                    } else {
                        syncCount++;
                    }
                    // The fields are applied to new and updated balances alike, so text and sort
                    // index passed to create are set once more here.
                    localBalance.setNumber(JsonHelper.getStringOrDefault(serverBalance, "BalanceNumber", ""));
                    localBalance.setText(JsonHelper.getStringOrDefault(serverBalance, "BalanceText", ""));
                    // Status falls back to code 0 when the server omits it.
                    localBalance.setStatus(ObjectStatus.fromCode(serverBalance.optInt("Status", 0)));
                    localBalance.setSortIndex(serverBalance.optInt("SortIndex", 0));
                    localBalance.setMemoText(JsonHelper.getStringOrDefault(serverBalance, "MemoText", ""));
                    // ParentBalanceID and CustomerID are read with getString, so an entry missing
                    // either fails and is counted as an error. Non-numeric values become -1.
                    localBalance.setParentId(Utility.parseLongOrDefault(serverBalance.getString("ParentBalanceID"), -1));
                    localBalance.setCustomerId(Utility.parseLongOrDefault(serverBalance.getString("CustomerID"), -1));
                    localBalance.setImagePath(JsonHelper.getStringOrDefault(serverBalance, "ImagePath", ""));
                    // ValidFrom and ValidTo are parsed in ISO date-time format, matching how
                    // createRequest writes them. A missing key passes an empty string to
                    // parseDateTime.
                    localBalance.setValidFrom(Utility.parseDateTime(JsonHelper.getStringOrDefault(serverBalance, "ValidFrom", ""), Utility.ISO_DATE_TIME_FORMAT, true));
                    localBalance.setValidTo(Utility.parseDateTime(JsonHelper.getStringOrDefault(serverBalance, "ValidTo", ""), Utility.ISO_DATE_TIME_FORMAT, true));

                    // Stores the server timestamp, so the same server version is skipped the next
                    // time it arrives.
                    localBalance.setState(0, serverTimestamp, true);
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "Exception Balances: " + e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }
            }
        }

        // Sync statistics
        try {
            // Stats are recorded even when the response had no serverData.
            ServiceSyncHelper.SyncStats stats = state.getOrCreateStats("sd_balances");
            JSONObject syncDataSdBalances = responseWrapper.optJSONObject("sd_balances");
            if (syncDataSdBalances != null) {
                stats.transmitted = syncDataSdBalances.optInt("transmitted");
                stats.inserted = syncDataSdBalances.optInt("inserted");
                stats.updated = syncDataSdBalances.optInt("updated");
                stats.errors = syncDataSdBalances.optInt("error");
                // The send backlog comes from the last createRequest. The remaining figures come
                // from the server's wrapper section.
                stats.remainingSend = this.remainingCount;
                stats.returned = syncDataSdBalances.optInt("returned");
                stats.createdCount = newCount;
                // zeroCount holds the number of existing balances that were updated.
                stats.zeroCount = syncCount;
                stats.receiveErrors = errorCount;
                stats.remainingReceive = syncDataSdBalances.optInt("remaining");
                if (syncDataSdBalances.optInt("transmitted") != 0 || syncDataSdBalances.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_balances: sent " + syncDataSdBalances.optInt("transmitted")
                            + " (remaining " + stats.remainingSend + "), received " +
                            syncDataSdBalances.optInt("returned") + " (remaining " + stats.remainingReceive + ")");
                }
                // 100 equals the client cap and selectLimit, so reaching it means a full batch.
                stats.sendLimitReached = syncDataSdBalances.optInt("transmitted") >= 100;
                if (stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_balances: send limit reached!");
                }
                stats.receiveLimitReached = syncDataSdBalances.optInt("returned") >= 100;
                if (stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_balances: receive limit reached!");
                }
            } else {
                // With no section for this task, both counter groups are cleared so stale numbers
                // are not shown.
                stats.resetSendCounters();
                stats.resetReceiveCounters();
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Sync Balances write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
            // Unlike the other syncs, this one also prints the stack trace after logging.
            e.printStackTrace();
        }
    }

    @Override
    public void resetBalancePositions() {
        // Uses the same getList(true) selection as createRequest and passes -1 to onIndexSelected
        // of each balance in it.
        List<Balance> balances = Balance.getList(true);
        for (Balance balance : balances) {
            balance.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List list, boolean countRemaining) {
        try {
            // Cleared so each request reports only its own backlog.
            this.remainingCount = 0;
            int localAccountCount = 0;

            // Add local balances
            JSONArray clientData = new JSONArray();
            // Local balances are gathered only when isReceiveEnabled is true. Server data is
            // requested only when isSendEnabled is true.
            if (isReceiveEnabled()) {
                List<Balance> balances = Balance.getList(true);
                for (Balance balance : balances) {
                    if (balance.isPendingInsert()) {
                        // With 120 pending balances and countRemaining set, 100 are packed and
                        // remainingCount becomes 20. Without countRemaining, the loop breaks at
                        // the 101st.
                        if (localAccountCount < 100) {
                            list.add(balance);
                            localAccountCount++;

                            // The balance is marked with 0 and added to the caller's list, which
                            // tells the caller which balances this request carries.
                            balance.onIndexSelected(0);
                            JSONObject clientDataBalance = new JSONObject();
                            // Ids are sent as decimal strings and the timestamp as UTC, under the
                            // keys that processResponse reads.
                            clientDataBalance.putOpt("BalanceID", Long.toString(balance.getId()));
                            clientDataBalance.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(balance.getTimestamp()));
                            // The type goes as its numeric value and the status as its code, which
                            // processResponse turns back through fromValue and fromCode.
                            clientDataBalance.putOpt("BalanceType", balance.getType().getValue());
                            clientDataBalance.putOpt("BalanceNumber", balance.getNumber());
                            clientDataBalance.putOpt("BalanceText", balance.getText());
                            clientDataBalance.putOpt("Status", balance.getStatus().getCode());
                            clientDataBalance.putOpt("SortIndex", balance.getSortIndex());
                            clientDataBalance.putOpt("MemoText", balance.getMemoText());
                            clientDataBalance.putOpt("ParentBalanceID", Long.toString(balance.getParentId()));
                            clientDataBalance.putOpt("CustomerID", Long.toString(balance.getCustomerId()));
                            clientDataBalance.putOpt("ImagePath", balance.getImagePath());
                            // The validity dates are written with formatDateTimeOrNull in ISO
                            // format through JsonHelper.putString.
                            JsonHelper.putString(clientDataBalance, "ValidFrom", Utility.formatDateTimeOrNull(balance.getValidFrom(), Utility.ISO_DATE_TIME_FORMAT, true));
                            JsonHelper.putString(clientDataBalance, "ValidTo", Utility.formatDateTimeOrNull(balance.getValidTo(), Utility.ISO_DATE_TIME_FORMAT, true));
                            clientData.put(clientDataBalance);
                        } else if (countRemaining) {
                            remainingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }

            JSONObject syncRequestGroupItems = new JSONObject();
            // The clientData key is left out when no balance is pending.
            if (clientData.length() > 0) {
                syncRequestGroupItems.put("clientData", clientData);
            }
            if (isSendEnabled()) {
                // selectLimit 100 is the threshold that processResponse uses for
                // receiveLimitReached.
                syncRequestGroupItems.put("serverData", true);
                syncRequestGroupItems.put("selectLimit", 100);
                if (countRemaining) {
                    syncRequestGroupItems.put("determineRemaining", true);
                }
            }
            return syncRequestGroupItems;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Sync Balance: exception " + e.getClass().toString() + ". " + e.getMessage());
            // Any exception yields null instead of a partial request.
            return null;
        }
    }

}
