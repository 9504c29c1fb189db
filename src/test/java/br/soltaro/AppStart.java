package br.soltaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.time.Duration;
import java.util.TreeSet;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.webview.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README "Start"): the manifest's Application, then the
 * launcher activity, then the main looper past the library's 10 s start task; prints what opened
 * and what started. With -Dstandin.port=N the hosts point at a stand-in server on that port; with
 * -Dprofile=name it then opens that company's page and prints the URL the page loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String port = System.getProperty("standin.port");
        if (port != null) {
            AppUnderTest.pointHostsAt(app, Integer.parseInt(port));
        }
        AppUnderTest.runWork(app);
        System.out.println("Application: " + app.getClass().getName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Opened: " + launcher.getClass().getName());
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

        String profile = System.getProperty("profile");
        if (profile != null) {
            // a company's page, opened as the app's modules open one: LoadProfileActivity with its name
            Robolectric.buildActivity(LoadProfileActivity.class, new Intent(app, LoadProfileActivity.class).putExtra("profile", profile)).setup();
            try {
                AppUnderTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            } catch (AssertionError none) {
                System.out.println("Profile page: none opened for " + profile);
                return;
            }
            Intent page = shadowOf(app).getNextStartedActivity();
            WebViewActivity opened = Robolectric.buildActivity(Class.forName(page.getComponent().getClassName()).asSubclass(WebViewActivity.class), page).setup().get();
            System.out.println("Profile page: " + opened.getClass().getSimpleName() + " loaded " + shadowOf((WebView) opened.webView.getView()).getLastLoadedUrl());
        }
    }
}
