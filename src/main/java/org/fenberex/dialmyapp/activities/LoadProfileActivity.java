/*
 * Runs a short-lived activity that takes a phone number or a profile name from its intent and
 * turns the result into a call interception or a profile screen. For a number, the profile manager
 * looks it up in the background, and PhoneLookupCallback and LookupResultRunnable pass the contact
 * back into processPhoneFound. processPhoneFound passes the contact through a fixed series of
 * gates and then either defers the work to a background job or calls scheduleInterception.
 * scheduleInterception sends a handler message that ends the call when required and starts the
 * target screen. The activity closes itself after a fixed delay or from the callbacks. A
 * call-state listener, registered in onCreate and removed in onDestroy, sets callOffHook for the
 * handler's waiting loop.
 */
package org.fenberex.dialmyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import app.call.AbstractCallReceiver;
import app.config.Flags;
import app.config.StringResources;
import app.company.profiles.ProfileContact;
import net.request.HttpMethod;
import net.request.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;

public class LoadProfileActivity extends AppAwareActivity {

    /**
     * Set only by CallStateListener and read by the waiting loop in handleDelayedMessage; this
     * class never resets it to false.
     */
    public volatile boolean callOffHook = false;

    public CompanyProfileManager profileManager;
    public NetworkManager networkManager;
    public ZipCacheManager zipCacheManager;
    public PhoneManager phoneManager;
    public TelephonyManager telephonyManager;
    public NetConnection netConnection;

    public CallStateListener callStateListener = null;
    /**
     * Call state taken from the "state" extra, or -1 when the extra is missing; it selects the URL
     * in getUrlForState and is checked by shouldProcessState.
     */
    public int state;

    /**
     * Records only that the phone went off-hook at some point; later state changes do not clear
     * the flag.
     */
    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callOffHook = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMessage("LoadProfileActivity.onCreate");

        EventBus.getDefault().post(new ActivityStarted());

        initDependencies();

        if (callStateListener == null){
            callStateListener = new CallStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Any exception from registration is logged and not rethrown, so the activity
            // continues, but callOffHook then never becomes true.
            try {
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception ex) {
                BaseApplication.logInfo("Exception in TelephonyManager listener: " + ex);
            }
        }

        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        String profile = getIntent().getStringExtra("profile");

        String originalPhoneNumber = getIntent().getStringExtra("originalPhoneNumber");
        logMessage("phoneNumber=" + phoneNumber + " originalPhoneNumber=" + originalPhoneNumber);
        // With the default of -1, getUrlForState falls back to the outgoing URL, and
        // shouldProcessState rejects the contact.
        state = getIntent().getIntExtra("state", -1);

