package com.brideto.cashbox.model.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.model.devices.printer.PrintManager;
import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncPhase;
import com.brideto.cashbox.model.network.ServiceSyncHelper.SyncState;

import app.core.AppLog;
import app.core.Notification2;
import app.core.NotificationManager2;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.devices.printing.ReceiptStatus;
import app.devices.printing.ServerTimeSync;
import app.externalorder.ExternalOrderData;
import app.externalorder.ExternalOrderStatus;
import app.model.IndexListener;
import app.model.LicenseManager;
import app.model.LockManager;
import app.model.NumberRangeManager;
import app.model.Printer;
import app.model.Receipt;
import app.model.RecordType;
import app.model.Setting;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import org.joda.time.DateTimeZone;
import app.util.Message;
import app.util.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service zur Synchronisation der Daten zwischen diesem Gerät und dem Sync-Server. 
 * 
 *
 */
public class ServiceSync_Service extends Service {

  /**
   * Indikator, ob der Service läuft. 
   */
  private boolean running = false;
  
  /**
   * Indikator, ob der Service beendet wurde.
   */
  private boolean stopped = true;
  
  /**
   * Synchronisiertes Objekt zum Warten. 
   */
  private final Object waitLock = new Object(); 

  /**
   * Guards running and stopped across onStartCommand, onDestroy, isRunning and the end of the
   * thread.
   */
  private final Object stateLock = new Object();
  
  /**
   * Einfacher Binder, der den Service selbst zurückgibt und damit den Zugriff auf dessen öffentliche Methoden erlaubt. 
   */
  public class LocalBinder extends Binder {
    /**
     * Hands out the service instance itself, so bound callers in the same process call its public
     * methods directly.
     */
    ServiceSync_Service getService() {
      return ServiceSync_Service.this;
    }
  }

  /**
   * Erzeugt eine neue Notifikation für {@link #startForeground(int, Notification)}. 
   * @return neu erzeugte Notification
   */
  private Notification createForegroundNotification() {
    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel mChannel = new NotificationChannel("SyncService", this.getString(R.string.lbl_servicesSyncTitle), NotificationManager.IMPORTANCE_LOW);
    // No sound and no badge; the channel only carries the ongoing foreground notification.
    mChannel.setSound(null, null);
    mChannel.setShowBadge(false);
    // Called on every onCreate; registering an existing channel id does not create a second
    // channel.
    mNotificationManager.createNotificationChannel(mChannel);
    return new Notification.Builder(this, mChannel.getId())
        .setSmallIcon(this.getApplicationInfo().icon)
        .setContentText(this.getText(R.string.lbl_servicesSyncTitle))
        .setPriority(Notification.PRIORITY_LOW)
        .build();
  }
  
  /**
   * Gibt einen Binder für diesen Service zurück (aka dieser Service selbst). 
   */
  @Override
  public IBinder onBind(Intent intent) {
    AppLog.debugTagged("Speedy", "ServiceSync_Service.onBind");
    return new LocalBinder();
  }

  /**
   * Thread, der die Sync-Operation ausführt und dann wartet. 
   *
   */
  private class SyncThread extends Thread {

    /**
     * Liste aller {@link Notification2}, die eingeblendet wurden. Diese Liste wird benötigt, damit die Notifications wieder entfernt werden 
     * können. 
     */
    private final List<Notification2> notifiedReceipts = new ArrayList<>();
    
    /**
     * Runs after every sync under the sync lock: notifications first, then external order
     * vouchers, then vouchers for the listed cashbox names.
     */
    private void doPostProcessing() {
      notifyForReceipts();
      printExternalOrderVouchers();
      if (hasPendingReceipts()) {
        // Matches open, unclosed receipts with at least one open voucher product not yet fully
        // printed. Grouping by ReceiptID yields one row per receipt.
        String selection = "r.ReceiptStatusID = " + ReceiptStatus.OPEN 
                + " AND r.ClosingStatus = 0 "
                + " AND (r.CashboxName = 'takeaway' OR r.CashboxName = 'shop' OR r.CashboxName = 'WIX' OR r.CashboxName LIKE '%servier.bar' OR r.CashboxName LIKE '%ordermaxx')"
                + " AND rp.Status = " + ReceiptStatus.OPEN
                + " AND p.PrintVoucher <> 0"
                + " AND rp.VoucherPrintedQuantity < rp.Quantity"
                ;
        // The two column names are given as one string; the generated SELECT still returns two
        // columns, read as index 0 and 1.
        String[] columns = new String[] { "r.ReceiptID, r.ReceiptNumber" };
        try (Cursor cursor = 
                DbOpenHelper.getDB().query(
                    "Receipts AS r "
                    + "INNER JOIN ReceiptPositions AS rp ON rp.ReceiptID = r.ReceiptID "
                    + "INNER JOIN Products AS p ON p.ProductID = rp.ProductID"
                    , columns, selection, null, "r.ReceiptID", null, null)) {
          while(cursor.moveToNext()) {
            printVouchersForReceipt(cursor.getLong(0), cursor.getString(1));
          }        
        } // try (Cursor
        catch (Throwable e) {
          AppLog.errorThrowable("ServiceSync_Service.doPostProcessing: voucher printing failed.", e);
        }  
      } // if (hasPendingReceipts
    }

