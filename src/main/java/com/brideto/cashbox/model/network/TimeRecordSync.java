/*
 * Synchronizes the TimeRecords table with the sync service using raw SQL on rows rather than model
 * objects. createRequest reads up to 100 rows whose IsChangedLocally is -1 and sets each to 0
 * through a lightweight ChangedRecord. It hands those wrappers back through sendRecords and
 * serializes the rows into the JSON body. processResponse merges the server's rows into the table
 * inside one transaction: unknown IDs are inserted, and existing rows are updated only when the
 * server's ChangedDateTimeUTC is later. It then copies the server's per-table counts into the
 * shared SyncState. The remaining field carries the unsent-row count from createRequest to
 * processResponse, so createRequest must run first in each round.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncState;
import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncStats;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.db.DbUtility;
import app.model.ChangeTrackedEntity;
import app.model.RecordType;
import app.model.Setting;
import app.model.TimeRecord;
import app.util.JsonHelper;
import app.util.Utility;

import org.joda.time.DateTime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeRecordSync extends SyncTask
{
    /**
     * Minimal ChangeTrackedEntity that stands for one TimeRecords row by its ID alone, so rows can
     * go into sendRecords without loading a full TimeRecord. Its label, entity type and save do
     * nothing useful; only onIndexSelected touches the database.
     */
    private static class ChangedRecord extends ChangeTrackedEntity
    {
        public final long recordId;

        public ChangedRecord(long recordId)
        {
            super();
            this.recordId = recordId;
        }

        @Override
        public void onIndexSelected(int index)
        {
            // Writes the given index straight into the row's IsChangedLocally column.
            // createRequest passes 0, which takes the row out of the -1 selection it queries,
            // while resetBalancePositions sets -1 on all rows at once.
            DbOpenHelper.getDB().execSQL("UPDATE TimeRecords SET IsChangedLocally=" + index + " WHERE RecordID=" + recordId);
        }

        @Override
        public String getLabel()
        {
            return "";
        }

        @Override public RecordType getEntityType()
        {
            return RecordType.NONE;
        }

        @Override
        public long getId()
        {
            return recordId;
        }

        @Override
        protected void saveToDatabase()
        {
            // no-op
        }
    }

    /**
     * Number of rows still marked -1 after the last createRequest. It is set there only when
     * remainingOnly is true and a full batch was read, otherwise it is 0, and processResponse
     * reports it as remainingSend.
     */
    private int remaining = 0;

    @Override
    public String getName()
    {
        return "sd_timerecords";
    }

    @Override
    public boolean isSendEnabled()
    {
        // A setting value of 1 or 3 enables this method and 2 or 3 enables isReceiveEnabled, so 3
        // turns on both and any other value turns on neither.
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
        ContentValues values;
        JSONObject jsonRecord;

        int receivedInserted = 0;
        int receivedUpdated = 0;
        int receivedError = 0;

        JSONArray serverData = response.optJSONArray("serverData");
        // An absent or empty serverData array skips the lock and the transaction entirely, and all
        // three receive counters stay 0.
        if (serverData != null && serverData.length() > 0)
        {
            // The whole batch is written under the shared lock in one transaction that is
            // committed after the loop. A failing record is caught inside the loop, so it adds to
            // receivedError without stopping the other records from being committed.
            synchronized (DbOpenHelper.lock)
            {
                DbOpenHelper.openTransaction();
                SQLiteDatabase db = DbOpenHelper.getDB();
                for (int i = 0; i < serverData.length(); i++)
                {
                    try
                    {
                        jsonRecord = serverData.getJSONObject(i);
                        values = new ContentValues();
                        // IDs arrive as strings: a missing or unparsable value becomes -1, and
                        // missing text fields become empty strings.
                        values.put("RecordID", Utility.parseLongOrDefault(JsonHelper.getString(jsonRecord, "RecordID"), -1L));
                        values.put("RecordTimeStampUTC", JsonHelper.getStringOrDefault(jsonRecord, "RecordTimeStampUTC", ""));
                        values.put("RecordTimeZone", JsonHelper.getStringOrDefault(jsonRecord, "RecordTimeZone", ""));
                        values.put("UserID", Utility.parseLongOrDefault(JsonHelper.getString(jsonRecord, "UserID"), -1L));
                        values.put("TaskID", Utility.parseLongOrDefault(JsonHelper.getString(jsonRecord, "TaskID"), -1L));
                        values.put("Status", jsonRecord.optInt("Status", 0));
                        values.put("CashboxName", JsonHelper.getStringOrDefault(jsonRecord, "CashboxName", ""));
                        values.put("ChangedDateTimeUTC", JsonHelper.getStringOrDefault(jsonRecord, "ChangedDateTimeUTC", ""));

                        DateTime timestamp = Utility.parseUtcDateTime(JsonHelper.getString(jsonRecord, "ChangedDateTimeUTC"));
                        // Reads the stored change time for the same RecordID, parsing the ID again
                        // with the same -1 fallback; a null result is taken to mean that no such
                        // row exists yet.
                        String recordTimestampString = DbUtility.queryStringOrNull(db, "TimeRecords", "ChangedDateTimeUTC", "RecordID=" + Utility.parseLongOrDefault(JsonHelper.getString(jsonRecord, "RecordID"), -1L));
                        // Objekt exisitert nicht -> anlegen!
                        if (recordTimestampString == null)
                        {
                            // insert returns -1 on failure, so any row ID of 0 or more counts as
                            // inserted.
                            if (db.insert("TimeRecords", null, values) >= 0)
                            {
                                receivedInserted++;
                            }
                            else
                            {
                                receivedError++;
                            }
                        }

                        // Objekt bereits vorhanden und Timestamp neuer -> aktualisieren!
                        else if (timestamp.isAfter(Utility.parseUtcDateTime(recordTimestampString)))
                        {
                            // Reached only when the server's time is strictly later. For example,
                            // stored 10:00 with incoming 10:05 updates the row, but an equal 10:00
                            // falls through and adds to none of the three counters. An update that
                            // affects 0 rows counts as an error.
                            if (db.update("TimeRecords", values, "RecordID=" + Utility.parseLongOrDefault(JsonHelper.getString(jsonRecord, "RecordID"), -1L), null) > 0)
                            {
                                receivedUpdated++;
                            }
                            else
                            {
                                receivedError++;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        AppLog.errorTagged(
                                "Speedy",
                                "Exception sync TimeRecords: "
                                        + ex.getClass().toString()
                                        + ". "
                                        + ex.getMessage());
                        receivedError++;
                    }
                }
                DbOpenHelper.commitTransaction();
            }
        }

        try
        {
            SyncStats statsData = syncState.getOrCreateStats(this.getName());
            // Server statistics are keyed by this task's name. When that entry is absent, both the
            // send and receive counters are cleared rather than left at their previous values.
            JSONObject tableStats = stats.optJSONObject("sd_timerecords");

            if (tableStats == null)
            {
                statsData.resetSendCounters();
                statsData.resetReceiveCounters();
            }
            else
            {
                // optInt yields 0 for any missing key, so incomplete server stats leave those
                // counters at 0. The inserted, updated and errors values here are the server's
                // account of what this client sent.
                statsData.transmitted = tableStats.optInt("transmitted");
                statsData.inserted = tableStats.optInt("inserted");
                statsData.updated = tableStats.optInt("updated");
                statsData.errors = tableStats.optInt("error");

                statsData.remainingSend = remaining;
                statsData.returned = tableStats.optInt("returned");
                // Local outcome of the merge above: createdCount takes the inserted rows,
                // zeroCount the updated ones and receiveErrors the failed records.
                statsData.createdCount = receivedInserted;
                statsData.zeroCount = receivedUpdated;
                statsData.receiveErrors = receivedError;
                statsData.remainingReceive = tableStats.optInt("remaining");

                if(tableStats.optInt("transmitted") != 0 || tableStats.optInt("returned") != 0)
                {
                    AppLog.debugTagged(
                            "Speedy",
                            "Sync sd_timerecords: sent "
                                    + tableStats.optInt("transmitted")
                                    + " (remaining " + statsData.remainingSend + "), received "
                                    + tableStats.optInt("returned") + " (remaining " + statsData.remainingReceive + ")");
                }

                // 100 matches both the row limit in createRequest and the selectLimit sent with
                // the request, so exactly 100 sent sets sendLimitReached while 99 does not.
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
            AppLog.errorTagged("Speedy", "Service Sync protocol write stats: exception " + ex.getClass().toString() + ". " + ex.getMessage());
        }
    }

    @Override
    public void resetBalancePositions()
    {
        // Marks every row as pending with -1, so the following createRequest calls select all of
        // them again, at most 100 per call.
        DbOpenHelper.getDB().execSQL("UPDATE TimeRecords SET " +
                                     "IsChangedLocally=-1");
    }

    @Override
    public JSONObject createRequest(List sendRecords, boolean remainingOnly)
    {
        JSONObject syncKoerper;

        try
        {
            // Cleared first so that a request which fails, or has row collection switched off,
            // does not report a stale count.
            remaining = 0;

            JSONArray jsonSendRecords = new JSONArray();
            if (isReceiveEnabled())
            {
                // Reads at most 100 pending rows with no ordering clause. The column positions
                // used below depend on the order of TimeRecord.COLUMN_NAMES.
                Cursor cursor = DbOpenHelper.getDB().query(
                        "TimeRecords", TimeRecord.COLUMN_NAMES,
                        "IsChangedLocally = -1",
                        null, null, null, null, Integer.toString(100));

                int size = 0;
                if (cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast())
                    {
                        // Each row is set to 0 as soon as it is read, so it leaves the -1
                        // selection before the request is sent. The caller's sendRecords list
                        // receives one wrapper per row placed in the body.
                        ChangedRecord changedRecord = new ChangedRecord(Utility.parseLongOrDefault(cursor.getString(0), -1L));
                        changedRecord.onIndexSelected(0);
                        sendRecords.add(changedRecord);

                        JSONObject jsonRecord = new JSONObject();
                        // IDs are sent as strings, matching how processResponse parses incoming
                        // IDs.
                        jsonRecord.putOpt("RecordID", Long.toString(cursor.getLong(0)));
                        jsonRecord.putOpt("RecordTimeStampUTC", cursor.getString(1));
                        jsonRecord.putOpt("RecordTimeZone", cursor.getString(2));
                        jsonRecord.putOpt("UserID", Long.toString(cursor.getLong(3)));
                        jsonRecord.putOpt("TaskID", Long.toString(cursor.getLong(4)));
                        jsonRecord.putOpt("Status", cursor.getInt(5));
                        jsonRecord.putOpt("ChangedDateTimeUTC", cursor.getString(6));
                        jsonRecord.putOpt("CashboxName", cursor.getString(8));

                        jsonSendRecords.put(jsonRecord);

                        size++;
                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // The count runs after the selected rows were set to 0, so it covers only rows
                // outside this batch. For example, 130 pending rows give 100 sent and a remaining
                // count of 30. With fewer than 100 rows read, nothing is left and the count is
                // skipped.
                if (remainingOnly && size >= 100)
                {
                    remaining = DbUtility.countRows(DbOpenHelper.getDB(), "TimeRecords", "IsChangedLocally = -1");
                }
            }

            // JSONObject abschicken
            {
                syncKoerper = new JSONObject();
                // clientData is left out when no row was collected, so the body may be empty or
                // contain only the server-data request.
                if (jsonSendRecords.length() > 0)
                {
                    syncKoerper.put("clientData", jsonSendRecords);
                }
                // Rows are collected above only when isReceiveEnabled; the server-data request
                // depends on isSendEnabled.
                if (isSendEnabled())
                {
                    // Asks the server for at most 100 of its rows. determineRemaining is added
                    // only for remainingOnly requests.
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
            // Any exception returns null instead of a partial body. Rows already set to 0 and
            // added to sendRecords keep that state.
            AppLog.errorTagged("Speedy", "Service Sync TimeRecords: exception " + ex.getClass().toString() + ". " + ex.getMessage());
            syncKoerper = null;
        }

        return syncKoerper;
    }
}
