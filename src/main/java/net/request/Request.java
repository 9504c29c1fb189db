package net.request;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import app.net.response.RawStringResponseHandler;
import app.net.response.ResponseHandler;

/**
 * A request as the SDK's parts describe it; NetConnection turns it into an ApiRequest, whose reply
 * the response handler parses. Without a handler the reply's body is read as a string; without a
 * response listener the response is dropped.
 */
public class Request {
    private static final ResponseListener NO_LISTENER = new ResponseListener() {
        @Override
        public void onResponse(Response response) {
        }
    };

    private final HttpMethod method;
    private final String url;
    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private String body;
    private boolean retryEnabled;
    private boolean followRedirects = true;
    private Boolean useCache;
    private File file;
    private ResponseHandler<?> responseHandler;
    private ResponseListener responseListener;

    public Request(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
        this.uri = null;
    }

    public Request(HttpMethod method, URI uri) {
        this.method = method;
        this.url = uri.toString();
        this.uri = uri;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null unless the request was built from a URI, which is then used as given.
     */
    public URI getUri() {
        return uri;
    }

    public String getUrlString() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public Boolean getUseCache() {
        return useCache;
    }

    public void setUseCache(Boolean useCache) {
        this.useCache = useCache;
    }

    public ResponseHandler<?> getResponseHandler() {
        return responseHandler != null ? responseHandler : new RawStringResponseHandler();
    }

    public void setResponseHandler(ResponseHandler<?> responseHandler) {
        this.responseHandler = responseHandler;
    }

    public ResponseListener getResponseListener() {
        return responseListener != null ? responseListener : NO_LISTENER;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addQueryParam(String name, String value) {
        queryParams.put(name, value);
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }
}
