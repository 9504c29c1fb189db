/*
 * Plays a series of short vibration pulses over a given duration by posting a CountDownTimer to
 * the main thread. turnOnVibro returns before any vibration happens. The timer then fires every
 * 500 ms, and each tick requests a 200 ms pulse: through VibrationEffect from API 26, and the
 * older vibrate(long) below it.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.fenberex.dialmyapp.app.BaseApplication;

public class VibroUtils {
    public static final String VIBRO_ACTION = "vibro";
    public static final String VIBRO_DURATION = "duration";
    public static final String TAG = "VibroUtils";

    public static void turnOnVibro(final long duration, final Context context) {
            BaseApplication.i("turnOnVibro: begin");
            // The catch only covers creating and posting the task; errors inside run() happen
            // later on the main thread and are not caught here.
            try {
                    // Running on the Main Thread is mandatory
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                    final Vibrator vibrator = (Vibrator) context
                                            .getSystemService(Context.VIBRATOR_SERVICE);
                                    // A CountDownTimer needs a Looper thread, which the main
                                    // looper supplies. With a duration of 2000 ms, ticks come near
                                    // 0, 500, 1000 and 1500 ms, giving about four pulses.
                                    new CountDownTimer(duration, 500) {
                                            public void onTick(long millisUntilFinished) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                                                    }
                                                    else {
                                                            vibrator.vibrate(200);
                                                    }
                                            }

                                            public void onFinish() {
                                                    BaseApplication.i("timer onFinish");
                                            }
                                    }.start();
                            }
                    });
            } catch (Exception exception) {
                    BaseApplication.e("VibroUtils err: " + exception.getLocalizedMessage());
            }
            BaseApplication.i("turnOnVibro: end");
    }
}
