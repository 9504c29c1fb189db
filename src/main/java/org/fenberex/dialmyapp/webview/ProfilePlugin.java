/*
 * Bridges the web page to the native profile, message and preference managers as a Cordova plugin.
 * handleAction dispatches on the action string. Some actions answer at once. Others return
 * ASYNC_POOL until they are called with async true. Permission and settings requests store
 * resultCallback and answer it later from the permission or activity result callbacks. A
 * "subscribe" call keeps the page's callback so that MessageEventForwarder and
 * ProfilesUpdateListener can push events through sendEvent. messageManager and profileManager must
 * be set before initialize registers the two listeners, and onDestroy removes them again.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.company.profiles.ProfileContact;
import app.company.profiles.CompanyProfile;
import app.call.AbstractCallReceiver;
import app.config.Flags;
import app.userdata.UserData;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.ProfileLauncher;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.XiaomiUtils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class ProfilePlugin extends SubscribePlugin {

    /**
     * Turns MessageManager callbacks into JSON events for the subscribed page. Each handler sends
     * nothing until "subscribe" has stored callbackContext. A JSONException while filling the
     * object is ignored, so the event may go out partly filled.
     */
    public class MessageEventForwarder extends MessageManager.Listener {

        @Override
        public void onUnreadCountChanged(String company, int newLen) {
            if(callbackContext != null) {
                JSONObject jo = new JSONObject();
                try {
                    // The new unread count is sent under the "id" key of an "onmessageremoved"
                    // event.
                    jo.put("event", "onmessageremoved");
                    jo.put("profile", company);
                    jo.put("id", newLen);
                } catch(JSONException e) {
                }

                sendEvent(jo);
            }
        }

        @Override
        public void onChatUnreadChanged(String company, int id, boolean read) {
            if(callbackContext != null) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("event", "readunreadchanged");
                    jo.put("profile", company);
                    jo.put("id", id);
                    // The "unread" key carries the read flag exactly as it was received.
                    jo.put("unread", read);
                } catch(JSONException e) {
                }

                sendEvent(jo);
            }
        }

        @Override
        public void onMessageReceived(JSONObject message) {
            if(callbackContext != null) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("event", "onmessagereceived");
                    jo.put("message", message);
                } catch(JSONException e) {
                }

                sendEvent(jo);
            }
        }

        @Override
        public void onChatMarkedRead(String company) {
            if(callbackContext != null) {
                JSONObject jo = new JSONObject();
                try {
                    // A chat marked read is reported to the page as "onremoveall".
                    jo.put("event", "onremoveall");
                    jo.put("profile", company);
                } catch(JSONException e) {
                }

                sendEvent(jo);
            }
        }

        @Override
        public void onChatCleared(String company) {
            if(callbackContext != null) {
                JSONObject jo = new JSONObject();
                try {
                    // A cleared chat is reported to the page as "onreadall".
                    jo.put("event", "onreadall");
                    jo.put("profile", company);
                } catch(JSONException e) {
                }

                sendEvent(jo);
            }
        }
    }



    /**
     * Set from outside the plugin; initialize and onDestroy use it without a null check, so it
     * must be present before initialize runs.
     */
    public MessageManager messageManager;
    /**
     * Used for profile lookups by name and phone and for the list built in fillProfileState;
     * preferences and the update listener go through profileManager instead.
     */
    public CompanyProfileManager companyProfiles;
    /**
     * Created once with the plugin so that initialize adds the same instance that onDestroy
     * removes.
     */
    public MessageEventForwarder messageListener = new MessageEventForwarder();

    /**
     * Sends a "profilesupdated" event carrying the full state from fillProfileState. The set of
     * changed companies is not used, so the page always receives every profile.
     */
    public class ProfilesUpdateListener implements CompanyProfileManager.UpdateListener {

        @Override
        public void onProfilesUpdated(HashSet<String> companies) {
            if(callbackContext != null) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("event", "profilesupdated");

                    fillProfileState(jo);
                } catch(JSONException e) {
                }

                sendEvent(jo);
            }
        }
    }

    /**
     * Holds the per-profile preference JSON strings and receives profilesListener; it must be set
     * before initialize runs.
     */
    public CompanyProfileManager profileManager;
    public UserDataManager userDataManager;
    public CompanyProfileManager.UpdateListener profilesListener = new ProfilesUpdateListener();
    /**
     * Callback of the latest permission, overlay, auto-start or full-screen-intent request. A new
     * request replaces it, and it is answered from onRequestPermissionResult(s) or
     * onActivityResult.
     */
    public CallbackContext resultCallback;

    @Override
    public void onDestroy(){
        // Removes the same listener objects that initialize added, so the managers stop forwarding
        // events to a destroyed plugin.
        profileManager.removeUpdateListener(profilesListener);
        messageManager.removeListener(messageListener);
        super.onDestroy();
    }

    /**
     * Builds a shallow copy: top-level keys are copied, but nested objects and arrays stay shared
     * with the source. Callers add chat messages to the copy, which leaves the profile's own JSON
     * unchanged. A null source gives an empty object.
     */
    public final JSONObject copyJson(JSONObject jo) throws JSONException {
        JSONObject res = new JSONObject();
        if (jo != null) {
            Iterator<String> iter = jo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                res.put(key, jo.opt(key));
            }

        }
        return res;
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);


        // Registering here does not yet deliver anything: each listener drops its events until
        // subscribe sets callbackContext.
        messageManager.addListener(messageListener);

        profileManager.addUpdateListener(profilesListener);
    }


    @Override
    public ExecuteResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean async) throws JSONException {

        // The callback is stored at once so that listener events can use it. The first event is
        // built on a new thread, which reads the user data and profile state.
        if("subscribe".equals(action)) {
            this.callbackContext = callbackContext;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject result = new JSONObject();
                    try {
                        // The requested profile name becomes shared state read by
                        // fillProfileState, so later profilesupdated events also carry this
                        // profile under "loaded".
                        pendingProfileName = args.optString(0);

                        result.put("event", "onsubscribed");
                        result.put("user", new UserData(cordova.getActivity()).toJson(true, true));
                        fillProfileState(result);
                    } catch(JSONException e) {
                    }

                    // Sent even if a JSONException cut the object short.
                    sendEvent(result);
                }
            }).start();

            return ExecuteResult.ASYNC;
        }


        // Answers with the profile's JSON plus its chat messages, or with an empty object when no
        // profile has this name.
        if("getByName".equals(action)) {
            String companyName = args.optString(0);
            CompanyProfile profile = companyProfiles.findCompanyProfile(companyName);
            if (profile != null) {
                callbackContext.success(messageManager.putChatMessages(copyJson(profile.getProfileJson()), profile.getProfileName()));
            } else {
                callbackContext.success(new JSONObject());
            }
        } else if("getByPhone".equals(action)) {
            String phoneNumber = args.optString(0);
            // Looks the profile up by phone number; the returned contact's company supplies both
            // the JSON and the profile name.
            ProfileContact contact = companyProfiles.fetchProfile(phoneNumber);
            if (contact != null) {
                callbackContext.success(messageManager.putChatMessages(copyJson(contact.company.getProfileJson()), contact.company.getProfileName()));
            } else {
                callbackContext.success(new JSONObject());
            }
        } else if("removeMessage".equals(action)) {
            // Message and preference actions run only on a call with async true. Otherwise
            // ASYNC_POOL is returned and nothing is changed yet.
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String company = args.optString(0);
            int id = args.optInt(1);
            messageManager.removeMessage(company, id);
            callbackContext.success();
        } else if("removeAllMessages".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String company = args.optString(0);
            // "removeAllMessages" marks the chat read, and the listener then reports that to the
            // page.
            messageManager.markChatRead(company);
            callbackContext.success();
        } else if("readUnreadMessage".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String company = args.optString(0);
            int id = args.optInt(1);
            boolean read = args.optBoolean(2);
            messageManager.setMessageRead(company, id, read);
            callbackContext.success();
        } else if("postChat".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String company = args.optString(0);
            String text = args.optString(1);
            String subject = args.optString(2);

            // The page sends text before subject, while addWebMessage takes the subject first.
            messageManager.addWebMessage(company, subject, text);
            callbackContext.success();
        } else if("readAll".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String company = args.optString(0);
            messageManager.clearChat(company);

            callbackContext.success();
        } else if("getPrefs".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String profile = args.optString(0);

            // The stored string is parsed before it is sent; "{}" is used when the profile has no
            // entry.
            callbackContext.success(new JSONObject(getPrefsJson(profile)));
        } else if("setPrefs".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String profile = args.optString(0);

            // For the "DMA Start" entry, matched in any case, the given keys are merged into the
            // stored object, so keys not sent are kept. For example, stored {"a":1,"lang":"en"}
            // with argument {"lang":"es"} becomes {"a":1,"lang":"es"}, and the language switches
            // to "es".
            if ("DMA Start".equalsIgnoreCase(profile)) {
                JSONObject jsonArg = args.optJSONObject(1);
                JSONObject prefs = new JSONObject(getPrefsJson("DMA Start"));
                Iterator<String> iter = jsonArg.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    prefs.putOpt(key, jsonArg.get(key));
                }
                profileManager.getPreferences().putString(profile, prefs.toString());
                callbackContext.success();
                // The callback is answered before the locale changes, and only a non-empty "lang"
                // triggers setLanguage.
                if (!TextUtils.isEmpty(jsonArg.optString("lang"))) {
                    setLanguage(jsonArg.optString("lang"));
                }
            } else {
                // Any other profile replaces its whole stored object with the argument, after
                // which the user data is refreshed.
                JSONObject updatedPrefs = args.optJSONObject(1);
                profileManager.getPreferences().putString(profile, updatedPrefs.toString());

                userDataManager.refresh(false);
                callbackContext.success();
            }


        } else if ("getPrefsInFile".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            // The arguments are file name, key and type name; the value comes back as a string, as
            // getPrefsInFile builds it.
            String fileName = args.optString(0);
            String preferenceName = args.optString(1);
            String fieldType = args.optString(2);
            String value = getPrefsInFile(fileName, preferenceName, fieldType);

            callbackContext.success(value);

        } else if ("setPrefsInFile".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            String fileName = args.optString(0);
            String preferenceName = args.optString(1);

            // Kept as the raw JSON value so that setPrefsInFile can cast it to the type named by
            // the fourth argument.
            Object value = args.opt(2);

            String fieldType = args.optString(3);

            setPrefsInFile(fileName, preferenceName, value, fieldType);

            callbackContext.success();
        } else if ("hasAndroidPermissionInterception".equals(action)) {

            // Answers "true" only when the app manifest declares all three call-related
            // permissions. This checks declarations, not grants.
            List<String> permissions = PermissionUtils.permissionsFromManifest(application);

            if (permissions.contains(Manifest.permission.PROCESS_OUTGOING_CALLS)
                    && permissions.contains(Manifest.permission.ANSWER_PHONE_CALLS)
                    && permissions.contains(Manifest.permission.READ_CALL_LOG)) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
            return ExecuteResult.SYNC;

        } else if ("setDMASendPrivateInfo".equals(action)) {
            // Always stores true, and the callback is not answered here.
            RequestSendPrivateInfoHelper.setSendPrivateInfoValue(application, true);
            return ExecuteResult.SYNC;
        } else if ("requestInterceptionPermissions".equals(action)) {
            resultCallback = callbackContext;
            // Request code 123 is matched in both permission result callbacks, which answer "ok".
            PermissionUtils.checkAllPermissions(this, 123);
            return ExecuteResult.ASYNC;
        }else if ("needToAskOverlayPermission".equals(action)) {
            // The page is told to ask only from Android 10 (API 29) on, and only while drawing
            // over other apps is not allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !Settings.canDrawOverlays(cordova.getActivity())) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("checkIfOverlayPermissionGranted".equals(action)) {
            // Below Android 6 (API 23) there is no runtime overlay permission, so it counts as
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(cordova.getActivity())) {
                    callbackContext.success("false");
                } else {
                    callbackContext.success("true");
                }
            }else {
                callbackContext.success("true");
            }
            return ExecuteResult.SYNC;
        }else if ("askOverlayPermission".equals(action)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + cordova.getActivity().getPackageName()));
            resultCallback = callbackContext;
            // Code 456 is answered "ok" in onActivityResult whatever the user chose, so the page
            // has to check again with checkIfOverlayPermissionGranted.
            cordova.startActivityForResult(this, intent, 456);
            return ExecuteResult.ASYNC;
        } else if ("needToRequestAutoStart".equals(action)) {
            // True only when an auto-start setting is detected and it has never been requested
            // before.
            if (AutoStartHelper.isAutoStartDetected(application)
                    && !AutoStartHelper.hasEverRequested(application)) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("requestAutoStart".equals(action)) {
            resultCallback = callbackContext;
            // 789 is the request code handed to AutoStartHelper, and onActivityResult answers "ok"
            // for it.
            AutoStartHelper.requestAutoStartWithOnResult(this, 789, false);
            return ExecuteResult.ASYNC;

        } else if ("needToRequestXiaomiPermission".equals(action)) {

            // A null from newInstance means the Xiaomi helper does not apply, so the answer is
            // "false".
            if (XiaomiUtils.newInstance(application) != null
                    && !XiaomiUtils.hasEverRequestedManually(application)) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }
            return ExecuteResult.SYNC;
        } else if ("requestXiaomiPermission".equals(action)) {

            XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(application);

            // The callback is not answered for this action.
            if (xiaomiUtils != null)
                xiaomiUtils.queryXiaomiOtherPermissions(application, true);
            return ExecuteResult.SYNC;
        } else if ("checkCanUseFsi".equals(action)) {
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // Before Android 14 (API 34) there is no full-screen-intent permission, so the answer
            // there is "true".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !notificationManager.canUseFullScreenIntent()) {
                callbackContext.success("false");
            } else {
                callbackContext.success("true");
            }
            return ExecuteResult.SYNC;
        } else if ("askUseFsi".equals(action)) {
            // This settings screen exists only from Android 14 on, and code 41 is answered in
            // onActivityResult. On older releases nothing is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + cordova.getActivity().getPackageName()));
                resultCallback = callbackContext;
                cordova.startActivityForResult(this, intent, 41);
            }

            return ExecuteResult.ASYNC;
        } else if ("getMiTelcelId".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            // Always answers with an empty string.
            callbackContext.success("");

        } else if ("clearOutgoingCallCounters".equals(action)) {
            // Returns SYNC without answering the callback.
            AbstractCallReceiver.resetSameCallCounters(application);
            return ExecuteResult.SYNC;

        } else if ("startSmsRetriever".equals(action)) {
            try {
                // The receiver class is loaded by name, and its startSMSRetriever(Context,
                // ITypedCallback) is called through reflection. The call passes null as the
                // target, which works only because the method is static.
                Class<?> smsBroadcastReceiverClass = Class.forName("org.fenberex.dialmyapp.sms.DMASMSBroadcastReceiver");
                Method startSMSRetrieverMethod = smsBroadcastReceiverClass.getDeclaredMethod("startSMSRetriever",
                        Context.class, ITypedCallback.class);
                ITypedCallback<String> callback = new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String message) {
                        // Errors thrown while answering the page are swallowed inside the
                        // callback.
                        try {
                            BaseApplication.logInfo("Retrieve sms message:" + message);
                            callbackContext.success(message);
                        } catch (Throwable ex) {
                        }
                    }

                    @Override
                    public void onError(int error, String errorText) {
                        BaseApplication.logInfo("Error in SMSRetriever:" + errorText);
                        callbackContext.error(error);
                    }
                };
                startSMSRetrieverMethod.invoke(null, this.application, callback);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return ExecuteResult.ASYNC;
        } else if ("onSkipClick".equals(action)) {
            if (!async)
                return ExecuteResult.ASYNC_POOL;

            // Records the skip time for the profile name given as the first argument.
            ProfileLauncher.saveSkipEventTime(application, args.optString(0));
            callbackContext.success();
        }

        // Reached for unknown actions, and also by the branches above that answered the callback
        // but have no return of their own.
        return ExecuteResult.WRONG;
    }

    /**
     * Returns the raw stored JSON string for the profile, or "{}" when there is none; callers
     * parse it themselves.
     */
    public final String getPrefsJson(String profileName) {
        return profileManager.getPreferences().getString(profileName, "{}");
    }

    public final String getPrefsInFile(String fileName, String preferenceName, String fieldType) {
        // When this flag is set, any file name given is replaced by the library's preference file.
        if (Flags.useLibraryPreferences)
            fileName = "DialMyAppLibrary_preferences";

        PreferencesHolder holder = new PreferencesHolder(application.getSharedPreferences(fileName, Context.MODE_PRIVATE));

        // Numbers and booleans are read with 0 or false as the default and turned into strings;
        // for example, a stored Long 5 becomes "5". An unknown type name is read as a String.
        switch (fieldType) {
            case "String":
                return holder.getString(preferenceName);
            case "Int":
                return Integer.toString(holder.getInt(preferenceName, 0));
            case "Long":
                return Long.toString(holder.getLong(preferenceName, 0));
            case "Float":
                return Float.toString(holder.getFloat(preferenceName, 0));
            case "Boolean":
                return Boolean.toString(holder.getBoolean(preferenceName, false));
        }

        return holder.getString(preferenceName);
    }


    public final void setPrefsInFile(String fileName, String preferenceName, Object value, String fieldType) {
        if (Flags.useLibraryPreferences)
            fileName = "DialMyAppLibrary_preferences";

        PreferencesHolder holder = new PreferencesHolder(application.getSharedPreferences(fileName, Context.MODE_PRIVATE));

        // The casts decide which values are accepted. String and the default need a String, Int
        // needs an Integer and Boolean needs a Boolean. Long and Float accept any Number, so 2.9
        // stored as a Long becomes 2.
        switch (fieldType) {
            case "String":
                holder.putString(preferenceName, (String) value);
                break;
            case "Int":
                holder.putInt(preferenceName, (Integer) value);
                break;
            case "Long":
                holder.putLong(preferenceName, ((Number) value).longValue());
                break;
            case "Float":
                holder.setFloat(preferenceName, ((Number) value).floatValue());
                break;
            case "Boolean":
                holder.putBoolean(preferenceName, (Boolean) value);
                break;
            default:
                holder.putString(preferenceName, (String) value);
                break;
        }
    }

    /**
     * When pendingProfileName is set and that profile is found, adds "loaded" with the profile's
     * full JSON, chat messages, logo and parsed prefs. It always adds "profiles", with one entry
     * per known profile holding its name, logo, search title and unread count.
     */
    public final void fillProfileState(JSONObject jo) throws JSONException {

        if(!TextUtils.isEmpty(pendingProfileName)) {
            CompanyProfile profile = companyProfiles.findCompanyProfile(pendingProfileName);
            if (profile != null) {
                JSONObject profileJson = messageManager.putChatMessages(copyJson(profile.getProfileJson()), profile.getProfileName());
                profileJson.put("logo", profile.getLogo());
                profileJson.put("prefs", new JSONObject(getPrefsJson(profile.getProfileName())));

                jo.put("loaded", profileJson);
            }
        }

        JSONArray ar = new JSONArray();
        for(CompanyProfile profile : companyProfiles.getCompanyProfiles()) {
            JSONObject jp = new JSONObject();
            jp.put("profile", profile.getProfileName());
            jp.put("logo", profile.getLogo());
            jp.put("search-title", profile.getSearchTitle());
            // putUnreadCount returns the object to keep, so its result replaces jp.
            jp = messageManager.putUnreadCount(jp, profile.getProfileName());

            ar.put(jp);
        }
        jo.put("profiles", ar);

    }

    /**
     * Set by "subscribe" on a worker thread and read by fillProfileState; a null or empty value
     * skips the "loaded" part.
     */
    public String pendingProfileName = null;

    /**
     * Applies and saves a new locale only when it differs from the current default. For example,
     * with default es_ES the value "es" still differs, because the country is part of the
     * comparison.
     */
    public void setLanguage(String language) {
        Locale newLocale = new Locale(language);

        Locale currentLocale = Locale.getDefault();
        if (!currentLocale.equals(newLocale)) {

            Locale.setDefault(newLocale);
            Configuration config = new Configuration();
            config.locale = newLocale;

            // Updates the resources of the activity's base context so that later lookups use the
            // new locale; the choice is saved under "dma_language".
            cordova.getActivity().getBaseContext().getResources().updateConfiguration(config,
                    cordova.getActivity().getBaseContext().getResources().getDisplayMetrics());

            application.getPreferences().putString("dma_language", language);
        }
    }
    /**
     * Static helper for code that has no plugin instance. It finds CompanyProfileManager through
     * the application's InjectingRef and parses the profile's stored JSON, giving an empty object
     * when nothing is stored or parsing fails.
     */
    public static JSONObject getProfilePrefs(Context context, String profile) {

        CompanyProfileManager manager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);

        JSONObject prefs = new JSONObject();
        try {
            prefs = new JSONObject(manager.getPreferences().getString(profile, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prefs;
    }

    /**
     * Replaces the whole stored JSON for the company with the given object.
     */
    public static void putProfilePrefs(Context context, String company, JSONObject json) {
        CompanyProfileManager manager = InjectingRef.getManager(context.getApplicationContext()).get(CompanyProfileManager.class);

        manager.getPreferences().putString(company, json.toString());
    }

    /**
     * Handles the request started by "requestInterceptionPermissions" (code 123) and answers "ok"
     * whatever the grant results are.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        if (requestCode == 123) {
            resultCallback.success("ok");
        }
    }

    /**
     * Same handling for the plural-named callback, so the request is answered from either one.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 123) {
            resultCallback.success("ok");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 41, 456 and 789 are the codes used by the full-screen-intent, overlay and auto-start
        // requests. The result code is ignored, so the page re-checks the state itself.
        if (requestCode == 41 || requestCode == 456 || requestCode == 789){
            resultCallback.success("ok");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
