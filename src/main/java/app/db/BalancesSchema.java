/*
 * Builds the Balances table through version steps only. createSchema is empty; upgradeSchema
 * creates the table when crossing 306001 and adds ValidFrom and ValidTo when crossing 306002.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BalancesSchema extends DbUtility
{

   public static void createSchema( Context aContext, SQLiteDatabase db)
   {

   }

   public static void upgradeSchema( Context aContext, SQLiteDatabase db, int oldVersion, int newVersion)
   {
      if( oldVersion < 306001 && newVersion >= 306001 )
         db.execSQL("CREATE TABLE Balances ("
            +  "BalanceID INTEGER PRIMARY KEY, "
            +  "BalanceType INTEGER DEFAULT 0, "
            +  "BalanceNumber TEXT, "
            +  "BalanceText TEXT, "
            +  "Status INTEGER DEFAULT 0, "
            +  "SortIndex INTEGER, "
            +  "MemoText TEXT, "
            +  "ParentBalanceID INTEGER DEFAULT -1, "
            +  "ChangedDateTimeUTC TEXT, "
            +  "IsChangedLocally INTEGER DEFAULT 0, "
            +  "CustomerID INTEGER DEFAULT -1, "
            +  "ImagePath TEXT DEFAULT '', "
            +  "Rating INTEGER DEFAULT 0"
            +  ");");
      // This is an independent check, not an else. A run from 0 to 306002 or above creates the
      // table and then adds both columns, while a run from 306001 to 306002 only adds the columns.
      if( oldVersion < 306002 && newVersion >= 306002 )
      {
         db.execSQL("ALTER TABLE Balances ADD COLUMN ValidFrom TEXT;");
         db.execSQL("ALTER TABLE Balances ADD COLUMN ValidTo TEXT;");
      }
   }

}
