/*
 * Keeps the entity locks held by LockManager in step with a server in both directions.
 * createRequest puts locks that have a pending local insert into a clientData array and can ask
 * for server data with a limit of 500. processResponse then applies the server's lock list to
 * LockManager: it creates or updates the locks the server reports and releases the ones it no
 * longer reports. It also records counters under the name sd_locks in the shared SyncState. The
 * SERVICE_SYNC_DIR_RECEIPTS setting decides which of the two parts runs.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;

import app.model.LockManager;
import app.model.RecordType;
import app.model.Setting;

import app.util.JsonHelper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;

public class LockSyncTask extends SyncTask {

    @Override
    public String getName() {
        return "sd_locks";
    }

    @Override
    public boolean isSendEnabled() {
        // Values 1 and 3 turn this on, and 2 and 3 turn on isReceiveEnabled, so 3 enables both and
        // any other value enables neither; createRequest uses this flag only to decide whether
        // server data is requested.
        return (Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_RECEIPTS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject jResponse, JSONObject jStats, ServiceSyncHelper.SyncState state) {
        // Collects every lock the server response matched, so the release pass below can tell
        // which local locks the server did not report.
        List<LockManager.Lock> touchedLockList = new ArrayList<>();

    // /////////////////////////////////////////////////////////////////////
    // insert and update locks
    // /////////////////////////////////////////////////////////////////////
        for(LockManager.Lock currentEntry: (List<LockManager.Lock>) LockManager.getInstance().getAllLocks()) {
            // clearTrusted runs on every local lock before anything else, even when the response
            // turns out to carry no serverData array.
            currentEntry.clearTrusted();
        }
        int createdCount = 0;
        int zeroCount = 0;
        int errorCount = 0;
        JSONArray jServerData = jResponse.optJSONArray("serverData");
        if(jServerData != null) {
            for(int i = 0; i < jServerData.length(); i++) {
                JSONObject jItem;
                try {
                    jItem = jServerData.getJSONObject(i);
                    // getString throws when ChangedDateTimeUTC or LockedEntityID is missing; the
                    // item then lands in the catch and is counted in errorCount.
                    DateTime locktime = Utility.parseUtcDateTime(jItem.getString("ChangedDateTimeUTC"));
                                            
                    // Lookup uses the entity type code (RecordType.NONE when absent) and the
                    // entity id (-1 when LockedEntityID is not a number). If findLockByType finds
                    // nothing, findUiLock is asked with the same pair; if that also gives null,
                    // the item is logged and skipped without counting as an error.
                    LockManager.Lock lock = LockManager.getInstance().findLockByType(jItem.optInt("LockedEntityTypeID", RecordType.NONE.getCode()), Utility.parseLongOrDefault(jItem.getString("LockedEntityID"), -1L));
                    if(lock == null) {
                        lock = LockManager.getInstance().findUiLock(jItem.optInt("LockedEntityTypeID", RecordType.NONE.getCode()), Utility.parseLongOrDefault(jItem.getString("LockedEntityID"), -1L));
                        if(lock == null) {
                            AppLog.errorTagged("Speedy", "Error!! Could not create lock object for " + jItem.optInt("LockedEntityTypeID") + " " + Utility.parseLongOrDefault(jItem.getString("LockedEntityID"), -1L));
                            continue;
                        }
                        lock.setDescription(JsonHelper.getStringOrDefault(jItem, "LockedEntityText", ""));
                        // createdCount counts items that were matched only through findUiLock;
                        // only those take LockedEntityText as their description, while locks found
                        // by type keep theirs.
                        createdCount++;
                    } else {
                        // A lock with a pending local insert keeps its local state: it is not
                        // updated, not added to touchedLockList, and the release pass below also
                        // leaves it alone.
                        if(lock.isPendingInsert()) {
                            continue;
                        }
                        // zeroCount counts existing locks that this response updates.
                        zeroCount++;
                    }
                    lock.setAppUuid(JsonHelper.getStringOrDefault(jItem, "LockOwnerID", ""));
                    lock.setOwnerInfo(JsonHelper.getStringOrDefault(jItem, "LockOwnerText", ""));
                    // setState is called twice: first with the action parsed from LockActionName
                    // (an empty string when missing), then with index 0, the server change time
                    // and true.
                    lock.setState(LockManager.Lock.Action.fromName(JsonHelper.getStringOrDefault(jItem, "LockActionName", "")));
                    lock.setState(0, locktime, true);
                    touchedLockList.add(lock);

                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "Exception Locks: " +  e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }
            }

        // release all locks which were not touched
            for(LockManager.Lock lock: (List<LockManager.Lock>) LockManager.getInstance().getAllLocks()) {
                if(!touchedLockList.contains(lock)) {
                    if(!lock.isPendingInsert()) {
                        lock.release();
                    }
                }
            }
            LockManager.getInstance().processStickyList();
        }

    // /////////////////////////////////////////////////////////////////////
    // send and receive stats
    // /////////////////////////////////////////////////////////////////////
        try {
            // If jStats has no entry named sd_locks, both the receive and the send counters are
            // reset instead of being filled in.
            ServiceSyncHelper.SyncStats stats = state.getOrCreateStats(this.getName());
            
            JSONObject jDirStats = jStats.optJSONObject(this.getName());
            if(jDirStats == null) {
                stats.resetReceiveCounters();
                stats.resetSendCounters();
            } else {
                // optInt gives 0 for any missing key, and each assignment overwrites the previous
                // value instead of adding to it.
                stats.transmitted      = jDirStats.optInt("transmitted");
                stats.inserted         = jDirStats.optInt("inserted");
                stats.updated          = jDirStats.optInt("updated");
                stats.errors           = jDirStats.optInt("error");
                // remainingSend is always 0 and both limit flags are cleared, because
                // createRequest sends every qualifying lock in one request and never counts
                // leftovers.
                stats.remainingSend    = 0;
                stats.returned         = jDirStats.optInt("returned");
                stats.createdCount     = createdCount;
                stats.zeroCount        = zeroCount;
                stats.receiveErrors    = errorCount;
                stats.remainingReceive = jDirStats.optInt("remaining");

                if(jDirStats.optInt("transmitted") != 0 || jDirStats.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync " + this.getName() +  ": sent " + jDirStats.optInt("transmitted") +  " (remaining " + stats.remainingSend + "), received " + jDirStats.optInt("returned") +  " (remaining " + stats.remainingReceive + ")");
                }

                stats.sendLimitReached = false;
                stats.receiveLimitReached = false;
            }

        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync Locks write stats: exception " +  e.getClass().toString() + ". " + e.getMessage());
        }
    }


    @Override
    public void resetBalancePositions() {
        // NOP
    }

    @Override
    public JSONObject createRequest(List changedEntities, boolean determineRemaining) {
        try {
            JSONArray jClientData = new JSONArray();
            // Local locks go into clientData only when isReceiveEnabled holds, that is with
            // setting 2 or 3.
            if(this.isReceiveEnabled()) {
                for(LockManager.Lock currentEntry: (List<LockManager.Lock>) LockManager.getInstance().getAllLocks()) {
                    // A lock is sent only when it has a non-empty app UUID, a non-negative entity
                    // id and a pending insert; there is no cap on how many are sent.
                    if(currentEntry.getAppUuid() == null || currentEntry.getAppUuid().length() == 0 ||
                       currentEntry.getEntityId() < 0 ||
                       !currentEntry.isPendingInsert()) {
                        continue;
                    }     

                    // Each sent lock is added to the caller's changedEntities and gets
                    // onIndexSelected(0) before its JSON is built.
                    changedEntities.add(currentEntry);
                                    
                    currentEntry.onIndexSelected(0);

                    JSONObject jobject = new JSONObject();
                    jobject.putOpt("ChangedDateTimeUTC",      Utility.formatUtcDateTime(currentEntry.getTimestamp()));
                    jobject.putOpt("LockActionName",          currentEntry.getState().name());
                    jobject.putOpt("LockedEntityTypeID",      currentEntry.getLockedEntityType().getCode());
                    jobject.putOpt("LockedEntityID",          Long.toString(currentEntry.getEntityId()));
                    jobject.putOpt("LockedEntityText",        currentEntry.getDescription());
                    jobject.putOpt("LockOwnerID",             currentEntry.getAppUuid());
                    jobject.putOpt("LockOwnerText",           currentEntry.getChangeDescription());
                    jClientData.put(jobject);
                    }
            }

            JSONObject jBody = new JSONObject();
            // clientData is left out entirely when no lock qualifies, so with setting 1 the body
            // holds only serverData and selectLimit.
            if(jClientData.length() > 0) {
                jBody.put("clientData", jClientData);
            }

            // Server data with selectLimit 500 is requested only when isSendEnabled holds; with
            // setting 2 and no qualifying locks the body is an empty object.
            if(this.isSendEnabled()) {
                 jBody.put("serverData",    true);
                 jBody.put("selectLimit",   500);
            }
            return jBody;
        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync Locks: exception " + e.getClass().toString() + ". " +  e.getMessage());
            // Any exception while building the body is logged and null is returned instead of a
            // partial body.
            return null;
        }
    }
}
