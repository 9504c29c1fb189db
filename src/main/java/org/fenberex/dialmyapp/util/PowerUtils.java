package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

/**
 * Makes and takes wake locks, to switch the screen on for a call page or a message popup.
 */
public class PowerUtils {
    private static final PowerUtils INSTANCE = new PowerUtils();

    public static PowerUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Takes a new lock with no timeout. It is not reference-counted: acquire again has no further
     * effect and one release frees it, so a holder may take it again when shown and release it
     * when hidden.
     */
    public PowerManager.WakeLock acquireWakeLock(Context context, int flags, String tag) {
        return acquireWakeLock(context, flags, tag, 0, false);
    }

    /**
     * Takes a new lock, released by the system after timeout ms when timeout is positive.
     */
    public PowerManager.WakeLock acquireWakeLock(Context context, int flags, String tag, long timeout, boolean referenceCounted) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(flags, TextUtils.isEmpty(tag) ? "DMA:wakelock" : tag);
        lock.setReferenceCounted(referenceCounted);
        if (timeout > 0) {
            lock.acquire(timeout);
        } else {
            lock.acquire();
        }
        return lock;
    }
}
