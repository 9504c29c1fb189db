/*
 * Reports a push registration id to the server as a periodic value-reporting subsystem, and routes
 * incoming JSON messages to other subsystems by name. reportNow, handleIntent and reportLater all
 * end in the base class's tryReport. reportLater first clears the saved data and then schedules
 * the report after the given number of seconds. On a non-null response, doSend saves the id with
 * the send time and schedules the next update. Push setup depends on the configuration's
 * canRegisterPush, and with the default configuration configure does nothing.
 */
package org.fenberex.dialmyapp.messages;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import net.request.HttpMethod;
import net.request.Request;

import app.net.response.RawStringResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.util.AppUtils;

public class GCMManager extends ValueReportingSubsystem {
    /**
     * This is the default gap between reports, 23 hours, so one day minus one hour.
     */
    public static final Long REPORT_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(23);

    public GCMManager(final Context context) {
        super(context, "GCMManager", "");
    }

    public static void reportNow(final GCMManager gcm) {
        gcm.tryReport();
    }

    @Override
    public void configure() {
        if (!application.getConfiguration().canRegisterPush())
            return;

        // Checks Play Services availability 10 seconds after configure runs, not at once.
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.isGooglePlayServicesAvailable(application);
            }
        }, 10, TimeUnit.SECONDS);
    }

    @Override
    public Object wantToSend() {
        if (!application.getConfiguration().canRegisterPush())
            return null;

        return null;
    }

    @Override
    public boolean doSend(final Object what) {
        // The caller must pass a non-null value, or toString throws NullPointerException.
        final String registrationId = what.toString();
        // The time is taken before the network call, so the saved time marks when the attempt
        // began.
        final long curTime = System.currentTimeMillis();
        logInfo("Trying send registration update KEY_DEVICE_ID=" + application.getDmaDeviceId());

        final Request request = new Request(HttpMethod.POST, "/phone.client");
        request.setBody("");
        request.setUseCache(true);
        request.addQueryParam("action", "register");
        request.addQueryParam("registrationId", registrationId);
        request.addQueryParam("deviceId", application.getDmaDeviceId());
        request.setResponseHandler(new RawStringResponseHandler());

        // The cast relies on the RawStringResponseHandler set above producing a String, and a null
        // result is treated as a failed send.
        final String s = (String) netConnection.executeSync(request).getResult();
        if (s != null) {
            saveDataAndScheduleUpdate(registrationId, curTime);
            return true;
        } else {
            application.debugBroadcast("errorSendGCMRegId", "message", "");
            return false;
        }
    }

    @Override
    public void clearSavedData() {
        super.clearSavedData();
        // Besides the base data, wipes the stored REGISTRATION_ID by writing an empty string.
        preferences.putString("REGISTRATION_ID", "");
    }

    @Override
    public void handleIntent(final Intent intent) {
        tryReport();
    }

    @Override
    public Long getDefaultUpdateInterval() {
        return REPORT_INTERVAL_MILLIS;
    }

    public final void reportLater(final int secs) {
        logInfo("forceReportLater");
        // Saved data is cleared at once, before the delay starts, so it is gone even if the
        // delayed report never runs.
        clearSavedData();
        logInfo("forgetLastData executed");

        executeDelayed(new Runnable() {
            @Override
            public void run() {
                reportNow(GCMManager.this);
            }
        }, secs, TimeUnit.SECONDS);
    }

    public void dispatchMessage(final JSONObject json) {
        if (json == null)
            return;

        // A message with no "service" key goes to "MessageManager". A name with no registered
        // subsystem is dropped without notice.
        final String service = json.optString("service", "MessageManager");
        final Subsystem subsystem = application.subsystemsByName.get(service);
        if (subsystem != null) {
            // onMessage is handed to execute instead of being called on the caller's thread.
            execute(new Runnable() {
                @Override
                public void run() {
                    subsystem.onMessage(json);
                }
            });
        }
    }

    public void dispatchMessages(final JSONArray messages) {
        if (messages == null)
            return;

        // An empty array dispatches nothing, and entries that are not JSON objects come back null
        // from optJSONObject, which dispatchMessage ignores.
        for (int i = 0; i != messages.length(); i++)
            dispatchMessage(messages.optJSONObject(i));
    }
}
