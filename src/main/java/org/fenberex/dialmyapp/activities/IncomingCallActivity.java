/*
 * Shows the incoming-call screen over the lock screen: the window flags show it while locked,
 * dismiss the keyguard and turn the screen on. A full wake lock keeps the screen awake while the
 * activity is visible. refreshPage copies the caller number and an optional profile JSON from the
 * intent extras into shared props before the parent refresh.
 */
package org.fenberex.dialmyapp.activities;

import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.PowerUtils;

public class IncomingCallActivity extends LucyAwareActivity {
    public PowerManager.WakeLock wakeLock;
    public PowerUtils powerUtils = PowerUtils.getInstance();

    @Override
    public void refreshPage() {
        Bundle extras = this.getIntent().getExtras();

        // If the intent has no extras, getString throws; the exception is caught and logged, and
        // the parent refresh does not run.
        try {
            String tel = extras.getString("contact_point");

            sharedProps.setSharedProp("incomingNumber", tel);

            String profile = extras.getString("profile json");
            if(profile != null){
                sharedProps.setSharedProp("profile", profile);
            }

            super.refreshPage();
        } catch (Exception e) {
            BaseApplication.logError("exception " + e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Created before super.onCreate, so it exists by onStart, which acquires it; onStop
        // releases it only if it is held.
        wakeLock = powerUtils.acquireWakeLock(this, PowerManager.FULL_WAKE_LOCK, "Lucy.me iterception screen lock");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        wakeLock.acquire();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(wakeLock.isHeld())
            wakeLock.release();
    }
}
