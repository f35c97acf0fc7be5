/*
 * Syncs receipt position discounts directly against the ReceiptPositionDiscounts table.
 * resetBalancePositions sets IsChangedLocally to -1 on every row. createRequest then sends up to
 * 100 rows still at -1, flips each to 0 through ReceiptPosDiscountRecord and stores the leftover
 * count in skippedCount. processResponse inserts or updates rows from serverData inside one
 * transaction and fills the "sd_receiptposdiscounts" SyncStats entry. Rows are keyed by ReceiptID,
 * ReceiptPosID and DiscountID together, and both directions follow SERVICE_SYNC_DIR_RECEIPTS: 1 or
 * 3 for send, 2 or 3 for receive.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.db.DbUtility;
import app.model.ChangeTrackedEntity;
import app.model.ReceiptPositionDiscount;
import app.model.RecordType;
import app.model.Setting;
import app.devices.printing.ServerTimeSync;
import app.util.JsonHelper;
import app.util.Utility;


import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;

public class ReceiptDiscountSyncService extends SyncTask {

    /**
     * Pending rows beyond the first 100; set by createRequest and reported by processResponse as
     * remainingSend.
     */
    private int skippedCount = 0;

    public ReceiptDiscountSyncService() {
        super();
    }

    @Override
    public String getName() {
        return "sd_receiptposdiscounts";
    }

    @Override
    public boolean isSendEnabled() {
        return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 1
                || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 2
                || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
    }

    @Override
    public void resetBalancePositions() {
        SQLiteDatabase db = DbOpenHelper.getDB();
        // After this, every row matches the IsChangedLocally = -1 filter used in createRequest.
        db.execSQL("UPDATE ReceiptPositionDiscounts SET IsChangedLocally=-1");
    }

    @Override
    public void processResponse(JSONObject responseObject, JSONObject responseStats, ServiceSyncHelper.SyncState syncState) {
        JSONArray serverData = responseObject.optJSONArray("serverData");
        int createdCount = 0;
        int zeroCount = 0;
        int errorCount = 0;
        // An empty or missing array skips the transaction entirely, but stats are still written.
        if (serverData != null && serverData.length() > 0) {
            // The shared lock and single transaction make the whole batch one commit. The commit
            // still follows the loop when some records failed, because each failure is caught
            // inside the loop.
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                SQLiteDatabase db = DbOpenHelper.getDB();

                for (int i = 0; i < serverData.length(); i++) {
                    try {
                        JSONObject syncData = serverData.getJSONObject(i);

                        ContentValues values = new ContentValues();
                        values.put("ReceiptID", Utility.parseLongOrDefault(syncData.getString("ReceiptID"), -1));
                        values.put("ReceiptPosID", Utility.parseLongOrDefault(syncData.getString("ReceiptPosID"), -1));
                        values.put("DiscountID", Utility.parseLongOrDefault(syncData.getString("DiscountID"), -1));
                        values.put("DiscountText", JsonHelper.getStringOrDefault(syncData, "DiscountText", ""));
                        values.put("DiscountPercentage", syncData.optDouble("DiscountPercentage", 0.0));
                        values.put("DiscountType", syncData.optInt("DiscountType", 0));
                        // The server's raw time string is stored and is parsed again when a later
                        // record is compared against it.
                        values.put("ChangedDateTimeUTC", JsonHelper.getStringOrDefault(syncData, "ChangedDateTimeUTC", ""));
                        // Rows written from server data get 0, so they do not match the -1 filter
                        // in createRequest and are not sent back.
                        values.put("IsChangedLocally", 0);
                        values.put("Status", syncData.optInt("Status", 0));

                        DateTime recordChangeTime = Utility.parseUtcDateTime(syncData.getString("ChangedDateTimeUTC"));
                        // Looks up the stored change time by the full three-part key; null means
                        // no such row, so the record is inserted. Ids are parsed to long first, so
                        // a non-numeric id such as "abc" becomes -1 in the where clause.
                        String existingTime = DbUtility.queryStringOrNull(db, "ReceiptPositionDiscounts", "ChangedDateTimeUTC",
                                "ReceiptID=" + Utility.parseLongOrDefault(syncData.getString("ReceiptID"), -1) + " AND " +
                                        "ReceiptPosID=" + Utility.parseLongOrDefault(syncData.getString("ReceiptPosID"), -1) + " AND " +
                                        "DiscountID=" + Utility.parseLongOrDefault(syncData.getString("DiscountID"), -1)
                        );
                        if (existingTime == null) {
                            // insert returns -1 on failure, which is counted as an error; an
                            // update touching no rows below is also an error.
                            if (db.insert("ReceiptPositionDiscounts", null, values) < 0) {
                                errorCount++;
                            } else {
                                createdCount++;
                            }
                        } else if (recordChangeTime.isAfter(Utility.parseUtcDateTime(existingTime))) {
                            if (db.update("ReceiptPositionDiscounts", values,
                                    "ReceiptID=" + Utility.parseLongOrDefault(syncData.getString("ReceiptID"), -1) + " AND " +
                                            "ReceiptPosID=" + Utility.parseLongOrDefault(syncData.getString("ReceiptPosID"), -1) + " AND " +
                                            "DiscountID=" + Utility.parseLongOrDefault(syncData.getString("DiscountID"), -1),
                                    null) <= 0) {
                                errorCount++;
                            } else {
                                zeroCount++;
                            }
                        } else {
                            // neuere Daten auf dem Client nicht überschreiben
                            continue;
                        }
                        // Reloads that receipt's discounts only while it is loaded, so its
                        // in-memory discounts match the table; skipped records never get here.
                        if (ReceiptPositionDiscount.isReceiptLoaded(Utility.parseLongOrDefault(syncData.getString("ReceiptID"), -1))) {
                            ReceiptPositionDiscount.reloadForReceipt(Utility.parseLongOrDefault(syncData.getString("ReceiptID"), -1));
                        }
                    } catch (Exception e) {
                        // A failure is logged with class and message only and counted, and the
                        // loop moves on.
                        AppLog.errorTagged("Speedy", "Exception Sync ReceiptPositionDiscounts: " + e.getClass().toString() + ". " + e.getMessage());
                        errorCount++;
                    }
                }
                DbOpenHelper.commitTransaction();
            }
        }

        try {
            ServiceSyncHelper.SyncStats syncStats = syncState.getOrCreateStats("sd_receiptposdiscounts");
            JSONObject jsonRxStats = responseStats.optJSONObject("sd_receiptposdiscounts");
            // Missing server stats for this table clear all counters and discard the local counts.
            if (jsonRxStats == null) {
                syncStats.resetSendCounters();
                syncStats.resetReceiveCounters();
                return;
            }
            syncStats.transmitted = jsonRxStats.optInt("transmitted");
            syncStats.inserted = jsonRxStats.optInt("inserted");
            syncStats.updated = jsonRxStats.optInt("updated");
            syncStats.errors = jsonRxStats.optInt("error");
            // remainingSend is the local skippedCount; the other send counters come from the
            // server.
            syncStats.remainingSend = skippedCount;
            syncStats.returned = jsonRxStats.optInt("returned");
            syncStats.createdCount = createdCount;
            syncStats.zeroCount = zeroCount;
            syncStats.receiveErrors = errorCount;
            syncStats.remainingReceive = jsonRxStats.optInt("remaining");

            if (jsonRxStats.optInt("transmitted") != 0 || jsonRxStats.optInt("returned") != 0) {
                AppLog.debugTagged("Speedy", "Sync sd_receiptposdiscounts: " +
                        "sent " + jsonRxStats.optInt("transmitted") + " (remaining " + syncStats.remainingSend + "), " +
                        "received " + jsonRxStats.optInt("returned") + " (remaining " + syncStats.remainingReceive + ")");
            }
            // 100 matches the LIMIT and selectLimit used in createRequest; transmitted 100 sets
            // the flag, while 99 does not.
            syncStats.sendLimitReached = jsonRxStats.optInt("transmitted") >= 100;
            if (syncStats.sendLimitReached) {
                AppLog.warnTagged("Speedy", "Sync sd_receiptposdiscounts: send limit reached!");
            }
            syncStats.receiveLimitReached = jsonRxStats.optInt("returned") >= 100;
            if (syncStats.receiveLimitReached) {
                AppLog.warnTagged("Speedy", "Sync sd_receiptposdiscounts: receive limit reached!");
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync ReceiptPosDiscounts write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public JSONObject createRequest(List changedEntities, boolean determineRemaining) {
        try {
            skippedCount = 0;

            JSONArray clientData = new JSONArray();

            if (isReceiveEnabled()) {
                // Picks at most 100 pending rows with no ORDER BY, so SQLite decides which rows go
                // first.
                Cursor cursor = DbOpenHelper.getDB().query(
                        "ReceiptPositionDiscounts", // table
                        new String[]{"*"}, // colums
                        "IsChangedLocally = -1", // where     changed locally only!
                        null, // where params
                        null, // group by
                        null, // having
                        null, // order by
                        Integer.toString(100) // limit
                );

                // Columns are read by position from "*", so this relies on the table's column
                // order: 0 ReceiptID, 1 ReceiptPosID, 2 DiscountID, 3 DiscountText, 4
                // DiscountPercentage, 5 DiscountType, 6 ChangedDateTimeUTC, 8 Status. Column 7 is
                // not sent.
                int row = 0;
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ReceiptPosDiscountRecord entity = new ReceiptPosDiscountRecord(
                                cursor.getLong(0),
                                cursor.getLong(1),
                                cursor.getLong(2)
                        );
                        // Each row is flipped to 0 as soon as it is read, so the later countRows
                        // sees only rows beyond this batch.
                        entity.onIndexSelected(0);
                        changedEntities.add(entity);

                        JSONObject writeRow = new JSONObject();
                        writeRow.putOpt("ReceiptID", Long.toString(cursor.getLong(0)));
                        writeRow.putOpt("ReceiptPosID", Long.toString(cursor.getLong(1)));
                        writeRow.putOpt("DiscountID", Long.toString(cursor.getLong(2)));
                        writeRow.putOpt("DiscountText", cursor.getString(3));
                        writeRow.putOpt("DiscountPercentage", Utility.formatRounded(cursor.getDouble(4), 2, Utility.TWO_DECIMAL_DOT_FORMAT));
                        writeRow.putOpt("DiscountType", cursor.getInt(5));
                        writeRow.putOpt("ChangedDateTimeUTC", cursor.getString(6));
                        writeRow.putOpt("Status", cursor.getString(8));
                        clientData.put(writeRow);
                        row++;

                        cursor.moveToNext();
                    }
                }
                cursor.close();

                // The remaining count is queried only when the batch was full. Because the sent
                // rows are already at 0, 250 pending rows give 100 sent and skippedCount 150.
                if (determineRemaining && row >= 100) {
                    skippedCount = DbUtility.countRows(DbOpenHelper.getDB(), "ReceiptPositionDiscounts", "IsChangedLocally = -1");
                }
            }

            String selectCond = "";
            // With SERVICE_REORG_DAYS above 0, the server is asked only for rows changed after
            // server time minus that many days, compared as formatted UTC text; 30 gives
            // ChangedDateTimeUTC > server time minus 30 days.
            if (Setting.SERVICE_REORG_DAYS.getIntValue() > 0) {
                selectCond = "ChangedDateTimeUTC > '"
                        + Utility.formatUtcDateTime(ServerTimeSync.getServerTime().minusDays(Setting.SERVICE_REORG_DAYS.getIntValue()))
                        + "'";
            }

            JSONObject root = new JSONObject();

            if (clientData.length() > 0) {
                root.put("clientData", clientData);
            }
            // Server rows are requested only when isSendEnabled holds, while the local rows above
            // depend on isReceiveEnabled; selectCond is built either way but only sent here.
            if (isSendEnabled()) {
                root.put("serverData", true);
                root.put("selectLimit", 100);
                if (determineRemaining) {
                    root.put("determineRemaining", true);
                }
                if (selectCond.length() > 0) {
                    root.put("selectCond", selectCond);
                }
            }
            return root;
        } catch (Exception e) {
            // Returns null on failure; rows already flipped to 0 before it stay at 0.
            AppLog.errorTagged("Speedy", "Service Sync ReceiptPosDiscounts: exception " + e.getClass().toString() + ". " + e.getMessage());
            return null;
        }
    }

    /**
     * Identifies one discount row by its three key ids and carries no other column data.
     */
    public static class ReceiptPosDiscountRecord extends ChangeTrackedEntity {
        public final long receiptId;
        public final long receiptPosId;
        public final long discountId;


        public ReceiptPosDiscountRecord(long receiptId, long receiptPosId, long discountId) {
            super();
            this.receiptId = receiptId;
            this.receiptPosId = receiptPosId;
            this.discountId = discountId;
        }

        @Override
        public void onIndexSelected(int index) {
            SQLiteDatabase db = DbOpenHelper.getDB();
            // Sets the given mark on the rows matching all three ids, such as 0 right after a row
            // is read for sending.
            db.execSQL("UPDATE ReceiptPositionDiscounts SET IsChangedLocally=" + index + "  WHERE" +
                            " ReceiptID=" + receiptId +
                            " AND ReceiptPosID=" + receiptPosId +
                            " AND DiscountID=" + discountId
            );
        }

        @Override
        public String getLabel() {
            return "";
        }

        /**
         * Empty: the record stores nothing of its own, and its only write is the update in
         * onIndexSelected.
         */
        @Override
        protected void saveToDatabase() {
        }

        @Override
        public RecordType getEntityType() {
            return RecordType.RECEIPT;
        }

        @Override
        public long getId() {
            // Reports the discount id alone, though the row is identified by all three ids.
            return discountId;
        }
    }
}
