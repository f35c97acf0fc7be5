package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormat;

import java.io.File;
import java.util.function.Function;

/**
 * Helper class for accessing the database.
 * This class uses transactional methods to ensure thread-save database access.<br>
 * You should (almost) always use {@link #runInTransaction(Function)} to access the database.<br>
 * However, for small queries, you can also just use the following code:
 * <pre>
 * {@code
 *    try( Cursor c = DbOpenHelper.getDB().rawQuery("SELECT ...", new String[]{...}))
 *    {
 *       ... // do something with the data
 *    }
 * }
 * </pre>
 */
public class DbOpenHelper extends SQLiteOpenHelper
{

   /**
    * Used for synchronizing write accesses to the database ({@code synchronized()}).
    */
   public static final Object lock = new Object();

   public static final DateTimeFormatter DATE_TIME_MILLIS_FORMAT  = DateTimeFormat.forPattern( "yyyy-MM-dd HH:mm:ss.SSS");
   public static final DateTimeFormatter DATETIME_FORMAT          = DateTimeFormat.forPattern( "yyyy-MM-dd HH:mm:ss");
   public static final DateTimeFormatter DATE_FORMAT              = DateTimeFormat.forPattern( "yyyy-MM-dd");

   /**
    * Cached reference to the DB instance for general usage.
    */
   private static DbOpenHelper instance = null;
   /**
    * Counter used to track if <code>DbOpenHelper.instance</code> is currently in a transaction.
    */
   private static int transactionCount = 0;
   /**
    * The version of the schema for the specific DB instance.
    */
   private int                      version;

   /**
    * Closes the current default DB instance.
    */
   public static void closeDB()
   {
      // Closing still happens with a nonzero count; the counter is reset so the next open starts
      // from zero.
      if( transactionCount != 0)
         AppLog.warn( "DB.closeDB: transaction not zero! count="+transactionCount);

      if( instance != null)
      {
         instance.close();
         transactionCount = 0;
      }
   }

   /**
    * Closes the current transaction (either just the top-level counter or, if it's the last open transaction,
    * <code>instance</code> transaction marked as Successful and ended)
    */
   public static void commitTransaction()
   {
      commitAndCloseTransaction( false);
   }

