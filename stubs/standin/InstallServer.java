// Stand-in for the install (software update) server that Setting.INSTALL_SERVER_BASEURL points at.
// It runs on this machine's loopback interface and answers checkForUpdates.php: mode=check with the
// offered version as JSON, mode=download with the offered package file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InstallServer {
    private final HttpServer server;
    private final long availableVersionCode;
    private final String availableVersionName;
    private final byte[] packageFile;

    /**
     * Offers the given build; a request counts as needing the update when its installedVersionCode
     * is lower than availableVersionCode.
     */
    public InstallServer(long availableVersionCode, String availableVersionName, byte[] packageFile) throws IOException {
        this.availableVersionCode = availableVersionCode;
        this.availableVersionName = availableVersionName;
        this.packageFile = packageFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/checkForUpdates.php", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        URI uri = exchange.getRequestURI();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        long installedVersionCode;
        try {
            installedVersionCode = Long.parseLong(query.getOrDefault("installedVersionCode", "-1"));
        } catch (NumberFormatException e) {
            installedVersionCode = -1;
        }
        boolean updateNecessary = installedVersionCode < availableVersionCode;
        byte[] body;
        if ("download".equals(query.get("mode")) && updateNecessary) {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"update.apk\"");
            body = packageFile;
        } else if ("check".equals(query.get("mode"))) {
            body = ("{\"availableVersionCode\":" + availableVersionCode + ",\"availableVersionName\":\"" + availableVersionName
                    + "\",\"targetFileName\":\"update.apk\",\"isUpdateNecessary\":" + updateNecessary + ",\"isUpdateImportant\":false}")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
