/*
 * Reads an auth token and its expiry time from shared preferences. On API 23 and above it uses an
 * encrypted store, and it falls back to the default preferences otherwise or when that store
 * cannot be built. Each getter calls getPrefs again, so every read builds the master key and the
 * store anew. One static callback is kept in tokenListener through setTokenListener.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;

public class TokenStore {

    /**
     * Static, so one listener serves the whole process, and each call to setTokenListener replaces
     * the last one.
     */
    public static ITypedCallback<Boolean> tokenListener;

    // Encrypted preferences on API 23+, plain default preferences otherwise or on failure
    public static SharedPreferences getPrefs(final Context context) {
        SharedPreferences res = null;

        // EncryptedSharedPreferences needs API 23 (M), so older devices go straight to the default
        // preferences below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                res = EncryptedSharedPreferences.create(
                        context,
                        "DMA_secretSharedPrefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (final GeneralSecurityException e) {
                // Either exception leaves res null, so the plain default preferences are returned
                // instead and values written there are not encrypted.
                BaseApplication.logInfo("Exception in secured shared preferences=" + e);
            } catch (final IOException e) {
                BaseApplication.logInfo("Exception in secured shared preferences=" + e);
            }
        }
        if (res == null)
            res = PreferenceManager.getDefaultSharedPreferences(context);
        return res;
    }

    public static String getAuthToken(Context context) {
        return getPrefs(context).getString("DMA_authToken", null);
    }

    public static long getAuthTokenValidity(Context context) {
        // Returns 0 when no validity was stored, which makes isTokenExpiring true for any
        // non-negative time.
        return getPrefs(context).getLong("DMA_authTokenValidity", 0);
    }

    public static boolean hasAuthToken(Context context) {
        // A missing key and a stored empty string both count as having no token.
        return !TextUtils.isEmpty(getPrefs(context).getString("DMA_authToken", null));
    }

    public static boolean isTokenExpiring(final Context context, long time) {
        // Compares the remaining lifetime in milliseconds with time. A validity 10000 ms ahead and
        // a time of 60000 give 10000 <= 60000, so the token counts as expiring.
        return getPrefs(context).getLong("DMA_authTokenValidity", 0) - System.currentTimeMillis() <= time;
    }

    public static void setTokenListener(final ITypedCallback<Boolean> tokenListener) {
        TokenStore.tokenListener = tokenListener;
    }
}
