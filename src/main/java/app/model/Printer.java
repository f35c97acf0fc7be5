/*
 * Keeps printer settings from the Printers table in a process-wide in-memory cache and exposes
 * each printer as a PrintContext for the device driver library. Static methods fill the cache
 * lazily under one lock, and create, look up, list and delete rows. Instance setters change one
 * setting at a time, write an old/new entry to the protocol and call markChanged; saveToDatabase
 * writes every field back in one UPDATE. Boolean settings are stored as -1 or 0 and read back as
 * nonzero meaning true. Each printer gets its driver from its driver name and address, and
 * clearing the cache or changing an address can shut that driver down.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import com.brideto.cashbox.model.devices.printer.PrinterDriverModel;
import com.brideto.cashbox.model.fendatra.PrintFormType;
import com.brideto.cashbox.model.fendatra.VoucherSorting;
import com.brideto.cashbox.samposone.R;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.DevicePrinter;
import com.brideto.devicedriverlib.printer.PrintContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Printer extends ChangeTrackedEntity implements PrintContext
{
	/**
	 * Query projection read by fromCursor strictly by position, so index 0 is PrinterID and index
	 * 33 is QRCodeEnabled; inserting or reordering an entry shifts every later getInt/getString
	 * index. The IFNULL defaults decide how a NULL column reads: -1 turns a flag on, 0 turns it
	 * off. The last seven columns have no default, which is why fromCursor guards VoucherKeywords
	 * against null.
	 */
	public static String COLUMNS[] = {
		"PrinterID", "IFNULL(PrinterName,'')", "IFNULL(SortIndex,0)", "IFNULL(Status,0)", "IFNULL(MemoText,'')", "IFNULL(PrinterDriver,'')", "IFNULL(PrinterAddress,'')", // 7
		"IFNULL(PaperWidth,0)", "IFNULL(InvoicePrintEnabled,-1)", "IFNULL(InvoiceCopyPrintEnabled,0)", "IFNULL(InvoicePrintForm,'')", "IFNULL(InvoicePrintFormCustom,'')", // 5
		"IFNULL(VoucherPrintEnabled,-1)", "IFNULL(VoucherCopyPrintEnabled,0)", "IFNULL(VoucherProductGroups,'')", "IFNULL(VoucherPrintForm,'')", "IFNULL(VoucherPrintFormCustom,'')", // 5
		"IFNULL(DepositVoucherPrintEnabled,0)", "IFNULL(DaldaFenPrintEnabled,-1)", "IFNULL(DrawerEnabled,-1)", "IFNULL(LogoPrintEnabled,-1)", "IFNULL(HeaderTextPrintEnabled,-1)", //  5
		"IFNULL(FooterTextPrintEnabled,-1)", "IFNULL(CustomerPrintEnabled,-1)", "IFNULL(PaymentsPrintEnabled,0)", "IFNULL(BidirectionalEnabled,0)", "IFNULL(CutterEnabled,0)",  // 5
		"VoucherCancelationPrintEnabled", "PrintPause", "VoucherPrintSorting", "BarcodePrintMode", "InvoicePaymentMethods", "VoucherKeywords", "QRCodeEnabled" };

	/**
	 * Shared by all threads. Every access to the list holds LOCK.
	 */
	private static List cache = new ArrayList();
	/**
	 * True once ensureLoaded has read the table into the cache. clearCache and deleteAll reset it
	 * so that the next lookup reloads from the database.
	 */
	private static boolean loaded = false;
	/**
	 * Guards the cache and the loaded flag together. Java monitors are reentrant, which lets
	 * ensureLoaded call clearCache while it already holds this lock.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Shared placeholder returned by findById when no id matches and by create for an id of zero
	 * or less. It is never inserted into the table or added to the cache.
	 */
	private static Printer EMPTY = new Printer(-1);
	
	/**
	 * Orders printers case-insensitively by getDeviceName, which maps a null name to "", so the
	 * comparison never sees a null. The raw Comparator casts both arguments, and anything that is
	 * not a Printer fails with ClassCastException.
	 */
	public static class NameComparator implements Comparator
	{
		public int compareByName(Printer p1, Printer p2)
		{
			return p1.getDeviceName().compareToIgnoreCase(p2.getDeviceName());
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareByName((Printer) o1, (Printer) o2);
		}
	}

	/**
	 * Stays -1 only for EMPTY; every other instance gets its id either from the table or from
	 * create.
	 */
	private long id = -1;
	private String name = "";
	private int sortIndex = 0;
	private ObjectStatus status = ObjectStatus.ACTIVE;
	private String memo = "";
	private String driver = "";
	private String address = "";
	private int paperWidth = 0;
	private boolean invoicePrintEnabled = false;
	private boolean invoiceCopyPrintEnabled = false;
	private PrintFormType invoicePrintForm = PrintFormType.NONE;
	private String invoicePrintFormCustom = "";
	private String invoicePaymentMethods = "";
	private boolean voucherPrintEnabled = false;
	private boolean voucherCopyPrintEnabled = false;
	private String voucherProductGroups = "";
	private PrintFormType voucherPrintForm = PrintFormType.NONE;
	private String voucherPrintFormCustom = "";
	private boolean depositVoucherPrintEnabled = false;
	private boolean daldaFenPrintEnabled = false;
	private boolean drawerEnabled = false;
	private boolean logoPrintEnabled = false;
	private boolean headerTextPrintEnabled = false;
	private boolean footerTextPrintEnabled = false;
	private boolean customerPrintEnabled = false;
	private boolean paymentsPrintEnabled = false;
	private boolean bidirectionalEnabled = false;
	private boolean cutterEnabled = false;
	private boolean voucherCancelationPrintEnabled = false;
	private int printPause = 0;
	private VoucherSorting voucherPrintSorting = VoucherSorting.AS_BOOKED;
	private int barcodePrintMode = 0;
	/**
	 * The only flag whose field default is true. fromCursor overwrites it from the row, which has
	 * no IFNULL default for this column.
	 */
	private boolean qrCodeEnabled = true;

	private String voucherKeywords = "";
	/**
	 * The four keyword lists are derived lazily from voucherKeywords by parseKeywords.
	 * setVoucherKeywordFilter resets them to null so that they are rebuilt on next use.
	 */
	private List keywords = null;
	private List excludedKeywords = null;
	private List keywordsLower = null;
	private List excludedKeywordsLower = null;

	public Printer(long l)
	{
		id = l;
	}
	
	/**
	 * Fills all four keyword lists in one pass. Each list of originals is kept in step with a list
	 * of default-locale lowercase copies, so callers can choose case-insensitive matching without
	 * lowering the text again.
	 */
	private void parseKeywords()
	{
		// parse keywords: one per line, a leading "-" marks an excluded keyword
		String[] parts = getVoucherKeywords().split("\n");
		keywords = new ArrayList();
		excludedKeywords = new ArrayList();
		keywordsLower = new ArrayList();
		excludedKeywordsLower = new ArrayList();
		// Example: "coffee\n -Tea \n\n Cake" gives keywords [coffee, Cake], keywordsLower [coffee,
		// cake], excludedKeywords [Tea] and excludedKeywordsLower [tea]. The blank line is
		// dropped.
		for (String currentPart : parts)
		{
			String trimmedPart = currentPart.trim();
			// The length check requires at least one character after the "-". A line holding only
			// "-" fails this test and is then added as an ordinary keyword by the next branch.
			if (trimmedPart.length() > 1 && trimmedPart.startsWith("-"))
			{
				excludedKeywords.add(trimmedPart.substring(1));
				excludedKeywordsLower.add(trimmedPart.substring(1).toLowerCase());
			}
			else if (trimmedPart.length() > 0)
			{
				keywords.add(trimmedPart);
				keywordsLower.add(trimmedPart.toLowerCase());
			}
		}
	}

	/**
	 * The drivers are shut down while holding the lock and iterating the current cache
	 * contents.
	 */
	public static void clearCache()
	{
		// Drivers are shut down first, while the cached printers still exist, then pending changes
		// are flushed. Only after that does the list get emptied, so nothing is dropped before
		// flushPending runs.
		synchronized (LOCK)
		{
			for (Printer printer : (List<Printer>) cache)
			{
				// Treiber aller Drucker herunterfahren
				DeviceDriver deviceDriver = (DeviceDriver)printer.getDriverInstance();
				if(deviceDriver != null)
					deviceDriver.shutdown();
			}
		}
		ChangeTrackedEntity.flushPending();
		synchronized (LOCK)
		{
			cache.clear();
			loaded = false;
		}
	}

	/**
	 * Picks the next free id as the highest PrinterID plus one, so a table whose highest id is 4
	 * yields 5. The printer is named with the localized "new" label. If the cursor has no first
	 * row, the id stays 1.
	 */
	public static Printer createNew()
	{
		long id = 1;
		String sql[] = { "MAX(PrinterID)" };
		Cursor rs = DbOpenHelper.getDB().query("Printers", sql, null, null, null, null, null, "1");
		if (rs.moveToFirst())
		{
			id = rs.getLong(0) + 1;
		}
		rs.close();
		// create inserts the row and adds the printer to the cache, so the returned printer can be
		// found right away.
		return create(id, ContextManager.getString(R.string.lbl_new));
	}

	public static Printer create(long newId, String newName)
	{
		// Ids of zero or less insert nothing and hand back the shared EMPTY object instead of a
		// new printer.
		if (newId <= 0)
			return EMPTY; // Return bei ungültigem Index
		
		if(newName == null)
			newName = "";
		
		ContentValues c = new ContentValues();
		c.put("PrinterID", newId);
		c.put("PrinterName", newName);
		// Only the id and name reach the table here. The defaults set below live in memory until
		// saveToDatabase runs, and a reload before that would read the IFNULL defaults from
		// COLUMNS instead.
		DbOpenHelper.getDB().insert("Printers", null, c);
		Printer printer = new Printer(newId);
		printer.name = newName;
		printer.paperWidth = 32;
		printer.cutterEnabled = true;
		printer.drawerEnabled = true;
		printer.bidirectionalEnabled = false;
		printer.logoPrintEnabled = false;
		printer.headerTextPrintEnabled = true;
		printer.footerTextPrintEnabled = true;
		printer.customerPrintEnabled = true;
		printer.invoicePrintEnabled = true;
		printer.voucherPrintEnabled = true;
		printer.voucherCancelationPrintEnabled = true;
		printer.daldaFenPrintEnabled = true;
		printer.paymentsPrintEnabled = true;
		// Marked as changed so that the defaults set above, such as a paper width of 32, can be
		// written by saveToDatabase.
		printer.markChanged();
		// The printer is added even when the cache has not been loaded yet. In that case the next
		// ensureLoaded clears the list and rebuilds it from the table, and a freshly read instance
		// replaces this one.
		synchronized (LOCK)
		{
			cache.add(printer);
		}
		ProtocolEntry.logCreated(RecordType.PRINTER, newId, printer.name);
		return printer;
	}

	/**
	 * Reads the row the cursor currently points at, in the column order of COLUMNS. Enum fields
	 * are resolved by name through findByName, and the status is resolved from its numeric code.
	 */
	private static Printer fromCursor(Cursor rs)
	{
		Printer newPrinter = new Printer(rs.getLong(0));
		newPrinter.name = rs.getString(1);
		newPrinter.sortIndex = rs.getInt(2);
		newPrinter.status = ObjectStatus.fromCode(rs.getInt(3));
		newPrinter.memo = rs.getString(4);
		newPrinter.driver = rs.getString(5);
		newPrinter.address = rs.getString(6);
		newPrinter.paperWidth = rs.getInt(7);
		// Stored true is -1, but any nonzero value counts as enabled. A legacy 1 therefore reads
		// as true too.
		newPrinter.invoicePrintEnabled = rs.getInt(8) != 0;
		newPrinter.invoiceCopyPrintEnabled = rs.getInt(9) != 0;
		newPrinter.invoicePrintForm = PrintFormType.findByName(rs.getString(10));
		newPrinter.invoicePrintFormCustom = rs.getString(11);
		newPrinter.voucherPrintEnabled = rs.getInt(12) != 0;
		newPrinter.voucherCopyPrintEnabled = rs.getInt(13) != 0;
		newPrinter.voucherProductGroups = rs.getString(14);
		newPrinter.voucherPrintForm = PrintFormType.findByName(rs.getString(15));
		newPrinter.voucherPrintFormCustom = rs.getString(16);
		newPrinter.depositVoucherPrintEnabled = rs.getInt(17) != 0;
		newPrinter.daldaFenPrintEnabled = rs.getInt(18) != 0;
		newPrinter.drawerEnabled = rs.getInt(19) != 0;
		newPrinter.logoPrintEnabled = rs.getInt(20) != 0;
		newPrinter.headerTextPrintEnabled = rs.getInt(21) != 0;
		newPrinter.footerTextPrintEnabled = rs.getInt(22) != 0;
		newPrinter.customerPrintEnabled = rs.getInt(23) != 0;
		newPrinter.paymentsPrintEnabled = rs.getInt(24) != 0;
		newPrinter.bidirectionalEnabled = rs.getInt(25) != 0;
		newPrinter.cutterEnabled = rs.getInt(26) != 0;
		newPrinter.voucherCancelationPrintEnabled = rs.getInt(27) != 0;
		newPrinter.printPause = rs.getInt(28);
		newPrinter.voucherPrintSorting = VoucherSorting.findByName(rs.getString(29));
		newPrinter.barcodePrintMode = rs.getInt(30);
		newPrinter.invoicePaymentMethods = rs.getString(31);
		newPrinter.voucherKeywords = rs.getString(32) != null ? rs.getString(32) : "";
		newPrinter.qrCodeEnabled = rs.getInt(33) != 0;
		return newPrinter;
	}

	/**
	 * Linear scan of the cache by id, after ensureLoaded has made sure the table has been read.
	 * Deleted printers are returned as well, and a miss yields EMPTY rather than null.
	 */
	public static Printer findById(long id)
	{
		ensureLoaded();
		synchronized (LOCK)
		{
			for (Object cacheElement : cache)
			{
				Printer currentPrinter = (Printer) cacheElement;
				if (currentPrinter.id == id)
				{
					return currentPrinter;
				}
			}
		}
		return EMPTY;
	}

	public static List<Printer> getAll()
	{
		return getAll(false);
	}

	/**
	 * Returns cache order, which is the order the table query returned. Example: in edition 1 with
	 * a deleted printer first and two active ones after it, the deleted one is skipped and only
	 * the first active one is returned. Editions 2 and 3 return every printer that passes the
	 * filter.
	 */
	public static List<Printer> getAll(boolean includeDeleted)
	{
		ensureLoaded();
		List<Printer> results = new ArrayList<Printer>();
		// The edition is read before taking the lock, so the license lookup does not run while the
		// cache is locked.
		int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		synchronized (LOCK)
		{
			for (Object cacheElement : cache)
			{
				Printer printer = (Printer) cacheElement;
				if (!includeDeleted && printer.getStatus() == ObjectStatus.DELETED)
				{
					continue;
				}
				results.add(printer);
				// Nur bei Edition 2 oder 3 alle zurückgeben, sonst nur den ersten:
				if (edition != 2 && edition != 3)
				{
					break;
				}
			}
		}
		return results;
	}

	/**
	 * Printers that are neither DELETED nor ACTIVE are left out of the result but still count
	 * toward the edition limit. Outside editions 2 and 3, if the first non-deleted printer has
	 * such a status, the loop breaks with an empty list.
	 */
	public static List<Printer> getActive()
	{
		ensureLoaded();
		List<Printer> results = new ArrayList<Printer>();
		int edition = LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION);
		synchronized (LOCK)
		{
			for (Object cacheElement : cache)
			{
				Printer currentPrinter = (Printer) cacheElement;
				if (currentPrinter.getStatus() == ObjectStatus.DELETED)
				{
					continue;
				}
				if (currentPrinter.getStatus() == ObjectStatus.ACTIVE)
				{
					results.add(currentPrinter);
				}
				// Nur bei Edition 2 oder 3 alle zurückgeben, sonst nur den ersten:
				if (edition != 2 && edition != 3)
				{
					break;
				}
			}
		}
		return results;
	}

	/**
	 * Turns a comma-separated id list into readable names for the protocol. Example: "3,x,7" gives
	 * the names of groups 3 and 7 joined by ", ". The token x fails Long.parseLong and is skipped,
	 * like any token whose lookup or getText throws.
	 */
	private static String joinProductGroupNames(String productGroups)
	{
		if (productGroups == null)
			return "";
		String tokens[] = productGroups.split(",");
		String groupNames = "";
		for (String currentTokenStr : tokens)
		{
			try
			{
				ProductGroup currentGroup = ProductGroup.findById(Long.parseLong(currentTokenStr));
				groupNames = groupNames + (groupNames.length() > 0 ? ", " : "") + currentGroup.getText();
			}
			catch (Exception e)
			{
				// ungültige Einträge überspringen
			}
		}
		return groupNames;
	}

	/**
	 * Deletes every row and empties the cache under the lock. Unlike clearCache, it neither shuts
	 * drivers down nor flushes pending changes. The protocol entry uses -1 as the record id
	 * because no single printer is affected.
	 */
	public static void deleteAll()
	{
		synchronized (LOCK)
		{
			DbOpenHelper.getDB().execSQL("DELETE FROM Printers");
			cache.clear();
			loaded = false;
		}
		ProtocolEntry.insert3(RecordType.PRINTER, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
	}

	/**
	 * Holds LOCK for the whole reload, so no other thread can see a half-filled cache. The nested
	 * clearCache call is allowed because the monitor is reentrant. It runs while loaded is false,
	 * so it also shuts down drivers of printers already in the list.
	 */
	private static void ensureLoaded()
	{
		synchronized (LOCK)
		{
			if (!loaded)
			{
				clearCache();
				Cursor rs = DbOpenHelper.getDB().query("Printers", COLUMNS, null, null, null, null, null);
				if (rs.moveToFirst())
				{
					while (!rs.isAfterLast())
					{
						cache.add(fromCursor(rs));
						rs.moveToNext();
					}
				}
				rs.close();
				loaded = true;
			}
		}
	}

	/**
	 * The setters share one pattern. A value equal to the current one returns at once, with no
	 * protocol entry and no markChanged. Otherwise the change is logged while the field still
	 * holds the old value, then assigned, then marked changed.
	 */
	public void setDrawerEnabled(boolean newValue)
	{
		if (this.drawerEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printerDrawerEnabled, Utility.getTrueOrFalseLabel(drawerEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.drawerEnabled = newValue;
		markChanged();
	}

	public void setFooterTextPrintEnabled(boolean newValue)
	{
		if (this.footerTextPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_footerTextPrintEnabled, Utility.getTrueOrFalseLabel(footerTextPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.footerTextPrintEnabled = newValue;
		markChanged();
	}

	public void setHeaderTextPrintEnabled(boolean newValue)
	{
		if (this.headerTextPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_headerTextPrintEnabled, Utility.getTrueOrFalseLabel(headerTextPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.headerTextPrintEnabled = newValue;
		markChanged();
	}

	public void setInvoiceCopyPrintEnabled(boolean newValue)
	{
		if (this.invoiceCopyPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_invoiceCopyPrintEnabled, Utility.getTrueOrFalseLabel(invoiceCopyPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.invoiceCopyPrintEnabled = newValue;
		markChanged();
	}

	/**
	 * Logs the copy against the source, then createNew inserts a fresh row with the next id. The
	 * fields are assigned directly, which bypasses the setters, so no per-field protocol entries
	 * are written. The single markChanged at the end covers all of them.
	 */
	public Printer copy()
	{
		ProtocolEntry.logCopied(RecordType.PRINTER, this.getId(), this.getLabel());
		Printer copy = Printer.createNew();
		// Until the copy is saved, its table row still holds the localized "new" name written by
		// createNew.
		copy.name = name;
		// Placing the copy one step after its source keeps it next to the original when printers
		// are sorted by index.
		copy.sortIndex = sortIndex + 1;
		copy.status = status;
		copy.memo = memo;
		copy.driver = driver;
		copy.address = address;
		copy.paperWidth = paperWidth;
		copy.invoicePrintEnabled = invoicePrintEnabled;
		copy.invoiceCopyPrintEnabled = invoiceCopyPrintEnabled;
		copy.invoicePrintForm = invoicePrintForm;
		copy.invoicePrintFormCustom = invoicePrintFormCustom;
		copy.voucherPrintEnabled = voucherPrintEnabled;
		copy.voucherCopyPrintEnabled = voucherCopyPrintEnabled;
		copy.voucherProductGroups = voucherProductGroups;
		copy.voucherKeywords = voucherKeywords;
		copy.voucherPrintForm = voucherPrintForm;
		copy.voucherPrintFormCustom = voucherPrintFormCustom;
		copy.depositVoucherPrintEnabled = depositVoucherPrintEnabled;
		copy.daldaFenPrintEnabled = daldaFenPrintEnabled;
		copy.drawerEnabled = drawerEnabled;
		copy.logoPrintEnabled = logoPrintEnabled;
		copy.headerTextPrintEnabled = headerTextPrintEnabled;
		copy.footerTextPrintEnabled = footerTextPrintEnabled;
		copy.customerPrintEnabled = customerPrintEnabled;
		copy.paymentsPrintEnabled = paymentsPrintEnabled;
		copy.bidirectionalEnabled = bidirectionalEnabled;
		copy.cutterEnabled = cutterEnabled;
		copy.voucherCancelationPrintEnabled = voucherCancelationPrintEnabled;
		copy.printPause = printPause;
		copy.voucherPrintSorting = voucherPrintSorting;
		copy.barcodePrintMode = barcodePrintMode;
		copy.invoicePaymentMethods = invoicePaymentMethods;
		copy.qrCodeEnabled = qrCodeEnabled;
		copy.markChanged();
		return copy;
	}

	/**
	 * Stores payment methods by label, comma-joined. Example: methods labelled Cash and Card give
	 * "Cash,Card". A null list stores "".
	 */
	public void setInvoicePaymentMethodList(List<PaymentMethod> paymentMethods)
	{
		String str = "";
		if (paymentMethods != null)
		{
			for (PaymentMethod paymentMethod : paymentMethods)
				str += (str.length() > 0 ? "," : "") + paymentMethod.getLabel();
		}
		setInvoicePaymentMethods(str);
	}
	
	public void setInvoicePaymentMethods(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.invoicePaymentMethods.equals(newValue))
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_invoicePaymentsFilter, this.invoicePaymentMethods, newValue);
		this.invoicePaymentMethods = newValue;
		markChanged();
	}

	public void setInvoicePrintEnabled(boolean newValue)
	{
		if (this.invoicePrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_invoicePrintEnabled, Utility.getTrueOrFalseLabel(invoicePrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.invoicePrintEnabled = newValue;
		markChanged();
	}

	public void setInvoicePrintForm(PrintFormType newValue)
	{
		if (newValue == null)
			newValue = PrintFormType.NONE;
		if (this.invoicePrintForm == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_invoicePrintForm, this.invoicePrintForm.getLabel(), newValue.getLabel());

		this.invoicePrintForm = newValue;
		markChanged();
	}

	public void setInvoicePrintFormCustom(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.invoicePrintFormCustom.equals(newValue))
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printFormCustom, "", "");

		this.invoicePrintFormCustom = newValue;
		markChanged();
	}

	/**
	 * Reverses setInvoicePaymentMethodList by matching each stored label against the methods
	 * returned by PaymentMethod.getAll. The result follows the order of that call, not the stored
	 * order. Labels with no matching method are dropped silently.
	 */
	public List getPaymentMethods()
	{
		List<PaymentMethod> paymentMethods = new ArrayList();
		String str = getInvoicePaymentMethodsString();
		if (str.length() > 0)
		{
			String tokens[] = str.split(",");
			ArrayList<String> selectedPaymentMethodNames = new ArrayList(Arrays.asList(tokens));
			for (PaymentMethod paymentMethod : (List<PaymentMethod>) PaymentMethod.getAll(false, true, false))
			{
				if (selectedPaymentMethodNames.contains(paymentMethod.getLabel()))
					paymentMethods.add(paymentMethod);
			}
		}
		return paymentMethods;
	}

	public void setLogoPrintEnabled(boolean newValue)
	{
		if (this.logoPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_logoPrintEnabled, Utility.getTrueOrFalseLabel(logoPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.logoPrintEnabled = newValue;
		markChanged();
	}

	public String getInvoicePaymentMethodsString()
	{
		return invoicePaymentMethods != null ? invoicePaymentMethods : "";
	}

	public void setPaymentsPrintEnabled(boolean newValue)
	{
		if (this.paymentsPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_paymentsPrintEnabled, Utility.getTrueOrFalseLabel(paymentsPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.paymentsPrintEnabled = newValue;
		markChanged();
	}

	/**
	 * An unset invoice form (NONE) falls back to INVOICE_SHORT_TEXTS, so callers always get a
	 * concrete form.
	 */
	public PrintFormType getInvoicePrintFormOrDefault()
	{
		return invoicePrintForm == PrintFormType.NONE ? PrintFormType.INVOICE_SHORT_TEXTS : invoicePrintForm;
	}

	public void setPrintPause(int newValue)
	{
		if (this.printPause == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printPause, Integer.toString(printPause), Integer.toString(newValue));

		this.printPause = newValue;
		markChanged();
	}

	public String getInvoicePrintFormCustom()
	{
		return invoicePrintFormCustom != null ? invoicePrintFormCustom : "";
	}

	/**
	 * The old driver is shut down before the address changes, because getDriverInstance looks the
	 * instance up by the current address. Doing it after the assignment would reach the driver for
	 * the new address instead.
	 */
	public void setPrinterAddress(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.address.equals(newValue))
			return;
		
		// den alten Gerätetreiber herunterfahren, aber nur, sofern dieser von keinem anderen Drucker verwendet wird
		DeviceDriver deviceDriver = (DeviceDriver)getDriverInstance();
		if(deviceDriver != null)
		{
			boolean usedByOthers = false;
			// Only active printers are checked for sharing. Outside editions 2 and 3, getActive
			// returns at most one printer.
			List<Printer> activePrinters = getActive();
			for(Printer printer : activePrinters)
			{
				if(printer != this)
				{
					Object driverInstance = printer.getDriverInstance();
					// The buffered-instance lookup can hand several printers the same driver
					// object, so identity (==) is what decides whether the driver is still in use.
					if(driverInstance == deviceDriver)
					{
						usedByOthers = true;
					}
				}
			}
			if(!usedByOthers)
				deviceDriver.shutdown();
		}

		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printerAddress, this.address, newValue);

		this.address = newValue;
		markChanged();
	}

	/**
	 * Unlike setPrinterAddress, this setter does not shut down the driver currently in use.
	 */
	public void setPrinterDriver(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.driver.equals(newValue))
			return;

		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printerDriver, this.driver, newValue);

		this.driver = newValue;
		markChanged();
	}

	public void setName(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.name.equals(newValue))
			return;

		// The new name is passed as the record label, so the protocol entry already shows the
		// renamed printer.
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, newValue, R.string.lbl_name, this.name, newValue);

		this.name = newValue;
		markChanged();
	}

	public void setSignatureQrcodeEnabled(boolean newValue)
	{
		if (this.qrCodeEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_signatureQrcodeEnabled, Utility.getTrueOrFalseLabel(qrCodeEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.qrCodeEnabled = newValue;
		markChanged();
	}

	public String getPrinterAddress()
	{
		return this.address;
	}

	/**
	 * The only setter that writes no protocol entry. It still calls markChanged so the new index
	 * gets saved.
	 */
	public void setSortIndex(int newValue)
	{
		if (this.sortIndex == newValue)
			return;
		this.sortIndex = newValue;
		markChanged();
	}

	/**
	 * Fetches a shared driver instance for this printer's driver type and address. If that throws,
	 * the error is logged and the instance for PrinterDriverModel.NONE with an empty address is
	 * returned. A failing lookup for that fallback is not caught here.
	 */
	public DevicePrinter getDriverInstance()
	{
		DevicePrinter driverInstance = null;
		try
		{
			driverInstance = (DevicePrinter) DeviceDriver.getBufferedInstance(getDriverType(), address);
		}
		catch (Exception e)
		{
			AppLog.errorTagged("Speedy", "Error getting printer driver instance of " + getDriverType().name() + " for printer '" + getLabel()+"'");
			driverInstance = (DevicePrinter) DeviceDriver.getBufferedInstance(
					PrinterDriverModel.NONE, "");
		}
				
		return driverInstance;
	}

	/**
	 * A null status is ignored rather than replaced, so the status field never becomes null.
	 */
	public void setStatus(ObjectStatus newValue)
	{
		if (newValue == null)
			return;
		if (this.status == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_status, this.status.getLabel(), newValue.getLabel());

		this.status = newValue;
		markChanged();
	}

	/**
	 * Matches the stored driver string against each model's address label in enum order and
	 * returns the first hit. An unknown or empty string yields NONE.
	 */
	public PrinterDriverModel getDriverType()
	{
		for (PrinterDriverModel driverModel : PrinterDriverModel.values())
		{
			if (driverModel.getAddressLabel().equals(driver))
				return driverModel;
		}
		return PrinterDriverModel.NONE;
	}

	public void setVoucherCancelationPrintEnabled(boolean newValue)
	{
		if (this.voucherCancelationPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherCancelationPrintEnabled, Utility.getTrueOrFalseLabel(voucherCancelationPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.voucherCancelationPrintEnabled = newValue;
		markChanged();
	}

	public void setVoucherCopyPrintEnabled(boolean newValue)
	{
		if (this.voucherCopyPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherCopyPrintEnabled, Utility.getTrueOrFalseLabel(voucherCopyPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.voucherCopyPrintEnabled = newValue;
		markChanged();
	}

	public int getSortIndex()
	{
		return this.sortIndex;
	}

	/**
	 * Also drops the four parsed keyword lists so that the next getKeywords or getExcludedKeywords
	 * call parses the new text.
	 */
	public void setVoucherKeywordFilter(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.voucherKeywords.equals(newValue))
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherKeywordFilter, this.voucherKeywords, newValue);
		this.voucherKeywords = newValue;
		this.keywords = null;
		this.excludedKeywords = null;
		this.keywordsLower = null;
		this.excludedKeywordsLower = null;
		markChanged();
	}

	public ObjectStatus getStatus()
	{
		return status;
	}

	public void setVoucherPrintEnabled(boolean newValue)
	{
		if (this.voucherPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherPrintEnabled, Utility.getTrueOrFalseLabel(voucherPrintEnabled), Utility.getTrueOrFalseLabel(newValue));
		this.voucherPrintEnabled = newValue;
		markChanged();
	}

	public String getVoucherKeywords()
	{
		return voucherKeywords;
	}

	public void setVoucherPrintForm(PrintFormType newValue)
	{
		if (newValue == null)
			newValue = PrintFormType.NONE;
		if (this.voucherPrintForm == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherPrintForm, this.voucherPrintForm.getLabel(), newValue.getLabel());

		this.voucherPrintForm = newValue;
		markChanged();
	}

	/**
	 * Triggers parsing on first use. The lowercase and original lists come from the same pass, so
	 * their entries line up one for one.
	 */
	public List getExcludedKeywords(boolean toLowerCase)
	{
		if (excludedKeywords == null || excludedKeywordsLower == null)
			parseKeywords();
		return toLowerCase ? this.excludedKeywordsLower : this.excludedKeywords;
	}

	

	public void setVoucherPrintFormCustom(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.voucherPrintFormCustom.equals(newValue))
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printFormCustom, "", "");

		this.voucherPrintFormCustom = newValue;
		markChanged();
	}

	public List getKeywords(boolean toLowerCase)
	{
		if (keywords == null || keywordsLower == null)
			parseKeywords();
		return toLowerCase ? this.keywordsLower : this.keywords;
	}

	/**
	 * Null is ignored, so the sorting is never null and saveToDatabase can call name() on it.
	 */
	public void setVoucherPrintSorting(VoucherSorting newValue)
	{
		if (newValue == null)
			return;
		if (this.voucherPrintSorting == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherPrintSorting, this.voucherPrintSorting.getLabel(), newValue.getLabel());

		this.voucherPrintSorting = newValue;
		markChanged();
	}

	/**
	 * An unset voucher form (NONE) falls back to VOUCHER_ASBOOKED.
	 */
	public PrintFormType getVoucherPrintFormOrDefault()
	{
		return voucherPrintForm == PrintFormType.NONE ? PrintFormType.VOUCHER_ASBOOKED : voucherPrintForm;
	}

	/**
	 * The protocol shows group names rather than raw ids, using joinProductGroupNames for both the
	 * old and the new value.
	 */
	public void setVoucherProductGroups(String newValue)
	{
		if (newValue == null)
			newValue = "";
		if (this.voucherProductGroups.equals(newValue))
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherProductGroupsFilter, joinProductGroupNames(this.voucherProductGroups), joinProductGroupNames(newValue));

		this.voucherProductGroups = newValue;
		markChanged();
	}

	@Override
	public String getDeviceName()
	{
		return name != null ? name : "";
	}

	public String getVoucherPrintFormCustom()
	{
		return voucherPrintFormCustom != null ? voucherPrintFormCustom : "";
	}

	/**
	 * Builds the same comma-joined id format that setVoucherProductGroups accepts. Example: groups
	 * with ids 3 and 7 give "3,7". The string is compared with the current one before anything is
	 * logged.
	 */
	public void setVoucherProductGroupList(List<ProductGroup> productGroups)
	{
		String str = "";
		if (productGroups != null)
		{
			for (ProductGroup productGroup : productGroups)
				str += (str.length() > 0 ? "," : "") + productGroup.getId();
		}
		if (this.voucherProductGroups.equals(str))
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_voucherProductGroupsFilter, joinProductGroupNames(this.voucherProductGroups), joinProductGroupNames(str));

		this.voucherProductGroups = str;
		markChanged();
	}

	@Override
	public boolean isPrinterReady()
	{
		return bidirectionalEnabled;
	}

	public VoucherSorting getVoucherPrintSorting()
	{
		return voucherPrintSorting;
	}

	@Override
	public void setCopies(int newValue)
	{
		if (this.paperWidth == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printerPaperWidth, Integer.toString(paperWidth), Integer.toString(newValue));

		this.paperWidth = newValue;
		markChanged();
	}

	public String getVoucherProductGroups()
	{
		return voucherProductGroups != null ? voucherProductGroups : "";
	}

	@Override
	public int getLineWidth()
	{
		return paperWidth;
	}

	/**
	 * Parses the stored id list back into groups. Example: "3,,x,7" looks up groups 3 and 7,
	 * because empty and non-numeric tokens fail parsing and are skipped. An empty string gives an
	 * empty list, since split returns one empty token.
	 */
	public List getVoucherProductGroupList()
	{
		List list = new ArrayList();
		String tokens[] = voucherProductGroups.split(",");
		for (String currentTokenStr : tokens)
		{
			long id = -1;
			try
			{
				id = Long.parseLong(currentTokenStr);
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			ProductGroup productGroup = ProductGroup.findById(id);
			list.add(productGroup);
		}
		return list;
	}

	@Override
	public int getPrintMode()
	{
		return barcodePrintMode;
	}

	public boolean isDaldaFenPrintEnabled()
	{
		return daldaFenPrintEnabled;
	}

	public boolean isCustomerPrintEnabled()
	{
		return customerPrintEnabled;
	}

	@Override
	public int getCopies()
	{
		return printPause;
	}

	public boolean isCutterEnabled()
	{
		return cutterEnabled;
	}

	/**
	 * Removes the printer from both the table and the cache, then logs the deletion. The driver is
	 * not shut down, and other references to this object stay usable in memory.
	 */
	@Override
	public void release()
	{
		DbOpenHelper.getDB().execSQL("DELETE FROM Printers WHERE PrinterID=" + id);
		synchronized (LOCK)
		{
			cache.remove(this);
		}
		ProtocolEntry.logDeleted(RecordType.PRINTER, id, name);
	}

	public boolean isDepositVoucherPrintEnabled()
	{
		return depositVoucherPrintEnabled;
	}

	@Override
	public String getLabel()
	{
		return getDeviceName();
	}

	public boolean isDrawerEnabled()
	{
		return drawerEnabled;
	}

	public boolean isFooterTextPrintEnabled()
	{
		return footerTextPrintEnabled;
	}

	public boolean isHeaderTextPrintEnabled()
	{
		return headerTextPrintEnabled;
	}

	@Override
	public RecordType getEntityType()
	{
		return RecordType.PRINTER;
	}

	public boolean isInvoiceCopyPrintEnabled()
	{
		return invoiceCopyPrintEnabled;
	}

	@Override
	public long getId()
	{
		return id;
	}

	public boolean isInvoicePrintEnabled()
	{
		return invoicePrintEnabled;
	}

	public boolean isLogoPrintEnabled()
	{
		return logoPrintEnabled;
	}

	public boolean isPaymentsPrintEnabled()
	{
		return paymentsPrintEnabled;
	}

	public boolean isQrCodeEnabled()
	{
		return qrCodeEnabled;
	}

	public boolean isVoucherCancelationPrintEnabled()
	{
		return voucherCancelationPrintEnabled;
	}

	public boolean isVoucherCopyPrintEnabled()
	{
		return voucherCopyPrintEnabled;
	}

	public boolean isVoucherPrintEnabled()

	{
		return voucherPrintEnabled;
	}

	public void setBarcodePrintMode(int newValue)
	{
		if (this.barcodePrintMode == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_barcodePrintMode, Integer.toString(barcodePrintMode), Integer.toString(newValue));

		this.barcodePrintMode = newValue;
		markChanged();

	}
	
	public boolean isBidirectionalEnabled()
	{
		return bidirectionalEnabled;
	}

	public int getPrintPause()
	{
		return printPause;
	}

	public int getBarcodePrintMode()
	{
		return barcodePrintMode;
	}

	public void setBidirectionalEnabled(boolean newValue)
	{
		if (this.bidirectionalEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printerBidirectionalEnabled, Utility.getTrueOrFalseLabel(bidirectionalEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.bidirectionalEnabled = newValue;
		markChanged();

	}

	public void setDaldaFenPrintEnabled(boolean newValue)
	{
		if (this.daldaFenPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_daldaFenPrintEnabled, Utility.getTrueOrFalseLabel(daldaFenPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.daldaFenPrintEnabled = newValue;
		markChanged();

	}

	public void setCustomerPrintEnabled(boolean newValue)
	{
		if (this.customerPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_customerPrintEnabled, Utility.getTrueOrFalseLabel(customerPrintEnabled), Utility.getTrueOrFalseLabel(newValue));

		this.customerPrintEnabled = newValue;
		markChanged();

	}
	
	/**
	 * Rewrites every column of this printer's row in one UPDATE, with booleans as -1 or 0 and
	 * enums by name so fromCursor can read them back. The row must already exist, as created by
	 * create, because an UPDATE with no matching PrinterID changes nothing.
	 */
	@Override
	protected void saveToDatabase()
	{
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE Printers SET ");
			sql.append(" PrinterName=").append(Utility.escapeSql(name));
			sql.append(", SortIndex=").append(sortIndex);
			sql.append(", Status=").append(status.getCode());
			sql.append(", MemoText=").append(Utility.escapeSql(memo));
			sql.append(", PrinterDriver=").append(Utility.escapeSql(driver));
			sql.append(", PrinterAddress=").append(Utility.escapeSql(address));
			sql.append(", PaperWidth=").append(paperWidth);
			sql.append(", InvoicePrintEnabled=").append(invoicePrintEnabled ? "-1" : "0");
			sql.append(", InvoiceCopyPrintEnabled=").append(invoiceCopyPrintEnabled ? "-1" : "0");
			sql.append(", InvoicePrintForm=").append(Utility.escapeSql(invoicePrintForm.getName()));
			sql.append(", InvoicePrintFormCustom=").append(Utility.escapeSql(invoicePrintFormCustom));
			sql.append(", VoucherPrintEnabled=").append(voucherPrintEnabled ? "-1" : "0");
			sql.append(", VoucherCopyPrintEnabled=").append(voucherCopyPrintEnabled ? "-1" : "0");
			sql.append(", VoucherProductGroups=").append(Utility.escapeSql(voucherProductGroups));
			sql.append(", VoucherPrintForm=").append(Utility.escapeSql(voucherPrintForm.getName()));
			sql.append(", VoucherPrintFormCustom=").append(Utility.escapeSql(voucherPrintFormCustom));
			sql.append(", DepositVoucherPrintEnabled=").append(depositVoucherPrintEnabled ? "-1" : "0");
			sql.append(", DaldaFenPrintEnabled=").append(daldaFenPrintEnabled ? "-1" : "0");
			sql.append(", DrawerEnabled=").append(drawerEnabled ? "-1" : "0");
			sql.append(", LogoPrintEnabled=").append(logoPrintEnabled ? "-1" : "0");
			sql.append(", HeaderTextPrintEnabled=").append(headerTextPrintEnabled ? "-1" : "0");
			sql.append(", FooterTextPrintEnabled=").append(footerTextPrintEnabled ? "-1" : "0");
			sql.append(", CustomerPrintEnabled=").append(customerPrintEnabled ? "-1" : "0");
			sql.append(", PaymentsPrintEnabled=").append(paymentsPrintEnabled ? "-1" : "0");
			sql.append(", BidirectionalEnabled=").append(bidirectionalEnabled ? "-1" : "0");
			sql.append(", CutterEnabled=").append(cutterEnabled ? "-1" : "0");
			sql.append(", VoucherCancelationPrintEnabled=").append(voucherCancelationPrintEnabled ? "-1" : "0");
			sql.append(", PrintPause=").append(printPause);
			sql.append(", VoucherPrintSorting=").append(Utility.escapeSql(voucherPrintSorting.name()));
			sql.append(", BarcodePrintMode=").append(barcodePrintMode);
			sql.append(", InvoicePaymentMethods=").append(Utility.escapeSql(invoicePaymentMethods));
			sql.append(", VoucherKeywords=").append(Utility.escapeSql(voucherKeywords));
			sql.append(", QRCodeEnabled=").append(qrCodeEnabled ? "-1" : "0");
			sql.append("  WHERE PrinterID=").append(id);
			DbOpenHelper.getDB().execSQL(sql.toString());
		}
		catch (SQLException e)
		{
			AppLog.errorTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void setCutterEnabled(boolean newValue)
	{
		if (this.cutterEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_printerCutterEnabled, Utility.getTrueOrFalseLabel(cutterEnabled), Utility.getTrueOrFalseLabel(newValue));
		this.cutterEnabled = newValue;
		markChanged();

	}

	public void setDepositVoucherPrintEnabled(boolean newValue)
	{
		if (this.depositVoucherPrintEnabled == newValue)
			return;
		ProtocolEntry.logChangeWithResource(RecordType.PRINTER, id, name, R.string.lbl_depositVoucherPrintEnabled, Utility.getTrueOrFalseLabel(depositVoucherPrintEnabled), Utility.getTrueOrFalseLabel(newValue));
		this.depositVoucherPrintEnabled = newValue;
		markChanged();

	}

}
