package lib.sdk.core.actions;

import android.net.ConnectivityManager;

import java.util.Collection;
import java.util.Collections;

/**
 * Broadcast actions that AppReceiver always hands on, whatever else it filters.
 */
public final class ReceiverActions {

    private ReceiverActions() {
    }

    public static final Collection<String> connectivityActions =
            Collections.singletonList(ConnectivityManager.CONNECTIVITY_ACTION);
}
