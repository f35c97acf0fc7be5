/*
 * Runs the housekeeping that removes old receipt data from the device once the server confirms it
 * holds the same amount. execute checks the licence feature, the account settings and a
 * once-per-day interval, then sets running under a lock and starts a chain in which prepare,
 * checkPrerequisites, callServer, compare and delete each call the next stage on success. The
 * steps, the shared queries list and the cut-off are set up in prepare and read by every later
 * stage. A failing stage clears running, stores its message in result and ends the chain, all on
 * the thread that called execute.
 */
package speedy.reorg;

import app.core.AppLog;
import app.db.DbManager;
import app.devices.printing.ServerTimeSync;
import app.model.LicenseManager;
import app.model.Setting;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.Message;
import app.util.Utility;
import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service is responsible for the housekeeping of the application.
 *
 * Prerequisites for cleaning up the database are:
 * - no network errors
 * - all closing runs are transmitted to the server
 * - all receipts are transmitted ot the server
 * - all receipt positions are transmitted ot the server
 * - all receipt discounts are transmitted ot the server
 */
public class ServiceReorg {
    /**
     * Created on the first getInstance call and reused for every later run.
     */
    private static ServiceReorg instance = null;
    private StatusListener listener = null;

    /**
     * ReorgStep objects in a fixed order, rebuilt at the start of each prepare.
     */
    private List steps = new ArrayList();
    /**
     * SyncQuery objects added by the steps in prepare. A query's position in this list is the id
     * sent to the server and the key used to match replies back.
     */
    private List queries = new ArrayList();
    /**
     * Set once in prepare and passed unchanged to every step in the later stages, so they all use
     * the same boundary.
     */
    private DateTime cutOffDate = null;

    /**
     * Guards the running flag so that the check-and-set in execute and the resets at the end of a
     * run do not interleave.
     */
    private final Object lock = new Object();
    private boolean running = false;
    private boolean simulate = false;
    /**
     * Holds the outcome of the latest run, or of a rejected duplicate request; it is a plain
     * success before any run.
     */
    private Message result = Message.newSuccess();

    private ServiceReorg() {
    }

    public static ServiceReorg getInstance() {
        if (instance == null) {
            instance = new ServiceReorg();
        }
        return instance;
    }

    /**
     * Builds the steps and their server queries, and stops the run on the first exception from any
     * step.
     */
    private void prepare() {
        // build SQL query data for every step and send them to the server
        StatusListener l = listener;
        if (l != null) l.onStatus("Reorg: Vorbereitung...");

        // determine cutoff date: all receipts older than that date will be checked and can be deleted
        cutOffDate = ServerTimeSync.getClientTime().minusDays(Setting.SERVICE_REORG_DAYS.getIntValue());
        // The cut-off is the client time minus SERVICE_REORG_DAYS days; with 90 it lies 90 days
        // back, and every step treats rows changed before it as old.
        AppLog.infoTagged("Speedy", "Reorg: started. New cut-off date is set to " + Utility.formatDateTime(cutOffDate, Utility.DATE_TIME_MINUTES_FORMAT));

        // build list with all steps
        steps.clear();
        // Steps run in this order in every stage, so receipts are deleted before their positions
        // and discounts, and messages appear in this order.
        steps.add(new ReceiptStep());
        steps.add(new ReceiptPositionStep());
        steps.add(new ReceiptPositionDiscountStep());
        steps.add(new DaldaFenStep());
        steps.add(new ProtocolStep());

        // Cleared so that queries from an earlier run are not sent again or added into
        // deleteData's expected totals.
        queries.clear();
        for (Iterator iterator = steps.iterator(); iterator.hasNext(); ) {
            ReorgStep step = (ReorgStep)iterator.next();
            try {
                step.prepare(queries, cutOffDate);
            } catch (Exception ex) {
                Message m = Message.newError().setText(ex.getClass().toString() + ((ex.getMessage() != null ? " " + ex.getMessage() : "")));
                AppLog.errorTagged("Speedy", "Reorg error during prepare: " + ex.getClass().toString() + " " + ex.getMessage());
                synchronized (lock) {
                    running = false;
                }
                result = m;
                return;
            }
        }
        l = listener;
        if (l != null) l.onStatus("Reorg: Vorbereitung...OK");

        // next step
        checkPrerequisites();
    }

