/*
 * Creates the ReceiptConfirmations table during upgrade, in two steps that share one definition,
 * so the table exists whichever of them the upgrade span reaches. New rows default to the
 * unconfirmed status code and to empty date and text fields.
 */
package app.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppLog;
import app.externalorder.ExternalOrderStatus;

public abstract class ReceiptConfirmationTable {
    public static void create(final SQLiteDatabase db) {
        // nothing
    }

    public static void upgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 403003 && newVersion >= 403003) {
            db.execSQL("CREATE TABLE ReceiptConfirmations (ReceiptID INTEGER PRIMARY KEY, " +
                    "FulfillmentRequestedDateTimeUTC TEXT DEFAULT '', " +
                    "FulfillmentConfirmedDateTimeUTC TEXT DEFAULT '', " +
                    "ConfirmationStatusCode TEXT DEFAULT '" + ExternalOrderStatus.UNCONFIRMED.getCode() + "', " +
                    "ConfirmationStatusText TEXT DEFAULT '', " +
                    "ContextData TEXT DEFAULT '',"+
                    "ChangedDateTimeUTC TEXT, " +
                    "IsChangedLocally INTEGER DEFAULT 0" +
                    ");");
        }
        // An upgrade from 403000 to 403006 runs both steps: the first creates the table, and this
        // one fails and is caught. From 403004, only this step runs, and it creates the table.
        if (oldVersion < 403006 && newVersion >= 403006) {
            // the table may already exist from the 403003 step
            try {
                db.execSQL("CREATE TABLE ReceiptConfirmations (ReceiptID INTEGER PRIMARY KEY, " +
                        "FulfillmentRequestedDateTimeUTC TEXT DEFAULT '', " +
                        "FulfillmentConfirmedDateTimeUTC TEXT DEFAULT '', " +
                        "ConfirmationStatusCode TEXT DEFAULT '" + ExternalOrderStatus.UNCONFIRMED.getCode() + "', " +
                        "ConfirmationStatusText TEXT DEFAULT '', " +
                        "ContextData TEXT DEFAULT '',"+
                        "ChangedDateTimeUTC TEXT, " +
                        "IsChangedLocally INTEGER DEFAULT 0" +
                        ");");
            } catch (SQLException se) {
                // The caught SQLException is only logged at debug level, and the upgrade carries
                // on.
                AppLog.debug("DBTable_ReceiptConfirmations.onUpgrade: table already exists, skip for 403006.");
            }
        }

    }
}
