package org.fenberex.dialmyapp.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.company.profiles.CompanyProfile;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.activities.NotificationActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A page opened as the app opens it, whose part a test plays as its cordova.js would: the bridge
 * is enabled through the chrome client's prompt ("gap_init:0", polling mode), plugins are called
 * through PluginManager.exec and the replies are polled from the exposed _cordovaNative object.
 */
public final class Page {
    public static final String URL = "https://pages.service-host.example/index.html?profile=Acme";

    public final WebViewActivity activity;
    private final ExposedJsApi bridge;
    private final Map<String, List<String[]>> replies = new HashMap<>();
    private String secret = "";
    private int ids;

    private Page(WebViewActivity activity) {
        this.activity = activity;
        WebView view = view();
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        if (view.getUrl() != null) {
            ((SystemWebView) view).getWebChromeClient().onJsPrompt(view, view.getUrl(), "", "gap_init:0",
                    new JsPromptResult(result -> secret = ((JsPromptResult) result).getStringResult()));
        }
    }

    /** A page of the allowed host, opened as UiPlugin.openLink opens one in a new window. */
    public static Page open() {
        return open(URL);
    }

    public static Page open(String url) {
        return open(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("url", url));
    }

    /** The web view activity of the intent (one the app started), opened with it. */
    @SuppressWarnings("unchecked")
    public static Page open(Intent intent) {
        try {
            Class<? extends WebViewActivity> type = (Class<? extends WebViewActivity>) Class.forName(intent.getComponent().getClassName());
            return new Page(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The profile page of Acme (seeded, its page at URL), opened as ViewProfileActivity.startProfile starts it. */
    public static Page openProfile(String push, String phone, String props) throws Exception {
        CompanyProfile acme = AppUnderTest.seedProfiles("{\"profile\":\"Acme\",\"profile-view\":\"" + URL + "\"}");
        ViewProfileActivity.startProfile(acme, acme.manager, false, 0, push, phone, props);
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public WebView view() {
        return (WebView) activity.webView.getView();
    }

    /** cordova.exec(service, action, args): returns the callback id. */
    public String exec(String service, String action, Object... args) {
        String id = service + (++ids);
        activity.webView.getPluginManager().exec(service, action, id, new JSONArray(Arrays.asList(args)).toString());
        return id;
    }

    /** The replies to a callback so far, oldest first: {"S" or "F", status, keep callback "1"/"0", payload}. */
    public List<String[]> replies(String id) {
        try {
            // messages "<length> <S|F><keep><status> <callback id> <payload>", one after another
            String packed = bridge.retrieveJsMessages(Integer.parseInt(secret), false);
            while (packed != null && packed.indexOf(' ') > 0) {
                int space = packed.indexOf(' ');
                int end = space + 1 + Integer.parseInt(packed.substring(0, space));
                String[] m = packed.substring(space + 1, end).split(" ", 3);
                replies.computeIfAbsent(m[1], k -> new ArrayList<>())
                        .add(new String[]{m[0].substring(0, 1), m[0].substring(2), m[0].substring(1, 2), m[2]});
                packed = packed.substring(end);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return replies.getOrDefault(id, new ArrayList<>());
    }

    /** Runs the main looper until the callback has a reply; returns the first one. */
    public String[] reply(String id) {
        return reply(id, 1);
    }

    /** Runs the main looper until the callback has had n replies; returns the n-th. */
    public String[] reply(String id, int n) {
        AppUnderTest.await(() -> replies(id).size() >= n);
        return replies(id).get(n - 1);
    }

    /** The payload of the first reply, which must be a success. */
    public String ok(String id) {
        String[] reply = reply(id);
        if (!"S".equals(reply[0])) {
            throw new AssertionError(id + " failed: status " + reply[1] + " " + reply[3]);
        }
        return reply[3];
    }

    public JSONObject okJson(String id) throws Exception {
        return new JSONObject(ok(id));
    }
}
