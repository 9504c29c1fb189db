package org.fenberex.dialmyapp.app;

import android.content.Intent;

/**
 * Target of ReceivingManager.dispatchIntent: gets every broadcast whose action it registered.
 */
public interface Receiver {
    void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent);
}
