package app.userdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device and the app are: maker, model, Android release and level, language, and the
 * app's package and version.
 */
public class DeviceInfo {
    public static final DeviceInfo instance = new DeviceInfo();

    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("release", Build.VERSION.RELEASE);
            json.put("sdk", Build.VERSION.SDK_INT);
            json.put("locale", Locale.getDefault().toString());
            json.put("package", context.getPackageName());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                json.put("versionName", info.versionName);
                json.put("versionCode", info.versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
