package net.request;

import android.content.Context;
import android.util.Pair;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS set-up for the SDK's HTTPS connections: the platform's default trust, which on a JVM follows
 * its trust-store setting (javax.net.ssl.trustStore).
 */
public final class SslConfig {

    private SslConfig() {
    }

    public static Pair<SSLSocketFactory, TrustManager[]> createSslFactory(Context context) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return new Pair<>(sslContext.getSocketFactory(), trustManagers);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
