/*
 * Synchronizes time-recording tasks with the sync service through the TimeRecordTask model rather
 * than through SQL. createRequest walks all tasks, sends up to 100 that report isPendingInsert,
 * calls onIndexSelected(0) on each and adds it to sendRecords. processResponse applies the
 * server's tasks, creating unknown IDs and updating existing tasks whose server timestamp is
 * later, then copies the server's per-table counts into SyncState. The remaining field links these
 * two calls, so createRequest must run first in each round. resetBalancePositions calls
 * onIndexSelected(-1) on every task.
 */
package com.brideto.cashbox.model.network;

import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncState;
import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncStats;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.ChangeTrackedEntity;
import app.model.Setting;
import app.model.TimeRecordTask;
import app.util.JsonHelper;
import app.util.Utility;

import org.joda.time.DateTime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeRecordingTaskSync extends SyncTask
{

    /**
     * Pending tasks beyond the first 100. createRequest counts them only when remainingOnly is
     * true, and processResponse reports the value as remainingSend.
     */
    private int remaining = 0;

    @Override
    public String getName()
    {
        return "sd_timerecordtasks";
    }

    @Override
    public boolean isSendEnabled()
    {
        // A value of 1 or 3 enables this method and 2 or 3 enables isReceiveEnabled; the same
        // setting also drives the user-group and time-record syncs.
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
        TimeRecordTask timerecordtask;
        JSONObject jsonRecord;
        JSONArray serverData;
        int receivedInserted = 0;
        int receivedUpdated = 0;
        int receivedError = 0;

        serverData = response.optJSONArray("serverData");
        // Only a missing array is skipped; an empty one runs zero iterations. No transaction or
        // lock wraps these writes.
        if(serverData != null)
        {
            for (int i = 0; i < serverData.length(); i++)
            {
                try
                {
                    jsonRecord = serverData.getJSONObject(i);
                    // getString throws when ChangedDateTimeUTC or TaskID is missing, so such a
                    // record goes to the catch block and counts as an error.
                    DateTime timestamp = Utility.parseUtcDateTime(jsonRecord.getString("ChangedDateTimeUTC"));
                    long taskId = Utility.parseLongOrDefault(jsonRecord.getString("TaskID"), -1L);

                    // A result whose ID is -1 marks a task that was not found.
                    timerecordtask = TimeRecordTask.findById(taskId);
                    // Object exists and has timestamp after this record -> Ignore!
                    if(timerecordtask.getId()!=-1L)
                    {
                        // The server's time must be strictly later. Equal or older times skip the
                        // record without changing any counter, so local 10:00 against server 10:00
                        // is skipped.
                        if (timestamp.isAfter(timerecordtask.getTimestamp()))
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
                        // Creation reads the keys Text, Visible and Worktime. The setters below
                        // run for new tasks as well and set name, visibility and worktime again
                        // from TaskText, IsVisible and IsWorktime.
                        timerecordtask = TimeRecordTask.create(Utility.parseLongOrDefault(jsonRecord.getString("TaskID"), -1L),
                                                               JsonHelper.getStringOrDefault(jsonRecord, "Text", ""),
                                                               jsonRecord.optInt("Visible") != 0,
                                                               jsonRecord.optInt("Worktime") != 0,
                                                               jsonRecord.optInt("SortIndex"));
                        receivedInserted++;
                    }

                    // Applied to both new and updated tasks. Missing text fields become empty
                    // strings and missing numbers become 0, so a boolean is false unless its key
                    // holds a nonzero value, which includes the -1 that createRequest sends.
                    timerecordtask.setTaskNumber(JsonHelper.getStringOrDefault(jsonRecord, "TaskNumber", ""));
                    timerecordtask.setName(JsonHelper.getStringOrDefault(jsonRecord, "TaskText", ""));
                    timerecordtask.setSortIndex(jsonRecord.optInt("SortIndex"));
                    timerecordtask.setVisible(jsonRecord.optInt("IsVisible") != 0);
                    timerecordtask.setWorktime(jsonRecord.optInt("IsWorktime") != 0);
                    timerecordtask.setStatus(ObjectStatus.fromCode(jsonRecord.optInt("Status")));
                    timerecordtask.setImagePath(JsonHelper.getStringOrDefault(jsonRecord, "ImagePath", ""));
                    timerecordtask.setBgColor(JsonHelper.getStringOrDefault(jsonRecord, "BgColor", ""));
                    timerecordtask.setCashboxes(JsonHelper.getStringOrDefault(jsonRecord, "Cashboxes", ""));
                    timerecordtask.setState(0, timestamp, true);
                }
                catch  (Exception ex)
                {
                    // A failing record is logged and counted, and the loop continues with the next
                    // record.
                    AppLog.errorTagged("Speedy", "Exception TimeRecordingTask: " + ex.getClass().toString() + ". " + ex.getMessage());
                    receivedError++;
                }
            }
        }

        try
        {
            SyncStats statsData = syncState.getOrCreateStats(this.getName());
            // When stats for this name are missing, both counter sets are cleared; otherwise any
            // missing key reads as 0 through optInt.
            JSONObject tableStats = stats.optJSONObject("sd_timerecordtasks");

            if(tableStats == null)
            {
                statsData.resetSendCounters();
                statsData.resetReceiveCounters();
            }
            else
            {
                statsData.transmitted = tableStats.optInt("transmitted", 0);
                statsData.inserted = tableStats.optInt("inserted");
                statsData.updated = tableStats.optInt("updated");
                statsData.errors = tableStats.optInt("error");

                // Local results sit beside the server figures: createdCount holds new tasks,
                // zeroCount updated ones and receiveErrors the failures.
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
                            "Sync sd_timerecordtasks: sent "
                                    + tableStats.optInt("transmitted")
                                    + " (remaining " + statsData.remainingSend + "), received "
                                    + tableStats.optInt("returned") + " (remaining " + statsData.remainingReceive + ")");
                }

                // 100 equals the batch cap in createRequest and the selectLimit sent, so reaching
                // it flags a full batch in that direction.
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
            AppLog.errorTagged("Speedy", "Service Sync TimeRecordingTask write stats: exception " + ex.getClass().toString() + ". " + ex.getMessage());
        }
    }

    @Override
    public void resetBalancePositions()
    {
        // Sets index -1 on every task returned by getAll, not only on those sent in the last
        // request.
        for(TimeRecordTask item : (List<TimeRecordTask>) TimeRecordTask.getAll())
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
            // Reset so the count reflects only this request.
            remaining = 0;

            JSONArray jsonSendRecords = new JSONArray();
            int listSize = 0;
            if (isReceiveEnabled())
            {
                // Objekte in sendRecords eintragen und mit Übertragungs-Index versehen. Maximale Anzahl 100.

                List<TimeRecordTask> queueRecords = TimeRecordTask.getAll();

                for (TimeRecordTask queueRecord : queueRecords)
                {
                    // Only pending tasks count toward the limit of 100; all others are passed
                    // over.
                    if (queueRecord.isPendingInsert())
                    {
                        // Past 100 pending tasks, remainingOnly keeps the loop going just to count
                        // them, so 130 pending tasks give 100 sent and a remaining count of 30.
                        // Without remainingOnly the loop stops at the 101st pending task and
                        // remaining stays 0.
                        if (listSize < 100)
                        {
                            sendRecords.add(queueRecord);
                            // Each task is added to sendRecords and given index 0 before its JSON
                            // is built.
                            queueRecord.onIndexSelected(0);

                            JSONObject jsonRecord = new JSONObject();
                            jsonRecord.putOpt("TaskID", Long.toString(queueRecord.getId()));
                            jsonRecord.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(queueRecord.getTimestamp()));
                            jsonRecord.putOpt("TaskNumber", queueRecord.getTaskNumber());
                            jsonRecord.putOpt("TaskText", queueRecord.getName());
                            jsonRecord.putOpt("SortIndex", queueRecord.getSortIndex());
                            // Booleans go out as -1 or 0, and processResponse treats any nonzero
                            // value as true.
                            jsonRecord.putOpt("IsWorktime", queueRecord.isWorktime()?-1:0);
                            jsonRecord.putOpt("IsVisible", queueRecord.isVisible()?-1:0);
                            // Status travels as its numeric code and comes back through
                            // ObjectStatus.fromCode.
                            jsonRecord.putOpt("Status", queueRecord.getStatus().getCode());
                            jsonRecord.putOpt("ImagePath", queueRecord.getImagePath());
                            jsonRecord.putOpt("BgColor", queueRecord.getBgColor());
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
                // clientData is omitted when no task was pending.
                if (jsonSendRecords.length() > 0)
                {
                    syncKoerper.put("clientData", jsonSendRecords);
                }
                if (isSendEnabled())
                {
                    // Requests at most 100 server tasks; determineRemaining is added only for
                    // remainingOnly requests.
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
            // Any exception yields null rather than a partial body. Tasks already added to
            // sendRecords stay there with index 0.
            AppLog.errorTagged("Speedy", "Service Sync TimeRecordingTask: exception " + ex.getClass().toString() + ". " + ex.getMessage());
            syncKoerper = null;
        }

        return syncKoerper;
    }
}
