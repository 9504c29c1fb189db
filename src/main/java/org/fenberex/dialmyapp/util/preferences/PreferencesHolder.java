/*
 * Wraps one SharedPreferences instance with typed getters and setters, and stores string maps as
 * JSON text under a single key. Most accessors are synchronized on the holder, so reads and edits
 * made through one holder do not interleave. The plain setters write with apply, which updates
 * memory at once and saves to disk in the background. putStringAndCommit and saveMap use commit,
 * which blocks until the write is stored. Subclasses such as LucyPreferences add named keys on top
 * of these generic calls.
 */
package org.fenberex.dialmyapp.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.config.Flags;

import org.json.JSONObject;

public class PreferencesHolder {
    public static final String LIBRARY_PREFS_NAME = "DialMyAppLibrary_preferences";
    /**
     * Public and final: callers can reach the same instance here or through getNative.
     */
    public final SharedPreferences sharedPreferences;

    public PreferencesHolder(final Context context) {
        // Flags.USE_LIBRARY_PREFERENCES chooses between a private file named LIBRARY_PREFS_NAME
        // and the app's default preferences, so the same keys can live in either file depending on
        // the build flag.
        this.sharedPreferences = Flags.USE_LIBRARY_PREFERENCES ?
                context.getSharedPreferences(LIBRARY_PREFS_NAME, Context.MODE_PRIVATE) :
                PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferencesHolder(final SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public synchronized void clear() {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public synchronized boolean getBoolean(final String key, final boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public synchronized float getFloat(final String key, final float defValue) {
        return sharedPreferences.getFloat(key, defValue);
    }

    public synchronized int getInt(final String key, final int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public synchronized long getLong(final String key, final long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public synchronized SharedPreferences getNative() {
        return this.sharedPreferences;
    }

    /**
     * Returns null for an absent key, while the two-argument overload below returns the caller's
     * default instead.
     */
    public synchronized String getString(final String key) {
        return sharedPreferences.getString(key, null);
    }

    public synchronized Set<String> getStringSet(final String key) {
        // An absent key yields an empty immutable set rather than null.
        return sharedPreferences.getStringSet(key, Collections.<String>emptySet());
    }

    public Map<String, String> loadMap(String key) {
        Map<String, String> map = new HashMap<String, String>();
        if (sharedPreferences != null) {
            try {
                // An absent key falls back to the text of an empty JSON object, so the loop adds
                // nothing and an empty map is returned.
                String json = sharedPreferences.getString(key, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String k = keysItr.next();
                    // A value that is not a JSON string fails this cast; the exception is caught
                    // below and the map is returned with only the entries read before it. For
                    // {"a":"x","b":1}, the result is either {"a":"x"} or empty, depending on the
                    // order in which the keys are iterated.
                    String v = (String) jsonObject.get(k);
                    map.put(k, v);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public synchronized void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    public synchronized void putInt(final String key, final int value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public synchronized void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public synchronized void putString(final String key, final String value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Same as putString, but commit blocks the calling thread until the value is written, so the
     * value has reached storage once this returns.
     */
    public synchronized void putStringAndCommit(final String key, final String value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putStringSet(final String key, final Set<String> values) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    public synchronized void remove(final String key) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public void saveMap(String key, Map<String, String> data) {
        try {
            if (sharedPreferences != null) {
                // The map is serialized to JSON first. Any exception from here on is swallowed,
                // and the key then keeps its previous contents or stays removed.
                String json = (new JSONObject(data)).toString();
                SharedPreferences.Editor prefEditor = sharedPreferences.edit();
                // The key is removed and committed first; the new JSON is then put and committed
                // through the same editor, so two synchronous writes happen.
                prefEditor.remove(key).commit();
                prefEditor.putString(key, json);
                prefEditor.commit();
            }
        } catch (Exception e) {

        }
    }

    public void setFloat(final String key, final float value) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Unlike getString(key), this returns def rather than null when the key is absent.
     */
    public synchronized String getString(String key, String def) {
        return sharedPreferences.getString(key, def);
    }
}
