package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.services.ActivityStarted;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.Actor;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The workers: DialMyAppWorker, ProcessPushDataWorker and StartActivityWorker, and WakeUpServiceJob that enqueues them. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private static WorkInfo.State state(BaseApplication app, String tag) {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag(tag).get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void workByActionRunsTheSubsystemsForcedReport() throws Exception {
        BaseApplication app = AppUnderTest.start();
        // the periodic work that the start enqueued has sent the user data
        int reports = AppUnderTest.calls("/phone.userdata").size();
        assertTrue(reports >= 1);
        // the report waits on the subsystem's actor behind a task held here
        CountDownLatch held = new CountDownLatch(1);
        ReflectionHelpers.<Actor>getField(app.get(UserDataManager.class), "actor").execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // one-time work: the part of the action after "_" only keeps the works apart
        WakeUpServiceJob.scheduleImmediateWork("UserDataManager_42", new Bundle(), app);
        String tag = "one_time_start_UserDataManager_42";
        AppUnderTest.await(() -> state(app, tag) != WorkInfo.State.ENQUEUED);
        // the work lasts as long as the report
        Thread.sleep(500);
        assertEquals(WorkInfo.State.RUNNING, state(app, tag));
        held.countDown();
        AppUnderTest.await(() -> state(app, tag) == WorkInfo.State.SUCCEEDED);
        assertEquals(reports + 1, AppUnderTest.calls("/phone.userdata").size());
        assertTrue(AppUnderTest.calls("/phone.userdata").get(reports).bodyText().contains(app.getDmaDeviceId()));
    }

    @Test
    public void oneTimeWorkIsNotEnqueuedAgainWhileSomeWorkOfItsTagWaits() throws Exception {
        BaseApplication app = AppUnderTest.start();
        WorkManager work = WorkManager.getInstance(app);
        String tag = "one_time_start_UserDataManager_7";
        // a waiting work of the tag, then a cancelled one (ids in the same order)
        work.enqueue(new OneTimeWorkRequest.Builder(DialMyAppWorker.class).setId(new UUID(0, 1)).addTag(tag)
                .setInitialDelay(1, TimeUnit.HOURS).build()).getResult().get();
        OneTimeWorkRequest cancelled = new OneTimeWorkRequest.Builder(DialMyAppWorker.class).setId(new UUID(-1, -1))
                .addTag(tag).setInitialDelay(1, TimeUnit.HOURS).build();
        work.enqueue(cancelled).getResult().get();
        work.cancelWorkById(cancelled.getId()).getResult().get();
        CompletableFuture.runAsync(() -> WakeUpServiceJob.enqueueOneTimeWork("UserDataManager_7", 0, 0, new Bundle(), app)).get();
        assertEquals(2, work.getWorkInfosByTag(tag).get().size());
    }

    /** A push's run_intent of type Worker, as the push service hands it on. */
    private static void push(BaseApplication app, String action, JSONArray extras) throws Exception {
        JSONObject intent = new JSONObject().put("a", action).put("p", app.getPackageName())
                .put("cl", ProcessPushDataWorker.class.getName()).put("it", "Worker").putOpt("extras", extras);
        FcmHandler.onNewMessageReceived(app, new JSONObject()
                .put("dma_library_data", new JSONObject().put("run_intent", intent)).toString());
    }

    private static void pushReaches(BaseApplication app, String action, JSONArray extras, String path) throws Exception {
        int before = AppUnderTest.calls(path).size();
        push(app, action, extras);
        AppUnderTest.await(() -> AppUnderTest.calls(path).size() > before);
    }

    @Test
    public void pushActionsReachTheirSubsystems() throws Exception {
        BaseApplication app = AppUnderTest.start();
        pushReaches(app, "userDataSendUpdateAction", null, "/phone.userdata");
        pushReaches(app, "wellKnownSendUpdateAction", null, "/wellknown/update");
        pushReaches(app, "bloomerSendUpdateAction", null, "/phone.bloom");
        pushReaches(app, "appConfigUpdateAction", null, "/phone.config");
        JSONArray profiles = new JSONArray().put(new JSONObject().put("n", "profiles").put("t", "string")
                .put("v", new JSONArray().put("acme").toString()));
        pushReaches(app, "forceUpdateProfiles", profiles, "/phone.address3");
        pushReaches(app, "forceUpdateProfiles", null, "/phone.address3");
    }

    private static UUID startActivityWork(BaseApplication app, Intent target) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(StartActivityWorker.class).setInputData(
                new Data.Builder().putString("activityIntentString", target.toUri(Intent.URI_INTENT_SCHEME)).build()).build();
        WorkManager work = WorkManager.getInstance(app);
        work.enqueue(request);
        AppUnderTest.await(() -> {
            try {
                return work.getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return request.getId();
    }

    @Test
    public void startActivityWorkerStartsAgainUnlessTheActivityStarted() {
        BaseApplication app = AppUnderTest.start();
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent target = new Intent(app, LoadProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String component = LoadProfileActivity.class.getName();

        startActivityWork(app, target);
        assertEquals(component, shadow.getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(component, shadow.getNextStartedActivity().getComponent().getClassName());

        startActivityWork(app, target);
        assertEquals(component, shadow.getNextStartedActivity().getComponent().getClassName());
        EventBus.getDefault().post(new ActivityStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadow.getNextStartedActivity());
    }
}
