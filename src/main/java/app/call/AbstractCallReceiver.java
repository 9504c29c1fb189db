/*
 * Decides, for each call event, whether to intercept a dialed number and open a company profile
 * for it. onReceive runs a chain of gates: permission, cooldowns, roaming, network, repeated,
 * blocked and emergency numbers, and scope. It then normalizes the number and resolves it against
 * a bloom filter, falling back to SIM operator codes where needed, before looking the profile up.
 * A found profile reaches onPhoneFound on the UI thread, which applies per-profile timing and
 * silent rules and then either hands a bundle to doIntercept or schedules delayed work. An unknown
 * profile is loaded through a WorkManager job. Counters and settings live in shared preferences,
 * and subclasses supply the call state, number extraction and message handling.
 */
package app.call;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.company.profiles.ProfileContact;
import app.config.Flags;
import app.config.StringResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.AppAware;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ContextWrapperEx;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.Receiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.StartActivityWorker;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.util.EmergencyNumbersUtils;
import org.fenberex.dialmyapp.util.IntercommunicationHelper;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.RhinoHelper;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.UiPlugin;

/**
 * Subclasses plug in the call state, the source of the phone number and what to do with the
 * intercept message; the shared flow here only calls them. Most tunables are read from the
 * application's preferences, each with a default taken from Flags or a literal.
 */
public abstract class AbstractCallReceiver extends AppAware implements Receiver {
    public KeyguardManager keyguardManager;
    public TelephonyManager telephonyManager;
    public CompanyProfileManager companyProfileManager;
    public ZipCacheManager zipCacheManager;

    /**
     * Passes its application to the superclass, and provides the one-shot pendingNumber read in
     * onReceive and the endCall used by custom interceptors.
     */
    public final PhoneManager phoneManager;
    public NetworkManager networkManager;
    public PhoneUtils phoneUtils;

    /**
     * First gate in onPhoneFound: when it returns false, nothing further runs for the found
     * profile.
     */
    public abstract boolean isStateProcessable(ProfileContact phone);

    /**
     * Called once a profile match is known; on Marshmallow and above it runs right after
     * onPhoneFound is posted to the UI thread. Only the older path in onReceive uses its return
     * value.
     */
    public abstract boolean handleProfileFound();

    /**
     * Compared with TelephonyManager.CALL_STATE_IDLE and CALL_STATE_OFFHOOK to decide on the
     * repeated-call check, the after-finish rules and whether LoadProfileActivity may start.
     */
    public abstract int getCallState();

    public abstract String getProfileUrl(ProfileContact phone);

