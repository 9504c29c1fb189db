/*
 * Serves as a base Android service that attaches itself to the BaseApplication found by
 * InjectingRef, injects itself into it and starts it as soon as the base context arrives. Later
 * work goes through getDMAApplication, which returns the cached application or retries the lookup,
 * and throws IllegalStateAppNull when none is found. Each wrapper catches that exception and
 * either logs through the static BaseApplication.e or prints a stack trace, so callers never see
 * it. Log helpers prefix the text with "@" and the service name, so name "sync" and text "boom"
 * give "@sync boom". Creation and destruction are announced through debugBroadcast with the
 * class's simple name.
 */
package org.fenberex.dialmyapp.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public class AppAwareService extends Service {

    /**
     * Thrown by getDMAApplication when no application can be found.
     */
    public static class IllegalStateAppNull extends Exception {
    }

    public static final String ON_SERVICE_CREATE = "OnServiceCreate";
    public static final String ON_SERVICE_DESTROY = "OnServiceDestroy";
    /**
     * Label placed after "@" in every message the log helpers build; fixed by the constructor.
     */
    public final String name;
    /**
     * Cached application; set in attachBaseContext or lazily by getDMAApplication, and null while
     * no lookup has succeeded.
     */
    private BaseApplication application;

    public AppAwareService(final String name) {
        super();
        this.name = name;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Lookup, injection and startup failures are only logged, so attaching the context still
        // completes. If the lookup returned null, inject throws, the field stays null and later
        // calls retry through getDMAApplication.
        try {
            application = InjectingRef.getApplicationInstance(base);
            application.inject(this);
            // Runs after inject, so the service's injected members are set before startup is
            // called.
            application.startup();
        } catch (Throwable e)  {
            BaseApplication.e("cannot init app:" + e);
        }
    }

    public void d(final Throwable throwable) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, throwable.getMessage()), throwable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    public void e(final Throwable throwable) {
        try {
            getDMAApplication().e(String.format("@%s %s", name, throwable.getMessage()), throwable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    public void execute(final Runnable runnable) {
        try {
            getDMAApplication().execute(runnable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    /**
     * Does not run the task on the delay timer: after the delay it hands the task to execute,
     * looking the application up again at that moment. If no application is found when scheduling,
     * only a stack trace is printed and the task is dropped.
     */
    public final void executeDelayed(final Runnable task, final long delay, final TimeUnit unit) {
        try {
            getDMAApplication().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDMAApplication().execute(task);
                    } catch (IllegalStateAppNull e) {
                        // Inside the anonymous Runnable, this.getClass() names the Runnable's
                        // class, not the service.
                        BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
                    }
                }
            }, delay, unit);
        } catch (IllegalStateAppNull e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached application at once; otherwise it repeats the lookup with the base
     * context, so a failed first lookup can still succeed later.
     */
    public BaseApplication getDMAApplication() throws IllegalStateAppNull {
        if (application != null) {
            return application;
        }

        // Every throwable here, including the IllegalStateAppNull thrown by the null check, is
        // swallowed by the catch, so all failures leave through the final throw.
        try {
            BaseApplication application = InjectingRef.getApplicationInstance(getBaseContext());
            // Stored before the null check; a null result leaves the cache empty, so the next call
            // tries again.
            this.application = application;

            if (null == application)
                throw new IllegalStateAppNull();

            return application;
        } catch (Throwable t) {
            // any failure ends in the exception below
        }
        throw new IllegalStateAppNull();
    }

    /**
     * The i and w helpers call BaseApplication statically and never touch the application
     * instance, so they log even when none exists.
     */
    public void i(final Throwable throwable) {
        BaseApplication.i(String.format("@%s %s", name, throwable.getMessage()), throwable);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // No binding: clients can only start this service.
        return null;
    }

    @Override
    public void onCreate() {
        try {
            // Broadcasts before super.onCreate, while onDestroy broadcasts after super.onDestroy.
            getDMAApplication().debugBroadcast(ON_SERVICE_CREATE, "service",  this.getClass().getSimpleName());
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getDMAApplication().debugBroadcast(ON_SERVICE_DESTROY, "service", this.getClass().getSimpleName());
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    /**
     * Without an application the runnable never runs; only a stack trace is printed.
     */
    public void runOnUiThread(final Runnable runnable) {
        try {
            getDMAApplication().runOnUiThread(runnable);
        } catch (IllegalStateAppNull e) {
            e.printStackTrace();
        }
    }

    public void runOnUiThreadDelayed(final Runnable runnable, final long delay, final TimeUnit unit) {
        try {
            getDMAApplication().runOnUiThreadDelayed(runnable, delay, unit);
        } catch (IllegalStateAppNull e) {
            e.printStackTrace();
        }
    }

    public void v(final Throwable throwable) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, throwable.getMessage()), throwable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    public void w(final Throwable throwable) {
        BaseApplication.w(String.format("@%s %s", name, throwable.getMessage()), throwable);
    }

    public void i(final String format) {
        BaseApplication.i(String.format("@%s %s", name, format));
    }

    public void w(final String format) {
        BaseApplication.w(String.format("@%s %s", name, format));
    }

    public void d(final String format) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, format));
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    /**
     * The lookup only checks that an application exists; the message itself goes to the static
     * BaseApplication.e. Without an application the message is lost and only the stack trace is
     * printed.
     */
    public void e(final String format) {
        try {
            getDMAApplication();
            BaseApplication.e(String.format("@%s %s", name, format));
        } catch (IllegalStateAppNull e) {
            e.printStackTrace();
        }
    }

    public void i(final String format, final Throwable throwable) {
        BaseApplication.i(String.format("@%s %s", name, format), throwable);
    }

    public void v(final String format) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, format));
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    public void v(final String format, final Throwable throwable) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, format), throwable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    public void w(final String format, final Throwable throwable) {
        BaseApplication.w(String.format("@%s %s", name, format), throwable);
    }

    public void d(final String format, final Throwable throwable) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, format), throwable);
        } catch (IllegalStateAppNull e) {
            BaseApplication.e("App is null in service:" + this.getClass() +  " trace: " + e.toString());
        }
    }

    public void e(final String format, final Throwable throwable) {
        try {
            getDMAApplication().e(String.format("@%s %s", name, format), throwable);
        } catch (IllegalStateAppNull e) {
            e.printStackTrace();
        }
    }

}
