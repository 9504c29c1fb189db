package app.eventbus;

import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

/**
 * Poster bound to a looper's thread. The app posts through greenrobot's EventBus, so nothing is
 * delivered through this copy; the bus and the time limit are not kept.
 */
public class HandlerPoster extends Handler implements Poster {

    public HandlerPoster(EventBus eventBus, Looper looper, int maxMillisInsideHandleMessage) {
        super(looper);
    }
}
