/*
 * Manages product groups: a static cache of ProductGroups rows that is loaded once behind lock and
 * reloaded after clearCache or deleteAll. Groups form a tree through parentProductGroupId, and a
 * DELETED status hides them from most lists without removing the row. Each setter does nothing
 * when the value is unchanged. Otherwise it writes a protocol entry where it calls one, updates
 * the field and calls markChanged. That override also refreshes the caches of products in the
 * group. saveToDatabase writes every field with an UPDATE, so a row must first be inserted by
 * create. Visibility per cashbox is computed lazily from a newline-separated list and kept until
 * invalidated.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ObjectStatus;
import app.util.Utility;

import com.brideto.cashbox.samposone.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Entität für Warengruppen
 *
 */
public class ProductGroup extends ChangeTrackedEntity {
	/**
	 * IFNULL turns NULL columns into defaults such as '' or -1, so fromCursor can read them
	 * without null checks. The index comments must match the reads in fromCursor.
	 */
	private final static String[] columns = { 
		"ProductGroupID",	// 0
		"IFNULL(ProductGroupName,'')",	// 1
		"IFNULL(ProductGroupText,'')",	// 2
		"IFNULL(BgColor,'')",	// 3
		"IFNULL(TextColor,'')",	// 4
		"IFNULL(SortIndex,0)",	// 5
		"Status",	// 6
		"IFNULL(DiscountID,-1)",	// 7
		"ChangedDateTimeUTC", // 8
		"IsChangedLocally",	// 9
		"ParentProductGroupID", // 10
		"DisplayMode",	// 11
		"Cashboxes"		// 12
	};

	/**
	 * Shared cache of loaded groups. The loadCache, clearCache, deleteAll and
	 * invalidateCashboxCache methods hold lock while they use it.
	 */
	private final static List cache = new ArrayList();
	private static boolean loaded = false;
	private final static Object lock = new Object();

	/**
	 * Sentinel with ID -1, returned for unknown IDs and rejected create calls.
	 */
	private final static ProductGroup EMPTY = new ProductGroup(-1);
	private final long productGroupId;
	private String name = "";
	private String text = "";
	private String bgColor = "";
	/**
	 * Parsed form of bgColor. It is kept in step by fromCursor and setBgColor, and falls back to
	 * black when parsing fails.
	 */
	private int bgColorValue = Color.BLACK;
	private String textColor = "";
	private int textColorValue = Color.WHITE;
	private int sortIndex = 0;
	private ObjectStatus status = ObjectStatus.ACTIVE;
	private long discountId = -1;
	private long parentProductGroupId = -1;
	private int displayMode = 0;
	private String cashboxes = "";
	/**
	 * Cached result of isVisibleInCashbox; null means it must be recomputed.
	 */
	private Boolean cashboxVisible = null; // null: noch nicht berechnet

	public ProductGroup(long id) {
		productGroupId = id;
	}

	public static void clearCache() {
		flushPending();
		synchronized (lock) {
			cache.clear();
			loaded = false;
		}
	}

	/**
	 * Picks the next ID after the highest ID within the configured number range.
	 */
	public static ProductGroup createNew() {
		DbManager.postProcessData();

		// nächste ID nach der höchsten vorhandenen ID innerhalb des Bereichs
		long maxId = 1;
		int nextSortIndex = 10;

		String[] selectColumns = { "MAX(ProductGroupID)", "MAX(SortIndex)" };
		// MAX yields one row even when the range is empty; its value is then NULL, which getLong
		// reads as 0.
		Cursor cr = DbOpenHelper.getDB().query("ProductGroups", selectColumns, "ProductGroupID>=" + Setting.NUMBER_RANGE_MIN_ID.getLong() + " AND ProductGroupID<=" + Setting.NUMBER_RANGE_MAX_ID.getLong(), null, null, null, "ProductGroupID DESC", "1");
		if (cr.moveToFirst()) {
			// No group in the range yet: start at the range minimum and keep sort index 10.
			// Otherwise, with a maximum ID of 1005 and a maximum sort index of 60, the new group
			// gets 1006 and 70.
			if (cr.getLong(0) == 0) {
				maxId = Setting.NUMBER_RANGE_MIN_ID.getLong();
			}
			else {
				maxId = cr.getLong(0) + 1;
				nextSortIndex = cr.getInt(1) + 10;
			}
		}
		cr.close();
		return create(maxId, ContextManager.getString(R.string.lbl_new), nextSortIndex);
	}

