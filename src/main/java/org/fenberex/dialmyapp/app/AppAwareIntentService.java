/*
 * Base service that runs each start command on an Actor created when the base context is attached.
 * It logs every start, catches and logs any Throwable from handleCommand, and returns
 * START_NOT_STICKY.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import org.fenberex.dialmyapp.util.Actor;

public abstract class AppAwareIntentService extends AppAwareService {

    public Actor actor;


    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // The Actor is built here, after super.attachBaseContext, so it exists before the first
        // onStartCommand.
        actor = new Actor(this, "Actor@" + this.name);
    }


    public abstract void handleCommand(Intent intent, int startId);

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {

        i(String.valueOf(startId) + ' ' + getClass().getSimpleName() + ".onStartCommand " + intent.toString());

        // handleCommand runs on the Actor, not in onStartCommand, so onStartCommand returns
        // without waiting for it.
        actor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleCommand(intent, startId);
                } catch (Throwable e) {
                    e(e);
                }
            }

            public String toString() {
                return super.toString() + " -> " + AppAwareIntentService.this.getClass().getName();
            }
        });

        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    protected AppAwareIntentService() {
        super(null);
    }
}
