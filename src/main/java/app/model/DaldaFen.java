/*
 * Holds the totals of a closing run and moves them between receipts, the ClosingRuns table and the
 * reports. Lookups share one static cache guarded by cacheLock: findDaldaFen fills it from the
 * database and returns the same object for an id, createDaldaFen adds new runs and resetCache
 * empties it. A run is made with getCurrent or createDaldaFen, gets its receipt range from
 * findReceiptRange and its totals from recalculate, and ends in finalizeDaldaFen or release. A
 * collection instead sums finished runs in calculateTotals. Statistics for printing are built once
 * per receipt list in the nested Details and dropped with it by rebuildReceiptFilter.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brideto.cashbox.model.devices.printer.PrinterDriverPDF;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.PrintForm_DaldaFen;
import com.brideto.cashbox.model.network.ServiceSyncHelper;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.printer.FormatHelperHTML;
import com.brideto.devicedriverlib.printer.PrintDataMap;

import app.core.AppLog;
import app.currency.CashCount;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.DateInterval;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.exchange.ClosingExporter;
import app.network.NetworkEmail;
import app.util.Message;
import app.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A closing run (Z report) from the ClosingRuns table, or a simulation (X report) that lives only
 * in the cache. A run covers the paid and cancelled receipts from ReceiptIDFrom to ReceiptIDTo;
 * its totals are computed from those receipts and stored in the row. Status OPEN marks a run still
 * being created, PAYED_READONLY a finalized run with a number, DELETED a cancelled one.
 */
public class DaldaFen extends ChangeTrackedEntity {
	/**
	 * Every total column of the table, each kept in the totals map under its column name.
	 */
	private static final String[] TOTAL_COLUMNS = { "CountSales", "SumSalesNet", "SumSalesGross", "CountSalesCash",
			"SumSalesCashNet", "SumSalesCashGross", "CountReturns", "SumReturnsNet", "SumReturnsGross", "CountReturnsCash",
			"SumReturnsCashNet", "SumReturnsCashGross", "CountCancelations", "SumCancelationsNet", "SumCancelationsGross",
			"SumTax", "SumTaxCash", "SumDeposit", "SumDepositCash", "CountDepositInvoiced", "SumDepositInvoicedNet",
			"SumDepositInvoicedGross", "CountDepositReturned", "SumDepositReturnedNet", "SumDepositReturnedGross",
			"CountPaymentsIn", "SumPaymentsIn", "CountPaymentsOut", "SumPaymentsOut", "SumFinalPaymentOut", "SumChangeCash",
			"CountTip", "SumTip", "SumTipCash", "CountTransitItems", "SumTransitItemsNet", "SumTransitItemsCashNet",
			"SumCouponTax", "CountCouponSales", "SumCouponSalesNet", "SumCouponSalesGross", "CountCouponReturns",
			"SumCouponReturnsNet", "SumCouponReturnsGross", "SumCustomerCreditTax", "CountCustomerCreditSales",
			"SumCustomerCreditSalesNet", "SumCustomerCreditSalesGross", "CountCustomerCreditReturns",
			"SumCustomerCreditReturnsNet", "SumCustomerCreditReturnsGross", "BalanceCalc", "BalanceSet", "BalanceNew" };
	/**
	 * Holds loaded runs, newly stored runs and simulations, searched linearly by id in
	 * findDaldaFen. Every access in this class happens under cacheLock. The objects are shared, so
	 * a change made through one lookup is seen by every later one until the cache is cleared.
	 */
	private static final List cache = new ArrayList();
	/**
	 * Also guards nextSimulationId, so two simulations never get the same id.
	 */
	private static final Object cacheLock = new Object();
	/**
	 * Returned on lookup miss; callers test getId() == -1L.
	 */
	private static final DaldaFen EMPTY = new DaldaFen(-1L, true);
	/**
	 * Simulations are never stored and count their ids down from -2, so they never meet stored
	 * ids or the EMPTY id -1.
	 */
	private static long nextSimulationId = -2L;

	/**
	 * -1 for EMPTY and for runs from getCurrent, below -1 for simulations, otherwise the id from
	 * the number range. It is final, so a shifted id needs a fresh object loaded from the table.
	 */
	private final long daldaFenId;
	private final boolean simulation;
	/**
	 * Keyed by the names in TOTAL_COLUMNS plus any that add or addBooking build; a missing key
	 * reads as 0 through total().
	 */
	private final Map<String, Double> totals = new HashMap<>();
	private DateTime dateTime = new DateTime(0L);
	/**
	 * -1 until finalizeDaldaFen draws the number from DALDAFEN_NUMBER_NEXT.
	 */
	private long number = -1L;
	/**
	 * Id of the run this one follows, taken from the last finalized run when this run was made; -1
	 * for the first run.
	 */
	private long previousId = -1L;
	/**
	 * -1 means receipts of every user. Any other value makes userSelection add a ChangedUserID
	 * filter to each receipt query.
	 */
	private long changedUserId = -1L;
	/**
	 * Inclusive bounds of the receipt ids; both stay -1 when no receipt was found.
	 */
	private long receiptIdFrom = -1L;
	private long receiptIdTo = -1L;
	/**
	 * This receipt is left out of the receipt list; its net amount enters the totals only as
	 * SumFinalPaymentOut.
	 */
	private long finalPaymentReceiptId = -1L;
	private String memo = "";
	private String currency = "";
	private String cashboxName = "";
	private String cashboxId = "";
	private String contextData = "";
	private String moneyCountProtocol = "";
	private ReceiptStatus status = ReceiptStatus.OPEN;
	/**
	 * Not set by fromCursor, so a run loaded from the table has only the text in
	 * moneyCountProtocol.
	 */
	private CashCount moneyCount = null;
	private boolean collection = false;
	/**
	 * Kept only in memory; toContentValues does not write it.
	 */
	private String note = "";
	/**
	 * NaN marks a value not yet computed. getPreviousBalance fills it on demand; recalculate and
	 * calculateTotals set it directly.
	 */
	private double previousBalance = Double.NaN;
	/**
	 * Member runs per cashbox, given by calculateTotals; getReceiptIds of a collection reads their
	 * receipts.
	 */
	private Map<Integer, DaldaFenGroup> groups = new HashMap<>();
	/**
	 * Both this list and details are caches built on first use and cleared together by
	 * rebuildReceiptFilter.
	 */
	private List<Long> receiptIds = null;
	private Details details = null;

	/**
	 * Private: instances come only from the factory methods, fromCursor and EMPTY.
	 */
	private DaldaFen(long _daldaFenId, boolean _simulation) {
		this.daldaFenId = _daldaFenId;
		this.simulation = _simulation;
	}

