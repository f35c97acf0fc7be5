/*
 * Receipts are exchanged with a sync server in two steps that share the remaining field, so
 * createRequest must run before processResponse in each cycle. createRequest reads up to 100 rows
 * with IsChangedLocally -1 into a clientData array. It queues a ReceiptSyncObject for each row,
 * which sets the row's flag to 0 at once. processResponse writes the server's serverData rows into
 * the Receipts table, inserting or overwriting only newer rows, all in one transaction. It then
 * copies the server's counters and its own counts into the shared sync statistics.
 */
package com.brideto.cashbox.model.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.DateTime;
import app.core.AppLog;
import app.db.DbOpenHelper;
import app.db.DbUtility;
import app.model.ChangeTrackedEntity;
import app.model.Receipt;
import app.model.RecordType;
import app.model.Setting;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiptSyncService extends SyncTask {
	/**
	 * Set by createRequest and copied into remainingSend by processResponse. It stays 0 unless
	 * determineRemaining was set and a full batch of 100 rows was read.
	 */
	private int remaining = 0;

	@Override
	public String getName() {
		return "sd_receipts";
	}

	@Override
	public boolean isSendEnabled() {
		// Values 1 and 3 turn this on. Since 3 also appears in isReceiveEnabled, 3 enables both
		// directions, and any other value disables this one.
		return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
	}

	@Override
	public boolean isReceiveEnabled() {
		return Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3;
	}

	@Override
	public void processResponse(JSONObject jsonResponseDocument, JSONObject jsonStatsDocument, ServiceSyncHelper.SyncState state) {
		int countInsert = 0;
		int countUpdate = 0;
		int countError = 0;
		// A missing or empty serverData array skips the database entirely, but the statistics
		// below are still written.
		JSONArray syncData = jsonResponseDocument.optJSONArray("serverData");
		if (syncData != null && syncData.length() > 0) {
			// All rows are written under the shared lock in one transaction, committed once after
			// the loop. Each row's exception is caught inside the loop, so a bad row only raises
			// countError and neither stops the other rows nor prevents the commit.
			synchronized (DbOpenHelper.lock) {
				DbOpenHelper.openTransaction();
				SQLiteDatabase db = DbOpenHelper.getDB();
				for (int rowNumber = 0; rowNumber < syncData.length(); rowNumber++) {
					try {
						JSONObject currentRowJson = syncData.getJSONObject(rowNumber);
						ContentValues contentValues = new ContentValues();
						contentValues.put("ReceiptID", Utility.parseLongOrDefault(currentRowJson.getString("ReceiptID"), -1));
						contentValues.put("ReceiptDateTime", currentRowJson.getString("ReceiptDateTime"));
						contentValues.put("ReceiptStatusID", currentRowJson.optInt("ReceiptStatusID"));
						contentValues.put("CustomerID", Utility.parseLongOrDefault(currentRowJson.getString("CustomerID"), -1));
						contentValues.put("ClosingStatus", currentRowJson.optInt("ClosingStatus"));
						contentValues.put("ReceiptNumber", currentRowJson.getString("ReceiptNumber"));
						contentValues.put("PosCount", currentRowJson.optInt("PosCount", 0));
						contentValues.put("AmountSumDeposit", currentRowJson.optDouble("AmountSumDeposit", 0));
						contentValues.put("AmountSumNet", currentRowJson.optDouble("AmountSumNet", 0));
						contentValues.put("AmountSumGross", currentRowJson.optDouble("AmountSumGross", 0));
						contentValues.put("PaymentMethod", JsonHelper.getStringOrDefault(currentRowJson, "PaymentMethod", ""));
						contentValues.put("AmountGiven", currentRowJson.optDouble("AmountGiven", 0));
						contentValues.put("AmountChange", currentRowJson.optDouble("AmountChange", 0));
						contentValues.put("TaxMode", currentRowJson.optInt("TaxMode", 0));
						contentValues.put("CertificateID", Utility.parseLongOrDefault(currentRowJson.getString("CertificateID"), -1));
						contentValues.put("Signature", JsonHelper.getStringOrDefault(currentRowJson, "Signature", ""));
						contentValues.put("ChangedUserID", Utility.parseLongOrDefault(currentRowJson.getString("ChangedUserID"), -1));
						contentValues.put("ChangedDateTimeUTC", currentRowJson.getString("ChangedDateTimeUTC"));
						// Rows received from the server are stored with flag 0, so the
						// IsChangedLocally = -1 query in createRequest does not send them back.
						contentValues.put("IsChangedLocally", 0);
						contentValues.put("CashboxName", JsonHelper.getStringOrDefault(currentRowJson, "CashboxName", ""));
						contentValues.put("SignatureStatus", currentRowJson.optInt("SignatureStatus"));
						contentValues.put("InvoicePrintedQuantity", currentRowJson.optInt("InvoicePrintedQuantity"));
						contentValues.put("CustomerNumber", JsonHelper.getStringOrDefault(currentRowJson, "CustomerNumber", ""));
						contentValues.put("MemoText", JsonHelper.getStringOrDefault(currentRowJson, "MemoText", ""));
						contentValues.put("PaymentTransactionData", JsonHelper.getStringOrDefault(currentRowJson, "PaymentTransactionData", ""));
						contentValues.put("ReceiptType", currentRowJson.optInt("ReceiptType", 0));
						contentValues.put("CashboxID", JsonHelper.getStringOrDefault(currentRowJson, "CashboxID", ""));
						contentValues.put("ReceiptIDExternal", JsonHelper.getStringOrDefault(currentRowJson, "ReceiptIDExternal", ""));
						contentValues.put("Remark", JsonHelper.getStringOrDefault(currentRowJson, "Remark", ""));
						contentValues.put("ReceiptUUID", JsonHelper.getStringOrDefault(currentRowJson, "ReceiptUUID", ""));
						contentValues.put("ReferenceReceiptID", Utility.parseLongOrDefault(currentRowJson.getString("ReferenceReceiptID"), -1));
						contentValues.put("AmountTip", currentRowJson.optDouble("AmountTip", 0));
						contentValues.put("ContextData", JsonHelper.getStringOrDefault(currentRowJson, "ContextData", ""));
						contentValues.put("CreatedDateTimeUTC", JsonHelper.getStringOrDefault(currentRowJson, "CreatedDateTimeUTC", ""));
						contentValues.put("ReceiptOrigin", JsonHelper.getStringOrDefault(currentRowJson, "ReceiptOrigin", ""));

						DateTime changeTime = Utility.parseUtcDateTime(currentRowJson.getString("ChangedDateTimeUTC"));
						// A null result means no local row has this ReceiptID, which selects the
						// insert branch. Otherwise the two change timestamps decide.
						String oldRowChangedTime = DbUtility.queryStringOrNull(db, "Receipts", "ChangedDateTimeUTC",//
								"ReceiptID=" + Utility.parseLongOrDefault(currentRowJson.getString("ReceiptID"), -1));

						if (oldRowChangedTime == null) {
							long id = db.insert("Receipts", null, contentValues);
							if (id >= 0) {
								countInsert++;
							} else {
								countError++;
							}
						} else {
							// Only a strictly newer server time overwrites. For example, server
							// 10:05 against local 10:00 updates, while equal times take the skip
							// branch and touch no counter.
							if (changeTime.isAfter(Utility.parseUtcDateTime(oldRowChangedTime))) {
								int affectedRows = db.update("Receipts", contentValues, "ReceiptID=" + Utility.parseLongOrDefault(currentRowJson.getString("ReceiptID"), -1), null);
								if (affectedRows > 0) {
									countUpdate++;
								} else {
									countError++;
								}
							} else {
								// local row is not older: leave it and its cached receipt untouched
								continue;
							}
						}
						// After an insert or update, a receipt already held in the Receipt cache
						// is reloaded so it reflects the written row. Receipts not in the cache
						// are left alone.
						if (Receipt.isCached(Utility.parseLongOrDefault(currentRowJson.getString("ReceiptID"), -1))) {
							Receipt.findById(Utility.parseLongOrDefault(currentRowJson.getString("ReceiptID"), -1)).reload();
						}
					} catch (Exception e) {
						AppLog.errorTagged("Speedy", "Exception sync receipt: " + e.getClass().toString() + ". " + e.getMessage());
						countError++;
					}
				}
				DbOpenHelper.commitTransaction();
			}
		}
		try {
			// Statistik schreiben
			ServiceSyncHelper.SyncStats syncStats = state.getOrCreateStats("sd_receipts");

			JSONObject statsRowForReceipts = jsonStatsDocument.optJSONObject("sd_receipts");
			// Without an sd_receipts entry in the stats document, all counters are reset instead
			// of keeping values from a previous run.
			if (statsRowForReceipts == null) {
				syncStats.resetSendCounters();
				syncStats.resetReceiveCounters();
			} else {
				// Stats schreiben RECEIPTS
				syncStats.transmitted = statsRowForReceipts.optInt("transmitted");
				syncStats.inserted = statsRowForReceipts.optInt("inserted");
				syncStats.updated = statsRowForReceipts.optInt("updated");
				syncStats.errors = statsRowForReceipts.optInt("error");

				syncStats.remainingSend = remaining;
				syncStats.returned = statsRowForReceipts.optInt("returned");
				// createdCount, zeroCount and receiveErrors take this device's own insert, update
				// and error counts from the loop above. The other fields come from the server's
				// report.
				syncStats.createdCount = countInsert;
				syncStats.zeroCount = countUpdate;
				syncStats.receiveErrors = countError;
				syncStats.remainingReceive = statsRowForReceipts.optInt("remaining");
				if (statsRowForReceipts.optInt("transmitted") != 0 || statsRowForReceipts.optInt("returned") != 0) {
					AppLog.debugTagged("Speedy", "Sync sd_receipts: sent " + statsRowForReceipts.optInt("transmitted") + " (remaining " + syncStats.remainingSend + "), received "
							+ statsRowForReceipts.optInt("returned") + " (remaining " + syncStats.remainingReceive + ")");
				}
				// 100 is the same batch size createRequest uses, so a full batch in either
				// direction is flagged and logged as hitting the limit.
				syncStats.sendLimitReached = statsRowForReceipts.optInt("transmitted") >= 100;
				if (syncStats.sendLimitReached) {
					AppLog.warnTagged("Speedy", "Sync sd_receipts: send limit reached!");
				}

				syncStats.receiveLimitReached = statsRowForReceipts.optInt("returned") >= 100;
				if (syncStats.receiveLimitReached) {
					AppLog.warnTagged("Speedy", "Sync sd_receipts: receive limit reached!");
				}

			}
		} catch (Exception ex) {
			AppLog.errorTagged("Speedy", "Service Sync Receipts write stats: exception " + ex.getClass().toString() + ". " + ex.getMessage());
		}
	}

	@Override
	public void resetBalancePositions() {
		// Marks every receipt -1, so the following createRequest calls select all of them again,
		// 100 per request.
		DbOpenHelper.getDB().execSQL("UPDATE Receipts SET IsChangedLocally=-1");
	}

	@Override
	public JSONObject createRequest(List queuedRows, boolean determineRemaining) {
		try {
			remaining = 0;
			JSONArray clientData = new JSONArray();
			// Local rows are gathered only when isReceiveEnabled() is true. isSendEnabled()
			// instead controls the serverData part of the request below.
			if (isReceiveEnabled()) {
				// Receipts
				Cursor receiptsCursor = DbOpenHelper.getDB().query("Receipts", //
						new String[] { "*" }, //
						"IsChangedLocally = -1", null, null, null, null, Integer.toString(100));
				int rowCount = 0;
				// The query returns at most 100 rows flagged -1. With none, the cursor is empty
				// and clientData stays empty.
				if (receiptsCursor.moveToFirst()) {

					while (receiptsCursor.isAfterLast() == false) {
						long receiptId = receiptsCursor.getLong(0);
						// Each row is queued and immediately set to 0 through onIndexSelected, so
						// a later query no longer selects it. queuedRows tells the caller which
						// receipts went into this request.
						ChangeTrackedEntity syncObject = new ReceiptSyncObject(receiptId);
						syncObject.onIndexSelected(0);
						queuedRows.add(syncObject);
						JSONObject currentRowJson = new JSONObject();
						// The positional getters depend on the Receipts column order because the
						// query selects *. Index 18 is not sent, and the IDs go out as strings.
						currentRowJson.putOpt("ReceiptID", Long.toString(receiptsCursor.getLong(0)));
						currentRowJson.putOpt("ReceiptDateTime", receiptsCursor.getString(1));
						currentRowJson.putOpt("ReceiptStatusID", receiptsCursor.getInt(2));
						currentRowJson.putOpt("CustomerID", Long.toString(receiptsCursor.getLong(3)));
						currentRowJson.putOpt("ClosingStatus", receiptsCursor.getInt(4));
						currentRowJson.putOpt("ReceiptNumber", receiptsCursor.getString(5));
						currentRowJson.putOpt("PosCount", receiptsCursor.getInt(6));
						// Each amount is sent as text rounded to four decimals using
						// FOUR_DECIMAL_DOT_FORMAT, not as a JSON number.
						currentRowJson.putOpt("AmountSumDeposit", Utility.formatRounded(receiptsCursor.getDouble(7), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
						currentRowJson.putOpt("AmountSumNet", Utility.formatRounded(receiptsCursor.getDouble(8), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
						currentRowJson.putOpt("AmountSumGross", Utility.formatRounded(receiptsCursor.getDouble(9), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
						currentRowJson.putOpt("PaymentMethod", receiptsCursor.getString(10));
						currentRowJson.putOpt("AmountGiven", Utility.formatRounded(receiptsCursor.getDouble(11), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
						currentRowJson.putOpt("AmountChange", Utility.formatRounded(receiptsCursor.getDouble(12), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
						currentRowJson.putOpt("TaxMode", receiptsCursor.getInt(13));
						currentRowJson.putOpt("CertificateID", Long.toString(receiptsCursor.getLong(14)));
						currentRowJson.putOpt("Signature", receiptsCursor.getString(15));
						currentRowJson.putOpt("ChangedUserID", Long.toString(receiptsCursor.getLong(16)));
						currentRowJson.putOpt("ChangedDateTimeUTC", receiptsCursor.getString(17));
						currentRowJson.putOpt("CashboxName", receiptsCursor.getString(19));
						currentRowJson.putOpt("SignatureStatus", receiptsCursor.getInt(20));
						currentRowJson.putOpt("InvoicePrintedQuantity", receiptsCursor.getInt(21));
						currentRowJson.putOpt("CustomerNumber", receiptsCursor.getString(22));
						currentRowJson.putOpt("MemoText", receiptsCursor.getString(23));
						currentRowJson.putOpt("PaymentTransactionData", receiptsCursor.getString(24));
						currentRowJson.putOpt("ReceiptType", receiptsCursor.getInt(25));
						currentRowJson.putOpt("CashboxID", receiptsCursor.getString(26));
						currentRowJson.putOpt("ReceiptIDExternal", receiptsCursor.getString(27));
						currentRowJson.putOpt("Remark", receiptsCursor.getString(28));
						currentRowJson.putOpt("ReceiptUUID", receiptsCursor.getString(29));
						currentRowJson.putOpt("ReferenceReceiptID", Long.toString(receiptsCursor.getLong(30)));
						currentRowJson.putOpt("AmountTip", Utility.formatRounded(receiptsCursor.getDouble(31), 4, Utility.FOUR_DECIMAL_DOT_FORMAT));
						currentRowJson.putOpt("ContextData", receiptsCursor.getString(32));
						currentRowJson.putOpt("CreatedDateTimeUTC", receiptsCursor.getString(33));
						currentRowJson.putOpt("ReceiptOrigin", receiptsCursor.getString(34));

						clientData.put(currentRowJson);

						rowCount++;
						receiptsCursor.moveToNext();
					} // while
				} // if
				receiptsCursor.close();

				// The count runs only when requested and only after a full batch. For example, 250
				// flagged rows give a batch of 100, which are set to 0, and the count then returns
				// 150.
				if (determineRemaining && rowCount >= 100) {
					remaining = DbUtility.countRows(DbOpenHelper.getDB(), "Receipts", "IsChangedLocally = -1");
				}
			} // if

			// Hear about the last x days
			String reorgCond = "";
			if (Setting.SERVICE_REORG_DAYS.getIntValue() > 0) {
				// With SERVICE_REORG_DAYS set to 7, the condition limits server rows to those
				// changed after now minus seven days. A value of 0 or less sends no selectCond.
				reorgCond = "ChangedDateTimeUTC > '" + Utility.formatUtcDateTime(DateTime.now().minusDays(Setting.SERVICE_REORG_DAYS.getIntValue())) + "'";
			}

			// create request
			JSONObject requestRoot = new JSONObject();

			// clientData is left out when nothing was gathered, and server rows are asked for only
			// when sending is enabled. So the returned object can be empty.
			if (clientData.length() > 0) {
				requestRoot.put("clientData", clientData);
			}
			if (isSendEnabled()) {
				requestRoot.put("serverData", true);
				requestRoot.put("selectLimit", 100);
				if (determineRemaining) {
					requestRoot.put("determineRemaining", true);
				}
				if (reorgCond.length() > 0) {
					requestRoot.put("selectCond", reorgCond);
				}
			}
			return requestRoot;

		} catch (Exception ex) {
			AppLog.errorTagged("Speedy", "Service Sync Receipts: exception " + ex.getClass().toString() + ". " + ex.getMessage());
			// null tells the caller the request could not be built.
			return null;
		}
	}

	/**
	 * One per receipt put into a request. It holds only the ID, and onIndexSelected writes the
	 * given index straight into that receipt's IsChangedLocally column. saveToDatabase does
	 * nothing and the label is empty.
	 */
	private static class ReceiptSyncObject extends ChangeTrackedEntity {

		public ReceiptSyncObject(long receiptId) {
			this.receiptId = receiptId;
		}

		public final long receiptId;

		@Override
		public void onIndexSelected(int index) {

			DbOpenHelper.getDB().execSQL("UPDATE Receipts SET IsChangedLocally=" + index + " " + " WHERE ReceiptID=" + receiptId);
		}

		@Override
		protected void saveToDatabase() {
		}

		@Override
		public String getLabel() {
			return "";
		}

		@Override
		public RecordType getEntityType() {
			return RecordType.RECEIPT;
		}

		@Override
		public long getId() {
			return receiptId;
		}

	}
}
