/*
 * Describes one subscriber class through its subscriber methods and a link to the info for its
 * superclass.
 */
package app.eventbus.meta;

import app.eventbus.SubscriberMethod;

public interface SubscriberInfo {
    SubscriberMethod[] getSubscriberMethods();

    Class<?> getSubscriberClass();

    SubscriberInfo getSuperSubscriberInfo();
}
