/*
 * Makes the ProductPricingRules table only through upgrade, since create leaves the database
 * unchanged; the table appears once an upgrade span reaches version 400002.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class ProductPricingRuleTable {
    public static void create(final Context context, final SQLiteDatabase db) {

    }

    public static void upgrade(final Context context, final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 400002 && newVersion >= 400002) {
            // The customer, group, product and user selectors are each a single TEXT column, so a
            // rule keeps its selectors as text rather than in separate tables.
            db.execSQL("CREATE TABLE ProductPricingRules" +
                    "(ProductPricingRuleID INTEGER PRIMARY KEY," +
                    " CustomerGroupIDs TEXT, CustomerIDs TEXT, ProductGroupIDs TEXT, ProductIDs TEXT, UserGroupIDs TEXT, UserIDs TEXT," +
                    " Keywords TEXT," +
                    " StartDate TEXT, EndDate TEXT, StartTime TEXT, EndTime TEXT, DaysOfWeek TEXT," +
                    " SortIndex INTEGER, PriceLevel INTEGER,Status INTEGER," +
                    "ChangedDateTimeUTC TEXT,IsChangedLocally INTEGER)");

        }
    }

}
