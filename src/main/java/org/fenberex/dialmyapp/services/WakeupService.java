package org.fenberex.dialmyapp.services;

import android.content.Intent;

import org.fenberex.dialmyapp.app.AppAwareIntentService;
import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Target of the alarms set by BaseApplication.scheduleWakeup: hands the intent to the subsystem
 * named by its action.
 */
public class WakeupService extends AppAwareIntentService {

    public WakeupService() {
        super();
    }

    @Override
    public void handleCommand(final Intent intent, final int startId) {
        try {
            final Subsystem subsystem = intent == null ? null
                    : getDMAApplication().subsystemsByName.get(intent.getAction());
            if (subsystem != null) {
                subsystem.handleIntent(intent);
            } else {
                w("no subsystem for " + (intent == null ? null : intent.getAction()));
            }
        } catch (IllegalStateAppNull e) {
            e(e);
        } finally {
            stopSelf(startId);
        }
    }
}