    /**
     * Merge rule: every remote key with a non-null value overwrites or adds the local entry.
     * Remote nulls and keys absent remotely keep the local value. Example: local
     * {"a":"t1","b":"t2"} and remote {"b":"t3","c":null} give {"a":"t1","b":"t3"}. On empty remote
     * input or any parse error the local string is returned unchanged.
     */
    private String mergeTimestamps(String localTimestamps, String remoteTimestamps) {
      if(remoteTimestamps == null || remoteTimestamps.length() == 0) {
        AppLog.warnTagged("Speedy", "ServiceSync_Service.mergeLocalAndServerTimestamps: no remoteTimestamps given, do nothing!");
        return localTimestamps;
      }
      JSONObject merger;
      try {
        // A local value without "{" is the plain single-timestamp form sent as a URL parameter. It
        // is dropped here and replaced by the remote map.
        if(localTimestamps == null || localTimestamps.length() == 0 || !localTimestamps.contains("{")) {
          merger = new JSONObject();
        } else {
          // obtain local list of timestamps
          merger = new JSONObject(localTimestamps);
        }
        // merge remote with local. Do not overwrite those entries with null values contained in JSON message:
        JSONObject remote = new JSONObject(remoteTimestamps);
        for (Iterator<String> iterator = remote.keys(); iterator.hasNext();) {
          String key = iterator.next();
          if(remote.isNull(key)) {
            // do not merge existing entry with null value, so keep the local entry of existing
          } else {
            // Values are stored as strings; getString turns numeric remote values into text.
            merger.put(key, remote.getString(key));
          }
        }
        return merger.toString();
      } catch (Exception e) {
        AppLog.errorTagged("Speedy", "ServiceSync_Service.mergeLocalAndServerTimestamps: failed with " + e.getClass() + " " + e.getMessage());
        return localTimestamps;
      }
    }
    
    /**
     * Matching between cycles uses Notification2's equals and hashCode, through the HashSet and
     * the list lookups.
     */
    private void notifyForReceipts() {
      String[] columns = new String[] { "r.ReceiptID", "r.ReceiptNumber", "r.CashboxName", "r.ReceiptIDExternal", "r.ContextData", "r.ReceiptDateTime" };
      String selection = "r.ReceiptStatusID=" + ReceiptStatus.OPEN 
          + " AND r.ClosingStatus=0 AND r.ContextData NOT NULL AND r.ContextData != 'null' AND rc.ConfirmationStatusCode='" + ExternalOrderStatus.UNCONFIRMED.getCode() + "'";
      Set<Notification2> requestedNotifications = new HashSet<>();
      try (Cursor cursor = 
          DbOpenHelper.getDB().query(
              "Receipts AS r "
              + "INNER JOIN ReceiptConfirmations AS rc "
              + "ON rc.ReceiptID = r.ReceiptID"
              , columns, selection, null, null, null, null)) {
        while(cursor.moveToNext()) {
          String contextDataStr = cursor.getString(4);
          if(contextDataStr == null || contextDataStr.isBlank()) {
            continue;
          }
          // An exception skips only this row. The reconciliation below then works with all other
          // rows.
          try {
          JSONObject contextData = new JSONObject(contextDataStr);
          ExternalOrderData orderData = ExternalOrderData.fromContextData(contextData);
          if(orderData != null && !orderData.provider.isBlank()) {
            Notification2 notification = new Notification2(
                cursor.getString(3), 
                10, 
                true, 
                Utility.parseUtcDateTime(cursor.getString(5)).withZone(DateTimeZone.getDefault()), 
                0, 
                "Bestellung " + orderData.providerSrcIdExt, 
                "Unbestätigte Bestellung mit Belegnummer " + cursor.getString(1) + " von " + cursor.getString(2) + ". Externe ID: " + orderData.providerSrcIdExt
                );
            requestedNotifications.add(notification);
          }
          } catch(JSONException je) {
            AppLog.errorThrowable("ServiceSync_Service.notifyForReceipts: could not parse JSON.", je);
          } catch(Exception e) {
            AppLog.errorThrowable("ServiceSync_Service.notifyForReceipts: other error.", e);
          }
        }        
      } catch(Exception e) {
        AppLog.errorThrowable("ServiceSync_Service.notifyForReceipts: other error.", e);
      }
      
      // first update list for notification: remove notifications where condition not true anymore:
      Iterator<Notification2> iterator = notifiedReceipts.iterator();
      while(iterator.hasNext()) {
        Notification2 notification = iterator.next();
        if(!requestedNotifications.contains(notification)) {
          iterator.remove();
          NotificationManager2.getInstance().dismiss(notification);
        }
      }
      // second add all requested notifications and remember each of them once:
      for(Notification2 notification: requestedNotifications) {
        // add is called every cycle for every requested notification, including ones already
        // shown; the list records each only once.
        NotificationManager2.getInstance().add(notification);
        if(!notifiedReceipts.contains(notification)) {
          notifiedReceipts.add(notification);
        }
      }
    }


