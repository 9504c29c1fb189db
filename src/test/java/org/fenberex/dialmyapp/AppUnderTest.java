package org.fenberex.dialmyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.RunnableScheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.company.profiles.CompanyProfile;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.Call;
import server.StandInServer;

/**
 * The app as its manifest starts it under Robolectric, with every host it calls pointed at an
 * in-process stand-in server of its own.
 */
public final class AppUnderTest {
    /** The subsystems whose report runs the start enqueues and that end with a SubsystemFinishedEvent. */
    private static final Set<String> START_RUNS = Set.of("UserDataManager", "PhoneNumberDetectionManager",
            "WellknownManager", "ConfigurationDataManager", "CompanyProfileManager", "BloomerManager");
    private static StandInServer server;
    private static Application serverOf;
    private static ExecutorService workThreads;
    private static ScheduledExecutorService workTimer;

    private AppUnderTest() {
    }

    /**
     * The stand-in server of the running test, started on its first use in the test with an empty
     * data folder (the previous test's server is stopped); its certificate is trusted.
     */
    public static synchronized StandInServer server() {
        Application app = RuntimeEnvironment.getApplication();
        if (serverOf != app) {
            try {
                if (server != null) {
                    server.stop();
                    try (Stream<Path> files = Files.walk(server.getDataDir().toPath())) {
                        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                    }
                }
                server = StandInServer.start(0, Files.createTempDirectory("stand-in-data").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            serverOf = app;
            server.trustInThisJvm();
        }
        return server;
    }

    /** The requests the server received on the path so far, oldest first. */
    public static List<Call> calls(String path) {
        return server().calls().stream().filter(call -> call.path.equals(path)).collect(Collectors.toList());
    }

    /**
     * Points every host of the app at 127.0.0.1:port: the settings of the CDN, analytics, IVR and
     * MSISDN hosts; the API host keeps its name and, like the hosts the code fixes, reaches the
     * server as this JVM's http and https proxy.
     */
    public static void pointHostsAt(Context context, int port) {
        String host = "127.0.0.1:" + port;
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("dma_cdn_server_host", host)
                .putString("dma_ga_server_host", host)
                .putString("dma_end_call_ivr_server_host", host)
                .putString("DMA_PHONE_NUMBER_DETECTION_URL", "http://" + host + "/msisdn/header")
                .commit();
    }

    /**
     * The manifest's Application started the library on creation: points its hosts at the server,
     * gives it a WorkManager that runs its work, runs the main looper past InjectingRef's 10 s start
     * task and waits until the report runs that the start enqueues are over. Its SIM's operator
     * name is empty, as on a phone without one (Robolectric's is null).
     */
    public static BaseApplication start() {
        Application app = RuntimeEnvironment.getApplication();
        pointHostsAt(app, server().getPort());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
        // the process-wide singletons that would keep the previous test's app: a process per test
        NetConnection.instance = null;
        ReflectionHelpers.setStaticField(DmaVerificationBySmsProvider.class, "instance", null);
        runWork(app);
        Finished finished = new Finished();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            await(() -> finished.names.containsAll(START_RUNS));
        } finally {
            finished.unregister();
        }
        return InjectingRef.getApplicationInstance(app);
    }

    /**
     * Gives the app a fresh WorkManager (the previous one is stopped) that runs its work as on a
     * device: Robolectric leaves the application's process name unset, and without it WorkManager
     * takes the app for a secondary process and runs nothing. Its delays run on a real clock: its
     * default timer is the main looper, which stands still here until a test idles it.
     */
    public static void runWork(Application app) {
        if (workThreads != null) {
            workThreads.shutdownNow();
            workTimer.shutdownNow();
        }
        workThreads = Executors.newSingleThreadExecutor();
        workTimer = Executors.newSingleThreadScheduledExecutor();
        Map<Runnable, ScheduledFuture<?>> delayed = new ConcurrentHashMap<>();
        ScheduledExecutorService timer = workTimer;
        Configuration configuration = new Configuration.Builder().setExecutor(workThreads)
                .setDefaultProcessName(app.getPackageName()).setRunnableScheduler(new RunnableScheduler() {
                    @Override
                    public void scheduleWithDelay(long delay, Runnable runnable) {
                        delayed.put(runnable, timer.schedule(runnable, delay, TimeUnit.MILLISECONDS));
                    }

                    @Override
                    public void cancel(Runnable runnable) {
                        ScheduledFuture<?> future = delayed.remove(runnable);
                        if (future != null) {
                            future.cancel(false);
                        }
                    }
                }).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Writes a file of the stand-in server's data folder (path relative to it). */
    public static File serverFile(String path, byte[] content) throws IOException {
        File file = new File(server().getDataDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static File serverFile(String path, String content) throws IOException {
        return serverFile(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts company profiles (JSON objects) in the started app's store as an address-book update
     * does, loads a bloom filter that holds their phones, and waits until each is stored; returns
     * the first.
     */
    public static CompanyProfile seedProfiles(String... profilesJson) throws Exception {
        JSONArray profiles = new JSONArray();
        BloomFilter<String> filter = BloomFilter.create(Funnels.stringFunnel(StandardCharsets.UTF_8), 100);
        for (String json : profilesJson) {
            JSONObject profile = new JSONObject(json);
            profiles.put(profile);
            JSONArray phones = profile.optJSONArray("phones");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                filter.put(phones.getJSONObject(i).getString("phone"));
            }
        }
        CompanyProfileManager manager = InjectingRef.getManager(RuntimeEnvironment.getApplication()).get(CompanyProfileManager.class);
        manager.profileStore.loadFromString(new JSONObject().put("profiles", profiles).toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(filter);
            out.writeLong(Long.MAX_VALUE);
            out.writeInt(0);
        }
        manager.bloomerManager.loadFilter(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < profiles.length(); i++) {
            String name = profiles.getJSONObject(i).getString("profile");
            await(() -> manager.profileStore.getProfile(name) != null && manager.getProfile(name) != null);
        }
        return manager.profileStore.getProfile(profiles.getJSONObject(0).getString("profile"));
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

    /** Records the names of the subsystems that end a report run from now on; unregister it after use. */
    public static final class Finished {
        public final Set<String> names = ConcurrentHashMap.newKeySet();

        public Finished() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(SubsystemFinishedEvent event) {
            names.add(event.getSubsystemName());
        }

        public void unregister() {
            EventBus.getDefault().unregister(this);
        }
    }
}
