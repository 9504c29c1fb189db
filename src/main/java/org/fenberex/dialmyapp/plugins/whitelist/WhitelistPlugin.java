/*
 * Decides which URLs the Cordova web view may load, request or hand to other apps, using three
 * allow lists filled once from an XML resource. pluginInitialize builds the lists and runs the
 * nested parser, whose start-tag handler adds entries to the enclosing plugin's lists; the three
 * should-methods then consult them. Each check accepts zip URLs and the empty string first,
 * returns true on a list match and otherwise returns null.
 */
package org.fenberex.dialmyapp.plugins.whitelist;

import android.content.Context;
import android.util.Log;

import app.config.SyncResources;

import org.apache.cordova.AllowList;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.xmlpull.v1.XmlPullParser;

public class WhitelistPlugin extends CordovaPlugin {
    public AllowList navigationAllowList;
    public AllowList intentAllowList;
    public AllowList requestAllowList;

    /**
     * uri must not be null, since startsWith is called on it before the empty-string test.
     */
    public final Boolean isZipOrEmpty(String uri) {
        if(uri.startsWith("zip://")) {
            return true;
        }
        return "".equals(uri);
    }

    @Override
    public void pluginInitialize() {
        // The null check on the navigation list keeps a repeated initialize from replacing lists
        // that are already filled.
        if (this.navigationAllowList == null) {
            this.navigationAllowList = new AllowList();
            this.intentAllowList = new AllowList();
            this.requestAllowList = new AllowList();
            AllowListConfigParser parser = new AllowListConfigParser();
            parser.parse(this.webView.getContext());
        }
    }

    @Override
    public Boolean shouldAllowNavigation(String url) {
        if (isZipOrEmpty(url)) {
            return true;
        }
        if (navigationAllowList.isUrlAllowListed(url)) {
            return true;
        }

        // Default policy
        return null;
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        if (isZipOrEmpty(url)) {
            return true;
        }
        // A URL allowed for navigation is also allowed as a request, so an allow-navigation entry
        // covers both without a matching access entry.
        if (Boolean.TRUE == shouldAllowNavigation(url)) {
            return true;
        }
        if (requestAllowList.isUrlAllowListed(url)) {
            return true;
        }
        // Default policy
        return null;
    }

    @Override
    public Boolean shouldOpenExternalUrl(String url) {
        if (isZipOrEmpty(url)) {
            return true;
        }
        if (intentAllowList.isUrlAllowListed(url)) {
            return true;
        }
        // Default policy
        return null;
    }

    public class AllowListConfigParser extends ConfigXmlParser {
        @Override
        @SuppressWarnings("deprecation")
        public void parse(Context context) {
            // The generated resource id is used when it is nonzero; otherwise the id is looked up
            // by name at run time. If both give zero, the lists stay empty and only zip and empty
            // URLs pass the checks.
            int id = SyncResources.dma_config;
            if(0 == id) {
                String pkgName = context.getPackageName();
                id = context.getResources().getIdentifier("dma_config", "xml", pkgName);
                if (0 == id) {
                    BaseApplication.e("res/xml/dma_config.xml is missing!");
                    return;
                }
            }
            // The inherited parse walks the XML and calls handleStartTag for each element.
            this.parse(context.getResources().getXml(id));
        }

        @Override
        public void handleStartTag(XmlPullParser xml) {
            String strNode = xml.getName();
            if (strNode.equals("content")) {
                String startPage = xml.getAttributeValue(null, "src");
                // The start page from the content element is allowed for navigation so the app can
                // load its own first page.
                navigationAllowList.addAllowListEntry(startPage, false);
            } else if (strNode.equals("allow-navigation")) {
                String origin = xml.getAttributeValue(null, "href");
                // A wildcard expands to http, https, data and intent patterns, wider than the
                // access wildcard below, which covers only http and https.
                if ("*".equals(origin)) {
                    navigationAllowList.addAllowListEntry("http://*/*", false);
                    navigationAllowList.addAllowListEntry("https://*/*", false);
                    navigationAllowList.addAllowListEntry("data:*", false);
                    navigationAllowList.addAllowListEntry("intent://*", false);
                } else {
                    navigationAllowList.addAllowListEntry(origin, false);
                }
            } else if (strNode.equals("allow-intent")) {
                String origin = xml.getAttributeValue(null, "href");
                intentAllowList.addAllowListEntry(origin, false);
            } else if (strNode.equals("access")) {
                String origin = xml.getAttributeValue(null, "origin");
                String subdomains = xml.getAttributeValue(null, "subdomains");
                // Only the attribute's presence matters; any value, even false, sends the origin
                // to the intent list.
                boolean external = (xml.getAttributeValue(null, "launch-external") != null);
                if (origin != null) {
                    if (external) {
                        Log.w("WhitelistPlugin", "Found <access launch-external> within config.xml. Please use <allow-intent> instead.");
                        // Subdomains are included only when the attribute equals true, ignoring
                        // case; a missing attribute or any other value gives false.
                        intentAllowList.addAllowListEntry(origin, (subdomains != null) && (subdomains.compareToIgnoreCase("true") == 0));
                    } else if ("*".equals(origin)) {
                        requestAllowList.addAllowListEntry("http://*/*", false);
                        requestAllowList.addAllowListEntry("https://*/*", false);
                    } else {
                        requestAllowList.addAllowListEntry(origin, (subdomains != null) && (subdomains.compareToIgnoreCase("true") == 0));
                    }
                }
            }
        }

        @Override
        public void handleEndTag(XmlPullParser xml) {
        }
    }
}
