package org.fenberex.dialmyapp.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.call.PhoneNumberFormatter;
import app.config.Flags;
import app.net.response.JsonResponseHandler;
import net.request.HttpMethod;
import net.request.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class PhoneNumberDetectionManager extends ValueReportingSubsystem {
    /**
     * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final Long DETECTION_INTERVAL = 24 * 60 * 60 * 1000L;
    public PhoneUtils phoneUtils;
    public volatile long lastSendTime = 0;
    public String pendingNumber = null;

    public PhoneNumberDetectionManager(Context context) {
        super(context, "PhoneNumberDetectionManager", "");
        //init custom phone number at first time
        final String detectedNumber = validateMsisdn(application, getSimCardPhoneNumber());
        if (TextUtils.isEmpty(customPhoneNumber)) {
            customPhoneNumber = detectedNumber;
        }
        // Defaults to 20 seconds, and the value is read once per construction.
        int delay = application.getPreferences().getInt("DMA_LINE_NUMBER_DETECTION_DELAY_PNDM", 20);
        // Runs only with privacy consent. It fires only when the saved number failed validation
        // while customPhoneNumber is non-empty by now, for example after setCustomPhoneNumber ran
        // during the delay, and it writes that value back as the saved number.
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
                boolean sendPrivateInfo = defaultSharedPreferences.getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, Flags.DEFAULT_SEND_PRIVATE_INFO);
                if (!sendPrivateInfo) {
                    BaseApplication.info("Do not send phone number as user is not accepted privacy policy");
                } else {
                    if (TextUtils.isEmpty(detectedNumber)) {
                        if (!TextUtils.isEmpty(getCustomPhoneNumber(PhoneNumberDetectionManager.this))) {
                            storeCustomPhoneNumber(PhoneNumberDetectionManager.this, getCustomPhoneNumber(PhoneNumberDetectionManager.this));
                        }
                    }
                }
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Get Sim Card Phone Number
     */
    public final String getSimCardPhoneNumber() {
        // The number lives as the single entry of a map, so this returns null when nothing has
        // been saved.
        Map<String, String> simCardPhoneNumberMap = new PreferencesHolder(application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE)).loadMap("DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY");
        return simCardPhoneNumberMap.containsKey("NOT_DETECTED_SIM_CARD") ?
                simCardPhoneNumberMap.get("NOT_DETECTED_SIM_CARD") : null;
    }

    public final boolean isMobileDataEnabled() {
        // From API 17 the setting is read from Settings.Global, and before that from
        // Settings.Secure. A missing setting counts as enabled because the default is 1.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Settings.Global.getInt(application.getContentResolver(), "mobile_data", 1) == 1
                : Settings.Secure.getInt(application.getContentResolver(), "mobile_data", 1) == 1;
    }

    public final void saveSimCardPhoneNumber(String simCardPhoneNumber) {
        PreferencesHolder preferencesHolder = new PreferencesHolder(application.getSharedPreferences("PhoneManager", Context.MODE_PRIVATE));
        Map<String, String> data = preferencesHolder.loadMap("DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY");

        // Overwrites the single entry and keeps any other keys in the map.
        data.put("NOT_DETECTED_SIM_CARD", simCardPhoneNumber);
        preferencesHolder.saveMap("DMA_SIM_CARD_PHONE_NUMBER_MAP_KEY", data);
    }

    public static String validateMsisdn(BaseApplication application, String simCardPhoneNumber) {
        BaseApplication.info("validateMSISDN : " + simCardPhoneNumber);
        try {
            if (TextUtils.isEmpty(simCardPhoneNumber)) return null;
            int minLength = application.getPreferences().getInt("DMA_MIN_MSISDN_LENGTH_PNDM", 5);
            int maxLength = application.getPreferences().getInt("DMA_MAX_MSISDN_LENGTH_PNDM", 15);
            // Both bounds are exclusive and are checked before symbols are stripped. With the
            // defaults 5 and 15, only 6 to 14 characters pass, so "+52 55 1234 5678" (16 chars, 12
            // digits) is rejected.
            if (simCardPhoneNumber.length() <= minLength || simCardPhoneNumber.length() >= maxLength) {
                return null;
            }
            BaseApplication.info("validateMSISDN length OK " + simCardPhoneNumber);

            //remove all symbols
            String digitsOnly = simCardPhoneNumber.replaceAll("[^0-9]", "");
            BaseApplication.info("validateMSISDN only numbers " + simCardPhoneNumber);

            if (TextUtils.isEmpty(digitsOnly)) return null;
            BaseApplication.info("validatedMSISDN " + digitsOnly);
            return digitsOnly;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCustomPhoneNumber(PhoneNumberDetectionManager manager) {
        return manager.customPhoneNumber;
    }

    public static void storeCustomPhoneNumber(PhoneNumberDetectionManager manager, String phone) {
        manager.saveSimCardPhoneNumber(phone);
    }

    public static NetConnection getNetConnection(PhoneNumberDetectionManager manager) {
        return manager.netConnection;
    }

    /**
     * These three helpers all do the same reportValue. Separate names only let each call site
     * state which failure it is reporting.
     */
    public static void reportEmptyMsisdn(PhoneNumberDetectionManager manager, String phone, long time) {
        manager.reportValue(phone, time);
    }

    public static void reportNullResponse(PhoneNumberDetectionManager manager, String phone, long time) {
        manager.reportValue(phone, time);
    }

    public static void reportParseError(PhoneNumberDetectionManager manager, String phone, long time) {
        manager.reportValue(phone, time);
    }

    public void retrieveTelcelPhoneNumber() {
        BaseApplication.info("retrieveTelcelPhoneNumber");
        String simOperatorName = telephonyManager.getSimOperatorName();
        String simCountryIso = telephonyManager.getSimCountryIso();
        // Any other SIM operator or country returns without reporting anything.
        if (!(simOperatorName.equalsIgnoreCase("telcel") && "MX".equalsIgnoreCase(simCountryIso))) {
            return;
        }
        // Reports an empty value right away so this cycle still records an attempt without any
        // network call.
        if (!isMobileDataEnabled()) {
            reportValue("", System.currentTimeMillis());
            return;
        }
        // The request runs on its own Actor, so doSend returns before any result exists.
        Actor actor = new Actor(application, "Actor@getTelcelPhone");
        actor.execute(new Runnable() {
            @Override
            public void run() {
                URI server;
                try {
                    String noCache = "";
                    // Appends the current time in ms as "q" so each request URL differs.
                    if (application.getPreferences().getBoolean("DMA_PHONE_NUMBER_DETECTION_URL_USE_UNIQUE_QUERY", false)) {
                        noCache = "?q=" + System.currentTimeMillis();
                    }
                    server = new URI(application.getPreferences().getString("DMA_PHONE_NUMBER_DETECTION_URL", "http://api-mx.sampleapp.example/msisdn/header") + noCache);
                } catch (URISyntaxException e) {
                    logError("Failed to parse URI of telcel", e);
                    server = null;
                }

                Request req = new Request(HttpMethod.GET, server);
                req.setResponseHandler(new JsonResponseHandler());

                // The cast relies on JsonResponseHandler producing a JSONObject.
                JSONObject msisdn = (JSONObject) getNetConnection(PhoneNumberDetectionManager.this).execute(req).getBody();
                try {
                    if (msisdn != null) {
                        // getString throws JSONException when the key is absent, so that case goes
                        // to the parse-error branch.
                        String phoneNumber = msisdn.getString("msisdn");

                        if (!TextUtils.isEmpty(phoneNumber)) {
                            logInfo("found telcel number:" + phoneNumber);
                            // Validation can return null. Storing null leaves customPhoneNumber
                            // empty, so a later doSend tries again.
                            phoneNumber = validateMsisdn(application, phoneNumber);
                            setCustomPhoneNumber(phoneNumber);
                        } else {
                            GAManager.sendEvent(application, "empty_msisdn_error", server.toString());
                            reportEmptyMsisdn(PhoneNumberDetectionManager.this, "", System.currentTimeMillis());
                        }
                    } else {
                        GAManager.sendEvent(application, "response_null", server.toString());
                        reportNullResponse(PhoneNumberDetectionManager.this, "", System.currentTimeMillis());
                    }
                } catch (JSONException e) {
                    GAManager.sendEvent(application, "json_parse_error", server.toString());
                    reportParseError(PhoneNumberDetectionManager.this, "", System.currentTimeMillis());
                    logError("Failed to parse response from telcel", e);
                }
            }
        });
    }

    public volatile String customPhoneNumber;

    public void setCustomPhoneNumber(String customPhoneNumber) {
        logInfo("setting custom phoneNumber=" + customPhoneNumber);
        this.customPhoneNumber = customPhoneNumber;
        // Persisting the number lets the constructor pick it up again on the next start.
        saveSimCardPhoneNumber(customPhoneNumber);
    }

    @Override
    public synchronized boolean doSend(Object dataObject) throws Exception {
        // Always returns false, because the outcome arrives later through setCustomPhoneNumber or
        // reportValue. No lookup is made once a number is known, and retries are limited to one
        // per 60 s.
        if (!TextUtils.isEmpty(customPhoneNumber)) return false;
        if (System.currentTimeMillis() - lastSendTime < 60 * 1000) return false; // already tried less then minute ago
        lastSendTime = System.currentTimeMillis();

        retrieveTelcelPhoneNumber();
        return false;
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return DETECTION_INTERVAL;
    }

    @Override
    public Object wantToSend() {
        // A null result means nothing to send this cycle.
        if (!checkNetConnection()) {
            return null;
        }
        if (!TextUtils.isEmpty(customPhoneNumber)) return null;

        String simOperatorName = telephonyManager.getSimOperatorName();
        String simCountryIso = telephonyManager.getSimCountryIso();
        if (!(simOperatorName.equalsIgnoreCase("telcel") && "MX".equalsIgnoreCase(simCountryIso))) {
            return null;
        }
        // The lookup is only attempted over mobile data, so with data off, no network, or Wi-Fi,
        // the cycle is skipped instead of reported.
        if(!isMobileDataEnabled()||!networkManager.ifNetworkAvailable()){
            skipReport();
            return null;
        }
        if (networkManager.ifOnWifi()) {
            skipReport();
            return null;
        }

        return "getTelcelPhone";
    }

    synchronized public JSONObject addPhoneNumberExtras(JSONObject json) {
        try {
            //here will be add phone number as linenumber
            json.putOpt("linenumber", getOwnPhoneNumber());
            // miTelcelPhone is sent only when the feature flag is on
            if (preferences.getBoolean("DMA_SEND_EXTRA_MITELCEL_PHONE", Flags.DEFAULT_SEND_EXTRA_MITELCEL_PHONE)) {
                String formattedUserPhone = getFormattedUserPhone();
                if (!TextUtils.isEmpty(formattedUserPhone)) {
                    json.putOpt("miTelcelPhone", formattedUserPhone);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Format the user phone number stored in preferences
     *
     * @return formatted number, or null if there is none or it already starts with "+"
     */
    synchronized public String getFormattedUserPhone() {
        // Returns null for an empty value and for one already starting with "+". Otherwise it is
        // parsed with the detected country.
        String miTelcelPhoneNumber = preferences.getString("USER_PHONE");
        String formattedPhone = null;
        if (!TextUtils.isEmpty(miTelcelPhoneNumber) && !miTelcelPhoneNumber.startsWith("+")) {
            String country = phoneUtils.getCountryIsoCode(false);
            formattedPhone = PhoneNumberFormatter.parseNumber(miTelcelPhoneNumber, country);
            logInfo("miTelcelPhoneNumber=" + miTelcelPhoneNumber + " formatted phone=" + formattedPhone);
        }
        return formattedPhone;
    }

    /**
     * The source order is customPhoneNumber, then the saved number, then the referrer number. If
     * all are empty and web discovery is configured, it returns "" and starts a lookup through
     * tryReport. A number without "+" is parsed with the detected country.
     */
    synchronized public String getOwnPhoneNumber() {
        String phone = "";

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        boolean sendPrivateInfo = defaultSharedPreferences.getBoolean(RequestSendPrivateInfoHelper.DMA_SEND_PRIVATE_INFO, Flags.DEFAULT_SEND_PRIVATE_INFO);
        if (!sendPrivateInfo) {
            BaseApplication.info("Do not send phone number as user is not accepted privacy policy");
            return "";
        }

        // Local copy so the volatile field is read once.
        String customPhoneNumber = this.customPhoneNumber;
        if (!TextUtils.isEmpty(customPhoneNumber)) {
            customPhoneNumber = validateMsisdn(application, customPhoneNumber);
            phone = customPhoneNumber;
        }
        if (TextUtils.isEmpty(phone)) {
            phone = validateMsisdn(application, getSimCardPhoneNumber());
        }
        if (TextUtils.isEmpty(phone)) { // workaround if no sim card inserted
            phone = application.getPreferences().getString("dma_referrer_phonenumber", "");
        }

        //special case : web number discovery
        if (TextUtils.isEmpty(phone) && application.getConfiguration().shouldDiscoverTelcelPhoneNumberOverWebPage()) {
            tryReport();
            logInfo("ownPhoneNumber=");

            logInfo("trying to get phonenumber from web");
            return "";
        }

        // Validated numbers are digits only, so they always take this branch. Only the referrer
        // value may already carry "+".
        if (!TextUtils.isEmpty(phone) && !phone.startsWith("+")) {
            //try autodetect user contry
            String country = phoneUtils.getCountryIsoCode(false);
            String formattedPhone = PhoneNumberFormatter.parseNumber(phone, country);
            logInfo("ownPhoneNumber=" + phone + " formatted phone=" + formattedPhone);
            return formattedPhone;
        }
        logInfo("ownPhoneNumber=" + phone);

        return phone;
    }

}