    private void printExternalOrderVouchers() {
      if(!hasPendingReceipts()) {
        return;
      }
      
      String[] columns = new String[] { "r.ReceiptID, r.ReceiptNumber" };
      // External orders are recognized only by the text externalOrder inside ContextData.
      String selection = "r.ReceiptStatusID = " + ReceiptStatus.OPEN 
              + " AND r.ClosingStatus = 0"
              + " AND r.ContextData NOT NULL AND r.ContextData LIKE '%externalOrder%'" 
              + " AND p.PrintVoucher <> 0"
              + " AND rp.Status = " + ReceiptStatus.OPEN
              + " AND rp.VoucherPrintedQuantity < rp.Quantity"
              ;
      try (Cursor cursor = 
              DbOpenHelper.getDB().query(
                  "Receipts AS r "
                  + "INNER JOIN ReceiptPositions AS rp ON rp.ReceiptID = r.ReceiptID "
                  + "INNER JOIN Products AS p ON p.ProductID = rp.ProductID"
                  , columns, selection, null, "r.ReceiptID", null, null)) {
        while(cursor.moveToNext()) {
          printVouchersForReceipt(cursor.getLong(0), cursor.getString(1));
        }        
      } // try (Cursor
      catch (Throwable e) {
        AppLog.errorThrowable("ServiceSync_Service.doPostProcessing: voucher printing failed.", e);
      }  
    }

    /**
     * Prints only when the lock is granted at once and releases it afterwards. In every other
     * state nothing is printed. The receipt stays in the voucher query and is tried again on the
     * next cycle.
     */
    private void printVouchersForReceipt(final long receiptId, final String receiptNumber) {
      LockManager.getInstance().requestLock("ServiceSync_Service", RecordType.RECEIPT, receiptId, receiptNumber, false, false, true);
      LockManager.LockResult lockStatus = LockManager.getInstance().getLockStatus("ServiceSync_Service", RecordType.RECEIPT, receiptId);
      switch(lockStatus) {
        case NOT_LOCKED:
          AppLog.warn("ServiceSync_Service.printVouchersForReceipt: requestLock called for receipt " + receiptId + " (" + receiptNumber + "), but lockStatus is still NOT_LOCKED.");
          break;
        case LOCK_REQUESTED_WAIT_FOR_CALLBACK:
          AppLog.debug("ServiceSync_Service.printVouchersForReceipt: requestLock called for receipt " + receiptId + " (" + receiptNumber + "), waiting for lock.");
          break;
        case LOCK_GRANTED:
          Receipt receipt = Receipt.findById(receiptId);
          try {
            PrintManager.printVouchersWithLockCheck(receipt, false);
          } finally {
            LockManager.getInstance().revokeLock("ServiceSync_Service", RecordType.RECEIPT, receiptId, receiptNumber);
          }
          break;
        case LOCKED_FOREIGN:
          AppLog.debug("ServiceSync_Service.printVouchersForReceipt: receipt " + receiptId + " (" + receiptNumber + ") is locked by another cashbox.");
          break;
        default:
          AppLog.debug("ServiceSync_Service.printVouchersForReceipt: receipt " + receiptId + " (" + receiptNumber + ") could not be locked (" + lockStatus.name() + ").");
          break;
      }
      
    }

