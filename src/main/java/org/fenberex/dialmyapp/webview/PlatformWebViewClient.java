/*
 * Routes the pages of a Cordova web view: it builds a SystemWebViewEngine around its own
 * MyWebView, injects its managers and registers itself as that view's client.
 * shouldOverrideUrlLoading turns service-host links and the tel:, market:, outapp: and (on Huawei
 * devices) mailto: schemes into intents or a profile launch. shouldInterceptRequest serves zip,
 * asset or prefetched content, typed by URL extension, before falling back to normal loading. A
 * static showProgress flag, raised when a standard page starts and cleared through
 * clearShowProgress, drives a delayed progress bar and optional reload.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.config.Flags;
import app.config.ViewIds;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * A custom webView client, that enables us to intercept and handle webView request's before they are executed
 */
public class PlatformWebViewClient extends SystemWebViewClient {
    public final Context context;
    /**
     * Not assigned anywhere in this class apart from what the constructor's inject(this) call may
     * set; shouldInterceptRequest relies on it for zip and asset URLs.
     */
    public WellknownManager wellknownManager;
    public ZipCacheManager zipCacheManager;
    /**
     * Static, so one flag is shared by every instance; onPageStarted raises it for standard pages
     * and the delayed checks read it.
     */
    public static boolean showProgress = false;
    /**
     * Keys keep their leading dot because getMimeType looks up the substring starting at the last
     * dot.
     */
    public static final Map<String,String> mimeTypes = new HashMap<String, String>();

    public PrefetchManager prefetchManager;

    public SystemWebViewEngine engine;
    /**
     * Used by the tel: branch to record the pending number; like the other managers it is not
     * assigned in this class apart from inject(this).
     */
    public PhoneManager phoneManager;

    public static boolean isShowProgress(){
        return showProgress;
    }

    public static void clearShowProgress(){
        showProgress = false;
    }
    /**
     * Returns null when the URL has no profile query parameter.
     */
    public final String getProfileFromUrl(String urlStr){
        return Uri.parse(urlStr).getQueryParameter("profile");
    }

    static {
        mimeTypes.put(".js","text/javascript");
        mimeTypes.put(".css","text/css");
        mimeTypes.put(".html","text/html");
        mimeTypes.put(".png","image/png");
        mimeTypes.put(".jpg","image/jpg");
        mimeTypes.put(".json","application/json");

    }
    public PlatformWebViewClient(Context context, CordovaPreferences parentPreferences) {
        // The engine must exist before super runs, so the custom web view is created inline as the
        // constructor argument.
        super(new SystemWebViewEngine(new MyWebView(context), parentPreferences));
        this.context = context;
        InjectingRef.getApplicationInstance(context).inject(this);

        // parentEngine is the engine field inherited from SystemWebViewClient, i.e. the one built
        // just above.
        this.engine = parentEngine;
        ((SystemWebView)engine.getView()).setWebViewClient(this);
    }

    public SystemWebViewEngine getEngine(){
        return engine;
    }

    public final String getMimeType(String url){
        String res = null;
        int dot = url.lastIndexOf('.');
        if(dot != -1){
            res = mimeTypes.get(url.substring(dot));
        }
        return res;
    }

