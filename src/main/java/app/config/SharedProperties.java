package app.config;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The __LucyConnector__ object of the profile pages: the values the native side shares with the
 * page (push data, the props handed in with the intent, the incoming number and profile), which
 * ConfigPlugin "load" also answers with.
 */
public class SharedProperties {
    public final JSONObject config = new JSONObject();

    public SharedProperties(BaseApplication application, JSONObject push) {
        if (push != null)
            setSharedProp("push", push);
    }

    /**
     * A null value is stored as JSON null, which getSharedProp answers as "null".
     */
    public void setSharedProp(String key, Object value) {
        try {
            config.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            BaseApplication.e("sharedProp " + key + ": " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getSharedProp(String key) {
        Object value = config.opt(key);
        return value != null ? value.toString() : null;
    }

    @JavascriptInterface
    public String getConfig() {
        return config.toString();
    }
}
