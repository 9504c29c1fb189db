/*
 * Builds Google Analytics Measurement Protocol hits as query strings and enqueues them in the
 * queue inherited from ReportingSubsystemWithQueue. doSend ignores its payload argument and drains
 * up to 20 queued hits per call. It posts a single hit to /collect or several newline-joined hits
 * to /batch, after rewriting each hit's logTIME creation stamp into the queue-time parameter qt.
 * Entries leave the queue only when the response has a body, and each attempt is reported on
 * EventBus as a GAManagerSendEvent when something subscribes. The static send helpers look up the
 * instance through InjectingRef and swallow any Throwable, so a failed lookup drops the event
 * silently.
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import app.config.Flags;
import net.request.Request;
import net.request.HttpMethod;
import net.request.Response;
import app.net.response.EmptyStringResponseHandler;

import org.fenberex.dialmyapp.api.RestClientConfiguration;

public class GAManager extends ReportingSubsystemWithQueue
{
    /**
     * Placeholder default; queueEventWithTid substitutes this field when given the tracking id
     * "-1".
     */
    public String trackingId = "YOUR_GA_TRACKING_ID";

    /**
     * EventBus payload describing one doSend attempt: the body sent, the URL, the response text
     * (empty on failure) and whether it succeeded.
     */
    public class GAManagerSendEvent
    {
        public String payload = "";
        public String url = "";
        public String response = "";
        public boolean success = false;

        public GAManagerSendEvent(final String p, final String u, final String r, final boolean s)
        {
            payload = p;
            url = u;
            response = r;
            success = s;
        }

        public String getPayload()
        {
            return payload;
        }

        public String getResponse()
        {
            return response;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public String getUrl()
        {
            return url;
        }
    }

    /**
     * Example: with logTIME=1000 and a current time of 6000 the result holds qt=5000 in place of
     * logTIME; a hit 4 hours old or older loses logTIME and gets no qt. Pairs with no value are
     * dropped, a value containing "=" is cut at that sign, a non-numeric logTIME throws
     * NumberFormatException, and HashMap order means parameters may come back in any order.
     */
    public static String rewriteQueryString(final String queryString)
    {
        //QUEUE TIME This time is specified as the delta, in millisecond,
        //between now and the creation of a hit.

        final Map<String, String> queryPairs = new HashMap<>();
        final String[] pairs = queryString.split("&");

        for (String pair : pairs) {
            final String[] kv = pair.split("=");
            if(kv.length > 1) {
                final String key = kv[0];
                final String value = kv[1];
                if ("logTIME".equals(key)) {
                    long newQt = System.currentTimeMillis() - Long.parseLong(value);
                    //newQt has to be less than 4 hours
                    if(newQt < 4*3600*1000) {
                        queryPairs.put("qt", "" + newQt);
                    }
                }
                else {
                    queryPairs.put(key, value);
                }
            }
        }

        final StringBuilder newQueryString = new StringBuilder();

        boolean once = false;
        for(final String key : queryPairs.keySet()) {
            if (once) { newQueryString.append("&"); }
            newQueryString.append(key);
            newQueryString.append("=");
            newQueryString.append(queryPairs.get(key));
            once = true;
        }

        return newQueryString.toString();
    }

    public void queueEventWithTid(final String category,
                                   final String action,
                                   final String label,
                                   final String value,
                                   final String extraPayload,
                                   final String trackingId)
    {
        // An empty or null tracking id drops the event before anything is queued.
        if(TextUtils.isEmpty(trackingId))
        {
            BaseApplication.i("ignore event, as tid is empty");
            return;
        }

        final Map<String, String> queryPairs = new HashMap<>();
        queryPairs.put("v", "1");
        // "-1" is the marker queueEvent passes to mean this instance's trackingId.
        queryPairs.put("tid", ("-1".equals(trackingId)?this.trackingId:trackingId));
        queryPairs.put("t", "event");
        queryPairs.put("cid", application.getDmaDeviceId());
        // Encoded so that "&" or "=" inside a value cannot split the pair.
        queryPairs.put("ec", URLEncoder.encode(category));
        queryPairs.put("ea", URLEncoder.encode(action));
        // Creation time in ms; doSend turns it into qt through rewriteQueryString.
        queryPairs.put("logTIME",""+System.currentTimeMillis());

        if (!TextUtils.isEmpty(label)) {
            queryPairs.put("el", URLEncoder.encode(label));
        }
        if (!TextUtils.isEmpty(value)) {
            queryPairs.put("ev", URLEncoder.encode(value));
        }

        // Extra pairs are added unencoded and override earlier keys, so "ev=5&cd1=x" replaces any
        // ev set from value.
        if(!TextUtils.isEmpty(extraPayload)) {
            final String[] pairs = extraPayload.split("&");
            for (String pair : pairs) {
                final String[] kv = pair.split("=");
                if(kv.length>1) {
                    queryPairs.put(kv[0], kv[1]);
                }
            }
        }

        final StringBuilder newQueryString = new StringBuilder();

        boolean once = false;
        // The parameter order follows HashMap iteration, so it is not the order of the put calls.
        for(final String key : queryPairs.keySet()) {
            if (once) {
                newQueryString.append("&");
            }
            newQueryString.append(key);
            newQueryString.append("=");
            newQueryString.append(queryPairs.get(key));
            once = true;
        }

        enqueue(newQueryString.toString());
    }

    public void queueEvent(final String category, final String action, final String label, final String value, final String extraPayload)
    {
        queueEventWithTid(category, action, label, value, extraPayload, "-1");
    }

    /**
     * Forwards to sendTrackedEvent, where event becomes the action and trackingId becomes the
     * label.
     */
    public static void sendEvent(final BaseApplication application, final String event, final String trackingId)
    {
        try
        {
            InjectingRef.getManager( application ).get(GAManager.class).sendTrackedEvent(event, trackingId);
        }
        catch (Throwable e)
        {
        }
    }

    public static void sendPermissionEvent(final Context context, final String event, final String trackingId)
    {
        try
        {
            InjectingRef.getManager( context ).get(GAManager.class).queuePermissionEvent(event, trackingId);
        }
        catch (Throwable e)
        {
        }
    }

    public static void sendEventDetailed(final BaseApplication application,
                                         final String category,
                                         final String action,
                                         final String label,
                                         final String value,
                                         final String extraPayload)
    {
        try
        {
            InjectingRef.getManager( application ).get(GAManager.class).queueEvent(category, action, label, value, extraPayload);
        }
        catch (Throwable e)
        {
        }
    }

    public static void sendEventWithTracking(final BaseApplication application,
                                             final String category,
                                             final String action,
                                             final String label,
                                             final String value,
                                             final String extraPayload,
                                             final String trackingId)
    {
        try
        {
            InjectingRef.getManager( application ).get(GAManager.class).queueEventWithTid(category, action, label, value, extraPayload, trackingId);
        }
        catch (Throwable e)
        {
        }
    }

    public GAManager(final Context context)
    {
        // Uses HTTPS when Flags.useHttps is set, or when Flags.useHttpsOnPie is set on API level
        // 28 or higher; otherwise HTTP.
        super(context,"GAManager", Flags.useHttps||(Flags.useHttpsOnPie&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)?
                "https://"+ RestClientConfiguration.getGAServerHost(context)+"/collect":
                "http://"+ RestClientConfiguration.getGAServerHost(context)+"/collect");
    }

    @Override
    public boolean doSend(Object payload) throws Exception
    {
        // Serializes doSend on this instance so two calls cannot read and send the same queued
        // hits at once.
        synchronized (this)
        {
            final List<String> allObj = queue.getAll();

            int max = 0;
            final List<Object> all = new ArrayList<>();
            for (final Object obj : allObj)
            {
                max++;
                // The counter increments before the check, so the 21st entry triggers the break
                // and at most 20 hits go out.
                if( max > 20)
                {
                    break;
                }
                all.add( obj );
            }
            final int count = all.size();

            if (all.isEmpty())
            {
                return false;
            }

            String realUrl = url;

            // The batch endpoint is always HTTPS, whatever the flags chose for url.
            if(count > 1) {
                //looks like we are sending more than 1 p/l
                realUrl = "https://"+
                        RestClientConfiguration.getGAServerHost(application)+
                        "/batch";
            }

            String content = "";
            int i = 0;
            // Hits are joined with newlines and no trailing one; three hits a, b, c give
            // "a\nb\nc".
            for (Object obj : all)
            {
                String query = obj.toString();
                if(query.contains("logTIME=")) {
                    query = rewriteQueryString(query);
                }

                content += query;

                if(++i < count) {
                    content += "\n";
                }
            }

            //handle custom url
            if (content.startsWith("@239@")) {
                int indexOfLBR = content.indexOf('\n');
                realUrl = content.substring(5, indexOfLBR);
                content = content.substring(indexOfLBR + 1);
            }

            BaseApplication.i("ga send="+content);

            final Request request = new Request (HttpMethod.POST,realUrl);
            request.setBody( content );
            request.setUseCache(Boolean.TRUE);
            request.setResponseHandler(new EmptyStringResponseHandler());

            final Response response = netConnection.execute(request);
            if ( null != response && null != response.getBody() )
            {
                // Removes count entries, the number just read, only after a response with a body
                // arrives.
                queue.remove(count);
                BaseApplication.i("sent successfully "+realUrl+" "+content);
                if(EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)) {
                    EventBus.getDefault().post(new GAManagerSendEvent(content, realUrl, (String) response.getBody(), true));
                }
                return true;
            }
            else
            {
                // On failure the queue is left as is, so the same hits are attempted again on a
                // later send.
                BaseApplication.i("sent failed "+realUrl+" " + content);
                if(EventBus.getDefault().hasSubscriberForEvent(GAManagerSendEvent.class)) {
                    EventBus.getDefault().post(new GAManagerSendEvent(content, realUrl, "", false));
                }
                return false;
            }
        }
    }

    /**
     * Does nothing unless the preference DMA_GA_NATIVE_TRACKING_ID is set; category goes in
     * unencoded, and an encoded label of 500 or more characters is cut to 499 (600 becomes 499).
     * These hits carry no logTIME, so doSend sends them without qt.
     */
    public void sendTrackedEvent(final String category, final String trackingId) {
        final String googleAnalytId = application.getPreferences().getString("DMA_GA_NATIVE_TRACKING_ID", null);
        if(!TextUtils.isEmpty(googleAnalytId)) {
            String label = URLEncoder.encode(trackingId);
            if (label.length() >= 500) {
                label = label.substring(0, 499);
            }
            enqueue("v=1&tid=" + googleAnalytId +
                    "&t=event&cid=" + application.getDmaDeviceId() + "&ec=SampleApp&ea=" + category + "&el=" + label);
        }
    }

    public void sendPageView(final String uri)
    {
        // logTIME comes first so doSend can rewrite it into qt; the referrer is built from the
        // device id, and the page path is the URL-encoded uri.
        final String trackedPage = "logTIME="+System.currentTimeMillis()+"&v=1&tid="+trackingId +
                "&t=pageview&cid=" + application.getDmaDeviceId() +
                "&dr=http%3A%2F%2F"+application.getDmaDeviceId()+ "&dp=";
        enqueue(trackedPage+URLEncoder.encode(uri));
    }

    public void queuePermissionEvent(final String category, final String trackingId) {
        // Falls back to the placeholder id when the preference is absent, so only a stored empty
        // string skips the event.
        final String googleAnalytId = application.getPreferences().getString("DMA_GA_NATIVE_PERMISSION_TRACKING_ID", "YOUR_GA_TRACKING_ID");
        if(!TextUtils.isEmpty(googleAnalytId)) {
            String label = URLEncoder.encode(trackingId);
            if (label.length() >= 500) {
                label = label.substring(0, 499);
            }
            enqueue("v=1&tid=" + googleAnalytId + "&t=event&cid=" + application.getDmaDeviceId() +
                    "&ec=SampleApp&ea=" + category + "&el=" + label);
        }
    }

    public void setTrackingId(String trackingId) {
        // An empty or null id resets to the placeholder rather than clearing the field.
        if (TextUtils.isEmpty(trackingId)) {
            this.trackingId = "YOUR_GA_TRACKING_ID";
            return;
        }
        this.trackingId = trackingId;
    }

    @Override
    public Object wantToSend()
    {
        return "GAManager";
    }
}
