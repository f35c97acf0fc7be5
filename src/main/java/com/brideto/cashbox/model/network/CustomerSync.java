/*
 * Synchronises customers with the service under the table key "sd_customers", following the same
 * request and response cycle as the customer group and discount tasks. createRequest packs up to
 * 100 pending customers into "clientData", records each one in the caller's updatedInstances list
 * and, when sending is enabled, asks the server for its rows. processResponse merges returned rows
 * into local customers, keeping whichever side changed later, and writes per-table counters into
 * the shared SyncState. The remainingCount field carries the overflow from createRequest into
 * processResponse, so the two must run in that order on one instance.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.devices.printing.ObjectStatus;
import app.model.Customer;
import app.model.Setting;
import org.joda.time.DateTime;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSync extends SyncTask {
    /**
     * Holds the number of pending customers left out of the last request because the 100-record
     * cap was reached. It is only counted when the caller asked for remaining counts.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        // processResponse uses the same string as its stats key, so a change here has to be
        // mirrored there.
        return "sd_customers";
    }

    @Override
    public boolean isSendEnabled() {
        // Sending is on for SERVICE_SYNC_DIR_CUSTOMERS 1 or 3 and receiving for 2 or 3. This is
        // the same setting the customer group task reads, so both tables always share a direction.
        return (Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 1 || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 3);
    }

    @Override
    public boolean isReceiveEnabled() {
        return (Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 2 || Setting.SERVICE_SYNC_DIR_CUSTOMERS.getIntValue() == 3);
    }

    @Override
    public void processResponse(JSONObject rspJson, JSONObject rspStatsJson, ServiceSyncHelper.SyncState syncState) {
        int zeroCount = 0;
        int createdCount = 0;
        int errorCount = 0;
        JSONArray rspServerDataJsonArray = rspJson.optJSONArray("serverData");
        if (rspServerDataJsonArray != null) {
            for (int row = 0; row < rspServerDataJsonArray.length(); row++) {
                try {
                    JSONObject serverDataJson = rspServerDataJsonArray.getJSONObject(row);
                    // A missing ChangedDateTimeUTC or CustomerID makes getString throw, which
                    // turns the whole row into one counted error.
                    DateTime changedDateTimeUTC = Utility.parseUtcDateTime(serverDataJson.getString("ChangedDateTimeUTC"));
                    Customer customer = Customer.findById(Utility.parseLongOrDefault(serverDataJson.getString("CustomerID"), -1));

                    // An id of -1 on the found object means no local customer exists, so one is
                    // created with the server's id, name and sort index before the full field
                    // update below.
                    if (customer.getId() == -1) {
                        // neuen Datensatz erstellen
                        customer = Customer.create(
                                Utility.parseLongOrDefault(serverDataJson.getString("CustomerID"), -1),
                                JsonHelper.getStringOrDefault(serverDataJson, "CustomerName", ""),
                                serverDataJson.optInt("SortIndex", 0));
                        createdCount++;
                    }
                    else {
                        // Datensatz ist schon vorhanden, kann aber bereits geändert worden sein
                        if (changedDateTimeUTC.isAfter(customer.getTimestamp()) ) {
                            zeroCount++;
                        }
                        else{
                            continue;
                        }
                    }

                    // Datensatz auf den aktuellen Stand bringen und sichern
                    customer.setImagePath(JsonHelper.getStringOrDefault(serverDataJson, "CustomerImagePath", ""));
                    customer.setCustomerNumber(JsonHelper.getStringOrDefault(serverDataJson, "CustomerNumber", ""));
                    customer.setName(JsonHelper.getStringOrDefault(serverDataJson, "CustomerName", ""));
                    customer.setSortIndex(serverDataJson.optInt("SortIndex", 0));
                    // CustomerGroupID is read with getString, so a row without it throws here; if
                    // the customer was just created, that row counts as both created and an error.
                    // The same applies to DiscountID further down.
                    customer.setCustomerGroupId(Utility.parseLongOrDefault(serverDataJson.getString("CustomerGroupID"), -1));
                    // Any nonzero CustomerDefault counts as true. Example: 1 and -1 both give
                    // true, and createRequest sends true back as -1.
                    customer.setDefault(serverDataJson.optInt("CustomerDefault", 0) != 0);
                    customer.setStatus(ObjectStatus.fromCode(serverDataJson.optInt("Status", 0)));
                    customer.setStreet(JsonHelper.getStringOrDefault(serverDataJson, "CustomerAddress", ""));
                    customer.setMemoText(JsonHelper.getStringOrDefault(serverDataJson, "MemoText", ""));
                    customer.setDiscountId(Utility.parseLongOrDefault(serverDataJson.getString("DiscountID"), -1));
                    customer.setTitle(JsonHelper.getStringOrDefault(serverDataJson, "CustomerTitle", ""));
                    customer.setAcademicTitle(JsonHelper.getStringOrDefault(serverDataJson, "CustomerAcademicTitle", ""));
                    customer.setName2(JsonHelper.getStringOrDefault(serverDataJson, "CustomerName2", ""));
                    customer.setPostalCode(JsonHelper.getStringOrDefault(serverDataJson, "PostalCode", ""));
                    customer.setCity(JsonHelper.getStringOrDefault(serverDataJson, "City", ""));
                    customer.setCountry(JsonHelper.getStringOrDefault(serverDataJson, "Country", ""));
                    customer.setPhonePrivate(JsonHelper.getStringOrDefault(serverDataJson, "PhoneNumberPrivate", ""));
                    customer.setPhoneOffice(JsonHelper.getStringOrDefault(serverDataJson, "PhoneNumberOffice", ""));
                    customer.setPhoneMobile(JsonHelper.getStringOrDefault(serverDataJson, "PhoneNumberMobile", ""));
                    customer.setEmail(JsonHelper.getStringOrDefault(serverDataJson, "Email", ""));
                    customer.setHomepage(JsonHelper.getStringOrDefault(serverDataJson, "Homepage", ""));
                    customer.setTaxNumber(JsonHelper.getStringOrDefault(serverDataJson, "TaxNumber", ""));
                    // Birthday is parsed from the ISO_DATE_FORMAT text, with "" when the key is
                    // missing.
                    customer.setBirthday(Utility.parseDateTime(JsonHelper.getStringOrDefault(serverDataJson, "Birthday", ""), Utility.ISO_DATE_FORMAT, true));

                    // Rating is only taken from the server when SERVICE_SYNC_DIR_FAVORITES is
                    // nonzero. Otherwise the local rating is left as it was, while all other
                    // fields are still replaced.
                    if (Setting.SERVICE_SYNC_DIR_FAVORITES.getIntValue() != 0) {
                        customer.setRating(serverDataJson.optInt(
                                "Rating", 0));
                    }

                    customer.setInvoiceText(JsonHelper.getStringOrDefault(serverDataJson, "InvoiceText", ""));
                    customer.setNewsletterType(serverDataJson.optInt("NewsletterType", 0));
                    // Same nonzero-means-true rule as CustomerDefault.
                    customer.setCashback(serverDataJson.optInt("Cashback", 0) != 0);
                    customer.setPaymentMethods(JsonHelper.getStringOrDefault(serverDataJson, "PaymentMethods", ""));

                    customer.setCashboxes(JsonHelper.getStringOrDefault(serverDataJson, "Cashboxes", ""));
                    // Passes the server's ChangedDateTimeUTC as the change time instead of the
                    // local clock.
                    customer.setState(0, changedDateTimeUTC, true);
                    // The tax mode is set after setState, unlike the other fields, which all come
                    // before it.
                    customer.setTaxMode(serverDataJson.optInt("CustomerTaxMode", 0));
                }
                catch (Exception e) {
                    AppLog.errorTagged("Speedy", "Exception Customers: " + e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }

            }
        }

        // Statistikdaten übernehmen
        try {
            ServiceSyncHelper.SyncStats stats = syncState.getOrCreateStats("sd_customers");
            // A null per-table stats entry resets both counter sets so stale numbers from an
            // earlier round do not stay visible. A null rspStatsJson throws and is caught by the
            // outer handler.
            JSONObject tableStats = rspStatsJson.optJSONObject("sd_customers");
            if (tableStats == null) {
                stats.resetSendCounters();
                stats.resetReceiveCounters();
            }
            else {
                stats.transmitted = tableStats.optInt("transmitted");
                stats.inserted = tableStats.optInt("inserted");
                stats.updated = tableStats.optInt("updated");
                // The server reports this count under "error"; optInt returns 0 when it is
                // missing.
                stats.errors = tableStats.optInt("error");
                // Taken from this instance's last createRequest rather than from the response.
                stats.remainingSend = remainingCount;
                stats.returned = tableStats.optInt("returned");
                stats.createdCount = createdCount;
                stats.zeroCount = zeroCount;
                stats.receiveErrors = errorCount;
                stats.remainingReceive = tableStats.optInt("remaining");

                if(tableStats.optInt("transmitted") != 0 || tableStats.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_customers: sent " + tableStats.optInt("transmitted") + " (remaining " + stats.remainingSend + "), received " + tableStats.optInt("returned") + " (remaining " + stats.remainingReceive + ")");
                }
                // The threshold of 100 equals both the local batch cap and the selectLimit in the
                // request, so a full page in either direction raises the flag. Example: returned
                // 100 sets receiveLimitReached, 99 does not.
                stats.sendLimitReached = (tableStats.optInt("transmitted") >= 100);
                if(stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_customers: send limit reached!");
                }

                stats.receiveLimitReached = (tableStats.optInt("returned") >= 100);
                if(stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_customers: receive limit reached!");
                }

            }
        }
        catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync Customers write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        // Passes -1 to onIndexSelected for every customer from getAllFiltered(true); createRequest
        // passes 0 to each customer it sends.
        List<Customer> customers = Customer.getAllFiltered(true);
        for (Customer customer : customers) {
            customer.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List updatedInstances, boolean retrieveRemainingCount) {
        try {
            // Cleared on each call so the overflow count describes only this request.
            remainingCount=0;

            JSONArray clientDataJsonArray = new JSONArray();
            // Local customers are packed only when isReceiveEnabled is true, and the server-row
            // flags further down depend on isSendEnabled.
            if(isReceiveEnabled()) {
                int count = 0;
                List<Customer> toBeSent = Customer.getAllFiltered(true);

                // Customers mit Änderungen übernehmen
                for(Customer customer : toBeSent) {
                    if(customer.isPendingInsert()) {
                        // With 250 pending customers, 100 are packed. If retrieveRemainingCount is
                        // true the loop keeps counting and remainingCount ends at 150; if false it
                        // stops at the 101st pending customer and remainingCount stays 0.
                        if (count < 100) {
                            updatedInstances.add(customer);
                            customer.onIndexSelected(0);
                            JSONObject record = new JSONObject();
                            record.putOpt("CustomerID", Long.toString(customer.getId()));
                            record.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(customer.getTimestamp()));
                            record.putOpt("CustomerNumber", customer.getCustomerNumber());
                            // Ids are sent as decimal strings, matching processResponse, which
                            // parses them back from strings.
                            record.putOpt("CustomerGroupID", Long.toString(customer.getCustomerGroupId()));
                            record.putOpt("CustomerImagePath", customer.getImagePath());
                            record.putOpt("CustomerTitle", customer.getTitle());
                            record.putOpt("CustomerAcademicTitle", customer.getAcademicTitle());
                            record.putOpt("CustomerName", customer.getName());
                            record.putOpt("CustomerName2", customer.getName2());
                            record.putOpt("CustomerAddress", customer.getStreet());
                            record.putOpt("PostalCode", customer.getPostalCode());
                            record.putOpt("City", customer.getCity());
                            record.putOpt("Country", customer.getCountry());
                            record.putOpt("PhoneNumberPrivate", customer.getPhonePrivate());
                            record.putOpt("PhoneNumberOffice", customer.getPhoneOffice());
                            record.putOpt("PhoneNumberMobile", customer.getPhoneMobile());
                            record.putOpt("Email", customer.getEmail());
                            record.putOpt("Homepage", customer.getHomepage());
                            record.putOpt("TaxNumber", customer.getTaxNumber());
                            // putOpt skips a null value, so a customer without a birthday is sent
                            // with no Birthday key at all.
                            record.putOpt("Birthday", customer.getBirthday() == null ? null : Utility.formatDateUtc(customer.getBirthday()));

                            // Mirrors the receive side: Rating is only exchanged when
                            // SERVICE_SYNC_DIR_FAVORITES is nonzero.
                            if (Setting.SERVICE_SYNC_DIR_FAVORITES.getIntValue() != 0) {
                                record.putOpt("Rating", customer.getRating());
                            }

                            record.putOpt("InvoiceText", customer.getInvoiceText());
                            record.putOpt("NewsletterType", customer.getNewsletterType());
                            // Booleans go out as -1 for true and 0 for false; processResponse
                            // accepts any nonzero value as true.
                            record.putOpt("CustomerDefault", customer.isDefault() ? -1 : 0);
                            record.putOpt("DiscountID", Long.toString(customer.getDiscountId()));
                            record.putOpt("MemoText", customer.getMemoText());
                            record.putOpt("SortIndex", customer.getSortIndex());
                            record.putOpt("Status", customer.getStatus().getCode());
                            record.putOpt("Cashback", customer.isCashback() ? -1 : 0);
                            record.putOpt("PaymentMethods", customer.getPaymentMethods());

                            record.putOpt("Cashboxes", customer.getCashboxes());
                            record.putOpt("CustomerTaxMode", customer.getTaxMode());
                            clientDataJsonArray.put(record);

                            count++;
                        }
                        else {
                            if (retrieveRemainingCount) {
                                remainingCount++;
                            }
                            else {
                                break;
                            }
                        }
                    }
                }
            }

            JSONObject requestJson = new JSONObject();
            // The clientData key appears only when at least one customer is pending.
            if (clientDataJsonArray.length()>0) {
                requestJson.put("clientData", clientDataJsonArray);
            }

            if (isSendEnabled()) {
                // selectLimit 100 is the same figure processResponse tests against for
                // receiveLimitReached.
                requestJson.put("serverData", true);
                requestJson.put("selectLimit", 100);
                if (retrieveRemainingCount) {
                    requestJson.put("determineRemaining", true);
                }
            }
            return requestJson;
        }
        catch(Exception e) {
            // Fehler in Sync werden nicht angezeigt, nur Log
            AppLog.errorTagged("Speedy", "Service Sync Customers: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
        return null;
    }
}
