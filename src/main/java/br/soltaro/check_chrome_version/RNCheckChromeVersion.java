/*
 * Reports to JavaScript whether the Chrome package is installed with a major version above 65. The
 * Android package manager looks up the package, and the number before the first dot of its version
 * name is compared with 65. The callback always receives a one-key map, {"isChromeGreaterThan65":
 * boolean}, which is false when the package isn't found.
 */
package br.soltaro.check_chrome_version;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class RNCheckChromeVersion extends ReactContextBaseJavaModule {

    public ReactContext mContext;

    public RNCheckChromeVersion(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNCheckChromeVersion";
    }

    @ReactMethod
    public void isChromeInstalledAndVersionGreaterThan65(Callback callback) {

        PackageInfo pinfo;
        int versionNumber = 0;
        WritableMap map = new WritableNativeMap();

        try {

            // Flags of 0 ask for basic package info only. A missing package throws
            // NameNotFoundException rather than returning null.
            pinfo = mContext.getPackageManager().getPackageInfo("com.android.chrome", 0);

        } catch (PackageManager.NameNotFoundException e1) {

            map.putBoolean("isChromeGreaterThan65", false);
            callback.invoke(map);
            return;
        }

        if (pinfo != null) {

            // The major version is the text before the first dot. For example, "66.0.3359.158"
            // gives 66, which passes, while "65.1.0" gives 65, which fails because the test is
            // strictly greater than.
            final int firstDot = pinfo.versionName.indexOf(".");
            versionNumber = Integer.parseInt(pinfo.versionName.substring(0, firstDot));

            final boolean isChromeVersionOk = versionNumber > 65;
            map.putBoolean("isChromeGreaterThan65", isChromeVersionOk);
            callback.invoke(map);
            return;
        }

        map.putBoolean("isChromeGreaterThan65", false);
        callback.invoke(map);
    }
}
