/*
 * Synchronizes user records with a sync service using the same two-step pattern, sharing
 * remainingCount between the steps. createRequest gathers up to 100 pending local users into the
 * caller's list and a clientData array with every user field. It also counts the overflow when
 * asked, and requests server rows when enabled. processResponse inserts users it cannot find by ID
 * and overwrites existing users whose server change time is newer. It then stores the server's
 * "sd_users" counters along with its own insert, update and error counts in the sync state.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.model.Setting;
import app.model.User;
import app.devices.printing.ObjectStatus;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;


public class SyncUsers extends SyncTask {
    /**
     * Overflow count from the last createRequest, read back as remainingSend in processResponse.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        return "sd_users";
    }

    @Override
    public boolean isSendEnabled() {
        // Setting value 1 or 3 enables this check. Value 2 or 3 enables isReceiveEnabled.
        return (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 1) || (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 2) || (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject responseJson, JSONObject stats, ServiceSyncHelper.SyncState syncState) {
        int inserted = 0;
        int updated = 0;
        int error = 0;
        JSONArray jsonArray = responseJson.optJSONArray("serverData");
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(index);
                    DateTime changedDateTime = Utility.parseUtcDateTime(obj.getString("ChangedDateTimeUTC"));
                    User user = User.findById(Utility.parseLongOrDefault(obj.getString("UserID"), -1));
                    // findById signals a missing user through an ID of -1.
                    if (user.getId() == -1) {
                        // The new user takes the server's ID, name, sort index and image path. All
                        // fields are then set again below.
                        user = User.insert(Utility.parseLongOrDefault(obj.getString("UserID"), -1), JsonHelper.getStringOrDefault(obj, "UserName", ""), obj.optInt("SortIndex", 0), JsonHelper.getStringOrDefault(obj, "UserImagePath", ""));
                        inserted++;
                    } else if(changedDateTime.isAfter(user.getTimestamp())){
                        updated++;
                    } else {
                        continue;
                    }
                    // Inserted and updated users both get every field from the row. Missing text
                    // fields become empty strings and a missing SortIndex or Status becomes 0.
                    user.setUserNumber(JsonHelper.getStringOrDefault(obj, "UserNumber", ""));
                    user.setUserName(JsonHelper.getStringOrDefault(obj, "UserName", ""));
                    // A missing UserGroupID makes getString throw, so the row is counted as an
                    // error after earlier setters have already run.
                    user.setUserGroupID(Utility.parseLongOrDefault(obj.getString("UserGroupID"), -1));
                    user.setSortIndex(obj.optInt("SortIndex", 0));
                    user.setStatus(ObjectStatus.fromCode(obj.optInt("Status", 0)));
                    user.setMemoText(JsonHelper.getStringOrDefault(obj, "MemoText", ""));
                    user.setPassword(JsonHelper.getStringOrDefault(obj, "Password", ""));
                    user.setImagePath(JsonHelper.getStringOrDefault(obj, "UserImagePath", ""));
                    // Without BgColor the user gets the default "#FF000000".
                    user.setBgColor(JsonHelper.getStringOrDefault(obj, "BgColor", "#FF000000"));
                    user.setCashboxes(JsonHelper.getStringOrDefault(obj, "Cashboxes", ""));
                    user.setState(0, changedDateTime, true);
                } catch (Exception e) {
                    // The failure is logged and counted, and the loop continues with the next row.
                    AppLog.errorTagged("Speedy", "Exception Users: " + e.getClass().toString() + ". " + e.getMessage());
                    error++;
                }
            }
        }
        try {
            ServiceSyncHelper.SyncStats syncStats = syncState.getOrCreateStats("sd_users");
            JSONObject stat = stats.optJSONObject("sd_users");
            // If the server sent no "sd_users" stats, both counter sets are reset and the local
            // counts from this response are dropped.
            if (stat == null) {
                syncStats.resetSendCounters();
                syncStats.resetReceiveCounters();
            } else {
                syncStats.transmitted = stat.optInt("transmitted");
                syncStats.inserted = stat.optInt("inserted");
                syncStats.updated = stat.optInt("updated");
                syncStats.errors = stat.optInt("error");
                // Uses the overflow counted by the preceding createRequest. It stays 0 if
                // determineRemaining was false.
                syncStats.remainingSend = remainingCount;
                syncStats.returned = stat.optInt("returned");
                syncStats.createdCount = inserted;
                // zeroCount receives the number of users updated in this response.
                syncStats.zeroCount = updated;
                syncStats.receiveErrors = error;
                syncStats.remainingReceive = stat.optInt("remaining");
                if ((stat.optInt("transmitted") != 0) || (stat.optInt("returned") != 0)) {
                    AppLog.debugTagged("Speedy", "Sync sd_users: sent " + stat.optInt("transmitted") + " (remaining " + syncStats.remainingSend + "), received " + stat.optInt("returned") + " (remaining " + syncStats.remainingReceive + ")");
                }
                // Reaching 100, the batch size used on both sides, flags the limit. For example,
                // 100 transmitted sets it, while 99 does not.
                syncStats.sendLimitReached = stat.optInt("transmitted") >= 100;
                if (syncStats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_users: send limit reached!");
                }
                syncStats.receiveLimitReached = stat.optInt("returned") >= 100;
                if (syncStats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_users: receive limit reached!");
                }
            }
        } catch (Exception e2) {
            AppLog.errorTagged("Speedy", "Service Sync Users write stats: exception " + e2.getClass().toString() + ". " + e2.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        // getUsers(true) is cast to a typed list, and -1 is passed to each user.
        for (User user : (List<User>) User.getUsers(true)) {
            user.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List list, boolean determineRemaining) {
        JSONObject requestData;
        try {
            // Reset at the start so a previous request's overflow is never reported again.
            remainingCount = 0;
            JSONArray clientData = new JSONArray();
            if (isReceiveEnabled()) {
                int countTransmitted = 0;
                for (User user : (List<User>) User.getUsers(true)) {
                    // Only users pending insert are collected.
                    if (user.isPendingInsert()) {
                        // The first 100 pending users go into the batch. For example, 250 pending
                        // users with determineRemaining give 100 sent and remainingCount 150.
                        if (countTransmitted < 100) {
                            list.add(user);
                            // 0 marks a user as placed in this batch, in contrast to -1 from
                            // resetBalancePositions.
                            user.onIndexSelected(0);
                            JSONObject obj = new JSONObject();
                            // Both IDs are sent as strings, which matches how processResponse
                            // parses them with parseLongOrDefault.
                            obj.putOpt("UserID", Long.toString(user.getId()));
                            obj.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(user.getTimestamp()));
                            obj.putOpt("UserNumber", user.getUserNumber());
                            obj.putOpt("UserName", user.getUserName());
                            obj.putOpt("UserGroupID", Long.toString(user.getUserGroupID()));
                            obj.putOpt("SortIndex", user.getSortIndex());
                            obj.putOpt("Status", user.getStatus().getCode());
                            obj.putOpt("MemoText", user.getMemoText());
                            obj.putOpt("Password", user.getPassword());
                            obj.putOpt("UserImagePath", user.getImagePath());
                            obj.putOpt("BgColor", user.getBgColor());
                            obj.putOpt("Cashboxes", user.getCashboxes());
                            clientData.put(obj);
                            countTransmitted++;
                        } else if (!determineRemaining) {
                            // Without determineRemaining, the loop ends at the 101st pending user
                            // and leaves the overflow uncounted.
                            break;
                        } else {
                            remainingCount++;
                        }
                    }
                }
            }
            requestData = new JSONObject();
            // An empty batch leaves clientData out of the request.
            if (clientData.length() > 0) {
                requestData.put("clientData", clientData);
            }
            if (isSendEnabled()) {
                // Asks for at most 100 server rows. The determineRemaining flag is only added when
                // requested.
                requestData.put("serverData", true);
                requestData.put("selectLimit", 100);
                if (determineRemaining) {
                    requestData.put("determineRemaining", true);
                }
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync Users: exception " + e.getClass().toString() + ". " + e.getMessage());
            // A failure anywhere returns null, even though the users already in the list remain
            // there.
            return null;
        }
        return requestData;
    }
}
