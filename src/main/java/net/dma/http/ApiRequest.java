package net.dma.http;

import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.net.response.ResponseHandler;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetClient;
import org.fenberex.dialmyapp.util.ITypedCallback;

/**
 * One call to a server over HttpURLConnection: the client's user agent, "Accept: application/json",
 * query parameters, headers and an optional raw or JSON body, with retries when set. The body of
 * the reply is handed to the response handler.
 */
public class ApiRequest<T> {

    public enum HttpMethod {
        GET,
        POST
    }

    /** Retries a request gets after its first try when retries are switched on. */
    public static int retryCount = 3;
    private static final long RETRY_DELAY_MS = 200;
    private static final int TIMEOUT_MS = 30000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ApiRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpMethod method;
    private final URI uri;
    private final ResponseHandler<T> handler;
    private final NetClient client;
    private final boolean cacheEnabled;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int maxRetries;
    private boolean followRedirects = true;
    private byte[] body;
    private String contentType;
    private ITypedCallback<JSONObject> callback;

    public ApiRequest(HttpMethod method, URI uri, ResponseHandler<T> handler, NetClient client) {
        this(method, uri, handler, client, false);
    }

    public ApiRequest(HttpMethod method, URI uri, ResponseHandler<T> handler, NetClient client, boolean cacheEnabled) {
        this.method = method;
        this.uri = uri;
        this.handler = handler;
        this.client = client;
        this.cacheEnabled = cacheEnabled;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void disableRedirects() {
        followRedirects = false;
    }

    /**
     * A raw body, sent with no content type of its own (LpProtocol sends XML this way).
     */
    public void setBody(String body) {
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    public void setJsonBody(String body) {
        setBody(body);
        this.contentType = "application/json; charset=utf-8";
    }

    public void setCallback(ITypedCallback<JSONObject> callback) {
        this.callback = callback;
    }

    /**
     * The URI with the query parameters appended to any query it already has.
     */
    public URI getUri() {
        StringBuilder s = new StringBuilder(uri.toString());
        char separator = uri.getRawQuery() == null ? '?' : '&';
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                s.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return URI.create(s.toString());
    }

    /**
     * One try. A reply of any status comes back (a 4xx/5xx with its error body); a failed
     * connection throws.
     */
    public CommonHttpResponse executeSafely() throws IOException {
        HttpURLConnection connection = open(getUri().toURL());
        try {
            connection.setRequestMethod(method.name());
            connection.setUseCaches(cacheEnabled);
            connection.setRequestProperty("User-Agent", client.getUserAgent());
            connection.setRequestProperty("Accept", "application/json");
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == HttpMethod.POST) {
                byte[] bytes = body != null ? body : new byte[0];
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            return read(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Tries again, up to the set number of retries, after a failed connection or a 5xx reply.
     */
    public CommonHttpResponse executeWithRetry() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                CommonHttpResponse response = executeSafely();
                if (response.getResponseCode() < 500 || attempt >= maxRetries) {
                    return response;
                }
            } catch (IOException e) {
                if (attempt >= maxRetries) {
                    throw e;
                }
            }
            try {
                Thread.sleep(RETRY_DELAY_MS * (attempt + 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
    }

    /**
     * Sends in the background and drops the reply.
     */
    public void executeAsync() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    executeWithRetry();
                } catch (IOException e) {
                    BaseApplication.logInfo("async request to " + uri + " failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends in the background and hands the parsed reply to the callback: a JSON object, or null
     * for a reply of another kind; a failure goes to its onError.
     */
    public void sendAsync() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = handler.parse(executeWithRetry());
                } catch (Exception e) {
                    BaseApplication.logInfo("request to " + uri + " failed: " + e.getMessage());
                    callback.onError(0, e.getMessage());
                    return;
                }
                callback.onSucceed(result instanceof JSONObject ? (JSONObject) result : null);
            }
        });
    }

    /**
     * Posts the file to url with the client's send-file credentials; returns the reply text, or
     * null when the upload failed.
     */
    public static String uploadFile(NetClient client, File file, String url) {
        try {
            Pair<String, String> credentials = client.getSendFileCredentials();
            String auth = Base64.encodeToString((credentials.first + ":" + credentials.second).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            ApiRequest<String> request = new ApiRequest<>(HttpMethod.POST, URI.create(url), null, client);
            request.addHeader("Authorization", "Basic " + auth);
            request.addHeader("Content-Type", "application/octet-stream");
            try (InputStream in = new FileInputStream(file)) {
                request.body = IOUtils.toByteArray(in);
            }
            CommonHttpResponse response = request.executeSafely();
            return response.getResponseCode() < 300 ? response.getResponseText() : null;
        } catch (IOException e) {
            BaseApplication.logInfo("upload of " + file + " failed: " + e.getMessage());
            return null;
        }
    }

    private HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            Pair<SSLSocketFactory, TrustManager[]> tls = client.getTlsSocketFactoryPair();
            ((HttpsURLConnection) connection).setSSLSocketFactory(tls.first);
        }
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static CommonHttpResponse read(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] bytes = new byte[0];
        if (in != null) {
            try {
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                bytes = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        }
        Map<String, List<String>> fields = connection.getHeaderFields();
        return new CommonHttpResponse(code, fields != null ? fields : Collections.<String, List<String>>emptyMap(), bytes);
    }
}
