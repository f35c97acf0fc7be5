// Stand-in for the digital receipt provider's cloud that DigitalReceiptDriverAnybill talks to: the
// OAuth2 token endpoint (Setting.DIGITAL_RECEIPT_TOKEN_URL), the vendor API with the bill, customer
// and store resources (Setting.DIGITAL_RECEIPT_API_BASEURL) and the page a customer opens from the
// receipt's QR code (Setting.DIGITAL_RECEIPT_RECEIPT_BASEURL). It runs on this machine's loopback
// interface, knows one vendor user with one store, hands out bearer tokens for the user's password,
// keeps every bill it is sent by its id and serves it back on the customer page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DigitalReceiptServer {
    private final HttpServer server;
    private final String userName;
    private final String password;
    private final String storeId;
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    /** bill id -> {"bill": ..., "printed": bool, "canceled": bool} */
    private final Map<String, JSONObject> bills = new LinkedHashMap<>();

    public DigitalReceiptServer(String userName, String password, String storeId) throws IOException {
        this.userName = userName;
        this.password = password;
        this.storeId = storeId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** for Setting.DIGITAL_RECEIPT_API_BASEURL */
    public String getApiBaseUrl() {
        return getBaseUrl() + "/api";
    }

    /** for Setting.DIGITAL_RECEIPT_TOKEN_URL */
    public String getTokenUrl() {
        return getBaseUrl() + "/oauth2/token";
    }

    /** for Setting.DIGITAL_RECEIPT_RECEIPT_BASEURL */
    public String getReceiptBaseUrl() {
        return getBaseUrl() + "/receipt";
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored bill of the given id ({"bill", "printed", "canceled"}), or null. */
    public synchronized JSONObject getBill(String id) {
        return bills.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bodyBytes);
        }
        String body = bodyBytes.toString("UTF-8");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status;
        String answer;
        try {
            synchronized (this) {
                Object[] result;
                if (path.equals("/oauth2/token")) {
                    // The token endpoint takes any HTTP method here, while OAuth2 (RFC 6749)
                    // requires POST for access token requests.
                    result = token(form(body));
                } else if (path.startsWith("/receipt/")) {
                    JSONObject bill = bills.get(path.substring("/receipt/".length()));
                    result = bill == null ? new Object[] {404, ""} : new Object[] {200, bill.getJSONObject("bill").toString()};
                } else if (!accessTokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    // A missing or unknown bearer token gets a bare 401 without a WWW-Authenticate
                    // header, which RFC 6750 requires on such a response.
                    result = new Object[] {401, ""};
                } else {
                    result = api(method, path, body);
                }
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

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    private Object[] token(Map<String, String> request) throws JSONException {
        String grant = request.getOrDefault("grant_type", "");
        boolean granted = grant.equals("password")
                ? userName.equals(request.get("username")) && password.equals(request.get("password"))
                : grant.equals("refresh_token") && refreshTokens.contains(request.get("refresh_token"));
        if (!granted) {
            // An unrecognised grant_type also gets invalid_grant here, where OAuth2 answers
            // unsupported_grant_type for that case.
            return new Object[] {400, new JSONObject().put("error", "invalid_grant").toString()};
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.add("Bearer " + accessToken);
        refreshTokens.add(refreshToken);
        // expires_in is sent as the string "3600", where OAuth2 defines a number, and no token is
        // ever expired or removed from the sets, so each issued access and refresh token stays
        // usable until stop.
        return new Object[] {200, new JSONObject().put("token_type", "Bearer").put("access_token", accessToken)
                .put("expires_in", "3600").put("refresh_token", refreshToken).toString()};
    }

    private Object[] api(String method, String path, String body) throws JSONException {
        if (method.equals("POST") && path.equals("/api/v3/bill")) {
            JSONObject request = new JSONObject(body);
            if (!storeId.equals(request.optString("storeId"))) {
                return new Object[] {404, "store not found"};
            }
            JSONObject bill = request.getJSONObject("bill");
            if (bills.containsKey(bill.getString("id"))) {
                return new Object[] {409, "bill exists"};
            }
            bills.put(bill.getString("id"), new JSONObject().put("bill", bill).put("printed", false).put("canceled", false));
            return new Object[] {200, new JSONObject().put("id", bill.getString("id")).toString()};
        }
        if (method.equals("GET") && path.equals("/api/v3/customer/activated")) {
            return new Object[] {200, new JSONObject().put("type", "activated").toString()};
        }
        if (method.equals("GET") && path.startsWith("/api/v3/store/")) {
            return path.substring("/api/v3/store/".length()).equals(storeId)
                    ? new Object[] {200, new JSONObject().put("id", storeId).toString()}
                    : new Object[] {404, ""};
        }
        if (path.startsWith("/api/v3/bill/")) {
            String[] parts = path.substring("/api/v3/bill/".length()).split("/");
            JSONObject bill = bills.get(parts[0]);
            if (bill == null) {
                return new Object[] {404, ""};
            }
            if (method.equals("DELETE") && parts.length == 1) {
                bill.put("canceled", true);
                return new Object[] {204, ""};
            }
            if (method.equals("POST") && parts.length == 2 && parts[1].equals("printed")) {
                bill.put("printed", true);
                return new Object[] {200, ""};
            }
        }
        return new Object[] {404, ""};
    }
}
