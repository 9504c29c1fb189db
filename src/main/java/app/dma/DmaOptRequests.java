/*
 * Sends opt-in, opt-out and opt-status requests for the stored verified phone number and reports
 * the result to a DMAController.OnOptStatusListener. The three public entry points log and then
 * delegate to sendOptRequest. It checks that the application and the network connection exist,
 * reads the number through getVerifiedPhoneNumber, and builds a retrying JSON request from the
 * OptAction's path and method. The response is handled on the UI thread: a "success" status saves
 * the resulting intercepting state in preferences and then notifies the listener, and every
 * failure reports a numeric error code instead.
 */
package app.dma;

import android.content.Context;

import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;
import net.request.ResponseListener;

import app.net.response.JsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public final class DmaOptRequests {

    /**
     * Each action pairs a relative endpoint path with its HTTP method, and sendOptRequest reads
     * both fields to build the request.
     */
    public enum OptAction {
        OPT_IN("/phone.optin", HttpMethod.POST),
        OPT_OUT("/phone.optout", HttpMethod.POST),
        OPT_STATUS("/phone.optstatus", HttpMethod.GET);

        public String path;
        public HttpMethod method;

        OptAction(String path, HttpMethod method) {
            this.path = path;
            this.method = method;
        }
    }

    /**
     * Prefers "dma_verified_phone_number" and falls back to "dma_verified_url_phone_number" when
     * the first is empty. It returns "" when neither is set, and sendOptRequest treats that as
     * having no verified number.
     */
    public static String getVerifiedPhoneNumber(BaseApplication app) {
        PreferencesHolder preferences = app.getPreferences();
        String verifiedPhoneNumber = preferences.getString("dma_verified_phone_number", "");
        if (verifiedPhoneNumber.isEmpty()) {
            verifiedPhoneNumber = preferences.getString("dma_verified_url_phone_number", "");
        }
        return verifiedPhoneNumber;
    }

    public static void optIn(Context context, DMAController.OnOptStatusListener listener) {
        BaseApplication.i("DMAController" + "run optIn");
        sendOptRequest(context, OptAction.OPT_IN, listener);
    }

    public static void optOut(Context context, DMAController.OnOptStatusListener listener) {
        BaseApplication.i("DMAController" + "run optOut");
        sendOptRequest(context, OptAction.OPT_OUT, listener);
    }

    public static void sendOptRequest(Context context, final OptAction action, final DMAController.OnOptStatusListener listener) {
        // For example, OPT_IN gives the log tag "DMAController: opt_in".
        final String tag = "DMAController" + ": " + action.name().toLowerCase();
        final BaseApplication app = InjectingRef.getApplicationInstance(context);
        final NetConnection connection = NetConnection.getInstance(app);
        // Error codes are 10 for a missing app or connection, 11 for no number, 12 for an empty
        // response and 13 for a non-success status. Every error path checks the listener for null
        // before calling it.
        if (app == null || connection == null) {
            BaseApplication.i(tag + ": error before start request; return");
            if (listener != null) {
                listener.onError(10, "initialization error before start request");
            }
            return;
        }
        String phoneNumber = getVerifiedPhoneNumber(app);
        if (phoneNumber.isEmpty()) {
            BaseApplication.i(tag + ": There is NO verified phone number detected; return");
            if (listener != null) {
                listener.onError(11, "There is NO verified phone number detected");
            }
            return;
        }
        Request request = new Request(action.method, action.path);
        request.setRetryEnabled(true);
        request.setResponseHandler(new JsonResponseHandler());
        // Status sends the number as a query parameter; opt-in and opt-out send it as the JSON
        // body {"phone": number}.
        if (action == OptAction.OPT_STATUS) {
            request.addQueryParam("phone", phoneNumber);
        } else {
            request.setBody(buildPhoneJson(phoneNumber).toString());
        }
        request.setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(Response response) {
                // The cast relies on the JsonResponseHandler set above, and a null body is
                // reported as error 12.
                final JSONObject result = (JSONObject) response.getBody();
                // The listener callbacks and the preference write both run on the UI thread, not
                // on the network callback's thread.
                app.runOnUiThread(() -> {
                    if (result == null) {
                        BaseApplication.i(tag + ": No response data");
                        if (listener != null) {
                            listener.onError(12, "No response data. Something went wrong.");
                            return;
                        }
                        return;
                    }
                    // A missing "status" defaults to "". It is compared case-insensitively, so
                    // "SUCCESS" also counts as success.
                    String status = result.optString("status", "");
                    BaseApplication.i("DMAController: status == " + status);
                    if ("success".equalsIgnoreCase(status)) {
                        // OPT_IN keeps true and OPT_OUT sets false. OPT_STATUS takes the
                        // "optStatus" field, and optBoolean gives false when that field is absent.
                        boolean intercepting = true;
                        switch (action) {
                            case OPT_OUT:
                                intercepting = false;
                                break;
                            case OPT_STATUS:
                                intercepting = result.optBoolean("optStatus");
                                break;
                            default:
                                break;
                        }
                        // The state is saved even when no listener is given.
                        DMAController.setStoredInterceptingState(app.getPreferences(), intercepting);
                        if (listener != null) {
                            listener.onStatusChanged(intercepting);
                            return;
                        }
                        return;
                    } else if (listener != null) {
                        listener.onError(13, "Request was not succeed");
                    }
                });
            }
        });
        connection.executeWithCallback(request);
    }

    public static void optStatus(Context context, DMAController.OnOptStatusListener listener) {
        BaseApplication.i("DMAController" + "run optStatus");
        sendOptRequest(context, OptAction.OPT_STATUS, listener);
    }

    /**
     * Returns a JSON object of the form {"phone": number}. Any JSONException from put is ignored,
     * and the object is returned as built.
     */
    public static JSONObject buildPhoneJson(String phoneNumber) {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phoneNumber);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
