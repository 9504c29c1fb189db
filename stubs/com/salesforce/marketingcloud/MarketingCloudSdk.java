package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;

/**
 * Stand-in for the Salesforce Marketing Cloud SDK entry point, which no registry serves: one SDK
 * instance, ready at once, whose push manager shows the Marketing Cloud pushes.
 */
public class MarketingCloudSdk {

    private static final MarketingCloudSdk INSTANCE = new MarketingCloudSdk();

    private final PushMessageManager pushMessageManager = new PushMessageManager();

    /** Called with the SDK once it is ready. */
    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    /** Hands the SDK to the listener; this stand-in is always ready, so the call is immediate. */
    public static void requestSdk(WhenReadyListener listener) {
        listener.ready(INSTANCE);
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }
}
