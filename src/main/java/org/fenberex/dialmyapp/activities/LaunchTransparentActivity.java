/*
 * Clears the launch-from-background flag through XiaomiUtils and finishes inside onCreate, so the
 * activity closes as soon as it is created. On Lollipop and later the status bar is made
 * transparent so the activity barely shows.
 */
package org.fenberex.dialmyapp.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public class LaunchTransparentActivity extends Activity {
    public static String launchFromBackgroundFlag = "XIAOMI_LAUNCH_FROM_BG_FLAG";

    public final void clearLaunchFromBackground() {
        XiaomiUtils utils = XiaomiUtils.newInstance(this);
        // newInstance can return null, and then nothing is cleared but the activity still
        // finishes.
        if (utils != null) {
            utils.clearLaunchFromBackgroundFlag(this);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        BaseApplication.logInfo("XiaomiUtils: LaunchTransparentActivity onCreate start");
        super.onCreate(savedInstanceState);
        // Make transparent statusbar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                getWindow() != null) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        clearLaunchFromBackground();
        BaseApplication.logInfo("XiaomiUtils: LaunchTransparentActivity pre-finish");
        // Called in onCreate, so the activity never reaches a visible running state.
        finish();

    }
}
