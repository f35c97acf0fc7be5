// Stand-in for the signature server that the network smart-card driver (HttpSmartCard) talks to
// (the Austrian receipt signature device reached over the network). It listens on this machine's
// loopback interface, answers POST /sign?action=... with {"meta":{...},"data":{...}} and signs the
// data it is sent with its own P-256 key (raw R|S as ES256 wants), checking the PIN it was given.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class SignatureServer {
    /** Self-signed certificate of the signing key (serial 4660 = 0x1234). */
    static final String CERTIFICATE_BASE64 =
            "MIIBozCCAUmgAwIBAgICEjQwCgYIKoZIzj0EAwIwMDEbMBkGA1UEAwwSU2lnbmF0dXJlIHN0YW5kLWluMREwDwYDVQQKDAhT" +
            "dGFuZC1pbjAeFw0yNjEyMTcwMTM4MDNaFw00NjEyMTIwMTM4MDNaMDAxGzAZBgNVBAMMElNpZ25hdHVyZSBzdGFuZC1pbjER" +
            "MA8GA1UECgwIU3RhbmQtaW4wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAS0D1BOcy6aTSrYk0+EBy3wZh0KvTnld55HqyBq" +
            "+HkNZt9SJfAYk7SdfAx3LuFU20X0tZ5ECJ6lm26pcV7tVsP6o1MwUTAdBgNVHQ4EFgQU/KfZ+WxLYDovhQfKwsvxtfZjO7cw" +
            "HwYDVR0jBBgwFoAU/KfZ+WxLYDovhQfKwsvxtfZjO7cwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEA+mIf" +
            "q8XbHg3FCzmSAsSGV/d+vkX/4EQiGX38HjUKYdsCIBEV56uNM1bjwbNa1t2UaG1M7YCRBdLTCww4+fljlpic";
    private static final String KEY_BASE64 =
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgaqbWjgSUc6BuP+mmtRwwbjkDJWu0+eXmUe24kZ3zJZShRANC" +
            "AAS0D1BOcy6aTSrYk0+EBy3wZh0KvTnld55HqyBq+HkNZt9SJfAYk7SdfAx3LuFU20X0tZ5ECJ6lm26pcV7tVsP6";

    private final HttpServer server;
    private final String pin;
    private int signatureCount = 0;

    public SignatureServer(String pin) throws IOException {
        this.pin = pin;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sign", this::handle);
        server.start();
    }

    /** "host:port" for Setting.SMARTCARD_ADDRESS */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int getSignatureCount() {
        return signatureCount;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject meta = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            String query = exchange.getRequestURI().getQuery();
            String action = query != null && query.startsWith("action=") ? query.substring(7) : "";
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject input = request.optJSONObject("data");
            meta.put("agent", "SignatureServer");
            meta.put("versionName", "1.0");
            meta.put("versionCode", 1);
            meta.put("msgType", "");
            switch (action) {
                case "getCardSerialNumberHex":
                    data.put("cardSerialNumberHex", "1234");
                    break;
                case "getCertificationProviderText":
                    data.put("certificationProviderText", "Stand-in");
                    break;
                case "getCertificationProviderID":
                    data.put("certificationProviderID", "AT0");
                    break;
                case "getCertificate":
                    data.put("certificate", CERTIFICATE_BASE64);
                    break;
                case "sign":
                    if (input == null || !pin.equals(input.optString("pin"))) {
                        meta.put("msgType", "error");
                        meta.put("msgText", "PIN wrong");
                    } else {
                        data.put("signature", Base64.getEncoder().encodeToString(sign(input.optString("signatureData"))));
                        signatureCount++;
                    }
                    break;
                default:
                    meta.put("msgType", "error");
                    meta.put("msgText", "Unknown action " + action);
            }
            JSONObject response = new JSONObject();
            response.put("meta", meta);
            response.put("data", data);
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static byte[] sign(String text) throws Exception {
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY_BASE64)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        byte[] der = signature.sign();
        // DER SEQUENCE { INTEGER r, INTEGER s } to 32-byte r followed by 32-byte s
        int rLength = der[3];
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(der, 4, 4 + rLength));
        BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(der, 6 + rLength, der.length));
        byte[] raw = new byte[64];
        byte[] rBytes = r.toByteArray();
        byte[] sBytes = s.toByteArray();
        System.arraycopy(rBytes, Math.max(0, rBytes.length - 32), raw, 32 - Math.min(32, rBytes.length), Math.min(32, rBytes.length));
        System.arraycopy(sBytes, Math.max(0, sBytes.length - 32), raw, 64 - Math.min(32, sBytes.length), Math.min(32, sBytes.length));
        return raw;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
