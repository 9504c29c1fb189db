/*
 * Base for subsystems that push pending data to a server whenever something may have changed: a
 * connectivity or phone-state broadcast, a handled intent or a package replacement each calls
 * tryReport, which hands this object to its actor. run then asks the subclass for data through
 * wantToSend, sends it with doSend, and posts a SubsystemFinishedEvent when an EventBus subscriber
 * exists. Each run makes at most one send attempt.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.NetworkManager;

public abstract class ReportingSubsystem extends DiscoverableSubsystem implements Runnable, Receiver {

    /**
     * Per-subsystem actor named after the subsystem; every tryReport goes through it instead of
     * calling run directly.
     */
    private final Actor actor;

    public NetConnection netConnection;
    public TelephonyManager telephonyManager;
    public NetworkManager networkManager;
    public PhoneUtils phoneUtils;

    public final String url;

    private AtomicInteger retryCont = new AtomicInteger(0);
    private static final int MAX_TRIES = 5;
    private static final int INITIAL_DELAY = 2;

    public ReportingSubsystem(Context context, String name, String url) {
        super(context, name);
        this.netConnection = NetConnection.getInstance(application);
        this.url = url;
        actor = new Actor(application, "Actor@" + name);
    }

    /**
     * Return true only when the data was delivered; a false result or any thrown exception counts
     * as failure in run.
     */
    public abstract boolean doSend(Object data) throws Exception;

    /**
     * Return null when there is nothing to send, which ends run without calling doSend.
     */
    public abstract Object wantToSend();

    @Override
    public void configureReceivers() {
        super.configureReceivers();
        registerReceiver(ConnectivityManager.CONNECTIVITY_ACTION, this);
        registerReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED, this);
    }

    @Override
    public void handleIntent(Intent intent) {
        logInfo(".handleIntent()");
        tryReport();
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        tryReport();
    }

    @Override
    public void onReceive(ReceivingManager rm, AppReceiver receiver, Intent intent) {
        tryReport();
    }

    @Override
    final public void run() {
        logInfo("before get data");
        Object data = wantToSend();
        logInfo("want to send");
        if (data == null) {
            logInfo("data is null, exiting");
            if(EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)) EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            return;
        }
        boolean success = false;
        try {
            logInfo("Trying to send");
            success = doSend(data);
        } catch (Throwable tr) {
            logError(tr);
        }
        // No retry is scheduled on failure; the next broadcast, intent or package replacement
        // starts another attempt.
        if (!success) {
            if(EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)) EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            return;
        }
        logInfo("Successfully sent");
        // The retry counter is reset only here, after a successful send.
        retryCont.set(0);
        BaseApplication.logInfo("send SubsystemFinishedEvent for name="+getName());
        if(EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)) EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
    }

    public boolean checkNetConnection() {
        if (netConnection == null) {
            BaseApplication.logInfo(String.format("@%s %s", name, "netConnection=null"));
            return false;
        }
        return true;
    }

    public void scheduleUpdateWhenNetworkNotAvailable() {
    }

    public void tryReport() {
        actor.execute(this);
    }
}
