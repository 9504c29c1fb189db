/*
 * Stand-in server (see StandInServer): one request as an endpoint sees it, and its reply.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A received request (method, path, query parameters, headers, body, and whether it came over
 * TLS) with the means to answer it. The server keeps each Call so that what arrived can be read
 * back.
 */
public final class Call {
    public final String method;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Headers headers;
    public final byte[] body;
    public final boolean secure;
    private final HttpExchange exchange;
    private int status;

    Call(HttpExchange exchange, boolean secure) throws IOException {
        this.exchange = exchange;
        this.secure = secure;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.headers = exchange.getRequestHeaders();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            this.body = in.readAllBytes();
        }
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as a JSON object; a missing or malformed one fails the call with 400.
     */
    public Map<String, Object> jsonBody() {
        try {
            return Json.parseObject(bodyText());
        } catch (IllegalArgumentException e) {
            throw new BadRequest("body is not a JSON object: " + e.getMessage());
        }
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    /**
     * The status this call was answered with, 0 while unanswered.
     */
    public int status() {
        return status;
    }

    public void reply(int code, String contentType, byte[] content) throws IOException {
        status = code;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = content.length == 0 || code == 304 || "HEAD".equals(method);
        exchange.sendResponseHeaders(code, empty ? -1 : content.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        exchange.close();
    }

    public void json(int code, Object value) throws IOException {
        reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public void text(int code, String text) throws IOException {
        reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void setResponseHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    @Override
    public String toString() {
        return method + " " + exchange.getRequestURI() + " -> " + status;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Thrown by an endpoint for a request it can't serve as sent; answered with 400 and the
     * message.
     */
    public static final class BadRequest extends RuntimeException {
        public BadRequest(String message) {
            super(message);
        }
    }
}
