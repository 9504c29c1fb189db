/*
 * Subsystem that forwards an intent's phone_number extra, with its owning application, to
 * IntercommunicationHelper.sendCallInterceptionEvent. handleIntent returns at once and the send
 * runs later on the main looper, whatever thread delivered the intent; an exception there is only
 * logged.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.fenberex.dialmyapp.util.IntercommunicationHelper;

public class IntercommunicationWorkHelper extends Subsystem {

    public IntercommunicationWorkHelper(Context context, String tag) {
        super(context, tag);
    }

    public IntercommunicationWorkHelper(Context context) {
        super(context, "IntercommunicationWorkHelper");
    }

    @Override
    public void handleIntent(final Intent intent) {
        BaseApplication.i("IntercommunicationWorkHelper in handleIntent");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    // getStringExtra yields null when the extra is absent, and that null is passed
                    // on as is.
                    IntercommunicationHelper.sendCallInterceptionEvent(application,  intent.getStringExtra("phone_number"));
                    BaseApplication.i("IntercommunicationWorkHelper finish");
                } catch (Exception e) {
                    BaseApplication.i("IntercommunicationWorkHelper: " + e.getLocalizedMessage());
                }
            }
        });
    }

}
