/*
 * Binds event delivery to the Android main thread. Its posters are HandlerPosters on the main
 * looper, and the current thread counts as main only when its looper is the main looper.
 */
package app.eventbus.android;

import android.os.Looper;

import app.eventbus.HandlerPoster;
import app.eventbus.MainThreadSupport;
import app.eventbus.Poster;

import org.greenrobot.eventbus.EventBus;

public class AndroidMainThreadSupport implements MainThreadSupport {
    @Override
    public Poster createPoster(EventBus eventBus) {
        return new HandlerPoster(eventBus, Looper.getMainLooper(), 10);
    }

    @Override
    public boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
