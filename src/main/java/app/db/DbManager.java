/*
 * Performs bulk operations on the cached and stored data through static calls. resetAllData clears
 * model caches, importCsvDataFolder feeds a fixed set of CSV files through ExImportBase tasks,
 * postProcessData saves pending state afterwards, and wipeAllData and wipeTransactionalData delete
 * data. resetAllData, postProcessData and both wipe methods do their work inside
 * synchronized(DbOpenHelper.lock) between openTransaction and a commit, so nested calls share one
 * counted technical transaction. The only shared field is progressListener, used by reportStatus
 * and reportProgress. wipeAllData calls wipeTransactionalData, and each of them starts with a
 * forced resetAllData.
 */
package app.db;

import com.brideto.cashbox.samposone.R;

import com.brideto.cashbox.model.network.ServiceSyncHelper;

import command.CommandEnum;

import accounting.AccountingRule;
import accounting.AccountType;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.dialogs.SelectionListener;
import app.exchange.BasicSettingsExchange;
import app.exchange.CustomerExchange;
import app.exchange.CustomerGroupTransfer;
import app.exchange.DiscountImportExport;
import app.exchange.ExImportBase;
import app.exchange.PrinterTransfer;
import app.exchange.ProductExImport;
import app.exchange.ProductGroupExchange;
import app.exchange.UserExchange;
import app.exchange.UserGroupExchange;
import app.payment.ServiceAccountManagement;

import app.model.AppConfig;
import app.model.Balance;
import app.model.BalancePosition;
import app.model.Certificate;
import app.model.ChangeTrackedEntity;
import app.model.DaldaFen;
import app.model.Customer;
import app.model.CustomerGroup;
import app.model.Discount;
import app.model.LicenseManager;
import app.model.LockManager;
import app.model.NumberRangeManager;
import app.model.PaymentBookingTemplate;
import app.model.PaymentMethod;
import app.model.Printer;
import app.model.Product;
import app.model.ProductGroup;
import app.model.ProductPricingRule;
import app.model.ProtocolEntry;
import app.model.Receipt;
import app.model.ReceiptPosition;
import app.model.ReceiptPositionDiscount;
import app.model.RecordType;
import app.model.Setting;
import app.model.TimeRecord;
import app.model.TimeRecordTask;
import app.model.User;
import app.model.UserGroup;
import app.model.UserPermission;

/**
 * Manager for doing 'mass moves' on the actual data contained in the DB.<br>
 * For 'technical but reusable' settings, see {@link Setting}
 */
public abstract class DbManager
{
  
   /**
    * Stays null until setProgressListener is called; while it is null, reportStatus and
    * reportProgress do nothing.
    */
   private static SelectionListener progressListener = null;

   /**
    * Refresh all loaded data from the database. Useful for reloading after a bunch of changes.
    */
   public static void refreshAll()
   {
      // Passes force=false, so if a caller already holds an open transaction, the commit only
      // lowers the counter and leaves the technical transaction open.
      resetAllData(false);
   }

   /**
    * Resets the cached data of all types.
    *
    * If a transaction is contained and there is a locking issue when calling closeTransaction(), then set force=true
    * @param force close the technical transaction even if other transactions are still open
    */
   public static void resetAllData( boolean force)
   {
      // The lock keeps other writers out while caches are cleared, and the transaction groups any
      // reloads done here. With force=true, the technical transaction is ended even when outer
      // callers still count on it.
      synchronized( DbOpenHelper.lock)
      {
         DbOpenHelper.openTransaction();

         PaymentMethod.invalidate();
         PaymentBookingTemplate.clearCache();
         AccountType.resetAllAccountNumbers();
         AccountingRule.reset();
         Setting.reload();
         Printer.clearCache();
         Customer.clearCache();
         CustomerGroup.clearCache();
         Discount.clearCache();
         Product.clearAll();
         ProductGroup.clearCache();

         User.clearCache();
         UserGroup.clearCache();
         UserPermission.clearCache();
         Receipt.clearCaches();
         Certificate.clearCache();
         DaldaFen.resetCache();
         Balance.clearCache();
         BalancePosition.clearCache();
         TimeRecordTask.clearCache();
         TimeRecord.ensureLoaded();


         DbOpenHelper.commitAndCloseTransaction(force);
      }
   }

   private static void runCsvTask( ExImportBase ta, String filePath)
   {
      // The task is marked selected before importDemoData receives the full CSV path.
      ta.setSelected(true);
      ta.importDemoData(filePath);
   }

