package app.http;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/**
 * Eine Http-Response.
 */
public class HttpResponse {
    public final int statusCode;
    /**
     * This is trimmed into the status line, so it must not be null.
     */
    public final String reasonPhrase;
    public final String contentType;
    /**
     * When null, neither Content-Type nor Content-Length is sent, and the client reads until the
     * connection closes. When empty, "Content-Length: 0" is sent.
     */
    public final ByteArrayOutputStream body;

    /**
     * Erzeugt einen Headerless-Response
     * @param statusCode z.B. HTTP_OK
     * @param reasonPhrase z.B. "OK"
     */
    public HttpResponse(int statusCode, String reasonPhrase) {
        // There is no body, so the response ends after the status line and the Connection header.
        this(statusCode, reasonPhrase, null, null);
    }

    /**
     * Erzeugt einen Response mit dem Status-Code immer OK (200)
     * @param contentType z.B. "application/json"
     * @param body der Inhalt z.B. ein JSON-String
     */
    public HttpResponse(String contentType, ByteArrayOutputStream body) {
        this(HttpURLConnection.HTTP_OK, "OK", contentType, body);
    }

    /**
     * Erzeugt einen Response mit Status-Code.
     * @param statusCode z.B. HTTP_OK
     * @param reasonPhrase z.B. "OK"
     * @param contentType z.B. "application/json"
     * @param body der Inhalt z.B. ein JSON-String
     */
    public HttpResponse(int statusCode, String reasonPhrase, String contentType, ByteArrayOutputStream body) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.contentType = contentType;
        this.body = body;
    }
}
