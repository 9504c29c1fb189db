/*
 * Provides network settings shared by REST client subsystems: stored file-send credentials, a TLS
 * socket factory with its trust managers, and a user-agent string built from configuration,
 * version and device data. Both error-logging overloads also report the message to analytics as a
 * rest_client_error event.
 */
package org.fenberex.dialmyapp.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.net.URI;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.userdata.DeviceIdentity;
import net.request.SslConfig;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoverableSubsystem;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;

public abstract class NetClient extends DiscoverableSubsystem {
    public URI baseUri;
    public DiscoveryManager discoveryManager;

    public NetClient(Context context, String tag) {
        super(context, tag);
    }

    public Pair<String, String> getSendFileCredentials() {
        // Missing preference keys fall back to empty strings, so absent credentials come back as
        // two empty strings.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        String username = preferences.getString("dma_user_for_send_file", "");
        String password = preferences.getString("dma_pwd_to_send_file", "");

        return new Pair<String, String>(username, password);
    }

    public Pair<SSLSocketFactory, TrustManager[]> getTlsSocketFactoryPair() {
        return SslConfig.createSslFactory(application);
    }

    public String getUserAgent() {
        IConfiguration config = application.getConfiguration();
        // Without a configuration the prefix is just DMA; with a configured prefix X it becomes
        // X.DMA.
        String prefix = (config != null ? config.getUserAgentStringPrefix(application) + "." : "") + "DMA";

        StringBuilder builder = new StringBuilder();
        // For example, version name 1.2 and code 12 give X.DMA/1.2:12 (Linux; U; Android ...)
        // followed by the device id, then "; dmaPackage" and the network package name.
        // discoveryManager must be set before this runs.
        builder.append(prefix)
                .append('/')
                .append(discoveryManager.getVersionName())
                .append(':')
                .append(discoveryManager.getVersionCode())
                .append(" (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ") " + DeviceIdentity.getDeviceId(application))
                .append("; dmaPackage ")
                .append(BaseApplication.getPackageForNetwork(application));

        String userAgent = builder.toString();
        i("UserAgent=" + userAgent);
        return userAgent;
    }

    @Override
    public void e(String message, Throwable t) {
        // The base logging runs first, then the same message is sent as an analytics event.
        super.e(message, t);

        GAManager.sendEvent(application, "rest_client_error", message);
    }

    @Override
    public void e(String message) {
        super.e(message);

        GAManager.sendEvent(application, "rest_client_error", message);
    }
}