	public static ProductGroup create(long productGroupId, String text, int sortIndex) {
		// Any ID of zero or below, except -100, returns EMPTY without touching the database.
		if(productGroupId <= 0 && productGroupId != -100) return EMPTY;
		if (text == null) text = "";

		ContentValues values = new ContentValues();
		values.put("ProductGroupID", productGroupId);
		values.put("ProductGroupText", text);
		values.put("SortIndex", sortIndex);
		DbOpenHelper.getDB().insert("ProductGroups", null, values);

		ProductGroup result = new ProductGroup(productGroupId);
		result.text = text;
		result.sortIndex = sortIndex;
		// Uses this class's markChanged override, so the caches of products in the group are
		// refreshed too.
		result.markChanged();
		cache.add(result);
		ProtocolEntry.logCreated(RecordType.PRODUCTGROUP, productGroupId, result.text);
		return result;
	}

	/**
	 * Reads columns by index in the order of the columns array. Color strings are parsed at once
	 * into their int values.
	 */
	private static ProductGroup fromCursor(Cursor cr) {
		ProductGroup result = new ProductGroup(cr.getLong(0));
		result.name = cr.getString(1);
		result.text = cr.getString(2);
		result.bgColor = cr.getString(3);
		result.bgColorValue = Utility.parseColor(result.bgColor, Color.BLACK);
		result.textColor = cr.getString(4);
		result.textColorValue = Utility.parseColor(result.textColor, Color.WHITE);
		result.sortIndex = cr.getInt(5);
		result.status = ObjectStatus.fromCode(cr.getInt(6));
		result.discountId = cr.getLong(7);
		result.parentProductGroupId = cr.getLong(10);
		result.displayMode = cr.getInt(11);
		result.cashboxes = cr.getString(12);
		ChangeState state = new ChangeState(cr.getInt(9), Utility.parseUtcDateTime(cr.getString(8)));
		result.state.set(state);
		return result;
	}

	public static ProductGroup findById(long productGroupId) {
		loadCache();
		Iterator iter = cache.iterator();
		while (iter.hasNext()) {
			ProductGroup current = (ProductGroup) iter.next();
			if (current.productGroupId == productGroupId) return current;
		}
		return EMPTY;
	}

	public static List getAll() {
		return getAllFiltered(false);
	}

	/**
	 * Filters on the given parent ID and skips deleted groups. getChildren does the same for this
	 * group's own ID.
	 */
	public static List getChildrenOf(long parentId) {
		loadCache();
		List list = new ArrayList();
		Iterator iter = cache.iterator();
		while (iter.hasNext()) {
			ProductGroup current = (ProductGroup) iter.next();
			if (current.getStatus() != ObjectStatus.DELETED && current.getParentProductGroupId() == parentId) {
				list.add(current);
			}
		}
		return list;
	}

	/**
	 * With false, groups whose status is DELETED are left out. The result is a new list each time.
	 */
	public static List getAllFiltered(boolean includeDeletedGroups) {
		loadCache();
		List list = new ArrayList();
		Iterator iter = cache.iterator();
		while (iter.hasNext()) {
			ProductGroup current = (ProductGroup) iter.next();
			if (includeDeletedGroups == false && current.getStatus() == ObjectStatus.DELETED) {
				continue;
			}
			list.add(current);
		}
		return list;
	}

	/**
	 * clearCache re-enters lock from the same thread, which Java monitors allow, and empties the
	 * list before it is reloaded.
	 */
	private static void loadCache() {
		synchronized (lock) {
			if (!loaded) {
				clearCache();
				Cursor cr = DbOpenHelper.getDB().query("ProductGroups", columns, null, null, null, null, null);
				if (cr.moveToFirst()) {
					while (!cr.isAfterLast()) {
						ProductGroup tmpGroup = fromCursor(cr);
						cache.add(tmpGroup);
						cr.moveToNext();
					}
				}
				cr.close();
				loaded = true;
			}
		}
	}

	/**
	 * löscht den Cache für die isVisibleInCashbox()-Ermittlung
	 */
	public static void invalidateCashboxCache() {
		// Resets every cached group, so the next isVisibleInCashbox call reads the current cashbox
		// name again.
		synchronized (lock) {
			Iterator iter = cache.iterator();
			while(iter.hasNext()) {
				ProductGroup current = (ProductGroup) iter.next();
				current.cashboxVisible = null;
			}
		}
	}

	/**
	 * Removes all rows and empties the cache, then writes a single protocol entry with ID -1 for
	 * the whole deletion.
	 */
	public static void deleteAll() {
		synchronized (lock) {
			DbOpenHelper.getDB().execSQL("DELETE FROM ProductGroups");
			cache.clear();
			loaded = false;
		}
		ProtocolEntry.insert3(RecordType.PRODUCTGROUP, -1, "", ContextManager.getString(R.string.txt_dataDeleted));
	}

	/**
	 * After the base change tracking runs, each product of this group gets its caches updated, and
	 * Product caches are marked dirty.
	 */
	@Override
	protected void markChanged() {
		super.markChanged();
		List products = Product.getAllByGroup(this);
		Iterator it = products.iterator();
		while(it.hasNext()) {
			Product product = (Product) it.next();
			Product.updateCaches(product);
		}
		Product.markCachesDirty();
	}