   /**
    * Imports ALL importable data (extensively meant for {@link #wipeAllData()}-scenario).
    *
    * @param baseFolder folder containing the CSV files
    */
   public static void importCsvData(String baseFolder)
   {
      importCsvDataFolder(baseFolder, true);
   }

   /**
    *
    * @param baseFolder folder containing the CSV files
    * @param verbose if true, all data is wiped before the import and the current background image is kept
    */
   public static void importCsvDataFolder(String baseFolder, boolean verbose)
   {
      String backgroundImage = null;

      // Strips one leading slash only: "/demo" becomes "demo", and "//demo" becomes "/demo".
      baseFolder = baseFolder.startsWith("/") ? baseFolder.substring(1) : baseFolder;

      if(verbose) {
         // remember background image path before overwriting it.
         if (AppConfig.getBackgroundUrl().length() > 0 && AppConfig.isBackgroundImageEnabled()) {
            Setting s = Setting.BACKGROUND;
            // The path is kept only when the BACKGROUND setting is non-empty and equals
            // AppConfig's current URL, because wipeAllData below resets all Setting values.
            if(s.getValue() != null && s.getValue().length() > 0 && AppConfig.getBackgroundUrl().equals( s.getValue()))
                backgroundImage = s.getValue();
         }

         // start with wiping the database
         wipeAllData();
      }

      // import with language "de", then restore the previous language
      String language = ContextManager.getLanguage();
      ContextManager.setLanguage( "de");

      // The files are read in this fixed order: settings, printers and discounts, then product
      // groups before products, customer groups before customers, and user groups before users.
      runCsvTask( new BasicSettingsExchange(),  baseFolder+"/Grundeinstellungen.csv");
      runCsvTask( new PrinterTransfer(),        baseFolder+"/Drucker.csv");
      runCsvTask( new DiscountImportExport(),   baseFolder+"/Rabatte.csv");
      runCsvTask( new ProductGroupExchange(),   baseFolder+"/Artikelgruppen.csv");
      runCsvTask( new ProductExImport(),        baseFolder+"/Artikel.csv");
      runCsvTask( new CustomerGroupTransfer(),  baseFolder+"/Kundengruppen.csv");
      runCsvTask( new CustomerExchange(),       baseFolder+"/Kunden.csv");
      runCsvTask( new UserGroupExchange(),      baseFolder+"/Benutzergruppen.csv");
      runCsvTask( new UserExchange(),           baseFolder+"/Benutzer.csv");

      ContextManager.setLanguage( language);

      // Written back after the imports, which may have set their own BACKGROUND value.
      if( verbose && backgroundImage!=null && backgroundImage.length() > 0)
         Setting.BACKGROUND.setValue( backgroundImage);

      // Runs whether or not verbose is set, saving whatever state the imports left pending.
      postProcessData();
   }

   /**
    * Check if id is a valid object identifier (not {@code -1}).
    * @param id
    * @return true, if id is not equal {@code -1}
    */
   public static boolean isValidId( long id)
   {
      // True only for zero and positive ids. For example, -1 fails the first test, -7 fails the
      // second, and 0 passes both.
      return id != -1 && id >= 0;
   }

   public static void reportStatus( String status)
   {
      if( progressListener != null)
         progressListener.onPathSelected( status);
   }

   public static void reportProgress(int progress)
   {
      if( progressListener != null)
         progressListener.onIndexSelected( progress);
   }

   /**
    * Post-processing of data that might be needed after having imported data.
    *
    */
   public static void postProcessData()
   {
      // All saves share one transaction under the lock. commitTransaction uses force=false, so
      // inside an outer transaction they are committed only when that transaction closes.
      synchronized( DbOpenHelper.lock)
      {
         DbOpenHelper.openTransaction();

         PaymentMethod.flushPending();
         PaymentBookingTemplate.flushPending();
         AccountType.saveAccountNumbers();
         AccountingRule.saveAll();
         CommandEnum.saveConfig();
         Setting.saveAll();
         BalancePosition.finalizeReceiptSave();
         ChangeTrackedEntity.flushPending();
         ReceiptPositionDiscount.cleanup();
         ReceiptPosition.trimCache();
         Receipt.prepareCache();

         DbOpenHelper.commitTransaction();
      }
   }

   public static void setProgressListener(SelectionListener progressListener)
   {
      // Replaces any earlier listener; passing null turns reporting off.
      DbManager.progressListener = progressListener;
   }

