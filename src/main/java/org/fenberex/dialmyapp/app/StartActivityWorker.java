/*
 * Launches an activity from a serialized intent passed as input data and keeps trying for a short
 * while until the activity reports itself through an ActivityStarted EventBus event. doWork
 * registers for that event, starts the activity, posts a second launch at 1800 ms and a
 * restriction check at 2500 ms to a main-thread handler, and returns success at once. onEvent
 * removes every pending callback on that handler and unregisters, cancelling whatever has not yet
 * run. When no activity is started, doWork unregisters right away.
 */
package org.fenberex.dialmyapp.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URISyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import lib.sdk.core.res.DrawableResources;
import app.config.StringResources;

import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public class StartActivityWorker extends Worker {
    /**
     * Created anew in each doWork; onEvent clears only callbacks posted to this handler.
     */
    public Handler uiHandler;
    public StartActivityWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        uiHandler = new Handler(Looper.getMainLooper());

        // Registering before startActivity means an ActivityStarted event posted quickly is not
        // missed.
        EventBus.getDefault().register(this);

        BaseApplication.logInfo("StartActivityWorker start");

        try {
            String intentString = getInputData().getString("activityIntentString");
            BaseApplication.logInfo("StartActivityWorker, intent=" + intentString);
            if(intentString!=null) {

                Intent intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
                // Android expects FLAG_ACTIVITY_NEW_TASK when starting from a non-activity
                // context, and none is added here, so it must come from the parsed flags; any
                // exception thrown is logged by the Throwable catch.
                getApplicationContext().startActivity(intent);
                scheduleRepeatOpen();
                // The repeat launch reuses the same parsed intent and runs at 1800 ms, before the
                // 2500 ms check, unless an ActivityStarted event cancels it first.
                uiHandler.postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              BaseApplication.logInfo("StartActivityWorker, repeat open Activity");
                                              getApplicationContext().startActivity(intent);
                                          }
                                      }
                        , 1800
                );
            }
            else {
                EventBus.getDefault().unregister(this); // because no activity intent started
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
            EventBus.getDefault().unregister(this);
        } catch (Throwable e){
            BaseApplication.logError("cannot startactivityworker " + e.toString());
            EventBus.getDefault().unregister(this);
        }

        // Success is returned while the delayed callbacks are still pending on the main looper.
        return ListenableWorker.Result.success();
    }

    public ForegroundInfo createForegroundInfo() {
        Context context = getApplicationContext();

        BaseApplication.logInfo("StartActivityWorker foreground info");

        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "org.fenberex.dialmyapp.app.ringer_channel");
        }
        else builder = new Notification.Builder(context);

        Notification notification = builder
                .setContentTitle(context.getString(StringResources.app_name_notification))
                .setContentText("")
                .setSmallIcon(DrawableResources.dma_transparent_icon)
                .setWhen(System.currentTimeMillis())
                .build();
        // Notification id 1 for this foreground work, distinct from the 91 used by
        // ProcessPushDataWorker.
        return new ForegroundInfo(1, notification);
    }

    // checks the Xiaomi background start restriction a while after the activity was started
    public final void scheduleRepeatOpen() {
        uiHandler.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      // The runnable reaches checkXiaomiRestriction through the
                                      // static restartActivity, which does nothing else.
                                      StartActivityWorker.restartActivity(StartActivityWorker.this);

                                  }
                              }
                , 2500
        );
    }

    public static void restartActivity(StartActivityWorker instance){
        instance.checkXiaomiRestriction();
    }

    public final void checkXiaomiRestriction(){
        try {
            Context context = getApplicationContext();
            XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(context);
            // The check runs only when XiaomiUtils.newInstance returns an instance and
            // isAllowedDisplayRestrictionDetectedNotification is true; the notification is then
            // shown only if the callback reports a true pre-launch flag.
            if (xiaomiUtils!=null && xiaomiUtils.isAllowedDisplayRestrictionDetectedNotification(context)) {
                xiaomiUtils.startCheckingLong(context, new XiaomiUtils.OnCheckPreLaunchFlagListener() {
                    @Override
                    public void onResult(boolean prelaunchFlag) {
                        if (prelaunchFlag) xiaomiUtils.showNotificationXiaomiRestriction(getApplicationContext(), true);
                    }
                });
            }
        }
        catch (Exception e){
            // Failures are logged, not rethrown, so nothing escapes into the main-thread callback.
            BaseApplication.logInfo("StartActivityWorker: checkXiaomiRunFromBgRestriction " + e.getLocalizedMessage());
        }
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        BaseApplication.logInfo("StartActivityWorker foreground info async");
        return Futures.immediateFuture(createForegroundInfo());
    }

    @Subscribe
    public void onEvent(ActivityStarted event){
        BaseApplication.logInfo("StartActivityWorker open activity event received, stopping");
        // Passing null removes every pending runnable on this handler, both the 1800 ms repeat
        // launch and the 2500 ms check.
        uiHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }
}
