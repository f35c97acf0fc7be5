/*
 * Exchanges user permission records between local storage and a sync service, in two steps that
 * share the remainingCount field. createRequest must run first: it collects up to 100 pending
 * local permissions into the caller's list and a clientData array, counts any overflow, and may
 * ask for server rows. processResponse then applies the returned serverData rows: it creates
 * unknown permissions and overwrites those with a newer change time. It also copies the server's
 * per-task counters, together with its own insert, update and error counts, into the shared sync
 * state under "sd_userpermissions".
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.model.Setting;
import app.model.UserPermission;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;


public class SyncUserPermissions extends SyncTask {
    /**
     * Pending records beyond the 100-record batch, counted only when createRequest runs with
     * determineRemaining. Reported as remainingSend by the next processResponse.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        return "sd_userpermissions";
    }

    @Override
    public boolean isSendEnabled() {
        // The same setting drives both directions: 1 enables only this check, 2 only the receive
        // check, and 3 enables both.
        return (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 1) || (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 2) || (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject responseJson, JSONObject stats, ServiceSyncHelper.SyncState syncState) {
        JSONObject jsonObject;
        int inserted = 0;
        int updated = 0;
        int error = 0;
        // A response without a serverData array skips the record loop, but the stats below are
        // still written.
        JSONArray serverArray = responseJson.optJSONArray("serverData");
        if (serverArray != null) {
            for (int i = 0; i < serverArray.length(); i++) {
                try {
                    jsonObject = serverArray.getJSONObject(i);
                    DateTime changedDateTime = Utility.parseUtcDateTime(jsonObject.getString("ChangedDateTimeUTC"));
                    // getString throws when UserGroupID or UserID is missing. The catch then
                    // counts the row as an error. An unparsable ID becomes -1 instead.
                    UserPermission userPermission = UserPermission.find(Utility.parseLongOrDefault(jsonObject.getString("UserGroupID"), -1), Utility.parseLongOrDefault(jsonObject.getString("UserID"), -1), JsonHelper.getStringOrDefault(jsonObject, "PermissionName", ""));
                    if (userPermission.getPermission() == null) {
                        userPermission = UserPermission.create(Utility.parseLongOrDefault(jsonObject.getString("UserGroupID"), -1), Utility.parseLongOrDefault(jsonObject.getString("UserID"), -1), JsonHelper.getStringOrDefault(jsonObject, "PermissionName", ""));
                        // An unknown permission name is only logged here. The row still counts as
                        // inserted and its value is still applied.
                        if (userPermission.getPermission() == null) {
                            AppLog.warnTagged("Speedy", "Sync: UserPermission " + JsonHelper.getStringOrDefault(jsonObject, "PermissionName", "") +" unbekannt!!");
                        }
                        inserted++;
                    } else if(!changedDateTime.isAfter(userPermission.getTimestamp())){
                        continue;
                    } else {
                        updated++;
                    }
                    // A missing PermissionValue stores 0.
                    userPermission.setValue(jsonObject.optInt("PermissionValue", 0));
                    userPermission.setState(0, changedDateTime, true);
                } catch (Exception e) {
                    // Any failure affects only this row: it raises the error count and the loop
                    // moves on to the next row.
                    AppLog.errorTagged("Speedy", "Exception UserPermissions: " + e.getClass().toString() + ". " + e.getMessage());
                    error++;
                }
            }
        }
        try {
            ServiceSyncHelper.SyncStats syncStats = syncState.getOrCreateStats("sd_userpermissions");
            jsonObject = stats.optJSONObject("sd_userpermissions");
            // Without a "sd_userpermissions" entry in stats, both counter sets are reset and this
            // call's local insert, update and error counts are not recorded.
            if (jsonObject == null) {
                syncStats.resetSendCounters();
                syncStats.resetReceiveCounters();
            } else {
                syncStats.transmitted = jsonObject.optInt("transmitted");
                syncStats.inserted = jsonObject.optInt("inserted");
                syncStats.updated = jsonObject.optInt("updated");
                syncStats.errors = jsonObject.optInt("error");
                syncStats.remainingSend = remainingCount;
                syncStats.returned = jsonObject.optInt("returned");
                syncStats.createdCount = inserted;
                // zeroCount holds the number of rows updated in this response.
                syncStats.zeroCount = updated;
                syncStats.receiveErrors = error;
                syncStats.remainingReceive = jsonObject.optInt("remaining");
                if ((jsonObject.optInt("transmitted") != 0) || (jsonObject.optInt("returned") != 0)) {
                    AppLog.debugTagged("Speedy", "Sync sd_userpermissions: sent " + jsonObject.optInt("transmitted") + " (remaining " + syncStats.remainingSend + "), received " + jsonObject.optInt("returned") + " (remaining " + syncStats.remainingReceive + ")");
                }
                // The threshold matches the batch size of 100, so a full batch is reported as a
                // reached limit.
                syncStats.sendLimitReached = jsonObject.optInt("transmitted") >= 100;
                if (syncStats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_userpermissions: send limit reached!");
                }
                syncStats.receiveLimitReached = jsonObject.optInt("returned") >= 100;
                if (syncStats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_userpermissions: receive limit reached!");
                }
            }
        } catch (Exception e2) {
            AppLog.errorTagged("Speedy", "Service Sync UserPermissions write stats: exception " + e2.getClass().toString() + ". " + e2.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        for (UserPermission userPermission : UserPermission.getAll()) {
            // -1 is passed to every permission, while createRequest passes 0 only to those placed
            // in the batch.
            userPermission.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List list, boolean determineRemaining) {
        JSONObject requestData;
        try {
            // Cleared on each call so that the count only reflects the current request.
            remainingCount = 0;
            JSONArray clientData = new JSONArray();
            if (isReceiveEnabled()) {
                int countTransmitted = 0;
                for (UserPermission userPermission : UserPermission.getAll()) {
                    // Only permissions with a non-empty key that are pending insert are
                    // considered.
                    if (userPermission.getPermission().getKey().length() != 0 && userPermission.isPendingInsert()) {
                        // With 130 pending records, the first 100 are sent. If determineRemaining
                        // is set, remainingCount ends at 30.
                        if (countTransmitted < 100) {
                            list.add(userPermission);
                            userPermission.onIndexSelected(0);
                            JSONObject obj = new JSONObject();
                            obj.putOpt("UserGroupID", Long.toString(userPermission.getGroupId()));
                            obj.putOpt("UserID", Long.toString(userPermission.getUserId()));
                            obj.putOpt("PermissionName", userPermission.getPermission().getKey());
                            obj.putOpt("PermissionValue", userPermission.getValue());
                            obj.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(userPermission.getTimestamp()));
                            clientData.put(obj);
                            countTransmitted++;
                        } else if (!determineRemaining) {
                            // Without determineRemaining, the scan stops at the first record over
                            // the limit, and remainingCount stays 0.
                            break;
                        } else {
                            remainingCount++;
                        }
                    }
                }
            }
            requestData = new JSONObject();
            // clientData is added only when at least one record was collected.
            if (clientData.length() > 0) {
                requestData.put("clientData", clientData);
            }
            if (isSendEnabled()) {
                // Asks the server to return its rows, limited to 100 per request.
                requestData.put("serverData", true);
                requestData.put("selectLimit", 100);
                if (determineRemaining) {
                    requestData.put("determineRemaining", true);
                }
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync UserPermissions: exception " + e.getClass().toString() + ". " + e.getMessage());
            // The caller gets null instead of a partial request. Records already added to the list
            // stay there.
            return null;
        }
        return requestData;
    }
}
