/*
 * Creates and extends the ReceiptPositionDiscounts table, which holds discount rows per receipt
 * position, purely through guarded upgrade steps, since create does nothing.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.devices.printing.ReceiptStatus;

public abstract class ReceiptPositionDiscountTable {
    public static void create(final Context context, final SQLiteDatabase db) {
        // nothing
    }

    public static void upgrade(final Context context, final SQLiteDatabase db, int oldVersion, int newVersion) {
        // introducing discounts in 5
        if (oldVersion < 5 && newVersion >= 5) {
            // The composite key allows each discount once per receipt position; inserting the same
            // ReceiptID, ReceiptPosID and DiscountID twice violates the key.
            db.execSQL("CREATE TABLE ReceiptPositionDiscounts (ReceiptID INTEGER, ReceiptPosID INTEGER, DiscountID INTEGER, DiscountText TEXT DEFAULT '', DiscountPercentage REAL DEFAULT 0, DiscountType INTEGER DEFAULT 0, PRIMARY KEY (ReceiptID, ReceiptPosID, DiscountID));");
        }

        if (oldVersion < 324 && newVersion >= 324) {
            db.execSQL("ALTER TABLE ReceiptPositionDiscounts ADD COLUMN ChangedDateTimeUTC TEXT;");
            db.execSQL("ALTER TABLE ReceiptPositionDiscounts ADD COLUMN IsChangedLocally INTEGER DEFAULT 0;");
        }

        // add Status column
        if (oldVersion < 340 && newVersion >= 340) {
            // The default is built by concatenating the string form of ReceiptStatus.UNKNOWN into
            // the SQL.
            db.execSQL("ALTER TABLE ReceiptPositionDiscounts ADD COLUMN Status INTEGER DEFAULT " + ReceiptStatus.UNKNOWN + ";");
        }

        // add index to get quickly unsynced positions
        if (oldVersion < 307093 && newVersion >= 307093) {
            // The index covers the IsChangedLocally column added at 324, so that step must have
            // run first, in the same upgrade or an earlier one.
            db.execSQL("CREATE INDEX ReceiptPositionDiscounts_idx1 ON ReceiptPositionDiscounts(IsChangedLocally);");
        }
    }
}
