/*
 * Turns library Request objects into ApiRequest calls through restClient and wraps the replies as
 * Response objects. buildRequest maps the method, picks one of three RESTClient factories and
 * copies query parameters, headers, retry and redirect settings. The executing methods then attach
 * the body and send the request synchronously, asynchronously or with a callback. getInstance
 * lazily creates one shared instance. buildRequest dereferences restClient, so that field must be
 * assigned before any request is built.
 */
package org.fenberex.dialmyapp.netconnection;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.dma.http.ApiRequest;
import net.dma.http.CommonHttpResponse;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.util.ITypedCallback;

public final class NetConnection extends DiscoverableSubsystem {
    public static volatile NetConnection instance;
    public static Object lock = new Object();
    public RESTClient restClient;

    public NetConnection(Context context) {
        super(context, "NetConnection");
    }

    /**
     * Double-checked locking: the volatile field is read once into a local on the fast path, and
     * read again under the lock so two threads cannot each construct an instance; the first
     * caller's context is the one used.
     */
    public static NetConnection getInstance(Context context) {
        NetConnection localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new NetConnection(context);
                }
            }
        }

        return localInstance;
    }

    /**
     * Any method other than POST is sent as GET. A request with a URI is used as given, without
     * the android parameter; otherwise its URL is resolved against the client's base URI, and a
     * non-null use-cache flag selects the API factory.
     */
    public final ApiRequest<?> buildRequest(final Request request) {
        ApiRequest.HttpMethod method;
        if (request.getMethod() == HttpMethod.POST)
            method = ApiRequest.HttpMethod.POST;
        else
            method = ApiRequest.HttpMethod.GET;

        ApiRequest<?> neRequest;
        if (request.getUri() != null)
            neRequest = restClient.createRawRequest(method, request.getUri(), request.getResponseHandler());
        else
            if (request.getUseCache() != null)
                neRequest = restClient.createRequestForApi(method, request.getUrl(), request.getResponseHandler(), request.getUseCache());
            else
                neRequest = restClient.createRequest(method, request.getUrl(), request.getResponseHandler());

        if (request.getQueryParams() != null && !request.getQueryParams().isEmpty()) {
            Set<String> keys = request.getQueryParams().keySet();
            for (String key : keys) {
                neRequest.addParam(key, request.getQueryParams().get(key));
            }
        }

        if (request.getHeaders() != null && !request.getHeaders().isEmpty()) {
            Set<String> keys = request.getHeaders().keySet();
            for (String key : keys) {
                neRequest.addHeader(key, request.getHeaders().get(key));
            }
        }

        // Retries are set only when requested, and their count comes from ApiRequest.retryCount
        // rather than from the request.
        if(request.isRetryEnabled())
            neRequest.setMaxRetries(ApiRequest.retryCount);

        if(!request.isFollowRedirects())
            neRequest.disableRedirects();

        return neRequest;
    }

    /**
     * Never returns null headers: a missing response gives code -1 with an empty map. Header names
     * are lower-cased, so "Content-Type" becomes "content-type", and names differing only in case
     * end up under one key, with the later one winning.
     */
    public final Response wrapResponse(final CommonHttpResponse response, final Object body, final String uri) {
        if (response != null) {
            Map<String, ?> headers = response.source.headerMap();
            if (headers != null && !headers.isEmpty()) {
                int resultSize = headers.size();
                HashMap<String, String> modifiedMap = new HashMap<>();
                String[] keys = headers.keySet().toArray(new String[0]);

                // header names are lower-cased; a null name is stored under an empty key
                for (int i = 0; i < resultSize; i++) {
                    if (keys[i] == null)
                        modifiedMap.put("", response.source.header(keys[i]));
                    else
                        modifiedMap.put(keys[i].toLowerCase(), response.source.header(keys[i]));
                }

                return new Response(response.getResponseCode(), modifiedMap, body, uri);
            } else {
                return new Response(response.getResponseCode(), new HashMap<String, String>(), body, uri);
            }
        } else {
            return new Response(-1, new HashMap<String, String>(), body, uri);
        }
    }

    /**
     * Uses executeSafely, whereas runSync uses executeWithRetry. Both send the request's body,
     * parse through the response handler, and return null on any exception, such as a refused
     * connection or a body the handler can't parse.
     */
    public Response executeSync(final Request request) {
        try {
            ApiRequest<?> neRequest = buildRequest(request);
            if (request.getBody() != null) {
                neRequest.setBody(request.getBody());
            }

            CommonHttpResponse response = neRequest.executeSafely();

            return wrapResponse(response, (request.getResponseHandler().parse(response)), neRequest.getUri().toString());
        } catch (Exception e) {
            BaseApplication.logInfo("get sync response e=" + e.getMessage());
        }

        return null;
    }

    /**
     * Like executeSync, but a failed request gives a Response with code -1 and a null body, which
     * is what its callers test for.
     */
    public Response execute(final Request request) {
        final Response response = executeSync(request);
        return response != null ? response : wrapResponse(null, null, request.getUrl());
    }

    /**
     * Same as executeSync except that executeWithRetry is used, so the retry count set in
     * buildRequest applies; FcmHandler relies on the null result to detect failure.
     */
    public Response runSync(final Request request) {
        try {
            ApiRequest<?> neRequest = buildRequest(request);
            if (request.getBody() != null) {
                neRequest.setBody(request.getBody());
            }

            CommonHttpResponse response = neRequest.executeWithRetry();

            return wrapResponse(response, (request.getResponseHandler().parse(response)), neRequest.getUri().toString());
        } catch (Exception e) {
            BaseApplication.logInfo("run sync task exception e=" + e.getMessage());
        }

        return null;
    }

    /**
     * Only the request's file and URL string are used; method, headers and body are ignored.
     */
    public String uploadFile(final Request request) {
        return ApiRequest.uploadFile(restClient, request.getFile(), request.getUrlString());
    }

    /**
     * Sends the body and drops the reply.
     */
    public void sendAsync(final Request request) {
        ApiRequest<?> neRequest = buildRequest(request);
        if (request.getBody() != null) {
            neRequest.setBody(request.getBody());
        }
        neRequest.executeAsync();
    }

    /**
     * Sends the body through setJsonBody instead of setBody. The listener receives code 0 with null
     * headers and a null URI, and a null body when the request failed.
     */
    public void executeWithCallback(final Request request) {
        // Each request's listener must be set, because the success callback calls it without a
        // null check.
        ApiRequest<?> neRequest = buildRequest(request);

        if (request.getBody() != null) {
            neRequest.setJsonBody(request.getBody());
        }

        neRequest.setCallback(new ITypedCallback<JSONObject>() {
            @Override
            public void onSucceed(JSONObject jsonObject) {
                Response response = new Response(0, null, jsonObject, null);
                request.getResponseListener().onResponse(response);
            }
        });

        neRequest.sendAsync();
    }
}
