package org.fenberex.dialmyapp.app;

import android.content.Context;

import java.util.List;

/**
 * A subsystem that registers broadcast receivers with the ReceivingManager. ReceivingManager.configure
 * calls configureReceivers on each one while its receiver map can still change.
 */
public class ReceivingSubsystem extends Subsystem {
    public ReceivingManager receivingManager;

    public ReceivingSubsystem(final Context context, final String name) {
        super(context, name);
    }

    public void configureReceivers() {
    }

    public void registerReceiver(final String action, final Receiver receiver) {
        receivingManager.registerReceiver(action, receiver);
    }

    public void registerReceiver(final List<String> actions, final Receiver receiver) {
        receivingManager.registerReceiver(actions, receiver);
    }
}
