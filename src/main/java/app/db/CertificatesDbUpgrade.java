/*
 * Creates the Certificates table and migrates it through version-gated blocks in upgrade; create
 * does nothing. Each block runs only when oldVersion is below its threshold and newVersion reaches
 * it, and the blocks run in source order. Later blocks read the number range from Settings and
 * rewrite 64-character CardSerialNumber values from hex to Base64, flagging each rewritten row
 * with IsChangedLocally -1 and the current UTC time.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.Certificate;
import app.util.Utility;

import java.util.HashMap;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@SuppressWarnings("UnusedParameters")
public abstract class CertificatesDbUpgrade extends DbUtility {

	// ====================================================================== create
	public static void create(Context context, SQLiteDatabase db) {
	}



	// ====================================================================== upgrade
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		// upgrade DB to V320:
		if (oldVersion < 320 && newVersion >= 320) {
			String sqlCreateTable = "CREATE TABLE " +
				"Certificates (" +
				"CertificateID INTEGER PRIMARY KEY, " +
				"CardSerialNumber TEXT DEFAULT '', " +
				"CertificateSerialNumber TEXT DEFAULT '', " +
				"Certificate TEXT DEFAULT ''" +
					");";
			db.execSQL(sqlCreateTable); }

		// upgrade DB to V307.005
		if (oldVersion < 307005 && newVersion >= 307005) {

			// Add columns to table Certificates...
			db.execSQL("ALTER TABLE Certificates ADD COLUMN ChangedDateTimeUTC TEXT;");
			// Whenever this block runs, the table exists: either oldVersion is already at least
			// 320, or the 320 block above has just created it. Existing rows get NULL
			// ChangedDateTimeUTC and IsChangedLocally 0.
			db.execSQL("ALTER TABLE Certificates ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");

			// update number range on Certificates...
			long oldRangeMin = DbUtility.querySingleLongValue(db, "Settings", "value", "name='numberRangeMin'", -1);
			// A missing setting yields -1, which fails the test below and skips the range change.
			long oldRangeMax = DbUtility.querySingleLongValue(db, "Settings", "value", "name='numberRangeMax'", -1);
			long newRangeMin = 1L;
			long newRangeMax = 999999999L;
			// The range changes only when both old bounds lie above the new ones. For example, min
			// 1000 with max 1999999999 calls changeNumberRange, but min 1000 with max 5000 does
			// not.
			if(oldRangeMin > newRangeMin && oldRangeMax > newRangeMax) {
				Certificate.changeNumberRange(db, newRangeMin, newRangeMax, oldRangeMin, oldRangeMax); }  }


		// Begin Upgrade 403004

		if (oldVersion < 403004 && newVersion >= 403004) {
			// Any exception is logged and swallowed, so the remaining blocks still run and rows
			// already rewritten stay rewritten.
			try {

				// read all rows with a card serial number of length 64
				HashMap<Long, String> mapUpdateCertificates = new HashMap<>();
				Cursor certificatesCursor = db.rawQuery("SELECT CertificateID, CardSerialNumber FROM Certificates WHERE length(CardSerialNumber) = 64", null);

				if (certificatesCursor.moveToFirst()) {
					while (!certificatesCursor.isAfterLast()) {

						String oldBigEndian = certificatesCursor.getString(1);
						byte[] arrCardSerialNumberBytes = Utility.hexStringToByteArray(oldBigEndian); // convert from Hex in byte array
						String newLittleEndian = Utility.base64Encode(arrCardSerialNumberBytes, false); // convert from byte array to Base64

						// The rows are collected by CertificateID first, so the cursor is fully
						// read and closed before any UPDATE runs. An empty result skips the
						// updates entirely.
						mapUpdateCertificates.put(certificatesCursor.getLong(0), newLittleEndian);

						certificatesCursor.moveToNext();
					}
					certificatesCursor.close();
			
					// The converted value and the timestamp are spliced into the SQL inside single
					// quotes.
					for (HashMap.Entry<Long,String> entry: mapUpdateCertificates.entrySet()) {
						Long key = entry.getKey();
						String newLittleEndian = entry.getValue();

						// update the row with the new serial number:
						db.execSQL("UPDATE Certificates" +
							" SET CardSerialNumber ='" + newLittleEndian +
							"', IsChangedLocally = -1" +
							", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "'" +
							" where CertificateID = " + key
						);
					}
				}

			} catch (Exception ex) {
				Log.d("Speedy", "DBTable_Certificates: Update failed with " + ex.getClass() + " " + ex.getMessage());
			}
		}
		// End Upgrade 403004


		// Begin Upgrade 403006
		if (oldVersion < 403006 && newVersion >= 403006) {
			// The same conversion runs again with a fresh query. It therefore sees only rows whose
			// serial is 64 characters at this point, including those left over when the 403004
			// pass failed partway.
			try {

				// read all rows with a card serial number of length 64
				HashMap<Long, String> mapUpdateCertificate = new HashMap<>();
				Cursor certificatesCursor = db.rawQuery("SELECT CertificateID, CardSerialNumber FROM Certificates WHERE length(CardSerialNumber) = 64", null);

				if (certificatesCursor.moveToFirst()) {
					while (!certificatesCursor.isAfterLast()) {

						String oldBigEndian = certificatesCursor.getString(1);
						byte[] arrCardSerialNumberBytes = Utility.hexStringToByteArray(oldBigEndian); // convert from Hex in byte array
						String newLittleEndian = Utility.base64Encode(arrCardSerialNumberBytes, false); // convert from byte array to Base64

						mapUpdateCertificate.put(certificatesCursor.getLong(0), newLittleEndian);

						certificatesCursor.moveToNext();
					}
					certificatesCursor.close();

					for (HashMap.Entry<Long,String> entry: mapUpdateCertificate.entrySet()) {
						Long key = entry.getKey();
						String newLittleEndian = entry.getValue();

						// update the row with the new serial number:
						db.execSQL("UPDATE Certificates" +
							" SET CardSerialNumber ='" + newLittleEndian +
							"', IsChangedLocally = -1" +
							", ChangedDateTimeUTC='" + Utility.formatUtcDateTime(new DateTime(DateTimeZone.UTC)) + "'" +
							" where CertificateID = " + key
						);
					}
				}

			} catch (Exception ex) {
				Log.d("Speedy", "DBTable_Certificates: Update failed with " + ex.getClass() + " " + ex.getMessage());
			}
		}
		// End Upgrade 403006

	}


}