    public AbstractCallReceiver(PhoneManager phoneManager, String prefPrefix) {
        super(phoneManager.application, prefPrefix);
        this.phoneManager = phoneManager;
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest of the string's default-charset bytes, so
     * the daily counter stores no raw numbers. Each byte is appended by Integer.toHexString
     * without padding. Stored counters are keyed by this exact form, so changing the encoding
     * would orphan existing counts. If SHA-256 is unavailable, the input is returned unchanged.
     */
    public static String sha256Hex(String input) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return input;
        }
        messageDigest.update(input.getBytes());
        byte[] resultByte = messageDigest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte aResultByte : resultByte) {
            sb.append(Integer.toHexString(0xFF & aResultByte));
        }
        return sb.toString();
    }

    /**
     * Static bridge that lets the runnables posted to the UI thread, here and in
     * ShowProfileRunnable, reach the final onPhoneFound.
     */
    public static void callPhoneFound(AbstractCallReceiver receiver, final ContextWrapperEx contextWrapper, final boolean networkAllowed, final String phoneNumber, ProfileContact phone, Intent intent, String originalPhoneNumber) {
        receiver.onPhoneFound(contextWrapper, networkAllowed, phoneNumber, phone, intent, originalPhoneNumber);
    }

    /**
     * Static bridge used by the delayed WorkManager runnable in onReceive to queue
     * intercommunication work.
     */
    public static void runIntercommunication(AbstractCallReceiver receiver, String number) {
        receiver.scheduleIntercommunication(number);
    }

    /**
     * Clears the repeated-call window read by shouldSkipRepeatedCall. With an empty last number
     * and a zero first-call time, the next call starts a fresh window with a count of 1.
     */
    public static void resetSameCallCounters(BaseApplication application) {
        application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 0);
        application.getPreferences().putLong("DMA_SAME_CALL_FIRST_CALL_TIME", 0L);
        application.getPreferences().putString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", "");
    }

    // counts today's calls to the number and tells whether the daily limit is exceeded
    public static boolean countDailyCall(String phoneNumber, BaseApplication application) {
        // The map keeps a single date marker key, formatted in the device's local time zone. When
        // today's marker is absent, on the first call of the day or with an empty map, every
        // stored count is dropped and the new marker is written, so counts reset per calendar day.
        String todayKey = "DATE_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String hashedNumber = sha256Hex(phoneNumber);
        Map map = application.getPreferences().loadMap("dma_dailyCallCounter");
        if (!map.containsKey(todayKey)) {
            map.clear();
            map.put(todayKey, "24h");
        }
        String storedCount = (String) map.get(hashedNumber);
        // Counts are stored as strings, and the increment is saved even when the limit is passed.
        // With the default limit of 10, a stored "10" becomes 11, and 11 > 10 returns true; calls
        // one to ten return false.
        int count = (!TextUtils.isEmpty(storedCount) ? Integer.parseInt(storedCount) : 0) + 1;
        map.put(hashedNumber, "" + count);
        application.getPreferences().saveMap("dma_dailyCallCounter", map);
        return count > application.getPreferences().getInt("dma_number_of_x_calls_ignore_daily", 10);
    }

    /**
     * Keeps the text before the first comma, so "5551234,9" gives "5551234"; null and comma-free
     * numbers come back unchanged. It is applied to both the number and the pending ignore number,
     * so the two compare equal despite a suffix after a comma.
     */
    public final String trimPhoneNumber(String phone) {
        if (phone != null) {
            int indexOf = phone.indexOf(',');
            if (indexOf != -1) {
                return phone.substring(0, indexOf);
            }
        }
        return phone;
    }

    /**
     * Applies per-profile rules once a profile is known and ends in one of three ways: nothing
     * happens; WorkManager work reopens the profile after getOpenAfterDelay; or doIntercept
     * receives a bundle carrying either the outgoing intent or the profile URL. Each path that
     * opens or schedules a profile also schedules intercommunication. phoneNumber is the resolved
     * lookup key, and originalPhoneNumber is the number as extracted from the intent.
     */
    public final void onPhoneFound(ContextWrapperEx contextWrapper, boolean networkAvailable, String phoneNumber, ProfileContact phone, Intent intent, String originalPhoneNumber) {
        logInfo("phone found=" + phone.getEntry());
        if (!isStateProcessable(phone)) {
            logInfo("do not process this state");
            return;
        }
        // check the rhino script if we can do the interception
        if (!RhinoHelper.shouldDoInterception(this.application, phoneNumber, phone)) {
            return;
        }
        if (!Utils.isDayTimeEligibleForInterception(phone, phone.company.getTimezone())) {
            BaseApplication.logInfo("date time is not eligible for interception");
            return;
        }
        // During an OFFHOOK call, a profile that shows after the call either gets a delayed reopen
        // or is dropped once the call has lasted longer than the allowed window.
        if (phone.hasOutgoingAfterFinish() && getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (phone.getOpenAfterDelay() > 0) {
                BaseApplication.logInfo("Show after finish and open after delay after call stopped.");
                String workingUrl = getProfileUrl(phone);
                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", phoneNumber);
                bundle.putString("contact_point", phoneNumber);
                bundle.putBoolean("hangup_call", phone.isHangup());
                bundle.putString("url", workingUrl);
                bundle.putString("profile", phone.company.getProfileName());
                bundle.putString("profile json", phone.company.getProfileName());
                bundle.putString("originalPhoneNumber", originalPhoneNumber);
                // Set only on this OFFHOOK path; the plain delayed path below leaves the flag out.
                bundle.putBoolean("ignorePhoneState", true);
                // The work name carries the current time, so successive calls get distinct names.
                // The delay argument is getOpenAfterDelay() times 1000, so 3 gives 3000.
                WakeUpServiceJob.scheduleOneTimeWork("StartProfileIfCallInProgress_" + System.currentTimeMillis(),
                        phone.getOpenAfterDelay() * 1000, 10 * 1000, bundle, application);
                scheduleIntercommunication(phoneNumber);
                return;
            } else {
                long maxTimeAfterFinish = phone.getMaxTimeAfterFinish();
                // A zero or negative profile value falls back to the preference, 15000 by default.
                // A call whose "duration" extra exceeds it, such as 20000 against 15000, shows
                // nothing.
                if (maxTimeAfterFinish <= 0) {
                    maxTimeAfterFinish = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH", 15 * 1000L);
                }
                long callDuration = intent.getLongExtra("duration", 0);
                if (callDuration > maxTimeAfterFinish) {
                    return;
                }
            }
        }

        // A silent-mode profile never opens a view. On OFFHOOK it only reports an analytics event
        // with the call duration rounded up by the profile's step rp; in other states it stops
        // without doing anything.
        if (phone.isSilentMode() && getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            long callDuration = intent.getLongExtra("duration", 0);
            long delta = 0;
            long rp = phone.getSilentModeRp();
            // With rp = 60 and a duration of 65000: 65000 / 60 = 1083, 1083 / 1000 = 1, and (1 +
            // 1) * 60 = 120. A duration of 60000 also yields 120. When rp = 0, the raw duration is
            // reported, which avoids a division by zero.
            if (rp != 0) {
                long remainder = callDuration / rp;
                delta = (remainder / 1000 + 1) * rp;
            } else
                delta = callDuration;
            String ga_code = phone.company.getProfileName();//profile name
            String event_name = "called " + phoneNumber;
            String duration = delta + "";
            GAManager.sendEventDetailed(application, ga_code, event_name, duration, "", "");
            return;
        } else if (phone.isSilentMode()) {
            return;
        }

        // Delayed open for the remaining cases; unlike the OFFHOOK path above, this bundle has no
        // ignorePhoneState flag.
        if (phone.getOpenAfterDelay() > 0) {
            String workingUrl = getProfileUrl(phone);
            Bundle bundle = new Bundle();
            bundle.putString("phoneNumber", phoneNumber);
            bundle.putString("contact_point", phoneNumber);
            bundle.putBoolean("hangup_call", phone.isHangup());
            bundle.putString("url", workingUrl);
            bundle.putString("profile", phone.company.getProfileName());
            bundle.putString("profile json", phone.company.getProfileName());
            bundle.putString("originalPhoneNumber", originalPhoneNumber);
            WakeUpServiceJob.scheduleOneTimeWork("StartProfileIfCallInProgress_" + System.currentTimeMillis(),
                    phone.getOpenAfterDelay() * 1000, 10 * 1000, bundle, application);
            scheduleIntercommunication(phoneNumber);
            return;
        } else {
            // An OFFHOOK event for a profile without after-finish display ends here. OFFHOOK
            // reaches the code below only for after-finish profiles whose call is still inside the
            // time window.
            if (!phone.hasOutgoingAfterFinish() && getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                return;
        }
        //end outgoing process
        JSONObject intentAppJson = null;
        try {
            // A JSONException is swallowed and leaves intentAppJson null, so the URL path below is
            // used instead.
            intentAppJson = buildOutgoingIntent(phone);
        } catch (JSONException ignored) {
        }
        //check if we shall not intercept more then X phone calls a day
        if (application.getPreferences().getBoolean("dma_do_not_intercept_after_x_calls_within_day", Flags.doNotInterceptAfterXCallsWithinDay)) {
            logInfo("onPhoneFound checking for ignore intercept after X calls");
            if (countDailyCall(phoneNumber, application)) {
                if (!phoneNumber.startsWith("**")) {
                    logInfo("Ignore intercept because of the rules to not intercep more than X calls a day");
                    return;
                }
            }
        }

        // An outgoing intent from the contact or its company takes precedence over the profile
        // URL.
        if (intentAppJson != null) {
            logInfo("Intent: " + intentAppJson);
            Bundle bundle = new Bundle();
            bundle.putBoolean("hangup_call", phone.isHangup());
            bundle.putString("intent", intentAppJson.toString());
            bundle.putString("originalPhoneNumber", originalPhoneNumber);
            doIntercept(application, bundle, phone);
            scheduleIntercommunication(phoneNumber);

        } else {
            String workingUrl = getProfileUrl(phone);
            if (!TextUtils.isEmpty(workingUrl)) {
                logInfo("WorkingUrl: " + workingUrl);
                boolean startedProfile = (!workingUrl.startsWith("zip://") || workingUrl.indexOf(".zip/") == -1 || WellknownManager.isZipUrl(workingUrl) || isZipCached(workingUrl)) ;
                if (startedProfile) {
                    Bundle bundle = new Bundle();
                    bundle.putString("contact_point", phoneNumber);
                    bundle.putBoolean("hangup_call", phone.isHangup());
                    bundle.putString("url", workingUrl);
                    bundle.putString("profile json", phone.company.getProfileName());
                    bundle.putString("originalPhoneNumber", originalPhoneNumber);

                    doIntercept(application, bundle, phone);
                    scheduleIntercommunication(phoneNumber);
                } else {
                    logInfo("Skipping call interception as the zip with the profile view is not available on the device yet - " + workingUrl);
                }
            }
        }
    }

    /**
     * Queues intercommunication work for the number, with 1000 as the delay argument and a
     * time-stamped unique name. This happens only when the helper reports the feature as enabled.
     */
    public final void scheduleIntercommunication(String phoneNumber) {
        if (IntercommunicationHelper.isEnabled(application, application.getPreferences())) {
            WakeUpServiceJob.scheduleOneTimeWork("IntercommunicationWorkHelper_" + System.currentTimeMillis(), 1000, 10 * 1000,
                    IntercommunicationHelper.getWorkExtras(phoneNumber), application);
        }
    }

    /**
     * Returns the raw number for the intent. onReceive calls it twice, once for the main flow and
     * once as the custom-interceptor key, so it must give the same value for the same intent.
     */
    public abstract String extractPhoneNumber(Intent intent);

    /**
     * Reads the INTERCEPTORS_MAP preference, a JSON object mapping numbers to serialized
     * Interceptor strings, into a new map on each call. A missing preference gives an empty map.
     * On a JSON error, entries parsed before it stay in the map and the error is only printed.
     */
    public static Map<String, Interceptor> loadInterceptors(Context context) {
        final Map<String, Interceptor> interceptors = new HashMap<String, Interceptor>();

        PreferencesHolder prefs = new PreferencesHolder(context.getSharedPreferences("AbstractCallReceiverPreferences", Context.MODE_PRIVATE));
        try {
            String jsonMapString = prefs.getString("INTERCEPTORS_MAP", null);
            if (jsonMapString == null)
                return interceptors;
            final JSONObject json = new JSONObject(jsonMapString);
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final String value = json.getString(key);
                interceptors.put(key, Interceptor.parse(value));
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }

        return interceptors;
    }

    //check for interception by number
    public final boolean isBlockedNumber(String phone) {
        if (phone == null) return false;

        // The block list is stored as {"phones":[...]} in the UserDataManager preferences. An
        // entry "*" blocks every number; any other entry must match exactly. A missing preference,
        // a missing array or bad JSON all mean the number is not blocked.
        PreferencesHolder prefs = new PreferencesHolder(this.application.getSharedPreferences("UserDataManager", Context.MODE_PRIVATE));
        String blockedNumbers = prefs.getString("blockedPhoneNumber", null);
        if (blockedNumbers == null) return false;

        try {
            JSONArray numbers = new JSONObject(blockedNumbers).optJSONArray("phones");
            if (numbers == null) return false;

            for (int i = 0; i < numbers.length(); ++i) {
                String p = numbers.optString(i);
                if ("*".equals(p) || phone.equals(p)) {
                    return true;
                }
            }
        } catch (JSONException ex) {
            BaseApplication.logInfo(ex);
        }
        return false;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the caller must be on a
     * thread that has one, and onInterceptMessage later runs on that same thread.
     */
    public final void doIntercept(final ContextWrapperEx contextWrapper, final Bundle bundle, final ProfileContact phone) {
        Handler interceptor = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onInterceptMessage(msg, this);
            }
        };
        BaseApplication.logInfo("in doIntercept 1");
        // The prepareProfile hook runs before the message is queued, so subclass preparation is
        // finished before onInterceptMessage sees the bundle.
        this.prepareProfile(phone, application);
        BaseApplication.logInfo("in doIntercept 2");
        // The message carries what = 0, the application as obj and the bundle as data.
        Message msg = interceptor.obtainMessage(0, 0, 0, application);
        if (this instanceof OutgoingCallReceiver) {
            msg = interceptor.obtainMessage(0, 0, 0, application);
        }
        msg.setData(bundle);
        int delay = 0;
        BaseApplication.logInfo("in doIntercept 3");

        // In test builds, a what = 1 message is first handled synchronously; that same message
        // then replaces msg and is queued as well.
        if (BaseApplication.IS_TEST) {
            msg = interceptor.obtainMessage(1, 0, 0, application);
            msg.setData(bundle);
            interceptor.handleMessage(msg);
        }
        // Delay in milliseconds from preferences, 0 by default.
        delay = application.getPreferences().getInt("DMA_DELAY_BEFORE_SEND_MESSAGE_HANDLER_ACR", delay);
        BaseApplication.logInfo("in doIntercept 4");
        interceptor.sendMessageDelayed(msg, delay);
        BaseApplication.logInfo("in doIntercept 5");
        // Optionally plays the default notification sound once on the notification stream; the
        // false argument means it does not loop.
        if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
            AsyncPlayer player = new AsyncPlayer(application.getString(StringResources.dialmyapp_name));
            player.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * Receives the bundle from doIntercept: "hangup_call" and "originalPhoneNumber", plus either
     * "intent" with the outgoing JSON or "url", "contact_point" and "profile json".
     */
    public abstract void onInterceptMessage(Message msg, Handler interceptor);

    //this processing is used for the outgoing intent, when set from the profile
    public final JSONObject buildOutgoingIntent(ProfileContact entry) throws JSONException {
        // The contact's own "outgoing-intent" object wins, then the company profile's; the result
        // is null when neither has one.
        JSONObject profile = entry.getEntry().optJSONObject("outgoing-intent");
        if (profile == null) {
            //fall back to the company's outgoing intent
            profile = entry.company.getProfileJson().optJSONObject("outgoing-intent");
        }
        return profile;
    }

    /**
     * Empty hook that doIntercept calls just before queueing the intercept message.
     */
    public void prepareProfile(ProfileContact phone, Context application) {
    }

    @Override
    public void onReceive(ReceivingManager pm, AppReceiver receiver, Intent intent) {
        // With the deny-without-call-log setting on, a missing CALL_PHONE permission stops
        // processing before the number is even read.
        if (application.getPreferences().getBoolean("dma_deny_interception_when_no_call_log", Flags.denyInterceptionWhenNoCallLog)) {
            if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.CALL_PHONE)) {
                BaseApplication.logInfo("CallPhone permission is not granted. It will be not possible to hang up the call, exiting...");
                return;
            }
        }
        String phone = extractPhoneNumber(intent);
        final String phoneNumber = phone;
        logInfo("OnReceive: " + intent.getAction() + " phone: " + phone + " state: " + telephonyManager.getCallState());
        if (TextUtils.isEmpty(phone)) {
            logInfo("OnReceive: 0  Phone is null, quit from processing");
            return;
        }
        logInfo("OnReceive: 0.1");

        // Skips calls inside the ignore period after the last Continue Call event, but only while
        // intercommunication is enabled.
        if (IntercommunicationHelper.isEnabled(application, application.getPreferences()) &&
                IntercommunicationHelper.isInIgnoreInterceptionPeriodAfterCcEvent(application)) {
            logInfo("Skip interception because of ignore Intercept period after last Continue Call event");
            return;
        }

        // With the roaming flag set, roaming stops processing. An empty carrier name is passed,
        // which matters only on multi-SIM devices, as handled in isRoamingOnAnySim.
        if (Flags.skipInterceptionInRoaming) {
            if (isRoamingOnAnySim(application, "")) {
                //skip processing
                return;
            }
        }

        logInfo("OnReceive: 1");

        boolean checkInternetState = this.application.getPreferences().getBoolean("dma_do_not_intercet_with_no_internet", Flags.doNotInterceptWithNoInternet);

        logInfo("OnReceive: 2");

        // With the no-internet setting on, a missing network connection stops interception.
        if (checkInternetState && !NetworkManager.isNetworkAvailable(application))
        {
            return;
        }

        logInfo("OnReceive: 3");

        // check if this is a repeated call
        if (getCallState() == TelephonyManager.CALL_STATE_IDLE) {

            logInfo("OnReceive: 4");

            logInfo("OnReceive: 5");

            // Repeated calls are counted only for IDLE events; other states skip this check and
            // never update the counters.
            if (shouldSkipRepeatedCall(phone)) {
                return;
            }
            logInfo("OnReceive: 6");
        }

        logInfo("OnReceive: 7");

        // Atomically takes and clears the pending number, so it suppresses at most one event. It
        // is trimmed so that a suffix after a comma does not defeat the comparison below.
        String ignore = phoneManager.pendingNumber.getAndSet(null);
        logInfo("OnReceive: 8");
        ignore = trimPhoneNumber(ignore);
        logInfo("OnReceive: 9");
        boolean matched;
        // For ordinary numbers outside the don't-filter pattern, interception requires the
        // configuration to be in scope. "**" codes and numbers matching the pattern bypass this
        // check.
        if (application.getConfiguration().shouldFilterUserPhoneNumber() &&
                phone != null &&
                !phone.startsWith("**") &&
                !ConfigurationDataManager.matchesDontFilterPattern(application, phone)) {
            matched = ConfigurationDataManager.isInScope(application);
            if (!matched) {
                BaseApplication.logInfo("phone out of scope");
                return;
            }
        }

        logInfo("OnReceive: 10");
        // Compares both the raw and the comma-trimmed number with the pending number. A match
        // falls through to the final else, which only logs.
        if (!TextUtils.isEmpty(phone) && !phone.equals(ignore) && !trimPhoneNumber(phone).equals(ignore)) {
            // With continue-call-ignore-any-number on, a recent ignore action suppresses every
            // number for DMA_IGNORE_ANY_NUMBER_PERIOD seconds.
            if (application.getPreferences().getBoolean("DMA_CONTINUE_CALL_IGNORE_ANY_NUMBER", Flags.continueCallIgnoreAnyNumber)) {
                if (isIgnoreActionActive()) {
                    logInfo("Ignore intercept, as \"Ignore flag\" was set less than specified seconds ago");
                    return;
                }
            }
            logInfo("OnReceive: 10.5");

            //check whether a number is an emergency number on the user's phone and
            //don't intercept it
            if (isEmergencyNumber(phone)) {
                logInfo("phone number: " + phone + " is considered by device as emergency number. Stop intercepting");
                return;
            }

            logInfo("OnReceive: 11");

            String simCountryIso = phoneUtils.getCountryIso();
            logInfo("OnReceive: 12");
            // "**" codes stay as they are, while other "*" codes get the SIM country ISO and a
            // colon in front, so "*100" becomes that ISO followed by ":*100". "+" numbers are left
            // as they are, except Brazilian +55 numbers on a BR SIM with the Brazil flag on. Every
            // other number is parsed with the SIM country as context.
            if (phone.startsWith("*")) {
                if (!phone.startsWith("**")) {
                    phone = simCountryIso + ":" + phone;
                }
            } else {
                if (phone.startsWith("+")) {
                    if (Flags.brazilNumberHandling && (phone.startsWith("+55") && "BR".equalsIgnoreCase(simCountryIso))) {
                        phone = PhoneNumberFormatter.parseNumberWithContext(phone, simCountryIso, application.getApplicationContext());
                    }
                } else {
                    phone = PhoneNumberFormatter.parseNumberWithContext(phone, simCountryIso, application.getApplicationContext());
                }
            }

            logInfo("Phone: " + phone);

            // Subclass hook that sees the normalized number before any lookup.
            onNumberResolved(phone);

            // Taken before the filter steps below may rewrite phone; the final ignore comparison
            // uses this value.
            String trimmedPhone = trimPhoneNumber(phone);
            logInfo("OnReceive: 13");
            // Custom interceptors are keyed by the raw extracted number, not by the normalized
            // one.
            final Map<String, Interceptor> interceptors = loadInterceptors(application);
            String checkingPhone = extractPhoneNumber(intent);

            if (interceptors.containsKey(checkingPhone)) {
                logInfo("Custom interceptor found simCountryIsoCode=" + simCountryIso);
                final Interceptor interceptor = interceptors.get(checkingPhone);
                // The interceptor applies when its number equals the SIM country ISO or is null;
                // by operator precedence the condition reads (ISO match) || (number is null).
                if (simCountryIso != null && simCountryIso.equals(interceptor.getNumber()) || interceptor.getNumber() == null) {
                    Intent interceptorIntent = interceptor.getIntent();
                    startActivity(interceptorIntent);
                    // Unless the target is LoadProfileActivity, the call is ended on the UI thread
                    // after DMA_MIlliSECONDS_BEFORE_END_CALL_ACR milliseconds, 500 by default. The
                    // interceptor's intent must name a component, because getComponent() is read
                    // here.
                    if (!LoadProfileActivity.class.getName().equals(interceptorIntent.getComponent().getClassName())) {
                        int delay = application.getPreferences().getInt("DMA_MIlliSECONDS_BEFORE_END_CALL_ACR", 500);
                        application.runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                phoneManager.endCall();
                            }
                        }, delay, TimeUnit.MILLISECONDS);
                        if (application.getConfiguration().shouldPlayFirstSoundDuringInterception()) {
                            AsyncPlayer player = new AsyncPlayer(application.getString(StringResources.dialmyapp_name));
                            player.play(application, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
                        }
                    }
                    return;
                }
            }
            logInfo("OnReceive: 14");
            int wait = 0;
            // Waits for the filter to load, sleeping DMA_WAIT_TIME_BLOOM_NOT_LOADED_ACR ms (20 by
            // default) at most 21 times, about 420 ms with the defaults, while blocking the
            // calling thread. An interrupted sleep is printed and the loop goes on. If the filter
            // is still null afterwards, the rewriting below is skipped.
            while (companyProfileManager.bloomerManager.isBloomNull()) {
                wait++;
                try {
                    Thread.sleep(application.getPreferences().getInt("DMA_WAIT_TIME_BLOOM_NOT_LOADED_ACR", 20));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (wait > 20) {
                    break;
                }
            }
            logInfo("OnReceive: 15");
            Boolean useDraftsProfiles = application.getPreferences().getBoolean("USE_DRAFT_PROFILES", false);
            logInfo("OnReceive: 16");

            final Boolean checkSIMBasedPhoneNumber = application.getPreferences().getBoolean("DMA_checkSimBasedPhoneNumber", Flags.checkSimBasedPhoneNumber);

            boolean matchedWithOpCodeDDD = false;
            // The fallbacks below run only when the filter is loaded, reports the normalized
            // number as absent, and draft profiles are off. Otherwise phone is used as it is.
            if (!companyProfileManager.bloomerManager.isBloomNull() && companyProfileManager.bloomerManager.doesNotContain(phone) && !useDraftsProfiles) {
                boolean check_without_ddd = application.getPreferences().getBoolean("dma_check_without_ddd_brazil", true);
                // A Brazilian number may match without its DDD. A hit sets matchedWithOpCodeDDD,
                // and later only nationwide profiles accept such a match.
                if (check_without_ddd && Flags.brazilNumberHandling && (phone.startsWith("+55") && "BR".equalsIgnoreCase(simCountryIso))) {
                    logInfo("bloom does not contain this number, try to check phone number without DDD");
                    String tmpPhone = PhoneNumberFormatter.formatBrazilNumber(phone, simCountryIso, application.getApplicationContext(), false);
                    if (!companyProfileManager.bloomerManager.doesNotContain(tmpPhone)) {
                        logInfo("bloom contains number without DDD. Phone Number=" + tmpPhone);
                        matchedWithOpCodeDDD = true;
                        phone = tmpPhone;
                    }
                }
                if (!matchedWithOpCodeDDD) {
                    logInfo("bloom does not contain this number, checking for phone number with MNC");
                    try {
                        // Without SIM-based checking enabled, a number not found in the filter
                        // ends processing here.
                        if (!checkSIMBasedPhoneNumber) {
                            logInfo("checkSIMBasedPhoneNumber is not setup, quitting");
                            return;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            SubscriptionManager subscriptionManager = application.getSystemService(SubscriptionManager.class);
                            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                            int goodSims = 0;
                            Set<String> operatorNames = new HashSet<>();
                            Set<String> operatorCodes = new HashSet<>();
                            for (int slot = 0; slot < subscriptionInfoList.size(); ++slot) {
                                SubscriptionInfo subInfo = subscriptionInfoList.get(slot);

                                // The operator code is the MCC followed by a two-digit MNC: MCC
                                // 724 with MNC 5 gives "72405", and with MNC 31 gives "72431". The
                                // key tried is the code, a colon and the raw number, such as
                                // "72405:5551234".
                                int mccInt = subInfo.getMcc();
                                int mncInt = subInfo.getMnc();

                                String op = String.valueOf(mccInt);
                                if (mncInt < 10) {
                                    op += "0" + mncInt;
                                } else {
                                    op += mncInt;
                                }

                                logInfo("getNumber " + subInfo.getNumber());
                                logInfo("network name : " + op);
                                logInfo("getCountryIso " + subInfo.getCountryIso());
                                logInfo("checking phone number: " + op + ":" + phoneNumber);
                                logInfo("carrierName=" + subInfo.getCarrierName());
                                // Each SIM whose key is present counts as good, and phone keeps
                                // the last matching key. Only SIMs with a non-empty carrier name
                                // add to the name and code sets.
                                if (!companyProfileManager.bloomerManager.doesNotContain(op + ":" + phoneNumber)) {
                                    if (!TextUtils.isEmpty(subInfo.getCarrierName())) {
                                        operatorNames.add(subInfo.getCarrierName().toString());
                                        operatorCodes.add(op);
                                    }
                                    goodSims++;
                                    phone = op + ":" + phoneNumber;
                                }
                            }

                            // Several good SIMs from different carriers need a decision. The
                            // carrier app continues with the last match. Other apps look up a key
                            // built from the sorted codes joined by "_", such as
                            // "72405_72410:5551234", and stop when that key is absent. SIMs with
                            // the same carrier name simply continue.
                            if (goodSims > 1) {
                                if (operatorNames.size() <= 1) {
                                    logInfo("both SIM cards has same operator, so proceed next");
                                } else {
                                    if (isCarrierApp()) {
                                        logInfo("both SIM cards are ok for open profile. Continue interception for carrierApp");
                                    } else {
                                        List<String> operatorCodesList = new ArrayList<>(operatorCodes);
                                        Collections.sort(operatorCodesList);
                                        String combinedCodes = "";
                                        for (int i = 0; i < operatorCodesList.size(); i++) {
                                            combinedCodes += (i > 0) ? ("_" + operatorCodesList.get(i)) : operatorCodesList.get(i);
                                        }
                                        phone = combinedCodes + ":" + phoneNumber;
                                        if (companyProfileManager.bloomerManager.doesNotContain(phone)) {
                                            logInfo("both SIM cards are ok for open profile. For this case we don't do interception");
                                            return;
                                        }
                                        logInfo("both SIM cards has operator, capable of processing profile but we found profile to choose with phone number " + phone + " so process to this profile");
                                    }
                                }
                            }
                            // With no good SIM, no profile can be chosen, so processing ends.
                            if (goodSims < 1) {
                                logInfo("No SIM card found that supports open profile");
                                return;
                            } else {
                                logInfo("found a phone for processing for the SIM card:" + phone);
                            }
                        } else {
                            // Before Marshmallow, only the default TelephonyManager's network
                            // operator is tried, using the same code:number key.
                            if (companyProfileManager.bloomerManager.doesNotContain(telephonyManager.getNetworkOperator() + ":" + phoneNumber)) {
                                return;
                            }
                            phone = telephonyManager.getNetworkOperator() + ":" + phoneNumber;
                            logInfo("found a phone for processing for the SIM card:" + phone);
                        }
                    } catch (Throwable t) {
                        logInfo("Exception while trying to use network operator code " + t);
                        return;
                    }
                }
            } else {
                logInfo("Skipped step 16: " + "isBloomNull = " + companyProfileManager.bloomerManager.isBloomNull() + "; "
                        + "useDrafts = " + useDraftsProfiles + "; " + "or bloomer doesn`t contain the number");
            }
            logInfo("OnReceive: 17");
            // The block list is checked against the fully resolved key, so either "*" or an exact
            // stored key suppresses interception.
            if (!isBlockedNumber(phone)) {
                logInfo("OnReceive: 18");
                // If phone equals one of the listed numbers, and the package named in
                // DMA_IGNORE_IF_APP_INSTALLED_APP_PACKAGE is installed, interception stops. The
                // list comes from preferences, or from the Flags defaults when that list is empty.
                // Any Throwable here is logged and ignored.
                if (Flags.ignoreInterceptionForOtherApps) {
                    try {
                        Set<String> ignoreNumbers = application.getPreferences().getStringSet("DMA_IGNORE_IF_APP_PH_LIST");
                        String[] strings = ignoreNumbers.toArray(new String[ignoreNumbers.size()]);
                        if (strings.length == 0) strings = Flags.defaultIgnoreIfAppPhoneList;

                        String packageName = application.getPreferences().getString("DMA_IGNORE_IF_APP_INSTALLED_APP_PACKAGE", "");
                        boolean found = false;
                        for (String number : strings) {
                            found = phone.equalsIgnoreCase(number);
                            if (found) {
                                if (UiPlugin.isPackageInstalled(application, packageName)) {
                                    BaseApplication.logInfo("ignore interception:" + phone + ", as " + packageName + " installed and should handle this");
                                    return;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        BaseApplication.logInfo("Exception in ignore interception specific phones logic");
                    }
                }
                logInfo("OnReceive: 19");
                if (Flags.ignoreInterceptionForOtherApps) {
                    try {
                        // "phones" lists numbers, and "phone_rule_map" maps each phone index to a
                        // rule index. Each entry of "rules" is an ordered list of indexes into
                        // "packages". The last matching phone wins. Packages are checked in rule
                        // order up to this app's own package: an installed package ahead of it
                        // stops this app, and packages after it are never checked.
                        String sharedProfilesPerAppPriority = application.getPreferences().getString("shared_profiles_per_app_priority");
                        if (!TextUtils.isEmpty(sharedProfilesPerAppPriority)) {
                            JSONObject json = new JSONObject(sharedProfilesPerAppPriority);
                            JSONArray phones = json.optJSONArray("phones");
                            int phoneIndex = -1;
                            if (phones != null) {
                                for (int i = 0; i < phones.length(); i++) {
                                    if (phone.equalsIgnoreCase(phones.getString(i))) {
                                        phoneIndex = i;
                                    }
                                }
                            }
                            if (phoneIndex >= 0) {
                                JSONArray packages = json.optJSONArray("packages");
                                JSONArray rules = json.optJSONArray("rules");
                                JSONArray phoneRuleMap = json.optJSONArray("phone_rule_map");
                                int phoneRule = phoneRuleMap.getInt(phoneIndex);
                                JSONArray ruleArray = rules.getJSONArray(phoneRule);
                                for (int i = 0; i < ruleArray.length(); i++) {
                                    int packageIndex = ruleArray.getInt(i);
                                    String packageName = packages.getString(packageIndex);

                                    if (!packageName.equalsIgnoreCase(application.getPackageName())) {
                                        if (UiPlugin.isPackageInstalled(application, packageName)) {
                                            BaseApplication.logInfo("ignore interception, as another package installed that should handle this: " + packageName);
                                            return;
                                        }
                                    } else {
                                        // stop at this app's own package
                                        break;
                                    }
                                }
                                BaseApplication.logInfo("No configuration found that will prevent from normal flow");
                            }
                        }
                    } catch (JSONException ex) {
                        // A JSON error is logged and the normal flow continues.
                        BaseApplication.logInfo("Exception in ignore interception specific phones logic custom " + ex);
                    }
                }
                logInfo("OnReceive: 19.5");
                // If the stored namespace does not contain the user's number, numbers in its
                // "@"-separated "phones" string, such as "a@b", are not intercepted. If it does
                // contain the number, or no namespace is stored, the flow continues. Any exception
                // is only logged.
                if (application.getPreferences().getBoolean("DMA_USE_IGNORE_INTERCEPT_BASED_USER_PN", Flags.useIgnoreInterceptBasedUserPn)) {
                    try {
                        String userConfiguration = application.getPreferences()
                                .getString("user_namespace_state");
                        if (TextUtils.isEmpty(userConfiguration)) {
                            BaseApplication.logInfo("No namespace configuration found");
                        } else {
                            JSONObject namespaceConfigJson = new JSONObject(userConfiguration);
                            String namespaceName = namespaceConfigJson.optString("namespace_name");
                            boolean uphInNamespace = namespaceConfigJson.optBoolean("user_phone_in_namespace");
                            if (uphInNamespace) {
                                BaseApplication.logInfo("Namespace \"" + namespaceName + "\" contains user`s pn. " +
                                        "Continue intercepting...");
                            } else {
                                BaseApplication.logInfo("Attempt to ignore interception due to namespace " +
                                        "\"" + namespaceName + "\"" + " doesn`t contain user`s pn. Checking...");

                                String storedPhoneNumbers = namespaceConfigJson.optString("phones");

                                if (!TextUtils.isEmpty(storedPhoneNumbers)) {
                                    String[] ignoreNumbers = storedPhoneNumbers.split("@");

                                    for (int i = 0; i < ignoreNumbers.length; i++) {
                                        if (phone.equalsIgnoreCase(ignoreNumbers[i])) {
                                            BaseApplication.logInfo("Called number belongs to \"" + namespaceName
                                                    + "\"" + " namespace. Ignore intercepting...");
                                            return;
                                        }
                                    }
                                }

                                BaseApplication.logInfo("Attempt to ignore interception not confirmed." +
                                        " Continue flow..");
                            }
                        }
                    } catch (Exception ex) {
                        BaseApplication.logInfo("Exception in ignore interception based on user`s phone number " + ex);
                    }
                }

                logInfo("OnReceive: 20");
                // Final pending-number check against the trimmed key; the raw number was already
                // compared with ignore earlier.
                if (ignore == null || !trimmedPhone.equals(ignore)) {
                    // Marshmallow and above look the profile up synchronously; older versions
                    // fetch it asynchronously through ProfileLoadCallback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final ProfileContact phoneEntry = companyProfileManager.findProfile(phone);
                        if (phoneEntry != null) {
                            // OFFHOOK events are dropped for companies that opt out of phone-state
                            // interception, the same check that ProfileLoadCallback makes.
                            if ("OFFHOOK".equalsIgnoreCase(intent.getStringExtra("state")) && phoneEntry.company.isNotUsePhoneStateInterception()) {
                                logInfo("not using state based method for this profile, quiting");
                                return;
                            }

                            // A match found only without the DDD is valid just for nationwide
                            // numbers.
                            if (matchedWithOpCodeDDD && !phoneEntry.isNationalWideNumber()) {
                                logInfo("phone number is not eligible for processing with DDD");
                                return;
                            }

                            final String foundPhone = phone;
                            // onPhoneFound is posted to the UI thread with the resolved key and
                            // the raw number, and handleProfileFound is called directly on this
                            // thread.
                            application.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callPhoneFound(AbstractCallReceiver.this, application, networkManager.ifCallInterceptionIsEnabled(), foundPhone, phoneEntry, intent, phoneNumber);
                                }
                            });
                            handleProfileFound();
                        } else {
                            // For an unknown profile, nothing starts on OFFHOOK. Otherwise, if the
                            // filter may contain the key, LoadProfileActivity is prepared as a
                            // new, cleared task carrying the key, the state, the duration, the raw
                            // number and the DDD flag.
                            if (getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                                logInfo("will start LoadProfileActivity");
                                final Intent loadProfileIntent = new Intent(this.application, LoadProfileActivity.class);
                                loadProfileIntent.putExtra("phoneNumber", phone);
                                loadProfileIntent.putExtra("state", getCallState());
                                loadProfileIntent.putExtra("duration", intent.getLongExtra("duration", 0L));
                                loadProfileIntent.putExtra("originalPhoneNumber", phoneNumber);
                                loadProfileIntent.putExtra("matchedWithOperatorCodeDDD", matchedWithOpCodeDDD);
                                loadProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                int sleep = application.getPreferences().getInt("DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR", 0);
                                if (!companyProfileManager.bloomerManager.doesNotContain(phone)) {
                                    final String workingPhone = phone;
                                    // After DMA_SLEEP_BEFORE_START_LOAD_PROFILE_ACTIVITY_ACR ms (0
                                    // by default), the intent, in URI form, goes to
                                    // StartActivityWorker as an expedited request that runs as
                                    // normal work when out of quota. Intercommunication is then
                                    // scheduled.
                                    application.executeDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Data.Builder builder = new Data.Builder();
                                            // In the intent scheme form the worker
                                            // can rebuild the full intent from this string.
                                            builder.putString("activityIntentString", loadProfileIntent.toUri(Intent.URI_INTENT_SCHEME));
                                            final WorkRequest workRequest = new OneTimeWorkRequest.Builder(StartActivityWorker.class).setInputData(builder.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                                            WorkManager.getInstance(application).enqueue(workRequest);
                                            runIntercommunication(AbstractCallReceiver.this, workingPhone);
                                        }
                                    }, sleep, TimeUnit.MILLISECONDS);
                                    handleProfileFound();
                                } else {
                                    logInfo("cancel start: bloomer doesn`t contain the number");
                                }
                            } else {
                                logInfo("will not start LoadProfileActivity for FinishCallReceiver, as phone should be already present");
                            }
                        }
                    } else {
                        // The callback continues in ProfileLoadCallback with the resolved key and
                        // the raw number. Processing returns when a profile came back and
                        // handleProfileFound returns true, or when the filter reports the key
                        // absent; otherwise handleProfileFound is called.
                        final ProfileContact phoneEntry = companyProfileManager.fetchProfileAsync(phone, new ProfileLoadCallback(this, intent, phone, phoneNumber));
                        logInfo("@AbstractCallReceiver CompanyPhone = " + phoneEntry);
                        if (phoneEntry != null && handleProfileFound() || companyProfileManager.bloomerManager.doesNotContain(phone)) {
                            return;
                        }
                        handleProfileFound();
                    }
                }
            }
        } else {
            // Reached when the raw or the trimmed number equals the pending number.
            logInfo("Ignore intercept, as phone number contains in ignore:" + ignore);
        }
    }

    /**
     * Empty hook, called with the normalized number before any lookup.
     */
    public void onNumberResolved(final String phone) {
    }

    /**
     * Counts repeats of one number within a window that starts at its first call and lasts
     * DMA_MINUTES_SAME_PN minutes, 5 by default. With the default limit of 3, the first three
     * calls in the window are intercepted. The fourth returns true, meaning skip, and sends an
     * AllowCall event. A different number or an expired window restarts the count at 1 with the
     * current time.
     */
    public final boolean shouldSkipRepeatedCall(String phone) {
        int countWithinLastMinutes = application.getPreferences().getInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", 0);
        String lastCallPhoneNumber = application.getPreferences().getString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", "");
        long firstCallTime = application.getPreferences().getLong("DMA_SAME_CALL_FIRST_CALL_TIME", 0);
        int minutesBetweenCalls = application.getPreferences().getInt("DMA_MINUTES_SAME_PN", 5);
        int maxCount = application.getPreferences().getInt("DMA_COUNT_SAME_PN", 3);
        boolean dontInterceptAfterContinueCall = application.getPreferences().getBoolean("dma_dont_intercept_after_continue_call", Flags.dontInterceptAfterContinueCall);
        // The window is still open while its first call lies within the last minutesBetweenCalls
        // minutes. With firstCallTime 1000000 and 5 minutes (300000 ms), this stays true until the
        // current time reaches 1300000.
        boolean inTimeLimitation = System.currentTimeMillis() - minutesBetweenCalls * 60 * 1000 < firstCallTime;

        // && binds tighter than ||. An exact match always counts as a repeat, while the stored
        // number plus a comma matches, ignoring case, only when continue-call handling is on.
        if (phone.equals(lastCallPhoneNumber) || (lastCallPhoneNumber + ",").equalsIgnoreCase(phone) && dontInterceptAfterContinueCall) {
            if (inTimeLimitation) {
                countWithinLastMinutes++;
                application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", countWithinLastMinutes);
                if (countWithinLastMinutes > maxCount) {
                    String gaid = application.getPreferences().getString("DMA_GA_TRACKING_ID_AUX", null);
                    GAManager.sendEventWithTracking(application, "AllowCall", "phone", "Call [" + phone + "]", null, null, gaid);
                    // Optionally clears the counters, so the next call starts a new window instead
                    // of being skipped again.
                    if (application.getPreferences().getBoolean("dma_clear_counters_if_time_not_pass", Flags.clearCountersIfTimeNotPass)) {
                        resetSameCallCounters(application);
                    }
                    return true;
                }
            } else {
                countWithinLastMinutes = 1;
                application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", countWithinLastMinutes);
                application.getPreferences().putLong("DMA_SAME_CALL_FIRST_CALL_TIME", System.currentTimeMillis());
                application.getPreferences().putString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", phone);
            }
        } else {
            countWithinLastMinutes = 1;
            application.getPreferences().putInt("DMA_SAME_CALL_WITHIN_LAST_MINUTES_COUNTER", countWithinLastMinutes);
            application.getPreferences().putLong("DMA_SAME_CALL_FIRST_CALL_TIME", System.currentTimeMillis());
            application.getPreferences().putString("DMA_SAME_CALL_LAST_CALL_PHONE_NUMBER", phone);
        }
        return false;
    }

    /**
     * True for DMA_IGNORE_ANY_NUMBER_PERIOD seconds (7 by default) after DMA_IGNORE_ACTION_TIME,
     * so an action at time T stays active until T + 7000 ms. An unset time of 0 gives false.
     */
    public final boolean isIgnoreActionActive() {
        long ignoreActionTime = application.getPreferences().getLong("DMA_IGNORE_ACTION_TIME", 0);
        long ignoreAnyNumberPeriod = application.getPreferences().getLong("DMA_IGNORE_ANY_NUMBER_PERIOD", 7);
        //in sec to milliseconds
        ignoreAnyNumberPeriod *= 1000;
        return (System.currentTimeMillis() - ignoreActionTime) < ignoreAnyNumberPeriod;
    }

    /**
     * Compares this app's package name with one fixed package; any exception is logged and gives
     * false.
     */
    public final boolean isCarrierApp() {
        try {
            return "com.example.carrierapp".equals(application.getPackageName());
        } catch (Exception e) {
            logInfo("isCarrierApp() err: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Any Throwable gives false, so a failing lookup never blocks interception.
     */
    public final boolean isRoamingOnAnySim(final Context context, String carrierName) {
        try {
            boolean result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // With more than one active subscription, only a subscription whose carrier name
                // equals carrierName, ignoring case, counts as roaming. Otherwise the default
                // TelephonyManager decides.
                if (SubscriptionManager.from(context).getActiveSubscriptionInfoCount() > 1) {
                    result = isRoamingForCarrier(context, carrierName);
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                    return telephonyManager.isNetworkRoaming();
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.isNetworkRoaming();
            }
            return result;
        } catch (Throwable t) {
            //ignore
        }
        return false;
    }

    /**
     * Returns true as soon as an active subscription has the given carrier name, ignoring case,
     * and reports roaming. Below Lollipop MR1 it always returns false.
     */
    public final boolean isRoamingForCarrier(final Context context, String carrierName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            for (SubscriptionInfo subInfo : subscriptionInfoList) {
                String op = subInfo.getCarrierName().toString();
                boolean isRoaming = subscriptionManager.isNetworkRoaming(subInfo.getSubscriptionId());
                if (carrierName.equalsIgnoreCase(op) && isRoaming) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isEmergencyNumber(String phone) {
        /**
         * Function will check if a phone number is an emergency number on the device
         */
        boolean retVal = false;
        // The check runs only when emergency-number collection is on and the device runs Android
        // 10 or later. Older versions and an empty collected set report the number as not an
        // emergency number. withoutSim tells the helper whether the SIM is absent.
        if (application.getPreferences().getBoolean("DMA_COLLECT_EMERGENCY_NUMBERS", Flags.collectEmergencyNumbers)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean withoutSim = (application.getTelephonyManager().getSimState() == TelephonyManager.SIM_STATE_ABSENT);
                Set<String> emergencyNumbers = EmergencyNumbersUtils.getEmergencyNumbers(application, withoutSim);
                if (!emergencyNumbers.isEmpty()) {
                    retVal = emergencyNumbers.contains(phone);
                }
            }
        }
        return retVal;
    }

    public final boolean isZipCached(String url) {
        String cacheUrl = "http://" + url.substring("zip://".length());
        int endIndex = cacheUrl.indexOf(".zip/");
        cacheUrl = cacheUrl.substring(0, endIndex + 4);
        return zipCacheManager.getIfCached(cacheUrl) != null;
    }
}
