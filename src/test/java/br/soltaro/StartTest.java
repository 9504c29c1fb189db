package br.soltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCreatesSubsystemsChannelsAndPeriodicWork() throws Exception {
        BaseApplication app = AppUnderTest.start();
        assertTrue(app instanceof MainApplication.DialMyApp);
        // createSubsystems' list, then subsystems that these inject
        for (String name : new String[]{"MessageManager", "GCMManager", "SIM", "UserDataManager", "PhoneManager",
                "PositionManager", "GAManager", "ConfigurationDataManager", "StartProfileIfCallInProgress",
                "IntercommunicationWorkHelper", "PushSubscribeWorkHelper", "PhoneNumberDetectionManager",
                "CompanyProfileManager", "BloomerManager", "WellknownManager", "PrefetchManager", "ZipCacheManager",
                "OnAirManager", "ReceivingManager", "NetConnection", DiscoveryManager.class.getName()}) {
            assertTrue(name, app.subsystemsByName.containsKey(name));
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AppUnderTest.await(() -> notifications.getNotificationChannel(InjectingRef.RINGER_ALARM_CHANNEL_ID) != null
                && notifications.getNotificationChannel(InjectingRef.START_PAGE_FROM_BACKGROUND_CHANNEL_ID) != null);
        WorkManager work = WorkManager.getInstance(app);
        for (String name : new String[]{"UserDataManager", "PhoneNumberDetectionManager", "WellknownManager",
                "ConfigurationDataManager", "CompanyProfileManager"}) {
            List<WorkInfo> unique = work.getWorkInfosForUniqueWork(name).get();
            assertEquals(name, 1, unique.size());
            assertFalse(name, unique.get(0).getState().isFinished());
        }
        assertEquals(app.getPackageName(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("DMA_appPackage", null));
    }
}