	/**
	 * Looks in the cache first, then in the database; deleted runs are not found.
	 */
	public static DaldaFen findDaldaFen(long id) {
		// The id of EMPTY returns EMPTY at once, without a cache search or a query.
		if (id == -1L) {
			return EMPTY;
		}
		synchronized (cacheLock) {
			for (Object o : cache) {
				DaldaFen cached = (DaldaFen) o;
				if (cached.daldaFenId == id) {
					// A run released while cached keeps its object in the cache but is reported as
					// not found.
					return cached.status == ReceiptStatus.DELETED ? EMPTY : cached;
				}
			}
		}
		DaldaFen result = EMPTY;
		// Deleted rows are left out here as well, so both paths agree. A found row is cached, and
		// the next lookup of the id returns this same object.
		Cursor cursor = DbOpenHelper.getDB().query("ClosingRuns", null, "DaldaFenID=? AND Status<>?",
				new String[] { Long.toString(id), Integer.toString(ReceiptStatus.DELETED.getCode()) }, null, null, null);
		if (cursor.moveToFirst()) {
			result = fromCursor(cursor);
			synchronized (cacheLock) {
				cache.add(result);
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * The run for the receipts since the last closing, with its receipt range set but no totals yet
	 * and not registered anywhere. userId -1 takes the receipts of every user.
	 */
	public static DaldaFen getCurrent(boolean _simulation, long userId) {
		// Id -1 makes the run unstored: changed() does nothing for it and it never reaches the
		// table.
		DaldaFen result = new DaldaFen(-1L, _simulation);
		result.changedUserId = userId;
		result.dateTime = ServerTimeSync.getClientTime();
		// With no finished run yet the lookup gives EMPTY, and previousId becomes -1.
		result.previousId = loadLastDaldaFen().getId();
		result.currency = Setting.CURRENCY.getValue();
		result.cashboxName = Setting.CASHBOX_NAME.getValue();
		result.cashboxId = Setting.CASHBOX_ID.getValue();
		// Sets the receipt range and drops any cached receipt list; the totals stay empty until
		// recalculate.
		result.findReceiptRange();
		return result;
	}

	/**
	 * A simulation is only cached. A real run is inserted as OPEN and stays so until
	 * finalizeDaldaFen or release.
	 */
	public static DaldaFen createDaldaFen(boolean _simulation, long userId) {
		DaldaFen current = getCurrent(_simulation, userId);
		long newId;
		if (_simulation) {
			synchronized (cacheLock) {
				// Post-decrement: the first simulation gets -2, the next -3.
				newId = nextSimulationId--;
			}
		} else {
			newId = NumberRangeManager.getInstance().nextId(RecordType.DALDAFEN);
		}
		// A new object is needed because the id is final. copyHeader takes the header and receipt
		// range of the template run, but no totals.
		DaldaFen result = new DaldaFen(newId, _simulation);
		result.copyHeader(current);
		if (!_simulation) {
			// toContentValues leaves out the id because saveToDatabase uses it for updates, so the
			// key is added here.
			ContentValues values = result.toContentValues();
			values.put("DaldaFenID", newId);
			// insert returns -1 on failure; EMPTY is then returned and nothing is cached.
			if (DbOpenHelper.getDB().insert("ClosingRuns", null, values) < 0L) {
				AppLog.errorTagged("Speedy", "SQL error when inserting new closing run with ID " + newId + ". Cannot create closing run!");
				return EMPTY;
			}
			ProtocolEntry.logCreated(RecordType.DALDAFEN, newId, ContextManager.getString(R.string.lbl_closing));
		}
		// Cached so that findDaldaFen returns this object; simulations can only be found this way.
		synchronized (cacheLock) {
			cache.add(result);
		}
		return result;
	}

	/**
	 * The last finalized run of this cashbox, or the EMPTY run.
	 */
	public static DaldaFen loadLastDaldaFen() {
		// EMPTY when the setting holds -1, or when that run is deleted or absent from the table.
		return findDaldaFen(Setting.DALDAFEN_FULLID_LAST.getLong());
	}

	/**
	 * Runs of this cashbox whose date lies in the interval, oldest first.
	 */
	public static List<DaldaFen> loadClosingRunsOfCashbox(DateInterval dateInterval, boolean finalizedOnly) {
		List<String> cashboxes = new ArrayList<>();
		cashboxes.add(Setting.CASHBOX_NAME.getValue());
		return loadClosingRuns(dateInterval, cashboxes, finalizedOnly);
	}

	/**
	 * Finalized runs of the given cashboxes (Cashbox entities), or of every cashbox when the list
	 * is empty.
	 */
	public static List<DaldaFen> loadClosingRunsByCashboxes(DateInterval dateInterval, List cashboxes) {
		// Each element is cast to Cashbox and matched against CashboxName by its label. An empty
		// list puts no cashbox filter on the query.
		List<String> cashboxNames = new ArrayList<>();
		for (Object cashbox : cashboxes) {
			cashboxNames.add(((Cashbox) cashbox).getLabel());
		}
		return loadClosingRuns(dateInterval, cashboxNames, true);
	}

	private static List<DaldaFen> loadClosingRuns(DateInterval dateInterval, List<String> cashboxNames, boolean finalizedOnly) {
		DbManager.postProcessData();
		List<String> args = new ArrayList<>();
		// With finalizedOnly, only PAYED_READONLY rows are taken; otherwise every status except
		// DELETED, open runs included. The status argument is added first to match the first
		// placeholder.
		StringBuilder selection = new StringBuilder(finalizedOnly ? "Status=?" : "Status<>?");
		args.add(Integer.toString(finalizedOnly ? ReceiptStatus.PAYED_READONLY.getCode() : ReceiptStatus.DELETED.getCode()));
		if (dateInterval != null) {
			// Both ends are inclusive, and the bounds are written with formatDateTime, the same
			// format as the stored DaldaFenDateTime.
			selection.append(" AND DaldaFenDateTime>=? AND DaldaFenDateTime<=?");
			args.add(formatDateTime(dateInterval.getInterval().getStart()));
			args.add(formatDateTime(dateInterval.getInterval().getEnd()));
		}
		if (cashboxNames != null && !cashboxNames.isEmpty()) {
			selection.append(" AND CashboxName IN (");
			// One placeholder per name: two names give " AND CashboxName IN (?,?)" and add both
			// names to args in the same order.
			for (int i = 0; i < cashboxNames.size(); i++) {
				selection.append(i == 0 ? "?" : ",?");
				args.add(cashboxNames.get(i));
			}
			selection.append(")");
		}
		List<DaldaFen> result = new ArrayList<>();
		// Only ids are read; each run then goes through findDaldaFen, so cached objects are
		// reused. Runs at equal times are ordered by id.
		Cursor cursor = DbOpenHelper.getDB().query("ClosingRuns", new String[] { "DaldaFenID" }, selection.toString(),
				args.toArray(new String[0]), null, null, "DaldaFenDateTime ASC, DaldaFenID ASC");
		while (cursor.moveToNext()) {
			result.add(findDaldaFen(cursor.getLong(0)));
		}
		cursor.close();
		return result;
	}

	/**
	 * Counts runs of every status, deleted ones included, in the inclusive id range.
	 */
	public static long countClosingRuns(long fromId, long toId) {
		DbManager.postProcessData();
		// Both bounds are inclusive, and rows of every status are counted.
		return DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "ClosingRuns", "DaldaFenID>=? AND DaldaFenID<=?",
				new String[] { Long.toString(fromId), Long.toString(toId) });
	}

	/**
	 * Moves the runs of the old id range by the offset between the two range starts, together
	 * with the links to previous runs and the id of the last run.
	 */
	public static void shiftDaldaFenIds(SQLiteDatabase database, long _oldFromId, long _oldToId, long _newFromId, long _newToId) {
		// Example: old range 1000 to 1999 and new range 5000 to 5999 give offset 4000, so run 1005
		// becomes 5005 and every link to 1005 becomes 5005.
		long offset = _newFromId - _oldFromId;
		// Equal starts leave every id where it is: nothing is written and the cache is kept.
		if (offset == 0L) {
			return;
		}
		String changed = Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC));
		flushPending();
		// Links are moved by the same offset, so a run still points at its predecessor after both
		// have moved. Each touched row gets IsChangedLocally -1 and the current UTC time.
		database.execSQL("UPDATE ClosingRuns SET PreviousDaldaFenID = (PreviousDaldaFenID + ?), IsChangedLocally = -1, ChangedDateTimeUTC = ?"
				+ " WHERE PreviousDaldaFenID>=? AND PreviousDaldaFenID<=?", new Object[] { offset, changed, _oldFromId, _oldToId });
		database.execSQL("UPDATE ClosingRuns SET DaldaFenID = (DaldaFenID + ?), IsChangedLocally = -1, ChangedDateTimeUTC = ?"
				+ " WHERE DaldaFenID>=? AND DaldaFenID<=?", new Object[] { offset, changed, _oldFromId, _oldToId });
		AppLog.infoTagged("Speedy", "Adjusted " + DbOpenHelper.getChangedRowCount(database) + " DaldaFenID's of existing closing runs. Old: "
				+ _oldFromId + "-" + _oldToId + ". New: " + _newFromId + "-" + _newToId);
		long lastId = Setting.DALDAFEN_FULLID_LAST.getLong();
		// The last-run setting is moved only when it pointed into the old range.
		if (lastId >= _oldFromId && lastId <= _oldToId) {
			Setting.DALDAFEN_FULLID_LAST.setLongValue(lastId + offset);
		}
		// Cached objects still carry the old final ids, so the cache is emptied and later lookups
		// load the rows again.
		resetCache();
	}

	/**
	 * While this cashbox synchronizes with the services, their state must allow the caller to go
	 * on; without sync there is nothing to check.
	 */
	public static Message checkServicesConnected(boolean includeRunningStatus) {
		// When canSync is false the result is a plain success.
		if (!ServiceSyncHelper.canSync()) {
			return Message.newSuccess();
		}
		return ServiceSyncHelper.buildSyncStatus(includeRunningStatus);
	}

	/**
	 * Objects already handed out stay as they are; only later lookups read the table again.
	 */
	public static void resetCache() {
		flushPending();
		synchronized (cacheLock) {
			cache.clear();
		}
	}

	public static void deleteAllClosingRuns() {
		// Removes every row, whatever its status. The protocol entry uses id -1 because it covers
		// all runs.
		DbOpenHelper.getDB().execSQL("DELETE FROM ClosingRuns");
		synchronized (cacheLock) {
			cache.clear();
		}
		ProtocolEntry.insert3(RecordType.DALDAFEN, -1L, "", ContextManager.getString(R.string.txt_dataDeleted));
	}

	private static DaldaFen fromCursor(Cursor c) {
		DaldaFen result = new DaldaFen(c.getLong(c.getColumnIndexOrThrow("DaldaFenID")), false);
		result.dateTime = parseDateTime(c.getString(c.getColumnIndexOrThrow("DaldaFenDateTime")));
		result.number = c.getLong(c.getColumnIndexOrThrow("DaldaFenNumber"));
		result.previousId = c.getLong(c.getColumnIndexOrThrow("PreviousDaldaFenID"));
		// UserID is stored as text; an empty or unparsable value loads as -1, meaning all users.
		result.changedUserId = Utility.parseLongOrDefault(c.getString(c.getColumnIndexOrThrow("UserID")), -1L);
		result.receiptIdFrom = c.getLong(c.getColumnIndexOrThrow("ReceiptIDFrom"));
		result.receiptIdTo = c.getLong(c.getColumnIndexOrThrow("ReceiptIDTo"));
		result.finalPaymentReceiptId = c.getLong(c.getColumnIndexOrThrow("FinalPaymentOutReceiptID"));
		result.memo = nonNull(c.getString(c.getColumnIndexOrThrow("MemoText")));
		result.currency = nonNull(c.getString(c.getColumnIndexOrThrow("Currency")));
		result.cashboxName = nonNull(c.getString(c.getColumnIndexOrThrow("CashboxName")));
		result.cashboxId = nonNull(c.getString(c.getColumnIndexOrThrow("CashboxID")));
		result.contextData = nonNull(c.getString(c.getColumnIndexOrThrow("ContextData")));
		result.moneyCountProtocol = nonNull(c.getString(c.getColumnIndexOrThrow("MoneyCountProtocol")));
		result.status = ReceiptStatus.fromCode(c.getInt(c.getColumnIndexOrThrow("Status")));
		// Every total column is read, so a loaded run has each key in totals, unlike a new run.
		for (String column : TOTAL_COLUMNS) {
			result.totals.put(column, c.getDouble(c.getColumnIndexOrThrow(column)));
		}
		// The change state of the row is restored into the base class's state.
		result.state.set(new ChangeState(c.getInt(c.getColumnIndexOrThrow("IsChangedLocally")),
				Utility.parseUtcDateTime(c.getString(c.getColumnIndexOrThrow("ChangedDateTimeUTC")))));
		return result;
	}

