/*
 * Forwards broadcasts whose action matches intercommunicationAction, compared ignoring case, to
 * IntercommunicationHelper.processIntent. Any Throwable raised while doing so is caught and only
 * logged, so nothing escapes onReceive.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.fenberex.dialmyapp.util.IntercommunicationHelper;

public class PhoneUpdateReceiver extends BroadcastReceiver {
    public static String intercommunicationAction = "org.fenberex.dialmyapp.ACTION_INTERCOMMUNICATION";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            if(!TextUtils.isEmpty(action)) {
                // A non-empty action that does not match is dropped silently; the log below runs
                // only for a null or empty action.
                if (intercommunicationAction.equalsIgnoreCase(action)) IntercommunicationHelper.processIntent(context, intent);
            } else {
                BaseApplication.logInfo("PhoneUpdateReceiver: unknown onReceive action!");
            }
        }
        catch (Throwable e){
            BaseApplication.logInfo("Exception in PhoneUpdateReceiver: " + e);
        }
    }
}