    /**
     * Checks every step's prerequisites before anything is sent to the server or deleted.
     */
    private void checkPrerequisites() {
        StatusListener l = listener;
        if (l != null) l.onStatus("Reorg: prüfe Voraussetzungen...");
        Message m = Message.newSuccess();
        // Every step is checked even after one fails, so the result collects all missing
        // prerequisites at once.
        for (Iterator iterator = steps.iterator(); iterator.hasNext(); ) {
            ReorgStep step = (ReorgStep)iterator.next();
            Message stepResult;
            try {
                stepResult = step.checkPrerequisites(cutOffDate);
            } catch (Exception ex) {
                stepResult = Message.newError().setText(ex.getClass().toString() + ((ex.getMessage() != null ? " " + ex.getMessage() : "")));
                AppLog.errorTagged("Speedy", "Reorg error during checkPrerequisites: " + ex.getClass().toString() + " " + ex.getMessage());
            }
            // An exception from a step is turned into an error message above, so it is merged here
            // like any other step result.
            m.appendMessage(null, stepResult, true, true);
        }
        if (m.isProblem()) {
            AppLog.errorTagged("Speedy", "ServiceReorg.checkPrerequisites: " + m.getText());
            // cancel reorg
            synchronized (lock) {
                running = false;
            }
            result = m;
            return;
        }
        l = listener;
        if (l != null) l.onStatus("Reorg: prüfe Voraussetzungen...OK");

        // next
        callServer();
    }

