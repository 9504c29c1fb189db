package br.soltaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import br.soltaro.check_chrome_version.RNCheckChromeVersion;
import br.soltaro.device_storage.DeviceStorage;
import br.soltaro.dial_my_app.DialMyAppModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.webview.Page;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The app's start under Robolectric (README "Start"): the manifest's Application, then the
 * launcher activity, then the main looper past the library's 10 s start task; prints what opened
 * and what started, then React Native's part: the native modules that the launcher's packages
 * create and one call of each, as the JS app makes it. With -Dstandin.port=N the hosts point at a
 * stand-in server on that port; with -Dprofile=name it then opens that company's page and prints
 * the URL the page loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The native modules by name that the launcher's packages create with a
     * ReactApplicationContext, as React Native creates them for the JS app.
     */
    public static Map<String, NativeModule> modules(MainActivity launcher, Context context) {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        Map<String, NativeModule> modules = new TreeMap<>();
        for (ReactPackage reactPackage : launcher.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }

    /**
     * Opens the launcher (with the intent that opened it, or none) and lets React Native create
     * its React context in the background and set it up on the main thread. Frames come as the
     * clock advances, since React Native asks for a frame in every frame.
     */
    public static MainActivity open(Intent intent) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        CountDownLatch created = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(created::countDown);
        boolean done;
        do {
            done = created.await(10, TimeUnit.MILLISECONDS);
            // a frame: its layout pass lifts the barrier that holds the main thread's other messages
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        } while (!done);
        return launcher;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String port = System.getProperty("standin.port");
        if (port != null) {
            AppUnderTest.pointHostsAt(app, Integer.parseInt(port));
        }
        AppUnderTest.runWork(app);
        System.out.println("Application: " + app.getClass().getName());
        MainActivity launcher = open(null);
        System.out.println("Opened: " + launcher.getClass().getName() + ", a " + launcher.getClass().getSuperclass().getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        BaseApplication library = InjectingRef.getApplicationInstance(app);
        System.out.println("Subsystems: " + new TreeSet<>(library.subsystemsByName.keySet()));
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        TreeSet<String> work = new TreeSet<>();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get()) {
            work.add(info.getTags() + " " + info.getState());
        }
        System.out.println("Work: " + String.join("\n      ", work));
        Map<String, NativeModule> modules = modules(launcher, app);
        System.out.println("Native modules: " + modules.keySet());
        ((DialMyAppModule) modules.get("DialMyAppModule")).verifyDMARegister(new PromiseImpl(
                args -> System.out.println("DialMyAppModule.verifyDMARegister resolves \"" + args[0] + "\""), null));
        ((RNCheckChromeVersion) modules.get("RNCheckChromeVersion")).isChromeInstalledAndVersionGreaterThan65(args ->
                System.out.println("RNCheckChromeVersion.isChromeInstalledAndVersionGreaterThan65 calls back isChromeGreaterThan65="
                        + ((ReadableMap) args[0]).getBoolean("isChromeGreaterThan65")));
        System.out.println("DeviceStorage.get(\"@silent-notification\") returns "
                + ((DeviceStorage) modules.get("DeviceStorage")).get("@silent-notification"));

        String profile = System.getProperty("profile");
        if (profile != null) {
            // a company's page, opened as the app's modules open one: LoadProfileActivity with its name
            Robolectric.buildActivity(LoadProfileActivity.class, new Intent(app, LoadProfileActivity.class).putExtra("profile", profile)).setup();
            // a frame at a time, as open() waits: the new activity's layout pass lifts the barrier that holds the page's start
            long end = System.currentTimeMillis() + 10_000;
            while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                Thread.sleep(10);
            }
            if (shadowOf(app).peekNextStartedActivity() == null) {
                System.out.println("Profile page: none opened for " + profile);
                return;
            }
            Page opened = Page.open(shadowOf(app).getNextStartedActivity());
            System.out.println("Profile page: " + opened.activity.getClass().getSimpleName() + " loaded " + shadowOf(opened.view()).getLastLoadedUrl());
        }
    }
}
