/*
 * Keeps customer records from the Customers table in a static in-memory list that is loaded on
 * first lookup and guarded by lockChr. Lookups return a shared placeholder with id -1 instead of
 * null when nothing matches. Each setter ignores unchanged values, writes the old and new value to
 * the protocol and then calls markChanged. saveToDatabase writes every column back with one UPDATE
 * keyed by CustomerID, so the row must already exist, as create inserts it. Two comparators order
 * customers by group, display mode, rating or name.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;
import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.joda.time.DateTime;

public class Customer extends ChangeTrackedEntity {

	/**
	 * Read order that fromCursor depends on by position, for example index 9 is CustomerGroupID
	 * and index 11 is ChangedDateTimeUTC. Only the columns wrapped in IFNULL come back as '' or 0
	 * when NULL, so the fields read from the other text columns can hold null; this is why most
	 * getters map null to "".
	 */
	public static String[] columns = new String[] { "CustomerID", "IFNULL(CustomerName,'')", "IFNULL(CustomerAddress,'')", "IFNULL(SortIndex,0)", "Status", "IFNULL(MemoText,'')", "IFNULL(CustomerImagePath,'')", "DiscountID", "IFNULL(CustomerNumber,'')", "CustomerGroupID", "CustomerDefault",
			"ChangedDateTimeUTC", "IsChangedLocally", "CustomerTitle", "CustomerAcademicTitle", "CustomerName2", "PostalCode", "City", "Country", "PhoneNumberPrivate", "PhoneNumberOffice",
			"PhoneNumberMobile", "Email", "Homepage", "TaxNumber", "Birthday", "Rating", "InvoiceText", "NewsletterType", "Cashback", "PaymentMethods", "Cashboxes", "CustomerTaxMode" };


	// ---------------------------------------------------------------------- 
	// Class methods and attributes 
	// ---------------------------------------------------------------------- 
	private static List<Customer> cache = new ArrayList<>();
	/**
	 * Set only after ensureLoaded has read every row; while false, the next lookup rebuilds the
	 * cache from the database.
	 */
	private static boolean loaded = false;
	private static final Object lockChr = new Object();

	/**
	 * Shared placeholder returned by create for an id of 0 or less and by failed lookups; callers
	 * compare its id of -1 instead of checking for null.
	 */
	private static Customer empty = new Customer(-1);


	/**
	 * flushPending runs before the lock is taken, so it still sees the cached objects; the list is
	 * then emptied and marked unloaded, so the next lookup reloads from the database.
	 */
	public static void clearCache() {
		flushPending();
		synchronized (lockChr) {
			cache.clear();
			loaded = false;
		}
	}

	/**
	 * Picks the next free id and sort index inside the configured number range and inserts the row
	 * through create. Example: a highest CustomerID of 1005 and a highest SortIndex of 40 in the
	 * range give id 1006 and sort index 50. With no rows in the range, MAX is NULL, which
	 * Android's Cursor reads as 0, so the id becomes NUMBER_RANGE_MIN_ID and the sort index stays
	 * 10.
	 */
	public static Customer createNew() {
		long id = 1;
		int sortIndex = 10;

		String[] selectionCols = new String[] { "MAX(CustomerID)", "MAX(SortIndex)" };
		SQLiteDatabase db = DbOpenHelper.getDB();
		Cursor cursor = db.query("Customers", selectionCols, "CustomerID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND CustomerID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong(), null, null, null, null, "1");
		if (cursor.moveToFirst()) {
			if (cursor.getLong(0) == 0) {
				id = Setting.NUMBER_RANGE_MIN_ID.getLong();
			} else {
				id = cursor.getLong(0) + 1;
				sortIndex = cursor.getInt(1) + 10;
			}
		}
		cursor.close();

		return Customer.create(id, "", sortIndex);
	}

	/**
	 * Inserts a row holding only id, name and sort index, so every other column takes the table's
	 * default until the first save; the object is added to the cache and marked changed so that
	 * its fields are written later.
	 */
	public static Customer create(long id, String name, int sortIndex) {

		if (id <= 0)
			return empty;

		ContentValues insertValues = new ContentValues();
		insertValues.put("CustomerID", id);
		insertValues.put("CustomerName", name);
		insertValues.put("SortIndex", sortIndex);

		DbOpenHelper.getDB().insert("Customers", null, insertValues);

		Customer customer = new Customer(id);
		customer.name = name == null ? "" : name;
		customer.sortIndex = sortIndex;
		customer.markChanged();

		cache.add(customer);

		ProtocolEntry.logCreated(RecordType.CUSTOMER, id, customer.name);
		return customer;
	}

	/**
	 * Maps one row in the order of columns; the change columns 11 and 12 are read last and passed
	 * into the inherited state as one ChangeState of status code and UTC timestamp.
	 */
	private static Customer fromCursor(Cursor cursor) {

		Customer customer = new Customer(cursor.getLong(0));

		customer.name = cursor.getString(1);
		customer.street = cursor.getString(2);
		customer.sortIndex = cursor.getInt(3);
		customer.status = ObjectStatus.fromCode(cursor.getInt(4));
		customer.memoText = cursor.getString(5);
		customer.imagePath = cursor.getString(6);
		customer.discountId = cursor.getLong(7);
		customer.customerNumber = cursor.getString(8);
		customer.numberLines = null;
		customer.customerGroupId = cursor.getLong(9);
		customer.isDefault = cursor.getInt(10) != 0;

		customer.title = cursor.getString(13);
		customer.academicTitle = cursor.getString(14);
		customer.name2 = cursor.getString(15);
		customer.postalCode = cursor.getString(16);
		customer.city = cursor.getString(17);
		customer.country = cursor.getString(18);
		customer.phonePrivate = cursor.getString(19);
		customer.phoneOffice = cursor.getString(20);
		customer.phoneMobile = cursor.getString(21);
		customer.email = cursor.getString(22);
		customer.homepage = cursor.getString(23);
		customer.taxNumber = cursor.getString(24);
		customer.birthday = Utility.parseUtcDateTimeOptional(cursor.getString(25), true);
		customer.rating = cursor.getInt(26);
		customer.invoiceText = cursor.getString(27);
		customer.newsletterType = cursor.getInt(28);
		customer.cashback = cursor.getInt(29) != 0;
		customer.paymentMethods = cursor.getString(30);
		customer.cashboxes = cursor.getString(31);
		customer.taxMode = cursor.getInt(32);

		// Change timestamp
		ChangeState state = new ChangeState(cursor.getInt(12), Utility.parseUtcDateTime(cursor.getString(11)));
		customer.state.set(state);

		return customer;
	}

	/**
	 * Linear scan of the cache that also returns customers with status DELETED; an unknown id
	 * gives the placeholder.
	 */
	public static Customer findById(long id) {
		ensureLoaded();
		for (Customer customer : cache) {
			if (customer.id == id)
				return customer;
		}
		return empty;
	}

	/**
	 * Returns the first cached customer flagged as default; setDefault(true) clears the flag on
	 * every other cached customer, so normally at most one matches.
	 */
	public static Customer findDefault() {
		ensureLoaded();
		for (Customer customer : cache) {
			if (customer.isDefault)
				return customer;
		}
		return empty;
	}

	public static List getAll() {
		return getAllFiltered(false);
	}

	/**
	 * Builds a new list on each call in cache order, which is the order the unsorted query
	 * returned, so callers sort with one of the comparators. Deleted customers are left out unless
	 * includeDeletedElements is true.
	 */
	public static List getAllFiltered(boolean includeDeletedElements) {
		ensureLoaded();
		List filteredList = new ArrayList();
		for (Customer customer : cache) {
			if (includeDeletedElements || customer.getStatus() != ObjectStatus.DELETED) {
				filteredList.add(customer);
			}
		}
		return filteredList;
	}

	/**
	 * An EDITION feature level of exactly 3 caps the count at 100; any other level gives no
	 * practical limit.
	 */
	public static int getMaxCount() {
		if (LicenseManager.getFeatureLevel(LicenseManager.Feature.EDITION) == 3) {
			return 100;
		} else {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Removes every row at once, unlike delete, which only marks one customer; clearing the cache
	 * and the loaded flag under the lock makes the next lookup start from the now empty table.
	 */
	public static void deleteAll() {
		synchronized (lockChr) {
			DbOpenHelper.getDB().execSQL("DELETE FROM Customers");
			cache.clear();
			loaded = false;
		}
		ProtocolEntry.insert3(RecordType.CUSTOMER, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
	}

	/**
	 * The nested clearCache call takes lockChr again, which works because Java monitors are
	 * reentrant; the whole reload therefore runs under one lock, and loaded turns true only after
	 * the cursor is closed.
	 */
	private static void ensureLoaded() {
		synchronized (lockChr) {
			if (!loaded) {
				clearCache();

				Cursor cursor = DbOpenHelper.getDB().query("Customers", columns, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {

						Customer customer = fromCursor(cursor);
						cache.add(customer);

						cursor.moveToNext();
					}
				}
				cursor.close();

				loaded = true;
			}
		}
	}

	/**
	 * isCashboxMatch stores its result per customer against the cashbox name read at that time, so
	 * this must run after that name changes, or cached answers stay stale.
	 */
	public static void resetCashboxCache() {
		synchronized (lockChr) {
			for (Customer customer: cache) {
				customer.cashboxMatchCache = null;
			}
		}
	}

	/**
	 * Orders by customer group first, then within a group by the group's display mode; sortMode is
	 * not read by compare.
	 */
	public static class GroupSortComparator implements Comparator<Customer> {
		int sortMode = 0;

		@Override
		public int compare(Customer customer1, Customer customer2) {
			return compareByGroupAndSortIndex(customer1, customer2);
		}

		/**
		 * Example: with groups of sort index 1 and 2, every customer of the first group comes
		 * before any of the second. Groups with equal sort index fall back to group id so the
		 * order stays stable. Within a group, mode 2 orders by display name, 5 by customer number,
		 * 4 by rating highest first then name, 0 by sort index then customer id, and any other
		 * mode by display name.
		 */
		public int compareByGroupAndSortIndex(Customer c1, Customer c2) {
			if (c1.getCustomerGroupId() != c2.getCustomerGroupId()) {
				if (c1.getCustomerGroup().getSortIndex() < c2.getCustomerGroup().getSortIndex())
					return -1;
				if (c1.getCustomerGroup().getSortIndex() > c2.getCustomerGroup().getSortIndex())
					return 1;
				AppLog.debugTagged("Speedy", "SortByCustomerGroupAndSortIndex: fallback sort by customerGroupID for " + c1.getLabel() + " --- " + c2.getLabel());
				return new Long(c1.getCustomerGroupId()).compareTo(c2.getCustomerGroupId());
			} else {
				// within the same customer group
				int customerDisplayMode = c1.getCustomerGroup().getDisplayMode();
				switch (customerDisplayMode) {
				case 2:
					return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());

				case 5:
					return c1.getCustomerNumber().compareToIgnoreCase(c2.getCustomerNumber());

				case 4:
					// Reversed comparison so that, for example, rating 5 sorts before rating 3.
					if (c1.getRating() > c2.getRating())
						return -1;
					if (c1.getRating() < c2.getRating())
						return 1;
					return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());

				case 0:
					if (c1.getSortIndex() < c2.getSortIndex())
						return -1;
					if (c1.getSortIndex() > c2.getSortIndex())
						return 1;
					AppLog.debugTagged("Speedy", "SortByCustomerGroupAndSortIndex: fallback sort by customerID " + c1.getLabel() + " --- " + c2.getLabel());
					return new Long(c1.getId()).compareTo(c2.getId());

				default:
					return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
				}
			}
		}

	}



	/**
	 * Orders by rating highest first; equal ratings fall back to a case-insensitive display name
	 * comparison.
	 */
	public static class RatingComparator implements Comparator<Customer> {

		@Override
		public int compare(Customer customer1, Customer customer2) {
			return compareByRatingAndName(customer1, customer2);
		}

		public int compareByRatingAndName(Customer c1, Customer c2) {
			if (c1.getRating() > c2.getRating()) return -1;
			if (c1.getRating() < c2.getRating()) return 1;
			return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
		}

	}


	// ---------------------------------------------------------------------- 
	// Attributes of Customer 
	// ---------------------------------------------------------------------- 
	private long id = -1;
	private String name = "";
	private String street = "";
	private int sortIndex = 0;
	private ObjectStatus status = ObjectStatus.ACTIVE;
	private String memoText = "";
	private String imagePath = "";
	/**
	 * -1 means no own discount, and getEffectiveDiscount then uses the group's discount.
	 */
	private long discountId = -1;
	private String customerNumber = "";
	/**
	 * Lazily split copy of customerNumber; reset to null whenever the number changes so
	 * getNumberLines rebuilds it.
	 */
	private String[] numberLines = null;
	private long customerGroupId = -1;
	private boolean isDefault = false;
	private String title = "";
	private String academicTitle = "";
	private String name2 = "";
	private String postalCode = "";
	private String city = "";
	private String country = "";
	private String phonePrivate = "";
	private String phoneOffice = "";
	private String phoneMobile = "";
	private String email = "";
	private String homepage = "";
	private String taxNumber = "";
	private DateTime birthday = null;
	private int rating = 0;
	private String invoiceText = "";
	private int newsletterType = 0;
	private boolean cashback = false;
	private String paymentMethods = "";
	private String cashboxes = "";
	/**
	 * Memoized result of isCashboxMatch; null means not computed yet, and setCashboxes or
	 * resetCashboxCache reset it.
	 */
	private Boolean cashboxMatchCache = null;
	private int taxMode = 0;


	public Customer(long pId) {
		this.id = pId;
	}



	// ---------------------------------------------------------------------- 
	// Setters of Customer 
	// ---------------------------------------------------------------------- 
	public void setBirthday(DateTime pBirthday) {
		// Two nulls count as equal, and two dates count as equal when isEqual sees the same
		// instant, so neither writes a protocol entry.
		if (pBirthday == null && birthday == null) return;
		if (pBirthday != null && birthday != null && birthday.isEqual(pBirthday)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_birthday, Utility.formatDateTime(birthday, Utility.DATE_FORMAT_DOTTED), Utility.formatDateTime(pBirthday, Utility.DATE_FORMAT_DOTTED));
		this.birthday = pBirthday;
		markChanged();
	}

	public void setCashback(boolean pCashback) {
		if (this.cashback == pCashback) return;
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_cashback, Utility.getTrueOrFalseLabel(cashback), Utility.getTrueOrFalseLabel(pCashback));
		this.cashback = pCashback;
		markChanged();
	}

	public void setCashboxes(String pCashboxes) {
		// A null loaded from the database is treated as empty, so clearing an empty value logs
		// nothing.
		if (this.cashboxes == null) this.cashboxes = "";
		if (pCashboxes == null) pCashboxes = "";
		if (this.cashboxes.equals(pCashboxes)) return;

		// The list is kept as one cashbox name per line and logged joined with commas; the
		// memoized match is reset because it depends on this list.
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_cashboxes, this.cashboxes.replace("\n", ", "), pCashboxes.replace("\n", ", "));
		this.cashboxes = pCashboxes;
		cashboxMatchCache = null;
		markChanged();
	}

	public void setCity(String pCity) {
		if (pCity == null) pCity = "";
		if (getCity().equals(pCity)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_city, this.city, pCity);
		this.city = pCity;
		markChanged();
	}

	public void setCountry(String pCountry) {
		if (pCountry == null) pCountry = "";
		if (getCountry().equals(pCountry)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_country, this.country, pCountry);
		this.country = pCountry;
		markChanged();
	}

	public void setAcademicTitle(String pAcademicTitle) {
		if (pAcademicTitle == null) pAcademicTitle = "";
		if (getAcademicTitle().equals(pAcademicTitle)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerAcademicTitle, academicTitle, pAcademicTitle);
		this.academicTitle = pAcademicTitle;
		markChanged();
	}


	/**
	 * Setting true clears the flag on every cached customer through the same method, which marks
	 * each one whose flag was set as changed, so the old default is saved too. Setting false
	 * touches only this customer, and neither case writes a protocol entry.
	 */
	public void setDefault(boolean pIsDefault) {
		if (isDefault == pIsDefault) return;
		if (pIsDefault) {
			ensureLoaded();
			for (Customer customer : cache) {
				customer.setDefault(false);
			}
		}
		this.isDefault = pIsDefault;
		markChanged();
	}

	public void setCustomerGroupId(long pCustomerGroupId) {
		if (this.customerGroupId == pCustomerGroupId) return;
		// The protocol shows group names looked up by id rather than the raw ids.
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerGroup, CustomerGroup.findById(customerGroupId).getName(), CustomerGroup.findById(pCustomerGroupId).getName());
		this.customerGroupId = pCustomerGroupId;
		markChanged();
	}

	public void setImagePath(String pImagePath) {
		if (pImagePath == null) pImagePath = "";
		if (this.imagePath.equals(pImagePath)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_image, this.imagePath, pImagePath);
		this.imagePath = pImagePath;
		markChanged();
	}

	public void setName(String pName) {
		if (pName == null) pName = "";
		if (this.name.equals(pName)) return;

		// Unlike the other setters, the entry is recorded under the new name.
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, pName, R.string.lbl_name, name, pName);
		this.name = pName;
		markChanged();
	}

	public void setName2(String pName2) {
		if (pName2 == null) pName2 = "";
		if (getName2().equals(pName2)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerName2, name2, pName2);
		this.name2 = pName2;
		markChanged();
	}

	public void setCustomerNumber(String pCustomerNumber) {
		if (pCustomerNumber == null) pCustomerNumber = "";
		if (this.customerNumber.equals(pCustomerNumber)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerNumber, customerNumber, pCustomerNumber);
		this.customerNumber = pCustomerNumber;
		// Cleared so the next getNumberLines splits the new number.
		this.numberLines = null;
		markChanged();
	}

	public void setStreet(String pStreet) {
		if (pStreet == null) pStreet = "";
		if (this.street.equals(pStreet)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_street, street, pStreet);
		this.street = pStreet;
		markChanged();
	}

	public void setTitle(String pTitle) {
		if (pTitle == null) pTitle = "";
		if (getTitle().equals(pTitle)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerTitle, title, pTitle);
		this.title = pTitle;
		markChanged();
	}

	public void setDiscountId(long pDiscountId) {
		if (this.discountId == pDiscountId) return;

		// Logged as discount texts, for example the old discount's text and then the new one's.
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_discount, Discount.findById(discountId).getText(), Discount.findById(pDiscountId).getText());
		this.discountId = pDiscountId;
		markChanged();
	}

	public void setEmail(String pEMail) {
		if (pEMail == null) pEMail = "";
		if (getEmail().equals(pEMail)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_emailAddress, email, pEMail);
		this.email = pEMail;
		markChanged();
	}

	public void setHomepage(String pHomepage) {
		if (pHomepage == null) pHomepage = "";
		if (getHomepage().equals(pHomepage)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_homepage, homepage, pHomepage);
		this.homepage = pHomepage;
		markChanged();
	}

	public void setInvoiceText(String pInvoiceText) {
		if (pInvoiceText == null) pInvoiceText = "";
		if (getInvoiceText().equals(pInvoiceText)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerInvoiceText, invoiceText, pInvoiceText);
		this.invoiceText = pInvoiceText;
		markChanged();
	}

	public void setNewsletterType(int pNewsletterType) {
		if (this.newsletterType == pNewsletterType) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_customerNewsletter, Integer.toString(this.newsletterType), Integer.toString(pNewsletterType));
		this.newsletterType = pNewsletterType;
		markChanged();
	}

	public void setMemoText(String pMemoText) {
		if (pMemoText == null) pMemoText = "";
		if (this.memoText.equals(pMemoText)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_memoText, memoText, pMemoText);
		this.memoText = pMemoText;
		markChanged();
	}

	public void setRating(int pRating) {
		if (this.rating == pRating) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_rating, Integer.toString(this.rating), Integer.toString(pRating));
		this.rating = pRating;
		markChanged();
	}

	public void setPaymentMethods(String pPaymentMethods) {
		if (pPaymentMethods == null) pPaymentMethods = "";
		if (pPaymentMethods.equals(this.paymentMethods)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_paymentMethods, paymentMethods, pPaymentMethods);
		this.paymentMethods = pPaymentMethods;
		markChanged();
	}

	/**
	 * Joins labels with ';' in list order, for example methods labelled Cash and Card give
	 * "Cash;Card"; an empty list stores "" through setPaymentMethods.
	 */
	public void setPaymentMethodList(List pPaymentMethodList) {
		String pmStr = "";

		Iterator methodIterator = pPaymentMethodList.iterator();
		while (methodIterator.hasNext()) {
			PaymentMethod paymentMethod = (PaymentMethod) methodIterator.next();
			if (pmStr.length() > 0) {
				pmStr += ";";
			}
			pmStr += paymentMethod.getLabel();
		}
		setPaymentMethods(pmStr);
	}

	public void setPhoneOffice(String pPhoneOffice) {
		if (pPhoneOffice == null) pPhoneOffice = "";
		if (getPhoneOffice().equals(pPhoneOffice)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_phoneNumberOffice, phoneOffice, pPhoneOffice);
		this.phoneOffice = pPhoneOffice;
		markChanged();
	}

	public void setPhonePrivate(String pPhonePrivate) {
		if (pPhonePrivate == null) pPhonePrivate = "";
		if (getPhonePrivate().equals(pPhonePrivate)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_phoneNumberPrivate, phonePrivate, pPhonePrivate);
		this.phonePrivate = pPhonePrivate;
		markChanged();
	}

	public void setPhoneMobile(String pPhoneMobile) {
		if (pPhoneMobile == null) pPhoneMobile = "";
		if (getPhoneMobile().equals(pPhoneMobile)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_phoneNumberMobile, phoneMobile, pPhoneMobile);
		this.phoneMobile = pPhoneMobile;
		markChanged();
	}

	public void setPostalCode(String pPostalCode) {
		if (pPostalCode == null) pPostalCode = "";
		if (getPostalCode().equals(pPostalCode)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_postalCode, postalCode, pPostalCode);
		this.postalCode = pPostalCode;
		markChanged();
	}

	/**
	 * Only marks the change; reordering writes no protocol entry.
	 */
	public void setSortIndex(int pSortIndex) {
		if (this.sortIndex == pSortIndex) return;
		this.sortIndex = pSortIndex;
		markChanged();
	}

	public void setStatus(ObjectStatus pStatus) {
		// A null status is ignored and leaves the current one in place.
		if (pStatus == null) return;
		if (this.status == pStatus) return;
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_status, status.getLabel(), pStatus.getLabel());
		this.status = pStatus;
		markChanged();
	}

	public void setTaxNumber(String pTaxNumber) {
		if (pTaxNumber == null) pTaxNumber = "";
		if (getTaxNumber().equals(pTaxNumber)) return;

		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_taxNumber, taxNumber, pTaxNumber);
		this.taxNumber = pTaxNumber;
		markChanged();
	}

	public void setTaxMode(int pTaxMode) {
		if (this.taxMode == pTaxMode) return;
		ProtocolEntry.logChangeWithResource(RecordType.CUSTOMER, this.id, name, R.string.lbl_taxAlternativeHandling, String.valueOf(taxMode), String.valueOf(pTaxMode));
		this.taxMode = pTaxMode;
		markChanged();
	}

	/**
	 * Marks the record deleted instead of removing the row, so it still turns up in findById and
	 * getAllFiltered(true); the default flag is cleared so findDefault skips it. The protocol gets
	 * a deletion entry instead of a status change.
	 */
	public void delete() {
		if (this.status == ObjectStatus.DELETED) return;
		ProtocolEntry.logDeleted(RecordType.CUSTOMER, this.id, name);
		this.status = ObjectStatus.DELETED;
		this.isDefault = false;
		markChanged();
	}

	/**
	 * createNew inserts a new row with the next free id; the fields are then copied directly,
	 * bypassing the setters, so only the copy entry is logged. The sort index becomes the source's
	 * plus one, while the default flag and cashbox match cache keep their starting values.
	 */
	public Customer copy() {
		ProtocolEntry.logCopied(RecordType.CUSTOMER, getId(), getLabel());
		Customer copy = Customer.createNew();
		copy.name = this.name;
		copy.street = this.street;
		copy.sortIndex = this.sortIndex + 1;
		copy.status = this.status;
		copy.memoText = this.memoText;
		copy.imagePath = this.imagePath;
		copy.discountId = this.discountId;
		copy.customerNumber = this.customerNumber;
		copy.customerGroupId = this.customerGroupId;
		copy.title = this.title;
		copy.academicTitle = this.academicTitle;
		copy.name2 = this.name2;
		copy.postalCode = this.postalCode;
		copy.city = this.city;
		copy.country = this.country;
		copy.phonePrivate = this.phonePrivate;
		copy.phoneOffice = this.phoneOffice;
		copy.phoneMobile = this.phoneMobile;
		copy.email = this.email;
		copy.homepage = this.homepage;
		copy.taxNumber = this.taxNumber;
		copy.birthday = this.birthday;
		copy.rating = this.rating;
		copy.invoiceText = this.invoiceText;
		copy.newsletterType = this.newsletterType;
		copy.cashback = this.cashback;
		copy.paymentMethods = this.paymentMethods;
		copy.cashboxes = this.cashboxes;
		copy.taxMode = this.taxMode;
		copy.markChanged();
		return copy;
	}


	// ---------------------------------------------------------------------- 
	// Getters of Customer 
	// ---------------------------------------------------------------------- 
	public DateTime getBirthday() {
		return birthday;
	}

	public boolean isCashback() {
		return cashback;
	}

	public String getCashboxes() {
		return cashboxes == null ? "" : cashboxes;
	}

	public String getCity() {
		return city == null ? "" : city;
	}

	public String getCountry() {
		return country == null ? "" : country;
	}

	public String getAcademicTitle() {
		return academicTitle == null ? "" : academicTitle;
	}

	public CustomerGroup getCustomerGroup() {
		return CustomerGroup.findById(this.customerGroupId);
	}

	public long getCustomerGroupId() {
		return customerGroupId;
	}

	public String getImagePath() {
		return imagePath == null ? "" : imagePath;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public String getName2() {
		return name2 == null ? "" : name2;
	}

	public String getCustomerNumber() {
		return customerNumber == null ? "" : customerNumber;
	}

	public String getStreet() {
		return street == null ? "" : street;
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public Discount getDiscount() {
		return Discount.findById(discountId);
	}

	// Falls back to the discount of the customer group if no own discount is set
	public Discount getEffectiveDiscount() {
		if (getDiscountId() == -1) {
			return getCustomerGroup().getDiscount();
		}
		return getDiscount();
	}

	public long getDiscountId() {
		return discountId;
	}

	public String getEmail() {
		return email == null ? "" : email;
	}

	public String getHomepage() {
		return homepage == null ? "" : homepage;
	}

	public String getInvoiceText() {
		return invoiceText == null ? "" : invoiceText;
	}

	public int getNewsletterType() {
		return newsletterType;
	}

	public String getMemoText() {
		return memoText == null ? "" : memoText;
	}

	public List getPaymentMethodList() {
		List pamentMethodList = new ArrayList();
		// An empty or null stored string gives an empty list.
		if (paymentMethods == null || paymentMethods.length() == 0) return pamentMethodList; // return empty list

		// Each stored label is matched after trimming against every method's label; labels with no
		// match are dropped, and a label shared by several methods adds each of them, in the order
		// of the stored string.
		List pmList = PaymentMethod.getAll(false, true, false);
		String[] names = paymentMethods.split(";");
		for (int i = 0; i < names.length; i++) {
			Iterator pmIterator = pmList.iterator();
			while (pmIterator.hasNext()) {
				PaymentMethod pm = (PaymentMethod) pmIterator.next();
				if (pm.getLabel().trim().equals(names[i].trim())) {
					pamentMethodList.add(pm);
				}
			}
		}
		return pamentMethodList;
	}

	public String getPaymentMethods() {
		return paymentMethods;
	}

	@Override
	public RecordType getEntityType() {
		return RecordType.CUSTOMER;
	}

	/**
	 * Mode 2 puts name2 first and separates with ", "; the default joins with a space. The
	 * separator appears only when both parts are non-empty, for example name "North" and name2
	 * "Shop" give "Shop, North" or "North Shop".
	 */
	public String getDisplayName() {
		int customerDisplayMode = this.getCustomerGroup().getDisplayMode();
		switch (customerDisplayMode) {

		case 2:
			return getName2() + ((getName().length() > 0 && getName2().length() > 0) ? ", " : "") + getName();

		default:
			return getName() + ((getName().length() > 0 && getName2().length() > 0) ? " " : "") + getName2();
		}
	}

	public String getPhoneMobile() {
		return phoneMobile == null ? "" : phoneMobile;
	}

	public String getPhoneOffice() {
		return phoneOffice == null ? "" : phoneOffice;
	}

	@Override
	public long getId() {
		return id;
	}

	/**
	 * Uses the raw fields, so entries read from columns without IFNULL, such as name2, city or
	 * country, can be null.
	 */
	@Override
	public String[] getLabels() {
		return new String[] { name, name2, customerNumber, street, city, country, memoText, getCustomerGroup().getLabel() };
	}

	@Override
	public String getLabel() {
		// Same result as the default branch of getDisplayName, independent of the group's display
		// mode.
		return getName() + ((getName().length() > 0 && getName2().length() > 0) ? " " : "") + getName2();
	}

	public String getPhonePrivate() {
		return phonePrivate == null ? "" : phonePrivate;
	}

	public String getPostalCode() {
		return postalCode == null ? "" : postalCode;
	}

	public int getRating() {
		return rating;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public ObjectStatus getStatus() {
		return status;
	}

	public String getTaxNumber() {
		return taxNumber == null ? "" : taxNumber;
	}

	public int getTaxMode() {
		return taxMode;
	}

	/**
	 * Splits the trimmed number into lines once, for example "100\n200*" gives ["100", "200*"];
	 * returns null while the number is empty.
	 */
	public String[] getNumberLines() {
		if (customerNumber != null && customerNumber.length() > 0 && numberLines == null) {
			numberLines = customerNumber.trim().split("\n");
		}
		return numberLines;
	}

	/**
	 * An empty search never matches. A line containing '*' is a wildcard pattern; any other line
	 * matches when it starts with the search text ignoring case, for example line "A100" matches
	 * "a1" but not "a1000".
	 */
	public boolean matchesSearch(String searchStr) {
		if (searchStr == null || searchStr.length() == 0) {
			return false;
		}

		String[] sl = getNumberLines();
		if (sl != null && sl.length != 0) {
			for (String s : sl) {
				if (s.contains("*")) {
					if (Utility.wildcardMatch(searchStr, s)) {
						return true;
					}
				} else if (s.regionMatches(true, 0, searchStr, 0, searchStr.length())) {
					return true;
				}
			}
		}
		return false;

	}

	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * An empty cashbox list matches every cashbox. Otherwise each trimmed line is compared with
	 * the trimmed CASHBOX_NAME setting, and the answer is kept until setCashboxes or
	 * resetCashboxCache clears it.
	 */
	public boolean isCashboxMatch() {
		if (cashboxMatchCache != null) {
			return cashboxMatchCache;
		} else {
			if (cashboxes == null || cashboxes.trim().length() == 0) {
				cashboxMatchCache = true;
				return true;
			} else {
				String[] cashboxList = cashboxes.split("\n");
				String currentCashbox = Setting.CASHBOX_NAME.getValue().trim();
				cashboxMatchCache = false;
				for (int i = 0; i < cashboxList.length; i++) {
					if (cashboxList[i].trim().equals(currentCashbox)) {
						cashboxMatchCache = true;
					}
				}
				return cashboxMatchCache;
			}
		}
	}


	@Override
	protected void saveToDatabase() {
		try {
			// One snapshot of the state, so the timestamp and status code written come from the
			// same ChangeState.
			ChangeState localState = state.get();

			StringBuilder updateCmd = new StringBuilder();
			updateCmd.append("UPDATE Customers SET");
			// Text values go through escapeSql and are appended without added quotes, while the
			// two date values below are wrapped in quotes here.
			updateCmd.append("  CustomerName=").append(Utility.escapeSql(getName()));
			updateCmd.append(", CustomerAddress=").append(Utility.escapeSql(getStreet()));
			updateCmd.append(", SortIndex=").append(sortIndex);
			updateCmd.append(", Status=").append(status.getCode());
			updateCmd.append(", MemoText=").append(Utility.escapeSql(getMemoText()));
			updateCmd.append(", CustomerImagePath=").append(Utility.escapeSql(getImagePath()));
			updateCmd.append(", DiscountID=").append(discountId);
			updateCmd.append(", CustomerNumber=").append(Utility.escapeSql(getCustomerNumber()));
			updateCmd.append(", CustomerGroupID=").append(customerGroupId);
			// Booleans are stored as -1 or 0; fromCursor treats any non-zero value as true.
			updateCmd.append(", CustomerDefault=").append(isDefault ? "-1" : "0");
			updateCmd.append(", ChangedDateTimeUTC='").append(Utility.formatUtcDateTime(localState.timestamp)).append("'");
			updateCmd.append(", IsChangedLocally=").append(localState.statusCode);
			updateCmd.append(", CustomerTitle=").append(Utility.escapeSql(getTitle()));
			updateCmd.append(", CustomerAcademicTitle=").append(Utility.escapeSql(getAcademicTitle()));
			updateCmd.append(", CustomerName2=").append(Utility.escapeSql(getName2()));
			updateCmd.append(", PostalCode=").append(Utility.escapeSql(getPostalCode()));
			updateCmd.append(", City=").append(Utility.escapeSql(getCity()));
			updateCmd.append(", Country=").append(Utility.escapeSql(getCountry()));
			updateCmd.append(", PhoneNumberPrivate=").append(Utility.escapeSql(getPhonePrivate()));
			updateCmd.append(", PhoneNumberOffice=").append(Utility.escapeSql(getPhoneOffice()));
			updateCmd.append(", PhoneNumberMobile=").append(Utility.escapeSql(getPhoneMobile()));
			updateCmd.append(", Email=").append(Utility.escapeSql(getEmail()));
			updateCmd.append(", Homepage=").append(Utility.escapeSql(getHomepage()));
			updateCmd.append(", TaxNumber=").append(Utility.escapeSql(getTaxNumber()));
			updateCmd.append(", Birthday='").append(Utility.formatDateUtc(getBirthday())).append("'");
			updateCmd.append(", Rating=").append(rating);
			updateCmd.append(", InvoiceText=").append(Utility.escapeSql(getInvoiceText()));
			updateCmd.append(", NewsletterType=").append(newsletterType);
			updateCmd.append(", Cashback=").append(cashback ? "-1" : "0");
			updateCmd.append(", PaymentMethods=").append(Utility.escapeSql(paymentMethods));
			updateCmd.append(", Cashboxes=").append(Utility.escapeSql(getCashboxes()));
			updateCmd.append(", CustomerTaxMode=").append(taxMode);
			// Only updates the existing row; an id with no row changes nothing, which is why
			// create inserts the row first.
			updateCmd.append("  WHERE CustomerID=").append(id);

			DbOpenHelper.getDB().execSQL(updateCmd.toString());

		} catch (SQLException e) {
			// Failures are logged and swallowed, so the caller is not told that the row was not
			// written.
			AppLog.errorTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage());
			e.printStackTrace();
		}
	}

}
