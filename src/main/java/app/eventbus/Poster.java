package app.eventbus;

/**
 * Delivers events to subscriptions on a given thread.
 */
public interface Poster {
}
