/*
 * Pairs a subscriber object with one of its subscriber methods, plus an active flag that starts
 * true and is volatile so that writes are seen across threads.
 */
package app.eventbus;

public final class Subscription {
    public final Object subscriber;
    public final SubscriberMethod method;
    public volatile boolean active;

    public Subscription(Object subscriber, SubscriberMethod subscriberMethod) {
        this.subscriber = subscriber;
        this.method = subscriberMethod;
        this.active = true;
    }

    /**
     * The subscriber is compared by identity, not by equals, so two equal but distinct subscriber
     * objects give separate subscriptions.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Subscription) {
            Subscription otherSubscription = (Subscription) other;
            return this.subscriber == otherSubscription.subscriber && this.method.equals(otherSubscription.method);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.subscriber.hashCode() + this.method.methodKey.hashCode();
    }
}
