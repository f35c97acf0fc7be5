/*
 * Holds one parsed request in final fields; ConnectionHandler fills it with case-insensitive
 * header names and a contentLength of 0 when no Content-Length was sent.
 */
package app.http;

import java.net.URI;
import java.util.Map;

/**
 * Ein Http-Request.
 */
public class HttpRequest {
    public final URI uri;
    public final String method;
    public final Map<String, String> headers;
    public final int contentLength;

    public HttpRequest(URI uri, String method, Map<String, String> headers, int contentLength) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.contentLength = contentLength;
    }
}
