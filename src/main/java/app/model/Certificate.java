/*
 * Keeps the rows of the Certificates table in a static list that is loaded on first use and
 * guarded by lock, and hands out Certificate objects from that list. Lookups and getAll first call
 * loadCache, which reads every row once through fromCursor and then sets loaded. clearCache and
 * deleteAll reset that flag so the next lookup reloads from the database. Setters change a field
 * and call markChanged. saveToDatabase writes all fields back with an UPDATE keyed on
 * CertificateID, so the row must already exist; create provides it by inserting the ID.
 * changeNumberRange moves IDs in Certificates and Receipts by one shared offset.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.util.Utility;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Certificate extends ChangeTrackedEntity {
	public final static String[] columns = {
		"CertificateID",	// 0
		"CardSerialNumber", // 1
		"CertificateSerialNumber", // 2
		"Certificate",	// 3
		"ChangedDateTimeUTC", // 4
		"IsChangedLocally"	// 5
	};

	/**
	 * Shared cache of every loaded certificate. It is filled by loadCache, added to by create, and
	 * emptied by clearCache and deleteAll.
	 */
	private final static List certificates = new ArrayList();
	private static boolean loaded = false;
	private final static Object lock = new Object();

	/**
	 * Sentinel with ID -1. Lookups that find no match return it, and so does create for a
	 * non-positive ID, so callers compare against EMPTY rather than null.
	 */
	public final static Certificate EMPTY = new Certificate(-1);
	
	private final long certificateId;
	private String cardSerialNumber = "";
	private String certificateSerialNumber = "";
	private String certificate = "";

	private Certificate(long id) {
		certificateId = id;
	}

	/** 
	 * ändert alle CertificateID's (Zertifikate und Belege) im Bereich von oldMin bis oldMax auf einen neuen Bereich von newMin bis newMax
	 */
	static public void changeNumberRange(SQLiteDatabase db, long oldMin, long oldMax, long newMin, long newMax) {
		// Only newMin and oldMin set the offset; newMax appears only in the log lines. For
		// example, old range 1000–1999 and newMin 5000 give delta 4000, so ID 1234 becomes 5234.
		long delta = newMin - oldMin;
		if(delta == 0) return;
		// Delta is wrapped in parentheses so that a negative shift renders as "CertificateID +
		// (-4000)". Shifted rows get IsChangedLocally -1 and the current UTC time.
		db.execSQL("UPDATE Certificates SET "
			+ "CertificateID = (CertificateID + ("+delta+")), "
			+ " IsChangedLocally = -1, "
			+ " ChangedDateTimeUTC='"+ Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "'"
			+ " WHERE CertificateID>=" + oldMin +" AND CertificateID<=" + oldMax);
		// The count is read right after the UPDATE so that it reflects only the certificate rows.
		AppLog.info("Certificate.changeNumberRange: Adjusted " + DbOpenHelper.getChangedRowCount(db)+ " CertificateID's of existing certificates. Old: " + oldMin +"-" + oldMax+". New: " + newMin +"-" + newMax);

		// Receipts get the same delta over the same range, so each receipt still points at its
		// shifted certificate.
		db.execSQL("UPDATE Receipts SET "
			+ "CertificateID = (CertificateID + ("+delta+")), "
			+ " IsChangedLocally = -1, "
			+ " ChangedDateTimeUTC='"+ Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "'"
			+ " WHERE CertificateID>=" + oldMin +" AND CertificateID<=" + oldMax);
		AppLog.info("Certificate.changeNumberRange: Adjusted " + DbOpenHelper.getChangedRowCount(db)+ " CertificateID's of existing receipts. Old: " + oldMin +"-" + oldMax+". New: " + newMin +"-" + newMax);
	}	

	/**
	 * Runs flushPending before dropping the list. The next lookup then rebuilds the list from the
	 * database.
	 */
	public static void clearCache() {
		flushPending();
		synchronized (lock) {
			certificates.clear();
			loaded = false;
		}
	}

	public static Certificate createNew() {
		return create(NumberRangeManager.getInstance().nextId(RecordType.CERTIFICATE));
	}

	/**
	 * Inserts only the ID column; the other fields start as empty strings in memory. The row gets
	 * its values once saveToDatabase runs.
	 */
	public static Certificate create(long certificateId) {
		if(certificateId <= 0) return EMPTY;

		ContentValues values = new ContentValues();
		values.put("CertificateID", certificateId);
		DbOpenHelper.getDB().insert("Certificates", null, values);
		Certificate result = new Certificate(certificateId);
		certificates.add(result);
		return result;
	}

	@Override
	public RecordType getEntityType() {
		return RecordType.CERTIFICATE;
	}

	/**
	 * Column indexes follow the columns array. The change state is built from IsChangedLocally (5)
	 * and ChangedDateTimeUTC (4).
	 */
	private static Certificate fromCursor(Cursor cr) {
		Certificate result = new Certificate(cr.getLong(0));
		result.cardSerialNumber = cr.getString(1);
		result.certificateSerialNumber = cr.getString(2);
		result.certificate = cr.getString(3);
		ChangeState state = new ChangeState(cr.getInt(5), Utility.parseUtcDateTime(cr.getString(4)));
		result.state.set(state);
		return result;
	}

	/**
	 * Linear scan over the cache; an unknown ID returns EMPTY.
	 */
	public static Certificate findById(long certificateId) {
		loadCache();
		Iterator iter = certificates.iterator();
		while(iter.hasNext()) {
			Certificate tmpCertificate = (Certificate) iter.next();
			if(tmpCertificate.certificateId == certificateId) return tmpCertificate;
		}
		return EMPTY;
	}

	public static Certificate findByCardSerialNumber(String cardSerialNumber) {
		loadCache();
		Iterator iter = certificates.iterator();
		while(iter.hasNext()) {
			Certificate tmpCertificate = (Certificate) iter.next();
			if(tmpCertificate.cardSerialNumber.equals(cardSerialNumber)) return tmpCertificate;
		}
		return EMPTY;
	}

	/**
	 * Returns a copy of the cache, so callers may change the returned list without affecting the
	 * cache.
	 */
	public static List getAll() {
		loadCache();
		return new ArrayList(certificates);
	}

	/**
	 * clearCache runs while lock is already held; Java monitors are reentrant, so this does not
	 * block. The list is emptied before the rows are re-added, so they are not duplicated.
	 */
	private static void loadCache() {
		synchronized (lock) {
			if(!loaded) {
				clearCache();
				Cursor cr = DbOpenHelper.getDB().query("Certificates", columns, null, null, null, null, null);
				if(cr.moveToFirst()) {
					while(!cr.isAfterLast()) {
						Certificate tmpCertificate = fromCursor(cr);
						certificates.add(tmpCertificate);
						cr.moveToNext();
					}
				}
				cr.close();
				loaded = true;
			}
		}
	}

	/**
	 * Deletes every row in the table and empties the cache, but does not run flushPending first.
	 */
	public static void deleteAll() {
		synchronized (lock) {
			DbOpenHelper.getDB().execSQL("DELETE FROM Certificates");
			certificates.clear();
			loaded = false;
		}
	}

	@Override
	public long getId() {
		return certificateId;
	}

	public String getCardSerialNumber() {
		return cardSerialNumber;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getCertificateSerialNumber() {
		return certificateSerialNumber;
	}

	/**
	 * Returns an empty string for a null or empty serial number. It also returns an empty string,
	 * after logging, when the conversion throws.
	 */
	public String getCertificateSerialNumberHex() {
		if(certificateSerialNumber == null || certificateSerialNumber.isEmpty()) return "";
		try {
			return Utility.decimalToHexString(certificateSerialNumber);
		} catch (Exception e) {
			AppLog.error("Certificate.getCertificateSerialNumberHex: error parsing certificate number '"+certificateSerialNumber+"'.");
			return "";
		}
	}

	public void setCardSerialNumber(String cardSerialNumber) {
		this.cardSerialNumber = cardSerialNumber;
		markChanged();
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
		markChanged();
	}

	public void setCertificateSerialNumber(String certificateSerialNumber) {
		this.certificateSerialNumber = certificateSerialNumber;
		markChanged();
	}

	@Override
	public String getLabel() {
		return getCardSerialNumber();
	}

	/**
	 * An UPDATE only, so it has no effect when no row with this CertificateID exists. An
	 * SQLException is logged and not rethrown.
	 */
	@Override
	protected void saveToDatabase() {
		try {
			ChangeState state = this.state.get();
			DbOpenHelper.getDB().execSQL("UPDATE Certificates SET "
				+ " CardSerialNumber=" + Utility.escapeSql(cardSerialNumber) 
				+ ", CertificateSerialNumber=" + Utility.escapeSql(certificateSerialNumber)
				+ ", Certificate=" + Utility.escapeSql(certificate)
				+ ", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(state.timestamp) + "'"
				+ ", IsChangedLocally=" + state.statusCode
				+ " "
				+ " WHERE CertificateID=" + certificateId);
		} catch (SQLException e){
			AppLog.errorThrowable("Certificate.saveToDB: failed.", e);
		}
	}
}
