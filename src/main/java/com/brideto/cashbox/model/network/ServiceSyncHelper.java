/*
 * Static helper between the UI and the background sync service. setOnSyncFinishedListener binds an
 * Activity to ServiceSync_Service. serviceConnection then stores the bound service, installs
 * serviceCallback and passes on the stored syncActive flag, and serviceCallback forwards each
 * SyncPhase to the registered listener on that Activity's UI thread. The fixed syncTasks array
 * holds one instance per task type; their send and receive switches drive hasPendingTasks and
 * canSync, and the SyncStats they write into SyncState feed computeCounts and hasLimitReached.
 * While no service is bound, triggerSync and refreshSync do nothing and getSyncState hands out an
 * empty state.
 */
package com.brideto.cashbox.model.network;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.devices.printing.ServerTimeSync;
import app.model.LicenseManager;
import app.model.Setting;
import app.network.NetworkManager;
import org.joda.time.DateTime;
import app.util.Message;
import app.util.Utility;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/* 
 * ServiceSync 외부 접근용 Helper Class
 */
public abstract class ServiceSyncHelper {

    /**
     * Only setSyncService assigns this, through serviceConnection. It is null until a bind
     * completes and becomes null again on disconnection.
     */
    private static ServiceSync_Service syncService = null;
    /**
     * Stored so that a service bound later still receives the flag in onServiceConnected.
     */
    private static boolean syncActive = false;

    /**
     * Set and cleared together with listenerActivity. That Activity owns the service binding, and
     * its UI thread receives the phase callbacks.
     */
    private static OnSyncFinishedListener syncListener = null;

    private static Activity listenerActivity;

    /**
     * In the code here, only resyncEverything holds this lock, while it resets every task and
     * clears the last-sync-server setting.
     */
    public static final Object syncLock = new Object();

    /**
     * One shared instance per task type. getTaskOfType returns these same objects, so per-task
     * state such as BalancePositionsSync.localRemaining lives in them.
     */
    public static final SyncTask syncTasks[] = {
            new SettingsSyncService(),
            new SdBalancesSync(),
            new BalancePositionsSync(),
            new DiscountSync(),
            new CustomerGroupSync(),
            new CustomerSync(),
            new ProductGroupSyncTask(), new ProductSyncService(), new ProductPricingRuleSyncTask(),
            new UserGroupSync(), new SyncUsers(), new SyncUserPermissions(),
            new TimeRecordingTaskSync(), new TimeRecordSync(),
            new CertificatesSync(), new ReceiptSyncService(), new ReceiptPosSync(), new ReceiptDiscountSyncService(),new ReceiptConfirmationSyncService(), 
            new ClosingRunsSync(),
            new LockSyncTask()
    };

    /**
     * Per-task counters stored in SyncState under the task's key. As BalancePositionsSync fills
     * them, the send group holds the server's report on uploaded rows and the receive group holds
     * the local import results.
     */
    public static class SyncStats {

        public String key = "";
        public int statusCode = 200;
        public String statusText = "";

        // send 
        public int transmitted = 0;
        public int inserted = 0;
        public int updated = 0;
        public int errors = 0;
        public int remainingSend = 0;
        public boolean sendLimitReached = false;
        // receive 
        public int returned = 0;
        public int createdCount = 0;
        public int zeroCount = 0;
        public int receiveErrors = 0;
        public int remainingReceive = 0;
        public boolean receiveLimitReached = false;

        public void resetSendCounters() {
            this.transmitted = 0;
            this.inserted = 0;
            this.updated = 0;
            this.errors = 0;
            this.remainingSend = 0;
            this.sendLimitReached = false;
        }

        public void resetReceiveCounters() {
            this.returned = 0;
            this.createdCount = 0;
            this.zeroCount = 0;
            this.receiveErrors = 0;
            this.remainingReceive = 0;
            this.receiveLimitReached = false;
        }
    }

    public static class SyncCounts {

