/*
 * Typed access to two stored values through PreferencesHolder: a last-update timestamp that reads
 * as 0 when it was never set, and a shortcut-created flag that reads as false when it was never
 * set.
 */
package org.fenberex.dialmyapp.util.preferences;

import android.content.SharedPreferences;

public final class LucyPreferences extends PreferencesHolder {
    private static final String LAST_TIME_UPDATE = "lastTimeUpdate";
    private static final String SHORTCUT_CREATED = "SHORTCUT_CREATED";

    public LucyPreferences(final SharedPreferences sharedPreferences) {
        super(sharedPreferences);
    }

    public long getLastTimeUpdate() {
        return getLong(LAST_TIME_UPDATE, 0);
    }

    public boolean getShortcutCreated() {
        return getBoolean(SHORTCUT_CREATED, false);
    }

    /**
     * The setters go through PreferencesHolder's apply-based writes, so a value is readable at
     * once but reaches disk asynchronously.
     */
    public void setLastTimeUpdate(final long value) {
        putLong(LAST_TIME_UPDATE, value);
    }

    public void setShortcutCreated(final boolean value) {
        putBoolean(SHORTCUT_CREATED, value);
    }
}
