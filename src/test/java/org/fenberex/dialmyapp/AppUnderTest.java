package org.fenberex.dialmyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The app as its manifest starts it under Robolectric, with every host it calls pointed at one
 * in-process stand-in server.
 */
public final class AppUnderTest {
    private static StandInServer server;

    private AppUnderTest() {
    }

    /** The stand-in server of this JVM, started on first use; its certificate is trusted. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                File data = Files.createTempDirectory("stand-in-data").toFile();
                server = StandInServer.start(0, data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.trustInThisJvm();
        }
        return server;
    }

    /** Stores the settings that point every host of the app at 127.0.0.1:port. */
    public static void pointHostsAt(Context context, int port) {
        String host = "127.0.0.1:" + port;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("dma_api_server_host", host)
                .putString("dma_cdn_server_host", host)
                .putString("dma_ga_server_host", host)
                .putString("dma_end_call_ivr_server_host", host)
                .putString("DMA_PHONE_NUMBER_DETECTION_URL", "http://" + host + "/msisdn/header")
                .commit();
    }

    /**
     * The manifest's Application started the library on creation: points its hosts at the server,
     * gives it a fresh WorkManager and runs the main looper past InjectingRef's 10 s start task.
     */
    public static BaseApplication start() {
        Application app = RuntimeEnvironment.getApplication();
        pointHostsAt(app, server().getPort());
        NetConnection.instance = null;
        // Robolectric leaves ApplicationInfo.processName empty: name the default process, or
        // WorkManager takes this for a secondary one and runs no work
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return InjectingRef.getApplicationInstance(app);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Starts the app and waits until the report runs of its start are over: the periodic works and
     * the bloom filter's first download, each ending with a SubsystemFinishedEvent (the number
     * detection's run ends early: Robolectric's SIM has no operator name).
     * The recorder then holds the later runs; unregister it after the test.
     */
    public static BaseApplication startSettled(Finished finished) {
        EventBus.getDefault().register(finished);
        BaseApplication app = start();
        await(() -> finished.names.containsAll(Set.of("UserDataManager", "WellknownManager", "ConfigurationDataManager", "CompanyProfileManager", "BloomerManager")));
        finished.names.clear();
        return app;
    }

    /** The names of the subsystems that ended a report run. */
    public static final class Finished {
        public final Set<String> names = ConcurrentHashMap.newKeySet();

        @Subscribe
        public void onEvent(SubsystemFinishedEvent event) {
            names.add(event.getSubsystemName());
        }

        public void unregister() {
            EventBus.getDefault().unregister(this);
        }
    }
}
