/*
 * Creates, loads, caches and saves sales and warehouse receipts in the Receipts table. A receipt
 * object is built in one of two ways: createWithCashbox inserts a new row, and cursorToReceipt
 * fills an object from a query row. The static finders first read only ReceiptID values and then
 * pass each one to findById, so every receipt loaded from the database is added to the shared
 * receiptCache guarded by cacheLock, and later lookups reuse that object. Setters change fields
 * and call markChanged, and saveToDatabase later writes the whole row in one UPDATE. Creation,
 * status changes and closing call the single static ReceiptHandler listener.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.AppContext;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.payment.ReceiptCopyProcedure;
import app.payment.ReceiptPositionUtils;
import app.util.Message;
import app.util.Utility;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;

public class Receipt extends ChangeTrackedEntity {
	/**
	 * cursorToReceipt reads these columns by position, so their order is fixed. Index 0 is
	 * ReceiptID, 17 and 18 hold the change state, 19 is CashboxName, 25 is ReceiptType and 34 is
	 * ReceiptOrigin. Inserting or reordering a name shifts every later index and loads wrong
	 * fields.
	 */
	public static final String[] COLUMNS = { "ReceiptID", "ReceiptDateTime", "ReceiptStatusID", "CustomerID",
			"ClosingStatus", "ReceiptNumber", "PosCount", "AmountSumDeposit", "AmountSumNet", "AmountSumGross",
			"PaymentMethod", "AmountGiven", "AmountChange", "TaxMode", "CertificateID", "Signature", "ChangedUserID",
			"ChangedDateTimeUTC", "IsChangedLocally", "CashboxName", "SignatureStatus", "InvoicePrintedQuantity",
			"CustomerNumber", "MemoText", "PaymentTransactionData", "ReceiptType", "CashboxID", "ReceiptIDExternal",
			"Remark", "ReceiptUUID", "ReferenceReceiptID", "AmountTip", "ContextData", "CreatedDateTimeUTC",
			"ReceiptOrigin" };
	/**
	 * The list itself is not synchronized, so every read and write below goes through cacheLock.
	 * Lookups are linear scans by receiptId. Entries stay until clearCaches, deleteAllReceipts or
	 * deactivate removes them.
	 */
	private final static List receiptCache = new ArrayList();
	private final static Object cacheLock = new Object();
	/**
	 * A single shared receipt with ID -1 that is returned when nothing is found, when the receipt
	 * is deleted, or when an insert fails. Callers detect it through getId() == -1, and every
	 * caller gets this same object.
	 */
	private final static Receipt EMPTY = new Receipt(-1L, -1, "", "", "", -1L, new DateTime(0L), "");
	/**
	 * Compares only the calendar date and ignores the time of day. Receipt number handling 3 uses
	 * it to detect that the last receipt was made on a different day.
	 */
	private final static DateTimeComparator numberComparator = DateTimeComparator.getDateOnlyInstance();
	/**
	 * Holds at most one listener, replaced by setEventListener. When it is null, every callback
	 * below is skipped.
	 */
	private static ReceiptHandler eventListener = null;
	/**
	 * The fields from here to receiptOrigin are set once in the constructor and never change.
	 * createWithCashbox stores createdDateTime in UTC, and saveToDatabase writes it as
	 * CreatedDateTimeUTC.
	 */
	private final long receiptId;
	private final int receiptType;
	private final String cashboxName;
	private final String cashboxId;
	private final String receiptUuid;
	private final DateTime createdDateTime;
	private final String receiptOrigin;
	/**
	 * Starts as -1 on receipts made by createWithCashbox. copy carries it over through
	 * setReferenceReceiptId.
	 */
	private long referenceReceiptId;
	/**
	 * These defaults only last until createWithCashbox or cursorToReceipt overwrites them.
	 */
	private DateTime dateTime = new DateTime();
	private String receiptNumber = "";
	private ReceiptStatus status = ReceiptStatus.UNKNOWN;
	private long customerId = -1L;
	private boolean closed = false;
	private String paymentMethod = "";
	/**
	 * setTaxMode reads 2 as the second alternative label and every other value as the first.
	 * createWithCashbox replaces a mode of 0 with 1.
	 */
	private int taxMode = 1;
	private String certificateSignature = "";
	private String paymentTransactionData = "";
	private long certificateId = -1L;
	private int signatureStatus = -1;
	private long changedUserId = -1L;
	/**
	 * Counts all positions, canceled ones included, as recalculate sets it. isConsistent compares
	 * it with the position list that is loaded at the time of the check.
	 */
	private int posCount;
	private int invoicePrintedQuantity = 0;
	private double amountSumDeposit;
	private double amountSumNet;
	private double amountSumGross;
	private double amountGiven;
	private double amountChange;
	private double amountTip;
	private String customerNumber = "";
	private String memoText = "";
	/**
	 * Both payment service balances are kept in memory only: saveToDatabase and cursorToReceipt
	 * never touch them.
	 */
	private Balance paymentService = null;
	private Balance secondaryPaymentService = null;
	private String externalId = "";
	private String remark = "";
	private String contextData = "";
	/**
	 * Parsed lazily from contextData by getContextJson and then reused.
	 */
	private JSONObject contextJson = null;

	/**
	 * Sets only the identity fields. Everything else keeps the defaults above until the caller
	 * fills it.
	 */
	protected Receipt(long _receiptId, int _receiptType, String _cashboxName, String _cashboxId, String _receiptUuid, long _referenceReceiptId, DateTime _createdDateTime, String _receiptOrigin) {
		this.receiptId = _receiptId;
		this.receiptType = _receiptType;
		this.cashboxName = _cashboxName;
		this.cashboxId = _cashboxId;
		this.receiptUuid = _receiptUuid;
		this.referenceReceiptId = _referenceReceiptId;
		this.createdDateTime = _createdDateTime;
		this.receiptOrigin = _receiptOrigin;
	}

	public static void prepareCache() {
	}

	/**
	 * Builds the discount IDs a position for this product would carry. A customer discount of -2
	 * gives an empty list, even if the product has its own discount. A customer discount of -1 is
	 * left out, but the product discount is still checked. For example, customer discount 5 and
	 * product discount -1 give [5], while customer -1 and product 7 give [7].
	 */
	private static List collectPositionIds(Discount _customerDiscount, Product _product) {
		List positionDiscountIds = new ArrayList();
		if (_customerDiscount.getId() != -2L) {
			if (_customerDiscount.getId() != -1L) {
				positionDiscountIds.add(_customerDiscount.getId());
			}

			Discount productDiscount = _product.getEffectiveDiscount();
			if (productDiscount.getId() != -2L && productDiscount.getId() != -1L) {
				positionDiscountIds.add(productDiscount.getId());
			}
		}

		return positionDiscountIds;
	}

	// true if the position carries exactly the discounts with the given IDs
	private static boolean sameProductIds(ReceiptPosition _position, List _discountIds) {
		// The size check rejects positions with more or fewer discounts before the membership loop
		// runs.
		if (_position.getDiscounts().size() != _discountIds.size()) {
			return false;
		}

		Iterator discountIterator = _position.getDiscounts().iterator();

		while (discountIterator.hasNext()) {
			ReceiptPositionDiscount positionDiscount = (ReceiptPositionDiscount) discountIterator.next();
			if (!_discountIds.contains(positionDiscount.getDiscount().getId())) {
				return false;
			}
		}

		return true;
	}

	// shifts the receipt IDs of receipts, positions, position discounts and closing runs from the old range into the new range
	public static void adjustReceiptIds(SQLiteDatabase database, long _oldFromId, long _oldToId, long _newFromId, long _newToId) {
		// The offset comes from the two from-values only; _newToId appears only in the log text.
		// For example, old 100–199 and new 1000 give an offset of 900, so receipt 150 becomes
		// 1050. A zero offset returns before any row or change timestamp is touched.
		long offset = _newFromId - _oldFromId;
		if (offset == 0L) {
			return;
		}

		// Marks each moved row as locally changed (-1) with the current UTC time. Each statement
		// filters on the old range in its own table, so the four updates do not depend on one
		// another's results.
		database.execSQL("UPDATE Receipts SET ReceiptID = (ReceiptID + (" + offset
				+ ")),  IsChangedLocally = -1, ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC))
				+ "' WHERE ReceiptID>=" + _oldFromId + " AND ReceiptID<=" + _oldToId);
		// getChangedRowCount is read right after each execSQL, so each log line reports the rows
		// of the statement before it.
		AppLog.infoTagged("Speedy", "Adjusted " + DbOpenHelper.getChangedRowCount(database)
				+ " ReceiptID's of existing receipts. Old: " + _oldFromId + "-" + _oldToId + ". New: " + _newFromId + "-" + _newToId);
		database.execSQL("UPDATE ReceiptPositions SET ReceiptID = (ReceiptID + (" + offset
				+ ")),  IsChangedLocally = -1, ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC))
				+ "' WHERE ReceiptID>=" + _oldFromId + " AND ReceiptID<=" + _oldToId);
		AppLog.infoTagged("Speedy", "Adjusted " + DbOpenHelper.getChangedRowCount(database)
				+ " ReceiptID's of existing ReceiptPositions. Old: " + _oldFromId + "-" + _oldToId + ". New: " + _newFromId + "-" + _newToId);
		// Shifts ReceiptPosID by the same offset as ReceiptID.
		database.execSQL("UPDATE ReceiptPositionDiscounts SET ReceiptID = (ReceiptID + (" + offset
				+ ")),  ReceiptPosID = (ReceiptPosID + (" + offset + ")),  IsChangedLocally = -1, ChangedDateTimeUTC='"
				+ Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "' WHERE ReceiptID>=" + _oldFromId + " AND ReceiptID<=" + _oldToId);
		AppLog.infoTagged("Speedy", "Adjusted " + DbOpenHelper.getChangedRowCount(database)
				+ " ReceiptID's of existing ReceiptPositionDiscounts. Old: " + _oldFromId + "-" + _oldToId + ". New: " + _newFromId + "-" + _newToId);
		// Closing runs are selected by ReceiptIDFrom alone, but ReceiptIDTo and
		// FinalPaymentOutReceiptID move by the same offset.
		database.execSQL("UPDATE ClosingRuns SET ReceiptIDFrom = (ReceiptIDFrom + (" + offset
				+ ")),  ReceiptIDTo = (ReceiptIDTo + (" + offset
				+ ")),  FinalPaymentOutReceiptID = (FinalPaymentOutReceiptID + (" + offset
				+ ")),  IsChangedLocally = -1, ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC))
				+ "' WHERE ReceiptIDFrom>=" + _oldFromId + " AND ReceiptIDFrom<=" + _oldToId);
		AppLog.infoTagged("Speedy", "Adjusted " + DbOpenHelper.getChangedRowCount(database)
				+ " ReceiptIDFrom/To's of existing ClosingRuns. Old: " + _oldFromId + "-" + _oldToId + ". New: " + _newFromId + "-" + _newToId);
	}

	/**
	 * Calls flushPending before emptying the receipt cache, then clears the position and
	 * confirmation caches as well.
	 */
	public static void clearCaches() {
		flushPending();
		synchronized (cacheLock) {
			receiptCache.clear();
		}

		ReceiptPosition.clearAll();
		ReceiptConfirmation.clearCache();
	}

	/**
	 * Deletes every receipt row, empties the cache, deletes all positions and confirmations, and
	 * records one protocol entry with record ID -1.
	 */
	public static void deleteAllReceipts() {
		DbOpenHelper.getDB().execSQL("DELETE FROM Receipts");
		synchronized (cacheLock) {
			receiptCache.clear();
		}

		ReceiptPosition.deleteAll();
		ReceiptConfirmation.deleteAll();
		ProtocolEntry.insert3(RecordType.RECEIPT, -1L, "", ContextManager.getString(R.string.txt_dataDeleted));
	}

	public static Receipt create(int _receiptType) {
		// The configured cashbox name becomes the new receipt's origin.
		return createWithCashbox(_receiptType, Setting.CASHBOX_NAME.getValue());
	}

	/**
	 * Takes the next ID from the number range, may reset the receipt number counter, assigns a
	 * number, inserts the row, then locks, caches, logs and announces the receipt. The cashboxName
	 * field always comes from the CASHBOX_NAME setting, while _cashbox is stored as receiptOrigin.
	 * If the insert fails, EMPTY is returned after the ID and the number counter have already
	 * moved on.
	 */
	public static Receipt createWithCashbox(int _receiptType, String _cashbox) {
		long newReceiptID = NumberRangeManager.getInstance().nextId(RecordType.RECEIPT);
		int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		// Edition 2 only: the newest receipt in the offline number range decides whether the
		// receipt number counter restarts at 1. If there is no such receipt, or its
		// ReceiptDateTime cannot be parsed, lastDateTime stays new DateTime(0L).
		if (editionLevel == 2) {
			DateTime lastDateTime = new DateTime(0L);
			String[] columns = new String[] { "ReceiptID", "ReceiptDateTime" };
			// Selects the receipt with the highest ID inside the offline range, limited to one
			// row.
			String whereClause = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
					+ Setting.NUMBER_RANGE_MAX_ID.getLong();
			Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, whereClause, null, null,
					null, "ReceiptID DESC", "1");
			if (cursor.moveToFirst()) {
				try {
					lastDateTime = DateTime.parse(cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT);
				} catch (Exception e) {
					AppLog.errorTagged("Speedy", "Receipt creation: parse error of last ReceiptDateTime " + cursor.getString(1) + ". " + e.getClass()
							+ " " + e.getMessage());
				}
			}

			cursor.close();
			DateTime dateTime = ServerTimeSync.getClientTime();
			// With handling 3, the counter restarts when the last receipt's date differs from
			// today. With handling 4, it restarts only when the year differs. Other values never
			// reset it. If the range holds no receipt, lastDateTime is the epoch, so both modes
			// reset and the first receipt gets number 1.
			switch (Setting.RECEIPT_NUMBER_HANDLING.getIntValue()) {
			case 3:
				if (numberComparator.compare(lastDateTime, dateTime) != 0) {
					Setting nextNumberSetting = Setting.RECEIPT_NUMBER_NEXT;
					int oldResult = nextNumberSetting.getIntValue();
					nextNumberSetting.setIntValue(1);
					// In the protocol text, $1 becomes the old counter value and $2 becomes the
					// new value 1.
					String protocolMsg = ContextManager.getString(R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(oldResult)).replace("$2", Integer.toString(1))
							+ " (" + ContextManager.getString(R.string.lbl_automatic) + ")";
					ProtocolEntry.insert3(RecordType.NONE, 0L, "", protocolMsg);
				}
				break;
			case 4:
				if (lastDateTime.getYear() != dateTime.getYear()) {
					Setting nextNumberSetting = Setting.RECEIPT_NUMBER_NEXT;
					int oldResult = nextNumberSetting.getIntValue();
					nextNumberSetting.setIntValue(1);
					String protocolMsg = ContextManager.getString(R.string.txt_receiptNumberResetSuccess).replace("$1", Integer.toString(oldResult)).replace("$2", Integer.toString(1))
							+ " (" + ContextManager.getString(R.string.lbl_automatic) + ")";
					ProtocolEntry.insert3(RecordType.NONE, 0L, "", protocolMsg);
				}
			}
		}

		UUID receiptUuid = UUID.randomUUID();
		DateTime createdDateTime = ServerTimeSync.getClientTime();
		// createdDateTime is stored in UTC, while dateTime below keeps the client's time zone.
		Receipt newReceipt = new Receipt(newReceiptID, _receiptType, Setting.CASHBOX_NAME.getValue(),
				Setting.CASHBOX_ID.getValue(), receiptUuid.toString(), -1L, createdDateTime.withZone(DateTimeZone.UTC), _cashbox);
		// Must run after the reset above, so a receipt made right after a reset takes number 1.
		newReceipt.receiptNumber = nextReceiptNumber();
		newReceipt.status = ReceiptStatus.OPEN;
		newReceipt.dateTime = createdDateTime;
		newReceipt.changedUserId = User.getLoggedIn().getId();
		newReceipt.taxMode = TaxModes.getTaxAlternativeMode();
		if (newReceipt.taxMode == 0) {
			newReceipt.taxMode = 1;
		}

		// Takes the first customer in Customer.getAll order that is marked as default. If there is
		// none, customerId stays -1.
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) != 0 && Setting.CUSTOMER_HANDLING.getIntValue() != 0) {
			Iterator customerIterator = Customer.getAll().iterator();

			while (customerIterator.hasNext()) {
				Customer customer = (Customer) customerIterator.next();
				if (customer.isDefault()) {
					newReceipt.customerId = customer.getId();
					newReceipt.customerNumber = customer.getCustomerNumber();
					break;
				}
			}
		}

		// CustomerID, TaxMode and the amounts are not part of this INSERT. saveToDatabase writes
		// them with the full UPDATE.
		ContentValues insertValues = new ContentValues();
		insertValues.put("ReceiptID", newReceipt.receiptId);
		insertValues.put("ReceiptType", newReceipt.receiptType);
		insertValues.put("CashboxName", newReceipt.cashboxName);
		insertValues.put("CashboxID", newReceipt.cashboxId);
		insertValues.put("ReceiptUUID", newReceipt.receiptUuid);
		insertValues.put("ReceiptNumber", newReceipt.receiptNumber);
		insertValues.put("ReceiptStatusID", newReceipt.status.getCode());
		insertValues.put("ReceiptDateTime", newReceipt.dateTime.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT));
		insertValues.put("ChangedUserID", newReceipt.changedUserId);
		insertValues.put("ReceiptOrigin", newReceipt.receiptOrigin);
		if (DbOpenHelper.getDB().insert("Receipts", null, insertValues) < 0L) {
			AppLog.errorTagged("Speedy", "SQL error when inserting new receipt with ID " + newReceipt.receiptId + ". Cannot create receipt!");
			return EMPTY;
		} else {
			AppLog.infoTagged("Speedy", "Receipt with ID " + newReceipt.receiptId + " created and committed to DB!!");
			// The UI lock is requested before the receipt is cached or announced to the listener.
			LockManager.getInstance().requestUiLock(newReceipt, true, false);
			newReceipt.markChanged();
			synchronized (cacheLock) {
				receiptCache.add(newReceipt);
			}

			ProtocolEntry.logCreated(RecordType.RECEIPT, newReceiptID,
					ContextManager.getString(R.string.lbl_receipt) + " " + newReceipt.receiptNumber);
			if (eventListener != null) {
				// Any Throwable from the listener is caught and logged, so a failing listener
				// cannot undo a receipt that is already inserted.
				try {
					eventListener.onFinished(newReceipt);
				} catch (Throwable e) {
					AppLog.warnTagged("Speedy", "Receipt.create: onReceiptCreated listener crashed with " + e.getClass() + " " + e.getMessage());
				}
			}

			DbManager.postProcessData();
			return newReceipt;
		}
	}

	/**
	 * With a null target, builds a new receipt from the identity columns. With a target (as reload
	 * passes), overwrites only the mutable fields and keeps the existing identity. The cursor must
	 * already be on a row and must follow the COLUMNS order.
	 */
	private static Receipt cursorToReceipt(Cursor _cursor, Receipt _receiptToUpdate) {
		Receipt result = _receiptToUpdate;
		if (_receiptToUpdate == null) {
			long receiptId = _cursor.getLong(0);
			int receiptType = _cursor.getInt(25);
			String cashboxName = _cursor.getString(19);
			String cashboxId = _cursor.getString(26);
			String receiptUuid = _cursor.getString(29);
			long referenceReceiptId = _cursor.getLong(30);
			DateTime createdDateTime = Utility.parseUtcDateTime(_cursor.getString(33));
			String receiptOrigin = _cursor.getString(34);
			result = new Receipt(receiptId, receiptType, cashboxName, cashboxId, receiptUuid, referenceReceiptId, createdDateTime, receiptOrigin);
		}

		try {
			result.dateTime = DateTime.parse(_cursor.getString(1), DbOpenHelper.DATE_TIME_MILLIS_FORMAT);
		} catch (Exception e) {
			AppLog.errorTagged("Speedy", "Receipt.cursorToInstance: Could not load receiptDateTime from database, " + e.getClass() + " " + e.getMessage());
			// A ReceiptDateTime that cannot be parsed loads as new DateTime(0L) instead of aborting the
			// load.
			result.dateTime = new DateTime(0L);
		}

		result.status = ReceiptStatus.fromCode(_cursor.getInt(2));
		result.customerId = _cursor.getLong(3);
		result.closed = _cursor.getInt(4) != 0;
		result.receiptNumber = _cursor.getString(5);
		result.posCount = _cursor.getInt(6);
		result.amountSumDeposit = _cursor.getDouble(7);
		result.amountSumNet = _cursor.getDouble(8);
		result.amountSumGross = _cursor.getDouble(9);
		result.paymentMethod = _cursor.getString(10);
		result.amountGiven = _cursor.getDouble(11);
		result.amountChange = _cursor.getDouble(12);
		result.taxMode = _cursor.getInt(13);
		result.certificateId = _cursor.getLong(14);
		result.certificateSignature = _cursor.getString(15);
		result.changedUserId = _cursor.getLong(16);
		result.signatureStatus = _cursor.getInt(20);
		result.invoicePrintedQuantity = _cursor.getInt(21);
		result.customerNumber = _cursor.getString(22);
		result.memoText = _cursor.getString(23);
		result.paymentTransactionData = _cursor.getString(24);
		result.externalId = _cursor.getString(27);
		result.remark = _cursor.getString(28);
		result.amountTip = _cursor.getDouble(31);
		result.contextData = _cursor.getString(32);
		// IsChangedLocally (index 18) and ChangedDateTimeUTC (index 17) restore the
		// change-tracking state from the row.
		ChangeState changeState = new ChangeState(_cursor.getInt(18), Utility.parseUtcDateTime(_cursor.getString(17)));
		result.state.set(changeState);
		return result;
	}

	/**
	 * Type 1 falls through to the default label together with unknown codes. Types 10 to 13 are
	 * the warehouse labels.
	 */
	public static String typeName(int type) {
		switch (type) {
		case 0:
			return ContextManager.getString(R.string.lbl_receiptTypeSales);
		case 1:
		default:
			return "-?-";
		case 2:
			return ContextManager.getString(R.string.lbl_payment);
		case 10:
			return ContextManager.getString(R.string.lbl_warehouseIn);
		case 11:
			return ContextManager.getString(R.string.lbl_warehouseOut);
		case 12:
			return ContextManager.getString(R.string.lbl_warehouseMove);
		case 13:
			return ContextManager.getString(R.string.lbl_warehouseInventoryBooking);
		}
	}

	/**
	 * ID -1 returns EMPTY without a query. A cached receipt with status DELETED also returns
	 * EMPTY, even though it stays in the cache. On a cache miss, only a non-deleted row is loaded,
	 * and it is added to the cache. For example, findById(42) called twice returns the same object
	 * the second time.
	 */
	public static Receipt findById(long id) {
		if (id == -1L) {
			return EMPTY;
		} else {
			synchronized (cacheLock) {
				Iterator cacheIterator = receiptCache.iterator();

				Receipt cachedReceipt;
				while (cacheIterator.hasNext()) {
					cachedReceipt = (Receipt) cacheIterator.next();
					if (cachedReceipt.receiptId == id) {
						if (cachedReceipt.status == ReceiptStatus.DELETED) {
							return EMPTY;
						}

						return cachedReceipt;
					}
				}
			}

			String whereClause = "ReceiptID=" + id + " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
			Cursor cursor = DbOpenHelper.getDB().query("Receipts", COLUMNS, whereClause, null, null, null, null);
			Receipt result;
			if (cursor.moveToFirst()) {
				result = cursorToReceipt(cursor, null);
				synchronized (cacheLock) {
					receiptCache.add(result);
				}
			} else {
				result = EMPTY;
			}

			cursor.close();
			return result;
		}
	}

	/**
	 * Like the other list finders, this runs DbManager.postProcessData first, collects IDs in
	 * ascending order, and resolves each ID through findById, so the results are the cached
	 * objects.
	 */
	public static List findOpenByCustomer(long customerId) {
		List result = new ArrayList();
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "CustomerID=" + customerId + " AND ReceiptStatusID=" + ReceiptStatus.OPEN
				+ " AND ClosingStatus=0";
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID ASC");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long receiptId = cursor.getLong(0);
				result.add(findById(receiptId));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	public static List findOpenByUser(long userId) {
		List result = new ArrayList();
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ChangedUserID=" + userId + " AND ReceiptStatusID=" + ReceiptStatus.OPEN
				+ " AND ClosingStatus=0";
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID ASC");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long receiptId = cursor.getLong(0);
				result.add(findById(receiptId));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Grouping by TaxPercentage returns each rate once for the positions in the given ID range,
	 * whether or not that range lies in the offline number range.
	 */
	public static List listTaxPercentages(long _fromReceiptId, long _toReceiptId) {
		List result = new ArrayList();
		DbManager.postProcessData();
		String[] columns = new String[] { "TaxPercentage" };
		String selection = "ReceiptID>=" + _fromReceiptId + " AND ReceiptID<=" + _toReceiptId + " AND Status<>"
				+ ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("ReceiptPositions", columns, selection, null,
				"TaxPercentage", null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				double taxPercentage = cursor.getDouble(0);
				result.add(taxPercentage);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Unlike findById, this also reports true for a cached receipt that has status DELETED.
	 */
	public static boolean isCached(long receiptId) {
		synchronized (cacheLock) {
			Iterator cacheIterator = receiptCache.iterator();

			Receipt receipt;
			do {
				if (!cacheIterator.hasNext()) {
					return false;
				}

				receipt = (Receipt) cacheIterator.next();
			} while (receipt.receiptId != receiptId);

			return true;
		}
	}

	/**
	 * The external ID is escaped with Utility.escapeSql before it is placed into the selection.
	 */
	public static long countByExternalId(String _externalId) {
		DbManager.postProcessData();
		String selection = "ReceiptIDExternal=" + Utility.escapeSql(_externalId);
		return DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "Receipts", selection);
	}

	public static long countInRange(long _receiptIdFrom, long _receiptIdTo) {
		DbManager.postProcessData();
		String selection = "ReceiptID>=" + _receiptIdFrom + " AND ReceiptID<=" + _receiptIdTo;
		return DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "Receipts", selection);
	}

	/**
	 * A _userId of -1 drops the user condition and counts the receipts of all users with that
	 * status in the offline range.
	 */
	public static long countByStatus(ReceiptStatus _status, long _userId) {
		DbManager.postProcessData();
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + (_userId != -1L ? " AND ChangedUserID=" + _userId : "")
				+ " AND ReceiptStatusID=" + _status.getCode();
		return DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "Receipts", selection);
	}

	/**
	 * Counts the receipts that are not closed and not deleted. If the last receipt of the last
	 * DaldaFen lies in the offline range, counting starts just after it; otherwise it covers the
	 * whole range. For example, with range 1000–1999 and last receipt 1500, it counts 1501–1999;
	 * with last receipt 500, it counts 1000–1999.
	 */
	public static long countOpenReceipts() {
		DbManager.postProcessData();
		long lastPaidReceiptId = DaldaFen.loadLastDaldaFen().getLastReceipt().getId();
		long searchStartReceiptId = -1L;
		if (lastPaidReceiptId >= Setting.NUMBER_RANGE_MIN_ID.getLong()
				&& lastPaidReceiptId <= Setting.NUMBER_RANGE_MAX_ID.getLong()) {
			searchStartReceiptId = lastPaidReceiptId;
		}

		if (searchStartReceiptId == -1L) {
			String selection = "ReceiptID >= " + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND ReceiptID <= "
					+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ClosingStatus = 0" + " AND ReceiptStatusID <> "
					+ ReceiptStatus.DELETED;
			return DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "Receipts", selection);
		} else {
			String selection = "ReceiptID > " + searchStartReceiptId + " AND ReceiptID <= "
					+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ClosingStatus = 0" + " AND ReceiptStatusID <> "
					+ ReceiptStatus.DELETED;
			return DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "Receipts", selection);
		}
	}

	public static Receipt findNext(long id) {
		DbManager.postProcessData();
		long referenceId = id;
		// An ID outside the offline range is replaced by -1, so the search starts at the beginning
		// of the range. When nothing matches, findById(-1) returns EMPTY.
		if (id < Setting.NUMBER_RANGE_MIN_ID.getLong() || id > Setting.NUMBER_RANGE_MAX_ID.getLong()) {
			referenceId = -1L;
		}

		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ReceiptID>" + referenceId + " AND ClosingStatus=0"
				+ " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID ASC", "1");
		long resultId;
		if (cursor.moveToFirst()) {
			resultId = cursor.getLong(0);
		} else {
			resultId = -1L;
		}

		cursor.close();
		return findById(resultId);
	}

	public static Receipt findLast() {
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID DESC", "1");
		long resultId;
		if (cursor.moveToFirst()) {
			resultId = cursor.getLong(0);
		} else {
			resultId = -1L;
		}

		cursor.close();
		return findById(resultId);
	}

	public static Receipt findLastByUser(User _user) {
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ChangedUserID=" + _user.getId() + " AND ReceiptStatusID<>"
				+ ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID DESC", "1");
		long resultId;
		if (cursor.moveToFirst()) {
			resultId = cursor.getLong(0);
		} else {
			resultId = -1L;
		}

		cursor.close();
		return findById(resultId);
	}

	public static Receipt findPrevious(long id) {
		DbManager.postProcessData();
		// Inside the range, finds the highest open ID below id. Outside the range, the condition
		// becomes ReceiptID>-1, so the newest open receipt is returned.
		long referenceId = id;
		if (id < Setting.NUMBER_RANGE_MIN_ID.getLong() || id > Setting.NUMBER_RANGE_MAX_ID.getLong()) {
			referenceId = -1L;
		}

		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ReceiptID" + (referenceId == -1L ? ">" : "<") + referenceId + " AND ClosingStatus=0"
				+ " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID DESC", "1");
		long resultId;
		if (cursor.moveToFirst()) {
			resultId = cursor.getLong(0);
		} else {
			resultId = -1L;
		}

		cursor.close();
		return findById(resultId);
	}

	public static void setEventListener(ReceiptHandler _eventListener) {
		eventListener = _eventListener;
	}

	/**
	 * Returns a bare ID rather than a receipt: the newest paid or canceled receipt that is not
	 * closed yet, or -1 if there is none.
	 */
	public static long findLastPaid() {
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND " + "(ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY
				+ " OR " + "ReceiptStatusID=" + ReceiptStatus.CANCELED + ") AND ClosingStatus=0";
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID DESC", "1");
		long resultId;
		if (cursor.moveToFirst()) {
			resultId = cursor.getLong(0);
		} else {
			resultId = -1L;
		}

		cursor.close();
		return resultId;
	}

	public static long findLastPaidByUser(User user, DateInterval di) {
		// With a null interval, no date filter is added. Otherwise the ReceiptDateTime text is
		// compared against the two escaped formatDateUtc strings with BETWEEN.
		String dateTimeCondition = "";
		if (di != null) {
			DateTime fromDateTime = di.getInterval().getStart();
			DateTime untilDateTime = di.getInterval().getEnd();
			dateTimeCondition = " AND (ReceiptDateTime BETWEEN " + Utility.escapeSql(Utility.formatDateUtc(fromDateTime)) + " AND "
					+ Utility.escapeSql(Utility.formatDateUtc(untilDateTime)) + ")";
		}

		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND " + "ChangedUserID=" + user.getId() + " AND "
				+ "(ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY + " OR " + "ReceiptStatusID="
				+ ReceiptStatus.CANCELED + ")" + " AND ClosingStatus=0" + dateTimeCondition;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID DESC", "1");
		long resultId;
		if (cursor.moveToFirst()) {
			resultId = cursor.getLong(0);
		} else {
			resultId = -1L;
		}

		cursor.close();
		return resultId;
	}

	public static List findByClosingStatus(boolean closed) {
		List result = new ArrayList();
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ClosingStatus=" + (closed ? "1" : "0")
				+ " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long receiptId = cursor.getLong(0);
				result.add(findById(receiptId));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Unlike most finders here, this does not limit the range to the offline number range.
	 */
	public static List findInRange(long fromReceiptId, long untilReceiptId) {
		List result = new ArrayList();
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + fromReceiptId + " AND ReceiptID<=" + untilReceiptId + " AND "
				+ "ReceiptStatusID<>" + ReceiptStatus.DELETED;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long receiptId = cursor.getLong(0);
				result.add(findById(receiptId));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	public static List findOpen() {
		List result = new ArrayList();
		DbManager.postProcessData();
		String[] columns = new String[] { "ReceiptID" };
		String selection = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
				+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ReceiptStatusID="
				+ ReceiptStatus.OPEN + " AND ClosingStatus=0";
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, selection, null, null,
				null, "ReceiptID ASC");
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				long receiptId = cursor.getLong(0);
				result.add(findById(receiptId));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Reads the counter, stores the counter plus one, and returns the old value. For example, a
	 * counter of 42 returns "42" and leaves 43. Only edition level 2 applies
	 * RECEIPT_NUMBER_FORMATTING, and a null or empty formatted result falls back to the plain
	 * number.
	 */
	private static String nextReceiptNumber() {
		Setting nextNumberSetting = Setting.RECEIPT_NUMBER_NEXT;
		int nextNumber = nextNumberSetting.getIntValue();
		nextNumberSetting.setIntValue(nextNumber + 1);
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
			Setting frmSetting = Setting.RECEIPT_NUMBER_FORMATTING;
			if (frmSetting.getValue().length() > 0) {
				String result = Utility.formatNumber(nextNumber, frmSetting.getValue());
				if (result != null && result.length() > 0) {
					return result;
				}
			}
		}

		return Integer.toString(nextNumber);
	}

	/**
	 * Previews the pending counter value in the given format without advancing the counter.
	 */
	public static String formatReceiptNumber(String frm) {
		int thisNumberValue = Setting.RECEIPT_NUMBER_NEXT.getIntValue();
		String result = Utility.formatNumber(thisNumberValue, frm);
		if (result != null && result.length() > 0) {
			return result;
		}

		return Integer.toString(thisNumberValue);
	}

	public void setReferenceReceiptId(long referenceReceiptId) {
		this.referenceReceiptId = referenceReceiptId;
		this.markChanged();
	}

	public String getPaymentMethod() {
		return this.getPaymentMethodOrDefault(false);
	}

	public void setRemark(String _remark) {
		// A changed remark is logged with its old and new values and also updates the receipt time
		// and the changing user. An unchanged remark causes no side effects.
		if (!this.remark.equals(_remark)) {
			ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, this.receiptId,
					ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, R.string.lbl_remark, this.remark,
					_remark);
			this.remark = _remark;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	/**
	 * Applies the discount to every position, canceled ones included.
	 */
	public void applyToPositions(Discount discount) {
		Iterator posIterator = this.getPositions().iterator();

		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			ReceiptPositionUtils.applyLinkedDiscount(pos, discount);
		}

	}

	public String getPaymentMethodOrDefault(boolean _fillWithDefault) {
		return this.paymentMethod != null && !this.paymentMethod.isEmpty()
				? this.paymentMethod
				: (_fillWithDefault ? ContextManager.getString(R.string.lbl_paymentMethodCash) : "");
	}

	/**
	 * A certificateId of -1 keeps the current certificate, while the signature and its status are
	 * always replaced.
	 */
	public void setCertificate(String certificateSignature, int signatureStatus, long certificateId) {
		this.certificateSignature = certificateSignature;
		this.signatureStatus = signatureStatus;
		if (certificateId != -1L) {
			this.certificateId = certificateId;
		}

		this.markChanged();
	}

	public String getPaymentTransactionData() {
		return this.paymentTransactionData == null ? "" : this.paymentTransactionData;
	}

	/**
	 * getSignature and setSignature work on paymentTransactionData, not on certificateSignature,
	 * which saveToDatabase writes to the Signature column.
	 */
	public String getSignature() {
		return this.getPaymentTransactionData();
	}

	public void setSignature(String signature) {
		this.setPaymentTransactionData(signature);
	}

	/**
	 * Re-setting the current status returns success with no side effects. Otherwise the order is:
	 * consistency check, finding the newest receipt for a deletion, a listener veto, protocol and
	 * status update, position cascade, number rollback, a second listener call, and a price level
	 * reset.
	 */
	public Message setStatus(ReceiptStatus _status) {
		AppLog.debug("Receipt.setStatus: set status to " + _status);
		if (this.status == _status) {
			return Message.newSuccess();
		} else {
			// An inconsistent receipt gets one recalculate. If it is still inconsistent, the
			// change is refused with an error and the status is left as it was.
			if (!this.isConsistent()) {
				AppLog.warnTagged("Speedy", "Receipt " + this.getId() + " is inconsistent. Try to fix that...");
				this.recalculate();
				if (!this.isConsistent()) {
					AppLog.warnTagged("Speedy", "Receipt " + this.getId() + " is still inconsistent. Refuse status change!");
					return Message.newError().setText(R.string.txt_receiptInconsistent);
				}
			}

			// true if this receipt is the latest one in the number range
			boolean unlockAfterModify = false;
			if (_status == ReceiptStatus.DELETED) {
				DbManager.postProcessData();
				// Finds the highest non-deleted ID in the offline range. Only if that ID is this
				// receipt can its number be given back further below.
				String[] columns = new String[] { "MAX(ReceiptID)" };
				String whereClause = "ReceiptID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND " + "ReceiptID<="
						+ Setting.NUMBER_RANGE_MAX_ID.getLong() + " AND ReceiptStatusID<>" + ReceiptStatus.DELETED;
				Cursor cursor = DbOpenHelper.getDB().query("Receipts", columns, whereClause, null,
						null, null, "ReceiptID DESC", "1");
				if (cursor.moveToFirst() && cursor.getLong(0) == this.receiptId) {
					unlockAfterModify = true;
				}

				cursor.close();
			}

			// The previous time and user are kept so that a veto or exception from the listener
			// can restore them before returning.
			DateTime oldDateTime = this.dateTime;
			this.dateTime = ServerTimeSync.getClientTime();
			long oldUserId = this.changedUserId;
			this.changedUserId = User.getLoggedIn().getId();
			Message warningResult = null;
			if (eventListener != null) {
				try {
					// An error result vetoes the change. A warning result lets the change go ahead
					// and is returned at the end instead of success.
					warningResult = eventListener.createResult(this, _status);
					if (warningResult != null && warningResult.isError()) {
						AppLog.infoTagged("Speedy", "Receipt.setStatus: eventListener.onBeforeReceiptStatusChanged returned error: " + warningResult.getText());
						this.dateTime = oldDateTime;
						this.changedUserId = oldUserId;
						return warningResult;
					}
				} catch (Throwable e) {
					AppLog.warnTagged("Speedy", "Receipt.setStatus: eventListener.onBeforeReceiptStatusChanged threw " + e.getClass().toString()
							+ " " + e.getMessage());
					this.dateTime = oldDateTime;
					this.changedUserId = oldUserId;
					return Message.newError().setText(R.string.txt_internalError).appendText(e.getClass().toString() + " " + e.getMessage());
				}
			}

			// The protocol is written before the assignment so it records the old status label
			// next to the new one.
			ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, this.receiptId,
					ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, R.string.lbl_status, this.status.getLabel(ContextManager.getContext()),
					_status.getLabel(ContextManager.getContext()));
			this.status = _status;
			this.markChanged();
			// Only OPEN and PAYED_READONLY positions follow the new status; canceled or deleted
			// positions keep theirs.
			Iterator posIterator = this.getPositions().iterator();

			while (posIterator.hasNext()) {
				ReceiptPosition pos = (ReceiptPosition) posIterator.next();
				if (pos.getStatus() == ReceiptStatus.OPEN || pos.getStatus() == ReceiptStatus.PAYED_READONLY) {
					ReceiptPositionUtils.changeStatus(pos, _status);
				}
			}

			// Deleting the newest receipt gives its number back. For example, receipt 42 with the
			// counter at 43 sets the counter to 42 and clears this receipt's number. A counter of
			// 1 is never lowered.
			if (_status == ReceiptStatus.DELETED && unlockAfterModify) {
				Setting nextNumberSetting = Setting.RECEIPT_NUMBER_NEXT;
				if (nextNumberSetting.getIntValue() > 1) {
					this.receiptNumber = "";
					nextNumberSetting.setIntValue(nextNumberSetting.getIntValue() - 1);
					AppLog.debugTagged("Speedy", "Receipt.setStatus: receipt was set to deleted. RECEIPT_NUMBER_NEXT was reduced.");
				}
			}

			// If onCancelled throws, the status change has already been applied; only a warning is
			// returned.
			if (eventListener != null) {
				try {
					eventListener.onCancelled(this);
				} catch (Throwable e) {
					return Message.newWarning().setText(e.getClass().toString() + " " + e.getMessage());
				}
			}

			// With the this-receipt-only price level mode, the manual price level ends when the
			// status changes.
			if (Setting.PRODUCT_PRICE_LEVEL_MODE.getIntValue() == ProductPriceLevelFinder.PriceLevelMode.PRICE_LEVEL_MANUAL_THIS_RECEIPT_ONLY.getValue()) {
				ProductPriceLevelFinder.reset();
			}

			if (warningResult != null && warningResult.isWarning()) {
				return warningResult;
			}

			return Message.newSuccess();
		}
	}

	public int getPosCount() {
		return this.posCount;
	}

	public void setTaxMode(int newTaxMode) {
		// Does nothing at all while alternative tax handling is off (getTaxAlternativeMode returns
		// 0). Otherwise it logs the label change, applies the mode to every position, and
		// recalculates the totals.
		if (this.taxMode != newTaxMode) {
			if (TaxModes.getTaxAlternativeMode() != 0) {
				String oldLabel = (this.taxMode == 2 ? Setting.TAX_ALTERNATIVE_LABEL2 : Setting.TAX_ALTERNATIVE_LABEL1).getValue();
				String newLabel = (newTaxMode == 2 ? Setting.TAX_ALTERNATIVE_LABEL2 : Setting.TAX_ALTERNATIVE_LABEL1).getValue();
				ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, this.receiptId,
						ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, R.string.lbl_taxPercentage,
						oldLabel, newLabel);
				this.taxMode = newTaxMode;
				Iterator posIterator = this.getPositions().iterator();

				while (posIterator.hasNext()) {
					ReceiptPosition pos = (ReceiptPosition) posIterator.next();
					ReceiptPositionUtils.applyDiscountMode(pos, this.taxMode);
				}

				this.recalculate();
				this.dateTime = ServerTimeSync.getClientTime();
				this.changedUserId = User.getLoggedIn().getId();
				this.markChanged();
			}
		}
	}

	/**
	 * Adds up the quantities of all positions except canceled ones.
	 */
	public double getTotalQuantity() {
		double result = 0.0D;
		Iterator posIterator = this.getPositions().iterator();

		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			if (pos.getStatus() != ReceiptStatus.CANCELED) {
				result += pos.getQuantity();
			}
		}

		return result;
	}

	/**
	 * Every call asks ReceiptPosition.listByReceipt again, so each loop in this class starts from
	 * a fresh list.
	 */
	public List<ReceiptPosition> getPositions() {
		return ReceiptPosition.listByReceipt(this.receiptId);
	}

	/**
	 * The copy gets its own ID, number, UUID and creation time from createWithCashbox, then takes
	 * over the customer, tax mode, texts, reference and context data. Positions pending deletion
	 * are never copied, and canceled ones only on request. If creation fails, EMPTY comes back
	 * untouched.
	 */
	public Receipt copy(boolean _copyCancelledPositionsAsWell) {
		// The copy keeps the source's origin. When the source has no origin, its cashbox name is
		// used instead.
		String cashbox = this.receiptOrigin.isEmpty() ? this.cashboxName : this.receiptOrigin;
		Receipt resultReceipt = createWithCashbox(this.receiptType, cashbox);
		if (resultReceipt.getId() != -1L) {
			ProtocolEntry.insert3(RecordType.RECEIPT, resultReceipt.getId(),
					ContextManager.getString(R.string.lbl_receipt) + " " + resultReceipt.receiptNumber,
					ContextManager.getString(R.string.txt_receiptCopied).replace("$1", this.getReceiptNumberText()).replace("$2", Utility.formatDateTime(this.getDateTime(), Utility.DATE_TIME_MINUTES_FORMAT)));
			resultReceipt.setCustomer(this.getCustomerId());
			resultReceipt.setTaxMode(this.getTaxMode());
			resultReceipt.setCustomerNumber(this.getCustomerNumber());
			resultReceipt.setMemoText(this.getMemoText());
			resultReceipt.setExternalId(this.getExternalId());
			resultReceipt.setRemark(this.getRemark());
			resultReceipt.setReferenceReceiptId(this.getReferenceReceiptId());
			// Assigned directly, so no protocol entry or timestamp change is made for the context
			// data.
			resultReceipt.contextData = this.contextData;
			Iterator posIterator = this.getPositions().iterator();

			while (posIterator.hasNext()) {
				ReceiptPosition pos = (ReceiptPosition) posIterator.next();
				if (!pos.isPendingDelete() && (_copyCancelledPositionsAsWell || pos.getStatus() != ReceiptStatus.CANCELED)) {
					ReceiptCopyProcedure.copyReceiptWithId(pos, resultReceipt.getId());
				}
			}

			resultReceipt.recalculate();
			// recalculate set the logged-in user, so the source receipt's user is written back
			// afterwards.
			resultReceipt.changedUserId = this.changedUserId;
			resultReceipt.markChanged();
		}

		return resultReceipt;
	}

	public DateTime getDateTime() {
		return this.dateTime;
	}

	/**
	 * A receipt inside the offline number range is returned unchanged. Otherwise a full copy,
	 * canceled positions included, takes over the given, change and tip amounts. The original's
	 * positions are released and its payment fields cleared, and the original is then marked as
	 * paid.
	 */
	public Receipt payCopy() throws Exception {
		if (this.isOfflineNumberRange()) {
			return this;
		} else {
			Receipt newReceipt = this.copy(true);
			newReceipt.setAmountGiven(this.getAmountGiven());
			newReceipt.setAmountChange(this.getAmountChange());
			newReceipt.setAmountTip(this.getAmountTip());
			Iterator posIterator = this.getPositions().iterator();

			while (posIterator.hasNext()) {
				ReceiptPosition pos = (ReceiptPosition) posIterator.next();
				pos.release();
			}

			this.recalculate();
			this.setAmountGiven(0.0D);
			this.setAmountChange(0.0D);
			this.setAmountTip(0.0D);
			this.setPaymentMethod("");
			this.setPaymentTransactionData("");
			Message result = this.setStatus(ReceiptStatus.PAYED_READONLY);
			// If the original cannot be marked as paid, the copy is released (set to DELETED), the
			// failure is written to the protocol, and an exception carries the message text.
			if (result.isError()) {
				newReceipt.release();
				String fullText = ContextManager.getString(R.string.lbl_receipt) + " " + this.getLabel();
				ProtocolEntry.insert3(RecordType.RECEIPT, this.getId(), fullText, "Failed to copy and pay. " + result.getText());
				throw new Exception(result.getText());
			} else {
				// Each memo text refers to the other receipt's cashbox and label, and is appended
				// after a space to any existing memo.
				this.setMemoText((this.getMemoText().length() > 0 ? this.getMemoText() + " " : "") + ContextManager.getString(R.string.txt_receiptHandoverEmitted).replace("$1", newReceipt.getCashboxName()).replace("$2", newReceipt.getLabel()));
				newReceipt.setMemoText((newReceipt.getMemoText().length() > 0 ? newReceipt.getMemoText() + " " : "") + ContextManager.getString(R.string.txt_receiptHandoverAdopted).replace("$1", this.getCashboxName()).replace("$2", this.getLabel()));
				AppLog.infoTagged("Speedy", "Copy receipt " + this.getLabel() + " (ID " + this.getId() + ") from " + this.getCashboxName() + " to " + newReceipt.getCashboxName() + " (new receipt " + newReceipt.getLabel() + ", ID " + newReceipt.getId() + ").");
				return newReceipt;
			}
		}
	}

	public Balance getPaymentService() {
		return this.paymentService;
	}

	public Balance getSecondaryPaymentService() {
		return this.secondaryPaymentService;
	}

	public String getExternalId() {
		return this.externalId == null ? "" : this.externalId;
	}

	public ReceiptPosition createOrMergePositionFromProduct(AppContext _appContext, int _posType, Product _product, double _addedQty, Double _correctedPrice, boolean _allowInvalids, Balance _balance, boolean _lockForUI) {
		// An invalid product gets the result of ReceiptPosition.findPosition(-1L, -1L) instead of
		// a new position.
		if (_product.getId() == -1L) {
			AppLog.error("Receipt.createOrMergePositionFromProduct: called with invalid product.");
			return ReceiptPosition.findPosition(-1L, -1L);
		} else {
			boolean positionFound = false;
			String posText = _product.getTextLong().length() > 0 ? _product.getTextLong() : _product.getTextShort();
			boolean isManualPrice = _correctedPrice != null;
			int priceLevel = ProductPriceLevelFinder.findPriceLevelForGroup(this.getCustomer(), _product, posText, _addedQty);
			List customerDiscountPositionIds = collectPositionIds(this.getCustomer().getDiscount(), _product);
			Iterator posIterator = this.getPositions().iterator();

			ReceiptPosition pos = null;
			while (posIterator.hasNext()) {
				pos = (ReceiptPosition) posIterator.next();
				// Merges into the first position that matches on position type, product, quantity
				// unit, manual price flag, price level, discount IDs, text and validity, and also
				// on price (within 1e-7) when a corrected price is given. For warehouse products,
				// the balance must match the given balance, or else the product's balance, or else
				// the default warehouse.
				if (pos.getPosType() == _posType && pos.getProductId() == _product.getId() && pos.getQuantityUnit().equals(_product.getQuantityUnitOrDefault())
						&& pos.isManualPrice() == isManualPrice && pos.getPriceLevel() == priceLevel && sameProductIds(pos, customerDiscountPositionIds)
						&& (_correctedPrice == null || Math.abs(pos.getSalesPrice() - _correctedPrice) < 1.0E-7D)
						&& pos.getPosTextShort().equals(_product.getTextLong().length() > 0 ? _product.getTextLong() : _product.getTextShort())
						&& (pos.getProductType() != Product.ProductType.PRODUCT_WITH_WAREHOUSE || pos.getBalanceId() == (_balance != null ? _balance.getId() : (_product.getBalancesId() != -1L ? _product.getBalancesId() : Setting.WAREHOUSE_DEFAULT_ID.getLong())))
						&& (pos.isValid() || _allowInvalids)) {
					positionFound = true;
					break;
				}
			}

			if (!positionFound) {
				pos = ReceiptPosition.create(_appContext, this.getId(), _posType, _product.getId(), _addedQty,
						_correctedPrice, priceLevel, _balance, true, _lockForUI);
			} else {
				// A snapshot is taken before the quantity of a merged position is raised by
				// _addedQty.
				pos.createSnapshot();
				ReceiptPositionUtils.changeQuantity(pos, pos.getQuantity() + _addedQty, true);
			}

			// With the next-booking-only mode, the manual price level ends after every booking
			// made here.
			if (Setting.PRODUCT_PRICE_LEVEL_MODE.getIntValue() == ProductPriceLevelFinder.PriceLevelMode.PRICE_LEVEL_MANUAL_NEXT_BOOKING_ONLY.getValue()) {
				ProductPriceLevelFinder.reset();
			}

			return pos;
		}
	}

	public String getReceiptNumberText() {
		return this.receiptNumber == null ? "" : this.receiptNumber;
	}

	public String getReceiptNumber() {
		return this.getReceiptNumberText();
	}

	public ReceiptPosition createPosition(AppContext appContext, int _posType, long _productId, double _quantity, Double _correctedPrice, boolean _fromPosInput) {
		// Passes null for the price level and the balance, so ReceiptPosition.create decides both.
		return ReceiptPosition.create(appContext, this.getId(), _posType, _productId, _quantity, _correctedPrice, null, null, true, _fromPosInput);
	}

	public int getReceiptType() {
		return this.receiptType;
	}

	public String getReceiptUuid() {
		return this.receiptUuid;
	}

	public long getReferenceReceiptId() {
		return this.referenceReceiptId;
	}

	public long getCustomerIdValue() {
		return this.getReferenceReceiptId();
	}

	public String getRemark() {
		return this.remark == null ? "" : this.remark;
	}

	public String getCertificateSignature() {
		return this.certificateSignature == null ? "" : this.certificateSignature;
	}

	public double getAmountChange() {
		return this.amountChange;
	}

	public Certificate getCertificate() {
		return Certificate.findById(this.certificateId);
	}

	public double getAmountSumDeposit() {
		return this.amountSumDeposit;
	}

	public long getCertificateId() {
		return this.certificateId;
	}

	public double getTotalGrossWithDiscount() {
		// Adds quantity times discounted gross for every position that is not canceled.
		double result = 0.0D;
		Iterator posIterator = this.getPositions().iterator();

		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			if (pos.getStatus() != ReceiptStatus.CANCELED) {
				result += pos.getQuantity() * pos.getGrossWithDiscount(false);
			}
		}

		return result;
	}

	public String getCodeText(ReceiptCodeType _codeType) {
		String tempText = "";
		// Without a listener, or when the listener returns null, the code text is empty.
		if (eventListener != null) {
			tempText = eventListener.buildText(this.getCashboxId(), this.getCertificateId(), this.getCertificateSignature(), _codeType);
		}

		return tempText != null ? tempText : "";
	}

	public double getAmountGiven() {
		return this.amountGiven;
	}

	public double getAmountGivenValue() {
		return this.getAmountGiven();
	}

	public int getSignatureStatus() {
		return this.signatureStatus;
	}

	public double getAmountPaid() {
		// For example, given 50.0 and change 12.3 give a paid amount of 37.7 after rounding to two
		// decimals.
		return Utility.roundDouble(this.getAmountGiven() - this.getAmountChange(), 2);
	}

	public ReceiptStatus getStatus() {
		return this.status;
	}

	public ReceiptStatus getStatusValue() {
		return this.getStatus();
	}

	public boolean isPaymentComplete() {
		return this.status == ReceiptStatus.PAYED_READONLY;
	}

	/**
	 * True while the receipt has not been booked yet.
	 */
	public boolean isNew() {
		return this.status == ReceiptStatus.OPEN;
	}

	/**
	 * Gross sum of the positions no discount applies to (product group -2). Cash rounding cannot
	 * take the payment below this amount.
	 */
	public double getMinimumAmount() {
		double minimumAmount = 0.0D;
		Iterator posIterator = this.getPositions().iterator();
		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			if (pos.getStatus() != ReceiptStatus.CANCELED && pos.getProduct().getProductGroup().getId() == -2) {
				minimumAmount += pos.getTotalGross();
			}
		}
		return minimumAmount;
	}

	/**
	 * Drops the receipt from the cache; findById reads it from the database again.
	 */
	public void deactivate() {
		synchronized (cacheLock) {
			receiptCache.remove(this);
		}
	}

	public double getAmountSumGross() {
		return this.amountSumGross;
	}

	public double getAmountSumNetValue() {
		return this.getAmountSumGross();
	}

	public int getTaxMode() {
		return this.taxMode;
	}

	public int getTaxModeValue() {
		return this.getTaxMode();
	}

	public double getAmountSumNet() {
		return this.amountSumNet;
	}

	public boolean isVoucherPrintingComplete() {
		// Every active position is checked, with no early exit. A product voucher is incomplete
		// while its printed count is below the quantity. The deposit voucher is checked only when
		// the edition is not 0 and deposit handling is on.
		boolean complete = true;
		int editionLevel = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		boolean depositHandling = editionLevel != 0 && Setting.ENABLE_DEPOSIT_HANDLING.getBoolean();
		Iterator posIterator = this.getPositions().iterator();

		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			if (pos.getStatus() != ReceiptStatus.CANCELED && pos.getStatus() != ReceiptStatus.DELETED) {
				if (pos.getProduct().isPrintVoucher() && pos.getVoucherPrintedQuantity() < pos.getQuantity()) {
					complete = false;
				}

				if (depositHandling && pos.getProduct().isPrintDepositVoucher() && pos.getDepositVoucherPrintedQuantityValue() < pos.getQuantity()) {
					complete = false;
				}
			}
		}

		return complete;
	}

	public double getSalesGrossTotal() {
		// Counts only position type 0. The gross amount is quantity times (price plus deposit)
		// times (1 + tax/100). For example, 2 × (10 + 0.5) × 1.2 = 25.2.
		double result = 0.0D;
		Iterator posIterator = this.getPositions().iterator();

		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			if (pos.getStatus() != ReceiptStatus.CANCELED && pos.getPosType() == 0) {
				result += pos.getQuantity() * pos.getSalesPrice() * (pos.getTaxPercentage() / 100.0D + 1.0D)
						+ pos.getQuantity() * pos.getDepositPricePerUnit() * (pos.getTaxPercentage() / 100.0D + 1.0D);
			}
		}

		return result;
	}

	/**
	 * Returns false at the first OPEN position of type 0 whose product is a coupon or customer
	 * credit; otherwise it returns true.
	 */
	public boolean hasNoOpenCreditPositions() {
		Iterator posIterator = this.getPositions().iterator();

		ReceiptPosition pos;
		do {
			if (!posIterator.hasNext()) {
				return true;
			}

			pos = (ReceiptPosition) posIterator.next();
		} while (pos.getStatus() != ReceiptStatus.OPEN || pos.getPosType() != 0 || pos.getProductType() != Product.ProductType.COUPON && pos.getProductType() != Product.ProductType.CUSTOMER_CREDIT);

		return false;
	}

	public double getAmountSumTax() {
		return this.amountSumGross - this.amountSumNet;
	}

	public boolean isClosed() {
		return this.closed;
	}

	public double getAmountTip() {
		return this.amountTip;
	}

	public double getAmountTipValue() {
		return this.getAmountTip();
	}

	public boolean isConsistent() {
		// The stored posCount must equal the number of positions loaded now, and every position
		// must report itself consistent.
		if (this.posCount != this.getPositions().size()) {
			AppLog.errorTagged("Speedy", "Receipt ID " + this.getId() + "(number " + this.getLabel() + ") is not consistent. Pos count wrong!");
			return false;
		} else {
			Iterator posIterator = this.getPositions().iterator();

			ReceiptPosition pos;
			do {
				if (!posIterator.hasNext()) {
					return true;
				}

				pos = (ReceiptPosition) posIterator.next();
			} while (pos.isConsistent());

			return false;
		}
	}

	public String getCashboxId() {
		return this.cashboxId == null ? "" : this.cashboxId;
	}

	public boolean isEditable() {
		return this.isEditable(true);
	}

	public boolean canBeChanged() {
		return this.isEditable();
	}

	public String getCashboxName() {
		return this.cashboxName == null ? "" : this.cashboxName;
	}

	/**
	 * Editing requires a real ID, OPEN status, not closed, and an optional consistency check. For
	 * such receipts, getChangeInfo returns the superclass's lock result, which must be
	 * LOCK_GRANTED.
	 */
	public boolean isEditable(boolean _checkConsistency) {
		return this.receiptId != -1L
				&& this.status == ReceiptStatus.OPEN
				&& !this.closed
				&& (!_checkConsistency || this.isConsistent())
				&& this.getChangeInfo() == LockManager.LockResult.LOCK_GRANTED;
	}

	public User getChangedUser() {
		return User.findById(this.changedUserId);
	}

	public long getChangedUserId() {
		return this.changedUserId;
	}

	/**
	 * Both range limits are inclusive.
	 */
	public boolean isOfflineNumberRange() {
		return Setting.NUMBER_RANGE_MIN_ID.getLong() <= this.receiptId && this.receiptId <= Setting.NUMBER_RANGE_MAX_ID.getLong();
	}

	public JSONObject getContextJson() {
		// An empty contextData always gives null. Invalid JSON also gives null, and because
		// contextJson stays null, parsing is tried again on the next call.
		if (this.contextData.isEmpty()) {
			this.contextJson = null;
		} else if (this.contextJson == null) {
			try {
				this.contextJson = new JSONObject(this.contextData);
			} catch (JSONException e) {
				this.contextJson = null;
			}
		}

		return this.contextJson;
	}

	public boolean isInCache() {
		synchronized (cacheLock) {
			return receiptCache.contains(this);
		}
	}

	@Override
	public void release() {
		// Releasing a receipt means setting it to DELETED; a refused change is only logged.
		Message result = this.setStatus(ReceiptStatus.DELETED);
		if (result.isError()) {
			AppLog.warnTagged("Speedy", "Receipt.delete: could not set receipt status \'deleted\'. " + result.getText());
		}
	}

	/**
	 * posCount counts every position, while the sums skip canceled ones. Net is quantity times
	 * (price plus deposit). For example, 2 × 10 at 20% tax with a deposit of 0.5 gives net 21,
	 * gross 25.2 and deposit 1.2. Warehouse positions without a balance get the product's balance
	 * or else the default warehouse.
	 */
	public void recalculate() {
		this.posCount = 0;
		this.amountSumNet = 0.0D;
		this.amountSumGross = 0.0D;
		this.amountSumDeposit = 0.0D;
		Iterator posIterator = this.getPositions().iterator();

		while (posIterator.hasNext()) {
			ReceiptPosition pos = (ReceiptPosition) posIterator.next();
			++this.posCount;
			if (pos.getStatus() != ReceiptStatus.CANCELED) {
				this.amountSumNet += pos.getQuantity() * pos.getSalesPrice() + pos.getQuantity() * pos.getDepositPricePerUnit();
				this.amountSumGross += pos.getQuantity() * pos.getSalesPrice() * (pos.getTaxPercentage() / 100.0D + 1.0D)
						+ pos.getQuantity() * pos.getDepositPricePerUnit() * (pos.getTaxPercentage() / 100.0D + 1.0D);
				this.amountSumDeposit += pos.getQuantity() * pos.getDepositPricePerUnit() * (pos.getTaxPercentage() / 100.0D + 1.0D);
				if (pos.getProductType() == Product.ProductType.PRODUCT_WITH_WAREHOUSE && pos.getBalanceId() == -1L) {
					long balanceId = pos.getProduct().getBalancesId();
					if (balanceId == -1L) {
						balanceId = Setting.WAREHOUSE_DEFAULT_ID.getLong();
					}

					if (balanceId != -1L) {
						ReceiptPositionUtils.setWarehouseId(pos, balanceId);
					}
				}
			}
		}

		// Swiss amounts are rounded to 0.05
		if (Setting.COUNTRY.getValue().equals(Country.SWITZERLAND.getCode())) {
			// For example, a gross of 12.33 times 20 is 246.6, which rounds to 247, and 247
			// divided by 20 gives 12.35.
			this.amountSumNet = (double) Math.round(this.amountSumNet * 20.0D) / 20.0D;
			this.amountSumGross = (double) Math.round(this.amountSumGross * 20.0D) / 20.0D;
			this.amountSumDeposit = (double) Math.round(this.amountSumDeposit * 20.0D) / 20.0D;
		}

		// Each recalculation also moves the receipt time to now and sets the logged-in user.
		this.dateTime = ServerTimeSync.getClientTime();
		this.changedUserId = User.getLoggedIn().getId();
		this.markChanged();
	}

	@Override
	public String getLabel() {
		return this.getReceiptNumberText();
	}

	public void handleDeposit() {
		if (this.getId() != -1L) {
			// For types 10 to 13 (the warehouse types in typeName), a cached receipt that is
			// editable without the consistency check is marked as paid straight away.
			if (this.receiptType == 10 || this.receiptType == 11 || this.receiptType == 12 || this.receiptType == 13) {
				if (this.isEditable(false) && this.isInCache()) {
					this.setStatus(ReceiptStatus.PAYED_READONLY);
				}
			}

			if (Setting.PRODUCT_PRICE_LEVEL_MODE.getIntValue() == ProductPriceLevelFinder.PriceLevelMode.PRICE_LEVEL_MANUAL_THIS_RECEIPT_ONLY.getValue()) {
				ProductPriceLevelFinder.reset();
			}

		}
	}

	/**
	 * Rereads the row without the DELETED filter that findById uses, and refreshes this instance
	 * in place. If the row is missing, the fields stay unchanged.
	 */
	public void reload() {
		String whereClause = "ReceiptID=" + this.receiptId;
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", COLUMNS, whereClause, null, null, null, null);
		if (cursor.moveToFirst()) {
			cursorToReceipt(cursor, this);
		}

		cursor.close();
	}

	public Customer getCustomer() {
		return Customer.findById(this.customerId);
	}

	public void setAmountChange(double _amountChange) {
		// Utility.compareDoubles decides equality, so setting an equal amount does not change the
		// time, the user or the change state. The same holds for setAmountGiven and setAmountTip.
		if (Utility.compareDoubles(this.amountChange, _amountChange) != 0) {
			this.amountChange = _amountChange;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	@Override
	public RecordType getEntityType() {
		return RecordType.RECEIPT;
	}

	public long getCustomerId() {
		return this.customerId;
	}

	public void setAmountGiven(double _amountGiven) {
		if (Utility.compareDoubles(this.amountGiven, _amountGiven) != 0) {
			this.amountGiven = _amountGiven;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	@Override
	public long getId() {
		return this.receiptId;
	}

	public String getCustomerNumber() {
		return this.customerNumber == null ? "" : this.customerNumber;
	}

	public void setAmountTip(double _amountTip) {
		if (Utility.compareDoubles(this.amountTip, _amountTip) != 0) {
			this.amountTip = _amountTip;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	public void setChangedUser(long _changedUserId) {
		if (this.changedUserId != _changedUserId) {
			// Logs both user labels and marks the receipt changed, but unlike the other setters it
			// leaves the receipt time alone.
			ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, this.receiptId,
					ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, R.string.lbl_user,
					User.findById(this.changedUserId).getLabel(), User.findById(_changedUserId).getLabel());
			this.markChanged();
			this.changedUserId = _changedUserId;
		}
	}

	public int getInvoicePrintedQuantity() {
		return this.invoicePrintedQuantity;
	}

	public void setClosed(boolean _closed) {
		// Closing or reopening is logged with true/false labels, and then the listener's
		// handleCreated runs, with its failures only logged.
		if (this.closed != _closed) {
			ProtocolEntry.logChange(RecordType.RECEIPT, this.receiptId,
					ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, ContextManager.getString(R.string.lbl_receiptStatusClosed),
					Utility.getTrueOrFalseLabel(this.closed), Utility.getTrueOrFalseLabel(_closed));
			this.closed = _closed;
			this.markChanged();
			if (eventListener != null) {
				try {
					eventListener.handleCreated(this);
				} catch (Throwable e) {
					AppLog.warnTagged("Speedy", "Receipt.setClosed: eventListener.onAfterReceiptSetClosed failed with " + e.getClass().toString() + " " + e.getMessage());
				}
			}

		}
	}

	/**
	 * Steps: take the new customer's tax mode if it is 1 or 2 and alternative tax handling is on,
	 * then log the change, then adjust discounts. A new discount of -2 removes every discount from
	 * every position. A different discount swaps the old one for the new one on non-canceled
	 * positions, skipping negative IDs. Customer credit positions then move to the new customer's
	 * credit balance.
	 */
	public void setCustomer(long newCustomerId) {
		if (this.customerId != newCustomerId) {
			long oldDiscountId = this.getCustomer().getDiscount().getId();
			Customer newCustomer = Customer.findById(newCustomerId);
			long newDiscountId = newCustomer.getDiscount().getId();
			if (Setting.TAX_ALTERNATIVE_HANDLING.getIntValue() != 0 && (newCustomer.getTaxMode() == 1 || newCustomer.getTaxMode() == 2)) {
				this.setTaxMode(newCustomer.getTaxMode());
			}

			ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, this.receiptId,
					ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, R.string.lbl_customer,
					Customer.findById(this.customerId).getLabel(), Customer.findById(newCustomerId).getLabel());
			Iterator posIt;
			ReceiptPosition pos;
			if (newDiscountId == -2L) {
				posIt = this.getPositions().iterator();

				while (posIt.hasNext()) {
					pos = (ReceiptPosition) posIt.next();
					Iterator discountIterator = pos.getDiscounts().iterator();

					while (discountIterator.hasNext()) {
						ReceiptPositionDiscount discount = (ReceiptPositionDiscount) discountIterator.next();
						ReceiptPositionUtils.removeDiscountFor(pos, discount.getDiscount());
					}
				}
			} else if (oldDiscountId != newDiscountId) {
				Discount oldDiscount = Discount.findById(oldDiscountId);
				Discount newDiscount = Discount.findById(newDiscountId);
				posIt = this.getPositions().iterator();

				while (posIt.hasNext()) {
					pos = (ReceiptPosition) posIt.next();
					if (pos.getStatus() != ReceiptStatus.CANCELED) {
						if (oldDiscountId >= 0L) {
							ReceiptPositionUtils.removeDiscountFor(pos, oldDiscount);
						}

						if (newDiscountId >= 0L) {
							ReceiptPositionUtils.applyLinkedDiscount(pos, newDiscount);
						}
					}
				}
			}

			posIt = this.getPositions().iterator();

			while (posIt.hasNext()) {
				pos = (ReceiptPosition) posIt.next();
				if (pos.getProductType() == Product.ProductType.CUSTOMER_CREDIT) {
					ReceiptPositionUtils.setWarehouseId(pos, Balance.findByCustomer(AccountType.CUSTOMER_CREDIT, newCustomerId, true).getId());
				}
			}

			this.customerId = newCustomerId;
			// The stored customer number follows the customer only at edition level 2.
			if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 2) {
				this.customerNumber = newCustomer.getCustomerNumber();
			}

			// Price levels of positions without a manual price are computed again only after
			// customerId has been assigned.
			posIt = this.getPositions().iterator();

			while (posIt.hasNext()) {
				pos = (ReceiptPosition) posIt.next();
				if (!pos.isManualPrice()) {
					ReceiptPositionUtils.setPriceLevel(pos, ProductPriceLevelFinder.findPriceLevelForReceipt(pos));
				}
			}

			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	public void setCustomerNumber(String _customerNumber) {
		// Unlike setMemoText, a new customer number is not written to the protocol.
		if (!this.customerNumber.equals(_customerNumber)) {
			this.customerNumber = _customerNumber;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	@Override
	public LockManager.LockResult getChangeInfo() {
		// A receipt with ID -1, a status other than OPEN, or a closed flag always reports
		// LOCK_GRANTED without asking the superclass.
		return this.receiptId == -1L || this.status != ReceiptStatus.OPEN || this.closed ? LockManager.LockResult.LOCK_GRANTED : super.getChangeInfo();
	}

	public void setInvoicePrintedQuantity(int _invoicePrintedQuantity) {
		if (this.invoicePrintedQuantity != _invoicePrintedQuantity) {
			this.invoicePrintedQuantity = _invoicePrintedQuantity;
			this.markChanged();
		}
	}

	public void setMemoText(String _memoText) {
		if (!this.memoText.equals(_memoText)) {
			ProtocolEntry.logChangeWithResource(RecordType.RECEIPT, this.receiptId,
					ContextManager.getString(R.string.lbl_receipt) + " " + this.receiptNumber, R.string.lbl_memoText, this.memoText,
					_memoText);
			this.memoText = _memoText;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	public void setPaymentMethod(String _paymentMethod) {
		if (!this.paymentMethod.equals(_paymentMethod)) {
			this.paymentMethod = _paymentMethod;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	@Override
	public void save(boolean _updateImmediately) {
		// Only a real, open, unclosed receipt is passed on to the change-tracked save; for any
		// other receipt the call is ignored.
		if (this.receiptId != -1L && this.status == ReceiptStatus.OPEN && !this.closed) {
			super.save(_updateImmediately);
		}

	}

	public void setPaymentTransactionData(String _paymentTransactionData) {
		if (this.paymentTransactionData == null || !this.paymentTransactionData.equals(_paymentTransactionData)) {
			this.paymentTransactionData = _paymentTransactionData;
			this.dateTime = ServerTimeSync.getClientTime();
			this.changedUserId = User.getLoggedIn().getId();
			this.markChanged();
		}
	}

	@Override
	public void releaseLock() {
		super.releaseLock();
	}

	public String getMemoText() {
		return this.memoText == null ? "" : this.memoText;
	}

	/**
	 * Sets the time as given and marks the receipt changed, without touching the changing user.
	 */
	public void setDateTime(DateTime _dateTime) {
		this.dateTime = _dateTime;
		this.markChanged();
	}

	public void setPaymentService(Balance service) {
		this.paymentService = service;
	}

	/**
	 * Writes every column from the fields and from the current change state in one UPDATE keyed by
	 * ReceiptID. Text values go through Utility.escapeSql. An SQLException is logged and not
	 * rethrown.
	 */
	@Override
	protected void saveToDatabase() {
		try {
			ChangeState changeState = this.state.get();
			DbOpenHelper.getDB().execSQL("UPDATE Receipts SET " + " ReceiptDateTime='" + this.dateTime.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT)
					+ "', ReceiptStatusID=" + this.status.getCode() + ", CustomerID=" + this.customerId + ", ClosingStatus=" + (this.closed ? "1" : "0")
					+ ", ReceiptNumber=" + Utility.escapeSql(this.getReceiptNumberText()) + ", PosCount=" + this.posCount + ", AmountSumDeposit="
					+ this.amountSumDeposit + ", AmountSumNet=" + this.amountSumNet + ", AmountSumGross=" + this.amountSumGross + ", PaymentMethod="
					+ Utility.escapeSql(this.getPaymentMethod()) + ", AmountGiven=" + this.amountGiven + ", AmountChange=" + this.amountChange
					+ ", TaxMode=" + this.taxMode + ", CertificateID=" + this.certificateId + ", Signature=" + Utility.escapeSql(this.getCertificateSignature())
					+ ", ChangedUserID=" + this.changedUserId + ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(changeState.timestamp) + "'"
					+ ", IsChangedLocally=" + changeState.statusCode + ", CashboxName=" + Utility.escapeSql(this.getCashboxName()) + ", SignatureStatus="
					+ this.signatureStatus + ", InvoicePrintedQuantity=" + this.invoicePrintedQuantity + ", CustomerNumber="
					+ Utility.escapeSql(this.getCustomerNumber()) + ", MemoText=" + Utility.escapeSql(this.getMemoText()) + ", PaymentTransactionData="
					+ Utility.escapeSql(this.getPaymentTransactionData()) + ", ReceiptType=" + this.receiptType + ", CashboxID=" + Utility.escapeSql(this.getCashboxId())
					+ ", ReceiptIDExternal=" + Utility.escapeSql(this.externalId) + ", Remark=" + Utility.escapeSql(this.remark) + ", ReceiptUUID="
					+ Utility.escapeSql(this.receiptUuid) + ", ReferenceReceiptID=" + this.referenceReceiptId + ", AmountTip=" + this.amountTip
					+ ", ContextData=" + Utility.escapeSql(this.contextData) + ", CreatedDateTimeUTC='" + Utility.formatUtcDateTime(this.createdDateTime)
					+ "'" + ", ReceiptOrigin=" + Utility.escapeSql(this.receiptOrigin) + "  WHERE ReceiptID=" + this.receiptId);
		} catch (SQLException e) {
			AppLog.errorTagged("Speedy", "Receipt.saveToDB: " + e.getClass() + "! " + e.getMessage());
		}

	}

	public void setSecondaryPaymentService(Balance service) {
		this.secondaryPaymentService = service;
	}

	public void setExternalId(String _externalId) {
		// Keeps at most 40 characters; for example, a 45-character ID is cut to its first 40.
		if (_externalId.length() > 40) {
			this.externalId = _externalId.substring(0, 40);
		} else {
			this.externalId = _externalId;
		}

		this.markChanged();
	}

	/**
	 * The kind of code text that getCodeText asks the listener's buildText to produce.
	 */
	public static enum ReceiptCodeType {
		QRCODE,
		OCR,
		LINK,
		PROTOCOL,
		TEXT;
	}
}