   public static void wipeAllData()
   {
      AppLog.infoTagged( "Speedy", "DBManager.wipeAllData: start wiping...");
      // The forced reset closes any lingering technical transaction and drops cached objects.
      // Transactional data is deleted next, before the master data below.
      DbManager.resetAllData(true);
      DbManager.wipeTransactionalData();

      synchronized( DbOpenHelper.lock)
      {
         DbOpenHelper.openTransaction();

         // Sync is disabled and the device unregistered before any table is emptied.
         ServiceSyncHelper.disableSync();
         ServiceAccountManagement.unregisterDevice( null);

         ProtocolEntry.deleteAll();

         PaymentMethod.deleteAll();
         PaymentBookingTemplate.deleteAllTemplates();
         AccountType.detachAndReset();
         CommandEnum.resetAll();
         Setting.resetAll();
         Printer.deleteAll();
         Product.deleteAll();
         ProductGroup.deleteAll();
         ProductPricingRule.deleteAll();
         Customer.deleteAll();
         CustomerGroup.deleteAll();
         Discount.deleteAll();
         Balance.deleteAll();

         User.deleteAll();
         UserGroup.deleteAll();
         UserPermission.deleteAll();
         TimeRecordTask.deleteAll();

         // Written after ProtocolEntry.deleteAll above, so this success note is not removed with
         // the other entries.
         ProtocolEntry.insert3(RecordType.NONE, -1L, "", ContextManager.getContext().getString(R.string.txt_deleteAllDataSuccess));

         LockManager.getInstance().revokeCurrentLock();

         // Set after Setting.resetAll so the device-derived cashbox id is not lost in the reset.
         Setting.CASHBOX_ID.setValue(LicenseManager.getDeviceIdHash());

         // Runs after settings were reset, with both flags true.
         NumberRangeManager.getInstance().checkAndUpdateNumberRange(true, true);

         DbOpenHelper.commitTransaction();
      }

      AppLog.infoTagged( "Speedy", "DBManager.wipeAllData: wiping done!");
   }

   public static void wipeTransactionalData()
   {
      AppLog.infoTagged( "Speedy", "DBManager.wipeTransactionalData: start wiping...");
      // The forced reset drops cached receipts and other objects before their rows are deleted, so
      // no stale cache outlives the wipe.
      DbManager.resetAllData(true);
      synchronized( DbOpenHelper.lock)
      {
         DbOpenHelper.openTransaction();

         // delete transactional protocol entries
         ProtocolEntry.deleteForEntity(RecordType.RECEIPT);
         ProtocolEntry.deleteForEntity(RecordType.RECEIPT_CONFIRMATION);
         ProtocolEntry.deleteForEntity(RecordType.CERTIFICATE);
         ProtocolEntry.deleteForEntity(RecordType.DALDAFEN);

         // Only protocol entries of the four receipt-related record types above are removed; all
         // others remain until wipeAllData.
         Receipt.deleteAllReceipts();
         Certificate.deleteAll();
         DaldaFen.deleteAllClosingRuns();
         TimeRecord.deleteAll();
         // Every balance position is deleted, but only balances of the two types below are
         // deleted, so balances of other types remain without positions.
         BalancePosition.deleteAll();
         // delete customer credit and coupon balances
         Balance.deleteByType( app.model.AccountType.CUSTOMER_CREDIT);
         Balance.deleteByType( app.model.AccountType.COUPON);

         // Numbering restarts at 1; DALDAFEN_FULLID_LAST -1 marks that no closing run exists.
         Setting.RECEIPT_NUMBER_NEXT.setLongValue(1L);
         Setting.DALDAFEN_NUMBER_NEXT.setLongValue(1L);
         Setting.RECEIPT_NUMBER_NEXT_SIGN.setLongValue(1L);
         // The signature state is cleared together with the counters: the cash sum restarts at 0
         // and the last signature becomes an empty string.
         Setting.TURNOVER_CASH_SUM_SIGN.setDoubleValue(0.0d);
         Setting.RECEIPT_LAST_SIGNATURE.setValue("");

         Setting.RECEIPT_ID_NEXT.setLongValue(1L);
         Setting.DALDAFEN_ID_NEXT.setLongValue(1L);
         Setting.DALDAFEN_FULLID_LAST.setLongValue(-1L);

         // Checked after the counters were reset to 1.
         NumberRangeManager.getInstance().checkAndUpdateNumberRange(true, true);

         // Logged after the protocol deletions above, so the note survives the wipe.
         ProtocolEntry.insert3(RecordType.NONE, -1L, "", ContextManager.getContext().getString(R.string.txt_deleteReceiptsSuccess));

         DbOpenHelper.commitTransaction();
      }

      AppLog.infoTagged( "Speedy", "DBManager.wipeTransactionalData: wiping done!");
   }
}