    /**
     * Sends all queued count queries to the server in one request and stores each reply on its
     * SyncQuery.
     */
    private void callServer() {
        StatusListener l = listener;
        if (l != null) l.onStatus("Reorg: rufe Server...");
        JSONObject requestJson = new JSONObject();
        String response = null;
        String request = null;
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setReadTimeoutSeconds(Setting.SERVICE_SERVER_TIMEOUTSECS.getIntValue());
        String serviceUrl = null;
        try {
            // setup complete URL
            serviceUrl = Setting.SERVICE_SERVER_BASEURL.getValue()
                    + "/srvSyncStats.php"
                    + "?accountName=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_NAME.getValue())
                    + "&accountPasswd=" + NetworkManager.urlEncode(Setting.SERVICE_ACCOUNT_PASSWD.getValue())
                    + "&appUUID=" + Setting.APP_UUID.getValue();
            // set trusted hosts for network manager
            NetworkManager.getInstance().addTrustedHosts(Setting.SERVICE_SERVER_BASEURL.getValue(), null);

            // build request json
            JSONObject rootJson = new JSONObject();
            JSONArray queriesJson = new JSONArray();
            // Ids are the list positions 0 to n-1; with three queued queries the server receives
            // ids 0, 1 and 2.
            for (int i = 0; i < queries.size(); i++) {
                JSONObject qJson = new JSONObject();
                qJson.put("id", i);
                qJson.put("table", ((SyncQuery)queries.get(i)).table);
                qJson.put("fields", ((SyncQuery)queries.get(i)).fields);
                qJson.put("where", ((SyncQuery)queries.get(i)).where);
                queriesJson.put(qJson);
            }
            rootJson.put("queries", queriesJson);
            requestJson.put("data", rootJson);
            request = requestJson.toString();
            AppLog.debugTagged("Speedy", "ServiceSyncCheck: " + request);
        } catch (Exception ex) {
            // Any failure while building the URL or JSON ends the run with the exception text as
            // the result.
            String m = "Exception " + ex.getClass().toString() + ". " + ex.getMessage();
            AppLog.errorTagged("Speedy", "ServiceSyncCheck: " + m);
            synchronized (lock) {
                running = false;
            }
            result = Message.newError().setText(m);
            return;
        }
        AppLog.infoTagged("Speedy", "ServiceSyncCheck: call server...");
        // The call blocks until a response arrives or the read timeout set above expires.
        response = networkRequest.requestSync(serviceUrl, "UTF-8", request);
        // Only HTTP 200 continues; any other code ends the run with that code and message as the
        // result.
        if (networkRequest.getResponseCode() != 200) {
            // handle server communication problem
            AppLog.warnTagged("Speedy", "ServiceSyncCheck: server response received. Error " + networkRequest.getResponseCode() + " " + networkRequest.getResponseMessage());
            synchronized (lock) {
                running = false;
            }
            result = Message.newError().setText(networkRequest.getResponseCode() + " " + networkRequest.getResponseMessage());
            return;
        } else {
            AppLog.infoTagged("Speedy", "ServiceSyncCheck: server response successfully received");
            try {
                // deserialize the JSON response
                JSONArray responseQueriesJson = (new JSONObject(response)).optJSONObject("data").optJSONArray("queries");
                for (int i = 0; i < responseQueriesJson.length(); i++) {
                    JSONObject queryJson = responseQueriesJson.getJSONObject(i);
                    @SuppressWarnings("unchecked")
                    SyncQuery query = (SyncQuery)queries.get(queryJson.getInt("id"));
                    if (query != null) {
                        // The strings are copied into result, and checkReceiptCount later parses
                        // result[0] as the server's count. A query without a reply keeps result
                        // null, which checkReceiptCount reports as an error.
                        String[] result = new String[queryJson.optJSONArray("result").length()];
                        for (int j = 0; j < queryJson.optJSONArray("result").length(); j++) {
                            result[j] = queryJson.optJSONArray("result").getString(j);
                        }
                        query.result = result;
                        query.resultMessage = queryJson.optString("resultMessage", "");
                        query.runtimeSecs = queryJson.optDouble("runtimeSecs", 0.0);
                    }
                }
            } catch (Exception ex) {
                String m = "Exception " + ex.getClass().toString() + ". " + ex.getMessage()
                    + ". HTTP response: " + response;
                AppLog.errorTagged("Speedy", "ServiceSyncCheck: " + m);
                synchronized (lock) {
                    running = false;
                }
                // The caller sees a generic 500 message, while the exception and the raw response
                // go only to the log.
                result = Message.newError().setText(500 + " " + NetworkManager.httpErrorMessage(500, null));
                return;
            }
            l = listener;
            if (l != null) l.onStatus("Reorg: rufe Server...OK");

            // next
            compare();

        }
    }

    /**
     * Lets each step compare its local count with the server's and stops before any deletion if
     * one differs.
     */
    private void compare() {
        StatusListener l = listener;
        if (l != null) l.onStatus("Reorg: vergleiche...");

        Message m = Message.newSuccess();
        for (Iterator iterator = steps.iterator(); iterator.hasNext(); ) {
            ReorgStep step = (ReorgStep)iterator.next();
            try {
                // An exception in one step marks the message as an error but does not keep the
                // other steps from being compared.
                m.appendConditional(step.compare(queries, cutOffDate), true, true);
            } catch (Exception ex) {
                m.markError().appendText(ex.getClass().toString() + ((ex.getMessage() != null ? " " + ex.getMessage() : "")));
                AppLog.errorTagged("Speedy", "Reorg error during compare: " + ex.getClass().toString() + " " + ex.getMessage());
            }
        }
        if (m.isProblem()) {
            // cancel reorg
            synchronized (lock) {
                running = false;
            }
            result = m;
            return;
        }
        l = listener;
        if (l != null) l.onStatus("Reorg: vergleiche...OK");

        // next
        delete();
    }

