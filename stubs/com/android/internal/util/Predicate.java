/*
 * Stand-in for Android's hidden com.android.internal.util.Predicate, which newer Android releases
 * (SDK 35 here) no longer have: Fresco 0.8.1, React Native 0.20.1's image pipeline, implements it
 * and calls it to pick the entries of its memory caches.
 */
package com.android.internal.util;

/** Tells whether a value is one of those sought. */
public interface Predicate<T> {
    boolean apply(T t);
}
