package net.request;

import java.util.Map;

/**
 * The outcome of a request: status code (-1 when no response came), lower-cased headers, the body
 * as the request's response handler parsed it, and the URI that was called.
 */
public class Response {
    private final int code;
    private final Map<String, String> headers;
    private final Object body;
    private final String uri;

    public Response(int code, Map<String, String> headers, Object body, String uri) {
        this.code = code;
        this.headers = headers;
        this.body = body;
        this.uri = uri;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public Object getResult() {
        return getBody();
    }

    public String getUri() {
        return uri;
    }
}
