/*
 * Hosts a Cordova web view inside an Android activity: onCreate stores or restores the launch
 * intent, builds the layout, wires Cordova with custom web and chrome clients, exposes a
 * SharedProperties object to page scripts and then loads a URL taken from the intent. The activity
 * implements CordovaInterface, so plugins send activity results and permission requests back
 * through it, tracked in activityResultCallback and pendingPermissionPlugins. A phone state
 * listener, registered in onResume and removed in onPause, shows or hides an end-call panel. When
 * DMAController reports a stopped state, onCreate returns before any views or web view exist, and
 * the other lifecycle callbacks check the same state.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.sdk.web.config.DmaChromeClient;
import app.config.DmaConfigParser;
import app.config.Flags;
import app.config.LayoutIds;
import app.config.SharedProperties;
import app.config.StringResources;
import app.config.ViewIds;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.activities.InboxActivity;
import org.fenberex.dialmyapp.activities.ViewProfileActivity;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.DiscoveryManager;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.BloomerManager;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.UtilsHuawei;

public class WebViewActivity extends AppAwareActivity implements CordovaInterface {
	/**
	 * Static, so the Huawei protected-apps dialog in onCreate appears at most once per process
	 * rather than once per activity instance.
	 */
	public static boolean huaweiDialogShown;
	/**
	 * onRequestPermissionsResult compares against this code to tell the activity's own batch
	 * request from requests made by plugins.
	 */
	public final int permissionRequestCode = 124;

	/**
	 * Receives onActivityResult; set by startActivityForResult or setActivityResultCallback and
	 * not cleared after a result is delivered.
	 */
	public CordovaPlugin activityResultCallback;
	public boolean keepRunning;
	/**
	 * Holds the keepRunning value from just before a plugin launched an activity for result.
	 */
	public boolean activityResultKeepRunning;
	/**
	 * Exposed to page scripts as __LucyConnector__; built in setupJsConnector.
	 */
	public SharedProperties lucyConnector;
	public PhoneManager phoneManager;
	public DiscoveryManager discoveryManager;
	public GCMManager gcmManager;

	/**
	 * Set by destroyWebView and reset to false at the end of initCordova.
	 */
	public boolean webViewDestroyed = false;

	public LinearLayout buttonPanel;
	public Button endCallButton;
	public TelephonyManager telephonyManager;

	/**
	 * Keyed by request code; a second request with the same code replaces the earlier plugin, and
	 * the entry is removed once its result is delivered.
	 */
	public Map<Integer, CordovaPlugin> pendingPermissionPlugins = new HashMap<Integer, CordovaPlugin>();
	/**
	 * When non-null, triggers the reflective hook in invokeBeforeWebViewDestroyed.
	 */
	public View extraView = null;
	public CordovaWebView webView;

	/**
	 * Settings are applied before the null check, so they are refreshed even when the intent
	 * carries no URL; only URLs passing the host check are loaded.
	 */
	public void loadUrlFromIntent() {
		if(this.getIntent() == null)
			return;

		String url = this.getIntent().getStringExtra("url");

		applyWebSettings();


		if (url == null) {
			return;
		}

		// only pages of the allowed host may be loaded, since the JS connector is exposed to them
		final String pattern = "https?://[a-zA-Z0-9-]*\\.service-host\\.example(:[0-9]+)?([/?#].*)?";
		if (!url.toLowerCase().matches(pattern)) {
			BaseApplication.logInfo("url mismatch; skip loading");
			return;
		}

		// Replaces every occurrence of the name in the URL, query included.
		if (Flags.modernTemplateEnabled) {
			url = url.replace("standard.html", "standard-modern.html");
		}
		boolean shouldStartNoOpenEvent = this.getIntent().getBooleanExtra("noOpenEvent", false);
		if(shouldStartNoOpenEvent) {
			// Appends with "&", e.g. ".../standard.html?id=5" becomes
			// ".../standard.html?id=5&noOpenEvent=true".
			url += "&noOpenEvent=true";
			BaseApplication.logInfo("Url noOpenEvent=" + url);
			this.webView.loadUrl(url);
		}
		else
			this.webView.loadUrl(url);
	}

	/**
	 * Engine and plugin teardown runs only for an initialized view, but the destroyed flag is set
	 * in either case.
	 */
	public void destroyWebView() {
		if (this.webView.isInitialized()) {
			this.webView.stopLoading();
			this.webView.getPluginManager().onDestroy();
			this.webView.getEngine().destroy();
			this.webView.hideCustomView();
		}
		this.webViewDestroyed = true;
	}

	/**
	 * Must run before initCordova, which adds the web view to the container this layout provides.
	 */
	public void initViews() {
		setContentView(LayoutIds.dma_webview);

		findViewById(ViewIds.button_close_advert).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeAdvert(view);
			}
		});

		buttonPanel = findViewById(ViewIds.button_panel);

		endCallButton = findViewById(ViewIds.endCallButton);
		endCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean success = phoneManager.endCall();
				// Notification access is requested only when ending the call failed, the listener
				// is allowed by flag or preference, and READ_PHONE_STATE is granted; the panel is
				// hidden in every case.
				if (!success && ((Flags.notificationListenerEnabled) || phoneManager.application.getPreferences().getBoolean("can_use_notification_listener", false))
						&& ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					PhoneUtils.requestNotificationAccess(phoneManager, WebViewActivity.this, true, null, null, null);
				}
				buttonPanel.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Calls a static beforeWebViewDestroyed(Activity, View, View) found by class name, passing the
	 * extra view and the web view container; when the class or method is absent, the stack trace
	 * is printed and the activity carries on.
	 */
	public void invokeBeforeWebViewDestroyed() {
		if (this.extraView != null) {
			try {
				Class clazz = Class.forName("org.fenberex.dialmyapp.util.ProdFlavorBehavior");
				Method m = clazz.getDeclaredMethod("beforeWebViewDestroyed", Activity.class, View.class, View.class);
				m.invoke(null, this, this.extraView, this.findViewById(ViewIds.webview));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes permissionRequestCode, the code onRequestPermissionsResult handles as the activity's
	 * own request.
	 */
	public boolean hasAllPermissions() {
		return PermissionUtils.checkAllPermissions(this, permissionRequestCode);
	}

	public final void checkReCreateLogic() {
		try {
			// A history launch replaces the current intent with the one saved under "intent_key";
			// a normal launch saves the current intent there for next time.
			if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) { // Android os is trying to restore an older inactive Activity.
				// trying to restore the last opened Activity
				try {
					BaseApplication.logInfo("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY detected");
					String lastRunIntentStr = application.getPreferences().getString("intent_key");
					Intent lastRunIntent = Intent.parseUri(lastRunIntentStr, Intent.URI_INTENT_SCHEME);
					if (lastRunIntent != null) {
						// Intent.parseUri starts from ACTION_VIEW, so when the stored string has
						// no action clause the action is cleared to match the intent as it was
						// saved.
						if (!lastRunIntentStr.contains("action=")) {
							lastRunIntent.setAction(null);
						}
						setIntent(lastRunIntent);
						BaseApplication.logInfo("ReCreate: intent restored: " + lastRunIntent.toUri(Intent.URI_INTENT_SCHEME));
					}
				} catch (Exception e) {
					BaseApplication.logInfo("ReCreate: restore intent exception: " + e.getLocalizedMessage());
				}
			} else if (getIntent() != null) { // app was launched normally not from history
				String intentStr = getIntent().toUri(Intent.URI_INTENT_SCHEME);
				application.getPreferences().putString("intent_key", intentStr);
				BaseApplication.logInfo("ReCreate: intent stored: " + intentStr);
			}


		} catch (Exception e) {
			BaseApplication.logInfo("checkReCreateLogic ex: " + e.getLocalizedMessage());
		}
	}

	public final DmaChromeClient createChromeClient(Context context, CordovaPreferences preferences,
												   SystemWebViewEngine engine) {

		return new DmaChromeClient(context, this.getString(StringResources.dialmyapp_name), preferences, engine);
	}

	/**
	 * Not final, so a subclass can supply its own client; initCordova takes the engine from
	 * whatever client this returns.
	 */
	public PlatformWebViewClient createWebViewClient(WebViewActivity activity, CordovaPreferences preferences) {

		return new PlatformWebViewClient(activity, preferences);
	}

	/**
	 * Invalid push_data JSON is logged and a null push object is used instead. Every entry of the
	 * "sharedProps" bundle is copied into the connector, and the interface is added before
	 * loadUrlFromIntent so the loaded page can see it.
	 */
	public final void setupJsConnector() {
		JSONObject pushObj = null;
		String pushData = this.getIntent().getStringExtra("push_data");
		if (pushData != null) {
			try {
				pushObj = new JSONObject(pushData);
			} catch (JSONException e) {
				BaseApplication.logError(e.getMessage());
			}
		}
		lucyConnector = new SharedProperties(application, pushObj);
		Bundle b = this.getIntent().getBundleExtra("sharedProps");
		if (b != null) {
			Set<String> keySet = b.keySet();
			for (String key : keySet) {
				lucyConnector.setSharedProp(key, b.get(key));
			}
		}
		((WebView) webView.getView()).addJavascriptInterface(lucyConnector, "__LucyConnector__");

		loadUrlFromIntent();
	}

	/**
	 * The web view client's engine is shared by the chrome client and CordovaWebViewImpl, and
	 * intent extras are layered over the parsed config preferences before plugins are initialized.
	 */
	public void initCordova() {
		LinearLayout wrapper = findViewById(ViewIds.webview);

		ConfigXmlParser configXmlParser = new DmaConfigParser();
		configXmlParser.parse(this);

		CordovaPreferences settings = configXmlParser.getPreferences();
		settings.setPreferencesBundle(getIntent().getExtras());

		ArrayList<PluginEntry> pluginEntries = configXmlParser.getPluginEntries();

		PlatformWebViewClient webViewClient = createWebViewClient(this, settings);
		DmaChromeClient webChromeClient = createChromeClient(this, settings, webViewClient.getEngine());

		webView = new CordovaWebViewImpl(webViewClient.getEngine());
		// Initialize webview and plugins
		webView.init(this, pluginEntries, settings);

		((WebView) webView.getView()).setWebChromeClient(webChromeClient);

		// Fills the wrapper in both directions.
		webView.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		wrapper.addView(webView.getView());
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);

		applyWebSettings();

		webViewDestroyed = false;
	}

	public boolean isWebViewDestroyed() {
		return webViewDestroyed;
	}

	/**
	 * Lets back handling skip the web history check and use the default activity behaviour.
	 */
	public void callSuperOnBackPressed() {
		super.onBackPressed();
	}

	public void releaseResources() {
	}

	public final String getPushProfileName() {
		return null;
	}

	/**
	 * Only runs the before-destroy hook; the web view itself stays in place.
	 */
	public void closeAdvert(View view) {
		invokeBeforeWebViewDestroyed();
	}

	//region Cordova Interface
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin is remembered so onActivityResult can route the result to it; keepRunning is
		// cleared only when a plugin started the activity.
		activityResultCallback = command;
		activityResultKeepRunning = keepRunning;

		if (command != null) {
			keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A RuntimeException thrown by the plugin is logged instead of propagating out of the
		// activity callback.
		CordovaPlugin callback = activityResultCallback;
		if (callback != null) {
			try {
				callback.onActivityResult(requestCode, resultCode, intent);
			} catch (RuntimeException e) {
				BaseApplication.logInfo("exception in callback" + e);
			}
		}
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
	public AppCompatActivity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		// Returns the base context, not the activity itself.
		return getBaseContext();
	}


	@Override
	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
		// The code is recorded before asking so the result can be routed back to this plugin.
		pendingPermissionPlugins.put(requestCode, plugin);
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	@Override
	public boolean hasPermission(String permission) {
		// Checks against the application context rather than the activity.
		return PermissionUtils.checkPermissionGranted(application.getApplicationContext(), permission);
	}

	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		pendingPermissionPlugins.put(requestCode, plugin);
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Plugin messages are not handled here.
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		// Plugins run background work on the application's shared executor.
		return application.getSharedExecutor().getExecutor();
	}
	//endregion

	@Override
	public void onBackPressed() {
		// In the stopped state onCreate never built the web view, so back goes straight to the
		// default behaviour.
		if (DMAController.getStoppedState(getApplicationContext())) {
			callSuperOnBackPressed();
			return;
		}

		// Steps back through web history first, e.g. after visiting page A then page B, back
		// returns to A and only a second press leaves the activity.
		if (webView.canGoBack()) {
			((WebView) webView.getView()).goBack();
		} else {
			callSuperOnBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkReCreateLogic();

		// Stops before building views, Cordova or the connector; the lifecycle methods below check
		// the same state before touching them.
		if (DMAController.getStoppedState(getApplicationContext())) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		// A stored preference overrides the compiled default flag.
		boolean preventOpenEvent = preferences.getBoolean("dma_no_open_event_on_activity_removed", Flags.noOpenEventOnActivityRemoved);

		if (preventOpenEvent) {
			// A saved state means the activity is being recreated; if its URL equals, ignoring
			// case, the one saved in onSaveInstanceState, noOpenEvent is set so loadUrlFromIntent
			// appends it.
			if (savedInstanceState != null) {

				if (getIntent() != null) {
					String pushUrl = getIntent().getStringExtra("url");
					String urlFromIntent = savedInstanceState.getString("urlFromIntent");
					if (pushUrl != null && pushUrl.equalsIgnoreCase(urlFromIntent)) {
						BaseApplication.logInfo("Setting up the noOpenEvent, as activity returned with same url=" + savedInstanceState
								.getString("urlFromIntent"));
						getIntent().putExtra("noOpenEvent", true);
					}
				}
			}
		}
		// Order matters: views first, then Cordova into their container, then the connector, which
		// needs the web view and loads the URL.
		initViews();
		initCordova();

		setupJsConnector();

		if (application.getConfiguration().shouldShowHuaweiDialog() && !huaweiDialogShown) {
			huaweiDialogShown = true;
			UtilsHuawei.handleProtectedAppsAlert(this,
					getString(StringResources.huawei_dialog_title),
					getString(StringResources.huawei_dialog_message),
					getString(StringResources.huawei_dialog_ok_button),
					getString(StringResources.huawei_dialog_dont_show_again));
		}
	}

	@Override
	public void onDestroy() {
		try {
			pendingPermissionPlugins = null;
			if (DMAController.getStoppedState(getApplicationContext())) {
				super.onDestroy();
				return;
			}

			// Runs before the web view is detached so the hook still sees the container.
			invokeBeforeWebViewDestroyed();

			// removeJavascriptInterface exists only from API level 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				((WebView) webView.getView()).removeJavascriptInterface("__LucyConnector__");
			}

			// The web view is detached from its container and emptied before the Cordova teardown.
			LinearLayout wrapper = findViewById(ViewIds.webview);
			wrapper.removeView(webView.getView());

			((WebView) webView.getView()).removeAllViews();

			this.destroyWebView();
			webView = null;
		} catch (Throwable e) {
			logMessage("exception in onDestroy:" + e.getMessage());
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (DMAController.getStoppedState(getApplicationContext())) {
			super.onPause();
			return;
		}
		try {
			// Stops call-state updates while paused; any exception, such as from a missing
			// manager, is only logged.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			BaseApplication.logInfo("Exception in TelephonyManager listener: " + e);
		}

		if (DMAController.getStoppedState(getApplicationContext())) return;
		super.onPause();

		if (webView != null) {
			BaseApplication.logInfo("handlePause for webview");
			// Passing true asks Cordova to keep the page's JavaScript timers running while paused.
			webView.handlePause(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		logMessage("onRequestPermissionsResult called");
		if (requestCode == permissionRequestCode) {
			logMessage("requestCode=REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS. permissions=" + permissions + " grantResults=" + grantResults);
			int idx = 0;
			for (String permission : permissions) {
				// Sends one event per permission, e.g. "android.permission.READ_PHONE_STATE" with
				// a grant result of 0 becomes "READ_PHONE_STATE:0".
				GAManager.sendPermissionEvent(application, "permissions_result", permission.replace("android.permission.", "") + ":" + grantResults[idx]);
				// Runs whether or not READ_PHONE_STATE was granted: user data is sent after 30
				// seconds and a report is scheduled.
				if (Manifest.permission.READ_PHONE_STATE.equalsIgnoreCase(permission)) {
					UserDataManager userDataMngr = InjectingRef.getManager(getApplicationContext()).get(UserDataManager.class);
					userDataMngr.executeDelayed(new Runnable() {
						@Override
						public void run() {
							userDataMngr.sendUserData(false);
						}
					}, 30, TimeUnit.SECONDS);

					gcmManager.reportLater(2);
				}
				idx++;
			}
			// Runs once after every permission in the result has been handled.
			showProfileAfterFirstLaunch();
		} else if (pendingPermissionPlugins.containsKey(requestCode)) {
			CordovaPlugin plugin = pendingPermissionPlugins.get(requestCode);
			try {
				// Removed before delivery, so a plugin that requests again with the same code from
				// its handler is registered afresh.
				pendingPermissionPlugins.remove(requestCode);
				plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs only on first launch, and the flag is cleared at once. The listener removes itself on
	 * its first update, so the profile check happens a single time.
	 */
	public void showProfileAfterFirstLaunch() {

		final CompanyProfileManager companyProfileManager = InjectingRef.getManager(application).get(CompanyProfileManager.class);
		boolean firstLaunch = companyProfileManager.isFirstLaunch();
		BaseApplication.logInfo("firstLaunch=" + firstLaunch);
		if (firstLaunch) {
			companyProfileManager.setFirstLaunch(false);
			InboxActivity.reloadPending = true;
			BaseApplication.logInfo("firstLaunch inside");
			final BloomerManager bloomerManager = InjectingRef.getManager(application).get(BloomerManager.class);
			bloomerManager.addListener(new BloomerManager.UpdateListener() {
				@Override
				public void onUpdate() {
					BaseApplication.logInfo("bloomer updated");
					bloomerManager.removeListener(this);
					try {
						String bloomerName = getPushProfileName();
						BaseApplication.logInfo("profileToShow=" + bloomerName);
						// An empty name or "DialMyApp" leaves the current page loading.
						if (!TextUtils.isEmpty(bloomerName) && !"DialMyApp".equals(bloomerName)) {
							// Posted to the UI thread because WebView methods must be called
							// there.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (webView != null) {
										webView.stopLoading();
									}
								}
							});
							if (Flags.openProfileOnFirstLaunch) {
								ViewProfileActivity.openProfile(companyProfileManager, bloomerName);
							}
						}
					} catch (Exception ignored) {
					}
				}
			});
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Web view history is restored before the superclass restores the rest of the activity
		// state.
		if (this.webView != null) {
			((WebView) this.webView.getView()).restoreState(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		BaseApplication.logInfo("handleResume");
		super.onResume();
		if (DMAController.getStoppedState(getApplicationContext())) return;
		try {
			// Registered only while resumed, matching the removal in onPause.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			BaseApplication.logInfo("Exception in TelephonyManager listener: " + e);
		}

		if (webView != null) {
			BaseApplication.logInfo("handleResume for webview");
			webView.handleResume(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can tell whether a recreated activity is showing the same URL.
		if (getIntent() != null)
			outState.putString("urlFromIntent", this.getIntent().getStringExtra("url"));
		super.onSaveInstanceState(outState);

		if (this.webView != null) {
			((WebView) this.webView.getView()).saveState(outState);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		// A stored preference overrides the flag; finishing here leads to onDestroy tearing down
		// the web view.
		if (preferences.getBoolean("dma_stop_webview_in_on_stop", Flags.stopWebViewInOnStop)) {
			finish();
		}
	}

	/**
	 * Called from initCordova and again from loadUrlFromIntent. With a configuration prefix "X"
	 * the user agent looks like "X.DMA/1.2:12 (Linux; U; Android 10; M Build/B) <device id>;
	 * dmaPackage <package>"; without a configuration it starts at "DMA/".
	 */
	public void applyWebSettings() {
		WebView appView = (WebView) (webView.getView());

		WebSettings appViewSettings = appView.getSettings();

		appViewSettings.setDomStorageEnabled(true);
		appViewSettings.setJavaScriptEnabled(true);
		appViewSettings.setTextZoom(100);
		appViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		IConfiguration configuration = application.getConfiguration();

		appViewSettings.setUserAgentString((configuration != null ? configuration.getUserAgentStringPrefix(application) + "." : "") +
				"DMA/" +
				discoveryManager.getVersionName() + ":" + discoveryManager.getVersionCode() +
				" (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")" +
				" " + application.getDmaDeviceId() +
				"; dmaPackage " + BaseApplication.getPackageForNetwork(application));


		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
		// Defaults to cache-else-network unless a mode is stored under "DMA_CACHE_MODE".
		int webViewCacheMode = preferences.getInt("DMA_CACHE_MODE", WebSettings.LOAD_CACHE_ELSE_NETWORK);

		appViewSettings.setCacheMode(webViewCacheMode);
	}

	/**
	 * Idle hides the panel; off-hook and ringing show it only when the reject flag is on and the
	 * "DMA_show_reject_button" preference, default true, allows it. Other states change nothing.
	 */
	public PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			final String TAG = "onCallStateChanged";

			logMessage(TAG + ", state=" + state + " , incomingNumber=" + incomingNumber);

			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					buttonPanel.setVisibility(View.GONE);
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK: {
					if (Flags.rejectButtonEnabled) {
						boolean showRejectButton = application.getPreferences().getBoolean("DMA_show_reject_button", true);
						if (showRejectButton) {
							buttonPanel.setVisibility(View.VISIBLE);
							endCallButton.setVisibility(View.VISIBLE);
						}
					}
				}
				break;

				case TelephonyManager.CALL_STATE_RINGING: {
					if (Flags.rejectButtonEnabled) {
						boolean showRejectButton = application.getPreferences().getBoolean("DMA_show_reject_button", true);

						if (showRejectButton) {
							buttonPanel.setVisibility(View.VISIBLE);
							endCallButton.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
				default:
					break;
			}
		}
	};
}
