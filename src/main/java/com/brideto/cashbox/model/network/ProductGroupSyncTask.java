/*
 * Exchanges product groups with a server in both directions, controlled by the
 * SERVICE_SYNC_DIR_PRODUCTS setting. createRequest packs at most 100 product groups with a pending
 * insert into clientData and marks each one. When asked, it also counts the pending groups left
 * over in remainingCount. processResponse then creates or updates local groups from serverData and
 * writes counters, including that remainingCount, into the stats entry sd_productgroups. Because
 * remainingCount links the two calls, createRequest must run before processResponse for the
 * reported remaining-send figure to belong to the same round.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;

import app.model.ProductGroup;
import app.model.Setting;

import app.devices.printing.ObjectStatus;

import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;

public class ProductGroupSyncTask extends SyncTask {

    /**
     * Pending groups beyond the 100-item cap, counted during the last createRequest called with
     * determineRemaining true; it is reset to 0 at the start of every createRequest and read by
     * processResponse.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        return "sd_productgroups";
    }

    @Override
    public boolean isSendEnabled() {
        // Values 1 or 3 turn this on, and 2 or 3 turn on isReceiveEnabled; createRequest asks for
        // serverData only when this is true.
        return (Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject jResponse, JSONObject jStats, ServiceSyncHelper.SyncState state) {

    // /////////////////////////////////////////////////////////////////////
    // insert and update Product Groups
    // /////////////////////////////////////////////////////////////////////
        int createdCount = 0;
        int zeroCount = 0;
        int errorCount = 0;
        JSONArray jServerData = jResponse.optJSONArray("serverData");
        if(jServerData != null) {
            for(int i = 0; i < jServerData.length(); i++) {
                JSONObject jItem;
                try {
                    jItem = jServerData.getJSONObject(i);
                    DateTime changeTimestamp = Utility.parseUtcDateTime(jItem.getString("ChangedDateTimeUTC"));
                    // The id falls back to -1 when ProductGroupID is not a number. A found group
                    // whose id is -1 counts as unknown locally, and a new group is created from
                    // the server id, text and sort index.
                    ProductGroup productGroup = ProductGroup.findById(Utility.parseLongOrDefault(jItem.getString("ProductGroupID"), -1L));
                    if(productGroup.getId() == -1L) {
                    	productGroup = ProductGroup.create(Utility.parseLongOrDefault(jItem.getString("ProductGroupID"), -1L), 
                            							   JsonHelper.getStringOrDefault(jItem, "ProductGroupText", ""), 
                                                           jItem.optInt("SortIndex", 0));
                        createdCount++;
                    } else {
                        // An existing group is updated only when the server change time is
                        // strictly later than its own timestamp. An equal or older time skips the
                        // item without touching any counter: for example, a local 10:00 with a
                        // server 10:00 is skipped, while a server 10:01 updates.
                        if(!changeTimestamp.isAfter(productGroup.getTimestamp())) {
                            continue;
                        }
                        // zeroCount counts updated existing groups, and createdCount counts new
                        // ones.
                        zeroCount++;
                    }
                    // New and updated groups alike take every field from the item. Text, colours
                    // and Cashboxes default to an empty string, SortIndex and DisplayMode to 0,
                    // and Status to the ACTIVE code.
                    productGroup.setText(JsonHelper.getStringOrDefault(jItem, "ProductGroupText", ""));
                    productGroup.setBgColor(JsonHelper.getStringOrDefault(jItem, "BgColor", ""));
                    productGroup.setTextColor(JsonHelper.getStringOrDefault(jItem, "TextColor", ""));
                    productGroup.setSortIndex(jItem.optInt("SortIndex", 0));
                    productGroup.setStatus(ObjectStatus.fromCode(jItem.optInt("Status", ObjectStatus.ACTIVE.getCode())));
                    // getString throws when DiscountID or ParentProductGroupID is missing. The
                    // item then goes to the catch and errorCount after the setters above have
                    // already run, and setState is never reached for it.
                    productGroup.setDiscountId(Utility.parseLongOrDefault(jItem.getString("DiscountID"), -1L));
                    productGroup.setParentProductGroupId(Utility.parseLongOrDefault(jItem.getString("ParentProductGroupID"), -1L));
                    productGroup.setDisplayMode(jItem.optInt("DisplayMode", 0));
                    productGroup.setCashboxes(JsonHelper.getStringOrDefault(jItem, "Cashboxes", ""));

                    productGroup.setState(0, changeTimestamp, true);

                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "Exception ProductGroups: " +  e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }
            }
        }

    // /////////////////////////////////////////////////////////////////////
    // send and receive stats
    // /////////////////////////////////////////////////////////////////////
        try {
            // If jStats has no sd_productgroups entry, both counter sets are reset. Otherwise
            // every counter is overwritten with this round's values, and missing keys read as 0.
            ServiceSyncHelper.SyncStats stats = state.getOrCreateStats(this.getName());

            JSONObject jDirStats = jStats.optJSONObject(this.getName());
            if(jDirStats == null) {
                stats.resetReceiveCounters();
                stats.resetSendCounters();
            } else {
                stats.transmitted      = jDirStats.optInt("transmitted");
                stats.inserted         = jDirStats.optInt("inserted");
                stats.updated          = jDirStats.optInt("updated");
                stats.errors           = jDirStats.optInt("error");
                // remainingSend comes from the count made by the preceding createRequest, not from
                // the server.
                stats.remainingSend    = this.remainingCount;
                stats.returned         = jDirStats.optInt("returned");
                stats.createdCount     = createdCount;
                stats.zeroCount        = zeroCount;
                stats.receiveErrors    = errorCount;
                stats.remainingReceive = jDirStats.optInt("remaining");

                if(jDirStats.optInt("transmitted") != 0 || jDirStats.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync " + this.getName() +  ": sent " + jDirStats.optInt("transmitted") +  " (remaining " + stats.remainingSend + "), received " + jDirStats.optInt("returned") +  " (remaining " + stats.remainingReceive + ")");
                }

                // The threshold of 100 in each direction matches the caps used in createRequest:
                // at most 100 groups are sent, and selectLimit is 100. For example, returned 100
                // sets receiveLimitReached, while returned 99 clears it.
                stats.sendLimitReached = jDirStats.optInt("transmitted") >= 100;
                if(stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync " + this.getName() +  ": send limit reached!");
                }
                stats.receiveLimitReached = jDirStats.optInt("returned") >= 100;
                if(stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync " + this.getName() +  ": receive limit reached!");
                }
            }

        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync ProductGroups write stats: exception " +  e.getClass().toString() + ". " + e.getMessage());
        }
    }
    
    @Override
    public void resetBalancePositions() {
        // Walks the same filtered list that createRequest walks and applies onIndexSelected(-1) to
        // each group, where createRequest applies 0 to the groups it sends.
        List<ProductGroup> productGroupList = ProductGroup.getAllFiltered(true);
        for(ProductGroup productGroup: productGroupList) {
            productGroup.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List changedEntities, boolean determineRemaining) {
        try {
            // Cleared first, so a request built without determineRemaining reports 0 remaining.
            this.remainingCount = 0;
            JSONArray jClientData = new JSONArray();
            if(this.isReceiveEnabled()) {
                List<ProductGroup> productGroupList = ProductGroup.getAllFiltered(true);
                int count = 0;
                for(ProductGroup productGroup: productGroupList) {
                    // Only groups with a pending insert are candidates. The first 100 are sent.
                    // After that, with determineRemaining the loop goes on counting the rest into
                    // remainingCount; without it the loop stops at the 101st. For example, 130
                    // pending groups send 100 and leave remainingCount at 30 or 0.
                    if(productGroup.isPendingInsert()) {
                        // respect max 100 items per request
                        if(count < 100) {
                            changedEntities.add(productGroup);
                            // Each sent group goes into the caller's changedEntities and gets
                            // onIndexSelected(0) before its JSON is built.
                            productGroup.onIndexSelected(0);

                            JSONObject jobject = new JSONObject();
                            // Ids, including DiscountID and ParentProductGroupID, are sent as
                            // strings, the same form processResponse reads back with getString and
                            // parseLongOrDefault.
                            jobject.putOpt("ProductGroupID",         Long.toString(productGroup.getId()));
                            jobject.putOpt("ChangedDateTimeUTC",     Utility.formatUtcDateTime(productGroup.getTimestamp()));
                            jobject.putOpt("ProductGroupText",       productGroup.getText());
                            jobject.putOpt("BgColor",                productGroup.getBgColor());
                            jobject.putOpt("TextColor",              productGroup.getTextColor());
                            jobject.putOpt("SortIndex",              productGroup.getSortIndex());
                            jobject.putOpt("Status",                 productGroup.getStatus().getCode());
                            jobject.putOpt("DiscountID",             Long.toString(productGroup.getDiscountId()));
                            jobject.putOpt("ParentProductGroupID",   Long.toString(productGroup.getParentProductGroupId()));
                            jobject.putOpt("DisplayMode",            productGroup.getDisplayMode());
                            jobject.putOpt("Cashboxes",              productGroup.getCashboxes());
                            jClientData.put(jobject);
                            count++;
                        } else {
                            if(determineRemaining) {
                                this.remainingCount++;
                            } else {
                                break;
                            }
                        }
                     }
                }
            }

            JSONObject jBody = new JSONObject();
            // clientData is omitted when nothing was pending.
            if(jClientData.length() > 0) {
                jBody.put("clientData", jClientData);
            }

            // serverData, selectLimit 100 and determineRemaining are added only when isSendEnabled
            // holds, and determineRemaining appears only when it is true.
            if(this.isSendEnabled()) {
                jBody.put("serverData",           true);
                jBody.put("selectLimit",          100);
                if(determineRemaining) {
                    jBody.put("determineRemaining",   true);
                }
            }
            return jBody;
        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync ProductGroups: exception " + e.getClass().toString() + ". " +  e.getMessage());
            // Any exception gives null rather than a partial body.
            return null;
        }
    }

}
