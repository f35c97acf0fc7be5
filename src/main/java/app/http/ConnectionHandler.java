/*
 * Serves exactly one HTTP request per TCP or Bluetooth connection. run picks whichever socket the
 * factory set. The connection method opens both streams, hands them to processRequest and always
 * closes the socket afterwards. processRequest parses the request line and headers byte by byte
 * and reads a POST body if one is announced. It then asks dispatch for a response from the
 * path-keyed handler map and writes it with writeResponse; parse failures become 400 responses,
 * handler failures 500, unknown paths 404, and other read errors end the connection without a
 * response.
 */
package app.http;

import android.bluetooth.BluetoothSocket;

import app.core.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ein einfacher HTTP-Server mit wenig Overhead
 */
public final class ConnectionHandler implements Runnable {
    /**
     * Exactly one of the two sockets is set by ofSocket or ofBluetooth; run checks the TCP socket
     * first.
     */
    private final Socket socket;
    private final BluetoothSocket bluetoothSocket;
    /**
     * Keyed by request path such as "/articles"; dispatch casts each looked-up value to
     * RequestHandler.
     */
    private final Map handlers;
    /**
     * Not used while parsing; it is only forwarded to the handler as the third argument of
     * handleRequest. Bluetooth connections always pass false.
     */
    private final boolean strict;

    private ConnectionHandler(Socket socket, BluetoothSocket bluetoothSocket, Map handlers, boolean strict) {
        this.socket = socket;
        this.bluetoothSocket = bluetoothSocket;
        this.handlers = handlers;
        this.strict = strict;
    }

    /**
     * Returns an empty string when key or value is empty, so writeResponse drops such a header
     * instead of sending "Content-Type: " with nothing after it.
     */
    private static String formatHeader(String key, String value) {
        return key.isEmpty() || value.isEmpty() ? "" : key + ": " + value + "\r\n";
    }

    /**
     * Every response announces Connection: close, matching the one-request-per-connection
     * handling; the reason phrase is trimmed, so " OK " yields "HTTP/1.1 200 OK".
     */
    private static String formatStatusLine(int status, String reason) {
        return "HTTP/1.1 " + status + " " + reason.trim() + "\r\n" +
                "Connection: close\r\n";
    }

    public static ConnectionHandler ofBluetooth(BluetoothSocket bluetoothSocket, Map handlers) {
        return new ConnectionHandler(null, bluetoothSocket, handlers, false);
    }

    public static ConnectionHandler ofSocket(Socket socket, Map handlers, boolean strict) {
        return new ConnectionHandler(socket, null, handlers, strict);
    }