    /**
     * True when any active printer has QR code or voucher copy printing enabled. Voucher printing
     * is skipped otherwise.
     */
    private boolean hasPendingReceipts() {
      return Printer.getActive().stream().anyMatch(printer -> printer.isQrCodeEnabled() || printer.isVoucherCopyPrintEnabled());
    }

    
    /**
     * Called on the sync thread, so listeners are not notified on the main thread.
     */
    private void notifyListener(SyncPhase status) {
      if(listener != null) {
        listener.onSyncPhase(status);
      }
    }

    /**
     * Führt den eigentlichen Sync durch: 
     * <br> 1. Lokale Änderungen der Sync-Tasks sammeln
     * <br> 2. Daten an den Server senden
     * <br> 3. Antwort des Servers durch die Sync-Tasks verarbeiten lassen
     * <br> 4. Zeitstempel des Servers speichern und Ergebnis vermerken
     */
    private void performSync() {
      // check some preconditions before doing anything:
      if(!LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
        return;
      }
      if (Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0 || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() == 0) {
        return;
      }
      if(!NetworkManager.getInstance().isNetworkConnected()) {
        AppLog.warnTagged("Speedy", "ServiceSync: no network available. Do nothing!");
        // 444 is the code this class uses for a missing network; it is not a response from the
        // server.
        ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.ERROR).setText("444 " + NetworkManager.httpErrorMessage(444, null));
        // batchLimit receives the same code as the status text on every exit of this method, and
        // 200 on success.
        ServiceSync_Service.this.getSyncStatus().batchLimit = 444;
        notifyListener(SyncPhase.E_SYNC_FINISHED_ERROR);
        return;
      }
      
      // all preconditions are fulfilled, now do the sync:
      NetworkRequest networkRequest = new NetworkRequest(); 
      networkRequest.setReadTimeoutSeconds(Setting.SERVICE_SERVER_TIMEOUTSECS.getIntValue());
      final List<IndexListener> changedEntities = new ArrayList<IndexListener>();
      
      JSONObject requestMsg = new JSONObject(); 
      JSONObject syncData = new JSONObject(); 
      AppLog.debugTagged("Speedy", "------------- Sync started -------------------");
      String serverURL;
      try {
        notifyListener(SyncPhase.B_PREPARING_TO_SEND);
        serverURL = 
            Setting.SERVICE_SERVER_BASEURL.getValue() + "/" 
            + "srvSyncDataReadWrite.php?accountName=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_NAME.getValue()) + "&accountPasswd=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_PASSWD.getValue()) 
            + "&appUUID=" + Setting.APP_UUID.getValue() + "&description=" + NetworkManager.urlEncode(Setting.CASHBOX_NAME.getValue())
            + "&numberRangeMin=" + NumberRangeManager.getInstance().getMinId() + "&numberRangeMax=" + NumberRangeManager.getInstance().getMaxId();
        NetworkManager.getInstance().addTrustedHosts(Setting.SERVICE_SERVER_BASEURL.getValue(), null);

