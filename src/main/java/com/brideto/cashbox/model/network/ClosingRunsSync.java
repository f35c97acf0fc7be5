/*
 * Syncs closing-run rows straight against the ClosingRuns table, without entity classes.
 * createRequest selects up to 100 rows flagged IsChangedLocally = -1 and sets each selected row's
 * flag to 0 through a LocalDaldaFen handle. It serializes each row's columns generically,
 * optionally limits the server's reply to recent changes, and asks for server data.
 * processResponse inserts or updates server rows inside one locked transaction, copying only
 * attributes that match local column names, and records SyncStats under "sd_closingruns". The
 * remainingCount field links the two calls, so createRequest runs first on the same instance.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.db.DbUtility;
import app.devices.printing.ServerTimeSync;
import app.model.ChangeTrackedEntity;
import app.model.RecordType;
import app.model.Setting;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync für Abschlüsse (direkt in der Datenbank ohne Entities)
 */
public class ClosingRunsSync extends SyncTask {
    /**
     * Number of rows still flagged -1 after the last request took its batch. It is filled only
     * when countRemaining is set and a full batch of 100 was taken.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        // Same key as the literal that processResponse uses for stats and for the responseWrapper
        // section.
        return "sd_closingruns";
    }

    @Override
    public boolean isSendEnabled() {
        Setting syncReceipts = Setting.SERVICE_SYNC_DIR_RECEIPTS;
        // Shares SERVICE_SYNC_DIR_RECEIPTS with the certificate sync. A value of 1 or 3 enables
        // this direction, and 3 enables both.
        return syncReceipts.getIntValue() == 1 || syncReceipts.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        Setting syncReceipts = Setting.SERVICE_SYNC_DIR_RECEIPTS;
        return syncReceipts.getIntValue() == 2 || syncReceipts.getIntValue() == 3;
    }

    @Override
    public void processResponse(JSONObject response, JSONObject responseWrapper, ServiceSyncHelper.SyncState state) {
        // Process server data
        JSONArray serverData = response.optJSONArray("serverData");
        int newCount = 0;
        int syncCount = 0;
        int errorCount = 0;
        // An absent or empty array skips the lock and the transaction entirely.
        if (serverData != null && serverData.length() > 0) {
            // The whole batch runs under DbOpenHelper.lock inside one transaction. All inserts and
            // updates are committed together, and other holders of the lock wait until the commit.
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                SQLiteDatabase db = DbOpenHelper.getDB();

                // only attributes that exist as columns in the local table are taken over
                Cursor columnsCursor = db.query("ClosingRuns", new String[]{"*"}, null, null, null, null, null, "0");
                List<String> columns = new ArrayList<>(Arrays.asList(columnsCursor.getColumnNames()));
                columnsCursor.close();

                for (int i = 0; i < serverData.length(); i++) {
                    try {
                        JSONObject serverDaldaFen = serverData.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        // Server attributes with no matching local column are dropped. Each kept
                        // value is read with getString and stored as text in ContentValues.
                        for (int k = 0; k < serverDaldaFen.names().length(); k++) {
                            String attributeName = serverDaldaFen.names().getString(k);
                            if (columns.contains(attributeName)) {
                                values.put(attributeName, serverDaldaFen.getString(attributeName));
                            }
                        }
                        // ChangedDateTimeUTC and DaldaFenID are required, because getString throws
                        // on a missing key and sends the entry to the catch as an error.
                        DateTime serverTimestamp = Utility.parseUtcDateTime(serverDaldaFen.getString("ChangedDateTimeUTC"));

                        // A null timestamp means no row with this DaldaFenID exists, so the entry
                        // is inserted; otherwise the timestamps decide. A non-numeric id becomes
                        // -1.
                        String dbTimestampStr = DbUtility.queryStringOrNull(db, "ClosingRuns", "ChangedDateTimeUTC",
                                "DaldaFenID=" + Utility.parseLongOrDefault(serverDaldaFen.getString("DaldaFenID"), -1));
                        if (dbTimestampStr == null) {
                            // INSERT
                            long rowId = db.insert("ClosingRuns", null, values);
                            // SQLiteDatabase.insert returns -1 on failure, which is counted as an
                            // error.
                            if (rowId >= 0) {
                                newCount++;
                            } else {
                                errorCount++;
                            }
                        } else {
                            DateTime dbTimestamp = Utility.parseUtcDateTime(dbTimestampStr);
                            // Only a strictly newer server timestamp updates the row. Equal or
                            // older versions are left alone and counted nowhere.
                            if (serverTimestamp.isAfter(dbTimestamp)) {
                                // UPDATE
                                int rowsAffected = db.update("ClosingRuns", values, "DaldaFenID=" + Utility.parseLongOrDefault(serverDaldaFen.getString("DaldaFenID"), -1), null);
                                // An update that touches zero rows counts as an error.
                                if (rowsAffected > 0) {
                                    syncCount++;
                                } else {
                                    errorCount++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.errorTagged("Speedy", "Exception sync daldaFen: " + e.getClass().toString() + ". " + e.getMessage());
                        errorCount++;
                    }
                }
                // The commit covers every entry that succeeded, including those processed after
                // one that failed and was counted.
                DbOpenHelper.commitTransaction();
            }
        }

        // Sync statistics
        try {
            // Stats are written even when no server data arrived, so the receive counts can be
            // zero.
            ServiceSyncHelper.SyncStats stats = state.getOrCreateStats("sd_closingruns");
            JSONObject syncDataSdClosingRuns = responseWrapper.optJSONObject("sd_closingruns");
            if (syncDataSdClosingRuns != null) {
                stats.transmitted = syncDataSdClosingRuns.optInt("transmitted");
                stats.inserted = syncDataSdClosingRuns.optInt("inserted");
                stats.updated = syncDataSdClosingRuns.optInt("updated");
                stats.errors = syncDataSdClosingRuns.optInt("error");
                // The send backlog is the local count from createRequest. The other figures come
                // from the server's section.
                stats.remainingSend = this.remainingCount;
                stats.returned = syncDataSdClosingRuns.optInt("returned");
                stats.createdCount = newCount;
                // zeroCount holds the number of rows updated from the server.
                stats.zeroCount = syncCount;
                stats.receiveErrors = errorCount;
                stats.remainingReceive = syncDataSdClosingRuns.optInt("remaining");
                if (syncDataSdClosingRuns.optInt("transmitted") != 0 || syncDataSdClosingRuns.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_closingruns: sent " + syncDataSdClosingRuns.optInt("transmitted")
                            + " (remaining " + stats.remainingSend + "), received " + syncDataSdClosingRuns.optInt("returned")
                            + " (remaining " + stats.remainingReceive + ")");
                }
                // 100 equals the row limit of the local query and selectLimit, so reaching it
                // signals a full batch.
                stats.sendLimitReached = syncDataSdClosingRuns.optInt("transmitted") >= 100;
                if (stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_closingruns: send limit reached!");
                }
                stats.receiveLimitReached = syncDataSdClosingRuns.optInt("returned") >= 100;
                if (stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_closingruns: receive limit reached!");
                }
            } else {
                // Counters are cleared when the wrapper has no section for this task, so old
                // figures do not remain.
                stats.resetSendCounters();
                stats.resetReceiveCounters();
            }
        } catch (Exception e) {
            // Stats errors are only logged, because the rows were already committed by then.
            AppLog.errorTagged("Speedy", "Service Sync daldaFen write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        // Flags every row with -1, the value createRequest selects. The next requests therefore
        // resend the whole table, 100 rows at a time.
        DbOpenHelper.getDB().execSQL("UPDATE ClosingRuns SET IsChangedLocally=-1");
    }

    /**
     * Builds the request from raw rows and wraps each sent row in a LocalDaldaFen added to list.
     * Returns null on any exception.
     */
    @Override
    public JSONObject createRequest(List list, boolean countRemaining) {
        try {
            // Cleared first so a backlog from an earlier call is not reported again.
            this.remainingCount = 0;

            // Add local changes
            JSONArray clientData = new JSONArray();
            // Local rows are collected only when isReceiveEnabled is true. Server data is
            // requested only when isSendEnabled is true.
            if (isReceiveEnabled()) {
                // The last argument limits the query to 100 rows still flagged -1.
                Cursor daldaFenCursor = DbOpenHelper.getDB().query("ClosingRuns",
                        new String[]{"*"}, "IsChangedLocally = -1", null, null, null, null,
                        Integer.toString(100));
                int localDaldaFenCount = 0;
                if (daldaFenCursor.moveToFirst()) {
                    while (!daldaFenCursor.isAfterLast()) {
                        long daldaFenId = daldaFenCursor.getLong(0); // first column is the DaldaFenID
                        // onIndexSelected(0) sets this row's flag to 0 right away. The row is then
                        // no longer picked up by the -1 filter, which also keeps it out of the
                        // remaining count below.
                        ChangeTrackedEntity daldaFen = new LocalDaldaFen(daldaFenId);
                        localDaldaFenCount++;

                        daldaFen.onIndexSelected(0);
                        list.add(daldaFen);
                        JSONObject clientDataDaldaFen = new JSONObject();
                        // Every column except the flag is sent under its own name. Null and blob
                        // columns match no case and are left out of the JSON.
                        for (int i = 0; i < daldaFenCursor.getColumnCount(); i++) {
                            if (!daldaFenCursor.getColumnName(i).equals("IsChangedLocally")) {
                                switch (daldaFenCursor.getType(i)) {
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        // Integer columns, including ids, are sent as decimal
                                        // strings.
                                        clientDataDaldaFen.putOpt(daldaFenCursor.getColumnName(i), Long.toString(daldaFenCursor.getLong(i)));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        // Float columns are formatted with four decimals through
                                        // Utility.formatRounded and the dot format.
                                        clientDataDaldaFen.putOpt(daldaFenCursor.getColumnName(i),
                                                Utility.formatRounded(daldaFenCursor.getDouble(i), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        clientDataDaldaFen.putOpt(daldaFenCursor.getColumnName(i), daldaFenCursor.getString(i));
                                        break;
                                }
                            }
                        }
                        clientData.put(clientDataDaldaFen);
                        daldaFenCursor.moveToNext();
                    }
                }
                daldaFenCursor.close();
                // The count runs only after a full batch, because a batch under 100 means no
                // flagged rows were left. With 250 flagged rows, 100 are sent and set to 0, so
                // countRows returns 150.
                if (countRemaining && localDaldaFenCount >= 100) {
                    this.remainingCount = DbUtility.countRows(DbOpenHelper.getDB(), "ClosingRuns", "IsChangedLocally = -1");
                }
            }

            String selectCond = "";
            // A SERVICE_REORG_DAYS value of 0 or less leaves the condition empty, and the server
            // is not limited by date.
            if (Setting.SERVICE_REORG_DAYS.getIntValue() > 0) {
                // Serverseitige Daten einschraenken, damit nur die wirklich relevanten geliefert werden
                DateTime earliestChangedUtc = ServerTimeSync.getServerTime().minusDays(Setting.SERVICE_REORG_DAYS.getIntValue());
                selectCond = "ChangedDateTimeUTC > '" + Utility.formatUtcDateTime(earliestChangedUtc) + "'";
            }

            JSONObject syncRequestGroupItems = new JSONObject();
            if (clientData.length() > 0) {
                syncRequestGroupItems.put("clientData", clientData);
            }
            if (isSendEnabled()) {
                syncRequestGroupItems.put("serverData", true);
                syncRequestGroupItems.put("selectLimit", 100);
                if (countRemaining) {
                    syncRequestGroupItems.put("determineRemaining", true);
                }
            }

            // selectCond is sent only when a day limit was set.
            if (selectCond.length() > 0) {
                syncRequestGroupItems.put("selectCond", selectCond);
            }
            return syncRequestGroupItems;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync daldaFen: exception " + e.getClass().toString() + ". " + e.getMessage());
            // Returns null instead of a partially built request.
            return null;
        }
    }


    /**
     * Minimal ChangeTrackedEntity over one ClosingRuns row, holding only its DaldaFenID. It lets
     * the caller's list hold sent rows like other entities and change their flag.
     */
    private static class LocalDaldaFen extends ChangeTrackedEntity {
        private final long daldaFenId;

        public LocalDaldaFen(long daldaFenId) {
            this.daldaFenId = daldaFenId;
        }

        @Override
        public void onIndexSelected(int changedLocally) {
            // Writes the flag directly with its own statement and takes neither DbOpenHelper.lock
            // nor a transaction here. -1 puts the row back into the next selection.
            DbOpenHelper.getDB().execSQL("UPDATE ClosingRuns SET IsChangedLocally=" + changedLocally + "  WHERE DaldaFenID="
                    + daldaFenId);
        }

        @Override
        public String getLabel() {
            // An empty label, since the handle reads no row data.
            return "";
        }

        @Override
        public RecordType getEntityType() {
            // Reports RecordType.DALDAFEN as the entity type of every handle.
            return RecordType.DALDAFEN;
        }

        @Override
        public long getId() {
            // The row's DaldaFenID serves as the entity id.
            return daldaFenId;
        }

        @Override
        protected void saveToDatabase() {

        }
    }

}
