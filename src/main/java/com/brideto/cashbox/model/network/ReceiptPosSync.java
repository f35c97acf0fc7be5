/*
 * Synchronizes receipt positions between the local ReceiptPositions table and a sync server.
 * createRequest gathers up to 100 rows flagged with IsChangedLocally = -1 into clientData, clears
 * each flag through ChangedReceiptPos.onIndexSelected(0), adds them to the caller's list, and asks
 * for up to 100 server rows. processResponse then inserts or updates the returned rows and fills
 * the per-entity SyncStats. lastRemaining is set by createRequest and read by the following
 * processResponse, so within one cycle the two must run in that order. resetBalancePositions
 * re-flags every row so that later requests resend the whole table.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.DbOpenHelper;
import app.db.DbUtility;
import app.core.AppLog;
import app.devices.printing.ServerTimeSync;
import app.model.ChangeTrackedEntity;
import app.model.ReceiptPosition;
import app.model.RecordType;
import app.model.Setting;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiptPosSync extends SyncTask
{
  /**
   * Count of flagged rows still waiting after the last request. It stays zero unless createRequest
   * was asked to determine it and filled a full batch, and it is copied into stats.remainingSend.
   */
  private int lastRemaining = 0;

  @Override
  public String getName()
  {
    // Key under which this entity's statistics are looked up in entityStatistics and in the sync
    // state.
    return "sd_receiptpos";
  }

  @Override
  public boolean isSendEnabled()
  {
    // A setting value of 1 or 3 enables this, 2 enables only the receive side, and any other value
    // enables neither direction.
    return (Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3);
  }

  @Override
  public boolean isReceiveEnabled()
  {
    // Values 2 and 3 enable this, and in createRequest it gates the collection of locally changed
    // rows.
    return (Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3);
  }

  /**
   * Stores the records contained in "serverData" of the server response locally
   * and writes the sync statistics of this entity.
   *
   * @param responseData the JSON result data from the server
   * @param entityStatistics Statistics for all entities
   * @param syncState the state of the running sync
   */
  @Override
  public void processResponse(JSONObject responseData, JSONObject entityStatistics, ServiceSyncHelper.SyncState syncState)
  {
    // Local outcome counters, written into stats after the loop; a record skipped as not newer
    // counts in none of them.
    int recordsCreated = 0;
    int recordsUpdated = 0;
    int recordsFailed = 0;

    JSONArray recordData = responseData.optJSONArray("serverData");
    JSONObject recordJson;
    ContentValues recordValues;
    String changedDateTimeUTC;

    if(recordData != null && recordData.length() > 0)
    {
      // The whole batch runs in one transaction under the shared lock; per-record exceptions are
      // caught inside the loop, so the commit is reached even when some records fail.
      synchronized(DbOpenHelper.lock)
      {
        DbOpenHelper.openTransaction();

        String changedCursor;
        SQLiteDatabase db = DbOpenHelper.getDB();
        for(int i = 0; i < recordData.length(); i++)
        {
          try
          {
            recordJson = recordData.getJSONObject(i);
            recordValues = new ContentValues();
            // Required keys read with getString throw when absent, which sends the record to the
            // catch block and counts it as failed; optional numeric fields fall back to 0, and
            // PriceLevel falls back to 1.
            recordValues.put("ReceiptPosID", Utility.parseLongOrDefault(recordJson.getString("ReceiptPosID"), -1L));
            recordValues.put("ReceiptID", Utility.parseLongOrDefault( recordJson.getString("ReceiptID"), -1L));
            recordValues.put("ProductID", Utility.parseLongOrDefault( recordJson.getString("ProductID"), -1L));
            recordValues.put("Quantity", recordJson.optDouble("Quantity", 0));
            recordValues.put("SalesPricePerUnit", recordJson.optDouble("SalesPricePerUnit", 0));
            recordValues.put("DepositPricePerUnit", recordJson.optDouble("DepositPricePerUnit", 0));
            recordValues.put("VoucherPrintedQuantity", recordJson.optDouble("VoucherPrintedQuantity", 0));
            recordValues.put("DepositVoucherPrintedQuantity", recordJson.optDouble("DepositVoucherPrintedQuantity", 0));
            recordValues.put("TaxPercentage", recordJson.optDouble("TaxPercentage", 0));
            recordValues.put("Status", recordJson.optInt("Status", 0));
            recordValues.put("PosType", recordJson.optInt("PosType", 0));
            recordValues.put("SortIndex", recordJson.optInt("SortIndex", 0));
            recordValues.put("ProductGroupID", Utility.parseLongOrDefault(recordJson.getString("ProductGroupID"), -1L));
            recordValues.put("PosTextShort", JsonHelper.getStringOrDefault(recordJson,"PosTextShort", ""));
            recordValues.put("ChangedUserID", Utility.parseLongOrDefault(recordJson.getString("ChangedUserID"), -1L));
            recordValues.put("QuantityUnit", JsonHelper.getStringOrDefault(recordJson,"QuantityUnit", ""));
            recordValues.put("ChangedDateTimeUTC", recordJson.getString("ChangedDateTimeUTC"));
            recordValues.put("MemoText", JsonHelper.getStringOrDefault(recordJson,"MemoText", ""));
            recordValues.put("ProductType", recordJson.optInt("ProductType", 0));
            recordValues.put("BalanceID", Utility.parseLongOrDefault(recordJson.getString("BalanceID"), -1L));
            recordValues.put("ManualPrice", recordJson.optInt("ManualPrice", 0));
            recordValues.put("PriceLevel", recordJson.optInt("PriceLevel", 1));
            recordValues.put("ContextData", recordJson.optString("ContextData", ""));

            changedDateTimeUTC = recordJson.getString("ChangedDateTimeUTC");

            // Looks up the stored timestamp of the row with the same composite key, ReceiptPosID
            // plus ReceiptID; null means no such row exists.
            changedCursor = DbUtility.queryStringOrNull(db, "ReceiptPositions", "ChangedDateTimeUTC", "ReceiptPosID="+Utility.parseLongOrDefault(recordJson.getString("ReceiptPosID"), -1L) + " AND ReceiptID=" + Utility.parseLongOrDefault( recordJson.getString("ReceiptID"), -1L));

            if(changedCursor == null)  //create new record
            {
              if(db.insert("ReceiptPositions", null, recordValues) >= 0)
              {
                recordsCreated++;
              }
              else
              {
                recordsFailed++;
              }
            }
            else
            {
              // Only a strictly newer server timestamp overwrites: with server 10:05 and local
              // 10:00 the row is updated, while equal times skip it. The skip also bypasses the
              // cache eviction below.
              if(!Utility.parseUtcDateTime(changedDateTimeUTC).isAfter( Utility.parseUtcDateTime(changedCursor)))  //record in database is not older, skip it
              {
                continue;
              }
              if(db.update("ReceiptPositions", recordValues, "ReceiptPosID="+Utility.parseLongOrDefault(recordJson.getString("ReceiptPosID"), -1L) + " AND ReceiptID=" + Utility.parseLongOrDefault( recordJson.getString("ReceiptID"), -1L), null) > 0)
              {
                recordsUpdated++;
              }
              else
              {
                recordsFailed++;
              }
            }

            // Drops the cached positions of the affected receipt so later reads load the stored
            // row.
            if(ReceiptPosition.isCached(Utility.parseLongOrDefault( recordJson.getString("ReceiptID"), -1L)))
            {
              ReceiptPosition.evict(Utility.parseLongOrDefault( recordJson.getString("ReceiptID"), -1L));
            }
          }
          catch(Exception e)
          {
            AppLog.errorTagged("Speedy", "Exception sync receipt position: " + e.getClass().toString() + ". " + e.getMessage());
            recordsFailed++;
          }
        }

        DbOpenHelper.commitTransaction();
      }
    }


    try
    {
      ServiceSyncHelper.SyncStats stats = syncState.getOrCreateStats(getName());
      JSONObject entityJson = entityStatistics.optJSONObject(getName());
      // Without statistics for this entity, all counters are cleared and the locally counted
      // results of this response are not stored.
      if(entityJson == null)
      {
        stats.resetSendCounters();
        stats.resetReceiveCounters();
        return;
      }
      stats.transmitted = entityJson.optInt("transmitted");
      stats.inserted = entityJson.optInt("inserted");
      stats.updated = entityJson.optInt("updated");
      stats.errors = entityJson.optInt("error");

      stats.remainingSend = lastRemaining;
      stats.returned = entityJson.optInt("returned");
      // Local results of this response: created, updated and failed counts, with the update count
      // kept in zeroCount.
      stats.createdCount = recordsCreated;
      stats.zeroCount = recordsUpdated;
      stats.receiveErrors = recordsFailed;
      stats.remainingReceive = entityJson.optInt("remaining");
      if(entityJson.optInt("transmitted") != 0 || entityJson.optInt("returned") != 0)
      {
        AppLog.debugTagged("Speedy", "Sync " + getName() + ": sent " + entityJson.optInt("transmitted") + " (remaining " + stats.remainingSend  + "), received " + entityJson.optInt("returned")+ " (remaining " + stats.remainingReceive + ")");
      }


      // 100 equals the batch size used in createRequest, so a full batch indicates that more rows
      // may be waiting on that side.
      stats.sendLimitReached = (entityJson.optInt("transmitted") >= 100);
      if(stats.sendLimitReached)
      {
        AppLog.warnTagged("Speedy","Sync " + getName() + ": send limit reached!");
      }

      stats.receiveLimitReached = (entityJson.optInt("returned") >= 100);
      if(stats.receiveLimitReached)
      {
        AppLog.warnTagged("Speedy", "Sync "+getName()+": receive limit reached!");
      }
    }
    catch(Exception e)
    {
      AppLog.errorTagged("Speedy", "Service Sync ReceiptPositions write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
    }
  }

  @Override
  public void resetBalancePositions()
  {
    SQLiteDatabase db = DbOpenHelper.getDB();

    // Flags every row as changed locally (-1), the value createRequest selects, so all positions
    // are queued for sending again in batches of 100.
    db.execSQL("UPDATE ReceiptPositions SET IsChangedLocally=-1");
  }

  /**
   * Creates a JSON containing at most 100 records changed locally which should be transmitted to the server.
   * Also adds the parameters for selecting at most 100 server records.<br/>
   *
   * @return the JSON that contains the client data
   */
  @Override
  public JSONObject createRequest(List changedEntities, boolean determineRemaining)
  {
    try
    {
      // Reset first so that a request that does not count leaves no stale value for
      // processResponse.
      lastRemaining = 0;
      JSONArray clientData = new JSONArray();
      JSONObject entityJson;
      Cursor cursor;

      int count = 0;
      // Local changes are collected only when isReceiveEnabled is true, while the request for
      // server data below depends on isSendEnabled.
      if(isReceiveEnabled())
      {
        // The cursor reads columns by position from SELECT *, so indices 0 to 23 assume the
        // table's column order; index 18 is not sent.
        cursor = DbOpenHelper.getDB().query("ReceiptPositions", new String[]{"*"}, "IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
        if(cursor.moveToFirst())
        {
          while(cursor.isAfterLast() == false)
          {
            ChangedReceiptPos chkPrnPos = new ChangedReceiptPos(cursor.getLong(0), cursor.getLong(1));
            // Clearing the flag to 0 right away keeps the row out of the next batch and out of the
            // remaining count below.
            chkPrnPos.onIndexSelected(0);
            changedEntities.add(chkPrnPos);

            entityJson = new JSONObject();
            entityJson.putOpt("ReceiptID", Long.toString(cursor.getLong(0)));
            entityJson.putOpt("ReceiptPosID", Long.toString(cursor.getLong(1)));
            entityJson.putOpt("PosType", cursor.getInt(2));
            entityJson.putOpt("Status", cursor.getInt(3));
            entityJson.putOpt("SortIndex", cursor.getInt(4));
            entityJson.putOpt("PosTextShort", cursor.getString(5));
            entityJson.putOpt("MemoText", cursor.getString(6));
            entityJson.putOpt("ProductID", Long.toString(cursor.getLong(7)));
            entityJson.putOpt("ProductGroupID", Long.toString(cursor.getLong(8)));
            // Decimal values are sent as rounded strings, with six places for quantities and
            // prices and two for the tax percentage.
            entityJson.putOpt("Quantity", Utility.formatRounded(cursor.getDouble(9),6, Utility.SIX_DECIMAL_DOT_FORMAT));
            entityJson.putOpt("QuantityUnit", cursor.getString(10));
            entityJson.putOpt("TaxPercentage", Utility.formatRounded(cursor.getDouble(11),2, Utility.TWO_DECIMAL_DOT_FORMAT));
            entityJson.putOpt("SalesPricePerUnit", Utility.formatRounded(cursor.getDouble(12),6, Utility.SIX_DECIMAL_DOT_FORMAT));
            entityJson.putOpt("DepositPricePerUnit", Utility.formatRounded(cursor.getDouble(13),6, Utility.SIX_DECIMAL_DOT_FORMAT));
            entityJson.putOpt("VoucherPrintedQuantity", Utility.formatRounded(cursor.getDouble(14),6, Utility.SIX_DECIMAL_DOT_FORMAT));
            entityJson.putOpt("DepositVoucherPrintedQuantity", Utility.formatRounded(cursor.getDouble(15),6, Utility.SIX_DECIMAL_DOT_FORMAT));
            entityJson.putOpt("ChangedUserID", Long.toString(cursor.getLong(16)));
            entityJson.putOpt("ChangedDateTimeUTC", cursor.getString(17));
            entityJson.putOpt("ProductType", cursor.getInt(19));
            entityJson.putOpt("BalanceID", Long.toString(cursor.getLong(20)));
            entityJson.putOpt("ManualPrice", cursor.getInt(21));
            entityJson.putOpt("PriceLevel", cursor.getInt(22));
            entityJson.putOpt("ContextData", cursor.getString(23));

            clientData.put(entityJson);

            count++;
            cursor.moveToNext();
          }
        }
        cursor.close();
        // Counted only when the batch was full. For example, with 250 flagged rows, 100 are sent
        // and cleared, and the count returns 150.
        if(determineRemaining && count >= 100)
        {
          lastRemaining = DbUtility.countRows(DbOpenHelper.getDB(), "ReceiptPositions",  "IsChangedLocally = -1");
        }
      }

      //select modified server records with ChangedDateTimeUTC within the configured reorg days
      String selectCond = "";
      // With reorg days set to 30, only server rows changed after the instant 30 days before the
      // current server time are requested; a value of 0 or less requests them without a time
      // condition.
      if(Setting.SERVICE_REORG_DAYS.getIntValue() > 0)
      {
        selectCond = "ChangedDateTimeUTC > '" + Utility.formatUtcDateTime(ServerTimeSync.getServerTime().minusDays(Setting.SERVICE_REORG_DAYS.getIntValue())) +"'";
      }

      JSONObject jsonData = new JSONObject();
      // clientData is omitted entirely when no rows were collected.
      if(clientData.length() > 0)
      {
        jsonData.put("clientData", clientData);
      }

      if(isSendEnabled())
      {
        jsonData.put("serverData", true);
        jsonData.put("selectLimit", 100);
        if(determineRemaining)
        {
          jsonData.put("determineRemaining", true);
        }

        if(selectCond.length() > 0)
        {
          jsonData.put("selectCond", selectCond);
        }
      }

      return jsonData;
    }
    catch(Exception e)
    {
      AppLog.errorTagged("Speedy", "Service Sync ReceiptPositions: exception " + e.getClass().toString() + ". " + e.getMessage());
      // Null tells the caller that no request could be built.
      return null;
    }
  }

  /**
   * Handle for one collected position, identified by its composite key, that createRequest adds to
   * the caller's list; marking it writes IsChangedLocally directly instead of going through
   * saveToDatabase.
   */
  public static class ChangedReceiptPos extends ChangeTrackedEntity
  {
    public final long receiptId;
    public final long receiptPosId;

    public ChangedReceiptPos(long receiptId, long receiptPosId)
    {
      this.receiptId = receiptId;
      this.receiptPosId = receiptPosId;
    }

    @Override
    public void onIndexSelected(int selectIndex)
    {
      // The given index becomes the new IsChangedLocally value; createRequest passes 0 to clear
      // the pending flag.
      String sqlStmt = "UPDATE ReceiptPositions SET IsChangedLocally="+selectIndex+" " +
        " WHERE ReceiptID=" + receiptId + " AND ReceiptPosID="+receiptPosId;
      DbOpenHelper.getDB().execSQL(sqlStmt);
    }

    @Override
    public String getLabel()
    {
      return "";
    }

    @Override
    public RecordType getEntityType()
    {
      return RecordType.RECEIPT;
    }

    @Override
    public long getId()
    {
      // Only the position ID is returned; the receipt ID is needed together with it to identify
      // the row.
      return receiptPosId;
    }

    @Override
    protected void saveToDatabase()
    {

    }
  }
}
