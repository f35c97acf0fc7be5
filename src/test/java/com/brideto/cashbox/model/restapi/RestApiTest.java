/*
 * Runs the app's HTTP API over a real local socket under Robolectric and checks that receipts are
 * created, updated, listed and fetched, that a lowercase content-length header is read, that the
 * amount given stays as given on paid receipts and that a wrong password is refused. setUp picks a
 * free port, registers the handler classes by path, lets HttpServerManager start and builds
 * HttpServerService from the intent it started; tearDown destroys that service. post sends each
 * request with the API user and password in the query string and leaves the HTTP status in the
 * status field for the assertions that follow.
 */
package com.brideto.cashbox.model.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.brideto.devicedriverlib.httpserver.HttpServerService;

import app.db.DbOpenHelper;
import app.devices.printing.ContextManager;
import app.http.HttpServerManager;
import app.model.Product;
import app.model.Receipt;
import app.model.Setting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
    ServiceController<HttpServerService> service;
    int port;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextManager.setContext(app);
        Setting.reload();
        Receipt.clearCaches();
        // Requests must carry this user and password, which post puts into the query string.
        Setting.API_USER.setValue("api");
        Setting.API_PASSWORD.setValue("secret");
        // Port 0 lets the operating system choose a free port; the socket is closed again at once
        // so the server can bind the port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServerManager.setPort(port);
        HttpServerManager.registerHandler("/", HttpRequestHandler_root.class);
        HttpServerManager.registerHandler("/api/receipt/create", HttpRequestHandler_receiptCreate.class);
        HttpServerManager.registerHandler("/api/receipt/get", HttpRequestHandler_receiptGet.class);
        HttpServerManager.registerHandler("/api/receipt/update", HttpRequestHandler_receiptUpdate.class);
        HttpServerManager.registerHandler("/api/receipt/getlist", HttpRequestHandler_receiptGetList.class);
        // Robolectric only records the start request instead of running the service, so the test
        // builds HttpServerService from that intent and calls create and startCommand itself.
        HttpServerManager.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Holds the status of the last post and is overwritten by every call.
     */
    int status;

    /**
     * Opens the connection and writes the body inside the try, so a refused connect throws
     * ConnectException there. That happens while the server is not yet listening, and the request
     * is retried up to 50 times with 50 ms pauses in between.
     */
    String post(String path, String password, JSONObject body) throws Exception {
        HttpURLConnection connection = null;
        for (int i = 0; i < 50 && connection == null; i++) {
            try {
                connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path + "?user=api&password=" + password).openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (java.net.ConnectException e) {
                connection = null;
                Thread.sleep(50);
            }
        }
        status = connection.getResponseCode();
        // For a status of 400 or more, getInputStream would throw, so the error stream is read; if
        // that is null, the result is an empty string.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Wraps a receipt in the request shape {"data": {"receipt": ...}}.
     */
    static JSONObject receipt(JSONObject receipt) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("receipt", receipt));
    }

    @Test
    public void receiptsAreCreatedChangedAndListedOverHttp() throws Exception {
        Product product = Product.createNew();
        product.setSalesPrice(2.5);
        product.setTaxPercentage(0);
        // One position: the new product, quantity 2, status 2, priced at 2.5 with no tax.
        JSONObject position = new JSONObject().put("productID", product.getId()).put("quantity", 2).put("status", 2);
        String created = post("/api/receipt/create", "secret", receipt(new JSONObject()
                .put("memoText", "table 4").put("positions", new JSONArray().put(position))));
        assertEquals(created, 200, status);
        long receiptId = new JSONObject(created).getJSONObject("data").getJSONObject("receipt").getLong("receiptID");

        // The update sends the same position again, and it ends up as a second position on the
        // receipt.
        String updated = post("/api/receipt/update", "secret", receipt(new JSONObject()
                .put("receiptID", receiptId).put("positions", new JSONArray().put(position))));
        assertEquals(updated, 200, status);

        String list = post("/api/receipt/getlist", "secret", receipt(new JSONObject().put("memoText", "table 4")));
        assertEquals(list, 200, status);
        JSONArray receipts = new JSONObject(list).getJSONObject("data").getJSONArray("receiptList");
        assertEquals(1, receipts.length());
        assertEquals(receiptId, receipts.getJSONObject(0).getLong("receiptID"));
        // Two positions of 2 × 2.5 = 5.0 each give a gross sum of 10.0, and with 0 % tax the net
        // sum below is 10.0 too.
        assertEquals(2, receipts.getJSONObject(0).getInt("posCount"));
        assertEquals(10.0, receipts.getJSONObject(0).getDouble("amountSumGross"), 1e-6);

        String got = post("/api/receipt/get", "secret", receipt(new JSONObject().put("receiptID", receiptId)));
        assertEquals(got, 200, status);
        assertEquals(10.0, new JSONObject(got).getJSONObject("data").getJSONObject("receipt").getDouble("amountSumNet"), 1e-6);
    }

    @Test
    public void aBodyAnnouncedWithALowerCaseContentLengthIsRead() throws Exception {
        byte[] body = receipt(new JSONObject().put("memoText", "table 7")).toString().getBytes(StandardCharsets.UTF_8);
        // A normal post first, whose retries wait until the server is listening, before the raw
        // socket connects.
        post("/api/receipt/getlist", "secret", receipt(new JSONObject()));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // Written by hand so that the header name is all lower case; the response is read
            // until the server closes the connection.
            out.write(("POST /api/receipt/getlist?user=api&password=secret HTTP/1.1\r\ncontent-length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.contains("receiptList"));
        }
    }

    @Test
    public void aReceiptPaidOverHttpKeepsTheGivenAmountAsGiven() throws Exception {
        Product product = Product.createNew();
        product.setSalesPrice(2.5);
        product.setTaxPercentage(0);
        JSONObject position = new JSONObject().put("productID", product.getId()).put("quantity", 2).put("status", 2);
        // Paid on creation with status 3 and amountGiven 5.0, which equals 2 × 2.5, so the given
        // amount stays 5.0 and the change is 0.
        String created = post("/api/receipt/create", "secret", receipt(new JSONObject().put("receiptStatus", 3)
                .put("amountGiven", 5.0).put("positions", new JSONArray().put(position))));
        assertEquals(created, 200, status);
        Receipt paid = Receipt.findById(new JSONObject(created).getJSONObject("data").getJSONObject("receipt").getLong("receiptID"));
        assertEquals(5.0, paid.getAmountGiven(), 1e-6);
        assertEquals(0.0, paid.getAmountChange(), 1e-6);

        // A second receipt is created open and paid later through update, which must keep the
        // given 5.0 and a change of 0 as well.
        String opened = post("/api/receipt/create", "secret", receipt(new JSONObject().put("positions", new JSONArray().put(position))));
        long openId = new JSONObject(opened).getJSONObject("data").getJSONObject("receipt").getLong("receiptID");
        String updated = post("/api/receipt/update", "secret", receipt(new JSONObject()
                .put("receiptID", openId).put("receiptStatus", 3).put("amountGiven", 5.0)));
        assertEquals(updated, 200, status);
        Receipt paidLater = Receipt.findById(new JSONObject(updated).getJSONObject("data").getJSONObject("receipt").getLong("receiptID"));
        assertEquals(5.0, paidLater.getAmountGiven(), 1e-6);
        assertEquals(0.0, paidLater.getAmountChange(), 1e-6);
    }

    @Test
    public void aWrongApiPasswordIsRefused() throws Exception {
        // A wrong password must be answered with 401 and must leave the Receipts table empty.
        post("/api/receipt/create", "guess", receipt(new JSONObject().put("memoText", "x")));
        assertEquals(401, status);
        assertEquals(0, DatabaseUtils.queryNumEntries(DbOpenHelper.getDB(), "Receipts"));
    }
}
