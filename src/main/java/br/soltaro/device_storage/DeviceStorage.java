/*
 * A string key-value store over a private SharedPreferences file named after the app package plus
 * "_preferences". It is registered as a React Native module, but its shown methods carry no
 * @ReactMethod, so native code such as MessagingService constructs it directly. get returns null
 * for an absent key. set writes synchronously with commit, so a following get already sees the
 * value. Each call reopens the preferences by name.
 */
package br.soltaro.device_storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class DeviceStorage extends ReactContextBaseJavaModule {

    private final Context context;
    private String preferencesName;

    public DeviceStorage(Context context) {
        super(new ReactApplicationContext(context));
        this.context = getReactApplicationContext();
        this.preferencesName = this.context.getPackageName().concat("_preferences");
    }

    private SharedPreferences.Editor getEditor() {
        return this.getPreferences().edit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(this.preferencesName, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return this.getPreferences().getString(key, null);
    }

    public String getPreferencesName() {
        return preferencesName;
    }

    @Override
    public String getName() {
        return "DeviceStorage";
    }

    public void set(String key, String value) {
        this.getEditor().putString(key, value).commit();
    }
}