   /**
    * Closes the (technical) default transaction.<br>
    * For normal DB transaction, the pattern should be to call {@link DbOpenHelper#runInTransaction} or {@link #commitTransaction()}.
    * @param force do not wait until {@link #transactionCount} is zero
    */
   public static void commitAndCloseTransaction( boolean force)
   {
      SQLiteDatabase db = getDB();
      // The counter is decremented even when forced. For example, with count 3 it becomes 2 and
      // returns, while force ends the database transaction anyway.
      if( --transactionCount > 0 && !force)
      {
         AppLog.infoTagged( "Speedy","DB.commitAndCloseTransaction: there are still "+transactionCount
            +" transactions open. Don't close technical transaction. This is not an error, but make sure to close all other transactions!");
         return;
      }
      else if( force)
      {
         AppLog.debugTagged( "Speedy", "DB.commitAndCloseTransaction: close technical transaction (forced)");
      }

      try
      {
         // An IllegalStateException here is only logged, so endTransaction below is still
         // attempted.
         db.setTransactionSuccessful();
      }
      catch( IllegalStateException e)
      {
         AppLog.warnTagged( "Speedy","DB.commitAndCloseTransaction: IllegalStateException during setTransactionSuccessful()."
            + " No real error, just info. count="+transactionCount);
      }

      try
      {
         db.endTransaction();

         // The counter is zeroed only when endTransaction succeeds; on failure it keeps the
         // decremented value.
         transactionCount = 0;
      }
      catch( Exception e)
      {
         AppLog.errorTagged( "Speedy","DB.commitAndCloseTransaction: Exception during endTransaction(). count="+transactionCount
            +" "+e.getClass().toString()+" "+e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Closes the current transaction like {@link #commitTransaction()}, but without marking it
    * successful, so the changes made since {@link #openTransaction()} are rolled back.
    */
   public static void rollbackTransaction()
   {
      SQLiteDatabase db = getDB();
      if( --transactionCount > 0)
         return;

      try
      {
         db.endTransaction();
         transactionCount = 0;
      }
      catch( Exception e)
      {
         AppLog.errorTagged( "Speedy","DB.rollbackTransaction: Exception during endTransaction(). count="+transactionCount
            +" "+e.getClass().toString()+" "+e.getMessage());
      }
   }

   public static long getChangedRowCount(SQLiteDatabase db)
   {
      // SQLite's changes() reports rows touched by the most recent INSERT, UPDATE or DELETE on
      // this connection.
      try( SQLiteStatement statement = db.compileStatement( "SELECT changes()"))
      {
         return statement.simpleQueryForLong();
      }
   }

   /**
    * @return instance of DB (only writeable!)
    */
   public static SQLiteDatabase getDB()
   {
      // Uses the non-throwing mode, so a failed check ends the process instead of returning.
      return openDB( false);
   }

   /**
    * Opens and returns the default DB instance (cashbox).<br>
    * Checks that the instance could be retrieved, is open and is not readonly.
    * @param throwException if true, a {@link SQLiteException} will be throw if something goes wrong. If false, {@link System#exit(int)} will be called kill the app.
    */
   public static SQLiteDatabase openDB( boolean throwException)
   {
      boolean newInstance = false;
      // The first call creates the shared helper; newInstance makes the size get logged once per
      // helper.
      if( instance == null)
      {
         instance = new DbOpenHelper( ContextManager.getContext());
         newInstance = true;
      }
      if( instance == null)
      {
         AppLog.errorTagged( "Speedy","Panic!! Cannot create DBOpenHelper instance!!!!");
         if( throwException)
            throw new SQLiteException( "Cannot create DBOpenHelper instance!");
         else
            System.exit( -1);
      }

      SQLiteDatabase db = null;
      try
      {
         // On first open SQLiteOpenHelper runs onCreate or onUpgrade here, so schema work happens
         // inside this call.
         db = instance.getWritableDatabase();

         if( newInstance)
            logDatabaseSize( db);
      }
      catch( SQLiteException e)
      {
         AppLog.errorTagged( "Speedy","Panic, did not get a writable DB instance!! "+e.getClass().toString()+" "+e.getMessage());
         if( throwException)
            throw new SQLiteException( "Cannot get a writable DB instance! "+e.getClass().toString()+" "+e.getMessage());
         else
            System.exit( -1);
      }

      if( db == null)
      {
         AppLog.errorTagged( "Speedy","Panic, no DB instance!!");
         if( throwException)
            throw new SQLiteException( "Cannot get a writable DB instance, is null!");
         else
            System.exit( -1);
      }
      if( !db.isOpen())
      {
         AppLog.errorTagged( "Speedy","Panic, DB not open!!");
         if( throwException)
            throw new SQLiteException( "DB is not open!");
         else
            System.exit( -1);
      }
      if( db.isReadOnly())
      {
         AppLog.errorTagged( "Speedy","Panic, DB readonly!!");
         if( throwException)
            throw new SQLiteException( "DB is readonly!");
         else
            System.exit( -1);
      }

      // One open technical transaction is expected, so only counts above 1 are logged.
      if( transactionCount > 1)
         AppLog.warnTagged( "Speedy","DB.getDB: transaction count="+transactionCount+" !!");

      return db;
   }

   public static long getDatabaseSize( SQLiteDatabase db)
   {
      Exception ex;
      try( Cursor cursor1 = db.rawQuery( "pragma page_size;", new String[0]))
      {
         try( Cursor cursor2 = db.rawQuery( "pragma page_count;", new String[0]))
         {
            if( cursor1.getColumnCount() == 1 && cursor1.moveToFirst())
            {
               if( cursor2.getColumnCount() == 1 && cursor2.moveToFirst())
               {
                  long pageSize = cursor1.getLong( 0);
                  long pageCount = cursor2.getLong( 0);
                  return pageSize * pageCount;
               }
               else
                  return -1;
            }
            else
               return -1;
         }
      }
      catch( Exception e)
      {
         ex = e;
      }
      {
         AppLog.errorTagged( "Speedy", "DB.getDB: Error getting DB size: " + ex.getMessage());
         return -1;
      }
   }

   /**
    * Get a db instance for a special purpose. This will always be a NEW instance!
    * @param dbName DB file name, not path!
    * @param version schema version of the DB
    * @return the writable DB, or null if it could not be opened
    */
   public static SQLiteDatabase getSpecialDB( String dbName, int version)
   {
      // The default database name is refused so it is never opened through a second helper.
      if( dbName.equals( "cashbox"))
         return null;

      // Each call builds a new helper, so the caller owns the returned database and must close it.
      DbOpenHelper dbOpenHelper = new DbOpenHelper( ContextManager.getContext(), dbName, version);
      SQLiteDatabase db = null;
      try
      {

         db = dbOpenHelper.getWritableDatabase();
      }
      catch( SQLiteException e)
      {
         AppLog.errorTagged( "Speedy","DB.getSpecialDBInstance: did not get a writable DB instance!! "+e.getClass().toString()+" "+e.getMessage());

         return null;
      }

      if( db != null && db.isOpen() && !db.isReadOnly())
         return db;
      else
      {
         // the DB is not usable, delete its file so it gets created new
         if( db != null)
         {
            File f = new File( db.getPath());
            if( f.exists())
               f.delete();
         }
         return null;
      }
   }

   /**
    * Opens a new transaction or increases the transaction count if there is already a transaction open.
    */
   public static void openTransaction()
   {
      // Only the outermost call begins a database transaction; nested calls just count. If
      // beginTransaction fails, the counter stays unchanged.
      if( transactionCount > 0)
      {
         // there's already an open transaction, DON'T open a new one! Just increment the counter!
         transactionCount++;
         AppLog.infoTagged( "Speedy","DB.openTransaction: there's already another transaction open. Don't open a new technical transaction!"
            + " Just increase counter to "+transactionCount+". This is not an error, but make sure to close all other transactions!");
      }
      else
      {
         try
         {
            getDB().beginTransaction();
            transactionCount++;
         }
         catch( Exception e)
         {
            AppLog.errorTagged( "Speedy","DB.openTransaction: failed with "+e.getClass().toString()+" "+e.getMessage());
         }
      }
   }

   /**
    * Logs the current size of the given database.
    */
   public static void logDatabaseSize( SQLiteDatabase db)
   {
      long dbSize = getDatabaseSize( db);
      if( dbSize > -1)
         AppLog.infoTagged( "Speedy","DB.getDB: Database size is currently "+dbSize+" bytes.");
   }

   /**
    * Runs a function for easy transactional access to the database (threadsafe).<br>
    * The {@link Function} receives the DB instance and should return a value &gt;= 0 if there was no error or -1 for an error.
    * <br>Example for usage:
    * <pre>
    * final String query = "....";
    * long result = DbOpenHelper.runInTransaction( (db) ->
    * {
    *    // execute several queries or do other stuff here
    *    try( Cursor c= db.rawQuery( query, null)) {
    *       c.moveToFirst();
    *       ... handle query result...
    *    }
    *    // return an arbitrary value for successful processing or -1 for an error
    *    return 0L;
    *  });
    * </pre>
    * @see #openTransaction
    * @param consumer (function to execute) takes the DB as parameter and returns an arbitrary long (&gt;= 0 for success)
    * @return -1 in case of an error, otherwise the value returned by <code>consumer</code>
    */
   public static long runInTransaction( Function<SQLiteDatabase, Long> consumer)
   {
      // Holding lock serialises the counter and database use with DbManager, which takes the same
      // lock.
      synchronized( lock)
      {
         SQLiteDatabase db = getDB();

         // Only the outermost call begins and ends a real transaction. Nested calls join it, and
         // their result cannot mark it successful.
         boolean needTransaction = transactionCount <= 0;
         transactionCount++;
         try
         {
            if( needTransaction)
               db.beginTransaction();

            long result = consumer.apply( db);
            // A negative result leaves the transaction unmarked, so endTransaction rolls it back.
            if( needTransaction && result >= 0)
               db.setTransactionSuccessful();

            return result;
         }
         catch( IllegalStateException e)
         {
            // IllegalStateException from the consumer or setTransactionSuccessful yields -1. Other
            // exceptions propagate after finally.
            AppLog.warnThrowable( "DB.runInTransaction: setTransactionSuccessful failed with openTransactionCount="+transactionCount+".",e);
            // DON'T RETHROW!
         }
         finally
         {
            // Also runs on return, so the counter always goes back to its previous value.
            if( needTransaction)
               db.endTransaction();

            transactionCount--;
         }
      }

      return -1;
   }

   private Context context = null;

   private DbOpenHelper( Context context)
   {
      // Raising this version makes SQLiteOpenHelper call onUpgrade with the stored version on the
      // next open.
      super( context, "cashbox", null, 403006);
      version = 403006;
      AppLog.infoTagged( "Speedy","New SQLiteOpenHelper instance (default constructor)"
         +" for cashbox, version 403006");
      // Kept for the table helpers called from onCreate and onUpgrade.
      this.context = context;
   }

   private DbOpenHelper( Context context, String dbName, int version)
   {
      super( context, dbName, null, version);
      this.version = version;
      AppLog.infoTagged( "Speedy","New SQLiteOpenHelper instance (constructor with version parameter)"
         +" for "+dbName+", version "+version);
      this.context = context;
   }

   @Override
   public void onCreate( SQLiteDatabase db)
   {
      AppLog.infoTagged( "Speedy","Creating new DB "+db.getPath()+" ...");

      DbManager.reportProgress(24);

      // Tables are created in this order; later steps may rely on earlier ones.
      DbManager.reportStatus("Erzeuge Grundeinstellungen...");
      SettingsTable.onCreate( context, db);

      DbManager.reportStatus("Erzeuge Drucker...");
      PrinterTable.create( context, db);

      DbManager.reportStatus("Erzeuge Rabatte...");
      DiscountsDbUpgrade.create( context, db);

      DbManager.reportStatus("Erzeuge Lagerorte...");
      BalancesSchema.createSchema( context, db);
      BalancePositionsSchema.createSchema( context, db);

      DbManager.reportStatus("Erzeuge Artikelgruppen...");
      ProductGroupTable.create( context, db);

      DbManager.reportStatus("Erzeuge Artikel...");
      ProductTable.create( db);

      DbManager.reportStatus("Erzeuge Kundengruppen...");
      CustomerGroupsDbUpgrade.create( context, db);

      DbManager.reportStatus("Erzeuge Kunden...");
      CustomersDbUpgrade.create( context, db);

      DbManager.reportStatus("Erzeuge Benutzergruppen...");
      UserGroupsTable.onCreate( context, db);

      DbManager.reportStatus("Erzeuge Benutzer...");
      UsersTable.onCreate( context, db);

      DbManager.reportStatus("Erzeuge Benutzerberechtigungen...");
      UserPermissionsTable.onCreate( context, db);

      DbManager.reportStatus("Erzeuge Protokolle...");
      ProtocolTable.create( context, db);

      DbManager.reportStatus("Erzeuge Zeiterfassungen...");
      TimeRecordsTable.onCreate( context, db);
      TimeRecordTasksTable.onCreate( context, db);

      DbManager.reportStatus("Erzeuge Belegköpfe...");
      ReceiptsSchema.createTable( context, db);

      DbManager.reportStatus("Erzeuge Belegpositionen...");
      ReceiptPositionsSchema.createTable( context, db);

      DbManager.reportStatus("Erzeuge Belegpositionsrabatte...");
      ReceiptPositionDiscountTable.create( context, db);

      DbManager.reportStatus("Erzeuge Bestelldaten...");
      ReceiptConfirmationTable.create( db);

      DbManager.reportStatus("Erzeuge Zertifikate...");
      CertificatesDbUpgrade.create( context, db);

      DbManager.reportStatus("Erzeuge Endabrechnungen...");
      ClosingRunsDbUpgrade.create( context, db);

      DbManager.reportStatus("Erzeuge Preisebenenregeln...");
      ProductPricingRuleTable.create( context, db);

      AppLog.infoTagged( "Speedy","Created new DB "+db.getPath()+". Done!");

      // just call general upgrade from old version 0.
      onUpgrade( db, 0, version);
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion)
   {
      // Every step runs; each helper picks its changes by comparing oldVersion and newVersion
      // against thresholds. Receipt positions are upgraded before receipt heads here, the reverse
      // of onCreate.
      AppLog.infoTagged( "Speedy","Upgrading DB from old version "+oldVersion+" to new version "+newVersion+"...");

      DbManager.reportProgress(12);
      DbManager.reportStatus("Update Grundeinstellungen...");
      SettingsTable.onUpgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Drucker...");
      PrinterTable.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Rabatte...");
      DiscountsDbUpgrade.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Lagerorte...");
      BalancesSchema.upgradeSchema( context, db, oldVersion, newVersion);
      BalancePositionsSchema.upgradeSchema( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Artikelgruppen...");
      ProductGroupTable.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Artikel...");
      ProductTable.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Kundengruppen...");
      CustomerGroupsDbUpgrade.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Kunden...");
      CustomersDbUpgrade.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Benutzergruppen...");
      UserGroupsTable.onUpgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Benutzer...");
      UsersTable.onUpgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Benutzerberechtigungen...");
      UserPermissionsTable.onUpgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Protokolle...");
      ProtocolTable.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Zeiterfassungen...");
      TimeRecordsTable.onUpgrade( context, db, oldVersion, newVersion);
      TimeRecordTasksTable.onUpgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Belegpositionen...");
      ReceiptPositionsSchema.upgradeTable( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Belegköpfe...");
      ReceiptsSchema.upgradeTable( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Belegpositionsrabatte...");
      ReceiptPositionDiscountTable.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Bestelldaten...");
      ReceiptConfirmationTable.upgrade( db, oldVersion, newVersion);

      DbManager.reportStatus("Update Zertifikate...");
      CertificatesDbUpgrade.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Endabrechnungen...");
      ClosingRunsDbUpgrade.upgrade( context, db, oldVersion, newVersion);

      DbManager.reportStatus("Update Preisebenenregeln...");
      ProductPricingRuleTable.upgrade( context, db, oldVersion, newVersion);

      AppLog.infoTagged( "Speedy","Upgrade DB from old version "+oldVersion+" to new version "+newVersion+". Done!");
   }

}
