package app.eventbus;

/**
 * A subscriber method, known by its key (declaring class, name and event type).
 */
public class SubscriberMethod {
    public final String methodKey;

    public SubscriberMethod(String methodKey) {
        this.methodKey = methodKey;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SubscriberMethod && methodKey.equals(((SubscriberMethod) other).methodKey);
    }
}
