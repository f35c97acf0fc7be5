/*
 * Synchronizes user groups with the sync service through the UserGroup model, following the same
 * shape as the task sync. createRequest gathers up to 100 groups that report isPendingInsert,
 * gives each index 0, adds it to sendRecords and serializes it into clientData. processResponse
 * creates groups the client lacks, updates those whose server change time is later and skips the
 * rest, then records the server's per-table counts in SyncState. createRequest fills remaining and
 * processResponse reads it, so the request must be built first in each round.
 */
package com.brideto.cashbox.model.network;

import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncState;
import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncStats;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.ChangeTrackedEntity;
import app.model.Setting;
import app.model.UserGroup;
import app.util.JsonHelper;
import app.util.Utility;

import org.joda.time.DateTime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserGroupSync extends SyncTask
{

    /**
     * Pending groups beyond the first 100, counted only for remainingOnly requests and reported as
     * remainingSend.
     */
    private int remaining = 0;

    @Override
    public String getName()
    {
        return "sd_usergroups";
    }

    @Override
    public boolean isSendEnabled()
    {
        // Shares SERVICE_SYNC_DIR_USERS with the task and time-record syncs: 1 or 3 enables this
        // method, 2 or 3 enables isReceiveEnabled.
        return (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 1 ||
                Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled()
    {
        return (Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 2 ||
                Setting.SERVICE_SYNC_DIR_USERS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject response, JSONObject stats, SyncState syncState)
    {
        UserGroup usergroup;
        JSONObject jsonRecord;
        ObjectStatus itemStatus;
        JSONArray serverData;
        int receivedInserted = 0;
        int receivedUpdated = 0;
        int receivedError = 0;

        serverData = response.optJSONArray("serverData");
        // A missing serverData array skips the merge. Records are written one at a time with no
        // enclosing transaction.
        if(serverData != null)
        {
            for (int i = 0; i < serverData.length(); i++)
            {
                try
                {
                    jsonRecord = serverData.getJSONObject(i);
                    // A missing ChangedDateTimeUTC or UserGroupID makes getString throw, so the
                    // record is counted as an error below.
                    DateTime timestamp = Utility.parseUtcDateTime(jsonRecord.getString("ChangedDateTimeUTC"));
                    long usergroupId = Utility.parseLongOrDefault(jsonRecord.getString("UserGroupID"), -1L);

                    // A result whose ID is -1 stands for a group that does not exist yet.
                    usergroup = UserGroup.getById(usergroupId);
                    // Object exists and has timestamp after this record -> Ignore!
                    if(usergroup.getId()!=-1L)
                    {
                        // Only a strictly later server time leads to an update; equal or older
                        // times continue without touching any counter.
                        if (timestamp.isAfter(usergroup.getTimestamp()))
                        {
                            receivedUpdated++;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    // create missing object
                    else
                    {
                        // The name and sort index passed here are set again by the setters below,
                        // which run for both new and existing groups.
                        usergroup = UserGroup.create(Utility.parseLongOrDefault(jsonRecord.getString("UserGroupID"), -1L), JsonHelper.getStringOrDefault(jsonRecord, "UserGroupText", ""), jsonRecord.optInt("SortIndex", 0));
                        receivedInserted++;
                    }

                    usergroup.setName(JsonHelper.getStringOrDefault(jsonRecord, "UserGroupText", ""));
                    usergroup.setSortIndex(jsonRecord.optInt("SortIndex", 0));
                    // Status defaults to code 0 when absent and is mapped through
                    // ObjectStatus.fromCode.
                    itemStatus = ObjectStatus.fromCode(jsonRecord.optInt("Status", 0));
                    usergroup.setStatus(itemStatus);
                    usergroup.setMemoText(JsonHelper.getStringOrDefault(jsonRecord, "MemoText", ""));
                    // Any nonzero IsAdmin counts as admin, so the -1 that createRequest sends
                    // reads back as true.
                    usergroup.setAdmin(jsonRecord.optInt("IsAdmin", 0) != 0);
                    usergroup.setCashboxes(JsonHelper.getStringOrDefault(jsonRecord, "Cashboxes", ""));

                    usergroup.setState(0, timestamp, true);
                }
                catch  (Exception ex)
                {
                    AppLog.errorTagged("Speedy", "Exception UserGroups: " + ex.getClass().toString() + ". " + ex.getMessage());
                    receivedError++;
                }
            }
        }

        try
        {
            SyncStats statsData = syncState.getOrCreateStats(this.getName());
            // When there is no stats entry for sd_usergroups, both the send and receive counters
            // are cleared.
            JSONObject tableStats = stats.optJSONObject("sd_usergroups");

            if(tableStats == null)
            {
                statsData.resetSendCounters();
                statsData.resetReceiveCounters();
            }
            else
            {
                statsData.transmitted = tableStats.optInt("transmitted");
                statsData.inserted = tableStats.optInt("inserted");
                statsData.updated = tableStats.optInt("updated");
                statsData.errors = tableStats.optInt("error");

                // The figures above come from the server; the ones here are local merge results,
                // with new groups as createdCount and updated ones as zeroCount.
                statsData.remainingSend = remaining;
                statsData.returned = tableStats.optInt("returned");
                statsData.createdCount = receivedInserted;
                statsData.zeroCount = receivedUpdated;
                statsData.receiveErrors = receivedError;
                statsData.remainingReceive = tableStats.optInt("remaining");

                if(tableStats.optInt("transmitted") != 0 || tableStats.optInt("returned") != 0)
                {
                    AppLog.debugTagged(
                            "Speedy",
                            "Sync sd_usergroups: sent "
                                    + tableStats.optInt("transmitted")
                                    + " (remaining " + statsData.remainingSend + "), received "
                                    + tableStats.optInt("returned") + " (remaining " + statsData.remainingReceive + ")");
                }

                // A count of 100 means the batch cap of createRequest or the selectLimit was
                // filled.
                statsData.sendLimitReached = tableStats.optInt("transmitted") >= 100;
                if (statsData.sendLimitReached)
                {
                    AppLog.warnTagged("Speedy", "Sync " + this.getName() + ": send limit reached!");
                }
                statsData.receiveLimitReached = tableStats.optInt("returned") >= 100;
                if (statsData.receiveLimitReached)
                {
                    AppLog.warnTagged("Speedy", "Sync " + this.getName() + ": receive limit reached!");
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.errorTagged("Speedy", "Service Sync UserGroups write stats: exception " + ex.getClass().toString() + ". " + ex.getMessage());
        }
    }

    @Override
    public void resetBalancePositions()
    {
        // Every group from getAll(true) gets index -1, whatever was sent before.
        for(UserGroup item : UserGroup.getAll(true))
        {
            item.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List sendRecords, boolean remainingOnly)
    {
        JSONObject syncKoerper = null;

        try
        {
            remaining = 0;

            JSONArray jsonSendRecords = new JSONArray();
            int listSize = 0;
            if (isReceiveEnabled())
            {
                // Objekte in sendRecords eintragen und mit Übertragungs-Index versehen. Maximale Anzahl 100.

                List<UserGroup> queueRecords = UserGroup.getAll(true);

                for (UserGroup queueRecord : queueRecords)
                {
                    // Non-pending groups are skipped and do not use up any of the 100 slots.
                    if (queueRecord.isPendingInsert())
                    {
                        // With 120 pending groups and remainingOnly, 100 are sent and remaining
                        // ends at 20. Without remainingOnly the loop breaks at the 101st pending
                        // group.
                        if (listSize < 100)
                        {
                            sendRecords.add(queueRecord);
                            queueRecord.onIndexSelected(0);

                            JSONObject jsonRecord = new JSONObject();
                            jsonRecord.putOpt("UserGroupID", Long.toString(queueRecord.getId()));
                            jsonRecord.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(queueRecord.getTimestamp()));
                            jsonRecord.putOpt("UserGroupText", queueRecord.getName());
                            jsonRecord.putOpt("SortIndex", queueRecord.getSortIndex());
                            jsonRecord.putOpt("Status", queueRecord.getStatus().getCode());
                            jsonRecord.putOpt("MemoText", queueRecord.getMemoText());
                            // IsAdmin is sent as -1 for true and 0 for false.
                            jsonRecord.putOpt("IsAdmin", queueRecord.isAdmin()?-1:0);
                            jsonRecord.putOpt("Cashboxes", queueRecord.getCashboxes());
                            jsonSendRecords.put(jsonRecord);

                            listSize++;
                        }
                        else if (remainingOnly)
                        {
                            remaining++;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }


            // JSONObject abschicken
            {
                syncKoerper = new JSONObject();
                if (jsonSendRecords.length() > 0)
                {
                    // clientData is left out when no group was pending.
                    syncKoerper.put("clientData", jsonSendRecords);
                }
                if (isSendEnabled())
                {
                    // Asks for at most 100 server groups; determineRemaining is added only with
                    // remainingOnly.
                    syncKoerper.put("serverData", true);
                    syncKoerper.put("selectLimit", 100);
                    if (remainingOnly)
                    {
                        syncKoerper.put("determineRemaining", true);
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // On any exception the method returns null. Groups already added to sendRecords and
            // given index 0 keep that state.
            AppLog.errorTagged("Speedy", "Service Sync UserGroups: exception " + ex.getClass().toString() + ". " + ex.getMessage());
            syncKoerper = null;
        }

        return syncKoerper;
    }
}
