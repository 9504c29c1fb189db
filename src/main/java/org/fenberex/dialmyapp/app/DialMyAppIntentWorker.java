/*
 * Replays a broadcast as WorkManager background work. doWork rebuilds an Intent from the input
 * Data keys "intent_action", "intent_data", "intent_type" and "intent_package", copies every
 * supported input value into its extras, and runs it through a fresh AppReceiver's handleIntent on
 * the worker thread. The stopped state ends the work with success; a missing application or any
 * throwable gives failure. Afterwards it schedules a countdown of countDownLatch after 60 seconds
 * and awaits the latch, which onStopped and a matching SubsystemFinishedEvent also count down.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class DialMyAppIntentWorker extends Worker {

    /**
     * Starts at count zero, so the await in doWork returns at once and later countDown calls have
     * no effect.
     */
    public CountDownLatch countDownLatch = new CountDownLatch(0);

    /**
     * Read from the input key "action". Only a non-null value makes doWork build and handle an
     * intent, and onEvent compares it with subsystem names.
     */
    public String action = null;

    public WorkerParameters workerParameters;

    public DialMyAppIntentWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        workerParameters = workerParams;
    }

    /**
     * Copies String, Boolean, Double, Integer, Long and String[] values under their own keys; any
     * other type is skipped, and null data gives an empty Bundle. The types exclude each other, so
     * each key is put at most once.
     */
    public static Bundle copyToBundle(final Data data) {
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

    @Override
    public Result doWork() {
        // Returns success rather than failure, so a stopped controller ends the work without
        // WorkManager retrying it.
        if (DMAController.getStoppedState(getApplicationContext())) {
            return Result.success();
        }

        // Looper.prepare throws if the thread already has a Looper, hence the check.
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

            BaseApplication.i("WakeUpServiceJob before started WakeUpServiceJob " + action);
            if (null != action) {
                Intent intent = new Intent();
                // A missing key leaves the action null.
                intent.setAction(workerParameters.getInputData().getString("intent_action"));
                // A parse error is logged and the intent goes on without data.
                try {
                    if (workerParameters.getInputData().getString("intent_data") != null)
                        intent.setData(Uri.parse(workerParameters.getInputData().getString("intent_data")));
                } catch (Throwable t) {
                    BaseApplication.i("error parsing uri" + t);
                }
                // setDataAndType is needed because setType alone would clear the data just set; a
                // null type simply leaves no type.
                intent.setDataAndType(intent.getData(), workerParameters.getInputData().getString("intent_type"));
                intent.setPackage(workerParameters.getInputData().getString("intent_package"));
                // The extras also hold "action" and the intent_* keys themselves, since every
                // supported value is copied.
                intent.putExtras(copyToBundle(workerParameters.getInputData()));
                // handleIntent repeats the stopped and intercepting checks, so the rebuilt intent
                // can still be dropped there.
                AppReceiver appReceiver = new AppReceiver();
                appReceiver.handleIntent(getApplicationContext(), intent);
                BaseApplication.i("WakeUpServiceJob finish WakeUpServiceJob " + action);
            }
            executeDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 60, TimeUnit.SECONDS);
        }catch(Throwable t){
            return Result.failure();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Does nothing when there is no application. Otherwise, after the delay, the task is handed to
     * execute on the same SharedExecutor.
     */
    public final void executeDelayed(final Runnable task, final long delay, final TimeUnit unit) {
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

    @Subscribe(sticky = false)
    public void onEvent(final SubsystemFinishedEvent subsystemFinishedEvent) {
        try {
            BaseApplication.i("SubsystemFinishedEvent received:" + subsystemFinishedEvent.getSubsystemName());
            // Names match ignoring case; the worker unregisters before releasing the latch.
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
        // Counts down so a doWork waiting on the latch can return when WorkManager stops the work.
        countDownLatch.countDown();
    }
}
