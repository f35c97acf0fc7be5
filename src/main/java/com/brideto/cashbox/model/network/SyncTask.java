/*
 * Abstract contract for every entry in ServiceSyncHelper.syncTasks. Each task builds a request,
 * processes the response into the shared SyncState, resets its data for resync, and has send and
 * receive switches.
 */
package com.brideto.cashbox.model.network;

import java.util.List;

import org.json.JSONObject;

/**
 * Base Class..
 */
public abstract class SyncTask {

    public SyncTask() {
    }

    public abstract String getName();

    public abstract void processResponse(JSONObject data, JSONObject sd_stats, ServiceSyncHelper.SyncState syncState);

    public abstract void resetBalancePositions();

    public abstract JSONObject createRequest(List entities, boolean determineRemaining);

    public abstract boolean isSendEnabled();

    public abstract boolean isReceiveEnabled();
}
