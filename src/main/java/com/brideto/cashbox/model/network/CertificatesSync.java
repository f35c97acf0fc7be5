/*
 * Runs a two-way sync of certificates between the local store and the sync server. createRequest
 * collects certificates waiting to be sent, up to 100 per call, and marks each one it packs. It
 * also asks the server for changes. processResponse then writes each server certificate into the
 * local store when it is new or has a strictly newer timestamp, and fills the shared SyncStats
 * entry "sd_certificates". The remainingCount field carries the local backlog from createRequest
 * to processResponse. For that reason createRequest must run on the same instance before
 * processResponse.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.model.Certificate;
import app.model.Setting;
import app.util.JsonHelper;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync for certificates
 */
public class CertificatesSync extends SyncTask {
    /**
     * Counts pending certificates left out of the last request because the cap of 100 was reached.
     * It is only counted when countRemaining is true. createRequest resets it, and processResponse
     * copies it into stats.remainingSend.
     */
    private int remainingCount = 0;

    @Override
    public String getName() {
        // Matches the literal key that processResponse uses for its stats entry and for its
        // section of responseWrapper.
        return "sd_certificates";
    }

    @Override
    public boolean isSendEnabled() {
        Setting syncReceipts = Setting.SERVICE_SYNC_DIR_RECEIPTS;
        // A setting of 1 or 3 enables this direction. A value of 3 enables both directions because
        // isReceiveEnabled accepts 2 or 3, and any other value, such as 0, enables neither.
        return syncReceipts.getIntValue() == 1 || syncReceipts.getIntValue() == 3;
    }

    @Override
    public boolean isReceiveEnabled() {
        Setting syncReceipts = Setting.SERVICE_SYNC_DIR_RECEIPTS;
        return syncReceipts.getIntValue() == 2 || syncReceipts.getIntValue() == 3;
    }

    @Override
    public void processResponse(JSONObject response, JSONObject responseWrapper, ServiceSyncHelper.SyncState state) {
        // Process server data
        JSONArray serverData = response.optJSONArray("serverData");
        // Certificates updated from the server go into syncCount, ones created locally into
        // newCount, and entries that threw into errorCount. An entry whose timestamp is not newer
        // is skipped and lands in none of them.
        int syncCount = 0;
        int newCount = 0;
        int errorCount = 0;
        if (serverData != null) {
            // Each entry has its own try block, so one malformed certificate is logged and counted
            // while the rest of the batch is still applied.
            for (int i = 0; i < serverData.length(); i++) {
                try {
                    JSONObject serverCertificate = serverData.getJSONObject(i);
                    // getString throws when the key is missing, so an entry without
                    // ChangedDateTimeUTC or CertificateID ends up in the catch and counts as an
                    // error.
                    DateTime serverTimestamp = Utility.parseUtcDateTime(serverCertificate.getString("ChangedDateTimeUTC"));
                    Certificate localCertificate = Certificate.findById(Utility.parseLongOrDefault(serverCertificate.getString("CertificateID"), -1));
                    // A lookup result with id -1 is treated as not stored locally. The certificate
                    // is then created under the server's id, and a non-numeric id parses to -1.
                    if (localCertificate.getId() == -1) {
                        localCertificate = Certificate.create(Utility.parseLongOrDefault(serverCertificate.getString("CertificateID"), -1));
                        newCount++;
                    } else if (!serverTimestamp.isAfter(localCertificate.getTimestamp())) {
                        continue;
                    } else {
                        syncCount++;
                    }
                    // Missing text fields become empty strings instead of failing the entry.
                    localCertificate.setCardSerialNumber(JsonHelper.getStringOrDefault(serverCertificate, "CardSerialNumber", ""));
                    localCertificate.setCertificateSerialNumber(JsonHelper.getStringOrDefault(serverCertificate, "CertificateSerialNumber", ""));
                    localCertificate.setCertificate(JsonHelper.getStringOrDefault(serverCertificate, "Certificate", ""));
                    // Stores the server timestamp, so the same server version arriving again fails
                    // the isAfter check and is skipped.
                    localCertificate.setState(0, serverTimestamp, true);
                } catch (Exception e) {
                    AppLog.errorTagged("Speedy", "Exception Certificates: " + e.getClass().toString() + ". " + e.getMessage());
                    errorCount++;
                }
            }
        }

        // Sync statistics
        try {
            // The stats entry is fetched or created even when serverData was absent, so the
            // receive counters below can be zero.
            ServiceSyncHelper.SyncStats stats = state.getOrCreateStats("sd_certificates");
            JSONObject syncDataSdCertificates = responseWrapper.optJSONObject("sd_certificates");
            if (syncDataSdCertificates != null) {
                stats.transmitted = syncDataSdCertificates.optInt("transmitted");
                stats.inserted = syncDataSdCertificates.optInt("inserted");
                stats.updated = syncDataSdCertificates.optInt("updated");
                stats.errors = syncDataSdCertificates.optInt("error");
                // The send backlog comes from the last createRequest on this instance. All other
                // send and receive figures come from the server's wrapper section.
                stats.remainingSend = this.remainingCount;
                stats.returned = syncDataSdCertificates.optInt("returned");
                stats.createdCount = newCount;
                // zeroCount receives the number of existing certificates that were updated.
                stats.zeroCount = syncCount;
                stats.receiveErrors = errorCount;
                stats.remainingReceive = syncDataSdCertificates.optInt("remaining");
                if (syncDataSdCertificates.optInt("transmitted") != 0 || syncDataSdCertificates.optInt("returned") != 0) {
                    AppLog.debugTagged("Speedy", "Sync sd_certificates: sent " + syncDataSdCertificates.optInt("transmitted")
                            + " (remaining " + stats.remainingSend + "), received "
                            + syncDataSdCertificates.optInt("returned") + " (remaining " + stats.remainingReceive + ")");
                }
                // The threshold of 100 equals both the client cap and selectLimit in
                // createRequest. Reaching it means a full batch moved and more data may still be
                // waiting.
                stats.sendLimitReached = syncDataSdCertificates.optInt("transmitted") >= 100;
                if (stats.sendLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_certificates: send limit reached!");
                }
                stats.receiveLimitReached = syncDataSdCertificates.optInt("returned") >= 100;
                if (stats.receiveLimitReached) {
                    AppLog.warnTagged("Speedy", "Sync sd_certificates: receive limit reached!");
                }
            } else {
                // Without a section for this task in the wrapper, the counters are cleared so
                // figures from an earlier run do not linger.
                stats.resetSendCounters();
                stats.resetReceiveCounters();
            }
        } catch (Exception e) {
            // A failure while writing stats is only logged, because the server data has already
            // been applied by then.
            AppLog.errorTagged("Speedy", "Service Sync Certificates write stats: exception " + e.getClass().toString() + ". " + e.getMessage());
        }
    }

