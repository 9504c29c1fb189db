package app.eventbus;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

/**
 * Poster bound to a looper's thread, for the given bus; a delivery may use the thread at most the
 * given number of milliseconds before it yields.
 */
public class HandlerPoster extends Handler implements Poster {
    public final EventBus eventBus;
    public final int maxMillisInsideHandleMessage;

    public HandlerPoster(EventBus eventBus, Looper looper, int maxMillisInsideHandleMessage) {
        super(looper);
        this.eventBus = eventBus;
        this.maxMillisInsideHandleMessage = maxMillisInsideHandleMessage;
    }
}
