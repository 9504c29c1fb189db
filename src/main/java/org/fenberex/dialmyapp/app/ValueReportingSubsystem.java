/*
 * Base for subsystems that report a value on a schedule. The interval comes from the preference
 * "UPDATE_INTERVAL_FROM_SERVER_<name>", falls back to the subclass default, and is cached in
 * updateInterval. Saved data and the last-update time live under keys built from the name. A
 * forced intent clears the saved data, sets reportPending and calls ReportingSubsystem's tryReport
 * directly, because this class's own tryReport does nothing. Next-update delays are the interval
 * stretched by a random factor.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ValueReportingSubsystem extends ReportingSubsystem {

    /**
     * Two days, which is 172,800,000 ms. The field is static and mutable, so a change affects
     * every subclass.
     */
    public static Long defaultUpdatePeriod = TimeUnit.DAYS.toMillis(2);

    public static Long getDefaultUpdatePeriod() {
        return defaultUpdatePeriod;
    }

    public abstract Long getDefaultUpdateInterval();

    public final String savedDataKey;
    public final String lastUpdateKey;
    public long updateInterval;
    public final AtomicBoolean reportPending = new AtomicBoolean(false);

    public ValueReportingSubsystem(Context application, String name, String url) {
        super(application, name, url);
        // Runs before savedDataKey and lastUpdateKey are assigned; it needs only name and
        // preferences.
        refreshUpdateInterval();
        lastUpdateKey = name + "_lastUpdate";
        savedDataKey = name + "_savedData";
    }

    /**
     * Throttles updates. It returns false while less than the minimum period (default 3,600,000
     * ms, one hour) has passed since the stored time. Otherwise it stores now and returns true,
     * and any exception also yields true.
     */
    public synchronized boolean checkUpdatePeriodPassed() {
        try {
            long minimalUpdatePeriod = preferences.getLong(name + "_minUpdatePeriod", 3600000L);
            long lastUpdatedTime = preferences.getLong(name + "_newlastupdate", 0L);

            // Example: with the minimum at 3,600,000 and 1,800,000 ms elapsed, the check fails and
            // returns false. With a stored time of 0, the first call always passes.
            if(System.currentTimeMillis() - lastUpdatedTime < minimalUpdatePeriod) {
                BaseApplication.i(name + " update cancel. minimal update period is not passed yet");
                return false;
            }

            // The time is written only on success, so rejected calls do not push the window
            // forward.
            preferences.putLong(name + "_newlastupdate", System.currentTimeMillis());
        } catch (final Throwable exc) {
            BaseApplication.i("exception in udpatePeriod mechanism "  + exc.getMessage());
        }
        return true;
    }

    public void refreshUpdateInterval() {
        updateInterval = getUpdateInterval(name);
    }

    /**
     * Compares the stored value with the cached one. On a change it caches the new value and
     * re-registers periodic work named after the subsystem with force true, which replaces the
     * existing schedule.
     */
    public void rescheduleIfIntervalChanged() {
        if (getUpdateInterval(name) != updateInterval) {
            refreshUpdateInterval();
            WakeUpServiceJob.scheduleDelayedWork(name, updateInterval, new Bundle(), true, application);
        }
    }

    /**
     * An empty string and 0 together mark the saved value as absent.
     */
    public void clearSavedData() {
        preferences.putString(savedDataKey, "");
        preferences.putLong(lastUpdateKey, 0L);
    }

    public Long getUpdateInterval(final String name) {
        final String key = "UPDATE_INTERVAL_FROM_SERVER_" + name;
        return preferences.getLong(key, getDefaultUpdateInterval());
    }

    @Override
    public void handleIntent(final Intent intent)
    {
        i(".handleIntent()");
        sendUpdateIfForced(intent.getBooleanExtra("force", false));
    }

    public void scheduleNextUpdate() {
            // The delay falls in [interval, interval × (1 + coef)). With 172,800,000 ms and the
            // default coefficient 0.2, it lies between 172,800,000 and 207,360,000 ms.
            long nextTime = (long)(updateInterval * (1 +
                    application.getPreferences().getFloat("DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS", 0.2F) * Math.random()));
            i("Scheduling next update in " + TimeUnit.MILLISECONDS.toMinutes(nextTime) + " min");
            scheduleWakeup(System.currentTimeMillis() + nextTime, false);
    }

    public void saveDataAndScheduleUpdate(final String dataToSave, final long currentTime) {
        // Data and time are stored before the next wakeup is computed from currentTime rather than
        // the clock.
        preferences.putString(savedDataKey, dataToSave);
        preferences.putLong(lastUpdateKey, currentTime);
        long nextTime = (long)(updateInterval * (1 + application.getPreferences().getFloat("DMA_KEY_UPDATE_PERIOD_RANDOM_PART_COEF_VRS", 0.2F) * Math.random()));
        i("Scheduling next update in " + TimeUnit.MILLISECONDS.toMinutes(nextTime) + " min");
        scheduleWakeup(currentTime + nextTime, false);
    }

    public void scheduleWakeup(final long triggerAt, final boolean force) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("force", force);
    }

    public void sendUpdateIfForced(final boolean force) {
        if(force) {
            i("try send update");
            clearSavedData();
            reportPending.set(true);
            // Calls the superclass directly because the override below is empty.
            super.tryReport();
        }
    }

    @Override
    public void tryReport() { }

    /** Same as saveDataAndScheduleUpdate. */
    public void reportValue(final String value, final long currentTime) {
        saveDataAndScheduleUpdate(value, currentTime);
    }

    /** Same as scheduleNextUpdate. */
    public void skipReport() {
        scheduleNextUpdate();
    }

    /** Same as sendUpdateIfForced. */
    public void sendUpdate(final boolean force) {
        sendUpdateIfForced(force);
    }

    public void saveLastUpdate(long currentTime) {
        preferences.putLong(lastUpdateKey, currentTime);
    }

    @Override
    public void onPackageReplaced() {
        // Force is false, so sendUpdateIfForced sends nothing here.
        sendUpdateIfForced(false);
    }

    @Override
    public void onStartup() {
        super.onStartup();
    }

    @Override
    public void scheduleUpdateWhenNetworkNotAvailable() {
        scheduleNextUpdate();
    }
}