        // 처리된 Count
        public int processed = 0;
        // 남은 Count
        public int remaining = 0;
        // 전체(최대) Count
        public int total = 0;
        // 진행률 (%)
        public int percent = 0;
    }

    /**
     * State of a sync run. statsByKey is a ConcurrentHashMap, which lets iteration run while tasks
     * add entries.
     */
    public static class SyncState {

        public DateTime syncResult = null;
        public Message status = Message.newSuccess();

        public int batchLimit = 200;

        public Map statsByKey = new ConcurrentHashMap();
        private SyncCounts counts = new SyncCounts();

        /**
         * Derives progress in 100-row rounds rather than rows. It also updates the same SyncCounts
         * object that every call returns.
         */
        public SyncCounts computeCounts() {
            int maxRemaining = 0;
            Iterator iterator = this.statsByKey.values().iterator();

            while (iterator.hasNext()) {
                ServiceSyncHelper.SyncStats entry = (ServiceSyncHelper.SyncStats) iterator.next();
                // Example: remainingSend 250 gives 3 rounds and remainingReceive 40 gives 1. The
                // largest value over all tasks, here 3, becomes remaining.
                int sendRounds = (int) Math.ceil(entry.remainingSend / 100.0);
                maxRemaining = Math.max(sendRounds, maxRemaining);
                int receiveRounds = (int) Math.ceil(entry.remainingReceive / 100.0);
                maxRemaining = Math.max(receiveRounds, maxRemaining);
            }

            this.counts.remaining = maxRemaining;
            if (this.counts.remaining == 0) {
                this.counts.total = 0;
            } else {
                // total keeps the highest remaining seen since remaining last reached 0, so it
                // holds the size of the run at its start.
                this.counts.total = Math.max(this.counts.total, this.counts.remaining);
            }

            if (this.counts.total != 0 && this.counts.remaining != 0) {
                // Example: total 5 and remaining 3 give (5-3)*100/5 = 40. When nothing remains the
                // result is 100.
                this.counts.percent = (this.counts.total - this.counts.remaining) * 100 / this.counts.total;
            } else {
                this.counts.percent = 100;
            }

            if (this.counts.percent < 0) {
                this.counts.percent = 0;
            }

            // With the numbers above, processed is 5-3 = 2. The clamps keep percent and processed
            // from going negative.
            this.counts.processed = this.counts.total - this.counts.remaining;
            if (this.counts.processed < 0) {
                this.counts.processed = 0;
            }

            return this.counts;
        }

        /**
         * Returns the stored entry, or stores and returns a new one named after the key. The key
         * must not be null, because ConcurrentHashMap rejects null keys in put.
         */
        public ServiceSyncHelper.SyncStats getOrCreateStats(String key) {
            ServiceSyncHelper.SyncStats entry = null;
            if (key != null) {
                entry = (ServiceSyncHelper.SyncStats) this.statsByKey.get(key);
            }

            if (entry == null) {
                entry = new ServiceSyncHelper.SyncStats();
                entry.key = key;
                this.statsByKey.put(key, entry);
            }

            return entry;
        }

        public Map getStatsMap() {
            return this.statsByKey;
        }

        /**
         * Returns true at the first entry that has either limit flag set. An empty map gives
         * false.
         */
        public boolean hasLimitReached() {
            Iterator iterator = this.statsByKey.values().iterator();

            ServiceSyncHelper.SyncStats entry;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                entry = (ServiceSyncHelper.SyncStats) iterator.next();
            } while (!entry.sendLimitReached && !entry.receiveLimitReached);

