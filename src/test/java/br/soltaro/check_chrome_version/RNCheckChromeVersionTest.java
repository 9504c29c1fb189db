package br.soltaro.check_chrome_version;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import br.soltaro.AppStart;
import br.soltaro.MainActivity;

import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNCheckChromeVersionTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final RNCheckChromeVersion module =
            (RNCheckChromeVersion) AppStart.modules(new MainActivity(), context).get("RNCheckChromeVersion");

    private boolean answer() {
        List<Object> replies = new ArrayList<>();
        module.isChromeInstalledAndVersionGreaterThan65(args -> replies.add(args[0]));
        assertEquals(1, replies.size());
        return ((ReadableMap) replies.get(0)).getBoolean("isChromeGreaterThan65");
    }

    private void installChrome(String versionName) {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = versionName;
        shadowOf(context.getPackageManager()).installPackage(chrome);
    }

    @Test
    public void answersWhetherChromeIsAboveVersion65() {
        assertEquals(false, answer());
        installChrome("65.0.3325.109");
        assertEquals(false, answer());
        installChrome("66.0.3359.158");
        assertEquals(true, answer());
    }
}
