/*
 * Connects the Play services SMS Retriever API to a single typed callback. startSMSRetriever
 * checks that the device has telephony and a SIM, stores the callback in a static field, and then
 * asks the retriever client to begin listening. When the system broadcasts a retrieved message or
 * a timeout, onReceive passes the text or an error to whichever callback was stored last. The
 * static field is the only state shared between the start call and the receiver, so each later
 * start replaces the earlier listener.
 */
package org.fenberex.dialmyapp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.fenberex.dialmyapp.util.ITypedCallback;

public class DMASMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared by every receiver instance and by the start method. It stays null until
     * startSMSRetriever passes both device checks, and each later successful start overwrites it.
     */
    private static ITypedCallback<String> smsCallback = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // A missing extras bundle or status extra throws here, and the catch below reports
                // it as error -3.
                int status = ((Status) extras.get(SmsRetriever.EXTRA_STATUS)).getStatusCode();
                // Status codes other than SUCCESS and TIMEOUT are ignored, and the callback is not
                // notified.
                switch (status) {
                    case CommonStatusCodes.SUCCESS:
                        String smsMessage = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        if (null != smsCallback)
                            smsCallback.onSucceed(smsMessage);

                        break;
                    case CommonStatusCodes.TIMEOUT:
                        if (null != smsCallback)
                            smsCallback.onError(-2,"SMSRetriever timeout");

                        break;
                }
            }
        } catch (Exception e){
            // Any exception thrown while reading the broadcast becomes error -3 instead of
            // escaping onReceive.
            if (null != smsCallback)
                smsCallback.onError(-3, "SMSRetriever err: " + e.getLocalizedMessage());
        }
    }

    public static void startSMSRetriever(Context context, ITypedCallback<String> callback) {
        // Early failures go to the callback passed in, not the stored one, and smsCallback is left
        // as it was.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
            callback.onError(DmaVerificationBySmsProvider.ERROR_HAS_NO_FEATURE_TELEPHONY, "Has no feature telephony. Skip start SMSRetriever");
            return;
        }

        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            callback.onError(DmaVerificationBySmsProvider.ERROR_SIM_STATE_ABSENT, "Sim state absent. Skip start SMSRetriever");
            return;
        }

        // Stored before the task starts so that the failure listener and later broadcasts both
        // reach this callback.
        smsCallback = callback;
        Task<Void> task = SmsRetriever
                .getClient(context)
                .startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // the SMS itself arrives later through onReceive
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Reads the static field when the failure happens, so if another start has
                // replaced it, the newer callback receives the -1.
                if (null != smsCallback)
                    smsCallback.onError(-1,"Cannot start SMSRetriever");

            }
        });
    }
}
