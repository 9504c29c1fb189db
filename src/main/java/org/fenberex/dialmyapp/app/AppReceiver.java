/*
 * Passes system broadcasts to the application's ReceivingManager, either inside onReceive or later
 * through WakeUpServiceJob, with the path chosen from two default shared preferences. handleIntent
 * drops the intent when the controller reports the stopped state, when intercepting is off, or
 * when no application instance exists. It catches and logs any failure.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import lib.sdk.core.actions.ReceiverActions;
import lib.sdk.core.config.DefaultSettings;

import org.fenberex.dialmyapp.api.DMAController;

public final class AppReceiver extends BroadcastReceiver {

    public AppReceiver() {
        super();
    }


    /**
     * Builds a one-line log dump such as "action: A data: null extras: k=v "; a null intent or any
     * error reading the extras gives "".
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("action: ").append(intent.getAction());
            sb.append(" data: ").append(intent.getDataString());
            sb.append(" extras: ");
            if (null != intent.getExtras()) {
                for (final String k : intent.getExtras().keySet()) {
                    sb.append(k).append("=").append(intent.getExtras().get(k)).append(" ");
                }
            }
            return sb.toString();
        } catch(Throwable t){
            BaseApplication.i("catch in intentToString" + t);
        }
        return "";
    }

    /**
     * Public so workers can replay an intent through the same checks. Because of the check order,
     * a stopped or non-intercepting state returns before the application is looked up.
     */
    public final void handleIntent(Context context, Intent intent) {
        try {
            BaseApplication.i("@AppReceiver action: " + intent.getAction() + " intent:" + intentToString(intent));

            if (DMAController.getStoppedState(context)) {
                return;
            }

            if (!DMAController.getStoredInterceptingState(context)) {
                return;
            }

            BaseApplication application = InjectingRef.getApplicationInstance(context);
            if (application == null)
                return;

            // Both branches dispatch the same way; membership in the connectivity set only adds a
            // log line.
            if (ReceiverActions.connectivityActions.contains(intent.getAction())) {
                BaseApplication.i("@AppReceiver action is processed. ALWAYS_HANDLING_ACTIONS");
                application.get(ReceivingManager.class).dispatchIntent(this, intent);
            } else {
                application.get(ReceivingManager.class).dispatchIntent(this, intent);
            }
        }catch(Throwable t){
            BaseApplication.i("catch in AppReceiver" + t);
        }
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // With the job preference off, every intent is handled inline.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_receiver", DefaultSettings.defaultUseJobForReceiver)) {
            handleIntent(context, intent);
            return;
        }
        // Otherwise NEW_OUTGOING_CALL, compared ignoring case, is still handled inline when its
        // own job preference is off; all other actions go to a job.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dma_use_job_for_new_outgoing_call", DefaultSettings.defaultUseJobForNewOutgoingCall)
                && "android.intent.action.NEW_OUTGOING_CALL".equalsIgnoreCase(intent.getAction())) {
            BaseApplication.i("executing action="+ intent.getAction()+"synchronously");
            handleIntent(context, intent);
            BaseApplication.i("finish executing action="+ intent.getAction()+"synchronously");
            return;
        }
        // The work name is the action plus the current milliseconds. For example, action "A" at
        // 1234 gives "A1234", so repeats of one action get separate names unless they land in the
        // same millisecond.
        WakeUpServiceJob.scheduleIntentWork(intent.getAction() + System.currentTimeMillis(), intent, context, false);
    }
}