	/**
	 * createNew supplies a fresh ID, a database row and a "created" protocol entry. The copied
	 * fields then overwrite its defaults, and the sort index becomes the source's plus one,
	 * placing the copy right after the original.
	 */
	public ProductGroup copy() {
		ProtocolEntry.logCopied(RecordType.PRODUCTGROUP, getId(), text);

		ProductGroup result = createNew();
		result.name = name;
		result.text = text;
		result.bgColor = bgColor;
		result.bgColorValue = bgColorValue;
		result.textColor = textColor;
		result.textColorValue = textColorValue;
		result.sortIndex = sortIndex + 1;
		result.status = status;
		result.discountId = discountId;
		result.parentProductGroupId = parentProductGroupId;
		result.displayMode = displayMode;
		result.cashboxes = cashboxes;
		result.cashboxVisible = cashboxVisible;
		// Marks the copy changed after its fields are set.
		result.markChanged();

		return result;
	}

	public String getBgColor() {
		return bgColor;
	}

	public int getBgColorValue() {
		return bgColorValue;
	}

	public String getCashboxes() {
		return cashboxes;
	}

	public List getChildren() {
		List list = new ArrayList();
		List groups = ProductGroup.getAllFiltered(false);
		Iterator it = groups.iterator();
		while (it.hasNext()) {
			ProductGroup current = (ProductGroup) it.next();
			if (current.getParentProductGroupId() == productGroupId) {
				list.add(current);
			}
		}
		return list;
	}

	public Discount getDiscount() {
		return Discount.findById(discountId);
	}

