/*
 * Base for components that fetch the application through InjectingRef, inject themselves into it,
 * and then pass logging, task execution and activity starts on to it. Every log message is
 * prefixed with "@name ". Some levels go through the instance and others through BaseApplication's
 * static methods, but all of them use the same prefix.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.Injectable;

public class AppAware<T extends BaseApplication> implements
        Injectable {

    public final T application;

    /**
     * name is assigned before inject(this), so getName already returns the tag while injection
     * runs.
     */
    public AppAware(Context context, String tag) {
        name = tag;
        // Because of erasure the cast checks only for BaseApplication; a mismatch with T shows up
        // later, where the field is used as T.
        application = (T) InjectingRef.getApplicationInstance(context);
        application.inject(this);
    }

    @Override
    public void destroy() {
    }

    public void d(Throwable e) {
        application.d(String.format("@%s %s", name, e.getMessage()), e);
    }

    public void e(Throwable e) {
        application.e(String.format("@%s %s", name, e.getMessage()), e);
    }

    public void execute(Runnable command) {
        application.execute(command);
    }

    public void executeDelayed(final Runnable command, long delay, TimeUnit unit) {
        // Two hops: once the delay passes, the command is handed to application.execute, so it
        // runs on the same executor as execute() rather than wherever executeDelayed runs its
        // tasks.
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                application.execute(command);
            }
        }, delay, unit);
    }

    final public String name;

    @Override
    public String getName() {
        return name;
    }

    /** Same as i(String). */
    public void logInfo(String msg) {
        i(msg);
    }

    /** Same as e(String). */
    public void logError(String msg) {
        e(msg);
    }

    /** Same as e(Throwable). */
    public void logError(Throwable e) {
        e(e);
    }

    /** Same as e(String, Throwable). */
    public void logError(String msg, Throwable e) {
        e(msg, e);
    }

    public void i(Throwable e) {
        // i and w, in all their forms, and e(String) call BaseApplication's static methods, while
        // the other levels go through the application instance.
        BaseApplication.i(String.format("@%s %s", name, e.getMessage()), e);
    }

    public void runOnUiThread(Runnable action) {
        application.runOnUiThread(action);
    }

    public void runOnUiThreadDelayed(Runnable action, long delay, TimeUnit unit) {
        application.runOnUiThreadDelayed(action, delay, unit);
    }

    public void startActivity(Intent intent) {
        application.startActivity(intent);
    }

    public void v(Throwable e) {
        application.v(String.format("@%s %s", name, e.getMessage()), e);
    }

    public void w(Throwable e) {
        BaseApplication.w(String.format("@%s %s", name, e.getMessage()), e);
    }

    public void d(String msg) {
        application.d(String.format("@%s %s", name, msg));
    }

    public void e(String msg) {
        BaseApplication.e(String.format("@%s %s", name, msg));
    }

    public void i(String msg) {
        BaseApplication.i(String.format("@%s %s", name, msg));
    }

    public void startActivity(JSONObject jsonData) {
        application.startActivity(jsonData);
    }

    public void v(String msg) {
        application.v(String.format("@%s %s", name, msg));
    }

    public void w(String msg) {
        BaseApplication.w(String.format("@%s %s", name, msg));
    }

    public void d(String msg, Throwable e) {
        application.d(String.format("@%s %s", name, msg), e);
    }

    public void e(String msg, Throwable e) {
        application.e(String.format("@%s %s", name, msg), e);
    }

    public void i(String msg, Throwable e) {
        BaseApplication.i(String.format("@%s %s", name, msg), e);
    }

    public void v(String msg, Throwable e) {
        application.v(String.format("@%s %s", name, msg), e);
    }

    public void w(String msg, Throwable e) {
        BaseApplication.w(String.format("@%s %s", name, msg), e);
    }
}
