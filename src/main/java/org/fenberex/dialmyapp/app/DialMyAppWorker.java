/*
 * Runs a named Subsystem as WorkManager background work and waits for it. The "action" input is
 * cut at its first underscore to get the subsystem name, which is looked up in the application's
 * subsystemsByName. When found, the worker registers on the default EventBus and calls
 * handleIntentAsync with an Intent whose extras copy the input data. doWork then blocks on a latch
 * of one, counted down by a matching SubsystemFinishedEvent, onStopped or a 60-second task on
 * SharedExecutor, and returns success. The stopped state also gives success, while a missing
 * application or any throwable gives failure.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;

public class DialMyAppWorker extends Worker {

    /**
     * Count of one: whichever of the finish event, the stop or the 60-second timer comes first
     * releases doWork; later countdowns do nothing.
     */
    public CountDownLatch countDownLatch = new CountDownLatch(1);

    public WorkerParameters workerParameters;

    /**
     * Holds the subsystem name after trimming in doWork; onEvent matches finish events against it.
     */
    private String action = null;

    public DialMyAppWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        workerParameters = workerParams;
    }

    /**
     * Same copy as DialMyAppIntentWorker.copyToBundle: only String, Boolean, Double, Integer, Long
     * and String[] values are kept.
     */
    private static Bundle copyToBundle(final Data data) {
        Bundle result = new Bundle();
        if (null == data || null == data.getKeyValueMap() || null == data.getKeyValueMap().keySet()) {
            return result;
        }
        Map<String, Object> objectMap = data.getKeyValueMap();
        for (String key : objectMap.keySet()) {
            Object value = objectMap.get(key);
            if (value instanceof String) {
                result.putString(key, (String)value);
            }
            if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean)value);
            }
            if (value instanceof Double) {
                result.putDouble(key, (Double)value);
            }
            if (value instanceof Integer) {
                result.putInt(key, (Integer)value);
            }
            if (value instanceof Long) {
                result.putLong(key, (Long)value);
            }
            if (value instanceof String[]) {
                result.putStringArray(key, (String[])value);
            }
        }
        return result;
    }

    /**
     * No-op without an application. After the delay the task is handed to execute on the shared
     * executor.
     */
    private void executeDelayed(final Runnable task, final long delay, final TimeUnit unit) {
        if (InjectingRef.getApplicationInstance(getApplicationContext()) == null)
            return;
        final SharedExecutor sharedExecutor = InjectingRef.getManager(getApplicationContext()).get(SharedExecutor.class);
        sharedExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                sharedExecutor.execute(task);
            }
        }, delay, unit);
    }

    @Override
    public Result doWork() {
        if (DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();
        }

        if (null == Looper.myLooper()) {
            Looper.prepare();
        }

        BaseApplication.i("Application defined:" + InjectingRef.ifApplicationDefined(getApplicationContext()));

        BaseApplication.i("WakeUpServiceJob in onRunJob " + workerParameters);
        try {
            BaseApplication.i("WakeUpServiceJob  in onRunJob main thread" + workerParameters);
            if (InjectingRef.getApplicationInstance(getApplicationContext()) == null) {
                BaseApplication.i("WakeUpServiceJob  getApplicationInstance null");
                return Result.failure();
            }

            if (null != workerParameters.getInputData()) {
                action = workerParameters.getInputData().getString("action");
            }

            BaseApplication.i("WakeUpServiceJob started WakeUpServiceJob " + action);

            if (null != action) {
                // Only an underscore after the first character splits: "sync_42" becomes "sync",
                // while "_x" or "sync" stay unchanged.
                int indexOfSign = action.indexOf("_");
                if (indexOfSign > 0) {
                    action = action.substring(0, indexOfSign);
                    BaseApplication.i("WakeUpServiceJob started real action = " + action);
                }

                Subsystem subsystem = InjectingRef.getApplicationInstance(getApplicationContext()).subsystemsByName.get(action);
                // An unknown name skips registration and dispatch, leaving only the 60-second
                // timer or a stop to release the latch.
                if (subsystem != null) {
                    // Registered before handleIntentAsync so a finish event posted quickly is not
                    // missed; the subscription is not sticky.
                    EventBus.getDefault().register(this);
                    Intent intent = new Intent();
                    if (null != workerParameters.getInputData()) {
                        // The intent carries only extras, no action or data.
                        intent.putExtras(copyToBundle(workerParameters.getInputData()));
                    }
                    subsystem.handleIntentAsync(intent);
                }
            }
            // Scheduled on every path that gets this far, whether or not a subsystem was found.
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        } catch (Throwable t) {
            return Result.failure();
        }
        try {
            // Blocks the worker thread until the latch reaches zero.
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    @Subscribe(sticky = false)
    public void onEvent(final SubsystemFinishedEvent subsystemFinishedEvent) {
        try {
            BaseApplication.i("SubsystemFinishedEvent received:" + subsystemFinishedEvent.getSubsystemName());
            // Compares with the trimmed name ignoring case, so "SYNC" finishes action "sync_42".
            if (null != action && action.equalsIgnoreCase(subsystemFinishedEvent.getSubsystemName())) {
                EventBus.getDefault().unregister(this);
                countDownLatch.countDown();
            }
        } catch (Throwable ex) {
            BaseApplication.i("exception in WakeUpServiceJob:" + ex);
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Releases a doWork still waiting when WorkManager stops the work.
        countDownLatch.countDown();
    }
}
