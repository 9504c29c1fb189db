/*
 * Routes intents to receivers by action. During configure every ReceivingSubsystem in the
 * application registers its receivers here; postConfigure then freezes the action map, and
 * dispatchIntent calls each receiver listed under the intent's action in registration order.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceivingManager extends Subsystem {
    /**
     * Maps each action to the receivers registered for it; replaced by a read-only view once
     * postConfigure runs.
     */
    public Map<String, List<Receiver>> receivers = new HashMap<String, List<Receiver>>();

    public ReceivingManager(Context application) {
        super(application, "ReceivingManager");
    }

    public void dispatchIntent(AppReceiver receiver, Intent intent){
        String action = intent.getAction();
        // An action with no entry, including a null action, dispatches to nobody.
        List<Receiver> rs = receivers.get(action);
        if(rs!=null) {
            for(Receiver r : rs){
                r.onReceive(this, receiver, intent);
            }
        }
    }

    @Override
    public void configure() {
        super.configure();
        for(Subsystem s : application.subsystems){
            if(s instanceof ReceivingSubsystem) {
                ReceivingSubsystem rs = (ReceivingSubsystem) s;
                rs.configureReceivers();
            }
        }
    }

    @Override
    public void postConfigure() {
        // From here on, registering a new action makes put throw UnsupportedOperationException;
        // the per-action lists stay mutable ArrayLists, so adding to an existing action still
        // works.
        receivers = Collections.unmodifiableMap(receivers);
    }

    public void registerReceiver(String action, Receiver receiver){
        List<Receiver> rs = receivers.get(action);
        if (rs == null) {
            rs = new ArrayList<Receiver>();
            receivers.put(action, rs);
        }
        // Duplicates are kept: a receiver registered twice for one action is called twice per
        // dispatch.
        rs.add(receiver);
    }

    public void registerReceiver(List<String> actions, Receiver receiver){
        for(String action : actions) registerReceiver(action, receiver);
    }
}
