/*
 * Defines the BalancePositions table. createSchema does nothing, so the table exists only once
 * upgradeSchema runs across version 306001, which includes the upgrade from 0 that a new database
 * receives.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BalancePositionsSchema extends DbUtility
{
   public static void createSchema( Context aContext, SQLiteDatabase db)
   {

   }

   public static void upgradeSchema( Context aContext, SQLiteDatabase db, int oldVersion, int newVersion)
   {
      // The composite key allows one row per balance, product and variant name; a second row with
      // the same three values conflicts.
      if( oldVersion < 306001 && newVersion >= 306001 )
         db.execSQL("CREATE TABLE BalancePositions ("
            +   "BalanceID INTEGER, "
            +   "ProductID INTEGER, "
            +   "ProductVariantName TEXT, "
            +   "QuantityLocal REAL DEFAULT 0, "
            +   "AmountLocal REAL DEFAULT 0, "
            +   "QuantityTemp REAL DEFAULT 0, "
            +   "AmountTemp REAL DEFAULT 0, "
            +   "QuantityServer REAL DEFAULT 0, "
            +   "AmountServer REAL DEFAULT 0, "
            +   "PRIMARY KEY (BalanceID, ProductID, ProductVariantName));");


   }


}