    /**
     * Same flow as handleSocketConnection, but with strict fixed to false.
     */
    private static void handleBluetoothConnection(BluetoothSocket socket, Map handlers) {
        AppLog.debug("HttpRequestHandler.handleRequest: handling connection on socket '" + socket + "'.");
        long startTime = System.currentTimeMillis();

        // The try-with-resources closes the streams before the finally block closes the socket;
        // any exception from processRequest is only logged.
        try (
                final InputStream inputStream = socket.getInputStream();
                final OutputStream outputStream = socket.getOutputStream()
        ) {
            processRequest(inputStream, outputStream, handlers, false);
        } catch (Exception e) {
            AppLog.errorThrowable("HttpRequestHandler.handleRequest: unexpected error." + (e.getCause() == null ? "" : " Cause: " + e.getCause()), e);
        } finally {
            AppLog.debug("HttpRequestHandler.handleRequest: finished in " + (System.currentTimeMillis() - startTime) + " msec, closing socket '" + socket + "'.");
            // Closing runs even after a failure, so the connection never stays open; a close error
            // is logged and swallowed.
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.errorThrowable("HttpRequestHandler.handleRequest: closing socket failed.", e);
            }
        }
    }

    private static void handleSocketConnection(Socket socket, Map handlers, boolean strict) {
        AppLog.debug("HttpRequestHandler.handleRequest: handling connection on socket '" + socket + "'.");
        long startTime = System.currentTimeMillis();

        try (
                final InputStream inputStream = socket.getInputStream();
                final OutputStream outputStream = socket.getOutputStream()
        ) {
            processRequest(inputStream, outputStream, handlers, strict);
        } catch (Exception e) {
            AppLog.errorThrowable("HttpRequestHandler.handleRequest: unexpected error." + (e.getCause() == null ? "" : " Cause: " + e.getCause()), e);
        } finally {
            AppLog.debug("HttpRequestHandler.handleRequest: finished in " + (System.currentTimeMillis() - startTime) + " msec, closing socket '" + socket + "'.");
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.errorThrowable("HttpRequestHandler.handleRequest: closing socket failed.", e);
            }
        }
    }

    /**
     * Writes at most one response. IOExceptions raised while writing propagate to the caller,
     * which logs them.
     */
    private static void processRequest(InputStream inputStream, OutputStream outputStream, Map handlers, boolean strict) throws IOException {
        final HttpResponse httpResponse;
        HttpRequest req;
        String body;

        try {
            req = parseRequest(inputStream);
            // A body is read only for POST with a positive length; bodies on GET and negative
            // Content-Length values are left unread.
            if ("POST".equals(req.method) && req.contentLength > 0) {
                body = readBody(inputStream, req.contentLength);
            } else {
                body = "";
            }
        } catch (MalformedHeaderException malformedHeaderException) {
            AppLog.errorThrowable("HttpRequestHandler.handleRequest: reading request header failed due to malformed request.", malformedHeaderException);
            writeResponse(outputStream, new HttpResponse(400, "bad request, invalid http header"));
            return;
        } catch (InvalidRequestException invalidRequestException) {
            AppLog.errorThrowable("HttpRequestHandler.handleRequest: reading request header failed due to invalid request content.", invalidRequestException);
            final String message = invalidRequestException.getMessage();
            writeResponse(outputStream, new HttpResponse(400, message == null ? "invalid request" : message));
            return;
        } catch (Throwable e) {
            AppLog.errorThrowable("HttpRequestHandler.handleRequest: reading http header failed.", e);
            return;
        }
        httpResponse = dispatch(handlers, req, body, strict);
        writeResponse(outputStream, httpResponse);
    }

    /**
     * Resolves the handler by exact path, then by ever shorter parent paths, and converts any
     * handler throwable into a 500 response.
     */
    private static HttpResponse dispatch(Map handlers, HttpRequest httpRequest, String body, boolean strict) {
        String path = httpRequest.uri.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        RequestHandler requestHandler = (RequestHandler) handlers.get(path);
        if (requestHandler == null) {
            // Fall back to the nearest registered parent path
            String s = path;
            while (true) {
                // Cuts off the last segment: "/articles/42/x" tries "/articles/42", then
                // "/articles", then stops at the empty string. A path without a slash goes
                // straight to "". A handler on "/" is therefore matched only by the path "/"
                // itself.
                s = s.substring(0, Math.max(0, s.lastIndexOf('/')));
                if (s.length() == 0 || (requestHandler = (RequestHandler) handlers.get(s)) != null) {
                    break;
                }
            }
        }

        if (requestHandler != null) {
            try {
                AppLog.debugTagged("Speedy", "HttpRequestHandlingThread.run: Handle request '" + httpRequest.uri.toASCIIString() + "'. Call listener class " + requestHandler.getClass() + ".");
                return requestHandler.handleRequest(httpRequest, body, strict);
            } catch (Throwable t) {
                AppLog.errorThrowable("HttpRequestHandlingThread.processRequest: Request handler for '" + path + "' encountered an error.", t);
                return new HttpResponse(500, "internal error");
            }
        } else {
            AppLog.errorTagged("Speedy", "HttpRequestHandlingThread.run: No listener registered for request URL " + path);
            return new HttpResponse(HttpURLConnection.HTTP_NOT_FOUND, "Request path does not point to a valid endpoint.");
        }
    }

    /**
     * Reads bytes up to CRLF, or up to a space when stopAtWhitespace is set, and decodes them as
     * UTF-8. The terminator is consumed but not returned. A bare LF, or a CR not followed by LF,
     * is malformed.
     */
    private static String readHeaderToken(InputStream inputStream, boolean strict, boolean stopAtWhitespace) throws IOException, InvalidRequestException, MalformedHeaderException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Caps a token at 2048 bytes; a longer token fails with InvalidRequestException, so
        // processRequest answers 400 with that message.
        for (; outputStream.size() < 2048; ) {
            int c = inputStream.read();
            if (c == '\n') {
                throw new MalformedHeaderException("Malformed line break in HTTP header.");
            } else if (c == '\r') {
                if (inputStream.read() != '\n') {
                    throw new MalformedHeaderException("Malformed line break in HTTP header.");
                }
                return outputStream.toString("UTF-8");
            } else if (stopAtWhitespace && c == ' ') {
                if (strict) {
                    throw new MalformedHeaderException("Malformed HTTP request, found a space when line break was expected.");
                } else {
                    return outputStream.toString("UTF-8");
                }
            }
            outputStream.write(c);
        }
        throw new InvalidRequestException("Length of header token exceeds allowed length of 2048.");
    }

    /**
     * Header lines keep their inner spaces and always require CRLF; an empty line marks the end of
     * the header block.
     */
    private static String readHeaderLine(InputStream inputStream) throws IOException, InvalidRequestException, MalformedHeaderException {
        return readHeaderToken(inputStream, true, false);
    }

    private static String readToken(InputStream inputStream, boolean strict) throws IOException, InvalidRequestException, MalformedHeaderException {
        return readHeaderToken(inputStream, strict, true);
    }

    /**
     * Reads exactly contentLength bytes, up to 1048576. A larger announcement fails with
     * InvalidRequestException before any byte is read, and an early end of stream fails with
     * IOException.
     */
    private static String readBody(InputStream inputStream, int contentLength) throws IOException, InvalidRequestException {
        String body;
        if (contentLength <= 1048576) {
            AppLog.debug("HttpRequestHandler.readRequestBody: read post body with " + contentLength + " bytes.");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            for (int i = 0; i < contentLength; i++) {
                int c = inputStream.read();
                // read returns -1 at end of stream; without this check a body shorter than
                // announced would go unnoticed.
                if (c == -1) {
                    throw new IOException("Stream ended before the announced body length was read.");
                }
                outputStream.write(c);
            }
            body = outputStream.toString("UTF-8");
        } else {
            throw new InvalidRequestException("Body length of '" + contentLength + "' exceeds allowed maximum of 1048576.");
        }
        return body;
    }

    /**
     * Parses the request line and headers. For "POST /a?x=1 HTTP/1.1\r\nContent-Length: 5\r\n\r\n"
     * it yields method POST, URI "/a?x=1" and contentLength 5, leaving the stream at the first
     * body byte.
     */
    private static HttpRequest parseRequest(InputStream inputStream) throws IOException, InvalidRequestException, MalformedHeaderException {
        String method = readToken(inputStream, false);
        // The method is matched case-sensitively, so "get" is rejected with a 400.
        if (!"GET".equals(method) && !"POST".equals(method)) {
            throw new InvalidRequestException("This API only supports GET or POST");
        }
        String uriString = readToken(inputStream, false);
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException ex) {
            throw new MalformedHeaderException("Invalid request URI '" + uriString + "'.");
        }
        // The version is the last token on the line, so it is read strictly: a further space
        // fails, and the line must end with CRLF.
        String httpVersion = readToken(inputStream, true);
        // Other versions are accepted and only logged.
        if (!"HTTP/1.1".equals(httpVersion)) {
            AppLog.warn("HttpRequestHandler.handleRequest: unsupported HTTP version '" + httpVersion + "'.");
        }
        // CASE_INSENSITIVE_ORDER lets "content-length" and "Content-Length" hit the same entry; a
        // repeated header keeps its last value.
        Map headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        for (; ; ) {
            String headerLine = readHeaderLine(inputStream);
            if (headerLine.length() == 0) {
                break;
            }
            // Splits at the first colon only, so "Host: h:8080" gives the name "Host" and the
            // value "h:8080" after trimming.
            String[] split = headerLine.split(":", 2);
            if (split.length != 2) {
                throw new MalformedHeaderException("Invalid header line '" + headerLine + "'.");
            }
            headers.put(split[0].trim(), split[1].trim());
        }
        int contentLength = 0;
        // Header names are matched regardless of case. Without a Content-Length the length stays 0.
        String contentLengthRaw = (String) headers.get("Content-Length");
        if (contentLengthRaw != null) {
            try {
                // Non-digit values and values outside the int range fail here and produce a 400; a
                // negative number is accepted.
                contentLength = Integer.parseInt(contentLengthRaw);
            } catch (NumberFormatException ex) {
                throw new InvalidRequestException("Invalid Content-Length header.");
            }
        }

        return new HttpRequest(uri, method, headers, contentLength);
    }

    /**
     * Builds the status line and headers as one UTF-8 string, then streams the body. For new
     * HttpResponse(404, "Not found") it sends "HTTP/1.1 404 Not found\r\nConnection:
     * close\r\n\r\n" and no body.
     */
    private static void writeResponse(OutputStream outputStream, HttpResponse httpResponse) throws IOException {
        String headers = formatStatusLine(httpResponse.statusCode, httpResponse.reasonPhrase);
        // Content-Type is sent only together with a body.
        if (httpResponse.contentType != null && httpResponse.body != null) {
            headers += formatHeader("Content-Type", httpResponse.contentType);
        }
        if (httpResponse.body != null) {
            // A non-null but empty body still gets "Content-Length: 0".
            headers += formatHeader("Content-Length", Integer.toString(httpResponse.body.size()));
        }
        headers += "\r\n";
        outputStream.write(headers.getBytes(StandardCharsets.UTF_8));
        if (httpResponse.body != null && httpResponse.body.size() > 0) {
            httpResponse.body.writeTo(outputStream);
        }
    }

    /**
     * Handles the single connection on the calling thread; if both sockets are null it does
     * nothing.
     */
    public void run() {
        if (this.socket != null) {
            handleSocketConnection(this.socket, this.handlers, this.strict);
        } else if (this.bluetoothSocket != null) {
            handleBluetoothConnection(this.bluetoothSocket, this.handlers);
        }
    }

    /**
     * Raised for broken line breaks, invalid URIs, header lines without a colon and spaces found
     * in strict mode; processRequest answers it with a fixed 400 reason.
     */
    private static class MalformedHeaderException extends Exception {
        public MalformedHeaderException(String message) {
            super(message);
        }
    }

    /**
     * Raised for unsupported methods, oversized tokens or bodies, and an unparsable
     * Content-Length; its message becomes the 400 reason phrase.
     */
    private static class InvalidRequestException extends Exception {
        public InvalidRequestException(String message) {
            super(message);
        }
    }
}