    /**
     * Unlike the earlier stages, this one never cancels: every step's deleteData runs, and running
     * is cleared at the end in every case.
     */
    private void delete() {
        Message m = Message.newSuccess();
        // delete obsolete data
        StatusListener l = listener;
        if (l != null) l.onStatus("Reorg: Daten löschen..." + (simulate ? " - Simulation" : ""));
        for (Iterator iterator = steps.iterator(); iterator.hasNext(); ) {
            ReorgStep step = (ReorgStep)iterator.next();
            try {
                m.appendConditional(step.deleteData(queries, cutOffDate, simulate), true, true);
            } catch (Exception ex) {
                m.markError().appendText(ex.getClass().toString() + ((ex.getMessage() != null ? " " + ex.getMessage() : "")));
                AppLog.errorTagged("Speedy", "Reorg error during deletion: " + ex.getClass().toString() + " " + ex.getMessage());
            }
        }
        l = listener;
        if (l != null) l.onStatus("Reorg: Daten löschen...OK");

        synchronized (lock) {
            running = false;
        }
        // If no step added any text, the generic "Erfolg!" message is stored instead.
        if (m.getText().length() > 0) {
            result = m;
        } else {
            result = Message.newSuccess().setText("Erfolg!");
        }
    }

    /**
     * Starts a reorg unless the network licence feature is missing, the account settings are
     * empty, the daily interval has not passed, or a run is already active.
     */
    public void execute(boolean force, boolean simulate) {
        // These checks return without changing result or running, so getResult still shows the
        // previous outcome.
        if (!LicenseManager.hasFeature(LicenseManager.Feature.NETWORK)
            || Setting.SERVICE_ACCOUNT_NAME.getValue().length() == 0
            || Setting.SERVICE_ACCOUNT_PASSWD.getValue().length() == 0) {

            return;
        }

        if (!force) {
            // If reading the setting fails, the value stays 0, which makes the interval count as
            // reached.
            long lastSyncMillis = 0;
            try {
                lastSyncMillis = Setting.SERVICE_REORG_LASTRUNMILLIS.getLong();
            } catch (Exception ex) {
            }
            long currentTimeMillis = System.currentTimeMillis();
            long elapsedMillis = Math.abs(currentTimeMillis - lastSyncMillis);
            // 60*60*24*1000 is 86,400,000 ms, or 24 hours. A last run 10 hours ago leaves
            // 36,000,000 ms elapsed, so the log says 50,400 seconds remain.
            if (elapsedMillis < 60 * 60 * 24 * 1000) {
                AppLog.infoTagged("Speedy", "ServiceReorg.execute(): check interval not reached yet. Next check allowed in " + (((60 * 60 * 24 * 1000) - elapsedMillis) / 1000) + " seconds. Do nothing.");
                return;
            } else {
                // The timestamp is saved before the run starts, so a failed run still delays the
                // next unforced one by a day; forced runs never update it.
                Setting.SERVICE_REORG_LASTRUNMILLIS.setLongValue(currentTimeMillis);
            }
        }

        // Checking and setting running in one locked block means a second call that arrives while
        // a run is active is rejected with an error result.
        synchronized (lock) {
            if (running) {
                AppLog.warnTagged("Speedy", "Reorg is already running. Ignore this reorg request!");
                result = Message.newError().setText("Reorg läuft bereits!");
                return;
            }
            running = true;
        }

        DbManager.postProcessData();
        // start reorg
        this.simulate = simulate;
        prepare();
    }

    /**
     * Only meaningful after execute has returned, because the whole chain runs synchronously
     * inside it.
     */
    public Message getResult() {
        return result;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Receives German progress texts at the start and at the successful end of each stage, on the
     * thread that runs the reorg.
     */
    public interface StatusListener {
        void onStatus(String statusMessage);
    }

}
