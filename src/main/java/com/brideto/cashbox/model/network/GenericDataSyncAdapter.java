/*
 * Provides two-way table sync shared by subclasses, which name the table, the columns to send and
 * store, the key columns and how to build an entity from a row. createRequest gathers up to 100
 * rows flagged IsChangedLocally=-1 into clientData, hands their entities to the caller's list and
 * adds what the server should return. processResponse then writes the returned serverData rows
 * into the same table inside one transaction, with the newer change time winning, and stores the
 * send and receive counts in the stats. remainingCount links the two calls: createRequest sets it
 * and processResponse copies it into the stats, so each response must follow its own request.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;

import app.db.DbOpenHelper;
import app.db.DbUtility;

import app.devices.printing.ServerTimeSync;

import app.model.IndexListener;
import app.model.Setting;

import app.util.JsonHelper;
import app.util.Utility;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;

abstract class GenericDataSyncAdapter extends SyncTask {

    /**
     * Number of rows still flagged for sending, counted by the last createRequest; it stays 0
     * unless a remaining count was asked for and a full batch of 100 went out.
     */
    private int remainingCount = 0;

    protected abstract String[] getSyncColumns();

    /**
     * The key columns form the WHERE clause that finds an existing local row, with their values
     * read as long numbers.
     */
    protected abstract String[] getKeyColumns();

    protected abstract String getTableName();

    protected abstract IndexListener createEntity(Cursor cursor);


    @Override
    public final void processResponse(JSONObject serviceResponse, JSONObject statsJson, ServiceSyncHelper.SyncState syncContext) {
        String tableName = getTableName();
        String syncAdapterName = getName();
        // read sync items here
        JSONArray serverData = serviceResponse.optJSONArray("serverData");
        int insertCount = 0;
        int updateCount = 0;
        int errorCount = 0;
        // The lock and the single transaction cover all received rows; a failing row only raises
        // errorCount and the loop goes on, so the commit is still reached and the rows that did
        // succeed are kept.
        if(serverData != null && serverData.length() > 0) {
            synchronized (DbOpenHelper.lock) {
                DbOpenHelper.openTransaction();
                SQLiteDatabase db = DbOpenHelper.getDB();
                for(int i = 0; i < serverData.length(); i++) {
                    try {
                        JSONObject serverItem = serverData.getJSONObject(i);
                        JSONArray clientDataNames = serverItem.names();
                        // An item with no fields is skipped without being counted as an error.
                        if(clientDataNames == null || clientDataNames.length() == 0) {
                            continue;
                        }
                        String[] keyColumns = getKeyColumns();
                        // determine if record exists
                        StringBuilder whereClause = new StringBuilder();
                        // A missing or unreadable key yields -1, e.g. keys Id and ShopId with
                        // values 5 and 2 give Id=5 AND ShopId=2.
                        for(int key = 0; key < keyColumns.length; key++) {
                            String columnName = keyColumns[key];
                            if(whereClause.length() > 0) {
                                whereClause.append(" AND ");
                            }
                            whereClause.append(columnName);
                            whereClause.append('=');
                            // attention: the type of the column values is not determined precisely
                            whereClause.append(JsonHelper.getLong(serverItem, columnName, -1L));
                        }
                        DateTime serverChangedDateTimeUTC = Utility.parseUtcDateTime(serverItem.getString("ChangedDateTimeUTC"));
                        // null means no local row matches the keys, which later chooses insert
                        // over update.
                        String localChangedDateTimeUTC = DbUtility.queryStringOrNull(db, tableName, "ChangedDateTimeUTC", whereClause.toString());
                        DateTime servChangedDateTimeUTC = null;
                        if(localChangedDateTimeUTC != null) {
                            servChangedDateTimeUTC = Utility.parseUtcDateTime(localChangedDateTimeUTC);

                            // Only a strictly older server time is skipped: server 10:00 against
                            // local 10:05 keeps the local row, while equal times let the server
                            // row overwrite it.
                            if(serverChangedDateTimeUTC.isBefore(servChangedDateTimeUTC)) {
                                // local data is more recent than server data
                                continue;
                            }
                        }
                        // record exits and is older, so update or insert

                        String[] syncColumns = getSyncColumns();
                        List<String> syncColumnsList = Arrays.asList(syncColumns);
                        ContentValues localData = new ContentValues();
                        // Walks the item's field names and keeps only those listed in
                        // getSyncColumns; values are stored as strings, and a field outside that
                        // list is dropped.
                        for(int c = 0; c < serverItem.length(); c++) {
                            String fieldName = clientDataNames.getString(c);
                            if(syncColumnsList.contains(fieldName)) {
                                // attention: the type of the column values is not determined precisely
                                localData.put(fieldName, JsonHelper.getStringOrDefault(serverItem, fieldName, null));
                            }
                        }
                        // servChangedDateTimeUTC stays null only when no local row was found.
                        if(servChangedDateTimeUTC == null) {
                            // entry does not exist in local db, so insert now
                            long rowId = db.insert(tableName, null, localData);
                            if(rowId >= 0) {
                                insertCount++;
                            } else {
                                errorCount++;
                            }
                        } else {
                            // update
                            int rowCount = db.update(tableName, localData, whereClause.toString(), null);
                            if(rowCount > 0) {
                                updateCount++;
                            } else {
                                errorCount++;
                            }
                        }
                    } catch(Exception e) {
                        errorCount++;
                        AppLog.errorThrowable("GenericDataSyncAdapter.readFromSyncData: failed.", e);
                    }
                }
                DbOpenHelper.commitTransaction();
            }
        }
        // A missing stats entry for this adapter makes readReceiptConfirmations clear both counter
        // sets.
        JSONObject thisSyncAdapterStats = statsJson.optJSONObject(syncAdapterName);
        readReceiptConfirmations(syncContext.getOrCreateStats(syncAdapterName), thisSyncAdapterStats, insertCount, updateCount, errorCount);
    }

    @Override
    public final void resetBalancePositions() {
        // Flags every row of the table for sending again; later createRequest calls then send them
        // in batches of 100.
        DbOpenHelper.getDB().execSQL("UPDATE "
                + getTableName()
                + " SET IsChangedLocally=-1");
    }

    @Override
    public final JSONObject createRequest(List syncItems, boolean needsRemainingCount) {
        // Reset first so that a request without a count does not reuse the previous number.
        remainingCount = 0;
        JSONArray clientData;

        // Local changes are collected only when isReceiveEnabled is true; otherwise the request
        // carries no clientData.
        if(isReceiveEnabled()) {
            SQLiteDatabase db = DbOpenHelper.getDB();
            clientData = collectChangedEntities(db, syncItems, needsRemainingCount);
        } else {
            clientData = new JSONArray();
        }

        return buildSyncRequest(clientData, needsRemainingCount);
    }

    private JSONArray collectChangedEntities(SQLiteDatabase db, List syncItems, boolean needsRemainingCount) {
        JSONArray items = new JSONArray();

        String tableName = getTableName();
        String[] syncColumns = getSyncColumns();
        String selectLimit = Integer.toString(100);

        try(Cursor cursor = db.query(tableName,
                syncColumns,
                "IsChangedLocally=-1",
                null,
                null,
                null,
                null,
                selectLimit)) {
            while(cursor.moveToNext()) {
                // Every selected row is also turned into an entity and added to the caller's
                // syncItems, and onIndexSelected(0) is called on it before its JSON is built.
                IndexListener item = createEntity(cursor);
                syncItems.add(item);

                item.onIndexSelected(0);
                JSONObject jsonItem = cursorToJson(cursor);
                items.put(jsonItem);
            }
        } catch(JSONException e) {
            // A JSONException ends the loop, and the row being converted is then already in
            // syncItems but not in items.
            AppLog.errorThrowable("GenericDataSyncAdapter.addEntitiesToSyncData: error assembling JSON.", e);
        }

        // check for remaining balance positions to transmit
        if(needsRemainingCount && items.length() >= 100) {
            // A batch of 100 means more may be waiting; the count covers every flagged row,
            // including those in this batch, because their flags are still set.
            remainingCount = DbUtility.countRows(db, tableName, "IsChangedLocally=-1");
        }

        return items;
    }

    /**
     * Turns the current row into an object keyed by column name, leaving out IsChangedLocally and
     * null values.
     */
    private static JSONObject cursorToJson(Cursor cursor) throws JSONException {
        final JSONObject obj = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            final String colName = cursor.getColumnName(i);
            if ("IsChangedLocally".equals(colName)) {
                continue;
            }
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    // Decimals are sent as strings rounded to four places, integers as decimal
                    // strings and text as is; blobs are left out, since no case handles them.
                    obj.putOpt(colName, Utility.formatRounded(cursor.getDouble(i), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    obj.putOpt(colName, Long.toString(cursor.getLong(i)));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    obj.putOpt(colName, cursor.getString(i));
                    break;
            }
        }
        return obj;
    }

    private JSONObject buildSyncRequest(JSONArray clientData, boolean needsRemainingCount) {
        JSONObject jsonData = new JSONObject();
        try {
            if(clientData.length() > 0) {
                jsonData.put("clientData", clientData);
            }
            if(isSendEnabled()) {
                // serverData true asks the server to return up to 100 of its rows, and
                // determineRemaining also asks how many remain.
                jsonData.put("serverData", true);
                jsonData.put("selectLimit", 100);
                if(needsRemainingCount) {
                    jsonData.put("determineRemaining", true);
                }
            }
            // With SERVICE_REORG_DAYS set to 30, only records changed after server time minus 30
            // days are selected, compared as a quoted UTC date-time.
            if(Setting.SERVICE_REORG_DAYS.getIntValue() > 0) {
                jsonData.put("selectCond", "ChangedDateTimeUTC>'"
                        + Utility.formatUtcDateTime(ServerTimeSync.getServerTime().minusDays(Setting.SERVICE_REORG_DAYS.getIntValue()))
                        + "'");
            }
            return jsonData;
        } catch(JSONException e) {
            AppLog.errorThrowable("GenericDataSyncAdapter.writeToSyncData: assembling outgoing JSON data failed.", e);
            // On failure null is returned instead of a request object.
            return null;
        }
    }

    /**
     * @param receiptResult the result object that receives the stats
     * @param statsJson     The JSON received in response to the latest service call lies in statsJson
     */
    private void readReceiptConfirmations(ServiceSyncHelper.SyncStats receiptResult, JSONObject statsJson,
                                          int createdCount, int zeroCount, int receiveErrors) {
        if(statsJson == null) {
            receiptResult.resetSendCounters();
            receiptResult.resetReceiveCounters();
            return;
        }

        // optInt gives 0 for any missing entry, so an empty stats object yields zero counts and no
        // limit warnings.
        final int transmitted = statsJson.optInt("transmitted");
        final int inserted = statsJson.optInt("inserted");
        final int updated = statsJson.optInt("updated");
        final int errors = statsJson.optInt("error");
        final int returned = statsJson.optInt("returned");
        final int remaining = statsJson.optInt("remaining");

        // Send phase stats
        receiptResult.transmitted = transmitted;
        receiptResult.inserted = inserted;
        receiptResult.updated = updated;
        receiptResult.errors = errors;
        // The send remainder is the local count from createRequest, while the receive remainder
        // comes from the server.
        receiptResult.remainingSend = this.remainingCount;

        // Receive phase stats
        receiptResult.returned = returned;
        // processResponse passes its insert count as createdCount and its update count as
        // zeroCount.
        receiptResult.createdCount = createdCount;
        receiptResult.zeroCount = zeroCount;
        receiptResult.receiveErrors = receiveErrors;
        receiptResult.remainingReceive = remaining;

        // Limit checks
        receiptResult.sendLimitReached = (transmitted >= 100);
        // Reaching 100, the batch size used in both directions, marks a full batch, so more data
        // may be left.
        receiptResult.receiveLimitReached = (returned >= 100);

        if(transmitted != 0 || returned != 0) {
            AppLog.debug("ServiceSync_ReceiptConfirmations.readFromSyncData: "
                    + "sent " + transmitted + " (remaining " + receiptResult.remainingSend + "), "
                    + "received " + returned + " (remaining " + receiptResult.remainingReceive + ")");
        }
        if(receiptResult.sendLimitReached) {
            AppLog.warn("ServiceSync_ReceiptConfirmations.readFromSyncData: send limit reached!");
        }
        if(receiptResult.receiveLimitReached){
            AppLog.warn("ServiceSync_ReceiptConfirmations.readFromSyncData: receive limit reached!");
        }
    }
}