    /**
     * The wildcard CORS header lets pages of any origin read locally served content; it is
     * attached only on API 21 and up, where setResponseHeaders exists.
     */
    public final WebResourceResponse buildResponse(String mimeType, String encoding, InputStream content){
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, content);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("access-control-allow-origin", "*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            response.setResponseHeaders(headers);
        }
        return response;
    }

    /**
     * Stores both values only when both are non-empty; any exception, such as a parse failure, is
     * logged and swallowed.
     */
    public final void storeCallIdAndCallServiceNameFromUrl(final String url) {
        try {
            final Uri urlUri = Uri.parse(url);
            final String csName = urlUri.getQueryParameter("callServiceName");
            final String callId = urlUri.getQueryParameter("callId");
            BaseApplication.logInfo("storeCallIdAndCallServiceNameFromUrl: " + csName + " " + callId);
            if (!TextUtils.isEmpty(csName) && !TextUtils.isEmpty(callId)) {
                final PreferencesHolder holder = new PreferencesHolder(context);
                holder.putString("callservice.callId", callId);
                holder.putString("callservice.name", csName);
            } else {
                BaseApplication.logInfo("storeCallIdAndCallServiceNameFromUrl: callId or name is empty; break");
            }
        } catch (Exception e) {
            BaseApplication.logInfo("storeCallIdAndCallServiceNameFromUrl: " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes the phone number and token from the URL query to PhoneManager
     */
    public final void dispatchPhoneNumber(String urlStr){
        Uri uri = Uri.parse(urlStr);
        String phoneFromUrl = uri.getQueryParameter("to");
        String verificationToken = uri.getQueryParameter("ph");
        BaseApplication.logInfo("phone number from query string:" + phoneFromUrl);
        // Looks the PhoneManager up through the injecting manager rather than using the
        // phoneManager field.
        final PhoneManager phoneManager = InjectingRef.getManager(context).get(PhoneManager.class);
        if (!TextUtils.isEmpty(phoneFromUrl)) {
            phoneFromUrl = phoneFromUrl.trim();
        }
        // Called even when "to" is missing, so a null number is passed through; trimming happens
        // only for a non-empty value.
        phoneManager.saveVerifiedUrlNumber(phoneFromUrl, verificationToken);

    }

    @Override
    public void onPageStarted(final WebView webView, final String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // Only a standard or standard-modern page opened with a profile query arms the progress
        // check.
        if (url.contains("standard.html?profile=") || url.contains("standard-modern.html?profile=")) {
            showProgress = true;
            BaseApplication.logInfo("showProgress set to true");
            // The handler binds to the looper of the thread running onPageStarted, so both delayed
            // tasks run there.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        BaseApplication.logInfo("check showProgress in handler");
                        // After 3000 ms the flag still being set means the page has not finished,
                        // so the progress bar is shown.
                        if (isShowProgress()) {
                            BaseApplication.logInfo("check showProgress, result - still true");
                            // Assumes the WebView sits two levels below a RelativeLayout; a
                            // ClassCastException or null lands in the catch below.
                            RelativeLayout parent  = (RelativeLayout) webView.getParent().getParent();
                            final ProgressBar progressView = parent.findViewById(ViewIds.progress1);
                            progressView.setVisibility(View.VISIBLE);
                            // Page still loading: optionally reload it shortly after
                            if(Flags.reloadOnStuckProgress){
                                // A further 500 ms later the current URL is reloaded if the flag
                                // is still set; any Throwable from the reload is ignored.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(webView!=null && isShowProgress()){
                                            try {
                                                BaseApplication.logInfo("reloading webview");
                                                webView.loadUrl(webView.getUrl());
                                            } catch (Throwable e) {
                                            }
                                        }
                                    }
                                },500);
                            }
                        }
                    } catch (Exception e) {
                        BaseApplication.logInfo("exception in progressBar:" + e.getMessage());
                    }
                }
            }, 3000);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Forwards the request variant to the String variant so both share one interception path.
        return shouldInterceptRequest(view,request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // "unsafe:" is seven characters; stripping it and recursing also removes repeated
        // prefixes.
        if (url.startsWith("unsafe:")) {
            return shouldOverrideUrlLoading(view,url.substring(7));
        } else if(url.startsWith("https://apps.service.example") && "apps.service.example".equals(Uri.parse(url).getHost())){
            dispatchPhoneNumber(url);
            storeCallIdAndCallServiceNameFromUrl(url);
            final String profileName = getProfileFromUrl(url);
            // Without a profile, a service URL falls through to the scheme checks below and
            // finally to super.
            if(!TextUtils.isEmpty(profileName)){
                final Intent intent = new Intent();
                intent.setClass(context, LoadProfileActivity.class);
                intent.putExtra("profile", profileName);
                // NEW_TASK is required because context need not be an Activity; CLEAR_TOP drops
                // activities above an existing LoadProfileActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if(context instanceof Activity){
                    ((Activity)context).finish();
                }
                // Returning true stops the WebView from loading the service URL itself.
                return true;
            }
        }
        if(url.startsWith("tel:")){
            final String pNumber = url.substring(4);
            try {
                this.phoneManager.pendingNumber.set(pNumber);
                // For "tel:1:555", pNumber is "1:555" and is stored whole as pendingNumber, while
                // only "555" after the first colon is dialled.
                final int i = pNumber.indexOf(':');
                String clearPNumber = pNumber;
                if (i != -1) {
                    clearPNumber = pNumber.substring(i + 1);
                }
                final String action;
                // Without CALL_PHONE permission the dialer opens prefilled instead of placing the
                // call.
                if(!PermissionUtils.checkPermissionGranted(context, Manifest.permission.CALL_PHONE)){
                    action = Intent.ACTION_DIAL;
                } else {
                    action = Intent.ACTION_CALL;
                }
                // URLEncoder writes spaces as "+", so these become %20 after encoding, while a
                // literal plus is already %2B: "+1 555" becomes "%2B1%20555".
                final Intent intent = new Intent(action, Uri.parse("tel:" + URLEncoder.encode(Uri.decode(clearPNumber),"UTF-8").replace("+", "%20")));
                context.startActivity(intent);
            } catch (UnsupportedEncodingException e){
            }
            // Returns true even when encoding fails, so the WebView never loads a tel: URL itself.
            return true;
        }

        // Asset candidates are left to the WebView, and this check comes before the market: and
        // outapp: branches.
        if(StreamUtils.isAssetCandidate(context,url)){
            return false;
        }
        if(url.startsWith("market:")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        }
        if(url.startsWith("outapp:")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));
            context.startActivity(intent);
            return true;
        }

        // Only Huawei devices get this handling; elsewhere mailto: goes to super.
        if (url.startsWith("mailto:") && "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {

            final MailTo mailTo = MailTo.parse(url);
            BaseApplication.logInfo( "mailto="+mailTo);
            BaseApplication.logInfo( "url="+url);

            // Mail fields become extras of a SEND_MULTIPLE intent, each added only when non-empty.
            final Intent i = new Intent("android.intent.action.SEND_MULTIPLE");
            i.setType("text/html");


            if (!TextUtils.isEmpty(mailTo.getSubject())) {
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            }
            if (!TextUtils.isEmpty(mailTo.getBody())) {
                i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            }
            if (!TextUtils.isEmpty(mailTo.getTo())) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final int Flag_Request_Code = 22;

            // startActivityForResult needs an Activity; otherwise the error is logged and the URL
            // still counts as handled.
            if (view.getContext() instanceof Activity) {
                Activity activity = (Activity) view.getContext();
                activity.startActivityForResult(i, Flag_Request_Code);
            } else {
                BaseApplication.logError("mContext should be an instanceof Activity.");
            }

            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Cuts the query first, then any fragment: "a/b.js?v=2#x" and "a.html#p?q" both lose
     * everything from the first '?' or '#'.
     */
    private String fixUrl(String urlStr){
        int q = urlStr.indexOf('?');
        String fixed = q != -1?urlStr.substring(0,q):urlStr;
        int h = fixed.indexOf('#');
        return h != -1?fixed.substring(0,h):fixed;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.startsWith("unsafe:")) {
            return shouldInterceptRequest(view,url.substring(7));
        }
        String fixedUrl = fixUrl(url);
        String mimeType = getMimeType(fixedUrl);
        // Text MIME types are served as UTF-8; other types and unknown extensions get a null
        // encoding.
        String encoding = mimeType != null && mimeType.startsWith("text/")?"UTF-8":null;

        BaseApplication.logInfo("web: "+ url);
        // When wellknownManager has no content for such a URL, no other local source is tried and
        // the request goes to super.
        if (WellknownManager.isZipUrl(fixedUrl) || WellknownManager.isAssetUrl(fixedUrl)) {
            final byte[] content = wellknownManager.getContent(fixedUrl);
            if(content != null)
                return buildResponse(mimeType,encoding,new ByteArrayInputStream(content));
        } else {
            if(fixedUrl.startsWith("zip://")) {
                return buildResponse(mimeType, encoding, zipCacheManager.openResource(fixedUrl));
            }
            // A cached prefetch result is served directly; otherwise the default loader handles
            // the request.
            InputStream is = prefetchManager.getIfCached(fixedUrl);
            if(is != null){
                return buildResponse(mimeType,encoding,is);
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Web view created by the constructor of the enclosing client as the engine's view.
     */
    public static class MyWebView extends SystemWebView {
        public MyWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MyWebView(Context context) {
            super(context);
        }

        @Override
        public void setNetworkAvailable(boolean networkUp) {
            try {
                // When the hosting WebViewActivity reports its web view destroyed, the network
                // update is skipped; any Throwable from the update is swallowed.
                if (getContext() instanceof WebViewActivity) {
                    if (!((WebViewActivity) getContext()).isWebViewDestroyed()) {
                        super.setNetworkAvailable(networkUp);
                    }
                } else {
                    super.setNetworkAvailable(networkUp);
                }
            } catch (Throwable e) {

            }
        }
    }
}