    @Override
    public void resetBalancePositions() {
        // Passes -1 to onIndexSelected of every certificate, the opposite of the 0 that
        // createRequest passes to certificates it puts into a request.
        List<Certificate> certificates = Certificate.getAll();
        for (Certificate certificate : certificates) {
            certificate.onIndexSelected(-1);
        }
    }

    @Override
    public JSONObject createRequest(List list, boolean countRemaining) {
        try {
            // Reset on every call so a backlog count from an earlier request is not carried over.
            this.remainingCount = 0;
            int localAccountCount = 0;

            // Add local changes
            JSONArray clientData = new JSONArray();
            // Local certificates are gathered only when isReceiveEnabled is true, while server
            // data is requested below only when isSendEnabled is true.
            if (isReceiveEnabled()) {
                List<Certificate> certificates = Certificate.getAll();
                for (Certificate certificate : certificates) {
                    if (certificate.isPendingInsert()) {
                        // With 130 pending certificates and countRemaining set, the first 100 are
                        // packed and remainingCount ends at 30. Without countRemaining, the loop
                        // breaks at the 101st.
                        if (localAccountCount < 100) {
                            list.add(certificate);
                            localAccountCount++;

                            // The certificate is marked with 0 and added to the caller's list
                            // before it is serialized. The list tells the caller which entities
                            // this request carries.
                            certificate.onIndexSelected(0);
                            JSONObject clientDataCertificate = new JSONObject();
                            // Ids are sent as decimal strings and timestamps as UTC strings, under
                            // the same keys that processResponse reads back.
                            clientDataCertificate.putOpt("CertificateID", Long.toString(certificate.getId()));
                            clientDataCertificate.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(certificate.getTimestamp()));
                            clientDataCertificate.putOpt("CardSerialNumber", certificate.getCardSerialNumber());
                            clientDataCertificate.putOpt("CertificateSerialNumber", certificate.getCertificateSerialNumber());
                            clientDataCertificate.putOpt("Certificate", certificate.getCertificate());
                            clientData.put(clientDataCertificate);
                        } else if (countRemaining) {
                            remainingCount++;
                        } else {
                            break;
                        }
                    }
                }
            }

            JSONObject syncRequestGroupItems = new JSONObject();
            // The clientData key is omitted when nothing is pending.
            if (clientData.length() > 0) {
                syncRequestGroupItems.put("clientData", clientData);
            }
            if (isSendEnabled()) {
                // selectLimit 100 is what the receive-limit check in processResponse compares
                // against.
                syncRequestGroupItems.put("serverData", true);
                syncRequestGroupItems.put("selectLimit", 100);
                if (countRemaining) {
                    syncRequestGroupItems.put("determineRemaining", true);
                }
            }
            return syncRequestGroupItems;
        } catch (Exception e) {
            AppLog.errorTagged("Speedy", "Service Sync Certificates: exception " + e.getClass().toString() + ". " + e.getMessage());
            // Any exception yields null instead of a partially built request.
            return null;
        }
    }

}
