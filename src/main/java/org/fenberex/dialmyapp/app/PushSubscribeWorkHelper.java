/*
 * Subsystem that, when handed an intent, re-submits the current push token: it fetches the token
 * from FcmHandler and, if one exists, passes it to FcmHandler.onTokenReceived.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.fenberex.dialmyapp.messages.fcm.FcmHandler;

public class PushSubscribeWorkHelper extends Subsystem {

    public PushSubscribeWorkHelper(Context application) {
        super(application, "PushSubscribeWorkHelper");
    }

    @Override
    public void handleIntent(Intent intent) {
        BaseApplication.logInfo("PushSubscribeWorkHelper in handleIntent");

        // The work is posted to the main looper, so handleIntent returns at once and the token
        // calls run later on the main thread; exceptions there are only logged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = FcmHandler.getToken(application);
                    if (!TextUtils.isEmpty(token)) {
                        FcmHandler.onTokenReceived(application, token, null, null);
                    }
                    BaseApplication.logInfo("PushSubscribeWorkHelper finish");
                }
                catch (Exception e) {
                    BaseApplication.logInfo("PushSubscribeWorkHelper: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Lets a caller register this helper under a subsystem name other than the default.
     */
    public PushSubscribeWorkHelper(Context application, String name) {
        super(application, name);
    }
}