            return true;
        }
    }

    /**
     * The service calls this on each phase change. Nothing is posted without both a listener and
     * an Activity. Inside the Runnable the listener is read again, because it may be removed
     * between posting and running.
     */
    private static ServiceSync_Service.SyncListener serviceCallback = new ServiceSync_Service.SyncListener() {
        @Override
        public void onSyncPhase(ServiceSyncHelper.SyncPhase phase) {
            final ServiceSyncHelper.OnSyncFinishedListener listenerFinal = ServiceSyncHelper.getSyncListener();
            final Activity activityFinal = ServiceSyncHelper.getActivity();
            // 리스너가 있을 경우에만 UI 스레드에서 전달
            if (listenerFinal != null && activityFinal != null) {
                activityFinal.runOnUiThread(new Runnable() {
                    public void run() {
                        ServiceSyncHelper.OnSyncFinishedListener listener = ServiceSyncHelper.getSyncListener();
                        if (listener != null) {
                            listener.onSyncPhaseChanged(phase);
                        }
                    }
                });
            }
        }
    };

    public static enum SyncPhase {
        A_IDLE, 
        B_PREPARING_TO_SEND, 
        C1_SEND_WITH_CLIENTDATA, 
        C2_SEND_WITHOUT_CLIENTDATA, 
        D_PROCESSING_RESPONSE, 
        E_SYNC_FINISHED_SUCCESS, 
        E_SYNC_FINISHED_ERROR
    }

    public static Message getSyncStatus() {
        return buildSyncStatus(true);
    }

    /**
     * The checks run in a fixed order and the first match wins. For example, a missing account
     * reports txt_servicesNoAccount even when the network is down. The last-success line is
     * prepended only when the stored timestamp's year is after 2000.
     */
    public static Message buildSyncStatus(boolean includeRunningStatus) {
        String lastSyncStr = "";
        if (Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTimeValue().getYear() > 2000) {
            lastSyncStr = ContextManager.getString(R.string.lbl_servicesSyncLastSuccess) + " " + Utility.formatDateTime(Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTimeValue(), Utility.DATE_TIME_FORMAT) + "\n";
        }

        Message result;

        if (!LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
            result = Message.newSuccess();
        } else if (Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0 || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() == 0) {
            result = Message.newError().setText(lastSyncStr + ContextManager.getString(R.string.txt_servicesNoAccount));
        } else if (!hasPendingTasks()) {
            result = Message.newError().setText(lastSyncStr + ContextManager.getString(R.string.txt_servicesNoSync));
        } else if (!canSync()) {
            result = Message.newError().setText(lastSyncStr + ContextManager.getString(R.string.txt_servicesNoSync));
        } else if (!NetworkManager.getInstance().isNetworkConnected()) {
            result = Message.newWarning().setText(lastSyncStr + ContextManager.getString(R.string.lbl_services_http_444));
        } else if (!ServerTimeSync.isTimeAdjustEnabled()) {
            result = Message.newWarning().setText(lastSyncStr + ContextManager.getString(R.string.txt_clockWarningServer));
        } else if (getSyncState() != null && getSyncState().status.isProblem()) {
            result = Message.newError().setType(getSyncState().status.getType()).setText(lastSyncStr + getSyncState().status.getText());
        } else if (Setting.SERVICE_SYNC_LAST_SYNC_SUCCESS_TIMESTAMP.getDateTimeValue().isBefore(ServerTimeSync.getClientTime().minusDays(3))) {
            result = Message.newWarning().setText(ContextManager.getString(R.string.txt_servicesSyncTooOld).replace("$1", Integer.toString(3)));
        } else if (!includeRunningStatus || isServiceRunning()) {
            result = Message.newSuccess().setText(lastSyncStr + ContextManager.getString(R.string.txt_servicesSyncRunningFine));
        } else {
            result = Message.newWarning().setText(ContextManager.getString(R.string.txt_servicesSyncNotRunning));
        }

        return result;
    }

    public static void triggerSync() {
        if (syncService != null) {
            syncService.resetSyncStatus();
        }
    }

    /**
     * syncListener and listenerActivity are kept, so a later enableSync binds that pair again.
     * Errors from unbinding or stopping are only logged.
     */
    public static void disableSync() {
        AppLog.debugTagged("Speedy", "ServiceSync.disable...");
        Intent intent = new Intent(ContextManager.getContext(), ServiceSync_Service.class);
        try {
            if (listenerActivity != null) {
                listenerActivity.unbindService(serviceConnection);
            }
            ContextManager.getContext().stopService(intent);
            AppLog.debugTagged("Speedy", "ServiceSync.disabled.");
        } catch (Exception e) {
            AppLog.warnTagged("Speedy", "ServiceSync.disable: error during stopService " + e.getClass().getName() + " " + e.getMessage());
        }
    }

    /**
     * forceStart bypasses only the SERVICE_SYNC_ENABLED switch. The license feature and both
     * account settings are still required.
     */
    public static void enableSync(boolean forceStart) {
        if (!LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)) {
            return;
        }
        if (Setting.SERVICE_ACCOUNT_NAME.getValue().length() <= 0
                || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() <= 0
                || (!Setting.SERVICE_SYNC_ENABLED.getBoolean() && !forceStart)) {
            return;
        }

        AppLog.debugTagged("Speedy", "ServiceSync.enable. Start service...");

        Intent intent = new Intent(ContextManager.getContext(), ServiceSync_Service.class);
        // From Android 8 (API 26), a service started while the app may be in the background has to
        // be started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextManager.getContext().startForegroundService(intent);
        } else {
            ContextManager.getContext().startService(intent);
        }
        // Binding the kept pair again makes onServiceConnected attach the newly started service.
        if (syncListener != null && listenerActivity != null) {
            ServiceSyncHelper.setOnSyncFinishedListener(listenerActivity, syncListener);
        }
    }

    /**
     * Compares the exact class, so a subclass does not match. Returns the first match, or null
     * when no task has that class.
     */
    public static SyncTask getTaskOfType(Class<?> clazz) {
        for (SyncTask task : syncTasks) {
            if (task.getClass().equals(clazz)) {
                return task;
            }
        }
        return null;
    }

    /**
     * While unbound, each call returns a new SyncState with a null syncResult and no stats, so
     * nothing written into it is kept.
     */
    public static SyncState getSyncState() {
        SyncState result = null;
        if (syncService != null) {
            result = syncService.getSyncStatus();
        } else {
            result = new SyncState();
        }
        return result;
    }

    /**
     * True as soon as one task has sending or receiving enabled.
     */
    private static boolean hasPendingTasks() {
        boolean result = false;
        for (SyncTask task : syncTasks) {
            if (task.isReceiveEnabled() || task.isSendEnabled()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same conditions as enableSync without forceStart, plus the need for at least one pending
     * task.
     */
    public static boolean canSync() {
        boolean result = LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)
                && Setting.SERVICE_ACCOUNT_NAME.getValue().length() > 0
                && Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() > 0
                && Setting.SERVICE_SYNC_ENABLED.getBoolean()
                && hasPendingTasks();
        return result;
    }

    public static boolean isServiceRunning() {
        if (syncService != null) {
            return syncService.isRunning();
        }
        return false;
    }

    // 동기화 결과가 아직 없거나 전송된 데이터가 있으면 true
    public static boolean isSyncPending() {
        // Because an unbound helper returns a fresh state with a null syncResult, the sync counts
        // as pending until a bound service has a result.
        SyncState syncState = getSyncState();
        if (syncState != null && syncState.syncResult != null) {
            for (SyncStats ss : (Collection<SyncStats>) syncState.getStatsMap().values()) {
                if (ss.transmitted > 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only the exact registered pair is removed, so a stale Activity cannot clear a newer
     * registration.
     */
    public static void removeOnSyncFinishedListener(Activity activity, OnSyncFinishedListener listener) {
        if (syncListener == listener && listenerActivity == activity) {
            syncListener = null;
            listenerActivity = null;

            try {
                activity.unbindService(serviceConnection);
            } catch (Exception e) {
                AppLog.warnTagged("Speedy", "ServiceSync.removeOnSyncFinishedListener: unbindService failed, this is uncritical. Maybe it was not bound before? " + e.getClass().toString() + " " + e.getMessage());
            }
        }
    }

    /**
     * Resets each task and clears the last-sync-server setting under syncLock, so every task's
     * data is marked for transfer again.
     */
    public static void resyncEverything(boolean triggerServiceEnable) {
        AppLog.debugTagged("Speedy", "ServiceSync: resyncEverything");
        synchronized (syncLock) {
            for (SyncTask task : syncTasks) {
                task.resetBalancePositions();
            }
            Setting.SERVICE_SYNC_LAST_SYNC_SERVER.setValue("");
        }
        // enableSync(true) runs only when canSync is false, for example with the sync switch off.
        // It forces the service to start anyway.
        if (triggerServiceEnable && !canSync()) {
            enableSync(true);
        }
    }

    public static void setSyncActive(boolean active) {
        syncActive = active;
        if (syncService != null) {
            // If a service is already bound it gets the flag now. Otherwise onServiceConnected
            // passes it on later.
            syncService.setFullSyncRequested(active);
        }
    }

    static ServiceSync_Service.SyncListener getServiceCallback() {
        return serviceCallback;
    }

    static ServiceSync_Service getSyncService() {
        return syncService;
    }

    static boolean isActive() {
        return syncActive;
    }

    static OnSyncFinishedListener getSyncListener() {
        return syncListener;
    }

    static Activity getActivity() {
        return listenerActivity;
    }

    static void setSyncService(ServiceSync_Service service) {
        syncService = service;
    }

    /**
     * Replaces any earlier pair, unbinding it first, and then binds the new Activity.
     * BIND_ABOVE_CLIENT is the bind flag used.
     */
    public static void setOnSyncFinishedListener(Activity activity, OnSyncFinishedListener listener) {
        if (listenerActivity != null && syncListener != null) {
            removeOnSyncFinishedListener(listenerActivity, syncListener);
        }

        syncListener = listener;
        listenerActivity = activity;

        try {
            AppLog.debugTagged("Speedy", "ServiceSync.setOnSyncFinishedListener: bind " + activity.getLocalClassName() + " to sync service");
            // 해당 Activity를 Service에 Binding
            boolean rc = activity.bindService(new Intent(activity, ServiceSync_Service.class), serviceConnection, Context.BIND_ABOVE_CLIENT);
            // The pair stays registered even when binding fails; the failure is only logged.
            if (!rc) {
                AppLog.errorTagged("Speedy", "ServiceSync.setOnSyncFinishedListener: bindService failed with return false!");
            }
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "ServiceSync.setOnSyncFinishedListener: bindService failed with " + e.getClass().toString() + " " + e.getMessage());
        }

    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceSync_Service.LocalBinder binder = (ServiceSync_Service.LocalBinder) service;

            // bind를 통한 Service
            setSyncService(binder.getService());
            // The service is stored first so that getSyncService below returns it. Then the phase
            // callback and the stored syncActive flag are handed over.
            getSyncService().setListener(getServiceCallback());
            getSyncService().setFullSyncRequested(isActive());
            AppLog.debugTagged("Speedy", "SyncServiceService: ServiceConnection.onServiceConnected (bound)");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, triggerSync and refreshSync do nothing, isServiceRunning returns false,
            // and getSyncState returns fresh empty states.
            setSyncService(null);
            AppLog.debugTagged("Speedy", "SyncServiceService: ServiceConnection.onServiceDisconnected (unbound)");
        }
    };

    /**
     * Calls triggerSyncNow on the bound service, whereas triggerSync calls resetSyncStatus. Both
     * do nothing while unbound.
     */
    public static void refreshSync() {
        if (syncService != null) {
            syncService.triggerSyncNow();
        }
    }

    public interface OnSyncFinishedListener {

        /* 동기화 단계가 바뀌면 UI 스레드에서 호출 */
        public void onSyncPhaseChanged(ServiceSyncHelper.SyncPhase phase);
    }
}
