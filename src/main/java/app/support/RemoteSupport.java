/*
 * Runs a remote support session as a chain of requests to the license server. start posts an empty
 * body, and the shared response handler processes each reply. For each script in the reply it runs
 * executeScript (SQL query, logcat dump, message, device report or stop) and posts the collected
 * results back, so that post's response repeats the cycle. The running flag, scriptCount and
 * output are shared between start, stop, the handler and executeScript. When a response arrives
 * while running is false, the chain ends and the listener receives onFinished; the listener also
 * gets status messages along the way.
 */
package app.support;

import android.database.Cursor;
import android.os.Build;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.db.DbManager;
import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.model.LicenseManager;
import app.model.Setting;
import app.network.NetworkManager;
import app.network.NetworkRequest;
import app.util.Message;
import app.util.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSupport {

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static RemoteSupport instance = null;
    private RemoteSupportListener listener = null;
    /**
     * True from start until stop, a STOP script or a failed network check; each response reads it
     * to choose between finishing and polling again.
     */
    private boolean running = false;

    /**
     * Reset by start. Each processed script is counted, and output gains a "- description" line
     * for each script with a non-empty description, e.g. descriptions A then B give "- A" and "-
     * B" on separate lines.
     */
    private int scriptCount = 0;
    private String output = "";

    /**
     * Receives every server response; while running it always posts another request, so the
     * session continues one request after each response.
     */
    private NetworkRequest.ResponseListener responseHandler = new NetworkRequest.ResponseListener() {
        @Override
        public void onResponse(int statusCode, String errorMessage, String responseBody) {
            // A stop takes effect here: the response is consumed without posting again, which ends
            // the chain.
            if(!running) {
                AppLog.infoTagged("Speedy", "Remote support: stopped. Bye!");
                if(listener != null) {
                    listener.onFinished(Message.newSuccess().setText(R.string.txt_remoteSupportFinished));
                }
            } else {
                if (statusCode != 200) {
                    AppLog.infoTagged("Speedy", "Remote support: network error " + statusCode + " " + errorMessage);
                    if (listener != null) {
                        listener.onMessage(Message.newWarning().setText(ContextManager.getString(R.string.lbl_error) + " " + statusCode + " " + errorMessage));
                    }
                    // On a non-200 status no scripts are processed and an empty body is posted at
                    // once, so errors are retried without delay.
                    postRequest("");
                } else {
                    if (listener != null) {
                        listener.onMessage(Message.newSuccess().setText(ContextManager.getString(R.string.lbl_connected)));
                    }
                    JSONObject responseJSON;
                    JSONArray scriptData = null;
                    // A parse failure leaves scriptData null; the reply below is still sent, with
                    // an empty scripts array.
                    try {
                        responseJSON = new JSONObject(responseBody);
                        JSONObject metaJSON = responseJSON.getJSONObject("meta");
                        JSONObject dataJSON = responseJSON.getJSONObject("data");
                        scriptData = dataJSON.getJSONArray("scripts");
                    } catch (Exception e) {
                        AppLog.errorTagged("Speedy", "Remote support: error parsing JSON: " + e.getClass().toString() + " " + e.getMessage());
                        if (listener != null) {
                            listener.onMessage(Message.newError().setText(e.getClass().toString() + " " + e.getMessage()));
                        }
                    }

                    // The reply has the shape {"meta":{}, "data":{"scripts":[{"scriptID",
                    // "scriptResult"}, ...]}}.
                    JSONObject responseRootJSON, responseMetaJSON, responseDataJSON;
                    JSONArray responseScriptArray;

                    responseRootJSON = new JSONObject();
                    responseMetaJSON = new JSONObject();
                    responseDataJSON = new JSONObject();
                    responseScriptArray = new JSONArray();

                    if (scriptData != null) {
                        for (int i = 0; i < scriptData.length(); i++) {
                            // Failures are caught per script, so one bad entry drops only its own
                            // result. A missing description throws after the result was added and
                            // counted, so that result is still sent.
                            try {
                                JSONObject scriptJSON = scriptData.getJSONObject(i);
                                JSONObject responseScriptJSON = new JSONObject();
                                responseScriptJSON.put("scriptID", scriptJSON.getString("scriptID"));
                                responseScriptJSON.put("scriptResult", executeScript(scriptJSON.getString("scriptType"), scriptJSON.getString("script")));
                                responseScriptArray.put(responseScriptJSON);

                                scriptCount++;
                                if (scriptJSON.getString("description").length() > 0) {
                                    output += (output.length() > 0 ? "\n" : "") + "- " + scriptJSON.getString("description");
                                }
                            } catch (Throwable e) {
                                AppLog.errorTagged("Speedy", "Remote support: error executing script " + e.getClass().toString() + " " + e.getMessage());
                            }
                        }
                    }
                    // If building the reply fails, an empty body keeps the chain going.
                    try {
                        responseDataJSON.put("scripts", responseScriptArray);
                        responseRootJSON.put("meta", responseMetaJSON);
                        responseRootJSON.put("data", responseDataJSON);

                        postRequest(responseRootJSON.toString());
                    } catch (Throwable e) {
                        postRequest("");
                    }
                }
            }
        }
    };

    /**
     * Registers the license server base URL as trusted before every request, then posts
     * asynchronously to execRemoteSupport.php with the app UUID and version code as query
     * parameters; the shared handler receives the response.
     */
    private void postRequest(String requestBody) {
        NetworkManager.getInstance().addTrustedHosts(Setting.LICENSE_SERVER_BASEURL.getValue(), null);
        NetworkRequest request = new NetworkRequest();
        String licenseServerBase = Setting.LICENSE_SERVER_BASEURL.getValue() + "/execRemoteSupport.php?appUUID=" + Setting.APP_UUID.getValue() + "&appVersion=" + Utility.getVersionCode();
        request.setListener(responseHandler);
        request.requestAsync(licenseServerBase, null, requestBody);
    }

    /**
     * Runs one script according to its type and returns a text result; errors become the result
     * text instead of propagating.
     */
    private String executeScript(String scriptType, String script) {
        String result = "";
        // Only the first 50 characters of a long script are logged.
        AppLog.infoTagged("Speedy", "Remote support: execute " + scriptType + " " + (script.length() > 50 ? (script.substring(0, 50) + "...") : script));
        switch(scriptType) {
            case "SQL":         // execute SQL and return result
                if(script.length() == 0) {
                    result = "Error: no SQL statement!";
                } else {
                    Cursor c = null;
                    try {
                        DbManager.refreshAll();
                        c = DbOpenHelper.getDB().rawQuery(script, null);
                        if(c != null) {
                            c.moveToFirst();
                        }
                        // A cursor with columns yields CSV-like text: a header of column names
                        // joined by ';', then one line per row. E.g. columns id and name with one
                        // row holding 1 and a;b give 'id;name' then '1;"a;b"'.
                        if(c != null && c.getColumnCount() > 0) {
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                result += (result.length() > 0 ? ";" : "") + c.getColumnName(i);
                            }
                            result += "\n";

                            // With no rows only the header line is returned.
                            if (c.getCount() > 0) {
                                while (!c.isAfterLast()) {
                                    String line = "";
                                    for (int i = 0; i < c.getColumnCount(); i++) {
                                        // SQL NULL is written as the word null.
                                        if(c.getString(i) == null) {
                                            line += (line.length() > 0 ? ";" : "") + "null";
                                        } else if(!c.getString(i).contains(";") && !c.getString(i).contains("\n")) {
                                            line += (line.length() > 0 ? ";" : "") + c.getString(i);
                                        } else {
                                            // values containing separators or newlines are quoted
                                            line += (line.length() > 0 ? ";" : "") + "\"" + c.getString(i) + "\"";
                                        }
                                    }
                                    result += line + "\n";
                                    c.moveToNext();
                                }
                            }
                        } else {
                            // A cursor without columns comes from a statement that returns no
                            // rows, so changes() is queried for the number of rows that statement
                            // modified, e.g. "Affected rows: 3".
                            if (c != null) {
                                c.close();
                            }
                            c = DbOpenHelper.getDB().rawQuery("SELECT changes()", null);
                            if (c != null && c.moveToFirst()) {
                                result = "Affected rows: " + c.getLong(0);
                            }
                        }
                        c.close();
                    } catch (Throwable e) {
                        result = e.getClass().toString() + " " + e.getMessage();
                    } finally {
                        // Closes the cursor if an exception skipped the close above.
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
                break;
            case "LOG":         // collect android log entries and return result
                Process p = null;
                try {
                    // logcat -d dumps the current log buffer and exits, so the read loop ends; -v
                    // time prefixes each line with its timestamp.
                    p = Runtime.getRuntime().exec("logcat -d -v time");
                    BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while((line=rd.readLine()) != null) {
                        result += line + "\n";
                    }
                    rd.close();
                } catch (Exception e) {
                    result = "Exception during read logcat " + e.getClass().toString();
                } finally {
                    if (p != null) {
                        // The process is destroyed even after a read failure.
                        p.destroy();
                    }
                }
                break;
            case "MSG":         // pass script text to the listener as message
                if(listener != null) {
                    listener.onMessage(Message.newSuccess().setText(script));
                }
                // The reply is OK whether or not a listener is set.
                result = "OK";
                break;
            case "ECHO":        // return technical details
                // Builds a fixed-width report of settings, license details and Android build data,
                // followed by a blank line and the customer address.
                result += "Cahbox name:     " + Setting.CASHBOX_NAME.getValue() + "\n";
                result += "DeviceID:        " + LicenseManager.getDeviceId() + "\n";
                result += "AppUUID:         " + Setting.APP_UUID.getValue() + "\n";
                result += "AppNamespace:    " + LicenseManager.getAppNamespace() + "\n";
                result += "AppVersion:      " + LicenseManager.getCurrentVersionName() + "\n";
                result += "AppEdition:      " + LicenseManager.getEditionText() + "\n";
                result += "Licensekey:      " + LicenseManager.getLicenseKey() + "\n";
                result += "Number range:    " + Setting.NUMBER_RANGE_MIN_ID.getLong() + " - " + Setting.NUMBER_RANGE_MAX_ID.getLong() + "\n";
                result += "AndroidVersion:  " + Build.VERSION.RELEASE + "\n";
                result += "AndroidManufact: " + Build.MANUFACTURER + "\n";
                result += "AndroidHardware: " + Build.HARDWARE + "\n";
                result += "AndroidDevice:   " + Build.DEVICE + "\n";
                result += "\n";
                result += LicenseManager.getCustomerAddress();
                break;
            case "STOP":        // stop remote support
                AppLog.infoTagged("Speedy", "Remote support: stopping by server...");
                // Clearing the flag does not cancel the current reply: the handler still posts the
                // results, and the response to that post ends the chain.
                running = false;
                result = "Stopped";
                break;
            default:
                result = "Unknown script type " + scriptType + "!";
                break;
        }
        return(result);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static RemoteSupport getInstance() {
        if(instance == null) {
            instance = new RemoteSupport();
        }
        return(instance);
    }

    public void setListener(RemoteSupportListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored while already running. Resets the counters, then either finishes at once with an
     * error when no network is reported, or posts the first empty request.
     */
    public void start() {
        if(running) {
            return;
        }

        scriptCount = 0;
        output = "";
        running = true;
        AppLog.infoTagged("Speedy", "Remote support: starting...");
        if(!NetworkManager.getInstance().isNetworkConnected()) {
            running = false;
            if(listener != null) {
                listener.onFinished(Message.newError().setText(R.string.lbl_services_http_444));
            }
        } else {
            postRequest("");
        }
    }

    /**
     * Only clears the flag; an in-flight request still completes, and its response triggers
     * onFinished instead of another post.
     */
    public void stop() {
        AppLog.infoTagged("Speedy", "Remote support: stopping by user...");
        running = false;
    }

    /**
     * onMessage reports status during a session (connected, errors, MSG scripts); onFinished is
     * sent when the session ends or cannot start.
     */
    public interface RemoteSupportListener {
        void onMessage(Message message);
        void onFinished(Message message);
    }
}
