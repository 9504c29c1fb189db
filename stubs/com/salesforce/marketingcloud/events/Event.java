package com.salesforce.marketingcloud.events;

import java.util.Map;

/**
 * Stand-in for the Salesforce Marketing Cloud SDK's analytics event, which no registry serves: an
 * event with its named attributes.
 */
public interface Event {
    Map<String, Object> attributes();
}
