package org.fenberex.dialmyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.json.JSONArray;
import org.robolectric.Robolectric;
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
        // Robolectric leaves the application's process name unset: without this WorkManager takes
        // the app for a secondary process and runs no work.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return InjectingRef.getApplicationInstance(app);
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
     * The JavaScript side of a Cordova page the app opened: calls plugins as cordova.exec does
     * (through the prompt bridge of the page's chrome client, from the page's origin) and keeps
     * what each callback id receives (the payload: a string, number or JSON text).
     */
    public static final class Page {
        public final WebViewActivity activity;
        private final WebView view;
        private final WebChromeClient chrome;
        private final String origin;
        private final String secret;
        private final Map<String, List<String>> results = new HashMap<>();
        private int calls;

        /** Opens the web view activity of the intent (as the app started it) at the given origin. */
        public Page(Intent intent, String origin) {
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            view = (WebView) activity.webView.getView();
            chrome = shadowOf(view).getWebChromeClient();
            this.origin = origin;
            secret = prompt("", "gap_init:0"); // the polled bridge mode
        }

        /** A profile page at the url, opened with the intent ViewProfileActivity.createProfileIntent makes. */
        public static Page profile(String name, String url) {
            return new Page(new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class)
                    .putExtra("url", url).putExtra("profile", name), url);
        }

        /** cordova.exec(service, action, args): returns the callback id the results come under. */
        public String exec(String service, String action, String argsJson) {
            String id = service + (++calls);
            take(prompt(argsJson, "gap:" + new JSONArray().put(Integer.parseInt(secret)).put(service).put(action).put(id)));
            return id;
        }

        /** Polls until the callback id has had n results; returns the n-th. */
        public String result(String id, int n) {
            await(() -> {
                take(prompt("", "gap_poll:" + secret));
                return results(id).size() >= n;
            });
            return results(id).get(n - 1);
        }

        public List<String> results(String id) {
            return results.computeIfAbsent(id, k -> new ArrayList<>());
        }

        private String prompt(String message, String value) {
            String[] answer = new String[1];
            chrome.onJsPrompt(view, origin, message, value, new JsPromptResult(result -> { }) {
                @Override
                public void confirm(String text) {
                    answer[0] = text;
                }
            });
            return answer[0];
        }

        /** Reads the bridge's messages: "length S|F keep status callbackId payload" each. */
        private void take(String encoded) {
            for (int i = 0; encoded != null && i < encoded.length() && encoded.charAt(i) != '*'; ) {
                int space = encoded.indexOf(' ', i);
                int end = space + 1 + Integer.parseInt(encoded.substring(i, space));
                String[] message = encoded.substring(space + 1, end).split(" ", 3);
                i = end;
                if (message.length == 3) {
                    String payload = message[2];
                    boolean typed = !payload.isEmpty() && "sn".indexOf(payload.charAt(0)) >= 0;
                    results(message[1]).add(typed ? payload.substring(1) : payload);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends WebViewActivity> activityClass(Intent intent) {
            try {
                return (Class<? extends WebViewActivity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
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
