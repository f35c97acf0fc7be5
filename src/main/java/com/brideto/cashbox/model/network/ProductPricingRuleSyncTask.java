/*
 * Exchanges product pricing rules with a server, controlled by the SERVICE_SYNC_DIR_PRODUCTS
 * setting. createRequest serialises at most 100 rules with a pending insert, including their id
 * lists, optional date and time windows and days, and can count the leftovers in remainingCount.
 * processResponse applies newer server rules to local objects and adds this round's counters onto
 * the stats entry sd_productpricingrules. Dates use Utility.ISO_DATE_FORMAT and times use the
 * HH:mm pattern in both directions. An empty string stands for an absent date or time window.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;

import app.model.Product;
import app.model.ProductPricingRule;
import app.model.Setting;

import app.devices.printing.ObjectStatus;

import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ProductPricingRuleSyncTask extends SyncTask {

    /**
     * Pending rules beyond the 100-item cap, counted during the last createRequest called with
     * determineRemaining true; it is reset at the start of every createRequest and copied into
     * stats.remainingSend by processResponse.
     */
    private int remainingCount = 0;
    /**
     * Time-of-day pattern used both to parse StartTime and EndTime and to format them, for example
     * 08:30 or 17:45; only hours and minutes are carried.
     */
    private final String timePattern = "HH:mm";

    @Override
    public String getName() {
        return "sd_productpricingrules";
    }

    @Override
    public boolean isSendEnabled() {
        return (Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_PRODUCTS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject jResponse, JSONObject jStats, ServiceSyncHelper.SyncState state) {

    // /////////////////////////////////////////////////////////////////////
    // insert and update Product Pricing Rules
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
                    // Unknown ids fall back to -1. When the rule found has id -1 it is counted as
                    // created, but no create call is made: the fields below are set on the object
                    // that findById returned.
                    ProductPricingRule productPricingRule = ProductPricingRule.findById(Utility.parseLongOrDefault(jItem.getString("ProductPricingRuleID"), -1L));
                    if(productPricingRule.getId() == -1L) {
                        createdCount++;
                    } else {
                        // An existing rule changes only when the server time is strictly later
                        // than its own; equal or older items are skipped and not counted.
                        if(!changeTimestamp.isAfter(productPricingRule.getTimestamp())) {
                            continue;
                        }
                        zeroCount++;
                    }
                    // Each id list is read with optString, so a missing key is parsed from an
                    // empty string; in the other direction, createRequest builds these strings
                    // with joinIds.
                    productPricingRule.setCustomerGroups(ProductPricingRule.parseCustomerGroupIds(jItem.optString("CustomerGroupIDs", "")));
                    productPricingRule.setCustomers(ProductPricingRule.parseCustomerIds(jItem.optString("CustomerIDs", "")));
                    productPricingRule.setProductGroups(ProductPricingRule.parseProductGroupIds(jItem.optString("ProductGroupIDs", "")));
                    productPricingRule.setProducts(ProductPricingRule.parseProductIds(jItem.optString("ProductIDs", "")));
                    productPricingRule.setUserGroups(ProductPricingRule.parseUserGroupIds(jItem.optString("UserGroupIDs", "")));
                    productPricingRule.setUsers(ProductPricingRule.parseUserIds(jItem.optString("UserIDs", "")));
                    productPricingRule.setKeywords(jItem.optString("Keywords", ""));

                    String startDateValue = jItem.optString("StartDate", "");
                    String endDateValue = jItem.optString("EndDate", "");
                    // The date window is set only when both StartDate and EndDate are non-empty;
                    // if either is empty, the rule keeps whatever window it already had. A
                    // non-empty value that does not fit ISO_DATE_FORMAT throws, and the item
                    // counts as an error.
                    if(startDateValue.length() > 0 && endDateValue.length() > 0) {
                        DateTime startDate = DateTime.parse(startDateValue, Utility.ISO_DATE_FORMAT);
                        DateTime endDate = DateTime.parse(endDateValue, Utility.ISO_DATE_FORMAT);
                        productPricingRule.setDateInterval(startDate, endDate);
                    }

                    String startTimeValue = jItem.optString("StartTime", "");
                    String endTimeValue = jItem.optString("EndTime", "");
                    if(startTimeValue.length() > 0 && endTimeValue.length() > 0) {
                        // Times are parsed with HH:mm into DateTime values, so only their hour and
                        // minute are meaningful. As with dates, both values must be present, and
                        // malformed text sends the item to the catch.
                        DateTime startDate = DateTime.parse(startTimeValue, DateTimeFormat.forPattern(timePattern));
                        DateTime endDate = DateTime.parse(endTimeValue, DateTimeFormat.forPattern(timePattern));
                        productPricingRule.setTimeInterval(startDate, endDate);
                    }

                    // A missing DaysOfWeek reaches parseDays as an empty string.
                    productPricingRule.setDays(ProductPricingRule.parseDays(jItem.optString("DaysOfWeek", "")));

                    // Missing SortIndex, PriceLevel and Status all default to 1.
                    productPricingRule.setSortIndex(jItem.optInt("SortIndex", 1));
                    productPricingRule.setPriceLevel(jItem.optInt("PriceLevel", 1));
                    productPricingRule.setStatus(ObjectStatus.fromCode(jItem.optInt("Status", 1)));

                    // setState runs last, with index 0, the server change time and true. An item
                    // that throws earlier skips it, even though the setters before the failure
                    // have already changed the rule.
                    productPricingRule.setState(0, changeTimestamp, true);

                } catch(Exception e) {
                    AppLog.errorTagged("Speedy", "Exception Products: " +  e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }
            }
        }

    // /////////////////////////////////////////////////////////////////////
    // send and receive stats
    // /////////////////////////////////////////////////////////////////////
        try {
            // If jStats has no sd_productpricingrules entry, both counter sets are reset.
            ServiceSyncHelper.SyncStats stats = state.getOrCreateStats(this.getName());

            JSONObject jDirStats = jStats.optJSONObject(this.getName());
            if(jDirStats == null) {
                stats.resetReceiveCounters();
                stats.resetSendCounters();
            } else {
                // These counters are added onto the values already in stats, while the two
                // remaining figures are assigned. For example, transmitted 100 in one response and
                // 40 in the next leave stats.transmitted at 140 if the stats object is not reset
                // in between.
                stats.transmitted      += jDirStats.optInt("transmitted");
                stats.inserted         += jDirStats.optInt("inserted");
                stats.updated          += jDirStats.optInt("updated");
                stats.errors           += jDirStats.optInt("error");
                stats.remainingSend     = this.remainingCount;
                stats.returned         += jDirStats.optInt("returned");
                stats.createdCount     += createdCount;
                stats.zeroCount        += zeroCount;
                stats.receiveErrors    += errorCount;
                stats.remainingReceive  = jDirStats.optInt("remaining");

                // Logged for every response that has a stats entry, even when nothing was sent or
                // returned.
                AppLog.debugTagged("Speedy", "Sync " + this.getName() +  ": sent " + jDirStats.optInt("transmitted") +  " (remaining " + stats.remainingSend + "), received " + jDirStats.optInt("returned") +  " (remaining " + stats.remainingReceive + ")");

                // The thresholds of 100 match the per-request send cap and selectLimit 100, and
                // they are judged on this response's values, not on the accumulated totals.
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
            AppLog.errorTagged("Speedy", "Service Sync ProductPricingRules write stats: exception " +  e.getClass().toString() + ". " + e.getMessage());
        }
    }
    
    @Override
    public void resetBalancePositions() {
        // Uses getAll, the same list createRequest walks, and applies onIndexSelected(-1) to every
        // rule.
        List<ProductPricingRule> productPricingRuleList = ProductPricingRule.getAll();
        for(ProductPricingRule productPricingRule: productPricingRuleList) {
            productPricingRule.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List changedEntities, boolean determineRemaining) {

        try {

            // Cleared first, so a request built without determineRemaining reports 0 remaining.
            this.remainingCount = 0;
            JSONArray jClientData = new JSONArray();
            if(this.isReceiveEnabled()) {
                List<ProductPricingRule> productPricingRuleList = ProductPricingRule.getAll();
                int count = 0;
                for(ProductPricingRule productPricingRule: productPricingRuleList) {
                    // The first 100 pending rules are sent. Beyond that, the rest are counted when
                    // determineRemaining is true; otherwise the loop stops at the 101st. For
                    // example, 250 pending rules with determineRemaining give 100 sent and
                    // remainingCount 150.
                    if(productPricingRule.isPendingInsert()) {
                        // respect max 100 items per request
                        if(count < 100) {
                            changedEntities.add(productPricingRule);
                            // Each sent rule is added to the caller's changedEntities and gets
                            // onIndexSelected(0) before its JSON is built.
                            productPricingRule.onIndexSelected(0);

                            JSONObject jobject = new JSONObject();
                            jobject.putOpt("ProductPricingRuleID",   Long.toString(productPricingRule.getId()));
                            jobject.putOpt("ChangedDateTimeUTC",     Utility.formatUtcDateTime(productPricingRule.getTimestamp()));
                            jobject.putOpt("CustomerGroupIDs",       ProductPricingRule.joinIds(productPricingRule.getCustomerGroups()));
                            jobject.putOpt("CustomerIDs",            ProductPricingRule.joinIds(productPricingRule.getCustomers()));
                            jobject.putOpt("ProductGroupIDs",        ProductPricingRule.joinIds(productPricingRule.getProductGroups()));
                            jobject.putOpt("ProductIDs",             ProductPricingRule.joinIds(productPricingRule.getProducts()));
                            jobject.putOpt("UserGroupIDs",           ProductPricingRule.joinIds(productPricingRule.getUserGroups()));
                            jobject.putOpt("UserIDs",                ProductPricingRule.joinIds(productPricingRule.getUsers()));
                            jobject.putOpt("Keywords",               productPricingRule.getKeywords());

                            // A rule without a date or time window sends empty strings in both
                            // fields, the same convention processResponse uses for incoming items,
                            // where an empty value leaves the window unset.
                            if(productPricingRule.hasDateInterval()) {
                                jobject.putOpt("StartDate",          productPricingRule.getStartDate().toString(Utility.ISO_DATE_FORMAT));
                                jobject.putOpt("EndDate",            productPricingRule.getEndDate().toString(Utility.ISO_DATE_FORMAT));
                            } else {
                                jobject.putOpt("StartDate",          "");
                                jobject.putOpt("EndDate",            "");
                            }
                            if(productPricingRule.hasTimeInterval()) {
                                jobject.putOpt("StartTime",          productPricingRule.getStartTime().toString(timePattern));
                                jobject.putOpt("EndTime",            productPricingRule.getEndTime().toString(timePattern));
                            } else {
                                jobject.putOpt("StartTime",          "");
                                jobject.putOpt("EndTime",            "");
                            }
                            jobject.putOpt("DaysOfWeek",             productPricingRule.getDaysCsv());

                            jobject.putOpt("SortIndex",              productPricingRule.getSortIndex());
                            jobject.putOpt("PriceLevel",             productPricingRule.getPriceLevel());
                            // Status goes out as a string of its code, while SortIndex and
                            // PriceLevel go out as numbers.
                            jobject.putOpt("Status",                 Long.toString(productPricingRule.getStatus().getCode()));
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

            // Every key is always present here: clientData even when empty, serverData as the
            // isSendEnabled boolean, selectLimit 100, and determineRemaining as passed in.
            JSONObject jBody = new JSONObject();
            jBody.put("clientData",       jClientData);
            jBody.put("serverData",       this.isSendEnabled());
            jBody.put("selectLimit",      100);
            jBody.put("determineRemaining",  determineRemaining);
            return jBody;
        } catch(Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync ProductPricingRules: exception " + e.getClass().toString() + ". " +  e.getMessage());
            // Any exception is logged and gives null instead of a partial body.
            return null;
        }
    }

}
