/*
 * Holds an on-air flag that is saved in preferences under "onAir", restored in configure and
 * reported through fillCapabilities. setOnAir acts only on an actual change: it saves the new
 * value and then runs and clears every queued listener. Callers queue a listener by adding a
 * Runnable to the public list; it fires at the next transition in either direction.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnAirManager extends DiscoverableSubsystem {

    public boolean onAir;
    public final List<Runnable> onAirListeners = Collections.synchronizedList(new ArrayList<Runnable>());

    public OnAirManager(Context context) {
        super(context, "OnAirManager");
    }

    public synchronized boolean isOnAir(){
        return onAir;
    }

    /**
     * Listeners are one-shot: the list is cleared after each notification. They run while the
     * list's lock is held, and, called from setOnAir, this object's lock too.
     */
    public void notifyOnAirChanged(boolean visibility){
        // The value is saved before any listener runs.
        this.preferences.putBoolean("onAir", visibility);
        synchronized (onAirListeners) {
            for (Runnable c : onAirListeners) {
                c.run();
            }
            onAirListeners.clear();
        }
    }

    public synchronized void setOnAir(boolean newVisibility){
        // A call with the current value does nothing: setOnAir(true) twice in a row runs the
        // listeners only once.
        if(this.onAir != newVisibility){
            this.onAir = newVisibility;
            notifyOnAirChanged(newVisibility);
        }
    }

    @Override
    public void fillCapabilities(Bundle capabilities) {
        capabilities.putBoolean("onAir", onAir);
    }

    @Override
    public void configure() {
        super.configure();
        // Restores the last saved value, false if none, without notifying listeners.
        onAir = this.preferences.getBoolean("onAir", false);
    }
}
