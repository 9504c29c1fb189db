/*
 * Builds ApiRequest objects against a base URI whose host comes from RestClientConfiguration and
 * whose scheme comes from preferences. The factories resolve a path against that base and, except
 * for raw requests, add the package name as the android query parameter. The static helpers
 * resolve references the way a browser would, with special handling for query-only and empty
 * references, and collapse dot segments in the resulting path.
 */
package org.fenberex.dialmyapp.netconnection;

import android.content.Context;
import android.os.Build;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Stack;

import app.net.response.ResponseHandler;
import app.config.Flags;

import net.dma.http.ApiRequest;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetClient;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class RESTClient extends NetClient {

    public RESTClient(Context ctx) {
        super(ctx, "RESTClient");
        PreferencesHolder prefs = application.getPreferences();

        // HTTPS is used if this flag is set, or if the Android 9 flag is set and the device runs
        // API 28 (P) or higher; otherwise HTTP is used.
        boolean httpsForced = prefs.getBoolean("DMA_USE_HTTPS_REST", Flags.USE_HTTPS_REST_DEFAULT);

        if (!httpsForced) {
            //force https on Android >= 9 (API 28) when enabled
            boolean httpsAndroid9Forced = prefs.getBoolean("DMA_USE_HTTPS_REST_ANDROID9", Flags.USE_HTTPS_REST_ANDROID9_DEFAULT);
            if (httpsAndroid9Forced && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                httpsForced = true;
            }
        }

        // URI.create throws IllegalArgumentException if the configured host does not form a valid
        // URI, which fails construction.
        baseUri = URI.create((httpsForced ? "https://" : "http://") + RestClientConfiguration.getAPIServerHost(prefs));
    }

    @Override
    public String getMyPackage() {
        return application.getPackageName();
    }

    @Override
    public void destroy() {

    }

    /**
     * The android parameter is always added here, whatever host the path resolves to.
     */
    public <T> ApiRequest<T> createRequest(ApiRequest.HttpMethod httpMethod, String s, ResponseHandler<T> responseHandler) {
        ApiRequest<T> request = new ApiRequest<T>(httpMethod, resolveUri(baseUri, s), responseHandler, this);
        request.addParam("android", BaseApplication.getPackageForNetwork(application));
        return request;
    }

    public <T> ApiRequest<T> createRequestForApi(ApiRequest.HttpMethod httpMethod, String s, ResponseHandler<T> responseHandler, boolean cacheEnabled) {
        ApiRequest<T> request = new ApiRequest<T>(httpMethod, resolveUri(baseUri, s), responseHandler, this, cacheEnabled);
        // The android parameter is skipped only when the resolved host equals the GA server host.
        if (!RestClientConfiguration.getGAServerHost(application).equals(request.getUri().getHost())) {
            request.addParam("android", BaseApplication.getPackageForNetwork(application));
        }
        return request;
    }

    /**
     * The URI is used unchanged: it is not resolved against the base URI and gets no android
     * parameter.
     */
    public <T> ApiRequest<T> createRawRequest(ApiRequest.HttpMethod httpMethod, final URI uri, ResponseHandler<T> responseHandler) {
        return new ApiRequest<T>(httpMethod, uri, responseHandler, this);
    }

    public static URI resolveUri(URI baseUri, String s) {
        return resolveReference(baseUri, URI.create(s));
    }

    public static URI resolveReference(final URI baseUri, final URI referenceUri) {
        if (baseUri == null) {
            throw new IllegalArgumentException("Base URI may nor be null");
        }
        if (referenceUri == null) {
            throw new IllegalArgumentException("Reference URI may nor be null");
        }
        String referencedUri = referenceUri.toString();
        if (referencedUri.startsWith("?")) {
            return appendQuery(baseUri, referenceUri);
        }
        boolean emptyReference = referencedUri.length() == 0;
        URI resolved = baseUri.resolve(emptyReference ? URI.create("#") : referenceUri);
        if (emptyReference) {
            String resolvedString = resolved.toString();
            resolved = URI.create(resolvedString.substring(0, resolvedString.indexOf('#')));
        }
        return removeDotSegments(resolved);
    }

    public static URI appendQuery(final URI uri, final URI appendQuery) {
        String s = uri.toString();
        int q = s.indexOf('?');
        if (q > -1) {
            s = s.substring(0, s.indexOf('?'));
        }
        s = s + appendQuery.toString();
        return URI.create(s);
    }

    /**
     * Paths with no "/." are returned unchanged. Otherwise, "/a/./b/../c" splits into "", "a",
     * ".", "b", "..", "c" and leaves the stack holding a and c, giving "/a/c". A ".." with nothing
     * to pop is dropped, and empty segments are skipped, so a trailing slash is lost.
     */
    public static URI removeDotSegments(final URI uri) {
        String path = uri.getPath();
        if ((path == null) || (path.indexOf("/.") == -1)) {
            return uri;
        }
        String[] inputSegments = path.split("/");
        Stack<String> outputSegments = new Stack<String>();
        for (int i = 0; i < inputSegments.length; i++) {
            if ((inputSegments[i].length() == 0) || (".".equals(inputSegments[i]))) {
                // Do nothing
            } else if ("..".equals(inputSegments[i])) {
                if (!outputSegments.isEmpty()) {
                    outputSegments.pop();
                }
            } else {
                outputSegments.push(inputSegments[i]);
            }
        }
        StringBuilder outputBuffer = new StringBuilder();
        for (String outputSegment : outputSegments) {
            outputBuffer.append('/').append(outputSegment);
        }
        try {
            // Scheme, authority, query and fragment are carried over unchanged; a
            // URISyntaxException is rethrown unchecked as IllegalArgumentException.
            return new URI(uri.getScheme(), uri.getAuthority(), outputBuffer.toString(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
