/*
 * Base for named app components. It has lifecycle hooks (configure, postConfigure, onStartup) that
 * only log, and an onMessage that logs any message as unexpected. It also has helpers that forward
 * broadcasts and wakeup scheduling to the application, passing this subsystem's name. A
 * "firstLaunch" flag is kept in the shared preferences. Subclasses that take intents override
 * handleIntent, and handleIntentAsync runs it through execute.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

public class Subsystem extends AppAware {
    public static final String FIRST_LAUNCH = "firstLaunch";

    /**
     * Field initializers run after the AppAware constructor returns, so this reads whatever
     * application value that constructor left.
     */
    public final PreferencesHolder preferences = application.preferences;

    public Subsystem(final Context context, final String name) {
        super(context, name);
    }

    /**
     * The base version rejects every intent, so a subclass that is sent intents must override it.
     * Otherwise handleIntentAsync throws inside its runnable.
     */
    public void handleIntent(final Intent intent) {
        throw new UnsupportedOperationException();
    }

    public void handleIntentAsync(final Intent intent) {
        execute(new Runnable() {
            public void run() {
                handleIntent(intent);
            }
        });
    }

    public void onStartup() {
        i("onStartup");
    }

    public void postConfigure() {
        i("postConfigure");
    }

    public void configure() {
        i("configure");
    }

    public void onMessage(final JSONObject message) {
        e("Unexpected Message:\t" + message.toString());
    }

    /**
     * Defaults to true when the key was never written, so it reports a first launch until
     * setFirstLaunch(false) is called.
     */
    public boolean isFirstLaunch() {
        return preferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(final boolean value) {
        preferences.putBoolean(FIRST_LAUNCH, value);
    }

    public void localBroadcast(final Intent intent) {
        application.localBroadcast(intent);
    }

    /**
     * The subsystem name is passed along, so the wakeup is keyed to this subsystem.
     */
    public void scheduleRepeatingWakeup(final long triggerAt, final long interval, final Bundle extra_data) {
        application.scheduleRepeatingWakeup(name, triggerAt, interval, extra_data);
    }

    public void debugBroadcast(final String... message) {
        application.debugBroadcast(message);
    }

    public void scheduleWakeupOnce(final long triggerAt, final Bundle extra_data) {
        application.scheduleWakeupOnce(name, triggerAt, extra_data);
    }

    public boolean checkIfNewWakeupSetup() {
      return false;
    }

}
