package app.sdk.web.config;

import android.content.Context;
import android.webkit.ConsoleMessage;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Chrome client of the profile pages: Cordova's, plus the pages' console lines in the app's log
 * under the "WebConsole:" prefix, which the DebugPlugin log subscription leaves out.
 */
public class DmaChromeClient extends SystemWebChromeClient {
    public final String appName;

    public DmaChromeClient(Context context, String appName, CordovaPreferences preferences, SystemWebViewEngine engine) {
        super(engine);
        this.appName = appName;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        BaseApplication.i("WebConsole:" + appName + ": " + consoleMessage.message()
                + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
        return true;
    }
}
