// Stand-in for the cloud service server that Setting.SERVICE_SERVER_BASEURL points at: service
// accounts, device registration and device list, the table sync, the sync statistics used by the
// reorganisation, the server time and the mail relay script. It runs on this machine's loopback
// interface and keeps per account the devices, every table row and every mail it is sent, and
// serves them back. A row is the newer one by its ChangedDateTimeUTC; rows sent by one device are
// handed to the other devices of the account in the order the server received them. As licence
// server it knows no key: every licence request is answered with the asked key as invalid (status
// 10) and a message to the user naming key and device. Every other script is refused with 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceServer {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    /** Key columns of the tables whose rows are not named by their first column. */
    private static final Map<String, List<String>> KEYS = new HashMap<>();

    static {
        KEYS.put("sd_settings", Arrays.asList("AppUUID", "Name"));
        KEYS.put("sd_userpermissions", Arrays.asList("UserGroupID", "UserID", "PermissionName"));
        KEYS.put("sd_locks", Arrays.asList("LockedEntityTypeID", "LockedEntityID"));
        KEYS.put("sd_receiptposdiscounts", Arrays.asList("ReceiptPosID", "DiscountID"));
    }

    private static class Row {
        JSONObject data;
        String serverTime;
        String appUuid;
    }

    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
    private final Map<String, Map<String, Map<String, Row>>> tables = new HashMap<>();
    private final List<JSONObject> mails = new ArrayList<>();
    private long lastServerMillis = 0;
    private long clockOffsetMillis = 0;

    public ServiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The mails the relay script was given, each as its "mailData" object. */
    public synchronized List<JSONObject> getMails() {
        return new ArrayList<>(mails);
    }

    /** The row of the table with the given key (the key columns' values joined by '|'), or null. */
    public synchronized JSONObject getRow(String account, String table, String key) {
        Row row = rows(account, table).get(key);
        return row == null ? null : row.data;
    }

    /** Stores a row as a change made on the server itself, e.g. in the cloud portal. */
    public synchronized void putRow(String account, String table, JSONObject data) {
        store(account, table, data, "");
    }

    /** Puts the server clock ahead of this machine's clock by the given time (behind if negative). */
    public synchronized void setClockOffsetMillis(long millis) {
        clockOffsetMillis = millis;
    }

    private synchronized String nextServerTime() {
        lastServerMillis = Math.max(System.currentTimeMillis(), lastServerMillis + 1);
        return UTC.format(Instant.ofEpochMilli(lastServerMillis));
    }

    private Map<String, Row> rows(String account, String table) {
        return tables.computeIfAbsent(account, a -> new HashMap<>()).computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    private static String keyOf(String table, JSONObject data) {
        List<String> columns = KEYS.get(table);
        if (columns == null) {
            columns = Arrays.asList(data.keys().next());
        }
        StringBuilder key = new StringBuilder();
        for (String column : columns) {
            key.append(key.length() > 0 ? "|" : "").append(data.optString(column));
        }
        return key.toString();
    }

    /** Returns 1 for a new row, 2 for a replaced one and 0 when the stored row is newer. */
    private int store(String account, String table, JSONObject data, String appUuid) {
        String key = keyOf(table, data);
        Row row = rows(account, table).get(key);
        if (row != null && row.data.optString("ChangedDateTimeUTC").compareTo(data.optString("ChangedDateTimeUTC")) > 0) {
            return 0;
        }
        int result = row == null ? 1 : 2;
        row = new Row();
        row.data = data;
        row.appUuid = appUuid;
        row.serverTime = nextServerTime();
        rows(account, table).remove(key);
        rows(account, table).put(key, row);
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bodyBytes);
        }
        String body = bodyBytes.toString("UTF-8");
        String script = exchange.getRequestURI().getPath();
        int status;
        String answer;
        try {
            synchronized (this) {
                Object[] result = answer(script.substring(script.lastIndexOf('/') + 1), query, body);
                status = (Integer) result[0];
                answer = (String) result[1];
            }
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean loggedIn(Map<String, String> query) {
        String passwd = accounts.get(query.getOrDefault("accountName", ""));
        return passwd != null && passwd.equals(query.get("accountPasswd"));
    }

    private Object[] answer(String script, Map<String, String> query, String body) throws JSONException {
        String account = query.getOrDefault("accountName", "");
        String appUuid = query.getOrDefault("appUUID", "");
        switch (script) {
            case "srvGetServerTimeUTC.php":
                return new Object[] {200, UTC.format(Instant.now().plusMillis(clockOffsetMillis))};
            case "srvMailSend.php":
                mails.add(new JSONObject(body).getJSONObject("mailData"));
                return new Object[] {200, ""};
            case "checkLicense.php":
                return new Object[] {200, new JSONObject()
                        .put("meta", new JSONObject())
                        .put("data", new JSONObject().put("license", new JSONObject()
                                .put("licenseKey", query.getOrDefault("licenseKey", ""))
                                .put("licenseStatus", 10)
                                .put("licensedVersionCode", 100000)
                                .put("messageToUser", "Licence key '" + query.getOrDefault("licenseKey", "") + "' is not valid for device "
                                        + query.getOrDefault("deviceID", "") + ".")))
                        .toString()};
            case "srvAccountReadWrite.php":
                if ("create".equals(query.get("action"))) {
                    if (accounts.containsKey(account)) {
                        return new Object[] {406, "account exists"};
                    }
                    accounts.put(account, query.get("accountPasswd"));
                    return new Object[] {200, ""};
                }
                if (!loggedIn(query)) {
                    return new Object[] {401, ""};
                }
                accounts.remove(account);
                devices.remove(account);
                tables.remove(account);
                return new Object[] {200, ""};
            default:
                break;
        }
        if (!loggedIn(query)) {
            return new Object[] {script.startsWith("srv") ? 401 : 404, ""};
        }
        Map<String, JSONObject> accountDevices = devices.computeIfAbsent(account, a -> new LinkedHashMap<>());
        switch (script) {
            case "srvAccountDeviceRegister2.php": {
                if ("unregister".equals(query.get("action"))) {
                    accountDevices.remove(appUuid);
                    return new Object[] {200, ""};
                }
                long min = Long.parseLong(query.get("numberRangeMin"));
                long max = Long.parseLong(query.get("numberRangeMax"));
                for (JSONObject other : accountDevices.values()) {
                    if (!other.getString("AppUUID").equals(appUuid)
                            && min <= other.getLong("NumberRangeMax") && max >= other.getLong("NumberRangeMin")) {
                        return new Object[] {409, "number range in use"};
                    }
                }
                JSONObject device = new JSONObject();
                device.put("DeviceID", query.getOrDefault("deviceID", ""));
                device.put("AppUUID", appUuid);
                device.put("Description", query.getOrDefault("description", ""));
                device.put("NumberRangeMin", min);
                device.put("NumberRangeMax", max);
                device.put("LastPingTimestampUTC", UTC.format(Instant.now()));
                accountDevices.put(appUuid, device);
                return new Object[] {200, ""};
            }
            case "srvAccountDeviceGetList.php":
                return new Object[] {200, new JSONObject().put("deviceList", new JSONArray(accountDevices.values())).toString()};
            case "srvSyncDataReadWrite.php":
                if (accountDevices.containsKey(appUuid)) {
                    accountDevices.get(appUuid).put("LastPingTimestampUTC", UTC.format(Instant.now()));
                }
                return new Object[] {200, sync(account, appUuid, query, new JSONObject(body)).toString()};
            case "srvSyncStats.php":
                return new Object[] {200, stats(account, new JSONObject(body)).toString()};
            default:
                return new Object[] {404, ""};
        }
    }

    private JSONObject sync(String account, String appUuid, Map<String, String> query, JSONObject request) throws JSONException {
        JSONObject lastSync = request.optJSONObject("lastSyncDateTimes");
        JSONObject syncData = new JSONObject();
        JSONObject syncStats = new JSONObject();
        JSONObject lastSyncDateTimes = new JSONObject();
        JSONObject requested = request.getJSONObject("syncData");
        for (java.util.Iterator<String> it = requested.keys(); it.hasNext(); ) {
            String table = it.next();
            JSONObject tableRequest = requested.getJSONObject(table);
            int inserted = 0;
            int updated = 0;
            JSONArray clientData = tableRequest.optJSONArray("clientData");
            int transmitted = clientData == null ? 0 : clientData.length();
            for (int i = 0; i < transmitted; i++) {
                int stored = store(account, table, clientData.getJSONObject(i), appUuid);
                inserted += stored == 1 ? 1 : 0;
                updated += stored == 2 ? 1 : 0;
            }
            int returned = 0;
            int remaining = 0;
            if (tableRequest.optBoolean("serverData")) {
                String since = lastSync != null ? lastSync.optString(table, "") : query.getOrDefault("lastSyncDateTimeUTCServer", "");
                int limit = tableRequest.optInt("selectLimit", 100);
                JSONArray serverData = new JSONArray();
                String newest = since;
                for (Row row : rows(account, table).values()) {
                    if (row.appUuid.equals(appUuid) || row.serverTime.compareTo(since) <= 0) {
                        continue;
                    }
                    if (returned < limit) {
                        serverData.put(row.data);
                        newest = row.serverTime;
                        returned++;
                    } else {
                        remaining++;
                    }
                }
                syncData.put(table, new JSONObject().put("serverData", serverData));
                if (!newest.isEmpty()) {
                    lastSyncDateTimes.put(table, newest);
                }
            }
            syncStats.put(table, new JSONObject().put("transmitted", transmitted).put("inserted", inserted).put("updated", updated)
                    .put("error", 0).put("returned", returned).put("remaining", remaining));
        }
        return new JSONObject()
                .put("meta", new JSONObject().put("serverVersionCode", 307000).put("serverVersionName", "3.7.0"))
                .put("runtimeSecs", "0.0")
                .put("syncData", syncData)
                .put("syncStats", syncStats)
                .put("lastSyncDateTimes", lastSyncDateTimes);
    }

    /** Answers count(*) queries whose condition is "Column IN (v1,v2,...)". */
    private JSONObject stats(String account, JSONObject request) throws JSONException {
        JSONArray queries = request.getJSONObject("data").getJSONArray("queries");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < queries.length(); i++) {
            JSONObject q = queries.getJSONObject(i);
            JSONObject a = new JSONObject().put("id", q.getInt("id")).put("runtimeSecs", 0.0);
            String where = q.getString("where");
            int in = where.indexOf(" IN (");
            if (!q.getString("fields").equalsIgnoreCase("count(*)") || in < 0 || !where.endsWith(")")) {
                answers.put(a.put("result", new JSONArray()).put("resultMessage", "query not supported"));
                continue;
            }
            String column = where.substring(0, in).trim();
            Set<String> values = new HashSet<>(Arrays.asList(where.substring(in + 5, where.length() - 1).split(",")));
            int count = 0;
            for (Row row : rows(account, q.getString("table")).values()) {
                if (values.contains(row.data.optString(column))) {
                    count++;
                }
            }
            answers.put(a.put("result", new JSONArray().put(Integer.toString(count))).put("resultMessage", ""));
        }
        return new JSONObject().put("data", new JSONObject().put("queries", answers));
    }
}