	public long getDiscountId() {
		return discountId;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public Drawable getIcon() {
		return null;
	}

	@Override
	public long getId() {
		return productGroupId;
	}

	public ProductGroup getParent() {
		return findById(getParentProductGroupId());
	}

	public long getParentProductGroupId() {
		return parentProductGroupId;
	}

	public String getText() {
		return text;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public ObjectStatus getStatus() {
		return status;
	}

	public String getTextColor() {
		return textColor;
	}

	public int getTextColorValue() {
		return textColorValue;
	}

	public boolean isCached() {
		return cache.contains(this);
	}

	/**
	 * Empty or null cashboxes mean visible everywhere. Otherwise the group is visible when any
	 * trimmed line equals the trimmed cashbox name. For example, "Bar\nTerrace" with the name "
	 * Terrace " gives true.
	 */
	public boolean isVisibleInCashbox() {
		if(cashboxVisible == null) {
			if(cashboxes != null && cashboxes.trim().length() != 0) {
				String[] ar = cashboxes.split("\n");
				String cashboxName = Setting.CASHBOX_NAME.getValue().trim();
				cashboxVisible = false;
				for(int i=0; i< ar.length; i++) {
					if(ar[i].trim().equals(cashboxName)) {
						cashboxVisible = true;
					}
				}
			}else{
				cashboxVisible = true;
			}
		}
		return cashboxVisible;
	}

	@Override
	public RecordType getEntityType() {
		return RecordType.PRODUCTGROUP;
	}

	/**
	 * Soft delete: only the status changes. Calling it on a group that is already deleted logs
	 * nothing.
	 */
	public void markDeleted() {
		if (status == ObjectStatus.DELETED) return;
		ProtocolEntry.logDeleted(RecordType.PRODUCTGROUP, productGroupId, text);
		status = ObjectStatus.DELETED;
		markChanged();
	}

	@Override
	public String[] getLabels() {
		return new String[] { getLabel() };
	}

	/**
	 * Writes every field in one statement keyed on ProductGroupID. Failures are logged and not
	 * rethrown.
	 */
	@Override
	protected void saveToDatabase() {
		try {
			ChangeState state = this.state.get();
			DbOpenHelper.getDB().execSQL("UPDATE ProductGroups SET "
				+ " ProductGroupName=" + Utility.escapeSql(name)
				+ ", ProductGroupText=" + Utility.escapeSql(text)
				+ ", BgColor=" + Utility.escapeSql(bgColor)
				+ ", TextColor=" + Utility.escapeSql(textColor)
				+ ", SortIndex=" + sortIndex
				+ ", Status=" + status.getCode()
				+ ", DiscountID=" + discountId
				+ ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(state.timestamp) + "'"
				+ ", IsChangedLocally=" + state.statusCode
				+ ", ParentProductGroupID=" + parentProductGroupId
				+ ", DisplayMode=" + displayMode
				+ ", Cashboxes="+Utility.escapeSql(getCashboxes())
				+ " "
				+ " WHERE ProductGroupID=" + productGroupId);
		} catch (SQLException e) {
			AppLog.errorTagged("Speedy", "SaveToDB: " + e.getClass().toString() + "! " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Null is stored as an empty string. An equal value returns early, so nothing is marked
	 * changed.
	 */
	public void setBgColor(String bgColor) {
		if (bgColor == null) bgColor = "";
		if (this.bgColor.equals(bgColor)) return;
		this.bgColor = bgColor;
		this.bgColorValue = Utility.parseColor(bgColor, Color.BLACK);
		markChanged();
	}

	public void setCashboxes(String newCashboxes) {
		// Both sides are normalised to empty strings so the equality check cannot throw. Clearing
		// cashboxVisible forces the next visibility check to recompute.
		if(cashboxes == null) cashboxes = "";
		if(newCashboxes == null) newCashboxes = "";
		if(cashboxes.equals(newCashboxes)) return;
		ProtocolEntry.logChangeWithResource(RecordType.PRODUCTGROUP, productGroupId, text, R.string.lbl_cashboxes, cashboxes.replace("\n", ", "), newCashboxes.replace("\n", ", "));
		cashboxes = newCashboxes;
		cashboxVisible = null;
		markChanged();
	}

	public void setDiscountId(long discountId) {
		if (this.discountId == discountId) return;
		// Logs the texts of the old and new discounts rather than their IDs.
		ProtocolEntry.logChangeWithResource(RecordType.PRODUCTGROUP, productGroupId, text, R.string.lbl_discount, Discount.findById(this.discountId).getText(), Discount.findById(discountId).getText());
		this.discountId = discountId;
		markChanged();
	}

	public void setDisplayMode(int displayMode) {
		if(this.displayMode == displayMode) return;
		ProtocolEntry.logChangeWithResource(RecordType.PRODUCTGROUP, productGroupId, text, R.string.lbl_displayMode, Integer.toString(this.displayMode), Integer.toString(displayMode));
		this.displayMode = displayMode;
		markChanged();
	}

	/**
	 * Assigning the group as its own parent is ignored.
	 */
	public void setParentProductGroupId(long parentProductGroupId) {
		if (this.parentProductGroupId == parentProductGroupId) return;
		if (parentProductGroupId == this.getId()) return; // sich selbst kann man nicht zum Child machen
		// Logs the labels of the old and new parents; an unknown ID resolves to EMPTY, whose label
		// is an empty string.
		ProtocolEntry.logChangeWithResource(RecordType.PRODUCTGROUP, productGroupId, text, R.string.lbl_productGroupParent, findById(this.parentProductGroupId).getLabel(), findById(parentProductGroupId).getLabel());
		this.parentProductGroupId = parentProductGroupId;
		markChanged();
	}

	public void setText(String text) {
		if(text == null) text = "";
		if (this.text.equals(text)) return;
		// Uses the old text as the record label and as the previous value.
		ProtocolEntry.logChangeWithResource(RecordType.PRODUCTGROUP, productGroupId, this.text, R.string.lbl_productGroup, this.text, text);
		this.text = text;
		markChanged();
	}

	/**
	 * Unlike the other setters, this one writes no protocol entry.
	 */
	public void setSortIndex(int sortIndex) {
		if(this.sortIndex == sortIndex) return;
		this.sortIndex = sortIndex;
		markChanged();
	}

	public void setStatus(ObjectStatus status) {
		// A null status is ignored and leaves the current status unchanged.
		if(status == null) return;
		if(this.status == status) return;
		ProtocolEntry.logChangeWithResource(RecordType.PRODUCTGROUP, productGroupId, this.text, R.string.lbl_status, this.status.getLabel(), status.getLabel());
		this.status = status;
		markChanged();
	}

	public void setTextColor(String textColor) {
		if(textColor == null) textColor = "";
		if(this.textColor.equals(textColor)) return;
		this.textColor = textColor;
		this.textColorValue = Utility.parseColor(textColor, Color.WHITE);
		markChanged();
	}

	@Override
	public String getLabel() {
		return getText();
	}

	public static class ProductGroupComparator implements Comparator {
		/**
		 * Orders by sort index, then by ID, then by text ignoring case. For example, two groups
		 * with sort index 10 and IDs 3 and 7 give -1.
		 */
		public int compareByOrder(ProductGroup pg1, ProductGroup pg2) {
			// sortiert nach SortIndex, dann nach ID, dann nach Text
			if(pg1.getSortIndex() < pg2.getSortIndex()) return -1;
			else if(pg1.getSortIndex() > pg2.getSortIndex()) return 1;
			else if(pg1.getId() < pg2.getId()) return -1;
			else if(pg1.getId() > pg2.getId()) return 1;
			else return (pg1.getText().compareToIgnoreCase(pg2.getText()));
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByOrder((ProductGroup)o1, (ProductGroup)o2);
		}
	}

}
