/*
 * Dispatches JavaScript bridge actions by name to toasts, window title and icon, profile, chat and
 * notification screens, links, activity launches, SMS sending, package checks and preference
 * reads. Several branches return UI_SYNC or UI while resume is false and do their work only on the
 * call where resume is true. Results that come later reach JavaScript through state kept on the
 * plugin. The openProfile context is answered by onEvent from EventBus. The SMS fields and
 * callback are read by sendSms, either at once or after onRequestPermissionResult. openLink and
 * setWindowIcon fetch bitmaps through IconManager and set them on the UI thread.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.company.profiles.CompanyProfile;
import app.notify.NotificationConfig;
import app.config.ViewIds;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.MapsActivity;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.PopupActivity;
import org.fenberex.dialmyapp.activities.ViewChatActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.util.HawkHelper;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.util.SmsUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UiPlugin extends PlatformPlugin{

    /**
     * Request code passed with the SEND_SMS permission request made by the sendSms action.
     */
    private static final int RC_SMS_PERM = 127;
    /**
     * Asks PackageManager for the application info of the name; the NameNotFoundException thrown
     * for an unknown package becomes false.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Test hook, notified only when BaseApplication.IS_TEST is set and debugListener is non-null.
     * In startActivity and debugEvent it takes the place of the real work; in the other actions it
     * is called alongside it.
     */
    @Deprecated
    public static interface UiDebugListener{
        public void onMakeToast(String toast, int duration);
        public void onSetWindowTitle(String title);
        public void onShowAppAbout(String jsTitle, String jsMessage);
        public void onSetWindowIcon(String icon);
        public void onOpenChat(String uri);
        public void onOpenProfile(String uri, boolean doNotOpen);

        public void onStartSendActivity(String action, String className);
        public void onStartActivity(String action, String className);
        public void onStartMapsActivity(String action, String className);
        public void onOpenNotification(JSONObject data);

        public void onSendSms(String smsBody, String smsTo, String locale);
        public void onDebugEvent();
    }

    @Deprecated
    public UiDebugListener debugListener;
    /**
     * Looks up company profiles for openNotification, openProfile, openChat and the title and logo
     * that openLink shows.
     */
    public CompanyProfileManager companyProfileManager;
    public IconManager            iconManager;
    public MessageManager         messageManager;
    /**
     * Context of the latest openProfile call, answered later by onEvent; a second openProfile
     * before the event replaces it, so only the newest caller gets the result.
     */
    public CallbackContext        callbackContext;
    /**
     * Context of the latest sendSms action, answered by sendSms() or by onRequestPermissionResult.
     */
    public CallbackContext        smsCallback;

    /**
     * Body, recipient and locale from the latest sendSms action, kept on the plugin because
     * sending may wait for the permission result.
     */
    public String body = "";
    public String to = "";
    public String locale = "";

    /**
     * Matches the action name against each branch in turn and reads arguments by position; the opt
     * getters give a default for a missing value, while getString throws JSONException.
     */
    @Override
    public ExecuteResult handleAction(final String action, CordovaArgs args, final CallbackContext callbackContext, boolean resume) throws JSONException {
        if ("makeToast".equals(action)){
            // The call with resume false only asks for the UI path; text and length are read on
            // the resumed call, where longToast true selects LENGTH_LONG and false LENGTH_SHORT.
            if(!resume)
                return ExecuteResult.UI_SYNC;

            final String text        = args.getString(0);
            final boolean longToast  = args.getBoolean(1);

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onMakeToast(text, (longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));

            Toast.makeText(application, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }

        else if ("setWindowTitle".equals(action)) {
            if(!resume)
                return ExecuteResult.UI_SYNC;
            String title = args.getString(0);

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onSetWindowTitle(title);

            cordova.getActivity().setTitle(title);
        }

        else if ("setWindowIcon".equals(action)) {
            // There is no resume check here: the fetch starts on the calling thread, and onSucceed
            // posts to the UI thread to set the action bar icon before answering success.
            final String iconUrl = args.getString(0);

            iconManager.getData(iconUrl, new ITypedCallback<Bitmap>() {
                @Override
                public void onSucceed(final Bitmap bitmap) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final ActionBar actionBar = cordova.getActivity().getSupportActionBar();
                                    actionBar.setIcon(new BitmapDrawable(application.getResources(),bitmap));

                                    callbackContext.success();
                                }
                            });
                }
            });

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onSetWindowIcon(iconUrl);

            // Returned before the bitmap arrives; the answer comes from onSucceed.
            return ExecuteResult.ASYNC;
        }

        else if ("openNotification".equals(action)) {
            if(!resume)
                return ExecuteResult.UI_SYNC;
            JSONObject jsonObject = args.optJSONObject(0);

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onOpenNotification(jsonObject);

            // Wraps the JSON argument, together with the message manager, in a NotificationConfig
            // and shows it as a popup.
            PopupActivity.launchPopup(
                    companyProfileManager,
                    new NotificationConfig(messageManager, jsonObject)
            );
        }

        else if("openProfile".equals(action)) {

            if(!resume)
                return ExecuteResult.UI;

            // The context is stored and the plugin subscribed before the fetch starts, so a
            // ProfileEvent posted during fetchAndOpenProfile finds both in place. The isRegistered
            // check avoids a second registration while an earlier request still waits, which
            // EventBus rejects with an exception.
            this.callbackContext = callbackContext;
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            // Profile JSON, doNotOpen, isExternal, busId and companyName, each optional.
            final String jsonStr = args.optString(0);
            final boolean doNotOpen = args.optBoolean(1);
            final boolean isExternal = args.optBoolean(2);
            final int busId = args.optInt(3);
            final String companyName = args.optString(4);

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onOpenProfile(jsonStr, doNotOpen);
            ViewProfileActivity.fetchAndOpenProfile(companyProfileManager, jsonStr, doNotOpen, isExternal, busId, companyName);
            // answered by onEvent once the ProfileEvent tells whether the profile exists
            return ExecuteResult.ASYNC;

        } else if("openChat".equals(action)) {
            if(!resume)
                return ExecuteResult.UI_SYNC;

            final String jsonStr = args.optString(0);

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onOpenChat(jsonStr);
            ViewChatActivity.openChat(companyProfileManager, jsonStr);

        } else if("openLink".equals(action)) {
            if(!resume)
                return ExecuteResult.UI_SYNC;
            openLink(args);

        }else if("showAppAbout".equals(action)) {
            // On the resumed call, the Cordova activity, cast to AppAwareActivity, shows argument
            // 0 as the alert title and argument 1 as its message.
            if(!resume)
                return ExecuteResult.UI_SYNC;

            ((AppAwareActivity)cordova.getActivity()).showAlert(args.optString(0), args.optString(1));

            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onShowAppAbout(args.optString(0), args.optString(1));

        } else if("deviceReady".equals(action)) {
            // Hides the loading bar when the page reports ready: the progress flag in
            // PlatformWebViewClient is cleared and the view hidden on the UI thread. A missing
            // view skips this, a failure to post is only logged, and SYNC is returned either way.
            final ProgressBar progress = cordova.getActivity().findViewById(ViewIds.progress1);
            if(progress!=null)
                try{
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlatformWebViewClient.clearShowProgress();
                            progress.setVisibility(View.GONE);
                        }
                    });
                }catch (Throwable e){
                    BaseApplication.logInfo("progressbar failed " + e.getMessage());
                }
            return ExecuteResult.SYNC;
        }
        else if ("startActivity".equals(action)) {
            // Both keys come from the JSON object in argument 0. The send and Maps cases are
            // handled before the resume check, so they run on the first call; any other activity
            // goes through the UI_SYNC pass first.
            final String intentAction = args.optJSONObject(0).optString("action");
            final String clsName = args.optJSONObject(0).optString("class");
            if(!TextUtils.isEmpty(intentAction) && intentAction.equals(Intent.ACTION_SEND)){
                if(BaseApplication.IS_TEST && debugListener!=null)
                    debugListener.onStartSendActivity(intentAction, clsName);
                else
                    this.application.startActivity(args.optJSONObject(0), callbackContext);
                return ExecuteResult.ASYNC;
            }
            else if(!TextUtils.isEmpty(clsName) && clsName.equals(MapsActivity.class.getName())){
                if(BaseApplication.IS_TEST && debugListener!=null)
                    debugListener.onStartMapsActivity(intentAction, clsName);
                else {
                    this.application.startActivity(args.optJSONObject(0));
                    // The receiver is given callbackContext and listens for the
                    // ACTION_COORDINATES_SELECTED broadcast. Android 13 (TIRAMISU) added the
                    // exported flag, and RECEIVER_NOT_EXPORTED keeps the receiver from taking
                    // broadcasts sent by other apps.
                    UIPluginBroadcastReceiver broadcastReceiver = new UIPluginBroadcastReceiver(this.application, callbackContext);
                    IntentFilter filter = new IntentFilter("ACTION_COORDINATES_SELECTED");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        this.application.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    else
                        this.application.registerReceiver(broadcastReceiver, filter);
                }
                return ExecuteResult.ASYNC;
            }
            if(!resume)
                return ExecuteResult.UI_SYNC;
            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onStartActivity(intentAction,clsName);
            else
                this.application.startActivity(args.optJSONObject(0));
        }

        else if("debugEvent".equals(action)) {
            // Under test the listener takes the event; otherwise argument 0 is broadcast through
            // the application.
            if(BaseApplication.IS_TEST && debugListener!=null)
                debugListener.onDebugEvent();
            else
                this.application.debugBroadcast(args.optString(0));
            return ExecuteResult.SYNC;
        }

        else if("addProfileToAddressBook".equals(action)) {
            // JSONObject.getString throws JSONException when the key is absent, so a missing
            // profile leaves handleAction by exception.
            String profile = args.optJSONObject(0).getString("profile");

            if(profile == null){
                callbackContext.error(1);
                return ExecuteResult.ASYNC;
            }

            return ExecuteResult.ASYNC;
        }
        else if("removeProfileFromAddressBook".equals(action)) {
            String profile = args.optJSONObject(0).getString("profile");

            // the linkage event is built here but not dispatched
            JSONObject event = new JSONObject();
            // For a profile "p1" the object becomes
            // {"action":"phone.profile.linkage","sub-action":"remove","profiles":["p1"]}.
            event.put("action", "phone.profile.linkage");
            event.put("sub-action", "remove");

            JSONArray list = new JSONArray();

            list.put(profile);

            event.put("profiles", list);

            return ExecuteResult.ASYNC;
        }
        else if("sendSms".equals(action)){
            // The fields and the callback are stored before the permission check because, when
            // permission is missing, sendSms runs later from onRequestPermissionResult and reads
            // them from here.
            body = args.optJSONObject(0).getString("body");
            to = args.optJSONObject(0).getString("to");
            locale = args.optJSONObject(0).getString("locale");
            smsCallback = callbackContext;

            // With SEND_SMS already granted the message goes out at once; otherwise the runtime
            // request is made and the call waits for its result.
            if(cordova.hasPermission(Manifest.permission.SEND_SMS))
                sendSms();
            else
                cordova.requestPermissions(this, RC_SMS_PERM, new String[]{Manifest.permission.SEND_SMS});

            return ExecuteResult.ASYNC;

        }
        else if("checkPackageInstalled".equals(action)){
            final String packageName = args.optJSONObject(0).getString("package");
            // The check is posted to the UI thread and answers with the strings "true" or "false",
            // not with a boolean.
            this.application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isPackageInstalled(application, packageName)) {
                        callbackContext.success("true");
                    }else{
                        callbackContext.success("false");
                    }
                }
            });

            return ExecuteResult.ASYNC;

        }
        else if("getPackageName".equalsIgnoreCase(action)){
            final JSONObject json = new JSONObject();
            json.put("packageName", BaseApplication.getPackageForNetwork(this.application));
            callbackContext.success(json);
            return ExecuteResult.SYNC;
        }
        else if("getHawkPreference".equalsIgnoreCase(action)){
            // Argument 0 is the preference key passed to HawkHelper, whose JSON is the answer.
            callbackContext.success(HawkHelper.getJson(args.optString(0), this.application));
                return ExecuteResult.SYNC;
            }
            else if("openWebView".equalsIgnoreCase(action)){
            // CordovaArgs.getString throws JSONException when argument 0 is absent; an empty URL
            // opens nothing but still returns SYNC.
            String url = args.getString(0);

            if (url != null && !url.isEmpty()){
                ContextWrapper context = this.application;
                context.startActivity(SimpleWebViewActivity.createIntent(context, url));
            }

            return ExecuteResult.SYNC;
        }


        // Reached for unknown names, and also by each branch above that finishes without its own
        // return, such as a resumed makeToast or setWindowTitle.
        return ExecuteResult.WRONG;
    }

    /**
     * Opens argument 0 in one of four ways. The configured link handler is used when one exists
     * and argument 4 asks for it; otherwise openExternal selects the system viewer,
     * forceDmaWebView alone a NotificationActivity window, and neither the current web view. For
     * example, openExternal false and forceDmaWebView true give newWindow true and the
     * NotificationActivity path, while openExternal true picks ACTION_VIEW whatever
     * forceDmaWebView is.
     */
    public final void openLink(CordovaArgs args){
        final String   url               = args.optString(0);
        final boolean  openExternal      = args.optBoolean(1);
        final String   externalName      = args.optString(2);
        final boolean  forceDmaWebView   = args.optBoolean(3);
        final boolean  useLinkHandler    = args.optBoolean(4);

        final boolean newWindow = openExternal || forceDmaWebView;

        // Checked first, so the link handler wins over every other flag.
        if(application.getConfiguration().getLinkHandler()!=null && useLinkHandler) {
            application.getConfiguration().getLinkHandler().handleLink(Uri.parse(url));
            return;
        }
        Intent link = null;
        if (openExternal) {
            link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (newWindow) {
            // The window gets the URL, the title and, when a company profile matches externalName,
            // that profile's logo as extras.
            link = new Intent(application, NotificationActivity.class);
            link.putExtra("url", url);

            if(externalName!= null){
                link.putExtra("title", externalName);
                CompanyProfile profile = companyProfileManager.findCompanyProfile(externalName);
                if(profile != null){
                    link.putExtra("icon", profile.getLogo());
                }
            }
        }
        else {
            // In the current view the action bar title is set at once; the logo follows when
            // IconManager delivers it, posted to the UI thread.
            if(!TextUtils.isEmpty(externalName)) {
                final ActionBar actionBar = cordova.getActivity().getSupportActionBar();
                actionBar.setTitle(externalName);

                CompanyProfile profile = companyProfileManager.findCompanyProfile(externalName);
                if(profile != null){
                    // load company logo from url
                    final String logoUrl = profile.getLogo();
                    iconManager.getData(logoUrl, new ITypedCallback<Bitmap>() {
                        @Override
                        public void onSucceed(final Bitmap bitmap) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final ActionBar actionBar = cordova.getActivity().getSupportActionBar();
                                    actionBar.setIcon(new BitmapDrawable(application.getResources(),bitmap));
                                }
                            });
                        }
                    });
                }
            }
            // The URL is loaded without waiting for the logo.
            webView.loadUrl(url);
        }

        if ( link != null ) {
            // FLAG_ACTIVITY_NEW_TASK is set because the intent is started through application
            // rather than the Cordova activity.
            link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(link);
        }
    }
    /**
     * Hands the stored recipient, body and locale to SmsUtils.sendSMS and answers smsCallback with
     * success right after, so the sendSms action must have filled those fields first.
     */
    public final void sendSms() {
        SmsUtils.sendSMS(application, to, body, locale);
        if(BaseApplication.IS_TEST && debugListener!=null)
            debugListener.onSendSms(body, to, locale);
        smsCallback.success();
    }

    /**
     * Answers the pending openProfile call: STATE_FOUND gives success(1), STATE_NOT_FOUND gives
     * error(2), and any other state answers nothing. The plugin unregisters after the first event
     * either way, so the next openProfile subscribes again; exceptions are only logged.
     */
    @Subscribe(sticky = false)
    public void onEvent(final ViewProfileActivity.ProfileEvent event){
        try{
            BaseApplication.logInfo("ProfileEvents received:" + event.getState());

            if(event.getState() == ViewProfileActivity.ProfileEvent.STATE_FOUND) {
                callbackContext.success(1);
            }

            if(event.getState() == ViewProfileActivity.ProfileEvent.STATE_NOT_FOUND) {
                callbackContext.error(2);
            }

            EventBus.getDefault().unregister(this);
        }catch (Throwable t){
            BaseApplication.logInfo("exception in UiPlugin:" + t);
        }
    }

    /**
     * Any denied entry answers smsCallback with the error "NOK" and skips sending. If none is
     * denied, including an empty grantResults array, the message stored by the sendSms action is
     * sent.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                smsCallback.error("NOK");
                return;
            }
        }
        sendSms();
    }

}
