/*
 * Serves web-page requests for HTTP posts, bundled asset reads, token encryption and decryption,
 * and analytics hits. handleAction picks a branch by action name and answers through the given
 * callback context, either at once or later from a network or event-bus callback. Analytics sends
 * store the caller's context and register the plugin on the default EventBus, so later GA results
 * reach processGAResponses and go back to that page; onStop unregisters it.
 */
package org.fenberex.dialmyapp.rest;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.Iterator;

import app.token.TokenCrypto;
import app.net.response.JsonResponseHandler;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;
import net.request.ResponseListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.webview.PlatformPlugin;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HttpPlugin extends PlatformPlugin {
    /**
     * Both collaborators must be set before post or ga actions run, since those branches call them
     * without null checks.
     */
    public NetConnection netConnection;
    public GAManager gaManager;

    /**
     * Null until the first ga send; GA results that arrive while it is null are dropped.
     */
    public CallbackContext callbackContext;

    @Override
    public ExecuteResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean async) throws JSONException {
        if ("post".equals(action)) {
            String url = args.optString(0);
            JSONObject options = args.optJSONObject(1);
            JSONObject headers = args.optJSONObject(2);

            final CallbackContext context = callbackContext;

            Request request = new Request(HttpMethod.POST, url);
            // The options argument must be a JSON object, since its string form becomes the
            // request body.
            request.setBody(options.toString());
            request.setRetryEnabled(true);
            request.setResponseHandler(new JsonResponseHandler());
            if (headers != null) {
                // Each header value is sent in its string form; keys whose lookup yields null are
                // skipped.
                Iterator<String> headerKeys = headers.keys();
                while (headerKeys.hasNext()) {
                    String key = headerKeys.next();

                    String value = headers.optString(key, null);
                    if (value != null) {
                        request.addHeader(key, value);
                    }
                }
            }

            request.setResponseListener(new ResponseListener() {
                @Override
                public void onResponse(Response response) {
                    // The JsonResponseHandler set above is why the body can be cast to JSONObject;
                    // an empty body answers success with no payload.
                    JSONObject result = (JSONObject) response.getBody();
                    if (result == null) {
                        context.success();
                    } else {
                        context.success(result);
                    }
                }
            });
           netConnection.executeWithCallback(request);
        } else if ("get".equals(action)) {
            String source = args.optString(0);
            JSONObject headers = args.optJSONObject(1);

            InputStream stream = StreamUtils.openAsset(cordova.getActivity(), source);
            // When the asset can't be opened, control falls through to the ASYNC return at the
            // end.
            if(null != stream) {
                String html = StreamUtils.getStreamContents(stream);
                callbackContext.success(html);
                return ExecuteResult.SYNC;
            }
        } else if ("encryption".equalsIgnoreCase(action)) {
            String key = args.optString(0);
            String value = args.optString(1);
            String result = null;
            // A thrown exception is printed and leaves result null, so a failure and an empty
            // result both answer success with no payload.
            try {
                result = TokenCrypto.encrypt(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(result)) {
                callbackContext.success();
            } else {
                callbackContext.success(result);
            }
        } else if ("encryption2".equalsIgnoreCase(action)) {
            // Same flow as encryption, but runs TokenCrypto.decrypt on the key and value.
            String key = args.optString(0);
            String value = args.optString(1);
            String result = null;
            try {
                result = TokenCrypto.decrypt(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(result)) {
                callbackContext.success();
            } else {
                callbackContext.success(result);
            }
        } else if ("ga".equals(action)) {
            String method = args.optString(0);

            if ("send".equals(method)) {
                // The page's context gets the GA results that processGAResponses forwards.
                this.callbackContext = callbackContext;
                // register runs only when isRegistered reports false, so repeated sends don't
                // repeat it. onStop calls unregister on the same object.
                if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

                // send pageView or event
                String hitType = args.optString(1);
                // A pageview takes the page from argument 2; an event queues arguments 2 through
                // 6; other hit types send nothing. No success call is made here, since the answer
                // comes from processGAResponses.
                if ("pageview".equals(hitType)) {
                    gaManager.sendPageView(args.optString(2));
                } else if ("event".equals(hitType)) {
                    gaManager.queueEvent(args.optString(2), args.optString(3), args.optString(4), args.optString(5), args.optString(6));
                }
            } else if ("set".equals(method)) {
                // The setting name is matched ignoring case, and success is answered even when the
                // name is not tracking-id.
                if ("tracking-id".equalsIgnoreCase(args.optString(1))){
                    gaManager.setTrackingId(args.optString(2));
                }
                callbackContext.success();
            }


        }
        // Unknown actions and every branch except a readable asset return ASYNC.
        return ExecuteResult.ASYNC;
    }

    @Override
    public void onStop() {

        // This runs before super.onStop so the counterpart of the register call in the send path is
        // made while the plugin is still active.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void processGAResponses(GAManager.GAManagerSendEvent event) {
        try {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("data", event.getPayload());
                jsonObject.put("url", event.getUrl());
                jsonObject.put("response", event.getResponse());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (callbackContext != null) {
                // The event's success flag picks success or error; both carry the same data, url
                // and response fields.
                if (event.isSuccess()) {
                    callbackContext.success(jsonObject);
                } else {
                    callbackContext.error(jsonObject);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