        // Both branches run if the intent carries both extras; each callback also closes the
        // activity when it finishes.
        if (phoneNumber != null) {
            profileManager.fetchProfileAsync(phoneNumber, new PhoneLookupCallback(this, phoneNumber, originalPhoneNumber));

            // The screen closes 2000 ms after a lookup starts on Android 12 and later, and after
            // 700 ms on older versions, even if the lookup has not returned. The callbacks keep a
            // reference to the activity and still use its fields afterwards.
            long closeScreenDelay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 2000L : 700L;
            application.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    logMessage("delay is over, close screen");
                    closeActivity(LoadProfileActivity.this);
                }
            }, closeScreenDelay, TimeUnit.MILLISECONDS);
        }

        if (profile != null) {
            logMessage("Profile=" + profile);
            profileManager.requestCompanyProfileUpdate(profile, true, new ProfileLoadCallback(this, originalPhoneNumber));
        }

        saveOpenedSource();
    }

    @Override
    public void onDestroy() {
        if (callStateListener != null){
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            try {
                // LISTEN_NONE unregisters the same listener instance that onCreate registered.
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception ex) {
                BaseApplication.logInfo("Exception in TelephonyManager listener: " + ex);
            }
        }
        super.onDestroy();
    }

    /**
     * Fills each field only while it is still null, so values assigned earlier are kept. It must
     * run before any method that uses these fields.
     */
    public final void initDependencies() {
        if (application == null)
            application = InjectingRef.getApplicationInstance(this);
        if (netConnection == null)
            netConnection = NetConnection.getInstance(application);
        if (profileManager == null)
            profileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
        if (networkManager == null)
            networkManager = InjectingRef.getManager(application).get(NetworkManager.class);
        if (zipCacheManager == null)
            zipCacheManager = InjectingRef.getManager(application).get(ZipCacheManager.class);

        if (phoneManager == null)
            phoneManager = InjectingRef.getManager(application).get(PhoneManager.class);
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    public final void saveOpenedSource(){
        try{
            String source = getIntent().getStringExtra("source");
            // Only a non-empty "source" extra is stored, and it overwrites the previous value of
            // "lpa_opened_source". Errors are only logged.
            if (!TextUtils.isEmpty(source)) {
                application.getPreferences().putString("lpa_opened_source", source);
            }
        }
        catch (Exception e){
            logMessage("Source of opening: " + e.getLocalizedMessage());
        }
    }

    /**
     * Static accessors that let the callback and runnable classes reach this activity's fields and
     * methods.
     */
    public static CompanyProfileManager getProfileManager(LoadProfileActivity activity) {
        return activity.profileManager;
    }

    public static void processPhoneFoundStatic(LoadProfileActivity activity,
                                                ContextWrapperEx application,
                                                boolean callInterceptionIsEnabled,
                                                String phoneNumber,
                                                ProfileContact contact,
                                                Intent intent,
                                                String originalPhoneNumber){
        activity.processPhoneFound(application, callInterceptionIsEnabled, phoneNumber, contact, intent, originalPhoneNumber);
    }

    public static NetworkManager getNetworkManagerOf(LoadProfileActivity activity){
        return activity.networkManager;
    }


    public static void triggerSendEndCall(LoadProfileActivity activity){
        activity.sendEndCallRequest();
    }

    public static String getIntentSetPropsOf(LoadProfileActivity activity){
        return activity.getIntentSetProps();
    }

    public static void closeActivity(LoadProfileActivity activity){
        activity.finishActivity();
    }

    /**
     * Posts finish to the UI thread because it is called from callbacks and delayed runnables.
     */
    public final void finishActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Builds a what=1 message that carries the bundle and has the application as msg.obj, so
     * handleDelayedMessage goes straight to handleMessageResult after the lag (default 50 ms). The
     * no-argument Handler is bound to the calling thread's looper.
     */
    public final void scheduleInterception(final ContextWrapperEx context, Bundle bundle, ProfileContact contact) {

        maybeStartSpeakerMonitor(contact, application);

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleDelayedMessage(msg, this);
            }
        };

        int delayLag = application.getPreferences().getInt("DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA", 50);

        Message message = handler.obtainMessage(1, 0, 0, application);
        message.setData(bundle);

        // In test mode a second message is handled at once. The delayed message is still sent
        // afterwards, so the interception is handled twice.
        if (BaseApplication.IS_TEST) {
            message = handler.obtainMessage(1, 0, 0, application);
            message.setData(bundle);
            handler.handleMessage(message);
        }

        handler.sendMessageDelayed(message, delayLag);
        // The notification sound starts at once and does not wait for the delayed message.
        if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {

            AsyncPlayer player = new AsyncPlayer(application.getString(StringResources.dialmyapp_name));
            player.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);

        }
    }

    /**
     * The entry's own "outgoing-intent" takes precedence over the company profile's. The method
     * returns null when neither object has one.
     */
    public final JSONObject getOutgoingIntent(ProfileContact contact) throws JSONException {
        JSONObject outgoingIntentFromCall = contact.getEntry().optJSONObject("outgoing-intent");
        if (outgoingIntentFromCall == null) {
            // if no call intent in call, try take it from company profile
            return contact.company.getProfileJson().optJSONObject("outgoing-intent");
        }
        return outgoingIntentFromCall;
    }

    /**
     * Returns null when the "intent_set_props" extra is absent or reading it throws.
     */
    public final String getIntentSetProps(){
        String intentSetProp = null;
        try{
            if (getIntent().hasExtra("intent_set_props")) {
                intentSetProp = getIntent().getStringExtra("intent_set_props");
            }
        }catch (Exception e){
            logMessage("getIntentSetProps: " + e.getLocalizedMessage());
        }
        return intentSetProp;
    }

    public String getUrlForState(ProfileContact contact) {

        String urlForState;

        // OFFHOOK maps to the after-finish URL and RINGING to the incoming URL. IDLE and every
        // other value, including -1, use the outgoing URL, because the default label falls through
        // into the IDLE case.
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                urlForState = contact.getOutgoingAfterFinish();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                urlForState = contact.getIncoming();
                break;
            default:
            case TelephonyManager.CALL_STATE_IDLE:
                urlForState = contact.getOutgoing();
                break;
        }
        return urlForState;
    }

    /**
     * Applies the gates in order, and each one can return early. The order is state check, script
     * rule, time of day, the after-finish window, silent-mode reporting, open-after-delay, and
     * then the daily-call limit. Only after all of them does it choose between an intent-based and
     * a URL-based interception.
     */
    public final void processPhoneFound(ContextWrapperEx contextWrapper, boolean callInterceptionIsEnabled,
                                   String phoneNumber, ProfileContact contact, Intent intent, String originalPhoneNumber) {
        if (contact != null) {

            if (!shouldProcessState(contact, state)) {
                logMessage("should not process this state, returning from onPhoneFound");
                return;
            }

            if (!RhinoHelper.shouldDoInterception(application, phoneNumber, contact)) {
                return;
            }

            if (!Utils.isDayTimeEligibleForInterception(contact, contact.company.getTimezone())) {
                BaseApplication.logInfo("date time is not eligible for interception");
                return;
            }

            // For an after-finish contact on an off-hook call, a positive open-after-delay
            // schedules a one-time job after that many seconds; for example, 5 becomes 5000 ms.
            // The bundle carries ignorePhoneState so the job does not recheck the call.
            if (contact.hasOutgoingAfterFinish() && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (contact.getOpenAfterDelay() > 0) {
                    BaseApplication.logInfo("Show after finish and open after delay after call stopped.");

                    String urlToLoad = getUrlForState(contact);
                    Bundle bundle = new Bundle();
                    bundle.putString("phoneNumber", phoneNumber);
                    bundle.putString("contact_point", phoneNumber);
                    bundle.putBoolean("hangup_call", contact.isHangup());
                    bundle.putString("url", urlToLoad);
                    bundle.putString("profile", contact.company.getProfileName());
                    bundle.putString("profile json", contact.company.getProfileName());
                    bundle.putString("originalPhoneNumber", originalPhoneNumber);
                    bundle.putBoolean("ignorePhoneState", true);

                    // Appending the current time gives each scheduled job its own name.
                    WakeUpServiceJob.scheduleOneTimeWork("StartProfileIfCallInProgress_" + System.currentTimeMillis(), contact.getOpenAfterDelay() * 1000, 10000L, bundle, application);
                    return;
                }

                // Without an open-after-delay, the call is dropped when the "duration" extra
                // exceeds the contact's maximum, or the preference (default 15000) when that
                // maximum is not positive. For example, a duration of 20000 against the default
                // returns here.
                long maxAfterFinish = contact.getMaxTimeAfterFinish();
                if (maxAfterFinish <= 0) {
                    maxAfterFinish = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH", 15 * 1000);
                }
                long dur = intent.getLongExtra("duration", 0);
                if (dur > maxAfterFinish)
                    return;
            }

            if (contact.isSilentMode() && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                long dur = intent.getLongExtra("duration", 0);
                long rp = contact.getSilentModeRp();
                // Rounds the duration up to the next whole block of rp, using integer division.
                // For example, with dur=65000 and rp=30, parts is 65000/30/1000=2, so 90 is
                // reported. With dur=60000, parts is also 2 and the result is again 90. When rp is
                // 0, the raw duration is reported.
                if (rp != 0) {
                    long parts = (dur / rp / 1000);
                    dur = (parts + 1) * rp;

                }

                String profileName = contact.company.getProfileName();
                GAManager.sendEventDetailed(application, profileName, "called " + phoneNumber, "" + dur, "", "");
            }

            // Silent-mode contacts are never intercepted in any state; for off-hook calls they
            // only produce the report above.
            if (contact.isSilentMode()) {
                return;
            }

            // The extra "ignoreOpenAfterDelay" skips this deferral. Unlike the after-finish
            // bundle, this bundle does not set ignorePhoneState.
            if (contact.getOpenAfterDelay() > 0 && !intent.getBooleanExtra("ignoreOpenAfterDelay", false)) {
                String urlToLoad = getUrlForState(contact);
                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", phoneNumber);
                bundle.putString("contact_point", phoneNumber);
                bundle.putBoolean("hangup_call", contact.isHangup());
                bundle.putString("url", urlToLoad);
                bundle.putString("profile", contact.company.getProfileName());
                bundle.putString("profile json", contact.company.getProfileName());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);

                WakeUpServiceJob.scheduleOneTimeWork("StartProfileIfCallInProgress_" + System.currentTimeMillis(), contact.getOpenAfterDelay() * 1000, 10000L, bundle, application);
                return;
            }

            // A JSON error leaves intentObject null, which sends the flow down the URL path.
            JSONObject intentObject = null;
            try {
                intentObject = getOutgoingIntent(contact);
            } catch (JSONException e) {
                //ignore
            }

            // When the flag is on and countDailyCall returns true, interception stops. Numbers
            // starting with "**" are exempt from this limit.
            if (application.getPreferences().getBoolean("dma_do_not_intercept_after_x_calls_within_day",
                    Flags.DO_NOT_INTERCEPT_AFTER_X_CALLS_WITHIN_A_DAY)) {
                logMessage("onPhoneFound checking for ignore intercept after X calls");
                boolean ignoreMessageAmountOfPositiveEntry = AbstractCallReceiver.countDailyCall(phoneNumber, application);
                if (ignoreMessageAmountOfPositiveEntry && !phoneNumber.startsWith("**")) {
                    logMessage("Ignore intercept because of the rules to not intercep more than X calls a day");
                    return;
                }
            }

            if (intentObject != null) {
                logMessage("Intent: " + intentObject);
                // This bundle has no contact_point, so handleMessageResult ends the call only when
                // hangup_call is set.
                Bundle bundle = new Bundle();
                bundle.putBoolean("hangup_call", contact.isHangup());
                bundle.putString("intent", intentObject.toString());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);

                scheduleInterception(application, bundle, contact);
            } else {
                String urlToLoad = getUrlForState(contact);
                if (!TextUtils.isEmpty(urlToLoad)) {
                    logMessage("WorkingUrl: " + urlToLoad);
                    boolean workingUrlIsZip = urlToLoad.startsWith("zip://") && urlToLoad.indexOf(".zip/") != -1;

                    boolean zipAvailable = !workingUrlIsZip || WellknownManager.isZipUrl(urlToLoad) || isZipCached(urlToLoad);

                    if (zipAvailable) {
                        Bundle bundle = new Bundle();
                        bundle.putString("contact_point", phoneNumber);
                        bundle.putBoolean("hangup_call", contact.isHangup());
                        bundle.putString("url", urlToLoad);
                        bundle.putString("profile json", contact.company.getProfileName());
                        bundle.putString("originalPhoneNumber", originalPhoneNumber);
                        scheduleInterception(application, bundle, contact);
                    } else
                        logMessage("Skipping call interception as the zip with the profile view is not available on the device yet - " + urlToLoad);
                }
            }

        } else {
            logMessage("Phone not found: " + phoneNumber);
        }
    }


    public void maybeStartSpeakerMonitor(ProfileContact contact, final Context context) {
        // The speaker monitor starts only when the contact does not hang up the call.
        if (!contact.isHangup()) {
            startSpeakerOnDelay(context);
        }
    }


    /**
     * Reposts itself every DMA_KEY_SPEAKER_ON_DELAYED_LAG_LPA ms (default 50) until the audio mode
     * becomes MODE_IN_CALL, then switches the speaker on. Polls that find the phone idle count
     * against DMA_KEY_MAX_TRIES_LPA (default 30), so a call that never starts or has ended stops it.
     */
    public final void startSpeakerOnDelay(final Context context) {
        final int delay = application.getPreferences().getInt("DMA_KEY_SPEAKER_ON_DELAYED_LAG_LPA", 50);
        final int maxIdleTries = application.getPreferences().getInt("DMA_KEY_MAX_TRIES_LPA", 30);

        final Handler delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleDelayedMessage(msg, this);
            }
        };

        delayHandler.postDelayed(new Runnable() {
            // The counter lives in the runnable instance, and the same instance is reposted, so
            // the count persists across polls.
            int idleTries = 0;

            @Override
            public void run() {
                AudioManager audioManager = ContextWrapperEx.getAudioManager(context);
                if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                    audioManager.setSpeakerphoneOn(true);
                } else if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE || ++idleTries <= maxIdleTries) {
                    delayHandler.postDelayed(this, delay);
                }
            }

        }, delay);
    }

    /**
     * With an "intent" string, the JSON is parsed and passed to application.startActivity; a parse
     * error passes null. Otherwise OutgoingCallActivity is started with the bundle's values.
     * FLAG_ACTIVITY_NEW_TASK is needed because con is the application context, not an activity.
     */
    public void launchIntent(Bundle data, Context con) {

        String intentJson = data.getString("intent");
        if (intentJson != null) {
            JSONObject outgoingIntent = null;
            try {
                outgoingIntent = new JSONObject(intentJson);
            } catch (JSONException e) {
                //ignore
            }
            application.startActivity(outgoingIntent);
        } else {
            Intent intent = new Intent(con, OutgoingCallActivity.class);

            intent.putExtra("contact_point", data.getString("contact_point"));
            intent.putExtra("hangup_call", data.getBoolean("hangup_call"));
            intent.putExtra("url", data.getString("url"));
            intent.putExtra("profile json", data.getString("profile json"));
            intent.putExtra("originalPhoneNumber", data.getString("originalPhoneNumber"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            con.startActivity(intent);
        }
    }


    /**
     * A what=0 message polls while the phone is idle and reposts itself every lag interval,
     * counting "TriesCount" in its bundle. It switches to what=1 after more than the maximum tries
     * (default 30) or once callOffHook is set; with a 50 ms lag that is about 1.5 s. A non-idle
     * state switches at once, after the final lag (default 0).
     */
    public void handleDelayedMessage(Message msg, Handler h) {
        Context context = (Context) msg.obj;
        switch (msg.what) {
            // wait until the call state allows the interception
            case 0:
                boolean idle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
                logMessage("Idle: " + idle);
                if (idle) {
                    Message message = h.obtainMessage(0, 0, 0, context);

                    int delayLag = application.getPreferences().getInt("DMA_KEY_SEND_MESSAGE_DELAYED_LAG_LPA", 50);
                    if (msg.getData() != null) {
                        int currentTriesCount = msg.getData().getInt("TriesCount") + 1;
                        int maxTriesCount = application.getPreferences().getInt("DMA_KEY_MAX_TRIES_LPA", 30);
                        if (currentTriesCount > maxTriesCount || callOffHook) {
                            // start actual message
                            message = h.obtainMessage(1, 0, 0, context);
                            message.setData(msg.getData());
                            h.sendMessageDelayed(message, delayLag);
                            return;
                        } else {
                            msg.getData().putInt("TriesCount", currentTriesCount);
                        }
                    }
                    message.setData(msg.getData());
                    h.sendMessageDelayed(message, delayLag);
                } else {

                    Message message = h.obtainMessage(1, 0, 0, context);
                    message.setData(msg.getData());
                    int delayLag = application.getPreferences().getInt("DMA_KEY_SEND_FINAL_MESSAGE_DELAYED_LAG_LPA", 0);
                    h.sendMessageDelayed(message, delayLag);
                }
                break;
            // final message: launch the interception
            case 1:
                handleMessageResult(msg);
                break;
        }
    }

    public final void handleMessageResult(Message msg) {
        Bundle data = msg.getData();
        String contact = data.getString("contact_point");
        // The condition groups as (contact starts with "**") or hangup_call. endCall is posted to
        // the UI thread, while launchIntent runs right away, so the launch can come before the
        // call ends.
        if (contact != null && contact.startsWith("**") || data.getBoolean("hangup_call")) {
            application.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    phoneManager.endCall();
                }

            });
        }
        launchIntent(msg.getData(), (Context) msg.obj);
    }

    public final boolean isZipCached(String url) {
        String foundForZip = "http://" + url.substring(6);
        String fileName = foundForZip.substring(0, foundForZip.indexOf(".zip/") + 4);
        return zipCacheManager.getIfCached(fileName) != null;
    }

    /**
     * Contacts with an after-finish URL are processed only when off-hook. All other contacts are
     * processed only when ringing or idle, so -1 is always rejected.
     */
    public static boolean shouldProcessState(ProfileContact contact, int state) {
        if (contact.hasOutgoingAfterFinish() && state == TelephonyManager.CALL_STATE_OFFHOOK) {
            return true;
        }

        if (contact.hasOutgoingAfterFinish()) return false;
        return state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_IDLE;
    }

    public final void sendEndCallRequest() {
        // Sends the request only when the "sendEndCall" extra is true. The URL comes from a
        // preference, or by default is built from the configured host. The body holds serviceName
        // and the stored call id under "callerId", and failures are only logged.
        boolean sendEndCall = getIntent().getBooleanExtra("sendEndCall", false);
        if (sendEndCall) {
            try {
                String callId = application.getPreferences().getString("callservice.callId");
                String serviceName = application.getPreferences().getString("callservice.name");
                String iVREndCallServerUrl = application.getPreferences().getString("dma_end_call_ivr_url", "https://" + RestClientConfiguration.getIVREndCallServerHost(application) + "/integration/endCall");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serviceName", serviceName);
                jsonObject.put("callerId", callId);

                Request request = new Request(HttpMethod.POST, iVREndCallServerUrl);
                request.setBody(jsonObject.toString());

                netConnection.executeWithCallback(request);
            } catch (Exception e) {
                BaseApplication.logError("exception in sendEndCall request" + e);
            }
        }
    }
}
