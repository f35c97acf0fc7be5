// Stand-in for the online-order platform that Setting.EXTERNAL_ORDER_BASEURL points at. It runs on
// this machine's loopback interface and takes PATCH <base>/<order id> with {"state":...,"timeChange":...}:
// a request with the expected Authorization header is kept and answered 200 {"success":...},
// an unknown order 400 {"error":{"message":...}}, a wrong key 401.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderPlatform {
    private static final String PATH = "/v4/pos/orders/";

    private final HttpServer server;
    private final String apiKey;
    /** order id -> the states it was sent, oldest first */
    private final Map<String, List<String>> states = new HashMap<>();

    /** Takes updates for the given orders when they carry apiKey as Authorization header. */
    public OrderPlatform(String apiKey, String... orderIds) throws IOException {
        this.apiKey = apiKey;
        for (String id : orderIds) {
            states.put(id, new ArrayList<>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** value for Setting.EXTERNAL_ORDER_BASEURL */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    public synchronized List<String> getStates(String orderId) {
        return new ArrayList<>(states.get(orderId));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String orderId = exchange.getRequestURI().getPath().substring(PATH.length());
        JSONObject answer = new JSONObject();
        int code;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (!"PATCH".equals(exchange.getRequestMethod()) || !apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                } else if (!states.containsKey(orderId)) {
                    code = 400;
                    answer.put("error", new JSONObject().put("message", "Order " + orderId + " not found"));
                } else {
                    states.get(orderId).add(request.getString("state"));
                    code = 200;
                    answer.put("success", "Order " + orderId + " set to " + request.getString("state"));
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
            try {
                answer.put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
                // keeps the empty answer
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