        // pass update informations to server:
        for(SyncTask syncTask: ServiceSyncHelper.syncTasks) {
          // Every task appends the entities it packed to the shared changedEntities list. Tasks
          // returning null or an empty object are left out of syncData.
          JSONObject syncTaskDataArray = syncTask.createRequest(changedEntities, fullSyncRequested);
          if (syncTaskDataArray != null && syncTaskDataArray.length() > 0) {
            syncData.put(syncTask.getName(), syncTaskDataArray);
          }
        }
        // skip sync if payload contains no data:
        if(syncData.length()==0) {
          // Returns before the attempt timestamp is written, so a cycle without local data is not
          // recorded as an attempt.
          ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.SUCCESS).setText("");
          ServiceSync_Service.this.getSyncStatus().batchLimit = 200;
          notifyListener(SyncPhase.E_SYNC_FINISHED_SUCCESS);
          return;
        }
        requestMsg.put("syncData", syncData);
        // pass previously obtained server-side timestamps for incremental changes on server-side:
        Setting lastSyncTimestamps = Setting.SERVICE_SYNC_LAST_SYNC_SERVER;
        // Two formats: a JSON map of timestamps goes into the request body. Any other stored value
        // goes into the URL as lastSyncDateTimeUTCServer.
        if(lastSyncTimestamps.getValue().contains("{")) {
          requestMsg.put("lastSyncDateTimes", new JSONObject(lastSyncTimestamps.getValue()));
          AppLog.debugTagged("Speedy", "Sync: pass lastSyncDateTimes to server: " + lastSyncTimestamps.getValue());
        } else {
          serverURL += "&lastSyncDateTimeUTCServer=" + NetworkManager.urlEncode(lastSyncTimestamps.getValue());
          AppLog.debugTagged("Speedy", "Sync: pass lastSyncDateTimes in serverURL: " + lastSyncTimestamps.getValue());
        }
        // Written after the request has been built but before it is sent, so it also marks
        // attempts that fail on the network.
        Setting.SERVICE_SYNC_LAST_SYNC_ATTEMPT_TIMESTAMP.setDateTimeValue(ServerTimeSync.getClientTime());
      } catch(Exception e) {
        String message = "Exception " + e.getClass().toString() + ". " + e.getMessage();
        AppLog.errorTagged("Speedy", "Service Sync: " + message);
        ServiceSync_Service.this.getSyncStatus().syncResult = ServerTimeSync.getServerTime();
        ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.ERROR).setText("500 " + NetworkManager.httpErrorMessage(500, null) + "  (" + message + ")");
        ServiceSync_Service.this.getSyncStatus().batchLimit = 500;
        
        AppLog.debugTagged("Speedy", "ServiceSync: call setIsChangedLocally(true) on each affected entity.....");
        // mark all records which has previously sucessfully been read from database as changed locally:
        synchronized (DbOpenHelper.lock) {
          // The entities are re-marked in one transaction under DbOpenHelper.lock, so the next
          // sync either sees all of them as changed or none.
          DbOpenHelper.openTransaction();
          for(IndexListener entity: changedEntities) {
            entity.onIndexSelected(-1);
          }
          DbOpenHelper.commitTransaction();
        }
        notifyListener(SyncPhase.E_SYNC_FINISHED_ERROR);
        return; // Keine Übertragung durchführen, nur im Ergebnis vermerken und sofort wieder zurück springen.
      }
      // The phase depends only on whether any task collected local entities.
      if (changedEntities.size() > 0) {
        notifyListener(SyncPhase.C1_SEND_WITH_CLIENTDATA);
      } else {
        notifyListener(SyncPhase.C2_SEND_WITHOUT_CLIENTDATA);
      }
      
      // perform call to remote server:
      long startTime = System.currentTimeMillis();
      // Blocks the sync thread until the server answers or the read timeout set above expires.
      // Answers slower than 2000 ms are logged as warnings.
      String resultText = networkRequest.requestSync(serverURL, "UTF-8", requestMsg.toString());
      long durationTime = System.currentTimeMillis() - startTime;
      if(durationTime > 2000) {
        AppLog.warnTagged("Speedy", "ServiceSync: call server finished (slow server response of " + durationTime + " msec!)");
      } else {
        AppLog.debugTagged("Speedy", "ServiceSync: call server finished (" + durationTime + " msec)");
      }
      
      // check server response:
      if (networkRequest.getResponseCode() != 200) {
        AppLog.warnTagged("Speedy", "ServiceSync: server response received. Error " + networkRequest.getResponseCode() + " " + networkRequest.getResponseMessage());
        ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.ERROR).setText(networkRequest.getResponseCode() + " " + networkRequest.getResponseMessage());
        ServiceSync_Service.this.getSyncStatus().batchLimit = networkRequest.getResponseCode();

        AppLog.debugTagged("Speedy", "ServiceSync: call setIsChangedLocally(true) on each affected entity.....");
        // mark all records which has previously sucessfully been read from database as changed locally:
        synchronized (DbOpenHelper.lock) {
          DbOpenHelper.openTransaction();
          for(IndexListener entity: changedEntities) {
            entity.onIndexSelected(-1);
          }
          DbOpenHelper.commitTransaction();
        }
        AppLog.debugTagged("Speedy", "ServiceSync: call setIsChangedLocally(true) done.");
        notifyListener(SyncPhase.E_SYNC_FINISHED_ERROR);
      } else { // successful response received from server
        notifyListener(SyncPhase.D_PROCESSING_RESPONSE);
        try {
          // parse JSON message:
          JSONObject syncResponse = new JSONObject(resultText); 
          // meta, syncData and syncStats are required; getJSONObject throws if one is missing, and
          // the catch below reports 500.
          JSONObject metaObject = syncResponse.getJSONObject("meta");
          JSONObject syncDataObject = syncResponse.getJSONObject("syncData");
          JSONObject syncStatsObject = syncResponse.getJSONObject("syncStats");
          int serverVersionInt = metaObject.optInt("serverVersionCode", 0);
          // The minimum accepted server version code is 307000, which the message shows as 3.7.0.
          if(serverVersionInt < 307000) {
            AppLog.errorTagged("Speedy", "Service Sync receive: server version too old (" + metaObject.optInt("serverVersionCode", 0) + ", " + metaObject.optString("serverVersionName", "?") + ")");
            ServiceSync_Service.this.getSyncStatus().syncResult = ServerTimeSync.getServerTime();
            ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.ERROR).setText(ContextManager.getString(R.string.txt_servicesSyncServerVersionTooOld).replace("$1", metaObject.optString("serverVersionName", "1.1")).replace("$2", "3.7.0"));
            ServiceSync_Service.this.getSyncStatus().batchLimit = 503;
            notifyListener(SyncPhase.E_SYNC_FINISHED_ERROR);
          } else {
            // getString throws if runtimeSecs is missing, so this field is required as well.
            AppLog.debugTagged("Speedy", "ServiceSync: process received data (update local entities/DB)... server runtimeSecs: " + syncResponse.getString("runtimeSecs"));
            // let each sync task process its part of the response:
            for(SyncTask syncTask : ServiceSyncHelper.syncTasks) {
              try {
                JSONObject syncTaskDataArray = syncDataObject.optJSONObject(syncTask.getName());
                if (syncTaskDataArray != null) {
                  syncTask.processResponse(syncTaskDataArray, syncStatsObject, ServiceSync_Service.this.getSyncStatus());
                }
              } catch(Exception e) {
                AppLog.errorTagged("Speedy", "Service Sync receive: sync handler " + syncTask.getClass().getName() + " failed with " + e.getClass().getName() + " " + e.getMessage());
                throw e;
              }
            }

            // save the timestamps for incremental changes on server used on next sync:
            Setting lastSyncTimestamps = Setting.SERVICE_SYNC_LAST_SYNC_SERVER;
            // merge old and new timestamps:
            String mergedSyncTimestamps = mergeTimestamps(lastSyncTimestamps.getValue(), syncResponse.optString("lastSyncDateTimes"));
            // Timestamps are saved only after every task has processed its part. A failed task
            // therefore leaves the old timestamps for the next request.
            lastSyncTimestamps.setValue(mergedSyncTimestamps);
            ServiceSync_Service.this.getSyncStatus().syncResult = ServerTimeSync.getServerTime();
            ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.SUCCESS).setText("");
            ServiceSync_Service.this.getSyncStatus().batchLimit = 200;
            Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.setDateTimeValue(ServerTimeSync.getClientTime());
            notifyListener(SyncPhase.E_SYNC_FINISHED_SUCCESS);
          }
        } catch(Exception e) {
          String message = "Exception " + e.getClass().toString() + ". " + e.getMessage() + ". HTTP response: " + resultText;
          AppLog.errorTagged("Speedy", "Service Sync receive: " + message);
          ServiceSync_Service.this.getSyncStatus().syncResult = ServerTimeSync.getServerTime();
          ServiceSync_Service.this.getSyncStatus().status.setType(Message.Severity.ERROR).setText("500 " + NetworkManager.httpErrorMessage(500, null) + "  (" + message + ")");
          ServiceSync_Service.this.getSyncStatus().batchLimit = 500;
          notifyListener(SyncPhase.E_SYNC_FINISHED_ERROR);
        }
      }
      AppLog.debugTagged("Speedy", "------------- Sync finished -------------------");
    }
    
    /**
     * Hauptmethode des Threads, endet wenn der Service beendet wurde oder der Sync nicht konfiguriert ist. Außerhalb des Standby wird 
     * {@link #performSync()} mit anschließender Nachbearbeitung durchgeführt. 
     * <br> Wenn der Gerätestatus "Standby" gesetzt ist, wird {@link #performSync()} nicht durchgeführt. Nach 
     * {@link Setting#SERVICE_SYNC_INTERVAL_IDLE_CYCLES} Wartezyklen bei ausgeschaltetem Bildschirm wird der Standby wieder aufgehoben. 
     */
    @Override
    public void run() {
      // start sync loop:
      while(!stopped) {
        // check preconditions of network sync!
        if( !LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)
            || Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0 || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() == 0) {
          // Ends the thread when network sync is unlicensed or has no account. stopped is then set
          // below, so isRunning returns false.
          AppLog.debugTagged("Speedy", "ServiceSync_Service.SyncServiceThread.run: sync service not configured. Stop SyncServiceThread!");
          break;
        }
        // run this sync cycle if applicable! Otherwise wait for next cycle:
        if (standby) {
          AppLog.debugTagged("Speedy", "ServiceSync_Service.SyncServiceThread: device is on standby. Pause sync cycle for the next " + idleCycles + " cycles...");
        } else {
          // time to do the next sync:
          synchronized (ServiceSyncHelper.syncLock) {
            // Cleared before the sync, so a trigger that arrives during performSync stays set. It
            // then leads to another sync 1000 ms later.
            syncTriggered = false;
            performSync();
            // A stop that arrives during the network call skips post-processing and leaves the
            // loop.
            if(stopped) {
              break;
            }
            doPostProcessing();
          }
        }
        if(stopped) {
          break;
        }
        // 1. Überlast: nächsten Sync schnell auslösen.
        if (getSyncStatus().status.isSuccess() && getSyncStatus().hasLimitReached()) {
          AppLog.warnTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sync overload. Trigger next sync quickly... sleep 300 msec...");
          Utility.sleepQuietly(300);
          // reset standby counter because of active handling:
          idleCycles = 0;
          standby = false;
          continue;
        }
        // 2. synchronisation was triggered meanwhile
        if (getSyncStatus().status.isSuccess() && syncTriggered) {
          AppLog.infoTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sync now. Trigger next sync quickly... sleep 1000 msec...");
          Utility.sleepQuietly(1000);
          // reset standby counter because of active handling:
          idleCycles = 0;
          standby = false;
          continue;
        }
        try {
          synchronized (waitLock) {
            AppLog.debugTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sleep " + syncIntervalMillis + " msec...");
            // Waits at most syncIntervalMillis; triggerSyncNow or onDestroy ends the wait early.
            // Standby example: with SERVICE_SYNC_INTERVAL_IDLE_CYCLES = 6 and a 10 s interval, the
            // first screen-off wake sets standby. Six more wakes count idleCycles down to 0 and
            // lift it. One sync then runs, and the next screen-off wake starts standby again,
            // giving about one sync per 70 s.
            waitLock.wait(syncIntervalMillis);
            // prüfen, ob der Bildschirm noch aktiv ist und falls nicht, den Standby-Zähler setzen bzw. herunterzählen:
            if(powerManager!=null && !powerManager.isScreenOn()) {
              if(!standby) {
                idleCycles = Setting.SERVICE_SYNC_INTERVAL_IDLE_CYCLES.getIntValue();
                standby = true;
              } else {
                idleCycles--;
                if(idleCycles<=0) {
                  standby = false;
                }
              }
            } else {
              // reset standby counter because of active handling:
              idleCycles = 0;
              standby = false;
            }
          }
        }
        catch (InterruptedException e) {
          // An interrupt is treated like a trigger: standby is cleared and the next sync runs at
          // once.
          AppLog.debugTagged("Speedy", "ServiceSync_Service.SyncServiceThread: sleep was interrupted. Sync now.");
          // reset standby counter because of active handling:
          idleCycles = 0;
          standby = false;
        }
      }
      // Set under stateLock so isRunning and onStartCommand see the end of the thread
      // consistently.
      synchronized (stateLock) {
        stopped = true;
        running = false;
      }
      AppLog.debugTagged("Speedy", "ServiceSync_Service.SyncServiceThread: thread stopped. Bye!!!");
    }
    
  }
  
  private boolean syncTriggered = false;
  
  
  private int syncIntervalMillis = 10000;
  /**
   * Passed to every task's createRequest on each sync while set.
   */
  private boolean fullSyncRequested = false;
  PowerManager powerManager = null;
  /**
   * Indikator, ob der aktuelle Gerätestatus auf "Standby" gesetzt ist. 
   */
  private boolean standby = false; 
  /**
   * Remaining screen-off waits before standby is lifted; only meaningful while standby is true.
   */
  private int idleCycles = 0;
  
  /**
   * Replaced by resetSyncStatus; the sync thread calls getSyncStatus() each time, so a reset
   * during a sync takes effect from its next write.
   */
  private SyncState syncStatus = new SyncState();
  private SyncListener listener = null;
  
  /**
   * Beendet den Service: setzt {@link #stopped} auf 'true' und weckt den wartenden Sync-Thread. 
   */
  @Override
  public void onDestroy() {
    AppLog.debugTagged("Speedy", "ServiceSync_Service.onDestroy (stopService)");
    super.onDestroy();
    synchronized (stateLock) {
      // The thread checks stopped after waking. A sync in progress still finishes its network call
      // before the thread exits.
      stopped = true;
      running = false;
      synchronized (waitLock) {
        waitLock.notify();
      }
    }
  }
  
  /**
   * Startet den Sync-Thread, falls er noch nicht läuft.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppLog.debugTagged("Speedy", "ServiceSync_Service.onStartCommand called...");
    // Read on every start command, even when the thread is already running. Example: 30 s gives
    // 30000 ms, used from the next wait on.
    syncIntervalMillis = Setting.SERVICE_SYNC_INTERVAL_SECS.getIntValue() * 1000;
    synchronized (stateLock) {
      // running ensures that repeated start commands do not start a second sync thread.
      if (!running) {
        running = true;
        AppLog.debugTagged("Speedy", "ServiceSync_Service.onStartCommand: initialize sync service service...");
        stopped = false;
        new SyncThread().start();
      }
    }
    // START_STICKY lets the system recreate the service after it has been killed; the intent is
    // not used here.
    return Service.START_STICKY;
  }


  @Override
  public void onCreate() {
    AppLog.debugTagged("Speedy", "ServiceSync_Service.onCreate called...");
    // Sets the service as context only when none is set yet, before anything below uses
    // ContextManager.
    if (ContextManager.getContextOrRaw(true) == null) {
      ContextManager.setContext(this);
    }
    super.onCreate();
    // From Android O on, the service is put in the foreground with notification id 1.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification notification = createForegroundNotification();
      startForeground(1, notification);
    }
    try {
      powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    } catch(Exception e) {
      AppLog.warnTagged("Speedy", "ServiceSync_Service.onCreate: failed to get powerManager. " + e.getClass() + " " + e.getMessage());
      powerManager = null;
    }
  }

  /**
   * Liefert, ob der Sync-Thread noch nicht beendet wurde. 
   * @return true, solange {@link #stopped} nicht gesetzt ist
   */
  public boolean isRunning() {
    // True from the start command until the thread has ended or the service is destroyed.
    synchronized (stateLock) {
      return !stopped;
    }
  }
  
  /**
   * Setzt {@link #fullSyncRequested}. 
   * @param fullSyncRequested neuer Wert 
   */
  public void setFullSyncRequested(boolean fullSyncRequested) {
    this.fullSyncRequested = fullSyncRequested;
  }

  /**
   * Setzt ein {@link SyncListener}, der bei Erreichen bestimmter Sync-Phase informiert wird. 
   * @param listener zu informierendes Listener-Objekt
   */
  public void setListener(SyncListener listener) {
    this.listener = listener;
  }
  
  /**
   * Löst einen sofortigen Sync-Lauf aus, indem der wartende {@link SyncThread} geweckt wird. 
   */
  public void triggerSyncNow() {
    AppLog.debugTagged("Speedy", "ServiceSync_Service.triggerSyncNow: call threadSignalingObject.notify()");
    // Set before the notify so the request is not lost when the thread is not waiting at that
    // moment.
    syncTriggered = true;
    synchronized (waitLock) {
      waitLock.notify();  
    }
  }
  
  /**
   * Setzt {@link #syncStatus} neu auf eine leere Instanz von {@link SyncState}. 
   */
  public void resetSyncStatus() {
    syncStatus = new SyncState();
  }
  
  /**
   * Liefert {@link #syncStatus}. 
   * @return syncStatus
   */
  public SyncState getSyncStatus() {
    return syncStatus;
  }
  
  /**
   * Listener, der beim Eintreten von Sync-Phasen informiert wird.   
   *
   */
  public interface SyncListener {
    /**
     * bei Eintritt in eine bestimmte Sync-Phase wird diese Methode aufgerufen.
     * @param status neue Phase des Sync-Vorgangs
     */
    void onSyncPhase(SyncPhase status);
  }
}
