/*
 * Cordova plugin that gives the web page debug controls: wiping profiles, caches and preferences,
 * collecting and streaming logs, overriding the country ISO code and phone number, switching
 * between draft and published profiles, and triggering an uninstall or a forget-me request.
 * handleAction dispatches on the action string, answers through the CallbackContext, and returns
 * ASYNC for the log subscription, WRONG for unknown actions and SYNC otherwise. The manager fields
 * and netConnection are read directly and must be assigned before actions arrive. When
 * BaseApplication.IS_TEST is set and debugCallback is present, the forget-me message and uninstall
 * intent go to that callback instead of the network or the system, and profile update requests are
 * also reported to it.
 */
package org.fenberex.dialmyapp.webview;

import android.content.Intent;
import android.net.Uri;

import app.userdata.DeviceIdentity;
import app.net.response.JsonResponseHandler;
import app.company.profiles.CompanyProfile;
import net.request.HttpMethod;
import net.request.Request;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.FileUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.UrlCacheManager;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;

public class DebugPlugin
        extends PlatformPlugin {
    /**
     * Holds the JavaScript callback id of the latest log subscriber; a new subscription overwrites
     * it, so only that subscriber keeps receiving lines.
     */
    public String logsCallbackId;

    /**
     * Sends the forget-me request outside test mode.
     */
    public NetConnection netConnection;

    @Override
    public ExecuteResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean async) throws JSONException {
        if ("clearProfiles".equals(action)) {
            // The forget-me message is built and sent before the caches are wiped, then the
            // first-launch flag is cleared and contacts are removed before every activity is
            // finished.
            sendForgetMe();
            reinitCaches(false);
            callbackContext.success();
            companyProfileManager.setFirstLaunch(false);
            removeContacts(callbackContext);
            AppAwareActivity.finishAll(application);
        } else if ("updateProfiles".equals(action)) {
            // Builds {"cmd":"update","profiles":[names]} for the test callback; the same array of
            // current profile names is passed to checkProfilesForUpdate.
            JSONObject debugJSON = new JSONObject();
            debugJSON.put("cmd", "update");
            JSONArray arr = new JSONArray();
            for (CompanyProfile p : companyProfileManager.getCompanyProfiles())
                arr.put(p.getProfileName());
            debugJSON.put("profiles", arr);
            if (BaseApplication.IS_TEST && debugCallback != null)
                debugCallback.dispatchProfilesUpdate(debugJSON);
            companyProfileManager.checkProfilesForUpdate(arr, true, true, false);
            callbackContext.success();
        } else if ("removeProfile".equals(action)) {
            String name = args.optString(0);
            companyProfileManager.removeProfile(name);
            callbackContext.success();
        } else if ("clearApplicationData".equals(action)) {
            resetApplicationData();
            callbackContext.success();
        } else if ("startCollectingLogs".equals(action)) {
            BaseApplication.enableFileLogging(application, 1000000);
            callbackContext.success();
        } else if ("endCollectingLogs".equals(action)) {
            sendLogsAndDisableLogging();
            callbackContext.success();
        } else if ("subscribeToLogs".equals(action)) {
            // Keeping the callback open lets every later log line go to the same JavaScript
            // callback. Lines starting with BaseApplication.TAG plus "WebConsole:" are not
            // forwarded, while null passes through.
            logsCallbackId = callbackContext.getCallbackId();
            BaseApplication.setLogsCallback(new ITypedCallback<String>() {
                @Override
                public void onSucceed(String obj) {
                    if (obj == null || !obj.startsWith(BaseApplication.TAG + "WebConsole:")) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        result.setKeepCallback(true);
                        webView.sendPluginResult(result, logsCallbackId);
                    }
                }
            });
            return ExecuteResult.ASYNC;
        } else if ("unsubscribeFromLogs".equals(action)) {
            // Returns SYNC without answering the callback.
            BaseApplication.removeLogsCallback();
            return ExecuteResult.SYNC;
        } else if ("setISOCountryDebug".equals(action)) {
            final String v = args.optString(0);
            phoneUtils.setDebugCountryIso(v);
            callbackContext.success();
        } else if ("getISOCountryDebug".equals(action)) {
            callbackContext.success(phoneUtils.getCountryIso());
        } else if ("uninstall".equals(action)) {
            // Runs on the UI thread and only builds the delete intent there; success is reported
            // right away, before the runnable runs. FLAG_ACTIVITY_NEW_TASK is needed because the
            // activity is started from the application context rather than from an Activity.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Uri packageURI = Uri.parse("package:lucy.me");
                    Intent marketIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (BaseApplication.IS_TEST) {
                        if (debugCallback != null)
                            debugCallback.dispatchUninstallIntent(marketIntent);
                    } else {
                        application.startActivity(marketIntent);
                    }
                }
            });
            callbackContext.success();
        } else if ("forgetMe".equals(action)) {
            sendForgetMe();
            callbackContext.success();
        } else if ("removeDialMyAppContacts".equals(action)) {
            removeContacts(callbackContext);
        } else if ("sendPhoneUpdate".equals(action)) {
            userDataManager.sendUpdate(true);
            callbackContext.success();
        } else if ("sendWellknownUpdate".equals(action)) {
            InjectingRef.getManager(application).get(WellknownManager.class).sendUpdate(true);
            callbackContext.success();
        } else if ("sendConfigDataManagerUpdate".equals(action)) {
            InjectingRef.getManager(application).get(ConfigurationDataManager.class).sendUpdate(true);
            callbackContext.success();
        } else if ("useDraftProfiles".equals(action)) {
            // optBoolean returns false when the argument is missing, so clear becomes true. Caches
            // and preferences are wiped unless the page passes true.
            boolean clear = !args.optBoolean(0);
            switchProfileVersion(true, clear);
            callbackContext.success();
        } else if ("usePublishedProfiles".equals(action)) {
            boolean clear = !args.optBoolean(0);
            switchProfileVersion(false, clear);
            callbackContext.success();
        } else if ("getProfileVersionToUsePref".equals(action)) {
            // The stored flag is returned as the text "true" or "false".
            boolean val = application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false);
            callbackContext.success(Boolean.valueOf(val).toString());
        } else if ("getCurrentDialerPackageNames".equals(action)) {
            callbackContext.success(phoneUtils.dialerAppNames.toString());
        } else if ("getShowDialerPackagePref".equals(action)) {
            boolean val = application.getPreferences().getBoolean("SHOW_DIALER_PACKAGE", false);
            callbackContext.success(Boolean.valueOf(val).toString());
        } else if ("setShowDialerPackagePrefShow".equals(action)) {
            application.getPreferences().putBoolean("SHOW_DIALER_PACKAGE", true);
            callbackContext.success();
        } else if ("setShowDialerPackagePrefHide".equals(action)) {
            application.getPreferences().putBoolean("SHOW_DIALER_PACKAGE", false);
            callbackContext.success();
        } else if ("closeApplication".equals(action)) {
            // Neither this action nor onBackPressedTop answers the callback; both fall through to
            // SYNC.
            boolean includingMain = args.optBoolean(0);
            AppAwareActivity.finishAllActivities(application, includingMain);
        } else if ("setUserPhoneNumber".equals(action)) {
            String number = args.optString(0);
            BaseApplication.logInfo("customPhoneNumber set=" + number);
            phoneManager.storeDetectedNumber(number);
            callbackContext.success();
        } else if ("onBackPressedTop".equals(action)) {
            AppAwareActivity.goBackTopActivity(application);
        } else if ("getPushServicesProvider".equals(action)) {
            callbackContext.success("gms");
        } else if ("getBuildConfig".equals(action)) {
            String key = args.optString(0);
            Object value = Utils.getBuildConfigValue(application, key);
            callbackContext.success(value.toString());
        } else {
            // Unknown actions are reported back to Cordova as WRONG.
            return ExecuteResult.WRONG;
        }
        return ExecuteResult.SYNC;
    }

    public final void switchProfileVersion(boolean useDraft, boolean clearCaches) {
        // The profile cache is cleared on every switch. With clearCaches, application data and all
        // preferences are wiped too, and clear() runs before the flag is written so the new value
        // survives.
        companyProfileManager.clearCache();
        if (clearCaches) {
            reinitCaches(false);
            application.getPreferences().clear();
        }
        application.getPreferences().putBoolean("USE_DRAFT_PROFILES", useDraft);
    }

    public void resetApplicationData() {
        reinitCaches(true);
    }

    /**
     * Clears application files, re-creates the prefetch cache in "prefetched" and the zip cache in
     * "zips", then reloads the well-known data. In test mode with a debug callback it returns
     * before activities can be finished.
     */
    public void reinitCaches(boolean finishActivities) {
        FileUtils.clearApplicationData(application);
        UrlCacheManager zipManager = InjectingRef.getManager(application).get(ZipCacheManager.class);
        PrefetchManager prefetchManager = InjectingRef.getManager(application).get(PrefetchManager.class);
        prefetchManager.reInit(application, "prefetched");
        zipManager.reInit(application, "zips");
        InjectingRef.getManager(application).get(WellknownManager.class).reload();
        if (BaseApplication.IS_TEST && debugCallback != null)
            return;
        if (finishActivities)
            AppAwareActivity.finishAll(application);
    }

    public void sendForgetMe() {
        // Sends {"action":"forgetMe","data":{"imei":...,"serial":...}}; loadOrCreateSerial may
        // create a serial if none is stored yet.
        String imei = DeviceIdentity.getImei(application);
        String serial = DeviceIdentity.loadOrCreateSerial(application);

        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("imei", imei);
            data.put("serial", serial);
            message.put("action", "forgetMe");
            message.put("data", data);
        } catch (JSONException ignored) {
        }

        if (BaseApplication.IS_TEST && debugCallback != null) {
            debugCallback.dispatchForgetMe(message);
        } else {
            // Outside test mode the message is POSTed asynchronously to /phone.debug with retries
            // enabled, and the JSON response handler is attached.
            final Request request = new Request(HttpMethod.POST, "/phone.debug");
            request.setBody(message.toString());
            request.setResponseHandler(new JsonResponseHandler());
            request.setRetryEnabled(true);
            netConnection.sendAsync(request);
        }
    }

    /**
     * Reports the outcome of clearContacts on the callback; if the error has no message, the
     * exception class name is sent instead.
     */
    public final void removeContacts(CallbackContext callbackContext) {
        try {
            clearContacts();
            callbackContext.success();
        } catch (Throwable e) {
            callbackContext.error(e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        }
    }

    /**
     * Does nothing in this class; removeContacts is final and calls it, so a subclass overrides
     * this to change what contacts are removed.
     */
    public void clearContacts() {
    }

    public final void sendLogsAndDisableLogging() {
        // Logs are sent before file logging is turned off, so the collected log is uploaded first.
        BaseApplication.sendLogsThroughHttp(application);
        BaseApplication.disableFileLogging(application);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A permission result with request code 11 sends the collected logs and stops logging; the
        // superclass still sees every result.
        if (requestCode == 11) {
            sendLogsAndDisableLogging();
        }

        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * These managers are public fields read directly by handleAction and its helpers.
     */
    public CompanyProfileManager companyProfileManager;
    public PhoneManager phoneManager;
    public UserDataManager userDataManager;
    public PhoneUtils phoneUtils;
    /**
     * Only consulted when BaseApplication.IS_TEST is set; a null value makes the test-mode
     * branches fall back to or skip the real behaviour as each call site decides.
     */
    @Deprecated
    public DebugCallback debugCallback;

    /**
     * Receives, in test mode, the forget-me message, the uninstall intent and the profile-update
     * JSON that would otherwise be sent to the network or the system.
     */
    public interface DebugCallback {
        void dispatchForgetMe(JSONObject forgetMeJSON);

        void dispatchUninstallIntent(Intent intent);

        void dispatchProfilesUpdate(JSONObject updateJSON);
    }
}
