package org.fenberex.dialmyapp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenberex.dialmyapp.app.Subsystem;

/**
 * Tells listeners when location providers are switched on or off (PROVIDERS_CHANGED). It listens
 * only while it has listeners.
 */
public class PositionManager extends Subsystem {

    public interface ProviderChangedListener {
        void onProviderChanged(Intent intent);
    }

    private final List<ProviderChangedListener> listeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (ProviderChangedListener listener : listeners) {
                listener.onProviderChanged(intent);
            }
        }
    };

    public PositionManager(Context context) {
        super(context, "PositionManager");
    }

    public synchronized void addProviderChangeListener(ProviderChangedListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                application.registerReceiver(receiver, filter);
            }
        }
    }

    public synchronized void removeProviderChangeListener(ProviderChangedListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            application.unregisterReceiver(receiver);
        }
    }
}
