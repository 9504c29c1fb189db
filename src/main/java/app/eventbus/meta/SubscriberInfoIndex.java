/*
 * Looks up the SubscriberInfo for a given subscriber class.
 */
package app.eventbus.meta;

public interface SubscriberInfoIndex {
    SubscriberInfo getSubscriberInfo(Class<?> cls);
}
