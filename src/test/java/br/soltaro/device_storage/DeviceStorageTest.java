package br.soltaro.device_storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import br.soltaro.AppStart;
import br.soltaro.MainActivity;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {

    @Test
    public void keepsValuesInTheDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceStorage storage = (DeviceStorage) AppStart.modules(new MainActivity(), context).get("DeviceStorage");

        assertNull(storage.get("@notification/123"));
        storage.set("@notification/123", "{\"a\":1}");
        assertEquals("{\"a\":1}", storage.get("@notification/123"));
        assertEquals("{\"a\":1}", PreferenceManager.getDefaultSharedPreferences(context).getString("@notification/123", null));
    }
}
