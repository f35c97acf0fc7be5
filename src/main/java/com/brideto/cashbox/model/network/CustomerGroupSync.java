/*
 * Synchronises customer groups with the service under the table key "sd_customergroups".
 * createRequest collects locally pending groups, at most 100 per call, into a "clientData" array
 * and appends each one to the caller's updatedInstances list. It also asks for server rows when
 * sending is enabled. processResponse applies the returned "serverData" rows to local records and
 * copies the server's per-table counters into the shared SyncState. The two calls share the
 * remainingCount field, so processResponse reports the overflow counted by the createRequest call
 * made just before it on the same instance.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.CustomerGroup;
import app.model.Setting;
import org.joda.time.DateTime;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerGroupSync extends SyncTask {
    /**
     * Counts pending groups beyond the 100-record cap in the last createRequest call. It stays 0
     * unless retrieveRemainingCount was true, and processResponse copies it into remainingSend.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        // The same literal is used as the stats key in processResponse, so the two must change
        // together.
        return "sd_customergroups";
    }

    @Override
    public boolean isSendEnabled() {
        // SERVICE_SYNC_DIR_CUSTOMERS values 1 and 3 enable this direction and 2 and 3 enable the
        // other, so 3 turns on both and any other value neither.
        return (Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 3);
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
                    // getString throws when the key is absent, so a row without ChangedDateTimeUTC
                    // or CustomerGroupID ends in the catch and counts as an error.
                    DateTime changedDateTimeUTC = Utility.parseUtcDateTime(serverDataJson.getString("ChangedDateTimeUTC"));
                    CustomerGroup customerGroup = CustomerGroup.findById(Utility.parseLongOrDefault(serverDataJson.getString("CustomerGroupID"), -1));

                    // A looked-up object whose id reads -1 is treated as not stored yet. An id
                    // string that fails to parse also becomes -1 before the lookup.
                    if (customerGroup.getId() == -1) {
                        // neuen Datensatz erstellen
                        customerGroup = CustomerGroup.create(
                                Utility.parseLongOrDefault(serverDataJson.getString("CustomerGroupID"), -1),
                                JsonHelper.getStringOrDefault(serverDataJson, "CustomerGroupText", ""),
                                serverDataJson.optInt("SortIndex", 0));
                        createdCount++;
                    }
                    else {
                        // Datensatz ist schon vorhanden, kann aber bereits geändert worden sein
                        if (changedDateTimeUTC.isAfter(customerGroup.getTimestamp()) ) {
                            zeroCount++;
                        }
                        else{
                            continue;
                        }
                    }

                    // Datensatz auf den aktuellen Stand bringen und sichern
                    customerGroup.setName(JsonHelper.getStringOrDefault(serverDataJson, "CustomerGroupText", ""));
                    customerGroup.setBgColor(JsonHelper.getStringOrDefault(serverDataJson, "BgColor", ""));
                    customerGroup.setTextColor(JsonHelper.getStringOrDefault(serverDataJson, "TextColor", ""));
                    customerGroup.setSortIndex(serverDataJson.optInt("SortIndex", 0));
                    customerGroup.setStatus(ObjectStatus.fromCode(serverDataJson.optInt("Status", 0)));
                    // DiscountID is read with getString, so a row lacking it throws here after a
                    // new group was already created. That row is then counted both as created and
                    // as an error.
                    customerGroup.setDiscountId(Utility.parseLongOrDefault(serverDataJson.getString("DiscountID"), -1));
                    customerGroup.setDisplayMode(serverDataJson.optInt("DisplayMode", 0));
                    customerGroup.setDisplaySettings(JsonHelper.getStringOrDefault(serverDataJson, "DisplaySettings", ""));

                    customerGroup.setCashboxes(JsonHelper.getStringOrDefault(serverDataJson, "Cashboxes", ""));
                    // Gets the server's ChangedDateTimeUTC, not the local clock, as the change
                    // time for the stored group.
                    customerGroup.setState(0, changedDateTimeUTC, true);
                }
                catch (Exception e) {
                    AppLog.errorTagged("Speedy", "Exception CustomerGroups: " + e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }

            }
        }

        // Statistikdaten übernehmen
        try {
            ServiceSyncHelper.SyncStats stats = syncState.getOrCreateStats("sd_customergroups");
            // optJSONObject gives null when the stats carry no entry for this table, and then both
            // counter sets are reset rather than left from an earlier round. A null rspStatsJson
            // throws here and lands in the outer catch.
            JSONObject tableStats = rspStatsJson.optJSONObject("sd_customergroups");
            if (tableStats == null) {
                stats.resetSendCounters();
                stats.resetReceiveCounters();
            }
            else {
                // optInt without a default yields 0 for a missing key. The server's key for the
                // error count is "error", not "errors".
                stats.transmitted = tableStats.optInt("transmitted");
                stats.inserted = tableStats.optInt("inserted");
                stats.updated = tableStats.optInt("updated");
                stats.errors = tableStats.optInt("error");
                // This value comes from this instance's last createRequest, not from the server.
                stats.remainingSend = remainingCount;
                stats.returned = tableStats.optInt("returned");
                stats.createdCount = createdCount;
                stats.zeroCount = zeroCount;
                stats.receiveErrors = errorCount;
                stats.remainingReceive = tableStats.optInt("remaining");

                if(tableStats.optInt("transmitted") != 0 || tableStats.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_customergroups: sent " + tableStats.optInt("transmitted") + " (remaining " + stats.remainingSend + "), received " + tableStats.optInt("returned") + " (remaining " + stats.remainingReceive + ")");
                }
                // 100 matches both the client-side cap in createRequest and the selectLimit sent
                // to the server, so a full batch in either direction sets its flag. Example: 100
                // transmitted gives true, 99 gives false.
                stats.sendLimitReached = (tableStats.optInt("transmitted") >= 100);
                if(stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_customergroups: send limit reached!");
                }

                stats.receiveLimitReached = (tableStats.optInt("returned") >= 100);
                if(stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_customergroups: receive limit reached!");
                }

            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync CustomerGroups write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        // Passes -1 to onIndexSelected for every group from getAllIncluding(true), whereas
        // createRequest passes 0 to each group it packs.
        List<CustomerGroup> customerGroups = CustomerGroup.getAllIncluding(true);
        for (CustomerGroup customerGroup : customerGroups) {
            customerGroup.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List updatedInstances, boolean retrieveRemainingCount) {
        try {
            // Reset on every call so a count from an earlier request never carries over.
            remainingCount=0;

            JSONArray clientDataJsonArray = new JSONArray();
            // Local records are gathered only when isReceiveEnabled is true, while server rows are
            // requested further down only when isSendEnabled is true.
            if(isReceiveEnabled()) {
                int count = 0;
                List<CustomerGroup> toBeSent = CustomerGroup.getAllIncluding(true);

                // CustomerGroups mit Änderungen übernehmen
                for(CustomerGroup customerGroup : toBeSent) {
                    if(customerGroup.isPendingInsert()) {
                        // Example with 130 pending groups: the first 100 are packed. With
                        // retrieveRemainingCount true the loop goes on and remainingCount ends at
                        // 30; otherwise the 101st pending group breaks the loop and remainingCount
                        // stays 0.
                        if (count < 100) {
                            updatedInstances.add(customerGroup);
                            customerGroup.onIndexSelected(0);
                            JSONObject record = new JSONObject();
                            record.putOpt("CustomerGroupID", Long.toString(customerGroup.getId()));
                            record.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(customerGroup.getTimestamp()));
                            record.putOpt("CustomerGroupText", customerGroup.getName());
                            record.putOpt("BgColor", customerGroup.getBgColor());
                            record.putOpt("TextColor", customerGroup.getTextColor());
                            record.putOpt("SortIndex", customerGroup.getSortIndex());
                            record.putOpt("Status", customerGroup.getStatus().getCode());
                            record.putOpt("DiscountID", Long.toString(customerGroup.getDiscountId()));
                            record.putOpt("DisplayMode", customerGroup.getDisplayMode());
                            record.putOpt("DisplaySettings", customerGroup.getDisplaySettings());

                            record.putOpt("Cashboxes", customerGroup.getCashboxes());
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
            // The clientData key is left out when nothing is pending, so if both directions are
            // off the returned object is empty.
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
            AppLog.errorTagged("Speedy", "Service Sync CustomerGroups: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
        return null;
    }
}
