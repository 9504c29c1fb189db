/*
 * Announces this app's package name, auto-version and subsystem capabilities to other apps through
 * an ordered broadcast, and passes each peer's reply bundle to every DiscoverableSubsystem in the
 * application. The constructor schedules a 1 ms delayed task that loads PackageInfo and reads
 * "auto-version" from the asset native/config.json. configureReceivers registers for discovery,
 * package-replaced, package-removed and re-init actions, then calls sendDiscoveryBroadcast. That
 * broadcast is sent only while the stored "last-introduction" value is below autoVersion, and
 * autoVersion stays 0 until the delayed task has parsed the config.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.StreamUtils;

public class DiscoveryManager extends ReceivingSubsystem implements Receiver
{
    public PackageManager packageManager = null;
    /**
     * Stays null until the delayed constructor task runs, or for good if the package lookup fails;
     * the version getters then fall back to "unknown" and 0.
     */
    public PackageInfo packageInfo = null;

    public final String packageName;

    /**
     * Set from config.json by the delayed task; optInt yields 0 when the key is missing or is not
     * a number.
     */
    public int autoVersion;

    @Override
    public void configure()
    {
        super.configure();
    }

    @Override
    public void configureReceivers()
    {
        super.configureReceivers();
        
        // All four actions go to onReceive below, which branches on the action string.
        registerReceiver( Arrays.asList(
                "org.fenberex.dialmyapp.DISCOVERY",
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_PACKAGE_REMOVED,
                "org.fenberex.dialmyapp.VERSION_RE_INIT"
        ), this );

        // This app's own DISCOVERY broadcast also reaches the receiver just registered; onReceive
        // ignores it because the package name matches.
        sendDiscoveryBroadcast();
    }

    /**
     * The same bundle serves as the outgoing broadcast extra and as the reply to a peer, so peers
     * always see package, auto-version and whatever keys each DiscoverableSubsystem adds to the
     * same bundle.
     */
    public Bundle buildDiscoveryBundle()
    {
        Bundle b = new Bundle();
        b.putString( "package", packageName );
        b.putInt( "auto-version", autoVersion );

        for ( Subsystem s: application.subsystems )
        {
            if ( s instanceof DiscoverableSubsystem )
                ((DiscoverableSubsystem)s).fillCapabilities( b );
        }
        return b;
    }

    public DiscoveryManager( final Context context )
    {
        super(context,DiscoveryManager.class.getName());

        packageManager = context.getPackageManager();
        packageName = application.getPackageName();

        // A package that is not found leaves pInfo null; an unreadable asset or bad JSON leaves
        // autoVersion unchanged.
        executeDelayed(new Runnable() {
            @Override
            public void run() {
                PackageInfo pInfo = null;
                try
                {
                    pInfo = packageManager.getPackageInfo(packageName, 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                packageInfo = pInfo;

                // read the auto-version from the bundled config
                try
                {
                    InputStream is = application.getAssets().open( "native/config.json");

                    String s = StreamUtils.getStreamContents( is );

                    try
                    {
                        JSONObject json = new JSONObject( s );
                        autoVersion = json.optInt( "auto-version" );
                    }
                    catch ( JSONException e )
                    {
                    }

                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }, 1, TimeUnit.MILLISECONDS);

    }

    public String getMyPackage()
    {
        return packageName;
    }

    public String getVersionName()
    {
        return null != packageInfo? packageInfo.versionName : "unknown";
    }
    public int getVersionCode()
    {
        return null != packageInfo? packageInfo.versionCode : 0;
    }

    public int getTargetSdkVersion() {
        int targetSdkVersion = 0;

        try {
            // The catch turns any failure reading applicationInfo into a target SDK of 0.
            targetSdkVersion = null != packageInfo ? packageInfo.applicationInfo.targetSdkVersion : 0;
        } catch (Exception ex) {}

        return targetSdkVersion;
    }

    public final void sendDiscoveryBroadcast()
    {
        // Sent once per auto-version: the final receiver below records the one introduced.
        if ( preferences.getInt( "last-introduction", -1 ) < autoVersion )
        {
            final Intent discoveryIntent = new Intent( "org.fenberex.dialmyapp.DISCOVERY" );
            discoveryIntent.putExtra( "package", buildDiscoveryBundle() );

            // Ordered broadcast: each peer receiver adds its bundle to the shared result extras,
            // and this final receiver runs once after all of them.
            application.sendOrderedBroadcast( discoveryIntent, null, new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                    // Passing false returns null when no peer added extras; otherwise each key is
                    // a replying package name mapped to that peer's bundle.
                    Bundle extras = getResultExtras( false );

                    if ( null != extras )
                    {
                        for ( String key : extras.keySet() )
                        {
                            Bundle bundle = extras.getBundle( key );
                            onReceivedOtherData( bundle );
                        }
                    }

                    // Recorded whether or not any peer replied, so later calls with the same
                    // autoVersion send nothing.
                    DiscoveryManager.this.preferences.putInt("last-introduction", autoVersion);
                }
            }, null, 0, null, null );
        }
    }

    public boolean isVersionLatest() {
        application.d("@DiscoveryManager isVersionLatest");
        return true;
    }

    @Override
    public void onReceive( ReceivingManager mgr, AppReceiver rcv, Intent intent )
    {
        String action = intent.getAction();

        if ( "org.fenberex.dialmyapp.DISCOVERY".equals( action ) )
        {
            Bundle b = intent.getBundleExtra( "package" );
            // Throws if a DISCOVERY intent arrives without the "package" bundle extra.
            String packageName = b.getString( "package" );

            if ( !this.packageName.equals( packageName ) )
            {
                onReceivedOtherData( b );
                // Passing true creates the result bundle when it is missing, so replies from
                // several apps build up under distinct package-name keys.
                Bundle back = rcv.getResultExtras( true );

                back.putBundle( this.packageName, buildDiscoveryBundle() );
            }
        }
        else if ( Intent.ACTION_MY_PACKAGE_REPLACED.equals( action ) )
        {
            for ( Subsystem s: application.subsystems )
            {
                if ( s instanceof DiscoverableSubsystem )
                {
                    ((DiscoverableSubsystem)s).onPackageReplaced();
                }
            }
        }
        else if ( Intent.ACTION_PACKAGE_REMOVED.equals( action )
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) ) {
            application.debugBroadcast("PACKAGE_REMOVED_TEST_HANDLED");
            
            // The intent data is a "package:" URI; its scheme-specific part is the removed package
            // name.
            String packageNameRemoved = intent.getData().getSchemeSpecificPart();

            application.d("@DiscoveryManager packageNameRemoved: " + packageNameRemoved);
        }
        else if ("org.fenberex.dialmyapp.VERSION_RE_INIT".equals(action)) {
            application.d("@DiscoveryManager ORG_MBTE_DIALMYAPP_VERSION_RE_INIT");
            application.debugBroadcast("ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED");
            // configure() only delegates to the superclass and does not re-read autoVersion.
            configure();
        }
    }

    /**
     * Expects a non-null bundle; it logs the peer's package and auto-version, then hands the whole
     * bundle to every DiscoverableSubsystem.
     */
    public void onReceivedOtherData( Bundle b )
    {
        String pkgName = b.getString( "package" );
        int pkgAutoVersion = b.getInt( "auto-version" );

        i( "Other: " + pkgName + ":" + pkgAutoVersion );         

        for ( Subsystem s: application.subsystems )
        {
            if ( s instanceof DiscoverableSubsystem )
            {
                ((DiscoverableSubsystem)s).onReceivedOtherData( b );
            }
        }
    }

}
