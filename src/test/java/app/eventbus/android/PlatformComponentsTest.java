package app.eventbus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.eventbus.MainThreadSupport;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EventBus copy's Android components as its loader finds them on a device's main looper. */
@RunWith(RobolectricTestRunner.class)
public class PlatformComponentsTest {
    @Test
    public void androidComponentsTellTheMainThreadAndPostToIt() throws Exception {
        assertTrue(PlatformComponents.isAvailable());
        MainThreadSupport support = PlatformComponents.getInstance().mainThreadSupport;
        assertTrue(support.isMainThread());
        AtomicBoolean mainOnOtherThread = new AtomicBoolean(true);
        Thread other = new Thread(() -> mainOnOtherThread.set(support.isMainThread()));
        other.start();
        other.join();
        assertFalse(mainOnOtherThread.get());

        AtomicReference<Looper> ranOn = new AtomicReference<>();
        Thread poster = new Thread(() -> ((Handler) support.createPoster(EventBus.getDefault())).post(() -> ranOn.set(Looper.myLooper())));
        poster.start();
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper(), ranOn.get());
    }
}
