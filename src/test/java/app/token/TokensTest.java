package app.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import app.auth.TokenStore;

import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The auth token store and the phone token built from the detected number. */
@RunWith(RobolectricTestRunner.class)
public class TokensTest {

    @Test
    public void authTokenAndPhoneToken() throws Exception {
        BaseApplication app = AppUnderTest.start();
        assertFalse(TokenStore.hasAuthToken(app));
        // No AndroidKeyStore under Robolectric: the store is the plain default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DMA_authToken", "auth-1")
                .putLong("DMA_authTokenValidity", System.currentTimeMillis() + 60_000).commit();
        assertEquals("auth-1", TokenStore.getAuthToken(app));
        assertFalse(TokenStore.isTokenExpiring(app, 30_000));
        assertTrue(TokenStore.isTokenExpiring(app, 90_000));

        assertNull(PhoneTokenProvider.getPhoneToken(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DMA_SEND_PRIVATE_INFO", true).commit();
        app.get(PhoneManager.class).storeDetectedNumber("+525512340000");
        String token = PhoneTokenProvider.getPhoneToken(app);
        assertEquals(TimeTokens.formatDate("America/Mexico_City") + "%+525512340000", TokenCrypto.decrypt("", token));
    }
}