	/**
	 * NULL columns load as empty strings, so the equals calls in setMemo and setContextData start
	 * from a non-null value.
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Used both for stored values and for query bounds, so comparisons always see one format.
	 */
	private static String formatDateTime(DateTime value) {
		return value.toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT);
	}

	/**
	 * A missing or unreadable date loads as new DateTime(0L).
	 */
	private static DateTime parseDateTime(String value) {
		try {
			return DateTime.parse(value, DbOpenHelper.DATE_TIME_MILLIS_FORMAT);
		} catch (Exception e) {
			AppLog.errorTagged("Speedy", "DaldaFen: could not parse DaldaFenDateTime " + value);
			return new DateTime(0L);
		}
	}

	/**
	 * Status, number, memo, totals and the money count are not copied; the target keeps its
	 * defaults for them.
	 */
	private void copyHeader(DaldaFen source) {
		this.changedUserId = source.changedUserId;
		this.dateTime = source.dateTime;
		this.previousId = source.previousId;
		this.currency = source.currency;
		this.cashboxName = source.cashboxName;
		this.cashboxId = source.cashboxId;
		this.receiptIdFrom = source.receiptIdFrom;
		this.receiptIdTo = source.receiptIdTo;
	}

	/**
	 * The row for both insert and update, without DaldaFenID. note, the CashCount object and
	 * previousBalance are not stored. Every name in TOTAL_COLUMNS is written, with 0 for absent
	 * keys.
	 */
	private ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("DaldaFenDateTime", formatDateTime(dateTime));
		values.put("DaldaFenNumber", number);
		values.put("PreviousDaldaFenID", previousId);
		values.put("UserID", Long.toString(changedUserId));
		values.put("ReceiptIDFrom", receiptIdFrom);
		values.put("ReceiptIDTo", receiptIdTo);
		values.put("MemoText", memo);
		values.put("Currency", currency);
		values.put("FinalPaymentOutReceiptID", finalPaymentReceiptId);
		values.put("Status", status.getCode());
		values.put("CashboxName", cashboxName);
		values.put("CashboxID", cashboxId);
		values.put("MoneyCountProtocol", moneyCountProtocol);
		values.put("ContextData", contextData);
		for (String column : TOTAL_COLUMNS) {
			values.put(column, total(column));
		}
		ChangeState changeState = state.get();
		values.put("ChangedDateTimeUTC", Utility.formatUtcDateTime(changeState.timestamp));
		values.put("IsChangedLocally", changeState.statusCode);
		return values;
	}

	/**
	 * Only stored runs are written; simulations, collections and EMPTY never reach the database.
	 */
	private boolean isStored() {
		return !simulation && daldaFenId != -1L;
	}

	/**
	 * Only stored runs are marked; simulations and runs with id -1 change in memory only.
	 */
	private void changed() {
		if (isStored()) {
			markChanged();
		}
	}

	@Override
	protected void saveToDatabase() {
		if (!isStored()) {
			return;
		}
		// Updates the single row with this id. An SQLException is only logged, and the values in
		// memory stay as they are.
		try {
			DbOpenHelper.getDB().update("ClosingRuns", toContentValues(), "DaldaFenID=?", new String[] { Long.toString(daldaFenId) });
		} catch (SQLException e) {
			AppLog.errorTagged("Speedy", "DaldaFen.saveToDB: " + e.getClass() + "! " + e.getMessage());
		}
	}

	/**
	 * Restricts a receipt query to the user of a per-user run; args gets the value.
	 */
	private String userSelection(List<String> args) {
		// The argument is appended after those already in args, so a caller adds its own arguments
		// first and appends the returned text last, keeping placeholders and arguments in the same
		// order.
		if (changedUserId == -1L) {
			return "";
		}
		args.add(Long.toString(changedUserId));
		return " AND ChangedUserID=?";
	}

	/**
	 * The range ends at the last paid or cancelled unclosed receipt and starts at the first one; -1
	 * for both when there is none.
	 */
	private void findReceiptRange() {
		DbManager.postProcessData();
		receiptIdFrom = -1L;
		receiptIdTo = -1L;
		List<String> args = new ArrayList<>();
		// Only receipts inside the configured number range count, and of those only receipts not
		// yet closed (ClosingStatus 0) that are paid or cancelled.
		args.add(Long.toString(Setting.NUMBER_RANGE_MIN_ID.getLong()));
		args.add(Long.toString(Setting.NUMBER_RANGE_MAX_ID.getLong()));
		args.add(Integer.toString(ReceiptStatus.PAYED_READONLY.getCode()));
		args.add(Integer.toString(ReceiptStatus.CANCELED.getCode()));
		String selection = "ReceiptID>=? AND ReceiptID<=? AND ClosingStatus=0 AND (ReceiptStatusID=? OR ReceiptStatusID=?)" + userSelection(args);
		Cursor cursor = DbOpenHelper.getDB().query("Receipts", new String[] { "MIN(ReceiptID)", "MAX(ReceiptID)", "COUNT(ReceiptID)" },
				selection, args.toArray(new String[0]), null, null, null);
		// An aggregate query always yields one row, so COUNT is checked to tell an empty result
		// from a real range.
		if (cursor.moveToFirst() && cursor.getLong(2) > 0) {
			receiptIdFrom = cursor.getLong(0);
			receiptIdTo = cursor.getLong(1);
		}
		cursor.close();
		// The range may have changed, so cached receipt ids and statistics are dropped.
		rebuildReceiptFilter();
	}

	/**
	 * Drops the receipt list and the statistics built from it, so both are read anew on next use.
	 */
	public void rebuildReceiptFilter() {
		receiptIds = null;
		details = null;
	}

	private List<Long> getReceiptIds() {
		if (receiptIds == null) {
			List<Long> ids = new ArrayList<>();
			// A collection has no range of its own and takes the ids of every member run in every
			// group.
			if (collection) {
				for (DaldaFenGroup group : groups.values()) {
					for (DaldaFen run : group.closingRuns) {
						ids.addAll(run.getReceiptIds());
					}
				}
			} else if (receiptIdTo != -1L) {
				// A finalized run owns the receipts of its range; an open one only those not yet closed.
				List<String> args = new ArrayList<>();
				args.add(Long.toString(receiptIdFrom));
				args.add(Long.toString(receiptIdTo));
				// The final payment receipt is excluded even when it lies inside the range.
				args.add(Long.toString(finalPaymentReceiptId));
				args.add(Integer.toString(ReceiptStatus.PAYED_READONLY.getCode()));
				args.add(Integer.toString(ReceiptStatus.CANCELED.getCode()));
				String selection = "ReceiptID>=? AND ReceiptID<=? AND ReceiptID<>? AND (ReceiptStatusID=? OR ReceiptStatusID=?)"
						+ (status == ReceiptStatus.PAYED_READONLY ? "" : " AND ClosingStatus=0") + userSelection(args);
				Cursor cursor = DbOpenHelper.getDB().query("Receipts", new String[] { "ReceiptID" }, selection,
						args.toArray(new String[0]), null, null, "ReceiptID");
				while (cursor.moveToNext()) {
					ids.add(cursor.getLong(0));
				}
				cursor.close();
			}
			// An empty list is cached too, for example for a run without a range, until
			// rebuildReceiptFilter drops it.
			receiptIds = ids;
		}
		return receiptIds;
	}

	/**
	 * Each call loads every receipt by id again; only the ids come from the cached list.
	 */
	public List<Receipt> getReceipts() {
		List<Receipt> result = new ArrayList<>();
		for (Long id : getReceiptIds()) {
			result.add(Receipt.findById(id));
		}
		return result;
	}

	/**
	 * Sets the receipt range of a run not yet finalized anew and recalculates it.
	 */
	public void generate() {
		// Finished runs and collections keep their range and time. Any other run moves its time to
		// now and picks up receipts paid since. Totals are recomputed in every case.
		if (status != ReceiptStatus.PAYED_READONLY && !collection) {
			dateTime = ServerTimeSync.getClientTime();
			findReceiptRange();
		}
		recalculate();
	}

	private double total(String column) {
		Double value = totals.get(column);
		return value == null ? 0.0 : value;
	}

	private void add(String column, double value) {
		totals.put(column, total(column) + value);
	}

	/**
	 * Computes every total from the receipts of the run. Only sales receipts (type 0) and payment
	 * receipts (type 2) count; the final payment receipt is kept apart as the final payment out.
	 */
	public void recalculate() {
		DbManager.postProcessData();
		// BalanceSet is the counted value entered with setBalanceSet; it survives the clear, while
		// every other total is rebuilt from scratch.
		double balanceSet = total("BalanceSet");
		totals.clear();
		totals.put("BalanceSet", balanceSet);
		// Forces the receipt list to be read again, so receipts changed since the last call are
		// seen.
		rebuildReceiptFilter();
		double cashReceiptsGross = 0.0;
		for (Receipt receipt : getReceipts()) {
			// Whether a receipt is cash is decided by its payment method name; this also steers
			// the cash totals of sales, tips and change.
			boolean cash = PaymentMethod.findByName(receipt.getPaymentMethod(), false).isCashMethod();
			if (receipt.getReceiptType() == 2 && receipt.getStatus() == ReceiptStatus.PAYED_READONLY) {
				for (Object o : receipt.getPositions()) {
					ReceiptPosition pos = (ReceiptPosition) o;
					// Cancelled or deleted payment positions are skipped, and the sign of quantity
					// times gross price decides the direction. Example: quantity 1 at -50 adds 1
					// to CountPaymentsOut and -50 to SumPaymentsOut. A zero amount counts nowhere.
					if (pos.getPosType() == 2 && pos.getStatus() != ReceiptStatus.CANCELED && pos.getStatus() != ReceiptStatus.DELETED) {
						double gross = pos.getQuantity() * pos.getSalesPriceGross();
						if (gross > 0.0) {
							add("CountPaymentsIn", 1);
							add("SumPaymentsIn", gross);
						} else if (gross < 0.0) {
							add("CountPaymentsOut", 1);
							add("SumPaymentsOut", gross);
						}
					}
				}
			} else if (receipt.getReceiptType() == 0 && receipt.getStatus() == ReceiptStatus.CANCELED) {
				add("CountCancelations", 1);
				add("SumCancelationsNet", receipt.getAmountSumNet());
				add("SumCancelationsGross", receipt.getAmountSumGross());
			} else if (receipt.getReceiptType() == 0 && receipt.getStatus() == ReceiptStatus.PAYED_READONLY) {
				addSalesReceipt(receipt, cash);
				if (cash) {
					// The gross of cash receipts is only summed here, for BalanceCalc; it is not a
					// stored total.
					cashReceiptsGross += receipt.getAmountSumGross();
				} else {
					// Change on a non-cash receipt is booked as negative: change 5 lowers
					// SumChangeCash by 5.
					add("SumChangeCash", -receipt.getAmountChange());
				}
				// compareDoubles decides whether the tip differs from zero; only receipts with
				// such a tip add to the tip count.
				if (Utility.compareDoubles(receipt.getAmountTip(), 0.0) != 0) {
					add("CountTip", 1);
					add("SumTip", receipt.getAmountTip());
					if (cash) {
						add("SumTipCash", receipt.getAmountTip());
					}
				}
			}
		}
		Receipt finalPaymentReceipt = getFinalPaymentReceipt();
		// No final payment receipt gives 0; otherwise its net sum is used.
		totals.put("SumFinalPaymentOut", finalPaymentReceipt.getId() == -1L ? 0.0 : finalPaymentReceipt.getAmountSumNet());
		// Taken from the previous run on each call. With previousId -1, findDaldaFen returns
		// EMPTY.
		previousBalance = findDaldaFen(previousId).getBalanceNewTotal();
		// The cash the drawer should hold. Example: previous 200, payments in 50, payments out
		// -30, cash receipts 120, cash tips 5 and change 0 give 345.
		totals.put("BalanceCalc", previousBalance + total("SumPaymentsIn") + total("SumPaymentsOut") + cashReceiptsGross
				+ total("SumTipCash") + total("SumChangeCash"));
		// Example: counted 345 and a final payment out of -300 leave 45, which the next run takes
		// as its previous balance.
		totals.put("BalanceNew", balanceSet + total("SumFinalPaymentOut"));
		// Marks stored runs only; simulations keep the result in memory.
		changed();
	}

	/**
	 * A receipt with a product turnover below zero is a return, any other one a sale.
	 */
	private void addSalesReceipt(Receipt receipt, boolean cash) {
		// Product sums are gathered per receipt, so the receipt counts once, as a sale or as a
		// return, however many positions it has.
		double productNet = 0.0;
		double productGross = 0.0;
		double productTax = 0.0;
		for (Object o : receipt.getPositions()) {
			ReceiptPosition pos = (ReceiptPosition) o;
			if (pos.getStatus() == ReceiptStatus.CANCELED || pos.getStatus() == ReceiptStatus.DELETED) {
				continue;
			}
			double net = pos.getQuantity() * pos.getSalesPrice();
			// Gross is derived from net and the rate: quantity 2 at 10 with 19 % gives net 20 and
			// gross 23.8.
			double gross = net * (pos.getTaxPercentage() / 100.0 + 1.0);
			// Transit items (type 4) add net only and stay out of product sums, tax and deposit.
			if (pos.getPosType() == 4) {
				add("CountTransitItems", 1);
				add("SumTransitItemsNet", net);
				if (cash) {
					add("SumTransitItemsCashNet", net);
				}
			} else if (pos.getPosType() == 0 && pos.getProductType() == Product.ProductType.COUPON) {
				// Coupon and customer credit positions are booked one by one, as sale or return by
				// the sign of their own net, and their tax is kept apart from SumTax.
				addBooking(net >= 0.0 ? "CouponSales" : "CouponReturns", net, gross);
				add("SumCouponTax", gross - net);
			} else if (pos.getPosType() == 0 && pos.getProductType() == Product.ProductType.CUSTOMER_CREDIT) {
				addBooking(net >= 0.0 ? "CustomerCreditSales" : "CustomerCreditReturns", net, gross);
				add("SumCustomerCreditTax", gross - net);
			} else if (pos.getPosType() == 0) {
				productNet += net;
				productGross += gross;
				productTax += gross - net;
				// Deposit uses the product's tax rate. Counts add quantities, not positions:
				// quantity -3 at a deposit of 0.25 gives depositNet -0.75 and adds 3 to
				// CountDepositReturned.
				double depositNet = pos.getQuantity() * pos.getDepositPricePerUnit();
				double depositGross = depositNet * (pos.getTaxPercentage() / 100.0 + 1.0);
				if (depositNet > 0.0) {
					add("CountDepositInvoiced", pos.getQuantity());
					add("SumDepositInvoicedNet", depositNet);
					add("SumDepositInvoicedGross", depositGross);
				} else if (depositNet < 0.0) {
					add("CountDepositReturned", Math.abs(pos.getQuantity()));
					add("SumDepositReturnedNet", depositNet);
					add("SumDepositReturnedGross", depositGross);
				}
				// SumDeposit takes the gross of both invoiced and returned deposit, so returns
				// lower it.
				add("SumDeposit", depositGross);
				if (cash) {
					add("SumDepositCash", depositGross);
				}
			}
		}
		// A product total of exactly zero counts as a sale.
		String kind = productNet >= 0.0 ? "Sales" : "Returns";
		addBooking(kind, productNet, productGross);
		add("SumTax", productTax);
		if (cash) {
			// The Cash suffix reaches CountSalesCash or CountReturnsCash and their sums.
			addBooking(kind + "Cash", productNet, productGross);
			add("SumTaxCash", productTax);
		}
	}

	/**
	 * Names are built from kind, so kind must yield columns listed in TOTAL_COLUMNS: "CouponSales"
	 * gives CountCouponSales, SumCouponSalesNet and SumCouponSalesGross. Any other name would stay
	 * in totals and never be written by toContentValues.
	 */
	private void addBooking(String kind, double net, double gross) {
		add("Count" + kind, 1);
		add("Sum" + kind + "Net", net);
		add("Sum" + kind + "Gross", gross);
	}

	/**
	 * Sums the stored totals of the given runs into this collection. Balances are taken per
	 * cashbox: the new balance of each group's last run and the old balance of its first run.
	 */
	public void calculateTotals(Map<Integer, DaldaFenGroup> cashboxGroups) {
		// Kept so that getReceiptIds of the collection can reach the member runs.
		this.groups = cashboxGroups;
		totals.clear();
		previousBalance = 0.0;
		double balanceNew = 0.0;
		for (DaldaFenGroup group : cashboxGroups.values()) {
			for (DaldaFen run : group.closingRuns) {
				// Every column is summed, BalanceCalc and BalanceSet included; only BalanceNew is
				// replaced below.
				for (String column : TOTAL_COLUMNS) {
					add(column, run.total(column));
				}
			}
			// For each cashbox group, the new balance of its last run and the previous balance of
			// its first run are added up. Example: last runs ending at 100 and 50 give a
			// BalanceNew of 150.
			balanceNew += findDaldaFen(group.lastId).getBalanceNewTotal();
			previousBalance += findDaldaFen(group.firstId).getPreviousBalance();
		}
		totals.put("BalanceNew", balanceNew);
		// The groups have changed, so the receipt list and statistics are built again on next use.
		// The collection is not marked changed.
		rebuildReceiptFilter();
	}

	/**
	 * Closes the run: it gets the next number and closes its receipts and the final payment
	 * receipt. Refused for simulations, collections and runs whose receipts are not consistent.
	 */
	public Message finalizeDaldaFen() {
		// Only a stored, open run that is not a collection can be closed; anything else gets a
		// lbl_notAllowed error and stays untouched.
		if (!isStored() || collection || status != ReceiptStatus.OPEN) {
			return Message.newError().setText(R.string.lbl_notAllowed);
		}
		// Refreshes range and totals right before closing, so receipts paid since the run was
		// created are included.
		generate();
		// Checked before a number is drawn, so a refused close uses no number and changes no
		// receipt.
		if (!isConsistent()) {
			return Message.newError().setText(R.string.txt_closingNotConsistent);
		}
		// Read, then increment: with 42 stored, this run gets 42 and the setting becomes 43.
		number = Setting.DALDAFEN_NUMBER_NEXT.getLong();
		Setting.DALDAFEN_NUMBER_NEXT.setLongValue(number + 1L);
		// Every receipt of the run, and then the final payment receipt if there is one, is set
		// closed.
		for (Receipt receipt : getReceipts()) {
			receipt.setClosed(true);
		}
		Receipt finalPaymentReceipt = getFinalPaymentReceipt();
		if (finalPaymentReceipt.getId() != -1L) {
			finalPaymentReceipt.setClosed(true);
		}
		status = ReceiptStatus.PAYED_READONLY;
		// From now on getCurrent takes this run as the previous one.
		Setting.DALDAFEN_FULLID_LAST.setLongValue(daldaFenId);
		// markChanged is called directly, because the check at the top already ensures a stored
		// run.
		markChanged();
		DbManager.postProcessData();
		ProtocolEntry.insert3(RecordType.DALDAFEN, daldaFenId, getLabel(),
				ContextManager.getString(R.string.txt_closingSuccess).replace("$1", getNumber()));
		return Message.newSuccess();
	}

	/**
	 * A simulation or collection is dropped from the cache. A run not yet finalized is set to
	 * DELETED, together with its final payment receipt while that is still open.
	 */
	@Override
	public void release() {
		// The run stays cached with status DELETED, so findDaldaFen reports it as missing. A
		// stored run that is already finished or deleted is left alone.
		if (isStored() && status == ReceiptStatus.OPEN) {
			Receipt finalPaymentReceipt = getFinalPaymentReceipt();
			// An open final payment receipt is released together with the run; one in any other
			// status is kept.
			if (finalPaymentReceipt.getId() != -1L && finalPaymentReceipt.getStatus() == ReceiptStatus.OPEN) {
				finalPaymentReceipt.release();
			}
			status = ReceiptStatus.DELETED;
			markChanged();
			ProtocolEntry.logDeleted(RecordType.DALDAFEN, daldaFenId, getLabel());
		} else if (!isStored()) {
			super.release();
			synchronized (cacheLock) {
				cache.remove(this);
			}
		}
	}

	/**
	 * Consistent while every receipt of the run is.
	 */
	public boolean isConsistent() {
		// A run without receipts counts as consistent.
		for (Receipt receipt : getReceipts()) {
			if (!receipt.isConsistent()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The run as printed, converted to HTML for display.
	 */
	public String renderHtml(boolean _simulation, boolean drawOutline, int lineWidth) {
		Printer printer = createTemporaryPrinter(lineWidth);
		PrintDataMap printData = new PrintDataMap();
		printData.put(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN, this);
		String text = new PrintForm_DaldaFen(_simulation ? PrintFormType.CLOSING_RUN_SIM : PrintFormType.CLOSING_RUN).print(printer, printData, "");
		return FormatHelperHTML.getInstance().convertToHTML(printer, text, drawOutline, true);
	}

	/**
	 * Settings only for rendering, kept out of the protocol as in PrintManager.printToPdf.
	 */
	private static Printer createTemporaryPrinter(int lineWidth) {
		// Logging is switched off while the printer is set up and switched on again afterwards, so
		// these settings produce no protocol entries.
		ProtocolEntry.disableLogging();
		Printer printer = new Printer(9999999L);
		printer.setCopies(lineWidth);
		printer.setHeaderTextPrintEnabled(true);
		printer.setFooterTextPrintEnabled(true);
		ProtocolEntry.enableLogging();
		return printer;
	}

	/**
	 * Writes the run as PDF and as spreadsheet (DALDAFEN_SEND_FILETYPE) into spec.directory. A file
	 * that could not be written is listed as null.
	 */
	public List<File> getAttachments(PrinterDriverPDF.PrintConfig spec) {
		// Always returns two entries, PDF first and then the spreadsheet, each null when its file
		// is missing after writing.
		List<File> files = new ArrayList<>();
		PrintDataMap printData = new PrintDataMap();
		printData.put(PrintDataMap.PrintDataKey.OBJECT_CLOSING_RUN, this);
		spec.prepareOutput(printData);
		// A new config is built from spec's JSON, so setting its type to "file" leaves spec
		// unchanged.
		PrinterDriverPDF.PrintConfig fileConfig = PrinterDriverPDF.PrintConfig.createFromJSON(spec.toJson());
		fileConfig.type = "file";
		Printer printer = createTemporaryPrinter(50);
		PrinterDriverPDF pdfDriver = new PrinterDriverPDF(fileConfig.toJson());
		pdfDriver.writeData(printer, printData, new PrintForm_DaldaFen(PrintFormType.CLOSING_RUN).print(printer, printData, ""));
		File pdfFile = new File(spec.directory, fileConfig.getFileName());
		files.add(pdfFile.exists() ? pdfFile : null);

		ExportFormat format = ExportFormat.fromName(Setting.DALDAFEN_SEND_FILETYPE.getValue());
		// The spreadsheet takes the PDF name without ".pdf": "Closing 12.pdf" becomes "Closing
		// 12.csv" when the setting names CSV, and "Closing 12.xlsx" for every other format.
		String baseName = fileConfig.getFileName().endsWith(".pdf")
				? fileConfig.getFileName().substring(0, fileConfig.getFileName().length() - 4) : fileConfig.getFileName();
		String sheetName = baseName + (format == ExportFormat.CSV ? ".csv" : ".xlsx");
		List<DaldaFen> runs = new ArrayList<>();
		runs.add(this);
		new ClosingExporter().writeExport(spec.directory, sheetName, format, runs, false);
		File sheetFile = new File(spec.directory, sheetName);
		files.add(sheetFile.exists() ? sheetFile : null);
		return files;
	}

	/**
	 * Mails the attachments through the services. Without a spec the mail goes to
	 * DALDAFEN_SEND_EMAIL_ADDRESS.
	 */
	public Message sendEmail(PrinterDriverPDF.PrintConfig spec) {
		PrinterDriverPDF.PrintConfig config = spec;
		if (config == null) {
			config = new PrinterDriverPDF.PrintConfig();
			config.type = "fixEmail";
			config.recipient = Setting.DALDAFEN_SEND_EMAIL_ADDRESS.getValue();
		}
		// The directory is always the app's cache directory, also on a spec passed in by the
		// caller, which is changed in place.
		config.directory = ContextManager.getContext().getCacheDir().getAbsolutePath();
		List attachments = NetworkEmail.makeAttachmentsFromFiles(getAttachments(config));
		// A null attachment list ends in an internal error, and no mail is sent.
		if (attachments == null) {
			return Message.newError().setText(R.string.txt_internalError);
		}
		// Server address, certificates, account and sender all come from settings; only recipient,
		// subject and text come from the config.
		return NetworkEmail.sendMailViaServer(ContextManager.getContext(), Setting.SERVICE_SERVER_BASEURL.getValue(),
				Setting.TRUSTED_SERVER_CERTIFICATES.getValue(), Setting.SERVICE_ACCOUNT_NAME.getValue(),
				Setting.SERVICE_ACCOUNT_PASSWD.getValue(), Setting.APP_UUID.getValue(), Setting.EMAIL_SENDER_ADDRESS.getValue(),
				config.recipient, null, null, config.getSubject(), config.getText(), "", attachments);
	}

	// ====================================================================== identity

	@Override
	public long getId() {
		return daldaFenId;
	}

	@Override
	public RecordType getEntityType() {
		return RecordType.DALDAFEN;
	}

	@Override
	public String getLabel() {
		// An open run has no number yet, so its label is the closing label followed by a space.
		return ContextManager.getString(R.string.lbl_closing) + " " + getNumber();
	}

	/**
	 * Empty until the run is finalized.
	 */
	public String getNumber() {
		return number == -1L ? "" : Long.toString(number);
	}

	public DateTime getDate() {
		return dateTime;
	}

	/**
	 * The start of the business day the run belongs to, shifted by BUSINESS_DAY_SHIFT_HOURS.
	 */
	public DateTime getBusinessDayStart() {
		// Example with a shift of 4: a run at 02:30 is moved back to 22:30 of the day before, cut
		// to that day's 00:00 and moved forward to 04:00. It therefore belongs to the business day
		// that began at 04:00 the day before.
		int shiftHours = Setting.BUSINESS_DAY_SHIFT_HOURS.getIntValue();
		return dateTime.minusHours(shiftHours).withTimeAtStartOfDay().plusHours(shiftHours);
	}

	public String getCashboxId() {
		return cashboxId;
	}

	public String getCashboxName() {
		return cashboxName;
	}

	/**
	 * -1 for the runs of all users, otherwise the user of a per-user simulation.
	 */
	public long getChangedUserId() {
		return changedUserId;
	}

	public long getPreviousId() {
		return previousId;
	}

	/**
	 * EMPTY when there is no previous run or it was deleted.
	 */
	public DaldaFen getPreviousDaldaFen() {
		return findDaldaFen(previousId);
	}

	public String getCurrency() {
		return currency;
	}

	public long getReceiptIdFrom() {
		return receiptIdFrom;
	}

	public long getReceiptIdTo() {
		return receiptIdTo;
	}

	/**
	 * With no range, the lookup is made for id -1.
	 */
	public Receipt getFirstReceipt() {
		return Receipt.findById(receiptIdFrom);
	}

	public Receipt getLastReceipt() {
		return Receipt.findById(receiptIdTo);
	}

	public long getFinalPaymentReceiptId() {
		return finalPaymentReceiptId;
	}

	public void setFinalPaymentReceiptId(long receiptId) {
		// Stored runs are marked only when the id really changes.
		if (finalPaymentReceiptId != receiptId) {
			finalPaymentReceiptId = receiptId;
			changed();
		}
	}

	public Receipt getFinalPaymentReceipt() {
		return Receipt.findById(finalPaymentReceiptId);
	}

	public boolean isCollection() {
		return collection;
	}

	/**
	 * Only switches how receipts and totals are gathered; the flag is neither stored nor marked as
	 * a change.
	 */
	public void setCollection(boolean _collection) {
		collection = _collection;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String _note) {
		note = _note;
	}

	public Map<Integer, DaldaFenGroup> getGroups() {
		return groups;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String _memo) {
		// Marked only on an actual change of the text.
		if (!memo.equals(_memo)) {
			memo = _memo;
			changed();
		}
	}

	public String getContextData() {
		return contextData;
	}

	public void setContextData(String _contextData) {
		if (!contextData.equals(_contextData)) {
			contextData = _contextData;
			changed();
		}
	}

	public CashCount getMoneyCount() {
		return moneyCount;
	}

	/**
	 * The count is kept as its receipt text in the money count protocol.
	 */
	public void setMoneyCount(CashCount cashCount) {
		moneyCount = cashCount;
		// null clears the protocol text. The object itself is kept only in memory, and the run is
		// marked changed even when the text stays the same.
		moneyCountProtocol = cashCount == null ? "" : cashCount.toReceiptText();
		changed();
	}

	public String getMoneyCountProtocol() {
		return moneyCountProtocol;
	}

	// ====================================================================== balance

	public double getBalanceCalc() {
		return total("BalanceCalc");
	}

	public double getBalanceSet() {
		return total("BalanceSet");
	}

	/**
	 * The counted balance; the new balance follows it, less the final payment out.
	 */
	public void setBalanceSet(double balanceSet) {
		totals.put("BalanceSet", balanceSet);
		totals.put("BalanceNew", balanceSet + total("SumFinalPaymentOut"));
		changed();
	}

	/**
	 * Positive when more was counted than calculated: 350 counted against 345 calculated gives 5.
	 */
	public double getBalanceDifference() {
		return total("BalanceSet") - total("BalanceCalc");
	}

	public double getBalanceNewTotal() {
		return total("BalanceNew");
	}

	/**
	 * The new balance of the previous run, 0 without one.
	 */
	public double getPreviousBalance() {
		// Example: a run with previousId -1 gets 0 and keeps it for later calls.
		if (Double.isNaN(previousBalance)) {
			previousBalance = previousId == -1L ? 0.0 : findDaldaFen(previousId).getBalanceNewTotal();
		}
		return previousBalance;
	}

	/**
	 * The gross of the cash receipts without deposit and transit items: the part of the
	 * calculated balance not shown in its own line.
	 */
	public double getCashTotal() {
		// Takes BalanceCalc apart again. With previous 200, payments in 50 and out -30, change and
		// cash tips 0, and BalanceCalc 345, the cash receipts were 125; less a cash deposit of 5
		// and cash transit items of 10, this leaves 110.
		return total("BalanceCalc") - getPreviousBalance() - total("SumPaymentsIn") - total("SumPaymentsOut") - total("SumDepositCash")
				- total("SumTransitItemsCashNet") - total("SumChangeCash") - total("SumTipCash");
	}

	// ====================================================================== totals

	public int getCountSales() {
		// Counts are kept as doubles in totals; the cast drops any fraction.
		return (int) total("CountSales");
	}

	public int getCountSalesCash() {
		return (int) total("CountSalesCash");
	}

	public int getCountReturns() {
		return (int) total("CountReturns");
	}

	public int getCountReturnsCash() {
		return (int) total("CountReturnsCash");
	}

	public int getCountCancelations() {
		return (int) total("CountCancelations");
	}

	public int getCountTip() {
		return (int) total("CountTip");
	}

	public int getCountPaymentsIn() {
		return (int) total("CountPaymentsIn");
	}

	public int getCountPaymentsOut() {
		return (int) total("CountPaymentsOut");
	}

	public int getCountTransitItems() {
		return (int) total("CountTransitItems");
	}

	public int getCountCouponSales() {
		return (int) total("CountCouponSales");
	}

	public int getCountCouponReturns() {
		return (int) total("CountCouponReturns");
	}

	public int getCountCustomerCreditSales() {
		return (int) total("CountCustomerCreditSales");
	}

	public int getCountCustomerCreditReturns() {
		return (int) total("CountCustomerCreditReturns");
	}

	public double getSumSalesNet() {
		return total("SumSalesNet");
	}

	public double getSumSalesGross() {
		return total("SumSalesGross");
	}

	public double getSumSalesCashNet() {
		return total("SumSalesCashNet");
	}

	public double getSumSalesCashGross() {
		return total("SumSalesCashGross");
	}

	public double getSumReturnsNet() {
		return total("SumReturnsNet");
	}

	public double getSumReturnsGross() {
		return total("SumReturnsGross");
	}

	public double getSumReturnsCashNet() {
		return total("SumReturnsCashNet");
	}

	public double getSumReturnsCashGross() {
		return total("SumReturnsCashGross");
	}

	public double getSumCancelationsNet() {
		return total("SumCancelationsNet");
	}

	public double getSumCancelationsGross() {
		return total("SumCancelationsGross");
	}

	public double getSumTax() {
		return total("SumTax");
	}

	public double getSumTip() {
		return total("SumTip");
	}

	public double getSumTipCash() {
		return total("SumTipCash");
	}

	public double getSumChangeCash() {
		return total("SumChangeCash");
	}

	public double getSumPaymentsIn() {
		return total("SumPaymentsIn");
	}

	/**
	 * Payments out are negative.
	 */
	public double getNetPaymentsOut() {
		return total("SumPaymentsOut");
	}

	/**
	 * The final payment out is negative.
	 */
	public double getSumFinalPaymentOut() {
		return total("SumFinalPaymentOut");
	}

	public double getSumTransitItemsNet() {
		return total("SumTransitItemsNet");
	}

	public double getSumTransitItemsCashNet() {
		return total("SumTransitItemsCashNet");
	}

	public double getSumDeposit() {
		return total("SumDeposit");
	}

	public double getSumDepositCash() {
		return total("SumDepositCash");
	}

	/**
	 * Deposit counts add position quantities and may hold fractions, so they stay double.
	 */
	public double getDepositInvoicedCount() {
		return total("CountDepositInvoiced");
	}

	public double getDepositReturnedCount() {
		return total("CountDepositReturned");
	}

	public double getSumDepositInvoicedNet() {
		return total("SumDepositInvoicedNet");
	}

	public double getSumDepositInvoicedGross() {
		return total("SumDepositInvoicedGross");
	}

	public double getSumDepositReturnedNet() {
		return total("SumDepositReturnedNet");
	}

	public double getSumDepositReturnedGross() {
		return total("SumDepositReturnedGross");
	}

	/**
	 * Returned deposit is negative, so invoiced 10 and returned -4 give 6.
	 */
	public double getDepositNetTotal() {
		return total("SumDepositInvoicedNet") + total("SumDepositReturnedNet");
	}

	/**
	 * The tax on the deposit: its gross less its net.
	 */
	public double getNetDepositBalance() {
		// Example: SumDeposit 7.14 and a net total of 6 give 1.14.
		return total("SumDeposit") - getDepositNetTotal();
	}

	public double getSumCouponSalesNet() {
		return total("SumCouponSalesNet");
	}

	public double getSumCouponSalesGross() {
		return total("SumCouponSalesGross");
	}

	public double getSumCouponReturnsNet() {
		return total("SumCouponReturnsNet");
	}

	public double getSumCouponReturnsGross() {
		return total("SumCouponReturnsGross");
	}

	public double getSumCouponTax() {
		return total("SumCouponTax");
	}

	/**
	 * Returns are booked with negative net, so sales of 30 and returns of -10 give 20.
	 */
	public double getCouponNetTotal() {
		return total("SumCouponSalesNet") + total("SumCouponReturnsNet");
	}

	public double getCouponGrossTotal() {
		return total("SumCouponSalesGross") + total("SumCouponReturnsGross");
	}

	public double getSumCustomerCreditSalesNet() {
		return total("SumCustomerCreditSalesNet");
	}

	public double getSumCustomerCreditSalesGross() {
		return total("SumCustomerCreditSalesGross");
	}

	public double getSumCustomerCreditReturnsNet() {
		return total("SumCustomerCreditReturnsNet");
	}

	public double getSumCustomerCreditReturnsGross() {
		return total("SumCustomerCreditReturnsGross");
	}

	public double getSumCustomerCreditTax() {
		return total("SumCustomerCreditTax");
	}

	public double getCustomerCreditNetTotal() {
		return total("SumCustomerCreditSalesNet") + total("SumCustomerCreditReturnsNet");
	}

	public double getCustomerCreditTotal() {
		return total("SumCustomerCreditSalesGross") + total("SumCustomerCreditReturnsGross");
	}

	public double getNetTurnover() {
		return total("SumSalesNet") + total("SumReturnsNet");
	}

	public double getGrossTurnover() {
		return total("SumSalesGross") + total("SumReturnsGross");
	}

	public ReceiptSummary getReceiptSummary() {
		ReceiptSummary result = new ReceiptSummary();
		// Cancellations are not counted. With no receipts the averages stay 0 rather than dividing
		// by zero; 4 receipts with a net of 100 give an average of 25.
		result.count = getCountSales() + getCountReturns();
		if (result.count > 0) {
			result.averageNet = getNetTurnover() / result.count;
			result.averageGross = getGrossTurnover() / result.count;
		}
		return result;
	}

	// ====================================================================== statistics

	/**
	 * Rates of the product turnover, optionally split by payment method and with deposit, coupons
	 * and customer credit; ascending by rate.
	 */
	public List<TaxLine> getTaxRates(boolean byPaymentMethod, boolean withDeposit, boolean withCoupons, boolean withCredits) {
		// A TreeMap over a zero-padded rate, so text order matches numeric order: 7 gives
		// "0000007.0000" and 19 gives "0000019.0000". With byPaymentMethod the method name
		// follows, so one rate splits into one line per method, ordered by name.
		Map<String, TaxLine> lines = new TreeMap<>();
		for (Receipt receipt : getReceipts()) {
			// Only paid sales receipts count; cancelled receipts and payment receipts are left
			// out.
			if (receipt.getReceiptType() != 0 || receipt.getStatus() != ReceiptStatus.PAYED_READONLY) {
				continue;
			}
			String paymentMethod = receipt.getPaymentMethodOrDefault(true);
			for (Object o : receipt.getPositions()) {
				ReceiptPosition pos = (ReceiptPosition) o;
				// Only product positions (type 0) that are neither cancelled nor deleted; coupons
				// and credits only when asked for.
				if (pos.getPosType() != 0 || pos.getStatus() == ReceiptStatus.CANCELED || pos.getStatus() == ReceiptStatus.DELETED
						|| (!withCoupons && pos.getProductType() == Product.ProductType.COUPON)
						|| (!withCredits && pos.getProductType() == Product.ProductType.CUSTOMER_CREDIT)) {
					continue;
				}
				// With withDeposit, the deposit per unit is added to the price before tax, so it
				// is taxed at the position's rate.
				double net = pos.getQuantity() * (pos.getSalesPrice() + (withDeposit ? pos.getDepositPricePerUnit() : 0.0));
				String key = String.format(java.util.Locale.ROOT, "%012.4f", pos.getTaxPercentage()) + (byPaymentMethod ? paymentMethod : "");
				TaxLine line = lines.get(key);
				if (line == null) {
					line = new TaxLine();
					line.taxPercentage = pos.getTaxPercentage();
					line.paymentMethod = byPaymentMethod ? paymentMethod : "";
					lines.put(key, line);
				}
				line.netSum += net;
				// Example: net 20 at 19 % adds 3.8 tax and 23.8 gross.
				line.taxSum += net * pos.getTaxPercentage() / 100.0;
				line.grossSum += net * (pos.getTaxPercentage() / 100.0 + 1.0);
			}
		}
		return new ArrayList<>(lines.values());
	}

	public List<HourSales> getSalesByHour() {
		return details().hours;
	}

	public List<ProductLine> getProductSales() {
		return details().products;
	}

	public List<ProductGroupLine> getProductGroupSales() {
		return details().productGroups;
	}

	public List<UserLine> getUserSales() {
		return details().users;
	}

	public List<CustomerLine> getCustomerSales() {
		return details().customers;
	}

	public List<CustomerGroupLine> getCustomerGroupSales() {
		return details().customerGroups;
	}

	public List<PaymentMethodLine> getPaymentMethodSales() {
		return details().paymentMethods;
	}

	public List<PaymentTotal> getPaymentMethodTips() {
		return details().tips;
	}

	public List<PriceLevelLine> getPriceLevelSales() {
		return details().priceLevels;
	}

	public List<ManualPriceLine> getManualPriceSales() {
		return details().manualPrices;
	}

	public List<DiscountLine> getDiscountSummaries() {
		return details().discounts;
	}

	/**
	 * The coupon bookings per coupon.
	 */
	public List<BalanceSummary> getBalanceSales() {
		return details().coupons;
	}

	public List<CustomerCreditSummary> getCustomerCreditSales() {
		return details().credits;
	}

	public List<CanceledPosition> getCanceledPositions() {
		return details().canceled;
	}

	public List<ReturnedPosition> getReturnedPositions() {
		return details().returned;
	}

	/**
	 * The transit items.
	 */
	public List<DepositPosition> getDepositPositions() {
		return details().transitItems;
	}

	/**
	 * The payments in and out.
	 */
	public List<SalesPosition> getSalesPositions() {
		return details().payments;
	}

	/**
	 * The payments in and out, per cashbox name.
	 */
	public Map<String, List<SalesPosition>> getGroupedSalesPositions() {
		Map<String, List<SalesPosition>> result = new LinkedHashMap<>();
		for (SalesPosition position : details().payments) {
			List<SalesPosition> lines = result.get(position.cashboxName);
			if (lines == null) {
				lines = new ArrayList<>();
				result.put(position.cashboxName, lines);
			}
			lines.add(position);
		}
		return result;
	}

	/**
	 * Built on first use from the current receipt list and reused until rebuildReceiptFilter drops
	 * it.
	 */
	private Details details() {
		if (details == null) {
			details = new Details(getReceipts());
		}
		return details;
	}

	/**
	 * All statistics lists, built in one pass over the receipts of the run.
	 */
	private static final class Details {
		/**
		 * The lists filled by key are made from their maps at the end of the constructor; the four
		 * lists that start empty are filled directly.
		 */
		final List<HourSales> hours;
		final List<ProductLine> products;
		final List<ProductGroupLine> productGroups;
		final List<UserLine> users;
		final List<CustomerLine> customers;
		final List<CustomerGroupLine> customerGroups;
		final List<PaymentMethodLine> paymentMethods;
		final List<PaymentTotal> tips;
		final List<PriceLevelLine> priceLevels;
		final List<ManualPriceLine> manualPrices;
		final List<DiscountLine> discounts;
		final List<BalanceSummary> coupons;
		final List<CustomerCreditSummary> credits;
		final List<CanceledPosition> canceled = new ArrayList<>();
		final List<ReturnedPosition> returned = new ArrayList<>();
		final List<DepositPosition> transitItems = new ArrayList<>();
		final List<SalesPosition> payments = new ArrayList<>();

		Details(List<Receipt> receipts) {
			// TreeMaps give sorted output (hours, price levels, manual price flag); LinkedHashMaps
			// keep the order in which each key was first met.
			Map<String, HourSales> hourMap = new TreeMap<>();
			Map<String, ProductLine> productMap = new LinkedHashMap<>();
			Map<Long, ProductGroupLine> groupMap = new LinkedHashMap<>();
			Map<Long, UserLine> userMap = new LinkedHashMap<>();
			Map<Long, CustomerLine> customerMap = new LinkedHashMap<>();
			Map<Long, CustomerGroupLine> customerGroupMap = new LinkedHashMap<>();
			Map<String, PaymentMethodLine> paymentMap = new LinkedHashMap<>();
			Map<String, PaymentTotal> tipMap = new LinkedHashMap<>();
			Map<Integer, PriceLevelLine> priceLevelMap = new TreeMap<>();
			Map<Integer, ManualPriceLine> manualPriceMap = new TreeMap<>();
			Map<String, DiscountLine> discountMap = new LinkedHashMap<>();
			Map<Long, BalanceSummary> couponMap = new LinkedHashMap<>();
			Map<Long, CustomerCreditSummary> creditMap = new LinkedHashMap<>();
			for (Receipt receipt : receipts) {
				boolean paid = receipt.getStatus() == ReceiptStatus.PAYED_READONLY;
				for (Object o : receipt.getPositions()) {
					ReceiptPosition pos = (ReceiptPosition) o;
					double net = pos.getQuantity() * pos.getSalesPrice();
					double gross = net * (pos.getTaxPercentage() / 100.0 + 1.0);
					// Deleted positions are skipped in every list.
					if (pos.getStatus() == ReceiptStatus.DELETED) {
						continue;
					}
					// This check comes before the paid filter, so cancelled product positions are
					// listed from receipts of any status.
					if (pos.getStatus() == ReceiptStatus.CANCELED) {
						if (pos.getPosType() == 0) {
							CanceledPosition line = new CanceledPosition();
							line.productId = pos.getProductId();
							line.receiptNumber = receipt.getReceiptNumberText();
							line.quantity = pos.getQuantity();
							line.unit = pos.getQuantityUnit();
							line.posText = pos.getPosTextShort();
							line.netSum = net;
							line.grossSum = gross;
							canceled.add(line);
						}
						continue;
					}
					// Every other statistic uses paid receipts only.
					if (!paid) {
						continue;
					}
					// Type 2 positions on payment receipts become payment lines, in and out alike,
					// carrying their cashbox for getGroupedSalesPositions.
					if (receipt.getReceiptType() == 2 && pos.getPosType() == 2) {
						SalesPosition line = new SalesPosition();
						line.text = pos.getPosTextShort();
						line.netSum = net;
						line.grossSum = gross;
						line.dateTime = receipt.getDateTime();
						line.cashboxName = receipt.getCashboxName();
						line.cashboxId = receipt.getCashboxId();
						payments.add(line);
					} else if (receipt.getReceiptType() == 0 && pos.getPosType() == 4) {
						DepositPosition line = new DepositPosition();
						line.posText = pos.getPosTextShort();
						line.netSum = net;
						transitItems.add(line);
					} else if (receipt.getReceiptType() == 0 && pos.getPosType() == 0 && pos.getProductType() == Product.ProductType.COUPON) {
						Balance balance = pos.getBalance();
						BalanceSummary line = couponMap.get(balance.getId());
						if (line == null) {
							line = new BalanceSummary();
							line.balanceNumber = balance.getNumber();
							line.balanceText = balance.getText();
							couponMap.put(balance.getId(), line);
						}
						if (net >= 0.0) {
							line.salesNet += net;
							line.cancelledGross += gross;
						} else {
							line.returnedNet += net;
							line.cancelledNet += gross;
						}
					} else if (receipt.getReceiptType() == 0 && pos.getPosType() == 0 && pos.getProductType() == Product.ProductType.CUSTOMER_CREDIT) {
						Balance balance = pos.getBalance();
						CustomerCreditSummary line = creditMap.get(balance.getId());
						if (line == null) {
							line = new CustomerCreditSummary();
							line.customerText = balance.getCustomer().getLabel();
							line.balanceText = balance.getText();
							creditMap.put(balance.getId(), line);
						}
						if (net >= 0.0) {
							line.salesNet += net;
							line.cancelledGross += gross;
						} else {
							line.returnedNet += net;
							line.cancelledNet += gross;
						}
					} else if (receipt.getReceiptType() == 0 && pos.getPosType() == 0) {
						// A negative line is listed as a return and is still added, as a negative
						// value, to every grouping below.
						if (net < 0.0) {
							ReturnedPosition line = new ReturnedPosition();
							line.productId = pos.getProductId();
							line.receiptNumber = receipt.getReceiptNumberText();
							line.quantity = pos.getQuantity();
							line.unit = pos.getQuantityUnit();
							line.posText = pos.getPosTextShort();
							line.netSum = net;
							line.grossSum = gross;
							returned.add(line);
						}
						// The two-digit hour of the receipt time; as text in a TreeMap, "09" sorts
						// before "10".
						String hour = receipt.getDateTime().toString("HH");
						HourSales hourLine = hourMap.get(hour);
						if (hourLine == null) {
							hourLine = new HourSales();
							hourLine.hour = hour;
							hourMap.put(hour, hourLine);
						}
						hourLine.netSum += net;
						hourLine.grossSum += gross;

						// Product id and unit together form the key, so one product sold in two
						// units gives two lines; the name comes from the first position met.
						String productKey = pos.getProductId() + "\n" + pos.getQuantityUnit();
						ProductLine productLine = productMap.get(productKey);
						if (productLine == null) {
							productLine = new ProductLine();
							productLine.productId = pos.getProductId();
							productLine.unit = pos.getQuantityUnit();
							productLine.productName = pos.getPosTextShort();
							productMap.put(productKey, productLine);
						}
						productLine.quantity += pos.getQuantity();
						productLine.netSum += net;
						productLine.grossSum += gross;

						ProductGroupLine groupLine = groupMap.get(pos.getProductGroupId());
						if (groupLine == null) {
							groupLine = new ProductGroupLine();
							groupLine.productGroupText = pos.getProductGroup().getLabel();
							groupMap.put(pos.getProductGroupId(), groupLine);
						}
						groupLine.netSum += net;
						groupLine.grossSum += gross;

						// Keyed by the receipt's user id; a user that is not found (id -1) gets a
						// null name.
						UserLine userLine = userMap.get(receipt.getChangedUserId());
						if (userLine == null) {
							userLine = new UserLine();
							User user = User.findById(receipt.getChangedUserId());
							userLine.userName = user.getId() == -1L ? null : user.getUserName();
							userMap.put(receipt.getChangedUserId(), userLine);
						}
						userLine.netSum += net;
						userLine.grossSum += gross;

						Customer customer = receipt.getCustomer();
						// Receipts without a customer (id -1) share one line with null text;
						// customer groups work the same way.
						CustomerLine customerLine = customerMap.get(customer.getId());
						if (customerLine == null) {
							customerLine = new CustomerLine();
							customerLine.customerText = customer.getId() == -1L ? null : customer.getLabel();
							customerMap.put(customer.getId(), customerLine);
						}
						customerLine.netSum += net;
						customerLine.grossSum += gross;

						CustomerGroup customerGroup = customer.getCustomerGroup();
						CustomerGroupLine customerGroupLine = customerGroupMap.get(customerGroup.getId());
						if (customerGroupLine == null) {
							customerGroupLine = new CustomerGroupLine();
							customerGroupLine.groupText = customerGroup.getId() == -1L ? null : customerGroup.getLabel();
							customerGroupMap.put(customerGroup.getId(), customerGroupLine);
						}
						customerGroupLine.netSum += net;
						customerGroupLine.grossSum += gross;

						// The label is looked up once per price level, when that level first
						// appears.
						PriceLevelLine priceLevelLine = priceLevelMap.get(pos.getPriceLevel());
						if (priceLevelLine == null) {
							priceLevelLine = new PriceLevelLine();
							priceLevelLine.priceLevelText = PriceLevel.getByLevel(pos.getPriceLevel()).getLabel();
							priceLevelMap.put(pos.getPriceLevel(), priceLevelLine);
						}
						priceLevelLine.count++;
						priceLevelLine.netSum += net;
						priceLevelLine.grossSum += gross;

						int manualPrice = pos.isManualPrice() ? 1 : 0;
						ManualPriceLine manualPriceLine = manualPriceMap.get(manualPrice);
						if (manualPriceLine == null) {
							manualPriceLine = new ManualPriceLine();
							manualPriceLine.manualPrice = manualPrice;
							manualPriceMap.put(manualPrice, manualPriceLine);
						}
						manualPriceLine.count++;
						manualPriceLine.netSum += net;
						manualPriceLine.grossSum += gross;

						// Each discount of a position adds 1 to the count for its text, plus
						// quantity times its base and gross amounts; discounts with the same text
						// are merged.
						for (ReceiptPositionDiscount positionDiscount : pos.getDiscounts()) {
							DiscountLine discountLine = discountMap.get(positionDiscount.getText());
							if (discountLine == null) {
								discountLine = new DiscountLine();
								discountLine.discountText = positionDiscount.getText();
								discountMap.put(positionDiscount.getText(), discountLine);
							}
							discountLine.count++;
							discountLine.netSum += pos.getQuantity() * positionDiscount.getBaseAmount();
							discountLine.grossSum += pos.getQuantity() * positionDiscount.getGrossAmount();
						}
					}
				}
				// Once per paid sales receipt, the count and the gross plus tip go to its payment
				// method, and a non-zero tip also goes to the tip line.
				if (paid && receipt.getReceiptType() == 0) {
					String paymentMethod = receipt.getPaymentMethodOrDefault(true);
					PaymentMethodLine paymentLine = paymentMap.get(paymentMethod);
					if (paymentLine == null) {
						paymentLine = new PaymentMethodLine();
						paymentLine.name = paymentMethod;
						paymentMap.put(paymentMethod, paymentLine);
					}
					paymentLine.count++;
					paymentLine.amount += receipt.getAmountSumGross() + receipt.getAmountTip();
					if (Utility.compareDoubles(receipt.getAmountTip(), 0.0) != 0) {
						PaymentTotal tipLine = tipMap.get(paymentMethod);
						if (tipLine == null) {
							tipLine = new PaymentTotal();
							tipLine.paymentMethod = paymentMethod;
							tipMap.put(paymentMethod, tipLine);
						}
						tipLine.count++;
						tipLine.tipSum += receipt.getAmountTip();
					}
				}
			}
			hours = new ArrayList<>(hourMap.values());
			products = new ArrayList<>(productMap.values());
			productGroups = new ArrayList<>(groupMap.values());
			users = new ArrayList<>(userMap.values());
			customers = new ArrayList<>(customerMap.values());
			customerGroups = new ArrayList<>(customerGroupMap.values());
			paymentMethods = new ArrayList<>(paymentMap.values());
			tips = new ArrayList<>(tipMap.values());
			priceLevels = new ArrayList<>(priceLevelMap.values());
			manualPrices = new ArrayList<>(manualPriceMap.values());
			discounts = new ArrayList<>(discountMap.values());
			coupons = new ArrayList<>(couponMap.values());
			credits = new ArrayList<>(creditMap.values());
		}
	}

	// ====================================================================== nested types

	/**
	 * Newest first, so every run comes before the run it follows.
	 */
	public static class DaldaFenComparator implements Comparator<DaldaFen> {
		/**
		 * Runs with equal dates are ordered by the higher id first.
		 */
		@Override
		public int compare(DaldaFen run1, DaldaFen run2) {
			int result = run2.getDate().compareTo(run1.getDate());
			return result != 0 ? result : Long.compare(run2.getId(), run1.getId());
		}
	}

	/**
	 * The runs of one cashbox in a collection, newest first.
	 */
	public static class DaldaFenGroup {
		public String name = "";
		public String cashboxId = "";
		/**
		 * firstId and lastId name the runs whose previous balance and new balance calculateTotals
		 * takes for this cashbox.
		 */
		public long firstId = -1L;
		public long lastId = -1L;
		public List<DaldaFen> closingRuns = new ArrayList<>();
	}

	/**
	 * One line per rate, or per rate and payment method; paymentMethod stays empty without that
	 * split.
	 */
	public static class TaxLine {
		public double taxPercentage;
		public String paymentMethod = "";
		public double netSum;
		public double taxSum;
		public double grossSum;
	}

	/**
	 * Bookings of one coupon: sales (salesNet, gross in cancelledGross) and redemptions
	 * (returnedNet, gross in cancelledNet).
	 */
	public static class BalanceSummary {
		public String balanceNumber = "";
		public String balanceText = "";
		public double salesNet;
		public double returnedNet;
		public double cancelledGross;
		public double cancelledNet;
	}

	/**
	 * Bookings of one customer credit, laid out as BalanceSummary.
	 */
	public static class CustomerCreditSummary {
		public String customerText = "";
		public String balanceText = "";
		public double salesNet;
		public double returnedNet;
		public double cancelledGross;
		public double cancelledNet;
	}

	public static class CanceledPosition {
		public long productId;
		public String receiptNumber = "";
		public double quantity;
		public String unit = "";
		public String posText = "";
		public double netSum;
		public double grossSum;
	}

	public static class ReturnedPosition {
		public long productId;
		public String receiptNumber = "";
		public double quantity;
		public String unit = "";
		public String posText = "";
		public double netSum;
		public double grossSum;
	}

	public static class CustomerGroupLine {
		public String groupText;
		public double netSum;
		public double grossSum;
	}

	public static class CustomerLine {
		public String customerText;
		public double netSum;
		public double grossSum;
	}

	public static class DepositPosition {
		public String posText = "";
		public double netSum;
	}

	public static class DiscountLine {
		public int count;
		public String discountText = "";
		public double netSum;
		public double grossSum;
	}

	/**
	 * hour is the two-digit hour of the day, "00" to "23".
	 */
	public static class HourSales {
		public String hour = "";
		public double netSum;
		public double grossSum;
	}

	/**
	 * manualPrice is 0 for original prices and 1 for manual ones.
	 */
	public static class ManualPriceLine {
		public int count;
		public int manualPrice;
		public double netSum;
		public double grossSum;
	}

	public static class PaymentMethodLine {
		public int count;
		public String name = "";
		public double amount;
	}

	public static class PaymentTotal {
		public int count;
		public String paymentMethod = "";
		public double tipSum;
	}

	public static class PriceLevelLine {
		public int count;
		public String priceLevelText = "";
		public double netSum;
		public double grossSum;
	}

	public static class ProductGroupLine {
		public String productGroupText = "";
		public double netSum;
		public double grossSum;
	}

	public static class ProductLine {
		public long productId;
		public double quantity;
		public String unit = "";
		public String productName = "";
		public double netSum;
		public double grossSum;
	}

	public static class ReceiptSummary {
		public int count;
		public double averageNet;
		public double averageGross;
	}

	/**
	 * One payment in or out; netSum is negative for payments out.
	 */
	public static class SalesPosition {
		public String text = "";
		public double netSum;
		public double grossSum;
		public DateTime dateTime;
		public String cashboxName = "";
		public String cashboxId = "";
	}

	public static class UserLine {
		public String userName;
		public double netSum;
		public double grossSum;
	}
}
